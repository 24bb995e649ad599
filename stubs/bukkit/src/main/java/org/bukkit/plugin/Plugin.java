// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {

	PluginDescriptionFile getDescription();

	File getDataFolder();

	boolean isEnabled();
}
