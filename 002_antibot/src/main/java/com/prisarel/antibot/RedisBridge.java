/*
 * Wraps a Jedis client, either one pooled node or a cluster, so a plugin can publish messages and
 * manage channel subscriptions. The factories parse "host[:port]" addresses and build the client
 * config, then call the private constructor that stores the broker and client. subscribe registers
 * a RedisSubscriber per channel and hands it to the broker to run, while unsubscribe and close
 * close subscribers under the map's lock, and close also closes the client. Texts such as the
 * address delimiter and error messages are produced at run time: decoder helpers link cached
 * method-handle call sites to method a, which decrypts each string by index once and caches it.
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
 * Lombok generates a private constructor taking broker and jedis, the final fields without
 * initializers, in declaration order, so instances come only from the two factories.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class RedisBridge implements Closeable {

    // decrypted strings, filled lazily by a(int, long)
    private static String[] decoded;
    // Base64 ciphertexts of the strings above
    private static String[] encrypted;

    /**
     * Guarded by synchronizing on the map itself; put replaces the entry for a repeated channel,
     * so only the latest subscriber for a channel is reachable by unsubscribe and close.
     */
    private final Map<String, RedisSubscriber> subscriptions = new HashMap<>();

    private final PluginFacade<?> broker;
    /**
     * Holds a JedisPooled or a JedisCluster, both used through the UnifiedJedis API; it is closed
     * by close after the subscribers.
     */
    final UnifiedJedis jedis;

    /**
     * Set by close and checked by subscribe and unsubscribe; publish does not check it.
     */
    private boolean closed = false;

    public static RedisBridge createSingle(PluginFacade<?> broker, String host, String user, String password, boolean ssl) {
        HostAndPort hostAndPort = parseHostAndPort(host);
        return new RedisBridge(broker, new JedisPooled(hostAndPort, buildConfig(user, password, ssl)));
    }

    public static RedisBridge createCluster(PluginFacade<?> broker, List<String> hosts, String user, String password, boolean ssl) {
        // Collecting into a Set collapses duplicate addresses into one entry before the cluster
        // client is built.
        Set<HostAndPort> hostAndPorts = hosts.stream().map(RedisBridge::parseHostAndPort).collect(Collectors.toSet());
        return new RedisBridge(broker, new JedisCluster(hostAndPorts, buildConfig(user, password, ssl)));
    }

    private static JedisClientConfig buildConfig(String user, String password, boolean ssl) {
        // The timeout is 2000 ms; user, password and ssl are passed through unchanged.
        return DefaultJedisClientConfig.builder().user(user).password(password).ssl(ssl).timeoutMillis(2000).build();
    }

    public void unsubscribe(String channel) {
        if (closed) {
            // The message is decoded string index 2, with its key rebuilt by XOR of the two static
            // key fields.
            throw new IllegalStateException(decodedUnsubscribeError(2, unsubscribeKey ^ unsubscribeKeyMask));
        }
        synchronized (subscriptions) {
            // Removing a channel with no entry is a no-op; closing inside the lock keeps a
            // concurrent subscribe from interleaving with the removal.
            RedisSubscriber subscriber = subscriptions.remove(channel);
            if (subscriber != null) {
                subscriber.close();
            }
        }
    }

    public void publish(String channel, String message) {
        // Goes straight to the client with no lock and no closed check.
        jedis.publish(channel, message);
    }

    public void subscribe(String channel, Consumer<String> onSub) {
        if (closed) {
            throw new IllegalStateException(decodedSubscribeError(1, subscribeKey ^ subscribeKeyMask));
        }
        synchronized (subscriptions) {
            RedisSubscriber subscriber = new RedisSubscriber(this, channel, onSub);
            subscriptions.put(channel, subscriber);
            // The broker runs the subscriber with its debug flag set to true, and this happens
            // while the map's lock is held.
            broker.withDebug(true).run(subscriber);
        }
    }

    @Override
    public void close() {
        // Set before taking the lock, so later subscribe or unsubscribe calls throw; the map is
        // not cleared, only each subscriber closed.
        closed = true;
        synchronized (subscriptions) {
            subscriptions.values().forEach(RedisSubscriber::close);
        }
        jedis.close();
    }

    private static HostAndPort parseHostAndPort(String address) {
        // String.split takes its argument as a regular expression; the delimiter is decoded string
        // index 0.
        String[] delimiter = address.split(decodedDelimiter(0, delimiterKey));
        String host = delimiter[0];
        // With no second part the port defaults to 6379, parts after the second are ignored, and a
        // non-numeric port throws NumberFormatException.
        int port = delimiter.length > 1 ? Integer.parseInt(delimiter[1]) : 6379;
        return new HostAndPort(host, port);
    }

    private static long keySeed;
    private static long delimiterKey;
    private static long subscribeKey;
    private static long subscribeKeyMask;
    private static long unsubscribeKey;
    private static long unsubscribeKeyMask;

    static {
        // Long.reverse reverses the bit order; the subscribe and unsubscribe pairs get identical
        // values, so both error decoders pass the same key and differ only in index.
        delimiterKey = Long.reverse(-2951256640038140903L);
        subscribeKey = Long.reverse(-9148209727299943399L);
        subscribeKeyMask = Long.reverse(6196953087261802496L);
        unsubscribeKey = Long.reverse(-9148209727299943399L);
        unsubscribeKeyMask = Long.reverse(6196953087261802496L);
        // Three slots, indexes 0 to 2, matching the indexes the decoder helpers pass.
        decoded = new String[3];
        encrypted = new String[3];
        try {
            keySeed = -7484488250927558527L;
            long key = keySeed ^ 0xf38cc2c0689af05bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            // DES key bytes taken from the long, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 moves byte i to the top and >>>56 brings it down; for i = 1
                // the second-highest byte of key becomes keyBytes[1].
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // 2 = Cipher.DECRYPT_MODE
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            // The loop body runs once, with i at 0, so case 0 fills all three ciphertext slots.
            while (i < 1) switch (i++) {
                case 0: {
                    encrypted[0] = StringDecoderB.decode("",
                            (byte) 62, 65);
                    encrypted[1] = ByteStringDecoder.decrypt("",
                            (byte) 62, 67);
                    encrypted[2] = StringDecoderG2.decrypt("",
                            (byte) 62, 67);
                    break; }
                case 1: {
                    encrypted[0] = StringDecoderA3.decrypt("",
                            (byte) 62, 67);
                    encrypted[1] = CommandTextDecoder.decipher("",
                            (byte) 62, 68);
                    encrypted[2] = CommandTextDecoder.unscramble("",
                            (byte) 62, 69);
                    break; }
                case 2: {
                    encrypted[0] = StringDecoderA.decipher("",
                            (byte) 62, 68);
                    break; }
                case 4: {
                    encrypted[0] = ConfigTextDecoder.deobfuscate("",
                            (byte) 62, 70);
                    break; }
                default: break;
            }
        }
        catch (Throwable t) {
            // rethrow lets a checked exception leave the initializer unwrapped; the JVM then
            // reports any non-Error throwable as ExceptionInInitializerError.
            throw rethrow(t); }
    }

    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key used is the caller's key XORed with two fixed constants.
        long secret = key ^ 0x6aL ^ 0xf38cc2c0689af05bL;
        // Only the first call per index decrypts; later calls return the cached text whatever key
        // they pass.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory becomes a RuntimeException with a
                // decoded message.
                throw new RuntimeException(HostTextDecoder.deobfuscate("", (byte) 92, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secret >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secret << i * 8 >>> 56);
            }

            // Decrypts with a zero IV: Base64 text is decoded, deciphered, then read as UTF-8; a
            // wrong key surfaces as the declared BadPaddingException.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    // bootstrap for the string call sites; binds them to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static target method and adapts it with asType to the call-site type; any
        // failure is wrapped with the requested name and type in its message.
        try {
            return new MutableCallSite(lookup.findStatic(RedisBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(HostTextDecoder.deobfuscate("",
                    (byte) 29, 70), RedisBridge.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessageDecoder.decipher("",
                    (byte) 29, 68) + name + StringDecoderB.decrypt("", (byte) 29, 67) + type.toString(),
                    e);
        }
    }

    private static String decodedDelimiter(int index, long key) {
        // Slot 0 holds this helper's call site; the first call links it and later calls reuse it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so Linkage.get rethrows the same error on every
                // later call.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which Linkage.site already
            // checked against decoderType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, including checked ones.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle of the bootstrap method shared by all three decoder helpers.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RedisBridge.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflective exception into the matching LinkageError so it can be
                // cached like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class,
                String.class
                , MethodType.class});
    }

    /**
     * The unchecked cast lets the compiler infer T as RuntimeException, so a checked throwable
     * escapes undeclared; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType decoderType() {
        // Matches a's parameters (int, long) returning String, and becomes arguments[2] in
        // Linkage.site.
        return MethodType.methodType(String.class, new Class[]{ int.class, long.class });
    }

    private static String decodedUnsubscribeError(int index, long key) {
        // Same pattern as decodedDelimiter, using slot 2 for the unsubscribe error text.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodedSubscribeError(int index, long key) {
        // Same pattern again, using slot 3 for the subscribe error text.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // caches each linked call site (or its linkage failure) once per slot
    private static final class Linkage {
        /**
         * Slot 0 is the delimiter site, 1 the bootstrap handle, 2 the unsubscribe site and 3 the
         * subscribe site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, and the slot is re-read, so racing
            // threads all use the first stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown each time instead of returning a value.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type; the result must be a CallSite whose
                // target type equals the requested type, arguments[2].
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
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first, then passes the result
                // through an identity handle for the class in arguments[2], whose invoke converts
                // it to that type.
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
            // An existing LinkageError cause is returned as is; otherwise IllegalAccessException
            // maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
            // NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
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
            // The cause becomes the exception's own cause when it has one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast technique as rethrow, used by the decoder helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
