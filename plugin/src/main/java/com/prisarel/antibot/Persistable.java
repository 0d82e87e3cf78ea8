/*
 * Implemented by types that write their own state into a passed-in configuration object.
 */
package com.prisarel.antibot;

public interface Persistable {

    void save(Object conf);

}
