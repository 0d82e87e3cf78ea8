package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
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

public class SystemProbe {
    private static int offsetA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static int propIndex;
    private static int cacheSize;
    private static long keyE;
    private static int zeroIndex;
    private static int startIndex;
    private static int argCount;
    private static int markerIndex;
    private static String[] encodedStrings;
    private static long keyF;
    private static long keyG;
    private static int arrayLen;
    private static long keyH;
    private static int digitStart;
    private static int maskB;
    private static int zeroIdx;
    private static int offsetB;
    private static String[] decodedStrings;
    private static long keyI;
    private static int offsetC;
    private static int maskA;
    private static int notFound;
    private static long desKey;
    private static int decodedCacheSize;
    private static int zeroStart;
    private static long keyJ;
    private static long keyK;
    private static int defaultLimit;
    private static int endIndex;

    static {
        maskA = Integer.reverse(0);
        // The pattern (x >>> n | x << (-n & 0x1f)) rotates x right by n mod 32, and & ~0 changes
        // nothing. For example, -1 stays -1 and 0 stays 0 at any distance.
        maskB = ((-1) >>> 157 | -1 << (-157 & 0x1f)) & ~0;
        // Several keys reverse the same literal and so are equal. keyH, keyE, keyG and keyF match,
        // keyK, keyC and keyD match, and keyJ, keyI and keyB match. That makes keyC ^ keyI, keyD ^
        // keyB and keyK ^ keyJ the same value.
        keyH = Long.reverse(-7287429819654221551L);
        startIndex = (1 >>> 159 | 1 << (-159 & 0x1f)) & ~0;
        endIndex = Integer.reverse(-1073741824);
        markerIndex = Integer.reverse(Integer.MIN_VALUE);
        keyE = Long.reverse(-7287429819654221551L);
        notFound = (-1 >>> 126 | -1 << (-126 & 0x1f)) & ~0;
        zeroStart = (0 >>> 138 | 0 << (-138 & 0x1f)) & ~0;
        digitStart = 0 >>> 203 | 0 << (-203 & 0x1f);
        defaultLimit = 65536 >>> 207 | 65536 << (-207 & 0x1f);
        keyG = Long.reverse(-7287429819654221551L);
        propIndex = Integer.reverse(-1073741824);
        keyK = Long.reverse(-7863890571957645039L);
        keyJ = Long.reverse(576460752303423488L);
        offsetA = Integer.reverse(536870912);
        keyC = Long.reverse(-7863890571957645039L);
        keyI = Long.reverse(576460752303423488L);
        offsetB = 5 >>> 160 | 5 << (-160 & 0x1f);
        keyF = Long.reverse(-7287429819654221551L);
        offsetC = Integer.reverse(1610612736);
        keyD = Long.reverse(-7863890571957645039L);
        keyB = Long.reverse(576460752303423488L);
        arrayLen = 32 >>> 133 | 32 << (-133 & 0x1f);
        zeroIndex = Integer.reverse(0);
        argCount = Integer.reverse(Integer.MIN_VALUE);
        zeroIdx = (0 >>> 180 | 0 << (-180 & 0x1f)) & ~0;
        decodedCacheSize = Integer.reverse(-536870912);
        cacheSize = (-1073741823 >>> 222 | -1073741823 << (-222 & 0x1f)) & ~0;
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[cacheSize];
        // initStrings must run last, because it writes into encodedStrings, which has to be
        // allocated first.
        initStrings();
    }

    // Decrypts a table entry once and caches it; linked by name from c.
    private static String a(int id, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with 0x10 and a fixed mask. initStrings XORs its key with the
        // same mask but without 0x10.
        long key = k ^ 0x10L ^ 0xe6327cec6fdc661fL;
        // Results are cached per id without locking, so concurrent first calls may each decrypt.
        // An id outside either array throws ArrayIndexOutOfBoundsException, and a null table entry
        // makes the Base64 decode throw NullPointerException.
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes unchecked, so callers only
                // see RuntimeException.
                throw new RuntimeException(StringDecoderB.decode("\u00fe\u010b\u010a\u00cd\u010d\u0109\u0104\u010d\u0118\u0107\u00d4\u0107\u0115\u011c\u0112\u010c\u011a\u0120\u00dc\u0477\u044a\u0473\u0457\u0446\u0477\u0466\u047e\u047b\u047c\u047c\u0471\u0472\u044e\u0481", (byte) 14, 66));
            }

            // The key bytes are stored big-endian. For example, 0x0102030405060708L gives {1, 2,
            // 3, 4, 5, 6, 7, 8}.
            byte[] k1 = new byte[8];
            k1[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                k1[i] = (byte) (key << i * 8 >>> 56);
            }
            // With an all-zero IV, the same key and input always decrypt to the same text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k1)), new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * This takes the system property, either cuts it to a fixed range or cuts it at a marker, then
     * parses the leading run of characters that SafeParser accepts. If the property is unset,
     * getProperty returns null and startsWith throws NullPointerException.
     */
    public static int parseLeadingInt() {
        String systemProperty = getSystemProperty();
        if (systemProperty.startsWith(linkCallSite0(maskA & maskB, keyH))) {
            // The fixed range throws StringIndexOutOfBoundsException if the value is shorter than
            // endIndex.
            systemProperty = systemProperty.substring(startIndex, endIndex);
        } else {
            int idx = systemProperty.indexOf(linkCallSite1(markerIndex, keyE));
            // If the marker is absent, the whole value is kept.
            if (idx != notFound) {
                systemProperty = systemProperty.substring(zeroStart, idx);
            }
        }

        StringBuilder out = new StringBuilder();
        int i = digitStart;
        while (i < systemProperty.length()) {
            char ch = systemProperty.charAt(i);
            if (!SafeParser.isMatchChar(ch)) {
                break;
            }
            out.append(ch);
            i += 1;
        }
        if (out.length() == 0) {
            // An empty run is rejected here. The message re-reads the property, so it shows the
            // value before trimming.
            throw new RuntimeException(new StringBuilder().append(linkCallSite2(defaultLimit, keyG)).append(getSystemProperty()).toString());
        }
        // Integer.parseInt throws NumberFormatException if the run exceeds the int range.
        return Integer.parseInt(out.toString());
    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    // Call-site bootstrap, found by name; targets this class's method "a".
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SystemProbe.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.decode("\u0513\u0535\u0537\u0517\u053b\u055a\u0552\u0568\u0554\u0523\u0561\u0557\u0565\u055f\u0528\u054d\u056f\u056e\u0566\u056c\u0566\u053b", (byte) 47, 69), SystemProbe.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LiteralDecoderSeven.decode("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u081e\u07f1\u081a\u07fe\u07ed\u081e\u080d\u0825\u0822\u0823\u0823\u0818\u0819\u07f5\u0828\u049e", (byte) 47, 67) + methodName + StringDecoder6.decodeMessage("\u047c", (byte) 47, 67) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            desKey = -8607549313526285495L;
            long decryptionKey = desKey ^ 0xe6327cec6fdc661fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] k1 = new byte[8];
            k1[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                k1[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k1)), new IvParameterSpec(new byte[8]));
            int i2 = 1;
            // i2 is 1, so only case 0 runs. Its indices 0 to 6 must stay below cacheSize.
            for (int j = 0; j < i2; j++) {
                switch (j) {
                    case 0:
                        encodedStrings[0] = StringDecoder6.decode("\u019d\u017d\u018a\u01ab\u01b6\u019a\u01a7\u0182\u0180\u0195\u01a2\u018f", (byte) 100, 65);
                        encodedStrings[1] = StringDecoderC4.decode("\u01bb\u0173\u01ad\u01b5\u01be\u017e\u0197\u017e\u01a7\u019f\u01c8\u018f", (byte) 100, 65);
                        encodedStrings[2] = StringDecoderC3.decode("\u0518\u052d\u051a\u0527\u055a\u0534\u0539\u055a\u053d\u051d\u054c\u052d\u055f\u051d\u053a\u0544\u0521\u0535\u054c\u051f\u0568\u055f\u0544\u055b\u054d\u0567\u0533\u0569\u0536\u0575\u0569\u0557\u0570\u0556\u0532\u057b\u0538\u055a\u053f\u057e\u053e\u054f\u055a\u0578\u056f\u0582\u0567\u0586\u0576\u0586\u0558\u0556\u0580\u0557\u0554\u0555", (byte) 100, 67);
                        encodedStrings[3] = StringDecoderE.decode("\u0517\u0524\u051c\u051d\u0539\u052e\u0535\u0530\u052b\u0555\u055b\u0523\u0526\u0522\u0539\u0557\u052a\u053d\u0537\u0547\u0547\u056d\u0534\u0535", (byte) 100, 68);
                        encodedStrings[4] = StringDecoderD3.decode("\u0587\u0587\u0576\u0559\u059c\u059a\u0569\u0599\u0582\u057a\u0599\u0568", (byte) 100, 70);
                        encodedStrings[5] = StringCipherB.decode("\u0550\u0559\u0571\u0570\u058b\u0573\u0592\u0575\u058c\u059e\u0573\u0568", (byte) 100, 70);
                        encodedStrings[6] = StringDecoderC.decode("\u0548\u0532\u0518\u0536\u051a\u0534\u0518\u054e\u052a\u051b\u0538\u0529", (byte) 100, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decode("\u0568\u0562\u058a\u0590\u058d\u0575\u0593\u0591\u056d\u0593\u058d\u0568", (byte) 100, 69);
                        encodedStrings[1] = LiteralDecoderNine.decode("\u0526\u0549\u052f\u052e\u0547\u054c\u052c\u055d\u055f\u0538\u0552\u0529", (byte) 100, 67);
                        encodedStrings[2] = StringCipherD.decode("\u0557\u056c\u0559\u0566\u0599\u0573\u0578\u0599\u057c\u055c\u058b\u056c\u059e\u055c\u0579\u0583\u0560\u0574\u058b\u055e\u05a7\u059e\u0583\u059a\u058c\u05a6\u0572\u05a8\u0575\u05b4\u05a8\u0596\u05af\u0595\u0571\u05ba\u0577\u0599\u057e\u05bd\u057d\u058e\u0597\u05bf\u05bf\u05bd\u0582\u0598\u05c8\u0581\u057d\u05a2\u05c4\u05c8\u05be\u058c\u05ad\u0591\u05d4\u05c8\u05c1\u0590\u05c6\u05ab", (byte) 100, 70);
                        encodedStrings[3] = StringDecoder6.decode("\u017d\u018a\u0182\u0183\u019f\u0194\u019b\u0196\u0191\u01bb\u01c1\u01a5\u01cb\u0186\u01a5\u0198\u018f\u0189\u018d\u018f\u01c8\u01ad\u019a\u019b", (byte) 100, 65);
                        encodedStrings[4] = StringDecoder14.decode("\u0198\u01b7\u0174\u0175\u0190\u019f\u01a0\u01c1\u01c2\u0192\u0196\u018f", (byte) 100, 66);
                        encodedStrings[5] = StringDecoderB2.decode("\u0519\u052b\u0557\u052f\u0559\u0519\u0533\u0513\u055f\u0554\u055e\u0529", (byte) 100, 68);
                        encodedStrings[6] = StringDecoderE.decodeSecondary("\u018f\u01a0\u01aa\u019f\u018d\u01ae\u01b8\u01a2\u01a5\u01c8\u01c4\u018f", (byte) 100, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB3.decode("\u0552\u0559\u0514\u0558\u0551\u0560\u055e\u051a\u0521\u0542\u051a\u0546\u0566\u0535\u0534\u0538\u0561\u0522\u0541\u0546\u0536\u0541\u0570\u056e\u0531\u0544\u055e\u055d\u0531\u0548\u0573\u0576", (byte) 100, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessages.decode("\u019b\u019b\u01b8\u01b7\u01be\u01be\u01a5\u0182\u0195\u01c0\u01c0\u0184\u01a5\u018d\u01ae\u01cb\u01c4\u01ad\u01d1\u01a2\u01ad\u01d3\u019a\u019b", (byte) 100, 65);
                        break;
                }
            }
        } catch (Throwable th) {
            // Any failure here is thrown unchanged. Because this runs from the static initializer,
            // the JVM surfaces a non-Error throwable as ExceptionInInitializerError and the class
            // becomes unusable.
            throw rethrowUnchecked(th);
        }
    }

    // Reflectively calls a System method that takes one int.
    public static void invokeSystemMethod(int i) {
        try {
            Class<System> cls = System.class;
            // Concatenation order matters: the site5 result comes first, then site4, then site3.
            String concat = linkCallSite5(offsetA, keyC ^ keyI).concat(linkCallSite4(offsetB, keyF)).concat(linkCallSite3(offsetC, keyD ^ keyB));
            // Only the zeroIndex slot is set; any other parameter-type slots stay null.
            Class<?>[] clsArr = new Class[arrayLen];
            clsArr[zeroIndex] = Integer.TYPE;
            Object[] args = new Object[argCount];
            args[zeroIdx] = i;
            ReflectionHelper.findMethodByName(cls, concat, clsArr).invoke(null, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getSystemProperty() {
        return System.getProperty(linkCallSite6(propIndex, keyK ^ keyJ));
    }

    /**
     * Generics erase the cast, so a checked Throwable escapes without a throws clause. The
     * RuntimeException return type only lets callers write throw; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable v) throws T {
        throw (T) v;
    }

    private static String linkCallSite0(int i, long j) {
        // Each slot is linked at most once. The cell caches either the CallSite or the
        // LinkageError, so after a failure every later call rethrows the same error without trying
        // again.
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        0,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(0, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            // invokeExact needs the target type to be exactly (int, long)String. callSiteType1
            // gives that type and site() checks it, so changing either breaks every call.
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to c. A reflective failure is stored as the equivalent
     * LinkageError, so every later link attempt rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(SystemProbe.class, "c", SystemProbe.bootstrapType());
                cell = SystemProbe.CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException reflectErr) {
                cell = SystemProbe.CallSiteLinkage.keep(
                        1,
                        null,
                        SystemProbe.CallSiteLinkage.failure(reflectErr)
                );
            } catch (LinkageError linkErr) {
                cell = SystemProbe.CallSiteLinkage.keep(1, null, linkErr);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parts = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parts);
    }

    private static MethodType callSiteType1() {
        Class<?>[] parts = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parts);
    }

    private static String linkCallSite1(int i, long j) {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        2,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(2, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCallSite2(int i, long j) {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        3,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(3, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCallSite3(int i, long j) {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        4,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(4, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCallSite4(int i, long j) {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        5,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(5, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCallSite5(int i, long j) {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        6,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(6, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCallSite6(int i, long j) {
        SystemProbe.CallSiteLinkage cell = SystemProbe.CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = SystemProbe.CallSiteLinkage.keep(
                        7,
                        SystemProbe.CallSiteLinkage.site(SystemProbe.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", SystemProbe.callSiteType1()),
                        null
                );
            } catch (LinkageError err) {
                cell = SystemProbe.CallSiteLinkage.keep(7, null, err);
            }
        }

        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw SystemProbe.CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * There are eight slots: 0 and 2 to 7 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<SystemProbe.CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static SystemProbe.CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored in a slot, and the re-read returns
            // that cell. Racing linkers therefore all end up with the same call site or the same
            // error, and a losing thread's result is dropped.
            cells.compareAndSet(idx, null, new SystemProbe.CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] must be the expected MethodType. A non-CallSite result or a target of another
         * type is rejected. Errors pass through unchanged, and anything else becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return out;
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Only bootstraps with at least two parameters and a Lookup first are accepted. args[2]
         * must be a Class, and the identity handle casts the result to it.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object raw = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>)args[2]).invoke(raw);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned unchanged. Otherwise the
         * reflective exception is mapped to the matching error, with IncompatibleClassChangeError
         * as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            } else {
                LinkageError out = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    out = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    out = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    out = new NoSuchFieldError(err.getMessage());
                }

                // The underlying cause is preferred when present, so the original failure stays
                // visible.
                out.initCause(err.getCause() == null ? err : err.getCause());
                return out;
            }
        }

        /**
         * Rethrows err unchanged, checked or not, in the same way as rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
