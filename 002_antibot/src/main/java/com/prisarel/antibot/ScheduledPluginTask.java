/*
 * Wraps one Paper scheduler task so that its callback reports to a TaskTracker before and after it
 * runs, and records the stack frame that created it. A start method picks the player's entity
 * scheduler when a player is set, otherwise the async or global region scheduler by the async
 * flag, and can schedule only once per instance. The messages for its errors come from encrypted
 * strings: the static block fills encryptedStrings, and each decryptSite method links its own call
 * site on first use, then decrypts and caches one string per index.
 */
package com.prisarel.antibot;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ScheduledPluginTask implements ScheduledTask3 {
    /**
     * Holds the outcome of linking one cached call-site value: either the value or the
     * LinkageError raised while producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Four shared slots: 0, 2 and 3 hold the call sites for decryptSite0, decryptSite1 and
         * decryptSite2, and 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first thread store a result; a thread that lost the race
            // gets the winner's entry from get, so every caller sees one linkage per slot.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * A failed link is kept, so each later use of the slot throws the same error instead of
         * retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle whose first parameter is a Lookup and passes its result through
         * an identity handle of the class in objectArray[2], so a value of the wrong type fails
         * with ClassCastException. Errors pass unchanged; other throwables become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object[] objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error errar) {
                throw errar;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError: a LinkageError cause
         * is returned as is, IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error forms, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself, so the failed lookup's stack stays attached.
            linkageError2.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            linkageError = linkageError2;
            return linkageError;
        }

        /**
         * The cast to T is erased, so this throws the given throwable unchanged, checked or not,
         * without declaring it; the return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type in objectArray[2].
         */
        static Object site(MethodHandle methodHandle, Object[] objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This check matters because callers use invokeExact, which fails unless the
                // target type is exactly (int, long)String.
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error errar) {
                throw errar;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }

    /**
     * Lazily links slot 0, then decrypts the string for index n with key l. If two threads link at
     * once, both may call the bootstrap, but keep ensures they use the same call site.
     */
    private static String decryptSite0(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(ScheduledPluginTask.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "\u3e80", ScheduledPluginTask.decryptType()}), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types here, int and long in and String out through the
            // cast, to match the target; anything the target throws, including checked crypto
            // exceptions from a, leaves through pass unwrapped.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as decryptSite0, with its own call site cached in slot 2.
     */
    private static String decryptSite1(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(ScheduledPluginTask.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "\u3e80", ScheduledPluginTask.decryptType()}), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as decryptSite0, with its own call site cached in slot 3.
     */
    private static String decryptSite2(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(ScheduledPluginTask.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "\u3e80", ScheduledPluginTask.decryptType()}), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds the static bootstrap c by name with type (Lookup, String, MethodType)Object and caches
     * either the handle or the lookup failure in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ScheduledPluginTask.class, "c", ScheduledPluginTask.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A ReflectiveOperationException is turned into a LinkageError so it can be cached
                // and rethrown by get like any other link failure.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Type of every string call site: an int index and a long key in, the decrypted String out.
     */
    private static MethodType decryptType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    // Decrypts the string at the given index once and caches it; bound by name from the bootstrap c.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key l is mixed with two fixed constants; the eight bytes of the result, most
        // significant first, form the DES key.
        long l2 = l ^ 0x23L ^ 0x160a58ccb38fd223L;
        // The cache check is unsynchronized; two threads may both decrypt the same index, and each
        // stores an equal string.
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (2 + 67), (byte) (55 + 28),
                        (byte) (24 + 23), (byte) (65 + 2), (byte) (53 + 13), (byte) (33 + 34), (byte) (6 + 41),
                        (byte) (9 + 71), (byte) (69 + 6), (byte) (49 + 18), (byte) (33 + 50), 53, (byte) (47 + 33),
                        (byte) (81 + 16), (byte) (45 + 55), (byte) (82 + 18), (byte) (6 + 99), (byte) (43 + 67),
                        (byte) (32 + 71)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderA2.decode("\u0186\u0193\u0192\u0155\u0195\u0191\u018c\u0195\u01a0\u018f\u015c\u018f\u019d\u01a4\u019a\u0194\u01a2\u01a8\u0164\u04ee\u04fa\u04f1\u0501\u04f3\u04cf\u04f3\u04f3\u0505\u04f0\u04f6\u04fb", (byte) 82, 66));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            // Shifting left by 8·i and then right by 56 isolates the i-th byte from the top. For
            // example, l2 = 0x0102030405060708 gives the key bytes 01, 02, 03, 04, 05, 06, 07, 08.
            for (int n2 = 1; n2 < 8; n2++) {
                byArray[n2] = (byte) (l2 << n2 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE and the IV is eight zero bytes, so the same key and
            // ciphertext always decrypt to the same text.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 and is decoded before decrypting; n must be a valid index
            // into both encryptedStrings and decryptedCache or this throws
            // ArrayIndexOutOfBoundsException.
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    /**
     * Fills encryptedStrings during class initialization; it reads stringSeed, so the static block
     * must set that field first.
     */
    private static void initStrings() {
        try {
            long l = stringSeed;

            long l2 = l ^ 0x160a58ccb38fd223L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (48 + 21), (byte) (44 + 39),
                    (byte) (25 + 22), (byte) (8 + 59), (byte) (18 + 48), (byte) (32 + 35), (byte) (46 + 1),
                    (byte) (21 + 59), (byte) (74 + 1), (byte) (52 + 15), (byte) (28 + 55), 53, (byte) (11 + 69),
                    (byte) (13 + 84), (byte) (50 + 50), (byte) (53 + 47), (byte) (69 + 36), (byte) (25 + 85),
                    (byte) (17 + 86)}, StandardCharsets.UTF_8));

            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (24 + 45), (byte) (58 + 25)}, StandardCharsets.UTF_8));

            // Derives the key bytes from l2 the same way as in a, most significant byte first.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);

            int i = 1;
            while (i < 8) {
                byArray[i] = (byte) (l2 << i * 8 >>> 56);
                i++;
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));

            // With count fixed at 1 the loop runs only index 0, so only case 0 takes effect and
            // sets slots 0 to 2; encryptedStrings must therefore hold at least three entries.
            int count = 1;

            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderE2.decode("\u01ae\u0177\u0186\u01b4\u0193\u016d\u019a\u01af\u0190\u01be\u0191\u0197\u01a0\u017e\u017e\u0184\u019a\u01be\u01bf\u01b9\u01b4\u01a5\u0183\u01ae\u01c0\u018d\u018f\u01cc\u018f\u01b1\u01c6\u01b6", (byte) 95, 66);
                        encryptedStrings[1] = StringDecoderF2.decrypt("\u058c\u0555\u0564\u0592\u0571\u054b\u0578\u058d\u056e\u059c\u056f\u0575\u057e\u055c\u055c\u0562\u0578\u059c\u059d\u0597\u0592\u0583\u0561\u058c\u059e\u056b\u056d\u05aa\u056d\u058f\u05a4\u0594", (byte) 95, 69);
                        encryptedStrings[2] = ConfigStrings.unscramble("\u058c\u0555\u0564\u0592\u0571\u054b\u0578\u058d\u056e\u059c\u056f\u0575\u057e\u055c\u055c\u0562\u0578\u059c\u059d\u0597\u0592\u0583\u0561\u058c\u059e\u056b\u056d\u05aa\u056d\u058f\u05a4\u0594", (byte) 95, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = BlockDecryptor.decipher("\u0543\u050c\u051b\u0549\u0528\u0502\u052f\u0544\u0525\u0553\u0526\u052c\u0535\u0513\u0513\u0519\u052f\u0553\u0554\u054e\u0549\u0539\u0536\u0555\u0559\u0542\u0524\u053c\u054f\u0556\u0524\u0541\u0521\u0537\u0555\u054d\u0548\u056f\u054a\u056c\u0565\u0566\u0541\u053a", (byte) 95, 67);
                        encryptedStrings[1] = StringDecoderTwo.decipher("\u0543\u050c\u051b\u0549\u0528\u0502\u052f\u0544\u0525\u0553\u0526\u052c\u0535\u0513\u0513\u0519\u052f\u0553\u0554\u054e\u0549\u0539\u0517\u0522\u0534\u0562\u0538\u0539\u0566\u051f\u0523\u0534", (byte) 95, 67);
                        encryptedStrings[2] = CipherStrings.decode("\u01ae\u0177\u0186\u01b4\u0193\u016d\u019a\u01af\u0190\u01be\u0191\u0197\u01a0\u017e\u017e\u0184\u019a\u01be\u01bf\u01b9\u01b4\u01a4\u01a6\u0187\u01bf\u01b7\u0190\u01c3\u01ba\u01a3\u01cd\u0192\u01a5\u01a2\u01ca\u01da\u01c3\u0192\u01a8\u01dd\u019d\u01ce\u01da\u01a5", (byte) 95, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderK.unmask("\u017e\u01a9\u0170\u018e\u0171\u0175\u019c\u018c\u0186\u01be\u0177\u0185", (byte) 95, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderE2.unscramble("\u0560\u0551\u056a\u056c\u0590\u0577\u0598\u0588\u0584\u0568\u0573\u058b\u056b\u0581\u0581\u0584\u057c\u056f\u0561\u0570\u0584\u0571\u056e\u056f", (byte) 95, 70);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure leaves unchecked; during class initialization a non-Error becomes
            // ExceptionInInitializerError and the class cannot be used afterwards.
            throw rethrow(throwable);
        }
    }

    /**
     * Same erased-cast rethrow as CallSiteLinkage.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap for the string call sites, bound to a; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Looks up the target with a descriptor decoded at run time, adapts it with asType to the
        // call-site type and wraps it in a MutableCallSite, whose type CallSiteLinkage.site then
        // compares with the requested one.
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledPluginTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder4.decrypt("\u04fc\u051e\u0520\u0500\u0524\u0543\u053b\u0551\u053d\u050c\u054a\u0540\u054e\u0548\u0511\u0536\u0558\u0557\u054f\u0555\u054f\u0524", (byte) 24, 69), ScheduledPluginTask.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // On failure the message appends the requested name and method type, and the lookup
            // exception stays attached as the cause.
            throw new RuntimeException(StringDecoderD2.decipher("\u0460\u046d\u046c\u042f\u046f\u046b\u0466\u046f\u047a\u0469\u0436\u0469\u0477\u047e\u0474\u046e\u047c\u0482\u043e\u07c8\u07d4\u07cb\u07db\u07cd\u07a9\u07cd\u07cd\u07df\u07ca\u07d0\u07d5\u0456", (byte) 24, 67) + string + StringDecoderE2.decrypt("\u050e", (byte) 24, 69) + methodType.toString(), exception);
        }
    }

    private static int stringCount;
    private static long seedD;
    private static long maskE;
    private static int maskF;
    private static int seedG;
    private static long seedH;
    private static long sizeI;
    private static long tickMillisJ;
    private static int shiftK;
    private static long maskL;
    private static long seedM;
    private static long tickMillisN;
    private static long seedO;
    private static long shiftP;
    private static long maskQ;
    private static int seedR;
    private static int seedS;
    /**
     * One decrypted string per index, filled lazily by a; its length comes from seedS.
     */
    private static String[] decryptedCache;
    private static long stringSeed;
    /**
     * Encrypted Base64 text per index, filled once by initStrings and read by a.
     */
    private static String[] encryptedStrings;
    /**
     * Index into the constructor's stack trace that selects the frame recorded as origin.
     */
    private static int stackDepth;
    private static int zeroShift;
    private static int stackDepthAlt;

    /**
     * Chooses the async scheduler over the global region scheduler; ignored when a player is set.
     */
    private final boolean async;
    /**
     * Runs the user callback between tracker.onStart and tracker.onFinish; the task argument the
     * scheduler passes is ignored.
     */
    private final Consumer<ScheduledTask> taskRunner;
    private boolean cancelled;
    /**
     * Null until the first successful start call; once set, any further start call throws.
     */
    private ScheduledTask task;
    private final String origin;
    /**
     * When non-null the task runs on this player's entity scheduler.
     */
    @Nullable
    private final Player player;

    ScheduledPluginTask(@Nullable Player player, boolean n, TaskTracker tracker, Consumer<ScheduledTask3> consumer) {
        // Records the creating code location from a fresh stack trace; a stack with no more than
        // stackDepth frames makes this throw ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[stackDepth].toString();
        this.async = n;
        this.player = player;
        this.taskRunner = scheduledTask -> {
            try {
                tracker.onStart(this);
                // The callback receives this wrapper, not the scheduler's task.
                consumer.accept(this);
            } finally {
                // onFinish runs even when the callback throws, so the tracker's start and finish
                // calls stay paired.
                tracker.onFinish(this);
            }
        };
    }

    /**
     * Same as the other constructor, for a plain Runnable, with origin taken from the frame at
     * stackDepthAlt.
     */
    ScheduledPluginTask(@Nullable Player player, boolean n, TaskTracker tracker, Runnable runnable) {
        this.origin = new Exception().getStackTrace()[stackDepthAlt].toString();
        this.async = n;
        this.player = player;
        this.taskRunner = scheduledTask -> {
            try {
                tracker.onStart(this);
                runnable.run();
            } finally {
                tracker.onFinish(this);
            }
        };
    }

    @Override
    public void cancel() {
        if (this.task != null) {
            this.task.cancel();
        }
        // The flag takes its value from whether seedR is non-zero, whether or not a task had been
        // started.
        this.cancelled = seedR != 0;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public String getOrigin() {
        return this.origin;
    }

    /**
     * Unchecked cast: the caller chooses T, and a wrong choice fails with ClassCastException where
     * the result is used; returns null before start.
     */
    @Override
    public <T> T getTask() {
        return (T) this.task;
    }

    public ScheduledPluginTask start(JavaPlugin javaPlugin) {
        // With the plugin disabled nothing is scheduled and this is returned with task still null,
        // so a later start can still schedule.
        if (javaPlugin.isEnabled()) {
            if (this.task != null) {
                throw new IllegalStateException(ScheduledPluginTask.decryptSite0(zeroShift, seedD ^ maskE));
            }
            // For a player, the retired callback runs the runner with a null task if the entity is
            // retired before the task can run, so tracker and callback still run in that case.
            this.task = this.player != null ? this.player.getScheduler().run(javaPlugin, this.taskRunner, () -> this.taskRunner.accept(null)) : (this.async ? Bukkit.getAsyncScheduler().runNow(javaPlugin, this.taskRunner) : Bukkit.getGlobalRegionScheduler().run(javaPlugin, this.taskRunner));
        }
        return this;
    }

    public ScheduledPluginTask startDelayed(JavaPlugin javaPlugin, long l, TimeUnit timeUnit) {
        if (javaPlugin.isEnabled()) {
            if (this.task != null) {
                throw new IllegalStateException(ScheduledPluginTask.decryptSite1(maskF & seedG, seedH));
            }
            // The entity and global region schedulers take delays in ticks, so the delay is
            // converted to milliseconds and divided by a fixed divisor, truncating; the async
            // scheduler takes l and timeUnit directly.
            this.task = this.player != null ? this.player.getScheduler().runDelayed(javaPlugin, this.taskRunner, () -> this.taskRunner.accept(null), timeUnit.toMillis(l) / sizeI) : (this.async ? Bukkit.getAsyncScheduler().runDelayed(javaPlugin, this.taskRunner, l, timeUnit) : Bukkit.getGlobalRegionScheduler().runDelayed(javaPlugin, this.taskRunner, timeUnit.toMillis(l) / tickMillisJ));
        }
        return this;
    }

    public ScheduledPluginTask startAtFixedRate(JavaPlugin javaPlugin, long l, long l2, TimeUnit timeUnit) {
        if (javaPlugin.isEnabled()) {
            if (this.task != null) {
                throw new IllegalStateException(ScheduledPluginTask.decryptSite2(shiftK, maskL ^ seedM));
            }
            // For the entity and global region schedulers, the initial delay and the period are
            // each converted as in startDelayed, each by its own divisor field.
            this.task = this.player != null ? this.player.getScheduler().runAtFixedRate(javaPlugin, this.taskRunner, () -> this.taskRunner.accept(null), timeUnit.toMillis(l) / tickMillisN, timeUnit.toMillis(l2) / seedO) : (this.async ? Bukkit.getAsyncScheduler().runAtFixedRate(javaPlugin, this.taskRunner, l, l2, timeUnit) : Bukkit.getGlobalRegionScheduler().runAtFixedRate(javaPlugin, this.taskRunner, timeUnit.toMillis(l) / shiftP, timeUnit.toMillis(l2) / maskQ));
        }
        return this;
    }

    static void cancelAll(JavaPlugin javaPlugin) {
        // Only the async and global region schedulers are cleared here; tasks on player entity
        // schedulers are not affected by these calls.
        Bukkit.getAsyncScheduler().cancelTasks(javaPlugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(javaPlugin);
    }

    static {
        // Order matters: stringSeed, decryptedCache and encryptedStrings must exist before
        // initStrings runs, and the stack depth fields are set before any constructor can run
        // because class initialization completes first.
        stringCount = Integer.reverse(-1073741824);
        seedD = Long.reverse(-7767212536473367783L);
        maskE = Long.reverse(-4323455642275676160L);
        maskF = Integer.reverse(Integer.MIN_VALUE);
        seedG = (-1 >>> 45 | -1 << -45);
        seedH = Long.reverse(5779615142657084185L);
        sizeI = Long.reverse(5476377146882523136L);
        tickMillisJ = Long.reverse(5476377146882523136L);
        shiftK = (16 >>> 131 | 16 << -131);
        maskL = Long.reverse(-7767212536473367783L);
        seedM = Long.reverse(-4323455642275676160L);
        tickMillisN = Long.reverse(5476377146882523136L);
        seedO = Long.reverse(5476377146882523136L);
        shiftP = Long.reverse(5476377146882523136L);
        maskQ = Long.reverse(5476377146882523136L);
        seedR = Integer.reverse(Integer.MIN_VALUE);
        seedS = (24576 >>> 205 | 24576 << -205);
        decryptedCache = new String[seedS];
        stringSeed = -7434649972319278039L;
        encryptedStrings = new String[stringCount];
        ScheduledPluginTask.initStrings();
        stackDepth = 8192 >>> 12 | 8192 << -12;
        zeroShift = 0 >>> 44 | 0 << -44;
        stackDepthAlt = (2 >>> 128 | 2 << -128);
    }
}
