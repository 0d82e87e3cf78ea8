package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.CharDecoder;
import com.prisarel.antibot.GlyphDecoder;
import com.prisarel.antibot.SymbolDecoder;
import com.prisarel.antibot.LetterDecoder;
import com.prisarel.antibot.WordDecoder;
import com.prisarel.antibot.PhraseDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.TokenDecoder;
import com.prisarel.antibot.CodeDecoder;
import com.prisarel.antibot.ByteDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaDouble extends Tag {
    private static String[] strings;
    private static int kind;
    private static int flagMask;
    private static int nameMask;
    private static int labelMask;
    private static int errorIndex = (0 >>> 150 | 0 << -150) & ~0;
    private static int stringCount;
    private static long seed;
    private static long labelSeed;
    private static int nameShift;
    private static int labelBits;
    private static long errorKeyB;
    private static long nameSeed;
    private static long errorKeyA = Long.reverse(-2865372524135442315L);
    private static long keyMaskA;
    private static long keyMaskB;
    private static String[] decodedStrings;
    public final double value;
    private static int equalFlag;
    private static int cacheSize;
    private static int hashShiftBits;
    private static int labelKeyMask;

    static {
        errorKeyB = Long.reverse(4755801206503243776L);
        // 524288 is 2^19; shifting right by 19 gives 1 and left by 13 overflows to 0, so nameMask
        // is 1.
        nameMask = 524288 >>> 211 | 524288 << ~211 + 1;
        // -1 >>> 30 is 3 and -1 << 2 is -4; OR gives -1, so nameMask & nameShift stays 1.
        nameShift = (-1 >>> 126 | -1 << ~126 + 1) & ~0;
        nameSeed = Long.reverse(-7332943354486974347L);
        // 128 >>> 6 is 2 and 128 << 26 overflows to 0, so labelBits is 2.
        labelBits = 128 >>> 6 | 128 << ~6 + 1;
        labelMask = Integer.reverse(-1);
        labelSeed = Long.reverse(-7332943354486974347L);
        // Bits 31 and 30 move to bits 0 and 1, so labelKeyMask is 3.
        labelKeyMask = Integer.reverse(-1073741824);
        keyMaskA = Long.reverse(-2865372524135442315L);
        keyMaskB = Long.reverse(4755801206503243776L);
        // Bits 30 and 29 move to bits 1 and 2, so kind is 6.
        kind = Integer.reverse(1610612736);
        flagMask = Integer.reverse(Integer.MIN_VALUE);
        equalFlag = (0 >>> 112 | 0 << -112) & ~0;
        // 268435456 is 2^28; 2^28 >>> 23 is 32 and 2^28 << 9 overflows to 0, so the shift is 32.
        hashShiftBits = (268435456 >>> 183 | 268435456 << -183) & ~0;
        // Java masks int shift counts to five bits: 1 >>> 30 is 0 and 1 << -30 is 1 << 2, giving
        // 4.
        cacheSize = 1 >>> 30 | 1 << ~30 + 1;
        // Reversing 2^29 gives 4, so strings and decodedStrings both hold four entries.
        stringCount = Integer.reverse(536870912);
        decodedStrings = new String[cacheSize];
        // Both arrays must exist before initStrings() runs, since it writes strings[0] to
        // strings[3].
        strings = new String[stringCount];
        initStrings();
    }

    @Override
    public double toDouble() {
        return getValue();
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToRawLongBits(value);
        // With a shift of 32 this folds the high word into the low word; for 1.0, bits
        // 0x3FF0000000000000 give 0x3FF00000.
        return (int) (bits >> hashShiftBits ^ bits);
    }

    @Override
    public boolean equals(Object o) {
        // True only for the same instance or a CaptchaDouble whose value compares == to this one;
        // because == is used on the primitive, a NaN value equals only its own instance.
        return this != o && (!(o instanceof CaptchaDouble)
                || ((CaptchaDouble) o).value != value) ? (equalFlag & 1) != 0
                : (flagMask & 1) != 0;
    }

    public static Tag read(DataInputStream dis) {
        try {
            return new CaptchaDouble(dis.readDouble());
        } catch (IOException e) {
            // An I/O failure, including end of stream, comes back as an EncryptedText tag holding
            // string 0 plus the message rather than as an exception.
            return new EncryptedText(errorPrefix(errorIndex, errorKeyA ^ errorKeyB) + e.getMessage());
        }
    }

    public double getValue() {
        return value;
    }

    @Override
    public double withValue(double newValue) {
        return getValue();
    }

    @Override
    public String describeHeader() {
        // Index 3; the key equals the one read() passes, since keyMaskA and keyMaskB are set from
        // the same literals as errorKeyA and errorKeyB.
        return headerString(labelKeyMask, keyMaskA ^ keyMaskB);
    }

    public String getLabel() {
        // 2 & -1 is 2, so this reads string 2.
        return labelString(labelBits & labelMask, labelSeed);
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        // Eight bytes, big-endian, the form read() takes back with readDouble.
        dos.writeDouble(getValue());
    }

    @Override
    public int getId() {
        return kind;
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument is used only in the failure message; the target is found by a
            // fixed method name, and asType adapts it to the requested type that site() then
            // checks.
            return new MutableCallSite(lookup.findStatic(CaptchaDouble.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LetterDecoder.decode("\u052a\u054c\u054e\u052e\u0552\u0571\u0569\u057f\u056b\u053a\u0578\u056e\u057c\u0576\u053f\u0564\u0586\u0585\u057d\u0583\u057d\u0552",
                    (byte) 70, 70), CaptchaDouble.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PhraseDecoder.decode("\u04ea\u04f7\u04f6\u04b9\u04f9\u04f5\u04f0\u04f9\u0504\u04f3\u04c0\u04f3\u0501\u0508\u04fe\u04f8\u0506\u050c\u04c8\u04fd\u04fc\u050c\u0511\u0501\u0507\u0501\u04d0\u0510\u0505\u0518\u04d4\u0869\u085e\u085f\u0863\u086e\u0866\u086d\u0874\u0877\u0861\u0843\u086a\u0870\u04ed",
                    (byte) 70, 67) + name + MessageDecoder.decode("\u04c1", (byte) 70, 67)
                    + type.toString(), e);
        }
    }

    @Override
    public String describeDetails() {
        // Index 1; the double is appended in Double.toString form.
        return detailsPrefix(nameMask & nameShift, nameSeed) + getValue();
    }

    private static void initStrings() {
        try {
            CaptchaDouble.seed = -5901829153385858021L;
            long key = CaptchaDouble.seed ^ 0xf2b106fbd19d157bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, (byte) (31 + 52), (byte) (4 + 43),
                    (byte) (12 + 55), (byte) (65 + 1), (byte) (43 + 24), (byte) (31 + 16), (byte) (20 + 60),
                    (byte) (53 + 22), (byte) (46 + 21), (byte) (78 + 5), (byte) (2 + 51), (byte) (5 + 75),
                    (byte) (54 + 43), (byte) (67 + 33), (byte) (17 + 83), (byte) (4 + 101), (byte) (7 + 103),
                    (byte) (54 + 49)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (64 + 5),
                    (byte) (56 + 27)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        strings[0] = CharDecoder.decode("\u059b\u057b\u057d\u05a8\u057c\u0576\u05a1\u058e\u059c\u0567\u0592\u05a3\u0569\u05a5\u05a6\u058b\u0590\u058e\u056b\u058a\u0590\u0572\u0578\u05be\u058c\u058b\u05c2\u057f\u05a4\u059c\u05c2\u057d\u05c6\u057a\u05a6\u05cb\u0586\u059a\u059f\u059a\u0598\u05c0\u05ae\u05be\u05cf\u05a1\u059e\u05d2\u0594\u05c8\u05a1\u05b8\u059b\u05a4\u05a1\u05a2",
                                (byte) 114, 70);
                        strings[1] = TokenDecoder.unmask("\u01ab\u01d6\u01ab\u01b5\u01c1\u01d8\u01d5\u01b4\u01cd\u01bd\u01d4\u01ab",
                                (byte) 114, 65);
                        strings[2] = WordDecoder.unmask("\u018e\u01d6\u01b5\u01af\u01d7\u01cc\u01bc\u01a1\u01d1\u019b\u01d6\u01cf\u01db\u01be\u019c\u01d5\u01c6\u01cb\u01c4\u01d8\u01b0\u01ef\u01b6\u01b7",
                                (byte) 114, 65);
                        strings[3] = GlyphDecoder.decode("\u0559\u05a1\u0580\u057a\u05a2\u0597\u0587\u056c\u059c\u0566\u05a1\u059a\u05a6\u0589\u0567\u05a0\u0591\u0596\u058f\u05a3\u057b\u05ba\u0581\u0582",
                                (byte) 114, 70);
                        break;
                    case 1:
                        strings[0] = SymbolDecoder.decode("\u0578\u0558\u055a\u0585\u0559\u0553\u057e\u056b\u0579\u0544\u056f\u0580\u0546\u0582\u0583\u0568\u056d\u056b\u0548\u0567\u056d\u054f\u0555\u059b\u0569\u0568\u059f\u055c\u0581\u0579\u059f\u055a\u05a3\u0557\u0583\u05a8\u0563\u0577\u057c\u0577\u0575\u059d\u058c\u059c\u058a\u058f\u05a5\u056f\u05ae\u05b0\u0591\u05a2\u058d\u056b\u05b1\u0598\u05b9\u057d\u05b7\u0576\u058f\u059e\u058e\u05c4",
                                (byte) 114, 67);
                        strings[1] = ByteDecoder.decode("\u054d\u0576\u053e\u0577\u0541\u0562\u0553\u0577\u0586\u054c\u0588\u0553",
                                (byte) 114, 67);
                        strings[2] = CharDecoder.unmask("\u018e\u01d6\u01b5\u01af\u01d7\u01cc\u01bc\u01a1\u01d1\u019b\u01d7\u01b4\u01d1\u01b3\u01e1\u01df\u01eb\u01a7\u01cb\u01ef\u01cc\u01c9\u01b6\u01b7",
                                (byte) 114, 65);
                        strings[3] = TextDecoder.decode("\u0536\u057e\u055d\u0557\u057f\u0574\u0564\u0549\u0579\u0543\u057c\u0546\u056a\u0585\u058f\u0560\u0594\u058f\u054d\u0554\u056c\u0587\u055e\u055f",
                                (byte) 114, 67);
                        break;
                    case 2:
                        strings[0] = CodeDecoder.unmask("\u01b8\u01b8\u019d\u01c9\u01ac\u01bc\u01bd\u01d2\u01c0\u01a3\u01c2\u01ab",
                                (byte) 114, 65);
                        break;
                    case 4:
                        strings[0] = SymbolDecoder.unmask("\u01cf\u01ae\u01cd\u01d7\u01da\u01b6\u01c2\u01a1\u01b5\u01af\u01c6\u01e3\u01e1\u01a7\u01bf\u019d\u01b6\u01bf\u01e0\u01bb\u01c0\u01ef\u01b6\u01b7",
                                (byte) 114, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Inside the static initializer, anything thrown here surfaces as
            // ExceptionInInitializerError on first use of the class.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from c(); decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is never used directly; it is XORed with 0x42 and a fixed mask first.
        long desKey = key ^ 0x42L ^ 0xf2b106fbd19d157bL;
        // The cache check is not synchronized: two threads can both miss and decrypt, each with
        // its own Cipher, and both store the same text.
        if (CaptchaDouble.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (3 + 66), (byte) (36 + 47),
                        47, (byte) (2 + 65), (byte) (16 + 50), (byte) (50 + 17), (byte) (7 + 40), (byte) (76 + 4),
                        (byte) (61 + 14), 67, (byte) (45 + 38), (byte) (48 + 5), (byte) (49 + 31), (byte) (82 + 15),
                        (byte) (40 + 60), (byte) (64 + 36), (byte) (76 + 29), (byte) (17 + 93), (byte) (58 + 45)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (31 + 37), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("\u015e\u016b\u016a\u012d\u016d\u0169\u0164\u016d\u0178\u0167\u0134\u0167\u0175\u017c\u0172\u016c\u017a\u0180\u013c\u0171\u0170\u0180\u0185\u0175\u017b\u0175\u0144\u0184\u0179\u018c\u0148\u04dd\u04d2\u04d3\u04d7\u04e2\u04da\u04e1\u04e8\u04eb\u04d5\u04b7\u04de\u04e4",
                        (byte) 62, 66));
            }
            byte[] keyBytes = new byte[8];
            // Big-endian order, so a key of 0x0102030405060708 gives the bytes 1, 2, ..., 8.
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // index must be 0 to 3, the length of both arrays, and strings[index] must hold Base64
            // text.
            CaptchaDouble.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(strings[index])), StandardCharsets.UTF_8);
        }
        return CaptchaDouble.decodedStrings[index];
    }

    public CaptchaDouble(double value) {
        this.value = value;
    }

    /**
     * The cast to the type variable is unchecked, so a checked Throwable leaves without wrapping;
     * the RuntimeException return type only lets callers write throw, and nothing is ever
     * returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String errorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String, which the
            // String cast and the int and long parameters supply; changing either makes it throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaDouble.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String headerString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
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

    private static String labelString(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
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

    private static String detailsPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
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

    // Holds a linked call site or handle, or the error that kept it from linking.
    private static final class Linkage {
        /**
         * Cell 0 holds the errorPrefix site, 1 the bootstrap handle, 2 headerString, 3 labelString
         * and 4 detailsPrefix.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored in a cell is kept; a thread that loses the race gets the
            // winner's entry, so all callers share one call site per cell even if several
            // bootstraps ran.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is cached too, so every later call rethrows the same error instead
                // of linking again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller asked for, so a site whose target has
                // any other type is refused.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Each reflective exception maps to its matching linkage error, with
            // IncompatibleClassChangeError for any other kind.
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
            throw (T) thrown;
        }
    }
}
