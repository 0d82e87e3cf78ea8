/*
 * Splits an inbound Netty byte stream into frames that each start with a VarInt length prefix,
 * passing every complete frame on as a retained slice of the input buffer. decode scans for the
 * last byte of the prefix, reads the length, and throws CorruptedFrameException when the prefix
 * runs too long or the length is above the limit. The text of those exceptions is built only when
 * needed: lengthMessageSite and varIntMessageSite link a call site once through bootstrapHandle
 * and bootstrap, whose target DES-decrypts a Base64 entry of base64Strings and caches the text in
 * decStrings. The static initializer has to size both arrays before initStrings fills
 * base64Strings, and the linked handles live in the shared Linkage cells.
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

    private static long keySeed;

    /**
     * Upper bound of the prefix scan in decode; a prefix with no terminating byte within this many
     * bytes is rejected.
     */
    private static int maxVarIntBytes;

    private static long lengthMessageSeed;

    private static int decCacheSize;

    private static long varIntOpaqueSeed;

    private static String[] decStrings;

    private static int lengthMessageKey;

    private static long varIntOpaqueMask;

    /**
     * Start index of that scan, so the bytes examined are counted from this value up to
     * maxVarIntBytes.
     */
    private static int scanStart = Integer.reverse(0);

    private static String[] base64Strings;

    private static int base64Count;

    /**
     * Largest frame length decode accepts; anything larger is rejected before the buffer is
     * checked for the frame's bytes.
     */
    private static int maxFrameLength;

    private static int varIntDescription;

    static {
        // All limits and keys are recovered by bit reversal, so each field holds the reversed bits
        // of the literal, not the literal itself.
        maxVarIntBytes = Integer.reverse(536870912);
        maxFrameLength = Integer.reverse(256);
        lengthMessageKey = Integer.reverse(0);
        lengthMessageSeed = Long.reverse(-2053959728359993422L);
        varIntDescription = Integer.reverse(Integer.MIN_VALUE);
        varIntOpaqueSeed = Long.reverse(-2486305292587561038L);
        varIntOpaqueMask = Long.reverse(4467570830351532032L);
        // Java masks int shift distances to five bits, so this is a right rotation by 17 bits; the
        // AND with ~0 leaves the value as it is.
        decCacheSize = (262144 >>> 81 | 262144 << -81) & ~0;
        base64Count = Integer.reverse(1073741824);
        // Must be allocated before initStrings runs, because a() fills this array lazily using the
        // same indexes as base64Strings.
        decStrings = new String[decCacheSize];
        base64Strings = new String[base64Count];
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = 5616169150825856699L;
            // Mixes the seed with the same constant that a() XORs in when deriving its key.
            long keyOfDecryptionMethod = keySeed ^ 0xb0382e350c29ca5eL;
            Cipher keyOfDecryptionCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // DES key bytes taken from the long, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyOfDecryptionMethod >>> 56);
            for (int byteIdx = 1; byteIdx < 8; byteIdx++) {
                keyBytes[byteIdx] = (byte) (int) (keyOfDecryptionMethod << byteIdx * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the all-zero IV matches the one a() uses.
            keyOfDecryptionCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int tmp0 = 1;
            // With tmp0 equal to 1 the loop body runs once, with tmp1 at 0.
            for (int tmp1 = 0; tmp1 < tmp0; tmp1++) {
                switch (tmp1) {
                    case 0:
                        base64Strings[0] = StringPool.decode("",
                                (byte) 56, 65);
                        base64Strings[1] = TextCodec.decode("",
                                (byte) 56, 67);
                        break;
                    case 1:
                        base64Strings[0] = LiteralDecoder.decodeLiteral("",
                                (byte) 56, 69);
                        base64Strings[1] = CipherText.decode("",
                                (byte) 56, 67);
                        break;
                    case 2:
                        base64Strings[0] = EncodedText.decode("",
                                (byte) 56, 67);
                        break;
                    case 4:
                        base64Strings[0] = HiddenString.decode("",
                                (byte) 56, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Goes through rethrow so that checked exceptions from the crypto calls leave the
            // initializer without being wrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        // Once the channel is closed, any leftover input is dropped so the decoder does not loop
        // over bytes nobody will use.
        if (!context.channel().isActive()) {
            buf.skipBytes(buf.readableBytes());
            return;
        }

        // The mark lets each early return put the reader back at the first prefix byte, so a
        // prefix or frame split across reads is scanned again from the start when more data
        // arrives.
        buf.markReaderIndex();
        for (int count = scanStart; count < maxVarIntBytes; count++) {
            if (!buf.isReadable()) {
                buf.resetReaderIndex();
                return;
            }

            // A signed byte is non-negative only when its top bit is clear, which marks the last
            // byte of a VarInt; for input 0x83 0x01 the first byte reads as -125 and the loop
            // continues, then 0x01 ends the prefix at the second byte.
            if (buf.readByte() >= 0) {
                buf.resetReaderIndex();
                // The index is reset so readVarInt sees the whole prefix again, not just the bytes
                // after the terminating one.
                int length = ByteBufCodec2.readVarInt(buf);

                if (length > maxFrameLength) {
                    throw new CorruptedFrameException(lengthMessageSite(lengthMessageKey, lengthMessageSeed) + length);
                }

                if (buf.readableBytes() >= length) {
                    // The slice shares memory and the reference count with the cumulation buffer,
                    // which the base decoder releases later, so retain keeps the frame valid for
                    // the next handler, which then owns that reference.
                    ByteBuf buf2 = buf.slice(buf.readerIndex(), length).retain();
                    // Moving the reader past the frame marks those bytes as consumed; without it
                    // the same frame would be emitted again.
                    buf.skipBytes(length);
                    list.add(buf2);
                    return;
                }

                // Not enough bytes yet: rewind to the prefix and wait for the next read.
                buf.resetReaderIndex();
                return;
            }
        }

        // Reached only when no terminating byte was found within the scan limit.
        throw new CorruptedFrameException(varIntMessageSite(varIntDescription, varIntOpaqueSeed ^ varIntOpaqueMask));
    }

    // Looked up by name from the bootstrap method
    private static String a(int index, long keyOfDecryptionMethod) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyOfDecryptionMethod ^ 0x7cL ^ 0xb0382e350c29ca5eL;
        if (decStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorText.decode("",
                        (byte) 93, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Mode 2 is decryption, and the zero IV must match the one used when the Base64 text
            // was produced.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            decStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(base64Strings[index])),
                    StandardCharsets.UTF_8);
        }
        return decStrings[index];
    }

    /**
     * Finds a static method of this class, adapts it with asType to the type requested for the
     * call site, and returns it in a MutableCallSite; any failure becomes a RuntimeException
     * naming the site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decodeDescriptor("",
                            (byte) 108, 69), VarIntFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LiteralDecoder.decodeMessage("",
                    (byte) 108, 68) + name
                    + DescriptorText.decodeText("", (byte) 108, 66)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without being declared or
     * wrapped; callers write throw rethrow(...) so the compiler sees that control ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this call site once it is linked; a LinkageError from the first attempt is
     * stored too, so every later call rethrows that same error without trying to link again.
     */
    private static String lengthMessageSite(int key, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument and return types to match siteType exactly: int, long
            // and a String cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method; reflective failures are turned into the
     * matching LinkageError by failure so they can be stored like other linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like lengthMessageSite but uses cell 2, so each message site is linked and cached on
     * its own.
     */
    private static String varIntMessageSite(int key, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each cell set at most once
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked object, or throws the stored error again so a failed link fails the
         * same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it returns a CallSite whose
         * target type equals the requested type; Errors pass through unchanged and any other
         * Throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is a Lookup and passes the result through
         * identity on the class in arguments[2], which casts it to that type.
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
         * A LinkageError cause is returned as it is; otherwise the exception kind picks the error
         * class, with IncompatibleClassChangeError as the default, and the cause is set to the
         * original cause or to the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same undeclared throw as rethrow, used by the call-site methods so exceptions from
         * invokeExact reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
