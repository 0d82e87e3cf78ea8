/*
 * Keeps a table of Base64 text, DES-decrypts each entry on first use and caches the plaintext in a
 * parallel array. The static initializer fills the encoded table. a(int, long) turns a long into
 * an eight-byte DES key, decrypts the entry and stores the result. Callers reach a through
 * callSite, which links a MutableCallSite once by invoking a bootstrap handle, caches it in
 * Linkage and invokes its target exactly. loadStatus uses this route to get a resource name, then
 * opens that resource and parses its first line into a Status.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Decrypts its string table and reads a {@link Status} from a resource.
 */
public class StringCipher3 {

    /**
     * Assigned in initTables. keySeedB and keyPart are combined by XOR in loadStatus to form the
     * key passed to a.
     */
    private static long keySeedA;
    private static long keySeedB = Long.reverse(-720575940379279360L);
    private static long keyPart = Long.reverse(4614435516952577847L);

    /**
     * Converted to a boolean (nonzero is true) only when passed to ResourceStreams.openResource.
     */
    private static int debugFlag = Integer.reverse(0x80000000);
    /**
     * Shifting 0 in either direction gives 0, and Integer.reverse(0) is 0. So each of these index
     * fields is 0, the only valid index into a singleton list.
     */
    private static int nullIndexA = 0x0 >>> 43 | 0x0 << -43 & -1;
    private static int nullIndexB = Integer.reverse(0);
    private static int nullIndexC = 0x0 >>> 158 | 0x0 << 1 + ~158;
    private static int nullIndexD = 0x0 >>> 39 | 0x0 << -39;
    private static int nullIndexE = Integer.reverse(0);

    /**
     * The table index that loadStatus decrypts. It is 0, the slot initTables fills.
     */
    private static int siteSeed = Integer.reverse(0);

    /**
     * Both sizes use the same expression, so the encoded and decoded arrays have equal length and
     * an index is valid in both.
     */
    private static int encodedSize = Integer.reverse(0x80000000);
    private static int decodedSize = Integer.reverse(0x80000000);
    private static String[] encodedStrings = new String[encodedSize];
    private static String[] decodedStrings = new String[decodedSize];

    static {
        // Must run before any call to a, because a reads encodedStrings.
        initTables();
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by the name "a".
    private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The extra XOR with 0x6f means the key matches the one built in initTables only when key
        // ^ 0x6f equals keySeedA.
        long desKey = key ^ 0x6fL ^ 0x6383337a1ec07043L;
        // Decrypts at most once per index. Later calls return the cached plaintext without
        // touching the cipher.
        if (decodedStrings[stringIndex] == null) {
            Cipher decipher;
            SecretKeyFactory keyFactory;
            try {
                decipher = Cipher.getInstance(new String(new byte[] {}, UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringTableG.decode("", (byte) 105, 65));
            }

            // Splits the long big-endian: for 0x0102030405060708 the bytes are 01, 02, 03, 04, 05,
            // 06, 07, 08.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 moves byte i to the top, and the unsigned shift by 56
                // isolates it.
                desKeyBytes[i] = (byte) (((desKey << i * 8) >>> 56));
            }

            SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(desKeyBytes));
            // The IV is eight zero bytes, one DES block.
            decipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));

            // Reverses the encoding in order: Base64 to bytes, decrypt, then read the result as
            // UTF-8.
            decodedStrings[stringIndex] = new String(decipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), UTF_8);
        }

        return decodedStrings[stringIndex];
    }

    private static void initTables() {
        try {
            keySeedA = -1377565740795457534L;
            long desKey = keySeedA ^ 0x6383337a1ec07043L;

            Cipher decipher = Cipher.getInstance(new String(new byte[] {}, UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, UTF_8));

            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKeyBytes[i] = (byte) (((desKey << i * 8) >>> 56));
            }

            SecretKey key = keyFactory.generateSecret(new DESKeySpec(desKeyBytes));
            decipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            int switchTarget = 1;

            // only case 0 is reached
            for (int i = 0; i < switchTarget; ++i) switch (i) {
                case 0: {
                    // Slot 0 receives the Base64 ciphertext that a decrypts for index 0.
                    encodedStrings[0] = StringDecoder1.decode("", (byte) 40, 65);
                    break;
                }
                case 1: {
                    encodedStrings[0] = ExceptionMessages.decode("", (byte) 40, 69);
                    break;
                }
                case 2: {
                    encodedStrings[0] = StringDecoder17.decode("", (byte) 40 , 66);
                    break;
                }
                case 4: {
                    encodedStrings[0] = StringDecoder07.decode("", (byte) 40, 66);
                    break;
                }
            }
        } catch (Throwable throwable) {
            // Throws the original throwable unwrapped, even if checked. A static initializer then
            // reports it as ExceptionInInitializerError unless it is an Error.
            throw rethrow(throwable);
        }
    }

    // Bootstrap for the call site that resolves to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so the call site's target can
            // be invoked with invokeExact by callSite.
            return new MutableCallSite(lookup.findStatic(StringCipher3.class, new String(new byte[] { 97 }, UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.decode("", (byte) 26, 69), StringCipher3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the cause is kept.
            throw new RuntimeException(StringDecoderB.decode("", (byte) 26, 68) + name + StringDecoder1.decodeText("", (byte) 26, 66) + type.toString(), e);
        }
    }

    // Reads the first line of the resource as a Status; null if the resource is missing.
    @Nullable
    public static Status loadStatus() {
        try {
            // The resource name is itself a decrypted table entry, fetched through the linked call
            // site.
            InputStream inputStream = ResourceStreams.openResource(callSite(siteSeed, keyPart ^ keySeedB), debugFlag != 0);

            if (inputStream != null) {
                Status status2;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));

                    try {
                        // Only the first line is read. readLine yields null on an empty resource,
                        // and that null goes to Status.parse.
                        status2 = Status.parse(reader.readLine());
                    } catch (Throwable e) {
                        // Equivalent to reader != null, since the index is 0. The reader is closed
                        // before the error is rethrown.
                        if (Collections.singletonList(reader).get(nullIndexA) != null) {
                            reader.close();
                        }
                        throw e;
                    }

                    if (Collections.singletonList(reader).get(nullIndexC) != null) {
                        reader.close();
                    }
                } catch (Throwable e) {
                    if (Collections.singletonList(inputStream).get(nullIndexB) != null) {
                        inputStream.close();
                    }
                    throw e;
                }

                // On success the stream is closed after the reader, before the parsed status is
                // returned.
                if (Collections.singletonList(inputStream).get(nullIndexE) != null) {
                    inputStream.close();
                }

                return status2;
            }

            if (Collections.singletonList(inputStream).get(nullIndexD) != null) {
                inputStream.close();
            }

            return null;
        } catch (IOException e) {
            // IOExceptions from opening, reading or closing are rethrown as unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * T is inferred as RuntimeException, so any throwable escapes without a throws clause. The
     * return type lets callers write throw rethrow(t) for flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on first use by invoking handle() with a lookup, a name and decryptType(), then
     * caches either the CallSite or the LinkageError. Later calls reuse it, so a failed link fails
     * again without retrying.
     */
    private static String callSite(int stringIndex, long key) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null)
            try {
                cell = Linkage.keep(0, Linkage.site(handle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        try {
            // invokeExact requires the target type to be exactly (int, long)String. Linkage.site
            // checks this when linking.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 a static handle of lookupType(). Reflective failures are turned into the
     * matching LinkageError by Linkage.failure.
     */
    private static MethodHandle handle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null)
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(StringCipher3.class, "", lookupType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape of the bootstrap method.
     */
    private static MethodType lookupType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;

        return MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long)String, the shape of a. It is also the type site compares the call site's target
     * against.
     */
    private static MethodType decryptType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;

        return MethodType.methodType(String.class, params);
    }

    // Caches linked call sites and method handles, including linkage failures.
    private static final class Linkage {
        /**
         * Cell 0 holds the linked call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win a race. Reading back returns that
         * winner, so every thread shares one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the expected
         * MethodType. Errors pass unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * The bootstrap must take at least two parameters and start with Lookup. Its result is
         * passed through an identity handle of the class in arguments[2], which checks it against
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
         * same message and the exception as its cause. Later type checks overwrite earlier ones.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
         * The same unchecked rethrow used by rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
