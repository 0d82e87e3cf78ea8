/*
 * Wraps a java.io.DataOutput so that callers can write primitives, strings and byte ranges without
 * handling checked exceptions. Each method forwards to the matching DataOutput call and rethrows
 * any IOException as an unchecked RuntimeException that keeps the original as its cause. The
 * wrapper holds no state beyond the output, so the bytes produced follow DataOutput's big-endian
 * layout exactly.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DataOutputWriter {

    /**
     * The wrapped target, exposed through a generated getter for callers that need DataOutput
     * calls this class does not forward.
     */
    @Getter
    private final DataOutput output;

    public void writeLong(long l) {
        try {
            output.writeLong(l);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeDouble(double d) {
        try {
            output.writeDouble(d);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * writeBytes keeps only the low eight bits of each char, so characters above U+00FF lose their
     * high byte. Use writeUtf when a length prefix and full Unicode are needed.
     */
    public void writeAscii(String bytes) {
        try {
            output.writeBytes(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeShort(int s) {
        try {
            output.writeShort(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeBoolean(boolean b) {
        try {
            output.writeBoolean(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * off and len select a slice of b. DataOutput.write throws IndexOutOfBoundsException when that
     * slice falls outside the array.
     */
    public void writeRange(byte[] b, int off, int len) {
        try {
            output.write(b, off, len);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the low eight bits are written. For example, 0x1FF is written as the single byte 0xFF.
     */
    public void writeSingleByte(int b) {
        try {
            output.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeArray(byte[] b) {
        try {
            output.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int i) {
        try {
            output.writeInt(i);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a two-byte length prefix followed by modified UTF-8. When the encoded form exceeds
     * 65535 bytes, writeUTF throws UTFDataFormatException, which is wrapped like any other
     * IOException.
     */
    public void writeUtf(String s) {
        try {
            output.writeUTF(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public void writeChar(int c) {
        try {
            output.writeChar(c);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two bytes per char with no length prefix, so the reader must already know the count.
     */
    public void writeChars(String chars) {
        try {
            output.writeChars(chars);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeFloat(float v) {
        try {
            output.writeFloat(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByteValue(int b) {
        try {
            output.writeByte(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
