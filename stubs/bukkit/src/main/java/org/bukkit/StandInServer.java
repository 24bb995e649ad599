// Stand-in for a Minecraft server (not the real host): see the README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Started with plug-in jars as arguments, it
 * enables them in that order, then reads lines until "stop" or end of input: "join NAME [LOCALE]",
 * "op NAME", "quit NAME", "chat NAME TEXT" (a TEXT starting with / runs that command as the
 * player); any other line is a console command. Commands, events and tasks all run on one server
 * thread; a thrown exception is printed and the server goes on.
 */
public class StandInServer {
	static PluginManager plugins = new PluginManager();
	static ServicesManager services = new ServicesManager();
	static final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
	private static ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();

	static final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			System.out.println(message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};

	public static void main(String[] args) throws Exception {
		URL[] jars = new URL[args.length];
		for (int i = 0; i < args.length; i++) {
			jars[i] = new File(args[i]).toURI().toURL();
		}
		start(jars);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			run(line);
		}
		stop();
	}

	public static void start(URL... jars) {
		ClassLoader loader = new URLClassLoader(jars, StandInServer.class.getClassLoader());
		onThread(() -> {
			for (URL jar : jars) {
				String main = new PluginDescriptionFile(JavaPlugin.resource(jar, "plugin.yml")).getMain();
				plugins.enablePlugin((Plugin) loader.loadClass(main).getDeclaredConstructor().newInstance());
			}
			return null;
		});
	}

	public static void run(String line) {
		onThread(() -> {
			String[] words = line.trim().split(" ", 3);
			switch (words[0]) {
			case "join": {
				StandInPlayer p = player(words[1]);
				p.online = true;
				p.handle.locale = words.length > 2 ? words[2] : "en_us";
				plugins.callEvent(new PlayerJoinEvent(p));
				break;
			}
			case "op":
				player(words[1]).op = true;
				break;
			case "quit":
				plugins.callEvent(new PlayerQuitEvent(player(words[1])));
				player(words[1]).online = false;
				break;
			case "chat":
				chat(player(words[1]), words[2]);
				break;
			default:
				command(console, line.trim());
			}
			return null;
		});
	}

	/**
	 * Disables the plug-ins in reverse order and forgets them, as if the process ended.
	 */
	public static void stop() {
		onThread(() -> {
			Plugin[] loaded = plugins.getPlugins();
			for (int i = loaded.length - 1; i >= 0; i--) {
				plugins.disablePlugin(loaded[i]);
			}
			return null;
		});
		thread.shutdownNow();
		thread = Executors.newSingleThreadScheduledExecutor();
		plugins = new PluginManager();
		services = new ServicesManager();
		players.clear();
	}

	public static Future<?> schedule(Runnable task, long delay, long period) {
		return thread.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS);
	}

	private static void onThread(Callable<?> work) {
		try {
			thread.submit(work).get();
		} catch (ExecutionException e) {
			e.getCause().printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void chat(StandInPlayer p, String text) {
		if (text.startsWith("/")) {
			command(p, text.substring(1));
		} else {
			AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p);
			plugins.callEvent(e);
			System.out.println(String.format(e.getFormat(), p.getName(), text));
		}
	}

	private static void command(CommandSender sender, String text) {
		String[] words = text.split(" +");
		for (Plugin plugin : plugins.getPlugins()) {
			if (plugin.isEnabled() && plugin.getDescription().getCommands().containsKey(words[0].toLowerCase())) {
				((JavaPlugin) plugin).onCommand(sender, new Command(words[0].toLowerCase()), words[0],
						Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	static StandInPlayer player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(name));
	}

	/**
	 * A player of an offline-mode server: the UUID comes from the name. Ops have every permission,
	 * others those that a loaded plugin.yml gives by default. getHandle() carries the client's
	 * locale the way a server's player handle does.
	 */
	public static class StandInPlayer implements Player {
		private final String name;
		private final UUID id;
		private final Handle handle = new Handle();
		private volatile boolean online;
		private boolean op;

		public static class Handle {
			private String locale;
		}

		StandInPlayer(String name) {
			this.name = name;
			this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		public Object getHandle() {
			return handle;
		}

		public String getName() {
			return name;
		}

		public UUID getUniqueId() {
			return id;
		}

		public boolean isOnline() {
			return online;
		}

		public void sendMessage(String message) {
			System.out.println("[" + name + "] " + message);
		}

		public boolean hasPermission(String permission) {
			for (Plugin p : plugins.getPlugins()) {
				Map<String, Object> declared = p.getDescription().getPermissions().get(permission);
				if (declared != null && Boolean.TRUE.equals(declared.get("default"))) {
					return true;
				}
			}
			return op;
		}
	}
}
