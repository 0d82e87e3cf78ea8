/*
 * Holds a length-prefixed byte array tag. readTag reads a 4-byte big-endian length and then that
 * many bytes in growing chunks, writeTag writes the same layout back, and equals and hashCode
 * compare the array contents. The four text results (the read-error prefix, the describe prefix,
 * label and toText) are not literals: each goes through a lazily created call site whose target is
 * the private static a(int, long), which DES-decrypts one Base64 entry of encodedStrings and
 * caches it in decodedStrings. The static initializer must run first, since it sizes both tables
 * to four and fills encodedStrings through initTables, and Linkage caches each created handle or
 * linkage error in a shared five-slot array.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecoderJ2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecryptor8;
import com.prisarel.antibot.StringDecoderDelta;
import com.prisarel.antibot.StringDecoderA2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public class ByteArrayTag extends NbtTag {

    public static int zeroOffset;
    public static int notEqualFlags;
    public static int equalFlags;
    public static String[] decodedStrings;
    public static String[] encodedStrings;
    public static long labelMaskB;
    public static long summaryKey;
    public static int decodedSize;
    public static int flagsLong;
    public static int encodedSize;
    public static long labelMaskA;
    public static long seedLong;
    public static int describeSiteA;
    public static int labelSiteA;
    public static long errorSiteB;
    public static int typeIdValue;
    public static long describeSiteB;
    public static int summaryMaskB;
    public static int flagsShort;
    public static int summaryMaskA;
    public static int errorSiteA;
    /**
     * Backing array shared with callers: initStrings, toBytes and decodeBytes return this same
     * reference, so writes through any of them change the tag.
     */
    public final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean isFlagSet(int flag) {
        // With flagsLong = 1 and flagsShort = 0 from the static block, the result is true exactly
        // when the array length is at least flag; for a 5-byte array, flag 5 gives true and flag 6
        // gives false.
        return initStrings().length >= flag ? (flagsLong & 1) != 0 : (flagsShort & 1) != 0;
    }

    @Override
    public byte[] decodeBytes(byte[] xorKey) {
        // The xorKey argument is not used; the stored array is returned unchanged.
        return initStrings();
    }

    @Override
    public byte[] toBytes() {
        return initStrings();
    }

    public byte[] initStrings() {
        return data;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public int getTypeId() {
        // typeIdValue is Integer.reverse(0xE0000000), which is 7.
        return typeIdValue;
    }

    @Override
    public String toText() {
        // summaryMaskA & summaryMaskB is 3 & -1 = 3, so this reads table slot 3 through call-site
        // cell 4.
        return invokeSummary(summaryMaskA & summaryMaskB, summaryKey);
    }

    @Override
    public String describe() {
        // describeSiteA is 1; the decrypted prefix is followed by the array length in decimal.
        return invokeDescribe(describeSiteA, describeSiteB) + data.length;
    }

    @Override
    public void writeTag(DataOutputStream out) throws IOException {
        // Layout matches readTag: a 4-byte big-endian length from writeInt, then the raw bytes.
        out.writeInt(initStrings().length);
        out.write(initStrings());
    }

    @Override
    public boolean equals(Object o) {
        // Identity yields equalFlags (1, true); null, a non-ByteArrayTag or different contents
        // yields notEqualFlags (0, false); equal contents also yields true, which keeps this
        // consistent with hashCode since both use the array contents.
        return this != o && (!(o instanceof ByteArrayTag) || !Arrays.equals(((ByteArrayTag) o).data, data)) ? (notEqualFlags & 1) != 0 : (equalFlags & 1) != 0;
    }

    private static String invokeSummary(int p0, long p1) {
        // Cell 4 of Linkage.cells holds this site; the first stored result wins and later calls
        // reuse it, including a cached LinkageError that get() rethrows on every call.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // createSite runs the bootstrap handle with (lookup, name, expected type) and
                // rejects a result whose target type is not (int, long)String.
                linked = Linkage.keep(4, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long)String exactly, hence the
            // String cast and the primitive arguments.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    public static void initTables() {
        try {
            seedLong = 8371128770628108656L;
            // Key bytes come from seedLong XORed with a fixed mask; a() derives its key from its
            // own argument the same way after first XORing in 6.
            long key = seedLong ^ 0xe38362114645eb13L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyB = new byte[8];
            // Big-endian split: byte i is taken by shifting left 8*i and then right 56, so keyB[0]
            // is the top byte and keyB[7] the lowest.
            keyB[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyB[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyB)), new IvParameterSpec(new byte[8]));

            int k = 0;
            // The loop body runs once with k = 0, so the case 0 branch fills all four slots that
            // a() later decrypts by index.
            while (k < 1) {
                switch (k) {
                    case 0:
                        encodedStrings[0] = StringDecoderD.decode("", (byte)  73, 66);
                        encodedStrings[1] = StringDecoderN2.decode("", (byte)  73, 67);
                        encodedStrings[2] = StringDecoderD2.decode("", (byte)  73, 68);
                        encodedStrings[3] = StringDecoderJ2.decode("", (byte)  73, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderDelta.decode("", (byte)  73, 70);
                        encodedStrings[1] = ErrorMessages.decode("", (byte)  73, 69);
                        encodedStrings[2] = StringDecryptor8.decode("", (byte)  73, 66);
                        encodedStrings[3] = StringDecoderB.decode("", (byte)  73, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessages.unmask("", (byte)  73, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderN.decode("", (byte)  73, 70);
                        break;
                }
                ++k;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unwrapped, so initialization of the class fails.
            throw sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches one static handle of bootstrapType's shape, used as the bootstrap by all
        // four call-site methods; a reflective failure is stored as the matching LinkageError via
        // toError.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ByteArrayTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.toError(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    public String label() {
        // labelSiteA is 2, so this reads table slot 2; the long argument is the XOR of the two
        // masks.
        return invokeLabel(labelSiteA, labelMaskA ^ labelMaskB);
    }

    // Looked up by name "a" from bootstrap; decrypts and caches one table entry.
    private static String a(int index, long key) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        long stringKey;
        Cipher c;
        byte[] seed;
        SecretKeyFactory keyFactory;
        stringKey = key;
        stringKey ^= 6L;
        seed = new byte[0];
        // The key used is key ^ 6 ^ mask; two threads racing on an empty entry both decrypt the
        // same input and store the same string.
        stringKey = stringKey ^ 0xe38362114645eb13L;
        // null marks an entry not yet decrypted; index must lie in 0..3, since both tables have
        // length 4.
        if (decodedStrings[index] == null) {
            try {
                c = Cipher.getInstance(new String(seed, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(seed, StandardCharsets.UTF_8));
                // seed becomes the 8-byte key buffer only after both factories are obtained.
                seed = new byte[8];
            } catch (Exception ex) { throw new RuntimeException(StringDecryptor7.decode("", (byte) 112, 68));
            }
            // Same big-endian byte layout as in initTables.
            seed[0] = (byte) (stringKey >>> 56);
            for (int n = 1; n < 8; n++) {
                seed[n] = (byte) (stringKey << (n * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(seed)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8; decryption failures
            // propagate as the checked exceptions a() declares.
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static String invokeLabel(int p0, long p1) {
        // Cell 3 holds the label site; the pattern matches invokeSummary.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    public static NbtTag readTag(DataInputStream in) {
        try {
            int size = in.readInt();
            // A negative length is raised as an IOException so it reaches the same handler as a
            // truncated stream.
            if (size < 0) {
                throw new IOException("Negative byte array length: " + size);
            }
            byte[] data = readData(in, size);
            return new ByteArrayTag(data);
        } catch (IOException ex) {
            // Errors do not propagate: the caller gets an NbtCaptchaText holding the decrypted
            // prefix from table slot 0 followed by the exception message, for example an
            // EOFException midway through the bytes.
            return new NbtCaptchaText(invokeError(errorSiteA, errorSiteB) + ex.getMessage());
        }
    }

    private static byte[] readData(DataInputStream in, int size) throws IOException {
        // The first buffer is at most 8192 bytes and doubles only as bytes arrive, so a large
        // claimed length costs memory only as data is actually read. For size 20000, reads fill
        // 8192, then 16384, then 20000. A size of 0 gives an empty array and skips the loop.
        byte[] data = new byte[Math.min(size, 8192)];
        // zeroOffset is 0.
        int filled = zeroOffset;
        while (filled < size) {
            if (filled == data.length) {
                // Doubling in long arithmetic avoids int overflow before Math.min caps the length
                // at size.
                data = Arrays.copyOf(data, (int) Math.min(size, (long) data.length * 2));
            }
            in.readFully(data, filled, data.length - filled);
            // readFully either fills up to data.length or throws EOFException, so filled can jump
            // straight to the buffer end.
            filled = data.length;
        }
        return data;
    }

    public static void skipTag(DataInputStream in) {
        try {
            // Skips the stated length; skipBytes may skip fewer at end of stream, and any
            // IOException is dropped, leaving the stream wherever reading stopped.
            in.skipBytes(in.readInt());
        } catch (IOException ignored) {}
    }

    private static String invokeError(int p0, long p1) {
        // Cell 2 holds the error-prefix site used by readTag.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static String invokeDescribe(int p0, long p1) {
        // Cell 0 holds the describe site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves a static method of ByteArrayTag by name and descriptor, adapts it with asType to
     * the requested call-site type and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException carrying the requested name and type.
     */
    public static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type) {
        try {
            return new MutableCallSite(l.findStatic(
                    ByteArrayTag.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderJ.decode("", (byte) 45, 70), ByteArrayTag.class.getClassLoader())
            ).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderE.decode("", (byte) 45, 70) + name + StringDecoderA2.decode("", (byte) 45, 67) + type.toString(), ex);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        // Matches a(int, long) and the invokeExact calls; createSite compares each site's target
        // against this type.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without a throws clause; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    private static final class Linkage {

        /**
         * Five cells: 0 describe, 1 bootstrap handle, 2 error prefix, 3 label, 4 summary.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so racing threads all return the
            // same Linkage.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown again on every use rather than retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle source, Object... args) {
            try {
                Object site = source.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType passed in by each call-site method.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle source, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters, the first a Lookup; the
                // result is passed through an identity handle for the class in args[2], which
                // casts it to that type.
                if (source.type().parameterCount() < 2 || source.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(source.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toError(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // matching error, with IncompatibleClassChangeError as the default, and the original
            // cause is chained.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) mapped = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) mapped = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) mapped = new NoSuchFieldError(failure.getMessage());
            mapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return mapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }

    static {
        // Java masks int shift distances to 5 bits: zeroOffset and errorSiteA are 0, describeSiteA
        // is 128 >>> 7 = 1 with 128 << 25 overflowing to 0, and labelSiteA is 2 because 192 and
        // -192 both mask to 0.
        zeroOffset = 0 >>> 123 | 0 << -123;
        errorSiteA = (0 >>> 1 | 0 << -1) & ~0;
        errorSiteB = Long.reverse(7963184805332137006L);
        describeSiteA = (128 >>> 199 | 128 << -199) & ~0;
        describeSiteB = Long.reverse(7963184805332137006L);
        labelSiteA = (2 >>> 192 | 2 << ~192 + 1) & ~0;
        labelMaskA = Long.reverse(1045655777691055150L);
        labelMaskB = Long.reverse(6917529027641081856L);
        summaryMaskA = Integer.reverse(-1073741824);
        summaryMaskB = Integer.reverse(-1);
        summaryKey = Long.reverse(7963184805332137006L);
        typeIdValue = Integer.reverse(-536870912);
        // 8192 >>> 13 is 1 and 8192 << 19 overflows to 0, so flagsLong is 1; flagsShort and
        // notEqualFlags reverse to 0, and equalFlags to 1.
        flagsLong = 8192 >>> 13 | 8192 << -13;
        flagsShort = Integer.reverse(0);
        equalFlags = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlags = Integer.reverse(0);
        // The distances mask to 11 and 21, giving 4 | 0 = 4; encodedSize likewise gives 2^27 >>>
        // 25 = 4, so both tables hold four strings.
        decodedSize = 8192 >>> 43 | 8192 << -43;
        encodedSize = (134217728 >>> 185 | 134217728 << ~185 + 1) & ~0;
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        // Must follow the array allocation, since initTables writes into encodedStrings.
        initTables();
    }
}
