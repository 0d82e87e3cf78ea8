/*
 * Reads and writes UTF-8 strings, string arrays and byte arrays on Netty ByteBufs, each with a
 * length prefix written as a variable-length integer of one to five bytes. The writers reject
 * oversized input by throwing DecoderException. The message format for each of these errors comes
 * from one of linkedDecrypt0 to linkedDecrypt3. Each of those links a call site once through a
 * bootstrap handle looked up on VarIntReader and keeps it in CallSiteCache. decryptString turns an
 * index and a key into a string held in a per-index cache. Limits, masks, shifts and argument
 * slots are read from static fields on VarIntReader, not from the fields declared here.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCodec5 {
   private static int pairLowMask;
   private static int unusedLengthLimit;
   private static int byteEncodeMask;
   private static int unusedReadLimit;
   private static int varInt2ByteLimit;
   private static int shortWriteShiftA;
   private static int longNameMask;
   private static int stringErrorLengthIndex;
   private static int intWriteShiftD;
   private static int unusedSiteCode;
   private static int writeIntShiftB;
   private static int unusedShiftCount;
   private static String[] decryptCache;
   private static int byteArrayReadErrorLengthIndex;
   private static int writeTagShift;
   private static int stringErrorArgCount;
   private static int maxByteArrayLength;
   private static int unusedArgIndex;
   private static String[] encryptedStrings;
   private static int writeShortMask;
   private static int writeIntHighMask;
   private static int mediumMaskB;
   private static int writeMediumLimit;
   private static int writeShortShiftB;
   private static int mediumShiftC;
   private static int writeShortLowMask;
   private static long unusedSiteKey;
   private static int stringArrayStartIndex;
   private static int writeTopMask2;
   private static int intShiftBase;
   private static int maxStringArrayLength;
   private static int mediumMaskC;
   private static long unusedDecryptKey;
   private static int writeIntLimit;
   private static int writeIntMaskE;
   private static int writeMediumShiftE;
   private static int varInt2ByteMask;
   private static int nullStringLength;
   private static int shortWriteBaseA;
   private static int defaultStringLimit;
   private static int varIntShiftShort;
   private static int writeIntShiftC;
   private static int unusedByteMask;
   private static int writeIntLowBase;
   private static int writeIntMaskBase;
   private static int maxStringLength;
   private static int writeIntTopMaskB;
   private static int writeMaskA;
   private static int allBitsMask;
   private static int unusedTailShift;
   private static long longKeyB;
   private static int unusedArgCount;
   private static int unusedTailMask;
   private static int writeShortShiftA;
   private static int writeIntShiftD;
   private static long longKeyC;
   private static int writeIntMaskD;
   private static int unusedLengthIndex;
   private static int byteArrayWriteErrorLengthIndex;
   private static long longKeyD;
   private static int unusedSiteMask;
   private static int writeIntShiftF;
   private static long decryptKeyA;
   private static int writeMediumMaskD;
   private static int byteArrayReadErrorArgCount;
   private static int writeIntShiftG;
   private static int shortWriteMaskC;
   private static long unusedTailKey;
   private static int unusedArraySize;
   private static int maxIntLimit2;
   private static int maxByteArrayLimit;
   private static long errorSiteKeyA;
   private static int unusedReadMask;
   private static int varInt1ByteMask;
   private static DecoderException pendingError;
   private static int maxMaskB;
   private static int varInt1ByteLimit;
   private static int writeIntMaskF;
   private static int stringArrayErrorArgCount;
   private static int writeTopConst;
   private static int writeIntMaskG;
   private static int writeMediumBaseC;
   private static int writeShortMaskB;

   /**
    * The limit is checked against value.length(), which counts UTF-16 chars, not encoded bytes, so
    * the prefix written can exceed maxLength when characters need several UTF-8 bytes. A null
    * value writes only the nullStringLength marker as the prefix, with no payload.
    */
   public static void writeStringLimited(ByteBuf buf, @Nullable String value, int maxLength) {
      if (value != null) {
         if (value.length() <= maxLength) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VarIntReader.writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
         } else {
            // The error text is a format string fetched at throw time; the array slots for the
            // limit and the actual length are picked by VarIntReader indices, so the format's
            // argument order must match them.
            String format = linkedDecrypt0(VarIntReader.zeroKeyMask & VarIntReader.allBitsMask, VarIntReader.decryptKeyA);
            Object[] formatArgs = new Object[VarIntReader.stringErrorArgCount];
            formatArgs[VarIntReader.stringErrorLimitIndex] = maxLength;
            formatArgs[VarIntReader.stringErrorLengthIndex] = value.length();
            throw new DecoderException(String.format(format, formatArgs));
         }
      } else {
         VarIntReader.writeVarInt(buf, VarIntReader.nullStringLength);
      }
   }

   /**
    * The declared length is checked only against the upper bound. A negative prefix reaches new
    * byte[] and fails there with NegativeArraySizeException. Netty's readBytes throws
    * IndexOutOfBoundsException when fewer bytes are readable than the prefix claims.
    */
   public static byte[] readByteArray(ByteBuf buf) {
      int length = VarIntReader.readVarInt(buf);
      if (length > VarIntReader.maxByteArrayLength) {
         String format = linkedDecrypt1(VarIntReader.errorSiteCode, VarIntReader.errorSiteKeyA ^ VarIntReader.longKeyC);
         Object[] formatArgs = new Object[VarIntReader.byteArrayReadErrorArgCount];
         formatArgs[VarIntReader.byteArrayReadErrorLengthIndex] = length;
         throw new DecoderException(String.format(format, formatArgs));
      } else {
         byte[] bytes = new byte[length];
         buf.readBytes(bytes);
         return bytes;
      }
   }

   /**
    * Picks the smallest width by testing the value against successively wider limit masks: no bits
    * under the first means one byte, then two, three and four. Anything larger takes five bytes,
    * written as a writeInt followed by a writeByte. Each width is packed into a single big-endian
    * Netty write. The lowest bit group, combined with a base constant, is shifted into the top
    * byte, so it goes out first, and the highest group ends up in the last byte.
    */
   private static void writeVarIntFull(ByteBuf buf, int value) {
      if ((value & VarIntReader.varInt1ByteMask) == 0) {
         buf.writeByte(value);
      } else if ((value & VarIntReader.varInt2ByteMask) == 0) {
         buf.writeShort(
            (value & VarIntReader.writeShortMaskD | VarIntReader.shortWriteBaseA) << VarIntReader.shortWriteMaskC
               | value >>> VarIntReader.writeIntShiftC
         );
      } else if ((value & VarIntReader.writeMediumLimit) == 0) {
         buf.writeMedium(
            (value & VarIntReader.byteEncodeMask | VarIntReader.writeMediumBaseC) << VarIntReader.mediumShiftA
               | (value >>> VarIntReader.mediumShiftC & VarIntReader.mediumMaskC | VarIntReader.mediumMaskB)
                  << VarIntReader.mediumShiftB
               | value >>> VarIntReader.writeIntHighMask
         );
      } else if ((value & VarIntReader.writeIntLimit) == 0) {
         buf.writeInt(
            (value & VarIntReader.writeIntMaskF | VarIntReader.writeIntMaskBase) << VarIntReader.writeIntShiftG
               | (value >>> VarIntReader.writeIntShiftD & VarIntReader.writeIntMaskD | VarIntReader.writeIntShiftB)
                  << VarIntReader.writeIntShiftF
               | (value >>> VarIntReader.writeIntShiftE & VarIntReader.writeShortShiftB | VarIntReader.writeIntLowBase)
                  << VarIntReader.intShiftBase
               | value >>> VarIntReader.intWriteShiftD
         );
      } else {
         buf.writeInt(
            (value & VarIntReader.writeMaskA | VarIntReader.writeMaskBase) << VarIntReader.writeMediumMaskD
               | (value >>> VarIntReader.shortWriteShiftA & VarIntReader.writeTopMask2 | VarIntReader.writeTopConst)
                  << VarIntReader.writeMediumShiftE
               | (value >>> VarIntReader.writeIntTopMask & VarIntReader.writeShortLowMask | VarIntReader.pairLowMask)
                  << VarIntReader.writeTagShift
               | (value >>> VarIntReader.writeIntMaskE & VarIntReader.writeIntTopMaskB | VarIntReader.writeIntMaskG)
         );
         // The fifth byte carries the bits of value that remain above the four groups already
         // packed into the int.
         buf.writeByte(value >>> VarIntReader.writeLongShift);
      }
   }

   /**
    * Handles the one- and two-byte cases inline and hands every larger value to writeVarIntFull.
    * writeVarIntFull repeats the small-size checks with its own masks before reaching the three-
    * to five-byte forms.
    */
   public static void writeVarInt(ByteBuf buf, int value) {
      if ((value & VarIntReader.varInt1ByteLimit) == 0) {
         buf.writeByte(value);
      } else if ((value & VarIntReader.varInt2ByteLimit) == 0) {
         buf.writeShort(
            (value & VarIntReader.varIntShiftShort | VarIntReader.writeShortMask) << VarIntReader.writeShortShiftA
               | value >>> VarIntReader.writeShortMaskB
         );
      } else {
         VarIntReader.writeVarIntFull(buf, value);
      }
   }

   @Nullable
   public static String readNullableString(ByteBuf buf) {
      // Delegates with the shared defaultStringLimit, so every string read through this method has
      // the same cap.
      return VarIntReader.readStringWithLimit(buf, VarIntReader.defaultStringLimit);
   }

   /**
    * The count is checked before anything is written, so an oversized array leaves the buffer
    * untouched. A null array fails on values.length. Each element goes through
    * writeNullableString, so null elements become the null marker. An element over maxStringLength
    * throws after the count and the earlier elements are already in the buffer.
    */
   public static void writeStringArray(ByteBuf buf, String[] values) {
      if (values.length > VarIntReader.maxStringArrayLength) {
         String format = linkedDecrypt2(VarIntReader.maxIntLimit2 & VarIntReader.maxMaskB, VarIntReader.longKeyD);
         Object[] formatArgs = new Object[VarIntReader.stringArrayErrorArgCount];
         formatArgs[VarIntReader.stringArrayErrorLengthIndex] = values.length;
         throw new DecoderException(String.format(format, formatArgs));
      } else {
         VarIntReader.writeVarInt(buf, values.length);

         int length = values.length;
         // Iterates from stringArrayStartIndex up to the array length captured just above.
         for (int index = VarIntReader.stringArrayStartIndex; index < length; index++) {
            VarIntReader.writeNullableString(buf, values[index]);
         }
      }
   }

   /**
    * The limit is inclusive: an array of exactly maxByteArrayLimit bytes is still written.
    */
   public static void writeByteArray(ByteBuf buf, byte[] bytes) {
      if (bytes.length <= VarIntReader.maxByteArrayLimit) {
         VarIntReader.writeVarInt(buf, bytes.length);
         buf.writeBytes(bytes);
      } else {
         String format = linkedDecrypt3(VarIntReader.longNameMask, VarIntReader.longKeyB);
         Object[] formatArgs = new Object[VarIntReader.byteArrayWriteErrorArgCount];
         formatArgs[VarIntReader.byteArrayWriteErrorLengthIndex] = bytes.length;
         throw new DecoderException(String.format(format, formatArgs));
      }
   }

   @Nullable
   public static String readStringLimited(ByteBuf buf, int maxLength) {
      int length = VarIntReader.readVarInt(buf);
      if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
         byte[] bytes = new byte[length];
         buf.readBytes(bytes);
         return new String(bytes, StandardCharsets.UTF_8);
      } else {
         // Skipping keeps the reader aligned with the next field after an over-long string. For
         // example, with maxLength 16, a prefix of 20 and 25 readable bytes, all 20 payload bytes
         // are skipped. With only 10 readable, or with a negative prefix, nothing is skipped and
         // the reader stays just past the prefix.
         if (length > 0 && buf.isReadable(length)) {
            buf.skipBytes(length);
         }

         return null;
      }
   }

   public static void writeNullableString(ByteBuf buf, @Nullable String value) {
      VarIntReader.writeStringLimited(buf, value, VarIntReader.maxStringLength);
   }

   /**
    * The cache is keyed by index alone. The first successful call for an index fixes the result,
    * and later calls with the same index return it whatever key they pass. The null check and the
    * store are not synchronized, so concurrent first calls may each decrypt before one result is
    * kept.
    */
   private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException,
         InvalidKeyException,
         InvalidKeySpecException,
         BadPaddingException,
         IllegalBlockSizeException {
      // The caller's key is XORed with two fixed values to form the 64-bit key material that is
      // split into bytes below.
      long desKey = key ^ 16L;
      long keyMask = 0xA2EDB868BFD9B6BBL;
      desKey ^= keyMask;
      if (VarIntReader.decryptCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103},
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(
               Decoder8.decode(
                  "\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u0804\u07df\u07fb\u07ee\u0805\u0811\u0800\u0807\u07f1\u07f4",
                  (byte) 41,
                  68
               )
            );
         }

         // Splits the 64-bit value big-endian: byte 0 is bits 63–56. At position 1, shifting left
         // 8 and then unsigned right 56 keeps bits 55–48, and so on down to bits 7–0 at position
         // 7.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(desKey >>> 56);

         for (int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)(desKey << position * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The key goes through DESKeySpec and the key factory, and
         // the IV is a freshly allocated eight-byte array. Padding or block-size failures
         // propagate as the checked exceptions this method declares.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         byte[] encrypted = Base64.getDecoder().decode(VarIntReader.encryptedStrings[index]);
         byte[] decrypted = cipher.doFinal(encrypted);
         VarIntReader.decryptCache[index] = new String(decrypted, StandardCharsets.UTF_8);
      }

      return VarIntReader.decryptCache[index];
   }

   /**
    * Each of the five cells holds either a linked value or the LinkageError from linking it. A
    * failed link therefore rethrows the same error on every later call instead of retrying. Cell 1
    * holds the bootstrap handle, and cells 0, 2, 3 and 4 hold the call sites of linkedDecrypt0 to
    * linkedDecrypt3.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs an entry only into an empty cell, and the method then reads the
       * cell back. Threads that race on the same cell all end up using the first entry stored.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
       * equals arguments[2], the requested MethodType. Errors pass through unchanged; any other
       * throwable, including the checks' own exceptions, is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Requires a bootstrap taking at least two parameters, the first being Lookup. Passing the
       * result through identity for the class in arguments[2] casts it to that class. A mismatch
       * surfaces as a ClassCastException wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object value = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class)arguments[2]).invoke(value);
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise the exception is
       * mapped to its matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
       * or IncompatibleClassChangeError when none of those three types match. The original cause,
       * or the exception itself, is attached as the cause.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         }
         LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            linked = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            linked = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            linked = new NoSuchFieldError(error.getMessage());
         }
         linked.initCause(error.getCause() == null ? error : error.getCause());
         return linked;
      }

      /**
       * The unchecked cast to T lets a checked Throwable be rethrown without being declared. The
       * method never returns; its return type only lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }

   /**
    * The signature the static method c on VarIntReader must have to be found as the bootstrap.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * The (int, long) to String type that each linked call site must expose; site() compares the
    * target type against it.
    */
   private static MethodType stringDecryptType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Looks up the bootstrap once and stores it in cell 1. A lookup failure is converted by
    * failure() and stored, so later calls throw it from get().
    */
   private static MethodHandle linkedHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(
               1,
               MethodHandles.lookup().findStatic(VarIntReader.class, "c", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   /**
    * Links its call site on first use and keeps it in cell 0. invokeExact needs the target type to
    * be exactly (int, long)String, which site() has already verified. Anything the target throws
    * is rethrown unchanged through pass.
    */
   private static String linkedDecrypt0(int arg0, long arg1) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringDecryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable throwable) {
         throw CallSiteCache.pass(throwable);
      }
   }

   /**
    * Same flow as linkedDecrypt0, with its own call site kept in cell 2.
    */
   private static String linkedDecrypt1(int arg0, long arg1) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringDecryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable throwable) {
         throw CallSiteCache.pass(throwable);
      }
   }

   /**
    * Same flow as linkedDecrypt0, with its own call site kept in cell 3.
    */
   private static String linkedDecrypt2(int arg0, long arg1) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringDecryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable throwable) {
         throw CallSiteCache.pass(throwable);
      }
   }

   /**
    * Same flow as linkedDecrypt0, with its own call site kept in cell 4.
    */
   private static String linkedDecrypt3(int arg0, long arg1) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringDecryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable throwable) {
         throw CallSiteCache.pass(throwable);
      }
   }
}
