/*
 * Keeps reports in a concurrent in-memory map keyed by report id and mirrors it to reports.json in
 * the data folder as pretty-printed Gson JSON. loadAll fills the map from the file and hands out a
 * copy. save, saveAll, delete and deleteResolvedBefore change the map, then rewrite the whole
 * file. Before each read and each write, the current file is copied into backups under a
 * timestamped name. A failed write falls back to a timestamped temp file. Each public method that
 * touches the map is synchronized on the instance, so a rewrite never interleaves with another
 * change.
 */
package com.mitetec.ReportCheckView.storage;

import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.Report;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class JsonStorage implements IReportStorage {
    private final Main plugin;
    private final Map<UUID, Report> reports = new ConcurrentHashMap<>();
    private final Gson gson;
    private final File reportFile;
    private final File backupDir;

    public JsonStorage(Main plugin) {
        this.plugin = plugin;
        this.reportFile = new File(plugin.getDataFolder(), "reports.json");
        this.backupDir = new File(plugin.getDataFolder(), "backups");
        // Both adapters are registered for Date, so dates travel as epoch milliseconds rather than
        // formatted strings; a date 1.5 seconds after the epoch is stored as 1500.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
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
            try {
                // A date value that cannot be read as a long becomes the current time instead of
                // failing the whole load.
                return new Date(json.getAsLong());
            } catch (Exception e) {
                return new Date();
            }
        }
    }

    @Override
    public boolean initialize() {
        // The data folder is created by Main before storage opens; a folder that cannot be
        // written to shows up on the first save as a temp-file fallback.
        return plugin.getDataFolder().isDirectory();
    }

    @Override
    public synchronized Map<UUID, Report> loadAll() {
        loadReports();
        // The caller gets its own map, so changing it leaves the stored map alone; the Report
        // objects inside are the same instances.
        return new HashMap<>(reports);
    }

    @Override
    public synchronized void save(Report report) {
        reports.put(report.getId(), report);
        saveReports();
    }

    @Override
    public synchronized void saveAll(Map<UUID, Report> all) {
        // The map is replaced outright, so any report not in the given map disappears from the
        // file on this write.
        reports.clear();
        reports.putAll(all);
        saveReports();
    }

    @Override
    public synchronized void delete(UUID reportId) {
        // An unknown id changes nothing and skips both the rewrite and its backup.
        if (reports.remove(reportId) != null) saveReports();
    }

    @Override
    public synchronized int deleteResolvedBefore(long cutoffTimestamp) {
        int before = reports.size();
        // Only resolved reports are removed, and age is judged by creation time, not resolve time.
        // With a cutoff of now minus 30 days, a report made 31 days ago and resolved yesterday
        // goes, while an open one of any age stays.
        reports.values().removeIf(r -> r.isResolved() && r.getTimestamp().getTime() < cutoffTimestamp);
        // The count is how far the map shrank, so the file is rewritten only when something was
        // removed.
        int deleted = before - reports.size();
        if (deleted > 0) saveReports();
        return deleted;
    }

    @Override
    public void shutdown() {
        // Every change is already written through save, delete and saveAll.
    }

    @Override
    public StorageType getType() {
        return StorageType.JSON;
    }

    /**
     * A missing file is created empty and the map is left unchanged. An empty file parses to null
     * and also leaves the map as it is. Parse errors are logged and keep the current map, and the
     * unreadable file is moved aside as reports_unreadable_<time>.json so no save overwrites it.
     */
    public synchronized void loadReports() {
        try {
            if (!reportFile.exists()) {
                if (reportFile.createNewFile()) {
                    plugin.getLogger().info("Created new empty reports file");
                }
                return;
            }

            // Copying before the parse leaves a backup of the file even when parsing fails and the
            // file is moved aside.
            createBackup();

            try (Reader reader = new FileReader(reportFile)) {
                Type type = new TypeToken<Map<UUID, Report>>(){}.getType();
                Map<UUID, Report> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    reports.clear();
                    reports.putAll(loaded);
                    plugin.getLogger().info("Successfully loaded " + reports.size() + " reports");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load reports", e);
            reportFile.renameTo(new File(plugin.getDataFolder(), "reports_unreadable_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".json"));
        }
    }

    public synchronized void saveReports() {
        try {
            // The backup holds the file as it was before this write; FileWriter then truncates it
            // and writes the whole map again.
            createBackup();
            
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
            
            // Names only go down to the second, so two backups in the same second share a name and
            // REPLACE_EXISTING keeps the later copy.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File backupFile = new File(backupDir, "reports_backup_" + timestamp + ".json");
            
            // Before reports.json first exists nothing is copied, though the backups directory is
            // still made.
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
            // The temp file gets the same map whose save just failed, and a failure in a later
            // second leaves another such file.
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
}
