/*
 * Configures a HikariCP pool for a remote database from BotConfig settings: the driver class name,
 * the connection string built by resolveSetting, and the data-source class and five data-source
 * properties set in configurePool. Every literal string these overrides use is fetched through a
 * private accessor that invokes a lazily linked call site kept in a Linkage cell, passing an index
 * and a key taken from the static fields. The static initializer sets those fields, allocates the
 * two string arrays and calls loadStrings to fill the encrypted slots, so every accessor depends
 * on class initialization having completed. a() decrypts one slot on first use and caches the
 * plaintext, and it has the same (int, long) to String shape that siteType gives each call site.
 * Instances come only from the create overloads and createWithSecondaryFactory, which fix the
 * database type to REMOTE and choose the consumer and factory set.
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
 * Keeps no instance state of its own; everything it adds is static, shared by all instances and
 * set up once during class initialization.
 */
public class HikariDataSourceConfigurator extends AbstractDatabase {
    /**
     * Index, key and mask fields come in sets, one set per accessor: each call passes either index
     * & indexMask with a raw key, or a raw index with key ^ keyMask, so the value an accessor
     * receives is that combination and not either field alone.
     */
    private static long secondRemovedKey;
    private static long urlHostSuffixKey;
    private static long passwordPropertyKey;
    private static int firstRemovedIndex;
    private static long portPropertyKey;
    private static long firstRemovedKey;
    private static long namePropertyKey;
    /**
     * Sizes decryptedStrings; a() indexes it with its index argument, so every index it receives
     * must stay below this count.
     */
    private static int decryptedCount;
    private static int driverIndex = Integer.reverse(0);
    private static int urlPrefixIndex;
    private static long portPropertyKeyMask;
    private static long dataSourceClassKey;
    /**
     * Set by loadStrings and read only there to derive its DES key.
     */
    private static long keySeed;
    private static long urlPrefixKey;
    private static long userPropertyKey;
    private static long urlPortSuffixKey;
    private static int namePropertyIndexMask;
    private static int hostPropertyIndexMask;
    private static long firstRemovedKeyMask;
    private static int portPropertyIndex;
    private static long userPropertyKeyMask;
    private static long urlPrefixKeyMask;
    private static long dataSourceClassKeyMask;
    private static long urlHostSuffixKeyMask;
    private static long driverKey;
    private static long secondRemovedKeyMask;
    private static int urlPortSuffixIndexMask;
    private static int passwordPropertyIndex;
    private static int secondRemovedIndex;
    private static int urlHostSuffixIndex;
    /**
     * Sizes encryptedStrings, which loadStrings fills from slot 0 up to slot 11, so it must be at
     * least twelve or class initialization fails with an index error.
     */
    private static int encryptedCount;
    private static int namePropertyIndex;
    private static long hostPropertyKey;
    private static int userPropertyIndex;
    private static int passwordPropertyIndexMask;
    /**
     * Cache of plaintexts; a null slot means not decrypted yet, so a() decrypts that slot on its
     * first request.
     */
    private static String[] decryptedStrings;
    private static int hostPropertyIndex;
    private static int urlPortSuffixIndex;
    private static int dataSourceClassIndex;
    private static int driverIndexMask = Integer.reverse(-1);
    /**
     * Base64 text that a() decodes and decrypts; filled by loadStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;

    static {
        // Runs at class initialization; the accessor arguments are computed here from bit
        // operations, and every later accessor call reads these fields as they are left here.
        driverKey = Long.reverse(197289862533357370L);
        urlPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        urlPrefixKey = Long.reverse(-6720239165107724486L);
        urlPrefixKeyMask = Long.reverse(-6917529027641081856L);
        urlHostSuffixIndex = Integer.reverse(1073741824);
        urlHostSuffixKey = Long.reverse(-6720239165107724486L);
        urlHostSuffixKeyMask = Long.reverse(-6917529027641081856L);
        urlPortSuffixIndex = (12288 >>> 140 | 12288 << ~140 + 1) & ~0;
        urlPortSuffixIndexMask = Integer.reverse(-1);
        urlPortSuffixKey = Long.reverse(197289862533357370L);
        dataSourceClassIndex = 1048576 >>> 242 | 1048576 << -242;
        dataSourceClassKey = Long.reverse(-6720239165107724486L);
        dataSourceClassKeyMask = Long.reverse(-6917529027641081856L);
        hostPropertyIndex = 80 >>> 132 | 80 << -132;
        hostPropertyIndexMask = (-1 >>> 54 | -1 << -54) & ~0;
        hostPropertyKey = Long.reverse(197289862533357370L);
        portPropertyIndex = Integer.reverse(1610612736);
        portPropertyKey = Long.reverse(-6720239165107724486L);
        portPropertyKeyMask = Long.reverse(-6917529027641081856L);
        namePropertyIndex = (14 >>> 33 | 14 << ~33 + 1) & ~0;
        namePropertyIndexMask = Integer.reverse(-1);
        namePropertyKey = Long.reverse(197289862533357370L);
        userPropertyIndex = 2 >>> 254 | 2 << -254;
        userPropertyKey = Long.reverse(-6720239165107724486L);
        userPropertyKeyMask = Long.reverse(-6917529027641081856L);
        passwordPropertyIndex = Integer.reverse(-1879048192);
        passwordPropertyIndexMask = -1 >>> 246 | -1 << -246;
        passwordPropertyKey = Long.reverse(197289862533357370L);
        firstRemovedIndex = (40960 >>> 12 | 40960 << ~12 + 1) & ~0;
        firstRemovedKey = Long.reverse(-6720239165107724486L);
        firstRemovedKeyMask = Long.reverse(-6917529027641081856L);
        secondRemovedIndex = Integer.reverse(-805306368);
        secondRemovedKey = Long.reverse(-6720239165107724486L);
        secondRemovedKeyMask = Long.reverse(-6917529027641081856L);
        decryptedCount = (1610612736 >>> 27 | 1610612736 << -27) & ~0;
        encryptedCount = (786432 >>> 144 | 786432 << -144) & ~0;
        // Both arrays must exist before loadStrings runs, because it writes into encryptedStrings;
        // calling it earlier would throw a NullPointerException during class initialization.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    @Override
    protected void applyTimeoutIfSet(Properties targetProperties, boolean required) {
        // The superclass runs first so that, if it put either of the two keys below into the
        // properties, they are taken out again; removing a key that is absent does nothing.
        super.applyTimeoutIfSet(targetProperties, required);
        targetProperties.remove(firstRemovedName(firstRemovedIndex, firstRemovedKey ^ firstRemovedKeyMask));
        targetProperties.remove(secondRemovedName(secondRemovedIndex, secondRemovedKey ^ secondRemovedKeyMask));
    }

    @Override
    protected String getDriverClassName() {
        // The driver name is resolved through its accessor on every call rather than being stored
        // in a field.
        return driverName(driverIndex & driverIndexMask, driverKey);
    }

    private static void loadStrings() {
        try {
            // keySeed is stored before use, and the key is its XOR with a fixed constant.
            keySeed = 6699219300258364741L;
            long key = keySeed ^ 0x449479c7e4a6a67eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Unpacks the 64-bit key big-endian: byte 0 is the top 8 bits and byte i is the key
            // shifted up by 8*i and then down by 56. For key 0x1122334455667788 this gives 0x11,
            // 0x22 and so on up to 0x88.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the eight key bytes go through DESKeySpec and the key
            // factory before the cipher is initialised.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs passes times and each pass fills encryptedStrings by its case; with
            // passes set to 1, case 0 supplies slots 0 through 11.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot takes the result of a static helper given a string, a byte and
                        // an int; a() later Base64-decodes and decrypts whatever text the slot
                        // holds.
                        encryptedStrings[0] = StringStore.decode("", (byte) 24, 65);
                        encryptedStrings[1] = StringVault.decrypt("", (byte) 24, 66);
                        encryptedStrings[2] = StringTable.restore("", (byte) 24, 70);
                        encryptedStrings[3] = StringBank.unmask("", (byte) 24, 67);
                        encryptedStrings[4] = StringShelf.decrypt("", (byte) 24, 66);
                        encryptedStrings[5] = StringRegistry.restore("", (byte) 24, 70);
                        encryptedStrings[6] = StringArchive.restore("", (byte) 24, 70);
                        encryptedStrings[7] = StringDepot.unmask("", (byte) 24, 67);
                        encryptedStrings[8] = StringLedger.decode("", (byte) 24, 65);
                        encryptedStrings[9] = StringLocker.decode("", (byte) 24, 65);
                        encryptedStrings[10] = StringTable.reveal("", (byte) 24, 68);
                        encryptedStrings[11] = StringDepot.decode("", (byte) 24, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringLedger.restore("", (byte) 24, 70);
                        encryptedStrings[1] = StringRegistry.decode("", (byte) 24, 65);
                        encryptedStrings[2] = StringCrate.decrypt("", (byte) 24, 66);
                        encryptedStrings[3] = StringSafe.decrypt("", (byte) 24, 66);
                        encryptedStrings[4] = StringDepot.unscramble("", (byte) 24, 69);
                        encryptedStrings[5] = StringChest.decode("", (byte) 24, 65);
                        encryptedStrings[6] = StringReserve.decrypt("", (byte) 24, 66);
                        encryptedStrings[7] = StringStash.unscramble("", (byte) 24, 69);
                        encryptedStrings[8] = StringRepository.decrypt("", (byte) 24, 66);
                        encryptedStrings[9] = StringCabinet.decode("", (byte) 24, 65);
                        encryptedStrings[10] = StringCabinet.unscramble("", (byte) 24, 69);
                        encryptedStrings[11] = StringRepository.restore("", (byte) 24, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCatalog.decode("", (byte) 24, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCrate.unmask("", (byte) 24, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow passes any failure on unchanged; since this runs in the static initializer,
            // an Error propagates as is and anything else surfaces as ExceptionInInitializerError,
            // leaving the class unusable.
            throw rethrow(undeclared);
        }
    }

    private HikariDataSourceConfigurator(PluginFacade<?> instance, BotConfig botConfig,
            Consumer<HikariConfig> consumer, ConfigFactories factories) {
        // Private so instances come only from the static factories; the database type is always
        // REMOTE.
        super(DatabaseType.REMOTE, instance, botConfig, consumer, factories);
    }

    @Override
    protected String resolveSetting(BotConfig botConfig) {
        // Concatenates prefix, host, host suffix, port, port suffix and database name in that
        // order, with the int port appended in decimal. For host db, port 3306 and name bot the
        // result is prefix + db + hostSuffix + 3306 + portSuffix + bot.
        return urlPrefix(urlPrefixIndex, urlPrefixKey ^ urlPrefixKeyMask) + botConfig.getHost()
                + urlHostSuffix(urlHostSuffixIndex, urlHostSuffixKey ^ urlHostSuffixKeyMask)
                + botConfig.getPort() + urlPortSuffix(urlPortSuffixIndex & urlPortSuffixIndexMask, urlPortSuffixKey)
                + botConfig.getName();
    }

    // Bootstrap for the string call sites: binds them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class by a computed name and by a descriptor parsed
        // with this class's loader, adapts it with asType to the type the caller asked for, and
        // wraps it in a MutableCallSite, whose target can be replaced later.
        try {
            return new MutableCallSite(lookup.findStatic(HikariDataSourceConfigurator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDirectory.restore("", (byte) 109, 70),
                            HikariDataSourceConfigurator.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup or descriptor failures become a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as cause.
            throw new RuntimeException(StringDirectory.reveal("", (byte) 109, 68) + name
                    + StringReserve.unscramble("", (byte) 109, 69) + type.toString(), e);
        }
    }

    public static HikariDataSourceConfigurator create(PluginFacade<?> instance, BotConfig botConfig) {
        // Shortcut that passes no consumer, so the primary factory set is used with a null
        // consumer.
        return create(instance, botConfig, null);
    }

    public static HikariDataSourceConfigurator create(PluginFacade<?> instance, BotConfig botConfig,
            Consumer<HikariConfig> consumer) {
        // Always uses the PRIMARY factory set; the consumer may be null, as the two-argument
        // overload passes.
        return new HikariDataSourceConfigurator(instance, botConfig, consumer, ConfigFactories.PRIMARY);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from the caller's seed XOR 5 XOR the constant loadStrings also uses, so
        // a seed s yields the same key as keySeed only when s ^ 5 equals keySeed.
        long key = seed ^ 5L ^ 0x449479c7e4a6a67eL;
        // Decryption happens only while the slot is still null; later calls with that index return
        // the cached string without building a cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A cipher or key factory that cannot be obtained is reported as a
                // RuntimeException.
                throw new RuntimeException(StringDirectory.restore("", (byte) 25, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot text is Base64-decoded, decrypted in one doFinal call and read as UTF-8; a
            // key or text that does not match makes doFinal throw one of the declared cipher
            // exceptions out of this method.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static HikariDataSourceConfigurator createWithSecondaryFactory(PluginFacade<?> instance,
            BotConfig botConfig) {
        // Uses the SECONDARY factory set and never a consumer.
        return new HikariDataSourceConfigurator(instance, botConfig, null, ConfigFactories.SECONDARY);
    }

    @Override
    protected void configurePool(HikariConfig config, BotConfig botConfig) {
        // Mutates the given config: the data-source class and five properties are keyed by
        // accessor-resolved names, and their values come straight from botConfig.
        config.setDataSourceClassName(dataSourceClass(dataSourceClassIndex, dataSourceClassKey ^ dataSourceClassKeyMask));
        config.addDataSourceProperty(hostPropertyName(hostPropertyIndex & hostPropertyIndexMask, hostPropertyKey),
                botConfig.getHost());
        // The port is stored as its decimal string, so 3306 becomes "3306".
        config.addDataSourceProperty(portPropertyName(portPropertyIndex, portPropertyKey ^ portPropertyKeyMask),
                Integer.toString(botConfig.getPort()));
        config.addDataSourceProperty(namePropertyName(namePropertyIndex & namePropertyIndexMask, namePropertyKey),
                botConfig.getName());
        config.addDataSourceProperty(userPropertyName(userPropertyIndex, userPropertyKey ^ userPropertyKeyMask),
                botConfig.getUsername());
        config.addDataSourceProperty(
                passwordPropertyName(passwordPropertyIndex & passwordPropertyIndexMask, passwordPropertyKey),
                botConfig.getPassword());
    }

    /**
     * T is inferred as RuntimeException at the call, so any Throwable, checked or not, is thrown
     * without being declared; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String firstRemovedName(int p0, long p1) {
        // Cell 0 caches the linked call site; on first use it is linked through the bootstrap
        // handle with a fresh lookup and siteType, and a LinkageError is cached in the cell so
        // later calls rethrow it instead of linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type that site checked against
            // siteType, so the String cast and the argument types are part of that match; anything
            // the target throws leaves through Linkage.pass unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap method handle shared by all twelve accessors; a reflective
        // failure is turned into the matching LinkageError and cached like any other.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(HikariDataSourceConfigurator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The shape (Lookup, String, MethodType) returning Object, the same signature bootstrap
        // declares.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every accessor's call site has this (int, long) to String type; site rejects a target of
        // any other type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondRemovedName(int p0, long p1) {
        // Cell 2, linked and invoked exactly as in firstRemovedName.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String driverName(int p0, long p1) {
        // Cell 3, same linking and invocation pattern as the other accessors.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlPrefix(int p0, long p1) {
        // Cell 4; the URL pieces each use their own cell, 4 to 6, so each links once
        // independently.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlHostSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlPortSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String dataSourceClass(int p0, long p1) {
        // Cell 7; the data-source class and the five property names use cells 7 to 12.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String hostPropertyName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String portPropertyName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String namePropertyName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String userPropertyName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String passwordPropertyName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Thirteen cells: 0 and 2 to 12 hold one call site per accessor, 1 holds the bootstrap
         * handle; a null cell means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * Only one of value and error is meant to be used; get() checks the error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored for a cell; a thread that lost the race
            // reads back the winner's Linkage, so all threads share one call site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call, so a cell that failed once never tries
            // to link again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type), so arguments[2] is the requested
                // MethodType that the new target must equal.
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
                // Rejects a bootstrap with fewer than two parameters or without Lookup first; the
                // result goes through an identity handle of the class in arguments[2], which casts
                // it to that type.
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
            // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is
            // the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError
            // for the matching exception, with the exception's own cause, or the exception itself,
            // set as cause.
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
         * Same unchecked rethrow as the outer rethrow, so checked exceptions from a call site's
         * target reach the accessor's caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
