/*
 * An abstract base for captcha values that subclasses serialise through writeTo and describe
 * through getText. At class initialisation a chain of bit rotations and reversals produces the
 * numeric settings, including the public type constants. It also allocates two string tables and
 * has loadEncodedStrings fill the encoded table with Base64 text built by helper decoder classes.
 * Several string methods go through lazily linked call sites held in Linkage.cells. The shared
 * bootstrap c binds each site to the static method a, which DES-decrypts one table slot on first
 * use and caches the plain text. toString, appendTo and buildString join the subclass text with
 * the suffix from one of those sites.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.XorStringDecoder;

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
 * Every field is static, so all subclasses share one set of settings, one pair of string tables
 * and the shared default tag and packet instances. Only getText and writeTo differ per subclass.
 */
public abstract class CaptchaTemplate {

    private static int indexOffset;
    private static int byteTypeRaw;
    /**
     * Integer.reverse(0) is 0. Nothing in this class assigns it again, so isHolderSet reports
     * false.
     */
    private static int PluginHolder = Integer.reverse(0);
    private static int fileFlag;
    public static final int typeFloat;
    private static int intArrayTypeRaw;
    private static int longArrayTypeRaw;
    private static int sessionFlag;
    /**
     * Shared empty CompoundTag returned by getCompound. Every caller gets this same instance, so a
     * change made through one caller is seen by all the others.
     */
    private static final CompoundTag defaultBlocked;
    private static int windowMask;
    public static final int typeEnd;
    private static long suffixKey;
    public static final int typeByteArray;
    public static final int capacity;
    private static int listTypeRaw;
    private static int endTypeRaw;
    public static final int typeLong;
    private static int slotBase;
    private static int cacheCapacity;
    private static long probeIndexLong;
    private static int loggedFlag;
    public static final int typeInt;
    private static long loopbackSeed;
    private static int blockedFlag;
    public static final int typeIntArray;
    private static int byteArrayTypeRaw;
    private static int maxAge;
    /**
     * Encoded slots, sized by encryptedSlotCount. Each filled entry is Base64 text that a decodes
     * and decrypts; loadEncodedStrings writes them during static initialisation.
     */
    private static String[] hitResult;
    public static final int typeLongArray;
    private static int stringTypeRaw;
    private static long rejectSeed;
    private static int compoundTypeRaw;
    private static int doubleTypeRaw;
    private static long createSeedMask;
    public static final int typeDouble;
    private static long ignoredSeedMask;
    public static final int typeString;
    private static int logCode;
    public static final int typeCompound;
    public static final int typeList;
    private static long emptySeed;
    private static int baseCount;
    private static long builderSeed;
    private static int longTypeRaw;
    private static long sweepSeedMask;
    private static int encodedStrings = Integer.reverse(0);
    private static int checkFlag;
    private static int windowSeed;
    private static int intTypeRaw;
    private static int delayFlag;
    private static int loopStart;
    private static int rejectedFlag;
    /**
     * Shared ListTag built with slotBase as its first argument and an empty list. getEmptyList
     * hands out this one instance rather than building a new one.
     */
    private static final ListTag offsetBase;
    private static int decryptedSlotCount;
    private static int createIndex;
    public static final int typeShort;
    private static long logSeed;
    private static int floatTypeRaw;
    private static long ignoredSeed;
    private static int logFlag;
    /**
     * Seed for the key used in loadEncodedStrings. It is assigned inside that method, not in the
     * static block, so it is only set once loading starts.
     */
    private static long cipherKey;
    private static int expiryDuration;
    private static int shortTypeRaw;
    private static int entryFlag;
    private static int deferredFlag;
    /**
     * Decryption cache, sized by decryptedSlotCount. A null entry means slot not yet decrypted. a
     * fills an entry once and returns the cached string afterwards.
     */
    private static String[] rules;
    public static final Packet defaultPacket;
    private static long sweepSeed;
    private static long createSeed;
    private static int stepSize = Integer.reverse(0);
    private static long decodeSlotsSeed;
    private static int padding;
    private static int windowLength;
    private static int expiryMaskLow;
    private static int encryptedSlotCount;

    static {
        // For int operands Java uses only the low five bits of a shift distance, so x >>> n | x <<
        // -n rotates x right by n mod 32. For example, 768 >>> 72 | 768 << -72 rotates right by 8
        // and gives 3.
        expiryDuration = 524288 >>> 231 | 524288 << -231;
        // Rotating 0 by any distance gives 0, and & ~0 keeps every bit, so entryFlag is 0.
        entryFlag = (0 >>> 97 | 0 << -97) & ~0;
        builderSeed = Long.reverse(5098390407046821351L);
        rejectSeed = Long.reverse(6629298651489370112L);
        blockedFlag = Integer.reverse(1342177280);
        rejectedFlag = Integer.reverse(Integer.MIN_VALUE);
        suffixKey = Long.reverse(5098390407046821351L);
        loopbackSeed = Long.reverse(6629298651489370112L);
        logFlag = (0 >>> 23 | 0 << -23) & ~0;
        logCode = Integer.reverse(1073741824);
        logSeed = Long.reverse(1927856269377992167L);
        sessionFlag = Integer.reverse(0);
        padding = Integer.reverse(0);
        fileFlag = Integer.reverse(0);
        deferredFlag = Integer.reverse(0);
        // ~38 + 1 is the two's-complement negation -38, so this has the same rotate-right form as
        // the lines using a plain negative distance.
        indexOffset = 192 >>> 38 | 192 << ~38 + 1;
        probeIndexLong = Long.reverse(5098390407046821351L);
        emptySeed = Long.reverse(6629298651489370112L);
        delayFlag = Integer.reverse(0);
        baseCount = Integer.reverse(0);
        loopStart = Integer.reverse(0);
        checkFlag = Integer.reverse(0);
        windowSeed = 0 >>> 147 | 0 << ~147 + 1;
        windowLength = 0 >>> 7 | 0 << -7;
        windowMask = (0 >>> 101 | 0 << -101) & ~0;
        expiryMaskLow = 0 >>> 17 | 0 << -17;
        loggedFlag = Integer.reverse(536870912);
        ignoredSeed = Long.reverse(5098390407046821351L);
        ignoredSeedMask = Long.reverse(6629298651489370112L);
        maxAge = (83886080 >>> 24 | 83886080 << ~24 + 1) & ~0;
        sweepSeed = Long.reverse(5098390407046821351L);
        sweepSeedMask = Long.reverse(6629298651489370112L);
        cacheCapacity = 12288 >>> 11 | 12288 << -11;
        decodeSlotsSeed = Long.reverse(1927856269377992167L);
        createIndex = (14336 >>> 235 | 14336 << ~235 + 1) & ~0;
        createSeed = Long.reverse(5098390407046821351L);
        createSeedMask = Long.reverse(6629298651489370112L);
        decryptedSlotCount = (8 >>> 32 | 8 << ~32 + 1) & ~0;
        encryptedSlotCount = 128 >>> 132 | 128 << ~132 + 1;
        doubleTypeRaw = Integer.reverse(1610612736);
        // The rotate form also works on negative inputs, because >>> fills with zeros. The high
        // bit of the input is carried round to the low end, not kept as a sign.
        listTypeRaw = -2147483644 >>> 31 | -2147483644 << -31;
        endTypeRaw = 0 >>> 141 | 0 << ~141 + 1;
        floatTypeRaw = 81920 >>> 142 | 81920 << -142;
        byteTypeRaw = 134217728 >>> 187 | 134217728 << ~187 + 1;
        shortTypeRaw = 1073741824 >>> 61 | 1073741824 << ~61 + 1;
        stringTypeRaw = Integer.reverse(268435456);
        compoundTypeRaw = Integer.reverse(1342177280);
        longTypeRaw = Integer.reverse(536870912);
        intTypeRaw = 768 >>> 72 | 768 << -72;
        byteArrayTypeRaw = (7340032 >>> 20 | 7340032 << ~20 + 1) & ~0;
        longArrayTypeRaw = Integer.reverse(805306368);
        intArrayTypeRaw = (704 >>> 198 | 704 << ~198 + 1) & ~0;
        slotBase = 0 >>> 112 | 0 << ~112 + 1;
        // Both tables must be allocated here, after decryptedSlotCount and encryptedSlotCount are
        // computed and before loadEncodedStrings writes into hitResult. Moving these lines later
        // would make that write fail with a NullPointerException.
        rules = new String[decryptedSlotCount];
        hitResult = new String[encryptedSlotCount];
        // Runs before the public type constants are copied. If it throws, class initialisation
        // fails, and later use of the class fails with a NoClassDefFoundError.
        loadEncodedStrings();
        // Each public final type constant takes the value of its private raw counterpart computed
        // above. A blank final must be assigned exactly once in the static block, and this is
        // where that happens.
        typeDouble = doubleTypeRaw;
        typeList = listTypeRaw;
        typeEnd = endTypeRaw;
        typeFloat = floatTypeRaw;
        capacity = byteTypeRaw;
        typeShort = shortTypeRaw;
        typeString = stringTypeRaw;
        typeCompound = compoundTypeRaw;
        typeLong = longTypeRaw;
        typeInt = intTypeRaw;
        typeByteArray = byteArrayTypeRaw;
        typeLongArray = longArrayTypeRaw;
        typeIntArray = intArrayTypeRaw;
        // The shared instances are created last, after all numeric settings are ready, so the
        // ListTag constructor sees the final slotBase.
        offsetBase = new ListTag(slotBase, Collections.emptyList());
        defaultBlocked = new CompoundTag();
        defaultPacket = new BasicPacket();
    }

    /**
     * Protected, so only subclasses and same-package code can create instances.
     */
    protected CaptchaTemplate() {
    }

    /**
     * The identity helpers here and below return their argument unchanged. For arrays that means
     * the same reference, with no copy made.
     */
    public int identity(int v) {
        return v;
    }

    public String describe() {
        // The text comes from the call site in cell 0. The key passed on is the XOR of two static
        // seeds, worked out afresh on each call.
        return describeSite(indexOffset, probeIndexLong ^ emptySeed);
    }

    public int getPadding() {
        return padding;
    }

    public byte[] createByteBuffer() {
        // delayFlag is 0 from the static block, so this returns a new empty array on each call.
        return new byte[delayFlag];
    }

    public int getDeferred() {
        return deferredFlag;
    }

    public double identityDouble(double v) {
        return v;
    }

    /**
     * Each subclass decides its own binary layout. IOException from the stream passes straight to
     * the caller.
     */
    public abstract void writeTo(DataOutputStream out) throws IOException;

    public String getSuffix() {
        // The suffix comes from the call site in cell 5. toString and appendTo both depend on it,
        // so a linkage failure here makes those methods throw too.
        return suffixSite(rejectedFlag, suffixKey ^ loopbackSeed);
    }

    public float identityFloat(float v) {
        return v;
    }

    public long zeroLong() {
        return 0;
    }

    public long[] newLongArray() {
        return new long[loopStart];
    }

    public void failWith(int blocked, Packet packet) {
        // Always throws an Error and never returns. Both parameters are ignored, and the message
        // is fetched through the call site in cell 7 using cacheCapacity and decodeSlotsSeed.
        throw new Error(failWithSite(cacheCapacity, decodeSlotsSeed));
    }

    @Override
    public String toString() {
        // Joins the subclass text with the shared suffix. Unlike appendTo, it adds no trailing
        // character.
        return getText() + this.getSuffix();
    }

    public boolean identityBool(boolean v) {
        return v;
    }

    public float zeroFloat() {
        return 0.0f;
    }

    /**
     * Returns the one shared ListTag built during static initialisation, so callers share it.
     */
    public ListTag getEmptyList() {
        return offsetBase;
    }

    public short identityShort(short v) {
        return v;
    }

    /**
     * Supplies the per-instance text that toString, appendTo and buildString build on.
     */
    public abstract String getText();

    public String buildString() {
        // The builder starts with the capacity computed into expiryDuration. It is only a sizing
        // hint, and the builder grows if the text is longer.
        StringBuilder builder = new StringBuilder(expiryDuration);
        // The prefix passed in comes from the call site in cell 4. The result is that prefix, then
        // the text, then the suffix, then one final character.
        this.appendTo(builder, builderSite(entryFlag, builderSeed ^ rejectSeed));
        return builder.toString();
    }

    public boolean isEnabled() {
        // logFlag is 0 after static initialisation and nothing here changes it, so this returns
        // false.
        return logFlag != 0;
    }

    public String getPrefix() {
        // Unlike the other site callers, this passes logSeed directly rather than XOR-ing two
        // seeds.
        return prefixSite(logCode, logSeed);
    }

    public short getShortValue() {
        // The narrowing cast keeps only the low 16 bits of fileFlag. Since fileFlag is 0, the
        // result is 0.
        return (short)fileFlag;
    }

    public void appendTo(StringBuilder builder, String prefix) {
        // The prefix goes in first, and the one-argument overload then adds text, suffix and the
        // final character. A null prefix is appended as the four letters "null" by StringBuilder.
        builder.append(prefix);
        this.appendTo(builder);
    }

    public boolean isEncodedSet(String pathData) {
        // The argument is ignored. encodedStrings starts at Integer.reverse(0), which is 0, so
        // this returns false.
        return encodedStrings != 0;
    }

    public void appendTo(StringBuilder builder) {
        // The last character is blockedFlag cast to char, which keeps its low 16 bits. getText and
        // getSuffix are both called on each append, so nothing is cached.
        builder.append(this.getText()).append(this.getSuffix()).append((char)blockedFlag);
    }

    public boolean isFlagSet(int flags) {
        // The argument is ignored and expiryMaskLow is 0, so the result is false. isMaskSet below
        // behaves the same way with windowMask.
        return expiryMaskLow != 0;
    }

    public boolean isMaskSet(int mask) {
        return windowMask != 0;
    }

    public boolean isCheckSet() {
        // checkFlag is only ever assigned 0, so this returns false.
        return checkFlag != 0;
    }

    public CaptchaTemplate getTag(String name) {
        // The name argument is ignored. The new StringCaptcha wraps the string from the call site
        // in cell 3, so every call yields an equal-text instance.
        return new StringCaptcha(tagSite(loggedFlag, ignoredSeed ^ ignoredSeedMask));
    }

    public boolean isValueSet() {
        // windowSeed comes from rotating 0 and is therefore 0, so this returns false.
        return windowSeed != 0;
    }

    public long[] identityLongs(long[] v) {
        return v;
    }

    public void fail(String message, CaptchaTemplate captcha) {
        // Always throws an Error. The message and captcha arguments are ignored, and the Error
        // text comes from the call site in cell 2.
        throw new Error(failSite(maxAge, sweepSeed ^ sweepSeedMask));
    }

    private static void loadEncodedStrings() {
        try {
            // The key is fixed here and then XOR-ed with the same mask constant that a also
            // applies, so both key derivations start from that mask.
            cipherKey = -1752161629426384030l;
            long key = cipherKey ^ 0x8bcdef3e4e5ab89cl;

            Cipher cipher =
                    Cipher.getInstance(new String(new byte[] {(byte) (39 + 29), (byte) (35 + 34),
                            (byte) (77 + 6), (byte) (7 + 40), (byte) (56 + 11), (byte) (47 + 19), (byte) (45 + 22),
                            (byte) (19 + 28), (byte) (19 + 61), (byte) (67 + 8), (byte) (41 + 26), (byte) (51 + 32),
                            (byte) (51 + 2), (byte) (48 + 32), (byte) (48 + 49), (byte) (60 + 40), (byte) (77 + 23),
                            (byte) (104 + 1), (byte) (18 + 92), (byte) (52 + 51)}, StandardCharsets.UTF_8));
            // The factory turns the DESKeySpec built below into a SecretKey for the cipher above.
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] {(byte) (29 + 39), (byte) (24 + 45), (byte) (38 + 45)}, StandardCharsets.UTF_8));

			/*
			 * DES key
			 */
            byte[] desKeyStr = new byte[] {(byte) (key >>> 56), 0, 0, 0, 0, 0, 0, 0};
            // Byte i is bits 63-8i down to 56-8i of the key, so the array holds the long in
            // big-endian order. For example, key 0x0102030405060708 gives bytes 01 through 08.
            for (int i = 1; i < 8; i++)
                desKeyStr[i] = (byte) (key << (i * 8) >>> 56);

            // The IV is eight zero bytes. A DESKeySpec reads the first eight bytes of the array,
            // which is exactly its length here.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKeyStr)),
                    new IvParameterSpec(new byte[8]));

            // The loop runs only with i equal to 0, so the case 0 block is the one that fills
            // slots 0 to 7. Each slot gets the output of a different helper decoder, all passed
            // the byte 34 and a small integer.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Slot order matters: a decrypts hitResult[index] by the index it is
                        // given, so moving a string to another slot changes what each call site
                        // returns.
                        hitResult[0] = StringDecoderD.unscramble("\u00f5\u0114\u0133\u0127\u0140\u011d\u011a\u0113\u012e\u013f\u0144\u010b",
                                (byte) (34), 66);
                        hitResult[1] = XorStringDecoder.decode("\u00f5\u0114\u0133\u0127\u0140\u011d\u011a\u0113\u012e\u013f\u0144\u010b",
                                (byte) (34), 65);
                        hitResult[2] = StringDecryptorH.unmask("\u044d\u046c\u048b\u047f\u0498\u0475\u0472\u046b\u0486\u0497\u049c\u0463",
                                (byte) (34), 67);
                        hitResult[3] = StringDecoderSeven.restore("\u0510\u052f\u054e\u0542\u055b\u0538\u0535\u052e\u0549\u055a\u055f\u0526",
                                (byte) (34), 69);
                        // The longer strings here feed the Base64 decode in a, so their decoded
                        // output must be valid Base64 whose length, after decryption, matches the
                        // cipher's padding, or a throws.
                        hitResult[4] = ResourceStrings.restore("\u0544\u052e\u052e\u050c\u053c\u053d\u0556\u051e\u051a\u0551\u055f\u0530\u051a\u0559\u0553\u0567\u053c\u055e\u0565\u054a\u0522\u0525\u0538\u054f\u0545\u053d\u0527\u054a\u053f\u0534\u0541\u0577\u0566\u0567\u0555\u0573\u055c\u057c\u055a\u0572\u057b\u054c\u057d\u054b\u0584\u0552\u0537\u0554\u0582\u0563\u055e\u0564\u056c\u058d\u055e\u0580\u057f\u0570\u055c\u0586\u0585\u054f\u0568\u0562",
                                (byte) (34), 64 + 5);
                        hitResult[5] = StringDecoderN.decode(
                                "\u0129\u0113\u0113\u00f1\u0121\u0122\u013b\u0103\u00ff\u0136\u0144\u0130\u0119\u013f\u014a\u013d\u011b\u0103\u013d\u0138\u012e\u0111\u0131\u013b\u0120\u0124\u0151\u0116\u0154\u0134\u0147\u0114\u014a\u013d\u0138\u013b\u0149\u015e\u0141\u0119\u013e\u015b\u0130\u013a\u011a\u0157\u0167\u015d\u014a\u0165\u013a\u0145\u0140\u016f\u0136\u0137",
                                (byte) (34), 64 + 1);
                        hitResult[6] = StringDecoderN.restore(
                                "\u0544\u052e\u052e\u050c\u053c\u053d\u0556\u051e\u051a\u0551\u055f\u054b\u0534\u055a\u0565\u0558\u0536\u051e\u0558\u0553\u0549\u052c\u054c\u0556\u053b\u053f\u056c\u0531\u056f\u054f\u0562\u052f\u0547\u0559\u0549\u0556\u0531\u0574\u053d\u056b\u057e\u0539\u0577\u0578\u057c\u0564\u053d\u0570\u0565\u0562\u0582\u058b\u054b\u058a\u0551\u0552",
                                (byte) (34), 64 + 5);
                        hitResult[7] = StringDecoderBeta.unscramble(
                                "\u0129\u0113\u0113\u00f1\u0121\u0122\u013b\u0103\u00ff\u0136\u0145\u0126\u0105\u0117\u014a\u0120\u0148\u0107\u012b\u010a\u0142\u0111\u0104\u0142\u011e\u0112\u014e\u0115\u0154\u0138\u010c\u0147\u012b\u0125\u014e\u0130\u013b\u0149\u011c\u013a\u0155\u0165\u0136\u012b",
                                (byte) (34), 64 + 2);
                        continue;
                    case 1:
                        hitResult[0] = StringDecoderJ.unmask("\u0491\u0474\u0472\u0460\u0493\u0492\u0477\u049a\u0453\u0458\u047a\u0463",
                                (byte) (34), 67);
                        hitResult[1] = StringDecoderC.reveal("\u0488\u0482\u0454\u0488\u0495\u0455\u048d\u0496\u0456\u0471\u046e\u0463",
                                (byte) (34), 64 + 4);
                        hitResult[2] = StringDecoderJ.decode("\u00fc\u0111\u0118\u011a\u010f\u011a\u010c\u0133\u0103\u0130\u0144\u010b",
                                (byte) (34), 65);
                        hitResult[3] = StringDecoderC3.decode("\u0117\u013e\u010d\u012d\u0108\u0113\u0122\u0111\u0121\u0113\u00fd\u010b",
                                (byte) (34), 65);
                        hitResult[4] = StringDecoderC2.reveal("\u0481\u046b\u046b\u0449\u0479\u047a\u0493\u045b\u0457\u048e\u049c\u046d\u0457\u0496\u0490\u04a4\u0479\u049b\u04a2\u0487\u045f\u0462\u0475\u048c\u0482\u047a\u0464\u0487\u047c\u0471\u047e\u04b4\u04a3\u04a4\u0492\u04b0\u0499\u04b9\u0497\u04af\u04b8\u0489\u04ba\u0488\u04c1\u048f\u0474\u0491\u04bf\u04a0\u049b\u04a1\u04a9\u0481\u04b2\u0488\u04c3\u04ce\u04af\u0481\u04cc\u04bb\u048d\u04a7",
                                (byte) (34), 64 + 4);
                        hitResult[5] = ResourceStrings.unmask("\u0481\u046b\u046b\u0449\u0479\u047a\u0493\u045b\u0457\u048e\u049c\u0488\u0471\u0497\u04a2\u0495\u0473\u045b\u0495\u0490\u0486\u0469\u0489\u0493\u0478\u047c\u04a9\u046e\u04ac\u048c\u049f\u046c\u04a2\u0495\u0490\u0493\u04a1\u04b6\u0499\u0471\u0496\u04b3\u0486\u0476\u0493\u049a\u0493\u0492\u0494\u04b4\u04ae\u049b\u04bd\u0491\u048e\u048f",
                                (byte) (34), 67);
                        hitResult[6] = XorStringDecoder.decode("\u0129\u0113\u0113\u00f1\u0121\u0122\u013b\u0103\u00ff\u0136\u0144\u0130\u0119\u013f\u014a\u013d\u011b\u0103\u013d\u0138\u012e\u0111\u0131\u013b\u0120\u0124\u0151\u0116\u0154\u0134\u0147\u0114\u012c\u013e\u012e\u013b\u0116\u0159\u0122\u0150\u0163\u011e\u015e\u0135\u011f\u0133\u0138\u0163\u0141\u0125\u0162\u0167\u0166\u016f\u0136\u0137",
                                (byte) (34), 65);
                        hitResult[7] = BlacklistTexts.unmask("\u0481\u046b\u046b\u0449\u0479\u047a\u0493\u045b\u0457\u048e\u049d\u047e\u045d\u046f\u04a2\u0478\u04a0\u045f\u0483\u0462\u049a\u0469\u045c\u049a\u0476\u046a\u04a6\u046d\u04ac\u0490\u0464\u049f\u047d\u048a\u0494\u0493\u04b1\u04a2\u04b3\u0479\u04bb\u04b7\u048a\u0483",
                                (byte) (34), 67);
                        continue;
                    case 2:
                        hitResult[0] = StringDecoderD.reveal("\u0452\u0495\u0476\u0471\u0450\u0478\u0479\u0477\u048c\u0465\u046c\u0470\u046a\u0459\u047e\u049c\u0462\u0496\u048f\u049e\u045a\u04a7\u046e\u046f",
                                (byte) (34), 64 + 4);
                        continue;
                    case 4:
                        hitResult[0] = StringDecoderA.unmask("\u0492\u0489\u0450\u0486\u0484\u046c\u0488\u0467\u048d\u0491\u049d\u049a\u047e\u0496\u047e\u047d\u0474\u0478\u047b\u0474\u0486\u0461\u0493\u04a7\u0464\u049d\u0476\u0488\u0470\u0483\u048a\u047d",
                                (byte) (34), 67);
                        continue;
                }
            }
        } catch (Throwable thr) {
            // Any failure, checked ones included, is thrown again unchanged through rethrow
            // without being wrapped. During static initialisation the JVM then reports it as an
            // ExceptionInInitializerError.
            throw rethrow(thr);
        }
    }

    /**
     * Decrypts the encoded string in the given slot once and caches the result.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's key with 0x3a and the shared mask. A wrong key only shows up
        // later, when doFinal fails to remove the padding.
        long desKey = key ^ 0x3aL ^ 0x8bcdef3e4e5ab89cL;
        // The cache check comes first, so a repeat call for the same slot skips cipher setup
        // entirely. An index past the end of rules throws ArrayIndexOutOfBoundsException.
        if (rules[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and factory are built on each cache miss and never shared, so
                // concurrent misses do not interfere with each other. Two threads may still both
                // decrypt the same slot, and the last write wins.
                cipher = Cipher.getInstance(new String(new byte[] {(byte) (39 + 29), (byte) (37 + 32),
                        (byte) (49 + 34), (byte) (38 + 9), (byte) (66 + 1), (byte) (37 + 29), (byte) (53 + 14),
                        (byte) (4 + 43), 80, (byte) (67 + 8), (byte) (61 + 6), (byte) (50 + 33), 53, (byte) (43 + 37),
                        (byte) (82 + 15), (byte) (79 + 21), (byte) (35 + 65), (byte) (28 + 77), (byte) (48 + 62),
                        (byte) (27 + 76)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (56 + 12), (byte) (11 + 58), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing algorithm or provider becomes an unchecked exception with a fixed
                // message built by StringCipherE.
                throw new RuntimeException(StringCipherE.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u014f\u014e\u015e\u0163\u0153\u0159\u0153\u0122\u0162\u0157\u016a\u0126\u04be\u04b4\u04c0\u04c0\u0490\u04bb\u04b6\u04b2",
                        (byte) 45, 65));
            }
            // The key bytes are laid out the same big-endian way as in loadEncodedStrings: byte 0
            // holds the top eight bits of desKey.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Decoding runs in a fixed order: Base64 text to bytes, then decryption, then UTF-8. A
            // null slot makes the Base64 decoder throw; bad Base64 text throws
            // IllegalArgumentException; wrong padding throws BadPaddingException.
            rules[index] = new String(cipher.doFinal(Base64.getDecoder().decode(hitResult[index])), StandardCharsets.UTF_8);
        }
        return rules[index];
    }

    /**
     * Bootstrap method that links a call site to the static string lookup above.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by name, using a descriptor string from
            // MessageStrings.restore. asType adapts that handle to the type the caller asked for,
            // so the site's target has exactly the requested type.
            return new MutableCallSite(lookup.findStatic(CaptchaTemplate.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageStrings.restore("\u0523\u0545\u0547\u0527\u054b\u056a\u0562\u0578\u0564\u0533\u0571\u0567\u0575\u056f\u0538\u055d\u057f\u057e\u0576\u057c\u0576\u054b",
                            (byte) 63, 69), CaptchaTemplate.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message names the requested call-site name and type, with the original
            // exception kept as the cause.
            throw new RuntimeException(StringCipherG.reveal("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u04e8\u04e7\u04f7\u04fc\u04ec\u04f2\u04ec\u04bb\u04fb\u04f0\u0503\u04bf\u0857\u084d\u0859\u0859\u0829\u0854\u084f\u084b\u04d3",
                    (byte) 63, 68) + name + StringDecoderC.unscramble("\u0137", (byte) 63, 66)
                    + type.toString(), e);
        }
    }

    public boolean isStepped(String publicKeyB64) {
        // The argument is ignored. stepSize is initialised to 0, so this returns false.
        return stepSize != 0;
    }

    public boolean isWindowSet(int windowSize) {
        // The argument is ignored. windowLength is 0 after rotation, so this returns false.
        return windowLength != 0;
    }

    public int identityInt(int v) {
        return v;
    }

    public long identityLong(long v) {
        return v;
    }

    public byte[] identityBytes(byte[] v) {
        return v;
    }

    public double zeroDouble() {
        return 0.0d;
    }

    public int[] identityInts(int[] v) {
        return v;
    }

    public int[] newIntArray() {
        // baseCount is 0, so this returns a new empty int array. newLongArray above does the same
        // with loopStart.
        return new int[baseCount];
    }

    public String identityString(String v) {
        return v;
    }

    public boolean isSessionSet() {
        // sessionFlag is assigned Integer.reverse(0), which is 0, so this returns false.
        return sessionFlag != 0;
    }

    public CompoundTag getCompound() {
        return defaultBlocked;
    }

    public boolean isHolderSet() {
        return PluginHolder != 0;
    }

    public CaptchaTemplate createCaptcha(int count) {
        // The count argument is ignored. Each call makes a fresh StringCaptcha around the text
        // from the call site in cell 8.
        return new StringCaptcha(captchaSite(createIndex, createSeed ^ createSeedMask));
    }

    public CaptchaTemplate self() {
        return this;
    }

    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
        throw (T) thr;
    }

    /*
     * Each call site below is linked lazily through the bootstrap method c
     * and cached in its own cell of Linkage.cells.
     */
    private static String describeSite(int index, long key) {
        // The cell is read first, so after the first call no bootstrap is run. Linking happens on
        // demand the first time describe is used.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap with a lookup, a name string and siteType(). The returned
                // site's target must take (int, long) and return String, or Linkage.site throws.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so later calls throw the same error rather
                // than retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact types. The (String) cast together with the int
            // and long arguments must match siteType(), or WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions thrown by a, such as BadPaddingException, pass through unchanged and
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself and is shared by all eight site callers, so c
        // is looked up only once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaTemplate.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a matching LinkageError subtype, so get()
                // can throw them without a throws clause.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // If the lookup failed, get() throws the stored error here on each call.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This must match the parameter list of c exactly, or findStatic throws
        // NoSuchMethodException.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The common type of every call site: an int slot index and a long key in, a String out.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String failSite(int index, long key) {
        // Same pattern as describeSite, but cached in cell 2 and used by fail.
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

    private static String tagSite(int index, long key) {
        // Cell 3, used by getTag.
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

    private static String builderSite(int index, long key) {
        // Cell 4, used by buildString for its prefix.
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

    private static String suffixSite(int index, long key) {
        // Cell 5, used by getSuffix.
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

    private static String prefixSite(int index, long key) {
        // Cell 6, used by getPrefix.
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

    private static String failWithSite(int index, long key) {
        // Cell 7, used by failWith.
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

    private static String captchaSite(int index, long key) {
        // Cell 8, used by createCaptcha. It is the last index the nine-element array allows.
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

    /**
     * Holds one link result for a cell: either a value or a LinkageError, never both as passed in
     * by these callers.
     */
    private static final class Linkage {
        /**
         * Nine cells: cell 1 for the bootstrap handle, and cells 0 and 2 to 8 for call sites.
         * Atomic access lets threads link at the same time without locks.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a value only into an empty cell. If two threads race, the
            // loser's result is dropped and both go on with the winner read back from the cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each access, so one failure keeps failing the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and checks its result before it is cached.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType, so a site whose target type differs is
                // rejected here, before any caller's invokeExact can fail.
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
                // Requires at least two parameters with a Lookup first; otherwise it fails before
                // running the bootstrap.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Running the bootstrap result through an identity handle for the class in
                // arguments[2] casts it to that class, so a wrong type raises ClassCastException,
                // which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as it is, so the original error keeps its
            // type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError. Each check below then replaces it with a
            // closer match when the exception type fits.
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
            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself, so the chain always leads back to what went wrong.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings({"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
