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

public class PacketDecoder2 implements Packet {

    private static String[] decodedStrings;
    private static int offsetA;
    private static int sizeFieldSkip;
    private static int sizeFieldLength;
    private static int typeMarker;
    private PacketHeader header;
    private static int altLength;
    private static long keyHigh;
    private static int headerLength = Integer.reverse(8388608);
    private static int flagAltRead;
    private static int offsetShift;
    private static int extraSkip;
    private static long keyLow;
    private static long keyTailLow;
    private static int shiftAmount;
    private static int flagLength;
    private static long keySeed;
    private static int varIntFlag;
    private static int zeroCount;
    private static String[] decodedNames;
    private static int packetTypeTag;
    private static int nameCacheSize;
    private static int trailerSkip;
    private static long keyTailHigh;
    private static int bodySkip = Integer.reverse(268435456);
    private static int stringCacheSize;
    private static int headerSkip;
    private static int trailingSkip = (1 >>> 157 | 1 << ~157 + 1) & ~0;

    static {
        headerSkip = Integer.reverse(8388608);
        flagLength = (-2147483647 >>> 159 | -2147483647 << ~159 + 1) & ~0;
        trailerSkip = (268435456 >>> 124 | 268435456 << -124) & ~0;
        offsetA = Integer.reverse(671088640);
        extraSkip = (16 >>> 36 | 16 << -36) & ~0;
        flagAltRead = (16 >>> 156 | 16 << -156) & ~0;
        altLength = (536870915 >>> 187 | 536870915 << -187) & ~0;
        offsetShift = Integer.reverse(268435456);
        shiftAmount = (1536 >>> 105 | 1536 << -105) & ~0;
        varIntFlag = (1 >>> 192 | 1 << -192) & ~0;
        zeroCount = Integer.reverse(0);
        sizeFieldSkip = (33554432 >>> 21 | 33554432 << -21) & ~0;
        sizeFieldLength = Integer.reverse(-1073741824);
        packetTypeTag = Integer.reverse(0);
        keyHigh = Long.reverse(5632284493694098717L);
        keyLow = Long.reverse(1585267068834414592L);
        typeMarker = Integer.reverse(Integer.MIN_VALUE);
        keyTailHigh = Long.reverse(5632284493694098717L);
        keyTailLow = Long.reverse(1585267068834414592L);
        stringCacheSize = 1 >>> 63 | 1 << ~63 + 1;
        nameCacheSize = 4096 >>> 107 | 4096 << ~107 + 1;
        decodedStrings = new String[stringCacheSize];
        decodedNames = new String[nameCacheSize];
        loadStrings();
    }

    @Override
    public void readPacket(ByteBuf in, CaptchaPart part) {
        if (part.isAtLeast(CaptchaPart.SIGNED_CHAT)) {
            this.header = new CipherStrings2(
                    ByteBufCodec2.readStringBounded(in, headerLength));
            in.skipBytes(bodySkip);
            in.skipBytes(trailingSkip);


            if (part.isAtLeast(CaptchaPart.CHAT_ACKNOWLEDGEMENT)) {
                if (in.readBoolean()) {
                    if (part.isAtLeast(CaptchaPart.PREFIXED_SIGNATURE)) {
                        int size = ByteBufCodec2.readVarint(in);
                        in.skipBytes(size);
                    } else {
                        in.skipBytes(headerSkip);
                    }
                }
            } else {
                int authSize = ByteBufCodec2.readVarintLimited(in, flagLength);
                if (authSize > 0) {
                    in.skipBytes(authSize);
                }
            }

            if (part.isBefore(CaptchaPart.CHAT_ACKNOWLEDGEMENT)) {
                in.skipBytes(trailerSkip);
            }

            if (part.isAtLeast(CaptchaPart.CHAT_ACKNOWLEDGEMENT)) {
                ByteBufCodec2.readVarint(in);
                skipAligned(offsetA, in);

                if (part.isAtLeast(CaptchaPart.ACKNOWLEDGEMENT_CHECKSUM)) {
                    in.skipBytes(extraSkip);
                }
            } else if (part.isAtLeast(CaptchaPart.LAST_SEEN_UPDATE)) {
                skipRecords(in);
                if (in.readBoolean()) {
                    skipRecords(in);
                }
            }
        } else {
            int limit = part.isAtLeast(CaptchaPart.LONG_CHAT) ? flagAltRead : altLength;
            this.header = new StringDecryptor(ByteBufCodec2.readStringBounded(in, limit));
        }
    }

    private void skipRecords(ByteBuf in) {
        int count = ByteBufCodec2.readVarintLimited(in, varIntFlag);
        for (int i = zeroCount; i < count; i++) {
            in.skipBytes(sizeFieldSkip);
            int length = ByteBufCodec2.readVarintLimited(in, sizeFieldLength);
            if (length > 0) {
                in.skipBytes(length);
            }
        }
    }

    // skips a bit set of the given size, rounded to whole bytes
    private void skipAligned(int bits, ByteBuf in) {
        int total = bits + offsetShift;
        int alignedSize = total >> shiftAmount;
        in.skipBytes(alignedSize);
    }

    @Override
    @Generated
    public String toString() {
        return decryptFirst(packetTypeTag, keyHigh ^ keyLow) + getHeader() + decryptSecond(typeMarker, keyTailHigh ^ keyTailLow);
    }

    private static String decryptFirst(int i, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    @Generated
    public PacketHeader getHeader() {
        return this.header;
    }

    // derives the DES key and fills the encrypted string table
    private static void loadStrings() {
        try {
            keySeed = -5135289845586357134L;
            long keyPart = keySeed ^ 0x94cbe5df5a56ea49L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyPart >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyPart << i * 8 >>> 56);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(dks);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            int limit = 1;
            for (int idx = 0; idx < limit; idx++) {
                switch (idx) {
                    case 0:
                        decodedNames[0] = StringPool.decode("", (byte) 114, 70);
                        decodedNames[1] = StringVault.decode("", (byte) 114, 70);
                        break;
                    case 1:
                        decodedNames[0] = StringStore.decode("", (byte) 114, 66);
                        decodedNames[1] = StringBank.decode("", (byte) 114, 66);
                        break;
                    case 2:
                        decodedNames[0] = TextPool.decode("", (byte) 114, 69);
                        break;
                    case 4:
                        decodedNames[0] = TextVault.unpack("", (byte) 114, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw PacketDecoder2.rethrow(throwable);
        }
    }

    @Generated
    public PacketDecoder2() {}

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecoder2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 31, 69),
                            PacketDecoder2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 31, 70) + name
                    + ErrorDetailStrings.decode("", (byte) 31, 69) + type.toString(), exception);
        }
    }

    // decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x68L ^ 0x94cbe5df5a56ea49L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(TextVault.decode("", (byte) 98, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(dks);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedNames[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(PacketDecoder2.class, "", bootstrapType());
                linked = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, params);
    }

    private static String decryptSecond(int i, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
