/*
 * Adapts a DataOutput so every primitive, string and byte-array write can be called without a
 * checked exception. Each method forwards one call to the wrapped output and rethrows any
 * IOException as a RuntimeException that keeps it as the cause. The wrapper holds no buffer or
 * position of its own, so bytes land in the order the methods are called. Writes made through
 * getOutput interleave with them on the same stream.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

public class DataWriter {
    private final DataOutput output;

    /**
     * Writes a two-byte length, then modified UTF-8. If the encoded string exceeds 65535 bytes,
     * DataOutput throws UTFDataFormatException, which surfaces here wrapped.
     */
    public void writeUtf(String value) {
        try {
            this.output.writeUTF(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeByte(int value) {
        try {
            this.output.writeByte(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Only the low byte of each char is written. A char up to 0xFF such as "é" survives, but a
     * char above 0xFF loses its high byte. Use writeUtf or writeChars for full text.
     */
    public void writeBytesText(String value) {
        try {
            this.output.writeBytes(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeArray(byte[] value) {
        try {
            this.output.write(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Writes two bytes per char, high byte first, with no length prefix, so the reader must
     * already know the count.
     */
    public void writeChars(String value) {
        try {
            this.output.writeChars(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeLong(long value) {
        try {
            this.output.writeLong(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeFloat(float value) {
        try {
            this.output.writeFloat(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeDouble(double value) {
        try {
            this.output.writeDouble(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeInt(int value) {
        try {
            this.output.writeInt(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public DataWriter(DataOutput dataOutput) {
        this.output = dataOutput;
    }

    /**
     * Writes the same single low-order byte as writeByte, and both drop the upper 24 bits, e.g.
     * 0x1FF writes 0xFF.
     */
    public void writeSingleByte(int value) {
        try {
            this.output.write(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeBoolean(boolean value) {
        try {
            this.output.writeBoolean(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeRange(byte[] bytes, int offset, int length) {
        try {
            this.output.write(bytes, offset, length);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Writing straight to this output bypasses the exception wrapping above.
     */
    public DataOutput getOutput() {
        return this.output;
    }

    /**
     * Only the low 16 bits are kept, e.g. 70000 is written as 4464.
     */
    public void writeShort(int value) {
        try {
            this.output.writeShort(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void writeChar(int value) {
        try {
            this.output.writeChar(value);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }
}
