package dev.calnovel.monitor;

import dev.calnovel.CalnoVel;
import dev.calnovel.manager.RestartManager;
import dev.calnovel.util.MessageUtil;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Monitors JVM heap memory usage and fires a restart when the configured
 * threshold has been continuously exceeded for the configured number of seconds.
 *
 * <h3>Sampling cadence</h3>
 * Runs every 100 ticks (5 s). Memory is re-cached once per check so all
 * values used in one check come from the same reading.
 */
public class RamMonitor {

    private final CalnoVel plugin;
    private BukkitTask task;

    private final Runtime runtime = Runtime.getRuntime();

    // Cached values — refreshed once per check, read via the getter methods.
    private long cachedUsed = 0L;
    private long cachedMax  = 0L;

    // ── Sustained-threshold tracking ──────────────────────────────────
    private Instant thresholdCrossedAt  = null;
    private int     consecutiveSeconds  = 0;

    // ── Warning cooldown ─────────────────────────────────────────────
    private int warningCooldownChecks = 0;
    private static final int WARNING_COOLDOWN_CHECKS = 24; // 120 s at 5 s intervals

    // ── Trigger cooldown ──────────────────────────────────────────────
    // Prevents the monitor from immediately re-entering the countdown
    // every 5 seconds after a restart fires.
    private int triggerCooldownChecks = 0;
    private static final int TRIGGER_COOLDOWN_CHECKS = 24; // 120 s at 5 s intervals

    public RamMonitor(CalnoVel plugin) {
        this.plugin = plugin;
        // Populate the cache immediately so getUsagePercent() has valid data
        // before the first scheduled tick fires.
        refreshCache();
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    public void start() {
        task = Bukkit.getScheduler()
                .runTaskTimer(plugin, this::check, 100L, 100L); // every 5 s
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        thresholdCrossedAt      = null;
        consecutiveSeconds      = 0;
        warningCooldownChecks   = 0;
        triggerCooldownChecks   = 0;
    }

    /** Refresh the memory cache from the JVM runtime. Called once per check cycle. */
    private void refreshCache() {
        cachedMax  = runtime.maxMemory();
        // Used heap is committed heap minus its free part. For example, a total of 4096 MB with
        // 1024 MB free gives 3072 MB used.
        cachedUsed = runtime.totalMemory() - runtime.freeMemory();
    }

    private void check() {
        // ── Pre-flight gates ──────────────────────────────────────────
        if (!plugin.getPluginConfig().isRamEnabled()) {
            // Reset sustained tracking when monitor is disabled at runtime
            thresholdCrossedAt = null;
            consecutiveSeconds = 0;
            // The trigger cooldown is left as is here, so it resumes counting down once the
            // monitor is re-enabled.
            return;
        }
        // ── Trigger cooldown ──────────────────────────────────────────
        // Skip checks after a trigger to prevent immediate re-entry into
        // the countdown on the very next 5s tick.
        if (triggerCooldownChecks > 0) {
            // 24 skipped checks is about 120 s at 20 ticks per second. The cache is not refreshed
            // meanwhile, so the getters keep returning the reading from the check that triggered.
            triggerCooldownChecks--;
            return;
        }

        refreshCache(); // single memory read — cached for all use in this tick

        double percent = getUsagePercent();
        // Only when maxMemory() read 0.
        if (percent < 0) return; // maxMemory not yet available

        int restartThreshold = plugin.getPluginConfig().getRamRestartThresholdPercent();
        int warnThreshold    = plugin.getPluginConfig().getRamWarningThresholdPercent();

        // Decrement warning cooldown
        if (warningCooldownChecks > 0) warningCooldownChecks--;

        // Strictly greater. A reading exactly at the threshold falls through to the warning or
        // reset branches.
        if (percent > restartThreshold) {
            // ── Sustained restart threshold breach ────────────────────
            if (plugin.getRestartManager().isRestartPending()
                    || plugin.getRestartManager().isMaintenanceMode()) return;

            // Set only on the first check above the threshold. The pending/maintenance return
            // above leaves an earlier start time untouched, so an ongoing breach keeps its
            // original start.
            if (thresholdCrossedAt == null) {
                thresholdCrossedAt = Instant.now();
            }
            // This is recomputed from wall-clock time, not counted per check, so lag that delays
            // checks does not stretch it. Example: with a 30 s duration and the first breach seen
            // at t=0, checks at 0, 5, …, 30 fire at t=30.
            consecutiveSeconds = (int) Duration
                    .between(thresholdCrossedAt, Instant.now())
                    .toSeconds();

            if (consecutiveSeconds >= plugin.getPluginConfig().getRamDurationSeconds()) {
                plugin.getLogger().warning(String.format(
                        "RAM monitor triggered restart. Usage: %.1f%% (%dMB / %dMB, threshold: %d%%)",
                        percent, getUsedMb(), getMaxMb(), restartThreshold));

                plugin.getRestartManager().triggerRestart(RestartManager.RestartReason.RAM);
                thresholdCrossedAt    = null;
                consecutiveSeconds    = 0;
                triggerCooldownChecks = TRIGGER_COOLDOWN_CHECKS;
            }

        } else if (warnThreshold > 0 && percent > warnThreshold) {
            // ── Warning-only threshold breach ─────────────────────────
            // Cooldown prevents spamming broadcasts every 5 s during an
            // extended period at elevated RAM usage.
            thresholdCrossedAt = null;
            consecutiveSeconds = 0;

            if (warningCooldownChecks == 0) {
                String ramStr = String.format("%.1f", percent);
                MessageUtil.broadcast(plugin.getPluginConfig()
                        .getMessage("ram-warning")
                        .replace("{ram}", ramStr));
                if (plugin.getPluginConfig().isActionBarEnabled()) {
                    MessageUtil.broadcastActionBar(plugin.getPluginConfig()
                            .getMessage("actionbar-ram-warning")
                            .replace("{ram}", ramStr));
                }
                warningCooldownChecks = WARNING_COOLDOWN_CHECKS;
                // The Discord notice shares the broadcast cooldown, so it is sent at most once per
                // 24 checks as well.
                plugin.getDiscordNotifier().notifyRamWarning(percent, getUsedMb(), getMaxMb());
            }
        } else {
            // Below both thresholds — reset sustained counter
            thresholdCrossedAt = null;
            consecutiveSeconds = 0;
        }
    }

    // ── Status accessors ──────────────────────────────────────────────

    /**
     * Returns the cached heap usage as a percentage (0–100).
     *
     * <p>This reads a value that is refreshed once per 5-second check cycle
     * rather than calling {@link Runtime#totalMemory()} /
     * {@link Runtime#freeMemory()} on the calling thread.</p>
     *
     * @return used/max×100, or {@code -1} if {@code maxMemory()} is 0 (startup).
     */
    public double getUsagePercent() {
        if (cachedMax == 0) return -1;
        // Example: 3072 MB used of 4096 MB max gives 75.0.
        return ((double) cachedUsed / cachedMax) * 100.0;
    }

    /** Returns cached used heap in megabytes. */
    public long getUsedMb() { return cachedUsed / (1024 * 1024); }

    /** Returns cached max heap in megabytes. */
    public long getMaxMb() { return cachedMax / (1024 * 1024); }

    /** Returns how many consecutive seconds the restart threshold has been exceeded. */
    public int getConsecutiveSeconds() { return consecutiveSeconds; }
}
