/*
 * Registers and unregisters Bukkit plugin messaging channels for the plugin returned by
 * PluginProvider, after checking the argument types. The error messages for those checks are not
 * stored as literals. Each one comes from an aliveStrN helper, which links a CallSite through a
 * bootstrap method on first use, caches it in DynamicLinkCache and invokes its target with an
 * index and a salt. a() decrypts the Base64 entry at that index with a key derived from the salt
 * and caches the text. The static initializer must finish first: it sets the indices, keys and
 * masks and fills encrypted through initSalt.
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

public class ChannelManager2 extends AbstractDispatcher<PluginBootstrap> {

    public ChannelManager2(PluginBootstrap param) {
        super(param);
    }

    /**
     * Connecting is not supported here, and every call throws whatever the argument is.
     */
    @Override
    public void onConnect(Object channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDisconnect(Object channel) {
        // Only a String channel name is accepted. The message comes from cell 0 of the link cache,
        // salted with unregisterKey ^ unregisterMask.
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(aliveStr0(unregisterIndex, unregisterKey ^ unregisterMask));
        }
        String channelName = (String) channel;
        Plugin plugin = PluginProvider.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Both directions are removed for this plugin only, so other plugins' registrations of the
        // same channel stay in place.
        messenger.unregisterIncomingPluginChannel(plugin, channelName);
        messenger.unregisterOutgoingPluginChannel(plugin, channelName);
    }

    @Override
    public void accept(Object channel, Object listener) {
        // The checks run in this order: null listener, wrong listener type, then non-String
        // channel. A call that fails several of them reports only the first.
        if (listener == null) {
            throw new IllegalArgumentException(aliveStr1(nullListenerIndex, nullListenerKey ^ nullListenerMask));
        }
        if (!(listener instanceof PluginMessageListener)) {
            // The rejected listener's canonical class name is appended to the message.
            // getCanonicalName returns null for anonymous or local classes, and string
            // concatenation then adds the text null.
            throw new IllegalArgumentException(aliveStr2(wrongListenerIndex, wrongListenerKey ^ wrongListenerMask)
                    + listener.getClass().getCanonicalName());
        }
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(aliveStr3(channelTypeIndex, channelTypeKey ^ channelTypeMask));
        }
        String channelName = (String) channel;
        Plugin plugin = PluginProvider.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Each direction is registered only when it is missing, so calling accept twice with the
        // same name registers nothing the second time.
        if (!messenger.isOutgoingChannelRegistered(plugin, channelName)) {
            messenger.registerOutgoingPluginChannel(plugin, channelName);
        }
        // If the incoming channel is already registered for this plugin, the listener passed in is
        // not attached and the earlier registration stays in effect.
        if (!messenger.isIncomingChannelRegistered(plugin, channelName)) {
            messenger.registerIncomingPluginChannel(plugin, channelName, (PluginMessageListener) listener);
        }
    }

    /**
     * The fields form index, key and mask triples, one triple per message. Each call site passes
     * its index together with key ^ mask as the salt, and the static block gives all four keys one
     * value and all four masks another.
     */
    private static long wrongListenerMask;
    private static long nullListenerKey;
    private static int cacheSize;
    /**
     * Evaluates to 0, because shifting 0 by any count stays 0.
     */
    private static int nullListenerIndex = 0 >>> 160 | 0 << -160;
    private static String[] decrypted;
    private static long channelTypeKey;
    private static int channelTypeIndex;
    private static long wrongListenerKey;
    private static int encryptedCount;
    private static long unregisterKey;
    private static long nullListenerMask;
    private static String[] encrypted;
    private static long unregisterMask;
    private static int wrongListenerIndex;
    private static long channelTypeMask;
    private static long seed;
    private static int unregisterIndex;

    static {
        nullListenerKey = Long.reverse(-1324181970025355669L);
        nullListenerMask = Long.reverse(-2161727821137838080L);
        // Reversing only the sign bit moves it to bit 0, which gives 1.
        wrongListenerIndex = Integer.reverse(Integer.MIN_VALUE);
        wrongListenerKey = Long.reverse(-1324181970025355669L);
        wrongListenerMask = Long.reverse(-2161727821137838080L);
        // Int shift counts use only their low five bits, so 98 becomes 2 and ~98 + 1 (that is,
        // -98) becomes 30. Then 8 >>> 2 is 2 and 8 << 30 overflows to 0, so the index is 2.
        channelTypeIndex = (8 >>> 98 | 8 << ~98 + 1) & ~0;
        channelTypeKey = Long.reverse(-1324181970025355669L);
        channelTypeMask = Long.reverse(-2161727821137838080L);
        // 0xC0000000 >>> 30 is 3. The shift by -30 is a shift by 2, which pushes both set bits
        // out, so the index is 3.
        unregisterIndex = -1073741824 >>> 30 | -1073741824 << -30;
        unregisterKey = Long.reverse(-1324181970025355669L);
        unregisterMask = Long.reverse(-2161727821137838080L);
        // 158 reduces to 30 and -158 reduces to 2, so this is 0 | 4. That gives four cache slots,
        // enough for indices 0 through 3.
        cacheSize = 1 >>> 158 | 1 << -158;
        // 69 reduces to 5 and -69 reduces to 27, so 128 >>> 5 is 4 and 128 << 27 overflows to 0.
        // That gives four encrypted entries.
        encryptedCount = (128 >>> 69 | 128 << -69) & ~0;
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        // This call comes last because it writes into encrypted, which must already be allocated.
        initSalt();
    }

    // Decrypts and caches the string at the given index; bsm looks this method up by name.
    private static String a(int i, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The salt is folded with two fixed constants into the 64-bit value the key is cut from.
        // Any other salt gives a different key, so callers must pass exactly key ^ mask.
        long sc = salt ^ 0x47L ^ 0x878a2611bd84b81aL;
        String result;
        // Without locking, two concurrent first calls may both decrypt the same entry and write
        // the same text. Any index of 4 or more throws ArrayIndexOutOfBoundsException.
        if (decrypted[i] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure is reported unchecked, so callers need not handle the checked
                // lookup exceptions.
                throw new RuntimeException(TextSource.restore("", (byte) 3, 67));
            }
            // The key is cut from sc big-endian: byte 0 is the top byte and byte l is the l-th
            // byte from the top. For sc = 0x0102030405060708 the key is {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (sc >>> 56);
            for (int l = 1; l < 8; l++) {
                keyBytes[l] = (byte) (sc << l * 8 >>> 56);
            }
            DESKeySpec dk = new DESKeySpec(keyBytes);
            // The IV is always eight zero bytes, so only the key derived from the salt changes
            // between entries.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(dk), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text, and the decrypted bytes are read as UTF-8 before caching.
            decrypted[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[i])), StandardCharsets.UTF_8);
        }
        result = decrypted[i];
        return result;
    }

    private static void initSalt() {
        try {
            seed = -2997544289229997641L;
            // The same constant is used as in a(), but without the 0x47 term.
            long sc = seed ^ 0x878a2611bd84b81aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (sc >>> 56);
            for (int l = 1; l < 8; l++) {
                keyBytes[l] = (byte) (sc << l * 8 >>> 56);
            }
            DESKeySpec dk = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(dk), new IvParameterSpec(new byte[8]));

            for (int ii = 0, size = 1; ii < size; ii++) {
                switch (ii) {
                    // This branch fills all four entries of encrypted from the restore, expand,
                    // unmask and resolve helpers.
                    case 0:
                        encrypted[0] = TextTable.restore("", (byte) 29, 67);
                        encrypted[1] = TextChunk.expand("", (byte) 29, 69);
                        encrypted[2] = TextBlock.unmask("", (byte) 29, 70);
                        encrypted[3] = TextPiece.resolve("", (byte) 29, 68);
                        break;
                    case 1:
                        encrypted[0] = TextSlice.expand("", (byte) 29, 69);
                        encrypted[1] = TextChunk.resolve("", (byte) 29, 68);
                        encrypted[2] = TextPart.restore("", (byte) 29, 67);
                        encrypted[3] = TextSegment.expand("", (byte) 29, 69);
                        break;
                    case 2:
                        encrypted[0] = TextFragment.resolve("", (byte) 29, 68);
                        break;
                    case 4:
                        encrypted[0] = TextShard.resolve("", (byte) 29, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, leaves the static initializer through rethrow, so the
            // class fails to initialize instead of running with an empty table.
            throw rethrow(e);
        }
    }

    // Bootstrap that links a call site to the string decryptor.
    private static Object bsm(MethodHandles.Lookup lk, String method, MethodType mt) {
        try {
            // findStatic resolves a static method of this class whose type comes from the unpacked
            // descriptor. asType adapts that method to the type the call site requested, and the
            // result is wrapped in a MutableCallSite.
            return new MutableCallSite(lk.findStatic(ChannelManager2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextStore.unpack("", (byte) 94, 66),
                            ChannelManager2.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Lookup and adaptation failures become a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(TextTable.decode("", (byte) 94, 65) + method
                    + TextBank.decode("", (byte) 94, 65) + mt.toString(), e);
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, and the return type lets callers write
        // throw rethrow(e) so flow analysis sees the method end.
        throw (T) thrown;
    }

    /**
     * Links the cell on first use by calling the bootstrap with a lookup, an empty name and
     * stringSiteType. A LinkageError raised while linking is cached as well, so later calls for
     * that cell rethrow it instead of retrying.
     */
    private static String aliveStr(final int cell, final int arg, final long origin) {
        DynamicLinkCache linked = DynamicLinkCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = DynamicLinkCache.keep(cell,
                        DynamicLinkCache.prepareLink(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType),
                        null);
            } catch (LinkageError error) {
                linked = DynamicLinkCache.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. The int and long parameters and
            // the String cast supply it, and prepareLink has already checked the target against
            // stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, origin);
        } catch (Throwable thrown) {
            // Anything thrown, including checked exceptions from the target, propagates unchanged.
            throw DynamicLinkCache.unwrap(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle. The string helpers use cells 0, 2, 3 and 4, so no two
        // entries share a cell.
        DynamicLinkCache linked = DynamicLinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = DynamicLinkCache.keep(1,
                        MethodHandles.lookup().findStatic(ChannelManager2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflection failure is turned into the matching LinkageError before caching, so
                // get() can throw it unchecked.
                linked = DynamicLinkCache.keep(1, null, DynamicLinkCache.failure(error));
            } catch (LinkageError error) {
                linked = DynamicLinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This field is initialized after the static block. That works because aliveStr runs only from
     * instance methods, once class initialization has finished.
     */
    private static MethodType stringSiteType = MethodType.methodType(String.class, int.class, long.class);

    private static String aliveStr0(final int arg, final long origin) {
        // Cells: 0 for the unregister message, 2 for a null listener, 3 for a wrong listener type,
        // and 4 for a non-String channel.
        return aliveStr(0, arg, origin);
    }
    private static String aliveStr1(final int arg, final long origin) {
        return aliveStr(2, arg, origin);
    }
    private static String aliveStr2(final int arg, final long origin) {
        return aliveStr(3, arg, origin);
    }
    private static String aliveStr3(final int arg, final long origin) {
        return aliveStr(4, arg, origin);
    }

    // Holds a lazily linked value or the linkage error raised while linking it.
    private static final class DynamicLinkCache {
        /**
         * One slot for each cell number. A null slot means the cell is not linked yet.
         */
        static final AtomicReferenceArray<DynamicLinkCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        DynamicLinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static DynamicLinkCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored for a cell. When threads race, every
            // caller gets that first entry, even one whose own result was discarded.
            cells.compareAndSet(cell, null, new DynamicLinkCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object prepareLink(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the site type that was requested. Any CallSite whose target has
                // another type is rejected.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. identity on
                // arguments[2], which must be a Class, then casts the bootstrap's result to that
                // class.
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
            // A LinkageError cause is returned as it is. Otherwise the exception's type picks the
            // error, defaulting to IncompatibleClassChangeError, and the cause is set to the
            // original cause or, if there is none, to the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException unwrap(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
