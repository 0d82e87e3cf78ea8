/*
 * Listens for two Velocity proxy events: when a Minecraft listener binds it notifies the anti-bot
 * listener handler, and on the first permissions-setup event it asks the anti-bot data store, used
 * as a pipeline injector, to inject, logging three messages and sleeping if that fails. The
 * message text comes from four helper methods that each link a MutableCallSite once through
 * bootstrapCallSite and then call its target, the decrypting method a, which turns an entry of
 * encryptedStrings into plain text and caches it in decryptedStrings. The static initializer fills
 * encryptedStrings before any lookup can run. LinkageCell keeps each linked call site, or the
 * LinkageError from linking it, in a shared atomic array, so linking happens once per slot.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DebugMessages;
import com.prisarel.antibot.VelocityListener;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.BotPipelineInjector;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.AntiBotLauncher;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.proxy.ListenerBoundEvent;
import com.velocitypowered.api.network.ListenerType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VelocityEventListener implements VelocityListener {

    /**
     * These values are passed as arguments to the call-site helpers; setupFlag is nonzero, so the
     * getAndSet in onPermissionsSetup stores true, and tableSize and bufferSize give both string
     * arrays four slots.
     */
    private static int eventSeedA = 0, setupFlag = 1, tableSize = 4, maskA = 1, bufferSize = 4, maskB = -1;
    /**
     * The longs are kept bit-reversed and are only combined or passed on when a message is logged;
     * they are not meant to be read as plain numbers.
     */
    private static long eventSeedB = Long.reverse(-7378639342351659647L), eventKeyA = Long.reverse(8070450532247928832L), eventKeyB = Long.reverse(-1614031819317424767L), cacheKeyB = Long.reverse(-1614031819317424767L), cacheKeyC = Long.reverse(-1614031819317424767L), setupDelayMillis = Long.reverse(1827335548805578752L);
    private static int cacheSeedA = 2, cacheKeyA = 3;
    private static long cipherSeed = -9101187135512012391L;
    /**
     * Cache indexed like encryptedStrings; a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings = new String[tableSize];
    private static String[] encryptedStrings = new String[bufferSize];
    /**
     * Makes pipeline injection run at most once per listener instance, however many permission
     * events arrive.
     */
    private final AtomicBoolean permissionsSetup;

    static {
        // Must run before any call to a, because a reads encryptedStrings and would find only
        // nulls otherwise.
        initStringTable();
    }

    /**
     * Used to reach the anti-bot instance and the plugin version for log text.
     */
    final AntibotVelocity plugin;

    public VelocityEventListener(AntibotVelocity plugin) {
        this.plugin = plugin;
        this.permissionsSetup = new AtomicBoolean();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // The caller's long is XORed with two fixed values to form the 64-bit key material, so the
        // same argument always yields the same key.
        long fp = seed ^ 14L ^ 0x6E082290E95EAB4CL;
        // Only the first request for an index decrypts; later requests return the cached string
        // directly.
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Turns a failure to obtain the cipher or key factory into an unchecked exception.
                throw new RuntimeException(StringDecoderB4.decode("", (byte) 114, 67));
            }
            // The key is fp written big-endian: byte i is the top eight bits of fp shifted left by
            // i*8, so fp 0x0102030405060708 gives the bytes 1, 2, 3 up to 8.
            byte[] key = new byte[8];
            key[0] = (byte)(fp >>> 56);
            int i = 1;
            while (i < 8) {
                key[i] = (byte)(fp << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so each entry depends
            // only on its key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted and read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Has the (Lookup, String, MethodType) shape that bootstrapType describes, so bootstrapHandle
     * can find it and LinkageCell.site can invoke it.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String ignored, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for, which
            // LinkageCell.site then checks for an exact match.
            return new MutableCallSite(lookup.findStatic(VelocityEventListener.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA4.decodeDescriptor("", (byte)96, 65), VelocityEventListener.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The error text includes the requested name and type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(ErrorMessageDecoder.decodeMessage("", (byte)96, 65) + ignored + StringDecoderG.decode("", (byte)96, 65) + type.toString(), e);
        }
    }

    private static void initStringTable() {
        try {
            // Derives an eight-byte key from cipherSeed in the same big-endian way as a.
            long key = cipherSeed ^ 0x6E082290E95EAB4CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] derived = new byte[8];
            derived[0] = (byte)(key >>> 56);
            int idx = 1;
            while (idx < 8) {
                derived[idx] = (byte)(key << idx * 8 >>> 56);
                ++idx;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(derived)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; ++step) {
                block0 : switch (step) {
                    // Fills all four slots of encryptedStrings, one for each index a can be asked
                    // to decrypt.
                    case 0: {
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte)31, 70);
                        encryptedStrings[1] = DescriptorDecoder.decode("", (byte)31, 67);
                        encryptedStrings[2] = StringDecoderA4.decode("", (byte)31, 67);
                        encryptedStrings[3] = DebugMessages.decode("", (byte)31, 68);
                        break block0;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderD.decode("", (byte)31, 68);
                        encryptedStrings[1] = StringDecoder2.decode("", (byte)31, 65);
                        encryptedStrings[2] = StringDecoderB.decode("", (byte)31, 69);
                        encryptedStrings[3] = StringDecoderI.decode("", (byte)31, 65);
                        break block0;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderA4.decode("", (byte)31, 67);
                        break block0;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA3.decode("", (byte)31, 69);
                        break block0;
                    }
                }
            }
        }
        catch (Throwable undeclared) {
            // Any failure escapes the static initializer, so the JVM fails class initialization
            // with ExceptionInInitializerError, or with the Error itself.
            throw rethrow(undeclared);
        }
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Only Minecraft-type listeners trigger the handler; other listener types are ignored.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            // Assumes the plugin's anti-bot object is an AntiBotLauncher; any other type throws
            // ClassCastException here.
            AntiBotLauncher antiBot = (AntiBotLauncher) this.plugin.getAntiBot();
            antiBot.getListenerHandler().onBind();
        }
    }

    /**
     * PostOrder.LAST runs this after the other subscribers to the same event.
     */
    @Subscribe(order=PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet is atomic, so only the first event sees false and goes on; every later event
        // returns here, even if that first injection failed.
        if (this.permissionsSetup.getAndSet(setupFlag != 0)) {
            return;
        }
        // The data store is cast to BotPipelineInjector, which must hold or the handler throws
        // before injecting.
        BotPipelineInjector injector = (BotPipelineInjector) ((AntiBotLauncher)this.plugin.getAntiBot()).getDataStore();
        try {
            injector.inject();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Each log line is produced by a call site from the static seeds; here the long
            // argument is eventSeedB XOR eventKeyA.
            ErrorLogger.log(VelocityEventListener.callSite0(eventSeedA, eventSeedB ^ eventKeyA));
            // maskA & maskB is 1 & -1, which is 1.
            ErrorLogger.log(VelocityEventListener.callSite1(maskA & maskB, eventKeyB));
            // The plugin version is placed between two decrypted fragments to form one line.
            ErrorLogger.log(VelocityEventListener.callSite2(cacheSeedA, cacheKeyC) + this.plugin.getVersion() + VelocityEventListener.callSite3(cacheKeyA, cacheKeyB));
            try {
                // Blocks the thread that runs the event handler for setupDelayMillis milliseconds.
                Thread.sleep(setupDelayMillis);
            }
            catch (InterruptedException e2) {
                // An interrupt during the sleep ends the handler with an unchecked exception.
                throw new RuntimeException(e2);
            }
        }
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) throwable;
    }

    /**
     * Uses slot 0 of LinkageCell.cells: the first call links a call site, and every call then
     * invokes its target.
     */
    private static String callSite0(int a, long b) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                    0,
                    LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            }
            catch (LinkageError ex) {
                // Storing the LinkageError makes every later call rethrow the same error instead
                // of trying to link again.
                linked = LinkageCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which decryptType supplies and
            // the String cast and argument types match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            // Rethrows whatever the target threw, unchanged.
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle, so all four call-site helpers share one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                    1,
                    MethodHandles.lookup().findStatic(VelocityEventListener.class, "", bootstrapType()),
                    null
                );
            }
            catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into a matching LinkageError before caching, so
                // get() can throw them unchecked.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            }
            catch (LinkageError ex) {
                linked = LinkageCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapCallSite: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
            }
        );
    }

    /**
     * The (int, long)String type shared by a and every invokeExact call.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(
            String.class,
            new Class[] {
                int.class,
                long.class
            }
        );
    }

    /**
     * Works like callSite0 but uses slot 2.
     */
    private static String callSite1(int a, long b) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                    2,
                    LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            }
            catch (LinkageError ex) {
                linked = LinkageCell.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Works like callSite0 but uses slot 3.
     */
    private static String callSite2(int a, long b) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                    3,
                    LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            }
            catch (LinkageError ex) {
                linked = LinkageCell.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Works like callSite0 but uses slot 4.
     */
    private static String callSite3(int a, long b) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(
                    4,
                    LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            }
            catch (LinkageError ex) {
                linked = LinkageCell.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Holds a linked value, or the error from linking it, per call-site slot.
    private static final class LinkageCell {
        /**
         * Five slots: 1 holds the bootstrap handle, and 0, 2, 3 and 4 hold the call sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored; a thread that loses the race gets the
         * winner's cell back, so all threads share one result per slot.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached linkage error on every access instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle of the class in args[2], which checks the value
         * against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError; otherwise picks the
         * matching error type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the underlying cause when there is one, or else the reflective
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the call-site helpers to pass
         * target failures through.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
