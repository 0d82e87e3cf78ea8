package com.prisarel.antibot;

/**
 * Task lifecycle hooks. Implementations also receive data store events as a DataStoreListener.
 */
public interface TaskContext extends DataStoreListener {

    void reset();

    boolean isReady();

    boolean isActive();

    Runnable createTask();
}
