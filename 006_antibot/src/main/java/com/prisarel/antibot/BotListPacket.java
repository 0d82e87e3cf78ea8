package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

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

public class BotListPacket implements Packet {
    private static long longKeyA = Long.reverse(2726463795968665659L);

    private static int intKeyA = Integer.reverse(2147418112);

    private static int intKeyB = Integer.reverse(1073741824);

    private ConfigEntry[] entries;

    private static long longKeyB = Long.reverse(4323455642275676160L);

    private static long longKeyC = Long.reverse(4323455642275676160L);

    private static long longKeyD = Long.reverse(1861772667513530427L);

    private static int limitD = Integer.reverse(-65536);

    private static int maxSizeV = 2097152 >>> 43 | 2097152 << -43;

    private static int startIndexR = Integer.reverse(0);

    private static int maxEntries = 1280 >>> 199 | 1280 << ~199 + 1;

    private static long longKeyE = Long.reverse(2726463795968665659L);

    private static String[] encodedStrings;

    private static int loopStartM = Integer.reverse(0);

    private static int startIndexZ = (0 >>> 60 | 0 << -60) & ~0;

    private static int startIndexC = Integer.reverse(0);

    private static long longKeyF = Long.reverse(2726463795968665659L);

    private static int intKeyG = -1 >>> 54 | -1 << -54;

    private static int intKeyH = 0 >>> 142 | 0 << -142;

    private static int intKeyI = (32 >>> 67 | 32 << -67) & ~0;

    private static int intKeyJ = (-1 >>> 187 | -1 << ~187 + 1) & ~0;

    private static long cipherKeyLong;

    private static long longKeyG = Long.reverse(1861772667513530427L);

    private static int zeroIndex = Integer.reverse(0);

    private static int flagsMask = (64 >>> 30 | 64 << ~30 + 1) & ~0;

    private static int stringCount;

    private static int stringCacheSize;

    private static int intKeyC = Integer.reverse(-1073741824);

    private static String[] decryptedStrings;

    private static int arrayOne = Integer.reverse(Integer.MIN_VALUE);

    private static int intKeyD = -1 >>> 228 | -1 << -228;

    private static int intKeyE = Integer.reverse(Integer.MIN_VALUE);

    private static int intKeyF = (32 >>> 5 | 32 << -5) & ~0;

    static {
        stringCount = 5120 >>> 42 | 5120 << ~42 + 1;
        stringCacheSize = 1280 >>> 8 | 1280 << ~8 + 1;
        decryptedStrings = new String[stringCount];
        encodedStrings = new String[stringCacheSize];
        initStrings();
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            cipherKeyLong = -2587540357753705576L;
            long keyLong = cipherKeyLong ^ 0x540c340100710bc1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (int) (keyLong >>> 56);
            for (int byteIdx = 1; byteIdx < 8; byteIdx++) {
                keyArray[byteIdx] = (byte) (int) (keyLong << byteIdx * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyArray);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParam);
            for (int stage = 0; stage < 1; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = EncodedStrings02.decode("", (byte) 124, 70);
                        encodedStrings[1] = CipherStringsThree.decode("", (byte) 124, 70);
                        encodedStrings[2] = StringDecoderBeta.decode("", (byte) 124, 65);
                        encodedStrings[3] = StringDecoderC.decode("", (byte) 124, 69);
                        encodedStrings[4] = StringDecoderGamma.decode("", (byte) 124, 70);
                        break;
                    case 1:
                        encodedStrings[0] = FromBase64Two.decode("", (byte) 124, 68);
                        encodedStrings[1] = StringDecoderC2.decode("", (byte) 124, 68);
                        encodedStrings[2] = ToBase64Text.decode("", (byte) 124, 67);
                        encodedStrings[3] = BootstrapMessageText.decode("", (byte) 124, 67);
                        encodedStrings[4] = StringDecoderC2.decodeSecondary("", (byte) 124, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringScrambleFallback.decode("", (byte) 124, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringScrambleText.decode("", (byte) 124, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public BotListPacket() {
    }

    public void writeSessionRecords(ByteBuf byteBuf, int version, TimedRecord[] sortableRecords) {
        PacketCodec.writeVarInt(byteBuf, sortableRecords.length);
        TimedRecord[] recordArray;
        int length = (recordArray = sortableRecords).length;
        for (int i = startIndexZ; i < length; ++i) {
            TimedRecord record = recordArray[i];
            byteBuf.writeLong(record.timestamp);
            PacketCodec.writeString(byteBuf, record.name, flagsMask);
            PacketCodec.writeVarInt(byteBuf, record.count);
        }
    }

    @Override
    public void write(ByteBuf byteBuf, int version) {
        if (this.entries.length > limitD) {
            throw new IllegalArgumentException(resolveString0(intKeyH & intKeyD, BotListPacket.longKeyA) + this.entries.length + resolveString1(intKeyE, BotListPacket.longKeyG ^ longKeyB) + intKeyA + intKeyF);
        }
        byteBuf.writeShort(this.entries.length);
        ConfigEntry[] profileArray;
        int length = (profileArray = this.entries).length;
        for (int index = loopStartM; index < length; ++index) {
            ConfigEntry entry = profileArray[index];
            byteBuf.writeMedium(entry.index);
            PacketCodec.writeDefaultString(byteBuf, entry.name);
            PacketCodec.writeDefaultString(byteBuf, entry.title);
            byteBuf.writeBoolean(entry.enabled);
            byteBuf.writeMedium(entry.count);
            byteBuf.writeMedium(entry.limit);
            this.writeSessionRecords(byteBuf, version, entry.groupA);
            this.writeSessionRecords(byteBuf, version, entry.groupB);
            this.writeSessionRecords(byteBuf, version, entry.groupC);
            this.writeSessionRecords(byteBuf, version, entry.groupD);
            byteBuf.writeLong(entry.startTime);
            byteBuf.writeLong(entry.endTime);
        }
    }

    public ConfigEntry[] getEntries() {
        return this.entries;
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        int entries = byteBuf.readUnsignedShort();
        this.entries = new ConfigEntry[entries];
        for (int i = startIndexC; i < entries; ++i) {
            this.entries[i] = new ConfigEntry(byteBuf.readUnsignedMedium(), PacketCodec.readDefaultString(byteBuf), PacketCodec.readDefaultString(byteBuf), byteBuf.readBoolean(), byteBuf.readUnsignedMedium(), byteBuf.readUnsignedMedium(), this.readSessionRecords(byteBuf, version), this.readSessionRecords(byteBuf, version), this.readSessionRecords(byteBuf, version), this.readSessionRecords(byteBuf, version), byteBuf.readLong(), byteBuf.readLong());
        }
    }

    public BotListPacket(ConfigEntry[] entries) {
        this.entries = entries;
    }

    public BotListPacket(ConfigEntry entry) {
        ConfigEntry[] single = new ConfigEntry[arrayOne];
        single[zeroIndex] = entry;
        this.entries = single;
    }

    public TimedRecord[] readSessionRecords(ByteBuf buf, int version) {
        int count = PacketCodec.readVarInt(buf);
        if (count > maxEntries) {
            throw new DecoderException(resolveString2(intKeyB & intKeyG, BotListPacket.longKeyE) + count);
        }
        TimedRecord[] entries = new TimedRecord[count];
        for (int i = startIndexR; i < count; ++i) {
            long timestamp = buf.readLong();
            if (timestamp < 0L) {
                throw new DecoderException(resolveString3(intKeyC, longKeyD ^ longKeyC));
            }
            String username = PacketCodec.readString(buf, maxSizeV);
            if (username == null) {
                throw new DecoderException(resolveString4(intKeyI & intKeyJ, BotListPacket.longKeyF));
            }
            int packets = PacketCodec.readVarInt(buf);
            entries[i] = new TimedRecord(timestamp, username, packets);
        }
        return entries;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLong = key ^ 0x3cL ^ 0x540c340100710bc1L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(EncodedStrings07.decode("", (byte) 109, 69));
            }
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (int) (keyLong >>> 56);
            for (int byteIdx = 1; byteIdx < 8; byteIdx++) {
                keyArray[byteIdx] = (byte) (int) (keyLong << byteIdx * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyArray);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParam);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Links the call site lazily through the bootstrap method and calls it.
    private static String resolveString0(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(0, CallSiteCell.createSite(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static MethodHandle lookupBootstrap() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(1, MethodHandles.lookup().findStatic(BotListPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(failure));
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(2, CallSiteCell.createSite(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String resolveString2(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(3, CallSiteCell.createSite(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String resolveString3(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(4, CallSiteCell.createSite(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String resolveString4(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.store(5, CallSiteCell.createSite(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCell.store(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(BotListPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringScrambleFallback.decodeSecondary("", (byte) 29, 68), BotListPacket.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringScrambleFallback.decodeSecondary("", (byte) 29, 68) + name + StringDecoderDelta.decode("", (byte) 29, 67) + type.toString(), exception);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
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

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException failure) {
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

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
