/*
 * Checks Punishment's time rules on hand-built records against a fixed clock. It then drives /warn
 * and /ban through the scripted server to test warning expiry, the warning counts that escalate,
 * and loading a hand-written punishments.yml. The last test also restarts the server on the same
 * folder to check the stored id floor on its own.
 */
package dev.galvotra.staff.punish;

import static dev.galvotra.staff.punish.PunishmentType.BAN;
import static dev.galvotra.staff.punish.PunishmentType.KICK;
import static dev.galvotra.staff.punish.PunishmentType.MUTE;
import static dev.galvotra.staff.punish.PunishmentType.WARN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.staff.ServerTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Punishment time rules, warning expiry and escalation counts, and loading punishments.yml. */
class PunishmentRulesTest extends ServerTest {

    /**
     * A fixed clock, so isActive and remaining can be checked against exact millisecond values.
     */
    private static final long NOW = 1_000_000L;

    private static Punishment of(PunishmentType type, long expiresAt, long revokedAt) {
        // Every record is created 10 ms before NOW, and only type, expiresAt and revokedAt vary.
        // As the asserts below read it, 0 in either of the last two means unset.
        return new Punishment(1, type, UUID.randomUUID(), "Bob", "Alex", "r", NOW - 10, expiresAt, revokedAt, "");
    }

    @Test
    void activeOnlyWhileLastingUnrevokedAndBeforeExpiry() {
        // A kick is not active, and neither is a warning even with a future expiry. A revoked ban
        // is over, while a mute with no expiry holds.
        assertFalse(of(KICK, 0, 0).isActive(NOW));
        assertFalse(of(WARN, NOW + 1000, 0).isActive(NOW));
        assertFalse(of(BAN, 0, NOW - 1).isActive(NOW));
        assertTrue(of(MUTE, 0, 0).isActive(NOW));
        // Expiry is exclusive: a ban expiring at NOW is over, and one expiring at NOW + 1 still
        // holds.
        assertFalse(of(BAN, NOW, 0).isActive(NOW));
        assertTrue(of(BAN, NOW + 1, 0).isActive(NOW));
        // remaining is 0 both for a permanent ban (expiresAt 0) and for one already past. A mute
        // ending at NOW + 250 has 250 left.
        assertEquals(0, of(BAN, 0, 0).remaining(NOW));
        assertEquals(0, of(BAN, NOW - 5, 0).remaining(NOW));
        assertEquals(250, of(MUTE, NOW + 250, 0).remaining(NOW));
    }

    @Test
    void expiredWarningsStopCountingAndOnlyListedCountsEscalate() throws Exception {
        start("warn-expiry: 30d", "warn-expiry: 2s", "3: 1d", "2: 1d");
        // Waiting 2.1 s lets the first warning pass its 2s expiry, so the next one counts as
        // warning 1 and no kick or ban follows.
        run("join Alex op", "join Bob", "Alex: /warn Bob a", "wait 2.1");
        List<String> out = run("Alex: /warn Bob b");
        assertSaid(out, "Warned Bob (warning 1)");
        assertNotSaid(out, "[Bob was kicked]");
        // The second live warning hits the 2 entry and bans for 1d.
        assertSaid(run("Alex: /warn Bob c"), "Bob reached 2 warnings and was banned (1d).");
        out = run("Alex: /warn Bob d");
        // With no entry listed for 3, the third warning is only counted and nothing escalates.
        assertSaid(out, "Warned Bob (warning 3)");
        assertNotSaid(out, "reached");
    }

    @Test
    void loadSkipsUnreadableRowsAndKeepsIdsAboveTheFloor() throws Exception {
        String dan = id("Dan");
        String row = "{type: %s, player-id: '%s', player-name: %s, staff-name: Old, reason: %s, created-at: 1, expires-at: 0}";
        // There are four rows: '12' has an unknown type, '9' a player id that is not a UUID, and
        // 'x' a key that is not a number. '7' is a lowercase ban for Dan that still loads.
        write("next-id: 3\npunishments:\n"
                + "  '12': " + String.format(row, "JAIL", id("Carl"), "Carl", "jailed") + "\n"
                + "  '9': " + String.format(row, "BAN", "not-an-id", "Eve", "x") + "\n"
                + "  'x': " + String.format(row, "BAN", dan, "Dan", "x") + "\n"
                + "  '7': " + String.format(row, "ban", dan, "Dan", "old ban") + "\n");
        start();
        List<String> out = run("join Dan", "join Alex op", "join Carl", "Alex: /punishments Carl", "Alex: /ban Carl");
        assertSaid(server.output(), "WARNING: Skipping an unreadable punishment: 9");
        // The old ban's reason shows up, so row '7' loaded despite its lowercase type.
        assertSaid(out, "Reason: old ban");
        // Row '12' was dropped, so Carl has no history.
        assertSaid(out, "Carl has never been punished.");
        // #8 is the stored floor 3 lifted past the largest loaded id 7. The skipped rows 9 and 12
        // do not raise it.
        assertSaid(out, "Banned Carl (permanent). Reason: Breaking the server rules #8");

        // The stored floor alone, with no rows, still holds ids up.
        server.stop();
        write("next-id: 50\n");
        // Starting again on the same folder makes the new server load the rewritten
        // punishments.yml.
        server = StandInServer.start(folder.toFile());
        assertSaid(run("join Alex op", "Alex: /ban Carl"), "#50");
    }

    /**
     * Builds the offline-mode UUID from a name. The rows need this form to attach to Carl and Dan
     * when they join.
     */
    private static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void write(String yaml) throws Exception {
        // dataFile("") names the data folder itself. It must exist before the file is written,
        // since start has not run yet.
        Files.createDirectories(dataFile("").toPath());
        Files.writeString(dataFile("punishments.yml").toPath(), yaml);
    }
}
