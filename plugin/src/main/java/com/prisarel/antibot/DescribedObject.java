/*
 * Anything that can return a text description of itself through getDescription.
 */
package com.prisarel.antibot;

public interface DescribedObject {

    String getDescription();
}
