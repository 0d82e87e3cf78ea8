package com.prisarel.antibot;

/**
 * T is inferred per call from the receiving type; a mismatch fails with ClassCastException there.
 */
public interface ObjectFactory { <T> T create(); }
