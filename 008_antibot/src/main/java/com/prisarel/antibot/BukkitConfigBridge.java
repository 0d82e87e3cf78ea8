/*
 * Links the plugin to the Bukkit server: it hands tasks to the dispatcher's data access object,
 * kicks players and completes their futures, and reads two boolean settings from a YAML
 * configuration that it reaches by reflection. Text it needs is produced at run time, either by
 * decrypting Base64 entries with a DESKeySpec key, cached per index, or through three lazily
 * linked call sites that share one cached bootstrap handle. CallSiteLinkage records the first
 * linking result or error per cell, so later calls reuse that same outcome. Shared state is read
 * from static fields of AsyncSender.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BukkitConfigBridge {

    /**
     * Passes r to the dispatcher's data access object along with a boolean that is true when
     * AsyncSender's runFlag is nonzero; the dispatcher must be set first or this throws a
     * NullPointerException.
     */
    public static void runWhenEnabled(Runnable r) {
        AsyncSender.dispatcher.getDataAccessImpl().execute(AsyncSender.runFlag != 0, r);
    }

    private static int countN;
    /**
     * Stores the dispatcher in AsyncSender, where runWhenEnabled and consumeWhenEnabled read it.
     */
    public static void setDispatcher(AntiBotBootstrap dispatcher) {
        AsyncSender.dispatcher = dispatcher;
    }

    /**
     * Same as runWhenEnabled but for a Worker consumer, gated by consumeFlag instead of runFlag.
     */
    public static void consumeWhenEnabled(Consumer<Worker> c) {
        AsyncSender.dispatcher.getDataAccessImpl().executeWithWorker(AsyncSender.consumeFlag != 0, c);
    }

    private static String[] labels;
    private static String[] encodedStrings;


    /**
     * Bootstrap for a call site: looks up a static method of AsyncSender, with its descriptor
     * resolved through AsyncSender's class loader, and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(AsyncSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN.decode("", (byte) 5, 70), AsyncSender.class.getClassLoader()));
            // asType adapts the found handle to the type the call site asked for, and throws if
            // the two cannot be converted.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception as the cause.
            throw new RuntimeException(StringDecoderF2.decode("", (byte) 5, 68) + name + DecoderZeta.decode("", (byte) 5, 65) + type.toString(), e);
        }
    }

    /**
     * The player is kicked before the future completes, so code waiting on the future runs after
     * the kick was issued.
     */
    private static void kickAndComplete(Player player, String message, CompletableFuture future) {
        player.kickPlayer(message);
        future.complete(null);
    }


    /**
     * Returns the string at index, decrypting it on first use and caching it in decryptedCache so
     * later calls skip the cipher; argHash is mixed with two constants to form the 64-bit key.
     */
    private static String decryptString(int index, long argHash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = argHash ^ 0x16L ^ 0x3be5c8ebd490dea4L;

        if (AsyncSender.decryptedCache[index] == null) {

            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or the key factory ends the call; nothing is cached
                // for this index.
                throw new RuntimeException(StringDecoderB.decode("", (byte) 121, 65));
            }

            // Split the mixed long into an 8-byte key, most significant byte first.
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (key >>> 56);

            // Shifting left by i bytes and then right by 56 isolates byte i, so a key of
            // 0x0102030405060708 gives the bytes 01 through 08 in order.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }

            // The IV is eight zero bytes, so decryption depends only on the derived key and the
            // stored text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The entry is Base64-decoded before decryption, and the plaintext is read as UTF-8.
            AsyncSender.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AsyncSender.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return AsyncSender.decryptedCache[index];
    }

    private static Field field;
    private static Method configMethod;
    private static Method serverMethod;
    private static Method fallbackMethod;
    private static int lengthA;
    private static int emptyArgCount;
    private static int indexA;
    private static int stateA;
    private static long timestampA;
    private static int stateB;
    private static int stateC;
    private static int stateD;
    private static int stateE;
    private static long timestampB;
    private static long keyMaskA;
    private static int keyIndexB;
    private static long keyMaskB;
    private static int errorMaskB;
    private static int adjustedTotal;
    private static int argCount;
    private static int flagBitsA;
    private static int flagBitsB;
    private static int fallbackFlag;
    private static int enabledFlag;

    /**
     * Falls back to enabledFlag when either reflective method is missing. Otherwise it fetches an
     * object from the Bukkit server, gets its YamlConfiguration and reads two boolean keys. If
     * both are false it returns bit 0 of flagBitsA, and if either is true it returns bit 0 of
     * flagBitsB.
     */
    public static boolean isConfigEnabled() {
        if (AsyncSender.serverMethod == null || AsyncSender.configMethod == null) {
            return AsyncSender.enabledFlag != 0;
        }

        try {
            Object server = AsyncSender.serverMethod.invoke(Bukkit.getServer(), new Object[AsyncSender.emptyArgCount]);

            YamlConfiguration config = (YamlConfiguration) AsyncSender.configMethod.invoke(server, new Object[AsyncSender.argCount]);

            return (!config.getBoolean(decryptSiteA(AsyncSender.keyIndexA, AsyncSender.keyMaskA)) && !config.getBoolean(decryptSiteB(AsyncSender.keyIndexB, AsyncSender.keyMaskB)))
                    ? (AsyncSender.flagBitsA & 0x1) != 0
                    : (AsyncSender.flagBitsB & 0x1) != 0;

        }
        catch (ReflectiveOperationException e) {
            // Method.invoke wraps what the target throws, so the cause is checked. An
            // UnsupportedOperationException yields fallbackFlag, and any other failure is rethrown
            // with a message built by decryptSiteC.
            if (e.getCause() instanceof UnsupportedOperationException) {
                return AsyncSender.fallbackFlag != 0;
            }
            throw new RuntimeException(decryptSiteC(AsyncSender.errorMaskA & AsyncSender.errorMaskB, AsyncSender.errorSeed), e);
        }

    }


    /**
     * Caches one linking outcome per cell. Cells 0, 2 and 3 hold call sites for the three
     * decryptSite methods, and cell 1 holds their shared bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first stored outcome
         * wins and every caller gets that one back.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every use, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type and requires the result to be a CallSite
         * whose target type equals the requested type, invocation[2]. Errors pass through
         * unchanged and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... invocation) {
            try {
                Object result = bootstrap.invokeWithArguments(invocation);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(invocation[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of type invocation[2], which fails when the value
         * is not of that type.
         */
        static Object constant(MethodHandle bootstrap, Object... invocation) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) invocation[2]).invoke(bootstrap.invokeWithArguments(invocation));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is,
         * and otherwise the error type follows the exception type, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without declaring it: T is inferred as RuntimeException at the
         * call sites, and the cast is unchecked at run time, so checked exceptions escape
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    private static AntiBotBootstrap dispatcher;
    private static long timestampC;
    private static long timestampD;
    private static int errorFlag;
    private static long saltA;
    private static long saltB;
    private static long saltC;
    private static long saltD;
    private static int stateF;
    private static int stateG;
    private static int stateH;
    private static int stateI;
    private static int stateJ;
    private static int maskA;
    private static int runFlag;
    private static int consumeFlag;


    private static long keyMaskC;
    private static long keyMaskD;
    private static long keyMaskE;
    private static long keyMaskF;
    private static long keyMaskG;
    private static long keyMaskH;


    /**
     * Links cell 0 on first use, then invokes its target with exactly (int, long) returning
     * String, the type that site checked.
     */
    private static String decryptSiteA(int val, long x) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(val, x);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Finds the shared bootstrap method in AsyncSender once. A ReflectiveOperationException is
     * stored as a LinkageError, so later calls rethrow it instead of looking up again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AsyncSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same as decryptSiteA, but with its own call site in cell 2.
     */
    private static String decryptSiteB(int val, long x) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(val, x);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as decryptSiteA, using cell 3; isConfigEnabled uses it to build its error message.
     */
    private static String decryptSiteC(int val, long x) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(val, x);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
