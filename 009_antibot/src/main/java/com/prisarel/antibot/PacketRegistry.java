package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Maps packet ids to factories and packet classes back to ids, in both directions. Its message
 * texts are not stored as literals: each one is produced through a lazily linked call site that
 * ends in a, which decrypts and caches it.
 */
public class PacketRegistry {

    private final Map<Integer, Supplier<? extends BotEvent>> factories = new HashMap<>();
    private final Map<Class<?>, Integer> idsByClass = new HashMap<>();

    final <T extends BotEvent> void registerPacket(int id, Supplier<T> supplier, Class<T> packetClass) {
        // put runs before the check. So after this exception the new supplier has already replaced
        // the old one under id, and idsByClass has not been touched.
        if (this.factories.put(id, supplier) != null) {
            throw new IllegalArgumentException(linkDuplicateId(duplicateIdInt, duplicateIdKeyA ^ duplicateIdKeyB) + id + linkIdSuffix(idSuffixInt, idSuffixKeyA ^ idSuffixKeyB));
        }
        // Reached only once the id was new. If the class is a duplicate, factories keeps the new
        // id and idsByClass now maps the class to it before the exception is thrown.
        if (this.idsByClass.put(packetClass, id) != null) {
            throw new IllegalArgumentException(linkDuplicateType(duplicateTypeInt, duplicateTypeKeyA ^ duplicateTypeKeyB) + packetClass + linkTypeSuffix(typeSuffixInt, typeSuffixKeyA ^ typeSuffixKeyB));
        }
    }

    /**
     * Looks up the exact class key, so a subclass of a registered type is not found and throws
     * BadPacketException.
     */
    public int idOf(Class<? extends BotEvent> type) {
        Integer integer = this.idsByClass.get(type);
        if (integer == null) {
            throw new BadPacketException(linkErrorPrefix(errorPrefixInt, errorPrefixKey) + type + linkErrorSuffix(errorSuffixInt, errorSuffixKeyA ^ errorSuffixKeyB));
        }
        return integer;
    }

    /**
     * An unknown id, negative ones included, throws BadPacketException rather than returning null.
     * Otherwise the result is whatever the registered supplier returns on this call.
     */
    public BotEvent createPacket(int id) {
        Supplier supplier = this.factories.get(id);
        if (supplier == null) {
            throw new BadPacketException(linkLookupFailPrefix(lookupInt & lookupMask, lookupLong) + id + linkLookupFailSuffix(lookupFailInt, lookupFailKeyA ^ lookupFailKeyB));
        }
        return (BotEvent) supplier.get();
    }

    @Override
    public String toString() {
        return debugMode ?
                linkDebugText(debugTextInt, debugTextLong) :
                linkFallbackText(fallbackInt & fallbackMask, fallbackLong);
    }

    private final boolean debugMode;

    PacketRegistry(boolean debugMode) {
        this.debugMode = debugMode;
    }

    private static long lookupLong;
    private static long lookupFailKeyA;
    private static long lookupFailKeyB;
    private static int lookupFailInt;
    private static long errorPrefixKey;
    private static long errorSuffixKeyB;
    private static int errorSuffixInt;
    private static long duplicateIdKeyA;
    private static int duplicateIdInt;
    private static long idSuffixKeyB;
    private static int errorPrefixInt;
    private static long errorSuffixKeyA;
    private static long duplicateIdKeyB;
    private static int idSuffixInt;
    private static long idSuffixKeyA;
    private static long duplicateTypeKeyB;
    private static int duplicateTypeInt;
    private static long duplicateTypeKeyA;
    private static long typeSuffixKeyB;
    private static int typeSuffixInt;
    private static long typeSuffixKeyA;
    private static int debugTextInt;
    private static long debugTextLong;
    private static int fallbackInt;
    private static int fallbackMask;
    private static long fallbackLong;
    /**
     * x >>> n | x << -n is a rotate right by n mod 32. With x = 0 it is 0. Integer.reverse(-1) is
     * -1, so "& lookupMask" in createPacket leaves the value unchanged.
     */
    private static int lookupInt = 0 >>> 16 | 0 << -16;
    private static int lookupMask = Integer.reverse(-1);
    private static int decryptedCount;
    private static int encryptedCount;
    private static long cipherKey;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    static {
        // These fields are set before populateEncryptedStrings runs, and the link methods read
        // them when an instance builds a message. The ...KeyA ^ ...KeyB pairs are combined at the
        // call, and a mixes in further constants.
        lookupLong = Long.reverse(5391053732512206072L);
        lookupFailInt = Integer.reverse(Integer.MIN_VALUE);
        lookupFailKeyA = Long.reverse(-3976433492418425608L);
        lookupFailKeyB = Long.reverse(-9079256848778919936L);
        errorPrefixInt = Integer.reverse(1073741824);
        errorPrefixKey = Long.reverse(5391053732512206072L);
        // Same rotate form: 174 mod 32 = 14, and 49152 = 3 << 14, so this yields 3. "& ~0" changes
        // nothing. The int values reach a as the cache index, so each must stay within 0 to 9.
        errorSuffixInt = (49152 >>> 174 | 49152 << ~174 + 1) & ~0;
        errorSuffixKeyA = Long.reverse(-3976433492418425608L);
        errorSuffixKeyB = Long.reverse(-9079256848778919936L);
        duplicateIdInt = Integer.reverse(536870912);
        duplicateIdKeyA = Long.reverse(-3976433492418425608L);
        duplicateIdKeyB = Long.reverse(-9079256848778919936L);
        idSuffixInt = Integer.reverse(-1610612736);
        idSuffixKeyA = Long.reverse(-3976433492418425608L);
        idSuffixKeyB = Long.reverse(-9079256848778919936L);
        duplicateTypeInt = 384 >>> 166 | 384 << ~166 + 1;
        duplicateTypeKeyA = Long.reverse(-3976433492418425608L);
        duplicateTypeKeyB = Long.reverse(-9079256848778919936L);
        typeSuffixInt = (57344 >>> 173 | 57344 << -173) & ~0;
        typeSuffixKeyA = Long.reverse(-3976433492418425608L);
        typeSuffixKeyB = Long.reverse(-9079256848778919936L);
        debugTextInt = 4194304 >>> 83 | 4194304 << -83;
        debugTextLong = Long.reverse(5391053732512206072L);
        fallbackInt = Integer.reverse(-1879048192);
        fallbackMask = Integer.reverse(-1);
        fallbackLong = Long.reverse(5391053732512206072L);
        // Integer.reverse(1342177280) = 10, one slot per string index 0 to 9. Both arrays must be
        // allocated before populateEncryptedStrings writes into encryptedStrings.
        decryptedCount = Integer.reverse(1342177280);
        encryptedCount = Integer.reverse(1342177280);
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        populateEncryptedStrings();
    }

    /**
     * Fills encryptedStrings with the encoded texts that a later decodes. Any failure here escapes
     * the static initializer, so the JVM reports it as ExceptionInInitializerError and the class
     * becomes unusable.
     */
    private static void populateEncryptedStrings() {
        try
        {cipherKey = 2247567524784442131L;
        long keyValue = cipherKey ^ 0xf79588ca0e6b9927L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{
                (byte) (31 + 37), (byte) 'E', (byte) (69 + 14), (byte) (17 + 30), (byte) (53 + 14), (byte) 'B', (byte) (46 + 21), (byte) (29 + 18), (byte) (58 + 22), (byte) (72 + 3), (byte) (58 + 9), (byte) (58 + 25), (byte) (34 + 19), (byte) (29 + 51), (byte) (13 + 84),
                (byte) (60 + 40), (byte) (21 + 79), (byte) (4 + 101), (byte) (63 + 47), (byte) (69 + 34)
        }, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(
                new byte[]{(byte) (51 + 17), (byte) 'E', (byte) 'S'},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyValue >>> 56);
        // Unpacks the long big-endian: byte j is bits (63 - 8j) down to (56 - 8j). For example,
        // 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
        for (int shift = 1; shift < 8; shift++) {
            keyBytes[shift] = (byte) (keyValue << shift * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for (int block = 0,
                total = 1; block < total; block++) {
            switch (block) {
                case 1:
                    encryptedStrings[0] = TextDecoder.reveal("\u0573\u054c\u0539\u0548\u057a\u0539\u0569\u0578\u054c\u0581\u0572\u0573\u0538\u0555\u0560\u055f\u058b\u0547\u0556\u0555\u056f\u0560\u057f\u055b\u0551\u0564\u056c\u0584\u058c\u0552\u0564\u0557", (byte) 69, 69);
                    encryptedStrings[1] = Cipher13.decipher("\u04d3\u04f7\u04b9\u04d9\u04be\u04bc\u04d4\u04cc\u04f1\u04d1\u04de\u04f5\u0509\u04fe\u04fa\u04d4\u04eb\u04f9\u04fd\u050d\u04d1\u0503\u04cd\u04dc\u0503\u0502\u0516\u04e7\u0517\u04d8\u0511\u051d", (byte) 69, 67);
                    encryptedStrings[2] = StringDecoderB.reveal("\u0552\u054a\u0572\u0574\u0547\u0531\u0558\u0560\u057d\u0552\u0579\u0581\u0555\u0550\u0557\u0587\u0573\u0569\u0547\u0577\u058b\u0589\u0563\u058e\u0570\u0591\u0570\u0582\u0577\u058d\u0575\u0553", (byte) 69, 69);
                    encryptedStrings[3] = Cipher11.decode("\u0158\u017c\u013e\u015e\u0143\u0141\u0159\u0151\u0176\u0156\u0163\u017a\u018e\u0183\u017f\u0159\u0170\u017e\u0182\u0192\u0156\u018b\u0189\u0158\u016a\u0156\u017a\u019e\u016f\u0158\u01a1\u015f", (byte) 69, 66);
                    encryptedStrings[4] = Cipher11.decode("\u017b\u0154\u0141\u0150\u0182\u0141\u0171\u0180\u0154\u0189\u017c\u0169\u0158\u0166\u0158\u0147\u0166\u018e\u0185\u0161\u015f\u018a\u018c\u0165\u0182\u0172\u0172\u016e\u016c\u0180\u018f\u019f", (byte) 69, 66);
                    encryptedStrings[5] = Cipher24.reveal("\u0565\u0574\u0576\u0550\u0559\u055c\u0571\u057c\u0541\u0573\u0543\u0583\u053f\u053d\u0578\u057a\u057b\u0559\u055f\u0566\u054e\u0557\u0549\u056b\u056b\u058f\u0551\u0593\u0590\u0552\u058a\u0565\u0570\u057a\u0593\u0595\u057c\u057d\u0590\u0589\u058e\u0594\u0578\u0580\u058e\u0588\u0591\u0574\u0581\u0589\u058d\u0566\u0586\u05ad\u0574\u0575", (byte) 69, 69);
                    encryptedStrings[6] = StringDecoderB2.unscramble("\u015a\u0152\u017a\u017c\u014f\u0139\u0160\u0168\u0185\u015a\u0181\u0189\u015d\u0158\u015f\u018f\u017b\u0171\u014f\u017f\u0193\u018c\u0197\u014b\u017b\u0187\u0165\u014f\u016d\u017e\u017c\u019a\u0172\u016c\u0176\u019c\u01a2\u0167\u0191\u019d\u019a\u0179\u0184\u0171", (byte) 69, 65);
                    encryptedStrings[7] = Cipher10.decode("\u016d\u017c\u017e\u0158\u0161\u0164\u0179\u0184\u0149\u017b\u014b\u018b\u0147\u0145\u0180\u0182\u0183\u0161\u0167\u016e\u0156\u016d\u0188\u0198\u0183\u0195\u019d\u0155\u018f\u0196\u017d\u0190\u0172\u019b\u016c\u0199\u01a1\u019b\u0175\u0173\u01a3\u0197\u0188\u0171", (byte) 69, 66);
                    encryptedStrings[8] = Cipher2.reveal("\u0574\u0547\u0532\u0546\u0552\u054f\u056b\u054a\u0562\u054c\u0582\u0540\u055a\u0553\u0581\u056a\u0572\u057c\u0547\u0588\u055e\u0567\u0554\u0555", (byte) 69, 69);
                    encryptedStrings[9] = StringDecoderB2.decipher("\u04dd\u04fd\u04b9\u04b6\u04f4\u04ee\u04ee\u04b6\u04ef\u04c2\u04b9\u04d6\u04bb\u04c3\u04e2\u04e2\u04c9\u050b\u04cb\u0506\u04cd\u04da\u04d7\u04d8", (byte) 69, 67);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderE.restore("\u0552\u0553\u054b\u054c\u056b\u053b\u057c\u0541\u0534\u054b\u0574\u053b\u0556\u0567\u0570\u0546\u0585\u055a\u0547\u0575\u0557\u0567\u0554\u0555", (byte) 69, 70);
                    break;
                case 4:
                    encryptedStrings[0] = Cipher1.reveal("\u0579\u0532\u0566\u056b\u0546\u055e\u055b\u0533\u0572\u0551\u0556\u0552\u054e\u0560\u0564\u0561\u0569\u0577\u0585\u0557\u0589\u057d\u0554\u0555", (byte) 69, 69);
                    break;
                case 0:
                    encryptedStrings[0] = StringDecoderB.restore("\u0573\u054c\u0539\u0548\u057a\u0539\u0569\u0578\u054c\u0581\u0573\u0574\u0558\u0559\u0548\u0589\u0541\u0574\u0575\u057d\u0579\u057d\u0554\u0555", (byte) 69, 70);
                    encryptedStrings[1] = Cipher5.restore("\u0550\u0574\u0536\u0556\u053b\u0539\u0551\u0549\u056e\u054e\u055b\u0572\u0586\u057b\u0577\u0551\u0568\u0576\u057a\u058a\u054e\u0580\u058c\u0590\u054c\u0550\u058a\u0569\u0596\u0552\u058c\u0585", (byte) 69, 70);
                    encryptedStrings[2] = Cipher10.decode("\u015a\u0152\u017a\u017c\u014f\u0139\u0160\u0168\u0185\u015a\u0181\u0189\u015d\u0158\u015f\u018f\u017b\u0171\u014f\u017f\u0193\u0194\u0197\u0173\u0182\u0169\u016a\u0165\u016c\u017b\u0198\u019a", (byte) 69, 66);
                    encryptedStrings[3] = Cipher7.unscramble("\u0158\u017c\u013e\u015e\u0143\u0141\u0159\u0151\u0176\u0156\u0163\u017a\u018e\u0183\u017f\u0159\u0170\u017e\u0182\u0192\u0156\u0188\u0194\u0198\u0154\u0158\u0192\u0171\u019e\u015a\u0194\u018d", (byte) 69, 65);
                    encryptedStrings[4] = ByteStringDecoder.restore("\u0573\u054c\u0539\u0548\u057a\u0539\u0569\u0578\u054c\u0581\u0573\u0574\u0558\u0559\u0548\u0589\u0541\u0574\u0575\u057d\u0579\u057d\u0554\u0555", (byte) 69, 70);
                    encryptedStrings[5] = Cipher20.restore("\u0565\u0574\u0576\u0550\u0559\u055c\u0571\u057c\u0541\u0573\u0543\u0583\u053f\u053d\u0578\u057a\u057b\u0559\u055f\u0566\u054e\u0557\u0549\u056b\u056b\u058f\u0551\u0593\u0590\u0552\u058a\u0565\u0570\u057a\u0593\u0595\u057c\u057d\u0590\u0589\u058e\u0594\u057b\u059f\u0564\u0579\u0579\u057d\u0598\u0577\u0582\u0582\u0588\u059d\u0574\u0575", (byte) 69, 70);
                    encryptedStrings[6] = StringDecoderK.decode("\u015a\u0152\u017a\u017c\u014f\u0139\u0160\u0168\u0185\u015a\u0181\u0189\u015d\u0158\u015f\u018f\u017b\u0171\u014f\u017f\u0193\u0194\u0197\u0173\u0182\u0169\u016a\u0165\u016c\u017b\u0198\u019a", (byte) 69, 66);
                    encryptedStrings[7] = Cipher17.restore("\u0565\u0574\u0576\u0550\u0559\u055c\u0571\u057c\u0541\u0573\u0543\u0583\u053f\u053d\u0578\u057a\u057b\u0559\u055f\u0566\u054e\u055c\u058b\u055c\u0593\u058b\u058e\u0569\u0570\u058f\u0555\u0598", (byte) 69, 70);
                    encryptedStrings[8] = ProtocolStrings.decipher("\u04f7\u04ca\u04b5\u04c9\u04d5\u04d2\u04ee\u04cd\u04e5\u04cf\u0506\u04fb\u04d6\u04f7\u04ca\u04e2\u0507\u04ff\u0506\u04cb\u04fd\u04da\u04d7\u04d8", (byte) 69, 67);
                    encryptedStrings[9] = Cipher6.unmask("\u04dd\u04fd\u04b9\u04b6\u04f4\u04ee\u04ee\u04b6\u04ef\u04c2\u04c6\u04d1\u04e6\u04d5\u04e1\u050a\u04da\u04c6\u04e4\u04ce\u04fb\u04ea\u04d7\u04d8", (byte) 69, 68);
                    break;
                default:
                    break;
            }
        }} catch (Throwable thrown) { throw PacketRegistry.rethrow(thrown);}
    }

    /**
     * Throws t unchanged, checked or not; the unchecked cast is erased at run time. The declared
     * return type lets callers write "throw rethrow(t)" so the compiler sees the statement end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Looked up by the name "a" from the call-site bootstrap c; decrypts and caches one string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // index is the salt passed to a link method and selects both the cache slot and the
        // encoded text. The slot's encoded string must be non-null, or the Base64 decode fails.
        // The key must match the one used to encode that slot, or doFinal throws
        // BadPaddingException.
        long derivedKey = key ^ 0x41L ^ 0xf79588ca0e6b9927L;
        // Decrypts at most once per slot under normal use; later calls return the cached String.
        // There is no lock, so concurrent first calls may each decrypt and write the same slot.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(
                        new byte[]{(byte) (56 + 12), (byte) (16 + 53), (byte) (48 + 35), (byte) (17 + 30), (byte) 'C', (byte) (44 + 22), (byte) (66 + 1), (byte) (46 + 1), (byte) (9 + 71),
                                (byte) (11 + 64), (byte) (25 + 42), (byte) (13 + 70), (byte) (4 + 49), (byte) (28 + 52), (byte) (69 + 28),
                                (byte) (87 + 13), (byte) 'd', (byte) (24 + 81), (byte) (29 + 81), (byte) (8 + 95)
                        }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(
                        new byte[]{(byte) (54 + 14), (byte) 'E', (byte) 'S'},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ByteStringDecoder.decode("\u016e\u017b\u017a\u013d\u017d\u0179\u0174\u017d\u0188\u0177\u0144\u0177\u0185\u018c\u0182\u017c\u018a\u0190\u014c\u04e0\u04dc\u04bb\u04ea\u04c2\u04db\u04e5\u04e5\u04eb\u04ca\u04e4\u04e3\u04bd\u04d4\u04eb", (byte) 70, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            // Same big-endian unpacking as in populateEncryptedStrings.
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (derivedKey << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the string call sites, looked up by the name "c".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(
                    PacketRegistry.class,
                    new String(new byte[]{
                            97
                    }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderK.decipher("\u044c\u046e\u0470\u0450\u0474\u0493\u048b\u04a1\u048d\u045c\u049a\u0490\u049e\u0498\u0461\u0486\u04a8\u04a7\u049f\u04a5\u049f\u0474", (byte) 37, 67), PacketRegistry.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DebugMessages.unmask("\u0487\u0494\u0493\u0456\u0496\u0492\u048d\u0496\u04a1\u0490\u045d\u0490\u049e\u04a5\u049b\u0495\u04a3\u04a9\u0465\u07f9\u07f5\u07d4\u0803\u07db\u07f4\u07fe\u07fe\u0804\u07e3\u07fd\u07fc\u07d6\u07ed\u0804\u0480", (byte) 37, 68) + name + StringDecoderE.reveal("\u051b", (byte) 37, 69) + type.toString(), e);
        }
    }

    private static String linkDebugText(int salt, long key) {
        // Slot 0 belongs to this method alone. Whatever is stored first, a call site or a
        // LinkageError, is kept for good, so a failed link rethrows the same error on every later
        // call instead of retrying.
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact descriptor (int, long)String. Dropping the String cast
            // or widening an argument makes it throw WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            // Passes on whatever a threw, including its checked crypto exceptions, without
            // wrapping.
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 1 caches the handle to c shared by every link method. A ReflectiveOperationException is
     * turned into a LinkageError so it can be cached like the other failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker supportCell = CallSiteLinker.cells.get(1);
        if (supportCell == null) {
            try {
                supportCell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                supportCell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                supportCell = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) supportCell.get();
    }

    /**
     * Must match c's signature (Lookup, String, MethodType)Object, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType( Object.class, parameters);
    }

    /**
     * The call site type. It must equal the type that a is adapted to, which site checks.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {
            int.class, long.class
        };
        return MethodType.methodType( String.class, parameters);
    }

    /**
     * Slots 2 to 10 follow the same pattern as linkDebugText, one slot per method. Two methods
     * sharing a slot would share one call site and its cached error.
     */
    private static String linkFallbackText(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkErrorPrefix(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkErrorSuffix(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkLookupFailPrefix(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkLookupFailSuffix(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkDuplicateId(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkIdSuffix(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkDuplicateType(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkTypeSuffix(int salt, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(salt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Holds the link result of one slot: either a value (a CallSite or the bootstrap MethodHandle)
     * or the LinkageError raised while making it.
     */
    private static final class CallSiteLinker {
        /**
         * Size 11 covers slots 0 to 10 used above.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored under racing threads. Returning
            // cells.get(slot) hands every caller that same winner, not its own copy.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }
        /**
         * A cached error is rethrown as the same instance each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args must be (Lookup, name, MethodType), since args[2] is compared with the target type.
         * Errors pass through unchanged, and any other Throwable, including the RuntimeException
         * from c, becomes BootstrapMethodError, which the link methods cache.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object made = handle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective failure to the matching LinkageError: illegal access, missing method
         * and missing field each get their own error, and IncompatibleClassChangeError covers the
         * rest. A cause that is already a LinkageError is returned as is. Otherwise the result
         * keeps the deepest available cause.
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
         * Same unchecked rethrow as PacketRegistry.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
