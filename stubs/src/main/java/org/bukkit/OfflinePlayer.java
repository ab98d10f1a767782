// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A player whom the server has seen, online or not.
 */
public interface OfflinePlayer
{
	UUID getUniqueId();

	/**
	 * Null for a player whom the server has never seen.
	 */
	String getName();

	boolean isOnline();

	/**
	 * The online player, or null.
	 */
	Player getPlayer();
}
