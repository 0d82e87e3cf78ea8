/*
 * Builds URL-encoded query bytes from alternating key and value arguments, and gzip-compresses
 * byte arrays after passing two pooled texts to BotLookupFactory.load. Every literal text,
 * including separators, messages and the charset name, is fetched through one of ten stringSite
 * methods. Each of those links a MutableCallSite once through bootstrapStatic, which targets the
 * static method a, and caches the link result or its LinkageError in a shared atomic cell array.
 * Method a decrypts one Base64 entry of encodedStrings with a DES key derived from a 64-bit seed
 * and memoizes the text in decodedStrings. The static initializer must finish first, because it
 * sets every index and key field, sizes both pools and fills encodedStrings.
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
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PayloadCodec {
    private static int pairMask;
    private static int encodeStartIndex;
    private static int ampersandIndex;
    /**
     * Divisor for the argument-count check in buildQuery; set inline, so it is ready before the
     * static block runs.
     */
    private static int pairSize = Integer.reverse(1073741824  );
    private static long ampersandKey;
    private static long gzipKeyHigh;
    private static int encodeKeyIndex;
    private static int gzipMask;
    private static long nullKeyHigh;
    private static int gzipSiteIndex;
    private static int separatorIndex;
    private static long separatorKey;
    private static long encodeKeyLow;
    private static long seedKeyLow;
    private static long gzipKeyLow;
    private static long gzipKey;
    private static int encodedPoolSize;
    private static int keyIndexZero = Integer.reverse(0);
    private static long encodeKeyHigh;
    private static int valueIndex;
    private static int loopStartIndex;
    private static long valueKeyHigh;
    private static int gzipIndex;
    private static long errorKeyLow;
    private static long nullKeyLow;
    private static int nullIndex;
    /**
     * Paired with seedKeyLow by XOR to form the seed for the odd-argument-count message; each key
     * field in this class is used only through such an XOR or passed directly.
     */
    private static long seedKeyHigh = Long.reverse(6500979957812625328L);
    private static long errorKeyHigh;
    private static int errorIndex;
    private static int poolSizeAlt;
    /**
     * Base64 ciphertexts filled by initStringPool; a reads entry index here on a cache miss, so
     * every index passed to a must be in range for both this array and decodedStrings.
     */
    private static String[] encodedStrings;
    private static long seedKeyMid;
    private static long valueKeyLow;

    private static long cipherSeed;
    /**
     * Memo of decrypted texts, indexed like encodedStrings; a null slot means that index has not
     * been decoded yet.
     */
    private static String[] decodedStrings;
    private static long seedKeyAlt;

    static {
        // Fields must be set before initStringPool at the end of this block, and both arrays must
        // be allocated before it writes into encodedStrings.
        seedKeyLow = Long.reverse(-6773413839565225984L);
        // The pattern x >>> n | x << -n rotates x right by n mod 32, since Java masks int shift
        // distances to five bits, and & ~0 keeps every bit; rotating 0 gives 0, so the loop in
        // buildQuery starts at index 0.
        loopStartIndex = (0 >>> 98 | 0 << -98) & ~0;
        // Here ~n + 1 equals -n, and additive operators bind tighter than shifts, so this is the
        // same rotate-right form as the line above.
        separatorIndex = 2 >>> 1 | 2 << ~1 + 1;
        separatorKey = Long.reverse(-560664257904312400L);
        encodeStartIndex = Integer.reverse(1073741824);
        seedKeyAlt = Long.reverse(6500979957812625328L);
        seedKeyMid = Long.reverse(-6773413839565225984L);
        encodeKeyIndex = 393216 >>> 113 | 393216 << ~113 + 1;
        encodeKeyHigh = Long.reverse(6500979957812625328L);
        encodeKeyLow = Long.reverse(-6773413839565225984L);
        ampersandIndex = Integer.reverse(536870912);
        pairMask = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
        ampersandKey = Long.reverse(-560664257904312400L);
        nullIndex = (81920 >>> 14 | 81920 << ~14 + 1) & ~0;
        nullKeyHigh = Long.reverse(6500979957812625328L);
        nullKeyLow = Long.reverse(-6773413839565225984L);
        valueIndex = (768 >>> 167 | 768 << ~167 + 1) & ~0;
        valueKeyHigh = Long.reverse(6500979957812625328L);
        valueKeyLow = Long.reverse(-6773413839565225984L);
        gzipIndex = Integer.reverse(-536870912);
        gzipMask = (-1 >>> 103 | -1 << ~103 + 1) & ~0;
        gzipKey = Long.reverse(-560664257904312400L);
        gzipSiteIndex = Integer.reverse(268435456);
        gzipKeyHigh = Long.reverse(6500979957812625328L);
        gzipKeyLow = Long.reverse(-6773413839565225984L);
        errorIndex = Integer.reverse(-1879048192);
        errorKeyHigh = Long.reverse(6500979957812625328L);
        errorKeyLow = Long.reverse(-6773413839565225984L);
        poolSizeAlt = Integer.reverse(1342177280);
        encodedPoolSize = -1610612736 >>> 188 | -1610612736 << ~188 + 1;
        // The two pools are sized from different fields, yet a indexes both with the same index.
        decodedStrings = new String[poolSizeAlt];
        encodedStrings = new String[encodedPoolSize];
        initStringPool();
    }

    /**
     * Walks kvs as key, value, key, value; each pair is written as encoded key, a pooled middle
     * text, then encoded value, with a pooled separator before every pair after the first. An
     * empty kvs skips the loop and returns a zero-length array.
     */
    public static byte[] buildQuery(Object... kvs) {
        // Rejects counts that would leave a key without a value, since the loop reads kvs[i] right
        // after advancing past the key.
        if (kvs.length % pairSize != 0)
            throw new IllegalArgumentException(stringSite0(keyIndexZero, seedKeyHigh ^ PayloadCodec.seedKeyLow));
        StringBuilder sb = new StringBuilder();
        for (int i = loopStartIndex; i < kvs.length; ) {
            // The separator goes in only once something has been written, so the first pair has
            // none in front of it.
            if (sb.length() > 0) sb.append(stringSite1(separatorIndex, separatorKey));
            Object key = kvs[i++];
            // A null key is rejected with a pooled message; a null value is allowed and replaced
            // below.
            if (key == null) throw new IllegalArgumentException(stringSite2(encodeStartIndex, seedKeyAlt ^ seedKeyMid));
            Object val = kvs[i];
            try {
                // The charset name for both URLEncoder.encode calls is itself a pooled string, so
                // it is decoded through a call site on every call.
                sb.append(URLEncoder.encode(key.toString(), stringSite6(
                        encodeKeyIndex, encodeKeyHigh ^ encodeKeyLow
                )))
                        .append(stringSite5(ampersandIndex  & pairMask, ampersandKey))
                        .append(URLEncoder.encode(val == null ? stringSite3(nullIndex, nullKeyHigh ^ nullKeyLow) : val.toString(),
                                stringSite4(valueIndex, valueKeyHigh ^ valueKeyLow)));
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name surfaces here as an unchecked exception wrapping the
                // original.
                throw new RuntimeException(e);
            }
            // Paired with the i++ at the key read, this advances two entries per pass.
            i++;
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Resolved by name from bootstrapStatic, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Call sites pass seed already XORed from two fields; this folds in two more constants to
        // give the 64 key bits.
        seed = seed ^ 0x45L ^ 0xbc068b742c5c88c9L;
        // Cache check: the cipher and key factory are built only when the slot is still empty.
        if (decodedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either algorithm becomes a RuntimeException carrying a pooled
                // message.
                throw new RuntimeException(StringDecoderA2.decodeE("",  (byte) 102, 69));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            // Splits the seed big-endian: byte i holds bits 63-8i down to 56-8i, so a seed of
            // 0x0102030405060708 yields key bytes 01 through 08.
            for (int i = 1; i < 8; i++) key[i] = (byte) (((seed << (i * 8)) >>> 56));
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and keeps the UTF-8 text, so later
            // calls for this index return the memo directly.
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Resolves static method a by name with a descriptor read from a pooled string, adapts it to
     * the requested type with asType and wraps it in a MutableCallSite. Any lookup failure becomes
     * a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PayloadCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrorFactory.decodeC("",  (byte) 3, 67), PayloadCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessages.decodeE("",  (byte) 3, 69) + name + StringDecoder1.decodeB("",  (byte) 3, 66) + type.toString(), e);
        }
    }

    /**
     * Calls botLookupFactory.load with two pooled texts before compressing; if load throws, no
     * compression happens.
     */
    public static byte[] gzipCompress(BotLookupFactory botLookupFactory, byte[] data) {
        botLookupFactory.load(stringSite7(
                gzipIndex & gzipMask, gzipKey
        ), stringSite8(gzipSiteIndex, gzipKeyHigh ^ gzipKeyLow));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the GZIP stream before toByteArray, and closing writes the
            // remaining compressed data and trailer; reading out before that would give an
            // incomplete stream.
            try (final GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // GZIPOutputStream declares IOException on write and close, so it is wrapped here with
            // a pooled message.
            throw new RuntimeException(stringSite9(errorIndex, errorKeyHigh ^ errorKeyLow), e);
        }
    }

    private static void initStringPool() {
        try {
            // Same key derivation as a: XOR with the constant, then a big-endian byte split into
            // dek.
            cipherSeed = 1008624552633703514L;
            long seed = cipherSeed ^ 0xbc068b742c5c88c9L;
            Cipher cs = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] dek = new byte[8];
            dek[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) dek[i] = (byte) ((seed << (i * 8)) >>> 56);
            cs.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(dek)), new IvParameterSpec(new byte[8]));
            int poolSize = 1;
            // With poolSize set to one the loop makes a single pass, which fills entries 0 through
            // 9 from case 0; encodedStrings must therefore have at least ten slots.
            for (int index = 0; index < poolSize; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderL.decodeE("",  (byte) 75, 69);
                        encodedStrings[1] = StringDecoderA2.decodeE("",  (byte) 75, 69);
                        encodedStrings[2] = StringDecoderB.decodeC("",  (byte) 75, 67);
                        encodedStrings[3] = StringDecoderNine.decodeF("",  (byte) 75, 70);
                        encodedStrings[4] = StringDecoder16.decodeF("",  (byte) 75, 70);
                        encodedStrings[5] = StringDecoderD.decodeE("",  (byte) 75, 69);
                        encodedStrings[6] = StringDecoderEight.decodeF("",  (byte) 75, 70);
                        encodedStrings[7] = StringDecoderL.decodeE("",  (byte) 75, 69);
                        encodedStrings[8] = ExceptionMessages.decodeA("",  (byte) 75, 65);
                        encodedStrings[9] = StringDecoderI.decodeE("",  (byte) 75, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderI.decodeF("",  (byte) 75, 70);
                        encodedStrings[1] = KeyStrings.decodeA("",  (byte) 75, 65);
                        encodedStrings[2] = StringDecoderC2.decodeB("",  (byte) 75, 66);
                        encodedStrings[3] = StringDecoderD.decodeE("",  (byte) 75, 69);
                        encodedStrings[4] = StringDecoderK.decodeE("",  (byte) 75, 69);
                        encodedStrings[5] = StringDecoderE.decodeD("",  (byte) 75, 68);
                        encodedStrings[6] = StringDecoderF.decodeB("",  (byte) 75, 66);
                        encodedStrings[7] = StringDecoderD.decodeD("",  (byte) 75, 68);
                        encodedStrings[8] = StringDecoderF.decodeB("",  (byte) 75, 66);
                        encodedStrings[9] = StringDecoderI.decodeB("",  (byte) 75, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderP.decodeB("",  (byte) 75, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA2.decodeA("",  (byte) 75, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, checked crypto exceptions included; since this runs
            // from the static initializer, an exception that is not an Error reaches callers as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so t is thrown as is without a throws clause for checked types; the
     * return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    // Each string site links lazily through bootstrapStatic and caches the call site in its own cell.
    private static String stringSite0(int index, long seed) {
        // Cell 0 belongs to this site; stringSite1 through stringSite9 use cells 2 through 10, and
        // cell 1 holds the bootstrap handle.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only into an empty cell, so when threads race to link, all of them
                // continue with the first stored result.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored, so every later call rethrows the same error instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, matched by the argument types
            // and the String cast; changing either throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // Passes the target's exception through unchanged, checked or not.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the handle for bootstrapStatic's signature in cell 1, shared by all ten string
        // sites.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(PayloadCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective exception is converted to the matching LinkageError so it can be
                // cached and rethrown by get like any other link failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, MethodType)Object, matching bootstrapStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Signature (int, long)String; site checks the linked target against it and the string sites
     * invoke with exactly these types.
     */
    private static MethodType stringType() {
        Class<?>[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and invocation steps as stringSite0, cached in cell 2.
     */
    private static String stringSite1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 3.
     */
    private static String stringSite2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 4.
     */
    private static String stringSite3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 5.
     */
    private static String stringSite4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 6.
     */
    private static String stringSite5(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 7.
     */
    private static String stringSite6(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 8.
     */
    private static String stringSite7(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 9.
     */
    private static String stringSite8(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, cached in cell 10.
     */
    private static String stringSite9(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Immutable result of one link attempt; the calls in this class store either a value with a
     * null error or a null value with an error.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven cells: one per string site plus the shared bootstrap handle in cell 1.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set from null only; a losing racer's object is dropped and the winner's cell
         * is returned.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals args[2]. Errors pass through; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters, then passes its result through identity on the class in args[2], which
         * checks the result against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error class, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            // Keeps the original cause, or the exception itself when there is none, so the stack
            // trace still shows where the lookup failed.
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        /**
         * Same erased-cast rethrow as rethrow, used by every string site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
