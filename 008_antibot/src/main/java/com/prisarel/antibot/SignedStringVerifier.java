/*
 * Checks that a JSON object's stored signature equals a checksum over a fixed prefix, a request
 * body, the tail of a key and a fixed suffix. verify reads the signature under a field name
 * obtained from invokeSite. invokeSite links a MutableCallSite through the bootstrap method c on
 * first use and keeps the linkage in CallSiteLinkage cells. The linked target turns an index and
 * seed into a string, which a decrypts once with a DES key derived from the seed and then caches.
 * The static initializer sizes both string arrays and calls loadStrings, so all shared static
 * state is ready before any instance exists.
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

public class SignedStringVerifier {
    /**
     * Bytes placed before the body in the checksum input; fixed per instance.
     */
    final String prefix;
    /**
     * Bytes placed after the key part in the checksum input.
     */
    final String suffix;

    static int signatureSourceOffset;
    static int encryptedStringCount;
    static int cacheSize;
    /**
     * Decrypted strings indexed like encryptedStrings. A null slot means the string has not been
     * decrypted yet, and a fills it on first request.
     */
    static String[] decryptedCache;
    static int keyIndex = Integer.reverse(0);
    static int prefixDestOffset;
    static int bodySourceOffset;
    /**
     * Set in loadStrings and XORed with a fixed mask to form that method's DES key bits.
     */
    static long keySeed;
    static int suffixSourceOffset;
    /**
     * Start index of the key tail that verify keeps.
     */
    static int substringStart;
    /**
     * Seed that verify passes with keyIndex to invokeSite. a derives the decryption key from it.
     */
    static long cipherSeed = Long.reverse(1653766926046646380L);
    static int prefixSourceOffset;
    /**
     * Cast to char and placed in front of the key tail in verify.
     */
    static int separatorChar = -1073741794 >>> 126 | -1073741794 << ~126 + 1;
    /**
     * Base64 ciphertexts written by loadStrings and read by a. Its length is fixed in the static
     * initializer.
     */
    static String[] encryptedStrings;

    static {
        // Each source and destination offset below evaluates to zero, so every array copy in
        // verify takes a whole array from its start.
        substringStart = Integer.reverse(167772160);
        prefixSourceOffset = 0 >>> 32 | 0 << ~32 + 1;
        prefixDestOffset = Integer.reverse(0);
        bodySourceOffset = 0 >>> 155 | 0 << -155;
        signatureSourceOffset = Integer.reverse(0);
        suffixSourceOffset = Integer.reverse(0);
        cacheSize = (128 >>> 103 | 128 << -103) & ~0;
        encryptedStringCount = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before loadStrings runs, because it writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedStringCount];
        loadStrings();
    }

    public SignedStringVerifier(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    // Compares the signature stored in the object with a digest of prefix, body, key tail and suffix.
    public boolean verify(JSONObject object, String key, byte[] body) {
        // The field name comes through the linked call site on every call, but its decryption runs
        // only once because the result is cached in decryptedCache.
        String expected = object.getString(invokeSite(keyIndex, cipherSeed));
        // Throws StringIndexOutOfBoundsException if key is shorter than substringStart.
        String cid = key.substring(substringStart);
        // The parameter is reassigned, so only the separator character plus the tail of the key
        // enters the digest, not the key's leading part.
        key = (char) separatorChar + cid;
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);

        // The layout is prefix, body, key part, suffix. For example, a 2-byte prefix, 5-byte body,
        // 3-byte key part and 1-byte suffix give an 11-byte buffer with the body at 2, the key at
        // 7 and the suffix at 10.
        byte[] prependedBody = new byte[prefixBytes.length + body.length + keyBytes.length + suffixBytes.length];
        System.arraycopy(prefixBytes, prefixSourceOffset, prependedBody, prefixDestOffset, prefixBytes.length);
        System.arraycopy(body, bodySourceOffset, prependedBody, prefixBytes.length, body.length);
        System.arraycopy(keyBytes, signatureSourceOffset, prependedBody, prefixBytes.length + body.length, keyBytes.length);
        System.arraycopy(suffixBytes, suffixSourceOffset, prependedBody, prefixBytes.length + body.length + keyBytes.length, suffixBytes.length);

        // String.equals makes the match exact and case-sensitive. A null expected value gives
        // false.
        String actual = Checksums.DEFAULT.digest(prependedBody);
        return actual.equals(expected);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    // Bootstrap method: links a call site to the static method looked up by name and descriptor.
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument is ignored, and asType adapts the found handle to the requested
            // type, so a parameter mismatch fails here and is wrapped below.
            return new MutableCallSite(lookup.findStatic(SignedStringVerifier.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.decode("\u04ef\u0511\u0513\u04f3\u0517\u0536\u052e\u0544\u0530\u04ff\u053d\u0533\u0541\u053b\u0504\u0529\u054b\u054a\u0542\u0548\u0542\u0517",
                    (byte) 11, 69), SignedStringVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(MessageDecoder.decode("\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u046c\u046f\u0462\u0472\u0440\u045e\u0451\u0462\u0474\u0477\u0474\u00ed",
                    (byte) 11, 65) + name
                    + TextDecoder.unscramble("\u00cf", (byte) 11, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Runs once from the static initializer. It builds a DES cipher from keySeed and fills
     * encryptedStrings. Any failure is rethrown unchecked, so class initialization fails.
     */
    static void loadStrings() {
        try {
            keySeed = 3894261396522323751L;
            // Uses the same XOR mask that a applies to its seed.
            long keyBits = keySeed ^ 0xc3f8f51180559493L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (10 + 59),
                    (byte) (37 + 46), (byte) (25 + 22), (byte) (2 + 65), (byte) (43 + 23), (byte) (58 + 9),
                    (byte) (40 + 7), (byte) (71 + 9), (byte) (33 + 42), (byte) (35 + 32), 83, (byte) (18 + 35),
                    (byte) (47 + 33), (byte) (31 + 66), (byte) (7 + 93), 100, (byte) (20 + 85), (byte) (89 + 21),
                    (byte) (73 + 30)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (38 + 45)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit value big-endian into 8 bytes. For example, 0x0102030405060708
            // gives the bytes 01 through 08, with byte pos taken from bits 63-8*pos down to
            // 56-8*pos.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (keyBits << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 only case 0 runs, which stores the ciphertext for index 0.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = PayloadDecoder.decode("\u0174\u0179\u018c\u0191\u01ba\u01a3\u01a3\u01c6\u0178\u0190\u01a8\u01b7\u01b2\u01c5\u0186\u01a1\u01a4\u01c7\u018a\u01a3\u01cb\u01ab\u0198\u0199",
                                (byte) 99, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondaryDecoder.decode("\u0174\u0179\u018c\u0191\u01ba\u01a3\u01a3\u01c6\u0178\u0190\u01a9\u01bf\u01c8\u01a6\u0185\u01a8\u019c\u01ba\u01c0\u01aa\u01cc\u01ab\u0198\u0199",
                                (byte) 99, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ReserveDecoder.decode("\u018a\u01be\u0191\u01ab\u01b2\u0191\u01bd\u0183\u01a2\u01af\u01c0\u01c9\u0185\u01c8\u0198\u01ca\u0189\u01a4\u019f\u0188\u01b2\u01ab\u0198\u0199",
                                (byte) 99, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextDecoder.decode("\u0190\u01b6\u018b\u0173\u01ad\u0192\u019b\u018f\u0192\u0181\u01bc\u01a2\u0193\u0188\u0189\u01c4\u0196\u01aa\u01c0\u018d\u01bc\u0193\u01d4\u018e\u01ca\u01cd\u01d5\u01ab\u01b1\u01a5\u01d9\u01bd",
                                (byte) 99, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws the original throwable unwrapped, so the outer throw is
            // never reached.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed, a fixed constant and the shared mask together decide the key, so the
        // seed passed through invokeSite has to match the ciphertext at that index.
        long keyBits = seed ^ 0x4fL ^ 0xc3f8f51180559493L;
        // The cache check is not synchronized. Concurrent first calls may each decrypt the same
        // input, but they store equal strings.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), (byte) (51 + 18), (byte) (73 + 10),
                        (byte) (46 + 1), (byte) (33 + 34), (byte) (56 + 10), (byte) (24 + 43), (byte) (15 + 32),
                        (byte) (65 + 15), (byte) (45 + 30), 67, (byte) (10 + 73), (byte) (33 + 20), 80,
                        (byte) (45 + 52), (byte) (54 + 46), (byte) (79 + 21), (byte) (70 + 35), (byte) (29 + 81),
                        (byte) (8 + 95)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (24 + 59)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException.
                throw new RuntimeException(CipherTextDecoder.decodeMessage("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u0804\u0807\u07fa\u080a\u07d8\u07f6\u07e9\u07fa\u080c\u080f\u080c",
                        (byte) 40, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (keyBits << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes and then decrypts. A wrong key or corrupted text throws
            // BadPaddingException or IllegalBlockSizeException to the caller and leaves the slot
            // null. An index outside the array throws before this point.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The cast to T is unchecked and erased, so a checked throwable escapes without being
     * declared. The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // noinspection unchecked
        throw (T) throwable;
    }

    /**
     * On first use, links the call site in cell 0 by running the bootstrap handle with a lookup, a
     * name and the (int,long)String type. It then invokes the target with index and seed. A
     * LinkageError from linking is stored as well, so later calls rethrow it instead of retrying.
     */
    private static String invokeSite(final int index, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (final LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String, which the argument types and the String
            // cast supply. linkSite has already checked the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrowAsUnchecked(throwable);
        }
    }

    /**
     * Keeps the handle to c in cell 1. A reflective failure is converted to the matching
     * LinkageError, stored, and rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(SignedStringVerifier.class, "c", bootstrapType()), null);
            } catch (final ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(reflectiveOperationException));
            } catch (final LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature that findStatic needs to locate c: Lookup, String and MethodType, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type that linkSite requires of the call site target, matching a's parameters.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one lazily linked value, or the LinkageError raised while linking it. Cell 0 holds the
     * call site and cell 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int slot, final Object value, final LinkageError error) {
            // compareAndSet keeps the first stored result when threads race. The returned cell may
            // belong to another thread, so callers must use the return value.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A failed link is remembered, and every get rethrows the same error.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object linkSite(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object call = bootstrap.invokeWithArguments(arguments);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires the bootstrap to take at least two parameters with Lookup first. It casts the
         * bootstrap result to the class in arguments[2] through an identity handle.
         */
        static Object linkConstant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is set to the underlying cause when there is one, otherwise to the
            // exception itself.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Unchecked rethrow used in invokeSite for failures thrown by the target.
         */
        static <T extends Throwable> RuntimeException rethrowAsUnchecked(final Throwable throwable)
                throws T {
            // noinspection unchecked
            throw (T) throwable;
        }
    }
}
