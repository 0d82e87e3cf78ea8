/*
 * Reads text from files and streams, either as lists of lines or as single joined strings, through
 * LineReader, and holds a small table of encrypted strings that are decoded lazily. The static
 * initializer sizes the tables and calls initTables, which fills encodedTable. The joined-text
 * readers get their separator from decodeSiteA or decodeSiteB. These build a MutableCallSite once,
 * through the bootstrap handle, and store the result or its LinkageError in a CallSiteLinkage
 * cell, so later calls reuse it. The decrypt path derives an 8-byte key from a seed,
 * Base64-decodes and decrypts an entry, and memoizes the result in decodedCache.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTables {
   /**
    * Base64 ciphertexts, filled by initTables and read by index in the decrypt step.
    */
   static String[] encodedTable;
   /**
    * Assigned in initTables, which derives its key from this value.
    */
   static long stringSeedB;
   static int keyIndex = (0 >>> 159 | 0 << -159) & ~0;
   static int tableSize;
   static long stringSeedA = Long.reverse(2161727821137838080L);
   /**
    * Passed with joinSeed as the (int, long) arguments of decodeSiteA when readText needs a
    * separator.
    */
   static int joinMode;
   /**
    * keySeed XOR stringSeedA is the seed that readFileText passes to decodeSiteB along with
    * keyIndex.
    */
   static long keySeed = Long.reverse(-5134688598763657217L);
   static int cacheSize;
   /**
    * Decrypted strings by index; a null slot means that entry has not been decrypted yet.
    */
   static String[] decodedCache;
   static long joinSeed = Long.reverse(-6431725291446360065L);

   public static String readText(InputStream stream) throws IOException {
      return readText(stream, StandardCharsets.UTF_8);
   }

   @CheckReturnValue
   public static LineReader openUtf8LineReader(InputStream stream) {
      return openLineReader(stream, StandardCharsets.UTF_8);
   }

   static void initTables() {
      try {
         stringSeedB = -7443241811591907L;
         // XORs the seed with a fixed constant to form the 64-bit key; the decrypt method uses the
         // same constant.
         long key = stringSeedB ^ 0xbf676f20aef96114L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the key big-endian: byte i is (key << 8i) >>> 56, so a key of 0x0102030405060708
         // gives bytes 01 02 … 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the factory, and
         // an 8-byte IV is supplied.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               // Fills the first table slots, which the decrypt step later reads by the same
               // index.
               encodedTable[0] = StringDecryptor7.decode("", (byte)126, 68);
               encodedTable[1] = NameDecoder.decode("", (byte)126, 68);
               break;
            case 1:
               encodedTable[0] = TokenDecoder.decode("", (byte)126, 66);
               encodedTable[1] = SymbolDecoder.decode("", (byte)126, 65);
               break;
            case 2:
               encodedTable[0] = LabelDecoder.decode("", (byte)126, 68);
               break;
            case 4:
               encodedTable[0] = ValueDecoder.decode("", (byte)126, 65);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets any Throwable leave unwrapped; because this runs from the static
         // initializer, a non-Error failure surfaces as ExceptionInInitializerError when the class
         // first loads.
         throw rethrow(thrown);
      }
   }

   /**
    * The (int, long) -> String signature that decodeSiteA and decodeSiteB invoke exactly; site
    * rejects a call site whose target type differs from it.
    */
   private static MethodType decodeType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * A missing file yields an empty list, not an error. Otherwise every line is collected, the
    * reader is closed even on failure, and a failure while closing is attached as suppressed to
    * the original exception.
    */
   public static List<String> readLines(File file, Charset charset) throws IOException {
      ArrayList lines = new ArrayList();
      if (file.exists()) {
         LineReader reader = openFileLineReaderWithCharset(file, charset);
         Throwable failure = null;

         try {
            String line;
            while((line = reader.readLine()) != null) {
               lines.add(line);
            }
         } catch (Throwable thrown) {
            failure = thrown;
            // Rethrows the original so the finally block can still close the reader and attach any
            // close failure to it.
            throw thrown;
         } finally {
            if (reader != null) {
               if (failure != null) {
                  try {
                     reader.close();
                  } catch (Throwable closeFailure) {
                     failure.addSuppressed(closeFailure);
                  }
               } else {
                  reader.close();
               }
            }

         }
      }

      return lines;
   }

   public static String readText(InputStream stream, Charset charset) throws IOException {
      List lines = readLines(stream, charset);
      // The separator comes from the call site in cell 0; String.join of an empty list returns an
      // empty string.
      String separator = decodeSiteA(joinMode, joinSeed);
      return String.join(separator, lines);
   }

   // Looked up by name from bootstrap; decrypts a table entry once and caches it.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Key derivation mirrors initTables, except that the seed is also XORed with 120 before the
      // shared constant.
      long key = seed ^ 120L ^ 0xbf676f20aef96114L;
      // Decrypts only on the first request for an index, then serves the cached string. An index
      // beyond either array throws ArrayIndexOutOfBoundsException.
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory becomes an unchecked RuntimeException
            // with a decoded message.
            throw new RuntimeException(StringDecoderB3.decode("", (byte)64, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the plaintext bytes as UTF-8.
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   @CheckReturnValue
   public static LineReader openLineReader(InputStream stream, Charset charset) {
      return new LineReader(stream, charset);
   }

   public static List<String> readLines(File file) throws IOException {
      return readLines(file, StandardCharsets.UTF_8);
   }

   public static String readText(File file) throws IOException {
      return readFileText(file, StandardCharsets.UTF_8);
   }

   /**
    * Runs through CallSiteLinkage.site with (lookup, name, type). It finds a static method of this
    * class by a name and descriptor it builds, adapts that method to the requested type with
    * asType, and wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose
    * message includes the requested name and type.
    */
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(StringTables.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptor7.decode("", (byte)74, 68), StringTables.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(DescriptorDecoder.decode("", (byte)74, 65) + name + StringDecoderB.decode("", (byte)74, 69) + type.toString(), e);
      }
   }

   public static String readFileText(File file, Charset charset) throws IOException {
      List lines = readLines(file, charset);
      // Same joining as readText, except the separator comes from the cell 2 call site.
      String separator = decodeSiteB(keyIndex, keySeed ^ stringSeedA);
      return String.join(separator, lines);
   }

   /**
    * Looks up, once, a static handle with bootstrapType's signature and caches it in cell 1. A
    * reflective failure is turned into a LinkageError by failure() and stored, so every later call
    * rethrows that same error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodType type = bootstrapType();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = CallSiteLinkage.keep(1, lookup.findStatic(StringTables.class, "", type), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   @CheckReturnValue
   public static LineReader openFileLineReader(File file) {
      return openFileLineReaderWithCharset(file, StandardCharsets.UTF_8);
   }

   /**
    * Uses the same close-and-suppress pattern as the File overload, but with no existence check.
    */
   public static List<String> readLines(InputStream stream, Charset charset) throws IOException {
      ArrayList lines = new ArrayList();
      LineReader reader = openLineReader(stream, charset);
      Throwable failure = null;

      try {
         String line;
         while((line = reader.readLine()) != null) {
            lines.add(line);
         }
      } catch (Throwable thrown) {
         failure = thrown;
         throw thrown;
      } finally {
         if (reader != null) {
            if (failure != null) {
               try {
                  reader.close();
               } catch (Throwable closeFailure) {
                  failure.addSuppressed(closeFailure);
               }
            } else {
               reader.close();
            }
         }

      }

      return lines;
   }

   @CheckReturnValue
   public static LineReader openFileLineReaderWithCharset(File file, Charset charset) {
      try {
         FileInputStream stream = new FileInputStream(file);
         return openLineReader(stream, charset);
      } catch (FileNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   static {
      joinMode = Integer.reverse(Integer.MIN_VALUE);
      cacheSize = (4096 >>> 203 | 4096 << ~203 + 1) & ~0;
      tableSize = Integer.reverse(1073741824);
      // Both arrays must exist before initTables writes into encodedTable, so the allocations come
      // before the call.
      decodedCache = new String[cacheSize];
      encodedTable = new String[tableSize];
      initTables();
   }

   public static List<String> readLinesFromStream(InputStream stream) throws IOException {
      return readLines(stream, StandardCharsets.UTF_8);
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged; the
    * RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Lazily linked call site returning a decoded table string.
   private static String decodeSiteA(int mode, long seed) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      // On first use, links cell 0 by running the bootstrap handle through site; a LinkageError is
      // stored in its place, so later calls rethrow it.
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the static call type to be exactly (int, long) -> String, hence the
         // cast; any throwable from the target passes through unwrapped via pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(mode, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same linking as decodeSiteA but cached in cell 2, so the two sites share the cell 1 bootstrap
    * handle while keeping separate call sites.
    */
   private static String decodeSiteB(int mode, long seed) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(mode, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Records one outcome per cell, either a linked value or the LinkageError that stopped linking.
    * cells has three slots: 0 and 2 for the two call sites and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinkage {
      final Object value;
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first writer wins the compareAndSet; a losing thread drops its object and
         // returns the stored one, so racing threads all share one outcome.
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      /**
       * A stored error is rethrown on every access, so a failed link never retries.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals arguments[2], the requested type. Errors propagate unchanged, and any other
       * throwable is wrapped in BootstrapMethodError.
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
            // Requires at least two parameters with a Lookup first, as a bootstrap method has.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object returnType = arguments[2];
               // Invokes the bootstrap, then passes the result through an identity handle of the
               // class in arguments[2], which converts it as invoke would for that type.
               return MethodHandles.identity((Class<?>)returnType).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
       * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
       * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
       * becomes IncompatibleClassChangeError, each keeping the message.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object created = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               created = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               created = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               created = new NoSuchFieldError(thrown.getMessage());
            }

            LinkageError error = (LinkageError)created;
            // Chains the underlying cause when there is one, else the reflective exception itself;
            // the new error has no cause yet, so initCause succeeds.
            Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            error.initCause(cause);
            return error;
         }
      }

      /**
       * Like rethrow, throws any Throwable unchanged through an erased cast.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
