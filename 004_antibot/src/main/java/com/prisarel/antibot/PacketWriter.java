/*
 * Wraps a DataOutput so packet-encoding code can write fields without handling checked exceptions.
 * Each method forwards to the matching DataOutput call and rethrows any IOException wrapped in a
 * RuntimeException. The stream is fixed by the Lombok-generated constructor, and getOutput exposes
 * it for callers that need it directly.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PacketWriter {
    /**
     * Every call writes to this one stream, so the order of calls sets the byte layout of the
     * packet.
     */
    private final DataOutput output;

    public void writeByte(int v) {
        try {
            output.writeByte(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeInt(int v) {
        try {
            output.writeInt(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void write(byte[] b, int off, int len) {
        try {
            output.write(b, off, len);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeUTF(String s) {
        try {
            output.writeUTF(s);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeFloat(float v) {
        try {
            output.writeFloat(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes two bytes per char with no length prefix, unlike writeUTF, which writes a two-byte
     * length before the modified UTF-8 bytes.
     */
    public void writeChars(String s) {
        try {
            output.writeChars(s);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeBoolean(boolean v) {
        try {
            output.writeBoolean(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Goes through write(int), which keeps only the low 8 bits, so 0x1FF is written as 0xFF.
     */
    public void writeRawByte(int v) {
        try {
            output.write(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Keeps only the low byte of each char and writes no length, so the reader must know the
     * string's size.
     */
    public void writeBytes(String s) {
        try {
            output.writeBytes(s);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeShort(int v) {
        try {
            output.writeShort(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public DataOutput getOutput() {
        return output;
    }

    public void writeChar(int v) {
        try {
            output.writeChar(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeDouble(double v) {
        try {
            output.writeDouble(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeByteArray(byte[] b) {
        try {
            output.write(b);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeLong(long v) {
        try {
            output.writeLong(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
