/*
 * Holds an immutable connection description (host, port, name, value, key and optional Properties)
 * and validates it in the private constructor, which both create and parse reach. The split
 * pattern and the error texts come from helpers that each lazily link a call site, cache it in an
 * IndyLinkage slot, and invoke it with an (int, long) pair taken from the static fields. The call
 * sites target a(), which decrypts a Base64 entry of encryptedStrings with a key derived from the
 * long argument and caches the text in decryptedStrings. The static block must finish, including
 * initStrings, before any helper runs.
 */
package com.prisarel.antibot;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("unused")
public class ConnectionInfo2 {
    /**
     * These static values are set in the static block and passed in pairs as the (int, long)
     * arguments of the string helpers; several also serve as bounds and indices in the constructor
     * and parse.
     */
    private static long keySeed;
    private static long counterN;
    private static long blockValueV;
    private static int denyFlag;
    private static int joinChain;
    private static int maskU;
    private static long indexP;
    private static long cipherSeed2;
    private static int flagS;
    private static long keyH;
    private static long flagQ;
    private static int arrayLenX;
    private static int flagY;
    private static int keyTau;
    private static int maskR;
    private static int decodedCache;
    private static long queueChain;
    private static int keyOmega;
    private static int partCount;
    private static int indexI;
    private static long keyKappa;
    private static int keyJ;
    private static int limitZ;
    /**
     * Base64 ciphertext per index, written by initStrings and read by a() for the same index.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int keyD;
    private static long seedB;
    private static long secondFlag;
    /**
     * Every operand is -0, which is 0, so the whole expression is 0; it is the int argument of the
     * host message lookup.
     */
    private static int errorCodeA = -0 >>> 0xD8 << 0 << -0xD8 | -0 >>> 0xD8;

    static {
        seedB = Long.reverse(-8519195382738836986L);
        // Integer.reverse mirrors 0xFFFF0000 into 0x0000FFFF, so this is 65535, the constructor's
        // upper port bound.
        decodedCache = Integer.reverse(-65536);
        keyD = Integer.reverse(Integer.MIN_VALUE);
        cipherSeed2 = Long.reverse(-8519195382738836986L);
        denyFlag = 2097152 >>> 52 | 2097152 << -52;
        secondFlag = Long.reverse(560061466040082950L);
        keyH = Long.reverse(-8214565720323784704L);
        indexI = 786432 >>> 146 | 786432 << -146;
        keyJ = -1 >>> 232 << 0 << -232 | -1 >>> 232;
        keyKappa = Long.reverse(-8519195382738836986L);
        joinChain = Integer.reverse(536870912);
        queueChain = Long.reverse(560061466040082950L);
        counterN = Long.reverse(-8214565720323784704L);
        partCount = 671088640 >>> 155 | 671088640 << -155;
        indexP = Long.reverse(560061466040082950L);
        flagQ = Long.reverse(-8214565720323784704L);
        // Java masks int shift counts to their low five bits: 16384 >>> 14 is 1 and 16384 << 18
        // overflows to 0, so maskR is 1.
        maskR = 16384 >>> 14 | 16384 << -14;
        // Reversing Integer.MIN_VALUE moves its single top bit to bit 0, giving 1; parse reads the
        // port from this index.
        flagS = Integer.reverse(Integer.MIN_VALUE);
        keyTau = 3072 >>> 233 | 3072 << -233;
        maskU = Integer.reverse(-1);
        blockValueV = Long.reverse(-8519195382738836986L);
        keyOmega = 4096 >>> 76 | 4096 << -76;
        // Every operand is 0, so arrayLenX is 0, the index parse reads the host from.
        arrayLenX = -0 >>> 233 << 0 << -233 | -0 >>> 233;
        // Reversing 0xE0000000 gives 7, the length of decryptedStrings.
        flagY = Integer.reverse(-536870912);
        // Shift counts reduce to 13 and 19: 57344 >>> 13 is 7 and 57344 << 19 overflows to 0, so
        // limitZ is 7.
        limitZ = 57344 >>> 237 | 57344 << -237;
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings;
        // reordering these lines would throw a NullPointerException during class initialization.
        decryptedStrings = new String[flagY];
        encryptedStrings = new String[limitZ];
                initStrings();
    }

    /**
     * Finds the static target by name and descriptor, then uses asType to adapt it to the
     * requested type, so the returned MutableCallSite has exactly the type the helpers pass to
     * invokeExact. Any lookup failure is wrapped in a RuntimeException whose message includes
     * nameX and the type text.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String nameX, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ConnectionInfo2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderTwo.unmask(
                            "",
                            (byte) 41,
                            68
                    ), ConnectionInfo2.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.reveal(
                    "",
                    (byte) 41,
                    69
            ) + nameX + StringDecoderTwo.reveal(
                    "",
                    (byte) 41,
                    69
            ) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased and therefore unchecked, so any Throwable, checked ones included, is
     * rethrown as is without a throws clause. Callers write "throw sneakyThrow(t)" so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Runs once from the static block and fills encryptedStrings before any a() call needs it; any
     * failure escapes and stops the class from initializing.
     */
    private static void initStrings() {
        try {
        keySeed = 0x60442DF9F73DA3E0L;
        long seedKeyValue = keySeed;
        seedKeyValue ^= 0x01D0C9194C695FC7L;
        Cipher initCipher = Cipher.
                getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
        SecretKeyFactory initKeyFactory = SecretKeyFactory.
                getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
        // Splits the 64-bit value into eight big-endian bytes; for example 0x0102030405060708
        // gives bytes 01 through 08.
        byte[] initKeyBuffer = new byte[8];
        initKeyBuffer[0] = (byte) ((seedKeyValue >>> 56));
        for (int initByteIndex = 1; initByteIndex < 8; initByteIndex ++) {
            // Shifting left by 8*i drops the higher bytes and >>> 56 keeps the next one: for i = 1
            // the value above yields 0x02.
            initKeyBuffer[initByteIndex] = (byte) ((seedKeyValue << (8 * initByteIndex)) >>> 56);
        }
        SecretKey initSecretKey = initKeyFactory.generateSecret(new DESKeySpec(initKeyBuffer));
        IvParameterSpec initIvParameterSpec = new IvParameterSpec(new byte[8]);
        initCipher.init(Cipher.DECRYPT_MODE, initSecretKey, initIvParameterSpec);
        for (int mainIndex = 0, mainLength = 0x1; mainIndex < mainLength; mainIndex ++) {
        switch (mainIndex){
            case 0x0:{
                // Each slot receives the Base64 text that a() later decrypts for the same index.
                encryptedStrings[0x0] = StringCipher2.unmask(
                        "",
                        (byte) 39,
                        0x44
                );
                encryptedStrings[0x1] = StringDecoderB.reveal(
                        "",
                        (byte) 39,
                        0x45
                );
                encryptedStrings[0x2] = StringDecoderB4.reveal(
                        "",
                        (byte) 39,
                        0x45
                );
                encryptedStrings[0x3] = StringDecoderA3.restore(
                        "",
                        (byte) 39,
                        0x46
                );
                encryptedStrings[0x4] = StringDecoder10.decode(
                        "",
                        (byte) 39,
                        0x41
                );
                encryptedStrings[0x5] = StringDecoderA.restore(
                        "",
                        (byte) 39,
                        0x46
                );
                encryptedStrings[0x6] = StringDecoderG.restore(
                        "",
                        (byte) 39,
                        0x46
                );
                break;
            }
            case 0x1:{
                encryptedStrings[0x0] = StringCipher2.restore(
                        "",
                        (byte) 39,
                        0x46
                );
                encryptedStrings[0x1] = StringDecryptorH.decipher(
                        "",
                        (byte) 39,
                        0x42
                );
                encryptedStrings[0x2] = StringDecoderA3.reveal(
                        "",
                        (byte) 39,
                        0x45
                );
                encryptedStrings[0x3] = StringDecoder11.unscramble(
                        "",
                        (byte) 39,
                        0x43
                );
                encryptedStrings[0x4] = CipherStrings.reveal(
                        "",
                        (byte) 39,
                        0x45
                );
                encryptedStrings[0x5] = StringDecoderA.decipher(
                        "",
                        (byte) 39,
                        0x42
                );
                encryptedStrings[0x6] = StringDecoderEpsilon.reveal(
                        "",
                        (byte) 39,
                        0x45
                );
                break;
            }
            case 0x2:{
                encryptedStrings[0x0] = StringDecoderD.unmask(
                        "",
                        (byte) 39,
                        0x44
                );
                break;
            }
            case 0x4:{
                encryptedStrings[0x0] = StringDecoderTwo.decode(
                        "",
                        (byte) 39,
                        0x41
                );
                break;
            }

        }
}} catch (Throwable t) {
            // Rethrows unchanged instead of wrapping, so the original error becomes the cause of
            // the class's initialization failure.
            throw sneakyThrow(t);
        }}

    // Resolved reflectively by its name "a" from bootstrap(...); the name must stay.
    private static String a(int indexL, long methodKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants before use as key material, so the same
        // index only decrypts correctly with the matching long.
        long internalKey = methodKey;
        internalKey ^= 0x71L;
        internalKey ^= 0x01D0C9194C695FC7L;
        // Decrypts only on the first request for an index. Later calls return the cached text
        // whatever methodKey they pass.
        if (decryptedStrings[indexL] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.
                            getInstance(new String(new byte[]{
                            }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.
                        getInstance(new String(new byte[]{
                        }, StandardCharsets.UTF_8));
            } catch (Exception er) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception, so callers never see a checked one from this step.
                throw new RuntimeException(CaseTextDecoderC.decode(
                        "",
                        (byte) 115,
                        65
                ));
            }
            // Same big-endian byte split as in initStrings; DESKeySpec reads the first eight bytes
            // of this array.
            byte[] key = new byte[8];
            key[0] = (byte) ((internalKey >>> 56));
            for (int i = 1; i < 8; i ++) {
                key[i] = (byte) (((internalKey << (8 * i)) >>> 56));
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64-decodes the entry, decrypts it, and reads the result as UTF-8; a wrong key
            // typically surfaces as BadPaddingException from doFinal.
            decryptedStrings[indexL] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[indexL])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[indexL];
    }

    /**
     * Final fields set once by the constructor; the class has no setters.
     */
    private final String value;
    private final String key;
    private final Properties properties;
    private final String host;
    private final String name;
    private final int port;

    /**
     * Public entry point for direct construction; all validation lives in the private constructor.
     */
    public static ConnectionInfo2 create(String host, int port, String name, String value, String key, Properties properties) {
        return new ConnectionInfo2(host, port, name, value, key, properties);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /**
     * May return null, because the constructor does not check properties.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Checks run in order: host, port, name, value, key. The first failure throws
     * IllegalArgumentException with a message fetched through a call-site helper, so building a
     * message requires a working linkage.
     */
    private ConnectionInfo2(String host, int port, String name, String value, String key, Properties properties) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException(hostEmptyMessage(errorCodeA, seedB));
        }

        // Accepts 1 through 65535. For example, 0 and 70000 are rejected with the port appended to
        // the message, and 65535 passes.
        if (port <= 0 || port > decodedCache) {
            throw new IllegalArgumentException(portRangeMessage(keyD, cipherSeed2) + port);
        }

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException(nameEmptyMessage(denyFlag, secondFlag ^ keyH));
        }

        if (value == null) {
            throw new IllegalArgumentException(valueNullMessage(indexI & keyJ, keyKappa));
        }

        if (key == null) {
            throw new IllegalArgumentException(keyNullMessage(joinChain, queueChain ^ counterN));
        }

        this.host = host;
        this.port = port;
        this.name = name;
        this.value = value;
        this.key = key;
        // The properties argument is stored without a null check.
        this.properties = properties;
    }

    /**
     * Uses slot 2; the message it returns is completed by parse with the text that failed to
     * parse.
     */
    private static String portErrorPrefix(int keyXi, long secondMethodKey) {

        // Links the call site only on the first call. Racing threads may each build one, but keep
        // publishes only the first.
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        2,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                // A failed link is stored too, so every later call rethrows the same LinkageError
                // instead of retrying.
                linkage = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String, which the String cast and
            // the argument types provide.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(keyXi, secondMethodKey);
        } catch (Throwable cause) {
            // Any failure from the target, checked or not, propagates unchanged.
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * The (int, long)String type requested from bootstrap; site() checks the linked target against
     * it.
     */
    private static MethodType stringSiteType() {
        Class[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Matches bootstrap's signature (Lookup, String, MethodType)Object, which findStatic needs in
     * order to resolve it.
     */
    private static MethodType bootstrapType() {
        Class[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.
                methodType(Object.class, parameterTypes);
    }

    /**
     * Shares slot 1 with every helper, so the bootstrap method is resolved once and reused for all
     * call sites.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        1,
                        MethodHandles.lookup().
                                findStatic(ConnectionInfo2.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                // Converts reflective exceptions to the matching LinkageError so the slot can
                // store and rethrow them through get().
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Splits configI on the pattern from splitRegex; the first part is the host and the second, if
     * present, is the port. The other arguments go to create unchanged. A null configI throws
     * NullPointerException.
     */
    public static ConnectionInfo2 parse(String configI, String configJ, String configK, String configL, Properties configM, int configN) {
        String[] parts = configI.split(splitRegex(partCount, flagQ ^ indexP));
        int parsedPort;
        try {
            // maskR and flagS are both 1. With two or more parts, parts[1] is parsed; with a
            // single part, configN is the default port.
            parsedPort = parts.length > maskR ? Integer.parseInt(parts[flagS]) : configN;
        } catch (NumberFormatException ex) {
            // keyOmega is 1, so the message ends with the part that failed to parse.
            throw new IllegalArgumentException(portErrorPrefix(keyTau & maskU, blockValueV) + parts[keyOmega]);
        }
        // When split returns an empty array, which happens if configI contains only separators,
        // the whole configI is used as the host.
        return create(
                parts.length > 0 ? parts[arrayLenX] : configI,
                parsedPort,
                configJ,
                configK,
                configL,
                configM
        );
    }

    /**
     * Uses slot 0 and returns the regular expression that parse splits on.
     */
    private static String splitRegex(int indexE, long methodSeed) {

        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        0,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(indexE, methodSeed);
        } catch (Throwable cause) {
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * Uses slot 4 and returns the message used when key is null.
     */
    private static String keyNullMessage(int indexM, long decryptionSeed) {
        IndyLinkage linkage = IndyLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        4,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(indexM, decryptionSeed);
        } catch (Throwable cause) {
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * Uses slot 6; the constructor appends the rejected port to this text.
     */
    private static String portRangeMessage(int methodRange, long decryptKey) {

        IndyLinkage linkage = IndyLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        6,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(methodRange, decryptKey);
        } catch (Throwable cause) {
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * Uses slot 3 and returns the message used when value is null.
     */
    private static String valueNullMessage(int keyGamma, long encKey) {

        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        3,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(keyGamma, encKey);
        } catch (Throwable cause) {
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * Uses slot 5 and returns the message used when name is null or empty.
     */
    private static String nameEmptyMessage(int methodX, long secret) {

        IndyLinkage linkage = IndyLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        5,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(methodX, secret);
        } catch (Throwable cause) {
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * Uses slot 7 and returns the message used when host is null or empty.
     */
    private static String hostEmptyMessage(int methodOne, long methodTwo) {

        IndyLinkage linkage = IndyLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(
                        7,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                        stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(methodOne, methodTwo);
        } catch (Throwable cause) {
            throw IndyLinkage.pass(cause);
        }
    }

    /**
     * Internal state cell for call-site linkage. One instance per bootstrap slot; the cell is
     * written once (with either a resolved call site or a {@link LinkageError}) and read for
     * the remainder of the class's lifetime.
     */
    private static final class IndyLinkage {
        /**
         * Eight slots numbered 0 to 7: slot 1 holds the bootstrap MethodHandle and the other slots
         * hold the call sites of the string helpers.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes an empty slot, so the first result wins; reading the slot back
         * gives every caller that same instance.
         */
        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a stored linkage failure on every access rather than returning null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return value;
        }

        /** Wraps a bootstrap call, normalizing failures to an unchecked error. */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments holds the Lookup, the name and the MethodType, so arguments[2] is the
                // type the call site must have.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type, because
                // invokeExact in the helpers would fail otherwise.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through as is; only other throwables are wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /** Wraps a condy bootstrap call, normalizing failures to an unchecked error. */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /** Maps a reflective resolution failure to the corresponding linkage error. */
        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned directly. Otherwise IncompatibleClassChangeError is
            // the default, replaced by the more specific error when the exception type matches.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Keeps the deepest information available as the cause: the exception's own cause when
            // it has one, otherwise the exception itself.
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow; helpers use "throw pass(cause)" so the checked
         * exceptions declared by invokeExact need no handling.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
