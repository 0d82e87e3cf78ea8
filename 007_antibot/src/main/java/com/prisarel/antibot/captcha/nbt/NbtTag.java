/*
 * Abstract base for NBT-style tags: read hands a one-byte type id from 1 to 12 to the matching
 * subclass reader, and skip moves a DataInputStream past a payload without building it. Skip uses
 * fixed byte counts for the six numeric types and subclass skippers for the rest. An unknown id
 * becomes an ErrorTag whose message text is decrypted on first use, through a lazily linked call
 * site cached in CallLinkage cells. The static initializer must fill the size fields and string
 * tables before read or skip use them, and subclasses supply getTagId, which write2 emits.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA3;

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

public abstract class NbtTag extends Tag {

    private static int shortSize;
    private static int siteMask;
    /**
     * siteIndex is Integer.reverse(0), which is 0, and siteMask becomes reverse(-1), which is -1,
     * so read asks for string index 0. That is the only slot, since both tables have length 1.
     */
    private static int siteIndex = Integer.reverse(0);
    private static int doubleSize;
    private static int floatSize;
    private static long siteSeed;
    private static long cipherKey;

    /**
     * The id comes in as a parameter, so input is read from the payload onward. Ids 1 to 12 each
     * go to one reader, and 0, negative or larger ids fall through to an ErrorTag rather than
     * throwing.
     */
    public static NbtTag read(byte type, DataInputStream input) {
        switch (type) {
            case 1: {
                return ByteTag.read(input);
            }
            case 2: {
                return CaptchaImageBuffer.read(input);
            }
            case 3: {
                return CaptchaToken.read(input);
            }
            case 4: {
                return CaptchaToken2.readFrom(input);
            }
            case 5: {
                return FloatValue.read(input);
            }
            case 6: {
                return DoubleTag.readTag(input);
            }
            case 7: {
                return AntiBotPlugin.readPacket(input);
            }
            case 8: {
                return CaptchaTextRenderer.read(input);
            }
            case 9: {
                return NbtList.readNbtList(input);
            }
            case 10: {
                return NbtCompound.read(input);
            }
            case 11: {
                return CaptchaIntArrayData.readFrom(input);
            }
            case 12: {
                return LongArrayData.read(input);
            }
        }
        // Example: type 13 builds an ErrorTag from the decrypted text for index 0 followed by
        // "13". The text is decrypted once and then served from decodedStrings.
        return new ErrorTag(decodeNameSite(siteIndex & siteMask, siteSeed) + type);
    }
    private static int longSize;
    private static String[] encodedStrings;
    private static int encodedCount;
    private static int intSize;
    private static int byteSize;
    private static int decodedCount;
    /**
     * Cache of decrypted text indexed like encodedStrings; a null slot has not been decrypted yet.
     */
    private static String[] decodedStrings;

    // The payload sizes come out of bit tricks: byte 1, short 2, int 4, long 8, float 4, double 8.
    static {
        siteMask = Integer.reverse(-1);
        siteSeed = Long.reverse(-943484465316902032L);
        byteSize = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts are taken mod 32. 2048 >>> 234 shifts by 10, giving 2, while 2048 << -234
        // shifts by 22 and pushes the bit past bit 31 to 0, so the OR is 2. intSize and floatSize
        // follow the same pattern: MIN_VALUE >>> 29 is 4 and 16 >>> 2 is 4.
        shortSize = (2048 >>> 234 | 2048 << ~234 + 1) & ~0;
        intSize = (Integer.MIN_VALUE >>> 93 | Integer.MIN_VALUE << -93) & ~0;
        // Integer.reverse moves bit 28 to bit 3, so longSize and doubleSize are 8.
        longSize = Integer.reverse(268435456);
        floatSize = (16 >>> 194 | 16 << -194) & ~0;
        doubleSize = Integer.reverse(268435456);
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        // Both counts are reverse(MIN_VALUE), which is 1, giving one-slot arrays. They must exist
        // before initTables writes slot 0 and before a reads or caches it.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initTables();
    }

    /**
     * Looks up a static method of NbtTag by a fixed name and a descriptor resolved with this
     * class's loader, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. Any lookup or parse failure becomes a RuntimeException whose message
     * carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA3.decode("",
                    (byte) 19, 69), NbtTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.decode("",
                    (byte) 19, 65) + name + StringDecoder7.decode("", (byte) 19, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings before any lookup through a can run. The cipher is set up in DES
     * decrypt mode with an all-zero eight-byte IV, using a key derived from cipherKey.
     */
    private static void initTables() {
        try {
            cipherKey = 1068467557042231146L;
            long decodeKey = cipherKey ^ 0xc9e91891734f7921L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Byte 0 takes the top eight bits. For i from 1 to 7, shifting left by 8i and then
            // unsigned right by 56 isolates the i-th byte from the top; for example, i = 1 yields
            // bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decodeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decodeKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop body runs once with decoded = 0, so only case 0
            // stores into slot 0.
            int count = 1;
            for (int decoded = 0; decoded < count; decoded++) {
                switch (decoded) {
                    case 0: {
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 43, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 43, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecryptorD.decode("", (byte) 43, 65);
                        break;
                    }
                    case 3: {
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderC.decode("", (byte) 43, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, escape unchanged. Coming out of the
            // static initializer, the JVM reports anything that is not an Error as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Moves past one payload without building a tag. Ids 1 to 6 skip 1, 2, 4, 8, 4 or 8 bytes, ids
     * 7 to 12 defer to their type's skipper, and other ids consume nothing. An IOException ends
     * the skip silently and leaves the stream wherever it stopped.
     */
    static void skip(byte type, DataInputStream dataInputStream) {
        try {
            switch (type) {
                case 1: {
                    dataInputStream.skipBytes(byteSize);
                    break;
                }
                case 2: {
                    dataInputStream.skipBytes(shortSize);
                    break;
                }
                case 3: {
                    dataInputStream.skipBytes(intSize);
                    break;
                }
                case 4: {
                    dataInputStream.skipBytes(longSize);
                    break;
                }
                case 5: {
                    dataInputStream.skipBytes(floatSize);
                    break;
                }
                case 6: {
                    dataInputStream.skipBytes(doubleSize);
                    break;
                }
                case 7: {
                    AntiBotPlugin.skipChunk(dataInputStream);
                    break;
                }
                case 8: {
                    CaptchaTextRenderer.skipString(dataInputStream);
                    break;
                }
                case 9: {
                    NbtList.skipNbtList(dataInputStream);
                    break;
                }
                case 10: {
                    NbtCompound.skip(dataInputStream);
                    break;
                }
                case 11: {
                    CaptchaIntArrayData.skipBlock(dataInputStream);
                    break;
                }
                case 12: {
                    LongArrayData.skipArray(dataInputStream);
                    break;
                }
            }
        } catch (IOException iOException) {
            // ignored
        }
    }

    /**
     * Emits only the id from getTagId; writeByte keeps the low eight bits of the int.
     */
    public void write2(DataOutputStream output) throws IOException {
        output.writeByte(this.getTagId());
    }

    /**
     * clone routes to copy, so a subclass that overrides copy changes what clone returns. The
     * default copy calls the superclass clone and casts the result to NbtTag.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public abstract int getTagId();

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 0x25 and a fixed 64-bit constant, then split big-endian into
        // eight key bytes exactly as initTables does.
        long keyValue = seed ^ 0x25L ^ 0xc9e91891734f7921L;
        // Decryption runs only while the slot is null. Later calls return the cached text, so a
        // different seed has no effect after the first successful call for an index.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorD.decrypt("", (byte) 85, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored string, DES-decrypts it, and reads the bytes as UTF-8. An
            // index past the one-slot arrays throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public NbtTag copy() throws CloneNotSupportedException {
        return (NbtTag) super.clone();
    }

    /**
     * T is inferred as RuntimeException at the call and the cast is erased, so any Throwable,
     * checked included, leaves without being declared or wrapped. The return type lets callers
     * write throw rethrow(x), so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the call site, or the LinkageError from linking, so each later call reuses it
     * or rethrows the same error. invokeExact needs a target type of exactly (int, long)String,
     * which site checks against decodeNameType before the entry is stored.
     */
    private static String decodeNameSite(int index, long seed) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, a name and the (int, long)String type:
                // the three arguments an invokedynamic bootstrap takes.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeNameType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method's handle once into cell 1. failure turns reflective errors
     * into the matching LinkageError, so callers see the same error type on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object is the shape bootstrap declares, and findStatic needs it
     * to match exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long)String matches both a and the invokeExact call in decodeNameSite.
     */
    private static MethodType decodeNameType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Holds the outcome of one link step, either a value or the LinkageError that stopped it, so a
     * failure is remembered and replayed instead of retried.
     */
    private static final class CallLinkage {
        /**
         * Slot 0 holds the decode call site, and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When threads race, the first result wins,
         * and each caller gets back that stored entry rather than its own.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error every time it is asked, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * arguments[2]. Errors pass through as they are, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result is
         * converted to the class in arguments[2] through an identity handle, which casts or
         * unboxes as needed.
         */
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
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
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
            // itself, so the underlying failure stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast throw as rethrow, so invokeExact's Throwable reaches callers
         * of decodeNameSite unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
