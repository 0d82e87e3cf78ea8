package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtTag;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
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

public abstract class BufferCodec {

    @Generated
    public BufferCodec() {}

    private static String stringSite0(int key, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BufferCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Descriptor: (Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/Object;
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    // Call-site bootstrap; resolved reflectively by name, so it keeps its name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BufferCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringPool.unmask("", (byte) 114, 66),
                            BufferCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringBank.restore("", (byte) 114, 69) + name
                    + StringStore.unmask("", (byte) 114, 66) + type.toString(), e);
        }
    }

    // Lazily links the string call sites and caches the result (or the linkage failure) per cell.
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
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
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
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    private static String stringSite1(int key, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static String stringSite2(int key, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static String stringSite3(int key, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static String stringSite4(int key, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & 0xFFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0xFFFFC000) == 0) {
            buf.writeShort((value & 0x7F | 0x80) << 8 | value >>> 7);
        } else {
            writeVarIntSlow(buf, value);
        }
    }

    private static void writeVarIntSlow(ByteBuf buf, int value) {
        if ((value & 0xFFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0xFFFFC000) == 0) {
            buf.writeShort((value & 0x7F | 0x80) << 8 | value >>> 7);
        } else if ((value & 0xFFE00000) == 0) {
            buf.writeMedium((value & 0x7F | 0x80) << 16 |
                    (value >>> 7 & 0x7F | 0x80) << 8 | value >>> 14);
        } else if ((value & 0xF0000000) == 0) {
            buf.writeInt((value & 0x7F | 0x80) << 24 |
                    (value >>> 7 & 0x7F | 0x80) << 16 | (value >>> 14 & 0x7F | 0x80) << 8 | value >>> 21
            );
        } else {
            buf.writeInt((value & 0x7F | 0x80) << 24 |
                    (value >>> 7 & 0x7F | 0x80) << 16 | (value >>> 14 & 0x7F | 0x80) << 8 | (value >>> 21 & 0x7F | 0x80)
            );
            buf.writeByte(value >>> 28);
        }
    }

    public static int readVarInt(ByteBuf buf) {
        int out = 0;
        int max = Math.min(5, buf.readableBytes());
        for (int bytes = 0; bytes < max; bytes++) {
            byte in = buf.readByte();
            out |= (in & 0x7F) << bytes * 7;
            if ((in & 0x80) != 0x80) {
                return out;
            }
        }
        throw new CorruptedFrameException(stringSite0(1, Long.reverse(8516600591407312026L) ^ 0x1EL));
    }

    // Returns -1 when no complete VarInt fits in the given number of bytes.
    public static int readVarIntLimited(ByteBuf buf, int limit) {
        int out = 0;
        int max = Math.min(limit, buf.readableBytes());
        for (int bytes = 0; bytes < max; bytes++) {
            byte in = buf.readByte();
            out |= (in & 0x7F) << bytes * 7;
            if ((in & 0x80) != 0x80) {
                return out;
            }
        }
        return -1;
    }

    public static String readString(ByteBuf buf, int len) {
        int i = readVarInt(buf);
        if (i > len) {
            String format = stringSite1(0, Long.reverse(1022610811462806682L));
            throw new DecoderException(String.format(format, len, i));
        }
        byte[] bytes = new byte[i];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeString(ByteBuf buf, String str) {
        if (str.length() > Short.MAX_VALUE) {
            String format = stringSite2(2, Long.reverse(8516600591407312026L) ^ 0x1EL);
            throw new DecoderException(String.format(format, str.length()));
        }
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    private static final long decryptKeyLong = 6428726903092317294L;
    private static final String[] encryptedStrings;

    private static final String[] strings;
    static {
        strings = new String[5];
        encryptedStrings = new String[5];
        initStringTable();
    }

    // Resolved reflectively by the call-site bootstrap, so it keeps its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] keyb = new byte[8];
        key ^= 0x1eL ^ 0xc9cb180d390e33d9L;
        if (strings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory factory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringVault.unscramble("", (byte) 69, 67));
            }
            keyb[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyb[i] = (byte) ((key << (i *8)) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return strings[index];
    }

    private static void initStringTable() {
        try {
            byte[] keyb = new byte[8];
            long key = decryptKeyLong ^ 0xc9cb180d390e33d9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyb[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyb[i] = (byte) ((key << (i *8)) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDepot.expand("", (byte) 11, 70);
                        encryptedStrings[1] = StringCache.decode("", (byte) 11, 65);
                        encryptedStrings[2] = StringSource.unscramble("", (byte) 11, 67);
                        encryptedStrings[3] = StringSupply.unmask("", (byte) 11, 66);
                        encryptedStrings[4] = StringArchive.decode("", (byte) 11, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringRegistry.expand("", (byte) 11, 70);
                        encryptedStrings[1] = StringDepot.decode("", (byte) 11, 65);
                        encryptedStrings[2] = StringBank.reveal("", (byte) 11, 68);
                        encryptedStrings[3] = StringLedger.unscramble("", (byte) 11, 67);
                        encryptedStrings[4] = StringReserve.expand("", (byte) 11, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDepot.reveal("", (byte) 11, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDepot.unmask("", (byte) 11, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Nullable
    public static String readNullableString(ByteBuf buf, int maxLength) {
        int length = readVarIntLimited(buf, VarIntSize.of(maxLength));
        if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }

    @Nullable
    public static String readShortString(ByteBuf buf) {
        byte r = buf.readByte();
        if (r >= 0 && buf.readableBytes() >= r) {
            byte[] bytes = new byte[r];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }

    public static void writeNbtCompound(ByteBuf buf, NbtTag nbt, @Nullable String code) {
        try {
            DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
            nbt.writeHeader(out);
            if (code != null) {
                out.writeUTF(code);
            }
            nbt.writeEnd(out);
        } catch (Exception e) {
            throw new RuntimeException(stringSite3(4, Long.reverse(1022610811462806682L)), e);
        }
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        if (bytes.length > Short.MAX_VALUE) {
            String format = stringSite4(3, Long.reverse(8516600591407312026L) ^ 0x1EL);
            throw new DecoderException(String.format(format, bytes.length));
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
