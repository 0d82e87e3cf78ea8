/*
 * Connects the anti-bot plugin to Velocity's event bus. After permission setup it installs the
 * plugin's handler once, and when a Minecraft listener binds it notifies the plugin's listener.
 * Messages logged when the install fails are held as Base64 cipher text that initStrings fills in
 * from the static initializer. Method a decrypts each message on first use and caches it by index.
 * Calls reach a through a linkDecrypt and linkCall pair, which links a call site once through
 * bootstrapHandle and bootstrap and keeps that site, or its linking error, in a slot of
 * CallSiteLinker.cells.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AccountTexts;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.BootstrapTextsB;
import com.prisarel.antibot.BootstrapTextsC;
import com.prisarel.antibot.ConsoleLogger;
import com.prisarel.antibot.EncodedStrings06;
import com.prisarel.antibot.EncodedStrings09;
import com.prisarel.antibot.MessageDecryptor;
import com.prisarel.antibot.PathStringC;
import com.prisarel.antibot.PluginDataHolder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherStringDecryptor;
import com.prisarel.antibot.ByteStringReader;
import com.prisarel.antibot.VelocityEventRegistrar;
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

public class VelocityBootstrap implements VelocityEventRegistrar {

    /**
     * Set to 3 by the static initializer; masked with siteMaskK, which is -1, it stays 3, the
     * cache index passed to linkDecrypt3.
     */
    private static int siteMaskJ;
    private static long siteSeedL;
    private static long siteSeedF;
    /**
     * Guards onPermissionsSetup so the handler install is tried at most once per instance, even if
     * the event fires again or on several threads.
     */
    private final AtomicBoolean registered;
    private static int encryptedCount;
    /**
     * Base64 cipher text per cache index, filled by initStrings; method a decodes the entry at the
     * same index it uses in decryptedStrings.
     */
    private static String[] encryptedStrings;

    /**
     * Milliseconds the event thread sleeps after a failed handler install.
     */
    private static long failureDelay;

    /**
     * Assigned inside initStrings and XORed with the same constant method a uses, to form the key
     * initStrings builds.
     */
    private static long cipherKey;
    private static long siteSeedI;
    private static long siteSeedD;
    private static int siteSeedE;
    /**
     * Java masks int shift distances to five bits, so 146 acts as 18 and -146 as 14: 262144 (2^18)
     * >>> 18 is 1 and 262144 << 14 overflows to 0, leaving 1, which onPermissionsSetup turns into
     * true.
     */
    private static int flagSet = (262144 >>> 146 | 262144 << -146) & ~0;
    private static int siteMaskK;
    /**
     * Velocity-side wrapper; both event handlers cast its getPlugin() result to AntiBotPlugin.
     */
    final AntibotVelocity plugin;
    private static int siteSeedH;
    private static long siteSeedG;
    private static int decryptCacheSize;
    /**
     * Every shift of 0 is 0, so this is 0, the cache index linkDecrypt0 receives.
     */
    private static int zeroFlag = (0 >>> 135 | 0 << -135) & ~0;
    /**
     * Plain-text cache indexed like encryptedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;

    static {
        // The long seeds are passed as the second argument of the linkDecrypt calls; siteSeedF and
        // siteSeedG are XORed together at the call.
        siteSeedD = Long.reverse(-5988134096838636698L);
        // Integer.reverse moves the single top bit of MIN_VALUE to bit 0, giving 1, the index for
        // linkDecrypt1; siteSeedH likewise becomes 2 from 2^30.
        siteSeedE = Integer.reverse(Integer.MIN_VALUE);
        siteSeedF = Long.reverse(-1808793642638816410L);
        siteSeedG = Long.reverse(5332261958806667264L);
        siteSeedH = Integer.reverse(1073741824);
        siteSeedI = Long.reverse(-5988134096838636698L);
        siteMaskJ = (0xc000000 >>> 186 | 0xc000000 << ~186 + 1) ^ 0;
        siteMaskK = Integer.reverse(-1);
        siteSeedL = Long.reverse(-5988134096838636698L);
        failureDelay = Long.reverse(1827335548805578752L);
        // Shift distances mask to 9 and 23: 2048 >>> 9 is 4 and 2048 << 23 overflows to 0, so the
        // cache holds 4 entries; encryptedCount reverses 2^29 to 2^2, also 4, matching the four
        // slots initStrings writes.
        decryptCacheSize = 2048 >>> 169 | 2048 << ~169 + 1;
        encryptedCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are created, because it writes into encryptedStrings.
        initStrings();
    }

    /**
     * PostOrder.LAST lets other subscribers handle permission setup before the handler is
     * installed.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet(true) flips the flag before the install, so a failed install is not retried on
        // a later event.
        if (registered.getAndSet(flagSet != 0)) {
            return;
        }

        PluginDataHolder holder = ((AntiBotPlugin) plugin.getPlugin()).getDataHolder();
        try {
            holder.installHandler();
        } catch (Exception e) {
            e.printStackTrace();
            // Each failure line is decrypted through its own call site; the int arguments evaluate
            // to cache indexes 0, 1, 2 and 3.
            ConsoleLogger.log(linkDecrypt0(zeroFlag, siteSeedD));
            ConsoleLogger.log(linkDecrypt1(siteSeedE, siteSeedF ^ siteSeedG));
            ConsoleLogger.log(linkDecrypt2(siteSeedH, siteSeedI) + plugin.getSource()
                    + linkDecrypt3(siteMaskJ & siteMaskK, siteSeedL));
            try {
                // Blocks the event thread for failureDelay milliseconds; an interrupt is wrapped
                // in an unchecked exception and not swallowed.
                Thread.sleep(failureDelay);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    // Found by name from bootstrap(); decrypts and caches one string.
    private static String a(int cacheIndex, long cryptoParams) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORing out 0x52 and the constant turns the caller's long into the 64-bit key material;
        // initStrings uses the same constant.
        final long derivedKey = cryptoParams ^ 0x52L ^ 0xbc891b0fee479a62L;
        // Decryption happens only on a cache miss, so later calls for an index return the stored
        // text directly.
        if (decryptedStrings[cacheIndex] == null) {

            final Cipher cachedCipher;
            final SecretKeyFactory cachedKeyFactory;
            
            try {
                cachedCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                cachedKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings06.decode("", (byte) 89, 65));
            }

            // Unpacks the key big-endian: byte 0 is bits 63..56, and for shift 1 the left shift by
            // 8 moves bits 55..48 to the top before >>> 56 keeps them.
            final byte[] keyData = new byte[8];
            keyData[0] = (byte) (derivedKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyData[shift] = (byte) (derivedKey << (shift * 8) >>> 56);
            }
            cachedCipher.init(Cipher.DECRYPT_MODE, cachedKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and stores the UTF-8 result, so a bad
            // entry or key fails here and leaves the slot null.
            decryptedStrings[cacheIndex] = new String(cachedCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cacheIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[cacheIndex];
    }

    /**
     * Finds the static decrypt method by name and descriptor, adapts it with asType to the
     * requested methodType and wraps it in a MutableCallSite; any failure is rethrown with the
     * requested name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(PathStringC.decodeEntry("", (byte) 37, 69), VelocityBootstrap.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecryptor.decodeMessage("", (byte) 37, 70) + methodName + BootstrapTextsC.decodeText("", (byte) 37, 66) + methodType.toString(), e);
        }
    }

    /**
     * registered starts false, so the first PermissionsSetupEvent performs the install.
     */
    public VelocityBootstrap(AntibotVelocity velocity) {
        this.plugin = velocity;
        this.registered = new AtomicBoolean();
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Only the Minecraft listener type is forwarded; other listener types the proxy binds are
        // ignored.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            ((AntiBotPlugin) this.plugin.getPlugin()).getListener().handleBound();
        }
    }

    /**
     * Sets up a cipher in the same way as method a, but from cipherKey, and fills encryptedStrings
     * with Base64 text returned by the helper decoders.
     */
    private static void initStrings() {
        try {
            cipherKey = 7409232069684602727L;
            long derivedKey = cipherKey ^ 0xbc891b0fee479a62L;
            final Cipher cachedCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory cachedKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            final byte[] keyData = new byte[8];
            keyData[0] = (byte) (derivedKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyData[shift] = (byte) (derivedKey << (shift * 8) >>> 56);
            }
            cachedCipher.init(Cipher.DECRYPT_MODE, cachedKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            // A totalQuota of 1 makes the switch run once with slotIndex 0, which writes all four
            // encryptedStrings slots.
            final int totalQuota = 1;
            int slotIndex = 0;
            for (; slotIndex < totalQuota; slotIndex++) {
                switch (slotIndex) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC.decodeEntry("", (byte) 14, 69);
                        encryptedStrings[1] = ByteStringReader.decodeString("", (byte) 14, 67);
                        encryptedStrings[2] = EncodedStrings09.decodeValue("", (byte) 14, 68);
                        encryptedStrings[3] = StringDecoderC.decodeMessage("", (byte) 14, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStrings06.decodeValue("", (byte) 14, 68);
                        encryptedStrings[1] = BootstrapTextsB.decodeEntry("", (byte) 14, 69);
                        encryptedStrings[2] = CipherStringDecryptor.decodeMessage("", (byte) 14, 70);
                        encryptedStrings[3] = StringDecoderC.decodeText("", (byte) 14, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = AccountTexts.decode("", (byte) 14, 65);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = PathStringC.decode("", (byte) 14, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves through rethrow, so class initialization fails
            // with it.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked under erasure, so any Throwable is thrown as it is with no throws
     * clause needed; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Handles cell 0: casts linkCall0's result to String and lets any Throwable through unchanged
     * via pass.
     */
    private static String linkDecrypt0(int arg0, long arg1) {
        try {
            return (String) linkCall0(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1; a reflective failure is converted to a
     * LinkageError and stored instead, so each later call rethrows that error from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cachedTarget = CallSiteLinker.cells.get(1);
        if (cachedTarget == null) {
            try {
                cachedTarget = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(VelocityBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cachedTarget = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cachedTarget = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cachedTarget.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, which bootstrap matches.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] genericParameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, genericParameters);
    }

    /**
     * (int, long) returning String, the shape of every decrypt call site and of method a.
     */
    private static MethodType decryptType() {
        final Class<?>[] genericParameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, genericParameters);
    }

    /**
     * Same as linkDecrypt0, going through cell 2.
     */
    private static String linkDecrypt1(int arg0, long arg1) {
        try {
            return (String) linkCall1(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same as linkDecrypt0, going through cell 3.
     */
    private static String linkDecrypt2(int arg0, long arg1) {
        try {
            return (String) linkCall2(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same as linkDecrypt0, going through cell 4.
     */
    private static String linkDecrypt3(int arg0, long arg1) {
        try {
            return (String) linkCall3(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Links the call site in cell 0 on first use and reuses it afterwards; the (String) cast makes
     * the invokeExact descriptor (int, long)String, which must equal the target's type exactly or
     * WrongMethodTypeException is thrown.
     */
    private static Object linkCall0(int arg0, long arg1) throws Throwable {
        CallSiteLinker cachedTarget = CallSiteLinker.cells.get(0);
        if (cachedTarget == null) {
            try {
                cachedTarget = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cachedTarget = CallSiteLinker.keep(0, null, e);
            }
        }
        MethodHandle target = ((CallSite) cachedTarget.get()).getTarget();

        return (String) target.invokeExact(arg0, arg1);
    }

    /**
     * Same as linkCall0 but for cell 4; cell 1 is skipped because it holds the bootstrap handle.
     */
    private static Object linkCall3(int arg0, long arg1) throws Throwable {
        CallSiteLinker cachedTarget = CallSiteLinker.cells.get(4);
        if (cachedTarget == null) {
            try {
                cachedTarget = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cachedTarget = CallSiteLinker.keep(4, null, e);
            }
        }
        MethodHandle target = ((CallSite) cachedTarget.get()).getTarget();

        return (String) target.invokeExact(arg0, arg1);
    }

    /**
     * Same as linkCall0 but for cell 3, used by linkDecrypt2.
     */
    private static Object linkCall2(int arg0, long arg1) throws Throwable {
        CallSiteLinker cachedTarget = CallSiteLinker.cells.get(3);
        if (cachedTarget == null) {
            try {
                cachedTarget = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cachedTarget = CallSiteLinker.keep(3, null, e);
            }
        }
        MethodHandle target = ((CallSite) cachedTarget.get()).getTarget();

        return (String) target.invokeExact(arg0, arg1);
    }

    /**
     * Same as linkCall0 but for cell 2, used by linkDecrypt1.
     */
    private static Object linkCall1(int arg0, long arg1) throws Throwable {
        CallSiteLinker cachedTarget = CallSiteLinker.cells.get(2);
        if (cachedTarget == null) {
            try {
                cachedTarget = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cachedTarget = CallSiteLinker.keep(2, null, e);
            }
        }
        MethodHandle target = ((CallSite) cachedTarget.get()).getTarget();

        return (String) target.invokeExact(arg0, arg1);
    }

    /**
     * One-shot holder for a linked value or the error linking raised, shared through the slots of
     * a lock-free array.
     */
    private static final class CallSiteLinker {

        /**
         * Slots 0, 2, 3 and 4 hold call sites and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(5);

        final Object value;
        final LinkageError error;

        /**
         * compareAndSet admits only the first result into a slot; a losing thread drops its own
         * and returns the stored one, so all callers see one value or one error.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rethrows the stored error on every call, so a failed link is not attempted again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks that it returned a CallSite
         * whose target type equals args[2]; Errors pass through and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first; the bootstrap's result
         * passes through an identity handle of the class in args[2], so a result of the wrong
         * class fails and becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the cause set to e's cause or to e.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError site = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                site = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                site = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                site = new NoSuchFieldError(e.getMessage());
            }
            site.initCause(e.getCause() == null ? e : e.getCause());
            return site;
        }
    }
}
