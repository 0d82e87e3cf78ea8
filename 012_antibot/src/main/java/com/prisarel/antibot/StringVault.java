/*
 * Offers two public helpers: one turns an alternating key/value argument list into URL-encoded
 * form bytes, and the other gzip-compresses a byte array after calling prepare on a parser
 * factory. Each literal they need, such as separators, the charset name and error messages, comes
 * from a stringSiteN method. That method lazily links a MutableCallSite through a bootstrap
 * handle, caches it in a CallSiteCache slot, and invokes it with an int and a long taken from
 * static fields. The static initializer must run first: it assigns those fields, sizes both string
 * arrays and fills the encrypted table, which decryptString later decrypts on demand and memoizes.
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
 * All state is static; every field except pairSize is assigned in the static initializer and
 * passed as an (int, long) argument pair to the stringSite methods or used to size the arrays.
 */
public class StringVault {
    private static long keyHighBits;
    private static long keyLowBits;
    private static int encodedArrayLength;
    private static int maskJ;
    private static long desKeySeed;
    private static long charsetKeyO;
    private static String[] encryptedStrings;
    private static long keyAb;
    private static int maskW;
    private static String[] decryptedStrings;
    private static long keyX;
    private static int maskP;
    private static int maskU;
    private static int maskAa;
    private static long keyL;
    private static long keyI;
    private static int maskG;
    private static int maskAc;
    private static int maskK;
    private static long keyN;
    private static int maskB2;
    private static int startIndex;
    private static int maskS;
    private static long keyE;
    private static int decryptedCacheSize;
    private static long keyT;
    private static long keyQ;
    /**
     * Divisor for the argument count in encodeFormParams; lengths that are not a multiple of it
     * are rejected before any output is built.
     */
    private static int pairSize = Integer.reverse(1073741824);
    private static long keyR;
    private static long keyH;
    private static long keyV;
    private static int maskM;
    private static long keyD;
    private static int maskZ;
    
    /**
     * Walks the arguments as consecutive key/value pairs, URL-encodes each side with a charset
     * name resolved at run time, joins them with resolved separator strings, and returns the UTF-8
     * bytes of the result.
     */
    public static byte[] encodeFormParams(final Object... params) {
        // Checked first so a bad length fails before any encoding; an empty array passes, skips
        // the loop and yields an empty byte array.
        if (params.length % StringVault.pairSize != 0) {
            throw new IllegalArgumentException(stringSite0(StringVault.maskB2, StringVault.keyD ^ StringVault.keyE));
        }
        else {
            final StringBuilder response = new StringBuilder();
            // i advances once inside the body through params[i++] and once more in the loop
            // header, so each pass consumes one key and the value right after it, starting at
            // startIndex.
            for (int i = StringVault.startIndex; i < params.length; ++i) {
                // The pair separator is written only once the builder already holds text, so it
                // never comes before the first pair.
                if (response.length() > 0) {
                    response.append(stringSite1(StringVault.maskG, StringVault.keyH ^ StringVault.keyI));
                }
                final Object key = params[i++];
                // Only keys are mandatory: a null key throws, while a null value is replaced below
                // by a resolved string before encoding.
                if (key == null) {
                    throw new IllegalArgumentException(stringSite2(StringVault.maskJ & StringVault.maskK, StringVault.keyL));
                }
                final Object value = params[i];
                try {
                    // Append order is encoded key, key/value separator, encoded value; the key's
                    // charset name comes from stringSite6 and the value's from stringSite4, which
                    // are separate call sites with their own arguments.
                    response.append(URLEncoder.encode(key.toString(), stringSite6(StringVault.maskM, StringVault.keyN ^ StringVault.charsetKeyO))).append(stringSite5(StringVault.maskP, StringVault.keyQ ^ StringVault.keyR)).append(URLEncoder.encode((value == null) ? stringSite3(StringVault.maskS, StringVault.keyT) : value.toString(), stringSite4(StringVault.maskU, StringVault.keyV)));
                }
                catch (final UnsupportedEncodingException e) {
                    // URLEncoder.encode(String, String) declares the checked
                    // UnsupportedEncodingException; wrapping it keeps this method free of a throws
                    // clause.
                    throw new RuntimeException(e);
                }
            }
            // The text is already percent-encoded at this point, so converting it to UTF-8 gives
            // the final body bytes.
            return response.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
    
    /**
     * Calls prepare on the factory with two resolved strings first, then writes every byte through
     * a GZIPOutputStream into memory and returns the compressed array; a null factory fails before
     * any compression.
     */
    public static byte[] gzipCompress(final AddressParserFactory parserFactory, final byte[] bytes) {
        parserFactory.prepare(stringSite7(StringVault.maskW, StringVault.keyX ^ StringVault.keyHighBits), stringSite8(StringVault.maskZ & StringVault.maskAa, StringVault.keyAb));
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The try-with-resources closes the gzip stream before toByteArray, which flushes the
            // remaining deflate data and the gzip trailer; reading baos inside the block would
            // return an incomplete stream.
            try (final GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                gzos.write(bytes);
            }
            return baos.toByteArray();
        }
        catch (final IOException e) {
            // Any IOException from the gzip stream leaves as an unchecked exception with a
            // resolved message and the original as its cause.
            throw new RuntimeException(stringSite9(StringVault.maskAc, StringVault.keyLowBits), e);
        }
    }

    // Fills the encrypted string table that decryptString reads from.
    private static void initEncryptedStrings() {
        try {
            // The seed is stored in a static field and then XORed with a fixed constant to form
            // the 64-bit DES key.
            StringVault.desKeySeed = -3942307398776951866L;
            final long key = StringVault.desKeySeed ^ 0x17B36606ECA0089AL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Splits the key into eight bytes, most significant first: shifting left by 8*i and
            // then unsigned right by 56 isolates byte i, so 0x0102030405060708L gives 01, 02,
            // through 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes its key from the eight bytes built
            // above, and the IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With n fixed at 1 the switch runs once, with j = 0, and writes slots 0 to 9, so
            // encryptedStrings must hold at least ten entries.
            for (int j = 0, n = 1; j < n; ++j) {
                switch (j) {
                    case 0: {
                        StringVault.encryptedStrings[0] = ErrorMessageDecoder2.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[1] = MenuTextDecoder.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[2] = StringDecoderI.decodeF("", (byte)67, 70);
                        StringVault.encryptedStrings[3] = StringCipherB.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[4] = StringCipherB.decodeB("", (byte)67, 66);
                        StringVault.encryptedStrings[5] = ErrorTextDecoder.decodeC("", (byte)67, 67);
                        StringVault.encryptedStrings[6] = StringCipherC.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[7] = MenuTextDecoder.decodeC("", (byte)67, 67);
                        StringVault.encryptedStrings[8] = DescriptorDecoder.decodeE("", (byte)67, 69);
                        StringVault.encryptedStrings[9] = StringCipherG2.decodeC("", (byte)67, 67);
                        break;
                    }
                    case 1: {
                        StringVault.encryptedStrings[0] = StringCipherA2.decodeF("", (byte)67, 70);
                        StringVault.encryptedStrings[1] = ErrorTextDecoder.decodeE("", (byte)67, 69);
                        StringVault.encryptedStrings[2] = StringCipherB3.decodeF("", (byte)67, 70);
                        StringVault.encryptedStrings[3] = ButtonTextDecoder.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[4] = DescriptorDecoder.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[5] = StringCipherG2.decodeB("", (byte)67, 66);
                        StringVault.encryptedStrings[6] = StringCipherA2.decodeE("", (byte)67, 69);
                        StringVault.encryptedStrings[7] = ErrorMessageDecoder1.decodeA("", (byte)67, 65);
                        StringVault.encryptedStrings[8] = ChatTextDecoder.decodeD("", (byte)67, 68);
                        StringVault.encryptedStrings[9] = DecryptErrorHelper.decodeA("", (byte)67, 65);
                        break;
                    }
                    case 2: {
                        StringVault.encryptedStrings[0] = StringCipherA2.decodeA("", (byte)67, 65);
                        break;
                    }
                    case 4: {
                        StringVault.encryptedStrings[0] = StringCipherL.decodeF("", (byte)67, 70);
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        catch (final Throwable thrown) {
            // Checked exceptions pass through unchanged via rethrowUnchecked; because this runs
            // from the static initializer, any failure here stops class initialisation.
            throw rethrowUnchecked(thrown);
        }
    }
    
    /**
     * Finds a static method of StringVault by a resolved descriptor, adapts it to the requested
     * type with asType and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringVault.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI.decodeE("", (byte)70, 69), StringVault.class.getClassLoader())).asType(type));
        }
        catch (final Exception e) {
            throw new RuntimeException(StringCipherC.decodeB("", (byte)70, 66) + name + ErrorTextDecoder.decodeC("", (byte)70, 67) + type.toString(), e);
        }
    }
    
    /**
     * Memoizes by index: the first call for idx Base64-decodes encryptedStrings[idx], decrypts it
     * with a key derived from seed and caches the UTF-8 text, and later calls return the cached
     * text whatever seed they pass. idx must be valid in both arrays.
     */
    private static String decryptString(final int idx, final long seed) throws InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same derivation as in initEncryptedStrings, except that the seed is first XORed with
        // 0x2F.
        final long key = (seed ^ 0x2FL) ^ 0x17B36606ECA0089AL;
        if (StringVault.decryptedStrings[idx] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (final Exception ex2) {
                // Lookup failures are reported through a resolved message; the caught exception is
                // not attached as a cause.
                throw new RuntimeException(StringCipherG.decodeA("", (byte)116, 65));
            }
            // Same most-significant-first byte split as in initEncryptedStrings.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table holds Base64 text, so decoding comes before doFinal; wrong padding or a
            // block-size mismatch surfaces as BadPaddingException or IllegalBlockSizeException to
            // the caller.
            StringVault.decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(StringVault.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return StringVault.decryptedStrings[idx];
    }
    
    static {
        // Order matters: the site arguments are assigned first, then both arrays are sized, and
        // only then is initEncryptedStrings called, because it writes into encryptedStrings.
        // Expressions of the form (x >>> n | x << -n) are right rotations with n taken modulo 32,
        // and & ~0 leaves the value unchanged.
        StringVault.maskB2 = (0 >>> 158 | 0 << -158) & ~0;
        StringVault.keyD = Long.reverse(7194079547090293395L);
        StringVault.keyE = Long.reverse(-864691128455135232L);
        // Rotating 0 gives 0, so encodeFormParams starts reading at the first argument.
        StringVault.startIndex = (0 >>> 62 | 0 << ~62 + 1) & ~0;
        StringVault.maskG = Integer.reverse(Integer.MIN_VALUE);
        StringVault.keyH = Long.reverse(7194079547090293395L);
        StringVault.keyI = Long.reverse(-864691128455135232L);
        StringVault.maskJ = Integer.reverse(1073741824);
        StringVault.maskK = (-1 >>> 121 | -1 << -121) & ~0;
        StringVault.keyL = Long.reverse(-7505669636647005549L);
        StringVault.maskM = Integer.reverse(-1073741824);
        StringVault.keyN = Long.reverse(7194079547090293395L);
        StringVault.charsetKeyO = Long.reverse(-864691128455135232L);
        StringVault.maskP = Integer.reverse(536870912);
        StringVault.keyQ = Long.reverse(7194079547090293395L);
        StringVault.keyR = Long.reverse(-864691128455135232L);
        StringVault.maskS = Integer.reverse(-1610612736);
        StringVault.keyT = Long.reverse(-7505669636647005549L);
        // ~113 + 1 equals -113, so this is a right rotation by 113 mod 32 = 17 bits, written in
        // the same form as the -158 shift above.
        StringVault.maskU = (786432 >>> 113 | 786432 << ~113 + 1) & ~0;
        StringVault.keyV = Long.reverse(-7505669636647005549L);
        StringVault.maskW = Integer.reverse(-536870912);
        StringVault.keyX = Long.reverse(7194079547090293395L);
        StringVault.keyHighBits = Long.reverse(-864691128455135232L);
        StringVault.maskZ = Integer.reverse(268435456);
        StringVault.maskAa = Integer.reverse(-1);
        StringVault.keyAb = Long.reverse(-7505669636647005549L);
        StringVault.maskAc = (-1879048192 >>> 220 | -1879048192 << ~220 + 1) & ~0;
        StringVault.keyLowBits = Long.reverse(-7505669636647005549L);
        // Both array lengths come from the same rotate pattern; encodedArrayLength must cover
        // slots 0 to 9, which initEncryptedStrings writes.
        StringVault.decryptedCacheSize = 1310720 >>> 145 | 1310720 << ~145 + 1;
        StringVault.encodedArrayLength = 163840 >>> 142 | 163840 << -142;
        // The arrays must exist before initEncryptedStrings runs, or its first slot write would
        // throw NullPointerException.
        StringVault.decryptedStrings = new String[StringVault.decryptedCacheSize];
        StringVault.encryptedStrings = new String[StringVault.encodedArrayLength];
        initEncryptedStrings();
    }

    // Each stringSite method links its own call site once and resolves a string through it.
    private static String stringSite0(int p0, long p1) {
        // Slot 0 belongs to this site; bootstrapHandle uses slot 1 and stringSite1 to stringSite9
        // use slots 2 to 10.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // On first use the bootstrap handle is invoked with a lookup, a name and
                // stringSiteType; keep publishes the result with compareAndSet, so racing first
                // callers all end up with the same cached entry.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so each later call rethrows the same error from
                // get() instead of linking again.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which site() has already
            // checked against stringSiteType; the target is read on every call because a
            // MutableCallSite's target can change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // The throwable leaves unchanged, including checked exceptions from the target.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a static handle typed by bootstrapType; reflective failures are converted
     * by failure into the matching LinkageError and cached like any other link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringVault.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the (Lookup, String, MethodType)Object shape, the same parameter list as
     * bootstrapCallSite; site passes exactly these three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches every stringSite method, which passes an int and a long and casts the result to
     * String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as stringSite0, in slot 2; encodeFormParams uses it for the separator
     * between pairs.
     */
    private static String stringSite1(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies the message for a null key.
     */
    private static String stringSite2(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the text used in place of a null value.
     */
    private static String stringSite3(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies the charset name used to encode values.
     */
    private static String stringSite4(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies the separator between a key and its value.
     */
    private static String stringSite5(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 7; supplies the charset name used to encode keys.
     */
    private static String stringSite6(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies the first argument to prepare in gzipCompress.
     */
    private static String stringSite7(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the second argument to prepare.
     */
    private static String stringSite8(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 10; supplies the message for a gzip IOException.
     */
    private static String stringSite9(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown as-is; the RuntimeException return
     * type lets callers write throw rethrowUnchecked(...) so flow analysis sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One immutable entry per slot, holding either a linked object or the LinkageError raised
     * while linking it.
     */
    private static final class CallSiteCache {
        /**
         * Eleven slots: slot 1 holds the bootstrap handle, and the other ten hold one call site
         * each.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the entry only if the slot is still empty, then rereads the slot, so a thread
         * that loses the race adopts the winner's entry and a slot is never replaced.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a link that failed once keeps failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Errors pass through unchanged, while ClassCastException,
         * WrongMethodTypeException and any other Throwable are wrapped in BootstrapMethodError, a
         * LinkageError that the stringSite catch blocks then cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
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

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; passing its result
         * through MethodHandles.identity for the class in arguments[2] converts it to that type or
         * fails, and non-Error failures are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns an existing LinkageError cause as-is; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error and anything else
         * to IncompatibleClassChangeError, with the cause set to the original's cause or, if that
         * is null, to the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, placed here so the stringSite methods can
         * reach it through the cache class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
