// Stand-in for the Paper server API (org.bukkit.event.Event): what the server fires to listeners.
package org.bukkit.event;

public abstract class Event {
}
