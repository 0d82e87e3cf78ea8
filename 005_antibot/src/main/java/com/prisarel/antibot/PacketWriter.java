/*
 * Wraps a java.io.DataOutput and forwards each primitive, string and byte-array write to it. Each
 * checked IOException becomes an unchecked RuntimeException that keeps the original as its cause,
 * so callers need no try blocks. The byte layout is whatever DataOutput defines: big-endian
 * numbers, and modified UTF-8 for writeUTF.
 */
package com.prisarel.antibot;

import java.io.DataOutput;
import java.io.IOException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketWriter {

  @Getter
  private final DataOutput output;

  public void writeBoolean(boolean value) {
    try {
      output.writeBoolean(value);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeByte(int v) {
    try {
      output.writeByte(v);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeShort(int v) {
    try {
      output.writeShort(v);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeChar(int v) {
    try {
      output.writeChar(v);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeInt(int v) {
    try {
      output.writeInt(v);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeLong(long v) {
    try {
      output.writeLong(v);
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

  public void writeDouble(double v) {
    try {
      output.writeDouble(v);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes only the low eight bits of each char, so characters above 0xFF lose their high byte.
   */
  public void writeBytes(String s) {
    try {
      output.writeBytes(s);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes two bytes per char, high byte first, with no length prefix.
   */
  public void writeChars(String s) {
    try {
      output.writeChars(s);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Prefixes a two-byte length and uses modified UTF-8; DataOutput throws UTFDataFormatException,
   * wrapped here, when the encoded form exceeds 65535 bytes.
   */
  public void writeUTF(String s) {
    try {
      output.writeUTF(s);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses write(int), which keeps only the low eight bits of b, the same as writeByte.
   */
  public void writeRawByte(int b) {
    try {
      output.write(b);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeRaw(byte[] b) {
    try {
      output.write(b);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeRawRange(byte[] b, int off, int len) {
    try {
      output.write(b, off, len);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
