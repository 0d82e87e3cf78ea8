package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.Cipher3;
import com.prisarel.antibot.DebugMessages;
import com.prisarel.antibot.Cipher11;
import com.prisarel.antibot.Cipher22;
import com.prisarel.antibot.Cipher8;
import com.prisarel.antibot.Cipher7;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.Cipher12;
import com.prisarel.antibot.Cipher20;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
    private static String[] encryptedStrings;
    private static long secondKey;
    /**
     * Both shifts of zero give 0, so main reads its path from the first argument.
     */
    private static int pathIndex = 0 >>> 201 | 0 << ~201 + 1;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static long keySeed;
    private static int firstIndex = (0 >>> 38 | 0 << -38) & ~0;
    private static int decryptedCount;
    private static long firstKey;
    private static int secondIndex;

    static {
        firstKey = Long.reverse(-7504435371289044300L);
        // The shift counts are taken mod 32. 1048576 is 2^20, so >>> 20 gives 1 and << 12
        // overflows to 0, making the index 1.
        secondIndex = 1048576 >>> 84 | 1048576 << ~84 + 1;
        secondKey = Long.reverse(-7504435371289044300L);
        // 2^18 >>> 17 gives 2 and 2^18 << 15 overflows to 0. Both string tables therefore hold two
        // slots, indices 0 and 1.
        decryptedCount = 262144 >>> 49 | 262144 << -49;
        // Reversing the bits of 2^30 gives 2^1, or 2, which matches decryptedCount.
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run last, since it writes into the arrays sized just above.
        loadStrings();
    }

    // Bootstrap for the call sites in main; binds them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher8.B("\u00f1\u0113\u0115\u00f5\u0119\u0138\u0130\u0146\u0132\u0101\u013f\u0135\u0143\u013d\u0106\u012b\u014d\u014c\u0144\u014a\u0144\u0119", (byte) 37, 66), DumpNBT.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Cipher3.F("\u0544\u0551\u0550\u0513\u0553\u054f\u054a\u0553\u055e\u054d\u051a\u054d\u055b\u0562\u0558\u0552\u0560\u0566\u0522\u0557\u0556\u0566\u056b\u055b\u0561\u055b\u052a\u056a\u055f\u0572\u052e\u0544\u0576\u056f\u0573\u0552\u0547\u055a\u0541", (byte) 37, 70) + name + DebugMessages.B("\u0103", (byte) 37, 66) + type.toString(), e);
        }
    }

    private static void loadStrings() {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        byte[] keyBytes;
        long key;
        int byteIndex, slot = 0, slotCount;
        try {
            keySeed = 3267658931778313204L;
            key = keySeed ^ 0x13e225a06185ff7fL;
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), (byte) (43 + 26), (byte) (13 + 70), (byte) (11 + 36), (byte) (26 + 41), (byte) (15 + 51), (byte) (42 + 25), (byte) (46 + 1), (byte) (54 + 26), (byte) (7 + 68), (byte) (35 + 32), (byte) (6 + 77), 53, (byte) (40 + 40), (byte) (18 + 79), (byte) (38 + 62), (byte) (40 + 60), 105, (byte) (21 + 89), (byte) (77 + 26)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, (byte) (18 + 65)}, StandardCharsets.UTF_8));
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (byteIndex = 1; byteIndex < 8; byteIndex++) {
                // Splits the key big-endian. For example, 0x0102030405060708L yields bytes 01
                // through 08, with byte i taken from bits 63-8i down to 56-8i.
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            slotCount = 1;
            for (; slot < slotCount; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = ErrorTextDecoder.B("\u01a0\u0168\u01a1\u01a0\u01a0\u01a8\u01a1\u01a5\u01a6\u0197\u0177\u01b6\u01b6\u01b5\u01bb\u0193\u0197\u0171\u01a9\u017b\u01ac\u01ad\u01a1\u0181\u01b9\u01b7\u01c5\u01b7\u0189\u01a4\u019e\u01c2\u01b6\u01ab\u01ae\u01bc\u018e\u01cb\u01c8\u01bf\u019f\u01ca\u01a4\u019d", (byte) 91, 66);
                        encryptedStrings[1] = Cipher11.F("\u0570\u055c\u058a\u0545\u055f\u0554\u0572\u058a\u0584\u0559\u0586\u0594\u0567\u0591\u055d\u058e\u0580\u056c\u058d\u057b\u0580\u056d\u057e\u0562\u059c\u05a9\u0586\u057e\u0578\u0582\u0566\u0599\u058b\u059c\u058f\u056e\u057f\u056c\u05b6\u05b0\u05b1\u0595\u0587\u0574\u05b7\u0598\u05be\u058f\u058b\u05c2\u05ab\u058e\u0582\u05b3\u058a\u058b", (byte) 91, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = Cipher22.F("\u0582\u054a\u0583\u0582\u0582\u058a\u0583\u0587\u0588\u0579\u0559\u0598\u0598\u0597\u059d\u0575\u0579\u0553\u058b\u055d\u058e\u058f\u0583\u0563\u059b\u0599\u05a7\u0599\u056b\u0586\u0580\u05a4\u059f\u05aa\u056d\u056b\u0593\u059f\u057e\u05ad\u05b7\u0577\u05b8\u057f", (byte) 91, 70);
                        encryptedStrings[1] = Cipher12.A("\u018e\u017a\u01a8\u0163\u017d\u0172\u0190\u01a8\u01a2\u0177\u01a4\u01b2\u0185\u01af\u017b\u01ac\u019e\u018a\u01ab\u0199\u019e\u018b\u019c\u0180\u01ba\u01c7\u01a4\u019c\u0196\u01a0\u0184\u01b7\u01a9\u01ba\u01ad\u018c\u019d\u018a\u01d4\u01ce\u01cf\u01b3\u01a6\u01d5\u01d0\u0198\u01b8\u01d5\u01ab\u01aa\u01d2\u01ca\u01b3\u01bb\u01a8\u01a9", (byte) 91, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = Cipher8.F("\u0569\u0585\u058d\u0551\u0588\u056f\u054e\u0566\u0585\u054f\u0556\u056d\u0594\u0567\u0575\u0593\u059d\u0559\u05a1\u056e\u056c\u057d\u056a\u056b", (byte) 91, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = Cipher20.A("\u019a\u016f\u0179\u0190\u0185\u01aa\u01ac\u01a9\u018d\u019f\u0173\u0192\u01b0\u01bb\u01aa\u01a6\u0186\u01ad\u0190\u0191\u01be\u01b1\u0188\u0189", (byte) 91, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked crypto exceptions from the static initializer without declaring
            // them, so class loading fails with the original exception.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from c.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed only matters on the first call for an index. Later calls return the cached
        // string whatever seed they pass.
        long key = seed ^ 0x1dL ^ 0x13e225a06185ff7fL;
        // A null slot means not yet decrypted. The index must be 0 or 1, or the array access
        // throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (48 + 21), (byte) (57 + 26), (byte) (7 + 40), (byte) (26 + 41), (byte) (25 + 41), 67, (byte) (22 + 25), (byte) (47 + 33), (byte) (51 + 24), (byte) (51 + 16), (byte) (20 + 63), (byte) (40 + 13), (byte) (33 + 47), (byte) (16 + 81), (byte) (64 + 36), 100, (byte) (93 + 12), (byte) (68 + 42), (byte) (20 + 83)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (36 + 33), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher7.B("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u0151\u0150\u0160\u0165\u0155\u015b\u0155\u0124\u0164\u0159\u016c\u0128\u013e\u0170\u0169\u016d\u014c\u0141\u0154", (byte) 46, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            // Try-with-resources closes the data, gzip and file streams in reverse order. Extra
            // arguments are ignored.
            try (FileInputStream fileStream = new FileInputStream(args[pathIndex]);
                 GZIPInputStream gzipStream = new GZIPInputStream(fileStream);
                 DataInputStream dataStream = new DataInputStream(gzipStream)) {
                ImageWarper tag = NamedTag.readNamedTag(dataStream);
                System.out.println(tag.dump());
            }
        } else {
            // With no arguments, two decrypted messages are printed to stderr instead of reading a
            // file.
            System.err.println(decryptFirst(firstIndex, firstKey));
            System.err.println(decryptSecond(secondIndex, secondKey));
        }
    }

    /**
     * The cast to T is erased, so any Throwable escapes unchecked. The return type lets callers
     * write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptFirst(int index, long key) {
        // Cell 0 holds this call site. The bootstrap passes the name only into its error message,
        // so any name works here.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String. link has already
            // checked this against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which both call sites share.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into LinkageErrors so that they can be cached
                // and rethrown through get.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSecond(int index, long key) {
        // Cell 2 holds the second call site. Linking and caching work as in decryptFirst.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * There are three cells: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored result is kept. A thread that loses the race gets the winner's
            // value, so all callers see one linkage outcome.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is permanent, because the cell is never cleared.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // These checks follow the rules for an invokedynamic bootstrap result.
                // arguments[2] is the requested MethodType.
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Later checks override earlier ones. Anything that is not an access, method or field
            // failure stays IncompatibleClassChangeError.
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
            // The underlying cause is preferred, so the stack trace points at the original
            // failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This works the same way as sneakyThrow: the error escapes unchecked, and callers write
         * throw to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


}
