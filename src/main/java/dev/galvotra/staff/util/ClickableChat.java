package dev.galvotra.staff.util;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class ClickableChat {

    /**
     * Resolved once at class load, so every send takes the same path for the life of the class.
     */
    private static final boolean AVAILABLE = probe();

    private ClickableChat() {}

    private static boolean probe() {
        try {
            Class.forName("net.md_5.bungee.api.chat.TextComponent");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** True when the bungee-chat component classes are present at runtime. */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * Sends {@code line} to the player with the given clickable {@code buttons} appended.
     * A button whose hover text is empty is still clickable but gets no hover tooltip. When the API is
     * unavailable both the line and the buttons are sent flat, via their plain targets.
     */
    public static void send(Player player, String line, Button... buttons) {
        // Bungee classes are only touched inside the nested class, so the fallback path runs
        // without loading them.
        if (AVAILABLE) {
            Spigot.send(player, line, buttons);
        } else {
            StringBuilder flat = new StringBuilder(line);
            for (Button button : buttons) {
                // Flat output shows the raw command or address rather than the label, so the
                // player can still type or copy it.
                flat.append(' ').append(button.target());
            }
            player.sendMessage(flat.toString());
        }
    }

    public record Button(String label, String target, String hover, boolean url) {
        public static Button command(String label, String command, String hover) {
            return new Button(label, command, hover, false);
        }

        public static Button link(String label, String address, String hover) {
            return new Button(label, address, hover, true);
        }
    }

    /**
     * Kept separate so its references to the chat classes resolve only when this class is first
     * used.
     */
    private static final class Spigot {
        static void send(Player player, String line, Button... buttons) {
            TextComponent message = new TextComponent(line);
            for (Button button : buttons) {
                // The leading space separates each button from the line and from the previous
                // button.
                TextComponent part = new TextComponent(" " + button.label());
                part.setClickEvent(new ClickEvent(
                        button.url() ? ClickEvent.Action.OPEN_URL : ClickEvent.Action.RUN_COMMAND,
                        button.target()));
                // Hover is assumed non-null; an empty string means no tooltip.
                if (!button.hover().isEmpty()) {
                    part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new net.md_5.bungee.api.chat.hover.content.Text(button.hover())));
                }
                message.addExtra(part);
            }
            player.spigot().sendMessage(message);
        }
    }
}
