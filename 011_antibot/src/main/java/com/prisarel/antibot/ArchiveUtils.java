/*
 * Compresses and decompresses byte arrays with Deflater/Inflater streams, and creates, extends and
 * extracts zip archives through the bundled zip4j ZipFile. Failure messages are fetched through
 * stringSite0, stringSite1 and stringSite2, each of which lazily links a call site via the handle
 * from bootstrapHandle and caches it, or its linkage error, in a slot of Linkage.cells.
 * bootstrapStatic builds such a site around a, which derives a key from its long argument,
 * decrypts the Base64 entry of encodedStrings at the given index and memoises the text in
 * decodedCache. The static initializer must fill encodedStrings before any message is requested.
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
     * Per-index memo of decrypted texts filled by a; a null slot means not yet decoded.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertexts indexed 0 to 2, matching messageIndex, deflateIndex and inflateIndex;
     * must be the same length as decodedCache.
     */
    private static String[] encodedStrings;
    private static long emptyMessageKey = Long.reverse(-5434528586572858039L);
    private static long desKeySeed;

    private static int deflateIndex = 1;
    private static int inflateIndex = 2;
    private static int stringTableSize = 3;
    private static int decodedCacheSize = 3;
    private static int messageIndex = 0;

    /**
     * The salts and emptyMessageKey are passed as the long key argument to the string sites, which
     * a turns into its key.
     */
    private static long deflateSalt = Long.reverse(-7019795655407272631L);
    private static long inflateSalt = Long.reverse(-7019795655407272631L);
    private static long messageSalt = Long.reverse(3026418949592973312L);

    /**
     * All bits set, so deflateIndex & deflateMask stays 1 and inflateIndex & inflateMask stays 2.
     */
    private static int deflateMask = -1;
    private static int inflateMask = -1;

    static {
        // Arrays are allocated before initEncodedStrings runs because it writes into
        // encodedStrings directly.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[stringTableSize];
        initEncodedStrings();
    }

    /**
     * Loads the string table; since count is 1, the loop runs only case 0, which writes all three
     * slots. Any failure is rethrown unchanged, so it surfaces from class initialization.
     */
    private static void initEncodedStrings() {
        try {
            desKeySeed = -7872721109295748819L;
            long desKey = desKeySeed ^ 0xa82f4bcc8e148f8dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{

            }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{

            }, StandardCharsets.UTF_8));
            // Splits the long into 8 bytes, most significant first: for desKey 0x0102030405060708
            // the bytes come out 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 bits and then right by 56 isolates the i-th byte from the
                // top; for i = 1 that is the second-highest byte.
                keyBytes[i] = (byte) (desKey << (i << 3) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            int step = 0;
            while (step < count) {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 24, 65);
                        encodedStrings[1] = StringDecoderJ.decode("", (byte) 24, 70);
                        encodedStrings[2] = LabelDecoder.decode("", (byte) 24, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageTextD.decode("", (byte) 24, 66);
                        encodedStrings[1] = StringDecoderH.decode("", (byte) 24, 65);
                        encodedStrings[2] = StringDecoderH.decodeAlternate("", (byte) 24, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageTextQ.decode("", (byte) 24, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LiteralDecoderTwo.decode("", (byte) 24, 66);
                        break;
                    }
                }
                ++step;
            }
            return;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte[] deflate(byte[] data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stream is closed before toByteArray, since closing finishes the deflater and
            // writes the trailing compressed data; reading baos earlier would give a truncated
            // result.
            try (DeflaterOutputStream dos = new DeflaterOutputStream(baos)) {
                dos.write(data);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            // deflateIndex & deflateMask yields 1, so the message is string-table entry 1.
            throw new RuntimeException(stringSite0(deflateIndex & deflateMask, deflateSalt), e);
        }
    }

    public static byte[] inflate(byte[] data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InflaterOutputStream ios = new InflaterOutputStream(baos)) {
                ios.write(data);
                // The flush is followed by close from try-with-resources, which finishes inflating
                // any remaining input before baos is read.
                ios.flush();
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(stringSite1(inflateIndex & inflateMask, inflateSalt), e);
        }
    }

    /**
     * Resolves static method a with the type parsed from a decoded descriptor, adapts it to the
     * requested methodType and wraps it in a MutableCallSite. Any lookup or parse failure becomes
     * a RuntimeException naming the method and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup bootstrapMethodLookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(bootstrapMethodLookup.findStatic(ArchiveUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decode("", (byte) 30, 68), ArchiveUtils.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(LookupErrorText.decode("", (byte) 30, 70) + methodName + ChannelDecoder.decode("", (byte) 30, 67) + methodType.toString(), e);
        }
    }

    /**
     * An empty list is rejected before the archive is opened, so no file is created for it.
     */
    public static void zipFiles(List<File> inputFiles, File outputZip) {
        if (inputFiles.isEmpty()) {
            // Entry 0 is requested with emptyMessageKey ^ messageSalt as the key.
            throw new IllegalArgumentException(stringSite2(messageIndex, emptyMessageKey ^ messageSalt));
        } else {
            try (ZipFile zipFile = new ZipFile(outputZip)) {
                zipFile.addFiles(inputFiles);
            }
        }
    }

    // Looked up by its name "a" in bootstrapStatic, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from the caller's long XORed with 0x54 and a fixed mask; the 8 key
        // bytes are then taken from it most significant first, as in initEncodedStrings.
        long desKey = key ^ 0x54L ^ 0xa82f4bcc8e148f8dL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{

                }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{

                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTextK.decode("", (byte) 113, 69));
            }
            byte[] b = new byte[8];
            b[0] = (byte) (desKey >>> 56);
            int i = 1;
            while (i < 8) {
                b[i] = (byte) (desKey << (i << 3) >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8.
            // Concurrent first calls may both decode, and the last write wins.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public static void addToZip(File inputFiles, File outputZip) {
        try (ZipFile zipFile = new ZipFile(outputZip)) {
            // Directories go through addFolder so their contents are added; anything else is added
            // as a single file.
            if (inputFiles.isDirectory()) {
                zipFile.addFolder(inputFiles);
            } else {
                zipFile.addFile(inputFiles);
            }
        }
    }

    public static void unzip(File inputZip, File outputDirectory) {
        try (ZipFile zipFile = new ZipFile(inputZip)) {
            // Extracts every entry into the directory given by outputDirectory's path string.
            zipFile.extractAll(outputDirectory.toString());
        }
    }

    /**
     * Generic cast is erased, so any Throwable, checked or not, is thrown without being declared
     * or wrapped; the RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Slot 0 of Linkage.cells caches the linked call site for this helper; stringSite1 and
     * stringSite2 do the same with slots 2 and 3, while slot 1 holds the bootstrap handle.
     */
    private static String stringSite0(int arg0, long arg1) {
        Linkage linkage0 = Linkage.cells.get(0);
        if (linkage0 == null) {
            try {
                // Linking passes the lookup, a name and the (int, long) String type to the
                // bootstrap handle; Linkage.site checks that the returned site's target has
                // exactly that type.
                linkage0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linkage0 = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the cast to String and the exact (int, long) arguments to match
            // stringSiteType, otherwise it throws WrongMethodTypeException. Any throwable from the
            // target propagates unchanged through pass.
            return (String) ((CallSite) linkage0.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds a static method of this class with the bootstrap shape (Lookup, String, MethodType)
     * returning Object, the same shape as bootstrapStatic, and caches the handle or failure in
     * slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage0 = Linkage.cells.get(1);
        if (linkage0 == null) {
            try {
                linkage0 = Linkage
                        .keep(
                                1,
                                MethodHandles.lookup().findStatic(ArchiveUtils.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException exception) {
                // Reflective exceptions are converted to the matching LinkageError so Linkage can
                // store and rethrow them.
                linkage0 = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError linkageError) {
                linkage0 = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage0.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String stringSite1(int arg0, long arg1) {
        Linkage linkage0 = Linkage.cells.get(2);
        if (linkage0 == null) {
            try {
                linkage0 = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage0 = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage0.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String stringSite2(int arg0, long arg1) {
        Linkage linkage0 = Linkage.cells.get(3);
        if (linkage0 == null) {
            try {
                linkage0 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage0 = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage0.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError raised while linking it; get
     * returns the value or throws the error.
     */
    private static final class Linkage {
        /**
         * Four slots: 0, 2 and 3 for the string call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result for a slot; a thread that loses the
         * race discards its own and returns the winner's, so all callers share one outcome.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are (lookup, name, type); the result must be a CallSite whose target type
         * equals the type, else ClassCastException or WrongMethodTypeException, which are then
         * wrapped. Errors pass through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters, then runs its result through the identity handle for the class in
         * arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already underlying the reflective failure is returned directly.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError den = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                den = new IllegalAccessError(cause.getMessage());
            }
            // The checks run in order and later matches override earlier ones; anything unmatched
            // remains an IncompatibleClassChangeError.
            if (cause instanceof NoSuchMethodException) {
                den = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                den = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the inner exception when there is one, else the reflective exception
            // itself.
            den.initCause(cause.getCause() == null ? cause : cause.getCause());
            return den;
        }

        /**
         * Same unchecked rethrow as rethrow: throwables from the call-site target reach the caller
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
