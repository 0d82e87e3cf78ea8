/*
 * Runs tasks through the BungeeCord scheduler of one plugin. Each run method wraps the runnable or
 * consumer in a new TaskBuilder that shares this object's single ListenerRegistry, then schedules
 * it now, after a delay, or repeatedly. cancelAll cancels every task the proxy scheduler holds for
 * that plugin.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@AllArgsConstructor
public class BotCoreView implements Scheduler {

    private final Plugin zeroIndex;
    /**
     * Created here, shared by every TaskBuilder this scheduler makes and returned by getRegistry.
     * Because it is an initialized final field, Lombok leaves it out of the generated constructor,
     * which takes only the plugin.
     */
    private final ListenerRegistry decodedStrings = new ListenerRegistry();

    @Override
    public TaskBuilder run(Runnable runnable) {
        return new TaskBuilder(decodedStrings, runnable).schedule(zeroIndex);
    }

    @Override
    public TaskBuilder run(Consumer<TaskContext> consumer) {
        return new TaskBuilder(decodedStrings, consumer).schedule(zeroIndex);
    }

    @Override
    public TaskBuilder runLater(Runnable runnable, long time, TimeUnit units) {
        return new TaskBuilder(decodedStrings, runnable).scheduleLater(zeroIndex, time, units);
    }

    @Override
    public TaskBuilder runLater(Consumer<TaskContext> consumer, long time, TimeUnit units) {
        return new TaskBuilder(decodedStrings, consumer).scheduleLater(zeroIndex, time, units);
    }

    @Override
    public TaskBuilder runRepeating(Runnable runnable, long delay, long period, TimeUnit units) {
        return new TaskBuilder(decodedStrings, runnable).scheduleRepeating(zeroIndex, delay, period, units);
    }

    @Override
    public TaskBuilder runRepeating(Consumer<TaskContext> consumer, long delay, long period, TimeUnit units) {
        return new TaskBuilder(decodedStrings, consumer).scheduleRepeating(zeroIndex, delay, period, units);
    }

    @Override
    public ListenerRegistry getRegistry() {
        return decodedStrings;
    }

    @Override
    public void cancelAll() {
        zeroIndex.getProxy().getScheduler().cancel(zeroIndex);
    }
}
