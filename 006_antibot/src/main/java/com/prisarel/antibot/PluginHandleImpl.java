/*
 * Adapts a BungeeCord plugin to PluginHandle. Every schedule overload wraps its Runnable or
 * Consumer<ServerTask> in a new BotTask and starts it against the held plugin, either at once,
 * after a delay or repeating, and returns that task. cancel2 goes through the proxy scheduler
 * instead and cancels all tasks registered for the plugin.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class PluginHandleImpl implements PluginHandle {

    /**
     * Owner passed to each BotTask start call and to the scheduler; set once by the
     * Lombok-generated constructor.
     */
    private final Plugin plugin;

    @Override
    public BotTask schedule(boolean sync, Runnable runnable, long delay, TimeUnit unit) {
        return new BotTask(runnable).startDelayed(plugin, delay, unit);
    }

    @Override
    public BotTask schedule(boolean sync, Runnable runnable, long delay, long period, TimeUnit unit) {
        return new BotTask(runnable).startRepeating(plugin, delay, period, unit);
    }

    @Override
    public BotTask schedule(boolean sync, Runnable runnable) {
        return new BotTask(runnable).start(plugin);
    }

    @Override
    public BotTask schedule(boolean sync, Consumer<ServerTask> consumer) {
        return new BotTask(consumer).start(plugin);
    }

    @Override
    public void cancel2() {
        // Cancels all tasks the proxy scheduler holds for this plugin, including tasks not started
        // through this handle.
        plugin.getProxy().getScheduler().cancel(plugin);
    }

    @Override
    public BotTask schedule(boolean sync, Consumer<ServerTask> consumer, long delay, long period, TimeUnit unit) {
        return new BotTask(consumer).startRepeating(plugin, delay, period, unit);
    }

    @Override
    public BotTask schedule(boolean sync, Consumer<ServerTask> consumer, long delay, TimeUnit unit) {
        return new BotTask(consumer).startDelayed(plugin, delay, unit);
    }

}
