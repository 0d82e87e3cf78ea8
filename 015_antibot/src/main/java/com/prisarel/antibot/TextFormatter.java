/*
 * Static helpers that rewrite formatting codes in strings. They replace a prefix char with another
 * before code letters or hex runs, strip or replace pattern matches, expand hex matches into a
 * separated sequence, and uppercase the first char that is not a space or part of a code.
 * Patterns, replacement texts and check sets are strings obtained at run time. The static
 * initializer fills the encoded table through postInit, then each resolve method links, on first
 * call, a MutableCallSite built by the bootstrap c, caches it in a PackedRef slot and invokes its
 * (int, long) target. The arrays must be allocated and postInit run before anything is resolved,
 * and a failure there stops the class from loading.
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static and set once during class initialization, apart from the decoded cache and
 * the PackedRef slots, which fill lazily on first use.
 */
public class TextFormatter {

    /**
     * These finals are computed at run time, so they are not compile-time constants; reading any
     * of them from another class triggers this class's initializer, including the table fill and
     * the resolve calls.
     */
    public static final String SECTION_PREFIX;
    public static final String ALT_PREFIX;
    /**
     * The three char constants come from int fields through a (char) cast, which keeps only the
     * low 16 bits of each value.
     */
    public static final char cipherKey;
    public static final char prefixChar;
    public static final char keyD;
    /**
     * Each pattern is compiled once in the static initializer; Pattern objects are immutable and
     * can be shared by any number of threads calling the methods below.
     */
    private static final Pattern SYMBOL_PATTERN;
    private static final Pattern HEX_PATTERN;
    private static final Pattern COLOR_PATTERN;
    private static final Pattern HEX_COLOR_PATTERN;
    /**
     * bufferPadding is added to the input length as the starting capacity in expandHexCodes, and
     * group selects which capture group of each match that method reads.
     */
    private static int bufferPadding;
    private static int group;

    // Decrypted string cache and the encrypted table it is filled from
    private static String[] decoded;
    private static String[] encoded;
    /**
     * Written only by postInit, where it is XORed with a fixed mask to form the key that is split
     * into eight bytes.
     */
    private static long seed;

    /**
     * Initialized at its declaration rather than in the static block; rotating zero by any
     * distance still yields zero, so cleanText passes false and removeSymbols uses SYMBOL_PATTERN.
     */
    private static int cleanTextHexFlag = 0 >>> 130 | 0 << ~130 + 1;
    /**
     * Each resolve input is a table index plus a long key; where a field comes as an A and B pair,
     * the two longs are XORed at the call site, so the key passed is their XOR, not either value
     * alone.
     */
    private static int symbolReplacementIndex;
    private static long symbolReplacementKeyA;
    private static long symbolReplacementKeyB;
    /**
     * Nonzero makes strip use HEX_COLOR_PATTERN, zero makes it use COLOR_PATTERN.
     */
    private static int stripHexFlag;
    private static int colorReplacementIndex;
    private static long colorReplacementKey;
    /**
     * Each group of four fields configures one translateCodes wrapper: From becomes the prefix
     * char searched for, To the char written in its place, and the two flags, compared with zero,
     * switch on the code-letter check and the hex check.
     */
    private static int bracketFrom;
    private static int bracketTo;
    private static int bracketCodesFlag;
    private static int bracketHexFlag;
    private static int altFrom;
    private static int altTo;
    private static int altCodesFlag;
    private static int altHexFlag;
    private static int underscoreFrom;
    private static int underscoreTo;
    private static int underscoreCodesFlag;
    private static int underscoreHexFlag;
    private static int tildeFrom;
    private static int tildeTo;
    private static int tildeCodesFlag;
    private static int tildeHexFlag;
    /**
     * Index and key pair for the string placed in front of every replacement that expandHexCodes
     * builds.
     */
    private static int hexPrefixIndex;
    private static long hexPrefixKeyA;
    private static long hexPrefixKeyB;
    /**
     * Positions read from the matched group and the separator chars placed between them, in the
     * order expandHexCodes concatenates them; each Digit position must be below the group's length
     * or charAt throws.
     */
    private static int firstDigit;
    private static int firstSeparator;
    private static int secondDigit;
    private static int secondSeparator;
    private static int thirdDigit;
    private static int thirdSeparator;
    private static int fourthDigit;
    private static int fourthSeparator;
    private static int fifthDigit;
    private static int fifthSeparator;
    private static int sixthDigit;
    /**
     * Look-ahead offsets, run lengths and lookup inputs used by translateCodes; the Missing fields
     * hold the indexOf result that the code treats as not found.
     */
    private static int translateStartIndex;
    private static int translateEndMargin;
    private static int nextCharOffset;
    private static int hexMarker;
    private static int hexSequenceLength;
    private static int hexDigitsStart;
    private static int hexDigitsEnd;
    private static int hexCheckIndex;
    private static long hexCheckKey;
    private static int hexCheckMissing;
    private static int codeCheckIndex;
    private static long codeCheckKeyA;
    private static long codeCheckKeyB;
    private static int codeCheckMissing;
    /**
     * Offsets, lengths and lookup inputs used by capitalizeFirst to skip codes that begin with
     * '&', '§' or '#'.
     */
    private static int capitalizeStart;
    private static int capitalizeCodeLength;
    private static int capitalizeCodeOffset;
    private static int capitalizeHexMarker;
    private static int capitalizeCodeCheckIndex;
    private static long capitalizeCodeCheckKeyA;
    private static long capitalizeCodeCheckKeyB;
    private static int capitalizeCodeCheckMissing;
    private static int capitalizeCodeTarget;
    private static int capitalizeHexLength;
    private static int capitalizeHexMinTail;
    private static int capitalizeHexDigitsStart;
    private static int capitalizeHexCheckIndex;
    private static long capitalizeHexCheckKey;
    private static int capitalizeHexCheckMissing;
    /**
     * Lengths used to allocate decoded and encoded just before postInit runs; every index that
     * reaches a must be below both.
     */
    private static int decodedSize;
    private static int encodedSize;
    /**
     * Inputs for the resolve calls at the end of the static initializer; each Mask field is ANDed
     * with its index before the call.
     */
    private static int altPrefixIndex;
    private static long altPrefixKeyA;
    private static long altPrefixKeyB;
    private static int prefixCharCode;
    private static int keyDCode;
    private static int sectionPrefixIndex;
    private static int sectionPrefixMask;
    private static long sectionPrefixKey;
    private static int cipherKeyCode;
    private static int symbolPatternIndex;
    private static long symbolPatternKeyA;
    private static long symbolPatternKeyB;
    private static int hexPatternIndex;
    private static long hexPatternKey;
    private static int colorPatternIndex;
    private static int colorPatternMask;
    private static long colorPatternKey;
    private static int hexColorPatternIndex;
    private static int hexColorPatternMask;
    private static long hexColorPatternKey;

    static {
        // Values are built with two bit idioms. Integer.reverse and Long.reverse flip the bit
        // order. (x >>> n | x << -n), also written with ~n + 1 for -n, rotates x right by n mod
        // 32, since int shifts use only the low five bits of the distance. The trailing & ~0
        // leaves the result unchanged.
        symbolReplacementIndex = 0 >>> 152 | 0 << ~152 + 1;
        symbolReplacementKeyA = Long.reverse(2924916266917058176L);
        symbolReplacementKeyB = Long.reverse(7493989779944505344L);
        stripHexFlag = Integer.reverse(0);
        colorReplacementIndex = (4 >>> 162 | 4 << -162) & ~0;
        colorReplacementKey = Long.reverse(4654298523827328640L);
        bracketFrom = Integer.reverse(-452984832);
        bracketTo = Integer.reverse(1677721600);
        bracketCodesFlag = Integer.reverse(Integer.MIN_VALUE);
        bracketHexFlag = Integer.reverse(Integer.MIN_VALUE);
        altFrom = Integer.reverse(1677721600);
        altTo = (21376 >>> 199 | 21376 << -199) & ~0;
        altCodesFlag = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1) & ~0;
        altHexFlag = Integer.reverse(Integer.MIN_VALUE);
        underscoreFrom = (-2147483639 >>> 190 | -2147483639 << ~190 + 1) & ~0;
        underscoreTo = (175112192 >>> 84 | 175112192 << ~84 + 1) & ~0;
        underscoreCodesFlag = Integer.reverse(Integer.MIN_VALUE);
        underscoreHexFlag = (0 >>> 40 | 0 << ~40 + 1) & ~0;
        tildeFrom = Integer.reverse(1677721600);
        tildeTo = (1336 >>> 163 | 1336 << -163) & ~0;
        tildeCodesFlag = (0 >>> 194 | 0 << ~194 + 1) & ~0;
        tildeHexFlag = 1 >>> 160 | 1 << ~160 + 1;
        bufferPadding = (8 >>> 222 | 8 << -222) & ~0;
        group = Integer.reverse(Integer.MIN_VALUE);
        hexPrefixIndex = Integer.reverse(1073741824);
        hexPrefixKeyA = Long.reverse(2924916266917058176L);
        hexPrefixKeyB = Long.reverse(7493989779944505344L);
        firstDigit = (0 >>> 128 | 0 << ~128 + 1) & ~0;
        firstSeparator = -1677721598 >>> 186 | -1677721598 << ~186 + 1;
        secondDigit = Integer.reverse(Integer.MIN_VALUE);
        secondSeparator = Integer.reverse(-452984832);
        thirdDigit = Integer.reverse(1073741824);
        thirdSeparator = 668 >>> 130 | 668 << ~130 + 1;
        fourthDigit = (-2147483647 >>> 127 | -2147483647 << -127) & ~0;
        fourthSeparator = Integer.reverse(-452984832);
        fifthDigit = (1 >>> 62 | 1 << ~62 + 1) & ~0;
        fifthSeparator = 939524101 >>> 27 | 939524101 << -27;
        sixthDigit = Integer.reverse(-1610612736);
        translateStartIndex = Integer.reverse(0);
        translateEndMargin = 32768 >>> 79 | 32768 << -79;
        nextCharOffset = Integer.reverse(Integer.MIN_VALUE);
        hexMarker = 573440 >>> 174 | 573440 << -174;
        hexSequenceLength = Integer.reverse(-536870912);
        hexDigitsStart = Integer.reverse(1073741824);
        hexDigitsEnd = 7 >>> 192 | 7 << -192;
        hexCheckIndex = (393216 >>> 49 | 393216 << ~49 + 1) & ~0;
        hexCheckKey = Long.reverse(4654298523827328640L);
        hexCheckMissing = Integer.reverse(-1);
        codeCheckIndex = Integer.reverse(536870912);
        codeCheckKeyA = Long.reverse(2924916266917058176L);
        codeCheckKeyB = Long.reverse(7493989779944505344L);
        codeCheckMissing = Integer.reverse(-1);
        capitalizeStart = Integer.reverse(0);
        capitalizeCodeLength = 1048576 >>> 179 | 1048576 << ~179 + 1;
        capitalizeCodeOffset = (2097152 >>> 245 | 2097152 << -245) & ~0;
        capitalizeHexMarker = Integer.reverse(-1006632960);
        capitalizeCodeCheckIndex = Integer.reverse(-1610612736);
        capitalizeCodeCheckKeyA = Long.reverse(2924916266917058176L);
        capitalizeCodeCheckKeyB = Long.reverse(7493989779944505344L);
        capitalizeCodeCheckMissing = Integer.reverse(-1);
        capitalizeCodeTarget = (65536 >>> 176 | 65536 << ~176 + 1) & ~0;
        capitalizeHexLength = 939524096 >>> 123 | 939524096 << -123;
        capitalizeHexMinTail = Integer.reverse(Integer.MIN_VALUE);
        capitalizeHexDigitsStart = 524288 >>> 211 | 524288 << ~211 + 1;
        capitalizeHexCheckIndex = Integer.reverse(1610612736);
        capitalizeHexCheckKey = Long.reverse(4654298523827328640L);
        capitalizeHexCheckMissing = (-1 >>> 181 | -1 << ~181 + 1) & ~0;
        decodedSize = Integer.reverse(-1342177280);
        encodedSize = 832 >>> 198 | 832 << ~198 + 1;
        altPrefixIndex = Integer.reverse(-536870912);
        altPrefixKeyA = Long.reverse(2924916266917058176L);
        altPrefixKeyB = Long.reverse(7493989779944505344L);
        prefixCharCode = Integer.reverse(-1006632960);
        keyDCode = (2736128 >>> 46 | 2736128 << ~46 + 1) & ~0;
        sectionPrefixIndex = Integer.reverse(268435456);
        sectionPrefixMask = Integer.reverse(-1);
        sectionPrefixKey = Long.reverse(4654298523827328640L);
        cipherKeyCode = Integer.reverse(1677721600);
        symbolPatternIndex = Integer.reverse(-1879048192);
        symbolPatternKeyA = Long.reverse(2924916266917058176L);
        symbolPatternKeyB = Long.reverse(7493989779944505344L);
        hexPatternIndex = Integer.reverse(1342177280);
        hexPatternKey = Long.reverse(4654298523827328640L);
        colorPatternIndex = 11264 >>> 170 | 11264 << -170;
        colorPatternMask = Integer.reverse(-1);
        colorPatternKey = Long.reverse(4654298523827328640L);
        hexColorPatternIndex = 12288 >>> 42 | 12288 << ~42 + 1;
        hexColorPatternMask = Integer.reverse(-1);
        hexColorPatternKey = Long.reverse(4654298523827328640L);
        // postInit writes into encoded, so allocating these arrays after it would throw a
        // NullPointerException and abort class loading.
        decoded = new String[decodedSize];
        encoded = new String[encodedSize];
        // Fills encoded before the resolve calls that follow; any failure inside is rethrown and
        // aborts initialization of the class.
        postInit();
        // The first resolve call also links slot 1, the bootstrap handle, which every later
        // resolve method reuses instead of looking it up again.
        ALT_PREFIX = resolveAltPrefix(altPrefixIndex, altPrefixKeyA ^ altPrefixKeyB);
        prefixChar = (char) prefixCharCode;
        keyD = (char) keyDCode;
        // The index is ANDed with its mask before the call; the two color pattern lookups below do
        // the same with their own masks.
        SECTION_PREFIX = resolveSectionPrefix(sectionPrefixIndex & sectionPrefixMask, sectionPrefixKey);
        cipherKey = (char) cipherKeyCode;
        // A string that does not compile throws PatternSyntaxException here; that fails class
        // initialization, and later uses of the class then fail with NoClassDefFoundError.
        SYMBOL_PATTERN = Pattern.compile(resolveSymbolPattern(symbolPatternIndex, symbolPatternKeyA ^ symbolPatternKeyB));
        HEX_PATTERN = Pattern.compile(resolveHexPattern(hexPatternIndex, hexPatternKey));
        COLOR_PATTERN = Pattern.compile(resolveColorPattern(colorPatternIndex & colorPatternMask, colorPatternKey));
        HEX_COLOR_PATTERN = Pattern.compile(resolveHexColorPattern(hexColorPatternIndex & hexColorPatternMask, hexColorPatternKey));
    }

    // Bootstrap for the string call sites: links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite around a static method of this class. The method name comes
        // from a byte array and the descriptor from StringCipher, loaded with this class's loader.
        // asType adapts the handle to the requested type, and createCallSite then checks that the
        // target's type equals that type exactly.
        try {
            return new MutableCallSite(lookup.findStatic(TextFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipher.reveal("\u04d0\u04f2\u04f4\u04d4\u04f8\u0517\u050f\u0525\u0511\u04e0\u051e\u0514\u0522\u051c\u04e5\u050a\u052c\u052b\u0523\u0529\u0523\u04f8",
                    (byte) 81, 68), TextFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message joins a
            // resolved text, the requested name and the type; name is used only here, never in the
            // lookup. createCallSite wraps that exception in BootstrapMethodError, a LinkageError,
            // so the calling resolve method caches it in its slot.
            throw new RuntimeException(TextCipher.reveal("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u0861\u0874\u0879\u0864\u0882\u087c\u0877\u0886\u04fd",
                    (byte) 81, 68) + name + CharCipher.unmask("\u0547", (byte) 81, 69)
                    + type.toString(), e);
        }
    }

    // Fills the encrypted string table
    private static void postInit() {
        // Any Throwable raised here, checked or not, leaves unwrapped through rethrow; the JVM
        // reports anything other than an Error thrown from a static initializer as
        // ExceptionInInitializerError.
        try {
            seed = 101993931021412628L;
            // Uses the same mask that a applies, so both derive their DES key bytes by one rule
            // from a long.
            long key = seed ^ 0xA940420DD4518FBBL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (38 + 31),
                    (byte) (71 + 12), (byte) (20 + 27), (byte) (41 + 26), (byte) (38 + 28), (byte) (54 + 13),
                    (byte) (6 + 41), (byte) (10 + 70), (byte) (54 + 21), (byte) (41 + 26), (byte) (19 + 64),
                    (byte) (21 + 32), 80, (byte) (92 + 5), (byte) (32 + 68), (byte) (28 + 72), (byte) (47 + 58), 110,
                    (byte) (61 + 42)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (19 + 64)},
                    StandardCharsets.UTF_8));
            // Splits key big-endian into eight bytes. Byte 0 is the top eight bits; for i = 1,
            // shifting left by 8 and then right by 56 picks the next eight. For example,
            // 0x0102030405060708 yields bytes 01 through 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) ((int) ((key << i * 8) >>> 56));
            }
            // An invalid key or parameter throws here and is passed on by the catch below.
            cipher.init(Cipher.DECRYPT_MODE,
                factory.generateSecret(new DESKeySpec(bytes)),
                new IvParameterSpec(new byte[8]));
            // With index set to 1, the loop body runs once, for i = 0.
            int index = 1;
            for (int i = 0; i < index; i++) {
                switch (i) {
                    // Fills encoded slots 0 through 12, so encodedSize must be at least 13 or the
                    // writes throw. a Base64-decodes these entries, so each must be valid Base64
                    // text by the time a reads it.
                    case 0:
                        encoded[0] = ByteCipher.unscramble("\u0456\u0454\u0467\u045a\u044c\u042d\u0445\u043d\u042b\u0441\u045e\u0439",
                                (byte) 20, 67);
                        encoded[1] = KeyCipher.restore("\u0535\u0533\u0546\u0539\u052b\u050c\u0524\u051c\u050a\u0520\u053d\u0518",
                                (byte) 20, 70);
                        encoded[2] = StringScrambler.unmask("\u0516\u054b\u052b\u0542\u0515\u052e\u052b\u052d\u0531\u051e\u050a\u0518",
                                (byte) 20, 69);
                        encoded[3] = TextScrambler.unscramble("\u046a\u043e\u042a\u0423\u0444\u0444\u044c\u046b\u045f\u0441\u046f\u045d\u0440\u0473\u044f\u044f\u0464\u046d\u0467\u0474\u0479\u047f\u0468\u0450\u0474\u0482\u0436\u046d\u0485\u0485\u0446\u0459",
                                (byte) 20, 67);
                        encoded[4] = CharScrambler.unmask("\u0549\u051d\u0509\u0502\u0523\u0523\u052b\u054a\u053e\u0520\u054e\u053c\u051f\u0552\u052e\u052e\u0543\u054c\u0546\u0553\u0558\u051e\u053b\u052f\u054f\u0534\u051d\u0550\u052e\u053d\u053c\u0563\u0545\u0554\u052a\u0558\u0545\u0556\u0527\u055a\u053c\u0531\u0560\u0561\u0535\u053f\u0566\u0548\u0567\u0566\u0578\u055a\u057b\u0546\u0543\u0544",
                                (byte) 20, 69);
                        encoded[5] = CharCipher.decode("\u0120\u00f4\u00e0\u00d9\u00fa\u00fa\u0102\u0121\u0115\u00f7\u0125\u0113\u00f6\u0129\u0105\u0105\u011a\u0123\u011d\u012a\u012f\u00f5\u0112\u0106\u0126\u010b\u00f4\u0127\u0105\u0114\u0113\u013a\u011c\u012b\u0101\u012f\u011c\u012d\u00fe\u0131\u0113\u0108\u0137\u0138\u010c\u0116\u013d\u011f\u013e\u013d\u014f\u0131\u0152\u011d\u011a\u011b",
                                (byte) 20, 65);
                        encoded[6] = ByteCipher.decrypt("\u0120\u00f4\u00e0\u00d9\u00fa\u00fa\u0102\u0121\u0115\u00f7\u0125\u0113\u00f6\u0129\u0105\u0105\u011a\u0123\u011d\u012a\u012f\u0135\u011e\u0106\u012a\u0138\u00ec\u0123\u013b\u013b\u00fc\u010f",
                                (byte) 20, 66);
                        encoded[7] = ByteScrambler.decrypt("\u0120\u00f4\u00e0\u00d9\u00fa\u00fa\u0102\u0121\u0115\u00f7\u0125\u0113\u00f6\u0129\u0105\u0105\u011a\u0123\u011d\u012a\u012f\u0135\u011e\u0106\u012a\u0138\u00ec\u0123\u013b\u013b\u00fc\u010f",
                                (byte) 20, 66);
                        encoded[8] = KeyScrambler.reveal("\u046a\u043e\u042a\u0423\u0444\u0444\u044c\u046b\u045f\u0441\u046f\u045d\u0440\u0473\u044f\u044f\u0464\u046d\u0467\u0474\u0479\u043f\u045c\u0450\u0470\u0455\u043e\u0471\u044f\u045e\u045d\u0484\u0466\u0475\u044b\u0479\u0466\u0477\u0448\u047b\u045d\u0452\u0481\u0482\u0456\u0460\u0487\u0469\u0488\u0487\u0499\u047b\u049c\u0467\u0464\u0465",
                                (byte) 20, 68);
                        encoded[9] = StringMask.unmask("\u0501\u0548\u053f\u0539\u0543\u0529\u051f\u054c\u052c\u0508\u0509\u054f\u0526\u0508\u0540\u0530\u0558\u052f\u0554\u053a\u0533\u054b\u0534\u0528\u051d\u0542\u053d\u0552\u0553\u0520\u0546\u0567\u0562\u051c\u054b\u055d\u055f\u0546\u0562\u0528\u052c\u054c\u0572\u055e\u0531\u0568\u0548\u054d\u054f\u0534\u0569\u0557\u0552\u0556\u0543\u0544",
                                (byte) 20, 69);
                        encoded[10] = KeyCipher.reveal("\u0457\u0454\u045f\u046c\u044d\u046f\u046b\u0429\u045d\u0467\u045e\u046b\u0475\u0452\u0444\u0468\u044b\u044c\u046c\u046f\u045c\u0435\u0458\u047e\u043c\u0452\u047a\u0455\u0476\u0455\u0456\u0477\u046a\u0446\u0487\u0462\u0483\u044f\u045d\u0482\u045b\u0487\u0486\u0459",
                                (byte) 20, 68);
                        encoded[11] = TextMask.decode("\u0115\u0110\u0117\u00df\u011c\u0111\u00f1\u0105\u0129\u00f5\u0122\u00f3\u011a\u011c\u0106\u00f9\u00ec\u0101\u00ec\u0120\u0113\u00f4\u00ec\u00f6\u0120\u0122\u00f3\u012e\u00fa\u00f7\u013b\u013a",
                                (byte) 20, 65);
                        encoded[12] = CharMask.decode("\u00e8\u0118\u010c\u00f9\u00e4\u0113\u011a\u00f1\u00e5\u0111\u010b\u0127\u00ea\u0100\u00ea\u012e\u012b\u0119\u012e\u010a\u011e\u0113\u00fe\u00f3\u0125\u0123\u0129\u0127\u0139\u012c\u0116\u013e",
                                (byte) 20, 65);
                        break;
                    case 1:
                        encoded[0] = ByteMask.unscramble("\u0459\u0439\u0445\u0447\u042c\u043d\u044e\u045b\u0442\u043f\u0472\u0439",
                                (byte) 20, 67);
                        encoded[1] = KeyMask.restore("\u051d\u0526\u0519\u052a\u0537\u0539\u053b\u0538\u051d\u0527\u0527\u0518",
                                (byte) 20, 70);
                        encoded[2] = KeyScrambler.decode("\u011a\u00ed\u0113\u00df\u00f9\u00e4\u0114\u00fe\u00fe\u00e7\u0106\u00ef",
                                (byte) 20, 65);
                        encoded[3] = KeyScrambler.restore("\u0549\u051d\u0509\u0502\u0523\u0523\u052b\u054a\u053e\u0520\u054e\u053c\u051f\u0552\u052e\u052e\u0543\u054c\u0546\u0553\u0558\u051c\u0557\u052c\u0552\u0542\u0537\u0557\u053a\u0537\u0562\u0528\u0560\u0559\u0562\u0524\u055f\u056a\u055a\u055b\u0569\u0540\u054b\u0538",
                                (byte) 20, 70);
                        encoded[4] = StringShuffler.restore("\u0549\u051d\u0509\u0502\u0523\u0523\u052b\u054a\u053e\u0520\u054e\u053c\u051f\u0552\u052e\u052e\u0543\u054c\u0546\u0553\u0558\u051e\u053b\u052f\u054f\u0534\u051d\u0550\u052e\u053d\u053c\u0563\u0545\u0554\u052a\u0558\u0545\u0556\u0527\u055a\u053c\u0531\u055d\u0551\u0552\u055f\u052f\u0559\u056f\u054b\u055b\u0548\u0536\u056c\u0543\u0544",
                                (byte) 20, 70);
                        encoded[5] = TextShuffler.decode("\u0120\u00f4\u00e0\u00d9\u00fa\u00fa\u0102\u0121\u0115\u00f7\u0125\u0113\u00f6\u0129\u0105\u0105\u011a\u0123\u011d\u012a\u012f\u00f5\u0112\u0106\u0126\u010b\u00f4\u0127\u0105\u0114\u0113\u013a\u011c\u012b\u0101\u012f\u011c\u012d\u00fe\u0131\u0113\u0108\u0136\u0128\u0126\u0138\u0123\u013f\u0145\u0152\u0130\u010b\u0134\u0153\u011a\u011b",
                                (byte) 20, 65);
                        encoded[6] = CharShuffler.unscramble("\u046a\u043e\u042a\u0423\u0444\u0444\u044c\u046b\u045f\u0441\u046f\u045d\u0440\u0473\u044f\u044f\u0464\u046d\u0467\u0474\u0479\u043b\u0468\u047c\u047e\u044f\u0481\u046d\u0474\u044f\u0457\u0446\u0466\u0476\u0466\u047f\u0461\u045f\u0467\u0489\u045b\u0453\u0453\u0459",
                                (byte) 20, 67);
                        encoded[7] = ByteShuffler.unmask("\u0549\u051d\u0509\u0502\u0523\u0523\u052b\u054a\u053e\u0520\u054e\u053c\u051f\u0552\u052e\u052e\u0543\u054c\u0546\u0553\u0558\u051d\u0538\u0541\u0557\u0537\u053e\u051d\u0534\u0523\u0548\u0549\u055f\u051c\u0523\u0549\u056c\u0544\u053f\u0567\u0523\u053d\u056d\u0538",
                                (byte) 20, 69);
                        encoded[8] = TextShuffler.unscramble("\u046a\u043e\u042a\u0423\u0444\u0444\u044c\u046b\u045f\u0441\u046f\u045d\u0440\u0473\u044f\u044f\u0464\u046d\u0467\u0474\u0479\u043f\u045c\u0450\u0470\u0455\u043e\u0471\u044f\u045e\u045d\u0484\u0466\u0475\u044b\u0479\u0466\u0477\u0448\u047b\u045d\u0452\u047f\u046d\u048a\u0495\u0460\u044f\u0494\u0474\u0471\u0457\u047e\u048d\u0464\u0465",
                                (byte) 20, 67);
                        encoded[9] = ByteScrambler.reveal("\u0422\u0469\u0460\u045a\u0464\u044a\u0440\u046d\u044d\u0429\u042a\u0470\u0447\u0429\u0461\u0451\u0479\u0450\u0475\u045b\u0454\u046c\u0455\u0449\u043e\u0463\u045e\u0473\u0474\u0441\u0467\u0488\u0483\u043d\u046c\u047e\u0480\u0467\u0483\u0449\u044d\u046d\u0493\u0455\u0454\u046f\u0461\u0492\u0474\u044d\u0474\u0479\u0495\u0477\u0464\u0465",
                                (byte) 20, 68);
                        encoded[10] = KeyShuffler.decrypt("\u010d\u010a\u0115\u0122\u0103\u0125\u0121\u00df\u0113\u011d\u0114\u0121\u012b\u0108\u00fa\u011e\u0101\u0102\u0122\u0125\u0112\u00eb\u010e\u0134\u00f2\u0108\u0130\u010b\u012c\u010b\u010c\u012d\u00fc\u0116\u0136\u0118\u0133\u0122\u00fd\u00f9\u0126\u0114\u0145\u0116\u0104\u0149\u011f\u012b\u0123\u0123\u0132\u0133\u012b\u012d\u011a\u011b",
                                (byte) 20, 66);
                        encoded[11] = ByteMask.decrypt("\u0115\u0110\u0117\u00df\u011c\u0111\u00f1\u0105\u0129\u00f5\u0122\u00f3\u011a\u011c\u0106\u00f9\u00ec\u0101\u00ec\u0120\u0113\u00eb\u010d\u0117\u00f5\u00f8\u00f8\u012f\u0131\u00f8\u0133\u013f\u0139\u011a\u010a\u0140\u0114\u0126\u0121\u0102\u0117\u0147\u011a\u010f",
                                (byte) 20, 66);
                        encoded[12] = StringVeil.restore("\u0511\u0541\u0535\u0522\u050d\u053c\u0543\u051a\u050e\u053a\u0534\u0550\u0513\u0529\u0513\u0557\u0554\u0542\u0557\u0533\u0547\u054b\u0554\u0552\u055e\u0543\u052c\u053c\u0560\u0554\u0535\u055a",
                                (byte) 20, 70);
                        break;
                    case 2:
                        encoded[0] = TextVeil.restore("\u0538\u0533\u0524\u0529\u0524\u0521\u054c\u0522\u0510\u0540\u0528\u0513\u051e\u0551\u052d\u0528\u053a\u0527\u0527\u054b\u053a\u054c\u0523\u0524",
                                (byte) 20, 70);
                        break;
                    case 4:
                        encoded[0] = StringScrambler.decode("\u0114\u0117\u011d\u0120\u00f1\u00ef\u0123\u00d9\u0113\u0128\u00e8\u011d\u0101\u0105\u011e\u00e1\u012f\u011d\u00e8\u00ed\u0127\u012d\u0137\u0123\u0106\u0135\u0134\u010d\u010f\u012d\u0119\u00f7",
                                (byte) 20, 65);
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
     * Returns a new string with the first char that is not a space or part of a recognized code
     * uppercased; null or empty input is returned as is. A non-letter in that position also ends
     * the scan, because Character.toUpperCase leaves it unchanged; for example, a leading digit
     * stops capitalization.
     */
    public static String capitalizeFirst(String text) {
        if (text != null && !text.isEmpty()) {
            char[] arr = text.toCharArray();
            scan:
            for (int i = capitalizeStart;
                 i < arr.length;
                 i++) {
                // Case labels are char codes: 32 is a space, 35 is '#', 38 is '&' and 167 is '§';
                // a space is passed over.
                switch (arr[i]) {
                    case 32:
                        break;
                    case 35: {
                        // hashEnd marks where the checked run ends. Input too short to hold it
                        // plus capitalizeHexMinTail just moves on to the next char, leaving the
                        // '#' unchanged.
                        int hashEnd = i + capitalizeHexLength;
                        if (arr.length < hashEnd + capitalizeHexMinTail) {
                            break;
                        }

                        // The first char outside the check set ends the whole scan and is
                        // uppercased in place; if every char is in the set, the run counts as a
                        // code and is skipped.
                        for (int j = i + capitalizeHexDigitsStart; j < hashEnd; j++) {
                            char charAt = arr[j];
                            if (resolveCapitalizeHexChars(capitalizeHexCheckIndex, capitalizeHexCheckKey).indexOf(charAt) == capitalizeHexCheckMissing) {
                                arr[j] = Character.toUpperCase(arr[j]);
                                break scan;
                            }
                        }

                        // Together with the loop's i++, this moves seven positions, past the '#'
                        // and the six chars after it.
                        i += 6;
                        break;
                    }
                    case 38:
                    case 167: {
                        // Too short to hold a code after the prefix: move to the next char without
                        // changing anything.
                        if (arr.length < i + capitalizeCodeLength) {
                            break;
                        }

                        char codeChar = arr[i + capitalizeCodeOffset];
                        // When the char after the prefix equals capitalizeHexMarker, only the
                        // prefix is skipped, so the next iteration examines that char itself.
                        if (codeChar == capitalizeHexMarker) {
                            break;
                        }

                        // A code char found in the set means a complete code; this i++ plus the
                        // loop's i++ skips both the prefix and the char after it.
                        if (resolveCapitalizeCodeChars(capitalizeCodeCheckIndex, capitalizeCodeCheckKeyA ^ capitalizeCodeCheckKeyB).indexOf(codeChar) > capitalizeCodeCheckMissing) {
                            i++;
                            break;
                        }

                        // Otherwise the uppercased code char is written at i +
                        // capitalizeCodeTarget and the scan ends.
                        arr[i + capitalizeCodeTarget] = Character.toUpperCase(codeChar);
                        break scan;
                    }
                    default:
                        // Any other char is the first visible one; it is uppercased and the scan
                        // ends.
                        arr[i] = Character.toUpperCase(arr[i]);
                        break scan;
                }
            }

            // The result is always a new String for non-empty input, even when no char changed.
            return new String(arr);
        } else {
            return text;
        }
    }

    /**
     * All four translate wrappers share translateCodes and differ only in the prefix char,
     * replacement char and two flags they pass.
     */
    public static String translateAltColorCodes(String text) {
        return translateCodes(text, (char) altFrom, (char) altTo, altCodesFlag != 0, altHexFlag != 0);
    }

    // Replaces atChar with sectionChar before known codes and, if enabled, before '#' plus six checked chars
    private static String translateCodes(
        String text, char atChar, char sectionChar, boolean checkWord, boolean checkHex) {
        // Null or empty input is returned unchanged; otherwise the result is always a new String.
        if (text != null && !text.isEmpty()) {
            char[] arr = text.toCharArray();

            outer:
            for (int i = translateStartIndex; i < arr.length - translateEndMargin; i++) {
                if (arr[i] == atChar) {
                    char nextChar = arr[i + nextCharOffset];
                    // The hex branch also needs arr.length to exceed i + hexSequenceLength; this
                    // keeps reads up to i + hexDigitsEnd in range when hexDigitsEnd is not above
                    // that length.
                    if (checkHex && nextChar == hexMarker && arr.length > i + hexSequenceLength) {
                        for (int j = i + hexDigitsStart; j <= i + hexDigitsEnd; j++) {
                            char hexChar = arr[j];
                            // A single char outside the set abandons this prefix: continue outer
                            // also skips the code-letter check below, so the prefix stays as it
                            // was.
                            if (resolveHexCheckChars(hexCheckIndex, hexCheckKey).indexOf(hexChar) == hexCheckMissing) {
                                continue outer;
                            }
                        }

                        // Only the prefix char is replaced, and the following chars keep their
                        // case. i += 7 plus the loop's i++ advances eight positions, so chars
                        // inside that run are not rescanned as prefixes.
                        arr[i] = sectionChar;
                        i += 7;
                        continue;
                    }

                    // On the code-letter path the prefix becomes sectionChar and the following
                    // char is lowercased and then skipped, so it cannot start a code itself. The
                    // check runs only when checkWord is true.
                    if (checkWord && resolveCodeCheckChars(codeCheckIndex, codeCheckKeyA ^ codeCheckKeyB).indexOf(nextChar) > codeCheckMissing) {
                        arr[i] = sectionChar;
                        i++;
                        arr[i] = Character.toLowerCase(arr[i]);
                    }
                }
            }

            return new String(arr);
        } else {
            return text;
        }
    }

    /**
     * Removes matches of the pattern that stripHexFlag selects, putting the resolved color
     * replacement in their place.
     */
    public static String strip(String text) {
        return replaceMatches(text, stripHexFlag != 0);
    }

    /**
     * matchHex picks HEX_COLOR_PATTERN over COLOR_PATTERN. The replacement is resolved on each
     * call through the already linked call site. replaceAll treats '$' and '\' in it as group
     * references and escapes.
     */
    public static String replaceMatches(String s, boolean matchHex) {
        return s != null && !s.isEmpty() ?
            (matchHex ? HEX_COLOR_PATTERN : COLOR_PATTERN).matcher(s)
                .replaceAll(resolveColorReplacement(colorReplacementIndex, colorReplacementKey)) :
            s;
    }

    /**
     * For each match of the chosen pattern, replaces the text with the resolved prefix followed by
     * six chars of the lowercased group, with a separator char between each pair; text outside
     * matches is copied unchanged.
     */
    public static String expandHexCodes(String input, boolean expand) {
        if (input != null && !input.isEmpty()) {
            Pattern pattern = expand ? HEX_COLOR_PATTERN : COLOR_PATTERN;
            Matcher matcher = pattern.matcher(input);
            // The starting capacity is only a sizing hint; the StringBuffer grows as replacements
            // are appended.
            StringBuffer sb = new StringBuffer(input.length() + bufferPadding);

            while (matcher.find()) {
                // Locale.ROOT keeps the lowercasing independent of the default locale, so rules
                // such as the Turkish dotless i do not change the result.
                String full = matcher.group(group).toLowerCase(Locale.ROOT);
                // For example, a group of "abcdef" yields the prefix followed by a, b, c, d, e and
                // f, with the five separator chars interleaved in the order shown.
                String replacement = resolveHexPrefix(hexPrefixIndex, hexPrefixKeyA ^ hexPrefixKeyB) +
                    full.charAt(firstDigit) +
                    (char) firstSeparator +
                    full.charAt(secondDigit) +
                    (char) secondSeparator +
                    full.charAt(thirdDigit) +
                    (char) thirdSeparator +
                    full.charAt(fourthDigit) +
                    (char) fourthSeparator +
                    full.charAt(fifthDigit) +
                    (char) fifthSeparator +
                    full.charAt(sixthDigit);
                // Copies the text between the previous match and this one, then the replacement;
                // '$' and '\' in the replacement would be read as group references and escapes.
                matcher.appendReplacement(sb, replacement);
            }

            // Copies the text after the last match; without it the tail of the input would be
            // lost.
            matcher.appendTail(sb);
            return sb.toString();
        } else {
            return input;
        }
    }

    /**
     * Removes symbols first, then strips color matches from that result.
     */
    public static String stripAll(String text) {
        return strip(cleanText(text));
    }

    /**
     * removeHex picks HEX_PATTERN over SYMBOL_PATTERN, and matches are replaced with the resolved
     * symbol replacement; null or empty input comes back as is.
     */
    public static String removeSymbols(String input, boolean removeHex) {
        return input != null && !input.isEmpty() ?
            (removeHex ? HEX_PATTERN : SYMBOL_PATTERN).matcher(input)
                .replaceAll(resolveSymbolReplacement(symbolReplacementIndex, symbolReplacementKeyA ^ symbolReplacementKeyB)) :
            input;
    }

    /**
     * cleanTextHexFlag is zero, so this always uses SYMBOL_PATTERN.
     */
    public static String cleanText(String text) {
        return removeSymbols(text, cleanTextHexFlag != 0);
    }

    /**
     * Underscore configuration of translateCodes; its hex flag decides whether runs after the
     * marker are also translated.
     */
    public static String translateUnderscoreCodes(String text) {
        return translateCodes(text, (char) underscoreFrom, (char) underscoreTo, underscoreCodesFlag != 0, underscoreHexFlag != 0);
    }

    public static String translateBracketCodes(String text) {
        return translateCodes(text, (char) bracketFrom, (char) bracketTo, bracketCodesFlag != 0, bracketHexFlag != 0);
    }

    /**
     * keepHex selects the hex variant in both passes: HEX_PATTERN for symbol removal and
     * HEX_COLOR_PATTERN for color stripping, applied in that order.
     */
    public static String cleanAndStrip(String text, boolean keepHex) {
        return replaceMatches(removeSymbols(text, keepHex), keepHex);
    }

    public static String translateTildeCodes(String text) {
        return translateCodes(text, (char) tildeFrom, (char) tildeTo, tildeCodesFlag != 0, tildeHexFlag != 0);
    }

    // Decrypts and caches one table entry; looked up by name from c(...)
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 0x16 and the same mask postInit uses, then split into DES key
        // bytes below.
        long derived = key ^ 0x16L ^ 0xA940420DD4518FBBL;
        // Only a null entry triggers decryption; later calls for the same index return the cached
        // string. Two threads arriving together may both decrypt, and each stores an equal string.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A new Cipher and factory are built on every cache miss; failure to obtain either
                // is reported as a RuntimeException with a resolved message.
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, (byte) (67 + 16), (byte) (39 + 8),
                        (byte) (17 + 50), (byte) (30 + 36), (byte) (33 + 34), (byte) (32 + 15), (byte) (20 + 60),
                        (byte) (70 + 5), (byte) (39 + 28), (byte) (30 + 53), (byte) (13 + 40), (byte) (50 + 30),
                        (byte) (85 + 12), (byte) (85 + 15), (byte) (90 + 10), (byte) (61 + 44), (byte) (14 + 96),
                        (byte) (70 + 33)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (58 + 11), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringMask.decode("\u0108\u0115\u0114\u00d7\u0117\u0113\u010e\u0117\u0122\u0111\u00de\u0111\u011f\u0126\u011c\u0116\u0124\u012a\u00e6\u045e\u0471\u0476\u0461\u047f\u0479\u0474\u0483",
                        (byte) 19, 65));
            }
            // Same big-endian split as in postInit: byte 0 holds the top eight bits of derived,
            // byte 7 the lowest eight.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) ((int) (derived >>> 56));
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) ((int) ((derived << i * 8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                factory.generateSecret(new DESKeySpec(bytes)),
                new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and stores the UTF-8 text. If doFinal throws
            // for bad padding or block size, nothing is cached for that index, so the next call
            // tries again.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, is thrown unwrapped. The
     * RuntimeException return type only lets callers write throw rethrow(t) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 on first use, from the bootstrap handle with a lookup on this class, a name and
     * the (int, long) to String type. A LinkageError during linking is stored in the slot instead,
     * so later calls rethrow that same error without relinking.
     */
    private static String resolveAltPrefix(int index, long key) {
        PackedRef linked = PackedRef.cache.get(0);
        if (linked == null) {
            try {
                linked = PackedRef.store(0, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape exactly as (int, long) returning String, which the
            // cast and argument types supply; anything the target throws escapes unwrapped through
            // rethrowUnchecked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to c, shared by every resolve method; a failed lookup is turned into
     * a LinkageError and cached just like a success.
     */
    private static MethodHandle bootstrapHandle() {
        PackedRef linked = PackedRef.cache.get(1);
        if (linked == null) {
            try {
                linked = PackedRef.store(1,
                        MethodHandles.lookup().findStatic(TextFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = PackedRef.store(1, null, PackedRef.toLinkageError(error));
            } catch (LinkageError error) {
                linked = PackedRef.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object must match c's declared signature, or
     * findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type is both the call site type requested from c and the type createCallSite compares
     * the target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as resolveAltPrefix, on slot 2; each resolve method owns its own slot, 0
     * or one of 2 through 13.
     */
    private static String resolveSectionPrefix(int index, long key) {
        PackedRef linked = PackedRef.cache.get(2);
        if (linked == null) {
            try {
                linked = PackedRef.store(2, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 3; called once from the static initializer to obtain the text compiled into
     * SYMBOL_PATTERN.
     */
    private static String resolveSymbolPattern(int index, long key) {
        PackedRef linked = PackedRef.cache.get(3);
        if (linked == null) {
            try {
                linked = PackedRef.store(3, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    private static String resolveHexPattern(int index, long key) {
        PackedRef linked = PackedRef.cache.get(4);
        if (linked == null) {
            try {
                linked = PackedRef.store(4, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 5; its result is compiled into COLOR_PATTERN during class initialization.
     */
    private static String resolveColorPattern(int index, long key) {
        PackedRef linked = PackedRef.cache.get(5);
        if (linked == null) {
            try {
                linked = PackedRef.store(5, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    private static String resolveHexColorPattern(int index, long key) {
        PackedRef linked = PackedRef.cache.get(6);
        if (linked == null) {
            try {
                linked = PackedRef.store(6, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 7; called for each checked char in translateCodes's hex loop, so after linking each
     * call is a slot read plus one invocation of the linked target.
     */
    private static String resolveHexCheckChars(int index, long key) {
        PackedRef linked = PackedRef.cache.get(7);
        if (linked == null) {
            try {
                linked = PackedRef.store(7, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 8; supplies the set whose members count as code letters in translateCodes.
     */
    private static String resolveCodeCheckChars(int index, long key) {
        PackedRef linked = PackedRef.cache.get(8);
        if (linked == null) {
            try {
                linked = PackedRef.store(8, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 9; called per char of a '#' run in capitalizeFirst.
     */
    private static String resolveCapitalizeHexChars(int index, long key) {
        PackedRef linked = PackedRef.cache.get(9);
        if (linked == null) {
            try {
                linked = PackedRef.store(9, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 10; supplies the set that marks a code char in capitalizeFirst.
     */
    private static String resolveCapitalizeCodeChars(int index, long key) {
        PackedRef linked = PackedRef.cache.get(10);
        if (linked == null) {
            try {
                linked = PackedRef.store(10, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 11; resolved once per match in expandHexCodes.
     */
    private static String resolveHexPrefix(int index, long key) {
        PackedRef linked = PackedRef.cache.get(11);
        if (linked == null) {
            try {
                linked = PackedRef.store(11, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 12; resolved on every removeSymbols call with non-empty input.
     */
    private static String resolveSymbolReplacement(int index, long key) {
        PackedRef linked = PackedRef.cache.get(12);
        if (linked == null) {
            try {
                linked = PackedRef.store(12, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 13; resolved on every replaceMatches call with non-empty input.
     */
    private static String resolveColorReplacement(int index, long key) {
        PackedRef linked = PackedRef.cache.get(13);
        if (linked == null) {
            try {
                linked = PackedRef.store(13, PackedRef.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = PackedRef.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PackedRef.rethrowUnchecked(thrown);
        }
    }

    /**
     * Pairs a linked object with the LinkageError from linking, so one slot records either outcome
     * and get replays it.
     */
    private static final class PackedRef {

        /**
         * 14 slots: 0 and 2 through 13 for the resolve methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<PackedRef> cache = new AtomicReferenceArray<>(14);
        final Object ref;
        final LinkageError err;

        PackedRef(Object object, LinkageError linkageError) {
            this.ref = object;
            this.err = linkageError;
        }

        static PackedRef store(int index, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first value stored in a slot; a thread that loses the
            // race gets the winner back from cache.get, so all callers share one call site or one
            // error.
            cache.compareAndSet(index, null, new PackedRef(object, linkageError));
            return cache.get(index);
        }

        /**
         * A stored error is rethrown on every call, never cleared, so one linking failure makes
         * that slot fail for the life of the class.
         */
        Object get() {
            if (this.err != null) {
                throw this.err;
            } else {
                return this.ref;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and demands a CallSite whose target type
         * equals args[2] exactly. Errors pass through unchanged, and anything else becomes
         * BootstrapMethodError, which the resolve methods catch as a LinkageError.
         */
        static Object createCallSite(MethodHandle handle, Object... args) {
            Object obj;
            try {
                obj = handle.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }

            return obj;
        }

        /**
         * Accepts only a bootstrap of at least two parameters whose first is a Lookup. It runs it
         * and passes the result through an identity handle for the Class in args[2], which
         * converts the result to that type; any other shape is rejected with BootstrapMethodError.
         */
        static Object createConstant(MethodHandle handle, Object... args) {
            Object obj;
            try {
                if (handle.type().parameterCount() >= 2 &&
                    handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    obj = MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }

            return obj;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the
         * exception is the matching reflective kind.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            LinkageError linkageError;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }

                // The new error's cause is the original's cause when present, else the exception
                // itself, so the chain back to the failure is kept.
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
        }

        /**
         * Same erased-cast trick as rethrow: the throwable leaves unwrapped, and the return type
         * lets callers write throw rethrowUnchecked(e).
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
            throw (T) e;
        }
    }


}
