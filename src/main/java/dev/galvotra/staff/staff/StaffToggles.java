package dev.galvotra.staff.staff;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The options staff can turn on: staff chat, command spy and sign spy.
 */
public final class StaffToggles {

    public enum Mode {
        /** Talk only to staff. */
        STAFF_CHAT,
        /** See the commands players run. */
        COMMAND_SPY,
        /** See the signs players write. */
        SIGN_SPY
    }

    /**
     * Concurrent sets let toggles be read and changed from any thread without a lock.
     */
    private final Set<UUID> staffChat = ConcurrentHashMap.newKeySet();
    private final Set<UUID> commandSpy = ConcurrentHashMap.newKeySet();
    private final Set<UUID> signSpy = ConcurrentHashMap.newKeySet();

    public boolean isOn(UUID playerId, Mode mode) {
        return playersIn(mode).contains(playerId);
    }

    /** Toggle a mode. Returns true if it is now on. */
    public boolean toggle(UUID playerId, Mode mode) {
        Set<UUID> target = playersIn(mode);
        // Removing first tells whether the mode was on; if it was, it is now off.
        if (target.remove(playerId)) {
            return false;
        }
        target.add(playerId);
        return true;
    }

    /** Force a mode on or off, for example to put a saved value back. */
    public void set(UUID playerId, Mode mode, boolean on) {
        if (on) {
            playersIn(mode).add(playerId);
        } else {
            playersIn(mode).remove(playerId);
        }
    }

    /** Turn every mode off for a player. */
    public void forget(UUID playerId) {
        staffChat.remove(playerId);
        commandSpy.remove(playerId);
        signSpy.remove(playerId);
    }

    /** Everyone currently in a given mode. */
    public Set<UUID> watching(Mode mode) {
        // Callers get a snapshot, so later toggles do not change it.
        return Set.copyOf(playersIn(mode));
    }

    private Set<UUID> playersIn(Mode mode) {
        // Every Mode maps to its own set; a new Mode needs a case here.
        return switch (mode) {
            case STAFF_CHAT -> staffChat;
            case COMMAND_SPY -> commandSpy;
            case SIGN_SPY -> signSpy;
        };
    }
}
