/*
 * Holds an NBT long-array tag for the captcha code. It wraps a long[] and writes it as a 4-byte
 * length followed by every element; read rebuilds it the same way, growing its buffer in steps.
 * Text for the prefix, suffix, description and read-error messages comes from call sites that the
 * nested Linkage class links once and caches. Each site resolves through a bootstrap to the static
 * method a, which decrypts an entry of encodedStrings on first use and caches it. The static
 * initializers must run first: they fill the string table and set the code and permit pair that
 * each site is called with.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderP;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderEight;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderNine;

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

public class LongArrayData extends NbtTag {

    /**
     * The array is stored exactly as passed to the constructor and is returned as-is by asArray,
     * valuesOf and getValues, so any change a caller makes to it also changes this tag's equality
     * and hash.
     */
    public final long[] values;

    public LongArrayData(long[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object o) {
        // Compares contents, not references, so two tags built from different arrays with the same
        // longs are equal; this matches hashCode, which also hashes contents.
        return this == o || o instanceof LongArrayData && Arrays.equals(((LongArrayData) o).values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values);
    }

    @Override
    public long[] valuesOf(long[] defaultValue) {
        return values;
    }

    @Override
    public long[] asArray() {
        return values;
    }

    public long[] getValues() {
        return values;
    }

    @Override
    public String getSuffix() {
        // Appends the element count to the site's text, so a three-element tag yields that text
        // followed by "3".
        return suffixSite(suffixCode, suffixPermits) + values.length;
    }

    private static int suffixCode;
    private static long suffixPermits;
    static {
        suffixCode = 1;
        // The suffix, prefix and error sites get their permit values from the same expression, so
        // all three hold equal values; describe uses a different expression.
        suffixPermits = Long.reverse(3007018266461348508L) ^ Long.reverse(-5764607523034234880L);
    }

    @Override
    public String getPrefix() {
        return prefixSite(prefixCode, prefixPermits);
    }

    private static int prefixCode;
    private static long prefixPermits;
    static {
        prefixCode = 2;
        prefixPermits = Long.reverse(3007018266461348508L) ^ Long.reverse(-5764607523034234880L);
    }

    @Override
    public int getType() {
        return type;
    }

    private static int type;
    static {
        // 12 is the type id that the NBT format gives to a long-array tag.
        type = 12;
    }

    public String describe() {
        return describeSite(describeCode, describePermits);
    }

    private static int describeCode;
    private static long describePermits;
    static {
        describeCode = 3;
        describePermits = Long.reverse(-7369275275000274276L);
    }

    @Override
    public boolean hasIndex(int index) {
        // Selects the low bit of inRange (1, true) when index is at most the length, else the low
        // bit of outRange (0, false); for length 3, index 3 gives true and index 4 gives false.
        return values.length >= index ? (inRange & 1) != 0 : (outRange & 1) != 0;
    }

    private static int outRange;
    static {
        outRange = 0;
    }

    private static int inRange;
    static {
        inRange = 1;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // DataOutputStream writes big-endian values, so a three-element tag takes 4 bytes for the
        // length plus 24 bytes for the longs, 28 in all.
        stream.writeInt(this.values.length);

        // first is 0, so the loop covers every element in order.
        for (int i = first; i < this.values.length; i++) {
            stream.writeLong(this.values[i]);
        }
    }

    private static int first;
    static {
        first = 0;
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            int i = stream.readInt();
            // A negative declared length is rejected before any allocation and ends in the error
            // message below.
            if (i < 0) {
                throw new IOException("Negative long array length: " + i);
            }
            // Capacity starts at no more than 1024, so a huge declared length only costs memory as
            // data actually arrives.
            long[] longs = new long[Math.min(i, 1024)];

            for (int i2 = second; i2 < i; i2++) {
                if (i2 == longs.length) {
                    // Doubles capacity but never past the declared length, using long math so the
                    // doubling cannot overflow int; for a length of 3000 the array goes 1024,
                    // 2048, then 3000.
                    longs = Arrays.copyOf(longs, (int) Math.min((long) i, longs.length * 2L));
                }
                longs[i2] = stream.readLong();
            }

            // The last growth is clamped to the declared length, and lengths up to 1024 are
            // allocated exactly, so the result always has exactly that many elements.
            return new LongArrayData(longs);
        } catch (IOException e) {
            // Any IOException, including a stream that ends partway through, is not rethrown but
            // turned into a CaptchaMessage tag, so callers must check which tag type they got
            // back.
            return new CaptchaMessage(errorSite(errorCode, errorPermits) + e.getMessage());
        }
    }

    private static int errorCode;
    private static long errorPermits;
    static {
        errorCode = 0;
        errorPermits = Long.reverse(3007018266461348508L) ^ Long.reverse(-5764607523034234880L);
    }

    private static int second;
    static {
        second = 0;
    }

    static void skip(DataInputStream stream) {
        try {
            // third is 8, the byte width of one long, so this skips the count times 8 bytes.
            // skipBytes may skip fewer bytes, and IOExceptions are ignored.
            stream.skipBytes(stream.readInt() * third);
        } catch (IOException e) {
        }
    }

    private static int third;
    static {
        third = 8;
    }

    // Links the dynamic string call sites to the decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps the resolved static method in a MutableCallSite adapted to the requested type; any
        // failure becomes a RuntimeException that carries the site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(LongArrayData.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderP.decodeF("", (byte) 102, 70),
                            LongArrayData.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderEight.decodeD("", (byte) 102, 68) + name
                    + StringDecoderNine.decodeB("", (byte) 102, 66) + type.toString(), e);
        }
    }

    /**
     * The two XOR steps turn the key passed by the site into the working key. Index n must lie in
     * 0..3, the size of both tables; each string is decrypted only once and then served from
     * decodedStrings.
     */
    private static String a(int n, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0xdL;
        key ^= 0x58631bdfcff5e51fL;
        if (decodedStrings[n] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC2.decodeB("", (byte) 91, 66));
            }
            byte[] keyBytes = new byte[8];

            // Splits the key into bytes, most significant first: key 0x0102030405060708 gives
            // bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            // The IV is eight zero bytes, so only the key differs from one call to the next.
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(
                    c.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8
            );
        }

        return decodedStrings[n];
    }

    private static long key;

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Both tables have four slots, so each slot in encodedStrings has a matching cache slot.
     */
    private static final int STRING_COUNT = 4;
    private static final int STRING_COUNT2 = 4;
    static {
        decodedStrings = new String[STRING_COUNT2];
        encodedStrings = new String[STRING_COUNT];
        // loadStrings needs both arrays to exist already, so this call must stay after the two
        // allocations.
        loadStrings();
    }

    private static void loadStrings() {
        try {
            key = 4126512968303697300L;
            // This local shadows the static key field and holds the field's value XORed with the
            // same mask that a uses.
            long key = LongArrayData.key ^ 0x58631bdfcff5e51fL;

            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With n fixed at 1 the loop body runs once, with i equal to 0, so all four table
            // entries come from the first case.
            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = KeyStrings.decodeA("", (byte) 31, 65);
                        encodedStrings[1] = ErrorStrings.decodeE("", (byte) 31, 69);
                        encodedStrings[2] = StringDecoderB2.decodeB("", (byte) 31, 66);
                        encodedStrings[3] = StringDecoderF.decodeE("", (byte) 31, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderB.decodeE("", (byte) 31, 69);
                        encodedStrings[1] = StringDecoderF.decodeB("", (byte) 31, 66);
                        encodedStrings[2] = StringDecoderK.decodeB("", (byte) 31, 66);
                        encodedStrings[3] = StringDecoderC.decodeA("", (byte) 31, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC2.decodeC("", (byte) 31, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderI.decodeA("", (byte) 31, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes the static initializer, where the JVM reports it as
            // ExceptionInInitializerError and the class cannot be used.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked generic cast lets a checked Throwable be thrown without being declared; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String suffixSite(int code, long permits) {
        // Cell 0 belongs to the suffix site. The first call links it, later calls reuse it, and a
        // linkage error is cached and thrown again on every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) returning String, which
            // Linkage.site checks at link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, permits);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all four sites share, so the lookup happens at
        // most once when it succeeds.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(LongArrayData.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to the matching LinkageError so they can be
                // cached like other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String describeSite(int code, long permits) {
        // Cell 2 belongs to the describe site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, permits);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String prefixSite(int code, long permits) {
        // Cell 3 belongs to the prefix site.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, permits);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String errorSite(int code, long permits) {
        // Cell 4 belongs to the read-error site; cells 0 to 4 match the five slots of
        // Linkage.cells.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, permits);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links the dynamic call sites once and caches the result or the linkage error.
    private static final class Linkage {
        /**
         * One slot per cached item: four call sites plus the shared bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first linkage stored in a cell is kept; a thread that loses the race drops
            // its own and returns the stored one, so every caller sees the same value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on each access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType asked for by the caller; the site's target must
                // match it exactly or linking fails.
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
                // The bootstrap must take a Lookup first and at least two parameters; its result
                // is then passed through an identity handle for the class in arguments[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is. Otherwise the checks run in order,
            // and a NoSuchMethodException or NoSuchFieldException replaces the default
            // IncompatibleClassChangeError with the matching error.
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
            // The new error's cause is the underlying cause when one exists, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked cast as rethrow, so a Throwable from invokeExact leaves the site
         * method unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
