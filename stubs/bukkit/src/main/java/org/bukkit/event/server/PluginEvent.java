// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

public abstract class PluginEvent extends Event {
	private static final HandlerList handlers = new HandlerList();
	private final Plugin plugin;

	public PluginEvent(Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}
}
