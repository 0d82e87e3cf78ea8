/*
 * Velocity-side scheduler that turns every request into a new LoaderTask, tied to one shared
 * SessionRegistry and started through the VelocityLoader. The Runnable and Consumer overloads
 * differ only in which task constructor they call. Immediate, delayed and repeating requests map
 * to schedule2, scheduleAfter and scheduleRepeating. Returning LoaderTask narrows the interface's
 * ProxySession return type.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityScheduler implements TaskScheduler {

    /**
     * There is one pool per scheduler, and every LoaderTask receives it, so getTasks and cancelAll
     * work on the tasks tracked there.
     */
    private final SessionRegistry taskPool = new SessionRegistry();
    private final VelocityLoader loader;

    @Override
    public LoaderTask schedule(Runnable runnable) {
        return new LoaderTask(taskPool, runnable).schedule2(loader);
    }

    @Override
    public LoaderTask scheduleAtFixedRate(Runnable runnable, long delay, long schedule, TimeUnit unit) {
        return new LoaderTask(taskPool, runnable).scheduleRepeating(loader, delay, schedule, unit);
    }

    @Override
    public LoaderTask schedule(Runnable runnable, long delay, TimeUnit unit) {
        return new LoaderTask(taskPool, runnable).scheduleAfter(loader, delay, unit);
    }

    @Override
    public LoaderTask schedule(Consumer<ProxySession> consumer) {
        return new LoaderTask(taskPool, consumer).schedule2(loader);
    }

    @Override
    public LoaderTask scheduleAtFixedRate(Consumer<ProxySession> consumer, long delay, long schedule, TimeUnit unit) {
        return new LoaderTask(taskPool, consumer).scheduleRepeating(loader, delay, schedule, unit);
    }

    @Override
    public LoaderTask schedule(Consumer<ProxySession> consumer, long delay, TimeUnit unit) {
        return new LoaderTask(taskPool, consumer).scheduleAfter(loader, delay, unit);
    }

    @Override
    public SessionRegistry getTaskPool() {
        return taskPool;
    }

    @Override
    public void cancelAll() {
        // Cancels each session in the snapshot that getTasks takes from the pool.
        getTasks().forEach(ProxySession::cancel);
    }
}
