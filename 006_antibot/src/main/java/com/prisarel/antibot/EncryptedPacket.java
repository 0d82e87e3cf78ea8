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

public class EncryptedPacket implements Provider {

    private static int prefixIndex;
    private static int encryptedSize;
    public static final byte PACKET_ID;
    private static long prefixKey;
    private static String[] decrypted;
    private static int packetIdValue;
    private static int secondSkip;
    public static final byte ALTERNATE_PACKET_ID;
    private static int suffixIndex;
    private static long suffixKey;
    private static int indexMask;
    private static String[] encrypted;
    private static int firstSkip = Integer.reverse(268435456);
    private static long keySeed;
    private static int cacheSize;
    private byte mode;
    private static int alternatePacketIdValue;

    static {
        // bit reversals and rotations that evaluate to small constants
        secondSkip = Integer.reverse(Integer.MIN_VALUE);
        prefixIndex = Integer.reverse(0);
        prefixKey = Long.reverse(7047604259968227705L);
        suffixIndex = 16777216 >>> 56 | 16777216 << -56;
        indexMask = (-1 >>> 102 | -1 << -102) & ~0;
        suffixKey = Long.reverse(7047604259968227705L);
        cacheSize = Integer.reverse(1073741824);
        encryptedSize = Integer.reverse(1073741824);
        packetIdValue = (8388608 >>> 53 | 8388608 << ~53 + 1) & ~0;
        alternatePacketIdValue = 98304 >>> 143 | 98304 << -143;
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedSize];
        initStrings();
        PACKET_ID = (byte) packetIdValue;
        ALTERNATE_PACKET_ID = (byte) alternatePacketIdValue;
    }

    @Override
    public void read(ByteBuf buf, ProtocolFeature feature) {
        this.mode = buf.readByte();

        buf.skipBytes(firstSkip);

        buf.skipBytes(secondSkip);

        if (feature.includes(ProtocolFeature.EXTRA_VAR_INT)) {
            VarIntWriter.readVarInt(buf);
        }
    }

    private static void initStrings() {
        try {
            keySeed = -7018306929517104137L;
            long keyCopy = keySeed ^ 0x249bf09e9273a347L;
            String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            for (int i = 0; i < key.length; ++i) {
                key[i] = (byte)(keyCopy << i * 8 >>> 56);
            }
            key[0] = (byte)(keyCopy >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encrypted[0] = KeyStrings.decode("", (byte) 95, 67);
                        encrypted[1] = KeyStrings.decodeAlternate("", (byte) 95, 70);
                        break;
                    case 1:
                        encrypted[0] = TextStrings.decode("", (byte) 95, 65);
                        encrypted[1] = LabelStrings.decode("", (byte) 95, 67);
                        break;
                    case 2:
                        encrypted[0] = NameStrings.decode("", (byte) 95, 65);
                        break;
                    case 4:
                        encrypted[0] = FieldStrings.decode("", (byte) 95, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public String toString() {
        return dynamicDecrypt(prefixIndex, prefixKey) + getMode() + dynamicDecryptAlt(suffixIndex & indexMask, suffixKey);
    }

    // looked up by the name "a" in bootstrap
    private static String a(int offset, long val) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long ky = val ^ 113L;

        ky = ky ^ 0X249bf09e9273a347L;

        if (decrypted[offset] != null)
            return decrypted[offset];
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 124, 70));
        }

        byte[] key = new byte[8];
        for (int i = 0; i < key.length; ++i) {
            key[i] = (byte) (ky << i * 8 >>> 56);
        }
        key[0] = (byte) (ky >>> 56);

        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

        byte[] strBytesEncrypted = Base64.getDecoder().decode(encrypted[offset]);
        decrypted[offset] = new String(cipher.doFinal(strBytesEncrypted), StandardCharsets.UTF_8);
        return decrypted[offset];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 25, 65), EncryptedPacket.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decode("", (byte) 25, 68) + s + TypeErrorStrings.decode("", (byte) 25, 67) + methodType.toString(), e);
        }
    }

    public byte getMode() {
        return mode;
    }

    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private static String dynamicDecrypt(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(EncryptedPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArr);
    }

    private static MethodType decryptType() {
        Class<?>[] clsArr = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, clsArr);
    }

    private static String dynamicDecryptAlt(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.sneakyThrow(thrown);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(
            3
        );
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object link(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object result = bootstrapHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object linkConstant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 ||
                    bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                        (Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError r =  new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }
            r.initCause(
                e.getCause() == null ? e : e.getCause());
            return r;
        }

        static <E extends Throwable> RuntimeException sneakyThrow( Throwable t )  throws E {
            throw (E)t;
        }
    }
}
