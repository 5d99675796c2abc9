// Stand-in for a Minecraft server's scheduler: one main thread where a tick is 50 ms, and a pool
// for asynchronous tasks. Every task is cancelled when the plugin is disabled.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    static final long TICK_MILLIS = 50L;

    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        return thread;
    });
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs work on the main thread and waits for it; work already on the main thread runs inline. */
    void onMain(Runnable work) {
        if (isMainThread()) {
            work.run();
            return;
        }
        try {
            main.submit(work).get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until tasks due within the next two ticks have run. */
    void settle() {
        try {
            main.schedule(() -> { }, 2 * TICK_MILLIS, TimeUnit.MILLISECONDS).get();
        } catch (InterruptedException | ExecutionException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return track(main.schedule(guard(plugin, task), Math.max(1L, delayTicks) * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return track(async.submit(guard(plugin, task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Runnable guarded = guard(plugin, task);
        return track(main.scheduleAtFixedRate(() -> async.execute(guarded),
                delayTicks * TICK_MILLIS, Math.max(1L, periodTicks) * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    /** Cancels what is still scheduled; asynchronous work already running is left to finish. */
    void cancelAll() {
        for (Future<?> task : tasks) {
            task.cancel(false);
        }
        tasks.clear();
    }

    /** Stops both threads, giving asynchronous work (a last save) time to finish. */
    void shutdown() {
        cancelAll();
        main.shutdownNow();
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private BukkitTask track(Future<?> future) {
        tasks.removeIf(Future::isDone);
        tasks.add(future);
        return () -> future.cancel(false);
    }

    /** A task that throws is logged, as on a server, instead of vanishing silently. */
    private static Runnable guard(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error ex) {
                plugin.getLogger().log(Level.SEVERE, "A scheduled task threw", ex);
            }
        };
    }
}
