/*
 * Packs files or folders into zip archives and deflates byte arrays, and it builds the text of its
 * own error messages through lazily linked method handles rather than string literals. The static
 * initializer sets the key fields, allocates the string arrays and calls initKeys, which fills
 * encryptedStrings. decryptString turns an entry into text with DES and caches it. linkedDecrypt
 * and linkedDecryptListMessage each build a call site once, through bootstrapHandle and
 * CallSiteLinkage. They store the outcome in a shared atomic array and invoke it with a key and
 * seed. The archive and deflate methods only reach that machinery on their failure paths.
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
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArchiveHelper {

    /**
     * One slot per string index, null until decryptString fills it; after that the cached text is
     * returned without running the cipher again.
     */
    private static String[] decryptedCache;
    /**
     * Base64 text read by decryptString; initKeys writes it, so it must be allocated before that
     * call.
     */
    private static String[] encryptedStrings;
    private static int stringCount;
    private static int encryptedCount;
    private static int stringKeyHigh;
    private static long stringKeyLow;
    private static long stringKeyMask;

    private static int zeroSeed;
    private static long listMessageSeed;
    private static long listMessageMask;
    private static int deflateMessageKey;
    private static int deflateMessageMask;
    private static long deflateMessageSeed;
    private static long desKeyBits;

    static {
        zeroSeed = Integer.reverse(0);
        listMessageSeed = Long.reverse(-2151433269520959998L);
        listMessageMask = Long.reverse(-2594073385365405696L);
        deflateMessageKey = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances are taken mod 32 (13 and 19), giving 0x0007FFFF and 0xFFF80000, whose OR
        // is -1, so the mask keeps every bit; with deflateMessageKey reversing to 1, deflate
        // passes key 1.
        deflateMessageMask = ((-1 >>> 173 | -1 << (~173 + 1))) & -1;
        deflateMessageSeed = Long.reverse(4477865381968410114L);
        stringKeyHigh = Integer.reverse(1073741824);
        stringKeyLow = Long.reverse(-2151433269520959998L);
        stringKeyMask = Long.reverse(-2594073385365405696L);
        // 147 mod 32 is 19 and 1572864 is 3 << 19, so the rotation yields 3; encryptedCount also
        // reverses to 3 (bits 31 and 30 become bits 0 and 1), sizing both arrays for indices 0 to
        // 2.
        stringCount = (Integer.rotateRight(1572864, 147));
        encryptedCount = Integer.reverse(-1073741824);
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        // initKeys must run after the arrays exist; a security exception there becomes
        // ExceptionInInitializerError, so the class fails to initialize and later uses get
        // NoClassDefFoundError.
        try {
            initKeys();
        } catch (GeneralSecurityException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Adds a directory through addFolder or a single file through addFile; try-with-resources
     * closes the archive even when adding fails.
     */
    public static void addToZip(File file, File zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            if (file.isDirectory()) {
                zip.addFolder(file);
            } else {
                zip.addFile(file);
            }
        }
    }

    public static void addFilesToZip(List<File> files, File zipFile) throws IOException {
        // An empty list is rejected before the archive is opened; a null list throws
        // NullPointerException here.
        if (files.isEmpty()) {
            // The message text comes from the call site cached in cell 2, linked on first use.
            throw new IllegalArgumentException(linkedDecryptListMessage(zeroSeed, listMessageSeed ^ listMessageMask));
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.addFiles(files);
        }
    }

    public static byte[] deflate(byte[] bytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The deflater stream must be closed before toByteArray, because closing finishes
            // compression and writes the last block; reading earlier would return truncated data.
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(out)) {
                deflate.write(bytes);
            }

            return out.toByteArray();
        } catch (IOException ex) {
            // The IOException is rethrown unchecked so callers need no throws clause; the message
            // text comes from the call site in cell 0.
            throw new RuntimeException(linkedDecrypt(deflateMessageKey & deflateMessageMask, deflateMessageSeed), ex);
        }
    }

    /**
     * With blockCount set to 1, the loop runs only the i = 0 branch, which assigns all three slots
     * of encryptedStrings from the decoder helpers.
     */
    private static void initKeys() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        desKeyBits = 4643066256030245959L;
        long keyBits = desKeyBits ^ 0x5bd3cfb88a3f2e1L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));

        // Same big-endian unpacking as in decryptString.
        byte[] key = new byte[8];
        key[0] = (byte) (keyBits >>> 56);
        for (int i = 1; i < 8; i++) {
            key[i] = (byte) ((keyBits << (i * 8)) >>> 56);
        }

        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

        int blockCount = 1;
        for (int i = 0; i < blockCount; i++) {
            switch (i) {
                case 0:
                    encryptedStrings[0] = TextDecoder.decode("\u059c\u05a8\u0591\u05b4\u0567\u05a5\u0595\u05b9\u05a1\u056c\u05b8\u058e\u058c\u059c\u0588\u059d\u057f\u0596\u05c4\u05a4\u05b7\u05bf\u05bb\u05ba\u05bb\u057c\u0588\u05ac\u05ad\u05be\u059e\u05b1\u05cd\u05c1\u05d0\u05be\u05b2\u05cf\u05bf\u05b9\u05a6\u05b9\u05d3\u05d9\u05b0\u05b6\u05b4\u05e1\u05c2\u05b8\u05b6\u059f\u059b\u05be\u05ab\u05ac", (byte) 124, 69);
                    encryptedStrings[1] = CharDecoder.decode("\u01d1\u01c3\u01cb\u01c0\u01d3\u01e2\u01ae\u01f4\u01d6\u01d2\u01c9\u01fa\u01ee\u01f4\u01d9\u01d8\u01cf\u01d8\u01fe\u01c3\u01ef\u01cd\u01d2\u01f9\u01c2\u01f1\u01e5\u01fe\u020b\u01cb\u01f7\u0205\u01fd\u01fa\u0208\u01ed\u01fd\u01f6\u0209\u01cd\u0218\u0216\u01ea\u01df", (byte) 124, 65);
                    encryptedStrings[2] = SymbolDecoder.decode("\u0592\u0584\u058c\u0581\u0594\u05a3\u056f\u05b5\u0597\u0593\u0588\u05b1\u057a\u05b8\u05ab\u059a\u0596\u05b8\u0575\u058c\u05c4\u0598\u05bf\u059b\u0587\u05c7\u05b7\u0582\u05b9\u0598\u059f\u05c5\u059d\u05b0\u05a9\u05cb\u0595\u05d5\u05b8\u05b4\u05a7\u0599\u05d5\u05a0", (byte) 124, 70);
                    break;
                case 1:
                    encryptedStrings[0] = StringUnmasker.unmask("\u059c\u05a8\u0591\u05b4\u0567\u05a5\u0595\u05b9\u05a1\u056c\u05b8\u058e\u058c\u059c\u0588\u059d\u057f\u0596\u05c4\u05a4\u05b7\u05bf\u05bb\u05ba\u05bb\u057c\u0588\u05ac\u05ad\u05be\u059e\u05b1\u05cd\u05c1\u05d0\u05be\u05b2\u05cf\u05bf\u05b9\u05a6\u05b9\u05d1\u05a7\u05b2\u05c7\u05b6\u05bc\u05ba\u05d0\u05b1\u05b5\u05d4\u05d4\u05ab\u05ac", (byte) 124, 70);
                    encryptedStrings[1] = CharDecoder.unscramble("\u01d1\u01c3\u01cb\u01c0\u01d3\u01e2\u01ae\u01f4\u01d6\u01d2\u01c9\u01fa\u01ee\u01f4\u01d9\u01d8\u01cf\u01d8\u01fe\u01c3\u01ef\u01cd\u01d2\u01f9\u01c2\u01f1\u01e5\u01fe\u020b\u01cb\u01f7\u0205\u0202\u0210\u01fd\u0208\u01ee\u01e6\u01fe\u0210\u020e\u01f0\u020a\u01db\u0206\u021c\u01fe\u01e7\u01ff\u01fb\u0223\u0215\u01ee\u0223\u01ea\u01eb", (byte) 124, 66);
                    encryptedStrings[2] = TextUnmasker.unmask("\u01d1\u01c3\u01cb\u01c0\u01d3\u01e2\u01ae\u01f4\u01d6\u01d2\u01c7\u01f0\u01b9\u01f7\u01ea\u01d9\u01d5\u01f7\u01b4\u01cb\u0203\u01d7\u01fe\u01da\u01c6\u0206\u01f6\u01c1\u01f8\u01d7\u01de\u0204\u01ec\u01df\u01ca\u020f\u01df\u01eb\u020b\u0214\u020b\u01e1\u0204\u01e6\u0211\u01e6\u01f7\u020a\u01dd\u020e\u0203\u01eb\u01ec\u01fd\u01ea\u01eb", (byte) 124, 65);
                    break;
                case 2:
                    encryptedStrings[0] = CharUnmasker.unmask("\u01cf\u01be\u01ba\u01b0\u01c3\u01d0\u01be\u01f7\u01f7\u01ee\u01db\u01b7\u01f1\u01ee\u01e7\u01cc\u01ba\u01ba\u01d9\u01e4\u0204\u0203\u01ca\u01cb", (byte) 124, 66);
                    break;
                case 4:
                    encryptedStrings[0] = StringUnscrambler.unscramble("\u05a3\u0595\u056f\u0570\u0571\u0588\u0578\u0593\u05a4\u0567\u05a6\u0571", (byte) 124, 68);
                    break;
                default:
                    break;
            }
        }
    }

    /** Decrypts the string at the given index once and caches the result. */
    private static String decryptString(int index, long mixedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is recovered by XOR-ing mixedKey with two constants; it is worked out on every
        // call but only used when the slot is still empty.
        long keyBits = mixedKey ^ 0x3bL ^ 0x5bd3cfb88a3f2e1L;

        // A cache hit returns at once; a miss builds a fresh DES/CBC/PKCS5Padding cipher and key
        // factory.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Only failure to obtain the cipher or key factory is wrapped here; key and
                // padding errors below propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoder.decode("\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u0855\u0846\u083a\u085e\u0865\u0842\u0860\u0837\u086a\u085f\u085f\u086a\u086c", (byte) 71, 68));
            }

            // Byte i holds bits 63-8i down to 56-8i, so 0x0102030405060708 gives {1, 2, 3, 4, 5,
            // 6, 7, 8}.
            byte[] key = new byte[8];
            key[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((keyBits << (i * 8)) >>> 56);
            }

            // The IV is eight zero bytes, so the same key and ciphertext always give the same
            // text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // A wrong key or corrupted entry throws BadPaddingException before the assignment,
            // leaving the slot null so a later call retries.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /** Lazily links the string call site in cell 0 and invokes it. */
    private static String linkedDecrypt(int key, long seed) {
        // Cell 0 holds either the linked call site or the LinkageError from linking it, so a
        // failed link is not retried and each call rethrows that same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup on this class, a fixed name and the (int, long)
                // String type; site rejects a target of any other type, which invokeExact below
                // relies on.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches linking outcomes in three shared cells: 0 for linkedDecrypt's call site, 1 for the
     * bootstrap handle, 2 for linkedDecryptListMessage's call site. Each cell is set once and then
     * holds either a value or the error that replaced it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps the first record stored; a thread that loses the race drops its own
         * and returns the winner's, so all callers see one outcome per cell.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * The arguments are lookup, name and expected type. The result must be a CallSite whose
         * target type equals that type. Errors pass through as they are; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... bsmArguments) {
            try {
                Object result = bootstrap.invokeWithArguments(bsmArguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(bsmArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result then
         * goes through an identity handle of the class in bsmArguments[2], which converts or
         * rejects a value of the wrong type.
         */
        static Object constant(MethodHandle bootstrap, Object... bsmArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bsmArguments[2]).invoke(bootstrap.invokeWithArguments(bsmArguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the checks run in
         * order, so a later match replaces the default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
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
            // Keeps the original cause, or the exception itself when it has none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        /**
         * T is inferred as an unchecked type at each call, so a checked throwable escapes without
         * a throws clause; the return type lets callers write throw pass(...) to end the method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** Lazily links the string call site in cell 2 and invokes it. */
    private static String linkedDecryptListMessage(int key, long seed) {
        // Same scheme as linkedDecrypt but in cell 2, so the two call sites are linked and cached
        // independently.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }


    /**
     * Resolves static method c with the bootstrapType shape once and keeps it in cell 1; a
     * reflective failure is turned into a LinkageError by failure and cached, so every later call
     * throws it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage c = CallSiteLinkage.cells.get(1);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ArchiveHelper.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                c = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError err) {
                c = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * The (Lookup, String, MethodType) Object shape that site invokes the bootstrap with.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The (int, long) String shape shared by both call sites and their invokeExact calls.
     */
    private static MethodType stringCallType() {
        Class<?>[] p = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, p);
    }
}
