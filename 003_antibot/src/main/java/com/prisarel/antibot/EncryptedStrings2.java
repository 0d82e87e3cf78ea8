/*
 * Turns a fixed set of Base64 ciphertexts into the public string constants textA through textG
 * while the class initializes. The static initializer derives each constant's index and key with
 * bit rotations and bit reversals. It then allocates the plaintext cache and the ciphertext
 * arrays, fills the ciphertexts, and only after that calls the seven site methods. Each site
 * method lazily links a MutableCallSite through bootstrap, keeps it in its own CallSiteLinkage
 * slot, and invokes the target with an index and a key. The target decrypts that index with a key
 * built through DESKeySpec and stores the plaintext in cache. A linkage failure is stored in its
 * slot and thrown again on every later call.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings2 {

    /**
     * Assigned once in the static initializer, so reading it starts class initialization, which
     * runs the whole decryption path.
     */
    public static final String textA;
    /**
     * Set by initCiphertexts to derive that method's key; a gets its key from its argument instead
     * and never reads this field.
     */
    private static long keySeed;
    private static int ciphertextCount;
    /**
     * An int shift uses only the low five bits of its distance, so this pair is a right rotation
     * by 240 mod 32. The result sizes cache, so every index passed to a must be below it.
     */
    private static int cacheSize = 458752 >>> 240 | 458752 << -240;
    /**
     * Plaintext per index, filled lazily by a; a null entry means the index has not been decrypted
     * yet.
     */
    private static String[] cache;
    /**
     * Base64 text per index, sized by ciphertextCount and filled by initCiphertexts before any
     * site call runs.
     */
    private static String[] ciphertexts;

    /**
     * Index and key inputs for each constant: the calls for textA, textC and textF XOR the key
     * with its mask, and textG's index is ANDed with its mask first.
     */
    private static int textAIndex;
    private static long textAKey;
    private static long textAKeyMask;
    private static int textGIndex;
    private static int textGIndexMask;
    private static long textGKey;
    private static int textDIndex;
    private static long textDKey;
    private static int textBIndex;
    private static long textBKey;
    private static int textCIndex;
    private static long textCKey;
    private static long textCKeyMask;
    private static int textEIndex;
    private static long textEKey;
    private static int textFIndex;
    private static long textFKey;
    private static long textFKeyMask;

    static {
        // Uses the same rotation pattern as cacheSize; the trailing & ~0 masks with all ones and
        // changes nothing.
        ciphertextCount = (-536870912 >>> 125 | -536870912 << -125) & ~0;
        // ~144 + 1 is -144 in two's complement, so this is again a right rotation.
        textAIndex = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        textAKey = Long.reverse(-2804894646763231444L);
        textAKeyMask = Long.reverse(-8070450532247928832L);
        textGIndex = (536870912 >>> 221 | 536870912 << ~221 + 1) & ~0;
        // Integer.reverse(-1) is still -1, so the AND in the textG call leaves textGIndex
        // unchanged.
        textGIndexMask = Integer.reverse(-1);
        textGKey = Long.reverse(5265555885484697388L);
        textDIndex = (256 >>> 167 | 256 << -167) & ~0;
        textDKey = Long.reverse(5265555885484697388L);
        textBIndex = (384 >>> 103 | 384 << -103) & ~0;
        textBKey = Long.reverse(5265555885484697388L);
        textCIndex = Integer.reverse(536870912);
        textCKey = Long.reverse(-2804894646763231444L);
        textCKeyMask = Long.reverse(-8070450532247928832L);
        textEIndex = Integer.reverse(-1610612736);
        textEKey = Long.reverse(5265555885484697388L);
        textFIndex = (3 >>> 31 | 3 << ~31 + 1) & ~0;
        textFKey = Long.reverse(-2804894646763231444L);
        textFKeyMask = Long.reverse(-8070450532247928832L);
        // Both arrays must exist before initCiphertexts writes ciphertexts and before any site
        // call reads or fills cache.
        cache = new String[cacheSize];
        ciphertexts = new String[ciphertextCount];
        // Must run before the first site call, because on a cache miss a decodes
        // ciphertexts[peer].
        initCiphertexts();
        // As the first site call, this also links bootstrapHandle in slot 1, which every later
        // site reuses.
        textA = siteA(textAIndex, textAKey ^ textAKeyMask);
        textG = siteG(textGIndex & textGIndexMask, textGKey);
        textD = siteD(textDIndex, textDKey);
        textB = siteB(textBIndex, textBKey);
        textC = siteC(textCIndex, textCKey ^ textCKeyMask);
        textE = siteE(textEIndex, textEKey);
        textF = siteF(textFIndex, textFKey ^ textFKeyMask);
    }

    /**
     * Acts as an invokedynamic-style bootstrap: it finds a static method of this class, adapts it
     * with asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    EncryptedStrings2.class,
                    new String(new byte[]{
                            (byte) (96 >>> 216 * 1) ^ 97
                    }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChannelStringsE.resolveString("", (byte) 4, 70), EncryptedStrings2.class.getClassLoader())
            ).asType(type));
        } catch (Exception err) {
            // The RuntimeException carries the requested name and type; site then wraps it in
            // BootstrapMethodError because it is not an Error.
            throw new RuntimeException(CipherTextDecoder.decodeString("", (byte) 4, 66) + name + StringDecoder.decryptString("", (byte) 4, 69) + type.toString(), err);
        }
    }

    /**
     * Derives an 8-byte key from keySeed, prepares a decrypting cipher, then stores each index's
     * ciphertext from decoder calls in other classes. Any Throwable leaves unchanged through
     * rethrow, which fails class initialization.
     */
    private static void initCiphertexts() {
        try {
            keySeed = 3811754752417515675L;
            // a removes this same XOR mask from its own argument key.
            long key = keySeed ^ 0x152b2dd25b8f15a4L;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            cipher = Cipher.getInstance(new String(new byte[]{

            }, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{

            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Each step takes the i-th byte from the top: shifting left by 8*i moves it to the
            // high end and >>> 56 drops the rest. For example, key 0x1122334455667788 gives 0x11,
            // 0x22, and so on up to 0x88.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i << 3) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        // Writes entries 0 to 6, so ciphertextCount must be at least 7 or this
                        // throws ArrayIndexOutOfBoundsException.
                        ciphertexts[0] = CipherUtil.decodeString("", (byte) 77, 66);
                        ciphertexts[1] = MethodDescriptorDecoder.resolveString("", (byte) 77, 70);
                        ciphertexts[2] = ChannelStringsE.decryptString("", (byte) 77, 69);
                        ciphertexts[3] = ChallengeStore.decipherString("", (byte) 77, 67);
                        ciphertexts[4] = ChannelStringsG.decryptString("", (byte) 77, 69);
                        ciphertexts[5] = ChallengeStore.resolveString("", (byte) 77, 70);
                        ciphertexts[6] = StringDecoderC.resolveString("", (byte) 77, 70);
                        break;
                    }
                    case 1: {
                        ciphertexts[0] = ChannelStringsE.resolveString("", (byte) 77, 70);
                        ciphertexts[1] = MethodTypeDecoder.decipherString("", (byte) 77, 67);
                        ciphertexts[2] = ChannelStringsA.decipherString("", (byte) 77, 67);
                        ciphertexts[3] = EncodedStringDecoder2.decodeString("", (byte) 77, 66);
                        ciphertexts[4] = ChannelStringsE.decryptString("", (byte) 77, 69);
                        ciphertexts[5] = StringDecoderA.decryptString("", (byte) 77, 69);
                        ciphertexts[6] = ChannelStringsD.unpackString("", (byte) 77, 68);
                        break;
                    }
                    case 2: {
                        ciphertexts[0] = ChannelStringsD.decryptString("", (byte) 77, 69);
                        break;
                    }
                    case 4: {
                        ciphertexts[0] = ChannelStringsB.decryptString("", (byte) 77, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Resolved by name from bootstrap, so the name has to stay "a".
    private static String a(int peer, long likelyKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the XOR with 9 and the mask shared with initCiphertexts, so the cipher sees the
        // caller's key only after both are stripped.
        long key = likelyKey ^ 9L ^ 0x152b2dd25b8f15a4L;
        // Decrypts an index only while its cache entry is null; later calls return the stored
        // string. peer must be a valid index into both cache and ciphertexts.
        if (cache[peer] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{

                }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{

                }, StandardCharsets.UTF_8));
            } catch (Exception err) {
                // A failure to obtain the cipher or the key factory is reported without its
                // original cause.
                throw new RuntimeException(StringDecoder22.resolveString("", (byte) 58, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i << 3) >>> 56);
            }
            // Uses the same byte layout and decrypt mode as initCiphertexts. Bad padding or a
            // wrong key surfaces as one of the checked exceptions declared above, and the site
            // method passes it on unchanged.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted and read as UTF-8; the stored result
            // means this index never rebuilds the cipher again.
            cache[peer] = new String(cipher.doFinal(Base64.getDecoder().decode(ciphertexts[peer])), StandardCharsets.UTF_8);
        }
        return cache[peer];
    }

    /**
     * Throws its argument as T, and at the call site T is inferred as RuntimeException, so checked
     * exceptions escape without a throws clause. The return type exists only so callers can write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 of CallSiteLinkage.cells. The first call links a call site through
     * bootstrapHandle and decryptType; if linking throws a LinkageError, that error is stored
     * instead, so each later call throws the same error.
     */
    private static String siteA(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only into an empty slot, so when two threads race, both go on with
                // whichever entry landed first.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static types to match decryptType exactly, with int and long
            // in and String cast out; widening either argument would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            // pass rethrows unchanged, so checked exceptions from a keep their own type.
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Keeps the handle to bootstrap in slot 1, shared by all seven site methods. failure turns
     * reflective errors into the matching LinkageError, so a missing or inaccessible method is
     * stored and rethrown like any linkage failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's parameters and return type exactly, since findStatic matches on the
     * full method type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The type every call site exposes and every site method invokes: (int, long) to String, the
     * same shape as a.
     */
    private static MethodType decryptType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    public static final String textG;

    /**
     * Same steps as siteA, using slot 2. The slots used by the site methods and bootstrapHandle
     * are distinct and cover 0 to 7, the full size of cells.
     */
    private static String siteG(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    public static final String textD;

    /**
     * Slot 3, with the same linking and error storage as siteA.
     */
    private static String siteD(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    public static final String textB;

    /**
     * Slot 4; the call site it links is separate from the other slots' sites, though all use the
     * same bootstrap handle.
     */
    private static String siteB(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    public static final String textC;

    /**
     * Slot 5; its caller passes an already unmasked key, so this method passes n and seed through
     * unchanged.
     */
    private static String siteC(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    public static final String textE;

    /**
     * Slot 6, linked on the first call during class initialization.
     */
    private static String siteE(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    public static final String textF;

    /**
     * Slot 7, the last index in cells; another site method would need a larger array.
     */
    private static String siteF(int n, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Holds either a linked object or the LinkageError from trying to link it. Slots are only
     * written through compareAndSet from null, so once set, a slot gives every caller the same
     * outcome.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, then checks the result as linkage
         * does: it must be a CallSite whose target type equals the requested type in args[2].
         * Errors pass through, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is; otherwise access, missing-method and missing-field
         * cases become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(err.getMessage());
            }
            // The three exception types are unrelated classes, so at most one of these checks
            // replaces the default.
            if (err instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(err.getMessage());
            }
            // Chains the original cause when there is one, else the reflective exception itself.
            mapped.initCause(err.getCause() == null ? err : err.getCause());
            return mapped;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by the site methods to pass on
         * whatever the target threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
