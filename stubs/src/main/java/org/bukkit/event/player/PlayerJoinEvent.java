// Stand-in for the Paper server API (org.bukkit.event.player.PlayerJoinEvent): fired when a player comes online.
package org.bukkit.event.player;

import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
}
