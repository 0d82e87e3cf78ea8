/*
 * Registers and unregisters one named Bukkit plugin-messaging channel, in both the incoming and
 * outgoing directions, for the plugin returned by ProxyHolder.callBridge0. handleResponse checks
 * the listener and channel argument types before registering, while handleDisconnect checks the
 * channel type and then removes both directions. The messages for bad arguments are built at run
 * time. Each decode method links a call site once and caches it in a CallSiteCell slot, then calls
 * its target with an index and a seed. The static initializer must set the seeds, offsets and
 * arrays before initTables fills the ciphertext slots that method a reads.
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

public class ChannelRegistrar3
        extends AbstractChannelHandler<ChannelHandlerType> {
    /**
     * Size of decryptedCache; it matches encryptedCount, so indexes 0 to 3 are valid in both
     * arrays.
     */
    private static int cacheCapacity;
    /**
     * Integer.reverse(0) is 0, so the null-listener message uses slot 0.
     */
    private static int nullArgOffset = Integer.reverse(0);
    private static long channelArgSeedB;
    /**
     * Base64 DES ciphertexts, one per message index; initTables fills them and a decodes them.
     */
    private static String[] encryptedStrings12;
    private static long listenerArgSeed;
    /**
     * Set only inside initTables, which XORs it with a fixed mask to build that method's DES key.
     */
    private static long desKeySeed;
    private static int listenerArgOffset;
    private static long channelArgSeedA;
    /**
     * Built from the same reversed constant as listenerArgSeed, so slots 0 and 1 are passed equal
     * seeds.
     */
    private static long nullArgSeed = Long.reverse(1065906596893011327L);
    /**
     * Holds plaintexts that a has already decoded; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * typeArgSeedA and typeArgSeedB use the same constants as the channel pair, so both XOR to the
     * same seed value.
     */
    private static long typeArgSeedA;
    private static int encryptedCount;
    private static long typeArgSeedB;
    private static int channelArgOffset;
    private static int typeArgOffset;

    @Override
    public void handleDisconnect(Object channel) {
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(decodeNotString(typeArgOffset, typeArgSeedA ^ typeArgSeedB));
        }
        String channelName = (String) channel;
        Plugin plugin;
        plugin = ProxyHolder.callBridge0();
        Messenger messenger;
        messenger = plugin.getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(plugin, channelName);
        messenger.unregisterOutgoingPluginChannel(plugin, channelName);
    }

    @Override
    public void handleResponse(Object channel, Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException(decodeNullListener(nullArgOffset, nullArgSeed));
        }
        if (!(listener instanceof PluginMessageListener)) {
            throw new IllegalArgumentException(decodeNotListener(listenerArgOffset, listenerArgSeed) + listener.getClass().getCanonicalName());
        }
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(decodeNotStringRegister(channelArgOffset, channelArgSeedA ^ channelArgSeedB));
        }
        String channelName = (String) channel;
        Plugin plugin;
        plugin = ProxyHolder.callBridge0();
        Messenger messenger;
        messenger = plugin.getServer().getMessenger();
        // Each direction is registered only if it is missing. A repeated call for the same channel
        // therefore leaves the existing incoming registration, and its first listener, in place,
        // and the new listener is ignored.
        if (!messenger.isOutgoingChannelRegistered(plugin, channelName)) {
            messenger.registerOutgoingPluginChannel(plugin, channelName);
        }
        if (!messenger.isIncomingChannelRegistered(plugin, channelName)) {
            messenger.registerIncomingPluginChannel(plugin, channelName, (PluginMessageListener) listener);
        }
    }

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape described by handleType. It looks up a
     * static method of this class, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. Any lookup or parse failure becomes a RuntimeException whose message
     * includes the passed name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderEight.decrypt("",
                            (byte) 125, 66), ChannelRegistrar3.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsFour.decode("",
                    (byte) 125, 65) + descriptor + CipherStringsFive.decrypt("", (byte) 125, 66)
                    + type.toString(), e);
        }
    }

    static {
        // The offsets set below give each message its own slot: listener 1, channel 2, type 3, and
        // the null listener 0. Every slot stays below encryptedCount.
        channelArgSeedA = Long.reverse(-5131046490368791169L);
        channelArgSeedB = Long.reverse(-5332261958806667264L);
        typeArgSeedA = Long.reverse(-5131046490368791169L);
        typeArgSeedB = Long.reverse(-5332261958806667264L);
        cacheCapacity = 4;
        encryptedCount = 4;
        encryptedStrings12 = new String[encryptedCount];
        listenerArgOffset = 1;
        listenerArgSeed = Long.reverse(1065906596893011327L);
        channelArgOffset = 2;
        typeArgOffset = 3;
        decryptedCache = new String[cacheCapacity];
        // Runs last, after encryptedStrings12 has been allocated, because initTables writes into
        // that array.
        ChannelRegistrar3.initTables();
    }

    private static void initTables() {
        try {
            desKeySeed = -92972637797788899L;
            // Derives a 64-bit DES key by XOR with a fixed mask. The loop below splits it into
            // bytes in big-endian order.
            long key = desKeySeed ^ 0x65a49db74bc4abadL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                // Byte i takes bits 63-8i down to 56-8i. For i = 1, the shift key << 8 >>> 56
                // keeps the second-highest byte.
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count fixed at 1, the loop runs once with index 0, so case 0 fills all four
            // ciphertext slots.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        ChannelRegistrar3.encryptedStrings12[0] = CipherStringsTen.restore("",
                                (byte) 84, 70);
                        ChannelRegistrar3.encryptedStrings12[1] = EncodedStrings12.restore("",
                                (byte) 84, 70);
                        ChannelRegistrar3.encryptedStrings12[2] = MessageStringsH.unmask("",
                                (byte) 84, 68);
                        ChannelRegistrar3.encryptedStrings12[3] = DecoderFour.unscramble("",
                                (byte) 84, 67);
                        break;
                    }
                    case 2: {
                        ChannelRegistrar3.encryptedStrings12[0] = CipherStringsSix.unmask("",
                                (byte) 84, 68);
                        break;
                    }
                    case 1: {
                        ChannelRegistrar3.encryptedStrings12[0] = CipherStringsFive.unmask("",
                                (byte) 84, 68);
                        ChannelRegistrar3.encryptedStrings12[1] = DecoderThree.deobfuscate("",
                                (byte) 84, 69);
                        ChannelRegistrar3.encryptedStrings12[2] = DecoderTen.unscramble("",
                                (byte) 84, 67);
                        ChannelRegistrar3.encryptedStrings12[3] = CipherStringsFour.unmask("",
                                (byte) 84, 68);
                        break;
                    }
                    case 4: {
                        ChannelRegistrar3.encryptedStrings12[0] = DecoderTen.deobfuscate("",
                                (byte) 84, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure through unchanged, without wrapping, so a failure here surfaces
            // as the static initializer's own error.
            throw ChannelRegistrar3.rethrow(thrown);
        }
    }

    // Resolved by name through bootstrapCallSite, so the method name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with the constant 0x6d and the same mask that initTables
        // uses. Callers that pass equal seeds therefore get equal keys.
        long key = seed ^ 0x6dL ^ 0x65a49db74bc4abadL;
        // Decrypts only on the first request for an index, and later calls return the cached
        // string. Two threads can both find the slot null and each decrypt it.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(DecoderOne.deobfuscate("",
                        (byte) 51, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh 8-byte array.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded first, then decrypted, and the bytes are read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings12[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so checked throwables escape without being
        // declared or wrapped. The RuntimeException return type lets callers write throw
        // rethrow(t) so the compiler sees that the path ends.
        throw (T) thrown;
    }

    private static String decodeNotString(int offset, long seed) {
        // Slot 0 caches this message's call site. The first call links it, and later calls reuse
        // the stored cell.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(ChannelRegistrar3.resolveHandle(), MethodHandles.lookup(), "", ChannelRegistrar3.messageType()), null);
            } catch (LinkageError exception) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of trying to link again.
                callSiteCell = CallSiteCell.keep(0, null, exception);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape from messageType. The String
            // cast and the argument types must match it, or a WrongMethodTypeException is thrown.
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle resolveHandle() {
        // Slot 1 caches the bootstrap handle that all four decode methods share.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ChannelRegistrar3.class, "", ChannelRegistrar3.handleType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup errors are turned into their LinkageError form before caching,
                // so CallSiteCell.get can throw them unchecked.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError exception) {
                callSiteCell = CallSiteCell.keep(1, null, exception);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType handleType() {
        // Matches the parameter list of bootstrapCallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        // Matches the signature of a, so the linked target accepts (index, seed) and returns the
        // text.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeNullListener(int offset, long seed) {
        // Same lazy linking as decodeNotString, but in slot 2.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.site(ChannelRegistrar3.resolveHandle(), MethodHandles.lookup(), "", ChannelRegistrar3.messageType()), null);
            } catch (LinkageError exception) {
                callSiteCell = CallSiteCell.keep(2, null, exception);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeNotListener(int offset, long seed) {
        // Same lazy linking as decodeNotString, but in slot 3.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.site(ChannelRegistrar3.resolveHandle(), MethodHandles.lookup(), "", ChannelRegistrar3.messageType()), null);
            } catch (LinkageError exception) {
                callSiteCell = CallSiteCell.keep(3, null, exception);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeNotStringRegister(int offset, long seed) {
        // Same lazy linking as decodeNotString, but in slot 4.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4, CallSiteCell.site(ChannelRegistrar3.resolveHandle(), MethodHandles.lookup(), "", ChannelRegistrar3.messageType()), null);
            } catch (LinkageError exception) {
                callSiteCell = CallSiteCell.keep(4, null, exception);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    @Override
    public void handleError(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Passes the handler type straight to the superclass.
     */
    public ChannelRegistrar3(ChannelHandlerType channelHandlerType) {
        super(channelHandlerType);
    }

    private static final class CallSiteCell {
        /**
         * Five slots: 0, 2, 3 and 4 hold the decode call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        /**
         * Throws any throwable unchecked, in the same way as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError linkageError) {
            // compareAndSet installs a cell only into an empty slot. When callers race, the first
            // cell stored wins, and every caller gets back that stored cell rather than its own.
            CallSiteCell.cells.compareAndSet(cell, null, new CallSiteCell(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // A cell stores either a value or an error. A stored error is thrown on every read.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), like invokedynamic linking. The result
         * must be a CallSite whose target type equals the requested type in arguments[2].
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object target = bootstrap.invokeWithArguments(arguments);
                Object result = MethodHandles.identity((Class<?>) arguments[2]).invoke(target);
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned directly. Otherwise the exception type chooses the
            // matching error, with IncompatibleClassChangeError as the default.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                result = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            result.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return result;
        }

        CallSiteCell(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }
    }
}
