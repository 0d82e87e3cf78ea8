/*
 * Reads a gzip-compressed captcha node from the file named by the first argument and prints the
 * text it builds. With no arguments it instead prints two strings to standard error, each returned
 * by a lazily linked call site. A static initializer sets shared constants and fills a two-entry
 * string table, with a DES key derived from a fixed long. Linking goes through LinkageCell, whose
 * three slots hold the bootstrap handle in slot 1 and the two call sites in slots 0 and 2. Only
 * the first result stored in a slot is kept, and a stored failure is thrown again on every later
 * call.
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
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtDumper {

    /**
     * The file, gzip and data streams are closed together by try-with-resources whether or not
     * reading or rendering throws.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            // Extra arguments past the first are ignored.
            try (FileInputStream fis = new FileInputStream(args[DumpNBT.fileArgIndex]); GZIPInputStream gis = new GZIPInputStream(fis); DataInputStream dis = new DataInputStream(gis)) {
                CaptchaRenderer captcha = CaptchaSerialNode.readNode(dis);
                System.out.println(captcha.buildText());
            }
        } else {
            // The long argument is the XOR of two bit-reversed long constants, and the int
            // argument is the zero set in the static block.
            System.err.println(decodeLinked(DumpNBT.zeroArg, DumpNBT.xorKeyLong ^ DumpNBT.xorKeyLong2));
            // intKey is Integer.reverse(MIN_VALUE), which is 1, and intMask is reverse(-1), which
            // is -1, so the AND passes 1.
            System.err.println(decodeLinkedTwo(DumpNBT.intKey & DumpNBT.intMask, DumpNBT.xorMaskLong));
        }
    }

    private static long xorKeyLong;
    private static int cacheSize;
    private static int encryptedSize;
    private static long xorMaskLong;
    private static String[] decryptedCache;
    private static int intMask;
    private static long desKeySeed;
    private static String[] encryptedStrings;
    private static int fileArgIndex;
    private static int intKey;
    private static int zeroArg;

    // Fills the shared constants and string tables, then decrypts the strings.
    static {
        // Rotating zero by any distance still gives zero, so the file path is args[0].
        DumpNBT.fileArgIndex = 0 >>> 129 | 0 << -129;
        DumpNBT.zeroArg = 0 >>> 58 | 0 << ~58 + 1;
        DumpNBT.xorKeyLong = Long.reverse(-7148433305983997114L);
        DumpNBT.xorKeyLong2 = Long.reverse(4467570830351532032L);
        DumpNBT.intKey = Integer.reverse(Integer.MIN_VALUE);
        DumpNBT.intMask = Integer.reverse(-1);
        DumpNBT.xorMaskLong = Long.reverse(-6716087741756429498L);
        // 262144 is 2^18; Java masks the shift 49 to 17, giving 2, while the left shift moves the
        // bit past bit 31 to 0, so the cache has 2 entries.
        DumpNBT.cacheSize = (262144 >>> 49 | 262144 << -49) & ~0;
        // Reversing 2^30 moves its single set bit to bit 1, giving 2, so the table that
        // initStrings fills has two slots.
        DumpNBT.encryptedSize = Integer.reverse(1073741824);
        DumpNBT.decryptedCache = new String[DumpNBT.cacheSize];
        DumpNBT.encryptedStrings = new String[DumpNBT.encryptedSize];
        // initStrings must run last because it writes into the arrays allocated just above.
        DumpNBT.initStrings();
    }

    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DumpNBT.desKeySeed = 7121600593698083641L;
        // Changing either the seed or the mask changes the key and with it every decrypted value.
        long keyValue = DumpNBT.desKeySeed ^ 0xa1e444476d3c3e84L;

        // The transformation name and, below, the key factory algorithm are built from byte arrays
        // read as UTF-8.
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (44 + 25), (byte) (72 + 11), (byte) (46 + 1), 67, (byte) (10 + 56), (byte) (26 + 41), (byte) (10 + 37), (byte) (9 + 71), (byte) (54 + 21), (byte) (42 + 25), (byte) (50 + 33), (byte) (48 + 5), (byte) (51 + 29), 97, (byte) (48 + 52), (byte) (46 + 54), (byte) (5 + 100), (byte) (12 + 98), (byte) (55 + 48)}, StandardCharsets.UTF_8));

        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (24 + 44), 69, 83}, StandardCharsets.UTF_8));

        // The key bytes are the derived long in big-endian order.
        byte[] paddedKey = new byte[8];
        paddedKey[0] = (byte) (int) (keyValue >>> 56);

        for (int j = 1; j < 8; j++) {
            // For j = 1, shifting left 8 drops the top byte and >>> 56 keeps the next, so
            // paddedKey[1] holds bits 48 to 55; j = 7 yields the lowest byte.
            paddedKey[j] = (byte) (int) (keyValue << j * 8 >>> 56);
        }

        // The IV is eight bytes long, matching the DES block size.
        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(paddedKey)), new IvParameterSpec(new byte[8]));

        // With iterations at 1 only case 0 runs, and it fills both table entries; the other cases
        // pick other decoders.
        int iterations = 1;
        for (int index = 0; index < iterations; index++) {
            switch (index) {
                case 0:
                    // Each decoder takes the encoded text, a byte and an int, and returns the
                    // string stored in the table.
                    DumpNBT.encryptedStrings[0] = StringDecoder7.decode("\u053d\u054a\u053c\u051d\u0541\u053c\u0546\u050b\u0540\u0540\u050e\u0529\u0553\u0536\u054a\u052d\u0532\u052c\u054d\u0548\u054c\u0533\u0550\u0540\u0565\u0536\u053c\u0568\u0530\u0559\u053a\u0557\u0543\u0561\u0562\u055f\u0538\u0527\u054d\u0543\u0566\u0575\u0568\u053b", (byte) 23, 70);
                    DumpNBT.encryptedStrings[1] = Decoder11.decode("\u00dd\u00d9\u0107\u00f4\u0104\u0125\u0122\u010e\u012f\u00f9\u00fa\u011e\u0108\u0134\u00ec\u0100\u00f0\u012d\u0119\u0111\u0128\u012b\u0106\u0135\u011d\u013f\u0140\u0137\u0116\u00ff\u0133\u010f\u013c\u0110\u0147\u013f\u013a\u0139\u013f\u0135\u0139\u013f\u0141\u0132\u010c\u0131\u011f\u0145\u0153\u014e\u0144\u0157\u012f\u0133\u0120\u0121", (byte) 23, 66);
                    break;

                case 1:
                    DumpNBT.encryptedStrings[0] = Decoder12.decode("\u053d\u054a\u053c\u051d\u0541\u053c\u0546\u050b\u0540\u0540\u050e\u0529\u0553\u0536\u054a\u052d\u0532\u052c\u054d\u0548\u054c\u0533\u0550\u0540\u0565\u0536\u053c\u0568\u0530\u0559\u053a\u0557\u0556\u0562\u0565\u053f\u0569\u0564\u0567\u052c\u0545\u0568\u0535\u053b", (byte) 23, 70);
                    DumpNBT.encryptedStrings[1] = Decoder12.decode("\u0503\u04ff\u052d\u051a\u052a\u054b\u0548\u0534\u0555\u051f\u0520\u0544\u052e\u055a\u0512\u0526\u0516\u0553\u053f\u0537\u054e\u0551\u052c\u055b\u0543\u0565\u0566\u055d\u053c\u0525\u0559\u0535\u0562\u0536\u056d\u0565\u0560\u055f\u0565\u055b\u055f\u0565\u0567\u0556\u0545\u056f\u054a\u0565\u0556\u052f\u0578\u0556\u053a\u0549\u0546\u0547", (byte) 23, 70);
                    break;

                case 2:
                    DumpNBT.encryptedStrings[0] = Decoder5.decode("\u0507\u0509\u051d\u054f\u054e\u0540\u0504\u0526\u0525\u0556\u054e\u0525\u054f\u0547\u053a\u052a\u0547\u051b\u0557\u0549\u0535\u053f\u054c\u0515\u054f\u0564\u052f\u055c\u0547\u0535\u055e\u051d", (byte) 23, 69);
                    break;

                case 4:
                    DumpNBT.encryptedStrings[0] = ChainDecoder.decode("\u046c\u0426\u044a\u0465\u0477\u044b\u046f\u0447\u0447\u0436\u044f\u046e\u0447\u0460\u0477\u045b\u0441\u0450\u046e\u0478\u0441\u0486\u044d\u044e", (byte) 23, 68);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Looks up static method c on DumpNBT with type (Lookup, String, MethodType)Object and caches
     * it in slot 1. A reflective failure is turned into the matching LinkageError and cached
     * instead, so every later call throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType());
                cell = LinkageCell.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        // get throws the stored error in place of returning when lookup failed.
        return (MethodHandle) cell.get();
    }

    /**
     * Holds either one resolved value or one linkage error per slot, shared by all callers through
     * a static atomic array.
     */
    private static final class LinkageCell {

        /**
         * Slot 0 holds the first call site, slot 1 the bootstrap handle and slot 2 the second call
         * site.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so a thread that loses a race gets the
         * winner's cell back and all callers see one outcome.
         */
        static LinkageCell keep(int i, Object value, LinkageError error) {
            LinkageCell.cells.compareAndSet(i, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals args[2]. A ClassCastException or WrongMethodTypeException raised by these
         * checks is wrapped in BootstrapMethodError, while any Error passes through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object objSite = bootstrap.invokeWithArguments(args);
                if (!(objSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) objSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return objSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result goes
         * through an identity handle of the class in args[2], which converts the value to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception kind picks the error,
         * for example NoSuchMethodException becomes NoSuchMethodError, with
         * IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * On first use this links the slot-0 call site through the bootstrap handle with type (int,
     * long)String, caching either the site or the error.
     */
    private static String decodeLinked(int arg1, long arg2) {
        LinkageCell cell_0 = LinkageCell.cells.get(0);
        if (cell_0 == null) {
            try {
                cell_0 = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                cell_0 = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match the site exactly, so the arguments are
            // int and long and the result is cast to String. Any throwable is rethrown unchanged
            // through pass.
            return (String) ((CallSite) cell_0.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Works like decodeLinked but links and caches its own call site in slot 2 under a different
     * name.
     */
    private static String decodeLinkedTwo(int arg1, long arg2) {
        LinkageCell cell_2 = LinkageCell.cells.get(2);
        if (cell_2 == null) {
            try {
                cell_2 = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                cell_2 = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell_2.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Every bootstrap must have this shape: lookup, name and type in, and the call site out as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Both call sites use this type, and site checks each linked target against it.
     */
    private static MethodType decodeType() {
        Class<?>[] classes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

}
