/*
 * Plain mutable holder for a byte array with offset, capacity, position and length fields.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ByteBlock {
    int offset;
    int capacity;
    int position;
    int length;
    byte[] data;
}
