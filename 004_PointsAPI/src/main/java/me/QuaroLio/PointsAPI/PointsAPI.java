/*
 * Keeps an integer point balance for each player UUID as a Bukkit plugin, storing it in a MySQL
 * table, or in data.yml when the database setup at enable throws. onEnable reads the connection
 * settings from config, opens the connection and creates the Points table, and on any exception
 * sets sql to null. getPoints and setPoints branch on that null check, and the /pa command and the
 * public add and remove methods all go through them. Chat and join events call loadSQL, and chat
 * also prefixes the message format with the player's points.
 */
package me.QuaroLio.PointsAPI;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PointsAPI extends JavaPlugin implements Listener{
	
	/**
	 * Captured when the plugin object is constructed; loadConfig reassigns it only when config.yml
	 * already exists.
	 */
	FileConfiguration cfg = this.getConfig();
	
	private static String name = ChatColor.GOLD + "[" + ChatColor.AQUA + "PointsAPI" + ChatColor.GOLD + "] " + ChatColor.GREEN;

	//sql
	private MySQL sql;
	/**
	 * Backing file for the data.yml fallback, inside the plugin's data folder.
	 */
	private File file = new File(getDataFolder(), "data.yml"); 
	private FileConfiguration data;
	private String host;
	private String port;
	private String user;
	private String password;
	private String database;
	
	
	/**
	 * Set in onEnable so getInstance hands other plugins the enabled object.
	 */
	private static PointsAPI instance = null;
	
	@Override
	public void onEnable(){
		instance = this;
		// Loaded before the database is tried, so the fallback store is ready if the connection
		// fails.
		data = YamlConfiguration.loadConfiguration(file);
		loadConfig();
		
		//mysql setup
		host = cfg.getString("mysql.host");
		port = cfg.getString("mysql.port");
		database = cfg.getString("mysql.database");
		user = cfg.getString("mysql.user");
		password = cfg.getString("mysql.pass");
		// Only builds the MySQL helper from the config values; the connection is opened later in
		// the try block below.
		sql = new MySQL(this, host, port, database, user, password);
	    Bukkit.getPluginManager().registerEvents(this, this);

		
	    //metrics
			try {
			    Metrics metrics = new Metrics(this);
			    metrics.start();
			    Bukkit.getConsoleSender().sendMessage(name + "Metrics started");
			} catch (IOException e) {
			    Bukkit.getConsoleSender().sendMessage(name + "Metrics error");
			}
	    	// loadConfig has already added "updater" as true when the key was missing, so the
	    	// updater runs by default.
	    	if(this.getConfig().getBoolean("updater")){
			    new Updater(this, 75731, this.getFile(), Updater.UpdateType.DEFAULT, false);
			}
	    try {
	    	sql.openConnection();
			sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (player varchar(50) NOT NULL DEFAULT '', points int(20),PRIMARY KEY (player),UNIQUE KEY player (player))");
			Bukkit.getConsoleSender().sendMessage(name + "Linked to database");
		} catch (Exception e) {
			Bukkit.getConsoleSender().sendMessage(name + "Can't connect to mysql database. Using data.yml");
			// From here on getPoints, setPoints and loadSQL all see null, so the plugin stays on
			// data.yml until the next enable.
			sql = null;  //set to null for system to use data.yml
		}
		Bukkit.getConsoleSender().sendMessage(name + "Enabled PointsAPI (Version: " + this.getDescription().getVersion() + ")");


	}

	@Override
	public void onDisable(){
		// The connection is closed only when MySQL is in use and the connection still checks as
		// open.
		if(sql != null && sql.checkConnection()){
			sql.closeConnection();
		}
		Bukkit.getConsoleSender().sendMessage(name + "Disabled PointsAPI (Version: " + this.getDescription().getVersion() + ")");
		
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args){
		if(cmd.getName().equalsIgnoreCase("pa")){
			if(args.length == 0){
				sender.sendMessage(name + this.getDescription().getName() + " " + this.getDescription().getVersion() + " " + this.getDescription().getAuthors());
				sender.sendMessage(name + "/pa help");
			}
			else{
				// Each subcommand is tested in its own if, so an unknown first word matches none
				// of them and sends no reply.
				if(args[0].equalsIgnoreCase("see")){
					if(args.length == 2){
						if(sender.hasPermission("pa.manage")){
							OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
							int points = getPoints(target);
							sender.sendMessage(name + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + " → " + ChatColor.RED + points);
						}
						else{
							sender.sendMessage(name + "No Permission.");
						}
					}
					else{
						sender.sendMessage(name + "/pa see {player}");
					}
				}
				if(args[0].equalsIgnoreCase("help")){
					if(args.length == 1){
						sender.sendMessage(name + "/pa see {player}");
						sender.sendMessage(name + "/pa set {player} {points}");
					}
					else{
						sender.sendMessage(name + "/pa help");				
					}
				}
				if(args[0].equalsIgnoreCase("set")){
					if(args.length == 3){
						if(sender.hasPermission("pa.manage")){
							OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
							// Read before parsing, so the reply shows the old value next to the
							// new one.
							int before = getPoints(target);
							try{
								// For "/pa set Steve abc" parsing throws, nothing is written, and
								// the sender gets the numbers-only message.
								int after = Integer.parseInt(args[2]);
								setPoints(target, after);
								sender.sendMessage(name + ChatColor.YELLOW 
												 + target.getName() 
												 + ChatColor.GREEN + " ✔ " 
												 + ChatColor.RED + before 
												 + ChatColor.GREEN + " " + " → "
												 + ChatColor.DARK_RED + after + ChatColor.GREEN + ".");

							}
							catch(NumberFormatException nfe){
								sender.sendMessage(name + "Please only use numbers.");
							}
						}
					}
					else{
						sender.sendMessage(name + "/pa set {player} {points}");
					}
				}

			}
		}
		// Returning true for every input keeps Bukkit from printing the plugin.yml usage text.
		return true;
	}
		

	
	/**
	 * Synchronized on the plugin, the same lock the get and set methods hold, so a reconnect
	 * cannot overlap a query.
	 */
	private synchronized void loadSQL(){
		if(sql != null){
			try {
				sql.openConnection();
				sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (player varchar(50) NOT NULL DEFAULT '', points int(20),PRIMARY KEY (player),UNIQUE KEY player (player))");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * API Part
	 */
	public void addPoints(Player p, int points){
		int po = getPoints(p);
		// For example 10 stored plus 5 gives 15; a negative amount lowers the total.
		int n = po + points;
		setPoints(p, n);
	}

	public void addPoints(OfflinePlayer p, int points){
		int po = getPoints(p);
		int n = po + points;
		setPoints(p, n);
	}

	public void removePoints(Player p, int points){
		int po = getPoints(p);
		// There is no floor: 3 stored minus 5 stores -2.
		int n = po - points;
		setPoints(p, n);
	}

	public void removePoints(OfflinePlayer p, int points){
		int po = getPoints(p);
		int n = po - points;
		setPoints(p, n);
	}

	public synchronized void setPoints(Player p, int points){
		if(sql != null){
			// The database key is the UUID string, not the player's name.
			String playername = p.getUniqueId().toString();
			setInt("Points", "points", "player", playername, points);
		}else{
			// The UUID string is a top-level YAML key, and each set writes the file to disk at
			// once.
			data.set(p.getUniqueId() + "", points);
			saveConfigs();
		}
	}
	
	/**
	 * Writes both config.yml and data.yml, so a data save also persists any pending config
	 * changes.
	 */
	private void saveConfigs(){
		saveConfig();
		try {
			data.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void setPoints(OfflinePlayer p, int points){
		if(sql != null){
			String playername = p.getUniqueId().toString();
			setInt("Points", "points", "player", playername, points);
		}else{
			data.set(p.getUniqueId() + "", points);
			saveConfigs();
		}
	}

	public synchronized int getPoints(Player p) {
		if(sql != null){
			String playername = p.getUniqueId().toString();
			return getInt("Points", "points", "player", playername);
		}else{
			// A player with no entry reads as 0, which is also the starting balance for add and
			// remove.
			if(data.contains(p.getUniqueId() + "")){
				return data.getInt(p.getUniqueId() + "");
			}
			return 0;
		}
	}

	public synchronized int getPoints(OfflinePlayer p){
		if(sql != null){
			String playername = p.getUniqueId().toString();
			return getInt("Points", "points", "player", playername);
		}else{
			if(data.contains(p.getUniqueId() + "")){
				return data.getInt(p.getUniqueId() + "");
			}
			return 0;
		}
	}

	private int getInt(String table, String collum, String field, String search){
			// Reopens the connection if it was dropped before querying.
			if(!sql.checkConnection()){
				sql.openConnection();
			}
			Connection conn = sql.getConnection();
	 		int back = 0;
	  		try (Statement st = conn.createStatement()) {
	  			// Selects every column of the matching row and then reads only the requested
	  			// column by name.
	  			ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE " + field + " = '" + search + "'");
	  			// Player is the primary key, so at most one row matches. With no row, back stays
	  			// 0; a failed query throws, so that no caller takes 0 for the stored value.
	  			while (rs.next()) {
	  				back =rs.getInt(collum);
	  			}
	  			rs.close();
	  		} catch (SQLException e) {
	  			throw new IllegalStateException(e);
	  		}
	  		return back;
	  }

	private void setInt(String table, String collum,String field,String search, int set){
		// Upsert: an unknown player gets a new row, while an existing key fires ON DUPLICATE KEY
		// and overwrites the column, so 10 stored and set 15 leaves 15.
		sql.updateSQL("INSERT INTO " + table + " (" + field + "," + collum + ") VALUES ('" + search + "','" + set + "') ON DUPLICATE KEY UPDATE " + collum + " = " + set);

	  }
	
	public static PointsAPI getInstance(){
		if(instance == null){
			instance = new PointsAPI();
		}
		return instance;
	}
	private void loadConfig() {
		
			// An existing config.yml only gets its version header refreshed; otherwise the
			// defaults are copied and written out first.
			if(new File(getDataFolder(), "config.yml").exists()){
				cfg = this.getConfig();
				cfg.options().header("Version " + this.getDescription().getVersion());
			}else{
			    cfg.options().header("Version " + this.getDescription().getVersion());
			    cfg.options().copyDefaults(true);
			    this.saveConfig();
			}
		    // Ensures the updater flag exists so the check in onEnable finds a value.
		    if(!getConfig().contains("updater"))
		    	getConfig().set("updater", true);
		    
		    //save all config stuff
		    saveConfig();
		    
	}
	
	@EventHandler(priority=EventPriority.NORMAL)
	public void onChat(AsyncPlayerChatEvent e) throws SQLException {

		// The chat prefix is applied only when display_in_chat is true in config.
		if(cfg.getBoolean("display_in_chat")){
			loadSQL();
			Player p = e.getPlayer();
			String prefix = cfg.getString("prefix");
			String format = e.getFormat();
			int points = getPoints(p);
			// With prefix "&6[%points%] " and 42 points this becomes "&6[42] ", then the & codes
			// are turned into color codes.
			prefix = prefix.replace("%points%", points + "");
			prefix = ChatColor.translateAlternateColorCodes('&', prefix);
			// RESET stops the prefix color from carrying into the rest of the chat format.
			format = prefix + ChatColor.RESET + format;
			e.setFormat(format);
	    }
	 
	}
	@EventHandler(priority=EventPriority.NORMAL)
	public void onJoin(PlayerJoinEvent e) throws SQLException {
	 // Each join retries the connection and the table creation, unless the plugin has fallen back
	 // to data.yml.
	 loadSQL();
	}

}
