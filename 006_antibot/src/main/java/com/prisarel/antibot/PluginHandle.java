/*
 * Schedules tasks on the server, either async or not, as a plain Runnable or as a Consumer that
 * receives its own ServerTask. The abstract overloads take an explicit TimeUnit. Each default
 * overload without a unit forwards to its matching unit-taking overload with milliseconds. For
 * example, schedule(true, task, 500) becomes a 500 ms delay.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface PluginHandle {

    ServerTask schedule(boolean async, Runnable task, long delay, long period, TimeUnit timeUnit);

    ServerTask schedule(boolean async, Runnable task);

    default ServerTask schedule(boolean async, Runnable task, long delay) {
        return this.schedule(async, task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * A periodic Consumer task receives its ServerTask, which lets it act on its own handle from
     * inside the run.
     */
    default ServerTask schedule(boolean async, Consumer<ServerTask> consumer, long delay, long period) {
        return this.schedule(async, consumer, delay, period, TimeUnit.MILLISECONDS);
    }

    default ServerTask schedule(boolean async, Runnable task, long delay, long period) {
        return this.schedule(async, task, delay, period, TimeUnit.MILLISECONDS);
    }

    ServerTask schedule(boolean async, Consumer<ServerTask> consumer, long delay, TimeUnit timeUnit);

    ServerTask schedule(boolean async, Runnable task, long delay, TimeUnit timeUnit);

    void cancel2();

    default ServerTask schedule(boolean async, Consumer<ServerTask> consumer, long delay) {
        return this.schedule(async, consumer, delay, TimeUnit.MILLISECONDS);
    }

    ServerTask schedule(boolean async, Consumer<ServerTask> consumer, long delay, long period, TimeUnit timeUnit);

    ServerTask schedule(boolean async, Consumer<ServerTask> task);
}
