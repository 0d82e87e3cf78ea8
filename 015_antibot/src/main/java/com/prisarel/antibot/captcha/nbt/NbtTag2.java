/*
 * Provides the abstract base for NBT tag values: the public tag type ids, shared empty list and
 * compound instances, and default accessors that return zeros, empty arrays or their argument, or
 * throw, while subclasses supply write and getPrefix. Several texts are kept as Base64 ciphertext,
 * which initStrings puts into encryptedStrings during class initialization. A public method such
 * as getSuffix passes a slot number and a long key to a linkStringN helper, whose call site c
 * binds to a static method of this class looked up by name; a has the matching (int, long) String
 * shape, decrypts that slot and caches the text in decryptedStrings. Linkage keeps each linked
 * call site, or the error linking raised, in an atomic array so later calls reuse it. The static
 * block's order matters: the string arrays are sized before initStrings runs, and the tag
 * constants and shared instances are set after it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderB3;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class NbtTag2 {

    /**
     * Length used by newByteArray; the static block sets it to 0, so each call returns a new empty
     * array.
     */
    private static int byteArrayLength;
    private static int rejectSetIndex;
    private static int listTypeId;
    private static long stringSKey;
    private static int intCount;
    private static int intArrayLength;
    private static int longArrayLength;
    /**
     * The public TAG constants are assigned only at the end of the static block, from the private
     * type id fields.
     */
    public static final int TAG_SHORT;
    public static final int TAG_INT_ARRAY;
    public static final NbtTag DEFAULT_TAG;
    private static int zFlag;
    public static final int TAG_BYTE;
    private static int messageForIndex;
    private static int emptyListType;
    private static int shortTypeId;
    public static final int TAG_LONG;
    public static final int TAG_DOUBLE;
    private static long buildKey;
    private static int endTypeId;
    private static int stringTypeId;
    private static int intArrayTypeId;
    private static int flagAb;
    private static int compoundTypeId;
    private static int longArrayTypeId;
    private static int encryptedStringsFlag;
    /**
     * Plain-text cache with one slot per string index 0 to 7; a fills a slot on its first request
     * and returns the cached text afterwards.
     */
    private static String[] decryptedStrings;
    private static int encryptedCount;
    private static int flagL;
    private static final ListTag emptyList;
    private static int cacheSize;
    private static int flagY;
    private static int newMessageIndex;
    private static long cipherSeed;
    private static int flagAa;
    private static int stringMIndex;
    private static long rejectPutKey;
    private static int activeFlag;
    private static long rejectSetKey;
    private static long messageForKeyXor;
    private static int longTypeId;
    private static int byteTypeId;
    public static final int TAG_FLOAT;
    private static long suffixKey;
    public static final int TAG_COMPOUND;
    private static int encodedCount;
    /**
     * Set to 0 here and never changed in this class, so hasDecryptedCache returns false.
     */
    private static int decryptedCacheFlag = Integer.reverse(0);
    private static int stringSIndex;
    private static long rejectSetKeyXor;
    public static final int TAG_END;
    private static int buildIndexMask;
    public static final int TAG_LIST;
    public static final int TAG_STRING;
    private static long stringMKey;
    private static int intTypeId;
    public static final int TAG_INT;
    private static int storedShort;
    private static final CompoundTag emptyCompound;
    private static long newMessageKey;
    public static final int TAG_BYTE_ARRAY;
    private static int suffixIndex;
    private static int byteArrayTypeId;
    private static int separatorChar;
    private static int suffixIndexMask;
    private static int rejectPutIndex;
    private static int cipherKeyFlag;
    private static int stringCountFlag;
    private static int doubleTypeId;
    private static int buildIndex;
    public static final int TAG_LONG_ARRAY;
    private static int builderCapacity;
    /**
     * Base64 ciphertexts written by initStrings; slot i is decoded and decrypted by a when index i
     * is requested.
     */
    private static String[] encryptedStrings;
    private static int stringSIndexMask;
    private static long rejectPutKeyXor;
    private static long messageForKey;
    private static int floatTypeId;

    static {
        // Every flag, count and length set from 0 in this block stays 0, because shifting,
        // rotating or reversing 0 yields 0.
        encryptedStringsFlag = (0 >>> 99 | 0 << -99) & ~0;
        cipherKeyFlag = 0 >>> 115 | 0 << ~115 + 1;
        // Java masks int shift counts to their low five bits, so 46 acts as 14 and -46 as 18:
        // 67108864 >>> 14 is 4096 and 67108864 << 18 overflows to 0, giving a capacity of 4096.
        builderCapacity = (67108864 >>> 46 | 67108864 << -46) & ~0;
        buildIndex = 0 >>> 42 | 0 << -42;
        // Integer.reverse(-1) is -1, so this mask keeps every bit and buildIndex & buildIndexMask
        // is just buildIndex, which is 0.
        buildIndexMask = Integer.reverse(-1);
        buildKey = Long.reverse(-8541059533982544260L);
        separatorChar = (5242880 >>> 243 | 5242880 << -243) & ~0;
        // Integer.reverse moves bit 31 to bit 0, so suffixIndex is 1; in the same way
        // reverse(1073741824) gives 2 for stringMIndex and reverse(-1073741824) gives 3 for
        // stringSIndex.
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixIndexMask = (-1 >>> 203 | -1 << -203) & ~0;
        suffixKey = Long.reverse(-8541059533982544260L);
        flagL = (0 >>> 192 | 0 << ~192 + 1) & ~0;
        stringMIndex = Integer.reverse(1073741824);
        stringMKey = Long.reverse(-8541059533982544260L);
        stringCountFlag = Integer.reverse(0);
        encodedCount = 0 >>> 202 | 0 << ~202 + 1;
        storedShort = 0 >>> 83 | 0 << ~83 + 1;
        intCount = (0 >>> 237 | 0 << ~237 + 1) & ~0;
        stringSIndex = Integer.reverse(-1073741824);
        stringSIndexMask = -1 >>> 34 | -1 << ~34 + 1;
        stringSKey = Long.reverse(-8541059533982544260L);
        byteArrayLength = Integer.reverse(0);
        intArrayLength = (0 >>> 32 | 0 << -32) & ~0;
        longArrayLength = Integer.reverse(0);
        flagY = Integer.reverse(0);
        zFlag = Integer.reverse(0);
        flagAa = (0 >>> 214 | 0 << -214) & ~0;
        flagAb = (0 >>> 247 | 0 << -247) & ~0;
        activeFlag = Integer.reverse(0);
        // The eight string indices come out as 0 for build, 1 for suffix, 2 for M, 3 for S, 4 for
        // messageFor, 5 for rejectPut, 6 for rejectSet and 7 for newMessage; here 134217728 >>> 25
        // is 4 and the << 7 half overflows to 0.
        messageForIndex = (134217728 >>> 25 | 134217728 << ~25 + 1) & ~0;
        messageForKey = Long.reverse(1258773255175655036L);
        messageForKeyXor = Long.reverse(-7493989779944505344L);
        rejectPutIndex = (655360 >>> 113 | 655360 << ~113 + 1) & ~0;
        rejectPutKey = Long.reverse(1258773255175655036L);
        rejectPutKeyXor = Long.reverse(-7493989779944505344L);
        rejectSetIndex = Integer.reverse(1610612736);
        rejectSetKey = Long.reverse(1258773255175655036L);
        rejectSetKeyXor = Long.reverse(-7493989779944505344L);
        newMessageIndex = Integer.reverse(-536870912);
        newMessageKey = Long.reverse(-8541059533982544260L);
        // reverse(268435456) is 8, and 2097152 >>> 18 is also 8 with the left half overflowing, so
        // both string arrays hold exactly the indices 0 to 7.
        cacheSize = Integer.reverse(268435456);
        encryptedCount = (2097152 >>> 178 | 2097152 << -178) & ~0;
        // Here 79 masks to 15 and -79 to 17, so 98304 >>> 15 is 3 and the left half overflows; the
        // ids come out as end 0, byte 1, short 2, int 3, long 4, float 5, double 6, byte array 7,
        // string 8, list 9, compound 10, int array 11 and long array 12.
        intTypeId = 98304 >>> 79 | 98304 << -79;
        longTypeId = Integer.reverse(536870912);
        shortTypeId = Integer.reverse(1073741824);
        // ~96 + 1 is -96, and both 96 and -96 mask to a shift of 0, so the value stays 7.
        byteArrayTypeId = (7 >>> 96 | 7 << ~96 + 1) & ~0;
        doubleTypeId = 1536 >>> 8 | 1536 << -8;
        longArrayTypeId = 96 >>> 99 | 96 << -99;
        listTypeId = Integer.reverse(-1879048192);
        endTypeId = Integer.reverse(0);
        intArrayTypeId = Integer.reverse(-805306368);
        compoundTypeId = Integer.reverse(1342177280);
        byteTypeId = Integer.reverse(Integer.MIN_VALUE);
        // Here 62 masks to 30 and -62 to 2, so 0x40000001 >>> 30 is 1 and 0x40000001 << 2 is 4,
        // and OR gives 5.
        floatTypeId = 1073741825 >>> 62 | 1073741825 << ~62 + 1;
        stringTypeId = 1024 >>> 231 | 1024 << -231;
        emptyListType = 0 >>> 241 | 0 << -241;
        // Both arrays must exist before initStrings writes into encryptedStrings; if they did not,
        // the write would throw and class initialization would fail.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        TAG_INT = intTypeId;
        TAG_LONG = longTypeId;
        TAG_SHORT = shortTypeId;
        TAG_BYTE_ARRAY = byteArrayTypeId;
        TAG_DOUBLE = doubleTypeId;
        TAG_LONG_ARRAY = longArrayTypeId;
        TAG_LIST = listTypeId;
        TAG_END = endTypeId;
        TAG_INT_ARRAY = intArrayTypeId;
        TAG_COMPOUND = compoundTypeId;
        TAG_BYTE = byteTypeId;
        TAG_FLOAT = floatTypeId;
        TAG_STRING = stringTypeId;
        // One shared empty list, with element type 0 from emptyListType, and one shared compound;
        // asListTag and asCompound return these same instances on every call.
        emptyList = new ListTag(emptyListType, Collections.emptyList());
        emptyCompound = new CompoundTag();
        DEFAULT_TAG = new DefaultTag();
    }

    /**
     * zFlag is fixed at 0, so this returns false unless a subclass overrides it.
     */
    public boolean isZFlag() {
        return zFlag != 0;
    }


    public NbtTag2 asSelf() {
        return this;
    }

    public float identityFloat(float value) {
        return value;
    }

    /**
     * Appends the content, then prefix, suffix and a line feed through appendPrefixSuffix;
     * buildString relies on this to finish its text.
     */
    public void appendTo(StringBuilder builder, String content) {
        builder.append(content);
        appendPrefixSuffix(builder);
    }


    public boolean hasDecryptedCache() {
        return decryptedCacheFlag != 0;
    }

    public int identityInt(int value) {
        return value;
    }

    /**
     * storedShort is 0, so a subclass that does not override this reports 0.
     */
    public short shortValue() {
        return (short) storedShort;
    }

    public CompoundTag asCompound() {
        return emptyCompound;
    }

    private static void initStrings() {
        try {
            // The seed is kept in a static field and XORed with a constant; the resulting 64 bits
            // are the key material for the cipher set up below.
            cipherSeed = 4500083306941914760L;
            long salt = cipherSeed ^ 0x8289529f23a6065fL;
            // The transformation and key factory names are given as UTF-8 byte arrays, and the
            // same arrays appear in a.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (45 + 23), 69, 83, (byte) (28 + 19),
                    (byte) (19 + 48), (byte) (24 + 42), (byte) (14 + 53), (byte) (11 + 36), (byte) (44 + 36),
                    (byte) (54 + 21), (byte) (31 + 36), (byte) (50 + 33), (byte) (5 + 48), (byte) (14 + 66),
                    (byte) (36 + 61), (byte) (72 + 28), (byte) (18 + 82), (byte) (13 + 92), (byte) (87 + 23),
                    (byte) (47 + 56)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (21 + 62)},
                    StandardCharsets.UTF_8));
            // The key is the eight bytes of salt from most to least significant, since byte i is
            // (salt << 8i) >>> 56; for example, 0x0102030405060708 would give 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (((salt << (i * 8)) >>> 56));
            }
            // DESKeySpec takes its key from the first eight bytes of the array, which is exactly
            // the array built above.
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            // An IV of eight zero bytes; a builds the same IV, so the two must stay in step.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With blockCount at 1, the loop visits block 0 only, and that case fills slots 0 to 7
            // of encryptedStrings.
            int blockCount = 1;
            for (int block = 0; block < blockCount; block++) {
                switch (block) {
                    case 0:
                        // Each helper turns its literal into the Base64 text that a later decodes;
                        // the byte and int arguments are passed to the helper unchanged.
                        encryptedStrings[0] = StringDecoder4.reveal("\u04fc\u0516\u0512\u0522\u0507\u054b\u0522\u0542\u054c\u0544\u052f\u0514",
                                (byte) 16, 69);
                        encryptedStrings[1] = StringCipherF.unmask("\u04fc\u0516\u0512\u0522\u0507\u054b\u0522\u0542\u054c\u0544\u052f\u0514",
                                (byte) 16, 70);
                        encryptedStrings[2] = StringDecoderC.reveal("\u04fc\u0516\u0512\u0522\u0507\u054b\u0522\u0542\u054c\u0544\u052f\u0514",
                                (byte) 16, 69);
                        encryptedStrings[3] = StringDecoderB.unscramble("\u0415\u042f\u042b\u043b\u0420\u0464\u043b\u045b\u0465\u045d\u0448\u042d",
                                (byte) 16, 67);
                        encryptedStrings[4] = StringDecoder1.unmask("\u052e\u0523\u0530\u0549\u0503\u04fc\u0517\u0525\u0504\u054d\u053c\u0520\u0545\u050f\u051e\u0521\u052b\u0524\u054a\u0546\u0550\u0525\u0525\u054b\u0549\u055c\u0531\u0549\u052e\u051e\u052f\u052e\u051f\u0550\u0543\u0522\u0555\u0528\u0548\u054c\u0559\u0529\u055b\u0551\u0563\u052b\u053e\u0530\u052d\u055e\u0552\u0548\u0558\u0575\u0543\u0568\u057b\u0555\u0572\u0551\u055e\u057d\u0571\u0575",
                                (byte) 16, 70);
                        encryptedStrings[5] = ErrorStrings.reveal("\u052e\u0523\u0530\u0549\u0503\u04fc\u0517\u0525\u0504\u054d\u053b\u0548\u0507\u0544\u0551\u0522\u0510\u0534\u0546\u0527\u050b\u052f\u050d\u0539\u051b\u0556\u051a\u0552\u055f\u052c\u0540\u053a\u0536\u055f\u053b\u0546\u0558\u0546\u0558\u0560\u0568\u056c\u0540\u052c\u0540\u0553\u052a\u0531\u0534\u052f\u0570\u0555\u0537\u0542\u053f\u0540",
                                (byte) 16, 69);
                        encryptedStrings[6] = StringDecoderI.decode("\u0101\u00f6\u0103\u011c\u00d6\u00cf\u00ea\u00f8\u00d7\u0120\u010e\u011b\u00da\u0117\u0124\u00f5\u00e3\u0107\u0119\u00fa\u00de\u0102\u00e0\u010c\u00ee\u0129\u00ed\u0125\u0132\u00ff\u0113\u010d\u0108\u0115\u0114\u013a\u0104\u010e\u013e\u00ff\u0121\u010a\u011b\u0130\u0121\u0142\u0113\u0100\u0102\u0106\u0144\u0143\u0139\u0115\u0112\u0113",
                                (byte) 16, 65);
                        encryptedStrings[7] = StringDecoderC2.decrypt("\u0101\u00f6\u0103\u011c\u00d6\u00cf\u00ea\u00f8\u00d7\u0120\u010c\u010c\u0115\u0110\u010f\u0107\u0109\u011e\u0105\u0124\u011b\u00e5\u0127\u010c\u00ee\u0131\u0103\u0100\u0105\u012a\u0129\u0105\u012e\u010c\u012c\u00fa\u0130\u00f8\u0111\u0130\u0136\u0138\u00f9\u0107",
                                (byte) 16, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB2.decode("\u00f8\u00ed\u00f3\u0118\u00f6\u00f9\u00f5\u00d7\u011e\u011a\u00fe\u00e7",
                                (byte) 16, 65);
                        encryptedStrings[1] = StringDecoder1.decode("\u00eb\u010f\u0103\u00e3\u0106\u00f3\u0110\u00e9\u011e\u010d\u00ea\u00e7",
                                (byte) 16, 65);
                        encryptedStrings[2] = ErrorStrings.decode("\u00ee\u00d2\u0103\u00d3\u00fb\u0117\u010e\u00d6\u0100\u0114\u010c\u00e7",
                                (byte) 16, 65);
                        encryptedStrings[3] = StringDecoderH.decode("\u010c\u00f5\u0108\u00f9\u0117\u00f6\u011c\u00f1\u00e9\u010e\u00e1\u00e7",
                                (byte) 16, 65);
                        encryptedStrings[4] = DescriptorStrings.deobfuscate("\u0447\u043c\u0449\u0462\u041c\u0415\u0430\u043e\u041d\u0466\u0455\u0439\u045e\u0428\u0437\u043a\u0444\u043d\u0463\u045f\u0469\u043e\u043e\u0464\u0462\u0475\u044a\u0462\u0447\u0437\u0448\u0447\u0438\u0469\u045c\u043b\u046e\u0441\u0461\u0465\u0472\u0442\u0474\u046a\u047c\u0444\u0457\u0449\u0446\u0477\u046b\u0461\u0471\u0482\u045c\u044e\u047e\u048f\u0469\u0471\u048a\u0484\u048b\u0495",
                                (byte) 16, 68);
                        encryptedStrings[5] = StringDecoderF.unscramble("\u0447\u043c\u0449\u0462\u041c\u0415\u0430\u043e\u041d\u0466\u0454\u0461\u0420\u045d\u046a\u043b\u0429\u044d\u045f\u0440\u0424\u0448\u0426\u0452\u0434\u046f\u0433\u046b\u0478\u0445\u0459\u0453\u044f\u0478\u0454\u045f\u0471\u045f\u0471\u0479\u0481\u0485\u0458\u0468\u0453\u0447\u0455\u044d\u0476\u047d\u046b\u046d\u045f\u045b\u0458\u0459",
                                (byte) 16, 67);
                        encryptedStrings[6] = StringDecoderB3.decrypt("\u0101\u00f6\u0103\u011c\u00d6\u00cf\u00ea\u00f8\u00d7\u0120\u010e\u011b\u00da\u0117\u0124\u00f5\u00e3\u0107\u0119\u00fa\u00de\u0102\u00e0\u010c\u00ee\u0129\u00ed\u0125\u0132\u00ff\u0113\u010d\u0108\u0115\u0114\u013a\u0104\u010e\u013e\u00ff\u0121\u010a\u011d\u013d\u00f6\u0141\u0114\u013c\u0114\u0100\u0100\u013e\u0104\u014b\u0112\u0113",
                                (byte) 16, 66);
                        encryptedStrings[7] = StringDecoderL.unscramble("\u0447\u043c\u0449\u0462\u041c\u0415\u0430\u043e\u041d\u0466\u0452\u0452\u045b\u0456\u0455\u044d\u044f\u0464\u044b\u046a\u0461\u042b\u046d\u0452\u0434\u0477\u0449\u0446\u044b\u0470\u046f\u044b\u043e\u043d\u0468\u0458\u0471\u0442\u0464\u0441\u047b\u0444\u0460\u044d",
                                (byte) 16, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherErrorFactory.deobfuscate("\u0431\u0447\u0459\u0420\u042d\u0461\u0456\u0465\u0421\u041f\u0442\u0456\u043a\u0426\u045e\u0457\u0428\u042b\u0447\u0464\u044f\u0471\u0438\u0439",
                                (byte) 16, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder1.decode("\u0117\u0114\u00e9\u00e5\u010b\u00cf\u00eb\u011d\u00e0\u00ed\u011e\u011d\u00db\u0104\u00dc\u00f1\u011c\u0119\u0113\u0103\u011f\u00f9\u00e9\u00ec\u00ff\u00ef\u012a\u0111\u0105\u010a\u00f1\u0128",
                                (byte) 16, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any failure, checked or not, leave unwrapped; during class
            // initialization a non-Error failure reaches the caller as an
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public String decodeStringS() {
        // Asks for slot 3 with stringSKey, which links through cell 0 on first use and reuses that
        // call site after that.
        return linkString0(stringSIndex & stringSIndexMask, stringSKey);
    }

    public double identityDouble(double value) {
        return value;
    }

    public String identityString(String text) {
        return text;
    }

    public int passInt(int value) {
        return value;
    }

    // Bootstrap of the string call sites; binds them to the method "a" of this class.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // findStatic resolves the target by name and by a descriptor decoded at run time, and
        // asType adapts it to the requested site type, which is (int, long) String from linkType.
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.deobfuscate("\u04a0\u04c2\u04c4\u04a4\u04c8\u04e7\u04df\u04f5\u04e1\u04b0\u04ee\u04e4\u04f2\u04ec\u04b5\u04da\u04fc\u04fb\u04f3\u04f9\u04f3\u04c8",
                    (byte) 65, 68), NbtTag2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup, descriptor or type-adaptation failure is reported with the requested name
            // and type appended to the message.
            throw new RuntimeException(StringDecoderK.decrypt("\u0164\u0171\u0170\u0133\u0173\u016f\u016a\u0173\u017e\u016d\u013a\u016d\u017b\u0182\u0178\u0172\u0180\u0186\u0142\u0177\u0176\u0186\u018b\u017b\u0181\u017b\u014a\u018a\u017f\u0192\u014e\u04e6\u04dc\u04e8\u04e8\u04b8\u04e3\u04de\u04da\u0162",
                    (byte) 65, 66) + name + ErrorMessages.decode("\u013b", (byte) 65, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Builds a new array on every call, of length 0 because byteArrayLength is 0.
     */
    public byte[] newByteArray() {
        return new byte[byteArrayLength];
    }

    public int[] identityIntArray(int[] values) {
        return values;
    }

    public String decodeStringM() {
        // Slot 2 with stringMKey, linked through cell 2.
        return linkString1(stringMIndex, stringMKey);
    }


    public short identityShort(short value) {
        return value;
    }

    public float zeroFloat() {
        return 0.0F;
    }

    public NbtTag2 newMessage(int index) {
        // Slot 7 with newMessageKey, linked through cell 3; a new CaptchaMessage is made on each
        // call while the decrypted text is cached by a.
        return new CaptchaMessage(linkString2(newMessageIndex, newMessageKey));
    }

    /**
     * Protected, so only subclasses create instances.
     */
    protected NbtTag2() {}

    public boolean isActiveAt(int index) {
        return activeFlag != 0;
    }

    public String buildString() {
        // The builder starts with a capacity of 4096, receives the slot 0 text, and appendTo adds
        // prefix, suffix and a line feed after it.
        StringBuilder builder = new StringBuilder(builderCapacity);
        appendTo(builder, linkString3(buildIndex & buildIndexMask, buildKey));
        return builder.toString();
    }

    public String getSuffix() {
        // Slot 1, linked through cell 5; suffixIndexMask is -1, so the masking keeps the index at
        // 1.
        return linkString4(suffixIndex & suffixIndexMask, suffixKey);
    }

    /**
     * Each concrete tag serializes itself to the stream here; the base class gives no default.
     */
    public abstract void write(DataOutputStream stream) throws IOException;

    public void rejectSet(int index, NbtTag value) {
        // Always throws an Error whose message is slot 6, with the key rejectSetKey ^
        // rejectSetKeyXor; a subclass has to override this to accept values.
        throw new Error(linkString5(rejectSetIndex, rejectSetKey ^ rejectSetKeyXor));
    }

    public void appendPrefixSuffix(StringBuilder builder) {
        // separatorChar is 5242880 >>> 19 = 10, a line feed, so every call ends the builder with a
        // new line after the prefix and suffix.
        builder.append(getPrefix()).append(getSuffix()).append((char) separatorChar);
    }

    public boolean isFlagL() {
        return flagL != 0;
    }

    public boolean isFlagAb(int index) {
        return flagAb != 0;
    }

    public NbtTag2 newMessageFor(String key) {
        // Slot 4, with the key messageForKey ^ messageForKeyXor, linked through cell 7.
        return new CaptchaMessage(linkString6(messageForIndex, messageForKey ^ messageForKeyXor));
    }

    public void rejectPut(String key, NbtTag2 value) {
        // Always throws an Error whose message is slot 5, with the key rejectPutKey ^
        // rejectPutKeyXor, linked through cell 8.
        throw new Error(linkString7(rejectPutIndex, rejectPutKey ^ rejectPutKeyXor));
    }

    public long zeroLong() {
        return 0L;
    }

    public boolean hasEncryptedStrings(String key) {
        return encryptedStringsFlag != 0;
    }

    public int[] newIntArray() {
        return new int[intArrayLength];
    }

    public byte[] identityBytes(byte[] bytes) {
        return bytes;
    }

    // Decrypts and caches the string at the given index; looked up by name from c.
    private static String a(int block, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long, XORed with 0x19 and with the constant used in initStrings, gives the
        // key material; a different long gives a different key, so doFinal fails or returns other
        // bytes.
        long keySeed = salt ^ 0x19L ^ 0x8289529f23a6065fL;
        // A cache hit returns before any cipher work; block has to be 0 to 7, or the array access
        // throws.
        if (decryptedStrings[block] != null) return decryptedStrings[block];
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            // A new Cipher and key factory are made on every cache miss, so no cipher state
            // carries over between calls.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (7 + 62), (byte) (33 + 50),
                    (byte) (17 + 30), (byte) (8 + 59), 66, (byte) (8 + 59), (byte) (19 + 28), (byte) (18 + 62),
                    (byte) (16 + 59), 67, (byte) (75 + 8), (byte) (42 + 11), (byte) (25 + 55), (byte) (30 + 67),
                    (byte) (10 + 90), (byte) (42 + 58), (byte) (41 + 64), (byte) (96 + 14), (byte) (86 + 17)},
                    StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, (byte) (11 + 72)},
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A checked lookup failure for the algorithm names becomes an unchecked
            // RuntimeException.
            throw new RuntimeException(ErrorStrings.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0125\u0124\u0134\u0139\u0129\u012f\u0129\u00f8\u0138\u012d\u0140\u00fc\u0494\u048a\u0496\u0496\u0466\u0491\u048c\u0488",
                    (byte) 24, 65));
        }

        // The eight key bytes are split out most significant first, in the same way as in
        // initStrings.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keySeed >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (((keySeed << (i * 8)) >>> 56));
        }
        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = factory.generateSecret(desKeySpec);
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        // Base64-decodes the stored text, decrypts it, reads the result as UTF-8 and caches it;
        // two threads that miss at once both decrypt the same input and store equal strings.
        return (decryptedStrings[block] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[block])), StandardCharsets.UTF_8));
    }

    public boolean isFlagAa(int index) {
        return flagAa != 0;
    }

    public int getIntCount() {
        // Always 0 here, because intCount is never changed after the static block.
        return intCount;
    }

    public int getEncodedCount() {
        return encodedCount;
    }

    public boolean isFlagY() {
        return flagY != 0;
    }

    public ListTag asListTag() {
        return emptyList;
    }

    @Override
    public String toString() {
        // Joins prefix and suffix but, unlike appendPrefixSuffix, adds no line feed.
        return getPrefix() + getSuffix();
    }

    public long[] identityLongArray(long[] values) {
        return values;
    }


    /**
     * Subclasses supply the text that toString and appendPrefixSuffix place before the suffix.
     */
    public abstract String getPrefix();

    public double zeroDouble() {
        return 0.0;
    }

    public long[] newLongArray() {
        // Builds a new array of length 0 on each call.
        return new long[longArrayLength];
    }

    public boolean hasStringCount() {
        return stringCountFlag != 0;
    }

    public boolean identityBoolean(boolean value) {
        return value;
    }

    public long identityLong(long value) {
        return value;
    }

    public boolean isCipherKeySet(String key) {
        return cipherKeyFlag != 0;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, yet
        // the cast is erased and the original throwable, even a checked one, is thrown unchanged;
        // the return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String linkString0(int arg0, long arg1) {
        // Cell 0 holds this helper's call site; two threads racing here may both build one, but
        // keep installs only the first.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives a lookup, a fixed name and linkType, and site checks that
                // it returns a CallSite of exactly that type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                // A linking failure is cached as well, so later calls rethrow the same error
                // without trying to link again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) String exactly, which is why
            // the result is cast to String and the arguments are the primitive int and long.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            // Exceptions from the target, including a's checked crypto exceptions, are passed on
            // unwrapped.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c and is shared by all eight linkString helpers, so c is
        // looked up at most once.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(NbtTag2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure becomes the matching LinkageError through failure and is
                // cached in the same way as any other linking error.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // This matches c's signature, (Lookup, String, MethodType) Object, which findStatic needs
        // for an exact match.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType linkType() {
        // The type each call site is checked against in Linkage.site and invoked with in the
        // helpers.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String linkString1(int arg0, long arg1) {
        // Same scheme as linkString0 but on cell 2; helpers 1 to 7 use cells 2 to 8, since cell 1
        // belongs to the bootstrap handle.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString2(int arg0, long arg1) {
        // Cell 3, reached from newMessage with slot 7.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString3(int arg0, long arg1) {
        // Cell 4, reached from buildString with slot 0.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString4(int arg0, long arg1) {
        // Cell 5, reached from getSuffix with slot 1.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString5(int arg0, long arg1) {
        // Cell 6, reached from rejectSet with slot 6.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString6(int arg0, long arg1) {
        // Cell 7, reached from newMessageFor with slot 4.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString7(int arg0, long arg1) {
        // Cell 8, reached from rejectPut with slot 5.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, so each cell is
     * resolved once; cells 0 and 2 to 8 hold call sites and cell 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the new entry only if the cell is empty, so every thread gets
            // back whichever entry was stored first, and a losing thread's value is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again, as the same instance, on every later access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and type in the order c takes them.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // A target whose type differs from args[2] gets a WrongMethodTypeException, and a
                // result that is not a CallSite gets a ClassCastException; both are then wrapped
                // below.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors, including LinkageErrors, pass through untouched, while any other
                // throwable becomes a BootstrapMethodError, which is itself a LinkageError that
                // the helpers catch and cache.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap that takes a Lookup first and at least two parameters,
                // and otherwise fails at once.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invokes the bootstrap and passes its result through an identity handle for the
                // class in args[2], which checks and converts the value to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is; otherwise the last
            // matching test below picks the subtype, with IncompatibleClassChangeError when none
            // matches.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The same unchecked rethrow as NbtTag2.rethrow, used to pass on a call site target's
            // exceptions unchanged.
            throw (T) e;
        }
    }
}
