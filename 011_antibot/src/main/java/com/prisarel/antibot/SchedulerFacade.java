/*
 * Implements TaskScheduler by picking, once at construction, between two task classes,
 * ScheduledTask2 or PluginTask, depending on whether Bukkit has a no-argument method whose name is
 * stored encrypted. That name is resolved through a lazily built MutableCallSite whose target is
 * the static decryptor a. The decryptor derives a DES key from a seed, Base64-decodes and decrypts
 * the entry, and caches the result per index. Every run method and shutdown then branches on the
 * stored folia flag. Each new task gets the one shared TaskLifecycle and the loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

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

import org.bukkit.Bukkit;

public class SchedulerFacade implements TaskScheduler {

    /**
     * Fixed at construction; decides which task class every run method and shutdown use.
     */
    private final boolean folia;
    /**
     * One registry shared by every task this facade creates and returned by getRegistry.
     */
    private final TaskLifecycle registry = new TaskLifecycle();
    private final BukkitLoader loader;

    public SchedulerFacade(BukkitLoader loader) {
        // Chooses the scheduler implementation depending on whether Bukkit exposes a specific method
        folia = ReflectionUtil.findMethod(Bukkit.class, linkedDecrypt(siteIndex, seedKey), new Class[noArgCount]) != null
                ? (bukkitFlags & 1) != 0 : (fallbackFlags & 1) != 0;
        this.loader = loader;
    }

    /**
     * Resolves the call site in cell 0 on first use, then invokes its target with the index and
     * seed to get the decrypted string.
     */
    private static String linkedDecrypt(int index, long seed) {

        Linkage linked = Linkage.cells.get(0);

        if (linked == null) {

            try {

                // Builds the site from a handle to the bootstrap c, this class's lookup, a fixed
                // name and the (int, long) to String type; site rejects any result whose target
                // type differs.
                linked = Linkage.keep(0, Linkage.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);

            } catch (LinkageError error) {
                // Caching the error means later calls rethrow it from get instead of retrying the
                // bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {

            // invokeExact needs the exact call type, so the String cast and the int and long
            // arguments must match linkedStringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);

        } catch(Throwable thrown) {
            // pass rethrows the throwable unchanged, including checked exceptions declared by a.
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap for the call site; its name is looked up reflectively
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {

        try {

            Object created = new MutableCallSite(lookup.findStatic(SchedulerFacade.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("\u0117\u0139\u013b\u011b\u013f\u015e\u0156\u016c\u0158\u0127\u0165\u015b\u0169\u0163\u012c\u0151\u0173\u0172\u016a\u0170\u016a\u013f", (byte) 56, 65), SchedulerFacade.class.getClassLoader())).asType(type));

            return created;

        } catch(Exception ex) {

            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(DescriptorDecoder2.decode("\u0152\u015f\u015e\u0121\u0161\u015d\u0158\u0161\u016c\u015b\u0128\u015b\u0169\u0170\u0166\u0160\u016e\u0174\u0130\u04b6\u04ac\u04cb\u04ce\u04be\u04c3\u04bb\u04bb\u04c9\u04cf\u04ca\u04c0\u0148", (byte) 56, 66) + name + LiteralDecoderFive.decode("\u052e", (byte) 56, 70) + type.toString(), ex);
        }

    }

    /**
     * Must match c's parameters and return type exactly or findStatic in linkedHandle fails.
     */
    private static MethodType linkedHandleType() {

        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that replaced it, so one outcome is reused
     * for each later call.
     */
    private static final class Linkage {

        /**
         * Cell 0 holds the call site, cell 1 the bootstrap method handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        static Object constant(MethodHandle bootstrap, Object... arguments) {

            try {

                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);
            }
        }

        Linkage(Object value, LinkageError error) {

            this.value = value;
            this.error = error;
        }

        Object get() {

            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * compareAndSet lets only the first writer store; reading the cell back makes racing
         * threads all use that stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {

            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Maps reflective exceptions to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError; a LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {

            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return error;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2], the MethodType passed from linkedDecrypt.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {

            try {

                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;

            } catch (Error error) {

                // Errors pass through untouched; any other throwable is wrapped in
                // BootstrapMethodError below.
                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The cast is unchecked and T is inferred as RuntimeException at call sites, so checked
         * throwables escape without a throws clause; the return type only lets callers write
         * throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Integer.reverse(0) is 0, the index of the single encoded entry.
     */
    private static int siteIndex = Integer.reverse(0);
    /**
     * Both shifts of 0 give 0, so the Bukkit lookup asks for an empty parameter list.
     */
    private static int noArgCount = (0 >>> 65) | (0 << ~65 + 1);

    private static int bukkitFlags = (((32768 >>> 47) | (32768 << ~47 + 1)) & ~0);
    private static int fallbackFlags = Integer.reverse(0);

    private static long seedKey = Long.reverse(-9216501826667488705L);

    /**
     * 1024 rotated right by 234 (by 10 after mod 32) is 1, and reversing Integer.MIN_VALUE is also
     * 1, so each cache has one slot for index 0.
     */
    private static int stringCacheSize = (((1024 >>> 234) | (1024 << ~234 + 1)) & ~0);
    private static int encodedCacheSize = Integer.reverse(-2147483648);
    private static String[] decryptedStrings = new String[stringCacheSize];

    private static String[] encodedStrings = new String[encodedCacheSize];
    private static long desKeyBits;

    static {
        initEncodedStrings();
    }

    private static void initEncodedStrings() {

        try {

            desKeyBits = -262477963401488316L;

            long key = desKeyBits ^ 0x1bffb08252461d22L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));

            // Big-endian split: byte 0 is the top 8 bits, and for byte i the left shift by i*8
            // drops the higher bytes before >>> 56 keeps the next one, e.g. i = 1 keeps bits 55 to
            // 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count at 1, only case 0 runs and stores the single entry at index 0.
            int count = 1;

            for (int index = 0; index < count; index++) {

                switch (index) {

                case 0:
                    encodedStrings[0] = DescriptorDecoder.decode("\u019a\u01e1\u01d6\u01ad\u01bd\u01d7\u01bc\u01d6\u01a2\u01ba\u01a5\u01ab\u01ca\u01e3\u01da\u01e8\u01c4\u01bd\u01bf\u01cc\u01c4\u01f3\u01c5\u01b3\u01db\u01b4\u01d3\u01e6\u01fb\u01b7\u01e9\u01e0\u01bb\u01ee\u01c4\u01fd\u01e6\u01d8\u01e7\u01e9\u01bc\u0208\u01f6\u01d1", (byte) 117, 65);
                    
                    break;
                
                case 1:
                    encodedStrings[0] = StringCipherB.decode("\u0562\u05a9\u059e\u0575\u0585\u059f\u0584\u059e\u056a\u0582\u056d\u0573\u0592\u05ab\u05a2\u05b0\u058c\u0585\u0587\u0594\u058c\u05bb\u058d\u057b\u05a3\u057c\u059b\u05ae\u05c3\u057f\u05b1\u05a8\u0581\u0584\u05a9\u05ab\u05bf\u05aa\u0589\u0590\u05a7\u05cb\u05be\u0599", (byte) 117, 70);
                    
                    break;
                
                case 2:
                    encodedStrings[0] = ChatStrings.decode("\u05a4\u0564\u059f\u057d\u0577\u0590\u05a4\u058a\u0593\u059c\u0585\u059d\u0568\u05a2\u05b6\u0571\u05b2\u0571\u05b8\u059a\u0570\u05b9\u05ac\u0580\u0580\u058b\u0592\u05a4\u05af\u05a3\u05bc\u05bf", (byte) 117, 70);
                    
                    break;
                
                case 4:
                    encodedStrings[0] = StringDecoderB.decode("\u05a6\u0574\u0595\u056d\u0588\u059c\u057f\u058c\u056f\u0590\u0582\u059f\u056d\u056e\u05ad\u05b2\u05af\u057a\u0578\u0575\u0590\u05bd\u0584\u0585", (byte) 117, 69);
                    
                    break;

                default:
                    break;
                }
            }
        } catch(Throwable t) {
            // rethrow propagates any failure unchanged, so a class initialization failure carries
            // the original exception.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves the MethodHandle to c once and caches it, or its failure, in cell 1.
     */
    private static MethodHandle linkedHandle() {

        Linkage linked = Linkage.cells.get(1);

        if (linked == null) {

            try {

                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SchedulerFacade.class, "c", linkedHandleType()), null);

            } catch(ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so get can rethrow them
                // unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }

        }

        return (MethodHandle) linked.get();
    }

    private static MethodType linkedStringType() {

        Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    // Decrypts and caches the encoded string at the given index; its name is looked up reflectively
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // Each call derives the key from the seed XORed with two constants, even when the result
        // is already cached.
        long key = seed ^ 0x45L ^ 0x1bffb08252461d22L;

        // Decryption happens once per index; later calls return the cached string.
        if (decryptedStrings[index] == null) {

            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {

                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));

            } catch (Exception ex) {

                throw new RuntimeException(StringDecoderD.decode("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u085a\u0850\u086f\u0872\u0862\u0867\u085f\u085f\u086d\u0873\u086e\u0864", (byte) 74, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The stored entry is Base64-decoded, decrypted with a zero IV and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public TaskLifecycle getRegistry() {
        return registry;
    }

    @Override
    public TaskCallbackTarget runCallback(boolean onMainServer, Consumer<TaskCallbackTarget> consumer) {
        // Same pattern for every run method: build a task of the chosen class with the shared
        // registry, the thread flag and the work, then start it with the loader.
        return folia ? new ScheduledTask2(registry, onMainServer, consumer).runNow(loader) : new PluginTask(registry, onMainServer, consumer).runNow(loader);
    }

    @Override
    public TaskCallbackTarget runCallbackLater(boolean onMainServer, Consumer<TaskCallbackTarget> consumer, long delay, TimeUnit unit) {
        // The delay and its unit are handed unchanged to the task's runLater.
        return folia ? new ScheduledTask2(registry, onMainServer, consumer).runLater(loader, delay, unit) : new PluginTask(registry, onMainServer, consumer).runLater(loader, delay, unit);
    }

    @Override
    public TaskCallbackTarget runCallbackTimer(boolean onMainServer, Consumer<TaskCallbackTarget> consumer, long delay, long period, TimeUnit unit) {
        // Delay, period and unit go unchanged to the task's runTimer.
        return folia ? new ScheduledTask2(registry, onMainServer, consumer).runTimer(loader, delay, period, unit) : new PluginTask(registry, onMainServer, consumer).runTimer(loader, delay, period, unit);
    }

    @Override
    public TaskCallbackTarget runTask(boolean onMainServer, Runnable runner) {
        // Runnable variants mirror the Consumer ones, calling the task constructor that takes a
        // Runnable.
        return folia ? new ScheduledTask2(registry, onMainServer, runner).runNow(loader) : new PluginTask(registry, onMainServer, runner).runNow(loader);
    }

    @Override
    public TaskCallbackTarget runTaskLater(boolean onMainServer, Runnable runnable, long delay, TimeUnit unit) {
        return folia ? new ScheduledTask2(registry, onMainServer, runnable).runLater(loader, delay, unit) : new PluginTask(registry, onMainServer, runnable).runLater(loader, delay, unit);
    }

    @Override
    public TaskCallbackTarget runTaskTimer(boolean onMainServer, Runnable runnable, long delay, long period, TimeUnit unit) {
        return folia ? new ScheduledTask2(registry, onMainServer, runnable).runTimer(loader, delay, period, unit) : new PluginTask(registry, onMainServer, runnable).runTimer(loader, delay, period, unit);
    }

    @Override
    public void shutdown() {

        // Calls the static cancel method of whichever task class the folia flag selected.
        if (folia) {
            ScheduledTask2.cancelTasks(loader);
        } else {
            PluginTask.cancelTasks2(loader);
        }
    }

}
