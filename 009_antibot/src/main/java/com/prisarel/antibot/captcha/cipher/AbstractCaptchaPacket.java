package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.LiteralDecoder;
import com.prisarel.antibot.captcha.cipher.MessageDecoder;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.SymbolDecoder;
import com.prisarel.antibot.CharDecoder;
import com.prisarel.antibot.KeyDecoder;
import com.prisarel.antibot.LabelDecoder;
import com.prisarel.antibot.NameDecoder;
import com.prisarel.antibot.TokenDecoder;
import com.prisarel.antibot.PhraseDecoder;
import com.prisarel.antibot.WordDecoder;
import com.prisarel.antibot.ValueDecoder;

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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base tag value. Every accessor returns its fallback or an empty default, and subclasses override
 * the ones that apply to their type.
 */
public abstract class AbstractCaptchaPacket {
    private static int putErrorIndex;
    private static long keyLookupKeyA;
    private static long keyLookupKeyB;
    private static int emptyFlag;
    private static int encryptedCount;
    public static final int TAG_INT_ARRAY;
    private static int valueStringMask;
    private static long stringValueKeyB;
    private static int endTypeId;
    private static long displayTypeKeyB;
    private static int hasKeyFlag;
    public static final int TAG_LONG_ARRAY;
    private static int indexLookupIndex;
    private static int floatTypeId;
    public static final int TAG_DOUBLE;
    private static int doubleTypeId;
    /**
     * Static fields initialize in textual order before the static block, and this one evaluates to
     * 0.
     */
    private static int compoundFlag = (0 >>> 251 | 0 << -251) & ~0;
    private static long indexLookupKey;
    private static int setErrorMask;
    private static int sizeValue;
    private static String[] decryptedStrings;
    private static int shortTypeId;
    private static final ListTag EMPTY_LIST;
    private static int typeFlag;
    private static int prettyHeaderIndex;
    private static int displayTypeIndex;
    private static int stringValueIndex;
    public static final int TAG_BYTE_ARRAY;
    public static final int TAG_END;
    private static int listFlag;
    private static int putErrorMask;
    public static final int TAG_BYTE;
    public static final int TAG_INT;
    private static int longArrayLength;
    public static final TagEntry DEFAULT_ENTRY;
    private static int emptyListType;
    private static int listTypeId;
    private static int builderCapacity;
    private static int listOfFlag;
    private static int shortDefault;
    private static int containsKeyFlag = Integer.reverse(0);
    private static int cacheSize;
    private static int setErrorIndex;
    private static int numberFlag;
    private static int valueStringIndex;
    private static long displayTypeKeyA;
    public static final int TAG_LIST;
    public static final int TAG_COMPOUND;
    private static int intArrayLength;
    private static long prettyHeaderKey;
    public static final int TAG_FLOAT;
    private static long setErrorKey;
    private static long stringValueKeyA;
    private static String[] encryptedStrings;
    private static int arrayFlag;
    private static long keySeed;
    private static int compoundTypeId;
    private static int byteArrayTypeId;
    private static int longArrayTypeId;
    public static final int TAG_LONG;
    private static final CompoundTag EMPTY_COMPOUND;
    private static int stringTypeId;
    private static int byteTypeId;
    private static int keyLookupIndex;
    private static int longTypeId;
    private static long putErrorKey;
    public static final int TAG_STRING;
    private static int newline;
    public static final int TAG_SHORT;
    private static long valueStringKey;
    private static int indexLookupMask;
    private static int intTypeId;
    private static int intDefault;
    private static int containsIndexFlag;
    private static int byteArrayLength;
    private static int intArrayTypeId;

    static {
        // Every flag and default in this block evaluates to 0, so the base is* and contains
        // methods return false and the numeric getters return 0.
        hasKeyFlag = 0 >>> 37 | 0 << ~37 + 1;
        // Evaluates to 4096, the initial capacity used by toPrettyString.
        builderCapacity = Integer.reverse(524288);
        prettyHeaderIndex = Integer.reverse(0);
        prettyHeaderKey = Long.reverse(-1721305676317523515L);
        // Rotates 327680 (5<<16) right by 15 (143 mod 32), giving 10, which appendTo casts to
        // char.
        newline = 327680 >>> 143 | 327680 << -143;
        // The string slots work out as valueString 1, stringValue 2, displayType 3, key lookup 4,
        // put error 5, set error 6, index lookup 7, and pretty header 0.
        valueStringIndex = Integer.reverse(Integer.MIN_VALUE);
        // The rotated -1 is still -1, and "& ~0" keeps every bit.
        valueStringMask = (-1 >>> 55 | -1 << ~55 + 1) & ~0;
        valueStringKey = Long.reverse(-1721305676317523515L);
        emptyFlag = (0 >>> 237 | 0 << -237) & ~0;
        stringValueIndex = Integer.reverse(1073741824);
        stringValueKeyA = Long.reverse(4331532222868423109L);
        stringValueKeyB = Long.reverse(-3170534137668829184L);
        listFlag = Integer.reverse(0);
        intDefault = (0 >>> 237 | 0 << ~237 + 1) & ~0;
        shortDefault = 0 >>> 196 | 0 << ~196 + 1;
        sizeValue = (0 >>> 72 | 0 << ~72 + 1) & ~0;
        displayTypeIndex = Integer.reverse(-1073741824);
        displayTypeKeyA = Long.reverse(4331532222868423109L);
        displayTypeKeyB = Long.reverse(-3170534137668829184L);
        byteArrayLength = Integer.reverse(0);
        intArrayLength = (0 >>> 97 | 0 << ~97 + 1) & ~0;
        longArrayLength = Integer.reverse(0);
        arrayFlag = Integer.reverse(0);
        numberFlag = 0 >>> 132 | 0 << -132;
        typeFlag = (0 >>> 177 | 0 << ~177 + 1) & ~0;
        containsIndexFlag = Integer.reverse(0);
        listOfFlag = Integer.reverse(0);
        keyLookupIndex = Integer.reverse(536870912);
        keyLookupKeyA = Long.reverse(4331532222868423109L);
        keyLookupKeyB = Long.reverse(-3170534137668829184L);
        putErrorIndex = Integer.reverse(-1610612736);
        // Both masks are -1, so "index & mask" leaves the index unchanged.
        putErrorMask = Integer.reverse(-1);
        putErrorKey = Long.reverse(-1721305676317523515L);
        setErrorIndex = Integer.reverse(1610612736);
        setErrorMask = Integer.reverse(-1);
        setErrorKey = Long.reverse(-1721305676317523515L);
        indexLookupIndex = Integer.reverse(-536870912);
        indexLookupMask = (-1 >>> 12 | -1 << ~12 + 1) & ~0;
        indexLookupKey = Long.reverse(-1721305676317523515L);
        // A shift count is taken mod 32, so this rotates 1<<28 right by 25 (153 mod 32), giving 8.
        cacheSize = (268435456 >>> 153 | 268435456 << -153) & ~0;
        encryptedCount = Integer.reverse(268435456);
        intTypeId = 12288 >>> 12 | 12288 << -12;
        longTypeId = 4 >>> 192 | 4 << -192;
        longArrayTypeId = (6291456 >>> 83 | 6291456 << ~83 + 1) & ~0;
        endTypeId = (0 >>> 190 | 0 << -190) & ~0;
        intArrayTypeId = -1073741822 >>> 126 | -1073741822 << -126;
        byteTypeId = 524288 >>> 19 | 524288 << ~19 + 1;
        stringTypeId = 16384 >>> 75 | 16384 << ~75 + 1;
        listTypeId = 72 >>> 3 | 72 << -3;
        doubleTypeId = 402653184 >>> 58 | 402653184 << ~58 + 1;
        shortTypeId = (4 >>> 33 | 4 << ~33 + 1) & ~0;
        byteArrayTypeId = (28 >>> 98 | 28 << -98) & ~0;
        floatTypeId = Integer.reverse(-1610612736);
        compoundTypeId = 335544320 >>> 57 | 335544320 << ~57 + 1;
        emptyListType = Integer.reverse(0);
        // Both tables must exist before loadStrings runs, because it writes into encryptedStrings.
        // cacheSize and encryptedCount each evaluate to 8.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
        // The tag ids work out as END 0, BYTE 1, SHORT 2, INT 3, LONG 4, FLOAT 5, DOUBLE 6,
        // BYTE_ARRAY 7, STRING 8, LIST 9, COMPOUND 10, INT_ARRAY 11 and LONG_ARRAY 12.
        TAG_INT = intTypeId;
        TAG_LONG = longTypeId;
        TAG_LONG_ARRAY = longArrayTypeId;
        TAG_END = endTypeId;
        TAG_INT_ARRAY = intArrayTypeId;
        TAG_BYTE = byteTypeId;
        TAG_STRING = stringTypeId;
        TAG_LIST = listTypeId;
        TAG_DOUBLE = doubleTypeId;
        TAG_SHORT = shortTypeId;
        TAG_BYTE_ARRAY = byteArrayTypeId;
        TAG_FLOAT = floatTypeId;
        TAG_COMPOUND = compoundTypeId;
        // Built after the tag ids and string tables are ready. emptyListType is 0.
        EMPTY_LIST = new ListTag(emptyListType, Collections.emptyList());
        EMPTY_COMPOUND = new CompoundTag();
        DEFAULT_ENTRY = new DefaultTagEntry();
    }

    public double asDouble(double fallback) {
        return fallback;
    }

    public AbstractCaptchaPacket get(int index) {
        // Returns a StringTag holding the slot-7 text, not null, when no element is present.
        return new StringTag(getByIndexSite(indexLookupIndex & indexLookupMask, indexLookupKey));
    }

    public AbstractCaptchaPacket copy() {
        return this;
    }

    public CompoundTag asCompound() {
        // Returns the one shared EMPTY_COMPOUND instance for every call.
        return EMPTY_COMPOUND;
    }

    public float asFloat(float fallback) {
        return fallback;
    }

    public boolean isCompound() {
        return compoundFlag != 0;
    }

    public double doubleValue() {
        return 0.0;
    }

    public boolean asBoolean(boolean fallback) {
        return fallback;
    }

    public boolean contains(int index) {
        return containsIndexFlag != 0;
    }

    public boolean isListOf(int type) {
        return listOfFlag != 0;
    }

    public boolean contains(String key) {
        return containsKeyFlag != 0;
    }

    public byte[] asByteArray(byte[] fallback) {
        return fallback;
    }

    public short shortValue() {
        return (short) shortDefault;
    }

    public short asShort(short fallback) {
        return fallback;
    }

    public void put(String key, AbstractCaptchaPacket value) {
        // Always throws an Error; the message is the slot-5 text. Only subclasses can accept
        // entries.
        throw new Error(putErrorSite(putErrorIndex & putErrorMask, putErrorKey));
    }

    public boolean hasKey(String key) {
        return hasKeyFlag != 0;
    }

    public ListTag asList() {
        // Returns the one shared EMPTY_LIST instance for every call.
        return EMPTY_LIST;
    }

    public boolean isList() {
        return listFlag != 0;
    }

    public abstract String getName();

    public long longValue() {
        return 0L;
    }

    public int intValue() {
        return intDefault;
    }

    protected AbstractCaptchaPacket() {}

    public boolean isNumber() {
        return numberFlag != 0;
    }

    public float floatValue() {
        return 0.0F;
    }

    public int size() {
        return sizeValue;
    }

    public AbstractCaptchaPacket get(String key) {
        // The key is the XOR of the two fields; a only sees the combined value.
        return new StringTag(getByKeySite(keyLookupIndex, keyLookupKeyA ^ keyLookupKeyB));
    }

    public String stringValue() {
        // Looks up string slot 2.
        return stringValueSite(stringValueIndex, stringValueKeyA ^ stringValueKeyB);
    }

    // Bootstrap for the string call sites; links them to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type each site requested; it fails if that
            // type cannot be converted.
            return new MutableCallSite(lookup.findStatic(AbstractCaptchaPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.unscramble("\u0458\u047a\u047c\u045c\u0480\u049f\u0497\u04ad\u0499\u0468\u04a6\u049c\u04aa\u04a4\u046d\u0492\u04b4\u04b3\u04ab\u04b1\u04ab\u0480",
                    (byte) 41, 68), AbstractCaptchaPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message appends the requested name and type, and the cause stays
            // attached.
            throw new RuntimeException(ConstantDecoder.decode("\u0134\u0141\u0140\u0103\u0143\u013f\u013a\u0143\u014e\u013d\u010a\u013d\u014b\u0152\u0148\u0142\u0150\u0156\u0112\u0147\u0146\u0156\u015b\u014b\u0151\u014b\u011a\u015a\u014f\u0162\u011e\u04b6\u04ac\u04b8\u04b8\u0488\u04b3\u04ae\u04aa\u0132",
                    (byte) 41, 65) + name + CharDecoder.reveal("\u051f", (byte) 41, 69)
                    + type.toString(), e);
        }
    }

    public long[] longArrayValue() {
        // Returns a new zero-length array on each call. The same holds for the byte and int
        // variants.
        return new long[longArrayLength];
    }

    public long asLong(long fallback) {
        return fallback;
    }

    public long[] asLongArray(long[] fallback) {
        return fallback;
    }

    public void appendTo(StringBuilder builder, String indent) {
        builder.append(indent);
        // The indent goes first, then the name, the value string and a trailing newline from
        // appendTo(StringBuilder).
        appendTo(builder);
    }

    public String valueString() {
        return valueStringSite(valueStringIndex & valueStringMask, valueStringKey);
    }

    public String toPrettyString() {
        StringBuilder builder = new StringBuilder(builderCapacity);
        // The slot-0 text is used as the indent ahead of the first line.
        appendTo(builder, prettyHeaderSite(prettyHeaderIndex, prettyHeaderKey));
        return builder.toString();
    }

    private static void loadStrings() {
        try {
            keySeed = -6665084804976003012L;
            // The key is derived from keySeed, which must be set on the line before.
            long key = keySeed ^ 0x6ef29069369f7228L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (18 + 50), (byte) (22 + 47),
                    (byte) (18 + 65), (byte) (8 + 39), (byte) (45 + 22), (byte) (29 + 37), (byte) (53 + 14),
                    (byte) (12 + 35), (byte) (53 + 27), (byte) (60 + 15), 67, (byte) (72 + 11), (byte) (19 + 34),
                    (byte) (66 + 14), (byte) (59 + 38), (byte) (16 + 84), (byte) (53 + 47), (byte) (80 + 25),
                    (byte) (84 + 26), (byte) (101 + 2)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (9 + 74)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in a.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once with round 0, and that round fills slots 0 to 7 of
            // encryptedStrings.
            int count = 1;
            for (int round = 0; round < count; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = SymbolDecoder.unmask("\u04f6\u04fb\u04f2\u052b\u051c\u04de\u051d\u0522\u050a\u050d\u052f\u04f6",
                                (byte) 83, 67);
                        encryptedStrings[1] = CharDecoder.decrypt("\u016d\u0172\u0169\u01a2\u0193\u0155\u0194\u0199\u0181\u0184\u01a6\u016d",
                                (byte) 83, 66);
                        encryptedStrings[2] = LabelDecoder.restore("\u0557\u055c\u0553\u058c\u057d\u053f\u057e\u0583\u056b\u056e\u0590\u0557",
                                (byte) 83, 70);
                        encryptedStrings[3] = MessageDecoder.restore("\u0557\u055c\u0553\u058c\u057d\u053f\u057e\u0583\u056b\u056e\u0590\u0557",
                                (byte) 83, 70);
                        encryptedStrings[4] = SymbolDecoder.decode("\u018b\u015b\u016c\u0193\u01a3\u0184\u019f\u0190\u017b\u0161\u0164\u0183\u0177\u018a\u0183\u0187\u0181\u016c\u018d\u016e\u018f\u01a6\u0180\u0180\u016f\u0183\u01a5\u018f\u0194\u0194\u0198\u017d\u0198\u0198\u01bc\u017c\u0179\u0191\u01af\u01a5\u01c1\u019b\u0182\u0183\u0186\u01a8\u0188\u0197\u01a6\u01b8\u01b0\u01ca\u01c7\u018d\u01a6\u01d6\u01c5\u01b1\u01a4\u0193\u01a8\u01d0\u01c7\u01de",
                                (byte) 83, 65);
                        encryptedStrings[5] = NameDecoder.unmask("\u0514\u04e4\u04f5\u051c\u052c\u050d\u0528\u0519\u0504\u04ea\u04ed\u04fa\u052f\u0523\u052e\u04f6\u04f6\u0529\u0504\u0525\u052f\u0505\u050f\u0532\u052b\u052e\u053a\u0501\u0524\u051f\u053c\u0522\u0513\u051e\u0531\u0549\u0538\u0527\u0544\u0524\u0542\u051a\u0545\u0552\u0531\u0506\u0526\u0551\u051f\u0552\u0512\u0514\u0544\u054a\u0521\u0522",
                                (byte) 83, 67);
                        encryptedStrings[6] = ValueDecoder.reveal("\u0575\u0545\u0556\u057d\u058d\u056e\u0589\u057a\u0565\u054b\u054e\u055b\u0590\u0584\u058f\u0557\u0557\u058a\u0565\u0586\u0590\u0566\u0570\u0593\u058c\u058f\u059b\u0562\u0585\u0580\u059d\u0583\u0561\u05a2\u0583\u0598\u05a4\u0580\u058f\u05a5\u056e\u05a0\u05a9\u05a1\u057f\u0585\u05a3\u058b\u05a4\u05b9\u05a6\u05bc\u05ae\u05ab\u0582\u0583",
                                (byte) 83, 69);
                        encryptedStrings[7] = LiteralDecoder.restore("\u0575\u0545\u0556\u057d\u058d\u056e\u0589\u057a\u0565\u054b\u0550\u0574\u055e\u054b\u0550\u058f\u054a\u0583\u0573\u0552\u058a\u0589\u0589\u055f\u0559\u058f\u0576\u059e\u0597\u05a6\u05a6\u059d\u05a5\u0581\u057f\u0565\u0598\u0580\u058b\u05ae\u05a2\u05a5\u05b0\u0577",
                                (byte) 83, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ValueDecoder.unscramble("\u051f\u04e5\u0507\u051f\u0518\u0527\u04e4\u0518\u050a\u04ff\u0523\u04f6",
                                (byte) 83, 68);
                        encryptedStrings[1] = ConstantDecoder.reveal("\u0559\u0557\u0569\u057d\u0569\u057f\u0589\u0541\u0567\u0569\u0572\u0557",
                                (byte) 83, 69);
                        encryptedStrings[2] = PhraseDecoder.unmask("\u04df\u0510\u0516\u04ea\u04fe\u051b\u050e\u04eb\u04fc\u0521\u04f0\u04f6",
                                (byte) 83, 67);
                        encryptedStrings[3] = TokenDecoder.unscramble("\u051a\u051c\u051c\u0508\u052c\u04e3\u0528\u04f6\u050f\u0507\u051b\u04f6",
                                (byte) 83, 68);
                        encryptedStrings[4] = WordDecoder.decrypt("\u018b\u015b\u016c\u0193\u01a3\u0184\u019f\u0190\u017b\u0161\u0164\u0183\u0177\u018a\u0183\u0187\u0181\u016c\u018d\u016e\u018f\u01a6\u0180\u0180\u016f\u0183\u01a5\u018f\u0194\u0194\u0198\u017d\u0198\u0198\u01bc\u017c\u0179\u0191\u01af\u01a5\u01c1\u019b\u0182\u0183\u0186\u01a8\u0188\u0197\u01a6\u01b8\u01b0\u01ca\u01c7\u018a\u01a4\u019f\u0196\u01d2\u01d2\u0199\u01c5\u0191\u01ba\u01b9",
                                (byte) 83, 66);
                        encryptedStrings[5] = PhraseDecoder.decrypt("\u018b\u015b\u016c\u0193\u01a3\u0184\u019f\u0190\u017b\u0161\u0164\u0171\u01a6\u019a\u01a5\u016d\u016d\u01a0\u017b\u019c\u01a6\u017c\u0186\u01a9\u01a2\u01a5\u01b1\u0178\u019b\u0196\u01b3\u0199\u018a\u0195\u01a8\u01c0\u01af\u019e\u01bb\u019b\u01b9\u0191\u01ba\u01c3\u01b9\u0194\u01be\u01a3\u01a4\u018b\u01b0\u01c8\u01d3\u01a9\u019e\u01b1\u01c1\u01b5\u018a\u01ce\u0190\u01d5\u01b9\u0198",
                                (byte) 83, 66);
                        encryptedStrings[6] = KeyDecoder.decrypt("\u018b\u015b\u016c\u0193\u01a3\u0184\u019f\u0190\u017b\u0161\u0164\u0171\u01a6\u019a\u01a5\u016d\u016d\u01a0\u017b\u019c\u01a6\u017c\u0186\u01a9\u01a2\u01a5\u01b1\u0178\u019b\u0196\u01b3\u0199\u0177\u01b8\u0199\u01ae\u01ba\u0196\u01a5\u01bb\u0184\u01b6\u01c1\u01a8\u01a1\u01c3\u01bc\u01ba\u0189\u0188\u01be\u01ba\u01a7\u019b\u0198\u0199",
                                (byte) 83, 66);
                        encryptedStrings[7] = MessageDecoder.unscramble("\u0514\u04e4\u04f5\u051c\u052c\u050d\u0528\u0519\u0504\u04ea\u04ef\u0513\u04fd\u04ea\u04ef\u052e\u04e9\u0522\u0512\u04f1\u0529\u0528\u0528\u04fe\u04f8\u052e\u0515\u053d\u0536\u0545\u0545\u053c\u0534\u0507\u0528\u0549\u050b\u053d\u0518\u0500\u052a\u0546\u0525\u0516",
                                (byte) 83, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = SymbolDecoder.decode("\u0187\u0175\u018a\u015f\u019c\u0183\u0164\u019f\u018e\u0163\u01a3\u0183\u01a5\u017b\u019d\u0163\u018a\u01a6\u01a1\u0184\u0172\u01a1\u0178\u0179",
                                (byte) 83, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageDecoder.unmask("\u0528\u0527\u04e5\u04ea\u051e\u04e3\u0501\u0508\u04e5\u052a\u052d\u052c\u050f\u0522\u0520\u050a\u0524\u050d\u050a\u053a\u0527\u0539\u0509\u053d\u050f\u0530\u050f\u04f4\u0542\u051e\u051b\u0516",
                                (byte) 83, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure propagates out of the static initializer, so the class fails to
            // initialize.
            throw rethrow(thrown);
        }
    }

    public byte[] byteArrayValue() {
        return new byte[byteArrayLength];
    }

    public String displayType() {
        return displayTypeSite(displayTypeIndex, displayTypeKeyA ^ displayTypeKeyB);
    }

    public int[] asIntArray(int[] fallback) {
        return fallback;
    }

    // Decrypts and caches the string at the given index; linked by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed by each accessor is mixed with two constants before use. The bytes come
        // from this derived value, not from the argument.
        long derivedKey = key ^ 0x2bL ^ 0x6ef29069369f7228L;
        // Each index is decrypted once and then served from decryptedStrings. index must be 0 to
        // 7, since both tables have eight entries.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (4 + 65), (byte) (58 + 25),
                        (byte) (27 + 20), (byte) (10 + 57), 66, (byte) (66 + 1), (byte) (23 + 24), (byte) (20 + 60),
                        (byte) (31 + 44), (byte) (66 + 1), (byte) (2 + 81), (byte) (14 + 39), (byte) (60 + 20), 97,
                        (byte) (12 + 88), (byte) (31 + 69), (byte) (104 + 1), (byte) (41 + 69), (byte) (22 + 81)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (56 + 13), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm fails here as a RuntimeException before any key is built.
                throw new RuntimeException(StringDecoder.decrypt("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u00ff\u00fe\u010e\u0113\u0103\u0109\u0103\u00d2\u0112\u0107\u011a\u00d6\u046e\u0464\u0470\u0470\u0440\u046b\u0466\u0462",
                        (byte) 5, 66));
            }
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the long in big-endian order; for example 0x0102030405060708
            // gives the bytes 01 to 08.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64; the decoded bytes are decrypted and read as UTF-8. Bad
            // input surfaces as IllegalArgumentException, BadPaddingException or
            // IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public boolean isType(int type) {
        return typeFlag != 0;
    }

    public int[] intArrayValue() {
        return new int[intArrayLength];
    }

    public int asInt(int fallback) {
        return fallback;
    }

    public void set(int index, TagEntry value) {
        // Always throws an Error, with the slot-6 text as its message.
        throw new Error(setErrorSite(setErrorIndex & setErrorMask, setErrorKey));
    }

    public boolean isArray() {
        return arrayFlag != 0;
    }

    public int asNumber(int fallback) {
        return fallback;
    }

    public String asString(String fallback) {
        return fallback;
    }

    public abstract void write(DataOutputStream out) throws IOException;

    @Override
    public String toString() {
        // Unlike appendTo, this adds no trailing newline.
        return getName() + valueString();
    }

    public boolean isEmpty() {
        return emptyFlag != 0;
    }

    public void appendTo(StringBuilder builder) {
        builder.append(getName()).append(valueString()).append((char) newline);
    }

    /**
     * Same unwrapped rethrow as Linkage.pass. It keeps the Cipher and key errors of loadStrings as
     * their own types during class initialization.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String getByIndexSite(int index, long key) {
        // Links slot 0 on first use. Later calls reuse the stored site, or rethrow the stored
        // error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name passed to the bootstrap only shows up in its failure message; every
                // site links to the same static method.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String. Changing the String cast
            // or the primitive argument types would raise WrongMethodTypeException.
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
                        MethodHandles.lookup().findStatic(AbstractCaptchaPacket.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports failures as checked exceptions. They are turned into
                // LinkageErrors so a failed lookup is cached like any other link error.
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String putErrorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String getByKeySite(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String stringValueSite(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String valueStringSite(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String prettyHeaderSite(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String displayTypeSite(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String setErrorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    // Holds a lazily linked call site or the error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots. Slot 1 holds the bootstrap handle, and slots 0 and 2 to 8 each hold one call
         * site. A slot is written only through keep, which never replaces a set slot.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A thread that loses the race gets the stored entry back, so
            // every thread shares one call site, or one error, per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is cached, so every later use of that slot rethrows the same error
                // instead of retrying the link.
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
                // arguments[2] is the MethodType the caller asked for. A site whose target has any
                // other type is rejected here, so it cannot reach invokeExact with a mismatched
                // type.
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
                // A constant bootstrap must take at least two parameters, with a Lookup first. Its
                // result goes through identity on the Class in arguments[2], which casts it to
                // that type.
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
            // Maps a reflective failure to the matching LinkageError. A LinkageError cause is
            // returned as is. Otherwise the result is IllegalAccessError, NoSuchMethodError,
            // NoSuchFieldError, or IncompatibleClassChangeError by default, caused by the original
            // cause or by the exception itself.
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
         * Throws any throwable, checked ones included, without wrapping, because the cast to T is
         * erased. The return type only lets callers write "throw pass(...)"; this method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
