/*
 * Holds one binary block: a version, size hint, length and checksum next to its payload bytes,
 * with no checks or derived values.
 */
package com.prisarel.antibot;

public class BinaryBlock {
    int versionNumber;

    int checksumValue;
    int sizeHint;
    byte[] payloadBytes;

    int lengthValue;

    /**
     * Arguments come in a different order from the field declarations: size hint before length,
     * and checksum before payload.
     */
    public BinaryBlock(int versionNumber, int sizeHint, int lengthValue, int checksumValue, byte[] payloadBytes) {
        this.versionNumber = versionNumber;
        this.sizeHint = sizeHint;
        this.lengthValue = lengthValue;
        this.checksumValue = checksumValue;
        this.payloadBytes = payloadBytes;
    }
}
