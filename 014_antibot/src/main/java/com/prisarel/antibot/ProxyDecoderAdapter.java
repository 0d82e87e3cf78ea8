/*
 * A Netty decoder that inspects the first byte of a connection and either checks the frame, passes
 * it on, or removes itself from the pipeline. A leading 0x02 or 0xFE byte is checked against the
 * ProxyMetricsSink for the session, and an 0xFE frame may also have its trailer checked. Approved
 * frames go downstream as a retained duplicate, optionally wrapped in ByteBufWrapper2; rejected
 * frames are drained and the channel is closed. Any other first byte, or a lone 0x02, makes the
 * decoder remove itself and an optional named handler. Several message strings are decrypted
 * lazily from a static Base64 table, through method handles cached in CallSiteLinkage cells.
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

public class ProxyDecoderAdapter extends ByteToMessageDecoder {
    /**
     * Set to Integer.reverse(-1), which is -1, so ANDing with it leaves shiftMask unchanged and
     * the marker lookup uses site 1.
     */
    private static int bitMask;
    private static long keyHigh;
    private static int minFrameLength;
    private static int maxStringLength;
    public static final String versionTag;
    private static final String hostTag;
    private static long keyLow;
    private static int tableSize;
    private static int emptyArgCount;
    private static int successFlag;
    /**
     * Lazy cache of decrypted strings indexed like encryptedStrings; an entry stays null until
     * method a decrypts it once.
     */
    private static String[] decryptedStrings;
    private static int mismatchResult;
    private static int seedIndex;
    private static long keySeed;
    private static int minHeaderSize;
    private static int bodyLength;
    private static int maxSecondStringLength;
    private static int siteIndexA;
    private static int errorSiteId;
    private static int tableLength;
    private static long seedB;
    private static int skipLength;
    private static long keyB;
    private static long seedC;
    private static int nullResult;
    /**
     * Base64 ciphertexts filled by initTables; static initialization must allocate this array
     * before initTables runs.
     */
    private static String[] encryptedStrings;
    private static int emptyResult;
    private static int trailerSkip;
    private static int skipAfterString;
    private static long keySeedHigh;
    private static int failureFlag;
    private static int lengthMultiplier;
    private static int expectedByte;
    private static int shiftMask;
    private static int falseResult;
    private static int falseResultB;
    /**
     * When true, each accepted frame is wrapped in ByteBufWrapper2 before it is added to the
     * decoder output.
     */
    private final boolean wrapFrames;
    /**
     * Asked to approve the session before a 0x02 or 0xFE frame is accepted.
     */
    private final ProxyMetricsSink checker;
    private final PlainPipelineHandler session;
    /**
     * Optional name of another pipeline handler that is removed together with this decoder when
     * the first byte is not handled.
     */
    @Nullable
    private final String handlerName;

    public ProxyDecoderAdapter(PlainPipelineHandler session, ProxyMetricsSink checker, boolean wrapFrames, @Nullable String handlerName) {
        this.session = session;
        this.checker = checker;
        this.wrapFrames = wrapFrames;
        this.handlerName = handlerName;
    }

    // Resolved by name through the call-site bootstrap.
    private static String a(int n, long variant) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's variant with two constants into the 64-bit seed that becomes the key;
    // each index is decrypted at most once per successful call, and later calls return the cached
    // value.
    long seed = variant ^ 0x79L ^ 0x6147b21bfc322ad4L;
    if (decryptedStrings[n] == null) {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder09.decode("", (byte)73, 67));
        }
        // Splits the seed into 8 big-endian key bytes: byte 0 is bits 63..56, byte 1 is bits
        // 55..48 via (seed << 8) >>> 56, and so on.
        byte[] array = new byte[8];
        array[0] = (byte)(seed >>> 56);
        for (int i = 1; i < 8; ++i) {
            array[i] = (byte)(seed << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
        decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[n];
}

    static {
        // Several ints below are derived with Integer.reverse: 1<<29 reverses to 4, 1<<30 to 2,
        // 0xC0000000 to 3 and MIN_VALUE to 1. This gives minHeaderSize 2, bodyLength 3,
        // minFrameLength and trailerSkip 4, and successFlag 1.
        errorSiteId = 0;
        keyHigh = Long.reverse(-9139960780591372134L);
        keyLow = Long.reverse(-7061644215716937728L);
        emptyArgCount = Integer.reverse(0);
        emptyResult = 0;
        skipLength = 1;
        maxStringLength = 22;
        shiftMask = 1;
        bitMask = Integer.reverse(-1);
        seedC = Long.reverse(2245139077401241754L);
        mismatchResult = Integer.reverse(0);
        bodyLength = Integer.reverse(-1073741824);
        falseResultB = Integer.reverse(0);
        skipAfterString = 3;
        maxSecondStringLength = 512;
        nullResult = 0;
        minFrameLength = Integer.reverse(536870912);
        falseResult = Integer.reverse(0);
        trailerSkip = Integer.reverse(536870912);
        successFlag = Integer.reverse(Integer.MIN_VALUE);
        failureFlag = 0;
        minHeaderSize = Integer.reverse(1073741824);
        lengthMultiplier = 2;
        tableLength = 4;
        tableSize = Integer.reverse(536870912);
        siteIndexA = 2;
        // These two longs repeat the keyHigh and keyLow literals, so versionTag and the error
        // message use the same probe value, differing only by site index.
        keySeedHigh = Long.reverse(-9139960780591372134L);
        keyB = Long.reverse(-7061644215716937728L);
        seedIndex = 3;
        seedB = Long.reverse(2245139077401241754L);
        expectedByte = 1;
        // Order matters: both arrays must exist before initTables fills them, and the tag lookups
        // must run after the table is filled.
        decryptedStrings = new String[tableLength];
        encryptedStrings = new String[tableSize];
        ProxyDecoderAdapter.initTables();
        versionTag = ProxyDecoderAdapter.decryptVersion(siteIndexA, keySeedHigh ^ keyB);
        hostTag = ProxyDecoderAdapter.decryptHost(seedIndex, seedB);
    }

    private static void initTables() {
        try {
            // Any failure here goes through rethrow and, because it happens during static
            // initialization, makes loading the class fail.
            keySeed = 6419489697057870977L;
            long seed = keySeed ^ 0x6147B21BFC322AD4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs only index 0, so all four table entries come from
            // case 0.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = CipherTextPool.decode("", (byte) 5, 67);
                        encryptedStrings[1] = EncodedTextStore.reveal("", (byte) 5, 68);
                        encryptedStrings[2] = ObscuredStringBank.restore("", (byte) 5, 66);
                        encryptedStrings[3] = ScrambledTextSource.unpack("", (byte) 5, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = LogCodec.expand("", (byte) 5, 70);
                        encryptedStrings[1] = MaskedStringTable.decode("", (byte) 5, 67);
                        encryptedStrings[2] = HiddenTextProvider.unmask("", (byte) 5, 69);
                        encryptedStrings[3] = SealedStringSupply.restore("", (byte) 5, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = PackedTextRegistry.restore("", (byte) 5, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder06.expand("", (byte) 5, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Nullable
    private static String readBoundedString(ByteBuf packet, int maxLength) {
        // The length prefix is a 2-byte short, so fewer than 2 readable bytes yields null without
        // consuming anything.
        if (!packet.isReadable(minHeaderSize)) {
            return null;
        }
        // The prefix counts UTF-16 characters; for example, a prefix of 5 gives 10 bytes, decoded
        // as 5 characters. On every later null return the prefix has already been consumed.
        int length = packet.readShort() * lengthMultiplier;
        if (length <= 0 || length > maxLength || !packet.isReadable(length)) {
            return null;
        }
        // The string is decoded without moving the reader index; skipBytes then advances past it,
        // so success leaves the index just after the string.
        String result = packet.toString(packet.readerIndex(), length, StandardCharsets.UTF_16BE);
        packet.skipBytes(length);
        return result;
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            this.decodeFrames(ctx, in, out);
        } catch (Throwable throwable) {
            // Any failure is logged with a decrypted message and an empty argument array and then
            // swallowed, so it is not propagated further.
            Logger2.error(decryptError(errorSiteId, keyHigh ^ keyLow), throwable, new Object[emptyArgCount]);
        }
    }

    private static boolean checkTrailer(ByteBuf packet) {
        // Each failing branch returns a field that is 0, so every early exit reports false.
        if (!packet.isReadable()) {
            return emptyResult != 0;
        }
        // Skips one byte, then reads a string of at most 22 bytes and compares it with the
        // decrypted marker; a null marker simply fails equals.
        packet.skipBytes(skipLength);
        String marker = ProxyDecoderAdapter.readBoundedString(packet, maxStringLength);
        if (!decryptMarker(shiftMask & bitMask, seedC).equals(marker)) {
            return mismatchResult != 0;
        }
        // A valid trailer is a string, 3 skipped bytes, a second string of up to 512 bytes, then
        // exactly 4 final bytes. For example, strings of 10 and 20 bytes after the leading skipped
        // byte make the trailer 1+2+10+3+2+20+4 = 42 bytes.
        if (!packet.isReadable(bodyLength)) {
            return falseResultB != 0;
        }
        packet.skipBytes(skipAfterString);
        String payload = ProxyDecoderAdapter.readBoundedString(packet, maxSecondStringLength);
        if (payload == null) {
            return nullResult != 0;
        }
        if (!packet.isReadable(minFrameLength)) {
            return falseResult != 0;
        }
        packet.skipBytes(trailerSkip);
        // Succeeds only when the 4 skipped bytes end the buffer; any extra byte makes the result
        // false.
        return !packet.isReadable() ? (successFlag & 1) != 0 : (failureFlag & 1) != 0;
    }

    private static MethodType bootstrapType() {
        // Matches the shape bootstrapCallSite has, (Lookup, String, MethodType) returning Object,
        // so findStatic can resolve it.
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType() {
        // The (int, long) to String shape of method a; the invokeExact calls in the decrypt
        // methods must match it exactly.
        Class<?>[] args = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by name, adapts it to the requested type with
            // asType, and wraps it in a MutableCallSite. Failures become a RuntimeException whose
            // message includes the name and type.
            return new MutableCallSite(lookup.findStatic(ProxyDecoderAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.decode("", (byte) 46, 67), ProxyDecoderAdapter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LogCodec.unmask("", (byte)46, 69) + name + StringDecoder09.reveal("", (byte)46, 68) + type.toString(), e);
        }
    }

    private void decodeFrames(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Bytes arriving on an inactive channel are discarded so they do not accumulate.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        // An empty buffer returns without marking, and the decoder is called again when more bytes
        // arrive.
        if (!in.isReadable()) {
            return;
        }
        // The mark lets each accepting branch rewind so the emitted frame still includes the
        // leading byte.
        in.markReaderIndex();
        switch (in.readUnsignedByte()) {
            case 2: {
                if (in.isReadable()) {
                    if (!this.checker.checkSession(this.session)) {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                        return;
                    }
                    in.resetReaderIndex();
                    // retain raises the reference count because the duplicate shares memory with
                    // the input; the downstream handler becomes responsible for releasing it.
                    ByteBuf capsule = in.retain().duplicate();
                    out.add(this.wrapFrames ? new ByteBufWrapper2(capsule) : capsule);
                    // Consuming all input is required because ByteToMessageDecoder rejects a
                    // decode call that produced output without reading anything.
                    in.skipBytes(in.readableBytes());
                    return;
                }
                break;
            }
            case 254: {
                if (!this.checker.checkHandshake(this.session)) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                // The check reads the second byte. A frame of only FE, or exactly FE 01, skips the
                // trailer check. For FE 01 FA ..., the trailer check starts at FA, which
                // checkTrailer then skips as its first byte.
                if (in.isReadable() && (in.readUnsignedByte() != expectedByte || in.isReadable())) {
                    if (!ProxyDecoderAdapter.checkTrailer(in)) {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                        return;
                    }
                }
                in.resetReaderIndex();
                ByteBuf packet = in.retain().duplicate();
                out.add(this.wrapFrames ? new ByteBufWrapper2(packet) : packet);
                in.skipBytes(in.readableBytes());
                return;
            }
        }
        // Rewinding leaves the peeked byte unread. When ByteToMessageDecoder is removed, it
        // forwards its remaining buffered bytes to the next handler.
        in.resetReaderIndex();
        ctx.pipeline().remove((ChannelHandler)this);
        if (this.handlerName != null) {
            ChannelHandler handler = ctx.pipeline().get(this.handlerName);
            if (handler != null) {
                ctx.pipeline().remove(handler);
            }
        }
    }

    /**
     * The unchecked cast lets any throwable escape without being declared; the return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptVersion(int siteId, long probe) {
        // Cell 0 caches the call site for this lookup; cells 2, 3 and 4 serve the other decrypt
        // methods and cell 1 holds the bootstrap handle.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linking happens on first use: the bootstrap gets a lookup, a name and the (int,
                // long) to String type, and site checks that the result matches that type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(ProxyDecoderAdapter.bootstrapHandle(), MethodHandles.lookup(), "", ProxyDecoderAdapter.stringSiteType()), null);
            } catch (LinkageError failure) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape; changing the argument types
            // or dropping the cast gives WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(siteId, probe);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyDecoderAdapter.class, "", ProxyDecoderAdapter.bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are converted into the matching LinkageError before
                // being cached.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static String decryptHost(int siteId, long probe) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(ProxyDecoderAdapter.bootstrapHandle(), MethodHandles.lookup(), "", ProxyDecoderAdapter.stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(siteId, probe);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptError(int siteId, long probe) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(ProxyDecoderAdapter.bootstrapHandle(), MethodHandles.lookup(), "", ProxyDecoderAdapter.stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(siteId, probe);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptMarker(int siteId, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(ProxyDecoderAdapter.bootstrapHandle(), MethodHandles.lookup(), "", ProxyDecoderAdapter.stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(siteId, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * One cell per lookup site; an entry holds either a linked value or the error from linking
         * it.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty cell, so concurrent first callers all end
            // up with the same stored entry.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Rejects a bootstrap result that is not a CallSite, or whose target type differs
                // from the requested type in args[2].
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two bootstrap parameters, the first being a Lookup, then casts
                // the bootstrap's result to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
            // becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and
            // anything else becomes IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as the outer class, used to surface invocation failures from the
         * cached call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
