// Stand-in for the Bukkit API: a click on a slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public final class InventoryClickEvent extends CancellableEvent {

    private final InventoryView view;
    private final HumanEntity who;
    private final int rawSlot;
    private final boolean rightClick;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, boolean rightClick) {
        this.view = view;
        this.who = who;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
