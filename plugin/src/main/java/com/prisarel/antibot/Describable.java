/*
 * Contract for types that can report themselves as one String.
 */
package com.prisarel.antibot;

public interface Describable {

    String describe();

}
