/*
 * Splits inbound bytes into frames, each led by a variable-length length prefix whose continuation
 * bytes have the high bit set, and passes each frame on as a retained slice. The per-instance
 * limit currentState caps how many prefix bytes may carry that bit. The constructor sets it, and
 * setState and resetState change it later. Malformed, oversized or premature input goes to
 * rejectConnection, which records a failure on the ThrottleState, may block the host through
 * BotSessionTracker, may log a line, drains the buffer and closes the channel. Log and error text
 * comes from the decryptSite methods: each invokes a MutableCallSite that is built through
 * bootstrapCallSite once and then cached in CallSiteCell.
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

public class FrameDecoder extends ByteToMessageDecoder {
    private static long checkFlag;
    private static int loopStart;
    private static long sessionFlag;
    public static final String warningText;
    private static String[] encodedStrings;
    private static int errorMask;
    private static final int packetLimitCopy;
    private static int idleState;
    private static long desSeed;
    private static long linkSeedA;
    private static int flagMaskB;
    private static int errorFlags;
    private final BotSessionTracker tracker;
    private static long stringKeyB;
    private static long stringKeyD;
    private static int resetValue;
    private static String[] decryptedStrings;
    private static int keyBitsA;
    private static int scanStart;
    private static int minState;
    private static long flagKeyB;
    private static int stringIdD;
    private static int activeState;
    private static int unusedState;
    private final SessionContext connection;
    private static long keyC;
    private static long keyA;
    private static int minReadable;
    private static int stringIdA;
    private static int flagMaskA;
    private static int linkMaskA;
    private static long stringKeyC;
    private static int flagBitsC;
    private static int flagMaskC;
    /**
     * Maximum number of prefix bytes with the high bit set before the frame is refused; it is also
     * compared with minState to decide whether a large first read is rejected outright.
     */
    private int currentState;
    private final ThrottleState verifier;
    private static int packetLimit;

    static {
        // Same as Integer.rotateRight(24, 35): Java masks int shift distances to five bits, so the
        // rotation is by 3, and ~35 + 1 equals -35.
        minState = 24 >>> 35 | 24 << ~35 + 1;
        minReadable = Integer.reverse(398458880);
        scanStart = Integer.reverse(0);
        errorFlags = Integer.reverse(0);
        errorMask = Integer.reverse(-1);
        keyA = Long.reverse(5111510684542902641L);
        resetValue = Integer.reverse(-1073741824);
        flagBitsC = Integer.reverse(0);
        flagMaskC = Integer.reverse(Integer.MIN_VALUE);
        flagMaskB = Integer.reverse(-1);
        flagKeyB = Long.reverse(5111510684542902641L);
        flagMaskA = Integer.reverse(1073741824);
        keyC = Long.reverse(5111510684542902641L);
        keyBitsA = 98304 >>> 239 | 98304 << ~239 + 1;
        sessionFlag = Long.reverse(-364866462339620495L);
        stringKeyB = Long.reverse(-4899916394579099648L);
        stringIdA = Integer.reverse(536870912);
        stringKeyC = Long.reverse(5111510684542902641L);
        stringIdD = Integer.reverse(-1610612736);
        stringKeyD = Long.reverse(5111510684542902641L);
        activeState = Integer.reverse(-1073741824);
        idleState = Integer.reverse(1073741824);
        unusedState = Integer.reverse(-536870912);
        loopStart = 939524096 >>> 251 | 939524096 << -251;
        linkMaskA = Integer.reverse(1610612736);
        linkSeedA = Long.reverse(-364866462339620495L);
        checkFlag = Long.reverse(-4899916394579099648L);
        packetLimit = 32000 >>> 101 | 32000 << -101;
        // initTables writes encodedStrings slots 0 to 6, so loopStart must be at least 7 or the
        // class fails to load.
        decryptedStrings = new String[unusedState];
        encodedStrings = new String[loopStart];
        // Must run before the next line, because decryptSite0 ends up reading encodedStrings.
        initTables();
        warningText = decryptSite0(linkMaskA, linkSeedA ^ checkFlag);
        packetLimitCopy = packetLimit;
    }

    private void decodeInternal(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        // On a closed channel, unread bytes are discarded so the cumulation buffer does not keep
        // them.
        if (!context.channel().isActive()) {
            buf.skipBytes(buf.readableBytes());
            return;
        }
        // With a limit below minState, a first read holding more than minReadable bytes is refused
        // before any parsing.
        if (currentState < minState && buf.readableBytes() > minReadable) {
            rejectConnection(context, buf);
            return;
        }
        // The mark lets every early return rewind to the start of the prefix, so the next decode
        // call rereads it once more bytes arrive.
        buf.markReaderIndex();
        // Scan the length prefix for a terminating byte before reading the frame length
        int scanIndex = scanStart;
        // A negative signed byte has its high bit set and continues the prefix; the first byte
        // that is zero or above ends it. Example with currentState 3: bytes 0x85 0x01 give
        // scanIndex 1, then 0x01 leads to the length read; bytes 0x85 0x85 0x85 leave the loop and
        // are rejected.
        while (scanIndex < currentState) {
            // The prefix is not complete yet, so rewind and wait for more data rather than reject.
            if (!buf.isReadable()) {
                buf.resetReaderIndex();
                return;
            }
            if (buf.readByte() < 0) {
                scanIndex++;
                continue;
            }
            buf.resetReaderIndex();
            // The prefix is read again from the mark, with currentState passed as the bound; only
            // a positive result is used as a frame length.
            int frameLength = FrameLengthReader.readVarIntBounded(buf, currentState);
            if (frameLength > 0) {
                // The body has not fully arrived, so rewind to before the prefix; the prefix is
                // parsed again on the next call.
                if (buf.readableBytes() < frameLength) {
                    buf.resetReaderIndex();
                    return;
                }
                // Netty's slice shares memory with buf without raising its reference count, so
                // retain gives the downstream handler its own reference to release.
                ByteBuf buf3 = buf.slice(buf.readerIndex(), frameLength).retain();
                buf.skipBytes(frameLength);
                list.add(buf3);
                return;
            }
            // A length of zero or less falls through to rejection.
            break;
        }
        // Reached when the prefix is longer than currentState allows, or when the length read is
        // not positive.
        rejectConnection(context, buf);
    }

    /**
     * Restores the prefix limit to the value held in resetValue; setState below sets any value
     * without checks.
     */
    public void resetState() {
        currentState = resetValue;
    }

    private static void initTables() {
        try {
            desSeed = -8177178350928922785L;
            // Same constant as the XOR in method a, so both derive their keys the same way.
            long key = desSeed ^ 0x60731f0deff8fb0dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian: shifting left by byteIndex*8 and then unsigned
            // right by 56 isolates byte byteIndex of key.
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                case 0:
                    encodedStrings[0] = StringDecoderC4.decrypt("", (byte) 58, 65);
                    encodedStrings[1] = ConfigStringDecoder.decrypt("", (byte) 58, 66);
                    encodedStrings[2] = StringDecoderC3.decryptMessage("", (byte) 58, 68);
                    encodedStrings[3] = StringDecoderE.decrypt("", (byte) 58, 70);
                    encodedStrings[4] = ErrorMessages2.decrypt("", (byte) 58, 68);
                    encodedStrings[5] = StringDecoderJ.decrypt("", (byte) 58, 69);
                    encodedStrings[6] = StringDecoderE2.decrypt("", (byte) 58, 65);
                    break;
                case 1:
                    encodedStrings[0] = CaptchaStringDecoder.decrypt("", (byte) 58, 70);
                    encodedStrings[1] = ResourceStrings.decrypt("", (byte) 58, 65);
                    encodedStrings[2] = ErrorMessages3.decrypt("", (byte) 58, 65);
                    encodedStrings[3] = StringCipherG.decrypt("", (byte) 58, 67);
                    encodedStrings[4] = CaptchaStringDecoder.decrypt("", (byte) 58, 70);
                    encodedStrings[5] = MessageStrings.decrypt("", (byte) 58, 67);
                    encodedStrings[6] = StringDecoderC3.decrypt("", (byte) 58, 67);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderC.decrypt("", (byte) 58, 67);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderBeta.decrypt("", (byte) 58, 65);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable ex) {
            // Any failure, checked or not, leaves unchanged; when this runs from the static
            // initializer it surfaces as an ExceptionInInitializerError.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Netty's entry point; any throwable from parsing is logged here rather than sent down the
     * pipeline, and the buffer keeps whatever reader index decodeInternal left.
     */
    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        try {
            decodeInternal(context, buf, list);
        } catch (Throwable e) {
            ErrorLogger.log(decryptSite1(errorFlags & errorMask, keyA), e);
        }
    }

    private void rejectConnection(ChannelHandlerContext context, ByteBuf buf) {
        // The failure is recorded first, so the isActive checks below already count this
        // rejection.
        verifier.recordFailure();
        // The host is blocked only while the throttle state is active; otherwise the channel is
        // just closed.
        if (verifier.getState().isActive()) {
            tracker.blockAddress(connection.hostAddress);
        }
        // The log line is written only when ProtocolUtils.isSupported accepts flagBitsC; its
        // wording depends on the throttle state.
        if (ProtocolUtils.isSupported((byte) flagBitsC)) {
            String message = verifier.getState().isActive()
                    ? decryptSite2(flagMaskC & flagMaskB, flagKeyB)
                    : decryptSite3(flagMaskA, keyC);
            ErrorLogger.logLine(decryptSite4(keyBitsA, sessionFlag ^ stringKeyB) + message
                    + decryptSite5(stringIdA, stringKeyC) + connection.remoteAddress
                    + decryptSite6(stringIdD, stringKeyD));
        }
        // The buffer is drained before closing so the decoder does not hand the same bytes back on
        // a later call.
        buf.skipBytes(buf.readableBytes());
        context.channel().close();
    }

    public void setState(int state) {
        currentState = state;
    }

    /**
     * Finds a static method of this class by a name built from a byte array, with a type parsed
     * from a descriptor string, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            FrameDecoder.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringCipherG.decryptDescriptor("", (byte) 121, 70),
                                    FrameDecoder.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception ex) {
            // The failure message includes the requested name and type, and the lookup exception
            // is kept as the cause.
            throw new RuntimeException(StringDecoderC3.decryptMessage("", (byte) 121, 68) + name
                    + StringCipherG.decryptMessage("", (byte) 121, 68) + type.toString(), ex);
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches an entry of the string table
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                   InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only this key is used in the derivation, not the one from initTables, so each caller's
        // key selects the DES key for its entry.
        long mixedKey = (key ^ 61 ^ 0x60731f0deff8fb0dL);
        // Each index is decrypted at most once; later calls return the cached text whatever key
        // they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(
                        StringDecoderA.decrypt("", (byte) 99, 65)
                );
            }
            // Same big-endian byte split as in initTables.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (mixedKey << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedStrings[index];
    }

    public FrameDecoder(SessionContext connection, BotSessionTracker tracker, ThrottleState verifier) {
        // The starting prefix limit depends on whether ProtocolUtils reports legacy mode.
        currentState = (ProtocolUtils.isLegacy() ? activeState : idleState);
        this.connection = connection;
        this.tracker = tracker;
        this.verifier = verifier;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged; the RuntimeException
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. On first use it links a call site through bootstrapHandle; a LinkageError is
     * stored too, so every later call rethrows it.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a name and decryptType, in the order that
                // CallSiteCell.site reads them.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact (int, long)String type, which is why the String
            // cast is present and why site checks the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method; reflective failures are turned into
     * LinkageErrors through failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup()
                        .findStatic((FrameDecoder.class), "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType)Object signature of bootstrapCallSite.
        Class<?>[] parameters = {(MethodHandles.Lookup.class), (String.class), (MethodType.class)};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Must equal the type used at the invokeExact calls, or site throws
        // WrongMethodTypeException.
        Class<?>[] parameters = {(int.class), (long.class)};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptSite0 with cell 2; decode uses it for the error message.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 3; gives the rejection message used while the throttle state is active.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 4; gives the rejection message used while the throttle state is inactive.
     */
    private static String decryptSite3(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 5; the first piece of the rejection log line.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 6; the text placed before the remote address in the log line.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 7, the last slot of cells; the text closing the log line.
     */
    private static String decryptSite6(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking; cells has one slot per
     * cached link, eight in all.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // Only the first cell stored in a slot wins; reading the slot back makes threads that
            // race use the same winner.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The stored error is thrown on every call, so a link that fails once keeps failing.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type; arguments[2] is the expected MethodType
         * that the target type must equal.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is,
         * and otherwise the most specific match among IllegalAccessError, NoSuchMethodError and
         * NoSuchFieldError is chosen, with IncompatibleClassChangeError as the default.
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
            // The new error's cause is the exception's own cause when it has one, and the
            // exception itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked, so the throwable from invokeExact keeps
         * its own type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
