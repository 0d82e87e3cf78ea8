/*
 * Wraps a Runnable or a Consumer in a single-use Bukkit task that reports its start and end to a
 * PendingTracker and can be run once, after a delay or repeatedly, on the main thread or
 * asynchronously. Each constructor builds the wrapped task and records a stack frame of the
 * requesting code. One schedule call then stores the resulting BukkitTask, and a second schedule
 * call on the same object throws IllegalStateException. The messages of those exceptions are kept
 * Base64-encoded and DES-encrypted in a static table that is filled when the class loads, and
 * decrypt turns an entry into text on first use and caches it.
 */
package com.prisarel.antibot;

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

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class BukkitScheduledTask2 implements Verifiable {

    // milliseconds per server tick
    private static final long syncDelayDivisor;
    private static final long syncPeriodDivisor;
    private static final long syncFlagBits;
    private static final long asyncDelayDivisor;
    private static final long asyncPeriodDivisor;
    private static final long asyncFlagBits;
    private static final long finishedFlag;
    private static final long decodedCount;
    private static final long encodedCount;
    /**
     * Cache of decrypted messages, indexed like encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static final String[] decodedStrings;
    private static final String[] encodedStrings;
    private static final long messageKey;
    private static long keySeed;

    static {
        decodedCount = 3L;
        encodedCount = 3L;
        decodedStrings = new String[(int) decodedCount];
        encodedStrings = new String[(int) encodedCount];
        // This runs before the divisors and flags below are assigned, so initEncodedStrings relies
        // only on the two arrays created just above.
        initEncodedStrings();
        
        syncDelayDivisor = 50L;
        syncPeriodDivisor = 50L;
        asyncDelayDivisor = 50L;
        asyncPeriodDivisor = 50L;
        syncFlagBits = 1L;
        asyncFlagBits = 0L;
        finishedFlag = 1L;
        // Every decrypt call receives this same value, so all three messages are decrypted under
        // one derived key.
        messageKey = Long.reverse(-4848494360222929357L) ^ Long.reverse(-5044031582654955520L);
    }

    /**
     * Cancels every task the plugin has with the Bukkit scheduler, not only the tasks created
     * through this class.
     */
    static void cancelPluginTasks(JavaPlugin plugin) {
        BukkitScheduler scheduler = plugin.getServer().getScheduler();
        scheduler.cancelTasks(plugin);
    }

    private static void initEncodedStrings() { 
        try{
            keySeed = -3713579793018688195L;
            long key = keySeed ^ 0x7f000a47e9bf842L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] decryptKey = new byte[8];
            // The long is split into eight bytes, most significant first: byte i is the long
            // shifted left by 8*i bits and then right by 56, which isolates one byte of the
            // original value.
            decryptKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                decryptKey[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));

            for (int id = 0, count = 1; id < count; ++id) {          
            switch (id){
                 case 0 :
                 encodedStrings[0] = ProtocolStrings.decode("", (byte) 95, 67);
                 encodedStrings[1] = Cipher13.decode("", (byte) 95, 68);
                 encodedStrings[2] = Cipher11.decode("", (byte) 95, 67);
                 break;    
                 case 1 :
                 encodedStrings[0] = Cipher15.decode("", (byte) 95, 65);
                 encodedStrings[1] = StringDecoderB.decode("", (byte) 95, 69);
                 encodedStrings[2] = Cipher5.decode("", (byte) 95, 67);
                 break;    
                 case 2 :
                 encodedStrings[0] = Cipher7.decode("", (byte) 95, 68);
                 break;      
                 case 4 :
                 encodedStrings[0] = ByteStringDecoder.decode("", (byte) 95, 68);
                 break;    
            }}
        }catch(Throwable e){throw rethrow(e);}
    }

    // Lazily decrypts the string at the given index and caches it.
    private static String decrypt(int id, long num){
        // The key mixes the caller's number with two fixed constants before it is split into the
        // eight DES key bytes below.
        long key = num ^ 0x5dL ^ 0x7f000a47e9bf842L;
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch(Exception e){throw new RuntimeException(StringDecoderK.decode("", (byte) 91, 66));}
            byte[] decryptKey = new byte[8];
            decryptKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                decryptKey[i] = (byte)(key << 8 * i >>> 56);
            }
            try{
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));
                // The entry is Base64-decoded, then decrypted, then read as UTF-8. An id outside 0
                // to 2 already fails with ArrayIndexOutOfBoundsException at the null check above.
                byte[] encodedBytes = Base64.getDecoder().decode(encodedStrings[id]);
                decodedStrings[id] = new String(cipher.doFinal(encodedBytes), StandardCharsets.UTF_8);
            }
            catch(InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException
                    | BadPaddingException | IllegalBlockSizeException e){
                // checked failures propagate unchanged to the caller
                throw rethrow(e);
            }
        }
        return decodedStrings[id];
    }

    /**
     * The cast to the type variable T is unchecked and erased, so a checked Throwable is thrown
     * without a throws clause. The RuntimeException return type only lets callers write throw
     * rethrow(e), because the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void reset() {
        if (bukkitTask != null) {
            bukkitTask.cancel();
        }
        // finishedFlag is 1, so the comparison with 221 is true, and false ^ true sets active to
        // true. bukkitTask keeps the cancelled task, so a later schedule call on this object still
        // throws.
        active = false ^ finishedFlag != 221L;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public <T> T getTask() {
        // Unchecked cast: the caller picks T, and a type other than BukkitTask fails with
        // ClassCastException where the result is assigned. The value is null before any schedule
        // call.
        return (T) bukkitTask;
    }

    @Override
    public boolean isEnabled() {
        // syncFlagBits is 1 and asyncFlagBits is 0, so this returns true for synchronous tasks and
        // false for asynchronous ones.
        return !async ? (int) syncFlagBits == 1 : (int)asyncFlagBits == 1;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    /**
     * Index 0 of the stack trace is this constructor and index 1 is its direct caller, so index 2
     * is one frame further up. The wrapped task calls increase before the runnable and decrease in
     * finally, so the tracker's count goes back down even when the runnable throws.
     */
    BukkitScheduledTask2(PendingTracker pendingTracker, boolean async, Runnable runnable) {
        // frame of the code that requested this task
        this.origin = new Exception().getStackTrace()[2].toString();
        this.async = async;
        this.task = () -> {
            try {
                pendingTracker.increase(this);
                runnable.run();
            } finally {
                pendingTracker.decrease(this);
            }
        };
    }

    /**
     * Works like the Runnable constructor, but the consumer receives this wrapper, so the code it
     * runs can query or reset its own task.
     */
    BukkitScheduledTask2(PendingTracker pendingTracker, boolean async, Consumer<Verifiable> runnable) {
        // frame of the code that requested this task
        this.origin = new Exception().getStackTrace()[2].toString();
        this.async = async;
        this.task = () -> {
            try {
                pendingTracker.increase(this);
                runnable.accept(this);
            } finally {
                pendingTracker.decrease(this);
            }
        };
    }

    /**
     * When the plugin is disabled, this schedules nothing and returns the object unscheduled.
     * Otherwise the task runs on the next tick, on the main thread or on a worker thread depending
     * on async.
     */
    public BukkitScheduledTask2 scheduleOnce(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (bukkitTask != null) {
                throw new IllegalStateException(decrypt(0, messageKey));
            }
            Server server = plugin.getServer();
            BukkitScheduler scheduler = server.getScheduler();
            bukkitTask = async ? scheduler.runTaskAsynchronously(plugin, task) : scheduler.runTask(plugin, task);
        }
        return this;
    }

    public BukkitScheduledTask2 scheduleLater(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (bukkitTask != null) {
                throw new IllegalStateException(decrypt(1, messageKey));
            }
            Server server = plugin.getServer();
            BukkitScheduler scheduler = server.getScheduler();
            // The tick count is the millisecond count divided by 50 with integer division: 3
            // seconds gives 3000 / 50 = 60 ticks, while 30 ms truncates to 0 ticks.
            long millis = timeUnit.toMillis(delay);
            bukkitTask = async ? scheduler.runTaskLaterAsynchronously(plugin, task, millis / asyncDelayDivisor) : scheduler.runTaskLater(plugin, task, millis / syncDelayDivisor);
        }
        return this;
    }

    public BukkitScheduledTask2 scheduleRepeating(JavaPlugin plugin, long delay, long interval, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (bukkitTask != null) {
                throw new IllegalStateException(decrypt(2, messageKey));
            }
            Server server = plugin.getServer();
            BukkitScheduler scheduler = server.getScheduler();
            // Delay and interval are converted separately, so a delay of 1 s and an interval of
            // 500 ms become 20 and 10 ticks.
            bukkitTask = async ? scheduler.runTaskTimerAsynchronously(plugin, task, timeUnit.toMillis(delay) / asyncDelayDivisor, timeUnit.toMillis(interval) /  asyncPeriodDivisor) : scheduler.runTaskTimer(plugin, task, timeUnit.toMillis(delay) /  syncDelayDivisor, timeUnit.toMillis(interval) /  syncPeriodDivisor);
        }
        return this;
    }

    /**
     * Text of the stack frame captured in the constructor, returned by getOrigin.
     */
    private final String origin;
    private final boolean async;

    /**
     * Only reset writes this field, so it stays false from construction until reset is called.
     */
    private boolean active;

    private final Runnable task;
    /**
     * Null until a schedule call runs on an enabled plugin; after that, every schedule method
     * throws instead of scheduling again.
     */
    private BukkitTask bukkitTask;
}
