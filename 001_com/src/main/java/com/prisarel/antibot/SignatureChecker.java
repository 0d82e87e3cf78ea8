/*
 * Checks that a hash stored in a JSON object equals a digest of this instance's prefix, a
 * caller-supplied byte vector, a key derived from a timestamp, and the suffix. The JSON field name
 * comes from an encrypted string table that the static initializer loads and method a decrypts
 * lazily into a cache. verify reaches a through linkedDecrypt, which on first use fetches the
 * bootstrap handle from decryptHandle, links a MutableCallSite via CallSiteLinkage.linkCallSite,
 * and then invokes its target. Each linkage result or failure is stored once in a shared
 * AtomicReferenceArray and reused by every later call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

public class SignatureChecker {
    private static int cacheSize;
    private static long keyMaskB;
    private static int bodySrcOffset;
    private static long keyMaskA;
    private static int substringOffset;
    /**
     * Plaintext per slot, filled on demand by a. Once an entry is non-null it is returned without
     * decrypting again.
     */
    private static String[] decryptedCache;
    private final String prefix;
    private final String suffix;
    private static int prefixSrcOffset;
    private static int suffixSrcOffset;
    private static int prefixDstOffset;
    private static int payloadSrcOffset;
    private static long keySeed;
    private static int charCode;

    private static int callSiteIndex;
    private static int encryptedCacheSize;
    /**
     * Base64 ciphertext per slot, written by the static initializer and read by a.
     */
    private static String[] encryptedCache;

    static {
        // keyMaskA ^ keyMaskB is the key verify passes when decrypting the name of its hash field.
        keyMaskB = Long.reverse(-7205759403792793600L);
        keyMaskA = Long.reverse(-8288402106269032784L);
        // Evaluates to 1: 2048 is 2^11, so the right shift by 11 gives 1 and the left shift by 21
        // overflows to 0.
        encryptedCacheSize = (2048 >>> 11 | 2048 << -11) & ~0;
        callSiteIndex = (0 >>> 138 | 0 << -138) & ~0;
        charCode = Integer.reverse(-570425344);
        payloadSrcOffset = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        suffixSrcOffset = (0 >>> 137 | 0 << -137) & ~0;
        // Evaluates to 80: shifting right by 19 gives 80, and shifting left by 13 overflows to 0.
        // verify drops that many leading characters of the timestamp.
        substringOffset = 41943040 >>> 83 | 41943040 << -83;
        bodySrcOffset = Integer.reverse(0);
        // Also 1, by the same overflow as encryptedCacheSize, using 2^21 with shifts of 21 and 11.
        // Slot 0 is therefore the only valid index in either cache.
        cacheSize = (2097152 >>> 213 | 2097152 << -213) & ~0;
        prefixSrcOffset = Integer.reverse(0);
        prefixDstOffset = Integer.reverse(0);
        decryptedCache = new String[cacheSize];
        encryptedCache = new String[encryptedCacheSize];

        // Loads the encrypted string table
        try {
            keySeed = 970591953671790385L;
            long mixed = keySeed ^ 0xa69d8cede37ccff4L;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            // The 64-bit value is split into eight key bytes, most significant first. Byte i takes
            // bits 63-8i down to 56-8i.
            keyBytes[0] = (byte) ((int) (mixed >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (mixed << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // With limit 1 only index 0 is visited, so case 0 alone fills the single encrypted
            // slot.
            int limit = 1;

            for (int index = 0; index < limit; ++index) {
                switch (index) {
                    case 0:
                        encryptedCache[0] = HintText.decode("", (byte) 17, 65);
                        break;
                    case 1:
                        encryptedCache[0] = EncodedTextH.decode("", (byte) 17, 67);
                        break;
                    case 2:
                        encryptedCache[0] = ReasonMessages.decode("", (byte) 17, 70);
                        break;
                    case 4:
                        encryptedCache[0] = EncodedTextP.decode("", (byte) 17, 69);
                }
            }

        } catch (Throwable e) {
            // Checked exceptions leave unwrapped. The JVM reports any non-Error thrown from a
            // static initializer as ExceptionInInitializerError, and the class cannot be used
            // afterwards.
            throw rethrowUnchecked(e);
        }
    }

    public String getPrefix() {
        return this.prefix;
    }

    /**
     * The field name is fetched from the cached decrypted table, and the expected hash is read
     * from content under that name. The payload is built as prefix, vector, key and suffix bytes
     * back to back, and its digest is compared with the expected hash.
     */
    public boolean verify(JSONObject content, String timestamp, byte[] vector) {
        String expectedHash = content.getString(linkedDecrypt(callSiteIndex, keyMaskA ^ keyMaskB));
        // The key is one character from charCode followed by the timestamp from substringOffset
        // on. A timestamp shorter than that offset makes substring throw
        // StringIndexOutOfBoundsException.
        byte[] key = ((char) charCode + timestamp.substring(substringOffset)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = this.prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = this.suffix.getBytes(StandardCharsets.UTF_8);
        // Example: a 2-byte prefix, a 3-byte vector, a 4-byte key and a 1-byte suffix give 10
        // bytes. The vector starts at index 2, the key at 5 and the suffix at 9.
        byte[] payload = new byte[prefixBytes.length + vector.length + key.length + suffixBytes.length];
        // Every source offset here is 0, so each array is copied whole. Changing the order of
        // these copies changes the digest.
        System.arraycopy(prefixBytes, prefixSrcOffset, payload, prefixDstOffset, prefixBytes.length);
        System.arraycopy(vector, payloadSrcOffset, payload, prefixBytes.length, vector.length);
        System.arraycopy(key, bodySrcOffset, payload, prefixBytes.length + vector.length, key.length);
        System.arraycopy(suffixBytes, suffixSrcOffset, payload, prefixBytes.length + vector.length + key.length, suffixBytes.length);
        // equals is called on the computed hash, so a missing or null expected hash simply yields
        // false.
        return Digests.digest.hash(payload).equals(expectedHash);
    }

    /**
     * Bootstrap method for the decrypt call site. It finds a static method of this class by a name
     * built from bytes and a descriptor string.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType signature) {
        try {
            MethodHandle handle = lookup.findStatic(SignatureChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptionText.decode("", (byte) 105, 65), SignatureChecker.class.getClassLoader()));
            // asType adapts the handle to the requested signature. A signature that cannot be
            // adapted throws and lands in the catch below.
            return new MutableCallSite(handle.asType(signature));
        } catch (Exception e) {
            // The message carries the call-site name and signature to help trace a link failure.
            throw new RuntimeException(ErrorText.decode("", (byte) 105, 69) + name + ErrorTextTable.decode("", (byte) 105, 67) + signature.toString(), e);
        }
    }

    /**
     * Both strings are fixed per instance and frame the payload in every verify call.
     */
    public SignatureChecker(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    // Looked up by name from bootstrap
    private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed with two constants before its bytes are split out in the same way as in
        // the static initializer.
        long mixed = key ^ 0x39L ^ 0xa69d8cede37ccff4L;
        // Only the first call for a slot decrypts. Later calls return the cached text whatever key
        // they pass. slot must be below the cache length of 1.
        if (decryptedCache[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached as the cause here.
                throw new RuntimeException(AlertText.decode("", (byte) 37, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mixed >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (mixed << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8
            // before caching it.
            decryptedCache[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedCache[slot])), StandardCharsets.UTF_8);
        }

        return decryptedCache[slot];
    }

    public String getSuffix() {
        return this.suffix;
    }

    /**
     * Throws t unchanged. T is inferred as an unchecked type at the call site, so checked
     * exceptions pass without a throws clause. The return type only lets callers write throw,
     * because the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links the call site once and then calls its target with slot and key.
     */
    private static String linkedDecrypt(int slot, long key) {
        SignatureChecker.CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle target = decryptHandle();
                // args[2] is decryptType, which linkCallSite checks against the new site's target
                // type.
                Object callSite = CallSiteLinkage.linkCallSite(target, MethodHandles.lookup(), "", decryptType());
                // keep stores the site in cell 0. If another thread got there first, that thread's
                // entry is used.
                linkage = CallSiteLinkage.keep(0, callSite, (LinkageError) null);
            } catch (LinkageError error) {
                // A link failure is stored as well, so every later call rethrows the same error
                // without retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle handle = callSite.getTarget();
            // invokeExact needs the exact static type (int, long) String. The int and long
            // arguments and the String cast provide it.
            String result = (String) handle.invokeExact(slot, key);
            return result;
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as is.
            throw CallSiteLinkage.passThrough(t);
        }
    }

    /**
     * Resolves and caches in cell 1 the handle to the bootstrap method, or the error from finding
     * it.
     */
    private static MethodHandle decryptHandle() {
        SignatureChecker.CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(SignatureChecker.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, target, (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached and rethrown uniformly.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        // get rethrows a cached error on every call.
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the parameters of bootstrap: Lookup, name and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class<?>[]) args);
    }

    /**
     * The type of a: an int slot and a long key, returning the decrypted String.
     */
    private static MethodType decryptType() {
        Class<?>[] args = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[]) args);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never changing once
     * created.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the decrypt call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<SignatureChecker.CallSiteLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static SignatureChecker.CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first writer wins. The value read back is what
            // every caller gets, even one that lost the race.
            cells.compareAndSet(index, null, new SignatureChecker.CallSiteLinkage(value, error));
            return (SignatureChecker.CallSiteLinkage) cells.get(index);
        }

        /**
         * Throws the stored error instead of returning a value, so a failed link fails the same
         * way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type. It rejects a result that is not
         * a CallSite or whose target type differs from the requested one.
         */
        static Object linkCallSite(MethodHandle factory, Object... args) {
            try {
                Object callSite = factory.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    Object expected = args[2];
                    if (!((CallSite) callSite).getTarget().type().equals(expected)) {
                        throw new WrongMethodTypeException();
                    } else {
                        return callSite;
                    }
                }
            } catch (Error e) {
                // Errors such as a cached LinkageError pass through unchanged, and anything else
                // is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking Lookup first and at least two parameters. args[2] is read as
         * the expected Class, and the result is passed through an identity handle of that class.
         */
        static Object linkConstant(MethodHandle factory, Object... args) {
            try {
                MethodType type = factory.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> target = (Class<?>) args[2];
                    MethodHandle identity = MethodHandles.identity(target);
                    Object result = factory.invokeWithArguments(args);
                    // invoke on the identity handle converts the result to the target class and
                    // throws if it cannot.
                    return identity.invoke(result);
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception, with
         * IncompatibleClassChangeError as the default, and sets its cause to the original cause or
         * the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    replacement = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    replacement = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    replacement = new NoSuchFieldError(error.getMessage());
                }

                ((LinkageError) replacement).initCause(error.getCause() == null ? error : error.getCause());
                return (LinkageError) replacement;
            }
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, kept inside the nested class for its own
         * callers.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
