/*
 * Registers and unregisters Bukkit plugin messaging channels for a validator that shares a Storage
 * object, and builds the text of its argument errors through a call chain that is linked lazily
 * and cached. receive checks the callback and the channel name, then registers whichever direction
 * is not yet registered; onClose removes both directions. Each error message comes from a helper
 * that, on first use, calls bootstrap through a method handle to get a call site for a static
 * decoder of this class. The helper caches that call site, or its linkage error, in a shared
 * AtomicReferenceArray. The decoder decrypts Base64 ciphertexts that the static initializer
 * stores, and keeps each result by index.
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

/**
 * Uses Storage as shared state; the inherited decodedStrings supplies the Plugin whose server
 * Messenger every channel call goes through.
 */
public class PluginChannelHandler extends AbstractValidator<Storage> {

    /**
     * Base64 ciphertexts, indexed like decryptedCache; initStrings writes them during class
     * initialization, before any decoder call can read them.
     */
    private static String[] encryptedStrings;
    /**
     * A null slot means the text is not decoded yet; a filled slot is returned without running the
     * cipher again.
     */
    private static String[] decryptedCache;

    /**
     * Set in initStrings and XORed there with a fixed mask; the eight bytes of the result become
     * the key material.
     */
    private static long cipherKey;

    // Indices and keys passed to the string decoder for the error messages.
    private static int zeroMask = (0 >>> 152 | 0 << -152) & ~0;
    /**
     * Rotating zero gives zero and rotating all ones gives all ones, so zeroMask & allOnesMask,
     * the index passed for the null-callback message, is zero.
     */
    private static int allOnesMask = (-1 >>> 126 | -1 << -126) & ~0;
    private static long messageKeyA;
    private static int messageIndexB;
    private static long messageKeyF;
    private static long messageKeyG;
    private static int messageIndexC;
    private static long messageKeyD;
    private static long messageKeyE;
    private static int messageIndexA;
    private static long seedS;
    private static long messageKeyB;
    private static int cacheSize;
    private static int encryptedCount;

    static {
        // Each value is stored bit-reversed and restored with Long.reverse or Integer.reverse;
        // pairs of key fields are XORed at the call sites, so changing one field changes the key
        // that message receives.
        messageKeyA = Long.reverse(8597011534609690244L);
        messageIndexB = Integer.reverse(Integer.MIN_VALUE);
        messageKeyF = Long.reverse(8741126722685546116L);
        messageKeyG = Long.reverse(1008806316530991104L);
        messageIndexC = Integer.reverse(1073741824);
        messageKeyD = Long.reverse(8741126722685546116L);
        messageKeyE = Long.reverse(1008806316530991104L);
        messageIndexA = Integer.reverse(-1073741824);
        seedS = Long.reverse(8741126722685546116L);
        messageKeyB = Long.reverse(1008806316530991104L);
        // A left and a right shift by complementary distances make a 32-bit rotation, which sets
        // the length of decryptedCache; it and encryptedCount must cover every index the decoder
        // is called with.
        cacheSize = 134217728 >>> 217 | 134217728 << ~217 + 1;
        encryptedCount = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, because it writes straight into
        // encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // The name is looked up reflectively by bootstrap.
    private static String a(int index, long counter) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's counter with two constants; the eight bytes of the result, most
        // significant first, become the key. For example, 0x0102030405060708L yields the bytes 01
        // through 08.
        long key = counter ^ 0x70L ^ 0x3a64b38d6df5d935L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Lookup failures are wrapped, so a missing algorithm surfaces as an unchecked
                // exception with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderB2.decodeFifth("", (byte) 54, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Shifting left by 8*j drops the j higher bytes, and the unsigned shift right by 56
            // leaves byte j alone in the low eight bits.
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (8 * j) >>> 56);
            }
            // The IV is eight zero bytes, so the same ciphertext and key always give the same
            // text.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded before decryption and the plain bytes are read as
            // UTF-8; storing the result lets later calls with this index skip the cipher.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    public PluginChannelHandler(Storage sharedInfo) {
        super(sharedInfo);
    }

    /**
     * Opening is not supported here; every call throws, so channels are set up only through
     * receive.
     */
    @Override
    public void onOpen(Object request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onClose(Object request) {
        // The request must be the channel name; anything else is rejected before the Messenger is
        // touched.
        if (!(request instanceof String))
            throw new IllegalArgumentException(closeChannelMessage(messageIndexA, seedS ^ messageKeyB));

        String channel = (String) request;
        Plugin plugin = decodedStrings.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Both directions are removed for this plugin, undoing the two registrations that receive
        // may have made.
        messenger.unregisterIncomingPluginChannel(plugin, channel);
        messenger.unregisterOutgoingPluginChannel(plugin, channel);
    }

    @Override
    public void receive(Object request, Object callback) {
        // Checks run in the order null callback, listener type, channel type, so a null callback
        // is reported even when the request is also invalid.
        if (callback == null)
            throw new IllegalArgumentException(nullCallbackMessage(zeroMask & allOnesMask, messageKeyA));

        if (!(callback instanceof PluginMessageListener))
            throw new IllegalArgumentException(listenerTypeMessage(messageIndexB, messageKeyF ^ messageKeyG) + callback.getClass().getCanonicalName());

        if (!(request instanceof String))
            throw new IllegalArgumentException(receiveChannelMessage(messageIndexC, messageKeyD ^ messageKeyE));

        String channel = (String) request;
        Plugin plugin = decodedStrings.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Each direction is registered only if missing, so a repeat call for the same channel
        // keeps the existing registrations; when the incoming side is already registered, a second
        // listener is not attached.
        if (!messenger.isOutgoingChannelRegistered(plugin, channel))
            messenger.registerOutgoingPluginChannel(plugin, channel);

        if (!messenger.isIncomingChannelRegistered(plugin, channel))
            messenger.registerIncomingPluginChannel(plugin, channel, (PluginMessageListener) callback);
    }

    private static void initStrings() {
        try {
            // The same mask appears in a, where the caller's counter also passes through it.
            cipherKey = 2410862143170507422L;
            long key = cipherKey ^ 0x3a64b38d6df5d935L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (8 * j) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs only with i = 0, so case 0 supplies the ciphertexts at indices 0 to 3,
            // and encryptedStrings needs at least four slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = LogTextDecoder.decodeThird("", (byte) 100, 67);
                        encryptedStrings[1] = HostTextDecoder.decodeSecond("", (byte) 100, 66);
                        encryptedStrings[2] = ListTextDecoder.decodeFourth("", (byte) 100, 68);
                        encryptedStrings[3] = StringDecoderG2.decodeFirst("", (byte) 100, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorTextDecoder.decodeFourth("", (byte) 100, 68);
                        encryptedStrings[1] = StringDecoderA3.decodeThird("", (byte) 100, 67);
                        encryptedStrings[2] = ListTextDecoder.decodeThird("", (byte) 100, 67);
                        encryptedStrings[3] = ErrorTextDecoder.decodeFifth("", (byte) 100, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA3.decodeSixth("", (byte) 100, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA3.decodeFifth("", (byte) 100, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged through rethrow; failures that are not
            // Errors then reach the first user of the class wrapped in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Finds a static method of this class from a name and descriptor built at run time, adapts it
     * with asType to the requested type, and wraps it in a MutableCallSite whose target type
     * CallSiteCache.site then checks.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PluginChannelHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decodeThird("", (byte) 64, 67), PluginChannelHandler.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The message names the requested name and type, and the original exception is kept as
            // the cause.
            throw new RuntimeException(HostTextDecoder.decodeSecond("", (byte) 64, 66) + name + StringDecoderB2.decodeSixth("", (byte) 64, 70) + type.toString(), ex);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(x), so the compiler treats
     * that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) paramThrowable;
    }

    /**
     * Links on first use in cell 0; a cached LinkageError is thrown again by get on every later
     * call instead of being retried.
     */
    private static String nullCallbackMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target's
            // type exactly; changing the argument types or dropping the cast would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target, including the checked ones the decoder declares, pass
            // through unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is looked up once and shared through cell 1 by all four message
     * helpers; a reflective failure first becomes the matching LinkageError so it can be cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PluginChannelHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must mirror bootstrap's parameters and return type, or findStatic cannot find it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        // The exact type of each message helper's invokeExact call.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as nullCallbackMessage, cached in cell 2.
     */
    private static String listenerTypeMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in cell 3.
     */
    private static String receiveChannelMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in cell 4; onClose is its only caller.
     */
    private static String closeChannelMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Lazily links call sites and keeps either the result or the linkage error.
    private static final class CallSiteCache {
        /**
         * Cells 0, 2, 3 and 4 hold message call sites; cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        /**
         * Every keep call passes either a value or an error, never both.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the read that follows returns
         * whichever entry won, so threads that link at the same time all use one result.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on each access, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the requested MethodType, and the result must be a CallSite whose
         * target has exactly that type. Errors pass as they are; any other throwable becomes a
         * BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and a Lookup first; arguments[2] must
         * be a Class, and the identity handle of that class casts the bootstrap's result to it.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is reused as it is; otherwise the
            // exception type picks the error, with IncompatibleClassChangeError when no other case
            // matches.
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
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow; it lets the message helpers pass on
         * whatever invokeExact threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
