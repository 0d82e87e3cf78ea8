/*
 * Adapts a DataOutput so that each write call throws an unchecked RuntimeException instead of a
 * checked IOException, letting callers serialize values without try blocks. Every method forwards
 * one value to the wrapped stream, using the stream's own encoding and byte order, and the class
 * adds no buffering, framing or state beyond the stream it holds.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates the one constructor, which takes the final stream; the wrapper never closes or
 * flushes it, so the caller keeps ownership.
 */
@RequiredArgsConstructor
public class DataOutputWriter {

    private final DataOutput out;

    public DataOutput getOut() {
        return out;
    }

    public void writeBoolean(boolean b) {
        try {
            out.writeBoolean(b);
        } catch (IOException e) {
            // The IOException is kept as the cause, so the stack trace still shows the stream
            // failure; every other method wraps errors the same way.
            throw new RuntimeException(e);
        }
    }

    public void writeByte(int b) {
        try {
            out.writeByte(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the same byte on the wire as writeByte, because both DataOutput calls keep only the low
     * eight bits, so 0x1FF writes 0xFF.
     */
    public void writeRawByte(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeShort(int v) {
        try {
            out.writeShort(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeChar(int v) {
        try {
            out.writeChar(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeLong(long v) {
        try {
            out.writeLong(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeFloat(float v) {
        try {
            out.writeFloat(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeDouble(double v) {
        try {
            out.writeDouble(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a two-byte length and then modified UTF-8. Text that encodes to more than 65535 bytes
     * raises UTFDataFormatException, which is wrapped like any other IOException.
     */
    public void writeUTF(String s) {
        try {
            out.writeUTF(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByteArray(byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByteRange(byte[] b, int off, int len) {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one byte per char, keeping only its low eight bits, with no length prefix, so
     * non-ASCII characters lose information.
     */
    public void writeAsciiBytes(String s) {
        try {
            out.writeBytes(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two bytes per char, high byte first, with no length prefix, so the reader must know
     * the length.
     */
    public void writeChars(String s) {
        try {
            out.writeChars(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
