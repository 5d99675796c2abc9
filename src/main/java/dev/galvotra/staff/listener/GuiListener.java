package dev.galvotra.staff.listener;

import dev.galvotra.staff.gui.Menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Drives the staff menus: a click in a menu is handed to the {@link Menu} that drew it, and no
 * item can be taken from or put into a menu.
 *
 * <p>Both handlers run at {@link EventPriority#HIGHEST} and do not skip cancelled events: a menu
 * click or drag is always cancelled, whatever earlier handlers decided.
 */
public final class GuiListener implements Listener {

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onClick(InventoryClickEvent event) {
    if (event.getView().getTopInventory().getHolder() instanceof Menu menu) {
      // The whole view is cancelled, the viewer's own inventory too, since a shift-click there
      // would move items into the menu. Every raw slot is handed on; each menu ignores the ones
      // that are not its own.
      event.setCancelled(true);
      menu.onClick(event);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onDrag(InventoryDragEvent event) {
    if (event.getView().getTopInventory().getHolder() instanceof Menu) {
      event.setCancelled(true);
    }
  }
}
