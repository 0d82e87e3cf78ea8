/*
 * Mutable holder of three header ints, a length and a payload byte array, all package-visible.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Packet {

    int channel, flags, kind;
    int length;
    byte[] payload;
}
