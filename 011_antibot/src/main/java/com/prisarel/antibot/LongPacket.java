/*
 * Holds one long value and moves it between a ByteBuf and the object, choosing an eight-byte long
 * or a VarInt by whether the PacketContext supports LONG_ENCODING. The text for toString comes
 * from a table of Base64 strings that the static initializer loads into encodedStrings. Those
 * entries are decrypted on first use by the private method a, which is reached through
 * MutableCallSites built by bootstrap. The call sites and bootstrap handle are linked lazily and
 * kept in the three Linkage cells, so each is resolved at most once, and a failure is stored and
 * rethrown on later calls.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
 * Packet carrying a single long value, written as a long or as a VarInt depending on the context.
 */
public class LongPacket implements Packable, Packet3 {
    /**
     * XORed with maskB in toString to form the key argument passed to decodeSecond.
     */
    private static long maskA;
    /**
     * Cache of decrypted entries, same indexes as encodedStrings; a null slot means not yet
     * decrypted.
     */
    private static String[] decodedStrings;
    private static int decodedCount;
    private long packetValue;
    /**
     * Integer.reverse(0) is 0, so decodeFirst is called with index 0.
     */
    private static int saltInt = Integer.reverse(0);
    private static long saltLong = Long.reverse(-7629928276159273226L);
    /**
     * Base64 ciphertexts filled once by loadEncodedStrings and read by a when a slot of
     * decodedStrings is still null.
     */
    private static String[] encodedStrings;
    private static int encodedCount;
    /**
     * Shift counts use only their low five bits, so this is 2^19 >>> 19 = 1 OR'd with 2^19 << 13,
     * which overflows to 0; the value is 1, the index decodeSecond receives.
     */
    private static int suffixInt = (524288 >>> 19 | 524288 << -19) & ~0;
    private static long maskB;
    private static long keyLong;

    static {
        maskA = Long.reverse(-5900546019249002762L);
        maskB = Long.reverse(4035225266123964416L);
        // 173 & 31 = 13, so 2^14 >>> 13 = 2; the left shift by 19 overflows to 0, giving 2 slots.
        decodedCount = 16384 >>> 173 | 16384 << ~173 + 1;
        // 84 & 31 = 20, so 2^21 >>> 20 = 2 and the left part overflows to 0; both tables therefore
        // hold two entries, indexes 0 and 1.
        encodedCount = (2097152 >>> 84 | 2097152 << ~84 + 1) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Runs only after both arrays are allocated, because it stores into encodedStrings.
        loadEncodedStrings();
    }

    @Override
    public void read(ByteBuf buf, PacketContext context) {
        // Both branches must match write for the same context, or the stream falls out of step;
        // the VarInt is widened to long.
        this.packetValue = context.supports(PacketContext.LONG_ENCODING) ? buf.readLong()
                : BufferCodec.readVarInt(buf);
    }

    // Decrypts and caches the string table entry at the given index; looked up by name from bootstrap
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's salt with two constants; the same salt always yields the same key, so
        // a cached entry stays valid.
        long key = salt ^ 0x1cL ^ 0x498cb1609b200d38L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("",
                        (byte) 40, 68));
            }
            // Splits the key big-endian: for position p, shifting left 8p and then unsigned right
            // 56 leaves byte p from the top, so 0x0102030405060708 gives bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the eight key bytes built above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, then read as UTF-8 and cached so later
            // calls skip the cipher.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public long getValue() {
        return this.packetValue;
    }

    @Override
    public String toString() {
        // The value sits between a prefix from table index 0 and a suffix from index 1, each
        // fetched through its own linked call site.
        return decodeFirst(saltInt, saltLong) + this.getValue() + decodeSecond(suffixInt, maskA ^ maskB);
    }

    private static void loadEncodedStrings() {
        try {
            // Stored in a static field as well as used here to build the key for this load.
            keyLong = 8027256999990311029L;
            long key = keyLong ^ 0x498cb1609b200d38L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Case 0 fills both slots of the two-entry table in one step.
                        encodedStrings[0] = PacketStrings.decode("",
                                (byte) 47, 67);
                        encodedStrings[1] = ValueStrings.decode("",
                                (byte) 47, 69);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateStrings.decode("",
                                (byte) 47, 67);
                        encodedStrings[1] = FallbackStrings.decode("",
                                (byte) 47, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SpareStrings.decode("",
                                (byte) 47, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveStrings.decode("",
                                (byte) 47, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure on unchanged, checked or not, without wrapping it.
            throw rethrow(thrown);
        }
    }

    public LongPacket() {}

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        if (context.supports(PacketContext.LONG_ENCODING)) {
            buf.writeLong(this.packetValue);
        } else {
            // The cast keeps only the low 32 bits, so 4294967297L (2^32 + 1) is written as the
            // VarInt 1.
            BufferCodec.writeVarInt(buf, (int) this.packetValue);
        }
    }

    public LongPacket(long packetValue) {
        this.packetValue = packetValue;
    }

    @Override
    public PacketType getType() {
        return PacketType.LONG;
    }

    /**
     * Finds a static method of this class whose descriptor text comes from StringDecoder, adapts
     * it with asType to the type the caller asked for, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LongPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("",
                    (byte) 1, 68), LongPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringCipherB.decode("",
                    (byte) 1, 67) + name
                    + ConfigStringDecoder.decode("", (byte) 1, 70)
                    + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable escapes with no
     * throws clause; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use; a LinkageError is stored in the cell so every later call rethrows
     * the same error instead of retrying. invokeExact needs the target to be exactly (int, long)
     * String, which Linkage.site checks.
     */
    private static String decodeFirst(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap handle with a fresh lookup, an empty name and the (int,
                // long) String type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by both call-site getters; cell 1 caches the handle so the reflective lookup runs
     * once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LongPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so they can be
                // stored and rethrown like direct linkage failures.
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

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeFirst but caches its own call site in cell 2, so the two strings link
     * separately.
     */
    private static String decodeSecond(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it; cells 0 and 2 hold
     * call sites and cell 1 the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored result wins; a thread that loses the race drops its own and
            // returns the winner, so all callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object made = handle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType requested; a call site of another type would make
                // invokeExact fail later, so it is rejected here.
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

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                // Requires a Lookup as the first of at least two parameters; the result then goes
                // through an identity handle of the class in arguments[2], which checks its type.
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is
            // the default, replaced by the error that matches the exception type.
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
            // Points the new error at the deepest shown cause, falling back to the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
