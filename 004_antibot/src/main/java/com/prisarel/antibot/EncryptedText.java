/*
 * Holds a key string whose toString places it between two decrypted text pieces. Base64 cipher
 * texts sit in a static table filled during class initialization; the static method a decrypts one
 * entry with a DES key built from a long and caches the plaintext. decryptSiteA and decryptSiteB
 * invoke the target of a call site built from the handle that findBootstrapHandle looks up, and
 * the bootstrap method here links such a site to a. LinkageCache keeps each linked object, or the
 * error from linking it, in one of three write-once slots shared by all threads.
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

public class EncryptedText implements DecodedPacket {

    /**
     * Indexed by the same entry numbers as decoded; initTables fills it and a reads from it.
     */
    private static String[] encoded;
    /**
     * Lazy plaintext cache: a null slot means the entry has not been decrypted yet.
     */
    private static String[] decoded;
    private final String key;
    private static long cipherKey;
    /**
     * These statics only supply the index and key arguments that toString passes to the two call
     * sites.
     */
    private static int siteIndex = Integer.reverse(0);
    private static long seed = Long.reverse(7128940496248394299L);
    private static long maskA = Long.reverse(-5120850490199354821L);
    private static long maskB = Long.reverse(-2738188573441261568L);
    private static int mask = (-1 >>> 58 | -1 << ~58 + 1) & ~0;
    private static int decodedSize;
    private static int tableSize;
    private static int keyLength;

    static {
        // Both arrays must be allocated before initTables runs, because initTables stores into
        // encoded.
        keyLength = 524288 >>> 115 | 524288 << ~115 + 1;
        decodedSize = 131072 >>> 80 | 131072 << ~80 + 1;
        tableSize = Integer.reverse(1073741824);
        decoded = new String[decodedSize];
        encoded = new String[tableSize];
        initTables();
    }

    // Links the call sites to the static method "a" below
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle found for a is adapted with asType to the type the caller requested. Any
            // lookup failure becomes a RuntimeException whose message includes the requested name
            // and type.
            return new MutableCallSite(lookup.findStatic(EncryptedText.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings03.decode("", (byte) 0x6a, 65), EncryptedText.class.getClassLoader()))
            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 0x6a, 68) + name + MessageStringDC.decode("", (byte) 0x6a, 66) + type.toString(), e);
        }
    }

    EncryptedText(String str) {
        this.key = str;
    }

    @Override
    public String getKey() {
        return key;
    }

    // Decrypts and caches the table entry at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with the same constant that initTables applies to cipherKey
        // before the key bytes are derived.
        key ^= 0x5bL ^ 0xc6407439b20c1c1aL;
        // Once an entry is cached, later calls return it without decrypting again, so the key only
        // matters on the first call for each index.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings13.decode("", (byte) 0x4e, 70));
            }
            // The long is split big-endian: a key of 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // An 8-byte all-zero IV is used, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Failing padding or block size surfaces as the checked exceptions that a declares.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static void initTables() {
        try {
            cipherKey = -2573222306018429155L;
            long key = cipherKey ^ 0xc6407439b20c1c1aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With max set to 1, the body runs only for i = 0, so only the case 0 branch stores
            // entries, into encoded[0] and encoded[1].
            for (int i = 0, max = 1; i < max; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = PrefixCipherText.decode("", (byte) 0x6, 65);
                        encoded[1] = SuffixCipherText.decode("", (byte) 0x6, 66);
                        break;
                    case 1:
                        encoded[0] = AltPrefixCipherText.decode("", (byte) 0x6, 70);
                        encoded[1] = AltSuffixCipherText.decode("", (byte) 0x6, 65);
                        break;
                    case 2:
                        encoded[0] = MessageDecryptor.decode("", (byte) 0x6, 70);
                        break;
                    case 4:
                        encoded[0] = BootstrapTextsF.decode("", (byte) 0x6, 69);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches the bootstrap handle in slot 1. A lookup failure is turned into a LinkageError and
     * stored, so later calls rethrow the same error without looking up again.
     */
    private static MethodHandle findBootstrapHandle() {
        LinkageCache h = LinkageCache.cells.get(1);
        if (h == null) {
            try {
                h = LinkageCache.keep(1,
                        MethodHandles.lookup().findStatic(
                                EncryptedText.class,
                                "",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                h = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                h = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) h.get();
    }

    @Override
    public String toString() {
        // Joins the piece from site A, the key and the piece from site B. A linking failure in
        // either site propagates out of toString.
        return decryptSiteA(siteIndex & mask, seed) + key + decryptSiteB(keyLength, maskA ^ maskB);
    }

    /**
     * Matches the signature of bootstrap: Lookup, name and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's signature, (int, long) returning String, which site() checks against the linked
     * target.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Builds the call site for slot 0 on first use, then reuses it. invokeExact needs the exact
     * type (int, long)String, which is why the result is cast to String and the arguments stay
     * primitive.
     */
    private static String decryptSiteA(int index, long key) {
        LinkageCache h = LinkageCache.cells.get(0);
        if (h == null) {
            try {
                h = LinkageCache.keep(0,
                        LinkageCache.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                h = LinkageCache.keep(0, null, error);
            }
        }
        
        try {
            return (String) ((CallSite) h.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the target's exceptions, checked or not, without wrapping them.
            throw LinkageCache.pass(thrown);
        }
    
    }

    /**
     * Same as decryptSiteA, but it keeps its own call site in slot 2, so the two sites are linked
     * separately.
     */
    private static String decryptSiteB(int index, long key) {
        LinkageCache h = LinkageCache.cells.get(2);
        if (h == null) {
            try {
                h = LinkageCache.keep(2,
                        LinkageCache.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                h = LinkageCache.keep(2, null, error);
            }
        }
            try {
                return (String) ((CallSite) h.get()).getTarget().invokeExact(index, key);
            } catch (Throwable thrown) {
                throw LinkageCache.pass(thrown);
            }
        
    }

    /**
     * Slot 0 holds site A, slot 1 the bootstrap handle and slot 2 site B. Each entry holds either
     * a value or the LinkageError that replaced it.
     */
    private static final class LinkageCache {
    
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored. A thread that loses a race receives the
         * winner's entry, so every caller sees the same value or error.
         */
        static LinkageCache keep(int index, Object value, LinkageError error) {
            LinkageCache next = new LinkageCache(value, error);
            cells.compareAndSet(index, null, next);
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access instead of returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type), requires a CallSite whose target type
         * equals arguments[2], lets Errors pass unchanged and wraps anything else in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise, for example, a NoSuchMethodException becomes a
         * NoSuchMethodError whose cause is that exception when it has no cause of its own.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable err) throws T {
            throw (T) err;
        }

    }
}
