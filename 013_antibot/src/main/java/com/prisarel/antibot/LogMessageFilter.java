/*
 * Decides whether a java.util.logging record is published by running the message, logger name and
 * parameters through each filter from Logger2, then falling back to an optional delegate Filter.
 * If a filter matches, the record's message is overwritten with a decoded replacement string and
 * the record is dropped. Those text constants are stored as Base64 DES ciphertext in
 * encodedStrings and decrypted lazily by a, which is reached only through call sites built by
 * createCallSite and cached in CallSiteLinkage.cells. The static initializer must fill
 * encodedStrings before either decode path runs.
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

public final class LogMessageFilter implements Filter {

   /**
    * The int flags below are read as booleans through bit 0 or a non-zero test; for example
    * Integer.reverse(-2147483648) moves the lone top bit to bit 0, giving 1, while
    * Integer.reverse(0) stays 0.
    */
   private static int noFilterAllowBits = Integer.reverse(-2147483648);

   private static int filterAllowBits = Integer.reverse(-2147483648);

   private static int noFilterDenyBits = Integer.reverse(0);

   private static int filterDenyBits = (0 >>> 167 | (0 << ~167 + 1)) & ~0;

   private static int replaceKey = Integer.reverse(0);

   private static long messageKeyA = Long.reverse(3271792022689157851L);

   private static long messageKeyB = Long.reverse(7638104968020361216L);

   /**
    * Integer.reverse of 2^30 gives 2^1, so the cache has two slots, matching encodedStrings.
    */
   private static int decodedCacheSize = Integer.reverse(1073741824);

   private static int suppressResult = Integer.reverse(0);

   private static int logSiteId = Integer.reverse(-2147483648);

   private static long loggerKeyA = Long.reverse(3271792022689157851L);

   private static long loggerKeyB = Long.reverse(7638104968020361216L);

   private static int errorFlagSet = Integer.reverse(-2147483648);

   private static int errorResult = (0 >>> 244 | (0 << ~244 + 1)) & ~0;

   /**
    * 33554432 is 2^25; the right shift by 24 gives 2, and the left shift by ~24+1 (that is, -24,
    * masked to 8) pushes the bit past bit 31, giving 0, so the size is 2.
    */
   private static int encodedCacheSize = (33554432 >>> 24 | (33554432 << ~24 + 1));

   private static int emptyArgsSize = Integer.reverse(0);

   private static long cipherKey;

   /**
    * These initializers run before the static block because they come first in the source, so
    * initStrings can write into encodedStrings.
    */
   private static String[] decodedCache = new String[decodedCacheSize];

   private static String[] encodedStrings = new String[encodedCacheSize];

   private static final Object[] emptyArgs;

   static {
      // initStrings runs first, and it throws through rethrow on any failure, which aborts class
      // initialization.
      initStrings();
      emptyArgs = new Object[emptyArgsSize];
   }

   /**
    * Once a filter throws, this is set and every later record skips the Logger2 filters and goes
    * straight to the delegate.
    */
   private boolean failed;
   private final Filter delegate;

   /**
    * A null delegate is allowed and counts as accepting every record.
    */
   public LogMessageFilter(final Filter delegate) {
      this.delegate = delegate;
   }

   @Override
   public boolean isLoggable(LogRecord record) {
      if (record == null || record.getMessage() == null || failed) {
         // With noFilterDenyBits 0 and noFilterAllowBits 1, this returns false only when a
         // non-null delegate rejects the record, and true otherwise.
         return delegate != null && !delegate.isLoggable(record) ? ((noFilterDenyBits >> 0 & 1) != 0) : ((noFilterAllowBits >> 0 & 1) != 0);
      }

      Object[] parameters = record.getParameters();
      // noneMatch stops at the first filter that returns true, so later filters are not called for
      // that record.
      boolean pass = Logger2.getFilters().stream().noneMatch(filter -> {
         try {
            // A null parameter array is replaced by the shared zero-length array, so filters never
            // receive null.
            return filter.filter(record.getLoggerName(), record.getMessage(), parameters == null ? emptyArgs : parameters);
         } catch (Throwable t) {
            // Log site 1 is decrypted with the XOR of the two logger keys.
            Logger2.logError(decodeLogSite(logSiteId, loggerKeyA ^ loggerKeyB), t);
            failed = errorFlagSet != 0;
            // errorResult is 0, so a throwing filter counts as not matching and the remaining
            // filters still run.
            return errorResult != 0;
         }
      });
      if (pass) {
         // filterDenyBits is 0 and filterAllowBits is 1, so the same delegate rule as the early
         // return applies.
         return delegate != null && !delegate.isLoggable(record) ? ((filterDenyBits & 1) != 0) : ((filterAllowBits & 1) != 0);
      }
      // a filter matched: the message is replaced and the record is dropped
      record.setMessage(decodeReplaced(replaceKey, messageKeyA ^ messageKeyB));
      // suppressResult is 0, so a matched record is always rejected after its message has been
      // rewritten.
      return suppressResult != 0;
   }

   private static void initStrings() {
      cipherKey = -2645835295026714956L;
      // The DES key is taken from the 8 bytes of this long, most significant byte first.
      long key = cipherKey ^ 0x29a2fa8b2023ec85L;
      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] raw = new byte[8];
         raw[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then right by 56 isolates byte i; for example
            // 0x0102030405060708L yields {1,2,3,4,5,6,7,8}.
            raw[i] = (byte) (key << (i * 8) >>> 56);
         }
         SecretKey secretKey = factory.generateSecret(new DESKeySpec(raw));
         byte[] iv = new byte[8];
         // A zero IV of 8 bytes matches the DES block size.
         IvParameterSpec paramSpec = new IvParameterSpec(iv);
         cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
         int stringCount = 1;
         // stringCount is 1, so only case 0 runs and fills both slots.
         for (int i = 0; i < stringCount; ++i) {
            switch (i) {
               case 0: {
                  encodedStrings[0] = CipherStrings.decrypt("", (byte) 78, 70);
                  encodedStrings[1] = PayloadStrings.unmask("", (byte) 78, 66);
                  break;
               }
               case 1: {
                  encodedStrings[0] = CipherStrings.decode("", (byte) 78, 68);
                  encodedStrings[1] = SealedStrings.unscramble("", (byte) 78, 67);
                  break;
               }
               case 2: {
                  encodedStrings[0] = SealedStrings.reveal("", (byte) 78, 65);
                  break;
               }
               case 4: {
                  encodedStrings[0] = PackedStrings.decode("", (byte) 78, 68);
                  break;
               }
               default: {
                  break;
               }
            }
         }
      } catch (final Throwable e) { throw rethrow(e); }
   }

   /**
    * Cell 0 is linked once, on the first call, and then reused; a LinkageError is stored there and
    * rethrown on every later call.
    */
   private static String decodeLogSite(int code, long key) { CallSiteLinkage linked = CallSiteLinkage.cells.get(0); if (linked == null) { try { linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(0, null, error); } } try { CallSite callSite = (CallSite)linked.get(); MethodHandle target = callSite.getTarget(); return (String)target.invokeExact(code, key); } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

   /**
    * Because of erasure the cast is unchecked, so checked exceptions leave without being wrapped;
    * the RuntimeException return type lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
      throw (T) e;
   }

   // Looked up by the name "a" from createCallSite; decrypts and caches one string.
   private static String a(int idx, long key1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is mixed with two constants before use, so callers pass a pre-mixed value.
      key1 = key1 ^ 0x56L ^ 0x29a2fa8b2023ec85L;
      // Each slot is decrypted once and then served from decodedCache.
      if (decodedCache[idx] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e1) {
            throw new RuntimeException(FailureStrings.unscramble("", (byte) 45, 67));
         }
         byte[] raw = new byte[8];
         raw[0] = (byte) (key1 >>> 56);
         for (int i = 1; i < 8; i++) {
            raw[i] = (byte) (key1 << (i * 8) >>> 56);
         }
         SecretKey secretKey = factory.generateSecret(new DESKeySpec(raw));
         cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
         // The slot holds Base64 text, which is decoded to ciphertext, decrypted, and read back as
         // UTF-8.
         decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decodedCache[idx];
   }

   /**
    * The bootstrap wraps a in a MutableCallSite and adapts it with asType to the requested
    * (int,long)String type; lookup failures become a RuntimeException naming the call and its
    * type.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) { try { MutableCallSite callSite = new MutableCallSite(lookup.findStatic(LogMessageFilter.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte)120, 70), LogMessageFilter.class.getClassLoader())).asType(type)); return callSite; } catch (Exception e) { throw new RuntimeException(LinkErrorStrings.decrypt("", (byte)120, 70) + name + FailureStrings.decrypt("", (byte)120, 70) + type.toString(), e); } }

   private static MethodType bootstrapType() { Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(Object.class, parameters); }

   /**
    * Cell 1 holds the bootstrap handle, a static method of shape (Lookup, String,
    * MethodType)Object, and is shared by both decode paths.
    */
   private static MethodHandle bootstrapHandle() { CallSiteLinkage linked = CallSiteLinkage.cells.get(1); if (linked == null) { try { linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter.class, "", bootstrapType()), null); } catch (ReflectiveOperationException failure) { linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure)); } catch (LinkageError error) { linked = CallSiteLinkage.keep(1, null, error); } } return (MethodHandle)linked.get(); }

   private static MethodType decodeType() { Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE}; return MethodType.methodType(String.class, parameters); }

   /**
    * This is the same linking scheme as decodeLogSite, but it uses cell 2 and is reached only when
    * a filter matches.
    */
   private static String decodeReplaced(int code, long key) { CallSiteLinkage linked = CallSiteLinkage.cells.get(2); if (linked == null) { try { linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(2, null, error); } } try { CallSite callSite = (CallSite)linked.get(); MethodHandle target = callSite.getTarget(); return (String)target.invokeExact(code, key); } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

   private static final class CallSiteLinkage {
      /**
       * Slots 0 and 2 hold call sites and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray<CallSiteLinkage>(3);
      }

      CallSiteLinkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps whichever entry is stored first, so racing threads all return the same
       * stored value or error.
       */
      static CallSiteLinkage keep(final int i, final Object value, final LinkageError error) {
         cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
         return cells.get(i);
      }

      static Object site(final MethodHandle bootstrap, final Object... args) {
         try {
            final Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            // args[2] is the requested MethodType; a target of any other type would break
            // invokeExact in the callers.
            if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         }
         catch (Error x) { throw x; } catch (Throwable x) { throw new BootstrapMethodError(x); }
      }

      static Object constant(final MethodHandle bootstrap, final Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // The bootstrap result is passed through identity on the Class in args[2], which casts
            // it to that type.
            return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
         }
         catch (Error x) { throw x; } catch (Throwable x) { throw new BootstrapMethodError(x); }
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * This maps a reflective failure to the matching linkage error, preferring a cause that is
       * already a LinkageError and otherwise keeping the original as the cause.
       */
      static LinkageError failure(final ReflectiveOperationException x) {
         if (x.getCause() instanceof LinkageError) {
            return (LinkageError) x.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(x.getMessage());
         if (x instanceof IllegalAccessException) {
            error = new IllegalAccessError(x.getMessage());
         }
         if (x instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(x.getMessage());
         }
         if (x instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(x.getMessage());
         }
         error.initCause((x.getCause() == null) ? x : x.getCause());
         return error;
      }

      /**
       * This uses the same unchecked generic throw as rethrow, so callers can write throw pass(x)
       * for any Throwable.
       */
      static <E extends Throwable> RuntimeException pass(final Throwable x) throws E {
         throw (E) x;
      }
   }
}
