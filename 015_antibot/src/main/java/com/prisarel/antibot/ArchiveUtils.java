/*
 * Packs files or folders into a zip archive through the bundled zip4j ZipFile, extracts archives,
 * and zlib-compresses or decompresses byte arrays, reporting failures with messages drawn from a
 * three-entry string table. The static block sizes both tables and fills the encoded entries
 * through initTables. Each linkString method lazily builds a call site for its own slot in
 * LinkageCell.cells and invokes it with a table index and a key. Method a turns an encoded entry
 * into text by Base64-decoding and DES-decrypting it, keeping the result in decryptedStrings for
 * reuse. LinkageCell keeps the first linked call site, handle or LinkageError per slot, shared by
 * all threads.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArchiveUtils {

    /**
     * Integer.reverse(0) is 0 and errorMask is Integer.reverse(-1), which is -1, so zipFiles
     * passes index 0 & -1 = 0.
     */
    private static final int listErrorCode = Integer.reverse(0);
    private static final long listErrorKey = Long.reverse(-7036034443401943631L);
    private static final int errorMask = Integer.reverse(0xFFFFFFFF);

    /**
     * Integer.reverse(0x80000000) moves the top bit to bit 0, giving index 1 for deflate's
     * message; inflateErrorCode below likewise gives 2 from 0x40000000.
     */
    private static final int deflateErrorCode = Integer.reverse(-0x80000000);
    private static final long deflateKeyA = Long.reverse(-1559657296519420495L);
    private static final long deflateKeyB = Long.reverse(4179340454199820288L << 1);

    private static final int inflateErrorCode = Integer.reverse(0x40000000);
    /**
     * Built from the same expressions as deflateKeyA and deflateKeyB, so inflate and deflate pass
     * equal keys.
     */
    private static final long inflateKeyA = Long.reverse(-1559657296519420495L);
    private static final long inflateKeyB = Long.reverse(4179340454199820288L << 1);

    /**
     * Integer.reverse(0xC0000000) sets bits 0 and 1, giving 3 cache slots.
     */
    private static final int decryptCacheSize = Integer.reverse(0xC0000000);
    /**
     * Shift distances are taken mod 32: 0x0C000000 >>> 26 is 3, and << 6 pushes both set bits out
     * to give 0, so the size is 3, matching decryptCacheSize; any index outside 0..2 fails with
     * ArrayIndexOutOfBoundsException.
     */
    private static final int stringTableSize = (201326592 >>> 122 | 201326592 << -122) & ~0;

    private static long desSeed;

    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;
    static {
        // Both arrays must exist before initTables writes into encryptedStrings, or class
        // initialization fails.
        decryptedStrings = new String[decryptCacheSize];
        encryptedStrings = new String[stringTableSize];
        initTables();
    }

    /**
     * try-with-resources closes the ZipFile once the single addFolder or addFile call returns.
     */
    public static void compressInto(File target, File destination) {
        try (ZipFile zipFile = new ZipFile(destination)) {
            if (target.isDirectory()) {
                zipFile.addFolder(target);
            } else {
                zipFile.addFile(target);
            }
        }
    }

    public static void zipFiles(List<File> list, File destination) {
        // An empty list is rejected before any archive is opened, with message entry 0 from the
        // string table.
        if (list.isEmpty()) throw new IllegalArgumentException(linkString0(listErrorCode & errorMask, listErrorKey));
        try (ZipFile zipFile = new ZipFile(destination)) {
            // Items are added in list order; directories go through addFolder, everything else
            // through addFile.
            for (File file : list) {
                if (file.isDirectory()) {
                    zipFile.addFolder(file);
                } else {
                    zipFile.addFile(file);
                }
            }
        }
    }

    public static byte[] inflate(byte[] input) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(byteArrayOutputStream)) {
                inflaterOutputStream.write(input);
                inflaterOutputStream.flush();
            }
            // Read only after the try block has closed the stream, since closing completes the
            // inflater's output; malformed zlib data makes write throw an IOException, rethrown
            // unchecked with message entry 2.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(linkString1(inflateErrorCode, inflateKeyA ^ inflateKeyB), e);
        }
    }

    public static void extractArchive(File archive, File target) {
        try (ZipFile zipFile = new ZipFile(archive)) {
            // Extracts every entry under the path string of target.
            zipFile.extractAll(target.toString());
        }
    }

    public static byte[] deflate(byte[] data) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream)) {
                deflaterOutputStream.write(data);
            }
            // Closing the DeflaterOutputStream finishes the compressed stream and writes its
            // trailer, so the bytes are taken only after the try block; entry 1 supplies the
            // failure message.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(linkString2(deflateErrorCode, deflateKeyA ^ deflateKeyB), e);
        }
    }

    // Decrypts and caches a string table entry; found by name "a" from createCallSite.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed constants to get the 64-bit DES key material.
        long l2 = l ^ 0x2eL ^ 0x4099f1539da9ffa9L;
        // Only the first request for an index decrypts; later calls return the cached text.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderF.decode("", (byte) 39, 65));
            }
            // Splits l2 into eight big-endian bytes: shifting left by 8n drops the n higher bytes
            // and >>> 56 keeps the next one, so byArray[1] holds bits 55..48.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte)(l2 << n2 * 8 >>> 56);
                ++n2;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            // Mode 2 is Cipher.DECRYPT_MODE; the entry is Base64-decoded before decryption and the
            // plain bytes are read as UTF-8.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Wraps the handle in a MutableCallSite after asType adapts it to the requested
            // methodType, which LinkageCell.site later checks for exact equality.
            return new MutableCallSite(lookup.findStatic(ArchiveUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decipher("", (byte) 84, 67), ArchiveUtils.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringDecoderP.unmask("", (byte) 84, 68) + methodName + DescriptorStrings.decode("", (byte) 84, 65) + methodType.toString(), exception);
        }
    }

    private static void initTables() {
        try {
            desSeed = -8240257304962835881L;
            long l = desSeed ^ 0x4099f1539da9ffa9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                byArray[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // With n2 = 1 the loop body runs once, for n3 = 0, so case 0 fills all three entries.
            int n2 = 1;
            int n3 = 0;
            while (n3 < n2) {
                switch (n3) {
                        case 2: {
                            encryptedStrings[0] = StringDecoderEight.unscramble("", (byte) 72, 69);
                            break;
                        }
                        case 0: {
                            encryptedStrings[0] = StringDecoderF.decode("", (byte) 72, 65);
                            encryptedStrings[1] = StringDecoderF.unmask("", (byte) 72, 68);
                            encryptedStrings[2] = ErrorMessages.decipher("", (byte) 72, 67);
                            break;
                        }
                        case 1: {
                            encryptedStrings[0] = StringDecoderF.reveal("", (byte) 72, 70);
                            encryptedStrings[1] = StringDecoderEight.decode("", (byte) 72, 65);
                            encryptedStrings[2] = StringDecoderP.reveal("", (byte) 72, 70);
                            break;
                        }
                        case 4: {
                            encryptedStrings[0] = EncodedStrings.decode("", (byte) 72, 65);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                ++n3;
            }
        } catch (Throwable throwable) {
            // Rethrows any failure with its original type, which fails class initialization.
            throw ArchiveUtils.rethrowUnchecked(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkString0(int n, long l) {
        // Slot 0 caches this method's call site; a LinkageError from linking is cached too, so
        // later calls rethrow it instead of relinking.
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                // The bootstrap receives this class's lookup, the name and the (int, long)String
                // type, mirroring an invokedynamic link.
                linkageCell = LinkageCell.keep(0, LinkageCell.site(ArchiveUtils.linkHandle(), MethodHandles.lookup(), "", ArchiveUtils.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // LinkageCell.site has verified; whatever the target throws is passed on unchanged by
            // pass.
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the bootstrap handle shared by all three linkString methods.
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                MethodHandle mh;
                try {
                    mh = MethodHandles.lookup().findStatic(ArchiveUtils.class, "", ArchiveUtils.bootstrapType());
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    // The reflective failure is converted to the matching LinkageError so the
                    // catch below stores it in slot 1.
                    throw LinkageCell.failure(reflectiveOperationException);
                }
                linkageCell = LinkageCell.keep(1, mh, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap shape (Lookup, String, MethodType) returning Object, the same shape as
        // createCallSite.
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringSiteType() {
        // Takes the index and key each linkString passes and returns the message text.
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String linkString1(int n, long l) {
        // Same steps as linkString0 but cached in slot 2; inflate uses it.
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(ArchiveUtils.linkHandle(), MethodHandles.lookup(), "", ArchiveUtils.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String linkString2(int n, long l) {
        // Same steps as linkString0 but cached in slot 3; deflate uses it.
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(ArchiveUtils.linkHandle(), MethodHandles.lookup(), "", ArchiveUtils.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static final class LinkageCell {
        /**
         * Four slots: 0, 2 and 3 for the linkString call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored; a thread that lost the race discards its
            // own and returns the winner's, so all callers share one result.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell)cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args are (lookup, name, type); the result must be a CallSite whose target type
                // equals args[2] exactly.
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first, then runs the bootstrap
                // and passes its result through an identity handle of class args[2], which casts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise the error defaults to
            // IncompatibleClassChangeError and is narrowed by exception kind, so
            // NoSuchMethodException becomes NoSuchMethodError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the original cause when present, else the exception itself.
            error.initCause(exception.getCause() == null ? (Throwable)exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
