package com.prisarel.antibot;

/**
 * What a SlotValue packet sets, sent as its ordinal: A, B and C carry a text, D three numbers.
 */
public enum Mode2 {
    A,
    B,
    C,
    D
}
