/*
 * Adapts the plugin's TaskScheduler interface to the BungeeCord proxy. Every scheduling call wraps
 * the Runnable or Consumer in a new ScheduledTask2, and all of those tasks share one
 * PendingRequestTracker. The plugin is then handed to that task, which does the scheduling.
 * shutdown cancels everything the proxy scheduler holds for the plugin in a single call.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class BungeeTaskScheduler implements TaskScheduler {
    private final Plugin plugin;
    /**
     * One tracker serves the scheduler's whole lifetime: every task built here receives it, and
     * getExecutor returns the same instance.
     */
    private final PendingRequestTracker taskRegistry = new PendingRequestTracker();

    @Override
    public ScheduledTask2 scheduleAtFixedRate(Consumer<Scheduler> consumer, long period, long delay, TimeUnit unit) {
        return new ScheduledTask2(taskRegistry, consumer).scheduleAtFixedRate(
                plugin, period, delay, unit);
    }

    @Override
    public PendingRequestTracker getExecutor() {
        return taskRegistry;
    }

    @Override
    public ScheduledTask2 scheduleAtFixedRate(Runnable runnable, long period, long delay, TimeUnit unit) {
        return new ScheduledTask2(taskRegistry, runnable).scheduleAtFixedRate(
                plugin, period, delay, unit);
    }

    @Override
    public ScheduledTask2 schedule(Runnable runnable, long delay, TimeUnit unit) {
        return new ScheduledTask2(taskRegistry, runnable).schedule3(plugin, delay, unit);
    }

    @Override
    public void shutdown() {
        ProxyServer proxyServer = plugin.getProxy();
        proxyServer.getScheduler().cancel(plugin);
    }

    @Override
    public ScheduledTask2 submit(Runnable runnable) {
        return new ScheduledTask2(taskRegistry, runnable).runAsync2(plugin);
    }

    @Override
    public ScheduledTask2 submit(Consumer<Scheduler> consumer) {
        return new ScheduledTask2(taskRegistry, consumer).runAsync2(plugin);
    }

    @Override
    public ScheduledTask2 schedule(Consumer<Scheduler> consumer, long delay, TimeUnit unit) {
        return new ScheduledTask2(taskRegistry, consumer).schedule3(plugin, delay, unit);
    }
}
