/*
 * Connection contract adding live status, a text description and forced disconnect to
 * ValueSupplier.
 */
package com.prisarel.antibot;

public interface Listener2 extends ValueSupplier {

    boolean isConnected();

    String describe();

    void disconnect();

}
