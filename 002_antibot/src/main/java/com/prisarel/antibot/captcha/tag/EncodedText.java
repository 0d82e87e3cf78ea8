package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ListTextDecoder;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ArrayStringDecoder;
import com.prisarel.antibot.CommandTextDecoder;
import com.prisarel.antibot.HostTextDecoder;
import com.prisarel.antibot.ConfigTextDecoder;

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

/**
 * A text packet carrying one name. Its fixed strings come from the encodedStrings table at
 * runtime, fetched through lazily linked call sites rather than string literals.
 */
public class EncodedText extends Packet {
    private static int labelIndex;
    private static int typeId;
    private static long readErrorMask;
    public final String name;
    private static String[] encodedStrings;
    private static int valuePrefixIndex;
    private static int encodedCount;
    private static int displayNameMask;
    private static int valuePrefixMask;
    private static int valueSuffix;
    private static long valuePrefixKey;
    private static long readErrorKey;
    private static long defaultNameMask;
    /**
     * Stored rotations below use x >>> n | x << -n, which Java masks to n & 31. For example, 64
     * rotated right by 38 & 31 = 6 gives 1, so defaultNameIndex is 1.
     */
    private static int readErrorIndex = (0 >>> 197 | 0 << ~197 + 1) & ~0;
    private static int unequalResult;
    private static int displayNameIndex;
    private static long labelKey;
    private static long displayNameKey;
    private static int decodedCacheSize;
    private static long keySeed;
    private static int equalResult;
    private static long defaultNameKey;
    private static int defaultNameIndex;
    private static String[] decodedCache;

    static {
        readErrorKey = Long.reverse(-5887077495083051265L);
        readErrorMask = Long.reverse(-3746994889972252672L);
        // The indices resolve to readError 0, defaultName 1, valuePrefix 2, label 3 and
        // displayName 4. Each must stay below decodedCacheSize.
        defaultNameIndex = 64 >>> 38 | 64 << -38;
        defaultNameKey = Long.reverse(-5887077495083051265L);
        defaultNameMask = Long.reverse(-3746994889972252672L);
        valuePrefixIndex = Integer.reverse(1073741824);
        // Rotating -1 by any amount yields -1, so the masks here leave their index unchanged.
        valuePrefixMask = -1 >>> 183 | -1 << ~183 + 1;
        valuePrefixKey = Long.reverse(7083289431743977215L);
        valueSuffix = (570425344 >>> 184 | 570425344 << ~184 + 1) & ~0;
        labelIndex = Integer.reverse(-1073741824);
        labelKey = Long.reverse(7083289431743977215L);
        displayNameIndex = (536870912 >>> 187 | 536870912 << -187) & ~0;
        displayNameMask = (-1 >>> 177 | -1 << -177) & ~0;
        displayNameKey = Long.reverse(7083289431743977215L);
        typeId = 8192 >>> 138 | 8192 << ~138 + 1;
        // Integer.reverse(MIN_VALUE) is 1 and reverse(0) is 0, so equals relies on the low bits
        // being 1 and 0.
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        unequalResult = Integer.reverse(0);
        // Integer.reverse(0xA0000000) is 5, so both tables have five slots. They must keep the
        // same length because index i in one mirrors index i in the other.
        decodedCacheSize = Integer.reverse(-1610612736);
        encodedCount = Integer.reverse(-1610612736);
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        // This must run after both arrays are allocated, or the stores into encodedStrings would
        // hit a null array.
        initEncodedStrings();
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // The found handle is adapted with asType to the requested type, so the CallSite
            // target matches what CallSiteLinker.site checks.
            return new MutableCallSite(lookup.findStatic(EncodedText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ArrayStringDecoder.unwrap("\u050f\u0531\u0533\u0513\u0537\u0556\u054e\u0564\u0550\u051f\u055d\u0553\u0561\u055b\u0524\u0549\u056b\u056a\u0562\u0568\u0562\u0537",
                    (byte) 43, 70), EncodedText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Failures carry the requested name and type in the message, and the original
            // exception is kept as the cause.
            throw new RuntimeException(CommandTextDecoder.decode("\u0138\u0145\u0144\u0107\u0147\u0143\u013e\u0147\u0152\u0141\u010e\u0141\u014f\u0156\u014c\u0146\u0154\u015a\u0116\u014b\u014a\u015a\u015f\u014f\u0155\u014f\u011e\u015e\u0153\u0166\u0122\u0494\u04ae\u04a9\u04b3\u04b4\u048c\u04a2\u04b6\u04be\u0137",
                    (byte) 43, 66) + s + StringDecoderN.unscramble("\u0521", (byte) 43, 69)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is mixed with two constants before use. initEncodedStrings mixes in
        // only the second constant.
        long derivedKey = key ^ 0x33L ^ 0x72fa3fccf8bee6acL;
        // Each slot is decrypted on first use and then served from decodedCache, so the cipher
        // setup runs once per index.
        if (decodedCache[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory factory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{(byte) (52 + 16), (byte) (24 + 45), (byte) (5 + 78),
                        (byte) (27 + 20), (byte) (29 + 38), (byte) (2 + 64), (byte) (36 + 31), (byte) (21 + 26),
                        (byte) (37 + 43), (byte) (9 + 66), (byte) (49 + 18), (byte) (67 + 16), (byte) (38 + 15),
                        (byte) (60 + 20), (byte) (6 + 91), 100, (byte) (67 + 33), (byte) (72 + 33), 110,
                        (byte) (87 + 16)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (34 + 35), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigTextDecoder.decode("\u00e4\u00f1\u00f0\u00b3\u00f3\u00ef\u00ea\u00f3\u00fe\u00ed\u00ba\u00ed\u00fb\u0102\u00f8\u00f2\u0100\u0106\u00c2\u00f7\u00f6\u0106\u010b\u00fb\u0101\u00fb\u00ca\u010a\u00ff\u0112\u00ce\u0440\u045a\u0455\u045f\u0460\u0438\u044e\u0462\u046a",
                        (byte) 1, 66));
            }
            // Splits the long into 8 bytes, most significant first. For example,
            // 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}, the length DESKeySpec needs.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            decryptCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 and is decoded before doFinal. A wrong key or corrupt
            // entry surfaces as BadPaddingException or IllegalBlockSizeException.
            decodedCache[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public EncodedText(String name) {
        this.name = name;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        writeString(stream, name);
    }

    /**
     * Skips a field by its two-byte length prefix, the format writeUTF produces. On IOException
     * the stream is left wherever reading stopped and nothing is reported.
     */
    static void skip(DataInputStream stream) {
        try {
            stream.skipBytes(stream.readShort());
        } catch (IOException e) {}
    }

    @Override
    public String format(String s) {
        return getName();
    }

    /**
     * writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
     */
    static void writeString(DataOutputStream stream, String s) throws IOException {
        stream.writeUTF(s);
    }

    public String getName() {
        // A null name falls back to the string at defaultNameIndex. Only getName and its callers
        // get this fallback.
        return name != null ? name : defaultNameSite(defaultNameIndex, defaultNameKey ^ defaultNameMask);
    }

    public String getLabel() {
        return labelSite(labelIndex, labelKey);
    }

    @Override
    public String getText() {
        return getName();
    }

    /**
     * With count fixed at 1, the loop runs only step 0, which fills all five slots that the index
     * fields refer to.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -41932995474017675L;
            long key = keySeed ^ 0x72fa3fccf8bee6acL;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (10 + 59),
                    (byte) (18 + 65), 47, (byte) (23 + 44), (byte) (51 + 15), (byte) (8 + 59), (byte) (2 + 45),
                    (byte) (18 + 62), (byte) (41 + 34), (byte) (42 + 25), (byte) (9 + 74), (byte) (39 + 14),
                    (byte) (62 + 18), (byte) (22 + 75), (byte) (94 + 6), 100, (byte) (79 + 26), (byte) (64 + 46),
                    (byte) (54 + 49)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (66 + 3), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            decryptCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.descramble("\u0474\u04b9\u04a5\u0487\u04a8\u047d\u04ad\u0494\u0476\u049e\u04b0\u047d\u04b7\u04b5\u049e\u04a3\u0499\u04c1\u04a5\u04b3\u04c6\u049b\u04c4\u04ad\u04b1\u04bd\u04a8\u0485\u0486\u049e\u04b5\u04cd\u04cc\u04b0\u04d1\u04a5\u04a7\u04d5\u04bb\u0497\u04ca\u04d6\u04c0\u04b5\u04ae\u04c4\u04a5\u04d8\u04dd\u04c5\u04ba\u04b4\u04a7\u04eb\u04b2\u04b3",
                                (byte) 46, 68);
                        encodedStrings[1] = StringDecoderC.decipher("\u0499\u04b3\u04b1\u04b0\u0496\u049c\u0499\u0493\u048b\u048e\u04b0\u0487",
                                (byte) 46, 67);
                        encodedStrings[2] = StringDecoderA.descramble("\u0495\u04a2\u04a6\u04b4\u0496\u04b2\u0489\u04ba\u04a8\u0497\u04b0\u0487",
                                (byte) 46, 68);
                        encodedStrings[3] = StringDecoderE.unmask("\u012d\u0122\u0124\u0121\u0115\u0139\u0136\u0130\u013d\u0128\u013a\u0127\u0119\u0118\u011a\u0156\u015f\u0117\u0126\u0167\u0136\u0157\u012e\u012f",
                                (byte) 46, 65);
                        encodedStrings[4] = ListTextDecoder.unscramble("\u053c\u0531\u0533\u0530\u0524\u0548\u0545\u053f\u054c\u0537\u0549\u0536\u0528\u0527\u0529\u0565\u056e\u0526\u0535\u0576\u0545\u0566\u053d\u053e",
                                (byte) 46, 69);
                        break;
                    case 1:
                        encodedStrings[0] = KeyStringDecoder.decipher("\u0474\u04b9\u04a5\u0487\u04a8\u047d\u04ad\u0494\u0476\u049e\u04b0\u047d\u04b7\u04b5\u049e\u04a3\u0499\u04c1\u04a5\u04b3\u04c6\u049b\u04c4\u04ad\u04b1\u04bd\u04a8\u0485\u0486\u049e\u04b5\u04cd\u04cc\u04b0\u04d1\u04a5\u04a7\u04d5\u04bb\u0497\u04ca\u04d6\u04be\u04b9\u04c3\u04c3\u049e\u04a7\u04a0\u04e3\u04d6\u04a4\u04e7\u04b5\u04ac\u04cb\u04c9\u04c7\u04cc\u04d2\u04d2\u04e3\u04d5\u04e9",
                                (byte) 46, 67);
                        encodedStrings[1] = StringDecoderB.decode("\u012c\u0131\u012c\u0121\u0156\u0121\u0153\u0138\u0131\u012f\u0154\u0123",
                                (byte) 46, 66);
                        encodedStrings[2] = ListTextDecoder.unwrap("\u052b\u0537\u0517\u0521\u0566\u0564\u0521\u0527\u0523\u053d\u0549\u0532",
                                (byte) 46, 70);
                        encodedStrings[3] = StringDecoderF.decipher("\u0491\u0486\u0488\u0485\u0479\u049d\u049a\u0494\u04a1\u048c\u049e\u0480\u0493\u049d\u0480\u0490\u049b\u04bb\u04a8\u04c2\u0499\u04bb\u0492\u0493",
                                (byte) 46, 67);
                        encodedStrings[4] = StringDecoderA2.unmask("\u012d\u0122\u0124\u0121\u0115\u0139\u0136\u0130\u013d\u0128\u013b\u0134\u014b\u0157\u015d\u012f\u012f\u014d\u0165\u0160\u0159\u0141\u012e\u012f",
                                (byte) 46, 65);
                        break;
                    case 2:
                        encodedStrings[0] = KeyStringDecoder.unmask("\u0111\u010b\u014b\u0113\u0127\u0159\u0119\u013c\u013b\u0134\u012d\u011f\u0131\u014d\u013f\u0136\u0164\u0132\u0138\u0165\u015e\u0160\u0126\u013d\u0163\u0159\u0163\u012f\u0158\u013c\u012b\u0149",
                                (byte) 46, 65);
                        break;
                    case 4:
                        encodedStrings[0] = HostTextDecoder.decode("\u0133\u014c\u0132\u0120\u014e\u0123\u0114\u0136\u012a\u0125\u011d\u0123",
                                (byte) 46, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not. During class initialisation this
            // surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public boolean equals(Object o) {
        // True when o is this same object, or is an EncodedText whose name equals this one.
        // Otherwise false. The other packet's name must be non-null.
        return this != o && (!(o instanceof EncodedText)
                || !((EncodedText) o).name.equals(name)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
    }

    @Override
    public String getValueText() {
        // The built text is the string at index 2, then the name or its default, then the single
        // char held in valueSuffix.
        return valuePrefixSite(valuePrefixIndex & valuePrefixMask, valuePrefixKey) + getName() + (char) valueSuffix;
    }

    @Override
    public int hashCode() {
        // Requires a non-null name, unlike getName, which substitutes a default.
        return name.hashCode();
    }

    @Override
    public boolean matches(String s) {
        return getName().equals(s);
    }

    public static Packet read(DataInputStream stream) {
        try {
            return new EncodedText(stream.readUTF());
        } catch (IOException e) {
            // A read failure yields a CaptchaMessage instead of an exception, so callers receive a
            // different Packet type carrying the error text.
            return new CaptchaMessage(readErrorSite(readErrorIndex, readErrorKey ^ readErrorMask) + e.getMessage());
        }
    }

    @Override
    public String getDisplayName() {
        return displayNameSite(displayNameIndex & displayNameMask, displayNameKey);
    }

    /**
     * The type variable is erased, so the cast never fails and checked throwables escape
     * undeclared. The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String defaultNameSite(int index, long key) {
        // Cell 0 is linked once. Later calls reuse the stored CallSite, or rethrow the stored
        // linkage error.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which decryptType describes and site
            // verifies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap method c. Every string site shares it, so a failure
     * here fails all of them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(EncodedText.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String labelSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String valuePrefixSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String readErrorSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String displayNameSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Lazily links call sites and remembers either the result or the linkage error.
    private static final class CallSiteLinker {
        /**
         * Cells: 0 default name, 1 bootstrap handle, 2 label, 3 value prefix, 4 read error, 5
         * display name. A new site needs a new cell and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win. Callers that raced read back the
            // winner, so all agree on one site or one error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A remembered linkage error is thrown on every call, and linking is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Mirrors the checks the JVM makes on a bootstrap result: it must be a CallSite
                // whose target type equals the requested type, arguments[2].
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
                // The bootstrap must take at least a Lookup and one more parameter, with Lookup
                // first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the requested class casts the bootstrap result to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception maps to
            // the matching error, with IncompatibleClassChangeError as the default.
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
            // Keeps the deepest available cause so the original failure stays in the trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
