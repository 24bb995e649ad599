/*
 * Keeps an integer point balance per player and stores it either in a MySQL table or in data.yml.
 * Which one is used is chosen once at enable time, by whether mysql.enable is set and a connection
 * opens. Online players are served from the in-memory cache: getPoints(Player) loads from storage
 * on first access, setPoints(Player) changes only the cache after firing a cancellable
 * PointsChangeEvent, and update writes the cache back. The OfflinePlayer overloads read and write
 * storage directly. The /points and /pa commands read and change balances, and the chat listener
 * prefixes each message with the sender's balance.
 */
package me.QuaroLio.PointsAPI;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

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
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PointsAPI extends JavaPlugin implements Listener {
	/**
	 * Captured when the plugin object is built; onEnable reads the mysql keys and onChat reads the
	 * chat settings through it, after loadConfig has filled in missing defaults.
	 */
	FileConfiguration cfg = this.getConfig();
	/**
	 * Coloured tag placed in front of every console and command message.
	 */
	private static String name = ChatColor.GOLD + "[" + ChatColor.AQUA + "PointsAPI" + ChatColor.GOLD + "] " + ChatColor.GREEN;
	
	/**
	 * Null means data.yml is the backend; every storage path branches on this.
	 */
	private MySQL sql;
	private File file = new File(this.getDataFolder(), "data.yml");
	private FileConfiguration data;	
	private String host,port,user,password,database;
	
	/**
	 * Cache of online players' points. Values set here reach storage only through update: on quit,
	 * on disable and on the timer set up by start. It is concurrent, as onChat reads it off the main
	 * thread.
	 */
	private ConcurrentHashMap<Player, Integer> players = new ConcurrentHashMap<Player, Integer>();
	
	/**
	 * Set at the start of onEnable and null before it, so getInstance callers such as
	 * VaultIntegration must run after enable.
	 */
	private static PointsAPI instance = null;
	
	
	public void onEnable(){
		instance = this;
        
    	// The yml backend must be loaded before any load, update or getPoints call, since all of
    	// them fall back to data when sql is null.
    	data = YamlConfiguration.loadConfiguration(file);

        // Runs before the mysql keys are read so a first start finds defaults; mysql.port is
        // stored as the number 3306, which getString returns as text.
        loadConfig();
        
        host = cfg.getString("mysql.host");
        port = cfg.getString("mysql.port");
        database = cfg.getString("mysql.database");
        user = cfg.getString("mysql.user");
        password = cfg.getString("mysql.pass");
        
        Bukkit.getPluginManager().registerEvents(this, this);
        
        
        new Updater(this, 14);
        
        // Any exception while connecting or creating the table drops to the outer catch, which
        // sets sql to null so the plugin runs on data.yml instead.
        if(getConfig().getBoolean("mysql.enable")){
        	try {
        		sql = new MySQL(this, host, port, database, user, password);
        		sql.openConnection();
    			sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (player varchar(50) NOT NULL DEFAULT '', points int(20),PRIMARY KEY (player),UNIQUE KEY player (player))");
    			
    			Bukkit.getConsoleSender().sendMessage(name + "Linked to database");
    			
    			// Exceptions in this second attempt are only printed, so sql stays set.
    			try {
    				sql.openConnection();
    	   			sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (player varchar(50) NOT NULL DEFAULT '', points int(20),PRIMARY KEY (player),UNIQUE KEY player (player))");

    			} catch (Exception e){
    				e.printStackTrace();
    				
    			}
			} catch (Exception e) {
        		Bukkit.getConsoleSender().sendMessage(name + "Can't connect to mysql database. Using data.yml");
        		sql = null;
			}
    	} else {
    		sql = null;
    	}
       
		Bukkit.getConsoleSender().sendMessage(name + "Enabled PointsAPI (Version: " + this.getDescription().getVersion() + ")");
	
		// Must come after instance is assigned, because the VaultIntegration constructor reads
		// PointsAPI.getInstance.
		if(Bukkit.getPluginManager().isPluginEnabled("Vault")){
		   	 new VaultIntegration();
		}
	}

	public void onDisable(){
		// Cached values are flushed before saveData so that, on the yml backend, they reach the
		// file; reversing the order would leave the last changes in memory only.
		for(Player p : players.keySet()){
			update(p);
		}
	
		saveData();

    	if(sql != null){
			if(sql.checkConnection()){
				sql.closeConnection();
			}
		}
		
		Bukkit.getConsoleSender().sendMessage(name + "Disabled PointsAPI (Version: " + this.getDescription().getVersion() + ")");
	}
	
	/**
	 * Always returns true, so Bukkit never prints its own usage text; each /pa subcommand is
	 * tested in its own if, and an unknown subcommand gets no reply.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("points")){
			if(args.length == 0){
				if(sender.hasPermission("pa.points")){
					if (sender instanceof Player){
						Player p = (Player) sender;
						
						p.sendMessage(name + ChatColor.YELLOW + p.getName() + ChatColor.GREEN + " → " + ChatColor.RED + getPoints(p));
					} else {
						sender.sendMessage(name + "Only players can see their own points.");
					}
				} else {
					sender.sendMessage(name + "No Permission.");
				}
			} else {
				sender.sendMessage(name + "/points");
			}
		} else {
			if(cmd.getName().equalsIgnoreCase("pa")){
				if(args.length == 0){
					sender.sendMessage(name + this.getDescription().getName() + " " + this.getDescription().getVersion() + " " + this.getDescription().getAuthors());
					sender.sendMessage(name + "/pa help");
				} else {
					if(args[0].equalsIgnoreCase("see")){
						if(args.length == 2){
							if(sender.hasPermission("pa.manage")){
								// Online targets are read through the cache; anyone else is looked
								// up by name and read from storage.
								Player t = Bukkit.getPlayer(args[1]);
								if(t != null && t.isOnline()){
									sender.sendMessage(name + ChatColor.YELLOW + t.getName() + ChatColor.GREEN + " → " + ChatColor.RED + getPoints(t));
								} else {
									OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
									int points = getPoints(target);
									sender.sendMessage(name + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + " → " + ChatColor.RED + points);
								}
							} else {
								sender.sendMessage(name + "No Permission.");
							}
						} else {
							sender.sendMessage(name + "/pa see {player}");
						}
					}
					if(args[0].equalsIgnoreCase("help")){
						if(args.length == 1){
							sender.sendMessage(name + "/pa see {player}");
							sender.sendMessage(name + "/pa set {player} {points}");
							sender.sendMessage(name + "/pa add {player} {points}");
						} else {
							sender.sendMessage(name + "/pa help");
						}
					}
					
					if(args[0].equalsIgnoreCase("set")){
						if(args.length == 3){
							if(sender.hasPermission("pa.manage")){
								Player t = Bukkit.getPlayer(args[1]);
								if(t != null && t.isOnline()){
									// The old value is read before parsing so the reply can show
									// before and after; a non-numeric argument leaves the balance
									// untouched.
									int before = getPoints(t);
									try{
										int after = Integer.parseInt(args[2]);
									
										setPoints(t, after);
												
										sender.sendMessage(name + ChatColor.YELLOW + t.getName() + ChatColor.GREEN + " \u2714 " + ChatColor.RED + before + ChatColor.GREEN + "  → "
														+ ChatColor.DARK_RED + after + ChatColor.GREEN + ".");
									} catch (NumberFormatException nfe){
										sender.sendMessage(name + "Please only use numbers.");
									}
								} else {
									OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
									int before = getPoints(target);
									try{
										int after = Integer.parseInt(args[2]);
									
										setPoints(target, after);
												
										sender.sendMessage(name + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + " \u2714 " + ChatColor.RED + before + ChatColor.GREEN + "  → "
												+ ChatColor.DARK_RED + after + ChatColor.GREEN + ".");
									} catch (NumberFormatException nfe){
										sender.sendMessage(name + "Please only use numbers.");
									}
								}
							}
						} else {
							sender.sendMessage(name + "/pa set {player} {points}");
						}
					}
					
					if(args[0].equalsIgnoreCase("add")){
						if(args.length == 3){
							if(sender.hasPermission("pa.manage")){
								Player t = Bukkit.getPlayer(args[1]);
								if(t != null && t.isOnline()){
									int before = getPoints(t);
									try {
										// The argument is added to the current value: with 10
										// points, "5" gives 15 and "-3" gives 7.
										int after = Integer.parseInt(args[2])+before;
									
										setPoints(t, after);
												
										sender.sendMessage(name + ChatColor.YELLOW + t.getName() + ChatColor.GREEN + " \u2714 " + ChatColor.RED + before + ChatColor.GREEN + "  → "
												+ ChatColor.DARK_RED + after + ChatColor.GREEN + ".");
									} catch (NumberFormatException nfe){
										sender.sendMessage(name + "Please only use numbers.");
									}
								} else {
									OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
									int before = getPoints(target);
									try {
										int after = Integer.parseInt(args[2])+before;
									
										setPoints(target, after);
												
										sender.sendMessage(name + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + " \u2714 " + ChatColor.RED + before + ChatColor.GREEN + "  → "
												+ ChatColor.DARK_RED + after + ChatColor.GREEN + ".");
									} catch (NumberFormatException nfe){
										sender.sendMessage(name + "Please only use numbers.");
									}
								}
							}
						} else {
							sender.sendMessage(name + "/pa add {player} {points}");
						}
					}
				}
			}
		}
		return true;
	}
	
	

	
	/**
	 * Schedules a repeating main-thread task that writes this player's cached value to storage
	 * every refresh-delay seconds (20 ticks per second, so the default 45 gives 900 ticks), and
	 * cancels itself once the player is offline.
	 */
	private void start(final Player p){
		int delay = this.getConfig().getInt("refresh-delay");
		
		BukkitRunnable br = new BukkitRunnable(){

			public void run() {
				if(p != null && p.isOnline()){
					PointsAPI.this.update(p);
				} else {
					this.cancel();
				}
			}
			
		};
		
		br.runTaskTimer(this, 20*delay, 20*delay);
	}

	/**
	 * Looks the player up by UUID string in whichever backend is active, using 0 when no row or
	 * key exists.
	 */
	private void load(Player p){
		if(p != null){
			int points = 0;
			
			if(sql != null){
				points = getInt("Points", "points", "player", p.getUniqueId().toString());
			} else {
				if(data.contains(p.getUniqueId() + "")){
					points = data.getInt(p.getUniqueId() + "", points);
				}
			}
			
			// The value is cached even when it is 0, so the next getPoints does not read storage
			// again. A value set meanwhile on another thread is kept.
			players.putIfAbsent(p, points);
		}
	}
	
	/**
	 * Writes only players that are cached; on the yml backend this changes data in memory, and the
	 * file is written only by saveData.
	 */
	private void update(Player p){
		if(p != null){
			if(players.containsKey(p)){
				if(sql != null){
					setInt("Points", "points", "player", p.getUniqueId().toString(), players.get(p));
				} else {
					data.set(p.getUniqueId() + "", players.get(p));
				}
			}
		}
	}
	
	/**
	 * Goes through getPoints and setPoints, so for an online player it loads the cache if needed
	 * and fires PointsChangeEvent: 10 points plus 5 sets 15.
	 */
	public void addPoints(Player p, int points){
		int po = getPoints(p);
		
		int n = po + points;

		setPoints(p, n);
	}
	
	/**
	 * Reads and writes storage directly, with no event and no cache change.
	 */
	public void addPoints(OfflinePlayer p, int points){
		int po = getPoints(p);
		
		int n = po + points;

		setPoints(p, n);
	}
	
	public void removePoints(Player p, int points){
		int po = getPoints(p);
		
		int n = po - points;
		
		setPoints(p, n);
	}
	
	public void removePoints(OfflinePlayer p, int points){
		int po = getPoints(p);
		
		int n = po - points;
		
		setPoints(p, n);
	}
	
	/**
	 * If a listener cancels the event, the cached value stays as it was; otherwise the new value
	 * lives only in the cache until the next update.
	 */
	public void setPoints(Player p, int points){
		PointsChangeEvent pce = new PointsChangeEvent(p, points);
		Bukkit.getPluginManager().callEvent(pce);
		
		if(!pce.isCancelled()){
			players.remove(p);
			players.put(p, points);
		}
	}
	
	/**
	 * Writes the plugin configuration through saveConfig.
	 */
	private void saveConfigs(){
		this.saveConfig();
		this.saveConfig();
	}
	
	/**
	 * I/O errors are printed and otherwise ignored.
	 */
	private void saveData(){
		try {
			data.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fires no PointsChangeEvent and leaves the online cache untouched.
	 */
	public void setPoints(OfflinePlayer p, int points){
		if(sql != null){
			String playername = p.getUniqueId().toString();
			setInt("Points", "points", "player", playername, points);
		} else {
			data.set(p.getUniqueId() + "", points);
			saveConfigs();
		}
	}
	
	/**
	 * On a cache miss it loads from storage and checks again; load skips null players, so the
	 * second check covers any case where nothing was cached.
	 */
	public int getPoints(Player p){
		if(p == null){
			return 0;
		}
		
		if(players == null){
			return 0;
		}
		
		if(!players.containsKey(p)){
			load(p);
			
			if(!players.containsKey(p)){
				return 0;
			}
		}
		
		return players.get(p);
	}
	
	/**
	 * Reads storage on every call and never consults the cache.
	 */
	public int getPoints(OfflinePlayer p){
		if(sql != null){
			String playername = p.getUniqueId().toString();
			return getInt("Points", "points", "player", playername);
		} else {
			if(data.contains(p.getUniqueId() + "")){
				return data.getInt(p.getUniqueId() + "");
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Returns 0 when sql is null or when no row matches; a failed query throws, so that no caller
	 * takes 0 for the stored value. If several rows matched, the last one read would win.
	 */
	private int getInt(String table, String collum, String field, String search){
		if(sql == null){
			return 0;
		}
		
		// Reopens the connection if it was lost before the query runs.
		if(!sql.checkConnection()){
			sql.openConnection();
		}
		
		Connection conn = sql.getConnection();
		
		int back = 0;
		
		try (Statement st = conn.createStatement()) {
			// Matches rows where the given field equals the search text; collum names the column
			// read from each row.
			ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE " + field + " = '" + search + "'");
			
			while(rs.next()){
				back = rs.getInt(collum);
			}
			
			rs.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return back;
	}
	
	/**
	 * Upsert: with player as the primary key, an existing row is updated in place, so a row
	 * holding 10 set to 15 becomes 15. Callers check that sql is not null first.
	 */
	private void setInt(String table, String collum, String field, String search, int set){
	       sql.updateSQL("INSERT INTO " + table + " (" + field + "," + collum + ") VALUES ('" + search + "','" + set + "') ON DUPLICATE KEY UPDATE " + collum + " = " + set);
	}
	
	public static PointsAPI getInstance(){
		return instance;
	}
	
    /**
     * Each key is written only when it is missing, so values an operator edited are kept.
     */
    private void loadConfig(){
        check("display_in_chat", true);
        check("prefix", "&7[&a%points%&7]");
        check("refresh-delay", 45);
        check("vault", false);
        check("mysql.enable", false);
        check("mysql.host", "localhost");
        check("mysql.port", 3306);
        check("mysql.database", "PointsAPI");
        check("mysql.user", "root");
        check("mysql.pass", "password");
    }

    /**
     * Saves the configuration after each key it adds.
     */
    private void check(String path, Object value){
        if(!getConfig().contains(path)){
           getConfig().set(path, value);
           saveConfig();
        }
    }
	
	/**
	 * Runs on the async chat thread. HIGHEST priority sees the format after lower-priority
	 * listeners; the prefix is prepended with RESET so its colours do not spill into the message.
	 * With prefix "&7[&a%points%&7]" and 12 points, the & codes become section-sign colour codes
	 * around 12.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onChat(AsyncPlayerChatEvent e){
		if(cfg.getBoolean("display_in_chat")){
			Player p = e.getPlayer();
			String prefix = cfg.getString("prefix");
			String format = e.getFormat();
			int points = getPoints(p);
			prefix = prefix.replace("%points%", points + "");
			prefix = ChatColor.translateAlternateColorCodes('&', prefix);
			format = prefix + ChatColor.RESET + format;
		
			e.setFormat(format);
		}
	}
	
	/**
	 * Starts only the refresh timer; the cache fills on the first getPoints call.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onJoin(PlayerJoinEvent e){
		start(e.getPlayer());
	}
	
	/**
	 * update must run before the remove, because update skips players that are no longer cached.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent e){
		update(e.getPlayer());
		
		players.remove(e.getPlayer());
	}
}
