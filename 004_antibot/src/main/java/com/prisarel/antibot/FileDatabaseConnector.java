/*
 * Opens JDBC connections to a database kept in one file. It connects either through a driver that
 * DriverManager resolves from a URL, or by reflectively calling a (String, String, Properties)
 * constructor of a driver class loaded from a plugin-built class loader. The constructor picks one
 * path from the plugin settings and records the choice in connectionConstructor, which
 * openConnection reads on every call. Every literal the class needs, including class names, URL
 * prefixes and error messages, comes from a seven-slot Base64 table: the static initializer fills
 * it, and method a decrypts a slot with DES on first use and caches the result. Each decrypt
 * helper reaches a through its own lazily linked call site kept in Linkage.cells, and all of those
 * sites share the bootstrap handle stored in cell 1.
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

public class FileDatabaseConnector extends AbstractSqlConnection {

   /**
    * Null when the DriverManager path is chosen; otherwise the driver class's public
    * three-argument constructor.
    */
   private final Constructor<?> connectionConstructor;
   private final String filePath;
   private final Properties driverProperties;
   /**
    * Evaluates to 0, the table slot of the class name loaded with Class.forName in the
    * system-driver branch.
    */
   private static int bootstrapSeed = Integer.reverse(0);
   private static long seedKey = Long.reverse(-3173313438660956544L);
   /**
    * Integer.reverse moves the top bit to bit 0, giving slot 1; errorMask rotates -1 and stays -1,
    * so errorIndex & errorMask is still 1.
    */
   private static int errorIndex = Integer.reverse(Integer.MIN_VALUE);
   private static int errorMask = (-1 >>> 2) | (-1 << -2);
   private static long errorKey = Long.reverse(-3173313438660956544L);
   /**
    * Rotating 6 (binary 110) right by one gives 3, the storage array length; the three index
    * fields below come to 0, 1 and 2, for example 262144 is 2^18 and 210 mod 32 is 18, so it
    * rotates down to 1.
    */
   private static int storageCount = (6 >>> 1) | (6 << -1);
   private static int storageIndexA = ((0 >>> 142) | (0 << -142)) & ~0;
   private static int storageIndexB = (262144 >>> 210) | (262144 << -210);
   private static int storageIndexC = (131072 >>> 48) | (131072 << -48);
   /**
    * 2^24 rotated right by 247 mod 32 = 23 gives slot 2; the two key halves are XORed together at
    * the call.
    */
   private static int driverNameIndex = (16777216 >>> 247) | (16777216 << -247);
   private static long driverNameKeyA = Long.reverse(-4182119755191947648L);
   private static long driverNameKeyB = Long.reverse(1585267068834414592L);
   /**
    * Reversing 0xC0000000 gives 3, the parameter count; paramIndexA to C come to 0, 1 and 2, for
    * example 2^28 rotated by 155 mod 32 = 27 is 2.
    */
   private static int ctorParamCount = Integer.reverse(-1073741824);
   private static int paramIndexA = (0 >>> 82) | (0 << -82);
   private static int paramIndexB = (16 >>> 132) | (16 << -132);
   private static int paramIndexC = ((268435456 >>> 155) | (268435456 << -155)) & ~0;
   /**
    * 1610612736 is 3 shifted left by 29, and 253 mod 32 is 29, so this is slot 3;
    * dirErrorTailIndex below is 2^18 rotated by 16, slot 4.
    */
   private static int dirErrorIndex = ((1610612736 >>> 253) | (1610612736 << -253)) & ~0;
   private static int dirErrorMask = ((-1 >>> 149) | (-1 << -149)) & ~0;
   private static long dirErrorKey = Long.reverse(-3173313438660956544L);
   private static int dirErrorTailIndex = (262144 >>> 176) | (262144 << -176);
   private static int dirErrorTailMask = ((-1 >>> 145) | (-1 << -145)) & ~0;
   private static long dirErrorTailKey = Long.reverse(-3173313438660956544L);
   /**
    * Also 3; the three argument indices come to 0, 1 and 2, and urlPrefixIndex to 5, since
    * reversing 0xA0000000 moves bits 31 and 29 to bits 0 and 2.
    */
   private static int ctorArgCount = Integer.reverse(-1073741824);
   private static int urlArgIndex = (0 >>> 130) | (0 << -130);
   private static int urlPrefixIndex = Integer.reverse(-1610612736);
   private static int urlPrefixMask = ((-1 >>> 6) | (-1 << -6)) & ~0;
   private static long urlPrefixKey = Long.reverse(-3173313438660956544L);
   private static int dbPathArgIndex = Integer.reverse(Integer.MIN_VALUE);
   private static int propsArgIndex = Integer.reverse(1073741824);
   /**
    * 24576 is 6 shifted left by 12, and 44 mod 32 is 12, so the DriverManager URL prefix sits in
    * slot 6.
    */
   private static int jdbcUrlIndex = (24576 >>> 44) | (24576 << -44);
   private static long jdbcUrlKey = Long.reverse(-3173313438660956544L);
   /**
    * Both table lengths come to 7, covering exactly the slots 0 through 6 that the index fields
    * above select.
    */
   private static int decryptedCount = Integer.reverse(-536870912);
   private static int encryptedCount = ((234881024 >>> 249) | (234881024 << -249)) & ~0;
   /**
    * Plaintext cache per slot; a null entry means that slot has not been decrypted yet.
    */
   private static String[] decryptedStrings = new String[decryptedCount];
   private static String[] encryptedStrings = new String[encryptedCount];
   private static long tableKeySeed;

   static {
      // Runs before any constructor or decrypt call, so encryptedStrings is filled before method a
      // reads it.
      initStrings();
   }

   private FileDatabaseConnector(
      BotPlugin<?> plugin, File file, Properties driverProperties) {
      // Both conditions must hold to rely on an already available driver; otherwise the driver
      // comes from the plugin's own class loader.
      if (plugin.getSettings().getMode() == CheckMode.SYSTEM
            && plugin.getSettings().isDriverProvided()) {
         try {
            // Loading the class by name runs its static initializer; a missing class is rethrown
            // with the message from slot 1.
            Class.forName(decryptClassName(bootstrapSeed, seedKey));
         } catch (ClassNotFoundException e) {
            throw new RuntimeException(decryptErrorMessage(
                  errorIndex & errorMask, errorKey), e);
         }

         // A null constructor tells openConnection to go through DriverManager instead.
         this.connectionConstructor = null;
      } else {
         ClassLoaderFactory classLoaderFactory = plugin.getClassLoaderFactory();
         // Three storage entries, at slots 0, 1 and 2, are handed to the factory that builds the
         // loader.
         FileStorage[] files = new FileStorage[storageCount];
         files[storageIndexA] = EncryptedConstants.packedLong90;
         files[storageIndexB] = EncryptedConstants.packedInt139;
         files[storageIndexC] = EncryptedConstants.packedLong67;
         DriverClassLoader classLoader = classLoaderFactory.create(files);

         try {
            // The class name from slot 2 is resolved through the custom loader rather than the
            // caller's loader.
            Class<?> javaSqlDriver =
                  classLoader.loadClass(decryptDriverName(driverNameIndex, driverNameKeyA ^ driverNameKeyB));
            Class<?>[] constructorParameterTypes = new Class[ctorParamCount];
            constructorParameterTypes[paramIndexA] = String.class;
            constructorParameterTypes[paramIndexB] = String.class;
            constructorParameterTypes[paramIndexC] = Properties.class;
            // getConstructor finds only public constructors; a mismatch throws
            // NoSuchMethodException, which is wrapped below.
            this.connectionConstructor = javaSqlDriver.getConstructor(constructorParameterTypes);
         } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
         }
      }

      // The file must have a parent path; its directory is created when absent before any
      // connection is opened.
      File parentFile = file.getParentFile();
      if (!parentFile.exists() && !parentFile.mkdirs()) {
         // The message is slot 3, then the directory, then slot 4.
         throw new RuntimeException(decryptDirError(dirErrorIndex & dirErrorMask,
               dirErrorKey) + parentFile + decryptDirErrorTail(dirErrorTailIndex & dirErrorTailMask,
               dirErrorTailKey));
      } else {
         // An absolute path keeps later connections independent of the process working directory.
         this.filePath = file.getAbsolutePath();
         this.driverProperties = driverProperties;
      }
   }

   // Bootstrap for the string call sites: links them to the decryptor "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // asType adapts the found method to the requested type, so the callers' invokeExact with
      // (int, long) returning String matches exactly.
      try {
         return new MutableCallSite(lookup.findStatic(FileDatabaseConnector.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorText.descriptor("",
                     (byte) 102, 67), FileDatabaseConnector.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The failure message carries the requested name and type to identify which site failed.
         throw new RuntimeException(BootstrapText.failurePrefix("",
               (byte) 102, 65) + name
               + BootstrapText.failureSeparator("", (byte) 102, 69)
               + type.toString(), e);
      }
   }

   // Decrypts and caches the string table entry at the given index
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Each call site supplies its own key, which is XORed with two fixed constants to form the
      // 64-bit DES key material.
      long desKey = key ^ 0x68L ^ 0xc302d83e7ef2ce9fL;
      // Only a cache miss builds a cipher; later calls return the stored plaintext directly.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any lookup failure is replaced by a plain runtime exception with a fixed message.
            throw new RuntimeException(CipherFailureText.message("",
                  (byte) 102, 68));
         }
         // Key bytes are taken big-endian: byte i is the i-th most significant byte, so
         // 0x0102030405060708 becomes 01, 02, … 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (desKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the same as in initStrings.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot is Base64-decoded, decrypted, and read as UTF-8, then stored so the next call
         // hits the cache.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
               StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   /**
    * The constructor is private, so this factory is the only way to build an instance.
    */
   public static FileDatabaseConnector create(
      BotPlugin<?> plugin, File file, Properties properties) {
      return new FileDatabaseConnector(plugin, file, properties);
   }

   @Override
   protected Connection openConnection() throws SQLException {
      // Set once in the constructor, so every connection from one instance takes the same path.
      if (this.connectionConstructor != null) {
         try {
            // Argument order matches the (String, String, Properties) parameter order looked up in
            // the constructor: slot 5 prefix plus path, bare path, properties.
            Object[] arguments = new Object[ctorArgCount];
            arguments[urlArgIndex] = decryptPathPrefix(urlPrefixIndex & urlPrefixMask,
               urlPrefixKey) + this.filePath;
            arguments[dbPathArgIndex] = this.filePath;
            arguments[propsArgIndex] = this.driverProperties;
            return (Connection) this.connectionConstructor.newInstance(arguments);
         } catch (ReflectiveOperationException e) {
            // newInstance wraps constructor failures in InvocationTargetException; unwrapping
            // hands callers the driver's own SQLException.
            if (e.getCause() instanceof SQLException) {
               throw (SQLException) e.getCause();
            } else {
               throw new RuntimeException(e);
            }
         }
      } else {
         // Slot 6 supplies the URL prefix that DriverManager matches against the registered
         // drivers.
         return DriverManager.getConnection(decryptJdbcUrl(jdbcUrlIndex,
            jdbcUrlKey) + this.filePath, this.driverProperties);
      }
   }

   // Fills the encrypted string table
   private static void initStrings() {
      try {
         // The seed is XORed with the same constant that method a uses.
         tableKeySeed = 105770758298693539L;
         long key = tableKeySeed ^ 0xc302d83e7ef2ce9fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  // Slots are filled in index order 0 to 6, matching the index fields declared
                  // above.
                  encryptedStrings[0] = LeadFragments.fragment("",
                        (byte) 39, 70);
                  encryptedStrings[1] = SecondaryFragments.fragment("",
                        (byte) 39, 65);
                  encryptedStrings[2] = MiddleFragments.fragment("",
                        (byte) 39, 70);
                  encryptedStrings[3] = CentralFragments.fragment("",
                        (byte) 39, 69);
                  encryptedStrings[4] = SharedFragments.fragment("",
                        (byte) 39, 68);
                  encryptedStrings[5] = LateFragments.fragment("",
                        (byte) 39, 70);
                  encryptedStrings[6] = TailFragments.fragment("",
                        (byte) 39, 69);
                  break;
               case 1:
                  encryptedStrings[0] = AltLeadFragments.fragment("",
                        (byte) 39, 67);
                  encryptedStrings[1] = AltSecondFragments.fragment("",
                        (byte) 39, 67);
                  encryptedStrings[2] = AltMiddleFragments.fragment("",
                        (byte) 39, 68);
                  encryptedStrings[3] = ReserveFragments.fragment("",
                        (byte) 39, 70);
                  encryptedStrings[4] = BootstrapText.fragment("",
                        (byte) 39, 66);
                  encryptedStrings[5] = SharedFragments.alternateFragment("",
                        (byte) 39, 65);
                  encryptedStrings[6] = AltTailFragments.fragment("",
                        (byte) 39, 68);
                  break;
               case 2:
                  encryptedStrings[0] = SpareFragments.fragment("",
                        (byte) 39, 66);
                  break;
               case 4:
                  encryptedStrings[0] = ReserveFragments.alternateFragment("",
                        (byte) 39, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the throwable on unchanged, checked or not, so the class initializer
         // fails with the original cause.
         throw rethrow(thrown);
      }
   }

   @Override
   public ConnectionDialect getDatabase() {
      // Fixed for this connector regardless of which driver path was chosen.
      return ConnectionDialect.FILE;
   }

   /**
    * The unchecked cast to T is erased, so checked throwables leave without being declared; the
    * return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0; the first call builds the call site, and a LinkageError is cached so every later
    * call rethrows that same error.
    */
   private static String decryptClassName(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) returning String type; the String cast at the
         // call site supplies that return type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Decryption exceptions from method a, including checked cipher exceptions, propagate
         // unchanged.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle that every call site is built from.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(FileDatabaseConnector.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted into a LinkageError so they can be cached like the
            // others.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      // get rethrows a cached error instead of returning a handle.
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the signature of the bootstrap method: (Lookup, String, MethodType) returning
      // Object.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptorType() {
      // Matches method a: (int, long) returning String.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as decryptClassName, using cell 2.
    */
   private static String decryptErrorMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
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
    * Same linking pattern, using cell 3.
    */
   private static String decryptDriverName(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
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
    * Same linking pattern, using cell 4.
    */
   private static String decryptDirError(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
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
    * Same linking pattern, using cell 5.
    */
   private static String decryptDirErrorTail(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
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
    * Same linking pattern, using cell 6.
    */
   private static String decryptPathPrefix(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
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
    * Same linking pattern, using cell 7.
    */
   private static String decryptJdbcUrl(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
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

   // Lazily linked call sites, one cell per site
   private static final class Linkage {
      /**
       * Eight cells: cell 1 holds the shared bootstrap handle, and cells 0 and 2 to 7 each hold
       * one call site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer store a value; a thread that loses the race
       * returns the winner's entry, so every thread sees the same site or error.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments[2] is the requested MethodType, and the built site's target must match it
       * exactly.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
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

      /**
       * A LinkageError cause is reused as is; otherwise the most specific error type wins, because
       * the later checks overwrite the earlier ones.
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
       * Same erased-cast rethrow as the outer rethrow method.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
