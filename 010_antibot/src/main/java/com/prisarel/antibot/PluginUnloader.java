/*
 * Unloads a BungeeCord plugin at runtime: it disables the plugin, detaches its listeners,
 * commands, tasks and threads, removes it from the PluginManager's internal maps by reflection,
 * and closes its class loader. Log message prefixes and reflective field names are not literals.
 * Each one comes from a helper method that links a call site once, caches it in a CallSiteLinkage
 * cell, and invokes it with an int index and a long key. Encoded strings are stored in
 * encryptedStrings by the static initializer, and a() turns one entry into plain text on demand
 * and caches it in decryptedStrings. Class initialization runs that setup before unloadPlugin can
 * execute.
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

public class PluginUnloader {

    /**
     * Each message or field-name lookup in unloadPlugin uses an index field and a key field, and
     * some also use a mask field that is XORed into the key at the call. For example,
     * disableMessage receives disableMessageKey ^ disableMessageMask, while commandMapName
     * receives commandMapNameKey unchanged.
     */
    private static long commandMessageMask;

    /**
     * Maximum wait, in milliseconds, that unloadPlugin gives each plugin thread to finish after
     * interrupting it; Thread.join treats zero as waiting forever.
     */
    private static long joinTimeoutMillis;

    private static int encryptedStringCount;

    /**
     * Set inside initEncryptedStrings; its value is XORed with a fixed constant to form the 64-bit
     * key whose bytes build the cipher key there.
     */
    private static long cipherKey;

    private static long closeMessageMask;

    private static int fieldMessageArgCount;

    private static long fieldMessageKey;

    private static int closeMessageArgCount;

    private static int commandMapNameIndex;

    private static long disableMessageMask;

    private static int otherMultimapAccessible;

    private static int decryptedStringCount;

    private static int fieldMessageIndexMask;

    private static long disableMessageKey;

    private static int disableMessageArgCount;

    private static long closeMessageKey;

    /**
     * First handler position closed in unloadPlugin's handler loop; handlers before this index are
     * left open.
     */
    private static int handlerStartIndex = 0 >>> 118 | 0 << ~118 + 1;

    private static int commandMessageIndex;

    private static long pluginMapNameMask;

    private static long commandMessageKey;

    private static long threadMessageMask;

    private static int closeMessageIndex;

    private static int disableMessageIndex = Integer.reverse(0);

    private static long otherMultimapNameMask;

    private static int multimapNameIndex;

    private static int multimapAccessible;

    private static int commandMapAccessible;

    private static long multimapNameKey;

    private static int otherMultimapNameIndex;

    private static int pluginMapNameIndex;

    private static long threadMessageKey;

    private static int threadMessageArgCount;

    private static int threadMessageIndex;

    private static int fieldMessageIndex;

    private static long commandMapNameKey;

    /**
     * Base64 text of each encrypted string, indexed by id; a() decodes entry id the first time
     * that id is requested.
     */
    private static String[] encryptedStrings;

    /**
     * Cache of decrypted strings, parallel to encryptedStrings; a null slot means that id has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int commandMessageArgCount;

    private static int pluginMapAccessible;

    private static long otherMultimapNameKey;

    private static long pluginMapNameKey;

    static {
        // Obfuscated constants used as string indices, keys, flags and array sizes.
        disableMessageKey = Long.reverse(8_299_712_741_616_350_896L);
        // Keys and masks are stored bit-reversed and restored with Long.reverse or
        // Integer.reverse, or computed with shift expressions, so their working values exist only
        // after this block runs.
        disableMessageMask = Long.reverse(6_341_068_275_337_658_368L);
        disableMessageArgCount = 0 >>> 31 | 0 << -31;
        joinTimeoutMillis = Long.reverse(855_683_929_200_394_240L);
        threadMessageIndex = 67_108_864 >>> 26 | 67_108_864 << -26;
        threadMessageKey = Long.reverse(8_299_712_741_616_350_896L);
        threadMessageMask = Long.reverse(6_341_068_275_337_658_368L);
        threadMessageArgCount = 0 >>> 72 | 0 << ~72 + 1 & ~0;
        commandMapNameIndex = 8192 >>> 204 | 8192 << ~204 + 1;
        commandMapNameKey = Long.reverse(3_111_565_970_885_539_504L);
        commandMapAccessible = 524_288 >>> 211 | 524_288 << ~211 + 1 & ~0;
        commandMessageIndex = 1_572_864 >>> 19 | 1_572_864 << ~19 + 1 & ~0;
        commandMessageKey = Long.reverse(8_299_712_741_616_350_896L);
        commandMessageMask = Long.reverse(6_341_068_275_337_658_368L);
        commandMessageArgCount = Integer.reverse(0);
        pluginMapNameIndex = 8_388_608 >>> 149 | 8_388_608 << -149 & ~0;
        pluginMapNameKey = Long.reverse(8_299_712_741_616_350_896L);
        pluginMapNameMask = Long.reverse(6_341_068_275_337_658_368L);
        pluginMapAccessible = 16_384 >>> 238 | 16_384 << ~238 + 1;
        multimapNameIndex = 20_480 >>> 172 | 20_480 << ~172 + 1;
        multimapNameKey = Long.reverse(3_111_565_970_885_539_504L);
        multimapAccessible = Integer.reverse(Integer.MIN_VALUE);
        otherMultimapNameIndex = -1_073_741_824 >>> 157 | -1_073_741_824 << ~157 + 1;
        otherMultimapNameKey = Long.reverse(8_299_712_741_616_350_896L);
        otherMultimapNameMask = Long.reverse(6_341_068_275_337_658_368L);
        otherMultimapAccessible = Integer.reverse(Integer.MIN_VALUE);
        fieldMessageIndex = Integer.reverse(-536_870_912);
        fieldMessageIndexMask = -1 >>> 152 | -1 << ~152 + 1 & ~0;
        fieldMessageKey = Long.reverse(3_111_565_970_885_539_504L);
        fieldMessageArgCount = Integer.reverse(0);
        closeMessageIndex = 1 >>> 189 | 1 << ~189 + 1 & ~0;
        closeMessageKey = Long.reverse(8_299_712_741_616_350_896L);
        closeMessageMask = Long.reverse(6_341_068_275_337_658_368L);
        closeMessageArgCount = 0 >>> 213 | 0 << -213 & ~0;
        decryptedStringCount = 1_073_741_826 >>> 254 | 1_073_741_826 << -254 & ~0;
        encryptedStringCount = Integer.reverse(-1_879_048_192);

        // Both tables must be allocated before initEncryptedStrings writes into encryptedStrings,
        // and any id passed to a() must be below decryptedStringCount.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];

        // Fill the encoded string table.
        initEncryptedStrings();
    }

    /**
     * Bootstrap for a dynamically linked call site, and its parameters match bootstrapType(). It
     * looks up a static method of this class whose name and descriptor are built at runtime. It
     * adapts that method to the requested call site type with asType and returns it in a
     * MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose message
     * includes the call site name and type.
     */
    private static Object bootstrapCallSite(
        MethodHandles.Lookup callerLookup, String callSiteName, MethodType callSiteType) {
        try {
            MethodHandle bootstrapMethod = callerLookup.findStatic(
                PluginUnloader.class,
                new String(new byte[] {97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(
                    StringTable.decode("", (byte) 68, 65),
                    PluginUnloader.class.getClassLoader()));
            // asType throws WrongMethodTypeException if the found method cannot be converted to
            // callSiteType, and the catch below wraps that exception.
            return new MutableCallSite(bootstrapMethod.asType(callSiteType));
        } catch (Exception exception) {
            throw new RuntimeException(
                TextTable.resolve("", (byte) 68, 68)
                    + callSiteName
                    + TextFragments.decode("", (byte) 68, 65)
                    + callSiteType.toString(),
                exception);
        }
    }

    // Fills encryptedStrings with the encoded string table.
    private static void initEncryptedStrings() {
        // Any failure here, including a missing algorithm or an index beyond the table, is
        // rethrown unchanged through rethrow. Because this runs from the static initializer, the
        // class then fails to initialize.
        try {
            cipherKey = 967_934_874_142_995_662L;
            // For example, if the XOR gave 0x0102030405060708, the loop below would produce key
            // bytes 01, 02, 03, 04, 05, 06, 07, 08, most significant byte first.
            long key = cipherKey ^ 0x948175fe825caeccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // Create the decryption key.
            byte[] keyBytes = new byte[8];
            // Byte 0 is the top eight bits. Each later byte i shifts its bits to the top with key
            // << i*8, then keeps only those bits with >>> 56.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // DESKeySpec reads only the first eight bytes of keyBytes, which is exactly this
            // array.
            cipher.init(
                Cipher.DECRYPT_MODE,
                factory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

            // Populate the encryptedStrings array.
            int chunkCount = 1;
            // Each chunk number selects one batch of table writes. The loop runs chunk from 0 up
            // to chunkCount minus one, so the table must have room for every index that case 0
            // writes, at least nine entries.
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                switch (chunk) {
                    case 0:
                        encryptedStrings[0] = StringFragments.decode("", (byte) 119, 65);
                        encryptedStrings[1] = TextTable.unmask("", (byte) 119, 66);
                        encryptedStrings[2] = EncodedText.decode("", (byte) 119, 65);
                        encryptedStrings[3] = TextTable.decode("", (byte) 119, 65);
                        encryptedStrings[4] = EncodedStrings.unmask("", (byte) 119, 66);
                        encryptedStrings[5] = StringPool.resolve("", (byte) 119, 68);
                        encryptedStrings[6] = MessageStrings.restore("", (byte) 119, 70);
                        encryptedStrings[7] = TextPool.unscramble("", (byte) 119, 67);
                        encryptedStrings[8] = MethodDescriptorDecoder.reveal("", (byte) 119, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ByteStringDecoder.reveal("", (byte) 119, 69);
                        encryptedStrings[1] = EncodedText.decode("", (byte) 119, 65);
                        encryptedStrings[2] = StringSource.unmask("", (byte) 119, 66);
                        encryptedStrings[3] = MessageStrings.reveal("", (byte) 119, 69);
                        encryptedStrings[4] = TextSource.unmask("", (byte) 119, 66);
                        encryptedStrings[5] = ExceptionMessages.reveal("", (byte) 119, 69);
                        encryptedStrings[6] = StringTable.restore("", (byte) 119, 70);
                        encryptedStrings[7] = StringResources.resolve("", (byte) 119, 68);
                        encryptedStrings[8] = StringFragments.unscramble("", (byte) 119, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringSource.restore("", (byte) 119, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedText.resolve("", (byte) 119, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked Throwable leave this method without a throws clause, and the
            // throw keyword satisfies the compiler that the method ends here.
            throw rethrow(throwable);
        }
    }

    /**
     * The casts of reflected field values to Map and Multimap are unchecked, and this annotation
     * silences those warnings.
     */
    @SuppressWarnings("unchecked")
    public static void unloadPlugin(Plugin plugin) {
        // Everything below works on the single proxy-wide PluginManager, so the plugin's entries
        // are removed from shared proxy state.
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        // The plugin's class loader is captured first because later steps identify threads and
        // commands by comparing their classes' loaders with this loader, and the last step closes
        // it.
        ClassLoader classloader = plugin.getClass().getClassLoader();

        //disable the plugin and close its log handlers
        try {
            // onDisable runs first, while the plugin's listeners, commands and classes are still
            // available, so its own shutdown code can use them. If onDisable throws, the handler
            // loop is skipped, the error is logged, and unloading continues.
            plugin.onDisable();
            // Closing the logger's handlers releases resources such as files that a handler may
            // hold open.
            Handler[] handlers = plugin.getLogger().getHandlers();
            int length = handlers.length;
            for (int index = handlerStartIndex; index < length; index++) {
                handlers[index].close();
            }
        } catch (Throwable throwable) {
            // Each failure is logged with a prefix string plus the plugin's name, and the unload
            // continues with the next step.
            ErrorLogger.log(
                disableMessage(disableMessageIndex, disableMessageKey ^ disableMessageMask) + plugin.getDescription().getName(),
                throwable, new Object[disableMessageArgCount]);
        }

        //remove listeners and commands
        pluginManager.unregisterListeners(plugin);
        // These two calls remove only what the plugin registered through the PluginManager; the
        // reflective pass further down also removes commands by class loader.
        pluginManager.unregisterCommands(plugin);

        //cancel all tasks
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts running executor tasks and discards queued ones; it does not wait
        // for them to finish.
        plugin.getExecutorService().shutdownNow();

        //stop threads created by the plugin's class loader
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose own class was loaded by the plugin's loader match. A plain
            // java.lang.Thread started by the plugin comes from the bootstrap loader, so it does
            // not match and is left running.
            if (thread.getClass().getClassLoader() != classloader) {
                continue;
            }

            try {
                thread.interrupt();
                // join waits up to joinTimeoutMillis so a thread can react to the interrupt before
                // the class loader is closed further down.
                thread.join(joinTimeoutMillis);
                if (thread.isAlive()) {
                    thread.interrupt();
                }
            } catch (Throwable throwable) {
                ErrorLogger.log(
                    threadMessage(threadMessageIndex, threadMessageKey ^ threadMessageMask) + plugin.getDescription().getName(),
                    throwable, new Object[threadMessageArgCount]);
            }
        }

        // Removes, through the PluginManager's private command map, every command whose class came
        // from the plugin's loader, regardless of how it was registered. Any reflection failure is
        // logged and the unload continues.
        try {
            //remove commands whose classes come from the plugin's class loader
            Field commandsField = PluginManager.class.getDeclaredField(commandMapName(commandMapNameIndex, commandMapNameKey));
            // setAccessible is needed because the map field is declared private inside
            // PluginManager.
            commandsField.setAccessible(commandMapAccessible != 0);

            Map<String, Command> commands = (Map<String, Command>) commandsField.get(pluginManager);
            Iterator<Map.Entry<String, Command>> iterator = commands.entrySet().iterator();
            // Removal goes through the iterator so the map is changed while it is being traversed
            // without a ConcurrentModificationException.
            while (iterator.hasNext()) {
                Map.Entry<String, Command> entry = iterator.next();
                ClassLoader commandClassloader = entry.getValue().getClass().getClassLoader();
                if (commandClassloader == classloader) {
                    iterator.remove();
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(commandMessage(commandMessageIndex, commandMessageKey ^ commandMessageMask) + plugin.getDescription().getName(), throwable, new Object[commandMessageArgCount]);
        }

        // The plugin is removed from the manager's plugin map and from two Multimap fields keyed
        // by plugin. These three steps share one try, so if an early step fails, the remaining
        // ones in this block are skipped.
        try {
            //remove the plugin from the plugin map
            Field pluginsField = PluginManager.class.getDeclaredField(pluginMapName(pluginMapNameIndex, pluginMapNameKey ^ pluginMapNameMask));
            // values().remove deletes one entry whose value equals the plugin, which drops the
            // plugin's name mapping without needing to know its key.
            pluginsField.setAccessible(pluginMapAccessible != 0);
            ((Map<String, Plugin>) pluginsField.get(pluginManager)).values().remove(plugin);

            //remove the entries keyed by the plugin
            Field multimapField = PluginManager.class.getDeclaredField(multimapName(multimapNameIndex, multimapNameKey));
            // removeAll(plugin) drops every value stored under the plugin key and is a no-op if
            // there is none.
            multimapField.setAccessible(multimapAccessible != 0);
            ((Multimap<Plugin, ?>) multimapField.get(pluginManager)).removeAll(plugin);

            // Unlike the first multimap lookup, this name key is XORed with a mask before the
            // lookup.
            Field otherMultimapField = PluginManager.class.getDeclaredField(otherMultimapName(otherMultimapNameIndex, otherMultimapNameKey ^ otherMultimapNameMask));
            otherMultimapField.setAccessible(otherMultimapAccessible != 0);
            ((Multimap<Plugin, ?>) otherMultimapField.get(pluginManager)).removeAll(plugin);
        } catch (Throwable throwable) {
            // The index is ANDed with fieldMessageIndexMask before the call, the only lookup in
            // this method that changes its index.
            ErrorLogger.log(fieldMessage(fieldMessageIndex & fieldMessageIndexMask, fieldMessageKey) + plugin.getDescription().getName(), throwable, new Object[fieldMessageArgCount]);
        }

        // Closing the loader comes last because every earlier step may still need to load classes
        // from it; after close, further class loads through it fail.
        if (classloader instanceof URLClassLoader) {
            try {
                //close the class loader to release its open files
                ((URLClassLoader) classloader).close();
            } catch (Throwable throwable) {
                ErrorLogger.log(
                    closeMessage(closeMessageIndex, closeMessageKey ^ closeMessageMask) + plugin.getDescription().getName(), throwable, new Object[closeMessageArgCount]);
            }
        }
    }

    // Decrypts and caches the string at the given index.
    private static String a(int id, long keyMask)
        throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Removes the caller's mask with 0x1a and the same fixed constant used in
        // initEncryptedStrings, which gives the 64-bit key for this entry.
        long key = keyMask ^ 0x1aL ^ 0x948175fe825caeccL;
        Cipher cipher;
        SecretKeyFactory factory;
        // The cipher work runs only on the first request for an id, and later calls return the
        // cached string from the last line.
        if (decryptedStrings[id] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // The factory or cipher algorithm could not be found, and the message text comes
                // from another string source.
                throw new RuntimeException(StringResources.restore("", (byte) 117, 70));
            }

            // Create the decryption key.
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initEncryptedStrings: byte i holds bits 63-8i down to
            // 56-8i of the key.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(
                Cipher.DECRYPT_MODE,
                factory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, passed through the cipher, and read as UTF-8. A
            // wrong key or corrupt entry surfaces as BadPaddingException or
            // IllegalBlockSizeException and leaves the slot null.
            decryptedStrings[id] =
                new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
            return decryptedStrings[id];
        }

        return decryptedStrings[id];
    }

    /**
     * Generic sneaky throw: at each call the compiler infers T as RuntimeException, so the checked
     * exception is thrown without being declared or wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 holds the linked call site for this lookup. The first call links it through
     * bootstrapHandle and stores either the site or the LinkageError, and each later call reuses
     * that result. The site's target is invoked with exactly (int, long) returning String,
     * matching stringSiteType().
     */
    private static String disableMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell, so every later call to this method
                // rethrows the same error instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the cast to String and the exact int and long argument types to
            // match the target's type, otherwise WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle shared by all the string lookup helpers, and the
     * lookup runs once. A reflective failure is turned into the matching LinkageError and stored,
     * so get() rethrows it on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                    MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature (Lookup, String, MethodType) returning Object, the standard shape of an
     * invokedynamic bootstrap method, which bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The type every string lookup call site must have: (int index, long key) returning String.
     * CallSiteLinkage.site rejects a site whose target differs.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Cell 2; links and invokes exactly like disableMessage and supplies the prefix logged when
     * stopping a thread fails.
     */
    private static String threadMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; yields the name of the PluginManager field read as the command map.
     */
    private static String commandMapName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; yields the prefix logged when the command map cleanup fails.
     */
    private static String commandMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; yields the name of the PluginManager field read as the plugin map.
     */
    private static String pluginMapName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; yields the name of the first Multimap field cleared for the plugin.
     */
    private static String multimapName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; yields the name of the second Multimap field cleared for the plugin.
     */
    private static String otherMultimapName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; yields the prefix logged when the plugin map or multimap removal fails.
     */
    private static String fieldMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; yields the prefix logged when closing the class loader fails, the last of the ten
     * cells.
     */
    private static String closeMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches lazily bootstrapped call sites, one cell per site.
    private static final class CallSiteLinkage {

        /**
         * Ten slots, indexed 0 to 9 by the helper methods above. A slot stays null until its first
         * link attempt, and after that it is never replaced.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);

        /**
         * The linked result, either a CallSite or a MethodHandle; it is null when error is set.
         */
        private final Object value;

        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses a race gets
         * the winner's cell back, so all callers see one result per slot.
         */
        private static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Returns the linked value or throws the stored LinkageError, so a failed link fails every
         * use the same way.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). It rejects a result that is not a
         * CallSite, or whose target type differs from arguments[2], the requested MethodType.
         * Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError, as invokedynamic linkage does.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object produced = bootstrap.invokeWithArguments(arguments);
                if (!(produced instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) produced).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return produced;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Resolves a constant through a bootstrap that must take a Lookup first and at least two
         * parameters. The result is passed through an identity handle of type arguments[2], which
         * casts it to that class or throws ClassCastException.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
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
         * Maps a reflective lookup failure to the LinkageError that a failed bytecode link would
         * raise. If the cause is already a LinkageError, it is returned as is. Otherwise the error
         * is NoSuchFieldError, NoSuchMethodError or IllegalAccessError by type, with
         * IncompatibleClassChangeError for any other case.
         */
        private static LinkageError failure(ReflectiveOperationException cause) {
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

            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked-throw trick as the outer rethrow, so the helper methods can rethrow any
         * Throwable from invokeExact without declaring it.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
