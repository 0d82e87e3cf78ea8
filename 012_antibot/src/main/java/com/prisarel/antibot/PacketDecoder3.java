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
import lombok.Getter;

public class PacketDecoder3 implements PacketWriter {

    private static int skipHeader = Integer.MIN_VALUE >>> 28 | Integer.MIN_VALUE << ~28 + 1;
    public static final byte padding;
    private static int skipTrailer = Integer.reverse(0x80000000);
    public static final byte terminator;
    private static String[] decryptedStrings, encryptedStrings;
    private static int marker, marker2, cacheSize, tableSize;
    private static int seedA = (0 >>> 70 | 0 << ~70 + 1) & ~0;
    private static int seedB = Integer.reverse(0x80000000);
    private static int maskB = (0xffffffff >>> 0xbe | (0xffffffff << ~0xbe + 1)) & ~(-(1 >>> 0x1));
    private static long keySeed = Long.reverse(2064213522547825836L);
    private static long keyMask = Long.reverse(-5862121821624247124L);
    private static long keyMix = Long.reverse(-5620492334958379008L);
    private static long desKey;

    @Getter
    private byte flag;

    static {
        cacheSize = 0x2000 >>> 0x4c | (0x2000 << ~0x4c + 1);
        tableSize = (0x800000 >>> 0xf6 | (0x800000 << -0xf6)) & ~(-(1 >>> 0x1));
        marker = Integer.reverse(0xc0000000);
        marker2 = Integer.reverse(0x20000000);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        initStrings();
        padding = (byte) marker;
        terminator = (byte) marker2;
    }

    @Override
    public void write(ByteBuf msg, PacketContext ctx) {
        this.flag = msg.readByte();
        msg.skipBytes(skipHeader);
        msg.skipBytes(skipTrailer);
        if (ctx.supports(PacketContext.REQUIRED)) {
            PacketBufWriter.readVarInt(msg);
        }
    }

    private static void initStrings() {
        try {
            desKey = 3835554060869674357L;
            long k = desKey ^ 0xC0995F2F7CAE04BEL;
            byte[] b = new byte[8];
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            b[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                b[i] = (byte) (k << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));

            for (int i = 0, end = 1; i < end; ++i)
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ErrorTextDecoder.decode("", (byte) 0x1b, 0x44);
                        encryptedStrings[1] = ErrorMessageDecoder2.decode("", (byte) 0x1b, 0x42);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorMessageDecoder1.decode("", (byte) 0x1b, 0x46);
                        encryptedStrings[1] = StringCipherH.decode("", (byte) 0x1b, 0x46);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringCipherA2.decode("", (byte) 0x1b, 0x45);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MenuTextDecoder.decode("", (byte) 0x1b, 0x45);
                        break;
                    }
                }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Links call sites to the string decryption method, which is resolved by its name "a".
    private static Object bootstrap(MethodHandles.Lookup l, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(l.findStatic(PacketDecoder3.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherG.decode("", (byte) 0x62, 0x46), PacketDecoder3.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ChatTextDecoder.decode("", (byte) 0x62, 0x42) + methodName + MethodDescriptorDecoder.decode("", (byte) 0x62, 0x41) + methodType.toString(), e);
        }
    }

    @Override
    public String toString() {
        return textSiteA(seedA, keyMask ^ keyMix) + this.getFlag() + textSiteB(seedB & maskB, keySeed);
    }

    @Generated
    public PacketDecoder3() {}

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x4DL ^ 0xC0995F2F7CAE04BEL;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;

            byte[] b = new byte[8];
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherH.decode("", (byte) 0x10, 0x46));
            }
            b[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i)
                b[i] = (byte) (key << (i * 8) >>> 56);

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String textSiteA(int seedA, long keyA) {
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCache.store(0, LinkageCache.link(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, keyA);
        } catch (Throwable thrown) {
            throw LinkageCache.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.store(1, MethodHandles.lookup()
                        .findStatic(PacketDecoder3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.store(1, null, LinkageCache.toError(error));
            } catch (LinkageError error) {
                linked = LinkageCache.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkedTextType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String textSiteB(int seedB, long keyB) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.store(2, LinkageCache.link(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedB, keyB);
        } catch (Throwable thrown) {
            throw LinkageCache.rethrow(thrown);
        }
    }

    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constantLink(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
