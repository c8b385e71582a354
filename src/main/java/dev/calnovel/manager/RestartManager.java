package dev.calnovel.manager;

import dev.calnovel.CalnoVel;
import dev.calnovel.util.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Core restart orchestrator.
 *
 * Player population limit:
 *   When a restart is triggered and the online player count is >= player-limit.max
 *   (and player-limit.enabled=true), the restart is held back ("postponed") and
 *   retried after player-limit.retry-minutes. This repeats indefinitely until
 *   the player count drops below the limit, or until an admin force-restarts.
 *   Maintenance mode still takes priority over postponement.
 */
public class RestartManager {

    public enum RestartReason {
        SCHEDULED,
        TPS,
        RAM,
        EMPTY_SERVER,
        MANUAL
    }

    private final CalnoVel plugin;
    private final CountdownManager countdownManager;

    private boolean restartPending = false;
    private RestartReason currentReason = null;
    private boolean maintenanceMode = false;
    /** Task that runs the pre-restart commands or dispatches the restart command. */
    private BukkitTask restartTask = null;

    // --- Player limit postponement ---
    /** Reason that was blocked; non-null while a postpone is waiting to retry. */
    private RestartReason postponedReason = null;
    /** Task that fires the retry check. */
    private BukkitTask postponeRetryTask = null;
    /** How many times the restart has been postponed in a row. */
    private int postponeAttempts = 0;

    public RestartManager(CalnoVel plugin, CountdownManager countdownManager) {
        this.plugin = plugin;
        this.countdownManager = countdownManager;
    }

    // ---- public API -------------------------------------------------------

    public void triggerRestart(RestartReason reason) {
        // Only one restart can be in flight, so repeated triggers are ignored while one is
        // pending.
        if (restartPending) return;

        // MANUAL restarts bypass maintenance mode; every other reason is dropped here and is not
        // retried.
        if (maintenanceMode && reason != RestartReason.MANUAL) {
            plugin.getLogger().info("Auto-restart blocked by maintenance mode. Reason: " + reason.name());
            String msg = plugin.getPluginConfig().getMessage("maintenance-blocked");
            MessageUtil.notifyAdmins(msg);
            return;
        }

        // Player limit check — admin-triggered restarts always bypass it
        if (reason != RestartReason.MANUAL && isPlayerLimitExceeded()) {
            postponeRestart(reason);
            return;
        }

        // This also resets postponeAttempts to 0.
        cancelPostpone(); // clear any pending postpone if we're actually going ahead

        // Set before the countdown starts, because start() may call executeRestart() immediately
        // when no warnings are configured.
        restartPending = true;
        currentReason = reason;

        plugin.getLogger().info("Restart triggered. Reason: " + reason.name());
        countdownManager.start(reason);

        // Read after start(), so this is the first warning's value, or 0 when the restart ran
        // without a countdown.
        plugin.getDiscordNotifier().notifyRestartTriggered(
                plugin.getPluginConfig().getReason(reason),
                countdownManager.getTotalSeconds()
        );
    }

    public void cancelRestart() {
        // Does nothing when neither a countdown nor a postpone exists.
        if (!restartPending && postponedReason == null) return;

        // Captured before cancelPostpone() clears it, because it picks which message is sent.
        boolean hadPostpone = postponedReason != null;
        cancelPostpone();

        if (restartPending) {
            restartPending = false;
            currentReason = null;
            countdownManager.cancel();
            if (restartTask != null) {
                restartTask.cancel();
                restartTask = null;
            }
            plugin.getLogger().info("Restart countdown cancelled.");
        }

        // No broadcast or Discord notice is sent while the plugin shuts down.
        if (!plugin.isShuttingDown()) {
            MessageUtil.broadcast(plugin.getPluginConfig().getMessage(
                    hadPostpone ? "restart-postpone-cancelled" : "restart-cancelled"));
            plugin.getDiscordNotifier().notifyRestartCancelled();
        }
    }

    public void executeRestart() {
        plugin.getDiscordNotifier().notifyRestartImminent();
        MessageUtil.broadcast(plugin.getPluginConfig().getMessage("restart-imminent"));

        // Config values are read once here and captured by the scheduled lambdas, so a later
        // reload does not change this restart.
        List<String> preCmds = plugin.getPluginConfig().getPreRestartCommands();
        boolean preEnabled = plugin.getPluginConfig().isPreRestartCommandsEnabled();
        int delayAfter = plugin.getPluginConfig().getPreRestartDelaySeconds();
        String restartCmd = plugin.getPluginConfig().getRestartCommand();

        // Wait 20 ticks before acting
        if (preEnabled && !preCmds.isEmpty()) {
            restartTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (String cmd : preCmds) {
                    // Each command has its own try, so one failure neither skips the remaining
                    // commands nor the restart.
                    try {
                        plugin.getLogger().info("[Pre-restart] Executing: " + cmd);
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Pre-restart] Failed to execute '" + cmd + "': " + e.getMessage());
                    }
                }
                // After delayAfter seconds (at least one tick), dispatch the restart command.
                long delayTicks = Math.max(1L, (long) delayAfter * 20L);
                restartTask = Bukkit.getScheduler().runTaskLater(plugin, () -> dispatchRestartCommand(restartCmd), delayTicks);
            }, 20L);
        } else {
            // No pre-commands — dispatch after the 20-tick grace period
            restartTask = Bukkit.getScheduler().runTaskLater(plugin, () -> dispatchRestartCommand(restartCmd), 20L);
        }
    }

    /** Dispatches the restart command, logging clearly if it fails. */
    private void dispatchRestartCommand(String cmd) {
        try {
            plugin.getLogger().info("Dispatching restart command: " + cmd);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to dispatch restart command '" + cmd + "': " + e.getMessage());
            plugin.getLogger().severe("Server may not restart. Please check your restart-command in config.yml.");
        }
    }

    // ---- player limit -----------------------------------------------------

    /**
     * Returns true if the current online count meets or exceeds the configured
     * maximum and the player-limit feature is enabled.
     */
    private boolean isPlayerLimitExceeded() {
        if (!plugin.getPluginConfig().isPlayerLimitEnabled()) return false;
        int max = plugin.getPluginConfig().getPlayerLimitMax();
        // A max of zero or less disables the limit even when the feature is enabled.
        if (max <= 0) return false;
        return Bukkit.getOnlinePlayers().size() >= max;
    }

    /**
     * Stores the reason, notifies everyone, and schedules a retry task.
     * If a postpone is already active, nothing changes.
     */
    private void postponeRestart(RestartReason reason) {
        if (postponedReason != null) return; // already postponed — let the notification stand

        int online = Bukkit.getOnlinePlayers().size();
        int max = plugin.getPluginConfig().getPlayerLimitMax();
        int retryMins = plugin.getPluginConfig().getPlayerLimitRetryMinutes();

        postponedReason = reason;
        // A new postpone starts the attempt count from zero.
        postponeAttempts = 0;
        scheduleRetry();

        plugin.getLogger().info(String.format(
                "Restart postponed — %d players online (limit: %d). Retrying in %d min.",
                online, max, retryMins));

        if (plugin.getPluginConfig().isPlayerLimitNotify()) {
            MessageUtil.broadcast(plugin.getPluginConfig().getMessage("restart-postponed")
                    .replace("{players}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max))
                    .replace("{retry}", String.valueOf(retryMins)));
        }

        plugin.getDiscordNotifier().notifyRestartPostponed(online, max, retryMins);
    }

    private void scheduleRetry() {
        // E.g. 5 retry minutes gives 5 * 60 * 20 = 6000 ticks.
        long retryTicks = (long) plugin.getPluginConfig().getPlayerLimitRetryMinutes() * 60L * 20L;

        postponeRetryTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (postponedReason == null) return; // cancelled in the meantime

            RestartReason reason = postponedReason; // capture before resetting
            // Cleared before triggerRestart() so that, if the limit is exceeded again there,
            // postponeRestart() does not return early and starts a fresh postpone.
            postponedReason = null;
            postponeRetryTask = null;
            postponeAttempts++;

            int online = Bukkit.getOnlinePlayers().size();
            int max = plugin.getPluginConfig().getPlayerLimitMax();

            // The restart also proceeds if the feature was disabled, or max set to zero or less,
            // since the postpone began.
            if (!plugin.getPluginConfig().isPlayerLimitEnabled() || max <= 0 || online < max) {
                plugin.getLogger().info("Player count dropped — proceeding with postponed restart.");
                triggerRestart(reason);
            } else {
                // Still too many players — schedule another attempt
                postponedReason = reason;
                scheduleRetry();
                plugin.getLogger().info(String.format(
                        "Restart still postponed (attempt %d) — %d players online.",
                        postponeAttempts, online));

                if (plugin.getPluginConfig().isPlayerLimitNotify()) {
                    MessageUtil.broadcast(plugin.getPluginConfig().getMessage("restart-postponed-again")
                            .replace("{players}", String.valueOf(online))
                            .replace("{max}", String.valueOf(max))
                            .replace("{attempt}", String.valueOf(postponeAttempts)));
                }
            }
        }, retryTicks);
    }

    /** Cancels a pending postpone without triggering a restart. */
    private void cancelPostpone() {
        if (postponeRetryTask != null) {
            postponeRetryTask.cancel();
            postponeRetryTask = null;
        }
        postponedReason = null;
        postponeAttempts = 0;
    }

    public void toggleMaintenanceMode() {
        maintenanceMode = !maintenanceMode;
        if (maintenanceMode) {
            // Only the postpone is cleared; a countdown that is already running continues.
            cancelPostpone(); // maintenance mode supersedes a pending postpone
        }
        String msgKey = maintenanceMode ? "maintenance-enabled" : "maintenance-disabled";
        MessageUtil.broadcast(plugin.getPluginConfig().getMessage(msgKey));
        plugin.getDiscordNotifier().notifyMaintenanceToggled(maintenanceMode);
        plugin.getLogger().info("Maintenance mode: " + (maintenanceMode ? "ENABLED" : "DISABLED"));
    }

    /**
     * Cancels any active pending-postpone retry task.
     */
    public void shutdownCleanup() {
        // Only the retry task and reason are cleared; postponeAttempts and any running countdown
        // are left as they are.
        if (postponeRetryTask != null) {
            postponeRetryTask.cancel();
            postponeRetryTask = null;
        }
        postponedReason = null;
    }

    // ---- getters ----------------------------------------------------------

    public boolean isRestartPending() { return restartPending; }
    public boolean isMaintenanceMode() { return maintenanceMode; }
    public boolean isPostponed() { return postponedReason != null; }
    public RestartReason getPostponedReason() { return postponedReason; }
    public int getPostponeAttempts() { return postponeAttempts; }
    public RestartReason getCurrentReason() { return currentReason; }
}
