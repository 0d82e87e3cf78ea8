/*
 * Provides file helpers that hash, list, create, copy, Base64-encode, expire-check, number and
 * delete files, and locate the jar a class was loaded from. Streams come from the newBuffered*
 * factories and are always closed in finally blocks, while copying and hashing go through
 * StreamUtils2. The IOException prefix in extractResource and the charset name in locateJar are
 * not literals: they come from decodeMessage and decodeCharset. Those link a method-handle call
 * site through the bootstrap c on first use and cache it in Linkage cells. The resolved method
 * decrypts entries of a Base64 string table with a DES key. The static block at the end sets the
 * result flags and index fields and fills that table, so every helper depends on it having run.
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
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileUtils4 {

    /**
     * Opens the file buffered, lets StreamUtils2.digestToHex consume it with the given digest, and
     * closes the stream in finally even when hashing throws; the digest's state is whatever
     * digestToHex leaves behind.
     */
    public static String digestFile(File file, MessageDigest messageDigest) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = newBufferedInput(file);
            return StreamUtils2.digestToHex(inputStream, messageDigest);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Walks depth-first and collects only non-directory entries, so directories never appear in
     * the result. A root that does not exist, or that is a plain file, yields an empty list,
     * because only entries found inside a directory are added.
     */
    public static List<Path> listFilesRecursive(File file) {
        List<Path> paths = new ArrayList<>();
        if (!file.exists()) {
            return paths;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, and such a directory is
            // silently skipped rather than failing the walk.
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        paths.addAll(listFilesRecursive(f));
                    } else {
                        paths.add(f.toPath());
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Returns whether the file is present afterwards in the non-forced case. With force false an
     * existing file counts as success, a parent that cannot be created counts as failure, and
     * otherwise createNewFile decides.
     */
    public static boolean createFile(File file, boolean force) throws IOException {
        if (!force && file.exists()) {
            // existsResult is set to 1 in the static block, so an existing file returns true here.
            return existsResult != 0;
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            // mkdirFailResult is 0, so failing to create the parent chain returns false without
            // attempting the file.
            return mkdirFailResult != 0;
        }
        // When force is true and the file already exists, this is reached and createNewFile
        // returns false, since it never replaces an existing file.
        return file.createNewFile();
    }

    // Bootstrap for the invokedynamic string sites; resolves the static method "a" by name.
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up the static method named by the byte array, with the type that DescriptorDecoder
        // yields under this class's loader, adapts it with asType to the type the site requests,
        // and wraps it in a MutableCallSite. Linkage.site then checks that this target type equals
        // the requested type.
        try {
            return new MutableCallSite(lookup.findStatic(FileUtils4.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0488\u04aa\u04ac\u048c\u04b0\u04cf\u04c7\u04dd\u04c9\u0498\u04d6\u04cc\u04da\u04d4\u049d\u04c2\u04e4\u04e3\u04db\u04e1\u04db\u04b0",
                    (byte) 57, 67), FileUtils4.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose decoded prefix is
            // followed by the requested name and type, with the original exception kept as cause.
            throw new RuntimeException(MessageDecoderA.decode("\u04c3\u04d0\u04cf\u0492\u04d2\u04ce\u04c9\u04d2\u04dd\u04cc\u0499\u04cc\u04da\u04e1\u04d7\u04d1\u04df\u04e5\u04a1\u0835\u0831\u0839\u0834\u082d\u0839\u0837\u0822\u0833\u081f\u04b7",
                    (byte) 57, 67) + name + MessageDecoderB.decode("\u052f", (byte) 57, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Sets desKey and prepares a DES decrypt cipher, then fills the encrypted string table; any
     * failure escapes unchanged through rethrow. It must run after encodedStrings is allocated,
     * which the static block guarantees.
     */
    static void initEncodedStrings() {
        try {
            desKey = -602922212280607213L;
            // The working key is the stored long XORed with a fixed mask; the 64 bits become the 8
            // key bytes below.
            long desKey2 = desKey ^ 0xE74DB37265AD85D3L;
            Cipher desCipher2 = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (19 + 50),
                    (byte) (46 + 37), (byte) (32 + 15), (byte) (63 + 4), (byte) (29 + 37), (byte) (63 + 4),
                    (byte) (17 + 30), (byte) (8 + 72), (byte) (47 + 28), (byte) (17 + 50), (byte) (37 + 46),
                    (byte) (13 + 40), 80, 97, (byte) (62 + 38), (byte) (8 + 92), (byte) (43 + 62), (byte) (35 + 75),
                    (byte) (13 + 90)}, StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFactory2 = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (10 + 59), 83},
                    StandardCharsets.UTF_8));
            byte[] desKeyBytes2 = new byte[8];
            // Bytes are taken most significant first: for a key 0x0102030405060708, the first byte
            // is 0x01 and shifting left by i*8 then right by 56 gives 0x02 through 0x08 for i = 1
            // to 7.
            desKeyBytes2[0] = (byte) (desKey2 >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyBytes2[i] = (byte) ((desKey2 << (i * 8)) >>> 56);
            }
            DESKeySpec desKeySpec2 = new DESKeySpec(desKeyBytes2);
            SecretKey desSecretKey2 = desKeyFactory2.generateSecret(desKeySpec2);
            // The IV is eight zero bytes, so decryption depends on the key alone.
            IvParameterSpec desIv2 = new IvParameterSpec(new byte[8]);
            desCipher2.init(Cipher.DECRYPT_MODE, desSecretKey2, desIv2);
            // With a bound of 1 only i = 0 runs, so case 0 is the one that fills both table slots,
            // indices 0 and 1 of the two-entry array.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder10.decode("\u017a\u018f\u0187\u0194\u017e\u018b\u0152\u0156\u0199\u0154\u015b\u0161",
                                (byte) 77, 65);
                        encodedStrings[1] = StringDecoder10.decode("\u018a\u0173\u016f\u0183\u0151\u014d\u0163\u0157\u0172\u0198\u0165\u0159\u017d\u0196\u016d\u0199\u0192\u018d\u0196\u0193\u0165\u0159\u0186\u01a0\u0179\u0196\u0197\u0187\u0179\u019e\u01a3\u0186\u0184\u0182\u017f\u0190\u01b0\u0197\u0197\u01b2\u0185\u01a6\u016e\u01b1\u01be\u0188\u01ae\u0178\u0198\u019e\u01a0\u0182\u0182\u0182\u019c\u019e\u0186\u0183\u019d\u01b8\u019b\u0187\u018d\u01c4",
                                (byte) 77, 65);
                        break;
                    case 1:
                        encodedStrings[0] = Decoder2.decodeAlt("\u0574\u056b\u056e\u0556\u0544\u0565\u0541\u0560\u0540\u057e\u0582\u0551",
                                (byte) 77, 69);
                        encodedStrings[1] = Decoder10.decode("\u057a\u0563\u055f\u0573\u0541\u053d\u0553\u0547\u0562\u0588\u0555\u0549\u056d\u0586\u055d\u0589\u0582\u057d\u0586\u0583\u0555\u0549\u0576\u0590\u0569\u0586\u0587\u0577\u0569\u058e\u0593\u0576\u0574\u0572\u056f\u0580\u05a0\u0587\u0587\u05a2\u0575\u0596\u055e\u05a1\u05ae\u0578\u059e\u0568\u0588\u058e\u0590\u0572\u0572\u056d\u0592\u0578\u0579\u0573\u05a9\u05a5\u0592\u0587\u05b3\u0580\u058f\u05bb\u0595\u05a3\u05b2\u05bc\u05be\u05a1\u059e\u0586\u05a4\u0591",
                                (byte) 77, 69);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecoderD.decode("\u0169\u0168\u016f\u0150\u0176\u0174\u0165\u0197\u0186\u0186\u0192\u0161",
                                (byte) 77, 66);
                        break;
                    case 4:
                        encodedStrings[0] = Decoder10.decodeAlt("\u0510\u04de\u050b\u0517\u04fa\u04f6\u04e8\u04d3\u04f0\u04eb\u0509\u04e4",
                                (byte) 77, 68);
                        break;
                }
            }
        } catch (Throwable $ex) {
            // rethrow passes the original Throwable, including checked crypto exceptions, out of
            // this method unwrapped, so callers see the real exception type.
            throw rethrow($ex);
        }
    }

    @CheckReturnValue
    public static BufferedInputStream newBufferedInput(File file, OpenOption... options) throws IOException {
        // Without options Files.newInputStream opens for reading; the caller owns the returned
        // stream and must close it.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedInputStream newBufferedInputSized(File file, int bufferSize, OpenOption... options) throws IOException {
        // BufferedInputStream rejects a bufferSize of zero or less with IllegalArgumentException,
        // so callers must pass a positive size.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
    }

    /**
     * Reads the whole file into memory with StreamUtils2.readAllBytes and returns it as standard
     * Base64 text, so memory use grows with file size; the stream is closed in finally.
     */
    public static String readBase64(File file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = newBufferedInput(file);
            byte[] fileBytes = StreamUtils2.readAllBytes(inputStream);
            // Base64 output is ASCII, so building the String with the platform default charset
            // gives the same text on any platform.
            return new String(Base64.getEncoder().encode(fileBytes));
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Only the output stream is closed here; the input stream stays owned by the caller, as
     * extractResource shows by closing it itself.
     */
    public static void copyToFile(InputStream inputStream, File file) throws IOException {
        OutputStream outputStream = null;
        try {
            // With no options, Files.newOutputStream creates the file or truncates an existing
            // one, so earlier content is replaced, not appended to.
            outputStream = newBufferedOutput(file);
            StreamUtils2.copyStream(inputStream, outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Copies a resource to targetFile and returns true only when it was copied. A missing resource
     * throws, and a target that prepareFile cannot set up returns false before anything is
     * written.
     */
    public static boolean extractResource(String resourcePath, File targetFile) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = StreamUtils2.getResourceStream(resourcePath);
            if (inputStream == null) {
                // The decoded prefix comes from table entry messageIndex, which is 1, and the
                // resource path is appended after it.
                throw new IOException(decodeMessage(messageIndex, decodeKeyC ^ decodeKeyD) + resourcePath);
            }
            if (!prepareFile(targetFile)) {
                // skipResult is 0, so (0 & 1) != 0 gives false when the target cannot be prepared.
                return (skipResult & 1) != 0;
            }
            copyToFile(inputStream, targetFile);
            // copyResult is 1, so a completed copy returns true; an existing target is overwritten
            // by copyToFile.
            return (copyResult & 1) != 0;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Measures age from the creation time in milliseconds and returns true when it has reached
     * duration, inclusive. For example, with duration 60000 a file created exactly 60 seconds ago
     * counts as expired.
     */
    public static boolean isExpired(File file, long duration) throws IOException {
        // zeroLinkOptions is 0, so the empty LinkOption array means symbolic links are followed
        // and the target's attributes are read.
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[zeroLinkOptions]);
        long creationTime = attrs.creationTime().toMillis();
        // expiredResult is 1 and freshResult is 0, so the ternary reduces to a plain comparison
        // result.
        return System.currentTimeMillis() - creationTime >= duration ? (expiredResult & 1) != 0 : (freshResult & 1) != 0;
    }

    /**
     * Generates names in the file's parent directory from format, counting upward from
     * nameCounter, which is 0. It returns the first name that does not exist yet, without creating
     * it.
     */
    public static File nextAvailableFile(File file, String format) {
        int count = nameCounter;
        File parent = file.getParentFile();
        File result;
        do {
            // argCount is 1 and firstIndex is 0, so the format receives the counter as its only
            // argument. For example, "log-%d.txt" tries log-0.txt, log-1.txt and so on until one
            // is free.
            Object[] objArr = new Object[argCount];
            objArr[firstIndex] = count++;
            result = new File(parent, String.format(format, objArr));
        } while (result.exists());
        return result;
    }

    @CheckReturnValue
    public static BufferedOutputStream newBufferedOutput(File file, OpenOption... options) throws IOException {
        // The caller owns the returned stream; with no options an existing file is truncated.
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream newBufferedOutputSized(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
    }

    /**
     * allowExistingFlag is 0, so this calls createFile with force false: an existing file counts
     * as ready, otherwise parents and the file are created.
     */
    public static boolean prepareFile(File file) throws IOException {
        return createFile(file, allowExistingFlag != 0);
    }

    /**
     * Copies source into target and returns true when the bytes were copied. It returns false
     * without opening source when target cannot be prepared, and an existing target is
     * overwritten.
     */
    public static boolean copyFile(File source, File target) throws IOException {
        if (!prepareFile(target)) {
            // fallbackFlag is 0, so this returns false.
            return fallbackFlag != 0;
        }
        InputStream inputStream = null;
        try {
            // The nested try blocks ensure source is closed even when opening target throws.
            inputStream = newBufferedInput(source);
            OutputStream outputStream = null;
            try {
                outputStream = newBufferedOutput(target);
                StreamUtils2.copyStream(inputStream, outputStream);
                // copiedFlag is 1 after the static block's rotation, so a finished copy returns
                // true.
                return (copiedFlag & 1) != 0;
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Takes the URL path of the class's code source, usually the jar or class directory it was
     * loaded from, and percent-decodes it into a File. The charset for decoding is the name
     * decrypted from table entry urlDecodeIndex.
     */
    public static File locateJar(Class<?> clazz) {
        try {
            String path = URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(),
                    decodeCharset(urlDecodeIndex, decodeKeyA ^ decodeKeyB));
            return new File(path);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // Decrypts and caches entry index of the encrypted string table.
    private static String a(int index, long keyBits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key bits are XORed with 0x70 and then with the same mask used in
        // initEncodedStrings, giving the long that becomes the DES key.
        long key = keyBits ^ 0x70L;
        key = key ^ 0xE74DB37265AD85D3L;
        // Each entry is decrypted once and cached in decodedStrings, so later calls with the same
        // index skip the cipher entirely and ignore keyBits.
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory desKeyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (63 + 6), (byte) (13 + 70),
                        (byte) (23 + 24), (byte) (47 + 20), 66, (byte) (61 + 6), (byte) (30 + 17), (byte) (36 + 44),
                        (byte) (16 + 59), (byte) (60 + 7), (byte) (40 + 43), (byte) (21 + 32), (byte) (18 + 62),
                        (byte) (70 + 27), (byte) (10 + 90), 100, (byte) (26 + 79), (byte) (74 + 36), (byte) (57 + 46)},
                        StandardCharsets.UTF_8));
                desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (20 + 49), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(Decoder14.decode("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0476\u0472\u047a\u0475\u046e\u047a\u0478\u0463\u0474\u0460",
                        (byte) 17, 66));
            }
            byte[] desKeyBytes = new byte[8];
            // Same most-significant-first byte order as in initEncodedStrings, so both places turn
            // a given long into identical key bytes.
            desKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(desKeyBytes);
            SecretKey secretKey = desKeyFactory.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            desCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Table entries are Base64 text; decoding gives the ciphertext, and the decrypted
            // bytes are read as UTF-8.
            byte[] encryptedBytes = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] decryptedBytes = desCipher.doFinal(encryptedBytes);
            decodedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. Only the outcome of deleting the given file is returned, and failures on children
     * are ignored.
     */
    public static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursive(f);
                }
            }
        }
        // Returns false when the file does not exist or could not be removed.
        return file.delete();
    }

    /**
     * The cast to the type parameter is unchecked, so any Throwable, checked or not, is thrown as
     * is; the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Resolves the call site once and stores it in Linkage cell 2, then calls its target with the
     * index and key. A linkage error is stored in the cell too and rethrown on every later call.
     */
    private static String decodeCharset(int p0, long p1) {
        Linkage lnk = Linkage.cells.get(2);
        if ((lnk == null)) {
            try {
                lnk = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                lnk = Linkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which decodeType
            // supplies and Linkage.site checks at link time.
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same scheme as decodeCharset but cached in cell 0, so the two helpers link separate call
     * sites that share one bootstrap handle.
     */
    private static String decodeMessage(int p0, long p1) {
        Linkage lnk = Linkage.cells.get(0);
        if ((lnk == null)) {
            try {
                lnk = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                lnk = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Caches a handle to the static method c in cell 1. A reflective failure is turned into the
     * matching LinkageError by Linkage.failure, stored and rethrown on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage lnk = Linkage.cells.get(1);
        if ((lnk == null)) {
            try {
                lnk = Linkage.keep(1, MethodHandles.lookup().findStatic(FileUtils4.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                lnk = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                lnk = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) lnk.get();
    }

    /**
     * Matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The exact (int, long)String type that both decode helpers invoke with and that Linkage.site
     * checks against.
     */
    private static MethodType decodeType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Holds either a linked value or the LinkageError that prevented linking, shared across
     * threads through the cells array.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object val;
        final LinkageError err;

        Linkage(Object value, LinkageError error) {
            this.val = value;
            this.err = error;
        }

        /**
         * compareAndSet only stores when the cell is empty, so when threads race the first result
         * wins and every caller gets the stored entry back, not necessarily its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on each access instead of retrying the link.
         */
        Object get() {
            if ((this.err != null)) {
                throw this.err;
            } else {
                return this.val;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals that requested type. Errors propagate unchanged and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if ((!(made instanceof CallSite))) {
                    throw new ClassCastException();
                } else if ((!((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It invokes
         * the bootstrap and passes the result through an identity handle for the class in
         * arguments[2], which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception into the corresponding LinkageError. If its cause is
         * already a LinkageError, that cause is returned. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if ((exception.getCause() instanceof LinkageError)) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if ((exception instanceof IllegalAccessException)) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if ((exception instanceof NoSuchMethodException)) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if ((exception instanceof NoSuchFieldException)) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                // The new error's cause is the exception's own cause when it has one, otherwise
                // the exception itself, so the root failure stays reachable.
                error.initCause((exception.getCause() == null ? exception : exception.getCause()));
                return error;
            }
        }

        /**
         * The same unchecked-cast rethrow as the outer class uses, so exceptions from invokeExact
         * leave the decode helpers with their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Three cells: 0 holds the decodeMessage site, 1 the bootstrap handle and 2 the
            // decodeCharset site.
            cells = new AtomicReferenceArray<>(3);
        }
    }

    static int catchIndexF;
    static int zeroLength;
    static long decodeKeyA;
    static int firstIndex;
    static int copiedFlag;
    static int catchIndexE;
    static int catchIndexB;
    static long decodeKeyC;
    static int fallbackFlag;
    /**
     * Field initializers run in textual order before the static block below, so this is already 0
     * when the block starts.
     */
    static int urlDecodeIndex = Integer.reverse(0);
    static int closeIndexA;
    static int outCatchIndex;
    static int mkdirFailResult;
    /**
     * Base64 ciphertext for each table entry; index 0 is the charset name used by locateJar and
     * index 1 the message prefix used by extractResource.
     */
    static String[] encodedStrings;
    static int copyResult;
    static int closeIndexC;
    static int expiredResult;
    static int closeIndexB;
    static int zeroLengthB;
    static int closeIndexG;
    static int skipResult;
    static int messageIndex;
    static int closeIndexD;
    /**
     * Lazily filled cache parallel to encodedStrings; a null slot means the entry has not been
     * decrypted yet.
     */
    static String[] decodedStrings;
    static int loopStart;
    static int loopStart2;
    static int zeroLinkOptions;
    static int closeIndexF;
    static int zeroLengthD;
    static int zeroLengthE;
    static long decodeKeyB;
    static int catchIndexA;
    static int freshResult;
    static long desKey;
    static int zeroLengthC;
    static int nameCounter;
    static int catchIndexC;
    static int closeIndexE;
    static int allowExistingFlag;
    static int decodedCount;
    static int existsResult;
    static int argCount;
    static long decodeKeyD;
    static int encodedCount;

    static {
        // The key pairs are only ever used XORed together: decodeKeyA with decodeKeyB, and
        // decodeKeyC with decodeKeyD.
        decodeKeyA = Long.reverse(-4000802045744413201L);
        decodeKeyB = Long.reverse(1008806316530991104L);
        nameCounter = (0 >>> 54 | 0 << ~54 + 1) & ~0;
        // Integer.reverse moves bit 31 of MIN_VALUE to bit 0, giving 1; the other reverse(0)
        // assignments below give 0.
        argCount = Integer.reverse(Integer.MIN_VALUE);
        firstIndex = 0 >>> 162 | 0 << -162;
        loopStart = Integer.reverse(0);
        loopStart2 = Integer.reverse(0);
        zeroLengthE = Integer.reverse(0);
        closeIndexB = (0 >>> 214 | 0 << -214) & ~0;
        catchIndexB = (0 >>> 66 | 0 << ~66 + 1) & ~0;
        zeroLength = Integer.reverse(0);
        closeIndexA = 0 >>> 131 | 0 << -131;
        catchIndexA = (0 >>> 119 | 0 << -119) & ~0;
        zeroLengthB = Integer.reverse(0);
        zeroLengthC = Integer.reverse(0);
        // Int shifts use the low five bits: 211 & 31 is 19, so 524288 (2^19) >>> 19 is 1, while
        // -211 & 31 is 13 and 2^19 << 13 overflows to 0. The result is 1.
        copiedFlag = (524288 >>> 211 | 524288 << ~211 + 1) & ~0;
        closeIndexF = Integer.reverse(0);
        closeIndexG = Integer.reverse(0);
        catchIndexF = 0 >>> 187 | 0 << -187;
        outCatchIndex = Integer.reverse(0);
        fallbackFlag = (0 >>> 224 | 0 << ~224 + 1) & ~0;
        messageIndex = Integer.reverse(Integer.MIN_VALUE);
        decodeKeyC = Long.reverse(-4000802045744413201L);
        decodeKeyD = Long.reverse(1008806316530991104L);
        skipResult = (0 >>> 123 | 0 << ~123 + 1) & ~0;
        closeIndexD = Integer.reverse(0);
        copyResult = Integer.reverse(Integer.MIN_VALUE);
        closeIndexE = Integer.reverse(0);
        catchIndexE = 0 >>> 40 | 0 << ~40 + 1;
        zeroLengthD = Integer.reverse(0);
        closeIndexC = 0 >>> 64 | 0 << ~64 + 1;
        catchIndexC = 0 >>> 213 | 0 << -213;
        allowExistingFlag = Integer.reverse(0);
        existsResult = Integer.reverse(Integer.MIN_VALUE);
        mkdirFailResult = Integer.reverse(0);
        zeroLinkOptions = (0 >>> 67 | 0 << ~67 + 1) & ~0;
        expiredResult = Integer.reverse(Integer.MIN_VALUE);
        freshResult = 0 >>> 158 | 0 << ~158 + 1;
        // Reversing 2^30 moves its single bit to position 1, so the decrypted-string cache gets 2
        // slots.
        decodedCount = Integer.reverse(1073741824);
        // 214 & 31 is 22, so 2^23 >>> 22 is 2, and the left half shifts by 10 to 2^33, which drops
        // to 0. The table therefore gets 2 slots, matching decodedCount.
        encodedCount = (8388608 >>> 214 | 8388608 << -214) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must come after both arrays are allocated, because initEncodedStrings writes
        // encodedStrings[0] and [1] directly.
        initEncodedStrings();
    }

}
