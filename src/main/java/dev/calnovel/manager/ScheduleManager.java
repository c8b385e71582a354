package dev.calnovel.manager;

import dev.calnovel.CalnoVel;
import dev.calnovel.config.ScheduledEntry;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Polls every 30 seconds to check whether a scheduled restart should fire.
 * Each entry can be limited to certain days of the week.
 */
public class ScheduleManager {

    private final CalnoVel plugin;
    private BukkitTask pollerTask;
    private LocalDateTime lastTriggered = null; // track the last minute it fired to avoid double-fire

    public ScheduleManager(CalnoVel plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Poll every 600 ticks (30 seconds) on the main thread, after a 200-tick delay
        pollerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkSchedule, 200L, 600L);
    }

    public void stop() {
        if (pollerTask != null) {
            pollerTask.cancel();
            pollerTask = null;
        }
    }

    public void restart() {
        stop();
        lastTriggered = null;
        start();
    }

    private void checkSchedule() {
        if (!plugin.getPluginConfig().isScheduledEnabled()) {
            return;
        }

        // Check maintenance mode via RestartManager
        if (plugin.getRestartManager().isMaintenanceMode()) {
            return;
        }

        // Truncating to the minute lets one match cover both 30-second polls that fall in that
        // minute, with lastTriggered stopping the second poll.
        LocalDateTime nowDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalTime now = nowDateTime.toLocalTime();

        // Don't fire twice in the same minute
        if (nowDateTime.equals(lastTriggered)) {
            return;
        }

        DayOfWeek today = LocalDate.now().getDayOfWeek();

        for (ScheduledEntry entry : plugin.getPluginConfig().getScheduledEntries()) {
            if (now.equals(entry.time()) && entry.isActiveOn(today)) {
                // Recorded before the pending check, so the minute counts as handled even when no
                // restart is started.
                lastTriggered = nowDateTime;

                // Don't trigger if a restart is already pending
                if (plugin.getRestartManager().isRestartPending()) {
                    // While a restart is pending, a matching scheduled time is skipped, not
                    // queued.
                    return;
                }

                plugin.getLogger().info("Scheduled restart triggered at " + now + " (" + today + ").");
                plugin.getRestartManager().triggerRestart(RestartManager.RestartReason.SCHEDULED);
                // The first matching entry wins, and the others are not checked this minute.
                return;
            }
        }
    }

    /**
     * Returns the next upcoming scheduled restart as a LocalDateTime,
     * or null if scheduled restarts are disabled or no entries exist.
     */
    public LocalDateTime getNextScheduledDateTime() {
        if (!plugin.getPluginConfig().isScheduledEnabled()) return null;

        List<ScheduledEntry> entries = plugin.getPluginConfig().getScheduledEntries();
        if (entries.isEmpty()) return null;

        LocalDateTime now = LocalDateTime.now();
        // Check today + next 7 days
        for (int dayOffset = 0; dayOffset <= 7; dayOffset++) {
            LocalDate checkDate = LocalDate.now().plusDays(dayOffset);
            DayOfWeek checkDay = checkDate.getDayOfWeek();

            for (ScheduledEntry entry : entries) {
                if (!entry.isActiveOn(checkDay)) continue;

                LocalDateTime candidate = LocalDateTime.of(checkDate, entry.time());
                // Strictly after now, so an entry at the current time is not returned.
                if (candidate.isAfter(now)) {
                    return candidate;
                }
            }
        }
        // Also null when no entry is active on any day in the range.
        return null;
    }
}
