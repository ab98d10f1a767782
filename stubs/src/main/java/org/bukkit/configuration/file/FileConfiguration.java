// Stand-in for the game server (stubs/): not the real API, only the part that the plug-ins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML settings reached by dotted paths such as "messages.noTickets"; keys are read as text.
 */
public class FileConfiguration
{
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;

	private FileConfiguration(Map<String, Object> values, Map<String, Object> defaults)
	{
		this.values = values;
		this.defaults = defaults;
	}

	public static FileConfiguration load(File file, InputStream defaults) throws IOException
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if(file.exists())
		{
			try(InputStream in = new FileInputStream(file))
			{
				values = read(in);
			}
		}
		return new FileConfiguration(values, defaults == null ? new LinkedHashMap<String, Object>() : read(defaults));
	}

	public Options options()
	{
		return new Options();
	}

	public class Options
	{
		/**
		 * With true, each default key that the settings lack is brought in.
		 */
		public Options copyDefaults(boolean value)
		{
			if(value)
				merge(defaults, values);
			return this;
		}
	}

	/**
	 * Null for a missing key.
	 */
	public String getString(String path)
	{
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * 0 for a missing key or one that is not a number.
	 */
	public int getInt(String path)
	{
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * False for a missing key or one that is not a boolean.
	 */
	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(get(path));
	}

	/**
	 * Sets the key, making the sections on its path; null removes it.
	 */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		String[] keys = path.split("\\.");
		Map<String, Object> section = values;
		for(int i = 0; i < keys.length - 1; i++)
		{
			Object child = section.get(keys[i]);
			if(!(child instanceof Map))
			{
				if(value == null)
					return;
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		if(value == null)
			section.remove(keys[keys.length - 1]);
		else
			section.put(keys[keys.length - 1], value);
	}

	public void save(File file)
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try(Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			new Yaml(options).dump(values, out);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private Object get(String path)
	{
		Object value = values;
		for(String key : path.split("\\."))
		{
			if(!(value instanceof Map))
				return null;
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> from, Map<String, Object> into)
	{
		for(Map.Entry<String, Object> entry : from.entrySet())
		{
			Object mine = into.get(entry.getKey());
			if(mine == null)
				into.put(entry.getKey(), entry.getValue());
			else if(mine instanceof Map && entry.getValue() instanceof Map)
				merge((Map<String, Object>) entry.getValue(), (Map<String, Object>) mine);
		}
	}

	private static Map<String, Object> read(InputStream in)
	{
		Object root = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
		return root instanceof Map ? textKeys((Map<?, ?>) root) : new LinkedHashMap<String, Object>();
	}

	private static Map<String, Object> textKeys(Map<?, ?> map)
	{
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for(Map.Entry<?, ?> entry : map.entrySet())
		{
			Object value = entry.getValue();
			result.put(String.valueOf(entry.getKey()), value instanceof Map ? textKeys((Map<?, ?>) value) : value);
		}
		return result;
	}
}
