package dev.calnovel;

import dev.calnovel.command.CalnoVelCommand;
import dev.calnovel.config.PluginConfig;
import dev.calnovel.manager.CountdownManager;
import dev.calnovel.manager.RestartManager;
import dev.calnovel.manager.ScheduleManager;
import dev.calnovel.monitor.EmptyServerMonitor;
import dev.calnovel.monitor.RamMonitor;
import dev.calnovel.monitor.TpsMonitor;
import dev.calnovel.util.DiscordNotifier;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point.
 *
 * <p>On enable the default config.yml is written if missing, every manager and
 * monitor is created, the schedule and the three monitors are started and
 * {@code /sr} and {@code /nextrestart} are registered. On disable all of them
 * are stopped again.</p>
 */
public class CalnoVel extends JavaPlugin {

    private PluginConfig       pluginConfig;
    private CountdownManager   countdownManager;
    private RestartManager     restartManager;
    private ScheduleManager    scheduleManager;
    private TpsMonitor         tpsMonitor;
    private RamMonitor         ramMonitor;
    private EmptyServerMonitor emptyServerMonitor;
    private DiscordNotifier    discordNotifier;

    /** True from the start of onDisable, so cancelling during shutdown stays silent. */
    private boolean shuttingDown = false;

    // ── Lifecycle ──────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        saveDefaultConfig();

        pluginConfig       = new PluginConfig(this);
        countdownManager   = new CountdownManager(this);
        restartManager     = new RestartManager(this, countdownManager);
        scheduleManager    = new ScheduleManager(this);
        tpsMonitor         = new TpsMonitor(this);
        ramMonitor         = new RamMonitor(this);
        emptyServerMonitor = new EmptyServerMonitor(this);
        discordNotifier    = new DiscordNotifier(this);

        scheduleManager.start();
        tpsMonitor.start();
        ramMonitor.start();
        emptyServerMonitor.start();

        CalnoVelCommand command = new CalnoVelCommand(this);
        getCommand("sr").setExecutor(command);
        getCommand("sr").setTabCompleter(command);
        // /nextrestart is the same as /sr next.
        getCommand("nextrestart").setExecutor((sender, cmd, label, args) ->
                command.onCommand(sender, cmd, label, new String[]{"next"}));
    }

    @Override
    public void onDisable() {
        shuttingDown = true;
        // Neither broadcasts nor notifies Discord while shutting down.
        restartManager.cancelRestart();
        restartManager.shutdownCleanup();
        scheduleManager.stop();
        tpsMonitor.stop();
        ramMonitor.stop();
        emptyServerMonitor.stop();
    }

    // ── Accessors ──────────────────────────────────────────────────────

    public boolean            isShuttingDown()        { return shuttingDown; }
    public PluginConfig       getPluginConfig()       { return pluginConfig; }
    public CountdownManager   getCountdownManager()   { return countdownManager; }
    public RestartManager     getRestartManager()     { return restartManager; }
    public ScheduleManager    getScheduleManager()    { return scheduleManager; }
    public TpsMonitor         getTpsMonitor()         { return tpsMonitor; }
    public RamMonitor         getRamMonitor()         { return ramMonitor; }
    public EmptyServerMonitor getEmptyServerMonitor() { return emptyServerMonitor; }
    public DiscordNotifier    getDiscordNotifier()    { return discordNotifier; }
}
