// Stand-in for Vault (not the real one): see the README.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * It only has to be enabled, so that economies
 * register with the server's ServicesManager.
 */
public class Vault extends JavaPlugin {
}
