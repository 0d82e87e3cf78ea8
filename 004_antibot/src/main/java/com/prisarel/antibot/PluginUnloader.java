/*
 * Unloads a BungeeCord plugin from the running proxy. The plugin gets its onDisable call and its
 * logger handlers are closed. Its listeners, commands, scheduled tasks, executor and threads are
 * then removed or stopped, and it is stripped from PluginManager's private maps through reflection
 * before its class loader is closed. Reflective field names and log texts come from helper methods
 * that each link one MutableCallSite, cached in CallSiteCache, to the static decoder a. That
 * decoder turns an entry of the encoded table into text once and keeps it in decoded, which the
 * static initializer sizes and fills before any helper can run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * All state is static. Every site index below must stay paired with the slot that
 * loadEncodedStrings fills, because the helpers only pass an index and a key.
 */
public class PluginUnloader {

    private static long commandMapMask;
    private static long firstMultimapKey;
    private static long disableErrorKey;
    private static int pluginMapIndex;
    private static long pluginMapKey;
    private static int secondMultimapAccessible;
    private static int secondMultimapIndex;
    private static int firstMultimapIndex;
    private static long closeErrorKey;
    private static String[] encoded;
    private static int threadErrorIndex;
    private static long threadErrorKey;
    private static int registryErrorIndex;
    private static int registryErrorIndexMask;
    /**
     * Rotating 0 by any distance gives 0, so the handler loop in unload starts at the first
     * handler.
     */
    private static int handlerStart = 0 >>> 100 | 0 << ~100 + 1;
    private static int commandMapIndex;
    private static int firstMultimapIndexMask;
    private static long commandErrorMask;
    private static int commandMapAccessible;
    private static int closeErrorIndexMask;
    private static long commandMapKey;
    private static long commandErrorKey;
    private static long joinTimeout;
    private static long disableErrorMask;
    /**
     * Set inside loadEncodedStrings and XORed with a fixed constant to form that method's key.
     */
    private static long seed;
    private static long registryErrorKey;
    private static int pluginMapAccessible;
    /**
     * Sizes of the two string tables, fixed once in the static initializer.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static long pluginMapMask;
    private static int closeErrorIndex;
    private static long secondMultimapKey;
    private static int commandErrorIndex;
    private static int disableErrorIndex = 0 >>> 235 | 0 << ~235 + 1;
    private static String[] decoded;
    private static int firstMultimapAccessible;
    private static int threadErrorIndexMask;

    static {
        // Initialize constants
        disableErrorKey = Long.reverse(592436123988675497L);
        // Some callers pass key ^ mask and others pass key alone, so each key only has meaning
        // together with the exact expression used at its call site.
        disableErrorMask = Long.reverse(6052837899185946624L);
        joinTimeout = Long.reverse(855683929200394240L);
        threadErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 leaves all 32 bits set, and & ~0 changes nothing, so threadErrorIndex &
        // threadErrorIndexMask equals threadErrorIndex.
        threadErrorIndexMask = (-1 >>> 19 | -1 << -19) & ~0;
        threadErrorKey = Long.reverse(6645274023174622121L);
        // The pattern x >>> n | x << -n rotates right by n mod 32. Here 8 rotated right by 2 gives
        // 2, since 8 << 30 overflows to 0, so commandMapIndex is 2.
        commandMapIndex = 8 >>> 2 | 8 << -2;
        commandMapKey = Long.reverse(592436123988675497L);
        commandMapMask = Long.reverse(6052837899185946624L);
        // 8192 is 2^13 and 141 mod 32 is 13, so the rotation gives 1 and setAccessible later
        // receives true. The same holds for the other three accessible flags: 2^17 by 209 and 2^19
        // by 211 also give 1, and Integer.reverse(MIN_VALUE) gives 1.
        commandMapAccessible = 8192 >>> 141 | 8192 << -141;
        // Reversing the bits of 0xC0000000 gives 3. The indices come out as disable 0, thread 1,
        // commandMap 2, commandError 3, pluginMap 4, first multimap 5, second multimap 6, registry
        // 7 and close 8, one per slot.
        commandErrorIndex = Integer.reverse(-1073741824);
        commandErrorKey = Long.reverse(592436123988675497L);
        commandErrorMask = Long.reverse(6052837899185946624L);
        pluginMapIndex = (4096 >>> 106 | 4096 << ~106 + 1) & ~0;
        pluginMapKey = Long.reverse(592436123988675497L);
        pluginMapMask = Long.reverse(6052837899185946624L);
        pluginMapAccessible = Integer.reverse(Integer.MIN_VALUE);
        firstMultimapIndex = Integer.reverse(-1610612736);
        firstMultimapIndexMask = -1 >>> 203 | -1 << -203;
        firstMultimapKey = Long.reverse(6645274023174622121L);
        firstMultimapAccessible = 131072 >>> 209 | 131072 << -209;
        secondMultimapIndex = 3072 >>> 137 | 3072 << ~137 + 1;
        secondMultimapKey = Long.reverse(6645274023174622121L);
        secondMultimapAccessible = (524288 >>> 211 | 524288 << -211) & ~0;
        registryErrorIndex = Integer.reverse(-536870912);
        registryErrorIndexMask = Integer.reverse(-1);
        registryErrorKey = Long.reverse(6645274023174622121L);
        closeErrorIndex = Integer.reverse(268435456);
        closeErrorIndexMask = -1 >>> 66 | -1 << -66;
        closeErrorKey = Long.reverse(6645274023174622121L);
        // Reversing 0x90000000 gives 9. 1152 is 9 * 2^7, rotated right by 135 mod 32 = 7, which
        // also gives 9, so both tables have slots 0 to 8.
        decodedCount = Integer.reverse(-1879048192);
        encodedCount = (1152 >>> 135 | 1152 << -135) & ~0;
        // Allocate string tables
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        // Must run after both arrays exist, since it writes into encoded directly.
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            seed = -7651001929614287856L;
            // Build cipher with key from long
            long _k = seed ^ 0x26ab801797a57ed0L;
            Cipher dc = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bk = new byte[8];
            // Splits the long into 8 bytes, most significant first. For example,
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}, the 8-byte form DESKeySpec reads.
            bk[0] = (byte) (_k >>> 56);
            for (int i = 1; i < 8; i ++) bk[i] = (byte) ((_k << (i * 8)) >>> 56);
            dc.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(bk)), new IvParameterSpec(new byte[8]));
            for (int ii = 0, l = 1; ii < l; ii ++) {
                switch (ii) {
                    case 0:
                        // Writes slots 0 to 8 of encoded with texts returned by helper classes. a
                        // later indexes exactly these slots.
                        encoded[0]=DescriptorText.decryptD("",(byte)55,68);encoded[1]=EncodedStrings06.decryptD("",(byte)55,68);encoded[2]=BootstrapTextsA.decryptF("",(byte)55,70);encoded[3]=DescriptorTexts.decryptE("",(byte)55,69);encoded[4]=StringDecoderC.decryptD("",(byte)55,68);encoded[5]=DescriptorText.decryptF("",(byte)55,70);encoded[6]=BootstrapTextsC.decryptB("",(byte)55,66);encoded[7]=StringDecoderC.decryptE("",(byte)55,69);encoded[8]=BitDecoder.decryptA("",(byte)55,65);break;
                    case 1:
                        encoded[0]=EncodedStrings06.decryptB("",(byte)55,66);encoded[1]=EncodedStrings09.decryptF("",(byte)55,70);encoded[2]=ConfigStringD.decryptA("",(byte)55,65);encoded[3]=ErrorTextsA.decryptF("",(byte)55,70);encoded[4]=DescriptorTexts.decryptB("",(byte)55,66);encoded[5]=BootstrapTextsC.decryptD("",(byte)55,68);encoded[6]=GuiTexts.decryptB("",(byte)55,66);encoded[7]=BootstrapTextsB.decryptC("",(byte)55,67);encoded[8]=CaptchaTexts.decryptD("",(byte)55,68);break;
                    case 2: encoded[0]=BootstrapTextsD.decryptC("",(byte)55,67);break;
                    case 4: encoded[0]=ArrayDecoder.decryptC("",(byte)55,67);break;
                }
            }
        } catch (Throwable chainedException) {
            // Any failure, checked or not, escapes unchanged and so makes class initialization
            // fail instead of leaving half-filled tables.
            throw rethrowUnchecked(chainedException);
        }
    }

    /**
     * Needs a non-null plugin and a running ProxyServer instance. Each risky step has its own try
     * so one failure is logged with the plugin's name and the later steps still run. Listener,
     * command, task and executor cleanup sit outside any try, so an exception there ends the
     * method.
     */
    public static void unload(Plugin plugin) {
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        // Captured first because later steps match threads, commands and the loader itself against
        // this exact loader.
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        // call onDisable
        try {
            // onDisable and the handler closing share one try, so if onDisable throws, the
            // handlers stay open and only the error is logged.
            plugin.onDisable();
            // close plugin logger handlers
            Handler[] handlers = plugin.getLogger().getHandlers();
            int length = handlers.length;
            for (int i = handlerStart; i < length; i++) {
                handlers[i].close();
            }
        } catch (Throwable t) {
            ConsoleLogger.log(disableErrorText(disableErrorIndex, disableErrorKey ^ disableErrorMask) + plugin.getDescription()
                    .getName(), t);
        }
        // unregister listeners & commands
        pluginManager.unregisterListeners(plugin);
        // Unregisters through the public API first; the reflective pass below then also drops
        // command objects whose classes came from this plugin's loader.
        pluginManager.unregisterCommands(plugin);
        // cancel tasks
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdown ExecutorService
        plugin.getExecutorService().shutdownNow();
        // stop threads from plugin
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose Thread class itself was defined by the plugin's loader, not
            // threads that merely run plugin code.
            if (thread.getClass().getClassLoader() == classLoader) {
                try {
                    thread.interrupt();
                    // Waits up to joinTimeout milliseconds per thread, so the total wait grows
                    // with the number of matching threads.
                    thread.join(joinTimeout);
                    if (thread.isAlive()) {
                        // one more time..
                        thread.interrupt();
                    }
                } catch (Throwable t) {
                    ConsoleLogger.log(threadErrorText(threadErrorIndex & threadErrorIndexMask, threadErrorKey) + plugin.getDescription()
                            .getName(), t);
                }
            }
        }
        // remove commands loaded by the plugin's class loader
        try {
            // The field name is produced at run time by the helper, so a mismatch with
            // PluginManager's real field shows up as a logged NoSuchFieldException.
            Field f = PluginManager.class.getDeclaredField(commandMapName(commandMapIndex, commandMapKey ^ commandMapMask));
            f.setAccessible(commandMapAccessible != 0);
            // Removing through the iterator is what lets entries go while the map is being walked,
            // without a ConcurrentModificationException.
            for (Iterator<Map.Entry<String, Command>> it = ((Map<String, Command>) f.get(pluginManager)).entrySet().iterator(); it.hasNext();) {
                if (it.next().getValue().getClass().getClassLoader() == classLoader) {
                    it.remove();
                }
            }
        } catch (Throwable t) {
            ConsoleLogger.log(commandErrorText(commandErrorIndex, commandErrorKey ^ commandErrorMask) + plugin.getDescription()
                    .getName(), t);
        }
        // unregister plugin structs
        try {
            Field f = PluginManager.class.getDeclaredField(pluginMapName(pluginMapIndex, pluginMapKey ^ pluginMapMask));
            f.setAccessible(pluginMapAccessible != 0);
            ((Map<String, Plugin>) f.get(pluginManager)).values()
                    .remove(plugin);

            // The index is ANDed with an all-ones mask, so 5 stays 5.
            f = PluginManager.class.getDeclaredField(firstMultimapName(firstMultimapIndex & firstMultimapIndexMask, firstMultimapKey));
            f.setAccessible(firstMultimapAccessible != 0);
            ((Multimap<Plugin, ?>) f.get(pluginManager)).removeAll(plugin);

            f = PluginManager.class.getDeclaredField(secondMultimapName(secondMultimapIndex, secondMultimapKey));
            f.setAccessible(secondMultimapAccessible != 0);
            ((Multimap<Plugin, ?>) f.get(pluginManager)).removeAll(plugin);
        } catch (Throwable t) {
            ConsoleLogger.log(registryErrorText(registryErrorIndex & registryErrorIndexMask, registryErrorKey) + plugin.getDescription()
                    .getName(), t);
        }
        // close the plugin's class loader
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) classLoader).close();
            } catch (Throwable t) {
                ConsoleLogger.log(closeErrorText(closeErrorIndex & closeErrorIndexMask, closeErrorKey) + plugin.getDescription()
                        .getName(), t);
            }
        }
    }

    // Looked up by name from the bootstrap method
    private static String a(int site, long _k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the extra XOR so the same 64-bit key shape as in loadEncodedStrings reaches
        // DESKeySpec.
        _k = _k ^ 0x2aL ^ 0x26ab801797a57ed0L;
        // Return decoded string if exists
        if (decoded[site] != null) {
            return decoded[site];
        }
        Cipher cipher; SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Wraps any failure to obtain the cipher or key factory in an unchecked exception with
            // a fixed message.
            throw new RuntimeException(StringDecoderA.decryptD("", (byte)74, 68));
        }
        // Build cipher with key from long
        byte[] bk = new byte[8];
        bk[0] = (byte) (_k >>> 56);
        for (int i = 1; i < 8; i ++) bk[i] = (byte) ((_k << (i * 8)) >>> 56);
        // Same big-endian byte split as in loadEncodedStrings.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bk)), new IvParameterSpec(new byte[8]));
        // Decode string
        return decoded[site] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[site])), StandardCharsets.UTF_8);
    }

    @SuppressWarnings({"unused"})
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginUnloader.class, new String(new byte[] {(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.decryptD("", (byte)53, 68), PluginUnloader.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderB.decryptB("", (byte)53, 66) + name + ArrayDecoder.decryptB("", (byte)53, 66) + methodType.toString(), ex);
        }
    }

    /**
     * The unchecked cast lets any Throwable leave without a throws clause, and callers write throw
     * in front so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable chainedException) throws T {
        throw (T) chainedException;
    }

    // Each of the following links its call site once and caches it in its own cell
    private static String disableErrorText(int site, long _key) {
        // Cell 0 is reserved for this helper, and cell 1 holds the shared bootstrap handle.
        CallSiteCache $linked = CallSiteCache.cells.get(0);
        if ($linked == null) {
            try {
                // If linking fails with a LinkageError, the error itself is cached, so every later
                // call rethrows it without relinking.
                $linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which site already checked
            // against siteType. Any throwable from the target is rethrown unwrapped.
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Resolves the static bootstrap method of this class once and caches it in cell 1. Reflective
     * failures are converted to the matching LinkageError and cached too.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache $linked = CallSiteCache.cells.get(1);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException $e) {
                $linked = CallSiteCache.keep(1, null, CallSiteCache.failure($e));
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) $linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] $types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, $types);
    }

    private static MethodType siteType() {
        // Every helper's call site must have the type (int,long)String.
        Class<?>[] $types = {int.class, long.class};
        return MethodType.methodType(String.class, $types);
    }

    /**
     * Cell 2. Same linking scheme as disableErrorText.
     */
    private static String threadErrorText(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(2);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 3. Supplies the command map field name.
     */
    private static String commandMapName(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(3);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 4.
     */
    private static String commandErrorText(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(4);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 5. Supplies the plugin map field name.
     */
    private static String pluginMapName(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(5);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 6.
     */
    private static String firstMultimapName(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(6);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 7.
     */
    private static String secondMultimapName(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(7);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 8.
     */
    private static String registryErrorText(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(8);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Cell 9, the last of the ten cells.
     */
    private static String closeErrorText(int site, long _key) {
        CallSiteCache $linked = CallSiteCache.cells.get(9);
        if ($linked == null) {
            try {
                $linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                $linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) $linked.get()).getTarget().invokeExact(site, _key);
        } catch (Throwable $throwable) {
            throw CallSiteCache.<RuntimeException>pass($throwable);
        }
    }

    /**
     * Each cell holds either a linked object or the LinkageError hit while linking, never both
     * from a successful link.
     */
    private final static class CallSiteCache {
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
        final Object instance;
        final LinkageError error;
        CallSiteCache(Object $instance, LinkageError $error) {
            instance = $instance;
            error    = $error;
        }
        /**
         * compareAndSet keeps the first value stored. If two threads link at once, both get back
         * the winning entry, so all callers share one call site per cell.
         */
        static CallSiteCache keep(int cell, Object $value, LinkageError $error) {
            (CallSiteCache.cells).compareAndSet(
                    cell,
                    null,
                    new CallSiteCache($value, $error)
            );
            return (CallSiteCache.cells).get(cell);
        }
        /**
         * Rethrows a cached linking error on every access, so a failed cell keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return instance;
        }
        /**
         * Calls the bootstrap handle with lookup, name and type. A result that is not a CallSite
         * gives ClassCastException, and other non-Error throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... $args) {
            try {
                Object $site = handle.invokeWithArguments($args);
                if ($site instanceof CallSite) {
                    CallSite $callSite = (CallSite) $site;
                    // args[2] is the requested MethodType, so the target must match it exactly for
                    // invokeExact in the helpers to succeed.
                    if (!$callSite.getTarget().type().equals($args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return $callSite;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable $thrown) {
                throw new BootstrapMethodError($thrown);
            }
        }
        /**
         * Accepts only a handle with at least two parameters whose first is Lookup, and passes its
         * result through an identity handle of the class in args[2] to check it against that type.
         */
        static Object constant(MethodHandle handle, Object... $args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) $args[2]).invoke(handle.invokeWithArguments($args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable $thrown) {
                throw new BootstrapMethodError($thrown);
            }
        }
        /**
         * Reuses a LinkageError cause as is. Otherwise it maps the exception to the Error of the
         * same kind, with the later checks taking precedence and IncompatibleClassChangeError as
         * the default.
         */
        static LinkageError failure(ReflectiveOperationException $e) {
            if ($e.getCause() instanceof LinkageError) {
                return (LinkageError) $e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError($e.getMessage());
                if ($e instanceof IllegalAccessException) {
                    error = new IllegalAccessError($e.getMessage());
                }
                if ($e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError($e.getMessage());
                }
                if ($e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError($e.getMessage());
                }
                // Chains the original cause, or the exception itself when it has none, so the
                // stack trace keeps the reflective failure.
                error.initCause($e.getCause() == null ? $e : $e.getCause());
                return error;
            }
        }
        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the helpers to pass target failures
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable chainedException) throws T {
            throw (T) chainedException;
        }
    }
}
