// Stand-in for the Paper server: a console server, not a Minecraft server. It loads each plug-in jar in
// plugins/ by its plugin.yml, ticks at 20 a second and runs console lines on its main thread. Tests use
// it in-process: load a plug-in from the classpath, advance ticks by hand and run lines as any sender.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server {

    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final StandInSender console;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private double tps = 20.0;
    private boolean stopped = false;

    public ConsoleServer(PrintStream out) {
        this.out = out;
        this.console = new StandInSender("CONSOLE", out);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws InterruptedException {
        ConsoleServer server = new ConsoleServer(System.out);
        File folder = new File("plugins");
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                        ConsoleServer.class.getClassLoader());
                server.load(loader, folder);
            } catch (Exception e) {
                System.out.println("Could not load " + jar + ": " + e);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done. " + server.plugins.size() + " plug-in(s) enabled; type a line, or stop.");

        while (!server.stopped) {
            long nextTick = System.nanoTime() + 50_000_000L;
            for (String line; !server.stopped && (line = lines.poll()) != null; ) {
                try {
                    server.run(server.console, line);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            if (!server.stopped) server.tick(1);
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
        System.exit(0);
    }

    /**
     * Loads and enables the plug-in whose plugin.yml the loader finds. Its data folder is
     * pluginsFolder/name.
     */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) own.put(command.toString(), new PluginCommand());
        }
        // Only bare names are registered, so a later plug-in's command of the same name replaces
        // an earlier one; Paper also registers each command under a prefix of the plug-in's name.
        commands.putAll(own);
        plugin.init(new File(pluginsFolder, name), loader, logger(name), own);
        plugins.add(plugin);
        plugin.setEnabled(true);
        out.println("Enabled " + name);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (isLoggable(record)) out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Advances the main thread by a number of ticks. */
    public void tick(int count) {
        for (int i = 0; i < count && !stopped; i++) scheduler.tick();
    }

    public StandInSender console() {
        return console;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** A player with exactly these permissions comes online. */
    public StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = new StandInPlayer(name, Set.of(permissions), out);
        players.put(name, player);
        out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent());
        return player;
    }

    /** The player leaves; the quit event fires while it is still in the list. */
    public void quit(String name) {
        pluginManager.callEvent(new PlayerQuitEvent());
        players.remove(name);
        out.println(name + " left the game");
    }

    /** The completions that a command's tab completer gives; a trailing space is an empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs a line as the sender: a plug-in's command by its name, else one of the console's lines. */
    public void run(CommandSender sender, String line) {
        String trimmed = line.stripLeading().replaceFirst("^/", "");
        if (trimmed.isBlank()) return;
        String[] words = trimmed.split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        String rest = trimmed.substring(words[0].length()).stripLeading();
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command != null) {
            // Paper would first test the permission that plugin.yml gives the command; here any
            // sender runs it.
            command.execute(sender, words[0], args);
            return;
        }
        switch (words[0].toLowerCase()) {
            case "join" -> join(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "quit" -> quit(args[0]);
            case "as" -> run(players.get(args[0]), rest.substring(args[0].length()));
            case "tab" -> sender.sendMessage(Component.text(String.join(" ", tabComplete(sender, line.replaceFirst("^\\s*tab ", "")))));
            case "tps" -> {
                tps = Double.parseDouble(args[0]);
                out.println("TPS is now " + tps);
            }
            case "say" -> {
                Component message = Component.text("[Server] " + rest);
                for (Player player : players.values()) player.sendMessage(message);
                console.sendMessage(message);
            }
            case "stop", "restart" -> shutDown(words[0].toLowerCase());
            default -> sender.sendMessage(Component.text("Unknown command"));
        }
    }

    /** Disables every plug-in, says that the server stops or restarts, and ends the main loop. */
    private void shutDown(String how) {
        // A disabled plug-in's listeners stay registered here, unlike Paper, which also
        // unregisters them and disables plug-ins in reverse load order.
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
        }
        console.sendMessage(Component.text(how.equals("stop") ? "Stopping the server" : "Restarting the server"));
        stopped = true;
    }

    @Override
    public double[] getTPS() {
        // One fixed value, set by the tps line, stands for all three averages, unlike Paper, which
        // measures them from tick timing.
        return new double[]{tps, tps, tps};
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Always true, unlike Paper, which returns false for an unknown command.
        run(sender, commandLine);
        return true;
    }
}
