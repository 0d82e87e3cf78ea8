/*
 * Static file helpers: opening buffered streams, copying, hashing, Base64-reading, extracting
 * class-path resources, and creating, deleting and numbering files. The copy, digest, read and
 * extract helpers open streams through openInput and openOutput, pass them to StreamCodec, and
 * close them on both the normal and the exceptional path. The split and join strings, the
 * missing-resource message and the charset name come from call sites linked lazily through
 * CallSiteCell and cached per slot. The static initializer fills the string table first, so a
 * failure there stops the class from loading before any helper can run.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotFileUtils {
    /**
     * The int fields evaluate to small constants used as array sizes, indices and flags.
     * Integer.reverse(0) and the zero-shift expressions give 0, and
     * Integer.reverse(Integer.MIN_VALUE) gives 1. In the shift expressions the shift distance is
     * masked to its low five bits, so for trimLength 2^30 >>> 254 shifts by 30 and gives 1, while
     * 2^30 << -254 shifts by 2, overflows to 0, and leaves 1.
     */
    private static int charsetSeed = 0 >>> 68 | 0 << -68 &~ 0;
    private static long urlKeyA = Long.reverse(7275973497014142159L);
    private static long urlKeyB = Long.reverse(-3458764513820540928L);
    private static int splitMaskA = Integer.reverse(Integer.MIN_VALUE);
    private static int splitMaskC = -1 >>> 113 | -1 << ~113 + 1 &~ 0;
    private static long splitKeyLong = Long.reverse(-5406163053661174577L);
    private static int single = Integer.reverse(Integer.MIN_VALUE);
    private static int joinKeyInt = 4 >>> 161 | 4 << -161 &~ 0;
    private static long joinKeyLong = Long.reverse(-5406163053661174577L);
    private static int startIndex = Integer.reverse(0);
    private static int trimLength = 1073741824 >>> 254 | 1073741824 << -254 &~ 0;
    private static int startNumber = Integer.reverse(0);
    private static int arraySizeOne = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroSlot = Integer.reverse(0);
    private static int loopStartIndex = 0 >>> 29 | 0 << -29 &~ 0;
    private static int openOptionCount = 0 >>> 203 | 0 << ~203 + 1 &~ 0;
    private static int closeSlotG = Integer.reverse(0);
    private static int closeSlotJ = Integer.reverse(0);
    private static int digestOptionCount = Integer.reverse(0);
    private static int closeSlotF = 0 >>> 77 | 0 << ~77 + 1;
    private static int zeroIndex = Integer.reverse(0);
    private static int inputOptionCount = Integer.reverse(0);
    private static int outputOptionCount = 0 >>> 91 | 0 << ~91 + 1 &~ 0;
    private static int copyResult = Integer.reverse(Integer.MIN_VALUE);
    private static int closeSlotI = Integer.reverse(0);
    private static int closeSlotA = Integer.reverse(0);
    private static int closeSlotH = Integer.reverse(0);
    private static int closeSlotK = 0 >>> 30 | 0 << -30;
    private static int falseResultB = Integer.reverse(0);
    private static int bootstrapMaskA = 402653184 >>> 251 | 402653184 << -251;
    private static int splitMaskB = -1 >>> 44 | -1 << -44 &~ 0;
    private static long bootstrapKey = Long.reverse(-5406163053661174577L);
    private static int falseResult = Integer.reverse(0);
    private static int failFlagResult = Integer.reverse(0);
    private static int trueResult = Integer.reverse(Integer.MIN_VALUE);
    private static int closeSlotC = 0 >>> 9 | 0 << -9;
    private static int closeSlotE = 0 >>> 183 | 0 << ~183 + 1;
    private static int copyOptionCount = Integer.reverse(0);
    private static int closeSlotB = 0 >>> 27 | 0 << ~27 + 1;
    private static int closeSlotD = Integer.reverse(0);
    private static int createFlag = Integer.reverse(0);
    private static int resourceFlag = 1024 >>> 42 | 1024 << -42 &~ 0;
    private static int falseFlagB = Integer.reverse(0);
    private static int attrOptionCount = Integer.reverse(0);
    private static int trueFlagB = 33554432 >>> 89 | 33554432 << -89;
    private static int falseFlagC = 0 >>> 37 | 0 << -37 &~ 0;
    /**
     * Integer.reverse(2^29) moves bit 29 to bit 2, so both tables have four slots, matching
     * indices 0 to 3 written by initEncryptedStrings.
     */
    private static int stringCacheSize = Integer.reverse(536870912);
    private static int bufferSize = Integer.reverse(536870912);
    private static String[] decryptedStrings = new String[stringCacheSize];
    private static String[] encryptedStrings = new String[bufferSize];
    /**
     * Assigned inside initEncryptedStrings before it derives the decryption key.
     */
    private static long desKeySeed;
    static {
        // Runs before any static method. A non-Error throwable rethrown here reaches the JVM as an
        // ExceptionInInitializerError, and the class then stays unusable.
        initEncryptedStrings();
    }
    /**
     * Creates a MutableCallSite bound to a static method of this class found by name, adapted to
     * the requested call type with asType. Any lookup or adaptation failure is wrapped in a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotFileUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder8.decode("", (byte)41, 65), AntiBotFileUtils.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherTextDecoderOne.decode("", (byte)41, 65) + name + TextDecoderC.decode("", (byte)41, 69) + type.toString(), e);
        }
    }
    @CheckReturnValue
    public static BufferedInputStream openBufferedInput(File file, int size, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), size);
    }
    /**
     * The stream is closed after StreamCodec.digestToHex returns or throws. The caller keeps
     * ownership of the MessageDigest passed in.
     */
    public static String computeDigest(File file, MessageDigest digest) throws IOException {
        BufferedInputStream input = openInput(file, new OpenOption[digestOptionCount]);

        String result;
        try {
            result = StreamCodec.digestToHex(input, digest);
        } catch (Throwable e) {
            // closes the stream only if it was opened
            if (Collections.singletonList(input).get(zeroIndex) != null) {
                input.close();
            }

            throw e;
        }

        if (Collections.singletonList(input).get(closeSlotF) != null) {
            input.close();
        }

        return result;
    }
    /**
     * When force is false and the file exists, nothing is touched and the method returns true
     * (resourceFlag is 1). Otherwise it creates missing parent directories and returns false if
     * that fails. The result then comes from createNewFile, which is false when the file already
     * exists, so force on an existing file yields false.
     */
    public static boolean ensureFileExists(File file, boolean force) throws IOException {
        if (force || !file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return falseFlagB != 0;
            }

            return file.createNewFile();
        }

        return resourceFlag != 0;
    }
    /**
     * The target is prepared first, so a failure to create its parent directories returns false
     * before the source is opened. The source stream is opened before the target stream and closed
     * after it. copyResult is 1, so a completed copy returns true.
     */
    public static boolean copyFile(File source, File target) throws IOException {
        if (createFileSafely(target)) {
            InputStream input = openInput(source, new OpenOption[inputOptionCount]);

            int result;
            try {
                OutputStream output = openOutput(target, new OpenOption[outputOptionCount]);

                try {
                    StreamCodec.copyAll(input, output);
                    result = copyResult;
                } catch (Throwable e) {
                    if (Collections.singletonList(output).get(closeSlotH) != null) {
                        output.close();
                    }

                    throw e;
                }

                if (Collections.singletonList(output).get(closeSlotI) != null) {
                    output.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(input).get(closeSlotK) != null) {
                    input.close();
                }

                throw e;
            }

            if (Collections.singletonList(input).get(closeSlotA) != null) {
                input.close();
            }

            return (result & 1) != 0;
        } else {
            return falseResultB != 0;
        }
    }
    /**
     * Passes force = false (createFlag is 0), so an existing file counts as success and is left as
     * it is.
     */
    public static boolean createFileSafely(File file) throws IOException {
        return ensureFileExists(file, createFlag != 0);
    }

    /**
     * splitMaskA & splitMaskC is 1 & -1 = 1. If the split yields one piece, the name is returned
     * unchanged. Otherwise the last piece is dropped (trimLength is 1) and the rest are rejoined.
     * Example: three pieces keep parts[0..2), that is, the first two. String.split drops trailing
     * empty strings, so a name ending in a separator match loses no real piece.
     */
    public static String getBaseName(File file) {
        String name = file.getName();
        String[] parts = name.split(splitRegex((splitMaskA & splitMaskC), splitKeyLong));
        return parts.length == single ? name : String.join(joinDelimiter(joinKeyInt, joinKeyLong), Arrays.copyOfRange(parts, startIndex, parts.length - trimLength));
    }
    // Looked up by name from the call-site bootstrap; decrypts and caches one string table entry.
    private static String a(int index, long key)  throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Results are cached per index, so each table entry is decrypted at most once. Later calls
        // return the stored string.
        long keyBits = key ^ 0xbL ^ 0x9c2d0db07566234fL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigTextDecoder.decode("", (byte)21, 68));
            }

            byte[] keyBytes = new byte[8];

            int i;
            // Unpacks the long into eight big-endian bytes: shifting left by 8i and then right by
            // 56 isolates byte i. For example, 0x0102030405060708 gives 01, 02, …, 08.
            for(i = 0; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
            }

            // DES in a mode that takes an 8-byte all-zero IV. The stored entry is Base64-decoded
            // before decryption, and the plaintext is read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }
     /**
      * Tries numbers 0, 1, 2, … in the file's parent directory until a path does not exist.
      * Example: format "log-%d.txt" with log-0.txt and log-1.txt present returns log-2.txt. The
      * file is not created. If the format ignores the number, every candidate is the same path, so
      * the loop ends only when that path is absent. A null parent makes candidates relative to the
      * working directory.
      */
     public static File nextFormattedFile(File file, String format) {
        int number = startNumber;
        File parent = file.getParentFile();

        File candidate;
        do {
            Object[] args = new Object[arraySizeOne];
            args[zeroSlot] = number++;
            candidate = new File(parent, String.format(format, args));
        } while(candidate.exists());

        return candidate;
    }
    /**
     * Children are deleted first because File.delete fails on a non-empty directory. listFiles
     * returns null on an I/O error, and then only the final delete is attempted. The result
     * reflects only the top-level delete.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                File[] entries = children;
                int length = children.length;

                for(int index = loopStartIndex; index < length; ++index) {
                    File child = entries[index];
                    deleteRecursively(child);
                }
            }
        }

        return file.delete();
    }
    private static void initEncryptedStrings() {
        try {
            desKeySeed = -926909050752426202L;
            // Uses the same byte-unpacking and zero-IV cipher setup as a(), with the key taken
            // from desKeySeed.
            long keyBits = desKeySeed ^ 0x9c2d0db07566234fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];

            int count;
            for(count = 0; count < 8; ++count) {
                keyBytes[count] = (byte)((int)(keyBits << count * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count at 1, the loop runs step 0 only, which fills all four table slots.
            count = 1;

            for(int step = 0; step < count; ++step) {
                switch (step) {
                    case 0 -> {
                        encryptedStrings[0] = StringDecoder.decode("", (byte)58, 65);
                        encryptedStrings[1] = CipherStringsTheta.decode("", (byte)58, 70);
                        encryptedStrings[2] = StringDecoderF.decode("", (byte)58, 69);
                        encryptedStrings[3] = StringDecoder.decodeSecondary("", (byte)58, 70);
                    }
                    case 1 -> {
                        encryptedStrings[0] = CipherErrors.decode("", (byte)58, 66);
                        encryptedStrings[1] = EncodedStringsE.decode("", (byte)58, 70);
                        encryptedStrings[2] = StringDecoder5.decode("", (byte)58, 66);
                        encryptedStrings[3] = CipherErrors.decode("", (byte)58, 66);
                    }
                    case 2 -> encryptedStrings[0] = StringDecoderJ.decode("", (byte)58, 70);
                    case 4 -> encryptedStrings[0] = StringDecoderD2.decode("", (byte)58, 69);
                    default -> {
                    }
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow lets checked exceptions from the cipher setup leave the method without
            // being declared.
            throw sneakyThrow(throwable);
        }

    }

    /**
     * Reads the whole file into memory before encoding. Base64 output is ASCII, so building the
     * String with the default charset yields the same text on ASCII-compatible platforms.
     */
    public static String readFileBase64(File file) throws IOException {
        InputStream input = openInput(file, new OpenOption[openOptionCount]);

        String result;
        try {
            byte[] bytes = StreamCodec.readAllBytes(input);
            result = new String(Base64.getEncoder().encode(bytes));
        } catch (Throwable e) {
            if (Collections.singletonList(input).get(closeSlotJ) != null) {
                input.close();
            }

            throw e;
        }

        if (Collections.singletonList(input).get(closeSlotG) != null) {
            input.close();
        }

        return result;
    }
    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutput(File file, int size, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), size);
    }
    /**
     * With no options, Files.newOutputStream creates the file or truncates an existing one.
     * openInput with no options opens for reading.
     */
    @CheckReturnValue
    public static BufferedOutputStream openOutput(File file, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }
    @CheckReturnValue
    public static BufferedInputStream openInput(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }
    /**
     * A missing resource raises an IOException whose message ends with the resource name. If the
     * file cannot be prepared, the labeled break skips the write, closes the stream and returns
     * false (falseResult is 0). Because an existing file counts as prepared, it is truncated and
     * overwritten, and true is returned (trueResult is 1).
     */
    public static boolean extractResource(String resource, File file) throws IOException {
        InputStream input = StreamCodec.getResourceStream(resource);

        int skipped;
        notCreated: {
            int written;
            try {
                if (input == null) {
                    // bootstrapMaskA & splitMaskB is 3 & -1 = 3.
                    throw new IOException(missingResourceMessage((bootstrapMaskA & splitMaskB), bootstrapKey) + resource);
                }
                if (!createFileSafely(file)) {
                    skipped = falseResult;
                    break notCreated;
                }
                writeStreamToFile(input, file);
                written = trueResult;
            } catch (Throwable e) {
                if (Collections.singletonList(input).get(closeSlotE) != null) {
                    input.close();
                }

                throw e;
            }

            if (Collections.singletonList(input).get(closeSlotC) != null) {
                input.close();
            }

            return (written & 1) != 0;
        }

        if (Collections.singletonList(input).get(failFlagResult) != null) {
            input.close();
        }

        return (skipped & 1) != 0;
    }
    /**
     * Age is in milliseconds and compared with >=. Example: a file created 10,000 ms ago with age
     * 5000 returns true. An empty LinkOption array means symbolic links are followed.
     */
    public static boolean isFileOlderThan(File file, long age) throws IOException {
        long created = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[attrOptionCount]).creationTime().toMillis();
        return System.currentTimeMillis() - created >= age ? (trueFlagB & 1) != 0 : (falseFlagC & 1) != 0;
    }
    /**
     * Percent-escapes in the code-source path are decoded, so "/a%20b.jar" becomes "/a b.jar".
     * URLDecoder also turns '+' into a space. An unsupported charset name is rethrown as an
     * unchecked RuntimeException.
     */
    public static File getJarLocation(Class<?> type) {
        try {
            String path = URLDecoder.decode(type.getProtectionDomain().getCodeSource().getLocation().getPath(), charsetName(charsetSeed, urlKeyA ^urlKeyB));
            return new File(path);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Only the output stream is closed here. The input stays open and belongs to the caller, as
     * extractResource relies on.
     */
    public static void writeStreamToFile(InputStream input, File file) throws IOException {
        BufferedOutputStream output = openOutput(file, new OpenOption[copyOptionCount]);

        try {
            StreamCodec.copyAll(input, output);
        } catch (Throwable e) {
            if (Collections.singletonList(output).get(closeSlotD) != null) {
                output.close();
            }

            throw e;
        }

        if (Collections.singletonList(output).get(closeSlotB) != null) {
            output.close();
        }

    }

    /**
     * The unchecked cast to T is erased at run time, so any throwable escapes unchanged. The
     * RuntimeException return type lets callers write throw sneakyThrow(x) so the compiler sees
     * the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 holds the linked call site. invokeExact requires the exact static type (int,
     * long)String, which is why the arguments stay primitive and the result is cast to String.
     * Once a linkage failure is stored, it is rethrown on every later call.
     */
    private static String splitRegex(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle of the static bootstrap method shared by all four string call
     * sites. Reflective lookup failures are converted to LinkageErrors so that they can be cached
     * and rethrown like other linkage failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.prisarel.antibot.AntiBotFileUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking scheme as splitRegex, using slot 2.
     */
    private static String joinDelimiter(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same linking scheme as splitRegex, using slot 3.
     */
    private static String missingResourceMessage(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same linking scheme as splitRegex, using slot 4.
     */
    private static String charsetName(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    // Lazily linked call sites and handles, one slot each; a linkage failure is kept and rethrown on use.
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. Re-reading the slot makes
         * racing threads share that winner, whether it holds a value or a failure.
         */
        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType, and the bootstrap result must be a CallSite whose
         * target has exactly that type. Errors pass through unchanged, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = (Object) bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. The result
         * passes through identity of the class in args[2], which casts it to that type or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors, with
         * IncompatibleClassChangeError as the fallback. The new error's cause is set to the
         * underlying cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            if (exception.getCause() instanceof LinkageError cause) {
                error = cause;
            } else {
                error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
            }
            return error;
        }

        /**
         * Same erasure trick as sneakyThrow. It never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
