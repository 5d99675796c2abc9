package dev.galvotra.staff.report;

import java.util.UUID;

/** A staff report against a player. */
public record Report(
        int id,
        UUID reporterId,
        String reporterName,
        UUID reportedId,
        String reportedName,
        String reason,
        String world,
        int x,
        int y,
        int z,
        long createdAt,
        /** The staff member who closed it, or null while it is still open. */
        String closedBy,
        /** When it was closed, or zero while it is still open. */
        long closedAt
) {

    /**
     * A report counts as open only while closedAt is zero, so a close time of zero would read as
     * still open.
     */
    public boolean isOpen() {
        return closedAt == 0L;
    }

    /** This report, now closed by {@code staffName}. */
    public Report close(String staffName, long now) {
        // Records are immutable, so closing builds a copy with every other field kept and only the
        // closer and close time set.
        return new Report(id, reporterId, reporterName, reportedId, reportedName,
                reason, world, x, y, z, createdAt, staffName, now);
    }

    /** Whether a closed report has been kept for at least {@code keepClosedMillis}. */
    public boolean isExpired(long now, long keepClosedMillis) {
        // A keep time of zero or less disables expiry, so closed reports are then kept forever.
        return !isOpen() && keepClosedMillis > 0L && now - closedAt >= keepClosedMillis;
    }

    public String location() {
        return world + " " + x + ", " + y + ", " + z;
    }
}
