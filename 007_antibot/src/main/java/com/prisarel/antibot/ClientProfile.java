/*
 * Checks a signed request. verify reads the expected signature from a JSON field, builds a byte
 * sequence of the stored prefix, the raw body, a payload made from the isoString argument and the
 * stored suffix, hashes it with DigestAlgorithm.SIGNATURE and compares the two strings. The JSON
 * field name is not a literal: resolveString fetches it through a method handle that bootstrap
 * links to the static method a, which decrypts an entry of encryptedStrings and caches it in
 * decryptedStrings. initEncodedStrings fills encryptedStrings from the static initializer. Linkage
 * keeps each linked value, or the error from linking it, so later calls reuse that outcome.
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

public class ClientProfile {

    /**
     * signatureKeyIndex picks the string entry that names the signature field, and signatureKey is
     * XORed with signatureKeyMask in verify before it is passed on as the decryption key.
     */
    private static int signatureKeyIndex = (0 >>> 28 | 0 << ~28 + 1) & ~0;
    private static long signatureKey = Long.reverse(-192477445710809323L);
    /**
     * Used only XORed with signatureKey, so neither field alone is the key that reaches
     * resolveString.
     */
    private static long signatureKeyMask;
    /**
     * Cast to char and placed in front of the tail of isoString in verify.
     */
    private static int payloadPrefix;
    /**
     * Start index into isoString; verify keeps the characters from here on, so an isoString
     * shorter than this makes substring throw StringIndexOutOfBoundsException.
     */
    private static int payloadOffset;
    /**
     * Start positions for the System.arraycopy calls in verify; each copy takes the full length of
     * its source, so a nonzero source position would run past the source's end and throw.
     */
    private static int prefixSourcePos;
    private static int prefixTargetPos;
    private static int bodySourcePos;
    private static int payloadSourcePos;
    private static int suffixSourcePos;
    /**
     * Sizes of the two string arrays; any index passed to resolveString must be below them.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static long initSeed;
    /**
     * Cache filled lazily by a; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext that a decodes and decrypts on first use of each index.
     */
    private static String[] encryptedStrings;

    static {
        signatureKeyMask = Long.reverse(-864691128455135232L);
        payloadPrefix = Integer.reverse(-570425344);
        payloadOffset = Integer.reverse(167772160);
        prefixSourcePos = Integer.reverse(0);
        prefixTargetPos = Integer.reverse(0);
        bodySourcePos = (0 >>> 209 | 0 << -209) & ~0;
        payloadSourcePos = Integer.reverse(0);
        suffixSourcePos = (0 >>> 175 | 0 << -175) & ~0;
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        // The arrays must exist before initEncodedStrings writes into encryptedStrings, so that
        // call stays last in the initializer.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncodedStrings();
    }

    /**
     * Per-profile strings that frame the signed bytes: prefix goes first and suffix goes last.
     */
    private final String prefix;
    private final String suffix;

    public ClientProfile(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * The hashed layout is prefix | body | payload | suffix, with no separators. For example, a
     * 2-byte prefix, 3-byte body, 2-byte payload and 1-byte suffix give 8 bytes, with the body at
     * 2, the payload at 5 and the suffix at 7. The result is true only on an exact, case-sensitive
     * string match.
     */
    public boolean verify(JSONObject input, String isoString, byte[] body) {
        String expectedSignature = input.getString(resolveString(signatureKeyIndex, signatureKey ^ signatureKeyMask));
        // The payload is one char followed by the tail of isoString, encoded as UTF-8; a char
        // above 127 would take more than one byte.
        byte[] payloadBytes = ((char) payloadPrefix + isoString.substring(payloadOffset)).getBytes(StandardCharsets.UTF_8);
        byte[] pre_bytes = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] post_bytes = suffix.getBytes(StandardCharsets.UTF_8);
        byte[] merged = new byte[pre_bytes.length + body.length + payloadBytes.length + post_bytes.length];
        System.arraycopy(pre_bytes, prefixSourcePos, merged, prefixTargetPos, pre_bytes.length);
        // Each destination offset is the sum of the lengths already copied, which keeps the four
        // parts adjacent and filling merged exactly.
        System.arraycopy(body, bodySourcePos, merged, pre_bytes.length, body.length);
        System.arraycopy(payloadBytes, payloadSourcePos, merged, pre_bytes.length + body.length, payloadBytes.length);
        System.arraycopy(post_bytes, suffixSourcePos, merged, pre_bytes.length + body.length + payloadBytes.length, post_bytes.length);
        String signature = DigestAlgorithm.SIGNATURE.hash(merged);
        return signature.equals(expectedSignature);
    }

    // Call site bootstrap: links to the static method named "a" of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the caller requests, so it must
            // be convertible to (int, long)String. Any lookup or conversion failure is wrapped in
            // a RuntimeException whose message includes the requested name and type.
            return new MutableCallSite(lookup.findStatic(ClientProfile.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 10, 69),
                            ClientProfile.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorDecoder.decode("", (byte) 10, 70) + name
                    + LinkDetailDecoder.decode("", (byte) 10, 68) + type.toString(), e);
        }
    }

    public String getPrefix() {
        return this.prefix;
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed depends only on key, so the same key always yields the same DES key bytes.
        long seed = key ^ 0x2fL ^ 0xbb6e62d02e1db061L;
        // Decryption runs only when the slot is empty. This is not synchronized, so two threads
        // may both decrypt, but both store an equal string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory kf;
            try {
                // Failure to obtain either JCA object becomes an unchecked RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 120, 66));
            }
            // The key bytes are the seed in big-endian order: byte i is (seed << 8i) >>> 56, so
            // seed 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 0x1; i < 0x8; i++) {
                keyBytes[i] = (byte) ((seed << 0x8 * i) >>> 0x38);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, kf.generateSecret(keySpec), ivSpec);
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            initSeed = -6273649838358517057L;
            long seed = initSeed ^ 0xbb6e62d02e1db061L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 0x1; i < 0x8; i++) {
                keyBytes[i] = (byte) ((seed << 0x8 * i) >>> 0x38);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(2, kf.generateSecret(keySpec), ivSpec);
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 36, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder15.decode("", (byte) 36, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 36, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 36, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Any Throwable, checked or not, is rethrown unwrapped. Because this runs in the
            // static initializer, a non-Error reaches callers as ExceptionInInitializerError.
            throw sneakyThrow(th);
        }
    }

    public String getSuffix() {
        return this.suffix;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves an encrypted string through a lazily linked call site
    private static String resolveString(int index, long key) {
        // Cell 0 holds the call site and is shared by all calls, so linking happens once per class
        // load.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError is stored instead of the site, so every later call rethrows the
                // same error rather than trying to link again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact matches the call's exact static types, and the (String) cast is part of
            // that type; without it the call would expect Object and throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws, including checked cipher exceptions from a, propagates
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap-shaped static method; a reflective failure is
     * first turned into the matching LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ClientProfile.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type resolveString invokes with, and the type Linkage.site requires of the linked
     * target.
     */
    private static MethodType resolveType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Two cells: 0 for the call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. Returning the stored cell rather than the
         * new object makes racing threads agree on one result.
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
         * arguments holds the lookup, the name and the expected type. The result must be a
         * CallSite whose target type equals arguments[2]; Errors pass through, and other
         * throwables are wrapped in BootstrapMethodError.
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
         * A LinkageError cause is returned as is. Otherwise the exception maps to its matching
         * error, such as NoSuchMethodException to NoSuchMethodError, with
         * IncompatibleClassChangeError as the default, and the cause set to the original cause or
         * the exception itself.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
