// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginDisableEvent extends PluginEvent {

	public PluginDisableEvent(Plugin plugin) {
		super(plugin);
	}
}
