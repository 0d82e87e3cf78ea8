/*
 * Holds a fixed title, label, list of lines and optional path, and renders them in toString
 * between five text fragments that are stored encrypted. The static initializer sets the index and
 * key fields and loads Base64 ciphertexts into encrypted. Each fragment accessor links a CallSite
 * once through the bootstrap method c and caches it, or the linking error, in a Linkage cell. It
 * then invokes the site's target with an index and key; that target is a static method of this
 * class resolved inside c. Decrypted fragments are cached in decrypted, so each index is decrypted
 * at most once.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds a constructor over the four instance fields in declaration order (title, label,
 * lines, location) and the getters that toString calls.
 */
@AllArgsConstructor
@Getter
public class ConfigSnapshot {

    // Indices and keys of the encrypted fragments joined by toString
    private static int titlePartIndex = 0;
    /**
     * Long.reverse flips the bit order, so the stored key is not the literal itself; titlePartKey,
     * locationPartKey and closingPartKey all reverse the same literal and so hold equal values.
     */
    private static long titlePartKey = Long.reverse(7882462875983951347L);
    private static int labelPartIndex;
    private static long labelPartKey;
    private static long labelPartMask;
    private static int linesPartIndex;
    private static long linesPartKey;
    private static long linesPartMask;
    private static int locationPartIndex;
    private static long locationPartKey;
    private static int closingPartIndex;
    private static int closingPartIndexMask;
    private static long closingPartKey;
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decrypted;
    private static String[] encrypted;
    private static long seed;

    private final String title;
    private final String label;
    private final List<String> lines;
    private final @Nullable Path location;

    static {
        labelPartIndex = 1;
        labelPartKey = Long.reverse(3126661669480707571L);
        // toString XORs each of the label and lines keys with its mask; both pairs reverse the
        // same two literals, so labelPart and linesPart receive the same key.
        labelPartMask = Long.reverse(5044031582654955520L);
        linesPartIndex = 2;
        linesPartKey = Long.reverse(3126661669480707571L);
        linesPartMask = Long.reverse(5044031582654955520L);
        locationPartIndex = 3;
        locationPartKey = Long.reverse(7882462875983951347L);
        closingPartIndex = 4;
        // A mask of -1 leaves the index unchanged under the & in toString, so closingPart still
        // receives 4.
        closingPartIndexMask = -1;
        closingPartKey = Long.reverse(7882462875983951347L);
        // Both counts are 5, matching indices 0 to 4 passed by toString; any other index would
        // throw ArrayIndexOutOfBoundsException when the arrays are read.
        decryptedCount = 5;
        encryptedCount = 5;
        // The arrays must exist before loadEncryptedStrings runs, because it writes straight into
        // encrypted.
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadEncryptedStrings();
    }

    @Override
    public String toString() {
        // The five fragments take slots 0 to 4 in order, and each field value sits between two of
        // them; a null location is printed as "null" by string concatenation.
        return titlePart(titlePartIndex, titlePartKey) + getTitle()
                + labelPart(labelPartIndex, labelPartKey ^ labelPartMask) + getLabel()
                + linesPart(linesPartIndex, linesPartKey ^ linesPartMask) + getLines()
                + locationPart(locationPartIndex, locationPartKey) + getLocation()
                + closingPart(closingPartIndex & closingPartIndexMask, closingPartKey);
    }

    // Decrypts and caches the fragment at the given index; the bootstrap method looks it up by the name "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to get the 64-bit value whose bytes form
        // the cipher key.
        long mixedKey = key ^ 0x62L ^ 0x37bd3c5edc9e745bL;
        // The null check means the cipher work runs only on the first request for an index; later
        // calls return the cached string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (43 + 25), (byte) (67 + 2), (byte) (44 + 39),
                        (byte) (26 + 21), (byte) (24 + 43), (byte) (6 + 60), (byte) (12 + 55), 47, 80, (byte) (38 + 37),
                        (byte) (62 + 5), (byte) (15 + 68), (byte) (27 + 26), (byte) (6 + 74), (byte) (11 + 86),
                        (byte) (5 + 95), (byte) (47 + 53), (byte) (51 + 54), (byte) (28 + 82), (byte) (73 + 30)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (17 + 52), (byte) (73 + 10)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException whose
                // message is decoded by ConfigStrings, without the original exception attached as
                // cause.
                throw new RuntimeException(ConfigStrings.decipher("\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0825\u081f\u0818\u0816\u082e\u0837\u083b\u0827",
                        (byte) 55, 67));
            }
            // The 64-bit value is split big-endian: byte 0 is the top 8 bits and byte i is bits
            // shifted left i*8 then right 56. For example, 0x0102030405060708 gives 01 02 03 04 05
            // 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key goes through DESKeySpec and the key factory,
            // and the IV is a fixed eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a wrong key usually
            // surfaces as BadPaddingException, which this method declares.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void loadEncryptedStrings() {
        try {
            seed = -3482306710859405612L;
            // The fixed seed is XORed with the same constant that a uses, then split into key
            // bytes the same way.
            long key = seed ^ 0x37bd3c5edc9e745bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, (byte) (46 + 37), (byte) (17 + 30),
                    (byte) (27 + 40), (byte) (23 + 43), (byte) (32 + 35), (byte) (7 + 40), (byte) (8 + 72),
                    (byte) (27 + 48), (byte) (47 + 20), (byte) (21 + 62), (byte) (26 + 27), (byte) (28 + 52),
                    (byte) (70 + 27), (byte) (85 + 15), (byte) (59 + 41), (byte) (93 + 12), (byte) (24 + 86),
                    (byte) (39 + 64)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (6 + 62),
                    (byte) (47 + 22), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // The cipher is set up in decrypt mode with the same fixed zero IV as in a.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Because count is 1, the loop runs only step 0, so the case 0 assignments are the
            // ones that fill encrypted.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Each slot's ciphertext comes from a different decoder class with its own
                        // parameters; the slot index must match the index that toString passes for
                        // that fragment.
                        encrypted[0] = CharDecoder.unmask("\u0544\u051d\u0552\u0551\u0549\u055d\u051e\u0564\u054e\u0531\u055e\u052f\u0540\u0535\u0539\u055d\u055f\u052b\u0538\u0546\u052b\u056c\u0547\u0545\u053e\u0575\u0564\u0553\u0556\u0573\u056a\u0552\u0568\u0547\u054b\u057d\u0558\u0555\u057a\u0560\u0563\u0560\u054e\u054b",
                                (byte) 39, 69);
                        encrypted[1] = StringDecoder.decode("\u0142\u0118\u0132\u00ff\u0144\u011f\u0120\u011f\u011d\u0108\u0108\u010f\u0145\u014a\u0106\u0155\u010d\u0140\u012c\u0124\u014f\u0133\u0120\u0121",
                                (byte) 39, 66);
                        encrypted[2] = FlagsList.decipher("\u0492\u0471\u047b\u0486\u047c\u0481\u04a6\u045c\u046b\u0487\u048e\u0496\u0479\u0483\u04b0\u04a7\u04a5\u048e\u0491\u0468\u04b4\u04b6\u047d\u047e",
                                (byte) 39, 67);
                        encrypted[3] = ShiftDecoder.decode("\u0115\u0136\u0135\u011b\u0126\u011f\u0122\u0108\u0140\u0130\u0146\u0115",
                                (byte) 39, 66);
                        encrypted[4] = OffsetDecoder.decode("\u010e\u013f\u011b\u0146\u0117\u0140\u0137\u010b\u011b\u0142\u0124\u0115",
                                (byte) 39, 66);
                        break;
                    case 1:
                        encrypted[0] = ConfigStrings.decode("\u012e\u0107\u013c\u013b\u0133\u0147\u0108\u014e\u0138\u011b\u0148\u0119\u012a\u011f\u0123\u0147\u0149\u0115\u0122\u0130\u0115\u0156\u0131\u012f\u0128\u015f\u014e\u013d\u0140\u015d\u0154\u013c\u011c\u0159\u0144\u011f\u013f\u0124\u0144\u0162\u0128\u0140\u0140\u0135",
                                (byte) 39, 66);
                        encrypted[1] = TextDecoder.unmask("\u0558\u052e\u0548\u0515\u055a\u0535\u0536\u0535\u0533\u051e\u051f\u0521\u0550\u0569\u0527\u0525\u0556\u054d\u054d\u053c\u053c\u0549\u0536\u0537",
                                (byte) 39, 69);
                        encrypted[2] = ByteSource.decipher("\u0492\u0471\u047b\u0486\u047c\u0481\u04a6\u045c\u046b\u0487\u048e\u0460\u0478\u046c\u0467\u0488\u04a4\u049c\u0475\u048e\u04ad\u0490\u047d\u047e",
                                (byte) 39, 67);
                        encrypted[3] = TextDecoder.decode("\u0132\u00f9\u011e\u0128\u0119\u0138\u0146\u0119\u0137\u0121\u0110\u010d\u0142\u0147\u0132\u012d\u013e\u0158\u012c\u0129\u0136\u0159\u0120\u0121",
                                (byte) 39, 66);
                        encrypted[4] = TextDecoder.decipher("\u045b\u046f\u046e\u04a1\u0465\u0479\u0493\u047b\u0497\u04a9\u0468\u0472",
                                (byte) 39, 67);
                        break;
                    case 2:
                        encrypted[0] = CodePointDecoder.unscramble("\u0474\u046e\u047c\u046f\u0493\u049b\u0480\u0482\u0483\u0476\u0495\u0464\u04a3\u04aa\u049b\u046a\u04aa\u0487\u046d\u0470\u04ac\u04b3\u0481\u0491\u04aa\u04ae\u04a7\u048f\u047d\u049e\u0493\u04c2",
                                (byte) 39, 68);
                        break;
                    case 4:
                        encrypted[0] = MaskDecoder.unscramble("\u048d\u04a5\u0494\u049f\u0491\u0491\u04a9\u04a6\u0467\u0499\u049f\u0472",
                                (byte) 39, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable is rethrown unchanged. Because this runs from the static initializer,
            // a non-Error exception reaches callers as ExceptionInInitializerError when the class
            // initialises.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the fragment call sites; looked up by the name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from bytes and a descriptor
            // decoded by KeyDecoder, resolved with this class's loader. asType then adapts it to
            // the requested type, so Linkage.site's exact type check passes.
            return new MutableCallSite(lookup.findStatic(ConfigSnapshot.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KeyDecoder.decipher("\u03f2\u0414\u0416\u03f6\u041a\u0439\u0431\u0447\u0433\u0402\u0440\u0436\u0444\u043e\u0407\u042c\u044e\u044d\u0445\u044b\u0445\u041a",
                    (byte) 7, 67), ConfigSnapshot.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup failures are wrapped with a message that includes the requested name and
            // type, and keep the original exception as cause.
            throw new RuntimeException(SeedDecoder.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0458\u0452\u044b\u0449\u0461\u046a\u046e\u045a\u00e2",
                    (byte) 7, 66) + name + ConfigStrings.decode("\u00c7", (byte) 7, 66)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so checked throwables escape without a throws clause. The
     * RuntimeException return type lets callers write throw, so the compiler treats the path as
     * ended.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String titlePart(int index, long key) {
        // Cell 0 holds the title site: the first call links it and later calls reuse it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument reaches c, which only uses it in its error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", partType()), null);
            } catch (LinkageError error) {
                // A linking error is cached instead of the site, so every later call rethrows that
                // same error through get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) returning String type that partType requests
            // and c's asType provides, including the String cast here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked exceptions from decryption are rethrown unchanged rather than wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all five fragment accessors, so c is looked
        // up only once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigSnapshot.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure before
                // caching, so get can throw them as unchecked errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature: Lookup, String and MethodType, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType partType() {
        // The shape of each fragment call: (int index, long key) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String labelPart(int index, long key) {
        // Same scheme as titlePart, using cell 2 and its own site name.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", partType()), null);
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

    private static String linesPart(int index, long key) {
        // Same scheme as titlePart, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", partType()), null);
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

    private static String locationPart(int index, long key) {
        // Same scheme as titlePart, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", partType()), null);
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

    private static String closingPart(int index, long key) {
        // Same scheme as titlePart, using cell 5, the last of the six cells.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", partType()), null);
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

    // Caches linked call sites and the bootstrap handle, or the error raised while linking them
    private static final class Linkage {
        /**
         * Cell layout: 0 title, 1 bootstrap handle, 2 label, 3 lines, 4 location, 5 closing.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so when two threads race, the first stored
            // Linkage wins and both return it.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so index 2 is the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested type exactly. Otherwise
                // WrongMethodTypeException is thrown and wrapped below as BootstrapMethodError.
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
                // The bootstrap must take at least two parameters, the first being Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is taken as a Class; passing the bootstrap result through that
                // class's identity handle converts it to that type, and a mismatch raises
                // ClassCastException, which ends up wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts as IncompatibleClassChangeError; the later checks replace it with a more
            // specific type, for example NoSuchMethodException becomes NoSuchMethodError.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the fragment accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
