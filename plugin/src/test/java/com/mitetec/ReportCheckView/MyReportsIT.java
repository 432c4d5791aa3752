/*
 * Writes hand-made reports.json entries before the server starts, then drives /myreports through
 * clicks, signed books and confirm or cancel commands. id builds report ids, report turns one
 * report into a JSON entry keyed by that id, and seed writes the entries as a single object. menus
 * cuts the transcript into the inventory blocks a player was shown, so each test can check slots
 * menu by menu.
 */
package com.mitetec.ReportCheckView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/**
 * /myreports: one's own reports listed, filtered, sorted and paged; a report's actions page,
 * delete, and edit by book with its confirmation.
 */
class MyReportsIT {

    /**
     * One day in milliseconds, also used by RcvIT.
     */
    static final long DAY = 86_400_000L;

    static String id(int n) {
        // The number goes into the first eight hex digits, which the menus print as the report
        // number: id(36) begins "00000024", id(99) "00000063" and id(77) "0000004d".
        return String.format("%08x-0000-4000-8000-000000000000", n);
    }

    /** One reports.json entry by reporter; resolvedAt 0 keeps it active. */
    static String report(int n, String reporter, String reported, String reason, long time, long resolvedAt) {
        // The name-based UUID of "OfflinePlayer:" plus the name has to match the UUID the joining
        // player gets, so that the entry counts as theirs.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + reporter).getBytes(StandardCharsets.UTF_8));
        // Argument 1 serves as both the key and the id. resolved is true only when resolvedAt > 0,
        // and resolverTimestamp is written as the JSON literal null while the report is active.
        return String.format("\"%1$s\":{\"id\":\"%1$s\",\"reporter\":\"%2$s\",\"reporterName\":\"%3$s\",\"reported\":\"%4$s\","
                + "\"reason\":\"%5$s\",\"timestamp\":%6$d,\"resolved\":%7$b,\"resolverTimestamp\":%8$s,\"resolverName\":\"Mod\","
                + "\"locationX\":0,\"locationY\":64,\"locationZ\":0,\"world\":\"world\"}",
                id(n), uuid, reporter, reported, reason, time, resolvedAt > 0, resolvedAt > 0 ? resolvedAt : "null");
    }

    static void seed(StandIn s, String... reports) throws Exception {
        Files.createDirectories(s.data);
        Files.writeString(s.data.resolve("reports.json"), "{" + String.join(",", reports) + "}");
    }

    /** The menus NAME was shown, in order, each with its slot lines. */
    static List<String> menus(String out, String name) {
        List<String> menus = new ArrayList<>();
        // The lookahead splits only before a newline followed by "[", so the indented slot lines
        // stay in the menu block they belong to.
        for (String part : out.split("\n(?=\\[)")) if (part.startsWith("[" + name + " inventory] ")) menus.add(part);
        return menus;
    }

    @Test
    void listFiltersSortsAndPages() throws Exception {
        StandIn s = new StandIn();
        // t is one day ago; report i is i minutes later, so a higher number is newer, and 36
        // (#00000024) is the newest.
        long t = System.currentTimeMillis() - DAY;
        // Thirty-seven active reports by Bob: page 1 holds 36 of them in slots 9 to 44, and the
        // oldest, #00000000, goes to page 2.
        List<String> reports = IntStream.range(0, 37).mapToObj(i -> report(i, "Bob", "P" + i, "r" + i, t + i * 60_000L, 0))
                .collect(Collectors.toList());
        // #63 is resolved and appears only under the resolved filter; #4d was filed by Ann against
        // Bob, so it never shows in Bob's list.
        reports.add(report(99, "Bob", "Eve", "old", t, t + 1000));
        reports.add(report(77, "Ann", "Bob", "other", t, 0));
        seed(s, reports.toArray(String[]::new));
        // The clicks are slot 50 (next page), slot 53 (sort oldest first, staying on page 2, which
        // now holds #24), slot 48 (back to page 1, starting at #00) and slot 52 (filter resolved).
        String out = s.run("join Bob", "Bob: /myreports", "wait 11", "click Bob 50", "wait 11", "click Bob 53", "wait 11",
                "click Bob 48", "wait 11", "click Bob 52");
        List<String> m = menus(out, "Bob");
        assertEquals(5, m.size(), out);
        String first = m.get(0);
        for (String line : List.of("[Bob inventory] My reports (1/2)", "  9 PAPER \"Report #00000024\"", "  44 PAPER \"Report #00000001\"",
                "  50 ARROW \"Next page\"", "  52 LIME_DYE \"Showing: active\"", "  53 CLOCK \"Sort: newest first\"")) {
            assertTrue(first.contains(line), line);
        }
        // Page 1 must leave out the resolved #63, Ann's #4d and #00, which fell to page 2.
        assertFalse(first.contains("#00000063") || first.contains("#0000004d") || first.contains("#00000000"), first);
        assertTrue(m.get(1).startsWith("[Bob inventory] My reports (2/2)") && m.get(1).contains("  9 PAPER \"Report #00000000\"")
                && m.get(1).contains("  48 ARROW \"Previous page\"") && !m.get(1).contains("  10 PAPER"), m.get(1));
        assertTrue(m.get(2).startsWith("[Bob inventory] My reports (2/2)") && m.get(2).contains("  9 PAPER \"Report #00000024\"")
                && m.get(2).contains("  53 CLOCK \"Sort: oldest first\""), m.get(2));
        assertTrue(m.get(3).startsWith("[Bob inventory] My reports (1/2)") && m.get(3).contains("  9 PAPER \"Report #00000000\""), m.get(3));
        assertTrue(m.get(4).startsWith("[Bob inventory] My reports (1/1)") && m.get(4).contains("  9 MAP \"Report #00000063\" | ")
                && m.get(4).contains("Status: Resolved") && m.get(4).contains("  52 GRAY_DYE \"Showing: resolved\"")
                && !m.get(4).contains("PAPER"), m.get(4));
    }

    @Test
    void actionsDeleteAndEditByBook() throws Exception {
        StandIn s = new StandIn();
        long t = System.currentTimeMillis() - DAY;
        // #0a and #0c share time t and #0b is one minute newer, so with newest first slot 9 opens
        // #0b, and after #0b is deleted slot 9 opens #0a.
        seed(s, report(10, "Bob", "Eve", "cheating", t, 0), report(11, "Bob", "Tom", "spam", t + 60_000, 0),
                report(12, "Bob", "Max", "done", t, t + 1000));
        // The signed text repeats the header the book shows, with the date formatted dd.mm.yyyy
        // HH:MM. The confirm book must show only "x-ray", so the header does not become part of
        // the reason.
        String header = String.format("Report #0000000a\\n%1$td.%1$tm.%1$tY %1$tH:%1$tM\\nOn: Eve\\nReason:\\n", t);
        // The script deletes #0b, edits #0a to x-ray and confirms, edits again to nope and
        // cancels, then switches to resolved and tries to edit #0c.
        String out = s.run("join Bob", "Bob: /myreports", "wait 11", "click Bob 9", "wait 11", "click Bob 15",
                "Bob: /myreports", "wait 11", "click Bob 9", "wait 11", "click Bob 13", "sign Bob " + header + "x-ray", "wait 1",
                "Bob: /rcv-confirmedit",
                "Bob: /myreports", "wait 11", "click Bob 9", "wait 11", "click Bob 13", "sign Bob nope", "wait 1", "Bob: /rcv-canceledit",
                "Bob: /myreports", "wait 11", "click Bob 52", "wait 11", "click Bob 9", "wait 11", "click Bob 13");
        List<String> m = menus(out, "Bob");
        // m.get(0) is the list, so m.get(1) is the actions menu of #0b.
        String spam = m.get(1);
        for (String line : List.of("[Bob inventory] Report actions #0000000b", "  11 PAPER \"Report information\" | ID: 0000000b | Reported: Tom | Reason: spam",
                "  13 WRITABLE_BOOK \"Edit reason\"", "  15 BARRIER \"Delete report\"", "  18 ARROW \"Back\"")) {
            assertTrue(spam.contains(line), line + "\n" + spam);
        }
        assertTrue(out.contains("[Bob] Report #0000000b was deleted."), out);
        String json = s.read("reports.json");
        assertFalse(json.contains(id(11)), json);
        assertFalse(m.get(2).contains("#0000000b"), m.get(2));
        assertTrue(out.contains("[Bob inventory closed]\n[Bob] Write the new reason below the header and sign the book.\n"), out);
        assertTrue(out.contains("[Bob book] Confirm edit\n  page 1: New reason:\n  page 1: x-ray\n"), out);
        assertTrue(out.contains("[Bob] The reason of report #0000000a was changed.\n"), out);
        assertTrue(out.contains("[Bob] The new reason is saved."), out);
        assertTrue(out.contains("[Bob book] Confirm edit\n  page 1: New reason:\n  page 1: nope\n"), out);
        assertTrue(out.contains("[Bob] The edit was cancelled."), out);
        assertTrue(json.contains("\"reason\": \"x-ray\"") && !json.contains("nope"), json);
        String done = m.get(m.size() - 1);
        assertTrue(done.startsWith("[Bob inventory] Report actions #0000000c") && done.contains("  13 BARRIER \"Edit reason\"")
                && done.contains("Only active reports can be edited"), done);
        // Two started edits give two "Write the new reason" prompts, so splitting yields three
        // parts; the resolved #0c gets only the refusal.
        assertTrue(out.contains("[Bob] Only active reports can be edited.") && out.split("Write the new reason").length == 3, out);
        assertFalse(out.contains("[server]") || out.contains("Unknown command"), out);
    }
}
