/*
 * Registers and unregisters proxy plugin-message channels, and can also pass a PluginListener to
 * the bootstrap, while the text of its error messages is decrypted when needed. The static
 * initializer fills encodedStrings3 with Base64 ciphertext before any other member runs, and a()
 * decrypts one slot on demand and caches the plaintext in decodedStrings2. The message sites
 * decodeSite0, decodeSite1 and decodeSite2 reach a() indirectly. On first use each one links a
 * MutableCallSite through bootstrap. CallSiteCache keeps that link, or the LinkageError from
 * building it, in a shared atomic array, so every later call reuses the same outcome.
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

public class BungeeChannelRegistrar extends AbstractValidator<BungeeAntiBotBootstrap> {

    /**
     * messageIndex, channelIndex and closeIndex choose the string slot for each error message, and
     * listenerIndex sets the length of the extra Sink array, so zero means no extra sinks.
     */
    private static int messageIndex = 0x0;
    private static int channelIndex = 0x1;
    private static int closeIndex = 0x2;
    private static int listenerIndex = 0x0;

    public BungeeChannelRegistrar(BungeeAntiBotBootstrap plugin) {
        super(plugin);
    }

    @Override
    public void receive(Object channel, Object listener) {
        // A null listener is accepted because onOpen passes one. A non-null listener that is not a
        // PluginListener is rejected before the channel is registered, so a bad listener leaves no
        // channel behind. The message appends the listener's class name to the text from slot 0.
        if (listener != null && !(listener instanceof PluginListener)) throw new IllegalArgumentException(decodeSite1(messageIndex, Long.reverse(3593726139638992363L) ^ Long.reverse(-3170534137668829184L)) + listener.getClass().getCanonicalName());
        // Only String channel names are accepted, and they go to the proxy's registerChannel. Any
        // other type throws with the text from slot 1.
        if (channel instanceof String) plugin.getPlugin().getProxy().registerChannel((String) channel); else throw new IllegalArgumentException(decodeSite2(channelIndex, Long.reverse(3593726139638992363L) ^ Long.reverse(-3170534137668829184L)));
        // The listener is handed over with an empty Sink array, because listenerIndex is zero.
        if (listener != null) plugin.registerListeners((Sink) listener, new Sink[listenerIndex]);
    }

    @Override
    public void onOpen(Object channel) {
        // Passing a null listener skips the listener check and the hand-off, so only the channel
        // is registered.
        receive(channel, null);
    }

    @Override
    public void onClose(Object channel) {
        // Mirrors receive: a String name is unregistered from the proxy, and any other type throws
        // with the text from slot 2.
        if (channel instanceof String) plugin.getPlugin().getProxy().unregisterChannel((String) channel); else throw new IllegalArgumentException(decodeSite0(closeIndex, Long.reverse(-1882651007243530773L)));
    }

    private static int encodedCount2 = 3;
    /**
     * Holds the Base64 ciphertext for each string slot, and the static initializer must fill it
     * before a() reads it.
     */
    private static String[] encodedStrings3 = new String[encodedCount2];
    private static int decodedCount2 = 3;;
    /**
     * Holds the plaintext per slot, and a null entry means that slot has not been decrypted yet.
     */
    private static String[] decodedStrings2 = new String[decodedCount2];

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, 
            BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed masks, and the eight bytes of the result become
        // the DES key material.
        long keyValue = key ^ 0x000000002BL ^ 0x7943b3b832a3b323L;
        // Decryption runs only on the first request for an index, and later requests return the
        // cached string.
        if (decodedStrings2[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to get the cipher or key factory becomes an unchecked exception, so
                // callers never see a checked lookup error.
                throw new RuntimeException(StringDecoderF.decode("",
                        (byte) 78, 0x44));
            }
            byte[] keyBytes = new byte[8];
            
            // The key is split big-endian, so byte i is the i-th highest byte. For
            // 0x0102030405060708, the loop shifts left by 8*i and keeps the top byte, giving 01,
            // 02, up to 08.
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (((keyValue << i*8) >>> 56));
            }
            
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            decodedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings3[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings2[index];
    }
    static {
        try {
            long cipherKey = -2903717110047900788L;
            long key = cipherKey ^ 0x7943b3b832a3b323L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (((key << j*8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            
            // Since stringsLength is 1, the loop runs once with index 0, and that case fills all
            // three encoded slots.
            int stringsLength = 0x1;
            for (int index = 0; index < stringsLength; index++) {
                switch (index) {
                    case 0:
                        encodedStrings3[0] = StringDecoderA.decode("",
                                (byte) 58, 0x41);
                        encodedStrings3[1] = MessageDecoder.decode("",
                                (byte) 58, 0x44);
                        encodedStrings3[2] = BlockDecryptor.decode("",
                                (byte) 58, 0x46);
                        break;
                    case 1:
                        encodedStrings3[0] = StringDecoderD.decode("",
                                (byte) 58, 0x43);
                        encodedStrings3[1] = MessageDecoder.decodeAlternate("",
                                (byte) 58, 0x41);
                        encodedStrings3[2] = StringDecoderB.decode("",
                                (byte) 58, 0x45);
                        break;
                    case 2:
                        encodedStrings3[0] = StringDecoderTwo.decode("",
                                (byte) 58, 0x42);
                        break;
                    case 4:
                        encodedStrings3[0] = StringDecoderK.decode("",
                                (byte) 58, 0x43);
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets any Throwable, checked ones included, leave the initializer unwrapped.
            throw rethrow(e);
        }
    }
    /**
     * Because the cast to T is erased, any Throwable is rethrown without being declared. The
     * RuntimeException return type only lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Uses cache cell 0. The first call builds the call site through bootstrapHandle, and a
     * LinkageError is stored so that every later call rethrows that same error. invokeExact needs
     * the target to be exactly (int, long) returning String, which matches decodeType.
     */
    private static String decodeSite0(int decodeIndex, long decodeKey) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(
                        bootstrapHandle(),
                MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(decodeIndex, decodeKey);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }
    /**
     * Cell 1 holds the handle to the bootstrap method. ReflectiveOperationException is turned into
     * a LinkageError by failure so it can be cached like other link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        BungeeChannelRegistrar.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cache.get();
    }
    /**
     * This is the standard bootstrap shape: it takes a Lookup, a name and a MethodType, and
     * returns the call site as an Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }
    private static MethodType decodeType() {
        Class<?>[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }
    /**
     * Works like decodeSite0 but keeps its own call site in cell 2.
     */
    private static String decodeSite1(int decodeIndex, long decodeKey) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(
                        bootstrapHandle(),
                MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(decodeIndex, decodeKey);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }
    /**
     * Works like decodeSite0 but keeps its own call site in cell 3.
     */
    private static String decodeSite2(int decodeIndex, long decodeKey) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(
                        bootstrapHandle(),
                MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(decodeIndex, decodeKey);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }
    /**
     * Finds a static method on this class from a descriptor decoded at run time, adapts it with
     * asType to the requested type, and wraps it in a MutableCallSite. If that fails, the
     * RuntimeException message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(
                    BungeeChannelRegistrar.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoder.decodeDescriptor("",
                    (byte) 117, 0x46),
                    BungeeChannelRegistrar.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessageDecoder.decode("",
                    (byte) 117, 0x46) + name + StringDecoderD3.decode("",
                    (byte) 117, 0x43) + type.toString(), e);
        }
    }
    /**
     * Each instance holds either a linked value or the LinkageError from linking it. cells has
     * four slots: 0, 2 and 3 are for the message sites and 1 is for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet makes the first stored entry win. A thread that loses the race returns
            // the winner's entry, so all callers of a slot see one outcome.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the stored link error on every access instead of returning a null value.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It then checks that the result is a
         * CallSite whose target type equals args[2]. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. The handle's result is passed through an identity handle of type args[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the matching Error
         * subtype is chosen, with IncompatibleClassChangeError as the default, and the cause is
         * set to the original cause or, if there is none, to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError linkageError;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * The same unchecked rethrow as rethrow, used for failures when invoking the call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
