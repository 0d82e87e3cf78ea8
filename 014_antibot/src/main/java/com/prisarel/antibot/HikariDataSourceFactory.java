/*
 * Builds a Hikari connection pool for a remote database endpoint, taking the driver class, URL
 * pieces, data source class and property keys from encrypted text that is decrypted on demand. The
 * static initializer fills twelve Base64 slots; each accessor then resolves a cached call site in
 * Linkage whose target is the decryptor a, passing it a slot index and a key seed made by XORing
 * two static longs. Decrypted results are cached per slot, so each slot is decrypted at most once
 * per thread race. The static fields must be initialized before any override runs, which class
 * initialization order guarantees.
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
 * Only private constructors exist, so instances come from the three static factories; every
 * instance is tagged DatabaseType.REMOTE.
 */
public class HikariDataSourceFactory extends AbstractConnectionPool {

    /**
     * BASE-mode pool with no caller overrides of the Hikari configuration.
     */
    public static HikariDataSourceFactory createBase(PluginDelegate<?> plugin, ServerEndpoint endpoint) {
        return new HikariDataSourceFactory(plugin, endpoint, null, ConnectionMode.BASE);
    }

    /**
     * Same as the three-argument form with null overrides, so only the defaults and configurePool
     * shape the pool.
     */
    public static HikariDataSourceFactory create(PluginDelegate<?> plugin, ServerEndpoint endpoint) {
        return create(plugin, endpoint, null);
    }

    /**
     * STANDARD-mode pool; configOverrides is handed to the superclass unchanged and may be null.
     */
    public static HikariDataSourceFactory create(PluginDelegate<?> plugin, ServerEndpoint endpoint, Consumer<HikariConfig> configOverrides) {
        return new HikariDataSourceFactory(plugin, endpoint, configOverrides, ConnectionMode.STANDARD);
    }

    private HikariDataSourceFactory(
            PluginDelegate<?> plugin,
            ServerEndpoint endpoint,
            Consumer<HikariConfig> configOverrides,
            ConnectionMode connectionMode
    ) {
        super(
                DatabaseType.REMOTE,
                plugin,
                endpoint,
                configOverrides,
                connectionMode
        );
    }

    @Override
    protected String getDriverClassName() {
        // Slot 0 (urlKeyIndex) decrypted with the XOR of urlKeySeedH and urlKeySeedJ, through
        // call-site cell 0.
        return driverClassString(urlKeyIndex, urlKeySeedH ^ urlKeySeedJ);
    }

    @Override
    protected String buildJdbcUrl(ServerEndpoint endpoint) {
        // Concatenates decrypted slot 1, the server name, slot 2, the port, slot 3 and the host,
        // in that order; moving an endpoint value means moving its neighbouring decrypted segment
        // too.
        return urlPrefix(userLabelIndex, userLabelSeedM ^ intKeyP) + endpoint.getServerName()
                + urlSegmentAfterServer(intKeyR, switchSeedS ^ keyLongV)
                + endpoint.getPort() + urlSegmentAfterPort(intKeyX, portLabelSeedZ ^ portLabelSeedAa)
                + endpoint.getHost();
    }

    @Override
    protected void configurePool(HikariConfig config, ServerEndpoint endpoint) {
        // The class name comes from slot 4; the five properties that follow use slots 5, 6, 7, 8
        // and 9 as keys, with the endpoint's server name, port, host, credential and path as
        // values.
        config.setDataSourceClassName(dataSourceClassName(classNameIndex, classNameSeedAd ^ classNameSeedAg));
        config.addDataSourceProperty(
                serverNameKey(usernameKeyIndex, usernameKeySeedAj ^ usernameKeySeedAk),
                endpoint.getServerName()
        );
        config.addDataSourceProperty(
                portKey(portKeyIndex, portKeySeedAm ^ portKeySeedAn),
                Integer.toString(endpoint.getPort())
        );
        config.addDataSourceProperty(
                hostKey(passwordKeyIndex, passwordKeySeedAp),
                endpoint.getHost()
        );
        config.addDataSourceProperty(
                credentialKey(schemaKeyIndex & schemaKeyMask, schemaKeySeedAw),
                endpoint.getCredential()
        );
        config.addDataSourceProperty(
                pathKey(extraKeyIndex, extraKeySeedAz ^ removeKeySeedBb),
                endpoint.getPath()
        );
    }

    /**
     * Slot counts for the two caches; both come out as twelve, one per index 0 to 11.
     */
    private static int cacheSize;
    private static int encryptedSize;
    /**
     * Plaintext cache filled lazily by a; a null entry means that slot has not been decrypted yet.
     */
    private static String[] stringCache;
    /**
     * Base64 ciphertext per slot, filled once by initStrings and read by a.
     */
    private static String[] encryptedStrings;

    static {
        // 805306368 has bits 28 and 29 set; reversing moves them to bits 3 and 2, giving 12.
        cacheSize = Integer.reverse(805306368);
        encryptedSize = Integer.reverse(805306368);
        stringCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Must run after both arrays exist, since it writes straight into encryptedStrings.
        initStrings();
    }

    /**
     * Fills encryptedStrings once at class load; any failure is rethrown unchecked through
     * sneakyThrow, which fails class initialization.
     */
    private static void initStrings() {
        try {
            stringKeySeed = -6096267816007220270L;
            // The same XOR constant appears in a, so keys built here and there come from one
            // scheme.
            long cipherKeyBytes = stringKeySeed ^ 0x0782FB00C844E1D0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Spreads the long into eight bytes, most significant first: for 0x0102030405060708
            // the loop yields 01, 02, 03 up to 08.
            keyBytes[0] = (byte) (cipherKeyBytes >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKeyBytes << (i * 8) >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at one the loop body runs once with i equal to 0, and the case 0 branch
            // fills slots 0 to 11.
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderAlpha.decodeFirst("", (byte) 101, 65);
                        encryptedStrings[1] = StringDecoderBeta.decodeSecond("", (byte) 101, 66);
                        encryptedStrings[2] = StringDecoderGamma.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[3] = StringDecoderDelta.decodeFirst("", (byte) 101, 65);
                        encryptedStrings[4] = StringDecoderEpsilon.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[5] = StringDecoderZeta.decodeFirst("", (byte) 101, 65);
                        encryptedStrings[6] = StringDecoderEta.decodeFifth("", (byte) 101, 69);
                        encryptedStrings[7] = StringDecoderTheta.decodeFirst("", (byte) 101, 65);
                        encryptedStrings[8] = StringDecoderEpsilon.decodeSixth("", (byte) 101, 70);
                        encryptedStrings[9] = StringDecoderIota.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[10] = StringDecoderGamma.decodeFirst("", (byte) 101, 65);
                        encryptedStrings[11] = StringDecoderKappa.decodeFirst("", (byte) 101, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderLambda.decodeSecond("", (byte) 101, 66);
                        encryptedStrings[1] = StringDecoderMu.decodeSecond("", (byte) 101, 66);
                        encryptedStrings[2] = StringDecoderNu.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[3] = StringDecoderBeta.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[4] = StringDecoderEpsilon.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[5] = StringDecoderNu.decodeSixth("", (byte) 101, 70);
                        encryptedStrings[6] = StringDecoderXi.decodeThird("", (byte) 101, 67);
                        encryptedStrings[7] = StringDecoderEta.decodeThird("", (byte) 101, 67);
                        encryptedStrings[8] = StringDecoderOmicron.decodeSixth("", (byte) 101, 70);
                        encryptedStrings[9] = StringDecoderDelta.decodeFourth("", (byte) 101, 68);
                        encryptedStrings[10] = StringDecoderPi.decodeFirst("", (byte) 101, 65);
                        encryptedStrings[11] = StringDecoderDelta.decodeFourth("", (byte) 101, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderRho.decodeFourth("", (byte) 101, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderEta.decodeSixth("", (byte) 101, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets a checked exception leave a static initializer without being declared or
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Looked up by the name "a" from the call site bootstrap, so the name must stay.
    private static String a(int index, long keySeed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The XOR with 0x19 and the shared constant turns the caller's combined seed into the
        // cipher key.
        long cipherKey = keySeed ^ 0x19L ^ 0x0782FB00C844E1D0L;
        // Decrypts only on a cache miss; two threads racing on a miss both decrypt the same input
        // and store the same string, so the result does not depend on who wins.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException rather than one of the declared checked types.
                throw new RuntimeException(CipherMessages.decode("", (byte) 57, 66));
            }
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as initStrings, producing the eight bytes a
            // DESKeySpec needs; the IV is eight zero bytes.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the slot's Base64 text; the index must be 0 to 11 or the array access
            // throws.
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
            // Decrypted bytes are read as UTF-8 and cached before returning, so later calls skip
            // the cipher entirely.
            stringCache[index] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Seeds are used in XOR pairs at the call sites; only the XOR of each pair reaches a, so two
     * pairs with equal XORs give the same key.
     */
    private static long urlKeySeedH = Long.reverse(5459062867186525909L);
    private static long urlKeySeedJ = Long.reverse(-7493989779944505344L);
    /**
     * Rotating zero by any amount stays zero, giving slot 0.
     */
    private static int urlKeyIndex = ((0 >>> 105) | (0 << (-105))) & ~0;

    /**
     * Slot indices, worked out: reverse(1610612736) is 6, reverse(-2147483648) is 1,
     * reverse(-1610612736) is 5; the rotations below give 7, 9, 4, 8, 10 and 11, so each of slots
     * 0 to 11 is named exactly once across these and intKeyX, intKeyR.
     */
    private static int portKeyIndex = Integer.reverse(1610612736);
    private static int userLabelIndex = Integer.reverse(-2147483648);
    /**
     * Rotating -1 leaves every bit set, so this mask is -1.
     */
    private static int schemaKeyMask = ((-1) >>> 55) | ((-1) << (-55));
    /**
     * The expression is a right rotation by the shift mod 32; 1835008 is 7 shifted left 18, and
     * 114 mod 32 is 18, giving 7.
     */
    private static int passwordKeyIndex = ((1835008 >>> 114) | (1835008 << (-114))) & ~0;
    private static int usernameKeyIndex = Integer.reverse(-1610612736);
    private static int extraKeyIndex = ((1179648 >>> 17) | (1179648 << (-17))) & ~0;
    private static int classNameIndex = ((1024 >>> 168) | (1024 << (-168))) & ~0;
    private static int schemaKeyIndex = ((33554432 >>> 54) | (33554432 << (-54))) & ~0;
    private static int removeKeyIndex = ((41943040 >>> 246) | (41943040 << (-246))) & ~0;
    private static int removeKeyIndex2 = ((88 >>> 195) | (88 << (-195))) & ~0;

    private static long portKeySeedAm = Long.reverse(5459062867186525909L);
    private static long portKeySeedAn = Long.reverse(-7493989779944505344L);
    private static long intKeyP = Long.reverse(-7493989779944505344L);
    private static long portLabelSeedAa = Long.reverse(-7493989779944505344L);
    private static long classNameSeedAd = Long.reverse(5459062867186525909L);
    private static long classNameSeedAg = Long.reverse(-7493989779944505344L);
    /**
     * 805306368 is 3 shifted left 28 and 220 mod 32 is 28, giving slot 3; below, 2 to the 29
     * rotated by 124 mod 32, which is 28, gives slot 2.
     */
    private static int intKeyX = ((805306368 >>> 220) | (805306368 << (-220))) & ~0;
    private static int intKeyR = ((536870912 >>> 124) | (536870912 << (-124))) & ~0;
    private static long switchSeedS = Long.reverse(5459062867186525909L);
    private static long keyLongV = Long.reverse(-7493989779944505344L);
    private static long portLabelSeedZ = Long.reverse(5459062867186525909L);
    private static long userLabelSeedM = Long.reverse(5459062867186525909L);
    /**
     * passwordKeySeedAp and schemaKeySeedAw are passed alone rather than XORed with a partner.
     */
    private static long passwordKeySeedAp = Long.reverse(-3187848417364826411L);
    private static long removeKeySeedBb = Long.reverse(-7493989779944505344L);
    private static long removeKeySeedBe = Long.reverse(5459062867186525909L);
    private static long extraKeySeedAz = Long.reverse(5459062867186525909L);
    private static long removeKeySeedBk = Long.reverse(-7493989779944505344L);
    private static long usernameKeySeedAk = Long.reverse(-7493989779944505344L);
    private static long usernameKeySeedAj = Long.reverse(5459062867186525909L);
    private static long schemaKeySeedAw = Long.reverse(-3187848417364826411L);
    private static long removeKeySeedBf = Long.reverse(-7493989779944505344L);
    private static long removeKeySeedBi = Long.reverse(5459062867186525909L);

    /**
     * Assigned inside initStrings, which runs from the static block above its textual position; by
     * then the declaration here has no initializer to overwrite it.
     */
    private static long stringKeySeed;

    @Override
    protected void applyIdleTimeout(Properties properties, boolean mysql) {
        // The superclass fills properties first, then two keys (slots 10 and 11) are removed;
        // reversing the order would let super put them back.
        super.applyIdleTimeout(properties, mysql);
        properties.remove(firstRemovedKey(removeKeyIndex, removeKeySeedBe ^ removeKeySeedBf));
        properties.remove(secondRemovedKey(removeKeyIndex2, removeKeySeedBi ^ removeKeySeedBk));
    }

    // Call site bootstrap: links each string site to the decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The handle found for a is adapted with asType to the type the caller asked for, so
        // Linkage.site's type check passes for (int, long) to String.
        try {
            return new MutableCallSite(lookup.findStatic(HikariDataSourceFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderMu.decodeFifth("", (byte) 77, 69),
                            HikariDataSourceFactory.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The error message wraps the requested name and type around two decrypted fragments
            // and keeps the lookup failure as its cause.
            throw new RuntimeException(StringDecoderSigma.decodeFifth("", (byte) 77, 69) + name
                    + StringDecoderTau.decodeFourth("", (byte) 77, 68) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original throwable is thrown as is; the
     * RuntimeException return type only lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Every accessor below follows this pattern: look up its own Linkage cell, link it once if
     * empty, then invoke the cached target with the index and seed.
     */
    private static String driverClassString(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Cell 1 is reserved for the bootstrap handle, so string call sites use cells 0
                // and 2 to 12.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell, so every later call rethrows the same
                // error instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which is why the arguments
            // are an int and a long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1; reflective lookup failures are
     * converted to LinkageError by Linkage.failure so the cell can store them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(HikariDataSourceFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: a Lookup, a name and a MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have, matching the parameters of a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; used by applyIdleTimeout with slot 10.
     */
    private static String firstRemovedKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; used by applyIdleTimeout with slot 11.
     */
    private static String secondRemovedKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the first piece of the JDBC URL from slot 1.
     */
    private static String urlPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; the URL piece between server name and port, from slot 2.
     */
    private static String urlSegmentAfterServer(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; the URL piece between port and host, from slot 3.
     */
    private static String urlSegmentAfterPort(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; data source class name from slot 4.
     */
    private static String dataSourceClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cells 8 to 12 serve the five property keys in configurePool, from slots 5, 6, 7, 8 and 9 in
     * turn.
     */
    private static String serverNameKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String portKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String hostKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String credentialKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String pathKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
    private static final class Linkage {
        /**
         * Thirteen cells: one per accessor plus cell 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored in a cell; returning the cell's
         * current content means a thread that lost the race uses the winner's value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the stored value, or rethrows the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2].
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

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * arguments, then passes its result through an identity handle for the class in
         * arguments[2].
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

        /**
         * Reuses a LinkageError cause if present; otherwise maps the exception type to the
         * matching error, defaulting to IncompatibleClassChangeError, and keeps the original as
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
         * Same unchecked-rethrow trick as sneakyThrow, letting invokeExact's Throwable escape from
         * methods that declare nothing.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
