/*
 * Wraps a Redis client, either a cluster or a pooled single-node client, to publish messages and
 * manage channel subscriptions, each subscription being handed to the plugin context as a task.
 * The two static factories parse node strings into host and port, build one shared client config,
 * and pass the client to the private constructor. Subscriptions sit in a map, and every access to
 * it synchronizes on the map itself. Error texts and the host/port separator are produced at
 * runtime by a decryption routine reached through lazily linked method-handle call sites, with
 * each result cached per index.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a private constructor over the two final fields that have no initializer,
 * broker and jedis, in that order, so instances come only from createCluster and createPooled.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class RedisMessenger implements Closeable {

    /**
     * Keyed by channel; subscribing to a channel already present replaces the entry without
     * closing the earlier subscription here.
     */
    private final Map<String, RedisSubscription> subscriptions = new HashMap<>();
    /**
     * Applied through createConfig to both cluster and pooled clients.
     */
    private static final int timeoutMillis = 2000;

    private final PluginContext<?> broker;
    final UnifiedJedis jedis;
    /**
     * Set by close and checked by subscribe and unsubscribe; publish does not read it.
     */
    private boolean closed = false;

    private static JedisClientConfig createConfig(String username, String password, boolean ssl) {
        return DefaultJedisClientConfig.builder()
                .user(username)
                .password(password)
                .ssl(ssl)
                .timeoutMillis(timeoutMillis)
                .build();
    }

    public void subscribe(String channel, Consumer<String> callback) {
        if (closed) {
            // The message text comes from linkedString0 with index 1.
            throw new IllegalStateException(linkedString0(1, closedErrorSeed));
        }
        // The subscription is created, registered and submitted under the map lock, so a
        // concurrent unsubscribe or close for it waits until submission has finished.
        synchronized (subscriptions) {
            RedisSubscription subscription = new RedisSubscription(this, channel, callback);
            subscriptions.put(channel, subscription);

            broker.setDebug(true).runTask(subscription);
        }
    }

    /**
     * Unknown channels are ignored; a removed subscription is closed while the lock is still held.
     */
    public void unsubscribe(String channel) {
        if (closed) {
            throw new IllegalStateException(linkedString1(2, unsubscribeErrorSeed));
        }
        synchronized (subscriptions) {
            RedisSubscription subscription = subscriptions.remove(channel);
            if (subscription != null) {
                subscription.close();
            }
        }
    }

    @Override
    public void close() {
        // Setting the flag first makes later subscribe and unsubscribe calls throw. The map is not
        // cleared, so calling close twice closes each subscription and the client again.
        closed = true;
        synchronized (subscriptions) {
            subscriptions.values().forEach(RedisSubscription::close);
        }
        // The client is closed only after all subscriptions have been closed.
        jedis.close();
    }

    public void publish(String channel, String message) {
        jedis.publish(channel, message);
    }

    /**
     * Each node string goes through parseHostAndPort, so one malformed port makes the whole
     * factory call throw.
     */
    public static RedisMessenger createCluster(PluginContext<?> broker, List<String> nodes, String username, String password, boolean ssl) {
        Set<HostAndPort> hosts = nodes.stream().map(RedisMessenger::parseHostAndPort).collect(Collectors.toSet());
        UnifiedJedis jedis = new JedisCluster(hosts, createConfig(username, password, ssl));
        return new RedisMessenger(broker, jedis);
    }

    public static RedisMessenger createPooled(PluginContext<?> broker, String host, String username, String password, boolean ssl) {
        UnifiedJedis jedis = new JedisPooled(parseHostAndPort(host), createConfig(username, password, ssl));
        return new RedisMessenger(broker, jedis);
    }

    /**
     * Splits with a separator from linkedString2 (treated as a regex by split). Input with no
     * separator gets port 6379. A non-numeric second part throws NumberFormatException, and any
     * parts after the second are ignored.
     */
    private static HostAndPort parseHostAndPort(String s) {
        String[] parts = s.split(linkedString2(0, separatorSeedA ^ separatorSeedB));
        String host = parts[0];
        int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 6379;
        return new HostAndPort(host, port);
    }

    /**
     * These two reversed constants are XORed together to form the key seed for the separator
     * string.
     */
    private static final long separatorSeedA = Long.reverse(8091533658264243940L);
    private static final long separatorSeedB = Long.reverse(-2738188573441261568L);
    /**
     * This seed has the same value as unsubscribeErrorSeed; the two differ only in the index they
     * are passed with, 1 and 2.
     */
    private static final long closedErrorSeed = Long.reverse(-6175869961245487388L);
    private static final long unsubscribeErrorSeed = Long.reverse(-6175869961245487388L);
    private static long keySeed;
    /**
     * Filled lazily by a(), one slot per index 0 to 2.
     */
    private static final String[] decryptedStrings = new String[3];
    /**
     * Filled once during class initialization with the Base64 texts that a() decrypts.
     */
    private static final String[] encryptedStrings = new String[3];

    static {
        initEncryptedStrings();
    }

    /**
     * With count fixed at 1, the loop runs only case 0, which fills all three encrypted slots. The
     * key bytes are the long's bytes from most to least significant, e.g. 0x0102030405060708 gives
     * 01 through 08.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 2841964001660195342L;
            long key = keySeed ^ 0x1fb5ccafbe3f1c58L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            IvParameterSpec algParams = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), algParams);
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = FirstCipherText.decode("", (byte) 19, 69);
                        encryptedStrings[1] = SecondCipherText.decode("", (byte) 19, 65);
                        encryptedStrings[2] = ThirdCipherText.decode("", (byte) 19, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateFirstCipherText.decode("", (byte) 19, 65);
                        encryptedStrings[1] = AlternateSecondCipherText.decode("", (byte) 19, 69);
                        encryptedStrings[2] = AlternateThirdCipherText.decode("", (byte) 19, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = FallbackCipherText.decode("", (byte) 19, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = AlternateSecondCipherText.decode("", (byte) 19, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes unchanged from the static initializer, so class
            // initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without being declared. The
     * method never returns normally; its return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long keySeedPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed part is XORed with two constants. The result is then split into key
        // bytes the same way as in initEncryptedStrings.
        long key = keySeedPart ^ 0x5bL ^ 0x1fb5ccafbe3f1c58L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 0, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; ++i2) keyBytes[i2] = (byte) ((key << i2 * 8) >>> 56);
            IvParameterSpec algParams = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), algParams);
            // Base64-decodes the stored text, decrypts it with an all-zero eight-byte IV, and
            // reads the plain bytes as UTF-8.
            byte[] buffer = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedStrings[index] = new String(buffer, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Finds a static method of this class using a descriptor decoded from BootstrapDescriptorText.
     * It wraps that method in a MutableCallSite adapted to the requested type t, and any failure
     * is reported with the name n and the type t.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(RedisMessenger.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("", (byte) 17, 66), RedisMessenger.class.getClassLoader()))
                    .asType(t));
        } catch (Exception e) {
            throw new RuntimeException(
                    BootstrapErrorPrefixText.decode("", (byte) 17, 67)
                    + n + BootstrapErrorInfixText.decode("", (byte) 17, 70) + t.toString(), e);
        }
    }

    /**
     * Slot 0 caches either the linked CallSite or the LinkageError raised while linking, so a
     * failure is rethrown on every later call. invokeExact needs the exact (int, long) String
     * shape that desc() supplies.
     */
    private static String linkedString0(int index, long keySeedPart) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) try {
            linker = CallSiteLinker.linker(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc()), null);
        } catch (LinkageError e) {
            linker = CallSiteLinker.linker(0, null, e);
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, keySeedPart);
        } catch (Throwable duck) {
            throw CallSiteLinker.duck(duck);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. A ReflectiveOperationException is converted by failure
     * into the matching LinkageError and stored, just like a direct LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) try {
            linker = CallSiteLinker.linker(1, MethodHandles.lookup().findStatic(RedisMessenger.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linker = CallSiteLinker.linker(1, null, CallSiteLinker.failure(e));
        } catch (LinkageError e) {
            linker = CallSiteLinker.linker(1, null, e);
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches bootstrap's parameters: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The (int, long) to String shape shared by a() and the three linkedString methods.
     */
    private static MethodType desc() {
        Class<?>[] types = new Class<?>[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    // Caches linked call sites and handles, remembering linkage failures per slot.
    private static final class CallSiteLinker {
        /**
         * Slot 0 serves linkedString0, 1 the bootstrap handle, 2 linkedString1 and 3
         * linkedString2.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        private final Object o;
        private final LinkageError err;

        private CallSiteLinker(Object o, LinkageError err) {
            this.o = o;
            this.err = err;
        }

        /**
         * compareAndSet installs a value only into an empty slot, and the slot's current content
         * is returned, so when threads race every thread uses the first stored linker.
         */
        static CallSiteLinker linker(int id, Object o, LinkageError err) {
            cells.compareAndSet(id, null, new CallSiteLinker(o, err));
            return cells.get(id);
        }

        /**
         * Returns the cached object, or rethrows the stored linkage error instead.
         */
        Object get() {
            if (err != null)
                throw err;
            return o;
        }

        /**
         * args[2] is the expected MethodType. The result must be a CallSite whose target has
         * exactly that type. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error duck) {
                throw duck;
            } catch (Throwable duck) {
                throw new BootstrapMethodError(duck);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The bootstrap result goes through
         * an identity handle for the class in args[2], so a result of the wrong type fails with a
         * ClassCastException, which is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error duck) {
                throw duck;
            } catch (Throwable duck) {
                throw new BootstrapMethodError(duck);
            }
        }

        /**
         * Maps a reflective exception to its linkage counterpart, e.g. NoSuchMethodException
         * becomes NoSuchMethodError with the same message. Unmatched types become
         * IncompatibleClassChangeError, and an existing LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException duck(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same linking as linkedString0, but cached in slot 2.
     */
    private static String linkedString1(int index, long keySeedPart) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) try {
            linker = CallSiteLinker.linker(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc()), null);
        } catch (LinkageError e) {
            linker = CallSiteLinker.linker(2, null, e);
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, keySeedPart);
        } catch (Throwable duck) {
            throw CallSiteLinker.duck(duck);
        }
    }

    /**
     * Same linking as linkedString0, but cached in slot 3.
     */
    private static String linkedString2(int index, long keySeedPart) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) try {
            linker = CallSiteLinker.linker(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc()), null);
        } catch (LinkageError e) {
            linker = CallSiteLinker.linker(3, null, e);
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, keySeedPart);
        } catch (Throwable duck) {
            throw CallSiteLinker.duck(duck);
        }
    }
}
