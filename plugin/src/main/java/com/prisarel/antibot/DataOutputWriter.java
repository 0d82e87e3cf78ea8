/*
 * Wraps a DataOutput so callers can write primitives, strings and byte arrays without handling
 * checked exceptions: each method forwards to the matching DataOutput write and rethrows any
 * IOException as a RuntimeException carrying it as cause. The writer keeps no buffer or state of
 * its own, so byte order and encoding are exactly DataOutput's, big-endian for numbers.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

public class DataOutputWriter {

    private final DataOutput output;

    public DataOutputWriter(DataOutput output) {
        this.output = output;
    }

    public void writeBoolean(boolean value) {
        try {
            output.writeBoolean(value);
        } catch (IOException e) {
            // Rethrowing unchecked keeps the signatures free of throws clauses; the original
            // IOException stays reachable through getCause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the low 8 bits are written, so writeByte(300) emits 300 & 0xFF = 44.
     */
    public void writeByte(int value) {
        try {
            output.writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Goes through DataOutput.write(int), which also keeps only the low 8 bits.
     */
    public void writeRawByte(int value) {
        try {
            output.write(value);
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
     * Keeps the low 16 bits: writeShort(70000) writes 70000 - 65536 = 4464.
     */
    public void writeShort(int value) {
        try {
            output.writeShort(value);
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

    /**
     * Writes one byte per char, dropping each char's high 8 bits; writeChars below writes two
     * bytes per char.
     */
    public void writeBytes(String s) {
        try {
            output.writeBytes(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeChars(String s) {
        try {
            output.writeChars(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a two-byte length then modified UTF-8; a string encoding to more than 65535 bytes
     * raises UTFDataFormatException, rethrown unchecked.
     */
    public void writeUTF(String s) {
        try {
            output.writeUTF(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DataOutput getOutput() {
        return output;
    }

    public void writeBytes(byte[] source) {
        try {
            output.write(source);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeBytesRange(byte[] source, int offset, int length) {
        try {
            output.write(source, offset, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
