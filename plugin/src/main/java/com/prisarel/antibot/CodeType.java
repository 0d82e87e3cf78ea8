package com.prisarel.antibot;

/**
 * The first or second code. Written from its callers (switch tables over its constants): the enum is missing from every part of
 * the first commit.
 */
public enum CodeType {
    FIRST,
    SECOND
}
