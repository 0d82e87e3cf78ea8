/*
 * Wraps a DataOutput so its write methods throw no checked exceptions: each method forwards one
 * value to the stream and rethrows any IOException as a RuntimeException with the original as its
 * cause. Values go out in the stream's big-endian order. Nothing is buffered or counted here, so
 * callers may also write to getOut directly between calls.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

public class DataWriter {

    private final DataOutput out;

    public DataWriter(DataOutput out) {
        this.out = out;
    }

    /**
     * Returns the wrapped stream itself, so writes made through it interleave with writes made
     * here.
     */
    public DataOutput getOut() {
        return out;
    }

    public void writeLong(long value) {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the low 16 bits are written, so 0x12345 goes out as 0x23 0x45.
     */
    public void writeShort(int value) {
        try {
            out.writeShort(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * write(int) and writeByte both emit only the low eight bits, so 0x1FF is written as 0xFF by
     * either method.
     */
    public void writeRawByte(int value) {
        try {
            out.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeDouble(double value) {
        try {
            out.writeDouble(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeFloat(float value) {
        try {
            out.writeFloat(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeBoolean(boolean value) {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the bytes with no length prefix, so a reader must know the length in advance.
     */
    public void writeByteArray(byte[] value) {
        try {
            out.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes modified UTF-8 after a two-byte length prefix. A string longer than 65535 encoded
     * bytes throws UTFDataFormatException, which arrives here as a RuntimeException.
     */
    public void writeUTF(String value) {
        try {
            out.writeUTF(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeChar(int value) {
        try {
            out.writeChar(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * writeBytes keeps only the low byte of each char, so characters outside one byte are altered.
     */
    public void writeAsciiString(String value) {
        try {
            out.writeBytes(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByteRange(byte[] value, int offset, int len) {
        try {
            out.write(value, offset, len);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two bytes per char, with no length prefix.
     */
    public void writeChars(String value) {
        try {
            out.writeChars(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
