/*
 * Runs a blocking Redis pub/sub subscription to one channel on the thread that calls run, and
 * passes each message body for that channel to a consumer. The run loop subscribes through the
 * shared RedisMessenger's UnifiedJedis client. If a pass fails, it logs, unsubscribes, sleeps and
 * tries again, for as long as the subscriber is not closed, the thread is not interrupted and
 * hasActiveConnection reports the pool or cluster usable. close sets the closed flag before it
 * unsubscribes, so the loop stops instead of retrying. Log text comes from the linkedStringN
 * helpers, which link their call site once through bootstrap to the static method a, and a lazily
 * turns entries of encryptedStrings into cached text.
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
 * Subscribes to a single Redis pub/sub channel and forwards its messages to a handler via
 * {@link #dispatchMessage(String, String)}.
 *
 * <p>While the listener is open and the connection is still usable, the loop subscribes again after
 * the subscription ends, waiting a fixed delay after failures.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RedisChannelSubscriber extends JedisPubSub implements Closeable, Runnable {

    /**
     * The jedis field of this connection is read afresh on every pass of run and in
     * hasActiveConnection, not captured once.
     */
    private final RedisMessenger connection;
    /**
     * This is the only channel subscribed, the one dispatchMessage compares against, and the name
     * put into every log line.
     */
    private final String channel;
    /**
     * Receives only the message body; the channel name is never passed on.
     */
    private final Consumer<String> messageHandler;
    /**
     * Written by close and read both at the top of each loop pass and inside run's catch block.
     */
    private boolean closed;

    /**
     * decryptedStrings caches the text that a produces for each index, and encryptedStrings holds
     * the Base64 input for that index; both arrays are sized 7 in the static block.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKey;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so run starts with its flag true; logFlagValue is
     * Integer.reverse(0), which is 0, so the flag turns false after the first pass.
     */
    private static int logFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int logFlagValue = Integer.reverse(0);
    private static int logSite;
    private static long channelKey;
    private static long keyD;
    private static int logFormatKey;
    private static long logKeyB;
    private static int logArgCount;
    private static int channelCount;
    private static int channelIndex;
    private static int logMaskB;
    private static int logMask;
    private static long logKey;
    private static int logFormatMask;
    private static long keyG;
    private static long keyC;
    private static int runErrorArgCount;
    private static long reconnectDelay;
    private static int pooledMask;
    private static int pooledClosedMask;
    private static int clusterMask;
    private static int clusterEmptyMask;
    private static int poolMask;
    private static int poolMaskB;
    private static long connectionErrorKey;
    private static int closeFlag;
    private static int siteMaskA;
    private static long keyHigh;
    private static int errorArgCount;
    private static long keyB;
    private static long keyE;
    private static int emptyArgCount;
    private static int decryptedCount;
    private static int encryptedCount;

    static {
        logSite = 0 >>> 223 | 0 << -223;
        channelKey = Long.reverse(-1380692453902101344L);
        keyD = Long.reverse(-4611686018427387904L);
        logFormatKey = Integer.reverse(Integer.MIN_VALUE);
        logKeyB = Long.reverse(3230993564525286560L);
        logArgCount = Integer.reverse(0);
        // Rotating 134217728 (2^27) right by 219 mod 32 = 27 gives 1, and channelIndex is 0, so
        // run builds a one-element array that holds the channel.
        channelCount = (134217728 >>> 219 | 134217728 << -219) & ~0;
        channelIndex = (0 >>> 11 | 0 << -11) & ~0;
        logMaskB = 131072 >>> 144 | 131072 << ~144 + 1;
        logMask = (-1 >>> 122 | -1 << -122) & ~0;
        logKey = Long.reverse(3230993564525286560L);
        logFormatMask = Integer.reverse(-1073741824);
        keyG = Long.reverse(-1380692453902101344L);
        keyC = Long.reverse(-4611686018427387904L);
        runErrorArgCount = (0 >>> 49 | 0 << -49) & ~0;
        reconnectDelay = Long.reverse(1281274093986906112L);
        pooledMask = Integer.reverse(Integer.MIN_VALUE);
        pooledClosedMask = 0 >>> 160 | 0 << ~160 + 1;
        // Rotating 536870912 (2^29) right by 157 mod 32 = 29 gives 1, so clusterMask has its low
        // bit set, while clusterEmptyMask is 0.
        clusterMask = (536870912 >>> 157 | 536870912 << ~157 + 1) & ~0;
        clusterEmptyMask = 0 >>> 230 | 0 << -230;
        poolMask = (4194304 >>> 244 | 4194304 << -244) & ~0;
        poolMaskB = -1 >>> 172 | -1 << -172;
        connectionErrorKey = Long.reverse(3230993564525286560L);
        closeFlag = Integer.reverse(Integer.MIN_VALUE);
        siteMaskA = Integer.reverse(-1610612736);
        keyHigh = Long.reverse(3230993564525286560L);
        errorArgCount = (6291456 >>> 212 | 6291456 << ~212 + 1) & ~0;
        keyB = Long.reverse(-1380692453902101344L);
        keyE = Long.reverse(-4611686018427387904L);
        emptyArgCount = Integer.reverse(0);
        // Integer.reverse(-536870912) is 7, and rotating 917504 (7·2^17) right by 113 mod 32 = 17
        // also gives 7, so both arrays have seven slots.
        decryptedCount = Integer.reverse(-536870912);
        encryptedCount = 917504 >>> 113 | 917504 << -113;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        loadEncryptedStrings();
    }

    /**
     * Because n is 1, only case 0 executes, and it fills exactly indices 0 through 6. Any
     * throwable is rethrown unchanged, so a failure during class initialisation surfaces from the
     * static block, wrapped in ExceptionInInitializerError when it is not an Error.
     */
    private static void loadEncryptedStrings() {
        try {
            long l;
            cipherKey = 372207375808162615L;
            l = cipherKey ^ 0xDAB821E2A00515B9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            // The long is split big-endian: byte i takes bits 63-8i down to 56-8i, so
            // 0x0102030405060708 would give bytes 01 through 08.
            arrby[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringEncoderOne.decode("", (byte) 87, 68);
                        encryptedStrings[1] = StringCipherGamma.unscramble("", (byte) 87, 66);
                        encryptedStrings[2] = StringSepta.unscramble("", (byte) 87, 66);
                        encryptedStrings[3] = StringCipherEpsilon.unwrap("", (byte) 87, 70);
                        encryptedStrings[4] = StringCipherZeta.decrypt("", (byte) 87, 69);
                        encryptedStrings[5] = StringCipherSixteen.decrypt("", (byte) 87, 69);
                        encryptedStrings[6] = StringTwo.unscramble("", (byte) 87, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringTwo.unmask("", (byte) 87, 65);
                        encryptedStrings[1] = StringEncoderThree.decipher("", (byte) 87, 67);
                        encryptedStrings[2] = StringCipherSixteen.decode("", (byte) 87, 68);
                        encryptedStrings[3] = StringCipherEpsilon.decode("", (byte) 87, 68);
                        encryptedStrings[4] = StringSepta.decrypt("", (byte) 87, 69);
                        encryptedStrings[5] = StringCipherOne.decode("", (byte) 87, 68);
                        encryptedStrings[6] = StringCipherSixteen.decipher("", (byte) 87, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringSeptendecillionCipher.unmask("", (byte) 87, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipherDelta.unscramble("", (byte) 87, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable a) {
            throw rethrow(a);
        }
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, leaves unchanged; the
     * declared return type lets callers write throw rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Name and signature are looked up reflectively by the call-site bootstrap.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is keyed by i alone: the first call for an index fixes its text, and later
        // calls return that text whatever key they pass.
        long derivedKey = key ^ 3L ^ 0xDAB821E2A00515B9L;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception a2) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException; failures in init or doFinal leave as the declared checked
                // exceptions.
                throw new RuntimeException(StringSepta.decipher("", (byte) 31, 67));
            }
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(derivedKey >>> 56);
            for (int i2 = 1; i2 < 8; ++i2) {
                arrby[i2] = (byte)(derivedKey << i2 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key is an 8-byte DESKeySpec built as above, and
            // the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, runs it through the cipher and reads the result as
            // UTF-8.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    @Override
    public void close() {
        // closeFlag is 1, so closed becomes true; it is set before unsubscribing so that the run
        // thread, on waking, either fails the loop check or returns from its catch block instead
        // of retrying.
        closed = closeFlag != 0;
        try {
            // Ending the subscription makes the blocking subscribe call in run return.
            unsubscribe();
        } catch (Exception e) {
            // A failed unsubscribe is only logged with the channel name, so close never propagates
            // it.
            ConsoleLogger.error(linkedString0(siteMaskA, keyHigh) + channel + linkedString1(errorArgCount, keyB ^ keyE), e, new Object[emptyArgCount]);
        }
    }

    @Override
    public void run() {
        // The first pass subscribes without logging; later passes log before subscribing again.
        boolean bl = logFlag != 0;
        // hasActiveConnection sits outside the try, so its RuntimeException for an unsupported
        // client type ends run instead of triggering a retry.
        while (!closed && !Thread.interrupted() && this.hasActiveConnection()) {
            try {
                if (bl) {
                    // logFlagValue is 0, so from the second pass on, each subscribe is preceded by
                    // an info log.
                    bl = logFlagValue != 0;
                } else {
                    ConsoleLogger.info(linkedString2(logSite, channelKey ^ keyD) + this.channel + linkedString3(logFormatKey, logKeyB), new Object[logArgCount]);
                }
                UnifiedJedis jedis = this.connection.jedis;
                String[] channels = new String[channelCount];
                channels[channelIndex] = this.channel;
                // Jedis subscribe blocks while subscribed and returns once unsubscribed; the loop
                // then rechecks its conditions before subscribing again.
                jedis.subscribe(this, channels);
            } catch (Exception e) {
                // An exception caused by close tearing down the subscription ends the loop
                // silently.
                if (closed) {
                    return;
                }
                ConsoleLogger.error(linkedString4(logMaskB & logMask, logKey) + this.channel + linkedString5(logFormatMask, keyG ^ keyC), e, new Object[runErrorArgCount]);
                try {
                    // Resets any half-open subscription before the next attempt; failures here are
                    // deliberately dropped.
                    this.unsubscribe();
                } catch (Exception ignored) {}
                try {
                    // Waits reconnectDelay milliseconds before the next attempt.
                    Thread.sleep(reconnectDelay);
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag, so the Thread.interrupted() check ends the loop
                    // on the next pass.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Both arguments are cast to String, so a non-String throws ClassCastException; null passes
     * the cast but then fails in dispatchMessage.
     */
    public void forwardMessage(Object object, Object object2) {
        this.dispatchMessage(String.class.cast(object), String.class.cast(object2));
    }

    /**
     * pooledMask and clusterMask are 1 and both closed-case masks are 0, so the result is true
     * only while a JedisPooled pool is open or a JedisCluster still lists nodes.
     */
    private boolean hasActiveConnection() {
        UnifiedJedis unifiedJedis = this.connection.jedis;
        if (unifiedJedis instanceof JedisPooled) {
            return !((JedisPooled) unifiedJedis).getPool().isClosed() ? (pooledMask & 1) != 0 : (pooledClosedMask & 1) != 0;
        }
        if (unifiedJedis instanceof JedisCluster) {
            return !((JedisCluster) unifiedJedis).getClusterNodes().isEmpty() ? (clusterMask & 1) != 0 : (clusterEmptyMask & 1) != 0;
        }
        // Any other UnifiedJedis type is rejected, with its class name appended to the message.
        throw new RuntimeException(linkedString6(poolMask & poolMaskB, connectionErrorKey) + unifiedJedis.getClass().getName());
    }

    public void dispatchMessage(String receivedChannel, String msg) {
        // A null receivedChannel throws NullPointerException here; messages from other channels
        // are dropped.
        if (!receivedChannel.equals(channel)) {
            return;
        }
        messageHandler.accept(msg);
    }

    /**
     * Finds a static method of this class by a one-byte name and a descriptor, adapts it with
     * asType to the requested type, and wraps it in a MutableCallSite. Any lookup failure becomes
     * a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisChannelSubscriber.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherAlpha.unmask("", (byte) 17, 65), RedisChannelSubscriber.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(StringCipherBeta.decrypt("", (byte) 17, 69) + methodName + StringCipherAlpha.unmask("", (byte) 17, 65) + methodType.toString(), e);
        }
    }

    /**
     * Holds the outcome of one linking step, either a linked value or the LinkageError that
     * linking produced, in one of eight shared slots.
     */
    private static final class CallSiteLinker {
        /**
         * Slot 1 holds the bootstrap handle; slots 0 and 2 through 7 hold the call sites for
         * linkedString0 through linkedString6.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(8);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet fills only an empty slot, so when threads race, the first stored
            // outcome wins and every caller gets that same object back.
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return cells.get(n);
        }

        /**
         * A cached error is thrown again on every call, so a failed link never retries and always
         * fails the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray is (lookup, name, type); the bootstrap result must be a CallSite whose
         * target type equals the requested type at index 2.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) object).getTarget().type().equals(objectArray[2]))) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is Lookup; the result
         * goes through an identity handle of the class at objectArray[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause as it is; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors and falls back
         * to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the linkedString helpers to pass on whatever
         * the linked target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves a static method matching bootstrapType once and caches it in slot 1; reflective
     * failures are converted by failure and cached as well.
     */
    private static MethodHandle lookupBootstrap() {
        CallSiteLinker cache = CallSiteLinker.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(RedisChannelSubscriber.class,
                                "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Must match exactly the (int, long)String signature that invokeExact uses in each
     * linkedString helper.
     */
    private static MethodType stringSiteType() {
        Class[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Links slot 0 on first use; later calls reuse the cached site. invokeExact requires the exact
     * (int, long)String type, which site has already verified. Used for the first part of close's
     * error message.
     */
    private static String linkedString0(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(0,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 2; supplies the text that follows the channel name in close's error message.
     */
    private static String linkedString1(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(2,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 3; supplies the text before the channel name in run's info log.
     */
    private static String linkedString2(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(3,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 4; supplies the text after the channel name in run's info log.
     */
    private static String linkedString3(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(4,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 5; supplies the text before the channel name in run's error log.
     */
    private static String linkedString4(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(5,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 6; supplies the text after the channel name in run's error log.
     */
    private static String linkedString5(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(6,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 7; supplies the prefix of the exception message for an unsupported client type in
     * hasActiveConnection.
     */
    private static String linkedString6(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteLinker.keep(7,
                        CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(),
                                "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

}
