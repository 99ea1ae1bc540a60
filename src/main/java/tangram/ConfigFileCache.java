/*
 * Reads key=value lines from an ini-style file into a static map and serves typed lookups with
 * defaults. Keys are lowercased both when stored and when looked up, so lookups ignore case.
 * Calling load again adds to the map, and a repeated key keeps the last value read.
 */
package tangram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigFileCache {
	private static Map<String, String> data = new LinkedHashMap<>();

	public static void load() { load("tangram.ini"); }

	public static void load(String filename) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(filename));
			for (String line : lines) parseLine(data, line);
		} catch (IOException e) {
			// An unreadable file only prints a message, so every getter then returns its default.
			System.out.println("ERROR: cannot read config file " + filename + "\n" + e.getMessage());
		}
	}

	// -- getters
	public static String getStr(String key) { return getStr(key, ""); }

	public static String getStr(String key, String defValue) {
		String result = data.get(key.toLowerCase());
		// An empty value counts as missing, e.g. "LogDir=" returns defValue.
		return Str.isNonEmpty(result) ? result : defValue;
	}

	public static int getInt(String key) { return getInt(key, 0); }

	public static int getInt(String key, int defValue) {
		try {
			return Integer.parseInt(getStr(key));
		} catch (NumberFormatException e) {
			// Missing or non-numeric values, such as "abc", give defValue.
			return defValue;
		}
	}

	public static boolean getBool(String key) { return getBool(key, false); }

	public static boolean getBool(String key, boolean defValue) {
		String value = getStr(key);
		// Only the exact lowercase strings "true" and "false" count, so "True" gives defValue.
		if ("true".equals(value))
			return true;
		else if ("false".equals(value))
			return false;
		else
			return defValue;
	}

	// -- line parser

	private static void parseLine(Map<String, String> data, String line) {
		if (Str.isNullOrEmpty(line))
			return;
		else if (line.startsWith("#") || line.startsWith(";") || line.startsWith("-")) // last is sql comment
			return;
		else if (!line.contains("="))
			return;
		// The line is split at the first '=', so values may themselves contain '='.
		int equalidx = line.indexOf("=");
		String key = line.substring(0, equalidx).trim();
		if (key.isEmpty())
			return;
		String value = line.substring(equalidx + 1).trim();
		data.put(key.toLowerCase(), value);
	}

}
