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

public class HandshakeDecoder2 extends ByteToMessageDecoder {

    private static int handshakeByte = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
    private static long keyD;
    private static int emptyArgCount;
    private static int emptyResult;
    private static int skipLength;
    private static int maxStringLength;
    private static int tagKeyA;
    private static long tagKeyB;
    private static long tagKeyC;
    private static int mismatchResult;
    private static int markerLength;
    private static int missingMarkerResult;
    private static int skipAfterMarker;
    private static int maxPayloadLength;
    private static int badPayloadResult;
    private static int maxMarkerLength;
    private static int lengthFailResult;
    private static int skipTail;
    private static int endResultA;
    private static int endResultB;
    private static int minLengthCheck;
    private static int lengthMultiplier;
    private static int keyArraySize;
    private static int stringCount;
    private static int keyAa;
    private static long keyAb;
    private static long keyAc;
    private static int keyAd;
    private static int keyAe;
    private static long keyAf;
    static {
        keyD = Long.reverse(3971504413292078307L);
        emptyArgCount = 0 >>> 165 | 0 << -165;
        emptyResult = Integer.reverse(0);
        skipLength = (8388608 >>> 119 | 8388608 << ~119 + 1) & ~0;
        maxStringLength = (352 >>> 196 | 352 << ~196 + 1) & ~0;
        tagKeyA = Integer.reverse(Integer.MIN_VALUE);
        tagKeyB = Long.reverse(-207836040907741981L);
        tagKeyC = Long.reverse(-3891110078048108544L);
        mismatchResult = 0 >>> 87 | 0 << ~87 + 1;
        markerLength = Integer.reverse(-1073741824);
        missingMarkerResult = Integer.reverse(0);
        skipAfterMarker = (12288 >>> 76 | 12288 << ~76 + 1) & ~0;
        maxPayloadLength = (524288 >>> 170 | 524288 << -170) & ~0;
        badPayloadResult = Integer.reverse(0);
        maxMarkerLength = Integer.reverse(536870912);
        lengthFailResult = Integer.reverse(0);
        skipTail = 134217728 >>> 57 | 134217728 << -57;
        endResultA = (134217728 >>> 187 | 134217728 << ~187 + 1) & ~0;
        endResultB = Integer.reverse(0);
        minLengthCheck = (Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << ~158 + 1) & ~0;
        lengthMultiplier = Integer.reverse(1073741824);
        keyArraySize = Integer.reverse(536870912);
        stringCount = 128 >>> 69 | 128 << -69;
        keyAa = Integer.reverse(1073741824);
        keyAb = Long.reverse(-207836040907741981L);
        keyAc = Long.reverse(-3891110078048108544L);
        keyAd = Integer.reverse(-1073741824);
        keyAe = (-1 >>> 174 | -1 << -174) & ~0;
        keyAf = Long.reverse(3971504413292078307L);
        decryptCache = new String[keyArraySize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
        lookupKeyAlt = decodeLookupAlt(keyAa, keyAb ^ keyAc);
        lookupKey = decodeLookup(keyAd & keyAe, keyAf);
    }

    private static final String lookupKeyAlt;
    public static final String lookupKey;

    private static String[] decryptCache;
    private static String[] encryptedStrings;

    private final ProxyProtocolHandler session;
    private final ProbeChecker checker;
    private final boolean wrapFrames;
    @Nullable
    private final String handlerName;

    private void handleFrame(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        if (!in.isReadable()) {
            return;
        }
        in.markReaderIndex();

        switch (in.readUnsignedByte()) {
            case 0x02: {
                if (!in.isReadable()) {
                    break;
                }
                if (!this.checker.isAllowed(this.session)) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                in.resetReaderIndex();
                ByteBuf framed = in.retain().duplicate();
                out.add((this.wrapFrames) ? new ByteBufWrapper(framed) : framed);
                in.skipBytes(in.readableBytes());
                return;
            }
            case 0xFE: {
                if (!this.checker.isBlocked(this.session)) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                if (in.isReadable()) {
                    final int nextByte = in.readUnsignedByte();
                    if (nextByte == handshakeByte && !in.isReadable()) {
                        in.resetReaderIndex();
                        ByteBuf framed = in.retain().duplicate();
                        out.add((this.wrapFrames) ? new ByteBufWrapper(framed) : framed);
                        in.skipBytes(in.readableBytes());
                        return;
                    }
                    if (!checkHandshake(in)) {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                        return;
                    }
                }
                in.resetReaderIndex();
                ByteBuf framed = in.retain().duplicate();
                out.add((this.wrapFrames) ? new ByteBufWrapper(framed) : framed);
                in.skipBytes(in.readableBytes());
                return;
            }
        }

        // Not a legacy ping/handshake: step aside and drop the paired handler too.
        in.resetReaderIndex();
        ctx.pipeline().remove(this);
        if (this.handlerName != null) {
            ChannelHandler baseDecoder = ctx.pipeline().get(this.handlerName);
            if (baseDecoder != null) {
                ctx.pipeline().remove(baseDecoder);
            }
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            handleFrame(ctx, in, out);
        } catch (Throwable throwable) {
            Logger2.error(decodeLogKey(logKey, keyD), throwable, new Object[emptyArgCount]);
        }
    }

    private static void initEncryptedStrings() {
        try {
            desKey = -4096634866958223169L;
            long keySeed = desKey ^ 0x1e68464bd9be5a75L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (((keySeed << i * 8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int step = 0, count = step + 1; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = MenuTextDecoder.reveal("", (byte) 48, 70);
                        encryptedStrings[1] = ChatTextDecoder.decode("", (byte) 48, 66);
                        encryptedStrings[2] = StringCipherB.unscramble("", (byte) 48, 68);
                        encryptedStrings[3] = MethodDescriptorDecoder.decode("", (byte) 48, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherB3.decode("", (byte) 48, 66);
                        encryptedStrings[1] = ChatTextDecoder.resolve("", (byte) 48, 69);
                        encryptedStrings[2] = ButtonTextDecoder.reveal("", (byte) 48, 70);
                        encryptedStrings[3] = StringCipherG2.reveal("", (byte) 48, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorL.decrypt("", (byte) 48, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherB2.unscramble("", (byte) 48, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Resolved by name through createCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = seed ^ 0x53L ^ 0x1e68464bd9be5a75L;

        if (decryptCache[index] != null) {
            return decryptCache[index];
        }

        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherG.decrypt("", (byte) 60, 67));
        }

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (decryptionKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) ((decryptionKey << (i * 8)) >>> 56);
        }

        cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
        decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptCache[index];
    }

    private static boolean checkHandshake(ByteBuf buffer) {
        if (!buffer.isReadable()) {
            return emptyResult != 0;
        }

        buffer.skipBytes(skipLength);

        final String nick = readPrefixedString(buffer, maxStringLength);

        if (!decodeTagB(tagKeyA, tagKeyB ^ tagKeyC).equals(nick)) {
            return mismatchResult != 0;
        }

        if (!buffer.isReadable(markerLength)) {
            return missingMarkerResult != 0;
        }

        buffer.skipBytes(skipAfterMarker);

        String payload = readPrefixedString(buffer, maxPayloadLength);
        if (payload == null) {
            return badPayloadResult != 0;
        }

        if (!buffer.isReadable(maxMarkerLength)) {
            return lengthFailResult != 0;
        }

        buffer.skipBytes(skipTail);

        return !buffer.isReadable() ? (endResultA & 1) != 0 : (endResultB & 1) != 0;
    }

    @Nullable
    private static String readPrefixedString(ByteBuf buffer, int maxLength) {
        if (!buffer.isReadable(minLengthCheck)) {
            return null;
        }

        int encodedLength = buffer.readShort();
        int byteLength = encodedLength * lengthMultiplier;

        if (byteLength <= 0 || byteLength > maxLength || !buffer.isReadable(byteLength)) {
            return null;
        }

        final String s = buffer.toString(buffer.readerIndex(), byteLength, StandardCharsets.UTF_16BE);
        buffer.skipBytes(byteLength);
        return s;
    }

    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(HandshakeDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherA.resolve("", (byte) 86, 69),
                            HandshakeDecoder2.class.getClassLoader())).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringCipherH.resolve("", (byte) 86, 69) +
                    name + StringCipherG2.decode("", (byte) 86, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws
            T {
        throw (T) throwable;
    }

    private static String decodeLookupAlt(int keyField, long entryField) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(keyField, entryField);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                return (MethodHandle) (CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(HandshakeDecoder2.class, "", bootstrapType()), null)).get();
            } catch (ReflectiveOperationException e) {
                return (MethodHandle) (CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e))).get();
            } catch (LinkageError e) {
                return (MethodHandle) (CallSiteLinkage.keep(1, null, e)).get();
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,
                String.class, MethodType.class,};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        final Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeLookup(int keyField, long entryField) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(keyField, entryField);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLogKey(int keyField, long entryField) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(keyField, entryField);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeTagB(int keyField, long entryField) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(keyField, entryField);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            final CallSiteLinkage candidate = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, candidate);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @Generated
    public HandshakeDecoder2(ProxyProtocolHandler session, ProbeChecker checker, boolean wrapFrames,
                             @Nullable String handlerName) {
        this.session = session;
        this.checker = checker;
        this.wrapFrames = wrapFrames;
        this.handlerName = handlerName;
    }

    private static long desKey;
    private static int logKey = Integer.reverse(0);

}
