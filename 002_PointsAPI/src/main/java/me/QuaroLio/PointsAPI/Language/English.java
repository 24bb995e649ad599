/*
 * Supplies the English message templates that Messages looks up by key. getList fills a shared
 * static map on first use and returns it, and getError builds a visible fallback line for keys
 * that have no template. The templates carry markers (%h1, %h2, %r, %v) that Messages later turns
 * into colours and filled-in values.
 */
package me.QuaroLio.PointsAPI.Language;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class English implements Language{
	
	/**
	 * Static, so every English instance shares this one map; Messages registers two separate
	 * instances (en_us and en_gb) that therefore read the same templates.
	 */
	private static HashMap<String, String> msg = new HashMap<>();
	
	@Override
	public String getName(Player p) {
		return "English";
	}
	
	/**
	 * Each put overwrites the entry for its key, so calling setup again leaves the same entries.
	 * The number of %v markers in a template is how many values a caller should pass to fill it.
	 */
	@Override
	public void setup() {
		msg.put("mysqlerror", "Could %h1not connect%r to the MySQL database. Will be using %h1data.yml%r now.");
		msg.put("yourpoints", "You have %h1%v%r points.");
		msg.put("onlyplayers", "This command can only be executed by players.");
		msg.put("perm", "Unfortunately you are missing the necessary permissions for this command.");
		msg.put("version", "You are using %h1%v v%v%r by %h2%v%r.");
		msg.put("help", "Use %h1/pa help%r to get a list of aviable commands.");
		msg.put("targetpoints", "The player %h1%v%r has %h2%v%r points.");
		msg.put("pointsset", "You set the points of %h1%v%r from %h2%v%r to %h1%v%r.");
		
		msg.put("help.header", "There are the following commands:");
		msg.put("help.1", "%h1/points%r Displays your own points");
		msg.put("help.2", "%h1/pa see [player]%r Displays the points of a player");
		msg.put("help.3", "%h1/pa set [player] [amount]%r Sets the points of a player");
		msg.put("help.4", "%h1/pa add [player] [amount]%r Adds points to a player");
		msg.put("help.5", "%h1/pa remove [player] [amount]%r Removes points from a player");
		msg.put("help.6", "%h1/pa vault%r Displays information about the Vault integration");
		
		msg.put("yes", "Yes");
		msg.put("no", "No");
		
		msg.put("vault.1", "%h1Vault information:");
		msg.put("vault.2", "%h1Loaded Vault: %r%v");
		msg.put("vault.3", "%h1Vault version: %r%v");
		msg.put("vault.4", "%h1Activated in config: %r%v");
		msg.put("vault.5", "%h1Connected: %r%v");
		msg.put("vault.6", "%h1Vault balance: %r%v");
		msg.put("vault.7", "%h1PointsAPI balance: %r%v");
		msg.put("vault.8", "%h1Remove-test successful: %r%v");
		msg.put("vault.9", "%h1Add-test successful: %r%v");
	}
	
	
	/**
	 * Lazy fill: the first call on an empty map runs setup, and every call returns the same live
	 * map. The player argument is not used.
	 */
	@Override
	public HashMap<String, String> getList(Player p) {
		if(msg.isEmpty()) {
			setup();
		}
		return msg;
	}

	/**
	 * Used when a key has no template, so the raw key appears in chat; Messages converts the '&'
	 * codes.
	 */
	@Override
	public String getError(Player p, String key) {
		return "&7REPORT: &6" + key;
	}

}
