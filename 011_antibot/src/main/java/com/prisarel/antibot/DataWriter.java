package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.Generated;

public class DataWriter {

    private final DataOutput out;

    @Generated
    public DataWriter(DataOutput out) {
        this.out = out;
    }

    public void writeByte(int paramByte) {
        try {
            out.writeByte(paramByte);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeByteArray(byte[] b) {
        try {
            out.write(b);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeDouble(double v) {
        try {
            out.writeDouble(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeByteRange(byte[] b, int off, int len) {
        try {
            out.write(b, off, len);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeChar(int v) {
        try {
            out.writeChar(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeFloat(float v) {
        try {
            out.writeFloat(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeAsciiString(String s) {
        try {
            out.writeBytes(s);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeCharString(String s) {
        try {
            out.writeChars(s);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public DataOutput getOutput() {
        return out;
    }

    public void writeLong(long v) {
        try {
            out.writeLong(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeBoolean(boolean v) {
        try {
            out.writeBoolean(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeUTF(String u) {
        try {
            out.writeUTF(u);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeShort(int v) {
        try {
            out.writeShort(v);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void writeRawByte(int b) {
        try {
            out.write(b);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
