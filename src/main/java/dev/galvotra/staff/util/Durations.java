package dev.galvotra.staff.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads and writes lengths of time the way staff type them: {@code 30s}, {@code 10m}, {@code 1d12h}. */
public final class Durations {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60L * SECOND;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;
    private static final long WEEK = 7L * DAY;

    /** One number with its unit; a whole duration is one or more of these with nothing between. */
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");
    /**
     * PART.find alone would skip text between parts and read 1dx2h as 1d2h, so the whole text must
     * match first.
     */
    private static final Pattern WHOLE = Pattern.compile("(?:\\d+[smhdw])+");

    /**
     * Weeks are read but never written: 2w formats as 14d.
     */
    private static final long[] UNITS = {DAY, HOUR, MINUTE, SECOND};
    private static final String[] SUFFIXES = {"d", "h", "m", "s"};

    private Durations() {}

    /**
     * The length written in {@code text} in millis, or {@code -1} when it is not a duration;
     * PunishCommand reads any value of zero or less as "not a duration".
     */
    public static long parseMillis(String text) {
        if (text == null) {
            return -1L;
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);
        if (!WHOLE.matcher(lower).matches()) {
            return -1L;
        }
        // WHOLE needs at least one part, so the loop always runs; "0s" still ends at 0, which
        // callers refuse.
        long total = 0L;
        Matcher part = PART.matcher(lower);
        try {
            while (part.find()) {
                // The text was lower-cased above, so 1H reads the same as 1h.
                long unit = switch (part.group(2)) {
                    case "s" -> SECOND;
                    case "m" -> MINUTE;
                    case "h" -> HOUR;
                    case "d" -> DAY;
                    // The pattern allows only s, m, h, d and w, so only w reaches here.
                    default -> WEEK;
                };
                // For 1d12h: 86,400,000 + 43,200,000 = 129,600,000 millis.
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(part.group(1)), unit));
            }
        } catch (NumberFormatException | ArithmeticException tooLong) {
            // Typed by players: a number too big for a long is refused rather than wrapped round.
            return -1L;
        }
        return total;
    }

    /** Every non-zero unit from days down to seconds, such as {@code 1d 2h 5m 3s}; {@code 0s} for nothing. */
    public static String formatRemaining(long millis) {
        return format(millis, UNITS.length);
    }

    /** Only the two largest non-zero units, such as {@code 6d 23h}, for a human to read at a glance. */
    public static String formatRemainingRounded(long millis) {
        return format(millis, 2);
    }

    private static String format(long millis, int maxUnits) {
        // A negative length is shown as 0s.
        long left = Math.max(0L, millis);
        StringBuilder out = new StringBuilder();
        int shown = 0;
        // Zero units are skipped rather than counted, so the two-unit form of 1d 0h 5m is 1d 5m.
        for (int i = 0; i < UNITS.length && shown < maxUnits; i++) {
            long count = left / UNITS[i];
            // Smaller units are cut off, not rounded: 6d 23h 59m shows as 6d 23h, and 1,999 ms as
            // 1s.
            left %= UNITS[i];
            if (count > 0L) {
                if (shown > 0) {
                    out.append(' ');
                }
                out.append(count).append(SUFFIXES[i]);
                shown++;
            }
        }
        return shown == 0 ? "0s" : out.toString();
    }
}
