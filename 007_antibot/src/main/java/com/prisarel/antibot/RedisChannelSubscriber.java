/*
 * Subscribes to one Redis pub/sub channel from a worker thread and passes each message published
 * on that channel to a handler. run loops while the subscriber is not closed, the thread is not
 * interrupted and the pool or cluster behind the client still looks open; each pass blocks in
 * subscribe, and after a failure it unsubscribes, logs and sleeps before trying again. close sets
 * the closed flag before unsubscribing, so the blocked subscribe returns and the loop stops. Log
 * text comes from linkedCall helpers, which link and cache a call site once per helper and invoke
 * it with an (int, long) pair. A separate table of Base64 entries is filled at class load, and a
 * decrypts entries from it on demand and caches them.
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking connection, channel and messageHandler in declaration
 * order; closed is not final, so it is left out and starts false.
 */
@RequiredArgsConstructor
class RedisChannelSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * Holds the Jedis client in its connection field, which run and isConnectionOpen read again on
     * every check, so a swapped client is picked up.
     */
    private final RedisPubSubClient connection;
    private final String channel;
    /**
     * Receives only payloads whose channel equals the subscribed one; it runs on the thread that
     * is blocked in subscribe.
     */
    private final Consumer<String> messageHandler;
    /**
     * Set only by close; run tests it before each attempt and again inside its catch block.
     */
    private boolean closed;

    /**
     * Rotating 2^23 right by 23 gives 1, so run starts with a non-zero backoff marker.
     */
    private static int emptyStatus = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
    private static long desKey;
    private static int initIntB = Integer.reverse(0);
    private static int initIntA = Integer.reverse(0);
    private static long runKeyB = Long.reverse(-2048614488986259421L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1: run uses it as the log fragment index, and
     * subscribeCount below uses the same expression as the channel array length.
     */
    private static int runCountFlag = Integer.reverse(Integer.MIN_VALUE);
    private static long runKeyA = Long.reverse(-2048614488986259421L);
    private static int zeroArgCount = 0 >>> 181 | 0 << ~181 + 1;
    private static int subscribeCount = Integer.reverse(Integer.MIN_VALUE);
    private static int initIntC = Integer.reverse(0);
    private static int maskB = (Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << ~254 + 1) & ~0;
    private static int maskAll = (-1 >>> 31 | -1 << ~31 + 1) & ~0;
    private static long keyF = Long.reverse(-2048614488986259421L);
    private static int keyE = 1610612736 >>> 157 | 1610612736 << ~157 + 1;
    private static long keyC = Long.reverse(-7669106823944638429L);
    private static long keyD = Long.reverse(8502796096475496448L);
    private static int runFlagP = Integer.reverse(0);
    /**
     * Milliseconds that run sleeps after a failed subscribe before it tries again.
     */
    private static long reconnectDelayMs = Long.reverse(1281274093986906112L);
    private static int pooledRetryFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int pooledOpenFlag = 0 >>> 182 | 0 << ~182 + 1;
    /**
     * Rotating 64 right by 6 (166 mod 32) gives 1, so a cluster with known nodes counts as open.
     */
    private static int clusterOpenFlag = 64 >>> 166 | 64 << -166;
    private static int clusterEmptyFlag = Integer.reverse(0);
    private static int clusterKeyA = Integer.reverse(536870912);
    private static long exceptionKeyB = Long.reverse(-2048614488986259421L);
    /**
     * Evaluates to 1, so close sets closed to true.
     */
    private static int closeStatusFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int closeFlagA = Integer.reverse(-1610612736);
    private static long closeKeyD = Long.reverse(-7669106823944638429L);
    private static long closeKeyA = Long.reverse(8502796096475496448L);
    private static int closeFlagB = 402653184 >>> 186 | 402653184 << ~186 + 1;
    private static long closeKeyB = Long.reverse(-7669106823944638429L);
    private static long clusterKeyB = Long.reverse(8502796096475496448L);
    private static int closeCount = 0 >>> 192 | 0 << ~192 + 1;
    /**
     * Integer.reverse(-536870912) is 7, which matches the seven slots that initStrings fills.
     */
    private static int decryptedLength = Integer.reverse(-536870912);
    private static int encryptedLength = Integer.reverse(-536870912);
    /**
     * Slot i caches the decrypted text of encryptedStrings[i]; a null slot means it has not been
     * decrypted yet.
     */
    private static String[] decryptedCache = new String[decryptedLength];
    private static String[] encryptedStrings = new String[encryptedLength];

    static {
        // Runs once at class load; any failure escapes from initStrings, so the class cannot be
        // initialised.
        initStrings();
     }

    /**
     * Keeps one subscription alive until close, an interrupt or a closed connection ends it; each
     * normal return from subscribe leads back to the loop check and another subscribe.
     */
    @Override
    public void run() {
        // the first attempt is not logged
        int reconnectBackoffMs = RedisChannelSubscriber.emptyStatus;
        // Thread.interrupted() clears the interrupt flag as it reads it, so one interrupt ends the
        // loop only once.
        while (!closed && !Thread.interrupted() && isConnectionOpen()) {
            try {
                // emptyStatus is 1, so the first pass only resets the marker to initIntB (0);
                // every later pass finds 0 and logs the retry.
                if (reconnectBackoffMs != 0) {
                    reconnectBackoffMs = initIntB;
                } else {
                    // The channel name sits between two text fragments fetched with indices 0 and
                    // 1; the zero-length array means no format arguments.
                    Logger2.log(linkedCall0(initIntA, runKeyB) + channel + linkedCall1(RedisChannelSubscriber.runCountFlag,
                    runKeyA), new Object[zeroArgCount]);
                }
                UnifiedJedis jedis = connection.connection;
                // A one-element array (subscribeCount is 1) with the channel stored at index 0
                // (initIntC).
                String[] channels = new String[subscribeCount];
                channels[initIntC] = channel;
                // Blocks this thread and delivers messages to this listener until unsubscribe is
                // called or the connection fails.
                jedis.subscribe(this, channels);
            } catch (Exception e) {
                // An exception after close is the expected result of unsubscribing, so the thread
                // exits without logging it.
                if (!closed) {
                    // The fragment indices are maskB & maskAll, which is 2 & -1 = 2, and keyE, a
                    // rotation that comes to 3.
                    Logger2.logError(linkedCall2(maskB & maskAll, keyF) + channel + linkedCall3(keyE, keyC ^ keyD), e,
                    new Object[runFlagP]);
                    try {
                        // Clears any partly active subscription before the next attempt; an error
                        // here is swallowed because the failure has already been logged.
                        unsubscribe();
                    } catch (Exception ignored) {
                    }
                    try {
                        Thread.sleep(reconnectDelayMs);
                    } catch (InterruptedException interruptedException) {
                        // Restores the flag that the sleep cleared, so the Thread.interrupted()
                        // check in the loop condition sees it and stops the loop.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Checks only the two client types shown; for a pool, open means the pool is not closed, and
     * for a cluster it means at least one node is known.
     */
    private boolean isConnectionOpen() {
        UnifiedJedis jedis = connection.connection;
        if (jedis instanceof JedisPooled) {
            // pooledRetryFlag is 1 and pooledOpenFlag is 0, so after masking with 1 this returns
            // true for an open pool and false for a closed one.
            return !((JedisPooled) jedis).getPool().isClosed() ? (pooledRetryFlag & 1) != 0 :
            (pooledOpenFlag & 1) != 0;
        }
        if (jedis instanceof JedisCluster) {
            return !((JedisCluster) jedis).getClusterNodes().isEmpty() ? (clusterOpenFlag & 1) != 0 :
            (clusterEmptyFlag & 1) != 0;
        }
        // Any other UnifiedJedis subtype stops run with a RuntimeException whose message ends with
        // the runtime class name.
        throw new RuntimeException(linkedCall6(clusterKeyA, exceptionKeyB) + jedis.getClass().getName());
    }

    @Override
    public void close() {
        // Set before unsubscribing so that, when subscribe returns or throws in run, the loop sees
        // closed and exits instead of retrying.
        closed = closeStatusFlag != 0;
        try {
            unsubscribe();
        } catch (Exception e) {
            // A failed unsubscribe is logged together with the channel, using fragment indices 5
            // and 6, and is not rethrown, so close never throws.
            Logger2.logError(linkedCall4(closeFlagA, closeKeyD ^ closeKeyA) + channel + linkedCall5(closeFlagB,
            closeKeyB ^ clusterKeyB), e, new Object[closeCount]);
        }
    }

    /**
     * Both arguments are cast to String, so a non-String value throws ClassCastException.
     */
    public void deliver(Object channel, Object message) {
        dispatchIfChannel((String) channel, (String) message);
    }

    public void dispatchIfChannel(String channel, String message) {
        // Messages for any other channel are dropped silently; a null channel throws
        // NullPointerException here.
        if (channel.equals(this.channel)) {
            messageHandler.accept(message);
        }
    }

    /**
     * Builds a DES cipher from a derived key and fills the encrypted string table.
     */
    private static void initStrings() {
        try {
            desKey = -4319371542307042903L;
            // The working key is the stored seed XORed with a fixed mask; a derives its keys with
            // the same mask.
            long decryptKey = desKey ^ 0x0524B158AA40DE00L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory decryptKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            byte[] decryptKeyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first; for 0x1122334455667788,
            // i = 1 shifts left by 8 and then right by 56, giving 0x22.
            decryptKeyBytes[0] = (byte)((int)(decryptKey >>> 56));

            for (int i = 1; i < 8; i++) {
                decryptKeyBytes[i] = (byte)((int)(decryptKey << i * 8 >>> 56));
            }

            // Uses an IV of eight zero bytes, the same one that a uses.
            decryptCipher.init(Cipher.DECRYPT_MODE, decryptKeyFactory.generateSecret(new DESKeySpec(decryptKeyBytes)),
            new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        // Fills slots 0 to 6, which are the indices that the linkedCall fragment
                        // lookups pass.
                        encryptedStrings[0] = StringDecoderI.D("",
                        (byte) 81, 68);
                        encryptedStrings[1] = EncodedStringsF.F("",
                        (byte) 81, 70);
                        encryptedStrings[2] = EncodedStringsF.A("",
                        (byte) 81, 65);
                        encryptedStrings[3] = EncodedStringsL.A("",
                        (byte) 81, 65);
                        encryptedStrings[4] = EncodedStringsK.C("",
                        (byte) 81, 67);
                        encryptedStrings[5] = StringDecoderA.E("",
                        (byte) 81, 69);
                        encryptedStrings[6] = EncodedStringsK.C("",
                        (byte) 81, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder.C("",
                        (byte) 81, 67);
                        encryptedStrings[1] = EncodedStringTable1.E("",
                        (byte) 81, 69);
                        encryptedStrings[2] = StringDecoder.A("",
                        (byte) 81, 65);
                        encryptedStrings[3] = EncodedStringTable13.D("",
                        (byte) 81, 68);
                        encryptedStrings[4] = StringDecoder16.F("",
                        (byte) 81, 70);
                        encryptedStrings[5] = StringDecoderH.F("",
                        (byte) 81, 70);
                        encryptedStrings[6] = StringCipherI.E("",
                        (byte) 81, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringsE.D("",
                        (byte) 81, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptorD.F("",
                        (byte) 81, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Throws the original throwable unwrapped, even when it is checked; because this runs
            // in the static initializer, the JVM wraps any non-Error in
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the cached text for index if present; otherwise it derives a DES key from key,
     * decrypts the Base64 entry, caches the UTF-8 result and returns it.
     */
    private static String a(int index, long key) throws
    InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
    IllegalBlockSizeException {
        // Each caller's key is first XORed with 0x6E and then with the same mask that initStrings
        // uses.
        long decryptKey = key ^ 0x6EL ^ 0x0524B158AA40DE00L;
        if (decryptedCache[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory decryptKeyFactory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                decryptKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers see only the declared crypto exceptions or this
                // one.
                throw new RuntimeException(StringDecoder5.F("",
                (byte) 93, 70));
            }

            byte[] decryptKeyBytes = new byte[8];
            decryptKeyBytes[0] = (byte)((int)(decryptKey >>> 56));

            for (int i = 1; i < 8; i++) {
                decryptKeyBytes[i] = (byte)((int)(decryptKey << i * 8 >>> 56));
            }

            decryptCipher.init(Cipher.DECRYPT_MODE, decryptKeyFactory.generateSecret(new DESKeySpec(decryptKeyBytes)),
            new IvParameterSpec(new byte[8]));
            // An index outside 0 to 6 throws ArrayIndexOutOfBoundsException, and a null table
            // entry fails inside the Base64 decoder.
            decryptedCache[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
            StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Bootstrap method: finds a static method of this class, adapts it with asType to the
     * requested call type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisChannelSubscriber.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(StringDecoder.A("", (byte) 57, 65), RedisChannelSubscriber.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure is rethrown as a RuntimeException that carries the
            // requested name and type.
            throw new RuntimeException(StringDecoderH.D("", (byte) 57, 68)
            + name + StringDecoder15.C("", (byte) 57, 67) + type.toString(), e);
        }
    }

    /**
     * Generic cast trick: erasure makes the cast unchecked, so any throwable escapes without being
     * declared; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links the call site in cell 0 on first use, then invokes its target with (int, long) to get
     * a String.
     */
    private static String linkedCall0(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache.cells. get(0);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache.keep(0, RedisChannelSubscriber.CallSiteCache.site(RedisChannelSubscriber.bootstrapHandle(),
                MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is cached, so every later call rethrows the same error and
                // does not try to link again.
                call = RedisChannelSubscriber.CallSiteCache.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the target to be exactly (int, long)String; site has already
            // checked this against stringCallType.
            return (String)((CallSite)call.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1, which all seven linkedCall helpers share.
     */
    private static MethodHandle bootstrapHandle() {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache.cells. get(1);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache.keep(1, MethodHandles.lookup(). findStatic(RedisChannelSubscriber.class, new String(new byte[0], StandardCharsets.UTF_8),
                RedisChannelSubscriber.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveException) {
                // A reflective failure is turned into the matching LinkageError by failure, so it
                // can be cached and rethrown the same way as other linkage errors.
                call = RedisChannelSubscriber.CallSiteCache.keep(1, null, RedisChannelSubscriber. CallSiteCache.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache.keep(1, null, linkageError);
            }
        }

        // Returns the cached handle, or throws the cached error.
        return (MethodHandle)call.get();
    }

    private static MethodType bootstrapType() {
        Class[] arg = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arg);
    }

    /**
     * The (int, long)String type that every linkedCall site must have.
     */
    private static MethodType stringCallType() {
        Class[] arg = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arg);
    }

    /**
     * Same steps as linkedCall0, but the site is cached in cell 2.
     */
    private static String linkedCall1(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache. cells.get(2);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache. keep(2,
                RedisChannelSubscriber.CallSiteCache.site(RedisChannelSubscriber.bootstrapHandle(),
                MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8),
                RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache. keep(2, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)call.get()). getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, cell 3; run uses it for the first part of its error message.
     */
    private static String linkedCall2(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache. cells.get(3);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache.keep(3, RedisChannelSubscriber.CallSiteCache. site(RedisChannelSubscriber.bootstrapHandle(), MethodHandles.lookup(),
                new String(new byte[0], StandardCharsets.UTF_8), RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache. keep(3, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)call.get()). getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, cell 4; run uses it for the second part of its error message.
     */
    private static String linkedCall3(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache. cells.get(4);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache.keep(4, RedisChannelSubscriber.CallSiteCache. site(RedisChannelSubscriber.bootstrapHandle(), MethodHandles.lookup(),
                new String(new byte[0], StandardCharsets.UTF_8), RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache. keep(4, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)call.get()). getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, cell 5; close uses it for the first part of its error message.
     */
    private static String linkedCall4(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache. cells.get(5);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache. keep(5, RedisChannelSubscriber.CallSiteCache. site(RedisChannelSubscriber.bootstrapHandle(), MethodHandles.lookup(),
                new String(new byte[0], StandardCharsets.UTF_8), RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache. keep(5, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)call.get()). getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, cell 6; close uses it for the second part of its error message.
     */
    private static String linkedCall5(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache. cells.get(6);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache. keep(6, RedisChannelSubscriber.CallSiteCache. site(RedisChannelSubscriber.bootstrapHandle(), MethodHandles.lookup(),
                new String(new byte[0], StandardCharsets.UTF_8), RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache. keep(6, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)call.get()). getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, cell 7; isConnectionOpen uses it for the prefix of its exception message.
     */
    private static String linkedCall6(int arg0, long arg1) {
        RedisChannelSubscriber.CallSiteCache call = (RedisChannelSubscriber.CallSiteCache)RedisChannelSubscriber.CallSiteCache. cells.get(7);
        if (call == null) {
            try {
                call = RedisChannelSubscriber.CallSiteCache. keep(7, RedisChannelSubscriber.CallSiteCache. site(RedisChannelSubscriber.bootstrapHandle(), MethodHandles.lookup(),
                new String(new byte[0], StandardCharsets.UTF_8), RedisChannelSubscriber.stringCallType()), null);
            } catch (LinkageError linkageError) {
                call = RedisChannelSubscriber.CallSiteCache. keep(7, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)call.get()). getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw RedisChannelSubscriber.CallSiteCache.pass(throwable);
        }
    }

    /**
     * Write-once cells that hold either a linked value or the LinkageError raised while linking
     * it.
     */
    private static final class CallSiteCache {
        private final Object value;
        private final LinkageError error;
        /**
         * Eight cells: 0 and 2 to 7 belong to linkedCall0 to linkedCall6, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<RedisChannelSubscriber.CallSiteCache> cells = new AtomicReferenceArray(8);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static RedisChannelSubscriber.CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored; a thread that loses the race
            // discards its own result and gets the winner's from the next line.
            cells. compareAndSet(index, null, new RedisChannelSubscriber. CallSiteCache(value, error));
            return (RedisChannelSubscriber.CallSiteCache)cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap handle with args, which are the lookup, name and type in that order,
         * and accepts the result only if it is a CallSite.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site). getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) ==
                MethodHandles.Lookup.class) {
                    Object value = args[2];
                    return MethodHandles.identity((Class)value).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError so it can be stored in a cell.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception. getCause();
            } else {
                // Defaults to IncompatibleClassChangeError; the checks below replace it for
                // access, missing method and missing field failures.
                LinkageError error = new IncompatibleClassChangeError(exception. getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception. getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception. getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception. getMessage());
                }

                // The new error's cause is the exception's own cause if it has one, otherwise the
                // exception itself.
                Throwable cause = (Throwable)(exception. getCause() == null ? exception : exception. getCause());
                error. initCause(cause);
                return error;
            }
        }

        /**
         * Same unchecked-throw trick as rethrow, used to pass invocation failures through
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
