/*
 * Tests CheckLog.load on a hand-written history.yml. Rows with a key that is not a number, a bad
 * player id or an unknown outcome are skipped. next-id is raised above the highest kept id, and
 * records that ended at or before the keep window are dropped and the file rewritten. load takes
 * the current time and then the window, both in millis.
 */
package dev.galvotra.staff.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the check log: unreadable rows, the id floor and records past the keep window. */
class CheckLogTest {

    private static final long DAY = 86_400_000L;
    private static final UUID BOB = UUID.randomUUID();

    @TempDir
    Path folder;

    /**
     * Builds one check as a YAML flow mapping under checks, with its quoted key as the record id.
     */
    private static String row(String key, String playerId, String outcome, long endedAt) {
        return "  '" + key + "': {player-id: '" + playerId + "', player-name: Bob, outcome: " + outcome
                + ", started-at: 0, ended-at: " + endedAt + "}\n";
    }

    @Test
    void loadSkipsBadRowsKeepsTheIdFloorAndDropsAgedOutRecords() throws Exception {
        File file = folder.resolve("history.yml").toFile();
        // Rows x, 3 and 4 are unreadable: the key is not a number, the player id is not a UUID,
        // and EATEN is no outcome. Only rows 5 and 7 are valid.
        String rows = "next-id: 2\nchecks:\n"
                + row("x", BOB.toString(), "PASSED", 50 * DAY)
                + row("3", "not-a-uuid", "PASSED", 50 * DAY)
                + row("4", BOB.toString(), "EATEN", 50 * DAY)
                + row("5", BOB.toString(), "FAILED", 10 * DAY)
                + row("7", BOB.toString(), "TIMED_OUT", 50 * DAY);
        Files.writeString(file.toPath(), rows);
        CheckLog log = new CheckLog(Logger.getLogger("test"), null, file);

        log.load(100 * DAY, 0L);
        assertEquals(2, log.forPlayer(BOB).size());
        // With a window of 0, both valid records stay and the file is left exactly as written.
        assertEquals(rows, Files.readString(file.toPath()));

        // Record 5 ended exactly 90 days before now, which already counts as aged out.
        log.load(100 * DAY, 90 * DAY);
        List<CheckRecord> kept = log.forPlayer(BOB);
        // Record 5, ended 90 days back, is dropped; record 7, ended 50 days back, is kept.
        assertEquals(List.of(7), kept.stream().map(CheckRecord::id).toList());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        // The stored next-id of 2 is raised to 8, one past the highest kept id 7, and the file is
        // rewritten with record 7 alone.
        assertEquals(8, saved.getInt("next-id"));
        assertEquals(Set.of("7"), saved.getConfigurationSection("checks").getKeys(false));
    }
}
