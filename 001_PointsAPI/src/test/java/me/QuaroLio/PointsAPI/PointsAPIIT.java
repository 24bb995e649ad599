/*
 * Integration tests of a plugin build that keeps points in data.yml or, when MySQL is enabled and
 * reachable, in a Points table keyed by UUID. It offers /points, /pa and a Vault Economy. Each
 * test starts from fresh, drives the server with console and chat lines, then checks the printed
 * text, data.yml or the table. The CacheTests checks are inherited and run here too.
 */
package me.QuaroLio.PointsAPI;

import static net.milkbowl.vault.economy.EconomyResponse.ResponseType.FAILURE;
import static net.milkbowl.vault.economy.EconomyResponse.ResponseType.NOT_IMPLEMENTED;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class PointsAPIIT extends CacheTests {
	@Test
	void dataYmlKeepsPointsAndServesWhenMySQLIsUnreachable() throws Exception {
		fresh(null);
		has(start(PART), "Enabled PointsAPI (Version: 1.0)");
		// Bob never joins, so setting him tests the offline path that writes straight to storage.
		run("join Alice", "pa set Alice 12", "pa set Bob 7");
		has(stop(), "Disabled PointsAPI (Version: 1.0)");
		assertEquals(12, stored("Alice"));
		assertEquals(7, stored("Bob"));
		// Port 1 makes the connect fail, as the next expected message shows, so the plugin must
		// fall back to data.yml and serve the points saved above.
		Files.writeString(config.toPath(), "mysql:\n  enable: true\n  port: 1\n");
		has(start(PART), "Can't connect to mysql database. Using data.yml");
		has(run("pa see Alice", "pa see Bob"), "Alice → 12", "Bob → 7");
	}

	@Test
	void mySQLKeepsOneRowPerUuid() throws Exception {
		fresh(MYSQL);
		has(start(PART), "Linked to database");
		// Bob's second set must leave 8 as his stored value.
		run("join Alice", "pa set Alice 12", "pa set Bob 7", "pa set Bob 8");
		stop();
		assertEquals(Map.of(uuid("Alice"), 12, uuid("Bob"), 8), rows());
		start(PART);
		// After a restart, Alice's 12 is read back from the table.
		has(run("pa see Alice"), "Alice → 12");
	}

	@Test
	void pointsShowsThePlayersOwnPoints() throws Exception {
		fresh(null);
		start(PART);
		has(run("join Alice", "chat Alice /points"), "[Alice] [PointsAPI] Alice → 0");
		// From the console, /points has no player whose points it could show.
		has(run("points"), "Only players can see their own points.");
		has(run("chat Alice /points x"), "[Alice] [PointsAPI] /points");
	}

	@Test
	void paShowsVersionAndHelp() throws Exception {
		fresh(null);
		start(PART);
		has(run("pa"), "PointsAPI 1.0 [QuaroLio]", "/pa help");
		has(run("pa help"), "/pa see {player}", "/pa set {player} {points}", "/pa add {player} {points}");
		has(run("pa help x"), "/pa help");
	}

	@Test
	void seeReadsOnlineAndOfflinePlayers() throws Exception {
		fresh(null);
		Files.writeString(new File(DIR, "data.yml").toPath(), uuid("Alice") + ": 3\n" + uuid("Bob") + ": 4\n");
		start(PART);
		has(run("join Alice", "pa see Alice", "pa see Bob"), "Alice → 3", "Bob → 4");
		// Alice was never made op in this test, so she lacks the permission.
		has(run("chat Alice /pa see Bob"), "[Alice] [PointsAPI] No Permission.");
		has(run("pa see"), "/pa see {player}");
	}

	@Test
	void setAndAddChangeOnlineAndOfflinePlayers() throws Exception {
		fresh(null);
		start(PART);
		// Each reply shows the old and new points: 0 → 10, then add −3 gives 7, so a negative add
		// lowers points.
		has(run("join Alice", "pa set Alice 10", "pa add Alice -3", "pa see Alice"), "Alice ✔ 0  → 10.", "Alice ✔ 10  → 7.", "Alice → 7");
		has(run("pa add Bob 5", "pa set Bob 2", "pa see Bob"), "Bob ✔ 0  → 5.", "Bob ✔ 5  → 2.", "Bob → 2");
		has(run("pa set Alice x"), "Please only use numbers.");
		has(run("pa set Alice"), "/pa set {player} {points}");
		has(run("pa add Alice"), "/pa add {player} {points}");
	}

	@Test
	void vaultEconomyUsesPoints() throws Exception {
		fresh(null);
		start(jar(Vault.class), PART);
		Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
		assertTrue(eco.isEnabled());
		// Balance trace: deposit 5 gives 5 and withdraw 2 gives 3. Withdraw 1.5 is reported as 1,
		// a whole number. Withdrawing 4 from 1 fails, and so does any negative amount.
		assertEquals(5, eco.depositPlayer("Alice", 5).balance);
		assertTrue(eco.has("Alice", 5));
		assertFalse(eco.has("Alice", 6));
		OfflinePlayer alice = Bukkit.getOfflinePlayer("Alice");
		assertEquals(3, eco.withdrawPlayer(alice, 2).balance);
		assertEquals(3, eco.getBalance(alice));
		assertEquals(1, eco.withdrawPlayer("Alice", 1.5).balance);
		assertEquals(FAILURE, eco.withdrawPlayer("Alice", 4).type);
		assertEquals(FAILURE, eco.withdrawPlayer("Alice", -1).type);
		assertEquals(FAILURE, eco.depositPlayer("Alice", -1).type);
		assertEquals("1 Point", eco.format(1));
		assertEquals("3 Points", eco.format(3));
		assertEquals(NOT_IMPLEMENTED, eco.bankBalance("bank").type);
		stop();
		assertFalse(eco.isEnabled());
		// Restarted without the Vault jar, no Economy registration is found.
		start(PART);
		assertNull(Bukkit.getServicesManager().getRegistration(Economy.class));
	}
}
