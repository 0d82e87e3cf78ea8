/*
 * Routes every scheduling request from the PlatformOptions contract to one of two task
 * implementations, AsyncTaskScheduler or ScheduledTask2, bound to the given BukkitLoader. Which
 * one is used is fixed once per instance by checking whether Bukkit declares a no-argument method
 * whose name comes from an encrypted string table. That table is filled during static
 * initialization and decrypted lazily with DES. The decryption is reached through a method-handle
 * call site that is built on first use and cached in LinkageCell. The static block must finish
 * before any instance exists, because the field initializer of useAsyncScheduler already depends
 * on the table.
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

public class AntiBotScheduler implements PlatformOptions {

    /**
     * Cache of plain strings indexed like encryptedStrings; a slot stays null until a() decrypts
     * it for the first time.
     */
    private static String[] decryptedStrings;
    private static int modeFlags;
    private static long encryptedKey;
    private static long keyMask;
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static int paramCount;
    private static int altFlags;
    private static int encryptedCount;
    /**
     * Integer.reverse(0) is 0, so the lookup in useAsyncScheduler decrypts slot 0, the only slot
     * the arrays have.
     */
    private static int siteIndex = Integer.reverse(0);

    static {
        // Passed as the key argument to linkDecrypt; a() mixes it further before building the DES
        // key.
        keyMask = Long.reverse(-2228773071982331077L);
        // Shifting zero gives 0 whatever the shift distance, so paramCount is 0 and the Bukkit
        // lookup asks for a method with no parameters.
        paramCount = 0 >>> 34 | 0 << ~34 + 1;
        altFlags = Integer.reverse(Integer.MIN_VALUE);
        modeFlags = 0 >>> 107 | 0 << ~107 + 1;
        // Java masks an int shift distance to its low five bits, so 216 acts as 24 and 16777216
        // >>> 24 gives 1, while ~216 + 1 is -216, which acts as 8 and pushes 2^24 out of the int
        // to 0; the result is 1 | 0 = 1.
        decryptedCount = 16777216 >>> 216 | 16777216 << ~216 + 1;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last so that both arrays already exist when slot 0 is written.
        initEncryptedStrings();
    }

    /**
     * A found method gives altFlags & 1, which is 1 and therefore true; a null result gives
     * modeFlags & 1, which is 0 and therefore false.
     */
    private final boolean useAsyncScheduler = ReflectionHelper.findMethodOrNull(
            Bukkit.class,
            linkDecrypt(siteIndex, keyMask),
            new Class[paramCount]
    ) != null ? (altFlags & 1) != 0 : (modeFlags & 1) != 0;
    private final BukkitLoader loader;

    public AntiBotScheduler(BukkitLoader loader) {
        this.loader = loader;
    }

    /**
     * Each overload builds a fresh task object and starts it on the loader at once, returning the
     * handle that start produced.
     */
    @Override
    public ActionHandler schedule(boolean async, Consumer<ActionHandler> consumer) {
        return useAsyncScheduler
                ? new AsyncTaskScheduler(async, consumer).start(loader)
                : new ScheduledTask2(async, consumer).start(loader);
    }

    @Override
    public ActionHandler schedule(boolean async, Runnable runnable) {
        return useAsyncScheduler
                ? new AsyncTaskScheduler(async, runnable).start(loader)
                : new ScheduledTask2(async, runnable).start(loader);
    }

    /**
     * The single-time overloads call startDelayed, while the start/repeat overloads call
     * startRepeating with the initial delay and the period in the same unit.
     */
    @Override
    public ActionHandler schedule(boolean async, Consumer<ActionHandler> consumer, long time, TimeUnit unit) {
        return useAsyncScheduler
                ? new AsyncTaskScheduler(async, consumer).startDelayed(loader, time, unit)
                : new ScheduledTask2(async, consumer).startDelayed(loader, time, unit);
    }

    @Override
    public ActionHandler schedule(boolean async, Consumer<ActionHandler> consumer, long start, long repeat, TimeUnit unit) {
        return useAsyncScheduler
                ? new AsyncTaskScheduler(async, consumer).startRepeating(loader, start, repeat, unit)
                : new ScheduledTask2(async, consumer).startRepeating(loader, start, repeat, unit);
    }

    @Override
    public ActionHandler schedule(boolean async, Runnable runnable, long time, TimeUnit unit) {
        return useAsyncScheduler
                ? new AsyncTaskScheduler(async, runnable).startDelayed(loader, time, unit)
                : new ScheduledTask2(async, runnable).startDelayed(loader, time, unit);
    }

    @Override
    public ActionHandler schedule(boolean async, Runnable runnable, long start, long repeat, TimeUnit unit) {
        return useAsyncScheduler
                ? new AsyncTaskScheduler(async, runnable).startRepeating(loader, start, repeat, unit)
                : new ScheduledTask2(async, runnable).startRepeating(loader, start, repeat, unit);
    }

    /**
     * Cancels through the static cancelAll of the implementation this instance picked, so tasks
     * from the other implementation are left alone.
     */
    @Override
    public void cancel2() {
        if (useAsyncScheduler) {
            AsyncTaskScheduler.cancelAll(loader);
        } else {
            ScheduledTask2.cancelAll(loader);
        }
    }

    /**
     * Holds either a linked object or the LinkageError raised while linking it, so a failed link
     * is reported again on each use instead of being retried.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 holds the call site for linkDecrypt and slot 1 holds the bootstrap handle from
         * linkHandle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        /**
         * compareAndSet only installs into an empty slot, so when two threads race, both receive
         * whichever cell was stored first.
         */
        static LinkageCell keep(int index, Object object, LinkageError linkageError) {
            cells.compareAndSet(index, null, new LinkageCell(object, linkageError));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, which keeps a broken link failing the same way.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * The args are expected in the order lookup, name, type; args[2] is compared with the
         * target type of the returned call site, so a bootstrap that returns a mismatched site
         * fails here rather than at invokeExact.
         */
        static Object site(MethodHandle bsm, Object... args) {
            Object o;
            try {
                o = bsm.invokeWithArguments(args);
                if (!(o instanceof CallSite))
                    throw new ClassCastException();
                CallSite callSite = (CallSite) o;
                if (!callSite.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return o;
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters, then casts its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            Object result;
            try {
                if (bsm.type().parameterCount() < 2)
                    throw new BootstrapMethodError();
                if (bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                result = MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // Links the new error to the root cause when one exists, and otherwise to the
            // reflective exception itself.
            linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Throws any Throwable without declaring it; the RuntimeException return type only lets
         * callers write throw in front of the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Looked up by name through the call site built in bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, so the same index and key always produce
        // the same DES key.
        long k = key ^ 3L ^ 0xf277acdcb55f63f5L;
        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 63, 67));
            }
            // Splits k into big-endian bytes: k << (i*8) >>> 56 isolates byte i counted from the
            // top, so k = 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) keyData[i] = (byte) (k << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded before decryption, and the plaintext bytes are read back
            // as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            encryptedKey = -2531425511470299004L;
            long k = encryptedKey ^ 0xf277acdcb55f63f5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (k << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key is derived from encryptedKey the same way
            // a() derives its key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With max at 1 the loop runs only i = 0, so slot 0 receives the value from
            // EntryStrings.
            int max = 1;
            for (int i = 0; i < max; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EntryStrings.decode("", (byte) 82, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = SharedStrings.decodeEntry("", (byte) 82, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareEntryStrings.decode("", (byte) 82, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackEntryStrings.decode("", (byte) 82, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure propagates unchecked out of the static initializer, which leaves the
            // class unusable.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Fetches slot 0's call site, building it on first use, then calls its target with index and
     * key.
     */
    private static String linkDecrypt(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", linkDecryptType()), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which matches linkDecryptType
            // and the String cast.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    // Bootstrap for linkDecrypt, reached through the handle from linkHandle.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps a static method of this class in a MutableCallSite, adapting its handle with
        // asType to the type the caller requested; any lookup failure is rethrown with the name
        // and type in the message.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotScheduler.class,
                    new String(new byte[] {0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 89, 65),
                            AntiBotScheduler.class.getClassLoader())
            ).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(SharedStrings.decodeMessage("", (byte) 89, 69) + name + MessageStrings.decode("", (byte) 89, 68) + type.toString(), exception);
        }
    }

    /**
     * Resolves the bootstrap handle with linkHandleType once and caches it in slot 1.
     */
    private static MethodHandle linkHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(
                        AntiBotScheduler.class,
                        "",
                        linkHandleType()
                ), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are converted into LinkageErrors so that get() can rethrow
                // them as unchecked errors.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (int, long)String signature used both to build the call site and to invoke it.
     */
    private static MethodType linkDecryptType() {
        Class<?>[] ptypes = new Class<?>[]{
                int.class,
                long.class,
        };
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * The (Lookup, String, MethodType)Object signature that LinkageCell.site passes its arguments
     * in.
     */
    private static MethodType linkHandleType() {
        Class<?>[] ptypes = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Works the same way as LinkageCell.pass and is used to rethrow failures from
     * initEncryptedStrings.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
