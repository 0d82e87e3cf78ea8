/*
 * Holds a private int index and a Direction, with no accessors.
 */
package com.prisarel.antibot;

public class PipelineState {
    private int index;
    private Direction handler;
}
