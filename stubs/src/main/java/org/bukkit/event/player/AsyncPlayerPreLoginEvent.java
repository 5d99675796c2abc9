// Stand-in for the Bukkit API: a login about to be let in or refused.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public final class AsyncPlayerPreLoginEvent extends Event {

    public enum Result {
        /**
         * Bukkit also has KICK_FULL, KICK_WHITELIST and KICK_OTHER results.
         */
        ALLOWED, KICK_BANNED
    }

    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
