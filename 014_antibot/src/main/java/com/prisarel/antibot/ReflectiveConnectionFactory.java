/*
 * Opens JDBC connections to a file-based database by loading a driver class through a loader built
 * from the plugin's server and calling one of its constructors reflectively. Construction picks a
 * two-parameter or a five-parameter constructor by DriverKind, creates the database file's parent
 * directory and keeps the file's absolute path. Each openConnection call prefixes that path and
 * builds a new connection instance. The class name, the directory error text and the URL prefix
 * are held Base64-encoded and encrypted; the static initializer fills them in, and method a
 * decrypts each on first use and caches it by index. Each lookup goes through a lazily linked call
 * site held in CallSiteLinkage.cells.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectiveConnectionFactory extends AbstractConnectionHolder {

    /**
     * Decides the constructor shape both here and in openConnection, so the two branches must stay
     * in step.
     */
    private final DriverKind driverType;
    /**
     * Resolved once in the constructor and reused for every connection.
     */
    private final Constructor<?> driverConstructor;
    /**
     * Holds only the absolute file path; openConnection adds the prefix on each call.
     */
    private final String url;
    /**
     * The same Properties object is handed to every driver constructor call.
     */
    private final Properties properties;

    private ReflectiveConnectionFactory(PluginDelegate<?> plugin, DriverKind driverType, Properties properties, File file) {
        TextRegistry server = plugin.getServer();
      // One-element array (constructorArgCount is 1), so the loader is built from the driver
      // kind's naming alone.
      DataFileNaming[] dependencies = new DataFileNaming[constructorArgCount];
      dependencies[nullSlotIndex] = driverType.naming;
        UrlClassLoader loader = server.createLoader(dependencies);
        try {
            // Gets the class name from cache slot 0; a mixes the key argument keyMixOne ^
            // decryptKeyHigh again before using it.
            Class<?> driverClass = loader.loadClass(decryptClassName(nameIndex, keyMixOne ^ decryptKeyHigh));
          // LEGACY resolves (String, Properties): classCountDriver is 2, with indexes 0 and 1.
          if (driverType == DriverKind.LEGACY) {
            Class<?>[] ctorArgs = new Class[classCountDriver];
                ctorArgs[zeroIndex] = String.class;
                ctorArgs[indexOne] = Properties.class;
              driverConstructor = driverClass.getConstructor(ctorArgs);
            } else {
            // Other kinds resolve five parameters in this order: String, Properties, String,
            // Object, boolean (indexes 0, 1, 2, 3, 4 from the static block).
            Class<?>[] ctorArgs = new Class[argCountOverride];
                ctorArgs[indexZero] = String.class;
                ctorArgs[indexSeven] = Properties.class;
              ctorArgs[classCountValue] = String.class;
                ctorArgs[indexFour] = Object.class;
                ctorArgs[indexThree] = boolean.class;
              driverConstructor = driverClass.getConstructor(ctorArgs);
            }
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
        File parent = file.getParentFile();
        // Does nothing if the directory exists; otherwise it throws only when mkdirs reports
        // failure. The message joins decrypted texts 1 and 2 around the path.
        if (!parent.exists() && !parent.mkdirs()) {
          throw new RuntimeException(decryptMkdirsError(mkdirsFailMessageIndex, keyMixTwo ^ encryptKeyOne) + parent + decryptMkdirsSuffix(tagIndex, keyMixThree ^ encryptKeyTwo));
        }
      this.driverType = driverType;
        // An absolute path keeps the resulting URL independent of the working directory.
        url = file.getAbsolutePath();
      this.properties = properties;
    }

  @Override
    public ConfigConstants getDataSource() {
      return ConfigConstants.DATA_SOURCE;
    }

  /**
   * Static factory; note that it takes file before properties while the constructor takes the
   * reverse order.
   */
  public static ReflectiveConnectionFactory create(PluginDelegate<?> implementation, DriverKind driverType, File file, Properties properties) {
      return new ReflectiveConnectionFactory(implementation, driverType, properties, file);
    }

  @Override
    protected Connection openConnection() throws SQLException {
      try {
          // The prefix comes from cache slot 3 (urlPrefixKey) and is decrypted only on the first
          // call.
          String connectionUrl = decryptUrlPrefix(urlPrefixKey, decryptKeyLow) + url;
          Object result;
          if (driverType == DriverKind.LEGACY) {
            // These argument layouts must match the constructor chosen in the constructor; a
            // mismatch makes newInstance throw IllegalArgumentException.
            Object[] ctorParams = new Object[argArraySizeDriver];
              ctorParams[indexArgZero] = connectionUrl;
              ctorParams[propertiesSlot] = properties;
              result = driverConstructor.newInstance(ctorParams);
            } else {
            Object[] ctorParams = new Object[argArraySizeOther];
              ctorParams[indexArgUrl] = connectionUrl;
              ctorParams[propsIndex] = properties;
              // Slots 2 and 3 fill the String and Object parameters with null. Slot 4 gets false,
              // because autoCommitFlag is 0 and 0 != 0 is false.
              ctorParams[flagIndexTwo] = null;
              ctorParams[nullIndexOne] = null;
              ctorParams[indexEight] = autoCommitFlag != 0;
              result = driverConstructor.newInstance(ctorParams);
            }
          // The cast fails with ClassCastException if the loaded class does not implement
          // Connection.
          return (Connection) result;
        } catch (ReflectiveOperationException e) {
          // newInstance wraps constructor exceptions in InvocationTargetException; unwrapping it
          // lets SQL failures reach callers as SQLException.
          if (e.getCause() instanceof SQLException) {
            throw (SQLException) e.getCause();
          }
          throw new RuntimeException(e);
        }
    }

  /**
   * Runs once from the static initializer and writes the encrypted texts into slots 0 to 3 of
   * encryptedStrings. Any failure goes through rethrowUnchecked, so class initialization fails.
   */
  private static void initEncryptedStrings() {
    try {
      keyOne = -8743691168410885855L;
      long k = keyOne ^ 0x4eb6bd92f4581da4L;
      Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory s = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] raw = new byte[8];
      // Splits k into eight key bytes, most significant first; for example, k = 0x0102030405060708
      // gives bytes 01, 02, 03 and so on up to 08.
      raw[0] = (byte) (k >>> 56);
      for (int i = 1; i < 8; i++) {
        raw[i] = (byte) ((k << i * 8) >>> 56);
      }
      byte[] iv = new byte[8];
      // Mode 2 is Cipher.DECRYPT_MODE.
      c.init(2, s.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(iv));
      int l = 1;
      // l is 1, so the body runs once with i = 0, and case 0 fills all four slots.
      for (int i = 0; i < l; i++) {
        switch (i) {
          case 0: {
            encryptedStrings[0] = StringDecoderH2.decrypt(
                "",
                (byte) 82,
                70
            );
            encryptedStrings[1] = StringDecoderC.decrypt(
                "",
                (byte) 82,
                65
            );
            encryptedStrings[2] = DescriptorTextDecoder.decrypt(
                "",
                (byte) 82,
                69
            );
            encryptedStrings[3] = StringDecoderC5.decrypt(
                "",
                (byte) 82,
                65
            );
            break;
          }
          case 1: {
            encryptedStrings[0] = StringDecryptorG.decrypt(
                "",
                (byte) 82,
                65
            );
            encryptedStrings[1] = DescriptorDecoder.decrypt(
                "",
                (byte) 82,
                69
            );
            encryptedStrings[2] = StringDecryptorE2.decrypt(
                "",
                (byte) 82,
                67
            );
            encryptedStrings[3] = StringDecoderH2.decrypt(
                "",
                (byte) 82,
                70
            );
            break;
          }
          case 2: {
            encryptedStrings[0] = StringDecryptorF.decrypt(
                "",
                (byte) 82,
                66
            );
            break;
          }
          case 4: {
            encryptedStrings[0] = StringDecoderC5.decode(
                "",
                (byte) 82,
                69
            );
            break;
          }
        }
      }
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  // Resolved by its name "a" in bootstrapCallSite; decrypts and caches the string at the given index.
  private static String a(int id, long k) throws InvalidAlgorithmParameterException, InvalidKeyException,InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The low byte of k is XORed with 0x65, then the whole value is XORed with the same constant
    // used in initEncryptedStrings.
    long k2 = (0x65 ^ k) ^ 0x4eb6bd92f4581da4L;
    // A null slot means not yet decrypted. Only the first call per id decrypts, and later calls
    // return the cached text whatever k they pass.
    if (decryptedStrings[id] == null) {
      Cipher c;
      SecretKeyFactory s;
      try {
        c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        s = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or key factory is reported with a decoded message and
        // without the original exception.
        throw new RuntimeException(
            StringDecryptorF.decode(
                "",
                (byte) 97,
                69
            )
        );
      }

      byte[] raw = new byte[8];
      raw[0] = (byte) (k2 >>> 56);
      for (int i = 1; i < 8; i++) {
        raw[i] = (byte) ((k2 << (i * 8)) >>> 56);
      }
      byte[] iv = new byte[8];
      c.init(
          2,
          s.generateSecret(new DESKeySpec(raw)),
          new IvParameterSpec(iv)
      );
      // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. id must be 0 to
      // 3, because both arrays have four slots.
      decryptedStrings[id] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[id];
  }

  /**
   * Links a mutable call site to a static method of this class, whose type is read from a
   * descriptor string. asType adapts that method to the type the caller requested.
   */
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
          lookup
              .findStatic(
                  ReflectiveConnectionFactory.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringDecoderE.decrypt(
                          "",
                          (byte) 50,
                          67
                      ),
                      ReflectiveConnectionFactory.class.getClassLoader()
                  )
              )
              .asType(type)
      );
    } catch (Exception e) {
      // The failure message includes the requested name and type, and the cause is kept.
      throw new RuntimeException(
          StringDecoderF.decrypt(
              "",
              (byte) 50,
              70
          ) + name + StringDecoder13.decrypt(
              "",
              (byte) 50,
              70
          ) + type.toString(),
          e
      );
    }
  }

  /**
   * T is inferred as an unchecked type at each call site, so checked throwables pass without being
   * declared. The return type lets callers write throw so that the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
    throw (T) exception;
  }
  
  private static int constructorArgCount;
  private static long keyOne;
  private static long decryptKeyHigh;
  private static long decryptKeyLow;
  private static long encryptKeyOne;
  private static long encryptKeyTwo;
  private static long keyMixOne;
  private static int classCountDriver;
  private static int nullSlotIndex; // 0
  private static int zeroIndex; // 0
  private static int argCountOverride;
  private static int indexZero; // 0
  private static int indexSeven;
  private static int classCountValue;
  private static int nullIndexOne;
  private static int indexFour;
  private static int indexThree;
  private static int argArraySizeOther;
  private static int indexArgUrl; // 0
  private static int propsIndex;
  private static int flagIndexTwo;
  private static int indexEight;
  private static int autoCommitFlag; // 0
  private static long keyMixTwo;
  private static long keyMixThree;
  private static int indexOne; // 1
  private static int tagIndex;
  private static int nameIndex; // 0
  private static int argArraySizeDriver;
  private static int indexArgZero; // 0
  private static int propertiesSlot;
  private static int decryptedCacheSize;
  private static int encryptedStringCount;
  private static String[] decryptedStrings;
  private static String[] encryptedStrings;
  private static int urlPrefixKey;
  private static int mkdirsFailMessageIndex;

  // Array sizes, slot indexes and key parts used by the constructor and openConnection.
  static {
    constructorArgCount = 1;
    nullSlotIndex = 0;
    nameIndex = 0;
    keyMixOne = Long.reverse(-8897876348289936031L);
    decryptKeyHigh = Long.reverse(-6485183463413514240L);
    classCountDriver = 2;
    zeroIndex = 0;
    indexOne = 1;
    argCountOverride = 5;
    indexZero = 0;
    indexSeven = 1;
    classCountValue = 2;
    indexFour = 3;
    indexThree = 4;
    mkdirsFailMessageIndex = 1;
    keyMixTwo = Long.reverse(-8897876348289936031L);
    encryptKeyOne = Long.reverse(-6485183463413514240L);
    tagIndex = 2;
    keyMixThree = Long.reverse(-8897876348289936031L);
    encryptKeyTwo = Long.reverse(-6485183463413514240L);
    urlPrefixKey = 3;
    decryptKeyLow = Long.reverse(2487223509702677857L);
    argArraySizeDriver = 2;
    indexArgZero = 0;
    propertiesSlot = 1;
    argArraySizeOther = 5;
    indexArgUrl = 0;
    propsIndex = 1;
    flagIndexTwo = 2;
    nullIndexOne = 3;
    indexEight = 4;
    autoCommitFlag = 0;
    decryptedCacheSize = 4;
    encryptedStringCount = 4;
    // The arrays must exist before initEncryptedStrings, which writes into encryptedStrings.
    decryptedStrings = new String[decryptedCacheSize];
    encryptedStrings = new String[encryptedStringCount];
    initEncryptedStrings();
  }

    // Lazily linked call sites for the string lookups; a failed link is kept and rethrown.
    private static final class CallSiteLinkage {
    /**
     * Slot 0 is the class name, 1 the bootstrap handle, 2 and 3 the directory error texts, and 4
     * the URL prefix.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(5);

      final Object value;

      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

      /**
       * compareAndSet keeps the first stored result; a thread that loses the race drops its own
       * and returns the stored one, so all threads share one linkage or one failure.
       */
      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

      @SuppressWarnings("unchecked")
      <T> T get() {
        // A stored failure is rethrown on every get, so a failed link is never retried.
        if (error != null) {
          throw error;
        }
      return (T) value;
    }

      static Object site(MethodHandle bootstrap, Object... args) {
        try {
        // args are the lookup, the name and the requested MethodType, in that order.
        Object result = bootstrap.invokeWithArguments(args);
          if (!(result instanceof java.lang.invoke.CallSite)) {
            throw new ClassCastException();
        }
        // The linked target must have exactly the requested type at args[2].
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          // Converts the bootstrap result to the requested type.
          return MethodHandles.identity((Class<?>) args[2])
              .invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }

      /**
       * Converts reflective lookup failures into linkage errors: IllegalAccessException becomes
       * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
       * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. A cause
       * that is already a LinkageError is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException c) {
        if (c.getCause() instanceof LinkageError) {
          return (LinkageError) c.getCause();
      }
        LinkageError e = new IncompatibleClassChangeError(c.getMessage());
        if (c instanceof IllegalAccessException) {
          e = new IllegalAccessError(c.getMessage());
        }
        if (c instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(c.getMessage());
      }
        if (c instanceof NoSuchFieldException) {
          e = new NoSuchFieldError(c.getMessage());
      }
        // The cause is the underlying cause if there is one, otherwise the reflective exception
        // itself.
        e.initCause(c.getCause() == null ? c : c.getCause());
        return e;
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, for use by the call-site helpers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable c) throws T {
        throw (T) c;
    }
  }

  /**
   * On the first call it links cell 0 through bootstrapHandle with type (int, long) returning
   * String, then invokes the cached target with the index and key.
   */
  private static String decryptClassName(int c, long encryptedAsciiCode) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(
            0,
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "" +
                    "",
                decryptMethodType()
            ),
            null
            );
      } catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the symbolic type (int, long) returning String exactly; dropping the
      // String cast or changing the argument types gives WrongMethodTypeException.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(c, encryptedAsciiCode);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Caches in cell 1 a handle to a static method of this class with the bootstrap signature.
   * Reflective failures are stored as linkage errors produced by failure.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(
            1,
            MethodHandles.lookup().findStatic(
                ReflectiveConnectionFactory.class,
                "" +
                    "",
                bootstrapMethodType()
            ),
            null
            );
      } catch (ReflectiveOperationException e) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(1, null, e);
      }
    }
    return linkage.get();
  }

  /**
   * Matches bootstrapCallSite's parameters (Lookup, String, MethodType) and its Object result.
   */
  private static MethodType bootstrapMethodType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[]{
            MethodHandles.Lookup.class, String.class, MethodType.class
        }
    );
  }

  /**
   * Matches the signature of a, taking int and long and returning String; site checks each linked
   * target against it.
   */
  private static MethodType decryptMethodType() {
    return MethodType.methodType(
        String.class,
        new Class<?>[]{
            int.class, long.class
        }
    );
  }

  /**
   * Same linking pattern as decryptClassName, using cell 2; it is called with index 1.
   */
  private static String decryptMkdirsError(int c, long encryptedAsciiCode) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(
            2,
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "" +
                    "",
                decryptMethodType()
            ),
            null
            );
      } catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(c, encryptedAsciiCode);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Same linking pattern, using cell 3; it is called with index 2 (tagIndex).
   */
  private static String decryptMkdirsSuffix(int c, long encryptedAsciiCode) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(
            3,
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "" +
                    "",
                decryptMethodType()
            ),
            null
            );
      } catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(c, encryptedAsciiCode);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Same linking pattern, using cell 4; it is called with index 3 (urlPrefixKey).
   */
  private static String decryptUrlPrefix(int c, long encryptedAsciiCode) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(
            4,
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "" +
                    "",
                decryptMethodType()
            ),
            null
            );
      } catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(c, encryptedAsciiCode);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }
}
