package org.bukkit.command;

/**
 * Stand-in for the Bukkit API (not the real one).
 */
public interface CommandSender {

	String getName();

	void sendMessage(String message);

	boolean hasPermission(String permission);
}
