/*
 * Keeps an in-memory list of player-submitted tickets, saves it to the plugin config between
 * server runs, and exposes it through the /ticket command. On enable, config defaults are filled
 * in, and loadTickets rebuilds the list from numbered "tickets.<i>" sections and reads the
 * colour-translated message templates. On disable, saveTickets writes the list back under the same
 * keys. onCommand reads and changes the shared list, and a ticket's id is simply its current
 * index, so deleting one shifts the ids of every later ticket. Locations are stored as dash-joined
 * strings through locationToString and stringToLocation.
 */
package net.dravotix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Tickets extends JavaPlugin {
    /**
     * The list index is both the id players type and the numeric key used in the config; new
     * tickets are appended, so order is creation order.
     */
    private List<Ticket> tickets = new ArrayList<Ticket>();
    
    /**
     * Message templates from the "messages" config section with '&' colour codes already
     * translated; some carry placeholders such as <id>, <msg>, <name> and <status> that onCommand
     * replaces before sending.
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
    
    @Override
    public void onDisable() {
        saveTickets();
        super.onDisable();
    }
    
    @Override
    public void onEnable() {
        // copyDefaults fills any missing keys from the plugin's default config, and saveConfig
        // writes them out, so the messages keys exist before loadTickets reads them.
        getConfig().options().copyDefaults(true);
        saveConfig();
        loadTickets();
        super.onEnable();
    }
    
    /**
     * Writes keys from 0 upward in list order, so ids stay contiguous after deletions;
     * higher-numbered sections left from an earlier, larger save remain in the file but are not
     * read, because loading stops at ticket-num.
     */
    private void saveTickets(){
        int i = 0;
        for(Ticket t : tickets) {
            // Only the UUID is stored; the player is resolved again on load through
            // Bukkit.getOfflinePlayer.
            getConfig().set("tickets."+i+".player", t.getPlayer().getUniqueId().toString());
            getConfig().set("tickets."+i+".status", t.getStatus());
            getConfig().set("tickets."+i+".location", locationToString(t.getLocation()));
            getConfig().set("tickets."+i+".date", t.getDate());
            getConfig().set("tickets."+i+".message", t.getMessage());
            i++;
        }
        getConfig().set("ticket-num", tickets.size());
        saveConfig();
    }
    
    private void loadTickets(){
        // getInt yields 0 when the key is absent, so a first start with no saved tickets loads
        // none.
        int max = getConfig().getInt("ticket-num");
        for(int i = 0; i < max; i++){
            UUID uid = UUID.fromString(getConfig().getString("tickets."+i+".player"));
            String status = getConfig().getString("tickets."+i+".status");
            Location loc = stringToLocation(getConfig().getString("tickets."+i+".location"));
            String date = getConfig().getString("tickets."+i+".date");
            String message = getConfig().getString("tickets."+i+".message");
            // Uses the five-argument constructor so the saved status and date are kept rather than
            // reset to OPEN and the current time.
            tickets.add(new Ticket(Bukkit.getOfflinePlayer(uid), loc, message, status, date));
        }
        noTickets = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.noTickets"));
        ticketDisplay = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.ticketDisplay"));
        mustBeInt = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.mustBeInt"));
        closeTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.closeTicket"));
        openTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.openTicket"));
        removeTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.removeTicket"));
        teleportedTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.teleportedTicket"));
        incorrectArgs = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.incorrectArgs"));
        noTicketWithId = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.noTicketWithId"));
        createTicket = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.createTicket"));
    }
     
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
        if(!(sender instanceof Player)){
            return false;
        }
        Player player = (Player) sender;
        // The typed alias is compared case-insensitively.
        if(label.equalsIgnoreCase("ticket")){
            // Three or more arguments create a ticket; for example "/ticket my base is gone" has
            // four. One or two arguments are handled as view, inspect or modify.
            if(args.length > 2){
                if(player.hasPermission("dravotix.create")){
                    // Each word is appended with a trailing space, so the stored message ends in a
                    // space.
                    String msg = "";
                    for(String str : args){
                        if(str != args[0] || str != args[1]){
                            msg += str + " ";
                        }
                    }
                    // The ticket records where the player stood when running the command, which
                    // the tp action later returns to.
                    createTicket(player, player.getLocation(), msg);
                    return true;
                }
            } else {
                if(args.length == 0){
                    player.sendMessage("/ticket view - view first 5 tickets");
                    player.sendMessage("/ticket [id] - open a ticket");
                    player.sendMessage("/ticket [id] [close/open/delete] - Modify a ticket");
                    player.sendMessage("/ticket [id] tp - Teleports to where the player created the ticket");
                    player.sendMessage("/ticket [message] - create a ticket");
                    return true;
                } else if(args.length <= 2){
                    if(args[0].equalsIgnoreCase("view")){
                        // Lists at most five tickets starting from id 0; with three tickets max
                        // becomes 3, and with none the noTickets message is sent and the loop runs
                        // zero times.
                        int max = 5;
                        if(tickets.size() < max){
                            if(tickets.size() == 0){
                                player.sendMessage(noTickets);
                            }
                            max = tickets.size();
                        }
                        for(int i = 0; i != max; i++){
                            String str = tickets.get(i).getMessage();
                            String line = ticketDisplay;
                            // Messages longer than 32 characters are cut to their first 32 for the
                            // one-line listing.
                            if(str.length() > 32){
                                str = str.substring(0, 32);
                            }
                            line = line.replace("<msg>", str);
                            line = line.replace("<name>", tickets.get(i).getPlayer().getName());
                            line = line.replace("<status>", tickets.get(i).getStatus());
                            // The index i is shown as the id, the same number the other
                            // subcommands accept.
                            line = line.replace("<id>", i+"");
                            player.sendMessage(line);
                        }
                        return true;
                    } else if(player.hasPermission("dravotix.open")){
                        int id;
                        try {
                            // Text such as "abc" makes parseInt throw NumberFormatException, which
                            // is answered with mustBeInt.
                            id = Integer.parseInt(args[0]);
                        } catch (NumberFormatException e) {
                            player.sendMessage(mustBeInt);
                            return false;
                        } catch (NullPointerException e) {
                            player.sendMessage(mustBeInt);
                            return false;
                        }
                        // Valid ids run from 0 to size-1; with four tickets, "/ticket 4" gets
                        // noTicketWithId.
                        if(id >= 0 && id <= tickets.size()-1){
                            // One argument prints the full ticket; a second argument picks an
                            // action, each gated by its own permission, and an unknown action or
                            // missing permission falls to incorrectArgs.
                            if(args.length == 1){
                                player.sendMessage("---------------------------------------------");
                                player.sendMessage(ChatColor.GOLD + "Ticket ID: " + ChatColor.AQUA + id);
                                player.sendMessage(ChatColor.GOLD + "Player: " + ChatColor.AQUA + tickets.get(id).getPlayer().getName());
                                player.sendMessage(ChatColor.GOLD + "Status: " + ChatColor.AQUA + tickets.get(id).getStatus());
                                player.sendMessage(ChatColor.GOLD + "Location: \n" + ChatColor.AQUA + locationToString(tickets.get(id).getLocation()));
                                player.sendMessage(ChatColor.GOLD + "Date and Time: " + ChatColor.AQUA + tickets.get(id).getDate());
                                player.sendMessage(ChatColor.GOLD + "Message: \n" + ChatColor.AQUA + tickets.get(id).getMessage());
                                player.sendMessage("---------------------------------------------");
                                return true;
                            } else if(args[1].equalsIgnoreCase("close") && player.hasPermission("dravotix.close")){
                                // Status is a plain string; this code only ever sets "OPEN" or
                                // "CLOSED".
                                tickets.get(id).setStatus("CLOSED");
                                String str = closeTicket;
                                str = str.replace("<id>", id+"");
                                player.sendMessage(str);
                                return true;
                            } else if(args[1].equalsIgnoreCase("open") && player.hasPermission("dravotix.open")){
                                tickets.get(id).setStatus("OPEN");
                                String str = openTicket;
                                str = str.replace("<id>", id+"");
                                player.sendMessage(str);
                                return true;
                            } else if(args[1].equalsIgnoreCase("delete") && player.hasPermission("dravotix.delete")){
                                // remove(int) shifts later tickets down by one, so after deleting
                                // id 2 the former id 3 becomes id 2.
                                tickets.remove(id);
                                String str = removeTicket;
                                str = str.replace("<id>", id+"");
                                player.sendMessage(str);
                                return true;
                            } else if(args[1].equalsIgnoreCase("tp") && player.hasPermission("dravotix.tp")){
                                // Sends the player to the location stored when the ticket was
                                // created.
                                player.teleport(tickets.get(id).getLocation());
                                String str = teleportedTicket;
                                str = str.replace("<id>", id+"");
                                player.sendMessage(str);
                                return true;
                            } else {
                                player.sendMessage(incorrectArgs);
                                // Returning false makes Bukkit show the command's usage text.
                                return false;
                            }
                        } else {
                            player.sendMessage(noTicketWithId);
                            return true;
                        }
                    }
                }
            }
        }
        // Labels other than "ticket" and paths whose permission check fails end here and take the
        // inherited handler's result.
        return super.onCommand(sender, command, label, args);
    }
    
    /**
     * The new ticket gets id size-1 after the add and lives only in memory until saveTickets runs
     * on disable.
     */
    private void createTicket(Player player, Location location, String msg) {
        tickets.add(new Ticket(player, location, msg));
        player.sendMessage(createTicket);
        // Only senders holding dravotix.mod receive this notice.
        Bukkit.broadcast(player.getDisplayName()+" has summited a ticket!", "dravotix.mod");
    }
    
    /**
     * Reverses locationToString: "world-10.5--64.0-3.0" splits into "world", "10.5", "-64.0" and
     * "3.0". Returns null when there are fewer than four parts or the named world is not loaded.
     */
    public static Location stringToLocation(String locationString) {
        // A "-" directly after a separator is the sign of a negative coordinate.
        String[] split = locationString.split("(?<!-)-");
        if (split.length < 4) {
            return null;
        }
        // The last three parts are the coordinates; the world name, which may hold "-", is the rest.
        World world = Bukkit.getServer().getWorld(String.join("-", Arrays.copyOf(split, split.length - 3)));
        if (world == null) {
            return null;
        }

        double x = Double.parseDouble(split[split.length - 3]);
        double y = Double.parseDouble(split[split.length - 2]);
        double z = Double.parseDouble(split[split.length - 1]);
        return new Location(world, x, y, z);
    }
    
    /**
     * Joins the world name and the three coordinates with "-" using Double's string form, e.g.
     * "world-10.5--64.0-3.0"; yaw and pitch are not kept, so a teleport uses the default facing.
     */
    public static String locationToString(Location location) {
        return location.getWorld().getName() + "-" + location.getX() + "-" + location.getY() + "-" + location.getZ();
    }
    
    /**
     * One ticket; after construction only its status can change, through setStatus.
     */
    public class Ticket{
        private OfflinePlayer player;
        private Location loc;
        private String message;
        private String status;
        private String datentime;
        /**
         * A newly created ticket starts as OPEN and stamps the current server time in "yyyy-MM-dd
         * HH:mm:ss" form.
         */
        public Ticket(Player player, Location location, String msg){
            this.player = player;
            this.loc = location;
            this.message = msg;
            this.status = "OPEN";
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.datentime = sdfDate.format(new Date());
        }

        /**
         * Used when loading, taking status and date exactly as they were stored.
         */
        public Ticket(OfflinePlayer player, Location location, String msg, String status, String date) {
            this.player = player;
            this.loc = location;
            this.message = msg;
            this.status = status;
            this.datentime = date;
        } 
        
        public OfflinePlayer getPlayer(){
            return player;
        }

        public Location getLocation() {
            return loc;
        }
        
        public String getMessage() {
            return message;
        }
        
        public String getStatus(){
            return status;
        }
        
        public String getDate(){
            return datentime;
        }
        
        public void setStatus(String str){
            this.status = str;
        }
    }
}
