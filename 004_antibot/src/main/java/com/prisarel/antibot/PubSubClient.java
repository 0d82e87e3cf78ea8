package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.DefaultJedisClientConfig;
import com.prisarel.antibot.lib.jedis.HostAndPort;
import com.prisarel.antibot.lib.jedis.JedisClientConfig;
import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PubSubClient implements Closeable {

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int closedFlag;
    private static int timeoutMillis = Integer.reverse(199229440);
    private static int defaultPort;
    private static int autoFlag;
    private static int splitMaskA;
    private static int splitMaskB;
    private static int portLengthThreshold;
    private static int portIndex;
    private static int hostFieldIndex;
    private static int stringCount;
    private static int decryptCacheSize;
    private static int errorKeyA;
    private static int errorKeyB;
    private static long separatorCode;
    private static long keySeedHigh;
    private static long keySeed;
    private static long errorSeedA;
    private static long errorSeedB;

    static {
        splitMaskA = (0 >>> 112 | 0 << -112) & ~0;
        splitMaskB = -1 >>> 9 | -1 << -9;
        separatorCode = Long.reverse(8924867803622317352L);
        hostFieldIndex = (0 >>> 212 | 0 << ~212 + 1) & ~0;
        portLengthThreshold = (536870912 >>> 29 | 536870912 << ~29 + 1) & ~0;
        portIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPort = Integer.reverse(-686292992);
        errorKeyA = (536870912 >>> 253 | 536870912 << -253) & ~0;
        keySeedHigh = Long.reverse(8924867803622317352L);
        autoFlag = (32 >>> 101 | 32 << ~101 + 1) & ~0;
        errorKeyB = (128 >>> 134 | 128 << -134) & ~0;
        errorSeedA = Long.reverse(-2460232054370296536L);
        errorSeedB = Long.reverse(-6485183463413514240L);
        closedFlag = 8388608 >>> 55 | 8388608 << -55;
        decryptCacheSize = (786432 >>> 114 | 786432 << ~114 + 1) & ~0;
        stringCount = 192 >>> 6 | 192 << -6;
        decryptedStrings = new String[decryptCacheSize];
        encryptedStrings = new String[stringCount];
        initDecryptedStrings();
    }

    private final BotPlugin<?> hub;
    final UnifiedJedis client;
    private final Map<String, RedisChannelListener> subscriptions = new HashMap<>();
    private boolean closed;

    @Generated
    private PubSubClient(BotPlugin<?> hub, UnifiedJedis client) {
        this.hub = hub;
        this.client = client;
    }

    public void publish(String channel, String payload) {
        client.publish(channel, payload);
    }

    public void subscribe(String channel, Consumer<String> messageConsumer) {
        if (this.closed) {
            throw new IllegalStateException(lookupString1(errorKeyA, keySeedHigh));
        }
        synchronized (this.subscriptions) {
            var listener = new RedisChannelListener(this, channel, messageConsumer);
            this.subscriptions.put(channel, listener);
            hub.getScheduler().runTask(autoFlag != 0, listener);
        }
    }

    public void unsubscribe(String channel) {
        if (this.closed) {
            throw new IllegalStateException(lookupString3(errorKeyB, errorSeedA ^ errorSeedB));
        }
        synchronized (this.subscriptions) {
            var listener = this.subscriptions.remove(channel);
            if (listener != null) {
                listener.close();
            }
        }
    }

    @Override
    public void close() {
        this.closed = closedFlag != 0;
        synchronized (this.subscriptions) {
            this.subscriptions.values().forEach(RedisChannelListener::close);
        }
        this.client.close();
    }

    public static PubSubClient connect(BotPlugin<?> hub, String address, String user, String password, boolean ssl) {
        return new PubSubClient(hub, new JedisPooled(parseHostAndPort(address), buildConfig(user, password, ssl)));
    }

    public static PubSubClient connectCluster(BotPlugin<?> hub, List<String> addresses, String user, String password, boolean ssl) {
        var nodes = addresses.stream().map(PubSubClient::parseHostAndPort).collect(Collectors.toSet());
        return new PubSubClient(hub, new JedisCluster(nodes, buildConfig(user, password, ssl)));
    }

    private static HostAndPort parseHostAndPort(String raw) {
        String[] parts = raw.split(lookupString2(splitMaskA & splitMaskB, separatorCode));
        String host = parts[hostFieldIndex];
        int port = parts.length > portLengthThreshold ? Integer.parseInt(parts[portIndex]) : defaultPort;
        return new HostAndPort(host, port);
    }

    private static JedisClientConfig buildConfig(String user, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder()
                .user(user)
                .password(password)
                .ssl(ssl)
                .timeoutMillis(timeoutMillis)
                .build();
    }

    private static void initDecryptedStrings() {
        try {
            keySeed = 1493326442853751739L;
            long decryptionKey = keySeed ^ 0x505b9946641d8590L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int section = 0; section < 1; section++) {
                switch (section) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorP.decode("", (byte) 106, 70);
                        encryptedStrings[1] = ConfigStringD.decode("", (byte) 106, 67);
                        encryptedStrings[2] = ReflectionUtil.decode("", (byte) 106, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ByteStringReader.decode("", (byte) 106, 66);
                        encryptedStrings[1] = ChecksumDecoder.decode("", (byte) 106, 66);
                        encryptedStrings[2] = BootstrapTextsE.decode("", (byte) 106, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageStringDC.decode("", (byte) 106, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = BitDecoder.decode("", (byte) 106, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by name.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = seed ^ 0x65L ^ 0x505b9946641d8590L;
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception cipherInstantiationException) {
                throw new RuntimeException(StringDecoderD.decode("", (byte) 114, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (decryptionKey << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    // Binds a string call site to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PubSubClient.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.decode("", (byte) 42, 69), PubSubClient.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decode("", (byte) 42, 66) + name + GuiTexts.decode("", (byte) 42, 67) + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupString1(int __key, long __seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(__key, __seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PubSubClient.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }
        private static MethodType bootstrapType() {
            Class<?>[] parameterTypes = new Class<?>[3];
            parameterTypes[0] = MethodHandles.Lookup.class;
            parameterTypes[1] = String.class;
            parameterTypes[2] = MethodType.class;
            return MethodType.methodType(Object.class, parameterTypes);
        }
        private static MethodType stringSiteType() {
            Class<?>[] parameterTypes = new Class<?>[2];
            parameterTypes[0] = int.class;
            parameterTypes[1] = long.class;
            return MethodType.methodType(String.class, parameterTypes);
        }
        private static String lookupString2(int __key, long __seed) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(__key, __seed);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }
        private static String lookupString3(int __key, long __seed) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(__key, __seed);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

    // Holds each lazily linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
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
