/*
 * Adapts TaskScheduler to a Bukkit plugin: each run method wraps its Runnable or Consumer in a new
 * DelayedTask carrying this scheduler's async flag and shared registry, then starts it through the
 * loader at once, after a delay, or on a repeating timer. shutdown cancels tasks through a static
 * DelayedTask call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BukkitScheduler implements TaskScheduler {

    private final BukkitLoader loader;
    private final boolean async;
    /**
     * Shared by every DelayedTask this scheduler creates and exposed by getExecutor; because it is
     * an initialized final field, Lombok leaves it out of the generated constructor, which takes
     * only loader and async.
     */
    private final PendingHandlerList registry = new PendingHandlerList();

    @Override
    public PendingHandlerList getExecutor() {
        return registry;
    }

    @Override
    public BotCheck runTask(Runnable runnable) {
        return new DelayedTask(async, registry, runnable).runNow(loader);
    }

    @Override
    public BotCheck runTaskSelf(Consumer<BotCheck> consumer) {
        return new DelayedTask(async, registry, consumer).runNow(loader);
    }

    @Override
    public BotCheck runDelayed(Runnable runnable, long time, TimeUnit timeUnit) {
        return new DelayedTask(async, registry, runnable).runDelayed(loader, time, timeUnit);
    }

    @Override
    public BotCheck runTaskSelfDelayed(Consumer<BotCheck> consumer, long ticks, TimeUnit timeUnit) {
        return new DelayedTask(async, registry, consumer).runDelayed(loader, ticks, timeUnit);
    }

    @Override
    public BotCheck runTimer(Runnable runnable, long time, long period, TimeUnit timeUnit) {
        return new DelayedTask(async, registry, runnable).runTimer(loader, time, period, timeUnit);
    }

    @Override
    public BotCheck runTaskSelfTimer(Consumer<BotCheck> consumer, long time, long period, TimeUnit timeUnit) {
        return new DelayedTask(async, registry, consumer).runTimer(loader, time, period, timeUnit);
    }

    @Override
    public void shutdown() {
        // Goes through the loader via a static DelayedTask method rather than through this
        // scheduler's registry.
        DelayedTask.cancelAllTasks(loader);
    }
}
