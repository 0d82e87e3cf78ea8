package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityTaskScheduler implements TaskScheduler {

   private final VelocityLoader loader;

   private final TaskLifecycle taskQueue = new TaskLifecycle();

   @Override
   public ScheduledLoaderTask scheduleRunnableAtRateWithUnit(boolean async, Runnable task, long delay, long period, TimeUnit unit) {
      return new ScheduledLoaderTask(taskQueue, task).scheduleRepeating(loader, delay, period, unit);
   }

   @Override
   public TaskLifecycle getTaskQueue() {
      return taskQueue;
   }

   @Override
   public ScheduledLoaderTask submitRunnable(boolean async, Runnable task) {
      return new ScheduledLoaderTask(taskQueue, task).schedule(loader);
   }

   @Override
   public ScheduledLoaderTask submitConsumer(boolean async, Consumer<TaskCallbackTarget> task) {
      return new ScheduledLoaderTask(taskQueue, task).schedule(loader);
   }

   @Override
   public ScheduledLoaderTask scheduleConsumerAtRateWithUnit(boolean async, Consumer<TaskCallbackTarget> task, long delay, long period, TimeUnit unit) {
      return new ScheduledLoaderTask(taskQueue, task).scheduleRepeating(loader, delay, period, unit);
   }

   @Override
   public ScheduledLoaderTask scheduleConsumerWithUnit(boolean async, Consumer<TaskCallbackTarget> task, long delay, TimeUnit unit) {
      return new ScheduledLoaderTask(taskQueue, task).scheduleDelayed(loader, delay, unit);
   }

   @Override
   public ScheduledLoaderTask scheduleRunnableWithUnit(boolean async, Runnable task, long delay, TimeUnit unit) {
      return new ScheduledLoaderTask(taskQueue, task).scheduleDelayed(loader, delay, unit);
   }

   @Override
   public void shutdown() {
      getTasks().forEach(TaskCallbackTarget::reset);
   }
}
