package dev.galvotra.staff.listener;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.freeze.SnapshotView;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Keeps the invsee features read-only unless the viewer holds
 * {@code sxstaff.invsee.edit}.
 *
 * <p>Two surfaces are guarded:
 * <ul>
 *   <li>a {@link SnapshotView} is <em>always</em> read-only, regardless of
 *       permission;</li>
 *   <li>a view of another live player's real inventory is editable only with
 *       the edit node.</li>
 * </ul>
 */
public final class InvseeListener implements Listener {
  private final Messages messages;

  public InvseeListener(Messages messages) {
    this.messages = messages;
  }

  /**
   * HIGHEST, and cancelled events are not skipped: a snapshot click is always cancelled, whatever
   * earlier handlers decided.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onSnapshotClick(InventoryClickEvent event) {
    if (!isSnapshot(event.getView().getTopInventory())) {
      return;
    }
    // A message goes out only when this handler is the one refusing the click, so an
    // already-cancelled click sends no second notice.
    boolean alreadyRefused = event.isCancelled();
    event.setCancelled(true);
    if (!alreadyRefused && event.getWhoClicked() instanceof Player viewer) {
      messages.send(viewer, "snapshot.read-only");
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onSnapshotDrag(InventoryDragEvent event) {
    // Any drag over a snapshot view is cancelled, whichever slots it covers, and no message is
    // sent.
    if (isSnapshot(event.getView().getTopInventory())) {
      event.setCancelled(true);
    }
  }

  /**
   * Snapshot views never pass the owner check below, because their holder is a SnapshotView rather
   * than a Player. The HIGHEST handlers cover them.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onClick(InventoryClickEvent event) {
    if (!(event.getWhoClicked() instanceof Player viewer)) {
      return;
    }
    Player owner = ownerOf(event.getView().getTopInventory());
    if (owner == null || owner.getUniqueId().equals(viewer.getUniqueId())) {
      return; // not a view of another player's inventory — leave alone
    }
    if (viewer.hasPermission("sxstaff.invsee.edit")) {
      return; // the viewer may edit the live inventory
    }
    event.setCancelled(true);
    messages.send(viewer, "invsee.read-only");
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDrag(InventoryDragEvent event) {
    if (!(event.getWhoClicked() instanceof Player viewer)) {
      return;
    }
    Player owner = ownerOf(event.getView().getTopInventory());
    if (owner == null || owner.getUniqueId().equals(viewer.getUniqueId())) {
      return;
    }
    if (viewer.hasPermission("sxstaff.invsee.edit")) {
      return;
    }
    // Only a drag that lands in the top (target) inventory is a read-only breach.
    int topSize = event.getView().getTopInventory().getSize();
    for (int slot : event.getRawSlots()) {
      if (slot < topSize) {
        event.setCancelled(true);
        return;
      }
    }
  }

  private boolean isSnapshot(Inventory inventory) {
    return inventory != null && inventory.getHolder() instanceof SnapshotView;
  }

  /** The player whose real inventory the open view edits, or {@code null}. */
  private Player ownerOf(Inventory inventory) {
    if (inventory == null) {
      return null;
    }
    InventoryHolder holder = inventory.getHolder();
    // Only player holders count. Any other holder yields null and the view is left alone.
    return holder instanceof Player player ? player : null;
  }
}
