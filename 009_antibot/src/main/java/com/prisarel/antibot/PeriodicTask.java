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
 * Timer task that, on each run, logs one line built from the current counter value and the seed.
 * Once stopFlag is set, the next run cancels the task instead of logging.
 */
class PeriodicTask extends TimerTask {
    final AtomicBoolean stopFlag;
    final AtomicInteger counter;
    final long seed;

    PeriodicTask(AtomicBoolean stopFlag, AtomicInteger counter, long seed) {
        this.stopFlag = stopFlag;
        this.counter = counter;
        this.seed = seed;
    }

    @Override
    public void run() {
        // The shared flag lets the owner stop the schedule without a reference to the Timer.
        // cancel() only prevents later runs of this task.
        if (this.stopFlag.get()) {
            this.cancel();
        } else {
            // The counter is read once so both formatted parts of the line use the same count,
            // even if another thread changes it meanwhile.
            int count = this.counter.get();
            ActionLog.log(headText(code, keyB)
                    + Formatting.formatCount(
                    count,
                    this.seed,
                    offsetA,
                    countText(maskC & maskA, seedB)
            ) + middleText(flagB, keyC)
                    + Formatting.formatValue(
                    Numbers.decryptString(count, this.seed),
                    flagA
            ) + tailText(seedA, keyD ^ maskB));
        }
    }

    /**
     * Evaluates to 0, because any shift of zero is zero.
     */
    private static int code = (0 >>> 228 | 0 << ~228 + 1) & ~0;
    private static long keyA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static int offsetA;
    private static int maskA;
    private static long maskB;
    private static int maskC;
    private static int flagA;
    private static int flagB;
    private static int seedA;
    private static long seedB;
    private static int cacheSize;
    private static int cacheSize2;
    private static String[] decryptedCache;
    private static String[] decryptedCacheB;

    static {
        keyB = Long.reverse(-3476373393197552181L);
        offsetA = 1073741830 >>> 157 | 1073741830 << ~157 + 1;
        maskC = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
        maskA = Integer.reverse(-1);
        seedB = Long.reverse(-3476373393197552181L);
        flagB = Integer.reverse(1073741824);
        keyC = Long.reverse(-3476373393197552181L);
        flagA = Integer.reverse(1073741824);
        seedA = Integer.reverse(-1073741824);
        keyD = Long.reverse(2288234129836682699L);
        maskB = Long.reverse(-3458764513820540928L);
        // Int shift distances use only their low 5 bits. Here 151 gives 23 and -151 gives 9, so
        // 2^25 >>> 23 = 4 and 2^25 << 9 overflows to 0. cacheSize is 4.
        cacheSize = 33554432 >>> 151 | 33554432 << -151;
        // 2048 >>> 9 = 4, and 2048 << -10 (a distance of 22) overflows to 0, so cacheSize2 is 4.
        // Valid indexes for both caches are 0..3.
        cacheSize2 = 2048 >>> 9 | 2048 << ~9 + 1;
        decryptedCache = new String[cacheSize];
        decryptedCacheB = new String[cacheSize2];
        // Must run after both arrays are allocated, because initCache writes into decryptedCacheB.
        initCache();
    }

    /**
     * Fills the encoded slots of decryptedCacheB. Any failure is rethrown unchanged, which fails
     * class initialization. Later uses of the class then get NoClassDefFoundError.
     */
    private static void initCache() {
        try {
            keyA = -3191666877670718472L;
            long deobfKey = keyA ^ 0xDCE90931C788A70BL;
            Cipher byteCipher = Cipher.getInstance(new String(new byte[] { (byte) (38 + 30), (byte) (22 + 47),
                    (byte) (46 + 37), (byte) (4 + 43), (byte) (50 + 17), (byte) (58 + 8), (byte) (10 + 57),
                    (byte) (14 + 33), (byte) (26 + 54), (byte) (19 + 56), 67, (byte) (57 + 26), (byte) (25 + 28),
                    (byte) (77 + 3), (byte) (92 + 5), (byte) (86 + 14), (byte) (27 + 73), 105, (byte) (11 + 99),
                    (byte) (81 + 22) }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (45 + 38) }, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            // Splits the long into its 8 bytes, most significant first. For example,
            // 0x0102030405060708L gives bytes 01 through 08.
            bytes[0] = (byte) (deobfKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (deobfKey << (i * 8) >>> 56);
            }
            byteCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                            decryptedCacheB[0] = ChiCipher.decode("\u0556\u0578\u0562\u058a\u0578\u057a\u056c\u056a\u0563\u0571\u0592\u055e\u056d\u0564\u0570\u0557\u0593\u0556\u0584\u054d\u059b\u0575\u0562\u0563",
                                    (byte) 83, 70);
                            decryptedCacheB[1] = UpsilonCipher.decode("\u04ef\u04e6\u04fc\u0506\u04e4\u04f8\u04fd\u0503\u050a\u04fd\u051f\u04f6",
                                    (byte) 83, 68);
                            decryptedCacheB[2] = DeltaCipher.decode("\u04f8\u0524\u0526\u04e7\u0518\u051b\u04f7\u0517\u052e\u050a\u0501\u04f6",
                                    (byte) 83, 67);
                            decryptedCacheB[3] = KappaCipher.decode("\u04fa\u04e8\u04fb\u0515\u04f6\u0515\u04eb\u0500\u0524\u04e9\u052b\u04f6",
                                    (byte) 83, 68);
                        break;
                    case 1:
                            decryptedCacheB[0] = SigmaCipher.decode("\u04f5\u0517\u0501\u0529\u0517\u0519\u050b\u0509\u0502\u0510\u052f\u04ff\u0534\u0530\u0529\u0522\u0502\u0501\u0530\u0504\u0518\u053a\u0501\u0502",
                                    (byte) 83, 68);
                            decryptedCacheB[1] = RhoCipher.decode("\u0196\u0155\u0193\u0180\u0196\u015a\u015a\u0183\u019a\u01a0\u0170\u016d",
                                    (byte) 83, 65);
                            decryptedCacheB[2] = GammaCipher.decode("\u0569\u0560\u0548\u0547\u0548\u057d\u0589\u0582\u054f\u055f\u0584\u058d\u058f\u0561\u055e\u0562\u0572\u0571\u0583\u057b\u058c\u058b\u0562\u0563",
                                    (byte) 83, 69);
                            decryptedCacheB[3] = AlphaCipher.decode("\u0588\u0586\u0552\u0543\u054c\u058e\u0588\u0569\u054b\u0569\u055e\u0557",
                                    (byte) 83, 70);
                        break;
                    case 2:
                            decryptedCacheB[0] = ZetaCipher.decode("\u0579\u0561\u055d\u0567\u0580\u0565\u0556\u0570\u055c\u0559\u056c\u0562\u057e\u054c\u054f\u056f\u0573\u0562\u058e\u056f\u0578\u058b\u0562\u0563",
                                    (byte) 83, 69);
                        break;
                    case 4:
                            decryptedCacheB[0] = EtaCipher.decode("\u057a\u0578\u057b\u0586\u0578\u0558\u0586\u0562\u057a\u055a\u056b\u058f\u0552\u054d\u0597\u0589\u058e\u0552\u0590\u056c\u0588\u059b\u0562\u0563",
                                    (byte) 83, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Lazily decrypts slot idx of decryptedCacheB and memoizes the text in decryptedCache. idx
     * must be 0..3, otherwise the array access throws. The method is unsynchronized, so concurrent
     * first calls may each decrypt, and the last write wins.
     */
    private static String a(int idx, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is unmasked with fixed constants, so callers pass the masked form
        // rather than the raw key.
        k = k ^ 0xBL ^ 0xDCE90931C788A70BL;
        if (decryptedCache[idx] == null) {
            Cipher byteCipher;
            SecretKeyFactory factory;
            try {
                byteCipher = Cipher.getInstance(new String(new byte[] { 68, (byte) (31 + 38), (byte) (77 + 6), 47,
                        (byte) (50 + 17), (byte) (38 + 28), (byte) (39 + 28), (byte) (7 + 40), (byte) (14 + 66),
                        (byte) (68 + 7), (byte) (22 + 45), (byte) (22 + 61), (byte) (36 + 17), (byte) (2 + 78),
                        (byte) (77 + 20), (byte) (79 + 21), (byte) (20 + 80), (byte) (41 + 64), (byte) (92 + 18),
                        (byte) (26 + 77) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (3 + 65), 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(Cipher16.decode("\u043f\u044c\u044b\u040e\u044e\u044a\u0445\u044e\u0459\u0448\u0415\u0448\u0456\u045d\u0453\u044d\u045b\u0461\u041d\u07b2\u078b\u07a5\u07ae\u079b\u07a6\u0798\u07bf\u07ae\u07ae", (byte) 13, 68));
            }
            // Same big-endian byte layout as in initCache.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            byteCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // If Base64 decoding or doFinal throws, the slot stays null, and the next call tries
            // again.
            decryptedCache[idx] = new String(byteCipher.doFinal(Base64.getDecoder().decode(decryptedCacheB[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    // Bootstrap for the string call sites: binds each one to a(int, long), looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the handle to the type the caller requested. If the types are incompatible
        // it throws WrongMethodTypeException, which is reported below.
        try {
            return new MutableCallSite(lookup.findStatic(PeriodicTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(UpsilonCipher.decodeDescriptor("\u0529\u054b\u054d\u052d\u0551\u0570\u0568\u057e\u056a\u0539\u0577\u056d\u057b\u0575\u053e\u0563\u0585\u0584\u057c\u0582\u057c\u0551",
                    (byte) 69, 69), PeriodicTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, so the failing site can be
            // identified. This is the only use of name.
            throw new RuntimeException(LambdaCipher.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u085a\u0833\u084d\u0856\u0843\u084e\u0840\u0867\u0856\u0856\u04db",
                    (byte) 69, 67) + name
                    + ThetaCipher.decode("\u0143", (byte) 69, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it. Its return type lets callers
     * write "throw sneakyThrow(e)" so the compiler sees the path end. It never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once, then calls its target. A linkage failure is cached, so every later call
     * rethrows the same error instead of retrying.
     */
    private static String headText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If threads race here, keep stores only the first result, and every thread uses
                // that stored entry.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. Changing the cast or the
            // argument types makes it throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the target's exception unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c. Reflective failures are turned into LinkageErrors so they are
     * cached and rethrown the same way as link failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PeriodicTask.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's signature exactly, because findStatic looks it up by exact type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every text site must have this type; Linkage.site rejects a target of any other type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as headText, using cell 2.
     */
    private static String countText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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
     * Same scheme as headText, using cell 3.
     */
    private static String middleText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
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
     * Same scheme as headText, using cell 4.
     */
    private static String tailText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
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

    // Holds each lazily linked call site, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Cells 0, 2, 3 and 4 hold the text sites and cell 1 holds the bootstrap handle. Indexes
         * must stay below 5.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. A later value or error for the same cell is discarded.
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
         * arguments must be (lookup, name, type), with arguments[2] being the expected MethodType.
         * Non-Error throwables are wrapped in BootstrapMethodError.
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
         * The bootstrap must take at least two parameters, the first a Lookup. Its result is
         * adapted to the class in arguments[2], and a mismatch ends up as BootstrapMethodError.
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
         * A LinkageError cause is returned as is. Otherwise the later checks override the earlier
         * ones, and IncompatibleClassChangeError is the default.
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
            // The cause is the underlying cause when one exists, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
