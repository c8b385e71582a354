/*
 * These tests use the same harness as the job tests but check the edge cases: config validation
 * and clamping, fallback defaults, the permission check on every command, argument errors,
 * postponement interplay, monitor counters, time formatting and webhook failure logging. Most
 * drive the plug-in through commands and ticks, and a few call MessageUtil or PluginConfig
 * directly.
 */
package dev.calnovel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnovel.config.PluginConfig;
import dev.calnovel.config.ScheduledEntry;
import dev.calnovel.util.MessageUtil;

import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.WebhookReceiver;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends ServerTestBase {

    /**
     * Counts literal occurrences: with limit -1 trailing empty pieces stay, so "aXbX" split on "X"
     * gives three pieces and a count of 2.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void configParsingSkipsBadEntriesClampsValuesAndWarns() throws Exception {
        // Day names are trimmed and case-insensitive; "4:00" fails for its one-digit hour, and
        // entries without a time are skipped.
        start("scheduled.enabled", true, "scheduled.restarts", List.of(
                        Map.of("time", "06:00", "days", List.of("tue", " Friday ")),
                        Map.of("time", "05:00", "days", "MON"),
                        Map.of("time", "07:00", "days", List.of("nope")),
                        Map.of("time", "08:00", "days", "someday"),
                        Map.of("time", "4:00"),
                        Map.of("days", "daily")),
                "countdown.warnings", List.of(10, 60, 10, 0, 300),
                "tps.duration-seconds", 0, "ram.duration-seconds", 2, "player-limit.retry-minutes", 0,
                "pre-restart-commands.delay-after-seconds", -3, "restart-command", " ");
        PluginConfig config = plugin.getPluginConfig();
        // Entries come back sorted by time regardless of input order. The 07:00 list holding only
        // an unknown day ends up with every day, while the 08:00 entry, an unknown single day, is
        // dropped.
        assertEquals(List.of(
                new ScheduledEntry(LocalTime.of(5, 0), Set.of(DayOfWeek.MONDAY)),
                new ScheduledEntry(LocalTime.of(6, 0), Set.of(DayOfWeek.TUESDAY, DayOfWeek.FRIDAY)),
                new ScheduledEntry(LocalTime.of(7, 0), EnumSet.allOf(DayOfWeek.class))),
                config.getScheduledEntries());
        // Duplicates and non-positive values are dropped and the rest sorted descending: [10, 60,
        // 10, 0, 300] becomes [300, 60, 10].
        assertEquals(List.of(300, 60, 10), config.getCountdownWarnings());
        // Clamped: TPS duration 0 becomes 1, RAM 2 becomes 5, retry 0 becomes 1 and a negative
        // delay becomes 0.
        assertEquals(List.of(1, 5, 1, 0), List.of(config.getTpsDurationSeconds(), config.getRamDurationSeconds(),
                config.getPlayerLimitRetryMinutes(), config.getPreRestartDelaySeconds()));
        // A blank restart command falls back to "restart" with a warning.
        assertEquals("restart", config.getRestartCommand());
        for (String warning : List.of("Unknown day 'nope'", "No valid days for entry '08:00'",
                "Invalid time format '4:00'", "Scheduled entry missing 'time'", "restart-command is blank")) {
            assertTrue(output().contains(warning), warning);
        }
    }

    @Test
    void noPositiveCountdownWarningRestartsAtOnce() throws Exception {
        // All warnings are non-positive, so the list is empty, and "sr now" announces the restart
        // at once and stops within 20 ticks.
        start("countdown.warnings", List.of(0, -5));
        assertTrue(output().contains("countdown.warnings is empty"));
        run("sr now");
        assertTrue(console().endsWith("The server is restarting now!"), console());
        server.tick(20);
        assertTrue(server.isStopped());
    }

    @Test
    void brokenConfigOnReloadKeepsThePreviousSettings() throws Exception {
        start();
        // Unparsable YAML; the reload must fail and log rather than leave the plug-in broken.
        Files.writeString(configFile().toPath(), "messages: [");
        run("sr reload");
        assertTrue(output().contains("Failed to reload config.yml"));
        run("sr cancel");
        // Commands still answer normally after the failed reload, and nothing was started.
        assertTrue(console().endsWith("There is no restart pending."), console());
    }

    @Test
    void everyCommandChecksItsPermission() throws Exception {
        start();
        StandInPlayer guest = server.join("guest");
        List<String> lines = List.of("sr", "sr status", "sr next", "nextrestart", "sr now", "sr cancel",
                "sr reload", "sr maintenance", "sr precommand list");
        for (String line : lines) run(guest, line);
        // Each of the nine lines yields exactly one refusal and no other chat, and none of them
        // starts a restart.
        assertEquals(lines.size(), count(guest.chatText(), "You don't have permission to do that."));
        assertEquals(lines.size(), guest.chat.size());
        assertFalse(plugin.getRestartManager().isRestartPending());
    }

    @Test
    void precommandRejectsMissingBadAndDuplicateArguments() throws Exception {
        start("pre-restart-commands.commands", List.of("say hi"));
        // A missing argument or unknown action prints the usage line.
        for (String line : List.of("sr precommand add", "sr precommand remove", "sr precommand bogus")) {
            run(line);
            assertTrue(console().endsWith("Usage: /sr precommand [list | add command… | remove number | clear]"), line);
        }
        run("sr precommand remove x");
        assertTrue(console().endsWith("'x' is not a number."));
        run("sr precommand remove 2");
        // Out-of-range numbers on either side, 2 or 0, name the valid range of the one-command
        // list.
        assertTrue(console().endsWith("No command with that number. Pick 1 to 1."));
        run("sr precommand remove 0");
        assertTrue(console().endsWith("No command with that number. Pick 1 to 1."));
        // The slash is stripped before the duplicate check, so "/say hi" matches the stored "say
        // hi".
        run("sr precommand add /say hi");
        assertTrue(console().endsWith("That command is already in the list."));
        assertEquals(List.of("say hi"), plugin.getPluginConfig().getPreRestartCommands());
    }

    @Test
    void playerLimitStatusMaintenanceCancelAndManualBypass() throws Exception {
        postponeWithOnePlayerOnline(5);
        run("sr status");
        assertTrue(console().contains("Restart postponed: 1/1 players online, retry every 5 minutes (attempt 1)"));
        // Maintenance supersedes a pending postponement.
        run("sr maintenance");
        assertFalse(plugin.getRestartManager().isPostponed());
        run("sr maintenance");
        // Once the TPS monitor's cooldown has passed, it triggers again and is postponed again.
        server.tick(1220);
        assertTrue(plugin.getRestartManager().isPostponed());
        // TPS back at 20 keeps the monitor from triggering again once the postponement is
        // cancelled.
        run("tps 20");
        run("sr cancel");
        assertTrue(console().endsWith("The postponed restart has been cancelled."), console());
        // 6000 ticks are 5 minutes, a full retry interval, and still nothing restarts.
        server.tick(6000);
        assertFalse(plugin.getRestartManager().isRestartPending());
        // A manual restart goes ahead even with the player limit reached.
        run("sr now");
        server.tick(1);
        assertTrue(console().endsWith("The server restarts in 3 seconds. Reason: Manual restart"), console());
    }

    @Test
    void tpsWarningCooldownLagCounterAndRecovery() throws Exception {
        start("tps.enabled", true, "tps.duration-seconds", 3);
        run("tps 16");
        // The warning repeats on a cooldown: one after 1219 ticks, a second exactly at tick 1220.
        server.tick(1219);
        assertEquals(1, count(console(), "TPS has dropped"));
        server.tick(1);
        assertEquals(2, count(console(), "TPS has dropped"));
        run("tps 10");
        server.tick(40);
        run("sr status");
        // 40 ticks at TPS 10 count 2 of the 3 seconds.
        assertTrue(console().contains("TPS: 10.00 (warning below 17.0, restart below 15.0) low for 2/3s"), console());
        // Recovering for a second resets the counter, so after another 2 low seconds nothing is
        // pending, and one more second triggers.
        run("tps 20");
        server.tick(20);
        run("tps 10");
        server.tick(40);
        assertFalse(plugin.getRestartManager().isRestartPending());
        server.tick(20);
        assertTrue(plugin.getRestartManager().isRestartPending());
    }

    @Test
    void formatTimeAndProgressBar() throws Exception {
        // Zero and negative give "now"; minutes are not rolled into hours, so 3725 is "62 minutes
        // 5 seconds".
        assertEquals(List.of("now", "now", "1 second", "59 seconds", "1 minute", "1 minute 1 second",
                        "2 minutes 30 seconds", "62 minutes 5 seconds"),
                List.of(-5, 0, 1, 59, 60, 61, 150, 3725).stream().map(MessageUtil::formatTime).toList());
        start("countdown.warnings", List.of(2, 1));
        run("sr now");
        Thread.sleep(1_100);
        run("sr status");
        // A 2-second countdown with 1.1 seconds elapsed in real time leaves 1 second, half done,
        // so 11 of 22 cells are filled.
        assertTrue(console().contains("Restart in: 1 second\n  " + "█".repeat(11) + "░".repeat(11)), console());
    }

    @Test
    void discordSkipsSwitchedOffNoticesUsesMaintenanceEmbedsAndLogsFailures() throws Exception {
        WebhookReceiver receiver = new WebhookReceiver(0);
        try {
            // The restart-triggered notice is switched off while others stay on.
            start("discord.enabled", true, "discord.webhook-url", receiver.url(),
                    "discord.notify.restart-triggered", false);
            run("sr now");
            run("sr cancel");
            run("sr maintenance");
            String first = receiver.bodies.poll(10, TimeUnit.SECONDS);
            String second = receiver.bodies.poll(10, TimeUnit.SECONDS);
            // Only the cancel and maintenance posts arrive; their arrival order is not relied on,
            // so both are checked together.
            String both = first + second;
            assertFalse(both.contains("Server Restart Scheduled"), both);
            assertTrue(both.contains("\"title\":\"✅  Restart Cancelled\""), both);
            assertTrue(both.contains("\"title\":\"🔧  Maintenance Mode Enabled\""), both);
            assertTrue(both.contains("\"color\":10181046"), both);
        } finally {
            receiver.stop();
        }
        // Nothing listens on port 1, so the post fails; discord.enabled stays true from the file
        // written above.
        writeConfig("discord.webhook-url", "http://127.0.0.1:1/webhook", "discord.notify.restart-triggered", true);
        run("sr reload");
        run("sr now");
        server.tick(1);
        assertTrue(console().endsWith("Reason: Manual restart"));
        // The failure is logged asynchronously, so the test polls for up to 100 times 100 ms.
        for (int i = 0; i < 100 && !output().contains("Discord webhook failed"); i++) Thread.sleep(100);
        assertTrue(output().contains("Discord webhook failed"), output());
    }
}
