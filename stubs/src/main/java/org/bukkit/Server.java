// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.plugin.PluginManager;

public interface Server
{
	World getWorld(String name);

	PluginManager getPluginManager();

	OfflinePlayer getOfflinePlayer(UUID id);

	/**
	 * Sends the message to the online players holding the permission and to the console, and
	 * gives how many players it reached.
	 */
	int broadcast(String message, String permission);
}
