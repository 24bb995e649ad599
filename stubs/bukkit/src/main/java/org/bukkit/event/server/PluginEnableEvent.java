// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginEnableEvent extends PluginEvent {

	public PluginEnableEvent(Plugin plugin) {
		super(plugin);
	}
}
