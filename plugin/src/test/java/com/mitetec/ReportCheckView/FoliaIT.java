package com.mitetec.ReportCheckView;

import static com.mitetec.ReportCheckView.StandIn.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * On the Folia start, reports, a resolve with its delayed save, a check with its titles, private
 * chat and quit action, a confirmed reason edit and the update check's timer all run on Folia's
 * schedulers as they do on Bukkit's. Autosave (1200 ticks at least) is left out for time.
 */
class FoliaIT {

    @Test
    void jobsRunOnFoliaSchedulers() throws Exception {
        StandIn s = new StandIn().config("title-update-interval: 5", "title-update-interval: 1",
                "quit-action: nothing", "quit-action: ban", "check-interval: 3600", "check-interval: 1");
        s.folia = true;
        String out = s.run("join Mod op", "join Bob", "join Eve",
                "Bob: /report Eve cheating", "wait 2",
                "Bob: /myreports", "click Bob 9", "wait 11", "click Bob 13", "sign Bob hacking", "wait 1",
                "Bob: /rcv-confirmedit", "wait 2",
                "Mod: /reports", "click Mod 9", "wait 11", "click Mod 15", "wait 3",
                "Mod: /check Eve", "wait 21", "Eve: hi", "Mod: hello", "wait 2", "Mod: /checkend Eve", "wait 99",
                "Bob: mark", "wait 1",
                "Mod: /check Eve", "quit Eve", "wait 1");
        for (String line : new String[] {"[Bob] Your report has been sent to the moderators.",
                "[Bob book] Confirm edit\n  page 1: New reason:\n  page 1: hacking",
                "[Bob] The new reason is saved.", "[Eve] [Private] Eve: hi", "[Mod] [Private] Eve: hi",
                "[Mod] [Private] Mod: hello", "[Eve] [Private] Mod: hello",
                "[Eve title] Check over | You may play on", "[Mod] Eve left during the check!",
                "[console ran] ban Eve Left during check"}) {
            assertTrue(out.contains(line), line);
        }
        int resolved = out.indexOf("[Mod inventory closed]"), saved = out.indexOf("INFO: Saved 1 reports to file", resolved);
        assertTrue(resolved > 0 && saved > resolved && saved < out.indexOf("[Eve] You are being checked by Mod."),
                "delayed save after resolve");
        assertTrue(s.read("reports.json").matches("(?s).*\"reason\": \"hacking\",.*\"resolved\": true,.*"));
        assertEquals(2, count(out, "[Eve title] CHECK | Follow the instructions of Mod"));
        // The end title is cleared 100 ticks after it was sent, while the target is still there.
        int clear = out.indexOf("[Eve title]  |");
        assertTrue(clear > out.indexOf("[console] <Bob> mark")
                && clear < out.lastIndexOf("[Mod] Check of Eve started."), "end title cleared");
        assertTrue(count(out, "WARNING: Ошибка при проверке обновлений") >= 2, "update check timer");
        assertFalse(out.contains("[server]") || out.contains("UnsupportedOperationException"), "errors");
    }
}
