/*
 * Unloads a BungeeCord plugin at runtime by tearing down everything the proxy still holds for it,
 * then closing its class loader. unloadPlugin runs the plugin's disable hook, closes its log
 * handlers, unregisters listeners, commands and scheduled tasks, stops its executor and threads,
 * and removes leftover references from PluginManager fields reached by reflection. Each failure is
 * logged with a message prefix produced by one of the decryptSite methods, and the plugin's name
 * is appended. Each decryptSite method links a call site once through bootstrapHandle and
 * bootstrap to the method a, which DES-decrypts a Base64 entry of encodedStrings and caches it in
 * decodedStrings.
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

public class PluginUnloader2 {
    /**
     * Key and mask values used only as the int and long arguments of the decryptSite calls in
     * unloadPlugin; several masks are ANDed in pairs at the call site before use.
     */
    static long keyA;
    static long keyC;
    static long keyD;
    static long keyE;
    static long keyF;
    static int unloadErrorCode;
    static int keyMaskA;
    static long keyG;
    static int keyMaskB;
    static long keyH;
    static long keyI;
    static long keyJ;
    static long pluginMapKey;
    /**
     * Passed to Thread.join for each plugin thread; a value of 0 would make join wait with no time
     * limit.
     */
    static long joinTimeoutMillis;
    /**
     * Each flag picks whether one reflective field is made accessible (nonzero) or not (zero)
     * before it is read.
     */
    static int accessibleFlagA;
    static int accessibleFlagB;
    static int accessibleFlagC;
    static int accessibleFlagD;
    static int keyShiftA;
    static int keyShiftB;
    static int keyShiftC;
    static int keyMaskC;
    static int keyMaskD;
    static int keyMaskE;
    static int keyMaskF;
    static int keyMaskG;
    static int keyMaskH;
    static int keyMaskI;
    static int keyMaskJ;
    /**
     * Integer.reverse(0) is 0, so the handler loop in unloadPlugin starts at the first handler.
     */
    static int loopStart = Integer.reverse(0);
    /**
     * Lazily filled cache of plaintexts; slot i holds the decryption of encodedStrings[i] once a
     * has run for index i.
     */
    static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by initEncodedStrings and read by a.
     */
    static String[] encodedStrings;
    static long desKeyBits;
    static int decodedStringCount;
    static int encodedStringCount;
    static {
        keyShiftB = (0 >>> 21 | 0 << -21) & ~0;
        keyA = Long.reverse(7441049090854179924L);
        joinTimeoutMillis = Long.reverse(855683929200394240L);
        keyMaskG = Integer.reverse(Integer.MIN_VALUE);
        keyMaskA = Integer.reverse(-1);
        keyG = Long.reverse(7441049090854179924L);
        keyMaskB = (512 >>> 232 | 512 << -232) & ~0;
        keyMaskH = Integer.reverse(-1);
        keyH = Long.reverse(7441049090854179924L);
        accessibleFlagC = Integer.reverse(Integer.MIN_VALUE);
        keyShiftC = 6291456 >>> 85 | 6291456 << ~85 + 1;
        keyI = Long.reverse(7441049090854179924L);
        keyMaskE = (Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << -157) & ~0;
        keyMaskI = Integer.reverse(-1);
        keyJ = Long.reverse(7441049090854179924L);
        accessibleFlagA = Integer.reverse(Integer.MIN_VALUE);
        keyMaskC = Integer.reverse(-1610612736);
        keyMaskJ = Integer.reverse(-1);
        pluginMapKey = Long.reverse(7441049090854179924L);
        accessibleFlagB = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
        keyMaskD = (1536 >>> 232 | 1536 << ~232 + 1) & ~0;
        keyD = Long.reverse(7441049090854179924L);
        accessibleFlagD = Integer.reverse(Integer.MIN_VALUE);
        unloadErrorCode = Integer.reverse(-536870912);
        keyE = Long.reverse(1388211191668233300L);
        keyF = Long.reverse(8358680908399640576L);
        keyShiftA = 1024 >>> 7 | 1024 << -7;
        keyMaskF = Integer.reverse(-1);
        keyC = Long.reverse(7441049090854179924L);
        decodedStringCount = Integer.reverse(-1879048192);
        encodedStringCount = 589824 >>> 112 | 589824 << ~112 + 1;
        // Both arrays must exist before initEncodedStrings runs, since it stores into
        // encodedStrings and a later indexes decodedStrings; calling it earlier would throw
        // NullPointerException during class initialization.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    /**
     * Steps run in a fixed order: plugin shutdown, proxy-side unregistration, thread cleanup,
     * reflective map cleanup, and finally closing the class loader so earlier steps can still load
     * plugin classes. Each risky stage has its own try, so one failure is logged and the later
     * stages still run.
     */
    public static void unloadPlugin(Plugin plugin) {
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        try {
            // onDisable and handler closing share a try, so if onDisable throws, the logger's
            // handlers are not closed, and the error is logged.
            plugin.onDisable();
            Handler[] handlerArray = plugin.getLogger().getHandlers();
            int loopLimit = handlerArray.length;
            int handlerIndex = loopStart;
            while (handlerIndex < loopLimit) {
                handlerArray[handlerIndex++].close();
            }
        } catch (Throwable throwable) {
            Logger2.error(decryptSite0(keyShiftB, keyA) + plugin.getDescription().getName(), throwable);
        }
        // These calls sit outside the try, so they run even when onDisable failed.
        pluginManager.unregisterListeners(plugin);
        pluginManager.unregisterCommands(plugin);
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts running tasks and discards queued ones without waiting for them.
        plugin.getExecutorService().shutdownNow();
        // getAllStackTraces is used only for its key set, a snapshot of the threads live at this
        // moment.
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (Thread thread : stackTraces.keySet()) {
            // The test uses the loader of the thread's class, so it only matches Thread subclasses
            // defined by the plugin; a plain java.lang.Thread running plugin code has a
            // bootstrap-loaded class and is skipped.
            if (thread.getClass().getClassLoader() != classLoader) continue;
            try {
                thread.interrupt();
                // Waits at most joinTimeoutMillis for the interrupted thread to finish before
                // checking whether it is still alive.
                thread.join(joinTimeoutMillis);
                if (!thread.isAlive()) continue;
                // A thread that outlived the wait gets a second interrupt and is then left
                // running.
                thread.interrupt();
            } catch (Throwable throwable) {
                Logger2.error(decryptSite1(keyMaskG & keyMaskA, keyG) + plugin.getDescription().getName(), throwable);
            }
        }
        try {
            // The field name comes from decryptSite2; if the field is missing or cannot be read,
            // the whole command cleanup is skipped and logged.
            Field field = PluginManager.class.getDeclaredField(decryptSite2(keyMaskB & keyMaskH, keyH));
            if (accessibleFlagC != 0) {
                field.setAccessible(true);
            } else {
                field.setAccessible(false);
            }
            Map map = (Map)field.get(pluginManager);
            // Removal goes through the iterator because removing from a fail-fast map such as
            // HashMap while iterating its entry set throws ConcurrentModificationException.
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // Entries are matched by the loader of the command's class, so commands defined by
                // the plugin are removed even if unregisterCommands missed them. A value that is
                // not a Command throws ClassCastException and ends the loop, and earlier removals
                // stay in place.
                if (((Command)entry.getValue()).getClass().getClassLoader() != classLoader) continue;
                iterator.remove();
            }
        } catch (Throwable throwable) {
            Logger2.error(decryptSite3(keyShiftC, keyI) + plugin.getDescription().getName(), throwable);
        }
        try {
            Field field = PluginManager.class.getDeclaredField(decryptSite4(keyMaskE & keyMaskI, keyJ));
            if (accessibleFlagA != 0) {
                field.setAccessible(true);
            } else {
                field.setAccessible(false);
            }
            ((Map) field.get(pluginManager)).values().remove(plugin);
            field = PluginManager.class.getDeclaredField(decryptSite5(keyMaskC & keyMaskJ, pluginMapKey));
            if (accessibleFlagB != 0) {
                field.setAccessible(true);
            } else {
                field.setAccessible(false);
            }
            ((Multimap) field.get(pluginManager)).removeAll(plugin);
            field = PluginManager.class.getDeclaredField(decryptSite6(keyMaskD, keyD));
            if (accessibleFlagD != 0) {
                field.setAccessible(true);
            } else {
                field.setAccessible(false);
            }
            ((Multimap) field.get(pluginManager)).removeAll(plugin);
        } catch (Throwable throwable) {
            // All three field cleanups share this catch, so a failure on the first field skips the
            // other two.
            Logger2.error(decryptSite7(unloadErrorCode, keyE ^ keyF) + plugin.getDescription().getName(), throwable);
        }
        // Only URLClassLoader offers close here; closing it releases its open jar files and stops
        // it from loading further classes or resources.
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader)classLoader).close();
            } catch (Throwable throwable) {
                Logger2.error(decryptSite8(keyShiftA & keyMaskF, keyC) + plugin.getDescription().getName(), throwable);
            }
        }
    }

    /**
     * Fills encodedStrings with ciphertexts from decoder helpers, and builds a DES key and cipher
     * with the same byte layout that a uses. Any failure is rethrown unchanged, so class
     * initialization of PluginUnloader2 fails.
     */
    static void initEncodedStrings() {
        try {
            desKeyBits = 3038479572587233992L;
            // The working key is the stored bits XORed with the same constant that a also mixes
            // into its key.
            long k = desKeyBits ^ 0x5b9ff41bd4c6dc83L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            // Bytes are taken from most to least significant, so for example k =
            // 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
            bytes[0] = (byte)(int)(k >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                bytes[byteIndex] = (byte)(int)((k << byteIndex * 8) >>> 56);
                ++byteIndex;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // With stageLimit 1 the loop runs once, for stage 0, which fills encodedStrings[0]
            // through encodedStrings[8].
            int stageLimit = 1;
            for (int stage = 0; stage < stageLimit; ++stage) {
                switch (stage) {
                    case 0: {
                        encodedStrings[0] = StringDecoderJ.unmask("", (byte)40, 68);
                        encodedStrings[1] = StringDecoder12.restore("", (byte)40, 70);
                        encodedStrings[2] = StringDecoderN2.unscramble("", (byte)40, 67);
                        encodedStrings[3] = StringDecoderFive.decode("", (byte)40, 65);
                        encodedStrings[4] = StringDecoderD.unmask("", (byte)40, 68);
                        encodedStrings[5] = StringDecoderC.unmask("", (byte)40, 68);
                        encodedStrings[6] = StringDecoderD.decrypt("", (byte)40, 66);
                        encodedStrings[7] = StringDecoderA2.decrypt("", (byte)40, 66);
                        encodedStrings[8] = StringDecoderF3.unscramble("", (byte)40, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderTwo.restore("", (byte)40, 70);
                        encodedStrings[1] = DecoderZeta.decrypt("", (byte)40, 66);
                        encodedStrings[2] = ErrorMessages.decode("", (byte)40, 65);
                        encodedStrings[3] = StringDecoder12.decrypt("", (byte)40, 66);
                        encodedStrings[4] = DescriptorDecoder.restore("", (byte)40, 70);
                        encodedStrings[5] = StringDecoderC.reveal("", (byte)40, 69);
                        encodedStrings[6] = StringDecoderC.unscramble("", (byte)40, 67);
                        encodedStrings[7] = StringDecoderB3.unscramble("", (byte)40, 67);
                        encodedStrings[8] = StringDecoderH.restore("", (byte)40, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderDelta.unmask("", (byte)40, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderA2.decode("", (byte)40, 65);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws the original throwable without wrapping it, even when it is a checked
            // exception.
            throw PluginUnloader2.rethrow(throwable);
        }
    }

    /**
     * Bootstrap used by each decryptSite method through bootstrapHandle. It finds a static method
     * on this class, adapts it with asType to the requested call type so later invokeExact calls
     * match, and wraps it in a MutableCallSite.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginUnloader2.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.unscramble("", (byte)90, 67), PluginUnloader2.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // A lookup or adaptation failure becomes a RuntimeException whose message includes the
            // requested name and method type.
            throw new RuntimeException(StringDecoder2.unscramble("", (byte)90, 67) + name + DecoderZeta.decrypt("", (byte)90, 66) + methodType.toString(), exception);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller's long is XORed with two fixed constants to form the DES key, so different
        // key arguments give different keys.
        long decryptKey = key ^ 0x2eL ^ 0x5b9ff41bd4c6dc83L;
        // The first call for an index decrypts and caches the string; later calls return the
        // cached value. The check is not synchronized, so racing threads may each decrypt, and
        // each writes the same result.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to create the cipher or key factory is reported as a RuntimeException
                // with a decoded message instead of the checked exception.
                throw new RuntimeException(StringDecoderB.decode("", (byte)58, 65));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initEncodedStrings, which gives the eight bytes
            // DESKeySpec reads.
            keyBytes[0] = (byte)(int)(decryptKey >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte)(int)((decryptKey << byteIndex * 8) >>> 56);
                ++byteIndex;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the plaintext bytes as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Generic sneaky throw: the unchecked cast to T is erased, so any Throwable leaves the method
     * as is while the caller's throw statement satisfies the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * One-shot holder for a linkage result: either the linked object or the LinkageError it failed
     * with, so a failed link is rethrown on every later use instead of being retried.
     */
    private final static class CallSiteCell {
        /**
         * Slot 1 holds the bootstrap handle; slots 0 and 2 through 9 hold the call sites of
         * decryptSite0 through decryptSite8.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object x, LinkageError e) { value = x; error = e; }

        /**
         * compareAndSet only stores when the slot is still empty, and the slot is then re-read, so
         * threads racing to link the same slot all end up with the first stored cell.
         */
        static CallSiteCell keep(int i, Object x, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteCell(x, e));
            return cells.get(i);
        }

        /**
         * Throws the stored error if linking failed; otherwise returns the linked value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object res = boot.invokeWithArguments(args);
                if (!(res instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) res).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Links a constant: the bootstrap must take at least two parameters with a Lookup first,
         * and its result is passed through an identity handle typed to the class in args[2], which
         * casts it to that type.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 ||
                        boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError. An existing
         * LinkageError cause is returned as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other case to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the original cause when there is one, else the exception
            // itself, so the stack trace keeps the reflective failure.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Same sneaky throw as rethrow, so exceptions from invokeExact reach decryptSite callers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use through the bootstrap, then calls its target. A linkage failure is
     * cached in the slot and rethrown on every call.
     */
    private static String decryptSite0(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; bootstrap's asType and the
            // type check in site make the target match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Finds the static bootstrap method once, caches its handle in slot 1 and shares it with every
     * decryptSite method; lookup failures are converted by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PluginUnloader2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature every bootstrap here must have: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Call type (int, long) to String shared by all nine decryptSite methods.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking and call as decryptSite0, using slot 2.
     */
    private static String decryptSite1(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 3.
     */
    private static String decryptSite2(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 4.
     */
    private static String decryptSite3(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 5.
     */
    private static String decryptSite4(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 6.
     */
    private static String decryptSite5(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 7.
     */
    private static String decryptSite6(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 8.
     */
    private static String decryptSite7(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same linking and call as decryptSite0, using slot 9, the last of the ten slots in
     * CallSiteCell.cells.
     */
    private static String decryptSite8(int arg0, long arg1) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

}
