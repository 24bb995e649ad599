package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Vault plug-in (not the real one): it only has to be enabled, so that economies
 * register with the server's ServicesManager.
 */
public class Vault extends JavaPlugin {
}
