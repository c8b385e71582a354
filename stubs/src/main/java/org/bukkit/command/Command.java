// Stand-in for the Paper server API (org.bukkit.command.Command).
package org.bukkit.command;

public abstract class Command {
}
