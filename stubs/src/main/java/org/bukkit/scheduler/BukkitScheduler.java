// Stand-in for the Paper server API (org.bukkit.scheduler.BukkitScheduler): runs tasks by ticks, 20 to a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick = 0;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to schedule a task while disabled");
        }
        // A delay below one tick runs on the next tick.
        BukkitTask task = new BukkitTask(plugin, body, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs each task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) continue;
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                task.cancel();
            }
            task.body.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Cancels every task of a plug-in that is being disabled. */
    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
    }
}
