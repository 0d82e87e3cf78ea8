/*
 * Netty packet handler that starts a per-connection verification flow and logs connection errors.
 * On activation it wraps the channel in a ProxyConnection and installs an AntiBotHandler2 listener
 * built from the verifier's public key. On deactivation it clears the listener and resets the
 * verifier. Log texts are kept as Base64 ciphertexts loaded by the static initializer. Each
 * decryptSite method links a call site through the bootstrap method and invokes it with an (index,
 * key) pair to get the plaintext. Linkage keeps each linked site or its failure in a fixed cell,
 * so every later call reuses the first stored result.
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

public class AntiBotHandler extends AbstractPacketHandler {

    /**
     * Supplies the public key for each new listener and is reset when the channel goes inactive.
     */
    private final ConnectionVerifier sessionManager;
    /**
     * The form x >>> n | x << -n rotates x right by n mod 32, and & ~0 changes nothing, so with x
     * = 0 this index is 0.
     */
    private static int timeoutTextIndex = (0 >>> 205 | 0 << ~205 + 1) & ~0;
    private static long debugPrefixKeyMask;
    private static long errorSuffixKey;
    private static long debugPrefixKey;
    private static int errorMessageIndex;
    private static int debugSuffixIndex;
    private static int debugMessageIndexMask;
    private static long debugSuffixKey;
    private static long timeoutTextKey = Long.reverse(2399442825580261078L);
    private static int debugPrefixIndex;
    private static int errorListenerIndex;
    private static int debugListenerIndex;
    private static int errorSuffixIndex;
    private static long errorMessageKeyMask;
    private static int encryptedCount;
    private static int errorSuffixIndexMask;
    private static long errorListenerKey;
    private static int decryptedCount;
    /**
     * Set inside loadEncryptedStrings and XORed with a fixed constant to form the key bytes for
     * the ciphertext table.
     */
    private static long stringSeed;
    private static long errorPrefixKey;
    private static long errorMessageKey;
    private static long debugSuffixKeyMask;
    private static long debugListenerKey;
    private static int debugMessageIndex;
    /**
     * Base64 ciphertexts filled by loadEncryptedStrings; slot i pairs with decryptedStrings[i].
     */
    private static String[] encryptedStrings;
    /**
     * Rotate form again: 536870912 is 2^29, so rotating right by 29 gives index 1.
     */
    private static int errorPrefixIndex = (536870912 >>> 29 | 536870912 << -29) & ~0;
    private static long debugMessageKey;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that string has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;

    static {
        // Several keys and indices below are stored split into a value and a mask and are
        // recombined by XOR or AND at the calls in handleException, so a value and its mask only
        // work as a pair.
        errorPrefixKey = Long.reverse(2399442825580261078L);
        errorMessageIndex = 1 >>> 191 | 1 << -191;
        errorMessageKey = Long.reverse(-4373971013984964906L);
        errorMessageKeyMask = Long.reverse(-2161727821137838080L);
        errorListenerIndex = 393216 >>> 177 | 393216 << -177;
        errorListenerKey = Long.reverse(2399442825580261078L);
        errorSuffixIndex = 1048576 >>> 210 | 1048576 << -210;
        errorSuffixIndexMask = (-1 >>> 204 | -1 << ~204 + 1) & ~0;
        errorSuffixKey = Long.reverse(2399442825580261078L);
        debugPrefixIndex = Integer.reverse(-1610612736);
        debugPrefixKey = Long.reverse(-4373971013984964906L);
        debugPrefixKeyMask = Long.reverse(-2161727821137838080L);
        debugMessageIndex = Integer.reverse(1610612736);
        debugMessageIndexMask = Integer.reverse(-1);
        debugMessageKey = Long.reverse(2399442825580261078L);
        debugListenerIndex = Integer.reverse(-536870912);
        debugListenerKey = Long.reverse(2399442825580261078L);
        debugSuffixIndex = (4194304 >>> 147 | 4194304 << ~147 + 1) & ~0;
        debugSuffixKey = Long.reverse(-4373971013984964906L);
        debugSuffixKeyMask = Long.reverse(-2161727821137838080L);
        // Rotating 0x90000000 right by 252 mod 32 = 28 gives 9, and reversing its bits moves bits
        // 31 and 28 to bits 0 and 3, also 9; both arrays get nine slots, matching the nine entries
        // loadEncryptedStrings writes.
        decryptedCount = (-1879048192 >>> 252 | -1879048192 << ~252 + 1) & ~0;
        encryptedCount = Integer.reverse(-1879048192);
        // Both arrays must exist before loadEncryptedStrings runs, since it writes into
        // encryptedStrings by index.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext context) {
        // Clearing the listener means a later channelActive on this handler sees null and builds a
        // fresh session and listener.
        setListener(null);
        sessionManager.reset();
    }

    public ConnectionVerifier getSessionManager() {
        return sessionManager;
    }

    @Override
    public void handleException(ChannelHandlerContext context, Throwable cause) {
        // Read once so every branch uses one value; it gates only the timeout and IOException
        // messages.
        boolean codeBaseA = Logger3.codeBaseA();
        if (cause instanceof ReadTimeoutException) {
            if (codeBaseA) {
                // The timeout message is a single fixed text, fetched through the call site in
                // cell 0.
                Logger3.aliasPrefixIndex(decryptSite0(timeoutTextIndex, timeoutTextKey));
            }

        } else if (cause instanceof IOException) {
            if (codeBaseA) {
                // Joins four decrypted fragments around the exception's simple class name, its
                // message and the current listener's class name; keys and indices are first
                // recombined with their masks.
                Logger3.aliasPrefixIndex(decryptSite5(debugPrefixIndex, debugPrefixKey ^ debugPrefixKeyMask) + cause.getClass().getSimpleName() + decryptSite6(debugMessageIndex & debugMessageIndexMask, debugMessageKey) + cause.getMessage() + decryptSite7(debugListenerIndex, debugListenerKey) + this.getListener().getClass().getName() + decryptSite8(debugSuffixIndex, debugSuffixKey ^ debugSuffixKeyMask));
            }

        } else {
            // Unlike the branches above, this path logs whatever the flag says and passes the
            // cause along, using the sites in cells 2 to 5.
            Logger3.decryptCache(decryptSite1(errorPrefixIndex, errorPrefixKey) + cause.getClass().getSimpleName() + decryptSite2(errorMessageIndex, errorMessageKey ^ errorMessageKeyMask) + cause.getMessage() + decryptSite3(errorListenerIndex, errorListenerKey) + this.getListener().getClass().getName() + decryptSite4(errorSuffixIndex & errorSuffixIndexMask, errorSuffixKey), cause);
        }
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext context) {
        // Guard so a repeated activation keeps the existing session and listener; the session is
        // created before the listener, which receives this handler.
        if (listener == null) {
            session = new ProxyConnection(context.channel());
            setListener(new AntiBotHandler2(sessionManager.getPublicKey(), this));
        }
    }

    public AntiBotHandler(ConnectionVerifier sessionManager) {
        this.sessionManager = sessionManager;
    }

    // Bootstrap that links a call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static decryptor by name and descriptor, then adapts it with asType to the
        // requested site type, so that invokeExact with (int, long) matches; any failure becomes a
        // RuntimeException whose message carries the site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoder2.decryptA("",
                    (byte) 57, 65), AntiBotHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(SiteErrorDecoder.decryptE("",
                    (byte) 57, 69) + name + SiteTypeDecoder.decryptC("", (byte) 57, 67) + type.toString(),
                    e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            // The seed is fixed here and XORed with a constant; the eight key bytes are the seed's
            // bytes, most significant first.
            stringSeed = 7742894742183162563L;
            long seed = stringSeed ^ 0x1749522b65b37e8eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the i higher bytes and >>> 56 keeps the next one, so
                // for i = 1 keyBytes[1] holds bits 55 to 48 of the seed.
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte zero IV, the same setup that
            // a uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // With passes set to 1 the loop runs once and takes case 0, which fills all nine slots
            // from the decoder classes.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = ProtocolStrings.decryptD("", (byte) 53, 68);
                        encryptedStrings[1] = StringDecoderEta.decryptA("", (byte) 53, 65);
                        encryptedStrings[2] = MessageDecoder2.decryptC("", (byte) 53, 67);
                        encryptedStrings[3] = ActionTextDecoder.decryptC("", (byte) 53, 67);
                        encryptedStrings[4] = CipherStringsD.decryptD("", (byte) 53, 68);
                        encryptedStrings[5] = StringDecoder15.decryptD("", (byte) 53, 68);
                        encryptedStrings[6] = StringDecoderC.decryptE("", (byte) 53, 69);
                        encryptedStrings[7] = ButtonStrings.decryptC("", (byte) 53, 67);
                        encryptedStrings[8] = StringDecryptor4.decryptA("", (byte) 53, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder12.decryptC("", (byte) 53, 67);
                        encryptedStrings[1] = StringDecoderC.decryptA("", (byte) 53, 65);
                        encryptedStrings[2] = ChunkStringDecoder.decryptB("", (byte) 53, 66);
                        encryptedStrings[3] = StringDecoderEta.decryptA("", (byte) 53, 65);
                        encryptedStrings[4] = ButtonStrings.decryptB("", (byte) 53, 66);
                        encryptedStrings[5] = StringDecoder14.decryptC("", (byte) 53, 67);
                        encryptedStrings[6] = ErrorStrings.decryptC("", (byte) 53, 67);
                        encryptedStrings[7] = StringDecoder15.decryptE("", (byte) 53, 69);
                        encryptedStrings[8] = StringDecoderA.decryptB("", (byte) 53, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStringsD.decryptD("", (byte) 53, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptorD.decryptD("", (byte) 53, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, so class initialisation
            // fails with it and the class cannot be used.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x47 and with the same constant as the table seed, so key
        // k yields seed k ^ 0x47 ^ 0x1749522b65b37e8e; the key only matters on the first call for
        // each index.
        long seed = key ^ 0x47L ^ 0x1749522b65b37e8eL;
        // Once a slot is filled, later calls return it without decrypting again, whatever key they
        // pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported as an unchecked
                // error with its own message, without the original exception attached.
                throw new RuntimeException(StringDecoderD.decryptE("",
                        (byte) 2, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8
            // before caching them.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * T is erased, so the cast is never checked and checked exceptions escape undeclared; the
     * RuntimeException return type only lets callers write throw rethrow(x), and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int index, long key) {
        // Cell 0 holds this site and cell 1 holds the bootstrap handle, so the other sites use
        // cells 2 to 9. The first call links the site, and a LinkageError is stored as well, so
        // every later call rethrows that same error instead of linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the bootstrap's asType and
            // the type check in Linkage.site ensure; a throwable from decryption passes through
            // unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, the static method of this class with the (Lookup, String, MethodType)Object
     * signature; reflective failures are turned into the matching LinkageError and cached just
     * like a successful handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature the bootstrap method must have for the lookup in bootstrapHandle to find it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type shared by every decrypt site: (int index, long key) returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptSite0, in cell 2; each site has its own cell, so sites link
     * independently of each other.
     */
    private static String decryptSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Last site, in cell 9, the highest index the ten-cell array allows.
     */
    private static String decryptSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, stored once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Ten cells: 0 and 2 to 9 for the nine decrypt sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * Only one of value and error is set; get checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race the first stored
         * Linkage wins and every caller gets that one back, even if its own attempt turned out
         * differently.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the site name and the requested MethodType; the result
         * must be a CallSite whose target already has exactly that type, otherwise a
         * ClassCastException or WrongMethodTypeException is raised and then wrapped.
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
         * Requires a bootstrap that takes at least two parameters with a Lookup first, invokes it,
         * and casts the result through an identity handle on the class given as arguments[2].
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
         * Maps a reflective exception to the closest LinkageError subtype; a cause that is already
         * a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // These checks run in order and each replaces the default
            // IncompatibleClassChangeError, so a NoSuchMethodException, for example, ends up as a
            // NoSuchMethodError.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the decrypt sites so that
         * decryption errors surface unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
