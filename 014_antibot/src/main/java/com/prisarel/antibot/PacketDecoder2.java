package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class PacketDecoder2 implements PacketReader {

    public static final byte HEADER_BYTE;
    public static final byte FOOTER_BYTE;
    private static int prefixMask = (int) (0 >>> 162 | 0 << -162) & ~0;
    private static int headerSkip = (int) (4 >>> 95 | 4 << -95);
    private static int trailerSkip = (int) (256 >>> 8 | 256 << -8);
    private static int flagMask = Integer.reverse(-1);
    private static long seedMask = Long.reverse(3140613437849838317L);
    private static int suffixMask = (int) (4194304 >>> 22 | 4194304 << -22) & ~0;
    private static long tailSeed = Long.reverse(-29920699818990867L);
    private static long suffixSeed = Long.reverse(-3170534137668829184L);
    private static int cacheLength = (int) (134217728 >>> 154 | 134217728 << -154);
    private static int stringTableSize = Integer.reverse(1073741824);
    private static int lengthBits = (int) (6144 >>> 43 | 6144 << ~43 + 1);
    private static int lengthMask = (int) (1048576 >>> 18 | 1048576 << ~18 + 1);
    private static long keyBits;
    private static String[] encryptedTable = new String[stringTableSize];
    private static String[] decryptedCache = new String[cacheLength];

    static {
        initStrings();
        HEADER_BYTE = (byte) lengthBits;
        FOOTER_BYTE = (byte) lengthMask;
    }

    private byte marker;

    @Override
    public void decode5(ByteBuf buffer, PacketContext context) {
        byte value = buffer.readByte();
        this.marker = value;

        buffer.skipBytes(headerSkip);
        buffer.skipBytes(trailerSkip);

        if (context.hasFlag(PacketContext.HAS_PAYLOAD)) {
            BufferHelper.readVarInt(buffer);
        }
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = mask ^ 43 ^ 0x91E0A0CE0600CE42L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorMessages.decode("", (byte)65, 70));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte)(key >>> 56);
            for (int n = 1; n < 8; ++n) {
                bs[n] = (byte)(key << n * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PacketDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder103.decode("", (byte)76, 66), PacketDecoder2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder09.decode("", (byte)76, 67) + name + StringDecoder8.decode("", (byte)76, 69) + type.toString(), ex);
        }
    }

    public byte getMarker() {
        return this.marker;
    }

    private static void initStrings() {
        try {
            keyBits = -5240540921840424449L;
            long key = keyBits ^ 0x91E0A0CE0600CE42L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte)(key >>> 56);
            for (int n = 1; n < 8; ++n) {
                bs[n] = (byte)(key << n * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int table = Integer.MAX_VALUE ^ 0x7ffffffe;
            for (int n2 = 0; n2 < table; ++n2) {
                switch (n2) {
                    case 0: {
                        encryptedTable[0] = StringDecoder08.decode("", (byte)84, 65);
                        encryptedTable[1] = StringDecoder15.decode("", (byte)84, 70);
                        continue;
                    }
                    case 1: {
                        encryptedTable[0] = StringDecoder103.decode("", (byte)84, 66);
                        encryptedTable[1] = StringDecoder06.decode("", (byte)84, 68);
                        continue;
                    }
                    case 2: {
                        encryptedTable[0] = StringDecoder9.decode("", (byte)84, 69);
                        continue;
                    }
                    case 4: {
                        encryptedTable[0] = StringDecoder103.decodeVariant("", (byte)84, 67);
                        continue;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public String toString() {
        return invokeFirst(prefixMask & flagMask, seedMask) + this.getMarker() + invokeSecond(suffixMask, tailSeed ^ suffixSeed);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeFirst(int arg0, long arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketDecoder2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType() {
        Class<?>[] args = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    private static String invokeSecond(int arg0, long arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            error = new IncompatibleClassChangeError(cause.getMessage());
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
