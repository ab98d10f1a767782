// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin
{
	private Server server;
	private File dataFolder;
	private FileConfiguration config;

	/**
	 * Called by the server before onEnable, as its plug-in loader does.
	 */
	public final void init(Server server, File dataFolder)
	{
		this.server = server;
		this.dataFolder = dataFolder;
	}

	/**
	 * The data folder's config.yml when it exists, with the jar's config.yml as defaults.
	 */
	public FileConfiguration getConfig()
	{
		if(config == null)
		{
			try(InputStream defaults = getClass().getResourceAsStream("/config.yml"))
			{
				config = FileConfiguration.load(new File(dataFolder, "config.yml"), defaults);
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public void saveConfig()
	{
		getConfig().save(new File(dataFolder, "config.yml"));
	}

	public Server getServer()
	{
		return server;
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
