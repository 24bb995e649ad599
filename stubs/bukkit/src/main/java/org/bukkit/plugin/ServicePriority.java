// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.plugin;

public enum ServicePriority {
	Lowest, Low, Normal, High, Highest
}
