package com.mitetec.ReportCheckView.DiscordBotModule;

import com.google.gson.JsonObject;
import com.mitetec.ReportCheckView.BotNotifier;
import com.mitetec.ReportCheckView.Main;

/**
 * Posts report and check notices as messages in one Discord channel through the REST API, with a
 * bot token. The settings are under discord in config.yml, off by default.
 */
public class DiscordBotManager extends BotNotifier {

    private final String token;
    private final String channelId;

    public DiscordBotManager(Main plugin) {
        super(plugin, "discord");
        this.token = plugin.getConfigManager().getConfig().getString("discord.bot-token", "");
        this.channelId = plugin.getConfigManager().getConfig().getString("discord.channel-id", "");
    }

    public void sendPlayerLeftCheckNotification(String moderator, String target) {
        sendCheckNotice("notifications.player-left-check", moderator, target);
    }

    @Override
    protected void send(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        post("Discord", "https://discord.com/api/v10/channels/" + channelId + "/messages", "Bot " + token, body.toString());
    }
}
