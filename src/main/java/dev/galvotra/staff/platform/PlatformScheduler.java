package dev.galvotra.staff.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Everything the plugin schedules, behind one API.
 *
 * <p>On a regionised server the calls are routed to the entity, global region and async schedulers;
 * otherwise they fall back to the classic Bukkit scheduler.  Subsystems only ever hold a
 * {@link PlatformScheduler} and never ask which platform they are on.
 *
 * <p>Two rules keep this safe:
 * <ul>
 *   <li>Work that touches a player runs on <em>that player's</em> region.</li>
 *   <li>{@link #async} is for database and network only, never for a world, a player or an
 *       inventory.</li>
 * </ul>
 */
public final class PlatformScheduler {

    /**
     * Kept only to call getLogger and isEnabled and to own every scheduled task, so all tasks stop
     * with the plugin.
     */
    private final Plugin plugin;
    private final ServerPlatform platform;
    /**
     * Cancel hooks for repeating tasks only. One-shot tasks are never recorded here, so cancelAll
     * does not reach them.
     */
    private final List<Runnable> cancellations = new ArrayList<>();

    public PlatformScheduler(Plugin plugin, ServerPlatform platform) {
        this.plugin = plugin;
        this.platform = platform;
    }

    // ------------------------------------------------------------------ region work

    /**
     * Runs {@code action} on the thread that owns {@code player}; on a non-regionised server that is
     * simply the main thread.  Drops the call if the plugin is disabled or there is no player.
     */
    public void forPlayer(Player player, Runnable action) {
        if (!plugin.isEnabled() || player == null) {
            return;
        }
        if (platform.isRegionised()) {
            // The null retired callback means nothing runs if the player leaves before the task
            // fires. The action is silently dropped.
            player.getScheduler().run(plugin, task -> action.run(), null);
        } else {
            runOnMain(action);
        }
    }

    /** Runs {@code action} on the global region, or the main thread when not regionised. */
    public void global(Runnable action) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (platform.isRegionised()) {
            Bukkit.getGlobalRegionScheduler().run(plugin, task -> action.run());
        } else {
            runOnMain(action);
        }
    }

    /** Runs {@code action} on the global region after a delay in server ticks. */
    public void globalLater(Runnable action, long delayTicks) {
        if (!plugin.isEnabled()) {
            return;
        }
        // A delay below one tick is raised to one, so a zero or negative delay still defers to a
        // later tick instead of failing.
        long delay = Math.max(1L, delayTicks);
        if (platform.isRegionised()) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> action.run(), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, action, delay);
        }
    }

    /** Runs {@code action} against {@code player} after a delay in server ticks. */
    public void forPlayerLater(Player player, Runnable action, long delayTicks) {
        if (!plugin.isEnabled() || player == null) {
            return;
        }
        long delay = Math.max(1L, delayTicks);
        if (platform.isRegionised()) {
            player.getScheduler().runDelayed(plugin, task -> action.run(), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, action, delay);
        }
    }

    // ------------------------------------------------------------------ async & repeating

    /** Runs {@code action} off the main thread. Storage only - never touch a world or a player. */
    public void async(Runnable action) {
        // Unlike the other entry points, this does not check isEnabled, so a final save can still
        // be queued while the plugin shuts down.
        if (platform.isRegionised()) {
            Bukkit.getAsyncScheduler().runNow(plugin, task -> action.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, action);
        }
    }

    /**
     * Runs {@code action} off the main thread on a fixed schedule. The interval is given in
     * milliseconds (at least one second) and converted to ticks where needed. The task is
     * remembered and stopped by {@link #cancelAll()}.
     */
    public void repeatAsync(Runnable action, long periodMillis) {
        // Clamped to at least one second. For example, 250 ms becomes 1000 ms.
        long period = Math.max(1000L, periodMillis);
        if (platform.isRegionised()) {
            ScheduledTask task = Bukkit.getAsyncScheduler()
                    .runAtFixedRate(plugin, t -> action.run(), period, period, TimeUnit.MILLISECONDS);
            cancellations.add(task::cancel);
        } else {
            // One tick is 50 ms. For example, 1000 ms gives 20 ticks and 90000 ms gives 1800
            // ticks, and the result is never below 20.
            long ticks = Math.max(20L, period / 50L);
            BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, action, ticks, ticks);
            cancellations.add(task::cancel);
        }
    }

    // ------------------------------------------------------------------ async -> main-thread handoff

    /**
     * Hands the outcome of {@code future} to {@code onSuccess} or {@code onError} on the player's
     * region, where touching them is safe.
     */
    public <T> void whenDone(CompletableFuture<T> future, Player player, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        // whenComplete may fire on whatever thread finished the future. forPlayer moves the
        // callbacks onto the player's region, and drops them if the player is null or the plugin
        // is disabled.
        future.whenComplete((value, error) -> forPlayer(player, () -> apply(value, error, onSuccess, onError)));
    }

    /** As {@link #whenDone} but lands in the global region, for work not owned by one player. */
    public <T> void whenDoneGlobal(CompletableFuture<T> future, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        future.whenComplete((value, error) -> global(() -> apply(value, error, onSuccess, onError)));
    }

    private <T> void apply(T value, Throwable error, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        if (error != null) {
            // Futures that fail inside a stage wrap the cause in CompletionException, so onError
            // receives the cause itself.
            onError.accept(unwrap(error));
            return;
        }
        try {
            onSuccess.accept(value);
        } catch (Throwable bug) {
            // A failing success callback is logged and still reported to the error callback.
            plugin.getLogger().log(Level.SEVERE, "Unhandled error while applying a database result", bug);
            onError.accept(bug);
        }
    }

    /** Moves a player, using {@code teleportAsync} and falling back to {@code teleport} where it is missing. */
    public static void teleport(Player who, Location where) {
        try {
            // The future is ignored, so a failed teleport is never reported.
            who.teleportAsync(where);
        } catch (NoSuchMethodError | UnsupportedOperationException notAvailable) {
            who.teleport(where);
        }
    }

    /** Pulls the real cause out of a {@link CompletionException}, which hides it otherwise. */
    public static Throwable unwrap(Throwable error) {
        Throwable cause = error;
        // The loop peels nested wrappers. It stops at a wrapper with no cause, so the result is
        // never null for a non-null input.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    // ------------------------------------------------------------------ shutdown

    /** Stops every repeating task this class scheduled. */
    public void cancelAll() {
        for (Runnable cancel : cancellations) {
            try {
                cancel.run();
            } catch (RuntimeException ex) {
                // A task that refuses to cancel is not a reason to abort the rest of the shutdown.
                plugin.getLogger().log(Level.FINE, "A scheduled task refused to cancel", ex);
            }
        }
        // Cleared so a second call does nothing and later repeatAsync tasks start a fresh list.
        cancellations.clear();
    }

    private void runOnMain(Runnable action) {
        // When already on the main thread, the action runs inline and synchronously. From any
        // other thread it runs on the next tick.
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }
}
