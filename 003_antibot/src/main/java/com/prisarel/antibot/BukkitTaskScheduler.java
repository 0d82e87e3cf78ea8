/*
 * Adapts the scheduling interface to the plugin loader: each overload wraps its action in a new
 * PluginTaskScheduler carrying this instance's async flag and its one shared task pool, then
 * starts it immediately, after a delay or on a repeating timer. The pool is the only state and is
 * created once per scheduler, while cancelAll hands cancellation to PluginTaskScheduler for the
 * loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

/**
 * Lombok leaves out the initialized final taskPool, so the generated constructor takes only the
 * loader and the async flag.
 */
@AllArgsConstructor
public class BukkitTaskScheduler implements TaskScheduler {

    private final BukkitLoader loader;
    private final boolean async;
    private final SessionRegistry taskPool = new SessionRegistry();

    @Override
    public SessionRegistry getTaskPool() {
        return taskPool;
    }

    @Override
    public void cancelAll() {
        PluginTaskScheduler.cancelAll(loader);
    }

    @Override
    public ProxySession schedule(Consumer<ProxySession> action, long delay, long period, TimeUnit unit) {
        return new PluginTaskScheduler(async, taskPool, action).startTimer(loader, delay, period, unit);
    }

    @Override
    public ProxySession schedule(Consumer<ProxySession> action) {
        return new PluginTaskScheduler(async, taskPool, action).start(loader);
    }

    @Override
    public ProxySession schedule(Runnable action) {
        // The Runnable and Consumer overloads differ only in the action type passed to
        // PluginTaskScheduler.
        return new PluginTaskScheduler(async, taskPool, action).start(loader);
    }

    @Override
    public ProxySession schedule(Runnable action, long delay, TimeUnit unit) {
        return new PluginTaskScheduler(async, taskPool, action).startDelayed(loader, delay, unit);
    }

    @Override
    public ProxySession schedule(Consumer<ProxySession> action, long delay, TimeUnit unit) {
        return new PluginTaskScheduler(async, taskPool, action).startDelayed(loader, delay, unit);
    }

    @Override
    public ProxySession scheduleRunnableRepeating(Runnable action, long delay, long period, TimeUnit unit) {
        return new PluginTaskScheduler(async, taskPool, action).startTimer(loader, delay, period, unit);
    }
}
