package org.bukkit.plugin;

import java.io.File;

/**
 * Stand-in for the Bukkit API (not the real one).
 */
public interface Plugin {

	PluginDescriptionFile getDescription();

	File getDataFolder();

	boolean isEnabled();
}
