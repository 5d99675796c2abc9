/*
 * Immutable record of one check. A deadline of 0 means no time limit, and an offlineSince of 0
 * means the player is online. The three mark and resume methods each return a new record rather
 * than changing this one.
 */
package dev.galvotra.staff.freeze;

import java.util.UUID;

public record FrozenPlayer(
   UUID playerId,
   String playerName,
   UUID staffId,
   String staffName,
   String reason,
   long frozenAt,
   long deadline,
   long offlineSince
) {

   public boolean hasDeadline() {
      return this.deadline > 0L;
   }

   public boolean isOffline() {
      return this.offlineSince > 0L;
   }

   /**
    * Returns Long.MAX_VALUE when there is no deadline, and otherwise never drops below 0.
    */
   public long remaining(long now) {
      return this.hasDeadline() ? Math.max(0L, this.deadline - now) : Long.MAX_VALUE;
   }

   public boolean isExpired(long now) {
      return this.hasDeadline() && now >= this.deadline;
   }

   /**
    * Example: offlineSince 10000 with a grace of 60000 counts as abandoned once now reaches 70000.
    */
   public boolean hasAbandoned(long now, long graceMillis) {
      return this.isOffline() && now - this.offlineSince >= graceMillis;
   }

   public FrozenPlayer markOffline(long now) {
      return new FrozenPlayer(this.playerId, this.playerName, this.staffId, this.staffName, this.reason, this.frozenAt, this.deadline, now);
   }

   public FrozenPlayer markOnline() {
      return new FrozenPlayer(this.playerId, this.playerName, this.staffId, this.staffName, this.reason, this.frozenAt, this.deadline, 0L);
   }

   /**
    * Example: deadline 300000, offline since 100000 and a rejoin at 160000 give awayFor 60000 and
    * a new deadline of 360000.
    */
   public FrozenPlayer resumeAfterOffline(long now) {
      if (this.isOffline() && this.hasDeadline()) {
         // Time spent offline does not count against the deadline
         long awayFor = now - this.offlineSince;
         return new FrozenPlayer(this.playerId, this.playerName, this.staffId, this.staffName, this.reason, this.frozenAt, this.deadline + awayFor, 0L);
      } else {
         return this.markOnline();
      }
   }
}
