/*
 * Registers and unregisters plugin message channels on the proxy for the core, and builds its
 * error texts only when an argument is rejected. onEvent and onResponse register a String channel,
 * and onEvent also hands a given packet to the core's registerListeners; onRequest unregisters.
 * Each error text comes from a linkedString method, which links a call site once per slot of
 * CallSiteLinkage.cells and invokes it with an index and a seed. The target, a, decrypts the entry
 * for that index from encryptedStrings6 and caches it in decryptedCache. The static block must
 * fill both arrays before any text is asked for.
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

public class ChannelRegistrar2
extends AbstractChannelHandler<BungeeAntibotBase> {
    public ChannelRegistrar2(BungeeAntibotBase core) {
        super(core);
    }

    @Override
    public void onResponse(Object object) {
        // Passing a null packet means only the channel registration step runs.
        this.onEvent(object, null);
    }

    @Override
    public void onEvent(Object channel, Object packet) {
        // A packet of the wrong type is rejected before the proxy is touched, so a failing call
        // registers nothing.
        if (packet != null && !(packet instanceof PluginListenerRegistrar)) {
            throw new IllegalArgumentException(linkedString0(siteSeed, pairKey ^ lookupKey) + packet.getClass().getCanonicalName());
        }
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(linkedString1(flagIndex & ChannelRegistrar2.flagMask, messageKey));
        }
        // The channel is registered before the listeners, so if registerListeners throws, the
        // channel stays registered.
        this.core.getLoader().getProxy().registerChannel((String)channel);
        if (packet != null) {
            // sentinelIndex evaluates to 0, so the second argument is always an empty array.
            this.core.registerListeners((ChatMessageType2)packet, new ChatMessageType2[sentinelIndex]);
        }
    }

    @Override
    public void onRequest(Object object) {
        if (!(object instanceof String)) {
            throw new IllegalArgumentException(linkedString2(codeKey, tagKey ^ tagSeed));
        }
        this.core.getLoader().getProxy().unregisterChannel((String)object);
    }

    // Bootstrap for the string call sites: binds them to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // The method handle for a is adapted with asType to the type the call site asked for,
            // so the site's target type matches the check in CallSiteLinkage.site.
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decodeDescriptor("", (byte)122, 68), ChannelRegistrar2.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type in the message.
            throw new RuntimeException(StringDecoder10.decode("", (byte)122, 68) + name + StringDecoderC2.decode("", (byte)122, 69) + methodType.toString(), exception);
        }
    }

    /**
     * The generic cast lets a checked Throwable leave without being declared. The RuntimeException
     * return type lets callers write throw rethrow(t), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Slot 0 is linked on the first call, and the site or its LinkageError is kept in cells[0]. A
     * stored error is rethrown by get on this and every later call, so a failed link is never
     * retried.
     */
    private static String linkedString0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep uses compareAndSet, so concurrent first callers may each build a site but
                // all end up using the one stored first.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(ChannelRegistrar2.bootstrapHandle(), MethodHandles.lookup(), "", ChannelRegistrar2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1, which all three string slots share. Reflective
     * failures go through failure, so they are stored and rethrown as LinkageErrors just like
     * linkage failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = ChannelRegistrar2.bootstrapType();
                linked = CallSiteLinkage.keep(1, lookup.findStatic(ChannelRegistrar2.class, "", methodType), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // The type (Lookup, String, MethodType) returning Object matches the signature of
        // bootstrap.
        Class<?>[] parameterArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    private static MethodType stringSiteType() {
        // Every string site has the type (int, long) returning String, the same as a.
        Class<?>[] parameterArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterArray);
    }

    /**
     * Same linking scheme as linkedString0, but for slot 2.
     */
    private static String linkedString1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(ChannelRegistrar2.bootstrapHandle(), MethodHandles.lookup(), "", ChannelRegistrar2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking scheme as linkedString0, but for slot 3.
     */
    private static String linkedString2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(ChannelRegistrar2.bootstrapHandle(), MethodHandles.lookup(), "", ChannelRegistrar2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. Each slot of cells
     * is written at most once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the cell holds after the compareAndSet, so a caller that loses a race
         * gets the winner's value, not its own.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the requested type, for
         * example (int, long) returning String. Errors pass through unchanged, and any other
         * failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception kind is mapped to the
         * matching error: for example, NoSuchMethodException becomes NoSuchMethodError, whose
         * cause is the exception itself when it has no cause of its own.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            IncompatibleClassChangeError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        static {
            // There are four slots: 0, 2 and 3 hold string call sites, and 1 holds the bootstrap
            // handle.
            cells = new AtomicReferenceArray(4);
        }
    }

    /**
     * Shifting and masking zero gives 0, so linkedString0 reads index 0.
     */
    private static int siteSeed = (0 >>> 249 | 0 << -249) & ~0;

    private static long keySeed;

    private static String[] decryptedCache;

    private static int encryptedSize;

    private static String[] encryptedStrings6;

    private static long tagSeed;

    private static long tagKey;

    /**
     * tagKey and tagSeed are set from these same reversed constants, so linkedString0 and
     * linkedString2 receive the same seed.
     */
    private static long pairKey = Long.reverse(-5060939158703219493L);

    private static long lookupKey = Long.reverse(8214565720323784704L);

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, and flagMask below is Integer.reverse(-1), which is
     * -1. So flagIndex & flagMask is 1, the index that linkedString1 uses.
     */
    private static int flagIndex = Integer.reverse(Integer.MIN_VALUE);

    private static int flagMask = Integer.reverse(-1);

    private static long messageKey = Long.reverse(-3763902466020516645L);

    /**
     * Integer.reverse(1073741824) is 2, the index that linkedString2 uses.
     */
    private static int codeKey = Integer.reverse(1073741824);

    private static int cacheSize;

    private static int sentinelIndex = (0 >>> 144 | 0 << ~144 + 1) & ~0;

    static {
        tagKey = Long.reverse(-5060939158703219493L);
        tagSeed = Long.reverse(8214565720323784704L);
        // The XOR leaves 3, so decryptedCache holds indices 0 to 2.
        cacheSize = 0xC0DE0000 ^ 0xC0DE0003;
        // Reversing 0xC0000000 gives 3, so encryptedStrings6 has the same three slots as the
        // cache.
        encryptedSize = Integer.reverse(-1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings6 = new String[encryptedSize];
        // This runs after both arrays are allocated, since initEncryptedStrings writes into
        // encryptedStrings6.
        initEncryptedStrings();
    }

    // Resolved by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so callers that pass the same seed get the same key.
        long key = seed ^ 0x4EL ^ 0xAB21E72A6AFABB4FL;
        // The index must be between 0 and 2, or the array access throws. Each index is decrypted
        // only once and then served from the cache. There is no locking, so concurrent first
        // callers may each decrypt and store the entry.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringCipher.decode("", (byte)'D', 68));
            }
            byte[] keyBytes = new byte[8];
            // The key is spread into eight bytes, high byte first. For n = 1, the shift drops the
            // top byte and >>> 56 takes the next one down.
            keyBytes[0] = (byte)(key >>> 56);
            int n = 1;
            while (n < 8) {
                keyBytes[n] = (byte)(key << n * 8 >>> 56);
                ++n;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. The stored entry is
            // Base64-decoded before it is decrypted.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            ChannelRegistrar2.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings6[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -2649658146033253475L;
            long key = keySeed ^ 0xAB21E72A6AFABB4FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int n = 1;
            while (n < 8) {
                keyBytes[n] = (byte)(key << n * 8 >>> 56);
                ++n;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // n is reset to 1, so the loop body runs only for n2 = 0, and case 0 fills all three
            // entries.
            n = 1;
            int n2 = 0;
            while (n2 < n) {
                switch (n2) {
                    case 0: {
                        ChannelRegistrar2.encryptedStrings6[0] = DescriptorText.decodeText("", (byte)'7', 67);
                        ChannelRegistrar2.encryptedStrings6[1] = ReflectionUtil.decode("", (byte)'7', 65);
                        ChannelRegistrar2.encryptedStrings6[2] = DescriptorText.decodeString("", (byte)'7', 68);
                        break;
                    }
                    case 1: {
                        ChannelRegistrar2.encryptedStrings6[0] = ErrorMessageDecoder.decode("", (byte)'7', 67);
                        ChannelRegistrar2.encryptedStrings6[1] = StringDecoderC3.decode("", (byte)'7', 70);
                        ChannelRegistrar2.encryptedStrings6[2] = StringDecoderF.decode("", (byte)'7', 70);
                        break;
                    }
                    case 2: {
                        ChannelRegistrar2.encryptedStrings6[0] = StringDecryptorB.decode("", (byte)'7', 70);
                        break;
                    }
                    case 4: {
                        ChannelRegistrar2.encryptedStrings6[0] = StringTableA.decode("", (byte)'7', 69);
                        break;
                    }
                }
                ++n2;
            }
        }
        catch (Throwable throwable) {
            // Any failure, checked or unchecked, leaves the static initializer. A non-Error is
            // wrapped in ExceptionInInitializerError, and the class fails to initialise.
            throw rethrow(throwable);
        }
    }
}
