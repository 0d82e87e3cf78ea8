/*
 * Runs work on a BungeeCord proxy for the TaskScheduler2 interface. Each schedule method wraps a
 * Runnable or a Consumer<GuardedSession> in a new TaskBuilder that holds the one shared
 * ListenerRegistry, then starts it once, after a delay, or repeatedly through the owning Plugin.
 * getExecutor returns that same registry, and shutdown cancels the plugin's tasks on the proxy
 * scheduler.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class BungeeTaskScheduler implements TaskScheduler2 {

    /**
     * Every TaskBuilder made here gets this one instance.
     */
    private final ListenerRegistry taskRegistry = new ListenerRegistry();
    private final Plugin plugin;

    @Override
    public TaskBuilder schedule(boolean storing, Runnable runnable) {
        // Returns whatever start returns for a builder created just for this call.
        return new TaskBuilder(taskRegistry, runnable).start(plugin);
    }

    @Override
    public TaskBuilder schedule(boolean storing, Consumer<GuardedSession> scopedConsumer) {
        return new TaskBuilder(taskRegistry, scopedConsumer).start(plugin);
    }

    @Override
    public TaskBuilder scheduleDelayed(boolean storing, Runnable runnable, long delay, TimeUnit unit) {
        return new TaskBuilder(taskRegistry, runnable).startDelayed(plugin, delay, unit);
    }

    @Override
    public TaskBuilder scheduleDelayed(boolean storing, Consumer<GuardedSession> scopedConsumer,
                                       long delay, TimeUnit unit) {
        return new TaskBuilder(taskRegistry, scopedConsumer).startDelayed(plugin, delay, unit);
    }

    @Override
    public TaskBuilder scheduleRepeating(boolean storing, Runnable runnable, long delay, long interval, TimeUnit unit) {
        return new TaskBuilder(taskRegistry, runnable).startRepeating(plugin, delay, interval, unit);
    }

    @Override
    public TaskBuilder scheduleRepeating(boolean storing, Consumer<GuardedSession> scopedConsumer, long delay,
                                         long interval, TimeUnit unit) {
        return new TaskBuilder(taskRegistry, scopedConsumer).startRepeating(plugin, delay, interval, unit);
    }

    @Override
    public ListenerRegistry getExecutor() {
        return taskRegistry;
    }

    @Override
    public void shutdown() {
        // Cancels by plugin, so it also stops tasks this plugin scheduled through the proxy
        // without going through this class.
        plugin.getProxy().getScheduler().cancel(plugin);
    }
}
