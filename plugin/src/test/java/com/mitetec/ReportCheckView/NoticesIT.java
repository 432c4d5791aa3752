/*
 * Runs an ApiServer beside each StandIn run and points both bots at it through config text
 * replacement. The tests then check the plug-in's log and what the ApiServer recorded. With token
 * "wrong" every notice is refused and logged, yet the in-game notice still goes out; with token T
 * every notice is recorded.
 */
package com.mitetec.ReportCheckView;

import static com.mitetec.ReportCheckView.StandIn.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Telegram and Discord notices of reports and checks reach the stand-in of their servers; a
 * refused notice is logged and the plug-in goes on.
 */
class NoticesIT {

    private static String run(ApiServer api, String token, String... lines) throws Exception {
        // Cooldown 0 lets Bob report Eve twice in a row. The enabled/bot-token pair switches the
        // bots on with the given token, and ids 42 and 7 match those ApiServer was started with.
        return api.trust(new StandIn().config("report-cooldown-seconds: 30", "report-cooldown-seconds: 0",
                "enabled: false\n  bot-token: ''", "enabled: true\n  bot-token: " + token,
                "chat-id: ''", "chat-id: 42", "channel-id: ''", "channel-id: 7")).run(lines);
    }

    @Test
    void noticesReachTelegramAndDiscord() throws Exception {
        try (ApiServer api = new ApiServer("1.0.0")) {
            String out = run(api, "wrong", "join Mod op", "join Bob", "join Eve",
                    "Bob: /report Eve cheating", "wait 5", "Bob: /report Eve flying", "wait 5");
            for (String s : new String[] {"[ReportCheckView] WARNING: [Telegram] Notice refused: HTTP 401 "
                    + "{\"ok\":false,\"error_code\":401,\"description\":\"Unauthorized\"}",
                    "[ReportCheckView] WARNING: [Discord] Notice refused: HTTP 401 {\"message\":\"401: Unauthorized\",\"code\":0}"}) {
                // Each of the two reports draws one refused notice per service, so each warning
                // appears exactly twice.
                assertEquals(2, count(out, s + "\n"), s);
            }
            assertTrue(out.contains("[Mod] New report: Bob reported Eve for \"flying\" at X: 0 Y: 64 Z: 0 (world)\n"), out);

            out = run(api, "T", "join Mod op", "join Bob", "join Eve", "Bob: /report Eve cheating", "wait 5",
                    "Mod: /reports", "click Mod 9", "wait 11", "click Mod 15", "wait 5",
                    "Mod: /check Eve", "wait 5", "Mod: /checkend", "wait 5", "Mod: /check Eve", "quit Eve", "wait 5");
            // The eight characters after the resolve message are the report number used in the
            // notice texts.
            String id = out.split("\\[Mod\\] You resolved report #")[1].substring(0, 8);
            // out() stops the ApiServer, so it has to come after the last run that sends notices.
            String sent = api.out();
            for (String bot : new String[] {"[telegram] ", "[discord] "}) {
                for (String s : new String[] {"New report #" + id, "Reporter: Bob", "Reported: Eve", "Reason: cheating",
                        "Location: X: 0 Y: 64 Z: 0 (world)", "Report #" + id + " on Eve was resolved by Mod"}) {
                    assertEquals(1, count(sent, bot + s + "\n"), bot + s + "\n" + sent);
                }
                // Eve is checked twice, so each service gets two start notices.
                assertEquals(2, count(sent, bot + "Mod started a check of Eve\n"), sent);
            }
            // Telegram gets an ended notice both for /checkend and for Eve's quit, while Discord
            // gets one ended notice and a separate left notice for the quit.
            assertEquals(2, count(sent, "[telegram] Mod ended the check of Eve\n"), sent);
            assertEquals(1, count(sent, "[discord] Mod ended the check of Eve\n"), sent);
            assertEquals(1, count(sent, "[discord] Eve left during the check by Mod\n"), sent);
        }
    }
}
