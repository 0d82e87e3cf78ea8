/*
 * Static holder for one NameResolver; getInstance returns null until setInstance has run.
 */
package com.prisarel.antibot;

public class InstanceHolder3 {
    private static NameResolver instance;

    public static void setInstance(NameResolver instance) {
        InstanceHolder3.instance = instance;
    }

    public static NameResolver getInstance() {
        return instance;
    }
}
