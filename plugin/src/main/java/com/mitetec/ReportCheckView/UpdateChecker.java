/*
 * Asks a remote HTTP API whether a different plugin version exists, then reports the answer to the
 * console, to a command sender, and to online players with the admin permission. Both entry points
 * call checkUpdates: start runs it on a repeating async timer, and runUpdateCheck runs it once.
 * checkUpdates posts the running version and server id as JSON and parses the JSON reply. A reply
 * naming a different version is kept in lastUpdateInfo, which notifyAdmins, onAdminJoin and
 * getDownloadUrl later read from other threads.
 */
package com.mitetec.ReportCheckView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UpdateChecker implements Listener {
    private static final String API_URL = "https://updates.example/API/Plugins/ReportCheckView/api.php";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * A host passes when it equals an entry or ends with a dot plus that entry.
     */
    private static final String[] ALLOWED_DOMAINS = {"updates.example"};

    private final Main plugin;
    private final String currentVersion;
    private SchedulerCompat.TaskHandle checkTask;
    /**
     * Volatile because the async check thread writes it while the global thread and join events
     * read it. It stays null until a reply with a differing version arrives.
     */
    private volatile JSONObject lastUpdateInfo;

    public UpdateChecker(Main plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
        // The join listener is registered here, so it is active even when start returns early
        // because checking is disabled.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        if (!plugin.getConfigManager().getConfig().getBoolean("core.update-checker.enabled", true)) return;
        
        // Cancelling any earlier timer first keeps repeated start calls from leaving two timers
        // running.
        stop();
        // The setting is in seconds and the scheduler counts 20 ticks per second, so the default
        // 3600 gives 72000 ticks. The zero delay below runs the first check at once.
        long interval = plugin.getConfigManager().getConfig().getLong("core.update-checker.check-interval", 3600) * 20L;
        this.checkTask = SchedulerCompat.runAsyncTimer(
            plugin,
            () -> checkUpdates(null),
            0L,
            interval
        );
    }

    /**
     * Checks now, off the main thread, and tells the sender what was found.
     */
    public void runUpdateCheck(CommandSender sender) {
        SchedulerCompat.runAsync(plugin, () -> checkUpdates(sender));
    }

    private void tell(CommandSender sender, String key, String version) {
        if (sender != null) {
            // String.valueOf turns a null version into the text "null" instead of throwing.
            sender.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage(key)
                    .replace("%current%", currentVersion).replace("%version%", String.valueOf(version))));
        }
    }

    /**
     * The sender, when there is one, hears the outcome: a newer version, the same version, or a
     * failed check.
     */
    private void checkUpdates(CommandSender sender) {
        try {
            URL url = new URL(API_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "ReportCheckView/" + currentVersion);
            conn.setRequestProperty("Authorization", "Bearer " + API_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            // The host is checked before the body is written, so a host that fails the check gets
            // no data. The SecurityException reaches the catch below, and the sender hears
            // check-failed.
            if (!isDomainAllowed(conn.getURL().getHost())) {
                throw new SecurityException("Domain not allowed: " + conn.getURL().getHost());
            }

            String requestBody = String.format(
                "{\"current_version\":\"%s\",\"server_id\":\"%s\"}",
                currentVersion,
                Bukkit.getServer().getServerId()
            );

            try (OutputStream out = conn.getOutputStream()) {
                out.write(requestBody.getBytes());
            }

            int status = conn.getResponseCode();
            if (status == 200) {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                    
                    // Valid JSON that is not an object fails this cast. The ClassCastException is
                    // then handled by the catch below like any other error.
                    JSONObject response = (JSONObject) new JSONParser().parse(reader);
                    if (response.containsKey("error")) {
                        plugin.getLogger().warning("Ошибка API: " + response.get("error"));
                        tell(sender, "update.check-failed", "");
                        return;
                    }

                    String latestVersion = (String) response.get("latest_version");
                    if (isNewerVersion(latestVersion, currentVersion)) {
                        // Stored before the global task is queued, so notifyAdmins reads this
                        // reply when it runs.
                        this.lastUpdateInfo = response;
                        plugin.getLogger().info("Найдено обновление v" + latestVersion);
                        SchedulerCompat.runGlobal(plugin, this::notifyAdmins, 0L);
                        tell(sender, "update.available", latestVersion);
                        tell(sender, "update.download", getDownloadUrl());
                    } else {
                        tell(sender, "update.up-to-date", latestVersion);
                    }
                }
            } else {
                plugin.getLogger().warning("API вернул код: " + status);
                conn.disconnect();
                tell(sender, "update.check-failed", "");
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Ошибка при проверке обновлений", e);
            tell(sender, "update.check-failed", "");
        }
    }

    private boolean isDomainAllowed(String domain) {
        for (String allowed : ALLOWED_DOMAINS) {
            // For example, "updates.example" and "api.updates.example" pass, but
            // "otherupdates.example" fails because the suffix must start with a dot.
            if (domain.equals(allowed) || domain.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNewerVersion(String newVer, String currentVer) {
        return !newVer.equals(currentVer);
    }

    private void notifyAdmins() {
        // When the key is absent, getBoolean returns false, so admins are only told if this is
        // set. The check hands this to the global thread; the join handler calls it directly.
        if (!plugin.getConfigManager().getConfig().getBoolean("core.update-checker.notify-admins")) return;
        
        String message = ChatColor.translateAlternateColorCodes('&',
            "&8[&cRCV&8] &eДоступно обновление &a" + lastUpdateInfo.get("latest_version") + "&e!\n" +
            "&7Изменения: &f" + lastUpdateInfo.get("changelog") + "\n" +
            "&eСкачать: &6" + lastUpdateInfo.get("download_url") + "\n" +
            "&eОбновить: &b/rcvupdate");

        // Each online player with the admin permission gets the whole message. Any reply field
        // that is absent shows as "null".
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("reportcheckview.admin")) {
                player.sendMessage(message);
            }
        }
    }

    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        // notifyAdmins messages every online admin, not only the one joining.
        if (lastUpdateInfo != null && event.getPlayer().hasPermission("reportcheckview.admin")) {
            notifyAdmins();
        }
    }

    public void stop() {
        // Does nothing when no timer was started; the cancelled handle stays in checkTask.
        if (checkTask != null) checkTask.cancel();
    }

    public String getDownloadUrl() {
        // Returns null until a differing version has been found.
        return lastUpdateInfo != null ? (String) lastUpdateInfo.get("download_url") : null;
    }
}
