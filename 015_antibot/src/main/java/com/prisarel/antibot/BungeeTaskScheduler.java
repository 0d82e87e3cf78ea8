/*
 * Creates background work on the BungeeCord proxy for the plugin passed to the Lombok-generated
 * constructor. Each run method wraps its Runnable or BotCheck consumer in a new BungeeTask that
 * shares this scheduler's single PendingHandlerList. It then schedules that task once, after a
 * delay, or repeatedly, against that plugin.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class BungeeTaskScheduler implements TaskScheduler {

    /**
     * Built once per scheduler and handed to every task it creates and to getExecutor callers, so
     * all of them share one list. Being initialised here keeps it out of the Lombok constructor,
     * which then takes only the plugin.
     */
    private final PendingHandlerList listener = new PendingHandlerList();
    private final Plugin plugin;

    @Override
    public void shutdown() {
        // Cancels, through the proxy's scheduler, every task registered under this plugin,
        // including those started by the methods below.
        this.plugin.getProxy().getScheduler().cancel(this.plugin);
    }

    @Override
    public BungeeTask runTaskSelfDelayed(Consumer<BotCheck> consumer, long delay, TimeUnit unit) {
        return new BungeeTask(this.listener, consumer).scheduleDelayed(this.plugin, delay, unit);
    }

    @Override
    public BungeeTask runTaskSelfTimer(Consumer<BotCheck> consumer, long delay, long period, TimeUnit unit) {
        return new BungeeTask(this.listener, consumer).scheduleRepeating(this.plugin, delay, period, unit);
    }

    @Override
    public BungeeTask runTask(Runnable runnable) {
        return new BungeeTask(this.listener, runnable).runAsync2(this.plugin);
    }

    @Override
    public PendingHandlerList getExecutor() {
        return this.listener;
    }

    @Override
    public BungeeTask runTaskSelf(Consumer<BotCheck> consumer) {
        return new BungeeTask(this.listener, consumer).runAsync2(this.plugin);
    }

    @Override
    public BungeeTask runTimer(Runnable runnable, long delay, long period, TimeUnit unit) {
        return new BungeeTask(this.listener, runnable).scheduleRepeating(this.plugin, delay, period, unit);
    }

    @Override
    public BungeeTask runDelayed(Runnable runnable, long delay, TimeUnit unit) {
        return new BungeeTask(this.listener, runnable).scheduleDelayed(this.plugin, delay, unit);
    }
}
