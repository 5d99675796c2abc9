/*
 * Checks Durations.parseMillis on unit strings and that bad input comes back at or below zero. It
 * also covers the two formatters: formatRemaining prints every non-zero unit, and
 * formatRemainingRounded only the two largest.
 */
package dev.galvotra.staff.util;

import static dev.galvotra.staff.util.Durations.formatRemaining;
import static dev.galvotra.staff.util.Durations.formatRemainingRounded;
import static dev.galvotra.staff.util.Durations.parseMillis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Reading and writing lengths of time. */
class DurationsTest {

    /**
     * Unit lengths in milliseconds, matching what parseMillis returns.
     */
    private static final long S = 1000L;
    private static final long M = 60 * S;
    private static final long H = 60 * M;
    private static final long D = 24 * H;

    @Test
    void parsesUnitsCombinedInAnyCase() {
        assertEquals(30 * S, parseMillis("30s"));
        assertEquals(2 * 7 * D, parseMillis("2w"));
        // Units add up: 1d2h3m4s is 86 400 000 + 7 200 000 + 180 000 + 4 000 = 93 784 000 ms.
        assertEquals(D + 2 * H + 3 * M + 4 * S, parseMillis("1d2h3m4s"));
        // Surrounding spaces are trimmed and unit letters are case-blind.
        assertEquals(D + 12 * H, parseMillis(" 1D12H "));
    }

    @Test
    void refusesWhatIsNotALength() {
        // Long.parseLong fails on the first, multiplyExact on the second, addExact on the third.
        for (String text : new String[] {null, "", "10", "m", "1x", "1d 2h", "-5m", "0s",
                "99999999999999999999s", "16000000000000000w", "9223372036854775s9223372036854775s"}) {
            // Failure shows as a result at or below zero, not an exception. "0s" fails the same
            // way.
            assertTrue(parseMillis(text) <= 0, text);
        }
    }

    @Test
    void formatsEveryUnitOrTheTwoLargest() {
        assertEquals("0s", formatRemaining(0));
        assertEquals("0s", formatRemaining(-5 * S));
        // 999 ms is under a second and shows as 0s.
        assertEquals("0s", formatRemainingRounded(999));
        assertEquals("1d 2h 5m 3s", formatRemaining(D + 2 * H + 5 * M + 3 * S));
        // Empty units are left out: 8 days and 1 second print as 8d 1s.
        assertEquals("8d 1s", formatRemaining(8 * D + S));
        // 7 days less a second is 6d 23h 59m 59s. Only the two largest units are kept, cut rather
        // than rounded up to 7d.
        assertEquals("6d 23h", formatRemainingRounded(7 * D - S));
        // The empty hour is skipped, so the two largest units present are days and minutes.
        assertEquals("1d 5m", formatRemainingRounded(D + 5 * M + 7 * S));
    }
}
