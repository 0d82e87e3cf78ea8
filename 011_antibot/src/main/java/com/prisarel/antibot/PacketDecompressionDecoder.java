/*
 * Decodes inbound Netty frames whose body starts with a VarInt giving the uncompressed length. A
 * zero length passes the frame on unchanged. Any other length is inflated into a new direct buffer
 * through the handler's CompressionCodec, and the channel is closed if the data is malformed or
 * its size differs from the declared length. The codec is configured when the handler joins the
 * pipeline and released when it leaves. A static string table, filled in the static initializer
 * and decrypted lazily through a cached method-handle call site, supplies the message that
 * exceptionCaught logs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecompressionDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * Both arrays use the same index: initStrings fills encryptedStrings, and the method a caches
     * each decrypted result in decryptedStrings.
     */
    private static String[] encryptedStrings, decryptedStrings;
    private static long cipherKey;

    private static long fallbackKey = Long.reverse(-2879573193585644924L);

    /**
     * Every `0 >>> n | 0 << ~n + 1` term evaluates to 0, so level, errorFlags and enabled are 0.
     * maxLength is 5, flagMask is -1, and both counts are 1.
     */
    private static int level = 0 >>> 213 | 0 << ~213 + 1, maxLength = Integer.reverse(-1610612736), errorFlags = 0 >>> 134 | 0 << ~134 + 1, flagMask = Integer.reverse(-1), enabled = (0 >>> 233 | 0 << ~233 + 1) & ~0, encryptedCount = Integer.reverse(Integer.MIN_VALUE), decryptedCount = Integer.reverse(Integer.MIN_VALUE);

    /**
     * There is one codec per handler instance, so each channel's pipeline gets its own inflater
     * state.
     */
    private final CompressionCodec decompressor = new CompressionCodec();

    // Looked up by name through the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int flags, long fallbackKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived by XORing the caller's key with two constants, so the same index
        // decrypts correctly only when callers pass a matching key.
        long keySeed = fallbackKey ^ 0x22L ^ 0x88ebd4f177c5e794L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string.
        if (decryptedStrings[flags] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(LiteralDecoderSeven.decode("", (byte) 23, 66));
            }

            // The 64-bit seed is split big-endian: shifting left by 8·i and then unsigned right by
            // 56 isolates byte i. For example, byte 1 is bits 55–48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++)
                keyBytes[byteIndex] = (byte) (keySeed << (byteIndex * 8) >>> 56);

            // The cipher uses an all-zero IV, and its output is decoded as UTF-8 after the Base64
            // text is decoded.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[flags] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[flags])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[flags];
    }

    @Override
    public void handlerAdded(final ChannelHandlerContext ctx) {
        // Both static values are 0 as initialised, so this call is configure(false, 0).
        this.decompressor.configure(enabled != 0, level);
    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) {
        // maxLength (5) is passed to readVarInt as its limit.
        final int readableBytes = ByteBufWriter.readVarInt(in, maxLength);

        if (readableBytes == 0) {
            // MessageToMessageDecoder releases the input after decode returns, so the pass-through
            // buffer is retained to stay alive downstream.
            out.add(in.retain());
        } else {
            ByteBuf uncompressed = ctx.alloc().directBuffer();
            try {
                this.decompressor.decompress(in, uncompressed);
                // For example, a header of 300 with 299 inflated bytes closes the channel.
                if (uncompressed.readableBytes() != readableBytes) {
                    ctx.close();
                } else {
                    out.add(uncompressed);
                    // Clearing the local hands ownership to the out list, so the finally block
                    // releases the buffer only on the close paths.
                    uncompressed = null;
                }
            } catch (DataFormatException e) {
                ctx.close();
            } finally {
                if (uncompressed != null) {
                    uncompressed.release();
                }
            }
        }
    }

    @Override
    public void handlerRemoved(final ChannelHandlerContext ctx) {
        // The codec is released when the handler leaves the pipeline, pairing with the configure
        // call in handlerAdded.
        this.decompressor.release();
    }

    /**
     * The bootstrap finds the static method named "a" with a descriptor read from the string
     * table, adapts it to the requested type and wraps it in a MutableCallSite. Any failure is
     * rethrown with the name and type in the message.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecompressionDecoder.class, new String(new byte[] { 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextD.decode("", (byte) 105, 68), PacketDecompressionDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherDecoder.decode("", (byte) 105, 69) + name + LiteralDecoderOne.decode("", (byte) 105, 67) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            // The seed is the key XORed with the same constant that a uses, and the loop then
            // fills entries by index.
            cipherKey = 2401801546343747641L;
            long keySeed = cipherKey ^ 0x88ebd4f177c5e794L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++)
                keyBytes[byteIndex] = (byte) (keySeed << (byteIndex * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int index = 0; index < encryptedStrings.length; index++) {
                String result;
                switch (index) {
                    case 0:
                        result = LiteralDecoderOne.decrypt("", (byte) 54, 66);
                        break;
                    case 1:
                        result = MessageTextQ.decode("", (byte) 54, 69);
                        break;
                    case 2:
                        result = MessageTextV.decode("", (byte) 54, 65);
                        break;
                    case 4:
                        result = MessageTextD.decrypt("", (byte) 54, 65);
                        break;
                    // Any index without a case is skipped and its entry stays null.
                    default:
                        continue;
                }

                encryptedStrings[index] = result;
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, escapes the static initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // An IOException only closes the channel. Other causes are logged first with the table
        // string at index errorFlags & flagMask, which is 0.
        if (!(cause instanceof IOException))
            ErrorLogger.error(callDecryptString(errorFlags & PacketDecompressionDecoder.flagMask, fallbackKey), cause);
        ctx.close();
    }

    /**
     * Because of erasure, the cast to T is unchecked, so a checked throwable propagates without a
     * throws clause. The return type lets callers write `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the decryption call site once through the bootstrap method and invokes it.
    private static String callDecryptString(int flags, long key) {
        // Slot 0 caches the linked call site. On a race, keep's compare-and-set means every thread
        // uses whichever Linkage was stored first. A stored LinkageError is rethrown on every
        // later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which Linkage.site has already
            // checked against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This is the (int,long)String type of the method a, and it is what bootstrap adapts its
     * handle to.
     */
    private static MethodType decryptStringType() {
        Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 1 caches the handle to the bootstrap method. Reflective lookup failures are turned into
     * LinkageErrors so they can be cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketDecompressionDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature (Lookup,String,MethodType)Object matches bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    static {
        // Both arrays hold one entry. They must exist before initStrings writes into
        // encryptedStrings.
        encryptedStrings = new String[encryptedCount];
        decryptedStrings = new String[decryptedCount];
        initStrings();
    }

    private static final class Linkage {

        /**
         * The two slots hold index 0 for the call site and index 1 for the bootstrap handle. Once
         * set, a slot never changes.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(1 + 1);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins, so the returned Linkage may differ from the one built in this
         * call.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It requires a CallSite whose
         * target type equals parameters[2]. Errors propagate as they are, and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle type, Object... parameters) {
            Object result;
            try {
                Object made = type.invokeWithArguments(parameters);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(parameters[2]))
                    throw new WrongMethodTypeException();
                result = made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        static Object constant(MethodHandle type, Object... parameters) {
            Object result;
            try {
                // The handle must take at least two arguments with a Lookup first, or a
                // BootstrapMethodError is thrown.
                if (type.type().parameterCount() < 2 || type.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the bootstrap result through the identity handle of class parameters[2]
                // converts it to that type via invoke.
                result = MethodHandles.identity((Class<?>) parameters[2]).invoke(type.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        /**
         * Reflective exceptions are mapped to their LinkageError counterparts. For example,
         * NoSuchMethodException becomes NoSuchMethodError with e as its cause, and a cause that is
         * already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());

            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
