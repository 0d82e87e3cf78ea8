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

    private final PluginWrapper<?> plugin;
    private static String[] decryptedStrings;
    final UnifiedJedis jedis;
    private static int hostIndex;
    private static int defaultPort;
    private static int closeFlag;
    private static int errorMaskA;
    private static long delimiterKey;
    private static int portIndex;
    private static long keyB;
    private boolean closed;
    private static int timeoutMillis = Integer.reverse(199229440);
    private static long decryptKey;
    private static int errorMaskB;
    private static String[] encryptedStrings;
    private static int tableSize;
    private static int closeMessageKey;
    private static long errorKey;
    private static long keyA;
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private static int delimiterIndex;
    private static int cacheSize;
    private static int portsThreshold;
    private static int subscribeFlag;

    public void unsubscribe(String channel) {
        if (closed) {
            throw new java.lang.IllegalStateException(decryptSiteA(closeMessageKey, keyA ^ keyB));
        } else {
            synchronized (subscriptions) {
                Subscription subscription = subscriptions.remove(channel);
                if (subscription != null) {
                    subscription.close();
                    return;
                }
                return;
            }
        }
    }

    private static HostAndPort parseHostAndPort(String address) {
        String[] split = address.split(decryptSiteB(delimiterIndex, delimiterKey));
        String host = split[hostIndex];
        int port = split.length > portsThreshold ? Integer.parseInt(split[portIndex]) : defaultPort;
        return new HostAndPort(host, port);
    }

    public void subscribe(String channel, Consumer<String> action) {
        if (closed) {
            throw new java.lang.IllegalStateException(decryptSiteC(errorMaskA & errorMaskB, errorKey));
        } else {
            synchronized (subscriptions) {
                Subscription subscription = new Subscription(this, channel, action);
                subscriptions.put(channel, subscription);
                plugin.getExecutor(subscribeFlag != 0).execute(subscription);
            }
        }
    }

    public void publish(String channel, String message) {
        jedis.publish(channel, message);
    }

    public static RedisMessenger create(PluginWrapper<?> plugin, String uri, String user, String password, boolean ssl) {
        return new RedisMessenger(plugin, new JedisPooled(parseHostAndPort(uri), buildClientConfig(user, password, ssl)));
    }

    @Generated
    private RedisMessenger(PluginWrapper<?> plugin, UnifiedJedis jedis) {
        this.plugin = plugin;
        this.jedis = jedis;
    }

    private static void initEncryptedStrings() {
        try {
            decryptKey = 211081172337370579L;
            long rawKey = decryptKey ^ 0x7328c57a99faf8a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (rawKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (rawKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            for (int i = 0, max = 1; i < max; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DecoderThree.decode("", (byte) 62, 70);
                        encryptedStrings[1] = DecoderTwo.decode("", (byte) 62, 67);
                        encryptedStrings[2] = DecoderOne.decode("", (byte) 62, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder7.decode("", (byte) 62, 68);
                        encryptedStrings[1] = DecoderFour.decode("", (byte) 62, 67);
                        encryptedStrings[2] = StringCipherGamma.decode("", (byte) 62, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = DecoderTwelve.decode("", (byte) 62, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderFive.decode("", (byte) 62, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void close() {
        closed = closeFlag != 0;
        synchronized (subscriptions) {
            subscriptions.values().forEach(Subscription::close);
        }
        jedis.close();
    }

    public static RedisMessenger createCluster(PluginWrapper<?> plugin, List<String> uriList, String user, String password, boolean ssl) {
        Set<HostAndPort> hosts = uriList.stream().map(RedisMessenger::parseHostAndPort).collect(Collectors.toSet());
        return new RedisMessenger(plugin, new JedisCluster(hosts, buildClientConfig(user, password, ssl)));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisMessenger.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64Decoder.decode("", (byte) 113, 69), RedisMessenger.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DecoderOne.decode("", (byte) 113, 69) + methodName + MessageDecoder6.decode("", (byte) 113, 69) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long rawKey = key ^ 0x5aL ^ 0x7328c57a99faf8a8L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderFour.decrypt("", (byte) 35, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (rawKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (rawKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static {
        delimiterIndex = Integer.reverse(0);
        delimiterKey = Long.reverse(-7952072795358775488L);
        hostIndex = 0 >>> 198 | 0 << ~198 + 1;
        portsThreshold = Integer.reverse(Integer.MIN_VALUE);
        portIndex = (65536 >>> 208 | 65536 << ~208 + 1) & ~0;
        defaultPort = Integer.reverse(-686292992);
        errorMaskA = Integer.reverse(Integer.MIN_VALUE);
        errorMaskB = Integer.reverse(-1);
        errorKey = Long.reverse(-7952072795358775488L);
        subscribeFlag = Integer.reverse(Integer.MIN_VALUE);
        closeMessageKey = 33554432 >>> 152 | 33554432 << -152;
        keyA = Long.reverse(-3772732341158955200L);
        keyB = Long.reverse(6485183463413514240L);
        closeFlag = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = 805306368 >>> 28 | 805306368 << ~28 + 1;
        tableSize = 12 >>> 130 | 12 << -130;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        initEncryptedStrings();
    }

    private static JedisClientConfig buildClientConfig(String user, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder().user(user).password(password).ssl(ssl).timeoutMillis(timeoutMillis).build();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSiteA(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                link = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(RedisMessenger.class, "", bootstrapType());
                link = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteB(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                link = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSiteC(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                link = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object site, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(site, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object arg = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(arg);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
