/*
 * Adapts a BukkitLoader to the TaskScheduler interface by wrapping each submitted Runnable or
 * Consumer in a new SchedulerTask that carries this scheduler's player, async flag and tracker.
 * Each scheduler instance owns its own PendingTaskTracker, which it hands to every task it creates
 * and exposes through getExecutor. Immediate, delayed and repeating submissions differ only in
 * which SchedulerTask run method receives the loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class LoaderTaskScheduler implements TaskScheduler {

    // Always 0, so player-bound schedulers run synchronously by default
    private static int asyncByDefault = 0;

    private final BukkitLoader loader;
    @Nullable
    private final Player player;
    private final boolean async;

    /**
     * One tracker per scheduler instance, shared by every task this instance creates.
     */
    private final PendingTaskTracker tasks = new PendingTaskTracker();

    public LoaderTaskScheduler(BukkitLoader loader, @Nullable Player player) {
        // The async flag comes from the static default, so with 0 this yields false.
        this(loader, player, asyncByDefault != 0);
    }

    public LoaderTaskScheduler(BukkitLoader loader, boolean async) {
        // Schedulers built this way are not bound to a player, so tasks receive null.
        this(loader, null, async);
    }

    @Override
    public void cancelAll() {
        // Only the loader is passed, so cancellation does not consult this instance's tracker or
        // player.
        SchedulerTask.cancelAllTasks(loader);
    }

    @Override
    public PendingTaskTracker getExecutor() {
        return tasks;
    }

    @Override
    public Resettable submit(Consumer<Resettable> consumer) {
        // Each call builds a fresh task, and the returned Resettable is whatever runNow2 gives
        // back.
        return new SchedulerTask(player, async, tasks, consumer).runNow2(loader);
    }

    @Override
    public Resettable submit(Runnable runnable) {
        return new SchedulerTask(player, async, tasks, runnable).runNow2(loader);
    }

    @Override
    public Resettable scheduleRepeating(Consumer<Resettable> consumer, long delay, long period, TimeUnit unit) {
        // Delay, period and unit are passed on unchanged, so any time conversion is left to
        // SchedulerTask.
        return new SchedulerTask(player, async, tasks, consumer).runAtFixedRate2(loader, delay, period, unit);
    }

    @Override
    public Resettable scheduleRepeating(Runnable runnable, long delay, long period, TimeUnit unit) {
        return new SchedulerTask(player, async, tasks, runnable).runAtFixedRate2(loader, delay, period, unit);
    }

    @Override
    public Resettable scheduleDelayed(Consumer<Resettable> consumer, long delay, TimeUnit unit) {
        return new SchedulerTask(player, async, tasks, consumer).runDelayed2(loader, delay, unit);
    }

    @Override
    public Resettable scheduleDelayed(Runnable runnable, long delay, TimeUnit unit) {
        return new SchedulerTask(player, async, tasks, runnable).runDelayed2(loader, delay, unit);
    }
}
