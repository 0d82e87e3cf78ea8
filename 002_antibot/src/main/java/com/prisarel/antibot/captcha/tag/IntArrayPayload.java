/*
 * IntArrayPayload is a Packet that carries an int array. On the wire it is a 4-byte count followed
 * by that many ints: readFrom builds a packet from a stream, write emits the same layout and
 * skipArray steps over one. Its text accessors pull strings from an encrypted four-entry table
 * through method handles that are linked lazily and memoised in Linkage cells. The static block
 * sets the numeric constants, allocates the table and its cache, and then fills the table, so
 * everything depends on class initialisation succeeding.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.BaseDecryptorC;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderD3;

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

public class IntArrayPayload extends Packet {

    /**
     * Integer.reverse(0) is 0, so readFrom fills the array from its first element.
     */
    private static int readStart = Integer.reverse(0);
    /**
     * Consumes one encoded array without keeping it: it reads the element count, then skips count
     * times intSize (4) bytes. An IOException, such as a truncated stream, is swallowed, so the
     * caller gets no signal of it.
     */
    static void skipArray(DataInputStream dataInputStream) {
        try { dataInputStream.skipBytes(dataInputStream.readInt()*intSize); } catch (IOException ignored) {}
    }

    /**
     * The array is stored as given, and the accessors below return this same reference, so callers
     * share the array and can change it.
     */
    public final int[] values; public IntArrayPayload(int[] values) { this.values = values; }

    // Bootstrap that links the string call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by a fixed name and descriptor, and asType
            // adapts it to the requested call-site type. Wrapping it in a MutableCallSite lets its
            // target be replaced later.
            return new MutableCallSite(lookup.findStatic(IntArrayPayload.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.D("", (byte) 124, 68),
                            IntArrayPayload.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type appended to the message.
            throw new RuntimeException(StringDecoderD3.D("", (byte) 124, 68) + name
                    + StringDecoderD.E("", (byte) 124, 69) + type.toString(), ex);
        }
    }

    /**
     * The static fields below are constants set in the static block. For example, tagBase becomes
     * 1, sizeValue 11, intSize 4, labelMask 3, nameMask 2 and mask -1, while the flag fields
     * become 0 or 1.
     */
    private static int tagBase;
    private static long errorPrefixSeed;
    private static long lengthSeed; private static int sizeValue;
    private static int intSize;
    private static int emptyFlag;
    private static int boundsFlag;
    private static long nameSeedA;
    private static int startIndex;

    private static int nameMask;

    private static long nameSeedB;
    private static int errorSeed; private static int mask; private static long labelSeed;
    private static int labelMask;
    private static int equalFlag;
    /**
     * decryptCache holds the decoded text for each table index; a null slot means that entry has
     * not been decoded yet.
     */
    private static int notEqualsFlag;  private static String[] decryptCache;

    /**
     * encodedStrings holds the Base64 cipher text that initTables fills; its slots line up index
     * for index with decryptCache.
     */
    private static String[] encodedStrings;  private static int cacheSize3;
    private static int tableSize;
    private static long keySeed;

    // Decrypts the table entry at idx with a DES key derived from initValue and caches it.
    private static String a(int idx, long initValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with 4 and a fixed mask, so different seeds give
        // different keys for the same entry.
        long vkey = initValue ^ 4L ^ 0xbff755806d05f846L;
        // Once a slot is filled, later calls with the same idx return the cached string even if
        // initValue differs.
        if (decryptCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder1.A("", (byte) 10, 65));
            }
            // The key bytes are the long in big-endian order. Byte 0 is the top 8 bits; for each
            // j, shifting left by 8j and then right by 56 isolates the j-th byte, so j=1 takes
            // bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (vkey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((vkey << j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8 before it is stored. A
            // decryption failure propagates out of this method and leaves the slot null, so a
            // later call tries again.
            decryptCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptCache[idx];
    }

    /**
     * sizeValue is 11: 22528 rotated right by 107 mod 32 = 11 bits.
     */
    @Override
    public int getPacketId() { return sizeValue; }

    @Override
    public int[] withValues(int[] values) { return this.values; }

    /**
     * The element count is appended to decoded entry 1, since tagBase is 1. The seed is nameSeedA
     * XOR lengthSeed, and lengthSeed is the bit reversal of 2^61, which is 4.
     */
    @Override
    public String getValueText() { return decryptText(tagBase, nameSeedA ^ lengthSeed) + values.length; }

    /**
     * labelMask is 3, so the label comes from table entry 3.
     */
    public String getLabel() { return decryptLabel(labelMask, labelSeed); }

    /**
     * nameMask & mask is 2 & -1 = 2, so the name comes from entry 2.
     */
    @Override
    public String getDisplayName() { return decryptDisplayName(nameMask & mask, nameSeedB); }

    /**
     * Equality is by array contents, not identity. equalFlag is 1 and notEqualsFlag is 0, so the
     * two branches yield true and false.
     */
    @Override
    public boolean equals(Object other) { return (this == other || (other instanceof IntArrayPayload && Arrays.equals(((IntArrayPayload) other).values, values))) ? (equalFlag & 1) != 0 : (notEqualsFlag & 1) != 0; }

    /**
     * Arrays.hashCode keeps the hash consistent with the content-based equals.
     */
    @Override
    public int hashCode() { return Arrays.hashCode(values); }

    /**
     * Returns true when the array has at least minLength elements (boundsFlag is 1) and false
     * otherwise (emptyFlag is 0). For example, an array of length 3 with minLength 4 gives false.
     */
    @Override
    public boolean hasIndex(int minLength) { return values.length >= minLength ? (boundsFlag & 1) != 0 : (emptyFlag & 1) != 0; }

    public int[] initEncryptedStrings() { return values; }

    public static Packet readFrom(DataInputStream dataInputStream) {
        try {
            int length = dataInputStream.readInt();
            // A negative count is rejected before any allocation and ends up as the error packet
            // returned below.
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // The first allocation is capped at 4096 elements, so a large declared count claims no
            // memory until its ints actually arrive.
            int[] ints = new int[Math.min(length, 4096)];
            for (int idx = readStart; idx < length; idx++) {
                if (idx == ints.length) {
                    // Each growth doubles the size, capped at length. For length 10000 the array
                    // goes 4096, then 8192, then 10000, so it always ends exactly length long.
                    ints = Arrays.copyOf(ints, (int) Math.min(length, (long) idx * 2));
                }
                ints[idx] = dataInputStream.readInt();
            }
            return new IntArrayPayload(ints);
        } catch (IOException ex) { return new CaptchaMessages(decryptError(errorSeed, errorPrefixSeed) + ex.getMessage()); }
    }

    @Override
    public int[] createIntArray() { return values; }

    // Derives the table key and fills the encoded string table.
    private static void initTables() {
        try {
            // This fixed seed XORed with the shared mask gives the table key, and the bytes are
            // extracted the same way as in a.
            keySeed = 6574256072951880490L;
            long keyRaw = keySeed ^ 0xbff755806d05f846L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyGen = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyRaw >>> 56);

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((keyRaw << j * 8) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyGen.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With stepCount 1, only step 0 runs, which stores encoded entries into slots 0 to 3.
            int stepCount = 1;
            for (int step = 0; step < stepCount; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderH.E("", (byte) 115, 69);
                        encodedStrings[1] = AlgorithmStrings.F("", (byte) 115, 70);
                        encodedStrings[2] = CipherStrings.C("", (byte) 115, 67);
                        encodedStrings[3] = BaseDecryptorC.C("", (byte) 115, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderTwo.A("", (byte) 115, 65);
                        encodedStrings[1] = StringDecoderC.D("", (byte) 115, 68);
                        encodedStrings[2] = ErrorStrings.B("", (byte) 115, 66);
                        encodedStrings[3] = StringDecoderE3.F("", (byte) 115, 70);
                        break;
                    case 2:
                        encodedStrings[0] = AlgorithmStrings.E("", (byte) 115, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder1.F("", (byte) 115, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A failure that is not an Error leaves the static initializer and surfaces as
            // ExceptionInInitializerError when the class loads.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown unwrapped and
     * undeclared. The return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Linkage memoises one lazily built value per slot, or the LinkageError raised while building
     * it. Slots 0, 2, 3 and 4 hold call sites for the four text accessors, and slot 1 holds the
     * bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored for a slot. A thread that loses the race
         * reads back the winner's entry, so every caller sees the same value or error.
         */
        static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }

        /**
         * A stored error is rethrown on every access, so a failed link is never retried.
         */
        Object get() { if (error != null) { throw error; } return value; }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals arguments[2]. Errors pass through unchanged, and any other throwable becomes
         * a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object...arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return made;
            } catch (Error failure) { throw failure; } catch (Throwable failure) { throw new BootstrapMethodError(failure); }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. The identity
         * handle for class arguments[2] then casts the bootstrap's result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object...arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) { throw failure; } catch (Throwable failure) { throw new BootstrapMethodError(failure); }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError already wrapped as the cause is returned as is. Otherwise the
            // exception type chooses the matching error, defaulting to
            // IncompatibleClassChangeError, and the underlying cause is attached.
            if (failure.getCause() instanceof LinkageError) { return (LinkageError) failure.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) { error = new IllegalAccessError(failure.getMessage()); }
            if (failure instanceof NoSuchMethodException) { error = new NoSuchMethodError(failure.getMessage()); }
            if (failure instanceof NoSuchFieldException) { error = new NoSuchFieldError(failure.getMessage()); }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

    private static String decryptText(int index, long seed) {
        // The first call builds this accessor's call site through site and keep; later calls reuse
        // the cached slot. The target is invoked with the exact (int, long) to String signature
        // that decryptType describes.
        Linkage linked = IntArrayPayload.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IntArrayPayload.Linkage.keep(0, IntArrayPayload.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IntArrayPayload.Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged, whether checked or not.
            throw IntArrayPayload.Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // All four accessors share this handle. Reflective failures are converted by failure and
        // cached like any other LinkageError.
        Linkage linked = IntArrayPayload.Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IntArrayPayload.Linkage.keep(1, MethodHandles.lookup().findStatic(IntArrayPayload.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IntArrayPayload.Linkage.keep(1, null, IntArrayPayload.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = IntArrayPayload.Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's (Lookup, String, MethodType) to Object signature.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptError(int index, long seed) {
        // Same pattern on slot 2; readFrom uses it for its error text.
        Linkage linked = IntArrayPayload.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IntArrayPayload.Linkage.keep(2, IntArrayPayload.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IntArrayPayload.Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IntArrayPayload.Linkage.pass(thrown);
        }
    }

    private static String decryptLabel(int index, long seed) {
        // Same pattern on slot 3, used by getLabel.
        Linkage linked = IntArrayPayload.Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IntArrayPayload.Linkage.keep(3, IntArrayPayload.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IntArrayPayload.Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IntArrayPayload.Linkage.pass(thrown);
        }
    }

    private static String decryptDisplayName(int index, long seed) {
        // Same pattern on slot 4, used by getDisplayName.
        Linkage linked = IntArrayPayload.Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IntArrayPayload.Linkage.keep(4, IntArrayPayload.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IntArrayPayload.Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IntArrayPayload.Linkage.pass(thrown);
        }
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // Writes the count first, then each int as 4 big-endian bytes, which is the layout
        // readFrom and skipArray expect. startIndex is 0, so every element is written.
        dataOutputStream.writeInt(values.length);
        for (int idx = startIndex; idx < values.length; idx++) {
            dataOutputStream.writeInt(values[idx]);
        }
    }

    static {
        // Each constant is either a bit reversal or a rotate right by the shift count mod 32. For
        // example, intSize rotates 1 right by 190 mod 32 = 30, which gives 1 << 2 = 4.
        errorSeed = (0 >>> 57) | (0 << (~57 + 1));
        errorPrefixSeed = Long.reverse(8420046029030571226L);
        startIndex = (0 >>> 113) | (0 << (~113 + 1));
        tagBase = Integer.reverse(Integer.MIN_VALUE);
        nameSeedA = Long.reverse(6114203019816877274L);
        lengthSeed = Long.reverse(2305843009213693952L);
        nameMask = 4194304 >>> 117 | 4194304 << ~117 + 1;
        mask = Integer.reverse(-1);
        nameSeedB = Long.reverse(8420046029030571226L);
        labelMask = Integer.reverse(-1073741824);
        labelSeed = Long.reverse(8420046029030571226L);
        sizeValue = (22528 >>> 107) | (22528 << (~107 + 1));
        boundsFlag = Integer.reverse(Integer.MIN_VALUE);
        intSize = (1 >>> 190) | (1 << (~190+1));
        emptyFlag = (0 >>> 228) | (0 << (~228+1));
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualsFlag = Integer.reverse(0);
        cacheSize3 = Integer.reverse(536870912);
        tableSize = (4 >>> 128) | (4 << (~128+1));
        // Both tables get 4 slots: cacheSize3 is the reversal of 2^29, and tableSize is 4 rotated
        // by 0. They must exist before initTables writes into encodedStrings.
        decryptCache = new String[cacheSize3];
        encodedStrings = new String[tableSize];
        initTables();
    }
}
