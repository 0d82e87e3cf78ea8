/*
 * Keeps one Redis pub/sub subscription open on a single channel and hands each message on that
 * channel to a consumer. A thread runs run(), which blocks inside the client's subscribe call.
 * When that call fails, run() logs, unsubscribes, waits retryDelayMs and subscribes again, for as
 * long as the listener is open, the thread is not interrupted and hasLiveConnection reports the
 * client usable. close() sets the shared closed flag before unsubscribing, so the failure that
 * unsubscribing can cause ends the loop instead of being retried. Log text comes from the decrypt*
 * methods, each of which links a call site once per slot of CallSiteLinkage.cells and then invokes
 * it.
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

/**
 * Extends the client's pub/sub callback type, so the instance itself is passed to subscribe and
 * its onMessage runs on the thread that is blocked in run().
 */
class RedisChannelListener extends JedisPubSub implements Closeable, Runnable {

    /**
     * Supplies the Redis client; its jedis field is read again on every loop pass and every
     * liveness check rather than kept here.
     */
    private final RedisMessenger holder;
    private final String channel;
    private final Consumer<String> messageHandler;
    /**
     * Written only by close(); run() reads it both in the loop condition and in its catch block.
     */
    private boolean closed;

    RedisChannelListener(RedisMessenger holder, String channel, Consumer<String> messageHandler) {
        this.holder = holder;
        this.channel = channel;
        this.messageHandler = messageHandler;
    }

    @Override
    public void run() {
        // Non-zero on the first pass only; later passes log the resubscription.
        int runStart = runStartA4;
        // Thread.interrupted() clears the flag it reads, but a true result leaves the loop at
        // once, so nothing later depends on the flag.
        while (!closed && !Thread.interrupted() && hasLiveConnection()) {
            try {
                // runStartA4 evaluates to 1: 16777216 is 2^24, shifting right by 184 mod 32 = 24
                // gives 1, and shifting left by 8 overflows to 0. The first pass therefore only
                // sets runStart to runFlagB, which is Integer.reverse(0) = 0.
                if (runStart != 0) {
                    runStart = runFlagB;
                } else {
                    Logger2.info(decryptSubscribeStart(runStartC2, subscribeSeedD ^ subscribeSeedE) + channel + decryptChannelSuffix(subscribeMaskF & maskG, keyHigh));
                }
                // Read on each pass, so a retry subscribes through whatever client holder holds at
                // that moment.
                UnifiedJedis jedis = holder.jedis;
                // channelCount is Integer.reverse(Integer.MIN_VALUE) = 1 and channelIndex is 0,
                // which gives a one-element array holding this listener's channel.
                String[] channels = new String[channelCount];
                channels[channelIndex] = channel;
                // Blocks until the subscription ends; a normal return goes back to the loop
                // condition and subscribes again if the listener is still open and the client
                // still live.
                jedis.subscribe(this, channels);
            } catch (Exception ex) {
                // close() sets closed before it unsubscribes, so an exception caused by that
                // unsubscribe ends the loop here without an error being logged.
                if (closed) {
                    break;
                }
                Logger2.error(decryptErrorPrefix(siteIndexK, subscribeFlag) + channel + decryptErrorSuffix(maskM & maskN, siteSeedO), ex);
                try {
                    // Drops any half-open subscription state before the retry; a failure here is
                    // ignored because the retry follows either way.
                    unsubscribe();
                } catch (Exception ignored) {
                }
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException interrupt) {
                    // Restores the interrupt flag that sleep cleared, so the next loop check sees
                    // it and the thread stops.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void onMessage(String channel, String message) {
        // The parameter shadows the field, and messages for any other channel are dropped; a null
        // channel argument throws here.
        if (!channel.equals(this.channel)) {
            return;
        }
        messageHandler.accept(message);
    }

    /**
     * Builds a MutableCallSite aimed at a static method of this class. The method name comes from
     * a one-byte array and the descriptor from MessageCatalogQ, and asType adapts the handle to
     * the type the caller asked for. Any lookup or descriptor failure is rethrown as a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisChannelListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogQ.load("", (byte) 126, 65),
                            RedisChannelListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderTwo.decode("", (byte) 126, 68) + name
                    + StringDecoderThree.lookup("", (byte) 126, 69) + type.toString(), e);
        }
    }

    /**
     * Takes untyped arguments and casts them, so a non-String argument throws ClassCastException
     * before onMessage runs.
     */
    public void onMessageBridge(Object channel, Object message) {
        onMessage((String) channel, (String) message);
    }

    /**
     * Returns true while a pooled client's pool is open or a cluster client still knows at least
     * one node, and false otherwise. pooledFlagQ and clusterFlagS evaluate to 1, while
     * closedPoolFlagR and emptyClusterFlagT evaluate to 0. For example, clusterFlagS is 2^28
     * shifted right by 92 mod 32 = 28, giving 1, with the left shift by 4 overflowing to 0.
     */
    private boolean hasLiveConnection() {
        UnifiedJedis jedis = holder.jedis;
        if (jedis instanceof JedisPooled) {
            return !((JedisPooled) jedis).getPool().isClosed() ? (pooledFlagQ & 1) != 0 : (closedPoolFlagR & 1) != 0;
        }
        if (jedis instanceof JedisCluster) {
            return !((JedisCluster) jedis).getClusterNodes().isEmpty() ? (clusterFlagS & 1) != 0 : (emptyClusterFlagT & 1) != 0;
        }
        // Any client type other than the two checked above throws, and the message ends with the
        // client's class name.
        throw new RuntimeException(decryptUnsupported(siteIndexU, errSeedV) + jedis.getClass().getName());
    }

    @Override
    public void close() {
        // closeFlagW evaluates to 1 (2^27 shifted right by 123 mod 32 = 27), so this always sets
        // closed to true. It has to come before unsubscribe so that run() treats the resulting
        // exception as a shutdown.
        closed = closeFlagW != 0;
        try {
            unsubscribe();
        } catch (Exception ex) {
            // A failed unsubscribe is logged rather than thrown, so close() itself does not fail.
            Logger2.error(decryptCloseErrorPrefix(closeSiteX, closeSeedY ^ closeSeedZ) + channel + decryptCloseErrorSuffix(closeMaskAa, closeSeedAb ^ closeSeedAc), ex);
        }
    }

    /**
     * Each int written as x >>> n | x << -n (or ~n + 1, which is the same value) rotates x right
     * by n mod 32. For example, maskG is -1 >>> 29 | -1 << 3, which is 7 | -8 = -1.
     */
    private static int runStartA4 = 16777216 >>> 184 | 16777216 << ~184 + 1;
    private static long keySeed;
    private static int runFlagB = Integer.reverse(0);
    private static int runStartC2 = Integer.reverse(0);
    private static long subscribeSeedD = Long.reverse(4446551862835236943L);
    private static long subscribeSeedE = Long.reverse(-5188146770730811392L);
    private static int subscribeMaskF = Integer.reverse(Integer.MIN_VALUE);
    private static int maskG = -1 >>> 157 | -1 << ~157 + 1;
    private static long keyHigh = Long.reverse(-8812045440143503281L);
    private static int channelCount = Integer.reverse(Integer.MIN_VALUE);
    private static int channelIndex = Integer.reverse(0);
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2. maskM reverses to 3 and maskN is -1, so the
     * int arguments at the seven log sites come out as 0 through 6: start, channel suffix, error
     * prefix, error suffix, unsupported client, close prefix, close suffix.
     */
    private static int siteIndexK = Integer.reverse(1073741824);
    private static long subscribeFlag = Long.reverse(-8812045440143503281L);
    private static int maskM = Integer.reverse(-1073741824);
    private static int maskN = -1 >>> 35 | -1 << -35;
    private static long siteSeedO = Long.reverse(-8812045440143503281L);
    private static long retryDelayMs = Long.reverse(1281274093986906112L);
    private static int pooledFlagQ = Integer.reverse(Integer.MIN_VALUE);
    private static int closedPoolFlagR = 0 >>> 88 | 0 << ~88 + 1;
    private static int clusterFlagS = 268435456 >>> 92 | 268435456 << ~92 + 1;
    private static int emptyClusterFlagT = Integer.reverse(0);
    private static int siteIndexU = 512 >>> 39 | 512 << -39;
    private static long errSeedV = Long.reverse(-8812045440143503281L);
    private static int closeFlagW = 134217728 >>> 123 | 134217728 << ~123 + 1;
    /**
     * Reversing 0xA0000000 gives binary 101, which is 5; closeMaskAa below rotates 3·2^19 right by
     * 18, giving 6.
     */
    private static int closeSiteX = Integer.reverse(-1610612736);
    private static long closeSeedY = Long.reverse(4446551862835236943L);
    private static long closeSeedZ = Long.reverse(-5188146770730811392L);
    private static int closeMaskAa = (1572864 >>> 18 | 1572864 << ~18 + 1) & ~0;
    private static long closeSeedAb = Long.reverse(4446551862835236943L);
    private static long closeSeedAc = Long.reverse(-5188146770730811392L);

    /**
     * 29360128 is 7·2^22 and rotating it right by 246 mod 32 = 22 leaves 7; tableSizeAe, 7·2^21
     * rotated by 21, is also 7. Both arrays therefore hold seven slots, numbered 0 to 6.
     */
    private static int cacheSizeAd = 29360128 >>> 246 | 29360128 << -246;

    private static String[] decryptCache = new String[cacheSizeAd];
    private static int tableSizeAe = 14680064 >>> 117 | 14680064 << -117;
    private static String[] encryptedTable = new String[tableSizeAe];

    static {
        // Static initializers run in textual order, so both arrays exist before initTables fills
        // encryptedTable; moving this block above the array fields would make the writes throw
        // NullPointerException.
        initTables();
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x1DL ^ 0x653476f49951e519L;
        // Each slot is decrypted at most once per cached result; after that the seed argument is
        // ignored for that index.
        if (decryptCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 74, 68));
            }
            // Packs key big-endian into 8 bytes: byte i holds bits 63-8i down to 56-8i. For
            // example, byte 1 is (key << 8) >>> 56. DESKeySpec reads these 8 bytes as the key.
            byte[] keyb = new byte[8];
            keyb[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyb[i] = (byte) (key << (8 * i) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it with a zero IV, and stores the result
            // read as UTF-8.
            decryptCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    private static void initTables() {
        try {
            keySeed = -1005809313135284804L;
            // seedValue is keySeed XOR the same constant that a mixes in, so a call to a with seed
            // keySeed ^ 0x1D would derive this same key.
            long seedValue = keySeed ^ 0x653476f49951e519L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seedValue << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int step = 0x0;
            int limit = 0x1;
            int iteration = 0x0;
            // step + limit * iteration++ is 0 + 1·0 = 0, so only case 0 runs and fills slots 0 to
            // 6.
            switch (step + limit * iteration++) {
                case 0x0:
                    encryptedTable[0x0] = MessageCatalogL.fetch("", (byte) 66, 66);
                    encryptedTable[0x1] = MessageCatalogN.read("", (byte) 66, 70);
                    encryptedTable[0x2] = MessageCatalogF.fetch("", (byte) 66, 66);
                    encryptedTable[0x3] = MessageCatalogG.read("", (byte) 66, 70);
                    encryptedTable[0x4] = MessageCatalogQ.decode("", (byte) 66, 68);
                    encryptedTable[0x5] = StringDecoderTwo.lookup("", (byte) 66, 69);
                    encryptedTable[0x6] = MessageCatalogB.decode("", (byte) 66, 68);
                    break;
                case 0x1:
                    encryptedTable[0x0] = StringDecoderTwo.decode("", (byte) 66, 68);
                    encryptedTable[0x1] = MessageCatalogO.decode("", (byte) 66, 68);
                    encryptedTable[0x2] = MessageCatalogP.decode("", (byte) 66, 68);
                    encryptedTable[0x3] = MessageCatalogR.fetch("", (byte) 66, 66);
                    encryptedTable[0x4] = MessageCatalogM.decode("", (byte) 66, 68);
                    encryptedTable[0x5] = MessageCatalogL.resolve("", (byte) 66, 67);
                    encryptedTable[0x6] = MessageCatalogN.resolve("", (byte) 66, 67);
                    break;
                case 0x2:
                    encryptedTable[0x0] = MessageCatalogS.read("", (byte) 66, 70);
                    break;
                case 0x4:
                    encryptedTable[0x0] = StringDecoderG.decode("", (byte) 66, 68);
                    break;
            }
        } catch (Throwable throwable) {
            // A failure that is not an Error reaches the JVM as ExceptionInInitializerError, and
            // later uses of the class then fail with NoClassDefFoundError.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked throwable passes through without
     * a throws clause. The RuntimeException return type lets callers write throw, so the compiler
     * sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSubscribeStart(int p0, long p1) {
        // Slot 0 holds this site's linkage, which is built on first use and reused after that. A
        // LinkageError is stored as well, so every later call rethrows that same error instead of
        // trying to link again.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String to match the target
            // exactly, which CallSiteLinkage.site checked against decryptSiteType().
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle resolveBootstrapHandle() {
        // Slot 1 caches the bootstrap handle that all seven decrypt methods share. A
        // ReflectiveOperationException is turned into the matching LinkageError and cached like
        // any other linkage failure.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RedisChannelListener.class, "", bootstrapLookupType()), null);
            } catch (ReflectiveOperationException ex) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the same parameter and return shape bootstrapDecrypt
     * has.
     */
    private static MethodType bootstrapLookupType() {
        Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] p = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Works like decryptSubscribeStart but keeps its linkage in slot 2; the following decrypt
     * methods use slots 3 to 7, because slot 1 is taken by the bootstrap handle.
     */
    private static String decryptChannelSuffix(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptErrorPrefix(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptErrorSuffix(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptUnsupported(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptCloseErrorPrefix(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptCloseErrorSuffix(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches the result of one linkage step per slot: either the linked object or the LinkageError
     * it raised. Once set, a slot is never replaced.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            // Only the first value stored in a slot wins; a thread that loses the race gets back
            // the winner's entry, so all callers see one result.
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the stored linkage failure on every access, so a failed site keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the MethodType the target must have
         * exactly. Errors propagate unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through identity on the class given as args[2], which
         * checks the result against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it maps access,
         * method and field lookup failures to their Error counterparts, and any other failure to
         * IncompatibleClassChangeError, with the original as cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used to let Throwable from invokeExact
         * escape the decrypt methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
