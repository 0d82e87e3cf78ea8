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

public class RedisPubSubClient implements Closeable {

    private final AntiBotContext2<?> registry;
    final UnifiedJedis connection;

    private static int decodedCount;
    private static String[] decodedStrings;
    private static long keyMaterial;
    private static String[] encodedStrings;
    private static int encodedCount;
    private static int closeCode;
    private static long closeArg;
    private static int hostIndex;
    private static int portIndex;
    private static long splitArg;
    private static int splitFlags;
    private static int separatorMask;
    private static int autoFlag;
    private static int defaultPort;
    private static int portCountThreshold;
    private static int unsubscribeCode;
    private static long unsubscribeArg;
    private static int closedFlag;
    private static int timeoutMillis;

    private boolean closed;
    private final Map<String, RedisChannelSubscriber> subscriptions = new HashMap<>();

    static {
        separatorMask = Integer.reverse(-1);
        splitArg = Long.reverse(-4162443517349592209L);
        hostIndex = Integer.reverse(0);
        portCountThreshold = Integer.reverse(Integer.MIN_VALUE);
        portIndex = 32 >>> 37 | 32 << ~37 + 1;
        defaultPort = 1610613533 >>> 61 | 1610613533 << (~61) + 1;
        closeCode = Integer.reverse(Integer.MIN_VALUE);
        closeArg = Long.reverse(-4162443517349592209L);
        autoFlag = Integer.reverse(Integer.MIN_VALUE);
        unsubscribeCode = Integer.reverse(1073741824);
        unsubscribeArg = Long.reverse(-4162443517349592209L);
        closedFlag = 2048 >>> 171 | 2048 << ~171 + 1;
        splitFlags = Integer.reverse(0);
        timeoutMillis = Integer.reverse(199229440);
        encodedCount = 49152>>> 46 | 49152 << (~46) + 1;
        decodedCount = Integer.reverse(-1073741824);
        encodedStrings = new String[encodedCount];
        decodedStrings = new String[decodedCount];
        initEncodedStrings();
    }

    public void publish(String channel, String message) {
        connection.publish(channel, message);
    }

    public void subscribe(String channel, Consumer<String> consumer) {
        if (closed) {
            throw new IllegalStateException(subscribeMessage(closeCode, closeArg));
        }

        synchronized (subscriptions) {
            RedisChannelSubscriber subscriber = new RedisChannelSubscriber(this, channel, consumer);
            subscriptions.put(channel, subscriber);
            registry.scheduler(autoFlag != 0).runTask(subscriber);
        }
    }

    public void unsubscribe(String channel) {
        if (closed) {
            throw new IllegalStateException(unsubscribeMessage(unsubscribeCode, unsubscribeArg));
        }

        synchronized (subscriptions) {
            RedisChannelSubscriber subscriber = subscriptions.remove(channel);
            if (subscriber != null) {
                subscriber.close();
            }
        }
    }

    @Override
    public void close() {
        closed = closedFlag != 0;
        synchronized (subscriptions) {
            subscriptions.values().forEach(RedisChannelSubscriber::close);
        }

        connection.close();
    }

    @Generated
    private RedisPubSubClient(AntiBotContext2<?> registry, UnifiedJedis connection) {
        this.registry = registry;
        this.connection = connection;
    }

    public static RedisPubSubClient connect(
            AntiBotContext2<?> registry, String host, String username, String password, boolean useSsl) {
        UnifiedJedis connection = new JedisPooled(parseHostAndPort(host), buildConfig(username, password, useSsl));
        return new RedisPubSubClient(registry, connection);
    }

    public static RedisPubSubClient connectCluster(
            AntiBotContext2<?> registry, List<String> clusterNodes, String username, String password, boolean useSsl){
        Set<HostAndPort> nodes = clusterNodes.stream()
                .map(RedisPubSubClient::parseHostAndPort)
                .collect(Collectors.toSet());

        UnifiedJedis connection = new JedisCluster(nodes, buildConfig(username, password, useSsl));
        return new RedisPubSubClient(registry, connection);
    }

    private static HostAndPort parseHostAndPort(String address) {
        String[] split = address.split(linkDecrypt(splitFlags & separatorMask, splitArg));
        String host = split[hostIndex];
        int port = split.length > portCountThreshold ? Integer.parseInt(split[portIndex]) : defaultPort;
        return new HostAndPort(host, port);
    }

    private static JedisClientConfig buildConfig(String username, String password, boolean useSsl) {
        return DefaultJedisClientConfig.builder()
                .user(username)
                .password(password)
                .ssl(useSsl)
                .timeoutMillis(timeoutMillis)
                .build();
    }




    // Resolved reflectively by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x6cL ^ 0x11ef223a7a15709bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(EncodedStringTable3.D("", (byte)107, 68));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            long seed = keyMaterial = -666528942900888561L;
            long key = seed ^ 0x11ef223a7a15709bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            for (int i = 1; i-- > 0; ) {
                switch (i) {
                    case 2: {
                        encodedStrings[0] = EncodedStringTable2.B("", (byte)37, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                    case 0: {
                        encodedStrings[0] = EncodedStringTable11.E("", (byte)37, 69);
                        encodedStrings[1] = EncodedStringTable1.B("", (byte)37, 66);
                        encodedStrings[2] = EncodedStringTable4.F("", (byte)37, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStringsA.C("", (byte)37, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedStringsE.C("", (byte)37, 67);
                        encodedStrings[1] = EncodedStringsC.F("", (byte)37, 70);
                        encodedStrings[2] = EncodedStringsF.B("", (byte)37, 66);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw RedisPubSubClient.rethrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisPubSubClient.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.A("", (byte)56, 65), RedisPubSubClient.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(EncodedStringsA.B("", (byte)56, 66) + name + EncodedStringTable3.B("", (byte)56, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String linkDecrypt(int linkOne, long linkTwo) {
        CallSiteCache cache0 = CallSiteCache.cells.get(0);
        if (cache0 == null) {
            try {
                cache0 = CallSiteCache.keep(0, CallSiteCache.site(RedisPubSubClient.linkHandle(), MethodHandles.lookup(), "", RedisPubSubClient.stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                cache0 = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)cache0.get()).getTarget().invokeExact(linkOne, linkTwo);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteCache cache1 = CallSiteCache.cells.get(1);
        if (cache1 == null) {
            try {
                cache1 = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RedisPubSubClient.class, "", RedisPubSubClient.bootstrapType()), null);
            } catch (ReflectiveOperationException er) {
                cache1 = CallSiteCache.keep(1, null, CallSiteCache.failure(er));
            } catch (LinkageError linkageError) {
                cache1 = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cache1.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrcls = new Class[3];
        arrcls[0] = MethodHandles.Lookup.class;
        arrcls[1] = String.class;
        arrcls[2] = MethodType.class;
        return MethodType.methodType(Object.class, arrcls);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] arrcls = new Class[2];
        arrcls[0] = Integer.TYPE;
        arrcls[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrcls);
    }

    private static String subscribeMessage(int linkOne, long linkTwo) {
        CallSiteCache cache2 = CallSiteCache.cells.get(2);
        if (cache2 == null) {
            try {
                cache2 = CallSiteCache.keep(2, CallSiteCache.site(RedisPubSubClient.linkHandle(), MethodHandles.lookup(), "", RedisPubSubClient.stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                cache2 = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)cache2.get()).getTarget().invokeExact(linkOne, linkTwo);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String unsubscribeMessage(int linkOne, long linkTwo) {
        CallSiteCache cache3 = CallSiteCache.cells.get(3);
        if (cache3 == null) {
            try {
                cache3 = CallSiteCache.keep(3, CallSiteCache.site(RedisPubSubClient.linkHandle(), MethodHandles.lookup(), "", RedisPubSubClient.stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                cache3 = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)cache3.get()).getTarget().invokeExact(linkOne, linkTwo);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(4);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
