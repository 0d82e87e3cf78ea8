/*
 * Opens JDBC connections through a driver class that is loaded by a separate class loader built
 * from a ClassSourceRef's provider. The constructor resolves the driver class and one of two
 * constructor shapes, chosen by DriverKind, and makes sure the file's parent directory exists.
 * openConnection then builds a URL from a stored prefix plus the file's absolute path and invokes
 * that constructor on each call. The class name, URL prefix and error texts come from a four-entry
 * table filled in the static initializer and decrypted on first use by a(int, long). That method
 * is reached through method handles that CallSiteLinker links once and caches per slot, while
 * array sizes and slot positions live in static fields computed by bit arithmetic.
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

/**
 * Extends ConnectionHolder by supplying openConnection and getSource; instances come only from
 * create, since the constructor is private.
 */
public class ConnectionLoader extends ConnectionHolder {
   private static int extendedFlagArg;
   private static int urlIndex;
   private static int taskIndex;
   private static int classicUrlArg;
   private static int extendedFourthArg;
   private static long cipherSeed;
   private static int classicPropsParam;
   private static int extendedThirdArg;
   private static int urlMask;
   private static int extendedPropsArg;
   private static long urlKey;
   private static int extendedThirdParam;
   private static long driverClassKey;
   /**
    * Passed unchanged as the second driver constructor argument on every openConnection.
    */
   private final Properties properties;
   private static int dirErrorIndex;
   private static int cacheSize;
   private final String absolutePath;
   private final DriverKind driverKind;
   private static int dirErrorMask;
   private static int classicUrlParam;
   private static int extendedFlagParam;
   private static int extendedUrlParam;
   private static int extendedPropsParam;
   /**
    * Integer.reverse moves bit 31 to bit 0, giving 1, so the task array handed to createLoader has
    * a single entry.
    */
   private static int slotCount = Integer.reverse(Integer.MIN_VALUE);
   private static int extendedParamCount;
   private static int extendedArgCount;
   private static int tableSize;
   private static int extendedUrlArg;
   private static long dirErrorSuffixKey;
   private static int driverClassMask;
   /**
    * Resolved once in the constructor; its parameter list matches driverKind, and openConnection
    * fills an argument array of the same shape.
    */
   private final Constructor<?> ctor;
   /**
    * Base64 texts read by a(int, long) at indices 0 to 3: index 0 gives the driver class name, 1
    * and 2 the parts of the directory error, and 3 the URL prefix, as the callers' indices show.
    */
   private static String[] encryptedTable;
   /**
    * Holds decrypted results under the same index; a null entry means it has not been decrypted
    * yet.
    */
   private static String[] decryptedCache;
   private static int extendedFourthParam;
   private static int classicPropsArg;
   private static long dirErrorKey;
   private static int driverClassIndex;
   private static int classicParamCount;
   private static int dirErrorSuffixIndex;
   private static int classicArgCount;
   private static int extendedFlagValue;

   static {
      // Each value is either Integer.reverse or a rotate written as x >>> n | x << -n (or ~n + 1),
      // with both shift counts taken mod 32.
      taskIndex = 0 >>> 235 | 0 << ~235 + 1;
      driverClassIndex = Integer.reverse(0);
      driverClassMask = Integer.reverse(-1);
      driverClassKey = Long.reverse(5144478495220252757L);
      // CLASSIC layout: reversing 1 << 30 gives a count of 2, with the String URL at slot 0 and
      // Properties at slot 1.
      classicParamCount = Integer.reverse(1073741824);
      classicUrlParam = (0 >>> 161 | 0 << ~161 + 1) & ~0;
      classicPropsParam = Integer.reverse(Integer.MIN_VALUE);
      // The other kind: reversing bits 31 and 29 gives 5 slots. They hold String 0, Properties 1
      // (2097152 rotated right by 21), String 2, Object 3, and boolean 4 (16 rotated right by 2).
      extendedParamCount = Integer.reverse(-1610612736);
      extendedUrlParam = (0 >>> 92 | 0 << -92) & ~0;
      extendedPropsParam = 2097152 >>> 117 | 2097152 << ~117 + 1;
      extendedThirdParam = (Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << ~62 + 1) & ~0;
      extendedFourthParam = Integer.reverse(-1073741824);
      extendedFlagParam = 16 >>> 2 | 16 << ~2 + 1;
      // Table indices are 1 here, then 2 (64 rotated right by 5) for the suffix and 3 for the URL;
      // each mask is -1, so index & mask leaves the index unchanged.
      dirErrorIndex = Integer.reverse(Integer.MIN_VALUE);
      dirErrorMask = (-1 >>> 151 | -1 << -151) & ~0;
      dirErrorKey = Long.reverse(5144478495220252757L);
      dirErrorSuffixIndex = 64 >>> 165 | 64 << ~165 + 1;
      dirErrorSuffixKey = Long.reverse(5144478495220252757L);
      urlIndex = Integer.reverse(-1073741824);
      urlMask = -1 >>> 5 | -1 << -5;
      urlKey = Long.reverse(5144478495220252757L);
      // Argument layouts mirror the parameter layouts: 2 slots for CLASSIC and 5 otherwise. The
      // boolean at slot 4 takes extendedFlagValue, which is 0 and so passes false.
      classicArgCount = (134217728 >>> 250 | 134217728 << -250) & ~0;
      classicUrlArg = Integer.reverse(0);
      classicPropsArg = Integer.reverse(Integer.MIN_VALUE);
      extendedArgCount = 671088640 >>> 219 | 671088640 << -219;
      extendedUrlArg = (0 >>> 104 | 0 << -104) & ~0;
      extendedPropsArg = Integer.reverse(Integer.MIN_VALUE);
      extendedThirdArg = Integer.reverse(1073741824);
      extendedFourthArg = Integer.reverse(-1073741824);
      extendedFlagArg = 268435456 >>> 26 | 268435456 << ~26 + 1;
      extendedFlagValue = 0 >>> 123 | 0 << -123;
      cacheSize = Integer.reverse(536870912);
      // Worked example: 132 mod 32 is 4, so 64 >>> 4 gives 4, while 64 << 28 overflows to 0,
      // leaving a size of 4; cacheSize is likewise 4.
      tableSize = (64 >>> 132 | 64 << ~132 + 1) & ~0;
      // Both arrays must exist before loadEncryptedStrings writes into encryptedTable.
      decryptedCache = new String[cacheSize];
      encryptedTable = new String[tableSize];
      loadEncryptedStrings();
   }

   // Fills the table of encrypted strings that are decrypted lazily by a(int, long).
   private static void loadEncryptedStrings() {
      try {
         cipherSeed = -6196182935337752948L;
         long key = cipherSeed ^ 0x1cb33e0c7b5c7445L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         // Spreads the 64-bit key big-endian over eight bytes: byte i takes bits 63-8i down to
         // 56-8i, so byte 0 is the top byte and byte 7 the lowest.
         for (int byteIdx = 1; byteIdx < 8; byteIdx++) {
            keyBytes[byteIdx] = (byte)(int)(key << byteIdx * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of keyBytes as
         // the key.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With caseCount 1 the loop runs once, taking case 0, which fills all four table entries.
         int caseCount = 1;

         for (int caseIdx = 0; caseIdx < caseCount; caseIdx++) {
            switch (caseIdx) {
               case 0:
                  encryptedTable[0] = LookupStrings.B("", (byte)42, 66);
                  encryptedTable[1] = EncodedTextN.F("", (byte)42, 70);
                  encryptedTable[2] = LookupStrings.F("", (byte)42, 70);
                  encryptedTable[3] = EncodedTextL.E("", (byte)42, 69);
                  break;
               case 1:
                  encryptedTable[0] = StringDecryptorD.B("", (byte)42, 66);
                  encryptedTable[1] = ActionTextDecoder.D("", (byte)42, 68);
                  encryptedTable[2] = CipherStringsD.E("", (byte)42, 69);
                  encryptedTable[3] = Base64Decoder.A("", (byte)42, 65);
                  break;
               case 2:
                  encryptedTable[0] = MessageBundleEight.F("", (byte)42, 70);
                  break;
               case 4:
                  encryptedTable[0] = EncodedTextJ.D("", (byte)42, 68);
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Lets checked exceptions leave without being declared; a non-Error throwable here then
         // surfaces from class initialization as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Bootstrap for the string call sites: links them to the static method named "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found method to the requested type, so callers see exactly the type
         // passed in. Any lookup failure becomes a RuntimeException whose message includes the
         // requested name and type.
         return new MutableCallSite(
            lookup.findStatic(
               ConnectionLoader.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  LookupStrings.C("", (byte)37, 67), ConnectionLoader.class.getClassLoader()
               )
            ).asType(type)
         );
      } catch (Exception var4) {
         throw new RuntimeException(EncodedTextP.D("", (byte)37, 68) + name + HintText.C("", (byte)37, 67) + type.toString(), var4);
      }
   }

   /**
    * The driver class and constructor are resolved first, and only then is the parent directory
    * created; if either step throws, no instance is produced.
    */
   private ConnectionLoader(ClassSourceRef<?> sourceRef, DriverKind driverKind, Properties properties, File file) {
      EntryProvider provider = sourceRef.getProvider();
      // The single slot, at taskIndex 0, carries the task tied to the chosen driver kind;
      // createLoader builds the class loader from it.
      PluginTask[] tasks = new PluginTask[slotCount];
      tasks[taskIndex] = driverKind.task;
      ClassLoaderHolder loader = provider.createLoader(tasks);

      try {
         // The class name is table entry 0. getConstructor finds only public constructors whose
         // parameter types match exactly.
         Class loadedClass = loader.loadClass(decryptText(driverClassIndex & driverClassMask, driverClassKey));
         Constructor constructor;
         if (driverKind == DriverKind.CLASSIC) {
            Class[] cs = new Class[classicParamCount];
            cs[classicUrlParam] = String.class;
            cs[classicPropsParam] = Properties.class;
            constructor = loadedClass.getConstructor(cs);
         } else {
            Class[] cs = new Class[extendedParamCount];
            cs[extendedUrlParam] = String.class;
            cs[extendedPropsParam] = Properties.class;
            cs[extendedThirdParam] = String.class;
            cs[extendedFourthParam] = Object.class;
            cs[extendedFlagParam] = boolean.class;
            constructor = loadedClass.getConstructor(cs);
         }

         this.ctor = constructor;
      } catch (ReflectiveOperationException var12) {
         // A missing class or constructor is wrapped unchecked, so create declares no checked
         // exception.
         throw new RuntimeException(var12);
      }

      File parentFile = file.getParentFile();
      // mkdirs is tried only when the directory is absent. A false result means it could not be
      // created, and the message joins table entries 1 and 2 around the directory path.
      if (!parentFile.exists() && !parentFile.mkdirs()) {
         throw new RuntimeException(decryptPath(dirErrorIndex & dirErrorMask, dirErrorKey) + parentFile + decryptHint(dirErrorSuffixIndex, dirErrorSuffixKey));
      } else {
         this.driverKind = driverKind;
         this.absolutePath = file.getAbsolutePath();
         this.properties = properties;
      }
   }

   // Decrypts and caches the string at the given table index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Xoring with 0x6e changes only the low byte. The result then goes through the same
      // big-endian byte spread as in loadEncryptedStrings.
      long keyValue = key ^ 0x6eL ^ 0x1cb33e0c7b5c7445L;
      // Once an entry holds a value, later calls return it without touching the cipher; a failed
      // decryption leaves the entry null, so the next call tries again.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception var8) {
            throw new RuntimeException(EncodedTextD.F("", (byte)38, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(keyValue >>> 56);

         for (int byteIdx = 1; byteIdx < 8; byteIdx++) {
            keyBytes[byteIdx] = (byte)(int)(keyValue << byteIdx * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table text is Base64-decoded, decrypted, and read as UTF-8; invalid Base64 throws
         // IllegalArgumentException before the cipher runs.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Reorders the arguments for the private constructor. The file must have a parent path, since
    * the constructor calls getParentFile and uses the result.
    */
   public static ConnectionLoader create(ClassSourceRef<?> sourceRef, DriverKind kind, File file, Properties properties) {
      return new ConnectionLoader(sourceRef, kind, properties, file);
   }

   @Override
   protected Connection openConnection() throws SQLException {
      try {
         // The URL is table entry 3 followed by the absolute path captured at construction.
         String url = decryptUrl(urlIndex & urlMask, urlKey) + this.absolutePath;
         Object instance;
         if (this.driverKind == DriverKind.CLASSIC) {
            Constructor constructor = this.ctor;
            Object[] args = new Object[classicArgCount];
            args[classicUrlArg] = url;
            args[classicPropsArg] = this.properties;
            instance = constructor.newInstance(args);
         } else {
            Constructor constructor = this.ctor;
            Object[] args = new Object[extendedArgCount];
            args[extendedUrlArg] = url;
            args[extendedPropsArg] = this.properties;
            // In the five-argument form, slots 2 and 3 get null and slot 4 gets false, because
            // extendedFlagValue is 0.
            args[extendedThirdArg] = null;
            args[extendedFourthArg] = null;
            args[extendedFlagArg] = extendedFlagValue != 0;
            instance = constructor.newInstance(args);
         }

         Object connection = instance;
         // A driver object that does not implement Connection fails here with a
         // ClassCastException, which is not caught.
         return (Connection)connection;
      } catch (ReflectiveOperationException var5) {
         // newInstance wraps the driver constructor's exception in InvocationTargetException. An
         // SQLException cause is rethrown as is, so callers see the driver's own error; anything
         // else is wrapped unchecked.
         if (var5.getCause() instanceof SQLException) {
            throw (SQLException)var5.getCause();
         } else {
            throw new RuntimeException(var5);
         }
      }
   }

   @Override
   public ConnectionSource getSource() {
      // Reports the default source whatever the driver kind.
      return ConnectionSource.DEFAULT;
   }

   /**
    * T is inferred as RuntimeException at the call site, so the compiler accepts throwing any
    * Throwable. The return type only lets callers write throw rethrow(...) to end the path.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 caches the linked call site. On first use, the bootstrap handle is run with this
    * class's lookup and the (int, long)String type. A LinkageError is stored, so later calls
    * rethrow it rather than linking again. invokeExact needs an exact type match, hence the String
    * cast and the int and long arguments.
    */
   private static String decryptText(int index, long key) {
      ConnectionLoader.CallSiteLinker linked = ConnectionLoader.CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = ConnectionLoader.CallSiteLinker.keep(
               0,
               ConnectionLoader.CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  new String(new byte[0], StandardCharsets.UTF_8),
                  decryptType()
               ),
               null
            );
         } catch (LinkageError var7) {
            linked = ConnectionLoader.CallSiteLinker.keep(0, null, var7);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable var6) {
         throw ConnectionLoader.CallSiteLinker.pass(var6);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by the four string methods. Reflective failures
    * become the matching LinkageError through failure and are cached like any other error.
    */
   private static MethodHandle bootstrapHandle() {
      ConnectionLoader.CallSiteLinker linked = ConnectionLoader.CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = ConnectionLoader.CallSiteLinker.keep(
               1,
               MethodHandles.lookup().findStatic(ConnectionLoader.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException var3) {
            linked = ConnectionLoader.CallSiteLinker.keep(1, null, ConnectionLoader.CallSiteLinker.failure(var3));
         } catch (LinkageError var4) {
            linked = ConnectionLoader.CallSiteLinker.keep(1, null, var4);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrap's signature (Lookup, String, MethodType)Object, since findStatic requires
    * the exact type.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every string call site must have this type, and site checks the linked target against it.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Uses the same lazy linking as decryptText but caches in cell 2, so each string method links
    * its own call site once.
    */
   private static String decryptPath(int index, long key) {
      ConnectionLoader.CallSiteLinker linked = ConnectionLoader.CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = ConnectionLoader.CallSiteLinker.keep(
               2,
               ConnectionLoader.CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  new String(new byte[0], StandardCharsets.UTF_8),
                  decryptType()
               ),
               null
            );
         } catch (LinkageError var7) {
            linked = ConnectionLoader.CallSiteLinker.keep(2, null, var7);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable var6) {
         throw ConnectionLoader.CallSiteLinker.pass(var6);
      }
   }

   /**
    * Cell 3, used for the text after the directory path in the constructor's error.
    */
   private static String decryptHint(int index, long key) {
      ConnectionLoader.CallSiteLinker linked = ConnectionLoader.CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = ConnectionLoader.CallSiteLinker.keep(
               3,
               ConnectionLoader.CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  new String(new byte[0], StandardCharsets.UTF_8),
                  decryptType()
               ),
               null
            );
         } catch (LinkageError var7) {
            linked = ConnectionLoader.CallSiteLinker.keep(3, null, var7);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable var6) {
         throw ConnectionLoader.CallSiteLinker.pass(var6);
      }
   }

   /**
    * Cell 4, used for the URL prefix in openConnection.
    */
   private static String decryptUrl(int index, long key) {
      ConnectionLoader.CallSiteLinker linked = ConnectionLoader.CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = ConnectionLoader.CallSiteLinker.keep(
               4,
               ConnectionLoader.CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  new String(new byte[0], StandardCharsets.UTF_8),
                  decryptType()
               ),
               null
            );
         } catch (LinkageError var7) {
            linked = ConnectionLoader.CallSiteLinker.keep(4, null, var7);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable var6) {
         throw ConnectionLoader.CallSiteLinker.pass(var6);
      }
   }

   // Caches the linked call sites and handles, or the error raised while linking them.
   private static final class CallSiteLinker {
      /**
       * Five cells: 0, 2, 3 and 4 hold call sites for the string methods, and 1 holds the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<ConnectionLoader.CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      /**
       * In the shown callers, each entry sets exactly one of value and error.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first entry stored in a cell. A thread that loses the race gets
       * the winner's entry back, so all callers share one result.
       */
      static ConnectionLoader.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ConnectionLoader.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType. A non-CallSite result or a target of another
       * type is reported as BootstrapMethodError, while Errors from the bootstrap pass through
       * unchanged.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error var3) {
            throw var3;
         } catch (Throwable var4) {
            throw new BootstrapMethodError(var4);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error var3) {
            throw var3;
         } catch (Throwable var4) {
            throw new BootstrapMethodError(var4);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError, defaulting to
       * IncompatibleClassChangeError, and returns a LinkageError cause directly. The cause
       * attached is the original cause when there is one, else the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      /**
       * Rethrows unchecked in the same way as rethrow, letting errors from invokeExact and get()
       * leave the string methods without being declared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
