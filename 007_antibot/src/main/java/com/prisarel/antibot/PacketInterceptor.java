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

import lombok.Generated;

public class PacketInterceptor extends ChannelDuplexHandler {

    private static final int decodedCount = 6;
    private static final int encodedCount = 6;
    private static final String[] decodedStrings = new String[decodedCount];
    private static final String[] encodedStrings = new String[encodedCount];
    private static long keySeed;
    public static final String hookClassName;
    private static Class<?> packetClass;
    private static Field textField, numberField;

    static {
        initStringTable();
        hookClassName = decryptSite0(1, Long.reverse(6687676906057982013L));
        try {
            if (MinecraftVersion.get().isAtLeast(MinecraftVersion.MIN_VERSION)) {
                packetClass = PlayerReflection.findFirstClass(new String[]{decryptSite1(2, Long.reverse(6687676906057982013L)), decryptSite2(3, Long.reverse(6687676906057982013L))});
                if (packetClass == null) {
                    throw new RuntimeException(decryptSite3(4, Long.reverse(6687676906057982013L)));
                }
                textField = ReflectionUtil.methodAccessible(packetClass, String.class, Integer.reverse(0));
                numberField = ReflectionUtil.methodAccessible(packetClass, int.class, Integer.reverse(0));
            }
        } catch (Exception e) {
            ErrorLogger.logError(decryptSite4(5, Long.reverse(-8732648218058596291L) ^ Long.reverse(-2738188573441261568L)), e, new Object[0]);
        }
    }

    private final AntiBotFilter joinVerifier;
    private final AntiBotPlayer config;

    @Generated
    public PacketInterceptor(AntiBotFilter joinVerifier, AntiBotPlayer config) {
        this.joinVerifier = joinVerifier;
        this.config = config;
    }

    // Resolved by name ("a") from bootstrap, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = seed ^ 0x5BL ^ 0x1219B4C04C7EFC55L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secKey;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secKey = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder2.decodeThird("", (byte) 115, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyBits >>> 56);

            for (int x = 1; x < 8; ++x) {
                key[x] = (byte) ((int) (keyBits << x * 8 >>> 56));
            }

            cipher.init(2, secKey.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            byte[] passphrase = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index]));
            decodedStrings[index] = new String(passphrase, StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketInterceptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsD.decodeFifth("", (byte) 53, 69), PacketInterceptor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorStrings.decodeFifth("", (byte) 53, 69) + name + EncodedStringsE.decodeThird("", (byte) 53, 67) + type.toString(), e);
        }
    }

    private static void initStringTable() {
        try {
            keySeed = -4897993995446717599L;
            long keyBits = keySeed ^ 0x1219B4C04C7EFC55L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secKey = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyBits >>> 56);

            for (int x = 1; x < 8; ++x) {
                key[x] = (byte) ((int) (keyBits << x * 8 >>> 56));
            }

            cipher.init(2, secKey.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int i = 0;

            for (int count = 1; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EncodedStringTable13.decodeSixth("", (byte) 54, 70);
                        encodedStrings[1] = StringCipherG.decodeFifth("", (byte) 54, 69);
                        encodedStrings[2] = DescriptorStrings.decodeThird("", (byte) 54, 67);
                        encodedStrings[3] = DescriptorDecoder3.decodeSecond("", (byte) 54, 66);
                        encodedStrings[4] = CipherErrors.decodeFirst("", (byte) 54, 65);
                        encodedStrings[5] = DescriptorDecoder2.decodeFourth("", (byte) 54, 68);
                    default:
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringTable5.decodeFifth("", (byte) 54, 69);
                        encodedStrings[1] = CipherErrors.decodeFourth("", (byte) 54, 68);
                        encodedStrings[2] = EncodedStringTable13.decodeSixth("", (byte) 54, 70);
                        encodedStrings[3] = StringCipherI.decodeFourth("", (byte) 54, 68);
                        encodedStrings[4] = EncodedStringTable3.decodeFirst("", (byte) 54, 65);
                        encodedStrings[5] = EncodedStringTable10.decodeSecond("", (byte) 54, 66);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringTable13.decodeSecond("", (byte) 54, 66);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorStrings.decodeFifth("", (byte) 54, 69);
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (packetClass != null && textField != null && numberField != null && msg.getClass() == packetClass && this.config.isOnline()) {
                String name = (String) textField.get(msg);
                int session = (Integer) numberField.get(msg);
                this.joinVerifier.onLoginAttempt(this.config, name, session);
                return;
            }
        } catch (Exception e) {
            ErrorLogger.logError(decryptSite5((Integer.reverse(0) >>> 238 | Integer.reverse(0) << ~238 + 1) & ~Integer.reverse(1), Long.reverse(6687676906057982013L)), e, new Object[0]);
            return;
        } finally {
            super.channelRead(ctx, msg);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite0(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle body, Object... args) {
            try {
                Object site = body.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle body, Object... args) {
            try {
                if (body.type().parameterCount() >= 2 && body.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(body.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }

        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
