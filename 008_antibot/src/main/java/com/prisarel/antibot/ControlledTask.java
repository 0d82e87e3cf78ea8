package com.prisarel.antibot;

public interface ControlledTask extends StatusBase {

    boolean isRunning();

    Runnable getTask();

    int getPriority();

    void execute();

    boolean isEnabled();

}
