/*
 * File helpers that find where a class was loaded from, build and strip file names, read, hash,
 * copy and create files, and delete folder trees, with the few strings they need stored encrypted
 * and decoded on first use. Public methods open buffered NIO streams through openInput/openOutput
 * and call createFile before writing. Each decrypt* helper links a call site once and caches it in
 * CallSiteLinkage.cells (slots 0, 2, 3 and 4, with slot 1 for the bootstrap handle). That call
 * site's target decrypts one entry of encodedStrings and caches the text in decodedStrings. The
 * static block fills encodedStrings, so it must finish before any decrypt call, and numeric
 * constants come from Integer.reverse/Long.reverse, e.g. Integer.reverse(0x80000000) is 1.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JarLocator {
    /**
     * Integer.reverse moves bit 29 to bit 2, so the cache has 4 slots, one per encoded string.
     */
    private static final int decodedCount = Integer.reverse(0x20000000);
    private static final String[] decodedStrings = new String[decodedCount];

    /**
     * Also 4; a() indexes encodedStrings and decodedStrings in parallel, so both sizes must match.
     */
    private static final int encodedCount = Integer.reverse(0x20000000);
    private static final String[] encodedStrings = new String[encodedCount];
    /**
     * A compile-time constant, so it already holds its value when init() runs from the static
     * block, unlike the Long.reverse fields declared further down.
     */
    private static final long seedKey = -3702936584274872967L;
    static {
        // Runs after both arrays above exist; fields declared below are still zero at this point,
        // so init() must not read them.
        init();
    }

    private static final long encodingKeyA = Long.reverse(-7012388062636197581L);
    private static final long encodingKeyB = Long.reverse(7493989779944505344L);
    private static final int encodingIndex = Integer.reverse(0);
    
    /**
     * Returns the jar file or class folder the class was loaded from, with URL escapes such as %20
     * turned back into characters using the charset name decrypted from slot 0 (encodingIndex is
     * 0, key encodingKeyA ^ encodingKeyB). getCodeSource() can be null, for example for bootstrap
     * classes, and then this throws NullPointerException.
     */
    public static File locate(Class<?> clazz) {
        try {
            String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
            String decodedPath = URLDecoder.decode(path, decryptEncoding(encodingIndex, encodingKeyA ^ encodingKeyB));
            return new File(decodedPath);
        } catch (UnsupportedEncodingException e) {
            // Only reached if the decrypted charset name is unsupported; wrapping keeps locate
            // free of checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Slot 1 holds the split regex; singleSegment and trimCount are 1, joinIndex is 2 and
     * startIndex is 0.
     */
    private static final int regexIndex = Integer.reverse(0x80000000);
    private static final long regexKey = Long.reverse(-671319787298539213L);
    private static final int singleSegment = Integer.reverse(0x80000000);
    private static final int joinIndex = Integer.reverse(0x40000000);
    /**
     * ~(-1) is 0, 0 << 8 is 0 and ~0 is -1, so joinIndex & joinMask stays 2.
     */
    private static final int joinMask = ~(~(-1) << 8);
    private static final long joinKey = Long.reverse(-671319787298539213L);
    private static final int startIndex = Integer.reverse(0x00);
    private static final int trimCount = Integer.reverse(0x80000000);
    /**
     * Splits the name on the decrypted regex and, when there are at least two pieces, rejoins all
     * but the last with the decrypted separator from slot 2. For a name that splits into 3 pieces,
     * copyOfRange(split, 0, 2) keeps the first two.
     */
    public static String stripExtension(File file) {
        String fileName = file.getName();
        String[] split = fileName.split(decryptRegex(regexIndex, regexKey));
        // With one piece there is nothing to drop, so the whole name is returned; an empty name
        // also takes this path, since splitting it gives one empty piece.
        if (split.length == singleSegment) {
            return fileName;
        }
        return String.join(decryptJoin(joinIndex & joinMask, joinKey), Arrays.copyOfRange(split, startIndex, split.length - trimCount));
    }

    private static final int nameCounter = Integer.reverse(0x00);
    private static final int argCount = Integer.reverse(0x80000000);
    private static final int argIndex = Integer.reverse(0x00);
    /**
     * Formats pattern with 0, 1, 2, … as its single argument and returns the first resulting name
     * that does not exist beside file. With the pattern "x%d", x0 is returned if absent, otherwise
     * x1, and so on. When file has no parent, the names resolve against the working directory.
     */
    public static File uniqueFile(File file, String pattern)  {
        int id = nameCounter;
        File parent = file.getParentFile();
        File uniqueFile;
        do {
            // argCount is 1, so the pattern gets exactly one Integer, placed at argIndex 0.
            Object[] args = new Object[argCount];
            args[argIndex] = id++;
            String name = String.format(pattern, args);
            uniqueFile = new File(parent, name);
        } while (uniqueFile.exists());
        return uniqueFile;
    }

    private static final int readOptionCount = Integer.reverse(0);
    public static String readBase64(File file) throws IOException {
        // The empty option array makes Files.newInputStream open for plain reading; the whole
        // content is read and returned as standard Base64 text.
        try (InputStream in = openInput(file, new OpenOption[readOptionCount])) {
            return new String(Base64.getEncoder().encode(StreamUtils.readFully(in)));
        }
    }

    private static final int digestOptionCount = Integer.reverse(0x00);
    public static String digestFile(File file, MessageDigest md) throws IOException {
        // StreamUtils.digestStream computes the hash over the buffered stream; this method closes
        // the stream, while md stays with the caller.
        try (InputStream in = openInput(file, new OpenOption[digestOptionCount])) {
            return StreamUtils.digestStream(in, md);
        }
    }

    private static final int copySourceOptionCount = Integer.reverse(0x00);
    private static final int copyTargetOptionCount = Integer.reverse(0x00);
    private static final int fileCopied = Integer.reverse(0x80000000);
    private static final int copyFailedResult = Integer.reverse(0x00);
    /**
     * Returns false only when createFile(target) does. An existing target makes createFile return
     * true, and Files.newOutputStream with no options then truncates it, so the old content is
     * overwritten.
     */
    public static boolean copyFile(File src, File target) throws IOException {
        if (createFile(target)) {
            try (InputStream in = openInput(src, new OpenOption[copySourceOptionCount]);
                 OutputStream out = openOutput(target, new OpenOption[copyTargetOptionCount])) {
                StreamUtils.copyStream(in, out);
                // fileCopied is 1, so this returns true.
                return fileCopied == 1;
            }
        }
        // copyFailedResult is 0, so this returns false.
        return copyFailedResult != 0;
    }

    private static final int messageIndex = Integer.reverse(0xC0000000);
    private static final long messageKeyA = Long.reverse(-7012388062636197581L);
    private static final long messageKeyB = Long.reverse(7493989779944505344L);
    private static final int skipResult = Integer.reverse(0x00);
    private static final int resourceCopied = Integer.reverse(0x80000000);
    /**
     * Copies a resource opened through StreamUtils.openResource into target, with the same
     * create-then-overwrite rules as copyFile.
     */
    public static boolean copyResource(String resource, File target) throws IOException {
        try (InputStream in = StreamUtils.openResource(resource)) {
            // A missing resource is an error rather than a false result; the message is the text
            // decrypted from slot 3 followed by the resource name.
            if (in == null) {
                throw new IOException(decryptMessage(messageIndex, messageKeyA ^ messageKeyB) + resource);
            }
            if (!createFile(target)) {
                // skipResult is 0, so the result is false when the parent folders or the file
                // cannot be created.
                return skipResult == 1;
            }
            copyToFile(in, target);
            return resourceCopied == 1;
        }
    }

    private static final int writeOptionCount = Integer.reverse(0);
    /**
     * Creates or truncates target and copies in into it; only the output stream opened here is
     * closed, so in remains the caller's to close.
     */
    public static void copyToFile(InputStream in, File target) throws IOException {
        try (OutputStream out = openOutput(target, new OpenOption[writeOptionCount])) {
            StreamUtils.copyStream(in, out);
        }
    }

    private static final int overwriteFlag = Integer.reverse(0);
    private static final int existingResult = Integer.reverse(0x80000000);
    private static final int mkdirFailResult = Integer.reverse(0);
    public static boolean createFile(File target) throws IOException {
        // overwriteFlag is 0, so this is createFile(target, false).
        return createFile(target, overwriteFlag != 0);
    }

    private static final int linkOptionCount = Integer.reverse(0);
    private static final int olderFlag = Integer.reverse(0x80000000);
    private static final int newerFlag = Integer.reverse(0);

    /**
     * Without overwrite, an existing target returns true (existingResult is 1). A missing parent
     * that mkdirs cannot create returns false. Otherwise the result of createNewFile is returned.
     * With overwrite true and an existing file, createNewFile returns false, so the result is
     * false in that case.
     */
    public static boolean createFile(File target, boolean overwrite) throws IOException {
        if (!overwrite && target.exists()) {
            return existingResult != 0;
        }
        File parent = target.getParentFile();
        // A null parent means the path has no folder part, so there is nothing to create.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return mkdirFailResult != 0;
        }
        return target.createNewFile();
    }

    /**
     * True when at least ms milliseconds have passed since the file's creation time, so ms 0 is
     * true for any file not dated in the future. The empty LinkOption array means symbolic links
     * are followed.
     */
    public static boolean isOlderThan(File file, long ms) throws IOException {
        Path path = file.toPath();
        long creationTime = Files.readAttributes(path, BasicFileAttributes.class, new LinkOption[linkOptionCount])
                .creationTime()
                .toMillis();
        long now = System.currentTimeMillis();
        return (now - creationTime >= ms) ? olderFlag == 1 : newerFlag == 1;
    }

    /**
     * Removes children first, because File.delete fails on a non-empty folder. Child results are
     * ignored, and the return value covers only file itself, so a folder whose child stayed behind
     * gives false. If listFiles returns null, the children are left and the final delete fails.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    JarLocator.deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    @CheckReturnValue
    public static BufferedInputStream openInput(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
    }

    @CheckReturnValue
    public static BufferedInputStream openInput(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream openOutput(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
    }

    @CheckReturnValue
    public static BufferedOutputStream openOutput(File file, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    // Each call site is linked once through the bootstrap method and cached in CallSiteLinkage.cells.
    private static String decryptRegex(int index, long key) {
        // Uses slot 0 of cells; the other decoders use 2, 3 and 4 and bootstrapHandle uses 1, so
        // the indices must stay distinct.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // keep stores only the first result through compareAndSet, so threads racing here
                // all get the same call site.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                // A link failure is cached as well, and every later call rethrows that same error
                // from get().
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the exact (int,long)String type, which site() already checked
            // against decoderType(); the String cast is part of that exact type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows any throwable unchanged, checked exceptions included.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptJoin(int index, long key) {
        // Slot 2, linked the same way as decryptRegex; this decodes the separator used by
        // stripExtension.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptMessage(int index, long key) {
        // Slot 3, linked the same way; this decodes the prefix of copyResource's error message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptEncoding(int index, long key) {
        // Slot 4, linked the same way; this decodes the charset name used by locate.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Bootstrap method: binds a call site to the static method of this class named by the byte array.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the call site's type, so a mismatch fails here and
            // is reported together with the requested name and type.
            return new MutableCallSite(lookup.findStatic(JarLocator.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.reveal("", (byte) 102, 69),
                            JarLocator.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Wraps any lookup or adaptation failure, keeping the original exception as the cause.
            throw new RuntimeException(StringDecoder.unscramble("", (byte) 102, 68) + name
                    + LinkageMessageStrings.unmask("", (byte) 102, 67) + type.toString(), e);
        }
    }

    /**
     * Builds a DES decryptor from seedKey, then fills encodedStrings. numberOfParts is 1, so the
     * loop only visits part 0, which sets all four entries from the helper decoders. Any throwable
     * escapes the static initializer and shows up as ExceptionInInitializerError, leaving the
     * class unusable.
     */
    private static void init() {
        try {
            // The XOR constant here is the same one a() folds into its keys.
            long seededKey = seedKey ^ 0xee84fd158bb01d53L;
            Cipher gaufre = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory spaghetti = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] frommage = new byte[8];
            // Splits the 64-bit key into 8 big-endian bytes, where byte i is (key << 8i) >>> 56;
            // for 0x0102030405060708 that gives 01, 02, … 08. DESKeySpec requires at least 8
            // bytes.
            frommage[0] = (byte)(seededKey >>> 56);
            for (int i = 1; i < 8; i++) {
                frommage[i] = (byte)(seededKey << (i << 3) >>> 56);
            }
            gaufre.init(Cipher.DECRYPT_MODE, spaghetti.generateSecret(new DESKeySpec(frommage)), new IvParameterSpec(new byte[8]));
            int numberOfParts = 1;
            for (int partIndex = 0; partIndex < numberOfParts; partIndex++) {
                switch (partIndex) {
                    case 0: {
                        encodedStrings[0] = MessageSender.unscramble("",(byte) 115,68);
                        encodedStrings[1] = ChannelStringsC.reveal("",(byte) 115,69);
                        encodedStrings[2] = ChannelStringsF.restore("",(byte) 115,70);
                        encodedStrings[3] = ErrorMessageDecoder.decode("",(byte) 115,65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ChannelStringsA.unmask("",(byte) 115,67);
                        encodedStrings[1] = KeyedTextDecoder.restore("",(byte) 115,70);
                        encodedStrings[2] = ChannelStringsD.decode("",(byte) 115,65);
                        encodedStrings[3] = MessageSender.decode("",(byte) 115,65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder.decode("",(byte) 115,65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ChannelStringsG.restore("",(byte) 115,70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable HOME_TEMP_DIR) {
            throw rethrowUnchecked(HOME_TEMP_DIR);
        }
    }

    /**
     * Decodes slot size on first use and returns the cached text afterwards. The DES key is 0x16 ^
     * index ^ the fixed constant, split into bytes as in init, and encodedStrings[size] is
     * Base64-decoded, decrypted and read as UTF-8. size must be 0 to 3. A wrong index value gives
     * BadPaddingException or garbled text. Two threads may both decode the same slot, but they
     * store equal strings.
     */
    private static String a(int size, long index) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = 0x00000016L;
        derivedKey ^= index;
        derivedKey ^= 0xee84fd158bb01d53L;
        if (decodedStrings[size] == null) {
            Cipher gaufre;
            SecretKeyFactory spaghetti;
            try {
                gaufre = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                spaghetti = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception eTEMP_DIR) {
                // Failure to get the cipher or key factory is reported with a decrypted message,
                // and the original exception is not attached.
                throw new RuntimeException(EncodedStringDecoder.decrypt("",(byte) 119,66));
            }
            byte[] frommage = new byte[8];
            frommage[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                frommage[i] = (byte) (derivedKey << (i << 3) >>> 56);
            }
            gaufre.init(Cipher.DECRYPT_MODE, spaghetti.generateSecret(new DESKeySpec(frommage)), new IvParameterSpec(new byte[8]));
            decodedStrings[size] = new String(gaufre.doFinal(Base64.getDecoder().decode(encodedStrings[size])), StandardCharsets.UTF_8);
        }
        return decodedStrings[size];
    }

    /**
     * The cast to T is erased, so the throwable is thrown unchanged while the compiler treats it
     * as unchecked. The RuntimeException return type lets callers write throw rethrowUnchecked(t);
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds one linking outcome per slot of the shared five-slot cells array: either a value or
     * the LinkageError that prevented it. Each slot is written once.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first writer win; the stored entry is read back so
            // a losing thread uses the winner's result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        private Object get() {
            // A stored error is thrown on every call, so a failed link never retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup exception to a LinkageError. An existing LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, anything else becomes
         * IncompatibleClassChangeError, and the cause is chained.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as rethrowUnchecked, used by the decoders' catch blocks.
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Finds the bootstrap handle once and caches it in slot 1. Reflective failures go through
        // failure(), so callers always see a LinkageError, and that cached error is rethrown on
        // every later call.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JarLocator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType)Object type that bootstrap declares.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decoderType() {
        // The (int,long)String type each decoder call site is linked with and invoked at, matching
        // the parameters of the decrypt methods.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

}
