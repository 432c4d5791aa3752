/*
 * Keeps reports in a MySQL `reports` table through a HikariCP connection pool, as one
 * implementation of the plugin's report storage interface. initialize must run first. It reads the
 * storage.mysql settings, builds the JDBC URL and the pool, creates the table if it is absent and
 * runs column-adding migrations. The load, save and delete methods each borrow a pooled
 * connection. Writes go through one upsert statement filled by bindReport, and reads turn each row
 * back into a Report through mapRow. SQL errors are logged, not thrown, so callers get an empty or
 * partial map, a zero count or no effect.
 */
package com.mitetec.ReportCheckView.storage;

import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.Report;
import com.mitetec.ReportCheckView.libs.hikari.HikariConfig;
import com.mitetec.ReportCheckView.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * MySQL backend for ReportCheckView.
 *
 * Uses HikariCP for connection pooling.
 */
public class MySQLStorage implements IReportStorage {

    /**
     * Supplies the YAML config read in initialize and the logger used by every method.
     */
    private final Main plugin;
    /**
     * Stays null until initialize builds the pool. The load, save and delete methods dereference
     * it, so they need a successful initialize first.
     */
    private HikariDataSource dataSource;

    // ── SQL Statements ────────────────────────────────────────────────────

    private static final String CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS `reports` (" +
        "  `id`                 VARCHAR(36)  NOT NULL," +
        "  `reporter_uuid`      VARCHAR(36)  NOT NULL," +
        "  `reporter_name`      VARCHAR(16)," +
        "  `reported_name`      VARCHAR(16)  NOT NULL," +
        "  `reason`             TEXT         NOT NULL," +
        "  `timestamp`          BIGINT       NOT NULL," +
        "  `resolved`           TINYINT(1)   NOT NULL DEFAULT 0," +
        "  `resolver_uuid`      VARCHAR(36)," +
        "  `resolver_name`      VARCHAR(16)," +
        "  `resolver_timestamp` BIGINT," +
        "  `loc_x`              DOUBLE       NOT NULL DEFAULT 0," +
        "  `loc_y`              DOUBLE       NOT NULL DEFAULT 0," +
        "  `loc_z`              DOUBLE       NOT NULL DEFAULT 0," +
        "  `world`              VARCHAR(64)  NOT NULL DEFAULT 'world'," +
        "  PRIMARY KEY (`id`)," +
        "  INDEX `idx_resolved` (`resolved`)," +
        "  INDEX `idx_reported` (`reported_name`)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";

    /**
     * Each statement adds one location column to tables created before those columns existed. The
     * defaults match CREATE_TABLE, so older rows read back as 0,0,0 in "world".
     */
    private static final String[] MIGRATIONS = {
        "ALTER TABLE `reports` ADD COLUMN `loc_x` DOUBLE NOT NULL DEFAULT 0",
        "ALTER TABLE `reports` ADD COLUMN `loc_y` DOUBLE NOT NULL DEFAULT 0",
        "ALTER TABLE `reports` ADD COLUMN `loc_z` DOUBLE NOT NULL DEFAULT 0",
        "ALTER TABLE `reports` ADD COLUMN `world` VARCHAR(64) NOT NULL DEFAULT 'world'",
    };

    /**
     * Inserts a row or, when the `id` primary key already exists, overwrites every other column.
     * The 14 placeholders follow column order and match bindReport's indexes 1 to 14, so a new
     * column must be added to the column list, the VALUES list, the UPDATE list and bindReport
     * together.
     */
    private static final String UPSERT =
        "INSERT INTO `reports` " +
        "(`id`,`reporter_uuid`,`reporter_name`,`reported_name`,`reason`,`timestamp`," +
        " `resolved`,`resolver_uuid`,`resolver_name`,`resolver_timestamp`," +
        " `loc_x`,`loc_y`,`loc_z`,`world`) " +
        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
        "ON DUPLICATE KEY UPDATE " +
        "  `reporter_uuid`=VALUES(`reporter_uuid`)," +
        "  `reporter_name`=VALUES(`reporter_name`)," +
        "  `reported_name`=VALUES(`reported_name`)," +
        "  `reason`=VALUES(`reason`)," +
        "  `timestamp`=VALUES(`timestamp`)," +
        "  `resolved`=VALUES(`resolved`)," +
        "  `resolver_uuid`=VALUES(`resolver_uuid`)," +
        "  `resolver_name`=VALUES(`resolver_name`)," +
        "  `resolver_timestamp`=VALUES(`resolver_timestamp`)," +
        "  `loc_x`=VALUES(`loc_x`)," +
        "  `loc_y`=VALUES(`loc_y`)," +
        "  `loc_z`=VALUES(`loc_z`)," +
        "  `world`=VALUES(`world`)";

    private static final String SELECT_ALL =
        "SELECT * FROM `reports`";

    private static final String DELETE_BY_ID =
        "DELETE FROM `reports` WHERE `id` = ?";

    /**
     * Compares against the report's creation `timestamp`, not `resolver_timestamp`. Both are epoch
     * milliseconds as written by bindReport.
     */
    private static final String DELETE_OLD_RESOLVED =
        "DELETE FROM `reports` WHERE `resolved` = 1 AND `timestamp` < ?";

    // ── Constructor ───────────────────────────────────────────────────────

    public MySQLStorage(Main plugin) {
        this.plugin = plugin;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    @Override
    public boolean initialize() {
        // Catches every Exception, including the IllegalArgumentException from sanitizeIdentifier,
        // and turns it into a false return.
        try {
            YamlConfiguration cfg = plugin.getConfigManager().getConfig();

            // Host, database and user are checked because they are formatted straight into the
            // JDBC URL. The password goes to the pool separately and is not checked.
            String host = sanitizeIdentifier(cfg.getString("storage.mysql.host",     "localhost"));
            int    port =                  cfg.getInt   ("storage.mysql.port",     3306);
            String database = sanitizeIdentifier(cfg.getString("storage.mysql.database", "minecraft"));
            String user = sanitizeIdentifier(cfg.getString("storage.mysql.user",     "root"));
            String password =                   cfg.getString("storage.mysql.password",  "");
            // "ssl" drives both useSSL and requireSSL; the certificate is only
            // verified when SSL is enabled and "verify-certificate" is set.
            boolean ssl = cfg.getBoolean("storage.mysql.ssl", true);
            boolean verifyCert = cfg.getBoolean("storage.mysql.verify-certificate", true);

            // Rejects the port before any pool is built, so a bad value such as 0 or 70000 leaves
            // dataSource null.
            if (port < 1 || port > 65535) {
                plugin.getLogger().severe("[MySQL] Invalid port: " + port);
                return false;
            }

            // With ssl=true and verify-certificate=true, the URL carries useSSL=true,
            // requireSSL=true, verifyServerCertificate=true and allowPublicKeyRetrieval=false.
            // With ssl=false, all three SSL flags become false and allowPublicKeyRetrieval becomes
            // true.
            String jdbcUrl = String.format(
                "jdbc:mysql://%s:%d/%s" +
                "?useSSL=%b" +
                "&requireSSL=%b" +
                "&verifyServerCertificate=%b" +
                "&useUnicode=true" +
                "&characterEncoding=utf8" +
                "&allowPublicKeyRetrieval=%b" +
                "&serverTimezone=UTC" +
                "&autoReconnect=true",
                host, port, database,
                ssl,
                ssl,
                ssl && verifyCert,
                !ssl
            );

            HikariConfig hCfg = new HikariConfig();
            hCfg.setJdbcUrl(jdbcUrl);
            hCfg.setUsername(user);
            hCfg.setPassword(password);
            // The driver is named by its class under the plugin's own libs package, so the pool
            // loads it by name.
            hCfg.setDriverClassName("com.mitetec.ReportCheckView.libs.mysql.cj.jdbc.Driver");

            // Pool sizes come from config with defaults of 5 and 2. The timeouts are in
            // milliseconds, so the defaults are 10 seconds to get a connection, 5 minutes idle and
            // 10 minutes maximum lifetime.
            hCfg.setMaximumPoolSize(cfg.getInt ("storage.mysql.pool.max-pool-size",  5));
            hCfg.setMinimumIdle(cfg.getInt ("storage.mysql.pool.min-idle",        2));
            hCfg.setConnectionTimeout(cfg.getLong("storage.mysql.pool.connection-timeout", 10_000L));
            hCfg.setIdleTimeout(cfg.getLong("storage.mysql.pool.idle-timeout",      300_000L));
            hCfg.setMaxLifetime(cfg.getLong("storage.mysql.pool.max-lifetime",      600_000L));

            hCfg.setPoolName("ReportCheckView-MySQL");
            hCfg.setConnectionTestQuery("SELECT 1");

            // Any exception while building the pool falls to the outer catch, and initialize
            // returns false.
            dataSource = new HikariDataSource(hCfg);

            // Table creation is not wrapped like the migrations, so its failure aborts initialize.
            try (Connection con = dataSource.getConnection();
                 Statement  st  = con.createStatement()) {
                st.execute(CREATE_TABLE);
            }

            // Migrations — add the location/world columns to older tables.
            // Errors (e.g. the column already exists) are ignored.
            for (String migration : MIGRATIONS) {
                // Each migration gets its own connection and catch, so one failing ALTER does not
                // stop the rest from running.
                try (Connection con = dataSource.getConnection();
                     Statement  st  = con.createStatement()) {
                    st.execute(migration);
                } catch (SQLException ignored) {
                    // Column most likely already exists — safe to ignore.
                }
            }

            // The log line names host, port, database and the SSL flag only, leaving out user and
            // password.
            plugin.getLogger().info("[MySQL] Connected to "
                + host + ":" + port + "/" + database
                + " (SSL=" + ssl + ")");
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[MySQL] Initialization failed", e);
            return false;
        }
    }

    // ── IReportStorage ────────────────────────────────────────────────────

    /**
     * {@inheritDoc}
     *
     * Returns {@code Map<UUID, Report>} for consistency with YAML/JSON backends.
     * UUID keys are parsed from the {@code id} column.
     * Rows with malformed or null UUID keys are skipped.
     */
    @Override
    public Map<UUID, Report> loadAll() {
        // Keyed by report id. Since `id` is the primary key, no two rows can map to the same key.
        Map<UUID, Report> result = new HashMap<>();

        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(SELECT_ALL);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                Report r = mapRow(rs);
                // mapRow returns null for rows whose id or reporter UUID does not parse, and those
                // rows are left out.
                if (r != null) result.put(r.getId(), r);
            }

            plugin.getLogger().info("[MySQL] Loaded " + result.size() + " reports");

        } catch (SQLException e) {
            // On failure, the rows collected before the error are still returned, so the map may
            // be partial or empty.
            plugin.getLogger().log(Level.SEVERE, "[MySQL] loadAll() failed", e);
        }

        return result;
    }

    @Override
    public synchronized void save(Report report) {
        // One upsert under the connection's default commit mode. The report's id and reporter must
        // be non-null, because bindReport calls toString on both.
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(UPSERT)) {
            bindReport(ps, report);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[MySQL] save() failed for " + report.getId(), e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Uses PreparedStatement batch execution with explicit transaction boundaries.
     * On any SQLException during the batch, a rollback is attempted.
     */
    @Override
    public synchronized void saveAll(Map<UUID, Report> reports) {
        // An empty map returns at once, without borrowing a connection or logging.
        if (reports.isEmpty()) return;

        try (Connection con = dataSource.getConnection()) {
            // With auto-commit off, the whole batch becomes visible only at commit below.
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement(UPSERT)) {
                for (Report r : reports.values()) {
                    bindReport(ps, r);
                    ps.addBatch();
                }
                // All bound rows are sent in one batch, and commit runs only after it returns
                // without an exception.
                ps.executeBatch();
            }
            con.commit();
            plugin.getLogger().info("[MySQL] Saved " + reports.size() + " reports (batch)");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[MySQL] saveAll() failed — attempting rollback", e);
            // Rollback in a new connection attempt if the first one failed
            try (Connection rollbackCon = dataSource.getConnection()) {
                rollbackCon.rollback();
                plugin.getLogger().warning("[MySQL] saveAll() rolled back successfully");
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "[MySQL] rollback failed", ex);
            }
        }
    }

    @Override
    public synchronized void delete(UUID reportId) {
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(DELETE_BY_ID)) {
            // The id is written in UUID string form, the same form bindReport stores and mapRow
            // parses.
            ps.setString(1, reportId.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[MySQL] delete() failed for " + reportId, e);
        }
    }

    @Override
    public synchronized int deleteResolvedBefore(long cutoffTimestamp) {
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(DELETE_OLD_RESOLVED)) {
            ps.setLong(1, cutoffTimestamp);
            // executeUpdate's count is the number of rows removed. It is logged and returned, and
            // 0 is returned on error.
            int deleted = ps.executeUpdate();
            plugin.getLogger().info("[MySQL] Deleted " + deleted + " old resolved reports");
            return deleted;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                "[MySQL] deleteResolvedBefore() failed", e);
            return 0;
        }
    }

    @Override
    public void shutdown() {
        // The guard lets shutdown run safely when initialize failed before creating the pool, and
        // when it is called twice.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("[MySQL] Connection pool closed");
        }
    }

    @Override
    public StorageType getType() {
        return StorageType.MYSQL;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private void bindReport(PreparedStatement ps, Report r) throws SQLException {
        // Indexes follow the column order of UPSERT.
        ps.setString(1,  r.getId().toString());
        ps.setString(2,  r.getReporter().toString());
        ps.setString(3,  r.getReporterName());
        ps.setString(4,  r.getReported());
        ps.setString(5,  r.getReason());
        // Dates are stored as epoch milliseconds, and mapRow rebuilds them with new Date(long).
        ps.setLong(6,   r.getTimestamp().getTime());
        // Resolved is stored as 1 or 0. mapRow treats only 1 as true.
        ps.setInt(7,   r.isResolved() ? 1 : 0);
        ps.setString(8,  r.getResolver() != null ? r.getResolver().toString() : null);
        ps.setString(9,  r.getResolverName());
        // A missing resolver timestamp becomes SQL NULL rather than 0, so mapRow's wasNull check
        // can give back null.
        if (r.getResolverTimestamp() != null) {
            ps.setLong(10, r.getResolverTimestamp().getTime());
        } else {
            ps.setNull(10, Types.BIGINT);
        }
        ps.setDouble(11, r.getLocationX());
        ps.setDouble(12, r.getLocationY());
        ps.setDouble(13, r.getLocationZ());
        // A null world is stored as "world", the same default as the column and mapRow.
        ps.setString(14, r.getWorld() != null ? r.getWorld() : "world");
    }

    private Report mapRow(ResultSet rs) throws SQLException {
        // Every column is read before the skip check, and a row with a bad id or reporter is
        // dropped only at the end.
        UUID id          = parseUUID(rs.getString("id"), "id");
        UUID reporterUid = parseUUID(rs.getString("reporter_uuid"), "reporter_uuid");
        String reporterN = rs.getString("reporter_name");
        String reportedN = rs.getString("reported_name");
        String reason    = rs.getString("reason");
        Date   timestamp = new Date(rs.getLong("timestamp"));
        // Only exactly 1 counts as resolved, so a stored 2 would read as false.
        boolean resolved = rs.getInt("resolved") == 1;
        UUID   resolver  = parseUUID(rs.getString("resolver_uuid"), "resolver_uuid");
        String resolverName = rs.getString("resolver_name");
        // getLong returns 0 (not null) when the column is NULL; use rs.wasNull() to be sure
        long   rtsLong   = rs.getLong("resolver_timestamp");
        // wasNull reports on the column read just before it, so it must come straight after this
        // getLong. Otherwise a NULL would come back as new Date(0).
        Date   resolverTimestamp = rs.wasNull() ? null : new Date(rtsLong);
        double locX      = rs.getDouble("loc_x");
        double locY      = rs.getDouble("loc_y");
        double locZ      = rs.getDouble("loc_z");
        String world     = rs.getString("world");
        if (world == null) world = "world";

        // Skip rows with unparseable UUID to avoid inconsistency in loadAll() result
        if (id == null || reporterUid == null) return null;

        // The constructor order differs from the column order: reported name comes before reason,
        // and both names come after the timestamps.
        return new Report(id, reporterUid, reportedN, reason,
            timestamp, resolved, resolver, resolverTimestamp,
            reporterN, resolverName,
            locX, locY, locZ, world);
    }

    /**
     * Null, empty and malformed strings all give null, which mapRow uses to skip a row or to leave
     * the resolver unset.
     */
    private static UUID parseUUID(String value, String fieldName) {
        if (value == null || value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A value such as "mc_db-1" passes. "my db" or "a?b" fails because a space or '?' is outside
     * the allowed set. The exception is caught in initialize, which then returns false.
     */
    private String sanitizeIdentifier(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("[MySQL] Empty identifier in config");
        }
        // Allow only alphanumeric, dot, underscore, hyphen
        if (!value.matches("[a-zA-Z0-9_.\\-]+")) {
            throw new IllegalArgumentException(
                "[MySQL] Illegal characters in config identifier: '" + value
                + "'. Only a-z, A-Z, 0-9, '.', '_', '-' are allowed.");
        }
        return value;
    }
}
