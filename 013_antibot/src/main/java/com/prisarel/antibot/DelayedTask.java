/*
 * Wraps a Runnable as a Task that can be handed once to the Velocity scheduler: to run now, after
 * a delay, or repeatedly. reset() later cancels it. The scheduling methods get their exception
 * messages from the linkDecrypt methods. Each of those lazily builds a MutableCallSite through the
 * bootstrap c(), with an (int, long) to String target. a() has that same shape: it Base64-decodes
 * and decrypts one entry of encryptedStrings and caches the text in decryptedStrings. The static
 * initializer must size both arrays and run initStrings() before any message is needed. The
 * Consumer constructor also records the thread running the action in the shared runningThreads
 * set.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DelayedTask implements Task {

    /**
     * Passed as the seed argument by scheduleNow; read nowhere else.
     */
    private static long clock;
    /**
     * Static ints built from constant shift expressions; they serve as arguments to the
     * linkDecrypt calls and as the inputs of reset() and isReady(), so they are shared by every
     * instance.
     */
    private static int keyC = Integer.reverse(Integer.MIN_VALUE), seedA = Integer.reverse(0),
        cipherKey = -1 >>> 208 | -1 << ~208 + 1, decryptedCount, encryptedCount, keyJ = Integer.reverse(
        Integer.MIN_VALUE);
    /**
     * Long seeds for scheduleAfter and scheduleRepeating; the latter passes secondFlag XOR keyH
     * rather than either field alone.
     */
    private static long cipherSeed2 = Long.reverse(-5186103914785725735L), secondFlag = Long.reverse(
        -8644868428606266663L), keyH = Long.reverse(3458764513820540928L);
    private static int denyFlag = (1073741824 >>> 221 | 1073741824 << -221) & ~0, indexI =
        4194304 >>> 22 | 4194304 << -22;
    /**
     * Set by initStrings and XORed with a constant to form that method's 8 key bytes.
     */
    private static long keySeed;
    private final Runnable action;
    /**
     * Null until a schedule method runs; once set, every schedule method refuses to run again, and
     * reset() leaves it set.
     */
    private ScheduledTask scheduledTask;
    private boolean cancelled;
    /**
     * Per-index cache filled on first use by a(); a null slot means not yet decrypted.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text, filled by initStrings and read by index in a().
     */
    private static String[] encryptedStrings;

    /**
     * Stores the runnable unwrapped, so threads running it are not added to runningThreads.
     */
    DelayedTask(Runnable action) {
        this.action = action;
    }

    static {
        DelayedTask.clock = (Long.reverse(-5186103914785725735L));

        // Both array sizes come from constant shift expressions and must cover every index that
        // initStrings writes and a() reads.
        DelayedTask.decryptedCount = (196608 >>> 240 | 196608 << ~(240 - 1));

        DelayedTask.encryptedCount = (3145728 >>> 244 | 3145728 << ~(244 - 1));

        DelayedTask.decryptedStrings = (new String[DelayedTask.decryptedCount]);

        DelayedTask.encryptedStrings = (new String[DelayedTask.encryptedCount]);
        // Must follow the array allocation above, because initStrings writes into
        // encryptedStrings.
        initStrings();

        // A concurrent key set, because scheduler threads add and remove themselves while other
        // code may read it.
        DelayedTask.runningThreads = ConcurrentHashMap.newKeySet();
    }

    /**
     * Cell 1 caches the handle to c(). A lookup failure is cached as a LinkageError too, so every
     * later call rethrows that same error from get() without trying again.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(DelayedTask.class, "c", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                // failure() maps the reflective exception to the matching LinkageError subclass
                // before it is cached.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Uses cell 0, so this call site is linked once and then reused. Its bootstrap handle comes
     * from the shared cell 1.
     */
    private static String linkDecrypt0(int key, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0,
                    IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        decryptCallType()),
                    null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static shape (int, long) to String to match the target
            // exactly; the int and long parameters and the (String) cast supply that shape.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // pass() rethrows the throwable unchanged, with no wrapping, even when it is checked.
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same as linkDecrypt0 but linked in its own cell 2, so its call site is independent of the
     * other two.
     */
    private static String linkDecrypt1(int key, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2,
                    IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        decryptCallType()),
                    null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern again in cell 3.
     */
    private static String linkDecrypt2(int key, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3,
                    IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        decryptCallType()),
                    null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Must match c()'s signature (Lookup, String, MethodType) returning Object exactly, or
     * findStatic in bootstrapHandle fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One shape serves as the call-site type here, the type checked in site(), and the asType
     * target inside c().
     */
    private static MethodType decryptCallType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // Call site bootstrap, found by its name "c" in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type. Any lookup or descriptor
            // failure becomes a RuntimeException whose message ends with the name and type.
            return new MutableCallSite(lookup.findStatic(DelayedTask.class,
                new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderPsi.decode(
                    "\u0525\u0547\u0549\u0529\u054d\u056c\u0564\u057a\u0566\u0535\u0573\u0569\u0577\u0571\u053a\u055f\u0581\u0580\u0578\u057e\u0578\u054d",
                    (byte) 65, 70), DelayedTask.class.getClassLoader()))
                .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogU.decodeMessage(
                "\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u0848\u0841\u0820\u0852\u0844\u084a\u0824\u0849\u0849\u0849\u0829\u0851\u0850\u0841\u04d3",
                (byte) 65, 67) + name + StringDecoderOmega.decode("\u0537", (byte) 65, 70) + type.toString(), e);
        }
    }

    /**
     * At the call site T is inferred as RuntimeException, so a checked throwable escapes with no
     * throws clause. The return type lets callers write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Runs once, from the static initializer.
     */
    private static void initStrings() {
        try {
            DelayedTask.keySeed = (-7258404643577602031L);
            Cipher cipher = Cipher.getInstance(
                new String(new byte[] { (byte) (25 + 43),
                    (byte) (32 + 37),
                    (byte) (51 + 32),
                    (byte) (43 + 4),
                    (byte) (14 + 53),
                    (byte) (34 + 32),
                    (byte) (35 + 32),
                    (byte) (14 + 33),
                    (byte) (48 + 32),
                    (byte) (70 + 5),
                    (byte) (12 + 55),
                    (byte) (76 + 7),
                    (byte) (21 + 32),
                    (byte) (7 + 73),
                    (byte) (82 + 15),
                    (byte) (73 + 27),
                    (byte) (94 + 6),
                    (byte) (8 + 97),
                    (byte) (6 + 104),
                    (byte) (102 + 1) }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                new String(new byte[] { (byte) (32 + 36),
                    (byte) (10 + 59),
                    (byte) (34 + 49) }, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // The key bytes are the big-endian bytes of this value. For example,
            // 0x0102030405060708 would give {1, 2, 3, 4, 5, 6, 7, 8}.
            long value = DelayedTask.keySeed ^ (0x712dded7ef900bd6L);

            key[0] = (byte) ((long) (value >>> 56L));
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then right by 56 isolates byte i, counted from the most
                // significant.
                key[i] = (byte) ((long) ((long) (value << i * 8) >>> 56L));
            }
            // Uses an all-zero 8-byte IV, as a() does.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only i = 0, so case 0 fills encryptedStrings indices
            // 0, 1 and 2.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderPhi.decode(
                            "\u053b\u0533\u0548\u053c\u0511\u0508\u0507\u0527\u054a\u0548\u0545\u050e\u0509\u0529\u0520\u0551\u050d\u0531\u0517\u0538\u0546\u054c\u0543\u0531\u0548\u053d\u0519\u051b\u0539\u051b\u0564\u054e",
                            (byte) (16), 70);
                        encryptedStrings[1] = StringDecoderB4.decode(
                            "\u053b\u0533\u0548\u053c\u0511\u0508\u0507\u0527\u054a\u0548\u0545\u050e\u0509\u0529\u0520\u0551\u050d\u0531\u0517\u0538\u0546\u054c\u0543\u0531\u0548\u053d\u0519\u051b\u0539\u051b\u0564\u054e",
                            (byte) (16), 70);
                        encryptedStrings[2] = MessageCatalogB.decode(
                            "\u0454\u044c\u0461\u0455\u042a\u0421\u0420\u0440\u0463\u0461\u045e\u0427\u0422\u0442\u0439\u046a\u0426\u044a\u0430\u0451\u045f\u0465\u045c\u044a\u0461\u0456\u0432\u0434\u0452\u0434\u047d\u0467",
                            (byte) (16), 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogO.decode(
                            "\u053b\u0533\u0548\u053c\u0511\u0508\u0507\u0527\u054a\u0548\u0545\u050e\u0509\u0529\u0520\u0551\u050d\u0531\u0517\u0538\u0546\u0554\u052d\u0536\u0536\u0559\u053d\u053c\u0519\u0556\u052c\u052c",
                            (byte) (16), 69);
                        encryptedStrings[1] = StringDecoderEleven.decode(
                            "\u0454\u044c\u0461\u0455\u042a\u0421\u0420\u0440\u0463\u0461\u045e\u0427\u0422\u0442\u0439\u046a\u0426\u044a\u0430\u0451\u045f\u046c\u044e\u0463\u0475\u0456\u0471\u045a\u0459\u046f\u0458\u044e",
                            (byte) (16), 67);
                        encryptedStrings[2] = StringDecoderTwo.decode(
                            "\u010e\u0106\u011b\u010f\u00e4\u00db\u00da\u00fa\u011d\u011b\u0118\u00e1\u00dc\u00fc\u00f3\u0124\u00e0\u0104\u00ea\u010b\u0119\u0125\u0125\u0109\u011d\u0124\u0128\u00ed\u0114\u0114\u00f5\u0134\u0116\u00f3\u012d\u00f5\u0126\u0117\u00f8\u00fe\u012e\u010c\u00f9\u0107",
                            (byte) (16), 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD.decode(
                            "\u0436\u0429\u0436\u0437\u0458\u044e\u0452\u0440\u045b\u041f\u0469\u045d\u0434\u044b\u0460\u042d\u043b\u0421\u0470\u042c\u0442\u0461\u0438\u0439",
                            (byte) (16), 67);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogU.decode(
                            "\u0434\u0419\u042e\u041f\u0434\u043d\u0444\u0443\u041e\u0424\u041a\u0448\u0443\u043c\u045f\u0428\u0461\u0426\u0467\u046b\u045f\u0445\u0454\u0461\u0431\u045f\u0469\u0469\u0437\u046a\u043b\u045a",
                            (byte) (16), 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // An exception here escapes the static initializer, so the JVM wraps a non-Error in
            // ExceptionInInitializerError and the class fails to initialize.
            throw sneakyThrow(throwable);
        }
    }

    // Looked up by the name "a" in c().
    private static String a(int i, long dynamicKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's seed. Only the first call for each index decrypts, and
        // later calls return the cached text whatever seed they pass.
        long value = dynamicKey ^ 0xcL ^ 0x712dded7ef900bd6L;
        // Unsynchronized check: concurrent first calls may each decrypt, and the last write to the
        // slot stands.
        if (DelayedTask.decryptedStrings[i] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(
                    new String(new byte[] { (byte) (22 + 46),
                        (byte) (69 + 0),
                        (byte) (25 + 58),
                        (byte) (31 + 16),
                        (byte) (36 + 31),
                        (byte) (23 + 43),
                        (byte) (9 + 58),
                        (byte) (13 + 34),
                        (byte) (27 + 53),
                        (byte) (68 + 7),
                        (byte) (11 + 56),
                        (byte) (37 + 46),
                        (byte) (15 + 38),
                        (byte) (6 + 74),
                        (byte) (66 + 31),
                        (byte) (90 + 10),
                        (byte) (42 + 58),
                        (byte) (101 + 4),
                        (byte) (60 + 50),
                        (byte) (24 + 79) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] { (byte) (68 + 0),
                        (byte) (69 + 0),
                        (byte) (77 + 6) }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Only failures to obtain the Cipher or SecretKeyFactory are converted here. Key
                // and padding errors later in the method propagate as the declared checked
                // exceptions.
                throw new RuntimeException(
                    MessageCatalogB.decodeMessage("\u056d\u057a\u0579\u053c\u057c\u0578\u0573\u057c\u0587\u0576\u0543\u0576\u0584\u058b\u0581\u057b\u0589\u058f\u054b\u08da\u08d3\u08b2\u08e4\u08d6\u08dc\u08b6\u08db\u08db\u08db\u08bb\u08e3\u08e2\u08d3", (byte) 78, 70));
            }
            // Filled big-endian exactly as in initStrings, with value in place of that method's
            // key value.
            byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

            key[0] = ((byte) (long) (value >>> 56));
            for (int position = 1; position < 8; ++position) {
                key[position] = ((byte) (long) (value << (position * 8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // A null entry in encryptedStrings makes the Base64 decoder throw
            // NullPointerException, and a wrong key usually surfaces as BadPaddingException from
            // doFinal.
            DelayedTask.decryptedStrings[i] =
                new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return DelayedTask.decryptedStrings[i];
    }

    /**
     * Fails with IllegalStateException if this task was ever scheduled before, even after reset().
     * Returns this so calls can be chained.
     */
    public DelayedTask scheduleNow(VelocityLoader loader) {
        if (this.scheduledTask != null) {
            throw new IllegalStateException(linkDecrypt1(seedA, clock));
        }
        // Registers the action under the loader as its owning plugin and schedules it to run as
        // soon as the scheduler can.
        this.scheduledTask = loader.getServer().getScheduler().buildTask(loader, this.action).schedule();
        return this;
    }

    public DelayedTask scheduleAfter(VelocityLoader loader, long time, TimeUnit timeUnit) {
        if (this.scheduledTask != null) {
            throw new IllegalStateException(linkDecrypt0(keyC & cipherKey, cipherSeed2));
        }
        // Runs once after the given delay.
        this.scheduledTask = loader.getServer().getScheduler().buildTask(loader, this.action).delay(time,
                timeUnit).schedule();
        return this;
    }

    public DelayedTask scheduleRepeating(VelocityLoader loader, long time, long repeat, TimeUnit timeUnit) {
        if (this.scheduledTask != null) {
            throw new IllegalStateException(linkDecrypt2(denyFlag, secondFlag ^ keyH));
        }
        // The first run comes after time, then every repeat. Both use the same unit.
        this.scheduledTask = loader.getServer().getScheduler().buildTask(loader,
            this.action).delay(time, timeUnit).repeat(repeat, timeUnit).schedule();
        return this;
    }

    /**
     * Threads currently inside an action built by the Consumer constructor: each is added on entry
     * and removed in a finally block.
     */
    static Set<Thread> runningThreads;

    @Override
    public boolean isReady() {
        // Depends only on the static indexI, so every instance gives the same answer.
        return indexI != 0;
    }

    @Override
    public <T> T getTask3() {
        // Unchecked cast: the caller's T must accept a Velocity ScheduledTask, or the caller's
        // assignment throws ClassCastException. Returns null before scheduling.
        return (T) this.scheduledTask;
    }

    @Override
    public void reset() {
        // The cancelled flag comes from static fields, not from this task's state, so all
        // instances get the same value.
        boolean status = keyJ != (keyC & 0);
        this.cancelled = status;
        // Cancels only if a schedule method has run. scheduledTask is kept afterward, so the task
        // cannot be rescheduled.
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel();
        }
    }

    @Override
    public boolean isClosed() {
        return this.cancelled;
    }

    @Override
    public Runnable getTask() {
        return this.action;
    }

    /**
     * The lambda passes this DelayedTask to the consumer, so the action can inspect or cancel its
     * own task.
     */
    DelayedTask(Consumer<Task> action) {
        this.action = () -> {
            try {
                DelayedTask.runningThreads.add(Thread.currentThread());
                action.accept(this);
            } finally {
                // Runs even when the consumer throws, so a failed run never leaves its thread in
                // runningThreads.
                DelayedTask.runningThreads.remove(Thread.currentThread());
            }
        };
    }

    // Lazily linked and cached call sites and handles, one cell each.
    private static final class IndyLinkage {
        /**
         * Four cells: 0, 2 and 3 hold the call sites of the linkDecrypt methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<IndyLinkage>(4);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first entry for an index stick. A losing thread gets the
            // winner's entry back, so all threads share one result per index.
            cells.compareAndSet(index, null, new IndyLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * The arguments are (lookup, name, type). The result must be a CallSite whose target type
         * equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup. The result is passed through
         * identity on the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its kind, defaulting to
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
            // Links the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
    }
}
