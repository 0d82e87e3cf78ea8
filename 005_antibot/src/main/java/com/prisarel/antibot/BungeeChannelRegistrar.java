/*
 * Registers and unregisters proxy plugin channels: a channel name must be a String, it goes to the
 * proxy obtained from PluginProvider, and an optional listener is registered after it. The error
 * messages for bad arguments are stored encrypted. The static block fills encodedStrings10 through
 * initStrings, and each message index is read through its own call site. Those call sites link
 * once to a method that DES-decrypts the entry and caches it in decodedStrings. CallSiteCache
 * keeps each linked site, or the error from linking it, in a shared AtomicReferenceArray, so
 * concurrent first calls all end up using the same stored result.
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

public class BungeeChannelRegistrar extends AbstractDispatcher<BungeeAntiBotBootstrap> {
    /**
     * Passed as the message index by siteDecryptB in accept; the static block sets it to
     * Integer.reverse(Integer.MIN_VALUE), which is 1.
     */
    private static int keyA;
    private static long keyB;
    private static int maskA;
    private static long keyC;
    /**
     * Base64 ciphertext per message index, filled by initStrings and read by the decrypting
     * method.
     */
    private static String[] encodedStrings10;
    private static int decodedCacheSize;
    private static long keyD;
    /**
     * Index 0, the message used when accept gets a listener of the wrong type; set by its
     * initializer, which runs before the static block.
     */
    private static int stringIndexBase = Integer.reverse(0);
    private static long desKeySeed;
    private static int maskB;
    /**
     * Plain-text cache indexed like encodedStrings10; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private static int encodedCacheSize2;
    /**
     * Holds 0 after the static block and is used as the length of the extra listener array in
     * accept.
     */
    private static int channelIndex;
    /**
     * Runs in textual order before the static block, so keyE is already set when keyD is assigned
     * there.
     */
    private static long keyE = Long.reverse(-6689830012942319869L);

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants to form the 64-bit DES key, but the
        // cache is keyed only by index, so once a slot is filled any later key returns the same
        // text.
        long desKey = key ^ 0x27L ^ 0x278e48e5fc9cd585L;
        // Check and write are not locked, so two threads arriving together may both decrypt the
        // same slot before either stores it.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The transformation and key-factory algorithm names are built from byte arrays at
                // run time rather than written as literals.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), (byte) (16 + 53),
                        (byte) (48 + 35), (byte) (29 + 18), (byte) (6 + 61), 66, (byte) (39 + 28), (byte) (19 + 28),
                        (byte) (36 + 44), (byte) (25 + 50), (byte) (35 + 32), (byte) (72 + 11), (byte) (2 + 51),
                        (byte) (49 + 31), (byte) (92 + 5), (byte) (56 + 44), (byte) (65 + 35), 105, (byte) (61 + 49),
                        (byte) (5 + 98)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (6 + 63), (byte) (55 + 28)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A missing provider becomes an unchecked exception whose message is itself
                // decoded at run time.
                throw new RuntimeException(StringDecoderA.decodeText("\u017e\u018b\u018a\u014d\u018d\u0189\u0184\u018d\u0198\u0187\u0154\u0187\u0195\u019c\u0192\u018c\u019a\u01a0\u015c\u04e4\u04cf\u04d8\u04e9\u04ee\u04e7\u04f0\u04ed\u04e9\u04f1\u04db\u04f0\u0503", (byte)78, 66));
            }
            // Splits the key big-endian: for i = 1 the left shift by 8 drops the top byte and >>>
            // 56 leaves the second-highest byte, so keyBytes[0..7] run from the most to the least
            // significant byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings10[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that does not declare it;
     * returning RuntimeException lets callers write throw rethrow(x) so the compiler treats that
     * branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 of CallSiteCache: the first call links a call site through the handle from
     * bootstrapHandle, and later calls reuse it. If linking fails, the LinkageError is stored and
     * rethrown on every later call.
     */
    private static String siteDecryptA(int index, long key) {
        AtomicReferenceArray atomicReferenceArray = CallSiteCache.cells;
        CallSiteCache callSiteCache = (CallSiteCache)atomicReferenceArray.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(BungeeChannelRegistrar.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", BungeeChannelRegistrar.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)callSiteCache.get()).getTarget();
            // invokeExact needs the exact type (int, long)String from decryptType, which is why
            // the arguments are int and long and the result is cast straight to String.
            return (String) methodHandle.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Rethrows the target's exception unchanged, including the checked crypto exceptions
            // the decrypting method declares.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the handle to the bootstrap method c, shared by the three decrypting sites.
     * Reflective failures are turned into LinkageErrors by failure so they can be stored like the
     * other slots.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray atomicReferenceArray = CallSiteCache.cells;
        CallSiteCache callSiteCache = (CallSiteCache)atomicReferenceArray.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BungeeChannelRegistrar.class, "c", BungeeChannelRegistrar.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    /**
     * Lookup, name and type in, Object out: the shape CallSiteCache.site passes when it calls the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as siteDecryptA but in slot 2; the name passed differs, and c uses the name
     * only in its error message.
     */
    private static String siteDecryptB(int index, long key) {
        AtomicReferenceArray atomicReferenceArray = CallSiteCache.cells;
        CallSiteCache callSiteCache = (CallSiteCache)atomicReferenceArray.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(BungeeChannelRegistrar.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", BungeeChannelRegistrar.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)callSiteCache.get()).getTarget();
            return (String) methodHandle.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Uses the same name as slot 0 but its own slot 3, so it is linked and cached on its own.
     */
    private static String siteDecryptC(int index, long key) {
        AtomicReferenceArray atomicReferenceArray = CallSiteCache.cells;
        CallSiteCache callSiteCache = (CallSiteCache)atomicReferenceArray.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(BungeeChannelRegistrar.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", BungeeChannelRegistrar.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)callSiteCache.get()).getTarget();
            return (String) methodHandle.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    static {
        // Feeds siteDecryptA in accept through keyE ^ keyD.
        keyD = Long.reverse(-2017612633061982208L);
        keyA = Integer.reverse(Integer.MIN_VALUE);
        keyB = Long.reverse(5127615409277861635L);
        channelIndex = Integer.reverse(0);
        // Integer.reverse of 0x40000000 is 2, the message index used by onDisconnect.
        maskB = Integer.reverse(1073741824);
        // Java masks int shift distances to 0..31, and rotating -1 gives -1 again, so maskB &
        // maskA in onDisconnect is just maskB, which is 2.
        maskA = -1 >>> 185 | -1 << -185;
        // Built from the same literal as keyB, so siteDecryptB and siteDecryptC are called with
        // equal keys.
        keyC = Long.reverse(5127615409277861635L);
        // Both shift distances reduce mod 32 to 16, so this rotates 196608 (0x30000) by 16 bits
        // and gives 3; encodedCacheSize2, the reverse of 0xC0000000, is also 3, matching indices 0
        // to 2.
        decodedCacheSize = 196608 >>> 208 | 196608 << -208;
        encodedCacheSize2 = Integer.reverse(-1073741824);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings10 = new String[encodedCacheSize2];
        // Must come after both arrays are allocated, because initStrings writes into
        // encodedStrings10.
        initStrings();
    }

    public BungeeChannelRegistrar(BungeeAntiBotBootstrap bungeeAntiBotBootstrap) {
        super(bungeeAntiBotBootstrap);
    }

    /**
     * The listener is checked before the channel name, so a bad listener fails before anything is
     * registered. A null listener skips that check and only registers the channel.
     */
    @Override
    public void accept(Object dispatcher, Object listener) {
        if (listener != null && !(listener instanceof PluginListener)) {
            throw new IllegalArgumentException(siteDecryptA(stringIndexBase, keyE ^ keyD) + listener.getClass().getCanonicalName());
        }
        if (!(dispatcher instanceof String)) {
            throw new IllegalArgumentException(siteDecryptB(keyA, keyB));
        }
        // The channel is registered before the listener, so if listener registration fails the
        // channel stays registered.
        PluginProvider.getLoader().getProxy().registerChannel((String) dispatcher);
        if (listener != null) {
            // The extra Dispatcher array has length channelIndex, which is 0, so only the given
            // listener is passed.
            PluginProvider.registerListeners((Dispatcher)listener, new Dispatcher[channelIndex]);
        }
    }

    // Fills the table of encrypted strings; only the first set is used.
    private static void initStrings() {
        try {
            desKeySeed = -4539967743166835515L;
            // Derives a DES key the same way as the decrypting method, from desKeySeed and the
            // same constant.
            long key = desKeySeed ^ 0x278e48e5fc9cd585L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (58 + 11),
                    (byte) (67 + 16), (byte) (25 + 22), (byte) (52 + 15), (byte) (60 + 6), (byte) (13 + 54), 47,
                    (byte) (63 + 17), (byte) (54 + 21), (byte) (53 + 14), 83, (byte) (3 + 50), (byte) (35 + 45),
                    (byte) (43 + 54), (byte) (77 + 23), (byte) (61 + 39), (byte) (47 + 58), (byte) (55 + 55),
                    (byte) (40 + 63)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (32 + 51)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Indices 0, 1 and 2 hold the messages for a wrong listener type, a
                        // non-String channel in accept, and a non-String channel in onDisconnect.
                        // Each helper returns the Base64 text that the decrypting method later
                        // consumes.
                        encodedStrings10[0] = StringCipherGamma.decrypt("\u04a3\u0483\u048a\u04ab\u049a\u04a6\u04ab\u046f\u047f\u0481\u0482\u0470\u048b\u0499\u0499\u0488\u0494\u04af\u04bd\u04aa\u0493\u04b4\u04a1\u047a\u0492\u0480\u0484\u049e\u04bc\u04c5\u0492\u0488", (byte)42, 67);
                        encodedStrings10[1] = StringDecoder15.unmask("\u0534\u0556\u052e\u0550\u0538\u0552\u055f\u052f\u055c\u0534\u0536\u056a\u0544\u056d\u0566\u0559\u054f\u056b\u0552\u052e\u056c\u053f\u0565\u0540\u0568\u054b\u0533\u0575\u0566\u0548\u0568\u056e\u056b\u0568\u0559\u0571\u0570\u0560\u055a\u0570\u0558\u0564\u0559\u054e", (byte)42, 69);
                        encodedStrings10[2] = DecoderNine.decrypt("\u0481\u04a3\u047b\u049d\u0485\u049f\u04ac\u047c\u04a9\u0481\u0483\u04b7\u0491\u04ba\u04b3\u04a6\u049c\u04b8\u049f\u047b\u04b9\u048c\u04b2\u048d\u04b5\u0498\u0480\u04c2\u04b3\u0495\u04b5\u04bb\u04b8\u04b5\u04a6\u04be\u04bd\u04ad\u04a7\u04bd\u04a5\u04b1\u04a6\u049b", (byte)42, 67);
                        break;
                    case 1:
                        encodedStrings10[0] = StringDecoder15.unscramble("\u0556\u0536\u053d\u055e\u054d\u0559\u055e\u0522\u0532\u0534\u0535\u0523\u053e\u054c\u054c\u053b\u0547\u0562\u0570\u055d\u0546\u056a\u054b\u0573\u052d\u052f\u0567\u054c\u0537\u0577\u0555\u0572", (byte)42, 70);
                        encodedStrings10[1] = StringDecoderTwo.decrypt("\u0481\u04a3\u047b\u049d\u0485\u049f\u04ac\u047c\u04a9\u0481\u0483\u04b7\u0491\u04ba\u04b3\u04a6\u049c\u04b8\u049f\u047b\u04b9\u048c\u04b2\u048d\u04b5\u0498\u0480\u04c2\u04b3\u0495\u04b5\u04bb\u0487\u04b7\u04a1\u04c5\u04cc\u0487\u0484\u04bd\u04ce\u04c0\u04a6\u049b", (byte)42, 67);
                        encodedStrings10[2] = CipherErrorMessages.decodeText("\u0121\u0143\u011b\u013d\u0125\u013f\u014c\u011c\u0149\u0121\u0123\u0157\u0131\u015a\u0153\u0146\u013c\u0158\u013f\u011b\u0159\u012c\u0152\u012d\u0155\u0138\u0120\u0162\u0153\u0135\u0155\u015b\u0147\u016b\u013d\u0168\u015d\u0152\u0128\u0129\u013f\u0151\u0135\u013b", (byte)42, 66);
                        break;
                    case 2:
                        encodedStrings10[0] = ErrorMessageDecoder.decryptText("\u045e\u04ae\u046d\u04a9\u047c\u047d\u0492\u0485\u0484\u04a8\u047e\u047b", (byte)42, 68);
                        break;
                    case 4:
                        encodedStrings10[0] = StringDecoder06.unscramble("\u054c\u055f\u0550\u051c\u054c\u0520\u053a\u0523\u055d\u0524\u0522\u0567\u0558\u0541\u054d\u056e\u052f\u052d\u053c\u055f\u0549\u056c\u052f\u0534\u0558\u0574\u0549\u0563\u0565\u0554\u0538\u0570", (byte)42, 70);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static block, so class initialization fails
            // and the class cannot be used.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onConnect(Object dispatcher) {
        // Passing a null listener registers only the channel and skips the listener type check.
        this.accept(dispatcher, null);
    }

    @Override
    public void onDisconnect(Object dispatcher) {
        // Uses message index 2, from maskB & maskA, with keyC.
        if (!(dispatcher instanceof String)) {
            throw new IllegalArgumentException(siteDecryptC(maskB & maskA, keyC));
        }
        PluginProvider.getLoader().getProxy().unregisterChannel((String)dispatcher);
    }

    /**
     * Bootstrap for the three decrypting sites: it finds a static method of this class whose
     * descriptor is decoded at run time and adapts it with asType to the requested type. It then
     * wraps it in a MutableCallSite that is never retargeted. The name argument is used only in
     * the error message.
     */
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeChannelRegistrar.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderFive.decode("\u00e5\u0107\u0109\u00e9\u010d\u012c\u0124\u013a\u0126\u00f5\u0133\u0129\u0137\u0131\u00fa\u011f\u0141\u0140\u0138\u013e\u0138\u010d", (byte)31, 65), BungeeChannelRegistrar.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoder26.decryptText("\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u07db\u07c6\u07cf\u07e0\u07e5\u07de\u07e7\u07e4\u07e0\u07e8\u07d2\u07e7\u07fa\u046c", (byte)31, 68) + string + StringDecoder06.unmask("\u0515", (byte)31, 69) + methodType.toString(), exception);
        }
    }

    /**
     * Cells 0, 2 and 3 hold call sites and cell 1 holds the bootstrap handle; each entry carries
     * either a value or the LinkageError from creating it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet installs the entry only into an empty cell, and the method returns
         * whatever the cell then holds. Threads that race on the first link all get the first
         * stored entry, and a losing entry is dropped.
         */
        static CallSiteCache keep(int cell, Object object, LinkageError linkageError) {
            AtomicReferenceArray<CallSiteCache> callSiteCache = cells;
            CallSiteCache callSiteCache2 = new CallSiteCache(object, linkageError);
            callSiteCache.compareAndSet(cell, null, callSiteCache2);
            return callSiteCache.get(cell);
        }

        /**
         * A stored error is thrown again on every access, so a cell that failed to link keeps
         * failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals object[2], the requested type. Errors pass through
         * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... object) {
            try {
                Object siteObject = bootstrap.invokeWithArguments(object);
                if (!(siteObject instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)siteObject).getTarget().type().equals(object[2])) {
                    return siteObject;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... object) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)object[2]).invoke(methodHandle.invokeWithArguments(object));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the checks run in order with later
         * matches winning: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            linkageError.initCause((Throwable)(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause()));
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class, used by the decrypting sites so
         * the target's exceptions reach callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
