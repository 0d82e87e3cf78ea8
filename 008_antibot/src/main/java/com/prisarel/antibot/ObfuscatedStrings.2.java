/*
 * Builds request payloads: one helper records an entry in a RequestContext and gzips a byte body,
 * the other joins name/value pairs into a URL-encoded UTF-8 byte string. Every literal these
 * helpers need sits in an encrypted string table. The static initializer sets slot indices and key
 * parts, sizes both tables, then fills the encrypted one. Each literal is fetched through a
 * stringSiteN method, which links a call site once via bootstrap, keeps it in CallSiteCache and
 * invokes its target with an index and a key. a(int, long) turns such an index and key into plain
 * text and caches it in decryptedStrings.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static and set once in the static initializer; the string tables and the call-site
 * cells are shared by every caller.
 */
public class ObfuscatedStrings {

    /*
     * Each message is looked up through a call site with an index into the string tables
     * and a key from which the DES key is derived.
     */
    private static int oddLengthIndex;
    /**
     * Index of the text placed between pairs in a(Object...); rotating 1 by 96, a multiple of 32,
     * leaves it at 1.
     */
    private static int entrySeparatorIndex;

    /**
     * Seed of the DES key used while filling the encrypted string table.
     */
    private static long keySeed;

    /**
     * Key parts named A and B are XORed together by their callers before use, while single keys
     * are passed as they stand; all are set by Long.reverse in the initializer.
     */
    private static long nameEncodingKeyA;

    /**
     * Number of encrypted strings.
     */
    private static int encryptedCount;

    private static long nullValueKeyA;
    private static long nullValueKeyB;
    private static long contextValueKeyB;
    /**
     * Index of the text placed between a name and its value; 67108864 (2 to the 26th) rotated
     * right by 88 mod 32 = 24 gives 4.
     */
    private static int keyValueSeparatorIndex;
    private static long oddLengthKeyB;
    /**
     * Slot of the charset name used to encode values: 24 rotated right by 226 mod 32 = 2 gives 6,
     * since the left-shift half pushes every set bit out.
     */
    private static int valueEncodingIndex;
    private static long nullNameKeyB;
    private static long nameEncodingKeyB;
    private static long nullNameKeyA;

    /**
     * Encrypted string table.
     */
    private static String[] encryptedStrings;

    private static long entrySeparatorKey;
    /**
     * 16384 (2 to the 14th) rotated right by 171 mod 32 = 11 gives 8, the slot of the value put
     * into the RequestContext.
     */
    private static int contextValueIndex;
    private static long compressErrorKey;

    /**
     * Decrypted string cache table.
     */
    private static String[] decryptedStrings;

    /**
     * Integer.reverse(-1) is -1, so ANDing an index with this or keyValueSeparatorMask keeps every
     * bit.
     */
    private static int entrySeparatorMask;

    /**
     * First index read from the entries in {@link #a(Object...)}.
     */
    private static int startIndex;

    /**
     * Number of entries in each name/value pair.
     */
    private static int pairSize;

    /**
     * Integer.reverse of 0xE0000000 sets the low three bits, giving 7.
     */
    private static int contextNameIndex;
    /**
     * Integer.reverse of 0x90000000 moves bits 31 and 28 to bits 0 and 3, giving 9, the message
     * slot for a failed gzip write.
     */
    private static int compressErrorIndex;
    private static long valueEncodingKey;

    /**
     * Length of the decrypted string cache.
     */
    private static int cacheSize;

    private static long contextValueKeyA;
    /**
     * 2 to the 29th rotated right by 28 gives 2, the message slot used when a pair's name is null.
     */
    private static int nullNameIndex;
    private static long oddLengthKeyA;
    /**
     * Integer.reverse of 0xC0000000 sets bits 0 and 1, giving 3.
     */
    private static int nameEncodingIndex;
    private static int keyValueSeparatorMask;
    private static long keyValueSeparatorKey;
    /**
     * 5 rotated by 96 stays 5; the text in this slot replaces a null value before encoding.
     */
    private static int nullValueIndex;
    private static long contextNameKey;

    static {
        // Integer.reverse(1 << 30) is 2, matching the two entries a(Object...) reads on each pass.
        pairSize = Integer.reverse(1073741824);
        // An x >>> n | x << -n expression rotates x right by n mod 32, so 0 stays 0 whatever the
        // distance.
        oddLengthIndex = 0 >>> 36 | 0 << -36;
        oddLengthKeyA = Long.reverse(-6610500096105583259L);
        oddLengthKeyB = Long.reverse(-6485183463413514240L);
        // Pair reading starts at entry 0.
        startIndex = 0 >>> 84 | 0 << -84;
        entrySeparatorIndex = (1 >>> 96 | 1 << -96) & ~0;
        entrySeparatorMask = Integer.reverse(-1);
        entrySeparatorKey = Long.reverse(162913743459642725L);
        nullNameIndex = (536870912 >>> 28 | 536870912 << -28) & ~0;
        nullNameKeyA = Long.reverse(-6610500096105583259L);
        nullNameKeyB = Long.reverse(-6485183463413514240L);
        nameEncodingIndex = Integer.reverse(-1073741824);
        nameEncodingKeyA = Long.reverse(-6610500096105583259L);
        nameEncodingKeyB = Long.reverse(-6485183463413514240L);
        keyValueSeparatorIndex = 67108864 >>> 88 | 67108864 << -88;
        keyValueSeparatorMask = Integer.reverse(-1);
        keyValueSeparatorKey = Long.reverse(162913743459642725L);
        nullValueIndex = 5 >>> 96 | 5 << -96;
        nullValueKeyA = Long.reverse(-6610500096105583259L);
        nullValueKeyB = Long.reverse(-6485183463413514240L);
        valueEncodingIndex = (24 >>> 226 | 24 << -226) & ~0;
        valueEncodingKey = Long.reverse(162913743459642725L);
        contextNameIndex = Integer.reverse(-536870912);
        contextNameKey = Long.reverse(162913743459642725L);
        contextValueIndex = (16384 >>> 171 | 16384 << ~171 + 1) & ~0;
        contextValueKeyA = Long.reverse(-6610500096105583259L);
        contextValueKeyB = Long.reverse(-6485183463413514240L);
        compressErrorIndex = Integer.reverse(-1879048192);
        compressErrorKey = Long.reverse(162913743459642725L);
        // Integer.reverse(0x50000000) moves bits 30 and 28 to bits 1 and 3, giving 10;
        // encryptedCount rotates 10 by 160, a multiple of 32, so both tables get ten slots, 0 to
        // 9, and the ten slot indices above use each of them once.
        cacheSize = Integer.reverse(1342177280);
        encryptedCount = 10 >>> 160 | 10 << ~160 + 1;
        // Cache slots start null, which a(int, long) reads as not yet decrypted.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];

        // Must run after both arrays exist, since it writes into encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Looks up a static method of this class by a name and descriptor built at run time, adapts it
     * with asType to the requested type so the invokeExact at each site matches, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            MethodType invocationType = MethodType.fromMethodDescriptorString(DescriptorSource.decode("", (byte) 91, 65),
                    ObfuscatedStrings.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(ObfuscatedStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    invocationType)
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // carries the site name and type, with the original kept as cause.
            throw new RuntimeException(MessageSource.reveal("", (byte) 91, 67) + methodName
                    + SeparatorSource.decode("", (byte) 91, 65) + type.toString(), e);
        }
    }

    /**
     * Derives a DES key from keySeed, initializes a decrypting cipher with it and an eight-byte
     * zero IV, then fills the ten encrypted slots.
     */
    private static void initEncryptedStrings() {
        keySeed = -6433655959271030235L;
        // Uses the same XOR constant as a(int, long), so both derive keys the same way from their
        // input.
        long value = keySeed ^ 0xfe1ec3b88d54fd3dL;

        Cipher cipher;
        SecretKeyFactory keyFactory;

        try {
            cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }

        // Splits value into eight bytes, most significant first: for value 0x0102030405060708,
        // key[0] is 0x01 from the >>> 56, and for i = 3 the << 24 leaves 0x04 on top, so key
        // becomes 01 02 03 04 05 06 07 08.
        byte[] key = new byte[8];
        key[0] = (byte) (value >>> 56);
        for (int i = 1; i < 8; i++) {
            key[i] = (byte) ((value << i * 8) >>> 56);
        }

        // An invalid key or IV is rethrown unchecked, which aborts class initialization.
        try {
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
        } catch (InvalidKeySpecException
                 | InvalidKeyException
                 | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

        // Only the first round runs; the remaining cases are never reached.
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    // Each slot here has to line up with the index constants from the static
                    // block, since a(int, long) decrypts encryptedStrings[index] with the key its
                    // caller passes.
                    encryptedStrings[0] = TableSource.unscramble("", (byte) 60, 70);
                    encryptedStrings[1] = RowSource.decode("", (byte) 60, 65);
                    encryptedStrings[2] = ColumnSource.unscramble("", (byte) 60, 70);
                    encryptedStrings[3] = MessageSource.decode("", (byte) 60, 65);
                    encryptedStrings[4] = CellSource.decipher("", (byte) 60, 68);
                    encryptedStrings[5] = FieldSource.decipher("", (byte) 60, 68);
                    encryptedStrings[6] = RecordSource.unmask("", (byte) 60, 66);
                    encryptedStrings[7] = BlockSource.restore("", (byte) 60, 69);
                    encryptedStrings[8] = ChunkSource.decode("", (byte) 60, 65);
                    encryptedStrings[9] = SegmentSource.decipher("", (byte) 60, 68);
                    break;
                case 1:
                    encryptedStrings[0] = FragmentSource.decipher("", (byte) 60, 68);
                    encryptedStrings[1] = MessageSource.decipher("", (byte) 60, 68);
                    encryptedStrings[2] = RowSource.decipher("", (byte) 60, 68);
                    encryptedStrings[3] = BlockSource.decipher("", (byte) 60, 68);
                    encryptedStrings[4] = PieceSource.unmask("", (byte) 60, 66);
                    encryptedStrings[5] = PieceSource.unscramble("", (byte) 60, 70);
                    encryptedStrings[6] = SliceSource.unmask("", (byte) 60, 66);
                    encryptedStrings[7] = TokenSource.reveal("", (byte) 60, 67);
                    encryptedStrings[8] = BlockSource.restore("", (byte) 60, 69);
                    encryptedStrings[9] = CellSource.decode("", (byte) 60, 65);
                    break;
                case 2:
                    encryptedStrings[0] = TokenSource.reveal("", (byte) 60, 67);
                    break;
                case 4:
                    encryptedStrings[0] = TokenSource.decipher("", (byte) 60, 68);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records one entry in requestContext, then returns bytes gzip-compressed in memory. The entry
     * is stored before compression starts, so it stays set even if compression fails; a null bytes
     * fails with NullPointerException from write, which is not caught as IOException.
     */
    public static byte[] a(RequestContext requestContext, byte[] bytes) {
        // Name and value come from slots 7 and 8; the value key is the XOR of its two halves.
        requestContext.put(stringSite0(contextNameIndex, contextNameKey), stringSite1(contextValueIndex, contextValueKeyA ^ contextValueKeyB));
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The constructor writes the gzip header at once, so it can throw IOException too,
            // which the outer catch handles.
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            Throwable failure = null;
            try {
                gzipOutputStream.write(bytes);
            } catch (Throwable cleanupFailure) {
                // Remembering the failure lets the finally block attach a close error as
                // suppressed instead of letting it hide the first one.
                failure = cleanupFailure;
                throw cleanupFailure;
            } finally {
                if (gzipOutputStream != null) {
                    Throwable throwable = failure;
                    if (throwable != null) {
                        try {
                            gzipOutputStream.close();
                        } catch (Throwable closeFailure) {
                            throwable.addSuppressed(closeFailure);
                        }
                    } else {
                        // Closing finishes the deflater and writes the gzip trailer; reading the
                        // buffer before this would give incomplete data.
                        gzipOutputStream.close();
                    }
                }
            }
            // Read only after close, so the array holds the complete compressed stream.
            return outputStream.toByteArray();
        } catch (IOException cause) {
            // An IOException from header, write or close becomes an unchecked exception carrying
            // the slot 9 message.
            throw new RuntimeException(stringSite2(compressErrorIndex, compressErrorKey), cause);
        }
    }

    /**
     * Returns the cached text for index if present; otherwise Base64-decodes
     * encryptedStrings[index], decrypts it with a DES key derived from arg and caches the UTF-8
     * result. An index outside 0 to 9 throws ArrayIndexOutOfBoundsException, and cipher errors
     * propagate as the declared checked exceptions.
     */
    private static String a(int index, long arg) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long value = arg;
        // With arg equal to keySeed ^ 0x65, the two XORs give keySeed ^ 0xfe1ec3b88d54fd3d, the
        // same value initEncryptedStrings splits into its key.
        value = value ^ 0x65L;
        value = value ^ 0xfe1ec3b88d54fd3dL;

        // The cache check comes before any cipher work, so once a slot is filled later calls
        // return it without using their key.
        String decrypted = decryptedStrings[index];
        if (decrypted != null) {
            return decrypted;
        }

        Cipher cipher;
        SecretKeyFactory keyFactory;

        try {
            cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(CipherErrorSource.decipher("", (byte) 7, 68));
        }

        // Same most-significant-first split as in initEncryptedStrings.
        byte[] key = new byte[8];
        key[0] = (byte) (value >>> 56);
        for (int i = 1; i < 8; i++) {
            key[i] = (byte) ((value << i * 8) >>> 56);
        }

        // Cipher and key factory are local to this call, so no Cipher instance is shared between
        // threads.
        cipher.init(Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(new byte[8]));

        // Table entries are Base64 text, decoded to bytes before decryption; the plain bytes are
        // read as UTF-8.
        decrypted = new String(cipher.doFinal(
                Base64.getDecoder().decode(encryptedStrings[index])),
                StandardCharsets.UTF_8);

        // Written only after a successful decrypt, so a failed lookup leaves the slot null and the
        // next call tries again.
        decryptedStrings[index] = decrypted;
        return decrypted;
    }

    /**
     * Encodes a flat sequence of name/value pairs with {@link URLEncoder} into UTF-8 bytes.
     */
    public static byte[] a(Object... entries) {
        // pairSize is 2, so an odd count is rejected before any output is built; zero entries pass
        // and produce an empty array.
        if (entries.length % pairSize != 0) {
            throw new IllegalArgumentException(
                    stringSite3(oddLengthIndex, oddLengthKeyA ^ oddLengthKeyB));
        }
        StringBuilder query = new StringBuilder();

        // The header has no increment: the body reads two entries per pass, so i advances by two.
        for (int i = startIndex; i < entries.length; ) {
            // The pair separator goes before every pair but the first, which is detected by the
            // builder still being empty.
            if (query.length() > 0) {
                query.append(stringSite4(entrySeparatorIndex & entrySeparatorMask, entrySeparatorKey));
            }

            // The even-indexed entry serves as the name and the next one as its value.
            Object encodedValue = entries[i++];
            Object rawValue = entries[i++];
            // A null name aborts the whole call, discarding pairs already appended, whereas a null
            // value is replaced by the slot 5 text.
            if (encodedValue == null) {
                throw new IllegalArgumentException(stringSite5(nullNameIndex, nullNameKeyA ^ nullNameKeyB));
            }

            try {
                // Both name and value go through toString, so any object is accepted; they are
                // encoded with the charset names from slots 3 and 6.
                query.append(URLEncoder.encode(
                        encodedValue.toString(),
                        stringSite9(nameEncodingIndex, nameEncodingKeyA ^ nameEncodingKeyB)));
                // Slot 4 text separates a name from its value.
                query.append(stringSite8(keyValueSeparatorIndex & keyValueSeparatorMask, keyValueSeparatorKey));
                query.append(URLEncoder.encode(
                        rawValue == null ? stringSite6(nullValueIndex, nullValueKeyA ^ nullValueKeyB) : rawValue.toString(),
                        stringSite7(valueEncodingIndex, valueEncodingKey)));
            } catch (UnsupportedEncodingException e) {
                // URLEncoder throws this when a charset name read from the table is not supported;
                // it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        return query.
                toString().
                getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Links lazily and keeps, one cell each, the string call sites and the bootstrap handle.
     */
    private static final class CallSiteCache {

        /**
         * Eleven cells: 0 and 2 to 10 hold the call sites of stringSite0 to stringSite9, and cell
         * 1 holds the bootstrap handle.
         */
        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);

        private final Object value;

        /**
         * In every keep call in this class one of value and error is null.
         */
        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteCache keep(int i, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first result for a cell; a thread that loses
            // a race drops its own result and reads the winner, so all callers share one call site
            // or one error.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        private Object get() {
            // A stored linkage error is thrown on every use, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, and accepts the result only if it
         * is a CallSite whose target type equals args[2], the requested type, so the invokeExact
         * in callers matches.
         */
        private static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors and anything
         * else to IncompatibleClassChangeError, with the underlying cause, or the exception
         * itself, attached.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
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
         * The cast to T is erased, so any throwable, checked or not, is rethrown unchanged without
         * being declared; the RuntimeException return type only lets callers write throw pass(t).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Finds the bootstrap-typed static method once and caches the handle or the error in cell 1;
     * reflective failures are converted by failure, and a LinkageError is kept as is.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Lookup, name and type returning Object, the shape bootstrap has and CallSiteCache.site
     * passes on.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    /**
     * Each string site takes an int index and a long key and returns String; invokeExact in the
     * site methods needs exactly this type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class,
                int.class,
                long.class);
    }

    /**
     * Uses cell 0; the first call links the site and later calls go straight to its target,
     * passing index and key each time. Supplies the context entry name.
     */
    private static String stringSite0(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // The (String) cast and the int and long argument types form the exact signature
            // invokeExact checks; any throwable from the target is rethrown unchanged by pass.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same linking pattern in cell 2, since cell 1 holds the bootstrap handle; supplies the
     * context entry value.
     */
    private static String stringSite1(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 3; supplies the gzip failure message.
     */
    private static String stringSite2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 4; supplies the message for an odd number of entries.
     */
    private static String stringSite3(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 5; supplies the text placed between pairs.
     */
    private static String stringSite4(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 6; supplies the message for a null name.
     */
    private static String stringSite5(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 7; supplies the replacement for a null value.
     */
    private static String stringSite6(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 8; supplies the charset name used for values.
     */
    private static String stringSite7(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 9; supplies the text between a name and its value.
     */
    private static String stringSite8(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern in cell 10, the last of the eleven; supplies the charset name used for names.
     */
    private static String stringSite9(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
