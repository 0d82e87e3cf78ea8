/*
 * Holds a captcha image as a flat int array and serializes it as an int count followed by that
 * many ints; readFrom reads that layout back and turns an IOException into an ErrorValue. The
 * prefix, description, suffix and error texts each come from a static method that links a call
 * site on first use and caches it in one slot of LINKAGE_CELLS. Each call site's target takes an
 * int and a long, returns a String, and is handed keys built from the constant fields. The static
 * initializer fills ENCODED_STRINGS, which method a reads and decrypts, so it must run before any
 * text is requested.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoderEight;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PixelGrid extends AbstractValue {

    /**
     * The five slots are: 0 prefix site, 1 bootstrap handle, 2 description site, 3 error site, 4
     * suffix site. Each slot is set at most once through Linkage.keep, so threads racing on a
     * first call all end up using the same Linkage.
     */
    private static final AtomicReferenceArray<Linkage> LINKAGE_CELLS = new AtomicReferenceArray<>(5);
    /**
     * Key and mask constants in this block are paired up with & or ^ at the call sites below
     * before being passed as the int and long arguments.
     */
    private static final int ERROR_KEY_MASK = -1 >>> 118 | -1 << -118;
    private static final int READ_START = Integer.reverse(0);
    /**
     * Only the lowest bit of EQUAL_RESULT and UNEQUAL_RESULT is read, in equals.
     */
    private static final int EQUAL_RESULT = 512 >>> 201 | 512 << -201;
    private static final int UNEQUAL_RESULT = Integer.reverse(0);
    private static final int SUFFIX_KEY = Integer.reverse(Integer.MIN_VALUE);
    private static final int ERROR_KEY = Integer.reverse(0);
    private static final int TYPE_ID = Integer.reverse(-805306368);
    private static final int ENCODED_COUNT = 2 >>> 191 | 2 << -191;
    private static final int STRING_COUNT = Integer.reverse(536870912);
    private static final int PREFIX_KEY = 134217728 >>> 90 | 134217728 << -90;
    private static final int WRITE_START = 0 >>> 194 | 0 << -194;
    private static final int DESCRIPTION_KEY = Integer.reverse(-1073741824);
    private static final int SUFFIX_KEY_MASK = (-1 >>> 153 | -1 << -153) & ~0;
    private static final long ERROR_SEED = Long.reverse(-5846061486758744926L);
    private static final long PREFIX_SEED = Long.reverse(2512619421640895650L);
    private static final long PREFIX_SEED_MASK = Long.reverse(-8358680908399640576L);
    private static final long DESCRIPTION_SEED = Long.reverse(2512619421640895650L);
    private static final long DESCRIPTION_SEED_MASK = Long.reverse(-8358680908399640576L);
    private static final long SUFFIX_SEED = Long.reverse(-5846061486758744926L);
    // Cache of decrypted strings, filled lazily from the encoded table
    private static final String[] DECODED_STRINGS = new String[STRING_COUNT];
    /**
     * Base64 ciphertexts, assigned by initStrings6 during class initialization and indexed by the
     * same cacheIndex as DECODED_STRINGS.
     */
    private static final String[] ENCODED_STRINGS = new String[ENCODED_COUNT];

    static {
        // Running here guarantees ENCODED_STRINGS is populated before any getter asks a call site
        // for text; a failure escapes through rethrow and makes class initialization fail.
        initStrings6();
    }

    /**
     * The constructor stores the caller's array as is, so later changes by the caller show through
     * getPixels, getRawPixels and transform.
     */
    private final int[] pixels;

    public PixelGrid(int[] pixels) {
        this.pixels = pixels;
    }

    @Override
    public int[] transform(int[] original) {
        // Ignores the argument and returns this grid's own array.
        return this.pixels;
    }

    public int[] getPixels() {
        return pixels;
    }

    @Override
    public int[] getRawPixels() {
        return pixels;
    }

    @Override
    public boolean hasCapacityFor(int numPixels) {
        // Compares against the stored length only; for a numPixels of zero or below the answer is
        // always true.
        return pixels.length >= numPixels;
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

    @Override
    public String getPrefix() {
        // Text comes from call-site slot 0, with the long key formed by XORing the seed with its
        // mask.
        return prefixSite(PREFIX_KEY, (PREFIX_SEED ^ PREFIX_SEED_MASK));
    }

    public String getDescription() {
        // Same scheme as getPrefix, through slot 2.
        return descriptionSite(DESCRIPTION_KEY, (DESCRIPTION_SEED ^ DESCRIPTION_SEED_MASK));
    }

    @Override
    public String getSuffix() {
        // Text from slot 4 with the pixel count appended in decimal, so a 400-entry grid yields
        // the decoded text followed by "400".
        return suffixSite(SUFFIX_KEY & SUFFIX_KEY_MASK, SUFFIX_SEED) + pixels.length;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // DataOutputStream writes each int as 4 big-endian bytes, so [5, 7] becomes 12 bytes: 00
        // 00 00 02, 00 00 00 05, 00 00 00 07. readFrom expects exactly this layout.
        dos.writeInt(pixels.length);
        for (int i = WRITE_START; i < pixels.length; i++) {
            dos.writeInt(pixels[i]);
        }
    }

    /**
     * Never throws to the caller: a negative count, a truncated stream (EOFException) or any other
     * IOException yields an ErrorValue whose message is the decoded error text plus the exception
     * message.
     */
    public static AbstractValue readFrom(DataInputStream dis) {
        try {
            int size = dis.readInt();
            if (size < 0) {
                throw new IOException("Negative array size: " + size);
            }
            // Allocates at most 1024 slots up front instead of trusting size, so a huge count on a
            // short stream hits EOF before a full-size array is ever allocated.
            int[] pixels = new int[Math.min(size, 1024)];
            for (int i = READ_START; i < size; i++) {
                if (i == pixels.length) {
                    // Doubles the capacity but caps it at size, and the long multiplication keeps
                    // the doubling from overflowing. For size 3000 the array grows 1024 → 2048 →
                    // 3000, so the final length always equals size.
                    pixels = Arrays.copyOf(pixels, (int) Math.min(size, (long) pixels.length * 2));
                }
                pixels[i] = dis.readInt();
            }
            return new PixelGrid(pixels);
        } catch (IOException ex) {
            return new ErrorValue(errorSite(ERROR_KEY & ERROR_KEY_MASK, ERROR_SEED) + ex.getMessage());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal when identical, or when o is a PixelGrid with element-wise equal arrays. This
        // matches hashCode, which hashes the same array.
        return this == o || (o instanceof PixelGrid && Arrays.equals(((PixelGrid) o).pixels, this.pixels)) ? (EQUAL_RESULT & 1) != 0 : (UNEQUAL_RESULT & 1) != 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.pixels);
    }

    private static MethodHandle bootstrapHandle() {
        // A failed lookup is turned into a LinkageError and cached in slot 1, so every later call
        // rethrows that same error through get instead of retrying the lookup.
        Linkage cached = LINKAGE_CELLS.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(PixelGrid.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cached = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType in, Object out: the parameter shape of an invokedynamic
        // bootstrap method.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        // (int, long) → String, which must match the argument and result types the site methods
        // use with invokeExact exactly.
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Finds a static method of this class from a fixed name and a descriptor supplied by
     * StringDecoderG. It adapts that method to the requested type with asType and wraps it in a
     * MutableCallSite. Any failure becomes a RuntimeException whose message includes the requested
     * name and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(PixelGrid.class, new String(new byte[] {0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decodeString("", (byte) 6, 66), PixelGrid.class.getClassLoader())).asType(type);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.unscramble("", (byte) 6, 70) + name + StringDecoderNine.resolve("", (byte) 6, 69) + type.toString(), e);
        }
    }

    /**
     * On first use, links a call site through Linkage.site and caches it in slot 0; a link error
     * is cached instead and rethrown by get. The String cast is needed because invokeExact
     * requires the exact static type (int, long)String, and Linkage.pass rethrows whatever the
     * target throws without wrapping it.
     */
    private static String prefixSite(int key1, long key2) {
        Linkage cached = LINKAGE_CELLS.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as prefixSite, using slot 2.
     */
    private static String descriptionSite(int key1, long key2) {
        Linkage cached = LINKAGE_CELLS.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as prefixSite, using slot 3; used by readFrom when building an ErrorValue.
     */
    private static String errorSite(int key1, long key2) {
        Linkage cached = LINKAGE_CELLS.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as prefixSite, using slot 4.
     */
    private static String suffixSite(int key1, long key2) {
        Linkage cached = LINKAGE_CELLS.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Reads a count and skips count × 4 bytes, which is one block in write's layout, without
     * allocating an array. An IOException simply returns.
     */
    static void skipBlock(DataInputStream dis) {
        int numPixels;
        try {
            numPixels = dis.readInt();
            dis.skipBytes(numPixels * 4);
        } catch (IOException e) {
            return;
        }
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one string
    private static String a(int cacheIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long key passed in is XORed with two fixed values to form the working key.
        long actualKey = key ^ 0x31L ^ 0x4ae1681c84749064L;
        // Decryption happens only on the first request for an index; later requests return the
        // cached string.
        if (DECODED_STRINGS[cacheIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherF.decode("", (byte) 68, 65));
            }
            // The key bytes are the 8 bytes of actualKey, most significant first: byte i is
            // (actualKey << 8i) >>> 56. For example, 0x0102030405060708L gives 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key comes from a DESKeySpec over the 8 bytes
            // above.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted, read as UTF-8,
            // and cached.
            DECODED_STRINGS[cacheIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[cacheIndex])), StandardCharsets.UTF_8);
        }
        return DECODED_STRINGS[cacheIndex];
    }

    private static void initStrings6() {
        // Uses the same key derivation as method a, with the input key fixed as a literal.
        long actualKey = 4986862804947008324L ^ 0x4ae1681c84749064L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // len is 1, so the body runs only for i = 0, and case 0 fills indexes 0 to 3.
            for (int i = 0, len = 1; i < len; ++i) {
                switch (i) {
                    case 0:
                        ENCODED_STRINGS[0] = StringDecoderE.decodeString("", (byte) 86, 66);
                        ENCODED_STRINGS[1] = StringDecoderD.unscramble("", (byte) 86, 70);
                        ENCODED_STRINGS[2] = StringDecoder4.decode("", (byte) 86, 65);
                        ENCODED_STRINGS[3] = StringDecoderEight.decodeText("", (byte) 86, 68);
                        break;
                    case 1:
                        ENCODED_STRINGS[0] = StringDecoderD.decodeString("", (byte) 86, 66);
                        ENCODED_STRINGS[1] = StringDecoderB2.decodeText("", (byte) 86, 68);
                        ENCODED_STRINGS[2] = KeyStringDecoder.decodeText("", (byte) 86, 68);
                        ENCODED_STRINGS[3] = StringDecoderC.decode("", (byte) 86, 65);
                        break;
                    case 2:
                        ENCODED_STRINGS[0] = StringDecoderB2.unscramble("", (byte) 86, 70);
                        break;
                    case 4:
                        ENCODED_STRINGS[0] = StringDecoderI.resolve("", (byte) 86, 69);
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws t unchanged through an unchecked generic cast, so checked exceptions
            // escape without being wrapped or declared.
            throw rethrow(t);
        }
    }

    /**
     * Immutable record of one linking attempt: it holds either the linked value or the
     * LinkageError that the attempt produced.
     */
    private static final class Linkage {

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet installs the new Linkage only into an empty slot. Returning the slot's
            // current contents means a thread that loses the race adopts the winner's result and
            // drops its own.
            LINKAGE_CELLS.compareAndSet(slot, null, new Linkage(value, error));
            return LINKAGE_CELLS.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every access.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2]. Errors pass through unchanged, and any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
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

        /**
         * Requires a handle with at least two parameters, the first being a Lookup. It calls the
         * handle and passes the result through an identity handle of the class in args[2], which
         * casts the value to that type.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or otherwise IncompatibleClassChangeError. A cause
         * that is already a LinkageError is returned directly; otherwise the new error's cause is
         * ex's cause, or ex itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Throws t unchanged through an unchecked cast and never returns. The RuntimeException
         * return type lets callers write "throw pass(t)" so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
