/*
 * Schedules work on the Bukkit server by wrapping each action in a new SchedulerTaskWrapper and
 * starting it through the loader, either at once, after a delay or at a fixed rate. Every wrapper
 * made by one runner gets the same CountDownWaiter, player and async flag. The player constructor
 * always passes async as false, and the async constructor leaves the player null.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.bukkit.entity.Player;

public class BukkitTaskRunner implements TaskScheduler2 {
    /**
     * One registry shared by every task this runner creates; getRegistry hands out this same
     * instance.
     */
    private final CountDownWaiter store = new CountDownWaiter();
    private final boolean async;
    private final BukkitLoader loader;
    private final @Nullable Player player;

    public BukkitTaskRunner(BukkitLoader loader, boolean async) {
        this(loader, null, async);
    }

    public BukkitTaskRunner(BukkitLoader loader, @Nullable Player player) {
        this(loader, player, false);
    }

    private BukkitTaskRunner(BukkitLoader loader, @Nullable Player player, boolean async) {
        this.loader = loader;
        this.player = player;
        this.async = async;
    }

    @Override
    public BotSession2 schedule(Consumer<BotSession2> action) {
        return new SchedulerTaskWrapper(player, async, store, action).start(loader);
    }

    @Override
    public BotSession2 schedule(Runnable action) {
        return new SchedulerTaskWrapper(player, async, store, action).start(loader);
    }

    @Override
    public BotSession2 schedule(Runnable action, long delay, TimeUnit unit) {
        return new SchedulerTaskWrapper(player, async, store, action).startDelayed(loader, delay, unit);
    }

    @Override
    public BotSession2 schedule(Consumer<BotSession2> action, long delay, TimeUnit unit) {
        return new SchedulerTaskWrapper(player, async, store, action).startDelayed(loader, delay, unit);
    }

    @Override
    public BotSession2 scheduleAtFixedRate(Runnable action, long initialDelay, long period, TimeUnit unit) {
        return new SchedulerTaskWrapper(player, async, store, action).startRepeating(loader, initialDelay, period, unit);
    }

    @Override
    public BotSession2 scheduleAtFixedRate(Consumer<BotSession2> action, long initialDelay, long period, TimeUnit unit) {
        return new SchedulerTaskWrapper(player, async, store, action).startRepeating(loader, initialDelay, period, unit);
    }

    @Override
    public CountDownWaiter getRegistry() {
        return store;
    }

    @Override
    public void cancelAll() {
        SchedulerTaskWrapper.cancelAll(loader);
    }
}
