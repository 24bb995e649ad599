// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit;

/**
 * The colours that PointsAPI uses.
 */
public enum ChatColor {
	DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public static ChatColor getByChar(char code) {
		for (ChatColor c : values()) {
			if (c.code == code) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Turns alt followed by a colour or format code (0-9, a-f, k-o, r) into the § code.
	 */
	public static String translateAlternateColorCodes(char alt, String text) {
		return text.replaceAll("\\Q" + alt + "\\E(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
