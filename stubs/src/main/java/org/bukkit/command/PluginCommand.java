// Stand-in for the Paper server API (org.bukkit.command.PluginCommand): a command of a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the command for the server; a command with no executor does nothing. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (executor != null) executor.onCommand(sender, this, label, args);
    }

    /** The completions for the last argument; none without a tab completer. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, label, args);
    }
}
