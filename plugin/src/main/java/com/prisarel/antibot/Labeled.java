/*
 * Declares a single accessor returning an element's text label.
 */
package com.prisarel.antibot;

public interface Labeled {

    String getLabel();
}
