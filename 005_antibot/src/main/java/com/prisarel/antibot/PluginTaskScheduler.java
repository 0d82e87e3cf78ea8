/*
 * Implements TaskScheduler2 for a BungeeCord proxy plugin. Each Runnable or Consumer<BotSession2>
 * is wrapped in a ScheduledJob that receives the same CountDownWaiter. The job is then started
 * right away, after a delay, or repeatedly through the job's own methods. cancelAll bypasses the
 * jobs and asks the proxy scheduler to cancel every task owned by this plugin.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class PluginTaskScheduler implements TaskScheduler2 {
    private final Plugin plugin;
    /**
     * A single waiter is handed to every job this scheduler creates, and the getter exposes that
     * same instance to callers.
     */
    @Getter private final CountDownWaiter registry = new CountDownWaiter();

    @Override
    public ScheduledJob schedule(Runnable task) {
        return new ScheduledJob(registry, task).runAsync2(plugin);
    }

    @Override
    public ScheduledJob schedule(Runnable task, long delay, TimeUnit unit) {
        return new ScheduledJob(registry, task).scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public ScheduledJob schedule(Consumer<BotSession2> action) {
        return new ScheduledJob(registry, action).runAsync2(plugin);
    }

    @Override
    public ScheduledJob schedule(Consumer<BotSession2> action, long delay, TimeUnit unit) {
        return new ScheduledJob(registry, action).scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public ScheduledJob scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return new ScheduledJob(registry, task).scheduleRepeating(plugin, initialDelay, period, unit);
    }

    @Override
    public ScheduledJob scheduleAtFixedRate(Consumer<BotSession2> action, long initialDelay, long period, TimeUnit unit) {
        return new ScheduledJob(registry, action).scheduleRepeating(plugin, initialDelay, period, unit);
    }

    @Override
    public void cancelAll() {
        // Cancellation is by plugin owner, so it also stops tasks scheduled for this plugin
        // outside this class.
        plugin.getProxy().getScheduler().cancel(plugin);
    }
}
