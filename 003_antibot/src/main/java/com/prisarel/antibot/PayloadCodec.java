/*
 * Builds request bodies. encodeForm turns alternating key/value arguments into URL-encoded form
 * bytes, and gzipCompress sets one property on a Downloader and then gzips a byte array in memory.
 * Every piece of literal text they use (separators, charset names, messages, and the property name
 * and value) comes from a numbered slot. The static block fills `encrypted` with Base64
 * ciphertext. Each accessor links a call site once through Linkage, and that call site reaches
 * a(), which decrypts the slot on first use and keeps it in `cache`. All index, key and mask
 * fields, plus both arrays, must be set before any accessor runs.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PayloadCodec {
    private static int compressErrorIndex;
    private static int propertyValueMask;
    private static long keyCharsetKey;
    private static long nullValueKey;
    private static long pairSeparatorKey;
    private static long propertyNameMask;
    private static long compressErrorMask;
    private static int nullKeyIndex;
    private static long seed;
    private static int propertyValueIndex;
    private static long oddLengthKey;
    private static int pairSeparatorIndex;
    private static long valueCharsetKey;
    /**
     * Integer.reverse moves the single bit of 1<<30 down to bit 1, giving 2, because arguments
     * come as key/value pairs.
     */
    private static int pairSize = Integer.reverse(1073741824);
    /**
     * Zero shifted either way stays 0, so the odd-length message reads slot 0.
     */
    private static int oddLengthIndex = 0 >>> 32 | 0 << ~32 + 1;
    private static int startIndex;
    private static int valueCharsetIndex;
    private static long propertyNameKey;
    private static int pairSeparatorMask;
    private static long nullValueMask;
    private static long nullKeyMask;
    /**
     * Decrypted texts by slot; an entry stays null until a() first decrypts that slot.
     */
    private static String[] cache;
    private static int keyValueSeparatorMask;
    private static int cacheSize;
    private static int propertyNameIndex;
    private static int keyCharsetIndex;
    private static long propertyValueKey;
    private static int nullValueIndex;
    private static int encryptedSize;
    private static int keyValueSeparatorIndex;
    private static long nullKeyKey;
    /**
     * Base64 ciphertexts by slot, written by initStrings and read by a().
     */
    private static String[] encrypted;
    private static long valueCharsetMask;
    private static long keyValueSeparatorKey;
    private static long compressErrorKey;

    static {
        oddLengthKey = Long.reverse(-7873705980679030488L);
        startIndex = Integer.reverse(0);
        // The reverse of MIN_VALUE is 1. The mask is -1 rotated, which is still -1, so index &
        // mask leaves the index at 1.
        pairSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        pairSeparatorMask = (-1 >>> 75 | -1 << -75) & ~0;
        pairSeparatorKey = Long.reverse(-7873705980679030488L);
        // 1<<28 shifted right by 27 gives 2, and the left shift by 5 pushes the bit out, so this
        // slot is 2.
        nullKeyIndex = 268435456 >>> 59 | 268435456 << ~59 + 1;
        nullKeyKey = Long.reverse(-235601012658669272L);
        nullKeyMask = Long.reverse(7926335344172072960L);
        // The remaining reverses work the same way: keyCharset 3, keyValueSeparator 4, nullValue
        // 5, valueCharset 6, propertyName 7, propertyValue 8, compressError 9. Several indices are
        // ANDed with a mask of -1 (after the rotation above or Integer.reverse(-1)), which leaves
        // them unchanged.
        keyCharsetIndex = Integer.reverse(-1073741824);
        keyCharsetKey = Long.reverse(-7873705980679030488L);
        keyValueSeparatorIndex = Integer.reverse(536870912);
        keyValueSeparatorMask = (-1 >>> 32 | -1 << ~32 + 1) & ~0;
        keyValueSeparatorKey = Long.reverse(-7873705980679030488L);
        nullValueIndex = Integer.reverse(-1610612736);
        nullValueKey = Long.reverse(-235601012658669272L);
        nullValueMask = Long.reverse(7926335344172072960L);
        valueCharsetIndex = Integer.reverse(1610612736);
        valueCharsetKey = Long.reverse(-235601012658669272L);
        valueCharsetMask = Long.reverse(7926335344172072960L);
        propertyNameIndex = Integer.reverse(-536870912);
        propertyNameKey = Long.reverse(-235601012658669272L);
        propertyNameMask = Long.reverse(7926335344172072960L);
        propertyValueIndex = Integer.reverse(268435456);
        propertyValueMask = Integer.reverse(-1);
        propertyValueKey = Long.reverse(-7873705980679030488L);
        compressErrorIndex = Integer.reverse(-1879048192);
        compressErrorKey = Long.reverse(-235601012658669272L);
        compressErrorMask = Long.reverse(7926335344172072960L);
        // 327680 is 10<<15, so the right shift gives 10 and the left shift by 17 drops every bit.
        // encryptedSize reverses 0x50000000 to 10 as well, giving one slot for each index 0 to 9.
        cacheSize = 327680 >>> 15 | 327680 << ~15 + 1;
        encryptedSize = Integer.reverse(1342177280);
        // Both arrays must exist before initStrings writes `encrypted` and before any accessor
        // reaches `cache`.
        cache = new String[cacheSize];
        encrypted = new String[encryptedSize];
        initStrings();
    }

    public static byte[] encodeForm(Object... os) {
        // An odd count would leave a key without a value. The check also keeps os[index] below
        // within bounds after the key is read.
        if (os.length % pairSize != 0) {
            throw new IllegalArgumentException(oddLengthMessage(oddLengthIndex, oddLengthKey));
        }
        StringBuilder builder = new StringBuilder();
        int index = startIndex;
        while (index < os.length) {
            // The pair separator goes only before the second and later pairs, so nothing leads or
            // trails. An empty array yields an empty byte array.
            if (builder.length() > 0) {
                builder.append(pairSeparator(pairSeparatorIndex & pairSeparatorMask, pairSeparatorKey));
            }
            // The post-increment leaves index pointing at this key's value.
            Object key = os[index++];
            if (key == null) {
                // A null key fails before anything for this pair is appended.
                throw new IllegalArgumentException(nullKeyMessage(nullKeyIndex, nullKeyKey ^ nullKeyMask));
            }
            // A null value is accepted here and replaced by the text from slot 5 below. Any other
            // value is encoded through its toString().
            Object value = os[index];
            try {
                builder.append(URLEncoder.encode(key.toString(), keyCharset(keyCharsetIndex, keyCharsetKey)))
                        .append(keyValueSeparator(keyValueSeparatorIndex & keyValueSeparatorMask, keyValueSeparatorKey))
                        .append(URLEncoder.encode(value == null ? nullValueText(nullValueIndex, nullValueKey ^ nullValueMask) : value.toString(), valueCharset(valueCharsetIndex, valueCharsetKey ^ valueCharsetMask)));
                // The index advances past the value only after both parts are appended. If the
                // charset is unsupported, the UnsupportedEncodingException is wrapped in a
                // RuntimeException instead.
                index++;
            } catch (UnsupportedEncodingException exception) {
                throw new RuntimeException(exception);
            }
        }
        // The encoded text is ASCII-safe from URLEncoder, and it is turned into bytes as UTF-8.
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Bootstrap for the string call sites: binds them to the decrypting method a(int, long).
    private static Object BootstrapMethodBuilder(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps the static method in a MutableCallSite whose target is adapted to the requested
        // type. Linkage.site later checks that adapted type against the one it asked for.
        try {
            return new MutableCallSite(lookup.findStatic(PayloadCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringPool.decodeResource("",
                    (byte) 72, 70), PayloadCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A lookup or descriptor failure is reported with the call-site name and type appended
            // to the message.
            throw new RuntimeException(StringVault.decodeLiteral("",
                    (byte) 72, 67) + name
                    + StringStore.decodeValue("", (byte) 72, 68)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            seed = 1486051301440576831L;
            // The DES key bytes come from this seed xored with a fixed constant. a() xors its key
            // argument with the same constant.
            long key = seed ^ 0x70e122172db8dc96L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split into eight bytes, most significant first. Byte i is the value
            // shifted left 8*i bits with the top 8 bits kept, so 0x0102030405060708 gives 01 02 03
            // 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, the loop runs only step 0, which fills all ten slots of
            // `encrypted`.
            int rounds = 1;
            for (int step = 0; step < rounds; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = StringBank.decodeString("",
                                (byte) 50, 66);
                        encrypted[1] = StringTable.decodeText("",
                                (byte) 50, 65);
                        encrypted[2] = StringCache.decodeResource("",
                                (byte) 50, 70);
                        encrypted[3] = StringArchive.decodeText("",
                                (byte) 50, 65);
                        encrypted[4] = StringLedger.decodeLiteral("",
                                (byte) 50, 67);
                        encrypted[5] = StringRegistry.decodeEntry("",
                                (byte) 50, 69);
                        encrypted[6] = StringCatalog.decodeResource("",
                                (byte) 50, 70);
                        encrypted[7] = StringPool.decodeResource("",
                                (byte) 50, 70);
                        encrypted[8] = StringDepot.decodeString("",
                                (byte) 50, 66);
                        encrypted[9] = StringReserve.decodeString("",
                                (byte) 50, 66);
                        break;
                    case 1:
                        encrypted[0] = StringLibrary.decodeText("",
                                (byte) 50, 65);
                        encrypted[1] = StringIndex.decodeEntry("",
                                (byte) 50, 69);
                        encrypted[2] = StringSource.decodeText("",
                                (byte) 50, 65);
                        encrypted[3] = StringLedger.decodeLiteral("",
                                (byte) 50, 67);
                        encrypted[4] = StringRepository.decodeValue("",
                                (byte) 50, 68);
                        encrypted[5] = StringCollection.decodeValue("",
                                (byte) 50, 68);
                        encrypted[6] = StringLibrary.decodeString("",
                                (byte) 50, 66);
                        encrypted[7] = StringCatalog.decodeValue("",
                                (byte) 50, 68);
                        encrypted[8] = StringSupply.decodeValue("",
                                (byte) 50, 68);
                        encrypted[9] = StringLibrary.decodeValue("",
                                (byte) 50, 68);
                        break;
                    case 2:
                        encrypted[0] = StringSupply.decodeValue("",
                                (byte) 50, 68);
                        break;
                    case 4:
                        encrypted[0] = StringPool.decodeString("",
                                (byte) 50, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the original throwable on as it is, including checked ones, without
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    public static byte[] gzipCompress(Downloader downloader, byte[] bs) {
        // The property is set before compressing, so it is already applied even if compression
        // then fails.
        downloader.setProperty(propertyName(propertyNameIndex, propertyNameKey ^ propertyNameMask), propertyValue(propertyValueIndex & propertyValueMask, propertyValueKey));
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Closing the gzip stream at the end of this block writes the trailer. The buffer must
            // be read only afterwards, or the output would be incomplete.
            try (GZIPOutputStream gzip = new GZIPOutputStream(stream)) {
                gzip.write(bs);
            }
            return stream.toByteArray();
        } catch (IOException e) {
            // The failure message comes from slot 9, and the IOException is kept as the cause.
            throw new RuntimeException(compressErrorMessage(compressErrorIndex, compressErrorKey ^ compressErrorMask), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed by each call site is combined with 0x76 and the shared constant to form
        // this slot's DES key.
        long derived = key ^ 0x76L ^ 0x70e122172db8dc96L;
        // Only the first request for a slot decrypts; later calls return the cached text.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to get the cipher or key factory becomes an unchecked exception, and the
                // original cause is not kept.
                throw new RuntimeException(StringStock.decodeResource("",
                        (byte) 93, 70));
            }
            byte[] keyBytes = new byte[8];
            // The same big-endian byte split as in initStrings.
            keyBytes[0] = (byte) (int) (derived >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derived << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted, and read as UTF-8 before it is cached.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * The cast to T is unchecked at runtime, so any throwable escapes undeclared. The
     * RuntimeException return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String oddLengthMessage(int index, long key) {
        // Cell 0 holds this accessor's call site, which is linked on the first call and reused
        // afterwards.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The call site is made by invoking the bootstrap with this class's lookup, an
                // empty name and siteType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored as well, so every later call throws the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape. The int and long arguments and
            // the String cast match siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target pass through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle, which every accessor shares.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PayloadCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into matching LinkageErrors by failure before
                // they are cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This shape (Lookup, String, MethodType) returning Object matches BootstrapMethodBuilder.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // This shape (int, long) returning String matches a(int, long), and each call site's
        // target must have it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String pairSeparator(int index, long key) {
        // Works like oddLengthMessage but uses cell 2; the text joins consecutive pairs.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String nullKeyMessage(int index, long key) {
        // Works like oddLengthMessage but uses cell 3; it returns the message for a null key.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String nullValueText(int index, long key) {
        // Uses cell 4; its result stands in for a null value before that value is encoded.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String valueCharset(int index, long key) {
        // Uses cell 5; it returns the charset name used to encode values.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String keyValueSeparator(int index, long key) {
        // Uses cell 6; it returns the text placed between a key and its value.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String keyCharset(int index, long key) {
        // Uses cell 7; it returns the charset name used to encode keys.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String propertyName(int index, long key) {
        // Uses cell 8; it returns the name of the property set on the Downloader.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String propertyValue(int index, long key) {
        // Uses cell 9; it returns the value of that property.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String compressErrorMessage(int index, long key) {
        // Uses cell 10; it returns the message used when gzip output fails.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links each call site once and remembers either the result or the linkage failure.
    private static final class Linkage {
        /**
         * There are eleven cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 hold
         * one call site per accessor.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores a result only into an empty cell. The returned entry is
            // whichever one was stored first, so racing callers all end up with the same outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every use, instead of linking being tried again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the expected type, in the order the
                // bootstrap parameters require.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType requested by the caller. A target of any other
                // type would make the caller's invokeExact fail, so the mismatch is rejected here.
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
                // The bootstrap must take at least two parameters with a Lookup first. Otherwise
                // it is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is passed through an identity handle of the class in
                // arguments[2], which casts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. Access, missing-method and
            // missing-field failures become the matching Error subclass.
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
            // The cause is the underlying cause when one exists; otherwise it is the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchanged, like rethrow. The return type only lets callers
         * write "throw".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
