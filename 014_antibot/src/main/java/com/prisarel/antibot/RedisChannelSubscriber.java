/*
 * Subscribes to one Redis pub/sub channel on a background thread and passes each message for that
 * channel to a string consumer. run loops while the subscriber is open, the thread is not
 * interrupted and the broker client still reports live nodes; on each pass it subscribes with this
 * object as the listener, and after a failure it logs, unsubscribes and sleeps before the next
 * try. close marks the subscriber closed and unsubscribes, so the subscribe call returns and the
 * loop stops. Log texts are held as Base64 DES ciphertext and decrypted lazily through method
 * handles, each linked once and cached in a CallSiteCell slot.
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
 * Lombok builds a constructor from the three final fields in declaration order (holder, channel,
 * listener); closed is not final, so it starts false and is left out of the constructor.
 */
@RequiredArgsConstructor
class RedisChannelSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * The broker is read from this holder on every attempt and every liveness check rather than
     * cached, so each one uses whatever client the field holds at that moment.
     */
    private final RedisMessenger connectionHolder;
    private final String channel;
    private final Consumer<String> messageListener;

    /**
     * Set only by close and read by run after each subscribe ends or fails, so a deliberate
     * shutdown is told apart from a connection error that should be retried.
     */
    private boolean closed;

    private static long failureSuffixMask;
    private static int channelCount;
    private static long cipherSeed;
    private static long subscribeSuffixKey;
    private static int failureLogArgCount;
    private static int failureSuffixIndex;
    private static int subscribeLogArgCount;
    private static int closeSuffixIndex;
    private static int clusterNodesResult;
    private static long closePrefixKey;
    /**
     * Read once at the start of run; while it is non-zero the first subscribe pass skips the log
     * line, and it is then replaced by clearedFlag.
     */
    private static int firstAttemptFlag = 131072 >>> 49 | 131072 << -49;
    /**
     * Pause between a failed subscribe and the next try; an interrupt during this sleep ends the
     * loop through the interrupted check.
     */
    private static long retryDelayMillis;
    private static int indexMask;
    private static long closePrefixMask;
    private static long failurePrefixKey;
    private static int closePrefixIndex;
    private static long closeSuffixMask;
    private static int poolOpenResult;
    private static int encodedCount;
    private static int unsupportedIndex;
    private static long failurePrefixMask;
    private static int failurePrefixIndex;
    private static long subscribeLogKey;
    private static int channelSlot;
    private static long failureSuffixKey;
    private static long unsupportedMask;
    private static int clearedFlag = (0 >>> 225 | 0 << -225) & ~0;
    /**
     * Per-index cache of decrypted texts, filled on first use by a(int, long); a null slot means
     * that text has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int poolClosedResult;
    /**
     * Base64 ciphertexts filled by loadEncodedStrings; slot i pairs with decodedStrings slot i.
     */
    private static String[] encodedStrings;
    private static int noClusterNodesResult;
    private static int subscribeSuffixIndex;
    private static int closedValue;
    private static long closeSuffixKey;
    private static int closeLogArgCount;
    private static int decodedCount;
    private static long unsupportedKey;
    private static long subscribeSuffixMask;
    private static int subscribeLogIndex = 0 >>> 120 | 0 << -120;

    static {
        indexMask = (-1 >>> 78 | -1 << -78) & ~0;
        subscribeLogKey = Long.reverse(4041509104996271288L);
        subscribeSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        subscribeSuffixKey = Long.reverse(-8208281881451477832L);
        subscribeSuffixMask = Long.reverse(-5332261958806667264L);
        subscribeLogArgCount = Integer.reverse(0);
        channelCount = 262144 >>> 178 | 262144 << ~178 + 1;
        channelSlot = Integer.reverse(0);
        failurePrefixIndex = Integer.reverse(1073741824);
        failurePrefixKey = Long.reverse(-8208281881451477832L);
        failurePrefixMask = Long.reverse(-5332261958806667264L);
        failureSuffixIndex = Integer.reverse(-1073741824);
        failureSuffixKey = Long.reverse(-8208281881451477832L);
        failureSuffixMask = Long.reverse(-5332261958806667264L);
        failureLogArgCount = 0 >>> 118 | 0 << ~118 + 1;
        retryDelayMillis = Long.reverse(1281274093986906112L);
        poolOpenResult = Integer.reverse(Integer.MIN_VALUE);
        poolClosedResult = 0 >>> 180 | 0 << -180;
        clusterNodesResult = Integer.reverse(Integer.MIN_VALUE);
        noClusterNodesResult = Integer.reverse(0);
        unsupportedIndex = (32 >>> 3 | 32 << ~3 + 1) & ~0;
        unsupportedKey = Long.reverse(-8208281881451477832L);
        unsupportedMask = Long.reverse(-5332261958806667264L);
        closedValue = 16 >>> 100 | 16 << ~100 + 1;
        closePrefixIndex = Integer.reverse(-1610612736);
        closePrefixKey = Long.reverse(-8208281881451477832L);
        closePrefixMask = Long.reverse(-5332261958806667264L);
        closeSuffixIndex = Integer.reverse(1610612736);
        closeSuffixKey = Long.reverse(-8208281881451477832L);
        closeSuffixMask = Long.reverse(-5332261958806667264L);
        closeLogArgCount = 0 >>> 151 | 0 << -151;
        decodedCount = (-1073741823 >>> 222 | -1073741823 << ~222 + 1) & ~0;
        encodedCount = 29360128 >>> 54 | 29360128 << -54;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    /**
     * Builds a DES decrypt cipher from a long derived from cipherSeed, then fills encodedStrings
     * in a switch chosen by pass number. Any failure, checked or not, is rethrown unchanged
     * through sneakyThrow, so class initialisation fails rather than leaving half-filled tables.
     */
    private static void loadEncodedStrings() {
        try {
            cipherSeed = 2099508641991911537L;
            long key = cipherSeed ^ 0xf663029d0ed22424L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Spreads the 64-bit key into 8 bytes, most significant first: byte 0 is the top 8
            // bits, and byte i takes bits shifted left by 8*i and then down by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh 8-byte array, matching the DES
            // block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // passes is 1, so only the case 0 branch runs; its seven assignments fill every slot
            // of encodedStrings that the log helpers read.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringDecoder.unwrap("",
                                (byte) 124, 68);
                        encodedStrings[1] = TextDecoder.unmask("",
                                (byte) 124, 65);
                        encodedStrings[2] = CharDecoder.unscramble("",
                                (byte) 124, 67);
                        encodedStrings[3] = LiteralDecoder.unscramble("",
                                (byte) 124, 67);
                        encodedStrings[4] = LiteralDecoder.unshuffle("",
                                (byte) 124, 66);
                        encodedStrings[5] = SymbolDecoder.unmask("",
                                (byte) 124, 65);
                        encodedStrings[6] = LiteralDecoder.unshuffle("",
                                (byte) 124, 66);
                        break;
                    case 1:
                        encodedStrings[0] = TokenDecoder.unmask("",
                                (byte) 124, 65);
                        encodedStrings[1] = TextDecoder.unpack("",
                                (byte) 124, 69);
                        encodedStrings[2] = StringDecoder.unwrap("",
                                (byte) 124, 68);
                        encodedStrings[3] = MessageDecoder.unpack("",
                                (byte) 124, 69);
                        encodedStrings[4] = TokenDecoder.unscramble("",
                                (byte) 124, 67);
                        encodedStrings[5] = PhraseDecoder.unscramble("",
                                (byte) 124, 67);
                        encodedStrings[6] = StringDecoder.unshuffle("",
                                (byte) 124, 66);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecoder.unwrap("",
                                (byte) 124, 68);
                        break;
                    case 4:
                        encodedStrings[0] = WordDecoder.unseal("",
                                (byte) 124, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public void run() {
        // the first attempt is not logged, every retry is
        int firstAttempt = RedisChannelSubscriber.firstAttemptFlag;
        // All three conditions are checked again after every subscribe pass, whether it returned
        // normally or failed, so close, an interrupt or a closed pool or cluster ends the loop.
        while (!closed && !Thread.interrupted() && hasLiveNodes()) {
            try {
                if (firstAttempt != 0) {
                    firstAttempt = clearedFlag;
                } else {
                    Logger2.info(subscribeLogPrefix(subscribeLogIndex & indexMask,
                            RedisChannelSubscriber.subscribeLogKey) + channel
                            + subscribeLogSuffix(subscribeSuffixIndex, subscribeSuffixKey ^ subscribeSuffixMask),
                            new Object[subscribeLogArgCount]);
                }
                // subscribe blocks this thread and delivers messages to onMessage until the
                // subscription is ended by unsubscribe or by an error.
                UnifiedJedis jedis = connectionHolder.broker;
                // A fresh array is built on each attempt; channelSlot chooses the slot that holds
                // this subscriber's channel.
                String[] channels = new String[channelCount];
                channels[channelSlot] = channel;
                jedis.subscribe(this, channels);
            } catch (Exception e) {
                // An exception raised after close has started comes from the shutdown itself, so
                // it ends the thread without being logged or retried.
                if (closed) {
                    return;
                }
                Logger2.error(subscribeFailurePrefix(failurePrefixIndex, failurePrefixKey ^ failurePrefixMask)
                        + channel + subscribeFailureSuffix(failureSuffixIndex, failureSuffixKey ^ failureSuffixMask),
                        e, new Object[failureLogArgCount]);
                // A best-effort unsubscribe clears any half-open subscription before the retry;
                // its own failure is ignored because the loop tries again anyway.
                try {
                    unsubscribe();
                } catch (Exception ignored) {
                }
                try {
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag cleared by sleep, so Thread.interrupted() in the
                    // loop condition sees it and the loop exits.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void onMessage(String channel, String message) {
        // The channel parameter hides the field; messages from any other channel on the same
        // connection are dropped without reaching the listener.
        if (!channel.equals(this.channel)) {
            return;
        }
        messageListener.accept(message);
    }

    // decrypts and caches the string at the given index; looked up by name from the call site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants to give the DES key, so each index
        // has its own key, built in the same big-endian way as in loadEncodedStrings.
        long derivedKey = key ^ 0x6dL ^ 0xf663029d0ed22424L;
        // Decrypts only on a cache miss; the check and the store are not locked, so two threads
        // may both decrypt the same index, and both then store the same text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.unshuffle("",
                        (byte) 6, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Acts as the call-site bootstrap: it looks up a static method of this class by a
     * runtime-built name and descriptor, adapts it to the requested type with asType and wraps it
     * in a MutableCallSite. A failure is wrapped in a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisChannelSubscriber.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("",
                    (byte) 50, 65), RedisChannelSubscriber.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TokenDecoder.unwrap("",
                    (byte) 50, 68) + name + MessageDecoder.unseal("", (byte) 50, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Reports whether the client can still serve a subscription: for a pooled client the pool must
     * be open, and for a cluster client the node map must be non-empty. Each branch returns the
     * lowest bit of a static flag, and any other client type throws with its class name appended.
     */
    private boolean hasLiveNodes() {
        UnifiedJedis jedis = connectionHolder.broker;
        if (jedis instanceof JedisPooled) {
            return !((JedisPooled) jedis).getPool().isClosed() ? (poolOpenResult & 1) != 0 : (poolClosedResult & 1) != 0;
        }
        if (jedis instanceof JedisCluster) {
            return !((JedisCluster) jedis).getClusterNodes().isEmpty()
                    ? (clusterNodesResult & 1) != 0 : (noClusterNodesResult & 1) != 0;
        }
        throw new RuntimeException(unsupportedClientMessage(unsupportedIndex, unsupportedKey ^ unsupportedMask)
                + jedis.getClass().getName());
    }

    @Override
    public void close() {
        // The flag is set before unsubscribing, so the subscribe failure or return that
        // unsubscribe triggers in run is seen as a shutdown, not as a connection error.
        closed = closedValue != 0;
        try {
            unsubscribe();
        } catch (Exception ex) {
            // A failed unsubscribe is logged but not rethrown, so close always returns and the
            // subscriber stays marked closed.
            Logger2.error(closeLogPrefix(closePrefixIndex, closePrefixKey ^ closePrefixMask) + channel
                    + closeLogSuffix(closeSuffixIndex, closeSuffixKey ^ closeSuffixMask), ex,
                    new Object[closeLogArgCount]);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that does not declare it;
     * returning RuntimeException lets callers write throw sneakyThrow(x) so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each log-text helper owns one CallSiteCell slot: this one uses slot 0, and the others use
     * slots 2 to 7. On first use it links a call site through bootstrapHandle with the (int, long)
     * to String type, then calls its target with the caller's index and key.
     */
    private static String subscribeLogPrefix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only the first result for a slot, so if two threads link at the same
                // time, both go on with whichever call site or error was stored first.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call on this slot throws the
                // same error from get() instead of linking again.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here to be exactly (int, long)String, which is
            // the type site checked against the call site's target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Uses slot 1 to cache the handle of this class's bootstrap-shaped static method; a reflective
     * lookup failure is turned into the matching LinkageError by failure before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(RedisChannelSubscriber.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature shape of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call type every log-text helper links and invokes: (int, long) returning String, the
     * same shape as a(int, long).
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String subscribeLogSuffix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String subscribeFailurePrefix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String subscribeFailureSuffix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String unsupportedClientMessage(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String closeLogPrefix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String closeLogSuffix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per slot of an
     * eight-slot atomic array shared by all the helpers above.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so the returned cell may have been made by
         * another thread; callers must use the returned cell, not the one they built.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type, in the order bootstrap expects; arguments[2] is the
         * requested MethodType, which the new site's target must match exactly. Errors pass
         * through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters; its result is passed through an identity handle for the class in
         * arguments[2], which casts it to that type or fails.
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
         * Maps a reflective lookup failure to the matching LinkageError: IllegalAccess,
         * NoSuchMethod and NoSuchField each get their own error type, and anything else becomes
         * IncompatibleClassChangeError. A LinkageError cause is returned as it is.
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
            // Keeps the deepest known cause: the exception's own cause if present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
