/*
 * Holds an NBT long-array payload and reads, writes, skips, compares and hashes it; reading grows
 * its buffer as longs arrive and turns any IOException into a CaptchaMessage. The descriptive
 * strings (suffix, tag name, type name, error prefix) come from a four-entry table of Base64
 * ciphertexts filled by the static initializer. Each accessor calls a site helper, which links a
 * MutableCallSite once through bootstrap and caches it in a CallSiteCache slot. It then invokes
 * the target a(index, seed), which decrypts the entry with a DES key and memoises the result. The
 * static initializer must finish first, because it sizes both string tables and fills the
 * encrypted one.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ActionTextDecoder;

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

public class LongArrayTag extends NbtTag {

    /**
     * Set in initStrings and XORed with a constant to form the 64-bit DES key material there.
     */
    private static long keySeed;
    private static int typeMask;
    private static int hasIndexFlag;
    private static int emptyFlag;
    private static int equalFlag;
    private static int notEqualFlag;
    private static int decodedCacheSize;
    private static int stringCacheSize;
    private static int typeId;
    /**
     * 8388608 is 2^23; shifting right by 20 gives 8, and the left shift by 12 pushes the bit out,
     * so the value is 8, the byte width of each long that skipPayload multiplies by.
     */
    private static int skipScale;
    private static int typeSalt;
    private static long describeSeed;
    private static int snbtOffset;
    private static long snbtSeed;
    private static int nameOffset;
    private static int nameMask;
    private static long nameSeed;
    /**
     * Ciphertext per index; decodedStrings10 caches the plaintext under the same index, so both
     * tables must have the same size.
     */
    private static String[] encodedStrings9;
    private static String[] decodedStrings10;
    private static int readStart;
    private static int writeStart;
    private static int errorOffset;
    private static int errorMask;
    private static long errorSeed;
    /**
     * The constructor stores the caller's array itself, and the accessors return that array, so
     * writes through either side change this tag.
     */
    public final long[] values;

    static {
        // Each constant folds to a small number through rotations or bit reversal: the error
        // offset is 0 and every mask here is -1, which leaves the index it is ANDed with
        // unchanged.
        errorOffset = (int) 0 >>> 42 | ((int) 0 << -42);
        errorMask = Integer.reverse(-1);
        errorSeed = Long.reverse(-159236499893693335L);
        readStart = Integer.reverse(0);
        writeStart = ((int) 0x0 >>> 5 | (0x0 << -5));
        skipScale = 8388608 >>> 20 | 8388608 << ~20 + 1;
        typeMask = Integer.reverse(-1);
        typeSalt = Integer.reverse(Integer.MIN_VALUE);
        describeSeed = Long.reverse(-159236499893693335L);
        snbtOffset = Integer.reverse(1073741824);
        snbtSeed = Long.reverse(-159236499893693335L);
        nameOffset = ((int) 24 >>> 99 | (24 << -99));
        nameMask = -1;
        nameSeed = Long.reverse(-159236499893693335L);
        typeId = ((int) 0x60000000 >>> 251 | (0x60000000 << -251));
        // 0x1000 rotated right by 140 mod 32 = 12 bits gives 1, and emptyFlag reverses to 0, so
        // hasFlagC reduces to a plain length comparison.
        hasIndexFlag = ((int) 0x1000 >>> 140 | (0x1000 << -140));
        emptyFlag = Integer.reverse(0);
        // Reversing Integer.MIN_VALUE gives 1 and notEqualFlag folds to 0, so equals yields true
        // on a match and false otherwise.
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = (0 >>> 195 | 0 << ~195 + 1) & ~0;
        // 2^24 rotated right by 22 and 2^16 rotated right by 14 both give 4, covering the indices
        // 0 to 3 that the accessors pass.
        decodedCacheSize = ((int) 0x1000000 >>> 118 | (0x1000000 << -118));
        stringCacheSize = ((int) 0x10000 >>> 46 | (0x10000 << -46));
        decodedStrings10 = new String[decodedCacheSize];
        encodedStrings9 = new String[stringCacheSize];
        // Runs after both arrays exist, since it writes into encodedStrings9.
        initStrings();
    }

    @Override
    public String getSuffix() {
        // typeSalt & typeMask is 1 & -1 = 1, so a tag of three longs yields decrypted entry 1
        // followed by "3".
        return siteSuffix(typeSalt & typeMask, describeSeed) + values.length;
    }

    // Sets up the DES key and fills the table of encrypted strings.
    private static void initStrings() {
        try {
            keySeed = -7626017774755490922L;
            long key = keySeed ^ 0x4e49911d90cea39aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Shifting left by 8*i and then right by 56 isolates byte i, so the key bytes are laid
            // out most significant first.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int partCount = 1;
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0:
                        // These slots must hold the ciphertexts for the offsets used by the
                        // accessors: 0 error, 1 suffix, 2 tag name, 3 type name.
                        encodedStrings9[0] = MessageDecoder2.decode("", (byte) 88, 65);
                        encodedStrings9[1] = StringDecoderC.decode("", (byte) 88, 65);
                        encodedStrings9[2] = StringDecoder01.decrypt("", (byte) 88, 69);
                        encodedStrings9[3] = StringDecryptor4.decrypt("", (byte) 88, 69);
                        break;
                    case 1:
                        encodedStrings9[0] = ChunkStringDecoder.expand("", (byte) 88, 70);
                        encodedStrings9[1] = StringDecoder15.decode("", (byte) 88, 65);
                        encodedStrings9[2] = StringDecoderD.resolve("", (byte) 88, 68);
                        encodedStrings9[3] = ArrayTextDecoder.decode("", (byte) 88, 65);
                        break;
                    case 2:
                        encodedStrings9[0] = ChunkStringDecoder.unpack("", (byte) 88, 67);
                        break;
                    case 4:
                        encodedStrings9[0] = ErrorMessages.resolve("", (byte) 88, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged; escaping the static initializer, it makes
            // class initialization fail.
            throw sneakyThrow(t);
        }
    }

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    public long[] toLongArray() {
        return values;
    }

    /**
     * Builds a MutableCallSite around a static method of this class found by name and descriptor,
     * adapted to the requested type; any lookup failure is wrapped with the site name and type in
     * the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType bootstrapType = MethodType.fromMethodDescriptorString(ErrorMessageDecoder.expand("", (byte) 56, 70), LongArrayTag.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(LongArrayTag.class, methodName, bootstrapType).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor4.decrypt("", (byte) 56, 69) + name + StringDecoder01.decrypt("", (byte) 56, 69) + type.toString(), e);
        }
    }

    @Override
    public String getTagName() {
        // snbtOffset is the bit reversal of 2^30, that is 2, and it is passed without a mask.
        return siteTagName(snbtOffset, snbtSeed);
    }

    @Override
    public boolean hasFlagC(int size) {
        // With five longs, size 4 gives true and size 6 gives false.
        return values.length >= size ? (hasIndexFlag & 1) != 0 : (emptyFlag & 1) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // Element-wise comparison matches the Arrays.hashCode used in hashCode, so equal tags hash
        // alike.
        return (this == o || o instanceof LongArrayTag && Arrays.equals(((LongArrayTag) o).values, values)) ? (equalFlag & 1) != 0 : (notEqualFlag & 1) != 0;
    }

    /**
     * Reads a 4-byte count and then that many big-endian longs, mirroring write.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Negative long array length: " + length);
            }
            // Capping the first allocation at 1024 means a large declared count only costs memory
            // as longs actually arrive.
            long[] longs = new long[Math.min(length, 1024)];
            for (int i = readStart; i < length; i++) {
                if (i == longs.length) {
                    // Doubling is capped at length: a count of 3000 grows the array 1024, 2048,
                    // 3000, so the final array is exactly length long.
                    longs = Arrays.copyOf(longs, (int) Math.min(length, (long) longs.length * 2));
                }
                longs[i] = in.readLong();
            }
            return new LongArrayTag(longs);
        } catch (IOException e) {
            // Negative counts and early end of stream both land here and produce a message tag
            // prefixed with decrypted entry 0 instead of throwing.
            return new CaptchaMessage(siteError(errorOffset & errorMask, errorSeed) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the count as a 4-byte int and then each long as 8 bytes, the layout read and
        // skipPayload expect.
        out.writeInt(values.length);
        for (int i = writeStart; i < values.length; i++)
            out.writeLong(values[i]);
    }

    static void skipPayload(DataInputStream in) {
        try {
            // A count of 3 skips 3 * 8 = 24 bytes; an IOException from reading the count or
            // skipping is dropped.
            in.skipBytes(in.readInt() * skipScale);
        } catch (IOException ignored) {
        }
    }

    public String typeName() {
        // nameOffset is 24 rotated right by 99 mod 32 = 3 bits, giving 3, and nameMask -1 keeps
        // it.
        return siteTypeName(nameOffset & nameMask, nameSeed);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public long[] newLongBuffer() {
        // Returns the backing array itself, as toLongArray does.
        return values;
    }

    @Override
    public int getId() {
        // 0x60000000 rotated right by 251 mod 32 = 27 bits gives 12.
        return typeId;
    }

    // Looked up by the name "a" from the bootstrap method; decrypts and caches table entry i.
    private static String a(int i, long counter) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed passed by the call site, and only the first call for an
        // index decrypts; later calls return the cached plaintext whatever seed they pass.
        long key = counter ^ 0x29L ^ 0x4e49911d90cea39aL;
        if (decodedStrings10[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ActionTextDecoder.resolve("", (byte) 126, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (key << i2 * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted with the zero IV, and read back as
            // UTF-8.
            decodedStrings10[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings9[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings10[i];
    }

    @Override
    public long[] copyLongs(long[] buffer) {
        // Returns the backing array itself, so callers share it.
        return values;
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses slot 0; the first call links the site, and later calls reuse it.
     */
    private static String siteSuffix(int index, long seed) {
        LongArrayTag.CallSiteCache cell;
        if ((cell = LongArrayTag.CallSiteCache.cells.get(0)) == null) {
            try {
                cell = LongArrayTag.CallSiteCache.storeCell(0, LongArrayTag.CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError err) {
                // Caching the LinkageError makes every later call rethrow it instead of retrying
                // the link.
                cell = LongArrayTag.CallSiteCache.storeCell(0, null, err);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String type that decryptMethodType builds,
            // hence the cast and the primitive argument types.
            return (String) (((CallSite) cell.get()).getTarget()).invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw LongArrayTag.CallSiteCache.rethrowLinked(throwable);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all four sites; reflective failures are turned
     * into LinkageErrors by failure before caching.
     */
    private static MethodHandle bootstrapHandle() {
        LongArrayTag.CallSiteCache cache;
        if ((cache = LongArrayTag.CallSiteCache.cells.get(1)) == null)
            try {
                cache = LongArrayTag.CallSiteCache.storeCell(1, MethodHandles.lookup().findStatic(LongArrayTag.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = LongArrayTag.CallSiteCache.storeCell(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cache = LongArrayTag.CallSiteCache.storeCell(1, null, ex);
            }
        return (MethodHandle) cache.get();
    }

    /**
     * Must match bootstrap's parameter list, or findStatic fails and the error is cached in slot
     * 1.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type is both what link checks the site target against and the shape the site helpers
     * invoke exactly.
     */
    private static MethodType decryptMethodType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteTagName(int index, long seed) {
        LongArrayTag.CallSiteCache cell;
        // Same linking scheme as siteSuffix, using slot 2.
        if ((cell = LongArrayTag.CallSiteCache.cells.get(2)) == null) {
            try {
                cell = LongArrayTag.CallSiteCache.storeCell(2, LongArrayTag.CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError err) {
                cell = LongArrayTag.CallSiteCache.storeCell(2, null, err);
            }
        }
        try {
            return (String) (((CallSite) cell.get()).getTarget()).invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw LongArrayTag.CallSiteCache.rethrowLinked(throwable);
        }
    }


    private static String siteError(int index, long seed) {
        LongArrayTag.CallSiteCache cell;
        // Same linking scheme, slot 3, feeding the prefix of read's failure message.
        if ((cell = LongArrayTag.CallSiteCache.cells.get(3)) == null) {
            try {
                cell = LongArrayTag.CallSiteCache.storeCell(3, LongArrayTag.CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError err) {
                cell = LongArrayTag.CallSiteCache.storeCell(3, null, err);
            }
        }
        try {
            return (String) (((CallSite) cell.get()).getTarget()).invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw LongArrayTag.CallSiteCache.rethrowLinked(throwable);
        }
    }

    private static String siteTypeName(int index, long seed) {
        LongArrayTag.CallSiteCache cell;
        // Same linking scheme, slot 4, used by typeName.
        if ((cell = LongArrayTag.CallSiteCache.cells.get(4)) == null) {
            try {
                cell = LongArrayTag.CallSiteCache.storeCell(4, LongArrayTag.CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError err) {
                cell = LongArrayTag.CallSiteCache.storeCell(4, null, err);
            }
        }
        try {
            return (String) (((CallSite) cell.get()).getTarget()).invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw LongArrayTag.CallSiteCache.rethrowLinked(throwable);
        }
    }

    /**
     * One immutable cell per cached link result, holding either the value or the LinkageError
     * raised while producing it.
     */
    private static final class CallSiteCache {
        /**
         * Five slots: 0 suffix site, 1 bootstrap handle, 2 tag name site, 3 error site, 4 type
         * name site.
         */
        static final AtomicReferenceArray<LongArrayTag.CallSiteCache> cells;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LongArrayTag.CallSiteCache storeCell(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell, so racing threads that link concurrently
            // all return the same winner.
            cells.compareAndSet(index, null, new LongArrayTag.CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access.
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type, passed to the bootstrap in that order.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                // The site target must have exactly the requested type, the same check a JVM
                // applies when linking invokedynamic.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                // Errors pass through unchanged; anything else is wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }


        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception kind selects the
         * error subclass, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError err;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // Chains the deepest available cause, falling back to the exception itself.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * The same unchecked-cast rethrow as sneakyThrow, for errors surfaced by linked sites.
         */
        static <T extends Throwable> RuntimeException rethrowLinked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
