/*
 * Wraps an optional java.util.logging Filter and first screens each record through the filters
 * returned by ErrorReporter.getFilters(). If any of them returns true for the logger name, message
 * and parameters, the record's message is replaced with a string decrypted on demand and the
 * result comes from dropMessage; otherwise the delegate decides, with each outcome read from one
 * of the static int flags. The static initializer loads the encrypted strings, a() decrypts one by
 * index and caches it, and decryptSiteA and decryptSiteB reach a() through call sites that
 * bootstrapDecrypt links lazily and Linkage caches. Once a filter throws, bootstrapFailed (with
 * failureFlag at its initial 1) makes later calls on that instance skip the filters.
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
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only delegate, the single final instance field;
 * bootstrapFailed starts false.
 */
@RequiredArgsConstructor
public final class LogFilterWrapper implements Filter {
   /**
    * Seed passed to decryptSiteB when a matched record's message is replaced; the stored value is
    * the bit-reversal of the literal.
    */
   private static long stringSeed = Long.reverse(-3411843773431440687L);
   /**
    * Set in initStrings and XORed with the same constant that a() applies to its seed.
    */
   private static long keyBits;

   private final Filter delegate;
   /**
    * Cache of decrypted text indexed like encryptedStrings; a null slot means that entry has not
    * been decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 text filled by initStrings and decoded by a() on first use of each index.
    */
   private static String[] encryptedStrings;
   private static int keyIndex = 1;
   private static int keyMask = -1;
   /**
    * Masked with keyMask before use; with the mask at -1 the index 0 passes through unchanged.
    */
   private static int replacementIndex = 0;
   /**
    * Combined as seedA ^ seedB to form the seed for the error message text.
    */
   private static long seedA = Long.reverse(1343957433071803089L);
   private static long seedB = Long.reverse(-4467570830351532032L);
   /**
    * Sizes the argument array handed to ErrorReporter.logError, zero-length with the initial
    * value.
    */
   private static int errorArgCount = 0;
   /**
    * isLoggable reads each of its outcomes from one of these ints; some are tested with & 1,
    * others with != 0.
    */
   private static int failureFlag = 1;
   private static int failureResult = 0;
   private static int delegateReject = 0;
   private static int fallbackLoggable = 1;
   private static int dropMessage = 0;
   private static int delegateAccept = 0;
   private static int defaultLoggable = 1;
   /**
    * Shared zero-length array given to filters in place of null parameters.
    */
   private static final Object[] emptyArgs;
   /**
    * Per instance; once true, isLoggable bypasses the filter stream for that instance.
    */
   private boolean bootstrapFailed;

   static {
      // Both arrays must exist before initStrings writes into them, so they are created first.
      decryptedStrings = new String[2];
      encryptedStrings = new String[2];
      initStrings();
      emptyArgs = new Object[0];
   }

   // Resolved reflectively by name from bootstrapDecrypt.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key differs from initStrings' derivation by the extra XOR with 0x43.
      long maskedKey = seed ^ 0x43L ^ 0x1131d9ab32ede482L;
      // Decrypts only on the first request for an index; later calls return the cached string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
            factory = SecretKeyFactory.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is turned into an unchecked exception.
            throw new RuntimeException(ErrorText.decode("", (byte)35, 67));
         }

         byte[] keyBytes = new byte[8];
         // Key bytes are taken big-endian: byte 0 is the top eight bits, and for byte i the left
         // shift by i*8 followed by an unsigned shift of 56 isolates the i-th byte from the top,
         // so 0x0102030405060708 yields bytes 01 through 08.
         keyBytes[0] = (byte)((int)(maskedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(maskedKey << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, iv);
         // The stored text is Base64, so it is decoded before decryption and the plaintext is read
         // as UTF-8.
         byte[] encryptedData = Base64.getDecoder().decode(encryptedStrings[index]);
         decryptedStrings[index] = new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static void initStrings() {
      try {
         keyBits = -8405477272914664120L;
         // Same key derivation as a() but without the 0x43 term.
         long maskedKey = keyBits ^ 0x1131d9ab32ede482L;
         Cipher cipher = Cipher.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(maskedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(maskedKey << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         int count = 1;

         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  // Fills both slots from the two payload classes so a() can decrypt either index.
                  encryptedStrings[0] = FilterPayloads.decode("", (byte)30, 69);
                  encryptedStrings[1] = FilterPayloadsExtra.decode("", (byte)30, 66);
                  break;
               case 1:
                  encryptedStrings[0] = AlternatePayloads.decode("", (byte)30, 67);
                  encryptedStrings[1] = AlternatePayloadsExtra.decode("", (byte)30, 67);
                  break;
               case 2:
                  encryptedStrings[0] = ReservePayloads.decode("", (byte)30, 65);
                  break;
               default:
                  break;
               case 4:
                  encryptedStrings[0] = SparePayloads.decode("", (byte)30, 70);
            }
         }
      } catch (Throwable thrown) {
         // The throwable propagates unwrapped; because this runs during static initialization, the
         // JVM reports it as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Bootstrap for the call sites below: links them to the decryption method.
   private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up the static method named by the one-byte array, using the descriptor from
         // DescriptorText, and adapts it with asType to the site's requested type inside a
         // MutableCallSite.
         return new MutableCallSite(lookup.findStatic(LogFilterWrapper.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)93, 68),
                     LogFilterWrapper.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message joins decoded text with the site name and type, and keeps the original
         // exception as the cause.
         throw new RuntimeException(LinkErrorText.decode("", (byte)93, 68) + name
               + ErrorText.decodeDetail("", (byte)93, 68) + type.toString(), e);
      }
   }

   @Override
   public boolean isLoggable(LogRecord record) {
      // A null record, a null message, or an earlier filter failure skips the filters and goes to
      // the delegate-only branch.
      if (record != null && record.getMessage() != null && !this.bootstrapFailed) {
         Object[] args = record.getParameters();
         // noneMatch is true when no filter returns true and stops at the first filter that does.
         boolean matches = ErrorReporter.getFilters().stream().noneMatch(filter -> {
            try {
               return filter.filter(record.getLoggerName(), record.getMessage(), args == null ? emptyArgs : args);
            } catch (Throwable e) {
               // A throwing filter is logged, marks this instance as failed, and returns
               // failureResult (initially false), so it counts as not matching and the remaining
               // filters still run.
               ErrorReporter.logError(decryptSiteA(keyIndex, seedA ^ seedB), e, new Object[errorArgCount]);
               this.bootstrapFailed = failureFlag != 0;
               return failureResult != 0;
            }
         });
         if (matches) {
            // A null delegate counts as accepting; with the initial values a rejecting delegate
            // gives false and anything else gives true.
            return this.delegate != null && !this.delegate.isLoggable(record) ? (delegateReject & 1) != 0 : (fallbackLoggable & 1) != 0;
         } else {
            // On a match the message is overwritten and the delegate is never consulted; with
            // dropMessage at 0 the record is rejected.
            record.setMessage(decryptSiteB(replacementIndex & keyMask, stringSeed));
            return dropMessage != 0;
         }
      } else {
         // The same decision as the no-match branch, but read from delegateAccept and
         // defaultLoggable.
         return this.delegate != null && !this.delegate.isLoggable(record) ? (delegateAccept & 1) != 0 : (defaultLoggable & 1) != 0;
      }
   }

   /**
    * Erasure makes the cast to T unchecked, so any throwable, checked or not, leaves without
    * wrapping; the return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decryptSiteA(int index, long seed) {
      // Cell 0 caches the call site for this method, cell 1 the bootstrap handle, and cell 2
      // decryptSiteB's site.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Runs the bootstrap with a lookup, an empty name and (int,long)String; a LinkageError
            // is stored too, so every later call rethrows it.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int,long)String type, which the argument types and the
         // String cast supply; any mismatch throws WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // Rethrows unwrapped, so checked exceptions from a() reach the caller unchanged.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                        .findStatic(LogFilterWrapper.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted to a LinkageError so it can be cached like the
            // other failures.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * (Lookup, String, MethodType)Object, the signature of bootstrapDecrypt.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long)String, the signature of a() and the exact type used by invokeExact.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSiteB(int index, long seed) {
      // A separate cell from decryptSiteA, so each site links and fails independently.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, each cached together with any linkage failure.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first entry stored; a thread that loses the race gets the
       * winner's entry back.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A failed link throws the same cached error on each access instead of retrying.
            throw error;
         }
         return value;
      }

      /**
       * The arguments are lookup, name and type; the result must be a CallSite whose target type
       * equals arguments[2]. Errors pass through and other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            // The bootstrap needs at least two parameters with a Lookup first; its result goes
            // through an identity handle of class arguments[2], which casts it to that type.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError for anything else.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // The cause is the original cause when present, otherwise the reflective exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
