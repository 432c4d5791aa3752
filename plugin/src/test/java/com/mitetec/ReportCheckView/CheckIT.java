/*
 * Drives a fresh StandIn per test through scripted join, chat, command and quit lines and asserts
 * on the transcript it prints. has requires each expected line to appear ending in a newline, and
 * lacks forbids a substring anywhere. LocaleIT and RcvIT reuse both helpers.
 */
package com.mitetec.ReportCheckView;

import static com.mitetec.ReportCheckView.StandIn.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * /check and /checkend: the target's titles, the private chat of the two, blocked commands, the
 * staff notice, refusals, and either side leaving.
 */
class CheckIT {

    /**
     * Appending "\n" anchors the match at a line end, so a longer line that merely starts with the
     * expected text does not pass; failures print the whole transcript.
     */
    static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line + "\n"), line + "\n" + out);
    }

    /**
     * This is a plain substring test with no line anchoring, so "<Bob> hello" fails whatever
     * prefix precedes it.
     */
    static void lacks(String out, String... texts) {
        for (String text : texts) assertFalse(out.contains(text), text + "\n" + out);
    }

    @Test
    void checkRunsItsTitlesPrivateChatAndBlocksUntilEnded() throws Exception {
        // config replaces "title-update-interval: 5" with the value 1; the expected count of
        // exactly two check titles depends on this interval together with the waits in the script.
        String out = new StandIn().config("title-update-interval: 5", "title-update-interval: 1").run(
                "join Mod reportcheckview.check,reportcheckview.moderate", "join Sue reportcheckview.moderate", "join Bob", "join Ann",
                "Mod: /check Bob", "wait 21", "Bob: hello", "Mod: hi there", "Ann: public", "wait 2",
                "Bob: /spawn", "Bob: /msg Ann hi", "Bob: /tell Ann hi", "Bob: /r hi",
                "Mod: /checkend", "wait 21", "Bob: bye", "Bob: /myreports");
        has(out, "[Bob] You are being checked by Mod. Do not leave the server!", "[Bob] Private chat with the other side is on.",
                "[Mod] Mod started a check of Bob.", "[Sue] Mod started a check of Bob.", "[Mod] Check of Bob started.",
                "[Bob] [Private] Bob: hello", "[Mod] [Private] Bob: hello", "[Bob] [Private] Mod: hi there", "[Mod] [Private] Mod: hi there",
                "[Bob] <Ann> public", "[Mod] <Ann> public",
                "[Bob] The check is over. Thank you!", "[Bob title] Check over | You may play on", "[Mod] Check of Bob ended.",
                "[console] <Bob> bye", "[Bob inventory] My reports (1/1)");
        // Private lines must reach only Bob and Mod and never show as public "<Bob> hello". The
        // start notice goes to Mod and Sue, who both hold reportcheckview.moderate, and never to
        // Ann or Bob.
        lacks(out, "[Ann] Mod started", "[Bob] Mod started", "[Ann] [Private]", "[Sue] [Private]", "<Bob> hello", "<Mod> hi there");
        assertEquals(2, count(out, "[Bob title] CHECK | Follow the instructions of Mod"), out);
        // Of the four commands Bob sends during the check, exactly one draws the blocked message
        // and three draw Unknown command; /myreports after /checkend then opens normally.
        assertEquals(1, count(out, "[Bob] Commands are blocked during a check."), out);
        assertEquals(3, count(out, "[Bob] Unknown command."), out);
    }

    @Test
    void refusalsStartAndEndNothing() throws Exception {
        String out = new StandIn().run("join Mod reportcheckview.check", "join Kim reportcheckview.check", "join Bob", "join Ann",
                "Mod: /check Mod", "Mod: /checkend", "Mod: /check Bob", "Kim: /check Bob", "Kim: /checkend Bob", "Mod: /check Ann",
                "Mod: /check Zed");
        has(out, "[Mod] You cannot check yourself.", "[Mod] You are not checking anyone.", "[Kim] Bob is already being checked by Mod.",
                "[Kim] Bob is not being checked by you.", "[Mod] You are already checking Bob.", "[Mod] That player is not online.");
        // "started." occurs only in "Check of Bob started.", so exactly one check began: /check
        // Ann fails because Mod is already checking Bob.
        assertEquals(1, count(out, "started."), out);
        lacks(out, "[Ann] You are being checked", "[Mod] /check", "[Kim] /check");
    }

    @Test
    void leavingEndsTheCheck() throws Exception {
        // The quit action is switched to ban. A target who quits is banned by the console, while a
        // moderator who quits only ends the check. Kim is both checking Tom and checked by Sue, so
        // Kim's quit ends both checks and frees Tom for Sue.
        String out = new StandIn().config("quit-action: nothing", "quit-action: ban").run(
                "join Mod reportcheckview.check", "join Bob", "join Ann", "Mod: /check Bob", "quit Bob", "wait 1",
                "Mod: /check Ann", "quit Mod", "wait 1", "Ann: /spawn",
                "join Kim reportcheckview.check", "join Sue reportcheckview.check", "join Tom", "Kim: /check Tom", "Sue: /check Kim",
                "quit Kim", "wait 1", "Tom: /spawn", "Sue: /check Tom");
        has(out, "[Mod] Bob left during the check!", "[Mod] The check ended on its own.", "[console ran] ban Bob Left during check",
                "[Mod] Check of Ann started.", "[Ann] The moderator left.", "[Ann] The check ended on its own.", "[Ann] Unknown command. Type \"/help\" for help.",
                "[Sue] Kim left during the check!", "[console ran] ban Kim Left during check", "[Tom] The moderator left.",
                "[Tom] Unknown command. Type \"/help\" for help.", "[Sue] Check of Tom started.");
        // Targets whose moderator left are neither banned nor still blocked from commands.
        lacks(out, "ban Ann", "[Ann] Commands are blocked", "ban Tom", "[Tom] Commands are blocked");
    }
}
