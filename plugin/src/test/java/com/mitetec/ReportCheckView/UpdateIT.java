/*
 * Runs the server three times to check the update check. In the first run, ApiServer offers 2.0.0
 * and only ops are told of it, both on start and on a later join. In the second, 1.0.0 equals the
 * running version and is reported as up to date. In the third, no ApiServer is open and the check
 * reports the server as unreachable.
 */
package com.mitetec.ReportCheckView;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The update check: on start it tells online admins and admins who join later of a newer version;
 * /rcv update tells its sender of a newer version, the same version, or an unreachable server.
 */
class UpdateIT {

    /**
     * Shared by the last two runs: Admin joins, the start-up check gets time to finish, and then
     * Admin asks explicitly.
     */
    private static final String[] RCV_UPDATE = {"join Admin op", "wait 5", "Admin: /rcv update", "wait 5"};

    @Test
    void updateCheck() throws Exception {
        String out, sent;
        try (ApiServer api = new ApiServer("2.0.0")) {
            out = api.trust(new StandIn()).run("join Admin op", "join Bob", "wait 5", "join Late op", "wait 2",
                    "Admin: /rcv update", "wait 5");
            sent = api.out();
        }
        assertTrue(sent.contains("[update] request {\"current_version\":\"1.0.0\","), sent);
        for (String who : new String[] {"[Admin] ", "[Late] "}) {
            // The notice at start and join uses different texts from the /rcv update reply, so
            // both sets are checked.
            for (String s : new String[] {"[RCV] Доступно обновление 2.0.0!", "Изменения: Changes in version 2.0.0",
                    "Скачать: https://updates.example/download/ReportCheckView-2.0.0.jar"}) {
                assertTrue(out.contains(who + s + "\n"), who + s);
            }
        }
        assertFalse(out.contains("[Bob] "), "a player who is no admin is told");
        assertTrue(out.contains("[Admin] Version 2.0.0 is available (running 1.0.0).\n"
                + "[Admin] Download: https://updates.example/download/ReportCheckView-2.0.0.jar\n"), out);

        try (ApiServer api = new ApiServer("1.0.0")) {
            out = api.trust(new StandIn()).run(RCV_UPDATE);
        }
        // With the same version, no [RCV] notice is sent.
        assertFalse(out.contains("[Admin] [RCV]"), out);
        assertTrue(out.contains("[Admin] ReportCheckView 1.0.0 is up to date.\n"), out);

        // No ApiServer is open for this run, so the check has nothing to reach.
        out = new StandIn().run(RCV_UPDATE);
        assertTrue(out.contains("[Admin] The update server could not be reached.\n"), out);
    }
}
