/*
 * Two public entry points, loadFile and loadStream, hand a target file and an input stream to
 * verifySignature and turn any Throwable into a logged message and a boolean fallback. The log
 * text comes from stringSite4 to stringSite7. Each of these links a call site through the
 * bootstrap method c on its first call and caches it in a CallSiteLinkage cell. decryptString
 * decrypts Base64 entries of encryptedStrings with a key derived from a long and caches the
 * plaintext in decryptedStrings. All shared state is static.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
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

public class PgpSignatureVerifier {

    /**
     * These fields supply the key and seed arguments that the logging paths pass to the string
     * sites, plus the array lengths and fallback results of the two load methods.
     */
    private static int fileSuffixKey;
    private static int streamErrorArgCount;
    private static int fileErrorResult;
    /**
     * encryptedStrings holds Base64 ciphertext and decryptedStrings caches the plaintext at the
     * same index. Both must be allocated before decryptString runs, or its array access fails.
     */
    private static String[] encryptedStrings;
    private static long streamPrefixSeed;
    private static int errorArgCount;
    private static long streamSuffixSeed;
    private static int streamPrefixKey;
    private static long filePrefixSeed;
    private static int filePrefixKey;
    private static String[] decryptedStrings;
    private static int fileSuffixMask;
    private static int streamErrorResult;
    private static long fileSuffixSeed;
    private static int streamSuffixKey;
    /**
     * Shifting zero by any distance gives zero, so loadFile passes an empty OpenOption array and
     * Files.newInputStream opens the file for reading with default options.
     */
    private static int openOptionCount = 0 >>> 205 | 0 << -205;
    private static long streamPrefixMask;

    public static boolean loadFile(final File targetFile, final File inputFile) {
        try {
            // Failures to open inputFile, such as a missing file, land in the same catch as
            // anything verifySignature throws.
            return verifySignature(targetFile, Files.newInputStream(inputFile.toPath(), new OpenOption[openOptionCount]));
        } catch (Throwable t) {
            // Errors as well as exceptions are logged, with a decrypted prefix, the target's
            // absolute path and a decrypted suffix. The suffix key is masked with fileSuffixMask
            // first.
            ErrorReporter.log(stringSite4(filePrefixKey, filePrefixSeed) + targetFile.getAbsolutePath()
                    + stringSite5(PgpSignatureVerifier.fileSuffixKey & fileSuffixMask, fileSuffixSeed), t,
                    new Object[errorArgCount]);
            // The fallback is true exactly when fileErrorResult is non-zero.
            return fileErrorResult != 0;
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(final int index, final long keyBase) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two constants fold into one fixed mask, so a given keyBase always yields the same
        // key. The key is derived even when the cached value is returned.
        long key = keyBase ^ 0x52L ^ 0x30c679893b63e101L;
        // A null slot means not yet decrypted. Once filled, later calls skip the cipher entirely.
        if (decryptedStrings[index] == null) {
            Cipher dc;
            SecretKeyFactory skf;
            try {
                // The cipher and factory names are built from byte arrays at run time. The factory
                // is fed a DESKeySpec below, so the cipher must accept that key type.
                dc = Cipher.getInstance(new String(new byte[]{68, (byte) (47 + 22), (byte) (81 + 2),
                        (byte) (13 + 34), (byte) (24 + 43), (byte) (41 + 25), (byte) (59 + 8), (byte) (15 + 32),
                        (byte) (25 + 55), (byte) (58 + 17), (byte) (30 + 37), (byte) (32 + 51), 53, (byte) (61 + 19),
                        (byte) (10 + 87), (byte) (83 + 17), (byte) (29 + 71), (byte) (12 + 93), (byte) (62 + 48),
                        (byte) (82 + 21)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (37 + 46)},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain either engine becomes an unchecked RuntimeException, whose
                // message comes from ArrayStringHelper.decode.
                throw new RuntimeException(ArrayStringHelper.decode("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u07fd\u0807\u081e\u0800\u0820\u07fd\u0816\u0811\u07fd\u0826\u0805",
                        (byte) 47, 68));
            }
            // Key bytes are the big-endian bytes of the derived long.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // The left shift by i*8 drops the higher bytes and >>> 56 keeps the next one. For
                // key 0x0102030405060708 and i = 1, the left shift gives 0x0203040506070800 and
                // the right shift gives 0x02.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. Each call builds its own eight-byte IV array.
            dc.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded to ciphertext before doFinal, and the plaintext bytes
            // are read as UTF-8. A wrong key or padding surfaces as the declared checked
            // exceptions.
            decryptedStrings[index] = new String(dc.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static boolean loadStream(final File targetFile, InputStream inputStream) {
        try {
            // The caller supplies the stream here, so there is no open step that can fail.
            return verifySignature(targetFile, inputStream);
        } catch (Throwable t) {
            // Only the prefix seed is XORed with a mask. The suffix arguments pass unchanged, and
            // the path sits between the two pieces as in loadFile.
            ErrorReporter.log(stringSite6(streamPrefixKey, streamPrefixSeed ^ streamPrefixMask)
                    + targetFile.getAbsolutePath() + stringSite7(streamSuffixKey, streamSuffixSeed), t,
                    new Object[streamErrorArgCount]);
            // The fallback is true exactly when streamErrorResult is non-zero.
            return streamErrorResult != 0;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String stringSite0(final int arg0, long arg1) {
        // This site owns cell 0. bootstrapHandle uses cell 1 and stringSite1 to stringSite7 use
        // cells 2 to 8, so each site keeps one linkage for all threads.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a short name and the (int,
                // long)String type. A LinkageError is cached, so later calls rethrow it instead of
                // relinking.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site
            // checked at link time. get() rethrows a cached linkage error before any call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Resolves the bootstrap method "c" once and caches it.
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic needs a static method c on this class with exactly bootstrapType.
                // Renaming c or changing its signature makes every site fail.
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PgpSignatureVerifier.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become LinkageErrors so they can be cached and rethrown
                // through get().
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the bootstrap shape of lookup, name and type, returning Object so that site can
        // check that the result is a CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every site calls its target with this type, one int key and one long seed.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(final int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(final int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(final int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(final int arg0, long arg1) {
        // loadFile's prefix comes from cell 5. The current target of the cached call site is
        // fetched on every call.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(final int arg0, long arg1) {
        // loadFile's suffix comes from cell 6.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(final int arg0, long arg1) {
        // loadStream's prefix comes from cell 7.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite7(final int arg0, long arg1) {
        // loadStream's suffix comes from cell 8.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches each linked value or linkage failure in its own cell.
    private static final class CallSiteLinkage {

        /**
         * There is one cell per string site plus one for the bootstrap handle. A new site needs a
         * new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        /**
         * Each entry holds either a linked value or the error that linking raised.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell. A thread that loses the
            // race drops its own entry and returns the winner's, so every caller sees one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every use, so a site that failed once never
            // retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type in that order, which is why arguments[2]
                // is the expected target type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking the target type once here lets each later call use invokeExact
                // directly.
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        // Maps a reflective failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is, keeping its original type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it for access,
            // missing-method and missing-field failures, and since those exception types do not
            // overlap, at most one applies.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the throwable leaves unchanged while
            // callers can write throw pass(...) to satisfy the compiler.
            throw (T) thrown;
        }
    }
}
