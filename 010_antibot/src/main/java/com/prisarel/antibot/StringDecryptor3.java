/*
 * Returns the wrapped primary handler from select only when handed the exact token given at
 * construction, and otherwise throws an IllegalStateException whose message joins text produced at
 * run time. A static table holds Base64 text that the static initializer loads from helper
 * decoders; a() deciphers one entry with a DES key spec derived from a 64-bit key and caches the
 * result per index. select gets its message text from siteDecryptA and siteDecryptB, which lazily
 * link a call site through a bootstrap handle. CallSiteLinker keeps each linked value, or the
 * linkage failure, once in a shared atomic cell array.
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

public class StringDecryptor3 extends CompositeHandler {

    /**
     * Assigned at the start of initializeStrings, then XORed with a fixed constant to form that
     * method's cipher key.
     */
    private static long cipherKey;
    /**
     * keyA is passed as siteDecryptA's key argument in select, and keyB XOR keyC as
     * siteDecryptB's; all three are bit-reversed at class load.
     */
    private static long keyA = Long.reverse(-823962336815178674L);
    private static long keyB = Long.reverse(-8317952116759684018L);
    private static long keyC = Long.reverse(8646911284551352320L);
    /**
     * seedA AND seedB forms the int argument to siteDecryptA, and offsetA forms the one to
     * siteDecryptB.
     */
    private static int seedA = Integer.reverse(0);
    private static int offsetA = 4194304 >>> 118 | 4194304 << ~118 + 1;
    private static int seedB = Integer.reverse(-1);
    /**
     * Encrypted Base64 entries written by initializeStrings and read by a(); decryptedStrings is a
     * parallel cache that a() fills lazily, with null meaning not yet deciphered.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int encryptedSize = Integer.reverse(1073741824);
    private static int decryptedSize = 16777216 >>> 215 | 16777216 << -215;
    /**
     * Compared by reference in select, so an equal but distinct context is still rejected.
     */
    private final NettyCodecContext token;

    static {
        encryptedStrings = new String[encryptedSize];
        decryptedStrings = new String[decryptedSize];
        // Must run after both arrays are created, because initializeStrings stores into
        // encryptedStrings by index.
        initializeStrings();
    }

    // Looked up by name from createCallSite, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // This local shadows the static keyA; the caller's key is XORed with two constants to give
        // the 64-bit value the key bytes are cut from.
        long keyA = key ^ 0x1eL ^ 0x5c762f3bd28c2818L;
        // A cached plain text is returned without touching the cipher, so each index is deciphered
        // at most once while its cache slot stays set.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failure surfaces as an unchecked exception, and the original exception is
                // not attached as its cause.
                throw new RuntimeException(DebugTextDecoder.B("", (byte)46, 66));
            }

            // Key bytes are taken from the 64-bit key, most significant byte first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyA >>> 56);

            // Shifting left by byteIndex*8 and then unsigned right by 56 isolates byte byteIndex;
            // for 0x0102030405060708 the bytes come out 01, 02, …, 08.
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (keyA << byteIndex * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded before deciphering, and the output bytes are read
            // as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initializeStrings() {
        try {
            cipherKey = 8230657775111047473L;
            long parsedKey = cipherKey ^ 0x5c762f3bd28c2818L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (parsedKey >>> 56);

            int i;
            for (i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (parsedKey << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            i = 0;
            int maxIterations = 1;

            // Each pass i selects one switch branch; with maxIterations set to 1, only case 0
            // executes.
            while (i < maxIterations) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DescriptorDecoder2.E("", (byte) 67, 69);
                        encryptedStrings[1] = ErrorStringDecoder.D("", (byte) 67, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = FailureTextDecoder.C("", (byte) 67, 67);
                        encryptedStrings[1] = CaptchaLogStringDecoder.F("", (byte) 67, 70);
                        break;
                    case 2:
                        // Case 2 has no break and falls through to the break shared by case 3 and
                        // default.
                        encryptedStrings[0] = ErrorMessages.F("", (byte) 67, 70);
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = MethodNameStrings.E("", (byte) 67, 69);
                }

                i++;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged through
            // rethrow, so class initialization fails.
            throw rethrow(thrown);
        }
    }

    @Nullable
    @Override
    public BufferSerializable select(NettyCodecContext value) {
        if (value != this.token) {
            // The message joins both call-site strings with the rejected context and the expected
            // token.
            throw new IllegalStateException(siteDecryptA(seedA & seedB, keyA) + value + siteDecryptB(offsetA, keyB ^ keyC) + this.token);
        } else {
            return super.primary;
        }
    }

    public StringDecryptor3(BufferSerializable primary, NettyCodecContext token) {
        // Only primary is passed to the parent; the other two parent slots are null.
        super(primary, null, null);
        this.token = token;
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            // Finds a static method of this class by name and descriptor, then adapts it with
            // asType to the type the call site requests. A MutableCallSite lets the target be
            // replaced later.
            callSite = new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ReflectionNames.E("", (byte) 14, 69), StringDecryptor3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the lookup exception is kept as
            // the cause.
            throw new RuntimeException(MessageDecoder.F("", (byte) 14, 70) + name + MethodNameStrings.B("", (byte) 14, 66) + type.toString(), e);
        }

        return callSite;
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so any throwable escapes undeclared; the
        // RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String siteDecryptA(int seed, long key) {
        AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
        byte cell = 0;
        // A non-null cell means linking already ran, successfully or not, and get() either returns
        // the site or rethrows the stored error.
        CallSiteLinker linked = (CallSiteLinker) cells.get(cell);
        if (linked == null) {
            try {
                // Cell 0 is linked through handleLookup's bootstrap with a lookup, a name and
                // typeDecrypt(); site() rejects a target whose type differs.
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", typeDecrypt()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            // invokeExact requires the exact (int, long)String type, which site() has already
            // checked against typeDecrypt().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle handleLookup() {
        AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
        byte cell = 1;
        CallSiteLinker linked = (CallSiteLinker) cells.get(cell);
        if (linked == null) {
            try {
                // Looks up a static method typed by typeLookup(), the (Lookup, String,
                // MethodType)Object bootstrap shape; reflective failures are turned into a
                // LinkageError and cached.
                linked = CallSiteLinker.keep(cell, MethodHandles.lookup().findStatic(StringDecryptor3.class, "", typeLookup()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(cell, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType typeLookup() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType typeDecrypt() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteDecryptB(int offset, long key) {
        AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
        byte cell = 2;
        CallSiteLinker linked = (CallSiteLinker) cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", typeDecrypt()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            // Same linking as siteDecryptA, but kept in cell 2, so the two sites link and fail
            // independently.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {

        /**
         * One cell each for siteDecryptA (0), handleLookup (1) and siteDecryptB (2).
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a result; racing threads all return
            // whatever landed in the cell, so every caller sees one outcome.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the requested MethodType, since the arguments arrive as lookup,
                // name and type.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // The bootstrap result goes through an identity handle of the class at
                // arguments[2], so invoke converts it to that class.
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused directly. Otherwise the exception maps to
            // the matching error, falling back to IncompatibleClassChangeError; a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError with that
            // exception as its cause.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Works like rethrow: an unchecked generic cast lets the throwable escape undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
