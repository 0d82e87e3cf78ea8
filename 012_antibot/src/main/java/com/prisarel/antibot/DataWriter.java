/*
 * Wraps a java.io.DataOutput so that each write turns an IOException into an unchecked
 * RuntimeException carrying it as cause. Every method forwards straight to the matching DataOutput
 * call and adds no buffering or state of its own.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DataWriter {
    /**
     * Set by the Lombok-generated constructor and never checked for null, so a null output fails
     * on the first write.
     */
    private final DataOutput output;

    /**
     * Writes only the low 8 bits, so 300 is stored as 44 (300 - 256).
     */
    public void writeByte(int value) {
        try {
            output.writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Offset and length must lie within bytes; otherwise IndexOutOfBoundsException escapes
     * unwrapped, because only IOException is caught.
     */
    public void writeByteRange(byte[] bytes, int offset, int length) {
        try {
            output.write(bytes, offset, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByteArray(byte[] bytes) {
        try {
            output.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the low 16 bits big-endian, so 70000 is stored as 4464.
     */
    public void writeShort(int value) {
        try {
            output.writeShort(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes modified UTF-8 after a two-byte length prefix; text over 65535 encoded bytes raises
     * UTFDataFormatException, which is wrapped like any other IOException.
     */
    public void writeUTF(String text) {
        try {
            output.writeUTF(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps only the low byte of each char and writes no length, so characters above 255 are
     * altered and the reader must know the length.
     */
    public void writeAsciiString(String text) {
        try {
            output.writeBytes(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeBoolean(boolean flag) {
        try {
            output.writeBoolean(flag);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeChar(int value) {
        try {
            output.writeChar(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two big-endian bytes per char and no length prefix, so "ab" takes four bytes.
     */
    public void writeChars(String text) {
        try {
            output.writeChars(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeFloat(float value) {
        try {
            output.writeFloat(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeDouble(double value) {
        try {
            output.writeDouble(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int value) {
        try {
            output.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeLong(long value) {
        try {
            output.writeLong(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * DataOutput.write(int) also keeps only the low 8 bits, so the bytes written match writeByte.
     */
    public void writeRawByte(int value) {
        try {
            output.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DataOutput getOutput() {
        return output;
    }
}
