package dev.calnovel.monitor;

import dev.calnovel.CalnoVel;
import dev.calnovel.manager.RestartManager;
import dev.calnovel.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Monitors the server TPS and triggers a restart sequence when the TPS
 * has been below the configured threshold for a sustained duration.
 *
 * <h3>Consecutive-second tracking</h3>
 * This monitor tracks <em>consecutive seconds</em> below the threshold, not
 * total samples. If the TPS recovers above threshold mid-window, the counter
 * resets to zero. This prevents false positives from brief GC pauses.
 *
 * <h3>Paper / Purpur only</h3>
 * {@code Bukkit.getServer().getTPS()} is a Paper API.
 */
public class TpsMonitor {

    private final CalnoVel plugin;
    private BukkitTask task;
    /**
     * 20.0 makes getCurrentTps report full speed before the first sample. On a failed read it
     * keeps the last good value.
     */
    private double lastTps = 20.0;

    private int consecutiveSeconds = 0;

    // ── Warning cooldown ──────────────────────────────────────────────
    // Prevents broadcasting the TPS warning every second during a
    // sustained low-TPS period. 60-second cooldown between warnings.
    private int warningCooldownSeconds = 0;
    private static final int WARNING_COOLDOWN = 60;

    // ── Trigger cooldown ──────────────────────────────────────────────
    // Once a restart is triggered, suppress new TPS triggers for 60 s
    // to prevent immediately re-entering the countdown again.
    private int triggerCooldownSeconds = 0;
    private static final int TRIGGER_COOLDOWN = 60;

    public TpsMonitor(CalnoVel plugin) {
        this.plugin = plugin;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    public void start() {
        // Each check counts as one "second". At 10 ticks per second a counted second spans about
        // two real seconds, so the configured duration stretches under lag.
        task = Bukkit.getScheduler()
                .runTaskTimer(plugin, this::check, 20L, 20L); // one second
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        consecutiveSeconds      = 0;
        warningCooldownSeconds  = 0;
        triggerCooldownSeconds  = 0;
    }

    // ── Per-second check ──────────────────────────────────────────────

    private void check() {
        // ── Pre-flight gates ──────────────────────────────────────────
        if (!plugin.getPluginConfig().isTpsEnabled()) {
            // Reset counter if monitor is disabled at runtime
            consecutiveSeconds = 0;
            return;
        }
        // ── Trigger cooldown ──────────────────────────────────────────
        // Skip this check if we're in the post-trigger cooldown window,
        // preventing immediate re-entry into the countdown.
        if (triggerCooldownSeconds > 0) {
            // 60 skipped checks. lastTps is not refreshed during this window.
            triggerCooldownSeconds--;
            return;
        }

        try {
            // getTPS()[0] is the 1-minute rolling average — the most responsive
            // indicator of current server health.
            lastTps = Bukkit.getServer().getTPS()[0];
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read server TPS: " + e.getMessage());
            // A failed read leaves every counter and lastTps unchanged and skips the rest of this
            // check.
            return;
        }

        double restartThreshold = plugin.getPluginConfig().getTpsRestartThreshold();
        double warnThreshold    = plugin.getPluginConfig().getTpsWarningThreshold();

        // Decrement warning cooldown before any branch that may reset the counter
        if (warningCooldownSeconds > 0) warningCooldownSeconds--;

        // Strictly less. TPS exactly at the threshold counts as recovered for the restart branch.
        if (lastTps < restartThreshold) {
            // ── Sustained restart threshold breach ────────────────────
            if (plugin.getRestartManager().isRestartPending()
                    || plugin.getRestartManager().isMaintenanceMode()) return;

            // The pending/maintenance return above happens before this increment, so the counter
            // freezes rather than resets while those hold.
            consecutiveSeconds++;

            // Example: a 30 s duration needs 30 consecutive low checks. A duration of 1 or less
            // triggers on the first low check.
            if (consecutiveSeconds >= plugin.getPluginConfig().getTpsDurationSeconds()) {
                plugin.getLogger().warning(String.format(
                        "TPS monitor triggered restart. TPS: %.2f (threshold: %.2f, sustained for %ds)",
                        lastTps, restartThreshold, consecutiveSeconds));

                plugin.getRestartManager().triggerRestart(RestartManager.RestartReason.TPS);
                consecutiveSeconds      = 0;
                triggerCooldownSeconds  = TRIGGER_COOLDOWN;
            }

        } else if (warnThreshold > 0.0 && lastTps < warnThreshold) {
            // ── Warning-only threshold breach ─────────────────────────
            // Only fires if warnThreshold is set (> 0).
            consecutiveSeconds = 0; // warnings don't accumulate toward a trigger

            // The warning fires on the first low check, then at most once per 60 checks. The
            // Discord notice below shares this cooldown.
            if (warningCooldownSeconds == 0) {
                String tpsStr = String.format("%.1f", lastTps);
                MessageUtil.broadcast(plugin.getPluginConfig()
                        .getMessage("tps-warning")
                        .replace("{tps}", tpsStr));
                if (plugin.getPluginConfig().isActionBarEnabled()) {
                    MessageUtil.broadcastActionBar(plugin.getPluginConfig()
                            .getMessage("actionbar-tps-warning")
                            .replace("{tps}", tpsStr));
                }
                warningCooldownSeconds = WARNING_COOLDOWN;
                plugin.getDiscordNotifier().notifyTpsWarning(lastTps);
            }
        } else {
            // TPS is back above both thresholds — reset counter
            consecutiveSeconds = 0;
        }
    }

    // ── Status accessors ──────────────────────────────────────────────

    public double getCurrentTps()          { return lastTps; }
    /**
     * Drops back to 0 after a trigger and on any check not in the restart branch.
     */
    public int    getConsecutiveSeconds()  { return consecutiveSeconds; }
}
