/*
 * Callback with a single method that receives one untyped result object.
 */
package com.prisarel.antibot;

public interface ResultCallback {

    void accept(Object object);
}
