/*
 * Contract for anything that can report a name through getName.
 */
package com.prisarel.antibot;

public interface Nameable {

    String getName();
}
