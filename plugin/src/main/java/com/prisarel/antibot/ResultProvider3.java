/*
 * Single-method supplier of a Marker9 result, usable as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultProvider3 {

    Marker9 result();

}
