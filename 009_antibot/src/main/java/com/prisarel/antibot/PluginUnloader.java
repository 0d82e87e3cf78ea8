/*
 * Unloads a BungeeCord plugin at runtime. unload runs the plugin's disable hook, removes its
 * listeners, commands, scheduled tasks, executor and threads, clears it from private PluginManager
 * fields through reflection, and closes its class loader. The reflected field names and the
 * error-message prefixes are not literals. Each comes from a small wrapper that lazily links a
 * MutableCallSite through the bootstrap c and caches it in a CallLinkage slot, while a(int, long)
 * decrypts an entry of encryptedStrings and caches the plain text in decryptCache. The static
 * initializer must finish first, because it sets the seed arguments, sizes both arrays and fills
 * encryptedStrings.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUnloader {

    /**
     * Holds the decrypted text for each index. A null entry means that index has not been
     * decrypted yet. The static initializer sizes it to 9.
     */
    private static String[] decryptCache;
    /**
     * Holds Base64 cipher text for each index, filled by initStrings. It has the same length, 9,
     * as decryptCache.
     */
    private static String[] encryptedStrings;
    /**
     * Long key input set in initStrings and XORed with the same 64-bit mask that a(int, long)
     * applies to its own argument.
     */
    private static long desKey;

    /**
     * Tears the plugin down in a fixed order: disable hook, public unregister calls, thread
     * cleanup, reflective registry cleanup, and finally closing the class loader. Each risky step
     * has its own catch, so a failure is logged with the plugin name and the next step still runs.
     */
    public static void unload(Plugin plugin) {
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        // Taken before anything is torn down; every later step uses this loader to tell which
        // threads and commands belong to the plugin.
        ClassLoader pluginClassLoader = plugin.getClass().getClassLoader();

        try {
            // onDisable and closing the logger handlers share one try, so an exception in
            // onDisable skips closing the handlers but not the rest of the unload.
            plugin.onDisable();
            Handler[] handlers = plugin.getLogger().getHandlers();
            int length = handlers.length;
            // zeroIndex is Integer.reverse(0), which is 0, so this walks every handler.
            for (int index = zeroIndex; index < length; index++) {
                handlers[index].close();
            }
        } catch (Throwable t) {
            // The message prefix comes from disableErrorText with seedInt0, which is 0.
            ErrorLogger.logError(disableErrorText(seedInt0, seedLong0) + plugin.getDescription().getName(), t);
        }

        // Public API removal comes first. The reflective command cleanup below then removes any
        // commands left behind whose class came from the plugin loader.
        pluginManager.unregisterListeners(plugin);
        pluginManager.unregisterCommands(plugin);

        ProxyServer.getInstance().getScheduler().cancel(plugin);

        // shutdownNow interrupts running pool tasks and drops queued ones without waiting; threads
        // made outside the pool are handled by the loop below.
        plugin.getExecutorService().shutdownNow();

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches on the class of the Thread object, so a thread is picked only when its
            // Thread subclass was defined by the plugin's class loader.
            if (thread.getClass().getClassLoader() == pluginClassLoader) {
                try {
                    thread.interrupt();
                    // Waits at most joinTimeout milliseconds. A thread still alive after that gets
                    // one more interrupt, and the loop does not wait again.
                    thread.join(joinTimeout);
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable t) {
                    ErrorLogger.logError(threadStopErrorText(seedIntA1 & seedIntB1, seedLong1) + plugin.getDescription().getName(), t);
                }
            }
        }

        try {
            // The field name comes from commandMapFieldName with seedInt2 (2) and a key built by
            // XORing two seed longs.
            Field commandsField = PluginManager.class.getDeclaredField(commandMapFieldName(seedInt2, seedLongA2 ^ seedLongB2));
            // accessibleA is Integer.reverse(Integer.MIN_VALUE), which is 1, so this passes true;
            // accessibleB, C and D also work out to 1.
            commandsField.setAccessible(accessibleA != 0);
            Map<String, Command> commands = (Map<String, Command>) commandsField.get(pluginManager);
            // Removal goes through the iterator, because removing from the map while looping over
            // its entry set would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, Command>> iterator = commands.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Command> map = iterator.next();
                Command value = map.getValue();
                // Removes an entry only when the Command's class was loaded by the plugin loader.
                // An alias that maps to such a command is removed as well.
                if (value.getClass().getClassLoader() == pluginClassLoader) {
                    iterator.remove();
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logError(commandCleanupErrorText(seedInt3, seedLongA3 ^ seedLongB3) + plugin.getDescription().getName(), t);
        }

        try {
            // The three reflective lookups share one try, so if the plugin map field cannot be
            // found, the two multimaps are left untouched.
            Field pluginsField = PluginManager.class.getDeclaredField(pluginMapFieldName(seedIntA4 & seedIntB4, seedLong4));
            pluginsField.setAccessible(accessibleB != 0);
            Map<String, Plugin> plugins = (Map<String, Plugin>) pluginsField.get(pluginManager);
            // Removing through the values view deletes one mapping whose value equals this plugin,
            // and the key it was stored under does not need to be known.
            plugins.values().remove(plugin);

            Field firstMultimapField = PluginManager.class.getDeclaredField(firstMultimapFieldName(seedIntA5 & seedIntB5, seedLong5));
            firstMultimapField.setAccessible(accessibleC != 0);
            Multimap<Plugin, ?> firstMultimap = (Multimap<Plugin, ?>) firstMultimapField.get(pluginManager);
            // removeAll drops every value stored under the plugin key; the value type does not
            // matter here, which is why the multimaps are read as Multimap<Plugin, ?>.
            firstMultimap.removeAll(plugin);

            Field secondMultimapField = PluginManager.class.getDeclaredField(secondMultimapFieldName(seedInt6, seedLong6));
            secondMultimapField.setAccessible(accessibleD != 0);
            Multimap<Plugin, ?> secondMultimap = (Multimap<Plugin, ?>) secondMultimapField.get(pluginManager);
            secondMultimap.removeAll(plugin);
        } catch (Throwable t) {
            ErrorLogger.logError(registryCleanupErrorText(seedInt7, seedLong7) + plugin.getDescription().getName(), t);
        }

        // Closing the loader comes last because every earlier step may still run or load plugin
        // classes. Loaders that are not URLClassLoader instances are left open.
        if (pluginClassLoader instanceof URLClassLoader) {
            try {
                URLClassLoader ucl = (URLClassLoader) pluginClassLoader;
                ucl.close();
            } catch (Throwable t) {
                ErrorLogger.logError(classLoaderCloseErrorText(seedIntA8 & seedIntB8, seedLong8) + plugin.getDescription().getName(), t);
            }
        }
    }

    // Decrypts and caches an entry of encryptedStrings; looked up by name from c
    private static String a(int stringId, long keyBits) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from the caller's long by XORing it with 0x62 and a fixed 64-bit mask.
        // Different keyBits give a different DES key for the same index.
        long keyValue = keyBits ^ 0x62L ^ 0xc7726ea9c6b95522L;
        // Decrypts at most once per index when calls are sequential; later calls return the cached
        // string and ignore keyBits.
        if (decryptCache[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                byte[] cipherRaw = new byte[]{(byte) (2 + 66), (byte) (33 + 36), (byte) (23 + 60),
                        47, (byte) (6 + 61), (byte) (52 + 14), (byte) (11 + 56), (byte) (13 + 34), (byte) (26 + 54),
                        (byte) (9 + 66), (byte) (20 + 47), (byte) (54 + 29), (byte) (51 + 2), (byte) (68 + 12),
                        (byte) (93 + 4), (byte) (92 + 8), (byte) (74 + 26), (byte) (77 + 28), 110, (byte) (6 + 97)};
                // The cipher and key-factory names are built from byte arrays at runtime and
                // looked up through the JCA provider registry.
                cipher = Cipher.getInstance(new String(cipherRaw, StandardCharsets.UTF_8));

                byte[] factoryRaw = new byte[]{(byte) (60 + 8), 69, (byte) (54 + 29)};
                secretKeyFactory = SecretKeyFactory.getInstance(new String(factoryRaw, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing algorithm is turned into an unchecked RuntimeException. The other
                // crypto failures are declared on the method and propagate as checked exceptions.
                throw new RuntimeException(StringDecoderB4.decipher("\u04f0\u04fd\u04fc\u04bf\u04ff\u04fb\u04f6\u04ff\u050a\u04f9\u04c6\u04f9\u0507\u050e\u0504\u04fe\u050c\u0512\u04ce\u085f\u0849\u0859\u085f\u085a\u0863\u0864\u0864\u086a",
                        (byte) 72, 68));
            }
            // Splits keyValue into 8 big-endian bytes. For example, 0x0102030405060708L gives {1,
            // 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyRaw = new byte[8];
            keyRaw[0] = ((byte) (keyValue >>> 56));
            for (int k = 1; k < 8; k++) {
                // Shifting left by 8k moves byte k to the top, and the unsigned shift right by 56
                // isolates it; k = 1 takes bits 55 to 48.
                keyRaw[k] = ((byte) (keyValue << (8 * k) >>> 56));
            }
            // DESKeySpec reads the first 8 bytes of keyRaw, which is exactly the array built
            // above.
            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyRaw));
            // The IV is eight zero bytes, so decrypting the same text with the same key always
            // gives the same plain text.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The cipher text is Base64-decoded first, and the decrypted bytes are read as UTF-8
            // before they are cached.
            decryptCache[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptCache[stringId];
    }

    // Bootstrap for the string call sites: binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String str, MethodType type) {
        // Bootstrap with the (Lookup, String, MethodType) shape from bootstrapType. It ignores the
        // call-site name except in its error message.
        try {
            byte[] methodRaw = new byte[]{97};
            // Resolves a static method of this class from a computed name and descriptor, adapts
            // it with asType to the requested site type, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(PluginUnloader.class, new String(methodRaw, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG.decode("\u0431\u0453\u0455\u0435\u0459\u0478\u0470\u0486\u0472\u0441\u047f\u0475\u0483\u047d\u0446\u046b\u048d\u048c\u0484\u048a\u0484\u0459",
                            (byte) 28, 67), PluginUnloader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or type errors are rethrown as a RuntimeException whose message carries the
            // site name and type, with the original exception as its cause.
            throw new RuntimeException(CallSiteErrorDecoder.decode("\u046c\u0479\u0478\u043b\u047b\u0477\u0472\u047b\u0486\u0475\u0442\u0475\u0483\u048a\u0480\u047a\u0488\u048e\u044a\u07db\u07c5\u07d5\u07db\u07d6\u07df\u07e0\u07e0\u07e6\u045f",
                    (byte) 28, 67) + str + SeparatorDecoder.decipher("\u0443", (byte) 28, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Runs once, from the end of the static initializer, after encryptedStrings has been
     * allocated; an earlier call would fail on the null array.
     */
    private static void initStrings() {
        try {
            desKey = 7913286780021514167L;

            long keyValue = desKey ^ 0xc7726ea9c6b95522L;

            byte[] cipherRaw = new byte[]{68, (byte) (32 + 37), (byte) (60 + 23),
                    (byte) (9 + 38), (byte) (61 + 6), 66, (byte) (59 + 8), (byte) (16 + 31), (byte) (49 + 31),
                    (byte) (69 + 6), (byte) (39 + 28), (byte) (9 + 74), (byte) (42 + 11), (byte) (19 + 61),
                    (byte) (88 + 9), (byte) (61 + 39), (byte) (21 + 79), (byte) (79 + 26), (byte) (38 + 72),
                    (byte) (73 + 30)};
            Cipher cipherT = Cipher.getInstance(new String(cipherRaw, StandardCharsets.UTF_8));

            byte[] factoryRaw = new byte[]{68, (byte) (8 + 61), 83};
            SecretKeyFactory factoryT = SecretKeyFactory.getInstance(new String(factoryRaw, StandardCharsets.UTF_8));

            byte[] keyRaw = new byte[8];
            keyRaw[0] = ((byte) (keyValue >>> 56));
            for (int k = 1; k < 8; k++) {
                keyRaw[k] = ((byte) (keyValue << (8 * k) >>> 56));
            }

            SecretKey key = factoryT.generateSecret(new DESKeySpec(keyRaw));
            cipherT.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // With autoI starting at 0 and a bound of 1, the body runs once and case 0 fills slots
            // 0 through 8.
            for (int autoI = 0; autoI < 1; autoI++) {
                switch (autoI) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderI.unshift("\u051e\u04fe\u052a\u050a\u04f6\u0532\u04fb\u052c\u053a\u053c\u04fb\u051f\u0509\u050f\u051b\u0517\u0502\u053d\u0512\u0542\u0548\u0534\u0539\u050c\u053b\u0522\u0541\u052f\u054b\u0540\u0531\u0542\u0542\u0540\u052d\u0555\u0529\u0519\u0557\u0528\u053a\u055d\u052b\u0524",
                                (byte) 0, 70);
                        encryptedStrings[1] = StringDecoderG.deobfuscate("\u052e\u050a\u04e9\u0524\u0514\u052f\u051b\u053a\u0531\u0508\u04fb\u0539\u0536\u04fe\u0544\u0503\u0505\u0525\u051d\u0543\u04fb\u0542\u051b\u0537\u0519\u0528\u0508\u052e\u0545\u0510\u0540\u0514\u0525\u054b\u0530\u054a\u0513\u054a\u0547\u0554\u050f\u0536\u0515\u053d\u0518\u055b\u052c\u0542\u0560\u055b\u0531\u0526\u054a\u055f\u0548\u0568\u055f\u053b\u052f\u053f\u054b\u0560\u0533\u0566",
                                (byte) 0, 69);
                        encryptedStrings[2] = StringDecoderF2.decode("\u0404\u0428\u0407\u03e7\u040a\u0401\u03ea\u0420\u042b\u042c\u0435\u0407\u0412\u0423\u0414\u03f3\u042a\u0429\u042b\u0438\u043f\u0441\u0408\u0409",
                                (byte) 0, 67);
                        encryptedStrings[3] = StringDecoderC2.deobfuscate("\u052e\u050a\u04e9\u0524\u0514\u052f\u051b\u053a\u0531\u0508\u04fc\u053a\u0516\u050c\u0530\u051e\u051c\u0546\u0520\u0532\u0527\u0500\u0513\u050b\u051f\u0520\u0507\u050d\u052e\u050f\u053e\u0525\u0544\u054e\u0524\u052b\u054f\u053a\u0546\u053d\u0515\u0553\u0516\u0524",
                                (byte) 0, 69);
                        encryptedStrings[4] = StringDecoderB4.unshift("\u04f2\u0504\u0507\u0509\u0523\u0502\u04f3\u0524\u04f3\u0519\u051b\u0504",
                                (byte) 0, 70);
                        encryptedStrings[5] = StringDecoderH2.decipher("\u040e\u0421\u0418\u0404\u03f0\u03fe\u03fe\u03ed\u040e\u0438\u0434\u0424\u03f6\u042a\u042c\u0416\u03fd\u03f8\u042b\u042d\u03f9\u043d\u0423\u0434\u0437\u0423\u0449\u0416\u03fc\u043f\u0420\u0417",
                                (byte) 0, 68);
                        encryptedStrings[6] = StringDecoderA3.unmask("\u00cd\u00d6\u00f7\u00dc\u00bb\u00af\u00fd\u00ee\u00f3\u00d9\u00cc\u00f5\u0105\u00c0\u0106\u0102\u00fc\u00e6\u0106\u00dd\u00dd\u00ed\u010a\u00fe\u00e1\u010f\u00c9\u010d\u00ec\u0100\u00d1\u0118",
                                (byte) 0, 65);
                        encryptedStrings[7] = StringDecoderD2.decipher("\u0427\u0403\u03e2\u041d\u040d\u0428\u0414\u0433\u042a\u0401\u03f5\u0433\u040f\u0405\u0429\u0417\u0415\u043f\u0419\u042b\u0420\u03ff\u0412\u041a\u0413\u0441\u0423\u0407\u0429\u040a\u0423\u044b\u0424\u0424\u042a\u042c\u0452\u040c\u042d\u0444\u0424\u043f\u0440\u044f\u0410\u0435\u0438\u043c\u042e\u042c\u041d\u0442\u0463\u0440\u0437\u0466\u041c\u043c\u0433\u0420\u0443\u0456\u0434\u042a\u0447\u0448\u046f\u0466\u0472\u045d\u0444\u0447\u042d\u0472\u0432\u0456\u046b\u0445\u0466\u0434\u0471\u0469\u0440\u0461\u0480\u0471\u0448\u0449",
                                (byte) 0, 68);
                        encryptedStrings[8] = StringDecoderE.deobfuscate("\u052e\u050a\u04e9\u0524\u0514\u052f\u051b\u053a\u0531\u0508\u04fc\u0513\u052b\u050b\u050f\u053c\u04fc\u0504\u0541\u0502\u0522\u0508\u054c\u050b\u053a\u0504\u0530\u0509\u0539\u0541\u051d\u053f\u053e\u054e\u0515\u0534\u0544\u0531\u0558\u0538\u0532\u0555\u0539\u053b\u0520\u0539\u053a\u053c\u051d\u052e\u0543\u0569\u0525\u052a\u0539\u0547\u0569\u054b\u053c\u0570\u054a\u0546\u0574\u0533",
                                (byte) 0, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderF.decipher("\u0417\u03f7\u0423\u0403\u03ef\u042b\u03f4\u0425\u0433\u0435\u03f4\u0418\u0402\u0408\u0414\u0410\u03fb\u0436\u040b\u043b\u0441\u042d\u0432\u0405\u0434\u041b\u043a\u0428\u0444\u0439\u042a\u043b\u0417\u043e\u041d\u0403\u0431\u044b\u040d\u0433\u0420\u0409\u044e\u041d",
                                (byte) 0, 68);
                        encryptedStrings[1] = StringDecoderA2.decipher("\u0427\u0403\u03e2\u041d\u040d\u0428\u0414\u0433\u042a\u0401\u03f4\u0432\u042f\u03f7\u043d\u03fc\u03fe\u041e\u0416\u043c\u03f4\u043b\u0414\u0430\u0412\u0421\u0401\u0427\u043e\u0409\u0439\u040d\u041e\u0444\u0429\u0443\u040c\u0443\u0440\u044d\u0408\u042f\u040e\u0436\u0411\u0454\u0425\u043b\u0459\u0454\u042a\u041f\u0443\u045d\u0424\u0461\u0439\u0423\u041a\u0427\u0436\u0446\u0424\u0466",
                                (byte) 0, 68);
                        encryptedStrings[2] = StringDecoderE.unscramble("\u00ce\u00f2\u00d1\u00b1\u00d4\u00cb\u00b4\u00ea\u00f5\u00f6\u00fd\u00bd\u00e4\u00c4\u00da\u00df\u00bf\u00c9\u0106\u0102\u00d8\u00e5\u00d2\u00d3",
                                (byte) 0, 66);
                        encryptedStrings[3] = StringDecoderF2.unscramble("\u00f1\u00cd\u00ac\u00e7\u00d7\u00f2\u00de\u00fd\u00f4\u00cb\u00bf\u00fd\u00d9\u00cf\u00f3\u00e1\u00df\u0109\u00e3\u00f5\u00ea\u00c3\u00d6\u00ce\u00e2\u00e3\u00ca\u00d0\u00f1\u00d2\u0101\u00e8\u00d5\u0112\u00d6\u00d8\u00fc\u010d\u0117\u0117\u00db\u00e1\u011f\u0116\u00f2\u0123\u011a\u011a\u0120\u00fe\u0120\u0106\u00fc\u012b\u00f2\u00f3",
                                (byte) 0, 66);
                        encryptedStrings[4] = StringDecoderD.decode("\u03ee\u041f\u0428\u0428\u03e8\u042d\u0407\u042c\u03ff\u0423\u0404\u0407\u0403\u0434\u041c\u042d\u041e\u043d\u0418\u0432\u042d\u041b\u0408\u0409",
                                (byte) 0, 67);
                        encryptedStrings[5] = StringDecoder2.decipher("\u040e\u0421\u0418\u0404\u03f0\u03fe\u03fe\u03ed\u040e\u0438\u0434\u0424\u03f6\u042a\u042c\u0416\u03fd\u03f8\u042b\u042d\u03f9\u0432\u0404\u042d\u0421\u0418\u0412\u0408\u0408\u0448\u0445\u0435",
                                (byte) 0, 68);
                        encryptedStrings[6] = StringDecoderD.deobfuscate("\u050a\u0513\u0534\u0519\u04f8\u04ec\u053a\u052b\u0530\u0516\u0509\u0532\u0542\u04fd\u0543\u053f\u0539\u0523\u0543\u051a\u051a\u0522\u0516\u053e\u0522\u0538\u0521\u0543\u054b\u0531\u050e\u0546",
                                (byte) 0, 69);
                        encryptedStrings[7] = StringDecoderF.unscramble("\u00f1\u00cd\u00ac\u00e7\u00d7\u00f2\u00de\u00fd\u00f4\u00cb\u00bf\u00fd\u00d9\u00cf\u00f3\u00e1\u00df\u0109\u00e3\u00f5\u00ea\u00c9\u00dc\u00e4\u00dd\u010b\u00ed\u00d1\u00f3\u00d4\u00ed\u0115\u00ee\u00ee\u00f4\u00f6\u011c\u00d6\u00f7\u010e\u00ee\u0109\u010a\u0119\u00da\u00ff\u0102\u0106\u00f8\u00f6\u00e7\u010c\u012d\u010a\u0101\u0130\u00e6\u0106\u00fd\u00ea\u010d\u0120\u00fe\u00f4\u0111\u0112\u0139\u0130\u013c\u0127\u010e\u0111\u00f7\u013c\u00fa\u012b\u0138\u0141\u0122\u0101\u0119\u0148\u0140\u011e\u0147\u0115\u0112\u0113",
                                (byte) 0, 66);
                        encryptedStrings[8] = StringDecoderI.decipher("\u0427\u0403\u03e2\u041d\u040d\u0428\u0414\u0433\u042a\u0401\u03f5\u040c\u0424\u0404\u0408\u0435\u03f5\u03fd\u043a\u03fb\u041b\u0401\u0445\u0404\u0433\u03fd\u0429\u0402\u0432\u043a\u0416\u0438\u0437\u0447\u040e\u042d\u043d\u042a\u0451\u0431\u042b\u044e\u0432\u0434\u0419\u0432\u0433\u0435\u0416\u0427\u043c\u0462\u041e\u041b\u0441\u0440\u0443\u043f\u0434\u045c\u0449\u0438\u0455\u0441",
                                (byte) 0, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TableEntryDecoder.unscramble("\u00d7\u00e9\u00c2\u00b8\u00e8\u00d5\u00d3\u00ca\u00d9\u00ca\u00fe\u00ee\u0100\u00d2\u00be\u00d7\u00d2\u0105\u010b\u00e9\u00cc\u00d5\u00d2\u00d3",
                                (byte) 0, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder2.decipher("\u042e\u041b\u0410\u0403\u0403\u0426\u0405\u0413\u041f\u0435\u03f7\u0412\u0439\u042a\u043b\u0419\u0409\u0433\u0431\u0411\u03f8\u0403\u0430\u0443\u0402\u0437\u0410\u0431\u0445\u0429\u0435\u0426",
                                (byte) 0, 68);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            // rethrow lets a checked exception leave the static initializer unwrapped; the JVM
            // then reports any failure here as an ExceptionInInitializerError.
            throw rethrow(ex);
        }
    }

    /**
     * Throws the argument unchanged while the compiler treats it as unchecked, because T is
     * inferred as RuntimeException at the call site. The method never returns; its return type
     * only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }
    /**
     * Integer.reverse(0) is 0; this field is the start index for the handler loop in unload.
     */
    private static int zeroIndex = Integer.reverse(0);

    /**
     * Returns the prefix for disable failures. On its first call it links the call site and stores
     * it in slot 0; later calls reuse it.
     */
    private static String disableErrorText(int pos, long k) {
        // A slot read as null means not yet linked. A slot holding a failure makes get() rethrow
        // that same LinkageError on every call.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                // The call-site name is passed only to the bootstrap, and siteType fixes the
                // target signature to (int, long) String.
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact descriptor (int, long) String, so the String cast and
            // the primitive argument types must not change.
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            // Rethrows whatever the target threw without wrapping it.
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Resolves the bootstrap c once and keeps the handle in slot 1, which all nine string wrappers
     * share.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PluginUnloader.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // A reflective lookup failure is converted to the matching LinkageError before
                // caching, so every later call throws an Error rather than a checked exception.
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    /**
     * Describes c: (Lookup, String, MethodType) returning Object. It must match c exactly or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arr = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Describes the string sites: (int, long) returning String, the shape every wrapper passes to
     * invokeExact.
     */
    private static MethodType siteType() {
        Class<?>[] arr = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, arr);
    }

    /**
     * Same scheme as disableErrorText, using slot 2. The caller passes seedIntA1 & seedIntB1,
     * which is 1 & -1 = 1.
     */
    private static String threadStopErrorText(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 3; the caller passes seedInt2, which is Integer.reverse(1 << 30) = 2.
     */
    private static String commandMapFieldName(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 4; the caller passes seedInt3, a rotation of 24576 right by 13 bits, which gives 3.
     */
    private static String commandCleanupErrorText(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 5; the caller passes seedIntA4 & seedIntB4, which is 4 & -1 = 4.
     */
    private static String pluginMapFieldName(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 6; the caller passes seedIntA5 & seedIntB5, which is 5 & -1 = 5.
     */
    private static String firstMultimapFieldName(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 7; the caller passes seedInt6, a rotation of 402653184 right by 26 bits, which gives 6.
     */
    private static String secondMultimapFieldName(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(7);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 8; the caller passes seedInt7, 14680064 rotated right by 21 bits, which gives 7.
     */
    private static String registryCleanupErrorText(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(8);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    /**
     * Slot 9, the last of the ten CallLinkage cells; the caller passes seedIntA8 & seedIntB8,
     * which is 8 & -1 = 8.
     */
    private static String classLoaderCloseErrorText(int pos, long k) {
        CallLinkage callLinkage = CallLinkage.cells.get(9);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError ex) {
                callLinkage = CallLinkage.keep(9, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(pos, k);
        } catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static int seedIntB8;
    private static int seedIntA4;
    private static long seedLong7;
    private static int seedIntB1;
    private static int seedInt0;
    private static long seedLongB2;
    private static int seedIntA8;
    private static long seedLong8;
    private static int seedIntB4;
    private static long seedLong6;
    private static int accessibleB;
    private static long seedLongA2;
    private static long seedLongA3;
    private static int seedInt2;
    private static int seedInt7;
    private static int cacheSize;
    private static int accessibleC;
    private static long seedLong1;
    private static long seedLong5;
    private static int accessibleA;
    private static int seedIntA5;
    private static int accessibleD;
    private static int encryptedSize;
    private static int seedIntB5;
    private static long seedLongB3;
    private static int seedInt6;
    private static long seedLong0;
    private static int seedInt3;
    private static long joinTimeout;
    private static long seedLong4;
    private static int seedIntA1;

    static {
        // Each value is a bit reversal or a rotation of a constant. The int arguments work out to
        // 0 through 8, one per wrapper, matching the nine indexes of encryptedStrings and
        // decryptCache.
        seedInt0 = Integer.reverse(0);
        seedLong0 = Long.reverse(-6054985149191976010L);
        joinTimeout = Long.reverse(855683929200394240L);
        seedIntA1 = Integer.reverse(Integer.MIN_VALUE);
        seedIntB1 = Integer.reverse(-1);
        seedLong1 = Long.reverse(-6054985149191976010L);
        seedInt2 = Integer.reverse(1073741824);
        seedLongA2 = Long.reverse(-1299183942688732234L);
        seedLongB2 = Long.reverse(5044031582654955520L);
        accessibleA = Integer.reverse(Integer.MIN_VALUE);
        // A shift distance is taken mod 32 for int, so 237 acts as 13. 24576 >>> 13 is 3, and the
        // left half shifts every set bit out, leaving 3.
        seedInt3 = (24576 >>> 237 | 24576 << ~237 + 1) & ~0;
        seedLongA3 = Long.reverse(-1299183942688732234L);
        seedLongB3 = Long.reverse(5044031582654955520L);
        seedIntA4 = 2048 >>> 233 | 2048 << -233;
        seedIntB4 = Integer.reverse(-1);
        seedLong4 = Long.reverse(-6054985149191976010L);
        accessibleB = Integer.reverse(Integer.MIN_VALUE);
        seedIntA5 = 1310720 >>> 50 | 1310720 << -50;
        seedIntB5 = -1 >>> 137 | -1 << -137;
        seedLong5 = Long.reverse(-6054985149191976010L);
        accessibleC = Integer.reverse(Integer.MIN_VALUE);
        seedInt6 = (402653184 >>> 218 | 402653184 << ~218 + 1) & ~0;
        seedLong6 = Long.reverse(-6054985149191976010L);
        accessibleD = 1073741824 >>> 62 | 1073741824 << -62;
        seedInt7 = 14680064 >>> 21 | 14680064 << -21;
        seedLong7 = Long.reverse(-6054985149191976010L);
        seedIntA8 = Integer.reverse(268435456);
        seedIntB8 = (-1 >>> 116 | -1 << -116) & ~0;
        seedLong8 = Long.reverse(-6054985149191976010L);
        // 18432 >>> 11 is 9, and the left-shift half becomes 0, so cacheSize is 9;
        // Integer.reverse(0x90000000) also gives 9 for encryptedSize.
        cacheSize = (18432 >>> 75 | 18432 << ~75 + 1) & ~0;
        encryptedSize = Integer.reverse(-1879048192);
        decryptCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Must come after both arrays are allocated, since initStrings writes into
        // encryptedStrings.
        initStrings();
    }

    /**
     * Caches the result of a one-time linkage step per slot: either a value (call site or method
     * handle) or the LinkageError it failed with.
     */
    private static final class CallLinkage {
        /**
         * Ten slots: 1 holds the bootstrap handle, and 0 plus 2 through 9 hold one call site per
         * string wrapper.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError failure;

        CallLinkage(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        static CallLinkage keep(int id, Object value, LinkageError failure) {
            // compareAndSet keeps whichever result was stored first when threads race. Reading the
            // slot back makes every caller use that same object, even if its own attempt lost.
            cells.compareAndSet(id, null, new CallLinkage(value, failure));
            return cells.get(id);
        }

        /**
         * Rethrows a cached linkage failure on every call instead of retrying the linkage.
         */
        Object get() {
            if (failure != null) {
                throw failure;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> numeric = (Class<?>) args[2];
                return MethodHandles.identity(numeric).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Turns a reflective exception into the LinkageError that direct linking would raise. A
         * cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three more specific exception kinds.
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the underlying cause when there is one, otherwise to the
            // reflective exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Rethrows the failure unchanged while presenting it as unchecked; callers write throw
         * pass(ex) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
