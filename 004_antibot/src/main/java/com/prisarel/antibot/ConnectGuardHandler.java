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
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectGuardHandler extends ProxyAwareHandler {

    private static int connectAllowed;
    private static final Class<?> handlerClass;
    private static int setterAccessIndex;
    private static int handlerNumberStart;
    private static final MethodHandle remoteAddressSetter;
    private static long secondCandidateKeyMask;
    private static int formatArgIndex;
    private static int missingHandlerMask;
    private static int secondCandidateIndex;
    private static int encodedCount;
    private static long setterAccessKey;
    private static String[] encodedStrings;
    private static long missingHandlerKey;
    private static int classNotFoundIndex;
    private static int candidateCount;
    private static String[] decryptedCache4;
    private static long separatorKey;
    private static long secondCandidateKey;
    private static long formatStringKey;
    private static long firstCandidateKey;
    private static long fieldNotFoundKey;
    private static int cacheSize;
    private static int fieldNotFoundMask;
    private static int separatorMask;
    private static long classNotFoundKeyMask;
    private static int secondCandidateStringIndex;
    private static int separatorIndex;
    private static long setterAccessKeyMask;
    private static int addressFieldIndex;
    private static long initFailedKey;
    private static int firstCandidateIndex;
    private static long initFailedKeyMask;
    private static int formatStringMask;
    private static int initFailedIndex;
    private static long classNotFoundKey;
    private static int formatArgCount;
    private static int missingHandlerIndex;
    private static int fieldNotFoundIndex;
    private static int formatStringIndex = Integer.reverse(0);
    private static long tableKey;
    private static int firstCandidateStringIndex;

    public ConnectGuardHandler(Channel channel) {
        super(channel);
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String role, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ConnectGuardHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.decodeBeta("",(byte)72,66), ConnectGuardHandler.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(ConstantStringsA.decodeGamma("",(byte)72,67) + role + AlternateSixthEntryTexts.decodeZeta("",(byte)72,70) + type.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    // Stores the address in the SocketAddress field of the matching pipeline handler.
    @Override
    public boolean shouldBlockAddress(ChannelHandlerContext ctx, InetSocketAddress address) {
        try {
            if (remoteAddressSetter != null) {
                ChannelPipeline pipeline = ctx.pipeline();
                Object handler = null;
                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    if (!handlerClass.isAssignableFrom(entry.getValue().getClass())) continue;
                    handler = entry.getValue();
                    break;
                }
                if (handler == null) {
                    StringBuilder builder = new StringBuilder();
                    String format = decodeSite6(formatStringIndex & formatStringMask, formatStringKey);
                    int handlerNumber = handlerNumberStart;
                    for (String name : pipeline.toMap().keySet()) {
                        builder.append(decodeSite7(separatorIndex & separatorMask, separatorKey));
                        Object[] args = new Object[formatArgCount];
                        args[formatArgIndex] = handlerNumber++;
                        builder.append(String.format(format, args)).append(name);
                    }
                    ConsoleLogger.log(decodeSite8(missingHandlerIndex & missingHandlerMask, missingHandlerKey) + builder);
                } else {
                    try {
                        remoteAddressSetter.bindTo(handler).invokeExact((SocketAddress) address);
                    }
                    catch (Throwable throwable) {
                        throw new Exception(throwable);
                    }
                }
            }
            return connectAllowed != 0;
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches one table entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] plainBytes;
        long key = (seed ^= 6L) ^ 0x75a9972c59b634f3L;
        if (decryptedCache4[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(GuiTexts.decodeEpsilon("",(byte)31,69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            KeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);
            byte[] encryptedBytes = Base64.getDecoder().decode(encodedStrings[index]);
            plainBytes = cipher.doFinal(encryptedBytes);
            decryptedCache4[index] = new String(plainBytes, StandardCharsets.UTF_8);
        }
        return decryptedCache4[index];
    }

    // Fills the encoded table; only the first variant is loaded.
    private static void initEncryptedTable() {
        try {
            tableKey = -770591327346071999L;
            long key = tableKey ^ 0x75a9972c59b634f3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int i = 0; i < passes; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = FirstEntryTexts.decodeZeta("",(byte)112,70);
                        encodedStrings[1] = SecondEntryTexts.decodeEpsilon("",(byte)112,69);
                        encodedStrings[2] = ThirdEntryTexts.decodeZeta("",(byte)112,70);
                        encodedStrings[3] = FourthEntryTexts.decodeZeta("",(byte)112,70);
                        encodedStrings[4] = FifthEntryTexts.decodeGamma("",(byte)112,67);
                        encodedStrings[5] = SixthEntryTexts.decodeBeta("",(byte)112,66);
                        encodedStrings[6] = SeventhEntryTexts.decodeEpsilon("",(byte)112,69);
                        encodedStrings[7] = FifthEntryTexts.decodeZeta("",(byte)112,70);
                        encodedStrings[8] = ConstantStringsA.decodeAlpha("",(byte)112,65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = AlternateFirstEntryTexts.decodeDelta("",(byte)112,68);
                        encodedStrings[1] = AlternateSecondEntryTexts.decodeGamma("",(byte)112,67);
                        encodedStrings[2] = AlternateSecondEntryTexts.decodeBeta("",(byte)112,66);
                        encodedStrings[3] = AlternateFourthEntryTexts.decodeDelta("",(byte)112,68);
                        encodedStrings[4] = AlternateFifthEntryTexts.decodeEpsilon("",(byte)112,69);
                        encodedStrings[5] = AlternateSixthEntryTexts.decodeZeta("",(byte)112,70);
                        encodedStrings[6] = AlternateSeventhEntryTexts.decodeDelta("",(byte)112,68);
                        encodedStrings[7] = ConstantStringsA.decodeZeta("",(byte)112,70);
                        encodedStrings[8] = AlternateFifthEntryTexts.decodeDelta("",(byte)112,68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = GuiTexts.decodeAlpha("",(byte)112,65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = AlternateFirstEntryTexts.decodeBeta("",(byte)112,66);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static String decodeSite0(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(1, ((MethodHandles.Lookup)object).findStatic(ConnectGuardHandler.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    private static String decodeSite1(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite2(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite3(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite4(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite5(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite6(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite7(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite8(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if (callSiteCache == null) {
            try {
                Object object = MethodHandles.lookup();
                callSiteCache = CallSiteCache.keep(9, CallSiteCache.site(ConnectGuardHandler.bootstrapHandle(), object, "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle strategy, Object... args) {
            try {
                Object result = strategy.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle strategy, Object... args) {
            try {
                if (strategy.type().parameterCount() < 2 || strategy.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(strategy.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

    // Resolves the handler class and a setter for its SocketAddress field.
    static {
        formatStringMask = (-1 >>> 254 | -1 << -254) & ~0;
        formatStringKey = Long.reverse(-2132928026869861713L);
        handlerNumberStart = 0 >>> 132 | 0 << -132;
        separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        separatorMask = (-1 >>> 22 | -1 << -22) & ~0;
        separatorKey = Long.reverse(-2132928026869861713L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgIndex = Integer.reverse(0);
        missingHandlerIndex = Integer.reverse(1073741824);
        missingHandlerMask = (-1 >>> 224 | -1 << ~224 + 1) & ~0;
        missingHandlerKey = Long.reverse(-2132928026869861713L);
        connectAllowed = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = 576 >>> 6 | 576 << ~6 + 1;
        encodedCount = Integer.reverse(-1879048192);
        candidateCount = 1048576 >>> 211 | 1048576 << -211;
        firstCandidateIndex = Integer.reverse(0);
        firstCandidateStringIndex = (96 >>> 5 | 96 << -5) & ~0;
        firstCandidateKey = Long.reverse(-2132928026869861713L);
        secondCandidateIndex = (2097152 >>> 181 | 2097152 << -181) & ~0;
        secondCandidateStringIndex = Integer.reverse(536870912);
        secondCandidateKey = Long.reverse(-9050457054510943569L);
        secondCandidateKeyMask = Long.reverse(6917529027641081856L);
        classNotFoundIndex = Integer.reverse(-1610612736);
        classNotFoundKey = Long.reverse(-9050457054510943569L);
        classNotFoundKeyMask = Long.reverse(6917529027641081856L);
        addressFieldIndex = (0 >>> 192 | 0 << -192) & ~0;
        fieldNotFoundIndex = Integer.reverse(1610612736);
        fieldNotFoundMask = (-1 >>> 27 | -1 << -27) & ~0;
        fieldNotFoundKey = Long.reverse(-2132928026869861713L);
        setterAccessIndex = Integer.reverse(-536870912);
        setterAccessKey = Long.reverse(-9050457054510943569L);
        setterAccessKeyMask = Long.reverse(6917529027641081856L);
        initFailedIndex = (64 >>> 35 | 64 << -35) & ~0;
        initFailedKey = Long.reverse(-9050457054510943569L);
        initFailedKeyMask = Long.reverse(6917529027641081856L);
        decryptedCache4 = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        ConnectGuardHandler.initEncryptedTable();
        Class<?> clazz = null;
        MethodHandle methodHandle = null;
        try {
            String[] candidates = new String[candidateCount];
            candidates[firstCandidateIndex] = decodeSite0(firstCandidateStringIndex, firstCandidateKey);
            candidates[secondCandidateIndex] = decodeSite1(secondCandidateStringIndex, secondCandidateKey ^ secondCandidateKeyMask);
            clazz = AntiBotReflection.findClass(candidates);
            if (clazz == null) throw new RuntimeException(decodeSite2(classNotFoundIndex, classNotFoundKey ^ classNotFoundKeyMask));
            Field field = MethodLookup.findFieldByTypeAndIndex(clazz, SocketAddress.class, addressFieldIndex);
            if (field == null) throw new RuntimeException(decodeSite3(fieldNotFoundIndex & fieldNotFoundMask, fieldNotFoundKey) + clazz.getCanonicalName());
            try {
                methodHandle = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException illegalAccessException) {
                throw new RuntimeException(decodeSite4(setterAccessIndex, setterAccessKey ^ setterAccessKeyMask), illegalAccessException);
            }
        }
        catch (Exception exception) {
            ConsoleLogger.error(decodeSite5(initFailedIndex, initFailedKey ^ initFailedKeyMask), exception);
        }
        handlerClass = clazz;
        remoteAddressSetter = methodHandle;
    }
}
