/*
 * Logging contract with error, warning and info levels, extending Supplier2.
 */
package com.prisarel.antibot;

public interface Logger5 extends Supplier2 {
    void error(String message, Throwable throwable);

    void warn(String message);

    void info(String message);
}
