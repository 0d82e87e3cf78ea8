/*
 * Supplies the driver class name, JDBC URL, username and password that DatabaseConnector puts into
 * a HikariConfig, with SERVER as the fixed connection source. The driver name and URL pieces are
 * never held as plain literals: each decodeSiteN helper binds, once, a method-handle call site
 * that returns a String from an (int, long) pair, and the result goes through the
 * decrypt-and-cache routine a. CallSiteCache keeps those call sites and the bootstrap handle in
 * five atomic slots, so each is built only once and a failed link is rethrown on every later call.
 * The static initializer must finish before any pool is configured.
 */
package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DataSourceConfigurator extends DatabaseConnector {
  /**
   * Set inside loadEncryptedStrings and XORed with a fixed constant to form the 64-bit DES key
   * material.
   */
  private static long seedKey;

  private static long keyBits;

  private static int driverNameKey;

  private static long driverNameKeyHigh;

  private static int urlKey;

  private static long driverNameMask;

  private static int userKey;

  /**
   * Length of encryptedStrings; the initializer computes it as 4.
   */
  private static int cacheSize;

  private static long passwordMask;

  /**
   * Length of decryptedCache; the initializer computes it as 4, matching cacheSize so one index
   * addresses both arrays.
   */
  private static int encryptedCount;

  /**
   * Lazily filled plain-text values, indexed the same way as encryptedStrings; a null slot means
   * not yet decrypted.
   */
  private static String[] decryptedCache;

  /**
   * Base64 ciphertexts filled by loadEncryptedStrings.
   */
  private static String[] encryptedStrings;

  private static long keyOffset;

  private static int urlMask;

  private static long passwordKey;

  static {
    // Int shift distances are masked to five bits, so 215 & 31 = 23: 8388608 (2^23) >>> 23 = 1,
    // and the left shift by 9 overflows to 0, giving urlMask = 1.
    urlMask = (8388608 >>> 215) | (8388608 << -215);
    keyBits = Long.reverse(-4447308786931240245L);
    // Same rotation pattern: 107 & 31 = 11, so 4096 >>> 11 = 2 and the left part overflows, giving
    // userKey = 2.
    userKey = ((4096 >>> 107) | (4096 << (~(107) + 1))) & (~0);
    // Same expression as keyBits, so keyOffset always equals keyBits.
    keyOffset = Long.reverse(-4447308786931240245L);
    // 249 & 31 = 25, and 100663296 is 3 * 2^25, so urlKey = 3; the int keys passed to the four
    // decode sites are therefore 1, 2, 3 and 0.
    urlKey = ((100663296 >>> 249) | (100663296 << (-(249)))) & (~0);
    passwordKey = Long.reverse(8811288516047499979L);
    passwordMask = Long.reverse(-5188146770730811392L);
    driverNameKey = Integer.reverse(0);
    // Built from the same inputs as passwordKey and passwordMask, so driverNameKeyHigh ^
    // driverNameMask equals passwordKey ^ passwordMask.
    driverNameKeyHigh = Long.reverse(8811288516047499979L);
    driverNameMask = Long.reverse(-5188146770730811392L);
    // Integer.reverse moves bit 29 to bit 2, so 536870912 becomes 4.
    encryptedCount = Integer.reverse(536870912);
    // 32 >>> 3 = 4, while 32 << 29 overflows to 0, giving cacheSize = 4.
    cacheSize = ((32 >>> 3) | (32 << (~(3) + 1))) & (~0);
    // Both arrays must exist before loadEncryptedStrings runs, because it writes into
    // encryptedStrings.
    decryptedCache = new String[encryptedCount];
    encryptedStrings = new String[cacheSize];
    loadEncryptedStrings();
  }

  /**
   * Uses DEFAULT mode and passes the consumer through so callers can apply extra Hikari settings.
   */
  public static DataSourceConfigurator create(
      PluginHost<?> plugin,
      ConnectionInfo2 connection,
      Consumer<HikariConfig> configConsumer) {
    return new DataSourceConfigurator(
        plugin, connection, configConsumer, ConnectionMode.DEFAULT);
  }

  /**
   * Fills encryptedStrings during class initialization; any failure is rethrown unchecked and so
   * fails class initialization.
   */
  private static void loadEncryptedStrings() {
    try {
      seedKey = -3220427531026963874L;
      long key = seedKey ^ 0xc97d12928ef02f75L;

      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, UTF_8));
      SecretKeyFactory secretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, UTF_8));
      byte[] keyBytes = new byte[8];
      // The key is split big-endian: byte 0 is bits 63..56, and byte i is found by shifting the i
      // lower-order bytes out first, so byte 1 is (key << 8) >>> 56.
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; i++) {
        keyBytes[i] = (byte) ((key << i * 8) >>> 56);
      }
      // An all-zero 8-byte IV is used, matching the initialization in a.
      cipher.init(
          Cipher.DECRYPT_MODE,
          secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // With groupCount 1 the loop visits only group 0, so the case 0 assignments fill all four
      // slots.
      int groupCount = 1;
      int group = 0;
      while (group < groupCount) {
        int encryptedIndex = group;
        switch (encryptedIndex) {
          case 0:
            encryptedStrings[0] = MessageCatalogS.decode("", (byte) 0x73, 65);
            encryptedStrings[1] = MessageCatalogC.decode("", (byte) 0x73, 65);
            encryptedStrings[2] = ErrorMessageDecoder.decode("", (byte) 0x73, 66);
            encryptedStrings[3] = StringDecoderTwo.decode("", (byte) 0x73, 69);
            break;

          case 1:
            encryptedStrings[0] = StringDecoder09.decode("", (byte) 0x73, 68);
            encryptedStrings[1] = StringDecoderE.decode("", (byte) 0x73, 70);
            encryptedStrings[2] = MessageCatalogJ.decode("", (byte) 0x73, 65);
            encryptedStrings[3] = MessageCatalogN.decode("", (byte) 0x73, 68);
            break;

          case 2:
            encryptedStrings[0] = MessageCatalogQ.decode("", (byte) 0x73, 69);
            break;

          case 4:
            encryptedStrings[0] = MessageCatalogS.decode("", (byte) 0x73, 65);
            break;
        }
        group++;
      }

    } catch (Throwable throwable) {
      // sneakyThrow rethrows checked exceptions unchanged from a static initializer, which cannot
      // declare them.
      throw sneakyThrow(throwable);
    }
  }

  private DataSourceConfigurator(
      PluginHost<?> plugin,
      ConnectionInfo2 connectionInfo,
      Consumer<HikariConfig> extraConfig,
      ConnectionMode connectionMode) {
    // Every instance reports ConnectionSource.SERVER; only the mode and the consumer differ
    // between factories.
    super(ConnectionSource.SERVER, plugin, connectionInfo, extraConfig, connectionMode);
  }

  /**
   * Produces a MutableCallSite whose target is a static method of this class, adapted with asType
   * to the requested type; lookup failures are wrapped with the requested name and type in the
   * message.
   */
  private static Object bootstrapMethod(Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(
          caller
              .findStatic(
                  DataSourceConfigurator.class,
                  new String(new byte[] {(byte) 97}, UTF_8),
                  MethodType.fromMethodDescriptorString(
                      DescriptorCatalog.decode("", (byte) 119, 70), DataSourceConfigurator.class.getClassLoader()))
              .asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(
          StringDecoderD.decode("", (byte) 119, 68)
              + name
              + MessageCatalogM.decode("", (byte) 119, 70)
              + type.toString(),
          exception);
    }
  }

  /**
   * Equivalent to create with no extra configuration, still in DEFAULT mode.
   */
  public static DataSourceConfigurator createDefault(
      PluginHost<?> plugin, ConnectionInfo2 connectionInfo) {
    return create(plugin, connectionInfo, null);
  }

  // Looked up by name from bootstrapMethod; decrypts and caches the string at the given index.
  private static String a(final int index, final long seed)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The seed from the caller is mixed with two fixed constants, so each call site can pass a
    // different seed for the same index.
    long k2 = seed ^ 0x1dL ^ 0xc97d12928ef02f75L;
    // Decryption runs only on the first request for an index; later calls return the cached
    // string.
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, UTF_8));
        secretKeyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(MessageCatalogS.decode("", (byte) 17, 65));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (k2 >>> 56);
      for (int i = 1; i < keyBytes.length; i++) {
        keyBytes[i] = (byte) ((k2 << i * 8) >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE,
          secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, then decrypted, then read as UTF-8.
      decryptedCache[index] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), UTF_8);
    }
    return decryptedCache[index];
  }

  @Override
  protected void configurePool(HikariConfig poolConfig, ConnectionInfo2 connectionInfo) {
    poolConfig.setDriverClassName(driverClassName());
    poolConfig.setJdbcUrl(resolveJdbcUrl(connectionInfo));
    poolConfig.setUsername(connectionInfo.getValue());
    poolConfig.setPassword(connectionInfo.getKey());
  }

  /**
   * Unlike createDefault, this selects ALTERNATE mode.
   */
  public static DataSourceConfigurator createWithoutConsumer(
      PluginHost<?> plugin, ConnectionInfo2 connectionInfo) {
    return new DataSourceConfigurator(plugin, connectionInfo, null, ConnectionMode.ALTERNATE);
  }

  @Override
  protected String driverClassName() {
    return decodeSite3(driverNameKey, driverNameKeyHigh ^ driverNameMask);
  }

  /**
   * Assembled as prefix, host, separator, port, separator, name, with each literal piece coming
   * from its own call site.
   */
  @Override
  protected String resolveJdbcUrl(ConnectionInfo2 connectionInfo) {
    return decodeSite0(urlMask, keyBits)
        + connectionInfo.getHost()
        + decodeSite1(userKey, keyOffset)
        + connectionInfo.getPort()
        + decodeSite2(urlKey, passwordKey ^ passwordMask)
        + connectionInfo.getName();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Slot 0 holds this site's call site; slot 1 is shared and holds the bootstrap handle.
   */
  private static String decodeSite0(int key, long encodedKey) {
    CallSiteCache cached =
        CallSiteCache.cells.get(0);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                0,
                CallSiteCache.site(
                    DataSourceConfigurator.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    DataSourceConfigurator.decryptType()),
                null);
      } catch (LinkageError linkageError) {
        // A link failure is stored, so every later call rethrows it instead of retrying.
        cached = CallSiteCache.keep(0, null, linkageError);
      }
    }
    try {
      // invokeExact needs the exact (int, long) String signature here, which decryptType
      // guarantees and CallSiteCache.site checks.
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(key, encodedKey);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Resolves the bootstrap method once and shares it through slot 1; reflective failures are
   * turned into LinkageErrors so they can be stored.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache cached = CallSiteCache.cells.get(1);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        DataSourceConfigurator.class,
                        "",
                        DataSourceConfigurator.bootstrapType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        cached =
            CallSiteCache.keep(
                1, null, CallSiteCache.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cached = CallSiteCache.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) cached.get();
  }

  /**
   * Mirrors the standard bootstrap signature of Lookup, String and MethodType, returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = new Class<?>[3];
    parameterTypes[0] = MethodHandles.Lookup.class;
    parameterTypes[1] = String.class;
    parameterTypes[2] = MethodType.class;
    return MethodType.methodType(
        Object.class, parameterTypes);
  }

  /**
   * The type every decode call site must have, as (int, long) returning String.
   */
  private static MethodType decryptType() {
    Class<?>[] parameterTypes = new Class<?>[2];
    parameterTypes[0] = int.class;
    parameterTypes[1] = long.class;
    return MethodType.methodType(
        String.class, parameterTypes);
  }

  /**
   * Same pattern as decodeSite0, but it uses slot 2.
   */
  private static String decodeSite1(int key, long encodedKey) {
    CallSiteCache cached =
        CallSiteCache.cells.get(2);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                2,
                CallSiteCache.site(
                    DataSourceConfigurator.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    DataSourceConfigurator.decryptType()),
                null);
      } catch (LinkageError linkageError) {
        cached = CallSiteCache.keep(2, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(key, encodedKey);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Same pattern, slot 3.
   */
  private static String decodeSite2(int key, long encodedKey) {
    CallSiteCache cached =
        CallSiteCache.cells.get(3);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                3,
                CallSiteCache.site(
                    DataSourceConfigurator.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    DataSourceConfigurator.decryptType()),
                null);
      } catch (LinkageError linkageError) {
        cached = CallSiteCache.keep(3, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(key, encodedKey);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Same pattern, slot 4; feeds driverClassName.
   */
  private static String decodeSite3(int key, long encodedKey) {
    CallSiteCache cached =
        CallSiteCache.cells.get(4);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                4,
                CallSiteCache.site(
                    DataSourceConfigurator.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    DataSourceConfigurator.decryptType()),
                null);
      } catch (LinkageError linkageError) {
        cached = CallSiteCache.keep(4, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(key, encodedKey);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Holds either a value or a LinkageError, never both in the paths used here.
   */
  private static final class CallSiteCache {

    /**
     * Slots 0, 2, 3 and 4 are the four decode sites and slot 1 is the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCache> cells =
        new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first writer win; a racing thread discards its own object and
      // returns the stored one, so every caller shares a single instance.
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    @SuppressWarnings("RedundantTypeArguments")
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.<Lookup, String, MethodType>invokeWithArguments(args);
        if (site instanceof CallSite) {
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return site;
        }
        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Checks that the bootstrap takes at least two parameters, the first a Lookup, then casts the
     * result to the Class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != (Object) Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.<Lookup, String, Class>invokeWithArguments(args);
        return MethodHandles.identity((Class) args[2]).invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the exception is mapped to the matching
     * error type.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error =
          new IncompatibleClassChangeError(exception.getMessage());
      // These checks run in sequence, so a later match replaces the IncompatibleClassChangeError
      // default.
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The cause is kept so stack traces show the original reflective failure.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
