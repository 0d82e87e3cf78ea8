/*
 * Static file helpers that find where a class was loaded from, derive base names and free numbered
 * file names, list, delete, create, copy, hash and Base64-read files, extract resources and check
 * file age. A few string values, such as the decode charset, the split pattern, the join separator
 * and an error prefix, are not literals: each comes from a site method that links a call site
 * once, through LinkageCell, to the cached decrypting method a. The static initializer fills the
 * ciphertext table before any public method can run, and a decrypts an entry on its first request.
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
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileUtils {

    /**
     * Evaluates to 0, because shifting 0 either way gives 0; it selects string slot 0 and is
     * paired with charsetSeed.
     */
    private static int charsetIndex = (0 >>> 209 | 0 << -209) & ~0;

    private static long charsetSeed = Long.reverse(-2799375406186957988L);

    /**
     * Takes the path part of the code source location URL, URL-decodes it with the encoding name
     * from charsetNameSite, and wraps it in a File; an unsupported encoding is rethrown unchecked.
     */
    public static File getCodeLocation(Class<?> clazz) {
        try {
            String path = URLDecoder.decode(clazz.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .getPath(), charsetNameSite(charsetIndex, charsetSeed));
            return new File(path);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Evaluates to 1: MIN_VALUE >>> 223 shifts by 223 mod 32 = 31 to give 1, and MIN_VALUE << -223
     * shifts by 1 and overflows to 0.
     */
    private static int splitSiteIndex = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1) & ~0;

    /**
     * XORed with splitKeyB at the call; the same pair appears for the join separator and the
     * resource error prefix.
     */
    private static long splitKeyA = Long.reverse(659389107633582940L);

    private static long splitKeyB = Long.reverse(-3458764513820540928L);

    /**
     * Evaluates to 1, because reversing the sign bit leaves bit 0.
     */
    private static int splitSegmentCount = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Evaluates to 2, because reversing moves bit 30 to bit 1.
     */
    private static int joinSiteIndex = Integer.reverse(1 << 30);

    private static long joinKeyA = Long.reverse(659389107633582940L);

    private static long joinKeyB = Long.reverse(-3458764513820540928L);

    private static int copyStartIndex = Byte.MAX_VALUE - Byte.MAX_VALUE;

    /**
     * Evaluates to 1: 4096 >>> 12 is 1, and 4096 << 20 is 2^32, which wraps to 0.
     */
    private static int trimEndCount = 4096 >>> 140 | 4096 << ~140 + 1;

    /**
     * Splits the name with the slot-1 pattern as a regex; if no split happens the name comes back
     * unchanged, otherwise the last piece is dropped and the rest are joined with the slot-2
     * separator, so pieces [x, y, z] give x, separator, y.
     */
    public static String baseName(File file) {
        String name = file.getName();
        String[] parts = name.split(splitRegexSite(splitSiteIndex, splitKeyA ^ splitKeyB));
        if (parts.length == splitSegmentCount) {
            return name;
        }
        // String.split drops trailing empty pieces, so the dropped piece is the last non-empty
        // one.
        return String.join(joinSeparatorSite(joinSiteIndex, joinKeyA ^ joinKeyB), Arrays.copyOfRange(parts, copyStartIndex, parts.length - trimEndCount));
    }

    private static int counterStart = Byte.MAX_VALUE - Byte.MAX_VALUE;

    /**
     * Evaluates to 1, so the format receives exactly one argument, the counter.
     */
    private static int formatArrayLength = Integer.reverse(Integer.MIN_VALUE);

    private static int counterSlotIndex = 0 >>> 232 | 0 << -232;

    /**
     * Tries pattern-formatted names in the source's parent directory with counter 0, 1, 2 and so
     * on, and returns the first one that does not exist; with pattern "log-%d.txt" and log-0.txt
     * present, it returns log-1.txt.
     */
    public static File nextFreeFile(File source, String pattern) {
        int counter = counterStart;
        File parent = source.getParentFile();
        File file;
        do {
            Object[] formatArgs = new Object[formatArrayLength];
            formatArgs[counterSlotIndex] = counter++;
            // A null parent, which happens when source has no directory part, resolves the name
            // against the working directory.
            file = new File(parent, String.format(pattern, formatArgs));
        } while (file.exists());
        return file;
    }

    /**
     * Returns the Paths of regular entries only, depth-first in listFiles order, with directories
     * themselves left out; a missing path or a plain file gives an empty list.
     */
    public static List<Path> listFilesRecursive(File directory) {
        List<Path> fileList = new ArrayList<>();
        if (!directory.exists() || !directory.isDirectory()) {
            return fileList;
        }
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error; that directory then contributes nothing rather
        // than failing the whole walk.
        if (files == null) {
            return fileList;
        }
        for (File file : files) {
            // isDirectory follows symbolic links, so linked directories are walked too.
            if (file.isDirectory()) {
                fileList.addAll(listFilesRecursive(file));
                continue;
            }
            fileList.add(file.toPath());
        }
        return fileList;
    }

    /**
     * Deletes children before the directory, because File.delete fails on a non-empty directory;
     * child results are ignored, so the return value reflects only the top entry, which stays
     * false if any child remained.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Evaluates to 0, giving an empty options array, so the file is opened for plain reading.
     */
    private static int emptyReadOptionCount = Integer.reverse(0);

    /**
     * Reads the whole file into memory and returns its Base64 text; Base64 output is ASCII, so the
     * default charset used by new String does not change the result.
     */
    public static String readBase64(File file) throws IOException {
        InputStream inputStream = openInput(file, new OpenOption[emptyReadOptionCount]);
        String encoded;
        try {
            byte[] fileContent = ResourceLoader.readAllBytes(inputStream);
            encoded = new String(Base64.getEncoder().encode(fileContent));
        } catch (Throwable e) {
            // the index is 0, so this closes the stream when it is not null
            if (Collections.singletonList(inputStream).get(readNullCheckIndex) != null) {
                inputStream.close();
            }
            throw e;
        }
        // readCloseIndex is 0, so the singleton-list lookup returns the stream itself and the test
        // is only a null check.
        if (Collections.singletonList(inputStream).get(readCloseIndex) != null) {
            inputStream.close();
        }
        return encoded;
    }

    private static int readCloseIndex = Integer.reverse(0);

    @CheckReturnValue
    public static BufferedInputStream openInput(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutput(File file, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedInputStream openBufferedInput(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
    }

    private static int readNullCheckIndex = Integer.reverse(0);

    private static int digestOptionCount = Integer.reverse(0);

    /**
     * Streams the file through messageDigest via ResourceLoader.digestHex and returns that
     * method's text result; the stream is closed on both the success and the failure path.
     */
    public static String computeDigest(File file, MessageDigest messageDigest) throws IOException {
        BufferedInputStream inputStream = openInput(file, new OpenOption[digestOptionCount]);
        String digest;
        try {
            digest = ResourceLoader.digestHex(inputStream, messageDigest);
        } catch (Throwable e) {
            if (Collections.singletonList(inputStream).get(digestCloseAltIndex) != null) {
                inputStream.close();
            }
            throw e;
        }
        if (Collections.singletonList(inputStream).get(digestCloseIndex) != null) {
            inputStream.close();
        }
        return digest;
    }

    private static int digestCloseIndex = (0 >>> 31 | 0 << ~31 + 1) & ~0;

    /**
     * Operator precedence makes this 0 | (0 & mask), which is 0.
     */
    private static int digestCloseAltIndex = 0 >>> 17 | 0 << ~17 + 1 & ~(int) -78L;

    /**
     * Returns false without touching the source if the destination cannot be made ready; otherwise
     * it copies all bytes and returns true, and any copy failure is thrown instead.
     */
    public static boolean copyFile(File source, File destination) throws IOException {
        // touchFile also returns true for an existing destination, so an existing file is
        // overwritten, not refused.
        if (!touchFile(destination)) {
            return copyFailResult != 0;
        }
        InputStream inputStream = openInput(source, new OpenOption[readOpenOptionCount]);
        int result;
        try {
            // No options means Files.newOutputStream creates or truncates the destination, so no
            // stale bytes are left past the new length.
            OutputStream outputStream = openBufferedOutput(destination, new OpenOption[copyOptionCount]);
            try {
                ResourceLoader.copyStream(inputStream, outputStream);
                result = copyResultValue;
            } catch (Throwable e) {
                if (Collections.singletonList(outputStream).get(copyStreamCloseIndex) != null) {
                    outputStream.close();
                }
                throw e;
            }
            // The output is closed, which flushes its buffer, before the input is closed; both are
            // also closed when an error escapes.
            if (Collections.singletonList(outputStream).get(copyInnerCloseIndex) != null) {
                outputStream.close();
            }
        } catch (Throwable e) {
            if (Collections.singletonList(inputStream).get(copyInputCloseIndex) != null) {
                inputStream.close();
            }
            throw e;
        }
        if (Collections.singletonList(inputStream).get(copyOuterCloseIndex) != null) {
            inputStream.close();
        }
        // copyResultValue is 1, so 1 & 1 makes this true.
        return (result
                & 1) != 0;
    }

    /**
     * (0 | 0) & mask is 0, giving an empty options array.
     */
    private static int readOpenOptionCount = (0 >>> 37 | 0 << ~37 + 1) & ~(int) -1157L;

    private static int copyOptionCount = Integer.reverse(0);

    /**
     * Evaluates to 1, the success flag read through & 1 at the end of copyFile.
     */
    private static int copyResultValue = Integer.reverse(Integer.MIN_VALUE);

    private static int copyInnerCloseIndex = Integer.reverse(0);

    private static int copyOuterCloseIndex = Integer.reverse(0);

    private static int copyStreamCloseIndex = 0 >>> 35 | 0 << ~35 + 1;

    private static int copyInputCloseIndex = Integer.reverse(0);

    /**
     * Evaluates to 0, so the early return in copyFile is false.
     */
    private static int copyFailResult = 0 >>> 5 | 0 << ~5 + 1;

    /**
     * Creates or truncates outFile and copies input into it; only the output stream is closed
     * here, so the caller still owns and must close input.
     */
    public static void copyStreamToFile(InputStream input, File outFile) throws IOException {
        BufferedOutputStream stream = openBufferedOutput(outFile, new OpenOption[writeOptionCount]);
        try {
            ResourceLoader.copyStream(input, stream);
        } catch (Throwable e) {
            if (Collections.singletonList(stream).get(copyCloseIndex) != null) {
                stream.close();
            }
            throw e;
        }
        if (Collections.singletonList(stream).get(writeCloseIndex) != null) {
            stream.close();
        }
    }

    /**
     * Evaluates to 3, because reversing 0xC0000000 sets bits 0 and 1.
     */
    private static int nullMessageIndex = Integer.reverse(-1073741824);

    /**
     * Copies a resource from ResourceLoader to target: a missing resource throws an IOException
     * naming it, a target that cannot be prepared gives false, and a finished copy gives true.
     */
    public static boolean extractResource(String resource, File target) throws IOException {
        InputStream stream = ResourceLoader.getResourceStream(resource);
        int result;
        // The labeled block lets the touchFile failure skip the success return and fall through to
        // the close and the false result below.
        notCreated: {
            int copiedResult;
            try {
                if (stream == null) {
                    // This throw lands in the catch below, where the null check skips closing the
                    // missing stream.
                    throw new IOException(errorPrefixSite(nullMessageIndex, resourceKeySeedA ^ resourceKeySeedB) + resource);
                }
                if (!touchFile(target)) {
                    result = missingResult;
                    break notCreated;
                }
                copyStreamToFile(stream, target);
                copiedResult = existsResult;
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(resourceCloseFailIndex) != null) {
                    stream.close();
                }
                throw e;
            }
            if (Collections.singletonList(stream).get(resourceCloseAltIndex) != null) {
                stream.close();
            }
            return (copiedResult & 1) != 0;
        }
        if (Collections.singletonList(stream).get(resourceCloseIndex) != null) {
            stream.close();
        }
        return (result & 1) != 0;
    }

    private static long resourceKeySeedA = Long.reverse(659389107633582940L);

    private static long resourceKeySeedB = Long.reverse(-3458764513820540928L);

    /**
     * (0 | 0) & mask is 0, the false result for a target that touchFile could not prepare.
     */
    private static int missingResult = (0 >>> 89 | 0 << ~89 + 1) & ~(int) -156L;

    private static int resourceCloseIndex = (0 >>> 30 | 0 << -30) & ~0;

    /**
     * Evaluates to 1: 16 >>> 4 is 1, and 16 << 28 is 2^32, which wraps to 0.
     */
    private static int existsResult = 16 >>> 132 | 16 << ~132 + 1;

    private static int resourceCloseAltIndex = 0 >>> 64 | 0 << ~64 + 1;

    private static int resourceCloseFailIndex = (0 >>> 83 | 0 << ~83 + 1) & ~(int) -454L;

    /**
     * Evaluates to 0, so copyStreamToFile opens its output with the default create-and-truncate
     * behaviour.
     */
    private static int writeOptionCount = 0 >>> 44 | 0 << ~44 + 1;

    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutputWithSize(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
    }

    private static int writeCloseIndex = 0 >>> 7 | 0 << ~7 + 1;

    private static int copyCloseIndex = Integer.reverse(0);

    /**
     * createMissingFlag is 0, so false is passed: an existing file is left untouched and counts as
     * success.
     */
    public static boolean touchFile(File file) throws IOException {
        return createFile(file, createMissingFlag != 0);
    }

    private static int createMissingFlag = Integer.reverse(0);

    /**
     * Evaluates to 1, so createFile reports true for a file that already exists.
     */
    private static int existingFileResult = Integer.reverse(Integer.MIN_VALUE);

    private static int mkdirsFailResult = 0 >>> 26 | 0 << ~26 + 1;

    /**
     * With createFallback false, an existing file returns true at once; otherwise missing parents
     * are made first and the result of createNewFile is returned, which is false if the file
     * exists by then.
     */
    public static boolean createFile(File file, boolean createFallback) throws IOException {
        if (createFallback || !file.exists()) {
            File parent = file.getParentFile();
            // A null parent means a bare name in the working directory, so no directories are
            // needed.
            if (parent == null || parent.exists() || parent.mkdirs()) {
                return file.createNewFile();
            }
            // mkdirsFailResult is 0, so a parent that could not be created gives false.
            return mkdirsFailResult != 0;
        }
        return existingFileResult != 0;
    }

    /**
     * Evaluates to 1: 4 >>> 2 is 1, and 4 << 30 is 2^32, which wraps to 0.
     */
    private static int expiredResult = (4 >>> 66 | 4 << -66) & ~0;

    private static int notExpiredResult = Integer.reverse(0);

    /**
     * (0 | 0) & mask is 0, so no NOFOLLOW_LINKS is passed and a symbolic link is read through to
     * its target.
     */
    private static int linkOptionCount = (0 >>> 103 | 0 << ~103 + 1) & ~(int) -81L;

    /**
     * Compares the file's age by creation time with the limit, counting equality as expired:
     * created 10,000 ms ago with a limit of 5,000 gives true, while a creation time in the future
     * gives a negative age and false for any limit of zero or more.
     */
    public static boolean isOlderThan(File file, long deleteDurationInMillis) throws IOException {
        BasicFileAttributes basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[linkOptionCount]);
        long elapsedTime = System.currentTimeMillis() - basicFileAttributes.creationTime().toMillis();

        return elapsedTime >= deleteDurationInMillis
                ? (expiredResult & 1) != 0
                : (notExpiredResult & 1) != 0;
    }

    /**
     * Evaluates to 4: 2^29 >>> 27 is 4, and 2^29 << 5 is 2^34, which wraps to 0.
     */
    private static int decryptedCacheSize = (536870912 >>> 59 | 536870912 << ~59 + 1) & ~0;

    /**
     * Evaluates to 4, because reversing bit 29 gives bit 2.
     */
    private static int encryptedStringCount = Integer.reverse(536870912);

    /**
     * Lazy cache of plaintexts by slot; null means the slot has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decryptedCacheSize];

    /**
     * Base64 ciphertexts by slot, filled once by the static initializer.
     */
    private static String[] encryptedStrings = new String[encryptedStringCount];

    private static long keySeed;

    static {
        // Runs during class initialization, before any public method; a failure here escapes
        // through rethrow, and the JVM reports it as an initialization error of the class.
        loadEncryptedStrings();
    }

    /**
     * Builds a DES cipher from a key derived from keySeed, then fills encryptedStrings; blockCount
     * is 1, so the loop runs once with block 0, which fills all four slots.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 4237679005307331728L;
            long key = keySeed ^ 0x94f64c776a4616ccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into 8 bytes, most significant first: shifting left by i*8 and then
            // right by 56 isolates byte i, so 0x0102030405060708 gives bytes 1 through 8.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // A zero IV is used for decryption, matching the one built in a.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int blockCount = 1;
            for (int block = 0; block < blockCount; block++) {
                switch (block) {
                    case 0:
                        encryptedStrings[0] = EntryDecoder.decodeEntry("",
                                (byte) 22, 65);
                        encryptedStrings[1] = PairedEntryDecoder.decodeFirst("",
                                (byte) 22, 70);
                        encryptedStrings[2] = MiddleEntryDecoder.decodeEntry("",
                                (byte) 22, 67);
                        encryptedStrings[3] = TailEntryDecoder.decodeEntry("",
                                (byte) 22, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.decodeEntry("",
                                (byte) 22, 69);
                        encryptedStrings[1] = AlternateEntryDecoder.decodeEntry("",
                                (byte) 22, 69);
                        encryptedStrings[2] = PairedEntryDecoder.decodeSecond("",
                                (byte) 22, 68);
                        encryptedStrings[3] = FinalEntryDecoder.decodeEntry("",
                                (byte) 22, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareEntryDecoder.decodeEntry("",
                                (byte) 22, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveEntryDecoder.decodeEntry("",
                                (byte) 22, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets checked exceptions leave the initializer without being declared.
            throw rethrow(e);
        }
    }

    // Bootstrap method for the string call sites; binds them to a(int, long).
    private static Object bootstrapDecryptSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asks for; any lookup or
            // adaptation failure becomes a RuntimeException whose message includes the site name
            // and type.
            return new MutableCallSite(lookup.findStatic(FileUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("",
                    (byte) 82, 70), FileUtils.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessageDecoder.decodeMessage("",
                    (byte) 82, 68) + name + TypeMessageDecoder.decodeMessage("", (byte) 82, 69) + type.toString(),
                    e);
        }
    }

    // Looked up by its name from the bootstrap method, so it is called a.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key and two fixed constants; the first request for
        // a slot decrypts its Base64 ciphertext into UTF-8 and caches it, and later requests
        // return the cached string. The index must be 0 to 3, the size of both tables.
        long cipherKey = key ^ 0xbL ^ 0x94f64c776a4616ccL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessageDecoder.decodeMessage("",
                        (byte) 66, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Because of erasure the cast to T is unchecked, so any Throwable is thrown unchanged without
     * a throws clause; the RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the call site, linked on first use with siteType; a LinkageError is stored as
     * well, so later calls rethrow the same error instead of linking again. invokeExact requires
     * the site target to be exactly (int, long)String.
     */
    private static String splitRegexSite(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a static FileUtils method of bootstrapType, shared by all four site methods;
     * reflective failures are turned into the matching LinkageError by failure before they are
     * stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(FileUtils.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrapDecryptSite: lookup, site name and site type,
        // returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches a and the invokeExact calls: (int, long) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as splitRegexSite, using cell 2.
     */
    private static String joinSeparatorSite(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern as splitRegexSite, using cell 3.
     */
    private static String charsetNameSite(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern as splitRegexSite, using cell 4.
     */
    private static String errorPrefixSite(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Holds one linking outcome, either a value or the LinkageError raised while making it; cells
     * has five slots: 0, 2, 3 and 4 for the call sites and 1 for the bootstrap handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot; a thread that loses the
            // race gets the winner's cell, so every caller sees the same outcome.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown again on every access instead of retrying the link.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals the requested type; Errors pass through unchanged and anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
         * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it, and
         * passes the result through an identity handle on the class in arguments[2], which casts
         * the value to that type.
         */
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

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so the stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as rethrow, used to pass call-site failures through
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
