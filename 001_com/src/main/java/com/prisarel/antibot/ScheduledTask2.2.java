/*
 * Wraps one Runnable so the Velocity scheduler can run it once immediately, once after a delay, or
 * repeatedly, and lets the TaskContext methods cancel it later. Tasks built from a Consumer add
 * their running thread to the shared activeThreads set for as long as they run. The static
 * initializer sets key and index fields and fills encrypted with three encoded strings. The error
 * text for a second schedule call is produced on demand: a link method gets a call site from
 * bootstrapHandle and c, and that site's target, a, decrypts one string and caches it. Linkage
 * keeps each resolved handle, or its link failure, in a four-slot array.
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

public class ScheduledTask2 implements TaskContext {
    /**
     * Velocity handle for the scheduled run, null until a schedule method succeeds; once it is
     * non-null, any further schedule call throws.
     */
    private ScheduledTask task;
    /**
     * Set only by reset and reported by isReady.
     */
    private boolean stopped;
    /**
     * The body handed to the scheduler; under the Consumer constructor it is a wrapper that also
     * tracks the running thread.
     */
    private final Runnable action;
    private static long repeatingKeyMask;
    private static long immediateKey;
    private static int delayedIndex;
    private static String[] decrypted;
    private static int mask;
    private static long repeatingKey;
    private static int asyncFlag;
    private static long keySeed;
    private static int repeatingIndex;
    private static int cancelFlag;
    private static int decryptedSize;
    private static String[] encrypted;
    private static long delayedKey;
    private static int encryptedSize;
    private static int zero = Integer.reverse(0);
    private static long delayedKeyMask;
    /**
     * Threads currently inside a Consumer-built action; a concurrent key set because scheduler
     * threads add and remove entries at the same time.
     */
    static Set<Thread> activeThreads;

    static {
        // Shift distances are taken mod 32, so -1 >>> 28 gives 15 and -1 << 4 gives -16; mask is
        // therefore -1, and zero & mask stays 0, the slot scheduleImmediate uses.
        mask = -1 >>> 252 | -1 << -252;
        immediateKey = Long.reverse(-795660054292586072L);
        // Reversing MIN_VALUE moves the top bit to bit 0, so delayedIndex is 1.
        delayedIndex = Integer.reverse(Integer.MIN_VALUE);
        delayedKey = Long.reverse(7995366418334622120L);
        delayedKeyMask = Long.reverse(-7349874591868649472L);
        // 2^27 >>> 26 gives 2, and the left shift by 6 overflows to 0, so repeatingIndex is 2.
        repeatingIndex = (134217728 >>> 58 | 134217728 << ~58 + 1) & ~0;
        // Same pair as delayedKey and delayedKeyMask, so the delayed and repeating messages get
        // the same key.
        repeatingKey = Long.reverse(7995366418334622120L);
        repeatingKeyMask = Long.reverse(-7349874591868649472L);
        // 1024 >>> 10 gives 1 and 1024 << 22 overflows to 0, so asyncFlag is 1.
        asyncFlag = (1024 >>> 170 | 1024 << -170) & ~0;
        // Also 1, which is why reset sets stopped to true.
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 0xC0000000 gives 3, one slot for each index 0 to 2; both arrays must stay the
        // same size because a reads encrypted[id] into decrypted[id].
        decryptedSize = Integer.reverse(-1073741824);
        encryptedSize = Integer.reverse(-1073741824);
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        // Runs after both arrays exist, since it writes into encrypted; activeThreads is created
        // only afterwards.
        initEncryptedStrings();
        activeThreads = ConcurrentHashMap.newKeySet();
    }

    @Override
    public boolean isReady() {
        // False until reset has run, then true.
        return stopped;
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 1550425429347446646L;
            // Same base mixing as in a, except that a also XORs 0x59 into its key.
            long key = keySeed ^ 0xc8a25205906d2811L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (12 + 57),
                    (byte) (37 + 46), 47, (byte) (2 + 65), (byte) (11 + 55), (byte) (20 + 47), (byte) (31 + 16),
                    (byte) (44 + 36), (byte) (33 + 42), (byte) (38 + 29), (byte) (19 + 64), (byte) (2 + 51),
                    (byte) (71 + 9), (byte) (12 + 85), (byte) (72 + 28), 100, (byte) (23 + 82), (byte) (97 + 13),
                    (byte) (85 + 18)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6),
                    (byte) (37 + 32), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are laid out most significant first: shifting left by 8i drops the higher
            // bytes, then >>> 56 keeps byte i.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // only the first block is filled, the loop runs once
            int count = 1;
            // Only case 0 executes, and it fills all three slots that the message links later
            // read.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = StringDecoder.decode("\u00fb\u00ff\u00fb\u0111\u0129\u0117\u0117\u0107\u011a\u0122\u012c\u010c\u00f8\u012e\u00ec\u0101\u010b\u0109\u0135\u00f7\u0133\u0134\u0116\u010b\u00fb\u0132\u00f8\u0116\u00ff\u012d\u0101\u012f",
                                (byte) 22, 66);
                        encrypted[1] = TextDecoder.decode("\u0447\u044b\u0447\u045d\u0475\u0463\u0463\u0453\u0466\u046e\u0478\u0458\u0444\u047a\u0438\u044d\u0457\u0455\u0481\u0443\u047f\u0480\u0462\u0457\u0447\u047e\u0444\u0462\u044b\u0479\u044d\u047b",
                                (byte) 22, 67);
                        encrypted[2] = CharShiftDecoder.decode("\u0522\u0526\u0522\u0538\u0550\u053e\u053e\u052e\u0541\u0549\u0553\u0533\u051f\u0555\u0513\u0528\u0532\u0530\u055c\u051e\u055a\u055b\u053d\u0532\u0522\u0559\u051f\u053d\u0526\u0554\u0528\u0556",
                                (byte) 22, 69);
                        break;
                    case 1:
                        encrypted[0] = LiteralDecoder.decode("\u00fb\u00ff\u00fb\u0111\u0129\u0117\u0117\u0107\u011a\u0122\u012c\u010c\u00f8\u012e\u00ec\u0101\u010b\u0109\u0135\u00f7\u0133\u012f\u010d\u0127\u010a\u0109\u013b\u013e\u0132\u0133\u0133\u011c\u013b\u0103\u011b\u0127\u00ff\u0121\u0124\u0147\u014d\u0116\u0148\u0113",
                                (byte) 22, 65);
                        encrypted[1] = SymbolDecoder.decode("\u00fb\u00ff\u00fb\u0111\u0129\u0117\u0117\u0107\u011a\u0122\u012c\u010c\u00f8\u012e\u00ec\u0101\u010b\u0109\u0135\u00f7\u0133\u0133\u0128\u012c\u0133\u0129\u00f5\u010b\u012f\u012a\u012d\u0133\u011c\u0117\u013a\u013f\u0125\u0129\u0121\u0146\u0115\u0141\u012e\u0113",
                                (byte) 22, 66);
                        encrypted[2] = ResourceDecoder.decode("\u0522\u0526\u0522\u0538\u0550\u053e\u053e\u052e\u0541\u0549\u0553\u0533\u051f\u0555\u0513\u0528\u0532\u0530\u055c\u051e\u055a\u054f\u052f\u055d\u051d\u0544\u052f\u0521\u0524\u055b\u0547\u0527",
                                (byte) 22, 70);
                        break;
                    case 2:
                        encrypted[0] = ValueDecoder.decode("\u045a\u0472\u043f\u0467\u0431\u042e\u0433\u044b\u046d\u0446\u042c\u0476\u046c\u0455\u046d\u046e\u0469\u044a\u047c\u046f\u0476\u0483\u044a\u044b",
                                (byte) 22, 67);
                        break;
                    case 4:
                        encrypted[0] = ResourceDecoder.decode("\u0503\u0539\u0541\u0548\u052d\u054c\u0550\u0547\u0527\u054b\u0543\u051a",
                                (byte) 22, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The throwable leaves the static initializer unchanged; the JVM reports a non-Error
            // as ExceptionInInitializerError, and the class fails to load.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isActive() {
        // asyncFlag is set to 1 only in the initializer, so this returns true.
        return asyncFlag != 0;
    }

    @Override
    public void reset() {
        // cancelFlag is 1, so stopped becomes true even when nothing was ever scheduled.
        stopped = cancelFlag != 0;
        // Covers reset being called before any schedule method.
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public <T> T get3() {
        // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException
        // where the result is assigned; the value is null before scheduling.
        return (T) task;
    }

    ScheduledTask2(Consumer<TaskContext> action) {
        // The wrapper removes the thread in finally, so an exception thrown by the consumer still
        // clears the entry; the consumer receives this object as its TaskContext.
        this.action = () -> {
            try {
                activeThreads.add(Thread.currentThread());
                action.accept(this);
            } finally {
                activeThreads.remove(Thread.currentThread());
            }
        };
    }

    /**
     * Stored as is, so these runs never appear in activeThreads.
     */
    ScheduledTask2(Runnable action) {
        this.action = action;
    }

    @Override
    public Runnable createTask() {
        return action;
    }

    /**
     * Each instance can be scheduled once; after that, a call to any of the three schedule methods
     * throws.
     */
    public ScheduledTask2 scheduleImmediate(VelocityLoader plugin) {
        if (task != null)
            throw new IllegalStateException(linkImmediateMessage(zero & mask, immediateKey));
        // With neither delay nor repeat set, the action runs once as soon as the scheduler picks
        // it up.
        task = plugin.getServer().getScheduler()
                .buildTask(plugin, action)
                .schedule();
        return this;
    }

    public ScheduledTask2 scheduleDelayed(VelocityLoader plugin, long delay, TimeUnit unit) {
        // delayedIndex 1 selects the second encrypted string.
        if (task != null)
            throw new IllegalStateException(linkDelayedMessage(delayedIndex, delayedKey ^ delayedKeyMask));
        // The scheduler applies the delay in the given unit, and the action runs a single time.
        task = plugin.getServer().getScheduler()
                .buildTask(plugin, action)
                .delay(delay, unit)
                .schedule();
        return this;
    }

    /**
     * The first run comes after initialDelay and later runs follow every period, both in unit,
     * until reset cancels the task.
     */
    public ScheduledTask2 scheduleRepeating(VelocityLoader plugin, long initialDelay, long period, TimeUnit unit) {
        // Index 2, decrypted with the same key as the delayed message.
        if (task != null)
            throw new IllegalStateException(linkRepeatingMessage(repeatingIndex, repeatingKey ^ repeatingKeyMask));
        task = plugin.getServer().getScheduler()
                .buildTask(plugin, action)
                .delay(initialDelay, unit)
                .repeat(period, unit)
                .schedule();
        return this;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c()
    private static String a(int id, long decryptionKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 0x59 and the initializer's constant before it is split
        // into eight bytes.
        long key = decryptionKey ^ 0x59L ^ 0xc8a25205906d2811L;
        // Once a slot is filled, later calls return it without touching the cipher; a failed
        // decryption leaves the slot null, so the next call tries again.
        if (decrypted[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (6 + 62), (byte) (63 + 6), (byte) (49 + 34),
                        (byte) (9 + 38), 67, (byte) (54 + 12), (byte) (48 + 19), (byte) (23 + 24), (byte) (28 + 52),
                        (byte) (30 + 45), 67, (byte) (73 + 10), (byte) (41 + 12), (byte) (36 + 44), (byte) (52 + 45),
                        (byte) (61 + 39), (byte) (16 + 84), (byte) (98 + 7), (byte) (16 + 94), (byte) (9 + 94)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (53 + 30)},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failed cipher or key factory lookup becomes an unchecked exception carrying a
                // decoded message.
                throw new RuntimeException(ErrorStrings.decode("\u015a\u0167\u0166\u0129\u0169\u0165\u0160\u0169\u0174\u0163\u0130\u0163\u0171\u0178\u016e\u0168\u0176\u017c\u0138\u04bf\u04bd\u04c4\u04c8\u04c1\u04aa\u04d7\u04c8\u04ce",
                        (byte) 60, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encrypted[id] is Base64 text and the decrypted bytes are read as UTF-8; id has to be
            // 0 to 2 to stay inside both arrays.
            decrypted[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
        }
        return decrypted[id];
    }

    // Bootstrap for the string call sites; looked up by name from bootstrapHandle()
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The descriptor is resolved with this class's loader; asType below adapts the found
            // handle to the requested type, and that is what lets Linkage.site's equality check
            // pass.
            MethodType methodType = MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0527\u0549\u054b\u052b\u054f\u056e\u0566\u057c\u0568\u0537\u0575\u056b\u0579\u0573\u053c\u0561\u0583\u0582\u057a\u0580\u057a\u054f",
                    (byte) 67, 70), ScheduledTask2.class.getClassLoader());
            // Uses the caller's lookup, which for the link methods is this class's own, so the
            // private static target is accessible.
            MethodHandle methodHandle = caller.findStatic(ScheduledTask2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
            // The link methods only read this site's target and never retarget it.
            return new MutableCallSite(methodHandle.asType(type));
        }
        catch (Exception e) {
            // The decoded message is followed by the name and the requested type to identify the
            // failing site, and the original exception is kept as the cause.
            throw new RuntimeException(ResourceDecoder.decodeMessage("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08c7\u08c5\u08cc\u08d0\u08c9\u08b2\u08df\u08d0\u08d6\u0555",
                    (byte) 67, 69) + name + SeparatorDecoder.decode("\u0539", (byte) 67, 69)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each message resolves its call site through c() on first use and caches it
    private static String linkRepeatingMessage(int index, long key) {
        // Slot 0 belongs to this method; slots 1, 2 and 3 belong to bootstrapHandle,
        // linkDelayedMessage and linkImmediateMessage.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is used by c only in its error text, and decryptType fixes the
                // call site's shape.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A link failure is stored as well, so every later call rethrows the same error
                // through get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long) to String shape, hence the String cast and
            // the argument types matching decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from a, checked ones included, reach the caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Concurrent first callers may each look the handle up, but keep stores only the first
        // result.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ScheduledTask2.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is turned into the matching LinkageError so it can be
                // stored and rethrown.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches c: a lookup, a name and a type in, an Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Shape of a and of every message call site.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkDelayedMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkImmediateMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Four slots, each written at most once through keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win; a losing caller gets the stored
            // entry rather than its own, so all callers see one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every access and the link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type in
                // arguments[2]; otherwise the thrown exception is wrapped below.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap with fewer than two parameters or whose first parameter is
                // not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is taken as the expected Class; passing the bootstrap result
                // through identity casts it, and an incompatible result ends as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Fallback type; the checks below replace it, so for example a NoSuchMethodException
            // becomes a NoSuchMethodError.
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
            // The cause is the reflective exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
