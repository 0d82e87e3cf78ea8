package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@AllArgsConstructor
public class BungeeTaskScheduler implements TaskScheduler {

    private final PendingTaskTracker registry = new PendingTaskTracker();

    private final Plugin plugin;

    @Override
    public PendingTaskTracker getExecutor() {
        return registry;
    }

    @Override
    public AsyncTask submit(Runnable runnable) {
        AsyncTask task = new AsyncTask(registry, runnable);
        return task.runAsync2(plugin);
    }

    @Override
    public AsyncTask submit(Consumer<Resettable> consumer) {
        return new AsyncTask(registry, consumer).runAsync2(plugin);
    }

    @Override
    public AsyncTask scheduleDelayed(Runnable runnable, long time, TimeUnit unit) {
        return new AsyncTask(registry, runnable).scheduleDelayed(plugin, time, unit);
    }

    @Override
    public AsyncTask scheduleDelayed(Consumer<Resettable> consumer, long delay, TimeUnit unit) {
        return new AsyncTask(registry, consumer).scheduleDelayed(plugin, delay, unit);
    }

    @Override
    public AsyncTask scheduleRepeating(Runnable runnable, long delay, long period, TimeUnit unit) {
        return new AsyncTask(registry, runnable).scheduleRepeating(plugin, delay, period, unit);
    }

    @Override
    public AsyncTask scheduleRepeating(Consumer<Resettable> consumer, long delay, long period, TimeUnit unit) {
        return new AsyncTask(registry, consumer).scheduleRepeating(plugin, delay, period, unit);
    }

    @Override
    public void cancelAll() {
        plugin.getProxy().getScheduler().cancel(plugin);
    }
}
