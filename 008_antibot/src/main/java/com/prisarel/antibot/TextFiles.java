/*
 * Reads text from files or input streams through LineReader, either returning each line in a list
 * or joining the lines into one string. The separator for a joined result is not a literal:
 * readText and readFileWithCharset get it from a String-returning method handle that is linked on
 * first use and cached in a shared three-slot array. The static initializer must run first,
 * because it sizes the tables and fills the encoded entries that decodeString later decrypts with
 * DES and caches. A read of a file that does not exist gives an empty list rather than an
 * exception.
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

public class TextFiles {
    /**
     * keyIndex is the mode that readFileWithCharset passes to fileJoinDelimiter, and the XOR of
     * keySeed and stringSeedA is its variant.
     */
    private static int keyIndex;
    private static long keySeed;
    private static long stringSeedA;
    /**
     * joinMode and joinSeed are the two arguments that readText passes to joinDelimiter.
     */
    private static int joinMode;
    private static long joinSeed;
    private static int tableSize;
    /**
     * Set inside initEncoded and XORed with a fixed mask there to form the eight DES key bytes.
     */
    private static long desKey;
    /**
     * Holds one decrypted string per index; a null slot means that entry has not been decoded yet.
     */
    private static String[] decodedCache;
    private static String[] encodedStrings;

    static {
        // Shifting zero in either direction leaves zero, and & ~0 keeps every bit, so keyIndex is
        // 0.
        StringTables.keyIndex = (0 >>> 159 | 0 << -159) & ~0;
        StringTables.keySeed = Long.reverse(-5134688598763657217L);
        StringTables.stringSeedA = Long.reverse(2161727821137838080L);
        // Reversing the bits of Integer.MIN_VALUE moves bit 31 to bit 0, so joinMode is 1.
        StringTables.joinMode = Integer.reverse(Integer.MIN_VALUE);
        StringTables.joinSeed = Long.reverse(-6431725291446360065L);
        // The shift distances are masked to five bits: 203 & 31 is 11, so 4096 >>> 11 is 2, and
        // -203 & 31 is 21, so 4096 << 21 overflows to 0, which makes the size 2.
        StringTables.cacheSize = (4096 >>> 203 | 4096 << ~203 + 1) & ~0;
        // 1073741824 is 2^30, and reversing it moves that bit to position 1, so the table size is
        // 2.
        StringTables.tableSize = Integer.reverse(1073741824);
        // Both arrays have two slots, which matches indexes 0 and 1, the only slots written by
        // initEncoded and accepted by decodeString.
        StringTables.decodedCache = new String[StringTables.cacheSize];
        StringTables.encodedStrings = new String[StringTables.tableSize];
        StringTables.initEncoded();
    }

    @CheckReturnValue
    public static LineReader openReader(InputStream in) {
        return StringTables.openLineReader(in, StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty list when the file is absent, and try-with-resources closes the reader even
     * if readLine throws.
     */
    public static List<String> readLines(File path, Charset charset) throws IOException {
        List<String> out = new ArrayList<>();
        if (path.exists()) {
            try (LineReader reader = StringTables.openFileLineReaderWithCharset(path, charset)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    /**
     * The lines are joined with the separator from joinDelimiter(1, joinSeed); for example, ["a",
     * "b"] gives "a" + separator + "b", and no lines give "".
     */
    public static String readText(InputStream in, Charset charset) throws IOException {
        List<String> lines = StringTables.readLines(in, charset);
        String delimiter = joinDelimiter(StringTables.joinMode, StringTables.joinSeed);
        return String.join(delimiter, lines);
    }

    // Sets up the DES cipher and fills the encoded string table; only the first set of entries is loaded.
    private static void initEncoded() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        StringTables.desKey = -7443241811591907L;
        // The same key bytes come out of decodeString whenever the variant it receives XORed with
        // 120 equals desKey.
        long hi = StringTables.desKey ^ 0xbf676f20aef96114L;

        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

        byte[] k0 = new byte[8];

        // Writes hi out most significant byte first: shift steps through 56, 48 and so on down to
        // 0, so k0[0] is the top byte and k0[7] is the bottom byte.
        for (int i = 0, shift = 56; i < 8; ++i, shift -= 8) {
            k0[i] = (byte) (hi >>> shift);
        }

        DESKeySpec spec = new DESKeySpec(k0);
        SecretKey key = f.generateSecret(spec);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        // With count set to 1, the loop body runs once and takes case 0, which writes both slots
        // of the two-element table.
        int count = 1;
        for (int index = 0; index < count; index++) {
            switch (index) {
                case 0:
                    StringTables.encodedStrings[0] =
                        PrimaryStringDecoder.decodeEntry("", (byte) 102, 68);
                    StringTables.encodedStrings[1] =
                        SecondaryStringDecoder.decodeEntry("", (byte) 102, 66);
                    break;
                case 1:
                    StringTables.encodedStrings[0] =
                        FallbackStringDecoder.decodeEntry("", (byte) 102, 65);
                    StringTables.encodedStrings[1] =
                        BackupStringDecoder.decodeEntry("", (byte) 102, 67);
                    break;
                case 2:
                    StringTables.encodedStrings[0] =
                        SpareStringDecoder.decodeEntry("", (byte) 102, 70);
                    break;
                case 4:
                    StringTables.encodedStrings[0] =
                        ReserveStringDecoder.decodeEntry("", (byte) 102, 65);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts the table entry at idx once and caches the result.
    private static String decodeString(int idx, long variant) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The variant is XORed with 120 and then with the same mask used in initEncoded, so a
        // caller passing desKey ^ 120 rebuilds that key.
        long hi = variant ^ 120L ^ 0xbf676f20aef96114L;

        // Decryption runs at most once per index, and idx must be 0 or 1 because the cache has
        // only two slots.
        if (StringTables.decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory f;

            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is rethrown unchecked, with a
                // message supplied by SecondaryStringDecoder.
                throw new RuntimeException(SecondaryStringDecoder.decodeMessage("", (byte) 29, 70));
            }

            byte[] k0 = new byte[8];

            for (int i = 0, shift = 56; i < 8; ++i, shift -= 8) {
                k0[i] = (byte) (hi >>> shift);
            }

            DESKeySpec spec = new DESKeySpec(k0);
            SecretKey key = f.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] dec = Base64.getDecoder().decode(StringTables.encodedStrings[idx]);

            // If doFinal throws, the cache slot stays null, so the next call for the same index
            // tries again.
            StringTables.decodedCache[idx] = new String(cipher.doFinal(dec), StandardCharsets.UTF_8);
        }

        return StringTables.decodedCache[idx];
    }

    @CheckReturnValue
    public static LineReader wrapReader(InputStream in, Charset charset) {
        return new LineReader(in, charset);
    }

    public static List<String> readLinesUtf8(File path) throws IOException {
        return StringTables.readLines(path, StandardCharsets.UTF_8);
    }

    public static String readFileText(File path) throws IOException {
        return StringTables.readFileText(path, StandardCharsets.UTF_8);
    }

    /**
     * Finds a static method whose name is built from a byte array and whose descriptor comes from
     * PrimaryStringDecoder, then wraps it in a MutableCallSite adapted to the requested type by
     * asType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle impl = lookup.findStatic(StringTables.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(PrimaryStringDecoder.decodeDescriptor("", (byte) 75, 65), StringTables.class.getClassLoader()));
            return new MutableCallSite(impl.asType(type));
        } catch (Exception e) {
            // The error message names the method and type that failed to link and keeps the
            // original exception as its cause.
            throw new RuntimeException(LinkMessageDecoder.decodeMessage("", (byte) 75, 66) + name + TypeMessageDecoder.decodeMessage("", (byte) 75, 70) + type.toString(), e);
        }
    }

    public static String readFileWithCharset(File file, Charset charset) throws IOException {
        List<String> lines = StringTables.readLines(file, charset);
        // Here the mode is keyIndex, which is 0, and the variant is keySeed ^ stringSeedA.
        String delimiter = fileJoinDelimiter(StringTables.keyIndex, StringTables.keySeed ^ StringTables.stringSeedA);
        return String.join(delimiter, lines);
    }

    @CheckReturnValue
    public static LineReader openFileReader(File path) {
        return StringTables.openFileLineReaderWithCharset(path, StandardCharsets.UTF_8);
    }

    public static List<String> readLinesFrom(InputStream in, Charset charset) throws IOException {
        List<String> out = new ArrayList<>();
        try (LineReader reader = StringTables.openLineReader(in, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.add(line);
            }
        }
        return out;
    }

    /**
     * The reader is handed back open, and the caller must close it. A missing file surfaces as an
     * unchecked RuntimeException that wraps FileNotFoundException.
     */
    @CheckReturnValue
    public static LineReader openFile(File path, Charset charset) {
        try {
            return StringTables.openLineReader(new FileInputStream(path), charset);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> readAllLines(InputStream in) throws IOException {
        return StringTables.readLines(in, StandardCharsets.UTF_8);
    }

    private static String joinDelimiter(int mode, long variant) {
        // Slot 0 caches this method's call site after the first call, and every later call goes
        // straight to its target.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle is called with a lookup, an empty name and the type (int,
                // long) -> String. Linkage.site checks that it returns a call site of exactly that
                // type.
                linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // A linking error is stored instead of the site, so every later call rethrows the
                // same error and does not retry.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape to be exactly (int, long) -> String, so the
            // cast and the argument types must match decodeType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mode, variant);
        } catch (Throwable thrown) {
            // pass rethrows checked throwables without wrapping them, and the throw keyword means
            // no return statement is needed after it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrap() {
        // Slot 1 holds the bootstrap handle that joinDelimiter and fileJoinDelimiter share, so the
        // lookup happens only once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringTables.class, "", type()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError before it
                // is stored in the slot.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Works the same way as joinDelimiter, but keeps its own call site in slot 2.
     */
    private static String fileJoinDelimiter(int mode, long variant) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mode, variant);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each resolved call site or method handle, or the error its linking raised.
    private static final class Linkage {
        /**
         * Slot 0 is joinDelimiter's call site, slot 1 is the bootstrap handle and slot 2 is
         * fileJoinDelimiter's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored in a slot survive a race between
            // threads; reading the slot back afterwards gives every caller that same object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again each time the value is requested.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType that the caller asked for, so a site whose target
                // has a different type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take a Lookup first and at least one more argument before it is
                // invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] converts it to
                // that type before it is returned.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A reflective exception that already wraps a LinkageError yields that error directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError and then narrows it:
            // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
            // NoSuchMethodError, and NoSuchFieldException becomes NoSuchFieldError.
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
            // The cause is set to the underlying cause when there is one, and otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked, so the original throwable leaves the method unchanged,
            // whatever its type.
            throw (T) thrown;
        }
    }
}
