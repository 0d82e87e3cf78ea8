/*
 * Decrypts stored Base64 strings with a DES key spec and caches the plain text, and builds a call
 * site by hand from a bootstrap method so that a string lookup by index and key can be invoked
 * through a method handle. The static block sets StringCodec's counters and keys and sizes its
 * encoded and decoded arrays before filling them through StringCodec.initStrings, so the arrays
 * exist before any lookup. encode reports null input with a message fetched through message.
 * message links the call site once through bootstrapHandle, bootstrap and CallSiteLinkage.site. It
 * caches either the linked object or the linkage error in CallSiteLinkage.cells, and later calls
 * reuse it.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringDecryptor2 {

    private static long seedM;
    private static long seedD;
    private static long seedJ;
    private static long seedB;
    private static long seedI;
    private static long seedG;
    private static int sizeK;
    private static int bitMask;
    private static int cacheSize;
    private static int indexBase;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static int stringCursor;
    private static long keySeed;

    static {
        // Integer.reverse, Long.reverse and the form (x >>> n | x << -n) compute the stored values
        // at run time; for example, Integer.reverse(0) leaves the cursor at 0 and
        // Integer.reverse(Integer.MIN_VALUE) sets flag to 1.
        StringCodec.cursor = Integer.reverse(0);
        StringCodec.keyBase = Long.reverse(6260540999745146493L);
        StringCodec.keyMask = Long.reverse(-6052837899185946624L);
        StringCodec.flag = Integer.reverse(Integer.MIN_VALUE);
        StringCodec.allBits = -1 >>> 49 | -1 << ~49 + 1;
        StringCodec.keyTweak = Long.reverse(-368757651744223619L);
        // Integer.reverse(1 << 30) is 2, the index that encode later passes to message.
        StringCodec.messageIndex = Integer.reverse(1073741824);
        StringCodec.messageKey = Long.reverse(6260540999745146493L);
        StringCodec.messageKeyMask = Long.reverse(-6052837899185946624L);
        // This is a right rotation: int shifts use 204 mod 32 = 12, and 12288 is 3 << 12, so
        // blockSize becomes 3, while the left half, 12288 << 20, overflows to 0.
        StringCodec.blockSize = (12288 >>> 204 | 12288 << -204) & ~0;
        StringCodec.fullMask = (-1 >>> 65 | -1 << ~65 + 1) & ~0;
        StringCodec.messageKeyTweak = Long.reverse(-368757651744223619L);
        // Same rotation: 147 mod 32 = 19, so 2097152 (2^21) becomes 4, and Integer.reverse(2^29)
        // on the next line also gives 4, so both string arrays have slots 0 to 3.
        StringCodec.decodedCount = (2097152 >>> 147 | 2097152 << -147) & ~0;
        StringCodec.encodedCount = Integer.reverse(536870912);
        // Both arrays must be allocated before initStrings runs, because it writes into encoded
        // and lookups read decoded.
        StringCodec.decoded = new String[StringCodec.decodedCount];
        StringCodec.encoded = new String[StringCodec.encodedCount];
        StringCodec.initStrings();
    }

    /**
     * Returns the plain text for one slot and decrypts only while StringCodec.decoded[index] is
     * still null, so later calls return the cached string. The caller's key is XORed with two
     * constants to form the 64-bit DES key, and initStrings applies the same constant to its seed.
     * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static String decryptString(int index, long key)
        throws InvalidAlgorithmParameterException,
               InvalidKeyException,
               InvalidKeySpecException,
               BadPaddingException,
               IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        long derivedKey = key ^ 0x35L ^ 0x398692c60d14279fL;
        if (StringCodec.decoded[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failed lookup of the cipher or key factory becomes an unchecked
                // RuntimeException, so callers never see NoSuchAlgorithmException or
                // NoSuchPaddingException from here.
                throw new RuntimeException(StringDecoder12.decode("", (byte)66, 65));
            }
            // split the 64-bit key into the eight DES key bytes, high byte first
            byte[] arrby = new byte[8];
            // Each left shift drops the higher bytes before >>> 56 keeps the top one; a key of
            // 0x0102030405060708 yields bytes 01 through 08 in order.
            arrby[0] = (byte)(derivedKey >>> 56);
            arrby[1] = (byte)(derivedKey << 8 >>> 56);
            arrby[2] = (byte)(derivedKey << 16 >>> 56);
            arrby[3] = (byte)(derivedKey << 24 >>> 56);
            arrby[4] = (byte)(derivedKey << 32 >>> 56);
            arrby[5] = (byte)(derivedKey << 40 >>> 56);
            arrby[6] = (byte)(derivedKey << 48 >>> 56);
            arrby[7] = (byte)(derivedKey << 56 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so a given key and
            // ciphertext always produce the same text.
            cipher.init(2, factory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the result is read as UTF-8
            // and cached in the slot.
            StringCodec.decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(StringCodec.encoded[index])), StandardCharsets.UTF_8);
        }
        return StringCodec.decoded[index];
    }

    /**
     * Resolves a static method of StringCodec by name and descriptor, adapts it with asType to the
     * requested type, and wraps it in a MutableCallSite. Any failure, including asType rejecting
     * the conversion, becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup paramLookup, String paramName, MethodType paramMethodType) {
        try {
            MutableCallSite callSite = new MutableCallSite(paramLookup.findStatic(StringCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE3.decode("", (byte)113, 68), StringCodec.class.getClassLoader())).asType(paramMethodType));
            return callSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoder12.unmask("", (byte)113, 66) + paramName + Decoder8Holder.decode("", (byte)113, 65) + paramMethodType.toString(), exception);
        }
    }

    /**
     * Encodes the string's UTF-8 bytes with StringCodec.base64Encode, and rejects null before any
     * encoding with an IllegalArgumentException whose text comes through the call site.
     */
    public static String encode(String string) {
        if (string == null) {
            throw new IllegalArgumentException(StringDecryptor2.message(StringCodec.messageIndex, StringCodec.messageKey ^ StringCodec.messageKeyMask));
        }
        return StringCodec.base64Encode(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets StringCodec.seed, derives a DES key from it the same way decryptString does, and stores
     * the helper decoders' output in the encoded slots that decryptString later reads by index.
     */
    private static void initStrings()
        throws InvalidAlgorithmParameterException,
               InvalidKeyException,
               NoSuchAlgorithmException,
               InvalidKeySpecException,
               NoSuchPaddingException {
        StringCodec.seed = -4724229926342391958L;
        // The byte split below matches decryptString, taking key bytes from the highest byte down.
        long key = StringCodec.seed ^ 0x398692c60d14279fL;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        byte[] arrby = new byte[8];
        arrby[0] = (byte)(key >>> 56);
        arrby[1] = (byte)(key << 8 >>> 56);
        arrby[2] = (byte)(key << 16 >>> 56);
        arrby[3] = (byte)(key << 24 >>> 56);
        arrby[4] = (byte)(key << 32 >>> 56);
        arrby[5] = (byte)(key << 40 >>> 56);
        arrby[6] = (byte)(key << 48 >>> 56);
        arrby[7] = (byte)(key << 56 >>> 56);
        cipher.init(2, factory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
        for (int i = 0; i < 0x1; i++) {
            switch (i) {
                case 0: {
                    StringCodec.encoded[0] = EncodedTextSource.decode("", (byte)71, 68);
                    StringCodec.encoded[1] = PackedTextSource.decode("", (byte)71, 67);
                    StringCodec.encoded[2] = ScrambledTextSource.decode("", (byte)71, 65);
                    StringCodec.encoded[3] = StringDecoder12.unscramble("", (byte)71, 67);
                    break;
                }
                case 1: {
                    StringCodec.encoded[0] = StringDecoder12.unscramble("", (byte)71, 67);
                    StringCodec.encoded[1] = StringCodecB2Holder.decode("", (byte)71, 69);
                    StringCodec.encoded[2] = StringDecoderE3.unmask("", (byte)71, 67);
                    StringCodec.encoded[3] = StringCodecB2Holder.unmask("", (byte)71, 70);
                    break;
                }
                case 2: {
                    StringCodec.encoded[0] = MaskedTextSource.decode("", (byte)71, 67);
                    break;
                }
                case 4: {
                    StringCodec.encoded[0] = HiddenTextSource.decode("", (byte)71, 65);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The target is invoked with exact types (int, long) -> String, so the cast to String and the
     * primitive argument types must match siteType, or invokeExact throws
     * WrongMethodTypeException.
     */
    private static String message(int paramIndex, long paramKey) {
        // the call site is linked once and then reused from cell 0
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // A LinkageError from linking is also stored in the cell, so every later call rethrows it
        // from get instead of linking again.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(StringDecryptor2.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor2.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(paramIndex, paramKey);
        }
        catch (Throwable throwable) {
            // pass rethrows the original throwable unchanged, whether checked or not, without
            // wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 1, as the site is in cell 0. failure turns reflective lookup errors into the
     * matching LinkageError so that they can be stored and rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor2.class, "", StringDecryptor2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap signature: (Lookup, String, MethodType) -> Object.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        // site compares the bootstrap's result against this exact type.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Holds either a linked value or the error from linking it, so the outcome of a single linking
     * attempt is shared by later calls and threads.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 0 holds the call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when two threads link at once the
            // first result wins and both return that stored instance.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call instead of returning a null value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the requested MethodType, which comes third after the Lookup and the
         * name.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target of a different type would fail later in invokeExact, so it is rejected
                // here, at link time.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then runs the result
         * through identity for the class in arguments[2], which casts it and throws if the value
         * does not fit that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns an existing LinkageError cause unchanged. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else becomes IncompatibleClassChangeError, whose cause is the original's cause,
         * or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }

        /**
         * Throws through an unchecked generic cast, so checked exceptions escape without being
         * declared. The return type lets callers write throw pass(...) so the compiler sees the
         * path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
