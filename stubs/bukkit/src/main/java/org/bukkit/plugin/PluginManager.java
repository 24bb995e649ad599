// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The loaded plugins and their event handlers,
 * called in priority order. A handler that throws is printed and the others still run.
 */
public class PluginManager {
	private final List<Plugin> plugins = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();

	private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
	}

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	public Plugin getPlugin(String name) {
		for (Plugin p : plugins) {
			if (p.getDescription().getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	public boolean isPluginEnabled(String name) {
		Plugin p = getPlugin(name);
		return p != null && p.isEnabled();
	}

	public void enablePlugin(Plugin plugin) {
		if (!plugins.contains(plugin)) {
			plugins.add(plugin);
		}
		((JavaPlugin) plugin).setEnabled(true);
		if (plugin.isEnabled()) {
			callEvent(new PluginEnableEvent(plugin));
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			((JavaPlugin) plugin).setEnabled(false);
			callEvent(new PluginDisableEvent(plugin));
			// Only the plugin's handlers are dropped here; Bukkit's disablePlugin also cancels its
			// tasks and unregisters its services.
			handlers.removeIf(h -> h.plugin == plugin);
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// getMethods finds only public handlers, where Bukkit also registers non-public ones.
		for (Method m : listener.getClass().getMethods()) {
			EventHandler h = m.getAnnotation(EventHandler.class);
			if (h != null) {
				m.setAccessible(true);
				handlers.add(new Handler(plugin, listener, m, h.priority()));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	public void callEvent(Event event) {
		for (Handler h : new ArrayList<>(handlers)) {
			if (h.method.getParameterTypes()[0].isInstance(event)) {
				try {
					h.method.invoke(h.listener, event);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
