/*
 * Base type for a tree of tags read from and written to binary streams, where a one-byte type code
 * from 1 to 12 picks the reader (readTag) or the skip rule (skipPayload) for a payload, and
 * writeId writes the code a subclass reports. Copies go through Object.clone via copy. The static
 * part keeps a small string table whose entries are DES-decrypted on demand by method a. Method a
 * is reached through a call site that is linked once and cached in Linkage cells. readTag's
 * default case is the only shown user of that table.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorSeparatorDecoder;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.PrimaryStringDecoder;
import com.prisarel.antibot.TertiaryStringDecoder;
import com.prisarel.antibot.DescriptorStringDecoder;
import com.prisarel.antibot.SecondaryStringDecoder;
import com.prisarel.antibot.ErrorPrefixDecoder;
import com.prisarel.antibot.QuaternaryStringDecoder;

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
 * Subclasses supply typeId and rely on readTag and skipPayload agreeing on the same code-to-type
 * mapping.
 */
public abstract class NbtTag extends Tag {

    private static int offset = Integer.reverse(0);
    private static int mask = -1 >>> 65 | -1 << ~65 + 1;
    private static long seed = Long.reverse(-969377484698169792L);
    private static long key;
    private static final int byteSize = (64 >>> 6 | 64 << -6) & ~0;
    private static final int shortSize = (64 >>> 69 | 64 << -69) & ~0;
    private static final int intSize = Integer.reverse(536870912);
    private static final int longSize = (256 >>> 229 | 256 << -229) & ~0;
    private static final int floatSize = Integer.reverse(536870912);
    private static final int doubleSize = Integer.reverse(268435456);
    private static final int cacheCount = 524288 >>> 19 | 524288 << ~19 + 1;
    private static final int encodedCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Per-index cache of decrypted text; a slot stays null until the first call to a for that
     * index fills it, and later calls return the cached string.
     */
    private static final String[] decodedStrings = new String[cacheCount];
    /**
     * Base64 ciphertext read by a; initStrings fills only index 0.
     */
    private static final String[] encodedStrings2 = new String[encodedCount];

    static {
        // Must run before any lookup, because a reads encodedStrings2 and would otherwise decode a
        // null entry.
        initStrings();
    }

    /**
     * Moves the stream past one payload without building a tag. Codes 1 to 6 skip a fixed byte
     * count, and codes 7 to 12 hand off to the matching type's own skip logic for variable-length
     * data. Any other code skips nothing.
     */
    static void skipPayload(byte type, DataInputStream in) {
        try {
            switch (type) {
                case 1: in.skipBytes(byteSize); break;
                case 2: in.skipBytes(shortSize); break;
                case 3: in.skipBytes(intSize); break;
                case 4: in.skipBytes(longSize); break;
                case 5: in.skipBytes(floatSize); break;
                case 6: in.skipBytes(doubleSize); break;
                case 7: BytePayload.skip(in); break;
                case 8: CaptchaAnswer.skipString(in); break;
                case 9: ListTag.skipList(in); break;
                case 10: CompoundTag.skipEntries(in); break;
                case 11: PixelGrid.skip(in); break;
                case 12: LongArrayTag.skip(in); break;
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Routing clone through copy means a subclass that overrides copy changes both ways of
     * duplicating a tag.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Uses the same codes as skipPayload, so a stream can be partly parsed and partly skipped with
     * one type byte.
     */
    public static NbtTag readTag(byte type, DataInputStream in) {
        switch (type) {
            case 1:
                return CaptchaModeCode.readFrom(in);
            case 2:
                return ShortTag.read(in);
            case 3:
                return IntTag.fromStream(in);
            case 4:
                return LongTag.readLongTag(in);
            case 5:
                return FloatValue.read(in);
            case 6:
                return DoubleTag.read(in);
            case 7:
                return BytePayload.read(in);
            case 8:
                return CaptchaAnswer.read(in);
            case 9:
                return ListTag.read(in);
            case 10:
                return CompoundTag.read(in);
            case 11:
                return PixelGrid.read(in);
            case 12:
                return LongArrayTag.read(in);
            default:
                // An unknown code yields a StringDecryptor2 instead of an exception; its text is
                // the decrypted table entry with the code appended in decimal, e.g. a byte of -1
                // appends "-1".
                return new StringDecryptor2(invokeDecode(offset & mask, seed) + type);
        }
    }

    /**
     * Writes only the type byte, and writeByte keeps just the low eight bits of typeId.
     */
    public void writeId(DataOutputStream out) throws IOException {
        out.writeByte(typeId());
    }

    /**
     * Must return the code readTag maps back to the same subclass, or written data will read back
     * as a different type.
     */
    public abstract int typeId();

    /**
     * Shallow field-by-field copy from Object.clone; it succeeds only if the runtime class
     * implements Cloneable, otherwise CloneNotSupportedException propagates.
     */
    public NbtTag copy() throws CloneNotSupportedException {
        return (NbtTag) super.clone();
    }

    /**
     * Builds a DES decryptor from the derived key and fills the ciphertext table. The loop bound
     * of 1 means only case 0 runs.
     */
    private static void initStrings() {
        try {

            key = 176681425580863863L;

            // The same XOR constant appears in a, where it is applied to the nonce to form that
            // method's key.
            long newKey = key ^ (0xb9b4d1d186b7b3a8L);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // DES key bytes are taken from the derived long, most significant byte first
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (newKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (newKey << (i * 8) >>> 56);
            }
            // An all-zero eight-byte IV is used here and in a, so both must keep matching
            // parameters for the same ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            for (int j = 0, lim = 1; j < lim; j++) {
                switch (j) {
                    case 0:
                        encodedStrings2[0] = PrimaryStringDecoder.decode("", (byte) 46, 70);
                        break;
                    case 1:
                        encodedStrings2[0] = SecondaryStringDecoder.decode("", (byte) 46, 70);
                        break;
                    case 2:
                        encodedStrings2[0] = TertiaryStringDecoder.decode("", (byte) 46, 66);
                        break;
                    case 4:
                        encodedStrings2[0] = QuaternaryStringDecoder.decode("", (byte) 46, 69);
                        break;
                }
            }

        } catch (Throwable e) {
            // A Throwable thrown from a static initializer that is not an Error reaches callers
            // wrapped in ExceptionInInitializerError, and the class then fails to initialise.
            throw rethrow(e);
        }
    }

    /**
     * Invoked through invokeDecode. It looks up static method a and wraps it in a MutableCallSite
     * after asType adapts it to invokedType. Lookup failures become a RuntimeException whose
     * message includes invokedName and invokedType.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(NbtTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte) 96, 67), NbtTag.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorPrefixDecoder.decode("", (byte) 96, 69) + invokedName + ErrorSeparatorDecoder.decode("", (byte) 96, 66) + invokedType.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches a string table entry
    private static String a(final int x, final long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the per-call DES key long from the nonce with two XORs; its bytes are laid out
        // most significant first, as in initStrings.
        final long sid = (nonce ^ 0x38L) ^ 0xb9b4d1d186b7b3a8L;
        if (decodedStrings[x] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 116, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (sid >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (sid << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, and reads the result as UTF-8. x must be a
            // valid index into both arrays, or an ArrayIndexOutOfBoundsException is thrown before
            // anything is cached.
            decodedStrings[x] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[x])), StandardCharsets.UTF_8);
        }
        return decodedStrings[x];
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared. The
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the call site through the bootstrap method once, then invokes its target
    private static String invokeDecode(int index, long nonce) {
        // Slot 0 caches the linked call site and slot 1 caches the bootstrap handle, so linking
        // happens on the first call only.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.save(0, Linkage.greenfield(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // from get instead of trying to link again.
                linked = Linkage.save(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which decodeType gives the
            // call site and the String cast gives the result.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including checked cipher exceptions, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.save(1, MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError subtype
                // before being cached.
                linked = Linkage.save(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.save(1, null, error);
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
     * Holds either a linked value or a LinkageError for one slot, published once per slot.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage save(int slot, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race on first use,
            // every caller reads back the single winning entry.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on every access, so a failed slot never returns a value.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. The result is passed through an identity handle for the class in
         * arguments[2], which checks that it is of that class.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2], the requested MethodType. Errors pass through as they are, and any
         * other throwable becomes a BootstrapMethodError.
         */
        private static Object greenfield(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the later instanceof checks
         * override earlier ones, and the default is IncompatibleClassChangeError.
         */
        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // Chains the underlying cause when there is one, and otherwise the reflective
                // exception itself.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow, so invokeDecode can propagate any
         * throwable.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
