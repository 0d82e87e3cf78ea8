/*
 * Handles a Netty channel's lifecycle for one client connection: on activation it opens a
 * channel-backed message sink and starts a login verifier session, and on deactivation it clears
 * the session and resets the shared connector. Channel errors are logged by kind: read timeouts
 * and I/O failures at debug level, anything else at error level with the throwable. Each log text
 * is built from constant fragments that are fetched through nine lazily linked call sites. Each
 * site resolves, through a bootstrap method, a static method that DES-decrypts a Base64 constant
 * once and caches it. Link results, including failures, are stored once per slot in a shared
 * atomic array, so concurrent callers all see the same outcome.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Netty handler that ties the channel to a session from AbstractSessionHandler and to one
 * AntiBotConnector supplied at construction.
 */
public class AntiBotChannelHandler extends AbstractSessionHandler {

    // Looked up by its name "a" from bootstrap; decrypts and caches one string constant.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two fixed masks, so the same index needs the matching
        // key long to get the right plaintext.
        long desKey = ((key ^ 78L) ^ 0xe935ac25d1a42650L);
        // Each slot is decrypted only once; later calls return the cached string without touching
        // the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is turned into an unchecked exception, so
                // callers never handle the lookup exceptions separately.
                throw new RuntimeException(StringDecoderI.reveal("", (byte) 18, 70));
            }

            byte[] keyBytes = new byte[8];
            // The key long is unpacked big-endian: byte 0 is its top eight bits.
            keyBytes[0] = (byte)((int)(desKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Shifting left by i*8 drops the i higher bytes, and the unsigned shift right by
                // 56 keeps the next one; for i = 1 this gives the second-highest byte.
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so decryption depends
            // only on the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's ciphertext is Base64-decoded, decrypted and read as UTF-8; a wrong key
            // surfaces as BadPaddingException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * The key fields below are only read as call-site arguments in onError, where some are
     * combined by AND or XOR before being passed.
     */
    private static long keyLong0;
    private static int keyInt1;
    private static int keyIntA3;
    private static long keyLong8;
    private static int keyInt2;
    private static long keyLongA1;
    private static long keyLongB1;
    private static long keyLong5;
    private static long keyLongA2;
    private static long keyLongB2;
    private static int keyIntB3;
    private static long keyLong3;
    private static int keyInt4;
    private static long keyLongA4;
    private static long keyLongB4;
    private static int keyInt5;
    private static String[] decryptedStrings;
    private static long keyLong6;
    private static long keyLong7;
    private static int keyIntA6;
    private static String[] encryptedStrings;
    private static int keyIntB6;
    /**
     * This initializer comes before the static block in the source, so it runs first in class
     * initialization.
     */
    private static int keyInt0 = Integer.reverse(0);
    private static int keyInt7;
    private static int keyInt8;
    private static int decryptedCount;
    private static int encryptedCount;

    static {
        keyLong0 = Long.reverse(1144633350581752272L);
        keyInt1 = Integer.reverse(Integer.MIN_VALUE);
        keyLongA1 = Long.reverse(9070968694753825232L);
        keyLongB1 = Long.reverse(8214565720323784704L);
        // Java takes int shift distances mod 32 (long ones mod 64), so these shift pairs rotate
        // the constant rather than clearing it.
        keyInt2 = (8192 >>> 172 | 8192 << -172) & ~0;
        keyLongA2 = Long.reverse(9070968694753825232L);
        keyLongB2 = Long.reverse(8214565720323784704L);
        keyIntA3 = 393216 >>> 209 | 393216 << ~209 + 1;
        keyIntB3 = Integer.reverse(-1);
        keyLong3 = Long.reverse(1144633350581752272L);
        keyInt4 = (8 >>> 65 | 8 << -65) & ~0;
        keyLongA4 = Long.reverse(9070968694753825232L);
        keyLongB4 = Long.reverse(8214565720323784704L);
        keyInt5 = (41943040 >>> 119 | 41943040 << ~119 + 1) & ~0;
        keyLong5 = Long.reverse(1144633350581752272L);
        keyIntA6 = 50331648 >>> 215 | 50331648 << ~215 + 1;
        keyIntB6 = Integer.reverse(-1);
        keyLong6 = Long.reverse(1144633350581752272L);
        keyInt7 = 896 >>> 103 | 896 << ~103 + 1;
        keyLong7 = Long.reverse(1144633350581752272L);
        keyInt8 = Integer.reverse(268435456);
        keyLong8 = Long.reverse(1144633350581752272L);
        decryptedCount = Integer.reverse(-1879048192);
        // Shifts of 32 and -32 both reduce to 0, so this is 9 | 9 = 9, matching the nine slots
        // filled below.
        encryptedCount = 9 >>> 32 | 9 << -32;
        // Both arrays must exist before initEncryptedStrings writes into them, which is why this
        // order is required.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Set once in the constructor and shared by the login verifier created on activation.
     */
    private final AntiBotConnector connector;
    /**
     * With no initializer of its own, this field keeps the value assigned during the static block.
     */
    private static long desKeySeed;

    public AntiBotConnector getConnector() {
        return connector;
    }

    @Override
    public void onError(ChannelHandlerContext ctx, Throwable ex) {
        // The debug flag is read once so the two debug branches skip building messages when
        // debugging is off.
        boolean debug = Logger2.isDebug();
        // Read timeouts are expected on idle channels and are only noted at debug level, with no
        // details.
        if (ex instanceof ReadTimeoutException) {
            if (debug) {
                Logger2.debug(decryptSite0(keyInt0, keyLong0));
            }
        } else if (ex instanceof IOException) {
            if (debug) {
                // The message interleaves fetched fragments with the exception type, its message
                // and the session's class name.
                Logger2.debug(decryptSite5(keyInt5, keyLong5) + ex.getClass().getSimpleName() +
                        decryptSite6(keyIntA6 & keyIntB6, keyLong6) + ex.getMessage() + decryptSite7(keyInt7, keyLong7) +
                        getSession().getClass().getName() + decryptSite8(keyInt8, keyLong8));
            }
        } else {
            // Unexpected errors are always logged, with the throwable attached so its stack trace
            // is kept.
            Logger2.error(decryptSite1(keyInt1, keyLongA1 ^ keyLongB1) + ex.getClass().getSimpleName() +
                    decryptSite2(keyInt2, keyLongA2 ^ keyLongB2) + ex.getMessage() + decryptSite3(keyIntA3 & keyIntB3, keyLong3) +
                    getSession().getClass().getName() + decryptSite4(keyInt4, keyLongA4 ^ keyLongB4), ex);
        }
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext ctx) {
        // The guard keeps a second activation from replacing a session that already exists.
        if (session == null) {
            // The sink is set before the verifier is built, because the verifier receives this
            // handler.
            messageSink = new ChannelSession(ctx.channel());
            setSession(new LoginVerifier(connector.getPublicKey(), this));
        }
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext ctx) {
        // Clearing the session first ensures nothing is left attached to this handler before the
        // connector is reset.
        setSession(null);
        connector.reset();
    }

    public AntiBotChannelHandler(AntiBotConnector connector) {
        this.connector = connector;
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = 831405354975840190L;
            long desKey = desKeySeed ^ 0xe935ac25d1a42650L;

            // This decrypt cipher is keyed with the same big-endian byte layout as in method a.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs once with part 0, so the nine slots are filled by the first case.
            for(int part = 0; part < 1; ++part) {
                switch(part) {
                case 0:
                    encryptedStrings[0] = StringDecoderC2.decode("", (byte) 41, 65);
                    encryptedStrings[1] = StringDecoderI.decipher("", (byte) 41, 67);
                    encryptedStrings[2] = StringDecoderF.decode("", (byte) 41, 65);
                    encryptedStrings[3] = StringDecoderA.decrypt("", (byte) 41, 66);
                    encryptedStrings[4] = StringDecoderD.resolve("", (byte) 41, 69);
                    encryptedStrings[5] = StringDecryptorF.reveal("", (byte) 41, 70);
                    encryptedStrings[6] = StringDecoderD2.resolve("", (byte) 41, 69);
                    encryptedStrings[7] = StringDecoderF.decode("", (byte) 41, 65);
                    encryptedStrings[8] = StringDecryptorB.decode("", (byte) 41, 65);
                    break;
                case 1:
                    encryptedStrings[0] = StringCipher.reveal("", (byte) 41, 70);
                    encryptedStrings[1] = StringDecoderG.unscramble("", (byte) 41, 68);
                    encryptedStrings[2] = ErrorMessages.decipher("", (byte) 41, 67);
                    encryptedStrings[3] = ErrorMessages.resolve("", (byte) 41, 69);
                    encryptedStrings[4] = StringTable.decipher("", (byte) 41, 67);
                    encryptedStrings[5] = TextDecoder.resolve("", (byte) 41, 69);
                    encryptedStrings[6] = StringDecoderD2.reveal("", (byte) 41, 70);
                    encryptedStrings[7] = ErrorMessageDecoder.reveal("", (byte) 41, 70);
                    encryptedStrings[8] = StringDecryptorP.decrypt("", (byte) 41, 66);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderI.reveal("", (byte) 41, 70);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderG.decipher("", (byte) 41, 67);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable leaves as-is through the generic rethrow, so class initialization
            // fails with the original problem.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so checked exceptions pass through undeclared; returning
     * RuntimeException lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        CallSiteCache linked;
        // Slot 0 of the cell array belongs to this site; the first caller links it, and a
        // LinkageError is cached so later calls fail the same way.
        if ((linked = CallSiteCache.cells.get(0)) == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String type; the cast fixes the return type,
            // and bootstrap adapts the target to match.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked;
        // Slot 1 caches the bootstrap method handle that every decryptSite method shares.
        if ((linked = CallSiteCache.cells.get(1)) == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotChannelHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // cached like other link errors.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are Lookup, name and MethodType, the usual bootstrap shape, and match the
        // arguments CallSiteCache.site passes.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        // Every site has the type (int, long) String, which site checks against the target before
        // accepting it.
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        CallSiteCache linked;
        // This site and the following ones repeat decryptSite0, each with its own slot from 2 to
        // 9, so each one links independently.
        if ((linked = CallSiteCache.cells.get(2)) == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(3)) == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(4)) == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(5)) == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(6)) == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(7)) == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(8)) == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static String decryptSite8(int index, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(9)) == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.sneakyThrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is adapted with asType to the requested site type and wrapped in a
            // MutableCallSite, which satisfies the checks in site.
            return new MutableCallSite(lookup.findStatic(AntiBotChannelHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.reveal("", (byte) 101, 70), AntiBotChannelHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the site name and type to identify which link failed,
            // and the cause is kept.
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 101, 65) + name + StringCipher.resolve("", (byte) 101, 69) + type.toString(), e);
        }
    }

    // Holds the linked value or linkage error of each call site slot.
    private static final class CallSiteCache {
        /**
         * Exactly one of value or error is meaningful, since get throws the error whenever it is
         * set.
         */
        final Object value;
        final LinkageError error;
        /**
         * Ten slots: 0 and 2 through 9 for the decrypt sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                // The same cached LinkageError instance is rethrown on every call, so a failed
                // link never retries.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made;
                // The arguments are lookup, name and type, so arguments[2] is the expected
                // MethodType that the target must equal exactly.
                if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable becomes a
                // BootstrapMethodError with it as the cause.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Only a bootstrap taking at least two parameters with a Lookup first is accepted;
                // identity on arguments[2] then casts the result to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty slot, and the read after it returns the
            // winner, so racing threads agree on one result.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is reused, so it is not wrapped twice.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                // These exception types do not overlap, so at most one replaces the default
                // IncompatibleClassChangeError.
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the original cause when there is one, otherwise the
                // reflective exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }
    }
}
