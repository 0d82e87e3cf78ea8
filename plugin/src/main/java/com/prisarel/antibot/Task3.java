/*
 * Task whose run does nothing unless an implementation overrides it.
 */
package com.prisarel.antibot;

public interface Task3 {
    default void run() {}
}
