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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class RedisMessenger implements Closeable {

    final UnifiedJedis jedis;
    private final Platform<?> subscriptionFactory;
    private final Map<String, RedisChannelSubscriber> subscriptions = new HashMap<>();
    private static int timeoutMillis = 2_000;
    private static int delimiterIndex = 0;
    private static long delimiterKey = Long.reverse(-2080017034975989602L);
    private static int hostIndex;
    private static int minPartsWithPort;
    private static int portIndex;
    private static int defaultPort;
    private static int subscribeMessageIndex;
    private static long msgKeyA;
    private static long msgKeyB;
    private static int tlsEnabled;
    private static int errorMessageIndex;
    private static long msgKeyC;
    private static long msgKeyD;
    private static int closedMarker;
    private static int decryptedStringCount;
    private static int encryptedStringCount;
    private static long cipherSeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    private boolean closed;

    public void publish(String channel, String data) {
        jedis.publish(channel, data);
    }

    public void subscribe(String channel, Consumer<String> consumer) {
        if (closed) {
            throw new IllegalStateException(RedisMessenger.decryptLinked1(subscribeMessageIndex, msgKeyA ^ msgKeyB));
        }
        Map<String, RedisChannelSubscriber> map = subscriptions;
        synchronized (map) {
            RedisChannelSubscriber subscriber = new RedisChannelSubscriber(this, channel, consumer);
            this.subscriptions.put(channel, subscriber);
            this.subscriptionFactory.loadConfig(tlsEnabled != 0).attach(subscriber);
        }
    }

    public void unsubscribe(String channel) {
        if (closed) {
            throw new IllegalStateException(RedisMessenger.decryptLinked0(errorMessageIndex, msgKeyC ^ msgKeyD));
        }
        Map<String, RedisChannelSubscriber> map = subscriptions;
        synchronized (map) {
            RedisChannelSubscriber subscriber = this.subscriptions.remove(channel);
            if (subscriber != null) {
                subscriber.close();
            }
        }
    }

    public static RedisMessenger create(Platform<?> platform, String address, String username, String password, boolean ssl) {
        JedisPooled jedisPooled = new JedisPooled(RedisMessenger.parseHostAndPort(address), RedisMessenger.buildClientConfig(username, password, ssl));
        return new RedisMessenger(platform, jedisPooled);
    }

    public static RedisMessenger createCluster(Platform<?> platform, List<String> nodes, String username, String password, boolean ssl) {
        Set set = nodes.stream().map(node -> RedisMessenger.parseHostAndPort(node)).collect(Collectors.toSet());
        JedisCluster jedisCluster = new JedisCluster(set, RedisMessenger.buildClientConfig(username, password, ssl));
        return new RedisMessenger(platform, jedisCluster);
    }

    private static HostAndPort parseHostAndPort(String address) {
        String[] parts = address.split(RedisMessenger.decryptLinked2(delimiterIndex, delimiterKey));
        String host = parts[hostIndex];
        int port = parts.length > minPartsWithPort ? Integer.parseInt(parts[portIndex]) : defaultPort;
        return new HostAndPort(host, port);
    }

    private static JedisClientConfig buildClientConfig(String username, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder().user(username).password(password).ssl(ssl).timeoutMillis(timeoutMillis).build();
    }

    @Override
    public void close() {
        this.closed = closedMarker != 0;
        Map<String, RedisChannelSubscriber> map = this.subscriptions;
        synchronized (map) {
            this.subscriptions.values().forEach(RedisChannelSubscriber::close);
        }
        this.jedis.close();
    }

    @Generated
    private RedisMessenger(Platform<?> subscriptionFactory, UnifiedJedis jedis) {
        this.subscriptionFactory = subscriptionFactory;
        this.jedis = jedis;
    }

    static {
        RedisMessenger.hostIndex = 0;
        RedisMessenger.minPartsWithPort = 1;
        RedisMessenger.portIndex = 1;
        RedisMessenger.defaultPort = 6379;
        RedisMessenger.subscribeMessageIndex = 1;
        RedisMessenger.msgKeyA = Long.reverse(-62404401914007394L);
        RedisMessenger.msgKeyB = Long.reverse(2017612633061982208L);
        RedisMessenger.tlsEnabled = 1;
        RedisMessenger.errorMessageIndex = 2;
        RedisMessenger.msgKeyC = Long.reverse(-62404401914007394L);
        RedisMessenger.msgKeyD = Long.reverse(2017612633061982208L);
        RedisMessenger.closedMarker = 1;
        RedisMessenger.decryptedStringCount = 3;
        RedisMessenger.encryptedStringCount = 3;
        RedisMessenger.decryptedStrings = new String[RedisMessenger.decryptedStringCount];
        RedisMessenger.encryptedStrings = new String[RedisMessenger.encryptedStringCount];
        RedisMessenger.initEncryptedStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Class<RedisMessenger> clazz = RedisMessenger.class;
            String string = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodHandle methodHandle = lookup.findStatic(clazz, string, MethodType.fromMethodDescriptorString(DescriptorDecoder.E("", (byte)5, 69), clazz.getClassLoader()));
            methodHandle = methodHandle.asType(type);
            return new MutableCallSite(methodHandle);
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderF2.C("", (byte)5, 67) + name + CallSiteMessageDecoder.D("", (byte)5, 68) + type.toString(), exception);
        }
    }

    private static void initEncryptedStrings() {
        RedisMessenger.cipherSeed = 8722767654249710847L;
        long key = RedisMessenger.cipherSeed ^ 0xC385F3204E304087L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            SecretKey key2 = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, key2, new IvParameterSpec(new byte[8]));
            int switchVar = 1;
            int n = 0;
            while (n < switchVar) {
                switch (n) {
                    case 0: {
                        RedisMessenger.encryptedStrings[0] = StringDecoder06.A("", (byte)33, 65);
                        RedisMessenger.encryptedStrings[1] = StringDecoder07.D("", (byte)33, 68);
                        RedisMessenger.encryptedStrings[2] = MessageDecoder.F("", (byte)33, 70);
                        break;
                    }
                    case 1: {
                        RedisMessenger.encryptedStrings[0] = StringDecoderH.D("", (byte)33, 68);
                        RedisMessenger.encryptedStrings[1] = StringDecoderA.E("", (byte)33, 69);
                        RedisMessenger.encryptedStrings[2] = StringDecoder10.D("", (byte)33, 68);
                        break;
                    }
                    case 2: {
                        RedisMessenger.encryptedStrings[0] = CipherTextDecoder.A("", (byte)33, 65);
                        break;
                    }
                    case 4: {
                        RedisMessenger.encryptedStrings[0] = MessageDecoder.B("", (byte)33, 66);
                    }
                }
                ++n;
            }
        }
        catch (Throwable e) {
            throw RedisMessenger.rethrow(e);
        }
    }

    private static String decryptLinked0(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site((MethodHandle)RedisMessenger.bootstrapHandle(), MethodHandles.lookup(), "", RedisMessenger.decryptType()), null);
            }
            catch (LinkageError failure) {
                cache = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            String string = (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Decrypts and caches the string at the given index; looked up by its name from bootstrap.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long rk = key ^ 56L ^ 0xc385f3204e304087L;
        if (RedisMessenger.decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoder11.E("", (byte)77, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(rk >>> 56);
            int n = 1;
            while (n < 8) {
                keyBytes[n] = (byte)(rk << n * 8 >>> 56);
                ++n;
            }
            SecretKey key2 = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, key2, new IvParameterSpec(new byte[8]));
            RedisMessenger.decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(RedisMessenger.encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return RedisMessenger.decryptedStrings[i];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RedisMessenger.class, "", RedisMessenger.bootstrapType()), null);
            }
            catch (ReflectiveOperationException failure) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            }
            catch (LinkageError failure) {
                cache = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptLinked1(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(RedisMessenger.bootstrapHandle(), MethodHandles.lookup(), "", RedisMessenger.decryptType()), null);
            }
            catch (LinkageError failure) {
                cache = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            String string = (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptLinked2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(RedisMessenger.bootstrapHandle(), MethodHandles.lookup(), "", RedisMessenger.decryptType()), null);
            }
            catch (LinkageError failure) {
                cache = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            String string = (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error problem) {
                throw problem;
            }
            catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            }
            catch (Error problem) {
                throw problem;
            }
            catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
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

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}
