/*
 * Holds one 32-bit int as a tag, writes it as four bytes, reads it back from a stream, and treats
 * any nonzero value as true. Its visible texts (type name, description, display prefix and
 * read-error message) are not literals. Each comes from one of four cached call sites. The
 * bootstrap c links each site to a static (int, long) to String method of this class, and a, which
 * has that shape, decrypts a Base64 slot of encodedStrings and caches the plaintext in
 * decodedStrings. The static initializer must finish first, since it sets the indexes and keys and
 * fills encodedStrings. CallSiteCache keeps one linked result or linkage error per slot, so the
 * first link is reused by all later calls.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder22;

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
 * Equality, hashCode, asInt and passInt all depend on value alone.
 */
public class BooleanTag extends Tag {

    /**
     * Base64 ciphertexts written by initStrings and read by a at the same index.
     */
    private static String[] encodedStrings;

    /**
     * Plaintext cache parallel to encodedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Stored as given; BooleanTag(boolean) supplies only 1 or 0, but BooleanTag(int) and readTag
     * accept any int.
     */
    public final int value;

    private static int falseFlagBool;

    private static int decodedStringsCount;

    private static long textKeyA;

    private static long describeKeyB;

    private static long typeKeyA;

    private static int typeId;

    private static int typeIndex;

    private static long describeKeyA;

    private static long suffixKey;

    private static int textSeedB;

    private static int falseValue;

    private static int unequalFlag;

    private static int encodedStringsCount;

    private static int trueFlagBool;

    private static int trueValue;

    private static long typeKeyB;

    private static long initKey;

    private static int falseFlagPass;

    /**
     * Rotating 0 gives 0, so textSeedA is 0, and textSeedA & textSeedB selects slot 0 for the
     * read-error text.
     */
    private static int textSeedA = (0 >>> 40 | 0 << -40) & ~0;

    private static int suffixMaskB;

    private static int suffixMaskA;

    private static int describeIndex;

    private static int trueFlagPass;

    private static int equalFlag;

    static {
        // x >>> n | x << ~n + 1 is a right rotation by n mod 32, because ~n + 1 equals -n;
        // rotating -1 leaves -1.
        textSeedB = -1 >>> 54 | -1 << ~54 + 1;
        textKeyA = Long.reverse(-1578272018769859866L);
        // 8192 is 2^13, and rotating it right by 13 gives 1, so BooleanTag(true) stores 1;
        // falseValue on the next line rotates 0 and stays 0.
        trueValue = (8192 >>> 13 | 8192 << -13) & ~0;
        falseValue = (0 >>> 120 | 0 << ~120 + 1) & ~0;
        // Reversing bit 31 moves it to bit 0, giving 1; ANDed with suffixMaskB (-1), this makes
        // toDisplayString use slot 1.
        suffixMaskA = Integer.reverse(Integer.MIN_VALUE);
        suffixMaskB = -1 >>> 77 | -1 << ~77 + 1;
        // Same constant as textKeyA, so slots 0 and 1 are decrypted with the same key.
        suffixKey = Long.reverse(-1578272018769859866L);
        // Reversing 2^30 gives 2, and reversing 0xC0000000 on the typeIndex line gives 3, so
        // describe uses slot 2 and getTypeName uses slot 3.
        describeIndex = Integer.reverse(1073741824);
        // The describe and type key pairs are identical, so slots 2 and 3 share one key.
        describeKeyA = Long.reverse(-2587078335300850970L);
        describeKeyB = Long.reverse(3891110078048108544L);
        typeIndex = Integer.reverse(-1073741824);
        typeKeyA = Long.reverse(-2587078335300850970L);
        typeKeyB = Long.reverse(3891110078048108544L);
        // 129 mod 32 is 1, so 6 >>> 1 gives 3, while 6 << 31 shifts both set bits out; typeId is
        // 3.
        typeId = (6 >>> 129 | 6 << ~129 + 1) & ~0;
        // 2^23 rotated right by 23 (87 mod 32) gives 1; with falseFlagBool 0, asBoolean reduces to
        // value != 0, and trueFlagPass 1 with falseFlagPass 0 does the same for passBoolean.
        trueFlagBool = 8388608 >>> 87 | 8388608 << -87;
        falseFlagBool = Integer.reverse(0);
        trueFlagPass = Integer.reverse(Integer.MIN_VALUE);
        falseFlagPass = (0 >>> 168 | 0 << ~168 + 1) & ~0;
        // 2048 is 2^11, rotated right by 11 (139 mod 32) gives 1; unequalFlag is 0, so equals
        // yields plain true or false.
        equalFlag = 2048 >>> 139 | 2048 << ~139 + 1;
        unequalFlag = Integer.reverse(0);
        // Reversing 2^29 gives 4, so both arrays have slots 0 to 3.
        decodedStringsCount = Integer.reverse(536870912);
        encodedStringsCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedStringsCount];
        encodedStrings = new String[encodedStringsCount];
        // Must run after both arrays exist, because initStrings writes into encodedStrings.
        initStrings();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // DataOutputStream writes the int as four big-endian bytes, the layout readTag reads back
        // with readInt.
        stream.writeInt(this.value);
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public boolean passBoolean(boolean flag) {
        // The flag argument is not read; only whether value is nonzero decides the result.
        return this.getValue() != 0 ? (trueFlagPass & 1) != 0 : (falseFlagPass & 1) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // The conditional operator binds loosest, so the whole || test picks the branch: the same
        // object, or another BooleanTag with equal value, gives true.
        return this == o || o instanceof BooleanTag && ((BooleanTag) o).value == this.value ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
    }

    public BooleanTag(boolean flag) {
        this(flag ? trueValue : falseValue);
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public boolean asBoolean() {
        return this.getValue() != 0 ? (trueFlagBool & 1) != 0 : (falseFlagBool & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since both compare value only.
        return this.value;
    }

    // Decrypts the stored string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The index plays no part in the key, so calls passing equal keys decrypt with the same
        // key bytes.
        long desKey = key ^ 0x6cL ^ 0x61e3bb41ebf48c6dL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), 69, (byte) (52 + 31),
                        (byte) (30 + 17), (byte) (66 + 1), (byte) (2 + 64), (byte) (3 + 64), (byte) (35 + 12), 80,
                        (byte) (24 + 51), (byte) (39 + 28), (byte) (4 + 79), (byte) (34 + 19), (byte) (3 + 77),
                        (byte) (32 + 65), (byte) (38 + 62), (byte) (97 + 3), (byte) (35 + 70), (byte) (101 + 9),
                        (byte) (58 + 45)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (31 + 37), 69, (byte) (68 + 15)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderB2.decipher("\u047e\u048b\u048a\u044d\u048d\u0489\u0484\u048d\u0498\u0487\u0454\u0487\u0495\u049c\u0492\u048c\u049a\u04a0\u045c\u0491\u0490\u04a0\u04a5\u0495\u049b\u0495\u0464\u04a4\u0499\u04ac\u0468\u07dd\u0800\u07cf\u07f6\u0806\u07df\u0804\u0807\u0801",
                        (byte) 34, 67));
            }
            byte[] keyBytes = new byte[8];
            // The most significant byte comes first, and byte i is (desKey << 8i) >>> 56; for
            // example, i = 1 takes bits 55 to 48.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding, decryption and UTF-8 decoding happen in that order; checked
            // decryption errors reach callers of the linked methods through CallSiteCache.pass
            // unwrapped.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public int asInt() {
        return this.getValue();
    }

    @Override
    public int passInt(int fallback) {
        // The fallback is ignored; value is always available.
        return this.getValue();
    }

    public static Tag readTag(DataInputStream stream) {
        try {
            // A stream with fewer than four bytes left ends in an IOException, handled below.
            return new BooleanTag(stream.readInt());
        } catch (IOException e) {
            // A read failure yields an ErrorTag rather than an exception; its text is slot 0
            // followed by the exception message.
            return new ErrorTag(decodeTextLinked(textSeedA & textSeedB, textKeyA) + e.getMessage());
        }
    }

    public BooleanTag(int value) {
        this.value = value;
    }

    private static void initStrings() {
        try {
            initKey = 7445877626886625339L;
            // Builds the key bytes the same way a does, from initKey XOR the shared constant.
            long key = initKey ^ 0x61e3bb41ebf48c6dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (65 + 4), (byte) (51 + 32),
                    (byte) (32 + 15), (byte) (16 + 51), (byte) (58 + 8), (byte) (33 + 34), (byte) (8 + 39),
                    (byte) (24 + 56), (byte) (28 + 47), (byte) (61 + 6), (byte) (72 + 11), 53, (byte) (5 + 75),
                    (byte) (32 + 65), (byte) (50 + 50), (byte) (57 + 43), (byte) (29 + 76), (byte) (103 + 7),
                    (byte) (30 + 73)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50),
                    (byte) (51 + 18), 83}, StandardCharsets.UTF_8));
            byte[] encoded = new byte[8];
            encoded[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                encoded[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(encoded)), new IvParameterSpec(new byte[8]));
            // With transitions at 1, the loop body runs only for lastJump 0, whose case fills
            // slots 0 to 3.
            int transitions = 1;
            for (int lastJump = 0; lastJump < transitions; lastJump++) {
                switch (lastJump) {
                    case 0:
                        encodedStrings[0] = StringDecoderC3.decode("\u018a\u0187\u0157\u0176\u019b\u0170\u0158\u018d\u016f\u0172\u019f\u0159\u015e\u01a2\u0192\u0176\u0176\u0172\u01a8\u0173\u018a\u019d\u0176\u0176\u01a8\u01a5\u01a9\u01b1\u0191\u0173\u01a7\u01b2\u016d\u01a8\u01b2\u01a5\u0173\u01a9\u0197\u0195\u018e\u0193\u017c\u0177\u01c0\u019b\u0183\u01ae\u01c2\u01b7\u0193\u0187\u0193\u01c9\u0190\u0191",
                                (byte) 79, 65);
                        encodedStrings[1] = StringDecoderB.unscramble("\u04f6\u051c\u04f9\u04f3\u04f3\u0519\u04fc\u050b\u050d\u04fd\u04f9\u04ea",
                                (byte) 79, 68);
                        encodedStrings[2] = StringDecoderC2.decrypt("\u014f\u018a\u016a\u0151\u018c\u0153\u0157\u0186\u0168\u0175\u018a\u0165",
                                (byte) 79, 66);
                        encodedStrings[3] = StringDecoderC3.unscramble("\u04d4\u050f\u04ef\u04d6\u0511\u04d8\u04dc\u050b\u04ed\u04fa\u050f\u04ea",
                                (byte) 79, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.reveal("\u0578\u0575\u0545\u0564\u0589\u055e\u0546\u057b\u055d\u0560\u058d\u0547\u054c\u0590\u0580\u0564\u0564\u0560\u0596\u0561\u0578\u058b\u0564\u0564\u0596\u0593\u0597\u059f\u057f\u0561\u0595\u05a0\u055b\u0596\u05a0\u0593\u0561\u0597\u0585\u0583\u057c\u0581\u056a\u0597\u059f\u0567\u057f\u059d\u05ac\u056d\u05a7\u05ae\u05ae\u0581\u057e\u057f",
                                (byte) 79, 70);
                        encodedStrings[1] = StringDecoderI.decrypt("\u0168\u0197\u016c\u0154\u0152\u019a\u018b\u0189\u0189\u0157\u019e\u0165",
                                (byte) 79, 66);
                        encodedStrings[2] = StringDecoder22.reveal("\u0550\u0583\u0579\u0542\u0579\u0544\u0580\u056a\u0574\u057a\u0566\u0568\u0564\u055d\u0548\u054f\u0561\u0570\u0596\u0588\u0579\u0597\u055e\u055f",
                                (byte) 79, 70);
                        encodedStrings[3] = ConfigTextLookup.reveal("\u0564\u053d\u0563\u055a\u0588\u0548\u0573\u0579\u0562\u0586\u054b\u058b\u0570\u058e\u058a\u0566\u0561\u0575\u0581\u0573\u058e\u0571\u055e\u055f",
                                (byte) 79, 70);
                        break;
                    case 2:
                        encodedStrings[0] = CommandStrings.deobfuscate("\u054d\u053e\u0572\u0578\u0555\u0562\u0583\u0555\u0564\u055c\u0566\u0553",
                                (byte) 79, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CommandStrings.decrypt("\u0153\u018d\u0163\u0156\u0198\u016d\u015b\u0173\u0156\u0172\u0178\u019f\u0160\u0181\u0176\u015f\u015e\u0181\u01a3\u0168\u015c\u0183\u0170\u0171",
                                (byte) 79, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable escapes unwrapped; because this runs during static initialization, a
            // non-Error ends up as the cause of an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to the static decrypt method.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The method name comes from a byte array and the descriptor from
            // ExceptionMessageDecoder, resolved with this class's loader; asType adapts the handle
            // to the requested call-site type.
            return new MutableCallSite(caller.findStatic(BooleanTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ExceptionMessageDecoder.unscramble("\u04c7\u04e9\u04eb\u04cb\u04ef\u050e\u0506\u051c\u0508\u04d7\u0515\u050b\u0519\u0513\u04dc\u0501\u0523\u0522\u051a\u0520\u051a\u04ef",
                    (byte) 78, 68), BooleanTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the cause is kept.
            throw new RuntimeException(StringDecoderG.decode("\u017e\u018b\u018a\u014d\u018d\u0189\u0184\u018d\u0198\u0187\u0154\u0187\u0195\u019c\u0192\u018c\u019a\u01a0\u015c\u0191\u0190\u01a0\u01a5\u0195\u019b\u0195\u0164\u01a4\u0199\u01ac\u0168\u04dd\u0500\u04cf\u04f6\u0506\u04df\u0504\u0507\u0501\u017d",
                    (byte) 78, 65) + name + StringDecoderC2.decode("\u0155", (byte) 78, 65)
                    + type.toString(), e);
        }
    }

    public String describe() {
        // Decrypts slot 2 with the combined describe key.
        return describeLinked(describeIndex, describeKeyA ^ describeKeyB);
    }

    @Override
    public String getTypeName() {
        // Decrypts slot 3 with the combined type key.
        return typeNameLinked(typeIndex, typeKeyA ^ typeKeyB);
    }

    @Override
    public String toDisplayString() {
        // The slot 1 text is followed by value in decimal; for value 1, the result is that text
        // then "1".
        return decodeSuffixLinked(suffixMaskA & suffixMaskB, suffixKey) + this.getValue();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast to T lets a checked throwable leave without a throws clause; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) t;
    }

    private static String decodeTextLinked(int index, long key) {
        // Cell 0 belongs to this text; cell 1 holds the bootstrap handle, and cells 2 to 4 hold
        // the other three texts.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The first call links the site; if threads race, keep stores only one result and
                // every caller gets that one.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError ex) {
                // A linkage failure is cached too, so later calls rethrow the same error through
                // get instead of relinking.
                linked = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which matches textType and the
            // String cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // Resolves c itself as a handle, with the bootstrap signature from bootstrapType.
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BooleanTag.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflection failures are mapped to the matching LinkageError so they can be
                // cached like the others.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches c's signature: lookup, name and type in, Object out.
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType textType() {
        Class<?>[] types = {int.class, long.class};
        // site checks the linked target against exactly this type.
        return MethodType.methodType(String.class, types);
    }

    private static String describeLinked(int index, long key) {
        // Same as decodeTextLinked, but uses cell 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String typeNameLinked(int index, long key) {
        // Same as decodeTextLinked, but uses cell 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSuffixLinked(int index, long key) {
        // Same as decodeTextLinked, but uses cell 4.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {

        /**
         * Five cells, indexed 0 to 4, all null until first linked.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // The new entry is installed only if the cell is still empty; reading the cell back
            // returns whichever entry won.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached error is thrown again on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                // args hold the lookup, the name and the MethodType, in that order.
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite callSite = (CallSite) result;
                    // The target's type must equal the requested MethodType in args[2]; otherwise
                    // the exception below is wrapped in a BootstrapMethodError.
                    if (!callSite.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return callSite;
                    }
                }
            } catch (Error error) {
                // Errors, including LinkageErrors, pass through unchanged; other throwables are
                // wrapped.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(value);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                // The default is IncompatibleClassChangeError, replaced by a specific error where
                // one matches; for example, NoSuchMethodException becomes NoSuchMethodError.
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The cause is the exception's own cause if it has one, otherwise the exception
                // itself.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Uses the same unchecked-cast rethrow as BooleanTag.rethrow.
            throw (T) throwable;
        }
    }
}
