package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

@ChannelHandler.Sharable
public class TrafficCounterHandler extends ChannelDuplexHandler {

    private static int stringIndex;
    private static int decodedCount;
    private static long stringKey;
    public static final String label;
    private static String[] decoded;
    private static String[] encoded;
    private static int encodedCount;
    private static long seed;
    private final SessionTracker connectionStats;

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        this.connectionStats.addHits(this.sizeOf(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
        this.connectionStats.addMisses(this.sizeOf(msg));
        super.write(ctx, msg, promise);
    }

    private long sizeOf(final Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf)msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder)msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            return ((FileRegion)msg).count();
        }
        return 0L;
    }

    @Generated
    public TrafficCounterHandler(final SessionTracker connectionStats) {
        this.connectionStats = connectionStats;
    }

    static {
        decodedCount = (512 >>> 169 | 512 << ~169 + 1) & ~0;
        stringIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        stringKey = Long.reverse(7786933658595870100L);
        TrafficCounterHandler.decoded = new String[decodedCount];
        TrafficCounterHandler.encodedCount = 536870912 >>> 253 | 536870912 << ~253 + 1;
        TrafficCounterHandler.encoded = new String[TrafficCounterHandler.encodedCount];
        loadEncoded();
        label = invokeDecoder(stringIndex, stringKey);
    }

    // Fills the table of encrypted strings
    private static void loadEncoded() {
        try {
            TrafficCounterHandler.seed = 3000457607044204583L;
            final long keySeed = TrafficCounterHandler.seed ^ 0x6968E4183A791769L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int j = 0, count = 1; j < count; ++j) {
                switch (j) {
                    case 2: {
                        TrafficCounterHandler.encoded[0] = DecryptErrorHelper.decode("\u0174\u0169\u0161\u0160\u0150\u0179\u0168\u016c\u0178\u014f\u0135\u0143", (byte)62, 66);
                        break;
                    }
                    case 0: {
                        TrafficCounterHandler.encoded[0] = StringCipherD.decode("\u04B6\u04E4\u04B4\u04A5\u04A3\u04E0\u04DB\u04E3\u04E8\u04BF\u04B0\u04EF\u04C1\u04D0\u04E5\u04C7\u04EC\u04EF\u04E5\u04D6\u04C7\u04C5\u04C2\u04C3", (byte)62, 68);
                        break;
                    }
                    case 1: {
                        TrafficCounterHandler.encoded[0] = ErrorMessageDecoder2.decode("\u0541\u056F\u053F\u0530\u052E\u056B\u0566\u056E\u0573\u054A\u053A\u0553\u053B\u053A\u053D\u057D\u0582\u0559\u0585\u0582\u0578\u0564\u057E\u0576\u0577\u0589\u058B\u0569\u056D\u058F\u0584\u054B", (byte)62, 70);
                        break;
                    }
                    case 4: {
                        TrafficCounterHandler.encoded[0] = StringCipherA.decode("\u0525\u056E\u0551\u055E\u053F\u0541\u0565\u0577\u057A\u0577\u0568\u056C\u057A\u0578\u0559\u054C\u0542\u0580\u0556\u053C\u0570\u0550\u054D\u054E", (byte)62, 69);
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decrypts an entry of the string table on first use; found by name from c
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long keySeed = key ^ 0x11L ^ 0x6968E4183A791769L;
        if (TrafficCounterHandler.decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringCipherG2.decode("\u0182\u018F\u018E\u0151\u0191\u018D\u0188\u0191\u019C\u018B\u0158\u018B\u0199\u01A0\u0196\u0190\u019E\u01A4\u0160\u04D2\u04EB\u04EE\u04F4\u04F3\u04EF\u04D3\u04F4\u04EB\u0502\u04FE\u04D1", (byte)80, 65));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            TrafficCounterHandler.decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(TrafficCounterHandler.encoded[index])), StandardCharsets.UTF_8);
        }
        return TrafficCounterHandler.decoded[index];
    }

    // Bootstrap that binds the call site to a(int, long)
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TrafficCounterHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherC2.decode("\u0458\u047A\u047C\u045C\u0480\u049F\u0497\u04AD\u0499\u0468\u04A6\u049C\u04AA\u04A4\u046D\u0492\u04B4\u04B3\u04AB\u04B1\u04AB\u0480", (byte)41, 67), TrafficCounterHandler.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(MessageCipher.decode("\u0493\u04A0\u049F\u0462\u04A2\u049E\u0499\u04A2\u04AD\u049C\u0469\u049C\u04AA\u04B1\u04A7\u04A1\u04AF\u04B5\u0471\u07E3\u07FC\u07FF\u0805\u0804\u0800\u07E4\u0805\u07FC\u0813\u080F\u07E2\u0489", (byte)41, 67) + name + StringCipherG.decode("\u010B", (byte)41, 66) + type.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site through c on first use and invokes it
    private static String invokeDecoder(final int index, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3E80", decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TrafficCounterHandler.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException cause) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(cause));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        final Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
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
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(2);
        }
    }
}
