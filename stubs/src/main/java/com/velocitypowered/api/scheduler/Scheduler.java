// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
