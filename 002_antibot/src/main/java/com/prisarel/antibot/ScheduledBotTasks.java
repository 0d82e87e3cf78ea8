/*
 * Schedules work for the plugin. Each scheduling call builds a new ScheduledPluginTask from this
 * instance's optional player, its async flag and one shared PendingCheckTracker, then starts that
 * task on the BukkitLoader, either right away, after a delay, or at a fixed rate. Because the
 * tracker is created once per instance, every task started here shares it, and getExecutor exposes
 * the same object.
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
 * Lombok generates the private constructor from the uninitialized final fields in declaration
 * order (loader, player, async), which is the order the public constructors pass them in.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ScheduledBotTasks implements TaskScheduler2 {

    private final BukkitLoader loader;
    /**
     * Null when the scheduler was built with the boolean-only constructor.
     */
    @Nullable
    private final Player player;
    private final PendingCheckTracker helper = new PendingCheckTracker();
    private final boolean async;
    /**
     * Integer.reverse(0) is 0, so as shown the player constructor passes async as false.
     */
    private static int defaultAsync = Integer.reverse(0);

    public ScheduledBotTasks(BukkitLoader loader, @Nullable Player player) {
        this(loader, player, defaultAsync != 0);
    }

    public ScheduledBotTasks(BukkitLoader loader, boolean async) {
        this(loader, null, async);
    }

    @Override
    public PendingCheckTracker getExecutor() {
        return helper;
    }

    @Override
    public void shutdown() {
        // Passes only the loader, not this instance's tracker or the tasks it started.
        ScheduledPluginTask.cancelAll(loader);
    }

    @Override
    public ScheduledJob scheduleRunnableAtRate(Runnable run, long delayTicks, long periodTicks, TimeUnit timeUnit) {
        // Runnable and Consumer overloads differ only in which ScheduledPluginTask constructor
        // they use. The Consumer form receives the running job, for example so it can cancel
        // itself.
        return new ScheduledPluginTask(player, async, helper, run).startAtFixedRate(loader, delayTicks, periodTicks, timeUnit);
    }

    @Override
    public ScheduledJob scheduleAtRate(Consumer<ScheduledJob> consumer, long delayTicks, long periodTicks, TimeUnit timeUnit) {
        return new ScheduledPluginTask(player, async, helper, consumer).startAtFixedRate(loader, delayTicks, periodTicks, timeUnit);
    }

    @Override
    public ScheduledJob scheduleOnce(Consumer<ScheduledJob> consumer, long delayTicks, TimeUnit timeUnit) {
        return new ScheduledPluginTask(player, async, helper, consumer).startDelayed(loader, delayTicks, timeUnit);
    }

    @Override
    public ScheduledJob scheduleRunnableOnce(Runnable run, long delayTicks, TimeUnit timeUnit) {
        return new ScheduledPluginTask(player, async, helper, run).startDelayed(loader, delayTicks, timeUnit);
    }

    @Override
    public ScheduledJob submit(Runnable run) {
        return new ScheduledPluginTask(player, async, helper, run).start(loader);
    }

    @Override
    public ScheduledJob submitConsumer(Consumer<ScheduledJob> consumer) {
        return new ScheduledPluginTask(player, async, helper, consumer).start(loader);
    }
}
