/*
 * Splits a Netty byte stream into frames, each preceded by a VarInt length, and passes every frame
 * on as a retained slice. It throws CorruptedFrameException when a length is too large or a prefix
 * is too long. The error texts are not held as plain strings. The static initializer sizes two
 * string arrays and fills the encrypted one, and each message is fetched through a call site that
 * a bootstrap method links to a static method of this class. That method turns Base64 text into a
 * string with a DES cipher and caches the result. The nested CallSiteLinkage keeps each linked
 * site, or the linking error, in a shared atomic array so that later calls reuse it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VarIntFrameDecoder extends ByteToMessageDecoder {

    // Lazily filled cache of decrypted strings, indexed like encryptedStrings
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by initStrings, one slot per error message.
     */
    private static String[] encryptedStrings;
    /**
     * XORed with varIntErrorKeyMask to form the key that is passed together with varIntErrorIndex.
     */
    private static long varIntErrorKey;
    /**
     * The most prefix bytes decode inspects before it gives up.
     */
    private static int maxVarIntBytes;
    private static int varIntStart = 0 >>> 61 | 0 << ~61 + 1;
    private static int encryptedCount;
    private static long varIntErrorKeyMask;
    private static int decryptedCount;
    private static int lengthErrorIndex;
    private static long desKeyLong;
    private static long lengthErrorKey;
    private static int varIntErrorIndex;
    private static long lengthErrorKeyMask;
    /**
     * The largest frame length decode accepts.
     */
    private static int maxFrameLength;

    static {
        // 4096 >>> (106 & 31 = 10) is 4, and 4096 << 22 overflows to 0, so the limit is 4 bytes.
        maxVarIntBytes = 4096 >>> 106 | 4096 << -106;
        // Reversing the bits moves bit 8 to bit 23, which gives 8388608.
        maxFrameLength = Integer.reverse(256);
        lengthErrorIndex = Integer.reverse(0);
        lengthErrorKey = Long.reverse(7799949898572331989L);
        lengthErrorKeyMask = Long.reverse(3602879701896396800L);
        // 4096 >>> 12 is 1, and 4096 << 20 overflows to 0, so this index is 1.
        varIntErrorIndex = 4096 >>> 108 | 4096 << ~108 + 1;
        varIntErrorKey = Long.reverse(7799949898572331989L);
        varIntErrorKeyMask = Long.reverse(3602879701896396800L);
        // 4096 >>> 11 is 2, and 4096 << 21 overflows, so there are 2 cache slots.
        decryptedCount = 4096 >>> 75 | 4096 << ~75 + 1;
        // 2^27 >>> 26 is 2, and the left shift by 6 overflows to 0, so there are 2 ciphertext
        // slots.
        encryptedCount = (134217728 >>> 250 | 134217728 << ~250 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run after the arrays are allocated, because it writes into encryptedStrings.
        initStrings();
    }

    private static void initStrings() {
        try {
            desKeyLong = -6062130581280424906L;
            // The stored long is XORed with a fixed constant to get the DES key.
            long key = desKeyLong ^ 0x756d0346c00a75e7L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Spreads the 64-bit key into 8 bytes, most significant first. Byte i is (key << 8i)
            // >>> 56, so i = 1 takes bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is 8 zero bytes.
            decryptCipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1, only j = 0 runs, so case 0 fills both slots.
            int count = 1;
            for (int j = 0; j < count; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = PathStringC.decodeText("",
                                (byte) 87, 70);
                        encryptedStrings[1] = ChecksumDecoder.decodeText("",
                                (byte) 87, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeText("",
                                (byte) 87, 68);
                        encryptedStrings[1] = DescriptorTexts.decodeText("",
                                (byte) 87, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTexts.decodeText("",
                                (byte) 87, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StoredTexts.decodeText("",
                                (byte) 87, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged. Inside the static initializer it surfaces
            // as ExceptionInInitializerError and the class fails to load.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the encrypted string at the given index and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants, so the same index with another key
        // yields a different DES key.
        long derivedKey = key ^ 0x4cL ^ 0x756d0346c00a75e7L;
        // Decrypts only on the first request for an index. Later calls return the cached text.
        if (decryptedStrings[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory skf;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a decoded message.
                throw new RuntimeException(BootstrapTextsH.decodeText("",
                        (byte) 92, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            decryptCipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result at the same index.
            decryptedStrings[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Splits the incoming data into frames prefixed by their VarInt length
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Input arriving on a dead connection is dropped so that it does not pile up.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
        } else {
            // The mark lets every early return rewind to the start of the frame and wait for more
            // data.
            in.markReaderIndex();

            for(int i = varIntStart; i < maxVarIntBytes; ++i) {
                // The prefix is incomplete. Rewinding and returning with nothing added makes
                // ByteToMessageDecoder call again once more bytes arrive.
                if (!in.isReadable()) {
                    in.resetReaderIndex();
                    return;
                }

                byte b0 = in.readByte();
                // A non-negative signed byte has its high bit clear, which marks the last VarInt
                // byte. For 0xAC 0x02, the first byte reads as -84 and the loop continues; the
                // second reads as 2 and ends the prefix.
                if (b0 >= 0) {
                    in.resetReaderIndex();
                    // Rewinds and reads the whole prefix. In the usual VarInt layout, 0xAC 0x02
                    // gives 0x2C + (2 << 7) = 300.
                    int j = ByteBufReader.readVarInt(in);
                    if (j > maxFrameLength) {
                        // The message is the decrypted text followed by the rejected length.
                        throw new CorruptedFrameException(lengthErrorMessage(lengthErrorIndex, lengthErrorKey ^ lengthErrorKeyMask) + j);
                    }

                    // The body is incomplete, so rewinding makes the prefix get reread on the next
                    // call.
                    if (in.readableBytes() < j) {
                        in.resetReaderIndex();
                        return;
                    }

                    // The slice shares memory with in. retain keeps it alive after the decoder
                    // base releases its cumulation, and the next handler must release it.
                    ByteBuf byteBuf = in.slice(in.readerIndex(), j).retain();
                    in.skipBytes(j);
                    out.add(byteBuf);
                    // Emits one frame per call. The decoder base calls decode again while input
                    // remains and out has grown.
                    return;
                }
            }

            // Reached when all 4 bytes had their high bit set, meaning the prefix is too long.
            throw new CorruptedFrameException(varIntErrorMessage(varIntErrorIndex, varIntErrorKey ^ varIntErrorKeyMask));
        }
    }

    // Links a dynamic call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // Looks up a static method of this class by a name built from bytes and a type parsed
            // from an encoded descriptor. It then adapts the method to invokedType with asType and
            // wraps it in a MutableCallSite.
            MethodHandle bootstrappingMethod = caller.findStatic(VarIntFrameDecoder.class, new String(new byte[] {97} , StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTexts.decode("", (byte) 86, 67), VarIntFrameDecoder.class.getClassLoader()));
            return new MutableCallSite(bootstrappingMethod.asType(invokedType));
        } catch (Exception e) {
            // The message includes the requested name and type, and the lookup failure is kept as
            // the cause.
            throw new RuntimeException(LinkErrorTexts.decodeText("", (byte) 86, 65) + invokedName + BootstrapTextsC.decodeText("", (byte) 86, 67) + invokedType.toString(), e);
        }
    }

    /**
     * Throws any throwable, checked or not, without declaring it. The cast to T is erased, so the
     * original object is thrown as is. The RuntimeException return type only lets callers write
     * throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gets the length error text from the call site in cell 0, linking it on first use through
     * bootstrapHandle with type (int, long) returning String. A LinkageError during linking is
     * stored in the cell, so every later call rethrows it instead of retrying.
     */
    private static String lengthErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exactly (int, long) returning String, which the primitive
            // arguments and the String cast supply. Anything the target throws is passed on
            // unchanged by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle to the bootstrap method, found with bootstrapType. Reflective
     * failures become the matching LinkageError via failure and are stored, so get rethrows them
     * on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape, (Lookup, String, MethodType) returning Object, which is what
     * bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The message method shape, which both error sites and their targets must match exactly.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as lengthErrorMessage, but it uses cell 2 and the VarInt error index.
     */
    private static String varIntErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * An immutable holder of either a linked value or the error raised while linking it. cells
     * slot 0 holds the length message site, slot 1 the bootstrap handle and slot 2 the VarInt
     * message site.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first stored cell wins. A thread that loses the race gets the winner's
            // cell, so all callers end up with the same site even when they link at the same time.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown on every access, not just the first.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, name and requested MethodType, in that order.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested type, and a site whose target has any other type
                // is rejected.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap method must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in arguments[2]
                // converts it to that type, and it fails if the conversion is impossible.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            // Maps each reflective exception to its linkage counterpart. IllegalAccessException
            // becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError and
            // NoSuchFieldException becomes NoSuchFieldError; anything else becomes
            // IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The inner cause is kept when there is one; otherwise the reflective exception itself
            // becomes the cause.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Rethrows unchanged in the same way as sneakyThrow, so exceptions from the call site
         * targets reach callers of the message methods intact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
