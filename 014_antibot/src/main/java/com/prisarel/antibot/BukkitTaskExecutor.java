/*
 * Schedules work for a plugin through the WorkerPool interface. Every scheduling method builds a
 * fresh ScheduledPluginTask from this executor's optional player, its async flag, the shared
 * TaskListener and the caller's runnable or consumer. It then hands that task the loader together
 * with the delay, period and unit, and returns the resulting Listener2. Shutdown does not go
 * through the tasks this instance created; it goes through a static cancel keyed by the loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

/**
 * The all-argument constructor is private, so callers must use one of the two public constructors
 * below, and each of those fixes either the player or the async flag.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class BukkitTaskExecutor implements WorkerPool {

    /**
     * A single TaskListener is shared by every task this executor creates, and getExecutor returns
     * that same instance.
     */
    private final TaskListener taskScheduler = new TaskListener();
    private final BukkitLoader loader;
    private final @Nullable Player player;
    private final boolean async;

    public BukkitTaskExecutor(BukkitLoader loader, @Nullable Player player) {
        // An executor bound to a player always runs its tasks with async set to false.
        this(loader, player, false);
    }

    public BukkitTaskExecutor(BukkitLoader loader, boolean async) {
        // An executor built for async use has no player, so every task it creates gets a null
        // player.
        this(loader, null, async);
    }

    @Override
    public Listener2 scheduleConsumerRepeating(Consumer<Listener2> consumer, long delay, long period, TimeUnit unit) {
        // The consumer forms take a Consumer of Listener2, while the runnable forms take a plain
        // Runnable; apart from that, the two repeating variants build their task the same way.
        return new ScheduledPluginTask(player, async, taskScheduler, consumer).scheduleAtFixedRate(loader, delay, period, unit);
    }

    @Override
    public Listener2 scheduleRepeating(Runnable runnable, long delay, long period, TimeUnit unit) {
        return new ScheduledPluginTask(player, async, taskScheduler, runnable).scheduleAtFixedRate(loader, delay, period, unit);
    }

    @Override
    public Listener2 scheduleConsumer(Consumer<Listener2> consumer, long delay, TimeUnit unit) {
        return new ScheduledPluginTask(player, async, taskScheduler, consumer).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public Listener2 submit(Runnable r) {
        return new ScheduledPluginTask(player, async, taskScheduler, r).schedule(loader);
    }

    @Override
    public void shutdown() {
        // Cancellation is delegated to the static ScheduledPluginTask.cancelAll with the loader as
        // its only argument; this instance keeps no list of its own tasks.
        ScheduledPluginTask.cancelAll(loader);
    }

    @Override
    public Listener2 scheduleDelayed(Runnable command, long delay, TimeUnit unit) {
        return new ScheduledPluginTask(player, async, taskScheduler, command).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public Listener2 submitConsumer(Consumer<Listener2> consumer) {
        return new ScheduledPluginTask(player, async, taskScheduler, consumer).schedule(loader);
    }

    @Override
    public TaskListener getExecutor() {
        return taskScheduler;
    }

}
