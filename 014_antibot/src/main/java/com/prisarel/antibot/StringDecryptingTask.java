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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Timer task that logs one progress line per run. The line is built from four decrypted text parts
 * and two formatted numbers, and the task stops itself once stopFlag is set.
 */
class StringDecryptingTask extends TimerTask {

    final AtomicBoolean stopFlag;
    final AtomicInteger counter;
    final long baseTime;

    StringDecryptingTask(AtomicBoolean stopFlag, AtomicInteger counter, long baseTime) {
        this.stopFlag = stopFlag;
        this.counter = counter;
        this.baseTime = baseTime;
    }

    @Override
    public void run() {
        // Cancelling here, rather than just returning, stops the timer from scheduling this task
        // again.
        if (stopFlag.get()) {
            cancel();
            return;
        }

        // cachear o contador localmente
        int x = counter.get();

        // decifrar apenas quando realmente printar
        StringBuilder sb = new StringBuilder();
        // Each part passes its index and its two key halves XORed together. The index selects a
        // slot in encodedStrings and decryptedCache, so it must stay below cacheSize (4).
        sb.append(callSite0(firstPartIndex, firstPartKey ^ firstPartMask));
        sb.append(TextFormatter.formatCount(x, baseTime, countFormatArg, callSite1(secondPartIndex, secondPartKey ^ secondPartMask)));
        sb.append(callSite2(thirdPartIndex, thirdPartKey ^ thirdPartMask));
        sb.append(TextFormatter.formatFixed(ByteSizeUtils.decryptString(x, baseTime), rateDecimals));
        sb.append(callSite3(fourthPartIndex, fourthPartKey ^ fourthPartMask));

        // logArgCount is 0, so an empty argument array is passed.
        Logger.log(sb.toString(), new Object[logArgCount]);
    }

    // Index and key halves of each message part; a part is decrypted on first use.
    private static int firstPartIndex = Integer.reverse(0);
    private static long firstPartKey;
    private static long firstPartMask;
    private static int countFormatArg;
    private static int secondPartIndex;
    private static long secondPartKey;
    private static long secondPartMask;
    private static int thirdPartIndex;
    private static long thirdPartKey;
    private static long thirdPartMask;
    private static int rateDecimals;
    private static int fourthPartIndex;
    private static long fourthPartKey;
    private static long fourthPartMask;
    private static int logArgCount;
    private static int cacheSize;
    private static int encodedCount;
    private static long keySeed;

    private static String[] encodedStrings;
    private static String[] decryptedCache;

    static {
        firstPartKey = Long.reverse(4720753663109544759L);
        firstPartMask = Long.reverse(-9079256848778919936L);
        // Java masks int shift distances to five bits, so this is a rotation by 1: 100 >>> 1 gives
        // 50 and 100 << 31 gives 0, making countFormatArg 50.
        countFormatArg = 100 >>> 65 | 100 << -65;
        // After masking, the distances are 7 and 25: 128 >>> 7 is 1 and 128 << 25 overflows to 0,
        // so the second part uses index 1. The AND with ~0 changes nothing.
        secondPartIndex = (128 >>> 39 | 128 << -39) & ~0;
        secondPartKey = Long.reverse(4720753663109544759L);
        secondPartMask = Long.reverse(-9079256848778919936L);
        // Integer.reverse moves bit 30 to bit 1, giving index 2. The same value sets rateDecimals
        // below.
        thirdPartIndex = Integer.reverse(1073741824);
        thirdPartKey = Long.reverse(4720753663109544759L);
        thirdPartMask = Long.reverse(-9079256848778919936L);
        rateDecimals = Integer.reverse(1073741824);
        // Bits 31 and 30 reverse to bits 0 and 1, giving index 3.
        fourthPartIndex = Integer.reverse(-1073741824);
        fourthPartKey = Long.reverse(4720753663109544759L);
        fourthPartMask = Long.reverse(-9079256848778919936L);
        logArgCount = 0 >>> 130 | 0 << -130;
        // Bit 29 reverses to bit 2, so the cache holds 4 entries, one for each index 0 to 3.
        cacheSize = Integer.reverse(536870912);
        // Rotation by one: 2 >>> 31 is 0 and 2 << 1 is 4, so there are four encoded strings,
        // matching cacheSize.
        encodedCount = 2 >>> 31 | 2 << -31;
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Must run after the array above is allocated, because it writes into encodedStrings.
        loadEncodedStrings();
    }

    /**
     * Decrypts encoded string i on first request and caches it; later calls return the cached text
     * without touching the cipher. i must be in 0..3, or the array access throws.
     */
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long longKey = key ^ 0x41L ^ 0x90b263e48fc5ae73L;
        // Two threads may both decrypt the same slot, but they store equal strings, so either
        // write gives the same result.
        if (decryptedCache[i] == null) {
            final Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), (byte) (34 + 35), (byte) (55 + 28),
                        (byte) (16 + 31), (byte) (26 + 41), (byte) (25 + 41), (byte) (12 + 55), (byte) (2 + 45),
                        (byte) (33 + 47), (byte) (63 + 12), (byte) (24 + 43), (byte) (18 + 65), 53, (byte) (74 + 6), 97,
                        (byte) (49 + 51), (byte) (87 + 13), (byte) (52 + 53), (byte) (43 + 67), (byte) (77 + 26)},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (31 + 38), 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DecryptionUtils.decode("\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0497\u0470\u048a\u0493\u0480\u048b\u047d\u04a4\u0493\u0493",
                        (byte) 33, 66));
            }
            // Key bytes are taken big-endian: byte 0 is bits 63..56, and for j = 1, shifting left
            // 8 then right 56 yields bits 55..48. DESKeySpec needs at least eight bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (longKey >>> 56);
            for (int j = 1; j < 8; j++) {keyBytes[j] = (byte) (longKey << (j * 8) >>> 56);}
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The result is stored only after doFinal succeeds, so a failed decryption leaves the
            // slot null and is retried on the next call.
            decryptedCache[i] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    // Bootstrap that links every call site to the static decryptor a.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the exact type the call site asked for.
            // Linkage.site then rejects a target whose type differs.
            MethodHandle handle = lookup.findStatic(StringDecryptingTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextDecoder.decode("\u0521\u0543\u0545\u0525\u0549\u0568\u0560\u0576\u0562\u0531\u056f\u0565\u0573\u056d\u0536\u055b\u057d\u057c\u0574\u057a\u0574\u0549",
                    (byte) 61, 69), StringDecryptingTask.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception ex) {
            // The name and type are appended so a failed link identifies its call site, and the
            // cause is kept.
            throw new RuntimeException(MessageDecoder.decode("\u04cf\u04dc\u04db\u049e\u04de\u04da\u04d5\u04de\u04e9\u04d8\u04a5\u04d8\u04e6\u04ed\u04e3\u04dd\u04eb\u04f1\u04ad\u0842\u081b\u0835\u083e\u082b\u0836\u0828\u084f\u083e\u083e\u04c3",
                    (byte) 61, 68) + name + LabelDecoder.decode("\u0133", (byte) 61, 66) + type.toString(), ex);
        }
    }

    /**
     * Round 0 fills all four slots allocated by encodedCount. Any failure is rethrown unchanged
     * out of the static initializer, so the class fails to initialize.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -1378906777071992446L;
            long key = keySeed ^ 0x90b263e48fc5ae73L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (49 + 20),
                    (byte) (27 + 56), (byte) (8 + 39), (byte) (18 + 49), (byte) (23 + 43), (byte) (10 + 57),
                    (byte) (23 + 24), (byte) (48 + 32), (byte) (35 + 40), (byte) (47 + 20), (byte) (62 + 21),
                    (byte) (26 + 27), (byte) (9 + 71), (byte) (76 + 21), 100, (byte) (91 + 9), 105, (byte) (14 + 96),
                    (byte) (45 + 58)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (36 + 33), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoder.decode("\u052c\u054a\u052a\u056e\u0576\u054f\u0573\u0530\u0559\u0544\u056e\u056e\u0549\u0560\u057a\u055a\u054f\u0579\u053e\u053b\u0546\u054f\u054c\u054d",
                                (byte) 61, 70);
                        encodedStrings[1] = StringUnmasker.decode("\u056a\u054d\u052c\u0551\u0576\u0540\u0571\u0533\u0569\u0563\u0558\u0541",
                                (byte) 61, 70);
                        encodedStrings[2] = CharDecoder.decode("\u0545\u0550\u053e\u054e\u053e\u0542\u0542\u0556\u0559\u0557\u0550\u0541",
                                (byte) 61, 69);
                        encodedStrings[3] = LiteralDecoder.decode("\u0166\u015c\u0131\u0165\u0152\u0156\u0159\u0153\u0136\u015c\u016a\u0141",
                                (byte) 61, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringUnmasker.unscramble("\u049f\u04bd\u049d\u04e1\u04e9\u04c2\u04e6\u04a3\u04cc\u04b7\u04e1\u04aa\u04be\u04e7\u04bc\u04b3\u04e7\u04c9\u04df\u04eb\u04ed\u04d2\u04bf\u04c0",
                                (byte) 61, 67);
                        encodedStrings[1] = ConstantDecoder.decode("\u015a\u016f\u0167\u014b\u0145\u0175\u012f\u0157\u0170\u0164\u0172\u0141",
                                (byte) 61, 66);
                        encodedStrings[2] = StringUnmasker.reveal("\u0170\u0170\u013c\u0147\u0145\u014b\u0174\u0151\u0170\u0166\u013b\u0141",
                                (byte) 61, 66);
                        encodedStrings[3] = StringUnmasker.decode("\u0544\u055f\u0548\u0562\u056d\u056b\u0535\u0566\u0534\u057c\u056a\u0541",
                                (byte) 61, 70);
                        break;
                    case 2:
                        encodedStrings[0] = TextUnscrambler.decode("\u0545\u0568\u0526\u056e\u0566\u0568\u0551\u054f\u0538\u054b\u0570\u055e\u0557\u0558\u056a\u057b\u0573\u056b\u0579\u0562\u054f\u057a\u0541\u0548\u056a\u0580\u0542\u0566\u055e\u054d\u056b\u055d",
                                (byte) 61, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringRevealer.decode("\u04e5\u04e6\u04c3\u04d5\u04e1\u04d7\u04e6\u04cc\u04a8\u04b8\u04c3\u04a9\u04a3\u04cf\u04ca\u04ad\u04e1\u04cd\u04c3\u04e2\u04b3\u04e8\u04bf\u04c0",
                                (byte) 61, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it. The RuntimeException
     * return type lets callers write throw, so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links lazily: cell 0 holds this call site and cell 1 the shared bootstrap handle. callSite1
     * to callSite3 repeat the pattern with cells 2 to 4.
     */
    private static String callSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is used only in the bootstrap's error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types to match callSiteType exactly (int and long
            // in, String out); the cast to String is part of that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringDecryptingTask.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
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

    private static String callSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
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

    private static String callSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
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

    // Caches linked call sites and handles, remembering a linkage failure once it happened.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A losing thread gets the stored entry back, so all callers
            // share one call site or one error.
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
         * The arguments are lookup, name and type, so arguments[2] is the type the target must
         * equal exactly. Errors pass through; other throwables become BootstrapMethodError.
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
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is, and anything unmatched defaults to IncompatibleClassChangeError.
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
            // The cause chain skips the reflective wrapper whenever that wrapper has its own
            // cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
