/*
 * Provides zip archive helpers on the bundled zip4j ZipFile, plus in-memory zlib deflate and
 * inflate of byte arrays. Error messages for these helpers come from encrypted text. The static
 * initializer fills encryptedStrings. Each message helper links a call site once, caches it in a
 * CallSiteLinker cell and invokes it with an index and a key. The decrypting method a turns the
 * key into an 8-byte key, decodes and decrypts the Base64 text at that index, and caches the
 * plaintext in decodedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArchiveUtils {
    /**
     * Long.reverse flips the bit order of each constant; the site keys are combined by XOR at each
     * message call to form the key argument.
     */
    private static long siteKeyA = Long.reverse(7498489104868210848L);
    private static long siteKeyC = Long.reverse(7493989779944505344L);
    private static long siteKeyB = Long.reverse(7493989779944505344L);
    private static long siteKeyD = Long.reverse(7498489104868210848L);
    /**
     * Assigned in initStringTables before the tables are filled.
     */
    private static long stringKey;
    private static int hashSeed = 2;
    /**
     * indexMask, pathMask and hashSeed are the table indices passed by the empty-list, deflate and
     * inflate message helpers, so they must stay below the table size of 3.
     */
    private static int indexMask = 0;
    private static long hashKey = Long.reverse(4499324923705504L);
    private static int pathMask = 1;
    private static int encryptedSize = 3;
    /**
     * Holds Base64 ciphertext; decodedStrings caches the plaintext at the same index.
     */
    private static String[] encryptedStrings = new String[encryptedSize];
    private static int decodedSize = 3;
    private static String[] decodedStrings = new String[decodedSize];

    static {
        // Must run before any message helper, since a reads encryptedStrings by index.
        initStringTables();
    }
    
    /**
     * Extracts every entry into the directory path; try-with-resources closes the archive even
     * when extraction fails.
     */
    public static void extractZip(File zipFile, File extractTo) {
        try (ZipFile file = new ZipFile(zipFile)) {
            file.extractAll(extractTo.toString());
        }
    }

    
    public static void zipFiles(List<File> files, File output) {
        // Rejects an empty list before the output archive is opened.
        if (files.isEmpty()) {
            throw new IllegalArgumentException(emptyListMessage(indexMask, siteKeyD ^ siteKeyC));
        }

        try (ZipFile zipFile = new ZipFile(output)) {
            zipFile.addFiles(files);
        }
    }

    
    public static void addToZip(File target, File zipOutput) {
        try (ZipFile zipFile = new ZipFile(zipOutput)) {
            // A directory is added with its contents as a folder, and anything else as a single
            // file.
            if (target.isDirectory()) {
                zipFile.addFolder(target);
            } else {
                zipFile.addFile(target);
            }
        }
    }

    public static byte[] deflate(byte[] byteArray) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The stream must be closed before toByteArray, because close finishes the compressed
            // data; reading earlier would give truncated output.
            try (DeflaterOutputStream stream = new DeflaterOutputStream(outputStream)) {
                stream.write(byteArray);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(deflateErrorMessage(pathMask, siteKeyA ^ siteKeyB), e);
        }
    }

    public static byte[] inflate(byte[] compressedData) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Input must be zlib-format data such as deflate's output; malformed data raises an
            // IOException that is wrapped in a RuntimeException below.
            try (InflaterOutputStream stream = new InflaterOutputStream(outputStream)) {
                stream.write(compressedData);
                stream.flush();
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(inflateErrorMessage(hashSeed, hashKey), e);
        }
    }

    // Found by name from createCallSite; decrypts and caches the string at the given index.
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with the same constant that initStringTables uses, so both derive
        // keys the same way.
        salt ^= 0x16L ^ 0xabe4ed36e1683c92L;
        // A cached plaintext is returned without decrypting again.
        if (decodedStrings[index] != null) return decodedStrings[index];
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // Failure to obtain the cipher or key factory is reported as a RuntimeException.
            throw new RuntimeException(EncodedTextD.decode("", (byte) 61, 68));
        }
        // Splits salt into big-endian bytes; for example, salt 0x0102030405060708 gives key bytes
        // 1 through 8 in order.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (salt >>> 56);
        for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (salt << 8 * i >>> 56);
        // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Base64-decodes the stored text, decrypts it, reads it as UTF-8 and caches the result.
        decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decodedStrings[index];
    }

    private static void initStringTables() {
        try {
            stringKey = 368859682179117078L;
            long salt = stringKey;
            salt ^= 0xabe4ed36e1683c92L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; i++) kb[i] = (byte) (salt << 8 * i >>> 56);
            c.init(2, sf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        // Case 0 fills all three table slots.
                        encryptedStrings[0] = ErrorText.decode("", (byte) 59, 68);
                        encryptedStrings[1] = CipherStrings.decode("", (byte) 59, 68);
                        encryptedStrings[2] = EncodedTextF.decode("", (byte) 59, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedTextE.decode("", (byte) 59, 70);
                        encryptedStrings[1] = StringDecoderAlpha.decode("", (byte) 59, 67);
                        encryptedStrings[2] = CipherStrings.decodeText("", (byte) 59, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderAlpha.decodeText("", (byte) 59, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorText.decodeText("", (byte) 59, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Throwing from the static initializer surfaces to callers as
            // ExceptionInInitializerError, and the class cannot be used afterward.
            throw rethrow(thrown);
        }
    }

    /**
     * Acts as a bootstrap method: it looks up the static method a, adapts it with asType to the
     * requested type, and wraps it in a MutableCallSite. If the lookup or the adaptation fails, it
     * throws a RuntimeException that names the site and its type.
     */
    private static Object createCallSite(MethodHandles.Lookup lk, String name, MethodType type) {
        try {
            MethodHandle mh = lk.findStatic(ArchiveUtils.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextF.decode("", (byte) 29, 69), ArchiveUtils.class.getClassLoader()));
            mh = mh.asType(type);
            return new MutableCallSite(mh);
        } catch (Exception e) {
            throw new RuntimeException(EncodedTextD.decodeText("", (byte) 29, 67) + name + EncodedTextN.decode("", (byte) 29, 68) + type.toString(), e);
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged without a throws
        // clause.
        throw (T) thrown;
    }

    // Holds a lazily linked value, or the linkage error, per call site cell.
    private static final class CallSiteLinker {
        /**
         * Cells 0, 2 and 3 hold the call sites of the deflate, empty-list and inflate messages,
         * and cell 1 holds the shared bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            // compareAndSet keeps the first stored result, so threads that race all end up using
            // the same cell and discard their own.
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }
        Object get() {
            // A failed linkage is remembered and rethrown on every later use instead of being
            // retried.
            if (error != null) throw error;
            return value;
        }
        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through, and other failures become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is cast to the class in args[2] through an identity handle.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object result = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Maps reflective failures to the matching LinkageError; for example,
         * NoSuchMethodException becomes NoSuchMethodError, and unlisted types become
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) e2 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) e2 = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static String deflateErrorMessage(int index, long key) {
        // Links cell 0 on first use; later calls reuse the stored site or rethrow the stored
        // error.
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                Object result = CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = CallSiteLinker.keep(0, result, null);
            } catch (LinkageError e) { link = CallSiteLinker.keep(0, null, e); }
        }
        try {
            CallSite site = (CallSite) link.get();
            // invokeExact needs the exact (int, long)String shape from stringSiteType, including
            // the String cast, or it throws WrongMethodTypeException.
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static MethodHandle decryptHandle() {
        // Caches the bootstrap handle in cell 1 so the three message helpers look it up only once.
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ArchiveUtils.class, "", bootstrapType());
                link = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape of createCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the (int index, long key) to String signature with which the message helpers invoke
     * their sites.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }


    private static String emptyListMessage(int x, long y) {
        // Same linking steps as deflateErrorMessage, using cell 2.
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                Object result = CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = CallSiteLinker.keep(2, result, null);
            } catch (LinkageError e) { link = CallSiteLinker.keep(2, null, e); }
        }
        try {
            CallSite site = (CallSite) link.get();
            return (String) site.getTarget().invokeExact(x, y);
        } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }


    private static String inflateErrorMessage(int v, long k) {
        // Same linking steps as deflateErrorMessage, using cell 3.
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                Object result = CallSiteLinker.site(decryptHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = CallSiteLinker.keep(3, result, null);
            } catch (LinkageError e) { link = CallSiteLinker.keep(3, null, e); }
        }
        try {
            CallSite site = (CallSite) link.get();
            return (String) site.getTarget().invokeExact(v, k);
        } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }


}
