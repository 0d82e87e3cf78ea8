/*
 * Checks a signature carried in a JSON object by rebuilding the signed bytes and hashing them.
 * verifySignature joins the instance prefix, the caller's data, an altered salt and the suffix,
 * hashes the result with SignatureHashing.DEFAULT and compares it with a JSON value whose key
 * lookupString produces at run time. lookupString links a call site once through bootstrapHandle
 * and CallSiteCache, then invokes its target with an index and a long. The static initializer must
 * set the sizing and offset fields and allocate both string arrays before initEncryptedStrings
 * runs.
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

import lombok.Getter;

/**
 * Instances hold only the prefix and suffix that surround every signed buffer; all key and cache
 * state is static and shared by every instance.
 */
public class SignatureVerifier {
    /**
     * Lombok generates the getter; this value is encoded as UTF-8 and copied first into the signed
     * buffer.
     */
    @Getter
    private final String prefix;
    /**
     * Lombok generates the getter; this value is encoded as UTF-8 and copied last into the signed
     * buffer.
     */
    @Getter
    private final String suffix;
    /**
     * Assigned inside initEncryptedStrings, where it is XORed with a constant and split into eight
     * DES key bytes.
     */
    private static long decryptKey;
    /**
     * Base64 ciphertexts by index, sized from encodedSize, which the static initializer computes
     * as 1.
     */
    private static String[] encryptedStrings;
    /**
     * Decrypted text by index, filled lazily by a(); a null entry means not yet decrypted. Its
     * length, cacheSize, evaluates to 1, so index 0 is the only valid one.
     */
    private static String[] decryptedCache;
    private static int encodedSize;
    private static int cacheSize;
    /**
     * ANDed with indexSeed to choose the index verifySignature looks up: 0 & -1 = 0.
     */
    private static int indexMask;
    private static long callSiteSeed;
    private static int indexSeed;
    /**
     * Cast to char and put in front of the trimmed salt.
     */
    private static int saltChar;
    /**
     * Count of leading salt characters dropped before saltChar is prepended.
     */
    private static int substringStart;
    /**
     * This and the other position fields all evaluate to 0, so each arraycopy reads its source
     * from the start.
     */
    private static int prefixSrcPos;
    private static int dataSrcPos;
    private static int saltSrcPos;
    private static int suffixSrcPos;
    private static int prefixDestPos;

    public SignatureVerifier(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Returns true only when the hash of prefix, data, altered salt and suffix, in that order,
     * equals the JSON signature value; null arguments make the byte or substring calls throw.
     */
    public boolean verifySignature(JSONObject json, String salt, byte[] data) {
        String signature = json.getString(lookupString(indexSeed & indexMask, callSiteSeed));

        // A salt shorter than substringStart makes substring throw
        // StringIndexOutOfBoundsException.
        byte[] saltBuffer = ((char) saltChar + salt.substring(substringStart)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixBuffer = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBuffer = suffix.getBytes(StandardCharsets.UTF_8);

        // Example: prefix 2 bytes, data 3, salt 4, suffix 1 give 10 bytes, with the parts starting
        // at offsets 0, 2, 5 and 9.
        byte[] finalBuffer = new byte[prefixBuffer.length + data.length + saltBuffer.length + suffixBuffer.length];

        System.arraycopy(prefixBuffer, prefixSrcPos, finalBuffer, prefixDestPos, prefixBuffer.length);
        System.arraycopy(data, dataSrcPos, finalBuffer, prefixBuffer.length, data.length);
        System.arraycopy(saltBuffer, saltSrcPos, finalBuffer, prefixBuffer.length + data.length, saltBuffer.length);
        System.arraycopy(suffixBuffer, suffixSrcPos, finalBuffer, prefixBuffer.length + data.length + saltBuffer.length, suffixBuffer.length);

        // The signature must match the hash exactly by equals; there is no partial or
        // case-insensitive match.
        return SignatureHashing.DEFAULT.hash(finalBuffer).equals(signature);
    }

    private static void initEncryptedStrings() {
        try {
            decryptKey = 6795986817515380922L;
            long _decryptKey = decryptKey ^ 0x6048e4de10775fb0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (_decryptKey >>> 56);
            // Byte i is bits 63-8i down to 56-8i, so the long is split big-endian: the shift left
            // drops the higher bytes and the shift right by 56 keeps one.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (_decryptKey << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DescriptorStrings.decode("", (byte) 0x63, 0x45);
                        break;
                    case 1:
                        encryptedStrings[0] = MethodDescriptorDecoder.decode("", (byte) 0x63, 0x46);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorStrings.decodeAlternate("", (byte) 0x63, 0x41);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder08.decode("", (byte) 0x63, 0x44);
                        break;
                }
            }
        } catch (Throwable th) {
            // Passes any failure on unchanged and unchecked, so the class fails to initialize with
            // the original cause.
            throw rethrow(th);
        }
    }

    /**
     * Decrypts and caches the string at the given index. Found by name from the bootstrap method.
     */
    private static String a(int stringIndex, long stringKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs give the DES key, so callers pass a value already combined with 0xb.
        long stringKey2 = stringKey ^ 0xbL;
        long finalStringKey = stringKey2 ^ 0x6048e4de10775fb0L;
        // Check-then-store is not synchronized; concurrent first calls may each decrypt and write
        // the same slot.
        if (decryptedCache[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any lookup failure becomes an unchecked RuntimeException and the original
                // exception is not attached.
                throw new RuntimeException(StringDecoderH.decode("", (byte) 87, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalStringKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (finalStringKey << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it with the eight-byte key and a zero IV, and
            // reads the plaintext as UTF-8.
            decryptedCache[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIndex];
    }

    /**
     * Resolves a static method of this class from a built name and a parsed descriptor, adapts it
     * to the requested type and wraps it in a MutableCallSite; failures become RuntimeException
     * with name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SignatureVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder07.decode("", (byte) 93, 0x44), SignatureVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB.decode("", (byte) 93, 0x44) + name + StringDecoderF2.decode("", (byte) 93, 0x45) + type.toString(), e);
        }
    }

    /**
     * The erased cast lets a checked Throwable escape undeclared; the RuntimeException return type
     * only lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Links the call site on first use and caches it in cell 0; a LinkageError is cached too, so
     * every later call rethrows the same error instead of relinking.
     */
    private static String lookupString(int idx, long key) {
        CallSiteCache can = CallSiteCache.cells.get(0);
        if (can == null) {
            try {
                // site receives the lookup, name and type in that order; it requires o[2] to be a
                // MethodType equal to the linked target's type.
                can = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                can = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape that decryptType describes,
            // including the String cast.
            return (String) ((CallSite) can.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1; a ReflectiveOperationException is first turned into
     * the matching LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache can = CallSiteCache.cells.get(1);
        if (can == null) {
            try {
                can = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SignatureVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                can = CallSiteCache.keep(1, null, CallSiteCache.failure(roe));
            } catch (LinkageError err) {
                can = CallSiteCache.keep(1, null, err);
            }
        }
        return (MethodHandle) can.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static final class CallSiteCache {
        /**
         * Cell 0 holds the linked call site and cell 1 the bootstrap handle; a null cell means not
         * yet resolved.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object v;
        final LinkageError e;

        CallSiteCache(Object object, LinkageError err) {
            this.v = object;
            this.e = err;
        }

        static CallSiteCache keep(int idx, Object object, LinkageError err) {
            // compareAndSet keeps the first stored result, so racing threads all get the same
            // entry back.
            cells.compareAndSet(idx, null, new CallSiteCache(object, err));
            return cells.get(idx);
        }

        /**
         * An entry made from a failure throws its stored error on every read.
         */
        Object get() {
            if (e != null) {
                throw e;
            }
            return v;
        }

        /**
         * Invokes the bootstrap handle and rejects anything that is not a CallSite whose target
         * type equals the requested type; other Throwables are wrapped in BootstrapMethodError
         * while Errors pass unchanged.
         */
        static Object site(MethodHandle mh, Object... o) {
            try {
                Object site = mh.invokeWithArguments(o);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(o[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, invokes the handle, and passes the
         * result through identity for class o[2], so an incompatible value fails with
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... o) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) o[2]).invoke(mh.invokeWithArguments(o));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the error type follows the exception
         * type, defaulting to IncompatibleClassChangeError, with the cause or the exception itself
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                err = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(roe.getMessage());
            }
            err.initCause(roe.getCause() == null ? roe : roe.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    static {
        // x >>> n | x << -n rotates right by n mod 32; with 0 every position field stays 0, and
        // substringStart is 160 rotated by 1, giving 80.
        indexSeed = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        callSiteSeed = Long.reverse(-8284446010750793094L);
        saltChar = Integer.reverse(-570425344);
        substringStart = (160 >>> 225 | 160 << (~225 + 1)) & (~0);
        prefixSrcPos = 0 >>> 73 | 0 << (~73 + 1);
        prefixDestPos = 0 >>> 126 | 0 << (~126 + 1);
        dataSrcPos = 0 >>> 170 | 0 << (~170 + 1);
        saltSrcPos = 0 >>> 245 | 0 << (-245);
        suffixSrcPos = (0 >>> 254 | 0 << (-254)) & (~0);
        // Shift counts use their low five bits: 4096 >>> 12 is 1 and 4096 << 20 overflows to 0, so
        // cacheSize is 1.
        cacheSize = 4096 >>> 44 | 4096 << (-44);
        encodedSize = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before initEncryptedStrings stores into encryptedStrings, or
        // class setup fails with a NullPointerException.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encodedSize];
        initEncryptedStrings();
    }
}
