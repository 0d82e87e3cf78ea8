/*
 * Opens JDBC connections to a database stored in a file, for the anti-bot platform. The
 * constructor picks one of two ways to reach the driver. In the first, a driver class is loaded
 * with Class.forName and connections come from DriverManager. In the second, a driver class comes
 * from a dependency class loader and its (String, String, Properties) constructor is called
 * reflectively. A null driverConstructor marks the first way, and openConnection branches on it.
 * Driver class names, error texts and URL prefixes come from private accessors: each links a
 * cached call site whose target decrypts and caches a string from a static table filled during
 * class initialization.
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

public class JdbcConnectionProvider extends AbstractConnectionProvider {
   /**
    * The same Properties object is handed to the driver on every openConnection call.
    */
   private final Properties connection;
   private final String databasePath;
   /**
    * Null when the driver was loaded by Class.forName; otherwise the public (String, String,
    * Properties) constructor that openConnection calls to build each connection.
    */
   private final Constructor<?> driverConstructor;
   /**
    * Plain-text cache with the same indices as encryptedStrings; a slot stays null until a
    * decrypts it.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 cipher texts for indices 0 to 6, filled by loadEncryptedStrings while the class
    * initializes.
    */
   private static String[] encryptedStrings;
   private static long cipherSeed;

   private JdbcConnectionProvider(AntiBotPlatform<?> platform, File databaseFile, Properties connection) {
      // Both checks must hold; if either fails, the driver comes from the dependency class loader
      // instead.
      if (platform.getDefaults().getFlag() == VersionFlags.BUILTIN && platform.getDefaults().isBuiltinDriver()) {
         try {
            // A JDBC driver class registers with DriverManager when it initializes, which the
            // DriverManager branch of openConnection relies on.
            Class.forName(driverClassName(0, Long.reverse(-7912505236863730117L) ^ Long.reverse(4467570830351532032L)));
         } catch (ClassNotFoundException var5) {
            throw new RuntimeException(missingDriverMessage(1, Long.reverse(-7912505236863730117L) ^ Long.reverse(4467570830351532032L)), var5);
         }

         // Leaving this null is what sends openConnection to DriverManager.
         this.driverConstructor = null;
      } else {
         // The class loader is built over three dependencies, so the driver class and the classes
         // it needs resolve through it rather than the plugin's own loader.
         PluginClassLoader loader = platform.getDependencyLoader().createClassLoader(new Dependency[]{CipherModes.DRIVER_CORE, CipherModes.DRIVER_SUPPORT, CipherModes.DRIVER_RUNTIME});

         try {
            Class<?> driverClazz = loader.loadClass(loadedDriverClassName(2, Long.reverse(-7912505236863730117L) ^ Long.reverse(4467570830351532032L)));
            // getConstructor finds only public constructors; if there is none with these three
            // parameters, the NoSuchMethodException is wrapped below.
            this.driverConstructor = driverClazz.getConstructor(String.class, String.class, Properties.class);
         } catch (ReflectiveOperationException var6) {
            throw new RuntimeException(var6);
         }
      }

      // databaseFile must have a parent in its path, since getParentFile returns null for a bare
      // name and the exists call would then fail.
      File parentFile = databaseFile.getParentFile();
      // Short-circuit: mkdirs runs only when the directory is missing, so the error is thrown only
      // if it is missing and cannot be created.
      if (!parentFile.exists() && !parentFile.mkdirs()) {
         // The message is a decoded prefix, the directory path, then a decoded suffix.
         throw new RuntimeException(directoryErrorPrefix(3, Long.reverse(-7912505236863730117L) ^ Long.reverse(4467570830351532032L)) + parentFile + directoryErrorSuffix(4, Long.reverse(-6039007791877603781L)));
      } else {
         // Storing the absolute path keeps the connection URL independent of the process working
         // directory.
         this.databasePath = databaseFile.getAbsolutePath();
         this.connection = connection;
      }
   }

   /**
    * Reports the FILE kind to callers of the abstract provider.
    */
   @Override
   public ConnectionPool2 getSource() {
      return ConnectionPool2.FILE;
   }

   @Override
   protected Connection openConnection() throws SQLException {
      if (this.driverConstructor != null) {
         try {
            // The driver constructor gets the URL (decoded prefix plus path), the bare path and
            // the properties.
            return (Connection)this.driverConstructor.newInstance(constructorUrlPrefix(5, Long.reverse(-6039007791877603781L)) + this.databasePath, this.databasePath, this.connection);
         } catch (ReflectiveOperationException var2) {
            // Constructor.newInstance wraps what the constructor throws, so an SQLException from
            // the driver is unwrapped to reach callers as declared.
            if (var2.getCause() instanceof SQLException) {
               throw (SQLException)var2.getCause();
            } else {
               throw new RuntimeException(var2);
            }
         }
      } else {
         // URL is a decoded prefix plus the absolute path; DriverManager chooses the registered
         // driver that accepts it.
         return DriverManager.getConnection(managerUrlPrefix(6, Long.reverse(-7912505236863730117L) ^ Long.reverse(4467570830351532032L)) + this.databasePath, this.connection);
      }
   }

   /**
    * Static factory; all setup, including driver loading and directory creation, happens in the
    * constructor.
    */
   public static JdbcConnectionProvider create(AntiBotPlatform<?> platform, File databaseFile, Properties connection) {
      return new JdbcConnectionProvider(platform, databaseFile, connection);
   }

   /**
    * T is inferred as an unchecked type at the call site, so a checked Throwable is rethrown
    * unchanged without being declared; the RuntimeException return type lets callers write throw
    * rethrow(x).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable var0) throws T {
      throw (T) var0;
   }

   // Bootstrap for the string decoding call sites: binds them to the static decoder "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found static handle to the type requested by the accessor, so the
         // call site's target type matches what CallSiteLinkage.site checks.
         return new MutableCallSite(lookup.findStatic(JdbcConnectionProvider.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("",
               (byte) 9, 70), JdbcConnectionProvider.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The failure message includes the requested name and type so a linking error points to
         // the call that failed.
         throw new RuntimeException(MessageDecoder.decipher("",
               (byte) 9, 69) + name + TypeTextDecoder.decode("", (byte) 9, 65)
               + type.toString(), e);
      }
   }

   private static void loadEncryptedStrings() {
      try {
         // The seed stored here feeds the key derivation just below.
         cipherSeed = -2558736648938156983L;
         long key = cipherSeed ^ 0x83b12ba771b7f767L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int chunks = 1;
         for (int chunk = 0; chunk < chunks; chunk++) {
            switch (chunk) {
               case 0:
                  // Slot i here is what a later Base64-decodes and decrypts when an accessor
                  // passes index i.
                  encryptedStrings[0] = StringTableDecoder.decode("", (byte) 58, 65);
                  encryptedStrings[1] = PayloadDecoder.decode("", (byte) 58, 65);
                  encryptedStrings[2] = ResourceDecoder.unscramble("", (byte) 58, 66);
                  encryptedStrings[3] = ConfigTextDecoder.reveal("", (byte) 58, 70);
                  encryptedStrings[4] = KeyTextDecoder.unscramble("", (byte) 58, 66);
                  encryptedStrings[5] = PathTextDecoder.reveal("", (byte) 58, 70);
                  encryptedStrings[6] = LabelDecoder.decipher("", (byte) 58, 69);
                  break;
               case 1:
                  encryptedStrings[0] = MessageDecoder.decode("", (byte) 58, 65);
                  encryptedStrings[1] = LabelDecoder.decode("", (byte) 58, 65);
                  encryptedStrings[2] = SymbolDecoder.decipher("", (byte) 58, 69);
                  encryptedStrings[3] = TokenDecoder.reveal("", (byte) 58, 70);
                  encryptedStrings[4] = KeyTextDecoder.unmask("", (byte) 58, 68);
                  encryptedStrings[5] = TokenDecoder.unscramble("", (byte) 58, 66);
                  encryptedStrings[6] = ResourceDecoder.unscramble("", (byte) 58, 66);
                  break;
               case 2:
                  encryptedStrings[0] = EntryDecoder.decipher("", (byte) 58, 69);
                  break;
               case 4:
                  encryptedStrings[0] = FieldTextDecoder.decode("", (byte) 58, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Crypto exceptions escape unwrapped, so class initialization fails with the original
         // cause inside the JVM's ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * Accessor for cell 0. It links once: the bootstrap handle is invoked with a lookup, a name and
    * decoderType, and the resulting call site, or the LinkageError from failing to build it, is
    * stored in the shared cell. Each call then invokes the site's target with the given index and
    * seed.
    */
   private static String driverClassName(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly (int, long) to String, which the String cast and the
         // primitive arguments provide and which site verified against decoderType.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // pass rethrows checked exceptions from decryption unchanged without declaring them.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Resolves the bootstrap method once into cell 1; every accessor calls this before linking its
    * own cell.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(JdbcConnectionProvider.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // A ReflectiveOperationException cannot be stored, so failure turns it into the
            // matching LinkageError first.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      // If linking failed, get rethrows the stored error here on every call rather than retrying.
      return (MethodHandle) linked.get();
   }

   /**
    * (Lookup, String, MethodType) to Object, the shape of bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long) to String, the shape every accessor invokes and the decoder must match.
    */
   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as driverClassName, using cell 2.
    */
   private static String missingDriverMessage(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking, cell 3; supplies the class name loaded through the dependency class loader.
    */
   private static String loadedDriverClassName(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking, cell 4.
    */
   private static String directoryErrorPrefix(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking, cell 5.
    */
   private static String directoryErrorSuffix(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking, cell 6.
    */
   private static String constructorUrlPrefix(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking, cell 7, the last of the eight cells.
    */
   private static String managerUrlPrefix(int index, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Lazily decrypts (DES) and caches the encrypted string at the given index.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends only on the seed, so changing the seed passed for an index changes how
      // that slot decrypts.
      long key = seed ^ 124L ^ 0x83b12ba771b7f767L;
      // Decryption runs once per index; later calls return the cached text.
      if (decryptedStrings[index] == null) {
         SecretKeyFactory keyFactory;
         Cipher cipher;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception var9) {
            // Lookup failures are replaced by a RuntimeException with a decoded message, dropping
            // the original cause.
            throw new RuntimeException(ErrorTextDecoder.decipher("", (byte) 121, 69));
         }

         byte[] keyBytes = new byte[8];
         // Key bytes are taken most significant first: byte i is (key << 8i) >>> 56, so a key of
         // 0x0102030405060708 gives bytes 1 to 8, and for i = 3 the shift leaves 0x04.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, one DES block.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // index must be 0 to 6, the length of both arrays; the bytes are Base64-decoded,
         // decrypted, read as UTF-8 and cached.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   static {
      // Both arrays must exist before loadEncryptedStrings writes encryptedStrings and before any
      // accessor reaches a.
      decryptedStrings = new String[7];
      encryptedStrings = new String[7];
      loadEncryptedStrings();
   }

   // Links each string decoding call site once and caches the result or the linkage error.
   private static final class CallSiteLinkage {
      /**
       * One cell per accessor index, 0 to 7, shared by all threads.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells;
      final Object value;
      final LinkageError error;

      static {
         // 8 ^ 8 ^ 8 evaluates to 8, matching the eight indices used.
         cells = new AtomicReferenceArray<CallSiteLinkage>(8 ^ 8 ^ 8);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a result only into an empty cell, so when threads race the first
       * result wins and every caller gets that same stored object back.
       */
      static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
         cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
         return cells.get(idx);
      }

      /**
       * A cell holds either a value or an error; a stored error is thrown on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are the lookup, the name and the expected MethodType at index 2; the bootstrap
       * result must be a CallSite whose target has exactly that type.
       */
      static Object site(MethodHandle entry, Object... arguments) {
         try {
            Object callSite = entry.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return callSite;
         } catch (Error var5) {
            throw var5;
         } catch (Throwable var6) {
            throw new BootstrapMethodError(var6);
         }
      }

      /**
       * Requires a handle whose first of at least two parameters is a Lookup; its result is passed
       * through identity of the Class at arguments[2], which converts it to that type.
       */
      static Object constant(MethodHandle entry, Object... arguments) {
         try {
            if (entry.type().parameterCount() < 2
                  || entry.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(entry.invokeWithArguments(arguments));
         } catch (Error var7) {
            throw var7;
         } catch (Throwable var8) {
            throw new BootstrapMethodError(var8);
         }
      }

      /**
       * Reuses a LinkageError cause as is; otherwise picks the error matching the exception type,
       * with IncompatibleClassChangeError for any other kind. For example, a NoSuchMethodException
       * with no cause becomes a NoSuchMethodError whose cause is that exception.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               result = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(ex.getMessage());
            }

            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by the accessors.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T) ex;
      }
   }
}
