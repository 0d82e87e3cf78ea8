package com.prisarel.antibot;

/**
 * Represents an action callback.
 */
public interface ActionCallback {

    /**
     * Processes an action.
     *
     * @param throttleScheduler the throttle scheduler
     */
    void accept(ThrottleScheduler throttleScheduler);
}
