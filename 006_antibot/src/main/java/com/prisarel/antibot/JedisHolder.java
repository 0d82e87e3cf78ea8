/*
 * Holds one Redis connection, either a pooled single node or a cluster, and keeps a map of
 * per-channel RedisSubscriber objects on top of it. The factory methods split address strings into
 * HostAndPort values, build a shared client config and pass the connection to the private Lombok
 * constructor. publish writes straight to the connection. subscribe and unsubscribe add or remove
 * subscribers under a lock on the map, and subscribe also starts each one on the plugin's
 * executor. close marks the holder closed, closes every subscriber and then the connection, while
 * error messages and the address separator come from helpers that link call sites once, cache them
 * in Linkage cells and decrypt strings loaded at class initialization.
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
 * Wraps a {@link UnifiedJedis} connection and manages its {@link RedisSubscriber}s.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class JedisHolder implements Closeable {

    /**
     * Keyed by channel and guarded by synchronizing on the map itself. A second subscribe on the
     * same channel replaces the entry, so a later unsubscribe or close reaches only the newest
     * subscriber.
     */
    private final Map<String, RedisSubscriber> subscribers = new HashMap<>();
    /**
     * Lombok builds the private constructor from the final fields in declaration order,
     * PluginHolder then decodedCache. That matches the argument order in create and createCluster;
     * subscribers is left out because it is already initialized.
     */
    private final PluginAccess<?> PluginHolder;
    /**
     * Once close sets this, subscribe and unsubscribe throw IllegalStateException. Nothing resets
     * it.
     */
    private boolean closed;
    final UnifiedJedis decodedCache;

    /**
     * Single-node connection: the address is split into host and port and wrapped in a JedisPooled
     * using the shared config.
     */
    public static JedisHolder create(PluginAccess<?> plugin, String hostAndPort, String user, String password, boolean ssl) {
        return new JedisHolder(plugin, new JedisPooled(toHostAndPort(hostAndPort), buildConfig(user, password, ssl)));
    }

    public static JedisHolder createCluster(PluginAccess<?> plugin, List<String> hostAndPortList, String user, String password, boolean ssl) {
        // Collecting into a Set merges repeated addresses whose HostAndPort values compare equal.
        Set<HostAndPort> nodes = hostAndPortList.stream().map(JedisHolder::toHostAndPort).collect(Collectors.toSet());
        return new JedisHolder(plugin, new JedisCluster(nodes, buildConfig(user, password, ssl)));
    }

    private static JedisClientConfig buildConfig(String user, String password, boolean ssl) {
        // User, password and SSL flag pass through as given, and the timeout comes from
        // timeoutMillis, 2000 ms.
        return DefaultJedisClientConfig.builder()
                .user(user)
                .password(password)
                .ssl(ssl)
                .timeoutMillis(timeoutMillis)
                .build();
    }

    private static HostAndPort toHostAndPort(String hostAndPort) {
        // String.split treats the separator as a regular expression. The index is 0 & -1 = 0, so
        // the separator is the string in table slot 0.
        String[] split = hostAndPort.split(hostPortSeparator(separatorIndexBase & separatorIndexMask, separatorKey));
        String host = split[hostIndex];
        // Parts beyond the second are ignored. For example, an address without the separator gives
        // one part, 1 > 1 is false, and the port defaults to 6379. A non-numeric port makes
        // Integer.parseInt throw NumberFormatException.
        int port = split.length > minPartsForPort ? Integer.parseInt(split[portIndex]) : defaultPort;
        return new HostAndPort(host, port);
    }

    public void publish(String channel, String message) {
        // Skips both the closed check and the subscriber lock and sends directly on the
        // connection.
        decodedCache.publish(channel, message);
    }

    public void subscribe(String channel, Consumer<String> messageConsumer) {
        if (closed) {
            // Only when the holder is closed is the message fetched, using slot 1 and the two keys
            // XORed together.
            throw new IllegalStateException(subscribeClosedMessage(subscribeClosedIndex, subscribeClosedKey ^ subscribeClosedMask));
        }
        synchronized (subscribers) {
            // Creating, registering and scheduling all happen under the lock, so close, which
            // iterates under the same lock, either sees this subscriber or has already finished.
            RedisSubscriber subscriber = new RedisSubscriber(this, channel, messageConsumer);
            subscribers.put(channel, subscriber);
            // subscribeFlag is 1, so the flag handed to the executor is true.
            PluginHolder.getExecutor().execute(subscribeFlag != 0, subscriber);
        }
    }

    public void unsubscribe(String channel) {
        if (closed) {
            throw new IllegalStateException(unsubscribeClosedMessage(unsubscribeClosedIndex, unsubscribeClosedKey ^ unsubscribeClosedMask));
        }
        synchronized (subscribers) {
            // Removing first means an unknown channel is a no-op rather than an error.
            RedisSubscriber subscriber = subscribers.remove(channel);
            if (subscriber != null) {
                subscriber.close();
            }
        }
    }

    @Override
    public void close() {
        // closedFlag is 1, so this sets closed to true before anything is torn down. Subscribers
        // are closed under the lock but stay in the map, and the connection is closed last.
        closed = closedFlag != 0;
        synchronized (subscribers) {
            subscribers.values().forEach(RedisSubscriber::close);
        }
        decodedCache.close();
    }

    /**
     * Constants for the helpers below: each index selects a slot in the string tables, and each
     * key goes to the decryptor.
     */
    private static int timeoutMillis = 2000;
    private static int separatorIndexBase = 0;
    private static int separatorIndexMask = -1;
    private static long separatorKey = Long.reverse(4136094980298343648L);
    private static int hostIndex = 0;
    private static int minPartsForPort = 1;
    private static int portIndex = 1;
    private static int defaultPort = 6379;
    private static int subscribeClosedIndex = 1;
    private static long subscribeClosedKey = Long.reverse(3127288663767352544L);
    private static long subscribeClosedMask = Long.reverse(1297036692682702848L);
    private static int subscribeFlag = 1;
    private static int unsubscribeClosedIndex = 2;
    private static long unsubscribeClosedKey = Long.reverse(3127288663767352544L);
    private static long unsubscribeClosedMask = Long.reverse(1297036692682702848L);
    private static int closedFlag = 1;
    private static int decodedCount = 3;
    private static int encryptedCount = 3;
    private static long seed;
    /**
     * offsetBase caches plaintext per slot and is filled lazily by a. hitResult holds Base64
     * ciphertext per slot and is filled once by loadEncryptedStrings. Both have three slots, so
     * valid indexes are 0 to 2.
     */
    private static String[] offsetBase = new String[decodedCount];
    private static String[] hitResult = new String[encryptedCount];

    // Looked up by name from the bootstrap method c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with two constants to get the 64-bit key material. A null slot
        // means it has not been decrypted yet. Threads racing here each decrypt and store the same
        // plaintext.
        long mixedKey = key ^ 0x48L ^ 0x63edf6392c1690dL;
        if (offsetBase[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failing to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(MessageDecoder.decode("", (byte) 45, 67));
            }

            byte[] keyBytes = new byte[8];
            // Splits the long into 8 bytes, high byte first. Byte 0 is bits 56–63. For position 1,
            // shifting left by 8 and then unsigned right by 56 yields bits 48–55, and so on down
            // to bits 0–7 at position 7.
            keyBytes[0] = (byte) ((int) (mixedKey >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (mixedKey << position * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The stored text is Base64-decoded before doFinal, and
            // the result is read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            offsetBase[index] = new String(cipher.doFinal(Base64.getDecoder().decode(hitResult[index])), StandardCharsets.UTF_8);
        }

        return offsetBase[index];
    }

    static {
        // Static initializers run in textual order, so this block runs after the table fields
        // above exist. An exception thrown here surfaces as ExceptionInInitializerError, leaving
        // the class unusable.
        loadEncryptedStrings();
    }

    // Bootstrap for the string call sites; resolved by name through bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the call-site type and wrapped in a
            // MutableCallSite. Any lookup failure is rethrown with the name and type in its
            // message.
            return new MutableCallSite(lookup.findStatic(JedisHolder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 118, 68),
                            JedisHolder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextDecoder.decode("", (byte) 118, 65) + name
                    + LiteralDecoder.decode("", (byte) 118, 68) + type.toString(), e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            seed = 513884926143784660L;
            // Expands the key the way a does: XOR with the same constant, then bytes high-first
            // into a DESKeySpec.
            long key = seed ^ 0x63edf6392c1690dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, only the case 0 branch runs, and it fills all three hitResult
            // slots.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        hitResult[0] = StringDecoder.unmask("", (byte) 58, 66);
                        hitResult[1] = EntryDecoder.decode("", (byte) 58, 68);
                        hitResult[2] = ValueDecoder.decode("", (byte) 58, 68);
                        break;
                    case 1:
                        hitResult[0] = TokenDecoder.decode("", (byte) 58, 70);
                        hitResult[1] = FieldDecoder.decode("", (byte) 58, 67);
                        hitResult[2] = NameDecoder.decode("", (byte) 58, 65);
                        break;
                    case 2:
                        hitResult[0] = LabelDecoder.decode("", (byte) 58, 67);
                        break;
                    case 4:
                        hitResult[0] = PhraseDecoder.decode("", (byte) 58, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not. sneakyThrow's erased generic cast
            // bypasses the throws clause, and its RuntimeException return type only lets callers
            // write throw.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String subscribeClosedMessage(int index, long key) {
        // Cell 0 caches this helper's call site. The first caller links it through the bootstrap
        // handle, and a LinkageError is cached as well, so later calls rethrow it from get().
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which Linkage.site already
            // verified. Linkage.pass rethrows anything from the target unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap MethodHandle shared by all three helpers. Reflective failures
        // are turned into the matching LinkageError and cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(JedisHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of c: Lookup, name and MethodType, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        // Matches the signature of a, (int, long) to String. Linkage.site rejects a call site
        // whose target type differs.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String unsubscribeClosedMessage(int index, long key) {
        // Same pattern as subscribeClosedMessage, but stored in cell 2.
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

    private static String hostPortSeparator(int index, long key) {
        // Same pattern again, stored in cell 3.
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

    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 hold call sites and 1 holds the bootstrap handle. Each Linkage
         * carries either a value or a LinkageError.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so racing threads all read back
            // the same Linkage even if each built its own.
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
                // The arguments are lookup, name and type in that order, so arguments[2] is the
                // expected MethodType.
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
                // Requires a bootstrap whose first parameter is a Lookup. The result goes through
                // identity for the class in arguments[2], which casts it to that type.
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
            // A LinkageError cause is returned directly. Otherwise, for example, a
            // NoSuchMethodException becomes a NoSuchMethodError caused by its own cause, or by the
            // exception itself when it has none, and unmatched types fall back to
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
