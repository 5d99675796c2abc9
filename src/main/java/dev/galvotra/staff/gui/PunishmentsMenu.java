/*
 * Shows one player's punishment history, newest first, and lets staff lift an active ban or mute
 * from it. redraw places up to 45 entries and records in bySlot which punishment id sits in each
 * slot. onClick reads that map back and re-finds the entry by id. Only an active entry is passed
 * to lift, which asks for confirmation. Both answers to the confirmation reopen this menu, so the
 * list is rebuilt from current data.
 */
package dev.galvotra.staff.gui;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.punish.Punishment;
import dev.galvotra.staff.punish.PunishmentType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import static dev.galvotra.staff.config.Messages.of;

/**
 * The punishment record of one player — every warning, kick, mute and ban on the
 * books. Active punishments carry a lift.
 */
final class PunishmentsMenu extends Menu {

    /**
     * Day, abbreviated month and 24-hour time in the server's default zone; the year is not shown.
     */
    private static final DateTimeFormatter WHEN =
        DateTimeFormatter.ofPattern("dd MMM HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Only the first 45 entries after sorting are drawn; older ones are left out of the menu.
     */
    private static final int PAGE_SIZE = 45;
    private static final int SLOT_BACK = 49;

    private final UUID subjectId;
    private final String subjectName;
    /**
     * Maps a slot index to the id of the punishment drawn there; it is cleared and refilled on
     * each redraw, so clicks resolve against what is currently shown.
     */
    private final Map<Integer, Long> bySlot = new HashMap<>();

    PunishmentsMenu(GuiManager gui, Player viewer, UUID subjectId, String subjectName) {
        super(gui, viewer, 6);
        this.subjectId = subjectId;
        this.subjectName = subjectName;
    }

    @Override
    protected String title() {
        return gui.messages().render("gui.punishments-title", of("player", subjectName));
    }

    @Override
    protected void redraw() {
        Messages messages = gui.messages();
        bySlot.clear();

        // Sorted on a copy so the list returned by historyFor is not reordered; the comparator
        // puts the larger createdAt first, so the newest entry lands in slot 0.
        List<Punishment> history = new ArrayList<>(gui.punishments().historyFor(subjectId));
        history.sort((first, second) -> Long.compare(second.createdAt(), first.createdAt()));

        int slot = 0;
        for (Punishment punishment : history) {
            if (slot >= PAGE_SIZE) {
                break;
            }
            set(slot, describe(punishment));
            bySlot.put(slot, punishment.id());
            slot++;
        }

        if (history.isEmpty()) {
            set(22, icon(Material.PAPER, messages.raw("gui.punishments-none"), List.of(),
                of("player", subjectName)));
        }

        set(SLOT_BACK, icon(Material.BARRIER, messages.raw("gui.back"), List.of()));

        fill(Material.GRAY_STAINED_GLASS_PANE);
    }

    private ItemStack describe(Punishment punishment) {
        Messages messages = gui.messages();
        // Activity is judged once against the current time and drives the icon, the lore choice
        // and the state label together.
        boolean active = punishment.isActive(System.currentTimeMillis());
        Material icon = switch (punishment.type()) {
            case WARN -> Material.PAPER;
            case MUTE -> active ? Material.BLUE_ICE : Material.PACKED_ICE;
            case KICK -> Material.LEATHER_BOOTS;
            case BAN  -> active ? Material.REDSTONE_BLOCK : Material.REDSTONE;
        };

        // Active punishments get lore with the lift prompt.
        List<String> lore = messages.rawList(active ? "gui.punishment-lore-active"
                                                  : "gui.punishment-lore");
        // Type and state are passed as message fragments looked up by key; the other placeholders
        // get literal text.
        return icon(icon, messages.raw("gui.punishment-name"), lore,
            of("id", String.valueOf(punishment.id())),
            messages.fragment("type", punishment.type().messageKey()),
            of("staff", punishment.staffName()),
            of("reason", punishment.reason()),
            of("when", WHEN.format(Instant.ofEpochMilli(punishment.createdAt()))),
            of("time", gui.punishments().lengthOf(punishment)),
            messages.fragment("state", state(punishment, active)));
    }

    /**
     * Order matters: an active entry is reported active before the revoked flag is looked at, and
     * only an inactive, unrevoked entry falls through to its type, with lasts() true giving served
     * and false giving done.
     */
    private String state(Punishment punishment, boolean active) {
        if (active) {
            return "gui.punishment-state-active";
        }
        if (punishment.isRevoked()) {
            return "gui.punishment-state-lifted";
        }
        return punishment.type().lasts()
            ? "gui.punishment-state-served" : "gui.punishment-state-done";
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        // The back target depends on whether the subject is online now: their action menu if so,
        // otherwise the player list.
        if (slot == SLOT_BACK) {
            Player subject = Bukkit.getPlayer(subjectId);
            if (subject != null) {
                gui.openActions(viewer, subject);
            } else {
                gui.openPlayers(viewer);
            }
            return;
        }

        // Filler slots and any raw slot outside 0 to 44 have no entry here, so the click is
        // ignored.
        Long id = bySlot.get(slot);
        if (id == null) {
            return;
        }
        // The entry is fetched again by id rather than trusted from the drawn item, so one that
        // has since disappeared or stopped being active does nothing.
        Punishment punishment = find(id);
        if (punishment == null || !punishment.isActive(System.currentTimeMillis())) {
            return;
        }
        lift(punishment);
    }

    private void lift(Punishment punishment) {
        // Any non-ban entry that reaches here follows the unmute path and needs sxstaff.unmute;
        // without the permission the click silently does nothing.
        boolean ban = punishment.type() == PunishmentType.BAN;
        String permission = ban ? "sxstaff.unban" : "sxstaff.unmute";
        if (!viewer.hasPermission(permission)) {
            return;
        }

        Messages messages = gui.messages();
        gui.openConfirm(viewer,
            messages.render(ban ? "gui.confirm-unban" : "gui.confirm-unmute",
                of("player", subjectName)),
            messages.rawList("gui.confirm-lift-lore"),
            () -> {
                // Lifts by player, not by this single entry.
                if (ban) {
                    gui.punishments().unban(viewer.getName(), subjectId);
                    messages.send(viewer, "punish.unbanned-staff", of("player", subjectName));
                } else {
                    gui.punishments().unmute(viewer.getName(), subjectId);
                    messages.send(viewer, "punish.unmuted-staff", of("player", subjectName));
                }
                // Reopen so the record shows its updated state.
                gui.openPunishments(viewer, subjectId, subjectName);
            },
            () -> gui.openPunishments(viewer, subjectId, subjectName));
    }

    /**
     * Linear scan of a fresh history fetch; returns null when no entry has that id.
     */
    private Punishment find(long id) {
        for (Punishment punishment : gui.punishments().historyFor(subjectId)) {
            if (punishment.id() == id) {
                return punishment;
            }
        }
        return null;
    }
}
