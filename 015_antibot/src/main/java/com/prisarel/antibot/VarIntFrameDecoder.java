/*
 * Netty decoder that splits the inbound stream into frames, each prefixed by a VarInt length,
 * emitting retained slices and waiting for more bytes when a prefix or body is incomplete.
 * Oversized lengths and over-long prefixes raise CorruptedFrameException, with messages built by
 * two helpers. Those helpers link a call site lazily through bootstrapHandle, caching each result
 * or linkage failure in Linkage's atomic slots. The static initializer sizes the string tables and
 * runs core; a decrypts entries of encoded on demand and caches them in decoded.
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

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Once the channel is inactive, leftover bytes are discarded, so no frame is emitted for a
        // closing connection.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        // Every incomplete path rewinds to this mark, so the next call parses the same prefix from
        // its start.
        in.markReaderIndex();
        // Scans at most maxLengthBytes prefix bytes for one with its high bit clear, which is the
        // last byte of a VarInt.
        for (int i = firstIndex; i < maxLengthBytes; ++i) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            byte current = in.readByte();
            // A non-negative byte ends the VarInt, so the whole prefix is re-read from the mark by
            // PacketIO.readVarInt.
            if (current >= 0) {
                in.resetReaderIndex();
                int length = PacketIO.readVarInt(in);
                // The length is checked before any wait for its bytes, so a frame longer than
                // maxFrameLength is rejected without being buffered.
                if (length > maxFrameLength) {
                    throw new CorruptedFrameException(tooLongMessage(tooLongIndex, tooLongKey ^ tooLongMask) + length);
                }
                // An incomplete body rewinds to the mark, and the length prefix is parsed again
                // when more data arrives.
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                // The slice shares memory with the cumulation buffer; retain keeps it valid after
                // the decoder releases its cumulation, and whoever consumes the frame must release
                // it.
                ByteBuf frame = in.slice(in.readerIndex(), length).retain();
                in.skipBytes(length);
                out.add(frame);
                return;
            }
        }
        // Reached only when every scanned byte had its high bit set, meaning the prefix is longer
        // than allowed.
        throw new CorruptedFrameException(badLengthMessage(badLengthIndex & badLengthMask, badLengthKey));
    }

    /**
     * These statics are assigned in the static block below; the key and mask pairs are combined
     * with XOR or AND only when an error message is built.
     */
    private static long tooLongKey;
    private static String[] encoded;
    private static int maxFrameLength;
    private static int firstIndex = Integer.reverse(0);
    private static long badLengthKey;
    private static int decodedCount;
    private static String[] decoded;
    private static long keySeed;
    private static int encodedCount;
    private static long tooLongMask;
    private static int maxLengthBytes = 4 >>> 224 | 4 << ~224 + 1;
    private static int tooLongIndex;
    private static int badLengthIndex;
    private static int badLengthMask;

    static {
        maxFrameLength = 33554432 >>> 98 | 33554432 << ~98 + 1;
        tooLongIndex = 0 >>> 219 | 0 << ~219 + 1;
        tooLongKey = Long.reverse(-179934647532305960L);
        tooLongMask = Long.reverse(5476377146882523136L);
        badLengthIndex = Integer.reverse(Integer.MIN_VALUE);
        badLengthMask = (-1 >>> 101 | -1 << -101) & ~0;
        badLengthKey = Long.reverse(-5656311794414829096L);
        decodedCount = 65536 >>> 47 | 65536 << ~47 + 1;
        encodedCount = Integer.reverse(1073741824);
        // Indexes passed to a must lie within both arrays, since a reads encoded[index] and caches
        // into decoded[index].
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        // core runs last so the arrays it writes into already exist.
        core();
    }

    /**
     * Resolves a static method of this class from a byte-built name and a descriptor taken from
     * DescriptorSource, adapts it to the requested type and wraps it in a MutableCallSite; any
     * lookup failure becomes a RuntimeException carrying the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.resolve("",
                    (byte) 26, 65), VarIntFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorPrefixSource.reveal("",
                    (byte) 26, 66) + name + ErrorInfixSource.unpack("", (byte) 26, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Derives an 8-byte key from keySeed XOR a constant, initialises a decrypting cipher with an
     * all-zero IV, then fills encoded slots. count is 1, so the loop runs only index 0 and only
     * that case's assignments take effect; any throwable is rethrown unchecked from class
     * initialization.
     */
    private static void core() {
        try {
            keySeed = 1982341176861983167L;
            long key = keySeed ^ 0x21cb6c0ff97d757bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Big-endian split: byte 0 is the top eight bits, and for each later index the left
            // shift drops the earlier bytes before the right shift isolates the next; index 1, for
            // example, yields bits 55 to 48.
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encoded[0] = CipherB.resolve("", (byte) 41, 65);
                        encoded[1] = CipherC.decode("", (byte) 41, 68);
                        break;
                    case 1:
                        encoded[0] = InputStringRedirectionC.decrypt("", (byte) 41, 70);
                        encoded[1] = CipherA.unmask("", (byte) 41, 67);
                        break;
                    case 2:
                        encoded[0] = ParticleRenderer.decode("", (byte) 41, 68);
                        break;
                    case 4:
                        encoded[0] = InputStringRedirectionC.unpack("", (byte) 41, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the plaintext for index, decrypting encoded[index] on first use: the key argument is
     * XORed with two constants, split into eight key bytes as in core, and the Base64-decoded
     * ciphertext is decrypted into UTF-8 and cached. Later calls with the same index return the
     * cached string whatever key they pass.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x32L ^ 0x21cb6c0ff97d757bL;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked exception; key and padding failures
                // propagate as the declared checked exceptions.
                throw new RuntimeException(CipherF.decrypt("", (byte) 98, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (mixedKey << position * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged, checked or not; the
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Slot 0 caches either the call site built from the bootstrap handle with messageType or the
     * LinkageError raised while building it; each call then invokes the site's current target with
     * (i, j), the exact int and long types invokeExact requires.
     */
    private static String tooLongMessage(int i, long j) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            // Any throwable from the target, including a cached linkage failure thrown by get, is
            // rethrown unchanged.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to this class's bootstrap-typed static method; reflective failures
     * are converted to the matching LinkageError and cached, so later calls rethrow the same error
     * instead of retrying the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Must match the (int, long) arguments given to invokeExact and the target type that
     * Linkage.site checks.
     */
    private static MethodType messageType() {
        Class<?>[] classes = {int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same linkage as tooLongMessage but cached in slot 2, so the two messages link and fail
     * independently.
     */
    private static String badLengthMessage(int i, long j) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds one resolved value or the LinkageError raised while resolving it; cells has one slot
     * per lazily linked item, 0 and 2 for the message sites and 1 for the bootstrap handle.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError failure;

        Linkage(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        static Linkage keep(int slot, Object value, LinkageError failure) {
            // compareAndSet lets the first stored result win when threads race; a losing thread
            // returns the winner's cell, so every caller sees the same value or failure.
            cells.compareAndSet(slot, null, new Linkage(value, failure));
            return cells.get(slot);
        }

        /**
         * A stored failure is thrown on every access in place of the value.
         */
        Object get() {
            if (failure != null) {
                throw failure;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with its parameters, rejects a result that is not a CallSite or
         * whose target type differs from parameters[2], and wraps any non-Error throwable in
         * BootstrapMethodError while passing Errors through.
         */
        static Object site(MethodHandle method, Object... parameters) {
            try {
                Object dynamic = method.invokeWithArguments(parameters);
                if (!(dynamic instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) dynamic).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return dynamic;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it, and
         * passes the result through an identity handle for the class in parameters[2], so a result
         * of the wrong type fails there and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle method, Object... parameters) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2])
                        .invoke(method.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause when it already is a LinkageError; otherwise picks the matching
         * subclass, with later checks overriding earlier ones, and sets the cause to the original
         * cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, used for failures from call-site targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
