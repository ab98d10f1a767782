// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack
{
	private final Material type;
	private final int amount;
	private short durability;
	private ItemMeta meta = new ItemMeta();

	public ItemStack(Material type, int amount)
	{
		this.type = type;
		this.amount = amount;
	}

	public Material getType()
	{
		return type;
	}

	public int getAmount()
	{
		return amount;
	}

	/**
	 * The data value; for a stained glass pane, its colour.
	 */
	public short getDurability()
	{
		return durability;
	}

	public void setDurability(short durability)
	{
		this.durability = durability;
	}

	public ItemMeta getItemMeta()
	{
		return meta;
	}

	public void setItemMeta(ItemMeta meta)
	{
		this.meta = meta;
	}
}
