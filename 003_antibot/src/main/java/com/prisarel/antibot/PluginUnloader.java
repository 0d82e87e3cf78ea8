/*
 * Unloads a running proxy plugin in place: unload calls the plugin's onDisable, removes its
 * listeners, commands, scheduled tasks, executor and threads, then removes it from private
 * PluginManager maps through reflection and closes its class loader. Every log message and
 * reflected field name comes from stringSite0 to stringSite8. Each of these links a
 * MutableCallSite once, through bootstrapHandle and bootstrapCallSite, and then calls a, which
 * decrypts one entry of encodedStrings and caches it. The static initializer must set the index,
 * key and flag fields and both string arrays before any of these calls run. CallSiteLinkage holds
 * the linked handle and call sites in ten shared slots.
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
 * Holds only static state: int and long pairs that are passed to the string sites as index and
 * seed, plus a few flags and array sizes, all set once in the static block.
 */
public class PluginUnloader {

    private static int commandsIndex;
    private static int pluginsMaskB;
    /**
     * Milliseconds that unload waits for each interrupted plugin thread; set to 2000, so each
     * stuck thread can delay unload by about two seconds.
     */
    private static long threadJoinTimeout;
    /**
     * Compared with 0 to give the setAccessible argument; set to 1, so the result is true, which
     * reading PluginManager's private fields needs.
     */
    private static int setAccessibleFlag;
    private static int listenersErrorIndex;
    private static int decodedStringsSize;
    private static long threadMessageKeyB;
    private static int pluginsMaskA;
    private static int commandsErrorArgs;
    private static long commandsFieldKeyB;
    private static int commandAliasesMaskB;
    private static int classLoaderErrorIndex;
    private static int classLoaderErrorArgs;
    private static int commandAliasesMask;
    private static int listenersErrorArgs;
    private static int encodedStringsSize;
    private static int threadMessageIndex;
    private static long listenersErrorKey;
    /**
     * Plaintext cache with the same indices as encodedStrings; a null entry means a has not
     * decoded that index yet.
     */
    private static String[] decodedStrings;
    private static long commandsKey;
    private static int multimapFlagA;
    private static long threadMessageKeyA;
    private static int shutdownIndex;
    private static long commandsFieldKeyA;
    private static long classLoaderKeyA;
    private static long classLoaderKeyB;
    private static long pluginsKey;
    /**
     * Base64 ciphertext per index, filled by initStringTables and read by a.
     */
    private static String[] encodedStrings;
    private static long stringSeedKey;
    private static long listenersKey;
    private static int commandsFieldIndex;
    private static int shutdownErrorArgs;
    private static long commandAliasesKey;
    private static long shutdownKey;
    private static int commandAliasesFlag;
    private static int threadErrorArgs;
    private static int pluginsFlag;
    private static int listenersIndex;

    /**
     * Tears the plugin down in a fixed order. onDisable runs first, then the API unregistrations,
     * then thread stops, then the reflective map cleanup, and the class loader is closed last.
     * Each risky step has its own try, so a failure is logged with the plugin's name and the later
     * steps still run.
     */
    public static void unload(Plugin plugin) {
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        // The plugin's class loader is the identity test used below: threads and commands whose
        // class came from it count as the plugin's.
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        try {
            // onDisable and the handler loop share one try, so if onDisable throws, the logger
            // handlers are not closed.
            plugin.onDisable();
            for (Handler handler : plugin.getLogger().getHandlers()) {
                handler.close();
            }
        } catch (Throwable e) {
            // Message from index 0 with shutdownKey, followed by the plugin name; the Object array
            // has shutdownErrorArgs slots, which is 0.
            ErrorLogger.error(stringSite0(shutdownIndex, shutdownKey) +
                    plugin.getDescription().getName(), e, new Object[shutdownErrorArgs]);
        }
        // Listeners, commands and scheduled tasks go through the proxy's own API before the
        // reflective cleanup below.
        pluginManager.unregisterListeners(plugin);
        pluginManager.unregisterCommands(plugin);
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts running executor tasks and drops queued ones without waiting for
        // them.
        plugin.getExecutorService().shutdownNow();
        // getAllStackTraces returns a snapshot of live threads. The test compares the loader of
        // the thread's own class, so a plain java.lang.Thread that runs a plugin Runnable does not
        // match.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getClassLoader() == classLoader) {
                try {
                    thread.interrupt();
                    // Waits at most threadJoinTimeout, 2000 ms, and interrupts once more if the
                    // thread is still alive; no second wait follows.
                    thread.join(threadJoinTimeout);
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable e) {
                    // Index 1; the seed is kept in two fields and combined by XOR only at this
                    // call.
                    ErrorLogger.error(stringSite1(threadMessageIndex, threadMessageKeyA ^ threadMessageKeyB) +
                            plugin.getDescription().getName(), e, new Object[threadErrorArgs]);
                }
            }
        }
        try {
            // The field name comes from index 2. If PluginManager has no such field,
            // getDeclaredField throws and control goes to the catch below.
            Field declaredField = PluginManager.class.getDeclaredField(stringSite2(commandsFieldIndex, commandsFieldKeyA ^ commandsFieldKeyB));
            declaredField.setAccessible(setAccessibleFlag != 0);
            Map<String, Command> commandMap = (Map<String, Command>) declaredField.get(pluginManager);
            // Entries are removed through the iterator, so the map changes during the loop without
            // a ConcurrentModificationException.
            Iterator<Map.Entry<String, Command>> iterator = commandMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Command> entry = iterator.next();
                // Matches on the loader of the command's class, so the plugin's command is removed
                // under every key it is stored at.
                if (entry.getValue().getClass().getClassLoader() == classLoader) {
                    iterator.remove();
                }
            }
        } catch (Throwable e) {
            // Index 3 with commandsKey.
            ErrorLogger.error(stringSite3(commandsIndex, commandsKey) +
                    plugin.getDescription().getName(), e, new Object[commandsErrorArgs]);
        }
        // The three field lookups share one try, so if the first one fails, the two multimap
        // cleanups are skipped.
        try {
            // The index is pluginsMaskA & pluginsMaskB, that is 4 & -1 = 4. Removing from the
            // values() view deletes the first entry whose value equals plugin, together with its
            // key.
            Field declaredField = PluginManager.class.getDeclaredField(stringSite4(pluginsMaskA & pluginsMaskB, pluginsKey));
            declaredField.setAccessible(pluginsFlag != 0);
            ((Map<String, Plugin>) declaredField.get(pluginManager)).values().remove(plugin);
            // Index 5; removeAll(plugin) drops every value stored under the plugin key.
            declaredField = PluginManager.class.getDeclaredField(stringSite5(listenersIndex, listenersKey));
            declaredField.setAccessible(multimapFlagA != 0);
            ((Multimap<Plugin, ?>) declaredField.get(pluginManager)).removeAll(plugin);
            // Index 6, from 6 & -1; the same removeAll is applied to a second multimap field.
            declaredField = PluginManager.class.getDeclaredField(stringSite6(commandAliasesMask & commandAliasesMaskB, commandAliasesKey));
            declaredField.setAccessible(commandAliasesFlag != 0);
            ((Multimap<Plugin, ?>) declaredField.get(pluginManager)).removeAll(plugin);
        } catch (Throwable e) {
            // Index 7 with listenersErrorKey.
            ErrorLogger.error(stringSite7(listenersErrorIndex, listenersErrorKey) +
                    plugin.getDescription().getName(), e, new Object[listenersErrorArgs]);
        }
        // Only a URLClassLoader is closed; other loaders are left as they are. After close the
        // loader can load no new classes or resources, and the files it opened are released.
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) classLoader).close();
            } catch (Throwable e) {
                // Index 8; the seed again comes from two fields combined by XOR.
                ErrorLogger.error(stringSite8(classLoaderErrorIndex, classLoaderKeyA ^ classLoaderKeyB) +
                        plugin.getDescription().getName(), e, new Object[classLoaderErrorArgs]);
            }
        }
    }

    static {
        // Every index, key and flag is assigned before the arrays are created and initStringTables
        // runs. The arrays must exist before any stringSite call, because a reads and writes them.
        stringSeedKey = 3404067579529972884L;
        commandsKey = Long.reverse(6571722354504088820L);
        threadJoinTimeout = 2000L;
        setAccessibleFlag = 1;
        commandsIndex = 3;
        shutdownKey = Long.reverse(6571722354504088820L);
        encodedStringsSize = 9;
        pluginsFlag = 1;
        commandsFieldKeyA = Long.reverse(2968842652607692020L);
        commandsFieldKeyB = Long.reverse(8214565720323784704L);
        threadMessageIndex = 1;
        threadMessageKeyA = Long.reverse(2968842652607692020L);
        threadMessageKeyB = Long.reverse(8214565720323784704L);
        commandsFieldIndex = 2;
        // -1 has all bits set, so commandAliasesMask & -1 stays 6, and pluginsMaskB keeps 4 the
        // same way.
        commandAliasesMaskB = -1;
        commandsErrorArgs = 0;
        shutdownErrorArgs = 0;
        listenersIndex = 5;
        commandAliasesFlag = 1;
        pluginsMaskA = 4;
        listenersKey = Long.reverse(6571722354504088820L);
        pluginsMaskB = -1;
        shutdownIndex = 0;
        listenersErrorIndex = 7;
        multimapFlagA = 1;
        classLoaderKeyA = Long.reverse(2968842652607692020L);
        classLoaderKeyB = Long.reverse(8214565720323784704L);
        classLoaderErrorArgs = 0;
        commandAliasesMask = 6;
        pluginsKey = Long.reverse(6571722354504088820L);
        listenersErrorArgs = 0;
        commandAliasesKey = Long.reverse(6571722354504088820L);
        listenersErrorKey = Long.reverse(6571722354504088820L);
        classLoaderErrorIndex = 8;
        threadErrorArgs = 0;
        decodedStringsSize = 9;
        // Both arrays hold 9 entries, one for each index 0 to 8 that unload's nine string sites
        // use.
        decodedStrings = new String[decodedStringsSize];
        encodedStrings = new String[encodedStringsSize];
        // Any failure inside is rethrown unchanged, which makes class initialization fail.
        initStringTables();
    }

    // Looked up by the name "a" from the call-site bootstrap; decrypts and caches one string entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed XOR two constants gives the 64-bit key. The cache is keyed by index only, so
        // the first seed used for an index decides the cached text.
        long key = seed ^ 0x4eL ^ 0x1e90cd6d2c3ae1caL;
        // Decrypts only on the first request; later calls return the cached string without
        // creating a cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get either engine becomes an unchecked RuntimeException whose
                // message comes from MethodDescriptorDecoder.decryptString.
                throw new RuntimeException(MethodDescriptorDecoder.decryptString("", (byte) 91, 69));
            }
            byte[] strKeyBytes = new byte[8];
            // Splits the key into 8 bytes, most significant first: byte i is key << 8i >>> 56, so
            // key 0x0102030405060708 gives 01, 02, up to 08.
            strKeyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                strKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // DESKeySpec takes the first 8 bytes of the array. The IV is 8 zero bytes, so the same
            // key and ciphertext always give the same text.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(strKeyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text at this index is decoded to bytes and decrypted; the result is read
            // as UTF-8 and cached before it is returned.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Bootstrap for every string site. It finds a static method of this class by a name and
     * descriptor built at run time, adapts it with asType to the site's type, and wraps it in a
     * MutableCallSite. Lookup or type errors become a RuntimeException whose message includes the
     * site name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PluginUnloader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringUnscrambler.decrypt("", (byte) 125, 68), PluginUnloader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decodeText("", (byte) 125, 67) + name + ConfigTextLookup.decrypt("", (byte) 125, 68) + type.toString(), e);
        }
    }

    /**
     * Builds the key bytes from stringSeedKey the same way a does, then fills encodedStrings from
     * calls to static helper classes.
     */
    private static void initStringTables() {
        try {
            long key = stringSeedKey ^ 0x1e90cd6d2c3ae1caL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] strKeyBytes = new byte[8];
            strKeyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                strKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(strKeyBytes)), new IvParameterSpec(new byte[8]));
            // partA is 1 and partB starts at 0, so the body runs once, with partB equal to 0.
            for (int partA = 1, partB = 0; partB < partA; partB++) {
                switch (partB) {
                    // This branch fills all nine slots, one for each index that unload uses.
                    case 0:
                        encodedStrings[0] = TextDecoder.decryptString("", (byte) 44, 69);
                        encodedStrings[1] = TextDecoder.decodeText("", (byte) 44, 67);
                        encodedStrings[2] = StringUnmasker.unscramble("", (byte) 44, 70);
                        encodedStrings[3] = CharDecoder.decodeString("", (byte) 44, 66);
                        encodedStrings[4] = StringUnscrambler.decode("", (byte) 44, 65);
                        encodedStrings[5] = StringUnmasker.decryptString("", (byte) 44, 69);
                        encodedStrings[6] = StringRestorer.decodeString("", (byte) 44, 66);
                        encodedStrings[7] = StringUnmasker.decrypt("", (byte) 44, 68);
                        encodedStrings[8] = ConfigTextLookup.decodeString("", (byte) 44, 66);
                        break;
                    case 1:
                        encodedStrings[0] = TextUnmasker.decryptString("", (byte) 44, 69);
                        encodedStrings[1] = CipherText.unscramble("", (byte) 44, 70);
                        encodedStrings[2] = DescriptorDecoder.decode("", (byte) 44, 65);
                        encodedStrings[3] = StringDecipher.decryptString("", (byte) 44, 69);
                        encodedStrings[4] = TextRestorer.decrypt("", (byte) 44, 68);
                        encodedStrings[5] = MessageDecoder.decode("", (byte) 44, 65);
                        encodedStrings[6] = PayloadDecoder.unscramble("", (byte) 44, 70);
                        encodedStrings[7] = StringUnscrambler.decryptString("", (byte) 44, 69);
                        encodedStrings[8] = PayloadDecoder.decode("", (byte) 44, 65);
                        break;
                    case 2:
                        encodedStrings[0] = LiteralDecoder.decode("", (byte) 44, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ConstantDecoder.decodeString("", (byte) 44, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves through rethrow without wrapping.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each stringSite method works the same way on its own CallSiteLinkage slot: slot 0 here,
     * slots 2 to 9 for the others. On first use it gets the bootstrap handle and calls it with a
     * lookup, an empty name and the (int, long) to String type, then stores the resulting call
     * site. Later calls reuse the stored site.
     */
    private static String stringSite0(int site0a, long site0b) {
        CallSiteLinkage callSiteLinkage0 = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage0 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                // keep stores a value only while the slot is empty, so concurrent first calls end
                // up sharing one call site.
                callSiteLinkage0 = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // from get instead of linking again.
                callSiteLinkage0 = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which site checked against
            // stringSiteType during linking.
            return (String) ((CallSite) callSiteLinkage0.get()).getTarget().invokeExact(site0a, site0b);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, including checked exceptions from a,
            // without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method, a static method of this class with type
     * (Lookup, String, MethodType) returning Object; all nine string sites share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage1 = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage1 == null) {
            try {
                callSiteLinkage1 = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        PluginUnloader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // failure turns reflective lookup errors into LinkageError subclasses, so they can
                // be cached and rethrown like the errors in other slots.
                callSiteLinkage1 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                callSiteLinkage1 = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) callSiteLinkage1.get();
    }

    /**
     * The same parameter list as bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long) returning String, the shape of a and of every stringSite method.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same steps as stringSite0 on slot 2; gives the thread error message.
     */
    private static String stringSite1(int site1a, long site1b) {
        CallSiteLinkage callSiteLinkage2 = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage2 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage2 = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage2.get()).getTarget().invokeExact(site1a, site1b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3; gives the field name of the command map.
     */
    private static String stringSite2(int site2a, long site2b) {
        CallSiteLinkage callSiteLinkage3 = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage3 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage3 = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage3 = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage3.get()).getTarget().invokeExact(site2a, site2b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4; gives the command cleanup error message.
     */
    private static String stringSite3(int site3a, long site3b) {
        CallSiteLinkage callSiteLinkage4 = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage4 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage4 = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage4 = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage4.get()).getTarget().invokeExact(site3a, site3b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5; gives the first field name in the second reflective block.
     */
    private static String stringSite4(int site4a, long site4b) {
        CallSiteLinkage callSiteLinkage5 = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage5 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage5 = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage5 = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage5.get()).getTarget().invokeExact(site4a, site4b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; gives the first multimap field name.
     */
    private static String stringSite5(int site5a, long site5b) {
        CallSiteLinkage callSiteLinkage6 = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage6 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage6 = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage6 = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage6.get()).getTarget().invokeExact(site5a, site5b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; gives the second multimap field name.
     */
    private static String stringSite6(int site6a, long site6b) {
        CallSiteLinkage callSiteLinkage7 = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage7 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage7 = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage7 = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage7.get()).getTarget().invokeExact(site6a, site6b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8; gives the error message for the second reflective block.
     */
    private static String stringSite7(int site7a, long site7b) {
        CallSiteLinkage callSiteLinkage8 = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage8 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage8 = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage8 = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage8.get()).getTarget().invokeExact(site7a, site7b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9; gives the class loader close error message.
     */
    private static String stringSite8(int site8a, long site8b) {
        CallSiteLinkage callSiteLinkage9 = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage9 == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                callSiteLinkage9 = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle, args), null);
            } catch (LinkageError failure) {
                callSiteLinkage9 = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage9.get()).getTarget().invokeExact(site8a, site8b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches linked values or linkage failures in ten slots shared by all callers: slot 1 holds
     * the bootstrap handle, and slots 0 and 2 to 9 hold the nine string call sites. Once a slot is
     * set, keep never replaces it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the slot holds after the attempt; the caller's own value comes back
         * only if its compareAndSet won.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(slot);
        }

        /**
         * Rethrows the stored error on every call, so a failed slot fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2]. An Error passes through unchanged; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It invokes
         * the bootstrap and returns the result through an identity handle for the class in
         * args[2], which converts the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a cause that is already a LinkageError as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts, and any
         * other exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Attaches the inner cause when there is one, else the exception itself, so the stack
            // trace reaches the first failure.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Uses the same unchecked cast as rethrow: the cast to T is erased, so the throwable
         * leaves unchanged, and the RuntimeException return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
