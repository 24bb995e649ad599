// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * Static access to the running StandInServer.
 */
public final class Bukkit {

	public static PluginManager getPluginManager() {
		return StandInServer.plugins;
	}

	public static ServicesManager getServicesManager() {
		return StandInServer.services;
	}

	public static CommandSender getConsoleSender() {
		return StandInServer.console;
	}

	public static Player getPlayer(String name) {
		Player p = StandInServer.players.get(name.toLowerCase());
		return p != null && p.isOnline() ? p : null;
	}

	public static OfflinePlayer getOfflinePlayer(String name) {
		return StandInServer.player(name);
	}

	public static OfflinePlayer getOfflinePlayer(UUID id) {
		for (Player p : StandInServer.players.values()) {
			if (p.getUniqueId().equals(id)) {
				return p;
			}
		}
		// An unknown UUID gives null in this stub, unlike Bukkit, which always returns an
		// OfflinePlayer object.
		return null;
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		Collection<Player> online = new ArrayList<>();
		for (Player p : StandInServer.players.values()) {
			if (p.isOnline()) {
				online.add(p);
			}
		}
		return online;
	}
}
