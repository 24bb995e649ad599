package me.QuaroLio.PointsAPI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * From start() on, posts the plugin's name and version and the number of players online to the
 * stats server, off the server thread, then every ten minutes. The server's base URL is the system
 * property pointsapi.metrics.
 */
public class Metrics {
	private final Plugin plugin;
	
	public Metrics(Plugin plugin) throws IOException {
		this.plugin = plugin;
	}
	
	public void start(){
		new Timer(true).scheduleAtFixedRate(new TimerTask(){
			public void run(){
				post();
			}
		}, 0, 10 * 60 * 1000);
	}
	
	private void post(){
		String name = plugin.getDescription().getName();
		try {
			URL url = new URL(System.getProperty("pointsapi.metrics", "https://report.mcstats.org") + "/plugin/" + name);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			String body = "version=" + URLEncoder.encode(plugin.getDescription().getVersion(), "UTF-8") + "&players=" + Bukkit.getOnlinePlayers().size();
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if(conn.getResponseCode() != 200){
				throw new IOException("HTTP " + conn.getResponseCode());
			}
		} catch (IOException e) {
			Bukkit.getConsoleSender().sendMessage("[" + name + "] Metrics post failed: " + e);
		}
	}
}
