// Stand-in for Vault (not the real one): see the README.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * The OfflinePlayer forms go to the name forms.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractEconomy implements Economy {

	public double getBalance(OfflinePlayer player) {
		return getBalance(player.getName());
	}

	public boolean has(OfflinePlayer player, double amount) {
		return has(player.getName(), amount);
	}

	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		return withdrawPlayer(player.getName(), amount);
	}

	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		return depositPlayer(player.getName(), amount);
	}
}
