/*
 * Lists open reports in pages of 45 and lets staff act on each one. A left click teleports to the
 * report's stored position and a right click closes the report. The page field survives redraws
 * and is clamped there. bySlot links each drawn slot to a report id, and onClick resolves clicks
 * through that map. Page changes reopen the menu a tick later, while closing a report only
 * refreshes it.
 */
package dev.galvotra.staff.gui;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.report.Report;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The open-report queue, one book per report.
 *
 * <p>Left click teleports to where the report was filed; right click closes
 * it and takes it off the queue.</p>
 */
public final class ReportsMenu extends Menu {

    private static final DateTimeFormatter WHEN =
        DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Report icons use slots 0 to 44, so they never overlap the previous, back and next buttons at
     * 45, 49 and 53.
     */
    private static final int SLOTS_PER_PAGE = 45;
    private static final int SLOT_PREVIOUS = 45;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 53;

    private final Map<Integer, Integer> bySlot = new HashMap<>();
    /**
     * Zero-based page index; the title shows it plus one.
     */
    private int page;

    ReportsMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, 6);
    }

    @Override protected String title() {
        return gui.messages().render("gui.reports-title",
            Messages.of("page", String.valueOf(page + 1)));
    }

    @Override protected void redraw() {
        bySlot.clear();
        Messages messages = gui.messages();
        List<Report> open = gui.reports().openReports();
        // Ceiling division with a floor of one page: 46 reports give (46 + 44) / 45 = 2 pages, and
        // 0 reports still give 1, so page clamps to 0 rather than -1.
        int pages = Math.max(1, (open.size() + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE);
        // Also pulls page back when the queue has shrunk or a next click ran past the end.
        if (page >= pages) {
            page = pages - 1;
        }

        if (open.isEmpty()) {
            set(22, icon(Material.LIME_DYE, messages.raw("gui.reports-empty"), List.of()));
        }

        int first = page * SLOTS_PER_PAGE;
        // Stops at 45 icons or at the end of the list, so the last page may be only partly filled.
        for (int i = 0; i < SLOTS_PER_PAGE && first + i < open.size(); i++) {
            Report report = open.get(first + i);
            set(i, icon(Material.WRITTEN_BOOK, messages.raw("gui.report"),
                messages.rawList("gui.report-lore"),
                Messages.of("id", String.valueOf(report.id())),
                Messages.of("reported", report.reportedName()),
                Messages.of("reporter", report.reporterName()),
                Messages.of("reason", report.reason()),
                Messages.of("location", report.location()),
                Messages.of("when", WHEN.format(Instant.ofEpochMilli(report.createdAt())))));
            bySlot.put(i, report.id());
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

    @Override public void onClick(InventoryClickEvent event) {
        // Without sxstaff.reports every click is ignored, including back and paging.
        if (!viewer.hasPermission("sxstaff.reports")) {
            return;
        }
        int slot = event.getRawSlot();

        switch (slot) {
            case SLOT_PREVIOUS -> {
                if (page > 0) {
                    page--;
                    reopen();
                }
            }
            case SLOT_NEXT -> {
                // Raised without a bound; redraw clamps it back to the last page if it overshoots.
                page++;
                reopen();
            }
            case SLOT_BACK -> gui.openToolbox(viewer);
            default -> {
                Integer id = bySlot.get(slot);
                if (id == null) {
                    return;
                }
                if (event.isRightClick()) {
                    closeReport(id);
                } else {
                    teleport(id);
                }
            }
        }
    }

    private void closeReport(int id) {
        if (gui.reports().close(id, viewer.getName())) {
            gui.messages().send(viewer, "report.closed", Messages.of("id", String.valueOf(id)));
        }
        // Redraws whether or not close reported success.
        refresh();
    }

    private void teleport(int id) {
        Messages messages = gui.messages();
        Report report = gui.reports().byId(id).orElse(null);
        if (report == null) {
            messages.send(viewer, "report.not-found", Messages.of("id", String.valueOf(id)));
            return;
        }

        // The world is looked up by its stored name; if it is not loaded, the viewer only gets a
        // message.
        World world = Bukkit.getWorld(report.world());
        if (world == null) {
            messages.send(viewer, "report.world-gone", Messages.of("world", report.world()));
            return;
        }

        viewer.closeInventory();
        // Adding 0.5 to x and z moves the target half a block along each axis, e.g. x 10 becomes
        // 10.5; y is used as stored.
        PlatformScheduler.teleport(viewer, new Location(world,
            report.x() + 0.5, report.y(), report.z() + 0.5));
        messages.send(viewer, "report.teleported",
            Messages.of("id", String.valueOf(id)),
            Messages.of("player", report.reportedName()));
    }

    private void reopen() {
        // Runs one tick (1L) later on the viewer's scheduler and does nothing if they have gone
        // offline in the meantime.
        gui.scheduler().forPlayerLater(viewer, () -> {
            if (viewer.isOnline()) {
                open();
            }
        }, 1L);
    }
}
