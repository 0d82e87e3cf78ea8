/*
 * Tears a loaded proxy plugin out of the running BungeeCord proxy. unloadPlugin disables the
 * plugin, closes its logger handlers, unregisters its listeners and commands, and stops its tasks,
 * its executor and its own thread subclasses. It then strips the plugin from private PluginManager
 * collections by reflection and closes its class loader. The log prefixes and reflected field
 * names are not literals: each decryptCallSite helper lazily links a MutableCallSite through
 * bootstrapCallSite to a decrypting method. That method turns a Base64 entry of encryptedStrings
 * into a memoized entry of decryptedCache. All of this state is static and is built by the static
 * initializer, which must fill the table before any helper runs.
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
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Holds only static state and static methods, so every unload in the process shares the same
 * string tables and call-site cells.
 */
public class PluginUnloader {
    private static int zeroBits;
    /**
     * Base64 ciphertexts, indexed the same way as decryptedCache; written once by
     * initEncryptedStrings and only read afterwards.
     */
    private static String[] encryptedStrings;
    private static int sizeAg;
    private static long keyA0;
    private static int maskI;

    static {
        // These values are computed with Integer.reverse, Long.reverse or shift-and-or rotations
        // at class load. They become the int index and long key pairs handed to the
        // decryptCallSite helpers, the join timeout, and the nonzero flags given to setAccessible.
        // In x >>> n | x << -n, Java reduces the shift distance mod 32 for an int, so a distance
        // of 78 acts as 14.
        zeroBits = Integer.reverse(0);
        keyA0 = Long.reverse(-1439164633493843494L);
        maskDT = Long.reverse(855683929200394240L);
        maskAT = 16384 >>> 78 | 16384 << ~78 + 1;
        keyAm = Long.reverse(3604866949161112026L);
        keyA1 = Long.reverse(-2449958197289549824L);
        maskI = Integer.reverse(1073741824);
        keyA2 = Long.reverse(-1439164633493843494L);
        maskJ = Integer.reverse(Integer.MIN_VALUE);
        maskR = 48 >>> 100 | 48 << -100;
        keyA3 = Long.reverse(3604866949161112026L);
        keyA4 = Long.reverse(-2449958197289549824L);
        maskK = Integer.reverse(536870912);
        keyA5 = Long.reverse(-1439164633493843494L);
        maskL = 131072 >>> 17 | 131072 << ~17 + 1;
        maskN = (5 >>> 64 | 5 << -64) & ~0;
        maskM = Integer.reverse(-1);
        keyA6 = Long.reverse(-1439164633493843494L);
        maskO = Integer.reverse(Integer.MIN_VALUE);
        maskV = (24 >>> 194 | 24 << -194) & ~0;
        keyA7 = Long.reverse(3604866949161112026L);
        keyA8 = Long.reverse(-2449958197289549824L);
        maskP = 67108864 >>> 154 | 67108864 << -154;
        maskQ = (57344 >>> 237 | 57344 << ~237 + 1) & ~0;
        maskW = (-1 >>> 187 | -1 << -187) & ~0;
        keyA9 = Long.reverse(-1439164633493843494L);
        maskB = Integer.reverse(268435456);
        maskS = Integer.reverse(-1);
        keyAa = Long.reverse(-1439164633493843494L);
        sizeAf = Integer.reverse(-1879048192);
        sizeAg = Integer.reverse(-1879048192);
        // Both arrays must exist before initEncryptedStrings runs, so that call has to stay last.
        // decryptedCache starts all null, which the decrypting method reads as not yet decrypted.
        decryptedCache = new String[PluginUnloader.sizeAf];
        encryptedStrings = new String[sizeAg];
        initEncryptedStrings();
    }

    /**
     * Uses the plugin's class loader as the ownership test for threads and command objects. The
     * stages run in a fixed order: onDisable runs while the plugin is still registered, and the
     * loader is closed only after the collections below have been emptied. A null plugin fails
     * with a NullPointerException at getClass, outside any try.
     */
    public static void unloadPlugin(Plugin plugin) {
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        ClassLoader classLoader = plugin.getClass().getClassLoader();

        // desabilita o plugin e fecha os handlers do logger
        try {
            // onDisable and the handler closing share one try, so a throwing onDisable skips
            // closing the handlers; the unregistering below still happens.
            plugin.onDisable();

            Handler[] handlers = plugin.getLogger().getHandlers();
            for (int i = zeroInt, l = handlers.length; i < l; ++i) {
                handlers[i].close();
            }
        } catch (Throwable e) {
            // Every failure is logged as a decrypted prefix plus the plugin name, with the
            // throwable attached, and unloading continues.
            Logger3.error(decryptCallSite0(zeroBits, keyA0)+plugin.getDescription().getName(), e);
        }

        // These public unregister calls run whether or not the disable stage failed.
        pluginManager.unregisterListeners(plugin);
        pluginManager.unregisterCommands(plugin);

        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts the executor's workers but does not wait for them to finish.
        plugin.getExecutorService().shutdownNow();

        // The test is the loader of the thread object's own class, so only Thread subclasses
        // defined by the plugin match. A plain Thread running a plugin Runnable has a
        // system-loaded class and is skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            ClassLoader threadClassLoader = thread.getClass().getClassLoader();
            if (threadClassLoader == classLoader) {
                try {
                    thread.interrupt();
                    // Waits up to maskDT milliseconds, then interrupts once more if the thread is
                    // still alive; nothing forces it to stop. An InterruptedException in the
                    // current thread lands in the catch and is logged.
                    thread.join(maskDT);
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable e) {
                    Logger3.error(decryptCallSite1(maskAT, keyAm^keyA1)+plugin.getDescription().getName(), e);
                }
            }
        }

        try {
            // If the decrypted field name does not exist, NoSuchFieldException is caught below and
            // this stage is skipped.
            Field commandMapField = PluginManager.class.getDeclaredField(decryptCallSite2(maskI, keyA2));
            commandMapField.setAccessible(maskJ != 0);
            Map<String, Command> commandMap = (Map<String, Command>) commandMapField.get(pluginManager);
            // Removal goes through the iterator, because removing through the map during iteration
            // would throw ConcurrentModificationException. Any entry whose command class came from
            // the plugin's loader is dropped, whatever its key.
            Iterator<Map.Entry<String, Command>> it = commandMap.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue().getClass().getClassLoader() == classLoader) {
                    it.remove();
                }
            }
        } catch (Throwable e) {
            Logger3.error(decryptCallSite3(maskR, keyA3^keyA4)+plugin.getDescription().getName(), e);
        }

        try {
            // One try covers three fields, so a failure on an earlier field skips the later ones.
            Field pluginsField = PluginManager.class.getDeclaredField(decryptCallSite4(maskK, keyA5));
            pluginsField.setAccessible(maskL != 0);
            Map<String, Plugin> plugins = (Map<String, Plugin>) pluginsField.get(pluginManager);
            // values().remove drops only the first entry whose value equals the plugin.
            plugins.values().remove(plugin);

            // removeAll on the multimap drops every value stored under this plugin key; the index
            // here is two masks combined with &.
            Field commandsField = PluginManager.class.getDeclaredField(decryptCallSite5(maskN&maskM, keyA6));
            commandsField.setAccessible(maskO != 0);
            ((Multimap<Plugin, Command>) commandsField.get(pluginManager)).removeAll(plugin);

            Field listenersField = PluginManager.class.getDeclaredField(decryptCallSite6(maskV, keyA7^keyA8));
            listenersField.setAccessible(maskP != 0);
            ((Multimap<Plugin, Listener>) listenersField.get(pluginManager)).removeAll(plugin);
        } catch (Throwable e) {
            Logger3.error(decryptCallSite7(maskQ&maskW, keyA9)+plugin.getDescription().getName(), e);
        }

        // Only a URLClassLoader is closed; other loaders are left as they are. After close it
        // loads no new classes or resources from its URLs.
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) classLoader).close();
            } catch (Throwable e) {
                Logger3.error(decryptCallSite8(maskB&maskS, keyAa)+plugin.getDescription().getName(), e);
            }
        }
    }

    /**
     * Timeout in milliseconds passed to Thread.join for each matched thread.
     */
    private static long maskDT;
    /**
     * Assigned inside initEncryptedStrings before its key is derived.
     */
    private static long keyD;

    /**
     * Start index of the handler loop. By textual order this initializer runs after the static
     * block, which is fine because only unloadPlugin reads it.
     */
    private static int zeroInt = Integer.reverse(0);
    private static int maskO;

    /**
     * Plaintext memo per index, shared by all callers; nothing ever clears a slot once it is
     * filled.
     */
    private static String[] decryptedCache;
    private static long keyAm;
    private static int maskAT;
    private static long keyA2;
    private static long keyAa;

    private static int maskJ;
    private static long keyA5;
    private static int maskP;

    /**
     * Length of decryptedCache; every index passed to the decrypting method must stay below it.
     */
    private static int sizeAf;
    private static int maskS;
    private static int maskQ;


    private static int maskV;

    private static int maskR;

    private static long keyA6;
    private static int maskN;


    private static long keyA3;

    private static int maskK;
    private static int maskL;

    private static int maskM;


    private static long keyA7;
    private static long keyA4;



    private static long keyA1;
    private static int maskW;

    private static long keyA8;
    private static long keyA9;
    private static int maskB;

    // looked up by name ("a") from the bootstrap method, so the name must stay
    private static String a(int index, long keyOverride) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only used on a cache miss. The memo is keyed by index alone, so a later call with the
        // same index and a different key still returns the first result.
        long effectiveKey = keyOverride ^ 0x7bL ^ 0x240279cb95803d1cL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorTextDecoder.decode("",(byte)116,66));
            }
            // Splits the key big-endian, so byte i is the i-th most significant byte. For example,
            // 0x0102030405060708 gives the bytes 1 through 8, which DESKeySpec takes as the DES
            // key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (effectiveKey << (i * 8) >>> 56);
            }
            // A fresh cipher is built on each miss.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is written only after doFinal succeeds. A decryption failure therefore
            // leaves it null, and the next call retries.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Fills the Base64 table from the decoder classes. Only the branch matching the loop index is
     * applied, so the index 0 branch fills slots 0 to 8, and encryptedStrings must hold at least
     * nine entries.
     */
    private static void initEncryptedStrings() {
        try {
            keyD = 6596316533124816972L;
            long effectiveKey = keyD ^ 0x240279cb95803d1cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (effectiveKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int index = 0; index < 1; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringTableB.decode("",(byte)44,69);
                        encryptedStrings[1] = StringTableB.decode("",(byte)44,69);
                        encryptedStrings[2] = StringDecoderEta.decode("",(byte)44,65);
                        encryptedStrings[3] = ErrorMessages.decode("",(byte)44,69);
                        encryptedStrings[4] = MessageDecoder.decode("",(byte)44,66);
                        encryptedStrings[5] = ErrorStrings.decode("",(byte)44,70);
                        encryptedStrings[6] = StringDecryptor4.decode("",(byte)44,70);
                        encryptedStrings[7] = ActionTextDecoder.decode("",(byte)44,66);
                        encryptedStrings[8] = StringDecoder2.decode("",(byte)44,68);
                        break;
                    case 1:
                        encryptedStrings[0] = ButtonStrings.decode("",(byte)44,66);
                        encryptedStrings[1] = ChatStringDecoder.decode("",(byte)44,70);
                        encryptedStrings[2] = StringTableB.decrypt("",(byte)44,66);
                        encryptedStrings[3] = StringDecoder15.decode("",(byte)44,69);
                        encryptedStrings[4] = StringDecoder2.decrypt("",(byte)44,67);
                        encryptedStrings[5] = StringDecryptor4.decrypt("",(byte)44,66);
                        encryptedStrings[6] = ArrayTextDecoder.decode("",(byte)44,65);

                        encryptedStrings[7] = StringDecoder01.decode("",(byte)44,65);
                        encryptedStrings[8] = MessageDecoder.decode("",(byte)44,66);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder.decode("",(byte)44,66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderEta.decrypt("",(byte)44,66);
                        break;
                }
            }
        } catch (Throwable ex) {
            // rethrow never returns; the throw keyword is only there so the compiler sees the
            // method end here. Any throwable, checked or not, leaves the static initializer
            // unwrapped by this code.
            throw rethrow(ex);
        }
    }


    /**
     * Bootstrap used by every decryptCallSite helper: it resolves a static method of this class by
     * a name built from bytes, with a type parsed from a decoded descriptor.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the resolved handle to the requested type, so the call site's target
            // matches what CallSiteCache.site checks.
            MethodHandle mh = lookup.findStatic(PluginUnloader.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.decrypt("",(byte)49,67), PluginUnloader.class.getClassLoader()));
            // Returned as a MutableCallSite; the helpers only read its target.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception ex) {
            // Any lookup or parse failure becomes a RuntimeException whose message carries the
            // requested name and type, with the original as cause.
            throw new RuntimeException(ErrorMessages.decrypt("",(byte)49,70) + name + CipherStringsD.decode("",(byte)49,65) + type.toString(), ex);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable escapes without being declared. Returning
     * RuntimeException lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 of CallSiteCache, while bootstrapHandle uses cell 1 and decryptCallSite1 through 8
     * use cells 2 through 9. The indexes must stay distinct and below the array length of 10.
     */
    private static String decryptCallSite0(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Linking runs only when the cell is empty; site checks that the result is a
                // CallSite of exactly stringType.
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError err) {
                // A linkage failure is cached, so every later call rethrows the same error instead
                // of relinking.
                cache = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact signature (int, long) String. The String cast and the
            // int and long arguments form it; changing any of them throws
            // WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows unchanged, including the checked crypto exceptions the decrypting method
            // declares.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolved once and shared by all nine helpers through cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into a LinkageError and cached like any other
                // linkage error.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(1, null, err);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Signature the bootstrap must have: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The type every decrypting call site must expose: int index and long key to String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Same pattern as decryptCallSite0, in cell 2; its result is a log prefix for thread stopping.
     */
    private static String decryptCallSite1(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 3; its result is the name of the first field reflected in unloadPlugin.
     */
    private static String decryptCallSite2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(3, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 4; its result prefixes the log for a failed command-map sweep.
     */
    private static String decryptCallSite3(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(4, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 5; its result names the first field of the three-field stage.
     */
    private static String decryptCallSite4(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(5, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 6; its result names the second field of that stage.
     */
    private static String decryptCallSite5(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(6, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 7; its result names the third field of that stage.
     */
    private static String decryptCallSite6(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(7, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 8; its result prefixes the log for the three-field stage.
     */
    private static String decryptCallSite7(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(8, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 9, the last one the ten-cell array allows; its result prefixes the loader-close log.
     */
    private static String decryptCallSite8(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(9, site, null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * An immutable cell holding either a linked value or the LinkageError met while linking it.
     */
    private static final class CallSiteCache {
        /**
         * Ten slots, one per index used by the helpers; all start null, which means not yet
         * linked.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. Racing first callers may each link a
            // value, but only the first one stored survives, and every caller gets that one back.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error when there is one, so a failed link fails the same way on every
         * call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args is lookup, name and type in that order, and args[2] is the expected MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested type exactly, or the check fails.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result goes
         * through identity on the class in args[2], so a result of the wrong class fails with a
         * ClassCastException, which is wrapped.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as it is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The new error has no cause yet, so initCause succeeds; it records the underlying
            // cause, or the exception itself when there is none.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Same erased-cast throw as rethrow, used by the helpers to pass failures from the linked
         * target through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
