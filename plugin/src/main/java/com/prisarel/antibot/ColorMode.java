package com.prisarel.antibot;

/**
 * Which legacy colour prefix a text uses. Written from its callers (switch tables over its constants): the enum is missing from every part of
 * the first commit.
 */
public enum ColorMode {
    COLOR_CHAR,
    ALT_COLOR_CHAR
}
