/*
 * Each public notice method calls send with a switch key, an embed key and a map of placeholder
 * tokens to values. send reads every Discord setting from the plug-in's current PluginConfig on
 * each call, so a reload takes effect on the next notice. It fills the configured description
 * template and builds the webhook JSON with Gson. All posts share one HttpClient.
 */
package dev.calnovel.util;

import dev.calnovel.CalnoVel;
import dev.calnovel.config.PluginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Posts Discord webhook embeds for restart events.
 *
 * <p>Each notice is sent only when Discord is enabled and its own
 * {@code discord.notify} switch is on. The post runs off the main thread, and
 * a failure is logged as a warning, never thrown into the caller.</p>
 */
public class DiscordNotifier {

    private final CalnoVel plugin;
    /**
     * Shared by every post; sendAsync returns at once, so the caller never waits on the network.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    public DiscordNotifier(CalnoVel plugin) {
        this.plugin = plugin;
    }

    // ── Notices ────────────────────────────────────────────────────────

    public void notifyRestartTriggered(String reason, int seconds) {
        // formatTime turns the seconds into words, for example 3 into "3 seconds" and 150 into "2
        // minutes 30 seconds".
        send("restart-triggered", "restart-triggered",
                Map.of("{reason}", reason, "{time}", MessageUtil.formatTime(seconds)));
    }

    public void notifyRestartImminent() {
        send("restart-imminent", "restart-imminent", Map.of());
    }

    public void notifyRestartCancelled() {
        send("restart-cancelled", "restart-cancelled", Map.of());
    }

    /**
     * retryMinutes fills {retry} as a bare number of minutes.
     */
    public void notifyRestartPostponed(int online, int max, int retryMinutes) {
        send("restart-postponed", "restart-postponed", Map.of(
                "{players}", String.valueOf(online),
                "{max}",     String.valueOf(max),
                "{retry}",   String.valueOf(retryMinutes)));
    }

    public void notifyTpsWarning(double tps) {
        // One decimal place, so 16.04 becomes "16.0"; String.format uses the default locale for
        // the decimal sign.
        send("tps-warning", "tps-warning", Map.of("{tps}", String.format("%.1f", tps)));
    }

    public void notifyRamWarning(double percent, long usedMb, long maxMb) {
        send("ram-warning", "ram-warning", Map.of(
                "{ram}",   String.format("%.1f", percent),
                "{used}",  String.valueOf(usedMb),
                "{maxmb}", String.valueOf(maxMb)));
    }

    public void notifyMaintenanceToggled(boolean enabled) {
        // One switch covers both directions; the embed and colour differ.
        send("maintenance-toggled", enabled ? "maintenance-on" : "maintenance-off", Map.of());
    }

    // ── Posting ────────────────────────────────────────────────────────

    private void send(String notifyKey, String embedKey, Map<String, String> placeholders) {
        PluginConfig cfg = plugin.getPluginConfig();
        // Returns before anything is built when either switch is off.
        if (!cfg.isDiscordEnabled() || !cfg.isDiscordNotifyEnabled(notifyKey)) return;

        String description = cfg.getDiscordEmbedDescription(embedKey);
        // Only the description gets tokens replaced; String.replace swaps every literal
        // occurrence, and the title is sent as configured.
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            description = description.replace(placeholder.getKey(), placeholder.getValue());
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", cfg.getDiscordEmbedTitle(embedKey));
        embed.addProperty("description", description);
        embed.addProperty("color", cfg.getDiscordColor(embedKey));
        // Discord rejects an empty footer text, so a blank footer is left out.
        if (!cfg.getDiscordFooter().isBlank()) {
            JsonObject footer = new JsonObject();
            footer.addProperty("text", cfg.getDiscordFooter());
            embed.add("footer", footer);
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject body = new JsonObject();
        body.addProperty("username", cfg.getDiscordUsername());
        // A blank avatar URL leaves the field out instead of sending an empty string.
        if (!cfg.getDiscordAvatarUrl().isBlank()) body.addProperty("avatar_url", cfg.getDiscordAvatarUrl());
        body.add("embeds", embeds);

        try {
            // URI.create and newBuilder throw here, before any network work, for an unparsable URL
            // or a scheme other than http or https.
            HttpRequest request = HttpRequest.newBuilder(URI.create(cfg.getDiscordWebhookUrl()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // The callback runs on the HttpClient's own threads, so it only logs; a refused
            // connection arrives as error, and the response body is discarded unread.
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    plugin.getLogger().warning("Discord webhook failed: " + error.getMessage());
                } else if (response.statusCode() >= 300) {
                    plugin.getLogger().warning("Discord webhook answered HTTP " + response.statusCode());
                }
            });
        } catch (Exception e) {
            // A malformed URL lands here.
            plugin.getLogger().warning("Discord webhook failed: " + e.getMessage());
        }
    }
}
