/*
 * Holds a record of timing values, flags and a ClientConnection, plus a mutable enabled flag, and
 * makes shallow copies through copy and clone. Static code keeps one encrypted string, decrypts it
 * on first request with a DES key taken from a long, and caches the plain text. If cloning fails,
 * the error message comes from a MutableCallSite that is linked on first use through the bootstrap
 * method c and points at the decrypting method. The nested Linkage class keeps the linked site and
 * the bootstrap handle, or the error that linking raised, in two atomic cells. Cell 1 (bootstrap
 * handle) is always filled before cell 0 (call site), because the handle is an argument to the
 * site's creation.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;

public class CipherStringCache implements Cloneable {

    /**
     * Evaluates to 0 because every shifted operand is 0; it is the string index that copy passes
     * when cloning fails.
     */
    private static int cloneMessageIndex = 0 >>> 125 | 0 << ~125 + 1;
    private static long cloneMessageKey = Long.reverse(-7753064719922978757L);
    private static long cipherKey;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    /**
     * Integer.reverse moves the single high bit of MIN_VALUE to the lowest position, giving 1, so
     * both string arrays have length 1 and index 0 is the only valid one.
     */
    private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);
    @Getter private final long createdAt;
    @Getter private final long expiresAt;
    @Getter @Setter private boolean enabled;
    @Getter private final int flags;
    @Getter private final ClientConnection context;
    @Getter private final long lastAccess;

    static {
        // Must run before the arrays are allocated below; otherwise encryptedCount is still 0, the
        // array is empty and storing element 0 in initEncryptedStrings throws.
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Any failure here propagates out of the static initializer, so the class fails to
        // initialize.
        initEncryptedStrings();
    }

    /**
     * The enabled flag is not set here, so it starts false.
     */
    public CipherStringCache(long createdAt, long expiresAt, long lastAccess, int flags, ClientConnection context) {
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lastAccess = lastAccess;
        this.flags = flags;
        this.context = context;
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = -2592659278436637140L;
            // This key is derived differently from the one in a, which also XORs with 5.
            long key = cipherKey ^ 0x2a44e7a9338e9ea1L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (4 + 64), (byte) (2 + 67),
                    (byte) (18 + 65), (byte) (37 + 10), (byte) (38 + 29), (byte) (47 + 19), 67, (byte) (36 + 11),
                    (byte) (34 + 46), (byte) (8 + 67), (byte) (27 + 40), (byte) (23 + 60), (byte) (10 + 43),
                    (byte) (24 + 56), (byte) (57 + 40), (byte) (49 + 51), (byte) (20 + 80), 105, (byte) (53 + 57),
                    (byte) (49 + 54)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // Extract the 8 bytes from the long value
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the bytes already taken and >>> 56 keeps the next
                // one; for 0x0102030405060708L, i=1 gives 0x02 and i=7 gives 0x08, so the bytes
                // come out most significant first.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            // Generate the secret key using the key bytes
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            // Initialize the cipher with the secret key
            byte[] initialIV = new byte[8];
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initialIV);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // length is 1, so the loop runs once with i = 0 and only case 0 stores a value.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    // The stored text is later Base64-decoded and decrypted by a.
                    case 0: encryptedStrings[0] = FailureTextDecoder.decode("\u057f\u0587\u055c\u055c\u054e\u054b\u0562\u054c\u0560\u0588\u0551\u0555\u0598\u0593\u0556\u0577\u0599\u059b\u056e\u057c\u0582\u0571\u0562\u05a2\u056f\u05a4\u0581\u057a\u0589\u058d\u0566\u057f", (byte) 90, 69); break;
                    case 1: encryptedStrings[0] = StringDecoder14.decode("\u019c\u01a4\u0179\u0179\u016b\u0168\u017f\u0169\u017d\u01a5\u016e\u0172\u01b5\u01b0\u0173\u0194\u01b6\u01b8\u018b\u0199\u019f\u018f\u01bf\u0192\u01bd\u01c4\u0199\u01c0\u01a1\u0181\u01c4\u01c6", (byte) 90, 65); break;
                    case 2: encryptedStrings[0] = StringDecoder04.decode("\u0519\u0534\u04f8\u04fb\u0530\u0529\u0533\u04f5\u053f\u050f\u050f\u0541\u0525\u054a\u0539\u0504\u0544\u0526\u0504\u052e\u0543\u0519\u0516\u0517", (byte) 90, 68); break;
                    case 4: encryptedStrings[0] = DescriptorDecoder.decode("\u0198\u017a\u018d\u0177\u017e\u01ab\u0192\u01a8\u0171\u01b4\u0192\u017b", (byte) 90, 65); break;
                    default: break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets a checked exception leave the static initializer unwrapped.
            throw rethrow(t);
        }
    }

    // Bootstrap for the dynamic call site that resolves strings through a(int, long)
    private static Object c(MethodHandles.Lookup bootstrapLookup, String target, MethodType callerType) {
        try {
            MethodHandles.Lookup lookup = bootstrapLookup;
            Class<?> classThis = CipherStringCache.class;
            Class<?> callerType1 = classThis;
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType targetType = MethodType.fromMethodDescriptorString(MessageDecoder.decode("\u00c5\u00e7\u00e9\u00c9\u00ed\u010c\u0104\u011a\u0106\u00d5\u0113\u0109\u0117\u0111\u00da\u00ff\u0121\u0120\u0118\u011e\u0118\u00ed", (byte) 15, 66), CipherStringCache.class.getClassLoader());
            // Finds a static method of this class using a name and a descriptor built at run time.
            MethodHandle methodHandle = lookup.findStatic(callerType1, methodName, targetType);
            // asType adapts the handle to the requested site type and throws
            // WrongMethodTypeException if they are incompatible; that exception is caught below
            // and wrapped with the target name and caller type.
            MutableCallSite callSite = new MutableCallSite(methodHandle.asType(callerType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(ActionStrings.decode("\u0445\u0452\u0451\u0414\u0454\u0450\u044b\u0454\u045f\u044e\u041b\u044e\u045c\u0463\u0459\u0453\u0461\u0467\u0423\u07a6\u07aa\u07af\u07bc\u07c1\u07a0\u07b1\u079c\u07a0\u0438", (byte) 15, 67) + target + DebugTextDecoder.decode("\u00d7", (byte) 15, 65) + callerType.toString(), e);
        }
    }

    /**
     * Decrypts encryptedStrings[index] on the first call and caches it; later calls return the
     * cached text without using the key. An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 5 and the same constant that initEncryptedStrings uses.
        long key1 = key ^ 5L ^ 0x2a44e7a9338e9ea1L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), 69, (byte) (56 + 27),
                        (byte) (23 + 24), (byte) (44 + 23), (byte) (15 + 51), (byte) (58 + 9), (byte) (44 + 3),
                        (byte) (71 + 9), (byte) (52 + 23), (byte) (32 + 35), 83, (byte) (5 + 48), (byte) (35 + 45),
                        (byte) (62 + 35), (byte) (18 + 82), (byte) (25 + 75), (byte) (96 + 9), (byte) (85 + 25),
                        (byte) (81 + 22)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The lookup failure is wrapped without its cause.
                throw new RuntimeException(BootstrapErrorSuffix.decode("\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u07f4\u07f8\u07fd\u080a\u080f\u07ee\u07ff\u07ea\u07ee", (byte) 41, 67));
            }
            byte[] keyBytes = new byte[8];

            // Extract the 8 bytes from the long value
            keyBytes[0] = (byte) (key1 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key1 << (i * 8) >>> 56);
            }

            // Generate the secret key using the key bytes
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            // Initialize the cipher with the secret key
            byte[] initialIV = new byte[8];
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initialIV);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            // If decoding or decryption throws, the slot stays null, so the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Object.clone copies each field, so the copy shares the same ClientConnection reference.
     */
    public CipherStringCache copy() {
        try {
            return (CipherStringCache) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(cloneFailureMessage(cloneMessageIndex, cloneMessageKey), e);
        }
    }

    @Override
    public Object clone() {
        // Delegates so that both entry points share one failure path.
        return copy();
    }

    /**
     * The generic T is inferred as an unchecked type at the call site, so any Throwable, checked
     * or not, is thrown unchanged without being declared; the return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a string through the lazily linked call site
    private static String cloneFailureMessage(int index, long key) {
        // Cell 0 holds the linked call site once cloneFailureMessage has run.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, a site name and the site type to c; Linkage.site then checks
                // the result's target type against siteType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // The error is cached, so later calls rethrow it instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the argument types and the
            // String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows unchanged, including checked exceptions thrown by the decrypting method.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CipherStringCache.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception to the matching LinkageError so that it can be
                // cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error if lookup failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters and Object return type of c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches linked call sites and method handles, or the error that linking raised
    private static final class Linkage {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle; a null slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer succeeds, and returning the stored cell makes concurrent
            // callers share the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is expected to be the MethodType the site must have.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap method with at least two parameters whose first is a Lookup.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking identity for the class in arguments[2] casts the bootstrap result to
                // that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                // The exception types checked here are distinct, so at most one check replaces the
                // default IncompatibleClassChangeError; for example, NoSuchMethodException becomes
                // NoSuchMethodError with the same message.
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the original cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept within Linkage.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
