package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API (not the real one).
 */
public class PluginDisableEvent extends PluginEvent {

	public PluginDisableEvent(Plugin plugin) {
		super(plugin);
	}
}
