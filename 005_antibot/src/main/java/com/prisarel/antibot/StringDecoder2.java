/*
 * Reads text from input streams or files line by line through LineReader, either returning the
 * list of lines or joining them with a separator string that is decrypted on first use. The
 * separators live in cipherTexts, which the static initializer fills once. They are resolved
 * through two lazily linked call sites whose target Base64-decodes an entry, decrypts it with a
 * DES key derived from a long, and caches the plain text in plainTexts. Each linking outcome,
 * success or failure, is stored once per cell in CallSiteLinkage.cells, so a failure is rethrown
 * on every later call rather than retried.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder2 {
   /**
    * Decrypted strings, indexed like cipherTexts; a null entry means not yet decrypted, and a()
    * fills it on first request.
    */
   private static String[] plainTexts;
   private static int readSiteIndex;
   private static int plainCount;
   private static int cipherCount;
   private static String[] cipherTexts;
   private static long firstKey;
   private static long secondKey;
   private static int siteIndex;
   private static long readKey;
   private static long cipherKey;
   private static long mixKey;

   static {
      // Evaluates to 0: both shifts act on 0 and the mask ~0 keeps every bit, so readFileText uses
      // entry 0.
      readSiteIndex = (0 >>> 191 | 0 << ~191 + 1) & ~0;
      readKey = Long.reverse(2519144509172268340L);
      // Reversing 2^59 moves its single bit to position 4, giving 16; mixKey below gets the same
      // value.
      firstKey = Long.reverse(576460752303423488L);
      // Same argument as readKey, so readKey ^ mixKey in readFileText equals secondKey ^ firstKey
      // in readText: both call sites pass one key and differ only by index.
      secondKey = Long.reverse(2519144509172268340L);
      // Integer.reverse moves bit 31 to bit 0, giving 1, so readText uses entry 1 of the tables.
      siteIndex = Integer.reverse(-2147483648);
      // Reversing 2^30 gives 2; plainCount and, on the next line, cipherCount both become 2, so
      // valid indices are 0 and 1.
      plainCount = Integer.reverse(1073741824);
      cipherCount = Integer.reverse(1073741824);
      plainTexts = new String[plainCount];
      cipherTexts = new String[cipherCount];
      mixKey = Long.reverse(576460752303423488L);
      // Must run after the arrays above are allocated, because it writes into cipherTexts.
      initCipherTables();
   }

   public static String readText(InputStream stream, Charset charset) throws IOException {
      // Lines come back without terminators, so the joined result uses decrypted entry 1 as the
      // only separator; an empty stream gives an empty string.
      List<String> lines = readLines(stream, charset);
      // the separator is resolved through a dynamically linked call site
      return String.join(cipherSite0(siteIndex, secondKey ^ firstKey), lines);
   }

   public static List<String> readLines(InputStream stream, Charset charset) throws IOException {
      List<String> lines = new ArrayList<>();
      // Try-with-resources closes the reader even when readLine throws, and the IOException then
      // propagates to the caller.
      try (LineReader reader = openReader(stream, charset)) {
         String line;
         while ((line = reader.readLine()) != null) {
            lines.add(line);
         }
      }
      return lines;
   }

   /**
    * The caller owns the returned reader and must close it; a missing file surfaces as a
    * RuntimeException from openFileReaderWithCharset.
    */
   @CheckReturnValue
   public static LineReader openFileReader(File file) {
      return openFileReaderWithCharset(file, StandardCharsets.UTF_8);
   }

   private static void initCipherTables() {
      try {
         cipherKey = 3223848226682810180L;
         long key = cipherKey ^ 0xfc5d5209bf5215eaL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the key big-endian: byte i takes bits 63-8i down to 56-8i, so 0x0102030405060708
         // becomes {1,2,3,4,5,6,7,8}.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, iv);
         // With rounds at 1 the loop runs once and takes case 0, which fills both cipherTexts
         // entries.
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  cipherTexts[0] = StringDecoderH.decrypt("", (byte)60, 70);
                  cipherTexts[1] = Base64Decoder.decrypt("", (byte)60, 67);
                  break;
               case 1:
                  cipherTexts[0] = StringDecoderH.decode("", (byte)60, 69);
                  cipherTexts[1] = StringDecoderA2.decrypt("", (byte)60, 67);
                  break;
               case 2:
                  cipherTexts[0] = TextDecoder.decrypt("", (byte)60, 68);
                  break;
               case 4:
                  cipherTexts[0] = StringDecoder03.decrypt("", (byte)60, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, so a checked exception here surfaces as
         // ExceptionInInitializerError when the class is first used.
         throw sneakyThrow(thrown);
      }
   }

   public static List<String> readFileLines(File file, Charset charset) throws IOException {
      List<String> lines = new ArrayList<>();
      // A missing file yields an empty list instead of an error; a file that exists but cannot be
      // opened still fails in openFileReaderWithCharset.
      if (file.exists()) {
         try (LineReader reader = openFileReaderWithCharset(file, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
               lines.add(line);
            }
         }
      }

      return lines;
   }

   public static String readFileText(File file, Charset charset) throws IOException {
      List<String> lines = readFileLines(file, charset);
      // Uses entry 0 (readSiteIndex) as the separator, unlike readText, which uses entry 1.
      return String.join(cipherSite1(readSiteIndex, readKey ^ mixKey), lines);
   }

   // Bootstrap for the call sites; links them to the method named "a"
   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(StringDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.decrypt("", (byte)60, 66), StringDecoder2.class.getClassLoader()));
         // asType adapts the looked-up handle to the type the caller requests, which for the sites
         // here is (int, long)String from methodType1.
         MethodHandle adapted = target.asType(type);
         return new MutableCallSite(adapted);
      } catch (Exception e) {
         // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
         // type added to the message.
         throw new RuntimeException(DecoderTen.decrypt("", (byte)60, 68) + name + StringDecoderNine.decrypt("", (byte)60, 65) + type.toString(), e);
      }
   }

   // Looked up by name from createCallSite; decrypts and caches the string at the given index
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The callers pass secondKey ^ firstKey with firstKey at 16, so the XOR with 16 cancels it
      // before the fixed mask is applied.
      long keyValue = key ^ 16L ^ 0xfc5d5209bf5215eaL;
      // Decrypts only on the first request for an index; later calls return the cached plainTexts
      // entry, and an index outside 0..1 throws ArrayIndexOutOfBoundsException.
      if (plainTexts[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            // A fresh Cipher and key factory are built on each cache miss; failure to obtain
            // either becomes a RuntimeException with a decoded message and no cause.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringDecoderNine.decode("", (byte)17, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyValue >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(keyValue << position * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // If decryption throws, for example BadPaddingException, the entry stays null, so the
         // next call for that index tries again.
         plainTexts[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])),
            StandardCharsets.UTF_8
         );
      }

      return plainTexts[index];
   }

   /**
    * Only construction happens here; whoever receives the reader must close it.
    */
   @CheckReturnValue
   public static LineReader openReader(InputStream stream, Charset charset) {
      return new LineReader(stream, charset);
   }

   public static String readFileString(File file) throws IOException {
      return readFileText(file, StandardCharsets.UTF_8);
   }

   public static List<String> readFileLinesUtf8(File file) throws IOException {
      return readFileLines(file, StandardCharsets.UTF_8);
   }

   public static String readStreamString(InputStream stream) throws IOException {
      return readText(stream, StandardCharsets.UTF_8);
   }

   @CheckReturnValue
   public static LineReader openFileReaderWithCharset(File file, Charset charset) {
      try {
         // The FileInputStream is handed to the LineReader; FileNotFoundException becomes a
         // RuntimeException with the original as its cause.
         return openReader(new FileInputStream(file), charset);
      } catch (FileNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   public static List<String> readStreamLines(InputStream stream) throws IOException {
      return readLines(stream, StandardCharsets.UTF_8);
   }

   @CheckReturnValue
   public static LineReader openStreamReader(InputStream stream) {
      return openReader(stream, StandardCharsets.UTF_8);
   }

   /**
    * The cast to T is erased, so any Throwable is thrown as it is while callers see no checked
    * exception; the RuntimeException return type lets them write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String cipherSite0(int siteId, long textId) {
      // Cell 0 caches this site's linkage. The first call links it by running the bootstrap from
      // handle0 with a lookup, a name and the (int, long)String type; later calls reuse the stored
      // site or rethrow the stored error.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", methodType1());
            linked = CallSiteLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call to match (int, long)String exactly, which the int and long
         // arguments and the String cast provide; any throwable from the target passes through
         // unchanged via pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, textId);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle handle0() {
      // Cell 1 caches the bootstrap handle that both call sites share; once an outcome is stored,
      // success or failure, it serves every later call.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            Object handle = MethodHandles.lookup().findStatic(StringDecoder2.class, "", methodType0());
            linked = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to the matching LinkageError so they can be cached
            // and rethrown like the other linkage errors.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType methodType0() {
      // Matches createCallSite's parameters and return type, the shape of an invokedynamic
      // bootstrap method.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType methodType1() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String cipherSite1(int siteId, long textId) {
      // Same as cipherSite0 but cached in cell 2, so each site links on its own while sharing the
      // handle in cell 1.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", methodType1());
            linked = CallSiteLinkage.keep(2, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, textId);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      /**
       * Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle; a null slot means
       * not yet linked.
       */
      static final AtomicReferenceArray<StringDecoder2.CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StringDecoder2.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored outcome when threads race, and reading the cell
         // back returns that winner to every caller.
         cells.compareAndSet(cell, null, new StringDecoder2.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns value only when error is null; otherwise the stored error is thrown on each call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Expects arguments as (lookup, name, type). The result must be a CallSite whose target type
       * equals arguments[2]; otherwise a ClassCastException or WrongMethodTypeException is thrown
       * and the catch wraps it in BootstrapMethodError, while Errors pass through unwrapped.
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
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object result = bootstrap.invokeWithArguments(arguments);
               MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
               return identity.invoke(result);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned itself. Otherwise the error type
         // follows the exception class, defaulting to IncompatibleClassChangeError, so a
         // NoSuchMethodException without a cause becomes a NoSuchMethodError caused by that
         // exception.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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
      }

      /**
       * Same unchecked rethrow as sneakyThrow, used after invoking a call-site target.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
