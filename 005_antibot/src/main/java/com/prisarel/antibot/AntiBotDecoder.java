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

import lombok.Generated;

public class AntiBotDecoder extends ByteToMessageDecoder {

    public static final String MESSAGE_PREFIX;
    private static final String MESSAGE_SUFFIX;

    private static String[] decodedCache;
    private static String[] encodedStrings;
    private final ChannelGuardBase connection;
    private final AntiBotChecker validator;

    private final boolean wrapBuffers;
    @Nullable
    private final String handlerName;

    private static int marker = 134217728 >>> 219 | 134217728 << ~219 + 1;
    private static int logCode = Integer.reverse(0);
    private static int indexMask;
    private static long cipherSeedF;
    private static int argCount;
    private static int emptyBufferResult;
    private static int prefixSkip;
    private static int maxStringLength;
    private static int keyIndex;
    private static long cipherSeedA;
    private static long cipherSeedB;
    private static int mismatchFlag;
    private static int minTagLength;
    private static int missingFlag;
    private static int skipAfterLength;
    private static int maxNameLength;
    private static int nullNameFlag;
    private static int minTrailerLength;
    private static int trailingFlag;
    private static int skipSize;
    private static int finalFlagA;
    private static int finalFlagB;
    private static int minHeaderLength;
    private static int lengthScale;
    private static int cacheSize;
    private static int encodedCount;
    private static int decodeKeyIndex;
    private static long cipherSeedC;
    private static long cipherSeedD;
    private static int decodeIndexB;
    private static long cipherSeedE;
    private static long cipherKey;

    // Links each string call site to the static decoding method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotDecoder.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.descriptor("", (byte) 79, 68), AntiBotDecoder.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureStrings.prefix("", (byte) 79, 69) + name + LinkMessageStrings.separator("", (byte) 79, 65) + type.toString(), e);
        }
    }

    private void processBuffer(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        if (!ctx.channel().isActive()) {
            buf.skipBytes(buf.readableBytes());
        } else if (buf.isReadable()) {
            buf.markReaderIndex();
            switch (buf.readUnsignedByte()) {
                case 2:
                    if (!buf.isReadable()) {
                        break;
                    }

                    if (!this.validator.acceptLegacyHandshake(this.connection)) {
                        buf.skipBytes(buf.readableBytes());
                        ctx.close();
                        return;
                    }

                    buf.resetReaderIndex();
                    ByteBuf msg = buf.retain().duplicate();
                    out.add(this.wrapBuffers ? new ByteBufWrapper(msg) : msg);
                    buf.skipBytes(buf.readableBytes());
                    return;
                case 254:
                    if (!this.validator.acceptLegacyPing(this.connection)) {
                        buf.skipBytes(buf.readableBytes());
                        ctx.close();
                        return;
                    }

                    if (buf.isReadable() && (buf.readUnsignedByte() != marker || buf.isReadable()) && !isValidTrailer(buf)) {
                        buf.skipBytes(buf.readableBytes());
                        ctx.close();
                        return;
                    }

                    buf.resetReaderIndex();
                    ByteBuf pingMsg = buf.retain().duplicate();
                    out.add(this.wrapBuffers ? new ByteBufWrapper(pingMsg) : pingMsg);
                    buf.skipBytes(buf.readableBytes());
                    return;
            }

            buf.resetReaderIndex();
            ctx.pipeline().remove(this);
            if (this.handlerName != null) {
                ChannelHandler handler = ctx.pipeline().get(this.handlerName);
                if (handler != null) {
                    ctx.pipeline().remove(handler);
                }
            }

        }
    }

    @Nullable
    private static String readUtf16String(ByteBuf buf, int maxLength) {
        if (buf.isReadable(minHeaderLength)) {
            int length = buf.readShort() * lengthScale;
            if (length > 0 && length <= maxLength && buf.isReadable(length)) {
                String result = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_16BE);
                buf.skipBytes(length);
                return result;
            }
        }

        return null;
    }

    // Checks the payload that follows the legacy ping bytes.
    private static boolean isValidTrailer(ByteBuf buf) {
        if (!buf.isReadable()) {
            return emptyBufferResult != 0;
        }

        buf.skipBytes(prefixSkip);
        String firstPart = readUtf16String(buf, maxStringLength);
        if (!stringSite2(keyIndex, cipherSeedA ^ cipherSeedB).equals(firstPart)) {
            return mismatchFlag != 0;
        }

        if (!buf.isReadable(minTagLength)) {
            return missingFlag != 0;
        }

        buf.skipBytes(skipAfterLength);
        String secondPart = readUtf16String(buf, maxNameLength);
        if (secondPart == null) {
            return nullNameFlag != 0;
        }

        if (!buf.isReadable(minTrailerLength)) {
            return trailingFlag != 0;
        }

        buf.skipBytes(skipSize);
        return !buf.isReadable() ? (finalFlagA & 1) != 0 : (finalFlagB & 1) != 0;
    }

    // Decrypts and caches the encoded string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x52L ^ 0xfc33eec53364d563L;
        if (decodedCache[index] == null) {
            Cipher encryptCipher;
            SecretKeyFactory keyFactory;
            try {
                encryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherStrings.setupFailure("", (byte) 28, 66));
            }

            byte[] byteKey = new byte[8];
            byte[] iv = new byte[8];
            byteKey[0] = (byte) ((int) (key >>> 56));

            int i;
            for (i = 1; i < 8; ++i) {
                byteKey[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            for (i = 0; i < 8; ++i) {
                iv[i] = 0;
            }

            encryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(iv));
            decodedCache[index] = new String(encryptCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            this.processBuffer(ctx, in, out);
        } catch (Throwable e) {
            ConsoleLogger.error(stringSite3(logCode & indexMask, cipherSeedF), e, new Object[argCount]);
        }

    }

    @Generated
    public AntiBotDecoder(ChannelGuardBase connection, AntiBotChecker validator, boolean wrapBuffers, @Nullable String handlerName) {
        this.connection = connection;
        this.validator = validator;
        this.wrapBuffers = wrapBuffers;
        this.handlerName = handlerName;
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = -366947310163738837L;
            long key = cipherKey ^ 0xfc33eec53364d563L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] byteKey = new byte[8];
            byte[] iv = new byte[8];
            byteKey[0] = (byte) ((int) (key >>> 56));

            int i;
            for (i = 1; i < 8; ++i) {
                byteKey[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            for (i = 0; i < 8; ++i) {
                iv[i] = 0;
            }

            decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(iv));

            int groupCount = 1;
            for (int cacheIndex = 0; cacheIndex < groupCount; ++cacheIndex) {
                switch (cacheIndex) {
                    case 0:
                        encodedStrings[0] = StringTableHead.entry("", (byte) 30, 69);
                        encodedStrings[1] = StringTableParts.entry("", (byte) 30, 68);
                        encodedStrings[2] = StringTableTail.entry("", (byte) 30, 70);
                        encodedStrings[3] = CipherStrings.tableEntry("", (byte) 30, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringTableParts.fallbackEntry("", (byte) 30, 65);
                        encodedStrings[1] = FallbackStrings.entry("", (byte) 30, 65);
                        encodedStrings[2] = SpareStrings.entry("", (byte) 30, 65);
                        encodedStrings[3] = ReserveStrings.entry("", (byte) 30, 69);
                        break;
                    case 2:
                        encodedStrings[0] = LinkMessageStrings.tableEntry("", (byte) 30, 69);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = LateStrings.entry("", (byte) 30, 67);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        indexMask = Integer.reverse(-1);
        cipherSeedF = Long.reverse(-6990177704827283617L);
        argCount = (0 >>> 25 | 0 << -25) & ~0;
        emptyBufferResult = Integer.reverse(0);
        prefixSkip = Integer.reverse(Integer.MIN_VALUE);
        maxStringLength = (360448 >>> 14 | 360448 << -14) & ~0;
        keyIndex = 64 >>> 38 | 64 << -38;
        cipherSeedA = Long.reverse(-3099067626779175073L);
        cipherSeedB = Long.reverse(5332261958806667264L);
        mismatchFlag = 0 >>> 57 | 0 << -57;
        minTagLength = Integer.reverse(-1073741824);
        missingFlag = 0 >>> 84 | 0 << ~84 + 1;
        skipAfterLength = Integer.reverse(-1073741824);
        maxNameLength = Integer.reverse(4194304);
        nullNameFlag = Integer.reverse(0);
        minTrailerLength = Integer.reverse(536870912);
        trailingFlag = (0 >>> 51 | 0 << ~51 + 1) & ~0;
        skipSize = (32768 >>> 141 | 32768 << -141) & ~0;
        finalFlagA = Integer.reverse(Integer.MIN_VALUE);
        finalFlagB = (0 >>> 5 | 0 << -5) & ~0;
        minHeaderLength = 262144 >>> 145 | 262144 << ~145 + 1;
        lengthScale = Integer.reverse(1073741824);
        cacheSize = Integer.reverse(536870912);
        encodedCount = 1 >>> 254 | 1 << ~254 + 1;
        decodeKeyIndex = 64 >>> 37 | 64 << ~37 + 1;
        cipherSeedC = Long.reverse(-3099067626779175073L);
        cipherSeedD = Long.reverse(5332261958806667264L);
        decodeIndexB = (201326592 >>> 250 | 201326592 << ~250 + 1) & ~0;
        cipherSeedE = Long.reverse(-6990177704827283617L);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        MESSAGE_PREFIX = stringSite0(decodeKeyIndex, cipherSeedC ^ cipherSeedD);
        MESSAGE_SUFFIX = stringSite1(decodeIndexB, cipherSeedE);
    }

    private static String stringSite0(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(1, MethodHandles.lookup().findStatic(AntiBotDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.store(1, null, error);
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

    private static String stringSite1(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String stringSite2(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String stringSite3(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static final class CallSiteCache {

        /**
         * Cache cells.
         */
        final static AtomicReferenceArray<CallSiteCache> cells;
        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache store(int index, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap method and checks the returned call site against the expected type.
         * @param bootstrap Method handle for the bootstrap method
         * @param arguments Lookup, name and expected type
         * @return The linked call site
         */

        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object callsiteInstance = bootstrap.invokeWithArguments(arguments);
                if (!(callsiteInstance instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callsiteInstance).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsiteInstance;
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Invokes a bootstrap method that produces a constant value.
         * @param bootstrap Method handle for the bootstrap method
         * @param arguments Lookup, name and expected type
         * @return The constant value
         */

        static Object createConstant(final MethodHandle bootstrap, Object... arguments) {
            try {

                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error ex) {
                throw ex;
            } catch (final Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Converts a reflective failure into the matching linkage error.
         * @param ex Reflective operation exception
         * @return An error to throw from a cache site
         */

        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
            throw (T)t;
        }
        static {
            cells = new AtomicReferenceArray<CallSiteCache>(5);
        }
    }

}
