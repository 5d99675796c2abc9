package dev.galvotra.staff.history;

import java.util.UUID;

/**
 * A staff note left about a player.
 */
public record Note(int id, UUID playerId, String playerName, String staffName, String text, long writtenAt) {
}
