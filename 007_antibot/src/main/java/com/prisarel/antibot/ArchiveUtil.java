/*
 * Packs files and folders into zip archives with zip4j, unpacks them, and deflates or inflates
 * byte arrays in memory. Its error messages are not literals: each message method links a
 * MutableCallSite once, through a bootstrap method that resolves the static decrypting method, and
 * then invokes that method with an index and a long key. The decrypting method turns the long into
 * an 8-byte DES key, Base64-decodes and decrypts the entry at that index in encryptedStrings, and
 * caches the text in decryptedStrings. The static initializer must size both arrays before
 * initStringTable fills them, because every message lookup reads them.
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

    private static int fullMask;
    private static int encryptedCount;
    private static int inflateMask;
    private static int deflateIndex;
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static long deflateKeyPart;
    private static long desSeed;
    private static long emptyListKey;
    private static String[] decryptedStrings;
    private static int inflateIndex;
    /**
     * Shifting zero by any distance gives zero, and masking with ~0 keeps every bit, so
     * emptyListIndex starts at 0.
     */
    private static int emptyListIndex = (0 >>> 181 | 0 << -181) & ~0;
    private static long deflateKeyMask;
    private static long inflateKey;

    static {
        fullMask = Integer.reverse(-1);
        emptyListKey = Long.reverse(-6783800948205251284L);
        deflateIndex = Integer.reverse(Integer.MIN_VALUE);
        deflateKeyPart = Long.reverse(-8224952828963810004L);
        deflateKeyMask = Long.reverse(3170534137668829184L);
        inflateIndex = Integer.reverse(1073741824);
        inflateMask = Integer.reverse(-1);
        inflateKey = Long.reverse(-6783800948205251284L);
        decryptedCount = Integer.reverse(-1073741824);
        // ORing an unsigned right shift with a left shift of the same constant is a 32-bit
        // rotation. The result must be at least 3, because initStringTable writes indices 0 to 2.
        encryptedCount = (12582912 >>> 246 | 12582912 << ~246 + 1) & ~0;
        // a reads and writes decryptedStrings with the same index it uses for encryptedStrings, so
        // this array must cover every index a message method passes.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last because it writes into encryptedStrings, which must already be allocated.
        initStringTable();
    }

    public static void zipFiles(List<File> files, File output) {
        // The list is rejected before the output file is opened, so an empty list never creates an
        // archive.
        if (files.isEmpty()) {
            throw new IllegalArgumentException(emptyListMessage(emptyListIndex & fullMask, emptyListKey));
        }

        try (ZipFile zipFile = new ZipFile(output)) {
            for (File file : files) {
                // Directories go through zip4j's addFolder, which adds the folder together with
                // its contents; anything else goes through addFile.
                if (file.isDirectory()) {
                    zipFile.addFolder(file);
                    continue;
                }
                zipFile.addFile(file);
            }
        }
    }

    public static void zipFile(File source, File output) {
        try (ZipFile zipFile = new ZipFile(output)) {
            if (source.isDirectory()) {
                zipFile.addFolder(source);
            } else {
                zipFile.addFile(source);
            }
        }
    }

    public static void extractZip(File file, File outputDir) {
        try (ZipFile zipFile = new ZipFile(file)) {
            // Extracts every entry under outputDir; try-with-resources closes the archive
            // afterwards.
            zipFile.extractAll(outputDir.toString());
        }
    }

    public static byte[] compress(byte[] bytes) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The deflater stream closes before toByteArray runs, so the final deflate block and
            // the trailer are already in the buffer; reading the buffer inside this block would
            // give truncated output.
            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream)) {
                deflaterOutputStream.write(bytes);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // The message key is the XOR of two static longs, combined only when the failure
            // happens.
            throw new RuntimeException(deflateErrorMessage(deflateIndex, deflateKeyPart ^ deflateKeyMask), e);
        }
    }

    public static byte[] decompress(byte[] compressed) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(byteArrayOutputStream)) {
                inflaterOutputStream.write(compressed);
                inflaterOutputStream.flush();
            }
            // Closing the InflaterOutputStream finishes inflating any buffered input, so the
            // buffer is complete when it is read here.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(inflateErrorMessage(inflateIndex & inflateMask, inflateKey), e);
        }
    }

    /**
     * Bootstrap for the message call sites: links them to the string decryption method named "a".
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // The found method is adapted with asType to the type the caller asked for, and
            // Linkage.site then checks that type against the requested one.
            return new MutableCallSite(lookup.findStatic(ArchiveUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringTable.decode("",
                    (byte) 66, 66), ArchiveUtil.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException that names the requested
            // site name and type.
            throw new RuntimeException(BootstrapErrorStringTable.resolve("",
                    (byte) 66, 69) + s + TypeLabelStringTable.unpack("", (byte) 66, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Decrypts and caches the string at the given index, deriving the DES key from the given long.
     * Looked up by the name "a" from the call site bootstrap.
     */
    private static String a(int index, long staticInteger) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both the passed long and two constants are XORed in, so the same index decrypts
        // correctly only with the key its caller supplies.
        long key = staticInteger ^ 0x34L ^ 0x823c8d3b097ce7ebL;
        // A null slot means the entry has not been decrypted yet. Once the slot is filled, later
        // calls return the cached text without building a cipher.
        if (decryptedStrings[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Provider lookup failures are wrapped in an unchecked exception, so callers see a
                // RuntimeException rather than a checked one.
                decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder12.extract("", (byte) 64, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            // Each pass shifts byte i to the top and keeps the top 8 bits, so keyBytes holds the
            // key big-endian: 0x0102030405060708 gives 01, 02, …, 08.
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (int) (key << (i * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh array of eight zero bytes on every
            // call.
            decryptCipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded first, then decrypted, then read as UTF-8.
            decryptedStrings[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills the encrypted string table.
     */
    private static void initStringTable() {
        try {
            desSeed = 3794602589704215473L;
            // Unlike a, this key leaves out the 0x34 term.
            long key = desSeed ^ 0x823c8d3b097ce7ebL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int tableCount = 1;
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        // Fills slots 0 to 2 of encryptedStrings from three static table classes.
                        encryptedStrings[0] = EncodedStringTable2.resolve("", (byte) 87, 69);
                        encryptedStrings[1] = EncodedStringsK.decode("", (byte) 87, 66);
                        encryptedStrings[2] = EncodedStringTable11.decrypt("", (byte) 87, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateStringTable.resolve("", (byte) 87, 69);
                        encryptedStrings[1] = SecondaryStringTable.resolve("", (byte) 87, 69);
                        encryptedStrings[2] = EncodedStringTable2.unpack("", (byte) 87, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ExtraStringTable.extract("", (byte) 87, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = AlternateStringTable.decode("", (byte) 87, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unchanged. Because this runs
            // from the static initializer, a non-Error failure reaches callers as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * At the call site T is inferred as RuntimeException, and the erased cast does nothing at run
     * time, so checked exceptions pass through undeclared. The return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Message used when compressing fails.
     */
    private static String deflateErrorMessage(int index, long key) {
        // Cell 0 holds this message's call site, so it is linked on the first failure and reused
        // after that.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageSiteType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored, so later calls rethrow it from get instead of trying
                // to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String at this site; messageSiteType supplies
            // that type, and Linkage.site has checked the target against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all three message methods share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ArchiveUtil.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors by failure, so they are cached
                // the same way.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters match bootstrap's signature; any other type would make findStatic fail.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageSiteType() {
        // (int, long)String is the type that every message call site is linked with and invoked
        // at.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Message used when decompressing fails.
     */
    private static String inflateErrorMessage(int index, long key) {
        // Cell 2 caches the call site for the decompression failure message.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Message used when the file list to zip is empty.
     */
    private static String emptyListMessage(int index, long key) {
        // Cell 3 caches the call site for the empty-list message.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Four cells: 0 is the compression message site, 1 the bootstrap handle, 2 the
         * decompression message site, 3 the empty-list message site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win. A thread that loses the race gets
            // the winner's result back, so every caller sees one linkage per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error takes precedence, so a cell that failed to link throws the same error
            // on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // These checks match what the JVM demands of an invokedynamic bootstrap: the
                // result must be a CallSite whose target type equals arguments[2]. Any failure
                // that is not an Error is wrapped in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; access, method and field lookup
            // failures get the matching specific error instead.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: the unchecked cast lets any Throwable from invokeExact leave the
         * message methods undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
