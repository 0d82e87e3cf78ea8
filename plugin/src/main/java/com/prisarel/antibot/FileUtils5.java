/*
 * Provides file helpers for listing, creating, copying, extracting, base64-reading, age-checking
 * and recursively deleting files, built on buffered stream factories. Two helpers need fixed text:
 * the missing-resource message and the charset for decoding a class location. They get it from
 * linkedString0 or linkedString1, passing an index and key set in the static initializer. Each of
 * those links a call site once through CallSiteCache, whose shared array keeps successes and
 * linkage errors alike. Stream copying and resource lookup are left to StreamUtils2.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Cleanup;

public class FileUtils5 {
   /**
    * Index passed with charsetStringKey ^ charsetStringMask to linkedString1, whose result is the
    * charset getClassLocation decodes with.
    */
   private static int charsetStringIndex;
   private static long charsetStringKey;
   private static long charsetStringMask;
   /**
    * Index passed with errorStringKey ^ errorStringMask to linkedString0, whose result prefixes
    * the missing-resource message.
    */
   private static int errorStringIndex;
   private static long errorStringKey;
   private static long errorStringMask;
   /**
    * Kept from initStringTable, where it is XORed with a constant to give the 64-bit value the key
    * bytes are cut from.
    */
   private static long keySeed;
   private static String[] stringCache;
   private static String[] stringTable;

   static {
      // index and key pairs handed to the linked string sites
      charsetStringIndex = Integer.reverse(0);
      // Sites receive key ^ mask, not the key alone; the charset and error pairs hold equal
      // values, so the two calls differ only by index.
      charsetStringKey = Long.reverse(-4000802045744413201L);
      charsetStringMask = Long.reverse(1008806316530991104L);
      // Integer.reverse keeps 0 as 0 and turns Integer.MIN_VALUE, with only the top bit set, into
      // 1.
      errorStringIndex = Integer.reverse(Integer.MIN_VALUE);
      errorStringKey = Long.reverse(-4000802045744413201L);
      errorStringMask = Long.reverse(1008806316530991104L);
      stringCache = new String[2];
      stringTable = new String[2];

      try {
         initStringTable();
      } catch (GeneralSecurityException e) {
         throw CallSiteCache.pass(e);
      }
   }

   /**
    * Depth-first walk that collects non-directory entries only; directories are descended into but
    * never added. A missing path or a plain file gives an empty list, and a null from listFiles
    * counts as an empty directory.
    */
   public static List<Path> listFilesRecursive(File directory) {
      List<Path> files = new ArrayList<>();
      if (directory.exists() && directory.isDirectory()) {
         File[] f = directory.listFiles();
         if (f != null) {
            for (File file : f) {
               if (file.isDirectory()) {
                  files.addAll(listFilesRecursive(file));
               } else {
                  files.add(file.toPath());
               }
            }
         }
      }
      return files;
   }

   public static boolean createFile(File file) throws IOException {
      return createFileIfMissing(file, false);
   }

   /**
    * With overwrite false, an existing file returns true untouched. Otherwise missing parents are
    * made first; if mkdirs fails the result is false before createNewFile runs. With overwrite
    * true and the file present, createNewFile returns false and the file stays as it is.
    */
   public static boolean createFileIfMissing(File file, boolean overwrite) throws IOException {
      if (!overwrite && file.exists()) {
         return true;
      } else {
         File parent = file.getParentFile();
         if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
         } else {
            return file.createNewFile();
         }
      }
   }

   /**
    * Returns an open stream the caller must close; with no options Files.newOutputStream creates
    * the file or truncates an existing one.
    */
   @CheckReturnValue
   public static BufferedOutputStream openBufferedOutput(File file, OpenOption... options) throws IOException {
      OutputStream stream = Files.newOutputStream(file.toPath(), options);
      return new BufferedOutputStream(stream);
   }

   @CheckReturnValue
   public static BufferedInputStream openBufferedInput(File file, OpenOption... options) throws IOException {
      InputStream stream = Files.newInputStream(file.toPath(), options);
      return new BufferedInputStream(stream);
   }

   @CheckReturnValue
   public static BufferedOutputStream openBufferedOutputSized(File file, int bufferSize, OpenOption... options) throws IOException {
      OutputStream stream = Files.newOutputStream(file.toPath(), options);
      return new BufferedOutputStream(stream, bufferSize);
   }

   @CheckReturnValue
   public static BufferedInputStream openBufferedInputSized(File file, int bufferSize, OpenOption... options) throws IOException {
      InputStream stream = Files.newInputStream(file.toPath(), options);
      return new BufferedInputStream(stream, bufferSize);
   }

   public static String readFileAsBase64(File file) throws IOException {
      @Cleanup InputStream inputStream = openBufferedInput(file);
      byte[] bytes = StreamUtils2.readAllBytes(inputStream);
      return new String(Base64.getEncoder().encode(bytes));
   }

   /**
    * Only the output stream is closed here; the input stays open for the caller.
    */
   public static void copyStreamToFile(InputStream inputStream, File output) throws IOException {
      @Cleanup OutputStream outputStream = openBufferedOutput(output);
      StreamUtils2.copyStream(inputStream, outputStream);
   }

   /**
    * A missing resource throws. An existing output file passes createFile and is then truncated
    * and overwritten, so false means only that creation failed.
    */
   public static boolean extractResource(String resourcePath, File output) throws IOException {
      @Cleanup InputStream inputStream = StreamUtils2.getResourceStream(resourcePath);
      if (inputStream == null) {
         throw new IOException(linkedString0(errorStringIndex, errorStringKey ^ errorStringMask) + resourcePath);
      }

      if (!createFile(output)) {
         return false;
      }

      copyStreamToFile(inputStream, output);
      return true;
   }

   /**
    * The age must reach ms, so equal counts as older. Example: created at 10000, now 15000, ms
    * 5000 gives diff 5000 and true.
    */
   public static boolean isOlderThan(File file, long ms) throws IOException {
      BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      long creationTime = attributes.creationTime().toMillis();
      long diff = System.currentTimeMillis() - creationTime;
      return diff >= ms;
   }

   /**
    * An existing output is kept by createFile and then truncated by the output stream. Lombok
    * closes the two streams in reverse order of opening.
    */
   public static boolean copyFile(File input, File output) throws IOException {
      if (!createFile(output)) {
         return false;
      } else {
         @Cleanup InputStream inputStream = openBufferedInput(input);
         @Cleanup OutputStream outputStream = openBufferedOutput(output);
         StreamUtils2.copyStream(inputStream, outputStream);
         return true;
      }
   }

   /**
    * Takes the path of the code source URL the class was loaded from; URL paths percent-encode
    * characters, so decoding turns %20 back into a space, and URLDecoder also turns '+' into a
    * space.
    */
   public static File getClassLocation(Class<?> clazz) {
      try {
         String path = URLDecoder.decode(
            clazz.getProtectionDomain().getCodeSource().getLocation().getPath(),
            linkedString1(charsetStringIndex, charsetStringKey ^ charsetStringMask)
         );
         return new File(path);
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Children go first because File.delete fails on a non-empty directory. Only the top-level
    * result is returned; a child that stays leaves its parent non-empty, so that delete returns
    * false.
    */
   public static boolean deleteRecursively(File file) {
      if (file.isDirectory()) {
         File[] children = file.listFiles();
         if (children != null) {
            for (File child : children) {
               deleteRecursively(child);
            }
         }
      }
      return file.delete();
   }

   // Sets up the string cipher and fills the string table.
   private static void initStringTable() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
      keySeed = -602922212280607213L;
      long key = keySeed ^ 0xe74db37265ad85d3L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (19 + 50), (byte) (46 + 37),
            (byte) (32 + 15), (byte) (63 + 4), (byte) (29 + 37), (byte) (63 + 4), (byte) (17 + 30), (byte) (8 + 72),
            (byte) (47 + 28), (byte) (17 + 50), (byte) (37 + 46), (byte) (13 + 40), 80, 97, (byte) (62 + 38),
            (byte) (8 + 92), (byte) (43 + 62), (byte) (35 + 75), (byte) (13 + 90)}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (10 + 59), 83},
            StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; i++) {
         // Takes byte i, most significant first: shifting left by i*8 drops the higher bytes and
         // the unsigned shift by 56 keeps the one now on top. Example: key 0x0102030405060708 with
         // i = 2 becomes 0x0304050607080000, giving 0x03.
         keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
      byte[] iv = new byte[8];
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

      // The body runs once, with i equal to 0, so case 0 is the branch that fills both slots.
      for (int i = 0; i < 1; i++) {
         switch (i) {
            case 0:
               stringTable[0] = DecoderZeta.decode("\u00f4\u0109\u0101\u010e\u00f8\u0105\u00cc\u00d0\u0113\u00ce\u00d5\u00db", (byte) 10, 65);
               stringTable[1] = StringDecoderB2.decode(
                  "\u0104\u00ed\u00e9\u00fd\u00cb\u00c7\u00dd\u00d1\u00ec\u0112\u00df\u00d3\u00f7\u0110\u00e7\u0113\u010c\u0107\u0110\u010d\u00df\u00d3\u0100\u011a\u00f3\u0110\u0111\u0101\u00f3\u0118\u011d\u0100\u00fe\u00fc\u00f9\u010a\u012a\u0111\u0111\u012c\u00ff\u0120\u00e8\u012b\u0138\u0102\u0128\u00f2\u0112\u0118\u011a\u00fc\u00fc\u00fc\u0116\u0118\u0100\u00fd\u0117\u0132\u0115\u0101\u0107\u013e",
                  (byte) 10,
                  66
               );
               break;
            case 1:
               stringTable[0] = StringDecoderE2.decode("\u0531\u0528\u052b\u0513\u0501\u0522\u04fe\u051d\u04fd\u053b\u053f\u050e", (byte) 10, 69);
               stringTable[1] = Decoder10.decode(
                  "\u0537\u0520\u051c\u0530\u04fe\u04fa\u0510\u0504\u051f\u0545\u0512\u0506\u052a\u0543\u051a\u0546\u053f\u053a\u0543\u0540\u0512\u0506\u0533\u054d\u0526\u0543\u0544\u0534\u0526\u054b\u0550\u0533\u0531\u052f\u052c\u053d\u055d\u0544\u0544\u055f\u0532\u0553\u051b\u055e\u056b\u0535\u055b\u0525\u0545\u054b\u054d\u052f\u052f\u052a\u054f\u0535\u0536\u0530\u0566\u0562\u054f\u0544\u0570\u053d\u054c\u0578\u0552\u0560\u056f\u0579\u057b\u055e\u055b\u0543\u0561\u054e",
                  (byte) 10,
                  69
               );
               break;
            case 2:
               stringTable[0] = Decoder8.decode("\u0423\u0422\u0429\u040a\u0430\u042e\u041f\u0451\u0440\u0440\u044c\u041b", (byte) 10, 67);
               break;
            case 3:
            default:
               break;
            case 4:
               stringTable[0] = MessageDecoderF.decode("\u0107\u00d5\u0102\u010e\u00f1\u00ed\u00df\u00ca\u00e7\u00e2\u0100\u00db", (byte) 10, 65);
         }
      }
   }

   /**
    * Links call site 0 on first use, then invokes its target with (index, key) for a String.
    * Whatever cell 0 holds decides every later call: the same site is reused, or the same error is
    * rethrown.
    */
   private static String linkedString0(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            Object site = CallSiteCache.site(
               bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()
            );
            cache = CallSiteCache.keep(0, site, null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type; site already checked that the
         // target's type equals linkedStringType, so the cast matches.
         return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Resolves once, into cell 1, a handle to this class's static method c with the bootstrap type;
    * both linkedString methods share it. Lookup failures become a LinkageError via failure and are
    * cached, so each later call rethrows them.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache cache = CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            Object target = MethodHandles.lookup()
               .findStatic(FileUtils5.class, "c", bootstrapType());
            cache = CallSiteCache.keep(1, target, null);
         } catch (ReflectiveOperationException error) {
            cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType linkedStringType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same steps as linkedString0, with its own site in cell 2.
    */
   private static String linkedString1(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            Object site = CallSiteCache.site(
               bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()
            );
            cache = CallSiteCache.keep(2, site, null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * One cached entry: a value, or the LinkageError met while making it. Cells 0 and 2 hold the
    * two call sites, cell 1 the bootstrap handle.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so when two threads link at once the first
       * entry wins and both return it.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
       * target type equals args[2], the requested type. Errors pass through; any other throwable,
       * including the check exceptions below, is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bsm, Object... args) {
         try {
            Object result = bsm.invokeWithArguments(args);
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
       * Requires a Lookup first parameter and at least two parameters, then runs the handle and
       * passes its result through an identity handle for the class in args[2], which casts it to
       * that type.
       */
      static Object constant(MethodHandle bsm, Object... args) {
         try {
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause if it is already a LinkageError; otherwise builds an
       * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError when the exception type matches. The cause is the exception's own cause,
       * or the exception when it has none.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            IncompatibleClassChangeError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               result = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(exception.getMessage());
            }

            result.initCause((Throwable)(exception.getCause() == null ? exception : exception.getCause()));
            return result;
         }
      }

      /**
       * The unchecked cast to T is erased, so a checked exception is thrown as it is without being
       * declared; the RuntimeException return type lets callers write throw pass(e).
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T)exception;
      }
   }
}
