package dev.calnovel.config;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Set;

/**
 * A single scheduled restart entry: a target time and the set of weekdays on
 * which it fires.
 *
 * @param time the time-of-day the restart is scheduled (24-hour, local server time)
 * @param days the days on which this entry is active; never empty
 */
public record ScheduledEntry(LocalTime time, Set<DayOfWeek> days) {

    /**
     * Returns {@code true} if today's weekday is in {@link #days}.
     */
    public boolean isActiveToday() {
        // LocalDate.now() uses the system default time zone.
        return days.contains(LocalDate.now().getDayOfWeek());
    }

    /**
     * Returns {@code true} if the given weekday is in {@link #days}.
     */
    public boolean isActiveOn(DayOfWeek day) {
        // The loader never creates an entry with an empty days set.
        return days.contains(day);
    }
}
