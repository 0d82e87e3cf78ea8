/*
 * Adapts TaskScheduler to Bukkit: every submit or schedule call wraps the task in a new
 * PluginTaskScheduler, which carries this instance's player, async flag and tracker, then hands it
 * to the loader to run now, after a delay or at a fixed rate. All those wrappers share one
 * PendingRequestTracker, which getExecutor exposes, while shutdown makes a static cancelAllTasks
 * call with only the loader, not this instance's player or flag.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;

/**
 * Private all-args constructor; the two public constructors each fix either the player (null) or
 * the async flag (derived).
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BukkitTaskScheduler implements TaskScheduler {

    private final BukkitLoader loader;
    /**
     * Null when built through the loader-and-async constructor.
     */
    @Nullable
    private final Player player;
    private final boolean async;
    /**
     * Reversing the bits of zero gives zero, so the player constructor passes async as false.
     */
    private static int defaultAsync = Integer.reverse(0);
    /**
     * One tracker per scheduler instance, passed to every task wrapper it creates.
     */
    private final PendingRequestTracker registry = new PendingRequestTracker();

    public BukkitTaskScheduler(BukkitLoader loader, boolean async) {
        this(loader, null, async);
    }

    public BukkitTaskScheduler(BukkitLoader loader, @Nullable Player player) {
        this(loader, player, defaultAsync != 0);
    }

    @Override
    public Scheduler submit(Consumer<Scheduler> task) {
        return new PluginTaskScheduler(player, async, registry, task).scheduleNow(loader);
    }

    @Override
    public Scheduler submit(Runnable task) {
        return new PluginTaskScheduler(player, async, registry, task).scheduleNow(loader);
    }

    @Override
    public Scheduler schedule(Consumer<Scheduler> task, long ticks, TimeUnit unit) {
        return new PluginTaskScheduler(player, async, registry, task).scheduleDelayed(loader, ticks, unit);
    }

    @Override
    public Scheduler scheduleAtFixedRate(Consumer<Scheduler> task,
                                                                                        long delay,
                                                                                        long period,
                                                                                        TimeUnit unit) {
        return new PluginTaskScheduler(player, async, registry, task).scheduleAtFixedRate(loader, delay, period, unit);
    }

    @Override
    public Scheduler schedule(Runnable task, long ticks, TimeUnit unit) {
        return new PluginTaskScheduler(player, async, registry, task).scheduleDelayed(loader, ticks, unit);
    }

    @Override
    public Scheduler scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
        return new PluginTaskScheduler(player, async, registry, task).scheduleAtFixedRate(loader, delay, period, unit);
    }

    @Override
    public PendingRequestTracker getExecutor() {
        return registry;
    }

    @Override
    public void shutdown() {
        PluginTaskScheduler.cancelAllTasks(loader);
    }
}
