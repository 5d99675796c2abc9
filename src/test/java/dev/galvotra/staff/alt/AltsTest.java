/*
 * Checks that accounts seen at one address are listed as each other's alts, and that staff and the
 * console are warned when a new account joins from the address of a banned one.
 */
package dev.galvotra.staff.alt;

import dev.galvotra.staff.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /alts and the warning when an account sharing a connection with a banned one joins. */
class AltsTest extends ServerTest {

    @Test
    void accountsFromOneAddressAreAltsAndABannedAltIsReportedOnJoin() throws Exception {
        start();
        List<String> out = run("join Alex op", "join Bob x 10.1.1.1", "join Cat x 10.1.1.1", "join Dan",
                "Alex: /alts Bob");
        // Dan joins without a given address, so only Cat is counted as sharing Bob's connection.
        assertSaid(out, "[Alex] [SxStaff] Bob shares a connection with 1 account(s):");
        assertSaid(out, "[Alex] - Cat [not banned]");
        // The ban comes from the server's own ban command, not SxStaff's, and the join warning
        // still sees it.
        out = run("/minecraft:ban Bob", "join Eve x 10.1.1.1");
        assertSaid(out, "[Alex] [SxStaff] Eve joined and shares a connection with banned account(s): Bob");
        assertSaid(out, "[console] Eve joined and shares a connection with banned account(s): Bob");
        // Cat is not staff and gets no copy of the warning.
        assertNotSaid(out, "[Cat]");
    }
}
