package com.prisarel.antibot;

/**
 * A callback whose only method, execute, does nothing unless overridden.
 */
public interface TaskCallback {

  default void execute() {}
}
