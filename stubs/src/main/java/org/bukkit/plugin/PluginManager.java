// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<Method> handlers = new ArrayList<Method>();

	public void registerEvents(Listener listener, JavaPlugin plugin)
	{
		for(Method method : listener.getClass().getMethods())
		{
			if(method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1)
			{
				listeners.add(listener);
				handlers.add(method);
			}
		}
	}

	/**
	 * Hands the event to each handler whose parameter type it is.
	 */
	public void callEvent(Object event) throws InvocationTargetException, IllegalAccessException
	{
		for(int i = 0; i < handlers.size(); i++)
		{
			if(handlers.get(i).getParameterTypes()[0].isInstance(event))
				handlers.get(i).invoke(listeners.get(i), event);
		}
	}
}
