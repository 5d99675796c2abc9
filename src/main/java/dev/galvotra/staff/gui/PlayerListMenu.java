/*
 * Shows a paged six-row chest menu of online players' heads and opens the actions menu for the one
 * clicked. redraw rebuilds the slot-to-id map on every draw, so clicks resolve only against the
 * heads currently shown, and it clamps the page when the player count shrinks. Paging changes the
 * page field and reopens the menu a tick later.
 */
package dev.galvotra.staff.gui;

import dev.galvotra.staff.config.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Paged heads of online players, frozen ones marked and listed first. */
public final class PlayerListMenu extends Menu {

    /**
     * Heads fill the first five rows, slots 0 to 44; the bottom row holds previous, back and next
     * at its left, middle and right.
     */
    private static final int SLOTS_PER_PAGE = 45;
    private static final int SLOT_PREVIOUS = 45;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 53;

    /**
     * Maps a slot index to the player drawn there; it is cleared at the start of each redraw, so a
     * slot never points at a player from an earlier page.
     */
    private final Map<Integer, UUID> bySlot = new HashMap<>();
    private int page;

    PlayerListMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, 6);
    }

    @Override
    protected String title() {
        return gui.messages().render("gui.players-title", Messages.of("page", String.valueOf(page + 1)));
    }

    @Override
    protected void redraw() {
        bySlot.clear();
        Messages messages = gui.messages();
        List<Player> players = visiblePlayers();

        // Ceiling division with at least one page: 0 players give 1 page, 45 give 1, and 46 give
        // (46 + 44) / 45 = 2.
        int pages = Math.max(1, (players.size() + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE);
        // If players left since the last draw, the page is pulled back to the last one that
        // exists, which also bounds clicks on next.
        if (page >= pages) {
            page = pages - 1;
        }

        int first = page * SLOTS_PER_PAGE;
        for (int index = 0; index < SLOTS_PER_PAGE && first + index < players.size(); index++) {
            Player subject = players.get(first + index);
            boolean frozen = gui.freezes().isFrozen(subject.getUniqueId());
            boolean hidden = gui.vanish().isVanished(subject.getUniqueId());

            set(index, head(subject,
                    messages.raw(frozen ? "gui.player-frozen" : "gui.player"),
                    messages.rawList("gui.player-lore"),
                    Messages.of("player", subject.getName()),
                    Messages.of("world", subject.getWorld().getName()),
                    Messages.of("health", String.valueOf(Math.round(subject.getHealth()))),
                    Messages.of("gamemode", subject.getGameMode().name().toLowerCase(Locale.ROOT)),
                    Messages.of("ping", String.valueOf(subject.getPing())),
                    messages.fragment("state", frozen ? "gui.state-frozen"
                            : hidden ? "gui.state-vanished" : "gui.state-normal")));
            bySlot.put(index, subject.getUniqueId());
        }

        if (page > 0) {
            set(SLOT_PREVIOUS, icon(Material.ARROW, messages.raw("gui.previous"), List.of()));
        }
        if (page < pages - 1) {
            set(SLOT_NEXT, icon(Material.ARROW, messages.raw("gui.next"), List.of()));
        }
        set(SLOT_BACK, icon(Material.BARRIER, messages.raw("gui.back"), List.of()));
        fill(Material.GRAY_STAINED_GLASS_PANE);
    }

    /**
     * Online players other than the viewer; vanished ones only for viewers with
     * {@code sxstaff.vanish.see}. Frozen players come first, then by name.
     */
    private List<Player> visiblePlayers() {
        boolean seesHidden = viewer.hasPermission("sxstaff.vanish.see");
        List<Player> players = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(viewer.getUniqueId())) {
                continue;
            }
            if (!seesHidden && gui.vanish().isVanished(online.getUniqueId())) {
                continue;
            }
            players.add(online);
        }
        // false sorts before true, so negating isFrozen puts frozen players first; ties are broken
        // by the lowercased name.
        players.sort(Comparator
                .comparing((Player player) -> !gui.freezes().isFrozen(player.getUniqueId()))
                .thenComparing(player -> player.getName().toLowerCase(Locale.ROOT)));
        return players;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        switch (slot) {
            case SLOT_PREVIOUS -> {
                if (page > 0) {
                    page--;
                    reopen();
                }
            }
            // page is raised without a bound check; redraw clamps it, so a click here on the last
            // page ends up on that page again.
            case SLOT_NEXT -> {
                page++;
                reopen();
            }
            case SLOT_BACK -> gui.openToolbox(viewer);
            default -> {
                // Any other slot resolves through bySlot; filler and the viewer's own inventory
                // slots have no entry and are ignored.
                UUID subjectId = bySlot.get(slot);
                if (subjectId == null) {
                    return;
                }
                Player subject = Bukkit.getPlayer(subjectId);
                // If the clicked player has gone offline, the list is redrawn without them.
                if (subject == null) {
                    refresh();
                    return;
                }
                gui.openActions(viewer, subject);
            }
        }
    }

    /**
     * Runs open() one tick later while the viewer is still online, so the menu is built again with
     * the new page, which title() also shows.
     */
    private void reopen() {
        gui.scheduler().forPlayerLater(viewer, () -> {
            if (viewer.isOnline()) {
                open();
            }
        }, 1L);
    }
}
