/*
 * Guards the parent chain's fallback handler behind a ProtocolVersion token and builds its
 * rejection message from encrypted constants. The static initializer fills a two-slot Base64
 * ciphertext pool. Each message fragment is fetched through a lazily linked MutableCallSite whose
 * target DES-decrypts one pool entry, using a key derived from a seed, and caches the plaintext.
 * CallLinkage records one link outcome per cell, either a value or a LinkageError. Only the first
 * stored outcome is kept, and a failed link throws the same error on every later call.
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
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor7 extends HandlerChain {

    /**
     * Pool index and seed for the first message fragment; Integer.reverse(0) is 0.
     */
    private static int firstSiteIndex = Integer.reverse(0);
    private static long firstSiteSeed = Long.reverse(-8342828262434210184L);
    /**
     * Integer.reverse moves the sign bit to bit 0, so the second fragment uses pool index 1.
     */
    private static int secondSiteIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long secondSiteSeed = Long.reverse(3330501971710115448L);
    /**
     * selectHandler XORs the second seed with this mask before passing it on.
     */
    private static long secondSiteMask = Long.reverse(-6773413839565225984L);

    /**
     * Base64 ciphertexts filled by the static initializer and indexed by the key argument of a.
     */
    private static String[] decr_strings;
    /**
     * Plaintext cache parallel to decr_strings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decrypted_strings;
    /**
     * The only ProtocolVersion instance allowed to read the fallback handler.
     */
    private final ProtocolVersion token;

    public StringDecryptor7(VarIntSized varIntSized, ProtocolVersion token) {
        super(varIntSized, null, null);
        this.token = token;
    }

    // Resolved by name from the call-site bootstrap; decrypts and caches one pooled string.
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs turn the call-site seed into key material; the second constant is the same one
        // the static initializer applies to its own key.
        seed ^= 0x45L;
        seed ^= 0xA85BA1749D9945D8L;
        // Decrypts only on the first request for a slot; later calls return the cached string.
        if (decrypted_strings[key] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, and the
                // original exception is not attached.
                throw new RuntimeException(MixedText.untangle("", (byte) 83, 70));
            }
            byte[] key8 = new byte[8];
            key8[0] = (byte) (seed >>> 56);
            // Splits the 64-bit seed into 8 big-endian bytes, e.g. seed 0x0102030405060708 gives
            // bytes 01 through 08.
            for (int i = 1; i < 8; ++i) key8[i] = (byte) (seed << i * 8 >>> 56);
            KeySpec keySpec = new DESKeySpec(key8);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decrypted_strings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(decr_strings[key])), StandardCharsets.UTF_8);
        }
        return decrypted_strings[key];
    }

    /**
     * Finds the static decrypting method by name, using a descriptor resolved through this class's
     * loader, and wraps it in a MutableCallSite; the site name is used only in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup bp_lookup, String name, MethodType bp_type) {
        try {
            MethodHandle mh = bp_lookup.findStatic(StringDecryptor7.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MaskedText.unscramble("", (byte) 29, 67), StringDecryptor7.class.getClassLoader()));
            // asType adapts the handle to the type the site requested; incompatible types throw
            // here and are wrapped below.
            mh = mh.asType(bp_type);
            return new MutableCallSite(mh);
        } catch (Exception ex) {
            throw new RuntimeException(FoldedText.unfold("", (byte) 29, 67) + name
                    + PackedText.unwrap("", (byte) 29, 69) + bp_type.toString(), ex);
        }
    }

    // Only the owning token may obtain the fallback handler.
    @Nullable
    @Override
    public VarIntSized selectHandler(ProtocolVersion versionContext) {
        // Compares by reference, not equals(); the message joins two decrypted fragments with the
        // offered and the expected token.
        if (versionContext != token) {
            throw new IllegalStateException(decryptSiteA(firstSiteIndex, firstSiteSeed) + versionContext
                    + decryptSiteB(secondSiteIndex, secondSiteSeed ^ secondSiteMask) + token);
        }
        return super.fallbackHandler;
    }

    /**
     * Relies on erasure: the cast to T is unchecked, so a checked exception escapes without being
     * declared or wrapped, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallLinkage {
        /**
         * Cell 0 holds the first message site, cell 1 the bootstrap handle and cell 2 the second
         * message site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage store(int cell, Object value, LinkageError error) {
            // If two threads race, compareAndSet keeps the first stored outcome, and reading the
            // cell back gives every caller that same result.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A recorded failure is thrown again on each use rather than retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals arguments[2]. Errors pass through, and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup, then
                // passes its result through an identity handle of type arguments[2], which checks
                // the result's type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective failures to matching LinkageErrors. A LinkageError cause is returned as
         * is, access, method and field failures get their Error counterparts, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError toError(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError)x.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                error = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(x.getMessage());
            }
            // Keeps the underlying exception in the cause chain.
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }
    }

    static {
        // Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, and 8192 rotated right by
        // 12 is also 2, so both arrays have two slots.
        int init = Integer.reverse(1073741824);
        decrypted_strings = new String[(8192 >>> 12 | 8192 << -12) & ~0];
        decr_strings = new String[init];
        try {
            long init_key = 2197512267393277044L;
            init_key ^= 0xA85BA1749D9945D8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (init_key >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte) (init_key << i * 8 >>> 56);
            KeySpec keySpec = new DESKeySpec(key);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // With i fixed at 1 the loop body runs for j = 0 only, and case 0 fills both pool
            // slots.
            int i = 1;
            for (int j = 0; j < i; ++j) {
                switch (j) {
                    case 0: {
                        decr_strings[0] = MaskedText.unmask("", (byte) 116, 66);
                        decr_strings[1] = ShiftedText.unshift("", (byte) 116, 65);
                        break;
                    }
                    case 1: {
                        decr_strings[0] = RotatedText.unrotate("", (byte) 116, 65);
                        decr_strings[1] = PackedText.unpack("", (byte) 116, 67);
                        break;
                    }
                    case 2: {
                        decr_strings[0] = KeyedText.decipher("", (byte) 116, 70);
                        break;
                    }
                    case 4: {
                        decr_strings[0] = EncodedText.decode("", (byte) 116, 68);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged; the JVM turns a non-Error into
            // ExceptionInInitializerError for the first user of the class.
            throw StringDecryptor7.rethrowUnchecked(thrown);
        }
    }

    /**
     * Links cell 0 on first use, then invokes the site's target with the pool index and seed. A
     * link failure is stored so later calls throw it too.
     */
    private static String decryptSiteA(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(0, CallLinkage.link(StringDecryptor7.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor7.decryptSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallLinkage.store(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String shape, which decryptSiteType
            // supplies at link time.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1; a reflective lookup failure is converted through
     * toError and stored like any other link failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(1, MethodHandles.lookup().findStatic(StringDecryptor7.class, "", StringDecryptor7.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = CallLinkage.store(1, null, CallLinkage.toError(error));
            }
            catch (LinkageError error) {
                linkage = CallLinkage.store(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Every message site links against (int, long) returning String, the signature of a.
     */
    private static MethodType decryptSiteType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Same as decryptSiteA but uses cell 2, so the two fragments link independently and share only
     * the bootstrap handle.
     */
    private static String decryptSiteB(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(2, CallLinkage.link(StringDecryptor7.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor7.decryptSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallLinkage.store(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }
}
