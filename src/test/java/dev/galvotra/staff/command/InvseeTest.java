/*
 * Checks that /invsee and /ecsee let a viewer without sxstaff.invsee.edit only look, undoing every
 * click they make, while a viewer who has it can move items.
 */
package dev.galvotra.staff.command;

import static java.util.Collections.frequency;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvotra.staff.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /invsee and /ecsee: read-only without sxstaff.invsee.edit, editable with it. */
class InvseeTest extends ServerTest {

  @Test
  void onlyViewersWithTheEditPermissionMoveItems() throws Exception {
    start();
    List<String> out = run("join Alex sxstaff.invsee", "join Eve sxstaff.invsee,sxstaff.invsee.edit",
        "join Bob", "give Bob diamond", "Alex: /invsee Bob", "click Alex 0", "Eve: /invsee Bob",
        "click Eve 0", "Eve: /ecsee Bob", "click Eve 27", "Alex: /ecsee Bob", "click Alex 0", "screen Alex");
    assertSaid(out, "[Alex] [SxStaff] You can only look at this inventory.");
    // Alex makes one click in each view, and both are undone.
    assertEquals(2, frequency(out, "[stand-in] Alex's click was undone"));
    // Eve's two clicks carry the diamond out of Bob's inventory and into his ender chest, where
    // Alex later sees it at slot 0.
    assertEquals(2, frequency(out, "[stand-in] Eve moved DIAMOND"));
    assertSaid(out, "[screen Alex] open: Bob's ender chest");
    assertSaid(out, "[screen Alex]   0: DIAMOND x1");
  }
}
