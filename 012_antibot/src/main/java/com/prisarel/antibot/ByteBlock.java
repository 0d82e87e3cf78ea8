/*
 * Plain holder of four int fields and a payload byte array, which Lombok's generated constructor
 * takes in declaration order.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ByteBlock {

    int headerSize;
    int flags;
    int tag;
    int count;
    byte[] payload;
}
