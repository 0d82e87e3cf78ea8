package com.prisarel.antibot;

/**
 * Turns legacy-formatted text into the text form the host's chat takes. Written from its implementors and callers:
 * the interface is missing from every part of the first commit.
 */
public interface ComponentFormatter {

    String encodeText(String text);
}
