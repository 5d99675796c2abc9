package dev.galvotra.staff.history;

import java.util.UUID;

/**
 * One finished check on file: who ran it, how it turned out, and when it
 * started and ended.
 */
public record CheckRecord(
        int id,
        UUID playerId,
        String playerName,
        UUID staffId,
        String staffName,
        String reason,
        CheckOutcome outcome,
        String detail,
        long startedAt,
        long endedAt) {

    /** How long the player was held, in milliseconds. */
    public long duration() {
        // Clamped to 0 so a record whose end is earlier than its start never counts negative time
        // into a tally.
        return Math.max(0L, endedAt - startedAt);
    }

    /** Whether this check ended in anything other than a pass. */
    public boolean punished() {
        return outcome != CheckOutcome.PASSED;
    }

    /** Whether this record is older than the retention window; a window of 0 or less keeps it forever. */
    public boolean isExpired(long now, long keepMillis) {
        // With a window of 7 days, a record that ended exactly 7 days ago already counts as
        // expired.
        return keepMillis > 0L && now - endedAt >= keepMillis;
    }
}
