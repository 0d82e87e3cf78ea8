/*
 * Wraps a length-prefixed byte array as a Tag subtype, reading it from and writing it to data
 * streams as a four-byte length followed by the raw bytes. The text it reports (type name, display
 * name, description prefix, read-error prefix) is not stored in plain form: each accessor passes a
 * key and seed through one of four lazily linked call sites of type (int, long) to String. Those
 * sites resolve through a bootstrap method to a DES-based decryptor that decodes Base64 entries of
 * encryptedStrings and caches each result in decryptedCache. The static initializer must allocate
 * both arrays before loadStrings fills the encrypted entries.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderB6;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaImage extends Tag {
    @Override
    public String typeName() {
        // Cell 4 of Linkage holds this call site; the masked key selects the cache entry and
        // labelSeed feeds the key derivation.
        return callSite3(labelKey & labelMask, labelSeed);
    }

    public String displayName() {
        // Same path as typeName but through the site in cell 3, with its own key, mask and seed
        // fields.
        return callSite2(nameKey & nameMask, nameSeed);
    }

    @Override
    public int getTypeId() {
        return typeCode;
    }

    /**
     * Read failures do not propagate: any IOException, including a negative length or a stream
     * that ends early, is turned into an EncryptedStrings tag whose text is a decoded prefix
     * followed by the exception message.
     */
    public static Tag readFrom(DataInputStream dataInput) {
        try {
            int length = dataInput.readInt();
            if (length < 0) {
                throw new IOException("negative length: " + length);
            }
            byte[] data = readBytes(dataInput, length);
            return new CaptchaImage(data);
        } catch (IOException e) {
            // readErrorSeed is combined with errorSeedMask here, so both fields must be set before
            // the first failed read.
            return new EncryptedStrings(callSite1(readErrorKey, readErrorSeed ^ errorSeedMask) + e.getMessage());
        }
    }

    // grows the buffer only as bytes actually arrive, so a declared length cannot reserve memory on its own
    private static byte[] readBytes(DataInputStream dataInput, int length) throws IOException {
        // Example: a declared length of 20000 starts with 8192 bytes, doubles to 16384 once those
        // are filled, then grows to min(20000, 32768) = 20000 for the last pass.
        byte[] data = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length) {
            // Growth happens only after the current buffer is full, so readFully always has room
            // for data.length - read bytes.
            if (read == data.length) {
                // Doubling is done in long arithmetic so a large buffer cannot overflow int before
                // Math.min caps it at the declared length.
                data = Arrays.copyOf(data, (int) Math.min(length, data.length * 2L));
            }
            // readFully throws EOFException if the stream ends first, which readFrom then catches
            // as an IOException.
            dataInput.readFully(data, read, data.length - read);
            read = data.length;
        }
        return data;
    }

    /**
     * Advances past a serialized payload without keeping it, reading the length prefix and
     * skipping that many bytes.
     */
    static void skipPayload(DataInputStream dataInput) {
        try {
            dataInput.skipBytes(dataInput.readInt());
        } catch (IOException e) {
            // a truncated stream leaves nothing to skip
        }
    }

    /**
     * The array is held by reference: getData, newByteArray and passByteArray all hand out this
     * same object, so changes made by a caller appear in the tag.
     */
    public final byte[] data;

    public CaptchaImage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean hasLengthAtLeast(int threshold) {
        // The outcome comes from the lowest bit of fitsFlag when the array is at least threshold
        // long, and from the lowest bit of overflowFlag otherwise.
        return getData().length >= threshold ? (fitsFlag & 1) != 0 : (overflowFlag & 1) != 0;
    }

    @Override
    public byte[] newByteArray() {
        return getData();
    }

    @Override
    public byte[] passByteArray(byte[] ignore) {
        // The argument is ignored; the stored array is returned unchanged.
        return getData();
    }

    @Override
    public void writeTo(DataOutputStream dataOutput) throws IOException {
        // Writes the same layout readFrom expects: an int length and then exactly that many bytes.
        dataOutput.writeInt(getData().length);
        dataOutput.write(getData());
    }

    @Override
    public String decodeSuffix() {
        // The decoded prefix comes from the cell 0 call site; the array length is appended as
        // decimal digits.
        return callSite0(describeKey & describeMask, describeSeed) + data.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            // Both outcomes of equals are taken from the lowest bit of equalFlag or unequalFlag
            // rather than from boolean literals.
            return (equalFlag & 1) != 0;
        }
        if (!(obj instanceof CaptchaImage)) {
            return (unequalFlag & 1) != 0;
        }

        CaptchaImage other = (CaptchaImage) obj;
        // Equality compares array contents, matching hashCode below, so two tags holding equal
        // bytes hash alike.
        return java.util.Arrays.equals(other.data, data) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    private static int fitsFlag;
    private static int describeMask;
    private static int labelMask;
    private static int describeKey;
    private static long errorSeedMask;
    private static int readOffset = Integer.reverse(0);
    private static int unequalFlag;
    private static int readErrorKey = (0 >>> 150 | 0 << -150) & ~0;
    private static int nameMask;
    private static long readErrorSeed = Long.reverse(-3230791064194425466L);
    private static long keySeed;
    private static long nameSeed;
    private static int overflowFlag;
    private static long describeSeed;
    private static int decryptedCacheSize;
    private static int encryptedCount;
    private static long labelSeed;
    private static int nameKey;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static int typeCode;
    private static int equalFlag;
    private static int labelKey;

    static {
        errorSeedMask = Long.reverse(-2161727821137838080L);
        // Expressions of the form x >>> n | x << -n rotate x right by n modulo 32, and ~n + 1
        // equals -n, so both spellings rotate the same way.
        describeKey = (67108864 >>> 154 | 67108864 << ~154 + 1) & ~0;
        describeMask = Integer.reverse(-1);
        describeSeed = Long.reverse(3542622775370800518L);
        nameKey = 1 >>> 159 | 1 << ~159 + 1;
        nameMask = -1 >>> 194 | -1 << ~194 + 1;
        nameSeed = Long.reverse(3542622775370800518L);
        labelKey = (786432 >>> 50 | 786432 << -50) & ~0;
        labelMask = Integer.reverse(-1);
        labelSeed = Long.reverse(3542622775370800518L);
        typeCode = 7340032 >>> 212 | 7340032 << -212;
        fitsFlag = (32 >>> 133 | 32 << ~133 + 1) & ~0;
        overflowFlag = (0 >>> 47 | 0 << -47) & ~0;
        equalFlag = (8 >>> 195 | 8 << ~195 + 1) & ~0;
        unequalFlag = Integer.reverse(0);
        decryptedCacheSize = (256 >>> 134 | 256 << -134) & ~0;
        encryptedCount = Integer.reverse(536870912);
        // Both arrays are created before loadStrings runs because it writes into encryptedStrings,
        // and the decryptor later indexes both by the same key.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    /**
     * Fills encryptedStrings with Base64 text produced by the decoder classes; the decryptor turns
     * these into plain strings only on first use. Any failure is rethrown unchecked, so it escapes
     * the static initializer as an ExceptionInInitializerError.
     */
    private static void loadStrings() {
        try {
            keySeed = 7042210075589973195L;
            long key = keySeed ^ 0x36411b629b2117d8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (48 + 21),
                    (byte) (73 + 10), (byte) (37 + 10), (byte) (25 + 42), (byte) (11 + 55), (byte) (53 + 14),
                    (byte) (35 + 12), 80, (byte) (4 + 71), (byte) (27 + 40), (byte) (23 + 60), (byte) (30 + 23),
                    (byte) (6 + 74), (byte) (20 + 77), 100, (byte) (71 + 29), (byte) (27 + 78), (byte) (3 + 107),
                    (byte) (53 + 50)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (59 + 10),
                    (byte) (44 + 39)}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            // The eight DES key bytes are taken from the long most significant first; for key
            // 0x0102030405060708 the array becomes 01, 02, 03 through 08.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8 * i drops the higher bytes, and the unsigned shift by 56 then
                // leaves byte i alone in the low bits.
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            // The IV is all zero bytes, so decryption depends only on the key and the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder11.decode("\u0524\u0514\u054d\u0526\u0525\u052b\u0556\u0560\u0541\u054a\u0550\u0531\u055b\u0546\u0540\u052f\u055f\u0565\u0566\u0569\u052a\u0569\u0561\u0539\u052d\u054a\u0550\u053f\u056a\u0571\u054c\u0564\u054a\u0536\u0544\u056c\u056d\u0566\u0534\u0549\u0572\u0555\u056a\u0570\u057c\u0564\u057e\u0576\u0568\u0546\u055b\u0576\u0558\u0556\u054e\u0561\u0561\u058d\u055f\u0589\u056c\u0574\u0577\u0576",
                                (byte) 35, 69);
                        encryptedStrings[1] = DescriptorDecoder.decipher("\u0474\u0490\u0489\u0485\u0457\u0488\u046a\u047c\u046f\u0458\u0475\u0466",
                                (byte) 35, 67);
                        encryptedStrings[2] = StringDecoderB2.unscramble("\u010e\u011a\u00fb\u0132\u0132\u0113\u013a\u0141\u013d\u013d\u011d\u0101\u013f\u0138\u0148\u011c\u012e\u010c\u0142\u0150\u011a\u012b\u0118\u0119",
                                (byte) 35, 66);
                        encryptedStrings[3] = DescriptorDecoder.unscramble("\u010e\u011a\u00fb\u0132\u0132\u0113\u013a\u0141\u013d\u013d\u011d\u0101\u013f\u0138\u0148\u011c\u012e\u010c\u0142\u0150\u011a\u012b\u0118\u0119",
                                (byte) 35, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB4.unshift("\u0524\u0514\u054d\u0526\u0525\u052b\u0556\u0560\u0541\u054a\u0550\u0531\u055b\u0546\u0540\u052f\u055f\u0565\u0566\u0569\u052a\u0569\u0561\u0539\u052d\u054a\u0550\u053f\u056a\u0571\u054c\u0564\u054a\u0536\u0544\u056c\u056d\u0566\u0534\u0549\u0572\u0555\u056a\u0570\u057c\u0564\u057e\u0576\u0568\u0546\u055b\u0576\u0558\u0563\u0585\u0570\u0578\u0563\u054a\u056f\u0575\u057d\u058f\u0573",
                                (byte) 35, 70);
                        encryptedStrings[1] = StringDecoderB3.unmask("\u0137\u00fa\u010a\u0133\u013f\u0115\u0135\u0113\u0116\u0144\u011c\u010d",
                                (byte) 35, 65);
                        encryptedStrings[2] = StringDecoderC.unscramble("\u010e\u011a\u00fb\u0132\u0132\u0113\u013a\u0141\u013d\u013d\u011d\u0120\u0126\u0143\u013b\u0148\u0145\u010b\u0124\u0126\u0120\u0126\u0134\u0149\u010d\u012b\u0150\u0116\u0111\u0133\u0153\u0117",
                                (byte) 35, 66);
                        encryptedStrings[3] = StringDecoderB6.decode("\u0528\u0534\u0515\u054c\u054c\u052d\u0554\u055b\u0557\u0557\u0538\u0533\u0562\u0556\u053c\u0546\u0566\u0566\u0553\u055b\u052a\u0526\u0537\u053f\u0559\u0530\u0545\u0564\u0540\u055e\u052d\u0542",
                                (byte) 35, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB4.unscramble("\u011e\u0117\u0114\u0129\u013c\u010d\u012f\u0131\u0116\u0134\u0118\u013a\u0146\u011d\u013b\u0117\u014f\u0130\u011e\u014e\u0112\u0151\u0118\u0119",
                                (byte) 35, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC2.unshift("\u0511\u0528\u0523\u0535\u0514\u0516\u0549\u053f\u0541\u054a\u053f\u053f\u0541\u055c\u0534\u0538\u0528\u0542\u055c\u0558\u0526\u055b\u0532\u0533",
                                (byte) 35, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // decrypts an entry of encryptedStrings once and caches the result
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two fixed constants to build the key; callers must pass the seed
        // that matches the entry at index, or doFinal fails with a padding error.
        long key = seed ^ 0x47L ^ 0x36411b629b2117d8L;
        // Decryption runs only while the cache slot is empty, so later calls for the same index
        // return the stored string without touching the cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (46 + 23),
                        (byte) (44 + 39), (byte) (5 + 42), (byte) (59 + 8), (byte) (3 + 63), 67, (byte) (35 + 12),
                        (byte) (21 + 59), (byte) (42 + 33), (byte) (40 + 27), (byte) (22 + 61), (byte) (17 + 36),
                        (byte) (59 + 21), (byte) (96 + 1), 100, (byte) (73 + 27), (byte) (10 + 95), (byte) (36 + 74),
                        (byte) (55 + 48)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (49 + 20), (byte) (12 + 71)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecoderK.decipher("\u04b7\u04c4\u04c3\u0486\u04c6\u04c2\u04bd\u04c6\u04d1\u04c0\u048d\u04c0\u04ce\u04d5\u04cb\u04c5\u04d3\u04d9\u0495\u04ca\u04c9\u04d9\u04de\u04ce\u04d4\u04ce\u049d\u04dd\u04d2\u04e5\u04a1\u0813\u082d\u082b\u082c\u0836\u0820\u0833\u0842\u081b\u0810\u083d",
                        (byte) 53, 67));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64-decoded, decrypted, and read as UTF-8 before being stored in
            // the cache.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // bootstrap method: links each call site to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found static method is adapted with asType to the requested call site type, and
            // a MutableCallSite is returned so Linkage.site can check its target type.
            return new MutableCallSite(lookup.findStatic(CaptchaImage.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder11.decode("\u0531\u0553\u0555\u0535\u0559\u0578\u0570\u0586\u0572\u0541\u057f\u0575\u0583\u057d\u0546\u056b\u058d\u058c\u0584\u058a\u0584\u0559",
                    (byte) 77, 69), CaptchaImage.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup failures are wrapped with the requested site name and type appended to a
            // decoded message, keeping the original exception as the cause.
            throw new RuntimeException(StringDecoderB4.decipher("\u04ff\u050c\u050b\u04ce\u050e\u050a\u0505\u050e\u0519\u0508\u04d5\u0508\u0516\u051d\u0513\u050d\u051b\u0521\u04dd\u0512\u0511\u0521\u0526\u0516\u051c\u0516\u04e5\u0525\u051a\u052d\u04e9\u085b\u0875\u0873\u0874\u087e\u0868\u087b\u088a\u0863\u0858\u0885\u0500",
                    (byte) 77, 67) + name
                    + StringDecoderB.decode("\u0543", (byte) 77, 69)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so a checked exception is rethrown unchanged without
     * being declared; the RuntimeException return type only lets callers write throw in front of
     * the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite0(int key, long seed) {
        // A null cell means the site has not been linked yet; once linked, the stored site or
        // error is reused on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a fixed site name and the (int,
                // long) to String type, the same three arguments a JVM bootstrap method takes.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell too, so every later call rethrows the
                // same error instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here, int and long in and String out, to match
            // the target type exactly, which Linkage.site has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // Exceptions from the target, including checked ones from the decryptor, are rethrown
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method c, shared by all four call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaImage.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted into the matching LinkageError before
                // being cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: a Lookup, a name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every call site must have, and the one Linkage.site compares the bootstrapped
     * target against.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int key, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite2(int key, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite3(int key, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one linkage result per cell, either a value or the error raised while producing it.
     * Cell 1 is the bootstrap handle; cells 0, 2, 3 and 4 are the call sites of callSite0 to
     * callSite3.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first, so when threads race they all
            // read back the same Linkage from the cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on each access.
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType, so the order of the varargs passed in by the
         * callSite methods matters.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // Rejects a bootstrap that returns something other than a CallSite, or a site
                    // whose target type differs from the one requested.
                    throw new ClassCastException();
                }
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
                // Requires a bootstrap taking at least two parameters with a Lookup first, then
                // converts its result through an identity handle for the class in arguments[2].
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
            // A LinkageError already present as the cause is returned directly; otherwise the most
            // specific matching subtype is built, defaulting to IncompatibleClassChangeError.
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
            // The cause becomes the original exception's own cause when it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow trick as sneakyThrow, used when a call site's target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
