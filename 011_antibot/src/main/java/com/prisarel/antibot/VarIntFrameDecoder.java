/*
 * Splits an inbound byte stream into frames that each begin with a VarInt length, passing each
 * complete frame on as a retained slice of the input. When input is partial, decode rewinds the
 * reader index and returns, so ByteToMessageDecoder calls it again as more bytes arrive. The error
 * text for bad lengths comes from decryptSite or decryptSiteAlt. Each links a call site through
 * bootstrap on first use, caches it in Linkage.cells and invokes it with an index and key. Strings
 * loaded by initEncryptedStrings are decrypted lazily and cached in decryptedStrings.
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VarIntFrameDecoder extends ByteToMessageDecoder {
    /**
     * Integer.reverse mirrors the bit order, so these are 1, 0, 8388608 (2^23), 4 and 0. The
     * length prefix is read for at most four bytes.
     */
    private static final int errorSeed = Integer.reverse(Integer.MIN_VALUE), lengthSeed = Integer.reverse(0),
            maxFrameLength = Integer.reverse(256), maxVarIntBytes = Integer.reverse(536870912),
            readStart = Integer.reverse(0);
    private static final long errorKey = Long.reverse(-3637409500579522394L),
            frameKeyHigh = Long.reverse(1406622082075433126L), frameKeyLow = Long.reverse(-2449958197289549824L);
    private static long stringKey;
    /**
     * Shift distances are taken mod 32, so this is 64 >>> 5 | 64 << 27, a rotation giving 2. The
     * next line likewise gives 2, so both arrays hold indexes 0 and 1.
     */
    private static final int encryptedCount = 64 >>> 69 | 64 << -69;
    private static final int decryptCacheSize = 8192 >>> 108 | 8192 << -108;
    /**
     * A null slot in decryptedStrings means that index has not been decrypted yet.
     */
    private static String[] encryptedStrings, decryptedStrings;

    static {
        decryptedStrings = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
        // An inactive channel has all readable bytes discarded, so nothing is decoded for a closed
        // connection.
        if (!context.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        // Every early return rewinds to this mark, the first byte of the length, so the next call
        // starts the frame over.
        in.markReaderIndex();
        // the frame starts with a VarInt length; wait until its last byte has arrived
        for (int i = readStart; i < maxVarIntBytes; i++) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            // A byte with its sign bit clear ends the VarInt: for bytes 0x85 0x01 the loop
            // continues past 0x85 and stops at 0x01, after two bytes.
            if (in.readByte() >= 0) {
                // The length is complete, so the reader index goes back to let readVarInt read it
                // from its first byte.
                in.resetReaderIndex();

                int size = PacketIO.readVarInt(in);
                if (size > maxFrameLength) {
                    throw new CorruptedFrameException(decryptSite(lengthSeed, frameKeyHigh ^ frameKeyLow) + size);
                }

                if (in.readableBytes() < size) {
                    // The body is incomplete; rewinding also undoes the length read, so it is read
                    // again next time.
                    in.resetReaderIndex();
                    return;
                }

                // The slice shares memory with the cumulation buffer; retain keeps it alive after
                // the decoder releases that buffer, so whoever receives the frame must release it.
                ByteBuf frame = in.slice(in.readerIndex(), size).retain();
                // Moving past the body makes the next decode call begin at the following frame.
                in.skipBytes(size);

                out.add(frame);
                return;
            }
        }
        // Reached when four bytes in a row all had the sign bit set, meaning the length prefix is
        // longer than allowed.
        throw new CorruptedFrameException(decryptSiteAlt(errorSeed, errorKey));
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class adapted with asType
     * to the requested type. Any lookup failure becomes a RuntimeException naming the call site
     * and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextK.descriptor("", (byte) 42, 67), VarIntFrameDecoder.class.getClassLoader())).asType(type));

            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(MessageTextD.errorPrefix("", (byte) 42, 69) + name + StringDecoderA.errorSeparator("", (byte) 42, 65) + type.toString(), e);
        }
    }

    // found by name from bootstrap, so the name must stay as it is
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two XOR constants before it becomes the eight key bytes.
        key ^= 0x7BL;
        key ^= 0x7B7CDDAED12A295BL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorDecoder.errorMessage("", (byte) 106, 70));
            }
            // Key bytes are taken big-endian from the long, so 0x0102030405060708 gives the bytes
            // 01 through 08.
            byte[] keyBytes = new byte[8];
            int i = 1;
            keyBytes[0] = (byte) (int) (key >>> 56);
            while (i < 8) {
                keyBytes[i] = (byte) (int) (key << (i * 8) >>> 56);
                i++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8, then cached under
            // its index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            stringKey = 7285077060941947336L;
            long key = stringKey;
            key ^= 0x7B7CDDAED12A295BL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            int i = 1;
            keyBytes[0] = (byte) (int) (key >>> 56);
            while (i < 8) {
                keyBytes[i] = (byte) (int) (key << (i * 8) >>> 56);
                i++;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With n at 1 the loop runs once, with j equal to 0, so entries 0 and 1 come from the
            // case 0 calls.
            int n = 1;
            int j = 0;
            while (j < n) {
                switch (j) {
                    case 1:
                        encryptedStrings[0] = MessageDecoder.cipherText("", (byte) 115, 65);
                        encryptedStrings[1] = MessageTextK.cipherText("", (byte) 115, 70);
                        break;
                    case 0:
                        encryptedStrings[0] = ErrorMessageDecoder.cipherText("", (byte) 115, 68);
                        encryptedStrings[1] = ErrorMessages.cipherText("", (byte) 115, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder.altCipherText("", (byte) 115, 68);
                        break;

                    case 4:
                        encryptedStrings[0] = ChannelDecoder.cipherText("", (byte) 115, 70);
                        break;

                }
                j++;
            }
        } catch (Throwable throwable) {
            // This lets any throwable, checked ones included, escape unwrapped, so a failure here
            // stops the class from initializing.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased and never checked at run time, so a checked throwable passes through
     * undeclared; the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Caches one linking result per cell, either a value or the LinkageError that linking raised.
     * Cell 0 belongs to decryptSite, cell 1 to the bootstrap handle and cell 2 to decryptSiteAlt.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first result stored wins; reading the cell back
            // makes racing threads all use that one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every call, so a cell that failed to link keeps
            // failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested call site type, so a bootstrap result whose target type
                // differs is rejected before it is cached.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, while anything else thrown by the bootstrap
                // becomes a BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error, for example
         * NoSuchMethodException to NoSuchMethodError. A cause that is already a LinkageError is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            linkageError.initCause((e.getCause() == null) ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Looks up the bootstrap method handle once and caches it or its failure in cell 1. The stored
     * outcome is returned or thrown on every later call.
     */
    private static MethodHandle _bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(VarIntFrameDecoder.class, "", _bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType _bootstrapType() {
        // These parameter types and the Object return match the bootstrap method's signature,
        // which findStatic requires.
        Class<?>[] parts = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parts);
    }

    /**
     * The call site type (int, long) -> String must match the invokeExact calls below exactly, and
     * Linkage.site checks the target against it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] burlap = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, burlap);
    }

    /**
     * Links its call site on first use and keeps it in cell 0. After that it only invokes the
     * cached target with the index and key.
     */
    private static String decryptSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle trueTarget = _bootstrap();
                MethodType callSiteType = bootstrapType();
                linked = Linkage.keep(0,
                        Linkage.site(trueTarget, MethodHandles.lookup(), "", callSiteType), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }

        CallSite site = (CallSite) linked.get();

        String result;
        try {
            result = (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked exceptions from the target are rethrown unwrapped rather than wrapped.
            throw Linkage.pass(thrown);
        }

        return result;
    }

    /**
     * Works like decryptSite but keeps its own call site in cell 2, so each caller links
     * independently.
     */
    private static String decryptSiteAlt(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle trueTarget = _bootstrap();
                MethodType callSiteType = bootstrapType();
                linked = Linkage.keep(2,
                        Linkage.site(trueTarget, MethodHandles.lookup(), "", callSiteType), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }

        CallSite site = (CallSite) linked.get();

        String result;
        try {
            result = (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }

        return result;
    }
}
