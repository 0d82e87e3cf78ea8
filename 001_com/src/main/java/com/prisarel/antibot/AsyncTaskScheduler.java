/*
 * Runs one stored action through one of two scheduler objects, which the static block gets by
 * calling two no-argument static methods on Bukkit. The methods used to schedule and cancel on
 * those objects are found by reflection using names from an encrypted string table. The async flag
 * picks which object and which group of methods is used: one group takes a delay and a TimeUnit,
 * the other takes tick counts. Each name or message is decrypted on first use through a
 * hand-linked call site per cell, memoized in decryptCache, then handed to the reflection calls.
 * The static block must fill the table before the first lookup, and must set the two scheduler
 * objects before any method lookup that calls getClass on them.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class AsyncTaskScheduler implements ActionHandler {

    /**
     * XORed with the call-site key and cipherSeed in a() to form the 64-bit key each table entry
     * is decrypted with.
     */
    private static final long salt = 0x11L;
    /**
     * Mixed into both key derivations: with salt and the call-site key in a(), and with desKey in
     * initStrings.
     */
    private static final long cipherSeed = 0xf87b1d12f6043efaL;
    // Key passed to every string call site.
    private static final long stringKey = Long.reverse(6014054676313294479L);

    /**
     * Memo of decrypted strings by table index; a null entry means that index has not been
     * decrypted yet.
     */
    private static final String[] decryptCache;
    /**
     * Base64 text of each encrypted string, filled by initStrings before a() can read it.
     */
    private static final String[] encryptedStrings;
    private static long desKey;

    /**
     * Result of the first static Bukkit call in the static block; its runtime class supplies the
     * tick-based schedule methods.
     */
    private static final Object bukkitObject;
    private static final Object decryptMode;

    /**
     * The eight Method fields come in pairs: the ones looked up on getPluginObject()'s class take
     * a TimeUnit, and the ones on getBukkitObject()'s class take plain tick counts.
     */
    private static final Method cancelMethod;
    private static final Method isCancelledMethod;
    private static final Method scheduleMethod;
    private static final Method scheduleFoliaMethod;
    private static final Method scheduleDelayedMethod;
    private static final Method scheduleFoliaDelayedMethod;
    private static final Method scheduleRepeatingMethod;
    private static final Method scheduleFoliaRepeatingMethod;

    // Holds a lazily linked value or the error raised while linking it.
    private static final class CallSiteCache {
        /**
         * One cell per call site. Cell 1 holds the bootstrap handle, and every other cell used in
         * this class holds the linked call site for one decryptedString call.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, so when threads race the first result wins
         * and every caller gets back the same stored entry, not its own new one.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached link failure is thrown again on every later use, so a cell that failed once
         * keeps failing the same way and is never linked again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects args to be (lookup, name, type). The result must be a CallSite whose target type
         * equals args[2], because decryptedString calls its target with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
         * invokes it and passes the result through an identity handle of type args[2], which casts
         * it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the exception type picks the
         * error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause chain points at the underlying cause if there is one, else at the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without declaring it. The RuntimeException return
         * type lets callers write "throw pass(t)" so the compiler sees the branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * true routes scheduling through getPluginObject() with TimeUnit-based methods; false routes
     * it through getBukkitObject() with tick counts.
     */
    private final boolean async;
    private final Runnable action;
    /**
     * Whatever the reflective schedule call returned. A non-null value makes every schedule method
     * throw, so an instance schedules at most once.
     */
    private Object task;

    /**
     * Set only by reset, and read back by isReady.
     */
    private boolean done;

    static {
        decryptCache = new String[16];
        encryptedStrings = new String[16];
        // Has to run first, since every decryptedString call below ends in a(), which reads
        // encryptedStrings.
        initStrings();
        try {
            // These two assignments must come before the method lookups, which call getClass() on
            // the objects they store.
            bukkitObject = ReflectionHelper.invokeStatic(ReflectionHelper.getDeclaredMethod(Bukkit.class,
                    decryptedString(0, "\u3e80", 5, stringKey), new Class[0]), new Object[0]);
            decryptMode = ReflectionHelper.invokeStatic(ReflectionHelper.getDeclaredMethod(Bukkit.class,
                    decryptedString(2, "\u3e83", 6, stringKey), new Class[0]), new Object[0]);
            // Each lookup gets its name from its own call-site cell and string index, and gives
            // the parameter types of the expected scheduler method.
            cancelMethod = ReflectionHelper.getDeclaredMethod(getPluginObject().getClass(),
                    decryptedString(3, "\u3e86", 7, stringKey), new Class[]{Plugin.class});
            isCancelledMethod = ReflectionHelper.getDeclaredMethod(getBukkitObject().getClass(),
                    decryptedString(4, "\u3e89", 8, stringKey), new Class[]{Plugin.class});
            scheduleMethod = ReflectionHelper.getDeclaredMethod(getPluginObject().getClass(),
                    decryptedString(5, "\u3e8c", 9, stringKey), new Class[]{Plugin.class, Consumer.class});
            scheduleFoliaMethod = ReflectionHelper.getDeclaredMethod(getBukkitObject().getClass(),
                    decryptedString(6, "\u3e8f", 10, stringKey), new Class[]{Plugin.class, Consumer.class});
            scheduleDelayedMethod = ReflectionHelper.getDeclaredMethod(getPluginObject().getClass(),
                    decryptedString(7, "\u3e92", 11, stringKey),
                    new Class[]{Plugin.class, Consumer.class, long.class, TimeUnit.class});
            scheduleFoliaDelayedMethod = ReflectionHelper.getDeclaredMethod(getBukkitObject().getClass(),
                    decryptedString(8, "\u3e95", 12, stringKey),
                    new Class[]{Plugin.class, Consumer.class, long.class});
            scheduleRepeatingMethod = ReflectionHelper.getDeclaredMethod(getPluginObject().getClass(),
                    decryptedString(9, "\u3e98", 13, stringKey),
                    new Class[]{Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class});
            scheduleFoliaRepeatingMethod = ReflectionHelper.getDeclaredMethod(getBukkitObject().getClass(),
                    decryptedString(10, "\u3e9b", 14, stringKey),
                    new Class[]{Plugin.class, Consumer.class, long.class, long.class});
        } catch (ReflectiveOperationException exception) {
            // Reflective failures become a RuntimeException, which escapes the static initializer
            // as ExceptionInInitializerError and leaves the class unusable.
            throw new RuntimeException(decryptedString(11, "\u3e9e", 15, stringKey), exception);
        }
    }

    /**
     * Schedules the action once for the next run. The Consumer ignores the task object the
     * scheduler passes in and just runs the action.
     */
    public AsyncTaskScheduler scheduleNextTick(JavaPlugin plugin) {
        // A disabled plugin makes every schedule call a silent no-op: task stays null and this is
        // returned.
        if (!plugin.isEnabled()) {
            return this;
        }
        // Fails on a second schedule call, including after reset, because reset does not clear
        // task.
        if (this.task != null) {
            throw new IllegalStateException(decryptedString(13, "\u3e80", 0, stringKey));
        }
        // The returned scheduler object is kept in task so that reset and getTask can use it
        // later.
        if (this.async) {
            this.task = ReflectionHelper.invokeQuietlyOn(scheduleMethod, getPluginObject(),
                    new Object[]{plugin, (Consumer<Object>) task -> this.action.run()});
        } else {
            this.task = ReflectionHelper.invokeQuietlyOn(scheduleFoliaMethod, getBukkitObject(),
                    new Object[]{plugin, (Consumer<Object>) task -> this.action.run()});
        }
        return this;
    }

    /**
     * Schedules the action once after delay, given in unit.
     */
    public AsyncTaskScheduler scheduleWithDelay(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (!plugin.isEnabled()) {
            return this;
        }
        if (this.task != null) {
            throw new IllegalStateException(decryptedString(12, "\u3e80", 1, stringKey));
        }
        // In the tick branch the delay goes through milliseconds with integer division, for
        // example 2 seconds is 2000 / 50 = 40 ticks, while 30 ms truncates to 0 ticks.
        if (this.async) {
            this.task = ReflectionHelper.invokeQuietlyOn(scheduleDelayedMethod, getPluginObject(),
                    new Object[]{plugin, (Consumer<Object>) task -> this.action.run(), delay, unit});
        } else {
            // Ticks: 50 ms each.
            this.task = ReflectionHelper.invokeQuietlyOn(scheduleFoliaDelayedMethod, getBukkitObject(),
                    new Object[]{plugin, (Consumer<Object>) task -> this.action.run(), unit.toMillis(delay) / 50L});
        }
        return this;
    }

    /**
     * Schedules the action to run first after delay and then every period, both in unit.
     */
    public AsyncTaskScheduler scheduleRepeating(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (!plugin.isEnabled()) {
            return this;
        }
        if (this.task != null) {
            throw new IllegalStateException(decryptedString(16, "\u3e80", 2, stringKey));
        }
        if (this.async) {
            this.task = ReflectionHelper.invokeQuietlyOn(scheduleRepeatingMethod, getPluginObject(),
                    new Object[]{plugin, (Consumer<Object>) task -> this.action.run(), delay, period, unit});
        } else {
            // Delay and period are each turned into ticks separately, for example period 500 ms
            // becomes 10 ticks and 1 minute becomes 1200.
            this.task = ReflectionHelper.invokeQuietlyOn(scheduleFoliaRepeatingMethod, getBukkitObject(),
                    new Object[]{plugin, (Consumer<Object>) task -> this.action.run(),
                            unit.toMillis(delay) / 50L, unit.toMillis(period) / 50L});
        }
        return this;
    }

    /**
     * Calls the two single-Plugin-argument methods looked up in the static block, one on each
     * scheduler object, passing plugin.
     */
    static void cancelTasks(JavaPlugin plugin) {
        ReflectionHelper.invokeQuietlyOn(cancelMethod, getPluginObject(), new Object[]{plugin});
        ReflectionHelper.invokeQuietlyOn(isCancelledMethod, getBukkitObject(), new Object[]{plugin});
    }

    /**
     * The action is wrapped so the consumer receives this handler, which lets it call methods such
     * as reset or getTask on its own scheduling.
     */
    AsyncTaskScheduler(boolean async, Consumer<ActionHandler> action) {
        this.async = async;
        this.action = () -> action.accept(this);
    }

    AsyncTaskScheduler(boolean async, Runnable action) {
        this.async = async;
        this.action = action;
    }

    /**
     * Stays false until reset has run; scheduling does not change it.
     */
    @Override
    public boolean isReady() {
        return this.done;
    }

    /**
     * If a task exists, looks up a no-argument method on the task's runtime class by the name at
     * string index 3 and invokes it. done is set even when nothing was scheduled.
     */
    @Override
    public void reset() {
        if (this.task != null) {
            try {
                // The method is looked up on each call from the task's class, so different
                // scheduler task types are handled as long as they declare that name.
                ReflectionHelper.invoke(ReflectionHelper.getDeclaredMethod(this.task.getClass(),
                        decryptedString(14, "\u3e80", 3, stringKey), new Class[0]), this.task, new Object[0]);
            } catch (ReflectiveOperationException exception) {
                throw new RuntimeException(decryptedString(15, "\u3e83", 4, stringKey), exception);
            }
        }
        // Not reached if the reflective call throws, so a failed reset leaves done false.
        this.done = true;
    }

    /**
     * Returns true exactly when the tick-based object was chosen, that is when async is false.
     */
    @Override
    public boolean isActive() {
        return !this.async;
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails only where the value is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getTask() {
        return (T) this.task;
    }

    /**
     * Returns the stored Runnable; for the Consumer constructor this is the wrapper that passes
     * this handler.
     */
    @Override
    public Runnable createTask() {
        return this.action;
    }

    /**
     * Finds the static bootstrap c with type (Lookup, String, MethodType)Object on first use and
     * keeps it in cell 1.
     */
    private static MethodHandle getBootstrapMethodHandle() {
        var callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                                .findStatic(AsyncTaskScheduler.class, "c", bootstrapFactoryType()), null);
            } catch (ReflectiveOperationException error) {
                // A lookup failure is stored as a LinkageError, so later calls throw it again
                // instead of retrying.
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * Must match c's declared parameters and return type exactly, or findStatic fails.
     */
    private static MethodType bootstrapFactoryType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * (int, long)String matches the invokeExact(index, key) call and its String cast in
     * decryptedString; any change to either side must be made to both.
     */
    private static MethodType extractSignature() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Returns the object used for the tick-based methods and for the second call in cancelTasks.
     */
    private static Object getBukkitObject() {
        return AsyncTaskScheduler.bukkitObject;
    }

    /**
     * Returns decryptMode, the object used for the TimeUnit-based methods.
     */
    private static Object getPluginObject() {
        return AsyncTaskScheduler.decryptMode;
    }

    // Bootstrap for the string call sites; found by its name "c" and bound to the decryptor "a".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The target is found by name and descriptor, then adapted with asType(type), so its
            // type equals the one CallSiteCache.site checks against.
            var callSite = new MutableCallSite(caller.findStatic(AsyncTaskScheduler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageBundleSeven.decipher("\u0511\u0533\u0535\u0515\u0539\u0558\u0550\u0566\u0552\u0521\u055f\u0555\u0563\u055d\u0526\u054b\u056d\u056c\u0564\u056a\u0564\u0539", (byte) 0x2D, 70),
                            AsyncTaskScheduler.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception exception) {
            // Any lookup failure is wrapped with a message that includes the call-site name and
            // the requested type.
            throw new RuntimeException(StringDecoder01.unmask("\u049f\u04ac\u04ab\u046e\u04ae\u04aa\u04a5\u04ae\u04b9\u04a8\u0475\u04a8\u04b6\u04bd\u04b3\u04ad\u04bb\u04c1\u047d\u07f7\u0803\u0808\u080e\u080c\u0808\u0813\u07e9\u081b\u0817\u0811\u080b\u0811\u0496", (byte) 45, 67)
                    + name + AlertText.decipher("\u0523", (byte) 45, 70) + type.toString(), exception);
        }
    }

    // Links the call site in the given cell on first use and calls it with the string index and key.
    private static String decryptedString(int cell, String name, int index, long key) {
        // Cell and index are separate: the cell picks the call site, the index picks the string.
        // Two calls can share an index but must not share a cell.
        var callSiteCache = CallSiteCache.cells.get(cell);
        if (callSiteCache == null) {
            try {
                // name is used only as the call-site name given to the bootstrap, and in its error
                // message.
                callSiteCache = CallSiteCache.keep(cell, CallSiteCache.site(getBootstrapMethodHandle(),
                        MethodHandles.lookup(), name, extractSignature()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(cell, null, error);
            }
        }

        String result;
        try {
            // invokeExact needs the static types int, long and String to match the target exactly,
            // which is why index and key are passed unconverted and the result is cast.
            result = (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Passes crypto and other checked exceptions from a() through unchanged, without
            // wrapping them.
            throw CallSiteCache.pass(throwable);
        }
        return result;
    }

    // Decrypts string {@code index}; the bootstrap looks this method up by its name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every call site here passes stringKey, so resolvedKey comes out the same for every
        // index.
        long resolvedKey = key ^ salt ^ cipherSeed;
        // Each index is decrypted at most once when there is one thread; later calls return the
        // cached string.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(AlertText.decrypt("\u047b\u0488\u0487\u044a\u048a\u0486\u0481\u048a\u0495\u0484\u0451\u0484\u0492\u0499\u048f\u0489\u0497\u049d\u0459\u07d3\u07df\u07e4\u07ea\u07e8\u07e4\u07ef\u07c5\u07f7\u07f3\u07ed\u07e7\u07ed", (byte) 33, 68));
            }
            // Splits resolvedKey big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (resolvedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((resolvedKey << (i * 8)) >>> 56);
            }
            // DESKeySpec reads the first eight bytes as the key.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is eight zero bytes, so the table entries must have been encrypted with that
            // same IV.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The table entry is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Fills encryptedStrings before any decryption can happen; it is called once, from the static
     * block.
     */
    private static void initStrings() {
        try {
            desKey = -1053149058989003045L;
            // Derives a key in the same byte layout as a(), from desKey and cipherSeed.
            long resolvedKey = desKey ^ cipherSeed;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (resolvedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((resolvedKey << (i * 8)) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With count 1 the do-while body runs once, with index 0.
            int count = 1;
            int index = 0;
            do {
                switch (index) {
                    case 0 -> {
                        // Case 0 fills all sixteen entries, each from a helper call on a literal
                        // with a byte and an int argument.
                        encryptedStrings[0] = CipherStrings.decrypt("\u0547\u054a\u056f\u0558\u056b\u058d\u0545\u0567\u0590\u055e\u056e\u0575\u0563\u0571\u058e\u0589\u0599\u059c\u0598\u058d\u055e\u056e\u0578\u058f\u05a6\u0564\u059e\u05a8\u05a4\u0569\u0567\u0567", (byte) 117, 68);
                        encryptedStrings[1] = ArrayTextDecoder.decode("\u0564\u0567\u058c\u0575\u0588\u05aa\u0562\u0584\u05ad\u057b\u058b\u0592\u0580\u058e\u05ab\u05a6\u05b6\u05b9\u05b5\u05aa\u057b\u058b\u0595\u05ac\u05c3\u0581\u05bb\u05c5\u05c1\u0586\u0584\u0584", (byte) 117, 69);
                        encryptedStrings[2] = StringDecryptorD.unscramble("\u019c\u019f\u01c4\u01ad\u01c0\u01e2\u019a\u01bc\u01e5\u01b3\u01c3\u01ca\u01b8\u01c6\u01e3\u01de\u01ee\u01f1\u01ed\u01e2\u01b3\u01c3\u01cd\u01e4\u01fb\u01b9\u01f3\u01fd\u01f9\u01be\u01bc\u01bc", (byte) 117, 65);
                        encryptedStrings[3] = StringDecoderC2.decode("\u0593\u059a\u0564\u057e\u0565\u05aa\u05a7\u057d\u0589\u057f\u05a6\u0579", (byte) 117, 69);
                        encryptedStrings[4] = MessageDecoder2.decipher("\u056a\u0596\u058b\u0567\u05a7\u0589\u0568\u058e\u05b2\u0589\u057d\u056f\u0568\u0586\u0597\u05a2\u0575\u0572\u0590\u0573\u057c\u05ab\u05ac\u057c\u05ac\u058f\u05b2\u05bf\u057e\u0584\u0598\u05b4\u0599\u059d\u058b\u058c\u0585\u05aa\u05ab\u058a\u05b2\u05cf\u05ca\u0599", (byte) 117, 70);
                        encryptedStrings[5] = StringDecoder12.unscramble("\u01bc\u019f\u01c0\u01de\u01d8\u01b8\u01b2\u01b1\u019c\u01b5\u01aa\u01e9\u01ad\u01c8\u01c8\u01f1\u01f0\u01d2\u01c9\u01df\u01ad\u01e1\u01d4\u01eb\u01cd\u01dc\u01b7\u01d4\u01fa\u01d5\u01fa\u01ff\u01f4\u01fe\u01dc\u01d5\u01db\u0206\u01e4\u01d6\u0202\u01e9\u01e4\u01d1", (byte) 117, 65);
                        encryptedStrings[6] = CipherStrings.unscramble("\u019f\u01d5\u01ae\u01bb\u01b2\u01c8\u01e5\u01ca\u01b9\u01bb\u01ac\u01a7\u01c1\u01a7\u01a8\u01bc\u01ed\u01e1\u01af\u01c5\u01d4\u01e6\u01b8\u01f3\u01c4\u01b1\u01f9\u01b6\u01d9\u01d5\u01ca\u01fa", (byte) 117, 65);
                        encryptedStrings[7] = StringDecoderAlpha.decipher("\u05a8\u0593\u05a6\u057a\u05ac\u057f\u05a8\u0587\u0592\u05b3\u058b\u056d\u0589\u05a9\u05b7\u05a1\u0593\u0597\u0572\u05ab\u05a7\u0587\u0584\u0585", (byte) 117, 70);
                        encryptedStrings[8] = CipherStringsD.decipher("\u05a8\u0593\u05a6\u057a\u05ac\u057f\u05a8\u0587\u0592\u05b3\u058b\u056d\u0589\u05a9\u05b7\u05a1\u0593\u0597\u0572\u05ab\u05a7\u0587\u0584\u0585", (byte) 117, 70);
                        encryptedStrings[9] = CipherStringsD.decipher("\u0578\u058b\u05a7\u05a0\u057b\u058c\u058d\u05b0\u058f\u059d\u0573\u0579", (byte) 117, 70);
                        encryptedStrings[10] = ChatStringDecoder.decipher("\u05a6\u0562\u0582\u0599\u056d\u05a8\u05a2\u057e\u0585\u058f\u059e\u0579", (byte) 117, 70);
                        encryptedStrings[11] = CipherStringsD.decrypt("\u0568\u0559\u0559\u055e\u055f\u0589\u056b\u055f\u0588\u0548\u0563\u0581\u0555\u0574\u0569\u058e\u0593\u0566\u0570\u0595\u0569\u05a0\u0567\u0568", (byte) 117, 68);
                        encryptedStrings[12] = CaptionText.decode("\u0585\u0576\u0576\u057b\u057c\u05a6\u0588\u057c\u05a5\u0565\u0580\u059e\u0572\u0591\u0586\u05ab\u05b0\u0583\u058d\u05b2\u0586\u05bd\u0584\u0585", (byte) 117, 69);
                        encryptedStrings[13] = MessageBundleSeven.unscramble("\u01b8\u01dc\u01b8\u01c0\u01d1\u01d2\u01e9\u01c9\u01c9\u01be\u01ba\u01ee\u01ca\u01cd\u01d0\u01d9\u01dc\u01d0\u01f3\u01ce\u01d2\u01bf\u01bc\u01bd", (byte) 117, 65);
                        encryptedStrings[14] = ChatStringDecoder.decode("\u0580\u05a4\u0580\u0588\u0599\u059a\u05b1\u0591\u0591\u0586\u0582\u05b6\u0592\u0595\u0598\u05a1\u05a4\u0598\u05bb\u0596\u059a\u0587\u0584\u0585", (byte) 117, 69);
                        encryptedStrings[15] = ErrorMessageDecoder.decrypt("\u0545\u0584\u056e\u0549\u0567\u0562\u057d\u0567\u0592\u0583\u0596\u0599\u058c\u057b\u0569\u0589\u058b\u0575\u055f\u057a\u05a2\u0560\u0595\u057d\u057f\u055c\u0585\u0592\u0583\u059e\u0589\u0565", (byte) 117, 68);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoderAlpha.decrypt("\u0547\u054a\u056f\u0558\u056b\u058d\u0545\u0567\u0590\u055e\u056e\u0575\u0563\u0571\u058e\u0589\u0599\u059c\u0598\u058d\u055e\u056d\u0555\u0573\u059b\u05a1\u0564\u05a9\u0593\u059c\u05a7\u05aa", (byte) 117, 68);
                        encryptedStrings[1] = StringDecoder01.decode("\u0564\u0567\u058c\u0575\u0588\u05aa\u0562\u0584\u05ad\u057b\u058b\u0592\u0580\u058e\u05ab\u05a6\u05b6\u05b9\u05b5\u05aa\u057b\u0591\u059e\u057a\u0574\u0580\u0598\u05b1\u05a5\u058f\u05b4\u05b8", (byte) 117, 69);
                        encryptedStrings[2] = EncodedTextJ.decrypt("\u0547\u054a\u056f\u0558\u056b\u058d\u0545\u0567\u0590\u055e\u056e\u0575\u0563\u0571\u058e\u0589\u0599\u059c\u0598\u058d\u055e\u056b\u058f\u05a2\u0564\u0574\u059c\u057b\u057c\u0562\u0564\u05a7\u05a5\u0597\u05a2\u05a5\u058d\u0581\u05a1\u05a8\u0594\u056e\u0597\u057c", (byte) 117, 68);
                        encryptedStrings[3] = MessageDecoder2.decode("\u0598\u0561\u05a5\u0585\u0583\u05af\u0585\u058d\u057f\u05a7\u0583\u05a4\u05b4\u0593\u0587\u05b9\u05b0\u05b0\u05b9\u05b5\u05ac\u0587\u0584\u0585", (byte) 117, 69);
                        encryptedStrings[4] = ChatStringDecoder.deobfuscate("\u01a2\u01ce\u01c3\u019f\u01df\u01c1\u01a0\u01c6\u01ea\u01c1\u01b5\u01a7\u01a0\u01be\u01cf\u01da\u01ad\u01aa\u01c8\u01ab\u01b4\u01e3\u01e4\u01b4\u01e4\u01c7\u01ea\u01f7\u01b6\u01bc\u01d0\u01ec\u01fe\u0201\u01f1\u01f8\u01c0\u01c2\u0208\u0204\u0205\u020c\u01dc\u01d1", (byte) 117, 66);
                        encryptedStrings[5] = StringDecoder01.unmask("\u0567\u054a\u056b\u0589\u0583\u0563\u055d\u055c\u0547\u0560\u0555\u0594\u0558\u0573\u0573\u059c\u059b\u057d\u0574\u058a\u0558\u058c\u057f\u0596\u0578\u0587\u0562\u057f\u05a5\u0580\u05a5\u05aa\u055f\u0580\u058f\u058d\u05a7\u0580\u0590\u05ad\u058f\u0570\u0576\u057c", (byte) 117, 67);
                        encryptedStrings[6] = ErrorMessages.decode("\u0567\u059d\u0576\u0583\u057a\u0590\u05ad\u0592\u0581\u0583\u0574\u056f\u0589\u056f\u0570\u0584\u05b5\u05a9\u0577\u058d\u059c\u05af\u059e\u0592\u057e\u05c1\u057f\u05c0\u059e\u05be\u0585\u05bd", (byte) 117, 69);
                        encryptedStrings[7] = StringDecoderA.decrypt("\u058b\u0576\u0589\u055d\u058f\u0562\u058b\u056a\u0575\u0596\u056d\u0584\u058d\u0564\u0572\u055c\u0575\u057e\u058e\u059d\u0591\u05a0\u0567\u0568", (byte) 117, 68);
                        encryptedStrings[8] = MessageStrings.deobfuscate("\u01e0\u01cb\u01de\u01b2\u01e4\u01b7\u01e0\u01bf\u01ca\u01eb\u01c0\u01d7\u01c5\u01f0\u01b8\u01eb\u01db\u01bc\u01b3\u01ca\u01ee\u01cf\u01bc\u01bd", (byte) 117, 66);
                        encryptedStrings[9] = StringDecoderA.decode("\u0586\u0569\u05a8\u058b\u058e\u059c\u0583\u05a5\u0588\u0571\u05ad\u0585\u0585\u05b3\u05a7\u05ac\u05b3\u05b8\u0593\u05bb\u05be\u0587\u0584\u0585", (byte) 117, 69);
                        encryptedStrings[10] = StringDecoder2.unscramble("\u01b0\u01a3\u01a1\u01bc\u01b0\u01d1\u01d1\u01e3\u01a0\u01a1\u01ea\u01b1", (byte) 117, 65);
                        encryptedStrings[11] = ChatStringDecoder.decode("\u0585\u0576\u0576\u057b\u057c\u05a6\u0588\u057c\u05a5\u0565\u0580\u0585\u05a3\u0577\u0592\u0589\u0572\u05a3\u0597\u0575\u057a\u05bd\u0584\u0585", (byte) 117, 69);
                        encryptedStrings[12] = StringDecoder15.decrypt("\u0568\u0559\u0559\u055e\u055f\u0589\u056b\u055f\u0588\u0548\u0563\u058d\u058a\u0558\u0597\u055c\u0557\u0589\u0597\u0557\u056b\u0590\u0567\u0568", (byte) 117, 68);
                        encryptedStrings[13] = StringDecoderC2.unmask("\u0563\u0587\u0563\u056b\u057c\u057d\u0594\u0574\u0574\u0569\u0566\u0563\u0576\u054c\u0579\u0595\u0594\u0597\u058b\u057b\u0569\u056e\u0598\u05a3\u0577\u0598\u055d\u0573\u055b\u057d\u0582\u0586", (byte) 117, 67);
                        encryptedStrings[14] = ChatStringDecoder.decrypt("\u0563\u0587\u0563\u056b\u057c\u057d\u0594\u0574\u0574\u0569\u0563\u0561\u056a\u059a\u0564\u0572\u0589\u0573\u0572\u057d\u0576\u0561\u0570\u0556\u059b\u0592\u0577\u0589\u0583\u0594\u058c\u0564", (byte) 117, 68);
                        encryptedStrings[15] = StringDecoder15.decrypt("\u0545\u0584\u056e\u0549\u0567\u0562\u057d\u0567\u0592\u0583\u0596\u0599\u058c\u057b\u0569\u0589\u058b\u0575\u055f\u057a\u05a2\u05a2\u058b\u0577\u0599\u0591\u0595\u0570\u05a7\u05a9\u059e\u0578\u0567\u05ad\u059a\u057b\u058c\u0581\u05a2\u058d\u05a1\u05b5\u058f\u057c", (byte) 117, 68);
                    }
                    case 2 -> encryptedStrings[0] = ChatStringDecoder.decipher("\u0586\u0561\u056a\u057f\u0598\u0566\u0587\u05a5\u057c\u057d\u05b4\u0575\u0597\u05b8\u056e\u05a7\u0574\u05ac\u05af\u05b9\u0586\u05ad\u0584\u0585", (byte) 117, 70);
                    case 4 -> encryptedStrings[0] = MessageStrings.unscramble("\u01c0\u01c4\u01db\u01a4\u01da\u01d3\u01c9\u01e4\u01e1\u01ca\u01df\u01d9\u01ab\u01a6\u01a6\u01b9\u01d3\u01ca\u01a6\u01ae\u01bf\u01cf\u01bc\u01bd", (byte) 117, 65);
                    default -> {
                    }
                }
                index++;
            } while (index < count);
        } catch (Throwable throwable) {
            // Any failure is thrown again unchecked, so it escapes the static block as
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * Same unchecked rethrow as CallSiteCache.pass, used by initStrings.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
