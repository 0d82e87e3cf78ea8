package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

@RequiredArgsConstructor
public class BungeeTaskScheduler implements TaskScheduler2 {

    private final PendingCheckTracker taskFactory = new PendingCheckTracker();
    private final Plugin plugin;

    /**
     * Schedules a task to be executed after a given delay
     * @param taskConsumer The task to be executed
     * @param delay The delay before executing the task
     * @param timeUnit The time unit of the delay parameter
     * @return The scheduled task
     */
    @Override
    public BungeeScheduledTask scheduleOnce(Consumer<ScheduledTask3> taskConsumer, long delay, TimeUnit timeUnit) {
        BungeeScheduledTask scheduledTask = new BungeeScheduledTask(taskFactory, taskConsumer);
        return scheduledTask.startDelayed(plugin, delay, timeUnit);
    }

    /**
     * Submits a runnable task to be executed
     * @param task The task to be executed
     * @return The scheduled task
     */
    @Override
    public BungeeScheduledTask submit(Runnable task) {
        BungeeScheduledTask scheduledTask = new BungeeScheduledTask(taskFactory, task);
        return scheduledTask.start(plugin);
    }

    /**
     * Schedules a runnable task to be executed after a given delay
     * @param task The task to be executed
     * @param delay The delay before executing the task
     * @param timeUnit The time unit of the delay parameter
     * @return The scheduled task
     */
    @Override
    public BungeeScheduledTask scheduleRunnableOnce(Runnable task, long delay, TimeUnit timeUnit) {
        BungeeScheduledTask scheduledTask = new BungeeScheduledTask(taskFactory, task);
        return scheduledTask.startDelayed(plugin, delay, timeUnit);
    }

    /**
     * @return The tracker shared by the scheduled tasks
     */
    @Override
    public PendingCheckTracker getExecutor() {
        return taskFactory;
    }

    /**
     * Schedules a runnable task to be executed repeatedly
     * @param task The task to be executed
     * @param delay The delay before executing the task
     * @param period The period of execution
     * @param timeUnit The time unit of the delay parameter
     * @return The scheduled task
     */
    @Override
    public BungeeScheduledTask scheduleRunnableAtRate(Runnable task, long delay, long period, TimeUnit timeUnit) {
        BungeeScheduledTask scheduledTask = new BungeeScheduledTask(taskFactory, task);
        return scheduledTask.startRepeating(plugin, delay, period, timeUnit);
    }

    /**
     * Submits a consumer task to be executed
     * @param task The task to be executed
     * @return The scheduled task
     */
    @Override
    public BungeeScheduledTask submitConsumer(Consumer<ScheduledTask3> task) {
        BungeeScheduledTask scheduledTask = new BungeeScheduledTask(taskFactory, task);
        return scheduledTask.start(plugin);
    }

    /**
     * Cancels all tasks scheduled by the plugin
     */
    @Override
    public void shutdown() {
        plugin.getProxy().getScheduler().cancel(plugin);
    }

    /**
     * Schedules a consumer task to be executed periodically
     * @param task The task to be executed
     * @param delay The delay before executing the task
     * @param period The period of execution
     * @param timeUnit The time unit of the delay parameter
     * @return The scheduled task
     */
    @Override
    public BungeeScheduledTask scheduleAtRate(Consumer<ScheduledTask3> task, long delay, long period, TimeUnit timeUnit) {
        BungeeScheduledTask scheduledTask = new BungeeScheduledTask(taskFactory, task);
        return scheduledTask.startRepeating(plugin, delay, period, timeUnit);
    }

}
