/*
 * Reads text from streams and files, either as a list of lines or as one string joined with a
 * separator. Each convenience overload defaults to UTF-8 and delegates to a StringTables overload.
 * The separator strings come from lc and lcFile, which link a MutableCallSite once through the
 * bootstrap method, with CallSiteLinkage holding the linked site or its failure. decryptString
 * turns Base64 table entries into text with DES and caches each result. The static initializer
 * must size both tables before initCipher fills the encoded one.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedTextReader {
    private static long xorMask;
    private static int encryptedCount;
    private static long desKey;
    private static long delimiterSeed;
    private static int delimiterIndex;
    private static int lineSeparatorIndex;
    private static String[] decryptedCache;
    private static long keyOffset;
    private static String[] encryptedStrings;

    static {
        // Shifting zero either way leaves zero, and & ~0 keeps every bit, so the line separator
        // index is 0.
        StringTables.lineSeparatorIndex = (0 >>> 159 | 0 << -159) & ~0;
        // keyOffset and xorMask are read only as keyOffset ^ xorMask in readFileTextWithCharset,
        // so only their XOR matters there.
        StringTables.keyOffset = Long.reverse(-5134688598763657217L);
        StringTables.xorMask = Long.reverse(2161727821137838080L);
        // Reversing the bits of Integer.MIN_VALUE moves its single set bit to bit 0, giving a
        // delimiter index of 1.
        StringTables.delimiterIndex = Integer.reverse(Integer.MIN_VALUE);
        StringTables.delimiterSeed = Long.reverse(-6431725291446360065L);
        // Shift distances use only their low five bits: 203 & 31 is 11, so 4096 >>> 11 is 2; -203
        // & 31 is 21, and 4096 << 21 overflows to 0, so the cache size is 2.
        StringTables.cacheSize = (4096 >>> 203 | 4096 << ~203 + 1) & ~0;
        // Reversing 2^30 gives 2^1, so the encoded table has two slots, matching indices 0 and 1
        // filled in initCipher.
        StringTables.encryptedCount = Integer.reverse(1073741824);
        StringTables.decodedCache = new String[StringTables.cacheSize];
        StringTables.encodedTable = new String[StringTables.encryptedCount];
        // Runs last because it writes into encodedTable, which must already exist.
        StringTables.initCipher();
    }

    public static String readText(InputStream inputStream) throws IOException {
        return StringTables.readText(inputStream, StandardCharsets.UTF_8);
    }

    private static void initCipher() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        StringTables.desKey = -7443241811591907L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        long keyValue = StringTables.desKey ^ 0xBF676F20AEF96114L;
        // The key long is split big-endian: byte 0 is the top byte, and for byte i the left shift
        // by i*8 moves that byte to the top before >>> 56 brings it down, so 0x0102030405060708
        // becomes 01 02 03 04 05 06 07 08.
        keyBytes[0] = (byte)(keyValue >>> 56);

        for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(keyValue << i * 8 >>> 56);
        }

        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
        // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the DES block size.
        cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
        // With one iteration only case 0 runs, filling both encoded table slots.
        int iterations = 1;

        for (int iteration = 0; iteration < iterations; ++iteration) {
            switch (iteration) {
                case 0:
                    StringTables.encodedTable[0] = Decoder1.decode("", (byte)1, 66);
                    StringTables.encodedTable[1] = StringDecoder10.decode("", (byte)1, 68);
                    break;
                case 1:
                    StringTables.encodedTable[0] = ErrorStrings.decode("", (byte)1, 70);
                    StringTables.encodedTable[1] = Decoder15.decode("", (byte)1, 68);
                    break;
                case 2:
                    StringTables.encodedTable[0] = Decoder3.decode("", (byte)1, 69);
                    break;
                case 4:
                    StringTables.encodedTable[0] = DecoderZeta.decode("", (byte)1, 66);
            }
        }

    }

    public static String readTextWithCharset(InputStream inputStream, Charset charset) throws IOException {
        List<String> lines = StringTables.readLines(inputStream, charset);
        // The separator is produced through the lc call site, using the delimiter index and seed
        // set in the static initializer.
        return String.join(lc(StringTables.delimiterIndex, StringTables.delimiterSeed), lines);
    }

    // Decrypts the table entry at the given index on first use and caches the result.
    private static String decryptString(int index, long charsetMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's mask XORed with 120 and a fixed constant, so each
        // call site passes a mask matching its table entry.
        long xorValue = charsetMask ^ 120L ^ 0xBF676F20AEF96114L;
        // A null slot means the entry has not been decrypted yet; once filled, later calls return
        // the cached String without touching the cipher.
        if (StringTables.decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or key factory is rethrown unchecked, so
                // callers only see the declared crypto exceptions from key setup and decryption.
                throw new RuntimeException(Decoder5.decode("", (byte)120, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(xorValue >>> 56));

            for(int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)((int)(xorValue << j * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // The stored entry is Base64-decoded, DES-decrypted, and the resulting bytes are read
            // as UTF-8.
            StringTables.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(StringTables.encodedTable[index])), StandardCharsets.UTF_8);
        }

        return StringTables.decodedCache[index];
    }

    public static List<String> readLines(File file) throws IOException {
        return StringTables.readLines(file, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file) throws IOException {
        return StringTables.readFileText(file, StandardCharsets.UTF_8);
    }

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape from bt; it finds a static method with
     * a one-character name, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(StringTables.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStrings.decode("", (byte)31, 68), StringTables.class.getClassLoader())).asType(methodType));
            return callSite;
        } catch (Exception exception) {
            // The error message includes the requested method name and type, and the original
            // exception is kept as its cause.
            throw new RuntimeException(StringDecoderB.decode("", (byte)31, 68) + methodName + ErrorStrings.decrypt("", (byte)31, 67) + methodType.toString(), exception);
        }
    }

    public static String readFileTextWithCharset(File file, Charset charset) throws IOException {
        List<String> lines = StringTables.readLines(file, charset);
        // Uses its own call site through lcFile, passing keyOffset ^ xorMask as the mask and
        // lineSeparatorIndex (0) as the mode.
        return String.join(lcFile(StringTables.lineSeparatorIndex, StringTables.keyOffset ^ StringTables.xorMask), lines);
    }

    public static List<String> readAllLines(InputStream inputStream, Charset charset) throws IOException {
        // Lines are collected in read order; an empty stream yields an empty list.
        List<String> lines = new ArrayList();

        StreamLineReader reader = StringTables.openLineReader(inputStream, charset);
        Throwable primaryError = null;

        try {
            String line;
            try {
                // readLine returning null marks the end of the stream.
                while((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Throwable thrown) {
                primaryError = thrown;
                throw thrown;
            }
        } finally {
            if (reader != null) {
                // When reading already failed, a close failure is attached as suppressed so the
                // original error is the one that propagates.
                if (primaryError != null) {
                    try {
                        reader.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    reader.close();
                }
            }

        }

        return lines;
    }

    /**
     * Wraps FileNotFoundException in a RuntimeException; the caller gets an open reader and is
     * responsible for closing it.
     */
    @CheckReturnValue
    public static StreamLineReader openLineReader(File file, Charset charset) {
        try {
            return StringTables.openLineReader(new FileInputStream(file), charset);
        } catch (FileNotFoundException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Links the call site in cell 0 on first use; a LinkageError is stored too, so later calls
     * rethrow the same error instead of retrying. invokeExact needs the target to be exactly (int,
     * long)String, which siteType and asType in the bootstrap ensure.
     */
    private static String lc(int mode, long charsetMask) {
        CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(lcf(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(mode, charsetMask);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the bootstrap MethodHandle, looked up with the bt signature; reflective
     * failures become the matching LinkageError through failure.
     */
    private static MethodHandle lcf() {
        CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringTables.class, "", bt()), null);
            } catch (ReflectiveOperationException exception) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)cached.get();
    }

    private static MethodType bt() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType siteType() {
        Class[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as lc but uses cell 2, so it links and keeps a separate call site from lc.
     */
    private static String lcFile(int mode, long charsetMask) {
        CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(lcf(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(mode, charsetMask);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One-shot holder for a linked value or its linkage failure, stored in one of three atomic
     * cells indexed 0 to 2.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds on an empty cell, so the first writer wins and every racing
         * caller returns the same stored holder.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are passed as lookup, name and type; the result must be a CallSite whose target
         * type equals args[2], otherwise ClassCastException or WrongMethodTypeException is thrown
         * and then wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors pass through unchanged, while any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters and Lookup first; its result is
         * passed through an identity handle on args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class)args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to its LinkageError counterpart: an inner LinkageError cause
         * is returned as is, otherwise the type is chosen by the checks below, starting from
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                ((LinkageError)error).initCause(cause.getCause() == null ? cause : cause.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * The cast to T is erased at runtime, so any Throwable is rethrown as is; the
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
