package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.Generated;

import org.bukkit.entity.Player;

public class BukkitTaskFactory
        implements Scheduler {

    private final boolean silent;
    private final BukkitLoader loader;
    private static int defaultFlag = Integer.reverse(0);
    @Nullable
    private final Player player;
    private final TaskRegistry context = new TaskRegistry();

    public BukkitTaskFactory(BukkitLoader loader, boolean silent) {
        this(loader, null, silent);
    }

    @Override
    public void cancelAll() {
        ScheduledPluginTask.cancelAll(this.loader);
    }

    @Override
    public TaskContext schedule(Runnable runnable) {
        return new ScheduledPluginTask(this.player, this.silent, this.context, runnable).runNow(this.loader);
    }

    @Override
    public TaskContext scheduleDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        return new ScheduledPluginTask(this.player, this.silent, this.context, runnable).runLater(this.loader, delay, timeUnit);
    }

    public BukkitTaskFactory(BukkitLoader loader, @Nullable Player player) {
        this(loader, player, defaultFlag != 0);
    }

    @Override
    public TaskContext scheduleRepeating(Runnable runnable, long delay, long period, TimeUnit timeUnit) {
        return new ScheduledPluginTask(this.player, this.silent, this.context, runnable).runRepeating(this.loader, delay, period, timeUnit);
    }

    @Override
    public TaskContext scheduleConsumer(Consumer<TaskContext> taskContextConsumer) {
        return new ScheduledPluginTask(this.player, this.silent, this.context, taskContextConsumer).runNow(this.loader);
    }

    @Override
    public TaskContext scheduleConsumerDelayed(Consumer<TaskContext> taskContextConsumer, long delay, TimeUnit timeUnit) {
        return new ScheduledPluginTask(this.player, this.silent, this.context, taskContextConsumer).runLater(this.loader, delay, timeUnit);
    }

    @Generated
    private BukkitTaskFactory(BukkitLoader loader, @Nullable Player player, boolean silent) {
        this.loader = loader;
        this.player = player;
        this.silent = silent;
    }

    @Override
    public TaskRegistry getContext() {
        return this.context;
    }

    @Override
    public TaskContext scheduleConsumerRepeating(Consumer<TaskContext> taskContextConsumer, long delay, long period, TimeUnit timeUnit) {
        return new ScheduledPluginTask(this.player, this.silent, this.context, taskContextConsumer).runRepeating(this.loader, delay, period, timeUnit);
    }
}
