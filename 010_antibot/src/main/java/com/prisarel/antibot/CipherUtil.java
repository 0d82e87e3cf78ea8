/*
 * Joins byte arrays, fills arrays with bytes from one shared SecureRandom, and builds random
 * strings from a character set. The error texts and the character set are kept as Base64
 * ciphertext. The static initializer loads that ciphertext into a table, and each entry is
 * decrypted with DES on first use and cached by index. Every decrypt call goes through a call site
 * that is linked lazily; the link result, or its failure, is stored once in an atomic array and
 * reused. Static field order matters, because the tables must exist before the initializer fills
 * them and before the alphabet is decrypted.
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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherUtil {

    /**
     * Evaluates to 0, the starting sum for concat's length total.
     */
    private static int concatLengthInit = 0 >>> 62 | 0 << ~62 + 1;
    private static int concatStartIndex = Integer.reverse(0);
    private static int messageKeyD = Integer.reverse(0);
    private static long messageKeyE = Long.reverse(-1_689_862_853_228_600_717L);
    private static long messageKeyF = Long.reverse(5_044_031_582_654_955_520L);

    /**
     * Joins the arrays in argument order in two passes: the first sums the lengths and the second
     * copies each array into place. For ({1,2},{3}) the total is 3 and the result is {1,2,3}, and
     * with no arguments it returns an empty array. A null element fails with NullPointerException,
     * and lengths summing past Integer.MAX_VALUE wrap negative so the allocation fails.
     */
    public static byte[] concat(byte[]... arrays) {
        int totalLength = concatLengthInit;
        int k = 0;
        byte[][] source;
        int m = (source = arrays).length;
        for (k = concatStartIndex; k < m; k++) {
            byte[] array = source[k];
            // An empty input array is rejected rather than skipped, so callers must leave out
            // zero-length parts.
            if (array.length == 0) throw new IllegalArgumentException(linkDecryptB(messageKeyD, messageKeyE ^ messageKeyF));
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int offset = concatOffset;
        int n = (source = arrays).length;
        for (k = concatArrayIndex; k < n; k++) {
            byte[] array = source[k];
            // offset advances by each copied length, so every array lands right after the one
            // before it.
            System.arraycopy(array, concatSourcePos, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * These three evaluate to 0, and static initializers run before any call, so their place after
     * concat does not matter.
     */
    private static int concatOffset = Integer.reverse(0);
    private static int concatArrayIndex = Integer.reverse(0);
    private static int concatSourcePos = Integer.reverse(0);

    /**
     * Bootstrap for the decrypt call sites. It finds a static method of this class by a name built
     * from bytes and a descriptor supplied by ActionStrings, wraps it in a MutableCallSite, and
     * adapts it with asType to the requested type t. A lookup failure becomes a RuntimeException
     * whose message includes p and t.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String p, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(CipherUtil.class, new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ActionStrings.descriptor("", (byte) 53, 67), CipherUtil.class.getClassLoader())).asType(t));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorFactory.errorPrefix("", (byte) 53, 68) + p + ErrorMessages.errorSeparator("", (byte) 53, 70) + t.toString(), ex);
        }
    }

    /**
     * messageKeyA evaluates to 1, because the shift by -3 acts as a shift by 29 and pushes 8's bit
     * out, and messageKeyB is -1, so randomBytes passes 1 & -1 = 1 as the index.
     */
    private static int messageKeyA = 8 >>> 3 | 8 << ~3 + 1;
    private static int messageKeyB = Integer.reverse(-1);
    private static long messageKeyC = Long.reverse(-5_869_203_307_428_421_005L);

    /**
     * Returns a fresh array of size random bytes; a zero or negative size throws
     * IllegalArgumentException with the size appended to the message.
     */
    public static byte[] randomBytes(int size) {
        if (size > 0) {
            byte[] bytes = new byte[size];
            random.nextBytes(bytes);
            return bytes;
        }
        throw new IllegalArgumentException(linkDecryptC(messageKeyA & messageKeyB, messageKeyC) + size);
    }

    /**
     * Created before the static block runs and shared by randomBytes, randomString and callers of
     * getRandom.
     */
    static final SecureRandom random = new SecureRandom();

    /**
     * Returns the shared instance itself, so callers draw from the same generator this class uses.
     */
    public static SecureRandom getRandom() {
        return random;
    }

    private static int randomStringStart = Integer.reverse(0);
    /**
     * Integer.reverse moves the two top bits to the bottom, giving 3 slots; decryptedStrings
     * caches plaintext per index and starts out all null.
     */
    private static int decryptedStringsCount = Integer.reverse(-1073741824);
    private static String[] decryptedStrings = new String[decryptedStringsCount];


    // Looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts the entry at index once and caches it, so later calls return the same String.
        // The key is first XORed with the same fixed mask initStringTables applies to its seed. An
        // index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        key ^= 'b' ^ 0x245F7351261CD133L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(DebugTextDecoder.cipherFailureMessage("", (byte) 90, 69));
            }
            // Spreads the long into 8 bytes, most significant first. For example, with i = 1 the
            // left shift by 8 drops the top byte and >>> 56 yields the next one.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte)(int) (key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded before decryption and the plaintext is
            // read back as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode((encryptedStrings[index]))), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Also 3 slots, matching decryptedStrings so that indexes line up.
     */
    private static int encryptedStringsCount = Integer.reverse(-1073741824);
    private static String[] encryptedStrings = new String[encryptedStringsCount];
    private static long cipherSeed;

    private static void initStringTables() {
        try {
            cipherSeed = -3_583_048_583_535_513_321L;
            // Same XOR mask as in method a.
            long seed = cipherSeed ^ 0x245F7351261CD133L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = ((byte)(int) (seed >>> 56));
            for (int j = 1; j < 8; j++) {
                key[j] = ((byte)(int) (seed << j * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With l set to 1 the loop runs only j = 0, so the case 0 entries fill all three
            // slots.
            int l = 1;
            for (int j = 0; j < l; j++) {
                switch (j) {
                    case 0: 
                        encryptedStrings[0] = DescriptorDecoder2.firstEncrypted("", (byte) 85, 65);
                        encryptedStrings[1] = ActionStrings.secondEncrypted("", (byte) 85, 69);
                        encryptedStrings[2] = StringDecoder14.thirdEncrypted("", (byte) 85, 70);
                        break;
                    case 1: 
                        encryptedStrings[0] = ReflectionNames.firstEncrypted("", (byte) 85, 70);
                        encryptedStrings[1] = BootstrapErrorSuffix.secondEncrypted("", (byte) 85, 66);
                        encryptedStrings[2] = DetailMessageDecoder.thirdEncrypted("", (byte) 85, 65);
                        break;
                    case 2: 
                        encryptedStrings[0] = StringSource.firstEncrypted("", (byte) 85, 66);
                        break;
                    case 4: 
                        encryptedStrings[0] = ActionStrings.firstEncrypted("", (byte) 85, 66);
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown without wrapping, which fails class
            // initialization.
            throw rethrow(thrown);
        }
    }

    static {
        // Must run after encryptedStrings and decryptedStrings exist and before alphabet is
        // computed below, because decrypting the alphabet reads slot 2 of these tables.
        initStringTables();
    }

    /**
     * Evaluates to 2: 524288 >>> 18 is 2, and the shift by -18 acts as a shift by 14, which
     * overflows to 0. So the alphabet comes from slot 2.
     */
    private static int charsetKeyA = 524288 >>> 18 | 524288 << ~18 + 1;
    private static long charsetKeyB = Long.reverse(-5_869_203_307_428_421_005L);

    private static final char[] alphabet = linkDecrypt(charsetKeyA, charsetKeyB).toCharArray();

    /**
     * Draws each character independently and uniformly from alphabet. A length of 0 gives an empty
     * string, and a negative length makes the StringBuilder constructor throw.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = randomStringStart; i < length; i++) {
            sb.append(alphabet[random.nextInt(alphabet.length)]);
        }
        return sb.toString();
    }

    /**
     * Throws any Throwable unwrapped: the cast to T is erased, so checked exceptions escape
     * without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches one link outcome per slot: 0 for linkDecrypt, 1 for the bootstrap handle, 2 for
     * linkDecryptB and 3 for linkDecryptC.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * Only the first writer for a slot wins, and racing threads all get whatever was stored,
         * so every caller uses the same call site.
         */
        static Linkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        /**
         * A stored error is rethrown on each call, so a failed link fails the same way every time
         * instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object callSite(MethodHandle h, Object... args) {
            try {
                Object cs = h.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constantValue(MethodHandle h, Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned directly; otherwise later instanceof checks override the
         * IncompatibleClassChangeError default, and the cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * The same unwrapped rethrow as rethrow, used around invokeExact.
         */
        static <X extends Throwable> RuntimeException passThrough(Throwable t) throws X {
            throw (X) t;
        }
    }

    /**
     * Links slot 0 on first use, then calls the target with (p0, p1). invokeExact needs the exact
     * (int, long)String type, which callSite has checked against decryptType.
     */
    private static String linkDecrypt(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }

    /**
     * Finds the bootstrap method once and keeps the handle, or the failure, in slot 1, shared by
     * all three decrypt links.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CipherUtil.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ps = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ps);
    }

    /**
     * The type every decrypt call site must have: (int, long) returning String, matching method a.
     */
    private static MethodType decryptType() {
        Class<?>[] ps = {int.class, long.class};
        return MethodType.methodType(String.class, ps);
    }

    /**
     * Same steps as linkDecrypt but with its own call site in slot 2; concat uses it for its error
     * text.
     */
    private static String linkDecryptB(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }

    /**
     * The slot 3 variant, used by randomBytes for its error text.
     */
    private static String linkDecryptC(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.passThrough(t);
        }
    }
}
