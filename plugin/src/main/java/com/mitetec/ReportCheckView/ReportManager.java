/*
 * Keeps every report in an in-memory concurrent map keyed by report id, filled from a storage
 * backend that is chosen from the config when the manager is built. Create, resolve, edit and
 * delete change that map and persist through the storage. Along the way they message the player
 * involved and online holders of reportcheckview.moderate, and, when enabled, the Telegram and
 * Discord bot managers. The query methods stream over the live map and sort newest first by
 * creation time. Whole-map writes (saveReports, cleanup) run only for JSON storage; the other
 * backends are written one report at a time.
 */
package com.mitetec.ReportCheckView;

import com.mitetec.ReportCheckView.storage.IReportStorage;
import com.mitetec.ReportCheckView.storage.JsonStorage;
import com.mitetec.ReportCheckView.storage.MySQLStorage;
import com.mitetec.ReportCheckView.storage.SqliteStorage;
import com.mitetec.ReportCheckView.storage.StorageType;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class ReportManager {

    private final Main plugin;

    /**
     * Source of truth for every query method; the query methods read it without locking, while the
     * mutating methods are synchronized on this manager.
     */
    private final Map<UUID, Report> reports = new ConcurrentHashMap<>();

    // Tracks reportIds currently being resolved to prevent double-resolve
    private final Set<UUID> recentlyResolved = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Track report cooldowns per player
    private final Map<UUID, Long> reportCooldowns = new ConcurrentHashMap<>();

    /**
     * Set once in initStorage, and replaced by a JSON backend there if the configured one fails to
     * initialize.
     */
    private IReportStorage storage;

    /**
     * Typed error codes used when logging failures.
     */
    public enum ErrorCode {
        /**
         * Each constant pairs the short code and text that logError writes to the severe log line.
         */
        REPORT_CREATE("REPORT_CREATE_001", "Failed to create report"),
        REPORT_RESOLVE("REPORT_RESOLVE_002", "Failed to resolve report"),
        REPORT_DELETE("REPORT_DELETE_003", "Failed to delete report permanently"),
        REPORT_CLEANUP("REPORT_CLEANUP_004", "Failed to cleanup old resolved reports"),
        REPORT_LOAD("REPORT_LOAD_005", "Failed to load reports"),
        REPORT_SAVE("REPORT_SAVE_006", "Failed to save reports"),
        REPORT_EDIT("REPORT_EDIT_007", "Failed to edit report reason");
        
        private final String code;
        private final String description;
        
        ErrorCode(String code, String description) {
            this.code = code;
            this.description = description;
        }
        
        public String getCode() { return code; }
        public String getDescription() { return description; }
    }

    /**
     * initStorage must run first, because loadReports reads from the storage it assigns.
     */
    public ReportManager(Main plugin) {
        this.plugin = plugin;
        this.initStorage();
        this.loadReports();
    }

    /**
     * Initialize storage based on configuration setting (storage.type).
     * Supports: JSON, MYSQL, SQLITE. Falls back to JSON if initialization fails.
     */
    private void initStorage() {
        // A missing storage.type key yields "JSON", and any type without its own case falls
        // through to the JSON default branch.
        String typeName = plugin.getConfigManager().getConfig().getString("storage.type", "JSON");
        StorageType type = StorageType.fromString(typeName);

        switch (type) {
            case MYSQL:
                storage = new MySQLStorage(plugin);
                break;
            case SQLITE:
                storage = new SqliteStorage(plugin);
                break;
            case JSON:
            default:
                storage = new JsonStorage(plugin);
                break;
        }

        // The fallback replaces whatever backend failed, so getType afterwards reports JSON rather
        // than the configured type.
        if (!storage.initialize()) {
            plugin.getLogger().severe("[ReportManager] Storage '" + type + "' failed to initialize! Falling back to JSON.");
            storage = new JsonStorage(plugin);
            storage.initialize();
        }

        plugin.getLogger().info("[ReportManager] Using storage: " + storage.getType());
    }

    /**
     * Creates a report at the reporter's location; location/world fall back to safe defaults.
     */
    public void createReport(Player reporter, String reported, String reason) {
        // A null reporter or location gives coordinates 0,0,0 and world "world", but the overload
        // still rejects a null reporter; this method drops its boolean result.
        Location loc = (reporter != null) ? reporter.getLocation() : null;
        double x = (loc != null) ? loc.getX() : 0.0;
        double y = (loc != null) ? loc.getY() : 0.0;
        double z = (loc != null) ? loc.getZ() : 0.0;
        String world = (loc != null && loc.getWorld() != null) ? loc.getWorld().getName() : "world";
        createReport(reporter, reported, reason, x, y, z, world);
    }

    /**
     * Creates a report with an explicit location. False when it is refused or fails; the reporter
     * has then been told why.
     */
    public boolean createReport(Player reporter, String reported, String reason, double locX, double locY, double locZ, String world) {
        try {
            // Blank or null names and reasons are refused before any cooldown is recorded, so a
            // bad attempt does not start the cooldown.
            if (reporter == null || reported == null || reported.trim().isEmpty() ||
                reason == null || reason.trim().isEmpty()) {
                if (reporter != null) {
                    reporter.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.invalid-report-data"));
                }
                return false;
            }

            // Check report cooldown
            int cooldownSec = plugin.getConfigManager().getConfig()
                    .getInt("settings.report-cooldown-seconds", 30);
            // A cooldown of zero or less turns the check off entirely.
            if (cooldownSec > 0) {
                long now = System.currentTimeMillis();
                Long lastReport = reportCooldowns.get(reporter.getUniqueId());
                // Example with 30 s cooldown and last report 12,400 ms ago: 12,400 < 30,000, so
                // remaining = (30,000 − 12,400) / 1000 + 1 = 17 + 1 = 18 seconds; the +1 keeps
                // integer truncation from showing 0.
                if (lastReport != null && (now - lastReport) < (cooldownSec * 1000L)) {
                    long remaining = ((cooldownSec * 1000L) - (now - lastReport)) / 1000 + 1;
                    reporter.sendMessage("§c" + plugin.getLocaleManager()
                            .getMessage("errors.report-cooldown")
                            .replace("%seconds%", String.valueOf(remaining)));
                    return false;
                }
                // The timestamp is recorded before the length check and the save, so a reason that
                // is too long or a failed save still starts the cooldown.
                reportCooldowns.put(reporter.getUniqueId(), now);
            }

            // Check max reason length
            int maxReasonLen = plugin.getConfigManager().getConfig()
                    .getInt("settings.max-reason-length", 300);
            // Length is measured on the trimmed text, which is also what gets stored.
            if (reason.trim().length() > maxReasonLen) {
                reporter.sendMessage("§c" + plugin.getLocaleManager()
                        .getMessage("errors.reason-too-long")
                        .replace("%max%", String.valueOf(maxReasonLen)));
                return false;
            }

            Report report = new Report(reporter.getUniqueId(), reported.trim(), reason.trim(),
                                       locX, locY, locZ, world);
            report.setReporterName(reporter.getName() != null ? reporter.getName() : "Unknown");

            // The report is saved to storage before it enters the map; if save throws, the map is
            // left unchanged and the catch reports the failure to the reporter.
            storage.save(report);
            reports.put(report.getId(), report);

            String reporterName = reporter.getName() != null ? reporter.getName() : "Unknown";
            // The broadcast substitutes the untrimmed reported name and reason, while the stored
            // report holds the trimmed values.
            String message = plugin.getLocaleManager().getMessage("new-report")
                    .replace("%reporter%", reporterName)
                    .replace("%reported%", reported)
                    .replace("%reason%", reason)
                    .replace("%location%", report.getFormattedLocation());

            // Bukkit.broadcast with a permission sends only to those holding
            // reportcheckview.moderate.
            Bukkit.broadcast("§e" + message, "reportcheckview.moderate");

            // Bot notifications go out only after the report is stored and in the map, so they
            // never refer to a report that failed to save.
            if (plugin.getTelegramBotManager() != null && plugin.getTelegramBotManager().isEnabled()) {
                plugin.getTelegramBotManager().sendNewReportNotification(report);
            }
            // Send to Discord
            if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
                plugin.getDiscordBotManager().sendNewReportNotification(report);
            }
            return true;

        } catch (Exception e) {
            logError(ErrorCode.REPORT_CREATE, e);
            if (reporter != null) {
                reporter.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-create-failed"));
            }
            return false;
        }
    }

    /**
     * Synchronized, with a recently-resolved guard to prevent double-resolve.
     */
    public synchronized void resolveReport(UUID reportId, Player resolver) {
        try {
            // Returns silently while the id is waiting for its delayed save below; that window
            // starts here and ends when the scheduled task clears the id.
            if (recentlyResolved.contains(reportId)) return;

            Report report = reports.get(reportId);
            // Unknown ids and already resolved reports get the same not-found message.
            if (report == null || report.isResolved()) {
                if (resolver != null) {
                    resolver.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-not-found"));
                }
                return;
            }

            recentlyResolved.add(reportId);

            report.setResolved(true);
            // From here on the resolver is dereferenced, so callers must pass a non-null resolver.
            report.setResolver(resolver.getUniqueId());
            report.setResolverTimestamp(new Date());

            report.setResolverName(resolver.getName() != null ? resolver.getName() : "Unknown");

            String resolverName = resolver.getName() != null ? resolver.getName() : "Unknown";

            // The short id is the first 8 characters of the UUID string, the same form used in
            // every message.
            plugin.getLogger().info(String.format("Report #%s resolved by %s (reporter: %s, reported: %s)",
                reportId.toString().substring(0, 8), resolverName, report.getReporterName(), report.getReported()));

            resolver.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("report-closed-confirm")
                    .replace("%id%", reportId.toString().substring(0, 8)));

            String staffMessage = ChatColor.GREEN + plugin.getLocaleManager().getMessage("report-resolved")
                    .replace("%id%", reportId.toString().substring(0, 8))
                    .replace("%moderator%", resolverName);

            // The resolver is left out because they already got the confirmation message above.
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("reportcheckview.moderate") && !p.equals(resolver))
                    .forEach(p -> p.sendMessage(staffMessage));

            if (plugin.getTelegramBotManager() != null && plugin.getTelegramBotManager().isEnabled()) {
                plugin.getTelegramBotManager().sendReportResolvedNotification(report, resolverName);
            }
            // Send to Discord
            if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
                plugin.getDiscordBotManager().sendReportResolvedNotification(report, resolverName);
            }

            // The in-memory report is already marked resolved; persisting it and clearing the
            // guard wait for the 2L delay given to runGlobal, and the save itself is then handed
            // to runAsync.
            SchedulerCompat.runGlobal(plugin, () -> {
                SchedulerCompat.runAsync(plugin, () -> storage.save(report));
                recentlyResolved.remove(reportId);
            }, 2L);

        } catch (Exception e) {
            logError(ErrorCode.REPORT_RESOLVE, e);
            if (resolver != null) {
                resolver.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-resolve-failed"));
            }
        }
    }

    /**
     * Edit the reason of an open report — only by its author.
     *
     * @param reportId  target report ID
     * @param editor    player attempting the edit
     * @param newReason new reason text
     * @return true if the edit was successful
     */
    public synchronized boolean editReportReason(UUID reportId, Player editor, String newReason) {
        try {
            // Missing editor or blank reason returns false without any message.
            if (editor == null || newReason == null || newReason.trim().isEmpty()) return false;

            Report report = reports.get(reportId);
            if (report == null) {
                editor.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-not-found"));
                return false;
            }

            // Only the report author can edit
            if (!editor.getUniqueId().equals(report.getReporter())) {
                editor.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.not-your-report"));
                return false;
            }

            // Only open reports can be edited
            if (report.isResolved()) {
                editor.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-already-resolved"));
                return false;
            }

            // Validate length
            int maxReasonLen = plugin.getConfigManager().getConfig()
                    .getInt("settings.max-reason-length", 300);
            // The trimmed text is both length-checked and stored.
            String trimmedReason = newReason.trim();
            if (trimmedReason.length() > maxReasonLen) {
                editor.sendMessage("§c" + plugin.getLocaleManager()
                        .getMessage("errors.reason-too-long")
                        .replace("%max%", String.valueOf(maxReasonLen)));
                return false;
            }

            // The shared Report in the map is changed before saving, so if save throws, the new
            // reason stays in memory while the editor is told the edit failed.
            report.setReason(trimmedReason);
            storage.save(report);

            editor.sendMessage(ChatColor.GREEN + plugin.getLocaleManager()
                    .getMessage("myreports.edit-success")
                    .replace("%id%", reportId.toString().substring(0, 8)));

            plugin.getLogger().info(String.format("Report #%s reason edited by author %s",
                reportId.toString().substring(0, 8), editor.getName()));

            return true;

        } catch (Exception e) {
            logError(ErrorCode.REPORT_EDIT, e);
            editor.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-edit-failed"));
            return false;
        }
    }

    /**
     * Delete a report — only by its author.
     *
     * @param reportId  target report ID
     * @param requester player requesting deletion
     * @return true if the deletion was successful
     */
    public synchronized boolean deleteOwnReport(UUID reportId, Player requester) {
        // Unlike editing, resolved reports may also be deleted here; only authorship is checked,
        // and requester must be non-null.
        try {
            Report report = reports.get(reportId);
            if (report == null) {
                requester.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-not-found"));
                return false;
            }

            if (!requester.getUniqueId().equals(report.getReporter())) {
                requester.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.not-your-report"));
                return false;
            }

            // The report leaves the map before storage delete runs, so a throwing delete still
            // removes it from memory for this session.
            reports.remove(reportId);
            storage.delete(reportId);

            requester.sendMessage(ChatColor.GREEN + plugin.getLocaleManager()
                    .getMessage("myreports.delete-success")
                    .replace("%id%", reportId.toString().substring(0, 8)));

            plugin.getLogger().info(String.format("Report #%s deleted by author %s",
                reportId.toString().substring(0, 8), requester.getName()));

            return true;

        } catch (Exception e) {
            logError(ErrorCode.REPORT_DELETE, e);
            requester.sendMessage("§c" + plugin.getLocaleManager().getMessage("errors.report-delete-failed"));
            return false;
        }
    }

    /**
     * Deletes without any ownership check; an unknown id is a silent no-op and sends no notice to
     * moderators.
     */
    public synchronized void deleteReportPermanently(UUID reportId) {
        try {
            Report report = reports.remove(reportId);
            if (report != null) {
                storage.delete(reportId);

                String deleteMessage = ChatColor.RED + plugin.getLocaleManager().getMessage("report-deleted-permanently")
                        .replace("%id%", reportId.toString().substring(0, 8));

                Bukkit.getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission("reportcheckview.moderate"))
                        .forEach(p -> p.sendMessage(deleteMessage));
            }
        } catch (Exception e) {
            logError(ErrorCode.REPORT_DELETE, e);
        }
    }

    /**
     * Cleans up old resolved reports (older than specified timestamp).
     * Only applies to JSON storage.
     *
     * @return number of reports cleaned up
     */
    public synchronized int cleanupOldResolvedReports(long cutoffTimestamp) {
        // Other backends return 0 at once and keep all reports in memory.
        if (storage.getType() != StorageType.JSON) {
            return 0;
        }
        try {
            int removed = 0;
            Iterator<Map.Entry<UUID, Report>> it = reports.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Report> entry = it.next();
                Report r = entry.getValue();
                // The age test uses the report's creation timestamp, not its resolve time, so a
                // report created before the cutoff but resolved after it is still removed.
                if (r.isResolved() && r.getTimestamp().getTime() < cutoffTimestamp) {
                    // Removing through the iterator deletes the entry from the concurrent map
                    // while it is being walked.
                    it.remove();
                    removed++;
                    plugin.getLogger().info("Removed from memory old report #" + entry.getKey().toString().substring(0, 8));
                }
            }
            if (removed > 0) {
                // Rewriting the whole remaining map is what drops the removed reports from the
                // JSON file.
                storage.saveAll(reports);
                plugin.getLogger().info("Cleaned up " + removed + " old resolved reports");
            }
            return removed;
        } catch (Exception e) {
            logError(ErrorCode.REPORT_CLEANUP, e);
            return 0;
        }
    }

    /**
     * Clearing first means a loadAll that throws leaves the map empty rather than holding stale
     * entries.
     */
    public synchronized void loadReports() {
        try {
            reports.clear();
            reports.putAll(storage.loadAll());
        } catch (Exception e) {
            logError(ErrorCode.REPORT_LOAD, e);
        }
    }

    /**
     * False means either a non-JSON backend, where nothing is written, or a save that threw;
     * callers cannot tell the two apart from the return value.
     */
    public synchronized boolean saveReports() {
        if (storage.getType() != StorageType.JSON) {
            return false;
        }
        try {
            storage.saveAll(reports);
            return true;
        } catch (Exception e) {
            logError(ErrorCode.REPORT_SAVE, e);
            return false;
        }
    }

    /**
     * Flushes the map while the storage is still open, then closes it.
     */
    public void shutdown() {
        saveReports();
        storage.shutdown();
    }

    /**
     * Sorted by creation timestamp, newest first, as are the other list queries below.
     */
    public List<Report> getActiveReports() {
        return reports.values().stream()
                .filter(r -> !r.isResolved())
                .sorted(Comparator.comparing(Report::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    public List<Report> getResolvedReports() {
        return reports.values().stream()
                .filter(Report::isResolved)
                .sorted(Comparator.comparing(Report::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Reports with a null reporter never match, even when playerId is null.
     */
    public List<Report> getReportsByPlayer(UUID playerId) {
        return reports.values().stream()
                .filter(r -> r.getReporter() != null && r.getReporter().equals(playerId))
                .sorted(Comparator.comparing(Report::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    // Search reports by reported player name (case-insensitive)
    public List<Report> getReportsByReportedPlayer(String playerName) {
        // A null playerName matches nothing, because equalsIgnoreCase(null) returns false, so the
        // result is an empty list.
        return reports.values().stream()
                .filter(r -> r.getReported() != null && r.getReported().equalsIgnoreCase(playerName))
                .sorted(Comparator.comparing(Report::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    // Count how many reports were resolved today
    public int getResolvedTodayCount() {
        // Start of today in the JVM's default time zone, built by zeroing the time fields of the
        // current instant.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);

        // after() is strict, so a resolve stamped exactly at midnight does not count.
        return (int) reports.values().stream()
                .filter(r -> r.isResolved()
                        && r.getResolverTimestamp() != null
                        && r.getResolverTimestamp().after(today.getTime()))
                .count();
    }

    // Count how many reports a specific moderator resolved (all time)
    public int getResolvedByPlayerCount(UUID moderatorId) {
        // moderatorId must be non-null, since equals is called on it.
        return (int) reports.values().stream()
                .filter(r -> r.isResolved() && moderatorId.equals(r.getResolver()))
                .count();
    }

    public boolean hasActiveReports(String playerName) {
        // True as soon as one open report names the player, ignoring case.
        return reports.values().stream()
                .anyMatch(r -> r.getReported() != null && r.getReported().equalsIgnoreCase(playerName) && !r.isResolved());
    }

    public Report getReport(UUID id) {
        return reports.get(id);
    }

    public int getReportCount() {
        return reports.size();
    }

    /**
     * A shallow copy: callers may add or remove entries freely, but the Report objects are the
     * same ones the manager holds.
     */
    public Map<UUID, Report> getReports() {
        return new HashMap<>(reports);
    }

    public int getActiveReportCount() {
        return (int) reports.values().stream().filter(r -> !r.isResolved()).count();
    }

    public IReportStorage getStorage() {
        return storage;
    }

    /**
     * Only the top stack frame's class, method and line go into the severe message; the full trace
     * is logged at FINE and shows only when the logger level allows it.
     */
    private void logError(ErrorCode errorCode, Exception e) {
        StackTraceElement[] st = e.getStackTrace();
        String loc = st.length > 0
                ? st[0].getClassName() + "." + st[0].getMethodName() + ":" + st[0].getLineNumber()
                : "Unknown";
        plugin.getLogger().severe(String.format("[ReportCheckView] Error %s: %s at %s",
            errorCode.getCode(), errorCode.getDescription(), loc));
        plugin.getLogger().log(Level.FINE, "Full stack trace for " + errorCode.getCode(), e);
    }
}
