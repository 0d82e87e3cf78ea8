/*
 * Wraps a DataOutput so that callers can write primitives, arrays and strings without handling
 * checked exceptions. Each method delegates to the matching DataOutput method and rethrows any
 * IOException inside an unchecked RuntimeException. The output comes from the generated all-args
 * constructor, and getOutput returns it unchanged, so direct and wrapped writes can be mixed on
 * one stream.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.AllArgsConstructor;

@SuppressWarnings("unused")
@AllArgsConstructor
public class PacketWriter {

    private final DataOutput output;

    public DataOutput getOutput() {
        return output;
    }

    public void writeBoolean(boolean value) {
        try {
            output.writeBoolean(value);
        } catch (IOException exception) {
            // The IOException is kept as the cause, so callers can still inspect it after
            // unwrapping.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Only the low 8 bits are written, so 0x1FF is written as 0xFF, the same as writeByteValue.
     */
    public void writeByte(int value) {
        try {
            output.writeByte(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeByteValue(int value) {
        try {
            output.write(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeByteArray(byte[] data, int offset, int length) {
        try {
            // Bad offset or length values fail with unchecked exceptions from the DataOutput,
            // which pass through here without being wrapped.
            output.write(data, offset, length);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeByteArray(byte[] data) {
        try {
            output.write(data);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeFloat(float value) {
        try {
            output.writeFloat(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeDouble(double value) {
        try {
            output.writeDouble(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeInt(int value) {
        try {
            output.writeInt(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeLong(long value) {
        try {
            output.writeLong(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Only the low 16 bits are written, high byte first, so 70000 (0x11170) is written as 0x11,
     * 0x70.
     */
    public void writeShort(int value) {
        try {
            output.writeShort(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeUTF(String value) {
        try {
            // Uses a two-byte length prefix, so a string whose encoding is longer than 65535 bytes
            // raises UTFDataFormatException, which reaches the caller wrapped.
            output.writeUTF(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Keeps only the low byte of each char, while writeChars writes two bytes per char.
     */
    public void writeBytes(String value) {
        try {
            output.writeBytes(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeChar(int value) {
        try {
            output.writeChar(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeChars(String value) {
        try {
            output.writeChars(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }
}
