/*
 * Velocity implementation of the scheduler: each call wraps the work in a new
 * VelocityScheduledTask tied to one shared registry and schedules it through the given loader.
 * That task is then returned as the handle.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityTaskScheduler implements TaskScheduler2 {

    private final VelocityLoader proxy;
    /**
     * There is one registry per scheduler instance and every task created here is given it, so
     * listing, waiting and cancelAll all go through it.
     */
    private final CountDownWaiter registry = new CountDownWaiter();

    @Override
    public VelocityScheduledTask schedule(Runnable runnable) {
        return new VelocityScheduledTask(registry, runnable).schedule(proxy);
    }

    @Override
    public VelocityScheduledTask schedule(Runnable runnable, long delay, TimeUnit unit) {
        return new VelocityScheduledTask(registry, runnable).schedule(proxy, delay, unit);
    }

    @Override
    public VelocityScheduledTask scheduleAtFixedRate(Runnable runnable, long delay, long period, TimeUnit unit) {
        return new VelocityScheduledTask(registry, runnable).scheduleAtFixedRate(proxy, delay, period, unit);
    }

    @Override
    public VelocityScheduledTask schedule(Consumer<BotSession2> task) {
        return new VelocityScheduledTask(registry, task).schedule(proxy);
    }

    @Override
    public VelocityScheduledTask schedule(Consumer<BotSession2> runnable, long delay, TimeUnit unit) {
        return new VelocityScheduledTask(registry, runnable).schedule(proxy, delay, unit);
    }

    @Override
    public VelocityScheduledTask scheduleAtFixedRate(Consumer<BotSession2> task, long delay, long period, TimeUnit unit) {
        return new VelocityScheduledTask(registry, task).scheduleAtFixedRate(proxy, delay, period, unit);
    }

    @Override
    public CountDownWaiter getRegistry() {
        return registry;
    }

    @Override
    public void cancelAll() {
        // Resets each handle that getTasks returns, which comes from the shared registry's
        // snapshot, so only tasks tracked there are affected.
        getTasks().forEach(BotSession2::reset);
    }
}
