/*
 * Turns a channel given as a String or a ChannelIdentifier into a Velocity ChannelIdentifier and
 * registers or unregisters it with the proxy's ChannelRegistrar, optionally registering a listener
 * along with it. A String is split by a regex: a split into the expected number of parts becomes a
 * namespaced MinecraftChannelIdentifier, and any other split becomes a LegacyChannelIdentifier
 * holding the whole text. The regex and the error texts are not literals. Each comes from a
 * private accessor that links a CallSite once, keeps it in a shared CallSiteCache cell, and
 * invokes its target with an int and a long. bootstrap builds such sites around the static method
 * a, which decrypts and caches entries of encryptedStrings. The static initializer must set the
 * numeric fields and allocate both string arrays before initEncryptedStrings fills
 * encryptedStrings.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginChannelHandler extends AbstractBotCheck<BaseVelocityBootstrap> {

    /**
     * Holds no per-instance state and only hands the plugin to the superclass.
     */
    public PluginChannelHandler(BaseVelocityBootstrap plugin) {
        super(plugin);
    }

    /**
     * Register a plugin channel and, when one is given, a listener object.
     *
     * @param channel the channel to register
     * @param object the listener to register, or null
     */
    @Override
    public void registerChannel(Object channel, Object object) {
        // A non-null listener that is not a ProxyListener is rejected before the registrar is
        // touched, so no channel is registered for a bad call. The message is the fetched text
        // followed by the listener's class name.
        if (object != null && !(object instanceof ProxyListener)) {
            throw new IllegalArgumentException(listenerErrorText(siteMaskG, siteKeyF ^ siteKeyG) + object.getClass().getCanonicalName());
        }

        ChannelIdentifier identifier;
        if (channel instanceof String) {
            String channelStr = (String) channel;
            // The separator regex is fetched through cell 2 on every call, but its CallSite is
            // linked only on the first call.
            String[] n = channelStr.split(registerSplitRegex(siteMaskF & siteMaskD, siteKeyC));
            // Only a split into exactly splitLengthCheck parts is read as a namespace and a name,
            // taken from parts splitIndexA and splitLegacyIndexB. Any other part count falls back
            // to a legacy identifier built from the unsplit String.
            if (n.length == splitLengthCheck) {
                identifier = MinecraftChannelIdentifier.create(n[splitIndexA], n[splitLegacyIndexB]);
            } else {
                identifier = new LegacyChannelIdentifier(channelStr);
            }
        } else if (channel instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) channel;
        } else {
            // A null channel also reaches this branch, because instanceof is false for null. The
            // string concatenation accepts null, but channel.getClass() then throws a
            // NullPointerException instead of the IllegalArgumentException.
            throw new IllegalArgumentException(registerErrorPrefix(siteMaskE, errorKeyA ^ errorKeyB) + channel
                    + registerErrorInfix(siteMaskB & siteMaskH, errorKeyC) + channel.getClass().getCanonicalName());
        }

        // The proxy is read from PluginHolder at call time, not cached in this object.
        ChannelRegistrar channelRegistrar = PluginHolder.getProxyServer().getChannelRegistrar();
        // register takes varargs. The array length and the slot used both come from static fields
        // set in the static initializer.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArrayLength];
        identifiers[registerIndex] = identifier;
        channelRegistrar.register(identifiers);
        // The listener is handled only after the channel is registered, so if register throws, no
        // listener is added.
        if (object != null) {
            PluginHolder.registerListeners((ChatTypes) object, new ChatTypes[callbackIndex]);
        }
    }

    /**
     * Unregister a plugin channel with an ID.
     *
     * @param channel the channel to unregister
     */
    @Override
    public void unregisterChannel(Object channel) {
        ChannelIdentifier identifier;
        if (channel instanceof String) {
            String channelStr = (String) channel;
            // Parsing here uses its own regex (cell 5) and its own part count, splitPartsCount,
            // separate from the registration fields. These must agree with registration so that
            // the same String yields the same identifier in both directions.
            String[] n = channelStr.split(unregisterSplitRegex(callbackMaskA & siteMaskC, registerKeyA));
            if (n.length == splitPartsCount) {
                identifier = MinecraftChannelIdentifier.create(n[splitLegacyIndexA], n[splitLegacyIndexC]);
            } else {
                identifier = new LegacyChannelIdentifier(channelStr);
            }
        } else if (channel instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) channel;
        } else {
            // As in registerChannel, a null channel ends in a NullPointerException from getClass()
            // while the message is being built.
            throw new IllegalArgumentException(unregisterErrorPrefix(siteMaskA, siteKeyE ^ siteKeyD) + channel
                    + unregisterErrorInfix(unregisterKeyB, unregisterKeyA) + channel.getClass().getCanonicalName());
        }

        ChannelRegistrar channelRegistrar = PluginHolder.getProxyServer().getChannelRegistrar();
        ChannelIdentifier[] identifiers = new ChannelIdentifier[unregisterArrayLength];
        identifiers[unregisterIndex] = identifier;
        // Only the channel is unregistered; a listener added by registerChannel stays registered.
        channelRegistrar.unregister(identifiers);
    }

    /**
     * Register a plugin channel under an ID.
     *
     * @param channel the channel to register
     */
    @Override
    public void registerChannel(Object channel) {
        // A null listener skips both the ProxyListener check and listener registration.
        registerChannel(channel, null);
    }
    /**
     * This is assigned inside initEncryptedStrings. Method a takes a parameter of the same name,
     * which hides this field there.
     */
    private static long decryptKey;
    /**
     * These ints and longs are assigned only in the static initializer. Most are combined pairwise
     * with ^ or & where an accessor is called, and the result forms its (mask, key) arguments.
     */
    private static long registerKeyA;
    private static int registerArrayLength;
    private static int registerIndex;
    private static int callbackIndex;
    private static int callbackMaskA;
    private static int splitLengthCheck;
    private static int splitPartsCount;
    private static int splitIndexA;
    private static int splitLegacyIndexA;
    private static int splitLegacyIndexB;
    private static int splitLegacyIndexC;
    private static long unregisterKeyA;
    private static int unregisterArrayLength;
    private static int unregisterIndex;
    private static long siteKeyF;
    private static long siteKeyG;
    private static int siteMaskF;
    private static int siteMaskG;
    private static int siteMaskH;
    private static int siteMaskD;
    private static int siteMaskC;
    private static int siteMaskA;
    private static long siteKeyE;
    private static int siteMaskE;
    private static long siteKeyC;
    private static long siteKeyD;
    private static int siteMaskB;
    private static long errorKeyA;
    private static long errorKeyB;
    private static long errorKeyC;
    private static int unregisterKeyB;

    /**
     * decryptedCache keeps each decrypted text by index once it has been computed.
     * encryptedStrings holds the Base64 input that a reads. Both are sized from the two counts
     * that follow.
     */
    private static String[] decryptedCache;
    private static int decryptedCacheSize;
    private static int encryptedStringCount;
    private static String[] encryptedStrings;

    /**
     * Throws the given throwable without declaring it.
     *
     * @param thrown the throwable to throw.
     * @param <T> the throwable holder type.
     * @return never returns; declared so callers can write {@code throw}.
     * @throws T the throwable.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast does nothing at run time, and a checked throwable leaves the
        // method without being declared by callers.
        throw (T) thrown;
    }

    /**
     * Initialize the encrypted strings.
     */
    private static void initEncryptedStrings() {
        // Any failure is rethrown unchanged. Because this runs from the static initializer, a
        // non-Error surfaces as ExceptionInInitializerError and the class cannot be used
        // afterwards.
        try {
            decryptKey = -5841323273038053818L;
            String CIPHER_ALGORITHM = new String(new byte[]{}, StandardCharsets.UTF_8);
            String SECRET_KEY_FACTORY_ALGORITHM = new String(new byte[]{}, StandardCharsets.UTF_8);

            // Method a repeats this derivation, with one extra XOR applied to its argument.
            long realKey = decryptKey ^ 0xF64BDC24A790BDE2L;

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM);

            // Splits realKey into 8 bytes, most significant first. Byte 0 is the top byte, and for
            // each later i, shifting left by 8*i and then unsigned right by 56 isolates the next
            // byte. For example, 0x0102030405060708 gives 01, 02, 03 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (realKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (realKey << (i * 8) >>> 56);
            }

            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is a fixed block of 8 zero bytes, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // With groupCount 1, the loop body runs once at index 0 and writes slots 0 to 6, so
            // encryptedStrings must hold at least 7 entries or this throws.
            int groupCount = 1;
            for (int index = 0; index < groupCount; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = TextVault.reveal("", (byte) 0x23, 70);
                        encryptedStrings[1] = TextLedger.reveal("", (byte) 0x23, 70);
                        encryptedStrings[2] = TextArchive.reveal("", (byte) 0x23, 70);
                        encryptedStrings[3] = TextRegistry.unpack("", (byte) 0x23, 68);
                        encryptedStrings[4] = TextCatalog.reveal("", (byte) 0x23, 70);
                        encryptedStrings[5] = TextDepot.decode("", (byte) 0x23, 65);
                        encryptedStrings[6] = TextStore.resolve("", (byte) 0x23, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = TextBundle.restore("", (byte) 0x23, 69);
                        encryptedStrings[1] = TextRecords.reveal("", (byte) 0x23, 70);
                        encryptedStrings[2] = TextShelf.decode("", (byte) 0x23, 65);
                        encryptedStrings[3] = TextReserve.restore("", (byte) 0x23, 69);
                        encryptedStrings[4] = TextBundle.expand("", (byte) 0x23, 66);
                        encryptedStrings[5] = TextCabinet.unpack("", (byte) 0x23, 68);
                        encryptedStrings[6] = TextReserve.resolve("", (byte) 0x23, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextLibrary.unpack("", (byte) 0x23, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = TextVault.decode("", (byte) 0x23, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Stores one linking outcome per cell: either the linked value or the LinkageError that
     * linking threw. The eight cells are shared across threads. The first outcome stored in a cell
     * stays for the life of the class, so a failed link is never retried.
     */
    private static final class CallSiteCache {

        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);

        private final Object value;

        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell. A thread that loses the race drops its own
            // result and returns the winner's, so every caller of one cell sees the same object.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every access, giving each caller the same error
            // instead of relinking.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Callers pass lookup, name and MethodType in that order, matching bootstrap's
                // parameters, so arguments[2] is the expected type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type. The accessors call it with
                // invokeExact, so a mismatch would otherwise fail on every call instead of once
                // here.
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
                // Requires a bootstrap that takes at least two parameters with a Lookup first.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through identity for the class in arguments[2]
                // converts it to that class. An incompatible result throws ClassCastException,
                // which is then wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the checks run in order, the
            // last matching one wins, and IncompatibleClassChangeError is the default.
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
            // The cause is set to the original cause when one exists, otherwise to the exception
            // itself, so the reflective failure stays in the trace.
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Lets the accessors rethrow whatever invokeExact raises, including the checked exceptions
         * declared by a, exactly as it was thrown.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and
     * descriptor and adapted with asType to the requested type. Any failure becomes a
     * RuntimeException naming the site and its type, which site then wraps in
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginChannelHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.reveal("", (byte) 92, 70), PluginChannelHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTexts.expand("", (byte) 92, 66) + name + LinkTexts.expand("", (byte) 92, 66) + type.toString(), e);
        }
    }

    // Looked up by its name from bootstrap, so the name must stay "a".
    private static String a(int index, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Uses the same derivation as initEncryptedStrings, but first XORs the argument with 0x71.
        // The value callers pass therefore differs from the key actually used.
        long realKey = decryptKey ^ 0x71L ^ 0xF64BDC24A790BDE2L;
        // Each index is decrypted at most once per successful store, and later calls return the
        // cached String. The check and the store are not synchronized, so two threads may both
        // decrypt one index, each storing an equal result.
        if (decryptedCache[index] == null) {
            String CIPHER_ALGORITHM = new String(new byte[]{}, StandardCharsets.UTF_8);
            String SECRET_KEY_FACTORY_ALGORITHM = new String(new byte[]{}, StandardCharsets.UTF_8);

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                secretKeyFactory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM);
            } catch (Exception e) {
                // The message comes through ErrorTexts, and the original exception is not attached
                // as the cause.
                throw new RuntimeException(ErrorTexts.restore("", (byte) 'b', 0x45));
            }

            // Uses the same most-significant-first split into 8 key bytes as in
            // initEncryptedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (realKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (realKey << (i * 8) >>> 56);
            }

            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored entry, decrypts it with doFinal, and reads the result as
            // UTF-8. A decryption failure leaves the cache slot empty and propagates as one of the
            // declared exceptions.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Each of the following resolves one decrypted string through a lazily linked call site.
    private static String listenerErrorText(int mask, long key) {
        // Cell 0. On first use the site is linked through bootstrapHandle with the (int, long) to
        // String type. A LinkageError from linking, including BootstrapMethodError, is kept so
        // that later calls fail the same way.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to be exactly (int, long) returning String. The int
            // mask, the long key and the String cast provide that shape.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle used by every other accessor. failure turns a
     * reflective lookup exception into the matching LinkageError, which is kept, so every accessor
     * then fails alike.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(PluginChannelHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the (Lookup, String, MethodType) to Object shape of bootstrap, used to find it by
     * type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * site compares the linked target's type against this, and every accessor's invokeExact call
     * matches it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2. It is linked like listenerErrorText and is called for each String passed to
     * registerChannel.
     */
    private static String registerSplitRegex(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 3. It is called only when registerChannel gets a channel of an unsupported type.
     */
    private static String registerErrorPrefix(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 4. It is used after the channel text in the same registration message as cell 3.
     */
    private static String registerErrorInfix(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 5. It supplies the separator used by unregisterChannel.
     */
    private static String unregisterSplitRegex(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 6. It begins the message for an unsupported channel type in unregisterChannel.
     */
    private static String unregisterErrorPrefix(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 7 is the last of the eight cells, so adding another accessor requires enlarging the
     * cells array.
     */
    private static String unregisterErrorInfix(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    static {
        // Integer.reverse and Long.reverse flip the bit order, so each field holds the
        // bit-reversed form of its literal.
        siteKeyF = Long.reverse(7096575912578054005L);
        siteKeyG = Long.reverse(-8214565720323784704L);
        siteMaskG = Integer.reverse(0);
        siteMaskF = Integer.reverse(-2147483648);
        siteMaskD = Integer.reverse(-1);
        siteKeyC = Long.reverse(-1406220183897442443L);
        // For an int, a shift uses only the low five bits of its distance: 249 gives 25 and -249
        // gives 7. This is therefore a rotation right by 25, and & ~0 changes nothing.
        splitLengthCheck = (67108864 >>> 249 | 67108864 << -249) & ~0;
        splitIndexA = Integer.reverse(0);
        splitLegacyIndexB = Integer.reverse(-2147483648);
        siteMaskE = Integer.reverse(1073741824);
        errorKeyA = Long.reverse(7096575912578054005L);
        errorKeyB = Long.reverse(-8214565720323784704L);
        siteMaskB = Integer.reverse(-1073741824);
        siteMaskH = Integer.reverse(-1);
        errorKeyC = Long.reverse(-1406220183897442443L);
        registerArrayLength = Integer.reverse(-2147483648);
        // ~148 + 1 equals -148, so this is a rotation of 0, which stays 0 whatever the distance.
        registerIndex = 0 >>> 148 | 0 << ~148 + 1;
        callbackIndex = (0 >>> 166 | 0 << -166) & ~0;
        callbackMaskA = (8 >>> 225 | 8 << -225) & ~0;
        siteMaskC = Integer.reverse(-1);
        registerKeyA = Long.reverse(-1406220183897442443L);
        splitPartsCount = 16777216 >>> 247 | 16777216 << -247;
        splitLegacyIndexA = 0 >>> 24 | 0 << ~24 + 1;
        splitLegacyIndexC = Integer.reverse(-2147483648);
        siteMaskA = Integer.reverse(-1610612736);
        siteKeyE = Long.reverse(7096575912578054005L);
        siteKeyD = Long.reverse(-8214565720323784704L);
        unregisterKeyB = Integer.reverse(1610612736);
        unregisterKeyA = Long.reverse(-1406220183897442443L);
        unregisterArrayLength = Integer.reverse(-2147483648);
        unregisterIndex = Integer.reverse(0);
        // a reads decryptedCache and encryptedStrings at the same index, so both arrays must cover
        // every index the accessors reach.
        decryptedCacheSize = Integer.reverse(-536870912);
        encryptedStringCount = -536870912 >>> 61 | -536870912 << -61;

        // Both arrays must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings without allocating it.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];

        initEncryptedStrings();
    }
}
