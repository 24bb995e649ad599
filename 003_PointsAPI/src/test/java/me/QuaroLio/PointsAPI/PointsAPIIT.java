/*
 * Integration tests of a plugin build that needs MySQL: without a reachable database it disables
 * itself. Its Points table rows are keyed by player name. Besides the commands and API, the tests
 * cover the default config.yml, the stats post, and the updater's download into plugins/update.
 * The class extends Console directly, so no CacheTests checks run here.
 */
package me.QuaroLio.PointsAPI;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PointsAPIIT extends Console {
	/**
	 * The server's update folder, where Updater saves a newer jar under the plugin file's name;
	 * the path is relative to the working directory, like DIR.
	 */
	File update = new File("plugins/update/PointsAPI.jar");

	@Test
	void enableWritesDefaultsAndNeedsMySQL() throws Exception {
		fresh(null);
		// With no mysql section, connecting fails and the plugin disables itself, yet config.yml
		// is still written with its defaults.
		has(start(PART), "Can't connect to mysql database.", "Disabled PointsAPI");
		assertFalse(PointsAPI.getInstance().isEnabled());
		String config = Files.readString(new File(DIR, "config.yml").toPath());
		assertTrue(config.startsWith("# Version 1.0\n"), config);
		assertTrue(config.contains("prefix: '&7[&a%points%&7]'\nmysql:\n  host: localhost\n  port: 3306\n"), config);
		stop();
		fresh(MYSQL);
		has(start(PART), "Linked to database", "Enabled PointsAPI (Version: 1.0)");
		// fresh dropped the table, so an empty map rather than an SQL error shows that enabling
		// created it.
		assertEquals(Map.of(), rows());
	}

	@Test
	void metricsPostsToTheStatsServer() throws Exception {
		fresh(MYSQL);
		has(start(PART), "Metrics started");
		// The post runs on a timer thread, so waitFor polls for it; players=0 because nobody has
		// joined.
		waitFor("POST /plugin/PointsAPI version=1.0&players=0");
	}

	@Test
	void updaterDownloadsOnlyANewerVersion() throws Exception {
		fresh(MYSQL);
		start(PART);
		// The served version is still 1.0, the plugin's own, so after a second nothing may have
		// been downloaded.
		Thread.sleep(1000);
		assertFalse(update.exists());
		stop();
		serve("1.1");
		start(PART);
		// length() is 0 while the file is missing, so this polls for up to ten seconds.
		for (int i = 0; i < 100 && update.length() == 0; i++) {
			Thread.sleep(100);
		}
		// The served jar is a copy of the plugin's, so equal sizes mean the whole file arrived.
		assertEquals(new File(WEB, "PointsAPI.jar").length(), update.length());
	}

	@Test
	void paShowsVersionAndHelp() throws Exception {
		fresh(MYSQL);
		start(PART);
		has(run("join Alice", "chat Alice /pa"), "[Alice] [PointsAPI] PointsAPI 1.0 [QuaroLio]", "[Alice] [PointsAPI] /pa help");
		has(run("chat Alice /pa help"), "/pa see {player}", "/pa set {player} {points}");
	}

	@Test
	void seeAndSetUseRowsByName() throws Exception {
		fresh(MYSQL);
		start(PART);
		has(run("join Alice", "chat Alice /pa see Alice"), "[Alice] [PointsAPI] No Permission.");
		has(run("op Alice", "chat Alice /pa see Bob"), "Bob → 0");
		has(run("chat Alice /pa set Bob 50", "chat Alice /pa see Bob"), "Bob ✔ 0  → 50.", "Bob → 50");
		has(run("chat Alice /pa set Bob 60", "chat Alice /pa see Bob"), "Bob ✔ 50  → 60.", "Bob → 60");
		// Rows are keyed by name here, and the two sets leave Bob a single entry with 60.
		assertEquals(Map.of("Bob", 60), rows());
		has(run("pa see Bob"), "Bob → 60");
		has(run("chat Alice /pa set Bob x"), "Please only use numbers.");
		has(run("chat Alice /pa set Bob"), "/pa set {player} {points}");
		has(run("chat Alice /pa see"), "/pa see {player}");
	}

	@Test
	void chatPrefixShowsPointsAndJoinKeepsTheTable() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Alice", "op Alice", "chat Alice /pa set Alice 12", "quit Alice", "join Alice");
		assertEquals(Map.of("Alice", 12), rows());
		assertTrue(run("chat Alice hi").contains("§7[§a12§7]§r<Alice> hi"));
	}

	@Test
	void aFailedReadChangesNoPoints() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Alice", "op Alice", "chat Alice /pa set Bob 12");
		dropConnections();
		OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
		// With its connections killed, the add must throw rather than write, so Bob's row stays at
		// 12.
		assertThrows(IllegalStateException.class, () -> PointsAPI.getInstance().addPoints(bob, 5));
		assertEquals(Map.of("Bob", 12), rows());
	}

	@Test
	void apiReadsAndWritesMySQL() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Alice");
		PointsAPI api = PointsAPI.getInstance();
		Player alice = Bukkit.getPlayer("Alice");
		api.setPoints(alice, 10);
		api.addPoints(alice, 5);
		api.removePoints(alice, 2);
		// Trace: 10 + 5 − 2 = 13. Offline Bob then gets 7 + 4 − 1 = 10.
		assertEquals(13, api.getPoints(alice));
		OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
		api.setPoints(bob, 7);
		api.addPoints(bob, 4);
		api.removePoints(bob, 1);
		assertEquals(10, api.getPoints(bob));
		assertEquals(Map.of("Alice", 13, "Bob", 10), rows());
	}
}
