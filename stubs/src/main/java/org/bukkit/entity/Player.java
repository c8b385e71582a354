// Stand-in for the Paper server API (org.bukkit.entity.Player): a player is a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
