/*
 * Forwards writes to the object from getDelegate: a proxy becomes its owner, an int its index.
 */
package com.prisarel.antibot;

public interface WriterDelegate {

    AntiBotConstants getDelegate();

    default void write(ProtectedProxy value) {
        this.getDelegate().setOwner(value);
    }

    default void writeInt(int value) {
        this.getDelegate().setIndex(value);
    }
}
