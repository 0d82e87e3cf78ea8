/*
 * Shuts down and detaches a BungeeCord proxy plugin at runtime. unload disables the plugin, closes
 * its log handlers, unregisters its listeners, commands and tasks, stops its executor and threads,
 * strips its entries from PluginManager's private maps by reflection, and finally closes its class
 * loader. Each log prefix and reflected field name comes from a decodeStringN helper, which on
 * first use links a call site through a bootstrap handle and keeps it in a Linkage cell. bootstrap
 * binds sites to a, which decrypts a Base64 entry of encodedStrings with DES and caches it in
 * decodedStrings. The static initializer must size both arrays and fill encodedStrings before any
 * decode call.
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
import java.util.concurrent.ExecutorService;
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
    private static int closeLogArgCount;
    private static int flagsB;
    private static int zeroFlagA;
    private static int stringCacheSize;
    private static int indexZ;
    private static long encodedSize;
    private static long seedAh;
    private static long keyMidPart;
    private static int flagAc;
    private static int encodedCount;
    private static long seedQ;
    private static long keyHighPart;
    private static int flagV;
    private static int threadLogArgCount;
    private static int keyLowPart;
    private static int seedLowA;
    private static int maskH;
    private static long seedAb;
    /**
     * Decrypted strings, indexed the same as encodedStrings; a null slot means that index has not
     * been decoded yet.
     */
    private static String[] decodedStrings;
    private static long seedAe;
    private static int logArgCount;
    private static int countR;
    /**
     * Rotating 0 by any amount gives 0, so handler closing starts at the first handler.
     */
    private static int startIndex = 0 >>> 191 | 0 << ~191 + 1;
    private static long encodedStrings2;
    private static int maskP;
    private static int seedHighA;
    private static int flagAd;
    private static int flagN;
    private static long cacheSize;
    private static int zeroB = 0 >>> 28 | 0 << -28;
    private static int maskO;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; slot k is what a(k, ...) decrypts.
     */
    private static String[] encodedStrings;
    private static int flagY;
    private static long seedAa;
    private static long seedL;
    /**
     * Used as the Thread.join timeout in milliseconds for each plugin thread.
     */
    private static long cachedLinks;
    private static long decodedCache;
    private static int countW;
    private static long seedM;

    static {
        encodedStrings2 = Long.reverse(-2805809189806732210L);
        // Reversing 0 gives 0, so every log call passes an empty argument array; the other count
        // fields built from 0 behave the same way.
        logArgCount = Integer.reverse(0);
        cachedLinks = Long.reverse(855683929200394240L);
        // 67108864 is 2^26, and rotating it right by 58 mod 32 = 26 bits gives 1; maskH is -1
        // rotated, still all ones, so keyLowPart & maskH selects string index 1.
        keyLowPart = 67108864 >>> 58 | 67108864 << ~58 + 1;
        maskH = (-1 >>> 147 | -1 << -147) & ~0;
        keyMidPart = Long.reverse(-2805809189806732210L);
        threadLogArgCount = (0 >>> 72 | 0 << ~72 + 1) & ~0;
        seedLowA = Integer.reverse(1073741824);
        seedL = Long.reverse(-211735804441326514L);
        seedM = Long.reverse(2594073385365405696L);
        // 524288 is 2^19, and rotating it right by 51 mod 32 = 19 bits gives 1, so flagN != 0 is
        // true and the field is made accessible; flagV, flagY and flagAc reduce to 1 the same way.
        flagN = (524288 >>> 51 | 524288 << -51) & ~0;
        maskO = Integer.reverse(-1073741824);
        maskP = Integer.reverse(-1);
        seedQ = Long.reverse(-2805809189806732210L);
        countR = Integer.reverse(0);
        seedHighA = Integer.reverse(536870912);
        keyHighPart = Long.reverse(-211735804441326514L);
        cacheSize = Long.reverse(2594073385365405696L);
        flagV = 262144 >>> 114 | 262144 << -114;
        // 40 >>> 3 is 5, and 40 << 29 shifts both set bits out of the int, so countW is 5, the
        // index used for the first multimap field name.
        countW = (40 >>> 3 | 40 << ~3 + 1) & ~0;
        encodedSize = Long.reverse(-2805809189806732210L);
        flagY = Integer.reverse(Integer.MIN_VALUE);
        // 12582912 has bits 23 and 22 set; rotating right by 117 mod 32 = 21 leaves bits 2 and 1,
        // so indexZ is 6.
        indexZ = (12582912 >>> 117 | 12582912 << ~117 + 1) & ~0;
        seedAa = Long.reverse(-211735804441326514L);
        seedAb = Long.reverse(2594073385365405696L);
        flagAc = 131072 >>> 209 | 131072 << -209;
        flagAd = Integer.reverse(-536870912);
        seedAe = Long.reverse(-2805809189806732210L);
        zeroFlagA = Integer.reverse(0);
        flagsB = Integer.reverse(268435456);
        seedAh = Long.reverse(-2805809189806732210L);
        closeLogArgCount = Integer.reverse(0);
        stringCacheSize = 147456 >>> 174 | 147456 << ~174 + 1;
        encodedCount = Integer.reverse(-1879048192);
        // 147456 is 9 * 2^14, rotated right by 174 mod 32 = 14 bits to give 9; encodedCount
        // reverses bits 31 and 28 of -1879048192 into bits 0 and 3, also 9, so both tables cover
        // indices 0 to 8, matching the nine decode sites.
        decodedStrings = new String[PluginUnloader.stringCacheSize];
        encodedStrings = new String[PluginUnloader.encodedCount];
        // Must run after both arrays exist, since it writes into encodedStrings.
        initEncodedStrings();
    }

    /**
     * Each cleanup stage has its own try block, so a failure is logged with the plugin's name and
     * the later stages still run; nothing is thrown back to the caller.
     */
    public static void unload(Plugin plugin) {
        ProxyServer proxy = ProxyServer.getInstance();
        PluginManager pm = proxy.getPluginManager();

        // Captured before teardown; later stages compare against this loader by identity to pick
        // out the plugin's threads and commands.
        ClassLoader pluginLoader = plugin.getClass().getClassLoader();
        try {
            // Runs first, so the plugin shuts down while its listeners, commands and executor
            // still exist.
            plugin.onDisable();
            Handler[] handlers = plugin.getLogger().getHandlers();
            for (int i = PluginUnloader.startIndex; i < handlers.length; i++) {
                handlers[i].close();
            }
        } catch (Throwable t) {
            // The prefix comes from string index 0, with the plugin name appended.
            ErrorLogger.log(decodeString0(PluginUnloader.zeroB, PluginUnloader.encodedStrings2) + plugin.getDescription().getName(), t,
                    new Object[PluginUnloader.logArgCount]);
        }

        // Unregistering listeners, commands and scheduled tasks through the public API comes
        // before the reflective cleanup below.
        pm.unregisterListeners(plugin);
        pm.unregisterCommands(plugin);
        proxy.getScheduler().cancel(plugin);

        ExecutorService ex = plugin.getExecutorService();
        // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
        // finish.
        ex.shutdownNow();

        // Only threads whose own class was defined by the plugin's loader match; a plain Thread
        // running plugin code has a class from another loader and is left alone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getClassLoader() == pluginLoader) {
                try {
                    thread.interrupt();
                    // Waits up to cachedLinks milliseconds; a thread still alive after that gets
                    // one more interrupt and no further wait.
                    thread.join(PluginUnloader.cachedLinks);
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable t) {
                    ErrorLogger.log(decodeString1(PluginUnloader.keyLowPart & PluginUnloader.maskH, PluginUnloader.keyMidPart) + plugin.getDescription().getName(), t,
                            new Object[PluginUnloader.threadLogArgCount]);
                }
            }
        }

        try {
            // The field name is string index 2, decoded with seedL ^ seedM as its key part.
            Field commandMapField = PluginManager.class.getDeclaredField(decodeString2(PluginUnloader.seedLowA, PluginUnloader.seedL ^ PluginUnloader.seedM));
            commandMapField.setAccessible(PluginUnloader.flagN != 0);
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // command map is walked.
            for (Iterator<Map.Entry<String, Command>> it = ((Map<String, Command>) commandMapField.get(pm)).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Command> cmds = it.next();
                // Catches commands registered directly in the map that unregisterCommands did not
                // remove, judged by the command class's loader.
                if (cmds.getValue().getClass().getClassLoader() == pluginLoader) {
                    it.remove();
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(decodeString3(PluginUnloader.maskO & PluginUnloader.maskP, PluginUnloader.seedQ) + plugin.getDescription().getName(), t,
                    new Object[PluginUnloader.countR]);
        }

        try {
            // values().remove drops only the first entry whose value is this plugin; a failure
            // here skips both multimap steps that follow in the same block.
            Field pluginMapField = PluginManager.class.getDeclaredField(decodeString4(PluginUnloader.seedHighA, PluginUnloader.keyHighPart ^ PluginUnloader.cacheSize));
            pluginMapField.setAccessible(PluginUnloader.flagV != 0);
            ((Map) pluginMapField.get(pm)).values().remove(plugin);

            // Multimap.removeAll drops every value stored under the plugin key; the second
            // multimap below is cleared the same way.
            Field multimapField = PluginManager.class.getDeclaredField(decodeString5(PluginUnloader.countW, PluginUnloader.encodedSize));
            multimapField.setAccessible(PluginUnloader.flagY != 0);
            ((Multimap) multimapField.get(pm)).removeAll(plugin);

            Field secondMultimapField = PluginManager.class.getDeclaredField(decodeString6(PluginUnloader.indexZ, PluginUnloader.seedAa ^ PluginUnloader.seedAb));
            secondMultimapField.setAccessible(PluginUnloader.flagAc != 0);
            ((Multimap) secondMultimapField.get(pm)).removeAll(plugin);
        } catch (Throwable t) {
            ErrorLogger.log(decodeString7(PluginUnloader.flagAd, PluginUnloader.seedAe) + plugin.getDescription().getName(), t,
                    new Object[PluginUnloader.zeroFlagA]);
        }

        // Only a URLClassLoader can be closed here; it is closed last so the earlier stages can
        // still load classes from it.
        if (pluginLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) pluginLoader).close();
            } catch (Throwable t) {
                ErrorLogger.log(decodeString8(PluginUnloader.flagsB, PluginUnloader.seedAh) + plugin.getDescription().getName(), t,
                        new Object[PluginUnloader.closeLogArgCount]);
            }
        }
    }

    // Links each string call site to the static decoder
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // Finds static method a with a descriptor built by EncodedStringsF, adapts it to the call
        // site's type with asType and wraps it in a MutableCallSite; a lookup failure is rethrown
        // with the site name and type in the message.
        try {
            return new MutableCallSite(caller.findStatic(PluginUnloader.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringsF.C("", (byte) 16, 67),
                    PluginUnloader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PoolTexts.A("", (byte) 16, 65) + name + LinkErrorTexts.F("", (byte) 16, 70)
                    + type.toString(), e);
        }
    }

    private static void initEncodedStrings() {
        try {
            // The seed is stored in a static field and then XORed with a fixed mask to form the
            // key material.
            PluginUnloader.decodedCache = 8228305741992423615L;
            long keySeed = PluginUnloader.decodedCache ^ 0xf92cb613015f668L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits keySeed into eight big-endian bytes: shifting left by 8j and then right by 56
            // leaves byte j in the low bits.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keySeed >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (int) (keySeed << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // count is 1, so the loop runs once with i = 0 and only the first case fills the
            // table.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        // Each entry is a Base64 ciphertext produced by a helper class; its
                        // position is the index later passed to a.
                        PluginUnloader.encodedStrings[0] = EncodedStringsD.E("", (byte) 14, 69);
                        PluginUnloader.encodedStrings[1] = ChannelIdentifierFactory.D("", (byte) 14, 68);
                        PluginUnloader.encodedStrings[2] = EncodedStringsF.E("", (byte) 14, 69);
                        PluginUnloader.encodedStrings[3] = DescriptorStrings.C("", (byte) 14, 67);
                        PluginUnloader.encodedStrings[4] = StringDecoderA.A("", (byte) 14, 65);
                        PluginUnloader.encodedStrings[5] = EncodedStringsE.A("", (byte) 14, 65);
                        PluginUnloader.encodedStrings[6] = EncodedStringTable5.A("", (byte) 14, 65);
                        PluginUnloader.encodedStrings[7] = PoolTexts.A("", (byte) 14, 65);
                        PluginUnloader.encodedStrings[8] = EncodedStringsD.A("", (byte) 14, 65);
                        break;
                    }
                    case 1: {
                        PluginUnloader.encodedStrings[0] = EncodedStringsF.F("", (byte) 14, 70);
                        PluginUnloader.encodedStrings[1] = EncodedStringTable13.E("", (byte) 14, 69);
                        PluginUnloader.encodedStrings[2] = CipherErrors.C("", (byte) 14, 67);
                        PluginUnloader.encodedStrings[3] = EncodedStringTable10.D("", (byte) 14, 68);
                        PluginUnloader.encodedStrings[4] = PoolTexts.B("", (byte) 14, 66);
                        PluginUnloader.encodedStrings[5] = CredentialTexts.C("", (byte) 14, 67);
                        PluginUnloader.encodedStrings[6] = EncodedStringsE.A("", (byte) 14, 65);
                        PluginUnloader.encodedStrings[7] = EncodedStringsL.F("", (byte) 14, 70);
                        PluginUnloader.encodedStrings[8] = EncodedStringTable10.B("", (byte) 14, 66);
                        break;
                    }
                    case 2: {
                        PluginUnloader.encodedStrings[0] = EncodedStringsC.C("", (byte) 14, 67);
                        break;
                    }
                    case 4: {
                        PluginUnloader.encodedStrings[0] = EncodedStringsD.C("", (byte) 14, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Rethrows the original throwable unwrapped, so a failure here surfaces from the
            // static initializer of this class.
            throw PluginUnloader.rethrow(t);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key part with two constants; each index has its own key part, so each
        // string has its own DES key.
        long key = keyPart ^ 0x24L ^ 0xf92cb613015f668L;
        // No locking: concurrent first calls for one index may each decrypt before either stores
        // the result.
        if (PluginUnloader.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception,
                // dropping the original cause.
                throw new RuntimeException(CipherTextDecoderOne.F("", (byte) 33, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result for later calls.
            PluginUnloader.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PluginUnloader.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return PluginUnloader.decodedStrings[index];
    }

    /**
     * The cast to T is erased, so checked throwables pass without being declared; the
     * RuntimeException return type lets callers write throw rethrow(t) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site's link; on first call it links through bootstrapHandle, and a link
     * failure is kept too, so later calls rethrow the same LinkageError instead of relinking.
     */
    private static String decodeString0(int n, long l) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String;
            // Linkage.site checks this when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all decode sites; a reflective failure is
     * turned into the matching LinkageError before being kept.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the shape of bootstrap: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decode call site must have; it is also passed to bootstrap as the requested
     * site type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeString0 on cell 2; decodeString2 through decodeString8 use cells 3
     * through 9.
     */
    private static String decodeString1(int n, long l) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString2(int n, long l) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString3(int n, long l) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString4(int n, long l) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString5(int n, long l) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString6(int n, long l) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString7(int n, long l) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString8(int n, long l) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking, kept in one of
     * ten cells: 0 and 2 to 9 for the decode sites, 1 for the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store a cell; a thread that loses the race gets
         * the winner's entry back, so every caller sees one result per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A kept failure is thrown again on every access rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the requested MethodType
         * that the new site's target must equal.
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
         * Requires a bootstrap with at least two parameters and a Lookup first; arguments[2] is
         * taken as a Class, and the bootstrap result goes through an identity handle of that
         * class, which casts it.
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
         * A LinkageError cause is returned as is; otherwise the checks run in order and the last
         * match wins, for example a NoSuchMethodException becomes a NoSuchMethodError, with the
         * cause set to the original or its cause.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, used to pass invocation failures out of the decode
         * helpers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
