/*
 * Reads and writes protocol values on Netty ByteBufs: VarInts of one to five bytes, UTF-8 strings
 * and byte arrays with a VarInt length prefix, and strings with a one-byte length prefix. Every
 * mask, shift, limit and error key is a static field, and most are set in the static block at the
 * end of the class. That block also sizes the string arrays and fills the string table, so the
 * class must finish initializing before any helper runs. Writers pick an encoding length by
 * testing the value against masks in turn, and readers stop at the first byte whose continuation
 * test fails. The error text for bad input comes from stringMessage0 to stringMessage3, which link
 * a call site through bootstrapHandle and CallSiteCache on first use and reuse it afterwards.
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
 * Netty buffer helpers for VarInts, strings and byte arrays. Error messages are
 * resolved through lazily linked call sites.
 */
public abstract class PacketWriter {
   /**
    * The int and long fields below are the masks, flags, shifts, positions, limits, indexes and
    * keys read by the codec methods. Apart from the few initialized at their declaration and
    * decryptKeyLong, they get their values only in the static block.
    */
   static int fourByteThirdFlag;
   static int readVarIntBitsPerByte;
   static int twoByteMask;
   static int twoByteHighShift;
   /**
    * Encoded entries that decryptString Base64-decodes and deciphers by index. The static block
    * allocates it with stringTableSize slots before initStringTable fills it.
    */
   static String[] stringTable;
   static int maxStringLength;
   static long stringKeyHigh;
   static int maxByteArrayLength;
   /**
    * Initialized at its declaration, so it holds its value before the static block runs;
    * readString passes it to stringMessage3.
    */
   static int errorKeyReadString = (0 >>> 181 | 0 << ~181 + 1) & ~0;
   static int fiveByteLowBits;
   static int threeByteMidBits;
   static int fourByteLowBits;
   static int singleByteMask;
   static int errorKeyByteArray;
   static int readVarIntInitial;
   static int fourByteSecondShift;
   static int fiveByteFourthFlag;
   static int doubleByteHighShift;
   /**
    * Per-index results of decryptString, where a null slot means that entry has not been
    * deciphered yet. It is sized by stringArraySize, which is set separately from stringTableSize.
    */
   static String[] decryptedCache;
   static int twoByteFlag;
   static int fourByteThirdShift;
   static int doubleByteLowBits;
   static int errorKeyString;
   static long stringKeyLow;
   static int fourByteSecondFlag;
   static int fourByteMask;
   static int fiveByteSecondBits;
   static int threeByteLowBits;
   static long stringKeyHighB;
   static int readStringArgCount;
   static int stringTableSize;
   static int fourByteFirstFlag;
   static int threeByteMask;
   static int doubleByteFlag;
   static int fiveByteThirdShift;
   static long stringKeyAlt;
   static int fiveByteThirdBits;
   static int readVarIntContinuationBit;
   static int varIntPayloadMask;
   static int fiveByteFirstFlag;
   static int fourByteSecondBits;
   static int twoByteLowBits;
   static int continuationMaskBits;
   static int boundedBitsPerByte;
   static int stringArraySize;
   static int fiveByteSecondFlag;
   static int fiveByteThirdPosition;
   static int readVarIntPayloadMask;
   static int readVarIntStartIndex;
   static int fiveByteFourthBits;
   static int threeByteMidShift;
   static int fiveByteThirdFlag;
   static int fourByteHighShift;
   static int fiveByteSecondPosition;
   static int writeStringArgIndex;
   static int fiveByteFirstPosition;
   static int writeStringArgCount;
   static long varIntErrorKey;
   static int maxVarIntBytes;
   static int fourByteThirdPosition;
   /**
    * Initialized at its declaration, like stringKeyLowB; readString XORs the two to form the key
    * it passes to stringMessage3.
    */
   static long stringKeyLong = Long.reverse(6477897771192204980L);
   static int errorArgCount;
   static int stringErrorLimitIndex;
   static int readVarIntInitialBounded;
   static int readStringLengthIndex;
   static int oneByteMask;
   static int fourByteThirdBits;
   static int twoBytePosition;
   static int fourByteFirstPosition;
   static int threeByteFirstPosition;
   static int fiveByteSecondShift;
   static int threeByteHighShift;
   static int threeByteMidPosition;
   static int fiveByteLastShift;
   static int loopStartIndex;
   static int threeByteFirstFlag;
   static int varIntErrorKeyCode;
   static long stringKeyLowB = Long.reverse(-3170534137668829184L);
   static long decryptKeyLong;
   static int errorArgIndexZero;
   static int fiveByteFourthShift;
   static int fourByteSecondPosition;
   static int doubleBytePosition;
   static int readVarIntContinuationMask;
   static int doubleByteMask;
   static int varIntDefault;
   static int varIntTerminator;
   static int threeByteMidFlag;

   /**
    * The class has only static helpers, and this constructor does nothing beyond Object's.
    */
   public PacketWriter() {
      super();
   }

   public static void writeVarInt(ByteBuf byteBuf, int v) {
      // When no bit under singleByteMask is set, the value fits in one byte, and writeByte emits
      // its low eight bits.
      if (0 == (v & singleByteMask)) {
         byteBuf.writeByte(v);
      } else if (0 == (v & doubleByteMask)) {
         byteBuf.writeShort((v & doubleByteLowBits | doubleByteFlag) << doubleBytePosition | v >>> doubleByteHighShift);
      } else {
         // Wider values go to writeVarIntFull, which tests the one- and two-byte cases again
         // before trying the longer forms.
         writeVarIntFull(byteBuf, v);
      }

   }

   /**
    * Writes a VarInt length prefix followed by the raw bytes. An array longer than
    * maxByteArrayLength is rejected before anything is written, so a failure leaves the buffer
    * untouched.
    */
   public static void writeByteArray(ByteBuf buffer, byte[] array) {
      if (array.length > maxByteArrayLength) {
         // The message pattern comes from the call site linked in stringMessage0. The array length
         // goes at errorArgIndexZero in an args array of errorArgCount slots for String.format.
         String message = stringMessage0(errorKeyByteArray, stringKeyLow ^ stringKeyAlt);
         Object[] args = new Object[errorArgCount];
         args[errorArgIndexZero] = array.length;
         throw new DecoderException(String.format(message, args));
      } else {
         writeVarInt(buffer, array.length);
         buffer.writeBytes(array);
      }
   }

   /**
    * Encodes the value in one to five bytes by testing it against masks in order. The first mask
    * the value clears picks the length, and each longer form adds one more flagged group.
    */
   static void writeVarIntFull(ByteBuf byteBuf, int v) {
      if (0 == (v & oneByteMask)) {
         byteBuf.writeByte(v);
      } else if (0 == (v & twoByteMask)) {
         byteBuf.writeShort((v & twoByteLowBits | twoByteFlag) << twoBytePosition | v >>> twoByteHighShift);
      } else if (0 == (v & threeByteMask)) {
         // writeMedium emits three big-endian bytes: the flagged low group at
         // threeByteFirstPosition, the flagged middle group at threeByteMidPosition, and the
         // remaining high bits in the last byte.
         byteBuf.writeMedium(
            (v & threeByteLowBits | threeByteFirstFlag) << threeByteFirstPosition
               | (v >>> threeByteMidShift & threeByteMidBits | threeByteMidFlag) << threeByteMidPosition
               | v >>> threeByteHighShift
         );
      } else if (0 == (v & fourByteMask)) {
         // The four-byte form packs three flagged groups and the top bits into one big-endian int.
         // Each group is taken out with its shift and bits mask, OR-ed with its flag, then moved
         // to its position.
         byteBuf.writeInt(
            (v & fourByteLowBits | fourByteFirstFlag) << fourByteFirstPosition
               | (v >>> fourByteSecondShift & fourByteSecondBits | fourByteSecondFlag) << fourByteSecondPosition
               | (v >>> fourByteThirdShift & fourByteThirdBits | fourByteThirdFlag) << fourByteThirdPosition
               | v >>> fourByteHighShift
         );
      } else {
         // The largest values need five bytes. This int carries four flagged groups, with the
         // fourth group in the lowest byte and no shift.
         byteBuf.writeInt(
            (v & fiveByteLowBits | fiveByteFirstFlag) << fiveByteFirstPosition
               | (v >>> fiveByteSecondShift & fiveByteSecondBits | fiveByteSecondFlag) << fiveByteSecondPosition
               | (v >>> fiveByteThirdShift & fiveByteThirdBits | fiveByteThirdFlag) << fiveByteThirdPosition
               | (v >>> fiveByteFourthShift & fiveByteFourthBits | fiveByteFourthFlag)
         );
         // The fifth byte holds whatever bits remain above fiveByteLastShift.
         byteBuf.writeByte(v >>> fiveByteLastShift);
      }

   }

   /**
    * Bootstrap for the message call sites. It finds a static method of this class whose name comes
    * from the byte array and whose descriptor string comes from Decryptor.decodeString. It then
    * adapts that method with asType to the requested type and wraps it in a MutableCallSite.
    */
   static Object bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType type) {
      try {
         return new MutableCallSite(l.findStatic(
               PacketWriter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decryptor.decodeString("", (byte)113, 70), PacketWriter.class.getClassLoader())
            )
            .asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is wrapped in a RuntimeException whose message
         // includes the requested name and type, with the original exception as its cause.
         throw new RuntimeException(ConfigStrings.decodeString("", (byte)113, 67) + name + Decoder14.decodeString("", (byte)113, 67) + type.toString(), e);
      }
   }

   // Decrypts an entry of the string table once and caches the result.
   private static String decryptString(int index, long salt)
      throws InvalidAlgorithmParameterException,
         InvalidKeyException,
         InvalidKeySpecException,
         BadPaddingException,
         IllegalBlockSizeException {
      // The key is the salt XOR-ed with two constants. Only the first call for an index deciphers;
      // later calls return the cached text whatever salt they pass.
      long key = salt ^ 0x2bL ^ 0x5bfe478d090c1427L;
      if (decryptedCache[index] == null) {
         Cipher decryptor;
         SecretKeyFactory factory;
         try {
            // If the Cipher or SecretKeyFactory lookup fails, this throws a RuntimeException that
            // drops the original cause.
            decryptor = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DecryptorA.decodeString("", (byte)77, 65));
         }

         int i = 0;
         // Splits the 64-bit key into eight big-endian bytes. The first byte comes from the >>> 56
         // outside the loop, and each later byte i is shifted to the top and back down. For
         // example, 0x0102030405060708 becomes {1, 2, 3, 4, 5, 6, 7, 8}.
         byte[] finalKey = new byte[8];
         finalKey[i++] = (byte)((int)(key >>> 56));

         for(; i < 8; ++i) {
            finalKey[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The key passes through DESKeySpec, and the IV is eight
         // zero bytes.
         decryptor.init(2, factory.generateSecret(new DESKeySpec(finalKey)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, deciphered and read as UTF-8. The result is stored
         // so that later calls skip the cipher.
         decryptedCache[index] = new String(decryptor.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Reads a signed one-byte length, so only 0 to 127 bytes can be described. A negative length,
    * or one larger than the readable bytes, yields null. In that case the length byte is already
    * consumed and the payload stays in place: a length of 5 with 3 bytes left returns null and
    * leaves those 3 bytes unread.
    */
   @Nullable
   public static String readNullableString(ByteBuf byteBuf) {
      byte length = byteBuf.readByte();
      if (length >= 0 && byteBuf.readableBytes() >= length) {
         byte[] byteArray = new byte[length];
         byteBuf.readBytes(byteArray);
         return new String(byteArray, StandardCharsets.UTF_8);
      } else {
         return null;
      }
   }

   /**
    * Reads at most maxVarIntBytes bytes, and never more than are readable. Each byte's payload
    * bits are OR-ed into the result at index times readVarIntBitsPerByte.
    */
   public static int readVarInt(ByteBuf byteBuf) {
      int value = readVarIntInitial;
      int maxReadable = Math.min(maxVarIntBytes, byteBuf.readableBytes());

      for(int index = readVarIntStartIndex; index < maxReadable; ++index) {
         byte currentByte = byteBuf.readByte();
         value |= (currentByte & readVarIntPayloadMask) << index * readVarIntBitsPerByte;
         // A byte whose continuation bits differ from readVarIntContinuationBit ends the value. It
         // is returned at once, and later bytes stay unread.
         if ((currentByte & readVarIntContinuationMask) != readVarIntContinuationBit) {
            return value;
         }
      }

      // Reaching the byte limit or the end of the buffer without a terminating byte throws
      // CorruptedFrameException, and the bytes already read are not restored. An empty buffer
      // throws without reading anything.
      throw new CorruptedFrameException(stringMessage1(varIntErrorKeyCode, varIntErrorKey));
   }

   /**
    * Decodes the same way as readVarInt, but with a byte limit chosen by the caller and its own
    * set of masks. When no terminating byte appears within the limit, it returns varIntDefault
    * instead of throwing, after consuming the bytes it read. A maxBytes of zero or less reads
    * nothing.
    */
   public static int readVarIntBounded(ByteBuf byteBuf, int maxBytes) {
      int value = readVarIntInitialBounded;
      int maxReadable = Math.min(maxBytes, byteBuf.readableBytes());

      for(int index = loopStartIndex; index < maxReadable; ++index) {
         byte currentByte = byteBuf.readByte();
         value |= (currentByte & varIntPayloadMask) << index * boundedBitsPerByte;
         if ((currentByte & continuationMaskBits) != varIntTerminator) {
            return value;
         }
      }

      return varIntDefault;
   }

   public static void writeString(ByteBuf byteBuf, String string) {
      // The limit is checked against string.length(), the count of UTF-16 units. The prefix
      // written is the UTF-8 byte count, which can be larger: a 3-character string of two-byte
      // UTF-8 characters writes a prefix of 6.
      if (string.length() > maxStringLength) {
         // The error pattern comes from stringMessage2 and is formatted with the character count
         // at writeStringArgIndex.
         String message = stringMessage2(errorKeyString, stringKeyHigh ^ stringKeyHighB);
         Object[] args = new Object[writeStringArgCount];
         args[writeStringArgIndex] = string.length();
         throw new DecoderException(String.format(message, args));
      } else {
         byte[] byteArray = string.getBytes(StandardCharsets.UTF_8);
         writeVarInt(byteBuf, byteArray.length);
         byteBuf.writeBytes(byteArray);
      }
   }

   /**
    * Reads a VarInt byte length and then that many UTF-8 bytes. maxLength is compared with the
    * byte count, not the character count.
    */
   public static String readString(ByteBuf byteBuf, int maxLength) {
      int length = readVarInt(byteBuf);
      if (length > maxLength) {
         // The limit goes at stringErrorLimitIndex and the received length at
         // readStringLengthIndex in the format args.
         String message = stringMessage3(errorKeyReadString, stringKeyLong ^ stringKeyLowB);
         Object[] args = new Object[readStringArgCount];
         args[stringErrorLimitIndex] = maxLength;
         args[readStringLengthIndex] = length;
         throw new DecoderException(String.format(message, args));
      } else if (length < 0) {
         // A VarInt can decode to a negative int, so this check is needed before the length is
         // used as a byte count.
         throw new DecoderException("Received string with negative length " + length);
      } else {
         // toString reads from readerIndex without moving it, so skipBytes is what consumes the
         // string. Without it, the next read would see the same bytes again.
         String string = byteBuf.toString(byteBuf.readerIndex(), length, StandardCharsets.UTF_8);
         byteBuf.skipBytes(length);
         return string;
      }
   }

   /**
    * Called from the static block after stringTable is allocated. The loop runs once with i equal
    * to 0, and case 0 fills slots 0 to 3 from the decoder classes.
    */
   static void initStringTable() {
      try {
         // decryptKeyLong is assigned only here, so it keeps its default until this method runs.
         decryptKeyLong = 3277825486486005658L;
         long key = decryptKeyLong ^ 0x5bfe478d090c1427L;
         Cipher decryptor = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         int keyIndex = 0;
         byte[] finalKey = new byte[8];
         // Uses the same big-endian split of the key into eight bytes as decryptString.
         finalKey[keyIndex++] = (byte)((int)(key >>> 56));

         for(; keyIndex < 8; ++keyIndex) {
            finalKey[keyIndex] = (byte)((int)(key << keyIndex * 8 >>> 56));
         }

         decryptor.init(2, factory.generateSecret(new DESKeySpec(finalKey)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int i = 0; i < count; ++i) {
            switch(i) {
               case 0:
                  stringTable[0] = DecryptorA.decodeStringB("", (byte)115, 69);
                  stringTable[1] = BitDecoder.decodeString("", (byte)115, 68);
                  stringTable[2] = Decoder10.decodeString("", (byte)115, 68);
                  stringTable[3] = ChainDecoder.decodeString("", (byte)115, 65);
                  break;
               case 1:
                  stringTable[0] = ConfigStrings.decodeString("", (byte)115, 67);
                  stringTable[1] = CodeDecoder.decodeStringB("", (byte)115, 69);
                  stringTable[2] = Decoder5.decodeString("", (byte)115, 70);
                  stringTable[3] = Decoder3.decodeString("", (byte)115, 70);
                  break;
               case 2:
                  stringTable[0] = Decoder10.decodeStringB("", (byte)115, 66);
                  break;
               case 4:
                  stringTable[0] = CodeDecoder.decodeStringAlt("", (byte)115, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown unchanged through rethrow, so it escapes the
         // static initializer and the class fails to initialize.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast to the inferred T lets a checked throwable leave without a throws
      // clause. The RuntimeException return type exists so callers can write throw rethrow(t) and
      // the compiler sees the branch end.
      throw (T) thrown;
   }

   private static String stringMessage0(int code, long key) {
      // Cell 0 caches this call site. The first caller links it through bootstrapHandle with
      // messageType; if threads race, keep's compareAndSet keeps only the first stored entry and
      // every thread uses that one.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            // A LinkageError is cached as well, so every later call rethrows it from get instead
            // of linking again.
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target to be exactly (int, long) returning String.
         // CallSiteCache.site checked that against messageType, and the (String) cast is part of
         // the exact call signature.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         // Throwables from the target pass through unwrapped, using the same generic-cast trick as
         // rethrow.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle that all four message methods share. It is looked up
      // once with bootstrapType, the (Lookup, String, MethodType) returning Object signature that
      // bootstrapCallSite also has.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketWriter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures become the matching LinkageError through failure, so they can be
            // cached and rethrown like any other linkage error.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType messageType() {
      // The type every message call site must have: an int code and a long key, returning the
      // String pattern.
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   private static String stringMessage1(int code, long key) {
      // Same linking as stringMessage0, but cached in cell 2; readVarInt uses it for the
      // corrupt-frame message.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String stringMessage2(int code, long key) {
      // Same linking as stringMessage0, cached in cell 3; writeString uses it for its over-length
      // message.
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String stringMessage3(int code, long key) {
      // Same linking as stringMessage0, cached in cell 4; readString uses it when a length exceeds
      // maxLength.
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   static {
      // These assignments run in textual order, and all of them come before the array allocations
      // and initStringTable. In the rotation forms, x >>> n | x << -n rotates right by n mod 32,
      // and ~n + 1 equals -n.
      readStringArgCount = Integer.reverse(1073741824);
      stringErrorLimitIndex = (0 >>> 93 | 0 << -93) & ~0;
      readStringLengthIndex = (262144 >>> 114 | 262144 << -114) & ~0;
      readVarIntInitialBounded = 0 >>> 218 | 0 << -218;
      loopStartIndex = 0 >>> 92 | 0 << -92;
      varIntPayloadMask = (8128 >>> 102 | 8128 << -102) & ~0;
      boundedBitsPerByte = Integer.reverse(-536870912);
      continuationMaskBits = (1073741824 >>> 87 | 1073741824 << -87) & ~0;
      varIntTerminator = (1048576 >>> 237 | 1048576 << ~237 + 1) & ~0;
      varIntDefault = Integer.reverse(-1);
      readVarIntInitial = 0 >>> 247 | 0 << -247;
      maxVarIntBytes = 655360 >>> 113 | 655360 << -113;
      readVarIntStartIndex = (0 >>> 185 | 0 << -185) & ~0;
      readVarIntPayloadMask = (65024 >>> 105 | 65024 << -105) & ~0;
      readVarIntBitsPerByte = 469762048 >>> 26 | 469762048 << ~26 + 1;
      readVarIntContinuationMask = 16777216 >>> 113 | 16777216 << -113;
      readVarIntContinuationBit = (16384 >>> 7 | 16384 << ~7 + 1) & ~0;
      varIntErrorKeyCode = Integer.reverse(Integer.MIN_VALUE);
      // Long.reverse reverses all 64 bits to give the key that readVarInt passes to
      // stringMessage1.
      varIntErrorKey = Long.reverse(-8221851412545093964L);
      maxStringLength = Integer.reverse(-131072);
      errorKeyString = Integer.reverse(1073741824);
      stringKeyHigh = Long.reverse(6477897771192204980L);
      stringKeyHighB = Long.reverse(-3170534137668829184L);
      writeStringArgCount = Integer.reverse(Integer.MIN_VALUE);
      writeStringArgIndex = (0 >>> 157 | 0 << ~157 + 1) & ~0;
      // Masks, flags, shifts and positions for writeVarInt and writeVarIntFull. oneByteMask,
      // twoByteLowBits and twoByteFlag use the same expressions as singleByteMask,
      // doubleByteLowBits and doubleByteFlag, so the two methods agree on the one-byte test and
      // the two-byte low group.
      singleByteMask = Integer.reverse(33554431);
      doubleByteMask = (2147475456 >>> 191 | 2147475456 << -191) & ~0;
      doubleByteLowBits = Integer.reverse(-33554432);
      doubleByteFlag = Integer.reverse(16777216);
      doubleBytePosition = Integer.reverse(268435456);
      doubleByteHighShift = Integer.reverse(-536870912);
      oneByteMask = Integer.reverse(33554431);
      twoByteMask = (-4194049 >>> 168 | -4194049 << -168) & ~0;
      twoByteLowBits = Integer.reverse(-33554432);
      twoByteFlag = Integer.reverse(16777216);
      twoBytePosition = 65536 >>> 173 | 65536 << ~173 + 1;
      twoByteHighShift = Integer.reverse(-536870912);
      threeByteMask = Integer.reverse(2047);
      threeByteLowBits = 260096 >>> 75 | 260096 << ~75 + 1;
      threeByteFirstFlag = Integer.reverse(16777216);
      threeByteFirstPosition = 2048 >>> 71 | 2048 << ~71 + 1;
      threeByteMidShift = (448 >>> 38 | 448 << ~38 + 1) & ~0;
      threeByteMidBits = (2130706432 >>> 24 | 2130706432 << ~24 + 1) & ~0;
      threeByteMidFlag = (128 >>> 128 | 128 << ~128 + 1) & ~0;
      threeByteMidPosition = (16 >>> 1 | 16 << -1) & ~0;
      threeByteHighShift = (56 >>> 162 | 56 << ~162 + 1) & ~0;
      fourByteMask = Integer.reverse(15);
      fourByteLowBits = Integer.reverse(-33554432);
      fourByteFirstFlag = Integer.reverse(16777216);
      fourByteFirstPosition = Integer.reverse(402653184);
      fourByteSecondShift = -2147483645 >>> 159 | -2147483645 << ~159 + 1;
      fourByteSecondBits = Integer.reverse(-33554432);
      fourByteSecondFlag = 8 >>> 60 | 8 << ~60 + 1;
      fourByteSecondPosition = Integer.reverse(134217728);
      fourByteThirdShift = (-2147483645 >>> 158 | -2147483645 << ~158 + 1) & ~0;
      fourByteThirdBits = (266338304 >>> 245 | 266338304 << -245) & ~0;
      fourByteThirdFlag = Integer.reverse(16777216);
      fourByteThirdPosition = Integer.reverse(268435456);
      fourByteHighShift = Integer.reverse(-1476395008);
      fiveByteLowBits = 2080768 >>> 142 | 2080768 << ~142 + 1;
      fiveByteFirstFlag = (16777216 >>> 145 | 16777216 << ~145 + 1) & ~0;
      fiveByteFirstPosition = 98304 >>> 44 | 98304 << -44;
      fiveByteSecondShift = Integer.reverse(-536870912);
      fiveByteSecondBits = Integer.reverse(-33554432);
      fiveByteSecondFlag = 256 >>> 97 | 256 << -97;
      fiveByteSecondPosition = (4 >>> 62 | 4 << -62) & ~0;
      fiveByteThirdShift = Integer.reverse(1879048192);
      fiveByteThirdBits = Integer.reverse(-33554432);
      fiveByteThirdFlag = (256 >>> 225 | 256 << ~225 + 1) & ~0;
      fiveByteThirdPosition = Integer.reverse(268435456);
      fiveByteFourthShift = Integer.reverse(-1476395008);
      fiveByteFourthBits = Integer.reverse(-33554432);
      fiveByteFourthFlag = (256 >>> 1 | 256 << ~1 + 1) & ~0;
      fiveByteLastShift = (112 >>> 226 | 112 << ~226 + 1) & ~0;
      // The byte-array length limit and error code used by writeByteArray.
      maxByteArrayLength = (32767 >>> 224 | 32767 << ~224 + 1) & ~0;
      errorKeyByteArray = (12582912 >>> 214 | 12582912 << ~214 + 1) & ~0;
      // These reuse the literals of stringKeyHigh and stringKeyHighB, and stringKeyLong and
      // stringKeyLowB use them too. So writeByteArray, writeString and readString all pass the
      // same XOR key to their message methods.
      stringKeyLow = Long.reverse(6477897771192204980L);
      stringKeyAlt = Long.reverse(-3170534137668829184L);
      errorArgCount = Integer.reverse(Integer.MIN_VALUE);
      errorArgIndexZero = Integer.reverse(0);
      stringArraySize = Integer.reverse(536870912);
      stringTableSize = Integer.reverse(536870912);
      // Both arrays must exist before initStringTable writes into stringTable, which is why they
      // are allocated last, after their sizes are set.
      decryptedCache = new String[stringArraySize];
      stringTable = new String[stringTableSize];
      initStringTable();
   }

   // Holds a linked call site or method handle, or the error raised while linking it.
   private static final class CallSiteCache {
      /**
       * Five cells: 0, 2, 3 and 4 for the message call sites and 1 for the bootstrap handle. A
       * null cell means that slot has not been linked yet.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int index, Object value, LinkageError error) {
         // Stores the entry only if the cell is still empty, then returns whatever the cell holds.
         // Threads that link at the same time therefore all end up with one entry, and a losing
         // thread discards its own result.
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         // A cached linkage error is thrown again on every call; otherwise the stored site or
         // handle is returned.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals args[2], the requested MethodType. A non-CallSite result or a type mismatch is
       * wrapped in BootstrapMethodError, and Errors pass through unchanged.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
       * passes through an identity handle of the class in args[2], which converts or rejects it by
       * that type, and other failures are wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A LinkageError cause is returned as it is. Otherwise the error type follows the
         // exception class, with later checks overriding the default IncompatibleClassChangeError.
         // The cause recorded is the original cause, or the exception itself when it has none.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // Same unchecked generic-cast rethrow as the outer rethrow, so throwables from call-site
         // targets leave stringMessage0 to stringMessage3 without being wrapped.
         throw (T) throwable;
      }
   }
}
