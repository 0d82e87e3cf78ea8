package com.prisarel.antibot;

public interface ScheduledTask2 extends Supplier2 {

    boolean isEnabled();

    boolean isActive();

    Runnable createTask();

    void reset();

    int getPriority();
}
