/*
 * Plain holder of a packet's payload bytes with offset, length, flags and version.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PacketData {
    int offset, length, flags, version;
    byte[] payload;
}
