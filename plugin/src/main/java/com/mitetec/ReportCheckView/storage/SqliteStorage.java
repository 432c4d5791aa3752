/*
 * Stores complaint reports in one SQLite file in the plugin's data folder and loads them back into
 * a map keyed by report id. initialize opens one shared Connection, turns on WAL journaling and a
 * busy timeout, creates the table and its indexes, then tries each location-column migration. Each
 * synchronized data method first calls ensureConnection, which reruns initialize when the
 * connection is null or closed, so a lost connection is reopened on the next call. Writes all use
 * one upsert whose parameter order is fixed by bindReport, and reads turn rows back into Report
 * objects through mapRow. SQL failures are logged and turned into empty, zero or do-nothing
 * results rather than thrown.
 */
package com.mitetec.ReportCheckView.storage;

import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.Report;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Хранилище жалоб на основе SQLite.
 *
 * Синхронная реализация: один Connection с WAL-режимом.
 *
 * Все JDBC-операции выполняются синхронно на вызывающем потоке.
 */
public class SqliteStorage implements IReportStorage {

    private final Main plugin;
    /**
     * Shared by every method; it is replaced each time initialize runs and set to null by saveAll
     * when autocommit cannot be restored.
     */
    private Connection connection;
    private final File dbFile;

    /**
     * Timestamps are stored as epoch milliseconds in INTEGER columns, and resolved as the integer
     * 0 or 1.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS reports (" +
            "  id                 TEXT PRIMARY KEY," +
            "  reporter_uuid      TEXT NOT NULL," +
            "  reporter_name      TEXT," +
            "  reported_name      TEXT NOT NULL," +
            "  reason             TEXT NOT NULL," +
            "  timestamp          INTEGER NOT NULL," +
            "  resolved           INTEGER NOT NULL DEFAULT 0," +
            "  resolver_uuid      TEXT," +
            "  resolver_name      TEXT," +
            "  resolver_timestamp INTEGER," +
            "  loc_x              REAL NOT NULL DEFAULT 0," +
            "  loc_y              REAL NOT NULL DEFAULT 0," +
            "  loc_z              REAL NOT NULL DEFAULT 0," +
            "  world              TEXT NOT NULL DEFAULT 'world')";

    private static final String CREATE_IDX_RESOLVED =
            "CREATE INDEX IF NOT EXISTS idx_resolved ON reports(resolved)";

    private static final String CREATE_IDX_REPORTED =
            "CREATE INDEX IF NOT EXISTS idx_reported ON reports(reported_name)";

    // Миграции для старых БД без колонок локации; новые таблицы уже их содержат
    private static final String[] MIGRATIONS = {
            "ALTER TABLE reports ADD COLUMN loc_x REAL NOT NULL DEFAULT 0",
            "ALTER TABLE reports ADD COLUMN loc_y REAL NOT NULL DEFAULT 0",
            "ALTER TABLE reports ADD COLUMN loc_z REAL NOT NULL DEFAULT 0",
            "ALTER TABLE reports ADD COLUMN world TEXT NOT NULL DEFAULT 'world'",
    };

    /**
     * INSERT OR REPLACE is keyed on the id primary key, so saving a report whose id already exists
     * replaces the whole row; one statement serves as both insert and update. The fourteen
     * placeholders line up with bindReport's indexes 1 to 14.
     */
    private static final String UPSERT =
            "INSERT OR REPLACE INTO reports " +
            "(id, reporter_uuid, reporter_name, reported_name, reason, " +
            "timestamp, resolved, resolver_uuid, resolver_name, resolver_timestamp, " +
            "loc_x, loc_y, loc_z, world) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String SELECT_ALL =
            "SELECT * FROM reports";

    private static final String DELETE_BY_ID =
            "DELETE FROM reports WHERE id = ?";

    /**
     * The filter uses the report's creation timestamp, not resolver_timestamp, so a report filed
     * before the cutoff is removed even if it was resolved after it.
     */
    private static final String DELETE_OLD_RESOLVED =
            "DELETE FROM reports WHERE resolved = 1 AND timestamp < ?";

    public SqliteStorage(Main plugin) {
        this.plugin = plugin;
        // Only the path is fixed here; no connection exists until initialize is called.
        this.dbFile = new File(plugin.getDataFolder(), "reports.db");
    }

    @Override
    public boolean initialize() {
        try {
            // The folder must exist before SQLite can create reports.db inside it; the result of
            // mkdirs is not checked here.
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement st = connection.createStatement()) {
                // WAL lets reads go on while a write is in progress, and busy_timeout makes a
                // locked database wait up to 5000 ms before returning an error.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA foreign_keys=ON");
                st.execute("PRAGMA busy_timeout=5000");
                // IF NOT EXISTS lets these run again on every reconnect that ensureConnection
                // triggers, without touching existing data.
                st.execute(CREATE_TABLE);
                st.execute(CREATE_IDX_RESOLVED);
                st.execute(CREATE_IDX_REPORTED);
            }

            // Each ALTER has its own statement and catch, so one that fails because the column
            // already exists (every table made by CREATE_TABLE has all four) does not stop the
            // rest.
            for (String migration : MIGRATIONS) {
                try (Statement st = connection.createStatement()) {
                    st.execute(migration);
                } catch (SQLException ignored) {
                    // Колонка уже существует — это нормально
                }
            }

            plugin.getLogger().info("[SQLite] Database initialized: " + dbFile.getName());
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] Initialization failed", e);
            return false;
        }
    }

    @Override
    public synchronized Map<UUID, Report> loadAll() {
        // This map is returned even when the connection or query fails, so callers get an empty or
        // partial map, never null.
        Map<UUID, Report> result = new HashMap<>();

        try {
            ensureConnection();
        } catch (java.sql.SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] loadAll() — connection unavailable", e);
            return result;
        }

        try (PreparedStatement ps = connection.prepareStatement(SELECT_ALL);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Report r = mapRow(rs);
                // mapRow returns null for rows whose id or reporter_uuid cannot be parsed; such
                // rows are skipped and not counted in the log line.
                if (r != null) result.put(r.getId(), r);
            }
            plugin.getLogger().info("[SQLite] Loaded " + result.size() + " reports");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] loadAll() failed", e);
        }

        return result;
    }

    @Override
    public synchronized void save(Report report) {
        try {
            ensureConnection();
        } catch (java.sql.SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[SQLite] save() — connection unavailable for " + report.getId(), e);
            return;
        }
        // Autocommit is on outside saveAll, so this single upsert is committed as soon as it runs.
        try (PreparedStatement ps = connection.prepareStatement(UPSERT)) {
            bindReport(ps, report);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[SQLite] save() failed for " + report.getId(), e);
        }
    }

    @Override
    public synchronized void saveAll(Map<UUID, Report> reports) {
        try {
            ensureConnection();
        } catch (java.sql.SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] saveAll() — connection unavailable", e);
            return;
        }
        try {
            // Turning autocommit off makes the whole batch one transaction: with 3 reports there
            // are three addBatch calls, one executeBatch and one commit, and on any SQLException
            // the rollback discards the partial batch.
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(UPSERT)) {
                for (Report r : reports.values()) {
                    bindReport(ps, r);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
            plugin.getLogger().info("[SQLite] Saved " + reports.size() + " reports (batch)");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] saveAll() failed", e);
            try { connection.rollback(); } catch (SQLException ignored) {}
        } finally {
            try {
                // This runs in finally because save, delete and deleteResolvedBefore depend on
                // autocommit to commit their single statements.
                connection.setAutoCommit(true);
            } catch (SQLException ex) {
                // Не удалось восстановить autoCommit — соединение сломано.
                // Закрываем, ensureConnection() переоткроет при следующем вызове.
                plugin.getLogger().log(Level.SEVERE,
                    "[SQLite] Failed to restore autoCommit — closing broken connection", ex);
                try { connection.close(); } catch (SQLException ignored) {}
                // Setting the field to null makes the next ensureConnection call reopen the
                // database through initialize.
                connection = null;
            }
        }
    }

    @Override
    public synchronized void delete(UUID reportId) {
        try {
            ensureConnection();
        } catch (java.sql.SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[SQLite] delete() — connection unavailable for " + reportId, e);
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(DELETE_BY_ID)) {
            // The id is matched as its canonical string, the same form bindReport writes; an id
            // with no row deletes nothing and raises no error.
            ps.setString(1, reportId.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] delete() failed for " + reportId, e);
        }
    }

    @Override
    public synchronized int deleteResolvedBefore(long cutoffTimestamp) {
        try {
            ensureConnection();
        } catch (java.sql.SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[SQLite] deleteResolvedBefore() — connection unavailable", e);
            return 0;
        }
        try (PreparedStatement ps = connection.prepareStatement(DELETE_OLD_RESOLVED)) {
            // The cutoff is in epoch milliseconds, the unit bindReport stores; the comparison is
            // strict, so with cutoff 1000 a resolved row at 999 is deleted and one at 1000 is
            // kept.
            ps.setLong(1, cutoffTimestamp);
            int deleted = ps.executeUpdate();
            plugin.getLogger().info("[SQLite] Deleted " + deleted + " old resolved reports");
            return deleted;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[SQLite] deleteResolvedBefore() failed", e);
            return 0;
        }
    }

    @Override
    public void shutdown() {
        try {
            // After this close, the next data-method call sees a closed connection and reopens it
            // through ensureConnection.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("[SQLite] Connection closed");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "[SQLite] Error closing connection", e);
        }
    }

    @Override
    public StorageType getType() { return StorageType.SQLITE; }

    // ----------------------------------------------------------------
    // Вспомогательные методы
    // ----------------------------------------------------------------

    private void bindReport(PreparedStatement ps, Report r) throws SQLException {
        // Indexes must follow the column order in UPSERT; moving a column there means renumbering
        // every line below.
        ps.setString(1, r.getId().toString());
        ps.setString(2, r.getReporter().toString());
        ps.setString(3, r.getReporterName());
        ps.setString(4, r.getReported());
        ps.setString(5, r.getReason());
        ps.setLong(6, r.getTimestamp().getTime());
        ps.setInt(7, r.isResolved() ? 1 : 0);
        ps.setString(8, r.getResolver() != null ? r.getResolver().toString() : null);
        ps.setString(9, r.getResolverName());
        // setObject with null writes SQL NULL for an unresolved report, which setLong cannot
        // express; mapRow reads that NULL back as a null Date.
        ps.setObject(10, r.getResolverTimestamp() != null
                ? r.getResolverTimestamp().getTime() : null);
        ps.setDouble(11, r.getLocationX());
        ps.setDouble(12, r.getLocationY());
        ps.setDouble(13, r.getLocationZ());
        // A null world becomes "world", matching the column default and the fallback in mapRow.
        ps.setString(14, r.getWorld() != null ? r.getWorld() : "world");
    }

    private Report mapRow(ResultSet rs) throws SQLException {
        UUID id           = parseUUID(rs.getString("id"),            "id");
        UUID reporterUid  = parseUUID(rs.getString("reporter_uuid"), "reporter_uuid");
        String reporterN  = rs.getString("reporter_name");
        String reportedN  = rs.getString("reported_name");
        String reason     = rs.getString("reason");
        Date timestamp    = new Date(rs.getLong("timestamp"));
        // Any stored value other than 1 reads as unresolved.
        boolean resolved  = rs.getInt("resolved") == 1;
        // The resolver is null both when the column is NULL and when its text is not a valid UUID.
        UUID resolver     = parseUUID(rs.getString("resolver_uuid"), "resolver_uuid");
        String resolverName = rs.getString("resolver_name");
        long rtsLong      = rs.getLong("resolver_timestamp");
        // wasNull must be checked right after getLong on this column, because getLong returns 0
        // for NULL; without it an unresolved report would get a resolver date of epoch 0.
        Date resolverTimestamp = rs.wasNull() ? null : new Date(rtsLong);
        double locX       = rs.getDouble("loc_x");
        double locY       = rs.getDouble("loc_y");
        double locZ       = rs.getDouble("loc_z");
        String world      = rs.getString("world");

        if (world == null) world = "world";

        // Пропускаем записи с некорректным ID или reporter_uuid
        if (id == null || reporterUid == null) return null;

        // The constructor's argument order differs from the column order: reporterN and
        // resolverName come after resolverTimestamp.
        return new Report(id, reporterUid, reportedN, reason, timestamp, resolved,
                resolver, resolverTimestamp, reporterN, resolverName,
                locX, locY, locZ, world);
    }

    private static UUID parseUUID(String value, String fieldName) {
        // Null, empty and malformed strings all give null instead of an exception, so one bad row
        // cannot abort the whole loadAll loop.
        if (value == null || value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Проверяет соединение и переоткрывает его, если оно отсутствует или закрыто.
     * Бросает SQLException, если переинициализация не удалась.
     */
    private void ensureConnection() throws java.sql.SQLException {
        // isClosed can itself throw SQLException, which reaches the caller's
        // connection-unavailable branch just like a failed reconnect.
        if (connection == null || connection.isClosed()) {
            plugin.getLogger().warning("[SQLite] Connection lost, reconnecting...");
            // This reruns the full setup, including table creation and migrations, not only the
            // connection.
            boolean ok = initialize();
            // initialize logs its own failure and returns false; turning that into an exception
            // sends each caller into its connection-unavailable branch, where it returns its
            // default result.
            if (!ok || connection == null) {
                throw new java.sql.SQLException("[SQLite] Failed to re-initialize connection — storage unavailable");
            }
        }
    }
}
