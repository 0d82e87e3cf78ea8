/*
 * Command-line entry point that reads a gzip-compressed tree of nodes from the file named by an
 * argument and prints its text form, or, with no arguments, prints two message lines to standard
 * error. The messages come from decodeFirst and decodeSecond. Each of these links a call site on
 * first use by calling DumpNBT's static method c through a method handle, caches it in a
 * LinkageCell slot, and invokes its (int, long) to String target. Method a derives a DES key from
 * a long seed, decrypts one Base64 entry of DumpNBT.encryptedStrings and stores the result in
 * DumpNBT.decryptedCache.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.bootstrap.CaptchaRenderer;
import com.prisarel.antibot.captcha.bootstrap.CaptchaSerialNode;
import com.prisarel.antibot.captcha.bootstrap.DumpNBT;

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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtDumpMain {
    private static long keyHigh;
    private static int index;
    private static String[] decodedCache;
    private static int saltIndex;
    private static long keyLong;
    private static long xorVal;
    private static int stringIndex;
    private static int encodedStrings;

    public static void main(String[] args) throws IOException {

        if (args.length > 0) {
            // The three nested resources close in reverse order, so the data stream, the gzip
            // stream and then the file are closed even when reading fails.
            try (FileInputStream fileInputStream = new FileInputStream(args[DumpNBT.inputArgIndex])) {
                try (GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream)) {
                    try (DataInputStream dataInputStream = new DataInputStream(gzipInputStream)) {
                        // readNode consumes the tree from the decompressed stream and returns its
                        // root, and buildText on that root gives the printed form.
                        final CaptchaRenderer root = CaptchaSerialNode.readNode(dataInputStream);
                        System.out.println(root.buildText());
                    }
                }
            }
        } else {
            // Each message call passes a table index and a seed, both combined from DumpNBT
            // constants by XOR or AND.
            System.err.println(decodeFirst(DumpNBT.firstLineIndex, DumpNBT.firstLineKey ^ DumpNBT.firstLineMask));
            System.err.println(decodeSecond(DumpNBT.secondLineIndex & DumpNBT.secondLineMask, DumpNBT.secondLineKey));
        }
    }

    // Bootstrap method linking call sites to the string decryption method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType expectedType) {
        // Looks up a static method of DumpNBT by a name and a descriptor rebuilt from encoded
        // data, wraps it in a MutableCallSite and adapts it with asType to the type the caller
        // expects. asType throws if the types cannot be converted.
        try {
            return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[] {0x61},
                            StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                            StringDecoder12.decode("\u045b\u047d\u047f\u045f\u0483\u04a2\u049a\u04b0\u049c\u046b" +
                                            "\u04a9\u049f\u04ad\u04a7\u0470\u0495\u04b7\u04b6\u04ae\u04b4\u04ae\u0483",
                                    (byte) 42, 68),
                            DumpNBT.class.getClassLoader()))
                    .asType(expectedType));
        } catch (Exception e) {
            // Any lookup or conversion failure becomes a RuntimeException whose message ends with
            // the requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(
                    StringDecoderTwo.decode("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f" +
                                    "\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u0149\u0148\u0158" +
                                    "\u015d\u014d\u0153\u014d\u011c\u015c\u0151\u0164\u0120\u0136\u0168\u0161" +
                                    "\u0165\u0144\u0139\u014c\u0133",
                            (byte) 42, 66)
                            + name + StringDecoderH.decode("\u010d", (byte) 42, 66)
                            + expectedType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The seed is folded with two fixed constants, and only the resulting 64-bit value shapes
        // the key.
        long key = seed ^ 0xa1e444476d3c3e84L ^ 0x7cL;

        // A non-null slot means this index was decrypted before, so later calls skip all cipher
        // work and return the cached text.
        if (DumpNBT.decryptedCache[index] == null) {

            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            // The cipher and key factory names are held as byte arrays. A missing algorithm or
            // provider turns into a RuntimeException.
            try {
                cipher = Cipher.getInstance(new String(new byte[] {0x44, 0x45, 0x53, 0x2F, 0x43, 0x42, 0x43, 0x2F, 0x50,
                        0x4B, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6E, 0x67},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {0x44,
                    0x45, 0x53}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        DescriptorDecoder.decode("\u041b\u0428\u0427\u03ea\u042a\u0426\u0421" +
                                        "\u042a\u0435\u0424\u03f1\u0424\u0432\u0439\u042f\u0429\u0437\u043d\u03f9" +
                                        "\u042e\u042d\u043d\u0442\u0432\u0438\u0432\u0401\u0441\u0436\u0449\u0405" +
                                        "\u041b\u044d\u0446\u044a\u0429\u041e\u0431",
                                (byte) 1, 67));
            }

            // Splits the long into its eight bytes, most significant first. For a key of
            // 0x0102030405060708 the array becomes 01, 02, and so on up to 08, because shifting
            // left by 8*i and then unsigned right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << 8 * i) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // A zero-filled eight-byte IV is used, so the output depends only on the key and the
            // Base64 text.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // The Base64 text is decoded, decrypted and read as UTF-8. A wrong key or bad padding
            // surfaces as a checked exception to the caller, and the slot then stays null.
            DumpNBT.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(
                    DumpNBT.encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return DumpNBT.decryptedCache[index];
    }

    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

        {
            // Stores the seed in DumpNBT before deriving a key from it with the same first
            // constant that method a folds in.
            DumpNBT.desKeySeed = 7121600593698083641L;
            final long desKeySeed = DumpNBT.desKeySeed;
            long key = desKeySeed ^ 0xa1e444476d3c3e84L;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {0x44, 0x45, 0x53, 0x2F, 0x43, 0x42,
                    0x43, 0x2F, 0x50, 0x4B, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6E, 0x67},
                    StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {0x44,
                0x45, 0x53}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << 8 * i) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        }

        // With c fixed at 1, the loop runs once with i equal to 0, so the case 0 branch is the one
        // that fills the two slots.
        for (int i = 0, c = 1; i < c; ++i) {
            switch (i) {
                case 0: {
                    // Each slot receives Base64 text from a decoder call, and method a later reads
                    // these slots by index.
                    DumpNBT.encryptedStrings[0] = StringDecoderTwo.decodeString("\u05a1\u05ae\u05a0\u0581\u05a5\u05a0" +
                                            "\u05aa\u056f\u05a4\u05a4\u0572\u058d\u05b7\u059a\u05ae\u0591\u0596\u0590" +
                                            "\u05b1\u05ac\u05b0\u0597\u05b4\u05a4\u05c9\u059a\u05a0\u05cc\u0594\u05bd" +
                                            "\u059e\u05bb\u05a7\u05c5\u05c6\u05c3\u059c\u058b\u05b1\u05a7\u05ca\u05d9" +
                                            "\u05cc\u059f",
                                    (byte) 123, 69);
                    DumpNBT.encryptedStrings[1] = StringDecoderJ.decode
                            ("\u0567\u0563\u0591\u057e\u058e\u05af\u05ac" +
                                            "\u0598\u05b9\u0583\u0584\u05a8\u0592\u05be\u0576\u058a\u057a" +
                                            "\u05b7\u05a3\u059b\u05b2\u05b5\u0590\u05bf\u05a7\u05c9\u05ca" +
                                            "\u05c1\u05a0\u0589\u05bd\u0599\u05c6\u059a\u05d1\u05c9\u05c4" +
                                            "\u05c3\u05c9\u05bf\u05c3\u05c9\u05cb\u05bc\u0596\u05bb\u05a9" +
                                            "\u05cf\u05dd\u05d8\u05ce\u05e1\u05b9\u05bd\u05aa\u05ab",
                                    (byte) 123, 70);
                }
                break;

                case 1: {
                    DumpNBT.encryptedStrings[0] = StringDecoderJ.decode("\u05a1\u05ae\u05a0\u0581\u05a5\u05a0" +
                                    "\u05aa\u056f\u05a4\u05a4\u0572\u058d\u05b7\u059a\u05ae\u0591\u0596" +
                                    "\u0590\u05b1\u05ac\u05b0\u0597\u05b4\u05a4\u05c9\u059a\u05a0\u05cc" +
                                    "\u0594\u05bd\u059e\u05bb\u05ba\u05c6\u05c9\u05a3\u05cd\u05c8\u05cb" +
                                    "\u0590\u05a9\u05cc\u0599\u059f",
                            (byte) 123, 70);
                    DumpNBT.encryptedStrings[1] = StringDecoderF.decode("\u0556\u0552\u0580\u056d\u057d\u059e" +
                                    "\u059b\u0587\u05a8\u0572\u0573\u0597\u0581\u05ad\u0565\u0579\u0569" +
                                    "\u05a6\u0592\u058a\u05a1\u05a4\u057f\u05ae\u0596\u05b8\u05b9\u05b0" +
                                    "\u058f\u0578\u05ac\u0588\u05b5\u0589\u05c0\u05b8\u05b3\u05b2\u05b8" +
                                    "\u05ae\u05b2\u05b8\u05ba\u05a9\u0598\u05c2\u059d\u05b8\u05a9\u0582" +
                                    "\u05cb\u05a9\u058d\u059c\u0599\u059a",
                            (byte) 123, 67);
                }
                break;

                case 2: {
                    DumpNBT.encryptedStrings[0] = StringDecoderA.decode("\u01a9\u01ab\u01bf\u01f1" +
                                    "\u01f0\u01e2\u01a6\u01c8\u01c7\u01f8\u01f0\u01c7\u01f1\u01e9" +
                                    "\u01dc\u01cc\u01e9\u01bd\u01f9\u01eb\u01d7\u01e1\u01ee\u01b7" +
                                    "\u01f1\u0206\u01d1\u01fe\u01e9\u01d7\u0200\u01bf",
                            (byte) 123, 66);
                }
                break;

                case 4: {
                    DumpNBT.encryptedStrings[0] = CipherTextDecoder.decode("\u05a9\u0563\u0587\u05a2\u05b4\u0588" +
                            "\u05ac\u0584\u0584\u0573\u058c\u05ab\u0584\u059d\u05b4\u0598" +
                            "\u057e\u058d\u05ab\u05b5\u057e\u05c3\u058a\u058b",
                        (byte) 123, 70);
                }
                break;

            }
        }
    }

    private static String decodeFirst(int index, long seed) {
        // Slot 0 caches the linked call site. A LinkageError raised while linking is cached too,
        // so later calls rethrow it instead of linking again.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // Linking passes the bootstrap handle, a lookup for this class, a call-site name
                // and the (int, long) to String type, which site checks against the returned
                // target.
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which the argument
            // types and the String cast supply. Anything the target throws leaves unchanged
            // through pass.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to DumpNBT.c, and both call-site slots reuse it.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(
                        DumpNBT.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is converted by failure into the matching LinkageError and
                // cached like any other linkage error.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) to Object shape that c has here.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSecond(int index, long seed) {
        // Follows the same scheme as decodeFirst but uses slot 2 and its own call-site name, so
        // the two messages link and fail independently.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, and a cell is stored at
     * most once per slot.
     */
    private static final class LinkageCell {
        /**
         * There are three slots: 0 and 2 for the two call sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static LinkageCell keep(int pos, Object v, LinkageError e) {
            // compareAndSet fills only an empty slot, so when threads race the first stored cell
            // wins and every caller gets that same cell back.
            cells.compareAndSet(pos, null, new LinkageCell(v, e));
            return cells.get(pos);
        }

        Object get() {
            // A stored error is rethrown on every access, and the cached value is never returned
            // in that case.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, invokes it, then
         * passes the result through an identity handle of the class in args[2] so that it must
         * convert to that class. Errors propagate unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = handle.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts the result only if it is a CallSite whose target type equals args[2], the
         * expected MethodType. Otherwise the ClassCastException or WrongMethodTypeException raised
         * here ends up wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and any
         * other exception to IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping it: the unchecked cast to T
         * satisfies the compiler, and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
