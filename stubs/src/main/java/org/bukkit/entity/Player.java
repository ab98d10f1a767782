// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface Player extends CommandSender, OfflinePlayer
{
	String getDisplayName();

	/**
	 * An op has every permission; anyone else only those that the plug-in declares with
	 * "default: true".
	 */
	boolean hasPermission(String permission);

	Location getLocation();

	boolean teleport(Location location);

	void openInventory(Inventory inventory);

	void closeInventory();
}
