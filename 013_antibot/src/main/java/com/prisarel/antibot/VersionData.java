/*
 * Immutable record of a value, label, category, level and enabled flag, whose toString joins these
 * five values with separator texts held in encrypted form. Each separator comes from one of six
 * stringSite methods. Each of these links a call site through bootstrap on first use and caches it
 * in a Linkage cell. The site's target, a, decrypts the indexed entry of encodedStrings with DES
 * and caches the text in decodedStrings. The static initializer must allocate both tables before
 * initStrings fills encodedStrings, since a reads from both.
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

public class VersionData {

    private final String category;
    private final String value;
    private final VersionFormat level;
    private final boolean enabled;
    private final String label;

    /**
     * Arguments are stored out of name order: t becomes the value, indicator the label, property
     * the category, segmentFormat the level and fileExists the enabled flag.
     */
    public VersionData(String t, String indicator, String property, VersionFormat segmentFormat, boolean fileExists) {
        this.value = t;
        this.label = indicator;
        this.category = property;
        this.level = segmentFormat;
        this.enabled = fileExists;
    }

    public String getValue() {
        return value;
    }

    public String getCategory() {
        return category;
    }

    public VersionFormat getLevel() {
        return level;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Each separator call passes an index and a key, some first masked or XOR-ed with mask
        // fields set in the static initializer. The pieces are concatenated in the order value,
        // label, category, level, enabled. The first call through each site links it, so later
        // calls skip the bootstrap step.
        return stringSite0(index0 & indexMask0, key0) + getValue()
                + stringSite1(index1, key1 ^ keyMask1) + getLabel()
                + stringSite2(index2, key2 ^ keyMask2) + getCategory()
                + stringSite3(index3 & indexMask3, key3) + getLevel()
                + stringSite4(index4, key4 ^ keyMask4) + isEnabled()
                + stringSite5(index5, key5 ^ keyMask5);
    }

    // Index and key pairs passed to the string call sites used by toString
    private static long keyMask5;
    private static int indexMask0;
    private static long key3;
    private static long keySeed;
    private static String[] encodedStrings;
    private static int index2;
    private static long key4;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static long key2;
    private static long keyMask2;
    private static int index1;
    private static long key0;
    private static int index3;
    private static int index4;
    private static int indexMask3;
    private static long keyMask4;
    private static int index5;
    private static int index0 = Integer.reverse(0);
    private static long keyMask1;
    private static long key5;
    private static int decodedCount;
    private static long key1;

    static {
        // An expression of the form x >>> n | x << ~n + 1 rotates x right by n modulo 32, because
        // ~n + 1 equals -n. Integer.reverse and Long.reverse flip the bit order of their argument.
        indexMask0 = -1 >>> 214 | -1 << ~214 + 1;
        key0 = Long.reverse(-5094748806935044166L);
        index1 = Integer.reverse(Integer.MIN_VALUE);
        key1 = Long.reverse(5858005486830002106L);
        keyMask1 = Long.reverse(-1729382256910270464L);
        index2 = Integer.reverse(1073741824);
        key2 = Long.reverse(5858005486830002106L);
        keyMask2 = Long.reverse(-1729382256910270464L);
        index3 = Integer.reverse(-1073741824);
        indexMask3 = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
        key3 = Long.reverse(-5094748806935044166L);
        index4 = 2 >>> 191 | 2 << ~191 + 1;
        key4 = Long.reverse(5858005486830002106L);
        keyMask4 = Long.reverse(-1729382256910270464L);
        index5 = Integer.reverse(-1610612736);
        key5 = Long.reverse(5858005486830002106L);
        keyMask5 = Long.reverse(-1729382256910270464L);
        // decodedCount and encodedCount size the two tables. Method a indexes both tables with the
        // same index, so every index that toString passes must be below both counts.
        decodedCount = 768 >>> 231 | 768 << ~231 + 1;
        encodedCount = Integer.reverse(1610612736);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after the arrays are created, because initStrings writes into encodedStrings.
        initStrings();
    }

    // Prepares the cipher and fills the table of encoded strings
    private static void initStrings() {
        try {
            keySeed = 6771535187299521162L;
            // The stored seed is XOR-ed with a fixed constant to form the 64-bit key material.
            long key = keySeed ^ 0x7937e4eaec6ab177L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the key into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56. For example, a key of 0x0102030405060708 yields the bytes 1, 2, ..., 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh 8-byte array, the same as the one
            // that a uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each entry comes from a decoding helper given the same byte and a
                        // per-entry number. The results are the Base64 texts that a later decodes
                        // and decrypts.
                        encodedStrings[0] = TextStore.reveal("", (byte) 69, 69);
                        encodedStrings[1] = TextPool.unmask("", (byte) 69, 68);
                        encodedStrings[2] = TextTable.restore("", (byte) 69, 70);
                        encodedStrings[3] = TextTable.unmask("", (byte) 69, 68);
                        encodedStrings[4] = TextBundle.reveal("", (byte) 69, 69);
                        encodedStrings[5] = TextArchive.reveal("", (byte) 69, 69);
                        break;
                    case 1:
                        encodedStrings[0] = TextStore.unscramble("", (byte) 69, 67);
                        encodedStrings[1] = TextVault.reveal("", (byte) 69, 69);
                        encodedStrings[2] = TextCache.unmask("", (byte) 69, 68);
                        encodedStrings[3] = TextLedger.decode("", (byte) 69, 65);
                        encodedStrings[4] = TextCatalog.decrypt("", (byte) 69, 66);
                        encodedStrings[5] = TextRegistry.unmask("", (byte) 69, 68);
                        break;
                    case 2:
                        encodedStrings[0] = TextIndex.decrypt("", (byte) 69, 66);
                        break;
                    case 4:
                        encodedStrings[0] = TextRegistry.unscramble("", (byte) 69, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable without wrapping. A checked cipher
            // exception therefore escapes the static initializer and surfaces as
            // ExceptionInInitializerError; an Error surfaces as itself.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The looked-up static method is adapted with asType to the type that the site
            // requests. This lets invokeExact with an int and a long returning String in the
            // stringSite methods match exactly.
            return new MutableCallSite(lookup.findStatic(VersionData.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextLedger.unscramble("", (byte) 116, 67),
                            VersionData.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or descriptor-parsing failure is reported with the requested name and type,
            // and keeps the original exception as its cause.
            throw new RuntimeException(TextDepot.reveal("", (byte) 116, 69) + name
                    + TextRegistry.unmask("", (byte) 116, 68) + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The passed key is XOR-ed with two fixed constants to produce the key material for this
        // entry.
        long derivedKey = key ^ 0x17L ^ 0x7937e4eaec6ab177L;
        // A null entry means this index has not been decrypted yet. After the first success, the
        // cached String is returned without touching the cipher again.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported as an unchecked
                // exception that carries no cause.
                throw new RuntimeException(TextSource.restore("", (byte) 5, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted with doFinal and read as UTF-8. If any
            // step throws, the entry stays null, so the next call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown as is, whether
     * checked or not. The RuntimeException return type only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches this site. On first use, the bootstrap handle is invoked with a lookup, a name
     * and the site type. A LinkageError is cached too, so every later call rethrows that same
     * error instead of trying again.
     */
    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // Linkage.site has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all six sites. A reflective lookup failure is
     * converted by failure into the matching LinkageError and cached like any other linking error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VersionData.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the parameters of bootstrap (Lookup, String, MethodType) with an Object return
     * type, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type that every string site exposes; Linkage.site compares each site's target type
     * against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking path as stringSite0, cached in cell 2.
     */
    private static String stringSite1(int index, long key) {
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

    /**
     * Same linking path as stringSite0, cached in cell 3.
     */
    private static String stringSite2(int index, long key) {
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

    /**
     * Same linking path as stringSite0, cached in cell 4.
     */
    private static String stringSite3(int index, long key) {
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

    /**
     * Same linking path as stringSite0, cached in cell 5.
     */
    private static String stringSite4(int index, long key) {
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

    /**
     * Same linking path as stringSite0, cached in cell 6.
     */
    private static String stringSite5(int index, long key) {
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

    // Holds each linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * Seven cells: cell 0 and cells 2 to 6 hold the six string sites, and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first result for a cell. A thread that loses the race
         * gets the winner's entry back, so all callers share one site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached linking error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type passed
                // as arguments[2]. If it is not, the exceptions thrown here are wrapped below.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned directly. Otherwise the
            // exception type picks the error: IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError for the matching reflective exception, and
            // IncompatibleClassChangeError for anything else.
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
            // The cause is set to the underlying cause when there is one, and otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked rethrow as sneakyThrow, so a throwable from a site's target
         * leaves the stringSite methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
