/*
 * Holds one immutable float as a tag (type id 5) that writes itself as four bytes and reads back
 * through the static read, which turns an I/O failure into an ErrorValue instead of throwing. Its
 * display texts (type name, name, describe prefix and read-error prefix) are kept as Base64 DES
 * ciphertext in four static slots that the static initializer fills. Each text accessor links a
 * call site on its first use, through bootstrap, to the method that decrypts one slot and caches
 * the plaintext. Linkage keeps those call sites, the shared bootstrap handle and any linking
 * failure in five atomic cells, so each is linked at most once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.MessageDecoder;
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The only instance state is the final value; every other field is static, shared by all instances
 * and set once in the static initializer.
 */
public class FloatValue extends MapCanvas {

    /**
     * Base64 ciphertext, one entry per slot; decryptedStrings caches the matching plaintext and
     * stays null for a slot until it is first decrypted.
     */
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static String[] decryptedStrings;
    private static long nameKeyMask;
    private static int encryptedCount;
    private static long nameKey;
    private static long readErrorKey;
    /**
     * Shifting 0 always gives 0, so the read-error prefix uses slot 0.
     */
    private static int readErrorIndex = 0 >>> 255 | 0 << -255;
    private static int typeNameMask;
    private static int trueBit;
    private static int tagTypeId;
    public final float value;
    private static int describeMask;
    /**
     * Int shifts use only the low five bits, so 99 acts as 3 and -99 as 29; -1>>>3 | -1<<29 sets
     * every bit, and index & mask leaves the index unchanged.
     */
    private static int readErrorMask = (-1 >>> 99 | -1 << ~99 + 1) & ~0;
    private static int falseBit;
    private static int nameIndex;
    private static long typeNameKey;
    private static int describeIndex;
    private static long stringSeed;
    private static int typeNameIndex;
    private static long describeKey;

    static {
        // The order matters: the counts must be set before the arrays are sized, and the arrays
        // must exist before initStrings fills them.
        readErrorKey = Long.reverse(-3394019578474772034L);
        // 51 acts as 19 and -51 as 13; 524288 is 2^19, so >>>19 gives 1 while <<13 overflows to 0,
        // giving describe slot 1.
        describeIndex = (524288 >>> 51 | 524288 << -51) & ~0;
        describeMask = Integer.reverse(-1);
        describeKey = Long.reverse(-3394019578474772034L);
        // 149 acts as 21 and -149 as 11; 2^22>>>21 gives 2 and <<11 overflows to 0, giving name
        // slot 2.
        nameIndex = 4194304 >>> 149 | 4194304 << ~149 + 1;
        nameKey = Long.reverse(64744935345768894L);
        nameKeyMask = Long.reverse(-3458764513820540928L);
        // Reversing the bits of 0xC0000000 gives 3, the type-name slot; reversing -1 gives -1, a
        // mask that keeps every bit.
        typeNameIndex = Integer.reverse(-1073741824);
        typeNameMask = Integer.reverse(-1);
        typeNameKey = Long.reverse(-3394019578474772034L);
        // Reversing the bits of 0xA0000000 gives 5, the id that typeId returns.
        tagTypeId = Integer.reverse(-1610612736);
        // Reversing MIN_VALUE gives 1, so trueBit & 1 is 1 while falseBit is 0; equals picks
        // between the two.
        trueBit = Integer.reverse(Integer.MIN_VALUE);
        falseBit = 0 >>> 244 | 0 << -244;
        // 202 acts as 10, so 4096>>>10 gives 4; for encryptedCount, 226 acts as 2, so 16>>>2 gives
        // 4. Both arrays therefore hold slots 0 to 3, one per text accessor.
        decryptedCount = (4096 >>> 202 | 4096 << ~202 + 1) & ~0;
        encryptedCount = (16 >>> 226 | 16 << ~226 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    public int typeId() {
        return tagTypeId;
    }

    @Override
    public float getFloatValue() {
        return getValue();
    }

    @Override
    public String getTypeName() {
        // Slot 3 is decrypted through the call site kept in Linkage cell 0.
        return typeNameString(typeNameIndex & typeNameMask, typeNameKey);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes the IEEE 754 bits in four big-endian bytes, the same layout that read consumes.
        stream.writeFloat(getValue());
    }

    public FloatValue(float value) {
        this.value = value;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants to form the 64-bit DES key material for this slot.
        long key = seed ^ 0xbL ^ 0xd53b744733f3b5c3L;
        if (FloatValue.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception, so
                // it reaches the call site's caller.
                throw new RuntimeException(StringDecoder15.decode("",
                        (byte) 10, 70));
            }
            // Builds the key big-endian. Byte 0 is bits 63..56; for byte i, <<8i drops the higher
            // bytes and >>>56 brings byte i down, so i=1 yields bits 55..48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8, then cached so later
            // calls skip the cipher work.
            FloatValue.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return FloatValue.decryptedStrings[index];
    }

    @Override
    public float getFloat(float defaultValue) {
        // The default is ignored because this tag always holds a value.
        return getValue();
    }

    @Override
    public int hashCode() {
        // The hash comes from the raw IEEE bits of the value.
        return Float.floatToRawIntBits(value);
    }

    public String getName() {
        // Slot 2 is decrypted with a seed formed from nameKey XOR nameKeyMask.
        return nameString(nameIndex, nameKey ^ nameKeyMask);
    }

    /**
     * Sets the seed, builds a decrypt cipher and fills encryptedStrings; the plaintext is produced
     * later, one slot at a time, by the decryption method.
     */
    private static void initStrings() {
        try {
            FloatValue.stringSeed = 9048384895321138944L;
            long key = FloatValue.stringSeed ^ 0xd53b744733f3b5c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Case 0 fills slots 0 through 3, one for each accessor index.
                        encryptedStrings[0] = MessageDecoder.decode("",
                                (byte) 64, 69);
                        encryptedStrings[1] = ErrorStrings.decode("",
                                (byte) 64, 66);
                        encryptedStrings[2] = ErrorMessages.decode("",
                                (byte) 64, 65);
                        encryptedStrings[3] = StringDecoder03.decode("",
                                (byte) 64, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decode("",
                                (byte) 64, 67);
                        encryptedStrings[1] = StringDecoderC3.decode("",
                                (byte) 64, 70);
                        encryptedStrings[2] = StringDecoderC4.decode("",
                                (byte) 64, 69);
                        encryptedStrings[3] = StringDecoderK.decode("",
                                (byte) 64, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC3.decodeVariant("",
                                (byte) 64, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderH.decode("",
                                (byte) 64, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped; because this runs from the static
            // initializer, the class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    @Override
    public String describe() {
        // The slot 1 prefix is followed by the value, which string concatenation renders with
        // Float.toString.
        return describePrefix(describeIndex & describeMask, describeKey) + getValue();
    }

    @Override
    public boolean equals(Object o) {
        // Traced cases: the same reference takes the true branch; another FloatValue with an equal
        // value makes the condition false, so the true branch is taken too; any other object
        // yields falseBit & 1, which is false. Values are compared with float !=.
        return this != o && (!(o instanceof FloatValue)
                || ((FloatValue) o).value != value) ? (falseBit & 1) != 0 : (trueBit & 1) != 0;
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Finds the static decryption method by name with a decoded descriptor, adapts it with
            // asType to the call site's (int,long)String type and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(FloatValue.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder06.decode("",
                    (byte) 43, 70), FloatValue.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type to show which link failed.
            throw new RuntimeException(StringDecoder04.decode("",
                    (byte) 43, 67) + s
                    + StringDecoderE2.decode("", (byte) 43, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Consumes exactly four bytes. On any IOException, end of stream included, it returns an
     * ErrorValue built from the slot 0 prefix and the exception message.
     */
    public static MapCanvas read(DataInputStream stream) {
        try {
            return new FloatValue(stream.readFloat());
        } catch (IOException e) {
            return new ErrorValue(readErrorPrefix(readErrorIndex & readErrorMask, readErrorKey) + e.getMessage());
        }
    }

    public float getValue() {
        return value;
    }

    /**
     * The cast to the erased T lets a checked throwable pass without being declared; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String typeNameString(int index, long key) {
        // Cell 0 holds this accessor's call site; the first call links it and later calls reuse
        // it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError is stored in the cell, so later calls rethrow that same error
                // instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the arguments and the
            // String cast supply and which site has already checked against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from decryption, checked ones included, reach the caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all four string call sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(FloatValue.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective exception is converted into a LinkageError so it can be cached and
                // rethrown like one.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object matches bootstrap's signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int,long)String matches the index and key that the accessors pass.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameString(int index, long key) {
        // Follows the same linking scheme as typeNameString, kept in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String describePrefix(int index, long key) {
        // Follows the same linking scheme, kept in cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String readErrorPrefix(int index, long key) {
        // Follows the same linking scheme, kept in cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Cells: 0 type name, 1 bootstrap handle, 2 name, 3 describe prefix, 4 read-error prefix.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores a result only while the cell is still null, so when threads
            // race the first stored result wins and every caller returns it.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the MethodType that the
         * target must match.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs is rejected here, so invokeExact never sees a type
                // that differs from (int,long)String.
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

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise a later matching
         * check overrides an earlier one, with IncompatibleClassChangeError as the default; for
         * example, a NoSuchMethodException becomes a NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: it throws the given throwable unchanged, checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
