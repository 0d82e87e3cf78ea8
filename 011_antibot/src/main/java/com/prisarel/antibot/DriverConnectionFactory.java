/*
 * Opens JDBC connections to a file-based database through a driver class loaded by a class loader
 * that the plugin supplies. The constructor loads the driver class, picks one of two constructor
 * signatures by DriverType, makes sure the database's parent directory exists, and stores the path
 * and properties. openConnection2 then joins a prefix from decryptPath with that absolute path and
 * calls the chosen constructor reflectively. The strings come from a static table of Base64,
 * DES-encrypted entries filled during class initialization. Four helper methods reach them through
 * call sites created once by a bootstrap method and cached, along with any linkage failure, in
 * Linkage cells.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DriverConnectionFactory extends AbstractConnectionHolder {
     // Constants computed in the static initializer
     private static int defaultThreshold = Integer.reverse(Integer.MIN_VALUE);
     /**
      * Evaluates to 0, since 0 shifted either way stays 0. With defaultThreshold =
      * Integer.reverse(Integer.MIN_VALUE) = 1, the constructor builds a one-slot array and fills
      * slot 0.
      */
     private static int zeroIndex = 0 >>> 240 | 0 << -240;
     private static long decryptionKey;
     private static int zeroConstant;
     private static int seedD;
     private static long emptyArrayLength;
     private static int seedO;
     private static int seedP;
     private static long limitTable;
     private static int maskAll;
     private static long seedS;
     private static long keyByteT;
     private static int intTableIndexE;
     private static int timeSeedA;
     private static long seedW;
     private static int encryptedStringCount;
     private static int seventhIndex;
     private static int intTableIndexJ;
     /**
      * Both tables have length 4 and are set up in the static block. decryptedStrings caches
      * plaintext by slot, and a null slot means that slot has not been decrypted yet.
      */
     private static String[] decryptedStrings;
     private static String[] encryptedStrings;

     static {
          // Reversing 0 gives 0, so the later zeroConstant & seedD is 0 & -1 = 0. That is the int
          // decryptClassName receives.
          zeroConstant = Integer.reverse(0);
          seedD = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
          emptyArrayLength = Long.reverse(-1990021684963899452L);
          // Shift counts are taken mod 32: 237 becomes 13, and -237 becomes 19. So 8192 (2^13) >>>
          // 13 = 1, and 8192 << 19 overflows to 0, which gives seedO = 1.
          seedO = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
          seedP = (-1 >>> 130 | -1 << ~130 + 1) & ~0;
          limitTable = Long.reverse(-1990021684963899452L);
          // Bit 30 reversed lands on bit 1, so maskAll is 2. It is the int passed to
          // decryptErrorSuffix.
          maskAll = Integer.reverse(1073741824);
          seedS = Long.reverse(-116524239977773116L);
          keyByteT = Long.reverse(1873497444986126336L);
          // 50331648 is 3·2^24, and rotating it right by 248 mod 32 = 24 gives 3. Combined with
          // timeSeedA = -1, decryptPath receives 3.
          intTableIndexE = (50331648 >>> 248 | 50331648 << ~248 + 1) & ~0;
          timeSeedA = -1 >>> 90 | -1 << -90;
          seedW = Long.reverse(-1990021684963899452L);
          // Being 0, this makes openConnection2 pass false as the boolean constructor argument.
          encryptedStringCount = Integer.reverse(0);
          // Bit 29 reversed lands on bit 2, so seventhIndex and intTableIndexJ are both 4, the
          // length of each string table.
          seventhIndex = Integer.reverse(536870912);
          intTableIndexJ = Integer.reverse(536870912);
          // The arrays must exist before initEncryptedStrings writes into encryptedStrings.
          // Swapping these lines would throw NullPointerException during class initialization.
          decryptedStrings = new String[seventhIndex];
          encryptedStrings = new String[intTableIndexJ];
          initEncryptedStrings();
     }

     // Decrypts the DES-encrypted string at the given index once and caches it
     private static String a(int index, long additionalKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
               InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
          // Mixes the caller's long with two fixed values to form the 64-bit DES key material for
          // this lookup.
          long key = additionalKey ^ 0x0058L ^ 0xBAFFF3E545CBD948L;
          // The cipher work runs only on the first request for a slot. Later calls return the
          // cached plaintext.
          if (decryptedStrings[index] == null) {
               Cipher cipher;
               SecretKeyFactory factory;
               try {
                    cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               }
               catch (Exception e) {
                    // A failure to get the cipher or key factory becomes an unchecked
                    // RuntimeException. The checked exceptions in the throws clause then come only
                    // from init and doFinal.
                    throw new RuntimeException(ChatStrings.decodeMessage("", (byte)116, 67));
               }
               // Spreads the long across eight bytes, most significant byte first. For key
               // 0x0102030405060708, i = 1 shifts it to 0x0203040506070800, and >>> 56 leaves
               // 0x02, giving bytes 01 through 08.
               byte[] keyBytes = new byte[8];
               keyBytes[0] = (byte)(key >>> 56);
               for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(key << 8 * i >>> 56);
               }
               cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               // Base64-decodes the stored slot, decrypts it, reads the result as UTF-8 and caches
               // it before returning.
               decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
          }
          return decryptedStrings[index];
     }

     @Override
     protected Connection openConnection2() throws SQLException {
          try {
               // The int argument is 3 (3 & -1). The file's absolute path is appended directly to
               // the returned prefix.
               String url = decryptPath(intTableIndexE & timeSeedA, seedW) + this.filePath;

               // The argument arrays must match the constructor picked in the constructor for the
               // same DriverType: two arguments for LEGACY, otherwise five with two nulls and a
               // primitive boolean.
               Object obj = this.driverType == DriverType.LEGACY
                       ? this.driverConstructor.newInstance(new Object[]{url, this.connectionProperties})
                       : this.driverConstructor.newInstance(new Object[]{url, this.connectionProperties, null, null, encryptedStringCount != 0});
               return (Connection)obj;
          }
          catch (ReflectiveOperationException e) {
               // newInstance wraps exceptions thrown by the driver constructor, so an SQLException
               // cause is unwrapped for callers. Every other reflective failure becomes a
               // RuntimeException.
               if (e.getCause() instanceof SQLException) {
                    throw (SQLException)e.getCause();
               }
               throw new RuntimeException(e);
          }
     }

     /**
      * Only reorders arguments for the private constructor, which does all the loading and
      * directory checks.
      */
     public static DriverConnectionFactory create(PluginAccess<?> plugin, DriverType driverType, File database, Properties connectionProperties) {
          return new DriverConnectionFactory(plugin, driverType, connectionProperties, database);
     }

     private DriverConnectionFactory(PluginAccess<?> plugin, DriverType driverType, Properties connectionProperties, File database) {
          // A one-slot array, with length 1 and index 0 taken from the static fields, holding the
          // driver library to load from.
          StorageTarget[] classLoaderHolders = new StorageTarget[defaultThreshold];
          classLoaderHolders[zeroIndex] = driverType.library;
          FileClassLoader classLoader = plugin.getCommands().createLoader(classLoaderHolders);
          try {
               // The class name is looked up with int 0. If the class or the expected constructor
               // is missing, a ReflectiveOperationException is thrown, which becomes a
               // RuntimeException here.
               Class<?> driverClass = classLoader.loadClass(decryptClassName(zeroConstant & seedD, emptyArrayLength));
               this.driverConstructor = driverType == DriverType.LEGACY
                       ? driverClass.getConstructor(new Class[]{String.class, Properties.class})
                       : driverClass.getConstructor(new Class[]{String.class, Properties.class, String.class, Object.class, Boolean.TYPE});
          }
          catch (ReflectiveOperationException e) {
               throw new RuntimeException(e);
          }

          File parent = database.getParentFile();
          // A missing directory is created together with any missing ancestors. The constructor
          // throws only if it is absent and mkdirs reports failure.
          if (!parent.exists() && !parent.mkdirs()) {
               // The message is built as prefix (int 1 & -1 = 1), then the parent path, then
               // suffix (int 2).
               throw new RuntimeException(decryptErrorPrefix(seedO & seedP, limitTable) + parent + decryptErrorSuffix(maskAll, seedS ^ keyByteT));
          } else {
               // The final fields are assigned only after loading and the directory check succeed,
               // so a constructed instance always has a driver constructor and path.
               this.driverType = driverType;
               this.filePath = database.getAbsolutePath();
               this.connectionProperties = connectionProperties;
          }
     }

     @Override
     public ConnectionSettings getConnectionSource() {
          // Always reports FILE, consistent with the file path this instance connects to.
          return ConnectionSettings.FILE;
     }

     private final DriverType driverType;
     /**
      * Chosen once in the constructor according to driverType and reused for every connection.
      */
     private final Constructor<?> driverConstructor;
     private final String filePath;
     private final Properties connectionProperties;

     // Fills the table of encrypted strings
     private static void initEncryptedStrings() {
          try {
               decryptionKey = 2585319264032409215L;
               // XORs the stored long with the same constant that a() mixes into its keys.
               long key = decryptionKey ^ 0xBAFFF3E545CBD948L;
               Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               byte[] keyBytes = new byte[8];
               keyBytes[0] = (byte)(key >>> 56);
               // Same big-endian long-to-bytes split as in a(), producing the eight DES key bytes.
               for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(key << 8 * i >>> 56);
               }
               cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               int stepCount = 1;
               int step = 0;
               while (step < stepCount) {
                    switch (step) {
                         case 0: {
                              // Fills slots 0 through 3, which are exactly the four slots of the
                              // table and the ints 0 to 3 that the four helpers pass.
                              encryptedStrings[0] = StringDecoderB4.decode("", (byte)33, 65);
                              encryptedStrings[1] = StringDecoderC.decode("", (byte)33, 67);
                              encryptedStrings[2] = StringDecoderE.decode("", (byte)33, 66);
                              encryptedStrings[3] = ChatStrings.decode("", (byte)33, 65);
                              break;
                         }
                         case 1: {
                              encryptedStrings[0] = MessageTextQ.decode("", (byte)33, 67);
                              encryptedStrings[1] = DescriptorDecoder.decode("", (byte)33, 70);
                              encryptedStrings[2] = StringDecoderJ.decode("", (byte)33, 66);
                              encryptedStrings[3] = StringCipherB.decode("", (byte)33, 66);
                              break;
                         }
                         case 2: {
                              encryptedStrings[0] = StringDecoderG.decode("", (byte)33, 65);
                              break;
                         }
                         case 4: {
                              encryptedStrings[0] = StringDecoderG.decode("", (byte)33, 65);
                              break;
                         }
                         default:
                              break;
                    }
                    ++step;
               }
          }
          catch (Throwable thrown) {
               // rethrow lets any Throwable, checked or not, leave the static initializer as-is,
               // which fails initialization of this class.
               throw rethrow(thrown);
          }
     }

     // Bootstrap method that links the string call sites to a(int, long)
     private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
          try {
               Class ownerClass = DriverConnectionFactory.class;
               // Builds the target method type from a descriptor decoded at runtime, resolving
               // named classes against this class's loader.
               MethodType methodType = MethodType.fromMethodDescriptorString(StringDecoderC4.decode("", (byte)56, 67), ownerClass.getClassLoader());
               MethodHandle mh = lookup.findStatic(ownerClass, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
               // The found handle is adapted to the call site's requested type. An incompatible
               // type makes asType throw, which lands in the catch below.
               return new MutableCallSite(mh.asType(type));
          }
          catch (Exception exception) {
               // The error message includes the site name and requested type, and keeps the
               // original exception as its cause.
               throw new RuntimeException(StringDecoderF4.decode("", (byte)56, 68) + name + StringDecoderF3.decode("", (byte)56, 69) + type.toString(), exception);
          }
     }

     // Rethrows any throwable without declaring it
     private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
          // The unchecked cast to T is erased at runtime, so the original Throwable is thrown
          // unchanged. Callers write "throw rethrow(x)" so the compiler knows control stops there.
          throw (T) throwable;
     }

     private static String decryptPath(int key, long iv) {
          // Cell 0 holds this helper's call site. The first caller links it through the bootstrap
          // handle with type (int, long) String.
          Linkage linked = Linkage.cells.get(0);
          if (linked == null) {
               try {
                    linked =
                            Linkage.keep(0,
                                    Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles
                                                    .lookup(),
                                            "", stringSiteType()),
                                    null);
               } catch (LinkageError resolved) {
                    // A linkage failure is cached in the cell, so later calls rethrow the same
                    // error from get() instead of retrying.
                    linked = Linkage.keep(0, null, resolved);
               }
          }
          try {
               // invokeExact needs the exact type (int, long) String. The String cast and the
               // primitive arguments supply it, and Linkage.site has already checked that the
               // target has this type.
               return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                       iv);
          } catch (Throwable thrown) {
               throw Linkage.pass(thrown);
          }
     }

     private static java.lang.invoke.MethodHandle bootstrapHandle() {
          // Cell 1 caches the handle for the static method with type (Lookup, String, MethodType)
          // Object, which all four string helpers share.
          Linkage linked = Linkage.cells.get(1);
          if (linked == null) {
               try {
                    linked =
                            Linkage.keep(1,
                                    MethodHandles.lookup().findStatic(
                                            DriverConnectionFactory.class, "", bootstrapType()), null);
               } catch (ReflectiveOperationException failure) {
                    // Reflective lookup failures are turned into matching LinkageErrors so that
                    // they can be cached the same way as linkage errors.
                    linked = Linkage.keep(1, null, Linkage.failure(failure));
               } catch (LinkageError resolved) {
                    linked = Linkage.keep(1, null, resolved);
               }
          }
          return (java.lang.invoke.MethodHandle) linked.get();
     }

     private static java.lang.invoke.MethodType bootstrapType() {
          Class<?>[] parameters =
                  {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
          // Matches the parameter and return types of the bootstrap method above.
          return java.lang.invoke.MethodType.methodType(Object.class, parameters);
     }

     private static java.lang.invoke.MethodType stringSiteType() {
          // The call-site type each helper invokes: an int and a long in, a String out.
          Class<?>[] parameters = {int.class, long.class};
          return java.lang.invoke.MethodType.methodType(String.class, parameters);
     }

     private static String decryptClassName(int key, long iv) {
          // Same pattern as decryptPath but with cell 2, called from the constructor with int 0.
          Linkage linked = Linkage.cells.get(2);
          if (linked == null) {
               try {
                    linked =
                            Linkage.keep(2,
                                    Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles
                                                    .lookup(),
                                            "", stringSiteType()),
                                    null);
               } catch (LinkageError resolved) {
                    linked = Linkage.keep(2, null, resolved);
               }
          }
          try {
               return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                       iv);
          } catch (Throwable thrown) {
               throw Linkage.pass(thrown);
          }
     }

     private static String decryptErrorPrefix(int key, long iv) {
          // Same pattern with cell 3, used for the text before the directory path in the mkdirs
          // error.
          Linkage linked = Linkage.cells.get(3);
          if (linked == null) {
               try {
                    linked =
                            Linkage.keep(3,
                                    Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles
                                                    .lookup(),
                                            "", stringSiteType()),
                                    null);
               } catch (LinkageError resolved) {
                    linked = Linkage.keep(3, null, resolved);
               }
          }
          try {
               return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                       iv);
          } catch (Throwable thrown) {
               throw Linkage.pass(thrown);
          }
     }

     private static String decryptErrorSuffix(int key, long iv) {
          // Same pattern with cell 4, used for the text after the directory path in that error.
          Linkage linked = Linkage.cells.get(4);
          if (linked == null) {
               try {
                    linked =
                            Linkage.keep(4,
                                    Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles
                                                    .lookup(),
                                            "", stringSiteType()),
                                    null);
               } catch (LinkageError resolved) {
                    linked = Linkage.keep(4, null, resolved);
               }
          }
          try {
               return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                       iv);
          } catch (Throwable thrown) {
               throw Linkage.pass(thrown);
          }
     }

     // Lazily resolved call sites and handles, stored once per cell
     private static final class Linkage {
          /**
           * Five cells, indexed 0 to 4, one per helper or handle above. Each cell holds either a
           * resolved value or a cached error.
           */
          static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                  new java.util.concurrent.atomic.AtomicReferenceArray(5);
          final Object value;
          final LinkageError error;

          Linkage(Object value, LinkageError error) {
               this.value = value;
               this.error = error;
          }

          static Linkage keep(int index, Object value, LinkageError error) {
               // compareAndSet lets only the first writer win. Returning the stored entry means
               // threads that race to link the same cell all end up using one Linkage.
               cells.compareAndSet(index, null, new Linkage(value, error));
               return cells.get(index);
          }

          Object get() {
               // A stored error is thrown on every call, so a failed resolution stays failed for
               // the life of the class.
               if (error != null) {
                    throw error;
               }
               return value;
          }

          static Object site(java.lang.invoke.MethodHandle bootstrapping, Object... args) {
               try {
                    // args are (lookup, name, type) in the order a bootstrap method expects, and
                    // args[2] is the call-site type checked below.
                    Object result = bootstrapping.invokeWithArguments(args);
                    if (!(result instanceof java.lang.invoke.CallSite)) {
                         throw new ClassCastException();
                    }
                    // Rejects a call site whose target type differs from the requested type, so a
                    // later invokeExact cannot fail on type.
                    if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                         throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
               } catch (Error error) {
                    throw error;
               } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
               }
          }

          static Object constant(java.lang.invoke.MethodHandle bootstrapping, Object... args) {
               try {
                    // Requires a bootstrap method whose first parameter is a Lookup and that takes
                    // at least two parameters, before invoking it.
                    if (bootstrapping.type().parameterCount() < 2
                            || bootstrapping.type().parameterType(0)
                            != java.lang.invoke.MethodHandles.Lookup.class) {
                         throw new BootstrapMethodError();
                    }
                    // Passing the result through identity for the class in args[2] converts it to
                    // that type, or throws if it does not fit.
                    return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                            .invoke(bootstrapping.invokeWithArguments(args));
               } catch (Error error) {
                    throw error;
               } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
               }
          }

          static LinkageError failure(ReflectiveOperationException exception) {
               // An existing LinkageError cause is reused as-is. Otherwise the exception type
               // picks the error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
               // IncompatibleClassChangeError as the default.
               if (exception.getCause() instanceof LinkageError) {
                    return (LinkageError) exception.getCause();
               }
               LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
               if (exception instanceof IllegalAccessException) {
                    result = new IllegalAccessError(exception.getMessage());
               }
               if (exception instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(exception.getMessage());
               }
               if (exception instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(exception.getMessage());
               }
               // The new error's cause is the underlying cause when there is one, otherwise the
               // reflective exception itself.
               result.initCause(
                       exception.getCause() == null ? exception : exception.getCause());
               return result;
          }

          static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
               // Works like rethrow: throws the argument unchanged, bypassing checked-exception
               // rules, so the helpers can rethrow whatever invokeExact throws.
               throw (T) throwable;
          }
     }

}
