/*
 * Holds an array of 64-bit values as a payload of kind 12, read from and written to a stream as an
 * int count followed by that many longs, big-endian as DataInput and DataOutput define. Its
 * text-returning members get their strings through lazily linked call sites: each decodeString
 * method links a MutableCallSite through bootstrap, whose target rebuilds an 8-byte key from a
 * long and decrypts one Base64 entry of encodedStrings, caching the result in decodedCache. The
 * static initializer must size both arrays before loadEncodedStrings fills them, and CallSiteCache
 * keeps the first handle or linkage error per slot so every later call reuses it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.StringDecoderE2;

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

public class LongArrayBlob extends MapColorPalette {

    /**
     * Base64 inputs indexed 0 to 3, filled by loadEncodedStrings during class initialization.
     */
    private static String[] encodedStrings;

    /**
     * Per-index decrypted results; a non-null entry is returned without decrypting again.
     */
    private static String[] decodedCache;

    private static long seedKey;

    /**
     * The array is shared: newLongArray, normalizeLongArray and getRawValues return this same
     * reference, so a caller's writes change this object.
     */
    public final long[] values;

    /**
     * Stores the given array as is, with no copy or null check; a null array would fail later in
     * getValue, write or hasElement.
     */
    public LongArrayBlob(long[] values) {
        this.values = values;
    }

    /**
     * Reads the count and skips count * 8 bytes, one long each, so a count of 3 skips 24 bytes; an
     * IOException is swallowed, leaving the stream wherever reading stopped.
     */
    static void skipArray(DataInputStream dataInputStream) {
        try {
            dataInputStream.skipBytes(dataInputStream.readInt() * 8);
        } catch (IOException ignored) {
        }
    }

    /**
     * With combined set to 1 the loop runs once, so only the case 0 assignments take effect. Any
     * throwable is rethrown unchecked through sneakyThrow, which surfaces as a failure of class
     * initialization.
     */
    private static void loadEncodedStrings() {
        try {
            seedKey = 4871059770496149944L;

            long k = seedKey ^ 0xe6fa61e51f10728fL;
            Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits k into eight bytes, most significant first: shifting left by 8*i and then
            // unsigned right by 56 isolates byte i, so k = 0x0102030405060708 gives bytes 01
            // through 08.
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << 8 * i >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int combined = 1;
            for (int i = 0; i < combined; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderF3.F("",
                                (byte) 0x39, 70);
                        encodedStrings[1] = DescriptorTextDecoder.F("",
                                (byte) 0x39, 70);
                        encodedStrings[2] = StringDecoderC5.A("", (byte) 0x39, 65);
                        encodedStrings[3] = StringDecoderF2.C("",
                                (byte) 0x39, 67);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorTextDecoder.B("",
                                (byte) 0x39, 66);
                        encodedStrings[1] = StringDecoderF2.C("", (byte) 0x39, 67);
                        encodedStrings[2] = StringDecoder13.B("", (byte) 0x39, 66);
                        encodedStrings[3] = StringDecoderE2.F("",
                                (byte) 0x39, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecryptorF.A("", (byte) 0x39, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC5.F("", (byte) 0x39, 70);
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to the inferred type variable lets a checked exception leave without being
     * declared; the method never returns, and the RuntimeException return type lets callers write
     * throw in front of it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    // Looked up by name from bootstrap(); decrypts and caches one of the encoded strings.
    private static String a(int index, long cipherKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed passed through the call site arrives here as index, so decodeString0(2, ...)
        // reads entry 2; the key mixes cipherKey with two constants.
        long k = cipherKey ^ 0x37L ^ 0xe6fa61e51f10728fL;
        // The cache is checked before any key use, so once an index is decrypted the key argument
        // no longer affects the result.
        if (decodedCache[index] != null) {
            return decodedCache[index];
        }

        Cipher des;
        SecretKeyFactory secretKeyFactory;
        try {
            des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure to obtain the cipher objects is turned into an unchecked RuntimeException.
            throw new RuntimeException(StringDecoderE2.A("",
                    (byte) 0x6c, 65));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (k >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (k << 8 * i >>> 56);
        }
        des.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        // Base64-decodes the entry, decrypts it with a zero IV and reads the bytes as UTF-8; an
        // index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return decodedCache[index] = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8);
    }

    // Each decodeString method links its own call site once and then decrypts through it.
    private static String decodeString1(int seed, long key) {
        // Uses slot 2 of the cache; slots 0, 2, 3 and 4 belong to decodeString0 to decodeString3,
        // and slot 1 holds the bootstrap handle.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                // createSite calls bootstrap with this class's lookup and the (int, long) to
                // String type, and accepts only a CallSite whose target has exactly that type.
                Object resolved = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                // keep stores only into an empty slot, so threads racing here all end up with the
                // same linked site.
                linked = CallSiteCache.keep(2, resolved, null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // without retrying.
                linked = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            // invokeExact needs exact static types, hence the int and long arguments and the
            // String cast matching stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            // passThrough rethrows anything, checked or not, without wrapping.
            throw CallSiteCache.passThrough(e);
        }
    }

    /**
     * Same steps as decodeString1, with its own cache slot 0.
     */
    private static String decodeString0(int seed, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                Object resolved = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                linked = CallSiteCache.keep(0, resolved, null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    /**
     * Same steps as decodeString1, with its own cache slot 3.
     */
    private static String decodeString2(int seed, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                Object resolved = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                linked = CallSiteCache.keep(3, resolved, null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    /**
     * Same steps as decodeString1, with its own cache slot 4.
     */
    private static String decodeString3(int seed, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                Object resolved = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                linked = CallSiteCache.keep(4, resolved, null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    @Override
    public int typeId() {
        return 12;
    }

    @Override
    public String getTypeName() {
        // Seed 2 selects encodedStrings[2]; the key is a bit-reversed constant.
        return decodeString0(2, Long.reverse(-1038510560785819198L));
    }

    @Override
    public String getValue() {
        // The index 1 string followed by the element count, so three values yield that string plus
        // "3".
        return decodeString1(1, Long.reverse(2132023576883009986L) ^ Long.reverse(-1441151880758558720L))
                + this.values.length;
    }

    @Override
    public long[] newLongArray() {
        return this.values;
    }

    @Override
    public long[] normalizeLongArray(long[] fallback) {
        // The fallback is ignored because a stored array always exists.
        return this.values;
    }

    @Override
    public boolean hasElement(int index) {
        return this.values.length >= index;
    }

    @Override
    public boolean equals(Object obj) {
        // Content equality through Arrays.equals, consistent with hashCode below.
        return this == obj || (obj instanceof LongArrayBlob && Arrays.equals(((LongArrayBlob) obj).values, this.values));
    }

    /**
     * Any IOException, including a negative count or an early end of stream, returns a
     * CaptchaMessage made of the index 0 string and the exception message instead of throwing.
     */
    public static MapColorPalette readFrom(DataInputStream dataInputStream) {
        try {
            int size = dataInputStream.readInt();
            if (size < 0) {
                throw new IOException("Negative array length: " + size);
            }
            // The array starts at min(size, 4096) and grows only as longs actually arrive, so a
            // huge claimed count on a short stream allocates little before EOF.
            long[] longArray = new long[Math.min(size, 4096)];
            for (int i = 0; i < size; i++) {
                if (i == longArray.length) {
                    // Doubles up to size, so size 10000 grows 4096 to 8192 to 10000; the long cast
                    // keeps the doubling from overflowing int.
                    longArray = Arrays.copyOf(longArray, (int) Math.min(size, (long) longArray.length * 2));
                }
                longArray[i] = dataInputStream.readLong();
            }

            return new LongArrayBlob(longArray);
        } catch (IOException e) {
            // Seed 0 selects encodedStrings[0].
            return new CaptchaMessage(decodeString2(0, Long.reverse(-1038510560785819198L)) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // Mirrors readFrom, count then each long, so reading this output back yields an equal
        // object.
        dataOutputStream.writeInt(this.values.length);
        for (int i = 0; i < this.values.length; i++) {
            dataOutputStream.writeLong(this.values[i]);
        }
    }

    public String getTag() {
        // Seed 3 selects encodedStrings[3].
        return decodeString3(3, Long.reverse(2132023576883009986L) ^ Long.reverse(-1441151880758558720L));
    }

    public long[] getRawValues() {
        return values;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal contents give equal hashes.
        return Arrays.hashCode(this.values);
    }

    /**
     * Finds a static method of this class from a one-byte name and a decoded descriptor, adapts it
     * with asType to the requested type and wraps it in a MutableCallSite; a failure becomes a
     * RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(LongArrayBlob.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE2.F(
                            "", (byte) 0x2f, 70),
                            LongArrayBlob.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorTextDecoder.C("",
                    (byte) 0x2f, 67) + name +
                    StringDecryptorF.F("", (byte) 0x2f, 70) + type.toString(), e);
        }
    }

    static {
        // Both arrays must exist before loadEncodedStrings writes into encodedStrings.
        decodedCache = new String[4];
        encodedStrings = new String[4];
        loadEncodedStrings();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that bootstrap has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String shape of every linked target and of the invokeExact calls.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(java.lang.String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all four decodeString methods; a reflective
        // failure is stored as a LinkageError and rethrown by get on each call.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                Object resolved = MethodHandles.lookup().findStatic(LongArrayBlob.class,
                        "", bootstrapType());
                linked = CallSiteCache.keep(1, resolved, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Write-once record of either a linked value or the LinkageError that prevented it, one per
     * slot, shared across threads.
     */
    private static final class CallSiteCache {

        /**
         * Five slots: 0, 2, 3 and 4 for call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins; the returned record may be one another thread stored.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on every call, so a failed slot never yields a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
         * result through the identity of the class in arguments[2]; Errors pass unchanged and
         * other throwables become BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * arguments[2] must be the expected MethodType; a non-CallSite result or a mismatched
         * target type is rejected before the site is returned.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise picks the matching error type,
         * defaulting to IncompatibleClassChangeError, so a NoSuchMethodException becomes a
         * NoSuchMethodError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError expected = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                expected = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                expected = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                expected = new NoSuchFieldError(e.getMessage());
            }
            // The cause chain keeps the deepest available cause, or the exception itself when it
            // has none.
            expected.initCause(e.getCause() == null ? e : e.getCause());
            return expected;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the call-site paths.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable e) throws T {
            throw (T) e;
        }
    }

}
