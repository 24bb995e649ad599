/*
 * Exposes the point balances to Vault as an Economy service that uses whole numbers and has no
 * banks. The constructor registers the service under the PointsAPI plugin and adds a listener that
 * sets or clears the economy reference on plugin enable or disable; isEnabled reports whether that
 * reference is set. Balance calls turn player names into OfflinePlayer objects through
 * Bukkit.getOfflinePlayer and use the OfflinePlayer overloads of PointsAPI, so they read and write
 * storage rather than the online cache. Every bank method that returns an EconomyResponse answers
 * NOT_IMPLEMENTED.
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

public class VaultIntegration extends AbstractEconomy
{
	/**
	 * Null until the constructor runs, and cleared when a plugin named PointsAPI disables;
	 * isEnabled reflects it.
	 */
	private PointsAPI economy = null;

	public VaultIntegration() {
		// Relies on PointsAPI.getInstance already being set, which holds because onEnable assigns
		// instance before it constructs this class.
		Bukkit.getServicesManager().register(Economy.class, this, PointsAPI.getInstance(), ServicePriority.Normal);
		
		Plugin plugin = Bukkit.getPluginManager().getPlugin("Vault");
		// The listener is registered under the Vault plugin, not under PointsAPI.
		Bukkit.getPluginManager().registerEvents(new EconomyServerListener(), plugin);
		
		if (this.economy == null) {
			this.economy = PointsAPI.getInstance();
		}
	}
	
	/**
	 * Plugins are matched by comparing their descriptor name with getName, "PointsAPI".
	 */
	public class EconomyServerListener implements Listener {
		@EventHandler(priority=EventPriority.MONITOR)
		public void onPluginEnable(PluginEnableEvent event)
		{
			if (VaultIntegration.this.economy == null) {
				Plugin eco = event.getPlugin();
				if (eco.getDescription().getName().equals(VaultIntegration.this.getName())) {
					VaultIntegration.this.economy = PointsAPI.getInstance();
				}
			}
		}
		
		@EventHandler(priority=EventPriority.MONITOR)
		public void onPluginDisable(PluginDisableEvent event) {
			if ((VaultIntegration.this.economy != null) && 
					(event.getPlugin().getDescription().getName().equals(VaultIntegration.this.getName()))) {
				VaultIntegration.this.economy = null;
			}
		}
	}
	
	public String getName()
	{
		return "PointsAPI";
	}
	
	public boolean isEnabled() {
		return this.economy != null;
	}
	
	@Override
	public boolean has(OfflinePlayer player, double amount)
	{
		return super.has(player, amount);
	}
	
	public EconomyResponse bankBalance(String name) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	public EconomyResponse bankDeposit(String name, double amount) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	public EconomyResponse bankHas(String name, double amount) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	public EconomyResponse bankWithdraw(String name, double amount) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	@Deprecated
	public EconomyResponse createBank(String name, String player) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	/**
	 * hasAccount always returns true, so this returns false and writes nothing.
	 */
	@Deprecated
	public boolean createPlayerAccount(String playerName) {
		if (!hasAccount(playerName)) {
			economy.setPoints(Bukkit.getOfflinePlayer(playerName), 0);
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

	public EconomyResponse deleteBank(String name) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	
	/**
	 * The balance is read before the sign check so a failure response can report it; the (int)
	 * cast drops any fraction, so depositing 2.9 adds 2.
	 */
	@Deprecated
	public EconomyResponse depositPlayer(String playerName, double amount) {
	    double balance = economy.getPoints(Bukkit.getOfflinePlayer(playerName));
	    if (amount < 0.0D) {
	      return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
	    }
	    
	    this.economy.addPoints(Bukkit.getOfflinePlayer(playerName), (int)amount);
	    return new EconomyResponse(amount, economy.getPoints(Bukkit.getOfflinePlayer(playerName)), EconomyResponse.ResponseType.SUCCESS, "");
	}

	@Deprecated
	public EconomyResponse depositPlayer(String playerName, String world, double amount) {
		return depositPlayer(playerName, amount);
	}
	
	/**
	 * Rounds up before choosing the word: 1.0 gives "1 Point", 0.4 also gives "1 Point", and 2.1
	 * gives "3 Points".
	 */
	public String format(double amount) {
	    amount = Math.ceil(amount);
	    
	    if (amount == 1.0D) {
	      return String.format("%d %s", (int)amount, currencyNameSingular());
	    }
	    return String.format("%d %s", (int)amount, currencyNamePlural());
	}
	
	/**
	 * Zero digits matches the integer balances.
	 */
	public int fractionalDigits()
	{
		return 0;
	}
	
	@Deprecated
	public double getBalance(String playerName, String world) {
		return getBalance(playerName);
	}
	
	@Deprecated
	public double getBalance(String playerName)
	{
		return economy.getPoints(Bukkit.getOfflinePlayer(playerName));
	}
	
	public List<String> getBanks()
	{
		return new ArrayList<>();
	}


	/**
	 * Compares the stored integer balance with the requested amount: 5 points has 4.5 but not 5.5.
	 */
	@Deprecated
	public boolean has(String playerName, double amount)
	{
		return getBalance(playerName) >= amount;
	}
	
	@Deprecated
	public boolean has(String playerName, String worldName, double amount) {
		return has(playerName, amount);
	}
	
	/**
	 * Every name counts as having an account, including players the storage has never seen, whose
	 * balance reads as 0.
	 */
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
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	@Deprecated
	public EconomyResponse isBankOwner(String name, String player) {
		return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " does not support bank accounts!");
	}
	
	/**
	 * Both checks use the unrounded amount: with a balance of 4, withdrawing 3.7 passes because 4
	 * - 3.7 is not below 0, then removes 4 and leaves 0.
	 */
	@Deprecated
	public EconomyResponse withdrawPlayer(String playerName, double amount)
	{
	    double balance = economy.getPoints(Bukkit.getOfflinePlayer(playerName));
	    if (amount < 0.0D) {
	      return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
	    }
	    if (balance - amount < 0.0D) {
	      return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
	    }
	    
	    // Rounds up, as format does: withdrawing 3.7 removes 4.
	    amount = Math.ceil(amount);
	    economy.removePoints(Bukkit.getOfflinePlayer(playerName), (int)amount);
	    return new EconomyResponse(amount, economy.getPoints(Bukkit.getOfflinePlayer(playerName)), EconomyResponse.ResponseType.SUCCESS, "");
	}
	
	@Deprecated
	public EconomyResponse withdrawPlayer(String playerName, String world, double amount) {
		return withdrawPlayer(playerName, amount);
	}
	

}
