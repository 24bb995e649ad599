package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API (not the real one).
 */
public class PluginEnableEvent extends PluginEvent {

	public PluginEnableEvent(Plugin plugin) {
		super(plugin);
	}
}
