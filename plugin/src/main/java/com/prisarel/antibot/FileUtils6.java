/*
 * Static helpers that open buffered file streams, copy streams and classpath resources into files,
 * hash file contents, walk and delete directory trees, pick unused file names and check file age.
 * Copy and extract methods first call isExistingFile, which goes through prepareFile to decide
 * whether the destination may be written and to create its parent folders. Option-array lengths,
 * close indices and boolean results come from static ints set in the static initializer. Message
 * and charset texts come from call sites that are linked on first use and cached in
 * CallSiteLinkage.cells.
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
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileUtils6 {

    /**
     * The charset site is called with this index and with charsetSiteKey XOR charsetSiteMask as
     * its key, as getClassLocation does.
     */
    private static int charsetSiteIndex;
    private static long charsetSiteKey;
    private static long cipherSeed;
    private static long charsetSiteMask;
    /**
     * First number uniqueFileName tries. The static block sets it to 0, because 0 shifted either
     * way stays 0.
     */
    private static int firstFileNumber;
    private static int formatArgCount;
    private static int formatArgSlot;
    private static int listStartIndex;
    private static int deleteStartIndex;
    private static int unusedZero;
    private static int unusedZeroSecond;
    private static int unusedZeroThird;
    /**
     * Length of the OpenOption array computeDigest passes. It is Integer.reverse(0), which is 0,
     * so the file opens with default read options.
     */
    private static int digestOpenOptionCount;
    /**
     * Index read from a one-element list that holds the stream. Index 0 returns the stream itself,
     * and any other value would throw IndexOutOfBoundsException before close runs.
     */
    private static int digestCloseIndex;
    private static int digestFailCloseIndex;
    private static int copyInputOptionCount;
    private static int copyOutputOptionCount;
    /**
     * Only the lowest bit of this value is returned by copyFile after a finished copy. The static
     * block leaves it at 1, so a finished copy returns true.
     */
    private static int copyDoneResult;
    private static int copyOutputCloseIndex;
    private static int copyInputCloseIndex;
    private static int copyOutputFailCloseIndex;
    private static int copyInputFailCloseIndex;
    /**
     * Compared with 0 when the destination may not be written. It is 0, so that case returns
     * false.
     */
    private static int copySkippedResult;
    private static int messageSiteIndex;
    private static long messageSiteKey;
    private static long messageSiteMask;
    /**
     * extractSkippedResult is 0 and extractDoneResult is 1, so extractResource returns false when
     * it skips and true when it copies.
     */
    private static int extractSkippedResult;
    private static int extractSkippedCloseIndex;
    private static int extractDoneResult;
    private static int extractDoneCloseIndex;
    private static int extractFailCloseIndex;
    private static int writeOptionCount;
    private static int writeCloseIndex;
    private static int writeFailCloseIndex;
    /**
     * Becomes prepareFile's overwrite argument when nonzero. It is 0, so isExistingFile refuses
     * files that already exist.
     */
    private static int overwriteFlag;
    private static int unusedOne;
    private static int unusedZeroFourth;
    /**
     * Length of the LinkOption array given to readAttributes. At 0, symbolic links are followed.
     */
    private static int linkOptionCount;
    /**
     * olderResult is 1 and newerResult is 0, so isOlderThan returns true only on the older branch.
     */
    private static int olderResult;
    private static int newerResult;
    private static int stringPoolSize;
    private static int decodedStringsSize;
    private static String[] stringPool;
    /**
     * The static block sizes this table to 2, and initStrings fills slots 0 and 1.
     */
    private static String[] decodedStrings;

    /**
     * Reads the whole file through a default-buffered stream and hands it to
     * StreamUtils2.digestToHex, whose hex text is returned. The stream is closed on success and on
     * failure, and a failure is rethrown unchanged after the close. The caller's MessageDigest is
     * used as given.
     */
    public static String computeDigest(File file, MessageDigest digest) throws IOException {
        InputStream stream = openBufferedInputStream(file, new OpenOption[digestOpenOptionCount]);
        String result;
        try {
            result = StreamUtils2.digestToHex(stream, digest);
        } catch (Throwable e) {
            // Closing before the rethrow keeps a hashing failure from leaving the file open.
            if (Collections.singletonList(stream).get(digestFailCloseIndex) != null) {
                stream.close();
            }
            throw e;
        }
        if (Collections.singletonList(stream).get(digestCloseIndex) != null) {
            stream.close();
        }
        return result;
    }

    /**
     * Depth-first walk that collects paths of non-directory entries only. Folders themselves are
     * never added. A missing path, a plain file, or a folder whose listFiles returns null adds
     * nothing. Example: folder a holding b.txt and sub/c.txt yields a/b.txt and a/sub/c.txt, in
     * whatever order listFiles reports.
     */
    public static List<Path> listFilesRecursively(File dir) {
        List<Path> result = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        result.addAll(listFilesRecursively(file));
                    } else {
                        result.add(file.toPath());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) returning Object. It finds a static
     * method of this class using a name built from a byte array and a descriptor returned by
     * DescriptorDecoder. It then adapts that method to the requested type with asType and wraps it
     * in a MutableCallSite. Any failure becomes a RuntimeException whose message joins decoded
     * text, the requested name and the type.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FileUtils6.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 85, 67), FileUtils6.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decode("",
                    (byte) 85, 70) + name + ErrorSuffixDecoder.decode("", (byte) 85, 69)
                    + type.toString(), e);
        }
    }

    @CheckReturnValue
    public static BufferedInputStream openBufferedInputStream(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    // Fills the decoded string table once the DES cipher is set up.
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The DES key comes from cipherSeed XOR a constant, packed big-endian into the eight key
        // bytes below.
        cipherSeed = -602922212280607213L;
        long seed = cipherSeed ^ 0xe74db37265ad85d3L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (seed >>> 56);
        for (int index = 1; index < 8; index++) {
            // Byte i holds the i-th highest byte of seed. Shifting left by 8*i drops the higher
            // bytes, and >>> 56 keeps the top one, so index 1 gets bits 55 to 48.
            keyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With rounds set to 1, the loop runs once, as round 0, which fills slots 0 and 1.
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    decodedStrings[0] = InitTextDecoder.decode("",
                            (byte) 74, 65);
                    decodedStrings[1] = PoolTextDecoder.decode("",
                            (byte) 74, 65);
                    break;
                case 1:
                    decodedStrings[0] = FallbackTextDecoder.decode("",
                            (byte) 74, 69);
                    decodedStrings[1] = DescriptorDecoder.decodeSecondary("",
                            (byte) 74, 68);
                    break;
                case 2:
                    decodedStrings[0] = AlternateTextDecoder.decode("",
                            (byte) 74, 69);
                    break;
                case 4:
                    decodedStrings[0] = PoolTextDecoder.decode("",
                            (byte) 74, 65);
                    break;
                default:
                    break;
            }
        }
    }

    @CheckReturnValue
    public static BufferedInputStream openSizedBufferedInputStream(File file, int size, OpenOption... options)
            throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), size);
    }

    @CheckReturnValue
    public static BufferedOutputStream openDefaultBufferedOutputStream(File file, OpenOption... options)
            throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutputStream(File file,
                                                                int size,
                                                                OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), size);
    }

    /**
     * Writes everything left in input into dest and replaces any earlier content. Only the output
     * opened here is closed, so the caller still owns and closes input. It does not call
     * prepareFile, so dest's parent folder must already exist.
     */
    public static void copyStreamToFile(InputStream input, File dest) throws IOException {
        OutputStream output = openDefaultBufferedOutputStream(dest, new OpenOption[writeOptionCount]);
        try {
            StreamUtils2.copyStream(input, output);
        } catch (Throwable e) {
            if (Collections.singletonList(output).get(writeFailCloseIndex) != null) {
                output.close();
            }
            throw e;
        }
        if (Collections.singletonList(output).get(writeCloseIndex) != null) {
            output.close();
        }
    }

    /**
     * Copies a classpath resource into destination and reports whether it wrote. A missing
     * resource raises IOException with the site text followed by the path. If isExistingFile
     * refuses the destination because it already exists, nothing is copied and false is returned.
     * Otherwise parent folders are created, the copy runs and true is returned.
     */
    public static boolean extractResource(String path,
                                          File destination) throws IOException {
        InputStream input = StreamUtils2.getResourceStream(path);
        int result;
        int closeIndex;
        try {
            // When input is null, the catch below gets null back from the list and skips close.
            if (input == null)
                throw new IOException(messageSite(messageSiteIndex, messageSiteKey ^ messageSiteMask) + path);
            if (!isExistingFile(destination)) {
                result = extractSkippedResult;
                closeIndex = extractSkippedCloseIndex;
            } else {
                copyStreamToFile(input, destination);
                result = extractDoneResult;
                closeIndex = extractDoneCloseIndex;
            }
        } catch (Throwable e) {
            if (Collections.singletonList(input).get(extractFailCloseIndex) != null) {
                input.close();
            }
            throw e;
        }
        if (Collections.singletonList(input).get(closeIndex) != null) {
            input.close();
        }
        // result holds 1 after a copy or 0 after a skip, and its lowest bit becomes the boolean.
        return (result & 1) != 0;
    }

    /**
     * Measures from creationTime, not from the last-modified time. Example: a file created 10000
     * ms ago, checked with ageMillis 5000, gives 10000 >= 5000, so olderResult is used and the
     * method returns true. An exact match also counts as older.
     */
    public static boolean isOlderThan(File file, long ageMillis) throws IOException {
        FileTime age = Files.readAttributes(file.toPath(), BasicFileAttributes.class,
                new LinkOption[linkOptionCount]).creationTime();
        long now = System.currentTimeMillis();
        return now - age.toMillis() >= ageMillis ? (olderResult & 1) != 0 : (newerResult & 1) != 0;
    }

    /**
     * Tries nameFormat with k = 0, 1, 2 and so on inside out's parent folder, and returns the
     * first name that does not exist. out's own name is not used. Example: "log-%d.txt" with
     * log-0.txt and log-1.txt present returns log-2.txt. Nothing is created, and nameFormat needs
     * a numeric conversion so that each pass yields a new name.
     */
    public static File uniqueFileName(File out, String nameFormat) {
        int k = firstFileNumber;
        File dir = out.getParentFile();
        File send;
        do {
            send = new File(dir, String.format(nameFormat, k++));
        } while (send.exists());
        return send;
    }

    /**
     * Returns false without opening source when destination already exists. The output sits inside
     * the input's try, so a failure while opening or writing the output still closes the input. On
     * success each stream is closed once, output first.
     */
    public static boolean copyFile(File source, File destination) throws IOException {
        if (!isExistingFile(destination)) return copySkippedResult != 0;
        InputStream input = openBufferedInputStream(source, new OpenOption[copyInputOptionCount]);
        int result;
        try {
            OutputStream output = openDefaultBufferedOutputStream(destination,
                    new OpenOption[copyOutputOptionCount]);
            try {
                StreamUtils2.copyStream(input, output);
                result = copyDoneResult;
            } catch (Throwable e) {
                if (Collections.singletonList(output).get(copyOutputFailCloseIndex) != null) {
                    output.close();
                }
                throw e;
            }
            if (Collections.singletonList(output).get(copyOutputCloseIndex) != null) {
                output.close();
            }
        } catch (Throwable e) {
            if (Collections.singletonList(input).get(copyInputFailCloseIndex) != null) {
                input.close();
            }
            throw e;
        }
        if (Collections.singletonList(input).get(copyInputCloseIndex) != null) {
            input.close();
        }
        return (result & 1) != 0;
    }

    /**
     * Turns the path of the class's code-source URL into a File. URLDecoder undoes escapes such as
     * %20 and also turns '+' into a space. The charset name comes from charsetSite, and an
     * unsupported name surfaces as RuntimeException.
     */
    public static File getClassLocation(Class<?> clas) {
        try {
            return new File(URLDecoder.decode(clas.getProtectionDomain().getCodeSource().getLocation().getPath(),
                    charsetSite(charsetSiteIndex, charsetSiteKey ^ charsetSiteMask)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With overwriteFlag at 0, this returns false for any existing file. Otherwise it creates
     * missing parent folders and returns true.
     */
    public static boolean isExistingFile(File file) throws IOException {
        return prepareFile(file, overwriteFlag != 0);
    }

    // Returns false when the file already exists and may not be replaced; otherwise creates its parent folders.
    public static boolean prepareFile(File file, boolean overwrite) throws IOException {
        if (file.exists() && !overwrite) {
            return false;
        }
        File parent = file.getParentFile();
        // A bare file name has no parent, so no folder is created.
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        return true;
    }

    /**
     * Deletes children before the folder itself, because File.delete cannot remove a non-empty
     * directory. Only the top-level result is returned. A failed child leaves the folder
     * non-empty, so that final delete then fails and false results.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }
        return file.delete();
    }

    // Resolves a text through the lazily linked call site in cell 0.
    private static String messageSite(int index, long key) {
        // The first call links cell 0 by running the bootstrap handle with this class's lookup and
        // the (int, long)String type. A LinkageError is stored in place of the site and rethrown
        // by get on this call and every later one. Because keep uses compareAndSet, threads racing
        // on the first call end up with the same entry.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exact types: an int, a long, and a cast to String that matches
            // siteType. Any other combination throws WrongMethodTypeException, which pass rethrows
            // unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looked up once into cell 1 and shared by messageSite and charsetSite. failure turns a
     * reflective exception into a LinkageError that is cached, so later calls rethrow it and do
     * not retry the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(FileUtils6.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Gives (Lookup, String, MethodType)Object, the shape of the arguments
        // CallSiteLinkage.site passes and the signature c has.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Gives (int, long)String, which matches the invokeExact calls. site checks each linked
        // target's type against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the charset name through the lazily linked call site in cell 2.
    private static String charsetSite(int index, long key) {
        // Cell 2 is linked apart from cell 0, so one site failing to link does not fail the other.
        // Both still depend on the handle in cell 1.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Integer.reverse(0) is 0, and Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0,
        // which gives 1.
        charsetSiteIndex = Integer.reverse(0);
        charsetSiteKey = Long.reverse(-4000802045744413201L);
        charsetSiteMask = Long.reverse(1008806316530991104L);
        // An int shift uses only the low five bits of its count, so 0 >>> 54 acts as 0 >>> 22.
        // With 0 shifted, every term is 0.
        firstFileNumber = (0 >>> 54 | 0 << ~54 + 1) & ~0;
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgSlot = 0 >>> 162 | 0 << -162;
        listStartIndex = Integer.reverse(0);
        deleteStartIndex = Integer.reverse(0);
        unusedZero = Integer.reverse(0);
        unusedZeroSecond = (0 >>> 214 | 0 << -214) & ~0;
        unusedZeroThird = (0 >>> 66 | 0 << ~66 + 1) & ~0;
        digestOpenOptionCount = Integer.reverse(0);
        digestCloseIndex = 0 >>> 131 | 0 << -131;
        digestFailCloseIndex = (0 >>> 119 | 0 << -119) & ~0;
        copyInputOptionCount = Integer.reverse(0);
        copyOutputOptionCount = Integer.reverse(0);
        // The counts 211 and -211 reduce to 19 and 13. 524288 is 2^19, so >>> 19 gives 1, while <<
        // 13 pushes the bit past bit 31 and leaves 0. The result is 1.
        copyDoneResult = (524288 >>> 211 | 524288 << ~211 + 1) & ~0;
        copyOutputCloseIndex = Integer.reverse(0);
        copyInputCloseIndex = Integer.reverse(0);
        copyOutputFailCloseIndex = 0 >>> 187 | 0 << -187;
        copyInputFailCloseIndex = Integer.reverse(0);
        copySkippedResult = (0 >>> 224 | 0 << ~224 + 1) & ~0;
        messageSiteIndex = Integer.reverse(Integer.MIN_VALUE);
        messageSiteKey = Long.reverse(-4000802045744413201L);
        messageSiteMask = Long.reverse(1008806316530991104L);
        extractSkippedResult = (0 >>> 123 | 0 << ~123 + 1) & ~0;
        extractSkippedCloseIndex = Integer.reverse(0);
        extractDoneResult = Integer.reverse(Integer.MIN_VALUE);
        extractDoneCloseIndex = Integer.reverse(0);
        extractFailCloseIndex = 0 >>> 40 | 0 << ~40 + 1;
        writeOptionCount = Integer.reverse(0);
        writeCloseIndex = 0 >>> 64 | 0 << ~64 + 1;
        writeFailCloseIndex = 0 >>> 213 | 0 << -213;
        overwriteFlag = Integer.reverse(0);
        unusedOne = Integer.reverse(Integer.MIN_VALUE);
        unusedZeroFourth = Integer.reverse(0);
        linkOptionCount = (0 >>> 67 | 0 << ~67 + 1) & ~0;
        olderResult = Integer.reverse(Integer.MIN_VALUE);
        newerResult = 0 >>> 158 | 0 << ~158 + 1;
        // Reversing bit 30 lands it at bit 1, so the pool gets 2 slots.
        stringPoolSize = Integer.reverse(1073741824);
        // 8388608 is 2^23. The counts reduce to 22 and 10, which give terms of 2 and 0, so the
        // table has exactly the 2 slots initStrings writes.
        decodedStringsSize = (8388608 >>> 214 | 8388608 << -214) & ~0;
        stringPool = new String[stringPoolSize];
        decodedStrings = new String[decodedStringsSize];
        // Must run after decodedStrings is allocated. A crypto setup failure aborts class
        // initialization with ExceptionInInitializerError, and later uses of the class then fail
        // with NoClassDefFoundError.
        try {
            initStrings();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Caches lazily linked call sites and any linkage failure.
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the message site, slot 1 the bootstrap handle and slot 2 the charset site.
         * A null slot means it has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        /**
         * The linked CallSite or MethodHandle, which is null when error is set.
         */
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the slot is still empty, then returns whatever the slot holds. If a
         * racing thread got there first, its entry wins and this value is dropped.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the same cached error on every call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. The ClassCastException and WrongMethodTypeException
         * thrown here are not Errors, so they reach the caller wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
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

        /**
         * Requires a bootstrap that takes at least two parameters, the first being a Lookup. It
         * invokes the bootstrap and passes the result through identity of the class in args[2],
         * which casts it to that type. A mismatch becomes BootstrapMethodError.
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
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            // Each error here is newly built with no cause set, so this single initCause succeeds.
            // It attaches the original cause, or the exception itself if it has none.
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        /**
         * Throws any throwable, checked or not, without wrapping, because the cast to T is erased.
         * The RuntimeException return type lets callers write throw pass(x) so the compiler treats
         * that path as ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
