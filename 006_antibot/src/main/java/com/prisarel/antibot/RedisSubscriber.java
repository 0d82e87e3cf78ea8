/*
 * Keeps a Redis pub/sub subscription open on one channel and passes each message on that channel
 * to a consumer. The run loop calls subscribe on the shared client and, if it throws, logs,
 * unsubscribes, waits 5 seconds and tries again while the client still looks alive. close sets the
 * closed flag before unsubscribing, so the loop stops instead of subscribing again. Log text comes
 * from the static decryptSite helpers, which link a call site to method a through a slot cache and
 * read from a string table that the static initializer fills.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.JedisPubSub;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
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
 * Built through a package-private constructor that takes the three final fields in order: holder,
 * channel, listener; closed starts false.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RedisSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * Holder of the Jedis client; decodedCache on it is read afresh on each liveness check and
     * subscribe call.
     */
    private final JedisHolder connection;
    /**
     * The one channel subscribed to; onMessage drops messages from any other channel.
     */
    private final String channel;
    /**
     * Called with the message body only, on the thread that is running run.
     */
    private final Consumer<String> messageListener;
    /**
     * Set only by close, and checked by run both in the loop test and after a failed subscribe.
     */
    private boolean closed;

    @Override
    public void close() {
        // Set before unsubscribe so that when the blocked subscribe in run returns or throws, the
        // loop exits rather than logging and subscribing again.
        closed = true;
        try {
            // Failures here are logged with the channel name and not rethrown, so close never
            // throws.
            unsubscribe();
        } catch (Exception e) {
            ErrorLogger.log(decryptSite0(closeErrorKey & closeErrorMask, closeErrorSeed) + channel + decryptSite1(closeErrorSuffixKey, closeErrorSuffixSeed), e);
        }
    }

    private boolean isConnectionAlive() {
        // Only the two client kinds below are handled; any other type reaches the throw at the
        // end.
        UnifiedJedis jedis = connection.decodedCache;
        if (jedis instanceof JedisPooled) {
            // A pooled client counts as alive while its pool is open, and this check yields true.
            if (!((JedisPooled) jedis).getPool().isClosed()) {
                return (1 & 1) != 0;
            }

            return (0 & 1) != 0;
        } else if (jedis instanceof JedisCluster) {
            // A cluster client counts as alive while it still knows at least one node.
            Map<String, ?> nodes = ((JedisCluster) jedis).getClusterNodes();
            if (!nodes.isEmpty()) {
                return (1 & 1) != 0;
            }

            return (0 & 1) != 0;
        }

        // The message ends with the runtime class name of the client, which shows which unhandled
        // type was met.
        throw new RuntimeException(decryptSite2(unknownTypeKey, unknownTypeSeed ^ unknownTypeSeedMask) + ((Object) jedis).getClass().getName());
    }

    @Override
    public void run() {
        // Marks the first pass so the resubscribe notice is logged only on later passes, after a
        // failure.
        boolean firstLoop = true;

        // Thread.interrupted clears the interrupt flag when it reads it. The flag is restored in
        // the sleep handler below, so an interrupt during the wait still ends the loop on this
        // check.
        while (!closed && !Thread.interrupted() && isConnectionAlive()) {
            try {
                // Every pass after the first follows a failed subscribe, so the info line records
                // a retry for this channel.
                if (!firstLoop) {
                    ErrorLogger.info(decryptSite3(resubscribeKey & resubscribeMask, resubscribeSeed) + channel + decryptSite4(resubscribeSuffixKey & resubscribeSuffixMask, resubscribeSuffixSeed));
                } else {
                    firstLoop = false;
                }
                // Jedis subscribe blocks this thread while the subscription lasts, and this object
                // receives the callbacks. A normal return loops back to the test above.
                connection.decodedCache.subscribe(this, channel);
            } catch (Exception e) {
                // An exception raised because close unsubscribed is expected, so the loop leaves
                // without logging or waiting.
                if (closed) {
                    break;
                }
                ErrorLogger.log(decryptSite5(subscribeErrorKey, subscribeErrorSeed) + channel + decryptSite6(subscribeErrorSuffixKey, subscribeErrorSuffixSeed), e);

                try {
                    // Clears any half-open subscription state before the next attempt; errors from
                    // it are ignored because the failure has already been logged.
                    unsubscribe();
                } catch (Exception ignored) {
                }

                try {
                    // A fixed 5000 ms pause between attempts keeps a dead server from being
                    // retried in a tight loop.
                    Thread.sleep(5000L);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag so the next loop check ends the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Jedis calls this for each message received on the subscribed channels.
     */
    @Override
    public void onMessage(String channel, String message) {
        if (!channel.equals(this.channel)) {
            return;
        }
        // Any exception from the listener propagates out of this callback into the subscribe loop.
        messageListener.accept(message);
    }

    // Decrypts and caches an entry of encryptedStrings; found by its name "a" in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit key from the argument and two constants. Each table entry is
        // decrypted on its first request and then served from decryptedCache.
        long localKey = key ^ 0x16L ^ 0x93cf2ce0717f6e5fL;
        if (decryptedCache[index] == null) {
            Cipher localCipher;
            SecretKeyFactory localFactory;
            try {
                // Any failure to obtain the cipher or key factory is turned into one
                // RuntimeException.
                localCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                localFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherM.unscramble("", (byte) 114, 67));
            }

            // Splits localKey into 8 big-endian bytes. For example, 0x0102030405060708 gives bytes
            // 01, 02 and so on through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (localKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i moves byte i to the top, and >>> 56 brings it down alone;
                // for i = 1 in the example this yields 02.
                keyBytes[i] = (byte) (localKey << (i * 8) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the factory,
            // with an 8-byte IV.
            localCipher.init(2, localFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded and then decrypted, and the bytes are read as UTF-8; a
            // wrong key shows up as BadPaddingException.
            decryptedCache[index] = new String(localCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Bootstrap in the invokedynamic shape (lookup, name, type): it finds a static method of this
     * class and wraps it in a call site.
     */
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String label, java.lang.invoke.MethodType sig) {
        try {
            java.lang.invoke.MethodHandle handle = caller.findStatic(
                RedisSubscriber.class,
                new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8),
            java.lang.invoke.MethodType.fromMethodDescriptorString(StringCipherE.unmask("", (byte) 59, 68), RedisSubscriber.class.getClassLoader())
            );
            // asType adapts the found handle to the requested signature, so the site's target has
            // exactly the type that link checks.
            return new java.lang.invoke.MutableCallSite(handle.asType(sig));
        } catch (Exception e) {
            // The error message carries the call-site name and signature, and the original
            // exception is kept as the cause.
            throw new RuntimeException(StringDecoderC.decipher("", (byte) 59, 66) + label + XorStringDecoder.decode("", (byte) 59, 65) + sig.toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it. Callers
     * write throw rethrowUnchecked(x) so the compiler sees the statement end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds one linked value or linking error per slot, so each helper links once and then reuses
     * the result or the failure.
     */
    private static final class CallSiteCache {
        /**
         * Eight slots: 0 for decryptSite0, 1 for bootstrapHandle, and 2 to 7 for decryptSite1 to
         * decryptSite6.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache>(8);
        /**
         * Exactly one of value and error is meant to be set; get prefers error.
         */
        final Object value;
        final java.lang.LinkageError error;

        CallSiteCache(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet against null keeps the first entry stored. Re-reading the slot makes a
         * thread that lost the race return the winner's entry, so all callers see one result.
         */
        static CallSiteCache keep(int slot, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Rethrows the stored error, so a slot whose linking failed fails the same way on
            // every later call.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and checks the call site it returns.
         */
        static Object link(java.lang.invoke.MethodHandle method, Object... args) {
            try {
                // Errors from the bootstrap pass through as they are; any other Throwable is
                // wrapped in BootstrapMethodError.
                Object value = method.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) value;
                // args[2] is the requested MethodType. The check matters because the callers use
                // invokeExact, which needs the target's type to match exactly.
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for bootstrap methods that return a constant: the handle must take a Lookup
         * first and at least two arguments.
         */
        static Object constant(java.lang.invoke.MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                Object handle = method.invokeWithArguments(args);
                // args[2] is used as a Class here; passing the result through an identity handle
                // of that class checks that the constant fits it.
                java.lang.invoke.MethodHandle coerced = java.lang.invoke.MethodHandles.identity((Class<?>) args[2]);
                return coerced.invoke(handle);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the LinkageError that linking code expects.
         */
        static java.lang.LinkageError toError(java.lang.ReflectiveOperationException e) {
            // A LinkageError already inside the exception is returned as it is, without wrapping.
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below replace it with
            // the matching access, method or field error.
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(e.getMessage());
            // The cause is the inner cause when there is one, else the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as rethrowUnchecked, used by the decryptSite helpers.
         */
        static <T extends Throwable> RuntimeException rethrowAs(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Each decryptSite helper follows the same pattern with its own slot: link once, cache the
     * site or the error, then call the site's target with the two arguments.
     */
    private static String decryptSite0(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // A LinkageError from linking is cached as well, so later calls rethrow it instead
                // of retrying.
                cache = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // getTarget is read on every call, so a new target set on this MutableCallSite takes
            // effect.
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            // invokeExact needs the static types (int, long) to String here to match the target;
            // the casts and parameter types supply them.
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Looks up the bootstrap method once and caches it in slot 1 for every decryptSite helper.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup()
                    .findStatic(RedisSubscriber.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                // Lookup failures are cached as the LinkageError form from toError.
                cache = CallSiteCache.keep(1, null, CallSiteCache.toError(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) cache.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the bootstrap shape that bootstrapHandle looks up
     * and link calls.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
        return mt;
    }

    /**
     * (int, long) to String; it is passed as the requested type, and link checks the site against
     * it.
     */
    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);
        return mt;
    }

    /**
     * Uses slot 2.
     */
    private static String decryptSite1(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Uses slot 3; its argument is built with XOR instead of AND.
     */
    private static String decryptSite2(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Uses slot 4.
     */
    private static String decryptSite3(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Uses slot 5.
     */
    private static String decryptSite4(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Uses slot 6.
     */
    private static String decryptSite5(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Uses slot 7, the last slot in cells.
     */
    private static String decryptSite6(int siteKey, long siteSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            java.lang.invoke.MethodHandle handle = ((java.lang.invoke.CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(siteKey, siteSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowAs(throwable);
        }
    }

    /**
     * Each log message has a key and a seed, with a mask for some, and the call sites combine them
     * with & or ^ before passing them on.
     */
    private static int resubscribeKey = Integer.reverse(0);
    private static int resubscribeMask = -1 >>> 146 | -1 << -146;
    private static long resubscribeSeed = Long.reverse(8384052519672556624L);
    private static int resubscribeSuffixKey = 256 >>> 232 | 256 << -232;
    private static int resubscribeSuffixMask = Integer.reverse(-1);
    private static long resubscribeSuffixSeed = Long.reverse(8384052519672556624L);
    private static int subscribeErrorKey = 1048576 >>> 115 | 1048576 << -115;
    private static long subscribeErrorSeed = Long.reverse(8384052519672556624L);
    private static int subscribeErrorSuffixKey = 24576 >>> 13 | 24576 << -13;
    private static long subscribeErrorSuffixSeed = Long.reverse(8384052519672556624L);
    private static int unknownTypeKey = Integer.reverse(536870912);
    private static long unknownTypeSeed = Long.reverse(2042984244334898256L);
    private static long unknownTypeSeedMask = Long.reverse(7493989779944505344L);
    private static int closeErrorKey = Integer.reverse(-1610612736);
    private static int closeErrorMask = -1 >>> 251 | -1 << -251;
    private static long closeErrorSeed = Long.reverse(8384052519672556624L);
    private static int closeErrorSuffixKey = 6291456 >>> 148 | 6291456 << -148;
    private static long closeErrorSuffixSeed = Long.reverse(8384052519672556624L);
    /**
     * The two sizes below set the lengths of decryptedCache and encryptedStrings; any index passed
     * to a must be below both.
     */
    private static int cacheSize = Integer.reverse(-536870912);
    private static int encryptedSize = (-1073741823 >>> 190 | -1073741823 << -190) & ~0;
    private static long cryptKey;
    private static String[] decryptedCache;

    private static String[] encryptedStrings;
    static {
        // The arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Failures in initStrings are rethrown unchecked, so they surface while the class is being
        // initialised.
        initStrings();
    }

    private static void initStrings() {
        try {
            // Sets the shared key before the local key is derived from it, with the same constant
            // that a uses.
            cryptKey = 735409078536526392L;
            long localKey = cryptKey ^ 0x93cf2ce0717f6e5fL;

            Cipher localCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory localFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Same big-endian byte split as in a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (localKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (localKey << (i * 8) >>> 56);
            }

            localCipher.init(2, localFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With batchCount at 1 the loop makes a single pass with batch 0.
            int batchCount = 1;
            for (int batch = 0; batch < batchCount; batch++) {
                switch (batch) {
                    case 0:
                        // Case 0 fills entries 0 to 6 of the table.
                        encryptedStrings[0] = EncodedStrings14.decipher("", (byte) 17, 66);
                        encryptedStrings[1] = Decoder.deobfuscate("", (byte) 17, 70);
                        encryptedStrings[2] = StringCipherE.unscramble("", (byte) 17, 67);
                        encryptedStrings[3] = Decoder.decipher("", (byte) 17, 66);
                        encryptedStrings[4] = StringCipherM.unscramble("", (byte) 17, 67);
                        encryptedStrings[5] = AddressStrings.unmask("", (byte) 17, 68);
                        encryptedStrings[6] = StringCipherM.decode("", (byte) 17, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageStrings.decipher("", (byte) 17, 66);
                        encryptedStrings[1] = AddressStrings.decode("", (byte) 17, 65);
                        encryptedStrings[2] = ErrorMessages.decipher("", (byte) 17, 66);
                        encryptedStrings[3] = StringDecoder2.unmask("", (byte) 17, 68);
                        encryptedStrings[4] = StringDecoderC3.unscramble("", (byte) 17, 67);
                        encryptedStrings[5] = XorStringDecoder.unmask("", (byte) 17, 68);
                        encryptedStrings[6] = StringCipherG.decode("", (byte) 17, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder27.unscramble("", (byte) 17, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderN.deobfuscate("", (byte) 17, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }
}
