/*
 * Runs as a timer task that logs one status line per run, unless a shared cancel flag is set, in
 * which case it cancels itself. The parts of the line come from four strings stored as Base64
 * ciphertext, each decrypted once with a DES key taken from a 64-bit value and then cached by
 * index. Each string is fetched through a lazily built call site: bootstrapHandle finds a
 * bootstrap method, CallSiteLinkage.site runs it and checks the target type, and each siteString
 * method keeps its call site, or its linkage failure, in its own slot of a shared five-slot array.
 * The static initializer sizes both string arrays and fills the encrypted one before any run can
 * happen.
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

class StatusReportTask extends TimerTask {
    /**
     * The static block gives both arrays length 4, and slot i of decryptedStrings caches the
     * plaintext of slot i of encryptedStrings.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    /**
     * The flag and the counter are shared by reference, so the code that creates the task can stop
     * it or change the count between runs, while seed stays fixed for each task.
     */
    final AtomicBoolean cancelled;
    final AtomicInteger counter;
    final long seed;
    /**
     * Evaluates to 0, because shifting zero gives zero. run passes it as the index of the first
     * string.
     */
    private static int siteIndex = (0 >>> 21 | 0 << -21) & -1;
    /**
     * Same expression as seedB, so the two fields hold the same key.
     */
    private static long seedD = Long.reverse(5923057983764192656L);
    private static int shiftJ;
    private static int keyA;
    private static long keyM;
    private static long keyN;
    private static int argCount;
    private static int cacheSize;
    private static int cacheCount;
    private static long masterKey;
    private static int sizeC;
    private static int sizeD;
    private static long seedA;
    private static long seedC;
    private static int maskG;
    private static int maskH;
    private static long seedB;

   // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is xored with 97 (97 & 127 leaves 97) and with a fixed mask. The eight bytes of
      // the result become the DES key.
      long sk = key ^ (97 & Byte.MAX_VALUE) ^ 0x5c6e72e68496bbf2L;
      // Decrypts only on the first request for an index, and later calls return the cached text.
      // The index must be 0 to 3 to fit the array.
      if (decryptedStrings[index] == null) {
          Cipher cipher;
          SecretKeyFactory factory;
          try {
              cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
              factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
          } catch (Exception e) {
              // A failed lookup of the cipher or factory becomes an unchecked exception, so
              // callers see no checked error from this step.
              throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 114, 65));
          }
          byte[] dk = new byte[8];
          dk[0] = (byte) (sk >>> 56);
          // Byte i is moved to the top and then shifted down by 56. For i = 1 this gives bits 55
          // to 48, so dk holds sk high byte first.
          for(int i = 1; i < 8; i++) {
               dk[i] = (byte) (sk << 8 * i >>> 56);
          }
          // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the same
          // text.
          cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(dk)), new IvParameterSpec(new byte[8]));
          // The stored text is Base64-decoded to bytes, decrypted, and read as UTF-8.
          decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
    }

   /**
    * Called once from the static block. It fills encryptedStrings from helper decoders.
    */
   private static void initStrings() {
        try {
            masterKey = 700998325636647979L;
            // Derived like the key in a, but without the 97 term.
            long sk = masterKey ^ 0x5c6e72e68496bbf2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] dk = new byte[8];
            dk[0] = (byte) (sk >>> 56);
            for(int i = 1; i < 8; i++) {
                dk[i] = (byte) (sk << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(dk)), new IvParameterSpec(new byte[8]));
            int max = 1;
            for(int i = 0; i < max; i++) {
                switch(i) {
                    case 0: {
                        // Case 0 fills all four slots, indices 0 to 3, which run later asks for.
                        encryptedStrings[0] = StringCipherF.reveal("", (byte) (79 & Byte.MAX_VALUE), 70 & Byte.MAX_VALUE);
                        encryptedStrings[1] = DecoderOne.decrypt("", (byte) (79 & Byte.MAX_VALUE), 66 & Byte.MAX_VALUE);
                        encryptedStrings[2] = StringDecoderSix.decrypt("", (byte) (79 & Byte.MAX_VALUE), 66 & Byte.MAX_VALUE);
                        encryptedStrings[3] = StringDecoderSix.reveal("", (byte) (79 & Byte.MAX_VALUE), 70 & Byte.MAX_VALUE);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderTwo.decode("", (byte) (79 & Byte.MAX_VALUE), 65 & Byte.MAX_VALUE);
                        encryptedStrings[1] = MessageDecoder6.unmask("", (byte) (79 & Byte.MAX_VALUE), 67 & Byte.MAX_VALUE);
                        encryptedStrings[2] = DecoderOne.reveal("", (byte) (79 & Byte.MAX_VALUE), 70 & Byte.MAX_VALUE);
                        encryptedStrings[3] = Base64Decoder.decrypt("", (byte) (79 & Byte.MAX_VALUE), 66 & Byte.MAX_VALUE);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringCipherF.unscramble("", (byte) (79 & Byte.MAX_VALUE), 68 & Byte.MAX_VALUE);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = DecoderTwelve.decode("", (byte) (79 & Byte.MAX_VALUE), 65 & Byte.MAX_VALUE);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws the original throwable unchanged, even a checked one, instead of
            // wrapping it here.
            throw rethrow(throwable);
        }
    }

   // Bootstrap that binds a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
               // Finds a static method of this class by name and descriptor, adapts it to the
               // requested type, and wraps it in a MutableCallSite.
               return new MutableCallSite(lookup.findStatic(StatusReportTask.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.resolve("", (byte) (101 & Byte.MAX_VALUE), 69), StatusReportTask.class.getClassLoader())).asType(type));
           } catch (Exception e) {
               // The message includes the requested name and type, so a failed link shows which
               // site it was.
               throw new RuntimeException(StringDecoderTwo.decode("", (byte) (101 & Byte.MAX_VALUE), 65) + name + DecoderTwelve.unmask("", (byte) (101 & Byte.MAX_VALUE), 67) + type.toString(), e);
      }
   }

   static {
      // Each (x >>> n | x << -n) rotates x right by n mod 32. For example, 52428800 = 50·2^20
      // rotated right by 20 gives 50, so sizeC is 50. In the same way sizeD, maskG, cacheSize and
      // cacheCount come out as 1, 2, 4 and 4.
      sizeC = (52428800 >>> 116 | 52428800 << -116) & -1;
      sizeD = (536870912 >>> 189 | 536870912 << -189) & -1;
      seedA = Long.reverse(-3156198865014727280L);
      seedC = Long.reverse(-8791026472627208192L);
      maskG = (128 >>> 230 | 128 << -230) & -1;
      maskH = (-1 >>> 61 | -1 << -61) & -1;
      seedB = Long.reverse(5923057983764192656L);
      // Bit reversal of 1 << 30 gives 2, and of 0xC0000000 gives 3 for keyA.
      shiftJ = Integer.reverse(1073741824);
      keyA = Integer.reverse(-1073741824);
      // keyM and keyN repeat seedA and seedC, so keyM ^ keyN equals seedA ^ seedC.
      keyM = Long.reverse(-3156198865014727280L);
      keyN = Long.reverse(-8791026472627208192L);
      argCount = (0 >>> 3 | 0 << -3) & -1;
      cacheSize = (131072 >>> 79 | 131072 << -79) & -1;
      cacheCount = (2 >>> 255 | 2 << -255) & -1;
      // The arrays must exist before initStrings writes into encryptedStrings. Called earlier, it
      // would throw a NullPointerException during class initialization.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[cacheCount];
      initStrings();
    }

   @Override
   public void run() {
      // Once the shared flag is set, the task removes itself from its timer and logs nothing more.
      if (cancelled.get()) {
          cancel();
          return;
      }
      int extraCount = counter.get();
      // The string indices trace as 0, sizeD = 1, maskG & maskH = 2 & -1 = 2, and keyA = 3.
      // argCount is 0, so the logger gets an empty argument array.
      ConsoleLogger.log(siteString0(siteIndex, seedD) + MessageFormatter.format(extraCount, seed, sizeC, siteString1(sizeD, seedA ^ seedC)) + siteString2((maskG & maskH) & -1, seedB) + MessageFormatter.formatValue(DigitCharChecker.check(extraCount, seed), shiftJ) + siteString3(keyA, keyM ^ keyN), new Object[argCount]);
   }

    StatusReportTask(AtomicBoolean cancelledFlag, AtomicInteger counterValue, long seedValue) {
        cancelled = cancelledFlag;
        counter = counterValue;
        seed = seedValue;
    }

    /**
     * Declares a return type so callers can write throw rethrow(t), but it always throws and never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable actual) throws T {
        throw (T) actual;
    }

    /**
     * Caches a linked value, or the LinkageError from linking it, so each slot is linked once and
     * then gives the same answer every time.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites of
         * siteString0 to siteString3.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // Only the first value stored in a slot is kept. A thread that loses the race gets the
            // winner's cell back.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown again on every use instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType, and the site's target must match it
                // exactly.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. Its result
                // is then cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error, IncompatibleClassChangeError by default, and its cause is set
            // to the original cause or to the exception itself.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws any throwable, even a checked one, without declaring it, and lets call sites use
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up a static method of type (Lookup, String, MethodType) returning Object, and
        // caches the handle or the failure in slot 1.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StatusReportTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteString0(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // The call site is built on first use and checked to have type (int, long)
                // returning String.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}), stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact types (int, long) returning String, so the cast to
            // String is what makes the call match the site.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String siteString1(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                // Same steps as siteString0, using slot 2.
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}), stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String siteString2(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                // Same steps as siteString0, using slot 3.
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}), stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String siteString3(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                // Same steps as siteString0, using slot 4.
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}), stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
