/*
 * Holds one process-wide NameResolver in a static field, null until setInstance is first called.
 */
package com.prisarel.antibot;

public class SharedState {

    private static NameResolver instance;

    public static void setInstance(NameResolver checkState) {
        SharedState.instance = checkState;
    }

    public static NameResolver getInstance() {
        return instance;
    }
}
