/*
 * Runs one session that leaves behind a running screenshare check, a vanished staff member, a
 * spectator's return spot, a ban, a report, a note, a passed check and two accounts on one
 * address. It then restarts the server on the same folder and checks that each survives. Last, it
 * edits the language file on disk and checks that /ss reload reads the new text.
 */
package dev.galvotra.staff;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Enable, disable and restart keep every kind of state; /ss reload reads the changed messages. */
class RestartJobTest extends ServerTest {

    @Test
    void stateSurvivesARestartAndReloadPicksUpMessages() throws Exception {
        start();
        run("join Alex op", "join Vic op", "join Sam op", "join Bob", "join Ann x 1.2.3.4", "quit Ann",
                "join Eve x 1.2.3.4", "Bob: /report Eve flying", "Alex: /note Bob watch him",
                "Alex: /ss Bob", "Alex: /ss release Bob", "Alex: /ss Bob", "Vic: /vanish",
                "move Sam 10 70 10", "Sam: /spec", "move Sam 50 80 50", "Alex: /ban Eve xray");
        restart();
        List<String> out = run("join Alex op", "join Bob", "join Vic op", "join Sam op", "join Eve",
                "screen Bob", "screen Sam", "Alex: /reports", "Alex: /note Bob", "Alex: /ss history Bob",
                "Alex: /alts Ann");
        assertSaid(out, "[Bob] [SxStaff] Your screenshare check continues. Staff: Alex");
        // Vic vanished before the restart and stays hidden from Bob after it.
        assertSaid(out, "[screen Bob] cannot see: [Vic]");
        assertSaid(out, "[Sam] [SxStaff] You were put back where you left spectator mode.");
        // Sam is put back at the spot where spectator mode began, not at 50 80 50 where he last
        // stood.
        assertSaid(out, "[screen Sam] SURVIVAL at world 10.0, 70.0, 10.0");
        assertSaid(out, "[Eve could not join]");
        assertSaid(out, "Eve by Bob");
        assertSaid(out, ": watch him");
        assertSaid(out, "[Alex]  - passed ");
        // Eve is listed as an alt of Ann through their shared address, although Ann is offline.
        assertSaid(out, "[Alex] - Eve ");

        Path lang = dataFile("lang/en.yml").toPath();
        // The doubled apostrophe is how YAML writes one apostrophe inside a single-quoted string,
        // so the search text must keep it.
        Files.writeString(lang, Files.readString(lang).replace("You can''t check yourself.", "Not on yourself."));
        out = run("/ss reload", "Alex: /ss Alex");
        assertSaid(out, "[console] [SxStaff] Configuration and messages reloaded.");
        assertSaid(out, "[Alex] [SxStaff] Not on yourself.");
    }
}
