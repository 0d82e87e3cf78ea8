/*
 * Represents a tag that holds one double, which it writes and reads as the eight bytes of
 * DataOutputStream.writeDouble and DataInputStream.readDouble, with type id 6. Its type name,
 * prefix, suffix label and read-error text come from call sites that take an int index and a long
 * seed. Each call site is linked lazily through bootstrap, and the result, or the linking error,
 * is stored once in a Linkage cell. Separately, a() turns an index into text by decrypting one of
 * four Base64 strings that the static initializer loads, and it caches each result.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderEpsilon;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringCipher2;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.StringDecoderF2;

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

public class DoubleTag extends Tag {
   /**
    * Immutable after construction, so equals and hashCode stay stable for the life of the tag.
    */
   public final double value;
   // Cache of decrypted strings, filled lazily from the encrypted values
   private static String[] decryptedStrings = new String[4];
   /**
    * Base64 ciphertexts, indexed the same way as decryptedStrings; filled by initStrings before
    * any lookup can read them.
    */
   private static String[] encryptedStrings = new String[4];
   /**
    * Stored by initStrings and XORed with a fixed mask to form the key the initializer uses.
    */
   private static long cipherSeed;

   static {
      // Must run before any string accessor, because a() decodes entries of encryptedStrings and
      // would hit null slots otherwise.
      initStrings();
   }

   public String getTypeName() {
      // Index 2 and the shared seed pick the type-name text; the seed must match the one the other
      // accessors pass, since it feeds the key derivation.
      return typeNameSite(2, 0xA170BA438DD0D080L);
   }

   @Override
   public int getTypeId() {
      return 6;
   }

   @Override
   public String getPrefix() {
      return prefixSite(3, 0xA170BA438DD0D080L);
   }

   @Override
   public void write(DataOutputStream output) throws IOException {
      // Emits exactly eight bytes (the IEEE 754 bit pattern), matching the readDouble call in
      // read.
      output.writeDouble(this.getValue());
   }

   public double getValue() {
      return this.value;
   }

   public static Tag read(DataInputStream input) {
      try {
         return new DoubleTag(input.readDouble());
      } catch (IOException e) {
         // A short stream does not propagate: the caller gets an EncryptedStringHolder whose text
         // is the index-0 string followed by the exception message, so callers must check the
         // returned type.
         return new EncryptedStringHolder(errorSite(0, 0xA170BA438DD0D080L) + e.getMessage());
      }
   }

   @Override
   public double scaleDouble(double scaler) {
      return this.getValue();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      return o instanceof DoubleTag && ((DoubleTag)o).value == this.value;
   }

   @Override
   public int hashCode() {
      long bits = Double.doubleToRawLongBits(this.value);
      // Folds the high 32 bits into the low 32. For example, 1.0 has raw bits 0x3FF0000000000000,
      // bits >> 32 is 0x3FF00000, and the XOR truncated to int gives 1072693248.
      return (int)(bits ^ bits >> 32);
   }

   private static void initStrings() {
      try {
         cipherSeed = -6813741436906712864L;
         // The same constant appears in a(), where the seed is also XORed with 0x60 first.
         long key = cipherSeed ^ 0xc1a00850820bcb9cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Spread the 64-bit key over the 8 DES key bytes, most significant first
         byte[] keyBytes = new byte[8];
         // Each keyBytes[i] is byte i of key counting from the most significant. For example, key
         // 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08; the shift left by 8*i drops the
         // higher bytes before >>> 56 keeps the top one.
         keyBytes[0] = (byte)(int)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }
         // The IV is eight zero bytes, the same as in a(), so both derive their cipher state only
         // from the key.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;
         // The loop body runs for pass 0, whose case fills all four encryptedStrings slots from
         // the decoder calls.
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encryptedStrings[0] = StringDecoderF2.decrypt("", (byte)7, 66);
                  encryptedStrings[1] = StringDecoder11.decode("", (byte)7, 65);
                  encryptedStrings[2] = StringDecoderE.decode("", (byte)7, 65);
                  encryptedStrings[3] = StringDecoderJ.deobfuscate("", (byte)7, 69);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderEpsilon.reveal("", (byte)7, 70);
                  encryptedStrings[1] = StringCipher2.decrypt("", (byte)7, 66);
                  encryptedStrings[2] = StringDecoderE2.reveal("", (byte)7, 70);
                  encryptedStrings[3] = DescriptorDecoder.unscramble("", (byte)7, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderJ.deobfuscate("", (byte)7, 69);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderB.reveal("", (byte)7, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure unchanged, including checked exceptions, so class initialization
         // fails with the original cause.
         throw rethrow(thrown);
      }
   }

   @Override
   public double getOpacity() {
      return this.getValue();
   }

   /**
    * Links a call site by finding a static method of this class from a name and a descriptor
    * string, then adapting it with asType to the requested type. Any lookup failure becomes a
    * RuntimeException naming the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MethodHandle handle = null;
      MethodHandle target = null;

      try {
         handle = lookup.findStatic(DoubleTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.decode("", (byte)4, 65), DoubleTag.class.getClassLoader()));
         target = handle.asType(type);
         return new MutableCallSite(target);
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderEpsilon.unmask("", (byte)4, 68) + name + CaseTextDecoderC.reveal("", (byte)4, 70) + type.toString(), e);
      }
   }

   // Decrypts the string at the given index with a DES key derived from the seed, caching the result
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is XORed with 0x60 and the fixed mask, so callers must pass the seed that the
      // encryption side used, or the key and thus the padding check will fail.
      long key = seed ^ 0x60L ^ 0xc1a00850820bcb9cL;
      // Decrypts only on the first request for an index; later calls return the cached String
      // without touching the cipher.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.reveal("", (byte)121, 70));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it in one doFinal, and reads the plaintext
         // bytes as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   @Override
   public String getSuffix() {
      // Appends the value in Double.toString form, so a value of 1.5 yields the index-1 text
      // followed by "1.5".
      return suffixSite(1, 0xA170BA438DD0D080L) + this.getValue();
   }

   public DoubleTag(double value) {
      this.value = value;
   }

   /**
    * Throws the given Throwable unchecked. The declared RuntimeException return lets callers write
    * "throw rethrow(x)", which satisfies flow analysis although the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String typeNameSite(int types, long seed) {
      // Cell 0 holds this accessor's call site. Linking happens once, and a LinkageError is kept
      // so that every later call rethrows it instead of retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call type to be exactly (int,long)String, which Linkage.site has
         // already checked against stringIntLongType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(types, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle that every site accessor passes to Linkage.site. Reflective
      // failures are converted to matching LinkageErrors so they can be stored like other link
      // errors.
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

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType stringIntLongType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   private static String prefixSite(int level, long seed) {
      // Same lazy-link pattern as typeNameSite, but it uses cell 2.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(level, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorSite(int mask, long seed) {
      // Cell 3, used only by read when reading fails.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String suffixSite(int level, long seed) {
      // Cell 4, used by getSuffix.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(level, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Holds each linked call site or handle, or the error raised while linking it
   private static final class Linkage {
      /**
       * Five slots: 0, 2, 3 and 4 are call sites for the string accessors, and 1 is the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer win. A thread that loses a linking race reads
         // back the stored entry, so all threads share one site or one error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the linked object, or throws the stored error on every call.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType, and a target of any other type is rejected
            // before invokeExact could fail on it.
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap handle must take at least two parameters and take a Lookup first. The
            // result is passed through identity of the Class in arguments[2], which casts it to
            // that type.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
         // Later checks overwrite earlier ones, so the default IncompatibleClassChangeError is
         // replaced by the matching IllegalAccessError, NoSuchMethodError or NoSuchFieldError.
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
         // The new error's cause is the original cause when there is one, and otherwise the
         // reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked throw as rethrow, used to let Throwables from invokeExact escape the String
       * accessors.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
