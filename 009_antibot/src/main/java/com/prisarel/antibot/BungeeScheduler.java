/*
 * Adapts the BungeeCord proxy scheduler to the TaskScheduler2 interface. Each scheduling method
 * wraps the runnable or consumer in a new PluginTask that shares the single PendingTracker, then
 * hands it to PluginTask for one-shot, delayed or repeating scheduling under this plugin. None of
 * the methods reads the async flag, so the same PluginTask call is chosen whether it is true or
 * false.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Lombok generates a constructor taking only the plugin, because taskRegistry is already
 * initialised.
 */
@RequiredArgsConstructor
public class BungeeScheduler implements TaskScheduler2 {

    private final Plugin plugin;
    /**
     * Created once per scheduler and passed into every PluginTask, so getPool exposes the tracker
     * that all tasks from this instance share.
     */
    private final PendingTracker taskRegistry = new PendingTracker();

    @Override
    public PendingTracker getPool() {
        return taskRegistry;
    }

    @Override
    public void cancelAll() {
        // Cancels through the proxy scheduler by plugin owner, so it stops every task registered
        // for this plugin, including ones not created through this class.
        plugin.getProxy().getScheduler().cancel(plugin);
    }

    @Override
    public PluginTask scheduleRunnableAtRate(boolean async, Runnable task, long delay, long period, TimeUnit unit) {
        return new PluginTask(taskRegistry, task).scheduleRepeating(plugin, delay, period, unit);
    }

    @Override
    public PluginTask scheduleConsumer(boolean async, Consumer<TaskHandle> task, long delay, TimeUnit unit) {
        return new PluginTask(taskRegistry, task).schedule3(plugin, delay, unit);
    }

    @Override
    public PluginTask scheduleConsumer(boolean async, Consumer<TaskHandle> task) {
        return new PluginTask(taskRegistry, task).runAsync2(plugin);
    }

    @Override
    public PluginTask scheduleRunnableAfter(boolean async, Runnable task, long delay, TimeUnit unit) {
        return new PluginTask(taskRegistry, task).schedule3(plugin, delay, unit);
    }

    @Override
    public PluginTask scheduleConsumerAtRate(boolean async, Consumer<TaskHandle> task, long delay, long period, TimeUnit unit) {
        return new PluginTask(taskRegistry, task).scheduleRepeating(plugin, delay, period, unit);
    }

    @Override
    public PluginTask scheduleRunnable(boolean async, Runnable task) {
        return new PluginTask(taskRegistry, task).runAsync2(plugin);
    }
}
