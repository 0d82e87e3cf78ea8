/*
 * Reads a gzip-compressed NBT file named by the first command-line argument, parses its root tag
 * with NBTReader and prints the entry's description; with no arguments it prints two stored
 * strings to standard error instead. Those strings are kept in encrypted form, filled into
 * encryptedStrings by the static initializer, and decrypted on demand by a(), which caches each
 * result in decryptedStrings. main reaches a() through linkDecryptA and linkDecryptB, which build
 * a MutableCallSite via bootstrap and cache it, or the linkage error, in Linkage.cells so each
 * site is linked once and reused.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.StringDecoderF4;
import com.prisarel.antibot.ConfigStringDecoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
   private static long secondKeySeed;
   private static int encryptedCount;
   private static long firstKey;
   private static int firstIndexMask;
   /**
    * Evaluates to 0, since every shift of 0 is 0, so the file path is always args[0].
    */
   private static int fileArgIndex = (0 >>> 22 | 0 << ~22 + 1) & ~0;
   private static long cipherSeed;
   private static int cacheSize;
   private static long secondKeyMask;
   private static int secondIndex;
   private static String[] encryptedStrings;
   /**
    * Integer.reverse(0) is 0; combined with the all-ones mask below, the first string index is 0.
    */
   private static int firstIndexBits = Integer.reverse(0);
   private static String[] decryptedStrings;

   static {
      // Java masks int shift counts to five bits, so 113 acts as 17 and -113 as 15; -1>>>17 is
      // 0x7FFF and -1<<15 is 0xFFFF8000, which OR to -1, all bits set.
      firstIndexMask = -1 >>> 113 | -1 << -113;
      firstKey = Long.reverse(6638578657421345518L);
      // Shift counts reduce to 6 and 26: 64>>>6 is 1 and 64<<26 overflows to 0, so the second
      // string index is 1.
      secondIndex = (64 >>> 230 | 64 << -230) & ~0;
      secondKeySeed = Long.reverse(-5322981952874691858L);
      secondKeyMask = Long.reverse(-1585267068834414592L);
      // Integer.reverse moves bit 30 to bit 1, so both arrays get length 2, one slot for each of
      // indices 0 and 1.
      cacheSize = Integer.reverse(1073741824);
      encryptedCount = Integer.reverse(1073741824);
      // Both arrays must exist before loadEncryptedStrings runs and before any call to a(), which
      // indexes them with the same index.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      loadEncryptedStrings();
   }

   // Bootstrap for the call sites below: links them to the string decryptor "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts a's handle to the requested type; Linkage.site later rejects the result
         // unless that type equals (int, long)String.
         return new MutableCallSite(lookup.findStatic(DumpNBT.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderG.decode("", (byte)80, 70),
                     DumpNBT.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or descriptor failure is wrapped with the requested name and type in the
         // message, so linking fails at once with a RuntimeException.
         throw new RuntimeException(StringDecoderF.decrypt("", (byte)80, 67) + name
               + StringDecoderD3.deobfuscate("", (byte)80, 66) + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming seed is mixed with two fixed constants; the XOR with the second constant also
      // appears in loadEncryptedStrings.
      long key = keySeed ^ 0x57L ^ 0x2b788d74ed4ecee4L;
      // A null slot means not yet decrypted; later calls with the same index skip the cipher setup
      // and return the cached string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Lookup failures become an unchecked exception, and the original cause is not
            // attached.
            throw new RuntimeException(StringDecoderD2.decrypt("", (byte)28, 67));
         }

         // Big-endian bytes of the key make up the DES key.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            // Shifting left by 8*i then right by 56 isolates byte i counting from the most
            // significant; key 0x0102030405060708 yields bytes 01, 02, up to 08.
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, initialized with an eight-byte IV of zeros.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Stored strings are Base64 text: decoded to bytes, decrypted, and the plaintext read as
         // UTF-8 before being cached.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static void loadEncryptedStrings() {
      try {
         // Sets cipherSeed as a side effect; the key bytes are then laid out big-endian exactly as
         // in a().
         cipherSeed = 8593827428892083309L;
         long key = cipherSeed ^ 0x2b788d74ed4ecee4L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With rounds at 1 the loop body runs once, for round 0, so only the case 0 branch fills
         // the array.
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // Slots 0 and 1 match the indices main later passes to a() through the two call
                  // sites.
                  encryptedStrings[0] = ConfigStringDecoder.deobfuscate("", (byte)47, 66);
                  encryptedStrings[1] = StringDecoderF4.decrypt("", (byte)47, 67);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder13.unmask("", (byte)47, 69);
                  encryptedStrings[1] = StringDecoderJ.decode("", (byte)47, 70);
                  break;
               case 2:
                  encryptedStrings[0] = StringCipherB.decrypt("", (byte)47, 67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderC2.decode("", (byte)47, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked or not, leave this method without being declared or
         // wrapped here.
         throw rethrow(thrown);
      }
   }

   public static void main(String[] args) throws IOException {
      if (args.length > 0) {
         // Resources close in reverse order, data stream then gzip then file stream, even when
         // parsing throws.
         try (FileInputStream fileStream = new FileInputStream(args[fileArgIndex]);
            GZIPInputStream gzipStream = new GZIPInputStream(fileStream);
            DataInputStream dataStream = new DataInputStream(gzipStream)) {
            // NBTReader.tag reads one tag from the decompressed stream; an IOException from a
            // missing or non-gzip file propagates out of main.
            CaptchaEntry entry = NBTReader.tag(dataStream);
            System.out.println(entry.buildDescription());
         }
      } else {
         // Index is 0 & -1 = 0; both strings go to standard error, not standard output.
         System.err.println(linkDecryptA(firstIndexBits & firstIndexMask, firstKey));
         // Index 1, with the key seed formed by XOR of two static longs.
         System.err.println(linkDecryptB(DumpNBT.secondIndex, secondKeySeed ^ secondKeyMask));
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so a checked Throwable escapes without
      // a throws clause; the method never returns, and its return type lets callers write throw
      // rethrow(...).
      throw (T) thrown;
   }

   private static String linkDecryptA(int index, long key) {
      // Cell 0 holds this method's linked call site; a stored LinkageError is rethrown by get() on
      // every later call.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(linkDecrypt1_mh(), MethodHandles.lookup(), "", linkDecrypt2_mhArgs()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String shape, which the String cast and the int
         // and long arguments provide.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle linkDecrypt1_mh() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Cell 1 caches the handle to the bootstrap-shaped method, shared by linkDecryptA and
            // linkDecryptB.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "", linkDecrypt1_mhArgs()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError subtype so they are
            // cached and rethrown like JVM linking errors.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkDecrypt1_mhArgs() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      // Type (Lookup, String, MethodType)Object, the shape of bootstrap.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType linkDecrypt2_mhArgs() {
      Class<?>[] parameters = {int.class, long.class};
      // Type (int, long)String, both the shape the call site must expose and the signature of a().
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkDecryptB(int index, long key) {
      // Same as linkDecryptA but with its own cell 2, so each call site is linked and cached
      // separately.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(linkDecrypt1_mh(), MethodHandles.lookup(), "", linkDecrypt2_mhArgs()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      /**
       * One slot per cached linkage: 0 and 2 for call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result; if another thread won the race, its value
         // is returned instead of this one.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // Throws the same error instance every time, so a failed link is never retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The result must be a CallSite whose target type equals arguments[2], the requested
            // MethodType; anything else becomes an error.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            // Errors pass through unchanged, while any other Throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         } else {
            // Defaults to IncompatibleClassChangeError; the checks below replace it with the
            // subtype matching the exception kind.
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

            // The cause set is the underlying cause when present, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as DumpNBT.rethrow, used to pass failures from invokeExact
         // through unchanged.
         throw (T) thrown;
      }
   }
}
