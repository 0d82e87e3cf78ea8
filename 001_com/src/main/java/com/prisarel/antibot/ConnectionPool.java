/*
 * Wraps a HikariDataSource built from the given configuration, hands out its connections and
 * closes it once. Error texts are fetched lazily: a bootstrap method resolves a static method of
 * this class into a MutableCallSite, which is cached in a three-slot atomic array and then called
 * with an index and a long key. The static initializer must run before any such call, because it
 * sizes the encoded and decrypted string arrays and fills the encoded entries. The target then
 * decrypts an entry on first use and keeps the result.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionPool {

  private final HikariDataSource dataSource;

  public ConnectionPool(HikariConfig configuration) {
    this.dataSource = new HikariDataSource(configuration);
  }

  public Connection getConnection() {
    try {
      try {
        return dataSource.getConnection();
      } catch (Exception e) {
        // Any failure from the data source, checked or not, is wrapped in SQLException whose
        // message comes from slot 0's call site with index 1 (messageIndex).
        throw new SQLException(messageSite(messageIndex, messageKey), e);
      }
    } catch (Throwable thrown) {
      // The SQLException leaves through rethrow, so it reaches callers even though getConnection
      // declares no checked exception.
      throw rethrow(thrown);
    }
  }

  public void close() {
    // A second close is rejected with IllegalStateException instead of being passed on to the data
    // source.
    if (dataSource.isClosed())
      throw new IllegalStateException(stringSite(stringIndex, stringKey));
    dataSource.close();
  }

  public HikariDataSource getDataSource() {
    return dataSource;
  }

  // Throws a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T erases to Throwable, so the original object is thrown unchanged; the RuntimeException
    // return type only lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }

  /**
   * Finds a static method of this class by a name and descriptor built at run time, adapts it to
   * the requested type with asType, and wraps it in a mutable call site; any lookup failure
   * becomes a RuntimeException naming the requested name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ConnectionPool.class,
          new String(new byte[] { 97 }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(EncodedTextO.decodeDescriptor("", (byte) 118, 70),
              ConnectionPool.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(ErrorPrefixText.decode("", (byte) 118, 67) + name
          + ErrorSeparatorText.decode("", (byte) 118, 67) + type.toString(), e);
    }
  }

  private static String messageSite(int index, long key) {
    // Slot 0 is filled by whichever thread stores first; a LinkageError is cached as well, so
    // every later call rethrows that same error instead of retrying.
    CallSiteCache siteCache = CallSiteCache.cells.get(0);
    if (siteCache == null) {
      try {
        siteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
            "", decryptType()), null);
      } catch (LinkageError e) {
        siteCache = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which site() has already checked
      // against decryptType().
      return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw (RuntimeException) CallSiteCache.<RuntimeException>pass(t);
    }
  }

  private static String stringSite(int index, long key) {
    // Same as messageSite but on slot 2; close() uses it with index 0 (stringIndex).
    CallSiteCache siteCache = CallSiteCache.cells.get(2);
    if (siteCache == null) {
      try {
        siteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
            "", decryptType()), null);
      } catch (LinkageError e) {
        siteCache = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw (RuntimeException) CallSiteCache.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap handle itself; reflective failures are turned into LinkageErrors
    // by failure() so they can be cached and rethrown like any other.
    CallSiteCache siteCache = CallSiteCache.cells.get(1);
    if (siteCache == null) {
      try {
        siteCache = CallSiteCache.keep(1, MethodHandles.lookup()
            .findStatic(ConnectionPool.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        siteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        siteCache = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) siteCache.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] parameters =
        new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    // Matches bootstrap's (Lookup, String, MethodType) parameters in the order site() passes them.
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    final Class<?>[] parameters = new Class[] { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static final class CallSiteCache {
    /**
     * Slots: 0 is the message call site, 1 is the bootstrap handle, 2 is the close-error call
     * site.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, so under a race the returned cell may be
      // another thread's; callers use the returned cell, not the one they built.
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is thrown again on every access.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrapHandle, Object... args) {
      try {
        Object site = bootstrapHandle.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException();
        // args[2] is the requested MethodType, so a target whose type differs from it is rejected
        // before the site is cached.
        if (!((CallSite) site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrapHandle, Object... args) {
      try {
        if (bootstrapHandle.type().parameterCount() < 2
            || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrapHandle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is reused as is. Otherwise the exception kind picks the error:
      // NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException becomes
      // IllegalAccessError, each with the same message. Anything else becomes
      // IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        ex = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        ex = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        ex = new NoSuchFieldError(e.getMessage());
      // The cause is the original's cause when it has one, and otherwise the original exception
      // itself.
      ex.initCause(e.getCause() == null ? e : e.getCause());
      return ex;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  private static long stringKey;
  private static String[] decryptedStrings;
  private static long cipherKey;
  /**
   * Zero stays zero under any shift, so this is 0.
   */
  private static int stringIndex = (0 >>> 93 | 0 << -93) & ~0;
  private static int encodedStringCount;

  private static void initEncodedStrings() {
    try {
      cipherKey = -718561988298533279L;
      // The DES key is cipherKey XORed with the same constant that a() applies.
      long key = cipherKey ^ 0x67ff901db382b356L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      // DES key bytes, most significant byte first
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      // Byte i is shifted to the top and then down. For example, i = 1 gives (key << 8) >>> 56,
      // which is bits 48 to 55.
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      // With count at 1, only case 0 runs, filling encoded slots 0 and 1; both arrays must hold at
      // least two entries.
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0: {
            encodedStrings[0] = EncodedTextE.decode("", (byte) 40, 67);
            encodedStrings[1] = ButtonText.decode("", (byte) 40, 65);
            break;
          }
          case 1: {
            encodedStrings[0] = EncodedTextL.decode("", (byte) 40, 67);
            encodedStrings[1] = EncodedTextH.decode("", (byte) 40, 69);
            break;
          }
          case 2:
            encodedStrings[0] = EncodedTextO.decode("", (byte) 40, 69);
            break;
          case 4:
            encodedStrings[0] = CaptionText.decode("", (byte) 40, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Resolved by name through the bootstrap method.
  private static String a(int id, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
    // The key passes through two XORs. With messageKey and stringKey equal, both texts use the
    // same DES key.
    long xorKey = key;
    xorKey ^= 0x4CL;
    xorKey ^= 0x67ff901db382b356L;
    // Each id is decrypted once and then served from decryptedStrings; the id must be below both
    // array lengths, which are 2.
    if (decryptedStrings[id] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secretKeyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(CipherErrorText.decode("", (byte) 17, 69));
      }
      byte[] xorKeyBytes = new byte[8];
      xorKeyBytes[0] = (byte) (xorKey >>> 56);
      for (int i = 1; i < xorKeyBytes.length; i++) {
        xorKeyBytes[i] = (byte) (xorKey << (i * 8) >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(xorKeyBytes);
      SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
      IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
      // Decoding order: Base64 text to bytes, then DES decryption, then UTF-8.
      decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings[id];
  }

  private static long messageKey;
  private static int messageIndex;
  private static String[] encodedStrings;
  private static int decryptedCacheSize;

  static {
    // stringKey and messageKey are derived from the same constant, so they are equal.
    stringKey = Long.reverse(-5446969318071541649L);
    // Reversing the bits of Integer.MIN_VALUE moves its single high bit to bit 0, giving 1.
    messageIndex = Integer.reverse(Integer.MIN_VALUE);
    messageKey = Long.reverse(-5446969318071541649L);
    // The shift counts are taken mod 32: 2^24 >>> 23 is 2, and 2^24 << 9 overflows to 0, so the
    // size is 2.
    decryptedCacheSize = 16777216 >>> 215 | 16777216 << ~215 + 1;
    // 2^21 >>> 20 is 2, and 2^21 << 12 overflows to 0, so the count is 2.
    encodedStringCount = (2097152 >>> 52 | 2097152 << -52) & ~0;
    decryptedStrings = new String[decryptedCacheSize];
    encodedStrings = new String[encodedStringCount];
    // This must come last, after both arrays exist, because initEncodedStrings writes into
    // encodedStrings.
    initEncodedStrings();
  }
}
