/*
 * Holds one double as a tag, reads and writes it as eight big-endian bytes, and returns it through
 * several accessor overrides. The error prefix, type names and value label are kept as Base64 DES
 * ciphertext in a static table, which the static initializer fills before any lookup. Each text
 * getter calls a link method that resolves a call site on first use and then invokes it with an
 * index and a key; its target decrypts that entry and caches the result. The nested Linkage class
 * holds the link results in five shared atomic cells, so each cell is stored once and a stored
 * linkage error is rethrown on every later use.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.MessageDecoder;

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

public class DoubleTag extends NbtTag {

   /**
    * Final, so a tag's value never changes after construction and its hash stays stable.
    */
   public final double value;

   public DoubleTag(double value) {
      this.value = value;
   }

   /**
    * readDouble consumes exactly eight bytes; a short stream raises EOFException, which is an
    * IOException. On any IOException this returns an ErrorPacket instead of throwing, so callers
    * must check the type of the returned tag. The packet's message is a decrypted prefix followed
    * by the exception message.
    */
   public static NbtTag read(DataInputStream stream) {
      try {
         return new DoubleTag(stream.readDouble());
      } catch (IOException e) {
         return new ErrorPacket(linkDecodeError(typeOffset, seedA ^ seedB) + e.getMessage());
      }
   }

   @Override
   public int typeId() {
      // Read from a static field, so every instance reports the same id.
      return typeId;
   }

   public double getDouble() {
      return this.value;
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // writeDouble emits the raw long bits as eight big-endian bytes, the same layout read
      // consumes.
      stream.writeDouble(this.getDouble());
   }

   @Override
   public double asDouble(double defaultValue) {
      return this.getDouble();
   }

   @Override
   public boolean equals(Object o) {
      // The first branch is taken when the references are the same or the other object is a
      // DoubleTag with a value that is not != this one. That branch returns the low bit of
      // equalsFlag; every other case returns the low bit of hashFlag. Because primitive != is
      // used, NaN never matches another instance, while 0.0 and -0.0 do.
      return this != o && (!(o instanceof DoubleTag) || ((DoubleTag)o).value != this.value) ? (hashFlag & 1) != 0 : (equalsFlag & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Uses raw bits, so NaNs with different payloads hash differently; the XOR with a shifted
      // copy folds high bits into the low 32.
      long l = Double.doubleToRawLongBits(value);
      return (int)(l >> shiftBits ^ l);
   }

   @Override
   public double getDoubleValue() {
      return this.getDouble();
   }

   /**
    * Passed as the table index by read's error path; the two seeds below are XORed at that call to
    * form the key.
    */
   private static int typeOffset = Integer.rotateRight(0, 32);

   private static long seedA = Long.reverse(-7155464214214533572L);

   private static long seedB = Long.reverse(6341068275337658368L);

   @Override
   public String getTypeName() {
      return linkTypeName(nameKeyHigh, nameKey);
   }

   @Override
   public String getValueText() {
      // The decrypted label is concatenated with Double.toString of the value.
      return linkValueText(maskA, keyA ^ keyB) + this.getDouble();
   }

   private static int maskA = Integer.rotateRight(4096, 12);

   private static long keyA = Long.reverse(-7155464214214533572L);

   private static long keyB = Long.reverse(6341068275337658368L);

   public String getTypeName2() {
      return linkTypeName2(nameMask, keyC ^ keyD);
   }

   private static int nameMask = Integer.rotateRight(4096, 75) & ~0;

   private static long keyC = Long.reverse(-7155464214214533572L);

   private static long keyD = Long.reverse(6341068275337658368L);
   private static int nameKeyHigh = Integer.reverse(-1073741824);
   private static long nameKey = Long.reverse(-4273160452697416132L);
   private static int typeId = Integer.reverse(1610612736);
   private static int equalsFlag = Integer.rotateRight(134217728, 59);
   private static int hashFlag = Integer.rotateRight(0, 30) & ~0;
   private static int shiftBits = Integer.rotateRight(1073741824, 217);
   private static int cacheSize = Integer.rotateRight(33554432, 151) & ~0;
   private static int encodedSize = Integer.reverse(536870912);
   /**
    * Cache of decrypted text, indexed like encodedStrings8; a null entry means that index has not
    * been decrypted yet.
    */
   private static String[] decodedStrings6 = new String[cacheSize];
   private static String[] encodedStrings8 = new String[encodedSize];
   /**
    * Set in initStrings; every key derivation XORs a value with the same constant.
    */
   private static long cipherKey;

   /**
    * Runs from the static initializer, so the encoded table is filled before any lookup can
    * decrypt. Any failure is rethrown unchecked and so fails class initialization.
    */
   private static void initStrings() {
      try {
         cipherKey = 4357405514816376121L;
         long key = cipherKey ^ 0xed0769561e423778L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Key bytes are big-endian: byte i is bits 8i..8i+7 counted from the top. For example,
         // 0x0102030405060708 gives bytes 01, 02, through 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int count = 1;

         for(int i = 0; i < count; ++i) {
            switch(i) {
            case 0:
               // In case 0, indexes 0 through 3 of the encoded table are filled.
               encodedStrings8[0] = ConfigStrings.B("", (byte)112, 66);
               encodedStrings8[1] = StringDecoderD.B("", (byte)112, 66);
               encodedStrings8[2] = StringDecoder03.F("", (byte)112, 70);
               encodedStrings8[3] = ErrorStrings.D("", (byte)112, 68);
               break;
            case 1:
               encodedStrings8[0] = StringDecoderE.C("", (byte)112, 67);
               encodedStrings8[1] = ConfigStrings.C("", (byte)112, 67);
               encodedStrings8[2] = StringDecoderC3.F("", (byte)112, 70);
               encodedStrings8[3] = StringDecoderK.B("", (byte)112, 66);
               break;
            case 2:
               encodedStrings8[0] = ErrorStrings.C("", (byte)112, 67);
            case 3:
            default:
               break;
            case 4:
               encodedStrings8[0] = StringDecoderC4.D("", (byte)112, 68);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; found by name through the call-site bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The stored key is recovered by XORing with 26 and the shared constant. The first call for
      // an index decodes Base64, decrypts, builds UTF-8 text and stores it; later calls return the
      // cached string.
      long cipherKeyValue = key ^ 26L ^ 0xed0769561e423778L;
      return decodedStrings6[index] == null ? decodedStrings6[index] = new String(makeCipher(cipherKeyValue).doFinal(Base64.getDecoder().decode(encodedStrings8[index])), StandardCharsets.UTF_8) : decodedStrings6[index];
   }

   /**
    * Builds a fresh cipher on each call, with the same big-endian key layout and zero IV as
    * initStrings. Lookup failures become a RuntimeException carrying a decrypted message.
    */
   private static Cipher makeCipher(long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
         cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
         throw new RuntimeException(CipherErrorMessages.B("", (byte)44, 66));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)((int)(key >>> 56));

      for(int i = 1; i < 8; ++i) {
         keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
      }

      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      return cipher;
   }

   /**
    * The unchecked cast lets a checked Throwable escape without being declared. The
    * RuntimeException return type lets callers write throw rethrow(x), so the compiler sees that
    * control ends.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Parses a decrypted method descriptor and finds a static method of this class with that type.
    * The method is adapted with asType to the requested site type and wrapped in a
    * MutableCallSite. On failure it throws a RuntimeException whose message includes the site name
    * and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         Class<?> owner = DoubleTag.class;
         MethodType targetType = MethodType.fromMethodDescriptorString(ErrorStrings.E("", (byte)122, 69), owner.getClassLoader());
         MethodHandle target = lookup.findStatic(owner, new String(new byte[]{97}, StandardCharsets.UTF_8), targetType);
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageDecoder.E("", (byte)122, 69) + name + ErrorMessageDecoder.D("", (byte)122, 68) + type.toString(), e);
      }
   }

   /**
    * Uses cell 0. The first call links the site through bootstrapHandle. A LinkageError is stored
    * instead of the site, so every later call rethrows the same error. invokeExact requires the
    * exact (int, long) to String type, and Linkage.site checks that type.
    */
   private static String linkTypeName(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 1 and is shared by all four link methods. A reflective failure is converted by
    * Linkage.failure before it is stored.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DoubleTag.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Must match the bootstrap signature (Lookup, String, MethodType) returning Object, or the
    * findStatic lookup fails.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Matches the (int, long) arguments and String result used by every invokeExact call in the
    * link methods.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as linkTypeName, but uses cell 2; called from read's error path.
    */
   private static String linkDecodeError(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 3; called from getValueText.
    */
   private static String linkValueText(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 4; called from getTypeName2.
    */
   private static String linkTypeName2(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   static {
      initStrings();
   }

   /**
    * An immutable link result holding either a value or the LinkageError to rethrow.
    */
   private static final class Linkage {

      final Object value;
      final LinkageError error;
      /**
       * Cell 1 holds the bootstrap handle, and cells 0, 2, 3 and 4 hold one call site per link
       * method.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs a result only in an empty cell, and the method returns whatever
         // the cell holds. Threads that race therefore all use the first stored result, whether a
         // value or an error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Rejects a result that is not a CallSite, or whose target type differs from arguments[2]
       * (the requested MethodType). Errors pass through unchanged; other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup. The bootstrap's
       * result is passed through an identity handle for the class in arguments[2], so a result of
       * the wrong type fails there.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * If the cause is already a LinkageError, it is returned. Otherwise the exception maps to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for any other kind. The new error's cause is set to the
       * original cause if there is one, otherwise to the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

      /**
       * Same unchecked-cast rethrow as rethrow, so a call site's checked exceptions reach the
       * caller unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
