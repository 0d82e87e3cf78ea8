/*
 * Holds a message, a code and a cause, and keeps a table of four Base64-encoded, DES-encrypted
 * strings that are decrypted on first use and cached by index. Class initialization sets the
 * per-site index and key fields, then initTables fills encoded. toString reaches the decryptor
 * through four call sites, each linked once through a MethodHandle bootstrap. The Linkage cells
 * keep each linked site, or the error from linking it, for later calls.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringVault {
    public StringVault(String message, int code) {
        // Leaves cause null, so toString prints "null" in its place.
        this(message, code, null);
    }

    /**
     * With mask at 1 and flagBits at 0 as initialized, this returns true for any nonzero code and
     * false for code 0. Changing either static changes that rule for every instance.
     */
    public boolean isFlagged() {
        return code != 0 ? (mask & 1) != 0 : (flagBits & 1) != 0;
    }

    public String toString() {
        // Each siteN call passes its own index, 0 to 3, and the XOR of its two key fields. The
        // four pairs hold the same values, so all four sites pass the same key and differ only in
        // index.
        return site0(site0Int, site0KeyA ^ site0KeyB) + this.getMessage() + site1(site1Int, site1KeyA ^ site1KeyB)
                + this.getCode() + site2(site2Int, site2KeyA ^ site2KeyB) + this.getCause()
                + site3(site3Int, site3KeyA ^ site3KeyB);
    }

    final String message;

    final int code;

    final Throwable cause;

    static int mask = Integer.reverse(Integer.MIN_VALUE); // 1
    /**
     * Rotating 0 gives 0, so flagBits starts at 0. cacheSize and encodedSize below both work out
     * to 4: 2^21 rotated right by 19, and bit 29 reversed to bit 2. That is one slot per site
     * index.
     */
    static int flagBits = (0 >>> 7 | 0 << ~7 + 1) & ~0;

    // Seed of the DES key, set by initTables
    static long cipherSeed;

    // The size of the cache
    static int cacheSize = (2097152 >>> 51 | 2097152 << ~51 + 1) & ~0;

    // The size of the encoded strings array
    static int encodedSize = Integer.reverse(536870912);

    // The cache of all decrypted strings
    static String[] cache = new String[cacheSize];

    // The Base64 encoded, encrypted strings
    static String[] encoded = new String[encodedSize];

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return this.code;
    }

    public Throwable getCause() {
        return this.cause;
    }

    public StringVault(String message, int code, Throwable cause) {
        this.message = message;
        this.code = code;
        this.cause = cause;
    }

    /**
     * Runs once from the static initializer. Any failure, checked or not, is rethrown unchanged
     * through sneakyThrow, so the JVM reports it from class initialization, wrapped in
     * ExceptionInInitializerError when it is not an Error.
     */
    static void initTables() {
        try {
            cipherSeed = 7837866931145832460L;

            // Define constants for decryption
            final long decodeMask = 0xDC2D9E976B241DFEL;
            // The XOR with decodeMask gives the 64-bit value whose eight bytes become the DES key.
            long seed = cipherSeed ^ decodeMask;

            // Create the cipher instance for decryption
            final Cipher cipherInstance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            Cipher cipher = cipherInstance;

            // Create the secret key factory
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory2 = secretKeyFactory;

            // Define the encoded key
            byte[] encodedKey = new byte[8];
            // Bytes go most significant first: byte i is (seed << 8i) >>> 56, so byte 1 holds bits
            // 55 to 48 and byte 7 the lowest byte.
            encodedKey[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                encodedKey[i] = (byte) (seed << i * 8 >>> 56);
            }

            // Create the secret key
            final SecretKey key = secretKeyFactory2.generateSecret(new DESKeySpec(encodedKey));

            // Zero IV
            byte[] iv = new byte[8];

            // Initialize the cipher object with the secret key and IV
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // upper is 1, so the body runs once with i = 0, and case 0 fills encoded[0] through
            // encoded[3]. The encoded array already exists here because its initializer comes
            // before the static block in the source.
            for (int i = 0, upper = 1; i < upper; i++) {
                switch (i) {
                case 0: {
                    StringVault.encoded[0] = (StringDecoderD.decodeFirst("",
                            (byte) 15, 65));
                    StringVault.encoded[1] = (StringDecoderA.decodeFourth("",
                            (byte) 15, 68));
                    StringVault.encoded[2] = (StringDecoderA.decodeFifth("",
                            (byte) 15, 69));
                    StringVault.encoded[3] = (StringDecoderTwo.decodeSixth("",
                            (byte) 15, 70));
                    break;
                }
                case 1: {
                    StringVault.encoded[0] = (StringDecoderDelta.decodeFourth("",
                            (byte) 15, 68));
                    StringVault.encoded[1] = (StringCipherF.decodeSixth("",
                            (byte) 15, 70));
                    StringVault.encoded[2] = (StringDecoderE.decodeFifth("",
                            (byte) 15, 69));
                    StringVault.encoded[3] = (ErrorMessages.decodeThird("",
                            (byte) 15, 67));
                    break;
                }
                case 2: {
                    StringVault.encoded[0] = (StringDecoderTwo.decodeThird("",
                            (byte) 15, 67));
                    break;
                }
                case 3: {
                    break;
                }
                case 4: {
                    StringVault.encoded[0] = (StringDecoderA2.decodeFourth(
                            "", (byte) 15, 68));
                    break;
                }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw sneakyThrow(thrown);
        }

    }

    // Binds a call site to the static decryptor "a", looked up by name
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle found for a is adapted with asType to the type the call site requests. It
            // is held in a MutableCallSite, whose target can be replaced later.
            return new MutableCallSite(lookup.findStatic(StringVault.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeFourth("",
                            (byte) 12, 68), StringVault.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original failure as its cause.
            throw new RuntimeException(ErrorPrefixDecoder.decodeThird("",
                    (byte) 12, 67) + name
                    + ErrorInfixDecoder.decodeFifth("", (byte) 12, 69)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from l XORed with 0x27 and with the same mask initTables applies, so
        // the same l always yields the same key.
        long key = l ^ 0x27L ^ 0xdc2d9e976b241dfeL;
        // Only the first call for an index decrypts. Later calls return the cached string, and the
        // l they pass is then not used. An index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException here.
        if (cache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher or the key factory is replaced by a RuntimeException
                // that drops the original exception.
                throw new RuntimeException(StringDecoderDelta.decodeSecond("",
                        (byte) 122, 66));
            }
            byte[] keyBytes = new byte[8];
            // Uses the same most-significant-first byte order as initTables.
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The string is decoded from Base64, then decrypted with DES and a zero IV, then read
            // as UTF-8.
            cache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[i])), StandardCharsets.UTF_8);
        }
        return cache[i];
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // These lines give the site indices 0, 1, 2 and 3 in order. 0 reversed is 0, 1 shifted by
        // 64 (that is, 0) stays 1, 2^19 rotated right by 18 is 2, and 3·2^19 rotated right by 19
        // is 3.
        site0Int = Integer.reverse(0);
        site0KeyA = Long.reverse(3467311903780217654L);
        site0KeyB = Long.reverse(-2017612633061982208L);
        site1Int = 1 >>> 64 | 1 << -64;
        site1KeyA = Long.reverse(3467311903780217654L);
        site1KeyB = Long.reverse(-2017612633061982208L);
        site2Int = (524288 >>> 210 | 524288 << -210) & ~0;
        site2KeyA = Long.reverse(3467311903780217654L);
        site2KeyB = Long.reverse(-2017612633061982208L);
        site3Int = 1572864 >>> 179 | 1572864 << -179;
        site3KeyA = Long.reverse(3467311903780217654L);
        site3KeyB = Long.reverse(-2017612633061982208L);

        // Call the initTables method
        initTables();
    }

    /**
     * These fields have no initializers, so the values set in the static block above stay. An
     * initializer here would overwrite them, because static initializers run in source order.
     */
    static long site0KeyA;

    static long site0KeyB;

    static int site0Int;

    static long site1KeyA;

    static long site1KeyB;

    static int site1Int;

    static long site2KeyA;

    static long site2KeyB;

    static int site2Int;

    static long site3KeyA;

    static long site3KeyB;

    static int site3Int;

    /**
     * A null cell means the site is not linked yet. It then invokes the bootstrap with a lookup,
     * an empty name and the (int, long) String type. invokeExact then needs the argument and
     * return types to match that type exactly.
     */
    private static String site0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored as well, so every later call rethrows the same error
                // instead of trying again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target threw, checked or not, without wrapping
            // it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all four sites; the sites use cells 0, 2, 3
        // and 4.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringVault.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before it is
                // stored, since a Linkage keeps only that type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: a lookup, a name and the requested type, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every site's target must have this type; Linkage.site checks it, and invokeExact depends
        // on it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Works like site0 but with its own cell, so each site links and fails on its own.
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

    private static String site2(int index, long key) {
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

    private static String site3(int index, long key) {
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

    // Links each call site once and caches either the result or the linkage error
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. When threads race, the first stored
            // Linkage wins and every caller gets that one back, even if its own result differed.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every get; a later success never replaces it.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the type, in that order, so
                // arguments[2] is the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs from the requested one is rejected here,
                // before invokeExact can fail on it.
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
                // A bootstrap must take at least two parameters with a Lookup first; otherwise
                // linking fails at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the requested class converts the bootstrap's result to
                // that type. A result of the wrong type fails with ClassCastException, which is
                // then wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is. Otherwise, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception, and any type not listed becomes IncompatibleClassChangeError.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Works like sneakyThrow: the cast lets any Throwable leave unwrapped, and the method
            // never returns.
            throw (T) thrown;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        // Returns the same reference it was given, so a null text comes back as null.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unpack(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String deobfuscate(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String resolve(String text, int key, int mode) {
        return text;
    }
}
