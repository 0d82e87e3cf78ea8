/*
 * Adds logging to a key-value store: log fills a String.format template and passes it to write,
 * and getLevel reports PLAYER for AntiBotPlayer instances, OTHER otherwise.
 */
package com.prisarel.antibot;

public interface Logger3
extends KeyValueStore {
    default public void log(String message, Object ... objs) {
        this.write(String.format(message, objs));
    }

    default public LogLevel getLevel() {
        return this instanceof AntiBotPlayer ? LogLevel.PLAYER : LogLevel.OTHER;
    }

    public String getPrefix();

    public void write(String message);

    public boolean shouldLog(String message);
}
