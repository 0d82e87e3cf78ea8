/*
 * Logging contract that adds error-with-cause and warning methods to Supplier2.
 */
package com.prisarel.antibot;

public interface Logger3 extends Supplier2 {

    void error(String message, Throwable e);
    void warn(String message);
}
