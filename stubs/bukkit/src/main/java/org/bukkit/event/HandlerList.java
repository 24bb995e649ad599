// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.event;

/**
 * Events keep one each as Bukkit requires; the
 * stand-in's PluginManager holds the handlers itself.
 */
public class HandlerList {
}
