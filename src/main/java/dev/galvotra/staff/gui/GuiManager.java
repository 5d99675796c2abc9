package dev.galvotra.staff.gui;

import dev.galvotra.staff.alt.AltTracker;
import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.freeze.InventorySnapshot;
import dev.galvotra.staff.history.ActivityLog;
import dev.galvotra.staff.history.CheckLog;
import dev.galvotra.staff.history.NoteBook;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.punish.PunishmentService;
import dev.galvotra.staff.report.ReportService;
import dev.galvotra.staff.staff.StaffToggles;
import dev.galvotra.staff.staff.VanishService;

import java.util.List;
import java.util.UUID;
import java.util.function.LongConsumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Opens the staff menus and hands them the services they work on. */
public final class GuiManager {

    private final PlatformScheduler scheduler;
    private final Messages messages;
    private final FreezeService freezes;
    private final VanishService vanish;
    private final StaffToggles toggles;
    private final ReportService reports;
    private final AltTracker alts;
    private final InventorySnapshot snapshots;
    private final CheckLog history;
    private final ActivityLog activity;
    private final NoteBook notes;
    private final PunishmentService punishments;

    public GuiManager(PlatformScheduler scheduler, Messages messages, FreezeService freezes,
                      VanishService vanish, StaffToggles toggles, ReportService reports,
                      AltTracker alts, InventorySnapshot snapshots, CheckLog history,
                      ActivityLog activity, NoteBook notes, PunishmentService punishments) {
        this.scheduler = scheduler;
        this.messages = messages;
        this.freezes = freezes;
        this.vanish = vanish;
        this.toggles = toggles;
        this.reports = reports;
        this.alts = alts;
        this.snapshots = snapshots;
        this.history = history;
        this.activity = activity;
        this.notes = notes;
        this.punishments = punishments;
    }

    public PlatformScheduler scheduler() {
        return scheduler;
    }

    public Messages messages() {
        return messages;
    }

    public FreezeService freezes() {
        return freezes;
    }

    public VanishService vanish() {
        return vanish;
    }

    public StaffToggles toggles() {
        return toggles;
    }

    public ReportService reports() {
        return reports;
    }

    public AltTracker alts() {
        return alts;
    }

    public InventorySnapshot snapshots() {
        return snapshots;
    }

    public CheckLog history() {
        return history;
    }

    public ActivityLog activity() {
        return activity;
    }

    public NoteBook notes() {
        return notes;
    }

    public PunishmentService punishments() {
        return punishments;
    }

    public void openToolbox(Player viewer) {
        show(new ToolboxMenu(this, viewer));
    }

    public void openPlayers(Player viewer) {
        show(new PlayerListMenu(this, viewer));
    }

    public void openActions(Player viewer, Player subject) {
        show(new PlayerActionsMenu(this, viewer, subject));
    }

    /**
     * The actions menu needs the live player, so an offline subject sends the viewer to the player
     * list instead; the name is therefore not needed here.
     */
    public void openActionsById(Player viewer, UUID subjectId, String subjectName) {
        Player subject = Bukkit.getPlayer(subjectId);
        if (subject != null) {
            openActions(viewer, subject);
        } else {
            openPlayers(viewer);
        }
    }

    public void openPunishments(Player viewer, UUID subjectId, String subjectName) {
        show(new PunishmentsMenu(this, viewer, subjectId, subjectName));
    }

    public void openReports(Player viewer) {
        show(new ReportsMenu(this, viewer));
    }

    /**
     * A yes/no screen titled with the (rendered) question; the lore templates go on the yes icon.
     * The screen closes itself before running the chosen action, which opens whatever comes next.
     */
    public void openConfirm(Player viewer, String question, List<String> loreTemplates,
                            Runnable onYes, Runnable onNo) {
        show(new ConfirmMenu(this, viewer, question, loreTemplates, onYes, onNo));
    }

    /**
     * One icon per configured menu length, handing the chosen length in millis (0 for permanent)
     * to onChosen.
     */
    public void openLengths(Player viewer, String question, LongConsumer onChosen, Runnable onBack) {
        show(new LengthMenu(this, viewer, question, onChosen, onBack));
    }

    public void openHelp(Player viewer) {
        viewer.closeInventory();
        messages.sendPlain(viewer, "gui.help-lines");
    }

    /**
     * Menus are opened from inside click handlers of other menus, where opening an inventory is
     * unreliable, so the open waits one tick like the menus' own reopen; skipped if the viewer has
     * left by then.
     */
    private void show(Menu menu) {
        Player viewer = menu.viewer;
        scheduler.forPlayerLater(viewer, () -> {
            if (viewer.isOnline()) {
                menu.open();
            }
        }, 1L);
    }
}
