package dev.calnovel.monitor;

import dev.calnovel.CalnoVel;
import dev.calnovel.manager.RestartManager;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Automatically restarts the server after a configurable number of minutes
 * in which <em>all</em> players have been offline.
 *
 * <h3>How it works</h3>
 * When the last player quits, a timestamp is recorded. A repeating task
 * runs every 600 ticks (30 s) and compares the elapsed time since the
 * server became empty against the configured threshold.
 *
 * <h3>World consideration</h3>
 * The server-wide player count is used, so a player in any world keeps
 * the server running.
 *
 * <h3>Timer reset</h3>
 * Any player joining immediately resets the timer to {@code null}.
 *
 * <h3>First-boot behaviour</h3>
 * When the plugin starts on a server that is already empty the timer
 * begins accumulating from the moment the monitor is started.
 */
public class EmptyServerMonitor implements Listener {

    private final CalnoVel plugin;
    private BukkitTask task;

    /**
     * Timestamp of when the server last became completely empty.
     * {@code null} means at least one player is online.
     */
    private Instant emptyStartTime = null;

    public EmptyServerMonitor(CalnoVel plugin) {
        this.plugin = plugin;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    public void start() {
        // Registering here rather than in the constructor means join and quit events are only seen
        // between start() and stop(). stop() unregisters this same instance.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // If the server starts completely empty, begin the timer immediately.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            // On an empty boot the timer counts from start(), not from a last quit, so the restart
            // follows the configured minutes after startup.
            emptyStartTime = Instant.now();
            plugin.getLogger().fine("Server started empty — empty-server timer started.");
        }

        // First check runs 600 ticks after start, then every 600 ticks. That is 30 s only at 20
        // ticks per second, and a trigger can land up to one interval after the threshold is
        // reached.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::check, 600L, 600L);
    }

    public void stop() {
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Clearing the timestamp lets a later start() recompute emptiness from the current player
        // list.
        emptyStartTime = null;
    }

    // ── Event: PlayerJoinEvent ─────────────────────────────────────────

    /**
     * Any player joining resets the empty-server timer immediately.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (emptyStartTime != null) {
            plugin.getLogger().fine("Player joined — empty-server timer reset.");
            // MONITOR priority means this runs after other listeners have handled the join.
            emptyStartTime = null;
        }
    }

    // ── Event: PlayerQuitEvent ─────────────────────────────────────────

    /**
     * When the last player quits, start the empty timer.
     * We defer by one tick so the player list is fully updated after the quit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Scheduling a task for a disabled plugin throws, so quits during shutdown are ignored
        // here.
        if (!plugin.isEnabled()) return;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The null check keeps the earliest empty time if several quits land in the same tick.
            if (Bukkit.getOnlinePlayers().isEmpty() && emptyStartTime == null) {
                emptyStartTime = Instant.now();
                plugin.getLogger().fine("Server is now empty — empty-server timer started.");
            }
        }, 1L); // one tick delay so quitting player is removed from the list
    }

    // ── Main check (runs every 600 ticks / 30 s) ──────────────────────

    private void check() {
        // ── Pre-flight gates ──────────────────────────────────────────
        if (!plugin.getPluginConfig().isEmptyServerEnabled()) return;
        // While a restart is pending or maintenance is on, the timer keeps running. A long-empty
        // server triggers on the first check after these clear.
        if (plugin.getRestartManager().isRestartPending())    return;
        if (plugin.getRestartManager().isMaintenanceMode())   return;

        // ── Not empty yet ─────────────────────────────────────────────
        if (emptyStartTime == null) return;

        // toMinutes truncates. 9 min 59 s counts as 9, so with a 10-minute threshold the restart
        // waits for the first check after 10 full minutes.
        long minutesEmpty = Duration.between(emptyStartTime, Instant.now()).toMinutes();
        int configuredMins = plugin.getPluginConfig().getEmptyMinutes();

        // A configured value of 0 or less triggers on the first check that sees an empty server.
        if (minutesEmpty >= configuredMins) {
            plugin.getLogger().info("Empty-server monitor triggered restart. "
                    + "Server empty for " + minutesEmpty + " minutes.");
            plugin.getRestartManager().triggerRestart(RestartManager.RestartReason.EMPTY_SERVER);
        }
    }

    // ── Status accessor ───────────────────────────────────────────────

    /**
     * Returns the number of minutes the server has been completely empty,
     * or {@code -1} if at least one player is currently online.
     */
    public long getMinutesEmpty() {
        // -1 is the online sentinel. Zero means empty for less than one minute.
        if (emptyStartTime == null) return -1L;
        return Duration.between(emptyStartTime, Instant.now()).toMinutes();
    }
}
