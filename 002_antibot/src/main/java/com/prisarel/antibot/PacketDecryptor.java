package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecryptor implements BotListener {
    private final PublicKey publicKey;
    private final ConnectionHandler connection;
    private byte[] challenge;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // Index and key parts passed to the string lookups below
    private static int challengeLengthIndex = 0 >>> 85 | 0 << -85;
    private static long challengeLengthKey = Long.reverse(-7775750843203562163L);
    private static long challengeLengthMask;
    private static int missingChallengeIndex;
    private static long missingChallengeKey;
    private static long missingChallengeMask;
    private static int sequenceIndex;
    private static long sequenceKey;
    private static long sequenceMask;
    private static int flagsIndex;
    private static long flagsKey;
    private static int mismatchIndex;
    private static long mismatchKey;
    private static long mismatchMask;
    private static int expectedIndex;
    private static long expectedKey;
    private static int baseHandlerIndex;
    private static long baseHandlerKey;
    private static long baseHandlerMask;
    private static int encoderNameIndex;
    private static long encoderNameKey;
    private static int decoderBaseIndex;
    private static int decoderBaseIndexMask;
    private static long decoderBaseKey;
    private static int decoderNameIndex;
    private static int decoderNameIndexMask;
    private static long decoderNameKey;
    private static int unexpectedPacketIndex;
    private static long unexpectedPacketKey;
    private static long unexpectedPacketMask;
    private static int typeLabelIndex;
    private static int typeLabelIndexMask;
    private static long typeLabelKey;
    private static int suffixIndex;
    private static long suffixKey;
    private static long suffixMask;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long stringKeySeed;

    static {
        challengeLengthMask = Long.reverse(-1441151880758558720L);
        missingChallengeIndex = (131072 >>> 177 | 131072 << -177) & ~0;
        missingChallengeKey = Long.reverse(-7775750843203562163L);
        missingChallengeMask = Long.reverse(-1441151880758558720L);
        sequenceIndex = Integer.reverse(1073741824);
        sequenceKey = Long.reverse(-7775750843203562163L);
        sequenceMask = Long.reverse(-1441151880758558720L);
        flagsIndex = Integer.reverse(-1073741824);
        flagsKey = Long.reverse(8653380597444007245L);
        mismatchIndex = (8 >>> 193 | 8 << -193) & ~0;
        mismatchKey = Long.reverse(-7775750843203562163L);
        mismatchMask = Long.reverse(-1441151880758558720L);
        expectedIndex = Integer.reverse(-1610612736);
        expectedKey = Long.reverse(8653380597444007245L);
        baseHandlerIndex = Integer.reverse(1610612736);
        baseHandlerKey = Long.reverse(-7775750843203562163L);
        baseHandlerMask = Long.reverse(-1441151880758558720L);
        encoderNameIndex = Integer.reverse(-536870912);
        encoderNameKey = Long.reverse(8653380597444007245L);
        decoderBaseIndex = Integer.reverse(268435456);
        decoderBaseIndexMask = Integer.reverse(-1);
        decoderBaseKey = Long.reverse(8653380597444007245L);
        decoderNameIndex = Integer.reverse(-1879048192);
        decoderNameIndexMask = (-1 >>> 158 | -1 << ~158 + 1) & ~0;
        decoderNameKey = Long.reverse(8653380597444007245L);
        unexpectedPacketIndex = Integer.reverse(1342177280);
        unexpectedPacketKey = Long.reverse(-7775750843203562163L);
        unexpectedPacketMask = Long.reverse(-1441151880758558720L);
        typeLabelIndex = Integer.reverse(-805306368);
        typeLabelIndexMask = -1 >>> 207 | -1 << ~207 + 1;
        typeLabelKey = Long.reverse(8653380597444007245L);
        suffixIndex = Integer.reverse(805306368);
        suffixKey = Long.reverse(-7775750843203562163L);
        suffixMask = Long.reverse(-1441151880758558720L);
        decryptedCount = 13631488 >>> 180 | 13631488 << -180;
        encryptedCount = 13631488 >>> 116 | 13631488 << ~116 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        decryptStrings();
    }

    @Override
    public void handleMessage(Packet2 message) {
        if (message instanceof VersionedIntPacket) {
            int challengeLength = ((VersionedIntPacket) message).getLength();
            if (challengeLength <= 0) {
                throw new IllegalArgumentException(lookupString0(challengeLengthIndex,
                        challengeLengthKey ^ challengeLengthMask) + challengeLength);
            }
            this.challenge = CipherProvider.randomBytes(challengeLength);
            byte[] encryptedChallenge = CipherUtil.encryptOrThrow(this.challenge, this.publicKey);
            this.connection.getSession().send(new ByteArrayPacket(encryptedChallenge));
        } else {
            if (!(message instanceof DataPacket)) {
                throw new IllegalArgumentException(lookupString1(unexpectedPacketIndex,
                        unexpectedPacketKey ^ unexpectedPacketMask)
                        + message.getClass().getCanonicalName()
                        + lookupString2(typeLabelIndex & typeLabelIndexMask, typeLabelKey) + this.getType()
                        + lookupString3(suffixIndex, suffixKey ^ suffixMask));
            }
            if (this.challenge == null) {
                throw new QuietException(lookupString4(missingChallengeIndex, missingChallengeKey ^ missingChallengeMask));
            }
            DataPacket dataPacket = (DataPacket) message;
            int sequence = dataPacket.getSequence();
            if (sequence <= 0) {
                throw new IllegalArgumentException(lookupString5(sequenceIndex, sequenceKey ^ sequenceMask) + sequence);
            }
            int flags = dataPacket.getFlags();
            if (flags <= 0) {
                throw new IllegalArgumentException(lookupString6(flagsIndex, flagsKey) + flags);
            }
            byte[] key = BlockCipherUtil.decryptWithIv(dataPacket.getPayload(), this.challenge, sequence);
            if (key.length != flags) {
                throw new IllegalArgumentException(lookupString7(mismatchIndex, mismatchKey ^ mismatchMask)
                        + key.length + lookupString8(expectedIndex, expectedKey) + flags);
            }
            ChannelPipeline pipeline = this.connection.getSession().getPipeline();
            pipeline.addBefore(lookupString9(baseHandlerIndex, baseHandlerKey ^ baseHandlerMask),
                    lookupString10(encoderNameIndex, encoderNameKey), CipherEncoder.fromBytes(key, sequence));
            pipeline.addBefore(lookupString11(decoderBaseIndex & decoderBaseIndexMask, decoderBaseKey),
                    lookupString12(decoderNameIndex & decoderNameIndexMask, decoderNameKey),
                    EncryptedPacketDecoder.create(key, sequence));
            this.connection.setHandler(new AntiBotHandler2(this.connection));
        }
    }

    private static void decryptStrings() {
        try {
            stringKeySeed = -5572616220896696279L;
            long keySeed = stringKeySeed ^ 0x262a06a928755e50L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderD3.decodeFirst("", (byte) 39, 65);
                        encryptedStrings[1] = ConfigStrings.decodeFirst("", (byte) 39, 65);
                        encryptedStrings[2] = BaseDecryptorC.decodeFourth("", (byte) 39, 68);
                        encryptedStrings[3] = StringDecoder04.decodeThird("", (byte) 39, 67);
                        encryptedStrings[4] = ErrorStrings.decodeThird("", (byte) 39, 67);
                        encryptedStrings[5] = CipherStrings.decodeSecond("", (byte) 39, 66);
                        encryptedStrings[6] = StringDecoder04.decodeFifth("", (byte) 39, 69);
                        encryptedStrings[7] = BaseDecryptorC.decodeFirst("", (byte) 39, 65);
                        encryptedStrings[8] = StringDecoderD3.decodeFourth("", (byte) 39, 68);
                        encryptedStrings[9] = StringDecoderE3.decodeFourth("", (byte) 39, 68);
                        encryptedStrings[10] = StringDecoderF2.decodeThird("", (byte) 39, 67);
                        encryptedStrings[11] = CipherStrings.decodeFourth("", (byte) 39, 68);
                        encryptedStrings[12] = ExceptionMessageDecoder.decodeFifth("", (byte) 39, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE3.decodeThird("", (byte) 39, 67);
                        encryptedStrings[1] = DescriptorDecoder.decodeSecond("", (byte) 39, 66);
                        encryptedStrings[2] = StringDecoderD3.decodeSecond("", (byte) 39, 66);
                        encryptedStrings[3] = StringDecoderTwo.decodeSixth("", (byte) 39, 70);
                        encryptedStrings[4] = StringDecoderE3.decodeFirst("", (byte) 39, 65);
                        encryptedStrings[5] = BaseDecryptorC.decodeFourth("", (byte) 39, 68);
                        encryptedStrings[6] = BlockDecryptor.decodeFifth("", (byte) 39, 69);
                        encryptedStrings[7] = StringDecoderH2.decodeThird("", (byte) 39, 67);
                        encryptedStrings[8] = StringDecoderE.decodeSecond("", (byte) 39, 66);
                        encryptedStrings[9] = StringDecoderA.decodeFifth("", (byte) 39, 69);
                        encryptedStrings[10] = StringDecoder04.decodeFifth("", (byte) 39, 69);
                        encryptedStrings[11] = StringDecoderC2.decodeThird("", (byte) 39, 67);
                        encryptedStrings[12] = StringDecoderE3.decodeFourth("", (byte) 39, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF2.decodeThird("", (byte) 39, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderTwo.decodeSixth("", (byte) 39, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public PacketDecryptor(PublicKey publicKey, ConnectionHandler connection) {
        this.publicKey = publicKey;
        this.connection = connection;
    }

    // Bootstrap for the string lookups; links them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecryptor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorStrings.decodeSixth("",
                    (byte) 123, 70), PacketDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decodeFifth("",
                    (byte) 123, 69) + name
                    + BlockDecryptor.decodeThird("", (byte) 123, 67) + type.toString(),
                    e);
        }
    }

    @Override
    public DecodeSession getType() {
        return DecodeSession.KEY_EXCHANGE;
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = key ^ 0x37L ^ 0x262a06a928755e50L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderF2.decodeFourth("",
                        (byte) 125, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupString0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType lookupType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String lookupString1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString5(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString6(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString7(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString8(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString9(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString10(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString11(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString12(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }

    }
}
