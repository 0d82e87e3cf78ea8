/*
 * Wraps a text value that getText returns, and toString frames that text between two strings
 * computed through method-handle call sites. Class initialization allocates a table of Base64
 * ciphertexts and a cache of the same size, then fills the table. Method a decrypts one entry on
 * demand with a DES key derived from a long and keeps the plaintext in the cache. formatLeft and
 * formatRight link their call sites lazily through bootstrapHandle, bootstrap and
 * CallSiteCell.site. CallSiteCell stores each linked object or linking error so later calls reuse
 * it.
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

public class EncodedString implements Keyed {

    /**
     * Shifting zero either way still gives zero, so this is 0, and formatLeft receives 0.
     */
    private static int encodedLength = 0 >>> 166 | 0 << -166;
    private static long cipherKey;
    private static int encodedSize;
    private static long siteKey = Long.reverse(-6805096593809765373L);
    private static String[] decryptedCache;
    private static String[] encodedStrings;
    private static int tagSeed = Integer.reverse(Integer.MIN_VALUE);
    private static long seedHigh = Long.reverse(4724118452258704387L);
    private static long seedLow = Long.reverse(-2305843009213693952L);
    private final String text;
    /**
     * Shift counts on an int are masked to five bits. So 64 >>> 197 is 64 >>> 5, which is 2, and
     * 64 << -197 is 64 << 27, which overflows to 0. The cache therefore holds 2 entries.
     */
    private static int decryptedSize = 64 >>> 197 | 64 << ~197 + 1;

    static {
        // The same masking applies here. 128 >>> 230 is 128 >>> 6, which is 2, and 128 << -230 is
        // 128 << 26, which is 0, so both arrays have size 2.
        encodedSize = (128 >>> 230 | 128 << -230) & ~0;
        decryptedCache = new String[decryptedSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
    }

    // Decrypts the string at the given index and caches it; resolved by name from the bootstrap method.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs turn the caller's long into key material. initEncodedStrings applies the same
        // second constant.
        l ^= 7L;
        l ^= 0xc91964b5c152bb8bL;
        // Only the first call for an index decrypts, and later calls return the cached plaintext.
        // An index outside the two slots throws ArrayIndexOutOfBoundsException.
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher6.unscramble("", (byte) 20, 69));
            }
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes. Byte idx is (l << idx*8) >>> 56, so
            // byte 0 holds the top eight bits, byte 1 holds bits 55 to 48, and byte 7 holds the
            // lowest eight.
            keyBytes[0] = (byte) ((int) (l >>> 56));

            int idx;
            for (idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) ((int) (l << idx * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it with mode 2 (Cipher.DECRYPT_MODE), and
            // reads the resulting bytes as UTF-8.
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    // Prepares the cipher and fills the table of encoded strings.
    private static void initEncodedStrings() {
        try {
            cipherKey = -4597614503829507710L;
            long key = cipherKey ^ 0xc91964b5c152bb8bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) ((int) (key << idx * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = Cipher3.decode("", (byte) 8, 67);
                        encodedStrings[1] = Cipher15.reveal("", (byte) 8, 70);
                        break;

                    case 1:
                        encodedStrings[0] = Cipher20.reveal("", (byte) 8, 70);
                        encodedStrings[1] = Cipher13.decode("", (byte) 8, 67);
                        break;

                    case 2:
                        encodedStrings[0] = Cipher5.decipher("", (byte) 8, 68);
                        break;

                    case 4:
                        encodedStrings[0] = Cipher17.decode("", (byte) 8, 67);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the Throwable on unwrapped. Because this runs during class initialization,
            // anything that is not an Error reaches callers as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    EncodedString(String string) {
        text = string;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return formatLeft(encodedLength, siteKey) + text + formatRight(tagSeed, seedHigh ^ seedLow);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String site, MethodType mt) {
        try {
            // Finds a static method of this class whose name and descriptor are built at runtime.
            // It adapts that method to the requested type with asType and wraps it in a
            // MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException that
            // names the site and the type.
            return new MutableCallSite(lookup.findStatic(EncodedString.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher1.decipher("", (byte) 123, 68), EncodedString.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(Cipher22.reveal("", (byte) 123, 70) + site + Cipher24.reveal("", (byte) 123, 70) + mt.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the Throwable leaves unchanged even when it is
        // checked. The RuntimeException return type only exists so callers can write throw
        // rethrow(t).
        throw (T) thrown;
    }

    private static String formatLeft(int encodedLength, long siteKey) {
        // Slot 0 holds this method's call site and is linked on first use. If linking fails, the
        // LinkageError is stored in its place, so every later call rethrows that same error
        // instead of retrying.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long) returning String. This is
            // the type that site checked against formatType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encodedLength, siteKey);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that formatLeft and formatRight share. Once a cell is
        // stored, later calls skip the lookup.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(EncodedString.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // cached like any other linking error.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType formatType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String formatRight(int tagSeed, long hlSeed) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(tagSeed, hlSeed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static final class CallSiteCell {

        /**
         * Slot 0 holds formatLeft's call site, slot 1 the bootstrap handle, and slot 2
         * formatRight's call site.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored. When threads race, the losing cell is
            // dropped, and re-reading the slot hands every thread the same cell.
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // Rejects a bootstrap result that is not a CallSite, or whose target type differs
                // from the type requested in args[2].
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                // Errors pass through unchanged. Anything else the bootstrap throws is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Requires a handle whose first parameter is a Lookup and that takes at least two
                // parameters. The result is then passed through an identity handle of the class in
                // args[2], which converts it to that type or fails.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Returns a LinkageError cause directly. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other kind
            // becomes IncompatibleClassChangeError. The cause is set to the original cause, or to
            // the exception itself.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
