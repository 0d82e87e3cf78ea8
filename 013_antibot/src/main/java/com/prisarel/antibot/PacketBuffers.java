/*
 * Reads and writes length-prefixed fields on Netty ByteBufs: UTF-8 strings, byte arrays,
 * variable-length ints and NBT tags. Strings and arrays carry a varint length prefix that
 * writeVarInt emits in its shortest form. The read methods come in two kinds: one returns null on
 * bad input, the other throws Netty decoder exceptions. The static initializer sets every mask,
 * shift and limit, then fills a table of encrypted messages. Error messages are fetched through
 * per-site cached call sites that decrypt a table entry once and keep the result.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.Tag;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
import java.io.IOException;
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
 * Holds only static members and is declared abstract, so it is used without creating instances.
 */
public abstract class PacketBuffers {
   // Masks, shifts, limits, indices and keys used below; the values are computed in the static initializer.
   private static int twoByteMask;
   private static int byteArrayMaxLength;
   private static int fiveByteFourthMask;
   private static int twoByteFirstMask;
   private static int varIntContinueBit;
   private static int fourByteThirdContinue;
   private static int threeByteSecondShift;
   private static int fourByteSecondMask;
   private static int byteArrayMessageId;
   private static int threeByteFirstContinue;
   private static int varIntStart;
   private static int writeStringLengthArg;
   private static int byteArrayArgCount;
   private static int largeTwoByteFirstContinue;
   private static int fiveByteFirstMask;
   private static int largeOneByteMask;
   private static long writeStringKeyA;
   private static int twoByteLastShift;
   private static int readStringMessageId = Integer.reverse(0);
   private static int fiveByteThirdMask;
   private static int largeTwoByteLastShift;
   private static int threeByteSecondSource;
   private static int writeStringMaxLength;
   private static int limitedVarIntFailure;
   private static long byteArrayKeyA;
   private static int readVarIntMessageId;
   private static int fourByteFirstShift;
   private static int writeStringMessageId;
   /**
    * Unlike the other message keys, which are XORs of a pair, this key is passed to
    * readStringMessage as it is.
    */
   private static long readStringMessageKey = Long.reverse(-9104749440525190160L);
   private static int largeTwoByteFirstMask;
   private static int twoByteFirstContinue;
   private static int threeByteMask;
   private static int readStringLengthArg;
   private static int fiveByteSecondShift;
   private static int threeByteLastShift;
   private static int limitedVarIntShiftStep;
   private static int fourByteThirdMask;
   private static int limitedVarIntInitial;
   private static int fourByteThirdSource;
   private static int fiveByteFirstContinue;
   private static int fourByteMask;
   private static long readVarIntKeyB;
   private static int byteArrayLengthArg;
   private static int fourByteFirstContinue;
   private static int fourByteFirstMask;
   private static int fiveByteSecondSource;
   private static int fourByteSecondSource;
   private static int fourByteLastShift;
   private static int fiveByteFourthSource;
   private static int limitedVarIntContinueBit;
   private static int fiveByteLastShift;
   private static int fiveByteSecondContinue;
   private static int threeByteFirstShift;
   private static int fiveByteThirdContinue;
   private static int twoByteFirstShift;
   private static int varIntMaxBytes;
   private static int threeByteFirstMask;
   private static long readVarIntKeyA;
   private static long stringKeySeed;
   private static int fiveByteThirdSource;
   /**
    * Cache of decrypted messages, indexed like encryptedStrings; a null entry means that index has
    * not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int largeTwoByteFirstShift;
   private static int fiveByteSecondMask;
   private static int readStringArgCount = 65536 >>> 175 | 65536 << -175;
   private static int fiveByteThirdShift;
   private static int readStringMaxLengthArg = 0 >>> 127 | 0 << -127;
   private static int fourByteSecondShift;
   private static int decryptedCount;
   private static int fiveByteFirstShift;
   private static int encryptedCount;
   private static int varIntInitial;
   private static long nbtKeyB;
   private static int writeStringArgCount;
   private static int fourByteSecondContinue;
   private static int varIntShiftStep;
   private static int nbtMessageId;
   private static int threeByteSecondContinue;
   private static int oneByteMask;
   private static int threeByteSecondMask;
   private static long nbtKeyA;
   private static int fiveByteFourthContinue;
   /**
    * Base64 texts written by initStrings at fixed indices and read by index when a message is
    * needed.
    */
   private static String[] encryptedStrings;
   private static int varIntValueMask;
   private static int limitedVarIntStart;
   private static int varIntContinueMask;
   private static int limitedVarIntValueMask;
   private static long byteArrayKeyB;
   private static int largeTwoByteMask;
   private static int fourByteThirdShift;
   private static int limitedVarIntContinueMask;
   private static long writeStringKeyB;

   static {
      // Every constant below must be set before initStrings runs and before any public method is
      // used; the class initializer finishes before any static method runs, which guarantees this
      // order.
      readStringLengthArg = Integer.reverse(Integer.MIN_VALUE);
      limitedVarIntInitial = (0 >>> 97 | 0 << -97) & ~0;
      limitedVarIntStart = (0 >>> 179 | 0 << ~179 + 1) & ~0;
      limitedVarIntValueMask = 133169152 >>> 52 | 133169152 << -52;
      limitedVarIntShiftStep = (1792 >>> 232 | 1792 << -232) & ~0;
      limitedVarIntContinueMask = 32 >>> 62 | 32 << ~62 + 1;
      limitedVarIntContinueBit = Integer.reverse(16777216);
      limitedVarIntFailure = (-1 >>> 93 | -1 << -93) & ~0;
      varIntInitial = Integer.reverse(0);
      varIntMaxBytes = 5 >>> 160 | 5 << -160;
      varIntStart = (0 >>> 130 | 0 << -130) & ~0;
      varIntValueMask = Integer.reverse(-33554432);
      varIntShiftStep = (3584 >>> 201 | 3584 << ~201 + 1) & ~0;
      varIntContinueMask = Integer.reverse(16777216);
      varIntContinueBit = Integer.reverse(16777216);
      readVarIntMessageId = (128 >>> 231 | 128 << -231) & ~0;
      readVarIntKeyA = Long.reverse(406852972481297392L);
      readVarIntKeyB = Long.reverse(-8935141660703064064L);
      writeStringMaxLength = Integer.reverse(-131072);
      writeStringMessageId = 134217728 >>> 90 | 134217728 << ~90 + 1;
      writeStringKeyA = Long.reverse(406852972481297392L);
      writeStringKeyB = Long.reverse(-8935141660703064064L);
      writeStringArgCount = Integer.reverse(Integer.MIN_VALUE);
      writeStringLengthArg = Integer.reverse(0);
      oneByteMask = Integer.reverse(33554431);
      twoByteMask = (-65533 >>> 66 | -65533 << ~66 + 1) & ~0;
      twoByteFirstMask = Integer.reverse(-33554432);
      twoByteFirstContinue = Integer.reverse(16777216);
      twoByteFirstShift = (16384 >>> 11 | 16384 << ~11 + 1) & ~0;
      twoByteLastShift = Integer.reverse(-536870912);
      largeOneByteMask = 536870896 >>> 189 | 536870896 << -189;
      largeTwoByteMask = Integer.reverse(262143);
      largeTwoByteFirstMask = Integer.reverse(-33554432);
      largeTwoByteFirstContinue = Integer.reverse(16777216);
      largeTwoByteFirstShift = Integer.reverse(268435456);
      largeTwoByteLastShift = Integer.reverse(-536870912);
      threeByteMask = Integer.reverse(2047);
      threeByteFirstMask = (266338304 >>> 245 | 266338304 << -245) & ~0;
      threeByteFirstContinue = 4194304 >>> 207 | 4194304 << ~207 + 1;
      threeByteFirstShift = Integer.reverse(134217728);
      threeByteSecondSource = Integer.reverse(-536870912);
      threeByteSecondMask = Integer.reverse(-33554432);
      threeByteSecondContinue = 33554432 >>> 82 | 33554432 << -82;
      threeByteSecondShift = Integer.reverse(268435456);
      threeByteLastShift = Integer.reverse(1879048192);
      fourByteMask = 480 >>> 105 | 480 << -105;
      fourByteFirstMask = Integer.reverse(-33554432);
      fourByteFirstContinue = (2 >>> 26 | 2 << ~26 + 1) & ~0;
      fourByteFirstShift = Integer.reverse(402653184);
      fourByteSecondSource = Integer.reverse(-536870912);
      fourByteSecondMask = (66584576 >>> 179 | 66584576 << -179) & ~0;
      fourByteSecondContinue = Integer.reverse(16777216);
      fourByteSecondShift = 2 >>> 125 | 2 << -125;
      fourByteThirdSource = 14680064 >>> 116 | 14680064 << -116;
      fourByteThirdMask = -134217725 >>> 91 | -134217725 << ~91 + 1;
      fourByteThirdContinue = Integer.reverse(16777216);
      fourByteThirdShift = 32 >>> 194 | 32 << -194;
      fourByteLastShift = Integer.reverse(-1476395008);
      fiveByteFirstMask = Integer.reverse(-33554432);
      fiveByteFirstContinue = Integer.reverse(16777216);
      fiveByteFirstShift = Integer.reverse(402653184);
      fiveByteSecondSource = (1835008 >>> 82 | 1835008 << -82) & ~0;
      fiveByteSecondMask = 1016 >>> 227 | 1016 << -227;
      fiveByteSecondContinue = (134217728 >>> 116 | 134217728 << -116) & ~0;
      fiveByteSecondShift = (33554432 >>> 117 | 33554432 << -117) & ~0;
      fiveByteThirdSource = (1792 >>> 135 | 1792 << -135) & ~0;
      fiveByteThirdMask = (508 >>> 98 | 508 << ~98 + 1) & ~0;
      fiveByteThirdContinue = (4194304 >>> 15 | 4194304 << -15) & ~0;
      fiveByteThirdShift = Integer.reverse(268435456);
      fiveByteFourthSource = 172032 >>> 13 | 172032 << ~13 + 1;
      fiveByteFourthMask = -268435449 >>> 220 | -268435449 << -220;
      fiveByteFourthContinue = (67108864 >>> 211 | 67108864 << ~211 + 1) & ~0;
      fiveByteLastShift = Integer.reverse(939524096);
      byteArrayMaxLength = Integer.reverse(-131072);
      byteArrayMessageId = (192 >>> 134 | 192 << -134) & ~0;
      byteArrayKeyA = Long.reverse(406852972481297392L);
      byteArrayKeyB = Long.reverse(-8935141660703064064L);
      byteArrayArgCount = 4096 >>> 12 | 4096 << -12;
      byteArrayLengthArg = Integer.reverse(0);
      nbtMessageId = Integer.reverse(536870912);
      nbtKeyA = Long.reverse(406852972481297392L);
      nbtKeyB = Long.reverse(-8935141660703064064L);
      decryptedCount = Integer.reverse(-1610612736);
      encryptedCount = 40960 >>> 173 | 40960 << ~173 + 1;
      // Both tables are sized from the counts just assigned, so these lines must stay after them
      // and before initStrings, which writes into encryptedStrings by index.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   /**
    * Rejects an array longer than byteArrayMaxLength with a DecoderException whose formatted
    * message receives the length. Otherwise it writes a varint length and then the raw bytes, so a
    * reader can size its array before copying.
    */
   public static void writeByteArray(ByteBuf buf, byte[] array) {
      if (array.length > byteArrayMaxLength) {
         String message = writeByteArrayMessage(byteArrayMessageId, byteArrayKeyA ^ byteArrayKeyB);
         // The argument array is sized by byteArrayArgCount, and byteArrayLengthArg must be a
         // valid index into it.
         Object[] args = new Object[byteArrayArgCount];
         args[byteArrayLengthArg] = array.length;
         throw new DecoderException(String.format(message, args));
      } else {
         writeVarInt(buf, array.length);
         buf.writeBytes(array);
      }
   }

   /**
    * Uses a single-byte length and returns null instead of throwing when the length is negative or
    * larger than what is readable. In the second case the length byte has already been consumed.
    */
   @Nullable
   public static String readNullableString(ByteBuf buf) {
      // readByte is signed, so a length byte of 0x80 or more reads as negative (0xFF gives -1) and
      // yields null; usable lengths are therefore 0 to 127.
      int length = buf.readByte();
      if (length < 0) {
         return null;
      } else if (buf.readableBytes() < length) {
         // Checking readableBytes first keeps readBytes from throwing IndexOutOfBoundsException on
         // a truncated string.
         return null;
      } else {
         byte[] bytes = new byte[length];
         buf.readBytes(bytes);
         return new String(bytes, StandardCharsets.UTF_8);
      }
   }

   /**
    * Follows the same return-null-on-bad-input rule, but the length is a varint read with at most
    * as many bytes as ProtocolUtil.varIntSize(limit) gives, so an overlong prefix stops early.
    */
   @Nullable
   public static String readNullableStringLimited(ByteBuf buf, int limit) {
      int size = readLimitedVarInt(buf, ProtocolUtil.varIntSize(limit));
      // A negative size returns null. A size above limit also returns null even when enough bytes
      // are readable.
      if (size < 0) {
         return null;
      } else if (size > limit) {
         return null;
      } else if (buf.readableBytes() < size) {
         return null;
      } else {
         byte[] bytes = new byte[size];
         buf.readBytes(bytes);
         return new String(bytes, StandardCharsets.UTF_8);
      }
   }

   /**
    * Each byte adds its value bits, masked by limitedVarIntValueMask, at offset i times
    * limitedVarIntShiftStep. The loop stops at the first byte whose continuation bits differ from
    * limitedVarIntContinueBit. If no such byte appears within the budget, or nothing is readable,
    * it returns limitedVarIntFailure instead of throwing, and the bytes already read stay
    * consumed.
    */
   public static int readLimitedVarInt(ByteBuf buf, int maxBytes) {
      int result = limitedVarIntInitial;
      // Capping by readableBytes means a truncated prefix just ends the loop; no read goes past
      // the writer index.
      int bytes = Math.min(maxBytes, buf.readableBytes());

      for (int i = limitedVarIntStart; i < bytes; i++) {
         byte next = buf.readByte();
         result |= (next & limitedVarIntValueMask) << i * limitedVarIntShiftStep;
         if ((next & limitedVarIntContinueMask) != limitedVarIntContinueBit) {
            return result;
         }
      }

      return limitedVarIntFailure;
   }

   /**
    * Decodes the same way as readLimitedVarInt with the varInt constants and a fixed cap of
    * varIntMaxBytes. When no terminating byte arrives, it throws instead of returning a marker.
    */
   public static int readVarInt(ByteBuf buf) {
      int result = varIntInitial;
      int bytes = Math.min(varIntMaxBytes, buf.readableBytes());

      for (int i = varIntStart; i < bytes; i++) {
         byte next = buf.readByte();
         result |= (next & varIntValueMask) << i * varIntShiftStep;
         if ((next & varIntContinueMask) != varIntContinueBit) {
            return result;
         }
      }

      // Reached both for an overlong prefix and for an empty or truncated buffer; the message
      // comes from the cached call site for readVarIntMessage.
      throw new CorruptedFrameException(readVarIntMessage(readVarIntMessageId, readVarIntKeyA ^ readVarIntKeyB));
   }

   /**
    * Picks the shortest form. A value with no bits under oneByteMask is written as one byte. A
    * value with none under twoByteMask is written as one short. All other values are passed to
    * writeVarIntLarge.
    */
   public static void writeVarInt(ByteBuf buf, int value) {
      if ((value & oneByteMask) == 0) {
         buf.writeByte(value);
      } else if ((value & twoByteMask) == 0) {
         // Netty's writeShort is big-endian, so the first varint group, masked and flagged with
         // the continue bit, is shifted into the high byte and the rest of the value fills the low
         // byte.
         buf.writeShort((value & twoByteFirstMask | twoByteFirstContinue) << twoByteFirstShift | value >>> twoByteLastShift);
      } else {
         writeVarIntLarge(buf, value);
      }
   }

   /**
    * Tries the one- and two-byte forms again with its own constants, then three, four and five
    * bytes. Each group takes its slice with >>> by a source shift, masks it, sets the continue
    * flag and moves into its place in a big-endian word. The last group carries no flag.
    */
   private static void writeVarIntLarge(ByteBuf buf, int value) {
      if ((value & largeOneByteMask) == 0) {
         buf.writeByte(value);
      } else if ((value & largeTwoByteMask) == 0) {
         buf.writeShort((value & largeTwoByteFirstMask | largeTwoByteFirstContinue) << largeTwoByteFirstShift | value >>> largeTwoByteLastShift);
      } else if ((value & threeByteMask) == 0) {
         // writeMedium emits exactly three bytes big-endian, so three groups pack into one 24-bit
         // write.
         buf.writeMedium(
            (value & threeByteFirstMask | threeByteFirstContinue) << threeByteFirstShift
               | (value >>> threeByteSecondSource & threeByteSecondMask | threeByteSecondContinue) << threeByteSecondShift
               | value >>> threeByteLastShift
         );
      } else if ((value & fourByteMask) == 0) {
         buf.writeInt(
            (value & fourByteFirstMask | fourByteFirstContinue) << fourByteFirstShift
               | (value >>> fourByteSecondSource & fourByteSecondMask | fourByteSecondContinue) << fourByteSecondShift
               | (value >>> fourByteThirdSource & fourByteThirdMask | fourByteThirdContinue) << fourByteThirdShift
               | value >>> fourByteLastShift
         );
      } else {
         // In the five-byte form the first four groups fill one int; the fourth group sits
         // unshifted in the lowest byte.
         buf.writeInt(
            (value & fiveByteFirstMask | fiveByteFirstContinue) << fiveByteFirstShift
               | (value >>> fiveByteSecondSource & fiveByteSecondMask | fiveByteSecondContinue) << fiveByteSecondShift
               | (value >>> fiveByteThirdSource & fiveByteThirdMask | fiveByteThirdContinue) << fiveByteThirdShift
               | (value >>> fiveByteFourthSource & fiveByteFourthMask | fiveByteFourthContinue)
         );
         // The final group goes in its own byte; the unsigned shift keeps a negative value's sign
         // from spreading into it.
         buf.writeByte(value >>> fiveByteLastShift);
      }
   }

   /**
    * Checks the declared length against maxLength before checking bounds, so an oversized length
    * reports both numbers in the formatted message. A negative length, or one past the readable
    * bytes, gets a second DecoderException that names the readable count. maxLength is compared
    * with the UTF-8 byte count here.
    */
   public static String readString(ByteBuf buf, int maxLength) {
      // May throw CorruptedFrameException before any length check runs.
      int length = readVarInt(buf);
      if (length > maxLength) {
         String message = readStringMessage(readStringMessageId, readStringMessageKey);
         // Both readStringMaxLengthArg and readStringLengthArg must be valid indices into an array
         // of readStringArgCount slots.
         Object[] args = new Object[readStringArgCount];
         args[readStringMaxLengthArg] = maxLength;
         args[readStringLengthArg] = length;
         throw new DecoderException(String.format(message, args));
      } else if (length < 0 || length > buf.readableBytes()) {
         throw new DecoderException("String length " + length + " does not fit the " + buf.readableBytes() + " readable bytes");
      } else {
         byte[] bytes = new byte[length];
         buf.readBytes(bytes);
         return new String(bytes, StandardCharsets.UTF_8);
      }
   }

   /**
    * Checks value.length(), which counts UTF-16 chars, while the prefix carries the UTF-8 byte
    * count, which can be larger. For example, "€" is one char but three bytes. The write path also
    * reports a too-long string as a DecoderException.
    */
   public static void writeString(ByteBuf buf, String value) {
      if (value.length() > writeStringMaxLength) {
         String message = writeStringMessage(writeStringMessageId, writeStringKeyA ^ writeStringKeyB);
         Object[] args = new Object[writeStringArgCount];
         args[writeStringLengthArg] = value.length();
         throw new DecoderException(String.format(message, args));
      } else {
         byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
         writeVarInt(buf, bytes.length);
         buf.writeBytes(bytes);
      }
   }

   /**
    * Writes the tag type id, then the root name if one is given, then the tag contents, in that
    * order. Passing null omits the name entirely, so the reader must expect the same layout. An
    * IOException is rethrown as a RuntimeException.
    */
   public static void writeNbt(ByteBuf buf, Tag tag, @Nullable String rootName) {
      try {
         DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
         tag.writeTypeId(out);
         if (rootName != null) {
            // writeUTF writes a two-byte length followed by modified UTF-8, which is not the
            // varint-prefixed form writeString uses.
            out.writeUTF(rootName);
         }

         tag.writeContents(out);
      } catch (IOException e) {
         throw new RuntimeException(writeNbtMessage(nbtMessageId, nbtKeyA ^ nbtKeyB), e);
      }
   }

   // Fills the encrypted string table; only the first round of the loop runs.
   private static void initStrings() {
      try {
         stringKeySeed = 1143053589501355424L;
         // The key comes from XORing the seed with a constant. Its eight bytes are then taken from
         // most to least significant.
         long key = stringKeySeed ^ 0x482a3a3d96bd5cfdL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);

         // Shifting left by 8*i drops the higher bytes and >>> 56 brings the wanted byte down; for
         // i = 1 this takes bits 55 to 48.
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the key bytes go through DESKeySpec.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // These indices must match the indices the message methods later pass to a.
                  encryptedStrings[0] = TextDecoder.decrypt("", (byte) 29, 68);
                  encryptedStrings[1] = DescriptorDecoder.unmask("", (byte) 29, 69);
                  encryptedStrings[2] = StringUnmasker.restore("", (byte) 29, 70);
                  encryptedStrings[3] = CipherTexts.decode("", (byte) 29, 67);
                  encryptedStrings[4] = CipherTexts.unmask("", (byte) 29, 69);
                  break;
               case 1:
                  encryptedStrings[0] = ByteDecoder.decode("", (byte) 29, 67);
                  encryptedStrings[1] = CharDecoder.decrypt("", (byte) 29, 68);
                  encryptedStrings[2] = CipherTexts.unscramble("", (byte) 29, 66);
                  encryptedStrings[3] = LiteralDecoder.decrypt("", (byte) 29, 68);
                  encryptedStrings[4] = KeyDecoder.restore("", (byte) 29, 70);
                  break;
               case 2:
                  encryptedStrings[0] = SymbolDecoder.decrypt("", (byte) 29, 68);
                  break;
               case 4:
                  encryptedStrings[0] = LiteralDecoder.restore("", (byte) 29, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // sneakyThrow rethrows the original throwable unwrapped, so a failure here fails class
         // initialization with that exception.
         throw sneakyThrow(thrown);
      }
   }

   // Looked up by this name from the bootstrap method; decrypts and caches an entry of the string table.
   private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed constants; the bytes of the result form the key
      // for this entry.
      long mixedKey = key ^ 0x21L ^ 0x482a3a3d96bd5cfdL;
      // Only the first call for an index decrypts; later calls return the cached string. Threads
      // racing here each decrypt the same entry and store their result.
      if (decryptedStrings[stringIndex] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 51, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (mixedKey >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted and read as UTF-8, and the text is stored
         // at the same index it was read from.
         decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[stringIndex];
   }

   /**
    * Links call-site cell 0 once. bootstrapHandle supplies the bootstrap method and
    * CallSiteLinkage.site runs it and checks the target type. keep stores either the site or the
    * LinkageError. Later calls reuse the cell and invoke the site's target with the index and key.
    */
   private static String readStringMessage(int stringIndex, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error from
            // get.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call to match (int, long)String exactly, as stringSiteType
         // describes, so neither the cast nor the argument types can change.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap method handle, found with findStatic on this class and typed by
    * bootstrapType. A ReflectiveOperationException is turned into a LinkageError so it can be
    * cached like the others.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketBuffers.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Builds (Lookup, String, MethodType)Object, the shape of bootstrap's signature.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Builds (int, long)String, the type every message site must expose.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Uses the same linkage pattern on cell 2. Each site needs its own cell because keep never
    * replaces a filled one.
    */
   private static String writeByteArrayMessage(int stringIndex, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 3, for the message used when NBT writing fails.
    */
   private static String writeNbtMessage(int stringIndex, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 4, for the varint overflow message.
    */
   private static String readVarIntMessage(int stringIndex, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 5, for the string-too-long message on the write path.
    */
   private static String writeStringMessage(int stringIndex, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Wraps a static method of this class in a MutableCallSite. The method type is parsed from a
    * descriptor string, and asType adapts the handle to the requested type so the type check in
    * site passes. Any failure becomes a RuntimeException that names the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(PacketBuffers.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(SignatureDecoder.decrypt("", (byte) 17, 68), PacketBuffers.class.getClassLoader()))
            .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorTextDecoder.unmask("", (byte) 17, 69) + name
            + MessageDecoder.decode("", (byte) 17, 67) + type.toString(), e);
      }
   }

   /**
    * The cast to T is erased, so the throwable leaves as it is while the compiler treats it as
    * unchecked. The declared return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Caches one linkage result per site in a fixed array of cells. Each entry holds either a value
    * or the LinkageError that linking produced.
    */
   private static final class CallSiteLinkage {
      /**
       * Six cells, one for each of indices 0 to 5 used by the message methods and bootstrapHandle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty cell, and the method returns whatever the cell holds, so
       * when threads race all of them use the first stored result.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows a stored linkage error on every call instead of retrying the link.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals args[2]. Errors pass through unchanged, and any other throwable is wrapped in a
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters. Its result passes through identity for the class in args[2], which applies
       * that class's cast.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      /**
       * Returns the cause directly when it is already a LinkageError. Otherwise it maps the
       * reflective exception to the matching Error: IllegalAccess, NoSuchMethod or NoSuchField,
       * with IncompatibleClassChangeError as the fallback. It keeps the original cause, or the
       * exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         }
         LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(error.getMessage());
         }
         linkageError.initCause(error.getCause() == null ? error : error.getCause());
         return linkageError;
      }

      /**
       * Uses the same erased-cast rethrow as sneakyThrow, so checked exceptions from invokeExact
       * reach the caller unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
