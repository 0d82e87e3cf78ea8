/*
 * Only onEvent must be implemented; onStart and onStop do nothing by default.
 */
package com.prisarel.antibot;

public interface LifecycleListener {
    default void onStart() { }

    void onEvent(ByteWriter message);

    default void onStop() { }
}
