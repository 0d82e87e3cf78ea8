/*
 * Pairs parse helpers that return a fallback instead of throwing with a table of strings decrypted
 * on demand. The static initializer sizes the tables, has initTables fill the Base64 sources, then
 * decrypts label through a call site. decryptSite and pieceSite link a MutableCallSite by running
 * the bootstrap method, which binds the site to a. a builds a per-call key, decrypts one entry and
 * caches the plaintext. CallSiteLinkage stores each linked site or handle, or the error from
 * linking it, in a shared atomic array so that linking happens at most once per slot.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor2 {

    private static int searchBase;
    /**
     * Holds each decrypted string at the same index as its source in encoded; a null slot means
     * the entry is not decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Seed for the table key; initTables sets it and XORs it with the same constant that a uses.
     */
    private static long keySeed;
    private static int cipherIndex;
    private static int encodedSize;
    private static int cacheSize;
    private static long key2;
    private static String[] encoded;
    private static int pieceIndex = 0 >>> 236 | 0 << ~236 + 1;
    private static long key1;
    /**
     * keyA and keyB are XORed in containsChar to form the key argument passed to pieceSite.
     */
    private static long keyA = Long.reverse(-7133676795499376802L);
    private static long keyB = Long.reverse(1729382256910270464L);
    private static int trueFlag;
    private static int falseFlag;
    private static double scale;
    private static final String label;

    /**
     * Returns null, not an exception, when str is null or is not a valid short.
     */
    @Nullable
    public static Short parseShort(String str) {
        return StringDecryptor2.parseShort(str, null);
    }

    static {
        searchBase = (-1 >>> 124 | -1 << ~124 + 1) & ~0;
        trueFlag = Integer.reverse(Integer.MIN_VALUE);
        falseFlag = Integer.reverse(0);
        scale = Double.longBitsToDouble(Long.reverse(39426L));
        cacheSize = Integer.reverse(1073741824);
        encodedSize = Integer.reverse(1073741824);
        cipherIndex = (32768 >>> 143 | 32768 << ~143 + 1) & ~0;
        key1 = Long.reverse(-7133676795499376802L);
        key2 = Long.reverse(1729382256910270464L);
        // Both arrays must exist before initTables writes encoded and before a reads encoded or
        // fills decodedCache.
        decodedCache = new String[cacheSize];
        encoded = new String[encodedSize];
        // Order matters: the tables must be filled before the label decryption below, which reads
        // encoded through a.
        StringDecryptor2.initTables();
        // Goes through the linked call site rather than calling a directly; any failure here
        // escapes from class initialization.
        label = StringDecryptor2.decryptSite(cipherIndex, key1 ^ key2);
    }

    /**
     * Returns n for null or unparseable input; Integer.valueOf accepts a sign, so "-7" gives -7
     * while "7.0" gives n.
     */
    public static Integer parseInteger(String str, Integer n) {
        if (str == null) {
            return n;
        }
        try {
            return Integer.valueOf(str);
        }
        catch (NumberFormatException numberFormatException) {
            return n;
        }
    }

    public static boolean containsChar(char c) {
        String string = StringDecryptor2.pieceSite(pieceIndex, keyA ^ keyB);
        // indexOf returns -1 when c is absent, and the result is compared with searchBase; the low
        // bits of the flags supply the boolean that is returned.
        return string.indexOf(c) > searchBase ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Nullable
    public static Long parseLong(String str) {
        return StringDecryptor2.parseLong(str, null);
    }

    /**
     * Follows the same fallback rule as parseInteger but parses with Long.valueOf.
     */
    public static Long parseLong(String str, Long l) {
        if (str == null) {
            return l;
        }
        try {
            return Long.valueOf(str);
        }
        catch (NumberFormatException numberFormatException) {
            return l;
        }
    }

    /**
     * Double.valueOf also accepts forms such as "1e3" or "NaN", which parse rather than falling
     * back to d.
     */
    public static Double parseDouble(String str, Double d) {
        if (str == null) {
            return d;
        }
        try {
            return Double.valueOf(str);
        }
        catch (NumberFormatException numberFormatException) {
            return d;
        }
    }

    /**
     * Out-of-range input such as "40000" throws NumberFormatException, so it also yields s.
     */
    public static Short parseShort(String str, Short s) {
        if (str == null) {
            return s;
        }
        try {
            return Short.valueOf(str);
        }
        catch (NumberFormatException numberFormatException) {
            return s;
        }
    }

    @Nullable
    public static Double parseDouble(String str) {
        return StringDecryptor2.parseDouble(str, null);
    }

    // Bootstrap for the call sites: binds them to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // The handle is adapted with asType to the type the site requests; a mismatch fails
            // here and is rethrown with the name and type in the message.
            return new MutableCallSite(lookup.findStatic(StringDecryptor2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorTextDecoder.decrypt("", (byte) 90, 66), StringDecryptor2.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(Cipher6.unscramble("", (byte) 90, 69) + string + Cipher2.decode("", (byte) 90, 65) + methodType.toString(), exception);
        }
    }

    @Nullable
    public static Integer parseInteger(String str) {
        return StringDecryptor2.parseInteger(str, null);
    }

    public static double scaleRatio(long l, long l2) {
        // The multiplication comes before the division, so l = 3 and l2 = 4 give 3 * scale / 4;
        // because the division is in double, l2 = 0 gives infinity or NaN rather than an
        // exception.
        return (double)l * scale / (double)l2;
    }

    // Decrypts and caches entry n of the encoded table; looked up by name from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants, so different key arguments yield
        // different DES keys.
        long key = l ^ 0x18L ^ 0x4C6D71513B00E907L;
        // Only the first call for a given n does the cipher work; later calls return the cached
        // string.
        if (decodedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(Cipher13.decode("", (byte) 94, 65));
            }
            // Splits the 64-bit key into eight big-endian bytes; shifting left by 8 * n2 and then
            // right by 56 isolates byte n2, so 0x0102030405060708 gives bytes 1 through 8.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int n2 = 1; n2 < 8; n2++) {
                byArray[n2] = (byte) (key << n2 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; a fresh cipher is set up for each entry because each
            // entry has its own key.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8.
            decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    private static void initTables() {
        try {
            keySeed = 8858593283277324473L;
            // The table key is derived the same way as in a, by XORing the seed with the shared
            // constant.
            long l2 = keySeed ^ 0x4C6D71513B00E907L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            for (int n = 1; n < 8; n++) {
                byArray[n] = (byte) (l2 << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop runs once with n = 0 and fills indices 0 and 1.
            for (int n = 0; n < count; n++) {
                switch (n) {
                    case 0:
                        encoded[0] = Cipher17.decrypt("", (byte) 52, 66);
                        encoded[1] = Cipher12.unmask("", (byte) 52, 68);
                        break;
                    case 1:
                        encoded[0] = TextDecoder.decrypt("", (byte) 52, 66);
                        encoded[1] = Cipher2.reveal("", (byte) 52, 70);
                        break;
                    case 2:
                        encoded[0] = StringDecoder.reveal("", (byte) 52, 70);
                        break;
                    case 4:
                        encoded[0] = SymbolDecoder.decipher("", (byte) 52, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows any failure unwrapped, checked ones included; since this runs from the
            // static initializer, the class then fails to initialize.
            throw StringDecryptor2.sneakyThrow(throwable);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception escape without being declared; the return
     * type exists only so that callers can write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite(int n, long l) {
        // Slot 0 caches the linked call site for decryptSite, so later calls skip linking.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // Links by invoking the bootstrap handle with a lookup, a name and the (int, long)
                // -> String type, the same arguments invokedynamic would pass.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(StringDecryptor2.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor2.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                // A linkage failure is stored as well, so every later call rethrows that same
                // error instead of trying again.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) -> String exactly, which is
            // why the result is cast and the arguments stay primitive.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Rethrows the target's exceptions unchanged, including the checked ones that a
            // declares.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle that both call sites share.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor2.class, "", StringDecryptor2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError so that they are
                // cached in the same form as direct linkage errors.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String pieceSite(int n, long l) {
        // Slot 2 mirrors decryptSite with a call site of its own, so the two sites are linked
        // independently.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(StringDecryptor2.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor2.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the error from linking it; cells has one slot per site or
     * handle, at indices 0 to 2.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            CallSiteLinkage callSiteLinkage = new CallSiteLinkage(object, linkageError);
            // compareAndSet keeps the first stored result when threads race, and returning
            // cells.get(n) makes every caller use that first result rather than its own object.
            cells.compareAndSet(n, null, callSiteLinkage);
            return cells.get(n);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object object;
            try {
                object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType, so a site whose target has a
                // different type is rejected.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError, as the JVM does when invokedynamic linking fails.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return object;
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires a bootstrap with at least two parameters whose first parameter is a
                // Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // objectArray[2] is the expected Class; invoking the identity handle converts the
                // bootstrap result to it and throws if the two are incompatible.
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError.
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
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
