/*
 * Listens on one Redis pub/sub channel on its own thread and passes each message on that channel
 * to a handler. run() blocks in subscribe, subscribes again whenever that call returns and retries
 * every five seconds after a failure. It stops once close() has set the shared closed flag and
 * unsubscribed, the thread is interrupted, or the connection reports itself closed. Log texts come
 * from helper methods that link one call site per text through a bootstrap method and cache it in
 * a Linkage cell. The static initializer sizes the string tables and fills the encrypted entries
 * that a(int, long) decrypts and caches when first asked.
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
 * Lombok generates a package-private constructor taking the final instance fields in declaration
 * order: connectionHolder, channel, messageHandler; closed starts false.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RedisChannelListener extends JedisPubSub implements Closeable, Runnable {

    /**
     * Set inside initStrings and XORed with a fixed constant there to form the 64-bit key whose
     * bytes feed the DES key spec.
     */
    private static long keySeed;
    // decrypted strings, filled lazily by a(int, long)
    private static String[] decryptedStrings;
    // Base64 encoded, encrypted strings
    private static String[] encryptedStrings;

    static {
        // Both tables hold seven entries, indices 0 to 6; they must exist before initStrings
        // writes into encryptedStrings.
        decryptedStrings = new String[7];
        encryptedStrings = new String[7];
        initStrings();
    }

    /**
     * Only its client field is read, both to subscribe and to judge whether the connection is
     * still open.
     */
    private final PubSubClient connectionHolder;
    private final String channel;
    /**
     * Receives every message body whose channel equals the configured one, on the thread running
     * run().
     */
    private final Consumer<String> messageHandler;
    /**
     * Set by close(); run() checks it in the loop condition and after a failed subscribe, so that
     * a close during a blocking subscribe ends the loop instead of starting a retry.
     */
    private boolean closed;

    // bootstrap that links a call site to the string decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class whose name is built from a byte array and whose
            // descriptor comes from a helper, adapts it with asType to the requested type, and
            // wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(RedisChannelListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings1.decrypt("",
                    (byte) 107, 66), RedisChannelListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original as cause.
            throw new RuntimeException(EncodedStrings2.unmask("",
                    (byte) 107, 70) + name + EncodedStrings3.decrypt("", (byte) 107, 66)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            keySeed = 7274496540922256505L;
            // The key is the seed XOR a constant; a(int, long) applies the same constant, plus
            // 0x41, to the key it is given.
            long key = keySeed ^ 0x26769107ee81714eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the key big-endian: shifting left by i*8 drops the higher bytes and >>>56
            // keeps the next one, so 0x0102030405060708L gives bytes 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count 1 the loop body runs once with index 0, whose case fills all seven
            // encrypted entries.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings4.decipher("",
                                (byte) 124, 67);
                        encryptedStrings[1] = EncodedStrings5.decipher("",
                                (byte) 124, 67);
                        encryptedStrings[2] = EncodedStrings6.unscramble("",
                                (byte) 124, 69);
                        encryptedStrings[3] = EncodedStrings1.decrypt("",
                                (byte) 124, 66);
                        encryptedStrings[4] = EncodedStrings7.decode("",
                                (byte) 124, 65);
                        encryptedStrings[5] = EncodedStrings8.decode("",
                                (byte) 124, 65);
                        encryptedStrings[6] = EncodedStrings6.unscramble("",
                                (byte) 124, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStrings3.decrypt("",
                                (byte) 124, 66);
                        encryptedStrings[1] = EncodedStrings5.unscramble("",
                                (byte) 124, 69);
                        encryptedStrings[2] = EncodedStrings20.unscramble("",
                                (byte) 124, 69);
                        encryptedStrings[3] = EncodedStrings9.decrypt("",
                                (byte) 124, 66);
                        encryptedStrings[4] = EncodedStrings2.unscramble("",
                                (byte) 124, 69);
                        encryptedStrings[5] = EncodedStrings10.unscramble("",
                                (byte) 124, 69);
                        encryptedStrings[6] = EncodedStrings5.decrypt("",
                                (byte) 124, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStrings11.decode("",
                                (byte) 124, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStrings12.unmask("",
                                (byte) 124, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Each pass first checks the flag, the interrupt status and the connection;
     * Thread.interrupted() also clears the interrupt flag it reads.
     */
    @Override
    public void run() {
        // The first subscribe is not logged; each later pass logs before subscribing again,
        // whether the previous subscribe returned normally or failed.
        boolean firstRun = true;
        while (!closed && !Thread.interrupted() && isConnectionOpen()) {
            try {
                if (firstRun) {
                    firstRun = false;
                } else {
                    ConsoleLogger.info(resubscribePrefix(0, Long.reverse(2033760644677512998L)) + channel
                            + resubscribeSuffix(1, Long.reverse(-7045496204101406938L) ^ Long.reverse(-9079256848778919936L)));
                }

                // subscribe (thread-blocking)
                connectionHolder.client.subscribe(this, channel);
            } catch (Exception e) {
                // A subscribe that throws after close() has begun is expected, so the loop ends
                // without logging.
                if (closed) {
                    break;
                }

                ConsoleLogger.error(subscribeErrorPrefix(2, Long.reverse(2033760644677512998L)) + channel
                        + subscribeErrorSuffix(3, Long.reverse(2033760644677512998L)), e);
                // Drops any half-made subscription before retrying; a failure here is ignored so
                // the retry still happens.
                try { unsubscribe(); } catch (Exception ignored) {}

                try {
                    // Five seconds between attempts keeps a broken connection from being retried
                    // in a tight loop.
                    Thread.sleep(5000L);
                } catch (InterruptedException ex) {
                    // Restoring the flag makes the next Thread.interrupted() check return true,
                    // which ends the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * The listener may see messages from other channels; only those on the configured channel
     * reach the handler.
     */
    @Override
    public void onMessage(String channel, String message) {
        if (!channel.equals(this.channel)) {
            return;
        }
        messageHandler.accept(message);
    }

    /**
     * Decides from the client's concrete type: a pooled client is open while its pool is not
     * closed, a cluster client while it still lists nodes.
     */
    private boolean isConnectionOpen() {
        UnifiedJedis client = connectionHolder.client;
        if (client instanceof JedisPooled) {
            return !((JedisPooled) client).getPool().isClosed();
        } else if (client instanceof JedisCluster) {
            return !((JedisCluster) client).getClusterNodes().isEmpty();
        } else {
            // Any other client type throws, and since the check sits in run()'s loop condition,
            // outside the try, the exception ends run().
            throw new RuntimeException(unsupportedClientMessage(4,
                    Long.reverse(-7045496204101406938L) ^ Long.reverse(-9079256848778919936L)) + client.getClass().getName());
        }
    }

    /**
     * Makes a subscribe blocked in run() return so the thread can see the closed flag and stop.
     */
    @Override
    public void close() {
        // The flag is set before unsubscribing, so the subscribe failure or return that follows is
        // treated as a shutdown.
        closed = true;
        try {
            unsubscribe();
        } catch (Exception e) {
            // An unsubscribe failure is only logged; close() never throws.
            ConsoleLogger.error(unsubscribeErrorPrefix(5, Long.reverse(-7045496204101406938L) ^ Long.reverse(-9079256848778919936L))
                    + channel + unsubscribeErrorSuffix(6, Long.reverse(2033760644677512998L)), e);
        }
    }

    /**
     * Returns the string at the given index, decrypting and caching it on first use; later calls
     * with the same index return the cached value without using the key.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the 0x41 and constant XOR on the caller's key to get the 64-bit value split into
        // DES key bytes.
        long desKey = key ^ 0x41L ^ 0x26769107ee81714eL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings20.decrypt("",
                        (byte) 60, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong
            // key surfaces as BadPaddingException or as garbled text.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Throws any Throwable without a checked-exception declaration; the RuntimeException return
     * type only lets callers write throw rethrow(...), and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call links a call site through the bootstrap handle and stores it or
     * the LinkageError, so every later call reuses it or fails the same way.
     */
    private static String resubscribePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // Linkage.site checks against stringSiteType before the site is cached.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of bootstrapType's shape once and keeps the handle, or the mapped
     * failure, in cell 1 for all helpers to share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RedisChannelListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as resubscribePrefix, cached in cell 2.
     */
    private static String resubscribeSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Same scheme, cached in cell 3.
     */
    private static String subscribeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Same scheme, cached in cell 4.
     */
    private static String subscribeErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Same scheme, cached in cell 5.
     */
    private static String unsupportedClientMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Same scheme, cached in cell 6.
     */
    private static String unsubscribeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Same scheme, cached in cell 7, the last of the eight cells.
     */
    private static String unsubscribeErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    // lazily linked call sites and handles, one cell each, failures are remembered
    private static final class Linkage {
        /**
         * Eight cells, indices 0 to 7, one per helper method; a null cell means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        /**
         * Exactly one of value and error is expected to be meaningful: get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, and the re-read returns it, so threads
            // racing to link one cell all end up with the same entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A remembered failure is rethrown on every call, so a cell that failed to link never
         * retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, in the order the bootstrap expects.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of any other type is rejected
                // here rather than failing later in invokeExact.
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
                // Requires a bootstrap taking a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle for the class in
                // arguments[2], so the value is checked against that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned as is; otherwise the most specific
         * error is chosen, falling back to IncompatibleClassChangeError.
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
            // The original cause is attached when present, else the exception itself, so a
            // NoSuchMethodException without cause becomes a NoSuchMethodError caused by it.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the helpers to pass on anything
         * thrown by a call-site target.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
