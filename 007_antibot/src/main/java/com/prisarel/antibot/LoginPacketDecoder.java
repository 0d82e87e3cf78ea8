/*
 * Gates the first frame of a Netty connection before it reaches the rest of the pipeline.
 * decodeFrame reads the first unsigned byte. A 0xFE frame goes through
 * validator.isBlocked(session) and then checkTail, which walks a fixed layout of skips and
 * length-prefixed UTF-16 strings. A 0x02 frame with more bytes goes through
 * validator.accepts(session). Frames that pass are forwarded whole as a retained duplicate; frames
 * that fail are drained and the channel closed. Any other first byte removes this decoder and the
 * optional named handler. The static part decrypts short strings on demand with DES through
 * method-handle call sites, whose link results are cached in CallSiteLinkage.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the final instance fields in declaration order: session,
 * validator, wrapMessages, handlerName.
 */
@RequiredArgsConstructor
public class LoginPacketDecoder extends ByteToMessageDecoder {

    /**
     * Set during class initialisation from decodedCache slot 2, after initTables has filled the
     * encrypted inputs.
     */
    public static final String PLUGIN_LABEL;
    /**
     * Set during class initialisation from decodedCache slot 3.
     */
    private static final String CHANNEL_NAME;

    /**
     * Integer.reverse mirrors the bit order, so this is 1. A 0xFE frame whose second byte is 1 and
     * which ends there is accepted without checkTail.
     */
    private static final int MARKER_BYTE = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Reverses to 512 bytes, which is 256 UTF-16 characters for the second string in checkTail.
     */
    private static final int MAX_ID_LENGTH = Integer.reverse(4194304);
    /**
     * Reverses to 22 bytes, so the first string in checkTail may hold at most 11 UTF-16
     * characters.
     */
    private static final int MAX_NAME_LENGTH = Integer.reverse(1744830464);
    /**
     * Reverses to 4, the number of bytes skipped after the second string.
     */
    private static final int TAIL_SKIP = Integer.reverse(536870912);
    /**
     * Reverses to 1; checkRemaining returns true through its low bit when the buffer is exhausted.
     */
    private static final int SKIP_FLAG = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Zero, so checkRemaining returns false whenever bytes are left after the tail.
     */
    private static final int REST_FLAG = Integer.reverse(0);
    /**
     * Reverses to 3, matching PREFIX_LENGTH, so this skip is only done after three bytes are known
     * to be readable.
     */
    private static final int NAME_SKIP = Integer.reverse(-1073741824);
    /**
     * Reverses to 1. The byte after the packet id is skipped before the first string is read.
     */
    private static final int HEADER_SKIP = Integer.reverse(Integer.MIN_VALUE);
    private static final int PREFIX_LENGTH = 3;
    /**
     * Reverses to 4, equal to TAIL_SKIP, so the tail skip cannot run past the end of the buffer.
     */
    private static final int MIN_TAIL_LENGTH = Integer.reverse(536870912);
    /**
     * A length prefix counts UTF-16 characters, and each character takes two bytes.
     */
    private static final int LENGTH_SCALE = 2;
    private static final int LENGTH_PREFIX_SIZE = 2;

    private static final long channelKey = Long.reverse(-3387620462292852190L);
    /**
     * Reversing twice gives 0, so the log message in decode comes from decodedCache slot 0.
     */
    private static final int errorSiteId = Integer.reverse(Integer.reverse(0));

    private static final int DECODED_CACHE_SIZE = 4;
    private static final int ENCODED_COUNT = 4;

    private static final int siteId = 2;
    private static final long siteKeyHigh = Long.reverse(-3819966026520419806L);
    private static final long siteKeyLow = Long.reverse(1873497444986126336L);

    private static final int altSiteId = 3;
    private static final long altKeyHigh = Long.reverse(-3819966026520419806L);
    private static final long altKeyLow = Long.reverse(1873497444986126336L);

    /**
     * Used both in initTables and in a(), where the incoming key is also XORed with desCacheMask
     * before use.
     */
    private static final long desKeyXor = 0xcc8ebbc0347f088dL;
    private static final long desCacheMask = 88L;

    /**
     * Indexed by the id passed to a(); each slot is decrypted once and then reused. Ids 0 to 3 are
     * the only ones used.
     */
    private static String[] decodedCache = new String[DECODED_CACHE_SIZE];
    private static String[] ENCODED_STRINGS = new String[ENCODED_COUNT];

    static {
        // Must run before decodeA and decodeB, because a() reads ENCODED_STRINGS to produce their
        // results.
        initTables();
        PLUGIN_LABEL = decodeA(siteId, siteKeyHigh ^ siteKeyLow);
        CHANNEL_NAME = decodeB(altSiteId, altKeyHigh ^ altKeyLow);
    }

    // Call-site bootstrap: binds the site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static method named by the single byte 97 and adapts its handle to the
        // requested call-site type. Any lookup failure becomes a RuntimeException that carries the
        // call-site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(LoginPacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherTextDecoderOne.decodeValue("", (byte) 67, 68),
                            LoginPacketDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decrypt("", (byte) 67, 69) + name
                    + BootstrapSeparators.decodeText("", (byte) 67, 66) + type.toString(), e);
        }
    }

    /**
     * Fills ENCODED_STRINGS through helper decoders. Any failure is rethrown unchecked, which
     * aborts class initialisation.
     */
    private static void initTables() {
        final long desKey = 4919352404790689619L ^ desKeyXor;

        try {
            // init DES
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Spreads the long into 8 bytes, most significant first: byte i is (key << 8i) >>> 56,
            // that is, the i-th byte counted from the top.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (desKey << (8 * i) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // only the first table is filled
            int tableCount = 1;
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        ENCODED_STRINGS[0] = StringDecoder16.decrypt("", (byte) 77, 69);
                        ENCODED_STRINGS[1] = StringDecoder8.decodeText("", (byte) 77, 66);
                        ENCODED_STRINGS[2] = StringDecoder12.decode("", (byte) 77, 65);
                        ENCODED_STRINGS[3] = CipherTextDecoderOne.decodeValue("", (byte) 77, 68);
                        break;
                    case 1:
                        ENCODED_STRINGS[0] = CipherStringsTheta.decodeText("", (byte) 77, 66);
                        ENCODED_STRINGS[1] = LookupStringDecoder.decode("", (byte) 77, 65);
                        ENCODED_STRINGS[2] = StringDecoderC.decode("", (byte) 77, 65);
                        ENCODED_STRINGS[3] = StringDecoderD2.decode("", (byte) 77, 65);
                        break;
                    case 2:
                        ENCODED_STRINGS[0] = StringDecoderJ.decipher("", (byte) 77, 70);
                        break;
                    case 4:
                        ENCODED_STRINGS[0] = StringDecoder16.decode("", (byte) 77, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Looked up by name from the call-site bootstrap.
    @SuppressWarnings("unused")
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both masks are applied to every key, so a caller passes a value that is already XORed
        // with desKeyXor ^ desCacheMask.
        key ^= desCacheMask;
        key ^= desKeyXor;

        if (decodedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.decipher("", (byte) 65, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << (8 * i) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads it as UTF-8. The result is
            // cached so later calls with the same id skip the cipher.
            decodedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[id])), StandardCharsets.UTF_8);
        }
        return decodedCache[id];
    }

    private static final boolean ACCEPT_FLAG = 0 >>> ~(-256 >>> 3) != 0;

    @Nullable
    private static String readString(ByteBuf buf, int max) {
        if (!buf.isReadable(LENGTH_PREFIX_SIZE)) {
            return null;
        }

        // For example, a prefix of 5 gives 10 bytes. A negative prefix gives a negative length and
        // is rejected below.
        final int length = buf.readShort() * LENGTH_SCALE;

        if (length <= 0 || length > max || !buf.isReadable(length)) {
            return null;
        }

        // Decodes the characters without moving the reader index, so the following skip is what
        // consumes them.
        final String name = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_16BE);
        buf.skipBytes(length);
        return name;
    }

    /**
     * Checks the body of a 0xFE frame. It skips 1 byte, requires the first string to equal the
     * decrypted name from slot 1, skips 3 bytes, reads a second string of up to 512 bytes, then
     * skips 4 bytes. It returns true only if nothing remains after that.
     */
    private static boolean checkTail(ByteBuf buf) {
        if (!buf.isReadable()) {
            // ACCEPT_FLAG is false, so an empty body is rejected.
            return ACCEPT_FLAG;
        }

        buf.skipBytes(HEADER_SKIP);

        String proputils = readString(buf, MAX_NAME_LENGTH);
        // equals on a possibly null string returns false, so a malformed first string is rejected
        // here.
        if (!decodeC(nameSiteId, nameKeyHigh ^ nameKeyLow).equals(proputils)) {
            return FAIL_FLAG;
        }

        if (!buf.isReadable(PREFIX_LENGTH)) {
            return PASS_FLAG;
        }

        buf.skipBytes(NAME_SKIP);
        String scroll = readString(buf, MAX_ID_LENGTH);
        if (scroll == null) {
            return EMPTY_FLAG;
        }

        if (!buf.isReadable(MIN_TAIL_LENGTH)) {
            return trailerFlag;
        }

        buf.skipBytes(TAIL_SKIP);

        return checkRemaining(buf);
    }

    /**
     * All four flags evaluate to false, so each early exit in checkTail rejects the frame.
     */
    private static final boolean FAIL_FLAG = 0 >>> 119 != 0;
    private static final boolean PASS_FLAG = false;
    private static final boolean EMPTY_FLAG = ((short) 0 << 5) != 0;
    private static final boolean trailerFlag = false;

    private static boolean checkRemaining(ByteBuf buf) {
        if (!buf.isReadable()) {
            return (SKIP_FLAG & 1) != 0;
        }

        return (REST_FLAG & 1) != 0;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        try {
            decodeFrame(ctx, buf, out);
        } catch (Throwable e) {
            Logger2.error(decodeD(errorSiteId, channelKey), e, new Object[0]);
        }
    }

    private void decodeFrame(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        // Bytes arriving on an inactive channel are drained so the cumulation buffer does not keep
        // them.
        if (!ctx.channel().isActive()) {
            buf.skipBytes(buf.readableBytes());
            return;
        }
        if (!buf.isReadable()) {
            return;
        }
        // The mark lets every path rewind to the packet id before forwarding or handing the bytes
        // on.
        buf.markReaderIndex();
        switch (buf.readUnsignedByte()) {
            case 0xFE: {
                // When isBlocked returns false, the frame is dropped and the channel closed.
                if (!validator.isBlocked(session)) {
                    buf.skipBytes(buf.readableBytes());
                    ctx.close();
                    return;
                }
                // A body consisting only of the byte 1 skips checkTail. Any other non-empty body
                // must pass checkTail. A single byte other than 1 reaches checkTail with nothing
                // readable and is rejected.
                if (buf.isReadable() && (buf.readUnsignedByte() != MARKER_BYTE || buf.isReadable())) {
                    if (!checkTail(buf)) {
                        buf.skipBytes(buf.readableBytes());
                        ctx.close();
                        return;
                    }
                }
                buf.resetReaderIndex();
                // retain() keeps the shared content alive after ByteToMessageDecoder releases its
                // cumulation, and duplicate() gives the forwarded buffer its own indices over the
                // whole frame.
                ByteBuf buf1 = buf.retain().duplicate();
                out.add(this.wrapMessages ? new ByteBufWrapper(buf1) : buf1);
                // Marks the input as consumed. ByteToMessageDecoder treats adding output without
                // reading any bytes as an error.
                buf.skipBytes(buf.readableBytes());
                return;
            }
            case 2: {
                if (!buf.isReadable()) {
                    // An id byte of 2 with nothing after it leaves the switch and takes the
                    // removal path below.
                    break;
                }
                if (!validator.accepts(session)) {
                    buf.skipBytes(buf.readableBytes());
                    ctx.close();
                    return;
                }
                buf.resetReaderIndex();
                ByteBuf buf1 = buf.retain().duplicate();
                out.add(this.wrapMessages ? new ByteBufWrapper(buf1) : buf1);
                buf.skipBytes(buf.readableBytes());
                return;
            }
        }
        // Rewinds to the first byte so the handlers that follow see the frame unchanged once this
        // decoder leaves the pipeline.
        buf.resetReaderIndex();
        // Removes this decoder, so later frames on the channel are not inspected.
        ctx.pipeline().remove(this);
        if (this.handlerName != null) {
            ChannelHandler handler = ctx.pipeline().get(this.handlerName);
            if (handler != null) {
                ctx.pipeline().remove(handler);
            }
        }
    }

    private final ProxyGuardHandler session;
    private final FrameValidator validator;
    private final boolean wrapMessages;

    @Nullable
    private final String handlerName;

    private static long nameKeyHigh = Long.reverse(-3819966026520419806L);
    private static long nameKeyLow = Long.reverse(1873497444986126336L);
    private static final int nameSiteId = 1;

    /**
     * The generic cast is erased, so any throwable, checked or not, is thrown without being
     * wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteLinkage {

        /**
         * Slots 0, 2, 3 and 4 hold the call sites for decodeA to decodeD, and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first linkage stored. A racing caller gets that winner back, so
         * all callers share one result or one cached error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A cached link failure is rethrown on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It then casts
         * the bootstrap result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expected = (Class<?>) args[2];
                return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective failure into the matching LinkageError, unless its cause already
         * is one. Access, method and field failures each get their own error type, and everything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Links slot 0 on first use through the shared bootstrap handle, then invokes the site target
     * with (int, long). The int chooses the decodedCache slot.
     */
    private static String decodeA(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, so the casts must stay as
            // written.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) arg0, (long) arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it, or caches its link error, in slot 1
     * for all four decode methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LoginPacketDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same linking scheme as decodeA, using slot 2.
     */
    private static String decodeB(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) arg0, (long) arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking scheme as decodeA, using slot 3. It supplies the expected first string in
     * checkTail.
     */
    private static String decodeC(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) arg0, (long) arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking scheme as decodeA, using slot 4. It supplies the log message in decode.
     */
    private static String decodeD(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) arg0, (long) arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
