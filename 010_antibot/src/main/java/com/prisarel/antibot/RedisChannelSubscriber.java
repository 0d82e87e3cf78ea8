/*
 * Subscribes one object to a single Redis pub/sub channel and hands each message on that channel
 * to a string consumer. run() is meant for its own thread: it keeps re-subscribing while the
 * subscriber is open, the thread is not interrupted and the client still looks connected. close()
 * flags the subscriber closed and unsubscribes, which ends that loop. The log and error texts come
 * from an encrypted table filled in the static initializer; small helpers link method-handle call
 * sites that decrypt an entry on first use and cache it.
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class RedisChannelSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * Supplies the client checked by isConnectionAlive() and used by run() to subscribe; its jedis
     * field is re-read on every pass, not captured once.
     */
    private final RedisMessenger connection;
    private final String channel;
    private final Consumer<String> messageHandler;
    /**
     * Set only by close(); run() checks it both in its loop condition and in its catch block.
     */
    private boolean closed;
    /**
     * Cache of decrypted texts, indexed like encryptedStrings; a slot that is still null has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initStrings(); a(int, long) decrypts a slot into decodedStrings
     * on first use.
     */
    private static String[] encryptedStrings;

    // Table indices and keys used to look up the encrypted log and error texts.
    private static int resubscribeIndex;
    private static long resubscribeKey;
    private static long resubscribeKeyMask;
    private static int resubscribeSuffixIndex;
    private static int resubscribeSuffixMask;
    private static long resubscribeSuffixKey;
    private static int resubscribeArgCount;
    private static int channelCount;
    private static int channelSlot;
    private static int subscribeFailedIndex;
    private static long subscribeFailedKey;
    private static long subscribeFailedKeyMask;
    private static int subscribeFailedSuffixIndex;
    private static long subscribeFailedSuffixKey;
    private static long subscribeFailedSuffixKeyMask;
    private static int subscribeFailedArgCount;
    private static long retryDelay;
    private static int unsupportedClientIndex;
    private static int unsupportedClientMask;
    private static long unsupportedClientKey;
    private static int unsubscribeFailedIndex;
    private static long unsubscribeFailedKey;
    private static long unsubscribeFailedKeyMask;
    private static int unsubscribeFailedSuffixIndex;
    private static int unsubscribeFailedSuffixMask;
    private static long unsubscribeFailedSuffixKey;
    private static int unsubscribeFailedArgCount;
    private static int decodedCacheSize;
    private static int encryptedTableSize;

    static {
        resubscribeIndex = (0 >>> 231 | 0 << -231) & ~0;
        resubscribeKey = Long.reverse(-3500643372616013464L);
        resubscribeKeyMask = Long.reverse(2017612633061982208L);
        resubscribeSuffixIndex = 16 >>> 196 | 16 << ~196 + 1;
        resubscribeSuffixMask = Integer.reverse(-1);
        resubscribeSuffixKey = Long.reverse(-3212412996464301720L);
        resubscribeArgCount = (0 >>> 221 | 0 << ~221 + 1) & ~0;
        channelCount = (4194304 >>> 150 | 4194304 << ~150 + 1) & ~0;
        channelSlot = Integer.reverse(0);
        subscribeFailedIndex = (16777216 >>> 151 | 16777216 << ~151 + 1) & ~0;
        subscribeFailedKey = Long.reverse(-3500643372616013464L);
        subscribeFailedKeyMask = Long.reverse(2017612633061982208L);
        subscribeFailedSuffixIndex = Integer.reverse(-1073741824);
        subscribeFailedSuffixKey = Long.reverse(-3500643372616013464L);
        subscribeFailedSuffixKeyMask = Long.reverse(2017612633061982208L);
        subscribeFailedArgCount = 0 >>> 192 | 0 << ~192 + 1;
        retryDelay = Long.reverse(1281274093986906112L);
        unsupportedClientIndex = Integer.reverse(536870912);
        unsupportedClientMask = -1 >>> 243 | -1 << -243;
        unsupportedClientKey = Long.reverse(-3212412996464301720L);
        unsubscribeFailedIndex = Integer.reverse(-1610612736);
        unsubscribeFailedKey = Long.reverse(-3500643372616013464L);
        unsubscribeFailedKeyMask = Long.reverse(2017612633061982208L);
        unsubscribeFailedSuffixIndex = (6291456 >>> 180 | 6291456 << ~180 + 1) & ~0;
        unsubscribeFailedSuffixMask = Integer.reverse(-1);
        unsubscribeFailedSuffixKey = Long.reverse(-3212412996464301720L);
        unsubscribeFailedArgCount = (0 >>> 69 | 0 << ~69 + 1) & ~0;
        decodedCacheSize = -2147483645 >>> 255 | -2147483645 << ~255 + 1;
        encryptedTableSize = Integer.reverse(-536870912);
        // Both arrays must exist before initStrings() runs, because it writes straight into
        // encryptedStrings.
        decodedStrings = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initStrings();
    }

    // Decrypts and caches one table entry; the call-site bootstrap finds this method by its name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is folded with two constants into the 64-bit key value; the key bytes
        // below come only from this value.
        long key = seed ^ 56L ^ 0xc54c256db535ce68L;
        // Only the first lookup of an index decrypts; later calls return the cached text whatever
        // seed they pass, so a wrong seed after a right one goes unnoticed.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DebugTextDecoder.decode("", (byte) 10, 68));
            }

            // Splits the key big-endian: byte i is bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708 yields bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }

            // Decrypts with a DES key spec built from those eight bytes and an all-zero IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Builds the same key schedule as a(int, long) from a fixed seed, then loads the Base64
     * ciphertexts into encryptedStrings.
     */
    private static void initStrings() {
        try {
            long keySeed = 1627391121957902067L;
            long key = keySeed ^ 0xc54c256db535ce68L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;

            // Each pass number selects one case of the switch; the number of passes set above
            // decides which cases run.
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = BootstrapErrorPrefix.decode("", (byte) 59, 67);
                        encryptedStrings[1] = EntryStringDecoder.decode("", (byte) 59, 65);
                        encryptedStrings[2] = TableStringDecoder.decode("", (byte) 59, 66);
                        encryptedStrings[3] = BootstrapErrorSuffix.decode("", (byte) 59, 66);
                        encryptedStrings[4] = KeyStringDecoder.decode("", (byte) 59, 69);
                        encryptedStrings[5] = ReflectionNames.decode("", (byte) 59, 70);
                        encryptedStrings[6] = ErrorMessageDecoder.decode("", (byte) 59, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = PayloadStringDecoder.decode("", (byte) 59, 66);
                        encryptedStrings[1] = StringDecoder.decode("", (byte) 59, 67);
                        encryptedStrings[2] = FailureTextDecoder.decode("", (byte) 59, 69);
                        encryptedStrings[3] = DetailMessageDecoder.decode("", (byte) 59, 66);
                        encryptedStrings[4] = ErrorStringDecoder.decode("", (byte) 59, 66);
                        encryptedStrings[5] = HintStringDecoder.decode("", (byte) 59, 67);
                        encryptedStrings[6] = ErrorStringDecoder.decode("", (byte) 59, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = AltStringDecoder.decode("", (byte) 59, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareStringDecoder.decode("", (byte) 59, 69);
                }
            }
        } catch (Throwable e) {
            // Rethrows any failure unchanged, checked or not, so it surfaces as an error while the
            // class initializes.
            throw rethrow(e);
        }
    }

    RedisChannelSubscriber(RedisMessenger connection, String channel, Consumer<String> messageHandler) {
        this.connection = connection;
        this.channel = channel;
        this.messageHandler = messageHandler;
    }

    @Override
    public void onMessage(String channel, String message) {
        // Messages for any other channel name are dropped silently.
        if (channel.equals(this.channel)) {
            this.messageHandler.accept(message);
        }

    }

    // Bootstrap for the text lookup call sites; binds them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisChannelSubscriber.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ReflectionNames.decodeDescriptor("", (byte) 123, 69),
                            RedisChannelSubscriber.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.decode("", (byte) 123, 67) + name
                    + FailureTextDecoder.decodeMessage("", (byte) 123, 66) + type.toString(), e);
        }
    }

    /**
     * A pooled client counts as alive while its pool is open, a cluster client while it still
     * knows at least one node. Any other client type throws. Because run() calls this in its loop
     * condition, outside the try, that exception escapes run() instead of being retried.
     */
    private boolean isConnectionAlive() {
        UnifiedJedis jedis = this.connection.jedis;
        if (jedis instanceof JedisPooled) {
            return !((JedisPooled)jedis).getPool().isClosed();
        } else if (jedis instanceof JedisCluster) {
            return !((JedisCluster)jedis).getClusterNodes().isEmpty();
        } else {
            throw new RuntimeException(unsupportedClientText(unsupportedClientIndex & unsupportedClientMask, unsupportedClientKey) + jedis.getClass().getName());
        }
    }

    @Override
    public void close() {
        // closed is set before unsubscribing, so when the blocking subscribe in run() returns or
        // throws, the loop sees the flag and stops instead of logging a failure and retrying.
        this.closed = true;

        try {
            this.unsubscribe();
        } catch (Exception e) {
            ConsoleLogger.error(unsubscribeFailedText(unsubscribeFailedIndex, unsubscribeFailedKey ^ unsubscribeFailedKeyMask) + this.channel
                    + unsubscribeFailedSuffixText(unsubscribeFailedSuffixIndex & unsubscribeFailedSuffixMask, unsubscribeFailedSuffixKey), e,
                    new Object[unsubscribeFailedArgCount]);
        }

    }

    @Override
    public void run() {
        int retrying = (0 >>> 57) * 0;

        // Thread.interrupted() clears the interrupt flag while it tests it, so an interrupt ends
        // the loop without being re-raised afterwards.
        while (!this.closed && !Thread.interrupted() && this.isConnectionAlive()) {
            try {
                // Only attempts after the first one are logged.
                if (retrying == 0) {
                    retrying = 1 & 329419569;
                } else {
                    ConsoleLogger.warn(resubscribeText(resubscribeIndex, resubscribeKey ^ resubscribeKeyMask) + this.channel
                            + resubscribeSuffixText(resubscribeSuffixIndex & resubscribeSuffixMask, resubscribeSuffixKey),
                            new Object[resubscribeArgCount]);
                }

                UnifiedJedis jedis = this.connection.jedis;
                String[] channels = new String[channelCount];
                channels[channelSlot] = this.channel;
                // Blocks on this thread while the subscription lasts, delivering messages through
                // onMessage. When it returns normally the loop condition decides whether to
                // subscribe again.
                jedis.subscribe(this, channels);
            } catch (Exception e) {
                // A failure after close() is the expected result of the unsubscribe and is not
                // logged.
                if (this.closed) {
                    break;
                }

                ConsoleLogger.error(subscribeFailedText(subscribeFailedIndex, subscribeFailedKey ^ subscribeFailedKeyMask) + this.channel
                        + subscribeFailedSuffixText(subscribeFailedSuffixIndex, subscribeFailedSuffixKey ^ subscribeFailedSuffixKeyMask), e,
                        new Object[subscribeFailedArgCount]);

                try {
                    // Resets this subscriber's subscription state before the next attempt; any
                    // failure here is ignored because the error has already been logged.
                    this.unsubscribe();
                } catch (Exception ignored) {
                }

                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag swallowed by sleep so the next loop check sees
                    // it and exits.
                    Thread.currentThread().interrupt();
                }
            }
        }

    }

    /**
     * Throws any Throwable, checked ones included, without wrapping; the return type only lets
     * callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Each text lookup below links its call site once and keeps it in its own cell.
    private static String unsupportedClientText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Looks up a static method of this class with the (Lookup, String, MethodType) → Object shape
     * and caches the handle in cell 1. A reflective failure is turned into a LinkageError and
     * cached in the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RedisChannelSubscriber.class, "", altBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType altBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type every text call site must have: (int, long) → String. Linkage.site rejects a site whose
     * target has any other type.
     */
    private static MethodType textSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as unsupportedClientText, using cell 2.
     */
    private static String unsubscribeFailedText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 3.
     */
    private static String unsubscribeFailedSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 4.
     */
    private static String resubscribeText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 5.
     */
    private static String resubscribeSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 6.
     */
    private static String subscribeFailedText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 7.
     */
    private static String subscribeFailedSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Holds either a linked value or the LinkageError from linking it, one per cell. Of the eight
     * cells, 1 holds the bootstrap handle and the others hold text call sites.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored for an index; a thread that loses the
            // race gets the winner's entry back, so all callers share one call site or one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * values are (lookup, name, type); the bootstrap's result must be a CallSite whose target
         * type equals that type. Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle alt, Object... values) {
            try {
                Object produced = alt.invokeWithArguments(values);
                if (!(produced instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) produced).getTarget().type().equals(values[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return produced;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, calls it, and passes the result
         * through an identity handle for the class in values[2], which checks it is an instance of
         * that class.
         */
        static Object constant(MethodHandle alt, Object... values) {
            try {
                if (alt.type().parameterCount() < 2
                        || alt.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) values[2]).invoke(alt.invokeWithArguments(values));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the specific checks below override
            // the IncompatibleClassChangeError default, so a NoSuchMethodException becomes a
            // NoSuchMethodError carrying the same message.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError converted =
                    new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                converted = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(exception.getMessage());
            }
            // The cause chain keeps the original exception, or its own cause when it has one.
            converted.initCause(exception.getCause() == null ? exception : exception.getCause());
            return converted;
        }
    }
}
