/*
 * Finds, loads and caches text for other code. Each string is looked up by index and key through a
 * lazily linked call site. The static initializer allocates the cached and encoded string arrays
 * on EncryptedStrings and fills them before any lookup. decodeString decrypts a Base64 DES entry
 * on first use and caches it. loadResource uses one such decoded name to read a single line from a
 * classpath resource and parse it.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceStrings {

  private static int stringSlot;

  private static int cacheSize;

  private static int encodedSize;

  private static String[] decodedCache;

  private static int closeGuard;

  private static int readerGuard;

  private static int streamGuard;

  private static long cacheKey;

  private static String[] decodeKey;

  private static int readerSlot;

  private static int streamSlot;


  static {
    // Every value below is either a rotation (n mod 32) or a bit reversal, in the same style as
    // the protocol constants.
    EncryptedStrings.ResourceIndexFlag = (0 >>> 56 | 0 << -56) & ~0;
    EncryptedStrings.keyBits = Long.reverse(-291877186680292350L);

    EncryptedStrings.readerIndex = (0 >>> 60 | 0 << ~60 + 1) & ~0;

    EncryptedStrings.streamIndex = Integer.reverse(0);

    EncryptedStrings.readerGuardIndex = 0 >>> 118 | 0 << ~118 + 1;
    EncryptedStrings.streamGuardIndex = 0 >>> 153 | 0 << ~153 + 1;

    EncryptedStrings.closeGuardIndex = (0 >>> 191 | 0 << ~191 + 1) & ~0;

    EncryptedStrings.cacheSize = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;

    EncryptedStrings.stringCount = Integer.reverse(Integer.MIN_VALUE);

    // decodeString indexes decodedCache and encodedStrings with the same index, so the index must
    // be in range for both arrays.
    EncryptedStrings.decodedCache = new String[EncryptedStrings.cacheSize];
    EncryptedStrings.encodedStrings = new String[EncryptedStrings.stringCount];
    EncryptedStrings.initStrings();
  }

  /**
   * Returns null when the resource is absent, and the parsed first line otherwise. An IOException
   * is rethrown wrapped in a RuntimeException, and any other failure passes through unchanged once
   * the streams are closed.
   */
  @Nullable
  public static ActionType loadResource() {
    try {
      // The resource is looked up through the parent of this class's loader, not through its own
      // loader.
      InputStream inputStream = EncryptedStrings.class.getClassLoader().getParent()
        .getResourceAsStream(decodeLinked(EncryptedStrings.ResourceIndexFlag, EncryptedStrings.keyBits));

      if (inputStream == null) {
        // `singletonList(x).get(i) != null` works as a null test on x only when i is 0. Any other
        // index throws IndexOutOfBoundsException.
        if (Collections.singletonList(inputStream)
            .get(EncryptedStrings.streamGuardIndex) != null) {
          inputStream.close();
        }
        return null;
      }

      ActionType result;
      try {
        BufferedReader reader = new BufferedReader(
          new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        try {
          // Only the first line is read. If the resource is empty, readLine returns null and that
          // null is handed to ActionType.parse.
          result = ActionType.parse(reader.readLine());
        } catch (Throwable e) {
          // On failure, the reader is closed before the exception is rethrown, and the outer
          // handler then closes the raw stream.
          if (Collections.singletonList(reader)
              .get(EncryptedStrings.readerGuardIndex) != null) {
            reader.close();
          }
          throw e;
        }
        // On success, the reader is closed first and the stream afterwards.
        if (Collections.singletonList(reader)
            .get(EncryptedStrings.readerIndex) != null) {
          reader.close();
        }
      } catch (Throwable e) {
        if (Collections.singletonList(inputStream)
            .get(EncryptedStrings.closeGuardIndex) != null) {
          inputStream.close();
        }
        throw e;
      }
      if (Collections.singletonList(inputStream)
          .get(EncryptedStrings.streamIndex) != null) {
        inputStream.close();
      }
      return result;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decrypts the entry on first request and returns the cached string on later calls, so each
   * index is decrypted at most once per successful call.
   */
  private static String decodeString(int index, long key) throws InvalidAlgorithmParameterException,
    InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is XORed with two fixed masks before use, so callers never pass the real
    // DES key.
    long realKey = key ^ 0x39L ^ 0xb1c5cadcd97cdbbdL;
    if (EncryptedStrings.decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A missing cipher or key-factory algorithm becomes a RuntimeException, and the original
        // exception is not attached.
        throw new RuntimeException(StringDecoder10.decodeLabel("", (byte) 95, 69));
      }
      // Splits realKey into 8 big-endian bytes. Byte j is `(realKey << 8j) >>> 56`: for j = 1,
      // shifting left 8 then right 56 keeps bits 55 to 48.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (realKey >>> 56);
      for (int j = 1; j < 8; j++) {
        keyBytes[j] = (byte) (realKey << (j * 8) >>> 56);
      }
      // Uses an all-zero 8-byte IV, so the decrypted output depends only on the key and the
      // encoded text.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
        new IvParameterSpec(new byte[8]));
      EncryptedStrings.decodedCache[index] = new String(
        cipher.doFinal(Base64.getDecoder().decode(EncryptedStrings.encodedStrings[index])),
        StandardCharsets.UTF_8);

    }
    return EncryptedStrings.decodedCache[index];

  }

  /**
   * Bootstrap that returns a MutableCallSite whose target is a static method of EncryptedStrings.
   * The method's name comes from a one-byte array and its descriptor from BitDecoder. asType(type)
   * adapts the handle to the type the call site requests.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(EncryptedStrings.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(BitDecoder.decodeBits("", (byte) 21, 65),
              EncryptedStrings.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // Any lookup failure is wrapped together with the requested name and type.
      throw new RuntimeException(MessageDecoder.decodeMessage("", (byte) 21, 68)
          + name + CodeDecoder.decodeName("", (byte) 21, 70) + type.toString(),
          e);
    }
  }

  /**
   * Links call-site slot 0 once and then invokes its target with (index, key). invokeExact needs
   * the exact (int, long) to String type, which CallSiteLinkage.site has already checked against
   * siteType().
   */
  private static String decodeLinked(int index, long key) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        // A linkage failure is cached, so every later call rethrows the same error without trying
        // to link again.
        linkage = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows any throwable, including a checked one, without wrapping it.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Resolves the bootstrap handle in slot 1. Reflective exceptions are turned into the matching
   * LinkageError before they are cached.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(EncryptedStrings.class, "",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class,
        MethodType.class);
  }

  private static MethodType siteType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  // Caches a linked value or the linkage failure for each call site slot.
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only the first result for a slot. Threads that race here all return the
     * same stored cell, whichever one won.
     */
    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    /**
     * A stored error is thrown on every call, and the value is returned only when no error was
     * stored.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] must be the expected MethodType. A result that is not a CallSite, or whose target
     * type differs from args[2], is rejected. Errors pass through unchanged, and other throwables
     * are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type()
            .equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. The result is passed through an identity handle for the class in args[2], which
     * converts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the exception type
     * chooses the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
     * IncompatibleClassChangeError by default. The underlying cause, or the exception itself,
     * becomes the new error's cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown as it is. The
     * RuntimeException return type lets callers write `throw pass(x)`.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
