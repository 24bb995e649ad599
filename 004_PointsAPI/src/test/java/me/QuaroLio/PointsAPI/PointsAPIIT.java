/*
 * Integration tests of a plugin build that uses MySQL, with rows keyed by UUID, when it can
 * connect, and otherwise falls back to data.yml. The chat prefix, the stats post and an updater
 * that can be switched off are checked too. API changes are checked against both storages. The
 * class extends Console directly, so no CacheTests checks run here.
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
	File update = new File("plugins/update/PointsAPI.jar");

	@Test
	void enableUsesMySQLOrDataYml() throws Exception {
		fresh(MYSQL);
		has(start(PART), "Linked to database", "Enabled PointsAPI (Version: 1.0)");
		run("join Alice", "op Alice", "chat Alice /pa set Alice 12");
		// The row is keyed by Alice's UUID, not her name.
		assertEquals(Map.of(uuid("Alice"), 12), rows());
		stop();
		// fresh(null) leaves MySQL off, so data.yml is used and config.yml is written with its
		// defaults.
		fresh(null);
		has(start(PART), "Can't connect to mysql database. Using data.yml");
		String config = Files.readString(new File(DIR, "config.yml").toPath());
		assertTrue(config.startsWith("# Version 1.0\ndisplay_in_chat: true\n") && config.endsWith("updater: true\n"), config);
		run("join Alice", "op Alice", "chat Alice /pa set Alice 9");
		assertEquals(9, stored("Alice"));
		stop();
		// After a restart, 9 is read back from data.yml.
		start(PART);
		has(run("join Alice", "op Alice", "chat Alice /pa see Alice"), "Alice → 9");
	}

	@Test
	void metricsPostsToTheStatsServer() throws Exception {
		fresh(null);
		has(start(PART), "Metrics started");
		waitFor("POST /plugin/PointsAPI version=1.0&players=0");
	}

	@Test
	void updaterDownloadsANewerVersionWhileSwitchedOn() throws Exception {
		serve("1.1");
		// updater: false must stop the download even though 1.1 is served.
		fresh("updater: false\n");
		start(PART);
		Thread.sleep(1000);
		assertFalse(update.exists());
		stop();
		// Without a config the default applies, and the default config ends with updater: true, so
		// the jar is downloaded.
		fresh(null);
		start(PART);
		// length() is 0 until the file exists, so this polls for up to ten seconds.
		for (int i = 0; i < 100 && update.length() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(new File(WEB, "PointsAPI.jar").length(), update.length());
	}

	@Test
	void paShowsVersionAndHelp() throws Exception {
		fresh(null);
		start(PART);
		has(run("join Alice", "chat Alice /pa"), "[Alice] [PointsAPI] PointsAPI 1.0 [QuaroLio]", "[Alice] [PointsAPI] /pa help");
		has(run("chat Alice /pa help"), "/pa see {player}", "/pa set {player} {points}");
	}

	@Test
	void seeAndSetInMySQL() throws Exception {
		fresh(MYSQL);
		start(PART);
		// Alice is not yet op, so she is refused.
		has(run("join Alice", "chat Alice /pa see Bob"), "[Alice] [PointsAPI] No Permission.");
		has(run("op Alice", "chat Alice /pa see Bob"), "Bob → 0");
		has(run("chat Alice /pa set Bob 50", "chat Alice /pa see Bob"), "Bob ✔ 0  → 50.", "Bob → 50");
		// The console sees the same value that Alice's chat command stored.
		has(run("pa see Bob"), "Bob → 50");
		has(run("chat Alice /pa set Bob x"), "Please only use numbers.");
		has(run("chat Alice /pa set Bob"), "/pa set {player} {points}");
		has(run("chat Alice /pa see"), "/pa see {player}");
	}

	@Test
	void chatPrefixShowsPointsAndJoinKeepsTheTable() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Alice", "op Alice", "chat Alice /pa set Alice 12", "quit Alice", "join Alice");
		assertEquals(Map.of(uuid("Alice"), 12), rows());
		assertTrue(run("chat Alice hi").contains("§7[§a12§7]§r<Alice> hi"));
	}

	@Test
	void aFailedReadChangesNoPoints() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Alice", "op Alice", "chat Alice /pa set Bob 12");
		dropConnections();
		OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
		assertThrows(IllegalStateException.class, () -> PointsAPI.getInstance().addPoints(bob, 5));
		assertEquals(Map.of(uuid("Bob"), 12), rows());
	}

	@Test
	void apiReadsAndWritesBothStorages() throws Exception {
		// The same API steps run once against MySQL, then once against data.yml.
		for (String config : new String[] { MYSQL, null }) {
			fresh(config);
			start(PART);
			run("join Alice");
			PointsAPI api = PointsAPI.getInstance();
			Player alice = Bukkit.getPlayer("Alice");
			api.setPoints(alice, 10);
			api.addPoints(alice, 5);
			api.removePoints(alice, 2);
			assertEquals(13, api.getPoints(alice));
			OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
			api.setPoints(bob, 7);
			api.addPoints(bob, 4);
			api.removePoints(bob, 1);
			assertEquals(10, api.getPoints(bob));
			// Bob is offline, so his value is read from the storage itself: data.yml without a
			// config, otherwise the row under his UUID.
			assertEquals(10, config == null ? stored("Bob") : rows().get(uuid("Bob")));
			// Each round needs its own fresh and start, so the server is stopped before the next
			// round.
			stop();
		}
	}
}
