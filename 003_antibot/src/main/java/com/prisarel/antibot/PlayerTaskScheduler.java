package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.Generated;

import org.bukkit.entity.Player;

public class PlayerTaskScheduler implements TaskScheduler {

    private final BukkitLoader loader;
    private final boolean async;
    private final SessionRegistry registry = new SessionRegistry();

    @Nullable
    private final Player player;

    public PlayerTaskScheduler(BukkitLoader loader, boolean async) {
        this(loader, null, async);
    }

    public PlayerTaskScheduler(BukkitLoader loader, @Nullable Player player) {
        this(loader, player, defaultAsync != 0);
    }

    @Generated
    private PlayerTaskScheduler(BukkitLoader loader, @Nullable Player player, boolean async) {
        this.loader = loader;
        this.player = player;
        this.async = async;
    }

    @Override
    public ProxySession schedule(Runnable task) {
        return new TaskBuilder(player, this.async, registry, task).submit(loader);
    }

    @Override
    public ProxySession schedule(Runnable task, long delay, TimeUnit unit) {
        return new TaskBuilder(player, this.async, registry, task).runLater(loader, delay, unit);
    }

    @Override
    public ProxySession schedule(Consumer<ProxySession> task) {
        return new TaskBuilder(player, this.async, registry, task).submit(loader);
    }

    @Override
    public ProxySession schedule(Consumer<ProxySession> task, long delay, TimeUnit unit) {
        return new TaskBuilder(player, this.async, registry, task).runLater(loader, delay, unit);
    }

    @Override
    public ProxySession scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
        return new TaskBuilder(player, this.async, registry, task).runTimer(loader, delay, period, unit);
    }

    @Override
    public ProxySession scheduleAtFixedRate(Consumer<ProxySession> task, long delay, long period, TimeUnit unit) {
        return new TaskBuilder(player, this.async, registry, task).runTimer(loader, delay, period, unit);
    }

    @Override
    public SessionRegistry getTaskPool() {
        return registry;
    }

    @Override
    public void cancelAll() {
        TaskBuilder.cancelAll(loader);
    }

    private static int defaultAsync = Integer.reverse(0);
}
