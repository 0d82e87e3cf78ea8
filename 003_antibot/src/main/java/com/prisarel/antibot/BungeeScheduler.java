package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Each schedule call wraps its task in a new handle bound to the shared registry, so every task
 * started here goes through that registry.
 */
@RequiredArgsConstructor
public class BungeeScheduler implements TaskScheduler {

    private final Plugin plugin;

    /**
     * One registry per scheduler, handed to every handle created below.
     */
    private final SessionRegistry registry = new SessionRegistry();

    @Override
    public SessionRegistry getTaskPool() {
        return registry;
    }

    @Override
    public ScheduledTaskHandle runRepeating(Runnable task, long delay, long interval, TimeUnit unit) {
        ScheduledTaskHandle handle = new ScheduledTaskHandle(registry, task);
        return handle.schedulePeriodic(plugin, delay, interval, unit);
    }

    @Override
    public ScheduledTaskHandle schedule(Runnable task) {
        ScheduledTaskHandle handle = new ScheduledTaskHandle(registry, task);
        return handle.runAsync2(plugin);
    }

    @Override
    public ScheduledTaskHandle schedule(Runnable task, long delay, TimeUnit unit) {
        ScheduledTaskHandle handle = new ScheduledTaskHandle(registry, task);
        return handle.scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public ScheduledTaskHandle schedule(Consumer<ProxySession> session) {
        ScheduledTaskHandle handle = new ScheduledTaskHandle(registry, session);
        return handle.runAsync2(plugin);
    }

    @Override
    public ScheduledTaskHandle schedule(Consumer<ProxySession> session, long delay, TimeUnit unit) {
        ScheduledTaskHandle handle = new ScheduledTaskHandle(registry, session);
        return handle.scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public ScheduledTaskHandle scheduleAtFixedRate(Consumer<ProxySession> session, long delay, long interval, TimeUnit unit) {
        ScheduledTaskHandle handle = new ScheduledTaskHandle(registry, session);
        return handle.schedulePeriodic(plugin, delay, interval, unit);
    }

    @Override
    public void cancelAll() {
        // Cancels every task the proxy scheduler holds for this plugin, including ones not started
        // through this class; the registry is not touched here.
        plugin.getProxy().getScheduler().cancel(plugin);
    }
}
