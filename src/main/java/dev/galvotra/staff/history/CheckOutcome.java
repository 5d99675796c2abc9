package dev.galvotra.staff.history;

import java.util.Locale;

/**
 * How a freeze turned out, going into the team's records.
 */
public enum CheckOutcome {

    /** The player passed the check and was let go. */
    PASSED,

    /** The player failed the check. */
    FAILED,

    /** The check ran out of time. */
    TIMED_OUT,

    /** The player logged out before the check was over. */
    LOGGED_OUT;

    /** The locale key naming this outcome. */
    public String messageKey() {
        // TIMED_OUT becomes history.outcome-timed-out; the root locale keeps the key stable on any
        // system language.
        return "history.outcome-" + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
