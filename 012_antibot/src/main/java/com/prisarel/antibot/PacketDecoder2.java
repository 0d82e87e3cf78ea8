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

public class PacketDecoder2 implements PacketWriter {
    private static int flagMask = Integer.reverse(8388608);
    private static int boolSkip;
    private static int lengthTagA;
    private static int optionalTag;
    private static int flagI;
    private static int maskT;
    private static int maskU;
    private static int typeTagQ;
    private static int typeTagG;
    private static int flagK;
    private static int shiftL;
    private static int zeroCount;
    private static int headerSkip;
    private static int prefixSkip;
    private static long keyHigh;
    private static long keyLow;
    private static long keySeed;
    private static long keyBlob;
    private static int encodedCount;
    private static int decodedCount;
    private static int entryTag;
    private static int entrySkip;
    private static int trailerSkip;
    private static int extraSkip;
    private static int lengthShiftM;
    private static String[] decryptedStrings;
    private static String[] encodedStrings;
    @Getter private ChannelNameSource result;

    private void skipEntries(ByteBuf buf) {
        int entries = PacketBuffers.readVarIntBounded(buf, lengthShiftM);
        for (int index = zeroCount; index < entries; ++index) {
            buf.skipBytes(entrySkip);
            int len = PacketBuffers.readVarIntBounded(buf, entryTag);
            if (len > 0) {
                buf.skipBytes(len);
            }
        }
    }

    @Override
    @Generated
    public String toString() {
        return toStringPrefix(typeTagQ, keyHigh ^ keyLow) + getResult() + toStringSuffix(maskT & maskU, keyBlob);
    }

    private void skipShifted(int count, ByteBuf buf) {
        buf.skipBytes(count + flagK >> shiftL);
    }

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        if (context.isAtLeast(PacketContext.SIGNED_CHAT)) {
            this.result = new EncodedText(PacketBuffers.readString(buf, flagMask));
            buf.skipBytes(headerSkip);
            buf.skipBytes(prefixSkip);
            if (context.isAtLeast(PacketContext.MESSAGE_ACKNOWLEDGEMENT)) {
                if (buf.readBoolean()) {
                    if (context.isAtLeast(PacketContext.SIZED_SIGNATURE)) {
                        buf.skipBytes(PacketBuffers.readVarInt(buf));
                    } else {
                        buf.skipBytes(boolSkip);
                    }
                }
            } else {
                int dataLen = PacketBuffers.readVarIntBounded(buf, lengthTagA);
                if (dataLen > 0) {
                    buf.skipBytes(dataLen);
                }
            }
            if (context.isBefore(PacketContext.MESSAGE_ACKNOWLEDGEMENT)) {
                buf.skipBytes(trailerSkip);
            }
            if (context.isAtLeast(PacketContext.MESSAGE_ACKNOWLEDGEMENT)) {
                PacketBuffers.readVarInt(buf);
                skipShifted(typeTagG, buf);
                if (context.isAtLeast(PacketContext.ACKNOWLEDGEMENT_CHECKSUM)) {
                    buf.skipBytes(extraSkip);
                }
            } else if (context.isAtLeast(PacketContext.LAST_SEEN_MESSAGES)) {
                skipEntries(buf);
                if (buf.readBoolean()) {
                    skipEntries(buf);
                }
            }
        } else {
            int maxLen = context.isAtLeast(PacketContext.LONG_CHAT) ? flagI : optionalTag;
            this.result = new EncryptedText(PacketBuffers.readString(buf, maxLen));
        }
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecoder2.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherB3.reveal("", (byte) 3, 70), PacketDecoder2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringCipherA.decipher("", (byte) 3, 68) + name + DecryptErrorHelper.decrypt("", (byte) 3, 67) + type.toString(), ex);
        }
    }

    // Looked up by name from createCallSite.
    private static String a(int index, long compiletimeHash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = compiletimeHash ^ 0x2aL ^ 0x31F49FF468ABF4L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherC.decipher("", (byte) 85, 68));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            keySeed = 4465032699031536024L;
            long key = keySeed ^ 0x31F49FF468ABF4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = ErrorMessageDecoder1.decode("", (byte) 33, 65);
                        encodedStrings[1] = StringCipherB3.decrypt("", (byte) 33, 67);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorMessageDecoder1.unscramble("", (byte) 33, 69);
                        encodedStrings[1] = MessageDecoder.reveal("", (byte) 33, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherC2.reveal("", (byte) 33, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringCipherA2.decode("", (byte) 33, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String toStringPrefix(int index, long key) {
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
                        .findStatic(PacketDecoder2.class, "", bootstrapType()), null);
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

    private static String toStringSuffix(int index, long key) {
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

    // Lazily linked call sites and handles, cached per slot.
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

    static {
        headerSkip = Integer.reverse(268435456);
        prefixSkip = 268435456 >>> 89 | 268435456 << -89;
        boolSkip = Integer.reverse(8388608);
        lengthTagA = Integer.reverse(-1073741824);
        trailerSkip = (32 >>> 5 | 32 << -5);
        typeTagG = (Integer.reverse(671088640));
        extraSkip = Integer.reverse(Integer.MIN_VALUE);
        flagI = (8388608 >>> 175 | 8388608 << ~175 + 1) & (-1);
        optionalTag = Integer.reverse(637534208);
        flagK = (2097152 >>> 114 | 2097152 << -114) & (-1);
        shiftL = (6291456 >>> 181 | 6291456 << -181);
        lengthShiftM = (2097152 >>> 245 | 2097152 << -245) & (-1);
        zeroCount = (0 >>> 176 | 0 << ~176 + 1) & (-1);
        entrySkip = Integer.reverse(134217728);
        entryTag = Integer.reverse(-1073741824);
        typeTagQ = Integer.reverse(0);
        keyHigh = Long.reverse(1838280098988388284L);
        keyLow = Long.reverse(6052837899185946624L);
        maskT = Integer.reverse(Integer.MIN_VALUE);
        maskU = Integer.reverse(-1);
        keyBlob = Long.reverse(5585274988960640956L);
        decodedCount = 262144 >>> 17 | 262144 << -17;
        encodedCount = 128 >>> 102 | 128 << ~102 + 1;
        decryptedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }
}
