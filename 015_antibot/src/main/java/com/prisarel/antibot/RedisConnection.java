/*
 * Wraps one Jedis client, either a cluster or a pooled single node, for publish and subscribe, and
 * keeps one Subscription per channel in a map guarded by its own lock. Subscribing registers the
 * Subscription and hands it to the connection provider. Unsubscribing removes it and closes it.
 * close() sets the closed flag, closes every Subscription, then the client. A few literal strings
 * (two error messages and the address separator) come from a Base64 ciphertext table. That table
 * is filled in the static initializer, decrypted lazily by index, and reached through
 * method-handle call sites cached in Linkage slots.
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

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class RedisConnection implements Closeable {

    private final PluginBridge<?> connectionProvider;
    final UnifiedJedis client;
    /**
     * Keyed by channel. A second subscribe to the same channel replaces the entry, so unsubscribe
     * and close only reach the newest Subscription for that channel.
     */
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private boolean closed;

    public void publish(String channel, String message) {
        client.publish(channel, message);
    }

    public void subscribe(String channel, Consumer<String> messageConsumer) {
        // The message is entry 1 of the string table, read with the XOR of the two subscribe keys.
        if (closed) throw new IllegalStateException(linkString0(1, subscribeKeyA ^ subscribeKeyB));
        synchronized (subscriptions) {
            // The Subscription is created, stored and dispatched all under the map lock, so a
            // concurrent unsubscribe or close of the same channel waits until it is in the map.
            Subscription subscription = new Subscription(this, channel, messageConsumer);
            subscriptions.put(channel, subscription);
            connectionProvider.setActive(true).dispatch(subscription);
        }
    }

    public void unsubscribe(String channel) {
        if (closed) throw new IllegalStateException(linkString1(2, unsubscribeKey));
        synchronized (subscriptions) {
            // An unknown channel gives null from remove, and the call does nothing.
            Subscription subscription = subscriptions.remove(channel);
            if (subscription != null) {
                subscription.close();
            }
        }
    }

    @Override
    public void close() {
        // The flag is set before the lock is taken, so subscribe and unsubscribe start throwing at
        // once. The client is closed only after every Subscription has been closed.
        closed = true;
        synchronized (subscriptions) {
            subscriptions.values().forEach(Subscription::close);
        }
        client.close();
    }

    public static RedisConnection ofCluster(
            PluginBridge<?> connectionProvider,
            List<String> addresses,
            String user,
            String pass,
            boolean ssl
    ) {
        // Collecting into a Set merges duplicate host and port entries before the cluster client
        // is built.
        Set<HostAndPort> nodes = addresses.stream().map(RedisConnection::parseHostAndPort).collect(Collectors.toSet());
        return new RedisConnection(connectionProvider, new JedisCluster(nodes, buildClientConfig(user, pass, ssl)));
    }

    public static RedisConnection ofPooled(
            PluginBridge<?> connectionProvider,
            String address,
            String user,
            String pass,
            boolean ssl
    ) {
        HostAndPort node = parseHostAndPort(address);
        return new RedisConnection(connectionProvider, new JedisPooled(node, buildClientConfig(user, pass, ssl)));
    }

    private static HostAndPort parseHostAndPort(String address) {
        String[] parts = address.split(linkString2(0, delimiterKeyA ^ delimiterKeyB));
        // The host is the text before the first separator. If no separator is present, the port is
        // 6379, the usual Redis port, so "localhost" becomes localhost:6379. A non-numeric port
        // throws NumberFormatException, and parts after the second are ignored.
        return new HostAndPort(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 6379);
    }

    private static JedisClientConfig buildClientConfig(String user, String pass, boolean ssl) {
        // Both factories share this configuration, where user and password go in as given, along
        // with the SSL flag and a 2000 ms timeout.
        return DefaultJedisClientConfig.builder().user(user).password(pass).ssl(ssl).timeoutMillis(2000).build();
    }

    /**
     * decodedStrings caches each plaintext by index after its first decryption, and encodedStrings
     * holds the matching Base64 ciphertext.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long initKey;
    private static long delimiterKeyA;
    private static long delimiterKeyB;
    private static long subscribeKeyA;
    private static long subscribeKeyB;
    private static long unsubscribeKey;

    static {
        // Each key is stored bit-reversed and XORed in pairs where it is used. The delimiter pair
        // and the subscribe pair come from the same two constants, so both give the same combined
        // key.
        delimiterKeyA = Long.reverse(-5806720670888950632L);
        delimiterKeyB = Long.reverse(-5476377146882523136L);
        subscribeKeyA = Long.reverse(-5806720670888950632L);
        subscribeKeyB = Long.reverse(-5476377146882523136L);
        unsubscribeKey = Long.reverse(1975499485207266456L);
        // The arrays must exist before initStrings runs, because it writes into encodedStrings.
        decodedStrings = new String[3];
        encodedStrings = new String[3];
        initStrings();
    }

    // Resolved by name from the call-site bootstrap "c".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The caller's key is XORed with 45 and a fixed mask to get the 64-bit DES key material.
        // It is only used the first time an index is requested, and later calls return the cached
        // string whatever key is passed.
        long desKey = key ^ 45L ^ 0x892d371add94f58bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (4 + 65), (byte) (23 + 60),
                        (byte) (41 + 6), (byte) (33 + 34), (byte) (4 + 62), (byte) (63 + 4), (byte) (20 + 27),
                        (byte) (43 + 37), (byte) (10 + 65), (byte) (4 + 63), (byte) (79 + 4), 53, (byte) (19 + 61),
                        (byte) (16 + 81), (byte) (35 + 65), (byte) (88 + 12), (byte) (82 + 23), (byte) (83 + 27), 103},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (22 + 47), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringHelper.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u0798\u07b9\u0795\u07c3\u078f\u0798\u07c6\u07b6\u079b",
                        (byte) 16, 68));
            }

            // The key is split big-endian, one byte per shift. For example, 0x0102030405060708
            // gives the bytes 01 through 08, with desKey << 8 >>> 56 taking the second-highest
            // byte.
            byte[] keyBytes = new byte[]{(byte) (desKey >>> 56), (byte) (desKey << 8 >>> 56), (byte) (desKey << 16 >>> 56), (byte) (desKey << 24 >>> 56), (byte) (desKey << 32 >>> 56), (byte) (desKey << 40 >>> 56), (byte) (desKey << 48 >>> 56), (byte) (desKey << 56 >>> 56)};
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. The result is stored
            // so that each index is decrypted at most once.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * This throws any Throwable, including checked ones, unchanged without declaring it. The
     * return type lets callers write throw rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    private static void initStrings() {
        try {
            initKey = 1810726004206229237L;
            // initKey is XORed with the same mask used in a() to give the key for this
            // initialization.
            long key = initKey ^ 0x892d371add94f58bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (37 + 32),
                    (byte) (79 + 4), (byte) (22 + 25), (byte) (51 + 16), (byte) (43 + 23), 67, 47, (byte) (38 + 42),
                    (byte) (49 + 26), (byte) (40 + 27), (byte) (76 + 7), (byte) (19 + 34), (byte) (67 + 13),
                    (byte) (55 + 42), (byte) (97 + 3), (byte) (28 + 72), (byte) (13 + 92), (byte) (34 + 76),
                    (byte) (38 + 65)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (16 + 53),
                    (byte) (34 + 49)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only step 0, which fills all three encodedStrings slots
            // from the helper decoders.
            int count = 1;

            for (int step = 0; step < count; step = 1 + step) {
                switch (step) {
                    default:
                        break;
                    case 0:
                        encodedStrings[0] = StringDecoder19.decode("\u0108\u0125\u010c\u0102\u00fa\u011a\u0130\u00fc\u010f\u00fa\u0110\u0105",
                                (byte) 31, 66);
                        encodedStrings[1] = StringDecryptorB.decode("\u0445\u045b\u0487\u0446\u047c\u0483\u048c\u047c\u0450\u046d\u0464\u0475\u0463\u0496\u0473\u0489\u0470\u045a\u0499\u048a\u0470\u046e\u048c\u0473\u0497\u0464\u0457\u047e\u045d\u045e\u0476\u04a0\u0498\u0483\u0464\u046e\u0469\u04ac\u046b\u047c\u04aa\u04b3\u046c\u047a",
                                (byte) 31, 67);
                        encodedStrings[2] = DescriptorDecoder.decode("\u00f0\u0106\u0132\u00f1\u0127\u012e\u0137\u0127\u00fb\u0118\u010f\u0120\u010e\u0141\u011e\u0134\u011b\u0105\u0144\u0135\u011b\u0119\u0137\u011e\u0142\u010f\u0102\u0129\u0108\u0109\u0121\u014b\u0143\u012e\u010f\u0119\u0114\u0157\u0116\u0127\u0155\u015e\u0117\u0125",
                                (byte) 31, 65);
                        break;
                    case 1:
                        encodedStrings[0] = DigestStringHelper.decode("\u012c\u010c\u0122\u0127\u0104\u011b\u00fa\u00fa\u011e\u012d\u0118\u0105",
                                (byte) 31, 65);
                        encodedStrings[1] = DigestStringHelper.decipher("\u050e\u0524\u0550\u050f\u0545\u054c\u0555\u0545\u0519\u0536\u052d\u053e\u052c\u055f\u053c\u0552\u0539\u0523\u0562\u0553\u0539\u0537\u0555\u053c\u0560\u052d\u0520\u0547\u0526\u0527\u053f\u0569\u0543\u056c\u0546\u0537\u0549\u0545\u054c\u0533\u0546\u0548\u0567\u055d\u055e\u054b\u055f\u0575\u053f\u053b\u0556\u057d\u0568\u0587\u054e\u054f",
                                (byte) 31, 69);
                        encodedStrings[2] = DigestStringHelper.unscramble("\u050e\u0524\u0550\u050f\u0545\u054c\u0555\u0545\u0519\u0536\u052d\u053e\u052c\u055f\u053c\u0552\u0539\u0523\u0562\u0553\u0539\u0537\u0555\u053c\u0560\u052d\u0520\u0547\u0526\u0527\u053f\u0569\u052c\u0565\u052f\u056d\u0564\u0564\u053a\u053a\u0579\u057c\u0557\u0535\u0550\u0562\u057d\u055b\u055a\u0560\u055e\u0576\u0550\u0587\u054e\u054f",
                                (byte) 31, 70);
                        break;
                    case 2:
                        encodedStrings[0] = CipherStringHelper.decode("\u0448\u047c\u0464\u0482\u046d\u045e\u0486\u047b\u0492\u0487\u048f\u044c\u0468\u046e\u0463\u0477\u046e\u048b\u0459\u049b\u0490\u0498\u046e\u045a\u047a\u045e\u0496\u045e\u0459\u04a1\u045b\u0463",
                                (byte) 31, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ByteStringHelper.decode("\u0446\u0449\u0460\u0461\u0484\u045e\u045b\u0448\u0472\u044d\u0453\u0465\u048c\u0451\u048b\u0468\u0496\u0469\u0473\u0469\u048f\u0478\u0465\u0466",
                                (byte) 31, 67);
                }
            }
        } catch (Throwable failure) {
            // Any crypto or decoding failure leaves the static initializer unchanged, so loading
            // the class fails with ExceptionInInitializerError.
            throw rethrow(failure);
        }
    }

    // Call-site bootstrap, resolved by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // This bootstrap looks up a static method of this class by a name built from bytes. It
            // parses the method descriptor with this class's loader, adapts the handle with asType
            // to the requested call type, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(RedisConnection.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("\u0470\u0492\u0494\u0474\u0498\u04b7\u04af\u04c5\u04b1\u0480\u04be\u04b4\u04c2\u04bc\u0485\u04aa\u04cc\u04cb\u04c3\u04c9\u04c3\u0498",
                    (byte) 49, 68), RedisConnection.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup is reported as a RuntimeException whose message includes the
            // requested name and type, with the original exception as its cause.
            throw new RuntimeException(LinkFailureDecoder.decode("\u0144\u0151\u0150\u0113\u0153\u014f\u014a\u0153\u015e\u014d\u011a\u014d\u015b\u0162\u0158\u0152\u0160\u0166\u0122\u0494\u04b5\u0491\u04bf\u048b\u0494\u04c2\u04b2\u0497\u0137",
                    (byte) 49, 65) + name + ShortTextDecoder.decode("\u0527", (byte) 49, 69)
                    + type.toString(), e);
        }
    }

    private static final class Linkage {
        /**
         * There are four write-once slots. Slot 1 caches the bootstrap handle, and slots 0, 2 and
         * 3 cache the call sites for linkString0, linkString1 and linkString2. Each slot holds
         * either a value or the LinkageError that resolving it raised.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first of several racing threads store a result, and
            // every caller then reads that same stored Linkage.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every use, so a failed link fails the same way
            // each time and is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        @SuppressWarnings("unused")
        static Object site(MethodHandle boot, Object... args) {
            try {
                // The arguments are the lookup, the name and the MethodType. The result must be a
                // CallSite whose target type equals that MethodType, or linking fails.
                Object next = boot.invokeWithArguments(args);
                if (!(next instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) next).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return next;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the later instanceof checks
            // override the IncompatibleClassChangeError default, so NoSuchMethodException becomes
            // NoSuchMethodError and so on.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is the wrapped cause if there is one, else the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    private static String linkString0(
            int index, long key) {
        // Slot 0 is resolved on first use through the bootstrap handle, with a fixed name and the
        // (int, long) to String type. A linking failure is cached in the same slot.
        Linkage linked = (Linkage) Linkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType());
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the int and long arguments and the String cast to match
            // stringIntLongType exactly. Anything thrown by the target is passed on unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle to c is looked up once, and a ReflectiveOperationException is turned into the
        // matching LinkageError before it is cached.
        Linkage linked = (Linkage) Linkage.cells.get(1);
        if (linked == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(RedisConnection.class, "c", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String linkString1(int index, long key) {
        // This works the same way as linkString0 but caches in slot 2. unsubscribe uses it for its
        // closed-state message, entry 2.
        Linkage linked = (Linkage) Linkage.cells.get(2);
        if (linked == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType());
                linked = Linkage.keep(2, site, null);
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

    private static String linkString2(int index, long key) {
        // This works the same way as linkString0 but caches in slot 3. parseHostAndPort uses it
        // for the address separator, entry 0.
        Linkage linked = (Linkage) Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType());
                linked = Linkage.keep(3, site, null);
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
}
