package dev.galvotra.staff.punish;

import java.util.Locale;

/** The four things staff can do to a player. */
public enum PunishmentType {

    BAN(true),
    MUTE(true),
    KICK(false),
    WARN(false);

    private final boolean lasts;

    PunishmentType(boolean lasts) {
        this.lasts = lasts;
    }

    /** True for types that stay in force for a while; a kick or a warning is over once given. */
    public boolean lasts() {
        return lasts;
    }

    /** The language key naming this type, such as {@code punish.type-ban}. */
    public String messageKey() {
        // Locale.ROOT keeps the key the same on any server locale; under a Turkish one, KICK would
        // not lower to kick.
        return "punish.type-" + name().toLowerCase(Locale.ROOT);
    }

    /** The type with this name in any case, or null when there is none, so a stored row can be skipped. */
    public static PunishmentType parse(String name) {
        if (name == null) {
            return null;
        }
        try {
            // The name is trimmed and upper-cased first, so " ban " and "Ban" both give BAN.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
