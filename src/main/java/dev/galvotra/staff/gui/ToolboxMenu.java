/*
 * Builds a three-row panel for the viewing staff member with toggles for vanish, staff chat,
 * command spy and sign spy. It also holds links to help, reports, the player list and active
 * freeze checks. redraw draws a gated entry only when the viewer holds its permission, and draws
 * the checks entry only while a freeze is active. onClick repeats each permission check before
 * acting. Each toggle flips stored state, messages the viewer and refreshes the panel so the icon
 * matches.
 */
package dev.galvotra.staff.gui;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.staff.StaffToggles.Mode;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The staff toolbox: every everyday lever, one click away.
 */
public final class ToolboxMenu extends Menu {

    /**
     * In a nine-wide chest, 10 to 16 fill the middle of row two and 22 sits centred below them in
     * row three.
     */
    private static final int SLOT_VANISH = 10;
    private static final int SLOT_STAFF_CHAT = 11;
    private static final int SLOT_COMMAND_SPY = 12;
    private static final int SLOT_SIGN_SPY = 13;
    private static final int SLOT_HELP = 14;
    private static final int SLOT_REPORTS = 15;
    private static final int SLOT_PLAYERS = 16;
    private static final int SLOT_CHECKS = 22;

    ToolboxMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, 3);
    }

    @Override
    protected String title() {
        return gui.messages().render("gui.toolbox-title");
    }

    @Override
    protected void redraw() {
        Messages messages = gui.messages();

        // Permission-gated entries don't appear for members who can't use them.
        if (viewer.hasPermission("sxstaff.vanish")) {
            // Vanish state comes from the vanish service; the other three toggles are read from
            // the shared toggle store by UUID and Mode.
            boolean on = gui.vanish().isVanished(viewer.getUniqueId());
            set(SLOT_VANISH, toggleIcon(on, Material.ENDER_EYE, Material.ENDER_PEARL, "gui.vanish"));
        }
        if (viewer.hasPermission("sxstaff.staffchat")) {
            boolean on = gui.toggles().isOn(viewer.getUniqueId(), Mode.STAFF_CHAT);
            set(SLOT_STAFF_CHAT, toggleIcon(on, Material.WRITABLE_BOOK, Material.BOOK, "gui.staff-chat"));
        }
        if (viewer.hasPermission("sxstaff.cmdspy")) {
            boolean on = gui.toggles().isOn(viewer.getUniqueId(), Mode.COMMAND_SPY);
            set(SLOT_COMMAND_SPY, toggleIcon(on, Material.COMMAND_BLOCK, Material.PAPER, "gui.command-spy"));
        }
        if (viewer.hasPermission("sxstaff.signspy")) {
            boolean on = gui.toggles().isOn(viewer.getUniqueId(), Mode.SIGN_SPY);
            set(SLOT_SIGN_SPY, toggleIcon(on, Material.OAK_SIGN, Material.STICK, "gui.sign-spy"));
        }

        set(SLOT_HELP, icon(Material.KNOWLEDGE_BOOK, messages.raw("gui.help"),
            messages.rawList("gui.help-lore")));

        if (viewer.hasPermission("sxstaff.reports")) {
            // A written book signals at least one open report; the count fills the lore.
            int open = gui.reports().openReports().size();
            set(SLOT_REPORTS, icon(open > 0 ? Material.WRITTEN_BOOK : Material.BOOK,
                messages.raw("gui.reports"),
                messages.rawList("gui.reports-lore"),
                Messages.of("count", String.valueOf(open))));
        }

        set(SLOT_PLAYERS, icon(Material.PLAYER_HEAD, messages.raw("gui.players"),
            messages.rawList("gui.players-lore"),
            Messages.of("count", String.valueOf(Bukkit.getOnlinePlayers().size()))));

        // The checks entry appears only while at least one freeze is active; with none, slot 22 is
        // left to the filler.
        int checks = gui.freezes().active().size();
        if (checks > 0) {
            set(SLOT_CHECKS, icon(Material.ICE, messages.raw("gui.checks"),
                messages.rawList("gui.checks-lore"),
                Messages.of("count", String.valueOf(checks))));
        }

        fill(Material.GRAY_STAINED_GLASS_PANE);
    }

    /**
     * Picks the on or off material and lore and passes the state label as a message fragment, so
     * one helper serves all four toggles.
     */
    private ItemStack toggleIcon(boolean on, Material whenOn, Material whenOff, String key) {
        Messages messages = gui.messages();
        return icon(on ? whenOn : whenOff, messages.raw(key),
            messages.rawList(on ? "gui.toggle-on-lore" : "gui.toggle-off-lore"),
            messages.fragment("state", on ? "gui.state-on" : "gui.state-off"));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        switch (event.getRawSlot()) {
            case SLOT_VANISH -> {
                if (!viewer.hasPermission("sxstaff.vanish")) {
                    return;
                }
                // Vanish has its own branch because its toggle takes the Player and returns
                // whether they are now hidden.
                boolean hidden = gui.vanish().toggle(viewer);
                gui.messages().send(viewer, hidden ? "vanish.enabled" : "vanish.disabled");
                refresh();
            }
            case SLOT_STAFF_CHAT -> toggle("sxstaff.staffchat", Mode.STAFF_CHAT, "staffchat");
            case SLOT_COMMAND_SPY -> toggle("sxstaff.cmdspy", Mode.COMMAND_SPY, "cmdspy");
            case SLOT_SIGN_SPY -> toggle("sxstaff.signspy", Mode.SIGN_SPY, "signspy");
            case SLOT_HELP -> gui.openHelp(viewer);
            case SLOT_REPORTS -> {
                if (!viewer.hasPermission("sxstaff.reports")) {
                    return;
                }
                gui.openReports(viewer);
            }
            // Both entries lead to the player list.
            case SLOT_PLAYERS, SLOT_CHECKS -> gui.openPlayers(viewer);
            default -> {
            }
        }
    }

    /**
     * The message key is built from the prefix, so cmdspy with the mode now on sends
     * cmdspy.enabled; the permission is checked again because a click on the slot arrives here
     * even when redraw left it unfilled.
     */
    private void toggle(String permission, Mode mode, String messageKey) {
        if (!viewer.hasPermission(permission)) {
            return;
        }
        boolean on = gui.toggles().toggle(viewer.getUniqueId(), mode);
        gui.messages().send(viewer, messageKey + (on ? ".enabled" : ".disabled"));
        refresh();
    }
}
