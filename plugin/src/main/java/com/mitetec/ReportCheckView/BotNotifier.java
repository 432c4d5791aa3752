/*
 * Builds the locale notices for new reports, resolved reports and check start and end, fills in
 * their placeholders and hands each text to the subclass's send. That send wraps it for its own
 * service and calls post. post sends the HTTP request in an async task through SchedulerCompat, so
 * the caller never waits on the network. The enabled switch is read once from the config section
 * when the object is built, and afterwards only shutdown changes it, setting it to false.
 */
package com.mitetec.ReportCheckView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the Telegram and Discord managers share: the on/off switch of their config section, the
 * notice texts built from the locale, and the HTTP POST that carries a notice off the main thread.
 */
public abstract class BotNotifier {

    protected final Main plugin;
    /**
     * Volatile, so a shutdown on one thread is seen by a post made on another.
     */
    private volatile boolean enabled;

    protected BotNotifier(Main plugin, String section) {
        this.plugin = plugin;
        // A missing key counts as off.
        this.enabled = plugin.getConfigManager().getConfig().getBoolean(section + ".enabled", false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void shutdown() {
        enabled = false;
    }

    public void sendNewReportNotification(Report report) {
        // Only the first 8 characters of the ID are shown. String.valueOf turns a null reporter
        // name into "null" instead of failing in replace.
        send(plugin.getLocaleManager().getMessage("notifications.new-report")
                .replace("%id%", report.getId().toString().substring(0, 8))
                .replace("%reporter%", String.valueOf(report.getReporterName()))
                .replace("%reported%", report.getReported())
                .replace("%reason%", report.getReason())
                .replace("%location%", report.getFormattedLocation()));
    }

    public void sendReportResolvedNotification(Report report, String resolverName) {
        send(plugin.getLocaleManager().getMessage("notifications.report-resolved")
                .replace("%id%", report.getId().toString().substring(0, 8))
                .replace("%reported%", report.getReported())
                .replace("%moderator%", resolverName));
    }

    public void sendCheckStartNotification(String moderator, String target) {
        sendCheckNotice("notifications.check-start", moderator, target);
    }

    public void sendCheckEndNotification(String moderator, String target) {
        sendCheckNotice("notifications.check-end", moderator, target);
    }

    protected void sendCheckNotice(String key, String moderator, String target) {
        send(plugin.getLocaleManager().getMessage(key)
                .replace("%moderator%", moderator)
                .replace("%target%", target));
    }

    /**
     * Sends one notice text; nothing is sent while switched off.
     */
    protected abstract void send(String text);

    /**
     * A refusal or a failed connection is logged and nothing else happens.
     */
    protected void post(String service, String url, String authorization, String json) {
        // The switch is checked before the task is queued, so a post already queued still goes out
        // after shutdown.
        if (!enabled) return;
        SchedulerCompat.runAsync(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (authorization != null) conn.setRequestProperty("Authorization", authorization);
                // Both limits are 10,000 ms, so a service that does not answer holds the async
                // task about 10 seconds per phase at most.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // Integer division keeps the first digit: 204 / 100 = 2 passes, while 403 / 100 =
                // 4 is logged.
                if (status / 100 != 2) {
                    try (InputStream err = conn.getErrorStream()) {
                        // A refusal with no error body logs an empty string.
                        String body = err != null ? new String(err.readAllBytes(), StandardCharsets.UTF_8) : "";
                        plugin.getLogger().warning("[" + service + "] Notice refused: HTTP " + status + " " + body);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[" + service + "] Notice failed: " + e);
            }
        });
    }
}
