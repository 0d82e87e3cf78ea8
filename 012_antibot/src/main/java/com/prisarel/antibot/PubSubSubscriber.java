/*
 * Keeps one Redis pub/sub subscription open on a single channel and passes each message from that
 * channel to a consumer. run() calls the client's blocking subscribe over and over, waiting five
 * seconds after each failure. It stops when close() sets the closed flag, when the thread is
 * interrupted, or when isConnectionOpen() reports the pooled client's pool closed or a cluster
 * with no nodes. Log and error texts come from a table of encrypted strings that a(int, long)
 * decrypts and caches per index. That method is reached through call sites that are linked lazily
 * and cached in the nested Linkage array.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.JedisPubSub;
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a package-private constructor taking the three final fields in declaration
 * order (connectionHolder, channel, listener); closed is not final, so it is left out and starts
 * false.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class PubSubSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * Set inside initStrings and used there to derive the decryption key bytes.
     */
    private static long stringKeySeed;
    /**
     * Cache of plaintexts, filled lazily by a(int, long); a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initStrings; slot i is decrypted into decodedStrings[i].
     */
    private static String[] encodedStrings;

    /**
     * Key arguments handed to the string call sites together with an index; each suffix key is
     * XORed with its matching mask before being passed.
     */
    private static long subscribeLogPrefixKey;
    private static long subscribeLogSuffixKey;
    private static long subscribeLogSuffixMask;
    private static long subscribeErrorPrefixKey;
    private static long subscribeErrorSuffixKey;
    private static long subscribeErrorSuffixMask;
    private static long unsupportedClientKey;
    private static long unsubscribeErrorPrefixKey;
    private static long unsubscribeErrorSuffixKey;
    private static long unsubscribeErrorSuffixMask;

    static {
        // Long.reverse reverses the bit order, so each field holds the bit-reversed form of its
        // literal; fields given the same literal end up equal.
        subscribeLogPrefixKey = Long.reverse(6103454621274339284L);
        subscribeLogSuffixKey = Long.reverse(-5858105989021698092L);
        subscribeLogSuffixMask = Long.reverse(-432345564227567616L);
        subscribeErrorPrefixKey = Long.reverse(6103454621274339284L);
        subscribeErrorSuffixKey = Long.reverse(-5858105989021698092L);
        subscribeErrorSuffixMask = Long.reverse(-432345564227567616L);
        unsupportedClientKey = Long.reverse(6103454621274339284L);
        unsubscribeErrorPrefixKey = Long.reverse(6103454621274339284L);
        unsubscribeErrorSuffixKey = Long.reverse(-5858105989021698092L);
        unsubscribeErrorSuffixMask = Long.reverse(-432345564227567616L);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings;
        // seven slots cover indices 0 to 6 used by run, close and isConnectionOpen.
        decodedStrings = new String[7];
        encodedStrings = new String[7];
        initStrings();
    }

    /**
     * Its jedis field is read on every pass of run's loop and by isConnectionOpen, so the client
     * can be swapped through the holder.
     */
    private final ConnectionHolder connectionHolder;
    /**
     * Subscribed in run and compared against incoming channel names in onMessage.
     */
    private final String channel;
    private final Consumer<String> listener;
    /**
     * Written by close() and read by run() and its catch block to tell a deliberate shutdown from
     * a failure.
     */
    private boolean closed;

    // fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void initStrings() {
        try {
            stringKeySeed = 3165929244556250485L;
            // The key comes from XORing the seed with a fixed mask; the same mask is folded in
            // again in a(int, long).
            long key = stringKeySeed ^ 0xc081833844c521c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight bytes, e.g. key 0x0102030405060708 gives
            // byte 0 = 0x01 and, for i = 1, (key << 8) >>> 56 = 0x02.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    // Each of the seven slots is filled by a helper call that takes a string, a
                    // byte and an int.
                    case 0:
                        encodedStrings[0] = StringVault.reveal("",
                                (byte) 13, 69);
                        encodedStrings[1] = TextVault.restore("",
                                (byte) 13, 70);
                        encodedStrings[2] = ConstantPool.unscramble("",
                                (byte) 13, 68);
                        encodedStrings[3] = LiteralStore.decode("",
                                (byte) 13, 65);
                        encodedStrings[4] = MessageStore.unscramble("",
                                (byte) 13, 68);
                        encodedStrings[5] = NameStore.decrypt("",
                                (byte) 13, 66);
                        encodedStrings[6] = NameStore.decrypt("",
                                (byte) 13, 66);
                        break;
                    case 1:
                        encodedStrings[0] = LabelStore.decrypt("",
                                (byte) 13, 66);
                        encodedStrings[1] = ConstantPool.decrypt("",
                                (byte) 13, 66);
                        encodedStrings[2] = PhraseStore.decrypt("",
                                (byte) 13, 66);
                        encodedStrings[3] = WordStore.reveal("",
                                (byte) 13, 69);
                        encodedStrings[4] = TokenStore.reveal("",
                                (byte) 13, 69);
                        encodedStrings[5] = CipherText.restore("",
                                (byte) 13, 70);
                        encodedStrings[6] = ConstantPool.unmask("",
                                (byte) 13, 67);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedText.reveal("",
                                (byte) 13, 69);
                        break;
                    case 4:
                        encodedStrings[0] = PhraseStore.reveal("",
                                (byte) 13, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is thrown as-is; since this runs from the static
            // initializer, the class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    @Override
    public void run() {
        boolean run = true;
        // Thread.interrupted() clears the interrupt flag when it reads it, and an exception from
        // isConnectionOpen() here is not caught by the try below, so it ends run().
        while (!closed && !Thread.interrupted() && isConnectionOpen()) {
            try {
                // only attempts after the first one are logged
                if (run) {
                    run = false;
                } else {
                    PluginLogger.info(subscribeLogPrefix(0, subscribeLogPrefixKey) + channel
                            + subscribeLogSuffix(1, subscribeLogSuffixKey ^ subscribeLogSuffixMask), new Object[0]);
                }
                // subscribe blocks this thread and delivers messages to onMessage until the
                // subscription ends; after a normal return the loop condition decides whether to
                // subscribe again.
                connectionHolder.jedis.subscribe(this, channel);
            } catch (Exception ex) {
                // When close() ended the subscription, the resulting exception is expected, so the
                // method returns without logging or waiting.
                if (closed) {
                    return;
                }
                PluginLogger.error(subscribeErrorPrefix(2, subscribeErrorPrefixKey) + channel
                        + subscribeErrorSuffix(3, subscribeErrorSuffixKey ^ subscribeErrorSuffixMask), ex, new Object[0]);
                try {
                    // Best-effort unsubscribe before retrying; its own failure is ignored so the
                    // wait and the next attempt still happen.
                    unsubscribe();
                } catch (Exception ignored) {}
                try {
                    // Fixed five-second pause between subscribe attempts.
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so the loop condition sees it and the loop ends
                    // instead of retrying.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // bootstrap that links every string call site to the static method a
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the requested call-site type, so
            // Linkage.site's exact type check passes.
            return new MutableCallSite(lookup.findStatic(PubSubSubscriber.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unmask("",
                    (byte) 122, 67), PubSubSubscriber.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message carries the requested
            // name and type.
            throw new RuntimeException(ErrorText.reveal("",
                    (byte) 122, 69) + name
                    + ErrorDetailText.unmask("", (byte) 122, 67) + type.toString(),
                    e);
        }
    }

    @Override
    public void close() {
        // Set before unsubscribing so that run(), woken by the unsubscribe, sees closed and
        // returns instead of logging and retrying.
        closed = true;
        try {
            // A failure here is logged with the channel name and never thrown to the caller.
            unsubscribe();
        } catch (Exception ex) {
            PluginLogger.error(unsubscribeErrorPrefix(5, unsubscribeErrorPrefixKey) + channel
                    + unsubscribeErrorSuffix(6, unsubscribeErrorSuffixKey ^ unsubscribeErrorSuffixMask), ex, new Object[0]);
        }
    }

    @Override
    public void onMessage(String channel, String message) {
        // The parameter shadows the field; messages from any other channel are dropped.
        if (!channel.equals(this.channel)) {
            return;
        }
        listener.accept(message);
    }

    /**
     * A pooled client counts as open while its pool is not closed, and a cluster client while it
     * knows at least one node; any other client type makes this method throw.
     */
    private boolean isConnectionOpen() {
        UnifiedJedis jedis = connectionHolder.jedis;
        if (jedis instanceof JedisPooled) {
            return !((JedisPooled)jedis).getPool().isClosed();
        }
        if (jedis instanceof JedisCluster) {
            return ((JedisCluster)jedis).getClusterNodes().size() > 0;
        }
        throw new RuntimeException(unsupportedClientMessage(4, unsupportedClientKey) + jedis.getClass().getName());
    }

    // decrypts and caches the string at the given index of the table
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's key with 0x5f and the same mask initStrings used to get the DES key
        // for this index.
        long derivedKey = key ^ 0x5fL ^ 0xc081833844c521c3L;
        // Each index is decrypted at most once per stored result; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.unmask("",
                        (byte) 65, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split of the 64-bit key into eight DES key bytes as in initStrings.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8
            // before caching it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The cast to T is erased, so the original throwable, even a checked one, leaves unwrapped;
     * the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site through the bootstrap and caches it, or caches
     * the LinkageError, which every later call then rethrows. invokeExact needs the exact (int,
     * long)String type that siteType supplies and Linkage.site checks.
     */
    private static String subscribeLogPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every string call site; a reflective failure is
     * turned into a LinkageError so it can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PubSubSubscriber.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches a(int, long), the target each call site is linked to.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2. For example, run passes index 1 and subscribeLogSuffixKey ^
     * subscribeLogSuffixMask, which the site forwards to a, returning decodedStrings[1].
     */
    private static String subscribeLogSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Uses cell 3 and forwards index 2 from run's error path.
     */
    private static String subscribeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Uses cell 4 and forwards index 3 from run's error path.
     */
    private static String subscribeErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5 and forwards index 5 from close().
     */
    private static String unsubscribeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6 and forwards index 6 from close().
     */
    private static String unsubscribeErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 7 and forwards index 4 from isConnectionOpen(); the cell number and the string
     * index differ.
     */
    private static String unsupportedClientMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // caches each linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * Eight cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 hold one call
         * site each.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet against null lets the first writer win; a thread that loses the race
            // reads back the winner's entry, so every thread shares one result per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is thrown again on every use rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType; the result must be a CallSite whose target has
         * exactly that type, Errors pass through, and any other failure is wrapped in
         * BootstrapMethodError.
         */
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

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle for the class in arguments[2], which checks the value
         * against that class.
         */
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

        /**
         * Maps a reflective exception to the matching LinkageError subtype: a cause that is
         * already a LinkageError is returned as-is, IllegalAccess, NoSuchMethod and NoSuchField
         * map to their Error forms, and anything else becomes IncompatibleClassChangeError. The
         * new error's cause is set to the original's cause, or to the original exception itself
         * when it has none.
         */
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

        /**
         * Same erased-cast throw as rethrow, so whatever the call-site target threw reaches the
         * caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
