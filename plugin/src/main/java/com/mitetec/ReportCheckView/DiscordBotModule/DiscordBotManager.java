package com.mitetec.ReportCheckView.DiscordBotModule;

import com.google.gson.JsonObject;
import com.mitetec.ReportCheckView.BotNotice;
import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.Report;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Posts report and check notices as messages in one Discord channel through the REST API, with a
 * bot token. The settings are under discord in config.yml, off by default.
 */
public class DiscordBotManager {

    private final Main plugin;
    private final String token;
    private final String channelId;
    private volatile boolean enabled;

    public DiscordBotManager(Main plugin) {
        this.plugin = plugin;
        YamlConfiguration cfg = plugin.getConfigManager().getConfig();
        this.token = cfg.getString("discord.bot-token", "");
        this.channelId = cfg.getString("discord.channel-id", "");
        this.enabled = cfg.getBoolean("discord.enabled", false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void shutdown() {
        enabled = false;
    }

    public void sendNewReportNotification(Report report) {
        send(BotNotice.newReport(plugin, report));
    }

    public void sendReportResolvedNotification(Report report, String resolverName) {
        send(BotNotice.resolved(plugin, report, resolverName));
    }

    public void sendCheckStartNotification(String moderator, String target) {
        send(BotNotice.check(plugin, "notifications.check-start", moderator, target));
    }

    public void sendCheckEndNotification(String moderator, String target) {
        send(BotNotice.check(plugin, "notifications.check-end", moderator, target));
    }

    public void sendPlayerLeftCheckNotification(String moderator, String target) {
        send(BotNotice.check(plugin, "notifications.player-left-check", moderator, target));
    }

    private void send(String text) {
        if (!enabled) return;
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        BotNotice.post(plugin, "Discord", "https://discord.com/api/v10/channels/" + channelId + "/messages",
                "Bot " + token, body.toString());
    }
}
