// Stand-in for Vault (not the real one): see the README.
package net.milkbowl.vault.economy;

import java.util.List;

import org.bukkit.OfflinePlayer;

/**
 * The economy service that plug-ins look up.
 */
public interface Economy {

	boolean isEnabled();

	String getName();

	boolean hasBankSupport();

	int fractionalDigits();

	String format(double amount);

	String currencyNamePlural();

	String currencyNameSingular();

	/**
	 * Vault's Economy also declares OfflinePlayer overloads such as hasAccount(OfflinePlayer) and
	 * createPlayerAccount(OfflinePlayer), which this stub leaves out, so an implementation built
	 * against it need not supply them.
	 */
	@Deprecated
	boolean hasAccount(String playerName);

	@Deprecated
	boolean hasAccount(String playerName, String worldName);

	@Deprecated
	double getBalance(String playerName);

	@Deprecated
	double getBalance(String playerName, String world);

	double getBalance(OfflinePlayer player);

	@Deprecated
	boolean has(String playerName, double amount);

	@Deprecated
	boolean has(String playerName, String worldName, double amount);

	boolean has(OfflinePlayer player, double amount);

	@Deprecated
	EconomyResponse withdrawPlayer(String playerName, double amount);

	@Deprecated
	EconomyResponse withdrawPlayer(String playerName, String worldName, double amount);

	EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

	@Deprecated
	EconomyResponse depositPlayer(String playerName, double amount);

	@Deprecated
	EconomyResponse depositPlayer(String playerName, String worldName, double amount);

	EconomyResponse depositPlayer(OfflinePlayer player, double amount);

	@Deprecated
	EconomyResponse createBank(String name, String player);

	EconomyResponse deleteBank(String name);

	EconomyResponse bankBalance(String name);

	EconomyResponse bankHas(String name, double amount);

	EconomyResponse bankWithdraw(String name, double amount);

	EconomyResponse bankDeposit(String name, double amount);

	@Deprecated
	EconomyResponse isBankOwner(String name, String playerName);

	@Deprecated
	EconomyResponse isBankMember(String name, String playerName);

	List<String> getBanks();

	@Deprecated
	boolean createPlayerAccount(String playerName);

	@Deprecated
	boolean createPlayerAccount(String playerName, String worldName);
}
