/*
 * Wraps one Runnable as a Worker that is put on the Bukkit scheduler, either on the main thread or
 * asynchronously, and either at once, after a delay or repeatedly. Each run method stores the
 * returned BukkitTask, which reset cancels and getPriority and get3 expose. Scheduling the same
 * worker a second time throws IllegalStateException. That message comes from a lazily linked call
 * site: bootstrapHandle finds c, c binds a MutableCallSite to a, and a decrypts and caches one of
 * three strings prepared by the static initializer. CallSiteLinkage keeps each linked handle, or
 * the LinkageError from linking it, in a shared atomic array.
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

public class ScheduledTask2 implements Worker {
    /**
     * Body handed to the scheduler. For the Consumer constructor it is a lambda that passes this
     * worker to the consumer.
     */
    final Runnable runnable;
    static long timerSeedB;
    static long laterDivisorSync;
    static String[] encryptedStrings;
    static int laterCode;
    static long timerPeriodDivAsync;
    static long initSeed;
    /**
     * When true, the asynchronous scheduler methods are used; otherwise the main-thread ones. It
     * is fixed at construction.
     */
    final boolean async;
    static int encryptedCount;
    static int decryptedCount;
    /**
     * Starts false. reset sets it and isEnabled returns it.
     */
    boolean cancelled;
    static long timerPeriodDiv;
    static int laterMask;
    /**
     * Stays null until a run method schedules while the plugin is enabled. Nothing clears it, so
     * each worker can be scheduled at most once.
     */
    BukkitTask bukkitTask;
    static long laterSeed;
    static int syncActiveFlags;
    static int resetFlag;
    static int timerCode;
    static int asyncActiveFlags;
    static long timerDelayDivAsync;
    /**
     * Lazily filled per-index cache of strings decrypted by a. The index is the int code that a
     * message helper passes.
     */
    static String[] decryptedCache;
    static long timerSeedA;
    static long asyncSeed;
    static long laterDivisorAsync;
    /**
     * Integer.reverse(0) is 0, so the runAsync message uses cache entry 0.
     */
    static int asyncCode = Integer.reverse(0);
    static long timerDelayDiv;

    static {
        asyncSeed = Long.reverse(-512077713886152417L);
        // laterCode & laterMask is 1 & -1 = 1, so the runLater message uses entry 1.
        laterCode = 1;
        laterMask = -1;
        laterSeed = Long.reverse(-512077713886152417L);
        // milliseconds per server tick
        laterDivisorAsync = 50L;
        laterDivisorSync = 50L;
        // The runTimer message uses entry 2.
        timerCode = 2;
        timerSeedA = Long.reverse(-6997261177299666657L);
        // 102 is 0x66. runTimer XORs it into timerSeedA, and a XORs 0x66 in again, so the two
        // cancel out and the key depends only on timerSeedA.
        timerSeedB = 102L;
        timerDelayDivAsync = 50L;
        timerPeriodDivAsync = 50L;
        timerDelayDiv = 50L;
        timerPeriodDiv = 50L;
        // isActive reads bit 0 of these flags, so sync workers report true and async workers
        // report false.
        syncActiveFlags = 1;
        asyncActiveFlags = 0;
        // This value is nonzero, so reset always leaves cancelled set to true.
        resetFlag = 1;
        decryptedCount = 3;
        encryptedCount = 3;
        // Both arrays have three slots, one for each code from 0 to 2. initStrings must run after
        // they are allocated because it writes into encryptedStrings.
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Cancels the task if one was scheduled, then sets cancelled. bukkitTask is kept, so the run
     * methods still refuse to schedule again after a reset.
     */
    @Override
    public void reset() {
        if (bukkitTask != null) {
            bukkitTask.cancel();
        }
        cancelled = resetFlag != 0;
    }

    @Override
    public boolean isActive() {
        return !async ? (syncActiveFlags & 1) != 0 : (asyncActiveFlags & 1) != 0;
    }

    @Override
    public Runnable createTask() {
        return runnable;
    }

    ScheduledTask2(boolean async, Runnable runnable) {
        this.async = async;
        this.runnable = runnable;
    }

    ScheduledTask2(boolean async, Consumer<Worker> consumer) {
        this.async = async;
        // The lambda captures this, so the consumer receives the worker itself, for example to
        // reset it from inside its own run.
        this.runnable = () -> consumer.accept(this);
    }

    @Override
    public boolean isEnabled() {
        // Returns the cancelled flag: false until reset runs, and true after it.
        return cancelled;
    }

    @Override
    public int getPriority() {
        // Returns the Bukkit task id. A run method must have scheduled the task first, or this
        // throws NullPointerException.
        return this.bukkitTask.getTaskId();
    }
    @Override
    public <T> T get3() {
        // Casts the stored BukkitTask, unchecked, to whatever type the caller expects. It returns
        // null before scheduling, and a wrong target type fails with ClassCastException at the
        // caller.
        return (T)this.bukkitTask;
    }

    public ScheduledTask2 runAsync(JavaPlugin plugin) {
        // If the plugin is disabled, nothing is scheduled and the worker comes back with
        // bukkitTask still null.
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(asyncMessage(asyncCode, asyncSeed));
            }
            // runTask runs the body on the main thread at the next tick. runTaskAsynchronously
            // runs it on a scheduler thread.
            this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this.runnable) : plugin.getServer().getScheduler().runTask(plugin, this.runnable);
        }
        return this;
    }

    public ScheduledTask2 runLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(lateMessage(laterCode & laterMask, laterSeed));
            }
            // The delay becomes ticks by dividing milliseconds by 50. For example, 3 seconds is
            // 3000 ms, which is 60 ticks. Anything under 50 ms truncates to 0 ticks.
            this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this.runnable, unit.toMillis(delay) / laterDivisorAsync) : plugin.getServer().getScheduler().runTaskLater(plugin, this.runnable, unit.toMillis(delay) / laterDivisorSync);
        }
        return this;
    }

    public ScheduledTask2 runTimer(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(timerMessage(timerCode, timerSeedA ^ timerSeedB));
            }
            // Delay and period are converted the same way: a 1-second period becomes 20 ticks, and
            // a 2500 ms delay becomes 50 ticks.
            this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this.runnable, unit.toMillis(delay) / timerDelayDivAsync, unit.toMillis(period) / timerPeriodDivAsync) : plugin.getServer().getScheduler().runTaskTimer(plugin, this.runnable, unit.toMillis(delay) / timerDelayDiv, unit.toMillis(period) / timerPeriodDiv);
        }
        return this;
    }

    /**
     * Builds the runLater message through call-site slot 0. The first call links it via
     * bootstrapHandle and site; later calls reuse the stored CallSite. A LinkageError raised while
     * linking is stored and rethrown on every later call.
     */
    private static String lateMessage(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(ScheduledTask2.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", ScheduledTask2.messageType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type, and site has already
            // checked the target against messageType.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // Whatever is thrown, including checked exceptions from a, propagates unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Follows the same pattern as lateMessage, but for runAsync, using slot 2.
     */
    private static String asyncMessage(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(ScheduledTask2.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", ScheduledTask2.messageType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Follows the same pattern for runTimer, using slot 3.
     */
    private static String timerMessage(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(ScheduledTask2.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", ScheduledTask2.messageType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // bootstrap method, looked up by name from bootstrapHandle()
    static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds the target static method of this class from a decoded descriptor and adapts it
            // with asType to the requested type. It then wraps it in a MutableCallSite so that
            // site can check its target type.
            return new MutableCallSite(lookup.findStatic(ScheduledTask2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0526\u0548\u054a\u052a\u054e\u056d\u0565\u057b\u0567\u0536\u0574\u056a\u0578\u0572\u053b\u0560\u0582\u0581\u0579\u057f\u0579\u054e", (byte)66, 70), ScheduledTask2.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // Any lookup failure becomes a RuntimeException that names the requested name and type
            // and carries the original exception as its cause.
            throw new RuntimeException(LinkErrorDecoder.decode("\u04de\u04eb\u04ea\u04ad\u04ed\u04e9\u04e4\u04ed\u04f8\u04e7\u04b4\u04e7\u04f5\u04fc\u04f2\u04ec\u04fa\u0500\u04bc\u0821\u084e\u0849\u0853\u083b\u084c\u083c\u0856\u084b\u04d1", (byte)66, 67) + string + LinkSuffixDecoder.decode("\u013d", (byte)66, 66) + methodType.toString(), exception);
        }
    }

    /**
     * Runs from the static initializer, so any failure here aborts initialization of the class.
     */
    static void initStrings() {
        try {
            initSeed = -531470514338846855L;
            // The key is the seed XORed with a constant. a uses the same constant, so the two
            // derive keys the same way.
            long key = initSeed ^ 0xCF65883EC3DCD880L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (4 + 64), 69, (byte) (82 + 1),
                    (byte) (27 + 20), 67, (byte) (52 + 14), (byte) (20 + 47), (byte) (16 + 31), (byte) (27 + 53),
                    (byte) (58 + 17), (byte) (11 + 56), (byte) (57 + 26), (byte) (46 + 7), (byte) (52 + 28),
                    (byte) (38 + 59), (byte) (87 + 13), (byte) (86 + 14), (byte) (73 + 32), (byte) (79 + 31),
                    (byte) (77 + 26)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (46 + 22),
                    (byte) (35 + 34), 83}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight big-endian bytes. Shifting left by i*8 and then
            // right by 56 isolates byte i, so 0x0102030405060708 yields the bytes 01 through 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs once and takes case 0, which fills all three
            // slots.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        ScheduledTask2.encryptedStrings[0] = MessageDecoderH.decode("\u0581\u0579\u055e\u0564\u055c\u056f\u0550\u057d\u0571\u0584\u0560\u0586\u0577\u0584\u0591\u056e\u055a\u0579\u0588\u0593\u056e\u057e\u0575\u0590\u0593\u0599\u0564\u057e\u056e\u059b\u05a0\u059b", (byte)116, 68);
                        ScheduledTask2.encryptedStrings[1] = Decoder10.decode("\u05a0\u0598\u057d\u0583\u057b\u058e\u056f\u059c\u0590\u05a3\u057f\u05a5\u0596\u05a3\u05b0\u058d\u0579\u0598\u05a7\u05b2\u058d\u059d\u0594\u05af\u05b2\u05b8\u0583\u059d\u058d\u05ba\u05bf\u05ba", (byte)116, 70);
                        ScheduledTask2.encryptedStrings[2] = Decoder6.decode("\u01d7\u01cf\u01b4\u01ba\u01b2\u01c5\u01a6\u01d3\u01c7\u01da\u01b6\u01dc\u01cd\u01da\u01e7\u01c4\u01b0\u01cf\u01de\u01e9\u01c4\u01d4\u01cb\u01e6\u01e9\u01ef\u01ba\u01d4\u01c4\u01f1\u01f6\u01f1", (byte)116, 66);
                        break;
                    }
                    case 1: {
                        ScheduledTask2.encryptedStrings[0] = Decoder15.decode("\u01d7\u01cf\u01b4\u01ba\u01b2\u01c5\u01a6\u01d3\u01c7\u01da\u01b6\u01dc\u01cd\u01da\u01e7\u01c4\u01b0\u01cf\u01de\u01e9\u01c4\u01d1\u01cb\u01f3\u01b3\u01cb\u01ed\u01db\u01d8\u01ef\u01dc\u01b8\u01d8\u01d0\u01fd\u01d6\u01f1\u01d5\u01bd\u01f3\u01ff\u01bb\u01c5\u01cf", (byte)116, 66);
                        ScheduledTask2.encryptedStrings[1] = MessageDecoderF.decode("\u0581\u0579\u055e\u0564\u055c\u056f\u0550\u057d\u0571\u0584\u0560\u0586\u0577\u0584\u0591\u056e\u055a\u0579\u0588\u0593\u056e\u057e\u057d\u055a\u0597\u0570\u0580\u057f\u0592\u05a0\u0598\u0584\u057e\u057c\u058a\u05a0\u0568\u057a\u0568\u0563\u0593\u05ac\u05b2\u0579", (byte)116, 67);
                        ScheduledTask2.encryptedStrings[2] = CipherMessageDecoder.decode("\u01d7\u01cf\u01b4\u01ba\u01b2\u01c5\u01a6\u01d3\u01c7\u01da\u01b6\u01dc\u01cd\u01da\u01e7\u01c4\u01b0\u01cf\u01de\u01e9\u01c4\u01de\u01d1\u01e5\u01e6\u01ca\u01f8\u01c8\u01f2\u01f4\u01f5\u01f2\u01fa\u01fe\u01f4\u01cf\u01dd\u01ff\u01fa\u01d7\u01c4\u01d1\u01f4\u01cf", (byte)116, 66);
                        break;
                    }
                    case 2: {
                        ScheduledTask2.encryptedStrings[0] = CodeDecoder.decode("\u0543\u057f\u055b\u058a\u058c\u0559\u0578\u057a\u055d\u056b\u057d\u0587\u0551\u0555\u0576\u0577\u0590\u059a\u0559\u0586\u0550\u0577\u0564\u0565", (byte)116, 68);
                        break;
                    }
                    case 4: {
                        ScheduledTask2.encryptedStrings[0] = Decoder11.decode("\u0589\u05a0\u0579\u057b\u0580\u0589\u056f\u05ab\u059f\u057d\u05a4\u05a7\u05aa\u0590\u0585\u0587\u05b0\u0595\u05b6\u058a\u05a9\u057b\u058d\u059a\u0598\u0599\u057b\u0593\u05c3\u057f\u05a3\u0595", (byte)116, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions from the crypto calls leave a method that declares
            // none.
            throw rethrow(throwable);
        }
    }

    // looked up by name from the bootstrap method c
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the seed with 0x66 and the shared constant to form the key. Only the first call for
        // each index decrypts; later calls return the cached string.
        long key = l ^ 0x66L ^ 0xCF65883EC3DCD880L;
        if (ScheduledTask2.decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (34 + 35), 83,
                        (byte) (7 + 40), (byte) (42 + 25), (byte) (28 + 38), (byte) (34 + 33), (byte) (38 + 9),
                        (byte) (2 + 78), (byte) (73 + 2), (byte) (52 + 15), (byte) (30 + 53), (byte) (4 + 49),
                        (byte) (65 + 15), 97, (byte) (2 + 98), (byte) (14 + 86), (byte) (71 + 34), (byte) (21 + 89),
                        (byte) (80 + 23)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (11 + 57), 69, (byte) (3 + 80)},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory becomes a RuntimeException.
                throw new RuntimeException(DecryptorA.decode("\u04f9\u0506\u0505\u04c8\u0508\u0504\u04ff\u0508\u0513\u0502\u04cf\u0502\u0510\u0517\u050d\u0507\u0515\u051b\u04d7\u083c\u0869\u0864\u086e\u0856\u0867\u0857\u0871\u0866", (byte)75, 67));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            // Uses the same key byte layout and decrypt mode as initStrings.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8. An index
            // above 2 throws ArrayIndexOutOfBoundsException.
            ScheduledTask2.decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(ScheduledTask2.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return ScheduledTask2.decryptedCache[n];
    }

    /**
     * The cast to the inferred type T lets any Throwable be thrown without a throws clause. It
     * never returns; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * This is the (Lookup, String, MethodType) to Object signature that findStatic uses to locate
     * c.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class<?>[])classArray);
    }

    /**
     * Resolves c once into slot 1. A reflective failure is turned into the matching LinkageError
     * and stored, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ScheduledTask2.class, "c", ScheduledTask2.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * This is the (int, long) to String type that each message helper links against and that site
     * checks.
     */
    private static MethodType messageType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[])classArray);
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it. get returns the
     * value or rethrows the error.
     */
    private static final class CallSiteLinkage {
        /**
         * The slots hold, in order: 0 the runLater message site, 1 the bootstrap handle, 2 the
         * runAsync site and 3 the runTimer site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first entry stored. A thread that loses the race gets the
            // winner's entry back, so all callers share one result per slot.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Calls the bootstrap with (lookup, name, type), so objectArray[2] must be the
                // expected MethodType.
                Object obj = methodHandle.invokeWithArguments(objectArray);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)obj).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires a handle with at least two parameters, the first of them a Lookup. The
                // result is passed through identity for the Class in objectArray[2], which casts
                // it to that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is. Otherwise the matching error type is chosen,
            // with IncompatibleClassChangeError as the fallback, and its cause is set to the
            // underlying cause or to the exception itself.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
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
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * This is the same unchecked-throw helper as rethrow, used when a call-site invocation
         * fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
