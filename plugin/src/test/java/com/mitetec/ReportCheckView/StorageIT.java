/*
 * Checks that reports survive in the SQLite and MySQL storage. chain() runs the same two-session
 * script against each one and reads the reports table directly over JDBC. Two more runs check that
 * a MySQL setting that cannot connect, or an unreadable reports.json, still lets a report be filed
 * into JSON. chain() first edits config.yml, then runs a session that files, resolves, edits and
 * deletes reports, and compares the rows. It then restarts in the same folder and checks that the
 * loaded values come back unchanged. rows(), head(), date() and id() turn rows, times and names
 * into the text the assertions compare.
 */
package com.mitetec.ReportCheckView;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * storage.type SQLITE and MYSQL: filing, resolving, editing and both deletions reach the database,
 * and a restart loads the reports back as they were; a MYSQL setting that cannot connect falls
 * back to JSON.
 */
class StorageIT {

    /**
     * BOB and MOD are the offline UUIDs of those names, as the plugin stores them. LOC is Bob's
     * position after his move, as the last four content columns; the 70 reads back as 70.0 because
     * rows() takes these columns as doubles.
     */
    static final String BOB = id("Bob"), MOD = id("Mod"), LOC = "|10.5|70.0|-20.25|world_nether";

    @Test
    void sqlite() throws Exception {
        StandIn s = new StandIn();
        // The lambda opens a new connection on each call, so rows() reads the database file after
        // each server run has ended.
        chain(s, "SQLite", () -> DriverManager.getConnection("jdbc:sqlite:" + s.data.resolve("reports.db")));
    }

    @Test
    void mysql() throws Exception {
        // The driver is loaded from the plugin jar under its relocated package name. It is not on
        // the test's class path, so it is created directly and used through connect() instead of
        // DriverManager.
        Driver d = (Driver) Class.forName("com.mitetec.ReportCheckView.libs.mysql.cj.jdbc.Driver", true,
                new URLClassLoader(new URL[] {StandIn.PLUGIN_JAR.toUri().toURL()})).getDeclaredConstructor().newInstance();
        Callable<Connection> db = () -> d.connect("jdbc:mysql://127.0.0.1:3306/rcv_test?user=rcv&password=rcv&useSSL=false"
                + "&allowPublicKeyRetrieval=true", new Properties());
        try (Connection c = db.call(); Statement st = c.createStatement()) {
            // Dropping the table first leaves rows() with only this run's reports.
            st.execute("DROP TABLE IF EXISTS reports");
        }
        // These pairs point the bundled MySQL settings at the test database; chain adds the
        // storage type and cooldown itself.
        chain(new StandIn(), "MySQL", db, "host: localhost", "host: 127.0.0.1", "database: minecraft", "database: rcv_test",
                "user: root", "user: rcv", "password: ''", "password: rcv", "ssl: true", "ssl: false");
    }

    @Test
    void fallback() throws Exception {
        // Port 1 and a 250 ms timeout make the MySQL connection fail quickly, which forces the
        // fallback.
        StandIn s = new StandIn().config("type: JSON", "type: MYSQL", "host: localhost", "host: 127.0.0.1",
                "port: 3306", "port: 1", "connection-timeout: 10000", "connection-timeout: 250");
        String out = s.run("join Bob", "Bob: /report Eve fly hack");
        has(out, "[ReportCheckView] SEVERE: [ReportManager] Storage 'MYSQL' failed to initialize! Falling back to JSON.",
                "[ReportCheckView] INFO: [ReportManager] Using storage: JSON", "[Bob] Your report has been sent to the moderators.");
        has(s.read("reports.json"), "\"reported\": \"Eve\"", "\"reason\": \"fly hack\"");
    }

    @Test
    void unreadableJsonIsKeptAside() throws Exception {
        StandIn s = new StandIn();
        Files.createDirectories(s.data);
        // The text is not valid JSON, so loading it fails.
        Files.writeString(s.data.resolve("reports.json"), "{ broken");
        String out = s.run("join Bob", "Bob: /report Eve fly hack");
        has(out, "[ReportCheckView] SEVERE: Failed to load reports", "[Bob] Your report has been sent to the moderators.");
        has(s.read("reports.json"), "\"reason\": \"fly hack\"");
        try (Stream<Path> files = Files.list(s.data)) {
            // The unreadable file is kept under a reports_unreadable_ name with its exact content,
            // while a new reports.json receives the new report.
            Path kept = files.filter(f -> f.getFileName().toString().startsWith("reports_unreadable_")).findFirst().orElseThrow();
            assertEquals("{ broken", Files.readString(kept));
        }
    }

    /**
     * Bob files four reports at one spot; Mod resolves two and deletes one of them for good, Bob
     * edits one and deletes one; after a restart the two left are shown and Mod resolves the
     * edited one, which writes back every field as loaded.
     */
    static void chain(StandIn s, String tag, Callable<Connection> db, String... cfg) throws Exception {
        String type = tag.toUpperCase();
        List<String> pairs = new ArrayList<>(List.of(cfg));
        // With a cooldown of 0, Bob can file four reports in a row. The 1-second waits still keep
        // every creation time distinct, which the ordering by timestamp needs.
        pairs.addAll(List.of("type: JSON", "type: " + type, "report-cooldown-seconds: 30", "report-cooldown-seconds: 0"));
        s.config(pairs.toArray(String[]::new));
        long start = System.currentTimeMillis();
        // The new reason is typed through the sign action and saved by /rcv-confirmedit.
        String out = s.run("join Mod op", "join Bob", "move Bob 10.5 70 -20.25 world_nether",
                "Bob: /report Eve fly hack", "wait 1", "Bob: /report Eve xray", "wait 1", "Bob: /report Sam spam", "wait 1",
                "Bob: /report Tom grief",
                "Mod: /reports", "click Mod 9", "Bob: /myreports", "click Bob 10", "wait 11",
                "click Mod 15", "click Bob 15", "Mod: /reports", "Bob: /myreports", "wait 11",
                "click Mod 10", "click Bob 9", "wait 11",
                "click Mod 15", "click Bob 13", "sign Bob xray at spawn", "wait 3", "Bob: /rcv-confirmedit", "wait 8",
                "Mod: /reports", "click Mod 52", "wait 11", "click Mod 9", "wait 11", "click Mod 15");
        has(out, "[ReportCheckView] INFO: [ReportManager] Using storage: " + type, "[Bob] The new reason is saved.",
                "was deleted permanently.");
        List<String[]> rows = rows(db);
        assertEquals(2, rows.size(), "rows left");
        // rows() orders by timestamp, so r1 is "fly hack", filed first, and r2 is the edited
        // "xray" report.
        String[] r1 = rows.get(0), r2 = rows.get(1);
        assertEquals(BOB + "|Bob|Eve|fly hack|1|" + MOD + "|Mod" + LOC, head(r1));
        // The edited report is still active, so resolved reads 0 and both resolver columns are
        // null.
        assertEquals(BOB + "|Bob|Eve|xray at spawn|0|null|null" + LOC, head(r2));
        long t1 = Long.parseLong(r1[12]), rt1 = Long.parseLong(r1[13]), t2 = Long.parseLong(r2[12]);
        // The resolve time of "fly hack" falls after the creation of "xray", and the unresolved
        // row has no resolver_timestamp.
        assertTrue(start <= t1 && t1 < t2 && t2 < rt1 && rt1 <= System.currentTimeMillis() && r2[13] == null, "times");

        // The first eight characters of the id are the short id that the menus and console show.
        String id1 = r1[11].substring(0, 8), id2 = r2[11].substring(0, 8);
        // The second run uses the same StandIn, so it loads what the first run stored.
        out = s.run("join Mod op", "join Bob", "console: reports Eve", "Mod: /reports", "click Mod 9", "wait 11",
                "click Mod 15", "wait 11", "Mod: /reports", "click Mod 52", "wait 11", "click Mod 10");
        // The console summary uses a two-digit year, while the menu items use four digits.
        has(out, "[ReportCheckView] INFO: [" + tag + "] Loaded 2 reports",
                "[console] [RCV] #" + id2 + " Reporter: Bob  Reason: xray at spawn  [" + date("dd.MM.yy HH:mm", t2) + "]",
                "  9 PAPER \"Report #" + id2 + "\" | Reporter: Bob | Reported: Eve | Reason: xray at spawn | Date: " + date(t2),
                "[ReportCheckView] INFO: Report #" + id2 + " resolved by Mod (reporter: Bob, reported: Eve)",
                "  10 PAPER \"Resolved report #" + id1 + "\" | Reported: Eve | Reason: fly hack | Date: " + date(t1) + " | Resolved by: Mod",
                "ID: " + r1[11] + " | Reporter: Bob | Reported: Eve | Reason: fly hack | Created: " + date(t1)
                        + " | Resolved: " + date(rt1) + " | Resolved by: Mod");
        rows = rows(db);
        // The untouched row must read back byte for byte the same after the restart and the later
        // writes.
        assertArrayEquals(r1, rows.get(0));
        assertEquals(BOB + "|Bob|Eve|xray at spawn|1|" + MOD + "|Mod" + LOC, head(rows.get(1)));
        // Resolving must keep the loaded id and creation time; resolver_timestamp is new and is
        // not compared.
        assertEquals(r2[11] + r2[12], rows.get(1)[11] + rows.get(1)[12]);
    }

    /** The rows ordered by time: 11 content columns, then id, timestamp and resolver_timestamp. */
    static List<String[]> rows(Callable<Connection> db) throws Exception {
        List<String[]> rows = new ArrayList<>();
        // The fixed column order gives the indices used above: 0 to 10 content, 11 id, 12
        // timestamp, 13 resolver_timestamp.
        try (Connection c = db.call(); ResultSet r = c.createStatement().executeQuery("SELECT reporter_uuid, reporter_name,"
                + " reported_name, reason, resolved, resolver_uuid, resolver_name, loc_x, loc_y, loc_z, world, id, timestamp,"
                + " resolver_timestamp FROM reports ORDER BY timestamp")) {
            while (r.next()) {
                String[] row = new String[14];
                // Columns 7 to 9 are read as doubles, so both databases yield the same Java text,
                // for example 10.5 and -20.25.
                for (int i = 0; i < 14; i++) row[i] = i >= 7 && i < 10 ? String.valueOf(r.getDouble(i + 1)) : r.getString(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    static String head(String[] row) {
        return String.join("|", Arrays.copyOf(row, 11));
    }

    static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), "missing: " + line);
    }

    static String date(long t) {
        return date("dd.MM.yyyy HH:mm", t);
    }

    static String date(String pattern, long t) {
        // SimpleDateFormat formats in this JVM's default time zone and locale.
        return new SimpleDateFormat(pattern).format(t);
    }

    static String id(String name) {
        // Builds the name-based UUID of "OfflinePlayer:" + name, the id that Bukkit gives
        // offline-mode players; for example, id("Bob") is the expected reporter_uuid.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
