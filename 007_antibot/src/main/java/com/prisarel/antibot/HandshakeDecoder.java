/*
 * Splits an inbound Netty byte stream into frames, each led by a variable-length integer length,
 * and closes the connection when that prefix is malformed or too long, or when too many bytes pile
 * up while the prefix limit is low. decode hands off to decodeFrame, which does one of three
 * things: it emits a retained slice for each complete frame, rewinds to its mark to wait for more
 * bytes, or calls closeInvalidChannel to count a retry, maybe report the address and log, then
 * drop the channel. Log and error text comes from a static string table that the class initializer
 * fills, read through call sites linked once and cached in CallLinkage slots.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Lombok builds a constructor over the three final fields in declaration order and setters for the
 * non-final instance field; static and final fields get none.
 */
@RequiredArgsConstructor
@Setter
public class HandshakeDecoder extends ByteToMessageDecoder {

    /**
     * Both constants are set only in the static block, after the string tables exist, because
     * DECODED_VALUE is read through the decrypting call path.
     */
    private static final int maxFrameSize;
    public static final String DECODED_VALUE;

    /**
     * thresholdA and thresholdB drive the early size check in decodeFrame; the long seed pairs
     * below are XORed together to form the long argument of each decryptLinked call.
     */
    private static int thresholdA = (48 >>> 100 | 48 << -100) & ~0x00000000;
    private static int thresholdB = (64000 >>> 230 | 64000 << ~230 + 1) & ~0x00000000;
    private static int initialCount = Integer.reverse(0x00000000);
    private static int offsetD = 0x00000000 >>> 85 | 0x00000000 << ~85 + 1;
    private static long seedE = Long.reverse(-4844438111473009430L);
    private static long seedF = Long.reverse(-6196953087261802496L);
    private static int offsetG = (0x00000000 >>> 156 | 0x00000000 << ~156 + 1) & ~0x00000000;
    private static int stateH = Integer.reverse(0xC0000000);
    private static int maskI = (0x00000000 >>> 240 | 0x00000000 << ~240 + 1) & ~0x00000000;
    private static int maskJ = 0x00000001 >>> 0 | 0x00000001 << -0;
    private static int maskK = Integer.reverse(-1);
    private static long seedL = Long.reverse(1640745351940504810L);
    private static int maskM = (0x00000001 >>> 127 | 0x00000001 << ~127 + 1) & ~0x00000000;
    private static int maskN = Integer.reverse(-1);
    private static long seedO = Long.reverse(1640745351940504810L);
    private static int maskP = Integer.reverse(0xC0000000);
    private static long seedQ = Long.reverse(1640745351940504810L);
    private static int maskR = Integer.reverse(0x20000000);
    private static long seedS = Long.reverse(-4844438111473009430L);
    private static long seedT = Long.reverse(-6196953087261802496L);
    private static int maskU = Integer.reverse(0xA0000000);
    private static long seedV = Long.reverse(-4844438111473009430L);
    private static long seedW = Long.reverse(-6196953087261802496L);
    private static int countX = 0x00000000 >>> 137 | 0x00000000 << -137;
    private static int limitY = 0x00000003 >>> 192 | 0x00000003 << -192;
    private static int limitZ = 0x20000000 >>> 60 | 0x20000000 << ~60 + 1;
    private static int sizeAa = (114688 >>> 174 | 114688 << -174) & ~0x00000000;
    private static int sizeAb = (7168 >>> 10 | 7168 << ~10 + 1) & ~0x00000000;
    private static int maxAc = 1073741855 >>> 219 | 1073741855 << ~219 + 1;
    private static int maskAd = Integer.reverse(1610612736);
    private static long seedAe = Long.reverse(-4844438111473009430L);
    private static long seedAf = Long.reverse(-6196953087261802496L);

    /**
     * decryptedStrings caches plain text by index; encryptedStrings holds the Base64 cipher text
     * that fills it lazily.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long key;

    static {
        decryptedStrings = new String[sizeAa];
        encryptedStrings = new String[sizeAb];
        initEncryptedStrings();
        maxFrameSize = maxAc;
        DECODED_VALUE = decryptLinked0(maskAd, seedAe ^ seedAf);
    }

    /**
     * settings supplies ipHash and remoteAddress for reporting and logging, reporter is told about
     * addresses on rejection, and sessionManager counts retries and exposes the state checked in
     * closeInvalidChannel.
     */
    private final ProxyGuardHandler settings;
    private final AddressFilter reporter;
    private final PlayerGuard sessionManager;
    /**
     * The prefix byte limit depends on whether BotGuard is in alert mode when the handler is
     * built; a later call to resetExpectedLength replaces it.
     */
    private int expectedLength = BotGuard.isAlertMode() ? limitY : limitZ;

    /**
     * This changes only later decode passes; bytes already consumed are unaffected.
     */
    public void resetExpectedLength() {
        this.expectedLength = stateH;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, java.util.List<Object> out) {
        // Every Throwable is caught and logged here, so nothing from decodeFrame reaches the Netty
        // pipeline's exception handling.
        try {
            decodeFrame(ctx, in, out);
        } catch (Throwable throwable) {
            Logger2.error(decryptLinked1(offsetD, seedE ^ seedF), throwable, new Object[offsetG]);
        }
    }

    private void decodeFrame(ChannelHandlerContext ctx, ByteBuf in, java.util.List<Object> out) {
        // Bytes arriving for a closed channel are dropped so ByteToMessageDecoder does not keep
        // them accumulated.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // A short prefix limit combined with a large backlog is treated as abuse before any
        // parsing starts.
        if (expectedLength < thresholdA && in.readableBytes() > thresholdB) {
            closeInvalidChannel(ctx, in);
            return;
        }

        // The mark lets every early exit rewind to the start of the prefix, so a partial frame is
        // parsed again whole on the next call.
        in.markReaderIndex();
        int length = initialCount;
        // Scan the length prefix: bytes with the high bit set continue it
        for (; length < expectedLength; ++length) {
            // The prefix is still incomplete, so wait for more data rather than reject.
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }

            // A non-negative byte has its high bit clear and ends the prefix; for example, the
            // bytes 0x85 0x01 take two passes and give a length of 5 + 1×128 = 133.
            if (in.readByte() >= 0) {
                in.resetReaderIndex();
                boolean complete = false;

                // The prefix is re-read from the mark as a full integer, still capped at
                // expectedLength bytes.
                int lengthV = ByteBufCodec2.readVarintLimited(in, expectedLength);
                // A zero or negative length leaves the loop through break and closes the channel.
                if (lengthV > 0) {
                    if (in.readableBytes() >= lengthV) {
                        // The slice shares memory with the accumulated buffer; retain gives the
                        // downstream handler its own reference to release, and skipBytes moves
                        // past the frame so it is not emitted twice.
                        ByteBuf frame = in.slice(in.readerIndex(), lengthV).retain();
                        in.skipBytes(lengthV);
                        out.add(frame);
                        complete = true;
                    }

                    // When the body has not fully arrived, rewinding puts the prefix back so the
                    // next call starts from the length again.
                    if (!complete) {
                        in.resetReaderIndex();
                    }
                    return;
                }
                break;
            }
        }

        // Reached when expectedLength continuation bytes pass without a terminating byte, or when
        // the decoded length is not positive.
        closeInvalidChannel(ctx, in);
    }

    private void closeInvalidChannel(ChannelHandlerContext ctx, ByteBuf buffer) {
        // The retry is counted before the state is read, so the state checked next may already
        // reflect this rejection.
        sessionManager.countRetry();
        if (sessionManager.getState().getName()) {
            reporter.touch(settings.ipHash);
        }
        // Logging is gated by BotGuard; counting, reporting, draining and closing happen whatever
        // it returns.
        if (BotGuard.allowConnection((byte) maskI)) {
            // The middle word of the message depends on the same session state that decided the
            // report above.
            String stateText = sessionManager.getState().getName() ? decryptLinked2(maskJ & maskK, seedL) : decryptLinked3(maskM & maskN, seedO);
            String prefix = decryptLinked4(maskP, seedQ);
            String infix = decryptLinked5(maskR, seedS ^ seedT);
            String suffix = decryptLinked6(maskU, seedV ^ seedW);
            Logger2.info(prefix + stateText + infix + settings.remoteAddress + suffix, new Object[countX]);
        }
        // Draining first keeps ByteToMessageDecoder from calling decode again on leftover bytes of
        // a channel being closed.
        buffer.skipBytes(buffer.readableBytes());
        ctx.channel().close();
    }

    /**
     * Linking entry for the call sites: it finds a static method of this class by name and
     * descriptor, adapts it to the requested type and wraps it in a MutableCallSite; lookup
     * failures become a RuntimeException naming the call site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(HandshakeDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA3.decode("", (byte) 58, 67), HandshakeDecoder.class.getClassLoader()));
            MethodHandle adapted = target.asType(type);
            return new MutableCallSite(adapted);
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder16.decode("", (byte) 58, 67) + name + StringDecoder.decode("", (byte) 58, 67) + type.toString(), e);
        }
    }


    /**
     * Runs once from the static block and must finish before any decryptLinked call, because a
     * reads encryptedStrings by index.
     */
    private static void initEncryptedStrings() {
        try {
            key = 6286623458165564221L;
            // The stored key is XORed with a fixed mask before use; a applies the same mask.
            long adjustedKey = key ^ 0x440267167a93055L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spread the long over an 8-byte DES key, most significant byte first
            byte[] keyBytes = new byte[8];
            // For example, 0x0102030405060708 yields bytes 01 through 08: pass i = 1 shifts left 8
            // so byte 02 is on top, then >>> 56 isolates it.
            keyBytes[0] = (byte)(byte)(adjustedKey >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(byte)(adjustedKey << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int bound = 1;

            // Each pass fills slots of encryptedStrings from the case that matches i.
            for(int i = 0; i < bound; ++i) {
                switch(i) {
                    case 1:
                        encryptedStrings[0] = StringDecoder11.decrypt("", (byte)35, 68);
                        encryptedStrings[1] = StringDecoderF.decrypt("", (byte)35, 68);
                        encryptedStrings[2] = StringDecoder12.restore("", (byte)35, 70);
                        encryptedStrings[3] = StringDecoder12.unscramble("", (byte)35, 69);
                        encryptedStrings[4] = StringDecoderJ.unmask("", (byte)35, 66);
                        encryptedStrings[5] = StringDecoderF.decrypt("", (byte)35, 68);
                        encryptedStrings[6] = StringDecoder.restore("", (byte)35, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF.unscramble("", (byte)35, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextDecoderOne.unmask("", (byte)35, 66);
                        break;
                    case 0:
                        encryptedStrings[0] = StringDecryptorD.restore("", (byte)35, 70);
                        encryptedStrings[1] = StringDecoder1.decode("", (byte)35, 67);
                        encryptedStrings[2] = StringDecoder8.decrypt("", (byte)35, 68);
                        encryptedStrings[3] = StringDecoderD.unscramble("", (byte)35, 69);
                        encryptedStrings[4] = StringDecryptorD.decrypt("", (byte)35, 68);
                        encryptedStrings[5] = StringDecoder1.decrypt("", (byte)35, 68);
                        encryptedStrings[6] = StringDecoderD.decode("", (byte)35, 67);
                }
            }

        } catch (Throwable thrown) {
            // rethrow lets checked failures leave the static initializer unwrapped; the leading
            // throw only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    /**
     * Lazily decrypts entry index and caches it, so later calls with that index return the cached
     * text whatever seed they pass. The index must fit both arrays, or indexing throws.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with 85 and the shared mask, so each call site's seed
        // selects the key for its entry.
        long adjustedKey = seed ^ 85L ^ 0x440267167a93055L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB.unmask("", (byte) 40, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(byte)(adjustedKey >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(byte)(adjustedKey << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8 before caching; a
            // wrong key surfaces as BadPaddingException to the caller.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * The unchecked cast to T makes the compiler accept a checked Throwable as if unchecked; the
     * object is rethrown unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Call sites are linked lazily through the bootstrap handle and cached per slot
    private static String decryptLinked0(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(0);
    if (l == null) {
        try {
            l = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(0, null, e); }
    }

    try {
        // invokeExact needs the arguments and the String cast to match the target type exactly;
        // CallLinkage.site has already checked that the target type equals decryptType().
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * Slot 1 caches the method handle that every decryptLinked call site is built from; a failed
 * lookup becomes a LinkageError through CallLinkage.failure and is cached there.
 */
private static java.lang.invoke.MethodHandle linkHandle() {
    CallLinkage l = CallLinkage.cells.get(1);
    if (l == null) {
        try {
            l = CallLinkage.keep(1, MethodHandles.lookup().findStatic(HandshakeDecoder.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            l = CallLinkage.keep(1, null, CallLinkage.failure(e));
        } catch (LinkageError e) {
            l = CallLinkage.keep(1, null, e);
        }
    }

    return (java.lang.invoke.MethodHandle) l.get();
}

/**
 * Matches the bootstrap signature: Lookup, name, and type in, Object out.
 */
private static java.lang.invoke.MethodType bootstrapType() {
    Class<?> b0 = MethodHandles.Lookup.class;
    Class<?> b1 = String.class;
    Class<?> b2 = MethodType.class;
    Class<?>[] p = new Class[] { b0, b1, b2 };
    return java.lang.invoke.MethodType.methodType(Object.class, p);
}

private static java.lang.invoke.MethodType decryptType() {
    Class<?>[] p = new Class[] { Integer.TYPE, Long.TYPE };
    return java.lang.invoke.MethodType.methodType(String.class, p);
}

/**
 * Same scheme as decryptLinked0, on slot 2.
 */
private static String decryptLinked1(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(2);
    if (l == null) {
        try {
            l = CallLinkage.keep(2, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(2, null, e); }
    }

    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * Same scheme, slot 3.
 */
private static String decryptLinked2(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(3);
    if (l == null) {
        try {
            l = CallLinkage.keep(3, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(3, null, e); }
    }

    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * Same scheme, slot 4.
 */
private static String decryptLinked3(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(4);
    if (l == null) {
        try {
            l = CallLinkage.keep(4, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(4, null, e); }
    }

    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * Same scheme, slot 5.
 */
private static String decryptLinked4(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(5);
    if (l == null) {
        try {
            l = CallLinkage.keep(5, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(5, null, e); }
    }

    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * Same scheme, slot 6.
 */
private static String decryptLinked5(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(6);
    if (l == null) {
        try {
            l = CallLinkage.keep(6, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(6, null, e); }
    }

    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * Same scheme, slot 7.
 */
private static String decryptLinked6(int p0, long p1) {
    CallLinkage l = CallLinkage.cells.get(7);
    if (l == null) {
        try {
            l = CallLinkage.keep(7, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) { l = CallLinkage.keep(7, null, e); }
    }

    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
        throw CallLinkage.pass(thrown);
    }
}

/**
 * One immutable cell per link result, holding either a value or the LinkageError raised while
 * linking it. The eight slots are taken by the seven decryptLinked methods (0 and 2 to 7) and
 * linkHandle (1).
 */
private static final class CallLinkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet stores only into an empty slot, so when threads race the first result wins and
     * every caller then uses the stored cell, not its own.
     */
    static CallLinkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new CallLinkage(value, error)); return cells.get(i); }
    Object get() { if (error != null) throw error; return value; }
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... boot) {
        try {
            Object value = bootstrap.invokeWithArguments(boot);
            if (!(value instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
            // boot[2] is the requested MethodType; a target of any other type is rejected here
            // instead of failing later inside invokeExact.
            if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(boot[2])) throw new java.lang.invoke.WrongMethodTypeException();
            return value;
        } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... boot) {
        try {
            // The bootstrap must take at least two parameters with Lookup first; its result is
            // passed through an identity handle for the class in boot[2], which checks or converts
            // it to that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return java.lang.invoke.MethodHandles.identity((Class<?>) boot[2]).invoke(bootstrap.invokeWithArguments(boot));
        } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
    /**
     * A LinkageError cause is returned as is; otherwise the reflective exception maps to the
     * matching error type, defaulting to IncompatibleClassChangeError, and keeps the original
     * cause, or the exception itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }
    /**
     * Same unchecked rethrow as rethrow above, used after a failed call-site invocation.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
}
}
