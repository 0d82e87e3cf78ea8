/*
 * Holds one NameResolver in a static field shared by every caller.
 */
package com.prisarel.antibot;

public class InstanceHolder2 {

    private static NameResolver instance;

    public static void setInstance(NameResolver instance) {
        InstanceHolder2.instance = instance;
    }

    /**
     * Returns null until setInstance has been called.
     */
    public static NameResolver getInstance() {
        return InstanceHolder2.instance;
    }

}
