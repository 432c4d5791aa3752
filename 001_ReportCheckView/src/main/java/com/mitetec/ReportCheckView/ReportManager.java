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
     * Concurrent collections are used because createReport is not synchronized, and the delayed
     * task in resolveReport clears recentlyResolved outside the method lock.
     */
    private final Map<UUID, Report> reports = new ConcurrentHashMap<>();
    private final Set<UUID> recentlyResolved = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<UUID, Long> reportCooldowns = new ConcurrentHashMap<>(); // репортер → время последнего репорта (мс)

    private IReportStorage storage;

    /**
     * Each code string appears in the severe log line written by logError.
     */
    public enum ErrorCode {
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

    public ReportManager(Main plugin) {
        this.plugin = plugin;
        // Storage must be chosen before loadReports reads from it.
        initStorage();
        loadReports();
    }

    /**
     * Any type other than MYSQL or SQLITE uses JSON. A backend that fails to initialize is
     * replaced by JSON.
     */
    private void initStorage() {
        String typeName = plugin.getConfigManager().getConfig().getString("storage.type", "JSON");
        StorageType type = StorageType.fromString(typeName);

        switch (type) {
            case MYSQL -> storage = new MySQLStorage(plugin);
            case SQLITE -> storage = new SqliteStorage(plugin);
            default -> storage = new JsonStorage(plugin);
        }

        if (!storage.initialize()) {
            plugin.getLogger().severe("[ReportManager] Storage '" + type
                    + "' failed to initialize! Falling back to JSON.");
            storage = new JsonStorage(plugin);
            storage.initialize();
        }

        plugin.getLogger().info("[ReportManager] Using storage: " + storage.getType());
    }

    /**
     * Создаёт репорт. Координаты извлекаются автоматически из текущей позиции
     * репортера. Если позиции нет — координаты 0,0,0 / world.
     */
    public void createReport(Player reporter, String reported, String reason) {
        // A null reporter falls through to the defaults here and is rejected by the overload it
        // calls.
        Location loc = (reporter != null) ? reporter.getLocation() : null;
        double x = loc != null ? loc.getX() : 0;
        double y = loc != null ? loc.getY() : 0;
        double z = loc != null ? loc.getZ() : 0;
        String world = (loc != null && loc.getWorld() != null)
                ? loc.getWorld().getName() : "world";
        createReport(reporter, reported, reason, x, y, z, world);
    }

    /** Создаёт репорт с явно заданными координатами */
    public void createReport(Player reporter, String reported, String reason,
                             double locX, double locY, double locZ, String world) {
        try {
            // Missing or blank names and reasons are rejected before the cooldown, so they do not
            // start one.
            if (reporter == null || reported == null || reported.trim().isEmpty()
                    || reason == null || reason.trim().isEmpty()) {
                if (reporter != null) reporter.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.invalid-report-data"));
                return;
            }

            // Серверный кулдаун
            int cooldownSec = plugin.getConfigManager().getConfig().getInt("settings.report-cooldown-seconds", 30);
            if (cooldownSec > 0) {
                long now = System.currentTimeMillis();
                Long lastReport = reportCooldowns.get(reporter.getUniqueId());
                // Worked example: with a 30 s cooldown and the last report 12.4 s ago, (30000 -
                // 12400) / 1000 + 1 = 18 seconds are shown. A cooldown of 0 or below skips the
                // check and records no time.
                if (lastReport != null && (now - lastReport) < cooldownSec * 1000L) {
                    long remaining = (cooldownSec * 1000L - (now - lastReport)) / 1000L + 1;
                    reporter.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-cooldown").replace("%seconds%", String.valueOf(remaining)));
                    return;
                }
                // The time is recorded before the length check, so a reason rejected as too long
                // still starts the cooldown.
                reportCooldowns.put(reporter.getUniqueId(), now);
            }

            // Серверная валидация длины причины
            int maxReasonLen = plugin.getConfigManager().getConfig().getInt("settings.max-reason-length", 300);
            // Length is measured after trimming, the same value that gets stored.
            if (reason.trim().length() > maxReasonLen) {
                reporter.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.reason-too-long").replace("%max%", String.valueOf(maxReasonLen)));
                return;
            }

            Report report = new Report(reporter.getUniqueId(), reported.trim(), reason.trim(),
                                       locX, locY, locZ, world);
            report.setReporterName(reporter.getName() != null ? reporter.getName() : "Unknown");
            // The report enters memory before storage.save. If the save throws, it stays visible
            // to queries while the reporter is told that creation failed.
            reports.put(report.getId(), report);
            storage.save(report);

            String reporterName = reporter.getName() != null ? reporter.getName() : "Unknown";

            // Уведомление через плагин с координатами
            String message = plugin.getLocaleManager().getMessage("new-report")
                    .replace("%reporter%", reporterName)
                    .replace("%reported%", reported)
                    .replace("%reason%", reason)
                    .replace("%location%", report.getFormattedLocation());

            // Only players holding reportcheckview.moderate receive the in-game notice.
            Bukkit.broadcast(ChatColor.YELLOW + message, "reportcheckview.moderate");

            // Уведомления через ботов
            if (plugin.getTelegramBotManager() != null && plugin.getTelegramBotManager().isEnabled()) {
                plugin.getTelegramBotManager().sendNewReportNotification(report);
            }
            if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
                plugin.getDiscordBotManager().sendNewReportNotification(report);
            }

        } catch (Exception e) {
            logError(ErrorCode.REPORT_CREATE, e);
            if (reporter != null) {
                reporter.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-create-failed"));
            }
        }
    }

    public synchronized void resolveReport(UUID reportId, Player resolver) {
        try {
            // Blocks a repeat resolve of the same id during the two-tick window before the delayed
            // save runs. After that, isResolved blocks repeats.
            if (recentlyResolved.contains(reportId)) return;

            Report report = reports.get(reportId);
            if (report == null || report.isResolved()) {
                if (resolver != null) resolver.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-not-found"));
                return;
            }

            recentlyResolved.add(reportId);
            report.setResolved(true);
            report.setResolver(resolver.getUniqueId());
            report.setResolverTimestamp(new Date());
            report.setResolverName(resolver.getName() != null ? resolver.getName() : "Unknown");

            String resolverName = resolver.getName() != null ? resolver.getName() : "Unknown";
            plugin.getLogger().info(String.format(
                    "Report #%s resolved by %s (reporter: %s, reported: %s)",
                    reportId.toString().substring(0, 8), resolverName,
                    report.getReporterName(), report.getReported()));

            resolver.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("report-closed-confirm").replace("%id%", reportId.toString().substring(0,8)));

            String staffMessage = ChatColor.GREEN + plugin.getLocaleManager().getMessage("report-resolved")
                    .replace("%id%", reportId.toString().substring(0, 8))
                    .replace("%moderator%", resolverName);

            // The resolver already got a confirmation, so they are left out of the staff notice.
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("reportcheckview.moderate") && !p.equals(resolver))
                    .forEach(p -> p.sendMessage(staffMessage));

            // Уведомление в Telegram и Discord о закрытии репорта
            if (plugin.getTelegramBotManager() != null && plugin.getTelegramBotManager().isEnabled()) {
                plugin.getTelegramBotManager().sendReportResolvedNotification(report, resolverName);
            }
            if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
                plugin.getDiscordBotManager().sendReportResolvedNotification(report, resolverName);
            }

            // Асинхронное сохранение обновлённого репорта
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> storage.save(report));
                recentlyResolved.remove(reportId);
            }, 2L);

        } catch (Exception e) {
            logError(ErrorCode.REPORT_RESOLVE, e);
            if (resolver != null) resolver.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-resolve-failed"));
        }
    }

    public synchronized boolean editReportReason(UUID reportId, Player editor, String newReason) {
        try {
            // Returns false without any message when the editor or the reason is missing.
            if (editor == null || newReason == null || newReason.trim().isEmpty()) return false;
            Report report = reports.get(reportId);
            if (report == null) {
                editor.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-not-found"));
                return false;
            }
            // Only the original reporter may edit, and only while the report is unresolved.
            if (!editor.getUniqueId().equals(report.getReporter())) {
                editor.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.not-your-report"));
                return false;
            }
            if (report.isResolved()) {
                editor.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-already-resolved"));
                return false;
            }
            int maxReasonLen = plugin.getConfigManager().getConfig().getInt("settings.max-reason-length", 300);
            String trimmedReason = newReason.trim();
            if (trimmedReason.length() > maxReasonLen) {
                editor.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.reason-too-long").replace("%max%", String.valueOf(maxReasonLen)));
                return false;
            }
            report.setReason(trimmedReason);
            // Saved on the calling thread, unlike the delayed async save in resolveReport.
            storage.save(report);
            editor.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("myreports.edit-success").replace("%id%", reportId.toString().substring(0, 8)));
            plugin.getLogger().info(String.format("Report #%s reason edited by author %s", reportId.toString().substring(0,8), editor.getName()));
            return true;
        } catch (Exception e) {
            logError(ErrorCode.REPORT_EDIT, e);
            editor.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-edit-failed"));
            return false;
        }
    }

    public synchronized boolean deleteOwnReport(UUID reportId, Player requester) {
        try {
            Report report = reports.get(reportId);
            if (report == null) {
                requester.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-not-found"));
                return false;
            }
            // Unlike editing, the author may delete a report after it has been resolved.
            if (!requester.getUniqueId().equals(report.getReporter())) {
                requester.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.not-your-report"));
                return false;
            }
            reports.remove(reportId);
            storage.delete(reportId);
            requester.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("myreports.delete-success").replace("%id%", reportId.toString().substring(0,8)));
            plugin.getLogger().info(String.format("Report #%s deleted by author %s", reportId.toString().substring(0,8), requester.getName()));
            return true;
        } catch (Exception e) {
            logError(ErrorCode.REPORT_DELETE, e);
            requester.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-delete-failed"));
            return false;
        }
    }

    /**
     * No ownership or permission check is done here. Moderators are notified only if the id was
     * present.
     */
    public synchronized void deleteReportPermanently(UUID reportId) {
        try {
            Report report = reports.remove(reportId);
            if (report != null) {
                storage.delete(reportId);
                String deleteMessage = ChatColor.RED + plugin.getLocaleManager().getMessage("report-deleted-permanently").replace("%id%", reportId.toString().substring(0, 8));
                Bukkit.getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission("reportcheckview.moderate"))
                        .forEach(p -> p.sendMessage(deleteMessage));
            }
        } catch (Exception e) {
            logError(ErrorCode.REPORT_DELETE, e);
        }
    }

    // == Автоматическая очистка старых закрытых репортов ==

    /**
     * Удаляет из памяти и хранилища закрытые репорты старше указанной метки времени.
     * Работает только для JSON-хранилища (для MySQL/SQLite — отключено).
     *
     * @param cutoffTimestamp millis — репорты, созданные до этого момента, будут удалены
     * @return количество удалённых репортов
     */
    public synchronized int cleanupOldResolvedReports(long cutoffTimestamp) {
        // With MySQL or SQLite this returns 0 and removes nothing.
        if (storage.getType() != StorageType.JSON) {
            return 0; // только для JSON-хранилища
        }
        try {
            int removed = 0;
            Iterator<Map.Entry<UUID, Report>> it = reports.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Report> entry = it.next();
                Report r = entry.getValue();
                // Age is judged by creation time, not resolution time, so a report resolved today
                // is removed if it was created before the cutoff.
                if (r.isResolved() && r.getTimestamp().getTime() < cutoffTimestamp) {
                    // Removing through the iterator of the ConcurrentHashMap view removes the
                    // entry from reports itself.
                    it.remove();
                    removed++;
                    plugin.getLogger().info("Removed from memory old report #" + entry.getKey().toString().substring(0, 8));
                }
            }
            if (removed > 0) {
                // Сохраняем обновлённый список в хранилище
                storage.saveAll(reports);
                plugin.getLogger().info("Cleaned up " + removed + " old resolved reports");
            }
            return removed;
        } catch (Exception e) {
            logError(ErrorCode.REPORT_CLEANUP, e);
            return 0;
        }
    }

    public synchronized void loadReports() {
        try {
            // Memory is cleared first, so a failed loadAll leaves no reports rather than the
            // previous ones.
            reports.clear();
            Map<UUID, Report> loaded = storage.loadAll();
            reports.putAll(loaded);
        } catch (Exception e) {
            logError(ErrorCode.REPORT_LOAD, e);
        }
    }

    public synchronized boolean saveReports() {
        // Полное сохранение выполняется только для JSON-хранилища
        if (storage.getType() == StorageType.JSON) {
            try {
                storage.saveAll(reports);
                return true;
            } catch (Exception e) {
                logError(ErrorCode.REPORT_SAVE, e);
                return false;
            }
        }
        return false;
    }

    /**
     * The full JSON save runs before storage.shutdown.
     */
    public void shutdown() {
        saveReports();
        storage.shutdown();
    }

    // Запросы
    public List<Report> getActiveReports() {
        // Newest first by creation time, as in the queries below.
        return reports.values().stream().filter(r -> !r.isResolved()).sorted(Comparator.comparing(Report::getTimestamp).reversed()).collect(Collectors.toList());
    }

    public List<Report> getResolvedReports() {
        return reports.values().stream().filter(Report::isResolved).sorted(Comparator.comparing(Report::getTimestamp).reversed()).collect(Collectors.toList());
    }

    public List<Report> getReportsByPlayer(UUID playerId) {
        return reports.values().stream().filter(r -> r.getReporter() != null && r.getReporter().equals(playerId)).sorted(Comparator.comparing(Report::getTimestamp).reversed()).collect(Collectors.toList());
    }

    public List<Report> getReportsByReportedPlayer(String playerName) {
        return reports.values().stream().filter(r -> r.getReported() != null && r.getReported().equalsIgnoreCase(playerName)).sorted(Comparator.comparing(Report::getTimestamp).reversed()).collect(Collectors.toList());
    }

    public int getResolvedTodayCount() {
        // Counts from local midnight. A resolution at exactly 00:00:00.000 does not count as
        // today.
        Calendar today = Calendar.getInstance(); today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        return (int) reports.values().stream().filter(r -> r.isResolved() && r.getResolverTimestamp() != null && r.getResolverTimestamp().after(today.getTime())).count();
    }

    public int getResolvedByPlayerCount(UUID moderatorId) {
        return (int) reports.values().stream().filter(r -> r.isResolved() && moderatorId.equals(r.getResolver())).count();
    }

    public boolean hasActiveReports(String playerName) {
        return reports.values().stream().anyMatch(r -> r.getReported() != null && r.getReported().equalsIgnoreCase(playerName) && !r.isResolved());
    }

    public Report getReport(UUID id) { return reports.get(id); }
    public int getReportCount() { return reports.size(); }
    /**
     * Returns a copy of the map, but the Report objects inside are the same instances held here.
     */
    public Map<UUID, Report> getReports() { return new HashMap<>(reports); }
    public int getActiveReportCount() { return (int) reports.values().stream().filter(r -> !r.isResolved()).count(); }
    public IReportStorage getStorage() { return storage; }

    private void logError(ErrorCode errorCode, Exception e) {
        StackTraceElement[] st = e.getStackTrace();
        // Only the top stack frame goes into the severe log line. The full trace is logged at
        // FINE.
        String loc = st.length > 0 ? st[0].getClassName() + "." + st[0].getMethodName() + ":" + st[0].getLineNumber() : "Unknown";
        plugin.getLogger().severe(String.format("[ReportCheckView] Error %s: %s at %s", errorCode.getCode(), errorCode.getDescription(), loc));
        plugin.getLogger().log(Level.FINE, "Full stack trace for " + errorCode.getCode(), e);
    }
}
