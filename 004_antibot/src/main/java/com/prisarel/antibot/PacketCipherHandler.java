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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Generates a random session key, sends it encrypted with the public key and
 * installs the matching encoder and decoder in the channel pipeline.
 */
public class PacketCipherHandler implements AuthListener {

    private final PublicKey publicKey;
    private final AntiBotChannelHandler connection;

    public PacketCipherHandler(PublicKey publicKey, AntiBotChannelHandler connection) {
        this.publicKey = publicKey;
        this.connection = connection;
    }

    private byte[] sessionKey;

    @Override
    public void handlePacket(Packet packet) {
        if (packet instanceof IntPairPacket) {
            int secretKeySize = ((IntPairPacket) packet).getSecond();
            if (secretKeySize <= 0) {
                throw new IllegalArgumentException(decryptSite0(stringIndexBase, keyMaskA ^ keyMaskD) + secretKeySize);
            }
            sessionKey = CryptoUtils.randomBytes(secretKeySize);
            byte[] encrypt = RsaKeyParser.encrypt(sessionKey, publicKey);
            connection.getConnection().send(new ByteArrayPacket(encrypt));
        } else if (packet instanceof DataPacket) {
            if (sessionKey == null) {
                throw new QuietException(decryptSite4(intMaskA & intMaskB, keyMaskF));
            }
            DataPacket data = ((DataPacket) packet);
            int version = data.getVersion();
            if (version <= 0) {
                throw new IllegalArgumentException(decryptSite5(intMaskE, keyMaskC) + version);
            }
            int messageLength = data.getFlags();
            if (messageLength <= 0) {
                throw new IllegalArgumentException(decryptSite6(intMaskD & intMaskM, keyMaskJ) + messageLength);
            }
            byte[] payload = data.getPayload();
            byte[] message = CipherHelper.decryptPrefixed(payload, sessionKey, version);
            if (message.length != messageLength) {
                throw new IllegalArgumentException(decryptSite7(intMaskK, keyMaskQ) + message.length + decryptSite8(intMaskC, keyMaskK ^ keyMaskP) + messageLength);
            }
            ChannelPipeline pipeline = connection.getConnection().getPipeline();
            pipeline.addBefore(
                    decryptSite9(stringIndexOffset, stringIndexSalt),
                    decryptSite10(mapOffset & mapLimit, keyMaskI),
                    EncryptingEncoder.createWithKey(message, version)
            );
            pipeline.addBefore(
                    decryptSite11(stringKeyOffset, keyMaskB ^ keyMaskE),
                    decryptSite12(intMaskF, keyMaskL ^ keyMaskH),
                    PacketDecoder.fromCipherKey(message, version)
            );
            connection.setPacketHandler(new AntiBotPacketHandler(connection));
        } else {
            throw new IllegalArgumentException(decryptSite1(intMaskG & intMaskH, keyMaskG) + packet.getClass().getCanonicalName() + decryptSite2(intMaskI & intMaskJ, keyMaskM) + getProtocolInfo() + decryptSite3(intMaskL, keyMaskN ^ keyMaskO));
        }
    }

    @Override
    public ConnectionState2 getProtocolInfo() {
        return ConnectionState2.INSTANCE;
    }

    /// decryption helpers

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) value;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketCipherHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings13.decrypt("", (byte) 79, 66), PacketCipherHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsC.reveal("", (byte) 79, 69) + name + ByteStringReader.unscramble("", (byte) 79, 67) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketCipherHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(1, null, err);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static long keyMaskA;

    private static long keyMaskB;

    private static long keyMaskC;

    private static long keyMaskD;

    private static long keyMaskE;

    private static long keyMaskF;

    private static long keyMaskG;

    private static long keyMaskH;

    private static long keyMaskI;

    private static long keyMaskJ;

    private static long keyMaskK;

    private static long keyMaskL;

    private static long keyMaskM;

    private static long keyMaskN;

    private static long keyMaskO;

    private static long keyMaskP;

    private static long keyMaskQ;

    private static int intMaskA;

    private static int intMaskB;

    private static int intMaskC;

    private static int intMaskD;

    private static int intMaskE;

    private static int intMaskF;

    private static int intMaskG;

    private static int intMaskH;

    private static int intMaskI;

    private static int intMaskJ;

    private static int intMaskK;

    private static int intMaskL;

    private static int intMaskM;

    private static int stringIndexBase = 0 >>> 51 | 0 << -51;

    private static int stringIndexOffset;

    private static long stringIndexSalt;

    private static int stringKeyOffset;

    private static long stringKeyMask;

    private static int mapOffset;

    private static int mapLimit;

    private static int arrayLengthA;

    private static int arrayLengthB;

    private static String[] encryptedStrings;

    private static String[] decryptedCache;

    // Indices and keys for the encrypted string table
    static {
        keyMaskA = Long.reverse(-6140497220481663370L);
        keyMaskD = Long.reverse(5764607523034234880L);
        intMaskA = 64 >>> 38 | 64 << ~38 + 1;
        intMaskB = (-1 >>> 35 | -1 << ~35 + 1) & ~0;
        keyMaskF = Long.reverse(-375889697447428490L);
        intMaskE = 4 >>> 1 | 4 << ~1 + 1;
        keyMaskC = Long.reverse(-375889697447428490L);
        intMaskD = Integer.reverse(-1073741824);
        intMaskM = Integer.reverse(-1);
        keyMaskJ = Long.reverse(-375889697447428490L);
        intMaskK = (4194304 >>> 84 | 4194304 << -84) & ~0;
        keyMaskQ = Long.reverse(-375889697447428490L);
        intMaskC = Integer.reverse(-1610612736);
        keyMaskK = Long.reverse(-6140497220481663370L);
        keyMaskP = Long.reverse(5764607523034234880L);
        stringIndexOffset = Integer.reverse(1610612736);
        stringIndexSalt = Long.reverse(-375889697447428490L);
        mapOffset = 896 >>> 7 | 896 << ~7 + 1;
        mapLimit = -1 >>> 249 | -1 << -249;
        keyMaskI = Long.reverse(-375889697447428490L);
        stringKeyOffset = (128 >>> 100 | 128 << -100) & ~0;
        keyMaskB = Long.reverse(-6140497220481663370L);
        keyMaskE = Long.reverse(5764607523034234880L);
        intMaskF = 589824 >>> 176 | 589824 << ~176 + 1;
        keyMaskL = Long.reverse(-6140497220481663370L);
        keyMaskH = Long.reverse(5764607523034234880L);
        intMaskG = 41943040 >>> 150 | 41943040 << -150;
        intMaskH = -1 >>> 221 | -1 << ~221 + 1;
        keyMaskG = Long.reverse(-375889697447428490L);
        intMaskI = (5767168 >>> 179 | 5767168 << ~179 + 1) & ~0;
        intMaskJ = Integer.reverse(-1);
        keyMaskM = Long.reverse(-375889697447428490L);
        intMaskL = Integer.reverse(805306368);
        keyMaskN = Long.reverse(-6140497220481663370L);
        keyMaskO = Long.reverse(5764607523034234880L);
        arrayLengthA = (872415232 >>> 122 | 872415232 << ~122 + 1) & ~0;
        arrayLengthB = Integer.reverse(-1342177280);
        decryptedCache = new String[arrayLengthA];
        encryptedStrings = new String[arrayLengthB];
        initStrings();
    }

    private static void initStrings() {
        try {
            stringKeyMask = 7961615596880728917L;
            long reverseKey = stringKeyMask ^ 0x4a8b85aaf505a72fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            for(int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)(reverseKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            int length = 1;
            for(int index = 0; index < length; index++) {
                switch(index) {
                    case 0: {
                        encryptedStrings[0] = BootstrapTextsH.decode("", (byte) 3, 65);
                        encryptedStrings[1] = StringDecoderH.unscramble("", (byte) 3, 67);
                        encryptedStrings[2] = CaptchaTexts.unscramble("", (byte) 3, 67);
                        encryptedStrings[3] = BootstrapTextsA.unscramble("", (byte) 3, 67);
                        encryptedStrings[4] = CaptchaTexts.decrypt("", (byte) 3, 66);
                        encryptedStrings[5] = MessageDecryptor.reveal("", (byte) 3, 69);
                        encryptedStrings[6] = BootstrapTextsB.decrypt("", (byte) 3, 66);
                        encryptedStrings[7] = MessageDecryptor.decode("", (byte) 3, 65);
                        encryptedStrings[8] = DescriptorText.decode("", (byte) 3, 65);
                        encryptedStrings[9] = BootstrapTextsF.reveal("", (byte) 3, 69);
                        encryptedStrings[10] = DescriptorText.decrypt("", (byte) 3, 66);
                        encryptedStrings[11] = StringDecoderC.unscramble("", (byte) 3, 67);
                        encryptedStrings[12] = BootstrapTextsC.restore("", (byte) 3, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DescriptorText.decode("", (byte) 3, 65);
                        encryptedStrings[1] = ArrayDecoder.reveal("", (byte) 3, 69);
                        encryptedStrings[2] = ErrorMessageDecoder.restore("", (byte) 3, 70);
                        encryptedStrings[3] = EncodedStrings06.unscramble("", (byte) 3, 67);
                        encryptedStrings[4] = CaptchaTexts.reveal("", (byte) 3, 69);
                        encryptedStrings[5] = MessageDecryptor.unscramble("", (byte) 3, 67);
                        encryptedStrings[6] = ChecksumDecoder.decode("", (byte) 3, 65);
                        encryptedStrings[7] = GuiTexts.restore("", (byte) 3, 70);
                        encryptedStrings[8] = BootstrapTextsF.decode("", (byte) 3, 65);
                        encryptedStrings[9] = StringDecoderH.decrypt("", (byte) 3, 66);
                        encryptedStrings[10] = ConfigStringD.decrypt("", (byte) 3, 66);
                        encryptedStrings[11] = EncodedStrings03.reveal("", (byte) 3, 69);
                        encryptedStrings[12] = CaptchaTexts.unmask("", (byte) 3, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStrings06.reveal("", (byte) 3, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EncodedStrings01.decrypt("", (byte) 3, 66);
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    // Looked up by name from bootstrapCallSite
    private static String a(int stringIndex, long keyIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyMask = keyIndex ^ 0xaL ^ 0x4a8b85aaf505a72fL;
        if(decryptedCache[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DescriptorTexts.decode("", (byte) 120, 65));
            }
            byte[] rawKey = new byte[8];
            for(int k = 0; k < rawKey.length; k++) {
                rawKey[k] = (byte)(keyMask << (k * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            decryptedCache[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIndex];
    }

    private static String decryptSite0(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(0, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite1(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(2, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite2(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(3, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite3(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(4, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite4(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(5, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite5(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(6, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite6(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(7, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite7(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(8, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite8(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(9, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite9(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(10, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(10, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite10(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(11, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite11(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(12, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(12, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    private static String decryptSite12(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(13, callSite, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(13, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }
}
