/*
 * Tests FrozenPlayer's time arithmetic directly, without a server. A deadline of 0 means no limit
 * and an offlineSince of 0 means the player is online. The tests cover remaining time, expiry,
 * when a quit becomes final, and resuming after time away.
 */
package dev.galvotra.staff.freeze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The time rules of a check: what is left, when it runs out, when a quit is final, the resume. */
class FrozenPlayerTest {

   private static FrozenPlayer check(long deadline, long offlineSince) {
      // Only the deadline and the offline start vary; the other fields are fixed filler.
      return new FrozenPlayer(UUID.randomUUID(), "Bob", null, "console", "", 0L, deadline, offlineSince);
   }

   @Test
   void remainingAndExpiry() {
      // With no deadline, the time left is Long.MAX_VALUE and the check never expires.
      assertEquals(Long.MAX_VALUE, check(0L, 0L).remaining(5000L));
      assertFalse(check(0L, 0L).isExpired(Long.MAX_VALUE));
      // Time left is the deadline less now: 60000 - 59999 = 1. The check expires when now reaches
      // the deadline, and past it the time left is clamped to 0.
      assertEquals(1L, check(60000L, 0L).remaining(59999L));
      assertFalse(check(60000L, 0L).isExpired(59999L));
      assertTrue(check(60000L, 0L).isExpired(60000L));
      assertEquals(0L, check(60000L, 0L).remaining(70000L));
   }

   @Test
   void abandonAndResumeAfterOffline() {
      // An online player never counts as having left for good.
      assertFalse(check(60000L, 0L).hasAbandoned(Long.MAX_VALUE, 30000L));
      // A quit is final once the time away reaches the grace: 30999 - 1000 = 29999 is short of
      // 30000, while 31000 - 1000 = 30000 is not.
      assertFalse(check(60000L, 1000L).hasAbandoned(30999L, 30000L));
      assertTrue(check(60000L, 1000L).hasAbandoned(31000L, 30000L));

      // Resuming moves the deadline on by the time away: offline from 10000 to 25000 is 15000, and
      // 60000 + 15000 = 75000.
      FrozenPlayer resumed = check(60000L, 10000L).resumeAfterOffline(25000L);
      assertEquals(75000L, resumed.deadline());
      assertFalse(resumed.isOffline());
      FrozenPlayer unlimited = check(0L, 10000L).resumeAfterOffline(25000L);
      assertFalse(unlimited.hasDeadline() || unlimited.isOffline());
      // A player who was online keeps the same deadline.
      assertEquals(60000L, check(60000L, 0L).resumeAfterOffline(25000L).deadline());
   }
}
