package org.bukkit;

import java.util.UUID;

/**
 * Stand-in for the Bukkit API (not the real one).
 */
public interface OfflinePlayer {

	String getName();

	UUID getUniqueId();

	boolean isOnline();
}
