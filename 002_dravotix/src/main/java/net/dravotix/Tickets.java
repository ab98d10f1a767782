/*
 * A Bukkit plugin that keeps player support tickets in an in-memory list, serves them through the
 * /ticket command and a 36-slot inventory view, and stores them in the plugin config. onEnable
 * writes default config values and then calls loadTickets, which reads the message templates and
 * rebuilds the list, dropping tickets that are both old enough and in the purge status. onDisable
 * writes the list back through saveTickets. A ticket's ID is its current position in the list, so
 * commands, the inventory click handler and checkComments all find tickets by index or by scanning
 * the list. Locations go into the config as strings built by locationToString and come back
 * through stringToLocation.
 */
package net.dravotix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Tickets extends JavaPlugin implements Listener {

	/**
	 * The position in this list is the ticket ID that players see and type. Removing an entry
	 * shifts every later ID down by one.
	 */
	private List<Ticket> tickets;
	
	/**
	 * These are filled by loadTickets from the messages.* config keys. Some hold <id> or <comment>
	 * placeholders, which are replaced on each use.
	 */
	String noTickets;
	String ticketDisplay;
	String mustBeInt;
	String closeTicket;
	String openTicket;
	String removeTicket;
	String teleportedTicket;
	String incorrectArgs;
	String noTicketWithId;
	String createTicket;
	String noPermission;
	String claimedTicket;
	String unclaimedTicket;
	String commentTicket;
	String hasComment;
	
	/**
	 * Rebuilt on every openTicketsInv call, so it holds only the most recently opened view.
	 */
	private Inventory ticketsInv;
	
	public void onDisable()
	{
		 // saveTickets is called only here, so changes made while the server runs reach the config
		 // file only at shutdown.
		 saveTickets();
		super.onDisable();
	}
	
	public void onEnable()
	{
		// Defaults are copied and saved before loadTickets, so the message keys it reads are
		// present on disk.
		getConfig().options().copyDefaults(true);
		getServer().getPluginManager().registerEvents(this, this);
		this.saveConfig();
		loadTickets();
		super.onEnable();
	}
	
	private void saveTickets()
	{
		// Entries are keyed 0 to size-1. Entries with higher indices left from an earlier, larger
		// save stay in the file, but loadTickets stops at ticket-num and never reads them.
		int i = 0;
		for(Ticket t : tickets)
		{
			getConfig().set("tickets." + i + ".player", t.getPlayer().getUniqueId().toString());
			getConfig().set("tickets." + i + ".status", t.getStatus());
			// Only the world name and x, y, z are stored; yaw and pitch are lost.
			getConfig().set("tickets." + i + ".location", locationToString(t.getLocation()));
			getConfig().set("tickets." + i + ".date", t.getDate());
			getConfig().set("tickets." + i + ".message", t.getMessage());
			getConfig().set("tickets." + i + ".claimed", t.isClaimed());
			getConfig().set("tickets." + i + ".comment", t.getComment());
			i++;
		}
		System.out.println(tickets.size());
		getConfig().set("ticket-num", tickets.size());
		this.saveConfig();
	}
	
	@EventHandler
	public void onJoin(PlayerJoinEvent event)
	{
		checkComments(event.getPlayer());
	}
	
	@EventHandler
	public void onInvClick(InventoryClickEvent event)
	{
		// Matching is by title, so this applies to any inventory named "Tickets".
		if(event.getClickedInventory() != null && event.getClickedInventory().getName().equals("Tickets"))
		 if(event.getCurrentItem() != null && event.getCurrentItem().getType().equals(Material.STAINED_GLASS_PANE))
		 {
			 String playerName = event.getCurrentItem().getItemMeta().getDisplayName();
			 String date = event.getCurrentItem().getItemMeta().getLore().get(1).replace("Date: ", "");
			 // Counts the tickets passed, so on a match it equals that ticket's list index, which
			 // is its ID.
			 int id = 0;
			 for(Ticket t : tickets)
			 {
				 // A ticket is matched by owner name plus date string. If one player made two
				 // tickets in the same second, the first one in the list wins.
				 if(t.getPlayer().getName().equals(playerName))
				 {
					 if(t.getDate().equals(date))
					 {
						 
						event.getWhoClicked().sendMessage("---------------------------------------------");
						event.getWhoClicked().sendMessage(ChatColor.GOLD + "Ticket ID: " + ChatColor.AQUA + id);
						event.getWhoClicked().sendMessage(ChatColor.GOLD + "Player: " + ChatColor.AQUA + t.getPlayer().getName());
						event.getWhoClicked().sendMessage(ChatColor.GOLD + "Status: " + ChatColor.AQUA + t.getStatus());
						event.getWhoClicked().sendMessage(ChatColor.GOLD + "Location: \n" + ChatColor.AQUA + locationToString(t.getLocation()));
						event.getWhoClicked().sendMessage(ChatColor.GOLD + "Date and Time: " + ChatColor.AQUA + t.getDate());
						event.getWhoClicked().sendMessage(ChatColor.GOLD + "Message: \n" + ChatColor.AQUA + t.getMessage());
						event.getWhoClicked().sendMessage("---------------------------------------------");
						// Cancelling keeps the pane from being taken out of the view.
						event.setCancelled(true);
						event.getWhoClicked().closeInventory();
						return;
					 }
				 }
				 id++;
			 }
		 }
	}
	
	private void openTicketsInv(Player player)
	{
		// 9 * 4 gives 36 slots.
		ticketsInv = Bukkit.createInventory(null, 9 * 4, "Tickets");
		int count = 0;
		for(Ticket t : tickets)
		{
			// Stops after 32 tickets, leaving the last four slots empty. Tickets at positions 32
			// and above are not shown.
			if(count >= (9 * 4) - 4)
			{
				break;
			}
			else
			{
				ItemStack item = new ItemStack(Material.STAINED_GLASS_PANE, 1);
				ItemMeta itemMeta = item.getItemMeta();
				// OPEN gets durability 5 and every other status gets 14, which gives the two pane
				// variants.
				if(t.getStatus().equalsIgnoreCase("OPEN"))
				{
					item.setDurability((short) 5);
				}
				else
				{
					item.setDurability((short) 14);
				}
				itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
				itemMeta.setDisplayName(t.getPlayer().getName());
				List<String> lore = new ArrayList<String>();
				lore.add("Status: " + t.getStatus());
				lore.add("Date: " + t.getDate());
				lore.add("Claimed: " + t.isClaimed());
				itemMeta.setLore(lore);
				item.setItemMeta(itemMeta);
				ticketsInv.addItem(item);
				count++;
			}
		}
		player.openInventory(ticketsInv);
	}
	
	private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // TimeUnit.convert truncates. For example, 36 hours is 129,600,000 ms, which converts to 1
        // in DAYS.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }
	
	private void loadTickets()
	{
		tickets = new ArrayList<Ticket>();
		//Config
		noTickets = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.noTickets")).replace("/'", "");
		ticketDisplay = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.ticketDisplay")).replace("/'", "");
		mustBeInt = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.mustBeInt")).replace("/'", "");
		closeTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.closeTicket")).replace("/'", "");
		openTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.openTicket")).replace("/'", "");
		removeTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.removeTicket")).replace("/'", "");
		teleportedTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.teleportedTicket")).replace("/'", "");
		incorrectArgs = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.incorrectArgs")).replace("/'", "");
		noTicketWithId = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.noTicketWithId")).replace("/'", "");
		createTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.createTicket")).replace("/'", "");
		claimedTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.claimedTicket")).replace("/'", "");
		unclaimedTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.unclaimedTicket")).replace("/'", "");
		commentTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.commentTicket")).replace("/'", "");
		hasComment = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.hasComment")).replace("/'", "");
		noPermission = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.incorrectPermission")).replace("/'", "");
		// getInt returns 0 for a missing key, so a fresh config loads no tickets.
		int max = getConfig().getInt("ticket-num");
		int purge = getConfig().getInt("purge-threshold");
		String purgeStat = getConfig().getString("purge-status");
		// The templates above are read before this early return, so they are set even when there
		// are no tickets.
		if(max == 0)
		{
			return;
		}
		else
		{
			for(int i = 0; i < max; i++)
			{
				UUID uid = UUID.fromString(getConfig().getString("tickets." + i + ".player"));
				String status = getConfig().getString("tickets." + i + ".status");
				Location loc = stringToLocation(getConfig().getString("tickets." + i + ".location"));
				String date = getConfig().getString("tickets." + i + ".date");
				String message = getConfig().getString("tickets." + i + ".message");
				String comment = getConfig().getString("tickets." + i + ".comment");
				boolean claimed = getConfig().getBoolean("tickets." + i + ".claimed");
				
				// Must match the pattern used by Ticket's first constructor, which writes these
				// date strings.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
				Date ticketDate = null;
				Date curDate = new Date();
				try {
					ticketDate = format.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// With purge-threshold 7 and purge-status CLOSED, a CLOSED ticket dated 8 days ago
				// is left out, while an OPEN ticket of any age is kept. Left-out tickets never
				// enter the list, so the next saveTickets numbers the rest from zero.
				if(getDateDiff(ticketDate, curDate, TimeUnit.DAYS) >= purge && status.equalsIgnoreCase(purgeStat))
				{
					getConfig().set("messages." + i, null);
					this.saveConfig();
				}
				else
				{
					// A missing comment key gives null here, and setComment(null) keeps hasComment
					// false.
					tickets.add(new Ticket( Bukkit.getOfflinePlayer(uid), loc, message, status, date));
					tickets.get(tickets.size() - 1).setComment(comment);
					tickets.get(tickets.size() - 1).setClaimed(claimed);
				}
			}
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		// Console senders get false, so Bukkit shows the command's usage text.
		if(!(sender instanceof Player))
			return false;
		
		Player player = (Player) sender;
		if(label.equalsIgnoreCase("ticket"))
		{
			// The help lists only the commands the player holds the permission for.
			if(args.length == 0)
			{
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&f---------&4{&aSimpleTickets&4}&f---------&4]"));
				if(player.hasPermission("dravotix.view"))
					player.sendMessage("/ticket view - view tickets");
				if(player.hasPermission("dravotix.openticket"))
					player.sendMessage("/ticket [id] - open a ticket");
				if(player.hasPermission("dravotix.open") 
						|| player.hasPermission("dravotix.close") 
						|| player.hasPermission("dravotix.delete"))
					player.sendMessage("/ticket [id] [close/open/delete] - Modify a ticket");
				if(player.hasPermission("dravotix.tp"))
					player.sendMessage("/ticket [id] tp - Teleports to where the player created the ticket");
				if(player.hasPermission("dravotix.create"))
					player.sendMessage("/ticket [message] - create a ticket");
				return true;
			}
			else
			{
			
				// Three or more words means either a comment or a new ticket. A one- or two-word
				// message lands in the branch below, where it is taken as "view" or as a numeric
				// ID.
				if(args.length > 2)
				{
					// Both the permission and the keyword are needed. Otherwise, a player with
					// dravotix.create turns the whole line into a new ticket.
					if(player.hasPermission("dravotix.comment") && args[1].equalsIgnoreCase("comment"))
					{
						try{
							int id = Integer.parseInt(args[0]);
							if(args[1].equalsIgnoreCase("comment"))
							{
								String comment = "";
								// skip the id and the "comment" keyword
								for(String arg : args)
								{
									// Compares by reference, skipping the array's first two
									// elements. Each kept word is followed by a space, so "/ticket
									// 3 comment fixed now" stores "fixed now " with a trailing
									// space.
									if(arg != args[0] && arg != args[1])
										comment += arg + " ";
								}
								// An ID outside the list throws IndexOutOfBoundsException, which
								// the catch below reports as noTicketWithId.
								tickets.get(id).setComment(comment);
								String text = commentTicket;
								text = text.replace("<id>", String.valueOf(id));
								text = text.replace("<comment>", comment);
								player.sendMessage(text);
								// Tells the ticket's owner, when online, about the comment right
								// away, as well as on their next join.
								if(tickets.get(id).getPlayer().isOnline())
									checkComments(tickets.get(id).getPlayer().getPlayer());
								return true;
							}
						} catch(NumberFormatException e){
							return false;
						} catch(NullPointerException e)
						{
							return false;
						} catch(IndexOutOfBoundsException e)
						{
							player.sendMessage(noTicketWithId);
							return true;
						}
					}
					else if(player.hasPermission("dravotix.create"))
					{
						String msg = "";
						for(String arg : args)
						{
							if(arg != args[0] || arg != args[1])
								msg += arg + " ";
						}
						// The ticket records the sender's position at the moment of the command.
						createTicket(player, player.getLocation(), msg);
						return true;
					}
				}
				else if(args.length <= 2)
				{
					// "view" is checked before ID parsing, so it never reaches the mustBeInt
					// reply.
					if(args[0].equalsIgnoreCase("view"))
					{
						if(player.hasPermission("dravotix.view"))
						{
							openTicketsInv(player);
							return true;
						}
						else
						{
							player.sendMessage(noPermission);
							return false;
						}
					}
					else
					{
						int id = -1;
						if(player.hasPermission("dravotix.openticket"))
						{
							try{
								id = Integer.parseInt(args[0]);
							} catch(NumberFormatException e){
								player.sendMessage(mustBeInt);
								return false;
							} catch(NullPointerException e)
							{
								player.sendMessage(mustBeInt);
								return false;
							}
							
							// This range check means the get calls in this branch always get an
							// index inside the list.
							if(id >= 0 && id <= tickets.size()- 1)
							{
								if(args.length == 1)
								{
									// Same layout as the inventory click output. Claimed state and
									// comment are not listed.
									player.sendMessage("---------------------------------------------");
									player.sendMessage(ChatColor.GOLD + "Ticket ID: " + ChatColor.AQUA + id);
									player.sendMessage(ChatColor.GOLD + "Player: " + ChatColor.AQUA + tickets.get(id).getPlayer().getName());
									player.sendMessage(ChatColor.GOLD + "Status: " + ChatColor.AQUA + tickets.get(id).getStatus());
									player.sendMessage(ChatColor.GOLD + "Location: \n" + ChatColor.AQUA + locationToString(tickets.get(id).getLocation()));
									player.sendMessage(ChatColor.GOLD + "Date and Time: " + ChatColor.AQUA + tickets.get(id).getDate());
									player.sendMessage(ChatColor.GOLD + "Message: \n" + ChatColor.AQUA + tickets.get(id).getMessage());
									player.sendMessage("---------------------------------------------");
									return true;
								}
								else
								{							
									if(args[1].equalsIgnoreCase("close"))
									{
										if(player.hasPermission("dravotix.close"))
										{
											// Any status other than OPEN is shown with the closed
											// pane colour, and purging compares against the
											// purge-status config value.
											tickets.get(id).setStatus("CLOSED");
											String text = closeTicket;
											text = text.replace("<id>", String.valueOf(id));
											player.sendMessage(text);
											return true;
										}
										else
										{
											player.sendMessage(noPermission);
											return false;
										}
									}
										
									else if(args[1].equalsIgnoreCase("open"))
									{
										if(player.hasPermission("dravotix.open"))
										{	
											tickets.get(id).setStatus("OPEN");
											String text = openTicket;
											text = text.replace("<id>", String.valueOf(id));
											player.sendMessage(text);
											return true;
										}
										else
										{
											player.sendMessage(noPermission);
											return false;
										}
									}
										
									else if(args[1].equalsIgnoreCase("delete"))
									{
										if(player.hasPermission("dravotix.delete"))
										{
											// Every later ticket's ID drops by one. The reply
											// still names the ID that was removed.
											tickets.remove(id);
											String text = removeTicket;
											text = text.replace("<id>", String.valueOf(id));
											player.sendMessage(text);
											return true;
										}
										else
										{
											player.sendMessage(noPermission);
											return false;
										}
									}
									else if(args[1].equalsIgnoreCase("tp"))
									{
										if(player.hasPermission("dravotix.tp"))
										{
											// Moves the player to the location stored when the
											// ticket was loaded or created.
											player.teleport(tickets.get(id).getLocation());
											String text = teleportedTicket;
											text = text.replace("<id>", String.valueOf(id));
											player.sendMessage(text);
											return true;
										}
										else
										{
											player.sendMessage(noPermission);
											return false;
										}
									}
									else if(args[1].equalsIgnoreCase("claim"))
									{
										if(player.hasPermission("dravotix.claim"))
										{
											// Only a flag is stored; who claimed the ticket is not
											// recorded.
											tickets.get(id).setClaimed(true);
											String text = claimedTicket;
											text = text.replace("<id>", String.valueOf(id));
											player.sendMessage(text);
											return true;
										}
										else
										{
											player.sendMessage(noPermission);
											return false;
										}
									}
									else if(args[1].equalsIgnoreCase("unclaim"))
									{
										if(player.hasPermission("dravotix.unclaim"))
										{
											tickets.get(id).setClaimed(false);
											String text = unclaimedTicket;
											text = text.replace("<id>", String.valueOf(id));
											player.sendMessage(text);
											return true;
										}
										else
										{
											player.sendMessage(noPermission);
											return false;
										}
									}
										
									else
									{
										// Any second word other than the subcommands above ends
										// here.
										player.sendMessage(incorrectArgs);
										return false;
									}
									
								}
							}else
							{
								player.sendMessage(noTicketWithId);
								return true;
							}
							
						}
						else
						{
							player.sendMessage(noPermission);
							return false;
						}
						
					}
					
				}
			}
		}
		
			// Reached for other labels, or for three or more words when the player has neither the
			// comment nor the create permission.
			return super.onCommand(sender, command, label, args);
	}

	private void createTicket(Player player, Location location, String msg) {
		// Appended at the end, so the new ticket's ID equals the list size before the call.
		tickets.add(new Ticket(player, location, msg));	
		player.sendMessage(createTicket);
		// Sent only to senders holding dravotix.mod.
		Bukkit.broadcast(player.getDisplayName() + " has summited a ticket!", "dravotix.mod");
	}
	
	/**
	 * Sends every comment on the player's tickets. No command here clears a comment, so the same
	 * comments repeat on each join.
	 */
	private void checkComments(Player player)
	{
		for(Ticket t : tickets)
		{
			if(t.getPlayer().getUniqueId().equals(player.getUniqueId()))
			{
				if(t.hasComment())
				{
					String text = hasComment;
					text = text.replace("<comment>", t.getComment());
					player.sendMessage(text);
				}
			}
		}
	}
	
	/**
	 * An inner class, so each instance is tied to the plugin instance that created it.
	 */
	public class Ticket
	{
		private OfflinePlayer player;
		private Location loc;
		private String message;
		private String status;
		/**
		 * Kept as a formatted string. loadTickets parses it back for purging, and onInvClick
		 * compares it as text.
		 */
		private String datentime;
		private String comment;
		private boolean claimed;
		/**
		 * Tracks whether comment is non-null and is updated only by setComment.
		 */
		private boolean hasComment = false;
		
		/**
		 * For a new ticket: status OPEN, stamped with the current time, unclaimed and without a
		 * comment.
		 */
		public Ticket(Player player, Location location, String msg)
		{
			this.player = player;
			this.loc = location;
			this.message = msg;
			this.status = "OPEN";
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.datentime = sdfDate.format(new Date());
		}
		
		/**
		 * Restores a saved ticket. loadTickets sets the comment and claimed flag right after
		 * construction.
		 */
		public Ticket(OfflinePlayer player, Location location, String msg, String status, String date)
		{
			this.player = player;
			this.loc = location;
			this.message = msg;
			this.status = status;
			this.datentime = date;
		}
		
		public OfflinePlayer getPlayer()
		{
			return this.player;
		}
		
		public Location getLocation()
		{
			return this.loc;
		}
		
		public String getMessage()
		{
			return this.message;
		}
		
		public String getStatus() 
		{
			return this.status;
		}
		
		public String getDate()
		{
			return this.datentime;
		}
		
		public boolean isClaimed()
		{
			return this.claimed;
		}
		
		public String getComment()
		{
			return this.comment;
		}
		
		public boolean hasComment()
		{
			return this.hasComment;
		}
		
		public void setClaimed(boolean flag)
		{
			this.claimed = flag;
		}
		
		public void setStatus(String status)
		{
			this.status = status;
		}
		
		/**
		 * A null comment leaves the ticket without one.
		 */
		public void setComment(String comment)
		{
			this.comment = comment;
			this.hasComment = comment != null;
		}
	}
	
	//String helper functions
	public static Location stringToLocation(String string) {
		
		// a "-" directly after a separator is the sign of a negative coordinate
		String[] split = string.split("(?<!-)-");

		// A valid string has at least a world part and three coordinates, so anything shorter
		// yields no location.
		if(split.length < 4) {
			return null;
		}

		// The last three parts are the coordinates; the world name, which may hold "-", is the rest.
		World world = Bukkit.getServer().getWorld(String.join("-", Arrays.copyOf(split, split.length - 3)));
		// A world that is not loaded yields a null location, which the ticket then carries.
		if(world == null) 
			return null;

		// Double.parseDouble throws NumberFormatException if a coordinate part is not a number.
		double x = Double.parseDouble(split[split.length - 3]);
		double y = Double.parseDouble(split[split.length - 2]);
		double z = Double.parseDouble(split[split.length - 1]);

		return new Location(world, x, y, z);
	}

	public static String locationToString(Location location) {
		// A location in "world" at 1, 64, -2 becomes "world-1.0-64.0--2.0", which stringToLocation
		// reads back through its dash rule.
		return location.getWorld().getName() + "-" + location.getX() + "-" + location.getY() + "-" + location.getZ();
	}
	
}
