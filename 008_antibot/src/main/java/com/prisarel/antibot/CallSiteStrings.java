/*
 * Builds a text form of a long whose prefix is chosen by the value's range, with each prefix
 * fetched through a lazily linked method-handle call site. Class initialization sets the ids, keys
 * and limits, allocates the two string arrays, prepares a DES cipher and fills the string table,
 * then links the first site to produce the message constant. Each siteDecode method links its own
 * site once through the bootstrap method c, caching the result or the linkage failure in a
 * CallSiteCell slot, and then invokes the site's target with an int id and a long key. sumCounts
 * separately totals an array of atomic counters.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CallSiteStrings {

    /**
     * Sums the counters as they are read one by one; concurrent updates made during the loop may
     * or may not be included, since there is no snapshot.
     */
    public static long sumCounts(AtomicIntegerArray values) {
        // A long accumulator keeps the total from wrapping even when many int counters are near
        // Integer.MAX_VALUE.
        long total = 0L;
        // startIndex is Integer.reverse(0), which is 0, so every element is counted; an empty
        // array returns 0.
        for (int i = startIndex; i < values.length(); i++) {
            total += values.get(i);
        }
        return total;
    }

    // Bootstrap for the lazily linked call sites below; looked up by the name "c".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class with a one-character name and a descriptor
            // decoded at link time, wraps it in a MutableCallSite, and adapts it with asType to
            // the type the caller asked for, so a later invokeExact with that type matches.
            return new MutableCallSite(lookup.findStatic(CallSiteStrings.class, new String(new byte[]{(byte) (37 + 60)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decryptor.decode("\u03fe\u0420\u0422\u0402\u0426\u0445\u043d\u0453\u043f\u040e\u044c\u0442\u0450\u044a\u0413\u0438\u045a\u0459\u0451\u0457\u0451\u0426", (byte) 11, 68), CallSiteStrings.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, which CallSiteCell.site then wraps in a
            // BootstrapMethodError.
            throw new RuntimeException(BitDecoder.decode("\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u0468\u046f\u0452\u0466\u0470\u0450\u045f\u046e\u044b\u046e\u0445\u0447\u0448\u047a\u00f0", (byte) 11, 66) + name + ChatStrings.decode("\u00cf", (byte) 11, 65) + type.toString(), exception);
        }
    }

    /**
     * Holds the packed key only; initCipherKey XORs it with a second constant before the bytes are
     * taken.
     */
    private static long cipherKey;

    static {
        // The pattern x >>> n | x << -n rotates x right by n mod 32; here n is 83, so rotation by
        // 19, and rotating 0 gives 0.
        nonPositiveId = (0 >>> 83 | 0 << ~83 + 1) & ~0;
        // Rotating -1 leaves all bits set, so fullMask is -1 and nonPositiveId & fullMask in
        // formatLong stays 0.
        fullMask = -1 >>> 122 | -1 << -122;
        nonPositiveKey = Long.reverse(-2537993063317530281L);
        firstLimit = Long.reverse(3422735716801576960L);
        // 1048576 is 1 << 20; rotating right by 148 mod 32 = 20 gives firstId = 1.
        firstId = (1048576 >>> 148 | 1048576 << -148) & ~0;
        firstKey = Long.reverse(-2537993063317530281L);
        secondLimit = Long.reverse(4296434044511453184L);
        // Reversing bit 30 moves it to bit 1, so secondId is 2; the same reversal gives thirdId 3
        // and fourthId 4 below.
        secondId = Integer.reverse(1073741824);
        secondKey = Long.reverse(-2537993063317530281L);
        thirdLimit = Long.reverse(7309342195222315008L);
        thirdId = Integer.reverse(-1073741824);
        thirdKeyPart = Long.reverse(5244227092778686807L);
        thirdKeyMask = Long.reverse(-7782220156096217088L);
        fourthLimit = Long.reverse(3654671097611157504L);
        fourthId = Integer.reverse(536870912);
        fourthKey = Long.reverse(-2537993063317530281L);
        // 1342177280 is 0x50000000; rotating right by 92 mod 32 = 28 gives lastId = 5, so the ids
        // used by formatLong run from 0 to 5.
        lastId = (1342177280 >>> 92 | 1342177280 << ~92 + 1) & ~0;
        lastKeyPart = Long.reverse(5244227092778686807L);
        lastKeyMask = Long.reverse(-7782220156096217088L);
        // Integer.reverse(0) is 0; the next two reversals of 0xE0000000 both give 7, the length of
        // each string array.
        startIndex = Integer.reverse(0);
        cacheSize = Integer.reverse(-536870912);
        stringCount = Integer.reverse(-536870912);
        // 3145728 is 3 << 20; rotating right by 19 gives messageId = 6.
        messageId = 3145728 >>> 83 | 3145728 << ~83 + 1;
        messageKeyPart = Long.reverse(5244227092778686807L);
        messageKeyMask = Long.reverse(-7782220156096217088L);
        // Both arrays must exist before initCipherKey runs, because it writes into strings.
        cache = new String[CallSiteStrings.cacheSize];
        strings = new String[CallSiteStrings.stringCount];
        // A failed cipher setup is rethrown as ExceptionInInitializerError, so the class never
        // finishes loading and later uses fail with NoClassDefFoundError.
        try {
            initCipherKey();
        } catch (GeneralSecurityException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        // Runs last, after the table is filled, and is the first use of site slot 0, so linking
        // happens during class initialization.
        message = siteDecode0(CallSiteStrings.messageId, CallSiteStrings.messageKeyPart ^ CallSiteStrings.messageKeyMask);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link is
     * replayed instead of retried.
     */
    private static final class CallSiteCell {
        /**
         * Slot 0 backs siteDecode0, slot 1 the bootstrap handle, and slots 2 to 7 back siteDecode1
         * to siteDecode6.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty slot wins; re-reading the slot makes every
         * racing thread use that same cell, even if its own result differed.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error instance on every call after a failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Follows invokedynamic linkage rules: the bootstrap must return a CallSite whose target
         * type equals the requested type in args[2], and any non-Error failure becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two arguments, then casts
         * its result to the Class in args[2] through an identity handle, so a wrong result type
         * ends as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error, reusing a LinkageError cause as
         * is and defaulting to IncompatibleClassChangeError for other types.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause for diagnosis, or the reflective exception itself when it
            // has none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so a checked Throwable is rethrown without being
         * declared; it never returns, and its return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Prepares a DES cipher from the packed key and fills the string table.
    private static void initCipherKey() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        cipherKey = -1542006377910836462L;
        long keyBits = cipherKey ^ 0xa28b5fe261b83ff5L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), (byte) (37 + 32), (byte) (33 + 50),
                (byte) (3 + 44), 67, 66, (byte) (53 + 14), (byte) (7 + 40), (byte) (29 + 51), (byte) (72 + 3), (byte) (9 + 58),
                (byte) (80 + 3), (byte) (6 + 47), (byte) (18 + 62), (byte) (7 + 90), (byte) (43 + 57), (byte) (49 + 51),
                (byte) (17 + 88), (byte) (61 + 49), (byte) (102 + 1)}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (9 + 59), 69, (byte) (26 + 57)}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyBits >>> 56);
        for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for (int i = 0, MAX = (i ^ 1); i < MAX; i++) {
            switch (i) {
                case 0:
                    strings[0] = CountDecoder.decode("\u0588\u056d\u059d\u055a\u055d\u057b\u0597\u059c\u0593\u0562\u0564\u056e", (byte) 123, 67);
                    strings[1] = StringDecoderN.decode("\u059e\u05ae\u05a8\u057c\u0585\u0585\u05b5\u05a1\u0584\u0572\u0579\u057f", (byte) 123, 70);
                    strings[2] = MessageDecoderF.decode("\u0592\u059d\u059d\u05a3\u0574\u0592\u0590\u0558\u057f\u0571\u0560\u056e", (byte) 123, 68);
                    strings[3] = DecoderZeta.decode("\u0588\u0574\u0557\u056e\u055c\u0561\u057f\u05a4\u0576\u0586\u0560\u056e", (byte) 123, 67);
                    strings[4] = DescriptorDecoder.decode("\u0574\u0578\u058c\u056d\u0570\u0591\u0596\u0560\u05a6\u0568\u0585\u056e", (byte) 123, 68);
                    strings[5] = StringDecoderJ.decode("\u0596\u055a\u059e\u0576\u05a2\u0596\u0562\u0594\u0577\u0597\u057d\u056e", (byte) 123, 68);
                    strings[6] = MessageDecoderF.deobfuscate("\u0599\u057e\u05ae\u056b\u056e\u058c\u05a8\u05ad\u05a4\u0573\u0575\u057f", (byte) 123, 70);
                    break;
                case 1:
                    strings[0] = MessageDecoderE.decode("\u0571\u0596\u055d\u055d\u0574\u0599\u0578\u0566\u0576\u0561\u0585\u059f\u059e\u059c\u0564\u0584\u059a\u058f\u059c\u057b\u0591\u057c\u0579\u057a", (byte) 123, 68);
                    strings[1] = StringDecoderN.unscramble("\u01e8\u01c4\u01a9\u01eb\u01e0\u01cb\u01d2\u01be\u01af\u01f5\u01f2\u01bd", (byte) 123, 66);
                    strings[2] = BitDecoder.decrypt("\u0597\u058c\u0572\u05a1\u0590\u0573\u059f\u0564\u0598\u0570\u0581\u056e", (byte) 123, 68);
                    strings[3] = StringDecoderC.decode("\u01a5\u01ad\u01a8\u01e7\u01dd\u01c2\u01c6\u01ee\u01e4\u01f7\u01cc\u01bd", (byte) 123, 65);
                    strings[4] = MessageDecoderE.decode("\u056f\u0590\u0591\u0571\u056c\u057f\u058d\u0592\u0584\u0576\u0589\u056e", (byte) 123, 68);
                    strings[5] = StringDecoderB.decode("\u056e\u059b\u059f\u057e\u0596\u0585\u0570\u0579\u05a3\u0586\u0593\u056e", (byte) 123, 67);
                    strings[6] = ChatStrings.reveal("\u0573\u0560\u057b\u0595\u056f\u0585\u059e\u05a1\u0578\u0572\u058a\u0581\u05a2\u0566\u05a4\u0586\u05a4\u05af\u0580\u05ad\u05aa\u057c\u0579\u057a", (byte) 123, 67);
                    break;
                case 2:
                    strings[0] = StringDecoderE.decode("\u059c\u058a\u055f\u0559\u059f\u0571\u0591\u059d\u05a3\u0583\u0562\u0598\u0565\u057b\u058b\u058b\u056e\u05a7\u057d\u0580\u0593\u0585\u0590\u0571\u0585\u058b\u0586\u05a8\u057b\u05b2\u058e\u058e", (byte) 123, 67);
                    break;
                case 3:
                default:
                    break;
                case 4:
                    strings[0] = MessageDecoderF.unmask("\u0568\u056d\u058a\u05af\u0574\u0575\u05aa\u0588\u0580\u0584\u05ba\u05ac\u05bd\u05ad\u059a\u058e\u058b\u05a0\u05a0\u057b\u05be\u0594\u0596\u05a0\u05c0\u0598\u059f\u058a\u05c5\u0584\u05c3\u05aa", (byte) 123, 69);
                    break;
            }
        }
    }

    private static int nonPositiveId;

    private static int fullMask;

    private static long nonPositiveKey;

    private static long firstLimit;

    private static int firstId;

    private static long firstKey;

    private static long secondLimit;

    private static int secondId;

    private static long secondKey;

    private static long thirdLimit;

    private static int thirdId;

    private static long thirdKeyPart;

    private static long thirdKeyMask;

    private static long fourthLimit;

    private static int fourthId;

    private static long fourthKey;

    private static int lastId;

    private static long lastKeyPart;

    private static long lastKeyMask;

    private static int startIndex;

    private static int cacheSize;

    private static int stringCount;

    private static int messageId;

    private static long messageKeyPart;

    private static long messageKeyMask;

    private static String[] cache;

    private static String[] strings;

    private static final String message;

    private static String siteDecode0(int n, long m_2) {
        // A plain read is enough here, since keep publishes the cell through the atomic array.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the call to match the target type exactly, so the int and long
            // arguments and the String cast must stay as they are; site already verified that
            // type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, unchanged.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method c once and caches the handle, or its failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CallSiteStrings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                // A missing or inaccessible method is stored as a linkage error, so each later
                // call throws the same error.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(roe));
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(1, null, le);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    /**
     * The usual bootstrap shape: Lookup, name and type in, a call site returned as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] descriptor = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, descriptor);
    }

    /**
     * Must match the (int, long) String signature used by every invokeExact in the siteDecode
     * methods.
     */
    private static MethodType decodeType() {
        Class<?>[] descriptor = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, descriptor);
    }

    /**
     * Uses the same site name as siteDecode0 but its own slot 2, so it is linked separately.
     */
    private static String siteDecode1(int n, long m_2) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Like siteDecode1 but with its own site name and slot 3; the next four methods repeat this
     * with slots 4 to 7.
     */
    private static String siteDecode2(int n, long m_2) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteDecode3(int n, long m_2) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteDecode4(int n, long m_2) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(5, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteDecode5(int n, long m_2) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(6, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteDecode6(int n, long m_2) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(7, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, m_2);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Checks the ranges in rising order, so each later branch is reached only when all earlier
     * limits failed, and a value that reaches the last return is at least fourthLimit.
     */
    public static String formatLong(long value) {
        if (value <= 0L) return siteDecode1((nonPositiveId & fullMask), nonPositiveKey);
        // Below firstLimit the raw digits are appended, and TextConstants is not called.
        if (value < firstLimit) return siteDecode2(firstId, firstKey) + value;
        // Computed once and shared by the four remaining branches, which differ only in the prefix
        // they fetch.
        String formatted = TextConstants.formatLong(value);
        // each higher range picks its own prefix
        if (value < secondLimit) return siteDecode3(secondId, secondKey) + formatted;
        // This range and the last build their key by XOR of two stored parts, where the other
        // ranges pass a single stored key.
        if (value < thirdLimit) return siteDecode4(thirdId, thirdKeyPart ^ thirdKeyMask) + formatted;
        if (value < fourthLimit) return siteDecode5(fourthId, fourthKey) + formatted;
        return siteDecode6(lastId, lastKeyPart ^ lastKeyMask) + formatted;
    }
}
