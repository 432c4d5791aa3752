package com.mitetec.ReportCheckView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds every report in memory, keyed by report id, and mirrors the whole map to reports.json in
 * the data folder. A timestamped copy of that file goes to the backups directory before each load
 * and save.
 */
public class ReportManager {
    private final Main plugin;
    private final Map<UUID, Report> reports = new ConcurrentHashMap<>();
    private final Set<UUID> recentlyResolved = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Gson gson;
    private final File reportFile;
    private final File backupDir;
    private BukkitTask autoSaveTask;

    public ReportManager(Main plugin) {
        this.plugin = plugin;
        this.reportFile = new File(plugin.getDataFolder(), "reports.json");
        this.backupDir = new File(plugin.getDataFolder(), "backups");
        // Dates are stored as epoch milliseconds, so a Date 1000 ms after the epoch is written as
        // 1000.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
        
        // Loading comes before the timer starts, so no timed save can run against the map before
        // the file has been read.
        loadReports();
        startAutoSave();
    }

    private static class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(date.getTime());
        }
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // A value that is not a number becomes the current time instead of failing the whole
            // load, so that report's timestamp turns into the load time.
            try {
                return new Date(json.getAsLong());
            } catch (Exception e) {
                return new Date();
            }
        }
    }

    /**
     * Any failure is logged and swallowed, including a null player or a null reason. The report is
     * stored before the broadcast, so if the broadcast throws, the report stays in memory and is
     * written by the next save.
     */
    public void createReport(Player reporter, Player reported, String reason) {
        try {
            Report report = new Report(
                reporter.getUniqueId(),
                reported.getUniqueId(),
                reason
            );
            
            reports.put(report.getId(), report);
            
            String message = plugin.getLocaleManager().getMessage("new-report")
                .replace("%reporter%", reporter.getName())
                .replace("%reported%", reported.getName())
                .replace("%reason%", reason);
            
            Bukkit.broadcast(ChatColor.YELLOW + message, "reportcheckview.moderate");
            
            saveReports();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error creating report", e);
        }
    }

    public synchronized void resolveReport(UUID reportId, Player resolver) {
        // Ignore repeated resolve requests until the pending save has run
        if (recentlyResolved.contains(reportId)) {
            return;
        }
        
        Report report = reports.get(reportId);
        // A missing report and an already resolved one get the same not-found message.
        if (report == null || report.isResolved()) {
            resolver.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("errors.report-not-found"));
            return;
        }
        
        recentlyResolved.add(reportId);
        
        report.setResolved(true);
        report.setResolver(resolver.getUniqueId());
        
        resolver.sendMessage(ChatColor.GREEN + plugin.getLocaleManager()
            .getMessage("report-closed-confirm")
            .replace("%id%", reportId.toString().substring(0, 8)));
        
        String staffMessage = ChatColor.GREEN + plugin.getLocaleManager()
            .getMessage("report-resolved")
            .replace("%id%", reportId.toString().substring(0, 8))
            .replace("%moderator%", resolver.getName());
        
        // The resolver is left out because they already got the confirmation above.
        Bukkit.getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("reportcheckview.moderate") && !p.equals(resolver))
            .forEach(p -> p.sendMessage(staffMessage));
        
        // A delay of 2 ticks is about 0.1 s at the usual 20 ticks per second. The id leaves
        // recentlyResolved only after the save has run.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            saveReports();
            recentlyResolved.remove(reportId);
        }, 2L);
    }

    public synchronized void deleteReportPermanently(UUID reportId) {
        try {
            // An unknown id does nothing and sends no message. The file is rewritten before staff
            // are told.
            Report report = reports.remove(reportId);
            if (report != null) {
                saveReports();
                
                String deleteMessage = ChatColor.RED + plugin.getLocaleManager()
                    .getMessage("report-deleted-permanently")
                    .replace("%id%", reportId.toString().substring(0, 8));
                
                Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("reportcheckview.moderate"))
                    .forEach(p -> p.sendMessage(deleteMessage));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error deleting report", e);
        }
    }

    /**
     * Newest first by creation time. Each call builds a new list.
     */
    public List<Report> getActiveReports() {
        return reports.values().stream()
                .filter(report -> !report.isResolved())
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
     * Matches the player on either side of a report, as reporter or as reported.
     */
    public List<Report> getReportsByPlayer(UUID playerId) {
        return reports.values().stream()
                .filter(report -> report.getReported().equals(playerId) || 
                                report.getReporter().equals(playerId))
                .sorted(Comparator.comparing(Report::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * A missing file is created empty and the map is left unchanged. An empty file parses to null
     * and also leaves the map as it is. Parse errors are logged and keep the current map.
     */
    public synchronized void loadReports() {
        try {
            if (!reportFile.exists()) {
                if (reportFile.createNewFile()) {
                    plugin.getLogger().info("Created new empty reports file");
                }
                return;
            }

            createBackup();

            try (Reader reader = new FileReader(reportFile)) {
                Type type = new TypeToken<Map<UUID, Report>>(){}.getType();
                Map<UUID, Report> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    // The map is cleared only after a successful parse, so a failed read never
                    // empties it.
                    reports.clear();
                    reports.putAll(loaded);
                    plugin.getLogger().info("Successfully loaded " + reports.size() + " reports");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load reports", e);
        }
    }

    public synchronized void saveReports() {
        try {
            createBackup();
            
            // FileWriter truncates the file on open. If writing fails, the backup just taken holds
            // the previous contents and the whole map goes to a timestamped temp file instead.
            try (Writer writer = new FileWriter(reportFile)) {
                gson.toJson(reports, writer);
                plugin.getLogger().info("Saved " + reports.size() + " reports to file");
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save reports", e);
            saveToTempFile();
        }
    }

    private void createBackup() {
        try {
            if (!backupDir.exists() && !backupDir.mkdirs()) {
                plugin.getLogger().warning("Failed to create backups directory");
                return;
            }
            
            // Names have one-second resolution, so two backups in the same second overwrite each
            // other.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File backupFile = new File(backupDir, "reports_backup_" + timestamp + ".json");
            
            // With no report file there is nothing to copy, but the directory is still created.
            if (reportFile.exists()) {
                Files.copy(
                    reportFile.toPath(),
                    backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to create backup", e);
        }
    }

    private void saveToTempFile() {
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File tempFile = new File(plugin.getDataFolder(), "reports_temp_" + timestamp + ".json");
            
            try (Writer writer = new FileWriter(tempFile)) {
                gson.toJson(reports, writer);
                plugin.getLogger().warning("Saved reports to temporary file: " + tempFile.getName());
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "CRITICAL: Failed to save reports to temporary file", e);
        }
    }

    /**
     * The old timer is cancelled first, so a repeated call never leaves two timers running.
     */
    private void startAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        
        int interval = plugin.getConfigManager().getConfig().getInt("storage.auto-save.interval", 15);
        // Zero or a negative interval turns auto-save off.
        if (interval > 0) {
            // Interval is in minutes; convert to server ticks
            long ticks = interval * 60L * 20L;
            // The default of 15 minutes gives 15 * 60 * 20 = 18000 ticks, used as both the first
            // delay and the period. An empty map is skipped, so the timer never writes "{}" over
            // the file.
            autoSaveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (!reports.isEmpty()) {
                    saveReports();
                }
            }, ticks, ticks);
        }
    }

    public Report getReport(UUID id) {
        return reports.get(id);
    }

    /**
     * Counts only reports where the player is the reported one, not the reporter.
     */
    public boolean hasActiveReports(UUID playerId) {
        return reports.values().stream()
                .anyMatch(report -> report.getReported().equals(playerId) && !report.isResolved());
    }

    public int getReportCount() {
        return reports.size();
    }

    public int getActiveReportCount() {
        return (int) reports.values().stream()
                .filter(report -> !report.isResolved())
                .count();
    }
}
