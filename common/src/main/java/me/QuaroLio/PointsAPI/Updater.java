package me.QuaroLio.PointsAPI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Asks the update server, off the server thread, for the files of a project; the newest is the
 * last, its name ends in its version ("PointsAPI v1.3"). When that version differs from
 * plugin.yml's, it is announced, or with a file and DEFAULT downloaded into the server's update
 * folder, plugins/update. The server's base URL is the system property pointsapi.updater.
 */
public class Updater {
	
	public enum UpdateType {
		DEFAULT
	}
	
	public Updater(Plugin plugin, int id){
		this(plugin, id, null, UpdateType.DEFAULT, true);
	}
	
	public Updater(final Plugin plugin, final int id, final File file, UpdateType type, final boolean announce){
		new Thread(){
			public void run(){
				check(plugin, id, file, announce);
			}
		}.start();
	}
	
	private static void check(Plugin plugin, int id, File file, boolean announce){
		String name = plugin.getDescription().getName();
		try {
			URL url = new URL(System.getProperty("pointsapi.updater", "https://api.curseforge.com/servermods") + "/files?projectIds=" + id);
			List<Map<String, String>> files;
			try (InputStream in = url.openStream()) {
				// JSON is read as the YAML that it also is.
				files = new Yaml().load(in);
			}
			Map<String, String> newest = files.get(files.size() - 1);
			String version = newest.get("name").substring(newest.get("name").lastIndexOf('v') + 1);
			if(version.equals(plugin.getDescription().getVersion())){
				return;
			}
			if(file == null){
				Bukkit.getConsoleSender().sendMessage("[" + name + "] A new version is available: " + version);
				return;
			}
			File target = new File(plugin.getDataFolder().getParentFile(), "update/" + file.getName());
			target.getParentFile().mkdirs();
			if(announce){
				Bukkit.getConsoleSender().sendMessage("[" + name + "] Downloading version " + version);
			}
			try (InputStream in = new URL(newest.get("downloadUrl")).openStream()) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			if(announce){
				Bukkit.getConsoleSender().sendMessage("[" + name + "] Downloaded " + target);
			}
		} catch (Exception e) {
			Bukkit.getConsoleSender().sendMessage("[" + name + "] Update check failed: " + e);
		}
	}
}
