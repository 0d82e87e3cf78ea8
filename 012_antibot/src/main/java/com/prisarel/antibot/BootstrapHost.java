package com.prisarel.antibot;

public interface BootstrapHost {

    /**
     * Forwards the index.
     *
     * @param index the index to forward
     */
    default void forwardIndex(int index) {
        this.getTarget2().setPriority(index);
    }

    /**
     * Gets the delegate AntiBot core.
     *
     * @return the delegate instance
     */
    AntiBotCore getTarget2();

    /**
     * Forwards the handle.
     *
     * @param handle the handle to forward
     */
    default void forward(DelegatingPlayerHandle handle) {
        this.getTarget2().attach(handle);
    }
}
