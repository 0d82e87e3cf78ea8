/*
 * Wraps a Runnable so it can be handed to the Bukkit scheduler once, either on the main thread or
 * asynchronously, with delays and periods given in any TimeUnit and converted to server ticks.
 * Each runner holds at most one BukkitTask. The first successful run call stores it, later run
 * calls throw, and reset cancels it and marks the runner closed. The messages for those throws are
 * kept encrypted, are loaded when the class initializes, and are decrypted on first use through a
 * method-handle call site.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class TaskRunner implements Task {
    // Milliseconds in one server tick; delays are converted to ticks with it.
    private static final long MILLIS_PER_TICK = 50L;
    // Key from which the message strings are decrypted.
    private static final long STRING_KEY = Long.reverse(-9211309553306590869L);
    /**
     * Filled lazily by a, one slot per message index; a slot stays null until that message is
     * first requested.
     */
    private static String[] decryptedStrings = new String[3];
    /**
     * Base64 ciphertexts, set by loadEncryptedStrings during class initialization, so they are
     * present before any message can be requested.
     */
    private static String[] encryptedStrings = new String[3];
    private final boolean async;
    private static long cipherKey;
    private boolean finished;
    /**
     * Null until a run method schedules the task. It stays set after reset, so a reset runner can
     * never be scheduled again.
     */
    private BukkitTask bukkitTask;
    private final Runnable task;

    static {
        loadEncryptedStrings();
    }

    /**
     * Cancels every task the plugin has registered with the scheduler, including ones not created
     * through TaskRunner.
     */
    static void cancelAllTasks(JavaPlugin plugin) {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    @Override
    public boolean isReady() {
        // True only for runners built to run on the main thread.
        return !this.async;
    }

    @Override
    public void reset() {
        // Guards a runner that was never scheduled, for example one reset before any run call or
        // while the plugin was disabled.
        if (this.bukkitTask != null) {
            this.bukkitTask.cancel();
        }
        // Set even when nothing was scheduled. This is the only place isClosed becomes true; a
        // one-shot task finishing on its own does not set it.
        this.finished = true;
    }

    @Override
    public Runnable getTask() {
        return this.task;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getTask2() {
        // The cast is unchecked, so the caller's target type decides it: assigning to an unrelated
        // type fails with ClassCastException at the call site. Returns null before scheduling.
        return (T) this.bukkitTask;
    }

    public TaskRunner runNow(JavaPlugin plugin) {
        // When the plugin is disabled the call does nothing and returns this, leaving bukkitTask
        // null.
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(message(0, STRING_KEY ^ 0x6FL));
            }
            this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this.task) : plugin.getServer().getScheduler().runTask(plugin, this.task);
        }
        return this;
    }

    public TaskRunner runLater(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(message(1, STRING_KEY ^ 0x6FL));
            }
            // The delay becomes ticks by integer division. One second is 1000 ms / 50 = 20 ticks,
            // 120 ms truncates to 2 ticks, and anything under 50 ms becomes 0 ticks.
            this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this.task, timeUnit.toMillis(delay) / MILLIS_PER_TICK) : plugin.getServer().getScheduler().runTaskLater(plugin, this.task, timeUnit.toMillis(delay) / MILLIS_PER_TICK);
        }
        return this;
    }

    public TaskRunner scheduleRepeating(JavaPlugin plugin, long delay, long period, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(message(2, STRING_KEY ^ 0x6FL));
            }
            // Delay and period are both truncated to whole ticks the same way; for example, a 250
            // ms period gives 5 ticks.
            this.bukkitTask = this.async ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this.task, timeUnit.toMillis(delay) / MILLIS_PER_TICK, timeUnit.toMillis(period) / MILLIS_PER_TICK) : plugin.getServer().getScheduler().runTaskTimer(plugin, this.task, timeUnit.toMillis(delay) / MILLIS_PER_TICK, timeUnit.toMillis(period) / MILLIS_PER_TICK);
        }
        return this;
    }

    // Decrypts and caches the message at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass STRING_KEY ^ 0x6F, so the two 0x6F terms cancel and every message is
        // decrypted with the same key, STRING_KEY xor the constant.
        long desKey = key ^ 0x6FL ^ 0x97d4e14cfbbe700fL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 122, 69));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Takes byte i counting from the most significant end. For i = 1, the left shift
                // by 8 moves the second-highest byte to the top and >>> 56 brings it down, so the
                // array holds the long in big-endian order.
                byArray[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    TaskRunner(boolean async, Runnable runnable) {
        this.async = async;
        this.task = runnable;
    }

    TaskRunner(boolean async, Consumer<Task> consumer) {
        this.async = async;
        // The lambda captures this runner, so the consumer receives it on every run and can call
        // reset to stop a repeating task from inside.
        this.task = () -> consumer.accept(this);
    }

    @Override
    public boolean isClosed() {
        return this.finished;
    }

    private static void loadEncryptedStrings() {
        try {
            cipherKey = -2988701905026591743L;
            long desKey = cipherKey ^ 0x97d4e14cfbbe700fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringChunkDecoder.decode("", (byte) 119, 70);
                        encryptedStrings[1] = StringPartDecoder.decode("", (byte) 119, 67);
                        encryptedStrings[2] = TextDecoder.decode("", (byte) 119, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 119, 65);
                        encryptedStrings[1] = PayloadDecoder.decode("", (byte) 119, 69);
                        encryptedStrings[2] = SegmentDecoder.decode("", (byte) 119, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = FragmentDecoder.decode("", (byte) 119, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EntryDecoder.decode("", (byte) 119, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // This runs inside the static initializer, so any failure here stops TaskRunner from
            // initializing at all.
            throw sneakyThrow(thrown);
        }
    }

    // Links a call site to the string decoder resolved from the encoded method descriptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Finds a static method of this class by name, adapts its type to the requested
            // methodType and wraps it in a MutableCallSite; message requests String(int, long).
            return new MutableCallSite(lookup.findStatic(TaskRunner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 4, 65),
                            TaskRunner.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(BootstrapMessageDecoder.decode("", (byte) 4, 66) + name
                    + TextDecoder.decode("", (byte) 4, 66) + methodType.toString(), exception);
        }
    }

    // Fetches a decrypted message through a call site made by the bootstrap method.
    private static String message(int index, long key) {
        try {
            // A new call site is built on every call. Only the decrypted text is cached, in
            // decryptedStrings.
            CallSite site = (CallSite) bootstrap(MethodHandles.lookup(), "",
                    MethodType.methodType(String.class, int.class, long.class));
            // invokeExact needs the exact type String(int, long). The int and long arguments and
            // the String cast must all match, or WrongMethodTypeException is thrown.
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions pass through
        // without a throws clause. The return type lets callers write throw sneakyThrow(x), so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
