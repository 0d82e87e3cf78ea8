/*
 * Implements the event-handler API with three methods that each reject the call with
 * UnsupportedOperationException, using messages produced at runtime. Each message comes from a
 * decodeSite helper, which links a call site once through bootstrapHandle and c to the static
 * method a. The helper caches the linked site, or the linkage error, in IndyLinkage.cells. The
 * method a turns a table index and a long seed into a DES key, decrypts the Base64 entry of
 * encodedStrings at that index, and memoises the text in decodedStrings. The static initializer
 * must size both tables and run loadEncodedStrings before any message is requested.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

public class EventApiBridge implements nAntiBotAPI {
    private static long cipherKey;
    private static int decodedCount;
    // Lazily decrypted strings, indexed like encodedStrings
    private static String[] decodedStrings;
    private static int encodedCount;
    private static String[] encodedStrings;
    private static int intKey;
    private static int intSeed;
    private static long longKey;
    private static long longKeyB;
    private static int maskA = Integer.reverse(0);
    private static int maskB;
    private static long seedHigh;
    private static long seedLow;
    static {
        maskB = (-1 >>> 225 | -1 << -225);
        longKey = Long.reverse(-4450879993862450362L);
        intKey = (8192 >>> 109 | 8192 << -109) & ~0;
        seedHigh = Long.reverse(-7621414131531279546L);
        seedLow = Long.reverse(6052837899185946624L);
        intSeed = (512 >>> 8 | 512 << -8) & ~0;
        longKeyB = Long.reverse(-4450879993862450362L);
        decodedCount = Integer.reverse(-1073741824);
        encodedCount = -1073741824 >>> 30 | -1073741824 << -30;
        // Both arrays must exist before loadEncodedStrings fills encodedStrings and before a
        // caches into decodedStrings. Any index passed to a must lie within both arrays.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    private final AntiBotPlugin host;

    public EventApiBridge(AntiBotPlugin host) {
        this.host = host;
    }

    // Bootstrap for the string call sites; links them to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            String methodName = new String(new byte[] { 'a' }, StandardCharsets.UTF_8);
            MethodType methodType = MethodType.fromMethodDescriptorString(CallSiteTypeDecoder.decode("\u0502\u0524\u0526\u0506\u052a\u0549\u0541\u0557\u0543\u0512\u0550\u0546\u0554\u054e\u0517\u053c\u055e\u055d\u0555\u055b\u0555\u052a", (byte) 30, 69), EventApiBridge.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(EventApiBridge.class, methodName, methodType);
            // MutableCallSite lets the target be replaced later. asType adapts the handle for a to
            // the type the caller requested and throws WrongMethodTypeException when no conversion
            // exists.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown with the requested name and type
            // appended to the message, keeping the original exception as the cause.
            throw new RuntimeException(BootstrapMessageDecoder.decode("\u0472\u047f\u047e\u0441\u0481\u047d\u0478\u0481\u048c\u047b\u0448\u047b\u0489\u0490\u0486\u0480\u048e\u0494\u0450\u07b6\u07ea\u07df\u07ce\u07ee\u07db\u07e3\u07c4\u07e3\u07f2\u0466", (byte) 30, 67) + name + MessageSeparatorDecoder.decode("\u00f5", (byte) 30, 66) + type.toString(), e);
        }
    }

    // Sets the cipher key and fills the encrypted string table
    private static void loadEncodedStrings() {
        try {
            cipherKey = 7118493143128005737L;
            // The working key is cipherKey XORed with a fixed mask. Method a XORs its seed with
            // 0x2a and the same mask, so a seed equal to cipherKey ^ 0x2a yields this same key.
            long key = cipherKey ^ 0x98ff517efe5bb003L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (16 + 52), (byte) (10 + 59), (byte) (52 + 31), (byte) (6 + 41), (byte) (21 + 46), (byte) (59 + 7), (byte) (40 + 27), (byte) (16 + 31), (byte) (5 + 75), (byte) (19 + 56), 67, (byte) (30 + 53), (byte) (9 + 44), 80, (byte) (94 + 3), (byte) (22 + 78), (byte) (9 + 91), (byte) (50 + 55), (byte) (14 + 96), (byte) (53 + 50) }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (16 + 52), (byte) (21 + 48), (byte) (31 + 52) }, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first. raw[0] takes the top
            // byte, and shifting left by i*8 then right by 56 isolates byte i, so
            // 0x0102030405060708 gives {1, 2, ..., 8}.
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(raw);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            for (int caseIndex = 0, caseCount = 1; caseIndex < caseCount; ++caseIndex) {
                switch (caseIndex) {
                    case 0: {
                        // Each slot receives the Base64 ciphertext that a decodes the first time
                        // that index is requested.
                        encodedStrings[0] = PrimaryEntryDecoder.decode("\u0568\u0541\u054c\u0535\u0527\u054f\u056d\u0549\u0527\u056d\u0533\u0565\u053e\u056a\u0571\u0532\u054a\u0566\u056c\u0538\u057c\u0534\u056d\u055b\u055d\u056e\u0540\u0563\u057c\u0578\u0582\u0585", (byte) 52, 69);
                        encodedStrings[1] = PrimaryEntryDecoder.decodeAlternate("\u04c9\u04a2\u04ad\u0496\u0488\u04b0\u04ce\u04aa\u0488\u04ce\u0494\u04c6\u049f\u04cb\u04d2\u0493\u04ab\u04c7\u04cd\u0499\u04dd\u0495\u04ce\u04bc\u04be\u04cf\u04a1\u04c4\u04dd\u04d9\u04e3\u04e6", (byte) 52, 67);
                        encodedStrings[2] = PrimaryTailDecoder.decode("\u015f\u0138\u0143\u012c\u011e\u0146\u0164\u0140\u011e\u0164\u012a\u015c\u0135\u0161\u0168\u0129\u0141\u015d\u0163\u012f\u0173\u012b\u0164\u0152\u0154\u0165\u0137\u015a\u0173\u016f\u0179\u017c", (byte) 52, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = SecondaryHeadDecoder.decode("\u0568\u0541\u054c\u0535\u0527\u054f\u056d\u0549\u0527\u056d\u0533\u0565\u053e\u056a\u0571\u0532\u054a\u0566\u056c\u0538\u057c\u0538\u054e\u0574\u053c\u0538\u0541\u057e\u0564\u0574\u0545\u055a", (byte) 52, 70);
                        encodedStrings[1] = SecondaryMiddleDecoder.decode("\u0568\u0541\u054c\u0535\u0527\u054f\u056d\u0549\u0527\u056d\u0533\u0565\u053e\u056a\u0571\u0532\u054a\u0566\u056c\u0538\u057c\u0530\u053d\u054d\u056a\u0580\u0583\u0560\u0578\u0563\u054f\u0556", (byte) 52, 69);
                        encodedStrings[2] = SecondaryTailDecoder.decode("\u015f\u0138\u0143\u012c\u011e\u0146\u0164\u0140\u011e\u0164\u012a\u015c\u0135\u0161\u0168\u0129\u0141\u015d\u0163\u012f\u0173\u012d\u0177\u0171\u014a\u0143\u012c\u0143\u017b\u0149\u0148\u015d", (byte) 52, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ShortEntryDecoder.decode("\u013b\u013c\u013e\u014b\u0137\u014e\u0120\u0121\u0169\u0134\u0147\u011d\u016b\u016a\u0166\u0165\u0151\u014d\u0129\u0170\u012a\u013d\u013a\u013b", (byte) 52, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = FallbackEntryDecoder.decode("\u0556\u0564\u0566\u0560\u0523\u0524\u053c\u0565\u053f\u055d\u0560\u056d\u0564\u0550\u0555\u0559\u0579\u0535\u0556\u0579\u0565\u0556\u0543\u0544", (byte) 52, 69);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, is thrown out through rethrow, which makes
            // initialisation of the class fail.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the plain text for a table slot, decrypting it only on first use. The seed, XORed
     * with 0x2a and the fixed mask, becomes the DES key, and the Base64 entry is decoded,
     * decrypted and read as UTF-8. Later calls return the cached string without looking at the
     * seed, so the first seed used for an index decides its text. An index outside the tables
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x2aL ^ 0x98ff517efe5bb003L;
        // No lock guards the cache, so two threads may decrypt the same slot at once and both
        // store a result.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (17 + 51), (byte) (45 + 24), (byte) (36 + 47), (byte) (30 + 17), (byte) (39 + 28), (byte) (49 + 17), (byte) (66 + 1), (byte) (7 + 40), (byte) (67 + 13), (byte) (72 + 3), (byte) (54 + 13), (byte) (12 + 71), (byte) (37 + 16), (byte) (44 + 36), (byte) (83 + 14), (byte) (80 + 20), (byte) (83 + 17), (byte) (37 + 68), (byte) (89 + 21), (byte) (79 + 24) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (37 + 31), (byte) (25 + 44), (byte) (20 + 63) }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory is reported with its own message,
                // without the original exception attached as cause.
                throw new RuntimeException(StringDecoder08.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u082b\u085f\u0854\u0843\u0863\u0850\u0858\u0839\u0858\u0867", (byte) 69, 68));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(raw);
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Any failure in Base64 decoding or decryption throws before the cache is written. The
            // slot then stays null, and the next call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, because the cast to T is
     * erased. The RuntimeException return type lets callers write throw rethrow(...) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    public <T extends Event> void registerHandler(EventHandler<T> handler) {
        // All three handler methods always throw. The message is fetched through a call site using
        // a table index and seed taken from static fields set in the initializer.
        throw new UnsupportedOperationException(decodeSite0(intSeed, longKeyB));
    }

    @Override
    public <T extends Event> void registerHandlerFor(Class<T> eventType, EventHandler<T> handler) {
        throw new UnsupportedOperationException(decodeSite2(maskA & maskB, longKey));
    }

    @Override
    public <T extends Event> void unregisterHandler(Class<T> eventType, EventHandler<T> handler) {
        throw new UnsupportedOperationException(decodeSite1(intKey, seedHigh ^ seedLow));
    }

    /**
     * Links cell 0 on first use, then calls its target with the index and seed, which reaches a.
     * Method c uses the name argument only in its error message. A LinkageError during linking is
     * cached, so every later call rethrows that same error.
     */
    private static String decodeSite0(int index, long seed) {
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Resolves and caches the MethodHandle for c in cell 1, which all three decodeSite helpers
     * share. Reflective failures are converted by failure, so the cell holds either the handle or
     * a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(EventApiBridge.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the parameters c declares (lookup, name, type), returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Every string call site must have this type, and site checks the bootstrap result against it.
     */
    private static MethodType decodeType() {
        Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like decodeSite0 but caches its call site in cell 2.
     */
    private static String decodeSite1(int index, long seed) {
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Works like decodeSite0 but caches its call site in cell 3.
     */
    private static String decodeSite2(int index, long seed) {
        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Caches one linkage outcome per cell: either the resolved value or the LinkageError raised
     * while resolving it. Cells 0, 2 and 3 hold the call sites for decodeSite0, decodeSite1 and
     * decodeSite2, and cell 1 holds the bootstrap handle.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first outcome stored. A thread that loses the race gets
            // the winner's entry back, so every caller of a cell sees the same site or error.
            cells.compareAndSet(index, null, new IndyLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. A wrong type or non-CallSite result raises WrongMethodTypeException
         * or ClassCastException. The catch below wraps those, like any non-Error throwable, in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts a bootstrap with at least two parameters whose first is a Lookup, and invokes
         * it. The result passes through an identity handle typed by args[2], which casts it to
         * that class. A mismatch throws ClassCastException, which is wrapped as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() >= 2 && mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError. The
         * original cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Uses the same unchecked rethrow as rethrow, so call-site failures leave the decodeSite
         * helpers with their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
