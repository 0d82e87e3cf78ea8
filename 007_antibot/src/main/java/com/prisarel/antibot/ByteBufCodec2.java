package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtTag;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
import java.io.IOException;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class ByteBufCodec2 {
    // decrypted strings, filled lazily by a(int, long)
    private static String[] decrypted;
    // Base64 encoded, encrypted strings
    private static String[] encrypted;
    private static long keySeed;

    static {
        decrypted = new String[5];
        encrypted = new String[5];
        loadStrings();
    }

    public static void writeString(ByteBuf byteBuf, String str) {
        if (str.length() > 32767) {
            String format = writeStringFormat(2,
                    Long.reverse(8506687493028284212L) ^ Long.reverse(-3746994889972252672L));
            Object[] objArr = new Object[1];
            objArr[0] = str.length();
            throw new DecoderException(String.format(format, objArr));
        }
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeVarInt(byteBuf, bytes.length);
        byteBuf.writeBytes(bytes);
    }

    public static void writeNbt(ByteBuf byteBuf, NbtTag nbtTag, @Nullable String str) {
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(new ByteBufOutputStream(byteBuf));
            nbtTag.write2(dataOutputStream);
            if (str != null) {
                dataOutputStream.writeUTF(str);
            }
            nbtTag.write(dataOutputStream);
        } catch (IOException e) {
            throw new RuntimeException(writeNbtMessage(4, Long.reverse(-5040140186102167756L)), e);
        }
    }

    @Nullable
    public static String readByteString(ByteBuf byteBuf) {
        byte readByte = byteBuf.readByte();
        if (readByte >= 0 && byteBuf.readableBytes() >= readByte) {
            byte[] bArr = new byte[readByte];
            byteBuf.readBytes(bArr);
            return new String(bArr, StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void loadStrings() {
        try {
            keySeed = 3234055923044167790L;
            long key = keySeed ^ 0xa20f2f655f505f01L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encrypted[0] = StringVault.decode("", (byte) 61, 70);
                        encrypted[1] = LiteralStore.decode("", (byte) 61, 70);
                        encrypted[2] = TextVault.decode("", (byte) 61, 70);
                        encrypted[3] = UnsupportedOptionsMeta.unwrap("", (byte) 61, 67);
                        encrypted[4] = LiteralPool.reveal("", (byte) 61, 65);
                        break;
                    case 1:
                        encrypted[0] = MaskedText.unseal("", (byte) 61, 68);
                        encrypted[1] = MaskedLiterals.unmask("", (byte) 61, 66);
                        encrypted[2] = StringVault.unmask("", (byte) 61, 66);
                        encrypted[3] = UnsupportedOptionsMeta.unmask("", (byte) 61, 66);
                        encrypted[4] = LiteralCache.reveal("", (byte) 61, 65);
                        break;
                    case 2:
                        encrypted[0] = StringPool.unpack("", (byte) 61, 69);
                        break;
                    case 4:
                        encrypted[0] = StringPool.decode("", (byte) 61, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void writeVarInt(ByteBuf byteBuf, int i) {
        if ((i & -128) == 0) {
            byteBuf.writeByte(i);
        } else if ((i & -16384) == 0) {
            byteBuf.writeShort((i & 127 | 128) << 8 | i >>> 7);
        } else {
            writeVarIntFull(byteBuf, i);
        }
    }

    // Decrypts the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x33L ^ 0xa20f2f655f505f01L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.decode("", (byte) 65, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Nullable
    public static String readStringOrNull(ByteBuf byteBuf, int i) {
        int length = readVarIntLimited(byteBuf, VarInts.maxBytes(i));
        if (length >= 0 && length <= i && byteBuf.readableBytes() >= length) {
            byte[] bArr = new byte[length];
            byteBuf.readBytes(bArr);
            return new String(bArr, StandardCharsets.UTF_8);
        }
        return null;
    }

    // Returns -1 if no complete VarInt fits into maxBytes.
    public static int readVarIntLimited(ByteBuf byteBuf, int maxBytes) {
        int value = 0;
        int max = Math.min(maxBytes, byteBuf.readableBytes());
        for (int index = 0; index < max; index++) {
            byte readByte = byteBuf.readByte();
            value |= (readByte & 127) << index * 7;
            if ((readByte & 128) != 128) {
                return value;
            }
        }
        return -1;
    }

    @Generated
    public ByteBufCodec2() {
    }

    private static void writeVarIntFull(ByteBuf byteBuf, int i) {
        if ((i & -128) == 0) {
            byteBuf.writeByte(i);
        } else if ((i & -16384) == 0) {
            byteBuf.writeShort((i & 127 | 128) << 8 | i >>> 7);
        } else if ((i & -2097152) == 0) {
            byteBuf.writeMedium((i & 127 | 128) << 16 | (i >>> 7 & 127 | 128) << 8 | i >>> 14);
        } else if ((i & -268435456) == 0) {
            byteBuf.writeInt((i & 127 | 128) << 24 | (i >>> 7 & 127 | 128) << 16
                    | (i >>> 14 & 127 | 128) << 8 | i >>> 21);
        } else {
            byteBuf.writeInt((i & 127 | 128) << 24 | (i >>> 7 & 127 | 128) << 16
                    | (i >>> 14 & 127 | 128) << 8 | (i >>> 21 & 127 | 128));
            byteBuf.writeByte(i >>> 28);
        }
    }

    public static void writeByteArray(ByteBuf byteBuf, byte[] bArr) {
        if (bArr.length > 32767) {
            String format = writeBytesFormat(3,
                    Long.reverse(8506687493028284212L) ^ Long.reverse(-3746994889972252672L));
            Object[] objArr = new Object[1];
            objArr[0] = bArr.length;
            throw new DecoderException(String.format(format, objArr));
        }
        writeVarInt(byteBuf, bArr.length);
        byteBuf.writeBytes(bArr);
    }

    // Bootstrap for the encrypted string call sites, links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ByteBufCodec2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder11.decode("", (byte) 20, 70),
                            ByteBufCodec2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(UnsupportedOptionsMeta.reveal("", (byte) 20, 65) + name
                    + StringDecoder11.reveal("", (byte) 20, 65) + type.toString(), e);
        }
    }

    public static int readVarInt(ByteBuf byteBuf) {
        int value = 0;
        int max = Math.min(5, byteBuf.readableBytes());
        for (int index = 0; index < max; index++) {
            byte readByte = byteBuf.readByte();
            value |= (readByte & 127) << index * 7;
            if ((readByte & 128) != 128) {
                return value;
            }
        }
        throw new CorruptedFrameException(varIntMessage(1, Long.reverse(-5040140186102167756L)));
    }

    public static String readString(ByteBuf byteBuf, int i) {
        int length = readVarInt(byteBuf);
        if (length > i) {
            String format = readStringFormat(0, Long.reverse(-5040140186102167756L));
            Object[] objArr = new Object[2];
            objArr[0] = i;
            objArr[1] = length;
            throw new DecoderException(String.format(format, objArr));
        }
        byte[] bArr = new byte[length];
        byteBuf.readBytes(bArr);
        return new String(bArr, StandardCharsets.UTF_8);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String writeStringFormat(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ByteBufCodec2.class, "", bootstrapType()),
                        null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String writeNbtMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String writeBytesFormat(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String varIntMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String readStringFormat(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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
