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

public class RedisBridge implements Closeable {

    private static long unsubscribeMessageKey, subscribeMessageSeed, subscribeMessageMask, separatorSeed, separatorMask, keySeed;
    private static int timeoutMillis = Integer.reverse(199229440);
    private static int separatorIndex, hostPartIndex, hostOnlyLength, portPartIndex, defaultPort, subscribeMessageIndex, unsubscribeMessageIndex, asyncFlag, closedFlag, decryptedCount, encryptedCount;
    private static String[] decryptedStrings, encryptedStrings;
    private final Map<String, RedisSubscriber> subscribers = new HashMap<>();
    private final DatabaseConfig<?> config;
    private boolean closed;
    final UnifiedJedis jedis;

    // Constants are kept in encoded form and decoded when the class loads.
    static {
        separatorIndex = Integer.reverse(0);
        separatorSeed = Long.reverse(1344398014477374542L);
        separatorMask = Long.reverse(-1585267068834414592L);
        hostPartIndex = Integer.reverse(0);
        hostOnlyLength = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
        portPartIndex = 268435456 >>> 188 | 268435456 << ~188 + 1;
        defaultPort = Integer.reverse(-686292992);
        subscribeMessageIndex = 16777216 >>> 56 | 16777216 << -56;
        subscribeMessageSeed = Long.reverse(1344398014477374542L);
        subscribeMessageMask = Long.reverse(-1585267068834414592L);
        asyncFlag = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;
        unsubscribeMessageIndex = Integer.reverse(1073741824);
        unsubscribeMessageKey = Long.reverse(-529099430508751794L);
        closedFlag = 2 >>> 1 | 2 << -1;
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    public void unsubscribe(String channel) {
        if (this.closed) {
            throw new IllegalStateException(decryptForUnsubscribe(unsubscribeMessageIndex, unsubscribeMessageKey));
        }
        synchronized (this.subscribers) {
            RedisSubscriber subscriber = this.subscribers.remove(channel);
            if (subscriber != null) {
                subscriber.close();
            }
        }
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = 8225918800571274568L;
            long key = keySeed ^ 0xE4CF1FF84C37A268L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0: {
                        encryptedStrings[0] = Cipher10.decode("", (byte)118, 65);
                        encryptedStrings[1] = Cipher20.decode("", (byte)118, 65);
                        encryptedStrings[2] = ByteStringDecoder.decode("", (byte)118, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher11.decode("", (byte)118, 68);
                        encryptedStrings[1] = StringDecoderB.decode("", (byte)118, 66);
                        encryptedStrings[2] = ProtocolStrings.decode("", (byte)118, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = Cipher17.decodeEntry("", (byte)118, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderK.decode("", (byte)118, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static JedisClientConfig createClientConfig(String user, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder().user(user).password(password).ssl(ssl).timeoutMillis(timeoutMillis).build();
    }

    public void subscribe(String channel, Consumer<String> consumer) {
        if (this.closed) {
            throw new IllegalStateException(decryptForSubscribe(subscribeMessageIndex, subscribeMessageSeed ^ subscribeMessageMask));
        }
        synchronized (this.subscribers) {
            RedisSubscriber subscriber = new RedisSubscriber(this, channel, consumer);
            this.subscribers.put(channel, subscriber);
            this.config.getLogger2().runTask(asyncFlag != 0, subscriber);
        }
    }

    public void publish(String channel, String message) {
        this.jedis.publish(channel, message);
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x57L ^ 0xE4CF1FF84C37A268L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(Cipher6.decode("", (byte)115, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            decryptedStrings[index] = decrypted;
        }
        return decryptedStrings[index];
    }

    @Generated
    private RedisBridge(DatabaseConfig<?> config, UnifiedJedis jedis) {
        this.config = config;
        this.jedis = jedis;
    }

    @Override
    public void close() {
        this.closed = closedFlag != 0;
        synchronized (this.subscribers) {
            this.subscribers.values().forEach(RedisSubscriber::close);
        }
        this.jedis.close();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite;
        try {
            MethodHandle target = lookup.findStatic(RedisBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher17.decode("", (byte)50, 65), RedisBridge.class.getClassLoader()));
            mutableCallSite = new MutableCallSite(target.asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(ProtocolTextDecoder.decode("", (byte)50, 65) + name + StringDecoderG.decode("", (byte)50, 68) + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    private static HostAndPort parseHostAndPort(String address) {
        String[] parts = address.split(decryptForSeparator(separatorIndex, separatorSeed ^ separatorMask));
        String host = parts[hostPartIndex];
        int port = parts.length > hostOnlyLength ? Integer.parseInt(parts[portPartIndex]) : defaultPort;
        return new HostAndPort(host, port);
    }

    public static RedisBridge createCluster(DatabaseConfig<?> config, List<String> nodes, String user, String password, boolean ssl) {
        Set<HostAndPort> set = nodes.stream().map(RedisBridge::parseHostAndPort).collect(Collectors.toSet());
        return new RedisBridge(config, new JedisCluster(set, RedisBridge.createClientConfig(user, password, ssl)));
    }

    public static RedisBridge createPooled(DatabaseConfig<?> config, String address, String user, String password, boolean ssl) {
        return new RedisBridge(config, new JedisPooled(parseHostAndPort(address), RedisBridge.createClientConfig(user, password, ssl)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptForUnsubscribe(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RedisBridge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptForSubscribe(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptForSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Lazily linked call sites; a failed link is cached and rethrown on each use.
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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                boolean matches = ((CallSite)made).getTarget().type().equals(arguments[2]);
                if (!matches) {
                    throw new WrongMethodTypeException();
                }
                return made;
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
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
