/*
 * Builds URL-encoded query bytes from key/value argument lists and gzip-compresses byte arrays.
 * Every separator, charset name and message it needs is fetched at run time through a private
 * accessor rather than written inline. On first use each accessor links a call site through a
 * bootstrap method whose target is a static method of this class, found by name, which
 * Base64-decodes one entry of a string table, decrypts it with a key built from the passed long,
 * and caches the text. The static initializer must finish first: it sets the index and key fields,
 * sizes both string tables and fills the encoded one. Linkage outcomes, including failures, are
 * stored per site in an atomic array, and the first stored outcome is kept.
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

/**
 * Stateless apart from static tables and caches; both public methods may be called once class
 * initialization has finished.
 */
public class QueryCodec {
    /**
     * The int fields ending in Index pick a slot in the string tables, and those ending in
     * IndexMask are ANDed with their index at the call. The long Key and Mask fields are XORed
     * together at each call to form the long passed to the accessor, so each pair must be changed
     * together.
     */
    private static int nullKeyIndex;
    private static long logTextMask;
    private static int valueCharsetIndexMask;
    private static long nullValueKey;
    private static int nullKeyIndexMask;
    private static long keyValueSeparatorKey;
    private static long oddLengthKey;
    private static int startIndex;
    private static long keyValueSeparatorMask;
    private static long nullKeyKey;
    private static int keyValueSeparatorIndex;
    private static int decryptedCacheSize;
    private static int keyCharsetIndex;
    private static int logTextIndex;
    private static int oddLengthIndex;
    /**
     * Plain-text cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static long logLabelKey;
    private static long keyCharsetKey;
    private static long pairSeparatorKey;
    private static long pairSeparatorMask;
    private static long logTextKey;
    private static long keyCharsetMask;
    private static long oddLengthMask;
    private static int nullValueIndex;
    private static int valueCharsetIndex;
    private static int gzipErrorIndex;
    private static long gzipErrorMask;
    private static int pairSeparatorIndex;
    /**
     * Base64 text that a() decodes and decrypts; filled only by initStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;
    private static long gzipErrorKey;
    private static int encryptedStringsSize;
    private static int logLabelIndex;
    /**
     * Computed by a rotation expression; encodeQuery requires the argument count to be a multiple
     * of this value.
     */
    private static int PAIR_SIZE = 1073741824 >>> 253 | 1073741824 << ~253 + 1;
    private static long nullValueMask;
    private static long valueCharsetKey;
    /**
     * Set in initStrings and XORed there with the same constant that a() applies, yielding 64 bits
     * of key material.
     */
    private static long desSeed;

    /**
     * Takes alternating keys and values; each pair becomes key, separator, value, with a pair
     * separator between pairs. For the arguments ("a", 1, "b", null) the output is the URL-encoded
     * "a", the key/value separator, "1", the pair separator, "b", the separator and the
     * URL-encoded null-value text. Returns the result as UTF-8 bytes.
     */
    public static byte[] encodeQuery(Object... values) {
        // Rejects an argument count that is not a whole number of pairs before any text is built.
        if (values.length % PAIR_SIZE != 0) {
            throw new IllegalArgumentException(oddLengthMessage(oddLengthIndex, oddLengthKey ^ oddLengthMask));
        }
        StringBuilder builder = new StringBuilder();
        // The loop index starts from a field set in the static initializer, not from a literal.
        int i = startIndex;
        while (i < values.length) {
            // A separator goes in front of every pair except the first, detected by the builder
            // still being empty.
            if (builder.length() > 0) {
                builder.append(pairSeparator(pairSeparatorIndex, pairSeparatorKey ^ pairSeparatorMask));
            }
            // The key is read and the index advanced here; the value is read from the next slot
            // without advancing until the append succeeds.
            Object key = values[i++];
            // A null key has no text form, so it is rejected outright, while a null value is
            // replaced by a fixed text below.
            if (key == null) {
                throw new IllegalArgumentException(nullKeyMessage(nullKeyIndex & nullKeyIndexMask, nullKeyKey));
            }
            Object value = values[i];
            try {
                // Key and value are URL-encoded separately, each with its own fetched charset
                // name, so the separator between them is never escaped.
                builder.append(URLEncoder.encode(key.toString(), keyCharset(keyCharsetIndex, keyCharsetKey ^ keyCharsetMask)))
                    .append(keyValueSeparator(keyValueSeparatorIndex, keyValueSeparatorKey ^ keyValueSeparatorMask))
                    .append(URLEncoder.encode(value == null ? nullValueText(nullValueIndex, nullValueKey ^ nullValueMask) : value.toString(), valueCharset(valueCharsetIndex & valueCharsetIndexMask, valueCharsetKey)));
                i++;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a call site for an accessor: it finds a static method of this class by name, adapts
     * it with asType to the type the caller requested, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MethodHandle handle;
        CallSite callSite;
        try {
            // The descriptor comes from a helper and is resolved against this class's loader;
            // asType throws if the found method cannot be converted to the requested type.
            handle = lookup.findStatic(QueryCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ResourceKeyTable.decode("", (byte) 52, 70), QueryCodec.class.getClassLoader())).asType(type);
            callSite = new MutableCallSite(handle);
        } catch(Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // includes the requested site name and type.
            throw new RuntimeException(MessageSource.decode("", (byte) 52, 70) + name + TextFragments.unscramble("", (byte) 52, 68) + type.toString(), e);
        }
        return callSite;
    }

    // Decrypts and caches one stored string; the bootstrap looks this method up by name.
    private static String a(int idx, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's long with two constants to get the 64-bit key material; the index and
        // long passed to each accessor must match the slot they select.
        long desKey = keyLong ^ 0x2BL ^ 0xAAD7A10F05EDD173L;
        // Only the first call for an index decrypts; later calls return the cached text. The index
        // must fall inside both tables, which the static initializer sizes from the same
        // expression.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception e) {
                // Failing to obtain the cipher or key factory is reported unchecked, so callers
                // only see the declared crypto exceptions from init and doFinal.
                throw new RuntimeException(LiteralCodec.unmask("", (byte) 10, 67));
            }
            // Splits the long into eight bytes, most significant first: buf[i] is byte i counted
            // from the top. For the long 0x0102030405060708 the buffer becomes 1, 2, 3, 4, 5, 6,
            // 7, 8.
            byte[] buf = new byte[8];
            buf[0] = (byte)(desKey >>> 56);
            for(int i = 1; i < 8; ++i) {
                buf[i] = (byte)(desKey << i * 8 >>> 56);
            }

            // Uses an all-zero eight-byte initialization vector, so output depends only on the key
            // and the stored bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads the result as UTF-8 and caches
            // it under the same index.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    /**
     * Fills the encoded string table during class initialization; it must run after both tables
     * have been allocated.
     */
    private static void initStrings() {
        try {
            desSeed = 8929270832210121917L;
            long desKey = desSeed ^ 0xAAD7A10F05EDD173L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] buf = new byte[8];
            buf[0] = (byte)(desKey >>> 56);
            for(int i = 1; i < 8; ++i) {
                buf[i] = (byte)(desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            // With count set to 1 only the first branch runs, filling slots 0 to 9 of the table.
            int count = 1;
            for(int i = 0; i < count; ++i) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = EncodedLiterals.decode("", (byte) 90, 70);
                        encryptedStrings[1] = LiteralStore.decrypt("", (byte) 90, 69);
                        encryptedStrings[2] = MessageSource.decrypt("", (byte) 90, 69);
                        encryptedStrings[3] = StringPool.unscramble("", (byte) 90, 68);
                        encryptedStrings[4] = ConstantTable.decode("", (byte) 90, 70);
                        encryptedStrings[5] = PackedStrings.decrypt("", (byte) 90, 69);
                        encryptedStrings[6] = StringVault.unmask("", (byte) 90, 67);
                        encryptedStrings[7] = LiteralVault.unpack("", (byte) 90, 66);
                        encryptedStrings[8] = EncodedLiterals.unpack("", (byte) 90, 66);
                        encryptedStrings[9] = TextPool.unmask("", (byte) 90, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ResourceKeyTable.unmask("", (byte) 90, 67);
                        encryptedStrings[1] = StringArchive.decode("", (byte) 90, 70);
                        encryptedStrings[2] = ConstantTable.unscramble("", (byte) 90, 68);
                        encryptedStrings[3] = TextPool.restore("", (byte) 90, 65);
                        encryptedStrings[4] = LiteralPool.unpack("", (byte) 90, 66);
                        encryptedStrings[5] = ConstantTable.unmask("", (byte) 90, 67);
                        encryptedStrings[6] = StringBank.restore("", (byte) 90, 65);
                        encryptedStrings[7] = ConstantTable.restore("", (byte) 90, 65);
                        encryptedStrings[8] = ErrorMessages.decrypt("", (byte) 90, 69);
                        encryptedStrings[9] = TextFragments.unscramble("", (byte) 90, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = PipelineHelper.restore("", (byte) 90, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringVault.unscramble("", (byte) 90, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Passes any failure on without wrapping it here. Because this runs inside the static
            // initializer, a non-Error reaches callers wrapped in ExceptionInInitializerError and
            // the class cannot be used.
            throw rethrow(undeclared);
        }
    }

    static {
        // Fields are assigned before the tables are sized and initStrings is called; reordering
        // these steps would leave initStrings writing into a null array.
        QueryCodec.oddLengthIndex = Integer.reverse(0);
        QueryCodec.oddLengthKey = Long.reverse(-4816559545798830114L);
        QueryCodec.oddLengthMask = Long.reverse(-3170534137668829184L);
        QueryCodec.startIndex = Integer.reverse(0);
        QueryCodec.pairSeparatorIndex = Integer.reverse(-2147483648);
        QueryCodec.pairSeparatorKey = Long.reverse(-4816559545798830114L);
        QueryCodec.pairSeparatorMask = Long.reverse(-3170534137668829184L);
        QueryCodec.nullKeyIndex = Integer.reverse(1073741824);
        QueryCodec.nullKeyIndexMask = -1 >>> 187 | -1 << -187;
        QueryCodec.nullKeyKey = Long.reverse(7577346628724774878L);
        QueryCodec.keyCharsetIndex = -2147483647 >>> 63 | -2147483647 << -63;
        QueryCodec.keyCharsetKey = Long.reverse(-4816559545798830114L);
        QueryCodec.keyCharsetMask = Long.reverse(-3170534137668829184L);
        QueryCodec.keyValueSeparatorIndex = Integer.reverse(536870912);
        QueryCodec.keyValueSeparatorKey = Long.reverse(-4816559545798830114L);
        QueryCodec.keyValueSeparatorMask = Long.reverse(-3170534137668829184L);
        QueryCodec.nullValueIndex = Integer.reverse(-1610612736);
        QueryCodec.nullValueKey = Long.reverse(-4816559545798830114L);
        QueryCodec.nullValueMask = Long.reverse(-3170534137668829184L);
        QueryCodec.valueCharsetIndex = Integer.reverse(1610612736);
        QueryCodec.valueCharsetIndexMask = Integer.reverse(-1);
        QueryCodec.valueCharsetKey = Long.reverse(7577346628724774878L);
        QueryCodec.logLabelIndex = Integer.reverse(-536870912);
        QueryCodec.logLabelKey = Long.reverse(7577346628724774878L);
        QueryCodec.logTextIndex = 4096 >>> 105 | 4096 << -105;
        QueryCodec.logTextKey = Long.reverse(-4816559545798830114L);
        QueryCodec.logTextMask = Long.reverse(-3170534137668829184L);
        QueryCodec.gzipErrorIndex = 18432 >>> 235 | 18432 << -235;
        QueryCodec.gzipErrorKey = Long.reverse(-4816559545798830114L);
        QueryCodec.gzipErrorMask = Long.reverse(-3170534137668829184L);
        QueryCodec.decryptedCacheSize = Integer.reverse(1342177280);
        QueryCodec.encryptedStringsSize = Integer.reverse(1342177280);
        // Both tables are sized from the same expression, so every index valid for one is valid
        // for the other.
        QueryCodec.decryptedCache = new String[QueryCodec.decryptedCacheSize];
        QueryCodec.encryptedStrings = new String[QueryCodec.encryptedStringsSize];
        initStrings();
    }

    /**
     * Logs a fixed label and text to the sink first, then returns the gzip-compressed form of the
     * input. A null sink fails with NullPointerException before any compression.
     */
    public static byte[] gzipCompress(ByteLogSink sink, byte[] in) {
        byte[] compressed;
        sink.log(logLabel(logLabelIndex, logLabelKey), logText(logTextIndex, logTextKey ^ logTextMask));
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // The gzip stream is closed by try-with-resources before toByteArray is read; closing
            // writes the gzip trailer, and without it the returned bytes would be incomplete.
            try(GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream)) {
                gzipStream.write(in);
            }

            compressed = byteStream.toByteArray();
        }
        catch(IOException e) {
            // An IOException from the in-memory stream is wrapped unchecked, with a fetched
            // message and the original as cause.
            throw new RuntimeException(gzipErrorMessage(gzipErrorIndex, gzipErrorKey ^ gzipErrorMask), e);
        }

        return compressed;
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(x) so the compiler
        // sees the path end.
        throw (T) thrown;
    }

    /**
     * Resolves the bootstrap method handle once and caches it in cell 1, which is shared by every
     * accessor. The handle's type, Lookup, String and MethodType to Object, matches the bootstrap
     * method above.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(QueryCodec.class, "", MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class})), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError and stored, so
                // every later call rethrows that same error instead of retrying the lookup.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get() throws the stored error, if any; otherwise this is the cached handle.
        return (MethodHandle) linked.get();
    }

    /**
     * The one type shared by all accessor call sites, (int, long) to String; invokeExact in each
     * accessor depends on it exactly.
     */
    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Accessor in cell 0. On first use it links a call site through the shared bootstrap handle
     * and stores it, or stores the LinkageError if linking fails. It then calls the site's current
     * target with the given index and long.
     */
    private static String oddLengthMessage(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) to String, which
            // is why the result is cast to String and the arguments stay int and long.
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            // Every throwable from the target, checked or not, is rethrown unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 2; it works like the one in cell 0 and supplies the text placed between
     * pairs.
     */
    private static String pairSeparator(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 3, supplying the message for a null key.
     */
    private static String nullKeyMessage(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 4, supplying the text that stands in for a null value before URL encoding.
     */
    private static String nullValueText(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 5, supplying the charset name used to encode values.
     */
    private static String valueCharset(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 6, supplying the text placed between a key and its value.
     */
    private static String keyValueSeparator(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 7, supplying the charset name used to encode keys.
     */
    private static String keyCharset(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 8, supplying the label passed to the sink.
     */
    private static String logLabel(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 9, supplying the text logged before compression.
     */
    private static String logText(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Accessor in cell 10, supplying the message used when compression fails.
     */
    private static String gzipErrorMessage(int index, long keyLong) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", QueryCodec.stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, keyLong);
        }
        catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
    private static final class CallSiteLinkage {
        final Object value;

        final LinkageError error;

        /**
         * Eleven cells: index 1 holds the bootstrap handle, and indexes 0 and 2 to 10 each hold
         * one accessor's call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

        CallSiteLinkage(Object o, LinkageError e) {
            this.value = o;
            this.error = e;
        }

        /**
         * compareAndSet lets only the first stored outcome for a cell survive. Returning what the
         * cell holds means threads that linked at the same time all go on with the same object,
         * even if theirs was discarded.
         */
        static CallSiteLinkage keep(int i, Object o, LinkageError e) {
            CallSiteLinkage.cells.compareAndSet(i, null, new CallSiteLinkage(o, e));
            return CallSiteLinkage.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is; otherwise the error kind follows the exception type, defaulting to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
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
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
