/*
 * Holds only static fields with no initializers. Until assigned, the ints are zero and
 * lookupTableA and lookupTableB are null.
 */
package com.prisarel.antibot;

class ProtocolConstants9 {

    private static int ENCODE_MASK;
    private static int DECODE_MASK;
    private static int SHIFT_A;
    private static int SHIFT_B;
    private static int CHUNK_SIZE;
    private static int GROUP_MASK;
    private static int FRAME_MASK;
    static int[] lookupTableA;
    static int[] lookupTableB;
    private static int HEADER_SIZE;
    private static int TAIL_SIZE;
    private static int BUFFER_LIMIT;
}
