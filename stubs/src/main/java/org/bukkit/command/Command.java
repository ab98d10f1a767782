// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.command;

public class Command
{
	private final String usage;

	public Command(String usage)
	{
		this.usage = usage;
	}

	/**
	 * The usage line from plugin.yml, sent when the command gives false.
	 */
	public String getUsage()
	{
		return usage;
	}
}
