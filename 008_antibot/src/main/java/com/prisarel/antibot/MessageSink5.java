/*
 * Defines a named text sink: callers send strings through write, either singly or via writeAll,
 * and getType classifies the sink as a player or non-player connection.
 */
package com.prisarel.antibot;

public interface MessageSink5 extends Supplier2 {
    boolean accepts(final String s);

    /**
     * Writes s first, then every element of array in order, each through write; with no extra
     * arguments only s is written.
     */
    default void writeAll(final String s, final String... array) {
        this.write(s);
        for (final String s2 : array) {
            this.write(s2);
        }
    }

    String getName();

    /**
     * PLAYER only when the same object also implements PlayerSender.
     */
    default ConnectionType getType() {
        return (this instanceof PlayerSender) ? ConnectionType.PLAYER : ConnectionType.NON_PLAYER;
    }

    void write(final String s);
}
