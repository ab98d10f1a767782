// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

public final class Bukkit
{
	private static Server server;

	private Bukkit()
	{
	}

	public static void setServer(Server running)
	{
		server = running;
	}

	public static Server getServer()
	{
		return server;
	}

	public static OfflinePlayer getOfflinePlayer(UUID id)
	{
		return server.getOfflinePlayer(id);
	}

	public static Inventory createInventory(Object holder, int size, String title)
	{
		return new Inventory(size, title);
	}

	public static int broadcast(String message, String permission)
	{
		return server.broadcast(message, permission);
	}
}
