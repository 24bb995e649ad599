// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin reads its plugin.yml and the defaults
 * of its config.yml from its own jar, found beside its class, so it can be created before the
 * server enables it. Its data folder is plugins/NAME under the working directory.
 */
public abstract class JavaPlugin implements Plugin {
	private final URL home;
	private final File file;
	private final PluginDescriptionFile description;
	private FileConfiguration config;
	private boolean enabled;

	public JavaPlugin() {
		home = getClass().getProtectionDomain().getCodeSource().getLocation();
		try {
			file = new File(home.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		description = new PluginDescriptionFile(resource(home, "plugin.yml"));
	}

	/**
	 * A file of the plug-in jar (or folder) at home, null when it has none. The server reads
	 * plugin.yml this way too.
	 */
	public static InputStream resource(URL home, String name) {
		try (URLClassLoader jar = new URLClassLoader(new URL[] { home }, null)) {
			InputStream in = jar.getResourceAsStream(name);
			return in == null ? null : new ByteArrayInputStream(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
			InputStream defaults = resource(home, "config.yml");
			if (defaults != null) {
				config.setDefaults(YamlConfiguration.loadConfiguration(defaults));
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getDataFolder() {
		return new File("plugins", description.getName());
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	protected File getFile() {
		return file;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Called by the PluginManager: runs onEnable or onDisable when the state changes.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}
}
