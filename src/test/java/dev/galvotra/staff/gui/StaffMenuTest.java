/*
 * Drives the staff menus by slot clicks and checks the outcomes: a freeze, a 1h mute confirmed in
 * a dialog, lifting that mute from Bob's record, a permanent ban, punishment slots refused when
 * punishments are turned off in config, and paging past the last page.
 */
package dev.galvotra.staff.gui;

import dev.galvotra.staff.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The staff menus: freeze, mute and ban by clicks, a mute lifted from the record, and paging. */
class StaffMenuTest extends ServerTest {

    @Test
    void freezeMuteLiftAndBanByClicks() throws Exception {
        start();
        run("join Alex op", "join Bob", "Alex: /staff", "click Alex 16", "click Alex 0");
        List<String> out = run("click Alex 10", "click Alex 31", "click Alex 0", "screen Alex");
        assertSaid(out, "[Alex] [SxStaff] Froze Bob for a screenshare check.");
        assertSaid(out, "[screen Alex] open: Mute Bob for 1h?");
        // The click on the confirm dialog is what applies the mute, and Bob's next chat line is
        // held back.
        out = run("click Alex 11", "Bob: hi");
        assertSaid(out, "[Alex] [SxStaff] Muted Bob (1h).");
        assertNotSaid(out, "[chat] <Bob> hi");

        out = run("click Alex 34", "click Alex 0", "screen Alex", "click Alex 11", "Bob: hi");
        assertSaid(out, "[screen Alex] open: Unmute Bob?");
        assertSaid(out, "[Alex] [SxStaff] Unmuted Bob.");
        assertSaid(out, "[chat] <Bob> hi");
        // Bob's record still lists the mute as #1 after it has been lifted.
        assertSaid(run("screen Alex"), "0: PACKED_ICE x1 \"Mute #1\"");

        out = run("click Alex 49", "click Alex 32", "click Alex 4", "click Alex 11");
        assertSaid(out, "[Alex] [SxStaff] Banned Bob (permanent).");
        assertSaid(out, "[Bob was kicked]");
    }

    @Test
    void punishmentSlotsAreRefusedWhilePunishmentsAreOff() throws Exception {
        // The edit turns off the punishment menus in config.yml before the server starts.
        start("menus on.\n  enabled: true", "menus on.\n  enabled: false");
        List<String> out = run("join Alex op", "join Bob", "Alex: /staff", "click Alex 16", "click Alex 0",
                "click Alex 29", "click Alex 31", "screen Alex");
        assertSaid(out, "[Alex] [SxStaff] Punishments are turned off on this server.");
        // The refused clicks leave no warning behind, and the actions menu stays open.
        assertNotSaid(out, "warned");
        assertSaid(out, "[screen Alex] open: Actions: Bob");
    }

    @Test
    void nextPageOnTheLastPageKeepsThePageShownInTheTitle() throws Exception {
        start();
        List<String> out = run("join Alex op", "join Bob", "Alex: /staff", "click Alex 16", "click Alex 53", "screen Alex");
        // Bob is the only other player, so there is no page after 1 and the title stays at page 1.
        assertSaid(out, "[screen Alex] open: Players - page 1");
        assertSaid(out, "[screen Alex]   0: PLAYER_HEAD x1 \"Bob\"");
    }
}
