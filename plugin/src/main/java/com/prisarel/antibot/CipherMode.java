package com.prisarel.antibot;

/**
 * The mode a cipher runs in. Written from its callers (switch tables over its constants): the enum is missing from every part of
 * the first commit.
 */
public enum CipherMode {
    PRIMARY,
    SECONDARY
}
