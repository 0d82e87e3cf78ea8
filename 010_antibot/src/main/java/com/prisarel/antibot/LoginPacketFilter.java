package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LoginPacketFilter extends ChannelDuplexHandler {

    private static int stringTableSize;
    private static int cipherOffset;
    private static int maskA;
    private static int maskB;
    private final SessionRegistry verifier;
    private static long keyMaskHigh;
    private static String[] decryptedStrings;
    private static long keyMaskLow;
    private static Field countField;
    private static int emptyArgCount;
    private static int indexZero;
    private static int flagTwo;
    private static int maskC;
    private static long keyMaskC;
    private static int errorCode;
    public static final String label;
    private static int stringCount;
    private static String[] encryptedStrings;
    private static int zeroIndex;
    private static int maskD;
    private static long keySeedHigh;
    private static long logSeed;
    private static int indexMin;
    private static long keySeed;
    private static Class<?> packetClass;
    private static Field nameField;
    private static int arraySize;
    private static int logCount;
    private static long keyMaskD;
    private static long keyMaskE;
    private static long keyMaskF;
    private static int logIndex = 0 >>> 149 | 0 << -149;
    private final BotSession session;
    private static int maskE;

    static {
        logSeed = Long.reverse(-2953493828629432970L);
        logCount = Integer.reverse(0);
        stringCount = 768 >>> 135 | 768 << -135;
        stringTableSize = Integer.reverse(1610612736);
        maskB = Integer.reverse(Integer.MIN_VALUE);
        maskA = -1 >>> 24 | -1 << ~24 + 1;
        keySeedHigh = Long.reverse(-2953493828629432970L);
        arraySize = (16777216 >>> 23 | 16777216 << -23) & ~0;
        indexZero = Integer.reverse(0);
        maskC = Integer.reverse(1073741824);
        keyMaskLow = Long.reverse(3675804822859937142L);
        keyMaskE = Long.reverse(-2017612633061982208L);
        indexMin = Integer.reverse(Integer.MIN_VALUE);
        cipherOffset = Integer.reverse(-1073741824);
        keyMaskC = Long.reverse(-2953493828629432970L);
        maskD = (4194304 >>> 52 | 4194304 << -52) & ~0;
        maskE = Integer.reverse(-1);
        keyMaskF = Long.reverse(-2953493828629432970L);
        flagTwo = (0 >>> 243 | 0 << ~243 + 1) & ~0;
        zeroIndex = Integer.reverse(0);
        errorCode = Integer.reverse(-1610612736);
        keyMaskD = Long.reverse(3675804822859937142L);
        keyMaskHigh = Long.reverse(-2017612633061982208L);
        emptyArgCount = Integer.reverse(0);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[stringTableSize];
        initEncryptedStrings();
        label = labelSite(maskB & maskA, keySeedHigh);
        try {
            if (ServerVersion.current().isOlderThan(ServerVersion.referenceVersion)) {
                String[] packetClassNames = new String[arraySize];
                packetClassNames[indexZero] = primaryClassNameSite(maskC, keyMaskLow ^ keyMaskE);
                packetClassNames[indexMin] = secondaryClassNameSite(cipherOffset, keyMaskC);
                packetClass = ClassResolver.resolve(packetClassNames);
                if (packetClass == null) {
                    throw new RuntimeException(missingClassSite(maskD & maskE, keyMaskF));
                }
                nameField = Reflections.findFieldByIndex(packetClass, String.class, flagTwo);
                countField = Reflections.findFieldByIndex(packetClass, int.class, zeroIndex);
            }
        } catch (Exception exception) {
            Logger2.log(initFailureSite(errorCode, keyMaskD ^ keyMaskHigh), exception, new Object[emptyArgCount]);
        }
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" from bootstrapCallSite.
    private static String a(int index, long rawKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key64 = rawKey ^ 0x27L ^ 0xb00075b22d8440deL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder1.decode("", (byte)19, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key64 >>> 56L);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key64 << i * 8 >>> 56L);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 7975835749581373644L;
            long key = keySeed ^ 0xb00075b22d8440deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56L);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte)(key << k * 8 >>> 56L);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, l; i < (l = 1); ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder06.decode("", (byte)73, 70);
                        encryptedStrings[1] = StringDecoderD.decode("", (byte)73, 69);
                        encryptedStrings[2] = DetailMessageDecoder.decode("", (byte)73, 69);
                        encryptedStrings[3] = StringDecoderD.unmask("", (byte)73, 68);
                        encryptedStrings[4] = StringDecoder15.decode("", (byte)73, 66);
                        encryptedStrings[5] = StringDecoder02.decode("", (byte)73, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DescriptorStrings.decode("", (byte)73, 69);
                        encryptedStrings[1] = StringDecoderD.decrypt("", (byte)73, 70);
                        encryptedStrings[2] = StringDecoder01.decode("", (byte)73, 70);
                        encryptedStrings[3] = ByteStringDecoder.decode("", (byte)73, 67);
                        encryptedStrings[4] = StringDecoderF2.decode("", (byte)73, 70);
                        encryptedStrings[5] = ErrorMessageDecoder.decode("", (byte)73, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DetailMessageDecoder.decrypt("", (byte)73, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MessageDecoder.decode("", (byte)73, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LoginPacketFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)64, 70), LoginPacketFilter.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(StringDecoder1.unmask("", (byte)64, 66) + name + StringDecoderE.decode("", (byte)64, 65) + type.toString(), ex);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (packetClass != null && nameField != null && countField != null && msg.getClass() == packetClass) {
                if (session.isVerified()) {
                    String name = (String) nameField.get(msg);
                    int count = (Integer) countField.get(msg);
                    verifier.setState(session, name, count);
                }
            }
        } catch (Exception ex) {
            Logger2.log(readFailureSite(logIndex, logSeed), ex, new Object[logCount]);
            return;
        } finally {
            super.channelRead(ctx, msg);
        }
    }

    @Generated
    public LoginPacketFilter(SessionRegistry verifier, BotSession session) {
        this.verifier = verifier;
        this.session = session;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String labelSite(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LoginPacketFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflective));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] bootstrapParams = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, bootstrapParams);
    }

    private static MethodType siteType() {
        Class<?>[] callSiteParams = { int.class, long.class };
        return MethodType.methodType(String.class, callSiteParams);
    }

    private static String primaryClassNameSite(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String secondaryClassNameSite(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String missingClassSite(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String initFailureSite(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String readFailureSite(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Links each call site once and keeps the result (or the linkage error) per cell.
    private static final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Throwable e) {
                if (e instanceof Error) {
                    throw (Error)e;
                }
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Throwable e) {
                if (e instanceof Error) {
                    throw (Error)e;
                }
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static LinkageError failure(final ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError)reflective.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflective.getMessage());
            }
            failure.initCause((reflective.getCause() == null) ? reflective : reflective.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
