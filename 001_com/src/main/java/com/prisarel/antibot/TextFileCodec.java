/*
 * Reads text from files and input streams, either as a list of lines or as one joined string,
 * through a LineReader in a chosen charset that defaults to UTF-8. The joined forms get their join
 * string at run time: fileJoinSeparator and streamJoinSeparator each link a MutableCallSite
 * through bootstrap method c, whose target is method a, and call it with a table index and a key.
 * Method a decrypts the Base64 entry at that index of encodedTable, which the static block fills
 * through initTables, and caches the result in decodedCache. CallSiteLinker holds the linked
 * handle and sites, or the LinkageError raised while linking them, in three shared slots, and
 * later calls reuse the first result stored in each slot.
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

public class TextFileCodec {

    /**
     * Set in initTables and XORed there with a fixed constant to form the key bytes.
     */
    private static long keyBlock;
    /**
     * Passed as the key argument by readStreamText; siteKey on the next line plays the same role
     * for readFileText.
     */
    private static long siteKeyB = Long.reverse(-8941016273806967256L);
    private static long siteKey = Long.reverse(-8941016273806967256L);
    /**
     * Rotates -1 right by 5, which leaves every bit set, so the value is -1 and masking with it
     * changes nothing.
     */
    private static int lowMask = (-1 >>> 5 | -1 << ~5 + 1) & ~0;
    private static int siteMaskB = Integer.reverse(-1);
    /**
     * Rotating 0 gives 0, so zeroBits & lowMask is index 0 for the file join.
     */
    private static int zeroBits = (0 >>> 152 | 0 << -152) & ~0;
    /**
     * Reversing MIN_VALUE moves the top bit to bit 0, giving 1; siteMaskB is the reverse of -1,
     * still -1, so siteMask & siteMaskB is index 1 for the stream join.
     */
    private static int siteMask = Integer.reverse(Integer.MIN_VALUE);

    /**
     * One slot per table index, filled lazily by a; null means that index has not been decrypted
     * yet.
     */
    private static String[] decodedCache;
    /**
     * Rotates 16 right by 163 mod 32 = 3: 16 >>> 3 is 2 and 16 << 29 overflows to 0, so the size
     * is 2.
     */
    private static int cacheSize = 16 >>> 163 | 16 << -163;
    /**
     * Reversing 2^30 gives 2^1 = 2, the same size as decodedCache, so indices 0 and 1 are valid in
     * both arrays.
     */
    private static int tableSize = Integer.reverse(1073741824);
    private static String[] encodedTable;

    static {
        // Both arrays must exist before initTables writes encodedTable; any exception thrown by
        // initTables escapes class initialization.
        decodedCache = new String[cacheSize];
        encodedTable = new String[tableSize];
        initTables();
    }

    @CheckReturnValue
    public static LineReader openFile(File file) {
        return openFileReader(file, StandardCharsets.UTF_8);
    }

    private static void initTables() {
        try {
            keyBlock = 1476614636664313772L;
            long key = keyBlock ^ 0x122424c56e600127L;
            // Builds the cipher from a byte-coded transformation name and initializes it below
            // with the key derived from keyBlock.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                    53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first. Shifting left by 8*i
            // drops the i higher bytes, and >>> 56 keeps the next one, so 0x0102030405060708
            // becomes {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With marker at 1 the loop body runs once, with idx 0, and stores the two entries
            // that a later reads for indices 0 and 1.
            int marker = 1;
            int idx = 0;
            while (idx < marker) {
                switch (idx) {
                    case 0:
                        encodedTable[0] = TableEntryDecoder.decode("\u0562\u055b\u057e\u0541\u053f\u057d\u0584\u055a\u0544\u057a\u0554\u0551",
                                (byte) 77, 70);
                        encodedTable[1] = EntryDecoder.decode("\u04f5\u04ee\u0511\u04d4\u04d2\u0510\u0517\u04ed\u04d7\u050d\u04e7\u04e4",
                                (byte) 77, 67);
                        break;
                    case 1:
                        encodedTable[0] = AltEntryDecoder.decode("\u0502\u050c\u04ed\u0516\u050b\u050e\u04f6\u051b\u051d\u04d6\u0511\u04e4",
                                (byte) 77, 68);
                        encodedTable[1] = StringDecoder.decodeEntry("\u054a\u056e\u053d\u0570\u0563\u0560\u0577\u0549\u0586\u0545\u0564\u0551",
                                (byte) 77, 69);
                        break;
                    case 2:
                        encodedTable[0] = ExtraEntryDecoder.decode("\u057a\u0583\u056e\u057a\u053d\u0545\u055e\u0577\u0546\u0558\u0566\u054c\u057d\u0581\u054b\u0572\u0549\u0552\u057e\u0590\u0585\u056f\u055c\u055d",
                                (byte) 77, 69);
                        break;
                    case 4:
                        encodedTable[0] = ExtendedEntryDecoder.decode("\u0551\u053b\u057a\u0557\u0587\u0568\u0586\u0540\u0580\u0553\u057c\u0557\u0584\u0580\u0588\u055d\u0584\u0587\u0592\u056c\u0588\u0550\u0562\u0562\u058f\u057a\u0595\u059c\u057f\u05a0\u0557\u0598",
                                (byte) 77, 70);
                        break;
                }
                idx++;
            }
        } catch (Throwable ex) {
            // rethrow lets checked exceptions leave without a throws clause; from the static block
            // they surface as ExceptionInInitializerError.
            throw rethrow(ex);
        }
    }

    @CheckReturnValue
    public static LineReader openStream(InputStream stream) {
        return openReader(stream, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openFileReader(File file, Charset charset) {
        try {
            // FileNotFoundException is wrapped unchecked, so a missing or unreadable file fails
            // here at open time rather than when the first line is read.
            return openReader(new FileInputStream(file), charset);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static List<String> readFileLines(File file) throws IOException {
        return readFileLines(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openReader(InputStream stream, Charset charset) {
        return new LineReader(stream, charset);
    }

    // Decrypts and caches the table entry at the given index; looked up by name from c
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller passes siteKey or siteKeyB; XORing it with two fixed constants gives the key
        // that is split into DES key bytes below.
        long adjusted = key ^ 0x6dL ^ 0x122424c56e600127L;
        // Decryption runs only on the first call for an index. Later calls return the cached
        // string without looking at the key argument.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to get the cipher or key factory becomes a RuntimeException with a
                // decoded message.
                throw new RuntimeException(StringDecoder.decode("\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u04eb\u0504\u0503\u0514\u051d\u04f5\u04f6\u0517\u050c\u051b\u051a\u04f6\u051a\u0521",
                        (byte) 95, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (adjusted >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (adjusted << i * 8 >>> 56);
            }
            // Uses the same byte order and an eight-zero-byte IV, as initTables does.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it, and reads the plain bytes as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public static List<String> readAllLines(InputStream stream) throws IOException {
        return readAllLines(stream, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file, Charset charset) throws IOException {
        List<String> lines = readFileLines(file, charset);
        // zeroBits & lowMask is 0 & -1 = 0, so the join string comes from table entry 0. A missing
        // file yields no lines and therefore an empty result.
        return String.join(fileJoinSeparator(zeroBits & lowMask, siteKey), lines);
    }

    public static List<String> readAllLines(InputStream stream, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        // try-with-resources closes the reader even if readLine throws. The exception then
        // propagates, and the lines already read are discarded.
        try (LineReader reader = openReader(stream, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static String readStreamText(InputStream stream) throws IOException {
        return readStreamText(stream, StandardCharsets.UTF_8);
    }

    public static String readStreamText(InputStream stream, Charset charset) throws IOException {
        List<String> lines = readAllLines(stream, charset);
        // siteMask & siteMaskB is 1 & -1 = 1, so the join string comes from table entry 1.
        return String.join(streamJoinSeparator(siteMask & siteMaskB, siteKeyB), lines);
    }

    public static String readFileText(File file) throws IOException {
        return readFileText(file, StandardCharsets.UTF_8);
    }

    public static List<String> readFileLines(File file, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        // A missing file gives an empty list, while a file that exists but cannot be opened throws
        // the RuntimeException from openFileReader.
        if (file.exists()) {
            try (LineReader reader = openFileReader(file, charset)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    // Bootstrap for the call sites: binds them to the decrypting method a
    private static Object c(MethodHandles.Lookup lookup, String encoded, MethodType type) {
        try {
            // Finds the static method a using a decoded descriptor and adapts it to the requested
            // type with asType. The encoded name is used only in the error message.
            return new MutableCallSite(
                    lookup.findStatic(TextFileCodec.class, "a",
                            MethodType.fromMethodDescriptorString(
                                    DescriptorDecoder.decode("\u0141\u0163\u0165\u0145\u0169\u0188\u0180\u0196\u0182\u0151\u018f\u0185\u0193\u018d\u0156\u017b\u019d\u019c\u0194\u019a\u0194\u0169",
                                            (byte) 77, 65),
                                    TextFileCodec.class.getClassLoader()))
                            .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    LinkMessageDecoder.decode("\u04ff\u050c\u050b\u04ce\u050e\u050a\u0505\u050e\u0519\u0508\u04d5\u0508\u0516\u051d\u0513\u050d\u051b\u0521\u04dd\u084a\u0863\u0862\u0873\u087c\u0854\u0855\u0876\u086b\u087a\u0879\u0855\u0879\u0880\u04f7",
                            (byte) 77, 68)
                    + encoded + MessagePartDecoder.decode("\u0153", (byte) 77, 66) + type.toString(), ex);
        }
    }

    /**
     * At each call site T is inferred as an unchecked type, so the compiler asks for no throws
     * clause. The declared return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links the call site and invokes it to obtain the separator for joining file lines
    private static String fileJoinSeparator(int p0, long p1) {
        // Slot 0 holds the call site for the file join.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Passes lookup, name and siteType to the bootstrap in that order, and site checks
                // the returned target against siteType.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows that same error
                // through get.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String; the int and long parameters and
            // the String cast match siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, without wrapping it.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, which both join methods share.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(TextFileCodec.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Turns the reflective exception into the matching LinkageError so it can be
                // cached like any other link failure.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of c: lookup, name and call-site type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches the parameters of a, the call-site target.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily links the call site and invokes it to obtain the separator for joining stream lines
    private static String streamJoinSeparator(int p0, long p1) {
        // Slot 2 holds the call site for the stream join.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        /**
         * Slot 0 holds the file-join site, slot 1 the bootstrap handle and slot 2 the stream-join
         * site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. When threads race, the first stored
            // result wins and every caller gets that one back.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached link failure is rethrown on each use instead of linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                // The arguments are lookup, name and type, in that order.
                Object callSite = boot.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type would make the
                // later invokeExact fail, so it is rejected here.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Requires the bootstrap to take at least two parameters, the first being a
                // Lookup.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result to that
                // class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError already present as the cause is returned as-is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // Starts from IncompatibleClassChangeError, and the checks that follow replace it with
            // a more specific error when the exception type matches.
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
