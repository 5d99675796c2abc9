/*
 * Tests ActivityLog's limits: each player keeps only the newest lines up to the cap given to the
 * constructor, a read limit below one still returns one line, a cap of zero still keeps one line,
 * and past 500 players the least recently used player is dropped.
 */
package dev.galvotra.staff.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The activity log's caps: lines per player, the read limit and the number of players. */
class ActivityLogTest {

    private static List<String> texts(ActivityLog log, UUID id, int limit) {
        return log.recent(id, limit).stream().map(ActivityLog.Entry::text).toList();
    }

    @Test
    void keepsTheNewestLinesAndAtLeastOne() {
        UUID bob = UUID.randomUUID();
        ActivityLog log = new ActivityLog(3);
        for (String line : List.of("a", "b", "c", "d", "e")) {
            log.recordChat(bob, line);
        }
        // With a cap of 3, five lines leave c, d and e, returned oldest first.
        assertEquals(List.of("c", "d", "e"), texts(log, bob, 10));
        // A read limit of 0 still returns the newest line.
        assertEquals(List.of("e"), texts(log, bob, 0));

        // A cap of 0 still keeps one line. Chat and commands share one list, so the command
        // replaces the chat line.
        ActivityLog single = new ActivityLog(0);
        single.recordChat(bob, "a");
        single.recordCommand(bob, "/b");
        assertEquals(List.of("/b"), texts(single, bob, 10));
    }

    @Test
    void dropsTheLeastRecentlyUsedPlayerPast500() {
        ActivityLog log = new ActivityLog(5);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        log.recordChat(first, "first");
        log.recordChat(second, "second");
        // 2 + 498 = 500 players, the most the log holds.
        for (int i = 0; i < 498; i++) {
            log.recordChat(UUID.randomUUID(), "x");
        }
        // Reading the first player counts as use, so the second is now the least recent.
        texts(log, first, 1);
        log.recordChat(UUID.randomUUID(), "the 501st");
        assertEquals(List.of("first"), texts(log, first, 1));
        // Adding a 501st player removed the second player and all of that player's lines.
        assertEquals(List.of(), texts(log, second, 1));
    }
}
