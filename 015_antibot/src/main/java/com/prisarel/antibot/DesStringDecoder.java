/*
 * Reads text from files or input streams line by line through LineReader, returning the lines as a
 * list or joined into one string. The joining separators are not literals: fileSeparator and
 * streamSeparator each lazily link a call site via Linkage, cache it, and invoke it with an (int
 * index, long key) pair. Method a, whose signature matches that call-site type, DES-decrypts the
 * Base64 entry at that index of encodedStrings and caches the plaintext in decodedStrings. The
 * static initializer sizes both arrays and fills encodedStrings before any separator can be
 * requested, and all state is static and shared by every caller.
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
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static, so the class works as a utility whose decryption cache and linkage cells
 * live for the whole class lifetime.
 */
public class DesStringDecoder {

    private static long fileSeparatorKeyMask;
    private static String[] encodedStrings;
    private static long streamSeparatorKey;
    private static String[] decodedStrings;
    private static int streamSeparatorIndex;
    private static int encodedCount;
    private static long keySeed;
    private static int decodedCount;
    /**
     * Integer.reverse(0) is 0, so file text is joined with the string at slot 0.
     */
    private static int fileSeparatorIndex = Integer.reverse(0);
    private static long fileSeparatorKeyPart = Long.reverse(6997418715874865326L);

    static {
        // The mask is XORed with fileSeparatorKeyPart in readFileText, and only that combined
        // value serves as the key.
        fileSeparatorKeyMask = Long.reverse(7926335344172072960L);
        // Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1, so stream text
        // uses slot 1.
        streamSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        streamSeparatorKey = Long.reverse(1088696004764774574L);
        // Integer.reverse(1073741824) maps bit 30 to bit 1, giving 2 cached slots.
        decodedCount = Integer.reverse(1073741824);
        // 131072 >>> 16 is 2, and 131072 << -16 shifts by 16 (int shifts use the low five bits),
        // pushing bit 17 out of range to 0, so encodedCount is also 2.
        encodedCount = 131072 >>> 16 | 131072 << -16;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays exist, because loadEncodedStrings writes into encodedStrings.
        loadEncodedStrings();
    }

    // Bootstrap that links call sites to the decryption method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class whose name and descriptor are built at run time,
            // adapts it with asType to the call-site type requested, and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(DesStringDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorSource.descriptor("",
                    (byte) 98, 67), DesStringDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // carries the requested name and type.
            throw new RuntimeException(LinkFailurePrefixSource.prefix("",
                    (byte) 98, 69) + name + LinkFailureInfixSource.infix("", (byte) 98, 69)
                    + type.toString(), e);
        }
    }

    public static String readFileText(File file) throws IOException {
        return readFileText(file, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file, Charset cs) throws IOException {
        List<String> lines = readLines(file, cs);
        // An empty or missing file gives an empty list, so the result is ""; a single line comes
        // back with no separator.
        return String.join(fileSeparator(fileSeparatorIndex, fileSeparatorKeyPart ^ fileSeparatorKeyMask), lines);
    }

    public static List<String> readLines(InputStream stream) throws IOException {
        return readLines(stream, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(InputStream stream, Charset cs) throws IOException {
        List<String> lines = new ArrayList<>();
        // Try-with-resources closes the reader even when readLine throws midway, after the lines
        // gathered so far are dropped.
        try (LineReader lineReader = openLineReader(stream, cs)) {
            String line;
            while ((line = lineReader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * The caller owns the returned reader and must close it, as the readLines methods do with
     * try-with-resources.
     */
    @CheckReturnValue
    public static LineReader openLineReader(InputStream stream) {
        return openLineReader(stream, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openLineReader(InputStream stream, Charset cs) {
        return new LineReader(stream, cs);
    }

    public static List<String> readLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(File file, Charset cs) throws IOException {
        List<String> lines = new ArrayList<>();
        // A missing file yields an empty list rather than an exception.
        if (file.exists()) {
            try (LineReader lineReader = openLineReader(file, cs)) {
                String line;
                while ((line = lineReader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    @CheckReturnValue
    public static LineReader openLineReader(File file) {
        return openLineReader(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openLineReader(File file, Charset cs) {
        try {
            // FileNotFoundException is wrapped unchecked because this overload declares no
            // IOException, so a file removed after the exists check surfaces as a
            // RuntimeException.
            return openLineReader(new FileInputStream(file), cs);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readText(InputStream stream) throws IOException {
        return readText(stream, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream stream, Charset cs) throws IOException {
        List<String> lines = readLines(stream, cs);
        // Unlike readFileText, the stored key is passed as is, with no mask.
        return String.join(streamSeparator(streamSeparatorIndex, streamSeparatorKey), lines);
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants here, so the value passed in is never the
        // DES key itself.
        long mixedKey = key ^ 0x76L ^ 0x1ca6899e95a79bcbL;
        // Each slot is decrypted at most once while it stays cached, and later calls return the
        // stored plaintext.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherTextSource.setupFailureMessage("",
                        (byte) 35, 68));
            }
            byte[] arr = new byte[8];
            // Key bytes are taken big-endian: for mixedKey 0x0102030405060708, arr becomes
            // {1,2,3,4,5,6,7,8}, as shifting left 8*i bits then right 56 isolates byte i from the
            // top.
            arr[0] = (byte) (int) (mixedKey >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                arr[i1] = (byte) (int) (mixedKey << i1 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
            cipher.init(2, skf.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, decoded to bytes before decryption, with the
            // plaintext read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void loadEncodedStrings() {
        try {
            // keySeed is kept in a static field as well as used for the local key.
            keySeed = 8434158060855613574L;
            long key = keySeed ^ 0x1ca6899e95a79bcbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] arr = new byte[8];
            arr[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                arr[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));
            // With batchCount 1 the loop runs once, so the case 0 branch fills both slots.
            int batchCount = 1;
            for (int batch = 0; batch < batchCount; batch++) {
                switch (batch) {
                    case 0:
                        encodedStrings[0] = FileSeparatorSource.encodedEntry("",
                                (byte) 9, 69);
                        encodedStrings[1] = StreamSeparatorSource.encodedEntry("",
                                (byte) 9, 66);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateFileSeparatorSource.encodedEntry("",
                                (byte) 9, 66);
                        encodedStrings[1] = AlternateStreamSeparatorSource.encodedEntry("",
                                (byte) 9, 66);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackEntrySource.encodedEntry("",
                                (byte) 9, 66);
                        break;
                    case 4:
                        encodedStrings[0] = CipherTextSource.fallbackEntry("",
                                (byte) 9, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer and so fails class
            // initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, letting a checked Throwable escape
     * undeclared, and the return type lets callers write throw so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String streamSeparator(int index, long key) {
        // Cell 0 holds this method's call site, linked on first use and reused after.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking error is cached too, so every later call rethrows the same error from
                // get() without retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the result is
            // cast to String right at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by both separator methods.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DesStringDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become LinkageErrors so one cached error type covers every
                // failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the bootstrap shape (Lookup, String, MethodType) returning Object, which c
        // declares.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // Matches a's signature; site checks the linked target against this exact type.
        return MethodType.methodType(String.class, parameters);
    }

    private static String fileSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each lazily linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * Three cells: 0 for the stream separator site, 1 for the bootstrap handle, 2 for the file
         * separator site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first result, so when threads race, all of them read
            // back the same winner.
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
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap returns Object, so both the CallSite type and its target type are
                // checked before use.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is read as a Class, and the identity handle converts the bootstrap
                // result to that type through invoke.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned directly rather than wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
