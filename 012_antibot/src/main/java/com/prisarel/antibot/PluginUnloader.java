/*
 * Shuts down a loaded proxy plugin and strips it out of the running PluginManager so that its
 * class loader can be closed. unloadPlugin runs its stages in a fixed order: the plugin's disable
 * hook and log handlers, the public unregister and cancel calls, interruption of threads whose
 * class came from the plugin's loader, reflective removal from PluginManager's internal map and
 * multimap fields, and finally closing a URLClassLoader. Each stage has its own try block, so a
 * failure is logged with the plugin name and the next stage still runs. Field names and log
 * prefixes are produced at run time: each decodeSiteN method links a call site once through
 * CallSiteCache and invokes it with an index and a seed, while a decrypts cached Base64 entries of
 * encryptedStrings, which the static initializer fills.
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
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUnloader {
    /**
     * Generic erasure makes the cast to T unchecked, so any Throwable, checked or not, leaves the
     * caller unwrapped; the RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }

    /**
     * Integer.reverse(0) is 0, so the handler loop in unloadPlugin starts at the first handler and
     * closes every one.
     */
    private static int loopStart = Integer
            .reverse(0);

    /**
     * Evaluates to 0, the first of the nine string slots; the seed pair below is combined with XOR
     * at the call, so both halves must change together.
     */
    private static int messageIndex = Integer
            .reverse(
                    Integer.reverse(0));

    private static long messageSeedA = Long
            .reverse(-6348701354854999649L);

    private static long messageSeedB = Long
            .reverse(6196953087261802496L);

    private static int messageArgCount = Integer
            .reverse(Integer.reverse(
                    0));

    /**
     * Upper bound, in milliseconds, that unloadPlugin waits in Thread.join for each matching
     * thread before interrupting it a second time.
     */
    private static long threadJoinMillis = Long
            .reverse(855683929200394240L);

    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1.
     */
    private static int interruptIndex = Integer.reverse(Integer.MIN_VALUE);

    private static long interruptSeedA = Long
            .reverse(
                    -6348701354854999649L);

    private static long interruptSeedB = Long
            .reverse(
                    6196953087261802496L);

    /**
     * Both rotations of 0 stay 0 and the XOR with reverse(reverse(0)) is 0, so the logger gets an
     * empty argument array.
     */
    private static int interruptArgCount = ((0
            >>> 240
            | 0
            << -240)
            & -1)
            ^ (Integer
            .reverse(
                    Integer.reverse(
                            0)));

    /**
     * Shifting by 233 and -233 rotates right by 9 (233 mod 32): 1024 >>> 9 is 2, and 1024 << 23
     * overflows to 0, so the index is 2.
     */
    private static int commandsFieldIndex = 1024 >>> 233 | 1024 << -233;

    private static long commandsFieldSeedA = Long
            .reverse(
                    -6348701354854999649L);

    private static long commandsFieldSeedB = Long
            .reverse(
                    6196953087261802496L);

    /**
     * Evaluates to 1, so setAccessible receives true; each xxxAccessible field is compared with 0
     * the same way.
     */
    private static int commandsAccessible = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Reversing 0xC0000000 gives 3.
     */
    private static int commandsErrorIndex = Integer.reverse(-1073741824);

    /**
     * The first part rotates -1 and stays -1; the second part is 0xFFFC0000, so the XOR leaves
     * 0x0003FFFF, and 3 & 0x0003FFFF keeps the index at 3.
     */
    private static int commandsErrorMask = ((-1
            >>> 238
            | -1
            << -238)
            & -1)
            ^ (-1
            ^ -1
            >>> 238
            | -1
            << (~238
            + 1));

    /**
     * Unlike the paired seeds, this one is passed on as is, without an XOR partner.
     */
    private static long commandsErrorSeed = Long
            .reverse(
                    -1016439396048332385L);

    private static int commandsErrorArgCount = 0
            >>> 152
            | 0
            << -152;

    /**
     * 2^19 rotated right by 17 is 4; the left shift by 15 overflows to 0, and & ~0 changes
     * nothing, so the index is 4.
     */
    private static int pluginsFieldIndex = (524288 >>> 209 | 524288 << -209) & ~0;

    private static int pluginsFieldMask = (-1 >>> 136 | -1 << ~136 + 1) & ~0;

    private static long pluginsFieldSeed = Long
            .reverse(
                    -1016439396048332385L);

    /**
     * 2^23 >>> 23 is 1 and the other half overflows to 0, giving true for setAccessible.
     */
    private static int pluginsAccessible = (8388608 >>> 215 | 8388608 << -215) & ~0;

    /**
     * Reversing 0xA0000000 sets bits 0 and 2, so the index is 5; the mask below works out to
     * 0x003FFFFF and leaves it unchanged.
     */
    private static int firstMultimapIndex = Integer.reverse(-1610612736);

    private static int firstMultimapMask = ((-1
            << 106
            | -1
            >>> (~106
            + 1))
            & -1)
            ^ (-1
            ^ -1
            >>> 106
            | -1
            << (~106
            + 1));

    private static long firstMultimapSeed = Long
            .reverse(
                    -1016439396048332385L);

    private static int firstMultimapAccessible = (536870912 >>> 253 | 536870912 << ~253 + 1) & ~0;

    /**
     * Reversing 0x60000000 sets bits 1 and 2, giving 6; the mask is a rotation of -1, so it stays
     * -1 and keeps all bits.
     */
    private static int secondMultimapIndex = Integer.reverse(1610612736);

    private static int secondMultimapMask = -1 >>> 149 | -1 << -149;

    private static long secondMultimapSeed = Long
            .reverse(
                    -1016439396048332385L);

    /**
     * A shift of 160 is 0 mod 32, so both halves are 1, and XOR with 0 leaves 1 (true).
     */
    private static int secondMultimapAccessible = ((1
            << 160
            | 1
            >>> (~160
            + 1))
            & -1)
            ^ (Integer
            .reverse(
                    Integer.reverse(
                            0)));

    /**
     * -1073741823 is 0xC0000001; rotating right by 30 gives 3 | 4 = 7.
     */
    private static int fieldsErrorIndex = (-1073741823 >>> 126 | -1073741823 << ~126 + 1) & ~0;

    private static long fieldsErrorSeedA = Long
            .reverse(
                    -6348701354854999649L);

    private static long fieldsErrorSeedB = Long
            .reverse(
                    6196953087261802496L);

    private static int fieldsErrorArgCount = Integer
            .reverse(
                    Integer.reverse(
                            0));

    /**
     * 2^21 >>> 18 is 8 and the left half overflows to 0, so the index is 8, the last of the nine
     * slots.
     */
    private static int closeErrorIndex = (2097152 >>> 114 | 2097152 << ~114 + 1) & ~0;

    private static long closeErrorSeedA = Long
            .reverse(
                    -6348701354854999649L);

    private static long closeErrorSeedB = Long
            .reverse(
                    6196953087261802496L);

    private static int closeErrorArgCount = Integer
            .reverse(
                    Integer.reverse(
                            0));

    /**
     * Set only by initEncryptedStrings; a takes its key material from the seed argument it is
     * passed, not from this field.
     */
    private static long keySeed;

    /**
     * Reversing 0x90000000 sets bits 0 and 3, so both tables have 9 slots; a null entry means that
     * index has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[Integer.reverse(-1879048192)];

    /**
     * Base64 ciphertext for each index, filled once during class initialization and read by a.
     */
    private static String[] encryptedStrings = new String[Integer.reverse(-1879048192)];

    static {
        // Must run before any call to a, because a decodes encryptedStrings[index] and would pass
        // null to the Base64 decoder for an unfilled slot.
        initEncryptedStrings();
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The caller's seed is mixed with two fixed constants before it is used as key material,
        // so the same seed always yields the same key.
        seed = seed ^ 0x6aL
                ^ 0x532c6503cb7f2067L;

        // Decryption happens only on the first request for an index; later calls skip straight to
        // the cached value.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // Both lookups sit in one try block, so a missing provider surfaces as a
                // RuntimeException instead of the checked exceptions this method declares.
                cipher = Cipher
                        .getInstance(
                                new String(
                                        new byte[]{},
                                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory
                        .getInstance(
                                new String(
                                        new byte[]{},
                                        StandardCharsets.UTF_8));
            } catch (Exception unused) {
                throw new RuntimeException(
                        StringDecoderC.decode("", (byte) 45, 66));
            }

            // A DES key needs 8 bytes; all 64 bits of the mixed seed fill it.
            byte[] keyBytes = new byte[8];

            // Byte 0 is the top 8 bits of the seed.
            keyBytes[0] = (byte) (int) (seed
                    >>> 56);
            // Shifting left by 8*i and then right by 56 isolates the i-th byte from the top, so
            // the array is the seed in big-endian order; for example, 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            for (int i1 = 1; i1 < 8; ++i1) {
                int shift = i1 * 8;
                keyBytes[i1] = (byte) (int) (seed << shift >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, ivSpec);
            // The stored text is Base64-decoded, decrypted, and read as UTF-8; a padding or
            // block-size failure propagates as a checked exception and leaves the slot null, so a
            // later call tries again.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name,
                                    MethodType type) {
        try {
            // The found handle is adapted with asType to the exact call-site type, so
            // CallSiteCache.site's type check passes and invokeExact with (int, long) String
            // matches.
            return new MutableCallSite(lookup.findStatic(PluginUnloader.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoder.decode("", (byte) 33, 65),
                            PluginUnloader.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The lookup's failure is kept as the cause; the message adds the requested name and
            // type. CallSiteCache.site wraps this RuntimeException in a BootstrapMethodError.
            throw new RuntimeException(
                    StringDecoderA4.decodeMessage("", (byte) 33, 70)
                            + name + StringDecoderA2.decodeMessage("", (byte) 33, 66)
                            + type.toString(),
                    e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            // A fixed value mixed with the same constant that a uses.
            keySeed = -461113785545447451L;
            long seed = keySeed ^ 0x532c6503cb7f2067L;

            Cipher cipher = Cipher
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                int shift = i * 8;
                keyBytes[i] = (byte) (int) (seed << shift >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

            cipher.init(2, key, ivSpec);

            // The loop body runs with i = 0, and case 0 fills all nine slots, 0 through 8,
            // matching the table length.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA4.decode(
                                "", (byte) 93, 68);
                        encryptedStrings[1] = StringDecoderA.decode(
                                "", (byte) 93, 69);
                        encryptedStrings[2] = DescriptorDecoder.decode(
                                "", (byte) 93, 67);
                        encryptedStrings[3] = StringDecoderH.decode(
                                "", (byte) 93, 69);
                        encryptedStrings[4] = StringDecoderA3.decode(
                                "", (byte) 93, 65);
                        encryptedStrings[5] = StringDecoderE.decode(
                                "", (byte) 93, 67);
                        encryptedStrings[6] = StringDecoder42.decode(
                                "", (byte) 93, 69);
                        encryptedStrings[7] = StringDecoder.decode(
                                "", (byte) 93, 65);
                        encryptedStrings[8] = CipherErrorDecoder.decode(
                                "", (byte) 93, 65);

                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.decode(
                                "", (byte) 93, 66);
                        encryptedStrings[1] = DescriptorDecoder2.decode(
                                "", (byte) 93, 66);
                        encryptedStrings[2] = StringDecoderB3.decode(
                                "", (byte) 93, 70);
                        encryptedStrings[3] = StringDecoderG.decode(
                                "", (byte) 93, 66);
                        encryptedStrings[4] = StringDecoderC2.decode(
                                "", (byte) 93, 66);
                        encryptedStrings[5] = StringDecoderD.decode(
                                "", (byte) 93, 68);
                        encryptedStrings[6] = StringDecoderD.decode(
                                "", (byte) 93, 68);
                        encryptedStrings[7] = StringDecoder42.decodeAlternate(
                                "", (byte) 93, 68);
                        encryptedStrings[8] = StringDecoderA2.decode(
                                "", (byte) 93, 69);

                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH.decodeAlternate(
                                "", (byte) 93, 65);

                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder2.decodeAlternate(
                                "", (byte) 93, 69);

                        break;
                }
            }

        } catch (final Throwable thrown) {
            // Any failure here escapes class initialization unwrapped, so the JVM reports it as an
            // initializer error and the class cannot be used.
            throw rethrow(thrown);
        }
    }

    // Disables the plugin and removes its listeners, commands, tasks, threads and class loader.
    public static void unloadPlugin(Plugin plugin) {
        PluginManager pluginManager = ProxyServer.getInstance()
                .getPluginManager();
        // Captured before any teardown; every later stage identifies the plugin's threads,
        // commands and loader by comparing against this reference.
        ClassLoader classLoader = plugin.getClass().getClassLoader();

        try {
            // Runs first, while the plugin's listeners, commands and scheduler entries are still
            // registered; if it throws, the handler closing below is skipped because both are in
            // one try block.
            plugin.onDisable();

            Handler[] handlers = plugin.getLogger().getHandlers();
            int length = handlers.length;
            // Closing the plugin logger's handlers releases whatever they hold open, such as
            // files.
            for (int i = loopStart; i < length; i++) {
                handlers[i].close();
            }
        } catch (Throwable throwable) {
            // The decoded prefix plus the plugin name form the message; messageArgCount is 0, so
            // the argument array is empty.
            ErrorLogger.log(
                    decodeSite0(messageIndex, messageSeedA ^ messageSeedB)
                            + plugin.getDescription().getName(),
                    throwable,
                    new Object[messageArgCount]);
        }

        // These public calls run even when the disable stage failed, because the earlier try has
        // already caught and logged its failure.
        pluginManager.unregisterListeners(plugin);
        pluginManager.unregisterCommands(plugin);
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts running tasks and discards queued ones without waiting for them.
        plugin.getExecutorService().shutdownNow();

        // getAllStackTraces returns a snapshot of live threads, so threads started after this
        // point are not seen.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose own class was defined by the plugin's loader match; a plain
            // Thread running a plugin Runnable has a class from the JDK loader and is skipped.
            if (thread.getClass().getClassLoader() == classLoader) {
                try {
                    thread.interrupt();
                    // Waits at most threadJoinMillis; if the current thread is interrupted, join
                    // throws, the catch below logs it, and the loop moves on to the next thread.
                    thread.join(threadJoinMillis);
                    // A second interrupt for threads that cleared or ignored the first one during
                    // the wait; there is no further wait after it.
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable throwable) {
                    ErrorLogger.log(
                            decodeSite1(
                                    interruptIndex, interruptSeedA ^ interruptSeedB)
                                    + plugin.getDescription().getName(),
                            throwable,
                            new Object[interruptArgCount]);
                }
            }
        }

        try {
            // The name of the private PluginManager field is decoded from index 2 with the XOR of
            // its two seeds; a wrong name throws NoSuchFieldException, which the catch logs.
            Field commandMapField = PluginManager.class.getDeclaredField(
                    decodeSite2(commandsFieldIndex, commandsFieldSeedA
                            ^ commandsFieldSeedB));

            // setAccessible(true) is needed to read a private field.
            commandMapField.setAccessible(commandsAccessible != 0);
            Map<String, Command> commandMap = (Map<String, Command>) commandMapField
                    .get(pluginManager);
            Iterator<Map.Entry<String, Command>> iterator = commandMap
                    .entrySet().iterator();

            // Every entry is checked, so each alias key that maps to a plugin-loaded Command is
            // removed, not only the primary name.
            while (iterator.hasNext()) {
                if (iterator.next().getValue().getClass()
                        .getClassLoader() == classLoader) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the map is being walked.
                    iterator.remove();
                }
            }
        } catch (Throwable throwable) {
            // Index 3 & mask stays 3, and this seed is used directly.
            ErrorLogger.log(
                    decodeSite3(commandsErrorIndex
                            & commandsErrorMask, commandsErrorSeed)
                            + plugin.getDescription().getName(),
                    throwable,
                    new Object[commandsErrorArgCount]);
        }

        try {
            // The four removals share one try block, so if a field lookup fails, the later
            // removals in this block are skipped.
            Field pluginsField = PluginManager.class.getDeclaredField(
                    decodeSite4(pluginsFieldIndex & pluginsFieldMask,
                            pluginsFieldSeed));

            pluginsField.setAccessible(pluginsAccessible != 0);

            Map<String, Plugin> pluginMap = (Map<String, Plugin>) pluginsField
                    .get(pluginManager);

            // Removing through values() deletes the first entry whose value equals this plugin,
            // whatever its key.
            pluginMap.values().remove(plugin);
            Field firstMultimapField = PluginManager.class
                    .getDeclaredField(
                            decodeSite5(firstMultimapIndex
                                    & firstMultimapMask, firstMultimapSeed));

            firstMultimapField.setAccessible(firstMultimapAccessible != 0);
            Multimap<Plugin, Listener> listenerMap = (Multimap<Plugin, Listener>) firstMultimapField
                    .get(pluginManager);

            // removeAll drops every value stored under the plugin key; unregisterListeners has
            // already run, so this clears anything still left there.
            listenerMap.removeAll(plugin);
            Field secondMultimapField = PluginManager.class
                    .getDeclaredField(decodeSite6(
                            secondMultimapIndex & secondMultimapMask, secondMultimapSeed));

            secondMultimapField.setAccessible(secondMultimapAccessible != 0);
            Multimap<Plugin, Command> commandMultimap = (Multimap<Plugin, Command>) secondMultimapField
                    .get(pluginManager);

            commandMultimap.removeAll(plugin);
        } catch (Throwable throwable) {
            // The message for any failure in the reflective map stage uses index 7.
            ErrorLogger.log(
                    decodeSite7(fieldsErrorIndex, fieldsErrorSeedA ^ fieldsErrorSeedB)
                            + plugin.getDescription().getName(),
                    throwable,
                    new Object[fieldsErrorArgCount]);
        }

        // Done last because a closed URLClassLoader can no longer load classes or resources, which
        // the plugin's onDisable or handlers might still need.
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) classLoader).close();
            } catch (Throwable throwable) {
                ErrorLogger.log(
                        decodeSite8(closeErrorIndex, closeErrorSeedA ^ closeErrorSeedB)
                                + plugin.getDescription().getName(),
                        throwable,
                        new Object[closeErrorArgCount]);
            }
        }

    }

    // Each decodeSite method lazily links its own call site and invokes it.
    private static String decodeSite0(int index, long symbol) {
        // Cell 0 holds this site's CallSite or the LinkageError from linking it; once a value is
        // stored, later calls reuse it without linking again.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // Links with an empty name and the (int, long) String type; the bootstrap handle
                // comes from cell 1 and is shared by all nine sites.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                // Linkage errors are cached as well, so every later call rethrows the same error
                // through CallSiteCache.get instead of retrying.
                linked = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) String, which the
            // cast and the int and long arguments provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            // Rethrows checked throwables from the target without wrapping them.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is reserved for the bootstrap handle; the decodeSite methods use cells 0 and 2 to
        // 9.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with bootstrapType's signature under an
                // empty name.
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached like the others.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard bootstrap parameter list of Lookup, name and MethodType; a
        // MethodType must be Object-returning so any CallSite subtype fits.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeSiteType() {
        // (int, long) String is the type every decodeSiteN call site must have; CallSiteCache.site
        // compares the linked target against it.
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite2(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite3(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite4(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite5(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite6(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite7(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeSite8(int index, long symbol) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, symbol);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Holds each lazily linked value, or the linkage error it produced, in a fixed cell.
    private static final class CallSiteCache {
        /**
         * Ten cells: 0 and 2 to 9 for call sites, 1 for the bootstrap handle. A cell stays null
         * until its first use.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a cell; a thread that loses a
            // race gets the winner's value from the get.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so one failed link never becomes a partly
            // usable value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and accepts the result only if it
         * is a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below wraps them in BootstrapMethodError.
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // BootstrapMethodError is a LinkageError, which is what the decodeSite catch
                // blocks expect.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective failure onto the matching LinkageError subtype; a cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field failures.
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
            // Chains the original cause, or the exception itself when there is none; the errors
            // were built with only a message, so initCause is allowed.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow, used after invokeExact so its checked
         * throwables reach callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
