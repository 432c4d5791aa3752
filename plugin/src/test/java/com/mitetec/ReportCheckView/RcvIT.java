/*
 * Runs /rcv and tab completion through StandIn with players of different permissions and asserts
 * on the transcript. It reuses has, lacks and count, and preloads reports with MyReportsIT's
 * report and seed. The reload test edits config.yml from a second thread while the server runs, so
 * the reload picks up a changed file.
 */
package com.mitetec.ReportCheckView;

import static com.mitetec.ReportCheckView.StandIn.count;
import static com.mitetec.ReportCheckView.CheckIT.has;
import static com.mitetec.ReportCheckView.CheckIT.lacks;
import static com.mitetec.ReportCheckView.MyReportsIT.report;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/**
 * /rcv: usage by permission, reload, stats, an unknown subcommand, and the tab completion of the
 * plug-in's commands.
 */
class RcvIT {

    @Test
    void usageUnknownSubcommandAndPermissions() throws Exception {
        // Adm is op, Ann holds only reportcheckview.admin and Bob holds nothing. Ann's usage lists
        // only reload and her /rcv update is refused by the plug-in, while Bob is refused by the
        // server's own permission message.
        String out = new StandIn().run("join Adm op", "join Ann reportcheckview.admin", "join Bob",
                "Adm: /rcv", "Ann: /rcv", "Adm: /rcv foo", "Ann: /rcv update", "Bob: /rcv");
        has(out, "[Adm] [ReportCheckView] Usage:", "[Adm]   /rcv reload — reload configuration", "[Adm]   /rcv update — check for updates",
                "[Adm]   /rcv stats — show plugin statistics", "[Ann]   /rcv reload — reload configuration",
                "[Adm] [ReportCheckView] Unknown subcommand: foo", "[Adm] Available: reload update stats",
                "[Ann] You do not have permission to do that.",
                "[Bob] I'm sorry, but you do not have permission to perform this command. "
                        + "Please contact the server administrators if you believe that this is in error.");
        lacks(out, "[Ann]   /rcv update", "[Ann]   /rcv stats", "[Bob] [ReportCheckView]");
    }

    @Test
    void statsCountReportsAndChecks() throws Exception {
        StandIn s = new StandIn();
        long now = System.currentTimeMillis(), day = MyReportsIT.DAY;
        // #1 is active, #2 was resolved a second ago and #3 two days ago, giving totals of 3, 1
        // active, 2 resolved and 1 resolved today.
        MyReportsIT.seed(s, report(1, "Bob", "Eve", "a", now - day, 0), report(2, "Bob", "Eve", "b", now - day, now - 1000),
                report(3, "Bob", "Tom", "c", now - 3 * day, now - 2 * day));
        // Stats taken during the check show one active check; the console stats after /checkend
        // show 0 active but still 1 since start.
        String out = s.run("join Adm op", "join Bob", "Adm: /check Bob", "Adm: /rcv stats", "Adm: /checkend", "console: rcv stats");
        has(out, "[Adm] [RCV] ━━━━━━ ReportCheckView Stats ━━━━━━", "[Adm] [RCV] Total reports: 3", "[Adm] [RCV] Active reports: 1",
                "[Adm] [RCV] Resolved reports: 2", "[Adm] [RCV] Resolved today: 1", "[Adm] [RCV] Active checks: 1",
                "[Adm] [RCV] Checks since start: 1", "[console] [RCV] Active checks: 0", "[console] [RCV] Checks since start: 1");
    }

    @Test
    void reloadAppliesTheConfigAndTellsAdmins() throws Exception {
        StandIn s = new StandIn().config();
        // config() with no replacements still puts config.yml in the data folder, since it is read
        // here before the run.
        Path cfg = s.data.resolve("config.yml");
        // The new prefix shows in the stats line after the reload only if the reload rereads the
        // file.
        String changed = Files.readString(cfg).replace("&8[&cRCV&8] &7", "[NEW] ");
        // Edits config.yml once the plug-in has read it (reports.json follows) and before the reload.
        Thread edit = new Thread(() -> {
            try {
                while (!Files.exists(s.data.resolve("reports.json"))) Thread.sleep(10);
                // This write has to land before "Adm: /rcv reload"; if it came later, the "[NEW]"
                // line would be missing.
                Files.writeString(cfg, changed);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        edit.start();
        String out = s.run("join Adm op", "join Ann reportcheckview.admin", "join Mod reportcheckview.moderate", "join Bob",
                "Bob: /report Eve cheating", "Adm: /rcv reload", "console: rcv reload", "Adm: /rcv stats");
        edit.join();
        // Both reloads, by Adm and by the console, notify Adm and Ann without a final period. Only
        // the console's own reply ends with one, and Mod and Bob get neither.
        assertEquals(2, count(out, "[Adm] [ReportCheckView] Plugin reloaded successfully\n"), out);
        assertEquals(2, count(out, "[Ann] [ReportCheckView] Plugin reloaded successfully\n"), out);
        assertEquals(1, count(out, "[console] [ReportCheckView] Plugin reloaded successfully.\n"), out);
        has(out, "[Adm] [NEW] Total reports: 1");
        lacks(out, "[Mod] [ReportCheckView]", "[Bob] [ReportCheckView]", "[Adm] [ReportCheckView] Plugin reloaded successfully.");
    }

    @Test
    void tabCompletion() throws Exception {
        String out = new StandIn().run("join Adm op", "join Ann reportcheckview.admin", "join Bob", "Bob: /report Eve cheating",
                "tab Adm: /rcv ", "tab Ann: /rcv ", "tab Adm: /rcv st", "tab Adm: /report ", "tab Adm: /report b", "tab Adm: /report Eve x 1 ",
                "tab Adm: /report Eve x 1 2 ", "tab Adm: /reports ", "tab Adm: /reports e", "tab Adm: /check a", "tab Adm: /checkend ",
                "tab Bob: /check ");
        // Only the " tab]" lines are kept, so the expected text below lines up with the tab
        // commands in order.
        String tabs = Arrays.stream(out.split("\n")).filter(l -> l.contains(" tab]")).collect(Collectors.joining("\n"));
        // /rcv suggests subcommands by permission, "b" and "a" complete online names regardless of
        // case, the coordinate arguments suggest 64 then 0, and /reports adds Eve, who has a
        // report. Bob without the check permission gets an empty answer.
        assertEquals(String.join("\n", "[Adm tab] reload, update, stats", "[Ann tab] reload", "[Adm tab] stats", "[Adm tab] Adm, Ann, Bob",
                "[Adm tab] Bob", "[Adm tab] 64", "[Adm tab] 0", "[Adm tab] Adm, Ann, Bob, Eve", "[Adm tab] Eve", "[Adm tab] Adm, Ann",
                "[Adm tab] Adm, Ann, Bob", "[Bob tab]"), tabs);
    }
}
