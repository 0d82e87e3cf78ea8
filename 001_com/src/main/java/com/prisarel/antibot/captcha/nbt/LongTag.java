/*
 * Models an NBT long tag that holds one 64-bit value, written with writeLong and read back by read
 * through readLong. Its text (tag name, display name, suffix prefix and the read-error prefix)
 * comes from a four-slot encrypted table: the static block sizes the arrays and calls initStrings,
 * which fills encodedStrings6. Each decodeX method links a call site through bootstrap to method a
 * on first use. Method a decrypts one slot on demand and keeps the result in decodedStrings8.
 * Linkage keeps each linked handle, or its linkage failure, per slot so linking happens at most
 * once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ActionTextDecoder;
import com.prisarel.antibot.StringDecoderC2;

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

public class LongTag extends NbtTag {

    /**
     * Both string arrays come from these counts and share one index space, so an index passed to
     * method a must be valid in both.
     */
    private static int decodedCount;
    private static String[] decodedStrings8;
    private static int encodedCount;
    private static String[] encodedStrings6;
    private static int errorCode;
    private static long errorSeedA;
    private static long errorSeedB;

    /**
     * Each index and seed pair is passed to a decodeX method, which forwards it to method a as a
     * table slot and a key seed.
     */
    private static int typeNameIndex;
    private static int typeNameMask;
    private static long typeNameSeed;
    private static int nameSeedA;
    private static long nameSeedB;

    private static int stringSeedA;
    private static long stringSeedB;

    private static int typeId;

    /**
     * The boolean-returning methods read bit 0 of these values rather than returning literals.
     */
    private static int trueBoolBits;
    private static int falseBoolBits;
    private static int asBooleanTrueBits;
    private static int asBooleanFalseBits;
    private static int equalsTrueBits;
    private static int equalsFalseBits;

    /**
     * Written by initStrings and then XORed with a constant to form the table key bytes.
     */
    private static long cipherKey;

    static {
        // Works out to 0, so a read failure uses table slot 0.
        errorCode = Integer.reverse(0);
        errorSeedB = Long.reverse(3689075849123968833L);
        errorSeedA = Long.reverse(-8646911284551352320L);

        // A rotation by 171 uses only the low five bits (11), so 2048 >>> 11 gives 1 and 2048 <<
        // 21 overflows to 0; the suffix uses slot 1, and nameSeedA reverses 2^30 to 2, the
        // display-name slot.
        stringSeedA = 2048 >>> 171 | 2048 << -171;
        stringSeedB = Long.reverse(-4957835435427383487L);
        nameSeedA = Integer.reverse(1073741824);
        nameSeedB = Long.reverse(-4957835435427383487L);

        // The distances reduce to 2 and 30, so 12 >>> 2 gives 3 and 12 << 30 overflows to 0; the
        // mask stays -1, and the tag name uses slot 3.
        typeNameIndex = (12 >>> 162 | 12 << ~162 + 1) & ~0;
        typeNameMask = (-1 >>> 206 | -1 << -206) & ~0;
        typeNameSeed = Long.reverse(-4957835435427383487L);
        typeId = 1073741824 >>> 60 | 1073741824 << -60;

        // Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1 (true), while
        // the zero values give false.
        asBooleanTrueBits = Integer.reverse(Integer.MIN_VALUE);
        asBooleanFalseBits = Integer.reverse(0);
        trueBoolBits = Integer.reverse(Integer.MIN_VALUE);
        falseBoolBits = 0 >>> 216 | 0 << ~216 + 1;
        equalsTrueBits = Integer.reverse(Integer.MIN_VALUE);
        equalsFalseBits = 0 >>> 98 | 0 << -98;

        // A shift of 192 reduces to 0, so decodedCount is 4, and reversing 2^29 gives 4 for
        // encodedCount; both match the four slots initStrings fills.
        decodedCount = 4 >>> 192 | 4 << ~192 + 1;
        encodedCount = Integer.reverse(536870912);
        decodedStrings8 = new String[decodedCount];
        encodedStrings6 = new String[encodedCount];
        initStrings();
    }

    /**
     * Public and final, so callers may read it directly; getValue returns the same field.
     */
    public final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public String getTagName() {
        // The mask is all ones, so the index passes through unchanged as 3.
        return decodeA(typeNameIndex & typeNameMask, typeNameSeed);
    }

    @Override
    public int getId() {
        return typeId;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes exactly eight big-endian bytes, the same layout read consumes with readLong.
        stream.writeLong(this.getValue());
    }

    @Override
    public boolean acceptBool(boolean value) {
        // Any non-zero value maps to true and zero maps to false, for example 7L gives true and 0L
        // gives false.
        if (this.getValue() != 0L) {
            return (trueBoolBits & 1) != 0;
        } else {
            return (falseBoolBits & 1) != 0;
        }
    }

    @Override
    public long acceptLong(long value) {
        return this.getValue();
    }

    /**
     * Decrypted on each call through method a, which returns the cached string after the first
     * call.
     */
    public String getDisplayName() {
        return decodeD(nameSeedA, nameSeedB);
    }

    @Override
    public String getSuffix() {
        // The decoded prefix is joined with the decimal value, so a value of 42 ends with "42".
        return decodeB(stringSeedA, stringSeedB) + this.getValue();
    }

    @Override
    public boolean hasFlagO() {
        // Same mapping as acceptBool: non-zero is true, zero is false.
        if (this.getValue() != 0L) {
            return (asBooleanTrueBits & 1) != 0;
        } else {
            return (asBooleanFalseBits & 1) != 0;
        }
    }

    public long getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so 5L and 0x100000005L share hash 5; equal values still
        // always give equal hashes, as equals requires.
        return (int) value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when it is the same object or another LongTag holding the same value; any other
        // type, including null, gives false.
        if (this != obj && (!(obj instanceof LongTag) || ((LongTag) obj).value != value)) {
            return (equalsFalseBits & 1) != 0;
        } else {
            return (equalsTrueBits & 1) != 0;
        }
    }

    @Override
    public long zeroLong() {
        return this.getValue();
    }

    // Bootstrap for the string decoding call sites; links them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String dynName, MethodType dynType) {
        try {
            // asType adapts the found handle to the call site's type, so invokeExact in the
            // decodeX methods gets an exact (int, long) to String target.
            MethodHandle handle = caller.findStatic(LongTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LookupStrings.unmask("", (byte) 86, 69), LongTag.class.getClassLoader())).asType(dynType);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(StringTableB.deobfuscate("", (byte) 86, 68) + dynName + StringDecoderC.unscramble("", (byte) 86, 67) + dynType.toString(), e);
        }
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            return new LongTag(stream.readLong());
        } catch (IOException e) {
            // An IOException does not propagate; the caller gets a CaptchaMessage carrying the
            // decoded prefix and the exception message instead of a LongTag.
            return new CaptchaMessage(decodeC(errorCode, errorSeedB ^ errorSeedA) + e.getMessage());
        }
    }

    // Decrypts and caches the string table entry at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] cipherKeyBytes;
        IvParameterSpec iv;
        // The key depends on the seed, so each caller's seed must match the one its slot was
        // encrypted with.
        long k = seed ^ 17L ^ 0x48b29ae7f2a4ad9L;
        // Only the first call for an index does cipher work; later calls return the cached string.
        if (decodedStrings8[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor4.decrypt("", (byte) 101, 66));
            }
            cipherKeyBytes = new byte[8];
            cipherKeyBytes[0] = (byte) (k >>> 56);
            // Byte i takes bits 63-8i down to 56-8i, so k = 0x0102030405060708 yields bytes 01
            // through 08 in order.
            for (int i = 1; i < 8; i++) cipherKeyBytes[i] = (byte) (k << (i * 8) >>> 56);
            // A zero IV means each entry decrypts on its own, with no chaining from other entries.
            iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(cipherKeyBytes)), iv);
            // Stored entries are Base64 text, decoded to bytes before decryption and then read
            // back as UTF-8.
            byte[] decoded = Base64.getDecoder().decode(encodedStrings6[index]);
            decodedStrings8[index] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        }
        return decodedStrings8[index];
    }

    private static void initStrings() {
        try {
            // Same key derivation as method a, with the fixed key in place of a per-call seed.
            cipherKey = -9012405381911262004L;
            long k = cipherKey ^ 0x48b29ae7f2a4ad9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With parts at 1 the loop runs once, for part 0, which fills slots 0 to 3.
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encodedStrings6[0] = Base64Decoder.unscramble("", (byte) 95, 67);
                        encodedStrings6[1] = StringDecoder14.decrypt("", (byte) 95, 66);
                        encodedStrings6[2] = StringDecoder12.unmask("", (byte) 95, 69);
                        encodedStrings6[3] = ActionTextDecoder.deobfuscate("", (byte) 95, 68);
                        break;
                    case 1:
                        encodedStrings6[0] = ChatStringDecoder.decode("", (byte) 95, 65);
                        encodedStrings6[1] = StringDecoderA.unmask("", (byte) 95, 69);
                        encodedStrings6[2] = StringDecoderC2.deobfuscate("", (byte) 95, 68);
                        encodedStrings6[3] = ButtonStrings.unscramble("", (byte) 95, 67);
                        break;
                    case 2:
                        encodedStrings6[0] = StringDecoder12.decode("", (byte) 95, 65);
                        break;
                    case 4:
                        encodedStrings6[0] = ErrorMessageDecoder.decode("", (byte) 95, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so a checked crypto exception escapes the
            // static initializer as it is.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, leaves without
     * wrapping; returning RuntimeException lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decodeX method links its own call site once and then decodes through it.
    private static String decodeA(int index, long seed) {
        // Slot 0 belongs to decodeA; slots 2, 3 and 4 belong to decodeB, decodeC and decodeD, and
        // slot 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, name and decoderType become the bootstrap arguments; site checks
                // that the result is a CallSite of exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types to match (int, long) to String exactly,
            // which the cast and the checked site type ensure.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once; a lookup failure is kept as a LinkageError so each later
     * call fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LongTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so they fit the
                // cached-failure slot.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        // The (int index, long seed) to String shape shared by method a and every decodeX call
        // site.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeB(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeC(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeD(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, cached per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Five slots, one each for the four decoders and the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer to a slot wins; a thread that loses the race still returns the
            // stored winner, so every caller shares one Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown on every access rather than returning null.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, name and type, so arguments[2] is the MethodType
                // the target must match.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged; any other throwable is wrapped in a
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters, or linking
                // fails at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] converts it to
                // that type, or fails if it cannot be.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The checks run in order and later ones overwrite, so an unmatched exception stays an
            // IncompatibleClassChangeError.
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
            // The cause is the original's cause when there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as sneakyThrow, used by the decoders to let a failed
         * invocation escape unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
