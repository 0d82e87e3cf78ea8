/*
 * Adapts a scheduler interface onto the Velocity loader. Each scheduling call wraps its Runnable
 * or Consumer<Scheduler> in a VelocityDelayedTask bound to this handler's one
 * PendingRequestTracker, then hands it to the loader to run at once, after a delay, or repeatedly.
 * getExecutor returns that same tracker, and shutdown calls reset on each task that getTasks
 * yields.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BoundHandler implements ConfigHolder {

    /**
     * Created once per handler and passed into every task built below, so all of this handler's
     * tasks share it.
     */
    private final PendingRequestTracker tracker = new PendingRequestTracker();
    private final VelocityLoader loader;

    @Override
    public PendingRequestTracker getExecutor() {
        return tracker;
    }

    @Override
    public VelocityDelayedTask scheduleAtFixedRate(Runnable runnable, long delay, long period, TimeUnit unit) {
        // The delay and the period are both read in the given unit.
        return new VelocityDelayedTask(tracker, runnable).scheduleRepeating(loader, delay, period, unit);
    }

    @Override
    public VelocityDelayedTask scheduleAtFixedRate(Consumer<Scheduler> runnable, long delay, long period, TimeUnit unit) {
        return new VelocityDelayedTask(tracker, runnable).scheduleRepeating(loader, delay, period, unit);
    }

    @Override
    public VelocityDelayedTask submit(Consumer<Scheduler> runnable) {
        // Runs at the next chance the loader gives rather than after a delay.
        return new VelocityDelayedTask(tracker, runnable).schedule2(loader);
    }

    @Override
    public VelocityDelayedTask schedule(Runnable runnable, long delay, TimeUnit unit) {
        return new VelocityDelayedTask(tracker, runnable).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public VelocityDelayedTask submit(Runnable runnable) {
        return new VelocityDelayedTask(tracker, runnable).schedule2(loader);
    }

    @Override
    public VelocityDelayedTask schedule(Consumer<Scheduler> runnable, long delay, TimeUnit unit) {
        return new VelocityDelayedTask(tracker, runnable).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public void shutdown() {
        getTasks().forEach(Scheduler::reset);
    }
}
