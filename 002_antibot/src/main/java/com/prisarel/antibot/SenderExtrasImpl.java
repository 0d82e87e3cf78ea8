/*
 * Sends packets to one player's connection through ClassResolver.seedInt and skips offline
 * players. On a reflective failure it throws with a message built from a stored encrypted string
 * plus the player's display name. Stored strings are Base64 DES ciphertexts set up by the static
 * initializer; a decrypts each on first use and caches it. The message text is fetched through a
 * method handle call site linked at runtime and kept in CallSiteCache, so linking happens once and
 * a linkage failure is remembered and rethrown on later calls.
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

class SenderExtrasImpl implements SenderExtras {
    private static int stringKeyIndex = 0 >>> 148 | 0 << ~148 + 1;
    private static long seed = Long.reverse(6724261305029587925L);
    private static int cacheSize = 262144 >>> 146 | 262144 << ~146 + 1;
    private static long xorMask = Long.reverse(7638104968020361216L);
    private static int encodedSize = 2048 >>> 139 | 2048 << ~139 + 1;
    /**
     * cacheSize and encodedSize both evaluate to 1 (262144 >>> 18 is 1 and the left shift
     * overflows to 0), so only index 0 exists in either array.
     */
    private static String[] decodedStrings = new String[cacheSize];
    private static String[] encodedStrings = new String[encodedSize];
    private final PlayerSender session;
    private static int startIndex = Integer.reverse(0);
    private static long cipherKey = -6066756626008339782L;

    /**
     * Has the bootstrap shape (Lookup, name, type): it resolves a static method of this class and
     * returns it in a MutableCallSite adapted with asType to the requested type. Any failure
     * becomes a RuntimeException naming the requested name and type.
     */
    private static Object findBootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle callSite = caller.findStatic(SenderExtrasImpl.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte)19, 67), SenderExtrasImpl.class.getClassLoader()));
            return new MutableCallSite(callSite.asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(MessageTextDecoder.decode("", (byte)19, 65) + name + DescriptorDecoder.decode("", (byte)19, 65) + type.toString(), e);
        }
    }

    @Override
    public void sendPacket(Object packet, Object ... optionalPackets) {
        // Offline players are skipped silently, with nothing sent and no exception.
        if (!this.session.player.isOnline()) {
            return;
        }
        try {
            ClassResolver.seedInt(this.session.player, packet);
            // startIndex is 0, so every optional packet is sent after the first one, in argument
            // order.
            for (int i = startIndex; i < optionalPackets.length; ++i) {
                ClassResolver.seedInt(this.session.player, optionalPackets[i]);
            }
        }
        catch (ReflectiveOperationException e) {
            // stringKeyIndex is 0, the only slot; the key comes from two static longs, and the
            // display name is appended to the decrypted prefix.
            throw new RuntimeException(SenderExtrasImpl.decryptSite(stringKeyIndex, xorMask ^ seed) + this.session.getDisplayName(), e);
        }
    }

    // Named "a" because findBootstrap looks it up by that name.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs turn the caller's seed into key material. The decrypted text is cached by id
        // alone, so a later call with a different seed still returns the first result.
        seed ^= (long)86;
        long _seed = seed ^ 0xbfbecf333f2e957cL;
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(ConfigStrings.decode("", (byte)115, 70));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte 0 is bits 63-56, and for i = 1 shifting left 8
            // then right 56 yields bits 55-48, and so on down to byte 7.
            keyBytes[0] = (byte)(_seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(_seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the first eight bytes as the key.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to ciphertext, decrypted, and read as UTF-8.
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    private static void initEncodedStrings() {
        try {
            // Uses the same key-byte layout as a, derived from cipherKey instead of a caller seed.
            long _cipherKey = cipherKey ^ 0xbfbecf333f2e957cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(_cipherKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(_cipherKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int currentIndex = 0;
            int endIndex = 1;
            // With bounds 0 to 1 the loop runs once, for i = 0, so only case 0 fills
            // encodedStrings[0].
            for (int i = currentIndex; i < endIndex; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = Base64StringDecoder.decode("", (byte)38, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = LogTextDecoder.decode("", (byte)38, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = BaseDecryptorC.decode("", (byte)38, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = Base64StringDecoder.unscramble("", (byte)38, 66);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Thrown from the static initializer, this fails class initialization: the first use
            // of the class gets ExceptionInInitializerError, and later uses get
            // NoClassDefFoundError.
            throw SenderExtrasImpl.rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable leaves unwrapped. The RuntimeException
        // return type lets callers write throw rethrow(t) to satisfy flow analysis.
        throw (T) thrown;
    }

    private static String decryptSite(int id, long key) {
        // Slot 0 holds the linked call site. The first caller links it by running the slot 1
        // bootstrap handle with a fresh lookup and the (int, long) to String type.
        CallSiteCache state = CallSiteCache.cells.get(0);
        if (state == null) {
            try {
                state = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                // The LinkageError is cached in the slot, so every later call rethrows the same
                // error instead of retrying the link.
                state = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which the String cast and the
            // primitive arguments supply.
            return (String)((CallSite)state.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache state = CallSiteCache.cells.get(1);
        if (state == null) {
            try {
                // Resolves a static method of this class with the bootstrapType signature and
                // caches the handle in slot 1.
                state = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SenderExtrasImpl.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // failure converts reflective lookup errors to the matching LinkageError before
                // caching, so they stay sticky like link errors.
                state = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                state = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)state.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // The signature (Lookup, String, MethodType) returning Object, the shape findBootstrap
        // has.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        // The signature (int, long) returning String, the shape of a.
        return MethodType.methodType(String.class, parameters);
    }

    SenderExtrasImpl(PlayerSender player) {
        this.session = player;
    }

    static {
        // Runs once at class initialization, before any instance exists, so encodedStrings is
        // filled before a can read it.
        SenderExtrasImpl.initEncodedStrings();
    }

    // Lazily linked call sites and method handles, one per slot.
    private static final class CallSiteCache {
        /**
         * Two slots: 0 for the decrypt call site and 1 for the bootstrap method handle; empty
         * slots read as null.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            CallSiteCache fresh = new CallSiteCache(value, error);
            // compareAndSet keeps the first stored entry, and a thread that loses the race reads
            // back the winner, so all callers see one value per slot.
            cells.compareAndSet(slot, null, fresh);
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed slot stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object candidate = bootstrap.invokeWithArguments(arguments);
                // Mirrors invokedynamic linking checks: the bootstrap result must be a CallSite
                // whose target type equals the requested type in arguments[2].
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite)candidate;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            }
            catch (Error error) {
                // Errors pass through unchanged; every other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. Its result
                // is then passed through identity for the class in arguments[2], which casts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reason) {
            // A LinkageError cause is returned as is. Otherwise the reflective type maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything else to
            // their common superclass IncompatibleClassChangeError.
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError)reason.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            // The new error's cause is the original cause when present, otherwise the reflective
            // exception itself.
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            // The same unchecked rethrow as rethrow, for callers inside this nested class.
            throw (T) fault;
        }
    }
}
