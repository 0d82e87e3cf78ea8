/*
 * Represents a tag that holds an int array, read from and written to a binary stream as an int
 * length followed by that many ints. read builds the array in growing chunks, and any IOException
 * is turned into an error tag instead of being thrown. The type name, label, value text and
 * read-error prefix are encrypted strings. Each one is fetched through a lazily linked call site:
 * textSiteN gets the bootstrap handle, bootstrap binds the static decrypting method, and that
 * method decrypts a Base64 entry from encoded and caches it in decoded. Linkage keeps each linked
 * result or failure in a shared slot, so every site is linked at most once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoder04;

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

public class PixelGrid extends NbtTag {
    private static long readErrorMask;
    private static int withinResult;
    private static String[] encoded;
    private static long labelMask;
    private static long valueTextMask;
    private static long readErrorKey;
    private static int unequalResult;
    /**
     * Exposed directly: createIntArray, asIntArray and getPixels all return this same array, so a
     * caller's writes through any of them change this tag.
     */
    public final int[] pixels;
    private static int encodedCount;
    private static int typeNameIndexMask;
    private static String[] decoded;
    private static int readStart = (0 >>> 205 | 0 << -205) & ~0;
    private static int tagType;
    private static long typeNameKey;
    private static int intSize;
    private static long valueTextKey;
    private static int decodedCount;
    private static int valueTextIndex;
    private static long keySeed;
    private static long labelKey;
    private static int readErrorIndex = 0 >>> 239 | 0 << ~239 + 1;
    private static int outsideResult;
    private static int typeNameIndex;
    private static int writeStart;
    private static int labelIndex;
    private static int equalResult;

    static {
        // The key and mask fields below are combined with XOR or AND at their call sites, and each
        // pair selects one entry of the decoded table.
        readErrorKey = Long.reverse(-7098985570348720083L);
        readErrorMask = Long.reverse(576460752303423488L);
        writeStart = 0 >>> 0 | 0 << ~0 + 1;
        intSize = Integer.reverse(536870912);
        valueTextIndex = 2 >>> 129 | 2 << ~129 + 1;
        valueTextKey = Long.reverse(-7098985570348720083L);
        valueTextMask = Long.reverse(576460752303423488L);
        typeNameIndex = Integer.reverse(1073741824);
        typeNameIndexMask = (-1 >>> 223 | -1 << ~223 + 1) & ~0;
        typeNameKey = Long.reverse(-7675446322652143571L);
        labelIndex = Integer.reverse(-1073741824);
        labelKey = Long.reverse(-7098985570348720083L);
        labelMask = Long.reverse(576460752303423488L);
        tagType = Integer.reverse(-805306368);
        withinResult = Integer.reverse(Integer.MIN_VALUE);
        outsideResult = Integer.reverse(0);
        equalResult = 268435456 >>> 156 | 268435456 << -156;
        unequalResult = Integer.reverse(0);
        decodedCount = (268435456 >>> 250 | 268435456 << -250) & ~0;
        encodedCount = (256 >>> 102 | 256 << -102) & ~0;
        // Both tables must be allocated before loadEncodedStrings runs, because it writes into
        // encoded and a reads decoded by index.
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadEncodedStrings();
    }

    public PixelGrid(int[] pixels) {
        this.pixels = pixels;
    }

    @Override
    public int typeId() {
        return tagType;
    }

    @Override
    public int[] createIntArray() {
        return pixels;
    }

    @Override
    public int[] asIntArray(int[] fallback) {
        return pixels;
    }

    @Override
    public String getTypeName() {
        // Resolves through call-site slot 0 the first time and reuses the linked site afterwards.
        return textSite0(typeNameIndex & typeNameIndexMask, typeNameKey);
    }

    public String getLabel() {
        // Uses its own call-site slot 2, so linking the label never affects the type-name site.
        return textSite1(labelIndex, labelKey ^ labelMask);
    }

    public int[] getPixels() {
        return pixels;
    }

    public static NbtTag read(DataInputStream in) {
        try {
            // The length prefix comes first, so a stream that ends here fails before any array is
            // allocated.
            int size = in.readInt();
            // The IOException thrown here is caught below, so a negative length produces an error
            // tag rather than an exception.
            if (size < 0) {
                throw new IOException("Negative array length: " + size);
            }
            // Starts with at most 1024 slots so that a huge claimed length does not allocate
            // memory before the ints are actually read.
            int[] pixels = new int[Math.min(size, 1024)];
            for (int i = readStart; i < size; i++) {
                if (i >= pixels.length) {
                    // Grows to double the current length, capped at size, with long arithmetic so
                    // that doubling cannot overflow. Example with size 3000: the array starts at
                    // 1024, becomes min(3000, max(1025, 2048)) = 2048 at i = 1024, then min(3000,
                    // max(2049, 4096)) = 3000 at i = 2048.
                    pixels = Arrays.copyOf(pixels, (int) Math.min(size, Math.max((long) i + 1, (long) pixels.length * 2)));
                }
                // If the stream ends early, readInt throws EOFException, which is handled by the
                // same catch as a bad length.
                pixels[i] = in.readInt();
            }
            return new PixelGrid(pixels);
        } catch (IOException e) {
            // Returns a tag of another type that carries the decrypted prefix plus the exception
            // message, so callers must check the type of the result instead of catching.
            return new StringDecryptor2(textSite2(readErrorIndex, readErrorKey ^ readErrorMask) + e.getMessage());
        }
    }

    // Skips a serialized grid: a length prefix followed by that many ints
    static void skip(DataInputStream in) {
        try {
            // The length is multiplied by the per-int byte width. skipBytes may skip fewer bytes
            // at end of stream, and a read failure is silently ignored.
            in.skipBytes(in.readInt() * intSize);
        } catch (IOException e) {}
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the same layout that read expects: the length, then each int in order, big-endian
        // as DataOutputStream writes them.
        out.writeInt(pixels.length);
        for (int i = writeStart; i < pixels.length; i++) {
            out.writeInt(pixels[i]);
        }
    }

    @Override
    public boolean equals(Object object) {
        // The condition is true only when the other object is a different object and is either not
        // a PixelGrid or has different contents; that case takes the low bit of unequalResult. The
        // same object, or a PixelGrid with equal contents, takes the low bit of equalResult.
        return this != object && (!(object instanceof PixelGrid)
                || !Arrays.equals(((PixelGrid) object).pixels, pixels)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Content-based, which matches the Arrays.equals comparison in equals.
        return Arrays.hashCode(pixels);
    }

    @Override
    public String getValueText() {
        // Appends the array length to the decrypted text, for example the prefix followed by 3 for
        // a three-int grid.
        return textSite3(valueTextIndex, valueTextKey ^ valueTextMask) + pixels.length;
    }

    @Override
    public boolean isWithin(int depth) {
        // Takes the low bit of withinResult when the length is at least depth, otherwise the low
        // bit of outsideResult.
        return pixels.length >= depth ? (withinResult & 1) != 0 : (outsideResult & 1) != 0;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void loadEncodedStrings() {
        try {
            PixelGrid.keySeed = -5474761164423766343L;
            // The seed is XORed with a fixed constant to produce the 64-bit key that becomes the 8
            // key bytes.
            long key = PixelGrid.keySeed ^ 0x5b974a1fd43c7310L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                // Takes byte j of the key, most significant first: shifting left by 8*j and then
                // right by 56 leaves bits 63-8j down to 56-8j.
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // rounds is 1, so only case 0 executes, and it fills the first four encoded entries.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encoded[0] = StringDecoderC.decode("",
                                (byte) 104, 65);
                        encoded[1] = StringDecoderE2.decode("",
                                (byte) 104, 67);
                        encoded[2] = StringDecoderC4.decode("",
                                (byte) 104, 70);
                        encoded[3] = ErrorStrings.decode("",
                                (byte) 104, 65);
                        break;
                    case 1:
                        encoded[0] = StringDecoder04.decode("",
                                (byte) 104, 68);
                        encoded[1] = StringDecoderC.decodeAlternate("",
                                (byte) 104, 69);
                        encoded[2] = StringDecoder1.decode("",
                                (byte) 104, 70);
                        encoded[3] = StringDecoderK.decode("",
                                (byte) 104, 66);
                        break;
                    case 2:
                        encoded[0] = StringDecoder152.decode("",
                                (byte) 104, 66);
                        break;
                    case 4:
                        encoded[0] = StringDecoder15.decode("",
                                (byte) 104, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, even a checked one, so class initialization fails
            // with the original error.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; found by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so the same encoded entry can only be
        // decrypted with the matching index/key pair given at the call site.
        long derived = key ^ 0x10L ^ 0x5b974a1fd43c7310L;
        // The result is cached per index, so each entry is decrypted once when calls happen one at
        // a time. Nothing locks this check, so two threads may both decrypt the same entry.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decode("",
                        (byte) 53, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derived >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (derived << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The encoded entry is Base64-decoded, decrypted, and then read as UTF-8 text.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])),
                    StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by the name built from the byte array and a
            // descriptor, adapts it to the requested call type, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(PixelGrid.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder26.decode("",
                    (byte) 19, 68), PixelGrid.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Reports the requested name and type, and keeps the original exception as the cause.
            throw new RuntimeException(StringDecoderG.decode("",
                    (byte) 19, 70) + name + StringDecoder11.decode("", (byte) 19, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Because T is inferred as an unchecked type, the compiler lets a checked Throwable escape
     * without a throws clause. The return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches one linked result or one linkage failure per slot: slot 1 holds the bootstrap handle,
     * and slots 0, 2, 3 and 4 hold the text call sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race, the first result
            // wins and every caller gets that stored value.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown again on every use, so one failed link attempt is never
            // retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. The site is rejected unless its target has
                // exactly that type, which is what invokeExact in the textSite methods needs.
                if (!((CallSite) out).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return out;
            } catch (Error error) {
                // Errors pass through untouched, and any other Throwable is wrapped as a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A constant bootstrap must take at least two parameters, with a Lookup first;
                // otherwise it is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object out = bootstrap.invokeWithArguments(args);
                // Passing the result through an identity handle for the class in args[2] checks
                // and casts it to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(out);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // An existing LinkageError cause is returned as is. Otherwise the exception is mapped
            // to the matching error type, with IncompatibleClassChangeError as the default.
            if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // Keeps the underlying cause if there is one, or else the reflective exception itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodType textType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by all four text sites, so the bootstrap method is looked up only once.
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PixelGrid.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                // Lookup failures are converted to a LinkageError and cached like a success.
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    private static String textSite0(int p0, long p1) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                // Links on first use: the bootstrap handle is called with a fresh Lookup, an empty
                // name and the (int, long) to String type, and site checks the result.
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        textType()), null);
            } catch (LinkageError error) {
                // A linking failure is cached in slot 0, so every later call throws the same
                // error.
                link = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) to String exactly, which is why the
            // result is cast to String and the arguments are primitives.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable throwable) {
            // Passes on whatever the target throws, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(throwable);
        }
    }

    private static String textSite1(int p0, long p1) {
        // Same steps as textSite0, but cached in slot 2.
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        textType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String textSite2(int p0, long p1) {
        // Same steps as textSite0, but cached in slot 3; used only for the read-error prefix.
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        textType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String textSite3(int p0, long p1) {
        // Same steps as textSite0, but cached in slot 4; used for the value text.
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        textType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

}
