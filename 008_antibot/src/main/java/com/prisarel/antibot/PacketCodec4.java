/*
 * Writes and reads length-prefixed data on Netty ByteBufs: VarInts that carry 7 data bits per byte
 * with the high bit as a continuation flag, byte arrays and UTF-8 strings prefixed by a VarInt
 * length. When a length check fails, the exception message comes from a message method that links
 * a CallSite once through a bootstrap handle. The linked site, or the LinkageError from linking
 * it, is stored in a slot of LinkageCell.cells so every later call reuses it. decryptString turns
 * an entry of the Base64 ciphertext table into plaintext with a DES key and caches the result by
 * index. The static initializer has to finish, allocating and filling both string tables, before
 * any string is decrypted.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class PacketCodec4 {

  private static int fullFourByteThirdContinueBit;
  private static int fullTwoByteMask;
  private static int fullTwoByteLowShift;
  /**
   * Base64 ciphertexts indexed by string id; decryptString decodes and decrypts entry id of this
   * table.
   */
  private static String[] encryptedStr;
  private static int writeStringMaxLength;
  private static long writeStringKey;
  private static int writeBytesMaxLength;
  private static int readStringMessageId;
  private static int fullFiveByteDataMask;
  private static int fullThreeByteMidMask;
  private static int writeVarIntOneByteMask;
  private static int writeBytesMessageId;
  private static int readVarIntInitial;
  private static int fullFiveByteFourthContinueBit;
  private static int writeVarIntLowShift;
  /**
   * Plaintext cache parallel to encryptedStr; an entry stays null until decryptString first
   * decrypts that id, and later calls return the cached value.
   */
  private static String[] encString;
  private static int fullTwoByteContinueBit;
  private static int fullFourByteThirdShift;
  private static int writeStringMessageId;
  private static long writeBytesKey;
  private static int fullFourByteSecondContinueBit;
  private static int fullFourByteMask;
  private static int fullFiveByteSecondMask;
  private static int fullThreeByteDataMask;
  private static long writeStringKeyMask;
  private static int readStringArgCount;
  private static int fullFourByteContinueBit;
  private static int fullThreeByteMask;
  private static int fullFiveByteThirdShift;
  private static long writeBytesKeyMask;
  private static int fullFiveByteThirdMask;
  private static int readVarIntContinueFlag;
  private static int varIntScanDataMask;
  private static int fullFiveByteContinueBit;
  private static int fullTwoByteDataMask;
  private static int varIntScanContinueMask;
  private static int varIntScanShift;
  private static int fullFiveByteSecondContinueBit;
  private static int fullFiveByteThirdByteShift;
  private static int readVarIntDataMask;
  private static int readVarIntFirstIndex;
  private static int fullThreeByteMidShift;
  private static int fullFiveByteThirdContinueBit;
  private static int fullFourByteLowShift;
  private static int fullFiveByteSecondByteShift;
  private static int fullFiveByteHighShift;
  private static int writeStringArgCount;
  private static long readVarIntKey;
  private static int readVarIntMaxBytes;
  private static int fullFourByteThirdByteShift;
  private static long readStringKey;
  private static int writeBytesArgCount;
  private static int readStringLimitArg;
  private static int readStringLengthArg;
  private static int fullOneByteMask;
  private static int fullTwoByteByteShift;
  private static int fullFourByteHighShift;
  private static int fullThreeByteHighShift;
  private static int fullFiveByteSecondShift;
  private static int fullThreeByteLowShift;
  private static int fullFiveByteLastShift;
  private static int varIntScanFirstIndex;
  private static int readVarIntMessageId;
  private static long readStringKeyMask;
  private static long stringKey;
  private static int writeBytesLengthArg;
  private static int fullFiveByteFourthShift;
  private static int fullFourByteSecondByteShift;
  private static int writeVarIntByteShift;
  private static int writeVarIntTwoByteMask;
  private static int varIntScanFailure;
  private static int varIntScanContinueFlag;
  private static int fullThreeByteMidContinueBit;

  // Inicializa las constantes y las tablas de cadenas de PacketBufCode.
  static {
    // Each constant is computed by rotating or bit-reversing a literal, so the value stored
    // differs from the number written in the source.
    PacketBufCode.readStringMessageId = (0 >>> 181 | 0 << ~181 + 1) & ~0;
    PacketBufCode.readStringKey = Long.reverse(6477897771192204980L);
    PacketBufCode.readStringKeyMask = Long.reverse(-3170534137668829184L);
    PacketBufCode.readStringArgCount = Integer.reverse(1073741824);
    PacketBufCode.readStringLimitArg = (0 >>> 93 | 0 << -93) & ~0;
    PacketBufCode.readStringLengthArg = (262144 >>> 114 | 262144 << -114) & ~0;
    PacketBufCode.varIntScanInitial = 0 >>> 218 | 0 << -218;
    PacketBufCode.varIntScanFirstIndex = 0 >>> 92 | 0 << -92;
    PacketBufCode.varIntScanDataMask = (8128 >>> 102 | 8128 << -102) & ~0;
    PacketBufCode.varIntScanShift = Integer.reverse(-536870912);
    PacketBufCode.varIntScanContinueMask = (1073741824 >>> 87 | 1073741824 << -87) & ~0;
    PacketBufCode.varIntScanContinueFlag = (1048576 >>> 237 | 1048576 << ~237 + 1) & ~0;
    PacketBufCode.varIntScanFailure = Integer.reverse(-1);
    PacketBufCode.readVarIntInitial = 0 >>> 247 | 0 << -247;
    PacketBufCode.readVarIntMaxBytes = 655360 >>> 113 | 655360 << -113;
    PacketBufCode.readVarIntFirstIndex = (0 >>> 185 | 0 << -185) & ~0;
    PacketBufCode.readVarIntDataMask = (65024 >>> 105 | 65024 << -105) & ~0;
    PacketBufCode.readVarIntShift = 469762048 >>> 26 | 469762048 << ~26 + 1;
    PacketBufCode.readVarIntContinueMask = 16777216 >>> 113 | 16777216 << -113;
    PacketBufCode.readVarIntContinueFlag = (16384 >>> 7 | 16384 << ~7 + 1) & ~0;
    PacketBufCode.readVarIntMessageId = Integer.reverse(Integer.MIN_VALUE);
    PacketBufCode.readVarIntKey = Long.reverse(-8221851412545093964L);
    PacketBufCode.writeStringMaxLength = Integer.reverse(-131072);
    PacketBufCode.writeStringMessageId = Integer.reverse(1073741824);
    PacketBufCode.writeStringKey = Long.reverse(6477897771192204980L);
    PacketBufCode.writeStringKeyMask = Long.reverse(-3170534137668829184L);
    PacketBufCode.writeStringArgCount = Integer.reverse(Integer.MIN_VALUE);
    PacketBufCode.writeStringLengthArg = (0 >>> 157 | 0 << ~157 + 1) & ~0;
    PacketBufCode.writeVarIntOneByteMask = Integer.reverse(33554431);
    PacketBufCode.writeVarIntTwoByteMask = (2147475456 >>> 191 | 2147475456 << -191) & ~0;
    PacketBufCode.writeVarIntDataMask = Integer.reverse(-33554432);
    PacketBufCode.writeVarIntContinueBit = Integer.reverse(16777216);
    PacketBufCode.writeVarIntByteShift = Integer.reverse(268435456);
    PacketBufCode.writeVarIntLowShift = Integer.reverse(-536870912);
    PacketBufCode.fullOneByteMask = Integer.reverse(33554431);
    PacketBufCode.fullTwoByteMask = (-4194049 >>> 168 | -4194049 << -168) & ~0;
    PacketBufCode.fullTwoByteDataMask = Integer.reverse(-33554432);
    PacketBufCode.fullTwoByteContinueBit = Integer.reverse(16777216);
    PacketBufCode.fullTwoByteByteShift = 65536 >>> 173 | 65536 << ~173 + 1;
    PacketBufCode.fullTwoByteLowShift = Integer.reverse(-536870912);
    PacketBufCode.fullThreeByteMask = Integer.reverse(2047);
    PacketBufCode.fullThreeByteDataMask = 260096 >>> 75 | 260096 << ~75 + 1;
    PacketBufCode.fullThreeByteContinueBit = Integer.reverse(16777216);
    PacketBufCode.fullThreeByteHighShift = 2048 >>> 71 | 2048 << ~71 + 1;
    PacketBufCode.fullThreeByteMidShift = (448 >>> 38 | 448 << ~38 + 1) & ~0;
    PacketBufCode.fullThreeByteMidMask = (2130706432 >>> 24 | 2130706432 << ~24 + 1) & ~0;
    PacketBufCode.fullThreeByteMidContinueBit = (128 >>> 128 | 128 << ~128 + 1) & ~0;
    PacketBufCode.fullThreeByteMidByteShift = (16 >>> 1 | 16 << -1) & ~0;
    PacketBufCode.fullThreeByteLowShift = (56 >>> 162 | 56 << ~162 + 1) & ~0;
    PacketBufCode.fullFourByteMask = Integer.reverse(15);
    PacketBufCode.fullFourByteDataMask = Integer.reverse(-33554432);
    PacketBufCode.fullFourByteContinueBit = Integer.reverse(16777216);
    PacketBufCode.fullFourByteHighShift = Integer.reverse(402653184);
    PacketBufCode.fullFourByteSecondShift = -2147483645 >>> 159 | -2147483645 << ~159 + 1;
    PacketBufCode.fullFourByteSecondMask = Integer.reverse(-33554432);
    PacketBufCode.fullFourByteSecondContinueBit = 8 >>> 60 | 8 << ~60 + 1;
    PacketBufCode.fullFourByteSecondByteShift = Integer.reverse(134217728);
    PacketBufCode.fullFourByteThirdShift = (-2147483645 >>> 158 | -2147483645 << ~158 + 1) & ~0;
    PacketBufCode.fullFourByteThirdMask = (266338304 >>> 245 | 266338304 << -245) & ~0;
    PacketBufCode.fullFourByteThirdContinueBit = Integer.reverse(16777216);
    PacketBufCode.fullFourByteThirdByteShift = Integer.reverse(268435456);
    PacketBufCode.fullFourByteLowShift = Integer.reverse(-1476395008);
    PacketBufCode.fullFiveByteDataMask = 2080768 >>> 142 | 2080768 << ~142 + 1;
    PacketBufCode.fullFiveByteContinueBit = (16777216 >>> 145 | 16777216 << ~145 + 1) & ~0;
    PacketBufCode.fullFiveByteHighShift = 98304 >>> 44 | 98304 << -44;
    PacketBufCode.fullFiveByteSecondShift = Integer.reverse(-536870912);
    PacketBufCode.fullFiveByteSecondMask = Integer.reverse(-33554432);
    PacketBufCode.fullFiveByteSecondContinueBit = 256 >>> 97 | 256 << -97;
    PacketBufCode.fullFiveByteSecondByteShift = (4 >>> 62 | 4 << -62) & ~0;
    PacketBufCode.fullFiveByteThirdShift = Integer.reverse(1879048192);
    PacketBufCode.fullFiveByteThirdMask = Integer.reverse(-33554432);
    PacketBufCode.fullFiveByteThirdContinueBit = (256 >>> 225 | 256 << ~225 + 1) & ~0;
    PacketBufCode.fullFiveByteThirdByteShift = Integer.reverse(268435456);
    PacketBufCode.fullFiveByteFourthShift = Integer.reverse(-1476395008);
    PacketBufCode.fullFiveByteFourthMask = Integer.reverse(-33554432);
    PacketBufCode.fullFiveByteFourthContinueBit = (256 >>> 1 | 256 << ~1 + 1) & ~0;
    PacketBufCode.fullFiveByteLastShift = (112 >>> 226 | 112 << ~226 + 1) & ~0;
    PacketBufCode.writeBytesMaxLength = (32767 >>> 224 | 32767 << ~224 + 1) & ~0;
    PacketBufCode.writeBytesMessageId = (12582912 >>> 214 | 12582912 << ~214 + 1) & ~0;
    PacketBufCode.writeBytesKey = Long.reverse(6477897771192204980L);
    PacketBufCode.writeBytesKeyMask = Long.reverse(-3170534137668829184L);
    PacketBufCode.writeBytesArgCount = Integer.reverse(Integer.MIN_VALUE);
    PacketBufCode.writeBytesLengthArg = Integer.reverse(0);
    // The two counts size the string tables below, so both tables have the same length and an id
    // valid in one is valid in the other.
    PacketBufCode.encStringCount = Integer.reverse(536870912);
    PacketBufCode.encryptedStrCount = Integer.reverse(536870912);
    PacketBufCode.encString = new String[PacketBufCode.encStringCount];
    PacketBufCode.encryptedStr = new String[PacketBufCode.encryptedStrCount];
    // Runs only after both arrays exist, since it fills the tables that decryptString reads.
    PacketBufCode.initStrings();
  }

  public static void writeVarInt(final ByteBuf buf, final int value) {
    // The mask -128 keeps every bit above the low seven, sign bit included, so only 0..127 pass
    // and go out as a single byte.
    if ((value & -128) == 0) {
      buf.writeByte(value);
    } else if ((value & -16384) == 0) {
      // For values below 16384 both bytes go out in one short: the first byte is the low 7 bits
      // with 0x80 set, the second is value >>> 7. For 300 this gives (0x2C | 0x80) << 8 | 2 =
      // 0xAC02, written as bytes AC 02.
      buf.writeShort((value & 0x7F | 0x80) << 8 | value >>> 7);
    } else {
      // Values of 16384 or more, and every negative value, take the longer path.
      PacketBufCode.writeVarIntFull(buf, value);
    }
  }

  public static void writeByteArray(final ByteBuf buf, final byte[] value) {
    // Arrays longer than 32767 bytes are rejected before anything is written, so the buffer is
    // left unchanged; the length is formatted into the message.
    if (value.length > 32767) {
      throw new DecoderException(String.format(byteArrayTooLongMessage(PacketBufCode.writeBytesMessageId, PacketBufCode.writeBytesKey ^ PacketBufCode.writeBytesKeyMask), value.length));
    } else {
      // An empty array writes just the one-byte prefix 0 followed by no data.
      PacketBufCode.writeVarInt(buf, value.length);
      buf.writeBytes(value);
    }
  }

  /**
   * Descifrar una cadena encriptada con DES.
   *
   * @param id - índice de la cadena a ser descifrada
   * @param key - clave utilizada para descriptografar
   * @return texto sin formato
   */
  private static String decryptString(final int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The given key is mixed with two constants before use, so the same id decrypted with a
    // different key yields a different key schedule.
    key = key ^ 0x2bL ^ 0x5bfe478d090c1427L;

    if (PacketBufCode.encString[id] == null) {
      Cipher cipher;
      SecretKeyFactory factory;

      try {
        byte[] cipherName = new byte[]{(byte) (12 + 56), (byte) (14 + 55),
            (byte) (61 + 22), (byte) (43 + 4), 67, (byte) (48 + 18), (byte) (60 + 7), 47, (byte) (58 + 22),
            (byte) (56 + 19), (byte) (57 + 10), (byte) (47 + 36), (byte) (38 + 15), (byte) (23 + 57),
            (byte) (89 + 8), (byte) (26 + 74), (byte) (13 + 87), (byte) (44 + 61), (byte) (91 + 19),
            (byte) (26 + 77)};

        // The cipher and key factory names are built from byte arrays at run time; any failure to
        // obtain either is rethrown as a RuntimeException.
        cipher = Cipher.getInstance(new String(cipherName, StandardCharsets.UTF_8));

        byte[] factoryName = new byte[]{68, (byte) (39 + 30), (byte) (40 + 43)};
        factory = SecretKeyFactory.getInstance(new String(factoryName, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(TextDecoder.decode(
            "\u017e\u018b\u018a\u014d\u018d\u0189\u0184\u018d\u0198\u0187\u0154\u0187\u0195\u019c\u0192\u018c\u019a\u01a0\u015c\u04e6\u04eb\u04d9\u04e9\u04f1\u04f2\u04f2\u04f6\u04f2",
            (byte) 78, 65));
      }

      // La clave DES son los 8 bytes de la clave larga, del más alto al más bajo.
      final byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 and then right by 56 isolates byte i counting from the most
        // significant, so key 0x0102030405060708 yields bytes 01 02 03 04 05 06 07 08.
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // DESKeySpec takes the first eight bytes of keyBytes as the DES key, and the same key is
      // used for every id.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The result is stored before returning, so each id is decrypted once per cache miss and
      // later calls skip the cipher setup entirely.
      PacketBufCode.encString[id] = new String(cipher.doFinal(Base64.getDecoder().decode(PacketBufCode.encryptedStr[id])), StandardCharsets.UTF_8);
    }
    return PacketBufCode.encString[id];
  }

  public static int readVarInt(final ByteBuf buf) {
    int value = 0;
    // Caps the loop at five bytes, the most a 32-bit VarInt can use, and also at what the buffer
    // holds, so a short buffer never reads past its end.
    final int max = Math.min(5, buf.readableBytes());

    for (int i = 0; i < max; i++) {
      final byte b = buf.readByte();

      // Byte i supplies bits 7*i up to 7*i+6; for the fifth byte the shift is 28, so only its low
      // four bits remain in the int. Bytes AC 02 give 0x2C | 2 << 7 = 300.
      value |= (b & 0x7F) << i * 7;

      // A clear high bit marks the last byte of the VarInt, so the value is complete.
      if ((b & 0x80) != 0x80) {
        return value;
      }
    }

    // Reached when five bytes all had the continuation bit set or the buffer ran out first; an
    // empty buffer throws at once. The bytes already read stay consumed.
    throw new CorruptedFrameException(
        varIntTooBigMessage(PacketBufCode.readVarIntMessageId, PacketBufCode.readVarIntKey));
  }

  public static void writeString(final ByteBuf buf, final String value) {
    // The limit is checked against value.length(), the count of UTF-16 chars, while the prefix
    // written below is the UTF-8 byte count, which can be larger for non-ASCII text.
    if (value.length() > 32767) {
      throw new DecoderException(String.format(stringTooLongMessage(PacketBufCode.writeStringMessageId, PacketBufCode.writeStringKey ^ PacketBufCode.writeStringKeyMask), value.length()));
    } else {
      final var byteArray = value.getBytes(StandardCharsets.UTF_8);
      PacketBufCode.writeVarInt(buf, byteArray.length);
      buf.writeBytes(byteArray);
    }
  }

  public static String readString(final ByteBuf buf, final int maxLen) {
    // The prefix is read before the check, so the reader index has already moved past it when the
    // length is rejected.
    final int len = PacketBufCode.readVarInt(buf);

    // The length compared here is the UTF-8 byte count; the message gets maxLen and then the
    // length read, in that order.
    if (len > maxLen) {
      throw new DecoderException(String.format(lengthOverflowMessage(PacketBufCode.readStringMessageId, PacketBufCode.readStringKey ^ PacketBufCode.readStringKeyMask), maxLen, len));
    } else {
      // A negative length from the prefix passes the maxLen check and makes this allocation throw
      // NegativeArraySizeException.
      final var bytes = new byte[len];

      // Netty throws IndexOutOfBoundsException if fewer than len bytes are readable, so a
      // truncated string is never returned.
      buf.readBytes(bytes);

      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  // Obtiene el mensaje cifrado mediante un call site enlazado una sola vez.
  private static String byteArrayTooLongMessage(final int id, final long key) {
    // Slot 0 belongs to this method; slot 1 holds the bootstrap handle and slots 2 to 4 belong to
    // the other message methods.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        // Linking runs only while the slot is empty; if two threads race, keep returns the first
        // cell stored, so both use the same CallSite.
        linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
      } catch (final LinkageError e) {
        // A linking failure is stored as well, so later calls rethrow the same error instead of
        // retrying the link.
        linked = LinkageCell.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long) String, which site checked
      // against messageType before the site was stored.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (final Throwable e) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw LinkageCell.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        // Looks up the static method c on PacketBufCode with the (Lookup, String, MethodType)
        // Object shape that site passes its arguments in.
        linked = LinkageCell.keep(1,
            MethodHandles.lookup().findStatic(PacketBufCode.class, "c", bootstrapType()),
            null);
      } catch (final ReflectiveOperationException e) {
        // Reflective lookup failures become LinkageErrors so they fit in a LinkageCell and are
        // rethrown by get.
        linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (final LinkageError e) {
        linked = LinkageCell.keep(1, null, e);
      }
    }
    // Throws the stored LinkageError if the lookup failed, on this call and every later one.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType messageType() {
    final Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String varIntTooBigMessage(final int id, final long key) {
    // Same pattern as byteArrayTooLongMessage, using slot 2 for the VarInt length error.
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
      } catch (final LinkageError e) {
        linked = LinkageCell.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (final Throwable e) {
      throw LinkageCell.pass(e);
    }
  }

  private static String stringTooLongMessage(final int id, final long key) {
    // Same pattern, using slot 3 for the string length error in writeString.
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
      } catch (final LinkageError e) {
        linked = LinkageCell.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (final Throwable e) {
      throw LinkageCell.pass(e);
    }
  }

  private static String lengthOverflowMessage(final int id, final long key) {
    // Same pattern, using slot 4 for the message readString formats with maxLen and the length
    // read.
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
      } catch (final LinkageError e) {
        linked = LinkageCell.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (final Throwable e) {
      throw LinkageCell.pass(e);
    }
  }

  private static final class LinkageCell {
    /**
     * Five slots, one per cached link; an empty slot means that link has not been tried yet.
     */
    private final static AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);
    private final Object value;
    private final LinkageError error;

    private LinkageCell(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so the first stored cell wins and a failed race
     * discards the new one; the caller always gets the winner back.
     */
    private static LinkageCell keep(final int index, final Object value, final LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    /**
     * A cell holds either a value or an error; the error, when present, takes priority.
     */
    private Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args is the lookup, the name and the expected MethodType, so args[2] is the type the
     * returned site's target must match exactly.
     */
    private static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final var result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();

        } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();

        } else {
          return result;
        }

      } catch (final Error e) {
        // Errors, including LinkageErrors, pass through unchanged so callers can store them in a
        // cell.
        throw e;

      } catch (final Throwable e) {
        // Any other throwable from the bootstrap is wrapped, which makes it a LinkageError that
        // keep can store.
        throw new BootstrapMethodError(e);
      }
    }

    private static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than two
        // parameters.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();

        } else {
          // Passing the result through the identity handle for the class in args[2] makes invoke
          // convert it to that type, throwing if it cannot.
          return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        }

      } catch (final Error e) {
        throw e;

      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    private static LinkageError failure(final ReflectiveOperationException cause) {
      // A LinkageError already inside the reflective exception is returned as it is rather than
      // wrapped again.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();

      } else {
        // IncompatibleClassChangeError is the default, replaced below by the error matching the
        // exception kind.
        LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          result = new IllegalAccessError(cause.getMessage());
        } else if (cause instanceof NoSuchMethodException) {
          result = new NoSuchMethodError(cause.getMessage());
        } else if (cause instanceof NoSuchFieldException) {
          result = new NoSuchFieldError(cause.getMessage());
        }

        // The inner cause is kept when there is one, otherwise the reflective exception itself
        // becomes the cause.
        result.initCause(cause.getCause() == null ? cause : cause.getCause());
        return result;
      }
    }

    private static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
      // The cast to T is erased, so any Throwable, checked ones included, leaves without being
      // declared; the RuntimeException return type only lets callers write throw pass(e), since
      // this never returns.
      throw (T)cause;
    }
  }

}
