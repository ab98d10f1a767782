// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit;

public class World
{
	private final String name;

	public World(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
