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

public class PacketReadInterceptor extends ChannelDuplexHandler {

    public static final String LABEL;

    private static Class<?> reflectedClass;
    private static Field nameField;
    private static Field countField;

    // Index and key constants for the encoded string table.
    private static long labelKey;
    private static int encodedCount;
    private static long firstClassNameKey;
    private static long keySeed;
    private static int classNameCount;
    private static long readErrorKey;
    private static int decodedCount;
    private static int initErrorIndex;
    private static String[] encodedStrings;
    private static long initErrorKey;
    private static String[] decodedStrings;
    private static int labelIndex;
    private static int firstClassNameMask;
    private static long labelKeyMask;
    private static long secondClassNameKey;
    private static int firstClassNameIndex;
    private static int readErrorIndex = Integer.reverse(0);
    private static int secondClassNameIndex;
    private static long secondClassNameKeyMask;
    private static int missingClassIndex;
    private static long missingClassKey;
    private static int countFieldIndex;
    private static int secondClassNameSlot;
    private static int firstClassNameSlot;
    private static int nameFieldIndex;

    static {
        readErrorKey = Long.reverse(3189971866820098739L);
        decodedCount = Integer.reverse(1610612736);
        encodedCount = 1610612736 >>> 92 | 1610612736 << -92;
        labelIndex = Integer.reverse(Integer.MIN_VALUE);
        labelKey = Long.reverse(5495814876033792691L);
        labelKeyMask = Long.reverse(6917529027641081856L);
        classNameCount = Integer.reverse(1073741824);
        firstClassNameSlot = 0 >>> 201 | 0 << ~201 + 1;
        firstClassNameIndex = Integer.reverse(1073741824);
        firstClassNameMask = Integer.reverse(-1);
        firstClassNameKey = Long.reverse(3189971866820098739L);
        secondClassNameSlot = Integer.reverse(Integer.MIN_VALUE);
        secondClassNameIndex = Integer.reverse(-1073741824);
        secondClassNameKey = Long.reverse(5495814876033792691L);
        secondClassNameKeyMask = Long.reverse(6917529027641081856L);
        missingClassIndex = (1048576 >>> 114 | 1048576 << ~114 + 1) & ~0;
        missingClassKey = Long.reverse(3189971866820098739L);
        nameFieldIndex = 0 >>> 249 | 0 << -249;
        countFieldIndex = 0 >>> 212 | 0 << ~212 + 1;
        initErrorIndex = 335544320 >>> 186 | 335544320 << ~186 + 1;
        initErrorKey = Long.reverse(3189971866820098739L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        LABEL = stringSite0(labelIndex, labelKey ^ labelKeyMask);
        try {
            ServerVersion version = ServerVersion.getCurrent();
            if (version.isOlderThan(ServerVersion.SUPPORTED_VERSION_B)) {
                String[] classNames = new String[classNameCount];
                classNames[firstClassNameSlot] = stringSite1(firstClassNameIndex & firstClassNameMask, firstClassNameKey);
                classNames[secondClassNameSlot] = stringSite2(secondClassNameIndex, secondClassNameKey ^ secondClassNameKeyMask);
                reflectedClass = ClassResolver.resolve(classNames);
                if (reflectedClass == null) {
                    throw new RuntimeException(stringSite3(missingClassIndex, missingClassKey));
                }
                nameField = ReflectionHelper.findFieldByTypeAndIndex(reflectedClass, String.class, nameFieldIndex);
                countField = ReflectionHelper.findFieldByTypeAndIndex(reflectedClass, int.class, countFieldIndex);
            }
        } catch (Exception ex) {
            ConsoleLogger.log(stringSite4(initErrorIndex, initErrorKey), ex);
        }
    }

    private final PlayerActionListener manager;
    private final BotConnection session;

    /**
     * PacketReadInterceptor constructor.
     *
     * @param manager {@link PlayerActionListener} instance.
     * @param session {@link BotConnection} instance.
     */
    public PacketReadInterceptor(PlayerActionListener manager, BotConnection session) {
        this.manager = manager;
        this.session = session;
    }

    /**
     * Reads packets received by the server.
     * Packets of the resolved class are handed to the listener once the session is ready;
     * every message is always passed on down the pipeline.
     *
     * @param ctx {@link ChannelHandlerContext} instance.
     * @param msg the received message.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (reflectedClass != null) {
                if (nameField != null && countField != null) {
                    if (msg.getClass() == reflectedClass && session.isReady()) {
                        String name = (String) nameField.get(msg);
                        int count = (int) countField.get(msg);
                        manager.sendMessage(session, name, count);
                    }
                }
            }
        } catch (Exception ex) {
            ConsoleLogger.log(stringSite5(readErrorIndex, readErrorKey), ex);
        } finally {
            super.channelRead(ctx, msg);
        }
    }

    // Bootstrap for the string call sites: binds them to a(int, long).
    private static Object bootstrapDecoder(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketReadInterceptor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decodeGamma("",
                    (byte) 4, 67), PacketReadInterceptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decodeGamma("",
                    (byte) 4, 67) + name + BootstrapErrorDetailText.decodeZeta("", (byte) 4, 70)
                    + type.toString(), e);
        }
    }

    private static void initEncodedStrings() {
        try {
            keySeed = -3648845063570546126L;
            long key = keySeed ^ 0x53b288ef7653a544L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int total = 1;
            for (int i = 0; i < total; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ReadErrorText.decodeGamma("",
                                (byte) 94, 67);
                        encodedStrings[1] = LabelText.decodeAlpha("",
                                (byte) 94, 65);
                        encodedStrings[2] = FirstClassNameText.decodeAlpha("",
                                (byte) 94, 65);
                        encodedStrings[3] = SecondClassNameText.decodeZeta("",
                                (byte) 94, 70);
                        encodedStrings[4] = MissingClassText.decodeAlpha("",
                                (byte) 94, 65);
                        encodedStrings[5] = InitErrorText.decodeBeta("",
                                (byte) 94, 66);
                        break;
                    case 1:
                        encodedStrings[0] = SharedAlternateText.decodeBeta("",
                                (byte) 94, 66);
                        encodedStrings[1] = AlternateLabelText.decodeEpsilon("",
                                (byte) 94, 69);
                        encodedStrings[2] = AlternateFirstClassNameText.decodeZeta("",
                                (byte) 94, 70);
                        encodedStrings[3] = AlternateSecondClassNameText.decodeGamma("",
                                (byte) 94, 67);
                        encodedStrings[4] = AlternateMissingClassText.decodeBeta("",
                                (byte) 94, 66);
                        encodedStrings[5] = SharedAlternateText.decodeDelta("",
                                (byte) 94, 68);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackReadErrorText.decodeZeta("",
                                (byte) 94, 70);
                        break;
                    case 4:
                        encodedStrings[0] = SharedAlternateText.decodeZeta("",
                                (byte) 94, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyPart ^ 6L ^ 0x53b288ef7653a544L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decodeBeta("",
                        (byte) 14, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage old = CallSiteLinkage.cells.get(1);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketReadInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                old = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) old.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite0(int index, long key) {
        CallSiteLinkage old = CallSiteLinkage.cells.get(0);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) old.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite1(int index, long key) {
        CallSiteLinkage old = CallSiteLinkage.cells.get(2);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) old.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int index, long key) {
        CallSiteLinkage old = CallSiteLinkage.cells.get(3);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) old.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteLinkage old = CallSiteLinkage.cells.get(4);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) old.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteLinkage old = CallSiteLinkage.cells.get(5);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) old.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteLinkage old = CallSiteLinkage.cells.get(6);
        if (old == null) {
            try {
                old = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                old = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) old.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> type = (Class<?>) arguments[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
