/*
 * Reads and writes length-prefixed byte arrays, strings and string arrays on Netty ByteBufs, and
 * uses a variable-length integer encoding for every length prefix. Limits, masks, shifts and
 * message keys are static fields computed once when the class loads. The static initializer must
 * fill the key fields and both string tables before any error message is built. Each message comes
 * from a stringSiteN method, which links a method-handle call site once and invokes a, which
 * decrypts and caches one Base64 entry of encryptedStrings. Bad lengths raise DecoderException,
 * readString returns null instead, and readVarInt throws one shared CorruptedFrameException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCodec {

  /**
   * Sizes decryptedStrings. It is set in the static block before the array is allocated.
   */
  private static int decryptedCount;

  /**
   * Sizes encryptedStrings. initEncryptedStrings writes indexes up to 5, so class loading fails if
   * this count is smaller than six.
   */
  private static int encryptedCount;

  /**
   * Assigned inside initEncryptedStrings, then XORed with a fixed constant to give the 64-bit key
   * for the table cipher.
   */
  private static long cipherKeySeed;

  /**
   * The Base/Mask pairs are XORed at each call site to form the long passed to a stringSite. Some
   * sites pass a Base alone, without a mask.
   */
  private static long siteKeyBaseA;

  private static long siteKeyMaskA;

  private static long siteKeyBaseB;

  private static long siteKeyBaseC;

  private static long siteKeyMaskC;

  private static long siteKeyBaseD;

  private static long siteKeyMaskD;

  /**
   * The siteKeyInt fields are table indexes that select which encrypted message a stringSite
   * returns.
   */
  private static int siteKeyIntA;

  private static int siteKeyIntB;

  private static long siteKeyBaseE;

  private static long siteKeyBaseF;

  private static long siteKeyMaskF;

  private static int siteKeyIntC;

  /**
   * ANDed with siteKeyIntD to form writeByteArray's message index.
   */
  private static int siteMaskLow;

  private static int siteKeyIntD;

  /**
   * Cache of plaintext messages. A null slot means the entry has not been decrypted yet.
   */
  private static String[] decryptedStrings;

  /**
   * Base64 ciphertexts, filled once by initEncryptedStrings and read by a.
   */
  private static String[] encryptedStrings;

  /**
   * Index of the message used for the shared varIntError.
   */
  private static int decryptSiteIntA;

  /**
   * The max/limit fields bound array counts and string lengths, with separate values for reading
   * and writing.
   */
  private static int maxStringArrayLength = Integer.reverse(-33554432);

  private static int maxWriteByteArrayLength = Integer.reverse(-131072);

  private static int maxReadByteArrayLength = Integer.reverse(-131072);

  private static int maxReadStringArrayLength = (520192 >>> 44 | 520192 << -44) & ~0;

  private static int defaultWriteStringLimit = (-262143 >>> 18 | -262143 << ~18 + 1) & ~0;

  private static int defaultReadStringLimit = -134216705 >>> 155 | -134216705 << ~155 + 1;

  /**
   * The errorArgIndex/errorArgsSize fields size each String.format argument array and pick its
   * slots. Each index must be below its array size, or an ArrayIndexOutOfBoundsException replaces
   * the intended DecoderException.
   */
  private static int errorArgIndex0 = Integer.reverse(0);

  private static int errorArgsSize1 = (262144 >>> 178 | 262144 << -178) & ~0;

  private static int errorArgIndex1 = Integer.reverse(0);

  private static int errorArgIndex2 = Integer.reverse(0);

  private static int errorArgsSize2 = 1048576 >>> 179 | 1048576 << ~179 + 1;

  private static int errorArgIndex3 = 512 >>> 201 | 512 << ~201 + 1;

  private static int errorArgsSize3 = Integer.reverse(Integer.MIN_VALUE);

  private static int errorArgIndex4 = Integer.reverse(0);

  private static int errorArgIndex5 = Integer.reverse(0);

  private static int errorArgsSize4 = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << ~127 + 1;

  private static int errorArgsSize5 = 64 >>> 230 | 64 << ~230 + 1;

  /**
   * Loop start indexes for the string-array loops. Any value above zero would leave the leading
   * elements unread or unwritten.
   */
  private static int loopStart = Integer.reverse(0);

  private static int readLoopStart = (0 >>> 170 | 0 << ~170 + 1) & ~0;

  private static int stringSiteLengthKey = Integer.reverse(0);

  /**
   * Length prefix written for a null string. readString turns it back into null only when it falls
   * outside 0..maxLen.
   */
  private static int nullStringMarker = (-1 >>> 35 | -1 << ~35 + 1) & ~0;

  /**
   * readVarInt state: first byte index, maximum bytes consumed, and the accumulator's starting
   * value.
   */
  private static int varIntReadStart = Integer.reverse(0);

  private static int varIntReadLimit = (2560 >>> 169 | 2560 << ~169 + 1) & ~0;

  private static int varIntAccumulator = Integer.reverse(0);

  /**
   * readVarInt keeps the payload bits of each byte through varIntMaskAF. It continues only while
   * (byte & varIntMaskAJ) equals varIntMaskAA.
   */
  private static int varIntMaskAF = 127 >>> 96 | 127 << -96;

  private static int varIntMaskAJ = Integer.reverse(16777216);

  private static int varIntMaskAA = (1048576 >>> 45 | 1048576 << ~45 + 1) & ~0;

  /**
   * Shift amounts used to place each encoded byte group inside the short, medium or int that
   * writeVarInt and writeLongVarInt emit.
   */
  private static int varIntShift0 = (2 >>> 157 | 2 << ~157 + 1) & ~0;

  private static int varIntShift1 = (1835008 >>> 50 | 1835008 << ~50 + 1) & ~0;

  private static int varIntShift3 = (14680064 >>> 20 | 14680064 << ~20 + 1) & ~0;

  private static int varIntShift4 = 134217728 >>> 88 | 134217728 << -88;

  private static int varIntShift5 = (7340032 >>> 114 | 7340032 << ~114 + 1) & ~0;

  private static int varIntShift6 = 2048 >>> 36 | 2048 << -36;

  private static int varIntShift7 = 4096 >>> 200 | 4096 << ~200 + 1;

  private static int varIntShift8 = Integer.reverse(134217728);

  private static int varIntShift9 = Integer.reverse(268435456);

  private static int varIntShift10 = 112 >>> 196 | 112 << -196;

  private static int varIntShift11 = Integer.reverse(268435456);

  private static int varIntShift12 = 458752 >>> 112 | 458752 << -112;

  private static int varIntShift13 = Integer.reverse(-536870912);

  private static int varIntShift14 = 4 >>> 95 | 4 << -95;

  private static int varIntShift15 = 48 >>> 1 | 48 << -1;

  private static int varIntShift16 = Integer.reverse(268435456);

  private static int varIntShift17 = Integer.reverse(-536870912);

  /**
   * Size-tier masks and per-byte masks and flags for the writers. A value fits a tier when its AND
   * with that tier's mask is zero.
   */
  private static int varIntMaskX = -8323073 >>> 144 | -8323073 << -144;

  private static int varIntMaskW = Integer.reverse(16777216);

  private static int varIntMaskK = (262143 >>> 50 | 262143 << -50) & ~0;

  private static int varIntMaskJ = Integer.reverse(16777216);

  private static int varIntMaskI = 134152192 >>> 155 | 134152192 << -155;

  private static int varIntMaskN = Integer.reverse(-33554432);

  private static int varIntMaskAK = 16777216 >>> 241 | 16777216 << -241;

  private static int varIntMaskZ = Integer.reverse(-33554432);

  private static int varIntMaskE = Integer.reverse(-33554432);

  private static int varIntMaskU = -8323073 >>> 144 | -8323073 << ~144 + 1;

  private static int varIntMaskB = 262143 >>> 50 | 262143 << ~50 + 1;

  private static int varIntMaskG = (1048576 >>> 237 | 1048576 << ~237 + 1) & ~0;

  private static int varIntMaskS = (61440 >>> 48 | 61440 << -48) & ~0;

  private static int varIntMaskP = Integer.reverse(16777216);

  private static int varIntMaskY = 1073741829 >>> 126 | 1073741829 << ~126 + 1;

  private static int varIntMaskQ = Integer.reverse(16777216);

  private static int varIntMaskAG = (1792 >>> 199 | 1792 << -199) & ~0;

  private static int varIntMaskT = (4194304 >>> 175 | 4194304 << -175) & ~0;

  private static int varIntMaskC = (8323072 >>> 240 | 8323072 << ~240 + 1) & ~0;

  private static int varIntMaskF = Integer.reverse(-33554432);

  private static int varIntMaskO = Integer.reverse(-33554432);

  private static int varIntMaskAI = Integer.reverse(16777216);

  private static int varIntMaskAD = Integer.reverse(402653184);

  private static int varIntMaskAE = Integer.reverse(-536870912);

  private static int varIntMaskAC = Integer.reverse(-33554432);

  private static int varIntMaskAH = Integer.reverse(1879048192);

  private static int varIntMaskH = -1610612734 >>> 29 | -1610612734 << ~29 + 1;

  private static int varIntMaskAB = 2 >>> 26 | 2 << ~26 + 1;

  private static int varIntMaskR = Integer.reverse(-33554432);

  private static int varIntMaskD = (2032 >>> 36 | 2032 << ~36 + 1) & ~0;

  private static int varIntMaskL = (2048 >>> 100 | 2048 << -100) & ~0;

  private static int varIntMaskV = Integer.reverse(-33554432);

  private static int varIntMaskM = Integer.reverse(-33554432);

  /**
   * Built once and rethrown by every failing readVarInt, so its stack trace points at class
   * initialization.
   */
  private static final DecoderException varIntError;

  static {
    // Key fields and counts come first, then both arrays, then the ciphertext table. varIntError
    // goes last because building it decrypts through stringSite0, which needs all of them.
    siteKeyBaseD = Long.reverse(-5395187784923050570L);
    siteKeyMaskD = Long.reverse(3170534137668829184L);
    siteKeyIntB = 33554432 >>> 217 | 33554432 << -217;
    siteKeyBaseE = Long.reverse(-7412800417985032778L);
    siteKeyIntC = (65536 >>> 79 | 65536 << -79) & ~0;
    siteKeyBaseF = Long.reverse(-5395187784923050570L);
    siteKeyMaskF = Long.reverse(3170534137668829184L);
    siteKeyIntD = (6291456 >>> 85 | 6291456 << ~85 + 1) & ~0;
    siteMaskLow = Integer.reverse(-1);
    siteKeyBaseB = Long.reverse(-7412800417985032778L);
    siteKeyIntA = 1048576 >>> 50 | 1048576 << ~50 + 1;
    siteKeyBaseA = Long.reverse(-5395187784923050570L);
    siteKeyMaskA = Long.reverse(3170534137668829184L);
    decryptedCount = (98304 >>> 238 | 98304 << -238) & ~0;
    encryptedCount = Integer.reverse(1610612736);
    decryptSiteIntA = Integer.reverse(-1610612736);
    siteKeyBaseC = Long.reverse(-5395187784923050570L);
    siteKeyMaskC = Long.reverse(3170534137668829184L);
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initEncryptedStrings();
    varIntError = new CorruptedFrameException(stringSite0(decryptSiteIntA, siteKeyBaseC ^ siteKeyMaskC));
  }

  /**
   * Reads a varint count and then exactly that many bytes. Nothing is consumed past the prefix
   * when the count is rejected.
   */
  public static byte[] readByteArray(ByteBuf buf) {
    int len = readVarInt(buf);
    // Checking against readableBytes stops a large prefix from allocating more memory than the
    // frame actually holds.
    if (len < 0 || len > maxReadByteArrayLength || len > buf.readableBytes()) {
      String message = stringSite3(siteKeyIntA, siteKeyBaseA ^ siteKeyMaskA);
      // The message template takes the bad length as its one argument.
      Object[] args = new Object[errorArgsSize4];
      args[errorArgIndex4] = len;
      throw new DecoderException(String.format(message, args));
    }

    byte[] ret = new byte[len];
    buf.readBytes(ret);
    return ret;
  }

  /**
   * Validates the length before writing anything, so a rejected array leaves the buffer untouched.
   */
  public static void writeByteArray(ByteBuf buf, byte[] array) {
    if (array.length > maxWriteByteArrayLength) {
      String message = stringSite1(siteKeyIntD & siteMaskLow, siteKeyBaseB);
      Object[] args = new Object[errorArgsSize1];
      args[errorArgIndex1] = array.length;
      throw new DecoderException(String.format(message, args));
    }

    writeVarInt(buf, array.length);
    buf.writeBytes(array);
  }

  @Nullable
  public static String readString(ByteBuf buf, int maxLen) {
    // Unlike the other readers, an invalid length here returns null instead of throwing, so
    // callers must handle null.
    int len = readVarInt(buf);
    if (len < 0 || len > maxLen || buf.readableBytes() < len) {
      /* Discard the rejected payload */
      if (len > 0 && buf.isReadable(len)) {
        // Skipping happens only when the whole payload is present. If the prefix claims more than
        // remains, the buffer is left just after the prefix.
        buf.skipBytes(len);
      }

      return null;
    }

    // maxLen bounds the UTF-8 byte count here, but writeString bounds the UTF-16 char count.
    // Non-ASCII text can therefore pass the writer's check and still fail a reader using the same
    // limit.
    byte[] aux = new byte[len];
    buf.readBytes(aux);
    return new String(aux, StandardCharsets.UTF_8);
  }

  public static void writeString(ByteBuf buf, @Nullable String string, int maxLen) {
    // Throws only for oversize non-null strings. A null string becomes the nullStringMarker prefix
    // with no payload.
    if (string != null) {
      if (string.length() > maxLen) {
        String message = stringSite4(stringSiteLengthKey, siteKeyBaseD ^ siteKeyMaskD);
        Object[] args = new Object[errorArgsSize2];
        args[errorArgIndex2] = maxLen;
        // The message takes two arguments: the limit and then the actual char count.
        args[errorArgIndex3] = string.length();
        throw new DecoderException(String.format(message, args));
      }

      // The prefix is the encoded byte length, not string.length().
      byte[] aux = string.getBytes(StandardCharsets.UTF_8);
      writeVarInt(buf, aux.length);
      buf.writeBytes(aux);
    } else {
      writeVarInt(buf, nullStringMarker);
    }
  }

  @Nullable
  public static String readDefaultString(ByteBuf buf) {
    // Reading and writing use separate default limit fields.
    return readString(buf, defaultReadStringLimit);
  }

  public static void writeDefaultString(ByteBuf buf, @Nullable String string) {
    writeString(buf, string, defaultWriteStringLimit);
  }

  public static String[] readStringArray(ByteBuf buf) {
    int len = readVarInt(buf);
    // Each element needs at least one prefix byte, so a count above readableBytes can never be
    // satisfied and is rejected before allocation.
    if (len < 0 || len > maxReadStringArrayLength || len > buf.readableBytes()) {
      String message = stringSite5(siteKeyIntC, siteKeyBaseF ^ siteKeyMaskF);
      Object[] args = new Object[errorArgsSize5];
      args[errorArgIndex5] = len;
      throw new DecoderException(String.format(message, args));
    }

    String[] ret = new String[len];
    for (int i = readLoopStart; i < len; i++) {
      // Elements may come back null when their own prefix is invalid. Reading then continues with
      // the next prefix.
      ret[i] = readDefaultString(buf);
    }

    return ret;
  }

  public static void writeStringArray(ByteBuf buf, String[] array) {
    // Only the element count is checked here. Each string is checked separately by writeString and
    // may throw partway through, after the count and earlier elements are already written.
    if (array.length > maxStringArrayLength) {
      String message = stringSite2(siteKeyIntB, siteKeyBaseE);
      Object[] args = new Object[errorArgsSize3];
      args[errorArgIndex0] = array.length;
      throw new DecoderException(String.format(message, args));
    }

    writeVarInt(buf, array.length);
    String[] strings = array;
    int length = strings.length;
    for (int i = loopStart; i < length; i++) {
      // Null elements are written with the null marker rather than rejected.
      writeDefaultString(buf, strings[i]);
    }
  }

  public static int readVarInt(ByteBuf buf) {
    // Byte i contributes its payload bits shifted left by i * varIntShift1. For example, a first
    // byte that fails the continuation test returns at once with just its masked bits.
    int ret = varIntAccumulator;
    // Bounds the loop by both the varint size limit and the bytes available, so a truncated prefix
    // never reads past the buffer.
    int max = Math.min(varIntReadLimit, buf.readableBytes());
    for (int i = varIntReadStart; i < max; i++) {
      byte b0 = buf.readByte();
      ret |= (b0 & varIntMaskAF) << i * varIntShift1;
      if ((b0 & varIntMaskAJ) != varIntMaskAA) {
        return ret;
      }
    }

    // This is reached both for an overlong varint and for one cut off by the end of the buffer. In
    // both cases the bytes already read stay consumed.
    throw varIntError; /* Shared, preallocated instance */
  }

  public static void writeVarInt(ByteBuf buf, int value) {
    // Fast paths for one- and two-byte encodings. writeByte keeps only the low 8 bits of the int.
    if ((value & varIntMaskX) == 0) {
      buf.writeByte(value);
    } else if ((value & varIntMaskK) == 0) {
      // writeShort is big-endian, so the first encoded group is shifted into the high byte and the
      // later group fills the low byte.
      buf.writeShort((value & varIntMaskE | varIntMaskW) << varIntShift11
          | value >>> varIntShift17);
    } else {
      // Larger values go to the general encoder, which repeats these two tiers before its wider
      // ones.
      writeLongVarInt(buf, value);
    }
  }

  /* Full encoder, covering values of up to five bytes */
  private static void writeLongVarInt(ByteBuf buf, int value) {
    // Tiers grow from one to five bytes. Each one packs groups high byte first into the widest
    // single write available: byte, short, medium, int, then int plus byte.
    if ((value & varIntMaskU) == 0) {
      buf.writeByte(value);
    } else if ((value & varIntMaskB) == 0) {
      buf.writeShort((value & varIntMaskC | varIntMaskJ) << varIntShift14
          | value >>> varIntShift13);
    } else if ((value & varIntMaskI) == 0) {
      // writeMedium emits three bytes, so the first group is shifted into bits 16 to 23 of the
      // value passed.
      buf.writeMedium((value & varIntMaskN | varIntMaskAK) << varIntShift8
          | (value >>> varIntShift12 & varIntMaskZ | varIntShift6) << varIntShift4 | value
              >>> varIntShift3);
    } else if ((value & varIntMaskS) == 0) {
      buf.writeInt((value & varIntMaskF | varIntMaskG) << varIntShift15
          | (value >>> varIntShift10 & varIntMaskD | varIntMaskP) << varIntShift7
          | (value >>> varIntMaskAG & varIntMaskR | varIntMaskQ) << varIntShift9
          | value >>> varIntMaskY);
    } else {
      // Five-byte case: four bytes go out through one writeInt, and the final group follows as a
      // separate byte.
      buf.writeInt((value & varIntMaskO | varIntMaskAI) << varIntMaskAD
          | (value >>> varIntMaskAE & varIntMaskAC | varIntMaskL) << varIntShift0 | (value
              >>> varIntMaskAH & varIntMaskV | varIntMaskT) << varIntShift16 | (value
              >>> varIntMaskH & varIntMaskM | varIntMaskAB));
      buf.writeByte(value >>> varIntShift5);
    }
  }

  /* Bootstrap for the string sites; links them to the method named "a" */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Looks up a static method through the descriptor from DescriptorText, then adapts it with
    // asType to the type the site asks for. A mismatch fails here rather than at invocation.
    try {
      return new MutableCallSite(lookup.findStatic(PacketCodec.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorText.descriptor("", (byte) 23, 68),
              PacketCodec.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      // Any lookup or adaptation failure becomes an unchecked exception whose message carries the
      // site name and type.
      throw new RuntimeException(LinkErrorText.message("", (byte) 23, 67) + name
          + SeparatorText.separator("", (byte) 23, 66) + type.toString(), exception);
    }
  }

  private static void initEncryptedStrings() {
    try {
      // The key long is split big-endian into eight bytes. keyBytes[k] is bits 63-8k down to
      // 56-8k, obtained by shifting the byte to the top and then unsigned-shifting it down by 56.
      cipherKeySeed = 7904174579177620653L;
      long key = cipherKeySeed ^ 0x981f5ae44c3fd8f7L;

      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int k = 1; k < 8; k++) {
        keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
      }
      // A fixed all-zero IV is used, so the same key and ciphertext always give the same
      // plaintext.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // With length 1 the loop runs only i = 0, so the table is filled from the case 0 sources
      // alone.
      int length = 1;
      for (int i = 0; i < length; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = FirstCipherText.encoded("", (byte) 95, 70);
            encryptedStrings[1] = SeparatorText.encoded("", (byte) 95, 68);
            encryptedStrings[2] = ThirdCipherText.encoded("", (byte) 95, 69);
            encryptedStrings[3] = FourthCipherText.encoded("", (byte) 95, 69);
            encryptedStrings[4] = FifthCipherText.encoded("", (byte) 95, 67);
            encryptedStrings[5] = LinkErrorText.encoded("", (byte) 95, 65);
            break;
          case 1:
            encryptedStrings[0] = AlternateFirstCipherText.encoded("", (byte) 95, 66);
            encryptedStrings[1] = DescriptorText.encoded("", (byte) 95, 65);
            encryptedStrings[2] = AlternateThirdCipherText.encoded("", (byte) 95, 68);
            encryptedStrings[3] = AlternateFourthCipherText.encoded("", (byte) 95, 65);
            encryptedStrings[4] = AlternateFifthCipherText.encoded("", (byte) 95, 70);
            encryptedStrings[5] = AlternateSixthCipherText.encoded("", (byte) 95, 66);
            break;
          case 2:
            encryptedStrings[0] = FifthCipherText.encoded("", (byte) 95, 67);
            break;
          case 4:
            encryptedStrings[0] = AlternateFirstCipherText.encodedLater("", (byte) 95, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      // Rethrows the original throwable unchanged, checked exceptions included, so class
      // initialization fails with the real cause.
      throw rethrowUnchecked(throwable);
    }
  }

  /* Decrypts and caches a string; looked up by name from the bootstrap */
  private static String a(int index, long decryptionOffset)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
    // The per-call key is the site's long XORed with two fixed constants. It is split into DES key
    // bytes the same way as in initEncryptedStrings.
    long key = decryptionOffset ^ 0x34L ^ 0x981f5ae44c3fd8f7L;
    // The cache is unsynchronized. Two threads missing together both decrypt the same ciphertext
    // and store equal strings, so a race only repeats work.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;

      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // A failure to create either crypto object loses its original cause, because only a
        // message is kept.
        throw new RuntimeException(CipherErrorText.message("", (byte) 57, 66));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // The Base64 decoding and the cipher must match what produced encryptedStrings[index]. A
      // wrong key usually surfaces as BadPaddingException.
      decryptedStrings[index] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
      throws T {
    // The cast is unchecked after erasure, so the original throwable propagates unchanged. The
    // return type lets callers write throw rethrowUnchecked(...).
    throw (T) throwable;
  }

  /* Each string site links lazily once and caches its call site in its own cell */
  private static String stringSite0(int index, long key) {
    // Slots 0 and 2 to 6 belong to the six string sites, and slot 1 holds the linkage handle.
    // After the first success, each call costs one array read and one invokeExact.
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(0,
            CallSiteCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError source) {
        // A linkage failure is cached too, so every later call rethrows the same error without
        // retrying.
        cell = CallSiteCell.keep(0, null, source);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long)String. CallSiteCell.site
      // checks that against stringSiteType before the cell is stored.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable cause) {
      throw CallSiteCell.pass(cause);
    }
  }

  private static String stringSite1(int index, long key) {
    // Same pattern as stringSite0, using slot 2.
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(2,
            CallSiteCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError source) {
        cell = CallSiteCell.keep(2, null, source);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable cause) {
      throw CallSiteCell.pass(cause);
    }
  }

  private static String stringSite2(int index, long key) {
    // Same pattern, using slot 3.
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(3,
            CallSiteCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError source) {
        cell = CallSiteCell.keep(3, null, source);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable cause) {
      throw CallSiteCell.pass(cause);
    }
  }

  private static String stringSite3(int index, long key) {
    // Same pattern, using slot 4.
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(4,
            CallSiteCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError source) {
        cell = CallSiteCell.keep(4, null, source);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable cause) {
      throw CallSiteCell.pass(cause);
    }
  }

  private static String stringSite4(int index, long key) {
    // Same pattern, using slot 5.
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(5,
            CallSiteCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError source) {
        cell = CallSiteCell.keep(5, null, source);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable cause) {
      throw CallSiteCell.pass(cause);
    }
  }

  private static String stringSite5(int index, long key) {
    // Same pattern, using slot 6.
    CallSiteCell cell = CallSiteCell.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(6,
            CallSiteCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError source) {
        cell = CallSiteCell.keep(6, null, source);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable cause) {
      throw CallSiteCell.pass(cause);
    }
  }

  /**
   * Holds either a linked value or the LinkageError that linking raised. It is stored once per
   * slot, and losing threads adopt the winning cell.
   */
  private static final class CallSiteCell {
    /**
     * Seven slots: six string sites plus the shared linkage handle in slot 1.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {
      // compareAndSet makes the first stored cell final. A thread that loses the race discards its
      // own cell and returns the winner's, so every caller sees one value.
      cells.compareAndSet(index, null, new CallSiteCell(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        // A stored error is thrown on every access rather than once.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle factory, Object... arguments) {
      try {
        // The arguments are (lookup, name, type), so arguments[2] is the requested MethodType that
        // the target type is compared with.
        Object callSite = factory.invokeWithArguments(arguments);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite)
            .getTarget()
            .type()
            .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error cause) {
        throw cause;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static Object constant(MethodHandle factory, Object... arguments) {
      try {
        // Accepts only factories whose first parameter is a Lookup and that take at least two
        // parameters. The identity handle then casts the result to the class passed as
        // arguments[2].
        if (factory.type().parameterCount() < 2
            || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(factory.invokeWithArguments(arguments));
      } catch (Error cause) {
        throw cause;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static LinkageError failure(ReflectiveOperationException source) {
      // A LinkageError cause is returned directly. Otherwise the exception type picks the error
      // subclass, and later checks override earlier ones.
      if (source.getCause() instanceof LinkageError) {
        return (LinkageError) source.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(source.getMessage());
      if (source instanceof IllegalAccessException) {
        error = new IllegalAccessError(source.getMessage());
      }
      if (source instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(source.getMessage());
      }
      if (source instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(source.getMessage());
      }
      // The new error's cause is the underlying cause when there is one, otherwise the reflective
      // exception itself.
      error.initCause(source.getCause() == null ? source : source.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      // Same erased-cast rethrow as rethrowUnchecked, used for failures of the invoked target.
      throw (T) cause;
    }

  }

  private static MethodHandle linkageHandle() {
    // Cached in slot 1, so the reflective lookup runs at most once per successful link. A failed
    // lookup is converted and cached as a LinkageError.
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(1,
            MethodHandles.lookup()
                .findStatic(PacketCodec.class, "", linkageType()),
            null);
      } catch (ReflectiveOperationException source) {
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(source));
      } catch (LinkageError source) {
        cell = CallSiteCell.keep(1, null, source);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType linkageType() {
    // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    // Matches the (int index, long key) parameters of every stringSite and of a.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

}
