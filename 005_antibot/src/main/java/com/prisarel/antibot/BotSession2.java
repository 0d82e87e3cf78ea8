/*
 * Session contract that adds a verification flag, a text value and a reset to ValueSupplier.
 */
package com.prisarel.antibot;

public interface BotSession2 extends ValueSupplier {

    boolean isVerified();

    String getText();

    void reset();
}
