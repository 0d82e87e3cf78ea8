/*
 * Opens JDBC connections to a file-based database located by an absolute path, in one of two modes
 * chosen at construction. In one mode a driver class is loaded by name and connections come from
 * DriverManager; in the other, three libraries are loaded into a separate class loader and each
 * connection is built by reflectively calling a driver constructor. The driver names, URL prefixes
 * and error messages are held as encrypted Base64 text. The static initializer fills the index,
 * key and string tables first. Each text accessor then links a call site on first use, and that
 * site routes to a method that decrypts and caches the string.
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
  private static long driverUrlPrefixMask;
  private static int embeddedUrlPrefixIndex;
  private static int pathParameterIndex;
  private static int driverUrlPrefixIndex;
  private static int urlArgumentIndex;
  private static int dependencyLibraryIndex;
  private static long driverClassKey;
  private static long embeddedDriverClassKey;
  private static long seed;
  private static int argumentCount;
  private static int pathArgumentIndex;
  private static long driverMissingKey;
  private static long embeddedUrlPrefixKey;
  /**
   * The database file's absolute path, resolved once in the constructor. Every connection appends
   * it to a URL prefix, and the reflective path also passes it as its own argument.
   */
  private final String absolutePath;
  /**
   * A null value selects the DriverManager path in openConnection. Otherwise this holds the public
   * (String, String, Properties) constructor of the class loaded from the separate class loader.
   */
  private final Constructor<?> driverConstructor;
  private static int parameterCount;
  /**
   * A per-index cache of decrypted text that a fills on first use. A null entry means that index
   * has not been decrypted yet, or that an earlier attempt threw.
   */
  private static String[] decryptedStrings;
  private static int libraryCount;
  private static int embeddedDriverClassMask;
  private static int directoryErrorIndex;
  private static int driverLibraryIndex;
  private static int directoryErrorMask;
  private static int runtimeLibraryIndex;
  private static int driverClassIndex = (0 >>> 123 | 0 << ~123 + 1) & ~0;
  private static int urlParameterIndex;
  private static int propertiesArgumentIndex;
  private static int embeddedDriverClassIndex;
  private static int propertiesParameterIndex;
  /**
   * The caller's Properties object is stored by reference. Changes the caller makes later
   * therefore reach every later connection on both paths.
   */
  private final Properties properties;
  private static int encryptedCount;
  private static long driverUrlPrefixKey;
  private static int directoryErrorSuffixIndex;
  private static long directoryErrorKey;
  /**
   * Base64 ciphertext filled by loadEncryptedStrings. It is index-aligned with decryptedStrings.
   */
  private static String[] encryptedStrings;
  private static int driverMissingIndex;
  private static long directoryErrorSuffixMask;
  private static int decryptedCount;
  private static long directoryErrorSuffixKey;

  static {
    // This key and the other Long.reverse keys are passed into the accessors. Some accessors XOR
    // their key with a mask first.
    driverClassKey = Long.reverse(-5325255851722732666L);
    // Integer.reverse moves bit 31 to bit 0, so Integer.MIN_VALUE becomes 1. Index 1 is the text
    // for a missing driver class.
    driverMissingIndex = Integer.reverse(Integer.MIN_VALUE);
    driverMissingKey = Long.reverse(-5325255851722732666L);
    // 0xC0000000 reversed gives bits 0 and 1, which is 3. That is the size of the library array,
    // whose slots 0, 1 and 2 are set below.
    libraryCount = Integer.reverse(-1073741824);
    driverLibraryIndex = Integer.reverse(0);
    // Java masks int shift distances to five bits, so 171 acts as 11 and ~171+1 (-171) acts as 21.
    // This rotates 2048 (2^11) right by 11, giving 1.
    dependencyLibraryIndex = (2048 >>> 171 | 2048 << ~171 + 1) & ~0;
    // 128 and -128 both mask to 0, so both halves are 2 and the result is 2.
    runtimeLibraryIndex = (2 >>> 128 | 2 << ~128 + 1) & ~0;
    // 256>>>7 is 2, and 256<<-7 shifts by 25, which overflows to 0. The index is therefore 2.
    embeddedDriverClassIndex = (256 >>> 7 | 256 << -7) & ~0;
    // 77 masks to 13 and -77 to 19. -1>>>13 and -1<<19 together cover all 32 bits, so the mask is
    // -1 and the & at the call site leaves index 2 unchanged.
    embeddedDriverClassMask = -1 >>> 77 | -1 << ~77 + 1;
    embeddedDriverClassKey = Long.reverse(-5325255851722732666L);
    // 1536 is 3<<9 and the rotation distance masks to 9, so the result is 3. That gives three
    // constructor parameter slots.
    parameterCount = (1536 >>> 41 | 1536 << ~41 + 1) & ~0;
    urlParameterIndex = Integer.reverse(0);
    // 124 masks to 28, so 2^28>>>28 is 1 and the left half overflows to 0. This is slot 1.
    pathParameterIndex = 268435456 >>> 124 | 268435456 << ~124 + 1;
    // 2^30 reversed lands on bit 1, giving 2.
    propertiesParameterIndex = Integer.reverse(1073741824);
    // 0xC0000000 reversed gives 3, and the mask reversed from -1 stays -1. The directory error
    // prefix therefore uses index 3.
    directoryErrorIndex = Integer.reverse(-1073741824);
    directoryErrorMask = Integer.reverse(-1);
    directoryErrorKey = Long.reverse(-5325255851722732666L);
    // 155 masks to 27, so 2^29>>>27 is 4. This is the index of the directory error suffix.
    directoryErrorSuffixIndex = (536870912 >>> 155 | 536870912 << ~155 + 1) & ~0;
    directoryErrorSuffixKey = Long.reverse(6636304758573304710L);
    directoryErrorSuffixMask = Long.reverse(-1585267068834414592L);
    argumentCount = Integer.reverse(-1073741824);
    urlArgumentIndex = Integer.reverse(0);
    // 0xA0000000 has bits 31 and 29 set. Reversed, these become bits 0 and 2, giving 5.
    embeddedUrlPrefixIndex = Integer.reverse(-1610612736);
    embeddedUrlPrefixKey = Long.reverse(-5325255851722732666L);
    pathArgumentIndex = Integer.reverse(Integer.MIN_VALUE);
    propertiesArgumentIndex = Integer.reverse(1073741824);
    // 196 masks to 4, so 96>>>4 is 6, while 96 shifted left by 28 overflows to 0. The
    // DriverManager URL prefix uses index 6.
    driverUrlPrefixIndex = 96 >>> 196 | 96 << ~196 + 1;
    driverUrlPrefixKey = Long.reverse(6636304758573304710L);
    driverUrlPrefixMask = Long.reverse(-1585267068834414592L);
    // 3584 is 7<<9, which rotates to 7. The reversed 0xE0000000 below is also 7, so both tables
    // hold seven entries, indexed 0 to 6 by the seven text accessors.
    decryptedCount = (3584 >>> 9 | 3584 << ~9 + 1) & ~0;
    encryptedCount = Integer.reverse(-536870912);
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // This must run after both arrays are allocated and before any accessor is called, since a
    // reads encryptedStrings.
    loadEncryptedStrings();
  }

  // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is XORed with two fixed constants. The resulting 64-bit value supplies the
    // eight key bytes.
    long mixedKey = key ^ 0x57L ^ 0x810e06920af450c8L;
    // Decryption runs only on the first request for an index. Later calls return the cached
    // String.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        // The cipher and key factory algorithm names are built from byte arithmetic. If either
        // lookup fails, the method throws a RuntimeException with a fixed message.
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (37 + 32), (byte) (3 + 80),
            (byte) (20 + 27), (byte) (64 + 3), (byte) (17 + 49), (byte) (24 + 43), (byte) (12 + 35),
            (byte) (35 + 45), 75, (byte) (34 + 33), (byte) (27 + 56), 53, (byte) (24 + 56),
            (byte) (68 + 29), (byte) (56 + 44), (byte) (3 + 97), (byte) (47 + 58), (byte) (94 + 16),
            (byte) (6 + 97)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (68 + 15)},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(KeyStringDecoder.decode("\u0180\u018d\u018c\u014f\u018f\u018b\u0186\u018f\u019a\u0189\u0156\u0189\u0197\u019e\u0194\u018e\u019c\u01a2\u015e\u04d3\u04f1\u04db\u04e8\u04dc\u04f6\u04ff\u0500\u04cc\u04fc\u0502\u04ed",
            (byte) 79, 66));
      }
      // The bytes are taken big-endian, with byte 0 holding bits 63 to 56 of mixedKey.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (mixedKey >>> 56);
      for (int k = 1; k < 8; k++) {
        // Shifting left by 8k drops the top k bytes, and >>>56 keeps the next one. For example,
        // k=1 yields bits 55 to 48 and k=7 yields the lowest byte.
        keyBytes[k] = (byte) (mixedKey << k * 8 >>> 56);
      }
      // mode 2 is decryption
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and decoded as UTF-8. If doFinal throws, the cache
      // entry stays null and the next call tries again.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  // Bootstrap method binding each string call site to the decryption method; looked up by name.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    // The name argument is used only in the error message, so every call site is bound to the same
    // static method. asType adapts that method to the requested type, and Linkage.site then checks
    // the result against decryptType.
    try {
      return new MutableCallSite(lookup.findStatic(JdbcConnectionProvider.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("\u0526\u0548\u054a\u052a\u054e\u056d\u0565\u057b\u0567\u0536\u0574\u056a\u0578\u0572\u053b\u0560\u0582\u0581\u0579\u057f\u0579\u054e",
              (byte) 66, 70), JdbcConnectionProvider.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // The failure message appends the requested name and type, and the original exception is
      // kept as the cause.
      throw new RuntimeException(BootstrapMessageDecoder.decode("\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u04b9\u04d7\u04c1\u04ce\u04c2\u04dc\u04e5\u04e6\u04b2\u04e2\u04e8\u04d3\u015c",
          (byte) 66, 66) + name
          + BootstrapDetailDecoder.decode("\u013d", (byte) 66, 66)
          + type.toString(), e);
    }
  }

  @Override
  public ConnectionSettings getSettings() {
    // This provider reports the FILE kind of settings.
    return ConnectionSettings.FILE;
  }

  private JdbcConnectionProvider(PluginBridge<?> pluginBridge, File databaseFile, Properties mysqlProperties) {
    // The mode depends on the logger's state and its enabled flag. When both hold, a named driver
    // class is required on the current class path.
    if (pluginBridge.getLogger().getState() == CheckState.ACTIVE && pluginBridge.getLogger().isEnabled()) {
      try {
        // Class.forName runs the class's static initializer, which is how a JDBC driver usually
        // registers itself for the DriverManager call in openConnection.
        Class.forName(driverClassName(driverClassIndex, driverClassKey));
      } catch (ClassNotFoundException exception) {
        // A missing class is rethrown unchecked, with the index 1 text as its message and the
        // original exception as its cause.
        throw new RuntimeException(driverMissingMessage(driverMissingIndex, driverMissingKey), exception);
      }
      driverConstructor = null;
    } else {
      ClassChecker serverChecker = pluginBridge.getServerInfo();
      Library[] libraries = new Library[libraryCount];
      libraries[driverLibraryIndex] = Libraries.DATABASE_DRIVER;
      libraries[dependencyLibraryIndex] = Libraries.DRIVER_DEPENDENCY;
      libraries[runtimeLibraryIndex] = Libraries.DRIVER_RUNTIME;
      // The driver class is loaded from a class loader built over these three libraries, not from
      // this class's own loader.
      ParallelURLClassLoader classLoader = serverChecker.createClassLoader(libraries);

      try {
        // The masked index evaluates to 2 & -1, which is 2.
        Class<?> driverClass = classLoader.loadClass(embeddedDriverClassName(embeddedDriverClassIndex & embeddedDriverClassMask, embeddedDriverClassKey));
        Class<?>[] parameterTypes = new Class<?>[parameterCount];
        parameterTypes[urlParameterIndex] = String.class;
        parameterTypes[pathParameterIndex] = String.class;
        parameterTypes[propertiesParameterIndex] = Properties.class;
        // getConstructor needs a public constructor whose parameters are exactly (String, String,
        // Properties) in slot order 0, 1, 2. Any reflective failure becomes a RuntimeException.
        driverConstructor = driverClass.getConstructor(parameterTypes);
      } catch (ReflectiveOperationException exception) {
        throw new RuntimeException(exception);
      }
    }

    // The directory is created in both modes, after driver setup. Checking exists first keeps a
    // directory that is already present from being treated as a mkdirs failure.
    File parentDir = databaseFile.getParentFile();
    if (!parentDir.exists() && !parentDir.mkdirs()) {
      // The message is the index 3 text, then the directory, then the index 4 text.
      throw new RuntimeException(directoryErrorPrefix(directoryErrorIndex & directoryErrorMask, directoryErrorKey)
          + parentDir + directoryErrorSuffix(directoryErrorSuffixIndex, directoryErrorSuffixKey ^ directoryErrorSuffixMask));
    }

    // Resolving the path here means later changes to the working directory do not move the
    // database.
    this.absolutePath = databaseFile.getAbsolutePath();
    this.properties = mysqlProperties;
  }

  /**
   * A static factory that wraps the private constructor. All driver checks and directory creation
   * happen during this call.
   */
  public static JdbcConnectionProvider create(PluginBridge<?> pluginBridge, File databaseFile, Properties mysqlProperties) {
    return new JdbcConnectionProvider(pluginBridge, databaseFile, mysqlProperties);
  }

  @Override
  protected Connection openConnection() throws SQLException {
    if (driverConstructor != null) {
      try {
        // The argument slots mirror the constructor parameter slots: URL at 0, path at 1,
        // properties at 2.
        Object[] arguments = new Object[argumentCount];
        // The URL is the index 5 prefix followed by the absolute path. The bare path also goes in
        // slot 1.
        arguments[urlArgumentIndex] = embeddedUrlPrefix(embeddedUrlPrefixIndex, embeddedUrlPrefixKey) + absolutePath;
        arguments[pathArgumentIndex] = absolutePath;
        arguments[propertiesArgumentIndex] = properties;
        // newInstance wraps any exception thrown by the driver constructor in an
        // InvocationTargetException, which is a ReflectiveOperationException.
        return (Connection) driverConstructor.newInstance(arguments);
      } catch (ReflectiveOperationException e) {
        // Unwrapping keeps the driver's SQLException visible to callers of openConnection. Any
        // other reflective failure becomes unchecked.
        if (e.getCause() instanceof SQLException) {
          throw (SQLException) e.getCause();
        }
        throw new RuntimeException(e);
      }
    } else {
      // The URL prefix comes from index 6, with the key XORed with its mask, and the same
      // properties object is passed to DriverManager.
      return DriverManager.getConnection(driverUrlPrefix(driverUrlPrefixIndex, driverUrlPrefixKey ^ driverUrlPrefixMask) + absolutePath, properties);
    }
  }

  // Fills the table of encrypted strings.
  private static void loadEncryptedStrings() {
    try {
      seed = 7048414711962343482L;
      long mixedKey = seed ^ 0x810e06920af450c8L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (31 + 37), (byte) (47 + 22),
          (byte) (23 + 60), (byte) (2 + 45), (byte) (35 + 32), (byte) (52 + 14), (byte) (21 + 46),
          (byte) (42 + 5), (byte) (2 + 78), (byte) (5 + 70), (byte) (51 + 16), (byte) (63 + 20),
          (byte) (16 + 37), (byte) (14 + 66), (byte) (91 + 6), (byte) (90 + 10), (byte) (37 + 63),
          (byte) (43 + 62), 110, (byte) (12 + 91)}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (62 + 21)},
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (mixedKey >>> 56);
      for (int k = 1; k < 8; k++) {
        keyBytes[k] = (byte) (mixedKey << k * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      // The bound is 1, so the switch runs once with round 0. Case 0 then fills entries 0 to 6,
      // one for each text accessor.
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            // Each helper call turns an encoded literal into the Base64 ciphertext that a later
            // decrypts.
            encryptedStrings[0] = TableDecoder.reveal("\u0539\u051b\u04f6\u0535\u0521\u0517\u052c\u0513\u0522\u04f7\u053d\u0526\u051e\u0527\u0514\u0504\u050b\u050c\u054e\u053a\u0523\u0519\u0516\u0517",
                (byte) 7, 70);
            encryptedStrings[1] = EntryDecoder.decode("\u00be\u00d4\u00e2\u00e6\u00c3\u00d9\u00d9\u00ee\u00e1\u010d\u00da\u00e6\u0113\u00ce\u00de\u00f6\u00d5\u0118\u00e5\u0112\u00d7\u00f2\u011a\u0117\u00dd\u00fa\u0114\u0112\u0103\u00d5\u011a\u0104\u00f0\u0119\u0125\u0119\u00f5\u00fc\u0121\u00fd\u010a\u011e\u0108\u00f5",
                (byte) 7, 66);
            encryptedStrings[2] = RecordDecoder.decode("\u0103\u00e5\u00c0\u00ff\u00eb\u00e1\u00f6\u00dd\u00ec\u00c1\u0109\u00cb\u010b\u00dc\u00ec\u0105\u0110\u00e7\u0119\u00f4\u00d9\u011c\u010e\u0109\u00f5\u010f\u011a\u010b\u0110\u00ef\u0103\u00fc\u0104\u011d\u00e3\u00fe\u00fe\u0124\u00f4\u011e\u0116\u011a\u00f8\u011c\u00e8\u0101\u0101\u010f\u012a\u0133\u0113\u0121\u00ec\u0113\u0100\u0101",
                (byte) 7, 66);
            encryptedStrings[3] = TableDecoder.unshift("\u0514\u050d\u050f\u0540\u0519\u0534\u04fa\u0512\u053b\u0534\u04fc\u0520\u0526\u0515\u0508\u0538\u053b\u0519\u0527\u0522\u0520\u054f\u050f\u050d\u053d\u0536\u053f\u0534\u0523\u052c\u0552\u0516\u0533\u0518\u0537\u054c\u051e\u053d\u0557\u051d\u053a\u0533\u052e\u052b",
                (byte) 7, 69);
            encryptedStrings[4] = ChunkDecoder.reveal("\u0526\u052b\u050d\u04fd\u053a\u0540\u0523\u0542\u0538\u051d\u0516\u050b",
                (byte) 7, 70);
            encryptedStrings[5] = SegmentDecoder.reveal("\u050d\u0510\u0530\u051a\u04fd\u050b\u0523\u052c\u053c\u0532\u0540\u0527\u0511\u0501\u04fc\u0547\u0542\u053c\u051e\u0529\u051f\u0519\u0516\u0517",
                (byte) 7, 70);
            encryptedStrings[6] = PieceDecoder.decipher("\u0414\u0417\u0437\u0421\u0404\u0412\u042a\u0433\u0443\u0439\u0447\u042e\u0418\u0408\u0403\u044e\u0449\u0443\u0425\u0430\u0426\u0420\u041d\u041e",
                (byte) 7, 68);
            break;
          case 1:
            encryptedStrings[0] = BlockDecoder.unscramble("\u0440\u0422\u03fd\u043c\u0428\u041e\u0433\u041a\u0429\u03fe\u0446\u0420\u042d\u0418\u0444\u0449\u041d\u042f\u0450\u044b\u0433\u0450\u0427\u0431\u0423\u0450\u0418\u042d\u0440\u0420\u0452\u0456",
                (byte) 7, 67);
            encryptedStrings[1] = KeyStringDecoder.reveal("\u04f4\u050a\u0518\u051c\u04f9\u050f\u050f\u0524\u0517\u0543\u0510\u051c\u0549\u0504\u0514\u052c\u050b\u054e\u051b\u0548\u050d\u0528\u0550\u054d\u0513\u0530\u054a\u0548\u0539\u050b\u0550\u053a\u0539\u050f\u054f\u051e\u0519\u052f\u052d\u0532\u055b\u051b\u0525\u052b",
                (byte) 7, 70);
            encryptedStrings[2] = BlockDecoder.decode("\u0103\u00e5\u00c0\u00ff\u00eb\u00e1\u00f6\u00dd\u00ec\u00c1\u0109\u00cb\u010b\u00dc\u00ec\u0105\u0110\u00e7\u0119\u00f4\u00d9\u011c\u010e\u0109\u00f5\u010f\u011a\u010b\u0110\u00ef\u0103\u00fc\u0104\u011d\u00e3\u00fe\u00fe\u0124\u00f4\u011e\u0116\u011a\u00f9\u0122\u00ec\u0134\u0129\u0109\u0125\u00f3\u010b\u0116\u012b\u0139\u0100\u0101",
                (byte) 7, 66);
            encryptedStrings[3] = FragmentDecoder.unmask("\u00de\u00d7\u00d9\u010a\u00e3\u00fe\u00c4\u00dc\u0105\u00fe\u00c6\u00ea\u00f0\u00df\u00d2\u0102\u0105\u00e3\u00f1\u00ec\u00ea\u0119\u00d9\u00d7\u0107\u0100\u0109\u00fe\u00ed\u00f6\u011c\u00e0\u0124\u0114\u0107\u0111\u010a\u00e4\u0125\u0105\u00f8\u0118\u0100\u00f5",
                (byte) 7, 65);
            encryptedStrings[4] = TokenDecoder.unscramble("\u03fd\u0437\u0438\u043b\u0440\u0444\u0405\u041c\u0406\u0447\u043f\u0412",
                (byte) 7, 67);
            encryptedStrings[5] = ElementDecoder.reveal("\u050d\u0510\u0530\u051a\u04fd\u050b\u0523\u052c\u053c\u0532\u0540\u0502\u0536\u0505\u0548\u054b\u0519\u0525\u054c\u0521\u0508\u0529\u0516\u0517",
                (byte) 7, 70);
            encryptedStrings[6] = TableDecoder.decipher("\u0414\u0417\u0437\u0421\u0404\u0412\u042a\u0433\u0443\u0439\u0447\u0425\u040f\u043a\u044d\u043b\u0450\u044f\u0440\u0434\u0429\u0437\u042f\u0451\u0416\u0445\u0414\u0455\u043c\u0440\u0461\u042e",
                (byte) 7, 68);
            break;
          case 2:
            encryptedStrings[0] = ItemDecoder.unshift("\u050d\u0531\u04fc\u053c\u052d\u0517\u0512\u0530\u0531\u052f\u0530\u053f\u051a\u0544\u0533\u053f\u053a\u052b\u0544\u0509\u053c\u0519\u0516\u0517",
                (byte) 7, 69);
            break;
          case 4:
            encryptedStrings[0] = CellDecoder.unscramble("\u0413\u042e\u0430\u0443\u042f\u0420\u041f\u0449\u043e\u0438\u0444\u041b\u043b\u0418\u0452\u042d\u040e\u040b\u043d\u044f\u042e\u0417\u0415\u045b\u0427\u041c\u041c\u041c\u0436\u043d\u041d\u0435",
                (byte) 7, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Any throwable is rethrown without wrapping. Because this runs from the static initializer,
      // a non-Error surfaces to the class's first user as ExceptionInInitializerError.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * T is inferred as RuntimeException at the call site, so a checked throwable can escape without
   * a throws clause. The RuntimeException return type lets callers write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String driverClassName(int index, long key) {
    // Cell 0 caches this accessor's linked call site, or the LinkageError from linking, so linking
    // is attempted at most once and a failure repeats on every later call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The linking arguments are the lookup, a site name and the (int, long) to String type.
        // The name only reaches c's error message.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the call shape to match the target type exactly. The (String) cast
      // and the int and long arguments match decryptType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Checked crypto exceptions thrown by a pass through unchanged and undeclared.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to c, shared by all seven accessors. A lookup failure is stored as a
    // LinkageError, mapped by failure.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(JdbcConnectionProvider.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // get rethrows the stored error on every call, so a bootstrap that failed once keeps failing.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    // This matches c's signature (Lookup, String, MethodType) returning Object. findStatic needs
    // the type to be exact.
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    // The type that every string call site must expose. Linkage.site rejects a site whose target
    // type differs.
    return MethodType.methodType(String.class, parameters);
  }

  private static String driverMissingMessage(int index, long key) {
    // This follows driverClassName's pattern with cell 2. It serves the index 1 message for a
    // missing driver class.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

  private static String embeddedDriverClassName(int index, long key) {
    // Cell 3 serves the class name loaded from the separate class loader, at index 2.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

  private static String directoryErrorPrefix(int index, long key) {
    // Cell 4 serves the directory error prefix at index 3.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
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

  private static String directoryErrorSuffix(int index, long key) {
    // Cell 5 serves the directory error suffix at index 4.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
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

  private static String embeddedUrlPrefix(int index, long key) {
    // Cell 6 serves the reflective URL prefix at index 5. Its site name matches cell 0's, but a
    // separate cell gives it a separate call site.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

  private static String driverUrlPrefix(int index, long key) {
    // Cell 7 serves the DriverManager URL prefix at index 6.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

  // Lazily linked call sites, one cell per site.
  private static final class Linkage {
    /**
     * Eight cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 hold one call site
     * each.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first value stored. The method returns the cell's current
      // content, so threads that race on linking all share one result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Exactly one of value and error is meaningful. A stored error is rethrown instead of
     * returning a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are (lookup, name, type), so arguments[2] below is the requested
        // MethodType.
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

    /**
     * This variant requires a bootstrap whose first parameter is a Lookup and which has at least
     * two parameters. Its result is passed through an identity handle for the Class in
     * arguments[2], which converts it to that type.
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
      // A LinkageError cause is returned as it is. Otherwise the reflective exception is mapped to
      // its matching error type.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the default. The later checks replace it for access,
      // method and field lookups; since those exception types are distinct, at most one
      // replacement applies.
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
      // The cause is the exception's own cause when present, otherwise the exception itself. For
      // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by it.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * This works like sneakyThrow, so the accessors can rethrow any throwable from the call site
     * as it is.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
