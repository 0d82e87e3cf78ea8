/*
 * Represents a tag holding one signed 64-bit value, read and written as eight big-endian bytes,
 * with boolean views and equality keyed on that value. Its four text strings (an error prefix, a
 * value prefix and two names) are kept as encrypted Base64 in encoded. The static initializer
 * fills encoded, and a decrypts a slot on first use and caches the plain text in decoded. Callers
 * reach a through four site methods. Each site method links a MutableCallSite once through the
 * bootstrap c, stores it or the linking error in a Linkage cell, and then invokes it with a slot
 * index and a key.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;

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

public class CaptchaToken2 extends NbtTag {

    /**
     * Evaluates to 0, since both shifts of zero are zero; this is the slot of the error prefix
     * used by readFrom.
     */
    private static int  errorPrefixIndex = 0 >>> 247 | 0 << -247;
    private static long errorPrefixKey   = Long.reverse(2105594790397289237L);
    /**
     * Shift counts are taken mod 32, so this is 8 >>> 3 | 8 << 29, which is 1 | 0 = 1 because the
     * left shift pushes the bit out; this is the value prefix slot.
     */
    private static int  valuePrefixIndex = 8 >>> 163 | 8 << -163;
    /**
     * -1 >>> 27 is 31, and ~27 + 1 is -27, a shift of 5, so -1 << 5 fills the upper bits; together
     * all 32 bits are set, so masking an index with this leaves it unchanged.
     */
    private static int  valuePrefixMask  = (-1 >>> 27 | -1 << ~27 + 1) & ~0;
    private static long valuePrefixKey   = Long.reverse(2105594790397289237L);
    /**
     * Reversing bit 30 gives bit 1, so the name slot is 2; reversing -1 for the mask gives -1
     * again.
     */
    private static int  nameIndex        = Integer.reverse(1073741824);
    private static int  nameMask         = Integer.reverse(-1);
    private static long nameKey          = Long.reverse(2105594790397289237L);
    /**
     * Reversing bits 31 and 30 gives bits 0 and 1, so the alternate name slot is 3.
     */
    private static int  altNameIndex     = Integer.reverse(-1073741824);
    private static int  altNameMask      = Integer.reverse(-1);
    private static long altNameKey       = Long.reverse(2105594790397289237L);
    /**
     * Bit 29 reversed is bit 2, so the tag id is 4.
     */
    private static int  tagId            = Integer.reverse(536870912);
    /**
     * 2 >>> 1 | 2 << 31 is 1 | 0 = 1; with flagZero at 0, hasFlagO reduces to value != 0.
     */
    private static int  flagNonZero      = 2 >>> 33 | 2 << -33;
    private static int  flagZero         = Integer.reverse(0);
    /**
     * 16384 is bit 14; 78 mod 32 is 14 and -78 mod 32 is 18, so this is 1 | 0 = 1, and with
     * booleanZero at 0, asBoolean reduces to value != 0.
     */
    private static int  booleanNonZero   = 16384 >>> 78 | 16384 << -78;
    private static int  booleanZero      = (0 >>> 45 | 0 << -45) & ~0;
    /**
     * 8192 is bit 13, shifted right by 13 and left by 19, giving 1; unequalResult below is 0, so
     * equals yields true only on its equal branch.
     */
    private static int  equalResult      = (8192 >>> 45 | 8192 << -45) & ~0;
    private static int  unequalResult    = (0 >>> 174 | 0 << -174) & ~0;
    /**
     * Both sizes evaluate to 4, one slot for each of the indices 0 to 3 used by the site methods.
     */
    private static int  decodedSize      = Integer.reverse(536870912);
    private static int  encodedSize      = Integer.reverse(536870912);
    /**
     * Plain-text cache filled lazily by a; a null slot means the string has not been decrypted
     * yet.
     */
    private static String[] decoded = new String[decodedSize];
    private static String[] encoded = new String[encodedSize];
    /**
     * Set in loadEncodedStrings before any key bytes are derived from it.
     */
    private static long keySeed;

    static {
        // Must run before any site method, because a reads the encoded slots set here.
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            keySeed = -6285669062218801981L;
            // Key material for the eight DESKeySpec bytes built below.
            long s = keySeed ^ 0xc013e12db23c6333L;

            // The transformation and factory names are built from byte arrays at run time.
            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[] {
                                (byte) (6 + 62), (byte) (24 + 45), (byte) (67 + 16), (byte) (26 + 21),
                                (byte) (2 + 65), (byte) (17 + 49), (byte) (16 + 51), 47, (byte) (18 + 62),
                                (byte) (11 + 64), (byte) (27 + 40), (byte) (8 + 75), (byte) (40 + 13),
                                (byte) (22 + 58), (byte) (74 + 23), (byte) (63 + 37), (byte) (79 + 21),
                                (byte) (82 + 23), 110, (byte) (82 + 21)
                            },
                            StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(
                            new String(new byte[] {68, 69, 83}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];

            key[0] = (byte) (s >>> 56);
            // Shifting s left by 8i brings byte i to the top and >>> 56 drops the rest, so the key
            // is s in big-endian order with key[0] as the highest byte.
            for (int i = 1; i < key.length; i++) key[i] = (byte) (s << (i * 8) >>> 56);

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));

            // Since temp is 1, the loop runs once with i equal to 0, and only case 0 executes,
            // filling slots 0 to 3, which covers every index the site methods pass.
            int temp = 1;

            for (int i = 0; i < temp; i++) {
                switch (i) {
                    case 0:
                        // Slot 0 holds the error prefix read by readFrom.
                        encoded[0] =
                                StringDecoder.decode(
                                        "\u0567\u0575\u057b\u0575\u05a1\u057b\u055b\u0597\u0576\u057c\u0568\u0598\u05a3\u057f\u05ad\u0580\u059d\u05aa\u05a2\u058b\u0583\u057c\u0581\u0588\u05ab\u056a\u0588\u0571\u05af\u05b0\u05ba\u058e\u0579\u05b2\u0577\u05a3\u05a1\u05bf\u059b\u05af\u0597\u05ba\u0598\u05a0\u058a\u05be\u05c1\u0596\u05ba\u05b9\u05c1\u05c8\u05ab\u05d2\u0599\u059a",
                                        (byte) 106,
                                        70);
                        // Slot 1 holds the prefix used by getValue.
                        encoded[1] =
                                CipherStringsDelta.decode(
                                        "\u0593\u0592\u057b\u0573\u05a4\u059b\u056d\u05a5\u059f\u05a4\u0579\u056e",
                                        (byte) 106,
                                        70);
                        // Slot 2 holds the text returned by getName.
                        encoded[2] =
                                LookupStringDecoder.decode(
                                        "\u0557\u05a0\u056b\u0573\u059e\u059a\u0580\u0582\u0565\u0593\u055f\u0573\u057c\u057d\u057f\u05a8\u0579\u058e\u056d\u0583\u0569\u058c\u0579\u057a",
                                        (byte) 106,
                                        69);
                        // Slot 3 holds the text returned by getName7.
                        encoded[3] =
                                StringDecoderA3.decode(
                                        "\u0557\u05a0\u056b\u0573\u059e\u059a\u0580\u0582\u0565\u0593\u055f\u0573\u057c\u057d\u057f\u05a8\u0579\u058e\u056d\u0583\u0569\u058c\u0579\u057a",
                                        (byte) 106,
                                        70);

                        break;

                    case 1:
                        encoded[0] =
                                StringDecoder5.decode(
                                        "\u0194\u01a2\u01a8\u01a2\u01ce\u01a8\u0188\u01c4\u01a3\u01a9\u0195\u01c5\u01d0\u01ac\u01da\u01ad\u01ca\u01d7\u01cf\u01b8\u01b0\u01a9\u01ae\u01b5\u01d8\u0197\u01b5\u019e\u01dc\u01dd\u01e7\u01bb\u01a6\u01df\u01a4\u01d0\u01ce\u01ec\u01c8\u01dc\u01c4\u01e7\u01c5\u01c0\u01af\u01e7\u01b8\u01c7\u01d4\u01de\u01e8\u01cb\u01fa\u01ff\u01c6\u01c7",
                                        (byte) 106,
                                        66);
                        encoded[1] =
                                StringDecoderD2.decode(
                                        "\u056c\u0555\u0536\u0563\u0551\u054e\u0566\u0530\u053d\u0534\u0535\u053b",
                                        (byte) 106,
                                        67);
                        encoded[2] =
                                StringDecoderA.decode(
                                        "\u0524\u056d\u0538\u0540\u056b\u0567\u054d\u054f\u0532\u0560\u0536\u054c\u056a\u0569\u056a\u054b\u057d\u0556\u055d\u057c\u057b\u0549\u0546\u0547",
                                        (byte) 106,
                                        68);
                        encoded[3] =
                                StringDecoder16.decode(
                                        "\u0184\u01cd\u0198\u01a0\u01cb\u01c7\u01ad\u01af\u0192\u01c0\u0196\u01c4\u01c6\u01ca\u01c5\u01c5\u01c8\u019d\u01cb\u01d1\u01ce\u01b9\u01a6\u01a7",
                                        (byte) 106,
                                        66);

                        break;

                    case 2:
                        encoded[0] =
                                StringDecoder17.decode(
                                        "\u0575\u057a\u055f\u055d\u058c\u057a\u0562\u059a\u0562\u0575\u0568\u056e",
                                        (byte) 106,
                                        69);

                        break;

                    case 4:
                        encoded[0] =
                                StringDecoderA2.decode(
                                        "\u01a3\u019d\u01ad\u019a\u018c\u01a6\u01c3\u01d1\u01aa\u01a2\u01c3\u01cc\u0196\u01d8\u018c\u01b4\u01c8\u01cc\u01bd\u01b7\u01d9\u01cf\u01a6\u01a7",
                                        (byte) 106,
                                        65);

                        break;

                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            // The original throwable leaves the static initializer unwrapped, so class
            // initialization fails.
            throw rethrow(e);
        }
    }

    // Decrypts and caches the encoded string at the given index; linked by name from the bootstrap c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 123 and with the same constant as in loadEncodedStrings;
        // the result supplies the eight key bytes used for decryption.
        long s = (key ^ 123L) ^ 0xc013e12db23c6333L;

        // Only the first call for an index decrypts, and later calls return the cached text; the
        // check is not locked, so concurrent first calls may each decrypt and store.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[] {
                                    (byte) (46 + 22), (byte) (60 + 9), (byte) (4 + 79), 47, (byte) (22 + 45),
                                    (byte) (38 + 28), (byte) (20 + 47), (byte) (18 + 29), 80, (byte) (69 + 6),
                                    (byte) (8 + 59), (byte) (29 + 54), (byte) (34 + 19), (byte) (28 + 52),
                                    (byte) (35 + 62), (byte) (39 + 61), (byte) (87 + 13), (byte) (88 + 17),
                                    (byte) (68 + 42), (byte) (22 + 81)
                                },
                                StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(
                        new String(new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or factory becomes an unchecked exception; the checked
                // exceptions that a declares come from key setup and decryption further down.
                throw new RuntimeException(StringDecoderF.decode(
                        "\u04a8\u04b5\u04b4\u0477\u04b7\u04b3\u04ae\u04b7\u04c2\u04b1\u047e\u04b1\u04bf\u04c6\u04bc\u04b6\u04c4\u04ca\u0486\u04bb\u04ba\u04ca\u04cf\u04bf\u04c5\u04bf\u048e\u04ce\u04c3\u04d6\u0492\u0822\u0827\u0819\u0802\u0831\u0829\u081f\u080b\u0835\u0820\u082e\u0836",
                        (byte) 48,
                        68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (s >>> 56);

            // Uses the same big-endian byte split as in loadEncodedStrings.
            for (int i2 = 1; i2 < keyBytes.length; i2++) keyBytes[i2] = (byte) (s << (i2 * 8) >>> 56);

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, decrypted and read as UTF-8; a bad key or bad
            // padding throws before the slot is written, leaving it null so a later call tries
            // again.
            decoded[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    // Bootstrap that links a call site to the static decoder a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name and descriptor decoded at run time,
            // adapts it to the requested type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(CaptchaToken2.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA2.decode(
                            "\u00f9\u011b\u011d\u00fd\u0121\u0140\u0138\u014e\u013a\u0109\u0147\u013d\u014b\u0145\u010e\u0133\u0155\u0154\u014c\u0152\u014c\u0121",
                            (byte) 41,
                            65), CaptchaToken2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, and the lookup exception is
            // kept as the cause.
            throw new RuntimeException(StringDecoderC.decode(
                    "\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u04a6\u04a5\u04b5\u04ba\u04aa\u04b0\u04aa\u0479\u04b9\u04ae\u04c1\u047d\u080d\u0812\u0804\u07ed\u081c\u0814\u080a\u07f6\u0820\u080b\u0819\u0821\u0495",
                    (byte) 41,
                    68) + name + StringDecoder5.unscramble("\u046a", (byte) 41, 67)
                    + type.toString(), e);
        }
    }

    /**
     * The tag's only state; because it is final, equals and hashCode stay stable for the life of
     * the object.
     */
    public final long value;

    public CaptchaToken2(long value) {
        this.value = value;
    }

    /**
     * Reads eight big-endian bytes; an IOException, including end of stream, yields an ErrorTag
     * whose text is the slot 0 prefix followed by the exception message instead of propagating.
     */
    public static NbtTag readFrom(DataInputStream in) {
        try {
            return new CaptchaToken2(in.readLong());
        } catch (IOException e) {
            return new ErrorTag(errorPrefixSite(errorPrefixIndex, errorPrefixKey) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes eight big-endian bytes, the same layout that readFrom reads back.
        out.writeLong(getValue3());
    }

    @Override
    public long getZeroLong() {
        return getValue3();
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        // Given the field constants, this reduces to value != 0, and defaultValue is never
        // consulted.
        return getValue3() != 0
                ? (booleanNonZero & 1) != 0
                : (booleanZero & 1) != 0;
    }

    @Override
    public boolean hasFlagO() {
        return getValue3() != 0
                ? (flagNonZero & 1) != 0
                : (flagZero & 1) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // True when o is this instance, or another CaptchaToken2 with the same value; null, other
        // types and different values take the unequal branch, which evaluates to false.
        return this != o && (!(o instanceof CaptchaToken2) || ((CaptchaToken2) o).value != this.value)
                ? (unequalResult & 1) != 0
                : (equalResult & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits, so equal values hash alike, and values that differ only above bit
        // 31 collide.
        return (int) value;
    }

    @Override
    public long asLong(long defaultValue) {
        // The default is ignored because the final field always holds a value.
        return getValue3();
    }

    @Override
    public int getTagId() {
        // Returns 4, as computed by the field initializer.
        return tagId;
    }

    public long getValue3() {
        return value;
    }

    @Override
    public String getValue() {
        // Slot 1 text followed by the decimal value, for example the prefix followed by -5 when
        // value is -5.
        return valuePrefixSite(valuePrefixIndex & valuePrefixMask, valuePrefixKey) + getValue3();
    }

    public String getName() {
        // Slot 2, since masking with -1 keeps the index at 2.
        return nameSite(nameIndex & nameMask, nameKey);
    }

    @Override
    public String getName7() {
        // Slot 3, since masking with -1 keeps the index at 3.
        return altNameSite(altNameIndex & altNameMask, altNameKey);
    }

    /**
     * The unchecked cast lets a checked throwable leave without wrapping; at the call site T is
     * inferred as RuntimeException, and the return type lets callers write throw rethrow(e) so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String altNameSite(int index, long key) {
        // Cell 0 holds this site; a null cell means it has not been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a fresh lookup, a fixed name and the (int, long) String
                // type that invokeExact below requires.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                // The error is stored so every later call rethrows it rather than trying to link
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, and the int and long
            // arguments together with the String cast match it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever a threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which all four site methods share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaToken2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so the cell only
                // ever stores that type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the earlier lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameSite(int index, long key) {
        // Same pattern as altNameSite, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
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

    private static String valuePrefixSite(int index, long key) {
        // Same pattern as altNameSite, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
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

    private static String errorPrefixSite(int index, long key) {
        // Same pattern as altNameSite, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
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

    // Lazily linked call sites and method handles, one cell each
    private static final class Linkage {
        /**
         * Five cells: 0 for the alternate name, 1 for the bootstrap handle, 2 for the name, 3 for
         * the value prefix and 4 for the error prefix.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell sticks; a thread that loses the race gets
            // the winner's entry, so all callers share one call site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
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
                // The arguments are the lookup, the name and the type, so arguments[2] is the
                // requested type; the bootstrap result must be a CallSite whose target has exactly
                // that type.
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
                // Requires a bootstrap with at least two parameters whose first is a Lookup; the
                // result then passes through an identity handle for the class in arguments[2],
                // which checks and casts it to that type.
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
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the error, with IncompatibleClassChangeError used when none of the three
            // checks match.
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
            // The cause is set to the original cause when there is one, and otherwise to the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
