// Stand-in for the Paper API: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() throws IllegalStateException {
        return scheduled().isCancelled();
    }

    public synchronized void cancel() throws IllegalStateException {
        Bukkit.getScheduler().cancelTask(getTaskId());
    }

    public synchronized BukkitTask runTask(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized int getTaskId() throws IllegalStateException {
        return scheduled().getTaskId();
    }

    private BukkitTask scheduled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task;
    }

    /**
     * A second run call here schedules the task first and then throws in this check; Bukkit checks
     * first and schedules nothing.
     */
    private BukkitTask setup(BukkitTask scheduledTask) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = scheduledTask;
        return scheduledTask;
    }
}
