/*
 * A single-method interface for objects that can yield a text string.
 */
package com.prisarel.antibot;

public interface TextSupplier {

    String text();

}
