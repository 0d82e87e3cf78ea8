/*
 * Supplies random integers and random strings from a shared Random and a shared SecureRandom, and
 * produces the error messages of randomBetween from an encrypted string table. The static
 * initializer sizes the plain and encrypted tables, fills the encrypted one in decryptAll, and
 * only then creates both generators. Each invokeString method links a call site once through the
 * bootstrap c and caches it in a Linkage.cells slot. It then calls a, which decrypts its table
 * entry on first use and caches the plain text.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomStrings {
    public static int randomBetween(int min, int max) {
        if (min == max) {
            // zeroInt is 0, so this message is table entry 0.
            throw new IllegalArgumentException(invokeString0(zeroInt, longKeyOne));
        }
        if (min < 0) {
            // minBit is 1 and allBits is -1, so the AND gives 1 and the message is table entry 1.
            throw new IllegalArgumentException(invokeString1(((minBit) & (allBits)), longKeyTwo));
        }
        if (max <= 0) {
            // highBit is 2 and maxBit is -1, so the AND gives 2 and the message is table entry 2.
            throw new IllegalArgumentException(invokeString2(((highBit) & (maxBit)), zeroLong));
        }
        // Reached only with distinct bounds, min of at least 0 and max above 0. Swapping lets
        // callers pass the bounds in either order.
        if (min > max) {
            int max2 = min;
            min = max;
            max = max2;
        }
        // Both bounds are non-negative, so max - min cannot overflow. The result lies in [min,
        // max). For example, (3, 7) or (7, 3) gives 3 + nextInt(4), which is 3 to 6.
        return min + nextIndex(max - min);
    }

    public static String randomString(char[] chars, int length) {
        StringBuilder sb = new StringBuilder();
        // zeroStart is 0, so a length of zero or less yields an empty string.
        for (int id = zeroStart; id < length; id++) {
            // Draws from secureRandom, not the shared Random. An empty array with a positive
            // length makes nextInt(0) throw IllegalArgumentException.
            sb.append(chars[secureRandom.nextInt(chars.length)]);
        }
        return sb.toString();
    }

    public static Random getRandom() {
        return random;
    }

    public static String randomString(String allowedCharacters, int length) {
        return randomString(allowedCharacters.toCharArray(), length);
    }

    public static String randomString(CharacterPool charsHandler, int length) {
        return randomString(charsHandler.characters, length);
    }

    public static int nextIndex(int boundExclusively) {
        // A bound of 0 returns 0 instead of letting nextInt throw. A negative bound still throws.
        return boundExclusively == 0 ? zeroValue : random.nextInt(boundExclusively);
    }

    private static final SecureRandom secureRandom;

    private static final Random random;

    /**
     * Evaluates to 0, because every term shifts, ORs or XORs zero.
     */
    private static int zeroValue = ((((0 >>> 129) | (0 << ((~129) + (1)))) ^ 0));

    private static int decryptedCount;

    private static int encryptedCount;

    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    static {
        // These reversals give allBits = -1, minBit = 1 and highBit = 2. The rotation of all ones
        // gives maxBit = -1.
        allBits = Integer.reverse((-1));
        minBit = Integer.reverse(-2147483648);
        highBit = Integer.reverse(1073741824);
        maxBit = ((((((-1) >>> 31) | ((-1) << ((~31) + (1)))) & (~0))));
        zeroInt = Integer.reverse((0));
        // All three long fields hold the same value, which the invokeString methods pass on as the
        // seed for a.
        zeroLong = Long.reverse(-6268164814234737356L);
        longKeyOne = Long.reverse(-6268164814234737356L);
        longKeyTwo = Long.reverse(-6268164814234737356L);
        zeroStart = Integer.reverse((((0))));
        // This is a rotate right of 192 by 6, giving 3. The left shift by -6 is a shift by 26,
        // which pushes 192 entirely out of the int.
        decryptedCount = ((((192 >>> 6)) | ((192) << (-6))) & (~0));
        // Reversing 0xC0000000 gives 3.
        encryptedCount = Integer.reverse(-1073741824);
        // The two XORs with 0x069 cancel, so both tables have length 3, one slot per message index
        // 0 to 2.
        decryptedStrings = (new String[((((decryptedCount) ^ 0x069) ^ 0x069))]);
        encryptedStrings = (new String[((((encryptedCount) ^ 0x069) ^ 0x069))]);
        // Must follow the array allocation because it writes encryptedStrings. It runs before
        // random and secureRandom are assigned.
        decryptAll();
        random = new Random();
        secureRandom = new SecureRandom();
    }

    private static void decryptAll() {
        try {
            cipherKey=3217249792346341628L;
            // The key is cipherKey XOR a fixed mask. a derives its key the same way, from seed ^
            // 0x69.
            long key = ((cipherKey) ^ 0xf7f5e5a106d293bdL);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (4 + 65), (byte) (38 + 45), (byte) (14 + 33), (byte) (54 + 13), (byte) (58 + 8), (byte) (21 + 46), (byte) (30 + 17), (byte) (59 + 21), 75, (byte) (9 + 58), (byte) (22 + 61), (byte) (4 + 49), (byte) (73 + 7), (byte) (5 + 92), (byte) (41 + 59), (byte) (87 + 13), (byte) (72 + 33), (byte) (55 + 55), (byte) (92 + 11)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) ((64 + 4)), (byte) ((65 + 4)), (byte) (83 + 0)}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            // Splits the long into big-endian bytes. Shifting left by 8*index and then unsigned
            // right by 56 isolates byte index from the top, so 0x0102030405060708 becomes 01, 02,
            // …, 08.
            keyArray[0] = (byte) (((key >>> (8 * 7))) & 0xff);
            for (int index = (1); index < 8; index = index + (1)) {
                keyArray[index] = (byte) ((((long) (key << (8 * index))) >>> (8 * 7)) & 0xff);
            }
            // The IV is eight zero bytes. DESKeySpec uses the eight key bytes built above.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once with pass 0 and stores the three Base64 entries
            // that a later decrypts.
            final int passes = (1);
            for (int pass = (0); pass < passes; pass = pass + (1)) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0]=PrimaryEntryDecoder.decode("\u0189\u0180\u014a\u0167\u016b\u0188\u0173\u0186\u0164\u0151\u014a\u018d\u0159\u0167\u0156\u0176\u0170\u0180\u0169\u016a\u016c\u0178\u015b\u0165\u0166\u0164\u0160\u01a5\u0183\u0197\u0186\u0188\u01a1\u0177\u017d\u018a\u01a9\u0194\u016b\u0174\u0190\u018e\u01a6\u017d",(byte)75,65);
                        encryptedStrings[1]=SecondaryEntryDecoder.decode("\u016e\u0162\u0171\u0171\u017b\u018d\u0188\u016a\u0196\u0195\u0173\u018f\u0171\u0173\u0154\u016c\u0158\u0167\u015f\u018a\u0176\u01a2\u0170\u0176\u0198\u0165\u019c\u0164\u0172\u019a\u017a\u0184\u0178\u0199\u017f\u01a7\u016c\u01aa\u01a1\u0182\u0168\u0190\u0180\u017d",(byte)75,65);
                        encryptedStrings[2]=TertiaryEntryDecoder.decode("\u04c6\u04fa\u04e4\u04e6\u04ce\u050f\u0515\u04de\u04ce\u04f1\u04f2\u04f0\u04fb\u04d8\u050f\u04e6\u04fc\u0518\u04fe\u0501\u0520\u051b\u04f2\u04e2\u0512\u04fd\u04e7\u051e\u0513\u050d\u04eb\u0525\u0518\u0510\u051d\u0527\u04f3\u051e\u04fd\u0516\u052c\u0518\u0515\u04fe",(byte)75,68);
                        break;
                    case 1:
                        encryptedStrings[0]=AlternatePrimaryEntryDecoder.decode("\u0189\u0180\u014a\u0167\u016b\u0188\u0173\u0186\u0164\u0151\u014a\u018d\u0159\u0167\u0156\u0176\u0170\u0180\u0169\u016a\u016c\u0178\u015b\u0165\u0166\u0164\u0160\u01a5\u0183\u0197\u0186\u0188\u01ab\u0184\u019d\u019b\u016f\u01a2\u01af\u0182\u0185\u016f\u01b1\u0173\u0186\u0178\u01ae\u01b6\u01b5\u0199\u019b\u01ab\u01b1\u01c1\u0188\u0189",(byte)75,66);
                        encryptedStrings[1]=AlternateSecondaryEntryDecoder.decode("\u0560\u0554\u0563\u0563\u056d\u057f\u057a\u055c\u0588\u0587\u0565\u0581\u0563\u0565\u0546\u055e\u054a\u0559\u0551\u057c\u0568\u0594\u0562\u0568\u058a\u0557\u058e\u0556\u0564\u058c\u056c\u0576\u055b\u0589\u059f\u057f\u057f\u0571\u0573\u0562\u0580\u0564\u058b\u0579\u059b\u0578\u057d\u058a\u059e\u05b1\u0585\u058b\u0583\u05b3\u057a\u057b",(byte)75,70);
                        encryptedStrings[2]=AlternateTertiaryEntryDecoder.decode("\u04c6\u04fa\u04e4\u04e6\u04ce\u050f\u0515\u04de\u04ce\u04f1\u04f2\u04f0\u04fb\u04d8\u050f\u04e6\u04fc\u0518\u04fe\u0501\u0520\u051b\u04f2\u04e2\u0512\u04fd\u04e7\u051e\u0513\u050d\u04eb\u0525\u04ef\u052c\u04ef\u04eb\u0513\u0510\u04f5\u04f4\u0512\u052d\u0537\u04fe",(byte)75,68);
                        break;
                    case 2:
                        encryptedStrings[0]=ReserveEntryDecoder.decode("\u0140\u015c\u0163\u0168\u016e\u015b\u0186\u0181\u0185\u016c\u0189\u0192\u0182\u0185\u0190\u0190\u0173\u018d\u018f\u0182\u016b\u017b\u0168\u0169",(byte)75,65);
                        break;
                    case 4:
                        encryptedStrings[0]=SpareEntryDecoder.decode("\u04e8\u04ef\u04ce\u04cb\u04e6\u0515\u050d\u0500\u04e4\u04e7\u04f7\u0509\u04f5\u04e5\u04f5\u04f9\u04f9\u04df\u051b\u04e0\u051d\u0512\u04e9\u04ea",(byte)75,67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged without declaring it. Since this runs from the static
            // initializer, a failure here aborts class initialization.
            throw sneakyThrow(thrown);
        }
    }

    // Resolved by name from the call site bootstrap "c"; decrypts and caches one string table entry.
    private static String a(int decryptedStringsID, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed first has 0x69 XORed in and is then masked like the key in decryptAll. A seed
        // that does not match the one used to encrypt the entry makes doFinal fail or yield wrong
        // text.
        long decryptKey = (((seed) ^ 0x069L) ^ 0xf7f5e5a106d293bdL);
        // Decrypts only on first request for an index, and later calls return the cached string.
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        if (((decryptedStrings[decryptedStringsID]) == null)) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (63 + 6), (byte) (75 + 8), 47, (byte) (42 + 25), (byte) (2 + 64), (byte) (44 + 23), (byte) (19 + 28), (byte) (50 + 30), 75, (byte) (10 + 57), (byte) (65 + 18), (byte) (40 + 13), (byte) (75 + 5), (byte) (13 + 84), (byte) (32 + 68), (byte) (39 + 61), (byte) (37 + 68), (byte) (74 + 36), (byte) (2 + 101)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (68 + 0), (byte) ((66 + 3)), (byte) (83 + 0)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException.
                throw new RuntimeException(CipherErrorMessageDecoder.decode("\u04f3\u0500\u04ff\u04c2\u0502\u04fe\u04f9\u0502\u050d\u04fc\u04c9\u04fc\u050a\u0511\u0507\u0501\u050f\u0515\u04d1\u0863\u085b\u0868\u0865\u0860\u084b\u085f\u0853\u0863\u0847\u0861\u0869\u0865\u0873",(byte)73,67));
            }
            byte[] decryptKeyArray = new byte[8];
            decryptKeyArray[0] = (byte) (((decryptKey >>> (8 * 7))) & 0xff);
            for (int index = (1); index < 8; index = index + (1)) {
                decryptKeyArray[index] = (byte) ((((long) (decryptKey << (8 * index))) >>> (8 * 7)) & 0xff);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decryptKeyArray)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it and reads the bytes as UTF-8. Padding or block
            // errors propagate as the declared checked exceptions.
            decryptedStrings[decryptedStringsID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[decryptedStringsID])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[decryptedStringsID];
    }

    private static int allBits;

    private static int minBit;

    private static int highBit;

    private static int maxBit;

    private static int zeroInt;

    private static long zeroLong;

    private static long longKeyOne;

    private static long longKeyTwo;

    private static int zeroStart;

    private static long cipherKey;

    /**
     * Holds either a resolved value or the LinkageError from resolving it, so a failed link fails
     * the same way on every later call.
     */
    private static final class Linkage {

        final Object value;

        final LinkageError error;

        /**
         * Slot 1 holds the bootstrap handle. Slots 0, 2 and 3 hold the call sites of
         * invokeString0, invokeString1 and invokeString2.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int n, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored entry. Reading the slot back makes racing
            // threads all use that winner, even if their own result was discarded.
            Linkage.cells.compareAndSet(n, null, new Linkage(value, error));
            return Linkage.cells.get(n);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type. Errors pass through, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                return verify(handle.invokeWithArguments(arguments), arguments);
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object verify(Object value, Object[] arguments) {
            if (!(value instanceof CallSite)) {
                throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType, so the linked target must match it
            // exactly.
            if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return value;
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to the matching LinkageError subtype.
         * IncompatibleClassChangeError is the fallback, and an existing LinkageError cause is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            // Because of erasure this cast is unchecked, so the throwable leaves unchanged, even
            // as a checked exception, without a throws clause at the caller.
            throw (T) problem;
        }
    }

    // Call site bootstrap, resolved by name; links each site to the string decryptor "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method whose name is built from the byte array. asType adapts it
            // to the type the caller requested. The name argument is used only in the error
            // message.
            return new MutableCallSite(lookup.findStatic(RandomStrings.class, new String(new byte[]{(byte) ((0 + 97))}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("\u051e\u0540\u0542\u0522\u0546\u0565\u055d\u0573\u055f\u052e\u056c\u0562\u0570\u056a\u0533\u0558\u057a\u0579\u0571\u0577\u0571\u0546",(byte)58,70), RandomStrings.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LinkErrorMessageDecoder.decode("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04c6\u04be\u04cb\u04c8\u04c3\u04ae\u04c2\u04b6\u04c6\u04aa\u04c4\u04cc\u04c8\u04d6\u014e",(byte)58,65) + name + DescriptorDecoder.decodeMessagePart("\u0530",(byte)58,69) + type.toString(), exception);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap handle once per class and caches it, including any lookup
        // failure, in slot 1.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RandomStrings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String invokeString0(int a$value, long a$cipher) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The Unicode name only reaches c's error text, since c does not use it for the
                // lookup.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (int, long)String, which
            // stringIntLongType and the asType in c ensure. Exceptions from a are rethrown
            // unchanged by Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a$value, a$cipher);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invokeString1(int a$value, long a$cipher) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a$value, a$cipher);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invokeString2(int a$value, long a$cipher) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a$value, a$cipher);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses the same erasure cast as Linkage.pass to throw any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
