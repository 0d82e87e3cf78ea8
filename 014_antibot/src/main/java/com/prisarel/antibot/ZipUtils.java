/*
 * Builds and unpacks zip archives with zip4j's ZipFile, and deflates or inflates byte arrays in
 * memory. Its error messages come from a string cache that is filled lazily. Each decryptSite
 * method links a call site once through a bootstrap method of type (Lookup, String, MethodType) to
 * Object and calls method a through it. Method a turns a table index and a long seed into a DES
 * key, decrypts the Base64 entry at that index and caches the text. Link results and link failures
 * are kept per slot in CallSiteLinkage.cells. The static initializer must run first, because it
 * sizes both string tables and fills the encrypted one.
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

public class ZipUtils {

    /**
     * Reversing 0 gives 0, and this is passed as the table index, so decryptSite0 reads entry 0.
     */
    private static int defaultIntKey = Integer.reverse(0);

    /**
     * Only its XOR with secondaryLongKey is used, as the seed for method a. inflateKeyLong and
     * deflateKeyLong hold the same two values, so deflate passes the same seed.
     */
    private static long primaryLongKey = Long.reverse(2683012448903252303L);

    private static long secondaryLongKey = Long.reverse(-5476377146882523136L);

    /**
     * 199 mod 32 is 7, and 0x80 rotated right by 7 gives 1, so deflate's message comes from table
     * entry 1.
     */
    private static int archiveSiteKey = (0x80 >>> 199 | 0x80 << -199);

    private static long siteKeyLong = Long.reverse(-7981511468710082225L);

    private static long inflateKeyLong = Long.reverse(2683012448903252303L);

    private static long deflateKeyLong = Long.reverse(-5476377146882523136L);

    /**
     * Reversing bit 30 lands on bit 1, giving 2, the table index used for inflate's message.
     */
    private static int siteKeyInt = Integer.reverse(1073741824);

    private static String[] encryptedStrings;
    /**
     * Both counts work out to 3: 0x600000 rotated right by 21, and 0x60000000 rotated right by 29.
     * That matches indexes 0 to 2.
     */
    private static int encryptedStringCount = (0x600000 >>> 21 | 0x600000 << -21) & -1;

    private static String[] decryptedStrings;
    private static int decryptedStringCount = (0x60000000 >>> 157 | 0x60000000 << -157);

    private static long desKeyLong;

    public static void zipFiles(List<File> files, File output) {
        // An empty list fails here, before the output archive is opened.
        if (files.isEmpty()) {
            throw new IllegalArgumentException(decryptSite0(defaultIntKey, primaryLongKey ^ secondaryLongKey));
        }

        // try-with-resources closes the ZipFile even when an add throws.
        try (ZipFile zipFile = new ZipFile(output)) {
            for (File file : files) {
                // Directories go through addFolder and plain files through addFile, in list order.
                if (file.isDirectory()) {
                    zipFile.addFolder(file);
                } else {
                    zipFile.addFile(file);
                }
            }
        }
    }

    public static void unzipFile(File zip, File output) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(output.toString());
        }
    }

    public static void zipFileOrFolder(File input, File tout) {
        try (ZipFile zipFile = new ZipFile(tout)) {
            if (input.isDirectory()) {
                zipFile.addFolder(input);
            } else {
                zipFile.addFile(input);
            }
        }
    }

    static {
        // Both tables are allocated before initEncryptedStrings writes into encryptedStrings. The
        // counts can be read here only because their initializers come earlier in the class, and
        // static initializers run top to bottom; a count declared below this block would still
        // read 0.
        encryptedStrings = new String[encryptedStringCount];
        decryptedStrings = new String[decryptedStringCount];
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            desKeyLong = -967663592790827868L;
            // Mixes the stored long with the same constant that method a uses, before eight key
            // bytes are cut from it.
            long key = desKeyLong ^ 0xb4551c384ce1d43dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            int byteCount = 8;
            byte[] keyBytes = new byte[byteCount];
            for (int i = 0; i < byteCount; i++) {
                // Takes the bytes most significant first: the left shift by i*8 drops the higher
                // bytes, and the unsigned right shift by 56 keeps the next one. So i=0 yields bits
                // 63..56 and i=7 yields bits 7..0.
                keyBytes[i] = (byte) (key << (i * byteCount) >>> ((byteCount - 1) * byteCount));
            }
            byte[] iv = new byte[] {
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0
            };
            // Builds a DES key from the eight bytes and puts the cipher in decrypt mode with an
            // eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
            // The loop runs once, so only the first table is filled.
            for (int i = 0, length = (int) 1L; i < length; i++) {
                // Only case 0 is reached; it stores encryptedStrings entries 0, 1 and 2, all three
                // slots, so every index that method a can be asked for has its input.
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder05.decode("", (byte) 107, 70);
                        encryptedStrings[1] = StringDecoder12.decode("", (byte) 107, 67);
                        encryptedStrings[2] = StringDecoder10.decode("", (byte) 107, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherMessages.decode("", (byte) 107, 65);
                        encryptedStrings[1] = StringDecoder15.decode("", (byte) 107, 67);
                        encryptedStrings[2] = StringDecoder3.decode("", (byte) 107, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder06.decode("", (byte) 107, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringTableDecoder.decode("", (byte) 107, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // sneakyRethrow lets a checked exception out unchanged; thrown here during static
            // initialization, it fails class initialization.
            throw sneakyRethrow(throwable);
        }
    }

    // Looked up by name ("a") from bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed arrives already combined, for example primaryLongKey ^ secondaryLongKey, and is
        // mixed with 0x2D and the shared constant. The result is cut into key bytes just as in
        // initEncryptedStrings.
        long key = seed ^ 0x2DL ^ 0xb4551c384ce1d43dL;
        Cipher cipher = null;
        SecretKeyFactory secretKeyFactory = null;
        byte[] keyBytes;
        // Decrypts only on the first request for an index; later calls return the cached text.
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to get the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(LogCodec.decode("", (byte) 23, 67));
            }
            keyBytes = new byte[8];
            for (int i = 0; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0});
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), ivParameterSpec);
            // The table entry is Base64 text: it is decoded to bytes, decrypted, and read as UTF-8
            // before being cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static byte[] inflate(byte[] data) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing the stream before toByteArray makes sure all inflated bytes have reached the
            // buffer. Malformed input raises a ZipException, which is an IOException and so lands
            // in the catch below.
            try (InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(byteArrayOutputStream);){
                inflaterOutputStream.write(data);
                inflaterOutputStream.flush();
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException exception) {
            // Wraps the IOException, kept as the cause, with a message from table entry 2.
            throw new RuntimeException(ZipUtils.decryptSite1(siteKeyInt, siteKeyLong), exception);
        }
    }

    public static byte[] deflate(byte[] data) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing the DeflaterOutputStream finishes the compressed stream, so toByteArray must
            // come after this block or the output would be cut short.
            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream);){
                deflaterOutputStream.write(data);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException exception) {
            // The message comes from entry 1, with the same seed that decryptSite0 uses.
            throw new RuntimeException(ZipUtils.decryptSite2(archiveSiteKey, inflateKeyLong ^ deflateKeyLong), exception);
        }
    }

    /**
     * Returns a MutableCallSite whose target is method a, adapted with asType to the requested
     * type; the name argument appears only in the error message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String dynamicMethodName, MethodType type) {
        String decryptedDMethodName;
        Exception exception;
        try {
            // The descriptor is resolved with this class's loader. asType throws if a's type
            // cannot be converted to the call-site type.
            MutableCallSite callSite = new MutableCallSite(caller.findStatic(ZipUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.decode("", (byte) 3, 66), ZipUtils.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception caught) {
            exception = caught;
            // A failed lookup is reported as a RuntimeException naming the requested method and
            // type; CallSiteLinkage.site then wraps it in a BootstrapMethodError.
            decryptedDMethodName = StringDecoder03.decode("", (byte) 3, 66) + dynamicMethodName + StringDecoder103.decode("", (byte) 3, 68) + type.toString();
        }
        throw new RuntimeException(decryptedDMethodName, exception);
    }

    /**
     * The cast to T is erased, so a checked Throwable is thrown without a throws clause. The
     * RuntimeException return type lets callers write throw sneakyRethrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the call site once, then calls the string decryptor through it.
    private static String decryptSite0(int site, long callSite) {
        // Cell 0 caches this site's linkage; once it holds a value or an error, the site is not
        // linked again.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap with a fresh lookup and the (int, long) to String type,
                // which site checks against the returned target.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is stored as well, so every later call rethrows the same
                // LinkageError from get.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, callSite);
        } catch (Throwable throwable) {
            // Errors and exceptions from method a, such as a BadPaddingException, pass through
            // unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle of the static ZipUtils method with bootstrapType's signature, shared
     * by all three decryptSite methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ZipUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError, so it can be
                // stored like any other link error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptSite1(int site, long callSite) {
        // Same linking as decryptSite0, cached in cell 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, callSite);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int site, long callSite) {
        // Same linking again, cached in cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, callSite);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one linking outcome per slot: either a value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteLinkage {

        /**
         * Slots 0, 2 and 3 belong to decryptSite0, decryptSite1 and decryptSite2; slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;


        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first writer for a slot wins; a thread that loses the race gets back the
            // stored entry, so all callers see one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args are the lookup, the name and the type; the result must be a CallSite whose target
         * type equals args[2].
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            Object guard;
            try {
                guard = bootstrapHandle.invokeWithArguments(args);
                if (!(guard instanceof CallSite))
                    throw new ClassCastException();
                CallSite site = (CallSite) guard;
                if (!site.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable re) {
                throw new BootstrapMethodError(re);
            }
            return guard;
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least one more parameter, then
         * converts its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 ||
                        bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable re) {
                throw new BootstrapMethodError(re);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // else try to make a linkage error
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // Later checks override earlier ones, so the default IncompatibleClassChangeError
            // stays only for other exception types.
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The same erased-cast rethrow as sneakyRethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
