/*
 * Holds Base64 string helpers and a table of strings that a decrypts with DES on first use and
 * caches. encrypt and decrypt turn strings to and from Base64 of their bytes; on null input they,
 * like base64Encode on null and base64Decode on failure, build their exception text through one of
 * four messageFor methods. Each of those links a call site once through bootstrapHandle, keeps it
 * in a Linkage cell, then invokes its (int, long) to String target. The static block must run
 * first: it sets the numeric fields, sizes both string arrays and fills the encrypted slots that a
 * reads.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only static members; the static block sets every field, and after that only decryptedStrings
 * changes, as a fills it in.
 */
public final class StringCipher2 {
   private static int encryptedSize;
   private static long encodeNullMask;
   private static int encryptNullCode;
   private static long decodeNullMask;
   private static int encodeNullCode;
   private static int decryptedSize;
   private static long keyMaterial;
   /**
    * Each slot holds Base64 of DES ciphertext; a reads the slot at its index, so every index
    * passed to a must be below both array lengths.
    */
   private static String[] encryptedStrings;
   private static int decodeErrorCode;
   private static long encryptNullKey;
   private static int encryptNullMask;
   private static long decodeNullKey;
   /**
    * Caches plaintext by the same index as encryptedStrings; a null slot means that index has not
    * been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int decryptNullCode;
   private static int decryptNullMask;
   private static long decryptNullKey;
   private static long encodeNullKey;

   /**
    * Reverses encrypt's Base64 step: the UTF-8 bytes of text go through base64Decode, so malformed
    * Base64 surfaces as the RuntimeException thrown there.
    */
   public static String decrypt(String text) {
      if (text == null) {
         // The code is masked with decryptNullMask before the call, whereas base64Encode XORs its
         // mask into the key instead.
         throw new IllegalArgumentException(messageForDecrypt(decryptNullCode & decryptNullMask, decryptNullKey));
      } else {
         byte[] decoded = base64Decode(text.getBytes(StandardCharsets.UTF_8));
         return new String(decoded);
      }
   }

   /**
    * Base64 of the UTF-8 bytes, so "hi" (bytes 0x68, 0x69) gives "aGk=".
    */
   public static String encrypt(String text) {
      if (text == null) {
         throw new IllegalArgumentException(messageForEncrypt(encryptNullCode & encryptNullMask, encryptNullKey));
      } else {
         return base64Encode(text.getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * Its parameters match bootstrapType; it wraps a static method of this class in a
    * MutableCallSite adapted by asType to the requested type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(StringCipher2.class, new String(new byte[]{'\u0061'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decode("", (byte)2, 65), StringCipher2.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message includes the requested name and type, so a failed link can be traced to its
         // call.
         throw new RuntimeException(BootstrapErrorSuffix.decode("", (byte)2, 70) + name + MethodNameStrings.decode("", (byte)2, 69) + type.toString(), e);
      }
   }

   private static void initEncryptedStrings() {
      try {
         keyMaterial = 3633585779499258879L;
         // XORed with the same constant a applies to its own input.
         long key = keyMaterial ^ 0x3206f576560dd6f0L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         // Spread the long over the 8 DES key bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         KeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         AlgorithmParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is the eight-byte length of a DES block.
         cipher.init(2, secretKey, iv);
         int chunkCount = 1;

         // With chunkCount at 1 only case 0 runs, writing slots 0 to 3, so encryptedStrings needs
         // at least four entries.
         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            switch(chunk) {
            case 0:
               encryptedStrings[0] = ByteStringDecoder.decode("", (byte)99, 68);
               encryptedStrings[1] = ByteStringDecoder.decodeAlternate("", (byte)99, 69);
               encryptedStrings[2] = ErrorFactory.decode("", (byte)99, 66);
               encryptedStrings[3] = CaptchaLogStringDecoder.decode("", (byte)99, 66);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderE.decode("", (byte)99, 69);
               encryptedStrings[1] = DetailMessageDecoder.decode("", (byte)99, 70);
               encryptedStrings[2] = StringDecoderK.decode("", (byte)99, 69);
               encryptedStrings[3] = StringDecoder14.decode("", (byte)99, 65);
               break;
            case 2:
               encryptedStrings[0] = FailureTextDecoder.decode("", (byte)99, 70);
               break;
            case 3:
            default:
               break;
            case 4:
               encryptedStrings[0] = StringDecoder06.decode("", (byte)99, 69);
            }
         }

      } catch (Throwable thrown) {
         // Checked crypto exceptions pass through unwrapped; thrown from the static block they
         // reach callers as ExceptionInInitializerError, or unchanged if they are Errors.
         throw rethrow(thrown);
      }
   }

   public static String base64Encode(byte[] data) {
      if (data == null) {
         // Here the mask is XORed into the key, unlike decrypt, which masks the code.
         throw new IllegalArgumentException(messageForBase64Encode(encodeNullCode, encodeNullKey ^ encodeNullMask));
      } else {
         // The basic encoder pads with "=" and inserts no line breaks.
         byte[] encoded = Base64.getEncoder().encode(data);
         return new String(encoded);
      }
   }

   public static byte[] base64Decode(byte[] data) {
      try {
         // The basic decoder rejects any character outside the alphabet, line breaks included,
         // with IllegalArgumentException, which the catch wraps with a built message and the
         // original as cause.
         return Base64.getDecoder().decode(data);
      } catch (Exception e) {
         throw new RuntimeException(messageForBase64Decode(decodeErrorCode, decodeNullKey ^ decodeNullMask), e);
      }
   }

   // Looked up by its name "a" from bootstrap, so the name has to stay
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixed = seed ^ 12L;
      // The key is seed XOR 12 XOR the shared constant; the whole 64-bit value is spread over
      // eight key bytes below.
      long key = mixed ^ 0x3206f576560dd6f0L;
      // Decrypts only on the first call for an index; later calls return the cached text and
      // ignore seed entirely.
      if (decryptedStrings[index] == null) {
         SecretKeyFactory keyFactory;
         Cipher cipher;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The cause is dropped, so only this message tells that the cipher or key factory
            // lookup failed.
            throw new RuntimeException(DebugTextDecoder.decode("", (byte)80, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            // For key 0x0102030405060708 and position 1, shifting left 8 gives 0x0203040506070800,
            // and the unsigned shift by 56 leaves 0x02, so the bytes run 01 to 08.
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         KeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         AlgorithmParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 decrypts, as in initEncryptedStrings.
         cipher.init(2, secretKey, iv);
         // The stored text is Base64-decoded first, then decrypted in one doFinal; the checked
         // crypto exceptions this can raise are declared on a.
         byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
         decryptedStrings[index] = new String(plain, StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String messageForDecrypt(int code, long key) {
      // Cell 0 holds this method's linked call site or the LinkageError from linking it; once set,
      // neither is recomputed.
      StringCipher2.Linkage linked = (StringCipher2.Linkage)StringCipher2.Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Calls the bootstrap handle with a lookup, an empty name and the (int, long) to
            // String type; site checks that the result is a CallSite whose target has exactly that
            // type.
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            // keep returns whichever Linkage was stored first, so threads racing here all use the
            // same call site.
            linked = Linkage.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the static types to match (int, long) returning String exactly, hence
         // the String cast and the int and long arguments.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, or the stored LinkageError from get, without
         // wrapping.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle shared by all four message methods, so it is looked up
      // at most once per stored result.
      StringCipher2.Linkage linked = (StringCipher2.Linkage)StringCipher2.Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType type = bootstrapType();
            Object handle = lookup.findStatic(StringCipher2.class, name, type);
            linked = Linkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // failure turns the reflective exception into the matching LinkageError, which every
            // later get throws again.
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType) returning Object, the same shape as bootstrap's parameters.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long) returning String, the signature of a and of every message target.
    */
   private static MethodType messageType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String messageForEncrypt(int code, long key) {
      // Same steps as messageForDecrypt, using cell 2.
      StringCipher2.Linkage linked = (StringCipher2.Linkage)StringCipher2.Linkage.cells.get(2);
      if (linked == null) {
         try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            linked = Linkage.keep(2, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String messageForBase64Encode(int code, long key) {
      // Same steps as messageForDecrypt, using cell 3.
      StringCipher2.Linkage linked = (StringCipher2.Linkage)StringCipher2.Linkage.cells.get(3);
      if (linked == null) {
         try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            linked = Linkage.keep(3, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String messageForBase64Decode(int code, long key) {
      // Same steps as messageForDecrypt, using cell 4.
      StringCipher2.Linkage linked = (StringCipher2.Linkage)StringCipher2.Linkage.cells.get(4);
      if (linked == null) {
         try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            linked = Linkage.keep(4, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Holds one linked value or the LinkageError that linking raised; get throws the error if set,
    * else returns the value.
    */
   private static final class Linkage {
      /**
       * Five cells: 0, 2, 3 and 4 for the message call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<StringCipher2.Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StringCipher2.Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets only the first Linkage stick; the read afterwards returns
         // that one, even if another thread stored it.
         cells.compareAndSet(cell, null, new StringCipher2.Linkage(value, error));
         return (StringCipher2.Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is thrown again on every use, as the JVM does for a failed
            // invokedynamic link.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] below is the requested
            // MethodType.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through as they are; any other Throwable from the bootstrap becomes a
            // BootstrapMethodError below.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned directly rather than wrapped again.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the default; the checks below replace it, so a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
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
            return (LinkageError)error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      // Expressions of the form (x >>> n | x << -n) rotate x right by n mod 32 bits, and & ~0
      // leaves the result unchanged.
      decryptNullCode = Integer.reverse(0);
      decryptNullMask = (-1 >>> 98 | -1 << -98) & ~0;
      decryptNullKey = Long.reverse(-3473559594881993140L) ^ 0L;
      encryptNullCode = (1024 >>> 201 | 1024 << -201) & ~0;
      encryptNullMask = Integer.reverse(-1);
      encryptNullKey = Long.reverse(-3473559594881993140L);
      encodeNullCode = Integer.reverse(-1073741824);
      encodeNullKey = Long.reverse(-14795081061452212L);
      encodeNullMask = Long.reverse(3458764513820540928L);
      // ~12 + 1 is -12, so this is the same rotation form with n = 12.
      decodeErrorCode = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
      decodeNullKey = Long.reverse(-14795081061452212L);
      decodeNullMask = Long.reverse(3458764513820540928L);
      decryptedSize = (67108864 >>> 120 | 67108864 << -120) & ~0;
      encryptedSize = Integer.reverse(536870912);
      // Both arrays must exist and be long enough before initEncryptedStrings runs, since it
      // writes into encryptedStrings.
      decryptedStrings = new String[decryptedSize];
      encryptedStrings = new String[encryptedSize];
      // Must come last: it reads keyMaterial's constant and the arrays created just above.
      initEncryptedStrings();
   }
}
