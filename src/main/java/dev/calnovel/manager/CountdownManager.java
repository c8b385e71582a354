package dev.calnovel.manager;

import dev.calnovel.CalnoVel;
import dev.calnovel.util.MessageUtil;
import dev.calnovel.util.MiniMessageCompat;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the restart countdown lifecycle.
 *
 * <p>Total seconds are taken from the first configured warning, and
 * {@link #getSecondsRemaining()} is calculated from {@link #startInstant}
 * rather than a tick counter.
 */
public class CountdownManager {

    private static final MiniMessage MM = MiniMessageCompat.get();

    private final CalnoVel plugin;
    private final List<BukkitTask> activeTasks = new ArrayList<>();
    private boolean active = false;
    private Instant startInstant = null;
    private int totalSeconds = 0;
    private BukkitTask actionBarTask = null;

    /** Cache so we only re-parse the MiniMessage when content changes. */
    private String lastActionBarText = null;
    private Component lastActionBarComponent = null;

    public CountdownManager(CalnoVel plugin) {
        this.plugin = plugin;
    }

    // ---- lifecycle -------------------------------------------------------

    public void start(RestartManager.RestartReason reason) {
        // Restarting while a countdown runs cancels the old warning and final tasks first, so they
        // do not fire alongside the new ones.
        if (active) cancel();

        List<Integer> warnings = plugin.getPluginConfig().getCountdownWarnings();
        // With no warnings configured, the restart runs at once with no countdown, and active
        // stays false.
        if (warnings.isEmpty()) {
            plugin.getRestartManager().executeRestart();
            return;
        }

        // The first warning sets the total countdown length
        totalSeconds = warnings.get(0);
        startInstant = Instant.now();
        active = true;

        String reasonText = plugin.getPluginConfig().getReason(reason);
        String template   = plugin.getPluginConfig().getMessage("restart-warning");

        for (int warningAt : warnings) {
            // Delay in ticks until this warning fires
            long delayTicks = (long)(totalSeconds - warningAt) * 20L;
            String warningMsg = template
                    .replace("{time}", MessageUtil.formatTime(warningAt))
                    .replace("{reason}", reasonText);

            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Each task re-checks active, so nothing is broadcast once cancel() has cleared
                // the flag.
                if (!active) return;
                MessageUtil.broadcast(warningMsg);
            }, delayTicks);
            activeTasks.add(task);
        }

        // Schedule the actual restart
        BukkitTask finalTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!active) return;
            stopActionBar();
            plugin.getRestartManager().executeRestart();
        }, (long) totalSeconds * 20L);
        activeTasks.add(finalTask);

        if (plugin.getPluginConfig().isActionBarEnabled()) {
            startActionBar(reasonText);
        }
    }

    private void startActionBar(String reasonText) {
        String actionBarTemplate = plugin.getPluginConfig().getMessage("actionbar-countdown");

        actionBarTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!active) {
                stopActionBar();
                return;
            }

            // Remaining time comes from the wall clock, so the bar follows real time even when
            // ticks run late.
            int remaining = getSecondsRemaining();
            String text = actionBarTemplate
                    .replace("{time}", MessageUtil.formatTime(remaining))
                    .replace("{reason}", reasonText);

            // Skip re-parsing MiniMessage if the text hasn't changed
            if (!text.equals(lastActionBarText)) {
                lastActionBarText = text;
                lastActionBarComponent = MM.deserialize(text);
            }
            MessageUtil.broadcastActionBar(lastActionBarComponent);
        }, 0L, 20L);  // once per second
    }

    private void stopActionBar() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
            actionBarTask = null;
        }
        lastActionBarText = null;
        lastActionBarComponent = null;
        // Only clear the action bar if the plugin is not shutting down.
        if (!plugin.isShuttingDown()) {
            MessageUtil.broadcastActionBar("");
        }
    }

    public void cancel() {
        // Cleared first so any task body still reached sees an inactive countdown and returns.
        active = false;
        startInstant = null;
        totalSeconds = 0;
        for (BukkitTask task : activeTasks) {
            task.cancel();
        }
        activeTasks.clear();
        stopActionBar();
    }

    /**
     * Returns the wall-clock seconds remaining in the current countdown,
     * computed from {@link #startInstant}.
     */
    public int getSecondsRemaining() {
        // Returns 0 when no countdown is running.
        if (!active || startInstant == null) return 0;
        long elapsed = Duration.between(startInstant, Instant.now()).toSeconds();
        // Clamped at zero, e.g. total 60 and elapsed 65 gives 0, never -5.
        return (int) Math.max(0L, totalSeconds - elapsed);
    }

    public boolean isActive() {
        return active;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }
}
