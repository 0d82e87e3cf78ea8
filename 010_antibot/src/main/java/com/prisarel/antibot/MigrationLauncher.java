/*
 * Loads a migration class through a provider's class loader and runs it by reflection over a
 * source file, a target file and a map built from profile entries. The class name, the method name
 * and the text pieces of the map come from an encrypted string table, which the static initializer
 * fills. Each load method links a cached call site through bootstrap to the decryptor a, which
 * decrypts one table entry on first use and caches it. The constructor relies on class
 * initialization having filled the table, and migrate relies on the constructor having found the
 * reflective handles.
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MigrationLauncher {
   private static long hiddenTextKey;
   private static long keySeed;
   private static int ctorAccessibleFlag;
   private static int valueSuffixIndexMask;
   private static int targetParamIndex;
   private static long formatMask;
   private static long methodNameKey;
   private static int keySuffixIndexMask;
   private static int formatIndex;
   private static int sourceArgIndex;
   private static long classNameKey;
   /**
    * Static field initializers and the static block run in textual order, so this is set before
    * the block runs. Zero rotated stays zero, so the class name sits at index 0.
    */
   private static int classNameIndex = (0 >>> 213 | 0 << -213) & ~0;
   private static int methodParamCount;
   private static int publicTextIndex;
   private static long keySuffixKey;
   /**
    * Decrypted once during class initialization and never read again in this class.
    */
   private static final String PRIVATE_TEXT;
   /**
    * Kept for migrate, which asks it for the identifier put into every map value.
    */
   private final ClassLoaderProvider provider;
   private static int privateTextIndexMask;
   private static int targetArgIndex;
   private static int ctorParamCount;
   private static int invokeArgCount;
   private static long privateTextKey;
   private static long hiddenTextMask;
   public static final String PUBLIC_TEXT;
   private final Constructor<?> migrationConstructor;
   private static int valueSuffixIndex;
   private static int identifierArgIndex;
   private static int methodAccessibleFlag;
   private static long formatKey;
   private static long publicTextKey;
   private static int decryptedCacheSize;
   private static int profileCount;
   private static int firstProfileIndex;
   private static int sourceParamIndex;
   private final Method migrationMethod;
   /**
    * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int methodNameIndex;
   private static int privateTextIndex;
   private static int mapParamIndex;
   private static int secondProfileIndex;
   private static int encryptedTableSize;
   private static int keySuffixIndex;
   /**
    * Passed both to provider.prepare and to provider.getClassLoader, so the loader is built for
    * exactly these profiles.
    */
   public static final ProfileSettings[] REQUIRED_PROFILES;
   private static long publicTextMask;
   private static int ctorArgCount;
   private static int methodNameIndexMask;
   private static int hiddenTextIndex;
   private static int formatArgCount;
   private static final String HIDDEN_TEXT;
   private static String[] encryptedStrings;
   private static long valueSuffixKey;
   private static long classNameMask;
   private static int thirdProfileIndex;
   private static int mapArgIndex;
   private static int suffixArgIndex;

   static {
      // Array sizes, indices and string table keys are stored in scrambled form
      classNameKey = Long.reverse(-8204491046116724218L);
      // Long.reverse and Integer.reverse mirror the bit order, so each literal is the mirror image
      // of the value used. Keys reach the decryptor as key ^ mask, or as the key alone where no
      // mask exists.
      classNameMask = Long.reverse(288230376151711744L);
      ctorParamCount = Integer.reverse(-1073741824);
      // x >>> n | x << ~n + 1 rotates x right by n, since ~n + 1 equals -n and shift counts are
      // taken mod 32; & ~0 keeps every bit. Zero rotated stays zero, so this index is 0.
      sourceParamIndex = (0 >>> 83 | 0 << ~83 + 1) & ~0;
      targetParamIndex = (134217728 >>> 219 | 134217728 << -219) & ~0;
      mapParamIndex = Integer.reverse(1073741824);
      ctorAccessibleFlag = 8192 >>> 109 | 8192 << -109;
      methodNameIndex = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127) & ~0;
      methodNameIndexMask = -1 >>> 164 | -1 << ~164 + 1;
      methodNameKey = Long.reverse(-8492721422268435962L);
      methodParamCount = (0 >>> 48 | 0 << -48) & ~0;
      methodAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
      keySuffixIndex = 33554432 >>> 24 | 33554432 << ~24 + 1;
      keySuffixIndexMask = Integer.reverse(-1);
      keySuffixKey = Long.reverse(-8492721422268435962L);
      formatIndex = (3 >>> 128 | 3 << ~128 + 1) & ~0;
      formatKey = Long.reverse(-8204491046116724218L);
      formatMask = Long.reverse(288230376151711744L);
      formatArgCount = Integer.reverse(1073741824);
      identifierArgIndex = Integer.reverse(0);
      suffixArgIndex = Integer.reverse(Integer.MIN_VALUE);
      valueSuffixIndex = Integer.reverse(536870912);
      valueSuffixIndexMask = Integer.reverse(-1);
      valueSuffixKey = Long.reverse(-8492721422268435962L);
      // Must exceed each of sourceArgIndex, targetArgIndex and mapArgIndex, or migrate fails with
      // ArrayIndexOutOfBoundsException.
      ctorArgCount = 6 >>> 161 | 6 << ~161 + 1;
      sourceArgIndex = Integer.reverse(0);
      targetArgIndex = (268435456 >>> 28 | 268435456 << -28) & ~0;
      mapArgIndex = 8192 >>> 12 | 8192 << -12;
      invokeArgCount = Integer.reverse(0);
      // These two sizes bound every index passed to a and every slot initStrings writes. Case 0 of
      // initStrings writes slots 0 to 7, so both tables need at least eight slots.
      decryptedCacheSize = (64 >>> 99 | 64 << ~99 + 1) & ~0;
      encryptedTableSize = (262144 >>> 239 | 262144 << ~239 + 1) & ~0;
      hiddenTextIndex = 1280 >>> 232 | 1280 << -232;
      hiddenTextKey = Long.reverse(-8204491046116724218L);
      hiddenTextMask = Long.reverse(288230376151711744L);
      publicTextIndex = 3 >>> 63 | 3 << -63;
      publicTextKey = Long.reverse(-8204491046116724218L);
      publicTextMask = Long.reverse(288230376151711744L);
      privateTextIndex = Integer.reverse(-536870912);
      privateTextIndexMask = Integer.reverse(-1);
      privateTextKey = Long.reverse(-8492721422268435962L);
      profileCount = Integer.reverse(-1073741824);
      firstProfileIndex = 0 >>> 182 | 0 << ~182 + 1;
      secondProfileIndex = 8192 >>> 13 | 8192 << -13;
      thirdProfileIndex = Integer.reverse(1073741824);
      // The arrays need the sizes above, and initStrings needs the arrays. The load calls below
      // need both tables, so this order must hold.
      decryptedStrings = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedTableSize];
      initStrings();
      // These decryptions run eagerly during class initialization. A failure leaves the class
      // unusable, and later references then get NoClassDefFoundError.
      HIDDEN_TEXT = loadHiddenText(hiddenTextIndex, hiddenTextKey ^ hiddenTextMask);
      PUBLIC_TEXT = loadPublicText(publicTextIndex, publicTextKey ^ publicTextMask);
      PRIVATE_TEXT = loadPrivateText(privateTextIndex & privateTextIndexMask, privateTextKey);
      // The three indices must be distinct and below profileCount; otherwise a profile is
      // overwritten or class initialization fails.
      ProfileSettings[] profiles = new ProfileSettings[profileCount];
      profiles[firstProfileIndex] = DefaultProfiles.PRIMARY;
      profiles[secondProfileIndex] = DefaultProfiles.SECONDARY;
      profiles[thirdProfileIndex] = DefaultProfiles.TERTIARY;
      REQUIRED_PROFILES = profiles;
   }

   public MigrationLauncher(ClassLoaderProvider provider) {
      // The fields are final, so any failure must end construction; every checked reflective or
      // loader exception is wrapped in a RuntimeException.
      try {
         this.provider = provider;
         // prepare runs before getClassLoader with the same profile array, which suggests the
         // loader depends on that preparation.
         provider.prepare(REQUIRED_PROFILES);
         Class migrationClass = provider.getClassLoader(REQUIRED_PROFILES).loadClass(loadClassName(classNameIndex, classNameKey ^ classNameMask));
         // The three slots are filled at the scrambled indices and must match the declared
         // constructor's parameter order, or getDeclaredConstructor throws NoSuchMethodException.
         Class[] parameterTypes = new Class[MigrationLauncher.ctorParamCount];
         parameterTypes[sourceParamIndex] = File.class;
         parameterTypes[targetParamIndex] = File.class;
         parameterTypes[mapParamIndex] = Map.class;
         this.migrationConstructor = migrationClass.getDeclaredConstructor(parameterTypes);
         this.migrationConstructor.setAccessible(ctorAccessibleFlag != 0);
         // methodParamCount is zero rotated, so the array is empty and the lookup finds a declared
         // method with no parameters.
         this.migrationMethod = migrationClass.getDeclaredMethod(loadMethodName(methodNameIndex & methodNameIndexMask, methodNameKey), new Class[methodParamCount]);
         this.migrationMethod.setAccessible(methodAccessibleFlag != 0);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Builds one map entry per profile entry, then creates a fresh migration object from source,
    * target and map and invokes its no-argument method. Exceptions thrown inside either call
    * arrive wrapped in InvocationTargetException.
    */
   public void migrate(File source, File target, ProfileSettings settings) throws IllegalAccessException, InstantiationException, InvocationTargetException {
      Map map = new HashMap<>();

      // Each entry writes one pair. Two entries with the same prefix produce the same key, so the
      // later entry's value wins. No entries means an empty map is still passed on.
      for (TaggedString entry : settings.getEntries()) {
         String suffix = entry.getSuffix();
         // Only the first call decrypts; after that a returns the cached slot, so calling it again
         // on each pass of the loop costs an array read.
         String key = entry.getPrefix() + loadKeySuffix(MigrationLauncher.keySuffixIndex & keySuffixIndexMask, keySuffixKey);
         String format = loadValueFormat(formatIndex, MigrationLauncher.formatKey ^ formatMask);
         Object[] formatArgs = new Object[formatArgCount];
         formatArgs[identifierArgIndex] = this.provider.getIdentifier();
         formatArgs[suffixArgIndex] = suffix;
         // The format string is decrypted, so its placeholders only show at run time. formatArgs
         // carries the provider identifier and the entry suffix at their scrambled positions.
         String value = String.format(format, formatArgs);
         // The extra suffix is appended only for non-empty suffixes; an entry with suffix "" keeps
         // just the formatted text.
         if (!suffix.isEmpty()) {
            value = value + loadValueSuffix(valueSuffixIndex & valueSuffixIndexMask, valueSuffixKey);
         }

         map.put(key, value);
      }

      Constructor migrationConstructor = this.migrationConstructor;
      // These positions must line up with the parameter positions chosen in the constructor:
      // source at sourceParamIndex, target at targetParamIndex, map at mapParamIndex.
      Object[] ctorArgs = new Object[ctorArgCount];
      ctorArgs[sourceArgIndex] = source;
      ctorArgs[targetArgIndex] = target;
      ctorArgs[mapArgIndex] = map;
      Object migration = migrationConstructor.newInstance(ctorArgs);
      // invokeArgCount is Integer.reverse(0), which is 0, so the empty argument array matches the
      // no-parameter method.
      this.migrationMethod.invoke(migration, new Object[invokeArgCount]);
   }

   // Bootstrap method linking each string call site to the decryptor "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // findStatic resolves the decryptor from a method descriptor decoded at call time, and
      // asType adapts it to the type the caller asks for. The result is wrapped in a
      // MutableCallSite.
      try {
         return new MutableCallSite(lookup.findStatic(MigrationLauncher.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoder.unmask("", (byte) 121, 66),
                     MigrationLauncher.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // A failed lookup is reported with the requested name and type appended to a decoded
         // message, and the original exception is kept as the cause.
         throw new RuntimeException(TextDecoder.unscramble("", (byte) 121, 67) + name
               + LiteralDecoder.decode("", (byte) 121, 65) + type.toString(), e);
      }
   }

   // Fills the encrypted string table
   private static void initStrings() {
      try {
         // The seed XOR the constant gives a 64-bit key, serialized big-endian. Byte 0 is bits
         // 63..56, and byte i is taken by shifting left 8*i and keeping the top byte; a key of
         // 0x0102030405060708 gives bytes 01 through 08.
         keySeed = 6939882679849698417L;
         long key = keySeed ^ 0x3eb68d424842c692L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);

         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first eight bytes as the DES key.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;

         // Each case writes Base64 text into fixed slots of encryptedStrings; the decryptor a
         // reads those slots later by index.
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
            case 0:
               encryptedStrings[0] = ConstantDecoder.reveal("", (byte) 43, 70);
               encryptedStrings[1] = MessageDecoder.unmask("", (byte) 43, 66);
               encryptedStrings[2] = StringDecoder.decode("", (byte) 43, 65);
               encryptedStrings[3] = SymbolDecoder.restore("", (byte) 43, 68);
               encryptedStrings[4] = TokenDecoder.reveal("", (byte) 43, 70);
               encryptedStrings[5] = PhraseDecoder.restore("", (byte) 43, 68);
               encryptedStrings[6] = WordDecoder.unscramble("", (byte) 43, 67);
               encryptedStrings[7] = LabelDecoder.unmask("", (byte) 43, 66);
               break;
            case 1:
               encryptedStrings[0] = LiteralDecoder.unwrap("", (byte) 43, 69);
               encryptedStrings[1] = WordDecoder.reveal("", (byte) 43, 70);
               encryptedStrings[2] = ConstantDecoder.unscramble("", (byte) 43, 67);
               encryptedStrings[3] = ValueDecoder.unscramble("", (byte) 43, 67);
               encryptedStrings[4] = EntryDecoder.restore("", (byte) 43, 68);
               encryptedStrings[5] = NameDecoder.decode("", (byte) 43, 65);
               encryptedStrings[6] = KeyTextDecoder.decode("", (byte) 43, 65);
               encryptedStrings[7] = TokenDecoder.unwrap("", (byte) 43, 69);
               break;
            case 2:
               encryptedStrings[0] = WordDecoder.decode("", (byte) 43, 65);
               break;
            case 4:
               encryptedStrings[0] = PhraseDecoder.unwrap("", (byte) 43, 69);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Checked crypto exceptions are rethrown unchanged without being declared; inside the
         // static initializer this fails class initialization.
         throw sneakyThrow(thrown);
      }
   }

   // Decrypts a table entry once and caches it; looked up by name from the bootstrap method
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Callers pass key ^ mask or the bare key. XORing with 0x20 and with the same constant
      // initStrings uses gives the 64-bit DES key material.
      long mixedKey = key ^ 0x20L ^ 0x3eb68d424842c692L;
      // No lock guards this check, so two threads can decrypt the same slot at once. Both store an
      // equal string, because decryption of the same input with the same key is deterministic.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory raises a RuntimeException with a decoded
            // message, and the original exception is not attached.
            throw new RuntimeException(ConstantDecoder.decode("", (byte) 48, 65));
         }

         byte[] keyBytes = new byte[8];
         // Same big-endian serialization as in initStrings: byte 0 holds the top 8 bits.
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte) (int) (mixedKey << byteIndex * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot holds Base64 text, which is decoded, decrypted and read as UTF-8. A mismatched
         // key surfaces as BadPaddingException from doFinal.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * The unchecked cast to T lets a checked Throwable be thrown without a throws clause. The
    * RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler sees
    * the path end.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each load method links a cached call site through the bootstrap method and invokes it
   private static String loadHiddenText(int index, long key) {
      // Cell 0 memoizes this call site. On first use it links through bootstrapHandle and
      // createCallSite; later calls reuse the stored site or rethrow the stored linkage error.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // keep installs a result only if the cell is still empty, so racing threads all end up
            // with the first stored site or error.
            linked = CallSiteCache.keep(0, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int, long) String; the int and long arguments and the
         // String cast supply it.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Whatever the decryptor throws, checked or not, passes through unchanged.
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by every load method, so it is resolved at most
    * once.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(MigrationLauncher.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions become the matching LinkageError so the failure can be
            // memoized and rethrown on each later call.
            linked = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      // get rethrows a memoized error on every call instead of retrying the lookup.
      return (MethodHandle) linked.get();
   }

   /**
    * (Lookup, String, MethodType) Object, the signature of bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long) String, the decryptor's signature and the type each invokeExact call uses.
    */
   private static MethodType loaderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String loadPublicText(int index, long key) {
      // Cell 2; linking works as in loadHiddenText, and only PUBLIC_TEXT uses it.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static String loadPrivateText(int index, long key) {
      // Cell 3; used only for PRIVATE_TEXT during class initialization.
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static String loadKeySuffix(int index, long key) {
      // Cell 4; called on each pass of migrate's loop, so only the first call links the site.
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static String loadValueFormat(int index, long key) {
      // Cell 5; supplies the format string for every map value.
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static String loadValueSuffix(int index, long key) {
      // Cell 6; reached only for entries with a non-empty suffix.
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static String loadClassName(int index, long key) {
      // Cell 7; supplies the class name the constructor loads.
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   private static String loadMethodName(int index, long key) {
      // Cell 8; supplies the name of the migration method.
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loaderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.sneakyThrow(thrown);
      }
   }

   /**
    * Holds, per cell, either a linked value or the LinkageError from trying to link it, so a
    * failed link is never retried.
    */
   private static final class CallSiteCache {
      /**
       * Nine cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 8 hold one call site
       * per load method.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty cell, and the return reads the cell back, so a losing
       * thread gets the winner's entry.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error takes precedence and is thrown again on each access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are (lookup, name, type), so arguments[2] is the expected MethodType. A result
       * that is not a CallSite, or whose target type differs, is rejected; non-Error failures are
       * wrapped in BootstrapMethodError.
       */
      static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is Lookup. arguments[2]
       * is the expected Class, and identity(...).invoke converts the bootstrap's result to that
       * type.
       */
      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         // A LinkageError cause is returned as is. Otherwise the mapping follows the exception
         // type: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         // IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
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

            // The cause is the exception's own cause when one exists, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-cast rethrow as the outer sneakyThrow, used by the load methods.
       */
      static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
