/*
 * Immutable holder of a string and two long values, set only by its package-private constructor.
 */
package com.prisarel.antibot;

public class StringLongHolder {

    final String text;
    final long second;
    final long first;

    StringLongHolder(String text, long first, long second) {
        this.text = text;
        this.first = first;
        this.second = second;
    }

}
