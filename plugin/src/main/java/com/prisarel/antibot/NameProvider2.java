/*
 * Contract for any object that reports a name through getName.
 */
package com.prisarel.antibot;

public interface NameProvider2 {

    String getName();

}
