package dev.galvotra.staff.history;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Remembers what each player has recently said and run, kept in memory only.
 *
 * <p>The log is capped both ways: a bounded number of lines per player and a
 * bounded number of players tracked, dropping the least recently used player
 * once the cap is passed.</p>
 */
public final class ActivityLog {

    private static final int MAX_PLAYERS = 500;

    private final int linesPerPlayer;
    private final Map<UUID, Deque<Entry>> byPlayer;

    public ActivityLog(int linesPerPlayer) {
        this.linesPerPlayer = Math.max(1, linesPerPlayer);
        // Access order (the true flag) makes both recording and reading a player move them to the
        // end, so the eldest entry dropped past the cap is the least recently touched player.
        this.byPlayer = new LinkedHashMap<UUID, Deque<Entry>>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<UUID, Deque<Entry>> eldest) {
                // Checked after each insert, so the map holds at most MAX_PLAYERS players; the
                // 501st new player evicts one.
                return size() > MAX_PLAYERS;
            }
        };
    }

    /** Notes something the player said. Safe to call from any thread. */
    public void recordChat(UUID playerId, String message) {
        record(playerId, new Entry(System.currentTimeMillis(), false, message));
    }

    /** Notes a command the player ran. Safe to call from any thread. */
    public void recordCommand(UUID playerId, String command) {
        record(playerId, new Entry(System.currentTimeMillis(), true, command));
    }

    private void record(UUID playerId, Entry entry) {
        synchronized (byPlayer) {
            // Every read and write goes through this lock, because the map and its deques are not
            // thread-safe and even get() reorders an access-ordered map.
            Deque<Entry> lines = byPlayer.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
            lines.addLast(entry);
            // Trims from the front so only the newest linesPerPlayer entries stay; a constructor
            // value of 0 or below is treated as 1.
            while (lines.size() > linesPerPlayer) {
                lines.removeFirst();
            }
        }
    }

    /** The newest lines recorded for a player, oldest first, at most {@code limit} (at least one). */
    public List<Entry> recent(UUID playerId, int limit) {
        synchronized (byPlayer) {
            Deque<Entry> lines = byPlayer.get(playerId);
            if (lines == null || lines.isEmpty()) {
                return List.of();
            }
            List<Entry> all = new ArrayList<>(lines);
            // A limit below 1 still returns one line; with 10 lines and a limit of 3, from is 7
            // and lines 7 to 9 come back.
            int from = Math.max(0, all.size() - Math.max(1, limit));
            // Copied so callers never hold a view into the live deque after the lock is released.
            return List.copyOf(all.subList(from, all.size()));
        }
    }

    /** Forgets everything recorded for a player. */
    public void forget(UUID playerId) {
        synchronized (byPlayer) {
            byPlayer.remove(playerId);
        }
    }

    /** One remembered line. */
    public record Entry(long at, boolean command, String text) {
    }
}
