// Stand-in for the Bukkit API (not the real one): see the README.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.StandInServer;
import org.bukkit.plugin.Plugin;

/**
 * Runs on the stand-in server's thread, in ticks
 * of 50 ms.
 */
public abstract class BukkitRunnable implements Runnable {
	private Future<?> task;

	public void runTaskTimer(Plugin plugin, long delay, long period) {
		task = StandInServer.schedule(this, delay, period);
	}

	public void cancel() {
		task.cancel(false);
	}
}
