/*
 * Maps a generic register and remove listener interface onto the Bukkit messenger:
 * registerListener checks that the value is a PluginMessageListener and the identifier a String,
 * then opens the outgoing and incoming plugin channel for the plugin from PluginAccessor, and
 * removeListener closes both. Error texts are kept as Base64 cipher text in a static table filled
 * during class initialization. Each decryptMessage method links a call site on first use through
 * bootstrapLookup and bootstrap, stores the outcome in a CallSiteLinkage cell, then invokes the
 * target. That target decrypts one table entry with a key derived from the seed argument and
 * caches the plain text.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class ChannelRegistrar2 extends AbstractBotCheck<PluginBootstrap> {
    /**
     * Set only inside initEncodedStrings, where it is XORed with a fixed constant to form the key
     * for the table setup.
     */
    private static long cipherSeed;
    /**
     * Base64 cipher text, indexed the same way as decodedStrings; a() reads the entry at the index
     * it is given.
     */
    private static String[] encodedStrings8;
    /**
     * Plain-text cache: a null slot means that message has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int cacheSize9;
    private static int encodedSize;
    private static int flagMaskA;
    private static int flagMaskB;
    private static long channelSeedA;
    private static int errorKeyIndexA;
    private static long channelSeedB;
    private static int errorKeyIndexB;
    private static long channelSeedC;
    private static long errorSeedA;
    /**
     * Initialized before the static block below, because field initializers and static blocks run
     * in textual order.
     */
    private static int errorKeyIndexC = Integer.reverse(0);
    private static long errorSeedB = Long.reverse(-7407395886498350411L);

    // Index and key values for the encrypted messages, then the string tables
    static {
        channelSeedA = Long.reverse(2017612633061982208L);
        // A shift pair of this form is a 32-bit rotate right, since Java uses only the low five
        // bits of an int shift distance, so large or negative distances still work.
        errorKeyIndexA = 128 >>> 39 | 128 << ~39 + 1;
        channelSeedB = Long.reverse(-8848547767256909131L);
        errorKeyIndexB = 8192 >>> 44 | 8192 << -44;
        channelSeedC = Long.reverse(-8848547767256909131L);
        flagMaskA = Integer.reverse(-1073741824);
        flagMaskB = Integer.reverse(-1);
        errorSeedA = Long.reverse(-8848547767256909131L);
        cacheSize9 = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);
        // Both tables must be allocated before initEncodedStrings runs, because it writes slots 0
        // to 3 and so needs at least four entries.
        decodedStrings = new String[cacheSize9];
        encodedStrings8 = new String[encodedSize];
        initEncodedStrings();
    }

    @Override
    public void registerListener(Object identifier, Object value) {
        // Checked in this order, so a null value is reported before any type problem, and the
        // identifier is only checked once the value is a listener.
        if (value == null) {
            throw new IllegalArgumentException(decryptMessageB(errorKeyIndexC, errorSeedB ^ channelSeedA));
        }
        if (!(value instanceof PluginMessageListener)) {
            // The offending class name is appended to the decrypted text.
            throw new IllegalArgumentException(decryptMessageC(errorKeyIndexA, channelSeedB) + value.getClass().getCanonicalName());
        }
        if (!(identifier instanceof String)) {
            throw new IllegalArgumentException(decryptMessageD(errorKeyIndexB, channelSeedC));
        }
        String channelName = (String) identifier;
        Plugin plugin = PluginAccessor.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Each direction is registered only when missing, so repeat calls change nothing; if the
        // incoming channel is already registered, the listener passed here is not attached.
        if (!messenger.isOutgoingChannelRegistered(plugin, channelName)) {
            messenger.registerOutgoingPluginChannel(plugin, channelName);
        }
        if (!messenger.isIncomingChannelRegistered(plugin, channelName)) {
            messenger.registerIncomingPluginChannel(plugin, channelName, (PluginMessageListener) value);
        }
    }

    @Override
    public void clearListener(Object identifier) {
        // Always fails, whatever the identifier.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListener(Object identifier) {
        if (!(identifier instanceof String)) {
            // The int argument is the bitwise AND of two masks set in the static block, and a()
            // uses it as the table index.
            throw new IllegalArgumentException(decryptMessageA(flagMaskA & flagMaskB, errorSeedA));
        }
        String channelName = (String) identifier;
        Plugin plugin = PluginAccessor.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Both directions are unregistered without first checking that they were registered.
        messenger.unregisterIncomingPluginChannel(plugin, channelName);
        messenger.unregisterOutgoingPluginChannel(plugin, channelName);
    }

    public ChannelRegistrar2(PluginBootstrap plugin) {
        // Hands the bootstrap object to AbstractBotCheck; this class keeps no instance state of
        // its own.
        super(plugin);
    }

    /**
     * Bootstrap method resolved by bootstrapLookup: it finds a static method of this class by a
     * fixed name and descriptor, adapts it with asType to the type the caller asks for, and wraps
     * it in a MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose
     * message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar2.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.descriptor("", (byte) 44, 65), ChannelRegistrar2.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(BootstrapErrorTexts.prefix("", (byte) 44, 67) + name + TypeSeparatorTexts.separator("", (byte) 44, 65) + type.toString(), exception);
        }
    }

    /**
     * Runs once from the static initializer and fills encodedStrings8; because rethrow passes any
     * throwable straight out, a failure here aborts initialization of the class.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = -5954100312084722535L;
            // The fixed seed is XORed with the same constant that a() also folds into its keys.
            long key = cipherSeed ^ 0xb033590cbe74eb67L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spread the 64-bit key over eight bytes, high byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int index = 1; index < 8; ++index) {
                // Shifting left by index*8 discards the higher bytes and >>> 56 keeps the next
                // one, so a key of 0x0102030405060708 yields the bytes 01, 02 and so on up to 08.
                keyBytes[index] = (byte) ((int) (key << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with a DES key built from the eight bytes above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With rounds at 1, only case 0 executes, so the four slots it writes are the entries
            // a() can later decrypt.
            int rounds = 1;

            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings8[0] = EncodedHeadTexts.head("", (byte) 40, 70);
                        encodedStrings8[1] = EncodedMixedTexts.body("", (byte) 40, 66);
                        encodedStrings8[2] = EncodedMiddleTexts.middle("", (byte) 40, 65);
                        encodedStrings8[3] = EncodedClosingTexts.closing("", (byte) 40, 68);
                        break;
                    case 1:
                        encodedStrings8[0] = EncodedSpareTexts.opening("", (byte) 40, 65);
                        encodedStrings8[1] = EncodedSpareTexts.continuation("", (byte) 40, 66);
                        encodedStrings8[2] = EncodedReserveTexts.reserve("", (byte) 40, 65);
                        encodedStrings8[3] = EncodedBackupTexts.backup("", (byte) 40, 68);
                        break;
                    case 2:
                        encodedStrings8[0] = EncodedExtraTexts.extra("", (byte) 40, 67);
                        break;
                    case 4:
                        encodedStrings8[0] = EncodedMixedTexts.tail("", (byte) 40, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches one message
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed argument is XORed with two fixed constants, so each caller's seed selects its
        // own key; the key is computed even when the cached text is returned.
        long key = seed ^ 0x38L ^ 0xb033590cbe74eb67L;
        // A filled slot is returned without decrypting again; an index outside the table throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Setup failures surface as an unchecked RuntimeException with a fixed message.
                throw new RuntimeException(CipherSetupTexts.failure("", (byte) 14, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text at the same index is decoded, decrypted and read as UTF-8; init and
            // doFinal failures leave as the declared checked exceptions and the slot stays null.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings8[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Throws any throwable unchecked: the cast to T is erased, so checked exceptions pass without
     * being declared, and the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptMessageA(int v1, long v2) {
        // Cell 0 belongs to this method; cell 1 holds the bootstrap handle, and cells 2 to 4 serve
        // decryptMessageB to D.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linking runs once per cell: the bootstrap is called with this class's lookup, a
                // name and the (int, long) to String type, and a LinkageError is stored so every
                // later call rethrows it instead of linking again.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapLookup(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(0, null, ex);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String signature, which the String cast and
            // the int and long arguments supply; the target is read on every call, so a retargeted
            // MutableCallSite takes effect.
            return (String) ((CallSite) (linkage.get())).getTarget().invokeExact(v1, v2);
        } catch (Throwable ex) {
            // Exceptions from the target, checked ones included, pass through unchanged.
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static MethodHandle bootstrapLookup() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Resolves the static method of this class whose type is bootstrapType(); the
                // handle is cached in cell 1 and shared by all four decrypt methods.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        ChannelRegistrar2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are converted to the matching LinkageError before being
                // stored, so get() can rethrow them unchecked.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(1, null, ex);
            }
        }

        return (MethodHandle) (linkage.get());
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // Lookup, name and method type in, Object out, matching the signature of bootstrap.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        // Type of the decrypt target: an int index and a long seed in, the plain text out.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and invocation as decryptMessageA, using cell 2.
     */
    private static String decryptMessageB(int v1, long v2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapLookup(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(2, null, ex);
            }
        }

        try {
            return (String) ((CallSite) (linkage.get())).getTarget().invokeExact(v1, v2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same linking and invocation as decryptMessageA, using cell 3.
     */
    private static String decryptMessageC(int v1, long v2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapLookup(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(3, null, ex);
            }
        }

        try {
            return (String) ((CallSite) (linkage.get())).getTarget().invokeExact(v1, v2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same linking and invocation as decryptMessageA, using cell 4.
     */
    private static String decryptMessageD(int v1, long v2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapLookup(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(4, null, ex);
            }
        }

        try {
            return (String) ((CallSite) (linkage.get())).getTarget().invokeExact(v1, v2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Lazily linked call sites, one cell per site, failures remembered
    private static final class CallSiteLinkage {
        /**
         * Five cells: 0 and 2 to 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        /**
         * The error, when set, takes precedence: get() throws it instead of returning the value.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored for a cell; a thread that loses the race
         * gets the winner's entry back, so all callers share one linkage.
         */
        static CallSiteLinkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new CallSiteLinkage(value, error));
            return cells.get(site);
        }

        Object get() {
            // A stored linkage failure is rethrown on every access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be lookup, name and MethodType in that order, since args[2] is compared with
         * the target's type; Errors pass through and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the handle takes at least two parameters starting with a Lookup, then runs
         * it and casts the result through an identity handle for the Class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError already present as the cause; otherwise maps the exception to the
         * closest LinkageError subclass, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            // The cause is the original exception's own cause when it has one, else the exception
            // itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used for failures from linked call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
