/*
 * Snapshot holds one bot session's timestamps, flags and owning session, with a mutable enabled
 * switch, and can be shallow-copied. The text for a failed copy comes from an encrypted string
 * table. The static initializer sizes the tables and fills the encoded entry. linkDecrypt then
 * links a call site once, through a bootstrap handle, and invokes it. Its target decrypts the
 * entry with a DES key built from a long and caches the plaintext. CallSiteCache keeps the linked
 * handle and site, or the linkage error, in two atomic slots, so linking happens at most once per
 * slot.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Snapshot implements Cloneable {

  private final int flags;
  private final BotSession parent;
  private final long expiresAt;
  private final long createdAt;
  final long lastSeen;
  @Setter
  private boolean enabled;

  public Snapshot(final long createdAt, final long lastSeen, final long expiresAt, final int flags,
      final BotSession parent) {
    this.createdAt = createdAt;
    this.lastSeen = lastSeen;
    this.expiresAt = expiresAt;
    this.flags = flags;
    this.parent = parent;
  }

  @Override
  public Object clone() {
    return copy();
  }

  /**
   * Returns a shallow copy, so the copy shares the same parent session object. The class
   * implements Cloneable, so Object.clone does not throw here and the catch path is only a guard.
   */
  public Snapshot copy() {
    try {
      return (Snapshot) super.clone();
    } catch (final CloneNotSupportedException exception) {
      throw new RuntimeException(linkDecrypt(stringOffset, keyHigh ^ keyLow), exception);
    }
  }

  private static String[] encodedStrings;
  private static long cipherKey;
  private static int stringCount;
  /**
   * Both shifts of zero give 0, so this selects entry 0 of the tables.
   */
  private final static int stringOffset = 0 >>> 237 | 0 << -237;
  private final static String[] decryptedCache;
  private static long keyHigh = Long.reverse(-9036828322278351481L);
  private static long keyLow = Long.reverse(6341068275337658368L);
  /**
   * Reversing Integer.MIN_VALUE, whose only set bit is the sign bit, gives 1, so the cache holds
   * one entry.
   */
  private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);

  static {
    // Gives 1 by the same reversal as cacheSize, so encodedStrings has one slot. This must match
    // decryptedCache, because a() indexes both arrays with the same index.
    stringCount = Integer.reverse(Integer.MIN_VALUE);
    decryptedCache = new String[ cacheSize];
    encodedStrings = new String[stringCount];
    initStringTable();
  }

  private static void initStringTable() {
    try {
      cipherKey = -2181125110512129727L;
      // The DES key is this long taken byte by byte, most significant first, as the loop below
      // does.
      long key = cipherKey ^ 0x45f0b1c65fd940f0L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 and then unsigned-right by 56 isolates byte i from the top. For
        // example, i = 1 yields bits 55 to 48.
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int caseCount = 1;
      int caseIndex = 0;
      // With caseCount 1, only case 0 executes before caseIndex reaches the bound.
      while (caseIndex < caseCount) {
        switch (caseIndex) {
          case 0:
            encodedStrings[0] = TableStrings.decode("", (byte) 25, 65);
            break;
          case 1:
            encodedStrings[0] = SpareTableStrings.decode("", (byte) 25, 67);
            break;
          case 2:
            encodedStrings[0] = BackupTableStrings.decode("", (byte) 25, 66);
            break;
          case 4:
            encodedStrings[0] = ReserveTableStrings.decode("", (byte) 25, 67);
            break;
        }
        ++caseIndex;
      }
    } catch (final Throwable throwable) {
      // Any failure, checked or not, leaves the static initializer as the original throwable.
      throw rethrow(throwable);
    }
  }

  // Looked up by name from bootstrap; decrypts and caches the table entry at index.
  private static String a(final int index, final long key) throws
      InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
    // The call-site key is first mixed with 26 and the same constant as in initStringTable before
    // bytes are taken from it.
    long v = key ^ 26 ^ 0x45f0b1c65fd940f0L;
    // The entry is decrypted once and then served from the cache. A Base64 or cipher failure
    // leaves the slot null, so the next call retries.
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (final Exception exception) {
        throw new RuntimeException(CipherErrorStrings.decode("", (byte) 124, 68));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (v >>> 56);
      for (int k = 1; k < 8; k++) {
        keyBytes[k] = (byte) (v << k * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedCache[index]
          = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  // Bootstrap that binds the decryption call site to a(int, long).
  private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(Snapshot.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 77, 65),
              Snapshot.class.getClassLoader())).asType(type));
    } catch (final Exception exception) {
      throw new RuntimeException(LinkErrorStrings.decode("", (byte) 77, 67) + name
          + LinkDetailStrings.decode("", (byte) 77, 68) + type.toString(), exception);
    }
  }

  /**
   * Erasure makes the cast unchecked, so a checked throwable escapes without being declared. The
   * RuntimeException return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String linkDecrypt(final int index, final long key) {
    // Slot 0 holds the linked call site. Slot 1 holds the bootstrap handle that builds it.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0,
            CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact takes its type from the String cast and the int and long arguments. These must
      // equal decryptType exactly, which site() has already checked against the target.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1,
            MethodHandles.lookup().findStatic(Snapshot.class, "", bootstrapType()),
            null);
      } catch (final ReflectiveOperationException exception) {
        // A reflective failure is turned into the matching LinkageError and cached, so every later
        // call rethrows that same error.
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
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


  private static final class CallSiteCache {

    /**
     * Slot 0 is the decryption call site and slot 1 is the bootstrap method handle.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

    private final Object value;
    private final LinkageError error;

    private CallSiteCache(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first stored result win. A thread that loses a race gets the
     * winner's value back rather than its own.
     */
    static CallSiteCache keep(final int slot, final Object value, final LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteCache(value, error));
      return cells.get(slot);
    }

    /**
     * A cached failure is rethrown on every access rather than retrying the link.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
     * type differs, is rejected. Errors pass through unchanged and any other throwable is wrapped
     * as a BootstrapMethodError.
     */
    static Object site(
        final MethodHandle bootstrap, final Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        final CallSite call = (CallSite) result;
        if (!call.getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return call;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a handle that takes a Lookup first and at least two parameters. Its result is
     * passed through an identity handle for the class in arguments[2], which casts it to that
     * type.
     */
    static Object constant(
        final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles
            .identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(final ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }

      // The checks run in order and a later match replaces an earlier one. A reflective exception
      // that matches none of them becomes an IncompatibleClassChangeError.
      LinkageError replacement = new IncompatibleClassChangeError(exception.getMessage());

      if (exception instanceof IllegalAccessException) {
        replacement = new IllegalAccessError(exception.getMessage());
      }

      if (exception instanceof NoSuchMethodException) {
        replacement = new NoSuchMethodError(exception.getMessage());
      }

      if (exception instanceof NoSuchFieldException) {
        replacement = new NoSuchFieldError(exception.getMessage());
      }

      // The cause chain links back to the exception's own cause when present, and otherwise to the
      // exception itself.
      replacement.initCause(exception.getCause() == null ? exception : exception.getCause());
      return replacement;
    }

    /**
     * Same unchecked rethrow as Snapshot.rethrow, used so invocation failures reach the caller
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T) throwable;
    }

  }

}
