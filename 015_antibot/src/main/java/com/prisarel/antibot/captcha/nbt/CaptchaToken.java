/*
 * An NBT-style tag that holds a raw byte payload. readFrom reads a length-prefixed block into a
 * new instance, write emits the same int-length-then-bytes form, and equals and hashCode compare
 * payload contents. Its text outputs (describe, getLabel, getPrefix and the error text built in
 * readFrom) come from a static string table. The static initializer sizes that table and its
 * cache, and initTables fills the encoded entries. Each lookup then goes through a lazily linked
 * MutableCallSite whose bootstrap method c binds to the decrypting method a, and each linked site
 * is memoized in a Linkage cell.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.ArrayStringHelper;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.StringDecoderB3;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaToken extends NbtTag {
    private static long describeSeed;
    /**
     * Payload bytes. The constructor stores the caller's array and getData, process and copyBytes
     * hand that same array back, so changes made through any of them are seen by the tag.
     */
    public final byte[] data;
    private static long cipherKey;
    /**
     * Base64 text entries, indexed the same way as decodedCache; a decrypts one of them on demand.
     */
    private static String[] encodedStrings3;
    private static int labelIndex;
    private static int readIndex;
    private static long summarySeedHigh;
    private static int describeMask;
    private static int equalsTrue;
    private static long readSeed;
    private static int fitsTrue;
    private static int describeIndex;
    private static int equalsFalse;
    private static int tableSize;
    private static int fitsFalse;
    private static long labelSeed;
    private static int summaryIndex;
    private static int labelMask;
    /**
     * Decrypted strings by table index; an entry stays null until a first decrypts it, after which
     * it is returned directly.
     */
    private static String[] decodedCache;
    private static int cacheSize;
    private static long summarySeedLow;
    private static int describeOffset;
    private static int kindValue;
    /**
     * Used as the start offset for the first readFully in readBytes; Integer.reverse(0) is 0.
     */
    private static int zeroValue = Integer.reverse(0);

    static {
        readIndex = Integer.reverse(0);
        describeMask = -1 >>> 206 | -1 << -206;
        readSeed = Long.reverse(-8504051934389884054L);
        describeOffset = (256 >>> 72 | 256 << -72) & ~0;
        describeIndex = Integer.reverse(-1);
        describeSeed = Long.reverse(-8504051934389884054L);
        labelIndex = Integer.reverse(1073741824);
        labelMask = Integer.reverse(-1);
        labelSeed = Long.reverse(-8504051934389884054L);
        summaryIndex = (98304 >>> 143 | 98304 << ~143 + 1) & ~0;
        summarySeedHigh = Long.reverse(3889854240133720938L);
        summarySeedLow = Long.reverse(-4899916394579099648L);
        kindValue = Integer.reverse(-536870912);
        fitsTrue = 536870912 >>> 221 | 536870912 << ~221 + 1;
        fitsFalse = Integer.reverse(0);
        equalsTrue = Integer.reverse(Integer.MIN_VALUE);
        equalsFalse = Integer.reverse(0);
        cacheSize = (8192 >>> 171 | 8192 << -171) & ~0;
        tableSize = Integer.reverse(536870912);
        // Both arrays must exist before initTables writes entries and before any lookup reaches a,
        // so these lines come before the initTables call.
        decodedCache = new String[cacheSize];
        encodedStrings3 = new String[tableSize];
        initTables();
    }

    @Override
    public String describe() {
        // Text from the string table followed by the payload length in bytes; the first use links
        // the call site through describeSuffix.
        return describeSuffix(describeOffset & describeIndex, describeSeed) + this.data.length;
    }

    @Override
    public int getKind() {
        // Computed once in the static initializer: reversing the bits of -536870912, which has
        // only its top three bits set, gives 7.
        return kindValue;
    }

    // Bootstrap for the call sites below; it is looked up by the name "c" and links to the static string lookup.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found static method to the type the call site asks for, and
            // Linkage.site later checks that the target's type equals that requested type.
            return new MutableCallSite(
                    lookup.findStatic(
                            CaptchaToken.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringCipherH.decode(
                                            "\u0111\u0133\u0135\u0115\u0139\u0158\u0150\u0166\u0152\u0121\u015f\u0155\u0163\u015d\u0126\u014b\u016d\u016c\u0164\u016a\u0164\u0139",
                                            (byte) 53,
                                            65),
                                    CaptchaToken.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped so the message carries the requested
            // name and type for diagnosis.
            throw new RuntimeException(
                    StringDecoderNine.decode(
                            "\u014c\u0159\u0158\u011b\u015b\u0157\u0152\u015b\u0166\u0155\u0122\u0155\u0163\u016a\u0160\u015a\u0168\u016e\u012a\u015f\u015e\u016e\u0173\u0163\u0169\u0163\u0132\u0172\u0167\u017a\u0136\u04a8\u04c2\u04c0\u04c1\u04cb\u04b5\u04c8\u04d7\u04b0\u04a5\u04d2\u014d",
                            (byte) 53,
                            66
                    ) + name + ErrorStrings.decode("\u0123", (byte) 53, 65) + type.toString(),
                    e);
        }
    }

    private static void initTables() {
        try {
            cipherKey = 6257167628076441516L;
            // keyMaterial is spread into the eight DES key bytes below.
            long keyMaterial = cipherKey ^ 0xf309c391d2cf6743L;
            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[]{
                                    (byte) (9 + 59), (byte) (16 + 53), (byte) (37 + 46), (byte) (26 + 21),
                                    (byte) (56 + 11), (byte) (45 + 21), (byte) (41 + 26), 47,
                                    (byte) (41 + 39), (byte) (10 + 65), (byte) (16 + 51), (byte) (70 + 13),
                                    53, (byte) (23 + 57), (byte) (88 + 9), (byte) (75 + 25),
                                    (byte) (38 + 62), (byte) (45 + 60), (byte) (27 + 83), (byte) (98 + 5)
                            },
                            StandardCharsets.UTF_8
                    )
            );
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    new String(
                            new byte[]{
                                    (byte) (66 + 2), (byte) (41 + 28), 83
                            },
                            StandardCharsets.UTF_8
                    )
            );
            // Key bytes are taken big-endian: byte 0 is the top 8 bits and byte i is found by
            // shifting left 8*i bits and keeping the top 8, so byte 1 is bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
                i = (char) (i + 1);
            }
            // Decrypt mode with an all-zero eight-byte IV; the key comes from the DESKeySpec built
            // from keyBytes.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stages set to 1 the loop makes one pass at stage 0, so case 0 fills table
            // entries 0 through 3.
            int stages = 1;
            int stage = (char) 0;
            while (stage < stages) {
                switch (stage) {
                    case 0:
                        encodedStrings3[0] = StringDecoderB.decode(
                                "\u057b\u0553\u053a\u053f\u056e\u057f\u054f\u0543\u0543\u0556\u0563\u057f\u0581\u0588\u058d\u055f\u056c\u055f\u055f\u058a\u057d\u0582\u0572\u0583\u0551\u056d\u0587\u0571\u058d\u0593\u0592\u0572\u056b\u0599\u0596\u0562\u0563\u05a3\u0573\u057a\u0566\u0564\u0581\u059b\u059f\u05ac\u055f\u05a5\u057d\u058b\u0590\u05a8\u0586\u059f\u0589\u0593\u0569\u0587\u058c\u05a2\u0588\u05b7\u057a\u0588",
                                (byte) 74,
                                69);
                        encodedStrings3[1] = StringDecoder2.decode("\u0560\u0540\u0557\u057d\u054c\u0551\u054e\u0545\u0586\u0578\u0540\u054e",
                                (byte) 74,
                                70);
                        encodedStrings3[2] = ArrayStringHelper.decode(
                                "\u054b\u0558\u0577\u0540\u0570\u0583\u0575\u0578\u0584\u0541\u0556\u054a\u0573\u0562\u054a\u054d\u0562\u0565\u0585\u0589\u054f\u0582\u0559\u055a",
                                (byte) 74,
                                70);
                        encodedStrings3[3] = StringDecoderA2.decode(
                                "\u0158\u0165\u0184\u014d\u017d\u0190\u0182\u0185\u0191\u014e\u0163\u0157\u0180\u016f\u0157\u015a\u016f\u0172\u0192\u0196\u015c\u018f\u0166\u0167",
                                (byte) 74,
                                66);
                        break;
                    case 1:
                        encodedStrings3[0] = StringDecoder16.decode(
                                "\u0508\u04e0\u04c7\u04cc\u04fb\u050c\u04dc\u04d0\u04d0\u04e3\u04f0\u050c\u050e\u0515\u051a\u04ec\u04f9\u04ec\u04ec\u0517\u050a\u050f\u04ff\u0510\u04de\u04fa\u0514\u04fe\u051a\u0520\u051f\u04ff\u04f8\u0526\u0523\u04ef\u04f0\u0530\u0500\u0507\u04f3\u04f1\u050e\u0528\u052c\u0539\u04ec\u0532\u050a\u0518\u051d\u0535\u0513\u052a\u04fb\u0518\u0518\u0523\u04f8\u0505\u0531\u0518\u0533\u0539",
                                (byte) 74,
                                67);
                        encodedStrings3[1] = StringDecoder4.decode("\u04eb\u04db\u04f8\u04fd\u04ff\u04e5\u04f0\u04ee\u0512\u0500\u04f2\u04db",
                                (byte) 74,
                                68);
                        encodedStrings3[2] = StringDecoderH.decode(
                                "\u0158\u0165\u0184\u014d\u017d\u0190\u0182\u0185\u0191\u014e\u0163\u0172\u0165\u016f\u019b\u016d\u0193\u0192\u016b\u0155\u01a1\u0196\u0158\u0179\u019f\u0165\u015c\u0175\u0187\u0180\u0196\u01a8",
                                (byte) 74,
                                66);
                        encodedStrings3[3] = StringDecoderB3.decode(
                                "\u054b\u0558\u0577\u0540\u0570\u0583\u0575\u0578\u0584\u0541\u0558\u0556\u057e\u057e\u0577\u056a\u0557\u058a\u0549\u0592\u054c\u0586\u0580\u0591\u054d\u0577\u0593\u054c\u0578\u0577\u0573\u055e",
                                (byte) 74,
                                69);
                        break;
                    case 2:
                        encodedStrings3[0] = StringDecoderNine.decrypt(
                                "\u04fc\u04df\u04c7\u04ea\u050f\u0510\u04de\u04ea\u04f1\u0504\u04ea\u04d1\u04f5\u04ea\u050b\u0510\u04d9\u04f2\u051e\u04d6\u051a\u04e9\u04e6\u04e7",
                                (byte) 74,
                                68);
                        break;
                    case 4:
                        encodedStrings3[0] = KeyStringDecoder.decode(
                                "\u0165\u0187\u0187\u0183\u0186\u0185\u0148\u018c\u017c\u0168\u0175\u0198\u0151\u016e\u0166\u018f\u016e\u0199\u015b\u0157\u0193\u0169\u0166\u0167",
                                (byte) 74,
                                66);
                        break;
                }
                // The char cast keeps the counter in the 0 to 65535 range; with stages at 1 the
                // loop ends after this first increment.
                stage = (char) (stage + 1);
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged; an exception other than an Error that
            // escapes the static initializer reaches callers as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public byte[] process(byte[] chunk) {
        // The chunk argument is ignored; the stored payload array itself is returned.
        return this.getData();
    }

    public byte[] getData() {
        return this.data;
    }

    public static NbtTag readFrom(DataInputStream in) {
        try {
            // Wire format is a big-endian int length followed by that many bytes, matching write.
            int length = in.readInt();
            byte[] data = readBytes(in, length);
            return new CaptchaToken(data);
        } catch (IOException error) {
            // An IOException, including a premature end of stream or a negative length, is not
            // thrown on; it becomes a CaptchaMessage whose text is a table string followed by the
            // exception message.
            return new CaptchaMessage(callSiteRead(readIndex & describeMask, readSeed) + error.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // True when obj is this same object, or is a CaptchaToken whose payload has the same
        // contents. equalsTrue is Integer.reverse(MIN_VALUE), which is 1, so its low bit gives
        // true, and equalsFalse is 0, giving false. A null or a non-CaptchaToken argument lands in
        // the false branch.
        return this != obj && (!(obj instanceof CaptchaToken) || !Arrays.equals(((CaptchaToken) obj).data, this.data))
                ? (equalsFalse & 1) != 0
                : (equalsTrue & 1) != 0;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the length first so readFrom can read the block back; the two getData calls
        // return the same array.
        out.writeInt(this.getData().length);
        out.write(this.getData());
    }

    @Override
    public int hashCode() {
        // Content-based like equals, so two tokens with equal payloads hash alike.
        return Arrays.hashCode(this.data);
    }

    public String getLabel() {
        // labelIndex & labelMask picks the table entry; the result is cached by a after the first
        // decryption.
        return callSiteLabel(labelIndex & labelMask, labelSeed);
    }

    @Override
    public String getPrefix() {
        // The seed passed on is the XOR of the two stored halves; a derives the decryption key
        // from it.
        return callSitePrefix(summaryIndex, summarySeedHigh ^ summarySeedLow);
    }

    // Looked up by the name "a" from c(); decrypts and caches one entry of the string table.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each seed gives its own key, so an entry decrypts only with the seed its caller passes.
        long keyMaterial = seed ^ 0x3dL ^ 0xf309c391d2cf6743L;
        // Decryption runs only on a cache miss. Two threads that miss at once both decrypt and
        // each store a string into the same slot.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[]{
                                        (byte) (20 + 48), (byte) (19 + 50), (byte) (77 + 6), (byte) (29 + 18), 67,
                                        (byte) (43 + 23), (byte) (40 + 27), (byte) (2 + 45), 80, (byte) (57 + 18),
                                        (byte) (54 + 13), (byte) (58 + 25), (byte) (23 + 30),
                                        (byte) (31 + 49), (byte) (38 + 59), (byte) (38 + 62), (byte) (78 + 22),
                                        (byte) (53 + 52), (byte) (38 + 72), (byte) (75 + 28)
                                },
                                StandardCharsets.UTF_8
                        )
                );
                factory = SecretKeyFactory.getInstance(
                        new String(
                                new byte[]{(byte) (12 + 56), 69, (byte) (7 + 76)},
                                StandardCharsets.UTF_8
                        )
                );
            } catch (Exception e) {
                throw new RuntimeException(
                        CipherErrorFactory.decode(
                                "\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u00fb\u00fa\u010a\u010f\u00ff\u0105\u00ff\u00ce\u010e\u0103\u0116\u00d2\u0444\u045e\u045c\u045d\u0467\u0451\u0464\u0473\u044c\u0441\u046e",
                                (byte) 3,
                                66
                        )
                );
            }
            // Same big-endian expansion of keyMaterial into eight key bytes as in initTables.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
                i = (char) (i + 1);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, read as UTF-8 and stored, so later calls
            // with this index skip the cipher work.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings3[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // A negative length is refused before any array is allocated; readFrom turns the
        // IOException into a CaptchaMessage.
        if (length < 0) {
            throw new IOException("Negative length: " + length);
        }
        // The first buffer holds at most 8192 bytes, so a large declared length does not allocate
        // its full size before the bytes arrive.
        byte[] data = new byte[Math.min(length, 8192)];
        in.readFully(data, zeroValue, data.length);
        // The buffer doubles until it reaches length, reading each new tail in full. For length
        // 20000: 8192 bytes are read, then the buffer grows to 16384 and 8192 more are read, then
        // it grows to 20000 and 3616 more are read. readFully throws EOFException if the stream
        // ends first.
        while (data.length < length) {
            int read = data.length;
            data = Arrays.copyOf(data, (int) Math.min((long) length, read * 2L));
            in.readFully(data, read, data.length - read);
        }
        return data;
    }

    static void skipBlock(DataInputStream in) {
        try {
            // Reads the length prefix and skips that many bytes. skipBytes may skip fewer than
            // asked, and any IOException, including one from reading the length, is swallowed, so
            // the stream position afterwards is not guaranteed.
            in.skipBytes(in.readInt());
        } catch (IOException ignored) {
        }

    }

    @Override
    public boolean fitsWithin(int n) {
        // True when the payload has at least n bytes. fitsTrue rotates 2 to the 29th right by 221
        // mod 32, which is 29 places, giving 1, so its low bit gives true; fitsFalse is 0, giving
        // false.
        return this.getData().length >= n ? (fitsTrue & 1) != 0 : (fitsFalse & 1) != 0;
    }

    public CaptchaToken(byte[] data) {
        // The array is kept as given, with no copy and no null check.
        this.data = data;
    }

    @Override
    public byte[] copyBytes() {
        // Returns the stored array itself, the same as getData.
        return this.getData();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased, so any throwable, checked or not, is rethrown
        // without a declaration or wrapping. The RuntimeException return type lets callers write
        // throw at the call.
        throw (T) thrown;
    }

    private static String describeSuffix(int index, long seed) {
        // Cell 0 memoizes this method's call site. Cell 1 holds the bootstrap handle, and cells 2
        // to 4 hold the sites of the other lookup methods.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // On first use the bootstrap c is called with a lookup, a name and siteType. A
                // LinkageError is stored in the cell so each later call rethrows it rather than
                // trying to link again.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which siteType supplies and
            // Linkage.site checks before the site is stored.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Passes on whatever the target throws, checked exceptions included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds c once with the (Lookup, String, MethodType) to Object type from bootstrapType and
     * memoizes the handle, or the mapped failure, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaToken.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so the cell can
                // store and replay them through get.
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType siteType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same lazy link-then-invoke steps as describeSuffix, using cell 2; readFrom calls it for its
     * error text.
     */
    private static String callSiteRead(int index, long seed) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps using cell 3; getLabel calls it.
     */
    private static String callSiteLabel(int index, long seed) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps using cell 4; getPrefix calls it.
     */
    private static String callSitePrefix(int index, long seed) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A write-once holder for either a linked value or the LinkageError that linking raised, kept
     * in a shared array of five slots.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored at an index. A thread that loses a
         * race gets the winner's value from the cells.get that follows, so every caller uses one
         * result.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the lookup, name and type passed to the bootstrap. The result must be a
         * CallSite whose target type equals args[2], or the failure is wrapped in
         * BootstrapMethodError; Errors pass through unchanged.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the later instanceof
         * checks replace the IncompatibleClassChangeError default, so an IllegalAccessException
         * becomes IllegalAccessError and a NoSuchMethodException becomes NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's own cause when it has one, else the exception
            // itself.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * Rethrows the throwable unchanged through the erased cast, as sneakyThrow does for the
         * outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
