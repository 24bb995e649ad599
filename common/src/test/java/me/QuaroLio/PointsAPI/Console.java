/*
 * Runs StandInServer inside the test JVM and copies every byte printed to System.out into one
 * in-memory log. start, run and stop each return only the text their own call added. The static
 * block starts a local web server on a free port and points the pointsapi.updater and
 * pointsapi.metrics properties, which Updater and Metrics read, at it. Each test calls fresh first
 * to wipe plugins/ and the Points table. end then stops the server and serves version 1.0 again,
 * so every test begins alike.
 */
package me.QuaroLio.PointsAPI;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.StandInServer;
import org.bukkit.StandInWeb;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;

/**
 * Base of the parts' tests: runs the server stand-in in this JVM with the packaged part, as the
 * host loads it, and keeps what it prints. A web stand-in on 127.0.0.1 answers for the update and
 * stats servers.
 */
abstract class Console {
	/**
	 * Turns MySQL on with the same credentials that mysql() uses. Host and port are left to the
	 * plugin's defaults, localhost:3306.
	 */
	static final String MYSQL = "mysql:\n  enable: true\n  user: pointsapi\n  pass: pointsapi\n";
	static final File DIR = new File("plugins/PointsAPI");
	/**
	 * The static block turns this into a File, so it must be a file: URL such as a packaged jar.
	 */
	static final URL PART = jar(PointsAPI.class);
	static final File WEB;
	/**
	 * This grows for the whole JVM run; callers note its size before acting and read back from
	 * that offset.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static {
		PrintStream console = System.out;
		// Each byte goes to both the real console and the log.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				log.write(b);
			}
		}, true));
		try {
			WEB = Files.createTempDirectory("web").toFile();
			// Port 0 lets the system pick a free port, and the port actually bound is read back to
			// build the base URL.
			String url = "http://127.0.0.1:" + StandInWeb.start(0, WEB).getAddress().getPort();
			System.setProperty("pointsapi.updater", url);
			System.setProperty("pointsapi.metrics", url);
			// Served as the download, so a fetched update can be checked by comparing its size
			// with this copy.
			Files.copy(new File(PART.toURI()).toPath(), new File(WEB, "PointsAPI.jar").toPath());
			// 1.0 equals the plugin's own version, so by default no update is announced or
			// downloaded.
			serve("1.0");
		} catch (Exception e) {
			// A static initializer can't throw checked exceptions, so any failure is rethrown
			// unchecked and the class fails to load.
			throw new IllegalStateException(e);
		}
	}

	@AfterEach
	void end() throws Exception {
		stop();
		// Undoes any serve("1.1") made by the test.
		serve("1.0");
	}

	static URL jar(Class<?> main) {
		return main.getProtectionDomain().getCodeSource().getLocation();
	}

	/** The update server's newest file from now on. */
	static void serve(String version) throws IOException {
		// Updater reads the last entry and takes the text after the last 'v' of its name.
		// "PointsAPI v1.1" gives 1.1, which differs from 1.0 and leads to fetching downloadUrl,
		// the jar copied into WEB.
		Files.writeString(new File(WEB, "files").toPath(), "[{\"name\": \"PointsAPI v" + version + "\", \"downloadUrl\": \""
				+ System.getProperty("pointsapi.updater") + "/PointsAPI.jar\"}]");
	}

	/** A new server: no plugins folder, this config.yml (if any), no table Points. */
	static void fresh(String config) throws Exception {
		if (new File("plugins").exists()) {
			try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
				// Reverse order visits children before their folders, so each folder is empty when
				// it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		DIR.mkdirs();
		if (config != null) {
			Files.writeString(new File(DIR, "config.yml").toPath(), config);
		}
		try (Connection c = mysql()) {
			// Every test starts with no rows from an earlier test.
			c.createStatement().executeUpdate("DROP TABLE IF EXISTS Points");
		}
	}

	static String start(URL... jars) {
		// The log's size before the call marks where this call's output begins.
		int from = log.size();
		StandInServer.start(jars);
		return since(from);
	}

	static String run(String... lines) {
		int from = log.size();
		for (String line : lines) {
			StandInServer.run(line);
		}
		return since(from);
	}

	static String stop() {
		int from = log.size();
		StandInServer.stop();
		return since(from);
	}

	private static String since(int from) {
		byte[] all = log.toByteArray();
		return new String(all, from, all.length - from, StandardCharsets.UTF_8);
	}

	/** Asserts that the output holds each text, colour codes left out. */
	static void has(String out, String... texts) {
		for (String text : texts) {
			assertTrue(plain(out).contains(text), "no \"" + text + "\" in:\n" + out);
		}
	}

	static String plain(String out) {
		return out.replaceAll("\u00a7.", "");
	}

	static void waitFor(String text) throws InterruptedException {
		// Polls every 100 ms for up to 100 rounds, about ten seconds, over the whole log so far,
		// because timer and update threads print later. has then fails, showing the log, if the
		// text never came.
		for (int i = 0; i < 100 && !plain(since(0)).contains(text); i++) {
			Thread.sleep(100);
		}
		has(since(0), text);
	}

	static String uuid(String name) {
		// A name-based UUID of "OfflinePlayer:" plus the name, the scheme offline-mode Bukkit
		// servers use; data.yml keys and table rows are compared against it.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** The points in data.yml, -1 when none. */
	static int stored(String name) {
		// data.yml is read from disk on each call, so this shows only what the plugin has saved so
		// far.
		return YamlConfiguration.loadConfiguration(new File(DIR, "data.yml")).getInt(uuid(name), -1);
	}

	static Connection mysql() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/PointsAPI", "pointsapi", "pointsapi");
	}

	/** Ends the server's connections to MariaDB, as its restart or wait_timeout does. */
	static void dropConnections() throws SQLException {
		try (Connection c = mysql()) {
			// This lists every connection except this one's own. Killing them ends the plugin's
			// connection as well, so its next query fails.
			ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE ID <> CONNECTION_ID()");
			while (rs.next()) {
				c.createStatement().execute("KILL " + rs.getLong(1));
			}
		}
	}

	static Map<String, Integer> rows() throws SQLException {
		Map<String, Integer> rows = new HashMap<>();
		try (Connection c = mysql()) {
			ResultSet rs = c.createStatement().executeQuery("SELECT player, points FROM Points");
			while (rs.next()) {
				rows.put(rs.getString(1), rs.getInt(2));
			}
		}
		return rows;
	}
}
