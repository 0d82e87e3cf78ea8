package com.prisarel.antibot;

public interface Task extends DataSource {

    void reset();

    boolean isReady();

    boolean isClosed();

    Runnable getTask();
}
