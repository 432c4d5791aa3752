/*
 * Seeds reports.json with 39 reports and runs one server session in which the op Mod works through
 * the report menus by clicking slot numbers. It then checks the console summaries, every menu Mod
 * was shown and the saved file. menus() cuts Mod's menus out of the output in the order they
 * opened, so each index into m matches one step of the script. The clicks follow the layout the
 * assertions check: 48 and 50 are the page arrows, 49 refreshes, 52 opens history, and report
 * items start at slot 9.
 */
package com.mitetec.ReportCheckView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * /reports for moderators: the list and its pages, refresh, a report's actions (teleport, resolve),
 * history, a resolved report's page and its permanent delete, back; /reports NAME as the menu of
 * that name's active reports and, from the console, as a chat summary.
 */
class ReportsMenuIT {

    /** Each menu Mod opened: its title line and slot lines. */
    static List<String> menus(String out) {
        List<String> menus = new ArrayList<>();
        // in is true only right after a title or slot line, so indented lines join a menu only
        // while they directly follow it; any other line ends the current menu.
        boolean in = false;
        for (String line : out.split("\n")) {
            // 16 is the length of "[Mod inventory] ", so each entry begins with the menu's title.
            if (line.startsWith("[Mod inventory] ")) menus.add(line.substring(16));
            else if (!(in && line.startsWith("  "))) {
                in = false;
                continue;
            } else menus.set(menus.size() - 1, menus.get(menus.size() - 1) + "\n" + line);
            in = true;
        }
        return menus;
    }

    /**
     * Builds a UUID-shaped id whose first eight characters are i padded with zeros; for example,
     * id(90) gives 00000090-0000-..., which the menus show as Report #00000090.
     */
    static String id(int i) {
        return String.format("%08d-0000-0000-0000-000000000000", i);
    }

    @Test
    void moderatorMenus() throws Exception {
        StandIn s = new StandIn();
        long now = System.currentTimeMillis();
        // 37 active on Eve, newest first from #00000000, then the oldest active one on Zed, and one
        // resolved on Eve.
        List<String> entries = new ArrayList<>();
        // Report i is i+1 minutes old, so #00000000 is the newest of Eve's and #00000036 the
        // oldest. Zed's report, at 100 minutes, is older than all of them, and the resolved entry
        // differs in its last argument.
        for (int i = 0; i < 37; i++) entries.add(LifecycleIT.entry(id(i), "Eve", "r" + i, now - (i + 1) * 60_000L, 0));
        entries.add(LifecycleIT.entry(id(90), "Zed", "z", now - 100 * 60_000L, 0));
        entries.add(LifecycleIT.entry(id(91), "Eve", "done", now - 200 * 60_000L, now - 60_000L));
        // The file is written before run, so the plugin finds all 39 entries when it loads.
        LifecycleIT.writeReports(s, entries.toArray(String[]::new));
        // Each click hits a slot of the menu Mod opened last, and the list of titles asserted
        // below ties every click to the menu it produced.
        String out = s.run("join Mod op", "join Mod2 reportcheckview.moderate", "join Bob", "join Eve", "move Eve 5 70 -5",
                "console: reports Eve", "console: reports Nobody",
                "Mod: /reports", "wait 11", "click Mod 50", "wait 11", "click Mod 48",
                "Bob: /report Eve fresh", "wait 11", "click Mod 49",
                "wait 11", "click Mod 9", "wait 11", "click Mod 11", "wait 11", "click Mod 15", "wait 3",
                "Mod: /reports", "wait 11", "click Mod 52", "wait 11", "click Mod 9", "wait 11", "click Mod 22",
                "wait 11", "click Mod 9", "wait 11", "click Mod 15", "wait 11", "click Mod 45",
                "Mod: /reports zed", "wait 11", "click Mod 49",
                "Mod: /reports Eve", "wait 11", "click Mod 50");

        assertTrue(out.contains("[console] [RCV] Active reports: 37"), out);
        // Splitting on the line prefix counts the listed reports: five are printed, and the rest
        // of Eve's 37 (37 - 5 = 32) are summed up in one line.
        assertEquals(5, out.split("\\[console\\] \\[RCV\\] #", -1).length - 1, out);
        assertTrue(out.contains("[console] [RCV] #00000000 Reporter: Bob  Reason: r0  ["), out);
        assertTrue(out.contains("[console] [RCV]   ... 32 more"), out);
        assertTrue(out.contains("[console] [RCV] Nobody has no active reports."), out);

        List<String> m = menus(out);
        Matcher fresh = Pattern.compile("\n  9 PAPER \"Report #(\\w{8})\" \\| Reporter: Bob \\| Reported: Eve \\| Reason: fresh")
                .matcher(m.size() > 3 ? m.get(3) : "");
        assertTrue(fresh.find(), out);
        String freshId = fresh.group(1);
        List<String> titles = new ArrayList<>();
        // The first line of each menu is its title.
        for (String menu : m) titles.add(menu.split("\n")[0]);
        assertEquals(List.of("Active reports (1/2)", "Active reports (2/2)", "Active reports (1/2)", "Active reports (1/2)",
                "Report actions #" + freshId, "Active reports (1/2)", "Resolved reports", "Resolved report #" + freshId, "Resolved reports",
                "Resolved report #" + freshId, "Resolved reports", "Active reports (1/2)", "Active reports (1/1)", "Active reports (1/1)",
                "Active reports (1/2)", "Active reports (2/2)"), titles);

        // Pages: 36 a page, arrows only where there is a page to go to.
        assertTrue(m.get(0).contains("\n  50 ARROW \"Next page\" | Page 2\n"), m.get(0));
        // Page 1 has no earlier page, so slot 48 holds a filler pane instead of an arrow.
        assertTrue(m.get(0).contains("\n  48 BLACK_STAINED_GLASS_PANE"), m.get(0));
        // 38 counts Eve's 37 active reports plus Zed's one; the resolved report is left out.
        assertTrue(m.get(0).contains("\n  49 BOOK \"Refresh\" | Active reports: 38\n"), m.get(0));
        // At 36 a page, the reports fill slots 9 to 44, so page 1 ends at #00000035.
        assertTrue(m.get(0).contains("\n  9 PAPER \"Report #00000000\"") && m.get(0).contains("\n  44 PAPER \"Report #00000035\""), m.get(0));
        // Page 2 holds #00000036 and then Zed's older report, and slot 11 stays empty.
        assertTrue(m.get(1).contains("\n  9 PAPER \"Report #00000036\"") && m.get(1).contains("\n  10 PAPER \"Report #00000090\""), m.get(1));
        assertFalse(m.get(1).contains("\n  11 "), m.get(1));
        assertTrue(m.get(1).contains("\n  48 ARROW \"Previous page\" | Page 1\n"), m.get(1));
        assertTrue(m.get(1).contains("\n  50 BLACK_STAINED_GLASS_PANE"), m.get(1));
        // Refresh shows Bob's new report.
        assertTrue(m.get(3).contains("\n  49 BOOK \"Refresh\" | Active reports: 39\n"), m.get(3));

        // Actions: teleport to Eve, then resolve.
        assertTrue(m.get(4).contains("\n  11 ENDER_PEARL \"Teleport\"") && m.get(4).contains("\n  15 BARRIER \"Resolve\""), m.get(4));
        // Mod lands at the spot set by move Eve 5 70 -5, in the default world.
        assertTrue(out.contains("[Mod teleport] 5.0 70.0 -5.0 world\n"), out);
        assertTrue(out.contains("[Mod] Teleported to Eve."), out);
        assertTrue(out.contains("[Mod] You resolved report #" + freshId + ".\n"), out);
        assertTrue(out.contains("[Mod2] Report #" + freshId + " was resolved by Mod.\n"), out);
        // Mod resolved the report, so only the other moderators, here Mod2, get the broadcast,
        // while Mod gets his own confirmation.
        assertFalse(out.contains("[Mod] Report #" + freshId + " was resolved"), out);
        assertTrue(out.contains("[Mod inventory closed]"), out);
        assertTrue(m.get(5).contains("Active reports: 38\n") && !m.get(5).contains("#" + freshId), m.get(5));

        // History, a resolved report's page, back, delete.
        assertTrue(m.get(6).contains("\n  9 PAPER \"Resolved report #" + freshId + "\"") && m.get(6).contains("\n  10 PAPER \"Resolved report #00000091\""), m.get(6));
        assertTrue(m.get(6).contains("\n  45 ARROW \"Back\""), m.get(6));
        assertTrue(m.get(7).contains("\n  15 BARRIER \"Delete permanently\"") && m.get(7).contains("\n  22 ARROW \"Back\""), m.get(7));
        assertTrue(out.contains("[Mod] The report was deleted."), out);
        assertTrue(out.contains("[Mod] Report #" + freshId + " was deleted permanently."), out);
        // Unlike the resolve notice, the deletion notice reaches Mod as well as Mod2, on top of
        // Mod's own confirmation.
        assertTrue(out.contains("[Mod2] Report #" + freshId + " was deleted permanently."), out);
        assertTrue(m.get(10).contains("\n  9 PAPER \"Resolved report #00000091\"") && !m.get(10).contains("#" + freshId), m.get(10));
        // Storage is JSON in this run, so the permanent delete must also drop the report from
        // reports.json while the other resolved report stays.
        String json = s.read("reports.json");
        assertFalse(json.contains(freshId), json);
        assertTrue(json.contains(id(91)), json);

        // /reports NAME: only that name's active reports, kept on refresh and paging.
        for (int i = 12; i < 14; i++) {
            assertTrue(m.get(i).contains("\n  9 PAPER \"Report #00000090\"") && !m.get(i).contains("\n  10 "), m.get(i));
        }
        assertTrue(m.get(14).contains("\n  9 PAPER \"Report #00000000\""), m.get(14));
        // After the fresh report is gone, Eve has 37 active reports, so page 2 of /reports Eve
        // holds only #00000036.
        assertTrue(m.get(15).contains("\n  9 PAPER \"Report #00000036\"") && !m.get(15).contains("\n  10 "), m.get(15));
    }
}
