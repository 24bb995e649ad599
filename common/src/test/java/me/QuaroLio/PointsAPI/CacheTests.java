/*
 * Tests inherited by each PointsAPIIT that extends this class, so JUnit runs them once per
 * subclass, each on a server made new by fresh. They check that chat shows points, and that cached
 * points of online players reach MySQL only on the refresh timer, on quit and on stop. They also
 * check that a failed read leaves stored points alone, that API changes fire a PointsChangeEvent
 * which can be cancelled, and that a newer served version is announced.
 */
package me.QuaroLio.PointsAPI;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * Jobs that 001 and 002 share, where points of online players are cached.
 */
abstract class CacheTests extends Console {
	/**
	 * Tests rewrite this file between stop and start, so the next enable reads the changed
	 * setting.
	 */
	File config = new File(DIR, "config.yml");

	@Test
	void chatPrefixShowsPoints() throws Exception {
		fresh(null);
		start(PART);
		assertTrue(run("join Alice", "pa set Alice 12", "chat Alice hi").contains("§7[§a12§7]§r<Alice> hi"));
		stop();
		Files.writeString(config.toPath(), "display_in_chat: false\n");
		start(PART);
		assertTrue(run("join Alice", "chat Alice hi").startsWith("<Alice> hi"));
	}

	@Test
	void cachedPointsReachMySQLOnTimerQuitAndStop() throws Exception {
		fresh(MYSQL + "refresh-delay: 1\n");
		start(PART);
		run("join Alice", "pa set Alice 12");
		// Right after the set the table is still empty, because the value is only in the cache.
		assertEquals(Map.of(), rows());
		// With refresh-delay 1, the test expects the cache to be written within 1500 ms.
		Thread.sleep(1500);
		assertEquals(Map.of(uuid("Alice"), 12), rows());
		run("pa set Alice 13", "quit Alice", "join Bob", "pa set Bob 4");
		// This is checked before stop, so Alice's 13 must have been written when she quit.
		assertEquals(13, rows().get(uuid("Alice")));
		stop();
		// Bob is still online, so his 4 reaches the table on stop.
		assertEquals(4, rows().get(uuid("Bob")));
	}

	@Test
	void aFailedReadChangesNoPoints() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Bob", "pa set Bob 12", "quit Bob");
		dropConnections();
		// Bob is offline, so his points must be read from MySQL. Had the failed read counted as 0,
		// the row would now hold 5 instead of 12.
		run("pa add Bob 5");
		stop();
		assertEquals(12, rows().get(uuid("Bob")));
	}

	@Test
	void apiChangesPointsAndListenersCanCancel() throws Exception {
		fresh(null);
		start(PART);
		run("join Alice");
		PointsAPI api = PointsAPI.getInstance();
		Player alice = Bukkit.getPlayer("Alice");
		List<Integer> seen = new ArrayList<>();
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void on(PointsChangeEvent e) {
				seen.add(e.getPoints());
				// Each event carries the new total, not the change: add 5 gives 5, remove 2 gives
				// 3, and set 500 is cancelled for being over 100, leaving 3.
				e.setCancelled(e.getPoints() > 100);
			}
		}, api);
		api.addPoints(alice, 5);
		api.removePoints(alice, 2);
		api.setPoints(alice, 500);
		assertEquals(3, api.getPoints(alice));
		assertEquals(List.of(5, 3, 500), seen);
		OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
		api.setPoints(bob, 10);
		api.addPoints(bob, 4);
		api.removePoints(bob, 1);
		// Offline Bob: 10 + 4 − 1 = 13.
		assertEquals(13, api.getPoints(bob));
	}

	@Test
	void announcesANewerVersion() throws Exception {
		fresh(null);
		serve("1.1");
		// serve comes before start, so the plugin's check finds 1.1.
		start(PART);
		waitFor("A new version is available: 1.1");
	}
}
