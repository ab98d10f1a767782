// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.inventory;

public class Inventory
{
	private final ItemStack[] items;
	private final String name;

	public Inventory(int size, String name)
	{
		this.items = new ItemStack[size];
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getSize()
	{
		return items.length;
	}

	public ItemStack getItem(int slot)
	{
		return items[slot];
	}

	public void setItem(int slot, ItemStack item)
	{
		items[slot] = item;
	}

	/**
	 * Puts each item into the first empty slot; an item that finds none is left out.
	 */
	public void addItem(ItemStack... added)
	{
		int slot = 0;
		for(ItemStack item : added)
		{
			while(slot < items.length && items[slot] != null)
				slot++;
			if(slot < items.length)
				items[slot] = item;
		}
	}
}
