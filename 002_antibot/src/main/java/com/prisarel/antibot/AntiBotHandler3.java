package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotHandler3 extends ConnectionGuardHandler {
    private static int seedInt1;
    private static int acceptFlag;
    private static final MethodHandle addressSetter;
    private static long seedLong1;
    private static int maskInt1;
    private static int maskInt2;
    private static int maskInt3;
    private static String[] decodedStrings;
    private static int secondPartIndex;
    private static long seedLong2;
    private static int zeroCount;
    private static int maskInt4;
    private static long keyLong1;
    private static long keyLong2;
    private static int maskInt5;
    private static String[] encryptedStrings;
    private static int intArg1;
    private static long keyLong3;
    private static int lengthSize;
    private static int zeroIndex;
    private static final Class<?> handlerClass;
    private static int minusOne;
    private static int minusOneB;
    private static int startId;
    private static long seedLong3;
    private static int seedInt3;
    private static int decodedSize;
    private static long seedLong4;
    private static int firstPartIndex;
    private static long keyLong4;
    private static int constInt1;
    private static int encryptedSize;
    private static int zeroValue;
    private static int zeroArr;
    private static int linkCount;
    private static long keyLong5;
    private static long keyLong6;
    private static long keyLong9;
    private static long keyLong7;
    private static int fieldIndex;
    private static long keySeed;
    private static int seedInt2;
    private static long keyLong8;
    static {
        zeroValue = Integer.reverse(0);
        minusOne = -1 >>> 162 | -1 << -162;
        keyLong9 = Long.reverse(-5412420703920730732L);
        startId = Integer.reverse(0);
        seedInt2 = (4194304 >>> 214 | 4194304 << -214) & ~0;
        keyLong1 = Long.reverse(5540333589844315540L);
        keyLong5 = Long.reverse(-576460752303423488L);
        lengthSize = 2048 >>> 11 | 2048 << ~11 + 1;
        zeroIndex = (0 >>> 25 | 0 << ~25 + 1) & ~0;
        seedInt1 = 8388608 >>> 54 | 8388608 << -54;
        keyLong3 = Long.reverse(5540333589844315540L);
        keyLong2 = Long.reverse(-576460752303423488L);
        zeroArr = Integer.reverse(0);
        acceptFlag = Integer.reverse(-2147483648);
        decodedSize = Integer.reverse(-1879048192);
        encryptedSize = 147456 >>> 78 | 147456 << -78;
        linkCount = 8388608 >>> 118 | 8388608 << -118;
        firstPartIndex = 0 >>> 190 | 0 << ~190 + 1;
        seedInt3 = 49152 >>> 14 | 49152 << ~14 + 1;
        maskInt5 = (-1 >>> 1 | -1 << -1) & ~0;
        seedLong3 = Long.reverse(-5412420703920730732L);
        secondPartIndex = Integer.reverse(-2147483648);
        maskInt2 = 262144 >>> 48 | 262144 << ~48 + 1;
        keyLong7 = Long.reverse(5540333589844315540L);
        keyLong6 = Long.reverse(-576460752303423488L);
        constInt1 = Integer.reverse(-1610612736);
        seedLong1 = Long.reverse(-5412420703920730732L);
        fieldIndex = Integer.reverse(0);
        maskInt3 = Integer.reverse(1610612736);
        maskInt4 = -1 >>> 40 | -1 << ~40 + 1;
        seedLong4 = Long.reverse(-5412420703920730732L);
        maskInt1 = 114688 >>> 174 | 114688 << -174;
        minusOneB = Integer.reverse(-1);
        seedLong2 = Long.reverse(-5412420703920730732L);
        intArg1 = 32 >>> 98 | 32 << -98;
        keyLong8 = Long.reverse(5540333589844315540L);
        keyLong4 = Long.reverse(-576460752303423488L);
        zeroCount = 0 >>> 183 | 0 << ~183 + 1;
        decodedStrings = new String[decodedSize];
        encryptedStrings = new String[encryptedSize];
        initStringTable();
        // Locate the handler class and a setter for its SocketAddress field
        Class resolved = null;
        MethodHandle setter = null;
        try {
            String[] parts = new String[linkCount];
            parts[firstPartIndex] = linkedString0(seedInt3 & maskInt5, seedLong3);
            parts[secondPartIndex] = linkedString1(maskInt2, keyLong7 ^ keyLong6);
            resolved = ClassResolver.seedInt(parts);
            if (resolved == null) {
                throw new RuntimeException(linkedString2(constInt1, seedLong1));
            }
            Field field = ReflectionInvoker.findFieldByType(resolved, SocketAddress.class, fieldIndex);
            if (field == null) {
                throw new RuntimeException(linkedString3(maskInt3 & maskInt4, seedLong4) + resolved.getCanonicalName());
            }
            try {
                setter = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException accessError) {
                throw new RuntimeException(linkedString4(maskInt1 & minusOneB, seedLong2), accessError);
            }
        } catch (Exception ex) {
            AppLogger.error(linkedString5(intArg1, keyLong8 ^ keyLong4), ex, new Object[zeroCount]);
        }
        handlerClass = resolved;
        addressSetter = setter;
    }

    public AntiBotHandler3(Channel channel) {
        super(channel);
    }

    // Looked up by name from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyMix = key ^ 31L ^ 0xbce7abce6d98cb4dL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderA2.decodeString("", (byte)110, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyMix >>> 56);
            int idx = 1;
            while (idx < 8) {
                keyBytes[idx] = (byte)(keyMix << idx * 8 >>> 56);
                ++idx;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Writes the address into the first pipeline handler of the resolved class
    @Override
    public boolean isProxyAllowed(ChannelHandlerContext context, InetSocketAddress address) {
        try {
            if (addressSetter != null) {
                ChannelPipeline pipeline = context.pipeline();
                Object handler = null;
                Iterator iterator = pipeline.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if (!handlerClass.isAssignableFrom(((ChannelHandler)entry.getValue()).getClass())) continue;
                    handler = entry.getValue();
                    break;
                }
                if (handler == null) {
                    StringBuilder builder = new StringBuilder();
                    String format = linkedString6(zeroValue & minusOne, keyLong9);
                    int startId = AntiBotHandler3.startId;
                    Iterator iterator2 = pipeline.toMap().keySet().iterator();
                    while (iterator2.hasNext()) {
                        String name = (String)iterator2.next();
                        builder.append(linkedString7(seedInt2, keyLong1 ^ keyLong5));
                        Object[] args = new Object[lengthSize];
                        args[zeroIndex] = Integer.valueOf(startId++);
                        builder.append(String.format(format, args)).append(name);
                    }
                    AppLogger.warn(linkedString8(seedInt1, keyLong3 ^ keyLong2) + builder, new Object[zeroArr]);
                } else {
                    try {
                        addressSetter.bindTo(handler).invokeExact((SocketAddress)address);
                    } catch (Throwable e) {
                        throw new Exception(e);
                    }
                }
            }
            return acceptFlag != 0;
        } catch (Throwable t) {
            throw AntiBotHandler3.<Error>rethrow(t);
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotHandler3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LogTextDecoder.decodeValue("", (byte)95, 68), AntiBotHandler3.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderG2.decode("", (byte)95, 65) + name + StringDecoderF.decodeValue("", (byte)95, 68) + type.toString(), ex);
        }
    }

    private static void initStringTable() {
        try {
            keySeed = 3004934371323725618L;
            long key = keySeed ^ 0xbce7abce6d98cb4dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int idx = 1;
            while (idx < 8) {
                keyBytes[idx] = (byte)(key << idx * 8 >>> 56);
                ++idx;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            int i = 0;
            while (i < count) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderE.decodeData("", (byte)39, 70);
                        encryptedStrings[1] = StringDecoderD.decodeEntry("", (byte)39, 69);
                        encryptedStrings[2] = StringDecoderC.decodeString("", (byte)39, 66);
                        encryptedStrings[3] = StringDecoderA3.decodeString("", (byte)39, 66);
                        encryptedStrings[4] = StringDecoderC.decodeString("", (byte)39, 66);
                        encryptedStrings[5] = StringDecoderB.decodeString("", (byte)39, 66);
                        encryptedStrings[6] = Base64TextDecoder.decodeValue("", (byte)39, 68);
                        encryptedStrings[7] = Base64StringDecoder.decodeValue("", (byte)39, 68);
                        encryptedStrings[8] = ErrorTextDecoder.decodeEntry("", (byte)39, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Base64StringDecoder.decodeText("", (byte)39, 67);
                        encryptedStrings[1] = HostTextDecoder.decodeValue("", (byte)39, 68);
                        encryptedStrings[2] = StringDecoderG2.decodeText("", (byte)39, 67);
                        encryptedStrings[3] = Base64TextDecoder.decodeText("", (byte)39, 67);
                        encryptedStrings[4] = ArrayStringDecoder.decodeText("", (byte)39, 67);
                        encryptedStrings[5] = ListTextDecoder.decodeString("", (byte)39, 66);
                        encryptedStrings[6] = MessageTextDecoder.decodeValue("", (byte)39, 68);
                        encryptedStrings[7] = StringDecoderB2.decodeText("", (byte)39, 67);
                        encryptedStrings[8] = CommandTextDecoder.decodeData("", (byte)39, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = HostTextDecoder.decodeEntry("", (byte)39, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA3.decodeText("", (byte)39, 67);
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable t) {
            throw AntiBotHandler3.<Error>rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkedStringType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString3(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString4(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString5(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString6(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString7(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString8(int intArg, long longArg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
