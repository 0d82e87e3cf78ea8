/*
 * Wraps a Runnable or a Consumer of the session so that, on the BungeeCord scheduler, each run
 * registers itself with a PendingRequestTracker and always untracks afterwards. A wrapper is
 * scheduled once through schedule3 or runAsync2, and a second attempt throws
 * IllegalStateException. The constructor records a caller's stack frame as the origin. The error
 * messages come from a table of encrypted strings. That table is filled in the static initializer
 * and decrypted lazily by a(). a() is reached through call sites that are built on first use and
 * kept in CallSiteCache.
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

public class ScheduledTask2 implements ClientSession {
    private final String origin;

    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2, so getStackTrace()[2] skips the constructor
     * frame and its direct caller.
     */
    private static int callerDepth = Integer.reverse(0x40000000);
    private static long cipherKey;
    /**
     * Null until one of the scheduling methods runs, and the null check in those methods is what
     * makes scheduling one-shot.
     */
    private ScheduledTask task;
    private static int flagA;
    private final Runnable action;
    private static String[] decryptedCache;
    private static int flagB;
    private static String[] encryptedStrings;
    /**
     * Shift counts are taken mod 32: 0x8a is 10 and -0x8a is 22, so 0x800 >>> 10 is 2, 0x800 << 22
     * overflows to 0, and the result is 2, the same depth as callerDepth.
     */
    private static int callerDepthB = 0x800 >>> 0x8a | 0x800 << ~0x8a + 1;
    private static int flagL;
    private static int siteI;
    private static int siteM;
    private static long siteH;
    private static int flagG;
    private static int flagF;
    private static long siteE;
    private static long siteK;
    private static int siteN;
    private boolean cancelled;
    private static int siteJ;

    static {
        // Each int here feeds a string-table index. flagA & flagB is 0 & -1 = 0, flagF & flagG is
        // 1 & -1 = 1, and siteI & siteJ is 2 & -1 = 2, so the three error messages use indices 0,
        // 1 and 2.
        flagA = 0 >>> 0x94 | 0 << -0x94;
        flagB = (-1 >>> 0x15 | -1 << ~0x15 + 1) & ~0;
        siteE = Long.reverse(-2401843311214650681L);
        flagF = Integer.reverse(0x80000000);
        flagG = Integer.reverse(-1);
        siteH = Long.reverse(-2401843311214650681L);
        siteI = 0x40000 >>> 0x51 | 0x40000 << -0x51;
        siteJ = Integer.reverse(-1);
        siteK = Long.reverse(-2401843311214650681L);
        flagL = Integer.reverse(0x80000000);
        // Integer.reverse of 0xC0000000 sets bits 0 and 1, giving 3, so both string arrays hold
        // three entries.
        siteM = Integer.reverse(-0x40000000);
        siteN = Integer.reverse(-0x40000000);
        decryptedCache = new String[siteM];
        encryptedStrings = new String[siteN];
        // Must run after the arrays above are allocated, because it stores into encryptedStrings.
        initStrings();
    }

    public ScheduledTask2 schedule3(Plugin plugin, long delay, TimeUnit unit) {
        // The message is decrypted only when this error is actually thrown.
        if (task != null) throw new IllegalStateException(siteCall0(flagF & flagG, siteH));

        // Schedules the tracking wrapper built in the constructor rather than the raw runnable, so
        // tracking also applies to scheduled runs.
        task = plugin.getProxy().getScheduler().schedule(plugin, action, delay, unit);
        return this;
    }

    @Override
    public <T> T provide() {
        // The cast is unchecked: the result is the BungeeCord ScheduledTask, or null before
        // scheduling. A caller expecting another type fails with ClassCastException at its own
        // assignment.
        return (T) task;
    }

    /**
     * Finds the static decrypt method by name and by a decoded descriptor, then adapts it with
     * asType to the requested call-site type. Any failure becomes a RuntimeException that names
     * the site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller
                    .findStatic(ScheduledTask2.class, new String(new byte[]{ (byte) 0x61 }, StandardCharsets.UTF_8), MethodType
                            .fromMethodDescriptorString(StringCipherA.decode("", (byte) 0x15, 0x45), ScheduledTask2.class
                                    .getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderG.decode("", (byte) 0x15, 0x46) + name + MessageDecoder.decode("", (byte) 0x15, 0x41) + type
                                               .toString(), ex);
        }
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long key)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key arrives masked, and XOR with the same constant used in initStrings unmasks it
        // before it becomes cipher key bytes.
        key ^= 0x1L ^ 0xd3796855cae1ba7fL;

        // Each index is decrypted once and then served from the cache. Two threads racing here
        // both decrypt and store the same string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageCipher.decodeMessage("", (byte) 0x7b, 0x44));
            }

            // Splits the long big-endian into 8 bytes, so 0x0102030405060708 gives bytes 01
            // through 08, which DESKeySpec then takes as key material.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++)
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);

            // Uses an all-zero 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The stored entry is Base64 text, which is decoded to ciphertext, decrypted, and read
            // as UTF-8.
            decryptedCache[index] = new String(cipher
                                                       .doFinal(Base64
                                                                        .getDecoder()
                                                                        .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    /**
     * This variant repeats every period after the initial delay.
     */
    public ScheduledTask2 schedule3(Plugin plugin, long delay, long period, TimeUnit unit) {
        if (task != null) throw new IllegalStateException(siteCall1(siteI & siteJ, siteK));

        task = plugin.getProxy().getScheduler().schedule(plugin, action, delay, period, unit);

        return this;
    }

    @Override
    public void reset() {
        // An unscheduled wrapper has no task to cancel but is still marked below.
        if (task != null) task.cancel();
        // flagL is Integer.reverse(0x80000000), which is 1, so this always sets cancelled to true
        // and isBlocked reports true afterwards.
        cancelled = flagL != 0;
    }

    public ScheduledTask2 runAsync2(Plugin plugin) {
        if (task != null) throw new IllegalStateException(siteCall2(flagA & flagB, siteE));

        // Runs immediately on the scheduler's async pool with the same tracking wrapper.
        task = plugin.getProxy().getScheduler().runAsync(plugin, action);
        return this;
    }

    ScheduledTask2(PendingRequestTracker tracker, Runnable runnable) {
        // Building an Exception only to read its stack trace captures who created this wrapper,
        // for later diagnosis through getOrigin.
        origin = new Exception().getStackTrace()[callerDepth].toString();
        // The lambda captures this, but it only runs once scheduled, after construction has
        // finished.
        this.action = () -> {
            try {
                tracker.track(this);
                runnable.run();
            } finally {
                tracker.untrack(this);
            }
        };
    }

    @Override
    public boolean isBlocked() {
        return cancelled;
    }

    /**
     * Same wrapping as the Runnable constructor, but the consumer gets this wrapper, so it can
     * call reset or provide from inside its own run.
     */
    ScheduledTask2(PendingRequestTracker tracker, Consumer<ClientSession> consumer) {
        origin = new Exception().getStackTrace()[callerDepthB].toString();
        this.action = () -> {
            try {
                tracker.track(this);
                consumer.accept(this);
            } finally {
                tracker.untrack(this);
            }
        };
    }

    /**
     * Fills the encrypted-string table. It derives the key in the same way as a(), and any failure
     * aborts class initialization.
     */
    private static void initStrings() {
        try {
            cipherKey = -2064646270767639174L;

            long key = cipherKey ^ 0xd3796855cae1ba7fL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++)
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int idx = 0; idx < count; idx++)
                switch (idx) {
                    case 0:
                        // Case 0 stores all three slots, matching the array length of 3.
                        encryptedStrings[0] = StringDecoderC
                                .decode("", (byte) 0x4f, 0x41);
                        encryptedStrings[1] = StringCipherF
                                .decode("", (byte) 0x4f, 0x42);
                        encryptedStrings[2] = StringCipherB
                                .decode("", (byte) 0x4f, 0x44);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherB2
                                .decode("", (byte) 0x4f, 0x43);
                        encryptedStrings[1] = ChatTextDecoder
                                .decode("", (byte) 0x4f, 0x46);
                        encryptedStrings[2] = MessageDecoder
                                .decode("", (byte) 0x4f, 0x41);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherB3
                                .decode("", (byte) 0x4f, 0x46);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCipher
                                .decode("", (byte) 0x4f, 0x41);
                        break;
                    default:
                        break;
                }
        } catch (Throwable thrown) {
            // rethrow passes the Throwable on unchanged, including checked ones, which the static
            // initializer could not otherwise throw.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the compiler accepts throwing any
     * Throwable. The RuntimeException return type exists only to allow writing throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Cell 0 holds this site. The call site is built once, and a LinkageError during building is
     * stored so that every later call rethrows that same error instead of retrying.
     */
    private static String siteCall0(int a0, long a1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.makeSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which decryptType
            // supplies and makeSite checks.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method, which all three sites share. Reflective
     * failures are converted into LinkageErrors so they can be stored and rethrown like other link
     * errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1,
                        MethodHandles
                                .lookup()
                                .findStatic(ScheduledTask2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveError));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{ int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Identical to siteCall0, but it uses cell 2.
     */
    private static String siteCall1(int a0, long a1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.makeSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Identical to siteCall0, but it uses cell 3.
     */
    private static String siteCall2(int a0, long a1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.makeSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Each slot holds either a value or a LinkageError. Cells 0, 2 and 3 hold the call sites, and
     * cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, and the read-back returns whichever entry won.
         * Racing threads therefore all use the first stored result, and the losing entries are
         * discarded.
         */
        static CallSiteCache keep(int row, Object value, LinkageError error) {
            cells.compareAndSet(row, null, new CallSiteCache(value, error));
            return cells.get(row);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are the lookup, name and type passed to the bootstrap method. The result must be a
         * CallSite whose target type equals args[2]. Errors propagate as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object makeSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only bootstrap handles with at least two parameters and Lookup first. It passes
         * the result through identity on args[2], cast to a class, so a value of the wrong type
         * fails there.
         */
        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
         * IncompatibleClassChangeError by default, or IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError when it matches. The original exception or its cause is kept as the
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(t.getMessage());
                if (t instanceof IllegalAccessException) {
                    error = new IllegalAccessError(t.getMessage());
                }

                if (t instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(t.getMessage());
                }

                if (t instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(t.getMessage());
                }

                error.initCause(t.getCause() == null ? t : t.getCause());
                return error;
            }
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used to pass invocation failures
         * through without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
