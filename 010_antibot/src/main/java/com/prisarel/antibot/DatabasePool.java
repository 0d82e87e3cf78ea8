/*
 * Configures a Hikari-backed connection provider for one server entry: it names the driver and
 * data source class, copies the entry's name, port, host, user and token into data source
 * properties, builds a JDBC URL from name, port and host, and strips two properties after the
 * login timeout is applied. All literal text it needs is fetched at run time by index from an
 * encrypted string table. The static initializer sets the index and key fields, allocates the
 * tables and fills the encoded table. Each resolveStringN method links, once, a MutableCallSite
 * via bootstrap c that targets method a, which decrypts one table entry and caches the plain text.
 * CallSiteCache stores each linked site, or the LinkageError that linking raised, in a shared
 * atomic slot array so linking happens at most once per site.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DatabasePool extends AbstractConnectionProvider {
    /**
     * Each *Index field selects a slot in the string tables and each *Key field, XORed with its
     * *KeyMask where one exists, is the long that method a turns into the decryption key for that
     * slot; the pairs are fixed in the static block and read by the overridden configuration
     * methods.
     */
    private static long userPropertyKey;
    private static long namePropertyKey;
    private static int urlPortSeparatorIndex;
    private static long secondRemovedPropertyKeyMask;
    private static int dataSourceClassIndex;
    private static long userPropertyKeyMask;
    private static int secondRemovedPropertyIndex;
    private static long urlHostSeparatorKey;
    private static long urlPrefixKey;
    private static int hostPropertyIndex;
    private static int removedPropertyIndex;
    private static int namePropertyIndex;
    private static long driverClassKey;
    private static long urlPortSeparatorKeyMask;
    private static int encodedCount;
    private static int urlPrefixIndex;
    private static int tokenPropertyIndexMask;
    private static long urlPrefixKeyMask;
    private static int dataSourceClassIndexMask;
    private static int userPropertyIndex;
    private static long hostPropertyKeyMask;
    private static long hostPropertyKey;
    private static int cacheSize;
    private static long urlHostSeparatorKeyMask;
    /**
     * Base64 text filled by initStrings; method a decodes and decrypts the entry at the requested
     * index.
     */
    private static String[] encodedStrings;
    private static int portPropertyIndex;
    private static long dataSourceClassKey;
    private static long secondRemovedPropertyKey;
    private static int driverClassIndex = Integer.reverse(0);
    private static long tokenPropertyKey;
    private static long driverClassKeyMask;
    private static int tokenPropertyIndex;
    private static long stringSeed;
    private static long portPropertyKey;
    /**
     * Plain-text cache parallel to encodedStrings; an entry stays null until method a first
     * decrypts that index.
     */
    private static String[] decodedStrings;
    private static long portPropertyKeyMask;
    private static long urlPortSeparatorKey;
    private static long removedPropertyKey;
    private static int urlHostSeparatorIndex;

    static {
        // The indices traced through Integer.reverse and the rotations come out as driver 0, URL
        // prefix 1, port separator 2, host separator 3, data source class 4, name 5, port 6, host
        // 7, user 8, token 9, removed 10 and second removed 11, so every index lands inside the
        // 12-entry tables.
        driverClassKey = Long.reverse(-6844673314934351063L);
        driverClassKeyMask = Long.reverse(-576460752303423488L);
        urlPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        urlPrefixKey = Long.reverse(-6844673314934351063L);
        urlPrefixKeyMask = Long.reverse(-576460752303423488L);
        urlPortSeparatorIndex = Integer.reverse(1073741824);
        urlPortSeparatorKey = Long.reverse(-6844673314934351063L);
        urlPortSeparatorKeyMask = Long.reverse(-576460752303423488L);
        urlHostSeparatorIndex = Integer.reverse(-1073741824);
        urlHostSeparatorKey = Long.reverse(-6844673314934351063L);
        urlHostSeparatorKeyMask = Long.reverse(-576460752303423488L);
        dataSourceClassIndex = Integer.reverse(536870912);
        dataSourceClassIndexMask = Integer.reverse(-1);
        dataSourceClassKey = Long.reverse(6413923988044389161L);
        namePropertyIndex = Integer.reverse(-1610612736);
        namePropertyKey = Long.reverse(6413923988044389161L);
        portPropertyIndex = Integer.reverse(1610612736);
        portPropertyKey = Long.reverse(-6844673314934351063L);
        portPropertyKeyMask = Long.reverse(-576460752303423488L);
        // Shift counts are taken mod 32, so this is a rotate right by 18 (114 mod 32) joined with
        // a left shift by 14; 1835008 is 7 << 18, the right shift gives 7 and the left shift
        // pushes every bit out, leaving 7.
        hostPropertyIndex = 1835008 >>> 114 | 1835008 << -114;
        hostPropertyKey = Long.reverse(-6844673314934351063L);
        hostPropertyKeyMask = Long.reverse(-576460752303423488L);
        // 196 mod 32 is 4 and ~196 + 1 is -196, which is 28 mod 32; 128 >>> 4 is 8, 128 << 28
        // overflows to 0, and the & ~0 keeps all bits, giving 8.
        userPropertyIndex = (128 >>> 196 | 128 << ~196 + 1) & ~0;
        userPropertyKey = Long.reverse(-6844673314934351063L);
        userPropertyKeyMask = Long.reverse(-576460752303423488L);
        tokenPropertyIndex = 37748736 >>> 118 | 37748736 << -118;
        // Rotating -1 by any amount still gives -1, so this mask keeps every bit of
        // tokenPropertyIndex when the two are ANDed.
        tokenPropertyIndexMask = (-1 >>> 178 | -1 << -178) & ~0;
        tokenPropertyKey = Long.reverse(6413923988044389161L);
        removedPropertyIndex = Integer.reverse(1342177280);
        removedPropertyKey = Long.reverse(6413923988044389161L);
        secondRemovedPropertyIndex = Integer.reverse(-805306368);
        secondRemovedPropertyKey = Long.reverse(-6844673314934351063L);
        secondRemovedPropertyKeyMask = Long.reverse(-576460752303423488L);
        // Integer.reverse(0x30000000) moves bits 29 and 28 to bits 2 and 3, giving 12 for both
        // table lengths.
        cacheSize = Integer.reverse(805306368);
        encodedCount = Integer.reverse(805306368);
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings by
        // index.
        initStrings();
    }

    @Override
    protected void applyLoginTimeout(Properties props, boolean hasLegacyProperty) {
        // Removal happens after the superclass call, so the two keys are absent from props on
        // return even if the superclass put them there.
        super.applyLoginTimeout(props, hasLegacyProperty);
        props.remove(resolveString0(removedPropertyIndex, removedPropertyKey));
        props.remove(resolveString1(secondRemovedPropertyIndex, secondRemovedPropertyKey ^ secondRemovedPropertyKeyMask));
    }

    public static DatabasePool create(Platform<?> platform, ServerEntry serverEntry) {
        // Delegates with a null config modifier, so no caller customisation of the HikariConfig is
        // passed on.
        return create(platform, serverEntry, null);
    }
    public static DatabasePool create(Platform<?> platform, ServerEntry serverEntry, Consumer<HikariConfig> configModifier) {
        return new DatabasePool(platform, serverEntry, configModifier, PoolMode.PRIMARY);
    }

    /**
     * Same as the primary factory but tagged SECONDARY and never given a config modifier.
     */
    public static DatabasePool createSecondary(Platform<?> platform, ServerEntry serverEntry) {
        return new DatabasePool(platform, serverEntry, null, PoolMode.SECONDARY);
    }

    private DatabasePool(Platform<?> platform, ServerEntry serverEntry, Consumer<HikariConfig> config, PoolMode mode) {
        // Private so that instances come only from the factories, which fix the pool mode; every
        // instance uses ConnectionInfo.DEFAULTS.
        super(ConnectionInfo.DEFAULTS, platform, serverEntry, config, mode);
    }

    @Override
    protected String getDriverClassName() {
        // Resolves table entry 0; the key passed is driverClassKey XOR driverClassKeyMask, the
        // same combination form used for every masked key.
        return resolveString11(driverClassIndex, driverClassKey ^ driverClassKeyMask);
    }
    @Override
    protected void configure(HikariConfig config, ServerEntry serverEntry) {
        // The data source class comes from entry 4 (dataSourceClassIndex & -1), and each following
        // property name comes from entries 5 through 9 with the value read from the server entry.
        config.setDataSourceClassName(resolveString2(dataSourceClassIndex & dataSourceClassIndexMask, dataSourceClassKey));
        config.addDataSourceProperty(resolveString3(namePropertyIndex, namePropertyKey), serverEntry.getName());
        // The port is stored as its decimal text, for example port 5432 becomes "5432", since data
        // source properties here are given as strings.
        config.addDataSourceProperty(resolveString4(portPropertyIndex, portPropertyKey ^ portPropertyKeyMask), Integer.toString(serverEntry.getPort()));
        config.addDataSourceProperty(resolveString5(hostPropertyIndex, hostPropertyKey ^ hostPropertyKeyMask), serverEntry.getHost());
        config.addDataSourceProperty(resolveString6(userPropertyIndex, userPropertyKey ^ userPropertyKeyMask), serverEntry.getUser());
        config.addDataSourceProperty(resolveString7(tokenPropertyIndex & tokenPropertyIndexMask, tokenPropertyKey), serverEntry.getToken());
    }

    @Override
    protected String getJdbcUrl(ServerEntry cfg) {
        // Concatenates entry 1, the name, entry 2, the port, entry 3 and the host in that order;
        // for name "db", port 3306 and host "h" the result is entry1 + "db" + entry2 + "3306" +
        // entry3 + "h".
        return resolveString8(urlPrefixIndex, urlPrefixKey ^ urlPrefixKeyMask) + cfg.getName() + resolveString9(urlPortSeparatorIndex, urlPortSeparatorKey ^ urlPortSeparatorKeyMask) + cfg.getPort() + resolveString10(urlHostSeparatorIndex, urlHostSeparatorKey ^ urlHostSeparatorKeyMask) + cfg.getHost();
    }

    /**
     * Fills encodedStrings through helper decoders before any string is resolved; it is reached
     * only from the static initializer.
     */
    private static void initStrings() {
        try {
            stringSeed = -7721283167488098171L;
            long frameKey = stringSeed ^ 0xbababada91f0e284L;
            Cipher nCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory nSKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] nKeyBytes = new byte[8];
            nKeyBytes[0] = (byte) (frameKey >>> 56);
            for (int i = 1; i < 8; i++) nKeyBytes[i] = (byte) (frameKey << i * 8 >>> 56);
            DESKeySpec nDesKeySpec = new DESKeySpec(nKeyBytes);
            SecretKey nSecretKey = nSKeyFactory.generateSecret(nDesKeySpec);
            IvParameterSpec nIvSpec = new IvParameterSpec(new byte[8]);
            nCipher.init(2, nSecretKey, nIvSpec);
            // With the bound i < 1 the loop runs once, with i = 0, so case 0 is what fills entries
            // 0 through 11 of encodedStrings.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder07.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 68);
                        encodedStrings[1] = StringDecoderH.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 70);
                        encodedStrings[2] = MessageStrings.unpack(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 65);
                        encodedStrings[3] = StringDecoder10.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 69);
                        encodedStrings[4] = StringDecoderF.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 66);
                        encodedStrings[5] = MethodDescriptorDecoder.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 68);
                        encodedStrings[6] = StringDecoder07.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 70);
                        encodedStrings[7] = StringDecoder01.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 66);
                        encodedStrings[8] = StringDecoder11.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[9] = CipherErrorMessages.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[10] = StringDecoderB.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[11] = StringDecoder08.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 70);
                        break;
                    case 1:
                        encodedStrings[0] = ArrayDecoder.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[1] = StringDecoderTwo.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 68);
                        encodedStrings[2] = ArrayDecoder.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[3] = StringDecoder112.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 66);
                        encodedStrings[4] = StringDecoderE.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[5] = StringDecoderA2.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 70);
                        encodedStrings[6] = StringDecoderTwo.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 66);
                        encodedStrings[7] = StringDecoder07.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 66);
                        encodedStrings[8] = MessageStrings.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 70);
                        encodedStrings[9] = StringDecoder10.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 70);
                        encodedStrings[10] = StringDecoderF.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        encodedStrings[11] = StringDecoderE.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ExceptionMessages.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 28, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, leaves the static initializer unchanged in type, so
            // class initialization fails with it.
            throw rethrow(undeclared);
        }
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown as is without being declared;
     * the RuntimeException return type lets callers write throw rethrow(x) so the compiler treats
     * the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Decrypts and caches the string at the given index. The name stays "a" because the
     * call-site bootstrap {@link #c} looks this method up by that name.
     */
    private static String a(int propertyKey, long propertyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass key XOR mask, and here two more fixed XORs yield the 64-bit value whose
        // bytes form the key, so the long fully decides the key; a mismatched long for an index
        // will not decrypt that entry to its intended text.
        long desKeyId = propertyLong ^ 0x1fL;
        long frameKey = desKeyId ^ 0xbababada91f0e284L;
        // The cache is keyed by index only, so once an entry is decrypted later calls return it
        // without any cryptographic work, whatever long they pass.
        if (decodedStrings[propertyKey] == null) {
            Cipher nCipher;
            try {
                nCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception nSException) {
                // A provider lookup failure becomes an unchecked RuntimeException, so callers of
                // the string resolvers see no checked exception from this step.
                throw new RuntimeException(StringDecoder07.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 69));
            }
            SecretKeyFactory nSKeyFactory = null;
            try {
                nSKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception nSException) {
                throw new RuntimeException(StringDecoder07.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 69));
            }
            byte[] nKeyBytes = new byte[8];
            nKeyBytes[0] = (byte) (frameKey >>> 56);
            // Splits frameKey big-endian into the 8 key bytes: byte i is frameKey shifted left by
            // 8 * i then right by 56, so i = 1 takes bits 55 to 48.
            for (int i = 1; i < 8; i++) nKeyBytes[i] = (byte) (frameKey << i * 8 >>> 56);
            DESKeySpec nDesKeySpec = new DESKeySpec(nKeyBytes);
            SecretKey nSecretKey = nSKeyFactory.generateSecret(nDesKeySpec);
            IvParameterSpec nIvSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            nCipher.init(2, nSecretKey, nIvSpec);
            // Requires initStrings to have filled this slot; the Base64 text is decoded to raw
            // bytes before decryption.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedStrings[propertyKey]);
            byte[] decryptedBytes = nCipher.doFinal(decodedBytes);
            // The decrypted bytes are read as UTF-8 and stored, so the first successful call for
            // an index fixes its cached text.
            String plainText = new String(decryptedBytes, StandardCharsets.UTF_8);
            decodedStrings[propertyKey] = plainText;
        }
        return decodedStrings[propertyKey];
    }

    // Bootstrap for the string call sites: binds each site to the decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DatabasePool.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.resolve("", (byte) 60, 70),
                            DatabasePool.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder11.decipher("", (byte) 60, 69) + name
                    + CallSiteErrorStrings.resolve("", (byte) 60, 70) + type.toString(), e);
        }
    }

    private static String resolveString0(int propertyKey, long propertyLong) {
        // Slot 0 holds this site; the first caller links it through the bootstrap, and a
        // LinkageError is stored too, so later calls rethrow it instead of linking again.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(0, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape set by stringSiteType, which the
            // String cast and the int and long arguments supply; anything the target throws passes
            // through propagate unchanged.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle that every resolveStringN shares, looked up once
     * with the three-argument shape from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(DatabasePool.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType());
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are mapped to a matching LinkageError so the cached failure
                // has the same type the resolvers catch and rethrow.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        // Throws the stored error if lookup failed, otherwise returns the cached handle.
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the usual invokedynamic bootstrap shape: a lookup, a site name and a site type,
        // returning Object.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The shape every string site must have, taking an index and a key long and returning the
        // decrypted String.
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int propertyKey, long propertyLong) {
        // Same linking and invocation as resolveString0, but cached in slot 2.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(2, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString2(int propertyKey, long propertyLong) {
        // Slot 3; used for the data source class name.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(3, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString3(int propertyKey, long propertyLong) {
        // Slot 4; used for the name property.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(4, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString4(int propertyKey, long propertyLong) {
        // Slot 5; used for the port property.
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(5, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString5(int propertyKey, long propertyLong) {
        // Slot 6; used for the host property.
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(6, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString6(int propertyKey, long propertyLong) {
        // Slot 7; used for the user property.
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(7, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString7(int propertyKey, long propertyLong) {
        // Slot 8; used for the token property.
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(8, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString8(int propertyKey, long propertyLong) {
        // Slot 9; used for the URL prefix.
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(9, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString9(int propertyKey, long propertyLong) {
        // Slot 10; used for the text between name and port in the URL.
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(10, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString10(int propertyKey, long propertyLong) {
        // Slot 11; used for the text between port and host in the URL.
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(11, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    private static String resolveString11(int propertyKey, long propertyLong) {
        // Slot 12; used for the driver class name.
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType());
                cache = CallSiteCache.keep(12, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(propertyKey, propertyLong);
        } catch (Throwable thrown) {
            throw CallSiteCache.propagate(thrown);
        }
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking it, never
     * replaced once stored in its slot.
     */
    private static final class CallSiteCache {
        /**
         * Thirteen slots: 0 and 2 through 12 for the twelve string resolvers and 1 for the shared
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(13);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer install an entry, and reading the
            // slot back makes racing threads all use that same entry.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored linking failure is rethrown on every access rather than retried.
                throw error;
            }
            return value;
        }

        static Object bind(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the site name and the site type, passed to the bootstrap in
                // that order.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type in args[2], the
                // same check invokedynamic linking applies.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors pass through unwrapped so a LinkageError reaches the caller's catch; any
                // other throwable is wrapped in BootstrapMethodError, itself a LinkageError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with a Lookup first; args[2] must be
                // a Class, and the bootstrap result is converted to that class through an identity
                // handle before it is returned.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError already carried as the cause is returned as is, with no new wrapper.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then replaces it with the more specific
            // error for access, missing method or missing field failures; since these exception
            // types do not overlap, at most one replacement applies.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }

            // Links the new error to the underlying cause when there is one, otherwise to the
            // reflective exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
            // Erased cast that throws the given Throwable unchanged without declaring it; the
            // return type lets callers write throw propagate(x).
            throw (T) throwable;
        }
    }
}
