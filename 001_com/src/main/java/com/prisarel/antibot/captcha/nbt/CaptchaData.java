/*
 * Wraps a byte array as an NBT-style tag that is read and written as a four-byte big-endian length
 * followed by the raw bytes. Text the tag reports (tag name, label, suffix and the read-error
 * prefix) comes through linkedString0 to linkedString3. Each of these links once to a call site
 * made by the bootstrap c, then invokes that site's target with an index and a seed. Static
 * initialization must finish first: it sets the index and key fields, sizes decryptedCache and
 * encryptedStrings, and fills the encrypted table through initStrings. Link results, including
 * link failures, are stored once per slot in CallSiteLinkage.cells and reused by every later call.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.StringDecoderA;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
 * Identity for hashing rests on the array contents, while equals and hasFlagA4 return bits taken
 * from static flag fields.
 */
public class CaptchaData extends NbtTag {

    /**
     * The constructor stores the caller's array itself, so later changes to that array show
     * through getData, write, getSuffix and hashCode.
     */
    public final byte[] data;

    public CaptchaData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The result depends only on whether the payload length reaches flag. With 10 bytes and flag
     * 4, the low bit of lengthFlags is returned; with flag 11, the low bit of shortFlags is
     * returned.
     */
    @Override
    public boolean hasFlagA4(int flag) {
        if (this.getData().length >= flag) {
            return (lengthFlags & 1) != 0;
        } else {
            return (shortFlags & 1) != 0;
        }
    }

    /**
     * The index is masked with tagNameMask before lookup, so the table position used is
     * tagNameIndex & tagNameMask, not tagNameIndex alone.
     */
    @Override
    public String getTagName() {
        return linkedString1(tagNameIndex & tagNameMask, tagNameKey);
    }

    /**
     * The same instance, or another CaptchaData with equal array contents, selects equalFlags.
     * Null, any other type, or a CaptchaData with different bytes selects unequalFlags.
     */
    @Override
    public boolean equals(Object obj) {
        return this != obj && (!(obj instanceof CaptchaData) || !Arrays.equals(((CaptchaData) obj).data, this.data))
                ? (unequalFlags & 1) != 0
                : (equalFlags & 1) != 0;
    }

    /**
     * Returns the stored array, not a copy, so writes into the result change this tag.
     */
    @Override
    public byte[] newByteBuffer() {
        return this.getData();
    }

    /**
     * The argument is ignored and the stored array is returned as is.
     */
    @Override
    public byte[] copyBytes(byte[] bytes) {
        return this.getData();
    }

    /**
     * The payload length is appended as decimal text; a 3-byte payload yields the looked-up string
     * followed by "3".
     */
    @Override
    public String getSuffix() {
        return linkedString3(suffixIndex, suffixKey) + this.data.length;
    }

    /**
     * typeId is assigned once in the static initializer and is shared by every instance.
     */
    @Override
    public int getId() {
        return typeId;
    }

    /**
     * Computed from the array contents, so two instances holding the same bytes produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    public String getLabel() {
        return linkedString0(labelIndex, labelKey);
    }

    /**
     * Expects the layout that write produces. Any IOException is turned into a returned
     * CaptchaMessage instead of being thrown. This covers end of stream, a short payload and the
     * negative-length check in readBytes, and the message is a looked-up prefix plus the exception
     * message.
     */
    public static NbtTag readFrom(DataInputStream stream) {
        try {
            int size = stream.readInt();
            byte[] data = readBytes(stream, size);
            return new CaptchaData(data);
        } catch (IOException e) {
            // The seed passed here is readErrorKey XORed with readErrorKeyMask, unlike the other
            // lookups, which pass their key field directly.
            return new CaptchaMessage(linkedString2(readErrorIndex, readErrorKey ^ readErrorKeyMask) + e.getMessage());
        }
    }

    /**
     * Writes 4 + n bytes for an n-byte payload: the length as a big-endian int, then the bytes,
     * matching what readFrom consumes.
     */
    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(this.getData().length);
        stream.write(this.getData());
    }

    /**
     * Grows the buffer as data actually arrives, so a large declared size is not allocated in full
     * up front. For size 20000: the buffer starts at 8192, is filled, doubles to 16384 and is
     * filled, then grows to min(20000, 32768) = 20000 and takes the last 3616 bytes. A size of 0
     * gives an empty array without reading.
     */
    private static byte[] readBytes(DataInputStream stream, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Negative length: " + size);
        }
        byte[] data = new byte[Math.min(size, 8192)];
        int read = 0;
        while (read < size) {
            if (read == data.length) {
                // The doubling is done in long arithmetic so it cannot overflow int before
                // Math.min caps it at size.
                data = Arrays.copyOf(data, (int) Math.min(size, (long) data.length * 2));
            }
            // readFully throws EOFException if the stream ends early, so the loop never returns a
            // partly filled array.
            stream.readFully(data, read, data.length - read);
            read = data.length;
        }
        return data;
    }

    /**
     * Reads a length and skips that many bytes. Any IOException, including end of stream while
     * reading the length, is discarded and the method returns normally.
     */
    static void skipLengthPrefixed(DataInputStream stream) {
        try {
            stream.skipBytes(stream.readInt());
        } catch (IOException e) {
        }
    }

    private static long labelKey;
    private static int lengthFlags;
    private static int equalFlags;
    private static int unequalFlags;
    private static int typeId;
    private static int shortFlags;
    private static int suffixIndex;
    private static int stringCount;
    private static long tagNameKey;
    private static long stringSeed;
    private static int cacheSize;
    private static long suffixKey;
    private static int tagNameMask;
    private static long readErrorKeyMask;
    private static int labelIndex;
    private static int readOffset = Integer.reverse(0);
    private static int tagNameIndex;
    private static long readErrorKey;
    private static int readErrorIndex = (0 >>> 249 | 0 << ~249 + 1) & ~0;
    /**
     * Holds Base64 text produced during initStrings; an index handed to the lookups must be valid
     * both here and in decryptedCache.
     */
    private static String[] encryptedStrings;
    /**
     * One slot per index; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;

    static {
        // Each key, index and flag is produced by a bit-reversal or rotation expression evaluated
        // at class initialization.
        readErrorKey = Long.reverse(4239308854553996500L);
        readErrorKeyMask = Long.reverse(7638104968020361216L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixKey = Long.reverse(5824575923388411092L);
        labelIndex = (512 >>> 232 | 512 << -232) & ~0;
        labelKey = Long.reverse(5824575923388411092L);
        tagNameIndex = Integer.reverse(-1073741824);
        tagNameMask = (-1 >>> 101 | -1 << -101) & ~0;
        tagNameKey = Long.reverse(5824575923388411092L);
        typeId = (458752 >>> 240 | 458752 << -240) & ~0;
        lengthFlags = Integer.reverse(Integer.MIN_VALUE);
        shortFlags = 0 >>> 201 | 0 << ~201 + 1;
        equalFlags = (1024 >>> 138 | 1024 << -138) & ~0;
        unequalFlags = 0 >>> 217 | 0 << -217;
        cacheSize = Integer.reverse(536870912);
        stringCount = 8 >>> 161 | 8 << -161;
        // The arrays can only be sized after cacheSize and stringCount are assigned above.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Runs last because it writes into encryptedStrings, which must already exist.
        initStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            stringSeed = 3114198471388736348L;
            // The working seed is stringSeed XORed with a fixed mask and supplies the eight key
            // bytes below.
            long seed = stringSeed ^ 0x8dfe54d5a36677a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), (byte) (33 + 36),
                    (byte) (64 + 19), (byte) (34 + 13), (byte) (30 + 37), (byte) (42 + 24), (byte) (47 + 20), 47,
                    (byte) (43 + 37), (byte) (31 + 44), (byte) (58 + 9), (byte) (37 + 46), (byte) (35 + 18),
                    (byte) (49 + 31), (byte) (9 + 88), (byte) (68 + 32), (byte) (99 + 1), 105, (byte) (66 + 44),
                    (byte) (55 + 48)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (40 + 29),
                    (byte) (53 + 30)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are laid out big-endian: shifting left by 8*i and then unsigned-right by
            // 56 isolates byte i, so byte 0 is the top eight bits of the seed.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is an eight-byte array of zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count at 1 the loop body runs once, so entries 0 through 3 are filled by the
            // first case.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Each entry must be Base64 text, because a decodes it with
                        // Base64.getDecoder before decrypting.
                        encryptedStrings[0] = Base64Decoder.reveal("\u0581\u0599\u059e\u0562\u05a0\u059f\u056a\u0583\u059f\u059d\u0562\u05ae\u0593\u05b2\u05ad\u05a2\u0575\u05ab\u0574\u0594\u05b8\u05b6\u0576\u0593\u059e\u05a7\u057a\u05b3\u059e\u05ba\u059a\u0584\u057e\u05a3\u05a0\u05c8\u05a3\u05ac\u0596\u05b7\u0596\u05b8\u05ca\u05af\u05ce\u05b2\u05d5\u0587\u05ab\u05b5\u05a5\u05c6\u05a8\u05b3\u05ac\u05cf\u05cf\u05c0\u059a\u05d6\u05d7\u05cf\u05bd\u05a0",
                                (byte) 113, 69);
                        encryptedStrings[1] = StringDecoderA.decode("\u0577\u053a\u0540\u057a\u056e\u057d\u0586\u0563\u053b\u0589\u0542\u0550",
                                (byte) 113, 68);
                        encryptedStrings[2] = StringDecoder12.restore("\u0560\u05a7\u0593\u055f\u0583\u0563\u0595\u0563\u0578\u05a5\u0588\u0579\u0592\u056b\u058c\u058c\u056c\u0583\u05b7\u05b1\u0594\u05a9\u0580\u0581",
                                (byte) 113, 70);
                        encryptedStrings[3] = StringDecoder14.restore("\u0560\u05a7\u0593\u055f\u0583\u0563\u0595\u0563\u0578\u05a5\u0588\u0579\u0592\u056b\u058c\u058c\u056c\u0583\u05b7\u05b1\u0594\u05a9\u0580\u0581",
                                (byte) 113, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.unmask("\u01b5\u01cd\u01d2\u0196\u01d4\u01d3\u019e\u01b7\u01d3\u01d1\u0196\u01e2\u01c7\u01e6\u01e1\u01d6\u01a9\u01df\u01a8\u01c8\u01ec\u01ea\u01aa\u01c7\u01d2\u01db\u01ae\u01e7\u01d2\u01ee\u01ce\u01b8\u01b2\u01d7\u01d4\u01fc\u01d7\u01e0\u01ca\u01eb\u01ca\u01ec\u01fe\u01e3\u0202\u01e6\u0209\u01bb\u01df\u01e9\u01d9\u01fa\u01dc\u01e9\u01da\u020f\u0208\u01e9\u0209\u01cd\u0208\u0217\u01e9\u01f3",
                                (byte) 113, 66);
                        encryptedStrings[1] = StringTableB.decode("\u054c\u0539\u0559\u0558\u054d\u057a\u0584\u0562\u0573\u0563\u0563\u0550",
                                (byte) 113, 68);
                        encryptedStrings[2] = ChatStringDecoder.restore("\u0560\u05a7\u0593\u055f\u0583\u0563\u0595\u0563\u0578\u05a5\u058a\u058c\u057a\u058f\u058c\u0580\u0573\u0598\u05ad\u05a8\u058c\u0598\u0589\u0599\u058e\u059a\u0593\u0581\u05be\u05af\u05b7\u05c2",
                                (byte) 113, 70);
                        encryptedStrings[3] = ChatStringDecoder.restore("\u0560\u05a7\u0593\u055f\u0583\u0563\u0595\u0563\u0578\u05a5\u058b\u0579\u057b\u05a0\u056f\u058a\u057e\u05b2\u0584\u05ba\u05b4\u05b9\u05b0\u05bd\u0574\u05be\u0580\u0596\u0581\u05b9\u0581\u0585",
                                (byte) 113, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTableB.unscramble("\u053a\u0576\u053c\u0544\u056f\u0585\u0572\u0566\u0589\u0563\u0575\u0550",
                                (byte) 113, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder01.restore("\u0577\u0585\u0592\u0586\u05a3\u0562\u0588\u057d\u05a8\u05b0\u0585\u0585\u0570\u057b\u0592\u05ab\u056e\u05a6\u05b1\u0598\u05b2\u0583\u0580\u0581",
                                (byte) 113, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves static initialization with its original type
            // rather than being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions escape without being declared. The method
     * never returns normally, and its RuntimeException return type lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's seed XORed with 0x56 and the same fixed mask initStrings
        // uses, so different seeds give different keys.
        long longLen = (seed ^ 0x56L ^ 0x8dfe54d5a36677a8L);

        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Only the first request for an index does the cipher work; later requests return the
        // cached text.
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (24 + 45), 83, (byte) (31 + 16), (byte) (61 + 6), (byte) (6 + 60), (byte) (20 + 47), (byte) (25 + 22), (byte) (11 + 69), (byte) (43 + 32), (byte) (66 + 1), (byte) (20 + 63), 53, (byte) (47 + 33), (byte) (93 + 4), (byte) (84 + 16), (byte) (70 + 30), (byte) (38 + 67), (byte) (22 + 88), (byte) (48 + 55)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (43 + 26), 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException with a looked-up message.
                throw new RuntimeException(LookupStrings.unscramble("\u0460\u046d\u046c\u042f\u046f\u046b\u0466\u046f\u047a\u0469\u0436\u0469\u0477\u047e\u0474\u046e\u047c\u0482\u043e\u0473\u0472\u0482\u0487\u0477\u047d\u0477\u0446\u0486\u047b\u048e\u044a\u07bc\u07d6\u07d4\u07d5\u07df\u07c9\u07dc\u07eb\u07c4\u07b9\u07e6",
                        (byte) 24, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte layout as in initStrings, applied to this method's derived
            // value.
            keyBytes[0] = (byte) (longLen >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (longLen << (j * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it, and reads the plaintext as UTF-8 before
            // caching it.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the string call sites below.
    private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        // Finds a static method of CaptchaData by a name and a descriptor built at runtime. It
        // adapts that method to invokedType with asType and wraps it in a MutableCallSite. Any
        // failure becomes a RuntimeException whose message ends with the invoked name and type.
        try {
            return new MutableCallSite(caller.findStatic(CaptchaData.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderEta.decode("\u04b8\u04da\u04dc\u04bc\u04e0\u04ff\u04f7\u050d\u04f9\u04c8\u0506\u04fc\u050a\u0504\u04cd\u04f2\u0514\u0513\u050b\u0511\u050b\u04e0",
                    (byte) 73, 68), CaptchaData.class.getClassLoader())).asType(invokedType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderEta.decrypt("\u0174\u0181\u0180\u0143\u0183\u017f\u017a\u0183\u018e\u017d\u014a\u017d\u018b\u0192\u0188\u0182\u0190\u0196\u0152\u0187\u0186\u0196\u019b\u018b\u0191\u018b\u015a\u019a\u018f\u01a2\u015e\u04d0\u04ea\u04e8\u04e9\u04f3\u04dd\u04f0\u04ff\u04d8\u04cd\u04fa\u0175",
                    (byte) 73, 65) + invokedName + ChatStringDecoder.decode("\u04ca", (byte) 73, 68)
                    + invokedType.toString(), ex);
        }
    }

    /**
     * Slot 0 caches either the linked call site or the LinkageError raised while linking. get
     * rethrows a stored error on every later call, so a failed link is never retried.
     */
    private static String linkedString0(int index, long seed) {
        String value;
        java.lang.invoke.CallSite cs;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                cs = (java.lang.invoke.CallSite)CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "㺀", stringSiteType());
                linkage = CallSiteLinkage.keep(0, cs, null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String shape that stringSiteType
            // declares, so the argument types and the String cast must stay as written.
            value = (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            // Errors and exceptions from the target reach the caller with their own type, through
            // pass.
            throw CallSiteLinkage.pass(failure);
        }
        return value;
    }

    /**
     * Slot 1 caches the handle to bootstrap c. A ReflectiveOperationException is first mapped to
     * the matching LinkageError, so only that kind is stored and rethrown.
     */
    private static MethodHandle linkedHandle() {
        java.lang.invoke.MethodHandle handle;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                handle = MethodHandles.lookup().findStatic(CaptchaData.class, "c", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's parameters (Lookup, String, MethodType) and its Object result; findStatic
        // fails if the two diverge.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Must equal the target type of the site c returns, or CallSiteLinkage.site throws
        // WrongMethodTypeException.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The five slots are used as follows: 0, 2, 3 and 4 by the four string lookups, and 1 by the
     * bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a result only into an empty slot, and the slot is read back
         * afterwards. When threads race, each one gets whichever result was stored first.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            java.lang.invoke.CallSite site;
            Object value;
            try {
                value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                site = (java.lang.invoke.CallSite)value;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
            return site;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, or to
         * IncompatibleClassChangeError for any other kind. The cause is set to the original's
         * cause, or to the original itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            LinkageError linkage;
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        /**
         * Same erased-cast technique as rethrow, letting any throwable from an invoked target
         * leave without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same as linkedString0 but cached in slot 2, so this site links independently of the others.
     */
    private static String linkedString1(int index, long seed) {
        String value;
        java.lang.invoke.CallSite cs;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                cs = (java.lang.invoke.CallSite)CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "㺀", stringSiteType());
                linkage = CallSiteLinkage.keep(2, cs, null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            value = (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
        return value;
    }

    /**
     * Same as linkedString0 but cached in slot 3.
     */
    private static String linkedString2(int index, long seed) {
        String value;
        java.lang.invoke.CallSite cs;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                cs = (java.lang.invoke.CallSite)CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "㺀", stringSiteType());
                linkage = CallSiteLinkage.keep(3, cs, null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            value = (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
        return value;
    }

    /**
     * Same as linkedString0 but cached in slot 4.
     */
    private static String linkedString3(int index, long seed) {
        String value;
        java.lang.invoke.CallSite cs;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                cs = (java.lang.invoke.CallSite)CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "㺀", stringSiteType());
                linkage = CallSiteLinkage.keep(4, cs, null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            value = (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
        return value;
    }
}
