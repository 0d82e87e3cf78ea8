/*
 * Declares one generic method, get3, whose return type the caller chooses.
 */
package com.prisarel.antibot;

public interface Supplier2 {
    <T> T get3();
}
