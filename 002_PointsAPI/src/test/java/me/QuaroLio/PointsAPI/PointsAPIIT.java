/*
 * Integration tests of a plugin build whose messages follow each client's language. Besides see,
 * set and add it has /pa remove, and a /pa vault report that probes the Vault link when vault:
 * true is set in config. Storage is data.yml, or the MySQL Points table keyed by UUID when that is
 * reachable. The CacheTests checks are inherited and run here too.
 */
package me.QuaroLio.PointsAPI;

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
		start(PART);
		run("join Alice", "pa set Alice 12", "pa set Bob 7");
		stop();
		assertEquals(12, stored("Alice"));
		assertEquals(7, stored("Bob"));
		Files.writeString(config.toPath(), "mysql:\n  enable: true\n  port: 1\n");
		// The config enables MySQL on port 1, so connecting fails and the points saved to data.yml
		// must be served.
		has(start(PART), "Could not connect to the MySQL database. Will be using data.yml now.");
		has(run("pa see Alice", "pa see Bob"), "The player Alice has 12 points.", "The player Bob has 7 points.");
	}

	@Test
	void mySQLKeepsOneRowPerUuid() throws Exception {
		fresh(MYSQL);
		start(PART);
		run("join Alice", "pa set Alice 12", "pa set Bob 7", "pa set Bob 8");
		stop();
		assertEquals(Map.of(uuid("Alice"), 12, uuid("Bob"), 8), rows());
		start(PART);
		// Bob's later value 8 is what the table returns after a restart.
		has(run("pa see Bob"), "The player Bob has 8 points.");
	}

	@Test
	void messagesFollowTheClientLanguage() throws Exception {
		fresh(null);
		start(PART);
		// This uses contains on the raw text, so the German reply's colour codes are checked too,
		// which has would strip.
		assertTrue(run("join Alice de_de", "chat Alice /points").contains("[Alice] §7[§bPointsAPI§7] §7Du hast §60§7 Punkte."));
		has(run("join Bob en_us", "chat Bob /points"), "[Bob] [PointsAPI] You have 0 points.");
		// An unknown locale falls back to the English messages.
		has(run("join Carl xx_yy", "chat Carl /points"), "[Carl] [PointsAPI] You have 0 points.");
		has(run("points"), "This command can only be executed by players.");
	}

	@Test
	void paShowsVersionAndHelpTree() throws Exception {
		fresh(null);
		start(PART);
		has(run("pa"), "You are using PointsAPI v1.0 by QuaroLio.", "└ Use /pa help to get a list of aviable commands.");
		has(run("pa help"), "There are the following commands:", "├ /points Displays your own points",
				"├ /pa remove [player] [amount] Removes", "└ /pa vault Displays information about the Vault integration");
	}

	@Test
	void seeReadsOnlineAndOfflinePlayers() throws Exception {
		fresh(null);
		Files.writeString(new File(DIR, "data.yml").toPath(), uuid("Alice") + ": 3\n" + uuid("Bob") + ": 4\n");
		start(PART);
		has(run("join Alice", "pa see Alice", "pa see Bob"), "Alice has 3 points.", "Bob has 4 points.");
		has(run("chat Alice /pa see Bob"), "[Alice] [PointsAPI] Unfortunately you are missing the necessary permissions");
		has(run("pa see"), "/pa see [player] Displays the points of a player");
		// A name with $ comes back unchanged in the reply, with 0 points.
		has(run("pa see Jo$h"), "The player Jo$h has 0 points.");
	}

	@Test
	void setAddAndRemoveChangeOnlineAndOfflinePlayers() throws Exception {
		fresh(null);
		start(PART);
		// Trace: 0 → 10, add 5 gives 15, remove 3 gives 12. Bob repeats the same steps while
		// offline.
		has(run("join Alice", "pa set Alice 10", "pa add Alice 5", "pa remove Alice 3", "pa see Alice"),
				"points of Alice from 0 to 10.", "from 10 to 15.", "from 15 to 12.", "Alice has 12 points.");
		has(run("pa set Bob 10", "pa add Bob 5", "pa remove Bob 3", "pa see Bob"),
				"points of Bob from 0 to 10.", "from 10 to 15.", "from 15 to 12.", "Bob has 12 points.");
		// A non-number or a missing amount is answered with that command's usage line.
		has(run("pa set Alice x", "pa add Alice"), "/pa set [player] [amount] Sets", "/pa add [player] [amount] Adds");
		has(run("pa remove Alice x"), "/pa remove [player] [amount] Removes");
	}

	@Test
	void vaultTestsWithdrawAndDepositAndRestores() throws Exception {
		fresh("vault: true\n");
		start(jar(Vault.class), PART);
		// Op lets Alice run /pa vault. Vault's balance and the plugin's both read 20, and the
		// remove and add probes both succeed.
		has(run("join Alice", "op Alice", "pa set Alice 20", "chat Alice /pa vault"), "├ Loaded Vault: Yes", "├ Vault version: 1.7",
				"├ Activated in config: Yes", "├ Connected: Yes", "├ Vault balance: 20.0", "├ PointsAPI balance: 20",
				"├ Remove-test successful: Yes", "└ Add-test successful: Yes");
		// The probes leave Alice's balance at 20.
		has(run("pa see Alice"), "Alice has 20 points.");
		// Without a player, /pa vault is refused.
		has(run("pa vault"), "This command can only be executed by players.");
		stop();
		// With vault: false, the report shows no connection even though Vault's jar is loaded.
		Files.writeString(config.toPath(), "vault: false\n");
		start(jar(Vault.class), PART);
		has(run("join Alice", "op Alice", "chat Alice /pa vault"), "├ Activated in config: No", "└ Connected: No");
	}

	@Test
	void vaultEconomyUsesPoints() throws Exception {
		// The Vault integration is switched on in config before the first start.
		fresh("vault: true\n");
		start(jar(Vault.class), PART);
		Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
		assertTrue(eco.isEnabled());
		// Trace: deposit 5 gives 5, withdraw 2 gives 3, and withdraw 1.5 is reported as the whole
		// number 1.
		assertEquals(5, eco.depositPlayer("Alice", 5).balance);
		assertTrue(eco.has("Alice", 5));
		assertFalse(eco.has("Alice", 6));
		OfflinePlayer alice = Bukkit.getOfflinePlayer("Alice");
		assertEquals(3, eco.withdrawPlayer(alice, 2).balance);
		assertEquals(3, eco.getBalance(alice));
		assertEquals(1, eco.withdrawPlayer("Alice", 1.5).balance);
		assertEquals("1 Point", eco.format(1));
		assertEquals("3 Points", eco.format(3));
		assertEquals(NOT_IMPLEMENTED, eco.bankBalance("bank").type);
		stop();
		assertFalse(eco.isEnabled());
		// After a restart without Vault's jar, no Economy registration is found, though config
		// still says vault: true.
		start(PART);
		assertNull(Bukkit.getServicesManager().getRegistration(Economy.class));
	}
}
