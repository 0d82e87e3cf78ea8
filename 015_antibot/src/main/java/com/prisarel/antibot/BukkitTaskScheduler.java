/*
 * Adapts TaskScheduler to a BukkitLoader: every run method wraps its Runnable or
 * Consumer<BotCheck> in a new TaskBuilder carrying this scheduler's player, async flag and shared
 * PendingHandlerList. That builder is then started through the loader at once, after a delay, or
 * repeatedly with an interval and limit. The returned BotCheck is whatever TaskBuilder.start
 * yields. shutdown passes the loader to a static TaskBuilder method and does not track tasks here.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.bukkit.entity.Player;

public class BukkitTaskScheduler implements TaskScheduler {
    private final BukkitLoader loader;
    @Nullable private final Player player;
    private final boolean async;
    /**
     * This one list is passed to every TaskBuilder the scheduler creates and is returned by
     * getExecutor, so all of its tasks share it.
     */
    private final PendingHandlerList options = new PendingHandlerList();

    /**
     * A scheduler built with a player always has async set to false.
     */
    public BukkitTaskScheduler(BukkitLoader loader, @Nullable Player player) {
        this(loader, player, false);
    }

    private BukkitTaskScheduler(BukkitLoader loader, @Nullable Player player, boolean async) {
        this.loader = loader;
        this.player = player;
        this.async = async;
    }

    /**
     * A scheduler built this way has a null player for every task.
     */
    public BukkitTaskScheduler(BukkitLoader loader, boolean async) {
        this(loader, null, async);
    }

    @Override
    public PendingHandlerList getExecutor() {
        return options;
    }

    @Override
    public BotCheck runTask(Runnable runnable) {
        return new TaskBuilder(player, async, options, runnable).start(loader);
    }

    @Override
    public BotCheck runTaskSelf(Consumer<BotCheck> consumer) {
        return new TaskBuilder(player, async, options, consumer).start(loader);
    }

    @Override
    public BotCheck runDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        return new TaskBuilder(player, async, options, runnable).start(loader, delay, timeUnit);
    }

    @Override
    public BotCheck runTaskSelfDelayed(Consumer<BotCheck> consumer, long delay, TimeUnit timeUnit) {
        return new TaskBuilder(player, async, options, consumer).start(loader, delay, timeUnit);
    }

    @Override
    public BotCheck runTimer(Runnable runnable, long interval, long limit, TimeUnit timeUnit) {
        return new TaskBuilder(player, async, options, runnable).start(loader, interval, limit, timeUnit);
    }

    @Override
    public BotCheck runTaskSelfTimer(Consumer<BotCheck> consumer, long interval, long limit, TimeUnit timeUnit) {
        return new TaskBuilder(player, async, options, consumer).start(loader, interval, limit, timeUnit);
    }

    @Override
    public void shutdown() {
        TaskBuilder.shutdown(loader);
    }
}
