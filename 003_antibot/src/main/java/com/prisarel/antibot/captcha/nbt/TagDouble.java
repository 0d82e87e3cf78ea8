/*
 * Represents a tag holding one double that is read from and written to data streams as 8
 * big-endian bytes, with equality and hashing based on that value. Its display texts (name, type
 * name, suffix prefix and read-error prefix) come from a four-slot table of Base64 entries that
 * a(int, long) decrypts on first request and caches. The static block must size both tables before
 * initStrings fills the entries. Each text accessor goes through one of the textSite methods,
 * which link a call site through bootstrap on first use. The outcome of that linking, success or
 * LinkageError, is cached in Linkage.cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC3;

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

/**
 * Overrides MapCanvas accessors so that getValue, passDouble and zeroDouble all return the stored
 * value.
 */
public class TagDouble extends MapCanvas {

    private static int suffixIndex;
    private static String[] decodedStrings4;
    private static String[] encodedStrings6;
    private static long typeNameKey;
    private static int typeNameIndex;
    private static long nameKeyA;
    private static int hashShift;
    private static long suffixKeyA;
    private static long keySeed;
    private static long readErrorKeyB;
    /**
     * Integer.reverse(0) is 0, so the error path in read uses slot 0.
     */
    private static int readErrorIndex = Integer.reverse(0);
    private static int sizeF;
    /**
     * The key passed at each text site is the XOR of an A field and a B field, and each field is
     * built with Long.reverse, so the stored literal is the bit-reversed value.
     */
    private static long readErrorKeyA = Long.reverse(5547154762325437661L);
    private static int falseFlag;
    private static int sizeE;
    private static int nameIndex;
    private static int trueFlag;
    private static int typeId;
    /**
     * Final, so a tag never changes after construction and its hashCode stays stable.
     */
    public final double value;
    private static long suffixKeyB;
    private static long nameKeyB;

    static {
        {
            readErrorKeyB = Long.reverse(4899916394579099648L);
            // Reversing MIN_VALUE, which has only the top bit set, gives 1, so decodeSuffix reads
            // slot 1.
            suffixIndex = Integer.reverse(Integer.MIN_VALUE);
            suffixKeyA = Long.reverse(5547154762325437661L);
            suffixKeyB = Long.reverse(4899916394579099648L);
            // 67108864 is 2^26, and rotating it right by 25 gives 2, so getName reads slot 2.
            nameIndex = (67108864 >>> 25 | 67108864 << -25) & ~0;
            nameKeyA = Long.reverse(5547154762325437661L);
            nameKeyB = Long.reverse(4899916394579099648L);
            // Shift counts use only their low five bits: 237 & 31 = 13, and 24576 (0x6000) >>> 13
            // = 3, so typeName reads slot 3.
            typeNameIndex = (24576 >>> 237 | 24576 << -237) & ~0;
            typeNameKey = Long.reverse(647238367746338013L);
            // 48 rotated right by 3 gives 6, the id that getTypeId reports.
            typeId = (48 >>> 3 | 48 << -3) & ~0;
            // trueFlag is 1 and falseFlag is 0; equals turns their low bits into true and false.
            trueFlag = Integer.reverse(Integer.MIN_VALUE);
            falseFlag = (0 >>> 54 | 0 << -54) & ~0;
            // ~22 + 1 is -22, so this rotates 2^27 right by 22 and gives 32, the shift hashCode
            // uses.
            hashShift = (134217728 >>> 22 | 134217728 << ~22 + 1) & ~0;
            // 140 & 31 = 12, so 2^14 becomes 4; sizeF reverses 2^29 into 2^2 = 4. Both tables hold
            // four slots, and any index passed to a must be 0 to 3.
            sizeE = (16384 >>> 140 | 16384 << -140) & ~0;
            sizeF = Integer.reverse(536870912);
            decodedStrings4 = new String[sizeE];
            encodedStrings6 = new String[sizeF];
        }
        initStrings();
    }

    public String getName() {
        return textSite0(nameIndex, nameKeyA ^ nameKeyB);
    }

    @Override
    public String decodeSuffix() {
        // Appends the double's default string form after the slot 1 text; a value of 1.5 appends
        // "1.5".
        return (textSite1(suffixIndex, suffixKeyA ^ suffixKeyB) + getValue());
    }

    /**
     * Consumes exactly 8 bytes. On any IOException, including EOF when fewer than 8 bytes remain,
     * it returns an EncryptedStrings holding the slot 0 text plus the exception message instead of
     * throwing, so callers must check the returned type to detect failure.
     */
    public static MapCanvas read(DataInputStream stream) {
        try {
            return new TagDouble(stream.readDouble());
        } catch (IOException e) {
            return new EncryptedStrings((textSite2(readErrorIndex, readErrorKeyA ^ readErrorKeyB)) + e.getMessage());
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void initStrings() {
        try {
            keySeed = -4957230346286473422L;
            long key = keySeed ^ 0x490619411f4fe2f9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: byte 0 is the top 8 bits, and each later byte i is shifted
            // up to the top and then down by 56.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an 8-byte zero IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, only case 0 runs, filling all four slots of encodedStrings6.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings6[0] = StringDecoderB4.decode("", (byte) 77, 67);
                        encodedStrings6[1] = StringDecoderA.decode("", (byte) 77, 65);
                        encodedStrings6[2] = ConfigTextLookup.decode("", (byte) 77, 69);
                        encodedStrings6[3] = StringDecoderC2.decodeEntry("", (byte) 77, 70);
                        break;
                    case 1:
                        encodedStrings6[0] = StringDecoderC3.decode("", (byte) 77, 70);
                        encodedStrings6[1] = StringDecoder1.decode("", (byte) 77, 68);
                        encodedStrings6[2] = StringDecoderD.decode("", (byte) 77, 65);
                        encodedStrings6[3] = StringDecoderB2.decode("", (byte) 77, 65);
                        break;
                    case 2:
                        encodedStrings6[0] = StringDecoder7.decode("", (byte) 77, 70);
                        break;
                    case 4:
                        encodedStrings6[0] = StringDecoder8.decode("", (byte) 77, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static initializer unchanged, which fails
            // class initialization.
            throw rethrow(thrown);
        }
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToRawLongBits(this.value);
        // XORs the high 32 bits into the low 32 before narrowing; because raw bits are used, NaNs
        // with different bit patterns can hash differently.
        return (int) (bits >> hashShift ^ bits);
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String typeName() {
        // Reads slot 3 through call site 4, passing typeNameKey directly rather than an XOR of two
        // fields.
        return textSite3(typeNameIndex, typeNameKey);
    }

    @Override
    public boolean equals(Object other) {
        // True when other is this same instance, or is a TagDouble whose value is == to this one;
        // null fails instanceof and gives false. Primitive == makes a NaN tag unequal to every
        // other instance, even another NaN tag.
        return this != other && (!(other instanceof TagDouble) || ((TagDouble) other).value != this.value)
                ? (falseFlag & 1) != 0
                : (trueFlag & 1) != 0;
    }

    // Links a call site to the string decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            // Resolves a static method of this class and adapts it with asType to the type the
            // call site requests.
            callSite = new MutableCallSite(lookup.findStatic(TagDouble.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB3.decode("", (byte) 7, 70), TagDouble.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure, with the site name and type added to the message.
            throw new RuntimeException(StringDecoderC2.decode("", (byte) 7, 68) + name + ExceptionMessageDecoder.decode("", (byte) 7, 65) + type.toString(), e);
        }
        return callSite;
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        // Writes the same 8-byte layout that read consumes.
        stream.writeDouble(this.getValue());
    }

    @Override
    public double passDouble(double ignored) {
        return this.getValue();
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 0x22 and the same constant initStrings uses, so each caller
        // must pass the key that matches its slot.
        long mixedKey = key ^ 0x22L ^ 0x490619411f4fe2f9L;
        // Decrypts only on the first request for a slot. The check and store are unsynchronized,
        // so racing threads may each decrypt, but they store equal strings.
        if (TagDouble.decodedStrings4[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 77, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, then reads the plaintext as UTF-8.
            TagDouble.decodedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings6[index])), StandardCharsets.UTF_8);
        }
        return TagDouble.decodedStrings4[index];
    }

    public TagDouble(double value) {
        this.value = value;
    }

    @Override
    public double zeroDouble() {
        return this.getValue();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased generic cast lets any Throwable escape without a throws clause, and the
        // return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String textSite0(int index, long key) {
        // Cell 0 caches this site. A cached LinkageError makes every later call rethrow it without
        // relinking.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                cached = Linkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs an exact (int, long)String target, which Linkage.site has already
            // checked against textType.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            // Rethrows whatever the target threw unchanged.
            throw Linkage.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by all four text sites, so the bootstrap method is looked up only once.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(TagDouble.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // Converts reflective failures into a LinkageError so they can be cached like
                // linkage errors.
                cached = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                cached = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType)Object shape matches bootstrap.
        Class[] shape = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, shape);
    }

    private static MethodType textType() {
        Class[] shape = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, shape);
    }

    /**
     * Same lazy linking as textSite0, using cell 2, for the suffix text.
     */
    private static String textSite1(int index, long key) {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                cached = Linkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Same pattern as textSite0, using cell 3, for read's error text.
     */
    private static String textSite2(int index, long key) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                cached = Linkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Same pattern as textSite0, using cell 4, for the type name.
     */
    private static String textSite3(int index, long key) {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                cached = Linkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold the text call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage(Object linked, LinkageError err) {
            this.value = linked;
            this.error = err;
        }

        static Linkage keep(int site, Object linked, LinkageError err) {
            // compareAndSet stores only into an empty cell, and the read-back returns the winner,
            // so racing threads all end up using the same Linkage.
            cells.compareAndSet(site, null, new Linkage(linked, err));
            return cells.get(site);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                // args arrive as lookup, name, type, so args[2] is the requested MethodType.
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                int type = boot.type().parameterCount();
                // Accepts only a bootstrap taking at least two parameters with a Lookup first.
                // args[2] is taken as the result Class, and the identity handle casts the
                // bootstrap result to it.
                if (type >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class[] types = new Class[]{(Class) args[2]};
                    return MethodHandles.identity(types[0]).invoke(boot.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // Reuses a cause that is already a LinkageError.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError and switches to the matching access,
                // method or field error. The cause becomes the original cause, or the exception
                // itself when it has none.
                LinkageError translated = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    translated = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    translated = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    translated = new NoSuchFieldError(err.getMessage());
                }

                translated.initCause(err.getCause() == null ? err : err.getCause());
                return translated;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            // Throws err unchecked, as rethrow does, so callers can write throw pass(ex).
            throw (T) err;
        }
    }
}
