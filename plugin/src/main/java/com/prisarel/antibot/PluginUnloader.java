/*
 * Takes a plugin out of a running BungeeCord proxy. It disables the plugin and detaches its
 * listeners, commands, scheduled tasks, executor and threads. It then strips the plugin from the
 * plugin manager's internal maps through reflection and closes its class loader last. The log
 * prefixes and reflected field names come from the decryptSite methods, each of which links a call
 * site once, keeps it in a shared CallSiteCache cell and invokes it with an index and key. The
 * disable step, each thread, the command map, the manager maps and the loader close are each
 * wrapped so that a failure is logged with the plugin's name and the later steps still run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Only static members are used, so the string tables and linked call sites are shared by every
 * unloadPlugin call.
 */
public class PluginUnloader {

    // Key passed to the string call sites
    private static final long SITE_KEY = Long.reverse(7441049090854179924L);

    // Decrypted strings, filled lazily from the encrypted table
    private static String[] decrypted;
    /**
     * Ciphertext slots indexed like decrypted; both hold nine entries, so valid indexes run from 0
     * to 8.
     */
    private static String[] encrypted;

    /**
     * The plugin is disabled while its registrations are still in place. Everything that could
     * keep running plugin code is stopped next, and the class loader is closed only at the very
     * end.
     */
    public static void unloadPlugin(Plugin plugin) {
        ProxyServer proxy = ProxyServer.getInstance();
        PluginManager pm = proxy.getPluginManager();
        // Captured up front because ownership of threads and commands below is decided by
        // comparing a class's loader to this one by identity.
        ClassLoader cl = plugin.getClass().getClassLoader();
        try {
            // onDisable and the handler closing share one try, so if onDisable throws, the
            // logger's handlers are left open.
            plugin.onDisable();

            for (Handler handler : plugin.getLogger().getHandlers()) {
                handler.close();
            }
        } catch (Throwable t) {
            // The throwable is logged, not rethrown, so unloading carries on.
            Logger2.log(decryptSite0(0, SITE_KEY) + plugin.getDescription().getName(), t);
        }
        // These four calls sit outside any try, so an exception from one of them reaches the
        // caller and skips every later step.
        pm.unregisterListeners(plugin);
        pm.unregisterCommands(plugin);
        proxy.getScheduler().cancel(plugin);
        // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
        // finish.
        plugin.getExecutorService().shutdownNow();
        // A thread is matched when its own class, a Thread subclass, was defined by the plugin's
        // loader. A plain Thread running a plugin Runnable has a class from the platform loader
        // and is not matched.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getClassLoader() == cl) {
                try {
                    thread.interrupt();
                    // Waits at most 2000 ms per thread, so three matching threads that ignore
                    // interrupts can stall the loop for about six seconds.
                    thread.join(2000);
                    // A thread still alive after the wait gets one more interrupt but is not
                    // waited on again.
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable t) {
                    Logger2.log(decryptSite1(1, SITE_KEY) + plugin.getDescription().getName(), t);
                }
            }
        }
        try {
            // The field value is cast to a map of command name to Command. A value that is not a
            // Map raises a ClassCastException, which the catch below logs.
            Field commandMap = PluginManager.class.getDeclaredField(decryptSite2(2, SITE_KEY));
            commandMap.setAccessible(true);
            // Entries are removed through the iterator, since removing through the map during
            // iteration would raise ConcurrentModificationException.
            Iterator<Map.Entry<String, Command>> entryIterator = ((Map<String, Command>)commandMap.get(pm)).entrySet().iterator();
            while(entryIterator.hasNext()) {
                // Matching goes by the command object's class loader, so every name mapped to a
                // plugin command is dropped, including names unregisterCommands may have left.
                if (entryIterator.next().getValue().getClass().getClassLoader() == cl) {
                    entryIterator.remove();
                }
            }
        } catch (Throwable t) {
            Logger2.log(decryptSite3(3, SITE_KEY) + plugin.getDescription().getName(), t);
        }
        // The map and both multimaps share one catch, so a failure on the first field skips the
        // two multimap updates.
        try {
            // values().remove finds the plugin by value and drops the first entry holding it,
            // whatever its key.
            Field plugins = PluginManager.class.getDeclaredField(decryptSite4(4, SITE_KEY));
            plugins.setAccessible(true);
            ((Map<?, ?>) plugins.get(pm)).values().remove(plugin);
            // Both multimaps are keyed by the plugin; removeAll drops every value under that key
            // and does nothing when the key is absent.
            Field firstPluginMultimap = PluginManager.class.getDeclaredField(decryptSite5(5, SITE_KEY));
            firstPluginMultimap.setAccessible(true);
            ((Multimap<?, ?>)firstPluginMultimap.get(pm)).removeAll(plugin);
            Field secondPluginMultimap = PluginManager.class.getDeclaredField(decryptSite6(6, SITE_KEY));
            secondPluginMultimap.setAccessible(true);
            ((Multimap<?, ?>)secondPluginMultimap.get(pm)).removeAll(plugin);
        } catch (Throwable t) {
            // This call computes its key inline by xoring two bit-reversed constants instead of
            // passing SITE_KEY.
            Logger2.log(decryptSite7(7, Long.reverse(1388211191668233300L) ^ Long.reverse(8358680908399640576L))
                    + plugin.getDescription().getName(), t);
        }
        // Only a URLClassLoader can be closed here. After close, no further classes or resources
        // can be loaded through it.
        if (cl instanceof URLClassLoader) {
            try {
                ((URLClassLoader)cl).close();
            } catch (Throwable t) {
                Logger2.log(decryptSite8(8, SITE_KEY) + plugin.getDescription().getName(), t);
            }
        }
    }

    static {
        // Nine slots each, matching the indexes 0 to 8 that the decryptSite callers pass.
        decrypted = new String[9];
        encrypted = new String[9];
        try {
            // pass rethrows the checked security exception unchanged. Because it escapes a static
            // initializer, the JVM wraps it in ExceptionInInitializerError and the class cannot be
            // used afterwards.
            loadStrings();
        } catch (GeneralSecurityException ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static void loadStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        long seed = 3038479572587233992L;
        // The seed xored with the mask gives the long whose eight bytes become the key below.
        long l = seed ^ 0x5b9ff41bd4c6dc83L;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (l >>> 56);
        // Shifting left by 8i moves byte i to the top, and the unsigned shift by 56 brings it to
        // the bottom. For example, 0x0102030405060708L gives the bytes 01 to 08 in big-endian
        // order.
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (l << (i * 8) >>> 56);
        }

        // DESKeySpec reads its key from the first eight bytes of the array.
        DESKeySpec spec = new DESKeySpec(keyBytes);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(2, skf.generateSecret(spec), iv);

        int count = 1;
        // With count fixed at 1, the body runs only with i equal to 0, so the first case alone
        // sets the table contents.
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    // Slot k is the entry reached by the call site that passes index k; for
                    // example, decryptSite2 passes 2 for the command map's field name.
                    encrypted[0] = DecoderAlpha.decodeD("", (byte) 105, 68);
                    encrypted[1] = DecoderAlpha.decodeB("", (byte) 105, 66);
                    encrypted[2] = DecoderGamma.decodeA("", (byte) 105, 65);
                    encrypted[3] = DecoderDelta.decodeE("", (byte) 105, 69);
                    encrypted[4] = DecoderEpsilon.decodeE("", (byte) 105, 69);
                    encrypted[5] = DecoderZeta.decodeD("", (byte) 105, 68);
                    encrypted[6] = DecoderEta.decodeD("", (byte) 105, 68);
                    encrypted[7] = DecoderTheta.decodeB("", (byte) 105, 66);
                    encrypted[8] = DecoderIota.decodeD("", (byte) 105, 68);
                    break;
                case 1:
                    encrypted[0] = DecoderThetaA.decodeD("", (byte) 105, 68);
                    encrypted[1] = DecoderKappa.decodeD("", (byte) 105, 68);
                    encrypted[2] = DecoderIota.decodeE("", (byte) 105, 69);
                    encrypted[3] = DecoderGamma.decodeF("", (byte) 105, 70);
                    encrypted[4] = DecoderAlpha.decodeA("", (byte) 105, 65);
                    encrypted[5] = DecoderTheta.decodeA("", (byte) 105, 65);
                    encrypted[6] = DecoderNu.decodeD("", (byte) 105, 68);
                    encrypted[7] = DecoderXi.decodeB("", (byte) 105, 66);
                    encrypted[8] = DecoderThetaA.decodeB("", (byte) 105, 66);
                    break;
                case 2:
                    encrypted[0] = DecoderKappaB.decodeD("", (byte) 105, 68);
                    break;
                case 4:
                    encrypted[0] = DecoderThetaA.decodeD("", (byte) 105, 68);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts the encrypted string at the given index once and caches the result
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is xored with two constants before use, so the key bytes come from this
        // derived value, not from the key as passed; the order of the two xors does not matter.
        key ^= 0x2eL;
        key ^= 0x5b9ff41bd4c6dc83L;
        // Only an empty slot is decrypted; once a slot is set, later calls return the cached
        // string without touching the cipher.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or factory becomes an unchecked RuntimeException,
                // so callers need not handle provider exceptions.
                throw new RuntimeException(DescriptorDecoder.decodeF("", (byte) 28, 70));
            }

            long l = key;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            // Same big-endian byte split as in loadStrings.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << (i * 8) >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, used here with an eight-byte IV of zeros.
            cipher.init(2, skf.generateSecret(spec), iv);
            // The table entry is Base64 text and is decoded to raw bytes first. If doFinal throws,
            // the slot stays null and the next call tries again.
            byte[] plaintextBytes = cipher.doFinal(Base64.getDecoder().decode(encrypted[index]));
            decrypted[index] = new String(plaintextBytes, StandardCharsets.UTF_8);
        }

        return decrypted[index];
    }

    /**
     * The first call runs the bootstrap handle with this class's lookup, a name and the type from
     * decryptType, then stores either the call site or the LinkageError in cell 0. Later calls
     * reuse what was stored.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exact static types: int and long arguments and a String result
            // through the cast, matching the type that site already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, leaves through pass without wrapping.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all nine sites share. A failed lookup is stored as a
     * LinkageError, so every site link after that rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape of Lookup, name and MethodType returning Object, which findStatic must
     * match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every call-site target must have this signature of int and long returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and call as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 3.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 4.
     */
    private static String decryptSite3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 5.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 6.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 7.
     */
    private static String decryptSite6(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 8.
     */
    private static String decryptSite7(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 9.
     */
    private static String decryptSite8(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds a linked call site or method handle, or the linkage error raised while linking it
    private static final class CallSiteCache {
        /**
         * Ten cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 hold the sites for
         * decryptSite0 to decryptSite8.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into a null cell. If two threads link at once, the first store
         * wins and both return that same holder.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every get, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals arguments[2], the same checks the JVM applies when linking an invokedynamic call.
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
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
         * result through identity on the class in arguments[2], which converts the value to that
         * type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError.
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
            // The cause keeps the underlying exception, or the reflective exception itself when it
            // has none, so the original message and stack stay visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to the erased type T is never checked at runtime, so even a checked
            // exception is thrown without being declared. The RuntimeException return type only
            // lets callers write throw pass(x).
            throw (T) thrown;
        }
    }

}
