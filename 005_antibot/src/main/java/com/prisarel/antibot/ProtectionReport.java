/*
 * Holds four final values (a flag, a count, a timestamp and an optional Throwable) and renders
 * them in toString by joining the values with five text pieces that are stored encrypted. The
 * static initializer sizes two five-slot arrays and fills the encrypted slots. Each toString piece
 * goes through a linkedStringN helper, which on first use links a MutableCallSite through the
 * bootstrap c, caches it in CallSiteCache, and invokes its target with an index and a key. That
 * target decrypts the slot with a key derived from the long, caches the plaintext and returns the
 * cached text on later calls. Link failures are cached too and rethrown on each later call.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

@Getter
public class ProtectionReport {

    private final boolean flagged;
    private final int count;
    private final long timestamp;
    /**
     * May be null: the three-argument constructor passes null, and toString then prints "null" for
     * it.
     */
    private final Throwable cause;

    public ProtectionReport(boolean flagged, int count, long timestamp) {
        this(flagged, count, timestamp, null);
    }

    public ProtectionReport(boolean flagged, int count, long timestamp, Throwable cause) {
        this.flagged = flagged;
        this.count = count;
        this.timestamp = timestamp;
        this.cause = cause;
    }

    /**
     * Both arrays have five slots, and the same index from 0 to 4 selects one piece in each.
     * decryptedStrings holds the plaintext once a has filled that slot.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    /**
     * Assigned in initStrings; only the XORed copy made there is used as a key.
     */
    private static long cipherKey;

    /**
     * Each int pair is ANDed in toString to form a piece index. seedA is 0 and seedB is -1 (all
     * bits set), so seedA & seedB is 0.
     */
    private static int seedA = Integer.reverse(0);
    private static int seedB = Integer.reverse(-1);
    /**
     * All five long seeds hold the same value, and each reaches a as its key argument.
     */
    private static long seedLongA = Long.reverse(2388680194951026909L);
    private static int seedC = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Shift counts are taken mod 32, so this is -1 >>> 5 | -1 << 27, which is -1. seedC, the
     * reverse of MIN_VALUE, is 1, so seedC & seedD is 1.
     */
    private static int seedD = -1 >>> 37 | -1 << -37;
    private static long seedLongB = Long.reverse(2388680194951026909L);
    /**
     * 156 mod 32 is 28 and -156 mod 32 is 4. 2^29 >>> 28 is 2 and 2^29 << 4 overflows to 0, so
     * seedE is 2.
     */
    private static int seedE = 536870912 >>> 156 | 536870912 << ~156 + 1;
    private static int seedF = Integer.reverse(-1);
    private static long seedLongC = Long.reverse(2388680194951026909L);
    /**
     * Shifts are 4 and 28: 48 >>> 4 is 3 and 48 << 28 drops every set bit, so seedG is 3.
     */
    private static int seedG = (48 >>> 164 | 48 << -164) & ~0;
    private static int seedH = Integer.reverse(-1);
    private static long seedLongD = Long.reverse(2388680194951026909L);
    /**
     * Shifts are 6 and 26: 256 >>> 6 is 4 and 256 << 26 overflows to 0, so seedI is 4.
     */
    private static int seedI = 256 >>> 38 | 256 << ~38 + 1;
    private static int seedJ = Integer.reverse(-1);
    private static long seedLongE = Long.reverse(2388680194951026909L);

    /**
     * Reversing 0xA0000000 moves bits 31 and 29 to bits 0 and 2, so cacheSize is 5.
     */
    private static int cacheSize = Integer.reverse(-1610612736);
    /**
     * (2^30 + 1) >>> 30 is 1 and (2^30 + 1) << 2 keeps only 4, so stringCount is 5, matching the
     * five slots initStrings fills.
     */
    private static int stringCount = 1073741825 >>> 126 | 1073741825 << ~126 + 1;

    static {
        // Static field initializers above run in textual order before this block, so both sizes
        // are already 5. The arrays must exist before initStrings writes into them.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];

        initStrings();
    }

    // Found by name and descriptor from the call site bootstrap in c
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with two fixed constants to give the 64-bit key.
        key ^= 0x5dL ^ 0x856b50c11ba8312L;

        // Each slot is decrypted once; later calls for the same index return the stored String.
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        }

        Cipher cipher;
        SecretKeyFactory secretKeyFactory;

        try {
            // Any failure to obtain the cipher or the key factory becomes a RuntimeException whose
            // message comes from DecoderFive.
            cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(DecoderFive.decode("\u01a6\u01b3\u01b2\u0175\u01b5\u01b1\u01ac\u01b5\u01c0\u01af\u017c\u01af\u01bd\u01c4\u01ba\u01b4\u01c2\u01c8\u0184\u0507\u0518\u04f8\u04ff\u04f5\u0510\u0517\u051f\u0507\u0527\u0516", (byte) 98, 65));
        }

        // Splits the key into eight bytes, most significant first, where byte i is (key << 8i) >>>
        // 56. For key 0x0102030405060708 the array is 1, 2, ..., 8.
        final byte[] byteKey = new byte[8];
        byteKey[0] = (byte) (key >>> 56);
        for (int i = 1; i < byteKey.length; i++) {
            byteKey[i] = (byte) (key << i * 8 >>> 56);
        }

        final Key apiKey = secretKeyFactory.generateSecret(new DESKeySpec(byteKey));
        // The IV is eight zero bytes, so the result depends only on the key and the stored text.
        final IvParameterSpec iv = new IvParameterSpec(new byte[byteKey.length]);

        cipher.init(Cipher.DECRYPT_MODE, apiKey, iv);
        // The slot text is Base64-decoded, decrypted and read as UTF-8, then stored before it is
        // returned. A bad key or text throws BadPaddingException or IllegalBlockSizeException,
        // which reach the linkedString caller through invokeExact.
        decryptedStrings[index] = new String(
                cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    /**
     * Bootstrap for each toString call site. It looks up a static method of this class by a built
     * name and descriptor, wraps it in a MutableCallSite, and adapts it with asType to the
     * requested type, which CallSiteCache.site then checks. The name argument is used only in the
     * error message.
     */
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(
                    ProtectionReport.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptor13.decode("\u0452\u0474\u0476\u0456\u047a\u0499\u0491\u04a7\u0493\u0462\u04a0\u0496\u04a4\u049e\u0467\u048c\u04ae\u04ad\u04a5\u04ab\u04a5\u047a", (byte) (99 + -60), 68), ProtectionReport.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException carrying the requested name
            // and type, with the original exception as cause.
            throw new RuntimeException(DecoderOne.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u0491\u04a2\u0482\u0489\u047f\u049a\u04a1\u04a9\u0491\u04b1\u04a0\u0125", (byte) (99 + -60), 66) + name + StringCipherGamma.decode("\u0107", (byte) (99 + -60), 65) + type.toString(), e);
        }
    }

    // Initialize the static strings
    private static void initStrings() {
        try {
            // The stored key XOR 0x856b50c11ba8312L gives this block's key, split into bytes the
            // same way as in a.
            cipherKey = -4965068630932691751L;
            final long localCipherKey = cipherKey ^ 0x856b50c11ba8312L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

            final byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (localCipherKey >>> 56);
            for (int i = 1; i < byteKey.length; i++) {
                byteKey[i] = (byte) (localCipherKey << i * 8 >>> 56);
            }

            final Key apiKey = secretKeyFactory.generateSecret(new DESKeySpec(byteKey));
            final IvParameterSpec iv = new IvParameterSpec(new byte[byteKey.length]);
            cipher.init(Cipher.DECRYPT_MODE, apiKey, iv);

            // maxStringID stays 1, so only the first case runs
            int maxStringID = 1;
            for (int i = 0; i < maxStringID; i++) {
                switch (i) {
                    case 0:
                        // Fills slots 0 to 4 in order; a reads slot i when toString asks for piece
                        // i.
                        encryptedStrings[0] = StringDecryptor2.decode("\u041b\u043e\u040c\u0412\u0431\u0413\u0435\u0436\u0424\u0436\u0445\u0457\u0450\u0429\u0433\u042b\u042e\u0439\u045e\u0422\u045a\u0440\u0436\u043d\u0440\u0427\u0451\u0468\u043f\u0426\u0465\u0424", (byte) (0 + 11), 68);
                        encryptedStrings[1] = DecoderThree.decode("\u0515\u04fc\u04fa\u0517\u0523\u0544\u0542\u051c\u051b\u0543\u051f\u0524\u051b\u0503\u0523\u0520\u0548\u051b\u053f\u052a\u0527\u052d\u051a\u051b", (byte) (0 + 11), 70);
                        encryptedStrings[2] = DecoderFour.decode("\u04f2\u0533\u0523\u04fc\u0542\u053c\u0537\u0501\u0540\u053c\u04fc\u0539\u0540\u052a\u0546\u0509\u0506\u0549\u0550\u053f\u0544\u0550\u053f\u0510\u0532\u0556\u0556\u0554\u0512\u0547\u0527\u0550", (byte) (0 + 11), 69);
                        encryptedStrings[3] = StringCipherGamma.decodeSecondary("\u041f\u0431\u0432\u044b\u044b\u0432\u0422\u0423\u0429\u0458\u0449\u0432\u041b\u0453\u0459\u0427\u045a\u044a\u0461\u044c\u0442\u042c\u0429\u042a", (byte) (0 + 11), 67);
                        encryptedStrings[4] = StringDecryptor2.decode("\u0424\u0444\u041d\u041f\u0421\u0424\u0424\u040f\u0453\u044c\u0443\u041e", (byte) (0 + 11), 68);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderTwo.decode("\u00da\u00fd\u00cb\u00d1\u00f0\u00d2\u00f4\u00f5\u00e3\u00f5\u0104\u0116\u010f\u00e8\u00f2\u00ea\u00ed\u00f8\u011d\u00e1\u0119\u00fb\u00fb\u00e4\u0127\u0119\u0123\u0127\u0113\u0124\u010b\u0123\u0123\u00fe\u00fd\u0108\u0122\u00ef\u0114\u0136\u0124\u010d\u00ef\u00fd", (byte) (0 + 11), 66);
                        encryptedStrings[1] = ErrorMessageDecoder.decode("\u0424\u040b\u0409\u0426\u0432\u0453\u0451\u042b\u042a\u0452\u042f\u0459\u0436\u0426\u0455\u0414\u0436\u045d\u0430\u0430\u041b\u044e\u0464\u0421\u0438\u045c\u0446\u0464\u0441\u044d\u0457\u042e", (byte) (0 + 11), 67);
                        encryptedStrings[2] = MessageDecoderOne.decode("\u04f2\u0533\u0523\u04fc\u0542\u053c\u0537\u0501\u0540\u053c\u04fc\u0539\u0540\u052a\u0546\u0509\u0506\u0549\u0550\u053f\u0544\u054d\u054b\u052a\u0559\u0518\u0546\u0514\u052a\u055c\u051b\u0519", (byte) (0 + 11), 69);
                        encryptedStrings[3] = DecoderEight.decode("\u041f\u0431\u0432\u044b\u044b\u0432\u0422\u0423\u0429\u0458\u044a\u0439\u042d\u0444\u043e\u0427\u042b\u041c\u044f\u0453\u0464\u043c\u0429\u042a", (byte) (0 + 11), 67);
                        encryptedStrings[4] = DecoderFourteen.decode("\u041e\u0426\u0442\u0430\u0431\u0425\u0429\u0437\u0420\u0446\u044f\u041e", (byte) (0 + 11), 67);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder7.decode("\u010f\u0101\u00e7\u0103\u0106\u00f4\u0109\u00e4\u00e8\u00df\u00ee\u00f8\u00e2\u00db\u00f2\u00dc\u00f1\u00df\u00d8\u0121\u010c\u0116\u010f\u0125\u00f2\u0123\u00f9\u0123\u00fb\u00f9\u0100\u00fb", (byte) (11 + 0), 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderSix.decode("\u0529\u051b\u0543\u0516\u0510\u0515\u053e\u0534\u0508\u0524\u053d\u051b\u0504\u053c\u050b\u054f\u0531\u0519\u050f\u050c\u0552\u051d\u051a\u051b", (byte) (0 + 11), 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves the static initializer as thrown, so class
            // initialization fails.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Joins piece 0, the flag, piece 1, the count, piece 2, the timestamp, piece 3, the cause and
     * piece 4. Each seed pair ANDs to that piece's index, 0 to 4, and the first call for each
     * piece links and decrypts it.
     */
    @Override
    public String toString() {
        return linkedString0(seedA & seedB, seedLongA) + this.isFlagged() + linkedString1(seedC & seedD, seedLongB) + this.getCount() + linkedString2(seedE & seedF, seedLongC) + this.getTimestamp() + linkedString3(seedG & seedH, seedLongD) + this.getCause() + linkedString4(seedI & seedJ, seedLongE);
    }

    /**
     * Throws its argument unchanged. At the call site the compiler infers T as RuntimeException,
     * so checked throwables pass without a throws clause, and the return type lets callers write
     * throw so that path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns piece 0. On first use it links a call site with type (int, long) to String through
     * bootstrapHandle and c, keeps it in cell 0, then invokes the target with the seed and key. A
     * LinkageError from linking is kept instead, so every later call throws that same error.
     */
    private static String linkedString0(int seed, long seedLong) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);

        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static type, so the String cast and the int and long
            // arguments must match the call site type. The CallSite cast holds because site
            // checked it.
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, seedLong);
        } catch (Throwable throwable) {
            // Throwables from the target, including those from a, propagate unchanged.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves c once and keeps the handle in cell 1, shared by all five linkedString helpers. A
     * reflective failure is turned into a matching LinkageError by failure and cached, so get
     * rethrows it on each call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);

        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ProtectionReport.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) callSiteCache.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the signature of c; findStatic fails if the two
     * differ.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    /**
     * (int, long) to String, the type each call site must have and the type site compares its
     * target against.
     */
    private static java.lang.invoke.MethodType stringIntLongType() {
        java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[]{java.lang.Integer.TYPE, java.lang.Long.TYPE};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);
    }

    /**
     * Same steps as linkedString0 for piece 1, using cell 2.
     */
    private static String linkedString1(int seed, long seedLong) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);

        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", stringIntLongType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, seedLong);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Piece 2, using cell 3.
     */
    private static String linkedString2(int seed, long seedLong) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);

        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", stringIntLongType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, seedLong);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Piece 3, using cell 4.
     */
    private static String linkedString3(int seed, long seedLong) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);

        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", stringIntLongType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, seedLong);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Piece 4, using cell 5.
     */
    private static String linkedString4(int seed, long seedLong) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);

        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8c", stringIntLongType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, seedLong);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Six write-once cells: 0 and 2 to 5 hold linked call sites, and 1 holds the bootstrap handle.
     * Each cell stores either a value or the LinkageError that stopped it from being built.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only the first entry for an index. A thread that loses the
            // race returns the winner's entry, so all threads share one CallSite or one error per
            // cell.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args is (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2], or a ClassCastException or WrongMethodTypeException is thrown and wrapped in
         * BootstrapMethodError like any other non-Error throwable. Errors pass through as they
         * are.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * and passes the result through identity on the class in args[2], which converts it to
         * that type or throws.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError kind. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error forms, and anything else maps to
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
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked; the linkedString helpers use it for failures
         * from invokeExact.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
