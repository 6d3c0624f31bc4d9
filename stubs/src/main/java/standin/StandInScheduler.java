// Stand-in for the Paper server: tasks wait for their tick and run in the order they were scheduled.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = server.getCurrentTick() + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Only a null plug-in is refused here; Paper also throws when the plug-in is disabled,
        // which this stub does not check.
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period of zero or less becomes one tick in this stub; Paper also makes zero one
        // tick, but it treats a negative period as a task that runs only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : tasks) {
            if (t.id == taskId) t.cancelled = true;
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.plugin == plugin) t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** Runs the tasks due by this tick; a task scheduled meanwhile waits for a later tick. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) {
            if (!t.cancelled && t.nextRun <= tick) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                server.error("Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
            }
            if (t.period > 0) {
                t.nextRun = tick + t.period;
            } else {
                tasks.remove(t);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
