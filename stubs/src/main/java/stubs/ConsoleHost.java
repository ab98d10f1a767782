// Stand-in for the game server (stubs/): a console host that loads one plug-in jar as a server
// does and reads typed lines as players' actions. See the README for its lines.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleHost implements Server
{
	private final File workDir;
	private final File pluginFile;
	private final File seenFile;
	private final World world;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<UUID, OnlinePlayer> online = new LinkedHashMap<UUID, OnlinePlayer>();
	private final Map<UUID, String> seen = new LinkedHashMap<UUID, String>();
	private final Set<String> ops = new HashSet<String>();
	private final Set<String> defaultPermissions = new HashSet<String>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final CommandSender console = message -> print("console", message);
	private PrintStream out;

	/**
	 * levelName names the one world, as a server's level-name does.
	 */
	public ConsoleHost(File workDir, File pluginFile, String levelName)
	{
		this.workDir = workDir;
		this.pluginFile = pluginFile;
		this.world = new World(levelName);
		this.seenFile = new File(workDir, "players.txt");
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length != 1 && args.length != 2)
		{
			System.err.println("usage: java -jar stubs/target/stubs.jar <plug-in jar> [level name]");
			System.exit(2);
		}
		new ConsoleHost(new File("."), new File(args[0]), args.length == 2 ? args[1] : "world").run(new BufferedReader(new InputStreamReader(System.in)), System.out);
	}

	/**
	 * Enables the plug-in, acts on each line until "stop" or the end of input, then disables it.
	 */
	public void run(BufferedReader in, PrintStream out) throws Exception
	{
		this.out = out;
		Bukkit.setServer(this);
		if(seenFile.exists())
		{
			for(String name : Files.readAllLines(seenFile.toPath()))
				seen.put(uuid(name), name);
		}
		JavaPlugin plugin = load();
		plugin.onEnable();
		String line;
		while((line = in.readLine()) != null && !line.trim().equals("stop"))
		{
			if(line.trim().isEmpty())
				continue;
			try
			{
				handle(plugin, line.trim().split("\\s+"));
			}
			catch(Exception e)
			{
				out.println("error:");
				(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace(out);
			}
		}
		plugin.onDisable();
	}

	@SuppressWarnings("unchecked")
	private JavaPlugin load() throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try(InputStream in = loader.findResource("plugin.yml").openStream())
		{
			description = new Yaml().load(in);
		}
		for(Map.Entry<String, Map<String, Object>> entry : sections(description.get("commands")).entrySet())
		{
			Object usage = entry.getValue() == null ? null : entry.getValue().get("usage");
			commands.put(entry.getKey(), new Command(usage == null ? "/<command>" : usage.toString()));
		}
		for(Map.Entry<String, Map<String, Object>> entry : sections(description.get("permissions")).entrySet())
		{
			if(Boolean.TRUE.equals(entry.getValue().get("default")))
				defaultPermissions.add(entry.getKey());
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(workDir, "plugins/" + description.get("name")));
		out.println("[server] enabling " + description.get("name") + " " + description.get("version"));
		return plugin;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> sections(Object declared)
	{
		return declared == null ? Collections.<String, Map<String, Object>>emptyMap() : (Map<String, Map<String, Object>>) declared;
	}

	private void handle(JavaPlugin plugin, String[] words) throws Exception
	{
		String name = words[0];
		if(words.length >= 2 && words[1].startsWith("/"))
		{
			CommandSender sender = name.equals("console") ? console : online.get(uuid(name));
			String label = words[1].substring(1);
			Command command = commands.get(label);
			if(sender == null)
				out.println(name + " is not online");
			else if(command == null)
				sender.sendMessage("Unknown command. Type \"/help\" for help.");
			else if(!plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, 2, words.length)))
				sender.sendMessage(command.getUsage().replace("<command>", label));
		}
		else if(name.equals("join") && (words.length == 2 || words.length == 5))
		{
			Location location = words.length == 5
					? new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]))
					: new Location(world, 0, 64, 0);
			OnlinePlayer player = new OnlinePlayer(words[1], location);
			online.put(player.getUniqueId(), player);
			if(seen.put(player.getUniqueId(), words[1]) == null)
				Files.write(seenFile.toPath(), seen.values());
			pluginManager.callEvent(new PlayerJoinEvent(player));
		}
		else if(name.equals("quit") && words.length == 2)
			online.remove(uuid(words[1]));
		else if(name.equals("op") && words.length == 2)
			ops.add(words[1]);
		else if(name.equals("click") && words.length == 3)
		{
			OnlinePlayer player = online.get(uuid(words[1]));
			if(player == null || player.view == null)
				out.println(words[1] + " has no inventory open");
			else
			{
				int slot = Integer.parseInt(words[2]);
				InventoryClickEvent event = new InventoryClickEvent(player, player.view, slot);
				pluginManager.callEvent(event);
				// An item clicked and not held back by the plug-in is picked up out of its slot.
				if(!event.isCancelled() && event.getCurrentItem() != null)
					event.getClickedInventory().setItem(slot, null);
			}
		}
		else
			out.println("unknown line: see the README for the lines this host reads");
	}

	/**
	 * The UUID an offline-mode server gives the name.
	 */
	private static UUID uuid(String name)
	{
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private void print(String who, String message)
	{
		for(String line : ChatColor.stripColor(message).split("\n"))
			out.println("[" + who + "] " + line);
	}

	@Override
	public World getWorld(String name)
	{
		// Only the single level-name world exists in this host, and any other name gives null. A
		// server usually also loads a nether world and an end world.
		return world.getName().equals(name) ? world : null;
	}

	@Override
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	@Override
	public OfflinePlayer getOfflinePlayer(UUID id)
	{
		OnlinePlayer player = online.get(id);
		return player != null ? player : new SeenPlayer(id, seen.get(id));
	}

	@Override
	public int broadcast(String message, String permission)
	{
		int reached = 0;
		for(OnlinePlayer player : online.values())
		{
			if(player.hasPermission(permission))
			{
				player.sendMessage(message);
				reached++;
			}
		}
		console.sendMessage(message);
		return reached;
	}

	private class SeenPlayer implements OfflinePlayer
	{
		private final UUID id;
		protected final String name;

		SeenPlayer(UUID id, String name)
		{
			this.id = id;
			this.name = name;
		}

		@Override
		public UUID getUniqueId()
		{
			return id;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public boolean isOnline()
		{
			return online.containsKey(id);
		}

		@Override
		public Player getPlayer()
		{
			return online.get(id);
		}
	}

	private class OnlinePlayer extends SeenPlayer implements Player
	{
		private Location location;
		private Inventory view;

		OnlinePlayer(String name, Location location)
		{
			super(uuid(name), name);
			this.location = location;
		}

		@Override
		public String getDisplayName()
		{
			return name;
		}

		@Override
		public boolean hasPermission(String permission)
		{
			// An op passes every check here, even for a permission declared with default false,
			// which Bukkit denies to ops. A player without op passes only permissions declared
			// with default true, so op-only defaults, child permissions and permissions granted by
			// other plug-ins are ignored.
			return ops.contains(name) || defaultPermissions.contains(permission);
		}

		@Override
		public void sendMessage(String message)
		{
			print(name, message);
		}

		@Override
		public Location getLocation()
		{
			return location;
		}

		@Override
		public boolean teleport(Location to)
		{
			// The move is only recorded and printed, and the result is always true, whereas
			// Bukkit's teleport can fail and give false.
			location = to;
			print(name, "teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
			return true;
		}

		@Override
		public void openInventory(Inventory inventory)
		{
			view = inventory;
			print(name, "opened inventory " + inventory.getName());
			// Each filled slot is printed with its type, data value, amount, display name and
			// lore, and this printed text is what the tests match.
			for(int slot = 0; slot < inventory.getSize(); slot++)
			{
				ItemStack item = inventory.getItem(slot);
				if(item != null)
					print(name, "  slot " + slot + ": " + item.getType() + ":" + item.getDurability() + " x" + item.getAmount()
							+ " \"" + item.getItemMeta().getDisplayName() + "\" " + item.getItemMeta().getLore());
			}
		}

		@Override
		public void closeInventory()
		{
			view = null;
			print(name, "closed inventory");
		}
	}
}
