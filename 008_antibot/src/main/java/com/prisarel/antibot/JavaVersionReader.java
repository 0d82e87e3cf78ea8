/*
 * Finds the running Java major version number by narrowing a version text and parsing its leading
 * accepted characters as an int. Every string it needs (a property name, a version prefix, a
 * separator and an error text) comes from a lazily linked call site invoked with an int key and a
 * long seed. The static initializer first fills StringCrypt's key, seed, index and count fields
 * with bit-reversed or rotated constants, then allocates two seven-slot string arrays and calls
 * StringCrypt.decodeTables(). Each decode method keeps its linked call site, or the error from
 * linking it, in one slot of CallSiteLinkage's five-slot array. All four decode methods share the
 * bootstrap handle cached in slot 1.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JavaVersionReader {

    private static int indexMaskA;
    private static int indexMaskB;
    private static int shiftA;
    private static int maskP;
    private static int tableSize;
    private static int shiftR;
    private static int signBit;
    private static int substringStart;
    private static int shiftV;
    private static String[] decodedValues;
    private static long seedD;
    private static long seedH;
    private static int propertyMask;
    private static long seedN;
    private static int substringEnd;
    private static int minValueBits;
    private static long seedT;
    private static int notFoundIndex;
    private static String[] decodedStrings;
    private static long seedC;
    private static int allBitsMask;
    private static int zeroShift;
    private static int bitOne;
    private static long seedS;
    private static int shiftX;
    private static int tableLength;
    private static long seedW;
    private static long seedQ;

    /**
     * Looks up a system property whose name is decoded through call-site slot 0. The key is
     * propertyKeyA & propertyKeyB, which with the initializer's values is 3 & -1 = 3.
     * System.getProperty returns null when that property is unset.
     */
    public static String getJavaVersionProperty() {
        int keyA = StringCrypt.propertyKeyA;
        int keyB = StringCrypt.propertyKeyB;
        long seed = StringCrypt.propertySeedC;
        int key = keyA & keyB;
        String propertyName = decodeProperty(key, seed);
        return System.getProperty(propertyName);
    }

    /**
     * First narrows the version text: if it begins with the decoded prefix, it keeps the
     * characters between versionStart and versionEnd; otherwise it keeps the part before the
     * decoded separator. It then reads accepted characters from digitStart onward until the first
     * rejected one and parses them.
     */
    public static int readMajorVersion() {
        String version = StringCrypt.getVersionProperty();
        // With maskA = reverse(0) = 0 and maskB = reverse(-1) = -1, the key is 0 & -1 = 0. version
        // must not be null, since startsWith is called on it directly.
        String prefix = decodePrefix(StringCrypt.maskA & StringCrypt.maskB, StringCrypt.prefixSeed);
        if (version.startsWith(prefix)) {
            int start = StringCrypt.versionStart;
            int end = StringCrypt.versionEnd;
            // The initializer gives start 2 (the reverse of 2^30) and end 3 (the reverse of
            // 0xC0000000, whose top two bits land in bits 0 and 1). So exactly one character, at
            // index 2, is kept, and a text shorter than three characters makes substring throw
            // StringIndexOutOfBoundsException.
            version = version.substring(start, end);
        } else {
            int markerKey = StringCrypt.markerIndex;
            // markerKey is reverse(MIN_VALUE) = 1, and the seed is the xor of two bit-reversed
            // constants.
            long markerSeed = StringCrypt.suffixSeed ^ StringCrypt.suffixMask;
            String separator = decodeSeparator(markerKey, markerSeed);
            int separatorIndex = version.indexOf(separator);
            // notFound is reverse(-1) = -1, matching indexOf's not-found result, so when no
            // separator occurs the text is used whole.
            if (separatorIndex != StringCrypt.notFound) {
                int start = StringCrypt.fallbackStart;
                // fallbackStart is a rotation of 0 and so is 0: a separator found at index 5 cuts
                // the text to its first five characters.
                version = version.substring(start, separatorIndex);
            }
        }
        StringBuilder digits = new StringBuilder();
        int index = StringCrypt.digitStart;
        // Only a leading run is taken: if the character at digitStart (0) is rejected, the loop
        // breaks at once and the run is empty.
        while (index < version.length()) {
            char current = version.charAt(index);
            boolean accepted = StringCipher2.isMarkerChar(current);
            if (accepted) {
                digits.append(current);
                ++index;
            } else {
                break;
            }
        }
        int length = digits.length();
        if (length == 0) {
            // The message appends the raw property value, read again, rather than the narrowed
            // text.
            String errorPrefix = decodeErrorMessage(StringCrypt.errorKeyA, StringCrypt.errorSeed);
            String property = StringCrypt.getVersionProperty();
            String message = errorPrefix + property;
            throw new RuntimeException(message);
        }
        String number = digits.toString();
        // parseInt throws NumberFormatException when the run is not a valid int, for example when
        // it has more digits than fit in int range.
        return Integer.parseInt(number);
    }

    /**
     * Builds a DES decryption cipher from a key derived from a fixed seed, then fills
     * StringCrypt.encryptedStrings slot by slot in the step loop. The first assignment also stores
     * the seed in StringCrypt.desKeySeed.
     */
    private static void initDecodedTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        long seed = StringCrypt.desKeySeed = 7926042805909743474L;
        // The eight key bytes built below all come from this xor of the seed with a fixed mask.
        long key = seed ^ 0xd22a7889cb61c031L;
        String transformation = new String(new byte[0], StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(transformation);
        String algorithm = new String(new byte[0], StandardCharsets.UTF_8);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
        // big-endian bytes of the derived key
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        int index = 1;
        while (index < 8) {
            int shift = index * 8;
            // For index i, shifting left by 8*i drops the i higher bytes, and the unsigned shift
            // right by 56 leaves the wanted byte in the low 8 bits. For i = 7, a shift of 56
            // followed by 56 yields the lowest byte of key.
            long part = key << shift;
            part >>>= 56;
            keyBytes[index] = (byte) part;
            ++index;
        }
        byte[] iv = new byte[8];
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // DESKeySpec reads the first 8 bytes and throws InvalidKeyException if fewer are given, so
        // the array must stay 8 long.
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, secretKey, ivSpec);
        int step = 0;
        int steps = 1;
        // step runs from 0 to steps - 1. With steps at 1, the case 0 block is the one executed,
        // filling slots 0 through 6.
        while (step < steps) {
            switch (step) {
                case 0: {
                    // Indices must stay below StringCrypt.decryptedCount (7), the length given to
                    // encryptedStrings, or ArrayIndexOutOfBoundsException follows.
                    StringCrypt.encryptedStrings[0] = CodeDecoder.decode("", (byte) 25, 69);
                    StringCrypt.encryptedStrings[1] = MessageDecoder.unscramble("", (byte) 25, 67);
                    StringCrypt.encryptedStrings[2] = ChatStrings.decode("", (byte) 25, 69);
                    StringCrypt.encryptedStrings[3] = ConfigStrings.decode("", (byte) 25, 67);
                    StringCrypt.encryptedStrings[4] = TextDecoder.decode("", (byte) 25, 68);
                    StringCrypt.encryptedStrings[5] = DescriptorDecoder.reveal("", (byte) 25, 70);
                    StringCrypt.encryptedStrings[6] = CodeDecoder.reveal("", (byte) 25, 70);
                    break;
                }
                case 1: {
                    StringCrypt.encryptedStrings[0] = SegmentDecoder.decode("", (byte) 25, 69);
                    StringCrypt.encryptedStrings[1] = EntryDecoder.decode("", (byte) 25, 70);
                    StringCrypt.encryptedStrings[2] = StringDecryptor.decode("", (byte) 25, 66);
                    StringCrypt.encryptedStrings[3] = FieldDecoder.decode("", (byte) 25, 69);
                    StringCrypt.encryptedStrings[4] = RecordDecoder.decode("", (byte) 25, 69);
                    StringCrypt.encryptedStrings[5] = ChatStrings.unscramble("", (byte) 25, 67);
                    StringCrypt.encryptedStrings[6] = CountDecoder.decode("", (byte) 25, 68);
                    break;
                }
                case 2: {
                    StringCrypt.encryptedStrings[0] = StringDecoder.decode("", (byte) 25, 70);
                    break;
                }
                case 4: {
                    StringCrypt.encryptedStrings[0] = BlockDecoder.decode("", (byte) 25, 68);
                    break;
                }
                default:
                    break;
            }

            ++step;
        }

    }

    // Initialises the shared decoding state kept in StringCrypt.
    static {
        // Integer.reverse mirrors bit order, so reverse(0) is 0 and reverse(-1) is -1. The forms a
        // >>> n | a << -n, and a << ~n + 1 (the same value), rotate a right by n taken modulo 32.
        StringCrypt.maskA = Integer.reverse(0);
        StringCrypt.maskB = Integer.reverse(-1);
        // prefixSeed, errorSeed and propertySeedA, B and C reverse the same constant and so are
        // equal. suffixSeed and stringSeedA are likewise equal, as are suffixMask and stringSeedB.
        StringCrypt.prefixSeed = Long.reverse(5973553232661675958L);
        StringCrypt.versionStart = Integer.reverse(1073741824);
        StringCrypt.versionEnd = Integer.reverse(-1073741824);
        StringCrypt.markerIndex = Integer.reverse(Integer.MIN_VALUE);
        StringCrypt.suffixSeed = Long.reverse(5685322856509964214L);
        StringCrypt.suffixMask = Long.reverse(2017612633061982208L);
        StringCrypt.notFound = Integer.reverse(-1);
        StringCrypt.fallbackStart = 0 >>> 12 | 0 << ~12 + 1;
        StringCrypt.digitStart = Integer.reverse(0);
        StringCrypt.errorKeyA = Integer.reverse(1073741824);
        StringCrypt.errorSeed = Long.reverse(5973553232661675958L);
        // 41 mod 32 is 9, so 1536 (3 shifted left by 9) rotates right to 3, while the left half
        // pushes its bits past bit 31.
        StringCrypt.propertyKeyA = 1536 >>> 41 | 1536 << -41;
        StringCrypt.propertyKeyB = Integer.reverse(-1);
        StringCrypt.propertySeedC = Long.reverse(5973553232661675958L);
        // 250 mod 32 is 26, so 2^28 rotates right to 4. In the next line, 81920 (5 << 14) rotates
        // right by 238 mod 32 = 14 to give 5.
        StringCrypt.stringIndexA = 268435456 >>> 250 | 268435456 << ~250 + 1;
        StringCrypt.stringSeedA = Long.reverse(5685322856509964214L);
        StringCrypt.stringSeedB = Long.reverse(2017612633061982208L);
        StringCrypt.stringIndexB = (81920 >>> 238 | 81920 << -238) & ~0;
        StringCrypt.maxIndexB = -1 >>> 81 | -1 << ~81 + 1;
        StringCrypt.propertySeedA = Long.reverse(5973553232661675958L);
        // 130 mod 32 is 2, so 24 rotates right to 6. Rotating -1 by any distance stays -1.
        StringCrypt.maxIndexC = 24 >>> 130 | 24 << ~130 + 1;
        StringCrypt.maxIndexA = (-1 >>> 122 | -1 << ~122 + 1) & ~0;
        StringCrypt.propertySeedB = Long.reverse(5973553232661675958L);
        StringCrypt.paramCount = 4 >>> 34 | 4 << ~34 + 1;
        StringCrypt.zeroIndexA = (0 >>> 107 | 0 << ~107 + 1) & ~0;
        StringCrypt.argCount = Integer.reverse(Integer.MIN_VALUE);
        StringCrypt.zeroIndexB = 0 >>> 103 | 0 << -103;
        // The reverse of 0xE0000000 is 7. In the next line, 458752 is 7 << 16 and 144 mod 32 is
        // 16, so decryptedCount is also 7.
        StringCrypt.encryptedCount = Integer.reverse(-536870912);
        StringCrypt.decryptedCount = 458752 >>> 144 | 458752 << -144;
        // decryptedStrings is sized by encryptedCount and encryptedStrings by decryptedCount, both
        // 7. Both arrays are allocated before decodeTables is called, so that call sees them in
        // place.
        StringCrypt.decryptedStrings = new String[StringCrypt.encryptedCount];
        StringCrypt.encryptedStrings = new String[StringCrypt.decryptedCount];
        StringCrypt.decodeTables();
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) returning Object. It resolves a static
     * method on StringCrypt whose one-character name comes from a single UTF-8 byte and whose type
     * is parsed from a decoded descriptor with StringCrypt's class loader. It adapts that method
     * to the requested type with asType and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException naming the requested name and type, with the original exception as its
     * cause.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            int targetChar = 97;
            String targetName = new String(new byte[]{(byte) targetChar}, StandardCharsets.UTF_8);
            String descriptor = DescriptorDecoder.decode("", (byte) 109, 69);
            MethodType targetType = MethodType.fromMethodDescriptorString(descriptor, StringCrypt.class.getClassLoader());
            MethodHandle target = lookup.findStatic(StringCrypt.class, targetName, targetType).asType(type);
            return new MutableCallSite(target);
        } catch (Exception e) {
            String message = MessageDecoder.unmask("", (byte) 109, 66) + name;
            message += DescriptorDecoder.unmask("", (byte) 109, 66);
            String typeText = type.toString();
            message += typeText;
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Caches in slot 1 the static StringCrypt handle found with bootstrapType. A lookup failure is
     * converted by failure and cached too, so later calls rethrow the same LinkageError instead of
     * retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = lookup.findStatic(StringCrypt.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                LinkageError error = CallSiteLinkage.failure(e);
                linkage = CallSiteLinkage.keep(1, null, error);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        Object handle = linkage.get();
        return (MethodHandle) handle;
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String is the exact shape the decode methods use with invokeExact.
     * CallSiteLinkage.site rejects any call site whose target type differs.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Lazily links slot 0 by running the bootstrap handle with a fresh lookup, the looked-up name
     * and stringSiteType, then invokes the site's current target. The three decode methods below
     * repeat this in their own slots.
     */
    private static String decodeProperty(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String, which the
            // int and long arguments and the String cast supply. Any throwable, checked or not, is
            // rethrown unchanged through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in slot 2; readMajorVersion calls it with key 0.
     */
    private static String decodePrefix(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in slot 3; readMajorVersion calls it with key 1.
     */
    private static String decodeSeparator(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in slot 4; readMajorVersion calls it with key 2, from errorKeyA = reverse(2^30).
     */
    private static String decodeErrorMessage(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches one linked call site (or the error from linking it) per slot.
    private static final class CallSiteLinkage {
        /**
         * Holds a CallSite, or a MethodHandle in slot 1, and is null whenever error is set.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slots are 0 property, 1 bootstrap handle, 2 prefix, 3 separator and 4 error message; any
         * index of 5 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot. When two threads link the same slot at
         * once, the first stored entry wins, both callers get it back, and the losing entry is
         * discarded.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * A cached failure rethrows the same error instance on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the MethodType passed by the decode methods, and a result that is not a
         * CallSite or whose target type differs is rejected. Errors pass through as they are,
         * while other throwables are wrapped in BootstrapMethodError, as the JVM does for failing
         * invokedynamic bootstraps.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite callSite)) {
                    throw new ClassCastException();
                } else {
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return callSite;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and reads
         * arguments[2] as the constant's Class. Passing the result through an identity handle of
         * that type converts it, so a value of the wrong type fails with ClassCastException,
         * reported as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class constantType = (Class) arguments[2];
                    MethodHandle identity = MethodHandles.identity(constantType);
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(result);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, each with the
         * message copied. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

            Throwable cause = thrown.getCause();
            if (cause == null) {
                cause = thrown;
            }

            error.initCause(cause);
            return error;
        }

        /**
         * T is erased, so the cast does nothing at run time and the throwable, checked or not, is
         * rethrown without wrapping. The RuntimeException return type only lets callers write
         * throw pass(...); the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
