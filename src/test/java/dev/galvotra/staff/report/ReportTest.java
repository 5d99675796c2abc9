/*
 * Runs the report flow end to end on the scripted server. It covers filing, the alert to staff and
 * console, listing, teleporting to the report and closing it, then the per-reporter cooldown and
 * its reload. The last test loads a hand-written reports.yml straight into ReportStore to see
 * which rows survive.
 */
package dev.galvotra.staff.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvotra.staff.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Filing and handling reports, the report cooldown, and how ReportStore reads its file. */
class ReportTest extends ServerTest {

    @Test
    void reportAlertsStaffWhoVisitAndCloseIt() throws Exception {
        start();
        // Bob stands at 7 65 -3 before Cat files, so the report records that spot.
        List<String> out = run("join Alex op", "join Bob", "join Cat", "move Bob 7 65 -3",
                "Cat: /report Bob flying around", "Alex: /reports", "Alex: /reports tp 1", "screen Alex",
                "Alex: /reports close 1", "Alex: /reports");
        assertSaid(out, "[Cat] [SxStaff] Thanks, your report on Bob is in (#1).");
        assertSaid(out, "[Alex] [SxStaff] Report #1: Bob reported by Cat at world 7, 65, -3: flying around");
        assertSaid(out, "[console] Report #1: Bob reported by Cat");
        // Bob, the reported player, is not staff and gets no alert.
        assertNotSaid(out, "[Bob] [SxStaff] Report");
        assertSaid(out, "[Alex]  #1 Bob by Cat");
        // The teleport lands on the block centre: x 7 becomes 7.5 and z -3 becomes -2.5, while y
        // stays 65.0.
        assertSaid(out, "[screen Alex] SURVIVAL at world 7.5, 65.0, -2.5");
        assertSaid(out, "[Alex] [SxStaff] Report #1 closed.");
        assertSaid(out, "[Alex] [SxStaff] No open reports.");
    }

    @Test
    void cooldownRefusesUntilItPassesAndZeroTurnsItOff() throws Exception {
        // The config's cooldown: 60s becomes 1s, which is also the text the replace below looks
        // for.
        start("cooldown: 60s", "cooldown: 1s");
        assertSaid(run("join Bob", "join Cat", "Cat: /report Bob a", "Cat: /report Bob b"),
                "[Cat] [SxStaff] You reported someone a moment ago.");
        // After 1.1 s the cooldown has passed. The refused report took no number, so this one is
        // #2.
        assertSaid(run("wait 1.1", "Cat: /report Bob c"), "is in (#2)");
        Path config = dataFile("config.yml").toPath();
        Files.writeString(config, Files.readString(config).replace("cooldown: 1s", "cooldown: 0"));
        // /ss reload picks up cooldown: 0, so two reports in a row are both taken, as #3 and #4.
        List<String> out = run("/ss reload", "Cat: /report Bob d", "Cat: /report Bob e");
        assertSaid(out, "is in (#4)");
        assertNotSaid(out, "moment ago");
    }

    @Test
    void storeSkipsUnreadableRowsAndDropsOnlyClosedReportsPastKeep() throws Exception {
        String who = "reporter-id: " + UUID.randomUUID() + ", reported-id: " + UUID.randomUUID();
        Path file = folder.resolve("reports.yml");
        // Report 1 is open, 2 closed at 100 and 3 closed at 900. 'x' has a key that is not a
        // number, and '4' a reporter-id that is not a UUID.
        Files.writeString(file, "reports:\n  '1': {" + who + ", created-at: 1}\n"
                + "  '2': {" + who + ", created-at: 2, closed-by: A, closed-at: 100}\n"
                + "  '3': {" + who + ", created-at: 3, closed-by: A, closed-at: 900}\n"
                + "  x: {" + who + "}\n  '4': {reporter-id: nope, reported-id: " + UUID.randomUUID() + "}\n");
        ReportStore store = new ReportStore(Logger.getAnonymousLogger(), file.toFile());
        // With 1000 as the time and 500 as the keep span, report 2 closed 900 ms earlier and is
        // dropped. Report 3 closed 100 ms earlier and stays, and open report 1 stays regardless.
        assertEquals(List.of(1, 3), store.load(1000, 500).reports().stream().map(Report::id).toList());
        // A keep of 0 drops nothing, so both closed reports come back.
        assertEquals(List.of(1, 2, 3), store.load(1000, 0).reports().stream().map(Report::id).toList());
    }
}
