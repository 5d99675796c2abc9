package dev.galvotra.staff.punish;

import java.util.UUID;

/**
 * One recorded punishment. Immutable - lifting it produces a revoked copy.
 *
 * @param id          row id
 * @param type        what was done
 * @param playerId    who it was done to
 * @param playerName  their name at the time (they may have renamed since)
 * @param staffName   who did it
 * @param reason      why
 * @param createdAt   when, in epoch millis
 * @param expiresAt   when it stops biting, in epoch millis; {@code <= 0} means permanent
 * @param revokedAt   when it was lifted, or {@code <= 0} if it was not
 * @param revokedBy   who lifted it
 */
public record Punishment(
        long id,
        PunishmentType type,
        UUID playerId,
        String playerName,
        String staffName,
        String reason,
        long createdAt,
        long expiresAt,
        long revokedAt,
        String revokedBy
) {

    /**
     * Zero or negative means permanent, which is why the service stores 0 for "no duration".
     */
    public boolean isPermanent() {
        return expiresAt <= 0L;
    }

    public boolean isRevoked() {
        return revokedAt > 0L;
    }

    /** True while this still bites at {@code now}. A type that does not last never bites; it is just history. */
    public boolean isActive(long now) {
        // Kicks and warns are stored with expiresAt equal to createdAt and never count as active,
        // whatever their timestamps.
        if (!type.lasts() || isRevoked()) {
            return false;
        }
        // The expiry instant itself already counts as lapsed, because the test is strictly greater
        // than now.
        return isPermanent() || expiresAt > now;
    }

    /** Millis left, or {@code 0} for a permanent punishment or one that has already lapsed. */
    public long remaining(long now) {
        // A lapsed punishment gives 0, never a negative value. Note that permanent also gives 0,
        // so callers must check isPermanent first.
        return isPermanent() ? 0L : Math.max(0L, expiresAt - now);
    }

    /** A copy marked as lifted. */
    public Punishment revoked(String by, long when) {
        return new Punishment(id, type, playerId, playerName, staffName, reason, createdAt, expiresAt, when, by);
    }
}
