/*
 * Keeps a whole-number point balance for each player UUID in a Guava loading cache. The cache
 * loader reads from a MySQL Points table when onEnable opened one, and from data.yml otherwise.
 * Changes touch only the cache; update copies one cached value back to the store. It is driven by
 * a repeating task started on join, by quit, and by a pass over every cached key on disable, after
 * which the YAML file is saved. The /points and /pa commands and the chat prefix read and change
 * balances through getPoints and setPoints. onEnable must run first, as it sets the instance, the
 * store and the cache.
 */
package me.QuaroLio.PointsAPI;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.QuaroLio.PointsAPI.Language.Messages;
import me.QuaroLio.PointsAPI.Language.Multiline;

import net.milkbowl.vault.economy.Economy;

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
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PointsAPI extends JavaPlugin implements Listener {

	private static PointsAPI instance = null;
	/**
	 * Static and built in onEnable, so it is null before that; an entry is dropped 30 days after
	 * its last read or write.
	 */
	private static LoadingCache<UUID, Integer> players;
	FileConfiguration cfg = getConfig();

	private MySQL sql;
	/**
	 * Holds one integer per player, keyed by the UUID string, and is used only when sql is null.
	 */
	private File file = new File(getDataFolder(), "data.yml");
	private FileConfiguration data;

	private String host;
	private String port;
	private String user;
	private String password;
	private String database;

	public static PointsAPI getInstance() {
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void onEnable() {
		instance = this;
		// Loaded before the cache is built, so the YAML fallback in the loader always has a
		// configuration to read.
		data = YamlConfiguration.loadConfiguration(file);

		// Must run before the mysql keys are read, so that a fresh config already holds their
		// defaults.
		loadConfig();

		host = cfg.getString("mysql.host");
		port = cfg.getString("mysql.port");
		database = cfg.getString("mysql.database");
		user = cfg.getString("mysql.user");
		password = cfg.getString("mysql.pass");

		Bukkit.getPluginManager().registerEvents(this, this);

		new Updater(this, 14);

		// Any exception while connecting or creating the table leaves sql null, so the whole
		// session falls back to data.yml.
		if (getConfig().getBoolean("mysql.enable")) {
			try {
				sql = new MySQL(this, host, port, database, user, password);
				sql.openConnection();
				sql.updateSQL("CREATE TABLE IF NOT EXISTS Points (player varchar(50) NOT NULL DEFAULT '', points int(20),PRIMARY KEY (player),UNIQUE KEY player (player))");
			} catch (Exception e) {
				Messages.error("mysqlerror");
				sql = null;
			}
		} else {
			sql = null;
		}
		// Built after sql is settled, so the loader's choice of store stays fixed. For a UUID
		// missing from data.yml, getInt yields 0, so new players start at 0.
		players = CacheBuilder.newBuilder()
				.expireAfterAccess(30L, TimeUnit.DAYS)
				.build(new CacheLoader<UUID, Integer>() {
					public Integer load(UUID uuid) throws Exception {
						String id = uuid.toString();
						if (PointsAPI.this.sql != null) {
							return PointsAPI.this.getInt(
									"Points", "points", "player", id);
						}
						return PointsAPI.this.data.getInt(id);
					}
				});

		// Vault's Economy service is offered only when Vault is enabled and the vault config key
		// is true.
		if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
			if (getConfig().getBoolean("vault")) {
				new VaultIntegration();
			}
		}
	}

	public void onDisable() {
		// Each update writes into data or the table; this has to come before saveData, or the last
		// YAML values would not reach the file.
		for (UUID u : players.asMap().keySet()) {
			update(u);
		}
		saveData();
		if ((sql != null) && (sql.checkConnection()))
			sql.closeConnection();
	}

	/**
	 * Always returns true, so Bukkit never prints the command's usage text. The /pa subcommands
	 * are separate ifs, and at most one matches args[0].
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel,
			String[] args) {
		if (cmd.getName().equalsIgnoreCase("points")) {
			if (sender.hasPermission("pa.points")) {
				if ((sender instanceof Player)) {
					Player p = (Player) sender;
					Messages.info(p, "yourpoints", getPoints(p));
				} else {
					Messages.error(sender, "onlyplayers");
				}
			} else {
				Messages.error(sender, "perm");
			}
		} else if (cmd.getName().equalsIgnoreCase("pa")) {
			if (args.length == 0) {
				Multiline ml = new Multiline(Multiline.MessageColor.INFO);
				ml.add("version", getDescription().getName(), getDescription()
						.getVersion(), getDescription().getAuthors().get(0));
				ml.add("help");
				ml.send(sender);
			} else {
				if (args[0].equalsIgnoreCase("see")) {
					if (args.length == 2) {
						if (sender.hasPermission("pa.manage")) {
							// An online player is tried first; otherwise the name is resolved
							// through the deprecated name lookup for offline players.
							Player t = Bukkit.getPlayer(args[1]);
							if ((t != null) && (t.isOnline())) {
								Messages.info(sender, "targetpoints",
										t.getName(), getPoints(t));
							} else {
								@SuppressWarnings("deprecation")
								OfflinePlayer target = Bukkit
										.getOfflinePlayer(args[1]);
								int points = getPoints(target);
								Messages.info(sender, "targetpoints",
										target.getName(), points);
							}
						} else {
							Messages.error(sender, "perm");
						}
					} else {
						Messages.error(sender, "help.2");
					}
				}
				if (args[0].equalsIgnoreCase("help")) {
					Multiline ml = new Multiline(Multiline.MessageColor.INFO);
					ml.add("help.header");
					// Adds help.1 to help.6 after the header.
					for (int i = 1; i <= 6; i++) {
						ml.add("help." + i);
					}
					ml.send(sender);
				}
				if (args[0].equalsIgnoreCase("set")) {
					if (args.length == 3) {
						if (sender.hasPermission("pa.manage")) {
							Player t = Bukkit.getPlayer(args[1]);
							if ((t != null) && (t.isOnline())) {
								int before = getPoints(t);
								try {
									// The new value is parsed before setPoints, so a non-number
									// leaves the balance unchanged and sends help.3.
									int after = Integer.parseInt(args[2]);
									setPoints(t, after);
									Messages.success(sender, "pointsset",
											t.getName(), before, after);
								} catch (NumberFormatException nfe) {
									Messages.error(sender, "help.3");
								}
							} else {
								@SuppressWarnings("deprecation")
								OfflinePlayer target = Bukkit
										.getOfflinePlayer(args[1]);
								int before = getPoints(target);
								try {
									int after = Integer.parseInt(args[2]);
									setPoints(target, after);
									Messages.success(sender, "pointsset",
											target.getName(), before, after);
								} catch (NumberFormatException nfe) {
									Messages.error(sender, "help.3");
								}
							}
						} else {
							Messages.error(sender, "perm");
						}
					} else {
						Messages.error(sender, "help.3");
					}
				}
				if (args[0].equalsIgnoreCase("vault")) {
					if (sender.hasPermission("pa.manage")) {
						if (!(sender instanceof Player)) {
							Messages.error(sender, "onlyplayers");
							return true;
						}
						Player p = (Player) sender;
						@SuppressWarnings("deprecation")
						UUID id = p.getUniqueId();
						@SuppressWarnings("deprecation")
						OfflinePlayer op = Bukkit.getOfflinePlayer(id);
						// The balance is captured before the test, so each step can be checked
						// against it and restored with setPoints afterwards.
						int balance = getPoints(p);
						String y = Messages.msg(sender, "yes");
						String n = Messages.msg(sender, "no");
						Multiline ml = new Multiline(Multiline.MessageColor.INFO);
						ml.add("vault.1");
						ml.add("vault.2",
								Bukkit.getPluginManager().isPluginEnabled(
										"Vault") ? y : n);
						if (!Bukkit.getPluginManager()
								.isPluginEnabled("Vault")) {
							ml.send(sender);
							return true;
						}
						ml.add("vault.3",
								Bukkit.getPluginManager()
										.getPlugin("Vault")
										.getDescription()
										.getVersion());
						ml.add("vault.4", getConfig().getBoolean("vault") ? y
								: n);
						RegisteredServiceProvider<Economy> registration = Bukkit
								.getServicesManager().getRegistration(
										Economy.class);
						if (registration == null) {
							ml.add("vault.5", n);
							ml.send(sender);
							return true;
						}
						// The provider is whichever Economy Vault returns, not necessarily this
						// plugin's, and the checks below report its effect on this plugin's
						// balance.
						Economy e = registration.getProvider();
						ml.add("vault.5", e != null ? y : n);
						if (e == null) {
							ml.send(sender);
							return true;
						}
						ml.add("vault.6", e.getBalance(op));
						ml.add("vault.7", balance);
						// Test a withdrawal and a deposit through Vault, restoring the balance after each
						e.withdrawPlayer(op, 5.0D);
						// Passes only if the withdrawal of 5.0 lowered this plugin's balance by
						// exactly 5; example: a balance of 20 must read 15.
						ml.add("vault.8", getPoints(p) == balance - 5 ? y : n);
						// Restoring here means the deposit check below starts from the same
						// balance, so 20 must read 25.
						setPoints(p, balance);
						e.depositPlayer(op, 5.0D);
						ml.add("vault.9", getPoints(p) == balance + 5 ? y : n);
						setPoints(p, balance);
						ml.send(sender);
					} else {
						Messages.error(sender, "perm");
					}
				}
				if (args[0].equalsIgnoreCase("add")) {
					if (args.length == 3) {
						if (sender.hasPermission("pa.manage")) {
							Player t = Bukkit.getPlayer(args[1]);
							if ((t != null) && (t.isOnline())) {
								int before = getPoints(t);
								try {
									// Example: before 10 and argument "-3" give 7; the int sum
									// wraps on overflow.
									int after = Integer.parseInt(args[2])
											+ before;
									setPoints(t, after);
									Messages.success(sender, "pointsset",
											t.getName(), before, after);
								} catch (NumberFormatException nfe) {
									Messages.error(sender, "help.4");
								}
							} else {
								@SuppressWarnings("deprecation")
								OfflinePlayer target = Bukkit
										.getOfflinePlayer(args[1]);
								int before = getPoints(target);
								try {
									int after = Integer.parseInt(args[2])
											+ before;
									setPoints(target, after);
									Messages.success(sender, "pointsset",
											target.getName(), before, after);
								} catch (NumberFormatException nfe) {
									Messages.error(sender, "help.4");
								}
							}
						}
					} else {
						Messages.error(sender, "help.4");
					}
				}
				if (args[0].equalsIgnoreCase("remove")) {
					if (args.length == 3) {
						if (sender.hasPermission("pa.manage")) {
							Player t = Bukkit.getPlayer(args[1]);
							if ((t != null) && (t.isOnline())) {
								int before = getPoints(t);
								try {
									// Subtracts the argument, so a negative amount raises the
									// balance: before 10 and "-4" give 14.
									int after = before
											- Integer.parseInt(args[2]);
									setPoints(t, after);
									Messages.success(sender, "pointsset",
											t.getName(), before, after);
								} catch (NumberFormatException nfe) {
									Messages.error(sender, "help.5");
								}
							} else {
								@SuppressWarnings("deprecation")
								OfflinePlayer target = Bukkit
										.getOfflinePlayer(args[1]);
								int before = getPoints(target);
								try {
									int after = before
											- Integer.parseInt(args[2]);
									setPoints(target, after);
									Messages.success(sender, "pointsset",
											target.getName(), before, after);
								} catch (NumberFormatException nfe) {
									Messages.error(sender, "help.5");
								}
							}
						}
					} else {
						Messages.error(sender, "help.5");
					}
				}
			}
		}

		return true;
	}

	/**
	 * With the default refresh-delay of 45, the first flush comes after 900 ticks and then every
	 * 900 ticks. The task cancels itself once the player is offline, and each join starts a new
	 * task.
	 */
	private void start(final Player p) {
		int delay = getConfig().getInt("refresh-delay");
		new BukkitRunnable() {
			public void run() {
				if ((p == null) || (!p.isOnline())) {
					cancel();
					return;
				}
				@SuppressWarnings("deprecation")
				UUID id = p.getUniqueId();
				PointsAPI.this.update(id);
			}
		}
		
		.runTaskTimer(this, 20 * delay,
				20 * delay);
	}

	/**
	 * players.get loads a missing key from the store, so flushing an uncached UUID writes back
	 * what was already stored. With YAML only the in-memory data changes, and the file is written
	 * by saveData. Errors are printed and not thrown on.
	 */
	private void update(UUID u) {
		if (u == null) {
			return;
		}
		try {
			if (sql != null) {
				setInt("Points", "points", "player", u.toString(),
						players.get(u));
			} else {
				data.set(u + "", players.get(u));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void addPoints(Player p, int points) {
		int po = getPoints(p);
		int n = po + points;
		setPoints(p, n);
	}

	/**
	 * Goes through setPoints(OfflinePlayer), which fires no event. A Player argument picks the
	 * Player overload above, as the more specific type.
	 */
	public void addPoints(OfflinePlayer p, int points) {
		int po = getPoints(p);
		int n = po + points;
		setPoints(p, n);
	}

	@SuppressWarnings("deprecation")
	public void removePoints(Player p, int points) {
		int po = getPoints(p);
		int n = po - points;
		setPoints(p, n);
	}

	public void removePoints(OfflinePlayer p, int points) {
		int po = getPoints(p);
		int n = po - points;
		setPoints(p, n);
	}

	/**
	 * The event is fired before caching; if it is cancelled, the cached balance stays as it was.
	 */
	public void setPoints(Player p, int points) {
		PointsChangeEvent pce = new PointsChangeEvent(p, points);
		Bukkit.getPluginManager().callEvent(pce);
		if (!pce.isCancelled()) {
			@SuppressWarnings("deprecation")
			UUID id = p.getUniqueId();
			players.put(id, points);
		}
	}

	private void saveData() {
		try {
			data.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the value straight into the cache with no PointsChangeEvent.
	 */
	public void setPoints(OfflinePlayer p, int points) {
		UUID id = p.getUniqueId();
		players.put(id, points);
	}

	@SuppressWarnings("deprecation")
	public int getPoints(Player p) {
		// A null player, or a call before onEnable built the cache, yields 0 instead of an
		// exception.
		if (p == null)
			return 0;
		if (players == null) {
			return 0;
		}
		try {
			// A miss runs the cache loader. A loader exception is thrown on, so a failed read is
			// never taken for a balance of 0.
			return players.get(p.getUniqueId());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPoints(OfflinePlayer p) {
		// Has no null checks: a null player or an unbuilt cache raises a NullPointerException
		// inside the try, which is thrown on as IllegalStateException.
		try {
			UUID id = p.getUniqueId();
			return players.get(id);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns 0 when sql is null or no row matches; a failed query throws, so the cache loads
	 * nothing. If several rows matched, the last one read would win.
	 */
	private int getInt(String table, String collum, String field, String search) {
		if (sql == null)
			return 0;
		// Reopens the connection when checkConnection reports it is not usable, before the query
		// is built.
		if (!sql.checkConnection()) {
			sql.openConnection();
		}
		Connection conn = sql.getConnection();
		int back = 0;
		// try-with-resources closes the Statement even when the query fails; the ResultSet is
		// closed explicitly on success.
		try (Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE "
					+ field + " = '" + search + "'");
			while (rs.next()) {
				back = rs.getInt(collum);
			}
			rs.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return back;
	}

	private void setInt(String table, String collum, String field,
			String search, int set) {
		// Inserts a row, or, when the player primary key made in onEnable already exists, updates
		// it. Example: Points, points, player, "u", 7 gives INSERT INTO Points (player,points)
		// VALUES ('u','7') ON DUPLICATE KEY UPDATE points = 7.
		sql.updateSQL("INSERT INTO " + table + " (" + field + "," + collum
				+ ") VALUES ('" + search + "','" + set
				+ "') ON DUPLICATE KEY UPDATE " + collum + " = " + set);
	}

	/**
	 * Adds each default only when its key is absent, so values an admin edited are kept.
	 */
	private void loadConfig() {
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
	 * Saves the config once for every key it adds.
	 */
	private void check(String path, Object value) {
		if (!getConfig().contains(path)) {
			getConfig().set(path, value);
			saveConfig();
		}
	}

	/**
	 * Runs at HIGHEST priority, after lower-priority listeners have set the format. It is called
	 * on a chat thread, so a cache miss runs the loader, and possibly the SQL query, off the main
	 * thread.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onChat(AsyncPlayerChatEvent e) {
		if (cfg.getBoolean("display_in_chat")) {
			Player p = e.getPlayer();
			String prefix = cfg.getString("prefix");
			String format = e.getFormat();
			int points = getPoints(p);
			// Example: the default prefix with 12 points becomes "&7[&a12&7]"; the colour codes
			// are then translated and RESET is appended before the old format.
			prefix = prefix.replace("%points%", points + "");
			prefix = ChatColor.translateAlternateColorCodes('&', prefix);
			format = prefix + ChatColor.RESET + format;
			e.setFormat(format);
		}
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onJoin(PlayerJoinEvent e) {
		start(e.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Flushes before invalidating; in the other order, get would reload the stored value and a
		// change made since the last flush would be lost.
		update(e.getPlayer().getUniqueId());
		players.invalidate(e.getPlayer().getUniqueId());
	}
}
