/*
 * Wraps a piece of text so that converting it to a string adds a prefix and a suffix, both
 * produced by decrypting Base64 entries from a two-slot static table. The static initializer sets
 * the key halves and seeds, sizes the table and cache, and then fills the table through
 * initTables. toString derives each key by XOR and reaches the decrypting method a through a
 * lazily built MutableCallSite, using cells 0 and 2 of CallSiteLinker for the two call sites and
 * cell 1 for the shared bootstrap handle. Method a builds a DES key from the long, decrypts once
 * per index and caches the plain string.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedText implements DecodedText {
   /**
    * Set inside initTables, not in the field list, so it holds its value only after the static
    * initializer runs.
    */
   private static long cipherKey;
   private final String text;
   private static int encryptedCount;
   private static long prefixKeyLo;
   /**
    * A null entry means that index has not been decrypted yet; the size equals cacheSize, so valid
    * indexes are 0 and 1.
    */
   private static String[] decryptedCache;
   private static long prefixKeyHi;
   /**
    * Index used for the prefix; suffixSeed is 1, so the prefix and suffix read the two different
    * table entries.
    */
   private static int prefixSeed = 0;
   private static long suffixKeyLo;
   private static long suffixKeyHi;
   private static int suffixSeed;
   private static String[] encryptedStrings;
   private static int cacheSize;

   static {
       // The prefix and suffix halves get the same values, so toString passes the same XORed key
       // for both lookups and only the index differs.
       prefixKeyLo = Long.reverse(2586618288616411931L);
       prefixKeyHi = Long.reverse(-1729382256910270464L);
       suffixSeed = 1;
       suffixKeyLo = Long.reverse(2586618288616411931L);
       suffixKeyHi = Long.reverse(-1729382256910270464L);
       cacheSize = 2;
       encryptedCount = 2;
       decryptedCache = new String[cacheSize];
       encryptedStrings = new String[encryptedCount];
       initTables();
   }

   @Override
   public String getText() {
      return this.text;
   }

   // Resolved by name through makeCallSite; the decrypted value is cached per index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed again here with 23 and the fixed mask; initTables mixes its key
      // with the mask only.
      key = key ^ 23L ^ 0xa723d2637dc997f9L;

      if (decryptedCache[index] == null) {
         Cipher decryptionCipher;
         SecretKeyFactory secretKeyFactory;

         try {
            decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.decode("", (byte) 74, 65));
         }

         // Splits the long into eight key bytes, most significant first: for the key
         // 0x0102030405060708 the bytes are 01 02 03 04 05 06 07 08, since shifting left by 8*i
         // and then right by 56 isolates byte i.
         byte[] keyBytes = new byte[8];
         keyBytes[0x00] = (byte) (key >>> 0x38);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << 8 * i >>> 0x38);
         }

         SecretKey secretKey;
         secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         // The IV is eight zero bytes, matching the one initTables uses.
         decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

         byte[] decryptedBytes;
         // The stored entry is Base64-decoded before decryption; a wrong key or corrupt data
         // surfaces as the checked exceptions this method declares.
         decryptedBytes = decryptionCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));

         decryptedCache[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   EncryptedText(String text) {
      this.text = text;
   }

   private static String callPrefix(int index, long key) {
      // Cell 0 memoises either the built call site or the LinkageError from building it, so a
      // failed link is rethrown on every later call instead of being retried.
      EncryptedText.CallSiteLinker linker = EncryptedText.CallSiteLinker.cells.get(0);
      if (linker == null) {
         try {
            linker = EncryptedText.CallSiteLinker.keep(
               0,
               EncryptedText.CallSiteLinker.site(
                  lookupHandle(),
                  MethodHandles.lookup(),
                  "",
                  stringIntLongType()
               ),
               null
            );
         } catch (LinkageError error) {
            linker = EncryptedText.CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which is why the result is
         // cast to String and the arguments stay primitive.
         return (String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable unchanged without wrapping it, even checked ones this
         // method does not declare.
         throw EncryptedText.CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle lookupHandle() {
      // Cell 1 is shared by callPrefix and callSuffix, so the bootstrap handle is looked up at
      // most once per successful link.
      EncryptedText.CallSiteLinker linker = EncryptedText.CallSiteLinker.cells.get(1);
      if (linker == null) {
         try {
            linker = EncryptedText.CallSiteLinker.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     EncryptedText.class,
                     "",
                     bootstrapType()
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError so the cell can store
            // them in its error field.
            linker = EncryptedText.CallSiteLinker.keep(1, null, EncryptedText.CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linker = EncryptedText.CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linker.get();
   }

   private static MethodType bootstrapType() {
      // Matches the parameter list of makeCallSite: Lookup, name, requested MethodType, with an
      // Object return.
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType stringIntLongType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   private static String callSuffix(int index, long key) {
      // Same flow as callPrefix but memoised in cell 2, so the two call sites are built and cached
      // independently.
      EncryptedText.CallSiteLinker linker = EncryptedText.CallSiteLinker.cells.get(2);
      if (linker == null) {
         try {
            linker = EncryptedText.CallSiteLinker.keep(
               2,
               EncryptedText.CallSiteLinker.site(
                  lookupHandle(),
                  MethodHandles.lookup(),
                  "",
                  stringIntLongType()
               ),
               null
            );
         } catch (LinkageError error) {
            linker = EncryptedText.CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw EncryptedText.CallSiteLinker.pass(thrown);
      }
   }

   @Override
   public String toString() {
      // The key halves are XORed on every call; nothing here caches the result, but method a
      // caches the decrypted text by index.
      long prefixKey = prefixKeyLo ^ prefixKeyHi;
      String prefix = callPrefix(prefixSeed, prefixKey);

      long suffixKey = suffixKeyLo ^ suffixKeyHi;
      String suffix = callSuffix(suffixSeed, suffixKey);

      // Only toString adds the decrypted pieces; getText still returns the bare text.
      return prefix + this.text + suffix;
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, leaves without being declared; the
    * return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
      throw (T) e;
   }

   private static void initTables() {
      try {
         cipherKey = -2825655408381548604L;
         long key = cipherKey ^ 0xa723d2637dc997f9L;

         Cipher decryptionCipher;
         SecretKeyFactory secretKeyFactory;
         SecretKey secretKey;
         decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0x00] = (byte) (key >>> 0x38);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << 8 * i >>> 0x38);
         }

         secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

         // Only the first case runs; the others are never reached.
         int switchCount = 1;
         for (int switchIndex = 0; switchIndex < switchCount; switchIndex++) {
            switch (switchIndex) {
                case 0 -> {
                    // Fills exactly indexes 0 and 1, the ones prefixSeed and suffixSeed point at.
                    encryptedStrings[0] = PrefixData.decode("", (byte) 5, 69);
                    encryptedStrings[1] = AffixData.decodeSuffix("", (byte) 5, 65);
                }
                case 1 -> {
                    encryptedStrings[0] = FallbackPrefixData.decode("", (byte) 5, 68);
                    encryptedStrings[1] = FallbackSuffixData.decode("", (byte) 5, 65);
                }
                case 2 -> {
                    encryptedStrings[0] = SparePrefixData.decode("", (byte) 5, 67);
                }
                case 4 -> {
                    encryptedStrings[0] = AffixData.decodePrefix("", (byte) 5, 69);
                }
                default -> {
                }
            }
         }
      } catch (Throwable e) {
         // Because this runs from the static initializer, a non-Error failure reaches callers as
         // an ExceptionInInitializerError.
         throw sneakyThrow(e);
      }
   }

   private static Object makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(
            EncryptedText.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decodeDescriptor("", (byte) 97, 70), EncryptedText.class.getClassLoader())
         );
         // asType adapts the found handle to the requested type, which CallSiteLinker.site then
         // checks for exact equality.
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         // The message carries the requested name and type, with the original exception as cause.
         throw new RuntimeException(StringDecoderH.decode("", (byte) 97, 69) + name + StringDecoderG.decode("", (byte) 97, 67) + type.toString(), e);
      }
   }

   private static final class CallSiteLinker {
      /**
       * Three cells: 0 for the prefix call site, 1 for the bootstrap handle, 2 for the suffix call
       * site.
       */
      static final AtomicReferenceArray<EncryptedText.CallSiteLinker> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EncryptedText.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty cell, and the cell is read back, so threads
         // that race all use the first stored outcome.
         cells.compareAndSet(cell, null, new EncryptedText.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is rethrown as the same instance each time.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // Rejects a bootstrap result that is not a CallSite or whose target type differs from
            // the requested type in arguments[2].
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged; everything else is wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first; identity on the Class in
            // arguments[2] casts the bootstrap result to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // Starts from IncompatibleClassChangeError and is replaced by the more specific error
            // when the exception type matches one of the three checks.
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

            // Keeps the deepest known cause: the exception's own cause if it has one, otherwise
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same erasure trick as sneakyThrow, used to rethrow from the invokeExact calls.
         throw (T) thrown;
      }
   }
}
