/*
 * Holds a long array as a tag and reads or writes it as an int count followed by that many 8-byte
 * longs. Its type name, description, summary and read-error strings come from four lookup methods,
 * each taking (id, seed). Each one links a call site the first time it is used and invokes its
 * target. Static method a decrypts a Base64 entry of encodedStrings7 and caches the text in
 * decodedStrings5. The static initializer must set the constants and allocate both tables before
 * initStrings fills encodedStrings7.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderG2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

/**
 * The constructor keeps the caller's array reference without copying it, so later changes by the
 * caller show through every accessor, equals and hashCode.
 */
public class LongArrayData extends Tag {

    public final long[] values;

    public LongArrayData(long[] values) {
        this.values = values;
    }

    @Override
    public String typeName() {
        // Looks up entry 2 (sizeKey) with seed titleKey; the result is decrypted once and then
        // served from decodedStrings5.
        return callDecode0(sizeKey, titleKey);
    }

    @Override
    public int getTypeId() {
        // Returns 12, the value the static initializer stores in version.
        return version;
    }

    @Override
    public long[] newLongArray() {
        // Returns the stored array itself, so writes to the result change this tag.
        return values;
    }

    public long[] getLongs() {
        return values;
    }

    @Override
    public long[] passLongArray(long[] array) {
        // The argument is ignored; the stored array is returned unchanged.
        return values;
    }

    /**
     * Allocates at most 1024 slots up front and grows only as longs actually arrive, so a large
     * declared count costs memory only when the stream supplies the data. An IOException does not
     * propagate; it becomes an EncryptedStrings tag carrying a looked-up prefix plus the exception
     * message.
     */
    public static Tag readFrom(DataInputStream data) {
        try {
            int size = data.readInt();
            long[] value = new long[Math.min(size, 1024)];
            for (int i = firstIndex; i < size; i++) {
                if (i == value.length) {
                    // Doubling is done in long arithmetic and capped at size, so the int cast
                    // cannot overflow. Example for size 3000: 1024 slots, then 2048 at i = 1024,
                    // then min(3000, 4096) = 3000 at i = 2048.
                    value = Arrays.copyOf(value, (int) Math.min((long) size, value.length * 2L));
                }
                value[i] = data.readLong();
            }
            return new LongArrayData(value);
        } catch (IOException ex) {
            // zeroMask & minusOneSeed is 0 & 0xffffffff = 0, so this looks up entry 0 with seed
            // errorKey.
            return new EncryptedStrings(callDecode1(zeroMask & minusOneSeed, errorKey) + ex.getMessage());
        }
    }

    @Override
    public void writeTo(DataOutputStream data) throws IOException {
        // Writes the same layout readFrom expects: the length first, then every element, because
        // writeStart is 0.
        data.writeInt(values.length);
        for (int i = writeStart; i < values.length; i++) data.writeLong(values[i]);
    }

    static void skipArray(DataInputStream data) {
        try {
            // skipMultiplier is 8, the byte size of one long, so this steps over the element
            // payload without allocating it. An IOException is swallowed, so the caller gets no
            // signal.
            data.skipBytes(data.readInt() * skipMultiplier);
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean equals(Object obj) {
        // trueFlag & 1 is 1 and falseFlag & 1 is 0, so this yields true for the same instance or
        // for another LongArrayData with element-wise equal contents, and false otherwise.
        return this == obj || (
                obj instanceof LongArrayData && Arrays.equals(((LongArrayData) obj).values, values)) ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Content-based, so it agrees with equals: tags holding equal arrays hash alike.
        return Arrays.hashCode(values);
    }

    public String getDescription() {
        // Looks up entry 3. The seed seedLow ^ hashSalt ends in 0x…67 because 0x…66 ^ 1 = 0x…67.
        return callDecode3(seedHigh, seedLow ^ hashSalt);
    }

    @Override
    public boolean hasIntFlagC(int nbtFlag) {
        // limitBits & 1 is 1 and emptyFlag & 1 is 0, so the result is true exactly when the array
        // has at least nbtFlag elements. With length 4, nbtFlag 4 gives true and nbtFlag 5 gives
        // false.
        return values.length >= nbtFlag ? (limitBits & 1) != 0 : (emptyFlag & 1) != 0;
    }

    @Override
    public String decodeSuffix() {
        // Looks up entry 1 with seed hashSeed ^ maxSeed (0x…66 ^ 1 = 0x…67) and appends the
        // element count, so a three-element tag ends in "3".
        return callDecode2(summaryKey, hashSeed ^ maxSeed) + this.values.length;
    }
    private static long hashSeed;

    // Bootstrap method that links the string call sites to the static method named "a".
    private static Object bootstrap(Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller requested. Any lookup failure
            // becomes a RuntimeException whose message includes the requested name and type.
            return new MutableCallSite(lookup.findStatic(
                    LongArrayData.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CommandStrings.F("", (byte) 6, 70), LongArrayData.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC.D("", (byte) 6, 68) + name + StringDecoder7.C("", (byte) 6, 67) + type.toString(), ex);
        }
    }
    /**
     * decodedStrings5 caches decrypted text by id and encodedStrings7 holds the Base64 input for
     * the same id. Both are sized 4, which covers ids 0 to 3, the only ids these methods use.
     */
    private static String[] decodedStrings5;
    private static String[] encodedStrings7;
    private static long maxSeed;
    private static long errorKey;
    private static long titleKey;
    private static long seedLow;
    private static long hashSalt;
    private static long keySeed;
    private static int skipMultiplier;
    private static int cacheTableSize;
    private static int zeroMask;
    private static int stringTableSize;
    private static int summaryKey;
    private static int sizeKey;
    private static int trueFlag;
    private static int falseFlag;
    private static int emptyFlag;
    private static int limitBits;
    private static int seedHigh;
    private static int version;
    private static int minusOneSeed;
    private static int firstIndex;
    private static int writeStart;
    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write "throw SneakyThrow(x)" so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException SneakyThrow(Throwable x) throws T {
        throw (T) x;
    }
    /**
     * Builds the same cipher key that a derives, then fills encodedStrings7. The loop runs once
     * with i = 0, which writes all four entries.
     */
    private static void initStrings() {
        try {
            keySeed = 0x3ae55b140e412d66L;
            // With keySeed set just above, this equals the key a computes for a seed ending in
            // 0x…67, because seed ^ 1 gives back keySeed.
            long key = keySeed ^ 0x62d804affe83e0a2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Splits the key big-endian: byte 0 is the top 8 bits and byte i is (key << 8i)
                // >>> 56. For key 0x0102030405060708 this gives bytes 01 through 08.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The eight-byte IV is all zero bytes here and in a.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, count = 1; i < count; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings7[0] = StringDecoderA2.A("", (byte) 62, 65);
                        encodedStrings7[1] = ConfigTextLookup.C("", (byte) 62, 67);
                        encodedStrings7[2] = StringDecoderB5.F("", (byte) 62, 70);
                        encodedStrings7[3] = StringDecoderI.A("", (byte) 62, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings7[0] = ConfigTextLookup.F("", (byte) 62, 70);
                        encodedStrings7[1] = StringDecoderD.A("", (byte) 62, 65);
                        encodedStrings7[2] = StringDecoderA2.A("", (byte) 62, 65);
                        encodedStrings7[3] = StringDecoder3.A("", (byte) 62, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings7[0] = StringDecoderA2.A("", (byte) 62, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings7[0] = StringDecoder6.C("", (byte) 62, 67);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged, which makes the class fail to initialize.
            throw SneakyThrow(thrown);
        }
    }
    static {
        // The constants must be set before the arrays are allocated from cacheTableSize and
        // stringTableSize. The arrays must exist before initStrings writes into encodedStrings7,
        // or it would hit a null array.
        minusOneSeed = 0xffffffff;
        errorKey = 0x3ae55b140e412d67L;
        writeStart = 0;
        firstIndex = 0;
        skipMultiplier = 0x8;
        summaryKey = 0x1;
        hashSeed = 0x3ae55b140e412d66L;
        maxSeed = 0x1L;
        sizeKey = 0x2;
        titleKey = 0x3ae55b140e412d67L;
        seedHigh = 0x3;
        seedLow = 0x3ae55b140e412d66L;
        hashSalt = 0x1L;
        version = 0xc;
        limitBits = 0x1;
        emptyFlag = 0x0;
        trueFlag = 0x1;
        falseFlag = 0x0;
        zeroMask = 0x0;
        cacheTableSize = 0x4;
        stringTableSize = 0x4;
        decodedStrings5 = new String[cacheTableSize];
        encodedStrings7 = new String[stringTableSize];
        initStrings();
    }
    // Decrypts the string with the given index once and caches it.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // For seed 0x…67, seed ^ 1 is 0x…66 (keySeed), so every lookup in this class ends up with
        // the key initStrings uses.
        long key = seed ^ 1 ^ 0x62d804affe83e0a2L;
        if (decodedStrings5[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderG2.E("", (byte) 47, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the bytes as UTF-8 before
            // caching.
            decodedStrings5[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings7[id])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings5[id];
    }
    /**
     * Uses cache slot 0. The first call links a call site, and a LinkageError from linking is
     * stored so later calls rethrow it without retrying. invokeExact needs the exact (int,
     * long)String type, which site checks against decodeType. Whatever the target throws is
     * rethrown by pass without wrapping.
     */
    private static String callDecode0(int id, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
    /**
     * Must match the invokeExact call shape in every callDecode method exactly, or the invocation
     * fails with a type mismatch.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Has the same parameter and return types as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    /**
     * Shares slot 1 among all four callDecode methods, so the handle is looked up once. Reflective
     * failures are converted to LinkageErrors by failure before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LongArrayData.class, "", bootstrapType())
                        , null);
            } catch (ReflectiveOperationException err) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(err));
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(1, null, err);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Same logic as callDecode0, using slot 2.
     */
    private static String callDecode1(int id, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType

                        ()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
    /**
     * Same logic as callDecode0, using slot 3.
     */
    private static String callDecode2(int id, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType
                        ()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
    /**
     * Same logic as callDecode0, using slot 4.
     */
    private static String callDecode3(int id, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType
                        ()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
    // Lazily linked call sites and handles, one slot each, keeping a linkage error if linking failed.
    private static final class CallSiteCache {
        /**
         * Slots: 0, 2, 3 and 4 hold the call sites for callDecode0 to callDecode3, and slot 1
         * holds the handle from bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet means the first thread to store wins and a racing thread's result is
            // discarded. Returning the slot's content makes all threads use the same entry.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on every access rather than cleared.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2], or linking fails. Errors pass through as they are, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * The handle must take at least two parameters, the first being Lookup. Invoking identity
         * for args[2] casts the result to that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching Error types, and anything else becomes IncompatibleClassChangeError. The cause
         * is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                result = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(err.getMessage());
            }
            result.initCause(err.getCause() == null ? err : err.getCause());
            return result;
        }

        /**
         * Works the same way as SneakyThrow: it rethrows x unchecked and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
