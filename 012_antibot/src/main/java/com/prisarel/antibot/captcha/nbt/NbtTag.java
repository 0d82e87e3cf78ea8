/*
 * Base type for tagged binary values that share a one-byte type id from 1 to 12. readTag turns an
 * id and a DataInputStream into a tag by calling that type's reader, and skipPayload moves past a
 * payload of the same id without building a tag. write2 emits only the id byte, and copy and clone
 * both go through the parent's clone. Text that readTag needs for unknown ids is kept encrypted
 * and decrypted on first use. Reaching the decrypting method goes through a lazily linked call
 * site whose handles and link failures are cached in a shared two-slot atomic array.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder42;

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

public abstract class NbtTag extends NbtTag2 {

    /**
     * Integer.reverse(0) is 0, and ANDed with DISPATCH_MASK (reverse of -1, still -1) it gives
     * string index 0 in readTag.
     */
    private static final int DISPATCH_KEY = Integer.reverse(0);

    private static final int DISPATCH_MASK = Integer.reverse(-1);

    private static final long DISPATCH_SALT = Long.reverse(-6319404607523627038L);

    private static final byte TAG_BYTE = 1;
    private static final byte TAG_SHORT = 2;
    private static final byte TAG_INT = 3;
    private static final byte TAG_LONG = 4;
    private static final byte TAG_FLOAT = 5;
    private static final byte TAG_DOUBLE = 6;
    private static final byte TAG_BYTE_ARRAY = 7;
    private static final byte TAG_STRING = 8;
    private static final byte TAG_LIST = 9;
    private static final byte TAG_COMPOUND = 10;
    private static final byte TAG_INT_ARRAY = 11;
    private static final byte TAG_LONG_ARRAY = 12;

    /**
     * Integer.reverse(MIN_VALUE) moves bit 31 to bit 0, giving 1 byte.
     */
    private static final int BYTE_PAYLOAD_LENGTH = Integer.reverse(Integer.MIN_VALUE);

    private static final int SHORT_PAYLOAD_LENGTH = 2;

    private static final int INT_PAYLOAD_LENGTH = 4;

    /**
     * 268435456 is 2^28, and reversing moves bit 28 to bit 3, giving 8 bytes for a long.
     */
    private static final int LONG_PAYLOAD_LENGTH = Integer.reverse(268435456);

    /**
     * 536870912 is 2^29, and reversing moves bit 29 to bit 2, giving 4 bytes for a float.
     */
    private static final int FLOAT_PAYLOAD_LENGTH = Integer.reverse(536870912);

    private static final int DOUBLE_PAYLOAD_LENGTH = 8;

    private static final int ENCODED_STRING_TABLE_LENGTH = 1;

    private static final int DECODED_STRING_CACHE_LENGTH = 1;

    /**
     * One plaintext slot per encrypted entry, filled lazily by a(). A null slot means not yet
     * decrypted.
     */
    private static final String[] DECODED_STRINGS = new String[DECODED_STRING_CACHE_LENGTH];

    private static final String[] ENCODED_STRINGS = new String[ENCODED_STRING_TABLE_LENGTH];

    private static final long MAGIC_CONSTANT = 0x1eL;

    private static long keyBits;

    static {
        initStrings();
    }

    /**
     * Fixed-size types skip a known byte count, and variable-size types hand off to their own skip
     * or read helpers. An unknown id skips nothing. An IOException is swallowed, so the caller
     * gets no signal that the stream ended early.
     */
    static void skipPayload(byte type, DataInputStream in) {
        try {
            switch (type) {
                case TAG_BYTE -> in.skipBytes(BYTE_PAYLOAD_LENGTH);
                case TAG_SHORT -> in.skipBytes(SHORT_PAYLOAD_LENGTH);
                case TAG_INT -> in.skipBytes(INT_PAYLOAD_LENGTH);
                case TAG_LONG -> in.skipBytes(LONG_PAYLOAD_LENGTH);
                case TAG_FLOAT -> in.skipBytes(FLOAT_PAYLOAD_LENGTH);
                case TAG_DOUBLE -> in.skipBytes(DOUBLE_PAYLOAD_LENGTH);
                case TAG_BYTE_ARRAY -> EncryptedPayload.skip(in);
                case TAG_STRING -> CaptchaTextAnswer.skipPrefixed(in);
                case TAG_LIST -> ListTag.readTags(in);
                case TAG_COMPOUND -> CompoundTag.skip(in);
                case TAG_INT_ARRAY -> IntArrayData.skipInts(in);
                case TAG_LONG_ARRAY -> PackedLongArray.skipInts(in);
                default -> {
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    private static void initStrings() {
        try {
            keyBits = 5186573497357251083L;
            final long magicKey = keyBits ^ 0x7b80cc550bbc79d4L;

            final Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (magicKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (magicKey << (i * 8) >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int bits = 1;

            // With bits at 1, only i = 0 is visited, so the first case is the one that fills slot
            // 0.
            for (int i = 0; i < bits; ++i) {
                switch (i) {
                    case 0 -> {
                        ENCODED_STRINGS[0] = StringDecoderC2.decode("", (byte) 45, 67);
                    }
                    case 1 -> {
                        ENCODED_STRINGS[0] = StringDecoder42.decode("", (byte) 45, 69);
                    }
                    case 2 -> {
                        ENCODED_STRINGS[0] = StringDecoderA4.decode("", (byte) 45, 70);
                    }
                    case 4 -> {
                        ENCODED_STRINGS[0] = CipherErrorDecoder.decode("", (byte) 45, 65);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, rather than
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decrypts and caches the string at the given index. Resolved by name from the bootstrap method.
     */
    private static String a(int stringIndex, long saltedMagic) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the two XOR layers from the caller's long to recover the 64-bit DES key
        // material.
        long mixedSalt = saltedMagic ^ MAGIC_CONSTANT;
        mixedSalt ^= 0x7b80cc550bbc79d4L;

        final Cipher cipher;
        final SecretKeyFactory keyFactory;

        // Decryption and Base64 decoding happen once per index, and later calls return the cached
        // plaintext.
        if (DECODED_STRINGS[stringIndex] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decode("", (byte) 108, 68));
            }

            // Splits the long into 8 bytes, most significant first. For i = 1 the shift left by 8
            // drops the top byte, and the unsigned shift right by 56 keeps the next one.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedSalt >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixedSalt << (i * 8) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DECODED_STRINGS[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[stringIndex])), StandardCharsets.UTF_8);
        }

        return DECODED_STRINGS[stringIndex];
    }

    /**
     * Ids 1 to 12 each map to their own reader. Any other id does not throw, and instead returns
     * an EncodedStrings built from decrypted string 0 followed by the id's decimal value.
     */
    public static NbtTag readTag(byte type, DataInputStream in) {
        switch (type) {
            case TAG_BYTE -> {
                return ByteTag.read(in);
            }
            case TAG_SHORT -> {
                return ShortTag.read(in);
            }
            case TAG_INT -> {
                return CaptchaMode.read(in);
            }
            case TAG_LONG -> {
                return LongTag.read(in);
            }
            case TAG_FLOAT -> {
                return FloatTag.read(in);
            }
            case TAG_DOUBLE -> {
                return NumericCaptcha.read(in);
            }
            case TAG_BYTE_ARRAY -> {
                return EncryptedPayload.read(in);
            }
            case TAG_STRING -> {
                return CaptchaTextAnswer.readFrom(in);
            }
            case TAG_LIST -> {
                return ListTag.readList(in);
            }
            case TAG_COMPOUND -> {
                return CompoundTag.read(in);
            }
            case TAG_INT_ARRAY -> {
                return IntArrayData.read(in);
            }
            case TAG_LONG_ARRAY -> {
                return PackedLongArray.readFrom(in);
            }
            default -> {
                // callSite(0, DISPATCH_SALT) reaches a() through the linked call site and yields
                // the plaintext for index 0.
                return new EncodedStrings(callSite(DISPATCH_KEY & DISPATCH_MASK, DISPATCH_SALT) + type);
            }
        }
    }

    /**
     * Bootstrap method that links a dynamic call site to a static method of this class.
     *
     * @param lookup     MethodHandles.Lookup instance
     * @param name       name of the call site
     * @param methodType MethodType the call site is linked with
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Finds the string-decrypting static method, adapts its handle to the call site's
            // requested type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(NbtTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte) 16, 70), NbtTag.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            // On lookup failure, the message combines two decrypted fragments with the call site's
            // name and type, and the original exception is kept as the cause.
            final StringBuilder builder = new StringBuilder();
            builder.append(ErrorMessageDecoder.decode("", (byte) 16, 66))
                    .append(name)
                    .append(StringDecoderF.decode("", (byte) 16, 69))
                    .append(methodType.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }

    public NbtTag copy() throws CloneNotSupportedException {
        return (NbtTag) super.clone();
    }

    public void write2(DataOutputStream out) throws IOException {
        // Writes only the type id byte, using getId(). No payload is written here.
        out.writeByte(getId());
    }

    public abstract int getId();

    /**
     * Generic erasure makes the cast to T a no-op at runtime, so a checked throwable escapes a
     * method that does not declare it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site slot 0 on first use and then invokes its target with (int, long) to get a
     * String. A linkage failure is stored in the slot, so later calls rethrow the same error
     * instead of retrying.
     */
    private static String callSite(int index, long salt) {
        NbtTag.CallLinkage linked = NbtTag.CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = NbtTag.CallLinkage.keep(0, NbtTag.CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = NbtTag.CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type. The cast and the argument
            // types here must match callSiteType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw NbtTag.CallLinkage.rethrow(t);
        }
    }

    /**
     * Resolves and caches, in slot 1, a static method of this class with the bootstrapType
     * signature. Reflective failures are turned into LinkageErrors so CallLinkage can store them.
     */
    private static MethodHandle bootstrapHandle() {
        NbtTag.CallLinkage linked = NbtTag.CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = NbtTag.CallLinkage.keep(1, MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                linked = NbtTag.CallLinkage.keep(1, null, NbtTag.CallLinkage.toError(t));
            } catch (LinkageError t) {
                linked = NbtTag.CallLinkage.keep(1, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType callSiteType() {
        // Matches the parameter and return types of a(), which the bootstrap adapts to this type.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static final class CallLinkage {

        /**
         * Slot 0 holds the linked CallSite and slot 1 holds the bootstrap MethodHandle. A null
         * slot means not yet attempted.
         */
        static final AtomicReferenceArray<NbtTag.CallLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet keeps whichever entry lands first. Returning the slot's current value
         * means racing threads all use that same entry, even if their own attempt lost.
         */
        static NbtTag.CallLinkage keep(int slot, Object v, LinkageError e) {
            NbtTag.CallLinkage.cells.compareAndSet(slot, null, new NbtTag.CallLinkage(v, e));
            return NbtTag.CallLinkage.cells.get(slot);
        }

        Object get() {
            // A stored failure is rethrown on every access, so one failed link stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals arguments[2], the requested MethodType. Errors pass through as they
         * are, and any other throwable becomes a BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object r = bootstrap.invokeWithArguments(arguments);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) r).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Otherwise it
                // is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap's result through an identity handle for the class in
                // arguments[2], which casts the value to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toError(ReflectiveOperationException src) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // error, and later checks override earlier ones, with IncompatibleClassChangeError as
            // the default.
            if (src.getCause() instanceof LinkageError) {
                return (LinkageError) src.getCause();
            }
            LinkageError dst = new IncompatibleClassChangeError(src.getMessage());
            if (src instanceof IllegalAccessException) {
                dst = new IllegalAccessError(src.getMessage());
            }
            if (src instanceof NoSuchMethodException) {
                dst = new NoSuchMethodError(src.getMessage());
            }
            if (src instanceof NoSuchFieldException) {
                dst = new NoSuchFieldError(src.getMessage());
            }
            // The new error's cause is the source's own cause when present, else the source
            // exception itself.
            dst.initCause(src.getCause() == null ? src : src.getCause());
            return dst;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
