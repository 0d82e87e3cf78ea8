/*
 * Adapts a task-scheduling interface to a BungeeCord plugin. Each scheduling method wraps the
 * runnable or consumer in a new PluginTask2 bound to the shared TaskLifecycle registry, then has
 * it run once, after a delay or repeatedly through the plugin. The same registry is handed to
 * every task made here and is exposed through getExecutor, while shutdown goes straight to the
 * proxy scheduler.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Lombok skips the initialized final registry, so the generated constructor takes only the plugin.
 */
@AllArgsConstructor
public class ProxyTaskScheduler implements TaskScheduler {

  private final Plugin plugin;
  private final TaskLifecycle registry = new TaskLifecycle();

  @Override
  public void shutdown() {
    // Cancels, through the proxy scheduler, all tasks it holds under this plugin.
    plugin.getProxy().getScheduler().cancel(plugin);
  }

  @Override
  public PluginTask2 scheduleRunnableWithUnit(
      boolean async, Runnable runnable, long delay, TimeUnit unit) {
    return new PluginTask2(registry, runnable).scheduleDelayed(plugin, delay, unit);
  }

  @Override
  public PluginTask2 scheduleConsumerAtRateWithUnit(
      boolean async,
      Consumer<TaskCallbackTarget> consumer,
      long delay,
      long period,
      TimeUnit unit) {
    return new PluginTask2(registry, consumer).scheduleRepeating(plugin, delay, period, unit);
  }

  @Override
  public TaskLifecycle getExecutor() {
    return registry;
  }

  @Override
  public PluginTask2 scheduleRunnableAtRateWithUnit(
      boolean async, Runnable runnable, long delay, long period, TimeUnit unit) {
    return new PluginTask2(registry, runnable).scheduleRepeating(plugin, delay, period, unit);
  }

  @Override
  public PluginTask2 scheduleConsumerWithUnit(
      boolean async, Consumer<TaskCallbackTarget> consumer, long delay, TimeUnit unit) {
    return new PluginTask2(registry, consumer).scheduleDelayed(plugin, delay, unit);
  }

  @Override
  public PluginTask2 submitRunnable(boolean async, Runnable runnable) {
    return new PluginTask2(registry, runnable).runAsync2(plugin);
  }

  @Override
  public PluginTask2 submitConsumer(boolean async, Consumer<TaskCallbackTarget> consumer) {
    return new PluginTask2(registry, consumer).runAsync2(plugin);
  }
}
