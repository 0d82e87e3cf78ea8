/*
 * Schedules either a Runnable or a TaskContext consumer, with a boolean flag choosing the mode,
 * and offers cancel2 to stop scheduled work. Overloads without a TimeUnit are default methods that
 * pass their numbers unchanged to the matching TimeUnit overload with TimeUnit.MILLISECONDS. An
 * implementer therefore writes only the no-delay and TimeUnit-taking forms.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler2 {

    void cancel2();

    TaskContext schedule(boolean sync, Runnable runnable);

    /**
     * For example, a timeout of 500 is forwarded as 500 milliseconds.
     */
    default TaskContext schedule(boolean sync, Runnable runnable, long timeout) {
        return this.schedule(sync, runnable, timeout, TimeUnit.MILLISECONDS);
    }

    TaskContext schedule(boolean sync, Runnable runnable, long timeout, TimeUnit unit);

    default TaskContext schedule(boolean sync, Runnable runnable, long delay, long period) {
        return this.schedule(sync, runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    TaskContext schedule(boolean sync, Runnable runnable, long delay, long period, TimeUnit unit);

    TaskContext schedule(boolean sync, Consumer<TaskContext> consumer);

    default TaskContext schedule(boolean sync, Consumer<TaskContext> consumer, long timeout) {
        return this.schedule(sync, consumer, timeout, TimeUnit.MILLISECONDS);
    }

    TaskContext schedule(boolean sync, Consumer<TaskContext> consumer, long timeout, TimeUnit unit);

    default TaskContext schedule(boolean async, Consumer<TaskContext> consumer, long delay, long period) {
        return this.schedule(async, consumer, delay, period, TimeUnit.MILLISECONDS);
    }

    TaskContext schedule(boolean async, Consumer<TaskContext> consumer, long delay, long period, TimeUnit unit);

}
