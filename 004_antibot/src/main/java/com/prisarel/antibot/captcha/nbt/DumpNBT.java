/*
 * A command-line dump tool. With an argument, it opens the file at that path, unzips it with GZIP,
 * parses one NamedTag from the data stream and prints the formatted tag. With no arguments, it
 * prints two strings to standard error. Each string comes through a lazily linked call site whose
 * target is a(), which decrypts a Base64 entry placed in encryptedStrings by the static
 * initializer and caches the result. Linkage keeps the two call sites and the bootstrap handle in
 * three atomic cells. It also stores any linkage error, so later calls rethrow the same error
 * instead of linking again.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoder10;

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

    /**
     * Assigned only inside loadStrings. a() builds its own key from its key argument instead.
     */
    private static long stringKey;
    /**
     * Integer.reverse(0) is 0, so main requests table slot 0 through the primary site.
     */
    private static int primaryIndex = Integer.reverse(0);
    /**
     * main XORs this field with primaryKeyHigh and passes the result to a() as its key argument.
     */
    private static long primaryKeyLow = Long.reverse(789938103443501837L);
    private static long primaryKeyHigh = Long.reverse(3458764513820540928L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit down to bit 0, giving 1, so the alt
     * site requests slot 1.
     */
    private static int altIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long altKeyLow = Long.reverse(789938103443501837L);
    private static long altKeyHigh = Long.reverse(3458764513820540928L);
    /**
     * Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, so each table has two slots,
     * indexes 0 and 1. Static initializers run in text order, so these fields must stay above the
     * static block; if the block came first, it would allocate arrays while the sizes were still
     * 0.
     */
    private static int decryptedSize = Integer.reverse(1073741824);
    private static int encryptedSize = Integer.reverse(1073741824);
    /**
     * Plaintext cache per slot, filled by a() on first request. A null entry means that slot has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per slot, written by loadStrings and read by a().
     */
    private static String[] encryptedStrings;

    static {
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        // Runs after both arrays exist, because it writes into encryptedStrings.
        loadStrings();
    }

    private static void loadStrings() {
        try {
            stringKey = -5706673943424372912L;
            long keyVal = stringKey ^ 0xc144d8e7c8759944L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (10 + 58), (byte) (52 + 17),
                    (byte) (56 + 27), (byte) (2 + 45), 67, (byte) (52 + 14), (byte) (39 + 28), (byte) (17 + 30),
                    (byte) (69 + 11), (byte) (31 + 44), (byte) (11 + 56), 83, (byte) (43 + 10), (byte) (6 + 74),
                    (byte) (13 + 84), (byte) (8 + 92), (byte) (97 + 3), (byte) (16 + 89), (byte) (64 + 46),
                    (byte) (70 + 33) }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (65 + 4),
                    (byte) (72 + 11) }, StandardCharsets.UTF_8));

            // Convert 64-bit long to 8-byte key
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyVal >>> 56);
            // Splits the long big-endian. Byte i takes the eight bits that start 8*i bits below
            // the top, so 0x0102030405060708L becomes 01 02 03 04 05 06 07 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyVal << (i * 8)) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int count = 1;
            // With count set to 1, the body runs once with i equal to 0, and case 0 fills slots 0
            // and 1, which are the indexes main requests.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF.decode(
                                "\u0502\u04e5\u050a\u04ea\u0503\u04f0\u04eb\u0505\u04e2\u04d0\u04e2\u04ed\u04f8\u04ec\u04e7\u051c\u051b\u0500\u04da\u050b\u0513\u04e4\u0512\u04e3\u04e1\u0501\u04fc\u04f7\u0502\u050d\u04ff\u0523\u0508\u0510\u0526\u0511\u0513\u051f\u0525\u050d\u0517\u04ee\u0511\u04fe",
                                (byte) 75, 67);
                        encryptedStrings[1] = StringDecoder9.decode(
                                "\u04e0\u04ce\u04dc\u04e1\u04de\u0514\u04e4\u0506\u04d6\u04d8\u04e6\u04eb\u0517\u051b\u051c\u04ed\u04fb\u04fa\u0500\u04f8\u050d\u0523\u04fe\u0521\u0526\u0522\u0528\u04e1\u051b\u04fe\u04fc\u0519\u0529\u04e7\u0502\u0533\u04ff\u04ed\u050f\u0514\u04e9\u0501\u0508\u0532\u0515\u053c\u0517\u04f5\u04f1\u0508\u050c\u0513\u04fb\u0542\u0509\u050a",
                                (byte) 75, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.decode(
                                "\u0573\u0556\u057b\u055b\u0574\u0561\u055c\u0576\u0553\u0541\u0553\u055e\u0569\u055d\u0558\u058d\u058c\u0571\u054b\u057c\u0584\u0555\u0583\u0554\u0552\u0572\u056d\u0568\u0573\u057e\u0570\u0594\u0571\u057c\u0578\u0591\u058d\u0581\u0584\u0586\u0564\u0598\u0582\u056f",
                                (byte) 75, 69);
                        encryptedStrings[1] = StringDecoderG.decode(
                                "\u0551\u053f\u054d\u0552\u054f\u0585\u0555\u0577\u0547\u0549\u0557\u055c\u0588\u058c\u058d\u055e\u056c\u056b\u0571\u0569\u057e\u0594\u056f\u0592\u0597\u0593\u0599\u0552\u058c\u056f\u056d\u058a\u059a\u0558\u0573\u05a4\u0570\u055e\u0580\u0585\u055a\u0572\u0579\u0573\u056c\u0589\u05ac\u05b0\u05a7\u058f\u058e\u057c\u05a9\u058d\u057a\u057b",
                                (byte) 75, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB.decode("\u0559\u055a\u0538\u0557\u057e\u056e\u0557\u0571\u0564\u0582\u0541\u054f", (byte) 75, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.decode("\u055e\u053c\u054d\u055f\u0575\u055a\u0586\u0559\u0566\u0571\u0578\u054f", (byte) 75, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, even if it is a checked exception. The JVM then
            // wraps any non-Error in ExceptionInInitializerError, and later uses of the class
            // fail.
            throw rethrow(thrown);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            // fileArgIndex is Integer.reverse(0), which is 0, so the first argument is the path.
            // It is already set when main runs because class initialization finishes first, even
            // though it is declared below main. The three streams are closed in reverse order of
            // opening.
            try (FileInputStream fis = new FileInputStream(args[fileArgIndex]);
                    GZIPInputStream gis = new GZIPInputStream(fis);
                    DataInputStream dis = new DataInputStream(gis)) {
                Tag tag = NamedTag.read(dis);
                System.out.println(tag.format());
            }
        } else {
            // Each line goes through its own cached call site into a(), passing a slot index and
            // the XOR of the matching key pair.
            System.err.println(invokePrimarySite(primaryIndex, primaryKeyLow ^ primaryKeyHigh));
            System.err.println(invokeAltSite(altIndex, altKeyLow ^ altKeyHigh));
        }
    }

    private static int fileArgIndex = Integer.reverse(0);

    /**
     * Returns the plaintext for slot index, decrypting on the first request and serving the cache
     * afterwards. The cipher key is key XOR 0xc XOR a fixed constant, split into eight bytes. An
     * index outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyVal = key ^ 0xcL ^ 0xc144d8e7c8759944L;
        if (decryptedStrings[index] == null) {
            Cipher ciph;
            SecretKeyFactory factory;
            try {
                ciph = Cipher
                        .getInstance(new String(new byte[] { (byte) (5 + 63), (byte) (51 + 18), (byte) (58 + 25),
                                (byte) (2 + 45), (byte) (49 + 18), (byte) (39 + 27), (byte) (15 + 52), (byte) (24 + 23), 80,
                                (byte) (69 + 6), (byte) (65 + 2), (byte) (78 + 5), (byte) (47 + 6), (byte) (16 + 64),
                                (byte) (14 + 83), (byte) (94 + 6), (byte) (84 + 16), 105, (byte) (108 + 2), (byte) (80 + 23) },
                                StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (5 + 63), 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If either algorithm cannot be found, a RuntimeException is thrown, so that
                // lookup failure reaches callers as an unchecked exception.
                throw new RuntimeException(StringDecoderG.decodeError(
                        "\u011a\u0127\u0126\u00e9\u0129\u0125\u0120\u0129\u0134\u0123\u00f0\u0123\u0131\u0138\u012e\u0128\u0136\u013c\u00f8\u012d\u012c\u013c\u0141\u0131\u0137\u0131\u0100\u0140\u0135\u0148\u0104\u011a\u014c\u0145\u0149\u0128\u011d\u0130",
                        (byte) 28, 66));
            }

            // Convert 64-bit long to 8-byte key
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyVal >>> 56);
            // Same big-endian split as in loadStrings: byte i is bits 63-8i down to 56-8i of
            // keyVal.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyVal << (i * 8)) >>> 56);
            }

            ciph.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted in a single doFinal call and read as
            // UTF-8. A wrong key or bad padding surfaces as the declared checked exceptions.
            decryptedStrings[index] = new String(
                    ciph.doFinal(
                            Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the call sites in main: binds them to the static method "a" of this class.
    private static Object c(MethodHandles.Lookup lookup, String desc, MethodType type) {
        try {
            // The method type comes from a decoded descriptor string and is resolved with this
            // class's loader. The desc argument plays no part in resolution and appears only in
            // the error message.
            MethodType resolvedType = MethodType.fromMethodDescriptorString(StringDecryptorB.decodeDescriptor(
                    "\u00c9\u00eb\u00ed\u00cd\u00f1\u0110\u0108\u011e\u010a\u00d9\u0117\u010d\u011b\u0115\u00de\u0103\u0125\u0124\u011c\u0122\u011c\u00f1",
                    (byte) 17, 66), DumpNBT.class.getClassLoader());
            MethodHandle resolvedMh = lookup.findStatic(DumpNBT.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), resolvedType);
            // asType adapts the found handle to the requested type, so the site's target type
            // equals that type, which Linkage.site checks. A MutableCallSite allows its target to
            // be replaced later.
            return new MutableCallSite(resolvedMh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.decodeError(
                    "\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0117\u0116\u0126\u012b\u011b\u0121\u011b\u00ea\u012a\u011f\u0132\u00ee\u0104\u0136\u012f\u0133\u0112\u0107\u011a\u0101",
                    (byte) 17, 66) + desc
                    + StringDecryptorB.decodeError("\u00db", (byte) 17, 65)
                    + type.toString(),
                    e);
        }
    }

    /**
     * Throws thrown unchanged while the compiler treats T as an unchecked type. The
     * RuntimeException return type lets callers write throw rethrow(...) so their code still
     * compiles as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokePrimarySite(int index, long key) {
        // Cell 0 holds the primary call site, or the LinkageError raised while building it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Builds the site by calling the bootstrap with a lookup, a site name and the
                // (int,long)String type. keep stores it only if no other thread stored first.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, as Linkage.site
            // verified. Anything thrown by a(), checked or not, passes out unchanged through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which is shared by both call sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError, so get() can
                // rethrow it directly.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                // A LinkageError from findStatic is cached as is.
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning Object, which matches the signature of c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the casts and arguments used in both invokeExact calls.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String invokeAltSite(int index, long key) {
        // Same steps as invokePrimarySite, but cached in cell 2 and bootstrapped with its own site
        // name.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

    // Lazily linked call sites and handles, cached once per cell.
    private static final class Linkage {
        /**
         * Cell 0 holds the primary site, cell 1 the bootstrap handle and cell 2 the alt site. A
         * null cell has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        /**
         * The shown callers store either a non-null value with no error, or a null value with an
         * error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell succeeds. Reading the cell afterwards makes a
            // thread that loses a race use the winner's result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every call, so linking is not retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site with any other target type
                // would make the callers' invokeExact fail, so it is rejected here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. Callers cache only LinkageError, so other Errors
                // propagate without being stored.
                throw error;
            } catch (Throwable thrown) {
                // Non-Error throwables become BootstrapMethodError, a LinkageError subtype that
                // callers can cache.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It invokes the bootstrap and passes the result through an identity handle
         * for the class in arguments[2], which converts the result to that type or fails.
         */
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
            // A LinkageError wrapped inside the reflective exception is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for the
            // three specific reflective exception types.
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
            // The new error's cause is the original cause if there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as DumpNBT.rethrow, so callers can throw any Throwable from a()
         * without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
