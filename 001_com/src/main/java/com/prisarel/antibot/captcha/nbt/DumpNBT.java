/*
 * Prints an NBT dump: given a file path, main reads it as GZIP-compressed data, parses one node
 * through CaptchaElement.readNode and prints its built string form. Without arguments it prints
 * two stored messages to standard error instead. Each message comes from a lazily linked handle:
 * firstMessage or secondMessage gets a handle to c from bootstrapHandle, c builds a
 * MutableCallSite over a static method of this class with an (int, long) to String shape, and
 * Linkage caches the site or its linkage error. The static initializer must finish first, because
 * it allocates the caches and fills the encoded entries that the target method reads.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ActionTextDecoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
    /**
     * Length of cache; results are stored per index, so an index at or above this value fails.
     */
    private static int cacheSize;
    /**
     * Results by index; a null slot means that index has not been decrypted yet.
     */
    private static String[] cache;
    private static long seed;
    private static int encodedCount;
    /**
     * Base64 ciphertexts filled by initStrings; each index pairs with the same slot in cache.
     */
    private static String[] encoded;
    private static int secondIndex;
    private static long secondKey;
    private static long firstMask;
    private static long secondMask;
    private static long firstKey;
    private static int firstIndex = 0;

    static {
        // main passes firstKey ^ firstMask and secondKey ^ secondMask as keys; both pairs come
        // from the same constants, so the two messages get equal keys and differ only by index.
        firstKey = Long.reverse(6302426381271398428L);
        firstMask = Long.reverse(2017612633061982208L);
        secondIndex = 1;
        secondKey = Long.reverse(6302426381271398428L);
        secondMask = Long.reverse(2017612633061982208L);
        // Both arrays must be allocated before initStrings runs, since it writes into encoded;
        // calling it earlier would fail class initialization.
        cacheSize = 2;
        encodedCount = 2;
        cache = new String[cacheSize];
        encoded = new String[encodedCount];
        initStrings();
    }

    // Bootstrap method: links a call site to the static string method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // A failed lookup or descriptor parse raises the RuntimeException below, which
        // Linkage.site then wraps in a BootstrapMethodError.
        try {
            // asType adapts the found handle to the requested type, so the target-type check in
            // Linkage.site compares against exactly that type.
            return new MutableCallSite(lookup.findStatic(DumpNBT.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ActionTextDecoder.E("\u0520\u0542\u0544\u0524\u0548\u0567\u055f\u0575\u0561\u0530\u056e\u0564\u0572\u056c\u0535\u055a\u057c\u057b\u0573\u0579\u0573\u0548",
                    (byte) 60, 69), DumpNBT.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderD.E("\u055b\u0568\u0567\u052a\u056a\u0566\u0561\u056a\u0575\u0564\u0531\u0564\u0572\u0579\u056f\u0569\u0577\u057d\u0539\u056e\u056d\u057d\u0582\u0572\u0578\u0572\u0541\u0581\u0576\u0589\u0545\u055b\u058d\u0586\u058a\u0569\u055e\u0571\u0558",
                    (byte) 60, 69) + name
                    + StringDecoderB.D("\u04a3", (byte) 60, 68)
                    + type.toString(), exception);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            // Resources close in reverse order, data stream first, so the file is released even if
            // parsing throws.
            try (FileInputStream inputStream = new FileInputStream(args[0]);
                 GZIPInputStream zipInputStream = new GZIPInputStream(inputStream);
                 DataInputStream dataInputStream = new DataInputStream(zipInputStream)) {
                EndTag tag = CaptchaElement.readNode(dataInputStream);
                System.out.println(tag.toStringBuilt());
            }
        } else {
            // The XOR with the mask yields the key the target method takes; indices 0 and 1 select
            // the two entries of encoded.
            System.err.println(firstMessage(firstIndex, firstKey ^ firstMask));
            System.err.println(secondMessage(secondIndex, secondKey ^ secondMask));
        }
    }

    // Decrypts the string at the given index with DES once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed constants into the 64-bit value whose bytes become
        // the key material.
        long l = key ^ 0x38L ^ 0x3b9f1ff93c6dae44L;
        // Only the first call per index decrypts; later calls return the cached string even if
        // they pass a different key.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (62 + 7), (byte) (79 + 4),
                        (byte) (46 + 1), (byte) (41 + 26), (byte) (52 + 14), (byte) (3 + 64), 47, (byte) (8 + 72),
                        (byte) (48 + 27), (byte) (58 + 9), (byte) (7 + 76), (byte) (14 + 39), (byte) (26 + 54),
                        (byte) (55 + 42), (byte) (84 + 16), (byte) (19 + 81), (byte) (5 + 100), (byte) (43 + 67),
                        (byte) (66 + 37)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (13 + 56), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderEta.E("\u053c\u0549\u0548\u050b\u054b\u0547\u0542\u054b\u0556\u0545\u0512\u0545\u0553\u055a\u0550\u054a\u0558\u055e\u051a\u054f\u054e\u055e\u0563\u0553\u0559\u0553\u0522\u0562\u0557\u056a\u0526\u053c\u056e\u0567\u056b\u054a\u053f\u0552",
                        (byte) 29, 69));
            }
            // Splits l into eight bytes, most significant first: for l = 0x0102030405060708 and n
            // = 1, the left shift gives 0x0203040506070800 and the unsigned shift by 56 leaves
            // 0x02.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int n = 1; n < 8; n++) {
                byArray[n] = (byte) (l << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first eight bytes of byArray as
            // the key, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8 before caching.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Runs once from the static initializer and fills encoded; any throwable leaves through
     * rethrow unwrapped and so fails class initialization.
     */
    private static void initStrings() {
        try {
            seed = 4043913020322967274L;
            long l = seed ^ 0x3b9f1ff93c6dae44L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (61 + 8),
                    (byte) (40 + 43), (byte) (24 + 23), (byte) (49 + 18), (byte) (30 + 36), (byte) (46 + 21),
                    (byte) (5 + 42), (byte) (49 + 31), (byte) (66 + 9), (byte) (33 + 34), (byte) (49 + 34),
                    (byte) (12 + 41), (byte) (18 + 62), (byte) (38 + 59), (byte) (4 + 96), (byte) (83 + 17),
                    (byte) (44 + 61), (byte) (76 + 34), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (76 + 7)},
                    StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int n = 1; n < 8; n++) {
                byArray[n] = (byte) (l << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count at 1 the body runs for n = 0 only, so case 0 supplies both entries.
            for (int n = 0; n < count; n++) {
                switch (n) {
                    case 0:
                        encoded[0] = StringDecoder14.A("\u013e\u0112\u0116\u00f8\u00fa\u0119\u0136\u0115\u0104\u011e\u0142\u0132\u012a\u014b\u0107\u010c\u0136\u012b\u0121\u0148\u014b\u0149\u0111\u012b\u0148\u014c\u0136\u0132\u0137\u0113\u0128\u011a\u014d\u015b\u0148\u011e\u0155\u014c\u0157\u0123\u011c\u012f\u0162\u012d",
                                (byte) 35, 65);
                        encoded[1] = StringDecryptor4.E("\u0522\u0551\u0533\u0544\u0531\u0534\u0514\u0537\u051a\u0518\u0543\u0557\u0538\u0525\u053c\u0543\u0567\u0545\u0553\u0524\u0536\u0568\u053e\u053c\u0544\u0550\u055f\u0552\u053c\u0535\u0536\u0567\u052f\u052f\u054e\u055a\u0557\u057d\u053e\u0556\u055e\u0559\u054f\u057d\u057b\u0560\u056f\u0552\u0545\u0579\u0573\u053d\u057e\u057b\u0552\u0553",
                                (byte) 35, 69);
                        break;
                    case 1:
                        encoded[0] = ErrorMessageDecoder.E("\u0558\u052c\u0530\u0512\u0514\u0533\u0550\u052f\u051e\u0538\u055c\u054c\u0544\u0565\u0521\u0526\u0550\u0545\u053b\u0562\u0565\u0563\u052b\u0545\u0562\u0566\u0550\u054c\u0551\u052d\u0542\u0534\u054f\u0552\u0576\u0549\u0548\u057d\u0537\u053c\u0538\u054a\u056c\u0547",
                                (byte) 35, 69);
                        encoded[1] = BlockStringDecoder.A("\u0108\u0137\u0119\u012a\u0117\u011a\u00fa\u011d\u0100\u00fe\u0129\u013d\u011e\u010b\u0122\u0129\u014d\u012b\u0139\u010a\u011c\u014e\u0124\u0122\u012a\u0136\u0145\u0138\u0122\u011b\u011c\u014d\u0115\u0115\u0134\u0140\u013d\u0163\u0124\u013c\u0144\u013f\u0136\u011b\u0124\u0128\u0158\u0124\u0137\u0145\u016f\u0142\u0144\u0161\u0138\u0139",
                                (byte) 35, 65);
                        break;
                    case 2:
                        encoded[0] = Base64Decoder.C("\u0493\u046e\u0499\u0457\u047a\u0487\u045d\u0486\u0476\u0468\u0479\u0466",
                                (byte) 35, 67);
                        break;
                    case 4:
                        encoded[0] = StringDecoderB.E("\u0547\u0555\u052e\u0517\u0558\u051d\u053b\u051d\u0539\u053c\u055c\u055d\u0520\u0550\u0555\u053c\u0521\u053b\u0545\u0556\u0539\u056b\u0532\u0533",
                                (byte) 35, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Throws the given throwable as is: the cast to T is erased, so checked exceptions pass
     * without wrapping or a throws clause, and the RuntimeException return type only lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Call sites are linked on first use through the bootstrap method c
    private static String firstMessage(int index, long key) {
        // Cell 0 holds this method's call site; a LinkageError from linking is cached too, so
        // every later call rethrows that same error instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long) to String type exactly; the String cast and
            // argument types here match messageType, which Linkage.site checked against the
            // target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from the target, including checked crypto exceptions, propagate
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c that both message methods share; a reflective failure becomes
     * a matching LinkageError so it can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameter list and return type, or findStatic fails with
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same flow as firstMessage, but cached in cell 2 with its own call-site name.
     */
    private static String secondMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", messageType()), null);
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
     * Write-once holder of a linked value or the LinkageError met while linking it, one per cell.
     */
    private static final class Linkage {
        /**
         * Three cells: 0 and 2 hold the call sites of firstMessage and secondMessage, and 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored; if two threads link at once, the later
         * result is dropped and both return the stored one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]; Errors pass through, and anything else
         * becomes a BootstrapMethodError.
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
         * Maps a reflective exception to the LinkageError of the same kind, for example
         * NoSuchMethodException to NoSuchMethodError with the same message, with
         * IncompatibleClassChangeError as the fallback; a LinkageError cause is returned directly.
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
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unwrapped rethrow as the outer rethrow, used for throwables from invoking call-site
         * targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
