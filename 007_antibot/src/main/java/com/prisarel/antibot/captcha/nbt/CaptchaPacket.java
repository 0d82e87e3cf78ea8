/*
 * Represents an NBT tag whose payload is an opaque byte array stored as a 4-byte length prefix
 * followed by the bytes; readPacket and write read and write that same layout. readPacket grows
 * its buffer through readChunked, and on an I/O failure it returns an ErrorTag instead of
 * throwing. The name, summary, value prefix and error prefix text come from call sites that are
 * linked lazily and cached in CallLinkage.cells, one cell per accessor. Each call site's target
 * takes an int slot and a long seed. decodeName and initStrings share the encodedStrings3 and
 * decodedStrings3 arrays. Equality and hashing depend only on the payload's contents.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.CipherStringsTheta;
import com.prisarel.antibot.TextDecoderC;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder11;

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

/**
 * getTagId reports flagsValue as this tag's type id, and the payload is kept in data.
 */
public class CaptchaPacket extends NbtTag {

    /**
     * zeroIndex is the starting index for readChunked; offsetA and offsetMask are ANDed to form
     * the slot argument for the error prefix in readPacket.
     */
    private static int zeroIndex = Integer.reverse(0),
            offsetA = Integer.reverse(0),
            offsetMask = Integer.reverse(0xffffffff);

    /**
     * initStrings reassigns desKeySeed before using it; the other seeds are passed to the link
     * methods, either directly or XORed in pairs, as their long argument.
     */
    private static long desKeySeed = 7178568900979345800L,
            seedHighA = Long.reverse(1266163907373234630L),
            seedHighB = Long.reverse(1266163907373234630L),
            seedHighC = Long.reverse(-6660171436798838330L),
            seedLowA = Long.reverse(-5620492334958379008L),
            seedLowB = Long.reverse(-5620492334958379008L),
            seedLowC = Long.reverse(-6660171436798838330L);

    /**
     * These are the slot arguments for getValue, getName and getSummary; getSummary ANDs intKeyB
     * with intMaskB.
     */
    private static int intKeyA = (0x02000000 >>> 121) | (0x02000000 << (~121 + 1)),
            intKeyB = Integer.reverse(0x40000000),
            intKeyC = Integer.reverse(0xc0000000),
            intMaskB = (0xffffffff >>> 64) | (0xffffffff << ~64);

    /**
     * flagsValue is the tag id; hasFlagA and equals use only the lowest bit of the other four to
     * pick their boolean results.
     */
    private static int flagsValue = Integer.reverse(0xe0000000),
            longerLengthFlag = Integer.reverse(0x80000000),
            shortLengthFlag = (0x00000000 >>> 43) | (0x00000000 << ~43 + 1),
            equalsTrueFlag = (0x00080000 >>> 179) | (0x00080000 << (-179)),
            equalsFalseFlag = (0x00000000 >>> 57) | (0x00000000 << (-57));

    /**
     * These set the sizes of the decoded cache and the encoded source arrays.
     */
    private static int decodedSlotCount = Integer.reverse(0x20000000),
            encodedSlotCount = (0x00000020 >>> 131) | (0x00000020 << (~131 + 1));

    /**
     * encodedStrings3 holds the Base64 text filled in by initStrings, and decodedStrings3 caches
     * the plaintext under the same slot index, where null means not decoded yet.
     */
    private static String[] decodedStrings3 = new String[decodedSlotCount],
            encodedStrings3 = new String[encodedSlotCount];;

    static {

        // This runs when the class initializes, so the encoded slots are filled before any
        // instance exists; a throwable raised here makes class initialization fail.
        initStrings();

    }

    /**
     * The constructor stores the caller's array without copying it, so later changes made through
     * that array show up in getData, equals, hashCode and write.
     */
    public final byte[] data;

    public CaptchaPacket(byte[] data) {
        this.data = data;
    }

    // Decrypts and caches the encoded string in the given slot.
    private static String decodeName(int slot, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The key material depends only on keySeed, because both XOR constants are fixed.
        long value = keySeed ^ 0x4dL ^ 0xa0fab77a590f9f5cL;

        // Each slot is decrypted at most once per successful store, and later calls return the
        // cached string; there is no locking, so two threads may both decode a slot and both store
        // the result.
        if (decodedStrings3[slot] == null) {

            Cipher desCipherD;
            SecretKeyFactory factory;
            DESKeySpec desKeySpec;

            // A failure to look up the cipher or key factory becomes a RuntimeException, so
            // callers see only the crypto exceptions from init and doFinal as checked.
            try {

                desCipherD = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch (Exception e) {

                throw new RuntimeException(ChatMessageTable.C("", (byte) 122, 67));

            }

            // The key splits value into 8 big-endian bytes: for example, 0x0102030405060708 yields
            // {1,2,3,4,5,6,7,8}, because for each i the shift left by i*8 followed by the unsigned
            // shift right by 56 isolates byte i.
            byte[] key = new byte[8];

            key[0] = (byte) (value >>> 56);

            for (int i = 1; i < 8; ++i) {

                key[i] = (byte) (value << (i * 8) >>> 56);

            }

            desKeySpec = new DESKeySpec(key);

            // The IV is a fresh 8-byte array, so every slot is decrypted with the same IV.
            desCipherD.init(Cipher.DECRYPT_MODE, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, decrypted and read as UTF-8; malformed Base64
            // throws IllegalArgumentException, and bad ciphertext throws the declared padding or
            // block-size exceptions.
            decodedStrings3[slot] = new String(desCipherD.doFinal(Base64.getDecoder().decode(encodedStrings3[slot])), StandardCharsets.UTF_8);

        }

        return decodedStrings3[slot];

    }

    /**
     * Wraps a static method of this class, adapted with asType to the requested call-site type, in
     * a MutableCallSite; any lookup or adaptation failure becomes a RuntimeException whose message
     * carries the requested name and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup caller, String name, MethodType type) {

        try {

            return new MutableCallSite(caller.findStatic(CaptchaPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.F("", (byte) 29, 70), CaptchaPacket.class.getClassLoader())).asType(type));

        } catch (Exception ex) {

            throw new RuntimeException(ChatMessageTable.A("", (byte) 29, 65) + name + StringDecoder5.C("", (byte) 29, 67) + type.toString(), ex);

        }

    }

    /**
     * Reads a 4-byte length and skips that many bytes; an IOException is caught, so the method
     * returns normally either way and the number of bytes actually skipped is not checked.
     */
    static void skipChunk(DataInputStream dataInput) {

        try {

            dataInput.skipBytes(dataInput.readInt());

        } catch (IOException e) {
        }

    }

    /**
     * A negative length such as -5 is rejected with "Negative length: -5"; that IOException, like
     * an EOF from readInt or readFully, is turned into an ErrorTag whose message is the linked
     * error prefix followed by the exception message.
     */
    public static NbtTag readPacket(DataInputStream dataInput) {

        try {

            int length = dataInput.readInt();

            if (length < 0) {

                throw new IOException("Negative length: " + length);

            }

            byte[] data = readChunked(dataInput, length);

            return new CaptchaPacket(data);

        } catch (IOException ex) {

            return new ErrorTag(linkError(offsetA & offsetMask, seedHighC) + ex.getMessage());

        }

    }

    // Reads the payload in growing chunks so the buffer only grows as data actually arrives.
    private static byte[] readChunked(DataInputStream dataInput, int length) throws IOException {

        // Capping the first allocation at 8192 stops a large claimed length from allocating its
        // full size before any bytes arrive.
        byte[] data = new byte[Math.min(length, 8192)];

        int read = zeroIndex;

        // A length of 0 skips the loop and returns an empty array.
        while (read < length) {

            // With length 20000 the buffer starts at 8192 and is filled, then grows to 16384 and
            // is filled, then grows to min(20000, 32768) = 20000 for the last 3616 bytes; the long
            // arithmetic keeps the doubling from overflowing int near Integer.MAX_VALUE.
            if (read == data.length) {

                data = Arrays.copyOf(data, (int) Math.min((long) length, (long) data.length << 1));

            }

            int n = data.length - read;

            // readFully either reads exactly n bytes or throws EOFException, so read always
            // advances by n and finishes exactly at length.
            dataInput.readFully(data, read, n);

            read += n;

        }

        return data;

    }

    public String getSummary() {

        // The summary is produced by the call site in cell 3.
        return linkSummary(intKeyB & intMaskB, seedLowC);

    }

    @Override
    public byte[] createByteArray() {

        // Unlike write, this returns the bare payload without the length prefix.
        return getData();

    }

    @Override
    public String getValue() {

        // The text is the linked value prefix followed by the payload length in bytes.
        return linkValue(intKeyA, seedHighB ^ seedLowB) + data.length;

    }

    @Override
    public byte[] asBytes(byte[] array) {

        // The array argument is ignored and the payload itself is returned.
        return getData();

    }

    @Override
    public boolean equals(Object other) {

        // Two packets are equal when they are the same object or both hold arrays with the same
        // contents; the true and false results come from the lowest bits of equalsTrueFlag and
        // equalsFalseFlag.
        return this == other || ((other instanceof CaptchaPacket) && Arrays.equals(((CaptchaPacket) other).data, data)) ? (equalsTrueFlag & 1) != 0 : (equalsFalseFlag & 1) != 0;

    }

    @Override
    public int hashCode() {

        // This is content-based, so it agrees with equals.
        return Arrays.hashCode(data);

    }

    @Override
    public String getName() {

        return linkName(intKeyC, seedHighA ^ seedLowA);

    }

    @Override
    public int getTagId() {

        return flagsValue;

    }

    @Override
    public boolean hasFlagA(int minLength) {

        // A 10-byte payload tested against minLength 10 takes the longerLengthFlag branch, since
        // the comparison is inclusive.
        return getData().length >= minLength ? (longerLengthFlag & 1) != 0 : (shortLengthFlag & 1) != 0;

    }

    private static void initStrings() {

        try {
            
            // Resetting the seed here means the derived key does not depend on any earlier value
            // of desKeySeed.
            desKeySeed = 7178568900979345800L;

            long value = desKeySeed ^ 0xa0fab77a590f9f5cL;

            Cipher desCipherD = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));;

            byte[] key = new byte[8];

            key[0] = (byte) (value >>> 56);

            for (int i = 1; i < 8; ++i) {

                key[i] = (byte) (value << (i * 8) >>> 56);

            }

            DESKeySpec desKeySpec = new DESKeySpec(key);

            desCipherD.init(Cipher.DECRYPT_MODE, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

            int strSlots = 1;

            for (int y = 0; y < strSlots; ++y) {

                switch (y) {

                    case 0:

                        // This fills the encoded slots that decodeName later decrypts and caches.
                        encodedStrings3[0] = TextDecoderC.E("", (byte) 28, 69);

                        encodedStrings3[1] = StringDecoder11.B("", (byte) 28, 66);

                        encodedStrings3[2] = StringDecoder15.A("", (byte) 28, 65);

                        encodedStrings3[3] = StringDecryptorD.D("", (byte) 28, 68);

                        break;

                    case 1:

                        encodedStrings3[0] = StringDecoderJ.B("", (byte) 28, 66);

                        encodedStrings3[1] = StringDecoder5.C("", (byte) 28, 67);

                        encodedStrings3[2] = ErrorMessageDecoder.F("", (byte) 28, 70);

                        encodedStrings3[3] = CipherStringsTheta.D("", (byte) 28, 68);

                        break;

                    case 2:

                        encodedStrings3[0] = CipherStringsTheta.B("", (byte) 28, 66);

                        break;

                    case 4:

                        encodedStrings3[0] = StringDecryptorD.D("", (byte) 28, 68);

                        break;

                }

            }

        } catch (Throwable ex) {

            // The original throwable is rethrown unwrapped, including checked exceptions.
            throw rethrowUnchecked(ex);

        }

    }

    public byte[] getData() {

        // The internal array is returned, not a copy.
        return data;

    }

    @Override
    public void write(DataOutputStream dataOutput) throws IOException {

        // The int is written big-endian, which matches the readInt in readPacket, so the output
        // round-trips.
        dataOutput.writeInt(getData().length);

        dataOutput.write(getData());

    }

    /**
     * Because the cast to T is erased, any Throwable propagates unchanged; the RuntimeException
     * return type lets callers write throw rethrowUnchecked(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {

        throw (T) t;

    }

    // Holds lazily linked call sites (or the linkage error) per cell index.
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {

            this.value = value;

            this.error = error;

        }

        static CallLinkage store(int slot, Object value, LinkageError error) {

            // compareAndSet keeps the first stored record, and a caller that loses the race gets
            // the winner's record, so every thread sees the same call site or the same error.
            cells.compareAndSet(slot, null, new CallLinkage(value, error));

            return cells.get(slot);

        }

        /**
         * A stored error is rethrown on every call, so linking is never retried.
         */
        Object get() {

            if (error != null) {

                throw error;

            }

            return value;

        }

        /**
         * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2]; Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {

            try {

                Object result = bootstrap.invokeWithArguments(args);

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

        static Object constantLink(MethodHandle bootstrap, Object... args) {

            try {

                // The bootstrap must take at least two parameters and take a Lookup first; the
                // identity handle for args[2] then casts the bootstrap result to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error e) {

                throw e;

            } catch (Throwable t) {

                throw new BootstrapMethodError(t);

            }

        }

        /**
         * A LinkageError cause is reused as is; otherwise the exception type picks the error
         * subclass, with IncompatibleClassChangeError as the default, and the cause is set to the
         * underlying cause or to the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {

            if (e.getCause() instanceof LinkageError) {

                return (LinkageError) e.getCause();

            }

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {

                err = new IllegalAccessError(e.getMessage());

            }

            if (e instanceof NoSuchMethodException) {

                err = new NoSuchMethodError(e.getMessage());

            }

            if (e instanceof NoSuchFieldException) {

                err = new NoSuchFieldError(e.getMessage());

            }

            err.initCause(e.getCause() == null ? e : e.getCause());

            return err;

        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {

            throw (T) t;

        }

    }

    private static String linkName(int slot, long seed) {

        // Cell 0 is linked on first use and then reused; invokeExact needs the target to be
        // exactly (int, long)String, which link checked against stringIntLongType.
        CallLinkage link = CallLinkage.cells.get(0);

        if (link == null) {

            try {

                link = CallLinkage.store(0, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);

            } catch (LinkageError t) {

                link = CallLinkage.store(0, null, t);

            }

        }

        try {

            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, seed);

        } catch (Throwable t) {

            throw CallLinkage.rethrow(t);

        }

    }

    private static MethodHandle bootstrapHandle() {

        // Cell 1 caches the bootstrap handle; a lookup failure is converted and stored, so every
        // later linking attempt fails with the same error.
        CallLinkage link = CallLinkage.cells.get(1);

        if (link == null) {

            try {

                link = CallLinkage.store(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType()), null);

            } catch (ReflectiveOperationException e) {

                link = CallLinkage.store(1, null, CallLinkage.toLinkageError(e));

            } catch (LinkageError t) {

                link = CallLinkage.store(1, null, t);

            }

        }

        return (MethodHandle) link.get();

    }

    private static MethodType bootstrapType() {

        // This is the bootstrap signature (Lookup, String, MethodType) returning Object, which
        // link invokes through invokeWithArguments.
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, args);

    }

    private static MethodType stringIntLongType() {

        // Every accessor's call site must have exactly the type (int, long)String.
        Class<?>[] args = new Class<?>[]{int.class, long.class};

        return MethodType.methodType(String.class, args);

    }

    private static String linkError(int slot, long seed) {

        // Cell 2 serves the error prefix in readPacket; a linkage failure here escapes from
        // readPacket itself instead of becoming an ErrorTag.
        CallLinkage link = CallLinkage.cells.get(2);

        if (link == null) {

            try {

                link = CallLinkage.store(2, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);

            } catch (LinkageError t) {

                link = CallLinkage.store(2, null, t);

            }

        }

        try {

            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, seed);

        } catch (Throwable t) {

            throw CallLinkage.rethrow(t);

        }

    }

    private static String linkSummary(int slot, long seed) {

        // Cell 3 follows the same link-once, cache-the-error pattern as linkName.
        CallLinkage link = CallLinkage.cells.get(3);

        if (link == null) {

            try {

                link = CallLinkage.store(3, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);

            } catch (LinkageError t) {

                link = CallLinkage.store(3, null, t);

            }

        }

        try {

            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, seed);

        } catch (Throwable t) {

            throw CallLinkage.rethrow(t);

        }

    }

    private static String linkValue(int slot, long seed) {

        // Cell 4 serves getValue, with the same caching and error replay.
        CallLinkage link = CallLinkage.cells.get(4);

        if (link == null) {

            try {

                link = CallLinkage.store(4, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);

            } catch (LinkageError t) {

                link = CallLinkage.store(4, null, t);

            }

        }

        try {

            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, seed);

        } catch (Throwable t) {

            throw CallLinkage.rethrow(t);

        }

    }

}
