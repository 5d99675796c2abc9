/*
 * Turns MiniMessage-tagged strings into section-sign legacy strings or plain text, all through one
 * shared parse step and one legacy serializer, so every rendered string uses the same color
 * encoding.
 */
package dev.galvotra.staff.util;

import dev.galvotra.staff.libs.kyori.adventure.text.Component;
import dev.galvotra.staff.libs.kyori.adventure.text.format.TextDecoration;
import dev.galvotra.staff.libs.kyori.adventure.text.minimessage.MiniMessage;
import dev.galvotra.staff.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.staff.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import dev.galvotra.staff.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Hex colors are written in the repeated form, each digit behind its own section sign after an
     * x code, so clients that only read legacy codes still see them.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private Text() {}

    public static String render(String raw, TagResolver... resolvers) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        return LEGACY.serialize(parse(raw, resolvers));
    }

    public static String renderItemText(String raw, TagResolver... resolvers) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Item names and lore show italic unless italic is set off explicitly, so false is stored
        // rather than left unset.
        Component component = parse(raw, resolvers).decoration(TextDecoration.ITALIC, false);
        return LEGACY.serialize(component);
    }

    public static String stripTags(String raw) {
        if (raw == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(parse(raw));
    }

    /**
     * Reverses render: legacy codes are parsed back into a component, then only its text is kept.
     */
    public static String stripLegacy(String rendered) {
        if (rendered == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(LEGACY.deserialize(rendered));
    }

    private static Component parse(String raw, TagResolver... resolvers) {
        // Several resolvers merge into one; with none, only the standard tags resolve.
        return MINI.deserialize(raw, TagResolver.resolver(resolvers));
    }
}
