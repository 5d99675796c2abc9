package dev.galvotra.staff.staff;

import dev.galvotra.staff.config.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Coordinates the three staff-facing chat channels:
 * staff chat (broadcast to staff only),
 * command spy (commands players run), and
 * sign spy (signs players write).
 */
public final class StaffChatService {

    /** Send and receive staff-only messages. */
    public static final String PERMISSION_CHAT = "sxstaff.staffchat";
    /** Receive everyone's commands. */
    public static final String PERMISSION_COMMAND_SPY = "sxstaff.cmdspy";
    /** Receive everyone's signs. */
    public static final String PERMISSION_SIGN_SPY = "sxstaff.signspy";

    private final Messages messages;
    private final StaffToggles toggles;

    public StaffChatService(Messages messages, StaffToggles toggles) {
        this.messages = messages;
        this.toggles = toggles;
    }

    /**
     * Send a message to every online staff member. The sender may be a console
     * sender or a player, so this only relies on {@link CommandSender} for the
     * name to print.
     */
    public void sendChat(CommandSender from, String message) {
        // The message is rendered once and the same text goes to every recipient.
        String rendered = messages.render("staffchat.format",
                Messages.of("player", from.getName()),
                Messages.of("message", message));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(PERMISSION_CHAT)) {
                online.sendMessage(rendered);
            }
        }
        // The console always receives staff chat, even with no staff online.
        Bukkit.getConsoleSender().sendMessage(rendered);
    }

    /** Relay one player's command to everyone with command spy on. */
    public void reportCommand(Player who, String command) {
        String rendered = messages.render("cmdspy.format",
                Messages.of("player", who.getName()),
                Messages.of("command", command));
        // Command spy needs both the permission and the toggle turned on.
        broadcastToWatchers(StaffToggles.Mode.COMMAND_SPY, PERMISSION_COMMAND_SPY, who, rendered);
    }

    /** Relay a sign a player wrote to everyone with sign spy on. */
    public void reportSign(Player who, String lines, String location) {
        String rendered = messages.render("signspy.format",
                Messages.of("player", who.getName()),
                Messages.of("lines", lines),
                Messages.of("location", location));
        broadcastToWatchers(StaffToggles.Mode.SIGN_SPY, PERMISSION_SIGN_SPY, who, rendered);
    }

    /**
     * A watcher must be another player, hold the permission and have the mode on; losing the
     * permission stops delivery even with the toggle still set.
     */
    private void broadcastToWatchers(StaffToggles.Mode mode, String permission, Player subject, String rendered) {
        boolean anyone = false;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(subject.getUniqueId())) {
                continue; // don't echo a player's own actions back to them
            }
            if (!online.hasPermission(permission)) {
                continue;
            }
            if (!toggles.isOn(online.getUniqueId(), mode)) {
                continue;
            }
            online.sendMessage(rendered);
            anyone = true;
        }
        // With no watcher online nothing reaches the console, so the console only shows what some
        // staff member saw.
        if (anyone) {
            // Console too, but only when someone was watching.
            Bukkit.getConsoleSender().sendMessage(rendered);
        }
    }
}
