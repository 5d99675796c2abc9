package dev.galvotra.staff.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** A yes/no question; the staged action runs only on yes. */
final class ConfirmMenu extends Menu {

    private static final int SLOT_YES = 11;
    private static final int SLOT_NO = 15;

    private final String question;
    private final List<String> loreTemplates;
    private final Runnable onYes;
    private final Runnable onNo;

    ConfirmMenu(GuiManager gui, Player viewer, String question, List<String> loreTemplates,
                Runnable onYes, Runnable onNo) {
        super(gui, viewer, 3);
        this.question = question;
        this.loreTemplates = loreTemplates;
        this.onYes = onYes;
        this.onNo = onNo;
    }

    @Override
    protected String title() {
        return question;
    }

    @Override
    protected void redraw() {
        set(SLOT_YES, icon(Material.LIME_WOOL, gui.messages().raw("gui.confirm-yes"), loreTemplates));
        set(SLOT_NO, icon(Material.RED_WOOL, gui.messages().raw("gui.confirm-no"), List.of()));
        fill(Material.GRAY_STAINED_GLASS_PANE);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Closed before the action runs, so a second click on yes lands on no screen and the
        // action cannot run twice; the action opens whatever comes next.
        switch (event.getRawSlot()) {
            case SLOT_YES -> {
                viewer.closeInventory();
                onYes.run();
            }
            case SLOT_NO -> {
                viewer.closeInventory();
                onNo.run();
            }
            default -> {
                // ignored
            }
        }
    }
}
