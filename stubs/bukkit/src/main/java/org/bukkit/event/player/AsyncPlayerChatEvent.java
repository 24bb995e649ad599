// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * The line printed is the format filled with the
 * player's name and the message.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {
	private String format = "<%1$s> %2$s";

	public AsyncPlayerChatEvent(Player player) {
		super(player);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
