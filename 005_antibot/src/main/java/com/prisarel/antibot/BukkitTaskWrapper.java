/*
 * Wraps a Runnable, or a Consumer that receives the wrapper itself, into a task on the Bukkit
 * scheduler, run sync or async as chosen at construction. Every run is bracketed by
 * JobTracker.register and release, and each wrapper records a stack-frame string from where it was
 * built. Each wrapper may be scheduled once, and only while the plugin is enabled; reset cancels
 * the scheduled task and sets the flag that isVerified reports. Error texts for double scheduling
 * are produced by lazily linked method handles that decrypt Base64 strings prepared in the static
 * initializer, and the handles and link failures are cached in CallSiteCache slots.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class BukkitTaskWrapper implements BotSession2 {

    private static int laterMessageIndex;
    private static int repeatingMessageIndex;
    private static long syncLaterDivisor;
    private static long syncPeriodDivisor;
    private static long asyncLaterDivisor;
    private static long asyncPeriodDivisor;
    private static long syncDelayDivisor;
    private static long asyncDelayDivisor;
    private static long laterMessageKey;
    private static long laterMessageMask;
    private static long repeatingMessageMask;
    private static long repeatingMessageKey;
    private static long nowMessageKey;
    private static int traceIndex;
    private static int traceIndexAlt;
    private static int zeroMask;
    private static int allBits;
    private static int flagOne;
    private static int encodedCount;
    private static int decodedCount;
    private static long keySeed;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; a() decrypts an entry on demand.
     */
    private static String[] encodedStrings;
    /**
     * Per-index cache of decrypted texts, filled lazily by a(); a null slot means not yet
     * decrypted.
     */
    private static String[] decodedStrings;
    /**
     * Body handed to the Bukkit scheduler; built in the constructor so tracking wraps every run.
     */
    private final Runnable wrappedTask;
    /**
     * String form of one stack frame captured at construction, exposed through getCreationSite.
     */
    private final String creationSite;
    private final boolean async;
    /**
     * Set only by reset and read by isVerified.
     */
    private boolean cancelled;
    /**
     * Stays null until a schedule method succeeds, and a non-null value blocks any further
     * scheduling.
     */
    private BukkitTask bukkitTask;

    static {
        // Constants are produced by bit-reversing literals at class load; the divisors turn
        // milliseconds into the scheduler's delay units and the index/key pairs select and unlock
        // error texts.
        traceIndex = Integer.reverse(1073741824);
        zeroMask = Integer.reverse(0);
        allBits = (-1 >>> 64 | -1 << -64) & ~0;
        nowMessageKey = Long.reverse(515815714998267181L);
        laterMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        laterMessageKey = Long.reverse(7289229554563493165L);
        laterMessageMask = Long.reverse(7061644215716937728L);
        asyncLaterDivisor = Long.reverse(5476377146882523136L);
        syncLaterDivisor = Long.reverse(5476377146882523136L);
        repeatingMessageIndex = Integer.reverse(1073741824);
        repeatingMessageKey = Long.reverse(7289229554563493165L);
        repeatingMessageMask = Long.reverse(7061644215716937728L);
        asyncDelayDivisor = Long.reverse(5476377146882523136L);
        asyncPeriodDivisor = Long.reverse(5476377146882523136L);
        syncDelayDivisor = Long.reverse(5476377146882523136L);
        syncPeriodDivisor = Long.reverse(5476377146882523136L);
        traceIndexAlt = Integer.reverse(1073741824);
    }

    BukkitTaskWrapper(boolean async, JobTracker tracker, Consumer<BotSession2> consumer) {
        // A fresh Exception's stack trace starts at this constructor, so the index picks a frame
        // further up the caller chain; a trace shorter than that index throws
        // ArrayIndexOutOfBoundsException.
        this.creationSite = new Exception().getStackTrace()[BukkitTaskWrapper.traceIndexAlt].toString();
        this.async = async;
        // The consumer receives this wrapper so the job can reach reset or supply on its own task,
        // for example to stop a repeating run from inside.
        this.wrappedTask = () -> {
            try {
                tracker.register(this);
                consumer.accept(this);
            } finally {
                // In finally so the tracker is released even when the job throws, keeping register
                // and release paired per run.
                tracker.release(this);
            }
        };
    }

    BukkitTaskWrapper(boolean async, JobTracker tracker, Runnable runnable) {
        // Same frame capture as the Consumer constructor, using its own index constant.
        this.creationSite = new Exception().getStackTrace()[BukkitTaskWrapper.traceIndex].toString();
        this.async = async;
        this.wrappedTask = () -> {
            try {
                tracker.register(this);
                runnable.run();
            } finally {
                tracker.release(this);
            }
        };
    }

    @Override
    public boolean isVerified() {
        // Reports the flag set by reset, not the state of the underlying BukkitTask.
        return this.cancelled;
    }

    @Override
    public <T> T supply() {
        // Unchecked cast to whatever type the caller expects; returns null before scheduling, and
        // a mismatched target type fails with ClassCastException at the caller.
        return (T) this.bukkitTask;
    }

    public BukkitTaskWrapper scheduleLater(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        // When the plugin is disabled the call schedules nothing, leaves bukkitTask null and still
        // returns this.
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                // The message is fetched through linkedDecode2, which decrypts one stored text
                // using the index and the XOR of key and mask.
                throw new IllegalStateException(linkedDecode2(BukkitTaskWrapper.laterMessageIndex, BukkitTaskWrapper.laterMessageKey ^ BukkitTaskWrapper.laterMessageMask));
            } else {
                // Bukkit takes the delay in ticks, so the duration is converted to milliseconds
                // and integer-divided by a divisor; remainders are dropped, so a delay shorter
                // than one divisor becomes zero.
                this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this.wrappedTask, timeUnit.toMillis(delay) / BukkitTaskWrapper.asyncLaterDivisor) : plugin.getServer().getScheduler().runTaskLater(plugin, this.wrappedTask, timeUnit.toMillis(delay) / BukkitTaskWrapper.syncLaterDivisor);
            }
        }
        return this;
    }

    public BukkitTaskWrapper scheduleRepeating(JavaPlugin plugin, long delay, long period, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(linkedDecode0(BukkitTaskWrapper.repeatingMessageIndex, BukkitTaskWrapper.repeatingMessageKey ^ BukkitTaskWrapper.repeatingMessageMask));
            } else {
                // Both delay and period go through the same millisecond conversion and truncating
                // division, with separate divisor fields for sync and async runs.
                this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this.wrappedTask, timeUnit.toMillis(delay) / BukkitTaskWrapper.asyncDelayDivisor, timeUnit.toMillis(period) / BukkitTaskWrapper.asyncPeriodDivisor) : plugin.getServer().getScheduler().runTaskTimer(plugin, this.wrappedTask, timeUnit.toMillis(delay) / BukkitTaskWrapper.syncDelayDivisor, timeUnit.toMillis(period) / BukkitTaskWrapper.syncPeriodDivisor);
            }
        }
        return this;
    }

    public BukkitTaskWrapper scheduleNow(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                // The index is zeroMask masked with allBits, paired with its own key for
                // linkedDecode1.
                throw new IllegalStateException(linkedDecode1(BukkitTaskWrapper.zeroMask & BukkitTaskWrapper.allBits, BukkitTaskWrapper.nowMessageKey));
            } else {
                // Runs on the next opportunity with no delay; the async variant uses a scheduler
                // worker thread rather than the main thread.
                this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this.wrappedTask) : plugin.getServer().getScheduler().runTask(plugin, this.wrappedTask);
            }
        }
        return this;
    }

    @Override
    public void reset() {
        // Safe before scheduling: with no task there is nothing to cancel, but the flag below is
        // still set.
        if (this.bukkitTask != null) {
            this.bukkitTask.cancel();
        }
        // Flag value comes from the flagOne constant computed in the second static block.
        this.cancelled = BukkitTaskWrapper.flagOne != 0;
    }

    @Override
    public String getCreationSite() {
        return this.creationSite;
    }

    static void cancelAll(JavaPlugin plugin) {
        // Cancels every task this plugin has on the scheduler, including ones not created through
        // this class.
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }


    // Bootstrap method; resolved by its name "c" in linkedHandle()
    private static Object c(final MethodHandles.Lookup lookup, final String value, final MethodType methodType) {
        final MethodHandle lookupTable;
        try {
            // Looks up a static method of this class whose name and descriptor are built at run
            // time from encoded data, using the caller's lookup.
            lookupTable = lookup.findStatic(BukkitTaskWrapper.class, new String(new byte[]{(byte)(41 + 56)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.A("\u012d\u014f\u0151\u0131\u0155\u0174\u016c\u0182\u016e\u013d\u017b\u0171\u017f\u0179\u0142\u0167\u0189\u0188\u0180\u0186\u0180\u0155", (byte) 67, 65), BukkitTaskWrapper.class.getClassLoader()));
            // asType adapts the found handle to the requested type, so the call site target
            // matches the (int,long)String type that linkSite checks and invokeExact needs.
            return new MutableCallSite(lookupTable.asType(methodType));
        }
        catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException whose message appends the requested
            // name and method type after decoded text.
            throw new RuntimeException(Base64Decoder.D("\u04e1\u04ee\u04ed\u04b0\u04f0\u04ec\u04e7\u04f0\u04fb\u04ea\u04b7\u04ea\u04f8\u04ff\u04f5\u04ef\u04fd\u0503\u04bf\u0845\u083b\u085a\u085d\u084d\u0852\u084a\u084a\u0858\u085e\u0859\u084f\u04d7", (byte) 67, 68) + value + DecoderTwelve.F("\u0539", (byte) 67, 70) + methodType.toString(), ex);
        }
    }

    private static String linkedDecode0(final int index, final long key) {
        // Slot 0 of the shared array belongs to this method; slots 1, 2 and 3 serve linkedHandle,
        // linkedDecode1 and linkedDecode2.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // First use links the call site by calling the bootstrap handle with a fresh
                // lookup, a name and the expected type; keep lets only the first stored result win
                // if threads race.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.linkSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                // A link failure is cached too, so every later call rethrows the same LinkageError
                // instead of linking again.
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact demands the exact (int,long)String signature, which is why the casts and
            // the argument types here must match decodeType.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // Rethrows any Throwable unchanged, including checked exceptions from decryption,
            // without declaring them.
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String linkedDecode1(final int index, final long key) {
        // Same lazy link-and-cache pattern as linkedDecode0, using slot 2.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.linkSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String linkedDecode2(final int index, final long key) {
        // Same pattern again, using slot 3.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.linkSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static MethodHandle linkedHandle() {
        // Caches the bootstrap handle itself in slot 1 so the reflective lookup happens at most
        // once per successful store.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                // Finds the bootstrap method c by name with the (Lookup, String, MethodType)Object
                // signature from bootstrapType.
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BukkitTaskWrapper.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective failures are converted into the matching LinkageError subtype so they
                // can share the cached-error path.
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }


    // Decodes an entry of encodedStrings; resolved by its name "a" in c()
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is combined with two constants, so callers and initEncodedStrings must
        // agree on these values for decryption to succeed.
        final long derivedKey = key ^ 0x46L ^ 0x53372EC143E6CED9L;
        // Decrypts only on the first request for an index; later calls return the cached string.
        if (BukkitTaskWrapper.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), 69, (byte) (4 + 79), (byte) (32 + 15), (byte) (56 + 11), (byte) (37 + 29), (byte) (8 + 59), (byte) (15 + 32), 80, (byte) (50 + 25), (byte) (34 + 33), (byte) (67 + 16), (byte) (44 + 9), (byte) (28 + 52), (byte) (85 + 12), (byte) (43 + 57), (byte) (70 + 30), (byte) (34 + 71), (byte) (21 + 89), (byte) (89 + 14)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (28 + 41), 83}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Algorithm lookup failure is fatal here and becomes an unchecked exception.
                throw new RuntimeException(MessageDecoder6.B("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u04a6\u049c\u04bb\u04be\u04ae\u04b3\u04ab\u04ab\u04b9\u04bf\u04ba\u04b0", (byte) 48, 66));
            }
            final byte[] array = new byte[8];
            // Spreads the 64-bit key into 8 bytes, most significant first: shifting left by 8*i
            // then unsigned right by 56 isolates byte i.
            array[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(derivedKey << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from DESKeySpec over the 8 bytes and
            // the IV is all zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8; bad padding or a
            // wrong key raises a checked exception that surfaces through rethrow.
            BukkitTaskWrapper.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(BukkitTaskWrapper.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return BukkitTaskWrapper.decodedStrings[index];
    }

    /**
     * The unchecked cast to the type parameter lets a checked Throwable escape without a throws
     * clause; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static MethodType bootstrapType() {
        // Must match the parameter list of c exactly, or findStatic fails with
        // NoSuchMethodException.
        return MethodType.methodType(Object.class, bootstrapParameters());
    }

    private static Class<?>[] bootstrapParameters() {
        return new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    }

    private static MethodType decodeType() {
        // Type every decode call site is linked and invoked with: int index and long key returning
        // String.
        return MethodType.methodType(String.class, decodeParameters());
    }

    private static Class<?>[] decodeParameters() {
        return new Class[]{Integer.TYPE, Long.TYPE};
    }

    static {
        // Each expression has the form x >>> n | x << -n, an int rotate right whose distances Java
        // reduces modulo 32.
        flagOne = 134217728 >>> 27 | 134217728 << ~27 + 1;
        encodedCount = (201326592 >>> 26 | 201326592 << -26) & ~0;
        decodedCount = (192 >>> 102 | 192 << ~102 + 1) & ~0;
        // Java runs static blocks in source order, so the first block's constants exist here and
        // these arrays are allocated before initEncodedStrings fills them.
        BukkitTaskWrapper.decodedStrings = new String[encodedCount];
        BukkitTaskWrapper.encodedStrings = new String[decodedCount];
        try {
            initEncodedStrings();
        }
        catch (Throwable thrown) {
            // A failure during class initialisation propagates and leaves the class unusable; the
            // JVM wraps non-Error exceptions in ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    private static void initEncodedStrings() throws Exception {
        keySeed = -5425552809933073242L;
        // Builds a key from the seed and the same constant a() XORs in, then splits it into bytes
        // exactly as a() does.
        final long key = BukkitTaskWrapper.keySeed ^ 0x53372EC143E6CED9L;
        final Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (23 + 46), (byte) (23 + 60), (byte) (30 + 17), (byte) (36 + 31), (byte) (65 + 1), (byte) (7 + 60), (byte) (16 + 31), (byte) (34 + 46), (byte) (3 + 72), (byte) (6 + 61), (byte) (16 + 67), (byte) (7 + 46), (byte) (70 + 10), (byte) (72 + 25), (byte) (21 + 79), (byte) (89 + 11), (byte) (43 + 62), 110, 103}, StandardCharsets.UTF_8));
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (13 + 55), 69, (byte) (55 + 28)}, StandardCharsets.UTF_8));
        final byte[] array = new byte[8];
        array[0] = (byte)(key >>> 56);
        for (int length = 8, i = 1; i < length; ++i) {
            array[i] = (byte)(key << 8 * i >>> 56);
        }
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
        // Steps through a switch by index, assigning Base64 texts produced by helper decoders into
        // encodedStrings slots.
        for (int stepCount = 1, step = 0; step < stepCount; ++step) {
            switch (step) {
                case 0: {
                    BukkitTaskWrapper.encodedStrings[0] = StringCipherZeta.D("\u04cc\u04f0\u04ed\u04d0\u04fc\u04df\u04f7\u04ff\u0505\u04df\u04ff\u04f8\u04d5\u04fc\u04d9\u04e4\u04bf\u0502\u04ee\u04db\u04c9\u0509\u0504\u050e\u04ec\u0514\u04f6\u0512\u051a\u04f8\u04fa\u051c", (byte)69, (int)'D');
                    BukkitTaskWrapper.encodedStrings[1] = MessageDecoder10.A("\u0151\u0175\u0172\u0155\u0181\u0164\u017c\u0184\u018a\u0164\u0184\u017d\u015a\u0181\u015e\u0169\u0144\u0187\u0173\u0160\u014e\u018e\u0189\u0193\u0171\u0199\u017b\u0197\u019f\u017d\u017f\u01a1", (byte)69, (int)'A');
                    BukkitTaskWrapper.encodedStrings[2] = DecoderThree.E("\u0549\u056d\u056a\u054d\u0579\u055c\u0574\u057c\u0582\u055c\u057c\u0575\u0552\u0579\u0556\u0561\u053c\u057f\u056b\u0558\u0546\u0586\u0581\u058b\u0569\u0591\u0573\u058f\u0597\u0575\u0577\u0599", (byte)69, (int)'E');
                    continue;
                }
                case 2: {
                    BukkitTaskWrapper.encodedStrings[0] = DecoderNine.F("\u0550\u0557\u0574\u056c\u053c\u0537\u0549\u054d\u0574\u053b\u0555\u0556\u0563\u0551\u0579\u0553\u0579\u0556\u0581\u058b\u055a\u058e\u0581\u056b\u0588\u0550\u0546\u0547\u0591\u058c\u0590\u0573", (byte)69, (int)'F');
                    continue;
                }
                case 1: {
                    BukkitTaskWrapper.encodedStrings[0] = MessageDecoder6.E("\u0549\u056d\u056a\u054d\u0579\u055c\u0574\u057c\u0582\u055c\u057c\u0575\u0552\u0579\u0556\u0561\u053c\u057f\u056b\u0558\u0546\u058b\u055c\u057c\u057c\u0582\u057c\u0573\u0562\u0584\u0578\u0572\u057b\u059a\u0585\u0574\u057f\u058e\u0597\u058c\u059e\u0560\u0580\u0569", (byte)69, (int)'E');
                    BukkitTaskWrapper.encodedStrings[2] = DecoderThree.D("\u04cc\u04f0\u04ed\u04d0\u04fc\u04df\u04f7\u04ff\u0505\u04df\u04ff\u04f8\u04d5\u04fc\u04d9\u04e4\u04bf\u0502\u04ee\u04db\u04c9\u050a\u0501\u04d2\u04e8\u0502\u04e9\u04d7\u0514\u04ee\u04db\u0504\u0517\u051a\u04d1\u0518\u04d8\u0510\u04ee\u0501\u051b\u04f9\u04ff\u04ec", (byte)69, (int)'D');
                    BukkitTaskWrapper.encodedStrings[1] = DecoderTwo.D("\u04cc\u04f0\u04ed\u04d0\u04fc\u04df\u04f7\u04ff\u0505\u04df\u04ff\u04f8\u04d5\u04fc\u04d9\u04e4\u04bf\u0502\u04ee\u04db\u04c9\u0504\u04fb\u04e7\u04d0\u0507\u0505\u04f8\u0501\u0511\u0515\u0512", (byte)69, (int)'D');
                    continue;
                }
                case 4: {
                    BukkitTaskWrapper.encodedStrings[0] = Base64Decoder.C("\u04dc\u04d9\u04bc\u04fc\u04f0\u04d4\u04c0\u04ee\u04d5\u04d0\u04d2\u04da\u0504\u04fd\u04d4\u04c8\u04ea\u0507\u0510\u04cb\u0505\u04ea\u04d7\u04d8", (byte)69, 67);
                    continue;
                }
            }
        }
    }

    /**
     * Immutable holder for either a linked value or a LinkageError, stored in a fixed array shared
     * by the link methods.
     */
    private static final class CallSiteCache
    {
        /**
         * Four slots, one per lazily linked value; written only through compareAndSet from null.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet from null makes the first stored holder permanent; re-reading the slot
            // returns that winner even when this thread lost the race.
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, linkageError));
            return CallSiteCache.cells.get(cell);
        }

        /**
         * Replays a cached link failure on every call rather than returning null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object linkSite(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Calls the bootstrap with the given arguments, which here are lookup, name and
                // expected type in that order.
                final Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType, so a call site whose target type
                // differs is rejected before anyone calls invokeExact on it.
                if (!((CallSite)linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first, the shape a bootstrap
                // method must have.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity of the class in arguments[2] casts
                // it to that type, failing if it does not fit.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError already carried as the cause is returned as is instead of being
            // wrapped again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            // Later checks override the IncompatibleClassChangeError default, giving the specific
            // error for access, missing method or missing field.
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause points at the original cause when there is one, otherwise at the
            // reflective exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-cast rethrow as sneakyThrow, used by the decode methods for whatever the
         * invoked handle throws.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
            throw (T)thrown;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteCache>(4);
        }
    }

}
