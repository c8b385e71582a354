// Stand-in for the Paper server API (org.bukkit.event.EventPriority): handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    MONITOR
}
