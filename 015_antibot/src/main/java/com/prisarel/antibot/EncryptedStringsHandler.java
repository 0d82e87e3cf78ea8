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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

public class EncryptedStringsHandler implements PacketHandler {

    private static int encodedCount;
    private static int emptyHeaderSize = 65536 >>> 72 | 65536 << -72;
    private static int keyL;
    private static int shiftValue;
    @Getter
    private ProtocolSupplier data;
    private static int maskI;
    private static long keySeed;
    private static int decryptedCapacity;
    private static int maskG;
    private static int stringCount;
    private static int headerSkip = (1024 >>> 7 | 1024 << -7);
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long longKeyB;
    private static int allOnes;
    private static int allOnesAlt;
    private static int keyJ;
    private static int encryptedCapacity;
    private static long longKeyA;
    private static int seedN;
    private static int seedH;
    private static int keyK;
    private static int flagSkip = Integer.reverse(268435456);
    private static int keyD = Integer.reverse(8388608);
    private static int maskM;
    private static int keyE = Integer.reverse(-1073741824);
    private static int maskF = (32 >>> 37 | 32 << -37);
    private static int zeroValue;

    static {
        maskG = (163840 >>> 13 | 163840 << -13);
        seedH = (32768 >>> 175 | 32768 << -175);
        maskI = (16777216 >>> 176 | 16777216 << -176);
        keyJ = (25600 >>> 136 | 25600 << -136);
        keyK = (2 >>> 126 | 2 << -126);
        keyL = (6 >>> 97 | 6 << -97);
        maskM = Integer.reverse(Integer.MIN_VALUE);
        seedN = (0 >>> 97 | 0 << -97);
        stringCount = Integer.reverse(134217728);
        encodedCount = (48 >>> 196 | 48 << -196);
        zeroValue = Integer.reverse(0);
        allOnes = Integer.reverse(-1);
        longKeyA = Long.reverse(-1198720825952101223L);
        shiftValue = (262144 >>> 146 | 262144 << -146);
        allOnesAlt = Integer.reverse(-1);
        longKeyB = Long.reverse(-1198720825952101223L);
        decryptedCapacity = (4096 >>> 139 | 4096 << -139);
        encryptedCapacity = (262144 >>> 209 | 262144 << -209);
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        initCipherKeys();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(EncryptedStringsHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.decodeAlt("", (byte) 38, 66), EncryptedStringsHandler.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder2.decode("", (byte) 38, 65) + name + StringDecoderG.decode("", (byte) 38, 66) + type.toString(), e);
        }
    }

    @Override
    @Generated
    public String toString() {
        int firstIndex = zeroValue & allOnes;
        long firstKey = longKeyA;
        String prefix = decryptFirst(firstIndex, firstKey);
        StringBuilder builder = new StringBuilder().append(prefix).append(this.getData());
        int secondIndex = shiftValue & allOnesAlt;
        long secondKey = longKeyB;
        return builder.append(decryptSecond(secondIndex, secondKey)).toString();
    }

    @Generated
    public EncryptedStringsHandler() {
    }

    @Override
    public void decode7(ByteBuf buf, PacketFlags flags) {
        if (flags.has(PacketFlags.ENCODED)) {
            this.data = new ObfuscatedText(FrameLengthReader.readString(buf, emptyHeaderSize));
            buf.skipBytes(headerSkip);
            buf.skipBytes(flagSkip);
            if (flags.has(PacketFlags.EXTRA)) {
                if (buf.readBoolean()) {
                    if (flags.has(PacketFlags.NBT)) {
                        int length = FrameLengthReader.readVarInt(buf);
                        buf.skipBytes(length);
                    } else {
                        buf.skipBytes(keyD);
                    }
                }
            } else {
                int length = FrameLengthReader.readVarIntLimited(buf, keyE);
                if (length > 0) {
                    buf.skipBytes(length);
                }
            }

            if (flags.lacks(PacketFlags.EXTRA)) {
                buf.skipBytes(maskF);
            }

            if (flags.has(PacketFlags.EXTRA)) {
                FrameLengthReader.readVarInt(buf);
                this.skipPadded(maskG, buf);
                if (flags.has(PacketFlags.EXTRA_INDEX)) {
                    buf.skipBytes(seedH);
                }
            } else if (flags.has(PacketFlags.SKIP_ENTRIES)) {
                this.skipEntries(buf);
                if (buf.readBoolean()) {
                    this.skipEntries(buf);
                }
            }
        } else {
            int maxLength = flags.has(PacketFlags.SELECTED) ? maskI : keyJ;
            this.data = new EncryptedStrings(FrameLengthReader.readString(buf, maxLength));
        }

    }

    private void skipPadded(int bits, ByteBuf buf) {
        int length = bits + keyK >> keyL;
        buf.skipBytes(length);
    }

    private static void initCipherKeys() {
        try {
            keySeed = -7405956207806858522L;
            long key = keySeed ^ 0xbbdae12368e81170L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spread the 64-bit key over eight bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);

            int passes = 1;

            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringTable.decode("", (byte) 39, 68);
                        encryptedStrings[1] = StringPool.decode("", (byte) 39, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringBank.decode("", (byte) 39, 69);
                        encryptedStrings[1] = StringStore.decode("", (byte) 39, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringArchive.decode("", (byte) 39, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringRegistry.decode("", (byte) 39, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void skipEntries(ByteBuf buf) {
        int count = FrameLengthReader.readVarIntLimited(buf, maskM);

        for (int index = seedN; index < count; ++index) {
            buf.skipBytes(stringCount);
            int length = FrameLengthReader.readVarIntLimited(buf, encodedCount);
            if (length > 0) {
                buf.skipBytes(length);
            }
        }

    }

    // Resolved reflectively by its name "a" from the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 17L ^ 0xbbdae12368e81170L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecryptionErrors.decode("", (byte) 43, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptFirst(int index, long key) {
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
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringsHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSecond(int index, long key) {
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

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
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
