/*
 * Loads the plugin's YAML configuration into cached fields and exposes them through getters, so
 * runtime code never reads the file directly. The constructor and reload() both run
 * loadInternal(), which reads each section in turn, clamps or defaults bad values, and finishes
 * with validateConfig(), which only logs warnings. Scheduled entries are parsed from maps into
 * time-sorted ScheduledEntry records, with parseDays and parseSingleDay turning the days field
 * into weekday sets. The pre-restart command list is the one setting that can change at runtime:
 * its mutators edit the cached list and then write it back to the file through
 * persistPreRestartCommands().
 */
package dev.calnovel.config;

import dev.calnovel.CalnoVel;
import dev.calnovel.manager.RestartManager;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration manager.
 *
 * <p>All configuration is loaded ONCE on construction and after explicit
 * calls to {@link #reload()}.  All getters read from cached fields — no disk
 * I/O during normal operation.
 */
public class PluginConfig {

    /**
     * Compared against the file's config-version in loadInternal; an older value only logs a
     * warning and nothing is migrated.
     */
    private static final int CURRENT_CONFIG_VERSION = 1;

    /**
     * Supplies the FileConfiguration, the logger and saveConfig; every load and persist goes
     * through it.
     */
    private final CalnoVel plugin;

    // ── Scheduled restarts ────────────────────────────────────────────────
    private boolean             scheduledEnabled;
    /**
     * Replaced by a new list on each load and sorted ascending by time; the getter hands out this
     * same mutable list.
     */
    private List<ScheduledEntry> scheduledEntries;

    // ── TPS-based restarts ────────────────────────────────────────────────
    private boolean tpsEnabled;
    /**
     * Neither TPS threshold is clamped; validateConfig only warns when restart is not below
     * warning.
     */
    private double  tpsWarningThreshold;
    private double  tpsRestartThreshold;
    /**
     * Clamped to at least 1 second, so a configured 0 or negative becomes 1.
     */
    private int     tpsDurationSeconds;

    // ── RAM-based restarts ────────────────────────────────────────────────
    private boolean ramEnabled;
    /**
     * Percent thresholds are stored as read; validateConfig warns about ordering and about a
     * restart value outside 1 to 100.
     */
    private int     ramWarningThresholdPercent;
    private int     ramRestartThresholdPercent;
    /**
     * Clamped to at least 5 seconds.
     */
    private int     ramDurationSeconds;

    // ── Empty-server restarts ─────────────────────────────────────────────
    private boolean emptyServerEnabled;
    /**
     * Clamped to at least 1 minute.
     */
    private int     emptyMinutes;

    // ── Player-limit restrictions ─────────────────────────────────────────
    private boolean playerLimitEnabled;
    /**
     * Clamped to at least 0; 0 is accepted but triggers a warning when the player limit is
     * enabled.
     */
    private int     playerLimitMax;
    /**
     * Clamped to at least 1 minute.
     */
    private int     playerLimitRetryMinutes;
    private boolean playerLimitNotify;

    // ── Countdown ─────────────────────────────────────────────────────────
    private List<Integer> countdownWarnings;

    // ── Restart command ───────────────────────────────────────────────────
    private String  restartCommand;

    // ── Action-bar countdown ──────────────────────────────────────────────
    private boolean actionBarEnabled;

    // ── Pre-restart commands ──────────────────────────────────────────────
    /** Master on/off for the pre-restart command system (commands + delay). */
    private boolean      preRestartCommandsEnabled;
    /** Mutable list of commands fired (in order) before the restart delay. */
    private List<String> preRestartCommands;
    /** Delay in seconds between firing the commands and calling restart. */
    private int          preRestartDelaySeconds;

    // ── Discord ───────────────────────────────────────────────────────────
    private boolean           discordEnabled;
    private String            discordWebhookUrl;
    private String            discordUsername;
    private String            discordAvatarUrl;
    private String            discordFooter;
    /**
     * Keyed by notify event name; cleared and refilled on each load, with unknown keys treated as
     * enabled by isDiscordNotifyEnabled.
     */
    private final Map<String, Boolean>  discordNotifyFlags    = new HashMap<>();
    private final Map<String, Integer>  discordColors         = new HashMap<>();
    private final Map<String, String>   discordEmbedTitles    = new HashMap<>();
    /**
     * Filled from discord.embeds first and then topped up by setEmbedDefault, so every built-in
     * key has a title and description.
     */
    private final Map<String, String>   discordEmbedDescriptions = new HashMap<>();

    // ── Messages cache ────────────────────────────────────────────────────
    private final Map<String, String> messageCache = new HashMap<>();
    /**
     * Keys come straight from the reasons section; getReason maps each RestartReason to one of
     * these keys.
     */
    private final Map<String, String> reasonCache  = new HashMap<>();

    public PluginConfig(CalnoVel plugin) {
        this.plugin = plugin;
        // Loading here means every getter returns populated values as soon as the object exists.
        load();
    }

    // ── Load / Reload ─────────────────────────────────────────────────────

    public void reload() {
        // reloadConfig re-reads the file from disk; load() then rebuilds the caches from the fresh
        // copy.
        try {
            plugin.reloadConfig();
            load();
        } catch (Exception e) {
            // load() catches its own exceptions, so only a failure inside reloadConfig reaches
            // here, and in that case load() never runs and the old cached values stay.
            plugin.getLogger().severe("Failed to reload config.yml: " + e.getMessage());
            plugin.getLogger().severe("Plugin will continue with the previous configuration.");
        }
    }

    private void load() {
        try {
            // Sections are assigned one after another, so an exception partway through leaves
            // earlier sections updated and later fields with whatever they held before.
            loadInternal();
        } catch (Exception e) {
            plugin.getLogger().severe("Error while parsing config.yml: " + e.getMessage());
            plugin.getLogger().severe("Some settings may use their defaults. Consider regenerating config.yml.");
        }
    }

    private void loadInternal() {
        // This is the in-memory configuration; only reload() forces a fresh read from disk before
        // it.
        FileConfiguration cfg = plugin.getConfig();

        // A missing key reads as the current version, so only an explicit older value triggers the
        // warning.
        int version = cfg.getInt("config-version", CURRENT_CONFIG_VERSION);
        // A newer version number passes silently; only a smaller one warns.
        if (version < CURRENT_CONFIG_VERSION) {
            plugin.getLogger().warning(
                    "Your config.yml is outdated (v" + version + ", expected v" + CURRENT_CONFIG_VERSION + ")."
                  + " Delete it and restart to regenerate.");
        }

        // ── Scheduled ────────────────────────────────────────────────────
        scheduledEnabled = cfg.getBoolean("scheduled.enabled", true);
        // A new list rather than clear(), so a list returned earlier by getScheduledEntries keeps
        // its old contents.
        scheduledEntries = new ArrayList<>();

        List<Map<?, ?>> restartsList = cfg.getMapList("scheduled.restarts");
        for (Map<?, ?> entry : restartsList) {
            // The null default keeps a missing time as null; a non-string value is converted with
            // its toString.
            String timeStr = Objects.toString(entry.get("time"), null);
            if (timeStr == null) {
                plugin.getLogger().warning("Scheduled entry missing 'time'. Skipping.");
                continue;
            }
            LocalTime time;
            try {
                // Uses the ISO local time format, so "03:00" and "03:00:30" parse while "3:00"
                // throws and the entry is skipped.
                time = LocalTime.parse(timeStr);
            } catch (DateTimeParseException e) {
                plugin.getLogger().warning("Invalid time format '" + timeStr + "' — expected HH:mm. Skipping.");
                continue;
            }
            Set<DayOfWeek> days = parseDays(entry.get("days"), timeStr);
            // Only a single unrecognised day string yields an empty set here; every other path in
            // parseDays returns at least one day.
            if (days.isEmpty()) {
                plugin.getLogger().warning("No valid days for entry '" + timeStr + "'. Skipping.");
                continue;
            }
            scheduledEntries.add(new ScheduledEntry(time, days));
        }
        // List.sort is stable, so entries with the same time keep their file order.
        scheduledEntries.sort(Comparator.comparing(ScheduledEntry::time));

        // ── TPS ──────────────────────────────────────────────────────────
        tpsEnabled            = cfg.getBoolean("tps.enabled", true);
        tpsWarningThreshold   = cfg.getDouble ("tps.warning-threshold", 17.0);
        tpsRestartThreshold   = cfg.getDouble ("tps.restart-threshold", 15.0);
        // Example: duration-seconds 0 gives max(1, 0) = 1.
        tpsDurationSeconds    = Math.max(1, cfg.getInt("tps.duration-seconds", 60));

        // ── RAM ──────────────────────────────────────────────────────────
        ramEnabled            = cfg.getBoolean("ram.enabled", true);
        ramWarningThresholdPercent = cfg.getInt("ram.warning-threshold-percent", 80);
        ramRestartThresholdPercent = cfg.getInt("ram.restart-threshold-percent", 90);
        // Example: duration-seconds 2 gives max(5, 2) = 5.
        ramDurationSeconds    = Math.max(5, cfg.getInt("ram.duration-seconds", 120));

        // ── Empty server ──────────────────────────────────────────────────
        emptyServerEnabled    = cfg.getBoolean("empty-server.enabled", true);
        emptyMinutes          = Math.max(1, cfg.getInt("empty-server.empty-minutes", 10));

        // ── Player-limit ──────────────────────────────────────────────────
        playerLimitEnabled      = cfg.getBoolean("player-limit.enabled", false);
        // Example: max-players -3 gives 0, which validateConfig then flags.
        playerLimitMax          = Math.max(0, cfg.getInt("player-limit.max-players", 50));
        playerLimitRetryMinutes = Math.max(1, cfg.getInt("player-limit.retry-minutes", 5));
        playerLimitNotify       = cfg.getBoolean("player-limit.notify-players", true);

        // ── Countdown ────────────────────────────────────────────────────
        List<Integer> raw = cfg.getIntegerList("countdown.warnings");
        if (raw.isEmpty()) {
            // The fallback is used only when the key is missing or the list is empty, not when
            // every value is invalid.
            raw = List.of(1800, 900, 300, 60, 30, 10, 5, 4, 3, 2, 1);
        }
        // Example: [10, 60, 0, 10, -5] becomes [60, 10]; non-positive values are dropped,
        // duplicates removed and the rest sorted from largest to smallest.
        countdownWarnings = Collections.unmodifiableList(
                raw.stream()
                   .filter(w -> w > 0)
                   .distinct()
                   .sorted(Collections.reverseOrder())
                   .toList());

        // ── Restart command ───────────────────────────────────────────────
        restartCommand = cfg.getString("restart-command", "restart");
        // The default covers a missing key; this check also covers an explicit blank string such
        // as "".
        if (restartCommand == null || restartCommand.isBlank()) {
            plugin.getLogger().warning("restart-command is blank — defaulting to 'restart'.");
            restartCommand = "restart";
        }

        // ── Action-bar countdown ──────────────────────────────────────────
        actionBarEnabled = cfg.getBoolean("action-bar.enabled", true);

        // ── Pre-restart commands ──────────────────────────────────────────
        preRestartCommandsEnabled = cfg.getBoolean("pre-restart-commands.enabled", true);
        // A negative delay becomes 0.
        preRestartDelaySeconds    = Math.max(0, cfg.getInt("pre-restart-commands.delay-after-seconds", 3));
        List<String> rawCmds = cfg.getStringList("pre-restart-commands.commands");
        // Wrapped in an ArrayList so the add, remove and clear methods can change it; null and
        // blank commands are dropped here.
        preRestartCommands = new ArrayList<>(
                rawCmds.stream().filter(c -> c != null && !c.isBlank()).toList());

        // ── Discord ───────────────────────────────────────────────────────
        discordEnabled    = cfg.getBoolean("discord.enabled", false);
        discordWebhookUrl = cfg.getString("discord.webhook-url", "");
        // These null guards matter because isDiscordEnabled calls isBlank on the URL and other
        // code may use these strings directly.
        if (discordWebhookUrl == null) discordWebhookUrl = "";
        discordUsername   = cfg.getString("discord.username", "CalnoVel");
        // A blank username is replaced with the default as well as a missing one.
        if (discordUsername == null || discordUsername.isBlank()) discordUsername = "CalnoVel";
        discordAvatarUrl  = cfg.getString("discord.avatar-url", "");
        if (discordAvatarUrl == null) discordAvatarUrl = "";
        discordFooter     = cfg.getString("discord.footer", "Jordan • CalnoVel");
        if (discordFooter == null) discordFooter = "";

        // Clearing first means a key deleted from the file stops applying after a reload.
        discordNotifyFlags.clear();
        ConfigurationSection notifySection =
                cfg.getConfigurationSection("discord.notify");
        if (notifySection != null) {
            for (String key : notifySection.getKeys(false)) {
                // A value that is not a boolean falls back to true.
                discordNotifyFlags.put(key, notifySection.getBoolean(key, true));
            }
        }
        // Ensure defaults for all known keys
        discordNotifyFlags.putIfAbsent("restart-triggered",  true);
        discordNotifyFlags.putIfAbsent("restart-imminent",   true);
        discordNotifyFlags.putIfAbsent("restart-cancelled",  true);
        discordNotifyFlags.putIfAbsent("restart-postponed",  true);
        discordNotifyFlags.putIfAbsent("tps-warning",        true);
        discordNotifyFlags.putIfAbsent("ram-warning",        true);
        discordNotifyFlags.putIfAbsent("maintenance-toggled",true);

        discordColors.clear();
        ConfigurationSection colorSection =
                cfg.getConfigurationSection("discord.colors");
        if (colorSection != null) {
            for (String key : colorSection.getKeys(false)) {
                // A non-integer value falls back to the same default colour that getDiscordColor
                // uses for unknown keys.
                discordColors.put(key, colorSection.getInt(key, 0x5865F2));
            }
        }
        // Only fills keys the colors section did not already provide.
        discordColors.putIfAbsent("restart-triggered",  0xF5C400);
        discordColors.putIfAbsent("restart-imminent",   0xE74C3C);
        discordColors.putIfAbsent("restart-cancelled",  0x2ECC71);
        discordColors.putIfAbsent("restart-postponed",  0xF39C12);
        discordColors.putIfAbsent("tps-warning",        0xF39C12);
        discordColors.putIfAbsent("ram-warning",        0xF39C12);
        discordColors.putIfAbsent("maintenance-on",     0x9B59B6);
        discordColors.putIfAbsent("maintenance-off",    0x2ECC71);

        // Both maps are cleared together because a single embed section feeds both of them.
        discordEmbedTitles.clear();
        discordEmbedDescriptions.clear();
        ConfigurationSection embedsSection =
                cfg.getConfigurationSection("discord.embeds");
        if (embedsSection != null) {
            for (String key : embedsSection.getKeys(false)) {
                ConfigurationSection embed =
                        embedsSection.getConfigurationSection(key);
                // A key whose value is not a section is ignored.
                if (embed != null) {
                    String title = embed.getString("title");
                    String desc  = embed.getString("description");
                    // Title and description are stored independently, so an embed with only a
                    // title still gets the fallback description from setEmbedDefault below.
                    if (title != null) discordEmbedTitles.put(key, title);
                    if (desc  != null) discordEmbedDescriptions.put(key, desc);
                }
            }
        }
        // Hardcoded fallbacks — these ensure embeds always have content even if
        // config.yml is missing the embeds section.
        setEmbedDefault("restart-triggered",
                "⚡  Server Restart Scheduled",
                "**Reason:** {reason}\n**Restarting in:** {time}");
        setEmbedDefault("restart-imminent",
                "🔄  Server Restarting Now",
                "The server is restarting **now**. It will be back shortly.");
        setEmbedDefault("restart-cancelled",
                "✅  Restart Cancelled",
                "The pending restart has been **cancelled**.");
        setEmbedDefault("restart-postponed",
                "⏸  Restart Postponed",
                "Too many players online.\n**Online:** {players}/{max}\n**Retry in:** {retry} min");
        setEmbedDefault("tps-warning",
                "⚠  Low TPS Warning",
                "Server TPS has dropped to **{tps}** (normal: 20.0).");
        setEmbedDefault("ram-warning",
                "⚠  High RAM Usage",
                "RAM usage is at **{ram}%**.\n**Memory:** {used}MB / {maxmb}MB");
        setEmbedDefault("maintenance-on",
                "🔧  Maintenance Mode Enabled",
                "Automatic restarts are now **paused**.");
        setEmbedDefault("maintenance-off",
                "✅  Maintenance Mode Disabled",
                "Automatic restarts have **resumed**.");

        // ── Messages ──────────────────────────────────────────────────────
        messageCache.clear();
        // Both caches are cleared so removed keys return their fallbacks after a reload.
        reasonCache.clear();

        ConfigurationSection msgSection = cfg.getConfigurationSection("messages");
        if (msgSection != null) {
            for (String key : msgSection.getKeys(false)) {
                // Messages are cached as raw strings; lookups of keys never loaded go through
                // getMessage's own fallback.
                messageCache.put(key, msgSection.getString(key, "<red>Missing: " + key + "</red>"));
            }
        }

        ConfigurationSection reasonSection = cfg.getConfigurationSection("reasons");
        if (reasonSection != null) {
            for (String key : reasonSection.getKeys(false)) {
                // A reason whose value is absent falls back to its own key as text.
                reasonCache.put(key, reasonSection.getString(key, key));
            }
        }

        // Runs last because it reads fields from several sections, all of which must already be
        // assigned.
        validateConfig();
    }

    // ── Day parsing ───────────────────────────────────────────────────────

    private static final Set<DayOfWeek> ALL_DAYS = Collections.unmodifiableSet(EnumSet.allOf(DayOfWeek.class));

    /**
     * Parses the {@code days} field from a scheduled entry.
     *
     * <ul>
     *   <li>Omitted / {@code null} → daily</li>
     *   <li>{@code "daily"} → daily</li>
     *   <li>Single string e.g. {@code "MON"} → that day</li>
     *   <li>List of strings e.g. {@code ["MON","WED","FRI"]} → those days</li>
     * </ul>
     */
    private Set<DayOfWeek> parseDays(Object raw, String timeStr) {
        // No days field at all means every day.
        if (raw == null) {
            return ALL_DAYS;
        }
        // A single string is either the word daily or one day name.
        if (raw instanceof String str) {
            if ("daily".equalsIgnoreCase(str.trim())) {
                return ALL_DAYS;
            }
            return parseSingleDay(str, timeStr);
        }
        // A list combines every day it names into one EnumSet, so duplicates collapse.
        if (raw instanceof List<?> list) {
            Set<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
            for (Object item : list) {
                // A null item becomes "", which fails to parse and logs an unknown-day warning.
                Set<DayOfWeek> parsed = parseSingleDay(Objects.toString(item, ""), timeStr);
                result.addAll(parsed);
            }
            // Unlike a single string, a list with no valid days falls back to daily: ["XYZ"] runs
            // daily, while "XYZ" gets an empty set and the entry is skipped.
            return result.isEmpty() ? ALL_DAYS : result;
        }
        // Reached for any other type, such as a number.
        plugin.getLogger().warning("Unrecognized 'days' format for entry '" + timeStr + "'. Using 'daily'.");
        return ALL_DAYS;
    }

    private Set<DayOfWeek> parseSingleDay(String s, String timeStr) {
        String upper = s.trim().toUpperCase();
        // Lets "daily" also appear as a list item, adding all seven days.
        if (upper.equals("DAILY")) return ALL_DAYS;
        // Support both short (MON) and full (MONDAY) names
        Map<String, DayOfWeek> shortcuts = Map.of(
            "MON", DayOfWeek.MONDAY, "TUE", DayOfWeek.TUESDAY,
            "WED", DayOfWeek.WEDNESDAY, "THU", DayOfWeek.THURSDAY,
            "FRI", DayOfWeek.FRIDAY, "SAT", DayOfWeek.SATURDAY,
            "SUN", DayOfWeek.SUNDAY
        );
        // Example: "wed" becomes "WED" and maps to WEDNESDAY.
        if (shortcuts.containsKey(upper)) return Set.of(shortcuts.get(upper));
        try {
            // Full enum names such as "friday" parse here; partial forms like "FR" throw and are
            // reported below.
            return Set.of(DayOfWeek.valueOf(upper));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown day '" + s + "' in entry '" + timeStr + "'. Skipping.");
            // The empty set makes the caller skip a single-string entry, or adds nothing for a
            // list item.
            return Set.of();
        }
    }

    // ── Validation ────────────────────────────────────────────────────────

    private void validateConfig() {
        if (tpsEnabled) {
            // The warning threshold must be positive for the check to run; with warning 17,
            // restart 15 passes and restart 18 warns. The values are kept either way.
            if (tpsWarningThreshold > 0 && tpsRestartThreshold >= tpsWarningThreshold) {
                plugin.getLogger().warning(
                        "tps.restart-threshold (" + tpsRestartThreshold
                      + ") should be LOWER than tps.warning-threshold (" + tpsWarningThreshold + ").");
            }
        }
        if (ramEnabled) {
            // Mirrors the TPS check in the other direction: with warning 80, restart 90 passes and
            // restart 80 warns.
            if (ramWarningThresholdPercent > 0
                    && ramRestartThresholdPercent <= ramWarningThresholdPercent) {
                plugin.getLogger().warning(
                        "ram.restart-threshold-percent (" + ramRestartThresholdPercent
                      + ") should be HIGHER than ram.warning-threshold-percent ("
                      + ramWarningThresholdPercent + ").");
            }
            if (ramRestartThresholdPercent < 1 || ramRestartThresholdPercent > 100) {
                plugin.getLogger().warning("ram.restart-threshold-percent should be between 1 and 100.");
            }
        }
        // Because a missing list falls back to defaults, this happens only when every configured
        // value was zero or negative.
        if (countdownWarnings.isEmpty()) {
            plugin.getLogger().warning("countdown.warnings is empty — restart will happen immediately with no warning.");
        }
        // Entries can all be skipped by the parsing above, which leaves the schedule enabled with
        // nothing to run.
        if (scheduledEnabled && scheduledEntries.isEmpty()) {
            plugin.getLogger().warning("scheduled.enabled is true but no valid entries are configured.");
        }
        if (playerLimitEnabled && playerLimitMax <= 0) {
            plugin.getLogger().warning("player-limit.max-players should be > 0 when player-limit is enabled.");
        }
    }

    // ── Pre-restart command list mutations ────────────────────────────────

    /**
     * Appends {@code command} to the pre-restart command list and persists the
     * change to {@code config.yml} so it survives server restarts.
     *
     * @return {@code true} if added; {@code false} if blank or already present
     */
    public boolean addPreRestartCommand(String command) {
        // Only one leading slash is removed: "/say hi" becomes "say hi", and "//x" becomes "/x".
        String clean = command.startsWith("/") ? command.substring(1) : command;
        if (clean.isBlank()) return false;
        // The duplicate check is an exact, case-sensitive match on the stripped text.
        if (preRestartCommands.contains(clean)) return false; // already present
        preRestartCommands.add(clean);
        // Every successful change is written to disk straight away.
        persistPreRestartCommands();
        return true;
    }

    /**
     * Removes the command at {@code oneBasedIndex} (1-based) from the list
     * and persists.
     *
     * @return the removed command string, or {@code null} if the index is out
     *         of range
     */
    public String removePreRestartCommand(int oneBasedIndex) {
        // Example: with three commands, index 1 removes element 0, and 0 or 4 return null without
        // changing anything.
        if (oneBasedIndex < 1 || oneBasedIndex > preRestartCommands.size()) return null;
        String removed = preRestartCommands.remove(oneBasedIndex - 1);
        persistPreRestartCommands();
        return removed;
    }

    /**
     * Clears all pre-restart commands and persists the empty list.
     */
    public void clearPreRestartCommands() {
        preRestartCommands.clear();
        persistPreRestartCommands();
    }

    /**
     * Writes the current in-memory command list back to {@code config.yml} and
     * saves the file to disk.
     */
    private void persistPreRestartCommands() {
        try {
            // A copy is written so the stored configuration does not share the live list that
            // later edits change.
            plugin.getConfig().set("pre-restart-commands.commands",
                    new ArrayList<>(preRestartCommands));
            plugin.saveConfig();
        } catch (Exception e) {
            // On failure the in-memory change stays in effect even though the file was not
            // updated.
            plugin.getLogger().severe("Failed to save pre-restart commands to config.yml: " + e.getMessage());
        }
    }

    // ── Message helpers ───────────────────────────────────────────────────

    public String getMessage(String key) {
        // Keys missing from the messages section return a visible placeholder rather than null.
        return messageCache.getOrDefault(key, "<red>Missing message: " + key + "</red>");
    }

    public String getReason(RestartManager.RestartReason reason) {
        // The switch expression covers each RestartReason constant and maps it to its key in the
        // reasons section.
        String key = switch (reason) {
            case SCHEDULED    -> "scheduled";
            case TPS          -> "tps";
            case RAM          -> "ram";
            case EMPTY_SERVER -> "empty-server";
            case MANUAL       -> "manual";
        };
        // With no configured text, the enum constant's name is returned, e.g. EMPTY_SERVER.
        return reasonCache.getOrDefault(key, reason.name());
    }

    // ── Accessors ────────────────────────────────────────────────────────

    public boolean isScheduledEnabled()                 { return scheduledEnabled; }
    /**
     * This is the live list, not a copy or an unmodifiable view.
     */
    public List<ScheduledEntry> getScheduledEntries()   { return scheduledEntries; }

    public boolean isTpsEnabled()                       { return tpsEnabled; }
    public double  getTpsWarningThreshold()             { return tpsWarningThreshold; }
    public double  getTpsRestartThreshold()             { return tpsRestartThreshold; }
    public int     getTpsDurationSeconds()              { return tpsDurationSeconds; }

    public boolean isRamEnabled()                       { return ramEnabled; }
    public int     getRamWarningThresholdPercent()      { return ramWarningThresholdPercent; }
    public int     getRamRestartThresholdPercent()      { return ramRestartThresholdPercent; }
    public int     getRamDurationSeconds()              { return ramDurationSeconds; }

    public boolean isEmptyServerEnabled()               { return emptyServerEnabled; }
    public int     getEmptyMinutes()                    { return emptyMinutes; }

    public boolean isPlayerLimitEnabled()               { return playerLimitEnabled; }
    public int     getPlayerLimitMax()                  { return playerLimitMax; }
    public int     getPlayerLimitRetryMinutes()         { return playerLimitRetryMinutes; }
    public boolean isPlayerLimitNotify()                { return playerLimitNotify; }

    /**
     * Already unmodifiable, so callers cannot change the cached countdown.
     */
    public List<Integer> getCountdownWarnings()         { return countdownWarnings; }

    public String getRestartCommand()                   { return restartCommand; }

    public boolean isActionBarEnabled()                 { return actionBarEnabled; }

    public boolean      isPreRestartCommandsEnabled()   { return preRestartCommandsEnabled; }
    /** Unmodifiable view of the mutable pre-restart command list. */
    public List<String> getPreRestartCommands()         { return Collections.unmodifiableList(preRestartCommands); }
    public int          getPreRestartDelaySeconds()     { return preRestartDelaySeconds; }

    /**
     * Registers a hardcoded fallback title/description for an embed key,
     * but only if no value was already loaded from config.yml.
     */
    private void setEmbedDefault(String key, String title, String description) {
        // putIfAbsent keeps anything loaded from the embeds section, so these values only fill
        // gaps.
        discordEmbedTitles     .putIfAbsent(key, title);
        discordEmbedDescriptions.putIfAbsent(key, description);
    }

    // ── Discord getters ───────────────────────────────────────────────────
    public boolean isDiscordEnabled()                   { return discordEnabled && !discordWebhookUrl.isBlank(); }
    /**
     * Never null after a load, since loadInternal replaces null with ""; isDiscordEnabled above
     * also requires it to be non-blank.
     */
    public String  getDiscordWebhookUrl()               { return discordWebhookUrl; }
    public String  getDiscordUsername()                  { return discordUsername; }
    public String  getDiscordAvatarUrl()                 { return discordAvatarUrl; }
    public String  getDiscordFooter()                    { return discordFooter; }
    /**
     * Keys never configured or defaulted count as enabled.
     */
    public boolean isDiscordNotifyEnabled(String key)    { return discordNotifyFlags.getOrDefault(key, true); }
    public int     getDiscordColor(String key)           { return discordColors.getOrDefault(key, 0x5865F2); }
    /**
     * An unknown key falls back to the key itself as the title.
     */
    public String  getDiscordEmbedTitle(String key)      { return discordEmbedTitles.getOrDefault(key, key); }
    /**
     * An unknown key gets an empty description.
     */
    public String  getDiscordEmbedDescription(String key){ return discordEmbedDescriptions.getOrDefault(key, ""); }
}
