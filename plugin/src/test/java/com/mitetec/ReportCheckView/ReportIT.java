/*
 * Starts the server once with the reason limit cut from 300 to 10 characters, has three players
 * try /report six times, and checks the combined output and the console's report count. Only two
 * tries pass: Bob's with typed coordinates and Al's from his own position. Each of the other four
 * answers only its sender.
 */
package com.mitetec.ReportCheckView;

import static com.mitetec.ReportCheckView.StandIn.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * /report NAME REASON [X Y Z]: the moderators' notice with the typed or the reporter's own location,
 * and the refusals (cooldown, too long a reason, too few arguments), which send and store nothing.
 */
class ReportIT {

    @Test
    void reportsAndRefusals() throws Exception {
        StandIn s = new StandIn().config("max-reason-length: 300", "max-reason-length: 10");
        String out = s.run("join Mod op", "join Bob", "join Al", "join Cy",
                "move Al 10.7 70 -20.7 world_nether",
                "Bob: /report Eve fly hack 100.9 64 -250.7",
                "wait 1",
                "Bob: /report Eve again",
                "Al: /report Eve speed",
                "Cy: /report Eve",
                "Cy: /report",
                "Cy: /report Eve 12345678901",
                "console: reports Eve");
        // Typed coordinates are cut toward zero, so 100.9 shows as 100 and -250.7 as -250, not
        // -251.
        assertTrue(out.contains("[Mod] New report: Bob reported Eve for \"fly hack\" at X: 100 Y: 64 Z: -250 (world)"), out);
        assertTrue(out.contains("[Mod] New report: Al reported Eve for \"speed\" at X: 10 Y: 70 Z: -20 (world_nether)"), out);
        assertEquals(2, count(out, "[Mod] New report: "), out);
        assertEquals(0, count(out, "[Bob] New report: "), "the notice is for moderators only");
        // Bob's second try comes one second after his first, which is inside the 30-second
        // cooldown of the bundled config.
        assertTrue(out.contains("[Bob] Please wait 30 seconds before filing another report."), out);
        assertEquals(2, count(out, "[Cy] Usage: /report <player> <reason> [x y z]"), out);
        assertTrue(out.contains("[Cy] The reason is too long (at most 10 characters)."), out);
        assertEquals(1, count(out, "[Bob] Your report has been sent to the moderators."), out);
        assertEquals(1, count(out, "[Al] Your report has been sent to the moderators."), out);
        assertEquals(0, count(out, "[Cy] Your report"), out);
        // A count of 2 shows that none of the four refused commands stored a report.
        assertTrue(out.contains("[console] [RCV] Active reports: 2"), out);
    }
}
