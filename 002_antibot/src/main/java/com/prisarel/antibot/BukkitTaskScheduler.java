/*
 * Adapts each scheduling request onto the Bukkit scheduler through the loader. Every call wraps
 * the runnable or consumer in a new ScheduledTask2 built with this scheduler's async flag and its
 * shared PendingCheckTracker. It then starts the task at once, once after a delay, or on a
 * repeating timer. getExecutor returns that same tracker instance, the one handed to every task.
 * shutdown does not walk individual tasks; it calls ScheduledTask2's static cancelAll with the
 * plugin.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BukkitTaskScheduler
implements TaskScheduler2 {
    /**
     * Initialized inline, so Lombok's generated constructor leaves it out and takes only plugin
     * and async, in field order.
     */
    private final PendingCheckTracker registry = new PendingCheckTracker();
    private final BukkitLoader plugin;
    /**
     * Fixed at construction, so every task this instance creates runs in the same mode; sync and
     * async work need separate scheduler instances.
     */
    private final boolean async;

    @Override
    public PendingCheckTracker getExecutor() {
        return this.registry;
    }

    @Override
    public ScheduledTask3 scheduleOnce(Consumer<ScheduledTask3> consumer, long delay, TimeUnit unit) {
        // The consumer form receives its own task handle, so the callback can act on itself; the
        // Runnable overloads differ only in that.
        return new ScheduledTask2(this.async, this.registry, consumer).startLater(this.plugin, delay, unit);
    }

    @Override
    public ScheduledTask3 scheduleRunnableOnce(Runnable runnable, long delay, TimeUnit unit) {
        return new ScheduledTask2(this.async, this.registry, runnable).startLater(this.plugin, delay, unit);
    }

    @Override
    public ScheduledTask3 scheduleAtRate(Consumer<ScheduledTask3> consumer, long delay, long period, TimeUnit unit) {
        // delay and period share the single unit argument.
        return new ScheduledTask2(this.async, this.registry, consumer).startTimer(this.plugin, delay, period, unit);
    }

    @Override
    public ScheduledTask3 submit(Runnable runnable) {
        return new ScheduledTask2(this.async, this.registry, runnable).start(this.plugin);
    }

    @Override
    public void shutdown() {
        // No task handles are kept here, so stopping goes through the static cancelAll keyed on
        // the plugin.
        ScheduledTask2.cancelAll(this.plugin);
    }

    @Override
    public ScheduledTask3 scheduleRunnableAtRate(Runnable runnable, long delay, long period, TimeUnit unit) {
        return new ScheduledTask2(this.async, this.registry, runnable).startTimer(this.plugin, delay, period, unit);
    }

    @Override
    public ScheduledTask3 submitConsumer(Consumer<ScheduledTask3> consumer) {
        return new ScheduledTask2(this.async, this.registry, consumer).start(this.plugin);
    }
}
