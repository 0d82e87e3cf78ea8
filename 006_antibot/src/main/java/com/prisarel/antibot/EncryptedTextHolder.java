/*
 * Holds a text and, in toString, wraps it between two strings decrypted on demand. The static
 * initializer sizes two-slot arrays and fills encodedValues with Base64 cipher text. a decrypts
 * one slot with a DES key derived from a long and caches the plain text. linkedDecodeA and
 * linkedDecodeB reach that decryption through MutableCallSites built by the bootstrap c. The
 * bootstrap handle and both sites are linked lazily into CallSiteCell slots. Any linkage failure
 * is stored in its slot and rethrown on every later use.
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

public class EncryptedTextHolder implements TextHolder {
    /**
     * Evaluates to 2 in the static block; it is the length of decodedCache, one slot per entry of
     * encodedValues.
     */
    private static int cacheSize;
    private static String[] encodedValues;
    private static int saltInt;
    private static long decodeKey;
    private final String text;
    private static int prefixSalt = 0 >>> 8 | 0 << -8;
    private static int encodedCount;
    private static long suffixKey;
    private static long prefixKey;
    /**
     * Holds plain text by index; a null slot means that entry is not decrypted yet.
     */
    private static String[] decodedCache;
    private static long xorKey = Long.reverse(8643504692971350830L);

    static {
        prefixKey = Long.reverse(-4179340454199820288L);
        saltInt = 524288 >>> 83 | 524288 << -83;
        suffixKey = Long.reverse(-5623898926538380498L);
        cacheSize = 67108864 >>> 217 | 67108864 << -217;
        encodedCount = 33554432 >>> 56 | 33554432 << ~56 + 1;
        // The array sizes must be set before initEncodedValues writes encodedValues, which is why
        // this order matters.
        decodedCache = new String[cacheSize];
        encodedValues = new String[encodedCount];
        initEncodedValues();
    }

    // Looked up by name from the call site bootstrap; decrypts and caches an entry of encodedValues.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same second constant is also XORed into decodeKey in initEncodedValues, so both key
        // derivations strip the same mask.
        long mixedKey = key ^ 0x63L ^ 0xcc236b1efb84e7b1L;
        // Each index is decrypted at most once on the normal path, and later calls return the
        // cached string. An index outside 0..1 fails with ArrayIndexOutOfBoundsException.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), (byte) (23 + 46),
                        (byte) (59 + 24), (byte) (43 + 4), (byte) (2 + 65), (byte) (20 + 46), (byte) (30 + 37),
                        (byte) (20 + 27), 80, (byte) (11 + 64), 67, (byte) (75 + 8), (byte) (37 + 16), (byte) (40 + 40),
                        (byte) (50 + 47), (byte) (70 + 30), (byte) (96 + 4), (byte) (40 + 65), (byte) (102 + 8),
                        (byte) (44 + 59)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (76 + 7)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC3.decrypt("\u00fe\u010b\u010a\u00cd\u010d\u0109\u0104\u010d\u0118\u0107\u00d4\u0107\u0115\u011c\u0112\u010c\u011a\u0120\u00dc\u0466\u0472\u0459\u0479\u0445\u046f\u046e\u0475\u046b\u0474\u0480\u0462",
                        (byte) 14, 65));
            }
            // The eight key bytes are taken from the long, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // For i = 3, shifting left by 24 drops the top three bytes, and >>> 56 leaves the
                // fourth byte lowest; the (byte) cast keeps just those 8 bits.
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with the DES key built from the eight bytes and an
            // eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded to bytes, decrypted, and read back as
            // UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedValues[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Bootstrap for the linked call sites, looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The call site is mutable and its handle is adapted by asType to the type the caller
            // asked for. A mismatch there fails with WrongMethodTypeException, which the catch
            // turns into a RuntimeException.
            return new MutableCallSite(lookup.findStatic(EncryptedTextHolder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u0165\u0187\u0189\u0169\u018d\u01ac\u01a4\u01ba\u01a6\u0175\u01b3\u01a9\u01b7\u01b1\u017a\u019f\u01c1\u01c0\u01b8\u01be\u01b8\u018d",
                    (byte) 95, 66), EncryptedTextHolder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, so a failed link shows which site
            // could not be bound.
            throw new RuntimeException(ErrorMessages.decode("\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u0508\u0514\u04fb\u051b\u04e7\u0511\u0510\u0517\u050d\u0516\u0522\u0504\u0196",
                    (byte) 95, 66) + name + StringDecoderSeven.decrypt("\u0177", (byte) 95, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Fills encodedValues before any decryption can run; a failure here surfaces as the original
     * throwable, which then fails class initialization.
     */
    private static void initEncodedValues() {
        try {
            decodeKey = 8418739981365268462L;
            long key = decodeKey ^ 0xcc236b1efb84e7b1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (18 + 51),
                    (byte) (35 + 48), (byte) (33 + 14), (byte) (29 + 38), (byte) (47 + 19), 67, (byte) (44 + 3),
                    (byte) (6 + 74), (byte) (41 + 34), (byte) (42 + 25), (byte) (13 + 70), 53, (byte) (51 + 29),
                    (byte) (23 + 74), (byte) (11 + 89), (byte) (42 + 58), (byte) (65 + 40), (byte) (99 + 11),
                    (byte) (57 + 46)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (28 + 55)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With one round, the loop visits round 0 only, and that case writes both entries.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedValues[0] = XorStringDecoder.decryptValue("\u0462\u04a8\u049b\u0499\u0495\u0489\u047c\u04a9\u04ab\u0468\u04b0\u0483\u046d\u04b5\u046d\u04a7\u04a2\u04b9\u0473\u04b2\u04b4\u049f\u04a7\u047d\u04ab\u04b8\u047d\u04b2\u0485\u04c5\u04c5\u04bd\u0481\u04c4\u04a6\u04b6\u0496\u0498\u049a\u04c0\u04c9\u04b0\u048e\u0498",
                                (byte) 41, 67);
                        encodedValues[1] = StringCipherG.decodeValue("\u052c\u0550\u0516\u0537\u0556\u0530\u053e\u0541\u053a\u0530\u0552\u052d",
                                (byte) 41, 69);
                        break;
                    case 1:
                        encodedValues[0] = ErrorMessages.decodeEntry("\u0462\u04a8\u049b\u0499\u0495\u0489\u047c\u04a9\u04ab\u0468\u04b0\u0483\u046d\u04b5\u046d\u04a7\u04a2\u04b9\u0473\u04b2\u04b4\u049f\u04a7\u047d\u04ab\u04b8\u047d\u04b2\u0485\u04c5\u04c5\u04bd\u0499\u04bd\u04b5\u0498\u04a0\u049c\u04cd\u04c6\u04cd\u04ae\u04bd\u0498",
                                (byte) 41, 68);
                        encodedValues[1] = EntryStringDecoder.decode("\u0142\u0105\u0129\u012e\u014a\u010b\u0128\u0127\u014e\u0120\u0120\u0119",
                                (byte) 41, 66);
                        break;
                    case 2:
                        encodedValues[0] = ValueStringDecoder.decode("\u0147\u0103\u011b\u0106\u013f\u0150\u010b\u0139\u0133\u013e\u0111\u012a\u012c\u0121\u0152\u0136\u0136\u013c\u014c\u013c\u014d\u0137\u0124\u0125",
                                (byte) 41, 66);
                        break;
                    case 4:
                        encodedValues[0] = FallbackStringDecoder.decode("\u0467\u0485\u048a\u0463\u046a\u04a8\u048f\u0483\u048a\u047d\u04a6\u0488\u04a8\u0486\u048a\u0480\u048b\u048a\u04b2\u04b7\u04ab\u04ac\u0471\u0495\u04b2\u04bd\u04a2\u04ba\u0493\u04b9\u048f\u04c6",
                                (byte) 41, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception escape without being declared, and the
            // RuntimeException return type lets this line read as a throw.
            throw rethrow(thrown);
        }
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Package-private, so instances are created only from within this package.
     */
    EncryptedTextHolder(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // prefixSalt evaluates to 0 and saltInt to 1, so the prefix and suffix come from the two
        // slots of the two-entry arrays. The raw text stays available through getText.
        return linkedDecodeA(prefixSalt, xorKey ^ prefixKey) + text + linkedDecodeB(saltInt, suffixKey);
    }

    /**
     * The type variable is inferred as RuntimeException at the call site, so the compiler does not
     * require the thrown type to be declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedDecodeA(int salt, long key) {
        // Cell 0 caches the prefix site; a null cell means linking has not been tried yet.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow the bootstrap order: lookup, site name, then the site type,
                // which is (int, long) returning String.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored rather than thrown here, so get() rethrows the same
                // error on this call and every later one.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types, which is why the arguments are int and
            // long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            // Exceptions thrown by the target pass through unchanged, including checked ones from
            // the decryption.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of c, which both linked sites share, so the reflective lookup runs
     * once on the normal path.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EncryptedTextHolder.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError, so all failures
                // stored in cells share one type.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap shape is (Lookup, String, MethodType) returning Object, matching the
        // signature of c.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // The linked sites use (int, long) returning String, which matches how linkedDecodeA and
        // linkedDecodeB call invokeExact.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecodeB(int salt, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static final class CallSiteCell {
        /**
         * Has three slots: 0 for the prefix site, 1 for the bootstrap handle and 2 for the suffix
         * site.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // The first stored cell wins even under races, and every caller then reads the winner
            // back, so all threads use one value or one error.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown each time the cell is read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] must be the requested MethodType, and the resulting site's target
                // must have exactly that type.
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
                // The bootstrap must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] makes the
                // invocation check that the result fits that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by the error that matches the
            // reflective exception's type.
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
         * Works like rethrow in the outer class, so callers can throw any throwable without
         * declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
