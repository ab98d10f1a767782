// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent
{
	private final Player whoClicked;
	private final Inventory inventory;
	private final int slot;
	private boolean cancelled;

	public InventoryClickEvent(Player whoClicked, Inventory inventory, int slot)
	{
		this.whoClicked = whoClicked;
		this.inventory = inventory;
		this.slot = slot;
	}

	public Player getWhoClicked()
	{
		return whoClicked;
	}

	/**
	 * Null when the click falls outside the inventory.
	 */
	public Inventory getClickedInventory()
	{
		return slot >= 0 && slot < inventory.getSize() ? inventory : null;
	}

	public ItemStack getCurrentItem()
	{
		return getClickedInventory() == null ? null : inventory.getItem(slot);
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancel)
	{
		this.cancelled = cancel;
	}
}
