/*
 * Registers and unregisters plugin-messaging channels on the proxy reached through the
 * BungeeBootstrap holder, optionally registering a listener with the channel, and rejects
 * arguments of the wrong type with messages built at run time. Each message comes from
 * linkedString0/1/2, which lazily link a call site and keep it in a slot of CallSiteLinkage.cells.
 * The site comes from bootstrap, which wraps the static method a in a MutableCallSite; a decrypts
 * a Base64 entry of encryptedStrings with a key derived from a long seed and caches the result.
 * The static initializer must run first, because it sets the index and key fields, sizes both
 * string arrays and fills encryptedStrings.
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

@SuppressWarnings("all")
public class ChannelRegistrar3 extends AbstractBotCheck<BungeeBootstrap> {

    public ChannelRegistrar3(BungeeBootstrap holder) {
        super(holder);
    }

    @Override
    public void dispatch(Object channel, Object listener) {
        // The listener is optional, but when it is present it must be a BungeeRegistrable. The
        // channel must be a String. Both checks run before anything is registered, so a bad
        // argument leaves the proxy unchanged.
        if (listener != null && !(listener instanceof BungeeRegistrable)) {
            throw new IllegalArgumentException(linkedString0(firstIndex, firstKeyHigh ^ firstKeyLow) + listener.getClass().getCanonicalName());
        } else if (!(channel instanceof String)) {
            throw new IllegalArgumentException(linkedString1(secondIndex, secondKeyHigh ^ secondKeyLow));
        } else {
            // The channel is registered before the listener, so a failure while registering the
            // listener still leaves the channel registered.
            holder.getSettingsView().getProxy().registerChannel((String) channel);
            if (listener != null) {
                // emptyLength is 0 after the static initializer runs, so the listener is passed
                // with an empty array of extra Registrables.
                holder.registerListeners((Registrable) listener, new Registrable[emptyLength]);
            }
        }
    }

    @Override
    public void removeListener(Object channel) {
        // Passing a null listener skips the listener branch, so this only validates the channel
        // and registers it on the proxy.
        dispatch(channel, null);
    }

    @Override
    public void addListener(Object channel) {
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(linkedString2(thirdIndex & thirdMask, thirdKey));
        } else {
            // Despite the method's name, the code unregisters the channel from the proxy.
            holder.getSettingsView().getProxy().unregisterChannel((String) channel);
        }
    }

    private static String linkedString0(int index, long seed) {
        // Slot 0 of the shared cells array holds this method's linked call site. The site is built
        // only on the first call, and later calls reuse it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well. Every later call then rethrows the same
                // error from get() instead of retrying the link.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String. site() has
            // already checked that the target type equals decoderType(), so this call matches.
            // pass rethrows checked throwables without wrapping them.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString1(int index, long seed) {
        // Uses the same scheme as linkedString0, but in slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString2(int index, long seed) {
        // Uses the same scheme as linkedString0, but in slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle used as the bootstrap for all three call sites.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelRegistrar3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is first converted by failure into the matching
                // LinkageError, so that every cached error is a LinkageError.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static long firstKeyHigh;

    private static long secondKeyHigh;

    private static int firstIndex = (0 >>> 60 | 0 << -60) & ~0;

    private static String[] encryptedStrings;

    private static int encryptedCount;

    private static int emptyLength;

    private static long desKeySeed;

    private static long thirdKey;

    private static int thirdIndex;

    private static int thirdMask;

    private static int secondIndex;

    private static String[] decryptedStrings;

    private static long secondKeyLow;

    private static int cacheSize;

    private static long firstKeyLow;

    private static void initEncodedStrings() {
        try {
            desKeySeed = 5370837645724065105L;
            long key = desKeySeed ^ 0x3ecbfdcc30d897f7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            // The key long is split into eight bytes, most significant first. For example,
            // 0x0102030405060708L gives bytes 01 through 08: key << 8*i moves byte i to the top,
            // and >>> 56 brings it down to the low byte.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int id = 0, max = 0b01 - 0b00; id < max; id++) {
                switch (id) {
                case 0: {
                    // Case 0 fills indices 0 to 2, which matches the encryptedStrings length of 3
                    // set in the static initializer.
                    encryptedStrings[0] = PayloadDecoder.decode("", (byte) 66, 70);
                    encryptedStrings[1] = BlockDecoder.decode("", (byte) 66, 66);
                    encryptedStrings[2] = SegmentDecoder.decode("", (byte) 66, 70);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = FragmentDecoder.decode("", (byte) 66, 69);
                    encryptedStrings[1] = MessageDecoder.decode("", (byte) 66, 69);
                    encryptedStrings[2] = ChunkDecoder.decode("", (byte) 66, 68);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = RecordDecoder.decode("", (byte) 66, 70);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = EntryDecoder.decode("", (byte) 66, 70);
                    break;
                }
                default: {
                    break;
                }
                }
            }
        } catch (Throwable thrown) {
            // thr rethrows the original throwable unchanged, so a checked crypto exception escapes
            // the static initializer without being wrapped.
            throw thr(thrown);
        }
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The found method handle is adapted with asType to the requested type. site() later
            // checks that type against decoderType().
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte) 50, 67), ChannelRegistrar3.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any failure during the lookup becomes a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(MessageDecoder.decode("", (byte) 50, 69) + name + SeparatorDecoder.decode("", (byte) 50, 66) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by the name "a".
    private static String a(int idx, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 5 and with the same constant that initEncodedStrings uses, so
        // callers pass a seed that already has their index-specific bits folded in.
        long key = seed ^ 0b000101 ^ 0x3ecbfdcc30d897f7L;
        // Decryption happens only on the first request for an index, and the plaintext is cached
        // in decryptedStrings. idx must be below cacheSize (3), and the entry in encryptedStrings
        // must be non-null.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte) 29, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded to ciphertext, decrypted in one doFinal call, and
            // read as UTF-8.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    /**
     * T is inferred at the call site, so the compiler accepts a checked throwable here. The
     * RuntimeException return type lets callers write throw thr(...) so that flow analysis sees
     * the call ends the method.
     */
    private static <T extends Throwable> RuntimeException thr(Throwable t) throws T {
        throw (T) t;
    }

    private static final class CallSiteLinkage {
        /**
         * There are four slots: 0, 2 and 3 hold the call sites of the three string methods, and 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored in a slot. A thread that loses the
            // race reads back the winner's cell, so every caller shares one site or one error.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals args[2], the
                // requested MethodType. Anything else is rejected before it is cached.
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                // Errors pass through unchanged, while other throwables are wrapped in
                // BootstrapMethodError, which is itself a LinkageError and so can be cached by the
                // callers.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup as its first parameter and have at least two
                // parameters. Its result is then passed through an identity handle of the class in
                // args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the checks below run in order, so
            // the last matching type decides the error; IncompatibleClassChangeError is the
            // fallback.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) mapped = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) mapped = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) mapped = new NoSuchFieldError(e.getMessage());
            mapped.initCause((Throwable) (e.getCause() == null ? e : e.getCause()));
            return mapped;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    static {
        // Field initializers run in textual order, so firstIndex is already 0 when this block
        // starts.
        firstKeyHigh = Long.reverse(-8450523388368088750L);
        firstKeyLow = Long.reverse(-6917529027641081856L);
        // Each x >>> n | x << -n rotates x right by n mod 32. For example, 1073741824 rotated by
        // 30 gives 1, because the left shift by 2 overflows to 0.
        secondIndex = 1073741824 >>> 126 | 1073741824 << -126;
        secondKeyHigh = Long.reverse(-8450523388368088750L);
        secondKeyLow = Long.reverse(-6917529027641081856L);
        emptyLength = 0 >>> 158 | 0 << -158;
        thirdIndex = (512 >>> 104 | 512 << ~104 + 1) & ~0;
        thirdMask = (-1 >>> 194 | -1 << -194) & ~0;
        thirdKey = Long.reverse(3078691657700381010L);
        // 100663296 rotated right by 25 gives 3, and Integer.reverse(-1073741824) below also gives
        // 3. Both arrays therefore hold three strings, one for each index that case 0 fills.
        cacheSize = 100663296 >>> 121 | 100663296 << -121;
        encryptedCount = Integer.reverse(-1073741824);
        // The arrays must be allocated before initEncodedStrings runs, because it writes into
        // encryptedStrings. Any earlier call to a would fail on the null arrays.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncodedStrings();
    }
}
