/*
 * Opens JDBC connections to a database stored in a file, and decides at construction how the
 * driver is reached. When the plugin scheduler reports BUNDLED severity and is available, the
 * constructor only checks that a driver class loads by name, and openConnection goes through
 * DriverManager. Otherwise it builds a loader from three library modules and keeps a (String,
 * String, Properties) constructor of a class loaded from it, which openConnection calls
 * reflectively. Every class name, URL prefix and error message is kept as an encrypted entry in a
 * seven-slot table, filled during class initialization. Each accessor links its own call site once
 * through Linkage and bootstrap, and that site's target decrypts and caches the entry for the
 * given index and key.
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
import java.sql.DriverManager;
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

/**
 * Instances come only from create, because the constructor is private.
 */
public class SqlConnectionFactory extends AbstractConnectionProvider {

  /**
   * KEY_PART ^ KEY_MASK is the key for the class-name and URL lookups (slots 0, 2, 5, 6), and
   * KEY_DIRECT is the key for the message lookups (slots 1, 3, 4).
   */
  private static final long KEY_PART = Long.reverse(-1807291722748591710L);
  private static final long KEY_MASK = Long.reverse(-7493989779944505344L);
  private static final long KEY_DIRECT = Long.reverse(9145462571016454562L);

  /**
   * Decrypted values by slot; a null slot has not been decrypted yet.
   */
  private static String[] cache;
  /**
   * Base64 ciphertext per slot, read by a; initStrings must fill it before any accessor runs.
   */
  private static String[] encryptedStrings;
  private static long stringKeySeed;

  /**
   * Null when the bundled driver path is taken, and openConnection uses that to choose between
   * reflective construction and DriverManager.
   */
  private final Constructor<?> driverConstructor;
  /**
   * Absolute path of the database file, appended to the URL prefix on every openConnection call.
   */
  private final String path;
  private final Properties properties;

  static {
    // Seven slots match indices 0 through 6 used by the accessors; both arrays must exist before
    // initStrings writes into encryptedStrings.
    cache = new String[7];
    encryptedStrings = new String[7];
    initStrings();
  }

  private SqlConnectionFactory(PluginFacade<?> plugin, File file, Properties properties) {
    // Both conditions must hold for the bundled path; otherwise the driver comes from the library
    // modules.
    if (plugin.getScheduler().getSeverity() == Severity.BUNDLED && plugin.getScheduler().isAvailable()) {
      try {
        // Loading the class by name makes a missing driver fail here, before any connection is
        // attempted.
        Class.forName(driverClassName(0, KEY_PART ^ KEY_MASK));
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(driverMissingMessage(1, KEY_DIRECT), e);
      }
      // No constructor is kept, so openConnection falls through to DriverManager.
      driverConstructor = null;
    } else {
      ConfigHolder modes = plugin.getPermissions();
      LibraryModule[] modules = new LibraryModule[3];
      modules[0] = ModuleType.DRIVER_CORE;
      modules[1] = ModuleType.DRIVER_SUPPORT;
      modules[2] = ModuleType.DRIVER_EXTRA;
      // All three modules go into one createLoader call, and the class below is loaded through the
      // result.
      ResolvedTarget loader = modes.createLoader(modules);
      try {
        Class<?> loaderClass = loader.loadClass(loaderClassName(2, KEY_PART ^ KEY_MASK));
        // getConstructor finds only a public constructor taking (String, String, Properties);
        // openConnection passes URL, path and properties in that order.
        driverConstructor = loaderClass.getConstructor(String.class, String.class, Properties.class);
      } catch (ReflectiveOperationException e) {
        // A failure to load the class or to find that constructor aborts construction, wrapped as
        // an unchecked exception.
        throw new RuntimeException(e);
      }
    }

    // The parent folder is created here, before any connection opens; getParentFile returns null
    // for a bare file name, so the file needs a parent path.
    File folder = file.getParentFile();
    // exists is checked first because mkdirs returns false for a folder that is already there;
    // only a missing folder that cannot be created throws.
    if (!folder.exists() && !folder.mkdirs()) {
      throw new RuntimeException(folderErrorPrefix(3, KEY_DIRECT) + folder + folderErrorSuffix(4, KEY_DIRECT));
    }

    // Stored as an absolute path so that the connection URL does not depend on the process working
    // directory.
    path = file.getAbsolutePath();
    this.properties = properties;
  }

  /**
   * Decrypts and caches a string table entry. Looked up by its name from the bootstrap method.
   */
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with fixed constants; the result supplies the eight key bytes below.
    long derived = key ^ 0x19L ^ 0x2802b880b0541bf0L;
    // A slot is decrypted on its first request only; later calls return the cached string.
    if (cache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // If either the cipher or the key factory cannot be obtained, decryption stops with an
        // unchecked exception.
        throw new RuntimeException(CipherFailureText.decodeText("", (byte) 54, 70));
      }
      byte[] bytes = new byte[8];
      // Splits derived into bytes from most to least significant, with byte i equal to (derived <<
      // 8i) >>> 56; for example, 0x0102030405060708 gives 01, 02, up to 08.
      bytes[0] = (byte) (int) (derived >>> 56);
      for (int i = 1; i < 8; ++i) {
        bytes[i] = (byte) (int) (derived << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      // Decodes the slot's Base64 ciphertext, decrypts it and reads the plaintext as UTF-8.
      cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return cache[index];
  }

  @Override
  protected Connection openConnection() throws SQLException {
    // A kept constructor means the module-loaded class builds the connection itself.
    if (driverConstructor != null) {
      try {
        return (Connection) driverConstructor.newInstance(loaderUrlPrefix(5, KEY_PART ^ KEY_MASK) + path, path, properties);
      } catch (ReflectiveOperationException e) {
        // newInstance wraps exceptions thrown inside the constructor; an SQLException is unwrapped
        // so callers see it as declared, and anything else becomes unchecked.
        if (e.getCause() instanceof SQLException) {
          throw (SQLException) e.getCause();
        }
        throw new RuntimeException(e);
      }
    }
    // On the bundled path DriverManager chooses a registered driver that accepts the URL built
    // from the prefix and the absolute path.
    return DriverManager.getConnection(managerUrlPrefix(6, KEY_PART ^ KEY_MASK) + path, properties);
  }

  private static void initStrings() {
    try {
      // The seed and the constant give the key bytes through the same most-significant-first split
      // used in a.
      stringKeySeed = 5008152555502229351L;
      long derived = stringKeySeed ^ 0x2802b880b0541bf0L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (int) (derived >>> 56);
      for (int i = 1; i < 8; ++i) {
        bytes[i] = (byte) (int) (derived << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int current = 0; current < count; ++current) {
        switch (current) {
          case 0:
            // This slot order decides what each accessor index reads: 0 driver class, 1
            // missing-driver message, 2 loader class, 3 and 4 the folder error parts, 5
            // loaderUrlPrefix, 6 managerUrlPrefix.
            encryptedStrings[0] = DriverClassText.decodeText("", (byte) 18, 70);
            encryptedStrings[1] = DriverErrorText.decodeValue("", (byte) 18, 65);
            encryptedStrings[2] = LoaderClassText.decodeEntry("", (byte) 18, 69);
            encryptedStrings[3] = FolderErrorText.decodeChunk("", (byte) 18, 67);
            encryptedStrings[4] = FolderSuffixText.decodeEntry("", (byte) 18, 69);
            encryptedStrings[5] = LoaderUrlText.decodeValue("", (byte) 18, 65);
            encryptedStrings[6] = FolderErrorText.decodeBlock("", (byte) 18, 66);
            break;
          case 1:
            encryptedStrings[0] = DriverErrorText.decodeValue("", (byte) 18, 65);
            encryptedStrings[1] = AlternateErrorText.decodeChunk("", (byte) 18, 67);
            encryptedStrings[2] = AlternateLoaderText.decodeValue("", (byte) 18, 65);
            encryptedStrings[3] = AlternatePrefixText.decodeChunk("", (byte) 18, 67);
            encryptedStrings[4] = AlternateSuffixText.decodeValue("", (byte) 18, 65);
            encryptedStrings[5] = AlternateUrlText.decodeEntry("", (byte) 18, 69);
            encryptedStrings[6] = CipherFailureText.decodeBlock("", (byte) 18, 66);
            break;
          case 2:
            encryptedStrings[0] = FallbackDriverText.decodeBlock("", (byte) 18, 66);
            break;
          case 4:
            encryptedStrings[0] = ReserveDriverText.decodeEntry("", (byte) 18, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable fail) {
      // A failure of any kind, checked or not, leaves class initialization without being wrapped
      // here.
      throw rethrow(fail);
    }
  }

  @Override
  public ConfigSource source() {
    return ConfigSource.FILE;
  }

  /**
   * The driver check and the folder creation run immediately, inside this call.
   */
  public static SqlConnectionFactory create(PluginFacade<?> plugin, File file, Properties properties) {
    return new SqlConnectionFactory(plugin, file, properties);
  }

  private static Object bootstrap(MethodHandles.Lookup hintLookup, String hintName, MethodType hintMethodType) {
    try {
      // The target is a static method of this class, found by name with a type read from a
      // descriptor; asType adapts it to the requested site type so that invokeExact with (int,
      // long) returning String matches.
      return new MutableCallSite(hintLookup.findStatic(SqlConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
        MethodType.fromMethodDescriptorString(DescriptorText.decodeChunk("", (byte) 126, 67), SqlConnectionFactory.class.getClassLoader())).asType(hintMethodType));
    } catch (Exception e) {
      // The failure message includes the requested site name and type.
      throw new RuntimeException(BootstrapErrorText.decodeChunk("", (byte) 126, 67) + hintName + BootstrapDetailText.decodeBlock("", (byte) 126, 66) + hintMethodType.toString(), e);
    }
  }

  /**
   * Throws any Throwable without declaring it, because T is inferred as an unchecked type at the
   * call site; the RuntimeException return type lets callers write throw rethrow(x), although it
   * never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable fail) throws T {
    throw (T) fail;
  }

  /**
   * Cell 0 holds this accessor's linked site; after the first call the cached site is reused and
   * bootstrap does not run again.
   */
  private static String driverClassName(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        // A linkage failure is stored, so later calls rethrow the same error from get instead of
        // retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String type, which the argument types and the
      // String cast supply.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, including checked cipher exceptions, without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle that all seven accessors share; each accessor asks for it
   * only while linking its own cell.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
          MethodHandles.lookup().findStatic(SqlConnectionFactory.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A failed reflective lookup is turned into the matching LinkageError before it is stored.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The (Lookup, String, MethodType) to Object shape that bootstrap declares.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The type of every accessor site: (int index, long key) to String.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Follows the driverClassName linking pattern, using cell 2.
   */
  private static String driverMissingMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 3.
   */
  private static String loaderClassName(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 4; supplies the text before the folder in the mkdirs failure message.
   */
  private static String folderErrorPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 5; supplies the text after the folder in that message.
   */
  private static String folderErrorSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6.
   */
  private static String loaderUrlPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 7.
   */
  private static String managerUrlPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Links each call site once through the bootstrap method and remembers the result or the failure.
   */
  private static final class Linkage {
    /**
     * Index 1 holds the bootstrap handle and every other cell holds a call site, so eight cells
     * cover all indices used.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
    /**
     * A failed link stores a null value together with its error, and get checks the error first.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets only the first store win; a thread that loses the race
      // returns the winner's entry, so every caller shares one site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the name and the site type, in the order bootstrap
        // expects.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested site type; a site whose target type differs is rejected
        // instead of used.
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

    /**
     * Links a constant value: the handle must take a Lookup first and have at least two
     * parameters, and its result goes through an identity handle of the class in arguments[2],
     * which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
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
      // A cause that is already a LinkageError is reused as is.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Defaults to IncompatibleClassChangeError, and the checks below replace it by exception
      // kind; for example, a NoSuchMethodException becomes a NoSuchMethodError.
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
      // The cause is the original exception's cause, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows unchecked like rethrow, so the accessors pass target exceptions out unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
