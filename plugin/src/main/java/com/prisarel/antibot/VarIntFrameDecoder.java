/*
 * Splits an inbound Netty byte stream into frames, each preceded by a variable-length length
 * prefix, and emits every complete frame as a retained slice. Its two error messages come from
 * call sites that invokeFirstSite and invokeSecondSite link lazily through indyBootstraps and
 * Linkage. bootstrap wraps a static method found by name in a call site, and a decrypts an entry
 * of encryptedStrings and caches it in decryptedStrings. The static initializer runs initStrings
 * first, because a reads the encrypted entries.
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
    /**
     * These values are fixed when the class loads: startIndex is 0, rotating 128 right by 5 gives
     * maxVarIntBytes 4, and reversing 256 (bit 8) sets bit 23, so maxFrameSize is 8388608.
     */
    static int startIndex = 0 >>> 86 | 0 << -86;
    static int maxVarIntBytes = 128 >>> 5 | 128 << -5;
    static int maxFrameSize = Integer.reverse(256);

    /**
     * siteIdA reverses 0 to 0, and siteIdB rotates 1 by 0 to 1. seedC and seedD repeat seedA and
     * seedB, so both sites get the same XOR seed.
     */
    static int siteIdA = Integer.reverse(0);
    static long seedA = Long.reverse(4197080900286569180L);
    static long seedB = Long.reverse(-5908722711110090752L);
    static int siteIdB = 1 >>> 224 | 1 << ~224 + 1;
    static long seedC = Long.reverse(4197080900286569180L);
    static long seedD = Long.reverse(-5908722711110090752L);

    /**
     * Reversing 2^30 gives 2, so each table holds indexes 0 and 1, and any other index makes a
     * throw ArrayIndexOutOfBoundsException.
     */
    static int decryptedCount = Integer.reverse(1073741824);
    static int encryptedCount = Integer.reverse(1073741824);
    static String[] decryptedStrings = new String[decryptedCount];
    static String[] encryptedStrings = new String[encryptedCount];
    static long cipherKey = 4276753743806004316L;

    // Fills the table of encrypted strings
    static void initStrings() {
        long _cipherKey = cipherKey ^ 0x34de83cc4d6ba388L;
        try {
            Cipher _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory _secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: byte i is shifted to
            // the top and then moved down by an unsigned shift of 56.
            byte[] _cipher_key = new byte[8];
            _cipher_key[0] = (byte) (_cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                _cipher_key[i] = (byte) (_cipherKey << i * 8 >>> 56);
            }
            _cipher.init(Cipher.DECRYPT_MODE, _secretKeyFactory.generateSecret(new DESKeySpec(_cipher_key)),
                    new IvParameterSpec(new byte[8]));
            // With _mod at 1 the loop body runs once, for _i 0, so only case 0 fills
            // encryptedStrings[0] and [1].
            int _mod = 1;
            for (int _i = 0; _i < _mod; _i++) {
                switch (_i) {
                case 0: {
                    encryptedStrings[0] = StringDecoderD2.decrypt("", (byte) 101, 66);
                    encryptedStrings[1] = ChatStrings.unscramble("", (byte) 101, 67);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = StringDecoderK.decrypt("", (byte) 101, 66);
                    encryptedStrings[1] = StringSource.unscramble("", (byte) 101, 67);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = ProtocolDecoderB.reveal("", (byte) 101, 70);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = BufferHandlerC.decode("", (byte) 101, 65);
                    break;
                }
                default:
                    break;
                }
            }
        } catch (Throwable _e) {
            // The original Throwable leaves unwrapped; in the static initializer a non-Error
            // becomes ExceptionInInitializerError, and the class fails to load.
            throw rethrow(_e);
        }
    }

    static {
        initStrings();
    }

    // Links a call site to the string decryption method
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method whose name and descriptor are built at run time, adapts it to
            // the requested type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unscramble("", (byte) 9, 67),
                            VarIntFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decode("", (byte) 9, 65) + name
                    + ProtocolDecoderB.decode("", (byte) 9, 65) + type.toString(), e);
        }
    }

    /**
     * ByteToMessageDecoder calls this with the accumulated bytes. It emits at most one frame per
     * call and relies on the base class calling again while input keeps being consumed.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!ctx.channel().isActive()) {
            // Bytes that arrive for an inactive channel are discarded, so none of them is decoded.
            in.skipBytes(in.readableBytes());
            return;
        }
        // The mark records where the prefix starts, so each early return can rewind and the next
        // call reads the prefix again.
        in.markReaderIndex();
        // Checks up to 4 bytes for the end of the prefix, where a negative byte has its high bit
        // set and more bytes follow. For 0xAC 0x02, 0xAC reads as -84 and the loop continues, then
        // 0x02 ends the prefix after two bytes.
        for (int i = startIndex; i < maxVarIntBytes; i++) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            if (in.readByte() < 0)
                continue;
            // Rewinds so that readVarInt starts at the first byte of the prefix.
            in.resetReaderIndex();
            int size = VarIntReader.readVarInt(in);
            if (size > maxFrameSize) {
                // A size above 8388608 is rejected with the first site's string followed by the
                // size.
                throw new CorruptedFrameException(invokeFirstSite(siteIdA, seedA ^ seedB) + size);
            }
            if (in.readableBytes() < size) {
                // The body is incomplete, so rewinding to the mark leaves the prefix unread as
                // well.
                in.resetReaderIndex();
                return;
            }
            // The slice shares the buffer's memory. retain keeps it alive after the base class
            // releases the accumulated bytes, so whoever receives the frame must release it.
            out.add(in.slice(in.readerIndex(), size).retain());
            in.skipBytes(size);
            return;
        }
        // All 4 bytes had the high bit set, so the prefix is too long.
        throw new CorruptedFrameException(invokeSecondSite(siteIdB, seedC ^ seedD));
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The key depends on seed, so a different seed gives a different key for the same entry.
        long _cipherKey = seed ^ 117L ^ 0x34de83cc4d6ba388L;
        // Results are cached per index, so later calls skip the cipher.
        if (decryptedStrings[index] == null) {
            Cipher _cipher;
            SecretKeyFactory _secretKeyFactory;
            try {
                _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _secretKeyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception _e) {
                throw new RuntimeException(StringDecoderE.reveal("", (byte) 118, 70));
            }
            // This is the same most-significant-first split of the key as in initStrings.
            byte[] _cipher_key = new byte[8];
            _cipher_key[0] = (byte) (_cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                _cipher_key[i] = (byte) (_cipherKey << i * 8 >>> 56);
            }
            _cipher.init(Cipher.DECRYPT_MODE, _secretKeyFactory.generateSecret(new DESKeySpec(_cipher_key)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and keeps the UTF-8 text.
            decryptedStrings[index] = new String(_cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * T is inferred as an unchecked type at the call, so a checked Throwable escapes undeclared
     * and unwrapped, and the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String invokeFirstSite(int siteId, long seed) {
        // Cell 0 holds the first site, which is linked on first use and then reused.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(indyBootstraps(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking error is cached too, so each later call rethrows it instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, and Linkage.site has already
            // checked that the target has siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle indyBootstraps() {
        // Cell 1 caches the handle shaped like bootstrap, and both sites share it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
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

    private static String invokeSecondSite(int siteId, long seed) {
        // Works like invokeFirstSite, but keeps the second site in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(indyBootstraps(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them
    private static final class Linkage {
        /**
         * Cell 0 holds the first site, cell 1 the bootstrap handle and cell 2 the second site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so the first of several racing threads wins,
            // and the read-back gives each caller that winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The stored error is thrown again, as the same instance, on each access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType, and a site whose target type differs is
                // refused.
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
                // A bootstrap that cannot take a Lookup first is refused, and that Error passes
                // the catch below unchanged.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the class in arguments[2] converts the bootstrap's result
                // to that type, or it throws ClassCastException, which is then wrapped.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is, or else the exception type picks the
            // error. For example, a NoSuchMethodException from findStatic becomes a
            // NoSuchMethodError with the same message.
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
            // The cause is the exception's own cause if it has one, else the exception itself, and
            // initCause works because the new error has no cause yet.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This is the same unchecked rethrow as rethrow, so a target's exceptions escape
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
