/*
 * Reads and writes length-prefixed values on Netty ByteBufs: variable-length integers, UTF-8
 * strings, byte arrays and string arrays. Lengths and counts are encoded as variable-length
 * integers whose bytes each carry a group of value bits plus a continuation flag, handled by
 * readVarInt, writeVarInt and writeVarIntSlow, which the other public read and write methods call.
 * All masks, shifts, size limits and error-message parameters are static fields set by the static
 * initializer, so it must complete before any method works. Error format strings are fetched
 * through lazily linked method-handle call sites cached in CallSiGen cells, while method a
 * decrypts Base64 entries of encryptedStrings and caches them in decryptedStrings.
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

/**
 * Holds only static state and static methods; nothing here keeps per-instance data.
 */
public class BufferCodec {
   private static int writeStringArrayErrorArgIndex;
   private static int threeByteMiddleBits;
   private static int threeByteMiddleContinuation;
   private static int maxWriteStringArrayLength;
   private static long readStringArrayErrorKeyMask;
   private static int twoByteLowBits;
   private static int fiveByteFourthBits;
   private static int slowTwoByteHighShift;
   private static int fourByteThirdContinuation;
   private static long writeByteArrayErrorKey;
   private static int writeStringArrayErrorId;
   private static long stringLengthErrorKey;
   private static int fiveByteHighOffset;
   private static int maxReadStringArrayLength;
   private static int threeByteMiddleOffset;
   private static int fourByteMask;
   private static long varIntErrorKey;
   private static int slowTwoByteMask;
   private static int fiveByteSecondBits;
   private static int writeByteArrayErrorId;
   private static int fiveByteFourthOffset;
   private static int slowTwoByteContinuation;
   private static int threeByteHighOffset;
   private static int threeByteLowShift;
   private static int writeStringArrayStart;
   /**
    * Base64 ciphertexts filled by loadEncryptedStrings during class initialization; method a reads
    * the entry with the same index it caches under.
    */
   private static String[] encryptedStrings;
   private static int readStringArrayErrorId;
   private static int readStringArrayErrorArgCount;
   private static int fiveByteThirdShift;
   private static int varIntValueBits;
   private static int oneByteMask;
   /**
    * Size of decryptedStrings, fixed when the initializer allocates it; indexes passed to a must
    * stay below it.
    */
   private static int decryptedCacheSize;
   private static int readByteArrayErrorId;
   private static int fiveByteFourthContinuation;
   private static int twoByteShift;
   private static int varIntContinuationMask;
   private static int varIntInitialValue;
   private static int readStringArrayErrorArgIndex;
   private static int fiveByteSecondContinuation;
   private static int stringLengthErrorId;
   private static int nullStringLength;
   private static int varIntFirstByte;
   private static int slowTwoByteShift;
   private static int fiveByteLowShift;
   private static int varIntBitsPerByte;
   private static int varIntContinuationBit;
   private static int readByteArrayErrorArgCount;
   private static int fiveByteSecondShift;
   private static long varIntErrorKeyMask;
   private static int threeByteMask;
   private static int fourByteLowShift;
   private static int twoByteMask;
   /**
    * One shared instance created at class load and rethrown by every failing readVarInt, so no
    * exception is allocated per bad frame; its stack trace points at the initializer, not the
    * failing read.
    */
   private static final DecoderException corruptedVarIntException;
   private static int fourByteLowBits;
   private static int threeByteLowBits;
   /**
    * Lazily filled cache of decrypted text, one slot per index; a null slot means not yet
    * decrypted.
    */
   private static String[] decryptedStrings;
   private static int maxVarIntBytes;
   private static int fiveByteContinuation;
   private static int fourByteContinuation;
   private static int twoByteHighShift;
   private static int writeStringArrayErrorIdMask;
   private static long writeStringArrayErrorKey;
   private static int threeByteContinuation;
   private static int writeStringArrayErrorArgCount;
   private static int maxReadStringLength;
   private static int fourByteSecondBits;
   private static int fiveByteLowBits;
   /**
    * Assigned in loadEncryptedStrings and combined with a fixed constant there to form the key
    * bytes.
    */
   private static long stringKeySeed;
   private static int stringLengthErrorIdMask;
   private static int varIntErrorId;
   private static long readStringArrayErrorKey;
   private static int maxReadByteArrayLength;
   private static int maxWriteByteArrayLength;
   private static int twoByteContinuation;
   private static int fiveByteSecondOffset;
   private static int threeByteMiddleShift;
   private static int slowOneByteMask;
   private static int readByteArrayErrorArgIndex;
   private static int fourByteThirdBits;
   private static long readByteArrayErrorKey;
   private static int stringLengthErrorArgCount;
   private static int fourByteThirdOffset;
   private static int stringLengthErrorLimitIndex;
   private static int writeByteArrayErrorArgIndex;
   private static int fiveByteThirdContinuation;
   private static int encryptedStringCount;
   private static int stringLengthErrorActualIndex;
   /**
    * Initialized at its declaration, which runs before the static block, so writeString's limit is
    * set before any other field.
    */
   private static int maxWriteStringLength = Integer.reverse(-131072);
   private static int readStringArrayStart;
   private static int fourByteSecondShift;
   private static int fourByteHighOffset;
   private static long writeByteArrayErrorKeyMask;
   private static int readByteArrayErrorIdMask;
   private static int slowTwoByteLowBits;
   private static int fiveByteThirdOffset;
   private static int fourByteSecondOffset;
   private static int fourByteSecondContinuation;
   private static int fiveByteThirdBits;
   private static int fourByteThirdShift;
   private static int writeByteArrayErrorArgCount;

   static {
      // Each constant is produced by bit rotation or Integer/Long.reverse of a literal; order
      // matters only for the last steps, where both arrays must exist before loadEncryptedStrings
      // fills them and the exception text is linked.
      stringLengthErrorId = Integer.reverse(0);
      stringLengthErrorIdMask = (-1 >>> 67 | -1 << -67) & ~0;
      stringLengthErrorKey = Long.reverse(7959492885399219733L);
      stringLengthErrorArgCount = 131072 >>> 176 | 131072 << ~176 + 1;
      stringLengthErrorLimitIndex = 0 >>> 50 | 0 << ~50 + 1;
      stringLengthErrorActualIndex = Integer.reverse(Integer.MIN_VALUE);
      nullStringLength = (-1 >>> 170 | -1 << ~170 + 1) & ~0;
      maxReadStringLength = (67106816 >>> 43 | 67106816 << -43) & ~0;
      maxWriteStringArrayLength = -536870897 >>> 253 | -536870897 << ~253 + 1;
      writeStringArrayErrorId = 268435456 >>> 28 | 268435456 << -28;
      writeStringArrayErrorIdMask = (-1 >>> 243 | -1 << ~243 + 1) & ~0;
      writeStringArrayErrorKey = Long.reverse(7959492885399219733L);
      writeStringArrayErrorArgCount = (524288 >>> 115 | 524288 << -115) & ~0;
      writeStringArrayErrorArgIndex = Integer.reverse(0);
      writeStringArrayStart = Integer.reverse(0);
      maxReadStringArrayLength = Integer.reverse(-33554432);
      readStringArrayErrorId = 134217728 >>> 250 | 134217728 << -250;
      readStringArrayErrorKey = Long.reverse(-8181408179096637931L);
      readStringArrayErrorKeyMask = Long.reverse(-2305843009213693952L);
      readStringArrayErrorArgCount = 2097152 >>> 245 | 2097152 << ~245 + 1;
      readStringArrayErrorArgIndex = (0 >>> 228 | 0 << -228) & ~0;
      readStringArrayStart = 0 >>> 39 | 0 << -39;
      maxWriteByteArrayLength = (524272 >>> 100 | 524272 << -100) & ~0;
      writeByteArrayErrorId = (6291456 >>> 21 | 6291456 << -21) & ~0;
      writeByteArrayErrorKey = Long.reverse(-8181408179096637931L);
      writeByteArrayErrorKeyMask = Long.reverse(-2305843009213693952L);
      writeByteArrayErrorArgCount = Integer.reverse(Integer.MIN_VALUE);
      writeByteArrayErrorArgIndex = 0 >>> 122 | 0 << -122;
      maxReadByteArrayLength = Integer.reverse(-131072);
      readByteArrayErrorId = 262144 >>> 112 | 262144 << -112;
      readByteArrayErrorIdMask = -1 >>> 9 | -1 << ~9 + 1;
      readByteArrayErrorKey = Long.reverse(7959492885399219733L);
      readByteArrayErrorArgCount = 1024 >>> 202 | 1024 << ~202 + 1;
      readByteArrayErrorArgIndex = 0 >>> 75 | 0 << -75;
      varIntInitialValue = (0 >>> 126 | 0 << ~126 + 1) & ~0;
      maxVarIntBytes = (10 >>> 65 | 10 << -65) & ~0;
      varIntFirstByte = Integer.reverse(0);
      varIntValueBits = (2080768 >>> 142 | 2080768 << -142) & ~0;
      varIntBitsPerByte = Integer.reverse(-536870912);
      varIntContinuationMask = Integer.reverse(16777216);
      varIntContinuationBit = Integer.reverse(16777216);
      oneByteMask = Integer.reverse(33554431);
      twoByteMask = 4194288 >>> 22 | 4194288 << ~22 + 1;
      twoByteLowBits = (4161536 >>> 15 | 4161536 << -15) & ~0;
      twoByteContinuation = Integer.reverse(16777216);
      twoByteShift = (16 >>> 193 | 16 << ~193 + 1) & ~0;
      twoByteHighShift = Integer.reverse(-536870912);
      slowOneByteMask = Integer.reverse(33554431);
      slowTwoByteMask = Integer.reverse(262143);
      slowTwoByteLowBits = Integer.reverse(-33554432);
      slowTwoByteContinuation = (2 >>> 90 | 2 << ~90 + 1) & ~0;
      slowTwoByteShift = (8192 >>> 202 | 8192 << ~202 + 1) & ~0;
      slowTwoByteHighShift = 7340032 >>> 212 | 7340032 << -212;
      threeByteMask = 67076096 >>> 90 | 67076096 << -90;
      threeByteLowBits = Integer.reverse(-33554432);
      threeByteContinuation = Integer.reverse(16777216);
      threeByteLowShift = Integer.reverse(134217728);
      threeByteMiddleOffset = Integer.reverse(-536870912);
      threeByteMiddleBits = Integer.reverse(-33554432);
      threeByteMiddleContinuation = (128 >>> 96 | 128 << -96) & ~0;
      threeByteMiddleShift = Integer.reverse(268435456);
      threeByteHighOffset = 469762048 >>> 89 | 469762048 << -89;
      fourByteMask = (-268435456 >>> 128 | -268435456 << -128) & ~0;
      fourByteLowBits = Integer.reverse(-33554432);
      fourByteContinuation = 268435456 >>> 213 | 268435456 << -213;
      fourByteLowShift = (50331648 >>> 245 | 50331648 << -245) & ~0;
      fourByteSecondOffset = 28672 >>> 44 | 28672 << ~44 + 1;
      fourByteSecondBits = Integer.reverse(-33554432);
      fourByteSecondContinuation = Integer.reverse(16777216);
      fourByteSecondShift = (1 >>> 156 | 1 << -156) & ~0;
      fourByteThirdOffset = Integer.reverse(1879048192);
      fourByteThirdBits = -1073741793 >>> 62 | -1073741793 << ~62 + 1;
      fourByteThirdContinuation = Integer.reverse(16777216);
      fourByteThirdShift = 256 >>> 133 | 256 << -133;
      fourByteHighOffset = Integer.reverse(-1476395008);
      fiveByteLowBits = 133169152 >>> 244 | 133169152 << ~244 + 1;
      fiveByteContinuation = (2048 >>> 132 | 2048 << -132) & ~0;
      fiveByteLowShift = (384 >>> 36 | 384 << -36) & ~0;
      fiveByteSecondOffset = -2147483645 >>> 31 | -2147483645 << ~31 + 1;
      fiveByteSecondBits = Integer.reverse(-33554432);
      fiveByteSecondContinuation = 134217728 >>> 212 | 134217728 << ~212 + 1;
      fiveByteSecondShift = Integer.reverse(134217728);
      fiveByteThirdOffset = 56 >>> 194 | 56 << -194;
      fiveByteThirdBits = 33292288 >>> 82 | 33292288 << ~82 + 1;
      fiveByteThirdContinuation = Integer.reverse(16777216);
      fiveByteThirdShift = (8 >>> 64 | 8 << ~64 + 1) & ~0;
      fiveByteFourthOffset = Integer.reverse(-1476395008);
      fiveByteFourthBits = 1040384 >>> 77 | 1040384 << ~77 + 1;
      fiveByteFourthContinuation = Integer.reverse(16777216);
      fiveByteHighOffset = (-536870912 >>> 251 | -536870912 << -251) & ~0;
      decryptedCacheSize = 1536 >>> 72 | 1536 << ~72 + 1;
      encryptedStringCount = (24576 >>> 108 | 24576 << ~108 + 1) & ~0;
      varIntErrorId = Integer.reverse(-1610612736);
      varIntErrorKey = Long.reverse(-8181408179096637931L);
      varIntErrorKeyMask = Long.reverse(-2305843009213693952L);
      // Allocated here so loadEncryptedStrings and a can index them; loadEncryptedStrings writes
      // indices 0 to 5, so encryptedStringCount must be at least 6.
      decryptedStrings = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedStringCount];
      loadEncryptedStrings();
      // Built last because its message goes through linkString0, which needs the string tables and
      // bootstrap machinery already in place.
      corruptedVarIntException = new CorruptedFrameException(linkString0(varIntErrorId, varIntErrorKey ^ varIntErrorKeyMask));
   }

   /**
    * Returns null instead of throwing when the prefixed length is negative, above maxLength or
    * larger than the bytes left, so callers must handle null; maxLength is compared with the
    * encoded byte count, whereas writeBoundedString compares its limit with the UTF-16 char count.
    */
   @Nullable
   public static String readBoundedString(ByteBuf byteBuf, int maxLength) {
      int length = readVarInt(byteBuf);
      // The readable check keeps readBytes below from failing on a truncated buffer; for example,
      // length 10 with 4 readable bytes is rejected here.
      if (length < 0 || length > maxLength || byteBuf.readableBytes() < length) {
         // Skipping only when the whole payload is present drops an oversized string so the next
         // field starts at the right place; a truncated payload is left unread because skipBytes
         // would throw.
         if (length > 0 && byteBuf.isReadable(length)) {
            byteBuf.skipBytes(length);
         }

         return null;
      } else {
         // Copies exactly length bytes and advances the reader index by that amount before
         // decoding them as UTF-8.
         byte[] bytes = new byte[length];
         byteBuf.readBytes(bytes);
         return new String(bytes, StandardCharsets.UTF_8);
      }
   }

   // Decrypts the string at the given index once and caches the result.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The cache check comes after key derivation, so a cached entry is returned without touching
      // any cipher.
      long key = seed ^ 7L ^ 0x1298c418535f58b6L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A missing cipher or key-factory provider becomes an unchecked RuntimeException, so
            // callers never see the lookup exception type.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(TextKeeper.decode("", (byte)83, 67));
         }

         // Splits the 64-bit key into 8 big-endian bytes: byte i is (key << 8*i) >>> 56, so key
         // 0x0102030405060708 gives bytes 01, 02 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the same ciphertext
         // always decrypts to the same text.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Not synchronized: two threads missing the cache together may each decrypt and store,
         // and later calls reuse the stored value.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Fast path for small values: when no bit outside the first group is set a single byte is
    * written, and when the value fits two groups one writeShort emits the low group with its
    * continuation bit in the high-order byte and the remaining bits in the low-order byte, so the
    * least significant group is sent first; larger values go to writeVarIntSlow.
    */
   public static void writeVarInt(ByteBuf byteBuf, int value) {
      if ((value & oneByteMask) == 0) {
         byteBuf.writeByte(value);
      } else if ((value & twoByteMask) == 0) {
         byteBuf.writeShort((value & twoByteLowBits | twoByteContinuation) << twoByteShift | value >>> twoByteHighShift);
      } else {
         writeVarIntSlow(byteBuf, value);
      }

   }

   /**
    * Applies the default read limit maxReadStringLength and keeps readBoundedString's null result
    * for rejected lengths.
    */
   @Nullable
   public static String readString(ByteBuf byteBuf) {
      return readBoundedString(byteBuf, maxReadStringLength);
   }

   /**
    * Only the upper bound is checked, so a negative count reaches the allocation and throws
    * NegativeArraySizeException; elements come back null wherever readString rejects an entry.
    */
   public static String[] readStringArray(ByteBuf byteBuf) {
      int length = readVarInt(byteBuf);
      if (length > maxReadStringArrayLength) {
         // The format string is linked through stringSite$1 only on this error path, and the
         // single argument is the offending count.
         String message = stringSite$1(readStringArrayErrorId, readStringArrayErrorKey ^ readStringArrayErrorKeyMask);
         Object[] args = new Object[readStringArrayErrorArgCount];
         args[readStringArrayErrorArgIndex] = length;
         throw new DecoderException(String.format(message, args));
      } else {
         String[] strings = new String[length];

         // Reads elements strictly in order because each string's varint prefix starts where the
         // previous string ended.
         for(int index = readStringArrayStart; index < length; ++index) {
            strings[index] = readString(byteBuf);
         }

         return strings;
      }
   }

   /**
    * A null value writes the nullStringLength marker with no payload; the limit is checked against
    * value.length() before UTF-8 encoding, so multibyte text can encode to more bytes than
    * maxLength.
    */
   public static void writeBoundedString(ByteBuf byteBuf, @Nullable String value, int maxLength) {
      if (value != null) {
         if (value.length() > maxLength) {
            // Throws DecoderException even though this is a write, so callers catching encoder
            // exceptions will not see it; the format gets the limit and the actual length at two
            // separate argument slots.
            String message = stringSite$2(stringLengthErrorId & stringLengthErrorIdMask, stringLengthErrorKey);
            Object[] args = new Object[stringLengthErrorArgCount];
            args[stringLengthErrorLimitIndex] = maxLength;
            args[stringLengthErrorActualIndex] = value.length();
            throw new DecoderException(String.format(message, args));
         } else {
            // The prefix is the encoded byte count, not the char count, which is what
            // readBoundedString expects when it allocates.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(byteBuf, bytes.length);
            byteBuf.writeBytes(bytes);
         }
      } else {
         writeVarInt(byteBuf, nullStringLength);
      }
   }

   /**
    * A null array throws NullPointerException at the length check; oversized arrays raise
    * DecoderException before anything is written, leaving the buffer untouched.
    */
   public static void writeByteArray(ByteBuf byteBuf, byte[] bytes) {
      if (bytes.length > maxWriteByteArrayLength) {
         String message = stringSite$3(writeByteArrayErrorId, writeByteArrayErrorKey ^ writeByteArrayErrorKeyMask);
         Object[] args = new Object[writeByteArrayErrorArgCount];
         args[writeByteArrayErrorArgIndex] = bytes.length;
         throw new DecoderException(String.format(message, args));
      } else {
         writeVarInt(byteBuf, bytes.length);
         byteBuf.writeBytes(bytes);
      }
   }

   /**
    * Decodes little-endian groups: each byte's value bits are shifted left by position *
    * varIntBitsPerByte and ORed in, and the first byte whose continuation bits differ from
    * varIntContinuationBit ends the value.
    */
   public static int readVarInt(ByteBuf byteBuf) {
      int value = varIntInitialValue;
      // Bounding by readableBytes means readByte never runs past the buffer; a value cut off
      // mid-sequence ends the loop and throws instead.
      int limit = Math.min(maxVarIntBytes, byteBuf.readableBytes());

      for(int position = varIntFirstByte; position < limit; ++position) {
         byte current = byteBuf.readByte();
         value |= (current & varIntValueBits) << position * varIntBitsPerByte;
         if ((current & varIntContinuationMask) != varIntContinuationBit) {
            return value;
         }
      }

      // Reached when maxVarIntBytes bytes or all readable bytes carried the continuation flag;
      // bytes already consumed stay consumed, so the reader index is not restored.
      throw corruptedVarIntException;
   }

   /**
    * Picks the smallest width whose mask leaves no higher bit set and packs all groups into one
    * write: writeShort, writeMedium, writeInt, or writeInt plus writeByte for the widest form.
    * Every group except the last has its continuation bit ORed in, and the lowest group lands in
    * the most significant byte written, so groups leave low-order first.
    */
   private static void writeVarIntSlow(ByteBuf byteBuf, int value) {
      // Repeats writeVarInt's one- and two-byte tests so this method gives correct output when
      // called with any value.
      if ((value & slowOneByteMask) == 0) {
         byteBuf.writeByte(value);
      } else if ((value & slowTwoByteMask) == 0) {
         byteBuf.writeShort((value & slowTwoByteLowBits | slowTwoByteContinuation) << slowTwoByteShift | value >>> slowTwoByteHighShift);
      } else if ((value & threeByteMask) == 0) {
         byteBuf.writeMedium((value & threeByteLowBits | threeByteContinuation) << threeByteLowShift | (value >>> threeByteMiddleOffset & threeByteMiddleBits | threeByteMiddleContinuation) << threeByteMiddleShift | value >>> threeByteHighOffset);
      } else if ((value & fourByteMask) == 0) {
         byteBuf.writeInt((value & fourByteLowBits | fourByteContinuation) << fourByteLowShift | (value >>> fourByteSecondOffset & fourByteSecondBits | fourByteSecondContinuation) << fourByteSecondShift | (value >>> fourByteThirdOffset & fourByteThirdBits | fourByteThirdContinuation) << fourByteThirdShift | value >>> fourByteHighOffset);
      } else {
         // Four continued groups go into one int and the remaining top bits follow as a separate
         // final byte without a continuation flag.
         byteBuf.writeInt((value & fiveByteLowBits | fiveByteContinuation) << fiveByteLowShift | (value >>> fiveByteSecondOffset & fiveByteSecondBits | fiveByteSecondContinuation) << fiveByteSecondShift | (value >>> fiveByteThirdOffset & fiveByteThirdBits | fiveByteThirdContinuation) << fiveByteThirdShift | (value >>> fiveByteFourthOffset & fiveByteFourthBits | fiveByteFourthContinuation));
         byteBuf.writeByte(value >>> fiveByteHighOffset);
      }

   }

   /**
    * Uses maxWriteStringLength as the char limit; null is accepted and written as the null marker.
    */
   public static void writeString(ByteBuf byteBuf, @Nullable String value) {
      writeBoundedString(byteBuf, value, maxWriteStringLength);
   }

   /**
    * As with string arrays, only the upper bound is checked, so a negative length throws
    * NegativeArraySizeException; Netty's readBytes(byte[]) throws IndexOutOfBoundsException if
    * fewer bytes remain than the length.
    */
   public static byte[] readByteArray(ByteBuf byteBuf) {
      int length = readVarInt(byteBuf);
      if (length > maxReadByteArrayLength) {
         // The format string is linked through stringSite$4 on this error path only, with the
         // length as its one argument.
         String message = stringSite$4(readByteArrayErrorId & readByteArrayErrorIdMask, readByteArrayErrorKey);
         Object[] args = new Object[readByteArrayErrorArgCount];
         args[readByteArrayErrorArgIndex] = length;
         throw new DecoderException(String.format(message, args));
      } else {
         byte[] bytes = new byte[length];
         byteBuf.readBytes(bytes);
         return bytes;
      }
   }

   /**
    * Runs once from the static initializer and fills encryptedStrings slot by slot from static
    * calls into other classes; any throwable is rethrown unchecked, which then fails class
    * initialization.
    */
   private static void loadEncryptedStrings() {
      try {
         stringKeySeed = -6308383823974125967L;
         // Unlike a, the seed here is XORed with the constant alone, without the extra 7.
         long key = stringKeySeed ^ 0x1298c418535f58b6L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int chunkCount = 1;

         // Each chunk value selects a switch case that assigns a group of slots; chunkCount bounds
         // how many cases run.
         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            switch(chunk) {
            case 0:
               encryptedStrings[0] = TextHolder.unseal("", (byte)42, 66);
               encryptedStrings[1] = TextLedger.restore("", (byte)42, 70);
               encryptedStrings[2] = TextArchive.decode("", (byte)42, 67);
               encryptedStrings[3] = TextRegistry.reveal("", (byte)42, 69);
               encryptedStrings[4] = TextLedger.reveal("", (byte)42, 69);
               encryptedStrings[5] = TextCatalog.decode("", (byte)42, 67);
               break;
            case 1:
               encryptedStrings[0] = TextLibrary.unpack("", (byte)42, 65);
               encryptedStrings[1] = TextDepot.unmask("", (byte)42, 68);
               encryptedStrings[2] = TextVault.decode("", (byte)42, 67);
               encryptedStrings[3] = TextStash.decode("", (byte)42, 67);
               encryptedStrings[4] = TextCache.unpack("", (byte)42, 65);
               encryptedStrings[5] = TextStore.restore("", (byte)42, 70);
               break;
            case 2:
               encryptedStrings[0] = TextIndex.reveal("", (byte)42, 69);
               break;
            case 4:
               encryptedStrings[0] = TextCache.unseal("", (byte)42, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Bootstrap method: binds a mutable call site to the static method named "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(BufferCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextHolder.unseal("", (byte)90, 66), BufferCodec.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The failure message joins fixed text with the requested name and type, and keeps the
         // lookup exception as its cause.
         throw new RuntimeException(TextLedger.unpack("", (byte)90, 65) + name + TextIndex.unmask("", (byte)90, 68) + type.toString(), e);
      }
   }

   /**
    * Null elements are allowed and written with the null marker by writeString; the count prefix
    * is written before any element so readStringArray can size its array first.
    */
   public static void writeStringArray(ByteBuf byteBuf, String[] strings) {
      if (strings.length > maxWriteStringArrayLength) {
         // The count limit is checked before any byte is written, so a rejected array leaves the
         // buffer unchanged.
         String message = stringSite$5(writeStringArrayErrorId & writeStringArrayErrorIdMask, writeStringArrayErrorKey);
         Object[] args = new Object[writeStringArrayErrorArgCount];
         args[writeStringArrayErrorArgIndex] = strings.length;
         throw new DecoderException(String.format(message, args));
      } else {
         writeVarInt(byteBuf, strings.length);
         int length = strings.length;

         for(int index = writeStringArrayStart; index < length; ++index) {
            writeString(byteBuf, strings[index]);
         }
      }
   }

   /**
    * The unchecked generic cast is erased, so any throwable, checked or not, leaves the method
    * unchanged; the RuntimeException return type only lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Uses cell 0: the first call links a call site through bootstrapHandle with the (int, long) to
    * String type and stores either the site or the LinkageError, so later calls reuse the site or
    * rethrow that same error. invokeExact requires the target's type to match stringSiteType
    * exactly, which CallSiGen.site checks when linking.
    */
   private static String linkString0(int id, long key) {
      CallSiGen linked = CallSiGen.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(0, CallSiGen.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiGen.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiGen.pass(thrown);
      }
   }

   /**
    * Uses cell 1; reflective lookup failures are turned into matching LinkageErrors by failure, so
    * the stored outcome is always a handle or a LinkageError that later calls rethrow.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiGen linked = CallSiGen.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(1, MethodHandles.lookup().findStatic(BufferCodec.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiGen.keep(1, null, CallSiGen.failure(error));
         } catch (LinkageError error) {
            linked = CallSiGen.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The (Lookup, String, MethodType) to Object shape that the lookup in bootstrapHandle searches
    * for.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Shared by linkString0 and the stringSite$ methods; site compares the linked target's type
    * against it.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same lazy-link pattern as linkString0 with its own cell 2, so each caller keeps an
    * independent call site and failure state.
    */
   private static String stringSite$1(int id, long key) {
      CallSiGen linked = CallSiGen.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(2, CallSiGen.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiGen.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiGen.pass(thrown);
      }
   }

   /**
    * Cell 3, used by writeBoundedString's length error.
    */
   private static String stringSite$2(int id, long key) {
      CallSiGen linked = CallSiGen.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(3, CallSiGen.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiGen.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiGen.pass(thrown);
      }
   }

   /**
    * Cell 4, used by writeByteArray's length error.
    */
   private static String stringSite$3(int id, long key) {
      CallSiGen linked = CallSiGen.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(4, CallSiGen.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiGen.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiGen.pass(thrown);
      }
   }

   /**
    * Cell 5, used by readByteArray's length error.
    */
   private static String stringSite$4(int id, long key) {
      CallSiGen linked = CallSiGen.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(5, CallSiGen.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiGen.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiGen.pass(thrown);
      }
   }

   /**
    * Cell 6, the last of the seven cells.
    */
   private static String stringSite$5(int id, long key) {
      CallSiGen linked = CallSiGen.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiGen.keep(6, CallSiGen.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiGen.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiGen.pass(thrown);
      }
   }

   /**
    * Stores one link outcome, either a value or a LinkageError, in a slot of cells; slots start
    * null, and the seven slots match indices 0 to 6 used by the outer methods.
    */
   private static final class CallSiGen {
      static final AtomicReferenceArray<CallSiGen> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      CallSiGen(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first outcome stored for a cell, so racing threads all end up
       * with that one; the returned object may be another thread's instead of the new one.
       */
      static CallSiGen keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiGen(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call rather than retrying the link.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals arguments[2]; Errors propagate unchanged and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters starting with Lookup, then converts its
       * result through an identity handle for the class in arguments[2], so an incompatible result
       * fails there and is wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned directly; otherwise the exception is mapped to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError as the default, and the new error's cause is the original
       * cause or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same erased-cast trick as the outer rethrow, letting stored or invocation throwables
       * escape the call-site methods without being declared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
