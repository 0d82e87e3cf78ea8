/*
 * Configures a Hikari connection pool for the database connector it extends: static factories
 * choose a connection mode and an optional HikariConfig consumer, and the overridden hooks supply
 * the data source class, the host, port, database, user and password properties, the driver class
 * name and a JDBC URL built from the connection info. The property names and text pieces those
 * hooks use come from a table of Base64 strings, which is decrypted with a DES key and cached per
 * index. Each hook reaches that decryption through its own method, which links a MutableCallSite
 * once through a bootstrap handle. That method keeps the site, or the LinkageError it raised, in a
 * shared atomic array and then calls the site's target with an int index and a long seed. The
 * static initializer must run first, because it fills the index, seed and table fields that every
 * hook reads.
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

public class DataSourceConfig extends DatabaseConnector {

    /**
     * The int fields below are passed as the first, index argument of a decryptSite method,
     * sometimes after being ANDed with a matching mask field. The long fields are passed as the
     * seed, either alone or as the XOR of two of them.
     */
    private static int maxLifetimeKey;
    private static int maxLifetimeMask;
    private static long maxLifetimeSeed;
    private static int leakKey;
    private static long leakSeed;
    private static int descKeyA;
    private static int descMask;
    private static long descSeedA;
    private static int descKeyB;
    private static long descSeedB;
    private static long descSeedC;
    private static int descKeyC;
    private static long descSeedD;
    private static long descSeedE;
    private static int poolSizeKey;
    private static int poolSizeMask;
    private static long poolSizeSeed;
    private static int urlKey;
    private static long urlSeedA;
    private static long urlSeedB;
    private static int timeoutKey;
    private static long timeoutSeed;
    private static int propKey;
    private static long propSeedA;
    private static long propSeedB;
    private static long removeSeedA;
    private static long removeSeedB;
    private static long removeSeedC;
    private static int removeKeyB;
    private static int driverKey;
    private static long driverSeedA;
    private static long driverSeedB;
    private static int removeKeyA;
    /**
     * Holds the Base64 ciphertexts, one slot per index; loadEncryptedStrings fills it, and the
     * decryption method reads a slot the first time that index is asked for.
     */
    private static String[] encodedStrings;
    /**
     * Caches the plaintext for each index once it has been decrypted; a null slot means that index
     * has not been decoded yet.
     */
    private static String[] decodedStrings;
    /**
     * Sizes decodedStrings and encodedStrings; encodedCount must cover the twelve indexes, 0 to
     * 11, that loadEncryptedStrings writes, or that method throws ArrayIndexOutOfBoundsException.
     */
    private static int decodedCount;
    private static int encodedCount;
    /**
     * Set at the start of loadEncryptedStrings and XORed with a constant there to derive the eight
     * key bytes.
     */
    private static long initSeed;

    static {
        // Integer.reverse and Long.reverse mirror the bit order of their argument, so each field
        // ends up with the bit-reversed value of its literal.
        urlKey = Integer.reverse(0);
        urlSeedA = Long.reverse(597918781270500179L);
        urlSeedB = Long.reverse(7493989779944505344L);
        // Java uses only the low five bits of an int shift count, so >>> 100 shifts by 4 and <<
        // -100 shifts by 28; ORed together they rotate the value right by 4 bits.
        descKeyA = 16 >>> 100 | 16 << -100;
        descMask = Integer.reverse(-1);
        descSeedA = Long.reverse(6938987056608158547L);
        descKeyB = 536870912 >>> 124 | 536870912 << ~124 + 1;
        descSeedB = Long.reverse(597918781270500179L);
        descSeedC = Long.reverse(7493989779944505344L);
        descKeyC = 25165824 >>> 247 | 25165824 << -247;
        descSeedD = Long.reverse(597918781270500179L);
        descSeedE = Long.reverse(7493989779944505344L);
        driverKey = Integer.reverse(536870912);
        driverSeedA = Long.reverse(597918781270500179L);
        driverSeedB = Long.reverse(7493989779944505344L);
        // Here the shift counts reduce to 13 and 19, a right rotation by 13; the trailing & ~0
        // masks with all ones and leaves the value unchanged.
        propKey = (40960 >>> 45 | 40960 << ~45 + 1) & ~0;
        propSeedA = Long.reverse(597918781270500179L);
        propSeedB = Long.reverse(7493989779944505344L);
        poolSizeKey = Integer.reverse(1610612736);
        poolSizeMask = (-1 >>> 197 | -1 << -197) & ~0;
        poolSizeSeed = Long.reverse(6938987056608158547L);
        maxLifetimeKey = Integer.reverse(-536870912);
        maxLifetimeMask = Integer.reverse(-1);
        maxLifetimeSeed = Long.reverse(6938987056608158547L);
        timeoutKey = Integer.reverse(268435456);
        timeoutSeed = Long.reverse(6938987056608158547L);
        leakKey = Integer.reverse(-1879048192);
        leakSeed = Long.reverse(6938987056608158547L);
        removeKeyA = Integer.reverse(1342177280);
        removeSeedA = Long.reverse(6938987056608158547L);
        removeKeyB = Integer.reverse(-805306368);
        removeSeedB = Long.reverse(597918781270500179L);
        removeSeedC = Long.reverse(7493989779944505344L);
        // The counts must be set before the two arrays are allocated, and both arrays must exist
        // before loadEncryptedStrings runs. Reordering these lines would throw during class
        // initialization.
        decodedCount = (805306368 >>> 58 | 805306368 << -58) & ~0;
        encodedCount = Integer.reverse(805306368);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Runs last, because it writes into encodedStrings, which the previous line allocates.
        loadEncryptedStrings();
    }

    /**
     * Passes a null config consumer with modeB. Unlike create, it gives callers no way to adjust
     * the HikariConfig.
     */
    public static DataSourceConfig createDefault(PluginWrapper<?> context, ConnectionInfo2 info) {
        return new DataSourceConfig(context, info, null, ConnectionMode.modeB);
    }

    /**
     * Uses modeA and hands the optional consumer to the superclass, which receives the
     * HikariConfig.
     */
    public static DataSourceConfig create(PluginWrapper<?> context, ConnectionInfo2 info, Consumer<HikariConfig> configConsumer) {
        return new DataSourceConfig(context, info, configConsumer, ConnectionMode.modeA);
    }

    /**
     * Same as the three-argument create, with no consumer.
     */
    public static DataSourceConfig create(PluginWrapper<?> context, ConnectionInfo2 info) {
        return create(context, info, null);
    }

    /**
     * Private, so instances come only from the factories, and every instance uses
     * ConnectionSource.defaultSource.
     */
    private DataSourceConfig(PluginWrapper<?> context, ConnectionInfo2 info, Consumer<HikariConfig> configConsumer, ConnectionMode mode) {
        super(ConnectionSource.defaultSource, context, info, configConsumer, mode);
    }

    // Fills the table of encrypted string constants
    private static void loadEncryptedStrings() {
        try {
            // The 64-bit key for the DES key spec is initSeed XOR a fixed constant; the same
            // constant appears in the per-index decryption method.
            initSeed = -3835496447326014960L;
            long key = initSeed ^ 0x6e2ca3d9802956bbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first: byte 0 is bits 63 to 56,
            // and byte b is bits 63-8b to 56-8b. Shifting left by 8b and then unsigned right by 56
            // isolates one byte per step.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte) (int) (key << b * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a new eight-byte array, the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs only with round 0, so case 0 is what fills table indexes 0 to 11 here.
            for (int round = 0; round < 1; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderEleven.decodeFifth("", (byte) 44, 69);
                        encodedStrings[1] = MessageCatalogS.decodeFifth("", (byte) 44, 69);
                        encodedStrings[2] = MessageCatalogR.decodeFirst("", (byte) 44, 65);
                        encodedStrings[3] = MessageCatalogQ.decodeFirst("", (byte) 44, 65);
                        encodedStrings[4] = StringDecoderEleven.decodeFourth("", (byte) 44, 68);
                        encodedStrings[5] = MessageCatalogP.decodeSecond("", (byte) 44, 66);
                        encodedStrings[6] = StringDecoderEleven.decodeSecond("", (byte) 44, 66);
                        encodedStrings[7] = MessageCatalogB.decodeFirst("", (byte) 44, 65);
                        encodedStrings[8] = MessageCatalogG.decodeFifth("", (byte) 44, 69);
                        encodedStrings[9] = MessageCatalogO.decodeFifth("", (byte) 44, 69);
                        encodedStrings[10] = StringDecoderE.decodeSecond("", (byte) 44, 66);
                        encodedStrings[11] = DescriptorStringDecoder.decodeFirst("", (byte) 44, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE.decodeFirst("", (byte) 44, 65);
                        encodedStrings[1] = MessageCatalogP.decodeThird("", (byte) 44, 67);
                        encodedStrings[2] = StringDecoder08.decodeFifth("", (byte) 44, 69);
                        encodedStrings[3] = MessageCatalogL.decodeFirst("", (byte) 44, 65);
                        encodedStrings[4] = MessageCatalogG.decodeFirst("", (byte) 44, 65);
                        encodedStrings[5] = MessageCatalogS.decodeSecond("", (byte) 44, 66);
                        encodedStrings[6] = MessageCatalogP.decodeSecond("", (byte) 44, 66);
                        encodedStrings[7] = MessageCatalogV.decodeFirst("", (byte) 44, 65);
                        encodedStrings[8] = StringDecoder08.decodeFifth("", (byte) 44, 69);
                        encodedStrings[9] = MessageCatalogM.decodeFifth("", (byte) 44, 69);
                        encodedStrings[10] = MessageCatalogQ.decodeSecond("", (byte) 44, 66);
                        encodedStrings[11] = MessageCatalogS.decodeFourth("", (byte) 44, 68);
                        break;
                    case 2:
                        encodedStrings[0] = MessageCatalogQ.decodeSecond("", (byte) 44, 66);
                        break;
                    case 4:
                        encodedStrings[0] = MessageCatalogG.decodeFirst("", (byte) 44, 65);
                }
            }
        } catch (Throwable thrown) {
            // Any failure during class loading, checked or not, escapes unchanged through rethrow,
            // which the compiler treats as unchecked.
            throw rethrow(thrown);
        }
    }

    /**
     * Lets the superclass apply its idle timeout settings first, then deletes two keys from the
     * same Properties. The order matters, because removing the keys before the super call would
     * let it put them back.
     */
    @Override
    protected void applyIdleTimeout(Properties props, boolean enabled) {
        super.applyIdleTimeout(props, enabled);
        props.remove(decryptSite0(removeKeyA, removeSeedA));
        props.remove(decryptSite1(removeKeyB, removeSeedB ^ removeSeedC));
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key here is seed XOR 0x16 XOR the constant also used in loadEncryptedStrings.
        // The cache is keyed by index alone, so the first seed that decodes an index fixes its
        // cached text for later calls.
        long key = seed ^ 0x16L ^ 0x6e2ca3d9802956bbL;
        // Decrypts only on the first request for an index. Concurrent first calls may each decrypt
        // and store, and the last write wins. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            // A failure to obtain the cipher or key factory becomes a RuntimeException with a
            // fixed message. Key and padding errors from the init and doFinal calls below
            // propagate as the declared checked exceptions.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ExceptionMessages.decodeThird("", (byte) 74, 67));
            }

            // Builds the same big-endian eight key bytes as loadEncryptedStrings, but from this
            // call's key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte) (int) (key << b * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8. A
            // null slot in encodedStrings would make the Base64 decode throw.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Links a call site to the string decryption method
    private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Has the Lookup, String, MethodType to Object shape that bootstrapType describes. It
        // resolves its target by a method name built from a byte array and by a descriptor decoded
        // at run time.
        try {
            // The descriptor is parsed with this class's loader, so any class it names must be
            // visible to that loader.
            MethodHandle target = lookup.findStatic(DataSourceConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decodeSixth("", (byte) 58, 70), DataSourceConfig.class.getClassLoader()));
            // asType adapts the found handle to the requested call type. The returned site's
            // target type then equals that type, as CallSiteLinker.site requires.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(MessageCatalogC.decodeFourth("", (byte) 58, 68) + name + MessageCatalogP.decodeFifth("", (byte) 58, 69) + type.toString(), e);
        }
    }

    /**
     * Each value comes from ConnectionInfo2. The port is the only one that is converted, with
     * Integer.toString, because data source properties here are given as strings.
     */
    @Override
    protected void configurePool(HikariConfig config, ConnectionInfo2 info) {
        // The data source class name must be set before the pool starts, because Hikari
        // instantiates that class and applies the properties added below to it.
        config.setDataSourceClassName(decryptSite2(driverKey, driverSeedA ^ driverSeedB));
        config.addDataSourceProperty(decryptSite3(propKey, propSeedA ^ propSeedB), info.getHost());
        config.addDataSourceProperty(decryptSite4(poolSizeKey & poolSizeMask, poolSizeSeed), Integer.toString(info.getPort()));
        config.addDataSourceProperty(decryptSite5(maxLifetimeKey & maxLifetimeMask, maxLifetimeSeed), info.getDatabase());
        config.addDataSourceProperty(decryptSite6(timeoutKey, timeoutSeed), info.getUser());
        config.addDataSourceProperty(decryptSite7(leakKey, leakSeed), info.getPassword());
    }

    @Override
    protected String driverClassName() {
        // The result is the decrypted text for the index urlKey, under the seed urlSeedA XOR
        // urlSeedB.
        return decryptSite8(urlKey, urlSeedA ^ urlSeedB);
    }

    @Override
    protected String resolveJdbcUrl(ConnectionInfo2 info) {
        // Builds the URL as four decrypted pieces interleaved with host, port and database, in
        // that order. The port int is appended through string concatenation.
        return decryptSite9(descKeyA & descMask, descSeedA) + info.getHost() + decryptSite10(descKeyB, descSeedB ^ descSeedC)
                + info.getPort() + decryptSite11(descKeyC, descSeedD ^ descSeedE)
                + info.getDatabase();
    }

    /**
     * Because T is inferred as RuntimeException at the call site, a checked Throwable passes
     * without being declared. The RuntimeException return type lets callers write throw
     * rethrow(...) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches this site's linkage. Later calls skip linking and go straight to the cached
     * site.
     */
    private static String decryptSite0(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Links through the handle from decryptHandle, which lives in cell 1, with this
                // class's lookup, an empty name and the (int, long) to String type.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same
                // LinkageError through get instead of trying to link again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature. The String cast and the
            // int and long argument types must match decryptType, or the call throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // Passes anything thrown by the target, including checked cipher exceptions, through
            // unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle that every decryptSite method shares, so the lookup
     * runs at most once.
     */
    private static MethodHandle decryptHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(DataSourceConfig.class, "", bootstrapType());
                linked = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to the matching LinkageError
                // subclass, so one cached error type covers every failure.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        // Throws the cached LinkageError if the lookup failed; otherwise it returns the handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrapMethod: Lookup, String and MethodType, returning
        // Object.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The call-site type every decryptSite uses, taking an int index and a long seed and
        // returning a String.
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2. Each decryptSite method from here on repeats the same pattern with its own
     * cell, cells 3 to 12 in order, so each hook links its own site.
     */
    private static String decryptSite1(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite2(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite3(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite4(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite5(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite6(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite7(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite8(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite9(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite10(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite11(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Caches each linked call site, or the linkage error it produced
    private static final class CallSiteLinker {
        /**
         * Has thirteen slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 12 hold the
         * twelve call sites.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
        /**
         * Exactly one of value and error is meant to be set. When linking succeeds, error is null.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored for a cell. A thread that loses the race
         * returns the winner's entry, so every caller sees one shared site or error.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached linkage failure on every access, so a failed site never returns
         * null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with the lookup, name and type arguments. It accepts the result only
         * if it is a CallSite whose target type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Otherwise it throws BootstrapMethodError before invoking anything.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passing the bootstrap result through an identity handle for the Class in
                    // arguments[2] casts it to that type. A mismatched value throws
                    // ClassCastException, which is then wrapped in BootstrapMethodError.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective failure into the LinkageError that JVM linking would raise for the
         * same problem.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is reused as is, keeping its original stack trace.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                // IncompatibleClassChangeError is the default. The checks below replace it with
                // IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the exception has
                // the matching type.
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

                // Records the underlying cause if there is one, otherwise the reflective exception
                // itself, so the root failure stays visible.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        /**
         * Uses the same unchecked rethrow as the outer rethrow helper, so checked exceptions from
         * invoking a call site pass through the decryptSite methods without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
