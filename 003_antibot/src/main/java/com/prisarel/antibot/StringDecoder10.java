/*
 * Answers a packet-selection request only for the session it was built with, and throws
 * IllegalStateException for any other session. The exception text is built from two entries of a
 * string table. Each entry is held as Base64 DES ciphertext, filled in by the static initializer,
 * and decrypted on first use, then cached. Lookups go through call sites that are linked lazily
 * and shared through CallSiteCache cells. The static block must finish filling encodedStrings
 * before any lookup can succeed.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Passes the fallback frame and two nulls to FallbackPacketSelector, and adds a fixed session to
 * compare against.
 */
public class StringDecoder10 extends FallbackPacketSelector {

  /**
   * These four keys feed the two lookups in select: the first uses index flag with seed xorKey ^
   * siteKeyA, the second uses index siteKeyB with seed siteKeyC.
   */
  private static long xorKey;
  private static long siteKeyA;
  private static int siteKeyB;
  private static long siteKeyC;
  /**
   * Parallel to encodedStrings by index; a null slot means that entry has not been decrypted yet.
   */
  private static String[] decodedStrings;
  private static String[] encodedStrings;
  private static long cipherKey;
  private static int cacheSize;
  private static int stringTableSize;
  private static int flag = (0 >>> 166 | 0 << -166) & ~0;
  /**
   * The only session select accepts, compared by reference.
   */
  private final CaptchaSession token;
  static {
    // Order matters here: both arrays are sized before initStrings writes entries 0 and 1, so
    // stringTableSize must be at least 2 or class loading fails.
    xorKey = Long.reverse(8228286268070301441L);
    siteKeyA = Long.reverse(-1441151880758558720L);
    siteKeyB = Integer.reverse(-2147483648);
    siteKeyC = Long.reverse(-7047923667970420991L);
    cacheSize = Integer.reverse(1073741824);
    stringTableSize = Integer.reverse(1073741824);
    decodedStrings = new String[cacheSize];
    encodedStrings = new String[stringTableSize];
    initStrings();
  }

  @Override
  @Nullable
  public Frame select(CaptchaSession t) {
    // This uses identity, not equals, so a different but equal session object is still rejected.
    if (t != this.token) {
      throw new IllegalStateException(
        decodeLinked0(flag, xorKey ^ siteKeyA) + t + decodeLinked1(siteKeyB, siteKeyC) + this.token
      );
    } else {
      return super.fallback;
    }
  }

  public StringDecoder10(Frame fallback, CaptchaSession token) {
    super(fallback, null, null);
    this.token = token;
  }

  // Decrypts one entry of the string table on first use and caches it; the bootstrap links to it by name.
  private static String a(int index, long seed)
    throws InvalidAlgorithmParameterException,
           InvalidKeyException,
           InvalidKeySpecException,
           BadPaddingException,
           IllegalBlockSizeException {
    // Derives the per-call DES key by XORing the seed with 55 and with the same constant that
    // initStrings uses.
    long key = seed ^ 55L ^ 0x903a22309fe77a90L;
    // There is no locking, so racing threads may each decrypt the entry and each write the slot.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Any failure to obtain the cipher or key factory is reported as a RuntimeException whose
        // message comes from StringDecoder3.
        throw new RuntimeException(StringDecoder3.resolveMessage("", (byte) 7, 70));
      }

      // Splits the key big-endian into 8 bytes: byte i is the key shifted left by i*8 bits, then
      // its top 8 bits. For example, 0x0102030405060708 gives the bytes 01 through 08.
      byte[] res = new byte[8];
      res[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; i++) {
        res[i] = (byte) (key << i * 8 >>> 56);
      }

      SecretKey secretKey = factory.generateSecret(new DESKeySpec(res));
      // An all-zero 8-byte IV, so the first block is chained against zeros.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // Base64 text is decoded to ciphertext, decrypted, and read as UTF-8.
      decodedStrings[index] =
        new String(
          cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
          StandardCharsets.UTF_8
        );
    }

    return decodedStrings[index];
  }

  // Links a call site to the string table lookup above.
  private static Object bootstrap(
    MethodHandles.Lookup callerInfo, String ownerClass, MethodType type) {
    try {
      // Looks up the static method named by the one-byte array, with a descriptor from
      // StringDecoderA, and adapts it with asType to the type the caller requested.
      return new MutableCallSite(
        callerInfo.findStatic(
          StringDecoder10.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(
            StringDecoderA.resolveDescriptor("", (byte) 124, 69), StringDecoder10.class.getClassLoader()
          )
        )
          .asType(type)
      );
    } catch (Exception e) {
      // The failure message names the owner and the requested type, and keeps the original
      // exception as the cause.
      throw new RuntimeException(
        StringDecoder8.resolveMessage("", (byte) 124, 66)
          + ownerClass
          + StringDecoderB5.resolveMessage("", (byte) 124, 67)
          + type.toString(),
        e
      );
    }
  }

  private static void initStrings() {
    try {
      cipherKey = -9155693317609157554L;
      long key = cipherKey ^ 0x903a22309fe77a90L;

      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

      byte[] res = new byte[8];
      res[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; i++) {
        res[i] = (byte) (key << i * 8 >>> 56);
      }

      SecretKey secretKey = factory.generateSecret(new DESKeySpec(res));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

      // Fills table entries 0 and 1 from the two table classes before any lookup runs.
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0:
            encodedStrings[0] = EncodedTablePrimary.resolveEncoded("", (byte) 55, 65);
            encodedStrings[1] = EncodedTableSecondary.resolveEncoded("", (byte) 55, 69);
            break;

          case 1:
            encodedStrings[0] = AlternateTablePrimary.resolveEncoded("", (byte) 55, 65);
            encodedStrings[1] = AlternateTableSecondary.resolveEncoded("", (byte) 55, 69);
            break;

          case 2:
            encodedStrings[0] = ExtraTableEntry.resolveEncoded("", (byte) 55, 65);
            break;

          case 4:
            encodedStrings[0] = StringDecoderB5.resolveEncoded("", (byte) 55, 70);
            break;

          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Rethrows the original throwable unwrapped; since it leaves a static initializer, a
      // non-Error surfaces as ExceptionInInitializerError.
      throw rethrow(t);
    }
  }

  /**
   * The cast to T is erased, so any throwable, checked or not, is thrown as is; the return type
   * only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Uses cell 0. The first call links a call site through the bootstrap handle, and a LinkageError
   * is stored so that later calls rethrow it without linking again.
   */
  private static String decodeLinked0(int index, long seed) {
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache =
          CallSiteCache.keep(
            0,
            CallSiteCache.site(
              bootstrapHandle(), MethodHandles.lookup(), "", decodeType()
            ),
            null
          );
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) String type, which CallSiteCache.site has already
      // checked against decodeType.
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle; a reflective failure is turned into a LinkageError by
   * failure and cached like any other error.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        cache =
          CallSiteCache.keep(
            1,
            MethodHandles.lookup().findStatic(StringDecoder10.class, "", bootstrapType()),
            null
          );
      } catch (ReflectiveOperationException error) {
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType decodeType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /**
   * Works the same way as decodeLinked0 but keeps its own call site in cell 2.
   */
  private static String decodeLinked1(int index, long seed) {
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache =
          CallSiteCache.keep(
            2,
            CallSiteCache.site(
              bootstrapHandle(), MethodHandles.lookup(), "", decodeType()
            ),
            null
          );
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  // Keeps the first linked value for each cell, or the error that linking it raised.
  private static final class CallSiteCache {
    /**
     * Cells 0 and 2 hold call sites and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCache> cells =
        new AtomicReferenceArray<CallSiteCache>(3);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty cell, so the first writer wins; returning the
      // stored cell makes every racing caller use that same value or error.
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached linkage error is thrown again on every get.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name and the type, so arguments[2] is the expected
     * MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup, then converts its result to the
     * class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps the exception to the matching linkage error. Later checks replace earlier ones,
     * IncompatibleClassChangeError is the default, and the cause is the original cause or the
     * exception itself.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
