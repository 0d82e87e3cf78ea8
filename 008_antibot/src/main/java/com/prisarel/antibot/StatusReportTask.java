/*
 * Periodically logs a one-line status message built from a shared counter, and cancels itself once
 * a shared stop flag is set. Each run joins four fixed text pieces and two formatted values. The
 * fixed pieces come from four accessors, each of which links a MutableCallSite through the
 * bootstrap method once and then invokes its target with an (int, long) pair. The static
 * initializer has to run first: it sets the indices and keys, sizes both string arrays and fills
 * the Base64, DES-encrypted entries that method a decrypts and caches by index.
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class StatusReportTask extends TimerTask {
   static long prefixKey;
   /**
    * Shared with the code that created the task and checked at the start of every run.
    */
   final AtomicBoolean stopped;
   static int middleIndex;
   static int prefixIndex = 0 >>> 81 | 0 << ~81 + 1;
   static int valueFormat;
   static long desKey;
   /**
    * Passed with the counter snapshot to both buildProgress and decryptString, so the two
    * formatted values depend on the same seed.
    */
   final long seed;
   static long suffixKey;
   static int countLabelIndex;
   static long middleKey;
   static int countFormat;
   static long prefixKeyMask;
   /**
    * Base64 ciphertexts that initEncodedStrings writes and method a reads by index.
    */
   static String[] encodedStrings;
   static int encodedSize;
   final AtomicInteger counter;
   /**
    * Parallel plain-text cache for encodedStrings, where a null slot means that index has not been
    * decrypted yet.
    */
   static String[] decryptedCache;
   static int cacheSize;
   static int suffixIndex;
   static long countLabelKey;
   static long middleKeyMask;

   static void initEncodedStrings() {
      try {
         desKey = -431274352353325917L;
         // The DES key is desKey XORed with a fixed constant, so both values together determine
         // the key.
         long key = desKey ^ 0xd50a9f20f2de51fbL;
         Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            // Splits the long into big-endian bytes: for i = 3, key << 24 >>> 56 keeps the
            // fourth-highest byte, and keyBytes[0] is the highest byte.
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         desCipher.init(2, keyFactory.generateSecret(desKeySpec), iv);

         for(int sw = 0; sw<1; ++sw){
            switch (sw){
               case 0:
                  // Case 0 writes slots 0 to 3, so encodedSize must be at least four or this
                  // throws ArrayIndexOutOfBoundsException.
                  encodedStrings[0] = StringDecoderD2.decode("", (byte) 17, 68);
                  encodedStrings[1] = StringDecoderA.decode("", (byte) 17, 66);
                  encodedStrings[2] = StringDecoderA.decode("", (byte) 17, 66);
                  encodedStrings[3] = StringDecoder2.decodeSecondary("", (byte) 17, 69);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderN2.decode("", (byte) 17, 66);
                  encodedStrings[1] = StringDecoderD.decode("", (byte) 17, 65);
                  encodedStrings[2] = StringDecoderF3.decode("", (byte) 17, 65);
                  encodedStrings[3] = StringDecoder2.decode("", (byte) 17, 65);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderE3.decode("", (byte) 17, 65);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderN.decode("", (byte) 17, 66);
                  break;
               default:
                  break;
            }
         }
         return;
      } catch (Throwable thrown) {
         // Any throwable, checked or not, leaves through sneakyThrow unwrapped; because the static
         // initializer calls this method, a failure here aborts class initialization.
         throw sneakyThrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; linked by name from bootstrap.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key mixes the caller's seed with 9 and the same constant used in initEncodedStrings,
      // so different seeds give different DES keys.
      final long key = seed ^ 9L ^ 0xd50a9f20f2de51fbL;
      // Decryption runs only on a cache miss, and later calls with the same index return the
      // stored string without touching the cipher.
      if (decryptedCache[index] == null) {
         Cipher desCipher;
         SecretKeyFactory keyFactory;
         try {
            desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Only the cipher and factory lookups are turned into a RuntimeException; key and
            // decryption failures propagate as the declared checked exceptions.
            throw new RuntimeException(ErrorMessages.decode("", (byte)16, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         desCipher.init(2, keyFactory.generateSecret(desKeySpec), iv);
         // The entry is Base64-decoded, then decrypted, then read as UTF-8, and an index beyond
         // either array throws ArrayIndexOutOfBoundsException.
         decryptedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   @Override
   public void run() {
      // Once the flag is true, this run logs nothing and cancel removes the task from its timer,
      // so it is not run again.
      if (this.stopped.get()) {
         this.cancel();
      } else {
         // The counter is read once, so the progress text and the decimal value come from the same
         // snapshot even if another thread changes the counter meanwhile.
         int state = this.counter.get();
         // Order is prefix, progress, middle, decimal value, suffix; the prefix and middle keys
         // are XORed with their masks first, while the count-label and suffix keys are passed as
         // stored.
         Logger2.logInfo(prefixSite(prefixIndex, prefixKey ^ prefixKeyMask) + TextConstants.buildProgress(state, this.seed, countFormat, countLabelSite(countLabelIndex, countLabelKey)) + middleSite(middleIndex, middleKey ^ middleKeyMask) + TextConstants.formatDecimal(StringCipher2.decryptString(state, this.seed), valueFormat) + suffixSite(suffixIndex, suffixKey));
      }
   }

   /**
    * Keeps references to the caller's flag and counter, so the caller's later updates are seen by
    * subsequent runs.
    */
   StatusReportTask(AtomicBoolean stopped, AtomicInteger counter, long seed) {
      this.stopped = stopped;
      this.counter = counter;
      this.seed = seed;
   }

   static {
      // Long.reverse and Integer.reverse reverse the bit order, and every value is fixed once at
      // class initialization.
      prefixKey = Long.reverse(-4237187069787258785L);
      prefixKeyMask = Long.reverse(-8070450532247928832L);
      countFormat = Integer.reverse(1275068416);
      // The shift-or pattern rotates the int right by the shift count taken mod 32, because Java
      // uses only the low five bits of an int shift count.
      countLabelIndex = 2048 >>> 235 | 2048 << -235;
      countLabelKey = Long.reverse(6139106471674363999L);
      middleIndex = 134217728 >>> 26 | 134217728 << -26;
      middleKey = Long.reverse(-4237187069787258785L);
      middleKeyMask = Long.reverse(-8070450532247928832L);
      valueFormat = Integer.reverse(1073741824);
      suffixIndex = Integer.reverse(-1073741824);
      suffixKey = Long.reverse(6139106471674363999L);
      cacheSize = 1048576 >>> 242 | 1048576 << -242;
      encodedSize = Integer.reverse(536870912);
      // Both arrays must exist before initEncodedStrings writes into them, so these assignments
      // cannot move below that call.
      decryptedCache = new String[cacheSize];
      encodedStrings = new String[encodedSize];
      initEncodedStrings();
   }

   // Bootstrap that binds each call site to the string decryption method.
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the requested type; a mismatch throws
         // WrongMethodTypeException, which is caught below and reported with the site name and
         // type.
         return new MutableCallSite(lookup.findStatic(StatusReportTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 112, 66), StatusReportTask.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorPrefixDecoder.decode("", (byte) 112, 68) + name + ErrorSeparatorDecoder.decode("", (byte) 112, 70) + type.toString(), e);
      }
   }

   /**
    * The cast to T is erased, so a checked throwable is rethrown without being declared, and the
    * return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String prefixSite(int index, long key) {
      // Cell 0 holds this accessor's call site, or the LinkageError from the first failed link,
      // which get rethrows on every later call without relinking.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the target type to be exactly (int, long) String, which site already
         // checked against decryptType.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle that all four accessors share.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StatusReportTask.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted by failure into a LinkageError so that it can be
            // stored and rethrown like the other cases.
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

   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like prefixSite but uses cell 2; middleSite and suffixSite use cells 3 and 4.
    */
   private static String countLabelSite(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

   private static String middleSite(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

   private static String suffixSite(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Lazily linked call sites and method handles, one cell per use.
   private static final class CallSiteLinkage {
      /**
       * Five cells: 0, 2, 3 and 4 for the four accessors' call sites, and 1 for the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet replaces only a null cell, so when threads race, the first stored result
         // wins and every caller returns that winner, not necessarily its own.
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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
            // Errors pass through unchanged, while any other throwable from the bootstrap is
            // wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is; otherwise the exception type picks the
         // error, so a NoSuchMethodException without a cause becomes a NoSuchMethodError with the
         // same message and that exception as its cause.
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
       * Same erased-cast rethrow as sneakyThrow, used by the accessors to pass errors from the
       * call-site target through unchanged.
       */
      static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
         throw (X) thrown;
      }
   }
}
