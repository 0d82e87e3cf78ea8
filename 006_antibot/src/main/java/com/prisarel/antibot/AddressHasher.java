/*
 * Turns raw IPv4 or IPv6 address bytes into text, reached through hashAddress, which passes
 * InetAddress.getAddress straight to formatAddress without computing any digest. The separator and
 * error strings that formatAddress inserts are not literals: each comes from one of five
 * bindString methods, which lazily link a MutableCallSite through the bootstrap method c and
 * invoke its (int, long) to String target. Linked sites, and any linkage failure, are stored in
 * the shared CallSiteCell.cells array, one fixed slot per site, where the first stored result wins
 * and is reused. The static initializer sizes both string arrays and fills encodedStrings before
 * any of this can run, and method a DES-decrypts entries on demand and caches them in
 * decodedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static state and static methods; nothing here is per instance.
 */
public class AddressHasher {

    /**
     * Assigned in initEncodedStrings and XORed there with a second constant to form the 64-bit
     * value whose eight bytes become a DES key.
     */
    private static long desKeyBits;

    /**
     * Each of these fields is a fixed int or long computed once at class load, either with Integer
     * or Long.reverse or with x >>> n | x << -n, which is a rotate right by n mod 32 (the same as
     * Integer.rotateRight). They are read only by formatAddress, when it indexes bytes, masks them
     * and passes arguments to the bindString methods.
     */
    private static int builderCapacity = 10223616 >>> 242 | 10223616 << -242;

    private static int loopStart = 0 >>> 97 | 0 << -97;

    /**
     * loopStart and loopEnd bound the loop index in the 16-byte case of formatAddress.
     */
    private static int loopEnd = Integer.reverse(268435456);

    /**
     * indexShiftA, indexShiftB and indexOffset turn the loop index into the two array positions
     * combined on each step.
     */
    private static int indexShiftA = Integer.reverse(Integer.MIN_VALUE);

    /**
     * nibbleShift and highByteMask place the first byte of each pair; lowByteMask masks the
     * second.
     */
    private static int nibbleShift = (2 >>> 254 | 2 << -254) & ~0;

    private static int highByteMask = (32640 >>> 31 | 32640 << ~31 + 1) & ~0;

    private static int indexShiftB = Integer.reverse(Integer.MIN_VALUE);

    private static int indexOffset = 67108864 >>> 154 | 67108864 << ~154 + 1;

    private static int lowByteMask = Integer.reverse(-16777216);

    /**
     * A separator follows a group only while the loop index is below separatorLimit.
     */
    private static int separatorLimit = (7168 >>> 234 | 7168 << -234) & ~0;

    private static int separatorSeed = (0 >>> 242 | 0 << ~242 + 1) & ~0;

    private static int separatorMask = (-1 >>> 140 | -1 << -140) & ~0;

    private static long separatorKey = Long.reverse(3516765173733112173L);

    /**
     * Index, mask, seed and key for each of the four bytes and three joining strings in the 4-byte
     * case; the two-key pairs are XORed at the call site.
     */
    private static int firstIndex = (0 >>> 114 | 0 << -114) & ~0;

    private static int firstByteMask = Integer.reverse(-16777216);

    private static int firstSeed = 1 >>> 32 | 1 << ~32 + 1;

    private static long firstKeyA = Long.reverse(5966723371022661997L);

    private static long firstKeyB = Long.reverse(7061644215716937728L);

    private static int secondIndex = 536870912 >>> 221 | 536870912 << -221;

    private static int secondByteMask = 4177920 >>> 78 | 4177920 << ~78 + 1;

    private static int secondSeed = Integer.reverse(1073741824);

    private static long secondKeyA = Long.reverse(5966723371022661997L);

    private static long secondKeyB = Long.reverse(7061644215716937728L);

    private static int thirdIndex = Integer.reverse(1073741824);

    private static int thirdByteMask = -134217721 >>> 251 | -134217721 << ~251 + 1;

    private static int thirdSeed = Integer.reverse(-1073741824);

    private static long thirdKey = Long.reverse(3516765173733112173L);

    private static int fourthIndex = Integer.reverse(-1073741824);

    private static int fourthByteMask = (2088960 >>> 13 | 2088960 << -13) & ~0;

    private static int errorSeedA = Integer.reverse(536870912);

    private static long errorKeyA = Long.reverse(5966723371022661997L);

    private static long errorKeyB = Long.reverse(7061644215716937728L);

    /**
     * decodedCount and encodedCount size the two string arrays in the static initializer.
     */
    private static int decodedCount = Integer.reverse(-1610612736);

    private static int encodedCount = (10485760 >>> 181 | 10485760 << -181) & ~0;

    /**
     * Cache of decrypted text; a slot stays null until method a first decrypts it.
     */
    private static String[] decodedStrings;

    /**
     * Base64 ciphertext per slot, written by initEncodedStrings and read by method a.
     */
    private static String[] encodedStrings;

    static {
        // Both arrays must exist before initEncodedStrings writes to encodedStrings and before any
        // formatAddress call reaches method a.
        AddressHasher.decodedStrings = new String[AddressHasher.decodedCount];
        AddressHasher.encodedStrings = new String[AddressHasher.encodedCount];
        AddressHasher.initEncodedStrings();
    }

    // Formats a 4-byte or 16-byte raw address as text.
    public static String formatAddress(byte[] bytes) {
        // Only lengths 4 and 16 are accepted; a null array fails here with a NullPointerException.
        switch (bytes.length) {
        case 4:
            // Concatenates byte, string, byte, string, byte, string, byte; each byte is promoted
            // to a sign-extended int and then masked, and each joining string is fetched from its
            // own call site slot (0, 2 and 3).
            return ((bytes[AddressHasher.firstIndex] & AddressHasher.firstByteMask)) + bindStringA(AddressHasher.firstSeed, AddressHasher.firstKeyA ^ AddressHasher.firstKeyB) + ((bytes[AddressHasher.secondIndex] & AddressHasher.secondByteMask)) + bindStringB(AddressHasher.secondSeed, AddressHasher.secondKeyA ^ AddressHasher.secondKeyB) + ((bytes[AddressHasher.thirdIndex] & AddressHasher.thirdByteMask)) + bindStringC(AddressHasher.thirdSeed, AddressHasher.thirdKey) + ((bytes[AddressHasher.fourthIndex] & AddressHasher.fourthByteMask));
        case 16:
            // builderCapacity is only the starting size; StringBuilder grows past it if needed.
            StringBuilder builder = new StringBuilder(AddressHasher.builderCapacity);
            int index = AddressHasher.loopStart;
            int end = AddressHasher.loopEnd;
            while (index < end) {
                // Two bytes are merged into one int: the first is shifted by nibbleShift and
                // masked, the second masked and ORed in. Integer.toHexString drops leading zeros,
                // so a merged value of 0x00ab prints as "ab", not "00ab".
                builder.append(Integer.toHexString((bytes[index << AddressHasher.indexShiftA] << AddressHasher.nibbleShift & AddressHasher.highByteMask | bytes[(index << AddressHasher.indexShiftB) + AddressHasher.indexOffset] & AddressHasher.lowByteMask)));
                if (index < AddressHasher.separatorLimit) {
                    // The separator comes from call site slot 4; the seed is masked before use.
                    builder.append(bindStringD(AddressHasher.separatorSeed & AddressHasher.separatorMask, AddressHasher.separatorKey));
                }
                index ++;
            }
            return builder.toString();
        default:
            // The message is the decrypted text followed by the actual length, so a 5-byte array
            // gives text ending in "5".
            throw new IllegalArgumentException(bindStringE(AddressHasher.errorSeedA, AddressHasher.errorKeyA ^ AddressHasher.errorKeyB) + bytes.length);
        }
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        // The target method's name and descriptor are rebuilt from encoded data, resolved as a
        // static method of this class, and adapted with asType to the type the caller requested.
        try {
            MethodHandle target = lookup.findStatic(AddressHasher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(DecoderSix.restore("\u04e7\u0509\u050b\u04eb\u050f\u052e\u0526\u053c\u0528\u04f7\u0535\u052b\u0539\u0533\u04fc\u0521\u0543\u0542\u053a\u0540\u053a\u050f", (byte) 3, 70), AddressHasher.class.getClassLoader())).asType(type);
            // A MutableCallSite wraps the target; CallSiteCell.site later checks that its type
            // equals the requested one.
            return new MutableCallSite(target);
        } catch (Exception exception) {
            // The name and type are added to the message, so a failed link shows which site caused
            // it.
            throw new RuntimeException(DecoderSeven.decode("\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u042c\u0456\u043a\u0452\u0461\u045f\u0452\u0448\u043b\u0453\u0466\u0449\u0464\u00df", (byte) 3, 65) + name + MessageStringsH.decrypt("\u00bf", (byte) 3, 66) + type.toString(), exception);
        }
    }

    /**
     * Resolves the bootstrap method c once and stores it in cells slot 1, which all five
     * bindString methods share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(0x1);
        if (null == cell) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = lookup.findStatic(AddressHasher.class, "c", bootstrapType());
                // If another thread stored slot 1 first, keep returns that thread's cell instead
                // of this one.
                cell = CallSiteCell.keep(0x1, bootstrap, null);
            } catch (ReflectiveOperationException exception) {
                // A reflective failure is turned into a LinkageError and cached, so each later
                // call throws that same error.
                cell = CallSiteCell.keep(0x1, null, CallSiteCell.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0x1, null, error);
            }
        }
        // get rethrows a cached error rather than returning null.
        return (MethodHandle) cell.get();
    }

    /**
     * Must match c's parameter list (Lookup, String, MethodType) exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Immutable result of linking one site: either a value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteCell {

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes when the slot is still null, so the first result stored wins;
         * reading the slot back gives every racing thread the same cell.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a site that failed to link fails the same way
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[0x2])) {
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
                if (!(bootstrap.type().parameterCount() < 0x2 || bootstrap.type().parameterType(0x0) != MethodHandles.Lookup.class)) {
                    return MethodHandles.identity((Class<?>) arguments[0x2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as is.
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
            // The cause is the original exception's cause if it has one, otherwise the exception
            // itself.
            error.initCause(null == thrown.getCause() ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked ones included, without declaring it; the RuntimeException
         * return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Six slots: 0, 2, 3, 4 and 5 hold the string call sites of bindStringA, B, C, D and E,
         * and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
    }

    /**
     * Runs once from the static initializer; any failure is rethrown as is, which during class
     * initialization makes the class fail to load.
     */
    private static void initEncodedStrings() {
        try {
            AddressHasher.desKeyBits = -5287846777189272758L;
            // Same XOR constant as method a uses, so both derive keys the same way.
            long keyBits = AddressHasher.desKeyBits ^ 0x26160e19658e16d0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (66 + 3), 83,
                    (byte) (3 + 44), (byte) (2 + 65), (byte) (15 + 51), (byte) (48 + 19), (byte) (46 + 1),
                    (byte) (48 + 32), (byte) (7 + 68), (byte) (55 + 12), (byte) (16 + 67), (byte) (7 + 46), 80,
                    (byte) (57 + 40), (byte) (85 + 15), (byte) (8 + 92), (byte) (81 + 24), (byte) (98 + 12),
                    (byte) (25 + 78)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (54 + 15), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes; for 0x0102030405060708 the array is {1,
            // 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                case 0:
                    // Fills encodedStrings slots 0 to 4 with Base64 text produced by helper
                    // decoders, each given an encoded string, a byte and an int.
                    AddressHasher.encodedStrings[0] = DecoderFour.restore("\u05a1\u0582\u05a3\u05a4\u059b\u058a\u05a3\u0584\u0574\u05aa\u0582\u0573", (byte) 111, 70);
                    AddressHasher.encodedStrings[1] = Decoder.decode("\u019f\u01cc\u01a5\u01d6\u01b6\u01b9\u01dc\u01b5\u01d5\u0196\u01de\u01a5", (byte) 111, 65);
                    AddressHasher.encodedStrings[2] = EncodedStrings12.unscramble("\u0544\u0571\u054a\u057b\u055b\u055e\u0581\u055a\u057a\u053b\u0583\u054a", (byte) 111, 67);
                    AddressHasher.encodedStrings[3] = CipherStringsSeven.decrypt("\u019f\u01cc\u01a5\u01d6\u01b6\u01b9\u01dc\u01b5\u01d5\u0196\u01de\u01a5", (byte) 111, 66);
                    AddressHasher.encodedStrings[4] = CipherStringsSix.unscramble("\u055a\u0571\u0573\u053b\u0531\u0557\u057d\u053e\u0535\u0572\u0564\u0565\u053d\u0559\u057d\u0545\u0566\u0543\u055e\u0544\u0546\u055a\u058f\u0588\u0589\u0581\u055f\u0590\u0577\u0590\u056b\u0587\u059c\u059c\u0570\u057e\u055d\u0599\u0574\u058e\u0563\u05a0\u059b\u056a", (byte) 111, 67);
                    break;
                case 1:
                    AddressHasher.encodedStrings[0] = CipherStringsFive.restore("\u0592\u0597\u0590\u0597\u057a\u0563\u0589\u05a9\u0565\u0586\u058a\u0573", (byte) 111, 70);
                    AddressHasher.encodedStrings[1] = DecoderOne.reveal("\u0556\u05a4\u055c\u0566\u0561\u05a7\u0599\u0599\u05aa\u0584\u05a4\u0573", (byte) 111, 69);
                    AddressHasher.encodedStrings[2] = CipherStringsSix.restore("\u059d\u057c\u057b\u05a0\u0564\u0582\u0579\u0593\u05a5\u05a3\u057e\u0573", (byte) 111, 70);
                    AddressHasher.encodedStrings[3] = EncodedStrings12.decrypt("\u01a4\u01b5\u01a7\u01d3\u01bb\u019b\u01c8\u01b2\u0194\u01bb\u01de\u01a5", (byte) 111, 66);
                    AddressHasher.encodedStrings[4] = DecoderTen.decrypt("\u01b5\u01cc\u01ce\u0196\u018c\u01b2\u01d8\u0199\u0190\u01cd\u01bf\u01c0\u0198\u01b4\u01d8\u01a0\u01c1\u019e\u01b9\u019f\u01a1\u01b5\u01ea\u01e3\u01e4\u01dc\u01ba\u01eb\u01d2\u01eb\u01c6\u01e2\u01b3\u01eb\u01e2\u01f0\u01ce\u01b8\u01e9\u01db\u01b8\u01b1\u01bb\u01c5", (byte) 111, 66);
                    break;
                case 2:
                    AddressHasher.encodedStrings[0] = DecoderThree.restore("\u059d\u057d\u0580\u0564\u0563\u05a4\u05aa\u059b\u0578\u055f\u0585\u05a0\u05ad\u0569\u0587\u0593\u0587\u05b2\u058d\u0573\u05b5\u05a7\u057e\u057f", (byte) 111, 70);
                    break;
                case 4:
                    AddressHasher.encodedStrings[0] = EncodedStrings12.reveal("\u0579\u05a6\u0574\u057b\u057a\u0597\u0593\u05a4\u058d\u058a\u057e\u056f\u05ad\u056e\u05aa\u056e\u0592\u05ad\u0594\u0569\u0571\u05aa\u0597\u05ae\u05b7\u05ae\u057d\u05a9\u057f\u05b7\u0591\u0598", (byte) 111, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave without being wrapped.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches an encoded string; looked up by name from the bootstrap method c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The salt and the fixed constant are XORed into the caller's key, so the key actually
        // used differs from the one passed in.
        byte salt = (byte) 70;
        long keyBits = key ^ salt ^ 0x26160e19658e16d0L;
        // Decrypts only on the first request for a slot; later calls return the cached string.
        if (AddressHasher.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                java.lang.String transformation = new String(new byte[]{(byte) (67 + 1), (byte) (63 + 6), (byte) (58 + 25),
                        47, (byte) (34 + 33), (byte) (43 + 23), (byte) (60 + 7), (byte) (29 + 18), (byte) (48 + 32),
                        (byte) (51 + 24), (byte) (21 + 46), 83, (byte) (2 + 51), (byte) (57 + 23), (byte) (37 + 60),
                        (byte) (44 + 56), (byte) (5 + 95), (byte) (16 + 89), (byte) (50 + 60), (byte) (66 + 37)},
                        StandardCharsets.UTF_8);
                // Cipher and key factory are looked up on each cache miss, not kept between calls.
                cipher = Cipher.getInstance(transformation);
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (5 + 78)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                java.lang.String message = EncodedStrings10.unscramble("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08ac\u08d6\u08ba\u08d2\u08e1\u08df\u08d2\u08c8\u08bb\u08d3\u08e6\u08c9\u08e4", (byte) 112, 67);
                // A lookup failure is reported as a RuntimeException without the original
                // exception attached.
                throw new RuntimeException(message);
            }
            // Same big-endian byte split as in initEncodedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it in mode 2 (Cipher.DECRYPT_MODE) with a fixed
            // IV, and reads the plaintext as UTF-8; a wrong key or corrupt data throws
            // BadPaddingException or IllegalBlockSizeException.
            AddressHasher.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AddressHasher.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return AddressHasher.decodedStrings[index];
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping; the return type exists only
     * so callers can write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the formatted text of the address's raw bytes: 4 bytes for IPv4, 16 for IPv6.
     */
    public static String hashAddress(InetAddress address) {
        return formatAddress(address.getAddress());
    }

    /**
     * Links call site slot 5 on first use and then invokes it; used for formatAddress's error
     * message.
     */
    private static String bindStringE(int seed, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0x5);
        if (null == cell) {
            try {
                MethodType type = stringSiteType();
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // The name string is passed to the bootstrap, which uses it only in its error
                // message.
                Object callSite = CallSiteCell.site(bootstrap, lookup, "\u3e8c", type);
                cell = CallSiteCell.keep(0x5, callSite, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0x5, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String, which is why the result is
            // cast to String and the arguments are a plain int and long.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            // Failures from the target, checked ones included, propagate unchanged.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared type of all five string call sites; site rejects a target of any other type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Slot 4: supplies the separator between groups in the 16-byte case.
     */
    private static String bindStringD(int seed, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0x4);
        if (null == cell) {
            try {
                MethodHandle bootstrap = AddressHasher.bootstrapHandle();
                Object callSite = CallSiteCell.site(bootstrap, MethodHandles.lookup(), "\u3e80", AddressHasher.stringSiteType());
                cell = CallSiteCell.keep(0x4, callSite, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0x4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 0: supplies the string after the first byte in the 4-byte case.
     */
    private static String bindStringA(int seed, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0x0);
        if (null == cell) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = AddressHasher.stringSiteType();
                Object callSite = CallSiteCell.site(AddressHasher.bootstrapHandle(), lookup, "\u3e83", type);
                cell = CallSiteCell.keep(0x0, callSite, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0x0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 3: supplies the string after the third byte in the 4-byte case.
     */
    private static String bindStringC(int seed, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0x3);
        if (null == cell) {
            try {
                java.lang.invoke.MethodHandle bootstrap = AddressHasher.bootstrapHandle();
                Object callSite = CallSiteCell.site(bootstrap, MethodHandles.lookup(), "\u3e89", AddressHasher.stringSiteType());
                cell = CallSiteCell.keep(0x3, callSite, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0x3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 2: supplies the string after the second byte in the 4-byte case.
     */
    private static String bindStringB(int seed, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0x2);
        if (null == cell) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteCell.site(AddressHasher.bootstrapHandle(), lookup, "\u3e86", AddressHasher.stringSiteType());
                cell = CallSiteCell.keep(0x2, callSite, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0x2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
}
