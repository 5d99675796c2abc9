/*
 * Runs the punishment commands on a live server: bans and tempbans that refuse logins until they
 * run out or are lifted, mutes that block chat and some commands, kicks, a third warning turning
 * into a ban, the list views, how arguments are split into target, length and reason, and tab
 * completion.
 */
package dev.galvotra.staff.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvotra.staff.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The punishment commands: ban, tempban, unban, mute, unmute, kick, warn, the views, argument parsing, completion. */
class PunishCommandTest extends ServerTest {

  @Test
  void banRefusesTheLoginTempbanExpiresUnbanLetsIn() throws Exception {
    start();
    run("join Alex op", "join Bob", "join Carl");
    List<String> out = run("Alex: /ban Bob", "join Bob");
    // A ban on an online player kicks him at once, and his next join is refused.
    assertSaid(out, "[Bob was kicked]");
    assertSaid(out, "[Bob could not join]");
    assertSaid(out, "Reason: Breaking the server rules");
    out = run("Alex: /tempban Carl 2s spam", "join Carl");
    assertSaid(out, "[Carl could not join]");
    assertSaid(out, "Reason: spam");
    // Waiting two seconds lets the 2s tempban run out, so Carl's next join succeeds.
    assertSaid(run("wait 2", "join Carl"), "[broadcast] Carl joined the game");
    out = run("Alex: /unban Bob", "join Bob");
    assertSaid(out, "[Alex] [SxStaff] Unbanned Bob.");
    assertSaid(out, "[broadcast] Bob joined the game");
  }

  @Test
  void muteBlocksChatAndMutedCommandsUntilUnmuteAndKickShowsTheScreen() throws Exception {
    start();
    run("join Alex op", "join Bob", "Alex: /mute Bob");
    List<String> out = run("Bob: hi", "Bob: /msg Alex hi");
    assertNotSaid(out, "[chat] <Bob> hi");
    // /msg is blocked by the mute itself, so the server never reports it as an unknown command.
    assertNotSaid(out, "Unknown command");
    // The chat line and the /msg each get the mute message once.
    assertEquals(2, out.stream().filter(l -> l.startsWith("[Bob] [SxStaff] You are muted by Alex (permanent)")).count());
    out = run("Alex: /unmute Bob", "Bob: hi");
    assertSaid(out, "[Bob] [SxStaff] You are no longer muted.");
    assertSaid(out, "[chat] <Bob> hi");
    out = run("Alex: /kick Bob go away");
    assertSaid(out, "[Bob was kicked]");
    assertSaid(out, "You were kicked from this server.");
    assertSaid(out, "Reason: go away");
  }

  @Test
  void thirdWarningBansAndTheViewsListIt() throws Exception {
    start();
    List<String> out = run("join Alex op", "join Bob", "Alex: /warn Bob a", "Alex: /warn Bob b", "Alex: /warn Bob c");
    assertSaid(out, "[Alex] [SxStaff] Bob reached 3 warnings and was banned (1d).");
    assertSaid(out, "[Bob was kicked]");
    out = run("Alex: /banlist", "Alex: /punishments Bob");
    assertSaid(out, "Active bans (1):");
    // The ban is #4 because the three warnings took ids 1 to 3. A 1d ban read moments later has
    // 23h 59m and some seconds left, and the view shows only the two largest units.
    assertSaid(out, "#4 Bob by Alex, 23h 59m left: Reached 3 warnings (last: c)");
    assertSaid(out, "Punishments of Bob (4):");
    // All three warnings still count after the automatic ban.
    assertSaid(out, "Warnings that still count: 3");
  }

  @Test
  void argumentsAreReadAsDurationReasonAndTarget() throws Exception {
    start();
    run("join Alex op", "join Bob", "join Carl sxstaff.punish.exempt");
    List<String> out = run("Alex: /tempban Bob 5x", "Alex: /tempban Bob 0s", "Alex: /ban Carl", "Alex: /mute Alex");
    // 5x fails the duration pattern and parses to -1, while 0s parses to 0; both are read as not a
    // length.
    assertSaid(out, "Not a length: 5x.");
    assertSaid(out, "Not a length: 0s.");
    assertSaid(out, "[Alex] [SxStaff] Carl cannot be punished.");
    assertSaid(out, "[Alex] [SxStaff] You cannot punish yourself.");
    // None of the four refused commands announces anything to the server.
    assertNotSaid(out, "[broadcast]");
    // Without a length, every word after the name belongs to the reason.
    assertSaid(run("Alex: /ban Bob griefing again"), "Banned Bob (permanent). Reason: griefing again");
  }

  @Test
  void completesNamesAndDurations() throws Exception {
    start();
    run("join Alex op", "join Bob", "join Bea");
    // The lowercase b matches both Bob and Bea.
    assertEquals(List.of("[tab Alex] Bob, Bea"), run("tab Alex /tempban b"));
    // Only suggested lengths that begin with the typed 1 are offered, in this order.
    assertEquals(List.of("[tab Alex] 10m, 1h, 12h, 1d"), run("tab Alex /tempban Bob 1"));
  }
}
