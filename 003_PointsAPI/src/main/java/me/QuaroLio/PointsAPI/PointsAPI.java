/*
 * Keeps a point total for each player, stored by player name in a MySQL table called Points, and
 * exposes it to other plugins and to a /pa command. On enable it reads the connection settings
 * from the config, builds the MySQL helper, registers itself as an event listener, starts metrics
 * and the updater, then opens the connection and creates the table. The get, set, add and remove
 * methods reopen the connection when the check fails, then query by name under the instance lock.
 * The chat listener adds each player's current points to the front of their messages.
 */
package me.QuaroLio.PointsAPI;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PointsAPI extends JavaPlugin implements Listener {

	/**
	 * Taken when the object is built; loadConfig may assign it again before any settings are read.
	 */
	FileConfiguration cfg = this.getConfig();

	static String name = ChatColor.GOLD + "[" + ChatColor.AQUA + "PointsAPI" + ChatColor.GOLD + "] " + ChatColor.GREEN;

	static Statement statement;
	

	/**
	 * Null until onEnable runs, and every database method reads through it.
	 */
	MySQL sql;
	private String host, port, user, password, database;
	/**
	 * Set in onEnable, so getInstance returns the instance that Bukkit enabled.
	 */
	private static PointsAPI instance = null;



	public void onEnable() {
		instance = this;
		// Must run before the mysql keys are read, because on a first run it is what writes the
		// default config.
		loadConfig();
		host = cfg.getString("mysql.host");
		port = cfg.getString("mysql.port");
		database = cfg.getString("mysql.database");
		user = cfg.getString("mysql.user");
		password = cfg.getString("mysql.pass");
		sql = new MySQL(this, host, port, database, user, password);

		Bukkit.getPluginManager().registerEvents(this, this);

		// A metrics failure is only logged, and enabling carries on.
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
			Bukkit.getConsoleSender().sendMessage(name + "Metrics started");
		} catch (IOException e) {
			Bukkit.getConsoleSender().sendMessage(name + "Metrics error");
		}
		new Updater(this, 75731, this.getFile(), Updater.UpdateType.DEFAULT, false);

		// Only a NullPointerException from connecting or creating the table disables the plugin;
		// other runtime exceptions are not caught here.
		try{
			sql.openConnection();
			sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, player varchar(16), points int)");
			Bukkit.getConsoleSender().sendMessage(name + "Linked to database");
		}catch(NullPointerException e){
			Bukkit.getConsoleSender().sendMessage(name + "Can't connect to mysql database.");
			Bukkit.getPluginManager().disablePlugin(this);
		}
		Bukkit.getConsoleSender().sendMessage(name + "Enabled PointsAPI (Version: " + this.getDescription().getVersion() + ")");
	}

	public void onDisable() {
		Bukkit.getConsoleSender().sendMessage(name + "Disabled PointsAPI (Version: " + this.getDescription().getVersion() + ")");

	}

	/**
	 * Every path returns true, so Bukkit never prints the command's usage text. The subcommand
	 * checks are separate ifs, so an unknown first argument produces no reply.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("pa")) {


			if (args.length == 0) {
				sender.sendMessage(name + this.getDescription().getName() + " " + this.getDescription().getVersion() + " " + this.getDescription().getAuthors());
				sender.sendMessage(name + "/pa help" );
			} else {

				if (args[0].equalsIgnoreCase("see")) {

					// For example, "/pa see Steve" needs exactly two arguments and pa.manage; a
					// name with no row shows 0.
					if (args.length == 2) {
						if (sender.hasPermission("pa.manage")) {
							OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
							int points = this.getPoints(target);

							sender.sendMessage(name + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + " → " + ChatColor.RED + points);

							return true;
						} else {
							sender.sendMessage(name + "No Permission.");
						}
					} else {
						sender.sendMessage(name + "/pa see {player}");
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("help")) {

					if (args.length == 1) {
						sender.sendMessage(name + "/pa see {player}");
						sender.sendMessage(name + "/pa set {player} {points}");
						return true;
					} else {
						sender.sendMessage(name + "/pa help");
					}
				}
				if (args[0].equalsIgnoreCase("set")) {

					// The old value is read before the number is parsed, so "/pa set Steve 50"
					// with 20 stored reports 20 → 50. A sender without pa.manage gets no message.
					if (args.length == 3) {
						if (sender.hasPermission("pa.manage")) {

							OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
							int before = this.getPoints(target);

							try {
								int after = Integer.parseInt(args[2]);
								this.setPoints(target, after);
								sender.sendMessage(name + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + " ✔ " + ChatColor.RED + before + ChatColor.GREEN + "  → " + ChatColor.DARK_RED + after + ChatColor.GREEN + ".");
								return true;
							} catch (NumberFormatException nfe) {
								sender.sendMessage(name + "Please only use numbers.");
							}
						}
						return true;
					} else {

						sender.sendMessage(name + "/pa set {player} {points}");
						return true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Exceptions are printed, not thrown, so a failed connection here does not stop the chat or
	 * join event that called it.
	 */
	private synchronized void loadSQL(){

		try{
			sql.openConnection();
			sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, player varchar(16), points int)");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * getPoints and setPoints each take the lock on their own, and the sum is worked out between
	 * them. For example, 10 stored plus 5 writes 15; the int addition wraps past
	 * Integer.MAX_VALUE.
	 */
	public void addPoints(Player p, int points){
		int po = getPoints(p);
		int n = po + points;
		setPoints(p, n);
	}
	public void addPoints(OfflinePlayer p, int points){
		int po = getPoints(p);
		int n = po + points;
		setPoints(p, n);
	}
	/**
	 * There is no floor, so 3 stored minus 5 writes -2; a negative amount adds.
	 */
	public void removePoints(Player p, int points){
		int po = getPoints(p);
		int n = po - points;
		setPoints(p,n);
	}
	public void removePoints(OfflinePlayer p, int points){
		int po = getPoints(p);
		int n = po - points;
		setPoints(p,n);
	}
	/**
	 * Looks the name up first: with no row it inserts one, otherwise the UPDATE changes every row
	 * with that name. Any failure comes back as an IllegalStateException.
	 */
	public synchronized void setPoints(Player p, int points){
		String playername = p.getName();
		try {

			if(!sql.checkConnection()) {
				sql.openConnection();
			}
			Connection conn = sql.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM Points WHERE player=?");
			ps.setString(1, playername);
			ResultSet rs = ps.executeQuery();
			rs.first();
			// After first() on an empty result, getRow returns 0, and that is how a missing row is
			// detected.
			if(rs.getRow() == 0) {
				PreparedStatement insert = conn.prepareStatement("INSERT INTO Points (player, points) VALUES (?, ?)");
				insert.setString(1, playername);
				insert.setInt(2, points);
				insert.executeUpdate();
				insert.close();
			}else{
				PreparedStatement update = conn.prepareStatement("UPDATE Points SET  points = ? WHERE player = ?");
				update.setInt(1, points);
				update.setString(2, playername);
				update.executeUpdate();
				update.close();
			}
			ps.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same steps as the Player version, keyed on the name the OfflinePlayer reports.
	 */
	public synchronized void setPoints(OfflinePlayer p, int points){
		String playername = p.getName();
		try {

			if(!sql.checkConnection()) {
				sql.openConnection();
			}
			Connection conn = sql.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM Points WHERE player=?");
			ps.setString(1, playername);
			ResultSet rs = ps.executeQuery();
			rs.first();
			if(rs.getRow() == 0) {
				PreparedStatement insert = conn.prepareStatement("INSERT INTO Points (player, points) VALUES (?, ?)");
				insert.setString(1, playername);
				insert.setInt(2, points);
				insert.executeUpdate();
				insert.close();
			}else{
				PreparedStatement update = conn.prepareStatement("UPDATE Points SET  points = ? WHERE player = ?");
				update.setInt(1, points);
				update.setString(2, playername);
				update.executeUpdate();
				update.close();
			}
			ps.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns 0 when the player has no row, and throws an IllegalStateException when the query
	 * fails.
	 */
	public synchronized int getPoints(Player p){
		String playername = p.getName();
		int points = 0;
		try {
			if(!sql.checkConnection()) {
				sql.openConnection();
			}

			Connection conn = sql.getConnection();

			PreparedStatement ps = conn.prepareStatement("SELECT * FROM Points WHERE player=?");
			ps.setString(1, playername);
			ResultSet rs = ps.executeQuery();
			rs.last();
			if(rs.getRow() != 0) {
				rs.first();
				points = rs.getInt("points");
			}
			ps.close();
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
		return points;
	}
	
	public synchronized int getPoints(OfflinePlayer p){
		String playername = p.getName();
		int points = 0;
		try {
			if(!sql.checkConnection()) {
				sql.openConnection();
			}

			Connection conn = sql.getConnection();

			PreparedStatement ps = conn.prepareStatement("SELECT * FROM Points WHERE player=?");
			ps.setString(1, playername);
			ResultSet rs = ps.executeQuery();
			// Moving to the last row first makes getRow report whether any row exists; with
			// several rows for one name the first is read. With no matching row, points stays 0;
			// a failed query throws, so that no caller takes 0 for the stored value.
			rs.last();
			if(rs.getRow() != 0) {
				rs.first();
				points = rs.getInt("points");
			}
			ps.close();
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
		return points;
	}
	/**
	 * Before onEnable has run, this constructs a new object instead of returning the enabled one.
	 */
	public static PointsAPI getInstance(){
		if(instance == null)
			instance = new PointsAPI();
		return instance;
	}


	/**
	 * The file path is relative to the server's working directory. On a first run it writes a
	 * version header and copies the defaults in before saving; both branches save again at the
	 * end.
	 */
	private void loadConfig(){
		if(new File("plugins/PointsAPI/config.yml").exists()){
			cfg = this.getConfig();
		}else {
			cfg.options().header("Version " + this.getDescription().getVersion());
			cfg.options().copyDefaults(true);
			this.saveConfig();
		}
		this.saveConfig();
	}

	/**
	 * Runs for each chat message while display_in_chat is true. It opens the connection and runs
	 * CREATE TABLE through loadSQL, then looks the points up. For example, a prefix of
	 * "&7[%points%] " with 42 points becomes a gray "[42] ". The RESET keeps the prefix's colour
	 * from carrying into the message format.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onChat(AsyncPlayerChatEvent e) throws SQLException{
		if(cfg.getBoolean("display_in_chat")) {
			loadSQL();
			Player p = e.getPlayer();
			String prefix = cfg.getString("prefix");
			String format = e.getFormat();
			int points = this.getPoints(p);
			prefix = prefix.replace("%points%", points + "");
			prefix = ChatColor.translateAlternateColorCodes('&', prefix);

			format = prefix + ChatColor.RESET + format;
			e.setFormat(format);
		}
	}
	/**
	 * Opens the connection and makes sure the table exists on each join.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onJoin(PlayerJoinEvent e) throws SQLException{
	loadSQL();
	}
}
