/*
 * Turns request data into bytes: gzipCompress registers two text values with a CacheRegistry and
 * then gzips a byte array, and formEncode joins alternating key and value arguments into a
 * URL-encoded UTF-8 body. Every separator, charset name, placeholder and error message they use
 * comes from a decodeString helper, which links a MutableCallSite through bootstrapCallSite on
 * first use and then calls it with an int tag and a long key from the static fields.
 * CallSiteLinkage stores those call sites and the bootstrap handle in an atomic array, so each
 * slot is linked at most once, failures included. The static initializer must finish first: it
 * sets every tag and key, sizes both ten-entry string arrays and fills the table that a decrypts
 * into decryptedCache.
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
 * All state and methods are static, so every caller shares the same tables and linked call sites.
 */
public class PayloadCodec {

    // Tag and key values handed to the string decoding call sites.
    private static long string0Key;
    private static int string4TagB;
    private static long string9Key;
    private static long string4Key;
    private static int string7TagB;
    private static int string0TagA;
    /**
     * Ten slots, worked out in the static block; the same count as cacheSize, so one index
     * addresses both arrays.
     */
    private static int tableSize;
    private static long string1KeyA;
    private static int string7TagA;
    private static long string6KeyB;
    private static long string7Key;
    private static int string2Tag;
    private static int string5TagA;
    private static long string3Key;
    private static int string3Tag;
    private static int string8Tag;
    private static long string1KeyB;
    private static long string8Key;
    private static int string1Tag;
    private static int string5TagB;
    /**
     * Base64 text per index, filled by initStringTable and read by a before decryption.
     */
    private static String[] encryptedStrings;
    private static int cacheSize;
    private static int string4TagA;
    private static int string6Tag;
    private static int string9Tag;
    /**
     * Integer.reverse moves bit 30 to bit 1, so this is 2, and formEncode accepts only an even
     * argument count.
     */
    private static int pairSize = Integer.reverse(1073741824);
    /**
     * Evaluates to 0, so formEncode starts at the first argument.
     */
    private static int startIndex;
    private static long string5Key;
    /**
     * Set as a side effect of initStringTable when it derives its key.
     */
    private static long keySeed;
    /**
     * Plaintext for each index, null until a first decrypts that slot.
     */
    private static String[] decryptedCache;
    private static long string2Key;
    private static long string6KeyA;
    private static int string0TagB;

    static {
        // Reversing 0 gives 0. With the other tags below, the ten tag values work out to 0 through
        // 9, one for each decoder.
        string3Tag = Integer.reverse(0);
        string3Key = Long.reverse(8505711795612454537L);
        // Shifting zero in either direction leaves zero, so startIndex is 0.
        startIndex = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        // Reversing MIN_VALUE moves bit 31 to bit 0, giving 1. TagB is the reverse of -1, which is
        // still -1, so the AND in formEncode keeps 1.
        string4TagA = Integer.reverse(Integer.MIN_VALUE);
        string4TagB = Integer.reverse(-1);
        string4Key = Long.reverse(8505711795612454537L);
        string5TagA = Integer.reverse(1073741824);
        string5TagB = Integer.reverse(-1);
        string5Key = Long.reverse(8505711795612454537L);
        string9Tag = Integer.reverse(-1073741824);
        string9Key = Long.reverse(8505711795612454537L);
        string8Tag = Integer.reverse(536870912);
        string8Key = Long.reverse(8505711795612454537L);
        // A rotate right by 231 mod 32 = 7: 640 >>> 7 is 5, and the left shift by 25 pushes both
        // set bits out of the int, so the result is 5.
        string6Tag = (640 >>> 231 | 640 << -231) & ~0;
        string6KeyA = Long.reverse(8361596607536598665L);
        string6KeyB = Long.reverse(144115188075855872L);
        string7TagA = Integer.reverse(1610612736);
        string7TagB = Integer.reverse(-1);
        string7Key = Long.reverse(8505711795612454537L);
        string0TagA = Integer.reverse(-536870912);
        // Rotating all ones by any distance gives -1, so string0TagA & string0TagB is just 7.
        string0TagB = -1 >>> 187 | -1 << -187;
        string0Key = Long.reverse(8505711795612454537L);
        string1Tag = Integer.reverse(268435456);
        string1KeyA = Long.reverse(8361596607536598665L);
        string1KeyB = Long.reverse(144115188075855872L);
        string2Tag = Integer.reverse(-1879048192);
        string2Key = Long.reverse(8505711795612454537L);
        // 1342177280 has bits 30 and 28 set. Reversed they land on bits 1 and 3, so cacheSize is
        // 10.
        cacheSize = Integer.reverse(1342177280);
        // A rotate right by 26: 671088640 >>> 26 is 10, and the left shift by 6 drops bits 27 and
        // 29 out of the int, so tableSize is also 10.
        tableSize = (671088640 >>> 218 | 671088640 << -218) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        // Must come after both arrays exist, because it writes into encryptedStrings.
        initStringTable();
    }

    /**
     * Has the (Lookup, String, MethodType) -> Object shape that bootstrapType describes. The name
     * argument is used only in the failure message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so CallSiteLinkage.site's
            // exact type check and the later invokeExact both match.
            return new MutableCallSite(lookup.findStatic(PayloadCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(StringDecoderC4.resolve("",
                                            (byte) 114, 67), PayloadCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type in the message.
            throw new RuntimeException(StringDecoder2.expand("",
                    (byte) 114, 70) + name + StringDecoderC3.decrypt("",
                    (byte) 114, 66) + type.toString(), e);
        }
    }

    private static void initStringTable() {
        try {
            // The assignment stores keySeed as a side effect before the XOR derives the working
            // key.
            long key = (keySeed = -7966539158441537490L) ^ 0xbf8707479e53083eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first, the same layout a uses.
            keyBytes[0] = (byte)(key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte)(key << k * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int cond = 1;

            for (int i = 0; i < cond; i++) {
                switch (i) {
                    case 0:
                        // Fills all ten table slots, each from a decoder helper called with the
                        // same byte argument.
                        encryptedStrings[0] = StringDecoderH.decode("",
                                (byte) 31, 65);
                        encryptedStrings[1] = StringDecoderD3.expand("",
                                (byte) 31, 70);
                        encryptedStrings[2] = StringDecoderE.resolve("",
                                (byte) 31, 67);
                        encryptedStrings[3] = StringDecoderH.resolve("",
                                (byte) 31, 67);
                        encryptedStrings[4] = StringDecoderE.expand("",
                                (byte) 31, 70);
                        encryptedStrings[5] = StringDecoderH2.decode("",
                                (byte) 31, 65);
                        encryptedStrings[6] = EncodedStringSource.unmask("",
                                (byte) 31, 68);
                        encryptedStrings[7] = StringDecoderI.unmask("",
                                (byte) 31, 68);
                        encryptedStrings[8] = StringDecoderC4.resolve("",
                                (byte) 31, 67);
                        encryptedStrings[9] = StringDecoderD.resolve("",
                                (byte) 31, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB5.unpack("",
                                (byte) 31, 69);
                        encryptedStrings[1] = StringDecoderH.unpack("",
                                (byte) 31, 69);
                        encryptedStrings[2] = StringDecoder2.resolve("",
                                (byte) 31, 67);
                        encryptedStrings[3] = StringDecoderN.decode("",
                                (byte) 31, 65);
                        encryptedStrings[4] = StringDecoderF.decode("",
                                (byte) 31, 65);
                        encryptedStrings[5] = DescriptorDecoder2.decode("",
                                (byte) 31, 65);
                        encryptedStrings[6] = StringDecoderH.resolve("",
                                (byte) 31, 67);
                        encryptedStrings[7] = StringDecoderC2.unmask("",
                                (byte) 31, 68);
                        encryptedStrings[8] = StringDecoderD2.resolve("",
                                (byte) 31, 67);
                        encryptedStrings[9] = StringDecoderA.resolve("",
                                (byte) 31, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.expand("",
                                (byte) 31, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC.unpack("",
                                (byte) 31, 69);
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure, checked or not, out of the static initializer without wrapping
            // it.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Registration happens before compression, so it still runs if compression later fails.
     */
    public static byte[] gzipCompress(CacheRegistry registry, byte[] input) {
        // The two tags work out to 7 and 8.
        registry.register(decodeString0(string0TagA & string0TagB, string0Key), decodeString1(string1Tag, string1KeyA ^ string1KeyB));
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // try-with-resources closes the gzip stream before toByteArray runs. Closing writes
            // the gzip trailer, so reading the buffer any earlier would give truncated output.
            try (GZIPOutputStream zip = new GZIPOutputStream(baos)) {
                zip.write(input);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream itself does not fail, but the gzip stream's signature declares
            // IOException. The message comes from tag 9.
            throw new RuntimeException(decodeString2(string2Tag, string2Key), e);
        }
    }

    /**
     * Arguments alternate key, value, key, value. For example ("a", 1, "b", null) gives two pairs,
     * the second using the null-value placeholder. No arguments give an empty array.
     */
    public static byte[] formEncode(Object... objects) {
        // An odd count fails with the tag 0 message before anything is built.
        if (objects.length % pairSize != 0) {
            throw new IllegalArgumentException(decodeString3(string3Tag, string3Key));
        } else {
            StringBuilder body = new StringBuilder();
            int i = startIndex;
            while (i < objects.length) {
                // The pair separator (tag 1) goes before every pair except the first, so the body
                // has no leading or trailing separator.
                if (body.length() > 0) {
                    body.append(decodeString4(string4TagA & string4TagB, string4Key));
                }
                Object obj = objects[i++];
                // A null key is rejected with the tag 2 message. Pairs already appended are
                // discarded with the builder.
                if (obj == null) {
                    throw new IllegalArgumentException(decodeString5(string5TagA & string5TagB, string5Key));
                }
                // i now points at the value. The extra i++ after appending moves it on to the next
                // key, so each pass consumes two arguments.
                Object value = objects[i];
                try {
                    // The key and value are each URL-encoded with the charset names from tags 3
                    // and 6 and joined by the tag 4 text. A null value becomes the tag 5 text
                    // before encoding.
                    body.append(URLEncoder.encode(obj.toString(), decodeString9(string9Tag, string9Key)))
                            .append(decodeString8(string8Tag, string8Key))
                            .append(URLEncoder.encode(value == null ? decodeString6(string6Tag, string6KeyA ^ string6KeyB) : value.toString(),
                                    decodeString7(string7TagA & string7TagB, string7Key)));
                    i++;
                } catch (UnsupportedEncodingException e) {
                    // Thrown only if a decoded charset name is not supported by the runtime.
                    throw new RuntimeException(e);
                }
            }
            // URLEncoder output is ASCII, so its UTF-8 bytes match the encoded characters one to
            // one.
            return body.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is mixed with two constants, so callers never hold the final cipher
        // key directly.
        long key0 = key ^ 64L ^ 0xBF8707479E53083EL;
        // Decrypts a slot only on its first request; later calls return the cached string. An
        // index outside 0 to 9 throws ArrayIndexOutOfBoundsException here.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to create the cipher or key factory is reported as an unchecked
                // exception.
                throw new RuntimeException(StringDecoderN.resolve("",
                        (byte) 86, 67));
            }
            byte[] keyBytes = new byte[8];
            // Big-endian split: shifting left by 8k and then right by 56 isolates byte k. For
            // example, 0x0102030405060708L becomes the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte)(key0 >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte)(key0 << k * 8 >>> 56);
            }
            // Decrypt mode with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Base64-decodes the slot, decrypts it and reads the plaintext as UTF-8. Only the
            // string is cached; the cipher is rebuilt for each new slot.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Casting to the erased type parameter lets a checked exception leave without a throws clause.
     * The declared return type lets callers write throw rethrowUnchecked(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. Its tag of 7 and key come from gzipCompress.
     */
    private static String decodeString0(int tag, long packed) {
        // A filled cell is reused, so bootstrapping happens once per slot unless threads race, and
        // keep settles any race.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The call site is built from the shared bootstrap handle, a fresh lookup, a name
                // and the (int, long) -> String type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which is why the result is
            // cast to String and site checks the target type up front.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            // Exceptions from the target, checked or not, reach the caller unwrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle that every decodeString helper uses to create its call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PayloadCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to a matching LinkageError so it can be cached
                // like other linkage failures.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches bootstrapCallSite's parameters and Object return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The int tag and long key every decodeString helper passes, returning the decoded text.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2. Receives tag 8 and the XOR of two key fields from gzipCompress.
     */
    private static String decodeString1(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3. Gives gzipCompress its failure message (tag 9).
     */
    private static String decodeString2(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4. Gives formEncode its odd-count message (tag 0).
     */
    private static String decodeString3(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5. Gives the pair separator (tag 1).
     */
    private static String decodeString4(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Gives the null-key message (tag 2).
     */
    private static String decodeString5(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7. Gives the placeholder for null values (tag 5).
     */
    private static String decodeString6(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8. Gives the charset for values (tag 6).
     */
    private static String decodeString7(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9. Gives the text between a key and its value (tag 4).
     */
    private static String decodeString8(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10. Gives the charset for keys (tag 3).
     */
    private static String decodeString9(int tag, long packed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(tag, packed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked object or the LinkageError raised while linking it, never replaced
     * once stored.
     */
    private static final class CallSiteLinkage {

        /**
         * Eleven slots: 0 and 2 to 10 hold decoder call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. Reading back returns whichever entry won,
         * so racing threads all end up with the same site or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored failure on every access instead of returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be (lookup, name, type). The bootstrap result must be a CallSite whose target
         * type equals args[2], or linking fails.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup, and rejects
         * anything else as a BootstrapMethodError.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the class in args[2] checks the
                // value against that type.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError already inside the reflective exception is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException original) {
            if (original.getCause() instanceof LinkageError) {
                return (LinkageError) original.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it with the
            // error that matches the specific reflective exception.
            LinkageError error = new IncompatibleClassChangeError(original.getMessage());
            if (original instanceof IllegalAccessException) {
                error = new IllegalAccessError(original.getMessage());
            }
            if (original instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(original.getMessage());
            }
            if (original instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(original.getMessage());
            }
            // The cause is the original's own cause when present, otherwise the original
            // exception.
            error.initCause(original.getCause() == null ? original : original.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the decoder helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
