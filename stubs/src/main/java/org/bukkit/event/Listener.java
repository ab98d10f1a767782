// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.event;

public interface Listener
{
}
