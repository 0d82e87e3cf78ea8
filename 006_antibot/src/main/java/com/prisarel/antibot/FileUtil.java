/*
 * Provides static file helpers for creating, copying, deleting and listing files, for opening
 * buffered streams through java.nio Files, and for digests, Base64 reads and resource extraction.
 * The few strings these helpers need (a split pattern, a join separator, a charset name, an
 * error-message prefix) are produced at runtime by callSite0 to callSite3. Each of these links
 * once through bootstrap() to the private method a and caches the link in CallSiteCache. Method a
 * decrypts entries of cipherTexts lazily into plainTexts, so the static initializer must fill
 * cipherTexts before any helper asks for a string.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileUtil {

    private static int okResult;
    /**
     * Evaluates to 0, because both shifts of 0 give 0; it is passed as the slot index for
     * callSite2.
     */
    private static int keyA = (0 >>> 249 | 0 << -249) & ~0;
    /**
     * keyB is computed by the same expression as seedF, and keyD by the same expression as seedG,
     * so keyB ^ keyD equals seedF ^ seedG.
     */
    private static long keyB = Long.reverse(-1170038439661523126L);
    private static int copyResult;
    private static int joinMode;
    private static long seedG;
    private static int nameCounter;
    private static int missingCode;
    private static int createFlag;
    /**
     * Holds the Base64 ciphertexts read by a; it is indexed by the same slot numbers as plainTexts
     * and is filled once in initCipherTexts.
     */
    private static String[] cipherTexts;
    private static int noOptionsY;
    private static int skipCloseB;
    private static int writeOptionCount;
    private static int formatArgCount;
    private static int zeroIndex;
    /**
     * Cache of decrypted strings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] plainTexts;
    private static int mkdirFailed;
    private static int readOptionCount;
    private static int singleSplitCount;
    private static int closeGuardOutput;
    private static int closeGuardIndexU;
    private static long missingMessageSeed;
    private static int closeOutputIndex;
    private static int closeGuardInput;
    private static int closeCheckIndex;
    private static int entryFlag;
    private static int closeGuardError;
    private static int readOptionCount2;
    private static int guardIndexX;
    private static int closeInputIndex;
    private static long timeSeedC;
    private static long seedF;
    private static int olderFalse;
    private static int mkdirsNoop;
    private static int zeroOffset;
    private static int linkOptionCount;
    private static int cipherCacheSize;
    private static int maxAge;
    private static int splitOffset;
    private static int closeGuardIndexD;
    private static int copyFailValue;
    private static int bufferSize;
    private static long seedK;
    private static int closeGuardT;
    private static long keyD = Long.reverse(-7061644215716937728L);
    private static int loopStartR;
    private static int zeroIndexP;
    private static int joinMask;
    private static int olderTrue;
    private static int closeIndexB;
    private static int closeIndexC;
    private static int textCacheSize;

    static {
        // The pattern x >>> n | x << -n is a right rotation by n mod 32. Here 98 mod 32 is 2 and
        // -98 mod 32 is 30, so 4 >>> 2 gives 1 and 4 << 30 overflows to 0, which makes entryFlag
        // 1.
        entryFlag = (4 >>> 98 | 4 << -98) & ~0;
        seedF = Long.reverse(-1170038439661523126L);
        seedG = Long.reverse(-7061644215716937728L);
        // Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(0) is 0, so each field set
        // this way is 1 or 0. That is why baseName can compare parts.length against
        // singleSplitCount, which is 1, and then drop the last part through splitOffset, which is
        // also 1.
        singleSplitCount = Integer.reverse(Integer.MIN_VALUE);
        // 203 mod 32 is 11, so 4096 >>> 11 gives 2, while 4096 << 21 overflows to 0; joinMask is
        // Integer.reverse(-1), which is -1, so joinMode & joinMask passes 2 to callSite1.
        joinMode = 4096 >>> 203 | 4096 << ~203 + 1;
        joinMask = Integer.reverse(-1);
        seedK = Long.reverse(8197448785269108554L);
        zeroIndex = (0 >>> 247 | 0 << ~247 + 1) & ~0;
        splitOffset = Integer.reverse(Integer.MIN_VALUE);
        nameCounter = Integer.reverse(0);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        zeroIndexP = Integer.reverse(0);
        zeroOffset = 0 >>> 244 | 0 << -244;
        loopStartR = 0 >>> 139 | 0 << -139;
        readOptionCount = (0 >>> 54 | 0 << -54) & ~0;
        closeGuardT = 0 >>> 150 | 0 << ~150 + 1;
        closeGuardIndexU = Integer.reverse(0);
        readOptionCount2 = 0 >>> 105 | 0 << ~105 + 1;
        closeCheckIndex = (0 >>> 27 | 0 << ~27 + 1) & ~0;
        guardIndexX = (0 >>> 12 | 0 << ~12 + 1) & ~0;
        noOptionsY = Integer.reverse(0);
        writeOptionCount = (0 >>> 56 | 0 << -56) & ~0;
        // Result flags are read with & 1 or != 0. copyResult, okResult, mkdirsNoop and olderTrue
        // are 1, so they mean true. copyFailValue, maxAge, mkdirFailed, createFlag and olderFalse
        // are 0, so they mean false.
        copyResult = Integer.reverse(Integer.MIN_VALUE);
        closeIndexB = Integer.reverse(0);
        closeIndexC = (0 >>> 78 | 0 << ~78 + 1) & ~0;
        closeGuardIndexD = Integer.reverse(0);
        closeGuardError = (0 >>> 63 | 0 << ~63 + 1) & ~0;
        copyFailValue = (0 >>> 29 | 0 << -29) & ~0;
        // 0xC0000000 reversed bit by bit is 3, so callSite3 uses slot 3.
        missingCode = Integer.reverse(-1073741824);
        missingMessageSeed = Long.reverse(8197448785269108554L);
        maxAge = 0 >>> 125 | 0 << -125;
        skipCloseB = 0 >>> 225 | 0 << ~225 + 1;
        okResult = Integer.reverse(Integer.MIN_VALUE);
        closeInputIndex = Integer.reverse(0);
        closeGuardInput = 0 >>> 170 | 0 << ~170 + 1;
        // Every option-count field is 0, so the OpenOption and LinkOption arrays built from them
        // are empty and Files applies its default options.
        bufferSize = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        closeOutputIndex = Integer.reverse(0);
        closeGuardOutput = (0 >>> 235 | 0 << -235) & ~0;
        createFlag = 0 >>> 78 | 0 << -78;
        mkdirsNoop = Integer.reverse(Integer.MIN_VALUE);
        mkdirFailed = 0 >>> 127 | 0 << ~127 + 1;
        linkOptionCount = 0 >>> 100 | 0 << -100;
        olderTrue = Integer.reverse(Integer.MIN_VALUE);
        olderFalse = 0 >>> 63 | 0 << ~63 + 1;
        // 128 >>> 5 is 4, and 128 << 27 overflows to 0, so the size is 4. textCacheSize works the
        // same way: 65536 >>> 14 is 4. Both arrays therefore hold slots 0 to 3, and any index
        // passed to a must stay in that range.
        cipherCacheSize = (128 >>> 5 | 128 << ~5 + 1) & ~0;
        textCacheSize = (65536 >>> 174 | 65536 << ~174 + 1) & ~0;
        plainTexts = new String[cipherCacheSize];
        cipherTexts = new String[textCacheSize];
        // Must run after both arrays exist, because initCipherTexts writes into cipherTexts.
        initCipherTexts();
    }

    /**
     * Splits the name on the pattern from callSite0 and rejoins every part but the last with the
     * separator from callSite1. For example, parts [p, q, r] become copyOfRange(parts, 0, 2),
     * which is p + sep + q. A name with no match, including the empty name, splits into one part
     * and is returned unchanged.
     */
    public static String baseName(File file) {
        String name = file.getName();
        String[] parts = name.split(callSite0(entryFlag, seedF ^ seedG));
        // String.split drops trailing empty parts, so a name whose only match is at its end also
        // yields one part and comes back whole.
        if (parts.length == singleSplitCount) return name;
        return String.join(callSite1(joinMode & joinMask, seedK), Arrays.copyOfRange(parts, zeroIndex, parts.length - splitOffset));
    }

    /**
     * Walks depth first and collects only non-directory entries. The directories themselves are
     * never added. A missing path or a plain file yields an empty list.
     */
    public static List<Path> listFilesRecursively(File directory) {
        List<Path> found = new ArrayList<>();
        if (!directory.exists() || !directory.isDirectory()) return found;

        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, and that directory is then skipped silently.
        if (files != null) {
            for (File file : files) if (file.isDirectory()) found.addAll(listFilesRecursively(file));
            else found.add(file.toPath());
        }
        return found;
    }

    /**
     * ensureFile returns true when dst already exists, so an existing destination is overwritten,
     * because the default output options truncate. The method returns true after the copy, and
     * false only when ensureFile fails.
     */
    public static boolean copyFile(File src, File dst) throws IOException {
        if (ensureFile(dst)) {
            // Both streams are closed by try-with-resources even if copyStream throws.
            try (InputStream inputStream = openInput(src, new OpenOption[noOptionsY])) {
                try (OutputStream outputStream = newBufferedOutput(dst, new OpenOption[writeOptionCount])) {
                    CryptoUtils.copyStream(inputStream, outputStream);
                    return (copyResult & 1) != 0;
                }
            }
        }
        return copyFailValue != 0;
    }

    /**
     * Builds an 8-byte key from decodeKey, most significant byte first, and initialises a
     * decrypting cipher with an all-zero IV. The loop runs only i = 0, so case 0 fills all four
     * cipherTexts slots. Any Throwable, checked or not, escapes through rethrow without being
     * wrapped.
     */
    private static void initCipherTexts() {
        timeSeedC = 5977462525523706871L;
        long decodeKey = timeSeedC ^ 0xe751dc826c1ad92dL;
        try {
            Cipher first = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte) (decodeKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8*i and then right by 56 isolates byte i counted from the top,
                // so key[1] is bits 55..48.
                key[i] = (byte) (decodeKey << i * 8 >>> 56);
            }
            first.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // Only the first batch is loaded here.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        cipherTexts[0] = StringDecoderC.unscramble("", (byte) 95, 70);
                        cipherTexts[1] = StringDecoderC4.decode("", (byte) 95, 65);
                        cipherTexts[2] = CipherStringsTwo.decrypt("", (byte) 95, 69);
                        cipherTexts[3] = StringDecoderD.decrypt("", (byte) 95, 69);
                        break;
                    case 1:
                        cipherTexts[0] = EncodedStrings09.decode("", (byte) 95, 65);
                        cipherTexts[1] = EncodedStrings09.unscramble("", (byte) 95, 70);
                        cipherTexts[2] = ScrambledStrings.unscramble("", (byte) 95, 70);
                        cipherTexts[3] = StringDecoder3.decode("", (byte) 95, 65);
                        break;
                    case 2:
                        cipherTexts[0] = StringCipherM.decipher("", (byte) 95, 68);
                        break;
                    case 4:
                        cipherTexts[0] = StringDecoder2.unmask("", (byte) 95, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Creates missing parent directories first. It returns false if they cannot be made, and
     * otherwise returns the result of createNewFile. A file that already exists with override
     * false counts as success.
     */
    public static boolean createFile(File file, boolean override) throws IOException {
        if (override || !file.exists()) {
            File parent = file.getParentFile();
            // Checking parent != null covers a bare file name, which resolves against the working
            // directory and needs no mkdirs.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return mkdirFailed != 0;
            }
            return file.createNewFile();
        }
        return mkdirsNoop != 0;
    }

    /**
     * The input stream is not closed here; it stays with the caller, and only the output is
     * closed.
     */
    public static void copyStreamTo(InputStream input, File dst) throws IOException {
        try (OutputStream outputStream = newBufferedOutput(dst, new OpenOption[bufferSize])) {
            CryptoUtils.copyStream(input, outputStream);
        }
    }

    /**
     * Looks up a static method of this class by its one-character name and by a descriptor decoded
     * at runtime. It wraps the handle in a MutableCallSite adapted to the requested type. Any
     * lookup failure becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(FileUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderC.decode("", (byte) 29, 65),
                            FileUtil.class.getClassLoader()
                    )).asType(invokedType));

        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.unscramble("", (byte) 29, 70) +
                    invokedName + StringCipherE.decode("", (byte) 29, 65) +
                    invokedType.toString(), e);
        }
    }

    /**
     * Returns whatever CryptoUtils.digestStream produces for the whole file, and closes the stream
     * afterwards.
     */
    public static String computeDigest(File file, MessageDigest digest) throws IOException {
        try (BufferedInputStream inputStream = openInput(file, new OpenOption[readOptionCount2])) {
            return CryptoUtils.digestStream(inputStream, digest);
        }
    }

    /**
     * Age is now minus the creation time, in milliseconds. A file created 10000 ms ago with time
     * 5000 gives 10000 >= 5000, so the result is true. Symbolic links are followed because the
     * LinkOption array is empty.
     */
    public static boolean isOlderThan(File file, long time) throws IOException {
        long creationTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[linkOptionCount])
                .creationTime().toMillis();
        return System.currentTimeMillis() - creationTime >= time
                ? (olderTrue & 1) != 0 : (olderFalse & 1) != 0;
    }

    /**
     * Because createFlag is 0, this never overrides, so an existing file is left alone and
     * reported as present.
     */
    public static boolean ensureFile(File file) throws IOException {
        return createFile(file, createFlag != 0);
    }

    /**
     * The code-source location is URL-encoded, so sequences such as %20 are decoded using the
     * charset named by callSite2. An unsupported charset name is rethrown unchecked.
     */
    public static File getJarLocation(Class<?> clazz) {
        try {
            return new File(URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation()
                    .getPath(), callSite2(keyA, keyB ^ keyD)));

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false when the destination cannot be created, and true after a full copy. A missing
     * resource throws IOException whose message is the callSite3 prefix followed by the name.
     */
    public static boolean extractResource(String name, File dst) throws IOException {
        // try-with-resources accepts a null resource and simply skips closing it, which lets the
        // null check run inside the block.
        try (InputStream in = CryptoUtils.getResourceStream(name)) {
            if (in == null) {
                throw new IOException(callSite3(missingCode, missingMessageSeed) + name);
            }

            if (!ensureFile(dst)) return (maxAge & 1) != 0;
            copyStreamTo(in, dst);
            return (okResult & 1) != 0;
        }
    }

    @CheckReturnValue
    public static BufferedInputStream newBufferedInput(File file, int bufferSize, OpenOption... openOptions) throws IOException {
        // BufferedInputStream rejects a buffer size of zero or less with IllegalArgumentException.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), openOptions), bufferSize);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The
     * children's results are ignored, so the returned value reflects only the final delete, which
     * fails if any child remained.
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
     * rotationPolicy is a format string given one argument, the counter, starting at 0. With a
     * policy of log-%d.txt, it tries log-0.txt, log-1.txt and so on in the parent directory, and
     * returns the first name that does not exist. Only the parent of file is used. Nothing is
     * created, so the name is free only at the moment it is checked.
     */
    public static File nextAvailableFile(File file, String rotationPolicy) {
        int rotation = nameCounter;
        File parent = file.getParentFile();
        File nextFile;
        do {
            Object[] args = new Object[formatArgCount];
            args[zeroIndexP] = rotation++;
            nextFile = new File(parent, String.format(rotationPolicy, args));
        } while (nextFile.exists());
        return nextFile;
    }

    @CheckReturnValue
    public static BufferedOutputStream newBufferedOutput(File file, OpenOption... openOptions) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), openOptions));
    }

    // Resolved by name from bootstrap(), so the name must stay as it is.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants to derive the DES key. All call sites pass one
        // of two shared keys, so the same key always yields the same plaintext for a given slot.
        long decodeKey = key ^ 0x79L ^ 0xe751dc826c1ad92dL;
        // Lazy and unsynchronised: two threads may both decrypt the same slot, but they store
        // equal strings, so either write leaves the cache correct.
        if (plainTexts[i] == null) {
            Cipher first;
            SecretKeyFactory factory;
            try {
                first = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages3.decrypt("", (byte) 0, 69));
            }
            byte[] keys = new byte[8];
            keys[0] = (byte) (decodeKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keys[j] = (byte) (decodeKey << j * 8 >>> 56);
            }
            first.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keys)), new IvParameterSpec(new byte[8]));
            // cipherTexts[i] is Base64-decoded before decryption, and the plaintext bytes are read
            // back as UTF-8.
            plainTexts[i] = new String(first.doFinal(Base64.getDecoder().decode(cipherTexts[i])), StandardCharsets.UTF_8);
        }
        return plainTexts[i];
    }

    @CheckReturnValue
    public static BufferedInputStream openInput(File file, OpenOption... openOptions) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), openOptions));
    }

    @CheckReturnValue
    public static BufferedOutputStream openOutput(File file, int bufferSize, OpenOption... options) throws IOException {
        // Like newBufferedOutput, but with an explicit buffer size. Empty options mean create,
        // truncate and write.
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
    }

    /**
     * Base64 output is pure ASCII, so decoding it with the platform default charset gives the same
     * text on any ASCII-compatible platform.
     */
    public static String readBase64(File file) throws IOException {
        try (InputStream inputStream = openInput(file, new OpenOption[readOptionCount])) {
            byte[] bytes = CryptoUtils.readAllBytes(inputStream);
            return new String(Base64.getEncoder().encode(bytes));
        }
    }

    /**
     * The cast to T is erased at runtime, so checked exceptions pass through unwrapped. Callers
     * write throw rethrow(t) only so the compiler sees the branch end; the method itself never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0, and cell 1 is reserved for the bootstrap handle. The first caller links the
     * site; later calls reuse it, or rethrow the cached LinkageError if linking failed.
     */
    private static String callSite0(int i, long key) {
        CallSiteCache record = CallSiteCache.cells.get(0);
        if (record == null) {
            try {
                record = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);

            } catch (LinkageError error) {
                record = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. site() has already checked that
            // the target has decodeType(), so this call matches.
            return (String) ((CallSite) record.get()).getTarget().invokeExact(i, key);

        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method once and caches either the handle or the LinkageError in cell
     * 1, which all four call sites share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache record = CallSiteCache.cells.get(1);
        if (record == null) {
            try {
                record = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(FileUtil.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError, so the cache
                // only ever stores Errors.
                record = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                record = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) record.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decodeType() {
        Class<?>[] classes = {int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same scheme as callSite0, but on cell 2.
     */
    private static String callSite1(int i, long key) {
        CallSiteCache record = CallSiteCache.cells.get(2);
        if (record == null) {
            try {
                record = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);

            } catch (LinkageError error) {
                record = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) record.get()).getTarget().invokeExact(i, key);

        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same scheme as callSite0, but on cell 3.
     */
    private static String callSite2(int i, long key) {
        CallSiteCache record = CallSiteCache.cells.get(3);
        if (record == null) {
            try {
                record = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);

            } catch (LinkageError error) {
                record = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) record.get()).getTarget().invokeExact(i, key);

        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same scheme as callSite0, but on cell 4.
     */
    private static String callSite3(int i, long key) {
        CallSiteCache record = CallSiteCache.cells.get(4);
        if (record == null) {
            try {
                record = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);

            } catch (LinkageError error) {
                record = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) record.get()).getTarget().invokeExact(i, key);

        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Write-once cell holding either a linked object or the error from linking it. An instance
     * stores one outcome, and get() replays it.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first record into a cell. Reading the cell back returns that
         * winner, so racing threads all use the same link.
         */
        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType. The result must be a CallSite whose target has
         * exactly that type. Errors propagate as they are, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;

            } catch (Error error) {
                throw error;

            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));

            } catch (Error error) {
                throw error;

            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The original cause, or the exception itself
         * when there is none, becomes the cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
