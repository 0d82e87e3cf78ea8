/*
 * Plain holder for one frame's id, offset, type, length and raw payload bytes.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ByteFrame {

    int id;
    int offset;
    int type;
    int length;
    byte[] payload;
}
