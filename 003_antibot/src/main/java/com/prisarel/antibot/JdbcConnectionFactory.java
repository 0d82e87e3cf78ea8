/*
 * Opens embedded database connections by building a driver connection object through reflection,
 * from a class loaded by a plugin-supplied class loader. The constructor resolves that class and
 * picks a two- or five-argument constructor by driver type, creates the database file's parent
 * directory, and stores the path and settings. openConnection then calls the chosen constructor on
 * every request. String constants such as the URL prefix, class name, error texts and default
 * schema come from small helpers. Each helper links a call site once, caches it in
 * CallSiteLinkage, and routes to method a, which decrypts entries of encryptedStrings into
 * decryptedStrings on first use.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JdbcConnectionFactory extends AbstractConnectionProvider {

   /**
    * Cache of plaintext strings, index-aligned with encryptedStrings; a null entry means that
    * index has not been decrypted yet.
    */
   private static final String[] decryptedStrings;
   /**
    * Base64 ciphertexts filled by initStrings during class initialization; method a reads the
    * entry with the same index it caches.
    */
   private static final String[] encryptedStrings;
   /**
    * Assigned in initStrings and XORed there with a constant to form the key bytes.
    */
   private static long keyMaterial;
   private final DriverType driverType;
   private final String jdbcUrl;
   private final Properties connectionProperties;
   /**
    * Chosen in the constructor so its parameter count matches the argument array openConnection
    * builds for the same driverType.
    */
   private final Constructor<?> driverConstructor;
   /**
    * Never null when built through the six-argument create, which substitutes defaultSchema for
    * null; only the non-LEGACY constructor receives it.
    */
   @Nullable
   private final String schemaName;
   @Nullable
   private final Object ownerHandle;

   static {
      // Size 5 covers the indices the helpers pass: driverClassName 0, mkdirErrorPrefix 1,
      // mkdirErrorSuffix 2, urlPrefix 3, defaultSchema 4.
      decryptedStrings = new String[5];
      encryptedStrings = new String[5];
      // Must run after both arrays exist, because it writes into encryptedStrings.
      initStrings();
   }

   @Override
   protected Connection openConnection() throws SQLException {
      try {
         // The key argument is XORed with 2 here, and method a XORs it with 2 again, so a works
         // from the value Long.reverse returns. The decrypted prefix is joined to the database
         // file's absolute path.
         String urlString = urlPrefix(3, Long.reverse(3630531617414655501L) ^ 2L) + this.jdbcUrl;
         // Each call builds a fresh connection. LEGACY drivers get (url, properties); the others
         // also get schemaName, ownerHandle and false for the boolean parameter.
         return this.driverType == DriverType.LEGACY ? (Connection)this.driverConstructor.newInstance(new Object[]{urlString, this.connectionProperties}) : (Connection)this.driverConstructor.newInstance(new Object[]{urlString, this.connectionProperties, this.schemaName, this.ownerHandle, false});
      } catch (ReflectiveOperationException exception) {
         // newInstance wraps constructor failures in InvocationTargetException, so the cause is
         // unwrapped to let driver SQL errors reach callers as SQLException; anything else becomes
         // a RuntimeException.
         if(exception.getCause() instanceof SQLException) {
            throw (SQLException)exception.getCause();
         } else {
            throw new RuntimeException(exception);
         }
      }
   }

   /**
    * Sets up the cipher and fills the ciphertext table. Because count is fixed at 1, only case 0
    * runs, and it fills all five slots.
    */
   private static void initStrings() {
      try {
         keyMaterial = -5731732595079887284L;
         long keyTmp = keyMaterial ^ 0x8a138f556af90bbcL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits keyTmp into bytes, most significant first: byte i is (keyTmp << 8i) >>> 56, so
         // 0x0102030405060708 gives bytes 01 through 08.
         keyBytes[0] = (byte)((int)(keyTmp >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyTmp << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, keyed from a DESKeySpec over the eight bytes with an
         // eight-byte IV.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               encryptedStrings[0] = StringDecoder8.decryptA("", (byte) 44, 65);
               encryptedStrings[1] = ErrorMessageDecoder.decode("", (byte) 44, 69);
               encryptedStrings[2] = ChannelStringsA.decode("", (byte) 44, 66);
               encryptedStrings[3] = StringDecoderB.decode("", (byte) 44, 66);
               encryptedStrings[4] = ChannelStringsH.decode("", (byte) 44, 68);
               break;
            case 1:
               encryptedStrings[0] = KeyedTextDecoder.decode("", (byte) 44, 69);
               encryptedStrings[1] = ChannelStringsD.decode("", (byte) 44, 66);
               encryptedStrings[2] = EncodedStringDecoder2.decode("", (byte) 44, 67);
               encryptedStrings[3] = StringDecoderC3.decode("", (byte) 44, 68);
               encryptedStrings[4] = ChannelStringsB.decode("", (byte) 44, 65);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderC.decode("", (byte) 44, 69);
               break;
            case 4:
               encryptedStrings[0] = StringDecoder22.decode("", (byte) 44, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // sneakyThrow rethrows checked exceptions without declaring them; the JVM passes an Error
         // out of static initialization as is and wraps anything else in
         // ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Passes null schema and owner, so the six-argument create substitutes the default schema.
    */
   public static JdbcConnectionFactory create(PluginFacade<?> plugin, DriverType driverType, File databaseFile, Properties connectionProperties) {
      return create(plugin, driverType, databaseFile, connectionProperties, (String)null, (Object)null);
   }

   private JdbcConnectionFactory(PluginFacade<?> plugin, DriverType driverType, File databaseFile, Properties connectionProperties, @Nullable String schemaName, @Nullable Object ownerHandle) {
      // The class loader is built over one source, the driver type's data file, so the driver
      // class resolves from that file.
      ClassLoaderFactory factory = plugin.getLang();
      DataFileSource[] sources = new DataFileSource[1];
      sources[0] = driverType.dataFileSource;
      DriverClassLoader classLoader = factory.createLoader(sources);

      try {
         // Index 0 decrypts to the driver class name that is loaded from the plugin-built loader.
         Class<?> clazz = classLoader.loadClass(driverClassName(0, Long.reverse(3630531617414655501L) ^ 2L));
         if(driverType == DriverType.LEGACY) {
            this.driverConstructor = clazz.getConstructor(new Class[]{String.class, Properties.class});
         } else {
            this.driverConstructor = clazz.getConstructor(new Class[]{String.class, Properties.class, String.class, Object.class, Boolean.TYPE});
         }
      } catch (ReflectiveOperationException exception) {
         throw new RuntimeException(exception);
      }

      // If the parent directory is missing and mkdirs fails, the constructor throws with a message
      // built from the strings at indices 1 and 2, and no fields are assigned.
      File parentFile = databaseFile.getParentFile();
      if(!parentFile.exists() && !parentFile.mkdirs()) {
         throw new RuntimeException(mkdirErrorPrefix(1, Long.reverse(8242217635842043405L)) + parentFile + mkdirErrorSuffix(2, Long.reverse(3630531617414655501L) ^ 2L));
      } else {
         this.driverType = driverType;
         // Stored as an absolute path so the connection URL does not depend on the process's
         // working directory when openConnection runs later.
         this.jdbcUrl = databaseFile.getAbsolutePath();
         this.connectionProperties = connectionProperties;
         this.schemaName = schemaName;
         this.ownerHandle = ownerHandle;
      }
   }

   // Looked up by name from the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Undoes the caller's XOR with 2, XORs with the same constant initStrings uses, and splits
      // the result into key bytes most significant first.
      byte[] keyBytes = new byte[8];
      long keyTmp = (key ^ 2L) ^ 0x8a138f556af90bbcL;
      keyBytes[0] = (byte)((int)(keyTmp >>> 56));

      for(int i = 1; i < 8; ++i) {
         keyBytes[i] = (byte)((int)(keyTmp << i * 8 >>> 56));
      }

      // Decryption happens only on the first request for an index; later calls return the cached
      // string.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(EncodedStringDecoder2.decodeMessage("", (byte) 15, 70));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored ciphertext, decrypts it, and reads the plaintext bytes as
         // UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal((byte[])Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public DatabaseLocation getDatabaseConfig() {
      // Always reports the embedded location, whatever the driver type.
      return DatabaseLocation.EMBEDDED;
   }

   /**
    * Finds a static method of this class by a name built from a byte array and a descriptor from
    * DescriptorDecoder, then adapts it to the requested type inside a MutableCallSite. On failure
    * the error message includes the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String dynamicMethodName, MethodType type) {
      try {
         MethodHandle target = caller.findStatic(JdbcConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 62, 65), JdbcConnectionFactory.class.getClassLoader()));
         return new MutableCallSite(target.asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(StringDecoder22.decodeMessage("", (byte) 62, 65) + dynamicMethodName + BootstrapMessageDecoder.decode("", (byte) 62, 66) + type.toString(), exception);
      }
   }

   public static JdbcConnectionFactory create(PluginFacade<?> plugin, DriverType driverType, File databaseFile, Properties connectionProperties, @Nullable String schemaName, @Nullable Object ownerHandle) {
      // A null schema is replaced with the decrypted string at index 4 before construction.
      return new JdbcConnectionFactory(plugin, driverType, databaseFile, connectionProperties, schemaName != null?schemaName:defaultSchema(4, Long.reverse(8242217635842043405L)), ownerHandle);
   }

   /**
    * T is inferred as an unchecked type at the call site, so any Throwable escapes without a
    * throws clause; the RuntimeException return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each of these resolves an encrypted string through a lazily linked call site.
   private static String urlPrefix(int index, long key) {
      // Slot 0 holds this helper's call site. The first caller links it through the bootstrap and
      // stores either the site or the LinkageError, and later calls reuse it, so a stored error is
      // rethrown by get on every call.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type; site already checked that the
         // target has it.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows the Throwable unchanged and unchecked.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap method handle that all five string helpers share. Reflective
      // failures are turned into LinkageErrors by failure, so they are cached like other errors.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(JdbcConnectionFactory.class, "", bootstrapType());

            linked = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException exception) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the (Lookup, String, MethodType) parameters that bootstrap declares, with an
      // Object return.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};

      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The (int, long) to String shape of method a, which every string call site must have.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class[]{
         int.class, long.class
      };
      return MethodType.methodType(String.class, parameters);
   }

   private static String driverClassName(int index, long key) {
      // Same lazy linking as urlPrefix, using slot 2.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String mkdirErrorPrefix(int index, long key) {
      // Same lazy linking, using slot 3.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String mkdirErrorSuffix(int index, long key) {
      // Same lazy linking, using slot 4.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String defaultSchema(int index, long key) {
      // Same lazy linking, using slot 5.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds one-time link results in six slots: slot 1 holds the bootstrap handle and slots 0 and 2
    * to 5 hold string call sites. Each entry holds either a value or the error that linking
    * raised.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         CallSiteLinkage candidate = new CallSiteLinkage(value, error);
         // compareAndSet keeps only the first stored result; a thread that loses the race reads
         // the winner's entry, so all callers share one call site or one error per slot.
         cells.compareAndSet(index, null, candidate);
         return (CallSiteLinkage)cells.get(index);
      }

      Object get() {
         // A cached failure is rethrown on every access instead of retrying the link.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals args[2]. Errors pass through unchanged, and any other
       * Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if(!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if(((CallSite)result).getTarget().type().equals(args[2])) {
                  return result;
               } else {
                  throw new WrongMethodTypeException();
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Rejects bootstraps with fewer than two parameters or whose first parameter is not a
            // Lookup.
            boolean needsLookup = bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class;
            if(needsLookup) {
               throw new BootstrapMethodError();
            } else {
               // Passing the bootstrap result through an identity handle of type args[2] converts
               // it to that class.
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError as the fallback.
         if(exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The cause is the exception's own cause, or the exception itself when it has none.
            error.initCause(exception.getCause() == null?exception:exception.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as sneakyThrow, used by the helpers to pass invocation failures
       * through unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
