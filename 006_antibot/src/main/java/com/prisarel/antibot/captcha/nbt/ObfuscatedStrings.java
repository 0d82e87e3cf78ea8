/*
 * Supplies a text value for the captcha NBT output by decrypting one stored Base64 string on
 * demand and caching the result. The static initializer sizes both arrays to one slot and fills
 * the encrypted slot through initStrings, so it must finish before any lookup. getText goes
 * through a lazily linked MutableCallSite whose target is a static decryptor, passing index 0 and
 * a fixed seed. The nested CallLinkage keeps the call site and its bootstrap handle in two atomic
 * cells, and remembers a linkage failure so later calls rethrow it. write, getType and isEnabled
 * report fixed values held in static fields.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderN;

import java.io.DataOutputStream;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static, so every instance returns the same text, type and enabled flag.
 */
final class ObfuscatedStrings extends RandomSource {
    private static long keySeed; // Seed of the DES key derived in initStrings
    /**
     * Integer.reverse(0) is 0, so getText passes index 0.
     */
    private static int siteSeedInt = Integer.reverse(0); // String index passed to the call site, masked by siteMask
    private static long siteSeedLong; // Key seed passed to the call site
    private static int encryptedCount; // Length of encryptedStrings4
    private static int enabledFlag; // Non-zero when isEnabled() returns true
    /**
     * Integer.reverse(-1) is -1 with all bits set, so the mask leaves siteSeedInt unchanged.
     */
    private static int siteMask = Integer.reverse(-1); // ANDed with siteSeedInt when calling the call site
    private static String[] encryptedStrings4; // Encrypted values, Base64 encoded
    private static int cacheSize; // Length of decryptedCache
    private static int offsetValue; // Value returned by getType()
    private static String[] decryptedCache; // Cache for decrypted values

    static {
        siteSeedLong = Long.reverse(6004937577836209826L);
        offsetValue = 0 >>> 253 | 0 << (~253 + 1); // Set offsetValue to zero
        // Int shift distances are taken mod 32: 205 mod 32 = 13, so 8192 >>> 13 = 1; -205 mod 32 =
        // 19, and 8192 << 19 = 2^32, which overflows to 0; 1 | 0 gives 1.
        enabledFlag = 8192 >>> 205 | 8192 << (~205 + 1); // Set enabledFlag to non-zero
        // 62 mod 32 = 30, so 2^30 >>> 30 = 1; -62 mod 32 = 2, and 2^30 << 2 overflows to 0.
        cacheSize = 1073741824 >>> 62 | 1073741824 << (~62 + 1); // cacheSize is 1

        // encryptedCount is 1
        encryptedCount = 65536 >>> 144 | 65536 << (~144 + 1);

        // Initialize the decrypted strings cache
        decryptedCache = new String[cacheSize];

        // Both arrays have length 1, so a() accepts only index 0; any other index throws
        // ArrayIndexOutOfBoundsException.
        encryptedStrings4 = new String[encryptedCount];
        // Runs after encryptedStrings4 is allocated, because it writes slot 0.
        initStrings();
    }

    private static void initStrings() {
        try {

            keySeed = 5000766464065252072L;

            // The key material is the seed XORed with a fixed mask; a() applies the same mask.
            long key = keySeed ^ 0xED5246CC6FDF5284L;

            // Init cipher in decrypt mode
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Bytes are taken most significant first: for b = 1, shifting left 8 drops the top
            // byte and >>> 56 keeps the next one, so keyBytes holds the long in big-endian order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte) (key << b * 8 >>> 56);
            }
            // The IV is a zero-filled 8-byte array, matching the one built in a().
            byte[] iv = new byte[8];
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(iv));

            // arg bounds the loop to a single pass.
            int arg = 1;
            for (int i = 0; i < arg; ++i) {

                // Store the encrypted string values
                switch (i) {
                    // Only case 0 is reached, the loop runs once
                    case 0:
                        // Every case writes slot 0, the only slot allocated.
                        encryptedStrings4[0] = StringCipherE.decode("", (byte) 54, 68);
                        break;

                    case 1:
                        encryptedStrings4[0] = BlacklistTexts.decode("", (byte) 54, 65);
                        break;

                    case 2:
                        encryptedStrings4[0] = ErrorMessages.decode("", (byte) 54, 67);
                        break;

                    case 4:
                        encryptedStrings4[0] = StringDecryptorH.decode("", (byte) 54, 68);
                        break;
                }
            }
        } catch (Throwable e) {
            // A non-Error failure thrown here, during static initialization, reaches the first
            // user of the class as ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * Called through bootstrapHandle with a lookup, a name and the (int,long)String type; it
     * resolves a static method of this class from a decoded descriptor and adapts it with asType
     * to the requested type, so the exact type check in CallLinkage.site passes.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            ObfuscatedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ConfigStringDecoder.decode("", (byte) 117, 67), ObfuscatedStrings.class.getClassLoader())
                    ).asType(type));
        } catch (Exception e) {
            // The message embeds the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringDecoderC2.decode("", (byte) 117, 66) + name + StringDecoderN.decode("", (byte) 117, 70) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // Derive the DES key from the seed
        seed ^= 0x22L;
        // The caller's seed is XORed with 0x22 and then with the same mask used in initStrings to
        // give the key material.
        seed ^= 0xED5246CC6FDF5284L;

        // If the decrypted string isn't already in the cache
        if (decryptedCache[key] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked RuntimeException that does not carry the
                // original exception.
                throw new RuntimeException(StringDecoderC3.decode("", (byte) 93, 68));
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings.
            keyBytes[0] = (byte) (seed >>> 56);

            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte) (seed << b * 8 >>> 56);
            }

            byte[] iv = new byte[8];
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // A new cipher is set up on each miss; the next step Base64-decodes slot key, decrypts
            // it in one doFinal and reads the bytes as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(iv));
            // Decode string, decrypt and then add to cache
            decryptedCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings4[key])), StandardCharsets.UTF_8);
        }

        // Return the decrypted string
        return decryptedCache[key];
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        writeValue(out);
    }

    @Override
    public String getText() {
        // Passes index 0 (0 & -1) and siteSeedLong to the linked call site; the first call
        // triggers linking.
        return siteCall(siteSeedInt & siteMask, siteSeedLong);
    }

    @Override
    public int getType() {
        // offsetValue is 0.
        return offsetValue;
    }

    @Override
    public boolean isEnabled() {
        // enabledFlag is 1, so this returns true.
        return enabledFlag != 0;
    }

    /**
     * The cast to the type variable is erased, so any Throwable, checked or not, is thrown
     * unchanged; the RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String siteCall(int key, long seed) {
        // Cell 0 holds the linked call site; null means it is not yet linked.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Invokes the bootstrap handle with a lookup on this class, an empty name and
                // decryptType; if this throws LinkageError, the error is stored so that get()
                // rethrows it on every later call.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // The (String) cast fixes the symbolic return type for invokeExact; without it the
            // call's type would not equal the target's (int,long)String, and invokeExact would
            // throw WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // pass rethrows unchanged, including the checked exceptions that a() declares.
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle or its lookup failure.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is turned into a matching LinkageError, so the cell
                // stores one error type.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter and return types of bootstrap.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // Must equal the target type that site checks.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static final class CallLinkage {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race reads the
            // winner's entry back, so all callers see the same value or error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a stored error on each call instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested MethodType; the site is rejected unless its target
                // type equals it exactly.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unwrapped; any other throwable becomes a
                // BootstrapMethodError with it as the cause.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts a bootstrap that takes at least two parameters with a Lookup first; its
                // result passes through identity for the class in arguments[2], which converts it
                // to that class.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the reflective exception already wraps a LinkageError, that cause is returned
            // directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // Starts as IncompatibleClassChangeError, and the later checks replace it with a
                // more specific error. For example, a NoSuchMethodException with no cause becomes
                // a NoSuchMethodError whose cause is that exception.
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

                // The cause is the inner cause if there is one, otherwise the reflective exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased cast as rethrow, so checked throwables escape without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
