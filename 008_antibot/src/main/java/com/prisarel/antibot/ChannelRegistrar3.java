/*
 * Registers and unregisters a Bukkit plugin messaging channel for the plugin supplied by the
 * handler: handle sets up both directions and dispatch removes them. Error messages for bad
 * arguments are not stored as text. Each one comes from a call site that is linked on first use
 * and yields one entry of a four-slot table, decrypted and then cached. The static initializer
 * must run first, because it sizes both arrays and fills the encrypted table. The nested
 * SymbolLinker stores each linked value, or the error from linking it, in its own slot so that
 * later calls reuse it.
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
 * Channel filter tied to an AntiBotBootstrap. The inherited handler's getLoader supplies the
 * Plugin used for every Messenger call.
 */
public class ChannelRegistrar3
        extends AbstractPacketFilter<AntiBotBootstrap> {

    static long maskHigh;
    static int cacheSize;
    static int channelKeyA;
    static int tableSize;
    static int keyC;
    static String[] encryptedTable;
    static long keyD;
    static int lengthKey;
    static long errorKeyA;
    static long channelKeyB;
    static long errorKeyB;
    static long decryptKey;
    static long maskLow;
    /**
     * The only key given an explicit initializer; handle passes it as the id for the null-listener
     * message.
     */
    static int errorCodeA = 0 ;
    static long keyE;
    static String[] decryptedCache;

    // Decrypts the table entry at the given index once and caches it; the call-site bootstrap looks this method up by its name
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit key from the caller's seed, so each message helper's key pair decides
        // how its entry is decrypted.
        long k = seed ^ 0x10L ^ 0x6a1d67ec19f00069L;
        // Decryption runs only on the first request for an index and later calls return the cached
        // string, so an entry that fails to decrypt throws again on every request.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder1.unscramble("", (byte) 94, 67));
            }
            // The DES key is the eight bytes of k from most to least significant: each byte shifts
            // the next 8 bits to the top and keeps them.
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text: it is decoded to bytes, decrypted and read back as
            // UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    static {
        // Long keys are stored bit-reversed, and each message helper receives two of them XORed
        // together, so no single field is the seed.
        errorKeyA = Long.reverse(-3130524786233774150L);
        errorKeyB = Long.reverse(576460752303423488L);
        // Java masks int shift counts to 5 bits, so 0x3000000 >>> 24 gives 3 and 0x3000000 << 8
        // overflows to 0; lengthKey is 3, the id that dispatch passes.
        lengthKey = 0x3000000 >>> 56 | 0x3000000 << -56;
        // Shifting right by 94 & 31 = 30 gives 0 and shifting left by -94 & 31 = 2 gives 4, so
        // tableSize is 4, matching the four slots loadEncryptedStrings fills.
        tableSize = (1 >>> 94 | 1 << -94) & ~0;
        maskLow = Long.reverse(-3130524786233774150L);
        maskHigh = Long.reverse(576460752303423488L);
        // Reversing bit 29 gives bit 2, so cacheSize is also 4 and every table index has a cache
        // slot.
        cacheSize = Integer.reverse( 0x20000000 );
        // By the same masking, 0x1000 >>> 11 is 2 and its left shift overflows to 0, so
        // channelKeyA is 2; keyC works out to 1 the same way.
        channelKeyA = 0x1000 >>> 139 | 0x1000 << -139;
        channelKeyB = Long.reverse(-2554064033930350662L);
        keyC = 0x40 >>> 134 | 0x40 << -134;
        keyD = Long.reverse(576460752303423488L);
        keyE = Long.reverse(-3130524786233774150L);
        // Both arrays must exist before loadEncryptedStrings writes into encryptedTable.
        decryptedCache = new String [ cacheSize ] ;
        encryptedTable = new String [ tableSize ] ;
        loadEncryptedStrings();
    }

    public ChannelRegistrar3(AntiBotBootstrap bootstrap) {
        super(bootstrap);
    }

    /**
     * Responses are not supported by this filter, so every call fails.
     */
    @Override
    public void handleResponse(Object arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatch(Object arg) {
        // A non-String argument is rejected before any Messenger call, with the message fetched
        // using id lengthKey (3).
        if (!(arg instanceof String)) {
            throw new IllegalArgumentException(unregisterChannelMessage(lengthKey, errorKeyA^errorKeyB));
        }

        String channel = (String) arg;
        Plugin plugin = handler.getLoader();
        Messenger messenger = plugin.getServer().getMessenger();
        // Both the incoming and outgoing registrations of the channel are removed for this plugin.
        messenger.unregisterIncomingPluginChannel(plugin, channel);
        messenger.unregisterOutgoingPluginChannel(plugin, channel);
    }

    @Override
    public void handle(Object arg, Object arg2) {
        // The null check has to come first: the type check would also reject null, but its message
        // calls arg2.getClass(), which would throw a NullPointerException.
        if (arg2 == null) {
            throw new IllegalArgumentException(nullListenerMessage(errorCodeA, maskLow^maskHigh));
        }

        if (!(arg2 instanceof PluginMessageListener)) {
            throw new IllegalArgumentException(listenerTypeMessage(keyC, keyE^keyD) + arg2.getClass().getCanonicalName());
        }

        if (!(arg instanceof String)) {
            throw new IllegalArgumentException(registerChannelMessage(channelKeyA, channelKeyB));
        }

        String channel = (String) arg;
        Plugin plugin = handler.getLoader();
        Messenger messenger = plugin.getServer().getMessenger();
        // Each direction is registered only when the Messenger reports it missing, so repeated
        // calls make no second registration and an existing incoming listener is kept, not
        // replaced.
        if (!messenger.isOutgoingChannelRegistered(plugin, channel)) {
            messenger.registerOutgoingPluginChannel(plugin, channel);
        }

        if (!messenger.isIncomingChannelRegistered(plugin, channel)) {
            messenger.registerIncomingPluginChannel(plugin, channel, (PluginMessageListener) arg2);
        }
    }

    /**
     * Builds a MutableCallSite for a static method of this class found by name, using a descriptor
     * decoded at call time and adapted with asType to the requested type. Any failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar3.class, new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.unscramble("", (byte) 93, 67), ChannelRegistrar3.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(BootstrapMessageDecoder.decode("", (byte) 93, 65) + name + Decoder11.restore("", (byte) 93, 69) + type.toString(), ex);
        }
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand
    static void loadEncryptedStrings() {
        try {
            // Builds k the same way a(int, long) does, but without the extra XOR with 0x10.
            decryptKey = 6770985915258269995L;
            long k = decryptKey ^ 0x6a1d67ec19f00069L;
            Cipher objCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory objSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] arrKey = new byte[8];
            int i = 0;
            arrKey[i] = (byte) (k >>> 56);
            for (i = 1; i < 8; i++) {
                arrKey[i] = (byte) (k << (i * 8) >>> 56);
            }
            objCipher.init(Cipher.DECRYPT_MODE, objSecretKeyFactory.generateSecret(new DESKeySpec(arrKey)), new IvParameterSpec(new byte[8]));
            // The loop runs once with stage 0, so only that case writes, filling slots 0 to 3.
            for ( int stage = 0 ; stage < 1 ; stage ++ ) {
                switch ( stage ) {
                    case 0:
                        encryptedTable [ 0 ] = CodeDecoder.decode("", (byte) 0, 65 );
                        encryptedTable [ 1 ] = CodeDecoder.decipher("", (byte) 0, 68 );
                        encryptedTable [ 2 ] = ConfigStrings.decode("", (byte) 0, 65 );
                        encryptedTable [ 3 ] = StringDecoder1.restore("", (byte) 0, 69 );
                        break;
                    case 1:
                        encryptedTable [ 0 ] = Decoder11.unmask("", (byte) 0, 66 );
                        encryptedTable [ 1 ] = CodeDecoder.unscramble("", (byte) 0, 67 );
                        encryptedTable [ 2 ] = MessageDecoderE.decipher("", (byte) 0, 68 );
                        encryptedTable [ 3 ] = Decryptor.unmask("", (byte) 0, 66 );
                        break;
                    case 2:
                        encryptedTable [ 0 ] = CipherMessageDecoder.decipher("", (byte) 0, 68 );
                        break;
                    case 4:
                        encryptedTable [ 0 ] = DecryptorA.unscramble("", (byte) 0, 67 );
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any failure, checked or not, is thrown unchanged, which makes initialization of the
            // class fail.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets checked exceptions escape without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Bootstrap method type (Lookup, String, MethodType) returning Object, the same parameter
     * shape as bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The type (int, long) returning String, which each message helper later uses with
     * invokeExact.
     */
    private static MethodType messageType() {
        Class<?>[] args = {
            int.class, long.class
        };
        return MethodType.methodType(String.class, args);
    }

    private static MethodHandle bootstrapHandle() {
        // Caches in slot 1 the handle of the static method of bootstrapType. A lookup failure is
        // stored as a LinkageError, so later calls rethrow it from get() instead of retrying.
        SymbolLinker linker = SymbolLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ChannelRegistrar3.class, "", bootstrapType());
                linker = SymbolLinker.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                linker = SymbolLinker.keep(1, null, SymbolLinker.failure(e));
            } catch (LinkageError e) {
                linker = SymbolLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Links a call site once into slot 0, then calls its target with id and key unchanged.
     * invokeExact needs the target type to be exactly (int, long)String, which site() checks
     * against messageType.
     */
    private static String unregisterChannelMessage(int id, long key) {
        SymbolLinker linker = SymbolLinker.cells.get(0);
        if (linker == null) {
            try {
                MethodType desc = messageType();
                CallSite cs = (CallSite) SymbolLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc);
                linker = SymbolLinker.keep(0, cs, null);
            } catch (LinkageError e) {
                linker = SymbolLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // Any throwable from the target or a stored LinkageError is rethrown unchanged.
            throw SymbolLinker.pass(t);
        }
    }

    /**
     * Same pattern as unregisterChannelMessage but cached in slot 2; handle uses it for a null
     * listener.
     */
    private static String nullListenerMessage(int id, long key) {
        SymbolLinker linker = SymbolLinker.cells.get(2);
        if (linker == null) {
            try {
                MethodType desc = messageType();
                CallSite cs = (CallSite) SymbolLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc);
                linker = SymbolLinker.keep(2, cs, null);
            } catch (LinkageError e) {
                linker = SymbolLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw SymbolLinker.pass(t);
        }
    }

    /**
     * Slot 3. In handle the returned text is followed by the listener's canonical class name.
     */
    private static String listenerTypeMessage(int id, long key) {
        SymbolLinker linker = SymbolLinker.cells.get(3);
        if (linker == null) {
            try {
                MethodType desc = messageType();
                CallSite cs = (CallSite) SymbolLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc);
                linker = SymbolLinker.keep(3, cs, null);
            } catch (LinkageError e) {
                linker = SymbolLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw SymbolLinker.pass(t);
        }
    }

    /**
     * Slot 4, used when the channel argument is not a String.
     */
    private static String registerChannelMessage(int id, long key) {
        SymbolLinker linker = SymbolLinker.cells.get(4);
        if (linker == null) {
            try {
                MethodType desc = messageType();
                CallSite cs = (CallSite) SymbolLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", desc);
                linker = SymbolLinker.keep(4, cs, null);
            } catch (LinkageError e) {
                linker = SymbolLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw SymbolLinker.pass(t);
        }
    }

    // Holds one linked value or its linkage failure per slot, set at most once
    private static final class SymbolLinker {

        /**
         * Five slots: slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 each hold one
         * message helper's call site.
         */
        static final AtomicReferenceArray<SymbolLinker> cells;

        final Object value;
        final LinkageError error;

        SymbolLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static SymbolLinker keep(int slot, Object value, LinkageError err) {
            // compareAndSet from null lets the first stored result win. Reading the slot back
            // gives racing threads the same value even when their own result was dropped.
            cells.compareAndSet(slot, null, new SymbolLinker(value, err));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link fails each call the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * ctx is (lookup, name, type). The result must be a CallSite whose target type equals
         * ctx[2]; Errors pass through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... ctx) {
            try {
                Object r = factory.invokeWithArguments(ctx);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(ctx[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a factory with at least two parameters and a Lookup first. It treats ctx[2] as
         * the result Class and converts the factory result to it through identity(t).
         */
        static Object constant(MethodHandle factory, Object... ctx) {
            try {
                if (factory.type().parameterCount() < 2 ||
                    factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> t = (Class<?>) ctx[2];
                return MethodHandles.identity(t).invoke(factory.invokeWithArguments(ctx));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, anything else becomes
         * IncompatibleClassChangeError, and the cause is chained.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The same unchecked rethrow as the outer rethrow, used when calling linked targets.
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<>(5);
        }
    }
}
