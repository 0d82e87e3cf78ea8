/*
 * Holds a pair of key strings and renders them with text that is kept only in encrypted form
 * inside the class. The static initializer sizes two five-slot tables and fills the encrypted one
 * with Base64 text. create, toString and the five text helpers then ask for entries by index and
 * key. Each helper links a MutableCallSite once, through the bootstrap method c, to the decrypting
 * method a, keeps it in a Linkage cell and invokes it. Method a decrypts an entry on first use and
 * returns the cached plaintext after that, so the static initializer must finish before any text
 * is requested.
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

/**
 * Immutable value holding a prefix and a suffix; instances come from the constructor directly or
 * from create, which rewrites the private key first.
 */
public class KeyType {

    /**
     * Stores both references as given; a null prefix or suffix is not rejected here and prints as
     * null in toString.
     */
    public KeyType(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    private final String prefix;

    public String getSuffix() {
        return suffix;
    }

    private final String suffix;

    /**
     * The site key becomes the suffix unchanged. The private key has every literal occurrence of
     * the decrypted search text (entry 0) replaced by the decrypted replacement text (entry 1),
     * and the result is the prefix. A null privateKey throws NullPointerException from replace,
     * and if the search text does not occur, the prefix equals the private key.
     */
    public static KeyType create(String siteKey, String privateKey) {
        String suffix = siteKey;
        String prefix = privateKey
                .replace(searchText(searchIndex, searchKey), replacementText(replacementIndex, replacementKey));
        return new KeyType(prefix, suffix);
    }

    /**
     * Joins five parts in order: decrypted entry 2, the prefix, entry 3, the suffix and entry 4.
     * The footer key is footerKey XOR footerMask, and the separator index is ANDed with
     * separatorMask, which is all ones, so index 3 passes through unchanged.
     */
    @Override
    public String toString() {
        return headerText(headerIndex, headerKey) + getPrefix() + separatorText(separatorIndex & separatorMask,
                separatorKey) + getSuffix() + footerText(footerIndex, footerKey ^ footerMask);
    }

    /**
     * Base64 ciphertexts for indexes 0 to 4, filled once by loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long seedKey;
    /**
     * Both shifts of zero give zero, so the search text is entry 0.
     */
    private static int searchIndex = 0 >>> 9 | 0 << -9;
    private static long searchKey;
    private static int replacementIndex;
    private static long replacementKey;
    private static int headerIndex;
    private static long headerKey;
    private static int separatorIndex;
    private static int separatorMask;
    private static long separatorKey;
    private static int footerIndex;
    private static long footerKey;
    private static long footerMask;
    private static int cacheSize;
    private static int encryptedCount;

    static {
        // The key is stored bit-reversed; this reversed long is what reaches a, which XORs it
        // further before use.
        searchKey = Long.reverse(-3811034671847711507L);
        // Shift distances are taken mod 32. 45 becomes 13, so 8192 >>> 13 is 1. ~45 + 1 is -45,
        // which becomes 19, so 8192 << 19 is 2^32 and overflows to 0. The OR gives 1, and & ~0
        // keeps it, so the replacement text is entry 1.
        replacementIndex = (8192 >>> 45 | 8192 << ~45 + 1) & ~0;
        replacementKey = Long.reverse(-3811034671847711507L);
        // Reversing bit 30 gives bit 1, so the header is entry 2. Below, separatorIndex reverses
        // bits 31 and 30 to bits 0 and 1, giving 3, and footerIndex reverses bit 29 to bit 2,
        // giving 4.
        headerIndex = Integer.reverse(1073741824);
        headerKey = Long.reverse(-3811034671847711507L);
        separatorIndex = Integer.reverse(-1073741824);
        // Reversing all ones gives all ones (-1), so the AND in toString leaves the separator
        // index as it is.
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-3811034671847711507L);
        footerIndex = Integer.reverse(536870912);
        // toString passes footerKey ^ footerMask to a, so both values together form the footer key
        // and changing either one alone changes it.
        footerKey = Long.reverse(-4531610612226990867L);
        footerMask = Long.reverse(720575940379279360L);
        // The constant has bits 31 and 29 set; reversed, they become bits 0 and 2, so the cache
        // holds 5 slots.
        cacheSize = Integer.reverse(-1610612736);
        // 159 mod 32 is 31, so the unsigned shift moves bit 31 of 0x80000002 down to 1. -159 mod
        // 32 is 1, so the left shift turns 0x80000002 into 4. The OR gives 5, matching the cache
        // size, so each index 0 to 4 exists in both tables.
        encryptedCount = (-2147483646 >>> 159 | -2147483646 << -159) & ~0;
        // Both arrays must exist before loadEncryptedStrings writes into encryptedStrings, so this
        // order is required.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    // Fills the table of Base64 encoded, DES encrypted strings
    private static void loadEncryptedStrings() {
        // Builds and initializes a decrypting cipher from seedKey, then stores the entries; the
        // stored text stays encrypted until a decrypts it on demand.
        try {
            seedKey = -5243443709823010685L;
            // The 64-bit key material is the seed XORed with a fixed constant.
            long decodeKey = seedKey ^ 0x51f7e3724e28c1adL;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), (byte) (22 + 47), 83,
                    (byte) (15 + 32), (byte) (19 + 48), (byte) (20 + 46), (byte) (12 + 55), (byte) (42 + 5),
                    (byte) (12 + 68), (byte) (48 + 27), (byte) (2 + 65), (byte) (33 + 50), (byte) (25 + 28),
                    (byte) (42 + 38), (byte) (15 + 82), (byte) (96 + 4), (byte) (36 + 64), 105, (byte) (109 + 1),
                    (byte) (2 + 101)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14),
                    (byte) (2 + 67), 83}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first. Shifting left by i*8 and
            // then right by 56 isolates byte i, so 0x0102030405060708 yields 1, 2, ... 8.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (decodeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (decodeKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes its key from the first eight bytes
            // of key.
            decryptCipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With a bound of 1, the loop body runs once with i equal to 0, so the case 0
            // assignments fill slots 0 to 4.
            int i2 = 1;
            for (int i = 0; i < i2; i++) {
                switch (i) {
                    case 0:
                        // Each slot receives text from a decoder helper given a literal and two
                        // numbers; a later Base64 decode in a throws if a slot does not hold valid
                        // Base64.
                        encryptedStrings[0] = ThetaDecoder.decodeFifth("\u0598\u0590\u0588\u0598\u0579\u0596\u057c\u05a1\u0564\u05a4\u059d\u0574",
                                (byte) 112, 69);
                        encryptedStrings[1] = DeltaDecoder.decodeFifth("\u056e\u059c\u0560\u05a6\u0598\u0583\u056a\u05a5\u05a5\u057c\u056e\u0574",
                                (byte) 112, 69);
                        encryptedStrings[2] = EtaDecoder.decodeSecond("\u01a0\u018f\u01d1\u01a9\u01d7\u01d7\u01c6\u0199\u01ae\u01b7\u01ce\u01bd\u01e3\u01d1\u01d8\u01b8\u01a8\u01c9\u01b8\u01b9\u01a2\u01d8\u01b9\u01d8\u01d1\u01ec\u01b1\u01ec\u01e8\u01d1\u01c8\u01c3",
                                (byte) 112, 66);
                        encryptedStrings[3] = OmicronDecoder.decodeFifth("\u059f\u0584\u0593\u0580\u057a\u0575\u0574\u0583\u058d\u0586\u05a5\u05a2\u05a0\u0588\u057b\u0588\u05a8\u0581\u05b8\u05b5\u058e\u0598\u0583\u05af\u05b9\u0594\u0593\u05a0\u059f\u05c3\u05c4\u059f",
                                (byte) 112, 69);
                        encryptedStrings[4] = UpsilonDecoder.decodeFourth("\u053e\u056b\u054b\u057f\u0581\u056c\u054e\u057d\u0571\u0563\u0554\u054d",
                                (byte) 112, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = OmegaDecoder.decodeSecond("\u01b8\u01b5\u01c5\u01b5\u01d3\u01c9\u01c8\u01ac\u01a8\u01ae\u01a1\u01a7",
                                (byte) 112, 66);
                        encryptedStrings[1] = XiDecoder.decodeFifth("\u055f\u0563\u0578\u059f\u058a\u056a\u0580\u0574\u0576\u0578\u0566\u0574",
                                (byte) 112, 69);
                        encryptedStrings[2] = MuDecoder.decodeFirst("\u01a0\u018f\u01d1\u01a9\u01d7\u01d7\u01c6\u0199\u01ae\u01b7\u01ce\u01bd\u01e3\u01d1\u01d8\u01b8\u01a8\u01c9\u01b8\u01b9\u01a2\u01ce\u01da\u01c6\u01a2\u01c4\u01c1\u01c9\u01f0\u01ea\u01f5\u01e0",
                                (byte) 112, 65);
                        encryptedStrings[3] = XiDecoder.decodeFourth("\u0578\u055d\u056c\u0559\u0553\u054e\u054d\u055c\u0566\u055f\u057e\u057b\u0579\u0561\u0554\u0561\u0581\u055a\u0591\u058e\u0567\u0572\u0583\u0586\u058b\u056f\u0569\u0594\u058e\u0599\u0576\u0599",
                                (byte) 112, 68);
                        encryptedStrings[4] = BetaDecoder.decodeFourth("\u055f\u0579\u0548\u055b\u056c\u055d\u0562\u0563\u057d\u0588\u053f\u054d",
                                (byte) 112, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ChiDecoder.decodeFirst("\u01b9\u01d2\u0195\u0194\u01c8\u01af\u01dc\u01bd\u01a8\u0199\u019d\u01a7",
                                (byte) 112, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = IotaDecoder.decodeSixth("\u0599\u0596\u05a6\u057e\u05aa\u057e\u0563\u0597\u058b\u058b\u0566\u0574",
                                (byte) 112, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves unwrapped through rethrow. Because this runs
            // from the static initializer, the JVM reports a non-Error failure as
            // ExceptionInInitializerError and the class is not usable afterward.
            throw rethrow(t);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method
    private static String a(int initDecryptIndex, long initDecryptKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed by the call site is XORed with 0x50 and a fixed constant to get the key
        // material, so the caller's value is never the key itself.
        long decodeKey = initDecryptKey ^ 0x50L ^ 0x51f7e3724e28c1adL;
        // Decryption runs only while the slot is null; later calls for the same index return the
        // stored string without touching the cipher, whatever key they pass.
        if (decryptedStrings[initDecryptIndex] == null) {
            Cipher decryptCipher;
            SecretKeyFactory skf;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (38 + 31),
                        (byte) (53 + 30), (byte) (45 + 2), (byte) (12 + 55), (byte) (44 + 22), (byte) (31 + 36),
                        (byte) (21 + 26), (byte) (12 + 68), (byte) (60 + 15), (byte) (48 + 19), 83, (byte) (7 + 46), 80,
                        (byte) (40 + 57), (byte) (55 + 45), (byte) (20 + 80), (byte) (70 + 35), (byte) (38 + 72),
                        (byte) (8 + 95)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (21 + 48), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException with a decoded message, and the original exception is not
                // attached.
                throw new RuntimeException(SigmaDecoder.decodeSecond("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u04af\u04a2\u0483\u04a6\u04ab\u04a5\u04a3\u0493\u04a5\u04a1\u04a6",
                        (byte) 42, 66));
            }
            // Same big-endian split as in loadEncryptedStrings: element i holds bits 63-8i down to
            // 56-8i of decodeKey.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (decodeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (decodeKey << i * 8 >>> 56);
            }
            decryptCipher.init(2, skf.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. Any
            // decoding or cipher exception propagates to the caller and leaves the slot null, so
            // the next call tries again.
            decryptedStrings[initDecryptIndex] = new String(decryptCipher
                    .doFinal(Base64.getDecoder().decode(encryptedStrings[initDecryptIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[initDecryptIndex];
    }

    // Bootstrap method for the string call sites; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of KeyType by the name and descriptor built here and wraps
            // it in a MutableCallSite. asType adapts it to the requested type, which is (int,
            // long)String for every caller in this class. The name argument does not pick the
            // target; it appears only in the error message.
            return new MutableCallSite(lookup.findStatic(KeyType.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KappaDecoder.decodeFifth("\u0531\u0553\u0555\u0535\u0559\u0578\u0570\u0586\u0572\u0541\u057f\u0575\u0583\u057d\u0546\u056b\u058d\u058c\u0584\u058a\u0584\u0559",
                    (byte) 77, 69), KeyType.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or type failure becomes a RuntimeException whose message includes the
            // requested name and type, with the cause attached.
            throw new RuntimeException(LambdaDecoder.decodeFourth("\u04ff\u050c\u050b\u04ce\u050e\u050a\u0505\u050e\u0519\u0508\u04d5\u0508\u0516\u051d\u0513\u050d\u051b\u0521\u04dd\u0878\u086b\u084c\u086f\u0874\u086e\u086c\u085c\u086e\u086a\u086f\u04f4",
                    (byte) 77, 68) + name + ZetaDecoder.decodeSixth("\u0543", (byte) 77, 70)
                    + type.toString(), ex);
        }
    }

    /**
     * Throws t as T, which callers infer as RuntimeException, so checked exceptions pass through
     * without being declared or wrapped. The return type lets callers write throw rethrow(t) so
     * that the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds the call site for the search text, and the first call links it. The
     * compareAndSet in keep makes concurrent first calls use one stored site. A LinkageError
     * during linking is stored as well, so later calls rethrow that same error instead of
     * retrying.
     */
    private static String searchText(int initCacheIndex, long initCacheKey) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                        decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which site already checked
            // against decryptType; the String cast is part of matching that signature.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(initCacheIndex, initCacheKey);
        } catch (Throwable t) {
            // Exceptions from a, including its checked cipher exceptions, propagate unwrapped
            // through pass.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method c; all five text helpers share it, so c is
     * looked up only once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(KeyType.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // A reflective failure is converted to a LinkageError before it is cached, so get
                // later throws an Error rather than a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, matching the declaration of c for findStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType rtMethodType = MethodType.methodType(Object.class, paramTypes);
        return rtMethodType;
    }

    /**
     * (int, long)String, the shape of a and the type that site requires of every call-site target.
     */
    private static MethodType decryptType() {
        Class<?>[] paramTypes = new Class<?>[]{int.class, long.class};
        MethodType rtMethodType = MethodType.methodType(String.class, paramTypes);
        return rtMethodType;
    }

    /**
     * Same scheme as searchText on cell 2, for the replacement text used by create.
     */
    private static String replacementText(int initCacheIndex, long initCacheKey) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83",
                        decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(initCacheIndex, initCacheKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 3, for the header text in toString. The name argument repeats the one in searchText,
     * but each cell links its own call site.
     */
    private static String headerText(int initCacheIndex, long initCacheKey) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                        decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(initCacheIndex, initCacheKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 4, for the separator placed between prefix and suffix in toString.
     */
    private static String separatorText(int initCacheIndex, long initCacheKey) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83",
                        decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(initCacheIndex, initCacheKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 5, for the footer text that ends toString.
     */
    private static String footerText(int initCacheIndex, long initCacheKey) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86",
                        decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(initCacheIndex, initCacheKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites and method handles, or the error that linking raised
    private static final class Linkage {
        /**
         * Six cells: 0 search, 1 bootstrap handle, 2 replacement, 3 header, 4 separator, 5 footer;
         * a null cell means it is not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        /**
         * When set, this takes precedence over value: get throws it on every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer for a cell succeeds. A losing caller discards its own Linkage and
         * returns the stored one, so a cell never changes once set.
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
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through unchanged. Every
         * other throwable, including the ClassCastException and WrongMethodTypeException raised
         * here, is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and Lookup first, and invokes it. The
         * result then goes through an identity handle for the class in arguments[2], which
         * converts it to that type or throws. Errors are handled as in site.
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
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * the matching Error, and anything else maps to IncompatibleClassChangeError.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself, so the stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as KeyType.rethrow, used by the text helpers on failure.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
