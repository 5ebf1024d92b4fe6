// Stand-in for Bukkit's scheduler: a task runs at the next tick, which the stand-in server
// makes after each console line.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private List<Runnable> tasks = new ArrayList<>();

	/** The delay is not counted: every task waits for the next tick. */
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(task);
		return tasks.size();
	}

	public void tick() {
		List<Runnable> due = tasks;
		tasks = new ArrayList<>();
		due.forEach(Runnable::run);
	}
}
