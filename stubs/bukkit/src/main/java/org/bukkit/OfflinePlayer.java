// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

	String getName();

	UUID getUniqueId();

	boolean isOnline();
}
