package com.mitetec.ReportCheckView.TGmodule;

import com.google.gson.JsonObject;
import com.mitetec.ReportCheckView.BotNotifier;
import com.mitetec.ReportCheckView.Main;

/**
 * Sends report and check notices to one Telegram chat through the Bot API's sendMessage. The
 * settings are under telegram in config.yml, off by default.
 */
public class TelegramBotManager extends BotNotifier {

    private final String token;
    private final String chatId;

    public TelegramBotManager(Main plugin) {
        super(plugin, "telegram");
        this.token = plugin.getConfigManager().getConfig().getString("telegram.bot-token", "");
        this.chatId = plugin.getConfigManager().getConfig().getString("telegram.chat-id", "");
    }

    @Override
    protected void send(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("chat_id", chatId);
        body.addProperty("text", text);
        post("Telegram", "https://api.telegram.org/bot" + token + "/sendMessage", null, body.toString());
    }
}
