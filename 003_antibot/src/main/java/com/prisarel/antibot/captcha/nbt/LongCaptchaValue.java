/*
 * Wraps one 64-bit value as a Tag: it writes and reads it as eight bytes, compares and hashes by
 * that value, and returns it through several accessors that ignore their arguments. Its text
 * labels (type name, name, suffix, read-error prefix) are fetched through lazily linked call sites
 * whose bootstrap method c binds to the static decryptor a, which decrypts one Base64 entry of
 * encodedStrings4 with a DES key and caches it in decodedStrings3. The static initializer must
 * size both tables before initEncodedStrings fills them, and LinkageCache keeps each linked handle
 * or linkage failure in one of five cells, so linking is attempted once per cell.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.StringDecoderK;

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
 * Instances carry only the final value set by the constructor; every other field is static and
 * shared by all instances.
 */
public class LongCaptchaValue extends Tag {
    private static long xorKeyA;
    private static long keySeed;
    private static long xorKeyC;
    private static int typeId;
    private static int encodedSize;
    private static long xorKeyB;
    private static int trueFlagB;
    private static int intKeyC;
    private static int decodedSize;
    private static int trueFlag;
    private static int labelIndex;
    private static String[] decodedStrings3;
    private static String[] encodedStrings4;
    public final long value;
    private static int falseFlag;
    private static long errorKey;
    private static long labelKeyA;
    private static int falseFlagB;
    private static int equalFlag;
    private static int intKeyA;
    private static int intKeyB;
    private static int notEqualFlag;
    private static long xorKeyD;
    /**
     * A zero shifted either way stays zero, so errorIndex is 0.
     */
    private static int errorIndex = (0 >>> 93 | 0 << -93) & ~0;
    private static long labelKeyB;

    static {
        // Shift counts are taken mod 32: -1 >>> 22 gives 0x3FF and -1 << 10 gives 0xFFFFFC00, so
        // the OR is -1 and errorIndex & intKeyA stays 0.
        intKeyA = (-1 >>> 86 | -1 << ~86 + 1) & ~0;
        errorKey = Long.reverse(6464314982693400417L);
        // Integer.reverse moves bit 31 to bit 0, so intKeyB is 1, the table index decodeSuffix
        // asks for.
        intKeyB = Integer.reverse(Integer.MIN_VALUE);
        // xorKeyA/xorKeyB, labelKeyA/labelKeyB and xorKeyC/xorKeyD are reversals of the same two
        // literals, so the three helpers that XOR a pair receive the same long.
        xorKeyA = Long.reverse(-2470826678009663647L);
        xorKeyB = Long.reverse(-8935141660703064064L);
        // 162 mod 32 is 2, so 8 >>> 2 is 2, while 8 << 30 overflows to 0; labelIndex is 2.
        labelIndex = 8 >>> 162 | 8 << ~162 + 1;
        labelKeyA = Long.reverse(-2470826678009663647L);
        labelKeyB = Long.reverse(-8935141660703064064L);
        // 6291456 is 3 times 2^21; >>> 21 gives 3 and << 11 overflows to 0, so intKeyC is 3.
        intKeyC = (6291456 >>> 53 | 6291456 << -53) & ~0;
        xorKeyC = Long.reverse(-2470826678009663647L);
        xorKeyD = Long.reverse(-8935141660703064064L);
        // 1 >>> 30 is 0 and 1 << 2 is 4, so typeId is 4.
        typeId = 1 >>> 62 | 1 << -62;
        // 2^26 >>> 26 is 1 and << 6 overflows to 0, so trueFlag is 1 and hasFlagO reports true for
        // nonzero values.
        trueFlag = (67108864 >>> 250 | 67108864 << ~250 + 1) & ~0;
        // Zero reverses to zero, so falseFlag, falseFlagB and notEqualFlag are 0 while trueFlagB
        // and equalFlag are 1; the methods read only bit 0 of these flags.
        falseFlag = Integer.reverse(0);
        trueFlagB = Integer.reverse(Integer.MIN_VALUE);
        falseFlagB = Integer.reverse(0);
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = Integer.reverse(0);
        // 2^29 reversed is 2^2, so both tables get four slots, matching the indices 0 to 3 used by
        // the four decode helpers.
        decodedSize = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);
        decodedStrings3 = new String[decodedSize];
        encodedStrings4 = new String[encodedSize];
        // Must follow the array allocation above; filling before sizing would throw a
        // NullPointerException during class initialization.
        initEncodedStrings();
    }

    // Bootstrap method: binds call sites to the static string decoder "a"
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Looks up a static method of this class by a fixed name and descriptor, adapts it to
            // the requested type with asType and wraps it in a MutableCallSite; the name s is not
            // used for the lookup.
            return new MutableCallSite(lookup.findStatic(LongCaptchaValue.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.decodeDescriptor("\u04eb\u050d\u050f\u04ef\u0513\u0532\u052a\u0540\u052c\u04fb\u0539\u052f\u053d\u0537\u0500\u0525\u0547\u0546\u053e\u0544\u053e\u0513",
                    (byte) 7, 69), LongCaptchaValue.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type
            // appended to help trace which site failed.
            throw new RuntimeException(StringDecoderB5.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0103\u0102\u0112\u0117\u0107\u010d\u0107\u00d6\u0116\u010b\u011e\u00da\u046a\u046f\u0461\u044a\u0479\u0471\u0467\u0453\u047d\u0468\u0476\u047e\u00f2",
                    (byte) 7, 66) + s + StringDecoderK.decode("\u00c7", (byte) 7, 66)
                    + type.toString(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Yields true for the same object or another LongCaptchaValue with the same value; for
        // example values 5 and 5 give equalFlag bit 1, while 5 and 6, or a non-LongCaptchaValue,
        // give notEqualFlag bit 0.
        return this != o && (!(o instanceof LongCaptchaValue)
                || ((LongCaptchaValue) o).value != value) ? (notEqualFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        // DataOutputStream writes the long as eight big-endian bytes, the same layout read
        // consumes.
        stream.writeLong(getValue());
    }

    @Override
    public long zeroLong() {
        return getValue();
    }

    public long getValue() {
        return value;
    }

    public LongCaptchaValue(long value) {
        this.value = value;
    }

    @Override
    public String decodeSuffix() {
        // Index 1 is decrypted into a label, and the value's decimal text is appended, e.g. value
        // -7 ends the string with "-7".
        return decodeSuffixText(intKeyB, xorKeyA ^ xorKeyB) + getValue();
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so 0x100000005L hashes to 5 like 5L; equal values still give
        // equal hashes, as equals requires.
        return (int) value;
    }

    // Decrypts and caches the encoded string at the given index; looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on seed, so every call with the same seed decrypts with the same
        // DES key.
        long key = seed ^ 0x21L ^ 0xed55bb59780c541aL;
        // Each index is decrypted at most once per cached result; later calls return the stored
        // string without touching the cipher.
        if (LongCaptchaValue.decodedStrings3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (61 + 8), (byte) (76 + 7),
                        (byte) (6 + 41), 67, (byte) (13 + 53), (byte) (38 + 29), (byte) (24 + 23), (byte) (58 + 22),
                        (byte) (72 + 3), (byte) (34 + 33), (byte) (81 + 2), (byte) (23 + 30), (byte) (70 + 10),
                        (byte) (15 + 82), (byte) (94 + 6), (byte) (56 + 44), (byte) (82 + 23), (byte) (30 + 80), 103},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28 + 40), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decodeMessage("\u00fe\u010b\u010a\u00cd\u010d\u0109\u0104\u010d\u0118\u0107\u00d4\u0107\u0115\u011c\u0112\u010c\u011a\u0120\u00dc\u0111\u0110\u0120\u0125\u0115\u011b\u0115\u00e4\u0124\u0119\u012c\u00e8\u0478\u047d\u046f\u0458\u0487\u047f\u0475\u0461\u048b\u0476\u0484\u048c",
                        (byte) 14, 65));
            }
            // Splits the long into its eight bytes, most significant first: key 0x0102030405060708
            // gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so decryption reproduces
            // the text only if it was encrypted with the same zero IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8; malformed Base64 or
            // bad padding surfaces as an exception through the call site.
            LongCaptchaValue.decodedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings4[index])), StandardCharsets.UTF_8);
        }
        return LongCaptchaValue.decodedStrings3[index];
    }

    @Override
    public String typeName() {
        // Index 3 of the string table supplies the type name.
        return decodeTypeName(intKeyC, xorKeyC ^ xorKeyD);
    }

    public static Tag read(DataInputStream stream) {
        try {
            // readLong needs eight bytes; a short stream raises EOFException, which the
            // IOException handler below turns into a returned tag rather than a thrown one.
            return new LongCaptchaValue(stream.readLong());
        } catch (IOException e) {
            // Callers always get a Tag: on failure an EncryptedStrings tag holding the decrypted
            // entry 0 followed by the exception message.
            return new EncryptedStrings(decodeErrorPrefix(errorIndex & intKeyA, errorKey) + e.getMessage());
        }
    }

    @Override
    public boolean hasFlagO() {
        // Nonzero values report true, zero reports false.
        return getValue() != 0L ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Override
    public long passLong(long arg) {
        // The argument is ignored; the stored value is returned unchanged.
        return getValue();
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public boolean passBoolean(boolean arg) {
        // Same rule as hasFlagO; the boolean argument never affects the result.
        return getValue() != 0L ? (trueFlagB & 1) != 0 : (falseFlagB & 1) != 0;
    }

    public String getName() {
        // Index 2 of the string table supplies the name.
        return decodeName(labelIndex, labelKeyA ^ labelKeyB);
    }

    // Fills the table of encrypted strings that "a" decrypts on demand
    private static void initEncodedStrings() {
        try {
            keySeed = -8721443001542660677L;
            // The DES key bytes are taken big-endian from this derived long, the same way as in a.
            long key = keySeed ^ 0xed55bb59780c541aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (4 + 65),
                    (byte) (20 + 63), 47, (byte) (29 + 38), (byte) (27 + 39), (byte) (28 + 39), (byte) (25 + 22),
                    (byte) (13 + 67), 75, (byte) (64 + 3), (byte) (12 + 71), (byte) (7 + 46), (byte) (47 + 33),
                    (byte) (4 + 93), (byte) (58 + 42), (byte) (76 + 24), (byte) (23 + 82), (byte) (15 + 95),
                    (byte) (15 + 88)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28 + 40), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds fixed at 1 the loop runs once, so case 0 fills all four table entries.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings4[0] = StringDecoder1.decode("\u0546\u0550\u053a\u0525\u0553\u0559\u0514\u0539\u0552\u0555\u0529\u0537\u0554\u0531\u053b\u0552\u0556\u0536\u056a\u053b\u0528\u052c\u0528\u055b\u053e\u056e\u0560\u0570\u052a\u056d\u0548\u0575\u0564\u0557\u056a\u0538\u054b\u0554\u0559\u054c\u0536\u057a\u053c\u054e\u056f\u0558\u0541\u0557\u0567\u057c\u057f\u055e\u0578\u058a\u0551\u0552",
                                (byte) 99, 68);
                        encodedStrings4[1] = StringDecoder7.decode("\u054f\u0557\u0594\u0565\u0587\u0586\u057c\u055e\u058b\u056d\u058c\u0567",
                                (byte) 99, 69);
                        encodedStrings4[2] = ErrorMessageDecoder.decode("\u0551\u0564\u057b\u0599\u059c\u0579\u0557\u058f\u056f\u056d\u0580\u059e\u057b\u0584\u057d\u0584\u05a7\u05aa\u0581\u05a5\u05a5\u0575\u0572\u0573",
                                (byte) 99, 69);
                        encodedStrings4[3] = ExceptionMessageDecoder.decode("\u0510\u0523\u053a\u0558\u055b\u0538\u0516\u054e\u052e\u052c\u053f\u055d\u053a\u0543\u053c\u0543\u0566\u0569\u0540\u0564\u0564\u0534\u0531\u0532",
                                (byte) 99, 67);
                        break;
                    case 1:
                        encodedStrings4[0] = StringDecoderG.decodeEntry("\u0587\u0591\u057b\u0566\u0594\u059a\u0555\u057a\u0593\u0596\u056a\u0578\u0595\u0572\u057c\u0593\u0597\u0577\u05ab\u057c\u0569\u056d\u0569\u059c\u057f\u05af\u05a1\u05b1\u056b\u05ae\u0589\u05b6\u05a5\u0598\u05ab\u0579\u058c\u0595\u059a\u058d\u0577\u05bb\u057e\u057a\u0596\u05a6\u0592\u05a3\u05b7\u05bb\u05a7\u05a2\u05c6\u05bb\u0592\u0593",
                                (byte) 99, 70);
                        encodedStrings4[1] = StringDecoderG2.decode("\u01ae\u01b3\u0195\u018c\u01aa\u017a\u01a5\u01af\u017c\u01c0\u01be\u018d",
                                (byte) 99, 65);
                        encodedStrings4[2] = StringDecoder1.decode("\u0510\u0523\u053a\u0558\u055b\u0538\u0516\u054e\u052e\u052c\u053e\u053b\u0558\u0563\u0522\u053c\u0554\u0524\u0554\u055d\u054c\u0544\u0531\u0532",
                                (byte) 99, 68);
                        encodedStrings4[3] = StringDecoderB3.decode("\u0510\u0523\u053a\u0558\u055b\u0538\u0516\u054e\u052e\u052c\u0540\u0534\u055a\u051c\u0560\u0543\u0520\u0563\u053a\u0536\u0555\u056a\u0531\u0532",
                                (byte) 99, 68);
                        break;
                    case 2:
                        encodedStrings4[0] = StringDecoderE.decode("\u019a\u01b0\u01bb\u0181\u019a\u01bb\u017e\u019d\u01a0\u01bd\u01a4\u0192\u01a3\u0187\u01cb\u017f\u01ca\u01af\u01bf\u018d\u01a1\u01d1\u0198\u0199",
                                (byte) 99, 65);
                        break;
                    case 4:
                        encodedStrings4[0] = StringDecoderG.decode("\u0552\u0550\u059b\u0554\u055b\u0569\u0586\u059e\u057e\u0595\u059a\u056c\u055a\u0575\u056e\u05a5\u0573\u0567\u0562\u057d\u0599\u0585\u0572\u0573",
                                (byte) 99, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Routes any failure, checked or not, out of the static initializer without wrapping
            // it.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to the type variable T is unchecked and erased, so a checked Throwable passes
     * without a throws clause; the RuntimeException return type lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSuffixText(int p0, long p1) {
        // Cell 0 holds this helper's call site, so bootstrapping happens on the first call only.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, a site name and the (int,long)String type,
                // and site verifies the returned target has exactly that type.
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call to match (int,long)String exactly, so the String cast
            // and the parameter types here must not change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows whatever the decryptor threw, including its checked crypto exceptions,
            // without wrapping.
            throw LinkageCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by all four decode helpers.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LongCaptchaValue.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a LinkageError so the cell can store them.
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the signature of c: lookup, name and requested type in, call site out as Object.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        // The call-site type every decode helper invokes: an int index and a long seed in, a
        // String out.
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeTypeName(int p0, long p1) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeErrorPrefix(int p0, long p1) {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeName(int p0, long p1) {
        LinkageCache linked = LinkageCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static final class LinkageCache {
        /**
         * One slot per cached link: 0, 2, 3 and 4 for the decode helpers' call sites, 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell wins; returning the cell's current content
            // makes racing threads all use that winner.
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Cached failures are rethrown on every access rather than retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals arguments[2],
                // the requested site type.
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
                // Errors pass through unchanged; any other Throwable from bootstrapping is wrapped
                // in BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle for the class in
                // arguments[2], which casts it to that type or fails.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Later checks overwrite earlier ones, so the most specific matching subtype is chosen
            // and IncompatibleClassChangeError remains only when none match.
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
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erasure-based rethrow as the outer rethrow, used by the decode helpers so
            // checked exceptions from the target propagate unchanged.
            throw (T) thrown;
        }
    }
}
