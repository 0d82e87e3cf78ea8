/*
 * Listens for Velocity proxy events. On the first permissions setup it asks the plugin's pipeline
 * injector to inject; if that fails, it logs three error lines and pauses. On each Minecraft
 * listener bind it refreshes the server list. The text of the error lines is stored DES-encrypted
 * in encryptedStrings, which initStrings fills from the static initializer, and a() decrypts it on
 * demand into the decryptedStrings cache. Each failure-line method reaches a() through a
 * MutableCallSite made by bootstrapCallSite, links it once, and keeps it in CallSiteCache so later
 * calls reuse the same target.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.VelocityListenerHook;
import com.prisarel.antibot.Base64TextDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ListTextDecoder;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.StringDecoderE3;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BootstrapListener implements VelocityListenerHook {


         private static long zeroE;


        private static long maskL;


         /**
          * Guards onPermissionsSetup so the injection runs once; it starts false in the
          * constructor and is changed only through getAndSet.
          */
         private final AtomicBoolean initialized;
         private static long seedM;


         private static int zeroJ;


         /**
          * Base64 ciphertexts indexed by string id; filled by initStrings and read by a().
          */
         private static String[] encryptedStrings;


         private static int maskF;


         /**
          * Per-id cache of plaintexts built by a(); a null slot means that id has not been
          * decrypted yet.
          */
         private static String[] decryptedStrings;


        /**
         * Any shift of zero is zero and masking with ~0 keeps it, so this evaluates to 0; it is
         * passed as the id to firstFailureLine.
         */
        private static int maskB2 = (0 >>> 32 | 0 << -32) & ~0;


         final AntibotVelocity plugin;


         private static long shiftP;


         private static int seedO;


         private static int shiftK;


         private static long sizeI;


         private static int maskQ;


         private static long seedD;


         /**
          * Assigned inside initStrings just before the key is derived from it.
          */
         private static long cipherKeySeed;


         private static int seedH;


         private static long seedR;


         /**
          * Integer.reverse moves the sign bit to bit 0, giving 1; onPermissionsSetup compares it
          * with zero to decide what getAndSet stores.
          */
         private static int maskB1 = Integer.reverse(Integer.MIN_VALUE);


         private static int sixValue;


         private static int seedG;


         private static int seedS;


         private static int maxNameLength;


    /**
     * Keeps the plugin for AntiBot and version lookups; the flag starts false so the first
     * permissions event proceeds.
     */
    public BootstrapListener(AntibotVelocity plugin) {
        this.plugin = plugin;
        this.initialized = new AtomicBoolean();
    }

    // Decrypts the string at the given index once and caches it; resolved by name from bootstrapCallSite
    private static String a(final int id, final long cipherKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's value XORed with two constants, so the caller must pass the
        // matching value for decryption to yield readable text.
        final long decryptionKey = cipherKey ^ 0x66L ^ 0x8422e56f4c9f8b20L;
        // Decrypts only on the first request for an id; later calls return the cached string
        // without touching the cipher. Concurrent first calls may both decrypt, and they write the
        // same result to the slot.
        if (BootstrapListener.decryptedStrings[id] == null) {
            final Cipher desCipher;
            final SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[] {              }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception,
                // which the checked clauses in the signature do not cover.
                throw new RuntimeException(StringDecoderE3.decode("", (byte)61, 65));
            }
            // Splits the long big-endian: byte i takes bits 63-8i down to 56-8i, so
            // 0x0102030405060708 yields {1, 2, 3, 4, 5, 6, 7, 8}.
            final byte[] keyData = new byte[8];
            keyData[0] = (byte)(decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte)(decryptionKey << 8 * i >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyData);
            final SecretKey key = keyFactory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching the DES block
            // size.
            desCipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and caches the UTF-8 result; errors from
            // doFinal reach the caller as the declared checked exceptions.
            BootstrapListener.decryptedStrings[id] = new String(desCipher.doFinal(Base64.getDecoder().decode(BootstrapListener.encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return BootstrapListener.decryptedStrings[id];
    }

    /**
     * Runs after the other subscribers to this event.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(final PermissionsSetupEvent event) {
        // getAndSet returns the old value, so the first event sees false and continues. Once true
        // has been stored, each later event returns here.
        if (this.initialized.getAndSet(BootstrapListener.maskB1 != 0))
        {
            return;
        }
        // Assumes the API service is a PipelineInjector; any other type throws ClassCastException
        // out of the handler.
        PipelineInjector injector = (PipelineInjector)((AntiBotPlugin)this.plugin.getAntiBot()).getApiService();
        try {
            injector.inject();
        }
        catch (Exception e) {
            // The failure is logged, not rethrown, so the proxy keeps running without the
            // injection.
            e.printStackTrace();
            // Each line's text comes through its own linked call site, with an id and key built
            // from static fields. maskF and zeroJ are reverse(0), so the argument arrays have
            // length zero.
            Logger2.error(firstFailureLine(BootstrapListener.maskB2, BootstrapListener.seedD ^ BootstrapListener.zeroE), new Object[BootstrapListener.maskF]);
            Logger2.error(secondFailureLine(BootstrapListener.seedG & BootstrapListener.seedH, BootstrapListener.sizeI), new Object[BootstrapListener.zeroJ]);
            // The third line places the plugin version between a decrypted prefix and a decrypted
            // suffix.
            Logger2.error(thirdFailureLinePrefix(BootstrapListener.shiftK, BootstrapListener.maskL ^ BootstrapListener.seedM) + this.plugin.getVersion() + thirdFailureLineSuffix(BootstrapListener.sixValue & BootstrapListener.seedO, BootstrapListener.shiftP), new Object[BootstrapListener.maskQ]);
            try {
                // Pauses the handling thread for seedR milliseconds after logging; an interruption
                // is wrapped in a RuntimeException.
                Thread.sleep(BootstrapListener.seedR);
            }
            catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Subscribe
    public void onListenerBound(final ListenerBoundEvent event) {
        // Only Minecraft listeners trigger a refresh; other listener types are ignored.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            ((AntiBotPlugin)this.plugin.getAntiBot()).getServers().refresh();
        }
    }

    // Bootstrap that links each call site to the string decryption method
    private static Object bootstrapCallSite(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            // Looks up a static method of this class by a name built from a one-byte array and a
            // type from a decoded descriptor. asType adapts it to the requested type, so
            // invokeExact at the sites matches exactly.
            return new MutableCallSite(caller.findStatic(BootstrapListener.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE2.decode("", (byte)120, 70), BootstrapListener.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(StringDecoderE.decode("", (byte)120, 68) + name + CipherStrings.decode("", (byte)120, 68) + type.toString(), e);
        }
    }

    /**
     * Runs last in the static initializer, after both arrays exist, because it writes into
     * encryptedStrings.
     */
    private static void initStrings() {
        try {
            BootstrapListener.cipherKeySeed = 5736153821941699679L;
            final long decryptionKey = BootstrapListener.cipherKeySeed ^ 0x8422e56f4c9f8b20L;
            final Cipher desCipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            final byte[] keyData = new byte[8];
            keyData[0] = (byte)(decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte)(decryptionKey << 8 * i >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyData);
            final SecretKey key = keyFactory.generateSecret(desKeySpec);
            desCipher.init(2, key, new IvParameterSpec(new byte[8]));
            // With rounds fixed at one, the loop runs only case 0, which fills slots 0 to 3; each
            // continue moves on to the next round.
            final int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        BootstrapListener.encryptedStrings[0] = ListTextDecoder.decode("", (byte)28, 69);
                        BootstrapListener.encryptedStrings[1] = MessageDecoder.decode("", (byte)28, 69);
                        BootstrapListener.encryptedStrings[2] = MessageDecoder.unscramble("", (byte)28, 66);
                        BootstrapListener.encryptedStrings[3] = StringDecoder04.decode("", (byte)28, 68);
                        continue;
                    }
                    case 1: {
                        BootstrapListener.encryptedStrings[0] = StringDecoderK.decode("", (byte)28, 65);
                        BootstrapListener.encryptedStrings[1] = StringDecoder04.unscramble("", (byte)28, 67);
                        BootstrapListener.encryptedStrings[2] = Base64TextDecoder.decode("", (byte)28, 68);
                        BootstrapListener.encryptedStrings[3] = StringDecoderA2.decode("", (byte)28, 67);
                        continue;
                    }
                    case 2: {
                        BootstrapListener.encryptedStrings[0] = StringDecoderF2.decode("", (byte)28, 70);
                        continue;
                    }
                    case 4: {
                        BootstrapListener.encryptedStrings[0] = StringDecoderH.decode("", (byte)28, 69);
                        continue;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any throwable, checked or not, leaves unwrapped through rethrow, so class
            // initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * Casting to the type variable lets a checked throwable be thrown without a throws clause; the
     * return type exists only so callers can write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site links to the decryption method once through the bootstrap and caches the result
    private static String firstFailureLine(int id, long cipherKey) {
        // Slot 0 holds this site; on first use it is linked through bootstrapHandle with an empty
        // name and the (int, long) -> String type.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                // A linking error is stored too, so every later call rethrows that same error
                // instead of retrying.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which site already checked
            // against decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all four failure-line sites.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BootstrapListener.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before being
                // cached.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the shape of bootstrapCallSite: lookup, name and type in, Object out.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondFailureLine(int id, long cipherKey) {
        // Same link-once pattern as firstFailureLine, using slot 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String thirdFailureLinePrefix(int id, long cipherKey) {
        // Same pattern, using slot 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String thirdFailureLineSuffix(int id, long cipherKey) {
        // Same pattern, using slot 4.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        // An int shift uses only its low five bits, so x >>> n | x << -n rotates x right by n. For
        // example, the shiftK expression rotates 1048576 right by 19 bits.
        BootstrapListener.seedD = Long.reverse(-420616325269333518L);
        BootstrapListener.zeroE = Long.reverse(7349874591868649472L);
        BootstrapListener.maskF = Integer.reverse(0);
        BootstrapListener.seedG = Integer.reverse(Integer.MIN_VALUE);
        BootstrapListener.seedH = Integer.reverse(-1);
        BootstrapListener.sizeI = Long.reverse(-7194030164834559502L);
        BootstrapListener.zeroJ = Integer.reverse(0);
        BootstrapListener.shiftK = 1048576 >>> 179 | 1048576 << ~179 + 1;
        BootstrapListener.maskL = Long.reverse(-420616325269333518L);
        BootstrapListener.seedM = Long.reverse(7349874591868649472L);
        BootstrapListener.sixValue = 49152 >>> 78 | 49152 << -78;
        BootstrapListener.seedO = -1 >>> 9 | -1 << ~9 + 1;
        BootstrapListener.shiftP = Long.reverse(-7194030164834559502L);
        BootstrapListener.maskQ = 0 >>> 164 | 0 << ~164 + 1;
        BootstrapListener.seedR = Long.reverse(1827335548805578752L);
        BootstrapListener.seedS = Integer.reverse(536870912);
        BootstrapListener.maxNameLength = Integer.reverse(536870912);
        // Both arrays take their length from the same expression, so every id in range for one is
        // in range for the other; initStrings needs them to exist first.
        BootstrapListener.decryptedStrings = new String[BootstrapListener.seedS];
        BootstrapListener.encryptedStrings = new String[BootstrapListener.maxNameLength];
        initStrings();
    }

    // Holds each linked call site, or the error raised while linking it
    private static final class CallSiteCache
    {
        /**
         * Five slots: 0 and 2 to 4 for the failure-line call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(5);
        }

         CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first entry stored, so threads racing to link the same
            // slot all return the same winner.
            CallSiteCache.cells.compareAndSet(index, (CallSiteCache)null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(index);
        }

         /**
          * Rethrows a cached linking error on every access.
          */
         Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                // Rejects a bootstrap result that is not a CallSite or whose target type differs
                // from args[2], the requested type.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap's result to
                // that type; a mismatch throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError cause is reused as is. Otherwise the exception kind picks the error
            // subclass, defaulting to IncompatibleClassChangeError, with the original cause
            // attached.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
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
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        /**
         * Rethrows without wrapping, as rethrow does; the failure-line methods use it for anything
         * thrown by invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
