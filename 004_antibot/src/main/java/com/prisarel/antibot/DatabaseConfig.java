/*
 * Fills a HikariConfig for ConnectionDialect.REMOTE on top of AbstractPoolDataSource: the driver
 * class, a JDBC URL built from fixed text around the ServerSpec host, port and token, the username
 * and password, and up to twelve default properties. Every fixed string comes from a lookup method
 * that links a MutableCallSite once per cell of CallSiteCache.cells through the bootstrap method
 * c, whose target is the static method a. a decrypts the Base64 entry of encryptedStrings at the
 * given index, using a key derived from the long argument, and caches the text in
 * decryptedStrings. The static initializer must finish first, because it sizes both arrays and
 * fills encryptedStrings through loadStrings; if it fails, the class cannot be used.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A {@code DatabaseConfig} fills a HikariCP config with the driver, JDBC URL and credentials.
 */
public class DatabaseConfig extends AbstractPoolDataSource {


    /**
     * Creates a DatabaseConfig with the given pool customizer
     *
     * @param plugin host {@link BotPlugin} instance
     * @param serverSpec spec information of the host
     * @param customProperties applied to the pool config, may be null
     */
    public static DatabaseConfig create(BotPlugin<?> plugin, ServerSpec serverSpec, Consumer<HikariConfig> customProperties) {
        // Selects ConfigFactory.DEFAULT and passes customProperties through unchanged. A null
        // customizer reaches the superclass as null, which is how the two-argument overload below
        // asks for no customizer.
        return new DatabaseConfig(plugin, serverSpec, customProperties, ConfigFactory.DEFAULT);
    }

    /**
     * Creates a DatabaseConfig without custom properties
     *
     * @param plugin host {@link BotPlugin} instance
     * @param serverSpec spec information of the host
     */
    public static DatabaseConfig create(BotPlugin<?> plugin, ServerSpec serverSpec) {
        // Delegates to the three-argument factory, so this overload also gets
        // ConfigFactory.DEFAULT, unlike createBare.
        return create(plugin, serverSpec, null);
    }

    /**
     * Creates a DatabaseConfig without custom properties, using {@link ConfigFactory#BARE}
     *
     * @param plugin host {@link BotPlugin} instance
     * @param serverSpec spec information of the host
     */
    public static DatabaseConfig createBare(BotPlugin<?> plugin, ServerSpec serverSpec) {
        // Calls the constructor directly to pick ConfigFactory.BARE. Like the two-argument create,
        // it supplies no customizer.
        return new DatabaseConfig(plugin, serverSpec, null, ConfigFactory.BARE);
    }

    /**
     * Private, so instances come only from the factories above. Each of them passes
     * ConnectionDialect.REMOTE together with its chosen factory to AbstractPoolDataSource.
     */
    private DatabaseConfig(BotPlugin<?> plugin, ServerSpec serverSpec, Consumer<HikariConfig> customProperties, ConfigFactory configFactory) {
        super(ConnectionDialect.REMOTE, plugin, serverSpec, customProperties, configFactory);
    }

    @Override
    protected String buildJdbcUrl(ServerSpec serverSpec) {
        // Concatenates six parts in this order: decrypted text, getHost(), decrypted text,
        // getPort(), decrypted text, getToken(). With the static block's values the three fixed
        // parts are entries 1, 2 and 3 of encryptedStrings. hostSuffixIndexMask is -1, so the AND
        // leaves the index unchanged. Only the first call for an index pays for decryption; later
        // calls return the text cached in decryptedStrings.
        return lookupUrlPrefix(urlPrefixIndex, urlPrefixSeed) + serverSpec.getHost() + lookupHostSuffix(hostSuffixIndex & hostSuffixIndexMask, hostSuffixSeed) +
                serverSpec.getPort() + lookupPortSuffix(portSuffixIndex, portSuffixSeed ^ portSuffixSeedMask) + serverSpec.getToken();
    }

    @Override
    protected void configure(HikariConfig properties, ServerSpec serverSpec) {
        // getDriverClassName and buildJdbcUrl run again on every configure call. The decryption
        // behind them happens once per index, so a repeated call costs only the method-handle
        // invocations.
        properties.setDriverClassName(getDriverClassName());
        properties.setJdbcUrl(buildJdbcUrl(serverSpec));
        // The username comes from serverSpec.getPath() and the password, on the next line, from
        // getLabel().
        properties.setUsername(serverSpec.getPath());
        properties.setPassword(serverSpec.getLabel());
    }

    @Override
    protected void addDefaults(Properties properties, boolean applyDefaults) {
        // Runs the superclass defaults first. Every entry below uses putIfAbsent, so any key
        // already present wins over the value set here, whether the superclass or an earlier
        // caller put it there.
        super.addDefaults(properties, applyDefaults);

        // When applyDefaults is false, this override adds nothing beyond what the superclass call
        // did.
        if (applyDefaults) {
            // Twelve pairs, each a decrypted key and a decrypted value with their own index and
            // seed fields. Changing an index without its matching seed decrypts that entry with
            // the wrong key. That throws a crypto exception, passed out unchecked, or yields
            // garbled text.
            properties.putIfAbsent(lookupFirstKey(firstKeyIndex, firstKeySeed ^ firstKeySeedMask), lookupFirstValue(firstValueIndex, firstValueSeed));
            properties.putIfAbsent(lookupSecondKey(secondKeyIndex, secondKeySeed ^ secondKeySeedMask), lookupSecondValue(secondValueIndex, secondValueSeed));
            // Index masks such as thirdKeyIndexMask are combined by AND and seed masks by XOR.
            // Which argument of a pair carries a mask differs from line to line, and the masks are
            // assigned only in the static block.
            properties.putIfAbsent(lookupThirdKey(thirdKeyIndex & thirdKeyIndexMask, thirdKeySeed), lookupThirdValue(thirdValueIndex, thirdValueSeed ^ thirdValueSeedMask));
            properties.putIfAbsent(lookupFourthKey(fourthKeyIndex, fourthKeySeed ^ fourthKeySeedMask), lookupFourthValue(fourthValueIndex & fourthValueIndexMask, fourthValueSeed));
            properties.putIfAbsent(lookupFifthKey(fifthKeyIndex, fifthKeySeed ^ fifthKeySeedMask), lookupFifthValue(fifthValueIndex, fifthValueSeed ^ fifthValueSeedMask));
            properties.putIfAbsent(lookupSixthKey(sixthKeyIndex & sixthKeyIndexMask, sixthKeySeed), lookupSixthValue(sixthValueIndex, sixthValueSeed ^ sixthValueSeedMask));
            properties.putIfAbsent(lookupSeventhKey(seventhKeyIndex, seventhKeySeed), lookupSeventhValue(seventhValueIndex, seventhValueSeed));
            properties.putIfAbsent(lookupEighthKey(eighthKeyIndex & eighthKeyIndexMask, eighthKeySeed), lookupEighthValue(eighthValueIndex, eighthValueSeed ^ eighthValueSeedMask));
            properties.putIfAbsent(lookupNinthKey(ninthKeyIndex, ninthKeySeed ^ ninthKeySeedMask), lookupNinthValue(ninthValueIndex, ninthValueSeed ^ ninthValueSeedMask));
            properties.putIfAbsent(lookupTenthKey(tenthKeyIndex & tenthKeyIndexMask, tenthKeySeed), lookupTenthValue(tenthValueIndex & tenthValueIndexMask, tenthValueSeed));
            properties.putIfAbsent(lookupEleventhKey(eleventhKeyIndex, eleventhKeySeed ^ eleventhKeySeedMask), lookupEleventhValue(eleventhValueIndex, eleventhValueSeed ^ eleventhValueSeedMask));
            properties.putIfAbsent(lookupTwelfthKey(twelfthKeyIndex, twelfthKeySeed ^ twelfthKeySeedMask), lookupTwelfthValue(twelfthValueIndex & twelfthValueIndexMask, twelfthValueSeed));
        }

    }

    @Override
    protected java.lang.String getDriverClassName() {
        // driverIndex is 0 and driverIndexMask is -1, so the AND keeps index 0 and this returns
        // encryptedStrings[0] decrypted with driverSeed.
        return lookupDriverClassName(driverIndex & driverIndexMask, driverSeed);
    }

    private static long ninthKeySeed;
    private static long firstKeySeedMask;
    private static long ninthValueSeedMask;
    private static long twelfthKeySeed;
    private static long fourthValueSeed;
    private static long fifthKeySeed;
    private static long sixthValueSeedMask;
    private static int thirdValueIndex;
    private static int tenthValueIndexMask;
    private static long stringKeySeed;
    private static int sixthKeyIndex;
    private static long eighthKeySeed;
    private static long ninthValueSeed;
    private static long eleventhValueSeed;
    private static long sixthKeySeed;
    private static int portSuffixIndex;
    private static int sixthValueIndex;
    /**
     * Length of decryptedStrings. The static block sets it to 28, because Integer.reverse of
     * 0x38000000 moves bits 27 to 29 down to bits 4 to 2.
     */
    private static int decryptedCount;
    private static long tenthValueSeed;
    /**
     * A right rotation of 0. Shift distances use only the low five bits, so 127 acts as 31, but 0
     * stays 0 at any distance. This initializer runs before the static block below.
     */
    private static int driverIndex = 0 >>> 127 | 0 << ~127 + 1;
    private static long eleventhValueSeedMask;
    private static long fifthValueSeedMask;
    private static int seventhValueIndex;
    private static long secondKeySeed;
    private static int sixthKeyIndexMask;
    private static long portSuffixSeedMask;
    private static long fifthKeySeedMask;
    private static int twelfthValueIndex;
    private static int eleventhKeyIndex;
    private static long hostSuffixSeed;
    private static long fourthKeySeedMask;
    private static long seventhValueSeed;
    private static long eighthValueSeedMask;
    private static long fourthKeySeed;
    private static int secondKeyIndex;
    private static int thirdKeyIndex;
    private static int fourthValueIndexMask;
    private static int hostSuffixIndexMask;
    private static int secondValueIndex;
    private static int tenthValueIndex;
    private static int seventhKeyIndex;
    private static int ninthKeyIndex;
    private static long sixthValueSeed;
    private static int fourthKeyIndex;
    private static int fourthValueIndex;
    /**
     * Filled lazily by a, one slot per index. A null slot means that entry has not been decrypted
     * yet.
     */
    private static java.lang.String[] decryptedStrings;
    /**
     * Base64 ciphertexts, written once by loadStrings and then only read by a.
     */
    private static java.lang.String[] encryptedStrings;
    private static int urlPrefixIndex;
    private static int hostSuffixIndex;
    private static int twelfthKeyIndex;
    private static int eighthKeyIndex;
    private static long eleventhKeySeed;
    private static long driverSeed;
    private static long portSuffixSeed;
    private static long seventhKeySeed;
    private static long firstValueSeed;
    private static long tenthKeySeed;
    private static long twelfthValueSeed;
    private static int fifthValueIndex;
    private static long eleventhKeySeedMask;
    private static long firstKeySeed;
    private static int firstValueIndex;
    private static int eighthValueIndex;
    private static int tenthKeyIndex;
    private static int fifthKeyIndex;
    private static long fifthValueSeed;
    /**
     * Integer.reverse(-1) is -1, so ANDing an index with this mask returns the index unchanged.
     */
    private static int driverIndexMask = Integer.reverse(-1);
    private static long secondKeySeedMask;
    private static long thirdKeySeed;
    private static long twelfthKeySeedMask;
    private static long ninthKeySeedMask;
    private static long thirdValueSeedMask;
    private static int tenthKeyIndexMask;
    private static int eleventhValueIndex;
    private static long thirdValueSeed;
    /**
     * Length of encryptedStrings. The static block sets it to 28, matching decryptedCount and the
     * slots 0 to 27 that loadStrings fills.
     */
    private static int encryptedCount;
    private static long urlPrefixSeed;
    private static int twelfthValueIndexMask;
    private static int eighthKeyIndexMask;
    private static long eighthValueSeed;
    private static long secondValueSeed;
    private static int thirdKeyIndexMask;
    private static int firstKeyIndex;
    private static int ninthValueIndex;

    static {
        // All index, seed and mask fields are assigned before the arrays are sized and loadStrings
        // runs at the end of this block.
        driverSeed = Long.reverse(-3214269190088040777L);
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, which gives index 1.
        urlPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        urlPrefixSeed = Long.reverse(-3214269190088040777L);
        // x >>> n | x << ~n + 1 is a right rotation by n, because ~n + 1 equals -n and int shifts
        // use only five bits. Here 205 acts as 13, so 16384, which is bit 14, becomes 2.
        hostSuffixIndex = 16384 >>> 205 | 16384 << ~205 + 1;
        // Rotating -1 by any distance gives -1, and & ~0 keeps every bit, so this mask is -1.
        hostSuffixIndexMask = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        hostSuffixSeed = Long.reverse(-3214269190088040777L);
        // 6291456 is 0x600000, bits 21 and 22. A right rotation by 53, which acts as 21, moves
        // them to bits 0 and 1, so the index is 3.
        portSuffixIndex = (6291456 >>> 53 | 6291456 << -53) & ~0;
        portSuffixSeed = Long.reverse(-2926038813936329033L);
        portSuffixSeedMask = Long.reverse(288230376151711744L);
        firstKeyIndex = Integer.reverse(536870912);
        firstKeySeed = Long.reverse(-2926038813936329033L);
        firstKeySeedMask = Long.reverse(288230376151711744L);
        firstValueIndex = Integer.reverse(-1610612736);
        firstValueSeed = Long.reverse(-3214269190088040777L);
        secondKeyIndex = 3145728 >>> 83 | 3145728 << -83;
        secondKeySeed = Long.reverse(-2926038813936329033L);
        secondKeySeedMask = Long.reverse(288230376151711744L);
        secondValueIndex = Integer.reverse(-536870912);
        secondValueSeed = Long.reverse(-3214269190088040777L);
        thirdKeyIndex = Integer.reverse(268435456);
        thirdKeyIndexMask = -1 >>> 39 | -1 << -39;
        thirdKeySeed = Long.reverse(-3214269190088040777L);
        thirdValueIndex = Integer.reverse(-1879048192);
        thirdValueSeed = Long.reverse(-2926038813936329033L);
        thirdValueSeedMask = Long.reverse(288230376151711744L);
        fourthKeyIndex = Integer.reverse(1342177280);
        fourthKeySeed = Long.reverse(-2926038813936329033L);
        fourthKeySeedMask = Long.reverse(288230376151711744L);
        fourthValueIndex = 2883584 >>> 18 | 2883584 << ~18 + 1;
        fourthValueIndexMask = Integer.reverse(-1);
        fourthValueSeed = Long.reverse(-3214269190088040777L);
        fifthKeyIndex = (48 >>> 98 | 48 << ~98 + 1) & ~0;
        fifthKeySeed = Long.reverse(-2926038813936329033L);
        fifthKeySeedMask = Long.reverse(288230376151711744L);
        fifthValueIndex = Integer.reverse(-1342177280);
        fifthValueSeed = Long.reverse(-2926038813936329033L);
        fifthValueSeedMask = Long.reverse(288230376151711744L);
        sixthKeyIndex = Integer.reverse(1879048192);
        sixthKeyIndexMask = Integer.reverse(-1);
        sixthKeySeed = Long.reverse(-3214269190088040777L);
        sixthValueIndex = -268435456 >>> 188 | -268435456 << ~188 + 1;
        sixthValueSeed = Long.reverse(-2926038813936329033L);
        sixthValueSeedMask = Long.reverse(288230376151711744L);
        seventhKeyIndex = Integer.reverse(134217728);
        seventhKeySeed = Long.reverse(-3214269190088040777L);
        seventhValueIndex = 34816 >>> 43 | 34816 << ~43 + 1;
        seventhValueSeed = Long.reverse(-3214269190088040777L);
        eighthKeyIndex = 18432 >>> 10 | 18432 << ~10 + 1;
        eighthKeyIndexMask = (-1 >>> 7 | -1 << ~7 + 1) & ~0;
        eighthKeySeed = Long.reverse(-3214269190088040777L);
        eighthValueIndex = (9728 >>> 41 | 9728 << ~41 + 1) & ~0;
        eighthValueSeed = Long.reverse(-2926038813936329033L);
        eighthValueSeedMask = Long.reverse(288230376151711744L);
        ninthKeyIndex = Integer.reverse(671088640);
        ninthKeySeed = Long.reverse(-2926038813936329033L);
        ninthKeySeedMask = Long.reverse(288230376151711744L);
        ninthValueIndex = (11010048 >>> 51 | 11010048 << -51) & ~0;
        ninthValueSeed = Long.reverse(-2926038813936329033L);
        ninthValueSeedMask = Long.reverse(288230376151711744L);
        tenthKeyIndex = Integer.reverse(1744830464);
        tenthKeyIndexMask = (-1 >>> 228 | -1 << ~228 + 1) & ~0;
        tenthKeySeed = Long.reverse(-3214269190088040777L);
        tenthValueIndex = Integer.reverse(-402653184);
        tenthValueIndexMask = -1 >>> 144 | -1 << ~144 + 1;
        tenthValueSeed = Long.reverse(-3214269190088040777L);
        eleventhKeyIndex = 6 >>> 222 | 6 << -222;
        eleventhKeySeed = Long.reverse(-2926038813936329033L);
        eleventhKeySeedMask = Long.reverse(288230376151711744L);
        eleventhValueIndex = Integer.reverse(-1744830464);
        eleventhValueSeed = Long.reverse(-2926038813936329033L);
        eleventhValueSeedMask = Long.reverse(288230376151711744L);
        twelfthKeyIndex = Integer.reverse(1476395008);
        twelfthKeySeed = Long.reverse(-2926038813936329033L);
        twelfthKeySeedMask = Long.reverse(288230376151711744L);
        twelfthValueIndex = Integer.reverse(-671088640);
        twelfthValueIndexMask = Integer.reverse(-1);
        twelfthValueSeed = Long.reverse(-3214269190088040777L);
        // Both counts come out as 28. Here Integer.reverse sends bits 27 to 29 to bits 4 to 2. On
        // the next line, 14336 is 0x3800, and rotating it right by 73, which acts as 9, also gives
        // 0x1C.
        decryptedCount = Integer.reverse(939524096);
        encryptedCount = (14336 >>> 73 | 14336 << ~73 + 1) & ~0;
        // Both arrays must exist before loadStrings, which writes encryptedStrings[0] through [27]
        // directly. An index of 28 or more passed to a throws ArrayIndexOutOfBoundsException.
        decryptedStrings = new java.lang.String[decryptedCount];
        encryptedStrings = new java.lang.String[encryptedCount];
        // Must stay last in the block: a reads encryptedStrings, so no lookup works until this
        // call has returned.
        loadStrings();
    }

    // Looked up by name ("a") from the bootstrap method c; decrypts and caches the string at the given index.
    private static String a(int index, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key bytes come from hash ^ 0x20 ^ 0x411f4e81b862eed5, not from hash itself. Each
      // caller's seed and mask fields are combined with these two constants.
      hash = hash ^ 0x20L ^ 0x411f4e81b862eed5L;
      // Decrypts only on the first use of an index. Two threads arriving together may both
      // decrypt, and the later store replaces the earlier one.
      if (decryptedStrings[index] == null) {
        Cipher cipher = null;
        SecretKeyFactory skeyf = null;

        try {
          // Both JCA lookups share one try. If either fails, the failure becomes a
          // RuntimeException built from a message only, without the original exception attached.
          cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (25 + 44), (byte) (75 + 8),
                        (byte) (12 + 35), (byte) (24 + 43), (byte) (57 + 9), (byte) (37 + 30), (byte) (44 + 3), 80,
                        (byte) (72 + 3), (byte) (41 + 26), (byte) (2 + 81), (byte) (39 + 14), (byte) (56 + 24),
                        (byte) (56 + 41), (byte) (73 + 27), (byte) (33 + 67), (byte) (56 + 49), (byte) (4 + 106),
                        (byte) (71 + 32)}, StandardCharsets.UTF_8));
          // This SecretKeyFactory turns the DESKeySpec built below into the SecretKey that the
          // cipher is initialised with.
          skeyf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14), 69, 83},
                        StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw new RuntimeException(CaptchaTexts.unscramble("\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u04f3\u0511\u04fb\u0508\u04fc\u0516\u051f\u0520\u04ec\u051c\u0522\u050d", (byte) 95, 66));
        }

        // Splits the 64-bit value big-endian into eight bytes. Byte 0 is bits 63 to 56, and for
        // position p the loop shifts left by 8p and then unsigned right by 56. For
        // 0x0102030405060708 this gives 1, 2, 3, 4, 5, 6, 7, 8.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (hash >>> 56);

        for (int position = 1; position < 8; ++position) {
          keyBytes[position] = (byte) (hash << position * 8 >>> 56);
        }

        // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes as the
        // key material.
        cipher.init(2, skeyf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // The entry is Base64-decoded, run through doFinal and read as UTF-8. A null entry throws
        // NullPointerException from the decoder, and a wrong key shows up here as a crypto
        // exception or as garbled text.
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      // Returns the cached text, whether it was stored just now or by an earlier call.
      return decryptedStrings[index];
    }

  // Bootstrap method, looked up by name ("c") from bootstrapHandle.
  private static Object c(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name, java.lang.invoke.MethodType type) {
    // Every call resolves the same target. name picks nothing and appears only in the error
    // message, so each lookup method ends up calling a, whatever name it passes.
    try {
      // The target's descriptor comes from ErrorMessageDecoder.reveal and is resolved against this
      // class's loader. findStatic succeeds only if it matches a's exact type.
      java.lang.invoke.MethodType generatedType = java.lang.invoke.MethodType.fromMethodDescriptorString(ErrorMessageDecoder.reveal("\u00fb\u011d\u011f\u00ff\u0123\u0142\u013a\u0150\u013c\u010b\u0149\u013f\u014d\u0147\u0110\u0135\u0157\u0156\u014e\u0154\u014e\u0123", (byte)42, 65), DatabaseConfig.class.getClassLoader());
      // caller is DatabaseConfig's own Lookup, because each lookup method passes
      // MethodHandles.lookup(); that private access is what lets findStatic reach the private
      // method. asType adapts the handle to the requested type, and site later checks that type on
      // the MutableCallSite's target.
      return new java.lang.invoke.MutableCallSite(caller.findStatic(DatabaseConfig.class, new java.lang.String(new byte[] {97}, StandardCharsets.UTF_8), generatedType).asType(type));
    } catch (Exception e) {
      // Any failure becomes a RuntimeException whose message adds the requested name and type,
      // with the original exception as cause. Because it is not an Error, site wraps it in
      // BootstrapMethodError.
      throw new java.lang.RuntimeException(ByteStringReader.unwrap("\u0496\u04a3\u04a2\u0465\u04a5\u04a1\u049c\u04a5\u04b0\u049f\u046c\u049f\u04ad\u04b4\u04aa\u04a4\u04b2\u04b8\u0474\u07e9\u0807\u07f1\u07fe\u07f2\u080c\u0815\u0816\u07e2\u0812\u0818\u0803\u048c", (byte)42, 67) + name + MessageDecryptor.reveal("\u0520", (byte)42, 70) + type.toString(), e);
    }
  }

  /**
   * Throws t unchanged even though the signature promises only RuntimeException. T is erased, so
   * the cast checks nothing and checked exceptions escape undeclared. Callers write throw
   * rethrowUnchecked(...) only so the compiler sees the branch end, since this method never
   * returns.
   */
  private static <T extends java.lang.Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T)t;
  }

    private static void loadStrings() {
      // One try covers the whole method, so any Throwable, checked or not, leaves loadStrings and
      // therefore the static initializer. The JVM reports a non-Error there as
      // ExceptionInInitializerError, and the class stays unusable.
      try {
        stringKeySeed = -1334321021167524117L;
        long key = stringKeySeed ^ 0x411f4e81b862eed5L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), (byte) (27 + 42),
                    (byte) (7 + 76), (byte) (22 + 25), (byte) (7 + 60), (byte) (61 + 5), (byte) (51 + 16), 47,
                    (byte) (20 + 60), 75, (byte) (17 + 50), (byte) (32 + 51), (byte) (52 + 1), (byte) (71 + 9),
                    (byte) (57 + 40), (byte) (98 + 2), (byte) (62 + 38), (byte) (82 + 23), (byte) (8 + 102),
                    (byte) (61 + 42)}, StandardCharsets.UTF_8));
        SecretKeyFactory skeyf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (39 + 30),
                    (byte) (61 + 22)}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);

        for (int position = 1; position < 8; ++position) {
          keyBytes[position] = (byte) (key << position * 8 >>> 56);
        }

        cipher.init(2, skeyf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // only the first case runs; the others are never reached
        int passes = 1;
        for (int pass = 0; pass < passes; ++pass) {
          switch (pass) {
            case 0:
              // Assigns all 28 slots, 0 through 27, each through a static helper of another class.
              // The index a caller passes to a selects one of these slots, so moving an entry
              // changes the text that lookup returns.
              encryptedStrings[0] = DescriptorText.unscramble("\u0197\u01c9\u01cb\u01a5\u01ce\u01d1\u018e\u0185\u01c0\u01aa\u01bf\u01b0\u01b9\u01c2\u01ae\u01b8\u01ac\u01da\u0190\u0198\u01ce\u01ca\u01d2\u019c\u01cf\u01b2\u01ae\u01dc\u01a4\u01d2\u01ca\u01c5\u01e3\u01be\u01ec\u01cd\u01ac\u01f1\u01dd\u01b1\u01d2\u01cd\u01b4\u01c4\u01cd\u01e2\u01e9\u01b7\u01cf\u01f3\u01f9\u01c8\u01d3\u01ff\u01d1\u01d7\u0202\u01ef\u01fa\u01e2\u01c2\u01c3\u01da\u01de", (byte)106, 66);
              encryptedStrings[1] = BitDecoder.unwrap("\u0538\u0526\u053d\u0540\u056e\u0550\u0568\u053c\u054a\u055e\u0568\u0543\u052f\u054e\u055b\u054b\u0552\u056d\u055d\u0547\u0557\u056f\u0546\u0547", (byte)106, 67);
              encryptedStrings[2] = ArrayDecoder.unwrap("\u0528\u055c\u0540\u056a\u0544\u0531\u053b\u052f\u0561\u0563\u0542\u053b", (byte)106, 67);
              encryptedStrings[3] = DescriptorText.unscramble("\u01cb\u0187\u01a2\u01ad\u01bd\u019d\u0191\u01b3\u01a1\u01d1\u01aa\u019b", (byte)106, 66);
              encryptedStrings[4] = GuiTexts.recover("\u0535\u0543\u0563\u054d\u0546\u0563\u0552\u056d\u0532\u052c\u0536\u0530\u0547\u0579\u054b\u055b\u0532\u0565\u0578\u0554\u053f\u0559\u0546\u0547", (byte)106, 68);
              encryptedStrings[5] = BootstrapTextsF.restore("\u0595\u0592\u059e\u056d\u0577\u0576\u0583\u0566\u05a7\u0568\u0560\u056e", (byte)106, 69);
              encryptedStrings[6] = GuiTexts.unwrap("\u052c\u0546\u0540\u0569\u0567\u0570\u052b\u0569\u055d\u0566\u052d\u0535\u0532\u0543\u0559\u056c\u0532\u0557\u057e\u053c\u056d\u056a\u054c\u057a\u0575\u0582\u0583\u0541\u0588\u0558\u058a\u0547", (byte)106, 67);
              encryptedStrings[7] = CipherStringDecryptor.reveal("\u055a\u058e\u0572\u0558\u0592\u0577\u0590\u055d\u0585\u0568\u05a7\u056e", (byte)106, 70);
              encryptedStrings[8] = GuiTexts.unscramble("\u018c\u01a6\u01a0\u01c9\u01c7\u01d0\u018b\u01c9\u01bd\u01c6\u0190\u01af\u01c3\u01c1\u01c3\u01af\u01c5\u01af\u01de\u01cb\u019d\u01b2\u01d4\u01b9\u01b7\u01b7\u01a0\u019e\u019f\u01c0\u01db\u01ca", (byte)106, 66);
              encryptedStrings[9] = CaptchaTexts.unscramble("\u01cd\u01bf\u01c6\u018e\u01c4\u01bb\u01c3\u01cf\u01ae\u01b1\u01cc\u019b", (byte)106, 66);
              encryptedStrings[10] = ErrorMessageDecoder.unscramble("\u01a7\u01ae\u01ca\u0188\u018d\u0187\u01cd\u019c\u018c\u01cd\u0192\u01a8\u01a5\u01b1\u01d2\u01ad\u01c4\u01af\u01cf\u01da\u01b5\u01d0\u01d5\u01c4\u01b6\u01a1\u01da\u01a4\u01e5\u01e3\u01a5\u01e6", (byte)106, 66);
              encryptedStrings[11] = ByteStringReader.reveal("\u0595\u0592\u059e\u056d\u0577\u0576\u0583\u0566\u05a7\u0568\u0560\u056e", (byte)106, 70);
              encryptedStrings[12] = CipherStringDecryptor.reveal("\u0577\u05a0\u0576\u0594\u0562\u056f\u0584\u0599\u0571\u05a1\u059e\u0565\u057e\u059d\u0568\u0577\u0579\u059e\u056b\u056e\u0565\u05b3\u0580\u05b2\u056d\u0584\u0589\u0591\u05a6\u0574\u0573\u05b1", (byte)106, 70);
              encryptedStrings[13] = DescriptorDecoder.unscramble("\u01c2\u01bf\u01cb\u019a\u01a4\u01a3\u01b0\u0193\u01d4\u0195\u018d\u019b", (byte)106, 66);
              encryptedStrings[14] = StringDecoderI2.reveal("\u055a\u059e\u0575\u055e\u0583\u0590\u0596\u05a0\u0572\u057e\u0568\u0568\u059e\u0596\u0569\u057a\u05a6\u0581\u0580\u05a5\u05a9\u0573\u0587\u0589\u058d\u05b6\u0595\u0596\u05b2\u05bd\u05b0\u05be\u05bb\u05b7\u05c1\u058f\u05c3\u057a\u05b5\u0586\u059c\u05be\u05a9\u058e", (byte)106, 70);
              encryptedStrings[15] = EncodedStrings06.unscramble("\u01c2\u01bf\u01cb\u019a\u01a4\u01a3\u01b0\u0193\u01d4\u0195\u018d\u019b", (byte)106, 66);
              encryptedStrings[16] = BootstrapTextsE.unmask("\u0183\u01be\u01b6\u018f\u019f\u01ce\u01cf\u01c4\u0190\u01ae\u01c8\u01d5\u01d9\u01cb\u01b4\u01ac\u01ae\u01b8\u0190\u01ad\u01d2\u01d7\u01e0\u01c0\u01d7\u01d2\u01e0\u01a5\u01b7\u01d8\u01e1\u01da", (byte)106, 65);
              encryptedStrings[17] = EncodedStrings09.reveal("\u0595\u0592\u059e\u056d\u0577\u0576\u0583\u0566\u05a7\u0568\u0560\u056e", (byte)106, 70);
              encryptedStrings[18] = ArrayDecoder.reveal("\u057c\u0588\u059f\u059f\u0583\u058f\u0570\u0577\u055f\u0585\u059e\u059c\u0584\u0587\u0599\u0583\u0588\u05a6\u056d\u05b0\u056a\u05b3\u056b\u0590\u05a5\u05a6\u0578\u05a2\u0589\u0597\u0579\u0588\u057a\u05a0\u057e\u05c3\u05c3\u058d\u05a5\u057e\u05a1\u0583\u0588\u058e", (byte)106, 70);
              encryptedStrings[19] = DescriptorTexts.recover("\u0562\u055f\u056b\u053a\u0544\u0543\u0550\u0533\u0574\u0535\u052d\u053b", (byte)106, 68);
              encryptedStrings[20] = StringDecoderC.reveal("\u058f\u059c\u0578\u059b\u056e\u0562\u059d\u0593\u0566\u0591\u059e\u0566\u0564\u0588\u0587\u058b\u05ae\u058f\u057e\u057e\u059e\u058d\u0575\u0591\u0584\u05a5\u058e\u05b8\u05b7\u058b\u05ad\u0598", (byte)106, 70);
              encryptedStrings[21] = DescriptorText.unmask("\u01c2\u01bf\u01cb\u019a\u01a4\u01a3\u01b0\u0193\u01d4\u0195\u018d\u019b", (byte)106, 65);
              encryptedStrings[22] = AccountTexts.unwrap("\u0541\u051f\u0566\u056c\u0549\u054f\u054d\u052b\u054f\u0566\u0533\u0554\u0578\u054e\u0544\u0550\u0565\u0574\u056e\u056e\u056f\u055c\u0551\u0575\u0544\u057d\u0570\u0566\u0541\u053b\u057f\u0542", (byte)106, 67);
              encryptedStrings[23] = DescriptorTexts.recover("\u055b\u0564\u054f\u053c\u0560\u056c\u0564\u053c\u052b\u0566\u054a\u053b", (byte)106, 68);
              encryptedStrings[24] = EncodedStrings03.unscramble("\u0197\u01b6\u01c5\u01bb\u0187\u01c1\u01c0\u01b2\u01ab\u01b2\u0193\u01ca\u01b9\u0198\u01b5\u0191\u01d9\u01aa\u01de\u01b5\u01b5\u019b\u01a1\u01df\u01e0\u01b1\u01e3\u01be\u01be\u019f\u01e1\u01ba", (byte)106, 66);
              encryptedStrings[25] = CaptchaTexts.unmask("\u01bb\u01c4\u01af\u019c\u01c0\u01cc\u01c4\u019c\u018b\u01c6\u01aa\u019b", (byte)106, 65);
              encryptedStrings[26] = EncodedStrings09.restore("\u0592\u0598\u0592\u0560\u0593\u0581\u059e\u0595\u057c\u059c\u0586\u0566\u0593\u0567\u059b\u057b\u057a\u05a2\u059f\u0590\u058a\u0570\u05a0\u05b3\u05a5\u05ab\u059a\u0577\u0589\u0575\u0589\u0577", (byte)106, 69);
              encryptedStrings[27] = DescriptorDecoder.reveal("\u0595\u0592\u059e\u056d\u0577\u0576\u0583\u0566\u05a7\u0568\u0560\u056e", (byte)106, 70);
              break;
            case 1:
              encryptedStrings[0] = MessageDecryptor.restore("\u056a\u059c\u059e\u0578\u05a1\u05a4\u0561\u0558\u0593\u057d\u0592\u0583\u058c\u0595\u0581\u058b\u057f\u05ad\u0563\u056b\u05a1\u059d\u05a5\u056f\u05a2\u0585\u0581\u05af\u0577\u05a5\u059d\u0598\u05b6\u0591\u05bf\u05a0\u057f\u05c4\u05b0\u0584\u05a5\u05a0\u0587\u0597\u05a0\u05b5\u05bc\u058a\u05a2\u05c6\u05cc\u059b\u05a6\u058b\u05a1\u0595\u05cf\u0597\u05b1\u05da\u05ad\u05b1\u0597\u05b3", (byte)106, 69);
              encryptedStrings[1] = MessageStringDC.unmask("\u0198\u0186\u019d\u01a0\u01ce\u01b0\u01c8\u019c\u01aa\u01be\u01cb\u01d3\u0195\u01a3\u01b8\u01ae\u01dd\u01d0\u01dc\u01b9\u01af\u01ae\u01b4\u01ba\u01c5\u01b4\u01b6\u01d2\u01d0\u01d9\u01e7\u01c3", (byte)106, 65);
              encryptedStrings[2] = StringDecoderC.recover("\u056c\u0566\u055c\u0559\u055d\u052b\u0567\u0550\u0546\u056e\u056c\u053b", (byte)106, 68);
              encryptedStrings[3] = EncodedStrings01.restore("\u059a\u058d\u05a0\u056e\u059a\u05a3\u05a4\u0561\u0591\u0582\u0568\u056e", (byte)106, 69);
              encryptedStrings[4] = DescriptorTexts.recover("\u0535\u0543\u0563\u054d\u0546\u0563\u0552\u056d\u0532\u052c\u0528\u052f\u056f\u0566\u0563\u054b\u0565\u0554\u0558\u055e\u057f\u053c\u0558\u057f\u0578\u0573\u057d\u0542\u055c\u0584\u0565\u0548", (byte)106, 68);
              encryptedStrings[5] = DescriptorTexts.recover("\u054d\u0569\u052e\u054e\u0542\u0544\u0550\u0573\u0554\u0568\u052f\u054f\u0565\u0566\u0571\u0556\u052e\u0550\u0575\u055f\u057c\u0559\u0546\u0547", (byte)106, 68);
              encryptedStrings[6] = EncodedStrings06.unwrap("\u052c\u0546\u0540\u0569\u0567\u0570\u052b\u0569\u055d\u0566\u052d\u0535\u0532\u0543\u0559\u056c\u0532\u0557\u057e\u053c\u056d\u0559\u0553\u0550\u0561\u0573\u057e\u0577\u0571\u0575\u0546\u0567", (byte)106, 67);
              encryptedStrings[7] = PathStringC.unmask("\u01c8\u01c2\u0180\u0189\u01a0\u01a7\u01bf\u01a6\u018a\u01d4\u019e\u019b", (byte)106, 65);
              encryptedStrings[8] = EncodedStrings01.unscramble("\u018c\u01a6\u01a0\u01c9\u01c7\u01d0\u018b\u01c9\u01bd\u01c6\u0190\u01af\u01c3\u01c1\u01c3\u01af\u01c5\u01af\u01de\u01cb\u019d\u01b5\u019b\u01ba\u01bf\u01b4\u01de\u01c7\u01c0\u01a3\u01c2\u01b7\u01bf\u01bf\u01a4\u01db\u01f1\u01dd\u01d1\u01ad\u01c8\u01ee\u01e8\u01bb", (byte)106, 66);
              encryptedStrings[9] = EncodedStrings06.unscramble("\u01cb\u01a5\u01c6\u018d\u0189\u018b\u01d0\u01ab\u01a2\u01b5\u01b6\u0191\u0198\u01a5\u0193\u01a5\u01d1\u01bc\u01be\u0199\u01cd\u01cf\u01a6\u01a7", (byte)106, 66);
              encryptedStrings[10] = BootstrapTextsE.restore("\u057a\u0581\u059d\u055b\u0560\u055a\u05a0\u056f\u055f\u05a0\u0565\u057b\u0578\u0584\u05a5\u0580\u0597\u0582\u05a2\u05ad\u0588\u05a9\u0580\u0580\u05b5\u056f\u05ba\u058e\u05a8\u0592\u05ac\u058d", (byte)106, 69);
              encryptedStrings[11] = CaptchaTexts.reveal("\u0577\u0589\u0589\u059b\u056c\u0597\u05a6\u059f\u0563\u057d\u0581\u056e", (byte)106, 70);
              encryptedStrings[12] = BootstrapTextsA.recover("\u0544\u056d\u0543\u0561\u052f\u053c\u0551\u0566\u053e\u056e\u056b\u0532\u054b\u056a\u0535\u0544\u0546\u056b\u0538\u053b\u0532\u0581\u0556\u0539\u0544\u0586\u0572\u0583\u055b\u0572\u057a\u055c", (byte)106, 68);
              encryptedStrings[13] = DescriptorTexts.reveal("\u0596\u0595\u05a2\u05a3\u057b\u057c\u056f\u055e\u0592\u0579\u0594\u0594\u0599\u057b\u059f\u05ac\u059f\u056f\u0599\u0586\u0580\u05a2\u0579\u057a", (byte)106, 70);
              encryptedStrings[14] = DescriptorText.recover("\u0527\u056b\u0542\u052b\u0550\u055d\u0563\u056d\u053f\u054b\u0535\u0535\u056b\u0563\u0536\u0547\u0573\u054e\u054d\u0572\u0576\u0540\u0554\u0556\u055a\u0583\u0562\u0563\u057f\u058a\u057d\u058b\u058b\u058a\u0560\u058f\u0588\u0567\u0567\u0560\u058d\u054c\u0555\u055b", (byte)106, 68);
              encryptedStrings[15] = StringDecoderC.unmask("\u0189\u01b5\u01ae\u01bd\u01a7\u01c6\u019e\u01ac\u01be\u018e\u01ce\u01d4\u0198\u01cc\u018c\u01a3\u01c8\u018f\u0190\u01b3\u01d7\u01cf\u01a6\u01a7", (byte)106, 65);
              encryptedStrings[16] = BootstrapTextsC.unmask("\u0183\u01be\u01b6\u018f\u019f\u01ce\u01cf\u01c4\u0190\u01ae\u01c8\u01d5\u01d9\u01cb\u01b4\u01ac\u01ae\u01b8\u0190\u01ad\u01d2\u01dc\u01bc\u01b4\u01a2\u01b8\u01cf\u019e\u01a4\u01b1\u01e1\u01e2\u01cb\u01b7\u01a9\u01e6\u01d1\u01bb\u01de\u01d1\u01d5\u01e9\u01f4\u01bb", (byte)106, 65);
              encryptedStrings[17] = ErrorTextsA.unscramble("\u0197\u0198\u01c1\u01a4\u01bd\u01a6\u01a3\u0191\u01a3\u01b2\u01a6\u01b0\u01c5\u01a1\u01b1\u01c6\u01d4\u01d1\u01d5\u01d5\u01da\u01b9\u01a6\u01a7", (byte)106, 66);
              encryptedStrings[18] = ArrayDecoder.reveal("\u057c\u0588\u059f\u059f\u0583\u058f\u0570\u0577\u055f\u0585\u059e\u059c\u0584\u0587\u0599\u0583\u0588\u05a6\u056d\u05b0\u056a\u05b3\u056b\u0590\u05a5\u05a6\u0578\u05a2\u0589\u0597\u0579\u0588\u0591\u05a9\u05bc\u0599\u0590\u058e\u0583\u05c6\u05b9\u05b6\u05c7\u058e", (byte)106, 70);
              encryptedStrings[19] = DescriptorTexts.unmask("\u0189\u019a\u01ad\u018b\u0198\u01ca\u01ad\u0192\u01a7\u0194\u019f\u01a0\u01b8\u0195\u0193\u01ab\u01a9\u01ab\u01ad\u01d3\u01d9\u01df\u01a6\u01a7", (byte)106, 65);
              encryptedStrings[20] = BootstrapTextsF.restore("\u058f\u059c\u0578\u059b\u056e\u0562\u059d\u0593\u0566\u0591\u059e\u0566\u0564\u0588\u0587\u058b\u05ae\u058f\u057e\u057e\u059e\u058c\u05a0\u0583\u05a5\u0595\u05a1\u05a5\u05aa\u0578\u0578\u0575", (byte)106, 69);
              encryptedStrings[21] = EncodedStrings09.recover("\u0540\u0560\u0565\u0560\u0563\u055c\u0565\u056e\u0574\u053e\u0549\u0555\u0554\u0576\u054c\u0537\u0574\u0578\u054a\u057d\u054c\u057f\u0546\u0547", (byte)106, 68);
              encryptedStrings[22] = BootstrapTextsD.unmask("\u01a1\u017f\u01c6\u01cc\u01a9\u01af\u01ad\u018b\u01af\u01c6\u0193\u01b4\u01d8\u01ae\u01a4\u01b0\u01c5\u01d4\u01ce\u01ce\u01cf\u01cd\u01ba\u01cb\u01b5\u01d8\u01b6\u01c5\u01c2\u01a5\u01b8\u01e9", (byte)106, 65);
              encryptedStrings[23] = CipherStringDecryptor.reveal("\u0578\u0568\u0590\u0554\u058d\u0594\u0595\u055c\u0587\u0596\u05a9\u0592\u0579\u0578\u0563\u056c\u05a7\u0584\u05ae\u058a\u0584\u057c\u0579\u057a", (byte)106, 70);
              encryptedStrings[24] = ByteStringReader.restore("\u056a\u0589\u0598\u058e\u055a\u0594\u0593\u0585\u057e\u0585\u0566\u059d\u058c\u056b\u0588\u0564\u05ac\u057d\u05b1\u0588\u0588\u0566\u0592\u05b6\u05b7\u05a4\u05a7\u0590\u05ad\u05b6\u05b5\u05bf\u0594\u0596\u0595\u05c3\u0594\u05c5\u0581\u0585\u0583\u0593\u0591\u058e", (byte)106, 69);
              encryptedStrings[25] = EncodedStrings13.reveal("\u0591\u056e\u056e\u055a\u059e\u059e\u0596\u0561\u0565\u0583\u0571\u05aa\u056a\u057f\u059b\u05ab\u056a\u0583\u056b\u059f\u058d\u057c\u0579\u057a", (byte)106, 70);
              encryptedStrings[26] = EncodedStrings06.unmask("\u01bf\u01c5\u01bf\u018d\u01c0\u01ae\u01cb\u01c2\u01a9\u01c9\u01b3\u0193\u01c0\u0194\u01c8\u01a8\u01a7\u01cf\u01cc\u01bd\u01b7\u019c\u01b8\u01d5\u01ae\u01b6\u019d\u01d4\u01d7\u01bb\u01e6\u01c4", (byte)106, 65);
              encryptedStrings[27] = StringDecoderI2.restore("\u0571\u055c\u0596\u059e\u058e\u05a5\u0581\u059b\u057d\u057b\u0571\u056e", (byte)106, 69);
              break;
            case 2:
              encryptedStrings[0] = BitDecoder.restore("\u0559\u059d\u056a\u0582\u0577\u059c\u056d\u059d\u0592\u0589\u0599\u0596\u0580\u0581\u05a4\u057a\u058e\u05a4\u05aa\u0580\u05af\u058b\u057f\u0593\u05b1\u058e\u0583\u058f\u05aa\u05bc\u05b9\u05bd", (byte)106, 69);
              break;
            case 4:
              encryptedStrings[0] = PathStringC.recover("\u051e\u0537\u056a\u054f\u0558\u0565\u0541\u054c\u0534\u0541\u056e\u0571\u0579\u0563\u0544\u0539\u057b\u0549\u0559\u0548\u056d\u0553\u054e\u0541\u053d\u0555\u0585\u0539\u055c\u0549\u0579\u0541", (byte)106, 68);
              break;
            default:
              break;
          }
        }
      } catch (Throwable thrown) {
        // Rethrows the caught Throwable unchanged, as described at rethrowUnchecked.
        throw rethrowUnchecked(thrown);
      }
    }

    private static String lookupUrlPrefix(int index, long key){
      // Cell 0 of CallSiteCache.cells holds this method's call site, linked on first use.
      // Concurrent first callers may each link one, but keep stores only the first and every
      // caller uses that one.
      CallSiteCache handle = CallSiteCache.cells.get(0);
      if(handle == null){
        try {
          // site calls c with (Lookup, name, type). The name matters only in c's error message;
          // callSiteType() is the type the linked target must have.
          handle = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                  "\u3e80", callSiteType()), null);
        } catch (LinkageError e) {
          // A LinkageError, including the BootstrapMethodError that site produces, is cached in
          // place of a call site. Every later call rethrows it from get() without trying to link
          // again.
          handle = CallSiteCache.keep(0, null, e);
        }
      }
      try {
        // invokeExact needs an exact (int, long)String match. The String cast and the int and long
        // argument types must stay as they are, or the call throws WrongMethodTypeException.
        return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        // pass rethrows whatever came out without wrapping: a's checked crypto exceptions, a's
        // RuntimeException or a cached LinkageError. The throw keyword only ends the branch for
        // the compiler.
        throw CallSiteCache.pass(thrown);
      }
    }

    private static MethodHandle bootstrapHandle(){
        // Cell 1 caches the handle to c, which every lookup method shares. The lookup methods use
        // cells 0 and 2 through 28.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // findStatic needs c's exact type, (Lookup, String, MethodType)Object, or it
                // throws NoSuchMethodException.
                MethodHandle handle = MethodHandles.lookup().findStatic(DatabaseConfig.class, "c",
                                  java.lang.invoke.MethodType.methodType(Object.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class));
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                // failure turns a reflective exception into the matching LinkageError, so this
                // cell always holds either a handle or a LinkageError.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(1, null, ex);
            }
        }
        // Returns the handle, or rethrows the stored error on every call.
        return (MethodHandle) cache.get();
    }

    private static MethodType callSiteType(){
      // (int, long)String is the type of a, of every invokeExact in the lookup methods, and the
      // type site compares the linked target against.
      Class<?> returnType = String.class;
      Class<?> params = int.class;
      return MethodType.methodType(returnType, params, long.class);
    }

    private static String lookupHostSuffix(int index, long key){
        // Cell 2, linked and cached like lookupUrlPrefix. buildJdbcUrl uses it for the text
        // between host and port, passing an index ANDed with hostSuffixIndexMask.
        CallSiteCache handle = CallSiteCache.cells.get(2);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e83", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(2, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupPortSuffix(int index, long key){
        // Cell 3, used by buildJdbcUrl for the text between port and token. Its caller XORs
        // portSuffixSeed with portSuffixSeedMask before the call.
        CallSiteCache handle = CallSiteCache.cells.get(3);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e86", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(3, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupFirstKey(int index, long key){
        // Cell 4, the first default key in addDefaults. It links through the same bootstrap handle
        // and reaches the same a as every other lookup.
        CallSiteCache handle = CallSiteCache.cells.get(4);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e80", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(4, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupFirstValue(int index, long key){
        // Cell 5, the first default value. A failed link here affects only this cell; the other
        // cells link on their own.
        CallSiteCache handle = CallSiteCache.cells.get(5);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e83", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(5, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupSecondKey(int index, long key){
        // Cell 6, the second default key. Its caller applies secondKeySeedMask to the seed.
        CallSiteCache handle = CallSiteCache.cells.get(6);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e86", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(6, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupSecondValue(int index, long key){
        // Cell 7, the second default value, called with the unmasked secondValueSeed.
        CallSiteCache handle = CallSiteCache.cells.get(7);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e89", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(7, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupThirdKey(int index, long key){
        // Cell 8, the third default key, whose index is ANDed with thirdKeyIndexMask by the
        // caller.
        CallSiteCache handle = CallSiteCache.cells.get(8);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e8c", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(8, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupThirdValue(int index, long key){
        // Cell 9, the third default value, whose seed is XORed with thirdValueSeedMask by the
        // caller.
        CallSiteCache handle = CallSiteCache.cells.get(9);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e8f", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(9, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupFourthKey(int index, long key){
        // Cell 10, the fourth default key, called with fourthKeySeed ^ fourthKeySeedMask.
        CallSiteCache handle = CallSiteCache.cells.get(10);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e92", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(10, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupFourthValue(int index, long key){
        // Cell 11, the fourth default value. fourthValueIndexMask is -1, so its index reaches a
        // unchanged.
        CallSiteCache handle = CallSiteCache.cells.get(11);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e95", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(11, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupFifthKey(int index, long key){
        // Cell 12, the fifth default key, with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(12);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e98", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(12, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupFifthValue(int index, long key){
        // Cell 13, the fifth default value, also with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(13);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e9b", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(13, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupSixthKey(int index, long key){
        // Cell 14, the sixth default key. sixthKeyIndexMask is -1, so the AND in the caller keeps
        // the index.
        CallSiteCache handle = CallSiteCache.cells.get(14);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e9e", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(14, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupSixthValue(int index, long key){
        // Cell 15, the sixth default value, with sixthValueSeedMask applied to the seed.
        CallSiteCache handle = CallSiteCache.cells.get(15);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ea1", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(15, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupSeventhKey(int index, long key){
        // Cell 16, the seventh default key. It is one of the two seventh-pair lookups whose caller
        // applies no mask at all.
        CallSiteCache handle = CallSiteCache.cells.get(16);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ea4", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(16, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupSeventhValue(int index, long key){
        // Cell 17, the seventh default value, also called without any mask.
        CallSiteCache handle = CallSiteCache.cells.get(17);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ea7", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(17, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupEighthKey(int index, long key){
        // Cell 18, the eighth default key, whose index is ANDed with eighthKeyIndexMask, and that
        // mask is -1.
        CallSiteCache handle = CallSiteCache.cells.get(18);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3eaa", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(18, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupEighthValue(int index, long key){
        // Cell 19, the eighth default value, with eighthValueSeedMask XORed into the seed.
        CallSiteCache handle = CallSiteCache.cells.get(19);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ead", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(19, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupNinthKey(int index, long key){
        // Cell 20, the ninth default key, with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(20);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3eb0", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(20, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupNinthValue(int index, long key){
        // Cell 21, the ninth default value, with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(21);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3eb3", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(21, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupTenthKey(int index, long key){
        // Cell 22, the tenth default key, with tenthKeyIndexMask ANDed into the index.
        CallSiteCache handle = CallSiteCache.cells.get(22);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3eb6", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(22, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupTenthValue(int index, long key){
        // Cell 23, the tenth default value, with tenthValueIndexMask ANDed into the index.
        CallSiteCache handle = CallSiteCache.cells.get(23);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3eb9", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(23, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupEleventhKey(int index, long key){
        // Cell 24, the eleventh default key, with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(24);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ebc", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(24, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupEleventhValue(int index, long key){
        // Cell 25, the eleventh default value, with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(25);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ebf", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(25, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupTwelfthKey(int index, long key){
        // Cell 26, the twelfth default key, with a masked seed.
        CallSiteCache handle = CallSiteCache.cells.get(26);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ec2", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(26, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupTwelfthValue(int index, long key){
        // Cell 27, the twelfth default value, whose index is ANDed with twelfthValueIndexMask,
        // which is -1.
        CallSiteCache handle = CallSiteCache.cells.get(27);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3ec5", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(27, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupDriverClassName(int index, long key){
        // Cell 28, the last of the 29 cells. getDriverClassName is its only caller.
        CallSiteCache handle = CallSiteCache.cells.get(28);
        if(handle == null){
          try {
            handle = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                    "\u3e80", callSiteType()), null);
          } catch (LinkageError e) {
            handle = CallSiteCache.keep(28, null, e);
          }
        }
        try {
          return (String)((CallSite)handle.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        /**
         * 29 slots, one for each lookup method and one for the bootstrap handle in slot 1.
         * AtomicReferenceArray lets keep publish each entry once without a lock.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(29);
        /**
         * A CallSite for lookup cells, or a MethodHandle for cell 1. It is null whenever error is
         * set.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell. When threads race, the losing entry is
         * dropped and both callers get back whichever entry won.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown as the same error instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments is (Lookup, name, MethodType), so arguments[2] is the type the call site's
         * target must have. A result that is not a CallSite, or whose target type differs, is
         * rejected.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the error type follows the
            // exception: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or else
            // IncompatibleClassChangeError.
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
            // Chains the exception's own cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrowUnchecked, used by the lookup methods so that a's
         * checked exceptions reach their callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
