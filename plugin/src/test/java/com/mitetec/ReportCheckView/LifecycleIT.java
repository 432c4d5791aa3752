package com.mitetec.ReportCheckView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/**
 * Start and stop: the files made on the first start, reports kept over a restart, the clean-up of
 * old resolved reports and surplus backups on start, and the auto-save timer.
 */
class LifecycleIT {

    static final long DAY = 86_400_000L;

    /**
     * One reports.json entry by Bob, as JsonStorage writes it (dates in epoch milliseconds); resolved
     * is the resolve date, 0 while active.
     */
    static String entry(String id, String reported, String reason, long created, long resolved) {
        String bobId = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"reporter\":\"" + bobId + "\",\"reported\":\"" + reported
                + "\",\"reason\":\"" + reason + "\",\"timestamp\":" + created + ",\"resolved\":" + (resolved > 0)
                + (resolved > 0 ? ",\"resolver\":\"" + bobId + "\",\"resolverTimestamp\":" + resolved + ",\"resolverName\":\"Bob\"" : "")
                + ",\"reporterName\":\"Bob\",\"locationX\":1.0,\"locationY\":64.0,\"locationZ\":2.0,\"world\":\"world\"}";
    }

    static void writeReports(StandIn s, String... entries) throws Exception {
        Files.createDirectories(s.data);
        Files.writeString(s.data.resolve("reports.json"), "{" + String.join(",", entries) + "}");
    }

    @Test
    void firstStartMakesFilesAndRestartKeepsReports() throws Exception {
        StandIn s = new StandIn();
        String out = s.run("join Bob", "Bob: /report Eve flying around");
        for (String f : new String[] {"config.yml", "messages/en.yml", "reports.json"}) {
            assertTrue(Files.isRegularFile(s.data.resolve(f)), f);
        }
        assertTrue(out.contains("[ReportCheckView] INFO: Created new empty reports file"), out);
        assertTrue(s.read("reports.json").contains("\"reason\": \"flying around\""));

        out = s.run("console: reports Eve");
        assertTrue(out.contains("[console] [RCV] Active reports: 1"), out);
        assertTrue(out.contains("Reporter: Bob  Reason: flying around  ["), out);
    }

    @Test
    void startCleansOldResolvedReportsAndSurplusBackups() throws Exception {
        StandIn s = new StandIn().config("backups-to-keep: 10", "backups-to-keep: 4");
        long now = System.currentTimeMillis();
        String old = "aaaaaaaa-0000-0000-0000-000000000000", recent = "bbbbbbbb-0000-0000-0000-000000000000",
                active = "cccccccc-0000-0000-0000-000000000000";
        // Created 31 days ago but resolved yesterday: the creation date counts.
        writeReports(s, entry(old, "Eve", "old", now - 31 * DAY, now - DAY),
                entry(recent, "Eve", "recent", now - 29 * DAY, now - DAY), entry(active, "Eve", "open", now - 40 * DAY, 0));
        // Backup 1 is the newest by date, 5 the oldest: names sort the other way round.
        Path backups = Files.createDirectories(s.data.resolve("backups"));
        for (int i = 1; i <= 5; i++) {
            Path f = Files.writeString(backups.resolve("reports_backup_" + i + ".json"), "{}");
            assertTrue(f.toFile().setLastModified(now - i * DAY));
        }

        String out = s.run();
        assertTrue(out.contains("[ReportCheckView] INFO: Cleaned up 1 old resolved reports"), out);
        String json = s.read("reports.json");
        assertFalse(json.contains(old), json);
        assertTrue(json.contains(recent) && json.contains(active), json);
        // One or two new backups are taken on start, so of the hand-made five 4 and 5 go, 1 and 2 stay.
        assertTrue(out.contains("[ReportCheckView] INFO: Deleted old backup: reports_backup_5.json"), out);
        for (int i : new int[] {1, 2, 4, 5}) assertEquals(i < 3, Files.exists(backups.resolve("reports_backup_" + i + ".json")), "backup " + i);
    }

    @Test
    void autoSavesOnItsTimer() throws Exception {
        // One minute: 1200 ticks.
        String out = new StandIn().config("interval: 15", "interval: 1").run("wait 1140", "console: mark", "wait 80");
        int mark = out.indexOf("[console ran] mark");
        assertTrue(mark > 0, out);
        assertFalse(out.substring(0, mark).contains("Auto-saved reports"), out);
        assertTrue(out.substring(mark).contains("[ReportCheckView] INFO: Auto-saved reports"), out);
    }
}
