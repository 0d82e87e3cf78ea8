/*
 * Builds URL-encoded query payloads from alternating key/value arguments and gzip-compresses byte
 * arrays, taking the literals it needs (separators, charset names, the null placeholder, log and
 * error text) from a table of encrypted strings. The static initializer computes a slot index for
 * each literal, sizes the two string tables and fills the encrypted one. Each literal accessor
 * links, once, a call site whose target is the caching decryption method a, then invokes it with
 * its slot index and key. Linking results, successes and failures alike, are kept in a shared
 * eleven-slot array, so later calls reuse them.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PayloadCodec {

    /**
     * Set in initStrings, then folded with a fixed mask into the 64-bit value whose eight bytes,
     * most significant first, form the DESKeySpec key.
     */
    private static long decodeKey;
    private static int firstIndex;

    private static long arityKey;
    private static long arityMessageKey;
    private static int arityIndex = 0 >>> 60 | 0 << -60;

    private static long pairSeparatorKey;
    private static int pairSeparatorIndex;

    private static long nullArgKey;
    private static int nullArgIndex;

    private static long nameEncodingKey;
    private static int nameEncodingMask;
    private static int nameEncodingIndex;

    private static long queryPairKey;
    private static long queryValueKey;
    private static int separatorIndex;

    private static long nullTokenKey;
    private static long nullTokenMask;
    private static int nullTokenIndex;

    private static long valueEncodingKey;
    private static int valueEncodingMask;
    private static int valueEncodingIndex;

    private static long logNameKey;
    private static int logNameIndex;

    private static long logValueKey;
    private static int logValueIndex;

    private static long gzipErrorKey;
    private static long gzipErrorMask;
    private static int gzipErrorIndex;

    /**
     * Number of arguments per query pair. The expression is a 32-bit rotation: shift distances use
     * only their low five bits, so 74 acts as 10 and -74 as 22. 2048 >>> 10 is 2 and 2048 << 22
     * overflows to 0, giving 2.
     */
    private static int pairSize = (2048 >>> 74 | 2048 << -74) & ~0;

    /**
     * Base64 encrypted text per slot, filled by initStrings. decodedStrings caches the plain text
     * for the same slot and stays null until a() first decrypts it.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    /**
     * Both sizes evaluate to 10, one entry per slot 0 to 9.
     */
    private static int decodedCount;
    private static int encodedCount;

    static {
        // Each index picks a slot of the string tables, and each key or XOR of two keys is what
        // the accessor passes on for that slot. Integer.reverse mirrors bit order:
        // reverse(Integer.MIN_VALUE), only bit 31 set, yields 1, and reverse(-536870912), bits 31
        // to 29, yields 7. The indices run from 0 for the arity message to 9 for the gzip error.
        arityKey = Long.reverse(7663308329775804557L);
        arityMessageKey = Long.reverse(7061644215716937728L);
        firstIndex = 0 >>> 254 | 0 << ~254 + 1;
        pairSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        pairSeparatorKey = Long.reverse(601664114058866829L);
        nullArgIndex = Integer.reverse(1073741824);
        nullArgKey = Long.reverse(601664114058866829L);
        nameEncodingIndex = (402653184 >>> 59 | 402653184 << ~59 + 1) & ~0;
        nameEncodingMask = (-1 >>> 27 | -1 << -27) & ~0;
        nameEncodingKey = Long.reverse(601664114058866829L);
        separatorIndex = Integer.reverse(536870912);
        queryPairKey = Long.reverse(7663308329775804557L);
        queryValueKey = Long.reverse(7061644215716937728L);
        nullTokenIndex = Integer.reverse(-1610612736);
        nullTokenKey = Long.reverse(7663308329775804557L);
        nullTokenMask = Long.reverse(7061644215716937728L);
        valueEncodingIndex = (3072 >>> 233 | 3072 << ~233 + 1) & ~0;
        valueEncodingMask = Integer.reverse(-1);
        valueEncodingKey = Long.reverse(601664114058866829L);
        logNameIndex = Integer.reverse(-536870912);
        logNameKey = Long.reverse(601664114058866829L);
        logValueIndex = Integer.reverse(268435456);
        logValueKey = Long.reverse(601664114058866829L);
        gzipErrorIndex = Integer.reverse(-1879048192);
        gzipErrorKey = Long.reverse(7663308329775804557L);
        gzipErrorMask = Long.reverse(7061644215716937728L);
        // reverse(1342177280) moves bits 30 and 28 to bits 1 and 3, giving 10. 81920 is 5 << 14,
        // and rotating it right by 13 also gives 10.
        decodedCount = Integer.reverse(1342177280);
        encodedCount = 81920 >>> 109 | 81920 << ~109 + 1;

        // Both arrays must exist before initStrings runs, since it writes into encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            decodeKey = -5689127083627668906L;
            // The eight key bytes are taken from this value most significant byte first. a()
            // derives its key bytes the same way from its own folded key.
            long key = decodeKey ^ 0x9bcc740e7946173L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With count fixed at 1, only case 0 runs, filling slots 0 to 9, which is exactly the
            // encodedCount entries the table holds.
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = StringDecoderH.decipher("", (byte) 0b00110001, 66);
                        encodedStrings[1] = MessageDecoder.decipher("", (byte) 0b00110001, 66);
                        encodedStrings[2] = StringDecoder12.restore("", (byte) 0b00110001, 69);
                        encodedStrings[3] = StringDecoder1.decode("", (byte) 0b00110001, 65);
                        encodedStrings[4] = StringDecoderC4.reveal("", (byte) 0b00110001, 70);
                        encodedStrings[5] = StringDecoder12.decode("", (byte) 0b00110001, 65);
                        encodedStrings[6] = StringDecoderC4.decipher("", (byte) 0b00110001, 66);
                        encodedStrings[7] = StringDecoderE2.reveal("", (byte) 0b00110001, 70);
                        encodedStrings[8] = ErrorMessages.unscramble("", (byte) 0b00110001, 68);
                        encodedStrings[9] = StringDecoderE.decode("", (byte) 0b00110001, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE2.reveal("", (byte) 0b00110001, 70);
                        encodedStrings[1] = StringDecoderH.unscramble("", (byte) 0b00110001, 68);
                        encodedStrings[2] = MessageDecoder.reveal("", (byte) 0b00110001, 70);
                        encodedStrings[3] = StringDecoderG.decipher("", (byte) 0b00110001, 66);
                        encodedStrings[4] = StringDecoder06.unmask("", (byte) 0b00110001, 67);
                        encodedStrings[5] = ErrorStrings.unmask("", (byte) 0b00110001, 67);
                        encodedStrings[6] = StringDecoderE.restore("", (byte) 0b00110001, 69);
                        encodedStrings[7] = StringDecoderC3.restore("", (byte) 0b00110001, 69);
                        encodedStrings[8] = StringDecoder11.reveal("", (byte) 0b00110001, 70);
                        encodedStrings[9] = StringDecoderE2.decode("", (byte) 0b00110001, 65);
                        break;
                    case 2:
                        encodedStrings[0] = CipherMessages.reveal("", (byte) 0b00110001, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderG.decode("", (byte) 0b00110001, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, leaves through rethrow unchanged, so it escapes the
            // static initializer and class initialization fails.
            throw rethrow(e);
        }
    }

    // Decrypts and caches the string at the given index; linked call sites find this method by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is folded with two fixed masks before its bytes become the key. A
        // different key makes doFinal fail with a padding error or produce different text.
        long k0 = key ^ 0x46L ^ 0x9bcc740e7946173L;
        // Only the first call for a slot decrypts. Later calls return the cached text without
        // using key at all.
        if (decodedStrings[index] == null) {
            String encoded = encodedStrings[index];
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC3.reveal("", (byte) 0b00010111, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k0 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k0 << i * 8 >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The stored text is Base64-decoded, decrypted with a zero IV and read as UTF-8. A
            // Base64 or cipher error propagates and leaves the slot null, so the next call tries
            // again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static byte[] gzip(RequestInfo logger, byte[] data) {
        // Logs the slot 7 and slot 8 strings through the caller's RequestInfo before compressing.
        // A null logger fails here with a NullPointerException before data is touched.
        logger.log(logName(logNameIndex, logNameKey), logValue(logValueIndex, logValueKey));
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The gzip stream must be closed before toByteArray, because closing finishes the
            // deflater and writes the gzip trailer. Reading baos inside the block would return an
            // incomplete stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
                gzip.write(data);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked with the slot 9 message. Its key is the XOR of two fields, like
            // the other two-field keys.
            throw new RuntimeException(gzipError(gzipErrorIndex, gzipErrorKey ^ gzipErrorMask), e);
        }
    }

    public static byte[] buildQuery(Object... pairs) {
        // Arguments must come in key/value pairs (pairSize is 2), so an odd count is rejected
        // before anything is built. An empty array passes and yields an empty byte array.
        if (pairs.length % pairSize != 0) {
            throw new IllegalArgumentException(arityMessage(arityIndex, arityKey ^ arityMessageKey));
        }
        StringBuilder builder = new StringBuilder();
        // Steps two at a time from firstIndex, which is 0, so pairs[i] is always a key and pairs[i
        // + 1] its value. The even-length check keeps i + 1 in range.
        for (int i = firstIndex; i < pairs.length; i += pairSize) {
            // The slot 1 pair separator goes only between pairs, never before the first.
            if (builder.length() > 0) {
                builder.append(pairSeparator(pairSeparatorIndex, pairSeparatorKey));
            }
            Object key = pairs[i];
            // A null key is rejected with the slot 2 message. Pairs before it were already
            // appended, but the builder is then discarded.
            if (key == null) {
                throw new IllegalArgumentException(nullArg(nullArgIndex, nullArgKey));
            }
            Object value = pairs[i + 1];
            try {
                // Masking with -1 leaves the indices at 3 and 6. A null value becomes the slot 5
                // token before encoding. So ("a", 1, "b", null) gives a, the slot 4 separator, 1,
                // the slot 1 separator, b, the slot 4 separator and the encoded token. Values go
                // through toString(), so any object is accepted.
                builder.append(URLEncoder.encode(key.toString(), nameEncoding(nameEncodingIndex & nameEncodingMask, nameEncodingKey)))
                        .append(keyValueSeparator(separatorIndex, queryPairKey ^ queryValueKey))
                        .append(URLEncoder.encode(value == null ? nullToken(nullTokenIndex, nullTokenKey ^ nullTokenMask) : value.toString(), valueEncoding(valueEncodingIndex & valueEncodingMask, valueEncodingKey)));
            } catch (UnsupportedEncodingException e) {
                // URLEncoder throws this only for an unsupported charset name, and those names
                // come from slots 3 and 6.
                throw new RuntimeException(e);
            }
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Bootstrap method: links a call site to the string decryption method.
    private static Object linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a one-byte name and a descriptor string
            // decoded at run time. It adapts the method with asType to the requested type and
            // wraps it in a MutableCallSite. site() later checks that the target type equals the
            // requested one.
            return new MutableCallSite(lookup.findStatic(PayloadCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder26.restore("", (byte) 0b00110110, 69), PayloadCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Reports any lookup or adaptation failure with the requested name and type appended.
            throw new RuntimeException(StringDecoderE2.reveal("", (byte) 0b00110110, 70) + name + StringDecoderH.unscramble("", (byte) 0b00110110, 68) + type.toString(), e);
        }
    }

    /**
     * Throws t unchanged while the compiler treats it as unchecked: T is erased, so the cast
     * checks nothing. The RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String logName(int index, long key) {
        // Slot 0 holds this accessor's call site. The first call builds it through the bootstrap
        // handle. A LinkageError is stored instead on failure, so every later call rethrows the
        // same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that decryptType gives, hence
            // the String cast at the call. Changing a parameter type or the cast makes it throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows whatever linking or the target threw, without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrap() {
        // Slot 1 caches the bootstrap handle shared by all ten accessors. A failed reflective
        // lookup is turned into the matching LinkageError and cached the same way.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PayloadCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) to Object, the argument shape site() invokes the bootstrap
        // with.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle, and slot 0 and slots 2 to 10 hold the ten string
         * accessors. Only keep writes here, so each slot is set at most once.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored result win. If two threads link the
            // same slot at once, the later result is dropped and both return the winner's.
            cells.compareAndSet(slot, (CallSiteLinkage) null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            // A stored error is rethrown on every call, so a failed link fails the same way each
            // time instead of retrying.
            if (error != null) throw error;
            return value;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
        /**
         * p holds the lookup, name and type. p[2] is the requested MethodType, which the returned
         * call site's target must equal.
         */
        static Object site(MethodHandle bootstrap, Object... p) {
            try {
                Object result = bootstrap.invokeWithArguments(p);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(p[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error bte) {
                throw bte;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... p) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup. It then passes the
                // bootstrap's result through an identity handle for class p[2], which casts it to
                // that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) p[2]).invoke(bootstrap.invokeWithArguments(p));
            } catch (Error bte) {
                throw bte;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the last
            // matching check replaces the general IncompatibleClassChangeError with the access,
            // missing-method or missing-field error. The new error keeps the exception's cause, or
            // the exception itself when there is none.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

    private static MethodType decryptType() {
        // (int, long) to String, the type of the decryption method and of every accessor's call
        // site.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String logValue(int index, long key) {
        // Same linking as logName, cached in slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String gzipError(int index, long key) {
        // Same linking, cached in slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String arityMessage(int index, long key) {
        // Same linking, cached in slot 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String pairSeparator(int index, long key) {
        // Same linking, cached in slot 5.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String nullArg(int index, long key) {
        // Same linking, cached in slot 6.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String nullToken(int index, long key) {
        // Same linking, cached in slot 7.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String valueEncoding(int index, long key) {
        // Same linking, cached in slot 8.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String keyValueSeparator(int index, long key) {
        // Same linking, cached in slot 9.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String nameEncoding(int index, long key) {
        // Same linking, cached in slot 10, the last slot of the eleven-cell array.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
