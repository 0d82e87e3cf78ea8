/*
 * Listens on one Redis pub/sub channel through a shared connection and passes each message for
 * that channel to a consumer. run() subscribes with whatever client the connection currently holds
 * and blocks in that call. When the call fails, it logs, unsubscribes, sleeps and tries again, for
 * as long as the subscriber is not closed, the thread is not interrupted and the client reports
 * itself connected. close() sets the closed flag and unsubscribes, which lets run() return. Log
 * text is produced by static string sites that link once to the lookup method a() and cache both
 * the link and each string it produces.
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
 * Lombok generates a package-private constructor taking the three final fields in declared order
 * (connection, channel, listener); closed is not final, so it is left out and starts false.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RedisSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * The client is read from this bridge on every attempt and every connectivity check rather
     * than kept, so each retry uses whichever client the bridge holds at that moment.
     */
    private final RedisBridge connection;
    private final String channel;
    private final Consumer<String> listener;
    /**
     * Written only by close(); run() reads it before each attempt and again inside the failure
     * path.
     */
    private boolean closed;

    @Override
    public void onMessage(String channel, String message) {
        // Messages published on any other channel that reach this subscriber are dropped here.
        if (!channel.equals(this.channel)) return;
        // The listener runs on the thread that is blocked in subscribe, so a slow listener delays
        // delivery of the messages that follow it.
        listener.accept(message);
    }

    @Override
    public void run() {
        // the first subscription attempt is not logged
        int skipLog = runFlag;
        // Thread.interrupted() clears the interrupt status as it reads it, so an interrupt is seen
        // once and ends the loop.
        while (!closed && !Thread.interrupted() && isConnected()) {
            try {
                // After the first pass skipLog is reset, so every later attempt in the same run()
                // call is logged.
                if (skipLog != 0) {
                    skipLog = runFlagReset;
                } else {
                    ActionLog.info(stringSite0(commandIndex, keyMaskA ^ commandMaskB) + channel + stringSite1(commandKeyA, commandKeyB));
                }
                // Taken fresh on each attempt, so a client replaced on the bridge between attempts
                // is the one subscribed to.
                UnifiedJedis jedis = connection.jedis;
                // The array holds only this subscriber's channel, placed at channelIndex.
                String[] channels = new String[channelCount];
                channels[channelIndex] = channel;
                // Blocks until the subscription ends; a normal return goes back to the loop
                // condition, where the closed flag stops the loop after close().
                jedis.subscribe(this, channels);
            } catch (Exception ex) {
                // close() unsubscribes from another thread, which can make subscribe throw; this
                // check keeps that expected failure from being logged and retried.
                if (closed) break;

                ActionLog.error(stringSite2(reconnectKey & reconnectKeyMask, logKeyA) + channel + stringSite3(logMask, errorMaskA ^ keyMaskB), ex);

                try {
                    // Any failure here is swallowed so that it cannot skip the sleep and the retry
                    // that follow.
                    unsubscribe();
                } catch (Exception ignored) {}

                try {
                    // The pause stops a server that keeps failing from being hit in a tight loop.
                    Thread.sleep(reconnectDelay);
                } catch (InterruptedException e) {
                    // Restores the interrupt status that sleep cleared, so the next loop check
                    // sees it and run() returns.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Called from the while condition, outside the try, so the RuntimeException for an unsupported
     * client type is not caught by the retry logic and ends run(). Only pooled and cluster clients
     * are recognised.
     */
    private boolean isConnected() {
        UnifiedJedis jedis = connection.jedis;

        boolean connected;
        if (jedis instanceof JedisPooled) {
            JedisPooled jedisPooled = (JedisPooled) jedis;
            // An open pool and a closed pool each map to their own static flag, and only the
            // lowest bit of that flag is used as the result.
            connected = !jedisPooled.getPool().isClosed() ? (pooledOpenFlag & 1) != 0 : (pooledClosedFlag & 1) != 0;
        } else if (jedis instanceof JedisCluster) {
            JedisCluster jedisCluster = (JedisCluster) jedis;
            // A cluster client with an empty node map counts as connected or not according to the
            // low bit of clusterEmptyFlag.
            connected = !jedisCluster.getClusterNodes().isEmpty() ? (clusterNodesFlag & 1) != 0 : (clusterEmptyFlag & 1) != 0;
        } else {
            throw new RuntimeException(stringSite4(unknownClientKey, unknownClientMask) + jedis.getClass().getName());
        }
        return connected;
    }

    @Override
    public void close() {
        // Set before unsubscribing, so run() sees the flag when subscribe returns or fails because
        // of this unsubscribe.
        closed = closeFlag != 0;
        try {
            unsubscribe();
        } catch (Exception ex) {
            // The failure is logged and not rethrown, so close() does not throw for a failed
            // unsubscribe.
            ActionLog.error(stringSite5(closeLogKey, closeLogMask) + channel + stringSite6(closeLogShift & closeLogMaskB, closeLogKeyB), ex);
        }
    }

    /**
     * These static values are combined at the call sites to form the index and key arguments
     * passed to the string sites.
     */
    private static int runFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int runFlagReset = Integer.reverse(0);
    private static int commandIndex = Integer.reverse(0);

    private static long keyMaskA;
    private static long commandMaskB;
    private static int commandKeyA;
    private static long commandKeyB;
    private static int channelCount;
    private static int channelIndex;
    private static int reconnectKey;
    private static int reconnectKeyMask;
    private static long logKeyA;
    private static int logMask;
    private static long errorMaskA;
    private static long keyMaskB;
    /**
     * Pause in milliseconds, passed to Thread.sleep between reconnect attempts.
     */
    private static long reconnectDelay;
    private static int pooledOpenFlag;
    private static int pooledClosedFlag;
    private static int clusterNodesFlag;
    private static int clusterEmptyFlag;
    private static int unknownClientKey;
    private static long unknownClientMask;
    private static int closeFlag;
    private static int closeLogKey;
    private static long closeLogMask;
    private static int closeLogShift;
    private static int closeLogMaskB;
    private static long closeLogKeyB;
    private static int cacheSize;
    private static int tableSize;
    private static long keySeed;

    /*-----------------------------------------------------
     * String decryption table
     *-----------------------------------------------------*/
    private static String[] encryptedTable;
    /**
     * One slot per index, filled on first request by a() and then returned as is; the index passed
     * to a() must be valid for both this array and encryptedTable.
     */
    private static String[] decryptedCache;

    static {
        // Every constant is assigned before the arrays are allocated, and the arrays before
        // initStrings() writes into encryptedTable, so this order has to stay.
        keyMaskA = Long.reverse(-1670476591303946470L);
        commandMaskB = Long.reverse(-3026418949592973312L);
        commandKeyA = (0x800000 >>> 119 | 0x800000 << ~119 + 1) & ~0x0;
        commandKeyB = Long.reverse(4526476495957856026L);
        channelCount = Integer.reverse(Integer.MIN_VALUE);
        channelIndex = Integer.reverse(0);
        reconnectKey = (0x20000000 >>> 60 | 0x20000000 << ~60 + 1) & ~0x0;
        reconnectKeyMask = Integer.reverse(-1);
        logKeyA = Long.reverse(4526476495957856026L);
        logMask = 0x600000 >>> 149 | 0x600000 << ~149 + 1;
        errorMaskA = Long.reverse(-1670476591303946470L);
        keyMaskB = Long.reverse(-3026418949592973312L);
        reconnectDelay = Long.reverse(1281274093986906112L);
        pooledOpenFlag = Integer.reverse(Integer.MIN_VALUE);
        pooledClosedFlag = (0x0 >>> 19 | 0x0 << ~19 + 1) & ~0x0;
        clusterNodesFlag = Integer.reverse(Integer.MIN_VALUE);
        clusterEmptyFlag = Integer.reverse(0);
        unknownClientKey = (0x10000000 >>> 122 | 0x10000000 << -122) & ~0x0;
        unknownClientMask = Long.reverse(4526476495957856026L);
        closeFlag = Integer.reverse(Integer.MIN_VALUE);
        closeLogKey = Integer.reverse(-1610612736);
        closeLogMask = Long.reverse(4526476495957856026L);
        closeLogShift = 192 >>> 197 | 192 << ~197 + 1;
        closeLogMaskB = Integer.reverse(-1);
        closeLogKeyB = Long.reverse(4526476495957856026L);
        cacheSize = Integer.reverse(-536870912);
        tableSize = (224 >>> 197 | 224 << -197) & ~0x0;
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        // If initStrings fails, the exception escapes this initializer and the class cannot be
        // initialized, so no instance can be created.
        initStrings();
    }

    /**
     * Fills encryptedTable with the encoded strings that a() later decodes. Any Throwable is
     * thrown again unchanged through rethrow, including checked exceptions from the crypto calls.
     */
    private static void initStrings() {
        try {
            keySeed = 6408795512193059607L;
            long key = keySeed ^ 0x7217d4438f6a6935L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: for
            // 0x0102030405060708 this gives 01, 02, ... 08. Shifting left by i*8 and then unsigned
            // right by 56 leaves byte i in the low eight bits.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            // The IV is eight zero bytes, one block for the 8-byte DES key built from the
            // DESKeySpec.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int chunk = 0;
            int max = 1;

            // Each chunk number picks a switch case that fills table slots; a number with no case
            // of its own falls to default and writes nothing.
            for (; chunk < max; chunk++) {
                switch (chunk) {
                    case 0 -> {
                        encryptedTable[0] = TextCipher.decode("", (byte) 5, 65);
                        encryptedTable[1] = Cipher7.unscramble("", (byte) 5, 68);
                        encryptedTable[2] = LabelCipher.decode("", (byte) 5, 65);
                        encryptedTable[3] = MessageCipher.unscramble("", (byte) 5, 68);
                        encryptedTable[4] = PhraseCipher.unpack("", (byte) 5, 67);
                        encryptedTable[5] = StringCipher.unpack("", (byte) 5, 67);
                        encryptedTable[6] = LabelCipher.unmask("", (byte) 5, 69);
                    }
                    case 1 -> {
                        encryptedTable[0] = WordCipher.restore("", (byte) 5, 70);
                        encryptedTable[1] = PhraseCipher.unpack("", (byte) 5, 67);
                        encryptedTable[2] = TokenCipher.unscramble("", (byte) 5, 68);
                        encryptedTable[3] = Cipher7.unscramble("", (byte) 5, 68);
                        encryptedTable[4] = SymbolCipher.decrypt("", (byte) 5, 66);
                        encryptedTable[5] = TokenCipher.decrypt("", (byte) 5, 66);
                        encryptedTable[6] = LetterCipher.unmask("", (byte) 5, 69);
                    }
                    case 2 -> encryptedTable[0] = GlyphCipher.decrypt("", (byte) 5, 66);
                    case 4 -> encryptedTable[0] = SignCipher.unpack("", (byte) 5, 67);
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // target of the string call sites, looked up by the name "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument from the caller is XORed with two fixed values, then turned into eight
        // key bytes in the same way as in initStrings.
        long keyValue = key ^ 0x6bL ^ 0x7217d4438f6a6935L;
        // The check-then-fill is not synchronized, so two threads may both decode the same index;
        // the computation depends only on the table entry and the key, so both store the same
        // string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher objects becomes an unchecked exception, so it
                // reaches the caller through the string site unchanged.
                throw new RuntimeException(CharCipher.restore("", (byte) 117, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The cast to T is unchecked and erased, so the caught Throwable is thrown as it is, checked
     * or not, without being declared. The RuntimeException return type lets callers write "throw
     * rethrow(x)", so the compiler treats that path as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of a one-time link, either a value or the error it failed with. The eight
     * shared cells hold the bootstrap handle in cell 1 and the seven string sites in cells 0 and 2
     * to 7.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first outcome; racing threads then read back that
            // stored winner, so every caller of a cell sees the same call site or the same error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is cached as its error and thrown again on every later use rather than
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested type. Errors pass through, and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrownInner) {
                throw new BootstrapMethodError(thrownInner);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. It invokes the
         * bootstrap and converts the result to the Class in args[2] through an identity handle, so
         * a value of the wrong type raises an exception that is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrownInner) {
                throw new BootstrapMethodError(thrownInner);
            }
        }

        /**
         * Maps a reflective exception to its linkage-error counterpart: a LinkageError cause is
         * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException each get their matching error, and anything else becomes
         * IncompatibleClassChangeError. The cause is the original cause, or the exception itself
         * when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the type the site was requested with, so
            // invokeExact at the string sites matches it exactly.
            MethodHandle handle = lookup.findStatic(RedisSubscriber.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipher.unscramble("", (byte) 21, 68), RedisSubscriber.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // A failed lookup is reported with the requested name and type in the message and the
            // original exception as its cause.
            throw new RuntimeException(Cipher7.decrypt("", (byte) 21, 66) + name + Cipher8.decode("", (byte) 21, 65) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        // Parameter list (Lookup, String, MethodType) returning Object, the same shape as
        // bootstrap().
        Class<?>[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arr);
    }

    private static MethodType stringSiteType() {
        // (int, long) to String, matching the signature of a() and the exact call made in every
        // string site; invokeExact throws WrongMethodTypeException on any mismatch.
        Class<?>[] arr = {int.class, long.class};
        return MethodType.methodType(String.class, arr);
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved at most once through cell 1; a lookup failure is stored as an error and thrown
        // on every later call.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RedisSubscriber.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * On first use this links a call site through bootstrapHandle() and stores it in cell 0; later
     * calls reuse it. Anything the target throws is passed on unchanged through pass.
     */
    private static String stringSite0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling steps as stringSite0, cached in cell 2.
     */
    private static String stringSite1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling steps as stringSite0, cached in cell 3; used for the failure log in
     * run().
     */
    private static String stringSite2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling steps as stringSite0, cached in cell 4.
     */
    private static String stringSite3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling steps as stringSite0, cached in cell 5; its text opens the
     * unsupported-client message in isConnected().
     */
    private static String stringSite4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling steps as stringSite0, cached in cell 6; used by close() when
     * unsubscribing fails.
     */
    private static String stringSite5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling steps as stringSite0, cached in cell 7, the last of the eight
     * cells.
     */
    private static String stringSite6(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

}
