/*
 * Compresses and decompresses byte arrays as zlib streams, and builds or unpacks zip archives
 * through the bundled zip4j ZipFile. Each error path gets its message from one of three
 * linkedDecrypt methods. On first use, each of these links a call site through lookupBootstrap and
 * bootstrapMethod, caches it in a shared LinkageCell slot, and then invokes it with an (int, long)
 * pair. The static initializer has to fill encryptedStrings before a() can turn any entry into
 * text.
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
     * Fixed argument values passed to the linkedDecrypt methods at the error sites; deflate passes
     * the XOR of seedLongD and seedLongE.
     */
    private static long seedLongB = Long.reverse(1137615492042616530L);
    private static int countC = (2097152 >>> 85 | 2097152 << -85) & ~0;
    private static int zeroSeed = 0;
    private static long seedLongD = Long.reverse(3587573689332166354L);
    private static long seedLongE = Long.reverse(4467570830351532032L);
    private static int encryptedCount = 24 >>> 195 | 24 << -195;
    private static long seedLongG = Long.reverse(1137615492042616530L);
    private static int flagF = Integer.reverse(1073741824);
    private static int stringCount = (402653184 >>> 27 | 402653184 << ~27 + 1) & ~0;
    private static long keySeed;
    /**
     * Cache parallel to encryptedStrings: slot i stays null until a() first decrypts
     * encryptedStrings[i]; an index must be in range for both arrays.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Once a slot is cached, later calls return it whatever seed they pass, so the seed only
        // matters on the first call for an index.
        long l = seed ^ 0x7cL ^ 0xdf3e731bb7dd3734L;
        // There is no locking here, so two threads can both decrypt the same slot and each store
        // its own result.
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecodeUtil.decode0("", (byte) 60, 69));
            }
            // Splits the 64-bit value big-endian into eight key bytes: shifting left by i*8 and
            // then right by 56 isolates byte i, so 0x0102030405060708 gives 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            // Decrypts with a DES key built from those bytes and an IV of eight zero bytes.
            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the plain bytes are read as
            // UTF-8.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }


    /**
     * Decompresses a zlib stream held fully in memory; malformed input makes the inflater throw an
     * IOException, which is rethrown unchecked with a linked message.
     */
    public static byte[] inflate(final byte[] bytes) {
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            try (InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(outputStream)) {
                inflaterOutputStream.write(bytes);
                inflaterOutputStream.flush();
            }

            // The buffer is read after the try block so that closing the stream has already pushed
            // all remaining output into it.
            return outputStream.toByteArray();
        } catch (final IOException ex) {
            throw new RuntimeException(linkedDecrypt0(flagF, seedLongG), ex);
        }
    }

    public static byte[] deflate(final byte[] bytes) {
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(outputStream)) {
                deflaterOutputStream.write(bytes);
            }

            // Read only after close, because closing finishes the deflater and writes the
            // remaining data and trailer; reading earlier would yield a truncated stream that
            // inflate rejects.
            return outputStream.toByteArray();
        } catch (final IOException ex) {
            throw new RuntimeException(linkedDecrypt1(countC, seedLongD ^ seedLongE), ex);
        }
    }

    /**
     * Unpacks every entry of the archive under the destination path; try-with-resources closes the
     * ZipFile.
     */
    public static void extractZip(File zippedFile, File destination) {
        try (ZipFile zip = new ZipFile(zippedFile)) {
            zip.extractAll(destination.toString());
        }
    }

    static {
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        try {
            // Applies the same key derivation as a() to keySeed.
            keySeed = 5437661679292355468L;
            long l = keySeed ^ 0xdf3e731bb7dd3734L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int length = 1;
            // With length 1, the loop runs once, so case 0 fills indices 0 to 2.
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = MessageCipher.decode("", (byte) 92, 68);
                        encryptedStrings[1] = MenuTextDecoder.decode("", (byte) 92, 65);
                        encryptedStrings[2] = StringCipherF.decode("", (byte) 92, 68);
                        continue;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte) 92, 67);
                        encryptedStrings[1] = StringCipherA.decode("", (byte) 92, 68);
                        encryptedStrings[2] = StringCipherB.decode("", (byte) 92, 65);
                        continue;
                    case 2:
                        encryptedStrings[0] = StringCipherC.decode("", (byte) 92, 68);
                        continue;
                    case 4:
                        encryptedStrings[0] = StringCipherL.decode("", (byte) 92, 70);
                        continue;
                }
            }
        } catch (Throwable t) {
            // Rethrows the throwable unwrapped; a failure here leaves the class uninitialized, so
            // later uses fail with NoClassDefFoundError.
            throw rethrow(t);
        }
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class found by name,
     * adapted with asType to the requested type; a lookup failure becomes a RuntimeException
     * naming that name and type.
     */
    private static Object bootstrapMethod(MethodHandles.Lookup lookup1, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup1.findStatic(ArchiveUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 28, 67), ArchiveUtils.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherB3.decode("", (byte) 28, 67) + name + StringCipherC2.decode("", (byte) 28, 66) + type.toString(), e);
        }
    }

    /**
     * Adds each entry of the list to the archive at target, in list order; directories go through
     * addFolder so that their contents are included.
     */
    public static void zipFiles(List<File> files, File target) {
        // An empty list is rejected before the archive is opened.
        if (files.isEmpty()) throw new IllegalArgumentException(linkedDecrypt2(zeroSeed, seedLongB));
        try (ZipFile zip = new ZipFile(target)) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zip.addFolder(file);
                } else {
                    zip.addFile(file);
                }
            }
        }
    }

    /**
     * Single-entry form of zipFiles.
     */
    public static void addToZip(File file, File target) {
        try (ZipFile zip = new ZipFile(target)) {
            if (file.isDirectory()) {
                zip.addFolder(file);
            } else {
                zip.addFile(file);
            }
        }
    }

    /**
     * Uses slot 0: the first call links a call site and later calls reuse it. A linkage failure is
     * cached too, so every later call throws that same error.
     */
    private static String linkedDecrypt0(int l, long l1) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static type (int, long) returning String, which decryptType
            // supplies and site() checks.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(l, l1);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that all three linkedDecrypt methods share; a reflective
     * failure is turned into the matching LinkageError by failure().
     */
    private static MethodHandle lookupBootstrap() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ArchiveUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapType() {
        Class[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Holds either a linked value or the LinkageError met while linking; only the first cell
     * stored in a slot is ever used.
     */
    private static final class LinkageCell {

        /**
         * Slots 0, 2 and 3 hold the call sites of linkedDecrypt0, 1 and 2; slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored; a thread that loses the race gets back
            // the winner's cell, not its own.
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        /**
         * Throws the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals a[2]; Errors pass through, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle thiz, Object... a) {
            try {
                Object callSite = thiz.invokeWithArguments(a);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * For a bootstrap that returns a value, the handle must take a Lookup first and at least
         * two parameters. Its result then goes through an identity handle of the class in a[2], so
         * a value of another type fails the conversion.
         */
        static Object constant(MethodHandle thiz, Object... a) {
            try {
                if (thiz.type().parameterCount() < 2 || thiz.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) a[2]).invoke(thiz.invokeWithArguments(a));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Throws the given throwable unchanged, whether checked or not: T is erased, so the cast
         * checks nothing and the caller's own throw is never reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodType decryptType() {
        Class[] arr = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arr);
    }

    /**
     * The same unchecked rethrow, used by the static initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Same linking pattern as linkedDecrypt0, on slot 2.
     */
    private static String linkedDecrypt1(int l, long l1) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(l, l1);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same linking pattern, on slot 3.
     */
    private static String linkedDecrypt2(int l, long l1) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(l, l1);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
}
