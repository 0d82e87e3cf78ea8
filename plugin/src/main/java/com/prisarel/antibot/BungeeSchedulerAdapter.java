/*
 * Forwards six scheduling calls, each taking either a Consumer<Worker> or a Runnable body, to
 * three BungeeBotTask entry points: repeating, delayed and immediate. Each call returns the task
 * object so the caller can keep it.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Adapts TaskScheduler5 to BungeeCord. Every call wraps the task in a new BungeeBotTask bound
 * to plugin.
 */
public class BungeeSchedulerAdapter implements TaskScheduler5 {
   /**
    * Set once by the constructor and passed to every BungeeBotTask scheduling call.
    */
   final Plugin plugin;

   @Override
   public BungeeBotTask scheduleRepeating(boolean async, Consumer<Worker> task, long delay, long period, TimeUnit timeUnit) {
      // The delay, period and timeUnit values pass through unconverted, and the async flag is not
      // read.
      return new BungeeBotTask(task).scheduleRepeating(this.plugin, delay, period, timeUnit);
   }

   @Override
   public BungeeBotTask scheduleOnce(boolean async, Consumer<Worker> task) {
      // Both one-shot variants, this one and runOnce, go through runAsync2 whatever async says.
      return new BungeeBotTask(task).runAsync2(this.plugin);
   }

   @Override
   public BungeeBotTask scheduleDelayed(boolean async, Consumer<Worker> task, long delay, TimeUnit timeUnit) {
      return new BungeeBotTask(task).scheduleDelayed(this.plugin, delay, timeUnit);
   }

   @Override
   public BungeeBotTask runOnce(boolean async, Runnable task) {
      return new BungeeBotTask(task).runAsync2(this.plugin);
   }

   @Override
   public BungeeBotTask runDelayed(boolean async, Runnable task, long delay, TimeUnit timeUnit) {
      return new BungeeBotTask(task).scheduleDelayed(this.plugin, delay, timeUnit);
   }

   @Override
   public BungeeBotTask runRepeating(boolean async, Runnable task, long delay, long period, TimeUnit timeUnit) {
      return new BungeeBotTask(task).scheduleRepeating(this.plugin, delay, period, timeUnit);
   }

   public BungeeSchedulerAdapter(Plugin plugin) {
      this.plugin = plugin;
   }
}
