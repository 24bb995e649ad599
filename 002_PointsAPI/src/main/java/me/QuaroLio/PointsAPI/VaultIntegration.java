/*
 * Serves this plugin's point balances to Vault as an Economy whose amounts are whole points; every
 * bank method answers NOT_IMPLEMENTED. Name-based calls resolve the player through
 * Bukkit.getOfflinePlayer and then use PointsAPI's getPoints, addPoints, removePoints and
 * setPoints, so no PointsChangeEvent fires. The constructor registers the service under PointsAPI
 * at Normal priority and sets economy. A listener owned by Vault then clears or restores economy
 * when a plugin named like getName is disabled or enabled, and isEnabled reports the result.
 */
package me.QuaroLio.PointsAPI;

import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.AbstractEconomy;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

public class VaultIntegration extends AbstractEconomy {

	/**
	 * null means disabled, and isEnabled returns false while it is null.
	 */
	private PointsAPI economy = null;

	/**
	 * Plugins are matched by description name against getName, that is "PointsAPI".
	 */
	public class EconomyServerListener implements Listener {
		@EventHandler(priority = EventPriority.MONITOR)
		public void onPluginEnable(PluginEnableEvent event) {
			if (VaultIntegration.this.economy == null) {
				Plugin eco = event.getPlugin();

				if (eco.getDescription().getName()
						.equals(VaultIntegration.this.getName())) {
					VaultIntegration.this.economy = PointsAPI.getInstance();
				}
			}
		}

		@EventHandler(priority = EventPriority.MONITOR)
		public void onPluginDisable(PluginDisableEvent event) {
			if (VaultIntegration.this.economy != null)
				if (event.getPlugin().getDescription().getName()
						.equals(VaultIntegration.this.getName()))
					VaultIntegration.this.economy = null;
		}
	}

	public VaultIntegration() {
		Bukkit.getServicesManager().register(Economy.class, this,
				PointsAPI.getInstance(), ServicePriority.Normal);
		Plugin plugin = Bukkit.getPluginManager().getPlugin("Vault");
		// Registered under the Vault plugin, so the listener belongs to Vault rather than to
		// PointsAPI.
		Bukkit.getPluginManager().registerEvents(new EconomyServerListener(),
				plugin);

		// PointsAPI.onEnable has already set the instance, so the economy is usable as soon as
		// construction ends.
		if (this.economy == null)
			this.economy = PointsAPI.getInstance();
	}

	public String getName() {
		return "PointsAPI";
	}

	public boolean isEnabled() {
		return this.economy != null;
	}

	public boolean has(OfflinePlayer player, double amount) {
		return super.has(player, amount);
	}

	public EconomyResponse bankBalance(String bank) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	public EconomyResponse bankDeposit(String bank, double amount) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	public EconomyResponse bankHas(String bank, double amount) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	public EconomyResponse bankWithdraw(String bank, double amount) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	@Deprecated
	public EconomyResponse createBank(String name, String player) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	@Deprecated
	public boolean createPlayerAccount(String playerName) {
		// hasAccount always returns true, so this never sets points and always returns false.
		if (!hasAccount(playerName)) {
			this.economy.setPoints(Bukkit.getOfflinePlayer(playerName), 0);
			return true;
		}
		return false;
	}

	@Deprecated
	public boolean createPlayerAccount(String playerName, String world) {
		return createPlayerAccount(playerName);
	}

	public String currencyNamePlural() {
		return "Points";
	}

	public String currencyNameSingular() {
		return "Point";
	}

	public EconomyResponse deleteBank(String bank) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	@Deprecated
	public EconomyResponse depositPlayer(String playerName, double amount) {
		// The cast truncates toward zero, unlike withdrawPlayer: 2.9 adds 2, and 0.5 adds nothing.
		// The response reports the balance read after the change.
		this.economy.addPoints(Bukkit.getOfflinePlayer(playerName), (int) amount);
		return new EconomyResponse(amount,
				this.economy.getPoints(Bukkit.getOfflinePlayer(playerName)),
				EconomyResponse.ResponseType.SUCCESS, "");
	}

	@Deprecated
	public EconomyResponse depositPlayer(String playerName, String world,
			double amount) {
		return depositPlayer(playerName, amount);
	}

	public String format(double amount) {
		// Rounds up before choosing the noun: 0.2 gives "1 Point", 2.5 gives "3 Points", and -0.5
		// becomes -0.0, which gives "0 Points".
		amount = Math.ceil(amount);
		if (amount == 1.0D)
			return String.format("%d %s", (int) amount,
					currencyNameSingular());
		return String.format("%d %s", (int) amount,
				currencyNamePlural());
	}

	public int fractionalDigits() {
		// 0 matches the whole-number balances stored as int.
		return 0;
	}

	@Deprecated
	public double getBalance(String playerName, String world) {
		return getBalance(playerName);
	}

	@Deprecated
	public double getBalance(String playerName) {
		return this.economy.getPoints(Bukkit.getOfflinePlayer(playerName));
	}

	public List<String> getBanks() {
		return new ArrayList<String>();
	}

	@Deprecated
	public boolean has(String playerName, double amount) {
		// Compares the whole double: a balance of 5 is not enough for 5.5.
		return getBalance(playerName) >= amount;
	}

	@Deprecated
	public boolean has(String playerName, String world, double amount) {
		return has(playerName, amount);
	}

	@Deprecated
	public boolean hasAccount(String playerName) {
		return true;
	}

	@Deprecated
	public boolean hasAccount(String playerName, String world) {
		return hasAccount(playerName);
	}

	public boolean hasBankSupport() {
		return false;
	}

	@Deprecated
	public EconomyResponse isBankMember(String name, String player) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	@Deprecated
	public EconomyResponse isBankOwner(String name, String player) {
		return new EconomyResponse(0.0D, 0.0D,
				EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName()
						+ " does not support bank accounts!");
	}

	@Deprecated
	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		// No balance check is made first, so the stored total can go below zero. The amount
		// rounds up, as in format.
		amount = Math.ceil(amount);
		this.economy.removePoints(Bukkit.getOfflinePlayer(playerName), (int) amount);
		// The response is always SUCCESS and carries the balance read after the removal.
		return new EconomyResponse(amount,
				this.economy.getPoints(Bukkit.getOfflinePlayer(playerName)),
				EconomyResponse.ResponseType.SUCCESS, "");
	}

	@Deprecated
	public EconomyResponse withdrawPlayer(String playerName, String world,
			double amount) {
		return withdrawPlayer(playerName, amount);
	}
}
