package com.mitetec.ReportCheckView.TGmodule;

import com.google.gson.JsonObject;
import com.mitetec.ReportCheckView.BotNotice;
import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.Report;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sends report and check notices to one Telegram chat through the Bot API's sendMessage. The
 * settings are under telegram in config.yml, off by default.
 */
public class TelegramBotManager {

    private final Main plugin;
    private final String token;
    private final String chatId;
    private volatile boolean enabled;

    public TelegramBotManager(Main plugin) {
        this.plugin = plugin;
        YamlConfiguration cfg = plugin.getConfigManager().getConfig();
        this.token = cfg.getString("telegram.bot-token", "");
        this.chatId = cfg.getString("telegram.chat-id", "");
        this.enabled = cfg.getBoolean("telegram.enabled", false);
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

    private void send(String text) {
        if (!enabled) return;
        JsonObject body = new JsonObject();
        body.addProperty("chat_id", chatId);
        body.addProperty("text", text);
        BotNotice.post(plugin, "Telegram", "https://api.telegram.org/bot" + token + "/sendMessage", null, body.toString());
    }
}
