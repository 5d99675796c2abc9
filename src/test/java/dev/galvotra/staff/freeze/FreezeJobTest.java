/*
 * Runs the screenshare check end to end on a live server: what a frozen player may and may not do,
 * release, failing with SxStaff's ban or with a server command, timeouts, logouts and the grace
 * for a return, the chat log, the running list, staff stats and the inventory snapshot taken at
 * the freeze. Some tests change config.yml before start; one edits it on disk and then runs /ss
 * reload.
 */
package dev.galvotra.staff.freeze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.staff.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The screenshare jobs: freeze, release, fail, timeout and quit, log/list/stats, snapshot. */
class FreezeJobTest extends ServerTest {

   @Test
   void freezeHoldsThePlayerAndTellsStaffOfTheRecord() throws Exception {
      start();
      // Bob is given one note and one finished check first, so the next freeze can report both to
      // the staff member.
      run("join Alex op", "join Bob", "Alex: /note Bob alt of a cheater", "Alex: /ss Bob", "Alex: /ss release Bob");
      List<String> out = run("Alex: /ss Bob cheating");
      assertSaid(out, "[Alex] [SxStaff] Bob has 1 note(s) and 1 earlier check(s).");
      assertSaid(out, "[Alex] [SxStaff] Froze Bob for a screenshare check. Reason: cheating");
      assertSaid(out, "[Bob] [SxStaff] You are frozen for a screenshare check. Staff: Alex");
      assertSaid(out, "[Bob]  Click to join our Discord [https://discord.gg/your-invite]");
      out = run("move Bob 5 64 5", "Bob: /spawn", "screen Bob");
      assertSaid(out, "[Bob] [SxStaff] You can't move while Alex is checking you. Join https://discord.gg/your-invite");
      // The move is undone, so Bob stays at 0.5, 64.0, 0.5.
      assertSaid(out, "[stand-in] Bob is at world 0.5, 64.0, 0.5");
      assertSaid(out, "[Bob] [SxStaff] You can't use that command while Alex is checking you.");
      // The default 10m check, read moments after the freeze, shows as 9m followed by fifty-odd
      // seconds, so only the prefix 9m 5 is matched.
      assertSaid(out, "title: FROZEN / Join our Discord: https://discord.gg/your-invite | Time left: 9m 5");
      assertSaid(out, "boss bar: Screenshare check by Alex | Time left: 9m 5");
      assertSaid(out, "[screen Bob]   Reason: cheating");
      assertSaid(out, "walk speed 0.0, fly speed 0.0, invulnerable");
      assertSaid(out, "effects: [JUMP_BOOST 128, SLOWNESS 255]");
      // /msg is not among the commands blocked while frozen, unlike /spawn.
      assertNotSaid(run("Bob: /msg Alex hi"), "can't use that command");
   }

   @Test
   void releaseFreesThePlayerAndIsRecordedAsPassed() throws Exception {
      start();
      run("join Alex op", "join Bob", "Alex: /ss Bob");
      List<String> out = run("Alex: /ss release Bob", "screen Bob", "move Bob 5 64 5", "Alex: /ss history Bob");
      assertSaid(out, "[Bob] [SxStaff] The screenshare check is over. You are free to go.");
      assertSaid(out, "[Alex] [SxStaff] Released Bob.");
      // Release puts back the game's default walk speed of 0.2 and fly speed of 0.1.
      assertSaid(out, "walk speed 0.2, fly speed 0.1");
      assertNotSaid(out, "effects:");
      // Moves are accepted again once the check is over.
      assertSaid(out, "[stand-in] Bob is at world 5.0, 64.0, 5.0");
      assertSaid(out, "[Alex] [SxStaff] Checks on Bob: 1, newest first");
      assertSaid(out, "[Alex]  - passed ");
   }

   @Test
   void failBansThroughSxStaffOrTheBanCommand() throws Exception {
      start();
      run("join Alex op", "join Bob", "join Carl", "Alex: /ss Bob", "Alex: /ss Carl");
      List<String> out = run("Alex: /ss fail Bob hacks");
      assertSaid(out, "[Bob was kicked]");
      assertSaid(out, "  Reason: hacks");
      assertSaid(out, "[Alex] [SxStaff] Failed the check of Bob. Reason: hacks");
      out = run("join Bob");
      assertSaid(out, "[Bob could not join]");
      // With built-in punishments on, the fail writes SxStaff's first ban record.
      assertSaid(out, "  Ban #1");

      Path config = dataFile("config.yml").toPath();
      Files.writeString(config, Files.readString(config)
            .replace("use-built-in-punishments: true", "use-built-in-punishments: false"));
      out = run("/ss reload", "Alex: /ss fail Carl hacks", "join Carl");
      // The plugin runs the configured server command instead, here minecraft:ban with the target
      // and the reason.
      assertSaid(out, "[SxStaff] Screenshare punishment for Carl: minecraft:ban Carl hacks");
      assertSaid(out, "[Carl was kicked]");
      assertSaid(out, "[Carl could not join]");
      // No second SxStaff ban record is made; the ban lives only in the server's own ban list.
      assertNotSaid(out, "Ban #2");
      assertTrue(server.getOfflinePlayer("Carl").isBanned());
   }

   @Test
   void timeoutAndQuitEndTheCheckAndAReturnResumesIt() throws Exception {
      // The check is cut from 10m to 4s and the rejoin grace from 5m to 3s, so both can run out
      // within the test.
      start("duration: 10m", "duration: 4s", "rejoin-grace: 5m", "rejoin-grace: 3s");
      run("join Alex op", "join Bob", "join Carl", "join Dan", "Alex: /ss Bob", "Alex: /ss Carl", "Alex: /ss Dan",
            "quit Carl", "quit Dan", "wait 1.5");
      List<String> out = run("join Dan", "Alex: /ss list");
      // Dan returns 1.5s after quitting, within the 3s grace, so his check resumes.
      assertSaid(out, "[Dan] [SxStaff] Your screenshare check continues. Staff: Alex");
      // Four seconds less the moments Dan was online; with the time away counted it would be 2s.
      assertSaid(out, "[Alex]  - Dan by Alex, 3s left");
      // After 4 more seconds Bob's check has passed its deadline. Carl has by then been away about
      // 5.5s, more than the 3s grace, so his quit is final.
      out = run("wait 4", "Alex: /ss history Bob", "Alex: /ss history Carl", "join Carl");
      assertSaid(out, "[Alex]  - timed out ");
      assertSaid(out, "[Alex]  - logged out ");
      assertSaid(out, "[Alex]    → Logged out during a screenshare check");
      // A check ended by logging out leads to a ban, so Carl is refused.
      assertSaid(out, "[Carl could not join]");
   }

   @Test
   void logListAndStatsShowWhatHappened() throws Exception {
      start();
      // The /login line carries a password and is expected never to reach the log.
      run("join Alex op", "join Bob", "join Carl", "Bob: hello there", "Bob: /spawn now", "Bob: /login secret");
      List<String> out = run("Alex: /ss log Bob");
      // Only the chat line and /spawn now were kept, so the log holds two lines.
      assertSaid(out, "[Alex] [SxStaff] Last 2 lines from Bob, oldest first:");
      assertSaid(out, " hello there");
      assertSaid(out, " [cmd] /spawn now");
      assertNotSaid(out, "secret");
      out = run("Alex: /ss Bob", "Alex: /ss fail Bob", "Alex: /ss Carl", "Alex: /ss list");
      // Bob's check ended with the fail, so only Carl's is still running.
      assertSaid(out, "[Alex] [SxStaff] Checks running now: 1");
      assertSaid(out, "[Alex]  - Carl by Alex, 9m 5");
      out = run("Alex: /ss release Carl", "/staff stats");
      // Two checks have ended: Bob's failed and Carl's released.
      assertSaid(out, "[console] [SxStaff] Last 7 day(s): 2 check(s) ended");
      // Both checks ended within a second of starting, so the average rounds to 0s.
      assertSaid(out, "[console]  - Alex: 2 checks, 1 not passed, average 0s");
   }

   @Test
   void snapshotShowsTheItemsHeldAtTheFreezeReadOnly() throws Exception {
      start();
      // The stick is given after the freeze, so the snapshot must leave it out.
      run("join Alex op", "join Bob", "give Bob diamond 3", "Alex: /ss Bob", "give Bob stick");
      List<String> out = run("Alex: /ss snapshot Bob", "screen Alex", "click Alex 0");
      assertSaid(out, "[screen Alex] open: Snapshot: Bob");
      assertSaid(out, "[screen Alex]   0: DIAMOND x3");
      assertNotSaid(out, "STICK");
      // A click on a snapshot is refused and undone.
      assertSaid(out, "[Alex] [SxStaff] Snapshots cannot be changed.");
      assertSaid(out, "[stand-in] Alex's click was undone");
   }
}
