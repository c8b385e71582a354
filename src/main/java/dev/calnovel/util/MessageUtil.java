package dev.calnovel.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Utility for MiniMessage deserialisation and broadcasting.
 *
 * <p>Messages are parsed once into a {@link net.kyori.adventure.text.Component}
 * and that Component is sent to every recipient.</p>
 *
 * <p>{@link #sendActionBar(Player, String)} sends a one-line
 * MiniMessage string to the player's action bar (above the hotbar).
 * {@link #broadcastActionBar(String)} sends to all players with the notify
 * permission.</p>
 */
public final class MessageUtil {

    /**
     * Resolved when this class initialises. A failure in MiniMessageCompat surfaces on first use
     * of MessageUtil.
     */
    private static final MiniMessage MM = MiniMessageCompat.get();

    private MessageUtil() {}

    /**
     * Broadcast to all players with permission calnovel.notify
     * and the server console.
     *
     * <p>The string is deserialised once into a {@link Component} and
     * that same object is sent to every recipient.</p>
     *
     * @param miniMessage MiniMessage-formatted string
     */
    public static void broadcast(String miniMessage) {
        Component component = MM.deserialize(miniMessage);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Permission is checked per player on each broadcast. Players lacking it get nothing.
            if (player.hasPermission("calnovel.notify")) {
                player.sendMessage(component);
            }
        }
        // The console always receives the broadcast, whatever the player permissions.
        Bukkit.getConsoleSender().sendMessage(component);
    }

    /**
     * Send to a specific CommandSender as a deserialised Component.
     *
     * @param sender      recipient
     * @param miniMessage MiniMessage-formatted string
     */
    public static void send(CommandSender sender, String miniMessage) {
        sender.sendMessage(MM.deserialize(miniMessage));
    }

    /**
     * Broadcast to all players with permission calnovel.admin
     * and the server console.
     *
     * <p>Same as {@link #broadcast(String)} — single parse, multiple sends.</p>
     *
     * @param miniMessage MiniMessage-formatted string
     */
    public static void notifyAdmins(String miniMessage) {
        Component component = MM.deserialize(miniMessage);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("calnovel.admin")) {
                player.sendMessage(component);
            }
        }
        Bukkit.getConsoleSender().sendMessage(component);
    }

    /**
     * Send an action bar message to all players with permission calnovel.notify.
     *
     * <p>Displays a single line above the player's hotbar.
     * Players without the notify permission are excluded.</p>
     *
     * @param miniMessage MiniMessage-formatted string (no newlines)
     */
    public static void broadcastActionBar(String miniMessage) {
        // Parses once, then delegates to the Component overload.
        broadcastActionBar(MM.deserialize(miniMessage));
    }

    /**
     * Send an action bar Component to all players with permission calnovel.notify.
     *
     * <p>Overload that accepts a pre-parsed {@link Component} directly,
     * avoiding a redundant {@code MM.deserialize()} call when the caller has
     * already parsed the string.</p>
     *
     * @param component pre-parsed Adventure Component
     */
    public static void broadcastActionBar(Component component) {
        // Action bars go to players only. The console gets no copy, unlike broadcast().
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("calnovel.notify")) {
                player.sendActionBar(component);
            }
        }
    }

    /**
     * Send an action bar message to a single player.
     *
     * <p>Does NOT check permission — the caller is responsible for choosing
     * the recipient.</p>
     *
     * @param player      target player
     * @param miniMessage MiniMessage-formatted string (no newlines)
     */
    public static void sendActionBar(Player player, String miniMessage) {
        player.sendActionBar(MM.deserialize(miniMessage));
    }

    /**
     * Format a second count into a human-readable string for placeholders.
     * <ul>
     *   <li>{@code ≤0}  → {@code "now"}</li>
     *   <li>{@code 5}   → {@code "5 seconds"}</li>
     *   <li>{@code 90}  → {@code "1 minute 30 seconds"}</li>
     *   <li>{@code 300} → {@code "5 minutes"}</li>
     * </ul>
     */
    public static String formatTime(int seconds) {
        // Negative counts are also shown as "now".
        if (seconds <= 0) return "now";
        if (seconds < 60) return seconds == 1 ? "1 second" : seconds + " seconds";
        // Hours are never split out. For example, 3725 gives "62 minutes 5 seconds".
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        String minPart = minutes == 1 ? "1 minute" : minutes + " minutes";
        if (remainder == 0) return minPart;
        // The singular form is used only for exactly 1 in each part.
        return minPart + " " + (remainder == 1 ? "1 second" : remainder + " seconds");
    }
}
