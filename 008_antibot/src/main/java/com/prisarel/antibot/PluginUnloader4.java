/*
 * Unloads a running BungeeCord plugin and strips what the proxy still holds for it. unloadPlugin
 * first calls onDisable and closes the plugin's log handlers, then unregisters its listeners,
 * commands and tasks, stops its executor, and stops threads whose class came from the plugin's
 * class loader. It then removes leftovers from PluginManager's internal maps by reflection and
 * closes the loader. Each step has its own catch, so one failure is logged and the later steps
 * still run. Log messages and reflected field names come from an encrypted string table: the
 * static initializer fills indices, keys and tables in PluginUnloader2, and each decryptSiteN
 * links and caches a call site in CallSiteCache that returns the decrypted text.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Only static members are used; the unload routine reads its indices, keys and flags from
 * PluginUnloader2 fields that the static initializer below sets, and the JVM runs that initializer
 * before unloadPlugin can first execute.
 */
public class PluginUnloader4 {
    private static int reflectMaskV;
    private static String[] decryptedStrings;
    private static long cipherKey;
    private static int setAccessibleFlagL;
    private static int decryptMaskW;
    private static int closeFlagAc;
    private static long reflectKeyQ;
    private static long reflectKeyK;
    private static int startIndex;
    private static int reflectMaskZ;
    private static int reflectMaskP;
    private static long reflectKeyU;
    private static int decryptMaskT;
    private static int fieldNameM;
    private static long reflectKeyAa;
    private static long joinTimeout;
    private static int arraySizeAf;
    private static long reflectKeyAb;
    private static int reflectMaskO;
    private static long reflectKeyD;
    private static int errorMaskF;
    private static int decryptMaskS;
    private static int setAccessibleFlagR;
    private static int encryptedArraySizeAg;
    private static int errorMaskG;
    private static long fieldNameN;
    private static int reflectMaskJ;
    private static int errorFlagI;
    private static int setAccessibleFlagY;
    private static int closeMaskAd;
    private static int errorFlagB;
    private static long reflectKeyX;

    /**
     * The plugin's class loader is captured before anything is torn down, because the thread,
     * command and close steps below all match on that same loader instance.
     */
    public static void unloadPlugin(Plugin plugin) {
        PluginManager pm = ProxyServer.getInstance().getPluginManager();
        ClassLoader classLoader = plugin.getClass().getClassLoader();

        try {
            // onDisable runs while the plugin's listeners, commands and scheduler entries are
            // still registered, so its own shutdown code can still use them.
            plugin.onDisable();
            Handler[] handlers = plugin.getLogger().getHandlers();
            // loopStart is Integer.reverse(0) = 0, so every handler from index 0 to
            // handlers.length - 1 is closed.
            int handleIndex = PluginUnloader2.loopStart;

            for(int handlersLength = handlers.length; handleIndex < handlersLength; ++handleIndex) {
                Handler handler = handlers[handleIndex];
                handler.close();
            }
        } catch (Throwable e) {
            // The message is the decrypted text at index keyShiftB, which is 0, followed by the
            // plugin's name; the throwable goes to Logger2 and cleanup carries on.
            Logger2.log(decryptSite0(PluginUnloader2.keyShiftB, PluginUnloader2.keyF) + plugin.getDescription().getName(), e);
        }

        pm.unregisterListeners(plugin);
        pm.unregisterCommands(plugin);
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts the tasks that are running on the plugin's executor and drops the
        // ones still queued.
        plugin.getExecutorService().shutdownNow();
        // getAllStackTraces returns a snapshot map of live threads, so threads started after this
        // line are not visited.
        Iterator iterator = Thread.getAllStackTraces().keySet().iterator();

        // Stop every thread whose class was loaded by the plugin's class loader
        Thread thread;
        while(iterator.hasNext()) {
            thread = (Thread)iterator.next();
            // The test uses the class loader of the Thread object's own class, so only Thread
            // subclasses defined by the plugin match, not plain Thread instances the plugin
            // started.
            if (thread.getClass().getClassLoader() == classLoader) {
                try {
                    thread.interrupt();
                    // The join waits up to joinTimeoutMillis. If the thread is still alive after
                    // that, it is interrupted once more and then left running.
                    thread.join(PluginUnloader2.joinTimeoutMillis);
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable e) {
                    // Index keyMaskG & keyMaskA is 1 & -1 = 1. A failure on one thread is logged
                    // and the loop moves on to the next thread.
                    Logger2.log(decryptSite1(PluginUnloader2.keyMaskG & PluginUnloader2.keyMaskA, PluginUnloader2.keyG) + plugin.getDescription().getName(), e);
                }
            }
        }

        try {
            // The field name is decrypted at index keyMaskB & keyMaskH. keyMaskB is 512 rotated
            // right by 232 mod 32 = 8, which gives 2, and ANDing with -1 keeps 2.
            Field cmdMapField = PluginManager.class.getDeclaredField(decryptSite2(PluginUnloader2.keyMaskB & PluginUnloader2.keyMaskH, PluginUnloader2.keyA));
            // accessibleFlagC is Integer.reverse(Integer.MIN_VALUE) = 1, so this passes true and
            // the field can be read even when it is not public.
            cmdMapField.setAccessible(PluginUnloader2.accessibleFlagC != 0);
            // The cast is unchecked. If the field holds another type, the ClassCastException is
            // caught below and logged.
            Map<String, Command> commandMap = (Map)cmdMapField.get(pm);
            iterator = commandMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Command> entry = (Map.Entry)iterator.next();
                if (entry.getValue().getClass().getClassLoader() == classLoader) {
                    // Removing through the entry-set iterator deletes the mapping from the live
                    // command map. This catches commands whose class came from the plugin but
                    // which unregisterCommands left behind.
                    iterator.remove();
                }
            }
        } catch (Throwable e) {
            Logger2.log(decryptSite3(PluginUnloader2.keyShiftC, PluginUnloader2.keyH) + plugin.getDescription().getName(), e);
        }

        try {
            // The pluginsMap, byPlugin and listeners cleanups share one try block, so a failure on
            // an earlier field skips the later ones.
            Field pluginsField = PluginManager.class.getDeclaredField(decryptSite4(PluginUnloader2.keyMaskE & PluginUnloader2.keyMaskI, PluginUnloader2.keyI));
            pluginsField.setAccessible(PluginUnloader2.accessibleFlagA != 0);
            Map<String, Plugin> pluginsMap = (Map)pluginsField.get(pm);
            // Removing through the values view deletes the first entry whose value equals this
            // plugin from the backing map.
            pluginsMap.values().remove(plugin);
            Field byPluginField = PluginManager.class.getDeclaredField(decryptSite5(PluginUnloader2.keyMaskC & PluginUnloader2.keyMaskJ, PluginUnloader2.pluginMapKey));
            byPluginField.setAccessible(PluginUnloader2.accessibleFlagB != 0);
            Multimap<Plugin, Command> byPlugin = (Multimap)byPluginField.get(pm);
            byPlugin.removeAll(plugin);
            Field listenersField = PluginManager.class.getDeclaredField(decryptSite6(PluginUnloader2.keyMaskD, PluginUnloader2.keyB));
            listenersField.setAccessible(PluginUnloader2.accessibleFlagD != 0);
            Multimap<Plugin, Listener> listeners = (Multimap)listenersField.get(pm);
            listeners.removeAll(plugin);
        } catch (Throwable e) {
            // unloadErrorCode is Integer.reverse(0xE0000000) = 7, and the key is keyE XOR keyC.
            Logger2.log(decryptSite7(PluginUnloader2.unloadErrorCode, PluginUnloader2.keyE ^ PluginUnloader2.keyC) + plugin.getDescription().getName(), e);
        }

        // Closing comes last so that onDisable and the handler closes above can still load classes
        // from this loader. Loaders that are not URLClassLoader are left open.
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader)classLoader).close();
            } catch (Throwable e) {
                Logger2.log(decryptSite8(PluginUnloader2.keyShiftA & PluginUnloader2.keyMaskF, PluginUnloader2.keyD) + plugin.getDescription().getName(), e);
            }
        }

    }

    static {
        // These assignments give the nine decryptSite calls the indices 0 through 8 in order. For
        // example, the Integer.reverse of a value with bits 31 and 29 set yields bits 0 and 2, so
        // keyMaskC is 5.
        PluginUnloader2.loopStart = Integer.reverse(0);
        PluginUnloader2.keyShiftB = (0 >>> 21 | 0 << -21) & ~0;
        PluginUnloader2.keyF = Long.reverse(7441049090854179924L);
        PluginUnloader2.joinTimeoutMillis = Long.reverse(855683929200394240L);
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1. Integer.reverse(-1)
        // stays -1, so the mask that is ANDed with it keeps its value.
        PluginUnloader2.keyMaskG = Integer.reverse(Integer.MIN_VALUE);
        PluginUnloader2.keyMaskA = Integer.reverse(-1);
        PluginUnloader2.keyG = Long.reverse(7441049090854179924L);
        PluginUnloader2.keyMaskB = (512 >>> 232 | 512 << -232) & ~0;
        PluginUnloader2.keyMaskH = Integer.reverse(-1);
        PluginUnloader2.keyA = Long.reverse(7441049090854179924L);
        PluginUnloader2.accessibleFlagC = Integer.reverse(Integer.MIN_VALUE);
        PluginUnloader2.keyShiftC = 6291456 >>> 85 | 6291456 << ~85 + 1;
        PluginUnloader2.keyH = Long.reverse(7441049090854179924L);
        PluginUnloader2.keyMaskE = (Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << -157) & ~0;
        PluginUnloader2.keyMaskI = Integer.reverse(-1);
        PluginUnloader2.keyI = Long.reverse(7441049090854179924L);
        PluginUnloader2.accessibleFlagA = Integer.reverse(Integer.MIN_VALUE);
        PluginUnloader2.keyMaskC = Integer.reverse(-1610612736);
        PluginUnloader2.keyMaskJ = Integer.reverse(-1);
        PluginUnloader2.pluginMapKey = Long.reverse(7441049090854179924L);
        // Shift distances are taken mod 32: 127 becomes 31 and -127 becomes 1. MIN_VALUE >>> 31 is
        // 1 and MIN_VALUE << 1 is 0, so the flag is 1.
        PluginUnloader2.accessibleFlagB = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
        PluginUnloader2.keyMaskD = (1536 >>> 232 | 1536 << ~232 + 1) & ~0;
        PluginUnloader2.keyB = Long.reverse(7441049090854179924L);
        PluginUnloader2.accessibleFlagD = Integer.reverse(Integer.MIN_VALUE);
        PluginUnloader2.unloadErrorCode = Integer.reverse(-536870912);
        PluginUnloader2.keyE = Long.reverse(1388211191668233300L);
        PluginUnloader2.keyC = Long.reverse(8358680908399640576L);
        PluginUnloader2.keyShiftA = 1024 >>> 7 | 1024 << -7;
        PluginUnloader2.keyMaskF = Integer.reverse(-1);
        PluginUnloader2.keyD = Long.reverse(7441049090854179924L);
        // Integer.reverse(0x90000000) sets bits 0 and 3, giving 9. The next line rotates 0x90000
        // right by 16, which also gives 9.
        PluginUnloader2.decodedStringCount = Integer.reverse(-1879048192);
        PluginUnloader2.encodedStringCount = 589824 >>> 112 | 589824 << ~112 + 1;
        // Both tables have 9 slots, matching indices 0..8 that the call sites use and
        // initCipherData fills.
        PluginUnloader2.decodedStrings = new String[PluginUnloader2.decodedStringCount];
        PluginUnloader2.encodedStrings = new String[PluginUnloader2.encodedStringCount];
        try {
            initCipherData();
        } catch (Exception e) {
            // Wrapping the failure makes class initialization fail, so the class cannot be used
            // afterwards.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Fills encodedStrings with the Base64 texts that decryptString later decrypts. It must run
     * after the tables are allocated in the static initializer.
     */
    private static void initCipherData() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        PluginUnloader2.desKeyBits = 3038479572587233992L;
        long keySeed = PluginUnloader2.desKeyBits ^ 0x5b9ff41bd4c6dc83L;

        {
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // 8-byte DES key taken from the seed, most significant byte first
            byte[] keyBytes = new byte[8];
            // The key bytes are the seed's bytes from most to least significant. For example, seed
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte)((int)(keySeed >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i. For i = 1
                // and the example seed, this gives 0x02.
                keyBytes[i] = (byte)((int)(keySeed << i * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, with an 8-byte IV.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int cycle = 0;

            // cycles is 1, so the body runs once, with cycle 0.
            for(int cycles = 1; cycle < cycles; ++cycle) {
                switch(cycle) {
                    case 0:
                        // With cycle 0, slots 0 to 8 are each set from a decoder in another class.
                        // Each call passes the byte 31 and a small int.
                        PluginUnloader2.encodedStrings[0] = StringDecoderA.decode("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[1] = StringDecoderA2.decode("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[2] = StringDecoderB3.decode("", (byte) 31, 67);
                        PluginUnloader2.encodedStrings[3] = StringDecoderDelta.decode("", (byte) 31, 66);
                        PluginUnloader2.encodedStrings[4] = DecoderZeta.decode("", (byte) 31, 67);
                        PluginUnloader2.encodedStrings[5] = StringCipherF.decode("", (byte) 31, 67);
                        PluginUnloader2.encodedStrings[6] = DecoderZeta.decodeAlternate("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[7] = ErrorMessages.decode("", (byte) 31, 66);
                        PluginUnloader2.encodedStrings[8] = StringDecoderE3.decode("", (byte) 31, 67);
                        break;
                    case 1:
                        PluginUnloader2.encodedStrings[0] = Decoder2.decode("", (byte) 31, 69);
                        PluginUnloader2.encodedStrings[1] = StringDecoderCipher.decode("", (byte) 31, 67);
                        PluginUnloader2.encodedStrings[2] = StringDecoderFive.decode("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[3] = MessageDecoderH.decode("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[4] = StringDecoderFive.decode("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[5] = StringCipherF.decodeAlternate("", (byte) 31, 68);
                        PluginUnloader2.encodedStrings[6] = ErrorMessages.decodeAlternate("", (byte) 31, 67);
                        PluginUnloader2.encodedStrings[7] = Decoder14.decode("", (byte) 31, 65);
                        PluginUnloader2.encodedStrings[8] = ChatStrings.decode("", (byte) 31, 69);
                        break;
                    case 2:
                        PluginUnloader2.encodedStrings[0] = Decoder4.decode("", (byte) 31, 69);
                        break;
                    case 4:
                        PluginUnloader2.encodedStrings[0] = Decoder8.decode("", (byte) 31, 66);
                }
            }

        }
    }

    // Decrypts the string at the given index once and caches the result
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed mixes the caller's key with 46 and a fixed constant. The key bytes are then
        // built the same way as in initCipherData.
        long keySeed = key ^ 46L ^ 0x5b9ff41bd4c6dc83L;
        // A null slot means the index has not been decrypted yet. After the first success, later
        // calls return the cached string and skip the cipher setup.
        if (PluginUnloader2.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is rethrown unchecked, with a
                // message produced by MessageDecoderH.
                throw new RuntimeException(MessageDecoderH.decodeAlternate("", (byte) 64, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keySeed >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(keySeed << i * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8. If the index is
            // outside 0..8, this throws ArrayIndexOutOfBoundsException at the null check above.
            PluginUnloader2.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PluginUnloader2.encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return PluginUnloader2.decodedStrings[index];
    }

    // Per-slot cache of linked call sites and bootstrap handles, including linkage failures
    private static final class CallSiteCache {
        /**
         * An entry holds either the linked object or the LinkageError raised while linking it.
         * keep always creates it with one of the two set.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object v, LinkageError e) { value = v; error = e; }
        /**
         * A stored error is thrown again on every later call, so a slot that failed to link keeps
         * failing the same way.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * There are ten cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 hold the
         * call sites for decryptSite0 through decryptSite8.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);

        /**
         * args are the lookup, the name and the expected MethodType, in that order. An Error
         * passes through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // The target must have exactly the requested type, for example (int,long)String.
                // Otherwise the invokeExact in the decryptSite methods would fail.
                if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return r;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * compareAndSet only stores when the cell is still null, so the first thread to link wins.
         * Every racing caller then gets back whatever entry is actually stored.
         */
        static CallSiteCache keep(int cell, Object v, LinkageError e) {
            cells.compareAndSet(cell, null, new CallSiteCache(v, e));
            return cells.get(cell);
        }
        /**
         * An existing LinkageError cause is returned as is. Otherwise, IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error subclass, and
         * any other exception maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
        /**
         * Throws any throwable without declaring it. The RuntimeException return type lets callers
         * write "throw pass(t)", and the method never actually returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Looks up a static method of this class with the bootstrap type and caches the handle, or the
     * lookup failure, in cell 1. All nine decryptSite methods link through this one handle.
     */
    private static java.lang.invoke.MethodHandle decryptHandle() {
        CallSiteCache c = CallSiteCache.cells.get(1);
        if (c == null) try { c = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(PluginUnloader4.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { c = CallSiteCache.keep(1, null, CallSiteCache.failure(e)); } catch (LinkageError e) { c = CallSiteCache.keep(1, null, e); }
        return (java.lang.invoke.MethodHandle) c.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // This is the standard bootstrap shape: lookup, name and requested type in, linked object
        // out.
        return java.lang.invoke.MethodType.methodType(Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class);
    }

    private static java.lang.invoke.MethodType decryptType() {
        // This matches decryptString's signature: an int index and a long key, returning a String.
        return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Slot 0 is linked the first time this is called. Index and seed are passed to the call site's
     * target unchanged.
     */
    private static String decryptSite0(int index, long seed) {
        final int slot = 0;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        // The String cast and the primitive int and long arguments give the exact static type that
        // invokeExact requires. Any throwable the target raises is rethrown unchanged through
        // pass.
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 2, because cell 1 holds the bootstrap handle. Linking and invocation work as in
     * decryptSite0.
     */
    private static String decryptSite1(int index, long seed) {
        final int slot = 2;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 3 and is called with index 2 to decrypt the command-map field name.
     */
    private static String decryptSite2(int index, long seed) {
        final int slot = 3;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 4 and is called with index 3 for the command-map failure message.
     */
    private static String decryptSite3(int index, long seed) {
        final int slot = 4;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 5 and is called with index 4 for the plugins field name.
     */
    private static String decryptSite4(int index, long seed) {
        final int slot = 5;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 6 and is called with index 5 for the field removed per plugin as a Multimap of
     * commands.
     */
    private static String decryptSite5(int index, long seed) {
        final int slot = 6;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 7 and is called with index 6 for the listeners field name.
     */
    private static String decryptSite6(int index, long seed) {
        final int slot = 7;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 8 and is called with index 7 for the message logged when the map cleanup fails.
     */
    private static String decryptSite7(int index, long seed) {
        final int slot = 8;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


    /**
     * Uses cell 9, the last of the ten cells, and is called with index 8 for the class loader
     * close failure message.
     */
    private static String decryptSite8(int index, long seed) {
        final int slot = 9;
        CallSiteCache c = CallSiteCache.cells.get(slot);
        if (c == null) try { c = CallSiteCache.keep(slot, CallSiteCache.site(decryptHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { c = CallSiteCache.keep(slot, null, e); }
        try { return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }


}
