/*
 * Implements the PlatformOptions scheduling calls for a BungeeCord plugin. Every schedule overload
 * wraps the Runnable or TaskContext consumer in a ScheduledTask3 and returns it after start,
 * passing the stored plugin along with delay, period and unit unchanged. No overload reads the
 * async argument.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.plugin.Plugin;

public class BungeeTaskScheduler implements PlatformOptions{
    /**
     * Owner passed to every ScheduledTask3.start call and to the proxy scheduler in cancel2.
     */
    private final Plugin plugin;

    @Override
    public ScheduledTask3 schedule(boolean async, Runnable task) {
        return new ScheduledTask3(task).start(plugin);
    }

    @Override
    public ScheduledTask3 schedule(boolean async, Runnable task, long delay, long period, TimeUnit unit) {
        return new ScheduledTask3(task).start(plugin, delay, period, unit);
    }

    @Override
    public ScheduledTask3 schedule(boolean async, java.util.function.Consumer<TaskContext> task) {
        return new ScheduledTask3(task).start(plugin);
    }

    public BungeeTaskScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ScheduledTask3 schedule(boolean async, Runnable task, long delay, TimeUnit unit) {
        return new ScheduledTask3(task).start(plugin, delay, unit);
    }

    @Override
    public ScheduledTask3 schedule(boolean async, java.util.function.Consumer<TaskContext> task, long delay, TimeUnit unit) {
        return new ScheduledTask3(task).start(plugin, delay, unit);
    }

    @Override
    public void cancel2() {
        // Cancels every task the proxy scheduler holds for this plugin, including tasks not
        // started through this class.
        plugin.getProxy().getScheduler().cancel(plugin);
    }

    @Override
    public ScheduledTask3 schedule(boolean async, java.util.function.Consumer<TaskContext> task, long delay, long period, TimeUnit unit) {
        return new ScheduledTask3(task).start(plugin, delay, period, unit);
    }
}
