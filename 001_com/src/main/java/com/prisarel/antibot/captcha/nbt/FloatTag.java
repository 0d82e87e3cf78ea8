/*
 * Models the float entry of an NBT-style tag tree: one immutable float that is written and read as
 * four big-endian bytes, reports type id 5, and compares and hashes by that value. Its display
 * texts are the tag name, the value suffix, the description and the read-failure prefix. Each
 * comes from its own lazily linked call site, called with an index and a key taken from the static
 * fields. Each site is cached in a CallSiteLinkage cell, beside a shared cell for the bootstrap
 * handle. The static initializer must finish first, since it sets those indices and keys, sizes
 * both string arrays and fills the pool that method a decrypts on demand.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.HintText;
import com.prisarel.antibot.DetailText;
import com.prisarel.antibot.ReasonMessages;
import com.prisarel.antibot.CaptionText;
import com.prisarel.antibot.StringDecoderAlpha;
import com.prisarel.antibot.FooterText;
import com.prisarel.antibot.EncodedTextP;
import com.prisarel.antibot.EncodedTextN;
import com.prisarel.antibot.ProtocolStrings;
import com.prisarel.antibot.EncodedTextH;
import com.prisarel.antibot.EncodedTextD;
import com.prisarel.antibot.ErrorText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FloatTag extends NbtTag {

    private static int readFailureIndex = Integer.reverse(0);
    private static int flagsA;
    /**
     * Decrypted text per pool slot, where null means not decoded yet; it has the same size as
     * stringPool so both share one index.
     */
    private static String[] decodedCache;
    private static long tagKey;
    private static int decodedCacheSize;
    private static long poolKey;
    private static int descIndex;
    public final float value;
    private static int tagIndex;
    private static String[] stringPool;
    private static long suffixKey;
    private static int suffixIndex;
    private static int tagIndexMask;
    private static int countA;
    private static long readFailureKey = Long.reverse(-6488263547212811286L);
    private static int equalsFlag;
    private static long descKeyA;
    private static int stringPoolSize;
    private static long descKeyB;

    // Constants are stored in scrambled form and unpacked here.
    static {
        // Each "x >>> n | x << -n" pair is a rotate right with shift counts taken mod 32: 43
        // becomes 11, so 2048 >>> 11 is 1 while 2048 << 21 overflows to 0, giving suffixIndex 1.
        suffixIndex = 2048 >>> 43 | 2048 << ~43 + 1;
        suffixKey = Long.reverse(-6488263547212811286L);
        // 2^23 rotated right by 22 (246 mod 32) is 2, so descIndex is 2; the & ~0 leaves it
        // unchanged.
        descIndex = (8388608 >>> 246 | 8388608 << -246) & ~0;
        descKeyA = Long.reverse(-6344148359136955414L);
        descKeyB = Long.reverse(144115188075855872L);
        // 24576 is 3 << 13, and rotating right by 13 (173 mod 32) gives tagIndex 3; the mask below
        // is -1 rotated, still -1, so getTagName passes 3.
        tagIndex = (24576 >>> 173 | 24576 << ~173 + 1) & ~0;
        tagIndexMask = -1 >>> 244 | -1 << ~244 + 1;
        tagKey = Long.reverse(-6488263547212811286L);
        // Reversing the bits of 0xA0000000 moves bits 31 and 29 to bits 2 and 0, so countA, which
        // getId returns, is 5.
        countA = Integer.reverse(-1610612736);
        // Integer.MIN_VALUE reversed is 1 and 0 rotated stays 0, so equals yields true through
        // flagsA and false through equalsFlag.
        flagsA = Integer.reverse(Integer.MIN_VALUE);
        equalsFlag = 0 >>> 160 | 0 << -160;
        // 2^20 rotated right by 18 is 4, so both arrays get four slots, matching the indices 0 to
        // 3 that the text lookups use.
        decodedCacheSize = 1048576 >>> 18 | 1048576 << -18;
        stringPoolSize = (1048576 >>> 18 | 1048576 << ~18 + 1) & ~0;
        decodedCache = new String[decodedCacheSize];
        stringPool = new String[stringPoolSize];
        // Must follow both allocations, because it writes into stringPool; a failure here makes
        // class initialization fail.
        initStringPool();
    }

    @Override
    public int hashCode() {
        return Float.floatToRawIntBits(this.value);
    }

    private static void initStringPool() {
        try {
            poolKey = 6326927286464458725L;
            long key = poolKey ^ 0x4a2e51c657c20da6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Spreads the 64-bit key over eight bytes, most significant first: byte i is shifted
            // to the top and then down by 56.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With round starting at 0 and bound 1 the body runs once, so case 0 alone fills slots
            // 0 to 3.
            for (int round = 0; round < 1; ++round) {
                switch (round) {
                    case 0:
                        stringPool[0] = ErrorText.decode("", (byte) 75, 67);
                        stringPool[1] = StringDecoderAlpha.decode("", (byte) 75, 66);
                        stringPool[2] = ProtocolStrings.decode("", (byte) 75, 70);
                        stringPool[3] = EncodedTextH.decode("", (byte) 75, 67);
                        break;
                    case 1:
                        stringPool[0] = EncodedTextN.decode("", (byte) 75, 66);
                        stringPool[1] = CaptionText.decode("", (byte) 75, 68);
                        stringPool[2] = HintText.decode("", (byte) 75, 68);
                        stringPool[3] = DetailText.decode("", (byte) 75, 66);
                        break;
                    case 2:
                        stringPool[0] = EncodedTextD.decode("", (byte) 75, 67);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        stringPool[0] = CaptionText.decodeAlternate("", (byte) 75, 69);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Finds a static method of this class from a name and a descriptor given as bytes and decoded
     * text. It adapts that method with asType to the caller's requested type and wraps it in a
     * MutableCallSite. A lookup or adaptation failure becomes a RuntimeException whose message
     * carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FloatTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ReasonMessages.decode("", (byte) 38, 67),
                            FloatTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(FooterText.decode("", (byte) 38, 67) + name
                    + EncodedTextP.decode("", (byte) 38, 69) + type.toString(), e);
        }
    }

    @Override
    public float zeroFloat() {
        return this.getValue();
    }

    /**
     * Decrypts and caches an entry of the string pool. Looked up by name from the call site bootstrap.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller's key k becomes k ^ 64 ^ 0x4a2e51c657c20da6, the same constant initStringPool
        // mixes in, and that value yields the eight key bytes.
        key ^= 64L;
        key ^= 0x4a2e51c657c20da6L;
        // Only the first request for a slot decrypts; later calls return the cached string. An
        // index outside 0 to 3 throws from the array access.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ProtocolStrings.decodeMessage("", (byte) 104, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding, then decryption with padding removal, then UTF-8 decoding; if any
            // step throws, the slot stays null.
            byte[] encryptedBytes = Base64.getDecoder().decode(stringPool[index]);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            decodedCache[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public int getId() {
        return countA;
    }

    @Override
    public float acceptFloat(float value) {
        // The argument is ignored; the stored value is returned.
        return this.getValue();
    }

    public float getValue() {
        return this.value;
    }

    /**
     * Reads four bytes as a big-endian IEEE 754 float, the inverse of write. An IOException such
     * as end of stream yields an UnknownTag rather than an exception, holding the read-failure
     * prefix followed by the exception message.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            return new FloatTag(in.readFloat());
        } catch (IOException e) {
            return new UnknownTag(readFailureText(readFailureIndex, readFailureKey) + e.getMessage());
        }
    }

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public String getTagName() {
        // 3 & -1 stays 3, sent with tagKey to the call site in cell 2.
        return tagNameText(tagIndex & tagIndexMask, tagKey);
    }

    @Override
    public String getSuffix() {
        // Appends the float in Java's float-to-string form, so 1.5f gives the suffix text followed
        // by "1.5".
        return suffixText(suffixIndex, suffixKey) + this.getValue();
    }

    public String getDescription() {
        // The key is the XOR of two reversed constants and goes with index 2 to the call site in
        // cell 4.
        return descriptionText(descIndex, descKeyA ^ descKeyB);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeFloat(this.getValue());
    }

    @Override
    public boolean equals(Object other) {
        // True for the same object or for another FloatTag whose value is equal under ==, false
        // otherwise, including null and other tag types; under ==, two distinct NaN tags are never
        // equal.
        return this != other && (!(other instanceof FloatTag) || ((FloatTag) other).value != this.value) ? (equalsFlag & 1) != 0 : (flagsA & 1) != 0;
    }

    /**
     * T is inferred as an unchecked type at the call site and the cast is erased, so any
     * throwable, checked or not, leaves unchanged; the return type lets callers write throw
     * rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinkage {

        /**
         * Five cells: 0 read-failure text, 1 bootstrap handle, 2 tag name, 3 suffix, 4
         * description.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object site, LinkageError error) {
            this.value = site;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object site, LinkageError error) {
            // Only the first result stored in a cell is kept, so racing threads all read back the
            // same outcome, success or failure.
            cells.compareAndSet(cell, null, new CallSiteLinkage(site, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link rethrows the same stored error on every call instead of being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                // args are the lookup, the name and the wanted MethodType; the result must be a
                // CallSite whose target has exactly that type.
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return result;
        }

        /**
         * A LinkageError cause is reused as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else to IncompatibleClassChangeError. The new error's cause is the exception's
         * cause, or the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            Object result;
            if (exception.getCause() instanceof LinkageError) {
                result = (LinkageError) exception.getCause();
            } else {
                result = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    result = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(exception.getMessage());
                }
                ((LinkageError) result).initCause(exception.getCause() == null ? exception : exception.getCause());
            }
            return (LinkageError) result;
        }

        /**
         * Same unchecked pass-through as rethrow, so exceptions from invokeExact reach the caller
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String readFailureText(int typeHint, long seed) {
        // On first use the site is linked through the shared bootstrap handle and stored; on
        // failure the LinkageError is stored instead, so later calls rethrow it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long)String type, hence the String cast and the
            // int and long arguments, which reach the target unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(typeHint, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Found once and shared by all four text lookups; a reflective failure is stored as the
        // LinkageError built by failure.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FloatTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        // Matches the bootstrap method above: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType textSiteType() {
        Class<?>[] args = new Class<?>[] { Integer.TYPE, Long.TYPE };
        // Every text call site must have this type, (int, long) returning String.
        return MethodType.methodType(String.class, args);
    }

    private static String tagNameText(int typeHint, long seed) {
        // Same lazy linking as readFailureText, but in cell 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(typeHint, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String suffixText(int typeHint, long seed) {
        // Same lazy linking, in cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(typeHint, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String descriptionText(int typeHint, long seed) {
        // Same lazy linking, in cell 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(typeHint, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
