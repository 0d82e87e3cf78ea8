/*
 * Wraps Bukkit FileConfiguration objects behind the untyped ConfigAccessor interface: each
 * accessor casts its Object argument with asConfiguration and forwards to the Bukkit call. Loading
 * first reads the file through FileUtils as a UTF-8 stream, and after a NoSuchMethodError it
 * switches to YamlConfiguration.load(File) for all later calls on the same instance. The static
 * initializer computes small constants and sizes, then fills a one-slot table with ciphertext.
 * String a decrypts a slot on demand and caches it. The fallback log message is fetched through a
 * lazily bootstrapped MutableCallSite whose construction and failures are cached in CallSiteCache.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class YamlConfigHandler implements ConfigAccessor {

  /**
   * Owning plugin object; getDataFolder reads host.core, so it must be set before that method is
   * called.
   */
  final PluginGuard host;
  private static int stringTableSize;
  private static int stringIndexSeed;
  private static int loaderFlagC;
  private static int loaderFlagE;
  private static int keysOnlyFlag;
  private static int loaderFlagB;
  private static String[] encodedStrings;
  private static String[] decodedStrings;
  private static int decodedCacheSize;
  private static int noOpenOptions;
  private static long keySeed;
  /**
   * Per-instance switch that starts false; once set by the NoSuchMethodError fallback it stays
   * true, and later loads skip the stream path.
   */
  private boolean useDirectLoad;
  private static int loaderFlagD;
  private static long keyMaterial;
  private static int directLoadFlag;

  static {
    // Integer.reverse(0) is 0, so noOpenOptions, the loaderFlag fields, stringIndexSeed and
    // keysOnlyFlag are all 0.
    noOpenOptions = Integer.reverse(0);
    loaderFlagB = Integer.reverse(0);
    loaderFlagC = Integer.reverse(0);
    loaderFlagD = Integer.reverse(0);
    loaderFlagE = Integer.reverse(0);
    // The two shift distances are taken mod 32 (249 gives 25, and -249 gives 7), so 2^25 >>> 25 =
    // 1 and 2^25 << 7 overflows to 0; directLoadFlag is 1.
    directLoadFlag = 33554432 >>> 249 | 33554432 << ~249 + 1;
    stringIndexSeed = Integer.reverse(0);
    keySeed = Long.reverse(8446557151087898987L);
    keysOnlyFlag = Integer.reverse(0);
    // Same rotation pattern: 151 mod 32 = 23 and -151 mod 32 = 9, so 2^23 gives 1; the next line
    // likewise turns 2^28 into 1, and & ~0 leaves it unchanged. Both string arrays therefore have
    // exactly one slot.
    decodedCacheSize = 8388608 >>> 151 | 8388608 << -151;
    stringTableSize = (268435456 >>> 188 | 268435456 << -188) & ~0;
    decodedStrings = new String[decodedCacheSize];
    encodedStrings = new String[stringTableSize];
    // Must run after both arrays are allocated, because it writes into encodedStrings[0].
    initStrings();
  }

  @Override
  public Object get2(Object config, String key) {
    return asConfiguration(config).get(key);
  }

  @Override
  public List<String> getStringList2(Object config, String key, List<String> def) {
    List<String> loaded;
    // An absent key returns def itself, not a copy, so callers that change the returned list also
    // change their default.
    if (isSet2(config, key)) {
      loaded = asConfiguration(config).getStringList(key);
    } else {
      loaded = def;
    }
    return loaded;
  }

  @Override
  public List<?> getList2(Object config, String key, List<?> def) {
    List<?> loaded;
    if (isSet2(config, key)) {
      // Unlike getStringList2, def is also passed to Bukkit here, which returns it if the value
      // exists but is not a list.
      loaded = asConfiguration(config).getList(key, def);
    } else {
      loaded = def;
    }
    return loaded;
  }

  @Override
  public Object loadYamlConfiguration(File file) {
    try {
      YamlConfiguration cfg = new YamlConfiguration();
      // Set only by the NoSuchMethodError handler below, so the first call on an instance always
      // tries the stream path.
      if (useDirectLoad) {
        cfg.load(file);
        return cfg;
      }
      try {
        // noOpenOptions is 0, so this passes an empty OpenOption array and openInput gets no extra
        // options.
        BufferedInputStream in = FileUtils.openInput(file, new OpenOption[noOpenOptions]);
        YamlConfiguration loaded;
        try {
          InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
          try {
            cfg.load(reader);
            loaded = cfg;
          } catch (Throwable readError) {
            // With loaderFlagD equal to 0, singletonList(x).get(0) is x itself, so each of these
            // checks is just a null test before closing; on failure the reader is closed and the
            // original Throwable is rethrown.
            if (Collections.singletonList(reader).get(loaderFlagD) != null) {
              reader.close();
            }
            throw readError;
          }
          // On success the reader is closed first and then the stream, the reverse of their
          // opening order.
          if (Collections.singletonList(reader).get(loaderFlagB) != null) {
            reader.close();
          }
        } catch (Throwable streamError) {
          if (Collections.singletonList(in).get(loaderFlagE) != null) {
            in.close();
          }
          throw streamError;
        }
        if (Collections.singletonList(in).get(loaderFlagC) != null) {
          in.close();
        }
        return loaded;
      } catch (NoSuchMethodError error) {
        // Fall back to loading the file directly
        useDirectLoad = directLoadFlag != 0;
        // Logs a message that is decrypted at run time through the cached call site;
        // stringIndexSeed 0 selects slot 0 of the string table.
        ConsoleLogger.log(linkedDecrypt(stringIndexSeed, keySeed));
        return loadYamlConfiguration(file);
      }
    } catch (Throwable thrown) {
      // Passes any failure, checked or not, to the caller unchanged and without wrapping.
      throw rethrow(thrown);
    }
  }

  // Decrypts and caches the string at the given index; looked up by name from c
  private static String a(int p0, long p1)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The caller's seed is XORed with two constants to form the 64-bit key value; the result is
    // cached per index, so the cipher work runs only the first time an index is asked for.
    long v0 = p1 ^ 0x69L ^ 0x71db0239623787bfL;
    if (decodedStrings[p0] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      try {
        cipher =
            Cipher.getInstance(
                new String(
                    new byte[] {
                      (byte) (21 + 47),
                      69,
                      83,
                      (byte) (19 + 28),
                      (byte) (10 + 57),
                      (byte) (21 + 45),
                      (byte) (54 + 13),
                      (byte) (42 + 5),
                      (byte) (43 + 37),
                      (byte) (68 + 7),
                      (byte) (37 + 30),
                      (byte) (7 + 76),
                      (byte) (45 + 8),
                      (byte) (19 + 61),
                      (byte) (88 + 9),
                      (byte) (35 + 65),
                      (byte) (72 + 28),
                      (byte) (20 + 85),
                      (byte) (77 + 33),
                      (byte) (82 + 21)
                    },
                    StandardCharsets.UTF_8));
        skf =
            SecretKeyFactory.getInstance(
                new String(new byte[] {(byte) (51 + 17), 69, 83}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(
            ErrorMessageDecoder.decode(
                "\u015e\u016b\u016a\u012d\u016d\u0169\u0164\u016d\u0178\u0167\u0134\u0167\u0175\u017c\u0172\u016c\u017a\u0180\u013c\u04a1\u04ce\u04c9\u04d3\u04bb\u04cc\u04bc\u04d6\u04cb",
                (byte) 62,
                65));
      }

      // Splits v0 into 8 big-endian bytes for the DESKeySpec: byte i is (v0 << 8i) >>> 56, so v0 =
      // 0x0102030405060708 gives the key 01 02 03 04 05 06 07 08.
      byte[] key = new byte[8];
      key[0] = (byte) ((int) (v0 >>> 56));

      for (int i = 1; i < 8; ++i) {
        key[i] = (byte) ((int) (v0 << i * 8 >>> 56));
      }

      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes; the slot's text is
      // Base64-decoded, decrypted, and read as UTF-8.
      cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      decodedStrings[p0] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encodedStrings[p0])),
              StandardCharsets.UTF_8);
    }

    return decodedStrings[p0];
  }

  @Override
  public FileConfiguration asConfiguration(Object object) {
    return (FileConfiguration) object;
  }

  @Override
  public Set<String> getKeys(Object config, String key) {
    ConfigurationSection cs = asConfiguration(config).getConfigurationSection(key);
    // keysOnlyFlag is 0, so this asks for only the section's direct child keys; a missing section
    // yields a new empty mutable set instead of null.
    return cs != null ? cs.getKeys(keysOnlyFlag != 0) : new HashSet<>();
  }

  @Override
  public void setHeader(Object config, String header) {
    asConfiguration(config).options().header(header);
  }

  private static void initStrings() {
    try {
      // This value is XORed with the same constant used in the decrypting method a to derive this
      // method's 8-byte key, in the same big-endian way.
      keyMaterial = -2986865511833527097L;
      long decryptedKeyMaterial = keyMaterial ^ 0x71db0239623787bfL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (59 + 10),
          (byte) (77 + 6), 47, 67, (byte) (4 + 62), (byte) (17 + 50), (byte) (27 + 20), (byte) (13 + 67),
          (byte) (56 + 19), (byte) (51 + 16), (byte) (30 + 53), (byte) (39 + 14), (byte) (25 + 55),
          (byte) (36 + 61), (byte) (57 + 43), (byte) (86 + 14), (byte) (83 + 22), (byte) (5 + 105),
          (byte) (53 + 50)}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (49 + 19), 69,
          (byte) (65 + 18)}, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      key[0] = (byte) ((int) (decryptedKeyMaterial >>> 56));
      for (int i = 1; i < 8; i++) {
        key[i] = (byte) ((int) (decryptedKeyMaterial << i * 8 >>> 56));
      }
      cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // With limit 1 the loop runs only i2 = 0, so case 0 is the only branch taken and it fills
      // encodedStrings[0].
      int limit = 1;
      for (int i2 = 0; i2 < limit; i2++) {
        switch (i2) {
          case 0:
            encodedStrings[0] = EncodedStrings01.decode("\u0174\u0173\u0169\u0158\u0189\u016a\u018b\u0160\u019d\u017c\u015c\u0164\u0182\u0160\u0197\u0186\u0177\u0180\u016a\u0165\u018b\u01a5\u01a5\u0168\u018c\u01a6\u017c\u0181\u01af\u016f\u01b5\u01b8\u01a7\u0174\u017a\u018c\u01b3\u01b9\u019b\u01bf\u01ad\u0175\u017f\u01b6\u019a\u0186\u0180\u01be\u01b9\u019d\u019d\u01a3\u01ac\u019d\u01c2\u01ce\u01ac\u01d2\u01a1\u01ad\u01b5\u01ac\u018f\u01a4\u01a9\u01b1\u01ba\u01bd\u01d1\u0196\u01be\u01cb\u01c0\u01b9\u01e4\u01d3\u01db\u01c4\u01e3\u01ba\u01ba\u01c8\u01c9\u01ad\u01dc\u01b7\u01bb\u01dd\u01c6\u01ad\u01b1\u01c6\u01c9\u01b5\u01b0\u01b3\u01ba\u01d5\u01d4\u01fb\u01dd\u01f7\u01bd\u01ea\u01b8\u01c0\u01c1\u01bc\u01c2\u01c6\u01ff\u01ea\u01f8\u0205\u01c6\u0206\u01ce\u01f8\u0203\u01e3\u01e6\u0200\u01f2\u01e2\u0214\u0207\u020a\u01d9\u01cc\u01ec\u0213\u0218\u01ec\u01f6\u01de\u01ee\u01de\u01fa\u0204\u01e9",
                (byte) 81, 66);
            break;
          case 1:
            encodedStrings[0] = EncodedStrings01.unscramble("\u0174\u0173\u0169\u0158\u0189\u016a\u018b\u0160\u019d\u017c\u015c\u0164\u0182\u0160\u0197\u0186\u0177\u0180\u016a\u0165\u018b\u01a5\u01a5\u0168\u018c\u01a6\u017c\u0181\u01af\u016f\u01b5\u01b8\u01a7\u0174\u017a\u018c\u01b3\u01b9\u019b\u01bf\u01ad\u0175\u017f\u01b6\u019a\u0186\u0180\u01be\u01b9\u019d\u019d\u01a3\u01ac\u019d\u01c2\u01ce\u01ac\u01d2\u01a1\u01ad\u01b5\u01ac\u018f\u01a4\u01a9\u01b1\u01ba\u01bd\u01d1\u0196\u01be\u01cb\u01c0\u01b9\u01e4\u01d3\u01db\u01c4\u01e3\u01ba\u01ba\u01c8\u01c9\u01ad\u01dc\u01b7\u01bb\u01dd\u01c6\u01ad\u01b1\u01c6\u01c9\u01b5\u01b0\u01b3\u01ba\u01d5\u01d4\u01fb\u01dd\u01f7\u01bd\u01ea\u01b8\u01c0\u01c1\u01bc\u01c2\u01c6\u01ff\u01ea\u01f8\u0205\u01c6\u0206\u01ce\u01f8\u0203\u01e3\u01e6\u0200\u01f2\u01e2\u0214\u0207\u020a\u01d9\u0202\u01f7\u01e6\u0206\u01fe\u021b\u01e9\u01f7\u01f1\u0222\u021e\u01f2\u0221\u01e5\u01fb\u01fb\u01e1\u022b\u01fa\u01ec\u020f\u0207\u01f4\u01f5",
                (byte) 81, 65);
            break;
          case 2:
            encodedStrings[0] = AccountTexts.decode("\u055e\u057c\u0585\u055e\u0544\u0569\u054a\u0583\u054d\u058c\u056e\u055a\u057d\u0591\u058d\u056f\u0597\u0593\u0587\u0551\u0570\u0573\u0560\u0561",
                (byte) 81, 69);
            break;
          case 4:
            encodedStrings[0] = DescriptorDecoder.decode("\u051e\u0512\u0520\u051d\u04fb\u0501\u04fb\u04e7\u04f9\u0528\u0502\u04f5\u04e5\u04fe\u051e\u051b\u04ff\u0501\u0534\u04fd\u04f5\u0507\u052b\u050c\u052e\u052f\u0526\u0519\u0516\u053e\u051f\u051e",
                (byte) 81, 67);
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public void set2(Object config, String key, Object value) {
    asConfiguration(config).set(key, value);
  }

  @Override
  public void saveFileConfiguration(Object config, File file) {
    try {
      // Save errors such as IOException reach the caller unwrapped through rethrow.
      asConfiguration(config).save(file);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

   @Override
   public File getDataFolder() {
      return this.host.core.getDataFolder();
   }

  YamlConfigHandler(PluginGuard ab) {
    host = ab;
  }

   @Override
   public boolean isSet2(Object config, String key) {
      return asConfiguration(config).isSet(key);
   }

   // Bootstrap for the call site used by linkedDecrypt; looked up by name
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves a static method of this class by name and descriptor, adapts it with asType to
         // the requested type, and wraps it in a MutableCallSite; any lookup failure becomes a
         // RuntimeException whose message includes the name and type.
         return new MutableCallSite(lookup.findStatic(YamlConfigHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringReader.decode("\u0497\u04b9\u04bb\u049b\u04bf\u04de\u04d6\u04ec\u04d8\u04a7\u04e5\u04db\u04e9\u04e3\u04ac\u04d1\u04f3\u04f2\u04ea\u04f0\u04ea\u04bf", (byte)62, 68), YamlConfigHandler.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorMessageDecoder.unscramble("\u04d2\u04df\u04de\u04a1\u04e1\u04dd\u04d8\u04e1\u04ec\u04db\u04a8\u04db\u04e9\u04f0\u04e6\u04e0\u04ee\u04f4\u04b0\u0815\u0842\u083d\u0847\u082f\u0840\u0830\u084a\u083f\u04c5", (byte)62, 67) + name + ErrorTextsA.decode("\u0135", (byte)62, 65) + type.toString(), e);
      }
   }

   /**
    * T is inferred as RuntimeException at each call site, so checked exceptions escape without a
    * throws clause; the RuntimeException return type lets callers write throw rethrow(x) so the
    * compiler treats the path as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedDecrypt(int index, long seed) {
      // Cell 0 holds the built call site, or the LinkageError from building it; later calls reuse
      // whichever was stored first, so a failed link keeps failing the same way without a retry.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // The call site is built by invoking the bootstrap handle from cell 1 with a fresh
            // lookup, a name and the (int, long) to String type.
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs exactly (int, long) returning String, which holds because c adapted
         // the target with asType and site checked the target type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            // Cell 1 caches the handle to c; reflective failures are turned into LinkageErrors so
            // that get() can rethrow them on every call.
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(YamlConfigHandler.class, "c", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static final class CallSiteCache {
      /**
       * Two lazily filled cells: index 0 for the decrypt call site and index 1 for the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = (LinkageError)error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty cell, so when threads race the first stored result
         // wins and every caller gets that stored entry back.
         cells.compareAndSet(cell, (CallSiteCache)null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      Object get() {
         // An entry holds either a value or an error; a cached error is thrown again on each
         // access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // arguments[2] is the expected MethodType; a wrong result type or a target type that
            // does not match is reported as a BootstrapMethodError, while Errors pass through
            // unchanged.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // The bootstrap result is passed through an identity handle of the requested class,
               // which applies that class's conversion to the result.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError cause is reused as it is; otherwise the checks run in order and the last
         // match wins, with IncompatibleClassChangeError as the default.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the underlying cause if there is one, or else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return (LinkageError)error;
      }

      /**
       * Works like the outer rethrow, so failures from invokeExact reach callers of linkedDecrypt
       * unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
