/*
 * Supplies the JDBC URL, driver class name, data source class and data source properties that
 * DatabaseConnectionFactory needs to set up a HikariConfig for one ServerEntry, and strips two
 * keys from the properties the parent prepares. Every literal text these overrides use is produced
 * at runtime from twelve Base64 ciphertext slots, decrypted by a() with a key derived per call and
 * kept in decryptCache. The overrides reach a() through twelve decryptSite methods, each of which
 * lazily builds a MutableCallSite via bootstrap and stores it, or the LinkageError that replaced
 * it, in a shared CallSiteLinkage cell. The static block must finish before any override runs: it
 * sizes both arrays and fills encryptedValues, and a failure there stops the class from
 * initializing.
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
 * Connection building stays in the base class; this subclass only supplies the server-specific
 * strings, and instances come solely from the static factories because the constructor is private.
 */
public class HikariConnectionFactory extends DatabaseConnectionFactory {

    /**
     * Each call site reads two arguments from these static fields: an int index into the cache
     * arrays and a long seed, the seed taken either from one field or from the XOR of an A and B
     * pair.
     */
    private static long site11Long = Long.reverse(-8206141443907556924L);
    /**
     * (x >>> n | x << -n) is a right rotation by n mod 32, because Java masks int shift distances
     * to five bits; rotating -1 leaves -1, so this field acts as an all-ones AND mask.
     */
    private static int site6IntB = (-1 >>> 77 | -1 << -77);
    private static int site3IntB = Integer.reverse(-1);
    private static long site3Long = Long.reverse(-8206141443907556924L);
    private static int site0Int = Integer.reverse(-2147483648);
    private static long site0LongA = Long.reverse(5484801423298750916L);
    private static long site0LongB = Long.reverse(-4467570830351532032L);
    private static int site1Int = Integer.reverse(1073741824);
    private static long site1LongA = Long.reverse(5484801423298750916L);
    private static long site1LongB = Long.reverse(-4467570830351532032L);
    private static int site10Int = Integer.reverse(1342177280);
    private static long site10LongA = Long.reverse(5484801423298750916L);
    private static long site10LongB = Long.reverse(-4467570830351532032L);
    private static int site2Int = (1610612736 >>> 157 | 1610612736 << -157) & ~0;
    private static long site2Long = Long.reverse(-8206141443907556924L);
    /**
     * Worked value: 222 mod 32 is 30 and -222 mod 32 is 2, so 1 >>> 30 is 0 and 1 << 2 is 4; ANDed
     * with site4IntB, which is -1, configure passes index 4 to its first site.
     */
    private static int site4IntA = (1 >>> 222 | 1 << -222);
    private static int site4IntB = (-1 >>> 221 | -1 << -221) & ~0;
    private static long site4Long = Long.reverse(-8206141443907556924L);
    private static int site5IntA = Integer.reverse(-1610612736);
    private static int site5IntB = (-1 >>> 189 | -1 << -189);
    private static long site5Long = Long.reverse(-8206141443907556924L);
    /**
     * ~193 + 1 equals -193 in two's complement, so this is the same rotation written with an
     * explicit negation.
     */
    private static int site6IntA = (12 >>> 193 | 12 << ~193 + 1) & ~0;
    private static long site6Long = Long.reverse(-8206141443907556924L);
    private static int site7Int = Integer.reverse(-536870912);
    private static long site7LongA = Long.reverse(5484801423298750916L);
    private static long site7LongB = Long.reverse(-4467570830351532032L);
    private static int site8Int = 1 >>> 61 | 1 << -61;
    private static long site8LongA = Long.reverse(5484801423298750916L);
    private static long site8LongB = Long.reverse(-4467570830351532032L);
    private static int site9Int = Integer.reverse(-1879048192);
    private static long site9Long = Long.reverse(-8206141443907556924L);
    private static int site11IntA = (5767168 >>> 147 | 5767168 << ~147 + 1) & ~0;
    private static int site11IntB = -1 >>> 19 | -1 << -19;
    /**
     * Assigned once during class initialization and XORed with the same 64-bit constant that a()
     * mixes into its keys.
     */
    private static long decryptKey;
    private static int decryptCacheSize;
    private static int encryptedCount;
    /**
     * Plaintext per index, aligned with encryptedValues; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptCache;
    /**
     * Base64 ciphertexts, written once in initEncryptedValues and only read afterwards by a().
     */
    private static String[] encryptedValues;
    /**
     * Rotating 0 gives 0, so after the AND with site3IntB, which is -1, getDriverClassName passes
     * index 0.
     */
    private static int site3IntA = (0 >>> 160 | 0 << -160);

    /**
     * Uses the primary config factory with no extra configurator.
     */
    public static HikariConnectionFactory create(PluginWrapper<?> plugin, ServerEntry server) {
        return HikariConnectionFactory.create(plugin, server, null);
    }

    @Override
    protected String getJdbcUrl(ServerEntry server) {
        // Builds the URL by alternating three decrypted fragments with the server's name, port and
        // domain; the int port is turned into text by string concatenation. The first build fills
        // the cache for these three indexes, so later builds skip decryption.
        return HikariConnectionFactory.decryptSite0(site0Int, site0LongA ^ site0LongB) + server.getName() + HikariConnectionFactory.decryptSite1(site1Int, site1LongA ^ site1LongB) + server.getPort() + HikariConnectionFactory.decryptSite2(site2Int, site2Long) + server.getDomain();
    }

    @Override
    protected String getDriverClassName() {
        // site3IntA is 0 and site3IntB is -1, so the AND yields index 0.
        return HikariConnectionFactory.decryptSite3(site3IntA & site3IntB, site3Long);
    }

    @Override
    protected void configure(HikariConfig config, ServerEntry server) {
        // The data source class is set before the properties; the five property names come from
        // cache slots and their values are the server's name, port, domain, path and key.
        config.setDataSourceClassName(HikariConnectionFactory.decryptSite4(site4IntA & site4IntB, site4Long));
        config.addDataSourceProperty(HikariConnectionFactory.decryptSite5(site5IntA & site5IntB, site5Long), server.getName());
        // Properties values are passed as text here, so a port of 1234 is stored as "1234".
        config.addDataSourceProperty(HikariConnectionFactory.decryptSite6(site6IntA & site6IntB, site6Long), Integer.toString(server.getPort()));
        config.addDataSourceProperty(HikariConnectionFactory.decryptSite7(site7Int, site7LongA ^ site7LongB), server.getDomain());
        config.addDataSourceProperty(HikariConnectionFactory.decryptSite8(site8Int, site8LongA ^ site8LongB), server.getPath());
        config.addDataSourceProperty(HikariConnectionFactory.decryptSite9(site9Int, site9Long), server.getKey());
    }

    @Override
    protected void setPropertyIfEnabled(Properties properties, boolean enabled) {
        // The parent runs first so the two removals below act on what it placed in properties;
        // removing first would leave any such entries the parent adds afterwards in place.
        super.setPropertyIfEnabled(properties, enabled);
        // Properties.remove on an absent key returns null and changes nothing, so no error arises
        // when the parent did not set the key.
        properties.remove(HikariConnectionFactory.decryptSite10(site10Int, site10LongA ^ site10LongB));
        properties.remove(HikariConnectionFactory.decryptSite11(site11IntA & site11IntB, site11Long));
    }

    /**
     * The configurator may be null, as the two-argument overload passes; how the base class treats
     * it is decided there.
     */
    public static HikariConnectionFactory create(PluginWrapper<?> plugin, ServerEntry server, Consumer<HikariConfig> configurator) {
        return new HikariConnectionFactory(plugin, server, configurator, ConfigFactories.PRIMARY);
    }

    /**
     * Differs from create only by choosing ConfigFactories.FALLBACK; no configurator is supplied.
     */
    public static HikariConnectionFactory createDefault(PluginWrapper<?> plugin, ServerEntry server) {
        return new HikariConnectionFactory(plugin, server, null, ConfigFactories.FALLBACK);
    }

    /**
     * Private so that each instance goes through a static factory, which fixes the config factory
     * choice.
     */
    private HikariConnectionFactory(PluginWrapper<?> plugin, ServerEntry server, Consumer<HikariConfig> configurator, ConfigFactories configFactory) {
        super(DataSourceConstants.DRIVER, plugin, server, configurator, configFactory);
    }

    // Decrypts the value at the given index once and caches it.
    private static String a(int keyId, long seedHash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // keyId must be 0 to 11, the length of both arrays, or the array accesses throw
        // ArrayIndexOutOfBoundsException. The key is the seed XOR 67 XOR a fixed constant,
        // computed even when the cache already holds the answer.
        long key = seedHash ^ 67L ^ 0xC5AAC6D3D8EF6BEBL;
        if (decryptCache[keyId] != null) return decryptCache[keyId];
        Cipher cipher1;
        SecretKeyFactory keyFactory;
        try {
            cipher1 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // The failure from getInstance is replaced by an unchecked RuntimeException built from
            // a message only, so the original exception is not kept as its cause.
            throw new RuntimeException(CipherErrorDecoder.unscramble("", (byte)30, 66));
        }
        // Spreads the 64-bit key into eight bytes, most significant first, which DESKeySpec reads
        // as its key material. Example: key 0x0102030405060708 gives {1,2,3,4,5,6,7,8}; for index
        // 3, key << 24 moves that byte to the top and >>> 56 isolates it, 0x04.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        int index = 1;
        while (index < 8) {
            keyBytes[index] = (byte)(key << index * 8 >>> 56);
            ++index;
        }
        // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array, so every index uses
        // the same IV and differs only in its key.
        cipher1.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8; cipher
        // errors leave as the declared checked exceptions and nothing is cached for that index.
        HikariConnectionFactory.decryptCache[keyId] = new String(cipher1.doFinal(Base64.getDecoder().decode(encryptedValues[keyId])), StandardCharsets.UTF_8);
        return HikariConnectionFactory.decryptCache[keyId];
    }

    /**
     * Called only from the static block, after encryptedValues is allocated; writing before
     * allocation would throw NullPointerException.
     */
    private static void initEncryptedValues() {
        try {
            decryptKey = 2564486410811193394L;
            long key = decryptKey ^ 0xC5AAC6D3D8EF6BEBL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so the loop runs once with current equal to 0 and the case 0 block
            // writes slots 0 through 11.
            int rounds = 1;
            int round = 0;
            while (round < rounds) {
                int current = round++;
                switch (current) {
                    case 0: {
                        HikariConnectionFactory.encryptedValues[0] = StringDecoderC.decode("", (byte)102, 65);
                        HikariConnectionFactory.encryptedValues[1] = StringDecoderE.reveal("", (byte)102, 68);
                        HikariConnectionFactory.encryptedValues[2] = StringDecoderB5.decode("", (byte)102, 65);
                        HikariConnectionFactory.encryptedValues[3] = ValueTableDecoder.decode("", (byte)102, 65);
                        HikariConnectionFactory.encryptedValues[4] = StringDecoderC.unwrap("", (byte)102, 70);
                        HikariConnectionFactory.encryptedValues[5] = StringDecoderB4.decode("", (byte)102, 65);
                        HikariConnectionFactory.encryptedValues[6] = StringDecoderN.restore("", (byte)102, 69);
                        HikariConnectionFactory.encryptedValues[7] = StringDecoderG.unscramble("", (byte)102, 66);
                        HikariConnectionFactory.encryptedValues[8] = StringDecoderG.unmask("", (byte)102, 67);
                        HikariConnectionFactory.encryptedValues[9] = EntryTableDecoder.unscramble("", (byte)102, 66);
                        HikariConnectionFactory.encryptedValues[10] = StringDecoderB2.reveal("", (byte)102, 68);
                        HikariConnectionFactory.encryptedValues[11] = StringDecoderE2.unwrap("", (byte)102, 70);
                        break;
                    }
                    case 1: {
                        HikariConnectionFactory.encryptedValues[0] = StringDecoderA4.reveal("", (byte)102, 68);
                        HikariConnectionFactory.encryptedValues[1] = StringDecoderD3.unscramble("", (byte)102, 66);
                        HikariConnectionFactory.encryptedValues[2] = ValueTableDecoder.decode("", (byte)102, 65);
                        HikariConnectionFactory.encryptedValues[3] = StringDecoderA5.unwrap("", (byte)102, 70);
                        HikariConnectionFactory.encryptedValues[4] = StringDecoderE.unscramble("", (byte)102, 66);
                        HikariConnectionFactory.encryptedValues[5] = StringDecoderB2.unscramble("", (byte)102, 66);
                        HikariConnectionFactory.encryptedValues[6] = CipherErrorDecoder.reveal("", (byte)102, 68);
                        HikariConnectionFactory.encryptedValues[7] = StringDecoderB4.decode("", (byte)102, 65);
                        HikariConnectionFactory.encryptedValues[8] = StringDecoderA4.restore("", (byte)102, 69);
                        HikariConnectionFactory.encryptedValues[9] = RoundTableDecoder.restore("", (byte)102, 69);
                        HikariConnectionFactory.encryptedValues[10] = StringDecoderD3.unscramble("", (byte)102, 66);
                        HikariConnectionFactory.encryptedValues[11] = LastEntryDecoder.unscramble("", (byte)102, 66);
                        break;
                    }
                    case 2: {
                        HikariConnectionFactory.encryptedValues[0] = RoundTwoDecoder.decode("", (byte)102, 65);
                        break;
                    }
                    case 4: {
                        HikariConnectionFactory.encryptedValues[0] = StringDecoderC3.reveal("", (byte)102, 68);
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked exception leave unchanged rather than wrapped; during static
            // initialization the JVM then reports any non-Error as ExceptionInInitializerError.
            throw HikariConnectionFactory.rethrow(throwable);
        }
    }

    static {
        // Static initializers run in textual order, so every site field above is already set.
        // Worked value: 194 mod 32 is 2 and -194 mod 32 is 30, so 48 >>> 2 is 12 and 48 << 30
        // overflows to 0, giving 12.
        decryptCacheSize = (48 >>> 194 | 48 << ~194 + 1);
        // 98304 is 3 << 15; 109 mod 32 is 13 and -109 mod 32 is 19, so 3 << 15 >>> 13 is 12 and
        // the left shift overflows to 0, giving 12 slots, the same as the cache.
        encryptedCount = (98304 >>> 109 | 98304 << -109) & ~0;
        decryptCache = new String[decryptCacheSize];
        encryptedValues = new String[encryptedCount];
        // If this throws, class initialization fails and later uses of the class raise
        // NoClassDefFoundError.
        HikariConnectionFactory.initEncryptedValues();
    }

    /**
     * T is erased, so the cast is unchecked and any Throwable, checked or not, leaves as itself;
     * the RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
     * that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links its call site on first use and keeps the outcome in cell 0, then invokes the site's
     * target with the index and seed; a LinkageError during linking is stored as well, so later
     * calls rethrow that same error instead of retrying.
     */
    private static String decryptSite0(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // The arguments passed to site() are lookup, name and type; site() compares the
                // third, the shape from siteType(), with the target's type.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call's symbolic type to be exactly (int, long)String; the
            // String cast and the int and long arguments supply it, and siteType() declares the
            // same shape, so changing only one side throws WrongMethodTypeException.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            // pass rethrows whatever the target threw, including the checked cipher exceptions of
            // a(), without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap handle once and keeps it in cell 1, shared by every decryptSite
     * method; a ReflectiveOperationException is converted by failure into the matching
     * LinkageError and stored instead.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HikariConnectionFactory.class, "", HikariConnectionFactory.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        // When lookup failed this throws the stored LinkageError, which the calling decryptSite
        // method catches and stores in its own cell too.
        return (MethodHandle)callSiteLinkage.get();
    }

    // Binds each call site to the static method named "a", adapted to the requested type.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HikariConnectionFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE2.decode("", (byte)6, 65), HikariConnectionFactory.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception exception) {
            // The requested name and type go into the message with the original exception as
            // cause; because site() invokes this through invokeWithArguments, the RuntimeException
            // reaches decryptSite as a BootstrapMethodError, which is a LinkageError.
            throw new RuntimeException(LinkErrorDecoder.restore("", (byte)6, 69) + name + LinkMessageDecoder.decode("", (byte)6, 65) + type.toString(), exception);
        }
    }

    /**
     * Must match bootstrap's parameters exactly, Lookup, String and MethodType returning Object,
     * since findStatic selects methods by this type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape shared by every site and by the invokeExact calls: an int index and a long seed
     * returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and invocation steps as decryptSite0, using cell 2; supplies the URL's second
     * fragment.
     */
    private static String decryptSite1(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 3; supplies the URL's third fragment, placed before the domain.
     */
    private static String decryptSite2(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4; supplies the driver class name.
     */
    private static String decryptSite3(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 5; supplies the data source class name set in configure.
     */
    private static String decryptSite4(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 6; supplies the property name paired with the server name.
     */
    private static String decryptSite5(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 7; supplies the property name paired with the port text.
     */
    private static String decryptSite6(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 8; supplies the property name paired with the domain.
     */
    private static String decryptSite7(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 9; supplies the property name paired with the path.
     */
    private static String decryptSite8(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 10; supplies the property name paired with the server key.
     */
    private static String decryptSite9(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 11; supplies the first key removed in setPropertyIfEnabled.
     */
    private static String decryptSite10(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 12, the last cell; supplies the second removed key.
     */
    private static String decryptSite11(int keyId, long seedHash) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(HikariConnectionFactory.bootstrapHandle(), MethodHandles.lookup(), "", HikariConnectionFactory.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(keyId, seedHash);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one linking outcome per cell: a value, either a CallSite or the bootstrap
     * MethodHandle, or the LinkageError that took its place.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirteen cells: 0 and 2 through 12 for the twelve decryptSite methods, 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet succeeds only on an empty cell, so when two threads link at once the
            // first stored outcome wins and both return it; a later result never overwrites an
            // earlier one, even an earlier error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every call, so a failed link stays failed for
                // the life of the class.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires a handle taking Lookup first and at least two parameters, invokes it, then
         * passes the result through an identity handle for the class in arguments[2], which casts
         * it to that class; non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below wraps them in BootstrapMethodError, which the decryptSite methods then
                // store as a LinkageError.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested MethodType; a merely convertible type
                // is rejected.
                if (((CallSite)result).getTarget().type().equals(arguments[2])) return result;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Prefers a LinkageError already present as cause; otherwise picks NoSuchFieldError,
         * NoSuchMethodError or IllegalAccessError to match, falling back to
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with the same message and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError linkageError;
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            linkageError = exception instanceof NoSuchFieldException ? new NoSuchFieldError(exception.getMessage()) : (exception instanceof NoSuchMethodException ? new NoSuchMethodError(exception.getMessage()) : (exception instanceof IllegalAccessException ? new IllegalAccessError(exception.getMessage()) : new IncompatibleClassChangeError(exception.getMessage())));
            linkageError.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return linkageError;
        }

        /**
         * Same erasure-based rethrow as the outer rethrow, used after invokeExact so its declared
         * Throwable passes on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
