/*
 * Implements a java.util.logging Filter that wraps another Filter and passes each record's logger
 * name, message and parameters to the filters returned by Logger2.getFilters(). When one of those
 * filters accepts a record, the record's message is replaced with a decrypted string and the
 * record is rejected. Otherwise the wrapped filter decides. Strings are decrypted lazily from
 * Base64 DES ciphertext, through a MutableCallSite built by a bootstrap method, and cached per
 * index. CallSiteCache holds each lazily built call site, or the linkage failure from building it,
 * in a shared atomic array. A filter that throws logs an error and turns off custom filtering for
 * that instance.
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

public final class DecryptingLogFilter
implements Filter {
   /**
    * Passed to filters in place of a null parameter array. Its length comes from argsLength, which
    * is 0.
    */
   static final Object[] emptyArgs;
   /**
    * Integer.reverse moves the sign bit to bit 0, so passFlags is 1 and its low bit yields true.
    * blockFlags on the next line works out to 0 and yields false.
    */
   static int passFlags = Integer.reverse(Integer.MIN_VALUE);
   static int blockFlags = (0 >>> 56 | 0 << ~56 + 1) & ~0;
   /**
    * 221 mod 32 is 29, so 2^29 >>> 29 gives 1, and the left shift by 3 overflows 2^29 to 0. The
    * value is 1. fallbackBlockFlags below is 0.
    */
   static int fallbackPassFlags = (536870912 >>> 221 | 536870912 << ~221 + 1) & ~0;
   static int fallbackBlockFlags = Integer.reverse(0);
   static int messageIndex = Integer.reverse(0);
   static long keyPartA = Long.reverse(-234903170968462289L);
   static long keyPartB = Long.reverse(720575940379279360L);
   /**
    * Evaluates to 0, so a record accepted by a custom filter is rejected.
    */
   static int matchedResult = 0 >>> 215 | 0 << -215;
   /**
    * Reversing the sign bit gives 1, which selects the second entry of the string tables.
    */
   static int errorIndex = Integer.reverse(Integer.MIN_VALUE);
   static long keyPartC = Long.reverse(-234903170968462289L);
   static long keyPartD = Long.reverse(720575940379279360L);
   /**
    * 228 mod 32 is 4, so 16 >>> 4 gives 1, and the left shift by 28 overflows to 0. The value is
    * 1, so a throwing filter sets disabled.
    */
   static int errorDisables = 16 >>> 228 | 16 << -228;
   static int errorResult = Integer.reverse(0);
   /**
    * Reversing bit 30 gives 2. encryptedCount is also 2, since 2^19 >>> 18 is 2 and the left part
    * overflows. Both tables therefore hold indices 0 and 1.
    */
   static int cacheCount = Integer.reverse(1073741824);
   static int encryptedCount = (524288 >>> 50 | 524288 << -50) & ~0;
   static int argsLength = 0 >>> 98 | 0 << ~98 + 1;
   static long desKeySeed;
   static String[] encryptedStrings;
   static String[] decryptedStrings;
   /**
    * May be null. In that case the pass flags alone decide the result.
    */
   final Filter delegate;

    @Override
    public boolean isLoggable(LogRecord logRecord) {
      // Returns false only when a delegate exists and rejects the record, and true otherwise. A
      // null record is still handed to the delegate.
      if (logRecord == null || logRecord.getMessage() == null) return this.delegate != null && !this.delegate.isLoggable(logRecord) ? (blockFlags & 1) != 0 : (passFlags & 1) != 0;
      // Once a filter has thrown, custom filters are skipped and the record is judged as in the
      // null case.
      if (this.disabled) return this.delegate != null && !this.delegate.isLoggable(logRecord) ? (blockFlags & 1) != 0 : (passFlags & 1) != 0;
      Object[] parameters = logRecord.getParameters();
      // noneMatch stops at the first accepting filter, so later filters never see that record.
      if (Logger2.getFilters().stream().noneMatch(filter -> this.applyFilter(logRecord, parameters, filter))) return this.delegate != null && !this.delegate.isLoggable(logRecord) ? (fallbackBlockFlags & 1) != 0 : (fallbackPassFlags & 1) != 0;
      // a matching filter replaces the message before the record is judged
      logRecord.setMessage(DecryptingLogFilter.decryptMessage(messageIndex, keyPartA ^ keyPartB));
      // A matched record is dropped even though its message was just rewritten.
      return matchedResult != 0;
   }

   /**
    * Prepares a DES decrypt cipher from desKeySeed, rethrowing any failure unchecked, and then
    * fills encryptedStrings. It runs from the static initializer after both tables exist.
    */
   private static void initStrings() {
       try {
           desKeySeed = -847816365372949185L;
           long key = desKeySeed ^ 0xed5c1e0a31b2ee32L;
           Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
           SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
           // DES key bytes are the key's bytes, most significant first
           byte[] keyBytes = new byte[8];
           keyBytes[0] = (byte)(key >>> 56);
           for (int i = 1; i < 8; ++i) {
               // For i = 1, key << 8 drops the top byte and >>> 56 leaves the second byte in the
               // low bits.
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
           }
           DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
           SecretKey secretKey = factory.generateSecret(desKeySpec);
           byte[] ivBytes = new byte[8];
           IvParameterSpec iv = new IvParameterSpec(ivBytes);
           // Mode 2 is Cipher.DECRYPT_MODE.
           cipher.init(2, secretKey, iv);
       }
       catch (Throwable thrown) {
           throw DecryptingLogFilter.rethrow(thrown);
       }
       // limit is 1, so only case 0 runs. It fills both entries of encryptedStrings.
       int limit = 1;
       int idx = 0;
       while (idx < limit) {
           switch (idx) {
               case 0: {
                   encryptedStrings[0] = MessageDecoderF.decode("", (byte)122, 65);
                   encryptedStrings[1] = CipherFailureFactory.decrypt("", (byte)122, 66);
                   break;
               }
               case 1: {
                   encryptedStrings[0] = ErrorStrings.unmask("", (byte)122, 67);
                   encryptedStrings[1] = Decoder12.reveal("", (byte)122, 69);
                   break;
               }
               case 2: {
                   encryptedStrings[0] = Decoder12.decrypt("", (byte)122, 66);
                   break;
               }
               case 4: {
                   encryptedStrings[0] = MessageDecoderE.unscramble("", (byte)122, 68);
                   break;
               }
               default: {
                   break;
               }
           }
           ++idx;
       }
   }

    // looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x50L ^ 0xed5c1e0a31b2ee32L;
      // A cached entry is returned without decrypting again. Concurrent first calls may each
      // decrypt and store the same value.
      if (decryptedStrings[index] != null) return decryptedStrings[index];
      Cipher cipher = null;
      SecretKeyFactory instance = null;
       try {
           cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
           instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
       }
      catch (Exception e) {
           // Any failure to obtain the cipher or key factory becomes an unchecked exception.
           throw new RuntimeException(BitDecoder.reveal("", (byte) 125, 69));
       }
      byte[] longToBytes = new byte[8];
      longToBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) longToBytes[i] = (byte) (key << i * 8 >>> 56);
      DESKeySpec desKeySpec = new DESKeySpec(longToBytes);
      SecretKey secretKey = instance.generateSecret(desKeySpec);
      byte[] longToBytes2 = new byte[8];
      IvParameterSpec inLongToBytes2 = new IvParameterSpec(longToBytes2);
      cipher.init(2, secretKey, inLongToBytes2);
      // The entry is Base64-decoded, decrypted, read as UTF-8, and then cached under the same
      // index.
      String s = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      decryptedStrings[index] = s;
      return decryptedStrings[index];
   }

   public DecryptingLogFilter(Filter filter) {
      this.delegate = filter;
   }

    /**
     * Returns the filter's verdict for the record. A null parameter array is replaced by
     * emptyArgs.
     */
    final boolean applyFilter(LogRecord record, Object[] args, MessageFilter5 filter) {
      try {
         return filter.filter(record.getLoggerName(), record.getMessage(), args == null ? emptyArgs : args);
      }
      catch (Throwable t) {
         // Logs the string at errorIndex together with the throwable.
         Logger2.logError(DecryptingLogFilter.decryptError(errorIndex, keyPartC ^ keyPartD), t);
         this.disabled = errorDisables != 0;
         // A throwing filter counts as not matching, so the record falls through to the delegate.
         return errorResult != 0;
      }
   }

    static {
      // The static field initializers above run first, in textual order, so the counts are already
      // set. Both arrays must exist before initStrings writes into encryptedStrings.
      DecryptingLogFilter.decryptedStrings = new String[cacheCount];
      DecryptingLogFilter.encryptedStrings = new String[encryptedCount];
      DecryptingLogFilter.initStrings();
      emptyArgs = new Object[argsLength];
   }

    /**
     * Finds a static method of this class by name and descriptor, adapts it to the requested type
     * and wraps it in a MutableCallSite. Any lookup failure is rethrown with the requested name
     * and type in the message.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
       try {
          return new MutableCallSite(
             lookup.findStatic(
                DecryptingLogFilter.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(CountDecoder.reveal("", (byte) 59, 69), DecryptingLogFilter.class.getClassLoader())
             ).asType(type)
          );
       } catch (Exception e) {
          throw new RuntimeException(StringDecoder10.unmask("", (byte) 59, 67) + name + Decoder3.unscramble("", (byte) 59, 68) + type.toString(), e);
       }
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without being declared or
     * wrapped. The return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Builds the call site in cell 0 on first use. A LinkageError is cached, so later calls
     * rethrow the same error instead of retrying.
     */
    private static String decryptMessage(int index, long key) {
        CallSiteCache anObject = CallSiteCache.cells.get(0);
        if (anObject == null) {
            try {
                anObject = CallSiteCache.keep(0, CallSiteCache.site(DecryptingLogFilter.lookupBootstrap(), MethodHandles.lookup(), "", DecryptingLogFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                anObject = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which matches decryptType
            // and the String cast.
            return (String)((CallSite)anObject.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle. Reflective failures are converted to a LinkageError and
     * cached like the others.
     */
    private static MethodHandle lookupBootstrap() {
       CallSiteCache anObject = CallSiteCache.cells.get(1);
       if (anObject == null) {
          try {
             anObject = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DecryptingLogFilter.class, "", DecryptingLogFilter.bootstrapType()), null);
          }
          catch (ReflectiveOperationException reflectiveOperationException) {
             anObject = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
          }
          catch (LinkageError linkageError) {
             anObject = CallSiteCache.keep(1, null, linkageError);
          }
       }
       return (MethodHandle)anObject.get();
    }

    /**
     * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
       Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
       return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
       Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
       return MethodType.methodType(String.class, classArray);
    }

    /**
     * Works like decryptMessage, but uses cell 2, so error strings go through their own call site.
     */
    private static String decryptError(int index, long key) {
        CallSiteCache anObject = CallSiteCache.cells.get(2);
        if (anObject == null) {
            try {
                anObject = CallSiteCache.keep(2, CallSiteCache.site(DecryptingLogFilter.lookupBootstrap(), MethodHandles.lookup(), "", DecryptingLogFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                anObject = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)anObject.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Per instance. Within this class only applyFilter sets it, and nothing resets it.
     */
    boolean disabled;

    /**
     * Each instance holds either a value or a LinkageError, and the static cells array stores one
     * instance per slot.
     */
    private static final class CallSiteCache {
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;

        CallSiteCache(Object object, LinkageError linkageError) {
           this.value = object;
           this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
           // compareAndSet makes the first writer win. A racing thread gets the stored entry, not
           // its own.
           cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
           return (CallSiteCache)cells.get(n);
        }

        Object get() {
           // A cached failure is rethrown on every access.
           if (this.error != null) throw this.error;
          return this.value;
       }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals that type. Errors pass through unchanged, and any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, invokes the handle, and passes the
         * result through an identity handle of the class in objectArray[2].
         */
        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class)objectArray[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it maps the exception to
         * the matching error type, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
           if (reflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError)reflectiveOperationException.getCause();
          LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
          }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
          }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
          }
           // The cause is the original cause if there is one, else the exception itself.
           linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
          return linkageError;
       }

        /**
         * Rethrows any throwable unchecked, in the same way as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

       static {
      // Three slots: 0 for the message call site, 1 for the bootstrap handle, 2 for the error call
      // site.
      cells = new AtomicReferenceArray(3);
       }
   }
}
