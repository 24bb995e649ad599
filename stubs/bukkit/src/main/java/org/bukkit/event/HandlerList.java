package org.bukkit.event;

/**
 * Stand-in for the Bukkit API (not the real one): events keep one each as Bukkit requires; the
 * stand-in's PluginManager holds the handlers itself.
 */
public class HandlerList {
}
