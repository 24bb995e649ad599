// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The contents of a plugin.yml.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> yml;

	public PluginDescriptionFile(InputStream in) {
		yml = new Yaml().load(in);
	}

	public String getName() {
		return (String) yml.get("name");
	}

	public String getVersion() {
		return String.valueOf(yml.get("version"));
	}

	public String getMain() {
		return (String) yml.get("main");
	}

	@SuppressWarnings("unchecked")
	public List<String> getAuthors() {
		// With neither author nor authors this stub returns null, where Bukkit gives an empty
		// list.
		return yml.containsKey("author") ? Collections.singletonList((String) yml.get("author")) : (List<String>) yml.get("authors");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Collections.emptyMap());
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getPermissions() {
		return (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Collections.emptyMap());
	}
}
