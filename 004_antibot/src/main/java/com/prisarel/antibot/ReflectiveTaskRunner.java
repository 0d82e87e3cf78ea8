/*
 * Wraps one unit of work in a GuardedSession that registers itself with a ListenerRegistry while
 * it runs, and hands that work to one of two scheduler objects reached by reflection. The static
 * initializer fills a sixteen-entry string table, fetches the two schedulers from no-argument
 * static methods on Bukkit, and looks up eight scheduling and cancelling methods on their runtime
 * classes. Every method name comes from a linkStringN helper, which links a call site on first use
 * and invokes it with an id and a seed. runNow, runLater and runTimer each pick a scheduler and
 * method by the folia flag and keep the returned handle; start() then acts on that handle and
 * marks the session active.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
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

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class ReflectiveTaskRunner implements GuardedSession {

    /**
     * This and the other seven static Method fields are assigned once in the static initializer,
     * each found on the runtime class of globalScheduler or asyncScheduler. A failed lookup aborts
     * class initialization, so no instance ever sees one of them unassigned.
     */
    private static final Method runTimerMethod;
    private static final Method cancelGlobalMethod;
    private static final Method runTimerFoliaMethod;
    /**
     * Source table of sixteen entries, filled by initStrings before any lookup runs; a(stringId,
     * ...) reads entry stringId from here.
     */
    private static String[] strings;

    /**
     * Built by each constructor; it ignores its argument and wraps the caller's work in
     * register/unregister calls on the registry.
     */
    private final Consumer<?> action;
    private static final Method runTimerAsyncMethod;
    /**
     * Per-id cache for a(): a null slot means that id has not been decoded yet, and a filled slot
     * is returned as is on every later call.
     */
    private static String[] decryptedStrings;
    private static final Method cancelAsyncMethod;
    /**
     * Set only by start() and never cleared in the shown code; isActive reports it.
     */
    private boolean active;
    private static final Method runLaterAsyncMethod;
    /**
     * Obtained from a Bukkit static method during class initialization and shared by all
     * instances; cancelTasks and the folia branches of the run methods call their methods on it.
     */
    private static final Object globalScheduler;
    private static final Method runLaterMethod;
    /**
     * Null until one of the run methods stores the scheduler's return value; a non-null value
     * makes any further run call throw, so each instance is scheduled at most once.
     */
    private Object taskHandle;
    /**
     * Text of one stack frame of the code that created this instance, kept for getOrigin.
     */
    private final String origin;
    /**
     * Chooses the scheduling branch in the run methods, and isEnabled returns its negation.
     */
    private final boolean folia;
    /**
     * Second scheduler object from a Bukkit static method; the non-folia branches of the run
     * methods and the second cancel call use it.
     */
    private static final Object asyncScheduler;
    private static final Method runLaterFoliaMethod;

    /**
     * Plain accessor for the shared static field; it does no lazy work, because the static
     * initializer has already set the field.
     */
    private static Object getAsyncScheduler() {
        return asyncScheduler;
    }

    private static Object getGlobalScheduler() {
        return globalScheduler;
    }

    /**
     * Frame 0 of the fresh exception's trace is this constructor and frame 1 is its direct caller,
     * so index 2 records the caller one level further up. If the stack is shallower than three
     * frames, the indexing throws.
     */
    ReflectiveTaskRunner(ListenerRegistry registry, boolean folia, Runnable runnable) {
        this.origin = new Exception().getStackTrace()[2].toString();
        this.folia = folia;
        // Registration happens inside the try, so unregister runs in the finally even if register
        // or the runnable throws. The registry therefore never keeps this session after the action
        // ends.
        this.action = unused -> {
            try {
                registry.register(this);
                runnable.run();
            } finally {
                registry.unregister(this);
            }
        };
    }

    /**
     * Same as the Runnable constructor, except that the consumer receives this session and can
     * query it while it is registered.
     */
    ReflectiveTaskRunner(ListenerRegistry registry, boolean folia, Consumer<GuardedSession> consumer) {
        this.origin = new Exception().getStackTrace()[2].toString();
        this.folia = folia;
        this.action = unused -> {
            try {
                registry.register(this);
                consumer.accept(this);
            } finally {
                registry.unregister(this);
            }
        };
    }

    /**
     * Cancels this plugin's work on both schedulers: cancelAsyncMethod is called on the global
     * scheduler and cancelGlobalMethod on the async scheduler, which matches the classes each was
     * looked up on in the static initializer.
     */
    static void cancelTasks(JavaPlugin plugin) {
        MethodLookup.tryInvoke(cancelAsyncMethod, getGlobalScheduler(), new Object[] { plugin });
        MethodLookup.tryInvoke(cancelGlobalMethod, getAsyncScheduler(), new Object[] { plugin });
    }

    @Override
    public void start() {
        // Without a stored handle this step is skipped, so a session that was never scheduled, or
        // whose plugin was disabled, still becomes active.
        if (this.taskHandle != null) {
            try {
                // The no-argument method is looked up on the handle's own runtime class each time
                // start is called, with its name taken from string id 3.
                MethodLookup.invoke3(MethodLookup.getMethod(this.taskHandle.getClass(),
                        linkString11(3, Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)),
                        new Class[0]), this.taskHandle, new Object[0]);
            } catch (ReflectiveOperationException e) {
                // The reflective failure is kept as the cause, so the original lookup or
                // invocation error stays visible in the trace.
                throw new RuntimeException(linkString12(4, Long.reverse(-1577153051307088593L)), e);
            }
        }
        // Reached only when the handle is null or the reflective call returned normally.
        this.active = true;
    }

    @Override
    public boolean isEnabled() {
        // Returns the inverse of the folia flag, whatever the method's name suggests.
        return !this.folia;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public <T> T isEnabled2() {
        // Unchecked cast to whatever type the caller names. A wrong type only fails later, with a
        // ClassCastException at the caller's use site; before scheduling, or after a
        // disabled-plugin early return, the result is null.
        return (T) taskHandle;
    }

    @Override
    public String getOrigin() {
        return this.origin;
    }

    /**
     * Schedules the action with no delay argument and returns this for chaining.
     */
    public ReflectiveTaskRunner runNow(JavaPlugin javaPlugin) {
        // When the plugin is disabled nothing is scheduled and taskHandle stays null, so a later
        // call may still try again.
        if (!javaPlugin.isEnabled()) {
            return this;
        }

        // Rejects a second scheduling of the same instance; the message comes from string id 0.
        if (this.taskHandle != null) {
            throw new IllegalStateException(linkString15(0,
                    Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)));
        }

        // The folia branch calls runLaterFoliaMethod on the global scheduler, and the other branch
        // calls runTimerFoliaMethod on the async scheduler. Both methods were looked up with the
        // parameter types (Plugin, Consumer).
        if (this.folia) {
            this.taskHandle = MethodLookup.tryInvoke(runLaterFoliaMethod, getGlobalScheduler(), new Object[] {
                    javaPlugin, this.action
            });
        } else {
            this.taskHandle = MethodLookup.tryInvoke(runTimerFoliaMethod, getAsyncScheduler(), new Object[] {
                    javaPlugin, this.action
            });
        }

        return this;
    }

    /**
     * Schedules the action once after a delay, with the same disabled-plugin and already-scheduled
     * guards as runNow.
     */
    public ReflectiveTaskRunner runLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (!plugin.isEnabled()) {
            return this;
        }

        if (this.taskHandle != null) {
            throw new IllegalStateException(linkString13(1,
                    Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)));
        }

        // This branch passes delay and unit through unchanged and leaves the conversion to the
        // scheduler method, whose signature takes (long, TimeUnit).
        if (this.folia) {
            this.taskHandle = MethodLookup.tryInvoke(
                    runLaterAsyncMethod,
                    getGlobalScheduler(),
                    new Object[] { plugin, this.action, delay, unit }
            );
        } else {
            // Converts the delay to 50-millisecond ticks with integer division. For example, 1
            // SECONDS gives 1000 / 50 = 20 ticks, 120 MILLISECONDS gives 2 ticks because the
            // remainder is dropped, and any delay under 50 ms gives 0.
            this.taskHandle = MethodLookup.tryInvoke(
                    runLaterMethod,
                    getAsyncScheduler(),
                    new Object[] { plugin, this.action, unit.toMillis(delay) / 50 }
            );
        }

        return this;
    }

    /**
     * Schedules the action repeatedly after an initial delay, with the same disabled-plugin and
     * already-scheduled guards as the other run methods.
     */
    public ReflectiveTaskRunner runTimer(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (!plugin.isEnabled()) {
            return this;
        }

        if (this.taskHandle != null) {
            throw new IllegalStateException(linkString14(2, Long.reverse(-1577153051307088593L)));
        }

        // Delay and period are passed with their TimeUnit to a method looked up with (long, long,
        // TimeUnit) parameters.
        if (this.folia) {
            this.taskHandle = MethodLookup.tryInvoke(
                    runTimerAsyncMethod,
                    getGlobalScheduler(),
                    new Object[] { plugin, this.action, delay, period, unit }
            );
        } else {
            // Both values become ticks the same way as in runLater: 2 SECONDS delay and 500
            // MILLISECONDS period give 40 and 10, while a period under 50 ms truncates to 0.
            this.taskHandle = MethodLookup.tryInvoke(
                    runTimerMethod,
                    getAsyncScheduler(),
                    new Object[] { plugin, this.action, unit.toMillis(delay) / 50, unit.toMillis(period) / 50 }
            );
        }

        return this;
    }

    /**
     * Takes the (Lookup, String, MethodType) arguments a call-site link supplies. It resolves a
     * static method of this class by a fixed name and by a descriptor that StringDecryptorP.E
     * produces, then adapts it to the requested type.
     */
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            // asType makes the target match the site's type exactly, which createCallSite checks
            // against the requested MethodType. The call site is mutable, but nothing shown here
            // changes its target.
            return new MutableCallSite(caller.findStatic(ReflectiveTaskRunner.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorP.E("", (byte) 86, 69),
                            ReflectiveTaskRunner.class.getClassLoader())).asType(type));
        } catch (final Exception e) {
            // The message joins two decoded fragments with the requested name and type, so a link
            // failure shows which site failed; the original exception is kept as the cause.
            throw new RuntimeException(
                    StringDecoderH.C("", (byte) 86, 67) + name
                            + StringDecoderH.A("", (byte) 86, 65) + type.toString(),
                    e);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches one string of the table.
    private static String a(final int stringId, final long randomDword) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two constants to give the 64-bit value that becomes the
        // eight key bytes below.
        final long keyLong = randomDword ^ 0x73L ^ 0x6570FD888FBEADB5L;

        // Only the first call for an id decodes; later calls skip the cipher work and return the
        // cached slot. An id outside 0 to 15 throws ArrayIndexOutOfBoundsException here.
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory
                        .getInstance(new String(new byte[] {},
                                StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is replaced with a
                // RuntimeException whose message comes from StringDecoderQ, and the original
                // exception is dropped.
                throw new RuntimeException(
                        StringDecoderQ.A("", (byte) 13, 65));
            }

            // Splits keyLong into bytes from the most significant one down. For example,
            // 0x0102030405060708 gives the key {01, 02, 03, 04, 05, 06, 07, 08}.
            byte[] key = new byte[8];
            key[0] = (byte) (keyLong >>> 56);
            // Shifting left by i*8 moves byte i to the top, and the unsigned shift right by 56
            // brings it back down to the low eight bits before the cast.
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((keyLong << (i * 8)) >>> 56);
            }
            // DESKeySpec needs at least eight bytes, which is why the key array has exactly that
            // length.
            javax.crypto.SecretKey skey = skf
                    .generateSecret(new DESKeySpec(key));
            byte[] iv = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, skey,
                    new IvParameterSpec(iv));
            // The table entry is Base64-decoded first, then decrypted, and the plaintext is read
            // as UTF-8. A null entry or invalid Base64 fails here, before anything is cached.
            decryptedStrings[stringId] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(strings[stringId])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[stringId];
    }

    /**
     * Called from the static initializer after both arrays exist and before any linkStringN call
     * needs the table.
     */
    private static void initStrings() {
        try {
            final long keyLong = -817590009265965020L ^ 0x6570FD888FBEADB5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory
                    .getInstance(new String(new byte[] {},
                            StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((keyLong << (i * 8)) >>> 56);
            }
            javax.crypto.SecretKey skey = skf.generateSecret(new DESKeySpec(key));
            byte[] iv = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));

            // With i fixed at 1, the single pass runs for j = 0 and fills all sixteen slots, 0 to
            // 15, that a() later reads.
            for (int i = 1, j = 0; j < i; j++) {
                switch (j) {
                    case 0:
                        strings[0] = ReflectionUtil.B("",
                                (byte) 100, 66);
                        strings[1] = StringDecoderB.D("",
                                (byte) 100, 68);
                        strings[2] = DescriptorDecryptor.C("",
                                (byte) 100, 67);
                        strings[3] = CipherStringDecoderC.B("",
                                (byte) 100, 66);
                        strings[4] = StringDecoderI2.B("",
                                (byte) 100, 66);
                        strings[5] = StringDecoderE.C("",
                                (byte) 100, 67);
                        strings[6] = StringDecoderC3.E("",
                                (byte) 100, 69);
                        strings[7] = ErrorMessageDecoder.E("",
                                (byte) 100, 69);
                        strings[8] = StringDecoderA.E("",
                                (byte) 100, 69);
                        strings[9] = CipherStringDecoderC.C("",
                                (byte) 100, 67);
                        strings[10] = StringDecoderG.D("",
                                (byte) 100, 68);
                        strings[11] = StringDecoderH.B("",
                                (byte) 100, 66);
                        strings[12] = StringDecoderA.A("",
                                (byte) 100, 65);
                        strings[13] = StringDecoderI2.A("",
                                (byte) 100, 65);
                        strings[14] = CipherStringDecoderE.F("",
                                (byte) 100, 70);
                        strings[15] = StringDecoderE.E("",
                                (byte) 100, 69);
                        break;
                    case 1:
                        strings[0] = StringTableA.B("",
                                (byte) 100, 66);
                        strings[1] = ErrorTextsA.C("",
                                (byte) 100, 67);
                        strings[2] = StringDecoder9.C("",
                                (byte) 100, 67);
                        strings[3] = CipherStringDecoderC.C("",
                                (byte) 100, 67);
                        strings[4] = CipherStringDecoderE.A("",
                                (byte) 100, 65);
                        strings[5] = ErrorMessages.E("",
                                (byte) 100, 69);
                        strings[6] = StringDecoderQ.E("",
                                (byte) 100, 69);
                        strings[7] = CipherStringDecoderE.B("",
                                (byte) 100, 66);
                        strings[8] = StringDecoderQ.F("",
                                (byte) 100, 70);
                        strings[9] = DescriptorDecryptor.B("",
                                (byte) 100, 66);
                        strings[10] = StringDecoder9.B("",
                                (byte) 100, 66);
                        strings[11] = StringDecoderI2.F("",
                                (byte) 100, 70);
                        strings[12] = DescriptorText.C("",
                                (byte) 100, 67);
                        strings[13] = CipherStringDecoderC.C("",
                                (byte) 100, 67);
                        strings[14] = ReflectionUtil.E("",
                                (byte) 100, 69);
                        strings[15] = ErrorTextsA.C("",
                                (byte) 100, 67);
                        break;
                    case 2:
                        strings[0] = StringDecoder9.A("",
                                (byte) 100, 65);
                        break;
                    case 4:
                        strings[0] = ChecksumDecoder.F("",
                                (byte) 100, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Lets a checked exception from the cipher setup leave this method, which declares
            // none; inside the static initializer it surfaces as a failed class initialization.
            throw rethrow(th);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast compiles while the original
     * Throwable is thrown unchanged. The RuntimeException return type lets callers write "throw
     * rethrow(th)", so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Cell 0 of the cache belongs to this helper. The first call links a call site of type (int,
     * long) -> String through the handle from bootstrapHandle and stores it, or stores the
     * LinkageError it raised.
     */
    private static String linkString0(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(0);
        // A race is harmless: store keeps only the first value written and returns that one, so
        // every thread uses the same call site.
        if (cs == null)
            try {
                cs = CallSiteCache.store(0,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(0, null, le);
            }
        try {
            // invokeExact needs the cast and the argument types to match (int, long) -> String
            // exactly; the checks in createCallSite ensure that.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            // Passes any Throwable from the target on unchanged, checked or not, without wrapping.
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 1 holds the shared bootstrap handle. It is resolved once as a static method of this
     * class with bootstrapType, and a lookup failure is stored as a LinkageError and rethrown on
     * every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cs = CallSiteCache.cells.get(1);
        if (cs == null)
            try {
                cs = CallSiteCache.store(1, MethodHandles.lookup().findStatic(ReflectiveTaskRunner.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup exceptions are turned into the matching LinkageError, so the
                // cell only ever stores one error type.
                cs = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError le) {
                cs = CallSiteCache.store(1, null, le);
            }
        return (MethodHandle) cs.get();
    }

    /**
     * The (Lookup, String, MethodType) -> Object shape that every call-site link passes to the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The single site type shared by all sixteen linkStringN helpers; createCallSite requires the
     * linked target to have exactly this type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same as linkString0, but uses cache cell 2.
     */
    private static String linkString1(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(2);
        if (cs == null)
            try {
                cs = CallSiteCache.store(2,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(2, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 3.
     */
    private static String linkString2(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(3);
        if (cs == null)
            try {
                cs = CallSiteCache.store(3,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(3, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 4.
     */
    private static String linkString3(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(4);
        if (cs == null)
            try {
                cs = CallSiteCache.store(4,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(4, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 5.
     */
    private static String linkString4(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(5);
        if (cs == null)
            try {
                cs = CallSiteCache.store(5,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(5, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 6.
     */
    private static String linkString5(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(6);
        if (cs == null)
            try {
                cs = CallSiteCache.store(6,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(6, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 7.
     */
    private static String linkString6(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(7);
        if (cs == null)
            try {
                cs = CallSiteCache.store(7,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(7, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 8.
     */
    private static String linkString7(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(8);
        if (cs == null)
            try {
                cs = CallSiteCache.store(8,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(8, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 9.
     */
    private static String linkString8(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(9);
        if (cs == null)
            try {
                cs = CallSiteCache.store(9,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(9, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 10.
     */
    private static String linkString9(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(10);
        if (cs == null)
            try {
                cs = CallSiteCache.store(10,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(10, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 11.
     */
    private static String linkString10(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(11);
        if (cs == null)
            try {
                cs = CallSiteCache.store(11,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(11, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 12; start() uses it for the name of the method
     * called on the task handle.
     */
    private static String linkString11(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(12);
        if (cs == null)
            try {
                cs = CallSiteCache.store(12,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(12, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 13; start() uses it for its error message.
     */
    private static String linkString12(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(13);
        if (cs == null)
            try {
                cs = CallSiteCache.store(13,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(13, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 14; runLater uses it for its already-scheduled
     * message.
     */
    private static String linkString13(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(14);
        if (cs == null)
            try {
                cs = CallSiteCache.store(14,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(14, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 15; runTimer uses it for its already-scheduled
     * message.
     */
    private static String linkString14(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(15);
        if (cs == null)
            try {
                cs = CallSiteCache.store(15,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(15, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Same as linkString0, but uses cache cell 16; runNow uses it for its already-scheduled
     * message.
     */
    private static String linkString15(int encryptedId, long seed) {
        CallSiteCache cs = CallSiteCache.cells.get(16);
        if (cs == null)
            try {
                cs = CallSiteCache.store(16,
                        CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(16, null, le);
            }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(encryptedId, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, so a failed link is
     * remembered and the same error is thrown again instead of retrying.
     */
    private static final class CallSiteCache {
        /**
         * Seventeen cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 16 hold the
         * sixteen linkStringN call sites in order.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(
                17);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet only succeeds while the cell is still null, so the first result wins.
         * Reading the cell back returns that winner even to a thread whose own result was
         * discarded.
         */
        static CallSiteCache store(int o, Object v, LinkageError e) {
            cells.compareAndSet(o, null, new CallSiteCache(v, e));
            return cells.get(o);
        }

        /**
         * A stored error is thrown on every call, so a cell either always fails or always returns
         * the same value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args is (Lookup, name, MethodType), so args[2] is the requested site type. A result that
         * is not a CallSite, or whose target type differs, is rejected.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes the bootstrap and passes its result through an identity handle of the Class in
         * args[2], which casts it to that type. The bootstrap must take at least two parameters,
         * and its first must be Lookup.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The cause is reused when it is already a LinkageError. Otherwise the checks run in order
         * and the last match wins, with IncompatibleClassChangeError as the default when no
         * specific type applies.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause when there is one, and otherwise chains the original
            // reflective exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Same unchecked rethrow trick as the outer rethrow method, kept here for the linkStringN
         * helpers.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // Both arrays must exist before initStrings writes to strings and before a() reads or
        // fills decryptedStrings.
        decryptedStrings = new String[16];
        strings = new String[16];
        initStrings();
        try {
            // The schedulers must be set before the method lookups below, because each lookup
            // reads getClass() from one of them.
            asyncScheduler = MethodLookup.invokeStatic(
                    MethodLookup.getMethod(Bukkit.class, linkString0(5, Long.reverse(-1577153051307088593L)),
                            new Class[0]),
                    new Object[0]);
            globalScheduler = MethodLookup.invokeStatic(
                    MethodLookup.getMethod(Bukkit.class, linkString1(6, Long.reverse(-1577153051307088593L)),
                            new Class[0]),
                    new Object[0]);
            // Each lookup gives exact parameter types, so a scheduler class with a different
            // signature fails here with a ReflectiveOperationException rather than later at call
            // time.
            cancelAsyncMethod = MethodLookup.getMethod(getGlobalScheduler().getClass(),
                    linkString2(7, Long.reverse(-1577153051307088593L)),
                    new Class[] {
                            Plugin.class
                    });
            cancelGlobalMethod = MethodLookup.getMethod(getAsyncScheduler().getClass(),
                    linkString3(8, Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)),
                    new Class[] {
                            Plugin.class
                    });
            // The two Consumer-only lookups back runNow; the ones below, with long and TimeUnit
            // parameters, back runLater and runTimer.
            runLaterFoliaMethod = MethodLookup.getMethod(getGlobalScheduler().getClass(),
                    linkString4(9, Long.reverse(-1577153051307088593L)),
                    new Class[] {
                            Plugin.class, Consumer.class
                    });
            runTimerFoliaMethod = MethodLookup.getMethod(getAsyncScheduler().getClass(),
                    linkString5(10, Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)),
                    new Class[] {
                            Plugin.class, Consumer.class
                    });
            runLaterAsyncMethod = MethodLookup.getMethod(getGlobalScheduler().getClass(),
                    linkString6(11, Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)),
                    new Class[] {
                            Plugin.class, Consumer.class, long.class, TimeUnit.class
                    });
            // On the async scheduler the delay and period are plain longs with no TimeUnit, which
            // is why the non-folia branches convert to ticks before calling.
            runLaterMethod = MethodLookup.getMethod(getAsyncScheduler().getClass(),
                    linkString7(12, Long.reverse(2602187402892731695L) ^ Long.reverse(-3602879701896396800L)),
                    new Class[] {
                            Plugin.class, Consumer.class, long.class
                    });
            runTimerAsyncMethod = MethodLookup.getMethod(getGlobalScheduler().getClass(),
                    linkString8(13, Long.reverse(-1577153051307088593L)),
                    new Class[] {
                            Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class
                    });
            runTimerMethod = MethodLookup.getMethod(getAsyncScheduler().getClass(),
                    linkString9(14, Long.reverse(-1577153051307088593L)),
                    new Class[] {
                            Plugin.class, Consumer.class, long.class, long.class
                    });
        } catch (ReflectiveOperationException e) {
            // Any failed lookup aborts class initialization, so the class cannot be used at all;
            // the RuntimeException carries a message from string id 15 and the original failure as
            // its cause.
            throw new RuntimeException(linkString10(15, Long.reverse(-1577153051307088593L)), e);
        }
    }

}
