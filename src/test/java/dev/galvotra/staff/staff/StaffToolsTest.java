/*
 * Runs vanish, /spec, staff chat and the command and sign spies through the scripted server. It
 * checks what each player, the console and public chat receive. Players get op or named
 * permissions as they join, and screen lines report a player's view, game mode and position.
 */
package dev.galvotra.staff.staff;

import dev.galvotra.staff.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Vanish, spectator mode, staff chat and the spies, driven through the stand-in. */
class StaffToolsTest extends ServerTest {

    @Test
    void vanishHidesFromPlayersWithoutSeeAndSurvivesRejoin() throws Exception {
        start();
        // Cat holds sxstaff.vanish.see, so Cat is told of the vanish and still sees Alex, while
        // Bob does not.
        List<String> out = run("join Alex op", "join Bob", "join Cat sxstaff.vanish.see", "Alex: /vanish",
                "screen Bob", "screen Cat", "pickup Alex diamond", "target Alex");
        assertSaid(out, "[Cat] [SxStaff] Alex vanished.");
        assertSaid(out, "[screen Bob] cannot see: [Alex]");
        assertNotSaid(out, "[screen Cat] cannot see");
        // A vanished player picks up no items and is not targeted by mobs.
        assertSaid(out, "[stand-in] Alex did not pick up DIAMOND");
        assertSaid(out, "[stand-in] the mob leaves Alex alone");
        // Vanish lasts across quit and rejoin: Alex comes back hidden, still cannot pick up items,
        // and Cat is told.
        out = run("quit Alex", "join Alex op", "screen Bob", "pickup Alex diamond");
        assertSaid(out, "[Cat] [SxStaff] Alex joined vanished.");
        assertSaid(out, "[screen Bob] cannot see: [Alex]");
        assertSaid(out, "[stand-in] Alex did not pick up DIAMOND");
    }

    @Test
    void specGoesBackToTheStartAndIsUndoneOnRejoin() throws Exception {
        start();
        // /spec starts at 3 64 4, the move to 9 70 9 happens in spectator mode, and the second
        // /spec returns Alex to where it began.
        List<String> out = run("join Alex op", "move Alex 3 64 4", "Alex: /spec", "move Alex 9 70 9", "screen Alex",
                "Alex: /spec", "screen Alex");
        assertSaid(out, "[screen Alex] SPECTATOR at world 9.0, 70.0, 9.0");
        assertSaid(out, "[screen Alex] SURVIVAL at world 3.0, 64.0, 4.0");
        // Alex quits while spectating Bob. On rejoin Alex is put back at 3 64 4 in survival, not
        // left at Bob's spot.
        out = run("join Bob", "move Bob 20 64 20", "Alex: /spec Bob", "quit Alex", "join Alex op", "screen Alex");
        assertSaid(out, "[Alex] [SxStaff] You were put back where you left spectator mode.");
        assertSaid(out, "[screen Alex] SURVIVAL at world 3.0, 64.0, 4.0");
    }

    @Test
    void staffChatAndSpiesReachOnlyStaffWhoWatch() throws Exception {
        start();
        // Eve holds both spy permissions but never turns the spies on, so Eve gets nothing. Only
        // Alex toggles them.
        List<String> out = run("join Alex op", "join Eve sxstaff.cmdspy,sxstaff.signspy", "join Bob",
                "Alex: /sc hello team", "Alex: /sc", "Alex: secret plan", "Alex: /sc", "Alex: back",
                "Alex: /cmdspy", "Alex: /signspy", "Bob: /spawn", "Bob: /login hunter2", "sign Bob griefed|here");
        // /sc with text sends once, while /sc alone toggles. So 'secret plan' goes to staff rather
        // than chat, and after the second /sc 'back' goes to chat.
        assertSaid(out, "[Alex] [Staff] Alex: hello team");
        assertSaid(out, "[console] [Staff] Alex: secret plan");
        assertNotSaid(out, "[chat] <Alex> secret plan");
        assertSaid(out, "[chat] <Alex> back");
        assertNotSaid(out, "[Bob] [Staff]");
        assertSaid(out, "[Alex] [Spy] Bob: /spawn");
        // Sign lines are joined with ' | '. Bob never moved, so he stands at the spawn 0.5, 64,
        // 0.5, which floors to block 0, 64, 0.
        assertSaid(out, "[Alex] [Sign] Bob at world 0, 64, 0: griefed | here");
        // The /login line and its argument must not reach the spy's output.
        assertNotSaid(out, "hunter2");
        assertNotSaid(out, "[Eve]");
    }
}
