/*
 * Represents a captcha packet that carries one signed 16-bit value: it reads and writes that value
 * as two bytes, reports a fixed type id, answers the flag checks by testing the value against
 * zero, and builds text forms from it. The display strings (read-error prefix, value prefix,
 * suffix, type name) sit Base64-encoded in a static table that the static initializer fills. They
 * are fetched through per-cell, lazily linked MutableCallSites whose target decrypts a slot once
 * and caches the result. The static initializer must size both tables before initStrings fills
 * them, and each string helper links its cell on first use before invoking it with an (int index,
 * long key) pair.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder02;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder15;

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

public class PacketReaderTwo extends CaptchaPacket2 {
    private static int typeNameIndex;
    private static int suffixIndex;
    private static int equalsMismatch;
    /**
     * Plaintext per table index, null until the decrypting method first fills that slot; sized
     * from decryptedCount.
     */
    private static String[] DecryptedCache;
    private static int equalsMatch;
    private static int flaggedFalse;
    private static long readErrorKeyMask;
    private static int valuePrefixIndexMask;
    private static int checkTrue;
    private static long readErrorKey;
    private static long valuePrefixKey;
    private static int flaggedTrue;
    /**
     * Base64 ciphertext per index, written by initStrings and read by the decrypting method; sized
     * from encryptedCount.
     */
    private static String[] EncryptedStrings;
    private static int typeId;
    private static long typeNameKey;
    private static long keySeed;
    public final short value;
    /**
     * Zero shifted any distance stays zero, so the read-error string lives in slot 0.
     */
    private static int readErrorIndex = 0 >>> 150 | 0 << -150;
    private static int valuePrefixIndex;
    private static int encryptedCount;
    private static int checkFalse;
    private static long suffixKey;
    private static int decryptedCount;
    private static int suffixIndexMask;

    static {
        // Each key is stored bit-reversed and restored here; the string helpers receive these
        // keys, sometimes XORed with a mask field, and pass them on as the decryption key.
        readErrorKey = Long.reverse(1233282003103119364L);
        readErrorKeyMask = Long.reverse(-7782220156096217088L);
        // Java masks int shift counts to their low five bits, so 2 >>> 129 shifts by 1 giving 1,
        // while 2 << -129 shifts by 31 and pushes the bit out, leaving 0; the OR gives slot 1.
        valuePrefixIndex = 2 >>> 129 | 2 << ~129 + 1;
        valuePrefixIndexMask = Integer.reverse(-1);
        valuePrefixKey = Long.reverse(-8854781162206791676L);
        // 256 >>> 71 shifts by 7 giving 2, and 256 << -71 shifts by 25 and overflows to 0, so the
        // suffix uses slot 2; the mask of Integer.reverse(-1) is -1 and keeps every bit.
        suffixIndex = (256 >>> 71 | 256 << ~71 + 1) & ~0;
        suffixIndexMask = Integer.reverse(-1);
        suffixKey = Long.reverse(-8854781162206791676L);
        // A shift count of 96 masks to 0, so both halves equal 3 and the type name uses slot 3.
        typeNameIndex = (3 >>> 96 | 3 << -96) & ~0;
        typeNameKey = Long.reverse(-8854781162206791676L);
        // 1 >>> 63 shifts by 31 giving 0, and 1 << -63 shifts by 1 giving 2, so getType reports 2.
        typeId = (1 >>> 63 | 1 << -63) & ~0;
        // Only bit 0 of these four fields is read; reversing Integer.MIN_VALUE moves its top bit
        // to bit 0 giving 1, and reversing 0 gives 0, so the "True" fields yield true and the
        // "False" fields yield false.
        flaggedTrue = Integer.reverse(Integer.MIN_VALUE);
        flaggedFalse = Integer.reverse(0);
        checkTrue = Integer.reverse(Integer.MIN_VALUE);
        checkFalse = (0 >>> 146 | 0 << -146) & ~0;
        // 32768 >>> 15 gives 1 and 32768 << 17 overflows to 0, so equalsMatch is 1 and a match
        // yields true.
        equalsMatch = (32768 >>> 15 | 32768 << ~15 + 1) & ~0;
        equalsMismatch = Integer.reverse(0);
        // Reversing 2^29 gives 4, and 2^18 shifted right by 16 also gives 4 with the left shift
        // overflowing to 0, so both tables hold four slots, covering indices 0 to 3.
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = 262144 >>> 112 | 262144 << -112;
        DecryptedCache = new String[decryptedCount];
        EncryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, because it writes straight into EncryptedStrings.
        initStrings();
    }

    public short getValue() {
        return value;
    }

    @Override
    public short getShortValue() {
        return getValue();
    }

    @Override
    public boolean equals(Object o) {
        // Yields true for the same object or for another PacketReaderTwo holding the same value;
        // any other type or a differing value takes the equalsMismatch branch, which yields false.
        return this != o && (!(o instanceof PacketReaderTwo)
                || ((PacketReaderTwo) o).value != value) ? (equalsMismatch & 1) != 0
                : (equalsMatch & 1) != 0;
    }

    @Override
    public int getType() {
        return typeId;
    }

    /**
     * Consumes exactly two bytes, read big-endian by DataInputStream.
     */
    public static CaptchaPacket2 read(DataInputStream input) {
        try {
            return new PacketReaderTwo(input.readShort());
        } catch (IOException e) {
            // A read failure becomes an EncryptedText packet whose text is the decrypted prefix
            // from slot 0 plus the exception message, so callers get a packet object back instead
            // of an IOException.
            return new EncryptedText(readErrorPrefix(readErrorIndex, readErrorKey ^ readErrorKeyMask) + e.getMessage());
        }
    }

    // Bootstrap method for the string call sites; binds them to the decrypting method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class by a name built from bytes and a descriptor
        // decoded by StringDecoder1, then adapts it with asType to the exact type the call site
        // asked for.
        try {
            return new MutableCallSite(lookup.findStatic(PacketReaderTwo.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder1.unscramble("\u011d\u013f\u0141\u0121\u0145\u0164\u015c\u0172\u015e\u012d\u016b\u0161\u016f\u0169\u0132\u0157\u0179\u0178\u0170\u0176\u0170\u0145",
                    (byte) 59, 66), PacketReaderTwo.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown as a RuntimeException whose message
            // carries the requested name and type, with the original as its cause.
            throw new RuntimeException(MethodDescriptorDecoder.decode("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u016b\u016a\u017a\u017f\u016f\u0175\u016f\u013e\u017e\u0173\u0186\u0142\u04af\u04b8\u04c8\u04c9\u04dd\u04e1\u04ae\u04d7\u04d6\u04c0\u04d4\u04c2\u04e7\u04c7\u04e6\u015d",
                    (byte) 59, 65) + name + MethodDescriptorDecoder.decipher("\u04a0", (byte) 59, 68)
                    + type.toString(), e);
        }
    }

    @Override
    public String getTypeName() {
        // Reads slot 3 through its own call-site cell.
        return typeNameString(typeNameIndex, typeNameKey);
    }

    @Override
    public boolean isFlagged() {
        // Nonzero values report flagged, zero does not, by the bit-0 rule on flaggedTrue and
        // flaggedFalse.
        return getValue() != 0 ? (flaggedTrue & 1) != 0 : (flaggedFalse & 1) != 0;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants; a different key gives different DES key
        // bytes, which usually makes doFinal throw BadPaddingException.
        long derivedKey = key ^ 0x29L ^ 0xb2b4a3cc57fd83ecL;
        // Only the first call for an index decrypts; later calls return the cached string without
        // touching the cipher.
        if (PacketReaderTwo.DecryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and SecretKeyFactory are built on each cache miss; neither is kept
                // between calls.
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (21 + 48), (byte) (73 + 10),
                        (byte) (18 + 29), (byte) (31 + 36), 66, (byte) (21 + 46), (byte) (26 + 21), (byte) (49 + 31),
                        (byte) (66 + 9), (byte) (18 + 49), (byte) (50 + 33), (byte) (15 + 38), (byte) (49 + 31),
                        (byte) (8 + 89), (byte) (55 + 45), (byte) (19 + 81), (byte) (22 + 83), (byte) (68 + 42),
                        (byte) (66 + 37)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (8 + 61), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing provider algorithm is turned into an unchecked RuntimeException with a
                // decoded message.
                throw new RuntimeException(MessageStrings.decode("\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u0179\u0178\u0188\u018d\u017d\u0183\u017d\u014c\u018c\u0181\u0194\u0150\u04bd\u04c6\u04d6\u04d7\u04eb\u04ef\u04bc\u04e5\u04e4\u04ce\u04e2\u04d0\u04f5\u04d5\u04f4",
                        (byte) 66, 65));
            }
            // Splits the long into eight big-endian bytes: byte k is (derivedKey << 8k) >>> 56, so
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (int) (derivedKey << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the eight key bytes go through DESKeySpec and the
            // factory, with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8 before it is cached
            // in the same slot.
            PacketReaderTwo.DecryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(EncryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return PacketReaderTwo.DecryptedCache[index];
    }

    public String getSuffix() {
        // Slot 2 masked with -1 stays 2.
        return suffixString(suffixIndex & suffixIndexMask, suffixKey);
    }

    private static void initStrings() {
        try {
            keySeed = 2314827571021133960L;
            // Same XOR constant that the decrypting method applies, here on the seed alone; the
            // byte split below follows the same big-endian pattern.
            long key = keySeed ^ 0xb2b4a3cc57fd83ecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (30 + 39), 83,
                    (byte) (45 + 2), (byte) (40 + 27), (byte) (65 + 1), (byte) (50 + 17), (byte) (28 + 19),
                    (byte) (24 + 56), (byte) (53 + 22), (byte) (13 + 54), (byte) (9 + 74), (byte) (10 + 43),
                    (byte) (52 + 28), (byte) (71 + 26), (byte) (57 + 43), 100, (byte) (83 + 22), (byte) (56 + 54),
                    (byte) (7 + 96)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (14 + 69)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop body runs once, for index 0, and case 0 fills all
            // four slots of EncryptedStrings.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        EncryptedStrings[0] = StringDecoderH.unmask("\u057b\u0586\u0546\u057d\u056d\u056b\u0562\u054d\u0575\u0567\u0567\u0566\u0585\u056b\u0571\u0596\u0599\u0594\u0599\u055f\u059a\u057f\u0559\u0582\u0596\u0576\u058f\u059a\u0580\u0560\u059d\u0584\u05a4\u0596\u058a\u0567\u0582\u059a\u05a0\u0570\u05a4\u057e\u0598\u0571\u058e\u05aa\u0573\u058f\u059b\u05b6\u0587\u0577\u059e\u059a\u0587\u0588",
                                (byte) 88, 69);
                        EncryptedStrings[1] = StringDecoder15.decipher("\u0513\u0525\u0515\u0503\u052e\u04f3\u052b\u050c\u052e\u0518\u0508\u0505",
                                (byte) 88, 68);
                        EncryptedStrings[2] = StringDecoder01.decipher("\u0527\u0507\u04f0\u0528\u0507\u0526\u0518\u0505\u0526\u053f\u04f8\u051e\u052f\u0532\u04fb\u0520\u0531\u0517\u0536\u0514\u053d\u0513\u0510\u0511",
                                (byte) 88, 68);
                        EncryptedStrings[3] = DescriptorStrings.decipher("\u0527\u0507\u04f0\u0528\u0507\u0526\u0518\u0505\u0526\u053f\u04f8\u051e\u052f\u0532\u04fb\u0520\u0531\u0517\u0536\u0514\u053d\u0513\u0510\u0511",
                                (byte) 88, 68);
                        break;
                    case 1:
                        EncryptedStrings[0] = StringDecoder112.decipher("\u0524\u052f\u04ef\u0526\u0516\u0514\u050b\u04f6\u051e\u0510\u0510\u050f\u052e\u0514\u051a\u053f\u0542\u053d\u0542\u0508\u0543\u0528\u0502\u052b\u053f\u051f\u0538\u0543\u0529\u0509\u0546\u052d\u054d\u053f\u0533\u0510\u052b\u0543\u0549\u0519\u054d\u0527\u0540\u054e\u0536\u0543\u053f\u0524\u0563\u0545\u0538\u0539\u054a\u052a\u0526\u0558\u052b\u053f\u0543\u0549\u0542\u053e\u0567\u053e",
                                (byte) 88, 68);
                        EncryptedStrings[1] = StringDecoderG.decode("\u0162\u01a9\u018a\u0194\u0180\u0168\u0166\u018a\u0169\u019f\u017a\u0177",
                                (byte) 88, 65);
                        EncryptedStrings[2] = MessageStrings.unscramble("\u0199\u0179\u0162\u019a\u0179\u0198\u018a\u0177\u0198\u01b1\u0169\u0185\u0166\u0190\u0170\u0172\u01b2\u0179\u01b6\u01b8\u018a\u01bb\u0182\u0183",
                                (byte) 88, 66);
                        EncryptedStrings[3] = StringDecoderA.unscramble("\u0199\u0179\u0162\u019a\u0179\u0198\u018a\u0177\u0198\u01b1\u016b\u019b\u01a7\u018c\u01b7\u01ad\u01a6\u01b0\u01a6\u01b5\u01a5\u01bb\u0182\u0183",
                                (byte) 88, 66);
                        break;
                    case 2:
                        EncryptedStrings[0] = ByteStringDecoder.reveal("\u054b\u054a\u0563\u0542\u054c\u0548\u0571\u0588\u0593\u057f\u0552\u056e\u0559\u055a\u0574\u0591\u056e\u059b\u058b\u0552\u059b\u057a\u0567\u0568",
                                (byte) 88, 70);
                        break;
                    case 4:
                        EncryptedStrings[0] = StringDecoder02.unmask("\u0546\u058e\u055c\u0568\u0580\u057e\u054a\u058d\u054d\u0575\u055f\u0588\u058e\u0577\u056e\u059d\u055a\u057b\u0597\u0560\u0593\u055a\u056c\u059e\u0581\u0596\u0563\u0587\u0568\u0597\u0563\u0582",
                                (byte) 88, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged; thrown from the static
            // initializer, a non-Error then reaches callers as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public PacketReaderTwo(short value) {
        this.value = value;
    }

    @Override
    public boolean checkFlag(boolean caseSensitive) {
        // The caseSensitive argument plays no part; the result depends only on whether the value
        // is zero.
        return getValue() != 0 ? (checkTrue & 1) != 0 : (checkFalse & 1) != 0;
    }

    @Override
    public String getValueText() {
        // Prepends the slot-1 string to the decimal value, so a value of -5 ends the text with
        // "-5".
        return valuePrefixString(valuePrefixIndex & valuePrefixIndexMask, valuePrefixKey) + getValue();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the same two big-endian bytes that read consumes, so write and read round-trip
        // the value.
        out.writeShort(getValue());
    }

    @Override
    public int hashCode() {
        // The short widens to an int, so packets with equal values give equal hashes, matching
        // equals.
        return value;
    }

    @Override
    public short getShortOr(short defaultValue) {
        // The default is never used because this packet always holds a value.
        return getValue();
    }

    /**
     * The cast to T is erased at runtime, so a checked exception passes out undeclared; the return
     * type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String readErrorPrefix(int index, long key) {
        // Cell 0 holds the call site for the read-error string; it is linked on first use and
        // reused afterwards.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Creates the site by running the bootstrap with a lookup, a name and the (int,
                // long)String type; a LinkageError is stored so every later call fails the same
                // way.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which the String cast and the
            // argument types supply here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from decryption, including its checked cipher exceptions, propagate
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method c, which all four string helpers share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketReaderTwo.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error if linking failed, so each later call repeats that failure.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) Object signature of c.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Every string site takes a table index and a long key and returns the decrypted text.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link-then-invoke pattern as readErrorPrefix, using cell 2.
     */
    private static String typeNameString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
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

    /**
     * Same pattern, using cell 3.
     */
    private static String suffixString(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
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

    /**
     * Same pattern, using cell 4.
     */
    private static String valuePrefixString(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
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

    // Lazily linked call sites and handles, kept once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Five cells: 0 read-error site, 1 bootstrap handle, 2 type-name site, 3 suffix site, 4
         * value-prefix site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer install a value; racing threads all return
            // whatever that writer stored, so each cell is set at most once.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access instead of being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, in that order; arguments[2] is the
                // MethodType checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, since
                // invokeExact callers depend on that exact type.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, then
         * passes the result through an identity handle on the class in arguments[2], which casts
         * it to that class.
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
         * A LinkageError cause is returned as is; otherwise the exception type chooses
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind.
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
            // Keeps the deepest known cause: the exception's own cause if it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer class, so call-site throwables leave the helpers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
