/*
 * Adapts a generic scheduling interface to Bukkit. Each submitted task, either a Consumer that
 * receives its own session or a plain Runnable, is wrapped in a new BukkitTaskWrapper and started
 * at once, after a delay, or repeatedly through the plugin loader. Every wrapper gets the same
 * async flag, fixed at construction, and the same CountDownWaiter. Cancelling is a static
 * BukkitTaskWrapper call keyed by the loader, not a walk over the wrappers made here.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TaskSchedulerAdapter implements TaskScheduler2 {

    private final BukkitLoader loader;
    /**
     * One waiter per adapter, passed to every wrapper this class creates and returned as is by
     * getRegistry.
     */
    private final CountDownWaiter taskQueue = new CountDownWaiter();
    private final boolean async;

    @Override
    public BotSession2 scheduleAtFixedRate(Consumer<BotSession2> task, long delayMillis, long intervalMillis, TimeUnit timeUnit) {
        return new BukkitTaskWrapper(async, taskQueue, task).scheduleRepeating(loader, delayMillis, intervalMillis, timeUnit);
    }

    @Override
    public BotSession2 schedule(Consumer<BotSession2> task, long delayMillis, TimeUnit timeUnit) {
        return new BukkitTaskWrapper(async, taskQueue, task).scheduleLater(loader, delayMillis, timeUnit);
    }

    @Override
    public BotSession2 schedule(Consumer<BotSession2> task) {
        return new BukkitTaskWrapper(async, taskQueue, task).scheduleNow(loader);
    }

    @Override
    public BotSession2 scheduleAtFixedRate(Runnable task, long delayMillis, long intervalMillis, TimeUnit timeUnit) {
        return new BukkitTaskWrapper(async, taskQueue, task).scheduleRepeating(loader, delayMillis, intervalMillis, timeUnit);
    }

    @Override
    public BotSession2 schedule(Runnable task, long delayMillis, TimeUnit timeUnit) {
        return new BukkitTaskWrapper(async, taskQueue, task).scheduleLater(loader, delayMillis, timeUnit);
    }

    @Override
    public BotSession2 schedule(Runnable task) {
        return new BukkitTaskWrapper(async, taskQueue, task).scheduleNow(loader);
    }

    @Override
    public CountDownWaiter getRegistry() {
        return taskQueue;
    }

    @Override
    public void cancelAll() {
        BukkitTaskWrapper.cancelAll(loader);
    }
}
