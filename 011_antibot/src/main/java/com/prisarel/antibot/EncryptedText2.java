/*
 * Holds a network address, an optional string and a packet direction, and its toString joins them
 * with four text fragments that are stored Base64-encoded and decrypted on first use. The static
 * initializer sizes two four-slot arrays and fills the encoded one through initStrings before any
 * decryption can run. Each fragment comes through a decryptSite method that lazily links a
 * MutableCallSite via bootstrap to the static decryptor a(int, long). It caches the site, or its
 * linkage failure, in one of five atomic cells. a builds an 8-byte big-endian DES key spec from
 * the seed, decrypts the entry with a zero IV and keeps the result in cache by index.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedText2 {

    private static int offsetA;
    private static long maskD;
    private static long seedD;
    /**
     * Encoded entries indexed 0 to 3, read by a; cache holds the decrypted text at the same index.
     */
    private static String[] encodedStrings;
    private static long maskG;
    private static long maskA;
    @Nullable final String seedS;
    private static long maskH;
    private static int cacheSizeA;
    private static long maskB;
    private static String[] cache;
    private static int cacheSizeB;
    private static int offsetB;
    private static long desKey;
    private static long maskE;
    final NetworkAddress context;
    private static int offsetC;
    final PacketDirection settings;
    /**
     * Int shifts use only the low five bits of the distance (99 becomes 3, ~99+1 becomes 29), and
     * 0 shifted either way is 0, so this index is 0.
     */
    private static int zero = 0 >>> 99 | 0 << ~99 + 1;
    private static long maskC;

    public PacketDirection getSettings() {
        return settings;
    }

    public EncryptedText2(NetworkAddress context, @Nullable String seedS, PacketDirection settings) {
        this.context = context;
        this.seedS = seedS;
        this.settings = settings;
    }

    @Override
    public String toString() {
        // Fragment indices run 0, 1, 2, 3, and each seed pair XORs the same two reversed
        // constants, so all four sites pass the same seed.
        return decryptSite0(zero, maskA ^ seedD) + this.getContext() + decryptSite1(offsetA, maskC ^ maskB) + this.getS() + decryptSite2(offsetB, maskE ^ maskD) + this.getSettings() + decryptSite3(offsetC, maskG ^ maskH);
    }

    // Decrypts and caches string i; the DES key is derived from the seed
    private static String a(final int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed values to get the 64-bit key material, so a different
        // seed yields a different DES key.
        long key = seed ^ 52L ^ 0x1bdf14105a1aa2c3L;
        // Decryption runs only while the slot is empty; later calls for the same index return the
        // stored string.
        if (cache[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers declare nothing for it.
                throw new RuntimeException(MessageTextG.D("", (byte) 101, 68));
            }
            final byte[] byteKey = new byte[8];
            // big-endian bytes of the key
            byteKey[0] = (byte)(int)(key >>> 56);
            // For j = 1, key << 8 drops the top byte and >>> 56 brings bits 55 to 48 down, so
            // byteKey holds the key most significant byte first.
            for (int j = 1; j < 8; j++)
                byteKey[j] = (byte)(int)(key << (j * 8) >>> 56);
            SecretKey desKey = secretKeyFactory.generateSecret(new DESKeySpec(byteKey));
            // The eight-byte IV matches the eight-byte block size that DES works with.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            // The stored entry is Base64-decoded, decrypted, then read as UTF-8 before being
            // cached.
            cache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return cache[i];
    }

    public NetworkAddress getContext() {
        return context;
    }

    private static void initStrings() {
        try {
            desKey = -2822683261070108017L;
            long decodedKey = desKey ^ 0x1bdf14105a1aa2c3L;

            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] byteKey = new byte[8];
            // big-endian bytes of the key
            byteKey[0] = (byte)(int)(decodedKey >>> 56);
            for (int j = 1; j < 8; j++)
                byteKey[j] = (byte)(int)(decodedKey << (j * 8) >>> 56);
            SecretKey desKey = secretKeyFactory.generateSecret(new DESKeySpec(byteKey));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);

            // With i only ever 0, case 0 runs and fills all four encoded slots.
            for (int i = 0; i < 1; i++) {
                switch(i) {
                    case 0: {
                        encodedStrings[0] = ErrorMessages.D("", (byte) 87, 68);
                        encodedStrings[1] = StringDecoderH.D("", (byte) 87, 68);
                        encodedStrings[2] = CipherTextSource.B("", (byte) 87, 66);
                        encodedStrings[3] = StringDecoderH.F("", (byte) 87, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = LiteralDecoderOne.B("", (byte) 87, 66);
                        encodedStrings[1] = StringDecoderA.A("", (byte) 87, 65);
                        encodedStrings[2] = LiteralDecoderSeven.A("", (byte) 87, 65);
                        encodedStrings[3] = StringDecoderG.E("", (byte) 87, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DescriptorDecoder.C("", (byte) 87, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageTextG.E("", (byte) 87, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // rethrow throws the caught Throwable itself, checked or not, rather than wrapping it.
            throw rethrow(undeclared);
        }
    }

    // Links a call site to the string decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target type is parsed from a descriptor string resolved against this class's
            // loader.
            MethodType actualType = MethodType.fromMethodDescriptorString(MessageTextQ.B("", (byte) 21, 66), EncryptedText2.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(EncryptedText2.class, new String(new byte[] {97}, StandardCharsets.UTF_8), actualType);
            // asType adapts the handle to the requested type, so site() finds the target type
            // equal to the one it passed in.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The call-site name and requested type are added to the message to identify which
            // link failed.
            throw new RuntimeException(LiteralDecoderNine.E("", (byte) 21, 69) + name + StringDecoderA.B("", (byte) 21, 66) + type.toString(), e);
        }
    }

    public @Nullable String getS() {
        return seedS;
    }

    /**
     * The cast to T is erased at runtime, so t leaves unchanged; the declared return type lets
     * callers write throw rethrow(t) to end a branch.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String decryptSite0(int i, long seed) {
        // Cell 0 belongs to this site; cell 1 holds the bootstrap handle shared by all four sites.
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                // The arguments are lookup, name and type, in that order; site() compares the
                // linked target against the third, decryptType().
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedText2.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedText2.decryptType()), null);
            }
            catch (LinkageError failure) {
                // A linkage failure is stored, so every later call rethrows the same error from
                // get() rather than retrying.
                site = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long)String, which the String
            // cast and primitive arguments supply.
            return (String)((CallSite)site.get()).getTarget().invokeExact(i, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage handle = CallSiteLinkage.cells.get(1);
        if (handle == null) {
            try {
                // Resolved once into cell 1 and reused by every decryptSite method.
                handle = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedText2.class, "", EncryptedText2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveFailure) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // stored like other linkage errors.
                handle = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveFailure));
            }
            catch (LinkageError linkageFailure) {
                handle = CallSiteLinkage.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle)handle.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decryptSite1(int i, long seed) {
        // Sites 1 to 3 use cells 2, 3 and 4, skipping cell 1.
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(EncryptedText2.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedText2.decryptType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(i, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }

    private static String decryptSite2(int i, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.site(EncryptedText2.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedText2.decryptType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(i, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }

    private static String decryptSite3(int i, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.site(EncryptedText2.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedText2.decryptType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(i, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }

    static {
        maskA = Long.reverse(-1055638369862956261L);
        seedD = Long.reverse(3170534137668829184L);
        offsetA = Integer.reverse(-2147483648);
        maskC = Long.reverse(-1055638369862956261L);
        maskB = Long.reverse(3170534137668829184L);
        offsetB = 512 >>> 40 | 512 << -40;
        maskE = Long.reverse(-1055638369862956261L);
        maskD = Long.reverse(3170534137668829184L);
        offsetC = (6144 >>> 139 | 6144 << ~139 + 1) & ~0;
        maskG = Long.reverse(-1055638369862956261L);
        maskH = Long.reverse(3170534137668829184L);
        cacheSizeA = Integer.reverse(536870912);
        cacheSizeB = Integer.reverse(536870912);
        cache = new String[cacheSizeA];
        encodedStrings = new String[cacheSizeB];
        initStrings();
    }

    private static final class CallSiteLinkage {
        /**
         * Five cells: 0, 2, 3 and 4 for the four sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so under a race the first value wins
            // and every caller gets that stored entry back.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each access, making a failed link fail the same way
            // every time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType given for the site; a target of any other type is
                // rejected.
                if (!((CallSite)created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            }
            catch (Error e) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or the call
                // fails before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap result to
                // that type.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageFailure = new IncompatibleClassChangeError(ex.getMessage());
            // Each later match replaces the default IncompatibleClassChangeError, so the most
            // specific matching kind is returned.
            if (ex instanceof IllegalAccessException) {
                linkageFailure = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageFailure = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageFailure = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause, or the exception itself when there is none, is kept as the
            // cause.
            linkageFailure.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return linkageFailure;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            // Same erased-cast throw as rethrow, used to pass invocation failures out of
            // decryptSite methods unchanged.
            throw (T)t;
        }
    }
}
