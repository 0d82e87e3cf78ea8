/*
 * Adapts a BungeeCord plugin's scheduler to the TaskScheduler interface. Each submit or schedule
 * call wraps the given Runnable or Consumer<ConnectionSession> in a new ScheduledWork together
 * with this instance's one ListenerRegistry. It then schedules that work through the plugin with
 * the matching ScheduledWork method and returns it. shutdown cancels the proxy's tasks for the
 * plugin.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class PluginTaskScheduler implements TaskScheduler {
    private final Plugin plugin;
    /**
     * One registry exists per scheduler. It is handed to every ScheduledWork and returned by
     * getExecutor, so all tasks share it.
     */
    private final ListenerRegistry listeners = new ListenerRegistry();

    @Override
    public ListenerRegistry getExecutor() {
        return listeners;
    }

    @Override
    public ScheduledWork submit(Runnable task) {
        return new ScheduledWork(listeners, task).scheduleAsync(plugin);
    }

    @Override
    public ScheduledWork submitConsumer(Consumer<ConnectionSession> task) {
        return new ScheduledWork(listeners, task).scheduleAsync(plugin);
    }

    @Override
    public ScheduledWork scheduleDelayed(Runnable task, long delay, TimeUnit unit) {
        return new ScheduledWork(listeners, task).scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public ScheduledWork scheduleConsumer(Consumer<ConnectionSession> task, long delay, TimeUnit unit) {
        return new ScheduledWork(listeners, task).scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public ScheduledWork scheduleRepeating(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        return new ScheduledWork(listeners, task).scheduleRepeating(plugin, initialDelay, delay, unit);
    }

    @Override
    public ScheduledWork scheduleConsumerRepeating(Consumer<ConnectionSession> task, long initialDelay, long delay, TimeUnit unit) {
        return new ScheduledWork(listeners, task).scheduleRepeating(plugin, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // This cancels every proxy scheduler task registered to this plugin, including tasks that
        // were not created through this class.
        plugin.getProxy().getScheduler().cancel(plugin);
    }
}
