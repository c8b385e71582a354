package dev.calnovel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;
import standin.StandInSender;

/**
 * Runs CalnoVel in the stand-in server, as the server loads it, with ticks advanced by hand.
 */
abstract class ServerTestBase {

    /** Applied before each test's own settings: no automatic trigger and a three-second countdown. */
    private static final Object[] QUIET = {
            "scheduled.enabled", false, "tps.enabled", false, "ram.enabled", false,
            "empty-server.enabled", false, "countdown.warnings", List.of(3, 2, 1)};

    @TempDir
    File plugins;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    ConsoleServer server;
    CalnoVel plugin;

    File configFile() {
        return new File(plugins, "CalnoVel/config.yml");
    }

    /** Writes config.yml (the shipped one on first use) with QUIET, then path/value pairs, set. */
    void writeConfig(Object... settings) throws IOException {
        File file = configFile();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = CalnoVel.class.getResourceAsStream("/config.yml")) {
                Files.copy(in, file.toPath());
            }
        }
        FileConfiguration config = FileConfiguration.load(file);
        for (int i = 0; i < QUIET.length; i += 2) config.set((String) QUIET[i], QUIET[i + 1]);
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(file);
    }

    void load() throws Exception {
        server = new ConsoleServer(new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (CalnoVel) server.load(CalnoVel.class.getClassLoader(), plugins);
    }

    void start(Object... settings) throws Exception {
        writeConfig(settings);
        load();
    }

    /** A limit of one player with one online, and a low TPS that triggers a restart on its first check. */
    void postponeWithOnePlayerOnline(int retryMinutes) throws Exception {
        start("tps.enabled", true, "tps.duration-seconds", 1, "player-limit.enabled", true,
                "player-limit.max-players", 1, "player-limit.retry-minutes", retryMinutes);
        server.join("player");
        run("tps 5");
        server.tick(20);
    }

    @AfterEach
    void stopServer() {
        if (server != null && !server.isStopped()) run("stop");
    }

    void run(String line) {
        server.run(server.console(), line);
    }

    void run(StandInSender sender, String line) {
        server.run(sender, line);
    }

    /** What the console received, as plain text. */
    String console() {
        return server.console().chatText();
    }

    /** Everything the server printed, the plug-in's log included. */
    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }
}
