/*
 * Works as a command-line tool: given a file path, it reads a gzip-compressed stream, parses one
 * tag with CaptchaEntry.readTag and prints its display form; with no arguments it prints two
 * stored strings to standard error. The static initializer fills encodedStrings once, and a
 * decrypts one entry on demand and caches it in decryptedStrings. decryptFirst and decryptSecond
 * instead invoke the target of a MutableCallSite built by the bootstrap method c through method
 * handles. CallSiteLinkage keeps the bootstrap handle, each call site or its linkage failure in
 * three shared slots, so linking happens at most once per slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoder4;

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
     * Integer.reverse(0) is 0, so main reads the path from args[0].
     */
    private static int zeroIndex = Integer.reverse(0);

    /**
     * Shifting 0 by any distance gives 0, so zeroKey is 0 and main asks decryptFirst for index 0.
     */
    private static int zeroKey = 0 >>> 65 | 0 << -65, cacheSize, encodedCount;

    private static long keyA = Long.reverse(-8539645675921801034L);
    private static long keyB = Long.reverse(5871873131663786166L);
    private static long keyC = Long.reverse(-2882303761517117440L);

    /**
     * Int shift distances are masked to five bits: 32768 >>> 175 is 32768 >>> 15 = 1, and 32768 <<
     * -175 is 32768 << 17 = 2^32, which wraps to 0, so keyInt is 1.
     */
    private static int keyInt = 32768 >>> 175 | 32768 << ~175 + 1;

    private static long seed;
    private static String[] decryptedStrings;

    private static String[] encodedStrings;

    static {
        // With distances taken mod 32, 16777216 >>> 23 is 2 and 16777216 << 9 is 2^33, which wraps
        // to 0, so cacheSize is 2.
        cacheSize = 16777216 >>> 87 | 16777216 << ~87 + 1;
        // Reversing the bits of 2^30 gives 2^1, so encodedCount is 2; both arrays hold two entries
        // and any index other than 0 or 1 fails in a with ArrayIndexOutOfBoundsException.
        encodedCount = Integer.reverse(1073741824);

        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];

        // Must run after both arrays exist, because it writes into encodedStrings.
        initStrings();
    }

    /**
     * Failures leave through rethrow; because this runs from the static initializer, a non-Error
     * failure surfaces as ExceptionInInitializerError and the class cannot be used afterwards.
     */
    private static void initStrings() {
        try {
            seed = 7854523271967456906L;
            long keyFull = seed ^ 0x58776827e6e24ee9L;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {
                    (byte) (68),
                    (byte) (36 + 33),
                    (byte) (81 + 2),
                    (byte) (2 + 45),
                    (byte) (45 + 22),
                    (byte) (23 + 43),

                    (byte) (10 + 57),
                    (byte) (7 + 40),
                    (byte) (79 + 1),
                    (byte) (28 + 47),
                    (byte) (58 + 9),
                    (byte) (35 + 48),

                    (byte) (5 + 48),
                    (byte) (80),
                    (byte) (27 + 70),
                    (byte) (33 + 67),
                    (byte) (66 + 34),
                    (byte) (91 + 14),

                    (byte) (13 + 97),
                    (byte) (22 + 81)
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (68), (byte) (30 + 39), (byte) (83)}, StandardCharsets.UTF_8));

            byte[] keyArr = new byte[8];
            keyArr[0] = (byte) (keyFull >>> 56);
            // Splits keyFull big-endian: shifting left by 8*i and then right by 56 isolates byte
            // i, so 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            for (int i = 1; i < 8; i++) keyArr[i] = (byte) (keyFull << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));

            // length is 1, so the loop runs once with i = 0, and case 0 writes both encodedStrings
            // slots.
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = MessageDecoder.decrypt("\u01c4\u01aa\u01a2\u01cf\u01a4\u01b9\u01b5\u01c8\u0195\u01ce\u01bd\u01d5\u01b9\u01b5\u01ae\u01c5\u01d8\u01c4\u019a\u01a9\u01a1\u01e0\u01b7\u01bd\u01d8\u01c0\u01c3\u01a3\u01e7\u01cc\u01d0\u01cd\u01f5\u01f6\u01cf\u01ed\u01f4\u01d7\u01c7\u01b6\u01fb\u01b7\u01d4\u01c5", (byte) 111, 65);
                        encodedStrings[1] = StringDecoder152.decrypt("\u05a5\u0578\u0566\u0598\u0589\u0591\u05a9\u057f\u0579\u057a\u056d\u057a\u058f\u057c\u05a7\u0573\u0585\u056c\u05a8\u0587\u05ab\u056f\u058a\u057a\u0574\u05bc\u057e\u05ad\u05ab\u0599\u057f\u05b1\u05b6\u05b0\u0593\u05b1\u0586\u05a0\u0586\u05b8\u05c4\u059a\u05a2\u05cd\u0599\u05a5\u05d3\u05b3\u05a9\u05bf\u05af\u058e\u05c8\u05b1\u059e\u059f", (byte) 111, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA2.decrypt("\u0569\u054f\u0547\u0574\u0549\u055e\u055a\u056d\u053a\u0573\u0562\u057a\u055e\u055a\u0553\u056a\u057d\u0569\u053f\u054e\u0546\u0585\u055c\u0562\u057d\u0565\u0568\u0548\u058c\u0571\u0575\u0572\u0567\u056f\u0575\u057b\u058d\u057f\u056d\u0580\u0594\u059e\u056d\u056a", (byte) 111, 68);
                        encodedStrings[1] = StringDecoder06.decrypt("\u057c\u054f\u053d\u056f\u0560\u0568\u0580\u0556\u0550\u0551\u0544\u0551\u0566\u0553\u057e\u054a\u055c\u0543\u057f\u055e\u0582\u0546\u0561\u0551\u054b\u0593\u0555\u0584\u0582\u0570\u0556\u0588\u058d\u0587\u056a\u0588\u055d\u0577\u055d\u058f\u059b\u0571\u0579\u05a4\u0577\u057e\u059d\u059b\u0573\u05a8\u059e\u057e\u059c\u05ae\u0575\u0576", (byte) 111, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder03.decryptA("\u01b5\u01a7\u01a4\u01a6\u0190\u01a4\u01cf\u01d0\u01c6\u01dd\u01b0\u01a5", (byte) 111, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder4.decrypt("\u01ce\u01a2\u01ac\u01c8\u01cb\u01cd\u01bb\u01b4\u01cf\u01d9\u01b1\u01db\u019f\u01d0\u01a3\u01e1\u01dc\u01e5\u01a5\u01e8\u01a5\u01d9\u01b0\u01b1", (byte) 111, 65);
                }
            }
        } catch (Throwable throwable) {
            // The compiler infers an unchecked type for T, so a checked Throwable escapes without
            // being wrapped.
            throw rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from c
    private static String a(int index, long keyFull) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key actually used is keyFull XORed with both constants; callers must pass a value
        // prepared with the same XOR.
        keyFull ^= 0x1bL ^ 0x58776827e6e24ee9L;
        // Decrypts only on the first request for an index; later calls return the cached string
        // without building a cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {
                        (byte) (59 + 9),
                        (byte) (56 + 13),
                        (byte) (70 + 13),
                        (byte) (14 + 33),
                        (byte) (65 + 2),
                        (byte) (66),
                        (byte) (4 + 63),
                        (byte) (34 + 13),
                        (byte) (4 + 76),
                        (byte) (49 + 26),
                        (byte) (46 + 21),
                        (byte) (12 + 71),
                        (byte) (22 + 31),
                        (byte) (46 + 34),
                        (byte) (65 + 32),
                        (byte) (75 + 25),

                        (byte) (47 + 53),
                        (byte) (28 + 77),
                        (byte) (14 + 96),
                        (byte) (95 + 8)
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {
                        (byte) (9 + 59),
                        (byte) (69),
                        (byte) (66 + 17)
                }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Only algorithm lookup failures become unchecked here; the checked exceptions
                // declared on a come from key creation, init and doFinal below.
                throw new RuntimeException(StringDecoderE2.decrypt("\u058b\u0598\u0597\u055a\u059a\u0596\u0591\u059a\u05a5\u0594\u0561\u0594\u05a2\u05a9\u059f\u0599\u05a7\u05ad\u0569\u059e\u059d\u05ad\u05b2\u05a2\u05a8\u05a2\u0571\u05b1\u05a6\u05b9\u0575\u058b\u05bd\u05b6\u05ba\u0599\u058e\u05a1", (byte) 108, 69));
            }

            byte[] keyArr = new byte[8];
            keyArr[0] = (byte) (keyFull >>> 56);
            for (int i = 1; i < 8; i++) keyArr[i] = (byte) (keyFull << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));
            // Order matters: Base64 text to bytes, cipher to plaintext bytes, then UTF-8 to a
            // String; malformed Base64 throws IllegalArgumentException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            // Resources close in reverse order, DataInputStream first; GZIPInputStream reads the
            // gzip header in its constructor, so a file that is not gzip fails here with
            // ZipException.
            try (FileInputStream fis = new FileInputStream(args[zeroIndex]); GZIPInputStream gis = new GZIPInputStream(fis); DataInputStream dis = new DataInputStream(gis)) {
                Tag tag = CaptchaEntry.readTag(dis);
                System.out.println(tag.toDisplayString());
            }
        } else {
            // Asks for indices 0 and 1, the only two slots; the second key is keyB XOR keyC rather
            // than a single field.
            System.err.println(decryptFirst(zeroKey, keyA));
            System.err.println(decryptSecond(keyInt, keyB ^ keyC));
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteLinkage {

        /**
         * Slot 0 holds decryptFirst's call site, slot 1 the handle to c, slot 2 decryptSecond's
         * call site.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result; a thread that loses a race returns
            // the winner's cell, so every caller sees one outcome per slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args are lookup, name and expected MethodType in that order, matching c's
                // parameters, so args[2] is the type the target must have.
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first of at least two parameters is a Lookup; its
                // result goes through an identity handle typed by the Class in args[2], which
                // converts it or throws.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise the three reflective
         * exception types map to their Error forms and anything else to
         * IncompatibleClassChangeError.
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

            // Uses the exception's own cause when there is one, else the exception itself, so the
            // reflective detail stays in the chain.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap method, looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is a static DumpNBT method found by a name and descriptor built at
            // runtime and adapted to type with asType; name is used only in the error message.
            MutableCallSite site = new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[] {(byte) (96 + 1)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC4.decrypt("\u044c\u046e\u0470\u0450\u0474\u0493\u048b\u04a1\u048d\u045c\u049a\u0490\u049e\u0498\u0461\u0486\u04a8\u04a7\u049f\u04a5\u049f\u0474", (byte) 37, 68), DumpNBT.class.getClassLoader())).asType(type));
            return site;
        } catch (Exception exception) {
            // This RuntimeException reaches site, which wraps it in BootstrapMethodError, so a
            // failed link is cached in its slot.
            throw new RuntimeException(StringDecoderE.decrypt("\u0544\u0551\u0550\u0513\u0553\u054f\u054a\u0553\u055e\u054d\u051a\u054d\u055b\u0562\u0558\u0552\u0560\u0566\u0522\u0557\u0556\u0566\u056b\u055b\u0561\u055b\u052a\u056a\u055f\u0572\u052e\u0544\u0576\u056f\u0573\u0552\u0547\u055a\u0541", (byte) 37, 70) + name + ErrorMessages.decrypt("\u0103", (byte) 37, 66) + type.toString(), exception);
        }
    }

    private static String decryptFirst(int index, long keyFull) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Any LinkageError from linking, including one cached for the bootstrap handle, is
                // stored in slot 0 and rethrown by cell.get() on every call.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static call type to be exactly (int, long)String, hence the
            // int and long parameters and the String cast; changing either gives
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyFull);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                // Finds c by name with type (Lookup, String, MethodType)Object; renaming c or
                // changing its signature makes every link fail.
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are stored as LinkageErrors, so the callers' LinkageError
                // handlers cache them like any other link failure.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] arg = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, arg);
    }

    private static MethodType decryptType() {
        Class[] arg = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, arg);
    }

    private static String decryptSecond(int key, long keyFull) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                // Same linking as decryptFirst but stored in slot 2; since c ignores the name for
                // lookup, this call site gets the same target.
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, keyFull);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
