/*
 * Wraps a raw byte array as a packet value and moves it to and from a stream as a four-byte length
 * followed by the bytes. The label, description, type and read-error texts come from a four-entry
 * table that the static initializer fills through external decoders. Each text accessor lazily
 * links a MutableCallSite whose bootstrap is method c and whose target is method a; a decrypts one
 * entry on first use and caches the plain text in decryptedCache2. CallSiteLinkage keeps each
 * linked site, the bootstrap handle or the linkage error in its own atomic cell, so later calls
 * reuse it instead of linking again.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderA5;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.DescriptorDecoder2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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

/**
 * Equality, hashing and serialization all go by the bytes held in data; the static state is shared
 * by every instance and exists only to produce the text results.
 */
public class CaptchaPayload extends BaseValue {

    // Call site indices, decryption keys and encoded boolean flags
    private static int errorPrefixIndex = 0;
    /**
     * Each key below is passed as the long argument of the text call site and reaches a, where it
     * is mixed into the cipher key.
     */
    private static long errorPrefixKey;
    private static int descriptionIndex;
    private static long descriptionKey;
    /**
     * Combined with descriptionKey by XOR only at the call in describe, so neither field alone is
     * the argument a receives.
     */
    private static long descriptionKeyMask;
    private static int typeIndex;
    private static long typeKey;
    private static int labelIndex;
    /**
     * With a mask of -1 the AND in getLabel leaves labelIndex unchanged, so entry 3 is used.
     */
    private static int labelIndexMask;
    private static long labelKey;
    private static int packetId;
    /**
     * Only bit 0 of each flag is tested: 1 yields true and 0 yields false in hasMinLength and
     * equals.
     */
    private static int minLengthMetFlag;
    private static int minLengthMissedFlag;
    private static int equalFlag;
    private static int notEqualFlag;
    private static int cacheSize;
    private static int stringCount;

    static {
        // Long.reverse mirrors the bit order of the literal, and the result becomes the key
        // argument.
        errorPrefixKey = Long.reverse(8840383223105648248L);
        descriptionIndex = 1;
        descriptionKey = Long.reverse(2643430135843845752L);
        descriptionKeyMask = Long.reverse(6773413839565225984L);
        typeIndex = 2;
        typeKey = Long.reverse(8840383223105648248L);
        labelIndex = 3;
        labelIndexMask = -1;
        labelKey = Long.reverse(8840383223105648248L);
        packetId = 7;
        minLengthMetFlag = 1;
        minLengthMissedFlag = 0;
        equalFlag = 1;
        notEqualFlag = 0;
        cacheSize = 4;
        stringCount = 4;
        // Both arrays must be allocated before initStrings runs, because it writes into
        // encryptedStrings4 and a reads decryptedCache2. Their declarations further down have no
        // initializer; one added there would run after this block and replace these arrays.
        decryptedCache2 = new String[cacheSize];
        encryptedStrings4 = new String[stringCount];
        initStrings();
    }

    private static long keyMaterial;

    /**
     * Returns the stored array itself, with no copy and no decryption, so a caller that changes it
     * changes this payload and its hash code.
     */
    public byte[] decryptStrings() {
        return data;
    }

    public final byte[] data;

    /**
     * Reads a length and skips that many bytes; an IOException is swallowed, and near the end of
     * the stream skipBytes may skip fewer bytes than asked.
     */
    static void skipBlock(DataInputStream stream) {
        try {
            stream.skipBytes(stream.readInt());
        } catch (IOException ignored) {
        }
    }

    /**
     * Never throws for bad input: a read failure, including the negative-length check in
     * readBytes, becomes a CaptchaText made of the error prefix text plus the exception message.
     */
    public static BaseValue readFrom(DataInputStream stream) {
        try {
            int length = stream.readInt();
            byte[] data = readBytes(stream, length);
            return new CaptchaPayload(data);
        } catch (IOException ex) {
            return new CaptchaText(errorPrefix(errorPrefixIndex, errorPrefixKey) + ex.getMessage());
        }
    }

    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative length: " + length);
        }
        // The initial capacity is capped at 8192, so a huge declared length does not allocate up
        // front; memory grows only as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        // Reads in chunks of at most 8192 bytes until the declared length is reached. For length
        // 20000 with full reads this is 8192, 8192 and then 3616; a length of 0 skips the loop and
        // yields an empty array.
        while (remaining > 0) {
            int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            // A stream that ends before the declared length is reached raises EOFException, which
            // readFrom turns into a CaptchaText.
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    public CaptchaPayload(byte[] data) {
        this.data = data;
    }

    private static String[] decryptedCache2;

    private static String[] encryptedStrings4;

    // Looked up by name "a" from the call site bootstrap c
    private static String a(int i, long keyMaterial) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The argument is first XORed with 0x7a and then with the same constant initStrings uses.
        // The key therefore equals the one initStrings derives only when the caller passes
        // keyMaterial XOR 0x7a.
        keyMaterial = keyMaterial ^ 0x7aL;
        final long key = keyMaterial ^ 0x4c2bb386456c7c7eL;

        // Each entry is decrypted once and then served from the cache. There is no locking, so
        // threads making the first call at the same time may each decrypt and store the entry.
        if (decryptedCache2[i] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        0x44, 0x45, 0x53, 0x2f, 0x43, 0x42, 0x43, 0x2f,
                        0x50, 0x4b, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64,
                        0x64, 0x69, 0x6e, 0x67
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                        0x44, 0x45, 0x53
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A provider lookup failure is rethrown as an unchecked exception with a decoded
                // message, so callers of a see no checked exception for it.
                throw new RuntimeException(StringDecoder2.decode("\u0174\u0181\u0180\u0143\u0183\u017f\u017a\u0183\u018e\u017d\u014a\u017d\u018b\u0192\u0188\u0182\u0190\u0196\u0152\u0187\u0186\u0196\u019b\u018b\u0191\u018b\u015a\u019a\u018f\u01a2\u015e\u04d0\u04ea\u04e8\u04e9\u04f3\u04dd\u04f0\u04ff\u04d8\u04cd\u04fa", (byte) 73, 66));
            }
            // Splits the long into eight bytes, most significant first; for key 0x0102030405060708
            // this gives k = {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                k[i2] = (byte) ((key << i2 * 8) >>> 56);
            }
            // A fresh eight-byte IV of zeros is used on every call, together with the key derived
            // above, wrapped in DESKeySpec.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or
            // damaged entry makes doFinal throw, and nothing is cached for that index.
            decryptedCache2[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings4[i])), StandardCharsets.UTF_8);
        }

        return decryptedCache2[i];
    }

    @Override
    public int hashCode() {
        // Hashes array contents, which keeps it consistent with equals comparing contents.
        return Arrays.hashCode(data);
    }

    @Override
    public boolean hasMinLength(int minLength) {
        // True exactly when the array holds at least minLength bytes; for a 5-byte payload,
        // minLength 5 gives true and 6 gives false.
        return decryptStrings().length >= minLength ? (minLengthMetFlag & 1) != 0 : (minLengthMissedFlag & 1) != 0;
    }

    @Override
    public String getLabel() {
        return decodeLabel(labelIndex & labelIndexMask, labelKey);
    }

    @Override
    public boolean equals(Object o) {
        // Tracing the flags: the same reference gives true; null or a non-CaptchaPayload gives
        // false; another CaptchaPayload gives true only if Arrays.equals finds the same bytes.
        return this != o && (!(o instanceof CaptchaPayload) || !Arrays.equals(((CaptchaPayload) o).data, this.data)) ? (notEqualFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    @Override
    public String describe() {
        // The decrypted description text is followed by the byte count, so a 12-byte payload ends
        // in "12".
        return decodeDescription(descriptionIndex, descriptionKey ^ descriptionKeyMask) + data.length;
    }

    @Override
    public byte[] toBytes() {
        return decryptStrings();
    }

    /**
     * Runs once, from the static block, and must complete before any text accessor is used because
     * a reads the table it fills.
     */
    private static void initStrings() {
        keyMaterial = 2192991196477584676L;
        // Derives the key with the same constant as a. Here it is only used to initialize a
        // cipher; the table values come from the decoders below.
        final long key = keyMaterial ^ 0x4c2bb386456c7c7eL;
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{0x44, 0x45, 0x53, 0x2f, 0x43, 0x42, 0x43, 0x2f, 0x50, 0x4b, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6e, 0x67}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{0x44, 0x45, 0x53}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The loop runs only for i = 0, so the case 0 branch is the one that sets the table
            // entries.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Fills all four table entries, each through its own external decoder; a
                        // later Base64-decodes and decrypts them.
                        encryptedStrings4[0] = DescriptorDecoder2.decode("\u0520\u0521\u053e\u0535\u0540\u052f\u0562\u0540\u0546\u056b\u053b\u0526\u0546\u0560\u0567\u0542\u055a\u055b\u053f\u0547\u052c\u0556\u056a\u0573\u0555\u0559\u0549\u056f\u056a\u0539\u054f\u0552\u053f\u055b\u0541\u0541\u056d\u0542\u0565\u0546\u0556\u0584\u055b\u0589\u0558\u055e\u054d\u0580\u0568\u054c\u0563\u0585\u0567\u058a\u058f\u0578\u0585\u0573\u056a\u057b\u0558\u056f\u0568\u058a", (byte) 44, 69);
                        encryptedStrings4[1] = StringDecoderG.decode("\u051c\u0518\u0540\u054e\u051e\u053a\u0533\u0554\u055f\u0533\u052a\u0530", (byte) 44, 69);
                        encryptedStrings4[2] = StringDecoderD2.decode("\u055c\u0540\u055f\u0558\u0520\u0543\u0523\u0545\u0558\u0537\u0559\u053c\u0526\u052c\u0542\u0550\u0543\u0561\u0548\u055d\u054f\u054e\u053b\u053c", (byte) 44, 69);
                        encryptedStrings4[3] = StringDecoderA2.decode("\u014b\u012f\u014e\u0147\u010f\u0132\u0112\u0134\u0147\u0126\u0148\u012b\u0115\u011b\u0131\u013f\u0132\u0150\u0137\u014c\u013e\u013d\u012a\u012b", (byte) 44, 66);
                        break;
                    case 1:
                        encryptedStrings4[0] = StringDecoderB2.decode("\u0471\u0472\u048f\u0486\u0491\u0480\u04b3\u0491\u0497\u04bc\u048c\u0477\u0497\u04b1\u04b8\u0493\u04ab\u04ac\u0490\u0498\u047d\u04a7\u04bb\u04c4\u04a6\u04aa\u049a\u04c0\u04bb\u048a\u04a0\u04a3\u0490\u04ac\u0492\u0492\u04be\u0493\u04b6\u0497\u04a7\u04d5\u04ac\u04da\u04a9\u04af\u049e\u04d1\u04b9\u049d\u04b4\u04d6\u04b8\u04d6\u04d2\u04c5\u04da\u04aa\u04d5\u04b9\u04b6\u04e3\u04af\u04e7", (byte) 44, 67);
                        encryptedStrings4[1] = StringDecoderB5.decode("\u055d\u053e\u052e\u0565\u0521\u0531\u0538\u0539\u0533\u0564\u0543\u0530", (byte) 44, 69);
                        encryptedStrings4[2] = StringDecoderG.decodeAlt("\u014b\u012f\u014e\u0147\u010f\u0132\u0112\u0134\u0147\u0126\u014a\u013b\u013a\u0152\u013a\u011f\u0134\u0140\u0139\u0143\u0120\u014f\u0133\u0137\u015c\u011f\u0164\u0139\u0144\u0149\u015e\u0144", (byte) 44, 65);
                        encryptedStrings4[3] = StringDecoderE.decode("\u014b\u012f\u014e\u0147\u010f\u0132\u0112\u0134\u0147\u0126\u014b\u014f\u0150\u0139\u014e\u015a\u0130\u012b\u0114\u0136\u0135\u015f\u0152\u0152\u0125\u015a\u0156\u0158\u012a\u0128\u0125\u0160", (byte) 44, 66);
                        break;
                    case 2:
                        encryptedStrings4[0] = StringDecoderH.decodeAlt("\u0138\u0108\u0110\u0150\u0134\u0146\u0150\u014a\u0150\u014a\u0122\u0136\u012c\u0126\u011b\u0152\u015b\u013d\u0132\u0133\u0159\u0135\u013c\u0168\u0168\u013a\u0126\u0158\u0164\u0156\u0162\u015c", (byte) 44, 65);
                        break;
                    case 4:
                        encryptedStrings4[0] = StringDecoderC.decode("\u013e\u010b\u014e\u0141\u0152\u0131\u0122\u0140\u012b\u014f\u012a\u011f", (byte) 44, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows any failure unchanged. Because this runs inside class initialization, a
            // non-Error exception surfaces to the first user of the class as
            // ExceptionInInitializerError.
            throw sneakyThrow(e);
        }
    }

    // Bootstrap for the string call sites; looked up by name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaPayload.class, new String(new byte[]{
                    0x61
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB4.decode("\u0509\u052b\u052d\u050d\u0531\u0550\u0548\u055e\u054a\u0519\u0557\u054d\u055b\u0555\u051e\u0543\u0565\u0564\u055c\u0562\u055c\u0531", (byte) 37, 69), CaptchaPayload.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or type failure becomes a RuntimeException whose message ends with the
            // requested name and type; site then rethrows it wrapped in BootstrapMethodError.
            throw new RuntimeException(StringDecoderA5.decode("\u0487\u0494\u0493\u0456\u0496\u0492\u048d\u0496\u04a1\u0490\u045d\u0490\u049e\u04a5\u049b\u0495\u04a3\u04a9\u0465\u049a\u0499\u04a9\u04ae\u049e\u04a4\u049e\u046d\u04ad\u04a2\u04b5\u0471\u07e3\u07fd\u07fb\u07fc\u0806\u07f0\u0803\u0812\u07eb\u07e0\u080d\u0488", (byte) 37, 68) + name + StringDecoderA3.decode("\u051b", (byte) 37, 69) + type.toString(), e);
        }
    }

    @Override
    public void writeTo2(DataOutputStream stream) throws IOException {
        // Writes the same length-then-bytes layout that readFrom reads, so reading back what this
        // writes gives a payload equal to this one.
        stream.writeInt(decryptStrings().length);
        stream.write(decryptStrings());
    }

    public String getType() {
        return decodeType(typeIndex, typeKey);
    }

    @Override
    public byte[] transform(byte[] data) {
        // Ignores its argument and returns the stored array.
        return decryptStrings();
    }

    @Override
    public int getPacketId() {
        return packetId;
    }

    /**
     * The unchecked cast is erased at runtime, so any throwable, checked or not, is thrown as is;
     * the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Cell 0 holds this site. The first call links it through the bootstrap handle in cell 1, and
     * a LinkageError is stored so later calls rethrow the same error rather than relink.
     */
    private static String errorPrefix(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the String cast and
            // argument types supply; site has already checked the target against that type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Any throwable from the target, including a's checked crypto exceptions, propagates
            // unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to c. A reflective failure is turned into a matching LinkageError
     * first, so the cell only ever holds a handle or a LinkageError.
     */
    private static MethodHandle createCallSiteHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaPayload.class, "c", createCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createCallSiteType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches c's declared signature exactly; findStatic fails if the two differ.
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType decodeSiteType() {
        Class<?>[] p = {int.class, long.class};
        // Shape of every text site, (int, long) returning String, which site compares with the
        // linked target's type.
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same as errorPrefix but with cell 2; label, description and type each keep their own linked
     * site.
     */
    private static String decodeLabel(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 3.
     */
    private static String decodeDescription(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4.
     */
    private static String decodeType(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Five cells: 0 error prefix, 1 bootstrap handle, 2 label, 3 description, 4 type. A new
         * site needs the array to grow.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Installs a value only into an empty cell and then returns whatever the cell holds, so
         * racing threads all continue with the first stored value or error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access, so a failed link fails each call the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type. A result that is not a CallSite, or
         * whose target type differs from arguments[2], is rejected; Errors pass through and
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception is
         * mapped by kind; for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception. Other kinds fall back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                cause = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(error.getMessage());
            }
            cause.initCause(error.getCause() == null ? error : error.getCause());
            return cause;
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so the caught throwable leaves
         * errorPrefix and its siblings unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
