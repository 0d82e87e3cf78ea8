/*
 * Subscribes to one Redis pub/sub channel on a background loop and passes each message for that
 * channel to a consumer. After a failure it resubscribes after a five-second pause, for as long as
 * the client still looks connected. close() stops the loop. Log texts are built from pieces kept
 * as Base64 ciphertext in stringPool. Each piece is decrypted on first use by a and cached in
 * valuePool. The pieces are reached through seven helpers. Each helper lazily links a call site
 * through bootstrap and keeps the outcome in a Linkage cell.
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
 * Lombok builds a constructor for the three final fields only, so closed always starts as false.
 */
@RequiredArgsConstructor
class RedisSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * Base64 ciphertext for each log piece, filled once by the static loader and indexed by the
     * int passed to a.
     */
    private static String[] stringPool = new String[7];
    /**
     * Decrypted text for each stringPool slot; a slot stays null until a first decrypts it.
     */
    private static String[] valuePool = new String[7];
    /**
     * Assigned in the loader and combined with a constant there to form the loader's key.
     */
    private static long cipherSeed;
    private static long plainKey = Long.reverse(934676956532531676L);
    private static long splitKeyLeft = Long.reverse(-7568119139942964772L);
    private static long splitKeyRight = Long.reverse(-7349874591868649472L);

    static {
        loadEncryptedStrings();
    }

    /**
     * Holds the client read on every loop check and subscribe attempt, so a client swapped into
     * the holder is picked up on the next pass.
     */
    private final RedisBridge connectionHolder;
    private final String channel;
    private final Consumer<String> messageListener;
    /**
     * Set by close() and read by run(), both in the loop condition and in the catch, so a failure
     * caused by closing ends the loop without an error log.
     */
    private boolean closed;

    /**
     * Runs until the listener is closed, the thread is interrupted, or isConnected() reports the
     * client gone. isConnected() sits in the loop condition, outside the try, so its exception for
     * an unsupported client type ends run() instead of being retried.
     */
    @Override
    public void run() {
        // Only attempts after the first one are logged.
        boolean firstAttempt = true;
        while (!closed && !Thread.interrupted() && isConnected()) {
            try {
                // Later passes come after a subscribe that returned or failed, so only
                // resubscriptions are logged.
                if (firstAttempt) {
                    firstAttempt = false;
                } else {
                    AppLogger.info(subscribeLogStart(0, plainKey) + channel
                            + subscribeLogEnd(1, splitKeyLeft ^ splitKeyRight), new Object[0]);
                }
                UnifiedJedis jedis = connectionHolder.jedis;
                // Blocks while this listener is subscribed. A normal return loops straight back
                // with no pause, and the loop conditions are checked again.
                jedis.subscribe(this, channel);
            } catch (Exception tagA) {
                if (closed) {
                    return;
                }
                AppLogger.error(failureLogStart(2, splitKeyLeft ^ splitKeyRight) + channel
                        + failureLogEnd(3, plainKey), tagA, new Object[0]);
                try {
                    // Resets this listener's subscription state before the retry; a failure here
                    // changes nothing about the retry, so it is ignored.
                    unsubscribe();
                } catch (Exception tagB) {
                }
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // Restores the flag that Thread.interrupted() in the loop condition reads, so
                    // an interrupt during the pause ends the loop on the next check.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Messages published on any other channel name are dropped; the received channel must be
     * non-null, since equals is called on it.
     */
    public void onMessage(String channel, String message) {
        if (channel.equals(this.channel)) {
            messageListener.accept(message);
        }
    }

    @Override
    public void close() {
        // Set before unsubscribing, so the exception this may raise inside run() is seen as a
        // shutdown rather than a failure.
        closed = true;
        try {
            unsubscribe();
        } catch (Exception e) {
            // An unsubscribe failure is logged but not rethrown, so close() always returns
            // normally.
            AppLogger.error(closeLogStart(5, plainKey) + channel + closeLogEnd(6, splitKeyLeft ^ splitKeyRight), e,
                    new Object[0]);
        }
    }

    /**
     * Runs from the static initializer; any Throwable is rethrown unchecked, which fails
     * initialization of the whole class.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherSeed = 4289322019939753833L;
            long key = cipherSeed ^ 0x5b515f0ed55cc1c4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 big-endian bytes. For example, 0x0102030405060708 gives
            // 01, 02, 03 and so on up to 08. Each later byte is shifted to the top and then down
            // to the low 8 bits.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first slot is ever filled, since the loop runs once.
            int slotCount = 1;
            for (int slot = 0; slot < slotCount; slot++) {
                switch (slot) {
                    case 0:
                        stringPool[0] = EncodedLines.decode("",
                                (byte) 84, 65);
                        stringPool[1] = EncodedPhrases.unpack("",
                                (byte) 84, 70);
                        stringPool[2] = EncodedLabels.unpack("",
                                (byte) 84, 70);
                        stringPool[3] = EncodedNotices.reveal("",
                                (byte) 84, 68);
                        stringPool[4] = EncodedMessages.unscramble("",
                                (byte) 84, 67);
                        stringPool[5] = EncodedPrompts.unmask("",
                                (byte) 84, 66);
                        stringPool[6] = EncodedCaptions.decode("",
                                (byte) 84, 65);
                        break;
                    case 1:
                        stringPool[0] = EncodedEntries.restore("",
                                (byte) 84, 69);
                        stringPool[1] = EncodedEntries.decode("",
                                (byte) 84, 65);
                        stringPool[2] = EncodedTerms.restore("",
                                (byte) 84, 69);
                        stringPool[3] = EncodedWords.unmask("",
                                (byte) 84, 66);
                        stringPool[4] = EncodedTexts.reveal("",
                                (byte) 84, 68);
                        stringPool[5] = EncodedSnippets.unpack("",
                                (byte) 84, 70);
                        stringPool[6] = EncodedMessages.restore("",
                                (byte) 84, 69);
                        break;
                    case 2:
                        stringPool[0] = EncodedEntries.unmask("",
                                (byte) 84, 66);
                        break;
                    case 4:
                        stringPool[0] = EncodedFragments.unscramble("",
                                (byte) 84, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Untyped entry into onMessage; either argument that is not a String raises
     * ClassCastException.
     */
    public void forwardMessage(Object x0, Object x1) {
        this.onMessage((String) x0, (String) x1);
    }

    /* Bootstrap for the invokedynamic string sites. */
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String slot, MethodType methodType) {
        try {
            return new MutableCallSite(callerLookup.findStatic(RedisSubscriber.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedDescriptors.restore("",
                            (byte) 63, 69), RedisSubscriber.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(EncodedFailures.reveal("",
                    (byte) 63, 68) + slot + EncodedDetails.restore("", (byte) 63, 69)
                    + methodType.toString(), e);
        }
    }

    /**
     * For a pooled client, "connected" means its pool is not closed. For a cluster client, it
     * means at least one node is known. Any other client type is rejected.
     */
    private boolean isConnected() {
        UnifiedJedis jedis = connectionHolder.jedis;
        if (jedis instanceof JedisPooled) {
            return !((JedisPooled) jedis).getPool().isClosed();
        }
        if (jedis instanceof JedisCluster) {
            return !((JedisCluster) jedis).getClusterNodes().isEmpty();
        }
        throw new RuntimeException(clientErrorStart(4, plainKey) + jedis.getClass().getName());
    }

    /**
     * Decrypts stringPool[index] with a DES key derived from key and caches the text in valuePool.
     * Later calls with the same index return the cache and ignore key, so only the key given on
     * the first call matters.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x59L ^ 0x5b515f0ed55cc1c4L;
        if (valuePool[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedErrors.unpack("",
                        (byte) 5, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            // Same big-endian byte split as in the loader, applied to the derived key.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            valuePool[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringPool[index])),
                    StandardCharsets.UTF_8);
        }
        return valuePool[index];
    }

    /**
     * The type parameter lets a checked Throwable pass without a throws clause. The declared
     * return type only lets callers write throw rethrow(t); it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use, then calls its target. invokeExact needs the exact type (int,
     * long) returning String, which is the type of a, so the String cast and argument types must
     * stay as they are. A LinkageError from linking is stored, so every later call rethrows the
     * same error.
     */
    private static String subscribeLogStart(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Cell 1 caches the handle of the bootstrap method shared by every call-site helper.
     * Reflective failures are turned into the matching LinkageError before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RedisSubscriber.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of an invokedynamic bootstrap: lookup, name and type in, call site out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type shared by every helper, matching a's parameters and return.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as subscribeLogStart, using cell 2.
     */
    private static String subscribeLogEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Same scheme, using cell 3.
     */
    private static String failureLogStart(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Same scheme, using cell 4.
     */
    private static String failureLogEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Same scheme, using cell 5; used only for isConnected()'s error message.
     */
    private static String clientErrorStart(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Same scheme, using cell 6.
     */
    private static String closeLogStart(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Same scheme, using cell 7, the last of the eight cells.
     */
    private static String closeLogEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Write-once holder for a linked value or the LinkageError that replaced it. There is one cell
     * per index in cells.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result. A thread that loses a race returns the
            // winner's entry, so all callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is replayed on every use rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It checks that the result is a CallSite
         * whose target type equals the requested type, arguments[2]. Errors pass through
         * unchanged; any other Throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup. The bootstrap
         * result is passed through the identity handle of the class in arguments[2], which casts
         * it to that class.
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
         * Maps a reflective exception to the LinkageError of the same kind. For example,
         * NoSuchMethodException("x") becomes NoSuchMethodError("x"). Any other kind becomes
         * IncompatibleClassChangeError, and a cause that is already a LinkageError is returned as
         * is.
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
            // The new error's cause is the original exception's cause, or the exception itself
            // when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
