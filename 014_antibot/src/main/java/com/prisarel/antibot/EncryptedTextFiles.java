/*
 * Reads text from files or streams through LineReader, either as a list of lines or joined into
 * one string, with UTF-8 as the default charset. The joined forms take their separator from a
 * two-slot string table. The static initializer sizes the table and fills its encrypted slots, and
 * a() DES-decrypts a slot on first use and caches the result. Each separator lookup links a call
 * site once through BootstrapLinkage cells that all threads share. It then invokes that site's
 * target with a table index and a long key.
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

public class EncryptedTextFiles {

    @CheckReturnValue
    public static LineReader openFileReader(File file) {
        return openFileReader(file, StandardCharsets.UTF_8);
    }

    /**
     * Collects lines until readLine returns null, so empty input gives an empty list. The
     * try-with-resources closes the LineReader on exit, including when a read throws.
     */
    public static List<String> readAllLines(InputStream in, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        try (LineReader ptr = openStreamReader(in, charset)){
            String line;
            while ((line = ptr.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static List<String> readFileLines(File file) throws IOException {
        return readFileLines(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openStreamReader(InputStream in, Charset charset) {
        return new LineReader(in, charset);
    }

    public static String readText(InputStream in) throws IOException {
        return readText(in, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        List<String> lines = readAllLines(in, charset);
        // Index 1 comes from Integer.reverse(Integer.MIN_VALUE): only the top bit is set, and
        // reversing moves it to bit 0. The long key is the XOR of two keys set in the static
        // block. Separators go only between lines, so one line is returned unchanged and no lines
        // give an empty string.
        return String.join(separatorString(joinSeparatorInt, separatorKeyA^separatorKeyB), lines);
    }

    public static List<String> readFileLines(File file, Charset charset) throws IOException {
        List<String> strings = new ArrayList<>();
        // A missing file yields an empty list instead of an exception. A file removed between
        // exists() and opening still fails, as a RuntimeException from openFileReader.
        if(file.exists()){
            try (LineReader br = openFileReader(file, charset)){
                String s;
                while ((s = br.readLine()) != null)
                    strings.add(s);
            }
        }
        return strings;
    }

    @CheckReturnValue
    public static LineReader openStreamReader(InputStream in) {
        return openStreamReader(in, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file, Charset charset) throws IOException {
        List<String> lines = readFileLines(file, charset);
        // Uses table index 0, since Integer.reverse(0) is 0, so this separator may differ from the
        // one readText uses at index 1.
        return String.join(joinKeyString(joinKeyInt, joinKeyLong), lines);
    }

    public static String readFileText(File file) throws IOException {
        return readFileText(file, StandardCharsets.UTF_8);
    }

    public static List<String> readAllLines(InputStream in) throws IOException {
        return readAllLines(in, StandardCharsets.UTF_8);
    }

    /**
     * Table index and long key for each of the two joins, set once in the static block.
     */
    private static int joinKeyInt, joinSeparatorInt;
    private static long joinKeyLong, separatorKeyA, separatorKeyB;

    /**
     * Parallel arrays indexed by the same n. encryptedStrings holds Base64 ciphertext and
     * decryptedStrings caches the plaintext, where a null slot means not yet decrypted.
     */
    private static String[] decryptedStrings, encryptedStrings;
    private static int decryptedCount, encryptedCount;

    private static long cipherKey;

    static {
        int keyInt1 = 0;
        keyInt1 = Integer.reverse(keyInt1);
        joinKeyInt = keyInt1;
        joinSeparatorInt = Integer.reverse(Integer.MIN_VALUE);
        long keyLong1 = -4924670601486202615L;
        keyLong1 = Long.reverse(keyLong1);
        joinKeyLong = keyLong1;
        long keyLong2 = -8095204739155031799L;
        keyLong2 = Long.reverse(keyLong2);
        separatorKeyA = keyLong2;
        long keyLong3 = 3746994889972252672L;
        keyLong3 = Long.reverse(keyLong3);
        separatorKeyB = keyLong3;
        // Reversing 2^30 moves bit 30 to bit 1, giving 2.
        decryptedCount = Integer.reverse(1073741824);
        // A rotate right by 24. Int shift counts are taken mod 32, so >>>56 acts as >>>24 and
        // <<-56 as <<8. 2^25>>>24 is 2, and 2^25<<8 overflows to 0, so the count is 2, matching
        // slots 0 and 1.
        encryptedCount = 33554432 >>> 56 | 33554432 << ~56 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initCipherStrings();
    }

    private static void initCipherStrings() {

        try {
            cipherKey = -8029679230387218959L;
            long realKey = cipherKey;
            // Applies the same XOR constant that a() applies to its key.
            long okKey = realKey ^ 0x78dea204866cc88bL;
            Cipher cipher1 = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory1 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] arrayOctet1 = new byte[8];
            long shifted1 = okKey >>> 56;
            arrayOctet1[0] = (byte) shifted1;

            // Builds the 8 key bytes most significant first. Shifting left by i*8 brings byte i to
            // the top, and >>>56 moves it down to the low byte.
            for(int i = 1; i < 8; ++i) {
                long shifted2 = okKey << i * 8 >>> 56;
                arrayOctet1[i] = (byte) shifted2;
            }

            DESKeySpec spec1 = new DESKeySpec(arrayOctet1);
            // Decrypts with an all-zero 8-byte IV.
            cipher1.init(Cipher.DECRYPT_MODE, factory1.generateSecret(spec1), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs once, so only case 0 executes and fills slots 0 and 1.
            int count = 1;

            for(int l = 0; l < count; ++l) {
                switch(l) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorE.decrypt("", (byte) 75, 65);
                        encryptedStrings[1] = StringDecoderH.decode("", (byte) 75, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.decode("", (byte) 75, 67);
                        encryptedStrings[1] = StringDecryptorG.decrypt("", (byte) 75, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorTextDecoder.decode("", (byte) 75, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC5.decode("", (byte) 75, 70);
                }
            }
        } catch (Throwable periodicGarbageCollectionJob) {
            // Rethrows the original throwable without wrapping. Leaving a static initializer,
            // anything that is not an Error becomes an ExceptionInInitializerError.
            throw sneakyThrow(periodicGarbageCollectionJob);
        }
    }

    // Bootstrap for the string call sites: binds them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String parameter1, MethodType parameter2) {
        try {
            Class<?> theClass = EncryptedTextFiles.class;
            String s = new String(new byte[] { 97 }, StandardCharsets.UTF_8);
            String descriptor = ByteStringDecoder.decode("", (byte) 46, 65);
            // asType adapts the found handle to the requested site type, so the invokeExact calls
            // with (int, long) returning String match it exactly.
            return new MutableCallSite(lookup.findStatic(theClass, s, MethodType.fromMethodDescriptorString(descriptor, EncryptedTextFiles.class.getClassLoader())).asType(parameter2));
        } catch (Exception parameters) {
            // The message includes the requested name and type, and the lookup failure is kept as
            // the cause.
            throw new RuntimeException(StringDecoderF3.decode("", (byte) 46, 69) + parameter1 + StringDecryptorF.decrypt("", (byte) 46, 66) + parameter2.toString(), parameters);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at index n.
    private static String a(int n, long parameter3) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The key passes through two XORs: first with 44, then with the same constant
        // initCipherStrings uses.
        long key = parameter3 ^ (long) 44;
        long key2 = key ^ 0x78dea204866cc88bL;

        // Decryption happens only while the slot is null. Later calls for the same index return
        // the cached string.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception variable4) {
                throw new RuntimeException(StringDecoderK.decode("", (byte) 50, 66));
            }
            byte[] array = new byte[8];
            long shifted = key2 >>> 56;
            array[0] = (byte) shifted;
            for (int i = 1; i < 8; i++) {
                long shifted2 = key2 << i * 8 >>> 56;
                array[i] = (byte) shifted2;
            }
            DESKeySpec spec = new DESKeySpec(array);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes as in
            // initCipherStrings.
            cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it, and reads the plaintext bytes as UTF-8.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        String finalString = decryptedStrings[n];
        return finalString;
    }

    @CheckReturnValue
    public static LineReader openFileReader(File file, Charset charset) {
        try {
            return openStreamReader(new FileInputStream(file), charset);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked throwable escapes without being
     * declared. The method never returns; callers write "throw sneakyThrow(x)" so the compiler
     * sees a throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable parameter1) throws T {
        throw (T) parameter1;
    }

    /**
     * Links cell 0 on first use and reuses it on later calls.
     */
    private static String separatorString(int param, long parameter2) {
        com.prisarel.antibot.EncryptedTextFiles.BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType sneakyThrow = stringSiteType();
                // keep stores the entry only if the cell is empty. A LinkageError is cached as
                // well, so later calls rethrow it through get() instead of linking again.
                linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(handle, lookup, "", sneakyThrow), null);
            } catch (LinkageError sneakyThrow) {
                linked = BootstrapLinkage.keep(0, null, sneakyThrow);
            }
        }

        try {
            // invokeExact needs the exact static types (int, long) returning String, hence the
            // primitive arguments and the String cast. site() has already checked that the target
            // has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(param, parameter2);
        } catch (Throwable thrown) {
            // Rethrows anything the target throws unchanged, including checked crypto exceptions
            // from a().
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the resolved bootstrap handle, which both string sites share.
     */
    private static MethodHandle bootstrapHandle() {
        com.prisarel.antibot.EncryptedTextFiles.BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<?> owner = EncryptedTextFiles.class;
                MethodType type = bootstrapType();
                linked = BootstrapLinkage.keep(1, lookup.findStatic(owner, "", type), null);
            } catch (ReflectiveOperationException throwable) {
                // Reflective failures are turned into LinkageErrors so that they fit the cached
                // error field.
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(throwable));
            } catch (LinkageError throwable) {
                linked = BootstrapLinkage.keep(1, null, throwable);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as separatorString, but cached in cell 2.
     */
    private static String joinKeyString(int param, long parameter2) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType sneakyThrow = stringSiteType();
                linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(handle, lookup, "", sneakyThrow), null);
            } catch (LinkageError sneakyThrow) {
                linked = BootstrapLinkage.keep(2, null, sneakyThrow);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(param, parameter2);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * A once-only cache in which each cell holds either a linked value or the LinkageError raised
     * while linking it.
     */
    private static final class BootstrapLinkage {

        /**
         * Cell 0 holds the separator site, cell 1 the bootstrap handle and cell 2 the join-key
         * site.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(3);
        }

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            // The first stored entry wins. Returning the cell's current content makes racing
            // threads all use that same entry.
            cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] is the expected site type. The result must be a CallSite whose target type
         * equals it.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object made = target.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a target with at least two parameters, the first being Lookup. Passing the
         * result through identity on the class in args[2] casts it to that type.
         */
        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The checks run in sequence, so the last match wins, and IncompatibleClassChangeError is
         * the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

            // A cause that is already a LinkageError replaces the mapped error. Otherwise the
            // cause, or the exception itself when it has none, is attached.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        /**
         * Like sneakyThrow, it throws and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
