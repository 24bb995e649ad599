package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API (not the real one).
 */
public enum ServicePriority {
	Lowest, Low, Normal, High, Highest
}
