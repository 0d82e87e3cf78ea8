package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.JedisPubSub;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

class ChannelSubscriber extends JedisPubSub implements Closeable, Runnable {

    private final RedisBridge bridge;
    private final String channel;
    private final Consumer<String> callback;
    private boolean closed;

    private static String[] R_DECRYPTED;
    private static String[] R_ENCRYPTED;
    private static long keySeed;
    private static int firstAttemptFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int attemptDone;
    private static int subscribeIndex;
    private static int subscribeMask;
    private static long subscribeKey;
    private static int subscribeSuffixIndex;
    private static int subscribeSuffixMask;
    private static long subscribeSuffixKey;
    private static int subscribeArgCount;
    private static int channelCount;
    private static int channelSlot;
    private static int errorIndex;
    private static long errorKeyA;
    private static long errorKeyB;
    private static int errorSuffixIndex;
    private static long errorSuffixKeyA;
    private static long errorSuffixKeyB;
    private static int errorArgCount;
    private static long retryDelay;
    private static int poolOpen;
    private static int poolClosed;
    private static int clusterAvailable;
    private static int clusterEmpty;
    private static int clientErrorIndex;
    private static int clientErrorMask;
    private static long clientErrorKey;
    private static int closedFlag;
    private static int closeErrorIndex;
    private static int closeErrorMask;
    private static long closeErrorKey;
    private static int closeSuffixIndex;
    private static long closeSuffixKeyA;
    private static long closeSuffixKeyB;
    private static int closeArgCount;
    private static int cacheSize;
    private static int encryptedSize;

    // Binds a call site to the string lookup method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        Class<?> c = ChannelSubscriber.class;
        try {
            byte[] bArr = new byte[]{97};
            Charset defaultCharset = StandardCharsets.UTF_8;
            String str = new String(bArr, defaultCharset);
            String methodDescriptorString = StringDecoderA2.decode("", (byte) 73, 67);
            ClassLoader classLoader = c.getClassLoader();
            MethodType fromMethodDescriptorString = MethodType.fromMethodDescriptorString(methodDescriptorString, classLoader);
            return new MutableCallSite(lookup.findStatic(c, str, fromMethodDescriptorString).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decrypt("", (byte) 73, 68) + name + StringDecoder10.unpack("", (byte) 73, 66) + mt.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x53L ^ 0x43571eddca616608L;
        if (R_DECRYPTED[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder16.decode("", (byte) 3, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (8 * i)) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            R_DECRYPTED[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(R_ENCRYPTED[idx])), StandardCharsets.UTF_8);
        }
        return R_DECRYPTED[idx];
    }

    @Override
    public void close() {
        this.closed = closedFlag != 0;
        try {
            unsubscribe();
        } catch (Exception e) {
            Logger2.error(closeErrorPrefix(closeErrorIndex & closeErrorMask, closeErrorKey) + this.channel
                    + closeErrorSuffix(closeSuffixIndex, closeSuffixKeyA ^ closeSuffixKeyB), e, new Object[closeArgCount]);
        }
    }

    @Override
    public void run() {
        int firstAttempt = firstAttemptFlag;
        while (!this.closed && !Thread.interrupted() && isUsable()) {
            try {
                if (firstAttempt != 0) {
                    firstAttempt = attemptDone;
                } else {
                    Logger2.info(subscribePrefix(subscribeIndex & subscribeMask, subscribeKey) + this.channel
                            + subscribeSuffix(subscribeSuffixIndex & subscribeSuffixMask, subscribeSuffixKey), new Object[subscribeArgCount]);
                }
                UnifiedJedis client = this.bridge.client;
                String[] channels = new String[channelCount];
                channels[channelSlot] = this.channel;
                client.subscribe(this, channels);
            } catch (Exception e) {
                if (this.closed) {
                    return;
                }
                Logger2.error(subscribeErrorPrefix(errorIndex, errorKeyA ^ errorKeyB) + this.channel
                        + subscribeErrorSuffix(errorSuffixIndex, errorSuffixKeyA ^ errorSuffixKeyB), e, new Object[errorArgCount]);
                try {
                    unsubscribe();
                } catch (Exception e2) {
                }
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e3) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private boolean isUsable() {
        UnifiedJedis unifiedJedis = this.bridge.client;
        if (unifiedJedis instanceof JedisPooled) {
            if (!((JedisPooled) unifiedJedis).getPool().isClosed()) {
                return (poolOpen & 1) != 0;
            }
            return (poolClosed & 1) != 0;
        } else if (unifiedJedis instanceof JedisCluster) {
            if (!((JedisCluster) unifiedJedis).getClusterNodes().isEmpty()) {
                return (clusterAvailable & 1) != 0;
            }
            return (clusterEmpty & 1) != 0;
        } else {
            RuntimeException runtimeException = new RuntimeException(clientTypeErrorPrefix(clientErrorIndex & clientErrorMask, clientErrorKey) + unifiedJedis.getClass().getName());
            throw runtimeException;
        }
    }

    @Generated
    ChannelSubscriber(RedisBridge bridge, String channel, Consumer<String> callback) {
        this.bridge = bridge;
        this.channel = channel;
        this.callback = callback;
    }

    public void onMessage(String receivedChannel, String receivedMessage) {
        if (!receivedChannel.equals(this.channel)) {
            return;
        }
        this.callback.accept(receivedMessage);
    }

    static {
        attemptDone = (0 >>> 130 | 0 << ~130 + 1) & ~0;
        subscribeIndex = (0 >>> 105 | 0 << ~105 + 1) & ~0;
        subscribeMask = -1 >>> 76 | -1 << ~76 + 1;
        subscribeKey = Long.reverse(1059143021324791398L);
        subscribeSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        subscribeSuffixMask = -1 >>> 52 | -1 << -52;
        subscribeSuffixKey = Long.reverse(1059143021324791398L);
        subscribeArgCount = Integer.reverse(0);
        channelCount = (1024 >>> 10 | 1024 << -10) & ~0;
        channelSlot = (0 >>> 221 | 0 << -221) & ~0;
        errorIndex = Integer.reverse(1073741824);
        errorKeyA = Long.reverse(-4273118937481875866L);
        errorKeyB = Long.reverse(-3891110078048108544L);
        errorSuffixIndex = Integer.reverse(-1073741824);
        errorSuffixKeyA = Long.reverse(-4273118937481875866L);
        errorSuffixKeyB = Long.reverse(-3891110078048108544L);
        errorArgCount = Integer.reverse(0);
        retryDelay = Long.reverse(1281274093986906112L);
        poolOpen = (131072 >>> 241 | 131072 << -241) & ~0;
        poolClosed = 0 >>> 167 | 0 << -167;
        clusterAvailable = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63) & ~0;
        clusterEmpty = 0 >>> 98 | 0 << ~98 + 1;
        clientErrorIndex = Integer.reverse(536870912);
        clientErrorMask = Integer.reverse(-1);
        clientErrorKey = Long.reverse(1059143021324791398L);
        closedFlag = Integer.reverse(Integer.MIN_VALUE);
        closeErrorIndex = (5242880 >>> 180 | 5242880 << -180) & ~0;
        closeErrorMask = Integer.reverse(-1);
        closeErrorKey = Long.reverse(1059143021324791398L);
        closeSuffixIndex = (786432 >>> 145 | 786432 << ~145 + 1) & ~0;
        closeSuffixKeyA = Long.reverse(-4273118937481875866L);
        closeSuffixKeyB = Long.reverse(-3891110078048108544L);
        closeArgCount = (0 >>> 247 | 0 << -247) & ~0;
        cacheSize = (14 >>> 97 | 14 << -97) & ~0;
        encryptedSize = (114688 >>> 14 | 114688 << ~14 + 1) & ~0;
        R_DECRYPTED = new String[cacheSize];
        R_ENCRYPTED = new String[encryptedSize];
        loadStrings();
    }

    // Fills the table of encrypted strings.
    private static void loadStrings() {
        try {
            keySeed = 7383552662809824547L;
            long key = keySeed ^ 0x43571eddca616608L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (8 * i)) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int j = 0; j < i; j++) {
                switch (j) {
                    case 0:
                        R_ENCRYPTED[0] = StringDecoderK.decrypt("", (byte) 99, 68);
                        R_ENCRYPTED[1] = DescriptorStrings.decode("", (byte) 99, 67);
                        R_ENCRYPTED[2] = ErrorMessages.recover("", (byte) 99, 70);
                        R_ENCRYPTED[3] = StringDecoderB2.recover("", (byte) 99, 70);
                        R_ENCRYPTED[4] = StringDecoderB3.recover("", (byte) 99, 70);
                        R_ENCRYPTED[5] = ChannelStrings.recover("", (byte) 99, 70);
                        R_ENCRYPTED[6] = StringDecoder16.decrypt("", (byte) 99, 68);
                        break;
                    case 1:
                        R_ENCRYPTED[0] = StringDecoderB.decode("", (byte) 99, 67);
                        R_ENCRYPTED[1] = StringDecoderF.restore("", (byte) 99, 69);
                        R_ENCRYPTED[2] = StringDecoder4.restore("", (byte) 99, 69);
                        R_ENCRYPTED[3] = StringDecoder1.decode("", (byte) 99, 67);
                        R_ENCRYPTED[4] = ErrorMessages.recover("", (byte) 99, 70);
                        R_ENCRYPTED[5] = StringDecoderA.decode("", (byte) 99, 67);
                        R_ENCRYPTED[6] = StringDecoderE.unpack("", (byte) 99, 66);
                        break;
                    case 2:
                        R_ENCRYPTED[0] = StringDecoderA.recover("", (byte) 99, 70);
                        break;
                    case 4:
                        R_ENCRYPTED[0] = ErrorStrings.decrypt("", (byte) 99, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    private static String closeErrorPrefix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                Class<?> cls = ChannelSubscriber.class;
                MethodType methodType = bootstrapType();
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(cls, "", methodType), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linkage = Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class<?>[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    private static MethodType stringSiteType() {
        Class<?>[] clsArr = new Class<?>[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    private static String closeErrorSuffix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subscribePrefix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subscribeSuffix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subscribeErrorPrefix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subscribeErrorSuffix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String clientTypeErrorPrefix(int index, long seed) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object v, LinkageError err) {
            cells.compareAndSet(idx, null, new Linkage(v, err));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... arguments) {
            try {
                Object made = boot.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle boot, Object... arguments) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(boot.invokeWithArguments(arguments));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) { return (LinkageError) roe.getCause(); }
            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) { err = new IllegalAccessError(roe.getMessage()); }
            if (roe instanceof NoSuchMethodException) { err = new NoSuchMethodError(roe.getMessage()); }
            if (roe instanceof NoSuchFieldException) { err = new NoSuchFieldError(roe.getMessage()); }
            err.initCause(roe.getCause() != null ? roe.getCause() : roe);
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
