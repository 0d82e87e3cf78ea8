/*
 * Wraps javax.crypto for symmetric encryption and decryption with an initialization vector. The
 * four public methods each build their Cipher through createCipher. createCipher gets its
 * transformation name and key algorithm name at run time from an encrypted string table. Those
 * names come through linkedStringB and linkedStringC, which link a MutableCallSite once via
 * bootstrap to the caching decoder a. The static initializer sets counters and keys, sizes both
 * string arrays, fills the encoded table in loadStrings and then decodes one entry through such a
 * call site. CallSiteLinkage stores each link result or link failure in its own cell, so linking
 * happens only on first use.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher5 {
   private static int algorithmIndex;
   private static long keyLongK;
   private static int initialStringIndex;
   /**
    * Integer.reverse moves the single top bit of MIN_VALUE to bit 0, so this is 1, the value of
    * Cipher.ENCRYPT_MODE, which encryptWithPrefix uses.
    */
   private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
   private static long keyLongL;
   private static long initialStringKey;
   private static int inputOffset;
   private static long initialStringMask;
   private static final String initialString;
   private static int decodedStringCount;
   private static int levelM;
   private static long desSeed;
   /**
    * Base64 ciphertexts written by loadStrings; a decodes them lazily into decodedStrings at the
    * same index.
    */
   private static String[] encodedStrings;
   private static int encryptModeAlt;
   private static long keyLongN;
   private static int encodedStringCount;
   private static int decryptModeAlt;
   /**
    * Cache of decoded strings, where a null slot means that index has not been decoded yet.
    */
   private static String[] decodedStrings;

   // Cipher modes, offsets and string table sizes are computed at class load.
   static {
      // Both shifts of 0 give 0, so encryptWithPrefix reads its input from offset 0.
      inputOffset = 0 >>> 226 | 0 << -226;
      encryptModeAlt = Integer.reverse(Integer.MIN_VALUE);
      // 1073741824 is bit 30, which reverses to bit 1, giving 2, the value of Cipher.DECRYPT_MODE
      // used by decryptTail; encryptModeAlt above is 1.
      decryptModeAlt = Integer.reverse(1073741824);
      algorithmIndex = 0 >>> 232 | 0 << ~232 + 1;
      keyLongK = Long.reverse(8113777422207075738L);
      keyLongL = Long.reverse(-6052837899185946624L);
      // Java masks int shift counts to five bits. 64 >>> 6 is 1, and ~6 + 1 is -6, which acts as
      // 26, so 64 << 26 overflows to 0; the result is index 1.
      levelM = 64 >>> 6 | 64 << ~6 + 1;
      keyLongN = Long.reverse(-2550746495406258790L);
      // A shift of 152 acts as 24, so 0x03000000 rotates right by 24 bits to 3, and & ~0 leaves it
      // unchanged. The next line reverses 0xC0000000 to 3, so both tables hold three entries.
      decodedStringCount = (50331648 >>> 152 | 50331648 << -152) & ~0;
      encodedStringCount = Integer.reverse(-1073741824);
      // 95 acts as 31 and -95 as 1, so 1 rotates to 2. The three decoder calls therefore use slots
      // 0, 1 and 2 of the three-entry tables.
      initialStringIndex = (1 >>> 95 | 1 << -95) & ~0;
      initialStringKey = Long.reverse(8113777422207075738L);
      initialStringMask = Long.reverse(-6052837899185946624L);
      decodedStrings = new String[decodedStringCount];
      encodedStrings = new String[encodedStringCount];
      // Must run after both arrays exist and before the decode below, which reads
      // encodedStrings[2].
      loadStrings();
      // The key argument is the XOR of two fields; a uses it only to derive a DES key while the
      // slot is still empty.
      initialString = linkedInitialString(initialStringIndex, initialStringKey ^ initialStringMask);
   }

   /**
    * Expects data to begin with ivLength bytes of IV followed by ciphertext, the layout
    * encryptWithPrefix produces. The IV is copied out and the rest is decrypted in mode 2
    * (DECRYPT_MODE). Any failure, including checked crypto exceptions or data shorter than
    * ivLength, is rethrown unchanged without being declared.
    */
   public static byte[] decrypt(byte[] data, byte[] key, int ivLength) {
      try {
         byte[] iv = new byte[ivLength];
         System.arraycopy(data, 0, iv, 0, iv.length);
         return createCipher(2, key, iv).doFinal(data, iv.length, data.length - iv.length);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void loadStrings() {
      try {
         desSeed = 6459073042050423054L;
         long seedKey = desSeed ^ 0x7840f55f1c30a57eL;
         var cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] desKey = new byte[8];
         // The 64-bit seed is split big-endian: byte 0 holds bits 63 to 56. The loop shifts each
         // later byte to the top and keeps its top eight bits, so index 1 gets bits 55 to 48.
         desKey[0] = (byte)(int)(seedKey >>> 56);

         for (int index = 1; index < 8; index++) {
            desKey[index] = (byte)(int)(seedKey << index * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(
                 2,
                 keyFactory.generateSecret(new DESKeySpec(desKey)),
                 new IvParameterSpec(new byte[8])
         );
         // With stringCount at 1, only step 0 runs, which fills slots 0 to 2; cases 1, 2 and 4 are
         // not reached.
         byte stringCount = 1;

         for (int step = 0; step < stringCount; step++) {
            switch (step) {
               case 0:
                  encodedStrings[0] = StringDecoder.decode("", (byte)111, 69);
                  encodedStrings[1] = ByteStringTool.decode("", (byte)111, 66);
                  encodedStrings[2] = MessageCodec.decode("", (byte)111, 70);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoder7.decode("", (byte)111, 68);
                  encodedStrings[1] = StringDecoder05.decode("", (byte)111, 68);
                  encodedStrings[2] = StringDecoder03.decode("", (byte)111, 67);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoder15.decode("", (byte)111, 68);
                  break;
               default:
                  break;
               case 4:
                  encodedStrings[0] = StringDecoder3.decode("", (byte)111, 69);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Decrypts the whole array with an IV the caller passes in, so unlike decrypt it expects no IV
    * prefix; decryptModeAlt is 2.
    */
   public static byte[] decryptTail(byte[] data, byte[] key, byte[] iv)
           throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
           IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = createCipher(decryptModeAlt, key, iv);
      return cipher.doFinal(data);
   }

   // Links a call site to the static string decoder named "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the call-site type, so the site's target type equals
         // type, which CallSiteLinkage.site checks.
         return new MutableCallSite(
                 lookup.findStatic(
                         StringCipher5.class,
                         new String(new byte[]{97}, StandardCharsets.UTF_8),
                         MethodType.fromMethodDescriptorString(StringDecoder09.decode("", (byte)26, 67), StringCipher5.class.getClassLoader())
                 )
                         .asType(type)
         );
      } catch (Exception e) {
         // The message carries the requested name and type, and the original exception stays
         // attached as the cause.
         throw new RuntimeException(StringDecoderL.decode("", (byte)26, 70) + name + ByteStringTool.decrypt("", (byte)26, 65) + type.toString(), e);
      }
   }

   /**
    * The output is a fresh random IV followed by the ciphertext, which decrypt reads back given
    * the same ivLength. getOutputSize sizes the buffer before doFinal writes the ciphertext at
    * offset iv.length.
    */
   public static byte[] encryptWithPrefix(byte[] data, byte[] key, int ivLength)
           throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
           IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
      byte[] iv = SecureRandomSource.randomBytes(ivLength);
      Cipher cipher = createCipher(encryptMode, key, iv);
      byte[] output = new byte[iv.length + cipher.getOutputSize(data.length)];
      System.arraycopy(iv, 0, output, 0, iv.length);
      cipher.doFinal(data, inputOffset, data.length, output, iv.length);
      return output;
   }

   /**
    * Builds a new Cipher on each call and passes mode straight to Cipher.init. The transformation
    * name comes from table slot 0 and the SecretKeySpec algorithm name from slot 1.
    */
   private static Cipher createCipher(int mode, byte[] key, byte[] iv)
           throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance(linkedStringB(algorithmIndex, keyLongK ^ keyLongL));
      cipher.init(mode, new SecretKeySpec(key, linkedStringC(levelM, keyLongN)), new IvParameterSpec(iv));
      return cipher;
   }

   // Decodes the string at the given index once and caches it; looked up by name from the bootstrap method.
   private static String a(int index, long key)
           throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
           IllegalBlockSizeException {
      // The caller's key is mixed with two constants to get the DES seed; it is computed on every
      // call but used only when the slot is empty.
      long desSeedKey = key ^ 0x35L ^ 0x7840f55f1c30a57eL;
      // A null slot triggers decoding; later calls return the cached string without building a
      // cipher.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder7.decode("", (byte)18, 68));
         }

         byte[] desKey = new byte[8];
         desKey[0] = (byte)((int)(desSeedKey >>> 56));

         for (int position = 1; position < 8; position++) {
            desKey[position] = (byte)((int)(desSeedKey << position * 8 >>> 56));
         }

         cipher.init(
                 2,
                 keyFactory.generateSecret(new DESKeySpec(desKey)),
                 new IvParameterSpec(new byte[8])
         );
         // The Base64 text is decoded, DES-decrypted, read as UTF-8 and stored at the same index.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Encrypts with an IV the caller passes in and returns only the ciphertext, with no IV prefix;
    * encryptModeAlt is 1.
    */
   public static byte[] encrypt(byte[] data, byte[] key, byte[] iv)
           throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
           IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = createCipher(encryptModeAlt, key, iv);
      return cipher.doFinal(data);
   }

   /**
    * The unchecked cast lets any Throwable, checked or not, leave a method that declares none. The
    * RuntimeException return type only lets callers write throw rethrow(...), so the compiler sees
    * the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each call site is linked once through its own cell.
   private static String linkedInitialString(int index, long key) {
      // Cell 0 caches this site. When the cell is empty, the bootstrap handle is called with a
      // lookup, an empty name and the (int, long) to String type.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            // A linking failure is stored as well, so later calls rethrow the same error instead
            // of linking again.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly the (int, long) to String shape, which site ensures by
         // checking the target type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle from a static lookup on this class with the bootstrap signature;
    * failure turns reflective errors into matching LinkageErrors.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
                    MethodHandles.lookup()
                            .findStatic(StringCipher5.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as linkedInitialString, cached in cell 2; createCipher uses it for the
    * transformation name.
    */
   private static String linkedStringB(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern again, cached in cell 3; createCipher uses it for the key algorithm name.
    */
   private static String linkedStringC(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking. The four cells serve the three
    * string sites (0, 2, 3) and the bootstrap handle (1).
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result. A thread that loses the race drops its own
         // result and returns the winner's, so every caller of a cell sees one outcome.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         CallSiteLinkage kept = cells.get(cell);
         return kept;
      }

      /**
       * Rethrows a stored error on every call; otherwise returns the value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the call-site type, and the result must be a CallSite whose target has
       * exactly that type. Errors pass through unchanged, while other throwables are wrapped in
       * BootstrapMethodError.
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
            throw pass(error);
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first. arguments[2] is read
       * as the constant's Class, and the bootstrap result passes through an identity handle of
       * that type, which casts it.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class<?> constantType = (Class<?>)arguments[2];
               return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw pass(error);
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Uses the cause directly when it is already a LinkageError. Otherwise it maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
       * errors, and anything else to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error keeps the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as rethrow, used within the linkage code.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
