package com.prisarel.antibot;

public interface Worker extends Supplier2 {

    boolean isEnabled();

    boolean isActive();

    Runnable createTask();

    void reset();

    int getPriority();
}
