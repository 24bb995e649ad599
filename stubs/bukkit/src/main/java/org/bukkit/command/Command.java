// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.command;

/**
 * A command that a plugin.yml declares.
 */
public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
