/*
 * Registers with Velocity as a listener that reloads the core's configuration each time a
 * Minecraft listener is bound and, on the first permissions setup event, runs the bot handler
 * injection. When injection fails, it prints the stack trace, logs three lines and then sleeps.
 * The message strings come from firstMessage through fourthMessage, which lazily link a call site
 * through bootstrap and cache it in callSquery.cells. The call site targets a static lookup that
 * DES-decrypts a Base64 entry of $enCrypteStr and caches the plaintext in $décryptedStr. The
 * static initializer must allocate both arrays before loadEncryptedStrings fills the ciphertext
 * table.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntibotCore;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.BotHandlerInjector;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.VelocityListenerRegistrar;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoder22;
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

public class AntibotVelocityListener implements VelocityListenerRegistrar {
    /**
     * Number of milliseconds given to Thread.sleep after injection fails.
     */
    private static long failureDelay;
    /**
     * Base64 ciphertexts, indexed the same way as $décryptedStr and filled only by
     * loadEncryptedStrings.
     */
    private static String[] $enCrypteStr;
    private static long thirdMessageKey;
    private static int encryptedCount;
    private static int thirdMessageIndex;
    private static int thirdMessageIndexMask;
    private static int fourthMessageIndex;
    private static long secondMessageKey;
    /**
     * Plaintext cache: a null slot means that index has not been decrypted yet.
     */
    private static String[] $décryptedStr;
    private static int secondArgCount;
    /**
     * getAndSet stores true into setupDone only when this value is nonzero.
     */
    private static int enabledFlag = 256 >>> 40 | 256 << ~40 + 1;
    private static int decryptedCount;
    private static long keySeed;
    private static int firstArgCount;
    private static long fourthMessageKey;
    private static long secondMessageMask;
    final AntibotVelocity plugin;
    private static long fourthMessageMask;
    /**
     * Guards onPermissionsSetup so that injection runs only while this flag still reads false.
     */
    private final AtomicBoolean setupDone;
    private static int secondMessageIndex;
    private static long firstMessageKey;
    private static int firstMessageIndex = Integer.reverse(0);
    private static int thirdArgCount;

    static {
        // Every field is set from a bit-reversed literal. The two counts that follow size the
        // string arrays, so they must exceed every index later passed to the string lookup.
        firstMessageKey = Long.reverse(4125086319193952011L);
        firstArgCount = Integer.reverse(0);
        secondMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        secondMessageKey = Long.reverse(4845662259573231371L);
        secondMessageMask = Long.reverse(8791026472627208192L);
        secondArgCount = (0 >>> 119 | 0 << ~119 + 1) & ~0;
        thirdMessageIndex = Integer.reverse(1073741824);
        thirdMessageIndexMask = Integer.reverse(-1);
        thirdMessageKey = Long.reverse(4125086319193952011L);
        fourthMessageIndex = Integer.reverse(-1073741824);
        fourthMessageKey = Long.reverse(4845662259573231371L);
        fourthMessageMask = Long.reverse(8791026472627208192L);
        thirdArgCount = (0 >>> 230 | 0 << ~230 + 1) & ~0;
        failureDelay = Long.reverse(1827335548805578752L);
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        $décryptedStr = new String[decryptedCount];
        $enCrypteStr = new String[encryptedCount];
        // Must run after both arrays exist, because it writes into $enCrypteStr.
        loadEncryptedStrings();
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = -3391062311295583038L;
            // The 64-bit DES key material is the seed XORed with a fixed mask. The string lookup
            // reuses the same mask.
            long key = keySeed ^ 0x50445f753ad9b992L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Key bytes are laid out big-endian. For example, a key of 0x0102030405060708 yields
            // the bytes {1,2,3,4,5,6,7,8}, because each step shifts the wanted byte to the top and
            // then keeps only the top 8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop runs once and takes the case 0 branch, which fills
            // slots 0 to 3.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        $enCrypteStr[0] = StringDecoder7.unscramble("", (byte) 85, 68);
                        $enCrypteStr[1] = StringDecoder6.unscramble("", (byte) 85, 68);
                        $enCrypteStr[2] = StringDecoderC2.restore("", (byte) 85, 70);
                        $enCrypteStr[3] = DescriptorDecoder.reveal("", (byte) 85, 69);
                        break;
                    case 1:
                        $enCrypteStr[0] = StringDecoder72.decode("", (byte) 85, 65);
                        $enCrypteStr[1] = StringDecoderC3.restore("", (byte) 85, 70);
                        $enCrypteStr[2] = StringDecoderK.restore("", (byte) 85, 70);
                        $enCrypteStr[3] = StringDecoderB3.decrypt("", (byte) 85, 66);
                        break;
                    case 2:
                        $enCrypteStr[0] = StringDecoderB3.reveal("", (byte) 85, 69);
                        break;
                    case 4:
                        $enCrypteStr[0] = ExceptionMessageDecoder.decrypt("", (byte) 85, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets any throwable, checked or not, escape class initialization without
            // wrapping here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * setupDone starts false, so the first permissions event performs the injection.
     */
    public AntibotVelocityListener(final AntibotVelocity antibotVelocity) {
        this.setupDone = new AtomicBoolean();
        this.plugin = antibotVelocity;
    }

    /**
     * Bootstrap that binds a call site to the static {@code a(int, long)} string lookup.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class whose type is parsed from a descriptor string.
        // asType adapts it to the type the caller requested, and the result is wrapped in a
        // MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(AntibotVelocityListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder22.decode("", (byte) 2, 65),
                            AntibotVelocityListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The name and type go into the message. Because this is not an Error, callSquery.site
            // wraps it in a BootstrapMethodError, which the message methods then cache.
            throw new RuntimeException(StringDecoderG2.unmask("", (byte) 2, 67) + name
                    + StringDecoderB.unmask("", (byte) 2, 67)
                    + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x5e and the same mask loadEncryptedStrings uses, giving
        // the DES key material.
        final long mixedKey = key ^ 0x5eL ^ 0x50445f753ad9b992L;
        // Decryption happens only on the first request for an index. Later calls return the cached
        // plaintext.
        if (AntibotVelocityListener.$décryptedStr[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception.
                throw new RuntimeException(StringDecoderC2.unscramble("", (byte) 79, 68));
            }
            // Same big-endian byte layout as in loadEncryptedStrings.
            final byte[] array = new byte[8];
            array[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                array[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, DES-decrypted, read as UTF-8 and stored in the
            // cache.
            AntibotVelocityListener.$décryptedStr[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntibotVelocityListener.$enCrypteStr[index])), StandardCharsets.UTF_8);
        }
        return AntibotVelocityListener.$décryptedStr[index];
    }

    @Subscribe
    public void onListenerBound(final ListenerBoundEvent listenerBoundEvent) {
        // Only MINECRAFT listeners trigger a reload, so binding any other listener type leaves the
        // configuration unchanged.
        if (listenerBoundEvent.getListenerType() == ListenerType.MINECRAFT) {
            ((AntibotCore) this.plugin.getCore()).getConfig2().load();
        }
    }

    /**
     * PostOrder.LAST makes this handler run after the other subscribers to the same event.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(final PermissionsSetupEvent permissionsSetupEvent) {
        // getAndSet returns the previous value, so only a caller that finds false enters the
        // block, storing true in the same atomic step when enabledFlag is nonzero.
        if (!this.setupDone.getAndSet(enabledFlag != 0)) {
            // The core's config snapshot is cast to the injector type, so a snapshot of any other
            // type fails here with ClassCastException.
            final BotHandlerInjector botHandlerInjector = (BotHandlerInjector) ((AntibotCore) this.plugin.getCore()).getConfigSnapshot();
            try {
                botHandlerInjector.inject();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Each message is looked up by an index and key pair. The second and fourth keys
                // are XORed with their masks, and the third index is ANDed with its mask, before
                // the lookup. The Object arrays sized by the arg counts are the log arguments.
                Logger2.log(firstMessage(firstMessageIndex, firstMessageKey), new Object[firstArgCount]);
                Logger2.log(secondMessage(secondMessageIndex, secondMessageKey ^ secondMessageMask), new Object[secondArgCount]);
                // The plugin label is placed between the third and fourth looked-up strings.
                Logger2.log(thirdMessage(thirdMessageIndex & thirdMessageIndexMask, thirdMessageKey) + this.plugin.getLabel()
                        + fourthMessage(fourthMessageIndex, fourthMessageKey ^ fourthMessageMask), new Object[thirdArgCount]);
                try {
                    // Blocks the event thread for failureDelay milliseconds.
                    Thread.sleep(failureDelay);
                }
                catch (InterruptedException cause) {
                    // An interrupt during the pause is rethrown as an unchecked exception.
                    throw new RuntimeException(cause);
                }
            }
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged, with no wrapping and
     * no throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the linked call site. A LinkageError raised while linking is cached as well,
     * so every later call rethrows that same error instead of retrying.
     */
    private static String firstMessage(int index, long key) {
        callSquery linked = callSquery.cells.get(0);
        if (linked == null) {
            try {
                linked = callSquery.keep(0, callSquery.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = callSquery.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which the String cast and
            // the argument types supply, matching messageType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged.
            throw callSquery.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the method handle of the bootstrap-shaped static method of this class, which
     * every message cell uses for linking.
     */
    private static MethodHandle bootstrapHandle() {
        callSquery linked = callSquery.cells.get(1);
        if (linked == null) {
            try {
                linked = callSquery.keep(1,
                        MethodHandles.lookup().findStatic(AntibotVelocityListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                linked = callSquery.keep(1, null, callSquery.failure(error));
            } catch (LinkageError error) {
                linked = callSquery.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name and type, returning Object: the shape site invokes with its three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type each message call site must have. site compares the linked target against it.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and caching as firstMessage, using cell 2.
     */
    private static String secondMessage(int index, long key) {
        callSquery linked = callSquery.cells.get(2);
        if (linked == null) {
            try {
                linked = callSquery.keep(2, callSquery.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = callSquery.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw callSquery.pass(thrown);
        }
    }

    /**
     * Same linking and caching as firstMessage, using cell 3.
     */
    private static String thirdMessage(int index, long key) {
        callSquery linked = callSquery.cells.get(3);
        if (linked == null) {
            try {
                linked = callSquery.keep(3, callSquery.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = callSquery.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw callSquery.pass(thrown);
        }
    }

    /**
     * Same linking and caching as firstMessage, using cell 4.
     */
    private static String fourthMessage(int index, long key) {
        callSquery linked = callSquery.cells.get(4);
        if (linked == null) {
            try {
                linked = callSquery.keep(4, callSquery.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = callSquery.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw callSquery.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, or the linkage error that stopped them.
    private static final class callSquery
    {
        /**
         * Five slots: 0, 2, 3 and 4 hold message call sites, and 1 holds the bootstrap handle.
         * Every index used must stay below 5.
         */
        static final AtomicReferenceArray<callSquery> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        callSquery(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static callSquery keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps the first stored entry. A thread that loses a race returns the
            // winner's value or error instead of its own.
            cells.compareAndSet(cell, null, new callSquery(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is rethrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // Invokes the bootstrap with lookup, name and type. The result must be a CallSite
                // whose target type equals the requested type in array[2], or linking fails.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors, including linkage errors, pass through as they are. Any other throwable
                // becomes a BootstrapMethodError, so callers only need to catch LinkageError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with a Lookup first. The result is then passed
                // through identity on the class in array[2], which checks it against that class.
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly. Otherwise the exception
            // kind picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other kind.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ex2 = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ex2 = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ex2 = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original's cause when one exists, otherwise the
            // original exception itself.
            ex2.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return ex2;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the message methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
