package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketReadHandler extends ChannelDuplexHandler {

    public static final String decodedConstant;

    private final ConnectionHandler listener;
    private final AntiBotSession guard;

    private static final int site0Index = (262144 >>> 146 | 262144 << -146) & ~0;
    private static final int decodedCount = 536870912 >>> 60 | 536870912 << ~60 + 1;
    private static final long keyI = Long.reverse(-7398174597973336273L);
    private static final long keyJ = Long.reverse(Long.MIN_VALUE);
    private static final int firstIndex = Integer.reverse(0);
    private static final int secondIndex = Integer.reverse(Integer.MIN_VALUE);
    private static final int site1Index = 67108864 >>> 25 | 67108864 << -25;
    private static final long keyN = Long.reverse(-7398174597973336273L);
    private static final long keyO = Long.reverse(Long.MIN_VALUE);
    private static final int site2Index = Integer.reverse(-1073741824);
    private static final long keyR = Long.reverse(-7398174597973336273L);
    private static final long keyS = Long.reverse(Long.MIN_VALUE);
    private static final int site3Index = (134217728 >>> 249 | 134217728 << ~249 + 1) & ~0;
    private static final long keyU = Long.reverse(-7398174597973336273L);
    private static final long keyV = Long.reverse(Long.MIN_VALUE);
    private static final int site4Index = (167772160 >>> 217 | 167772160 << ~217 + 1) & ~0;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long desKeySeed = -794640424879379815L;

    static {
        decodedStrings = new String[Integer.reverse(1610612736)];
        encodedStrings = new String[Integer.reverse(1610612736)];
        initStrings();
        decodedConstant = linkedDecode0(site0Index, keyI ^ keyJ);
    }

    private static void initStrings() {
        try {
            long key = desKeySeed ^ 0x9b2bb4f705ad847aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);

            for (int idx = 1; idx < 8; ++idx) {
                bs[idx] = (byte) (key << idx * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoder12.reveal("", (byte) 13, 70);
                        encodedStrings[1] = StringDecoder06.decrypt("", (byte) 13, 68);
                        encodedStrings[2] = DecoderOne.decrypt("", (byte) 13, 68);
                        encodedStrings[3] = StringDecoder04.decode("", (byte) 13, 66);
                        encodedStrings[4] = StringDecoder11.decode("", (byte) 13, 66);
                        encodedStrings[5] = MessageDecoder.deobfuscate("", (byte) 13, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MessageDecoder.decode("", (byte) 13, 66);
                        encodedStrings[1] = DecoderOne.reveal("", (byte) 13, 70);
                        encodedStrings[2] = CipherMessages.decrypt("", (byte) 13, 68);
                        encodedStrings[3] = StringDecoderG.unmask("", (byte) 13, 65);
                        encodedStrings[4] = ErrorMessages.decrypt("", (byte) 13, 68);
                        encodedStrings[5] = StringDecoder15.unscramble("", (byte) 13, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC3.deobfuscate("", (byte) 13, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CipherMessages.deobfuscate("", (byte) 13, 69);
                }
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method binds to it by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 1L ^ 0x9b2bb4f705ad847aL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.decrypt("", (byte) 105, 68));
            }

            byte[] bs = new byte[8];
            bs[0] = (byte) (derivedKey >>> 56);

            for (int idx = 1; idx < 8; ++idx) {
                bs[idx] = (byte) (derivedKey << idx * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static int noArgCount = (0 >>> 101 | 0 << ~101 + 1) & ~0;
    private static int noArgs = 0 >>> 34 | 0 << ~34 + 1;
    private static long errorKey = Long.reverse(1825197438881439535L);
    private static int stringNameIndex = 0 >>> 7 | 0 << ~7 + 1;
    private static int intNameIndex = (0 >>> 60 | 0 << ~60 + 1) & ~0;
    private static long channelKey = Long.reverse(1825197438881439535L);
    private static Class<?> targetClass;
    private static Field stringField;
    private static Field intField;

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(caller.findStatic(PacketReadHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder03.deobfuscate("", (byte) 86, 69), PacketReadHandler.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.deobfuscate("", (byte) 86, 69) + name + DecoderOne.decode("", (byte) 86, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        try {
            if (Platform.current().matches(Platform.TARGET)) {
                String[] strings = new String[decodedCount];
                strings[firstIndex] = linkedDecode1(site1Index, keyN ^ keyO);
                strings[secondIndex] = linkedDecode2(site2Index, keyR ^ keyS);
                targetClass = SoundInvoker.findClass(strings);
                if (targetClass == null) {
                    throw new RuntimeException(linkedDecode3(site3Index, keyU ^ keyV));
                }

                stringField = ReflectionHelper.findFieldByIndex(targetClass, String.class, stringNameIndex);
                intField = ReflectionHelper.findFieldByIndex(targetClass, Integer.TYPE, intNameIndex);
            }
        } catch (Exception e) {
            Logger2.error(linkedDecode4(site4Index, errorKey), e, new Object[noArgCount]);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) {
        try {
            if ((targetClass != null) && (stringField != null) && (intField != null) && packet.getClass() == targetClass && guard.isOnline()) {
                String name = (String) stringField.get(packet);
                int protocolVersion = (int) intField.get(packet);
                listener.onLogin(guard, name, protocolVersion);
            }
        } catch (Exception e) {
            Logger2.error(linkedDecode5((0 >>> 165 | 0 << -165) & ((-1 >>> 17 | -1 << -17) & ~0), channelKey), e, new Object[noArgs]);
        } finally {
            super.channelRead(ctx, packet);
        }
    }

    // Lazily resolved call sites and handles, one cell per site.
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object obj, LinkageError error) {
            value = obj;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object obj, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(obj, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object callSiteObj = mh.invokeWithArguments(args);
                if (!(callSiteObj instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) callSiteObj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSiteObj;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (!(mh.type().parameterCount() < 2) && mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String linkedDecode0(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(PacketReadHandler.linkedHandle(), MethodHandles.lookup(), "", PacketReadHandler.decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (String) callSite.getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkedHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(PacketReadHandler.class, "", PacketReadHandler.bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecode1(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(PacketReadHandler.linkedHandle(), MethodHandles.lookup(), "", PacketReadHandler.decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (String) callSite.getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedDecode2(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(PacketReadHandler.linkedHandle(), MethodHandles.lookup(), "", PacketReadHandler.decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (String) callSite.getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedDecode3(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(PacketReadHandler.linkedHandle(), MethodHandles.lookup(), "", PacketReadHandler.decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (String) callSite.getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedDecode4(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(PacketReadHandler.linkedHandle(), MethodHandles.lookup(), "", PacketReadHandler.decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (String) callSite.getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedDecode5(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(PacketReadHandler.linkedHandle(), MethodHandles.lookup(), "", PacketReadHandler.decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (String) callSite.getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
