/*
 * Connects to Redis through Jedis, either as one pooled endpoint or as a cluster, and lets callers
 * publish to channels and keep one subscriber per channel, with each new subscriber handed to the
 * plugin delegate for registration. Both factory methods parse "host" plus optional port strings
 * and share one client configuration builder. Runtime strings are read by index from a table
 * filled in the static initializer and decrypted lazily by a, while the resolve methods link a
 * MutableCallSite once and cache that link, or its LinkageError, in a shared atomic array. After
 * close, subscribe and unsubscribe are refused.
 */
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class RedisMessenger implements Closeable {

    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    private static int hostPart;
    private static int portMinParts;
    private static int portPart;
    private static int defaultPort;
    private static int subscribeClosedIndex;
    private static long subscribeClosedKey;
    private static int activeFlag;
    private static int unsubscribeClosedIndex;
    private static long unsubscribeClosedKey;
    private static long unsubscribeClosedMask;
    private static int closedFlag;
    private static int decryptedSize;
    private static int encryptedSize;
    private static String[] decrypted;
    private static String[] encrypted;
    private static long stringSeed;
    // tempo limite em ms (2000)
    private static int timeoutMillis = Integer.reverse(199229440);

    /**
     * Delegate whose setActive result receives each new subscriber for registration.
     */
    private final PluginDelegate<?> plugin;
    /**
     * Channel name to its live subscriber; every read or write happens inside synchronized on this
     * map, so subscribe, unsubscribe and close never interleave their changes.
     */
    private final Map<String, RedisChannelSubscriber> subscribers = new HashMap<>();
    private boolean closed;
    /**
     * Client shared by publish and close; it is either a JedisPooled or a JedisCluster, depending
     * on the factory used.
     */
    final UnifiedJedis jedis;

    static {

        // iniciar variaveis
        separatorIndex = (0 >>> 42 | 0 << -42) & ~0;
        separatorKey = Long.reverse(-4645569736773467796L);
        separatorMask = Long.reverse(5188146770730811392L);
        hostPart = 0 >>> 46 | 0 << -46;
        portMinParts = Integer.reverse(Integer.MIN_VALUE);
        portPart = Integer.reverse(Integer.MIN_VALUE);
        // porta padrao (6379)
        defaultPort = -352321512 >>> 152 | -352321512 << -152;
        subscribeClosedIndex = (268435456 >>> 28 | 268435456 << ~28 + 1) & ~0;
        subscribeClosedKey = Long.reverse(-610344470649503380L);
        activeFlag = Integer.reverse(Integer.MIN_VALUE);
        unsubscribeClosedIndex = (256 >>> 167 | 256 << -167) & ~0;
        unsubscribeClosedKey = Long.reverse(-4645569736773467796L);
        unsubscribeClosedMask = Long.reverse(5188146770730811392L);
        closedFlag = Integer.reverse(Integer.MIN_VALUE);
        decryptedSize = (49152 >>> 46 | 49152 << -46) & ~0;
        encryptedSize = Integer.reverse(-1073741824);

        // criar array de descriptografados
        // para evitar a descriptografia ser executada mais de uma vez
        decrypted = new String[decryptedSize];
        // Both tables must exist before initStrings runs, because it writes into encrypted and a
        // later caches into decrypted; static initializers run in source order, so timeoutMillis
        // is already set here.
        encrypted = new String[encryptedSize];

        // iniciar strings
        initStrings();

    }

    /**
     * Builds an 8-byte key from the XOR of two fixed longs and initialises a decrypt cipher with
     * an all-zero IV, then fills the encrypted table; any failure is rethrown unchecked, which
     * aborts class initialisation with ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            stringSeed = 3927150076601426429L;
            long seed = stringSeed ^ 0x6af081c95452cdccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first: a seed of 0x0102030405060708 yields
            // bytes 01, 02, up to 08.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes and the unsigned shift by 56 keeps
                // only byte i.
                keyBytes[i] = (byte) (int) (seed << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            int max = 1;
            for (int id = 0; id < max; id++) {
                switch (id) {
                    case 0: {
                        encrypted[0] = EntryDecoder.decode("", (byte) 40, 68);
                        encrypted[1] = ValueDecoder.decode("", (byte) 40, 66);
                        encrypted[2] = RecordDecoder.decode("", (byte) 40, 68);
                        break;
                    }
                    case 1: {
                        encrypted[0] = DescriptorDecoder.decodeValue("", (byte) 40, 70);
                        encrypted[1] = TokenDecoder.decode("", (byte) 40, 65);
                        encrypted[2] = FieldDecoder.decode("", (byte) 40, 68);
                        break;
                    }
                    case 2: {
                        encrypted[0] = TextDecoder.decode("", (byte) 40, 65);
                        break;
                    }
                    case 4: {
                        encrypted[0] = TextDecoder.decodeValue("", (byte) 40, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable hx) {
            throw rethrow(hx);
        }
    }

    /**
     * Returns the string at index i, decrypting it on first use and caching it in decrypted so
     * later calls skip the cipher; the key is the seed argument XORed with two fixed constants, so
     * a different seed gives a different key.
     */
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x12L ^ 0x6af081c95452cdccL;
        if (decrypted[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers only see the declared crypto exceptions from key
                // setup and decryption.
                throw new RuntimeException(ByteStringDecoder.decode("", (byte) 33, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (int) (key << (i2 * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey keyy = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyy, ivSpec);
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8.
            decrypted[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[i])), StandardCharsets.UTF_8);
        }
        return decrypted[i];
    }

    // liga as chamadas dinamicas ao metodo estatico "a"
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the caller asked for, so the
            // returned site's target type matches the type that site checks; any lookup failure is
            // wrapped with the requested name and type in the message.
            return new MutableCallSite(lookup.findStatic(RedisMessenger.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 65, 69),
                            RedisMessenger.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(MessageDecoder.decode("", (byte) 65, 70) + name
                    + MessagePartDecoder.decode("", (byte) 65, 68) + type.toString(), exception);
        }
    }

    /**
     * Builds a single-endpoint pooled client from one address string, using the same username,
     * password, SSL and timeout settings as the cluster factory.
     */
    public static RedisMessenger createPooled(PluginDelegate<?> instance, String address, String username,
                                              String password, boolean ssl) {
        UnifiedJedis jedis = new JedisPooled(parseHostAndPort(address), buildClientConfig(username, password, ssl));
        return new RedisMessenger(instance, jedis);
    }

    private static JedisClientConfig buildClientConfig(String username, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder().user(username).password(password).ssl(ssl).timeoutMillis(timeoutMillis)
                .build();
    }

    public static RedisMessenger createCluster(PluginDelegate<?> plugin, List<String> nodes, String username,
                                               String password, boolean ssl) {
        // Collecting into a Set drops duplicate nodes before the cluster client is built.
        Set<HostAndPort> hostAndPortSet = nodes.stream().map(RedisMessenger::parseHostAndPort)
                .collect(Collectors.toSet());
        UnifiedJedis jedisCluster = new JedisCluster(hostAndPortSet, buildClientConfig(username, password, ssl));
        return new RedisMessenger(plugin, jedisCluster);
    }

    /**
     * Splits the address on a separator resolved at runtime and takes the host from one part; a
     * port is parsed only when more than portMinParts pieces exist, otherwise defaultPort is used,
     * and a non-numeric port throws NumberFormatException.
     */
    private static HostAndPort parseHostAndPort(String hostPort) {
        String[] parts = hostPort.split(resolveSeparator(separatorIndex, separatorKey ^ separatorMask));
        String host = parts[hostPart];
        int port = parts.length > portMinParts ? Integer.parseInt(parts[portPart]) : defaultPort;
        return new HostAndPort(host, port);
    }

    public void publish(String channel, String message) {
        this.jedis.publish(channel, message);
    }

    /**
     * Refuses new subscriptions once closed; otherwise creates the subscriber, stores it under its
     * channel and registers it with the plugin, all under the map lock.
     */
    public void subscribe(String channel, Consumer<String> callback) {
        if (this.closed) {
            throw new IllegalStateException(resolveSubscribeMessage(subscribeClosedIndex, subscribeClosedKey));
        } else {
            synchronized (this.subscribers) {
                RedisChannelSubscriber subscriber = new RedisChannelSubscriber(this, channel, callback);
                this.subscribers.put(channel, subscriber);
                // activeFlag is turned into a boolean by comparing it with zero before it is
                // passed to setActive.
                this.plugin.setActive(activeFlag != 0).register(subscriber);
            }
        }
    }

    /**
     * Removes and closes the channel's subscriber; a channel that was never subscribed leaves the
     * map unchanged and does nothing.
     */
    public void unsubscribe(String channel) {
        if (this.closed) {
            throw new IllegalStateException(resolveClosedMessage(unsubscribeClosedIndex,
                    unsubscribeClosedKey ^ unsubscribeClosedMask));
        } else {
            synchronized (this.subscribers) {
                RedisChannelSubscriber subscriber = this.subscribers.remove(channel);
                if (subscriber != null) {
                    subscriber.close();
                }
            }
        }
    }

    @Override
    public void close() {
        // closed takes the truth value of closedFlag; subscribe and unsubscribe check this field
        // before touching the map.
        this.closed = closedFlag != 0;
        synchronized (this.subscribers) {
            // Subscribers are closed under the lock before the client itself, and the map is left
            // as it is.
            this.subscribers.values().forEach(RedisChannelSubscriber::close);
        }
        this.jedis.close();
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and then reuses it; a LinkageError raised while linking is cached,
     * so every later call throws that same error.
     */
    private static String resolveClosedMessage(int i, long seed) {

        // resolver mensagem
        CallSiteLinkage callSite = callSite(0);
        if (callSite == null) {
            try {
                callSite = callSite(0,
                        CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "",
                                MethodType.methodType(String.class, int.class, long.class)),
                        null);
            } catch (LinkageError error) {
                callSite = callSite(0, null, error);
            }
        }

        // executar metodo
        try {
            // The target must match (int, long)String exactly, because invokeExact fails on any
            // type mismatch.
            MethodHandle invoker = ((CallSite) callSite.get()).getTarget();
            return (String) invoker.invokeExact(i, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking and caching as resolveClosedMessage, but in cell 2.
     */
    private static String resolveSubscribeMessage(int i, long seed) {

        // resolver mensagem
        CallSiteLinkage callSite = callSite(2);
        if (callSite == null) {
            try {
                callSite = callSite(2,
                        CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "",
                                MethodType.methodType(String.class, int.class, long.class)),
                        null);
            } catch (LinkageError error) {
                callSite = callSite(2, null, error);
            }
        }

        // executar metodo
        try {
            MethodHandle invoker = ((CallSite) callSite.get()).getTarget();
            return (String) invoker.invokeExact(i, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking and caching as resolveClosedMessage, but in cell 3.
     */
    private static String resolveSeparator(int i, long seed) {

        // resolver mensagem
        CallSiteLinkage callSite = callSite(3);
        if (callSite == null) {
            try {
                callSite = callSite(3,
                        CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "",
                                MethodType.methodType(String.class, int.class, long.class)),
                        null);
            } catch (LinkageError error) {
                callSite = callSite(3, null, error);
            }
        }

        // executar metodo
        try {
            MethodHandle invoker = ((CallSite) callSite.get()).getTarget();
            return (String) invoker.invokeExact(i, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 0, 2 and 3 hold the call sites for the three resolve methods, and cell 1 holds the
     * bootstrap handle; a null result means that cell is not linked yet.
     */
    private static CallSiteLinkage callSite(int cell) {
        return CallSiteLinkage.cells.get(cell);
    }

    private static CallSiteLinkage callSite(int cell, Object value, LinkageError error) {
        // compareAndSet keeps whichever linkage was stored first, so when threads race, all of
        // them read back and use the same stored value.
        CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
        return CallSiteLinkage.cells.get(cell);
    }

    /**
     * Looks up the call-site factory handle once and caches it in cell 1; a reflective failure is
     * converted to the matching LinkageError and cached too, so get rethrows it on every call.
     */
    private static MethodHandle bootstrap() {
        CallSiteLinkage callSite = callSite(1);
        if (callSite == null) {
            try {
                callSite = callSite(
                        1,
                        MethodHandles.lookup().findStatic(RedisMessenger.class, "",
                                MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class,
                                        MethodType.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                callSite = callSite(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSite = callSite(1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Either returns the cached value or rethrows the cached linkage error, so a failed link
         * keeps failing in the same way.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks the error
         * (IllegalAccessError, NoSuchMethodError, NoSuchFieldError, else
         * IncompatibleClassChangeError), with a later match overriding an earlier one.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(error.getMessage());
                }

                // The cause is the original cause when one exists, else the reflective exception
                // itself, so the stack trace points to the real failure.
                failure.initCause(error.getCause() == null ? error : error.getCause());
                return failure;
            }
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Calls the factory with lookup, name and type, then requires a CallSite whose target type
         * equals the requested type in args[2]; Errors pass through unchanged, and any other
         * Throwable becomes a BootstrapMethodError.
         */
        private static Object site(MethodHandle factory, Object... args) {
            try {
                Object created = factory.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return created;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle accessor, Object... args) {
            try {
                // The accessor must take at least two parameters and a Lookup first, or a
                // BootstrapMethodError is thrown.
                if (accessor.type().parameterCount() < 2 || accessor.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passing the accessor result through identity for the class in args[2] checks
                    // that it is an instance of that class before it is returned.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(accessor.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }
}
