/*
 * Builds a four-row chest menu of actions on one player and dispatches clicks on it. redraw places
 * an icon only for actions the viewer holds the permission for. onClick maps the raw slot to a
 * handler that checks that permission again, because a click on an empty or filler slot still
 * arrives with the same slot number. The subject is kept by id and name, and the live Player is
 * looked up on each use, since they may log off while the menu is open. Punishment actions chain
 * through the length picker and the confirm screen, whose callbacks reopen this menu by id.
 */
package dev.galvotra.staff.gui;

import dev.galvotra.staff.command.AltsCommand;
import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.freeze.FrozenPlayer;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.punish.Punishment;
import dev.galvotra.staff.punish.PunishmentService;
import dev.galvotra.staff.util.Durations;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.LongConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** The actions offered on one player: moderation, inventories, and logs. */
public final class PlayerActionsMenu extends Menu {

    /**
     * Slot indices in the 36-slot grid: freeze through alts fill the second row, activity to
     * history sit in the middle of the third, and the punishment actions are in the fourth; slot 4
     * in the top row holds the subject's head.
     */
    private static final int SLOT_FREEZE = 10;
    private static final int SLOT_FAIL = 11;
    private static final int SLOT_SNAPSHOT = 12;
    private static final int SLOT_TELEPORT = 13;
    private static final int SLOT_INVSEE = 14;
    private static final int SLOT_ECSEE = 15;
    private static final int SLOT_ALTS = 16;
    private static final int SLOT_ACTIVITY = 20;
    private static final int SLOT_NOTES = 21;
    private static final int SLOT_BACK = 22;
    private static final int SLOT_HISTORY = 23;
    private static final int SLOT_WARN = 29;
    private static final int SLOT_KICK = 30;
    private static final int SLOT_MUTE = 31;
    private static final int SLOT_BAN = 32;
    private static final int SLOT_PUNISHMENTS = 34;

    /**
     * Captured once at construction, so the menu can still name the subject, and run commands
     * against that name, after they go offline.
     */
    private final UUID subjectId;
    private final String subjectName;

    PlayerActionsMenu(GuiManager gui, Player viewer, Player subject) {
        // Four rows, the size the slot constants assume.
        super(gui, viewer, 4);
        this.subjectId = subject.getUniqueId();
        this.subjectName = subject.getName();
    }

    @Override
    protected String title() {
        return gui.messages().render("gui.actions-title", Messages.of("player", subjectName));
    }

    @Override
    protected void redraw() {
        Messages messages = gui.messages();
        Player subject = subject();
        // Read once and reused for the header state, the freeze or release icon and whether the
        // fail icon is drawn, so all three agree within one redraw.
        boolean frozen = gui.freezes().isFrozen(subjectId);

        // The header is skipped when the subject is offline, since it needs the live player's
        // world.
        if (subject != null) {
            set(4, head(subject, messages.raw("gui.player"),
                    messages.rawList("gui.actions-header-lore"),
                    Messages.of("player", subjectName),
                    Messages.of("world", subject.getWorld().getName()),
                    messages.fragment("state", frozen ? "gui.state-frozen" : "gui.state-normal")));
        }

        if (viewer.hasPermission("sxstaff.use")) {
            set(SLOT_FREEZE, icon(frozen ? Material.BLUE_ICE : Material.ICE,
                    messages.raw(frozen ? "gui.release" : "gui.freeze"),
                    messages.rawList(frozen ? "gui.release-lore" : "gui.freeze-lore"),
                    Messages.of("player", subjectName)));
            // The fail icon exists only while the subject is frozen; fail() checks the same
            // condition on click.
            if (frozen) {
                set(SLOT_FAIL, icon(Material.REDSTONE_BLOCK, messages.raw("gui.fail"),
                        messages.rawList("gui.fail-lore"), Messages.of("player", subjectName)));
            }
            set(SLOT_SNAPSHOT, icon(Material.BUNDLE, messages.raw("gui.snapshot"),
                    messages.rawList("gui.snapshot-lore"), Messages.of("player", subjectName)));
            set(SLOT_TELEPORT, icon(Material.ENDER_PEARL, messages.raw("gui.teleport"),
                    messages.rawList("gui.teleport-lore"), Messages.of("player", subjectName)));
        }

        if (viewer.hasPermission("sxstaff.invsee")) {
            set(SLOT_INVSEE, icon(Material.CHEST, messages.raw("gui.invsee"),
                    messages.rawList(viewer.hasPermission("sxstaff.invsee.edit")
                            ? "gui.invsee-lore-editable" : "gui.invsee-lore"),
                    Messages.of("player", subjectName)));
            set(SLOT_ECSEE, icon(Material.ENDER_CHEST, messages.raw("gui.ecsee"),
                    messages.rawList("gui.ecsee-lore"), Messages.of("player", subjectName)));
        }

        if (viewer.hasPermission("sxstaff.alts")) {
            set(SLOT_ALTS, icon(Material.SKELETON_SKULL, messages.raw("gui.alts"),
                    messages.rawList("gui.alts-lore"), Messages.of("player", subjectName)));
        }

        // Activity passes Integer.MAX_VALUE as the second argument to recent(), so that no smaller
        // bound limits the count shown.
        if (viewer.hasPermission("sxstaff.use")) {
            set(SLOT_ACTIVITY, icon(Material.PAPER, messages.raw("gui.activity"),
                    messages.rawList("gui.activity-lore"), Messages.of("player", subjectName),
                    Messages.of("count", String.valueOf(gui.activity()
                            .recent(subjectId, Integer.MAX_VALUE).size()))));
            set(SLOT_HISTORY, icon(Material.CLOCK, messages.raw("gui.history"),
                    messages.rawList("gui.history-lore"), Messages.of("player", subjectName),
                    Messages.of("count", String.valueOf(gui.history().forPlayer(subjectId).size()))));
        }

        if (viewer.hasPermission("sxstaff.note")) {
            // A non-zero count switches the icon from a plain book to a written book.
            int written = gui.notes().countFor(subjectId);
            set(SLOT_NOTES, icon(written > 0 ? Material.WRITTEN_BOOK : Material.BOOK,
                    messages.raw("gui.notes"), messages.rawList("gui.notes-lore"),
                    Messages.of("player", subjectName), Messages.of("count", String.valueOf(written))));
        }

        drawPunishments();

        set(SLOT_BACK, icon(Material.BARRIER, messages.raw("gui.back"), List.of()));
        // Called after every set, so it sees the finished layout.
        fill(Material.GRAY_STAINED_GLASS_PANE);
    }

    private void drawPunishments() {
        if (!gui.punishments().isEnabled()) {
            // When punishments are off, none of the warn, kick, mute, ban or punishments icons are
            // drawn, and the handlers refuse their clicks as the commands do.
            return;
        }
        Messages messages = gui.messages();

        if (viewer.hasPermission("sxstaff.warn")) {
            set(SLOT_WARN, icon(Material.PAPER, messages.raw("gui.warn"),
                    messages.rawList("gui.warn-lore"),
                    Messages.of("player", subjectName),
                    Messages.of("count", String.valueOf(gui.punishments().warningsOf(subjectId)))));
        }
        if (viewer.hasPermission("sxstaff.kick")) {
            set(SLOT_KICK, icon(Material.LEATHER_BOOTS, messages.raw("gui.kick"),
                    messages.rawList("gui.kick-lore"), Messages.of("player", subjectName)));
        }
        if (viewer.hasPermission("sxstaff.mute")) {
            // An active mute turns the icon into unmute and fills the time placeholder with that
            // mute's length; with no mute, the placeholder reads as permanent.
            Punishment mute = gui.punishments().activeMute(subjectId);
            set(SLOT_MUTE, icon(mute != null ? Material.BLUE_ICE : Material.PACKED_ICE,
                    messages.raw(mute != null ? "gui.unmute" : "gui.mute"),
                    messages.rawList(mute != null ? "gui.unmute-lore" : "gui.mute-lore"),
                    Messages.of("player", subjectName),
                    Messages.of("time", mute != null ? gui.punishments().lengthOf(mute)
                            : messages.raw("punish.permanent"))));
        }
        if (viewer.hasPermission("sxstaff.ban")) {
            set(SLOT_BAN, icon(Material.REDSTONE_BLOCK, messages.raw("gui.ban"),
                    messages.rawList("gui.ban-lore"), Messages.of("player", subjectName)));
        }
        if (viewer.hasPermission("sxstaff.punishments")) {
            // A non-zero count switches to the written book, as with notes.
            int count = gui.punishments().historyFor(subjectId).size();
            set(SLOT_PUNISHMENTS, icon(count > 0 ? Material.WRITTEN_BOOK : Material.BOOK,
                    messages.raw("gui.punishments"), messages.rawList("gui.punishments-lore"),
                    Messages.of("player", subjectName), Messages.of("count", String.valueOf(count))));
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Raw slots 36 and above belong to the viewer's own inventory below the menu and fall
        // through to default, as do the header and filler slots.
        switch (event.getRawSlot()) {
            case SLOT_FREEZE -> freezeOrRelease();
            case SLOT_FAIL -> fail();
            case SLOT_SNAPSHOT -> snapshot();
            case SLOT_TELEPORT -> teleport();
            case SLOT_INVSEE -> openInventory(false);
            case SLOT_ECSEE -> openInventory(true);
            case SLOT_ALTS -> alts();
            // Activity and history run the plugin's own commands as the viewer; for example, a
            // click on activity for a subject named X runs "ss log X".
            case SLOT_ACTIVITY -> runForSubject("ss log ");
            // The note command does its own work, so only the permission is checked here.
            case SLOT_NOTES -> {
                if (viewer.hasPermission("sxstaff.note")) {
                    viewer.closeInventory();
                    viewer.performCommand("note " + subjectName);
                }
            }
            case SLOT_BACK -> gui.openPlayers(viewer);
            case SLOT_HISTORY -> runForSubject("ss history ");
            case SLOT_WARN -> warn();
            case SLOT_KICK -> kick();
            case SLOT_MUTE -> muteOrUnmute();
            case SLOT_BAN -> ban();
            case SLOT_PUNISHMENTS -> {
                // Besides the permission check, the punishments screen is refused with the
                // disabled message when punishments are off, matching the icon not being drawn
                // then.
                if (viewer.hasPermission("sxstaff.punishments") && !punishmentsOff()) {
                    gui.openPunishments(viewer, subjectId, subjectName);
                }
            }
            default -> {
                // ignored
            }
        }
    }

    /**
     * Releasing works by id and does not need the subject online; freezing needs them online and
     * not holding sxstaff.exempt, and it uses the configured default reason.
     */
    private void freezeOrRelease() {
        if (!viewer.hasPermission("sxstaff.use")) {
            return;
        }
        Messages messages = gui.messages();

        if (gui.freezes().isFrozen(subjectId)) {
            // refresh runs even if release reports false, so the icon catches up with whatever
            // state the freeze service now holds.
            if (gui.freezes().release(subjectId)) {
                messages.send(viewer, "check.released-staff", Messages.of("player", subjectName));
            }
            refresh();
            return;
        }

        Player subject = requireOnline();
        if (subject == null) {
            return;
        }
        if (subject.hasPermission("sxstaff.exempt")) {
            messages.send(viewer, "check.exempt", Messages.of("player", subjectName));
            return;
        }

        String reason = messages.raw("check.default-reason");
        if (!gui.freezes().freeze(subject, viewer, reason)) {
            // Already frozen: tell the viewer by whom.
            FrozenPlayer existing = gui.freezes().check(subjectId).orElse(null);
            messages.send(viewer, "check.already-frozen",
                    Messages.of("player", subjectName),
                    Messages.of("staff", existing == null ? "unknown" : existing.staffName()));
            return;
        }
        messages.send(viewer, "check.started-staff", Messages.of("player", subjectName),
                Messages.of("reason", reason));
        refresh();
    }

    /**
     * Marks a frozen subject as failed through the freeze service with the default reason; nothing
     * happens if the subject is not frozen, for example when the fail slot is clicked while it
     * shows filler.
     */
    private void fail() {
        if (!viewer.hasPermission("sxstaff.use")) {
            return;
        }
        if (!gui.freezes().isFrozen(subjectId)) {
            return;
        }
        String reason = gui.messages().raw("check.default-reason");
        // The menu is closed before punish, so the viewer leaves it whether or not punish
        // succeeds; the success message is sent only when punish returns true.
        viewer.closeInventory();
        if (gui.freezes().punish(subjectId, reason)) {
            gui.messages().send(viewer, "check.failed-staff",
                    Messages.of("player", subjectName), Messages.of("reason", reason));
        }
    }

    // --- punishment staging -----------------------------------------------

    private void warn() {
        // Warning works from the stored id and name, so the subject may be offline; unlike kick,
        // mute and ban, there is no confirm step.
        if (!viewer.hasPermission("sxstaff.warn")) {
            return;
        }
        if (punishmentRefused()) {
            return;
        }
        Messages messages = gui.messages();
        String reason = messages.raw("punish.menu-reason");
        PunishmentService.Warning result = gui.punishments().warn(
                viewer.getName(), subjectId, subjectName, reason);
        messages.send(viewer, "punish.warned-staff",
                Messages.of("player", subjectName), Messages.of("reason", reason),
                Messages.of("count", String.valueOf(result.standing())));
        // A non-null ban in the result means the warning escalated into a ban; the escalation
        // message reports the ban's total length alongside the new warning count.
        if (result.ban() != null) {
            messages.send(viewer, "punish.warn-escalated",
                    Messages.of("player", subjectName),
                    Messages.of("count", String.valueOf(result.standing())),
                    Messages.of("time", gui.punishments().totalOf(result.ban())));
        }
        // refresh lets the warn icon show the new warning count.
        refresh();
    }

    private void kick() {
        if (!viewer.hasPermission("sxstaff.kick")) {
            return;
        }
        if (punishmentRefused()) {
            return;
        }
        // Kick needs the subject online both here and again when the confirm is accepted.
        Player subject = requireOnline();
        if (subject == null) {
            return;
        }
        Messages messages = gui.messages();
        // A duration of 0 makes ask fill its time placeholder with the permanent text.
        ask("gui.confirm-kick", 0L, () -> {
            Player stillHere = subject(); // he may have left while we asked
            if (stillHere == null) {
                messages.send(viewer, "generic.player-not-found", Messages.of("player", subjectName));
                return;
            }
            String reason = messages.raw("punish.menu-reason");
            gui.punishments().kick(viewer.getName(), stillHere, reason);
            messages.send(viewer, "punish.kicked-staff",
                    Messages.of("player", subjectName), Messages.of("reason", reason));
        });
    }

    /**
     * The flow is chosen from the active mute at click time, not from the drawn icon, so a mute
     * that expired or was added meanwhile decides which branch runs.
     */
    private void muteOrUnmute() {
        if (!viewer.hasPermission("sxstaff.mute")) {
            return;
        }
        Messages messages = gui.messages();
        Punishment mute = gui.punishments().activeMute(subjectId);

        if (mute != null) {
            // Unmuting also needs sxstaff.unmute and checks only that punishments are on; the self
            // and exempt refusals of punishmentRefused do not apply to lifting a mute.
            if (!viewer.hasPermission("sxstaff.unmute") || punishmentsOff()) {
                return;
            }
            ask("gui.confirm-unmute", 0L, () -> {
                gui.punishments().unmute(viewer.getName(), subjectId);
                messages.send(viewer, "punish.unmuted-staff", Messages.of("player", subjectName));
                // Reopened by id so that the icon returns to mute.
                gui.openActionsById(viewer, subjectId, subjectName);
            });
            return;
        }
        if (punishmentRefused()) {
            return;
        }
        // The picker comes first, then the confirm screen: a chosen duration of 0 asks the
        // permanent question, and any other value asks the temporary one with that duration
        // formatted; either screen's second callback returns here.
        chooseLength("gui.length-mute", duration ->
                ask(duration == 0L ? "gui.confirm-mute" : "gui.confirm-tempmute", duration, () -> {
                    String reason = messages.raw("punish.menu-reason");
                    Punishment created = gui.punishments().mute(
                            viewer.getName(), subjectId, subjectName, reason, duration);
                    messages.send(viewer, "punish.muted-staff",
                            Messages.of("player", subjectName),
                            Messages.of("time", gui.punishments().totalOf(created)),
                            Messages.of("reason", reason));
                    // Reopened by id after muting so the mute icon shows the new state; ban() does
                    // not reopen, and as the confirm screen closes itself first, the menu is closed
                    // after a ban.
                    gui.openActionsById(viewer, subjectId, subjectName);
                }));
    }

    /**
     * Like warn, ban works by id and name and does not need the subject online; the staff message
     * includes the new punishment's id.
     */
    private void ban() {
        if (!viewer.hasPermission("sxstaff.ban")) {
            return;
        }
        if (punishmentRefused()) {
            return;
        }
        Messages messages = gui.messages();
        chooseLength("gui.length-ban", duration ->
                ask(duration == 0L ? "gui.confirm-ban" : "gui.confirm-tempban", duration, () -> {
                    String reason = messages.raw("punish.menu-reason");
                    Punishment created = gui.punishments().ban(
                            viewer.getName(), subjectId, subjectName, reason, duration);
                    messages.send(viewer, "punish.banned-staff",
                            Messages.of("player", subjectName),
                            Messages.of("time", gui.punishments().totalOf(created)),
                            Messages.of("reason", reason),
                            Messages.of("id", String.valueOf(created.id())));
                }));
    }

    /** Opens the length picker; the chosen duration is handed to onChosen. */
    private void chooseLength(String questionKey, LongConsumer onChosen) {
        // The last callback reopens this menu by id, the same way ask's second callback does.
        Messages messages = gui.messages();
        gui.openLengths(viewer,
                messages.render(questionKey, Messages.of("player", subjectName)),
                onChosen,
                () -> gui.openActionsById(viewer, subjectId, subjectName));
    }

    /** True (and explained to the viewer) when punishments are turned off on this server. */
    private boolean punishmentsOff() {
        if (gui.punishments().isEnabled()) {
            return false;
        }
        gui.messages().send(viewer, "punish.disabled");
        return true;
    }

    /** True (and explained to the viewer) when the subject may not be punished. */
    private boolean punishmentRefused() {
        // The checks run in order and stop at the first that fails, so the viewer gets one
        // message: disabled first, then punishing oneself, then the subject's exemption.
        if (punishmentsOff()) {
            return true;
        }
        Messages messages = gui.messages();
        if (viewer.getUniqueId().equals(subjectId)) {
            messages.send(viewer, "punish.self");
            return true;
        }
        // Exemption is looked up by id through the punishment service, not through the subject's
        // live permissions as freezing does, so it works while the subject is offline.
        if (gui.punishments().isExempt(subjectId)) {
            messages.send(viewer, "punish.exempt", Messages.of("player", subjectName));
            return true;
        }
        return false;
    }

    /**
     * Opens the confirm screen with the question rendered for the subject and the duration. A
     * duration of 0 or less reads as permanent, and any other passes through
     * Durations.formatRemaining; onYes runs on acceptance, and the second callback reopens this
     * menu by id.
     */
    private void ask(String questionKey, long duration, Runnable onYes) {
        Messages messages = gui.messages();
        gui.openConfirm(viewer,
                messages.render(questionKey, Messages.of("player", subjectName),
                        Messages.of("time", duration <= 0 ? messages.raw("punish.permanent")
                                : Durations.formatRemaining(duration))),
                messages.rawList("gui.confirm-punish-lore"),
                onYes,
                () -> gui.openActionsById(viewer, subjectId, subjectName));
    }

    /**
     * Opens a saved snapshot of the subject's inventory, which works while they are offline; find
     * returning null and open returning null each give their own message.
     */
    private void snapshot() {
        if (!viewer.hasPermission("sxstaff.use")) {
            return;
        }
        Messages messages = gui.messages();
        File file = gui.snapshots().find(subjectId);
        if (file == null) {
            messages.send(viewer, "snapshot.none", Messages.of("player", subjectName));
            return;
        }
        Inventory view = gui.snapshots().open(file,
                messages.render("snapshot.title", Messages.of("player", subjectName)));
        if (view == null) {
            messages.send(viewer, "snapshot.unreadable", Messages.of("player", subjectName));
            return;
        }
        // Deferred a tick through openLater, so the new inventory is not opened inside this menu's
        // click event; the chat message is sent at once.
        openLater(() -> viewer.openInventory(view));
        messages.send(viewer, "snapshot.opened", Messages.of("player", subjectName));
    }

    private void teleport() {
        if (!viewer.hasPermission("sxstaff.use")) {
            return;
        }
        Player subject = requireOnline();
        if (subject == null) {
            return;
        }
        viewer.closeInventory();
        // The destination is where the subject stood at click time.
        PlatformScheduler.teleport(viewer, subject.getLocation());
        gui.messages().send(viewer, "gui.teleported", Messages.of("player", subjectName));
    }

    private void openInventory(boolean enderChest) {
        if (!viewer.hasPermission("sxstaff.invsee")) {
            return;
        }
        Player subject = requireOnline();
        if (subject == null) {
            return;
        }
        // The subject's live inventory or ender chest opens a tick later; the message differs only
        // by whether the viewer holds sxstaff.invsee.edit.
        openLater(() -> viewer.openInventory(enderChest
                ? subject.getEnderChest()
                : subject.getInventory()));
        gui.messages().send(viewer,
                viewer.hasPermission("sxstaff.invsee.edit") ? "invsee.opened-editable" : "invsee.opened",
                Messages.of("player", subjectName));
    }

    /** Prints the alts report into the viewer's chat. */
    private void alts() {
        if (!viewer.hasPermission("sxstaff.alts")) {
            return;
        }
        viewer.closeInventory();
        AltsCommand.report(viewer, gui.alts(), gui.messages(), subjectId, subjectName);
    }

    /**
     * command must end with a space, because the subject's name is appended directly to it.
     */
    private void runForSubject(String command) {
        if (!viewer.hasPermission("sxstaff.use")) {
            return;
        }
        viewer.closeInventory();
        viewer.performCommand(command + subjectName);
    }

    /**
     * Null whenever the subject is offline; looked up fresh on each call rather than holding the
     * Player.
     */
    private Player subject() {
        return Bukkit.getPlayer(subjectId);
    }

    /**
     * Returns the online subject, or null after telling the viewer the player was not found, so
     * callers only need to return on null.
     */
    private Player requireOnline() {
        Player subject = subject();
        if (subject == null) {
            gui.messages().send(viewer, "generic.player-not-found", Messages.of("player", subjectName));
        }
        return subject;
    }

    /**
     * Runs action on the viewer's scheduler one tick later, and skips it if the viewer has logged
     * off in between.
     */
    private void openLater(Runnable action) {
        gui.scheduler().forPlayerLater(viewer, () -> {
            if (viewer.isOnline()) {
                action.run();
            }
        }, 1L);
    }
}
