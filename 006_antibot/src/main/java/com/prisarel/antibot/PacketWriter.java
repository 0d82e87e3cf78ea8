package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.AllArgsConstructor;

/**
 * Wraps a DataOutput so callers need not handle IOException; every write rethrows it as an
 * unchecked RuntimeException with the original as its cause.
 */
@AllArgsConstructor
public class PacketWriter {

    private final DataOutput output;

    public DataOutput getOutput() {
        return this.output;
    }

    /**
     * Keeps only the low byte of each char, so characters above 255 lose their high byte.
     */
    public void writeBytes(String s) {
        try {
            this.output.writeBytes(s);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByte(int v) {
        try {
            this.output.writeByte(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(byte[] b, int off, int len) {
        try {
            this.output.write(b, off, len);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeBoolean(boolean v) {
        try {
            this.output.writeBoolean(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeDouble(double v) {
        try {
            this.output.writeDouble(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes modified UTF-8 behind a two-byte length, so a string encoding to more than 65535
     * bytes fails here.
     */
    public void writeUTF(String s) {
        try {
            this.output.writeUTF(s);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(byte[] b) {
        try {
            this.output.write(b);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only the low eight bits of b.
     */
    public void writeByteValue(int b) {
        try {
            this.output.write(b);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeChar(int v) {
        try {
            this.output.writeChar(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int v) {
        try {
            this.output.writeInt(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two bytes per char, high byte first, with no length prefix.
     */
    public void writeChars(String s) {
        try {
            this.output.writeChars(s);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeShort(int v) {
        try {
            this.output.writeShort(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeFloat(float v) {
        try {
            this.output.writeFloat(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeLong(long v) {
        try {
            this.output.writeLong(v);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
