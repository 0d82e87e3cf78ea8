/*
 * Represents a single byte value as a packet with id 1, read from and written to data streams,
 * whose text (prefix, display name, value label and read-error prefix) comes from an encrypted
 * string table. readPacket builds an instance from one byte, and throwOnWrite writes it back. Each
 * text getter goes through one of four lookup methods. Each of these links a call site once,
 * caches it in a shared Linkage slot, and invokes it with an index and key, which decrypts that
 * table entry and caches the result. The static initializer must allocate and fill the encrypted
 * table before any lookup, because decryption reads it by index.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.ExceptionMessageDecoder;

import java.io.DataInputStream;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtByte extends Packet {

   /**
    * Holds the byte as an int. readPacket sign-extends, giving -128..127, but the constructor
    * accepts any int. For example, 300 is kept here yet written as 44 by throwOnWrite.
    */
   public final int value;
   /**
    * Per-index cache of decrypted text. A null entry means not yet decrypted, and a fills it on
    * first request.
    */
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private static long keySeed;
   private static int errorPrefixIndex = 0;
   /**
    * Index and key pair passed to lookupString0 for the read-error prefix. Long.reverse reverses
    * the bit order of the literal.
    */
   private static long errorPrefixKey = Long.reverse(5855843020067469550L);
   private static int valueTextIndex = 1;
   /**
    * ANDed with valueTextIndex at the call. All bits set leaves index 1 unchanged.
    */
   private static int valueTextIndexMask = -1;
   private static long valueTextKey = Long.reverse(5855843020067469550L);
   /**
    * Used as the table index (2) for getPrefix, not as a length.
    */
   private static int stringTableSize = 2;
   private static long prefixKey = Long.reverse(-5096911273697576722L);
   private static long prefixKeyMask = Long.reverse(-1729382256910270464L);
   private static int displayNameIndex = 3;
   private static long displayNameKey = Long.reverse(-5096911273697576722L);
   private static long displayNameKeyMask = Long.reverse(-1729382256910270464L);
   private static int packetId = 1;
   /**
    * Only the low bit of these flags is read through & 1. With these values, asBoolean and
    * isEndOfData are true exactly when the value is non-zero, and equals yields true on a match.
    */
   private static int nonZeroEnd = 1;
   private static int zeroEnd = 0;
   private static int nonZeroResult = 1;
   private static int zeroResult = 0;
   private static int equalResult = 1;
   private static int notEqualResult = 0;
   /**
    * Both tables hold 4 entries, so a only accepts indices 0..3.
    */
   private static int decryptedTableSize = 4;
   private static int encryptedTableSize = 4;

   static {
      // The arrays must exist before initEncryptedStrings writes into them, or it would fail with
      // a NullPointerException.
      decryptedStrings = new String[decryptedTableSize];
      encryptedStrings = new String[encryptedTableSize];
      initEncryptedStrings();
   }

   // Looked up by name from the call-site bootstrap; decrypts and caches the string at the given index.
   private static String a(int id, long rand) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Derives the per-call key by XORing the caller's key with two constants, so the caller
      // never passes the raw key.
      long key = rand ^ 0x17L ^ 0xDD8DE104296C919DL;
      // Decrypts only on the first request for an index. Later calls return the cached string.
      if (decryptedStrings[id] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException(StringDecoderD2.F("", (byte) 29, 70));
         }
         // Splits the key big-endian into 8 bytes: byte i holds bits 63-8i down to 56-8i. For
         // example, 0x0102030405060708 gives bytes 01 through 08.
         final byte[] keyAsBytes = new byte[8];
         keyAsBytes[0] = (byte)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyAsBytes[i] = (byte)((key << (i * 8)) >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text. It is decoded, decrypted, then read as UTF-8.
         decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[id];
   }

   private static void initEncryptedStrings() {
      try {
         keySeed = 8583379298512282269L;
         long key = keySeed ^ 0xDD8DE104296C919DL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         final byte[] keyAsBytes = new byte[8];
         keyAsBytes[0] = (byte)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyAsBytes[i] = (byte)((key << (i * 8)) >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         int index = 0;
         // With count set to 1, the body runs once with index 0, filling all four slots.
         while (index < count) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = StringDecoderA2.E("", (byte) 1, 69);
                  encryptedStrings[1] = StringDecoderA.B("", (byte) 1, 66);
                  encryptedStrings[2] = CipherStrings.C("", (byte) 1, 67);
                  encryptedStrings[3] = StringDecoderK.A("", (byte) 1, 65);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderC.E("", (byte) 1, 69);
                  encryptedStrings[1] = StringDecoder4.D("", (byte) 1, 68);
                  encryptedStrings[2] = StringDecoder4.D("", (byte) 1, 68);
                  encryptedStrings[3] = ConfigStrings.B("", (byte) 1, 66);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder4.A("", (byte) 1, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder1.F("", (byte) 1, 70);
                  break;
               default:
                  break;
            }

            index++;
         }
      } catch (Throwable t) {
         // Rethrows the original throwable unwrapped, keeping its type even if it is checked.
         throw rethrow(t);
      }
   }

   @Override
   public int getPacketId() {
      return packetId;
   }

   /**
    * Consumes exactly one signed byte. On IOException the caller gets a CaptchaMessages packet
    * carrying the error prefix plus the message, rather than an exception, so callers must check
    * the returned type.
    */
   public static Packet readPacket(DataInputStream in) {
      try {
         return new NbtByte(in.readByte());
      } catch (IOException e) {
         return new CaptchaMessages(lookupString0(errorPrefixIndex, errorPrefixKey) + e.getMessage());
      }
   }

   public int getValue() {
      return this.value;
   }

   @Override
   public boolean asBoolean(boolean forPrinting) {
      // The forPrinting flag is ignored, and only the sign of zero versus non-zero matters.
      return this.getValue() != 0 ? (nonZeroResult & 1) != 0 : (zeroResult & 1) != 0;
   }

   @Override
   public boolean isEndOfData() {
      return this.getValue() != 0 ? (nonZeroEnd & 1) != 0 : (zeroEnd & 1) != 0;
   }

   @Override
   public int getValueOf(int index) {
      return this.getValue();
   }

   public String getPrefix() {
      return lookupString1(stringTableSize, prefixKey ^ prefixKeyMask);
   }

   @Override
   public int getMaxDepth() {
      // Reports the stored value itself as the depth.
      return this.getValue();
   }

   public NbtByte(int value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object o) {
      // The whole || expression is the ternary's condition, so identity, or another NbtByte with
      // the same value, selects equalResult.
      return this == o || o instanceof NbtByte && ((NbtByte)o).value == this.value ? (equalResult & 1) != 0 : (notEqualResult & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Returns the value, so equal objects hash alike as equals requires.
      return this.value;
   }

   @Override
   public void throwOnWrite(DataOutputStream out) throws IOException {
      // writeByte keeps only the low 8 bits of the int.
      out.writeByte(this.getValue());
   }

   @Override
   public String getDisplayName() {
      return lookupString2(displayNameIndex, displayNameKey ^ displayNameKeyMask);
   }

   @Override
   public String getValueText() {
      // Appends the value in decimal to the decrypted label. For example, a value of -5 ends the
      // text with "-5".
      return lookupString3(valueTextIndex & valueTextIndexMask, valueTextKey) + this.getValue();
   }

   // Call-site bootstrap: binds the site to the static string decryption method "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // asType adapts the found handle to the requested call type. Any lookup or adaptation
      // failure becomes a RuntimeException whose message includes the requested name and type.
      try {
         return new MutableCallSite(lookup.findStatic(NbtByte.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(ExceptionMessageDecoder.D("", (byte) 104, 68),
                     NbtByte.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageDecoder.D("", (byte) 104, 68) + name
               + StringDecoderC2.B("", (byte) 104, 66)
               + type.toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The unchecked cast lets checked throwables propagate without a throws clause. The return
      // type lets callers write throw rethrow(t).
      throw (T) t;
   }

   /**
    * Uses Linkage slot 0. The first call links the call site and caches it, and a LinkageError is
    * cached too, so later calls rethrow that same error instead of relinking.
    */
   private static String lookupString0(int id, long key) {
      Linkage cache = Linkage.cells.get(0);
      if (cache == null) {
         try {
            cache = Linkage.keep(0, Linkage.invokeBootstrap(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            cache = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the exact (int, long)String type, which is why the result is cast
         // to String here.
         return (String)((CallSite)cache.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }
   /**
    * Same as lookupString0, but cached in slot 2.
    */
   private static String lookupString1(int id, long key) {
      Linkage cache = Linkage.cells.get(2);
      if (cache == null) {
         try {
            cache = Linkage.keep(2, Linkage.invokeBootstrap(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            cache = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }
   /**
    * Same as lookupString0, but cached in slot 3.
    */
   private static String lookupString2(int id, long key) {
      Linkage cache = Linkage.cells.get(3);
      if (cache == null) {
         try {
            cache = Linkage.keep(3, Linkage.invokeBootstrap(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            cache = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }
   /**
    * Same as lookupString0, but cached in slot 4.
    */
   private static String lookupString3(int id, long key) {
      Linkage cache = Linkage.cells.get(4);
      if (cache == null) {
         try {
            cache = Linkage.keep(4, Linkage.invokeBootstrap(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            cache = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * A one-time cell holding either a linked value or the LinkageError from linking it.
    */
   private static final class Linkage {
      /**
       * Five slots: 1 holds the handle from bootstrapHandle, and 0, 2, 3 and 4 hold the call sites
       * of the four lookups.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int id, Object value, LinkageError error) {
         // compareAndSet stores only into an empty slot. When threads race on a first call, the
         // first stored cell wins, and every thread returns that cell.
         cells.compareAndSet(id, null, new Linkage(value, error));
         return cells.get(id);
      }

      /**
       * A cached error is thrown again on every access.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Checks that the result is a CallSite whose target type equals args[2], the requested
       * MethodType. Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object invokeBootstrap(MethodHandle bootstrap, Object... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return callSite;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a handle taking at least two parameters with a Lookup first. The identity handle
       * for args[2] then converts the bootstrap result to that class.
       */
      static Object constantBootstrap(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * If the cause is already a LinkageError, it is returned as is. Otherwise the exception maps
       * to the matching error: IllegalAccessException to IllegalAccessError, NoSuchMethodException
       * to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
       * IncompatibleClassChangeError, keeping the cause.
       */
      static LinkageError toLinkageError(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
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

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
         throw (T) t;
      }
   }

   /**
    * Caches the handle in slot 1. Reflective lookup failures are converted to a LinkageError and
    * cached, so each later call throws the same error.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage cache = Linkage.cells.get(1);
      if (cache == null) {
         try {
            cache = Linkage.keep(1, MethodHandles.lookup().findStatic(NbtByte.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            cache = Linkage.keep(1, null, Linkage.toLinkageError(e));
         } catch (LinkageError error) {
            cache = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) cache.get();
   }
   /**
    * The (Lookup, String, MethodType)Object type of the bootstrap method.
    */
   private static MethodType bootstrapType() {
      final Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
      return MethodType.methodType(Object.class, paramTypes);
   }

   /**
    * The (int, long)String type of a, which each lookup's call site must match exactly.
    */
   private static MethodType stringIntLongType() {
      final Class<?>[] paramTypes = {int.class, long.class};
      return java.lang.invoke.MethodType.methodType(String.class, paramTypes);
   }
}
