/*
 * Wraps a Runnable or a Consumer in a body that reports start and finish to a TaskLifecycle2, then
 * hands that body once to the BungeeCord proxy scheduler: run async now, after a delay, or
 * repeating. The resulting ScheduledTask is kept so reset can cancel it and provide can return it.
 * The messages for scheduling twice are fetched through lazily linked MutableCallSites whose
 * target decrypts an entry of a static table and caches the text. CallSiteLinker keeps each linked
 * site or handle, or its linkage failure, in a four-slot atomic array.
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

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class AsyncTask implements Resettable {

    /**
     * Built once in the constructor and passed unchanged to whichever scheduler call runs first.
     */
    private final Runnable body;
    /**
     * Null until a schedule method succeeds; reset cancels it but never clears it, so a task can
     * be scheduled only once.
     */
    private ScheduledTask task;
    /**
     * Set only by reset, and read back by isEnabled.
     */
    private boolean done;
    // Stack frame of the code that created this task
    private final String origin;

    AsyncTask(TaskLifecycle2 lifecycle, Runnable runnable) {
        // A fresh Exception captures the current stack, and the frame at callerIndex becomes the
        // origin text; the stack must be deeper than that index or the array access throws.
        origin = new Exception().getStackTrace()[callerIndex].toString();
        body = () -> {
            try {
                // onStart runs on the scheduler thread right before the work, and the finally
                // block makes onFinish run even if the runnable throws.
                lifecycle.onStart(this);
                runnable.run();
            } finally {
                lifecycle.onFinish(this);
            }
        };
    }

    AsyncTask(TaskLifecycle2 lifecycle, Consumer<Resettable> consumer) {
        origin = new Exception().getStackTrace()[callerIndexAlt].toString();
        body = () -> {
            try {
                lifecycle.onStart(this);
                // The task passes itself as the Resettable, so the consumer can cancel its own
                // schedule through reset, for example from a repeating run.
                consumer.accept(this);
            } finally {
                lifecycle.onFinish(this);
            }
        };
    }

    public AsyncTask runAsync2(Plugin plugin) {
        // A second schedule call on the same instance fails here, even after reset, because task
        // stays non-null.
        if (task != null) {
            throw new IllegalStateException(decodeMessage0(messageIdA, messageKeyA));
        }
        // Runs the body once on the proxy's async pool; the returned handle is stored so reset can
        // cancel it.
        task = plugin.getProxy().getScheduler().runAsync(plugin, body);
        return this;
    }

    public AsyncTask scheduleRepeating(Plugin plugin, long delay, long repeat, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(decodeMessage1(messageIdC, messageKeyC ^ messageMaskC));
        }
        // The body first runs after delay and then every repeat, both in unit, until reset cancels
        // the task.
        task = plugin.getProxy().getScheduler().schedule(plugin, body, delay, repeat, unit);
        return this;
    }

    public AsyncTask scheduleDelayed(Plugin plugin, long delay, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(decodeMessage2(messageIdB & maskB, messageKeyB));
        }
        // Runs the body once after delay in the given unit.
        task = plugin.getProxy().getScheduler().schedule(plugin, body, delay, unit);
        return this;
    }

    @Override
    public <T> T provide() {
        // Unchecked cast of the stored ScheduledTask; null before scheduling, and a caller
        // expecting another type gets a ClassCastException at its own call site.
        return (T) task;
    }

    @Override
    public boolean isEnabled() {
        // Returns the done flag, which is false until reset has run.
        return done;
    }

    @Override
    public void reset() {
        if (task != null) {
            // Cancelling is skipped when the task was never scheduled, yet done is still updated.
            task.cancel();
        }
        // cancelFlag is Integer.reverse of the top bit, which is 1, so this always sets done to
        // true.
        done = cancelFlag != 0;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    private static int callerIndex = 0b10000000000000000000000 >>> 181 | 0b10000000000000000000000 << -181;
    private static int callerIndexAlt = (0b10000000000000000000000000000000 >>> 254 | 0b10000000000000000000000000000000 << ~254 + 1) & ~0;

    private static int decodedCount;
    private static int encodedCount;

    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private static long cipherKey;
    /**
     * Integer.reverse(0) is 0, so runAsync2 asks the decryptor for table entry 0.
     */
    private static int messageIdA = Integer.reverse(0b00000000000000000000000000000000);
    private static long messageKeyA = Long.reverse(4307783292464660467L);

    /**
     * Reversing the top bit gives 1; maskB reverses all ones to -1, so messageIdB & maskB stays 1
     * and scheduleDelayed uses entry 1.
     */
    private static int messageIdB = Integer.reverse(0b10000000000000000000000000000000);
    private static int maskB = Integer.reverse(0b11111111111111111111111111111111);
    /**
     * Same input as messageKeyA, so entries 0 and 1 are requested with the same extra key.
     */
    private static long messageKeyB = Long.reverse(4307783292464660467L);

    /**
     * Reversing bit 30 gives 2, so scheduleRepeating uses entry 2, with its key first XORed with
     * messageMaskC.
     */
    private static int messageIdC = Integer.reverse(0b01000000000000000000000000000000);
    private static long messageKeyC = Long.reverse(3154861787857813491L);
    private static long messageMaskC = Long.reverse(1152921504606846976L);

    private static int cancelFlag = Integer.reverse(0b10000000000000000000000000000000);

    static {
        // Both tables are sized before initStrings fills the encoded one, since the decryptor
        // indexes into both by the same id.
        decodedCount = (0b110000000000000000 >>> 16 | 0b110000000000000000 << ~16 + 1) & ~0;
        encodedCount = 0b11000000000000000000000 >>> 213 | 0b11000000000000000000000 << -213;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            long key;

            cipherKey = -3458785210591996972L;
            // The working key is the stored constant XORed with the same mask that the decryptor
            // also applies.
            key = cipherKey ^ 0x677828bcf6b86c6aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes; for key 0x0102030405060708, byte
            // 0 is 0x01 and byte 3 is (key << 24) >>> 56 = 0x04.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (key << 8 * i >>> 56);

            // Mode 2 is Cipher.DECRYPT_MODE; the DES key spec uses only the first eight bytes, and
            // the IV is a fixed eight-byte array.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            int j = 1;

            // Each table entry is produced by a static decode helper from a char literal, a byte
            // and an int.
            for (int i = 0; i < j; i++) {
                switch (i) {
                    case 0 -> {
                        encodedStrings[0] = FieldNameStrings.decode("\u053f\u054c\u053e\u056b\u0570\u0544\u0555\u0568\u0570\u0562\u0577\u0571\u056e\u056a\u055c\u054c\u0561\u0557\u0570\u0557\u057d\u055f\u0586\u0589\u058a\u0549\u0579\u0563\u055a\u0577\u054f\u054e", (byte) 60, 70);
                        encodedStrings[1] = BootstrapErrorPrefix.decode("\u04b0\u04bd\u04af\u04dc\u04e1\u04b5\u04c6\u04d9\u04e1\u04d3\u04e8\u04e2\u04df\u04db\u04cd\u04bd\u04d2\u04c8\u04e1\u04c8\u04ee\u04d0\u04f7\u04fa\u04fb\u04ba\u04ea\u04d4\u04cb\u04e8\u04c0\u04bf", (byte) 60, 68);
                        encodedStrings[2] = ErrorFactory.decodeEntry("\u053f\u054c\u053e\u056b\u0570\u0544\u0555\u0568\u0570\u0562\u0577\u0571\u056e\u056a\u055c\u054c\u0561\u0557\u0570\u0557\u057d\u055f\u0586\u0589\u058a\u0549\u0579\u0563\u055a\u0577\u054f\u054e", (byte) 60, 70);
                    }
                    case 1 -> {
                        encodedStrings[0] = BootstrapErrorSuffix.decode("\u013e\u014b\u013d\u016a\u016f\u0143\u0154\u0167\u016f\u0161\u0176\u0170\u016d\u0169\u015b\u014b\u0160\u0156\u016f\u0156\u017c\u0164\u014f\u014f\u0170\u016a\u0160\u015f\u0163\u0148\u0179\u018e\u016d\u0183\u017b\u0166\u018a\u0192\u0168\u014e\u0191\u0155\u016e\u015f", (byte) 60, 66);
                        encodedStrings[1] = DebugTextDecoder.decode("\u04b0\u04bd\u04af\u04dc\u04e1\u04b5\u04c6\u04d9\u04e1\u04d3\u04e8\u04e2\u04df\u04db\u04cd\u04bd\u04d2\u04c8\u04e1\u04c8\u04ee\u04d4\u04ce\u04f1\u04da\u04d2\u04c9\u04ca\u04e9\u04b1\u04ce\u04f7", (byte) 60, 68);
                        encodedStrings[2] = EncodedTextDecoder.decode("\u013e\u014b\u013d\u016a\u016f\u0143\u0154\u0167\u016f\u0161\u0176\u0170\u016d\u0169\u015b\u014b\u0160\u0156\u016f\u0156\u017c\u016f\u0184\u0168\u0176\u0166\u0176\u0173\u017b\u0148\u0184\u0168\u018a\u017d\u0187\u0150\u018a\u0195\u0173\u0186\u0188\u0164\u0159\u015f", (byte) 60, 65);
                    }
                    case 2 ->
                            encodedStrings[0] = DetailMessageDecoder.decode("\u04d2\u0499\u04df\u04dc\u04c1\u04c0\u04b5\u04c0\u04e9\u04a4\u04e9\u04ad\u04e3\u04d7\u04e5\u04e3\u04eb\u04a9\u04f0\u04e9\u04c2\u04ec\u04e8\u04d5\u04c4\u04e6\u04ed\u04fb\u04d3\u04ec\u04e0\u04f3", (byte) 60, 67);
                    case 4 ->
                            encodedStrings[0] = ErrorStringDecoder.decode("\u04b2\u04be\u04cc\u04dd\u04cf\u04b6\u04a6\u04be\u04cb\u04e8\u04d9\u04a3\u04b9\u04cb\u04c4\u04a7\u04c5\u04af\u04e5\u04b0\u04d7\u04cf\u04bc\u04bd", (byte) 60, 67);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure, checked or not, unchanged, so a broken table makes class
            // initialisation fail.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap method
    private static String a(int index, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key;

        // The key is derived from the caller's extra key on every call, but it only matters on the
        // first call for an index, since later calls return the cached text.
        key = extraKey ^ 8L ^ 0x677828bcf6b86c6aL;

        // Decrypted text is cached per index, so each entry is Base64-decoded and decrypted at
        // most once under normal use; two threads racing on a first call each compute and store
        // the same result.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing cipher or key factory becomes an unchecked error, so callers only have
                // to handle the declared crypto exceptions.
                throw new RuntimeException(ErrorMessages.decode("\u00e2\u00ef\u00ee\u00b1\u00f1\u00ed\u00e8\u00f1\u00fc\u00eb\u00b8\u00eb\u00f9\u0100\u00f6\u00f0\u00fe\u0104\u00c0\u0453\u044f\u0456\u045c\u043c\u0449\u0455\u044d\u0453\u044f\u0442\u045d", (byte) 0, 65));
            }

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (key << 8 * i >>> 56);

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; its decoded bytes are decrypted, and the plaintext
            // is read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Bootstrap for the message call sites, bound to the static method "a"
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // Looks up the static decryptor, adapts it with asType to the type the site asks for,
            // and wraps it in a MutableCallSite; the descriptor must match (int, long) returning
            // String, or lookup fails.
            return new MutableCallSite(l.findStatic(AsyncTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u03fe\u0420\u0422\u0402\u0426\u0445\u043d\u0453\u043f\u040e\u044c\u0442\u0450\u044a\u0413\u0438\u045a\u0459\u0451\u0457\u0451\u0426", (byte) 11, 68), AsyncTask.class.getClassLoader())).asType(t));
        } catch (Exception ex) {
            // On failure, the site's name and type are appended to the message, and the original
            // exception is kept as the cause.
            throw new RuntimeException(ErrorFactory.decodeMessage("\u0439\u0446\u0445\u0408\u0448\u0444\u043f\u0448\u0453\u0442\u040f\u0442\u0450\u0457\u044d\u0447\u0455\u045b\u0417\u07aa\u07a6\u07ad\u07b3\u0793\u07a0\u07ac\u07a4\u07aa\u07a6\u0799\u07b4\u042f", (byte) 11, 68) + n + StringDecoderE.decode("\u00cf", (byte) 11, 66) + t.toString(), ex);
        }
    }

    private static String decodeMessage0(int id, long key) {
        // Slot 0 belongs to this message site, and slot 1 holds the bootstrap handle, so the slots
        // must stay distinct.
        CallSiteLinker slot = CallSiteLinker.cells.get(0);
        if (slot == null) {
            try {
                // The name passed is ignored by the bootstrap, and stringSiteType gives the exact
                // (int, long) String type that invokeExact below relies on.
                slot = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is stored too, so every later call rethrows the same LinkageError
                // instead of retrying.
                slot = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly, which the
            // String cast and the int and long arguments provide.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable bad) {
            // Passes any Throwable through unchecked, so crypto exceptions from the decryptor
            // escape without being declared.
            throw CallSiteLinker.pass(bad);
        }
    }

    private static String decodeMessage1(int id, long key) {
        // Same linking steps as decodeMessage0, using slot 2.
        CallSiteLinker slot = CallSiteLinker.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable bad) {
            throw CallSiteLinker.pass(bad);
        }
    }

    private static String decodeMessage2(int id, long key) {
        // Same linking steps as decodeMessage0, using slot 3.
        CallSiteLinker slot = CallSiteLinker.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable bad) {
            throw CallSiteLinker.pass(bad);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker slot = CallSiteLinker.cells.get(1);
        if (slot == null) {
            try {
                // The handle must match bootstrapType's (Lookup, String, MethodType) returning
                // Object, or findStatic throws.
                slot = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AsyncTask.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get() can throw them without a checked signature.
                slot = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                slot = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // Generic erasure turns the cast into a no-op, letting a checked Throwable leave without
        // being declared; the RuntimeException return type lets callers write throw.
        throw (T) ex;
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType() {
        Class<?>[] args = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        /**
         * Slot 0, 2 and 3 hold message call sites, and slot 1 the bootstrap handle; each slot is
         * written once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot, and reading back returns the
            // winner, so racing threads all use one value or one error.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is thrown on every access, not only the first.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the site name and the requested MethodType, in that order,
                // so args[2] is the expected target type.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the requested type, since invokeExact
                // callers depend on it.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped as a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; the result
                // is passed through identity for args[2]'s class, which casts it to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise each reflective
            // exception maps to its matching Error, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause chain keeps the underlying cause when there is one, or else the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
