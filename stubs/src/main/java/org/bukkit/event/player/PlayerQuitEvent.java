// Stand-in for the Paper server API (org.bukkit.event.player.PlayerQuitEvent): fired when a player leaves.
package org.bukkit.event.player;

import org.bukkit.event.Event;

public class PlayerQuitEvent extends Event {
}
