package dev.galvotra.staff.gui;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.util.Durations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Picks how long a punishment lasts, from the lengths the config offers. */
final class LengthMenu extends Menu {

    private final String question;
    private final LongConsumer onChosen;
    private final Runnable onBack;
    /** Length in millis by slot, 0 for permanent; rebuilt on every redraw. */
    private final Map<Integer, Long> bySlot = new HashMap<>();
    private int backSlot;

    LengthMenu(GuiManager gui, Player viewer, String question, LongConsumer onChosen, Runnable onBack) {
        // Enough rows for the configured lengths plus a bottom row for back, at most six in all.
        super(gui, viewer, Math.min(6, (gui.punishments().menuLengths().size() + 8) / 9 + 1));
        this.question = question;
        this.onChosen = onChosen;
        this.onBack = onBack;
    }

    @Override
    protected String title() {
        return question;
    }

    @Override
    protected void redraw() {
        bySlot.clear();
        Messages messages = gui.messages();
        // Back sits in the middle of the bottom row; the lengths fill the rows above it, and any
        // past them have no room and are left out.
        backSlot = getInventory().getSize() - 5;
        int slot = 0;
        for (String entry : gui.punishments().menuLengths()) {
            if (slot >= backSlot - 4) {
                break;
            }
            boolean permanent = entry.equalsIgnoreCase("permanent");
            long millis = permanent ? 0L : Durations.parseMillis(entry);
            if (!permanent && millis <= 0L) {
                continue; // not a duration
            }
            set(slot, icon(Material.CLOCK, messages.raw("gui.length"), messages.rawList("gui.length-lore"),
                    Messages.of("time", permanent ? messages.raw("punish.permanent")
                            : Durations.formatRemaining(millis))));
            bySlot.put(slot, millis);
            slot++;
        }
        set(backSlot, icon(Material.BARRIER, messages.raw("gui.back"), List.of()));
        fill(Material.GRAY_STAINED_GLASS_PANE);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot == backSlot) {
            onBack.run();
            return;
        }
        Long millis = bySlot.get(slot);
        if (millis != null) {
            onChosen.accept(millis);
        }
    }
}
