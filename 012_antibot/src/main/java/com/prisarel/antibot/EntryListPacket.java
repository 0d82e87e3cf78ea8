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

import lombok.Generated;

public class EntryListPacket implements ByteBufCodec {
    private EncryptedStrings5[] entries;
    private static int cacheSize = Integer.reverse(0);
    private static int colorCodeB;

    @Generated
    public EntryListPacket() {
    }

    @Generated
    public EntryListPacket(EncryptedStrings5[] entries) {
        this.entries = entries;
    }

    @Generated
    public EncryptedStrings5[] getEntries() {
        return entries;
    }

    @Override
    public void decode4(ByteBuf buf, int version) {
        int len = buf.readUnsignedShort();
        entries = new EncryptedStrings5[len];
        for (int i = cacheSize; i < len; ++i) {
            IpAddress2 ip = IpAddress2.decode5(buf, version);
            String username = version >= colorCodeB ? BufferIo.readString(buf) : null;
            entries[i] = new EncryptedStrings5(ip, username);
        }
    }

    private static int maxLengthHint;
    private static int maxLengthTail;
    private static int maxEntries;
    private static int errorKeyA;
    private static long errorKeyB;
    private static int errorOffset;
    private static long keyHighA;
    private static long keyHighB;
    private static long indexI;

    static {
        colorCodeB = Integer.reverse(-1073741824);
        maxEntries = Integer.reverse(-65536);
        errorOffset = 0 >>> 30 | 0 << -30;
        keyHighA = Long.reverse(-1786933407668198029L);
        keyHighB = Long.reverse(3170534137668829184L);
        errorKeyA = (2097152 >>> 181 | 2097152 << ~181 + 1) & -1;
        errorKeyB = Long.reverse(-1786933407668198029L);
        indexI = Long.reverse(3170534137668829184L);
        maxLengthHint = Integer.reverse(2147418112);
        maxLengthTail = 262144 >>> 178 | 262144 << ~178 + 1;
    }

    @Override
    public void encode(ByteBuf buf, int version) {
        if (entries.length > maxEntries) {
            throw new IllegalArgumentException(linkedStringA(errorOffset, keyHighA ^ keyHighB) + entries.length + linkedStringB(errorKeyA, errorKeyB ^ indexI) + maxLengthHint + maxLengthTail);
        }
        buf.writeShort(entries.length);
        for (int i = limitL; i < entries.length; ++i) {
            EncryptedStrings5 entry = entries[i];
            entry.delegate.write(buf, version);
            if (version >= versionThreshold) {
                BufferIo.writeString(buf, entry.label);
            }
        }
    }

    private static String linkedStringA(int value0, long value1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedStringB(int value0, long value1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EntryListPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkedStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryListPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 80, 65),
                            EntryListPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decodeF("", (byte) 80, 70) + name
                    + BootstrapMessageDecoder.decode("", (byte) 80, 70) + type.toString(), e);
        }
    }

    private static int limitL;
    private static int versionThreshold;
    private static String[] encryptedStrings;
    private static int errorCodeA;
    private static int errorSaltA;
    private static long cipherKeySeed;

    static {
        limitL = Integer.reverse(0);
        versionThreshold = (25165824 >>> 87 | 25165824 << -87) & -1;
        errorCodeA = (128 >>> 230 | 128 << -230) & -1;
        errorSaltA = Integer.reverse(1073741824);
    }

    private static String[] decryptedStrings;

    static {
        decryptedStrings = new String[errorCodeA];
        encryptedStrings = new String[errorSaltA];
        EntryListPacket.initEncryptedStrings();
    }

    // Found by its name "a" in bootstrapSite.
    private static String a(int index, long secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        byte[] decryptKey;
        secretKey = (long) 52 ^ secretKey ^ 0x5ac8b8e869160e7L;
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decodeA("", (byte) 11, 65));
            }
            decryptKey = new byte[8];
            decryptKey[0] = (byte) (secretKey >>> 56);
            int r = 1;
            while (r < 8) {
                decryptKey[r] = (byte) (secretKey << r * 8 >>> 56);
                ++r;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String((byte[]) cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = -3556412824088359705L;
            long secretKey = cipherKeySeed ^ 0x5ac8b8e869160e7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secretKey >>> 56);
            int index = 1;
            while (index < 8) {
                keyBytes[index] = (byte) (secretKey << index * 8 >>> 56);
                ++index;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            index = 0;
            while (index < 1) {
                switch (index) {
                    case 0: {
                        EntryListPacket.encryptedStrings[0] = StringDecryptorF.decodeE("", (byte) 33, 69);
                        EntryListPacket.encryptedStrings[1] = StringDecoder2.decodeF("", (byte) 33, 70);
                        break;
                    }
                    case 1: {
                        EntryListPacket.encryptedStrings[0] = StringDecoder2.decodeA("", (byte) 33, 65);
                        EntryListPacket.encryptedStrings[1] = StringDecoderE.decodeF("", (byte) 33, 70);
                        break;
                    }
                    case 2: {
                        EntryListPacket.encryptedStrings[0] = StringDecoderB3.decodeC("", (byte) 33, 67);
                        break;
                    }
                    case 4: {
                        EntryListPacket.encryptedStrings[0] = StringDecryptorI.decodeF("", (byte) 33, 70);
                        break;
                    }
                    default:
                        break;
                }
                ++index;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Throws a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
