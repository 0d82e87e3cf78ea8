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
import java.util.Set;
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
import lombok.SneakyThrows;

public class RedisPublisher implements Closeable {

    private static int timeoutMillis = (500 >>> 222 | 500 << -222) & ~0;
    private static int pauseSeed;
    private static String[] encryptedStrings;
    private static int minPartsForPort;
    private static int portIndex;
    private static int splitIndexB;
    private static int splitIndexA = (0 >>> 221 | 0 << -221) & ~0;
    private static int errorIndexA;
    private static long closeSeedB;
    final UnifiedJedis jedis;
    private static int decodedStringCount;
    private static long timeoutSeedA;
    private static int autoFlush;
    private static int hostIndex;
    private static long splitSeed;
    private static int errorIndexB;

    static {
        splitIndexB = Integer.reverse(-1);
        splitSeed = Long.reverse(-2485515939967534608L);
        hostIndex = Integer.reverse(0);
        minPartsForPort = Integer.reverse(Integer.MIN_VALUE);
        portIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPort = (204128 >>> 101 | 204128 << ~101 + 1) & ~0;
        errorIndexA = Integer.reverse(Integer.MIN_VALUE);
        errorIndexB = (-1 >>> 197 | -1 << -197) & ~0;
        errorSeed = Long.reverse(-2485515939967534608L);
        autoFlush = (2097152 >>> 245 | 2097152 << -245) & ~0;
        pauseSeed = Integer.reverse(1073741824);
        timeoutSeedA = Long.reverse(2990861206914988528L);
        closeSeedB = Long.reverse(-864691128455135232L);
        closeFlag = 2 >>> 161 | 2 << -161;
        decodedStringCount = Integer.reverse(-1073741824);
        portCountThreshold = (402653184 >>> 155 | 402653184 << -155) & ~0;
        decodedStrings = new String[decodedStringCount];
        encryptedStrings = new String[RedisPublisher.portCountThreshold];
        initEncryptedStrings();
    }

    private static HostAndPort parseHostAndPort(String host) {
        String[] parts = host.split(decryptSplitRegex(splitIndexA & splitIndexB, splitSeed));
        String hostName = parts[hostIndex];
        int port = parts.length > minPartsForPort ? Integer.parseInt(parts[portIndex]) : defaultPort;
        return new HostAndPort(hostName, port);
    }

    private static int defaultPort;
    private static long errorSeed;
    private final PluginFacade<?> connectionFactory;
    private final Map<String, RedisChannelSubscriber> subscriptions = new HashMap<>();
    private static long keySeed;
    private static int portCountThreshold;
    private static int closeFlag;
    private boolean closed;
    private static String[] decodedStrings;

    @Generated
    private RedisPublisher(PluginFacade<?> connectionFactory, UnifiedJedis jedis) {
        this.connectionFactory = connectionFactory;
        this.jedis = jedis;
    }

    public void subscribe(String channel, Consumer<String> consumer) {
        if (closed) {
            throw new IllegalStateException(decryptSubscribeError(errorIndexA & errorIndexB, errorSeed));
        }
        synchronized (subscriptions) {
            RedisChannelSubscriber subscriber = new RedisChannelSubscriber(this, channel, consumer);
            subscriptions.put(channel, subscriber);
            connectionFactory.scheduler(autoFlush != 0).runTask(subscriber);
        }
    }

    public void unsubscribe(String channel) {
        if (closed) {
            throw new IllegalStateException(decryptUnsubscribeError(pauseSeed, timeoutSeedA ^ closeSeedB));
        }
        synchronized (subscriptions) {
            RedisChannelSubscriber subscriber = subscriptions.remove(channel);
            if (subscriber != null) {
                subscriber.close();
            }
        }
    }

    public static RedisPublisher createPooled(PluginFacade<?> facade, String host, String user, String password, boolean ssl) {
        return new RedisPublisher(facade, new JedisPooled(parseHostAndPort(host), buildConfig(user, password, ssl)));
    }

    private static JedisClientConfig buildConfig(String user, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder().user(user).password(password).ssl(ssl).timeoutMillis(timeoutMillis).build();
    }

    public void publish(String channel, String message) {
        jedis.publish(channel, message);
    }

    // Resolved by name ("a") from bootstrapDecrypt, so the name has to stay.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = seed ^ 0x2fL ^ 0x35d74095227a3b1aL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ChannelStringsE.decodeEntry("", (byte) 33, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (keyValue << byteIndex * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static RedisPublisher createCluster(PluginFacade<?> facade, List<String> hosts, String user, String password, boolean ssl) {
        Set<HostAndPort> set = hosts.stream().map(RedisPublisher::parseHostAndPort).collect(Collectors.toSet());
        return new RedisPublisher(facade, new JedisCluster(set, buildConfig(user, password, ssl)));
    }

    @SneakyThrows
    private static void initEncryptedStrings() {
        keySeed = 1125782567634960788L;
        long keyValue = keySeed ^ 0x35d74095227a3b1aL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyValue >>> 56);
        for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte) (keyValue << byteIndex * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        int steps = 1;
        for (int step = 0; step < steps; step++) {
            switch (step) {
            case 0:
                encryptedStrings[0] = EncodedStringDecoder2.decodeValue("", (byte) 74, 70);
                encryptedStrings[1] = ChannelStringsE.decodeString("", (byte) 74, 68);
                encryptedStrings[2] = CipherTextDecoder.decode("", (byte) 74, 66);
                break;

            case 1:
                encryptedStrings[0] = StringDecoderC.decode("", (byte) 74, 66);
                encryptedStrings[1] = KeyedTextDecoder.decodeText("", (byte) 74, 67);
                encryptedStrings[2] = EncodedStringDecoder.decode("", (byte) 74, 66);
                break;

            case 2:
                encryptedStrings[0] = EncodedStringDecoder2.decodeEntry("", (byte) 74, 69);
                break;

            case 4:
                encryptedStrings[0] = ChannelStringsC.decodeString("", (byte) 74, 68);
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void close() {
        closed = closeFlag != 0;
        synchronized (subscriptions) {
            subscriptions.values().forEach(RedisChannelSubscriber::close);
        }
        jedis.close();
    }

    // Bootstrap for the string lookups: binds the call site to the static decrypt method.
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisPublisher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 71, 66),
                            RedisPublisher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decodeText("", (byte) 71, 67) + name
                    + TypeLabelStrings.decode("", (byte) 71, 66) + type.toString(), e);
        }
    }

    private static String decryptSplitRegex(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RedisPublisher.class, "", bootstrapType()), null);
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

    private static MethodType decryptSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSubscribeError(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptUnsubscribeError(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is remembered and rethrown.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
