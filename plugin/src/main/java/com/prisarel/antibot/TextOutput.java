package com.prisarel.antibot;

/**
 * Takes one line of text; ConnectionBase.writeAll hands each of its texts to write in turn.
 */
public interface TextOutput {
    void write(String text);
}
