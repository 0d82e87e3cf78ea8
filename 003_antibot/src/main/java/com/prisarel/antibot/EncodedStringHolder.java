/*
 * Holds an immutable record of an active flag, a level, a timestamp and an optional cause, and
 * renders it through toString with labels that are stored encrypted and decrypted on first use.
 * The static initializer works out the table indices and keys, sizes both string arrays and fills
 * the encrypted table through initStrings. Each label goes through a callSite method that links
 * once through the bootstrap c to the decrypting method a. That method keeps the linked call site,
 * or its linkage error, in a shared atomic cell. Decrypted text is cached per index in
 * decodedStrings, so later calls for an index skip the DES work.
 */
package com.prisarel.antibot;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a getter per instance field (isActive for the boolean) and a four-argument
 * constructor in field order, which the three-argument constructor delegates to.
 */
@Getter
@AllArgsConstructor
public class EncodedStringHolder {
    /**
     * Static masks, offsets and keys that toString combines into the (index, key) pairs for the
     * five labels; their values are fixed once, during class initialization.
     */
    private static final int maskA;
    private static final int maskB;
    private static final long seedB;
    private static final long maskE;
    private static final int offsetF;
    private static final long keyG;
    private static final long keyH;
    private static final int shiftI;
    private static final int shiftJ;
    private static final long keyK;
    private static final int flagL;
    private static final long keyM;
    private static final long keyN;
    /**
     * Not final because initStrings assigns it; there its XOR with a constant forms that method's
     * key seed.
     */
    private static long seedC;
    /**
     * Sizes the cache of decrypted labels; it must be at least tableSize, since a caches under the
     * same index it reads from encodedStrings.
     */
    private static final int cacheSize;
    private static final String[] decodedStrings;
    private static final int initC;
    private static final int tableSize;
    private static final String[] encodedStrings;

    static {
        // Reversing 0 or -1 leaves the bits unchanged, so maskA is 0 and maskB is -1, which makes
        // initC & maskB equal to initC.
        maskA = Integer.reverse(0);
        maskB = Integer.reverse(-1);
        seedB = Long.reverse(7635621924573830363L);
        maskE = Long.reverse(7635621924573830363L);
        // The two shifts form a rotation: int shift counts use only their low five bits, so 140
        // becomes 12 and -140 becomes 20; 8192 (2^13) rotated right by 12 gives 2, the third
        // label's index.
        offsetF = 8192 >>> 140 | 8192 << ~140 + 1;
        // keyG/keyH are reversed from the same constants as keyM/keyN, so callSite2 and callSite4
        // receive the same key, just as seedB, maskE and keyK are all the reverse of one value.
        keyG = Long.reverse(-2020095676508513061L);
        keyH = Long.reverse(-8502796096475496448L);
        // Reversing 0xC0000000 sets bits 0 and 1, giving 3; shiftJ is -1 rotated, still -1, so
        // shiftI & shiftJ is 3.
        shiftI = Integer.reverse(-1073741824);
        shiftJ = -1 >>> 149 | -1 << ~149 + 1;
        keyK = Long.reverse(7635621924573830363L);
        // Rotating 2^25 right by 119 & 31 = 23 leaves 2^2, so flagL is 4, the fifth label's index.
        flagL = 33554432 >>> 119 | 33554432 << ~119 + 1;
        keyM = Long.reverse(-2020095676508513061L);
        keyN = Long.reverse(-8502796096475496448L);
        // The shift counts mask to 31 and 1: 0x80000002 >>> 31 is 1, and 0x80000002 << 1 drops the
        // top bit to give 4, so the OR is 5 and & ~0 keeps it.
        cacheSize = (-2147483646 >>> 63 | -2147483646 << -63) & ~0;
        // Reversing MIN_VALUE moves its lone top bit to bit 0, so initC is 1.
        initC = Integer.reverse(Integer.MIN_VALUE);
        // 0xA0000000 has bits 31 and 29 set; reversed, they become bits 0 and 2, so tableSize is
        // 5, one slot per label.
        tableSize = Integer.reverse(-1610612736);
        // Both arrays must exist before initStrings runs, since that method writes into
        // encodedStrings.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[tableSize];
        initStrings();
    }

    private final boolean active;
    private final int level;
    private final long timestamp;
    /**
     * May be null when the three-argument constructor is used; toString then appends the text
     * null.
     */
    private final Throwable cause;

    public EncodedStringHolder(boolean active, int level, long timestamp) {
        this(active, level, timestamp, null);
    }

    @Override
    public String toString() {
        // Builds alternating label and value text: the labels at indices 0 to 4 (derived above)
        // come before active, level, timestamp and cause, and the fifth label closes the string.
        StringBuilder builder = new StringBuilder();
        builder.append(callSite0(maskA, seedB));
        builder.append(isActive());
        builder.append(callSite1(initC & maskB, maskE));
        builder.append(getLevel());
        builder.append(callSite2(offsetF, keyG ^ keyH));
        builder.append(getTimestamp());
        builder.append(callSite3(shiftI & shiftJ, keyK));
        builder.append(getCause());
        builder.append(callSite4(flagL, keyM ^ keyN));
        return builder.toString();
    }

    /**
     * Sets seedC and derives a DES key the same way a does, then fills encodedStrings through
     * helper decoders in other classes; any failure is rethrown unchanged and so leaves the static
     * initializer.
     */
    private static void initStrings() {
        try {
            seedC = -2649780524411457593L;
            long seed = seedC ^ 0x62d65cdcaf39c632L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (48 + 21),
                    (byte) (34 + 49), (byte) (39 + 8), 67, 66, (byte) (56 + 11), (byte) (41 + 6), (byte) (45 + 35),
                    (byte) (23 + 52), (byte) (56 + 11), (byte) (29 + 54), (byte) (27 + 26), (byte) (22 + 58),
                    (byte) (44 + 53), (byte) (46 + 54), (byte) (4 + 96), (byte) (48 + 57), (byte) (45 + 65),
                    (byte) (37 + 66)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (33 + 35),
                    (byte) (47 + 22), 83}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            // Splits the 64-bit seed into eight key bytes, most significant first: byte i comes
            // from shifting left i*8 to drop the higher bytes, then right 56 to keep the top one;
            // for seed 0x0102030405060708 this gives 01, 02 and so on up to 08.
            keyData[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (seed << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyData);
            // The IV is eight zero bytes, the same as in a.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(keySpec), ivSpec);
            int loopCount = 1;
            for (int i = 0; i < loopCount; i++) {
                switch (i) {
                    case 0 -> {
                        // a Base64-decodes and decrypts these slots by index, so each slot must
                        // hold Base64 ciphertext for the label toString asks for at that index.
                        encodedStrings[0] = ConnectionLimiter.E("\u0553\u0587\u0588\u0551\u0588\u056f\u0594\u0593\u055c\u057b\u058b\u0558\u0595\u056d\u0580\u058f\u05a2\u0570\u0567\u059b\u05a4\u05a0\u059a\u0581\u0567\u0578\u059f\u05ab\u0589\u05b2\u05a9\u0589", (byte) 97, 69);
                        encodedStrings[1] = ChannelStringsB.C("\u050c\u0509\u0510\u0510\u0534\u053f\u0515\u0540\u0516\u053b\u052c\u0527\u051c\u0559\u055f\u053a\u0513\u055c\u053f\u053f\u0520\u0564\u052b\u052c", (byte) 97, 67);
                        encodedStrings[2] = ChannelStringsH.B("\u01a8\u0188\u0186\u019e\u01af\u0177\u019a\u019b\u0196\u018b\u019c\u01a3\u01c6\u01c4\u01b2\u01c9\u01a0\u01cb\u01bb\u01b6\u01a0\u01a2\u01bd\u018b\u01c3\u01a3\u01a5\u019e\u018e\u01b4\u01c6\u01cf", (byte) 97, 66);
                        encodedStrings[3] = EncodedStringDecoder.A("\u01b5\u0196\u01b8\u019e\u0177\u0171\u019b\u0195\u019d\u019a\u01be\u0190\u01b7\u0181\u01c4\u01bd\u0197\u019f\u0195\u01a3\u0199\u0197\u0194\u0195", (byte) 97, 65);
                        encodedStrings[4] = ConnectionLimiter.F("\u0584\u056f\u056d\u057a\u0551\u0578\u054e\u0565\u0569\u057d\u0574\u0565", (byte) 97, 70);
                    }
                    case 1 -> {
                        encodedStrings[0] = ChannelStringsE.B("\u0177\u01ab\u01ac\u0175\u01ac\u0193\u01b8\u01b7\u0180\u019f\u01af\u017c\u01b9\u0191\u01a4\u01b3\u01c6\u0194\u018b\u01bf\u01c8\u01c1\u01ae\u019e\u01d0\u01c0\u0191\u01a6\u01d5\u0190\u01b3\u01a1\u01cb\u0192\u01d2\u019d\u01dd\u01c0\u01be\u01aa\u01d0\u01b1\u01bc\u01a9", (byte) 97, 66);
                        encodedStrings[1] = ErrorMessageDecoder.F("\u0551\u054e\u0555\u0555\u0579\u0584\u055a\u0585\u055b\u0580\u0572\u0582\u0572\u057a\u0590\u0571\u0575\u0585\u0592\u05a6\u057f\u0578\u05ac\u0577\u05a1\u0577\u059e\u059e\u057e\u056d\u05a0\u058c", (byte) 97, 70);
                        encodedStrings[2] = ChannelStringsA.A("\u01a8\u0188\u0186\u019e\u01af\u0177\u019a\u019b\u0196\u018b\u019c\u01a3\u01c6\u01c4\u01b2\u01c9\u01a0\u01cb\u01bb\u01b6\u01a0\u019c\u01c6\u019b\u01a4\u0185\u018e\u0195\u01c7\u01c4\u01c5\u01c2", (byte) 97, 65);
                        encodedStrings[3] = CipherUtil.E("\u0591\u0572\u0594\u057a\u0553\u054d\u0577\u0571\u0579\u0576\u059c\u0589\u0594\u05a0\u0561\u057e\u0574\u0598\u057c\u0579\u0565\u059f\u0566\u058b\u0586\u0580\u056c\u0569\u0586\u0585\u0590\u0581", (byte) 97, 69);
                        encodedStrings[4] = HolderStringDecoder.E("\u0588\u054f\u0596\u058e\u0588\u0556\u0564\u059b\u056c\u055e\u0596\u0565", (byte) 97, 69);
                    }
                    case 2 -> encodedStrings[0] = ConnectionLimiter.D("\u0552\u0544\u0525\u0555\u0554\u052e\u0536\u0517\u0530\u0552\u053b\u0520", (byte) 97, 68);
                    case 4 -> encodedStrings[0] = EncodedStringDecoder.A("\u0197\u019b\u0195\u018c\u017e\u019b\u0192\u01ba\u0174\u01b6\u019e\u0184\u019c\u019d\u0190\u01a6\u018a\u01ca\u01bb\u01a5\u01c4\u01a7\u0194\u0195", (byte) 97, 65);
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the crypto calls escape without wrapping or a
            // throws clause.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; c() looks this method up by name.
    private static String a(int index, long specKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 81 and the same constant used in initStrings, so each
        // slot's text decrypts only under the key toString passes for it.
        long seed = specKey ^ 81L ^ 0x62d65cdcaf39c632L;
        // A null slot means the label is not yet decrypted; an index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException here.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (12 + 57), (byte) (6 + 77),
                        (byte) (9 + 38), (byte) (55 + 12), (byte) (26 + 40), (byte) (36 + 31), 47, (byte) (78 + 2),
                        (byte) (47 + 28), (byte) (31 + 36), (byte) (82 + 1), (byte) (4 + 49), (byte) (47 + 33),
                        (byte) (12 + 85), 100, (byte) (39 + 61), (byte) (50 + 55), (byte) (34 + 76), (byte) (53 + 50)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (13 + 55), 69, (byte) (32 + 51)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked RuntimeException with a fixed message, and
                // the original exception is not attached as its cause.
                throw new RuntimeException(ChannelStringsC.A("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u04ab\u04bc\u049c\u04a3\u0499\u04b4\u04bb\u04c3\u04ab\u04cb\u04ba", (byte) 52, 65));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (seed >>> 56);
            for (int j = 1; j < 8; j++) {
                keyData[j] = (byte) (seed << j * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyData);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, factory.generateSecret(keySpec), ivSpec);
            // The slot text is Base64-decoded, decrypted and read as UTF-8; bad padding or block
            // size raises the declared checked exceptions, and nothing is cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Because of erasure the cast is unchecked, so any Throwable, checked or not, is thrown as it
     * is; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap for the string call sites, bound to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // a's method type is parsed from a descriptor string, then asType adapts the handle to
            // the type the call site requests; if this fails, the error message carries the site's
            // name and type and keeps the cause.
            MethodHandle handle = lookup.findStatic(EncodedStringHolder.class, new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherUtil.A("\u0159\u017b\u017d\u015d\u0181\u01a0\u0198\u01ae\u019a\u0169\u01a7\u019d\u01ab\u01a5\u016e\u0193\u01b5\u01b4\u01ac\u01b2\u01ac\u0181", (byte) 89, 65), EncodedStringHolder.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessageStrings.B("\u0194\u01a1\u01a0\u0163\u01a3\u019f\u019a\u01a3\u01ae\u019d\u016a\u019d\u01ab\u01b2\u01a8\u01a2\u01b0\u01b6\u0172\u04f5\u0506\u04e6\u04ed\u04e3\u04fe\u0505\u050d\u04f5\u0515\u0504\u0189", (byte) 89, 66) + name + BootstrapDetailStrings.D("\u04fa", (byte) 89, 68) + type.toString(), e);
        }
    }

    /**
     * Caches one linkage result per slot, so each call site is linked once and either the site or
     * the error is remembered.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 0 and cells 2 to 5 hold the call sites of callSite0 to callSite4; cell 1 holds the
         * handle to the bootstrap c.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins; a thread that loses gets
            // the winner's entry back, so every caller sees one outcome per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every use, so a failed link fails the same way each time
         * instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are (lookup, name, type); the result must be a CallSite whose target type
         * equals arguments[2] exactly, because callers use invokeExact. Errors pass through; other
         * throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a Lookup first parameter and at least two parameters, then passes the bootstrap
         * result through identity of the class in arguments[2], which casts it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective failure to a LinkageError: IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by type, otherwise IncompatibleClassChangeError; a LinkageError that is
         * already the cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError thrown = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(cause.getMessage());
            }
            thrown.initCause(cause.getCause() == null ? cause : cause.getCause());
            return thrown;
        }

        /**
         * The same unchecked rethrow as the outer rethrow; callSite methods use it to pass on what
         * a throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Matches c's signature, so the findStatic lookup in linkHandle can resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle linkHandle() {
        // The handle to c is looked up once and kept in cell 1; a lookup failure is converted and
        // stored, so later calls throw the same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncodedStringHolder.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must equal a's (int, long)String form, because site compares the target against it and
     * invokeExact needs that exact type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite0(int index, long key) {
        // The first call links the site through c and stores it in cell 0; later calls reuse the
        // stored site or rethrow its stored error. The name argument shows up only in c's error
        // message.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "㺀", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // Exceptions from a, including its checked crypto exceptions, pass through unchanged
            // via pass.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite1(int index, long key) {
        // Same pattern as callSite0, using cell 2 for the second label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "㺃", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite2(int index, long key) {
        // Uses cell 3 for the third label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "㺆", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite3(int index, long key) {
        // Uses cell 4 for the fourth label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "㺉", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite4(int index, long key) {
        // Uses cell 5, the last of the six cells, for the closing label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "㺌", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
