/*
 * Holds a long time and a name, both fixed by the constructor and only readable afterwards.
 */
package com.prisarel.antibot;

public class SessionToken {

    private final long time;
    private final String name;

    public String getName() {
        return name;
    }

    public SessionToken(long time, String name) {
        this.time = time;
        this.name = name;
    }

    public long getTime() {
        return time;
    }
}
