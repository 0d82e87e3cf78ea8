/*
 * Reads and writes length-prefixed values on Netty buffers in the 7-bit variable-length integer
 * format: strings and byte arrays go out as a VarInt byte count followed by the bytes, and NBT
 * tags are streamed through a DataOutputStream. The messages for the exceptions these codecs throw
 * are not literals; each error helper lazily links a MutableCallSite through the bootstrap c and
 * invokes its target with an index and a mask. The target, the method a according to its comment,
 * decrypts one Base64 entry of encodedStrings on first use and memoizes it in decodedStrings. The
 * static initializer must fill encodedStrings before any error helper runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtTag;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.NoArgsConstructor;

/**
 * Every member is static and the class is abstract, so it is used only through its static methods;
 * Lombok generates the no-argument constructor.
 */
@NoArgsConstructor
public abstract class ByteBufCodec {

    /**
     * Limit on text.length(), counted in UTF-16 chars and not encoded bytes: 32767 chars that each
     * take three UTF-8 bytes still pass and produce a 98301-byte payload.
     */
    private static final int maxStringChars = 32767;

    /**
     * Assigned only in initStrings, where it is XORed with a fixed constant to form the working
     * key.
     */
    private static long cipherKey;

    /**
     * Memo of decrypted messages, indexed like encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static final String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initStrings; the five slots match the indices 0 to 4 that the
     * error helpers pass.
     */
    private static final String[] encodedStrings;

    static {
        // Both arrays must exist before initStrings runs, because it stores into encodedStrings.
        decodedStrings = new String[5];
        encodedStrings = new String[5];
        initStrings();
    }

    /**
     * Throws DecoderException for text longer than maxStringChars; otherwise writes the UTF-8 byte
     * count as a VarInt, then the bytes. A null text throws NullPointerException at the length
     * check.
     */
    public static void writeString(ByteBuf buf, String text) {
        if (text.length() > maxStringChars) {
            // The format pattern comes from message slot 2 through its call site, and
            // String.format fills in the offending length.
            throw new DecoderException(String.format(
                    writeStringError(2, Long.reverse(-3004376222439437627L) ^ Long.reverse(-1152921504606846976L)), text.length()));
        } else {
            // The prefix is the encoded byte count, which exceeds the char count for non-ASCII
            // text.
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }

    /**
     * The prefix is a single signed byte, not a VarInt, so only lengths 0 to 127 succeed; a prefix
     * byte of 0x80 or above reads as negative and yields null.
     */
    public static @Nullable String readNullableString(ByteBuf buf) {
        byte length = buf.readByte();
        // Returns null without rewinding, so the prefix byte stays consumed; e.g. prefix 5 with
        // only 3 bytes left returns null and leaves those 3 bytes unread.
        if (length < 0 || buf.readableBytes() < length) {
            return null;
        }

        byte[] array = new byte[length];
        buf.readBytes(array);
        return new String(array, StandardCharsets.UTF_8);
    }

    private static final int maxBytesLength = 32767;

    /**
     * Same layout as writeString but for raw bytes: a VarInt count, then the array. Arrays over
     * maxBytesLength throw DecoderException using message slot 3.
     */
    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        if (bytes.length > maxBytesLength) {
            throw new DecoderException(String.format(
                    writeByteArrayError(3, Long.reverse(-3004376222439437627L) ^ Long.reverse(-1152921504606846976L)), bytes.length));
        } else {
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }

    /**
     * Writes the tag id, then the name when it is non-null, then the tag payload. A null name
     * omits the name bytes entirely.
     */
    public static void writeNbt(ByteBuf buf, NbtTag tag, @Nullable String name) {
        try {
            // The stream writes straight into buf at its writer index and is never closed, so buf
            // stays with the caller.
            DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
            tag.writeId(out);
            if (name != null) {
                // writeUTF emits a two-byte length followed by modified UTF-8.
                out.writeUTF(name);
            }
            tag.write(out);
        } catch (Exception e) {
            // Any failure, including an IOException from the stream or the tag, is wrapped with
            // message slot 4.
            throw new RuntimeException(writeNbtError(4, Long.reverse(2760231300594797253L)), e);
        }
    }

    /**
     * Returns null instead of throwing for a malformed prefix (readVarIntMax gives -1), a length
     * above max, or too few readable bytes. Prefix bytes already read stay consumed: a prefix of
     * 20 with max 16 returns null after reading it.
     */
    public static @Nullable String readNullableStringMax(ByteBuf buf, int max) {
        // Limits the prefix to the byte count needed to encode max, so an over-long VarInt is cut
        // off early instead of read in full.
        int length = readVarIntMax(buf, VarInts.varIntSize(max));
        if (length < 0 || length > max || buf.readableBytes() < length) {
            return null;
        }

        byte[] array = new byte[length];
        buf.readBytes(array);
        return new String(array, StandardCharsets.UTF_8);
    }

    /**
     * Each output byte carries 7 bits, lowest group first, with 0x80 set on every byte but the
     * last. The one- and two-byte cases are inlined here and the rest go to writeVarIntLong.
     * Example 300: bits above 7 are set but none from bit 14 up, so the short is (44 | 0x80) << 8
     * | (300 >>> 7) = 0xAC02, giving bytes AC 02.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        // Zero when the value fits in 7 bits (0 to 127); every negative int has its high bits set
        // and so ends up in the five-byte case.
        if ((value & 0x00000000_FFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0x00000000_FFFFC000) == 0) {
            buf.writeShort((value & 0x0000007F | 0x00000080) << 8 | (value >>> 7));
        } else {
            writeVarIntLong(buf, value);
        }
    }

    /**
     * Handles every length, repeating the first two tests so it also works when called directly:
     * three bytes below 2^21, four below 2^28, and five otherwise, which includes every negative
     * value.
     */
    private static void writeVarIntLong(ByteBuf buf, int value) {
        if ((value & 0x00000000_FFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0x00000000_FFFFC000) == 0) {
            buf.writeShort((value & 0x0000007F | 0x00000080) << 8 | (value >>> 7));
        } else if ((value & 0x00000000_FFE00000) == 0) {
            // writeMedium writes three big-endian bytes: the low group with 0x80, the middle group
            // with 0x80, then value >>> 14, which fits in 7 bits because bits 21 and up are clear.
            buf.writeMedium((value & 0x0000007F | 0x00000080) << 16 | (((value >>> 7) & 0x0000007F | 0x00000080)) << 8 | (value >>> 14));
        } else if ((value & 0x00000000_F0000000) == 0) {
            /*
            0x0000007F: 0b00000000000000000000000001111111
            0x00000080: 0b00000000000000000000000010000000
            * */
            buf.writeInt(
                    (value & 0x0000007F | 0x00000080) << 24 |
                            (((value >>> 7) & 0x0000007F | 0x00000080)) << 16 |
                            ((value >>> 14) & 0x0000007F | 0x00000080) << 8 |
                            (value >>> 21)
            );
        } else {
            // The first four groups, each flagged with 0x80, go out in one int; the remaining top
            // bits follow as a fifth byte.
            buf.writeInt(
                    (value & 0x0000007F | 0x00000080) << 24 |
                            (((value >>> 7) & 0x0000007F | 0x00000080)) << 16 |
                            ((value >>> 14) & 0x0000007F | 0x00000080) << 8 |
                            ((value >>> 21) & 0x0000007F | 0x00000080)
            );

            // value >>> 28 is 0 to 15, so the last byte never has the continuation bit; -1 encodes
            // as FF FF FF FF 0F.
            buf.writeByte(
                    (value >>> 28)
            );
        }
    }

    /**
     * Unlike the nullable readers this throws: DecoderException when the length exceeds maxLength,
     * formatted with maxLength, then length. There is no check against readableBytes, so a short
     * buffer makes Netty's readBytes throw.
     */
    public static String readStringLimited(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        if (length > maxLength) {
            throw new DecoderException(String.format(
                    readStringError(0, Long.reverse(2760231300594797253L)), maxLength, length));
        }

        byte[] array = new byte[length];
        buf.readBytes(array);
        return new String(array, StandardCharsets.UTF_8);
    }

    /**
     * Reads at most five bytes, ORing each 7-bit group in at 7 * index and returning at the first
     * byte whose high bit is clear. Example AC 02: 0x2C = 44, then 2 << 7 = 256, giving 300.
     */
    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        // Never reads past the readable bytes; an empty buffer skips the loop and throws.
        int length = Math.min(5, buf.readableBytes());
        for (int index = 0; index < length; index++) {
            byte serialized = buf.readByte();
            value |=
                    (serialized & 0x7F)
                            << index * 7;
            if ((serialized & 0x80) != 0x80) {
                return value;
            }
        }

        // Reached when five bytes all have the continuation bit or the buffer ends first; the
        // bytes read stay consumed.
        throw new CorruptedFrameException(readVarIntError(1, Long.reverse(2760231300594797253L)));
    }

    /**
     * Same decoding as readVarInt, but with a caller-chosen byte limit, and it returns -1 instead
     * of throwing. A valid FF FF FF FF 0F also decodes to -1, so callers must treat every negative
     * result as invalid, as readNullableStringMax does.
     */
    public static int readVarIntMax(ByteBuf buf, int maxBytes) {
        int value = 0;
        int length = Math.min(maxBytes, buf.readableBytes());
        for (int index = 0; index < length; index++) {
            byte b = buf.readByte();
            value |=
                    (b & 0x7F)
                            << index * 7;
            if ((b & 0x80) != 0x80) {
                return value;
            }
        }

        return -1;
    }

    // Bootstrap of the string call sites; looked up by its name "c"
    static Object c(MethodHandles.Lookup l, String s, MethodType mtdesc) {
        try {
            // The target is a static method of this class, found by a name and a descriptor built
            // at run time, then adapted with asType to the requested site type (int, long) ->
            // String; CallSiteLinker.s checks that type again.
            return new MutableCallSite(l.findStatic(ByteBufCodec.class, s((byte) 97),
                    MethodType.fromMethodDescriptorString(CharShift.unscramble("\u0488\u04aa\u04ac\u048c\u04b0\u04cf\u04c7\u04dd\u04c9\u0498\u04d6\u04cc\u04da\u04d4\u049d\u04c2\u04e4\u04e3\u04db\u04e1\u04db\u04b0",
                            (byte) 57, 67), ByteBufCodec.class.getClassLoader())).asType(mtdesc));
        } catch (Exception e) {
            // Lookup failures become a RuntimeException whose message ends with the requested name
            // and type.
            throw new RuntimeException(CharMask.unmask("\u0154\u0161\u0160\u0123\u0163\u015f\u015a\u0163\u016e\u015d\u012a\u015d\u016b\u0172\u0168\u0162\u0170\u0176\u0132\u04bf\u04ab\u04c1\u04ad\u04b0\u04a4\u04ca\u04b4\u04a7\u04b6\u0148",
                    (byte) 57, 66) + s + TextScramble.restore("\u052f", (byte) 57, 70) + mtdesc.toString(), e);
        }
    }

    // Cipher = DES | Padding = PKCS5Padding | Mode = CBC | IV zero | UTF-8 output
    private static void initStrings() {
        try {
            cipherKey = -6678702343922224533L;
            // XOR with a fixed constant; a uses the same constant together with its mask ^ 15 to
            // form each entry's key.
            final long key = cipherKey ^ 0xf0473a4ad8e91b8bL;
            Cipher cipher = Cipher.getInstance(s((byte) (42 + 26), (byte) (15 + 54), (byte) 83, (byte) (38 + 9), (byte) (64 + 3), (byte) (63 + 3), (byte) (55 + 12), (byte) 47, (byte) (32 + 48), (byte) (45 + 30), (byte) (48 + 19), (byte) (45 + 38), (byte) (45 + 8), (byte) (71 + 9), (byte) (21 + 76), (byte) (27 + 73), (byte) (78 + 22), (byte) (7 + 98), (byte) (54 + 56), (byte) (24 + 79)));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(s((byte) (17 + 51), (byte) 69, (byte) 83));
            byte[] space = new byte[8]; // initialized with zeros
            // Splits the key into 8 bytes, most significant first: byte i is (key << 8i) >>> 56,
            // so i = 0 takes bits 63 to 56 and i = 7 takes bits 7 to 0.
            space[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                space[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(space)), new IvParameterSpec(new byte[8]));

            // With n fixed at 1, the loop body runs once with i = 0, so the values stored in
            // encodedStrings are those of case 0.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0x00:
                        encodedStrings[0x00] = TextVault.restore("\u056b\u053e\u053b\u054b\u056a\u054e\u0548\u0561\u0546\u0561\u0544\u053f\u0553\u054a\u0554\u0541\u0543\u0554\u055d\u057c\u0547\u0576\u053d\u056b\u0570\u057d\u0552\u0541\u0541\u0582\u055c\u056a\u057a\u054b\u0542\u055a\u054c\u0590\u0560\u0563\u054d\u0588\u0585\u057f\u058b\u0560\u056f\u0559\u059b\u0557\u0572\u0587\u0558\u055a\u0556\u055b\u056d\u0580\u057c\u059d\u0584\u059e\u055e\u058a\u0577\u0594\u057b\u059a\u0581\u059b\u05ae\u059b\u0569\u056f\u056a\u0570\u05a8\u05a5\u0582\u05ae\u05ad\u0574\u0588\u05b0\u057d\u05bd\u0584\u0585",
                                (byte) 53, 70);
                        encodedStrings[0x01] = StringVault.decode("\u012c\u0155\u013b\u013f\u015e\u0166\u0139\u0146\u013f\u0155\u015d\u0123\u0142\u0138\u016c\u0170\u015b\u012e\u0154\u016e\u0171\u014c\u0175\u016b\u0178\u0139\u0146\u017d\u0134\u0172\u0177\u013d",
                                (byte) 53, 65);
                        encodedStrings[0x02] = CharMask.unscramble("\u0487\u0498\u04cb\u04c8\u04a1\u04c6\u048b\u049f\u049e\u04d7\u04b7\u04d5\u04b2\u04ba\u04cc\u04ae\u04d6\u04a7\u049c\u04d9\u04a1\u04c2\u04df\u04ac\u04a4\u04d3\u04e5\u04bb\u04b4\u04db\u04c6\u04a5\u04c1\u04ee\u04c0\u04a6\u04ea\u04ea\u04ed\u04f4\u04ae\u04ad\u04c8\u04f7\u04ee\u04e6\u04e3\u04bb\u04eb\u04d7\u04eb\u04f0\u04cd\u0503\u0501\u04d5\u04f3\u04d9\u04f2\u04fb\u04d1\u04c1\u04c9\u04cb\u04ca\u04f9\u04fb\u04e2\u050b\u050a\u04e3\u0511\u04e0\u04ee\u0506\u050f\u04e6\u04d1\u04e5\u04d2\u04d9\u04f0\u04d6\u04e8\u0514\u04f0\u0519\u0505\u04f7\u0502\u04fb\u04fc\u0521\u0507\u04fa\u052c",
                                (byte) 53, 67);
                        encodedStrings[0x03] = TextMask.unmask("\u011c\u012d\u0160\u015d\u0136\u015b\u0120\u0134\u0133\u016c\u0154\u0123\u0159\u016c\u0158\u014a\u0149\u0173\u014c\u014d\u0150\u0137\u016a\u0133\u0131\u016f\u0178\u0176\u017c\u017e\u0151\u0154\u013f\u0142\u015c\u016f\u0152\u0144\u0188\u0143\u016b\u0147\u015c\u0158\u015a\u018c\u0168\u0171\u0166\u0188\u0152\u014e\u0189\u0171\u0182\u014b\u0177\u018b\u0189\u016b\u0154\u0155\u0180\u0153\u0177\u0197\u018d\u01a4\u0186\u017c\u015a\u0176\u019b\u0161\u0187\u01a1\u017f\u016c\u01a9\u019e\u017b\u0183\u017f\u01a1\u016f\u0176\u0187\u0186\u01a8\u016d\u01ba\u018a\u01be\u017b\u018c\u017a",
                                (byte) 53, 66);
                        encodedStrings[0x04] = StringMask.decode("\u013c\u014f\u0155\u0160\u0155\u0121\u013d\u0128\u0144\u0167\u0146\u0164\u0146\u0128\u015d\u0143\u016f\u0166\u0140\u0165\u012e\u0129\u0157\u0154\u0173\u0157\u014c\u0178\u0157\u0179\u013b\u016a",
                                (byte) 53, 65);
                        break;
                    case 0x01:
                        encodedStrings[0x00] = TextCipher.reveal("\u04ce\u04a1\u049e\u04ae\u04cd\u04b1\u04ab\u04c4\u04a9\u04c4\u04a7\u04a2\u04b6\u04ad\u04b7\u04a4\u04a6\u04b7\u04c0\u04df\u04aa\u04d9\u04a0\u04ce\u04d3\u04e0\u04b5\u04a4\u04a4\u04e5\u04bf\u04cd\u04dd\u04ae\u04a5\u04bd\u04af\u04f3\u04c3\u04c6\u04b0\u04eb\u04e8\u04e2\u04ee\u04c3\u04d2\u04bc\u04fe\u04ba\u04d5\u04ea\u04bb\u04bd\u04b9\u04be\u04d0\u04e3\u04df\u0500\u04e7\u0501\u04c1\u04ed\u04da\u04f7\u04de\u04fd\u04e4\u04fe\u0511\u04fe\u04cc\u04d2\u04d6\u050a\u04ed\u0519\u0516\u04f9\u04f5\u04e8\u0500\u04e0\u04fa\u04ea\u04e7\u04e8",
                                (byte) 53, 68);
                        encodedStrings[0x01] = StringCipher.unscramble("\u0497\u04c0\u04a6\u04aa\u04c9\u04d1\u04a4\u04b1\u04aa\u04c0\u04c8\u048e\u04ad\u04a3\u04d7\u04db\u04c6\u0499\u04bf\u04d9\u04dc\u04b1\u04cc\u04ae\u04df\u04e6\u04c6\u04c0\u049b\u04a0\u04b7\u04a7",
                                (byte) 53, 67);
                        encodedStrings[0x02] = CharCipher.unscramble("\u0487\u0498\u04cb\u04c8\u04a1\u04c6\u048b\u049f\u049e\u04d7\u04b7\u04d5\u04b2\u04ba\u04cc\u04ae\u04d6\u04a7\u049c\u04d9\u04a1\u04c2\u04df\u04ac\u04a4\u04d3\u04e5\u04bb\u04b4\u04db\u04c6\u04a5\u04c1\u04ee\u04c0\u04a6\u04ea\u04ea\u04ed\u04f4\u04ae\u04ad\u04c8\u04f7\u04ee\u04e6\u04e3\u04bb\u04eb\u04d7\u04eb\u04f0\u04cd\u0503\u0501\u04d5\u04f3\u04d9\u04f2\u04fb\u04d1\u04c1\u04c9\u04cb\u04ca\u04f9\u04fb\u04e2\u050b\u050a\u04e3\u0511\u04e0\u04ee\u0506\u050f\u04e6\u04d1\u04e5\u04d2\u04d9\u04f0\u04d6\u04e8\u0514\u04ec\u04db\u04f9\u0516\u0522\u0520\u051f\u0527\u04e5\u050b\u0521",
                                (byte) 53, 67);
                        encodedStrings[0x03] = TextVault.reveal("\u0487\u0498\u04cb\u04c8\u04a1\u04c6\u048b\u049f\u049e\u04d7\u04bf\u048e\u04c4\u04d7\u04c3\u04b5\u04b4\u04de\u04b7\u04b8\u04bb\u04a2\u04d5\u049e\u049c\u04da\u04e3\u04e1\u04e7\u04e9\u04bc\u04bf\u04aa\u04ad\u04c7\u04da\u04bd\u04af\u04f3\u04ae\u04d6\u04b2\u04c7\u04c3\u04c5\u04f7\u04d3\u04dc\u04d1\u04f3\u04bd\u04b9\u04f4\u04dc\u04ed\u04b6\u04e2\u04f6\u04f4\u04d6\u04bf\u04c0\u04eb\u04be\u04e2\u0502\u04f8\u050f\u04f1\u04e7\u04c5\u04e1\u0506\u04cc\u04f2\u050c\u04ea\u04d7\u0514\u0509\u04e6\u04ee\u04ea\u050c\u04da\u04dc\u0515\u0524\u04dc\u0519\u0503\u0525\u0515\u04fd\u0506\u04e6",
                                (byte) 53, 68);
                        encodedStrings[0x04] = TextMask.unscramble("\u04a7\u04ba\u04c0\u04cb\u04c0\u048c\u04a8\u0493\u04af\u04d2\u04b1\u04cf\u04b1\u0493\u04c8\u04ae\u04da\u04d1\u04ab\u04d0\u0499\u0494\u049a\u04a4\u04af\u04de\u04d7\u04a4\u04bf\u04b2\u04b6\u04e6",
                                (byte) 53, 67);
                        break;
                    case 0x02:
                        encodedStrings[0x00] = StringVault.restore("\u0527\u0557\u052b\u054b\u055a\u0546\u053f\u0570\u0570\u0564\u052f\u0539",
                                (byte) 53, 70);
                        break;
                    case 0x04:
                        encodedStrings[0x00] = TextShift.decode("\u011a\u014f\u012d\u0163\u0118\u013b\u0128\u0163\u013f\u0125\u0161\u0136\u0161\u014b\u0144\u0170\u013b\u014d\u0175\u0167\u0171\u013f\u013c\u013d",
                                (byte) 53, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, leave unwrapped, so class initialization
            // fails.
            throw rethrow(t);
        }
    }

    // Decrypts and caches a string; looked up by its name "a" from the bootstrap
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller's mask gives a different key, so a message decrypts only with the mask its
        // helper passes. Work happens only on the first call for an index; concurrent first calls
        // may each decrypt and store the same result.
        long key = mask ^ 15L ^ 0xf0473a4ad8e91b8bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(s((byte) (54 + 14), (byte) (6 + 63), (byte) (47 + 36), (byte) 47, (byte) (34 + 33), (byte) (3 + 63), (byte) (29 + 38), (byte) (39 + 8), (byte) (43 + 37), (byte) (13 + 62), (byte) 67, (byte) (49 + 34), (byte) (48 + 5), (byte) (16 + 64), (byte) (22 + 75), (byte) (74 + 26), (byte) (20 + 80), (byte) (14 + 91), (byte) (78 + 32), (byte) (42 + 61)));
                keyFactory = SecretKeyFactory.getInstance(s((byte) (27 + 41), (byte) (20 + 49), (byte) 83));
            } catch (Exception e) {
                // Only a failure to obtain the cipher or the key factory is wrapped here; key and
                // decryption errors below propagate as the declared checked exceptions.
                throw new RuntimeException(StringShift.reveal("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u084f\u083b\u0851\u083d\u0840\u0834\u085a\u0844\u0837\u0846",
                        (byte) 68, 68));
            }

            // Same most-significant-first split as in initStrings.
            byte[] space = new byte[8];
            space[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                space[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(space)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it with a zero IV, and reads the plaintext as
            // UTF-8; with the wrong key the PKCS5 padding check usually fails with
            // BadPaddingException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * The type parameter is inferred as an unchecked type at the call site, so checked exceptions
     * pass without being declared; returning RuntimeException lets callers write throw rethrow(t),
     * which tells the compiler the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links call-site slot 0 on first use: bootstrapHandle supplies c, CallSiteLinker.s invokes it
     * with a lookup, a fixed name and siteType, and the resulting site or LinkageError is cached.
     * Later calls reuse that site or rethrow the same error, then invoke the site's target with
     * (index, mask).
     */
    private static String writeStringError(int index, long mask) {
        CallSiteLinker linker = CallSiteLinker.linkerCache.get(0);
        if (linker == null) {
            try {
                // cache returns whichever linker won the compare-and-set, so racing threads end up
                // with the same site.
                linker = CallSiteLinker.cache(0, CallSiteLinker.s(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.cache(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) -> String, which the cast and the int
            // and long arguments provide, matching siteType.
            return (String) ((CallSite) linker.link()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Caches a handle to c in slot 1. A reflective failure is turned into the matching
     * LinkageError and cached, so every later call fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.linkerCache.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.cache(1,
                        MethodHandles.lookup().findStatic(ByteBufCodec.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linker = CallSiteLinker.cache(1, null, CallSiteLinker.createLinkageError(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.cache(1, null, error);
            }
        }
        return (MethodHandle) linker.link();
    }

    /**
     * The signature of c, (Lookup, String, MethodType) -> Object; findStatic requires an exact
     * match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every message call site must have, (int, long) -> String, matching a and the
     * invokeExact calls.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as writeStringError, using slot 2.
     */
    private static String writeByteArrayError(int index, long mask) {
        CallSiteLinker linker = CallSiteLinker.linkerCache.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.cache(2, CallSiteLinker.s(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.cache(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.link()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Same linking pattern, using slot 3.
     */
    private static String readStringError(int index, long mask) {
        CallSiteLinker linker = CallSiteLinker.linkerCache.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.cache(3, CallSiteLinker.s(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.cache(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.link()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Same linking pattern, using slot 4.
     */
    private static String readVarIntError(int index, long mask) {
        CallSiteLinker linker = CallSiteLinker.linkerCache.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.cache(4, CallSiteLinker.s(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.cache(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.link()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    /**
     * Same linking pattern, using slot 5.
     */
    private static String writeNbtError(int index, long mask) {
        CallSiteLinker linker = CallSiteLinker.linkerCache.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.cache(5, CallSiteLinker.s(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.cache(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.link()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    // Holds a lazily linked value, or the error that linking it raised
    private static final class CallSiteLinker {
        /**
         * Six slots: 0 and 2 to 5 for the message call sites, and 1 for the bootstrap handle.
         */
        private static final AtomicReferenceArray<CallSiteLinker> linkerCache = new AtomicReferenceArray<>(6);

        private final Object value;
        private final LinkageError linkageError;

        private CallSiteLinker(Object value, LinkageError linkageError) {
            this.value = value;
            this.linkageError = linkageError;
        }

        /**
         * Only the first store for an index wins; the returned entry is the stored one, not
         * necessarily the one built by this call.
         */
        static CallSiteLinker cache(int index, Object value, LinkageError linkageError) {
            linkerCache.compareAndSet(index, null, new CallSiteLinker(value, linkageError));
            return linkerCache.get(index);
        }

        /**
         * Rethrows the same cached error instance on every call, so a failed link is never
         * retried.
         */
        Object link() {
            if (linkageError != null) {
                throw linkageError;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type), requires a CallSite whose target
         * type equals obj[2], passes Errors through, and wraps anything else in
         * BootstrapMethodError.
         */
        static Object s(MethodHandle cs, Object... obj) {
            try {
                Object name = cs.invokeWithArguments(obj);
                if (!(name instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) name).getTarget().type().equals(obj[2])) {
                    throw new WrongMethodTypeException();
                }

                return name;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or a first parameter other than Lookup,
         * then passes the bootstrap result through identity for the class in obj[2], which casts
         * it; a failed cast surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle cs, Object... obj) {
            try {
                if (cs.type().parameterCount() < 2 || cs.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) obj[2]).invoke(cs.invokeWithArguments(obj));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as is; otherwise maps the exception to the matching error
         * (e.g. NoSuchMethodException to NoSuchMethodError with the same message), defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError createLinkageError(ReflectiveOperationException rootCause) {
            if (rootCause.getCause() instanceof LinkageError) {
                return (LinkageError) rootCause.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(rootCause.getMessage());

                if (rootCause instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(rootCause.getMessage());
                }
                if (rootCause instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(rootCause.getMessage());
                }
                if (rootCause instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(rootCause.getMessage());
                }

                // The cause is the exception's own cause when it has one, or else the exception
                // itself.
                linkageError.initCause(rootCause.getCause() == null ? rootCause : rootCause.getCause());

                return linkageError;
            }
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Turns a byte sequence into a UTF-8 string; this is how the algorithm names and the lookup
     * name above are built.
     */
    private static String s(byte... s) {
        return new String(s, StandardCharsets.UTF_8);
    }
}
