package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.CipherStringDecoderE;

import java.io.DataOutputStream;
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

public class NbtCaptchaMessage extends Payload {

    private static int writeErrorPrefixIndex = (0 >>> 96 | 0 << -96) & ~0;
    private static long writeErrorPrefixKey = Long.reverse(-1062670762354798045L);
    private static long writeErrorPrefixMask;
    private static int writeErrorSuffixIndex;
    private static long writeErrorSuffixKey;
    private static int defaultLabelIndex;
    private static long defaultLabelKey;
    private static long defaultLabelMask;
    private static int describePrefixIndex;
    private static int describePrefixIndexMask;
    private static long describePrefixKey;
    private static int closingQuote;
    private static int descriptionIndex;
    private static int descriptionIndexMask;
    private static long descriptionKey;
    private static int typeErrorPrefixIndex;
    private static int typeErrorPrefixIndexMask;
    private static long typeErrorPrefixKey;
    private static int typeErrorSuffixIndex;
    private static long typeErrorSuffixKey;
    private static int titleIndex;
    private static int titleIndexMask;
    private static long titleKey;
    private static int warningFlag;
    private static int captchaFlag;
    private static int equalsFlag;
    private static int cacheSize;
    private static int encryptedCount;
    private static long cipherSeed;

    private static String[] cachedStrings;
    private static String[] rawStrings;

    static {
        writeErrorPrefixMask = Long.reverse(5188146770730811392L);
        // The shift counts reduce to 12 and 20, so 4096 becomes 1. The indices work out to
        // writeErrorPrefix 0, writeErrorSuffix 1, defaultLabel 2, describePrefix 3, description 4,
        // typeErrorPrefix 5, typeErrorSuffix 6 and title 7, one per slot.
        writeErrorSuffixIndex = 4096 >>> 140 | 4096 << -140;
        writeErrorSuffixKey = Long.reverse(-5097896028478762461L);
        defaultLabelIndex = Integer.reverse(1073741824);
        defaultLabelKey = Long.reverse(-1062670762354798045L);
        defaultLabelMask = Long.reverse(5188146770730811392L);
        // 137 & 31 = 9 and -137 & 31 = 23, so 1536 (3 * 2^9) rotates to 3. The left shift
        // overflows to 0.
        describePrefixIndex = (1536 >>> 137 | 1536 << ~137 + 1) & ~0;
        describePrefixIndexMask = (-1 >>> 148 | -1 << -148) & ~0;
        describePrefixKey = Long.reverse(-5097896028478762461L);
        // The shift counts reduce to 11 and 21, so 69632 (17 * 2^12) becomes 34, the '"' that
        // describe appends.
        closingQuote = (69632 >>> 75 | 69632 << ~75 + 1) & ~0;
        descriptionIndex = Integer.reverse(536870912);
        descriptionIndexMask = -1 >>> 28 | -1 << ~28 + 1;
        descriptionKey = Long.reverse(-5097896028478762461L);
        // 640 is 5 * 2^7, and shifting it right by 7 gives 5. The -1 masks leave each index
        // unchanged, for example 5 & -1 = 5.
        typeErrorPrefixIndex = 640 >>> 135 | 640 << -135;
        typeErrorPrefixIndexMask = (-1 >>> 15 | -1 << -15) & ~0;
        typeErrorPrefixKey = Long.reverse(-5097896028478762461L);
        typeErrorSuffixIndex = (402653184 >>> 122 | 402653184 << ~122 + 1) & ~0;
        typeErrorSuffixKey = Long.reverse(-5097896028478762461L);
        titleIndex = (234881024 >>> 217 | 234881024 << -217) & ~0;
        titleIndexMask = Integer.reverse(-1);
        titleKey = Long.reverse(-5097896028478762461L);
        // Reversing Integer.MIN_VALUE gives 1, and captchaFlag also works out to 1. Both
        // hasWarning and isCaptcha therefore return true.
        warningFlag = Integer.reverse(Integer.MIN_VALUE);
        captchaFlag = (33554432 >>> 217 | 33554432 << -217) & ~0;
        // This folds to 0, so equals returns false for every argument.
        equalsFlag = (0 >>> 197 | 0 << ~197 + 1) & ~0;
        cacheSize = Integer.reverse(268435456);
        encryptedCount = Integer.reverse(268435456);
        // Both tables must exist before initStrings runs, because it writes rawStrings. 268435456
        // is 2^28, and reversing it gives 8 slots.
        cachedStrings = new String[cacheSize];
        rawStrings = new String[encryptedCount];
        initStrings();
    }

    public final String label;

    public NbtCaptchaMessage(String label) {
        this.label = label;
    }

    @Override
    public boolean hasWarning() {
        return warningFlag != 0;
    }

    @Override
    public boolean isCaptcha() {
        return captchaFlag != 0;
    }

    @Override
    public int getType() {
        // Every call throws. The message puts slots 5 and 6 around getLabel(), so a null label
        // still prints the default text.
        throw new Error(typeErrorPrefix(typeErrorPrefixIndex & typeErrorPrefixIndexMask, typeErrorPrefixKey)
                + getLabel() + typeErrorSuffix(typeErrorSuffixIndex, typeErrorSuffixKey));
    }

    public String getLabel() {
        // A null label falls back to the decrypted text in slot 2.
        return label != null ? label : defaultLabel(defaultLabelIndex, defaultLabelKey ^ defaultLabelMask);
    }

    @Override
    public String getName() {
        return getLabel();
    }

    @Override
    public String getTitle() {
        return titleText(titleIndex & titleIndexMask, titleKey);
    }

    public String getDescription() {
        return descriptionText(descriptionIndex & descriptionIndexMask, descriptionKey);
    }

    @Override
    public String describe() {
        // The output is the slot 3 text, then the label, then a closing '"'.
        return describePrefix(describePrefixIndex & describePrefixIndexMask, describePrefixKey) + getLabel()
                + (char) closingQuote;
    }

    @Override
    public void writeTo4(DataOutputStream dataOutputStream) {
        // Every call throws. The message is built from slots 0 and 1 around the label, and it is
        // only built if those decrypt first.
        throw new RuntimeException(writeErrorPrefix(writeErrorPrefixIndex, writeErrorPrefixKey ^ writeErrorPrefixMask)
                + getLabel() + writeErrorSuffix(writeErrorSuffixIndex, writeErrorSuffixKey));
    }

    @Override
    public boolean equals(Object obj) {
        return equalsFlag != 0;
    }

    // Fills the encrypted string table; only the first pass runs.
    private static void initStrings() {
        try {
            cipherSeed = -4303078297559563633L;
            long key = cipherSeed ^ 0x437682e603c0a359L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (41 + 28),
                    (byte) (53 + 30), (byte) (15 + 32), (byte) (15 + 52), (byte) (43 + 23), (byte) (44 + 23),
                    (byte) (3 + 44), (byte) (62 + 18), (byte) (41 + 34), (byte) (54 + 13), (byte) (78 + 5),
                    (byte) (30 + 23), (byte) (47 + 33), (byte) (19 + 78), (byte) (66 + 34), 100, 105, (byte) (6 + 104),
                    (byte) (74 + 29)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (32 + 36),
                    (byte) (9 + 60), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // With passes fixed at 1, rawStrings only ever holds the case 0 values.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        rawStrings[0] = CipherStringDecoderE.unmask("\u0538\u0514\u0543\u0536\u0515\u0500\u0513\u0525\u0506\u0539\u053d\u053b\u051b\u050e\u051f\u052f\u0550\u0524\u0556\u0510\u0547\u0522\u052b\u0546\u053a\u0552\u052c\u0535\u0551\u0555\u054f\u054c\u0530\u054f\u0564\u0521\u055b\u0528\u0568\u0554\u052b\u055d\u0542\u056e\u052a\u0540\u0560\u0568\u0570\u0550\u0572\u0564\u0545\u0555\u0553\u052c\u0544\u0559\u0552\u056f\u0539\u0559\u0533\u055c",
                                (byte) 14, 69);
                        rawStrings[1] = CipherStringDecoderC.decipher("\u00cf\u00e8\u00f7\u00f8\u0112\u00e1\u00e5\u0104\u00ec\u0109\u00fe\u00e3",
                                (byte) 14, 66);
                        rawStrings[2] = ErrorMessageDecoder.reveal("\u0426\u0431\u0411\u0429\u0424\u0459\u043e\u0431\u044c\u0420\u043e\u0427",
                                (byte) 14, 68);
                        rawStrings[3] = DescriptorDecoder2.unscramble("\u044c\u040b\u042a\u041b\u043d\u0448\u0410\u042b\u043c\u042b\u0442\u0427",
                                (byte) 14, 67);
                        rawStrings[4] = CipherStringDecoderC.decode("\u00d3\u0105\u010c\u0112\u00d7\u00d0\u010e\u00f2\u00f8\u00ee\u00e8\u011f\u011d\u0102\u00f7\u0102\u0101\u0104\u0111\u0115\u00f7\u0127\u00ee\u00ef",
                                (byte) 14, 65);
                        rawStrings[5] = StringDecoderI.restore("\u0538\u0514\u0543\u0536\u0515\u0500\u0513\u0525\u0506\u0539\u053d\u053b\u051b\u050e\u051f\u052f\u0550\u0524\u0556\u0510\u0547\u0522\u052b\u0546\u053a\u0552\u052c\u0535\u0551\u0555\u054f\u054c\u0530\u054f\u0564\u0521\u055b\u0528\u0568\u0554\u052b\u055d\u0542\u056e\u052a\u0540\u0560\u0568\u0570\u0550\u0572\u0564\u0545\u0555\u0553\u052c\u0544\u0559\u0552\u056f\u0539\u0559\u0533\u055c",
                                (byte) 14, 70);
                        rawStrings[6] = StringDecoderC2.unscramble("\u0413\u042c\u043b\u043c\u0456\u0425\u0429\u0448\u0430\u044d\u0442\u0427",
                                (byte) 14, 67);
                        rawStrings[7] = StringDecoderF.unscramble("\u0417\u0449\u0450\u0456\u041b\u0414\u0452\u0436\u043c\u0432\u042c\u0463\u0461\u0446\u043b\u0446\u0445\u0448\u0455\u0459\u043b\u046b\u0432\u0433",
                                (byte) 14, 67);
                        break;
                    case 1:
                        rawStrings[0] = StringDecryptorF.decipher("\u0109\u00e5\u0114\u0107\u00e6\u00d1\u00e4\u00f6\u00d7\u010a\u010e\u010c\u00ec\u00df\u00f0\u0100\u0121\u00f5\u0127\u00e1\u0118\u00f3\u00fc\u0117\u010b\u0123\u00fd\u0106\u0122\u0126\u0120\u011d\u0101\u0120\u0135\u00f2\u012c\u00f9\u0139\u0125\u00fc\u012e\u0113\u013f\u00fb\u0111\u0131\u0139\u0141\u0121\u0143\u0135\u0116\u0134\u0121\u010a\u0137\u014d\u013a\u0106\u012c\u010a\u0128\u011f",
                                (byte) 14, 66);
                        rawStrings[1] = StringDecoderC.decode("\u00ef\u010f\u00f4\u00e2\u00d5\u00ed\u0103\u00d9\u011a\u010e\u00e6\u00e3",
                                (byte) 14, 65);
                        rawStrings[2] = StringDecoderC2.restore("\u04fb\u0522\u0532\u0522\u053d\u0523\u0522\u0538\u052a\u0540\u0525\u0512",
                                (byte) 14, 70);
                        rawStrings[3] = StringDecoderI.unmask("\u0515\u0541\u0539\u0505\u0524\u051d\u0504\u054b\u0523\u0520\u0537\u0512",
                                (byte) 14, 69);
                        rawStrings[4] = DescriptorDecoder2.unscramble("\u0417\u0449\u0450\u0456\u041b\u0414\u0452\u0436\u043c\u0432\u042c\u041f\u0441\u0431\u0461\u0419\u0431\u0426\u0426\u046a\u044c\u0435\u0432\u0433",
                                (byte) 14, 67);
                        rawStrings[5] = StringDecoderQ.reveal("\u044d\u0429\u0458\u044b\u042a\u0415\u0428\u043a\u041b\u044e\u0452\u0450\u0430\u0423\u0434\u0444\u0465\u0439\u046b\u0425\u045c\u0437\u0440\u045b\u044f\u0467\u0441\u044a\u0466\u046a\u0464\u0461\u0445\u0464\u0479\u0436\u0470\u043d\u047d\u0469\u0440\u0472\u0457\u0483\u043f\u0455\u0475\u047d\u0485\u0465\u0487\u0479\u045a\u0477\u0460\u0447\u0469\u048f\u0473\u044a\u046d\u0453\u0492\u0483",
                                (byte) 14, 68);
                        rawStrings[6] = StringDecoderC2.restore("\u04fb\u0514\u0538\u050f\u0543\u0530\u0508\u051a\u0539\u0516\u0529\u0512",
                                (byte) 14, 70);
                        rawStrings[7] = DescriptorDecoder2.unscramble("\u0417\u0449\u0450\u0456\u041b\u0414\u0452\u0436\u043c\u0432\u042d\u0441\u0416\u0436\u0460\u0420\u0442\u0434\u045b\u0458\u042b\u045b\u0432\u0433",
                                (byte) 14, 67);
                        break;
                    case 2:
                        rawStrings[0] = StringDecoderA.reveal("\u0411\u0431\u042e\u0457\u0444\u043d\u043b\u045f\u0432\u043d\u0456\u0456\u0459\u041d\u0422\u0458\u0468\u0424\u046b\u0442\u042a\u045b\u0432\u0433",
                                (byte) 14, 68);
                        break;
                    case 4:
                        rawStrings[0] = ReflectionUtil.decode("\u00e6\u0116\u00c8\u0112\u00e1\u00f3\u00f6\u00d2\u00fd\u011c\u00f4\u011a\u0111\u011e\u00f2\u00f3\u00f7\u0105\u0118\u0128\u00f2\u00f1\u00ee\u00ef",
                                (byte) 14, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions pass through here without being wrapped. Any failure here ends
            // the static initializer, so the class fails to load with ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; linked by name through c.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass a key that is still xored with 0x12 and with this constant. The key the
        // cipher uses is never the one stored in the fields.
        long key = seed ^ 0x12L ^ 0x437682e603c0a359L;
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (31 + 38), (byte) (8 + 75),
                        (byte) (40 + 7), (byte) (11 + 56), (byte) (54 + 12), (byte) (42 + 25), (byte) (28 + 19), 80, 75,
                        (byte) (47 + 20), (byte) (80 + 3), (byte) (48 + 5), (byte) (79 + 1), (byte) (59 + 38),
                        (byte) (28 + 72), (byte) (2 + 98), (byte) (82 + 23), (byte) (20 + 90), (byte) (96 + 7)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (17 + 51), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.reveal("\u0481\u048e\u048d\u0450\u0490\u048c\u0487\u0490\u049b\u048a\u0457\u048a\u0498\u049f\u0495\u048f\u049d\u04a3\u045f\u0494\u0493\u04a3\u04a8\u0498\u049e\u0498\u0467\u04a7\u049c\u04af\u046b\u0804\u0805\u07fc\u0801\u0809\u07d6\u0805\u07d7\u07eb\u080c\u07e2\u07dc",
                        (byte) 35, 68));
            }
            byte[] keyBytes = new byte[8];
            // The key is split big-endian into 8 bytes. For example, 0x0102030405060708 gives the
            // bytes 01 02 03 04 05 06 07 08. Each shift moves byte i to the top, and the >>> 56
            // keeps only that byte.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 zero bytes, so each entry decrypts the
            // same way every time.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // This runs only the first time for each slot. There is no lock, so two threads may
            // both decrypt the same slot, and each stores the same text. A null rawStrings entry
            // fails in the Base64 decoder, and an index outside 0 to 7 fails on the array.
            cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(rawStrings[index])), StandardCharsets.UTF_8);
        }
        return cachedStrings[index];
    }

    // Bootstrap method that links each call site to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the resolved method to the type the caller asked for. A type that
            // cannot be adapted ends in the RuntimeException below.
            return new MutableCallSite(lookup.findStatic(NbtCaptchaMessage.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.decode("\u0125\u0147\u0149\u0129\u014d\u016c\u0164\u017a\u0166\u0135\u0173\u0169\u0177\u0171\u013a\u015f\u0181\u0180\u0178\u017e\u0178\u014d",
                    (byte) 63, 65), NbtCaptchaMessage.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The name argument is used only in this message. Resolution always targets the same
            // method whatever name is passed.
            throw new RuntimeException(StringDecoderF.unscramble("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u04e8\u04e7\u04f7\u04fc\u04ec\u04f2\u04ec\u04bb\u04fb\u04f0\u0503\u04bf\u0858\u0859\u0850\u0855\u085d\u082a\u0859\u082b\u083f\u0860\u0836\u0830\u04d7",
                    (byte) 63, 67) + name + StringDecryptorF.reveal("\u04ac", (byte) 63, 68)
                    + type.toString(), e);
        }
    }

    /**
     * The throw is cast to an unchecked type, so checked Throwables escape without being declared.
     * The method never returns. Its RuntimeException return type only lets callers write throw
     * rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String describePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call site's exact type, (int, long) returning String. The
            // (String) cast and the int and long arguments form that type, so changing any of them
            // throws WrongMethodTypeException at run time. Linkage.site has already checked that
            // the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and shared by every accessor. A reflective
        // failure is stored as the matching LinkageError.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(NbtCaptchaMessage.class, "c", bootstrapType()), null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String defaultLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String writeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String writeErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String titleText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String typeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String typeErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String descriptionText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept once per cell.
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle. Cells 0 and 2 to 8 each hold the call site of one
         * text accessor, so each accessor needs its own cell number.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins and later writers are dropped. Every thread then reads back
            // the stored cell, so racing first calls all share one call site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failure that gets stored is rethrown on every later call. Linking is never tried
            // again for that cell.
            if (error != null) {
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
                // arguments[2] is the MethodType that the call site asked for. A target whose type
                // differs is turned down at link time, so the mismatch shows up here and not later
                // at invokeExact.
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
         * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
         * through an identity handle of the class in arguments[2], which casts it to that type.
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
         * Maps a reflective exception to the LinkageError subclass that matches it, or uses a
         * LinkageError cause as it is. The new error has no cause yet, so the single initCause
         * call below is allowed.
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
         * This throws the same way as rethrow, so checked exceptions from invokeExact reach
         * callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
