/*
 * Handles the plugin's main command and its tab completion. onCommand lowercases the first
 * argument and hands off to one handler per subcommand. Each handler checks its own permission
 * node before reading or changing state held by the plugin's restart, countdown, schedule and
 * monitor managers and its config. Replies are built from config message templates by replacing
 * {placeholder} tokens and are sent through MessageUtil. The precommand branch drops the first
 * argument and dispatches again on list, add, remove or clear, which edit the pre-restart command
 * list through the config object. onTabComplete follows the same levels: subcommands filtered by
 * prefix and permission, then precommand actions, then 1-based indices for remove.
 */
package dev.calnovel.command;

import dev.calnovel.CalnoVel;
import dev.calnovel.manager.CountdownManager;
import dev.calnovel.manager.RestartManager;
import dev.calnovel.monitor.RamMonitor;
import dev.calnovel.monitor.TpsMonitor;
import dev.calnovel.util.MessageUtil;
import dev.calnovel.util.MiniMessageCompat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CalnoVelCommand implements CommandExecutor, TabCompleter {

    /**
     * Two-digit hour and minute, used only when the next restart falls on today's date.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Abbreviated weekday plus time, for example "Mon 04:30". The locale is fixed to English so
     * the weekday name does not follow the JVM default locale.
     */
    private static final DateTimeFormatter DATETIME_FMT =
            DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH);

    /**
     * One shared parser turns help lines into components, so that click and hover events can be
     * attached to them.
     */
    private static final MiniMessage MM = MiniMessageCompat.get();

    /**
     * Candidates for the first argument in tab completion. The aliases pre and precmd are accepted
     * by onCommand but are not offered here.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("help", "status", "next", "now", "cancel", "reload", "maintenance", "precommand");

    /**
     * Candidates for the second argument after precommand or either of its aliases.
     */
    private static final List<String> PRECOMMAND_SUBS =
            List.of("list", "add", "remove", "clear");

    private final CalnoVel plugin;

    public CalnoVelCommand(CalnoVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text. An empty or unknown
     * first argument falls back to the help listing. The precommand handler gets the arguments
     * without the first one: for example "/sr pre add say hi" passes ["add", "say", "hi"].
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            handleHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "help"        -> handleHelp(sender);
            case "status"      -> handleStatus(sender);
            case "next"        -> handleNext(sender);
            case "now"         -> handleNow(sender);
            case "cancel"      -> handleCancel(sender);
            case "reload"      -> handleReload(sender);
            case "maintenance" -> handleMaintenance(sender);
            case "precommand", "pre", "precmd"
                -> handlePrecommand(sender, Arrays.copyOfRange(args, 1, args.length));
            default            -> handleHelp(sender);
        }
        return true;
    }

    /**
     * Requires calnovel.use to show anything at all. helpLine then hides each entry whose own
     * permission the sender lacks.
     */
    private void handleHelp(CommandSender sender) {
        if (!sender.hasPermission("calnovel.use")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }

        MessageUtil.send(sender, "<yellow>⎯⎯ <white><bold>Ash</bold></white> <dark_gray>»</dark_gray> <aqua><bold>CalnoVel</bold></aqua> — Help ⎯⎯</yellow>");

        helpLine(sender, "/sr status",        "calnovel.use",                   "Server stats, TPS, RAM & restart state", true);
        helpLine(sender, "/sr next",          "calnovel.use",                   "Show next scheduled restart",           true);
        helpLine(sender, "/nextrestart",      "calnovel.use",                   "Same as /sr next",                      true);
        helpLine(sender, "/sr now",           "calnovel.admin.restart",         "Force restart immediately",             true);
        helpLine(sender, "/sr cancel",        "calnovel.admin.cancel",          "Cancel active countdown or postpone",   true);
        helpLine(sender, "/sr maintenance",   "calnovel.admin.maintenance",     "Toggle maintenance mode",               true);
        helpLine(sender, "/sr precommand",    "calnovel.admin.precommand",      "Manage pre-restart commands",           false);
        helpLine(sender, "/sr reload",        "calnovel.admin.reload",          "Reload configuration from disk",        true);

        MessageUtil.send(sender, "<yellow>⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯</yellow>");
        MessageUtil.send(sender, "<aqua>Ash</aqua>  <white>•</white>  <aqua>by</aqua> <white>ExampleStudio</white>  <dark_gray>studio.example</dark_gray>");
    }

    /**
     * Returns without sending anything when the sender lacks the permission. For players,
     * runOnClick true runs cmd as soon as it is clicked, while false only puts cmd plus a trailing
     * space into the chat box so arguments can be typed. Console senders get the plain line. cmd
     * and desc are concatenated into MiniMessage markup, so any tags inside them are parsed.
     */
    private void helpLine(CommandSender sender, String cmd, String permission, String desc, boolean runOnClick) {
        if (!sender.hasPermission(permission)) return;
        Component line = MM.deserialize(
                "<yellow>▸</yellow> <aqua>" + cmd + "</aqua> <white> — " + desc + "</white>"
        );
        if (sender instanceof Player) {
            ClickEvent click = runOnClick
                    ? ClickEvent.runCommand(cmd)
                    : ClickEvent.suggestCommand(cmd + " ");
            String hoverText = runOnClick
                    ? "<aqua>Click</aqua> <white>to run <aqua>" + cmd + "</aqua></white>"
                    : "<aqua>Click</aqua> <white>to suggest <aqua>" + cmd + "</aqua></white>";
            line = line
                    .clickEvent(click)
                    .hoverEvent(HoverEvent.showText(MM.deserialize(hoverText)));
        }
        sender.sendMessage(line);
    }

    /**
     * Prints the maintenance state, TPS, RAM and the empty-server timer. It then prints exactly
     * one of: the countdown, the postponement, or the next scheduled restart. Senders with the
     * precommand permission also get a pre-restart command summary at the end.
     */
    private void handleStatus(CommandSender sender) {
        if (!sender.hasPermission("calnovel.use")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }

        RestartManager  rm  = plugin.getRestartManager();
        CountdownManager cm = plugin.getCountdownManager();
        TpsMonitor      tps = plugin.getTpsMonitor();
        RamMonitor      ram = plugin.getRamMonitor();

        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-header"));

        MessageUtil.send(sender, plugin.getPluginConfig().getMessage(
                rm.isMaintenanceMode() ? "status-maintenance-on" : "status-maintenance-off"));

        // The lag suffix is appended only while the monitor has counted at least one consecutive
        // second. For example, 12 counted seconds against 30 configured fill {seconds}=12 and
        // {duration}=30; at 0 the suffix is an empty string.
        int lagSecs     = tps.getConsecutiveSeconds();
        int lagDuration = plugin.getPluginConfig().getTpsDurationSeconds();
        String tpsExtra = lagSecs > 0
                ? plugin.getPluginConfig().getMessage("status-lag-tps")
                        .replace("{seconds}", String.valueOf(lagSecs))
                        .replace("{duration}", String.valueOf(lagDuration))
                : "";

        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-tps")
                .replace("{tps}",       String.format("%.2f", tps.getCurrentTps()))
                .replace("{warn}",      String.format("%.1f", plugin.getPluginConfig().getTpsWarningThreshold()))
                .replace("{threshold}", String.format("%.1f", plugin.getPluginConfig().getTpsRestartThreshold()))
                + tpsExtra);

        int ramSecs     = ram.getConsecutiveSeconds();
        int ramDuration = plugin.getPluginConfig().getRamDurationSeconds();
        String ramExtra = ramSecs > 0
                ? plugin.getPluginConfig().getMessage("status-lag-ram")
                        .replace("{seconds}", String.valueOf(ramSecs))
                        .replace("{duration}", String.valueOf(ramDuration))
                : "";

        // A negative usage percent is shown as N/A instead of a number; used and max MB are
        // printed either way.
        double ramPercent = ram.getUsagePercent();
        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-ram")
                .replace("{used}", String.valueOf(ram.getUsedMb()))
                .replace("{max}", String.valueOf(ram.getMaxMb()))
                .replace("{percent}", ramPercent < 0 ? "N/A" : String.format("%.1f", ramPercent))
                + ramExtra);

        long minsEmpty = plugin.getEmptyServerMonitor().getMinutesEmpty();
        // A negative minute count means the empty-server timer is not running, so the line is left
        // out.
        if (minsEmpty >= 0) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-empty-timer")
                    .replace("{empty}", String.valueOf(minsEmpty))
                    .replace("{max}", String.valueOf(plugin.getPluginConfig().getEmptyMinutes())));
        }

        // The countdown branch needs both a pending restart and an active countdown. A pending
        // restart without an active countdown falls through to the postponed check.
        if (rm.isRestartPending() && cm.isActive()) {
            int remaining = cm.getSecondsRemaining();
            int total     = cm.getTotalSeconds();

            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-countdown-active")
                    .replace("{time}", MessageUtil.formatTime(remaining)));
            // The bar is 22 characters wide and indented by two spaces under the countdown line.
            MessageUtil.send(sender, "  " + buildProgressBar(remaining, total, 22));

        } else if (rm.isPostponed()) {
            // {attempt} shows the number of the next attempt, which is getPostponeAttempts() + 1.
            // For example, after two postponements it shows 3.
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-postponed")
                    .replace("{players}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                    .replace("{max}",     String.valueOf(plugin.getPluginConfig().getPlayerLimitMax()))
                    .replace("{retry}",   String.valueOf(plugin.getPluginConfig().getPlayerLimitRetryMinutes()))
                    .replace("{attempt}", String.valueOf(rm.getPostponeAttempts() + 1)));

        } else {
            showNextRestart(sender);
        }

        if (sender.hasPermission("calnovel.admin.precommand")) {
            List<String> cmds      = plugin.getPluginConfig().getPreRestartCommands();
            boolean      preEnabled = plugin.getPluginConfig().isPreRestartCommandsEnabled();
            // The summary is left out when the list is empty, whether or not the feature is
            // enabled. {plural} adds "s" for every count except 1.
            if (!cmds.isEmpty()) {
                String state = preEnabled ? "<aqua>enabled</aqua>" : "<dark_gray>disabled</dark_gray>";
                MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-pre-commands")
                        .replace("{state}",  state)
                        .replace("{count}",  String.valueOf(cmds.size()))
                        .replace("{plural}", cmds.size() == 1 ? "" : "s"));
            }
        }
    }

    private void handleNext(CommandSender sender) {
        if (!sender.hasPermission("calnovel.use")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }
        showNextRestart(sender);
    }

    /**
     * A null from the schedule manager means nothing is scheduled. The same-day check compares
     * against LocalDate.now() in the system default zone. For example, a restart today prints
     * "today at 04:00", and one on another day prints "Tue 04:00".
     */
    private void showNextRestart(CommandSender sender) {
        LocalDateTime next = plugin.getScheduleManager().getNextScheduledDateTime();

        if (next == null) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-no-scheduled"));
            return;
        }

        boolean isToday = next.toLocalDate().equals(LocalDate.now());
        String  label   = isToday
                ? "today at <aqua>" + next.format(TIME_FMT) + "</aqua>"
                : "<aqua>" + next.format(DATETIME_FMT) + "</aqua>";

        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("status-next-restart")
                .replace("{time}", label));
    }

    /**
     * The broadcast naming the sender goes out before triggerRestart is called, so it is sent
     * ahead of anything the restart itself does.
     */
    private void handleNow(CommandSender sender) {
        if (!sender.hasPermission("calnovel.admin.restart")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }
        MessageUtil.broadcast(plugin.getPluginConfig().getMessage("restart-forced")
                .replace("{player}", sender.getName()));
        plugin.getRestartManager().triggerRestart(RestartManager.RestartReason.MANUAL);
    }

    /**
     * Replies with no-restart-pending unless a restart is either pending or postponed. When
     * cancelRestart is called, this method sends no reply of its own.
     */
    private void handleCancel(CommandSender sender) {
        if (!sender.hasPermission("calnovel.admin.cancel")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }
        RestartManager rm = plugin.getRestartManager();
        if (!rm.isRestartPending() && !rm.isPostponed()) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-restart-pending"));
            return;
        }
        rm.cancelRestart();
    }

    /**
     * The warning appears only while a countdown is running. The config is reloaded before the
     * schedule manager is restarted, and the success message is read after the reload, so it comes
     * from the reloaded messages.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("calnovel.admin.reload")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }
        if (plugin.getRestartManager().isRestartPending() && plugin.getCountdownManager().isActive()) {
            MessageUtil.send(sender, "<yellow>[CalnoVel]</yellow> <white>Note: the active countdown will continue with the <aqua>previous</aqua> configuration.</white>");
        }
        plugin.getPluginConfig().reload();
        plugin.getScheduleManager().restart();
        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("reload-success"));
    }

    /**
     * Toggles the mode through the restart manager; this method sends no reply of its own.
     */
    private void handleMaintenance(CommandSender sender) {
        if (!sender.hasPermission("calnovel.admin.maintenance")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }
        plugin.getRestartManager().toggleMaintenanceMode();
    }

    /**
     * args already excludes the precommand word. No further argument, or "list", shows the list.
     * Any unknown action prints the usage message.
     */
    private void handlePrecommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("calnovel.admin.precommand")) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("no-permission"));
            return;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            handlePrecommandList(sender);
        } else {
            switch (args[0].toLowerCase()) {
                case "add"    -> handlePrecommandAdd(sender, args);
                case "remove" -> handlePrecommandRemove(sender, args);
                case "clear"  -> handlePrecommandClear(sender);
                default       -> sendPrecommandUsage(sender);
            }
        }
    }

    /**
     * Prints a header, the enabled state and delay, each command numbered from 1 or the empty
     * message, and then the hint line.
     */
    private void handlePrecommandList(CommandSender sender) {
        List<String> cmds      = plugin.getPluginConfig().getPreRestartCommands();
        boolean      enabled   = plugin.getPluginConfig().isPreRestartCommandsEnabled();
        int          delay     = plugin.getPluginConfig().getPreRestartDelaySeconds();

        String enabledState = enabled ? "<aqua>enabled</aqua>" : "<dark_gray>disabled</dark_gray>";
        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-list-header"));
        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-list-status")
                .replace("{state}", enabledState)
                .replace("{delay}", String.valueOf(delay)));

        if (cmds.isEmpty()) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-list-empty"));
        } else {
            // Entries are displayed 1-based, the same numbering that remove takes as input.
            for (int i = 0; i < cmds.size(); i++) {
                MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-list-entry")
                        .replace("{index}", String.valueOf(i + 1))
                        .replace("{command}", cmds.get(i)));
            }
        }

        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-list-hint"));
    }

    /**
     * Everything after "add" is rejoined with single spaces into one command string. A false
     * return from the config is reported as the command already existing.
     */
    private void handlePrecommandAdd(CommandSender sender, String[] args) {
        if (args.length < 2) { sendPrecommandUsage(sender); return; }
        String command = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        boolean added  = plugin.getPluginConfig().addPreRestartCommand(command);
        if (added) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-added")
                    .replace("{command}", command));
        } else {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-exists"));
        }
    }

    /**
     * The parsed index is passed to the config as typed, in the 1-based form the list shows. A
     * null return is reported as out of range, with the current list size shown as the maximum.
     * Non-numeric input is echoed back in the error message.
     */
    private void handlePrecommandRemove(CommandSender sender, String[] args) {
        if (args.length < 2) { sendPrecommandUsage(sender); return; }
        int index;
        try {
            index = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-invalid-number")
                    .replace("{input}", args[1]));
            return;
        }
        String removed = plugin.getPluginConfig().removePreRestartCommand(index);
        if (removed != null) {
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-removed")
                    .replace("{command}", removed));
        } else {
            int size = plugin.getPluginConfig().getPreRestartCommands().size();
            MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-out-of-range")
                    .replace("{max}", String.valueOf(size)));
        }
    }

    /**
     * The count is read before clearing, so the message reports how many commands were removed.
     * For example, 3 commands give {count}=3 and {plural}="s".
     */
    private void handlePrecommandClear(CommandSender sender) {
        int count = plugin.getPluginConfig().getPreRestartCommands().size();
        plugin.getPluginConfig().clearPreRestartCommands();
        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-cleared")
                .replace("{count}", String.valueOf(count))
                .replace("{plural}", count == 1 ? "" : "s"));
    }

    private void sendPrecommandUsage(CommandSender sender) {
        MessageUtil.send(sender, plugin.getPluginConfig().getMessage("precommand-usage"));
    }

    /**
     * The filled part is the elapsed fraction scaled to width, rounded, and clamped to [0, width].
     * For example, total 60, remaining 15 and width 22 give 45/60 × 22 = 16.5, which rounds to 17
     * filled and 5 empty. A total of zero or less returns an empty string, which avoids division
     * by zero.
     */
    private String buildProgressBar(int remaining, int total, int width) {
        if (total <= 0) return "";
        int filled = (int) Math.round((double)(total - remaining) / total * width);
        filled = Math.max(0, Math.min(filled, width));
        return plugin.getPluginConfig().getMessage("status-progress-bar")
                .replace("{filled}", "█".repeat(filled))
                .replace("{empty}",  "░".repeat(width - filled));
    }

    /**
     * Completes by prefix at three levels. Any other position or argument count returns an empty
     * list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(input))
                    .filter(s -> hasSubcommandPermission(sender, s))
                    .toList();
        }

        // All three aliases are recognised here even though only precommand is suggested at the
        // first level. Action names are not filtered by permission.
        if (args.length == 2 && (args[0].equalsIgnoreCase("precommand")
                || args[0].equalsIgnoreCase("pre")
                || args[0].equalsIgnoreCase("precmd"))) {
            String input = args[1].toLowerCase();
            return PRECOMMAND_SUBS.stream()
                    .filter(s -> s.startsWith(input))
                    .toList();
        }

        if (args.length == 3 && (args[0].equalsIgnoreCase("precommand")
                || args[0].equalsIgnoreCase("pre")
                || args[0].equalsIgnoreCase("precmd"))
                && args[1].equalsIgnoreCase("remove")) {
            // Index suggestions run from 1 to the current list size, matching the numbering that
            // list shows. args[2] is compared as typed, which does not matter for strings made
            // only of digits.
            int size = plugin.getPluginConfig().getPreRestartCommands().size();
            List<String> indices = new ArrayList<>(size);
            for (int i = 1; i <= size; i++) indices.add(String.valueOf(i));
            return indices.stream()
                    .filter(s -> s.startsWith(args[2]))
                    .toList();
        }

        return List.of();
    }

    /**
     * Maps each suggested subcommand to the same permission node its handler checks. Names without
     * a case return true, but only entries of SUBCOMMANDS ever reach this method.
     */
    private boolean hasSubcommandPermission(CommandSender sender, String sub) {
        return switch (sub) {
            case "help", "status", "next" -> sender.hasPermission("calnovel.use");
            case "now"         -> sender.hasPermission("calnovel.admin.restart");
            case "cancel"      -> sender.hasPermission("calnovel.admin.cancel");
            case "maintenance" -> sender.hasPermission("calnovel.admin.maintenance");
            case "precommand"  -> sender.hasPermission("calnovel.admin.precommand");
            case "reload"      -> sender.hasPermission("calnovel.admin.reload");
            default            -> true;
        };
    }
}
