/*
 * Opens JDBC connections to a database file, picking one of two driver routes when an instance is
 * built. If the plugin's database is not in the expected state or is disabled, the constructor
 * loads a connection class through a class loader made by the server and keeps its (String,
 * String, Properties) constructor. Otherwise it loads a driver class by name, and openConnection
 * later goes through DriverManager. Every string literal is stored as Base64 ciphertext and
 * decrypted on first use through per-slot call sites that are linked once and cached in
 * CallSiteCell.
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

public class DatabaseConnectionFactory extends AbstractDatabaseConnection {
   /**
    * Handed to the driver unchanged on every openConnection call.
    */
   private final Properties connectionProperties;
   /**
    * Null marks the DriverManager route; non-null marks the isolated class loader route.
    */
   private final Constructor<?> driverConstructor;
   private final String filePath;
   /**
    * Index-aligned cache for encodedStrings; a slot stays null until a() first decrypts that
    * index.
    */
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   /**
    * Assigned only in initEncodedStrings, where it is XORed with a constant to form that method's
    * cipher key.
    */
   private static long keySeed;

   /**
    * The constructor is private, so this is the only way to build an instance.
    */
   public static DatabaseConnectionFactory create(PluginAccess<?> plugin, File file, Properties properties) {
      return new DatabaseConnectionFactory(plugin, file, properties);
   }

   private DatabaseConnectionFactory(PluginAccess<?> plugin, File file, Properties properties) {
      // Takes the isolated loader route when either test fails: the state differs from
      // ActivationState.hitResult, or the database is disabled.
      if (plugin.getDatabase().getState() != ActivationState.hitResult || !plugin.getDatabase().isEnabled()) {
         PlayerProfile pluginLoader = plugin.getServer();
         // The three flags are passed as one array to createClassLoader.
         Result classLoader = pluginLoader.createClassLoader(
            new ConnectionOption[]{ConnectionState.loopbackFlag, ConnectionState.logFlag, ConnectionState.delayFlag}
         );

         try {
            Class<?> connectionClass = classLoader.loadClass(
               decodeString4(2, Long.reverse(-9160516168465775733L))
            );
            // Needs a public constructor taking exactly (String, String, Properties), the argument
            // order openConnection later supplies.
            this.driverConstructor = connectionClass.getConstructor(String.class, String.class, Properties.class);
         } catch (ReflectiveOperationException e) {
            // Class-not-found or missing-constructor failures abort construction unchecked.
            throw new RuntimeException(e);
         }
      } else {
         try {
            // Class.forName initializes the driver class so its static initializer can register it
            // with DriverManager before openConnection needs it.
            Class.forName(
               decodeString2(0, Long.reverse(-4981175714265955445L) ^ Long.reverse(4179340454199820288L))
            );
         } catch (ClassNotFoundException e) {
            throw new RuntimeException(
               decodeString3(1, Long.reverse(-9160516168465775733L)),
               e
            );
         }

         // A final field must be assigned on every branch, so this route stores null explicitly.
         this.driverConstructor = null;
      }

      // The file must have a parent path; for a bare name getParentFile returns null and the next
      // line cannot check it.
      File folder = file.getParentFile();
      // An existing folder passes straight through; an error is thrown only if the folder is
      // missing and mkdirs also returns false.
      if (!folder.exists() && !folder.mkdirs()) {
         throw new RuntimeException(
            decodeString5(3, Long.reverse(-9160516168465775733L))
               + folder
               + decodeString6(4, Long.reverse(-9160516168465775733L))
         );
      } else {
         // The absolute path keeps the connection pointing at the same file even if the working
         // directory changes.
         this.filePath = file.getAbsolutePath();
         this.connectionProperties = properties;
      }
   }

   @Override
   protected Connection openConnection() throws SQLException {
      // Chooses the route fixed at construction by whether a driver constructor was found.
      if (this.driverConstructor != null) {
         try {
            // Passes the decoded prefix joined to the path, then the bare path, then the shared
            // properties.
            return (Connection)this.driverConstructor.newInstance(
               decodeString0(5, Long.reverse(-9160516168465775733L))
                  + this.filePath,
               this.filePath,
               this.connectionProperties
            );
         } catch (ReflectiveOperationException e) {
            // newInstance wraps anything the constructor throws in InvocationTargetException, so a
            // driver SQLException is unwrapped and rethrown as is.
            if (e.getCause() instanceof SQLException) {
               throw (SQLException)e.getCause();
            } else {
               throw new RuntimeException(e);
            }
         }
      } else {
         // Relies on the driver registered by the Class.forName call in the constructor.
         return DriverManager.getConnection(
            decodeString1(6, Long.reverse(-9160516168465775733L))
               + this.filePath,
            this.connectionProperties
         );
      }
   }

   @Override
   public ConnectionFactory getDataSource() {
      // Every instance returns the same shared constant.
      return ConnectionFactory.expiryDuration;
   }

   // Links the string call sites to the decoder method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the type requested by the call site, so invokeExact
         // callers see (int, long)String.
         return new MutableCallSite(
            lookup.findStatic(
                  DatabaseConnectionFactory.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(AddressStrings.decode("", (byte)97, 65), DatabaseConnectionFactory.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup or adaptation failure is reported with the requested name and type in the
         // message.
         throw new RuntimeException(
            TextPool.lookup("", (byte)97, 70) + name + TextBank.lookup("", (byte)97, 70) + type.toString(),
            e
         );
      }
   }

   // Fills the table of encrypted strings
   private static void initEncodedStrings() {
      try {
         keySeed = -3332656224554255523L;
         // The key is keySeed XOR a fixed constant, so changing either changes all derived key
         // bytes.
         long key = keySeed ^ 0xa92e19869634b59fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the long into eight bytes, most significant first; for example
         // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
         keyBytes[0] = (byte)(key >>> 56);

         for (int index = 1; index < 8; index++) {
            // Shifting left by index * 8 and then unsigned right by 56 isolates byte number index
            // of the key.
            keyBytes[index] = (byte)(key << index * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With batches at 1 the loop runs once, so case 0 fills slots 0 to 6.
         int batches = 1;

         for (int batch = 0; batch < batches; batch++) {
            switch (batch) {
               case 0:
                  encodedStrings[0] = TextStore.decode("", (byte)63, 65);
                  encodedStrings[1] = TextCache.fetch("", (byte)63, 69);
                  encodedStrings[2] = TextVault.unpack("", (byte)63, 66);
                  encodedStrings[3] = TextSource.read("", (byte)63, 68);
                  encodedStrings[4] = TextSupply.decode("", (byte)63, 65);
                  encodedStrings[5] = TextVault.lookup("", (byte)63, 70);
                  encodedStrings[6] = TextArchive.unpack("", (byte)63, 66);
                  break;
               case 1:
                  encodedStrings[0] = TextRegistry.fetch("", (byte)63, 69);
                  encodedStrings[1] = TextCatalog.resolve("", (byte)63, 67);
                  encodedStrings[2] = TextLedger.unpack("", (byte)63, 66);
                  encodedStrings[3] = TextPool.resolve("", (byte)63, 67);
                  encodedStrings[4] = TextIndex.unpack("", (byte)63, 66);
                  encodedStrings[5] = TextStore.fetch("", (byte)63, 69);
                  encodedStrings[6] = TextStore.resolve("", (byte)63, 67);
                  break;
               case 2:
                  encodedStrings[0] = TextIndex.decode("", (byte)63, 65);
                  break;
               case 4:
                  encodedStrings[0] = TextIndex.unpack("", (byte)63, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure leaves the static initializer, so the class fails to initialize instead of
         // running with empty slots.
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two constants; callers pass different keys, and each key must
      // match the one used to encrypt that index.
      long derivedKey = key ^ 0x5cL ^ 0xa92e19869634b59fL;
      // The check is unsynchronized, so concurrent first calls may both decrypt; each stores an
      // equal string, so the result does not depend on which one wins.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Cipher or key factory setup failures become unchecked.
            throw new RuntimeException(TextShelf.read("", (byte)89, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derivedKey >>> 56);

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)(derivedKey << position * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it, and reads the plaintext as UTF-8 before
         // caching it.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static String decodeString0(int index, long key) {
      // Slot 0 caches this method's linked call site, or the error from linking it.
      CallSiteCell linked = CallSiteCell.cells.get(0);
      if (linked == null) {
         try {
            // Links on first use; keep stores the first result, so concurrent callers end up with
            // the same call site.
            linked = CallSiteCell.keep(0, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            // A failed link is cached too, so each later call rethrows the same error instead of
            // retrying.
            linked = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         // The String cast and the int and long arguments give invokeExact the exact (int,
         // long)String type it requires.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Lets checked exceptions from the target escape without being declared.
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 holds the bootstrap handle shared by all seven decodeString methods.
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(
               1,
               MethodHandles.lookup().findStatic(DatabaseConnectionFactory.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException failure) {
            // Reflective failures are converted so that they can be cached in the same form as
            // LinkageErrors.
            linked = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(failure));
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the (Lookup, String, MethodType) parameters expected by createSite's argument
      // list.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      // The call-site type every decodeString method invokes with.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same steps as decodeString0, cached in slot 2; openConnection's DriverManager route uses it.
    */
   private static String decodeString1(int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(2, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same steps as decodeString0, cached in slot 3; supplies the class name for Class.forName.
    */
   private static String decodeString2(int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(3, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same steps as decodeString0, cached in slot 4; supplies the message for a missing driver
    * class.
    */
   private static String decodeString3(int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(4, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same steps as decodeString0, cached in slot 5; supplies the class name loaded through the
    * server's class loader.
    */
   private static String decodeString4(int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(5, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same steps as decodeString0, cached in slot 6; supplies the text before the folder in the
    * mkdirs error.
    */
   private static String decodeString5(int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(6, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same steps as decodeString0, cached in slot 7; supplies the text after the folder in the
    * mkdirs error.
    */
   private static String decodeString6(int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(7, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * The unchecked generic cast lets any Throwable escape undeclared; the return type lets callers
    * write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Both arrays must exist before initEncodedStrings, which writes into encodedStrings.
      decodedStrings = new String[7];
      encodedStrings = new String[7];
      initEncodedStrings();
   }

   /**
    * Holds the outcome of one linking attempt: either a value or the LinkageError that stopped it.
    */
   private static final class CallSiteCell {
      /**
       * Eight slots: one for the bootstrap handle and one for each of the seven decodeString
       * methods.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty slot, then returns whatever the slot holds,
         // so the first stored outcome wins.
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrapMethod, Object... arguments) {
         try {
            Object made = bootstrapMethod.invokeWithArguments(arguments);
            // The result must be a CallSite whose target type equals arguments[2], the type the
            // caller asked for.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged; all other throwables are wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstant(MethodHandle bootstrapMethod, Object... arguments) {
         try {
            // Accepts only a handle with at least two parameters whose first is a Lookup; the
            // identity handle then converts the result to the class in arguments[2].
            if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned directly.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // The checks run in order, so a later matching type replaces the default
            // IncompatibleClassChangeError.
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

            // The new error is caused by the underlying cause if there is one, otherwise by the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-throw trick as rethrow, used by the decodeString methods.
       */
      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
