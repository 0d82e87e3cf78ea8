/*
 * A plugin-message packet that writes a name string and then fixed suffix bytes. Under a high
 * enough load mode, a name equal to one stored string is replaced by a second stored string. Both
 * stored strings are kept as Base64 ciphertexts. They are decrypted with a key built from a long
 * and are cached per index. Decryption is reached through method-handle call sites that are linked
 * on first use and kept in an atomic array, where the first stored link wins. The static block
 * must fill the string arrays before encode can use them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class PacketScrambler implements Packet {
    /**
     * Shifting zero in either direction gives zero, so this index is 0 and encode compares the
     * name against the first stored string.
     */
    private static int stringIndex = 0 >>> 85 | 0 << -85;
    private static long cipherKey;
    private static long targetHash = Long.reverse(-2882303761517117440L);
    private static long expectedHash = Long.reverse(7842937978978351387L);
    /**
     * Reversing the bits of the lone sign bit yields 1, so flags & mask selects the second stored
     * string.
     */
    private static int flags = Integer.reverse(-2147483648);
    /**
     * Java masks shift distances to five bits, so this is -1 >>> 18 | -1 << 14, which sets every
     * bit, and the mask is -1.
     */
    private static int mask = (-1 >>> 146 | -1 << -146) & ~0;
    private static long fallbackSeed = Long.reverse(-5415659324000388837L);
    /**
     * The distances reduce to 7 and 25, giving 256 >>> 7 = 2 and 256 << 25, which overflows to 0,
     * so the size is 2.
     */
    private static int cacheSize = 256 >>> 71 | 256 << -71;
    private static int encryptedSize = (256 >>> 71 | 256 << -71) & ~0;
    /**
     * Decrypted strings are kept by index, so each slot's cipher work happens once per slot under
     * normal use.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private final String name;
    private final byte[] suffix;

    public PacketScrambler(String packetName, byte[] packetSuffix) {
        this.name = packetName;
        this.suffix = packetSuffix;
    }

    // Resolved by name from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants here, so the key bytes come from this
        // combination and not from the argument alone.
        l = l ^ 0x1bL ^ 0x87fda2e2ebe85a69L;
        // A cached slot returns without touching the cipher, and the key work below runs only on a
        // miss.
        if (decryptedCache[n] != null) return decryptedCache[n];
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        }
        catch (Exception exception) {
            throw new RuntimeException(MessageStringDC.decode("", (byte)37, 69));
        }
        // The key bytes are laid out big-endian from the long: byte 0 is the top byte, and for n =
        // 1 the shift left by 8 drops the top byte, so >>> 56 leaves the second byte.
        byte[] byArray = new byte[8];
        byArray[0] = (byte)(l >>> 56);
        int n2 = 1;
        while (n2 < 8) {
            byArray[n2] = (byte)(l << n2 * 8 >>> 56);
            ++n2;
        }
        // Mode 2 is Cipher.DECRYPT_MODE, and the 8-byte array is turned into a secret key through
        // DESKeySpec.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
        // The slot's text is Base64-decoded before decryption, and the plaintext bytes are read as
        // UTF-8.
        decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        return decryptedCache[n];
    }

    /**
     * Finds the static decrypt method, adapts it with asType to the type the caller asked for, and
     * wraps it in a MutableCallSite. Lookup failures carry the requested name and type in the
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketScrambler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings09.decode("", (byte)122, 67), PacketScrambler.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(PathStringC.decode("", (byte)122, 65) + string + DescriptorTexts.decode("", (byte)122, 66) + methodType.toString(), exception);
        }
    }

    @Override
    public PacketType getKind() {
        return PacketType.PLUGIN_MESSAGE;
    }

    private static void initStrings() {
        try {
            cipherKey = -2838052732501365962L;
            long l = cipherKey ^ 0x87fda2e2ebe85a69L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int n = 1; n < 8; n++) {
                byArray[n] = (byte)(l << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Fills the two ciphertext slots that the decrypt method reads by index.
                        // Each value comes from a separate helper's decode call.
                        encryptedStrings[0] = EncryptedStringSource.decode("", (byte)34, 66);
                        encryptedStrings[1] = CipherTextSource.decode("", (byte)34, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherTextSource.decode("", (byte)34, 68);
                        encryptedStrings[1] = StoredCipherTexts.decode("", (byte)34, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StoredCipherTexts.unscramble("", (byte)34, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveCipherTexts.decode("", (byte)34, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            throw PacketScrambler.rethrow(undeclared);
        }
    }

    @Override
    public void encode(ByteBuf byteBuf, LoadMode loadMode) {
        // Thanks to the && short-circuit, no decryption happens below the REMAP_THRESHOLD load
        // mode. Otherwise a name equal to stored string 0 is written as stored string 1, and any
        // other name is written unchanged.
        VarIntWriter.writeString(byteBuf, loadMode.isAtLeast(LoadMode.REMAP_THRESHOLD) && PacketScrambler.decryptStringSite0(stringIndex, expectedHash ^ targetHash).equals(this.name) ? PacketScrambler.decryptStringSite1(flags & mask, fallbackSeed) : this.name);
        // The suffix bytes follow as-is, with no length prefix of their own.
        byteBuf.writeBytes(this.suffix);
    }

    /**
     * The cast to T is erased, so a checked throwable leaves without a throws clause. The
     * RuntimeException return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links the call site in cell 0 and invokes its target.
    private static String decryptStringSite0(int index, long key) {
        // Cell 0 belongs to this site alone, while cell 1 holds the bootstrap handle shared with
        // the second site.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(PacketScrambler.bootstrapHandle(), MethodHandles.lookup(), "", PacketScrambler.decryptType()), null);
            }
            catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying the bootstrap.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String. site already checked
            // this type against decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // A reflective failure is turned into the matching LinkageError by failure, so
                // both catch branches cache the same kind of error.
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketScrambler.class, "", PacketScrambler.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // These are the three parameters a bootstrap method takes, and site passes its arguments
        // in this order.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily links the call site in cell 2 and invokes its target.
    private static String decryptStringSite1(int index, long key) {
        // Cell 2 gives this site its own link, separate from the site in cell 0, though both come
        // from the same bootstrap handle.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(PacketScrambler.bootstrapHandle(), MethodHandles.lookup(), "", PacketScrambler.decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        // The static initializers above have already run, so both arrays get length 2. They must
        // exist before initStrings writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        PacketScrambler.initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it. The three cells are
     * the two call sites and the shared bootstrap handle.
     */
    private static final class CallSiteCache {
        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        private final Object value;
        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell. Reading back afterwards gives
            // every racing thread the same winning entry, even if its own attempt lost.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        private Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on each access rather than being replaced.
                throw this.error;
            }
            return this.value;
        }

        private static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType actual = ((CallSite)result).getTarget().type();
                // The third argument is the requested MethodType, so a target of any other type is
                // rejected before it is cached.
                Object expected = arguments[2];
                if (!actual.equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Errors pass through unchanged, while any other throwable from the bootstrap is
                // wrapped as a BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // A bootstrap needs at least two parameters, and the first must be a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> kind = (Class<?>)arguments[2];
                return MethodHandles.identity(kind).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException failure) {
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            // The checks run in order and the last match wins, so an exception of no listed type
            // stays an IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
