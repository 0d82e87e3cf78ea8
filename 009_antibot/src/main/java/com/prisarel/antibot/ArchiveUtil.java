/*
 * Wraps the zip4j ZipFile to add a file, a folder or a list of files to an archive and to extract
 * one, and compresses or expands byte arrays with the JDK's Deflater and Inflater streams. Error
 * messages for these operations are not literals. They come from linkString0, linkString1 and
 * linkString2, which link a CallSite once through a bootstrap handle and call its target with an
 * int and a long to get a String. The static initializer must run first, because it sizes the
 * string arrays and fills the Base64 ciphertext slots. Method a decrypts those slots with DES on
 * demand. CallLinkage stores each linked item, or the LinkageError from linking it, in a shared
 * atomic array, so linking is attempted once.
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

public class ArchiveUtil {
   /**
    * Length of decryptedStrings, set in the static initializer before that array is created.
    */
   private static int decryptCacheSize;
    private static int errorMask;
    /**
     * Plaintext cache with the same indices as encryptedStrings; a null slot means a has not yet
     * decrypted that index.
     */
    private static String[] decryptedStrings;
    /**
     * XORed with keyLow to form the long context that addFilesToZip passes with its error index.
     */
    private static long keyHigh;
    /**
     * Base64 ciphertexts written by initStrings; a decodes the slot at the index it is given.
     */
    private static String[] encryptedStrings;
    private static long deflateTag;
    private static long keyLow;
    private static int encryptedCount;
    /**
     * Set in initStrings and XORed there with a fixed mask to form that method's DES key.
     */
    private static long cipherKey;
    private static long inflateTag;
    /**
     * Index argument that addFilesToZip passes when resolving its error message.
     */
    private static int stringIndex;
   /**
    * Index argument for inflate's error message; deflate instead passes deflateMask & errorMask
    * together with deflateTag.
    */
   private static int inflateMask;
   private static int deflateMask;

    /**
     * Directories go through addFolder, which adds the folder and its contents; anything else,
     * including a path that does not exist, goes to addFile. try-with-resources closes the ZipFile
     * even when adding fails.
     */
    public static void addToZip(File source, File zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            if (source.isDirectory()) {
                zip.addFolder(source);
            } else {
                zip.addFile(source);
            }
        }

    }

    /**
     * Rejects an empty list before any ZipFile is opened; the exception message is resolved
     * through linkString0.
     */
    public static void addFilesToZip(List<File> files, File zipFile) {
        if (files.isEmpty()) {
            throw new IllegalArgumentException(linkString0(stringIndex, keyLow ^ keyHigh));
        } else {
            try (ZipFile zip = new ZipFile(zipFile)) {
                zip.addFiles(files);
            }

        }
    }

    static {
        stringIndex = 0 >>> 226 | 0 << ~226 + 1;
      keyLow = Long.reverse(5842201413644547998L);
      keyHigh = Long.reverse(-288230376151711744L);
      deflateMask = Integer.reverse(Integer.MIN_VALUE);
      errorMask = Integer.reverse(-1);
      deflateTag = Long.reverse(-5975244008575633506L);
      inflateMask = (4 >>> 161 | 4 << -161) & ~0;
      inflateTag = Long.reverse(-5975244008575633506L);
      decryptCacheSize = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;
      encryptedCount = Integer.reverse(-1073741824);
      // Both arrays must exist before initStrings writes into encryptedStrings and before any call
      // to a reads either array; otherwise a NullPointerException is thrown inside the
      // initializer.
      decryptedStrings = new String[decryptCacheSize];
      encryptedStrings = new String[encryptedCount];
      // A failure in initStrings leaves the static initializer, so the class fails to initialise
      // and cannot be used.
      initStrings();
   }

    /**
     * Derives an 8-byte DES key from cipherKey, initialises a cipher in decrypt mode, then stores
     * the Base64 ciphertexts in encryptedStrings.
     */
    private static void initStrings() {
        try {
            cipherKey = 8786111101010299018L;
            long keyValue = cipherKey ^ 0xb2cbc1f633ce684eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: byte 0 is the top 8 bits, and each later position shifts
            // left by start*8 and then right by 56, so position 1 yields bits 55..48 and position
            // 7 yields the lowest byte.
            keyBytes[0] = (byte)((int)(keyValue >>> 56));

            int start;
            for(start = 1; start < 8; ++start) {
                keyBytes[start] = (byte)((int)(keyValue << start * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh 8-byte array, matching the DES
            // block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // With count fixed at 1 the loop runs once, so case 0 fills slots 0 to 2.
            for(int i = 0; i < count; ++i) {
                switch (i) {
                    case 0 -> {
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 44, 67);
                        encryptedStrings[1] = StringDecoderE.decode("", (byte) 44, 66);
                        encryptedStrings[2] = StringDecoderC4.decode("", (byte) 44, 70);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoderE2.decode("", (byte) 44, 65);
                        encryptedStrings[1] = StringDecoderC.decode("", (byte) 44, 65);
                        encryptedStrings[2] = ErrorMessageDecoder.decode("", (byte) 44, 67);
                    }
                    case 2 -> encryptedStrings[0] = StringDecoderC3.decode("", (byte) 44, 70);
                    case 4 -> encryptedStrings[0] = StringDecoderI.decode("", (byte) 44, 68);
                }
            }

        } catch (Throwable thrown) {
            // rethrow lets checked exceptions such as NoSuchAlgorithmException leave unchanged,
            // without being declared or wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Takes the (Lookup, String, MethodType) arguments described by bootstrapType. It finds a
     * static method of this class by a fixed name and descriptor, adapts it to the requested type
     * with asType, and wraps it in a MutableCallSite. A failed lookup or conversion becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ArchiveUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.decodeDescriptor("", (byte) 0, 66), ArchiveUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decodeMessage("", (byte) 0, 65) + name + StringDecoder2.decodeMessage("", (byte) 0, 68) + type.toString(), e);
        }
    }

    /**
     * Extracts every entry under outputDir's path string; the ZipFile is closed even if extraction
     * throws.
     */
    public static void extractZip(File zipFile, File outputDir) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.extractAll(outputDir.toString());
        }

    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long context) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's context XORed with 63 and a fixed mask, so the long
        // argument at each call site determines the key.
        long keyValue = context ^ 63L ^ 0xb2cbc1f633ce684eL;
        String decrypted = decryptedStrings[index];
        // Decrypts an index only on its first use; later calls return the cached plaintext.
        if (decrypted == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelTextDecoder.decodeMessage("", (byte) 96, 69));
            }

            byte[] keyBytes = new byte[8];
            // Builds the key bytes the same big-endian way as initStrings.
            keyBytes[0] = (byte)((int)(keyValue >>> 56));

            int pos;
            for(pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte)((int)(keyValue << pos * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8. An index
            // outside the arrays throws ArrayIndexOutOfBoundsException.
            decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            decryptedStrings[index] = decrypted;
        }

        return decryptedStrings[index];
    }

    /**
     * DeflaterOutputStream with its default Deflater writes zlib-wrapped data.
     */
    public static byte[] deflate(byte[] data) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            try (DeflaterOutputStream deflaterWrapper = new DeflaterOutputStream(outputStream)) {
                deflaterWrapper.write(data);
            }

            // toByteArray must follow the close above. Closing finishes the deflater and writes
            // its trailing data; reading earlier would return a truncated stream.
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(linkString1(deflateMask & errorMask, deflateTag), e);
        }
    }

    /**
     * Expects zlib-wrapped input such as deflate produces. Malformed input makes the stream throw
     * a ZipException, which is an IOException and is rewrapped below.
     */
    public static byte[] inflate(byte[] data) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            try (InflaterOutputStream inflaterWrapper = new InflaterOutputStream(outputStream)) {
                inflaterWrapper.write(data);
                inflaterWrapper.flush();
            }

            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(linkString2(inflateMask, inflateTag), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast throws any
     * Throwable, checked or not, unchanged. The return type lets callers write "throw rethrow(t)"
     * so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses slot 0 of cells. The first call builds a CallSite from the bootstrap handle and the
     * (int, long)String type, then stores it. If linking fails, the LinkageError is stored
     * instead, and get rethrows it on this call and every later one, so linking is never retried.
     * invokeExact needs the int, long and String cast here to match stringCallType exactly.
     */
    private static String linkString0(int methodId, long methodKey) {
        ArchiveUtil.CallLinkage callLinkage = (ArchiveUtil.CallLinkage)ArchiveUtil.CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                Object callSite = ArchiveUtil.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                callLinkage = ArchiveUtil.CallLinkage.keep(0, callSite, (LinkageError) null);
            } catch (LinkageError error) {
                callLinkage = ArchiveUtil.CallLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)callLinkage.get();
            MethodHandle handle = callSite.getTarget();
            return (String) handle.invokeExact(methodId, methodKey);
        } catch (Throwable thrown) {
            throw ArchiveUtil.CallLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle that all three linkString methods share. failure converts a
     * reflective failure to the matching LinkageError before it is stored, so it is cached and
     * rethrown in the same way.
     */
    private static MethodHandle bootstrapHandle() {
        ArchiveUtil.CallLinkage callLinkage = (ArchiveUtil.CallLinkage)ArchiveUtil.CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ArchiveUtil.class, "", bootstrapType());
                callLinkage = ArchiveUtil.CallLinkage.keep(1, handle, (LinkageError)null);
            } catch (ReflectiveOperationException failure) {
                callLinkage = ArchiveUtil.CallLinkage.keep(1, (Object)null, ArchiveUtil.CallLinkage.failure(failure));
            } catch (LinkageError error) {
                callLinkage = ArchiveUtil.CallLinkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)callLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as linkString0, but the result is cached in slot 2; deflate uses it.
     */
    private static String linkString1(int methodId, long methodKey) {
        ArchiveUtil.CallLinkage callLinkage = (ArchiveUtil.CallLinkage)ArchiveUtil.CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                Object callSite = ArchiveUtil.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                callLinkage = ArchiveUtil.CallLinkage.keep(2, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                callLinkage = ArchiveUtil.CallLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)callLinkage.get();
            MethodHandle handle = callSite.getTarget();
            return (String) handle.invokeExact(methodId, methodKey);
        } catch (Throwable thrown) {
            throw ArchiveUtil.CallLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkString0, but the result is cached in slot 3; inflate uses it.
     */
    private static String linkString2(int methodId, long methodKey) {
        ArchiveUtil.CallLinkage callLinkage = (ArchiveUtil.CallLinkage)ArchiveUtil.CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                Object callSite = ArchiveUtil.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                callLinkage = ArchiveUtil.CallLinkage.keep(3, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                callLinkage = ArchiveUtil.CallLinkage.keep(3, (Object)null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)callLinkage.get();
            MethodHandle handle = callSite.getTarget();
            return (String) handle.invokeExact(methodId, methodKey);
        } catch (Throwable thrown) {
            throw ArchiveUtil.CallLinkage.pass(thrown);
        }
    }

    /**
     * Immutable pair of a linked value and the LinkageError that prevented linking. cells has one
     * slot for each lazily linked item: 0, 2 and 3 for the call sites and 1 for the bootstrap
     * handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<ArchiveUtil.CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ArchiveUtil.CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored for an index. A thread that loses
            // the race gets the winner's entry back, so all callers see one result.
            cells.compareAndSet(index, null, new ArchiveUtil.CallLinkage(value, error));
            return (ArchiveUtil.CallLinkage)cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in parameters[2]. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... parameters) {
            try {
                Object callSite = handle.invokeWithArguments(parameters);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)callSite).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a handle that takes at least two parameters, the first of them a Lookup.
         * parameters[2] must be the expected Class. Passing the bootstrap's result through an
         * identity handle of that class casts it, and a value of another type ends in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... parameters) {
            try {
                MethodType methodType = handle.type();
                if (methodType.parameterCount() >= 2 && methodType.parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> rawType = (Class<?>)parameters[2];
                    MethodHandle caster = MethodHandles.identity(rawType);
                    Object constant = handle.invokeWithArguments(parameters);
                    return caster.invoke(constant);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses the failure's LinkageError cause if it has one. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * Error and anything else to IncompatibleClassChangeError, keeping the message. The new
         * error's cause is the failure's own cause, or the failure itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }

                ((LinkageError)error).initCause(failure.getCause() == null ? failure : failure.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow; the linkString methods use it so a Throwable from
         * invokeExact leaves unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
