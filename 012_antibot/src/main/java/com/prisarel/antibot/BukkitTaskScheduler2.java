package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Generated;

public class BukkitTaskScheduler2 implements TaskScheduler {
    private final PendingRequestTracker taskRegistry = new PendingRequestTracker();
    private final boolean async;
    private final BukkitLoader loader;

    @Override
    public ClientSession scheduleAtFixedRate(Consumer<ClientSession> runnable, long initialDelay, long period, TimeUnit unit) {
        BoyerMooreMatcher task = new BoyerMooreMatcher(async, taskRegistry, runnable);
        return task.scheduleRepeating(loader, initialDelay, period, unit);
    }

    @Override
    public ClientSession scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        BoyerMooreMatcher task = new BoyerMooreMatcher(async, taskRegistry, runnable);
        return task.scheduleRepeating(loader, initialDelay, period, timeUnit);
    }

    @Override
    public ClientSession schedule(Consumer<ClientSession> runnable, long delay, TimeUnit unit) {
        BoyerMooreMatcher task = new BoyerMooreMatcher(async, taskRegistry, runnable);
        return task.scheduleDelayed(loader, delay, unit);
    }

    @Override
    public void shutdown() {
        BoyerMooreMatcher.cancelAll(loader);
    }

    @Override
    public PendingRequestTracker getExecutor() {
        return taskRegistry;
    }

    @Generated
    public BukkitTaskScheduler2(BukkitLoader loader, boolean async) {
        this.loader = loader;
        this.async = async;
    }

    @Override
    public ClientSession schedule(Runnable runnable, long delay, TimeUnit unit) {
        BoyerMooreMatcher task = new BoyerMooreMatcher(async, taskRegistry, runnable);
        return task.scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ClientSession submit(Runnable runnable) {
        BoyerMooreMatcher task = new BoyerMooreMatcher(async, taskRegistry, runnable);
        return task.scheduleNow(loader);
    }

    @Override
    public ClientSession submit(Consumer<ClientSession> runnable) {
        BoyerMooreMatcher task = new BoyerMooreMatcher(async, taskRegistry, runnable);
        return task.scheduleNow(loader);
    }
}
