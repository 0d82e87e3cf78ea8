/*
 * Decrypts an embedded string table on demand and uses the results to call a static System method
 * reflectively, to read a system property and to parse a leading integer from that property. The
 * static initializer sets the index and key constants, allocates two seven-slot arrays and stores
 * Base64 ciphertexts in the encrypted array. Each linkedString method links a MutableCallSite
 * through the bootstrap c on first use, and the site's target decrypts one slot with a DES key
 * derived from the passed long and caches the plaintext. Call sites, the bootstrap handle and any
 * linkage errors are stored once per cell in an atomic array, so later calls reuse them.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObfuscatedStrings {
    private static int parameterIndex;
    private static int parameterCount;
    private static int propertyMask;
    private static int decryptedCount;
    private static int methodNameIndex;
    private static int substringStart;
    private static int methodNameMiddleMask;
    private static int errorIndex;
    private static String[] encryptedStrings;
    private static long methodNameEndKey;
    private static long prefixKey;
    private static int propertyIndex;
    private static long errorKey;
    private static int versionEnd;
    private static int separatorIndex;
    private static long separatorKeyB;
    private static long methodNameKeyB;
    private static int notFound;
    private static String[] decryptedStrings;
    private static long seed;
    private static int methodNameMiddleIndex;
    private static int prefixIndex;
    private static int argumentIndex;
    private static int versionStart;
    private static long methodNameKeyA;
    private static int methodNameEndIndex;
    private static int encryptedCount;
    private static long methodNameMiddleKey;
    private static long propertyKey;

    // Fills the shared constant table and its encrypted string table.
    static {
        // Integer.reverse mirrors all 32 bits, so 0 stays 0 and -1 stays -1. prefixIndex is
        // therefore 0, and prefixMask keeps every bit of the index it is ANDed with.
        ConstantTable.prefixIndex = Integer.reverse(0);
        ConstantTable.prefixMask = Integer.reverse(-1);
        ConstantTable.prefixKey = Long.reverse(5973553232661675958L);
        // Reversing 1073741824 (only bit 30 set) gives 2, and reversing -1073741824 (bits 31 and
        // 30) gives 3. The prefix branch of readIntValue therefore keeps the one character at
        // index 2.
        ConstantTable.versionStart = Integer.reverse(1073741824);
        ConstantTable.versionEnd = Integer.reverse(-1073741824);
        // Reversing Integer.MIN_VALUE moves bit 31 to bit 0, which gives 1. The two separator keys
        // are combined with XOR at the call site rather than being stored as one value.
        ConstantTable.separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        ConstantTable.separatorKeyA = Long.reverse(5685322856509964214L);
        ConstantTable.separatorKeyB = Long.reverse(2017612633061982208L);
        // notFound is -1, the value String.indexOf returns when the separator is absent.
        ConstantTable.notFound = Integer.reverse(-1);
        // Java masks int shift distances to five bits, so ~12 + 1, which is -12, shifts by 20.
        // With 0 as the operand the result is 0 either way.
        ConstantTable.substringStart = 0 >>> 12 | 0 << ~12 + 1;
        ConstantTable.digitStart = Integer.reverse(0);
        ConstantTable.errorIndex = Integer.reverse(1073741824);
        ConstantTable.errorKey = Long.reverse(5973553232661675958L);
        // Shift distances are taken mod 32, so 41 becomes 9 and -41 becomes 23. 1536 >>> 9 is 3,
        // and 1536 << 23 pushes both set bits past bit 31, which leaves propertyIndex at 3.
        ConstantTable.propertyIndex = 1536 >>> 41 | 1536 << -41;
        ConstantTable.propertyMask = Integer.reverse(-1);
        ConstantTable.propertyKey = Long.reverse(5973553232661675958L);
        // 250 mod 32 is 26 and -250 mod 32 is 6. 268435456 has only bit 28 set, so the right shift
        // gives 4 and the left shift gives 0, which makes methodNameIndex 4.
        ConstantTable.methodNameIndex = 268435456 >>> 250 | 268435456 << ~250 + 1;
        ConstantTable.methodNameKeyA = Long.reverse(5685322856509964214L);
        ConstantTable.methodNameKeyB = Long.reverse(2017612633061982208L);
        // 81920 has bits 14 and 16 set. Shifting right by 238 mod 32, which is 14, gives 5, and
        // the left shift by 18 discards both bits. Since & ~0 keeps all bits, the middle index is
        // 5.
        ConstantTable.methodNameMiddleIndex = (81920 >>> 238 | 81920 << -238) & ~0;
        // Rotating -1 by any distance still gives -1, so this mask, like the end mask, leaves the
        // index unchanged.
        ConstantTable.methodNameMiddleMask = -1 >>> 81 | -1 << ~81 + 1;
        ConstantTable.methodNameMiddleKey = Long.reverse(5973553232661675958L);
        // 24 has bits 3 and 4 set. The right shift by 2 gives 6 and the left shift by 30 drops
        // both bits, so the three method-name pieces come from slots 4, 5 and 6.
        ConstantTable.methodNameEndIndex = 24 >>> 130 | 24 << ~130 + 1;
        ConstantTable.methodNameEndMask = (-1 >>> 122 | -1 << ~122 + 1) & ~0;
        ConstantTable.methodNameEndKey = Long.reverse(5973553232661675958L);
        // 4 >>> 2 is 1 and 4 << 30 overflows to 0, so the reflective lookup uses a one-element
        // parameter array filled at index 0.
        ConstantTable.parameterCount = 4 >>> 34 | 4 << ~34 + 1;
        ConstantTable.parameterIndex = (0 >>> 107 | 0 << ~107 + 1) & ~0;
        // argumentCount reverses to 1 and argumentIndex is 0, which matches the single int
        // argument.
        ConstantTable.argumentCount = Integer.reverse(Integer.MIN_VALUE);
        ConstantTable.argumentIndex = 0 >>> 103 | 0 << -103;
        // -536870912 has its top three bits set, so reversing it gives 7. encryptedCount rotates
        // 458752 (0x70000) by 16 in both directions and is also 7, so both arrays share slot
        // indices 0 to 6.
        ConstantTable.decryptedCount = Integer.reverse(-536870912);
        ConstantTable.encryptedCount = 458752 >>> 144 | 458752 << -144;
        ConstantTable.decryptedStrings = new String[ConstantTable.decryptedCount];
        ConstantTable.encryptedStrings = new String[ConstantTable.encryptedCount];
        // Must run after both arrays are allocated, because it writes directly into
        // encryptedStrings. decryptedStrings stays all null until a call site asks for an entry.
        ConstantTable.initStringTable();
    }

    // Calls a static System method taking one int, resolved reflectively by an encrypted name.
    public static void invokeSystemMethod(int value) {
        try {
            Class systemClass = System.class;
            // The method name is decrypted slots 4, 5 and 6 concatenated in that order. Each piece
            // is fetched through its own call site, so the first call to each one links and
            // decrypts, and later calls are served from the cache.
            String methodName = linkedString2(ConstantTable.methodNameIndex,
                    ConstantTable.methodNameKeyA
                    ^ ConstantTable.methodNameKeyB)
                    .concat(linkedString1(ConstantTable.methodNameMiddleIndex
                    & ConstantTable.methodNameMiddleMask,
                    ConstantTable.methodNameMiddleKey))
                    .concat(linkedString0(ConstantTable.methodNameEndIndex
                    & ConstantTable.methodNameEndMask,
                    ConstantTable.methodNameEndKey));
            Class[] parameterTypes = new Class[ConstantTable.parameterCount];
            parameterTypes[ConstantTable.parameterIndex] = int.class;
            // ReflectionHelper.findMethod receives the name and a one-element parameter array
            // holding int.class.
            Method method = ReflectionHelper.findMethod(systemClass, methodName, parameterTypes);
            Object[] arguments = new Object[ConstantTable.argumentCount];
            // value is autoboxed to Integer here, and Method.invoke unboxes it for the int
            // parameter.
            arguments[ConstantTable.argumentIndex] = value;
            // The receiver is null, so the resolved method must be static. An exception thrown by
            // that method arrives wrapped in InvocationTargetException and is rethrown inside a
            // RuntimeException.
            method.invoke(null, arguments);
            return;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the system property whose key is decrypted slot 3 (propertyIndex 3, masked by -1).
     * System.getProperty returns null when that property is unset.
     */
    public static String readSystemProperty() {
        return System.getProperty(linkedString3(ConstantTable.propertyIndex
                & ConstantTable.propertyMask,
                ConstantTable.propertyKey));
    }

    /**
     * Returns the platform operating system MXBean from ManagementFactory directly.
     */
    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    /**
     * Stores the Base64 ciphertexts into encryptedStrings. Because entryCount is 1, the loop runs
     * once with readIndex 0, and case 0 fills every slot from 0 to 6, each through a different
     * decoder that takes a literal, the byte 75 and a small int.
     */
    private static void initStringTable()
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        // seed is assigned before the XOR because the key derived on the next line depends on it.
        ConstantTable.seed = 7926042805909743474L;
        long decryptionKey = ConstantTable.seed ^ 0xd22a7889cb61c031L;
        Cipher desCipher = Cipher.getInstance(new String(new byte[]{(byte) (45 + 23), (byte) (25 + 44), 83,
                (byte) (19 + 28), (byte) (41 + 26), (byte) (41 + 25), (byte) (47 + 20), (byte) (17 + 30),
                (byte) (11 + 69), (byte) (28 + 47), (byte) (42 + 25), (byte) (26 + 57), (byte) (7 + 46),
                (byte) (62 + 18), (byte) (82 + 15), 100, (byte) (90 + 10), (byte) (9 + 96), (byte) (60 + 50),
                (byte) (83 + 20)}, StandardCharsets.UTF_8));
        SecretKeyFactory secFac = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (58 + 25)},
                StandardCharsets.UTF_8));
        // The key bytes are the derived long split most significant first. For 0x0102030405060708
        // the array would hold 1, 2 and so on up to 8.
        byte[] key = new byte[8];
        key[0] = (byte) (int) (decryptionKey >>> 56);
        for (int i = 1; i < 8; i++) {
            key[i] = (byte) (int) (decryptionKey << i * 8 >>> 56);
        }
        desCipher.init(Cipher.DECRYPT_MODE, secFac.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
        int entryCount = 1;
        for (int readIndex = 0; readIndex < entryCount; readIndex++) {
            switch (readIndex) {
                case 0:
                    // Each slot holds decoded Base64 text that is still encrypted. It is decrypted
                    // only when a call site first asks for that slot.
                    ConstantTable.encryptedStrings[0] = EntryDecoder.decode("\u0189\u0164\u016c\u0188\u0150\u0193\u014d\u0183\u0174\u018b\u0196\u015d",
                            (byte) 75, 66);
                    ConstantTable.encryptedStrings[1] = TableDecoder.unscramble("\u04dd\u0500\u0507\u0503\u04e0\u04f3\u04d5\u04e2\u050b\u0505\u050f\u04de",
                            (byte) 75, 67);
                    ConstantTable.encryptedStrings[2] = PayloadDecoder.decode("\u016c\u018c\u0149\u0187\u0172\u014d\u0188\u016d\u016d\u0156\u0181\u0150\u0168\u0154\u0153\u0153\u0194\u0198\u0156\u018f\u016d\u015c\u0180\u017b\u0191\u01a5\u0164\u0167\u01a4\u01a1\u0183\u019a\u01a0\u01ad\u0191\u0168\u01b0\u016f\u01a3\u01a6\u01b5\u0183\u0177\u01a1\u0176\u018b\u0186\u0179\u0176\u01ab\u0188\u018d\u01b1\u01b1\u0188\u0189",
                            (byte) 75, 66);
                    ConstantTable.encryptedStrings[3] = ShiftDecoder.decode("\u0580\u056b\u0542\u0541\u055d\u0576\u0559\u0578\u0542\u055c\u057a\u0564\u0562\u0562\u0580\u0579\u054e\u056f\u054a\u056c\u054f\u055d\u055a\u055b",
                            (byte) 75, 69);
                    ConstantTable.encryptedStrings[4] = OffsetDecoder.decode("\u018a\u0166\u016c\u0164\u0183\u0149\u017c\u0185\u014f\u0195\u0196\u015d",
                            (byte) 75, 65);
                    ConstantTable.encryptedStrings[5] = MaskDecoder.decode("\u0560\u0553\u0562\u0576\u054e\u0575\u057e\u055f\u0550\u0582\u0588\u054f",
                            (byte) 75, 70);
                    ConstantTable.encryptedStrings[6] = RotationDecoder.decode("\u0510\u04fc\u04e1\u04e3\u04e9\u04dc\u04f0\u0500\u0509\u0518\u0513\u04de",
                            (byte) 75, 67);
                    break;
                case 1:
                    ConstantTable.encryptedStrings[0] = CharDecoder.decode("\u015a\u014e\u0158\u016c\u0170\u0183\u0169\u018f\u0168\u0173\u0153\u015d",
                            (byte) 75, 65);
                    ConstantTable.encryptedStrings[1] = SymbolDecoder.decode("\u057f\u0582\u054c\u0560\u054e\u0551\u0566\u0558\u053e\u0541\u0588\u054f",
                            (byte) 75, 69);
                    ConstantTable.encryptedStrings[2] = SequenceDecoder.decode("\u04ed\u050d\u04ca\u0508\u04f3\u04ce\u0509\u04ee\u04ee\u04d7\u0502\u04d1\u04e9\u04d5\u04d4\u04d4\u0515\u0519\u04d7\u0510\u04ee\u04dd\u0501\u04fc\u0512\u0526\u04e5\u04e8\u0525\u0522\u0504\u051b\u0521\u052e\u0512\u04e9\u0531\u04f0\u0524\u0527\u0536\u0504\u04f8\u04fa\u050b\u04f5\u04f6\u0506\u04f7\u050d\u051d\u0521\u0516\u0520\u0524\u0542\u0524\u0508\u0523\u0537\u054b\u0544\u0549\u0542",
                            (byte) 75, 68);
                    ConstantTable.encryptedStrings[3] = TableDecoder.decipher("\u0580\u056b\u0542\u0541\u055d\u0576\u0559\u0578\u0542\u055c\u0578\u0587\u0587\u0560\u0547\u058b\u054d\u054f\u0592\u0568\u0595\u0583\u055a\u055b",
                            (byte) 75, 70);
                    ConstantTable.encryptedStrings[4] = BlockDecoder.decode("\u0187\u0149\u014e\u0162\u0172\u0190\u018d\u0191\u0172\u018c\u0157\u015d",
                            (byte) 75, 65);
                    ConstantTable.encryptedStrings[5] = StreamDecoder.decode("\u0538\u057b\u0572\u0563\u0585\u0556\u0551\u0544\u0551\u0575\u0545\u054f",
                            (byte) 75, 70);
                    ConstantTable.encryptedStrings[6] = LiteralDecoder.decode("\u0178\u0185\u0142\u014e\u0193\u0169\u0181\u0192\u0181\u0174\u0182\u015d",
                            (byte) 75, 65);
                    break;
                case 2:
                    ConstantTable.encryptedStrings[0] = MessageDecoder.decode("\u018e\u015a\u018b\u017b\u017d\u0151\u0161\u016e\u0189\u016f\u0151\u0169\u016d\u0156\u0188\u015b\u0170\u019d\u016e\u018d\u0162\u0191\u0168\u0169",
                            (byte) 75, 66);
                    break;
                case 4:
                    ConstantTable.encryptedStrings[0] = FallbackDecoder.decode("\u017f\u0160\u0171\u016f\u016e\u0191\u0175\u0196\u0171\u0174\u018e\u015d",
                            (byte) 75, 65);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts and caches one entry of the string table; bound as the call site target by name.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants. The keys kept in the constant table
        // therefore produce the DES key only after this step.
        final long decryptionKey = key ^ 0x38L ^ 0xd22a7889cb61c031L;

        // Cipher setup and decryption run only the first time a slot is requested; after that the
        // cached plaintext is returned. Two threads arriving at once may both decrypt, and the
        // second write stores the same text again.
        if (ConstantTable.decryptedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory secFac;
            try {
                // The transformation and key factory names are built from byte arrays. Any lookup
                // failure is rethrown as a RuntimeException with a decoded message.
                desCipher = Cipher.getInstance(new String(new byte[]{(byte) (18 + 50), 69, (byte) (11 + 72),
                        (byte) (34 + 13), (byte) (57 + 10), (byte) (56 + 10), (byte) (47 + 20), (byte) (35 + 12),
                        (byte) (30 + 50), (byte) (64 + 11), (byte) (48 + 19), (byte) (79 + 4), 53, (byte) (9 + 71),
                        (byte) (41 + 56), (byte) (26 + 74), (byte) (31 + 69), (byte) (69 + 36), (byte) (25 + 85),
                        (byte) (14 + 89)}, StandardCharsets.UTF_8));
                secFac = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (38 + 31), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageDecoder.decode("\u0198\u01a5\u01a4\u0167\u01a7\u01a3\u019e\u01a7\u01b2\u01a1\u016e\u01a1\u01af\u01b6\u01ac\u01a6\u01b4\u01ba\u0176\u04f1\u0502\u0502\u0506\u050a\u04fe\u0516\u0514\u0508\u04e5\u04e6\u0514\u0511\u0513\u051a",
                        (byte) 91, 66));
            }

            // Key bytes are taken from the derived long, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i * 8 drops the i higher bytes, and >>> 56 then brings the next
                // byte down. For 0x0102030405060708 and i = 2 this gives 3.
                keyBytes[i] = (byte) (int) (decryptionKey << i * 8 >>> 56);
            }

            // DESKeySpec uses the first eight key bytes, and the IV is a new eight-byte array. A
            // failing doFinal raises one of the declared cipher exceptions.
            desCipher.init(Cipher.DECRYPT_MODE, secFac.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The Base64 text is decoded first and then decrypted. The resulting plaintext bytes
            // are read as UTF-8 and cached at index.
            ConstantTable.decryptedStrings[index] = new String(desCipher
                    .doFinal(Base64.getDecoder().decode(ConstantTable.encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return ConstantTable.decryptedStrings[index];
    }

    // Bootstrap method for the string call sites.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The name passed to the bootstrap does not choose the target. The static method is
            // found by a name built from bytes and by a decoded descriptor, and asType adapts it
            // to the requested type, which is (int, long)String for every linkedString site.
            return new MutableCallSite(caller.findStatic(ConstantTable.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoder.decode("\u0153\u0175\u0177\u0157\u017b\u019a\u0192\u01a8\u0194\u0163\u01a1\u0197\u01a5\u019f\u0168\u018d\u01af\u01ae\u01a6\u01ac\u01a6\u017b",
                    (byte) 86, 66), ConstantTable.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // On failure, the message includes the call site name and its type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(ErrorTextDecoder.decode("\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u04e7\u04f8\u04f8\u04fc\u0500\u04f4\u050c\u050a\u04fe\u04db\u04dc\u050a\u0507\u0509\u0510\u0187",
                    (byte) 86, 66) + name
                    + SeparatorDecoder.decode("\u054c", (byte) 86, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Returns the integer formed by the leading characters that isMarkerChar accepts in the
     * property value. For a value that starts with the decrypted prefix, substring(2, 3) keeps one
     * character, so the result has at most one digit. Otherwise the value is cut at the first
     * separator, if there is one.
     */
    public static int readIntValue() {
        String s = ConstantTable.readSystemProperty();

        // The prefix is decrypted slot 0, because prefixIndex 0 ANDed with the all-ones mask stays
        // 0.
        if (s.startsWith(linkedString4(ConstantTable.prefixIndex
                & ConstantTable.prefixMask,
                ConstantTable.prefixKey))) {
            // A value shorter than three characters makes this substring throw
            // StringIndexOutOfBoundsException.
            s = s.substring(ConstantTable.versionStart, ConstantTable.versionEnd);
        } else {
            // The separator is decrypted slot 1, fetched with the XOR of the two separator keys.
            int index = s.indexOf(linkedString6(ConstantTable.separatorIndex,
                    ConstantTable.separatorKeyA
                    ^ ConstantTable.separatorKeyB));
            if (index != ConstantTable.notFound) {
                // Keeps everything from index 0 up to, but not including, the separator.
                s = s.substring(ConstantTable.substringStart, index);
            }
        }
        final StringBuilder numeral = new StringBuilder();

        for (int i = ConstantTable.digitStart; i < s.length(); i++) {
            char c = s.charAt(i);

            // Accumulation stops at the first rejected character, so any text after the leading
            // run is ignored.
            if (StringCipher2.isMarkerChar(c)) {
                numeral.append(c);
            } else {
                break;
            }
        }

        if (numeral.length() == 0) {
            // The message is decrypted slot 2 followed by the property value, which is read again
            // here.
            throw new RuntimeException(linkedString7(ConstantTable.errorIndex, ConstantTable.errorKey)
                    + ConstantTable.readSystemProperty());
        }

        // parseInt can still throw NumberFormatException if the accepted characters are not a
        // valid int or exceed its range.
        return Integer.parseInt(numeral.toString());
    }

    /**
     * Returns the text for the given slot and key through cell 0 and links the cell on first use.
     * The bootstrap builds a MutableCallSite, keep stores it once, and a LinkageError raised while
     * linking is stored in its place, so later calls rethrow it from get. invokeExact requires the
     * target type to be exactly (int, long)String, which site has already checked.
     */
    private static String linkedString0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e86",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchanged, checked or not, so cipher exceptions from the
            // target reach the caller unwrapped.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap c once and keeps it in cell 1. failure turns a
     * ReflectiveOperationException into the matching LinkageError, and either kind of error is
     * stored so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ConstantTable.class,
                                        "c",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType)Object, which is c's signature and must match it
     * exactly for findStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params =
                {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The (int, long)String type each string call site is linked with and invoked as.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like linkedString0 but uses cell 2; the name argument appears only in c's error
     * message.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e83",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works like linkedString0 but uses cell 3, which serves the first method-name piece.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works like linkedString0 but uses cell 4, which serves the property key.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works like linkedString0 but uses cell 5, which serves the prefix checked by readIntValue.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works like linkedString0 but uses cell 6, which serves the separator.
     */
    private static String linkedString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e83",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works like linkedString0 but uses cell 7, which serves the error message text.
     */
    private static String linkedString7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e86",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Lazily linked call sites standing in for invokedynamic instructions.
    private static final class CallSiteLinkage {
        /**
         * Eight cells: cells 0 and 2 to 7 hold the linkedString call sites, and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(8);

        /**
         * keep is called either with a value and a null error or with a null value and an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet installs the new holder only if the cell is still empty, and the cell is
         * then read again. Racing callers therefore all use the first stored holder and discard
         * their own.
         */
        static CallSiteLinkage keep(int index, Object v, LinkageError e) {
            cells.compareAndSet(index, null, new CallSiteLinkage(v, e));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a cell that failed to link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args as lookup, name and type. The result is accepted only if it
         * is a CallSite whose target type equals args[2]. Errors pass through unchanged, and any
         * other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it with
         * args, and passes the result through an identity handle for the class in args[2], which
         * casts it to that type. Failures are handled by the same rules as site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type()
                                .parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle identity =
                        MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException each map to the matching Error, and
         * anything else becomes an IncompatibleClassChangeError. The cause is set to the original
         * cause, or to the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws t unchecked: because the cast to T is erased, the compiler lets a checked
         * Throwable through. It never returns, so callers write throw pass(t) to satisfy flow
         * analysis.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }
}
