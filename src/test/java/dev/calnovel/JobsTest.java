/*
 * Each test starts the plug-in through ServerTestBase with the quiet defaults plus its own
 * settings. It then runs console or player commands and moves time forward with server.tick, where
 * 20 ticks make one second. The checks read the console's plain text, player chat and action bars,
 * or the saved config.yml. Tests that measure real time also call Thread.sleep before ticking,
 * since the monitors act only on a tick.
 */
package dev.calnovel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.WebhookReceiver;

/** One short test for each thing the plug-in does: its start, its commands, then its restarts and notices. */
class JobsTest extends ServerTestBase {

    /** A weekday two days ahead, so that a date change during the test does not make it today. */
    static final LocalDate LATER = LocalDate.now().plusDays(2);
    /**
     * Path/value pairs for writeConfig: one 04:00 entry whose days value is the enum name of that
     * weekday, such as "WEDNESDAY".
     */
    static final Object[] SCHEDULED_LATER = {"scheduled.enabled", true,
            "scheduled.restarts", List.of(Map.of("time", "04:00", "days", LATER.getDayOfWeek().name()))};
    /**
     * The form that the next-restart line prints: an English three-letter day and the time, for
     * example "Wed 04:00".
     */
    static final String LATER_LABEL = LATER.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)) + " 04:00";

    /**
     * Returns the first chat line whose plain text contains the text; orElseThrow fails the test
     * if there is none.
     */
    static Component lineWith(StandInPlayer player, String text) {
        return player.chat.stream()
                .filter(c -> PlainTextComponentSerializer.plainText().serialize(c).contains(text))
                .findFirst().orElseThrow();
    }

    @Test
    void startWritesDefaultConfigRegistersCommandsAndStopsSilently() throws Exception {
        // load without writeConfig leaves no file, so saveDefaultConfig writes it; its bytes must
        // equal the bundled resource exactly.
        load();
        try (InputStream shipped = CalnoVel.class.getResourceAsStream("/config.yml")) {
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(configFile().toPath()));
        }
        assertFalse(output().contains("WARNING"), output());
        run("sr status");
        run("nextrestart");
        assertTrue(console().contains("Next scheduled restart"));
        // Stopping mid-countdown runs onDisable, whose cancel stays silent because shuttingDown is
        // already set, so no "cancelled" line appears.
        run("sr now");
        run("stop");
        assertTrue(server.isStopped());
        assertFalse(console().contains("cancelled"), console());
    }

    @Test
    void helpListsPermittedCommandsWithClickActions() throws Exception {
        start();
        StandInPlayer user = server.join("user", "calnovel.use");
        StandInPlayer admin = server.join("admin", "calnovel.use", "calnovel.admin.precommand");
        StandInPlayer guest = server.join("guest");
        // An unknown subcommand shows help, listing only what the sender may run: /sr now needs a
        // permission this user lacks.
        run(user, "sr bogus");
        assertTrue(user.chatText().contains("/sr status"));
        assertFalse(user.chatText().contains("/sr now"));
        // Commands without arguments run on click; ones that take arguments are suggested with a
        // trailing space for typing.
        assertEquals(ClickEvent.runCommand("/sr status"), lineWith(user, "/sr status").clickEvent());
        run(admin, "sr help");
        assertEquals(ClickEvent.suggestCommand("/sr precommand "), lineWith(admin, "/sr precommand").clickEvent());
        run("sr");
        assertTrue(console().contains("/sr reload"));
        // A sender with no permission gets only the refusal line, not an empty help list.
        run(guest, "sr");
        assertEquals("[CalnoVel] You don't have permission to do that.", guest.chatText());
    }

    @Test
    void statusShowsStateCountdownAndPreCommands() throws Exception {
        start("pre-restart-commands.commands", List.of("say bye"));
        run("sr status");
        String idle = console();
        assertTrue(idle.contains("Maintenance: off"), idle);
        // With no lag simulated, the TPS reads 20.00; the 17.0 and 15.0 thresholds come from the
        // shipped config.
        assertTrue(idle.contains("TPS: 20.00 (warning below 17.0, restart below 15.0)"), idle);
        assertTrue(idle.contains("RAM: "), idle);
        // The empty-server counter is still shown when its monitor is off, as 0 of the shipped 10
        // minutes.
        assertTrue(idle.contains("Empty for: 0/10 minutes"), idle);
        assertTrue(idle.contains("No scheduled restart."), idle);
        assertTrue(idle.contains("Pre-restart commands: 1 command, enabled"), idle);
        run("sr now");
        run("sr status");
        // Right after "sr now" none of the 3 seconds has passed, so all 22 cells of the bar are
        // empty.
        assertTrue(console().contains("Restart in: 3 seconds"), console());
        assertTrue(console().contains("░".repeat(22)), console());
    }

    @Test
    void nextShowsTheNextScheduledRestart() throws Exception {
        start(SCHEDULED_LATER);
        run("sr next");
        run("nextrestart");
        // console() holds exactly the two identical lines, so both commands print the same single
        // line and nothing else.
        assertEquals(("Next scheduled restart: " + LATER_LABEL + "\n").repeat(2).strip(), console());
    }

    @Test
    void nowBroadcastsWhoForcedItAndRestartsAfterTheCountdown() throws Exception {
        start();
        StandInPlayer admin = server.join("admin", "calnovel.admin.restart", "calnovel.notify");
        run(admin, "sr now");
        assertTrue(admin.chatText().contains("admin forced a server restart."));
        // 80 ticks are 4 seconds: the server is still up after 79 and stopped on the 80th.
        server.tick(79);
        assertFalse(server.isStopped());
        server.tick(1);
        assertTrue(server.isStopped());
        // The last broadcast comes just before the restart command's own output.
        assertTrue(console().endsWith("The server is restarting now!\nRestarting the server"), console());
    }

    @Test
    void cancelStopsTheCountdownOrSaysNothingIsPending() throws Exception {
        start();
        // With nothing pending, cancel only reports that.
        run("sr cancel");
        assertTrue(console().contains("There is no restart pending."));
        run("sr now");
        server.tick(20);
        run("sr cancel");
        // 200 more ticks go well past when the 3-second countdown would have ended.
        server.tick(200);
        assertFalse(server.isStopped());
        assertTrue(console().endsWith("The restart has been cancelled."), console());
    }

    @Test
    void reloadReadsConfigFromDiskAndNotesTheRunningCountdown() throws Exception {
        start();
        run("sr now");
        // The file changes on disk during the countdown; only "sr reload" reads it.
        writeConfig(SCHEDULED_LATER);
        run("sr reload");
        run("sr next");
        assertTrue(console().contains("the active countdown will continue with the previous configuration"));
        // The reloaded schedule is in use at once, while the running countdown keeps its old
        // settings.
        assertTrue(console().endsWith("Configuration reloaded.\nNext scheduled restart: " + LATER_LABEL), console());
    }

    @Test
    void maintenanceBlocksAutomaticRestartsButNotManualOnes() throws Exception {
        // One second of low TPS would be enough to trigger.
        start("tps.enabled", true, "tps.duration-seconds", 1);
        run("sr maintenance");
        assertTrue(console().contains("Maintenance mode enabled."));
        run("tps 5");
        // 100 ticks are 5 seconds at TPS 5, yet maintenance keeps the automatic restart from
        // starting.
        server.tick(100);
        assertFalse(plugin.getRestartManager().isRestartPending());
        run("sr now");
        server.tick(1);
        assertTrue(console().contains("The server restarts in 3 seconds. Reason: Manual restart"));
        run("sr maintenance");
        assertTrue(console().contains("Maintenance mode disabled."));
    }

    @Test
    void precommandAddsListsRemovesAndClearsAndSavesEachChange() throws Exception {
        start();
        // Both aliases work; the leading slash is stripped before storing, as the removal message
        // shows.
        run("sr precommand add /say Bye all");
        run("sr pre add save-all");
        // Numbers are 1-based, so 1 removes the first command added.
        run("sr precmd remove 1");
        run("sr precommand list");
        assertTrue(console().contains("Added pre-restart command: /say Bye all"));
        assertTrue(console().contains("Removed pre-restart command: say Bye all"));
        assertTrue(console().contains("1. save-all"));
        // Every change is saved to config.yml, not just held in memory.
        assertEquals(List.of("save-all"),
                FileConfiguration.load(configFile()).getStringList("pre-restart-commands.commands"));
        run("sr precommand clear");
        // The count takes the singular "command" for one.
        assertTrue(console().endsWith("Cleared 1 pre-restart command."));
        assertEquals(List.of(), FileConfiguration.load(configFile()).getStringList("pre-restart-commands.commands"));
    }

    @Test
    void tabCompletesPermittedSubcommandsActionsAndNumbers() throws Exception {
        start("pre-restart-commands.commands", List.of("a", "b"));
        StandInPlayer user = server.join("user", "calnovel.use");
        // The console, holding every permission, gets all eight subcommands in this order; the
        // user only gets the three it may run.
        assertEquals(List.of("help", "status", "next", "now", "cancel", "reload", "maintenance", "precommand"),
                server.tabComplete(server.console(), "sr "));
        assertEquals(List.of("help", "status", "next"), server.tabComplete(user, "sr "));
        // Completions are filtered by the typed prefix.
        assertEquals(List.of("reload"), server.tabComplete(server.console(), "sr re"));
        assertEquals(List.of("list", "add", "remove", "clear"), server.tabComplete(server.console(), "sr pre "));
        // remove completes the numbers 1 to n, here for two stored commands.
        assertEquals(List.of("1", "2"), server.tabComplete(server.console(), "sr precommand remove "));
    }

    @Test
    void scheduledEntryRestartsAtItsMinute() throws Exception {
        // This minute and the next, so that the first poll matches whenever the minute turns.
        LocalTime now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        // Two daily entries, this minute and the next, so one of them matches whenever the first
        // check runs.
        start("scheduled.enabled", true, "scheduled.restarts", List.of(
                Map.of("time", now.toString(), "days", "daily"),
                Map.of("time", now.plusMinutes(1).toString(), "days", "daily")));
        // Nothing is pending after 199 ticks and the restart is announced by 201, so the first
        // schedule check falls on tick 200 or 201.
        server.tick(199);
        assertFalse(plugin.getRestartManager().isRestartPending());
        server.tick(2);
        assertTrue(console().contains("The server restarts in 3 seconds. Reason: Scheduled restart"), console());
    }

    @Test
    void countdownWarnsRunsPreCommandsThenDispatchesTheRestart() throws Exception {
        // delay-after-seconds is the pause between the pre-restart commands and the restart
        // command.
        start("pre-restart-commands.commands", List.of("say Bye"), "pre-restart-commands.delay-after-seconds", 1);
        StandInPlayer player = server.join("player", "calnovel.notify");
        run("sr now");
        server.tick(20);
        // The first action-bar message shows the full 3 seconds and the reason.
        assertEquals("Restart in 3 seconds (Manual restart)",
                PlainTextComponentSerializer.plainText().serialize(player.actionBar.get(0)));
        server.tick(79);
        assertFalse(server.isStopped());
        server.tick(1);
        assertTrue(server.isStopped());
        // The order is the warnings, the final broadcast, the pre-restart command's output, then
        // the restart itself.
        assertTrue(console().endsWith(String.join("\n",
                "[CalnoVel] The server restarts in 3 seconds. Reason: Manual restart",
                "[CalnoVel] The server restarts in 2 seconds. Reason: Manual restart",
                "[CalnoVel] The server restarts in 1 second. Reason: Manual restart",
                "[CalnoVel] The server is restarting now!",
                "[Server] Bye",
                "Restarting the server")), console());
        // The "say" pre-command also reaches player chat.
        assertTrue(player.chatText().contains("[Server] Bye"));
    }

    @Test
    void lowTpsWarnsThenRestartsAfterTheDuration() throws Exception {
        start("tps.enabled", true, "tps.duration-seconds", 3);
        StandInPlayer player = server.join("player", "calnovel.notify");
        // 16 lies between the restart threshold of 15 and the warning threshold of 17, so it only
        // warns.
        run("tps 16");
        server.tick(20);
        assertTrue(player.chatText().contains("Warning: TPS has dropped to 16.0."));
        assertEquals("Low TPS: 16.0", PlainTextComponentSerializer.plainText().serialize(player.actionBar.get(0)));
        run("tps 10");
        // 40 ticks are 2 seconds below 15, short of the 3-second duration, so nothing is pending
        // yet.
        server.tick(40);
        assertFalse(plugin.getRestartManager().isRestartPending());
        // 21 more ticks pass the third second and the restart starts.
        server.tick(21);
        assertTrue(console().contains("Reason: Low TPS"), console());
    }

    @Test
    void highRamWarnsThenRestartsAfterTheDuration() throws Exception {
        // The tests run with a 256 MB heap, so more than 1 % of it is always in use.
        start("ram.enabled", true, "ram.warning-threshold-percent", 1, "ram.restart-threshold-percent", 100);
        server.tick(100);
        assertTrue(console().matches("(?s).*Warning: RAM usage is at [0-9.]+%\\..*"), console());
        // Warning at 0 % and restart at 1 % mean any heap use counts as high, for 5 seconds.
        writeConfig("ram.enabled", true, "ram.warning-threshold-percent", 0,
                "ram.restart-threshold-percent", 1, "ram.duration-seconds", 5);
        run("sr reload");
        server.tick(100);
        // The sleep lets more than the 5 seconds pass in real time; since checks act only on
        // ticks, nothing is pending until the 101 ticks that follow.
        Thread.sleep(5_100);
        assertFalse(plugin.getRestartManager().isRestartPending());
        server.tick(101);
        assertTrue(console().contains("Reason: High RAM usage"), console());
    }

    @Test
    void emptyServerRestartsAfterTheConfiguredMinutesAndAJoinResetsIt() throws Exception {
        start("empty-server.enabled", true, "empty-server.empty-minutes", 1);
        server.join("player");
        run("sr status");
        // With a player online, status leaves out the "Empty for" line entirely.
        assertFalse(console().contains("Empty for"));
        server.quit("player");
        server.tick(1);
        // The empty minute is counted in real time, so the test sleeps past it, then ticks so a
        // check sees it.
        Thread.sleep(60_500);
        server.tick(600);
        assertTrue(console().contains("Reason: Empty server"), console());
    }

    @Test
    void playerLimitPostponesRetriesAndGoesAheadBelowTheLimit() throws Exception {
        postponeWithOnePlayerOnline(1);
        assertTrue(console().contains("Restart postponed: 1/1 players online. Retrying in 1 minutes."));
        // 1200 ticks are one minute, the retry interval; one player is still online, so this is
        // attempt 1 and still postponed.
        server.tick(1200);
        assertTrue(console().contains("Restart still postponed: 1/1 players online (attempt 1)."));
        assertFalse(plugin.getRestartManager().isRestartPending());
        server.quit("player");
        // Once the player has left, the next retry goes ahead with the original trigger's reason,
        // Low TPS.
        server.tick(1201);
        assertTrue(console().contains("The server restarts in 3 seconds. Reason: Low TPS"), console());
    }

    @Test
    void discordPostsAnEmbedToTheWebhook() throws Exception {
        WebhookReceiver receiver = new WebhookReceiver(0);
        try {
            start("discord.enabled", true, "discord.webhook-url", receiver.url(),
                    "discord.avatar-url", "http://127.0.0.1/a.png");
            run("sr now");
            // Key order follows send's build order; placeholders are already filled in, and the
            // newline in the template is escaped as \n in JSON.
            assertEquals("{\"username\":\"CalnoVel\",\"avatar_url\":\"http://127.0.0.1/a.png\",\"embeds\":[{"
                            + "\"title\":\"⚡  Server Restart Scheduled\","
                            + "\"description\":\"**Reason:** Manual restart\\n**Restarting in:** 3 seconds\","
                            + "\"color\":16106496,\"footer\":{\"text\":\"Jordan • CalnoVel\"}}]}",
                    receiver.bodies.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the receiver closes even when an assertion fails.
            receiver.stop();
        }
    }
}
