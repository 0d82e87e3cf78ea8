/*
 * Callback interface whose only method takes no arguments and returns nothing.
 */
package com.prisarel.antibot;

public interface Task2 {

    void execute();

}
