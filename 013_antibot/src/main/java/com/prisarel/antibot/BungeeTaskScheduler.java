/*
 * Adapts the plugin's SchedulerApi to the BungeeCord proxy scheduler. Every schedule overload
 * wraps the Runnable or Consumer<Task> in a BungeeTask and starts it against the stored plugin.
 * The start variant is chosen by whether no timing, a delay alone, or a delay and a period are
 * given. Because all tasks are registered under that one plugin, cancelAll can stop them in one
 * call.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.plugin.Plugin;

public class BungeeTaskScheduler implements SchedulerApi {
   private final Plugin plugin;

   @Override
   public BungeeTask schedule(boolean async, Consumer<Task> task) {
      return new BungeeTask(task).start(this.plugin);
   }

   @Override
   public BungeeTask schedule(boolean async, Runnable runnable, long delay, long period, TimeUnit unit) {
      return new BungeeTask(runnable).start(this.plugin, delay, period, unit);
   }

   @Override
   public void cancelAll() {
      // The proxy scheduler cancels every task registered under this plugin, including tasks
      // started elsewhere with the same plugin instance.
      this.plugin.getProxy().getScheduler().cancel(this.plugin);
   }

   public BungeeTaskScheduler(Plugin plugin) {
      this.plugin = plugin;
   }

   @Override
   public BungeeTask schedule(boolean async, Consumer<Task> task, long delay, long period, TimeUnit unit) {
      return new BungeeTask(task).start(this.plugin, delay, period, unit);
   }

   @Override
   public BungeeTask schedule(boolean async, Runnable runnable) {
      return new BungeeTask(runnable).start(this.plugin);
   }

   @Override
   public BungeeTask schedule(boolean async, Runnable runnable, long delay, TimeUnit unit) {
      return new BungeeTask(runnable).start(this.plugin, delay, unit);
   }

   @Override
   public BungeeTask schedule(boolean async, Consumer<Task> task, long delay, TimeUnit unit) {
      return new BungeeTask(task).start(this.plugin, delay, unit);
   }
}
