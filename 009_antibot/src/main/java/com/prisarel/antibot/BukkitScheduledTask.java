/*
 * Wraps one task for the server scheduler and reaches that scheduler only through reflection,
 * choosing between two scheduling paths with the modern flag. The static initializer fetches a
 * server object, a scheduler object and eight methods on them once. It looks up each method name
 * through linkedString helpers, which invoke call sites cached in CallLinkage, while a decrypts
 * and caches entries of the string table that initStrings fills. A task is built with a
 * PendingTracker and scheduled by one of three schedule overloads, and a second schedule is
 * refused once a handle is stored; reset then acts on that handle. The tracker holds the instance
 * only while its body runs, and shutdown invokes two plugin-wide methods in turn.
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

/**
 * Implements Verifiable, so the tracker and callers see an instance through getCallerLocation,
 * isActive, isEnabled, getResult and reset.
 */
public class BukkitScheduledTask implements Verifiable {
    /**
     * Starts false and becomes true only in reset; nothing in this class sets it back to false.
     */
    private boolean active;

    /**
     * Written by initStrings and combined there with a fixed mask to give the 64-bit value whose
     * eight bytes form the cipher key.
     */
    private static long keySeed;

    private static final Object scheduler;

    private static int callerFrameAlt;
    private static final Method scheduleAsyncMethod;
    private static final Method scheduleDelayMethod;
    /**
     * Cache parallel to encryptedStrings: slot i stays null until a first decrypts entry i, then
     * holds the plain text for every later call.
     */
    private static String[] decryptedStrings;
    private static final Method runTaskMethod;
    /**
     * Sixteen Base64 entries filled by initStrings; the index passed to a selects one of them.
     */
    private static String[] encryptedStrings;
    /**
     * Whatever the reflective schedule call returned; null until a schedule overload runs with an
     * enabled plugin, and each overload's guard uses it to refuse scheduling again.
     */
    private Object taskHandle;
    private static final Method scheduleDelayAsyncMethod;
    /**
     * Text form of one stack frame captured at construction, so the tracker can report where the
     * task was created.
     */
    private final String callerLocation;
    private static final Method scheduleRepeatMethod;
    private static final Method cancelMethod;
    private static final Method scheduleRepeatAsyncMethod;
    /**
     * Selects the path: true uses the scheduler object with TimeUnit arguments, false uses the
     * server object with delays converted to 50 ms ticks.
     */
    private final boolean modern;
    private static final Method scheduleSyncMethod;
    /**
     * Wrapper built in the constructor; its Consumer argument is ignored, and it brackets the user
     * task with register and unregister on the tracker.
     */
    private final Consumer<?> taskBody;
    /**
     * Index into the stack trace taken in the first constructor: frame 0 is the constructor
     * itself, frame 1 the code that called new, frame 2 that code's caller.
     */
    private static int callerFrame = 2;
    private static final Object server;

    static {
        // Same frame index for the second constructor, set here in the static block rather than at
        // its declaration.
        callerFrameAlt = 2;

        // The string tables are allocated and filled before the reflective lookups below, which
        // take their method names from the linkedString helpers.
        decryptedStrings = new String[16];
        encryptedStrings = new String[16];
        initStrings();

        try {
            // Both holders come from no-argument static methods on Bukkit; the methods are then
            // looked up on the runtime class of each object.
            server = ReflectionUtil.invokeMethod(ReflectionUtil.getAccessibleMethod(Bukkit.class, linkedString0(5, Long.reverse(1366775794088786104L)), new Class[0]), new Object[0]);
            scheduler = ReflectionUtil.invokeMethod(ReflectionUtil.getAccessibleMethod(Bukkit.class, linkedString1(6, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)), new Class[0]), new Object[0]);
            // Methods on the scheduler object take Plugin and Consumer plus TimeUnit-based timing
            // for the modern path; those on the server object take plain long tick counts.
            scheduleSyncMethod = ReflectionUtil.getAccessibleMethod(scheduler().getClass(), linkedString4(9, Long.reverse(1366775794088786104L)), new Class[]{Plugin.class, Consumer.class});
            scheduleAsyncMethod = ReflectionUtil.getAccessibleMethod(server().getClass(), linkedString5(10, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)), new Class[]{Plugin.class, Consumer.class});
            scheduleDelayMethod = ReflectionUtil.getAccessibleMethod(scheduler().getClass(), linkedString6(11, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)), new Class[]{Plugin.class, Consumer.class, long.class, TimeUnit.class});
            scheduleDelayAsyncMethod = ReflectionUtil.getAccessibleMethod(server().getClass(), linkedString7(12, Long.reverse(1366775794088786104L)), new Class[]{Plugin.class, Consumer.class, long.class});
            scheduleRepeatMethod = ReflectionUtil.getAccessibleMethod(scheduler().getClass(), linkedString8(13, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)), new Class[]{Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class});
            scheduleRepeatAsyncMethod = ReflectionUtil.getAccessibleMethod(server().getClass(), linkedString9(14, Long.reverse(1366775794088786104L)), new Class[]{Plugin.class, Consumer.class, long.class, long.class});
            runTaskMethod = ReflectionUtil.getAccessibleMethod(scheduler().getClass(), linkedString2(7, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)), new Class[]{Plugin.class});
            cancelMethod = ReflectionUtil.getAccessibleMethod(server().getClass(), linkedString3(8, Long.reverse(1366775794088786104L)), new Class[]{Plugin.class});
        } catch (ReflectiveOperationException e) {
            // A lookup failure aborts class initialization, so the JVM reports
            // ExceptionInInitializerError and later uses of the class fail with
            // NoClassDefFoundError.
            throw new RuntimeException(linkedString10(15, Long.reverse(1366775794088786104L)), e);
        }
    }

    /**
     * Accessor for the server object fetched once in the static block; the tick-based path invokes
     * its methods on this object.
     */
    private static Object server() {
        return server;
    }

    /**
     * Builds a DES cipher in decrypt mode and fills encryptedStrings; any failure is rethrown
     * through rethrow, which fails class initialization because this runs from the static block.
     */
    private static void initStrings() {
        try {
            keySeed = 2098046838899994457L;
            // Only this masked value feeds the key bytes; keySeed itself stays unchanged in its
            // field.
            long keyBits = keySeed ^ 0x25f630c7bd24d181L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit value into eight bytes, most significant first: shifting left by
            // k*8 then unsigned right by 56 isolates byte k, so 0x0102030405060708 yields 01, 02,
            // up to 08.
            byte[] keyBytes = new byte[]{(byte) (int) (keyBits >>> 56), (byte) (int) (keyBits << 1 * 8 >>> 56), (byte) (int) (keyBits << 2 * 8 >>> 56), (byte) (int) (keyBits << 3 * 8 >>> 56), (byte) (int) (keyBits << 4 * 8 >>> 56), (byte) (int) (keyBits << 5 * 8 >>> 56), (byte) (int) (keyBits << 6 * 8 >>> 56), (byte) (int) (keyBits << 7 * 8 >>> 56)};
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            // With count at 1 the loop makes a single pass with step 0, the branch that fills all
            // sixteen slots.
            int count = 1;

            int step;
            for (step = 0; step < count; step++) {
                switch (step) {
                    case 2: {
                        encryptedStrings[0] = Cipher3.decode("", (byte) 17, 67);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = Cipher12.decrypt("", (byte) 17, 65);
                        encryptedStrings[1] = KeyStringDecoder.decrypt("", (byte) 17, 65);
                        encryptedStrings[2] = ProtocolTextDecoder.unmask("", (byte) 17, 69);
                        encryptedStrings[3] = Cipher13.unmask("", (byte) 17, 69);
                        encryptedStrings[4] = DebugMessages.decipher("", (byte) 17, 66);
                        encryptedStrings[5] = ByteStringDecoder.decode("", (byte) 17, 67);
                        encryptedStrings[6] = Cipher3.reveal("", (byte) 17, 70);
                        encryptedStrings[7] = Cipher10.decode("", (byte) 17, 67);
                        encryptedStrings[8] = MessageKeys.decode("", (byte) 17, 67);
                        encryptedStrings[9] = ChannelTextDecoder.decrypt("", (byte) 17, 65);
                        encryptedStrings[10] = Cipher16.decipher("", (byte) 17, 66);
                        encryptedStrings[11] = Cipher10.decipher("", (byte) 17, 66);
                        encryptedStrings[12] = Cipher2.reveal("", (byte) 17, 70);
                        encryptedStrings[13] = KeyStringDecoder.unmask("", (byte) 17, 69);
                        encryptedStrings[14] = Cipher2.decrypt("", (byte) 17, 65);
                        encryptedStrings[15] = ChannelTextDecoder.decode("", (byte) 17, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher2.decipher("", (byte) 17, 66);
                        encryptedStrings[1] = Cipher10.decipher("", (byte) 17, 66);
                        encryptedStrings[2] = ProtocolTextDecoder.decipher("", (byte) 17, 66);
                        encryptedStrings[3] = KeyStringDecoder.decrypt("", (byte) 17, 65);
                        encryptedStrings[4] = Cipher3.decipher("", (byte) 17, 66);
                        encryptedStrings[5] = Cipher24.unscramble("", (byte) 17, 68);
                        encryptedStrings[6] = StringDecoderF.decipher("", (byte) 17, 66);
                        encryptedStrings[7] = Cipher1.reveal("", (byte) 17, 70);
                        encryptedStrings[8] = Cipher22.unmask("", (byte) 17, 69);
                        encryptedStrings[9] = StringDecoderC.decipher("", (byte) 17, 66);
                        encryptedStrings[10] = ErrorTextDecoder.unmask("", (byte) 17, 69);
                        encryptedStrings[11] = Cipher8.unscramble("", (byte) 17, 68);
                        encryptedStrings[12] = Cipher17.decrypt("", (byte) 17, 65);
                        encryptedStrings[13] = Cipher3.unmask("", (byte) 17, 69);
                        encryptedStrings[14] = Cipher13.unmask("", (byte) 17, 69);
                        encryptedStrings[15] = ByteStringDecoder.unscramble("", (byte) 17, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderF.unmask("", (byte) 17, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged without wrapping; the throw keyword
            // only satisfies the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    @Override
    public void reset() {
        // A null handle means nothing was scheduled, so only the flag is set.
        if (taskHandle != null) {
            try {
                // Calls a no-argument method, found by name on the handle's runtime class, on the
                // stored handle; the handle is kept afterwards, so schedule still refuses this
                // instance.
                ReflectionUtil.invokeMethod(ReflectionUtil.getAccessibleMethod(taskHandle.getClass(), linkedString11(3, Long.reverse(1366775794088786104L)), new Class[0]), taskHandle, new Object[0]);
            } catch (ReflectiveOperationException e) {
                // Reflective failure is wrapped unchecked, and active stays as it was because the
                // assignment below is not reached.
                throw new RuntimeException(linkedString12(4, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)), e);
            }
        }
        // Set after the handle call, and also when no handle exists; isActive reports it.
        this.active = true;
    }

    // Decrypts and caches an entry of encryptedStrings; the call sites resolve this method by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The passed key is masked again before use; it matters only on the first call for an
        // index, since later calls return the cached slot whatever key they pass.
        long keyBits = key ^ 0x11L ^ 0x25f630c7bd24d181L;
        // No locking: two threads racing on an empty slot both decrypt and both write, and the
        // slot holds whichever write lands last.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelTextDecoder.unmask("", (byte) 32, 69));
            }
            // Same most-significant-first byte split as in initStrings, giving the eight bytes
            // DESKeySpec reads.
            byte[] keyBytes = new byte[]{(byte) (int) (keyBits >>> 56), (byte) (int) (keyBits << 1 * 8 >>> 56), (byte) (int) (keyBits << 2 * 8 >>> 56), (byte) (int) (keyBits << 3 * 8 >>> 56), (byte) (int) (keyBits << 4 * 8 >>> 56), (byte) (int) (keyBits << 5 * 8 >>> 56), (byte) (int) (keyBits << 6 * 8 >>> 56), (byte) (int) (keyBits << 7 * 8 >>> 56)};
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            // Base64-decodes the stored entry, decrypts it in one doFinal and reads the result as
            // UTF-8; a wrong key or corrupt entry surfaces here as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Wraps a plain Runnable; the task itself never receives this instance.
     */
    BukkitScheduledTask(PendingTracker taskScope, boolean modern, Runnable task) {
        // A new Exception captures the current stack without being thrown; with callerFrame 2 this
        // records the frame two levels above the constructor, and an index past the stack depth
        // would throw ArrayIndexOutOfBoundsException.
        this.callerLocation = new Exception().getStackTrace()[callerFrame].toString();
        this.modern = modern;
        // register runs before the task and unregister in finally, so the tracker drops this
        // instance even when the task throws; the exception still propagates to whoever ran the
        // body.
        this.taskBody = o -> {
            try {
                taskScope.register(BukkitScheduledTask.this);
                task.run();
            } finally {
                taskScope.unregister(BukkitScheduledTask.this);
            }
        };
    }

    /**
     * Variant whose task receives this instance as a Verifiable, so the body can call reset or
     * read its own state while it runs.
     */
    BukkitScheduledTask(PendingTracker taskScope, boolean modern, Consumer<Verifiable> task) {
        this.callerLocation = new Exception().getStackTrace()[callerFrameAlt].toString();
        this.modern = modern;
        this.taskBody = o -> {
            try {
                taskScope.register(BukkitScheduledTask.this);
                task.accept(BukkitScheduledTask.this);
            } finally {
                taskScope.unregister(BukkitScheduledTask.this);
            }
        };
    }

    /**
     * Schedules one immediate run. With a disabled plugin nothing happens and the handle stays
     * null, so a later call may still schedule; all three overloads behave this way.
     */
    public BukkitScheduledTask schedule(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (this.taskHandle != null) {
                // A stored handle means this instance was already scheduled, so a second schedule
                // is refused.
                throw new IllegalStateException(linkedString13(0, Long.reverse(1366775794088786104L)));
            }
            if (this.modern) {
                // invokeQuietly's return value becomes the handle that getResult exposes and reset
                // acts on.
                this.taskHandle = ReflectionUtil.invokeQuietly(scheduleSyncMethod, scheduler(), new Object[]{plugin, this.taskBody});
            } else {
                this.taskHandle = ReflectionUtil.invokeQuietly(scheduleAsyncMethod, server(), new Object[]{plugin, this.taskBody});
            }
        }
        return this;
    }

    @Override
    public String getCallerLocation() {
        return this.callerLocation;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isEnabled() {
        // Reports true only for the tick-based path, the inverse of modern.
        return !this.modern;
    }

    /**
     * Accessor for the scheduler object fetched once in the static block; the modern path invokes
     * its methods on this object.
     */
    private static Object scheduler() {
        return scheduler;
    }

    @Override
    public <T> T getResult() {
        // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException
        // where the caller uses the value, not here; null before any scheduling.
        return (T) this.taskHandle;
    }


    /**
     * Resolves a static method of this class by a name built from a byte array and a descriptor
     * string, adapts it to the requested type with asType and wraps it in a MutableCallSite;
     * failures become a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BukkitScheduledTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.decrypt("", (byte) 79, 65), BukkitScheduledTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Cipher3.decipher("", (byte) 79, 66) + name + LinkTextDecoder.decipher("", (byte) 79, 66) + type.toString(), e);
        }
    }

    /**
     * Schedules one run after a delay; the modern path passes delay and unit unchanged, the other
     * converts them to ticks.
     */
    public BukkitScheduledTask schedule(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (this.taskHandle != null) {
                throw new IllegalStateException(linkedString14(1, Long.reverse(-7280135490462566216L) ^ Long.reverse(-8646911284551352320L)));
            }
            // The tick conversion on the else branch truncates: 1 SECONDS gives 1000 / 50 = 20
            // ticks, 120 ms gives 2, and anything under 50 ms gives 0.
            if (this.modern) {
                this.taskHandle = ReflectionUtil.invokeQuietly(scheduleDelayMethod, scheduler(), new Object[]{plugin, this.taskBody, delay, unit});
            } else {
                // the tick based scheduler takes ticks of 50 ms
                this.taskHandle = ReflectionUtil.invokeQuietly(scheduleDelayAsyncMethod, server(), new Object[]{plugin, this.taskBody, unit.toMillis(delay) / 50L});
            }
        }
        return this;
    }

    /**
     * Invokes two methods that take only the plugin, first on the scheduler object and then on the
     * server object, each through invokeQuietly; it does not depend on any instance or its modern
     * flag.
     */
    static void shutdown(JavaPlugin plugin) {
        ReflectionUtil.invokeQuietly(runTaskMethod, scheduler(), new Object[]{plugin});
        ReflectionUtil.invokeQuietly(cancelMethod, server(), new Object[]{plugin});
    }

    /**
     * Schedules a repeating run: first after initalDelay, then every delay.
     */
    public BukkitScheduledTask schedule(JavaPlugin plugin, long initalDelay, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (this.taskHandle != null) {
                throw new IllegalStateException(linkedString15(2, Long.reverse(1366775794088786104L)));
            }
            // On the tick path both values are converted separately: an initial 500 ms gives 10
            // ticks and a 2 SECONDS period gives 40; a period under 50 ms becomes 0.
            if (this.modern) {
                this.taskHandle = ReflectionUtil.invokeQuietly(scheduleRepeatMethod, scheduler(), new Object[]{plugin, this.taskBody, initalDelay, delay, unit});
            } else {
                this.taskHandle = ReflectionUtil.invokeQuietly(scheduleRepeatAsyncMethod, server(), new Object[]{plugin, this.taskBody, unit.toMillis(initalDelay) / 50L, unit.toMillis(delay) / 50L});
            }
        }
        return this;
    }
    /**
     * Each linkedString helper owns one slot of CallLinkage.cells: slot 0 here and slot N+1 for
     * linkedStringN otherwise, since slot 1 holds the bootstrap handle; sixteen helpers plus that
     * handle account for the 17 cells.
     */
    private static String linkedString0(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        // The first call builds the call site; a LinkageError is stored in the slot, so every
        // later call rethrows that same error instead of retrying.
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(0, null, linkError);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String, matching stringSiteType; the
            // String cast and primitive arguments are part of that match, so changing either
            // throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw without wrapping it.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Shared by all helpers: finds a static method of this class with bootstrapType's signature
     * and caches it in slot 1, or caches the mapped failure there.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(BukkitScheduledTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                // Reflective exceptions are converted by failure so the slot always holds a
                // LinkageError, which CallLinkage.get can rethrow unchecked.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveError));
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(1, null, linkError);
            }
        }
        // get throws a cached error instead of returning, so a failed lookup fails every caller
        // the same way.
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Signature of a call-site bootstrap: lookup, name and requested type in, call site out as
     * Object; bootstrap above has this shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Type of every string call site: an int index and a long key in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same pattern as linkedString0, using slot 2.
     */
    private static String linkedString1(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(2, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(3, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString3(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(4, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString4(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(5, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString5(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(6, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString6(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(7, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString7(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(8, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString8(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(9, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString9(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(10, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString10(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(11, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString11(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(12, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString12(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(13, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString13(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(14, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkedString14(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(15, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Last helper, on slot 16, the highest index the 17-cell array allows.
     */
    private static String linkedString15(int linkIndex, long linkSalt) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                linkage = CallLinkage.keep(16, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkIndex, linkSalt);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Throws the given Throwable as is; T is inferred as an unchecked type at the call site, so
     * checked exceptions pass without a throws clause, and the RuntimeException return type lets
     * callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, one per slot of
     * cells, published once and never replaced.
     */
    private static final class CallLinkage {
        /**
         * Lock-free slots indexed as described on the helpers; null means not yet linked.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int linkIndex, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so when threads race the first stored
            // result wins and every caller, the losers included, returns that one from cells.get.
            cells.compareAndSet(linkIndex, null, new CallLinkage(value, error));
            return cells.get(linkIndex);
        }

        /**
         * Rethrows a stored error on every call, so callers never receive a value from a failed
         * link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a bootstrap handle with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals the requested type in args[2]. Errors propagate
         * unchanged; any other throwable, including the two checks' exceptions, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Links a constant: requires a handle whose first of at least two parameters is a Lookup,
         * invokes it with args, and passes the result through identity for the class in args[2],
         * which converts it to that type or fails; Errors propagate and other throwables are
         * wrapped as in site.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise the default IncompatibleClassChangeError is replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by type, keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveError) {
            if (reflectiveError.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveError.getCause();
            } else {
                LinkageError linkError = new IncompatibleClassChangeError(reflectiveError.getMessage());
                if (reflectiveError instanceof IllegalAccessException) {
                    linkError = new IllegalAccessError(reflectiveError.getMessage());
                }

                if (reflectiveError instanceof NoSuchMethodException) {
                    linkError = new NoSuchMethodError(reflectiveError.getMessage());
                }

                if (reflectiveError instanceof NoSuchFieldException) {
                    linkError = new NoSuchFieldError(reflectiveError.getMessage());
                }

                // The new error's cause is the original cause, or the exception itself when it has
                // none: a NoSuchMethodException without a cause yields a NoSuchMethodError whose
                // cause is that exception.
                Throwable cause = reflectiveError.getCause() == null ? reflectiveError : reflectiveError.getCause();
                linkError.initCause(cause);
                return linkError;
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkage helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
