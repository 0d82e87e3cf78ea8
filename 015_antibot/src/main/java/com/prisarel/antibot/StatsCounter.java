/*
 * Accumulates two thread-safe running totals and, on each updateReports call, drains each one into
 * a report made of SizeFormatter output plus a suffix string. The suffixes are held in encoded
 * form: the static initializer fills encodedStrings, and the first request for each suffix links a
 * MutableCallSite through the bootstrap method c, whose target a decrypts the entry with a DES key
 * derived from a long and caches the plain text in decodedStrings. CallSiteLinker keeps the
 * bootstrap handle and the two linked call sites in three atomic cells, so only the first stored
 * result per cell is kept and a linking failure is rethrown on every later use.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class StatsCounter {

    /**
     * Running total fed by addPrimary; updateReports reads and zeroes it in one atomic step, so
     * values added during a report go into the next one.
     */
    @Getter
    private final AtomicLong primaryCounter = new AtomicLong();
    /**
     * Shared accumulator for both counters; plain long addition, so a total past Long.MAX_VALUE
     * wraps to negative.
     */
    private static final LongBinaryOperator ADDER = Long::sum;

    /**
     * Second running total, fed by addSecondary and drained by updateReports the same way.
     */
    @Getter
    private final AtomicLong secondaryCounter = new AtomicLong();

    /**
     * Last text built by updateReports from primaryCounter; null until updateReports has run once.
     */
    @Getter
    private String primaryReport;

    /**
     * Last text built from secondaryCounter; also null before the first updateReports call.
     */
    @Getter
    private String secondaryReport;

    // Key halves for the two report suffixes; each pair is XOR-ed into one key
    private static long primaryKeyLeft = Long.reverse(7134812340548851890L);
    private static long primaryKeyRight = Long.reverse(4179340454199820288L);
    private static long secondaryKeyLeft = Long.reverse(7134812340548851890L);
    private static long secondaryKeyRight = Long.reverse(4179340454199820288L);
    /**
     * Set in initKeys, where its XOR with a fixed constant gives the eight key bytes.
     */
    private static long cipherSeed;
    /**
     * Slot in encodedStrings and decodedStrings used for the primary suffix; secondaryIndex picks
     * slot 1.
     */
    private static int primaryIndex = 0;
    private static int secondaryIndex = 1;
    /**
     * Both arrays have exactly two slots, so an index outside 0..1 makes a throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int decodedCount = 2;
    private static int encodedCount = 2;
    /**
     * Lazy cache filled by a, where a null slot means that entry has not been decrypted yet;
     * writes are unsynchronized, so two first calls may both decrypt and store the same text.
     */
    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];

    static {
        // Runs once at class load; any failure escapes through sneakyThrow and surfaces as an
        // initializer error, so the class cannot be used afterwards.
        initKeys();
    }

    /**
     * Zero is skipped to spare an atomic update; negative values are added and lower the total.
     */
    public void addPrimary(long value) {
        if (value != 0) {
            primaryCounter.accumulateAndGet(value, ADDER);
        }
    }

    /**
     * The value returned by getAndAccumulate is discarded, so the effect is the same as
     * addPrimary.
     */
    public void addSecondary(long value) {
        if (value != 0) {
            secondaryCounter.getAndAccumulate(value, ADDER);
        }
    }

    /**
     * getAndSet(0) drains each counter atomically, so every added value is reported exactly once;
     * the suffix key is the XOR of each pair of halves, and the suffix is decrypted on the first
     * call and served from decodedStrings afterwards.
     */
    public void updateReports() {
        primaryReport = SizeFormatter.format(
                primaryCounter.getAndSet(0)) + linkDecodePrimary(primaryIndex, primaryKeyLeft ^ primaryKeyRight);
        secondaryReport = SizeFormatter.format(
                secondaryCounter.getAndSet(0)) + linkDecodeSecondary(secondaryIndex, secondaryKeyLeft ^ secondaryKeyRight);
    }

    /**
     * Derives a DES key from cipherSeed, initializes a cipher with it, then fills encodedStrings
     * with the two Base64 entries that a later decrypts.
     */
    private static void initKeys() {
        try {
            cipherSeed = 5556103394832138438L;
            // initKeys XORs the seed with the same constant that a applies to its own key
            // argument.
            long seed = cipherSeed ^ 0x9f0c5bcf35187268L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (40 + 29),
                    (byte) (25 + 58), (byte) (8 + 39), (byte) (30 + 37), (byte) (33 + 33), (byte) (34 + 33),
                    (byte) (17 + 30), (byte) (52 + 28), 75, (byte) (12 + 55), (byte) (48 + 35), (byte) (41 + 12),
                    (byte) (30 + 50), 97, (byte) (36 + 64), (byte) (25 + 75), (byte) (104 + 1), (byte) (81 + 29),
                    (byte) (55 + 48)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (30 + 39),
                    (byte) (17 + 66)}, StandardCharsets.UTF_8));

            // Splits the long into eight big-endian bytes: byte 0 is the top eight bits, and for i
            // from 1 to 7 the shift left by 8*i moves byte i to the top before >>> 56 brings it
            // down, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }

            // DESKeySpec reads the first eight bytes of the array, which here is the whole array.
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(spec);
            IvParameterSpec param = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, key, param);

            // Only the first round runs; the other cases are never reached
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Index 0 comes from StringDecoder and index 1 from TextDecoder; both
                        // results must be Base64 text that a can decode and decrypt.
                        encodedStrings[0] = StringDecoder.decode("\u0139\u011b\u010f\u012d\u00fd\u0131\u0142\u0131\u0138\u0137\u0128\u0111",
                                (byte) 37, 66);
                        encodedStrings[1] = TextDecoder.decode("\u0551\u0533\u0527\u0545\u0515\u0549\u055a\u0549\u0550\u054f\u0540\u0529",
                                (byte) 37, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder.decodeAlternate("\u054f\u0536\u0539\u0536\u055f\u054a\u051a\u0531\u051f\u0521\u053c\u0529",
                                (byte) 37, 69);
                        encodedStrings[1] = CharDecoder.decode("\u0532\u055b\u0548\u053c\u0556\u052e\u0560\u052d\u0555\u055e\u054e\u0529",
                                (byte) 37, 69);
                        break;
                    case 2:
                        encodedStrings[0] = SymbolDecoder.decode("\u013d\u0140\u0131\u011f\u00fc\u0103\u0133\u011b\u0115\u0128\u014a\u0111",
                                (byte) 37, 65);
                        break;
                    case 4:
                        encodedStrings[0] = TokenDecoder.decode("\u00fc\u00f5\u0103\u00fd\u0102\u0125\u0121\u0100\u0139\u0137\u0142\u0111",
                                (byte) 37, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, checked exceptions included, without
            // wrapping.
            throw sneakyThrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so javac accepts throwing a checked
     * exception; the erased cast does nothing at run time, and the declared return type lets
     * callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    // Bootstrap for the decoding call sites; found by its name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up the static method a by a one-character name and a descriptor decoded at run
        // time, then adapts it with asType to the requested call-site type; the name argument is
        // used only in the error message.
        try {
            return new MutableCallSite(lookup.findStatic(StatsCounter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u04f7\u0519\u051b\u04fb\u051f\u053e\u0536\u054c\u0538\u0507\u0545\u053b\u0549\u0543\u050c\u0531\u0553\u0552\u054a\u0550\u054a\u051f",
                            (byte) 19, 70), StatsCounter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message holds a
            // decoded prefix, the call-site name and its type.
            throw new RuntimeException(MessageDecoder.decode("\u0451\u045e\u045d\u0420\u0460\u045c\u0457\u0460\u046b\u045a\u0427\u045a\u0468\u046f\u0465\u045f\u046d\u0473\u042f\u07a1\u07c5\u07b7\u07c9\u07a8\u07c9\u07cf\u07ba\u07ca\u07ce\u07b1\u07c0\u07cc\u07a2\u07d4\u044a",
                    (byte) 19, 67) + name + LiteralDecoder.decode("\u0428", (byte) 19, 67)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches one string; found by its name "a" from the bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XOR-ed with 0x5c and with the constant initKeys uses before being
        // split into DES key bytes.
        long mixedKey = key ^ 0x5cL ^ 0x9f0c5bcf35187268L;
        // Only the first call for an index decrypts; later calls return the cached text whatever
        // key they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (52 + 16), 69, (byte) (6 + 77),
                        (byte) (24 + 23), (byte) (3 + 64), (byte) (35 + 31), (byte) (32 + 35), (byte) (18 + 29),
                        (byte) (59 + 21), (byte) (47 + 28), (byte) (27 + 40), (byte) (40 + 43), (byte) (44 + 9),
                        (byte) (55 + 25), (byte) (46 + 51), (byte) (17 + 83), (byte) (17 + 83), 105, (byte) (8 + 102),
                        (byte) (60 + 43)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (63 + 5), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher or key factory becomes a RuntimeException with a
                // decoded message and no cause attached.
                throw new RuntimeException(PhraseDecoder.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u043c\u0460\u0452\u0464\u0443\u0464\u046a\u0455\u0465\u0469\u044c\u045b\u0467\u043d\u046f",
                        (byte) 5, 66));
            }

            // Same big-endian split as in initKeys, applied to mixedKey.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(spec);
            IvParameterSpec param = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, param);

            // Decodes the Base64 entry to bytes, decrypts it in one doFinal call and reads the
            // result as UTF-8; checked crypto exceptions reach the link methods, where pass
            // rethrows them unchanged.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Cell 0 holds the primary call site, created on first use by running the bootstrap c through
     * CallSiteLinker.site; a LinkageError there is stored, so later calls rethrow it instead of
     * retrying.
     */
    private static String linkDecodePrimary(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, which c guarantees through asType to
            // decodeType; the String cast and the primitive arguments keep the call's symbolic
            // type matching.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c; a reflective failure is turned into the matching LinkageError
     * by failure and cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                        1,
                        MethodHandles.lookup().findStatic(StatsCounter.class, "c", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Signature every bootstrap method has: lookup, name and type in, call site out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type for a: index and key in, decrypted text out.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkDecodePrimary but with cell 2 and its own call-site name, so the two suffixes
     * link independently.
     */
    private static String linkDecodeSecondary(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError raised while linking; cells
     * index 0 is the primary site, 1 the bootstrap handle and 2 the secondary site.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race the first
            // holder stored wins, every caller gets that one, and later values are discarded.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link never yields a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals arguments[2]; Errors pass through and any other throwable is
         * wrapped in BootstrapMethodError, as invokedynamic linkage does.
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
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * the like-named errors and anything else IncompatibleClassChangeError, with the cause set
         * to the inner cause or, if none, the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same generic cast as sneakyThrow, rethrowing the throwable unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
