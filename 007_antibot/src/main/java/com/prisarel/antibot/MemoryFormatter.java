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
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MemoryFormatter {

    private static int cacheSize;
    private static final DecimalFormat decimalFormat;
    private static int fifthUnitIndex;
    private static String[] zeroIndex;
    private static int keyLowPart;
    private static long labelMMask;
    private static double logBase;
    private static long seedLowA;
    private static int thirdUnitMask;
    private static int labelLIndex;
    private static long labelLMask;
    private static final String[] driverNameIndex;
    private static int nullCountJ;
    private static int charIndexThreshold;
    private static int keyPartL;
    private static int fourthUnitIndex;
    private static int secondUnitIndex;
    private static double maskH;
    private static long fifthUnitMask;
    private static long encodedStrings2;
    private static int unitCount;
    private static long labelMKey;
    private static long fifthUnitKey;
    private static final String labelM;
    private static int secondUnitMask;
    private static int firstUnitMask;
    private static int encodedSize;
    private static long patternKey;
    private static long fourthUnitMask;
    private static long patternMask;
    private static int secondUnitSlot;
    private static long secondUnitKey;
    private static long seedM;
    private static int firstUnitIndex;
    private static long thirdUnitKey;
    private static int thirdUnitIndex;
    private static int fourthUnitSlot;
    private static int labelMIndex;
    private static int patternIndex;
    private static long fourthUnitKey;
    private static int powerStart;
    private static int zeroB;
    private static int cachedLinks;
    private static long labelLKey;
    private static int indexMaskI;
    private static String[] encodedStrings;
    private static final double[] powersOfBase;
    private static long firstUnitKey;
    private static int firstUnitSlot;
    private static int zeroCodeA4 = Integer.reverse(0);
    private static long decodedCache;
    private static int fifthUnitSlot;
    private static final String labelL;
    private static double powerBase;
    private static final double log10Base;
    private static int thirdUnitSlot;

    static {
        zeroB = (-1 >>> 139 | -1 << -139) & ~0;
        encodedStrings2 = Long.reverse(1054911785622594856L);
        charIndexThreshold = -1 >>> 57 | -1 << -57;
        cachedLinks = (2097152 >>> 245 | 2097152 << -245) & ~0;
        keyLowPart = 0 >>> 63 | 0 << ~63 + 1;
        maskH = Double.longBitsToDouble(Long.reverse(39426L));
        indexMaskI = Integer.reverse(Integer.MIN_VALUE);
        nullCountJ = Integer.reverse(-1);
        seedLowA = Long.reverse(1054911785622594856L);
        keyPartL = Integer.reverse(1073741824);
        seedM = Long.reverse(1054911785622594856L);
        cacheSize = Integer.reverse(-805306368);
        encodedSize = Integer.reverse(-805306368);
        labelLIndex = -1073741824 >>> 62 | -1073741824 << ~62 + 1;
        labelLKey = Long.reverse(5234252239822415144L);
        labelLMask = Long.reverse(5044031582654955520L);
        labelMIndex = 65536 >>> 46 | 65536 << -46;
        labelMKey = Long.reverse(5234252239822415144L);
        labelMMask = Long.reverse(5044031582654955520L);
        patternIndex = Integer.reverse(-1610612736);
        patternKey = Long.reverse(5234252239822415144L);
        patternMask = Long.reverse(5044031582654955520L);
        unitCount = -2147483646 >>> 127 | -2147483646 << -127;
        firstUnitSlot = Integer.reverse(0);
        firstUnitIndex = 6291456 >>> 148 | 6291456 << -148;
        firstUnitMask = Integer.reverse(-1);
        firstUnitKey = Long.reverse(1054911785622594856L);
        secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
        secondUnitIndex = 112 >>> 228 | 112 << ~228 + 1;
        secondUnitMask = -1 >>> 157 | -1 << -157;
        secondUnitKey = Long.reverse(1054911785622594856L);
        thirdUnitSlot = (4194304 >>> 245 | 4194304 << ~245 + 1) & ~0;
        thirdUnitIndex = (2 >>> 62 | 2 << -62) & ~0;
        thirdUnitMask = Integer.reverse(-1);
        thirdUnitKey = Long.reverse(1054911785622594856L);
        fourthUnitSlot = Integer.reverse(-1073741824);
        fourthUnitIndex = (18 >>> 161 | 18 << -161) & ~0;
        fourthUnitKey = Long.reverse(5234252239822415144L);
        fourthUnitMask = Long.reverse(5044031582654955520L);
        fifthUnitSlot = 262144 >>> 144 | 262144 << -144;
        fifthUnitIndex = 671088640 >>> 154 | 671088640 << -154;
        fifthUnitKey = Long.reverse(5234252239822415144L);
        fifthUnitMask = Long.reverse(5044031582654955520L);
        logBase = Double.longBitsToDouble(Long.reverse(2306L));
        powerStart = Integer.reverse(0);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        zeroIndex = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
        labelL = callSite0(labelLIndex, labelLKey ^ labelLMask);
        labelM = callSite1(labelMIndex, labelMKey ^ labelMMask);
        decimalFormat = new DecimalFormat(callSite2(patternIndex, patternKey ^ patternMask));
        String[] units = new String[unitCount];
        units[firstUnitSlot] = callSite3(firstUnitIndex & firstUnitMask, firstUnitKey);
        units[secondUnitSlot] = callSite4(secondUnitIndex & secondUnitMask, secondUnitKey);
        units[thirdUnitSlot] = callSite5(thirdUnitIndex & thirdUnitMask, thirdUnitKey);
        units[fourthUnitSlot] = callSite6(fourthUnitIndex, fourthUnitKey ^ fourthUnitMask);
        units[fifthUnitSlot] = callSite7(fifthUnitIndex, fifthUnitKey ^ fifthUnitMask);
        driverNameIndex = units;
        log10Base = Math.log10(logBase);                           // Y = log(base)
        powersOfBase = new double[driverNameIndex.length];
        for (int exponent = powerStart; exponent < powersOfBase.length; exponent++) {
            powersOfBase[exponent] = Math.pow(powerBase, exponent); // V = base^Y
        }
    }

    /**
     * Parses the given string as a short.
     *
     * @param s The string to parse.
     * @return The parsed short, or null if the string is invalid.
     */
    @Nullable
    public static Short parseShort(String s) {
        return parseShort(s, null);
    }

    /**
     * Parses the given string as an integer.
     *
     * @param s The string to parse.
     * @return The parsed integer, or null if the string is invalid.
     */
    @Nullable
    public static Integer parseInteger(String s) {
        return parseInteger(s, null);
    }

    // Links each call site to the static method whose name is spelled by the byte array below
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(MemoryFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.resolve("",
                    (byte) 1, 69), MemoryFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapTexts.restore("",
                    (byte) 1, 70) + name
                    + TypeTexts.unpack("", (byte) 1, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Parses the given string as an integer.
     *
     * @param s            The string to parse.
     * @param defaultValue The value to return if the string is invalid.
     * @return The parsed integer, or defaultValue if the string is invalid.
     */
    public static Integer parseInteger(String s, Integer defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Parses the given string as a long.
     *
     * @param s The string to parse.
     * @return The parsed long, or null if the string is invalid.
     */
    @Nullable
    public static Long parseLong(String s) {
        return parseLong(s, null);
    }

    /**
     * Parses the given string as a double.
     *
     * @param s The string to parse.
     * @return The parsed double, or null if the string is invalid.
     */
    @Nullable
    public static Double parseDouble(String s) {
        return parseDouble(s, null);
    }

    /**
     * Parses the given string as a double.
     *
     * @param s            The string to parse.
     * @param defaultValue The value to return if the string is invalid.
     * @return The parsed double, or defaultValue if the string is invalid.
     */
    public static Double parseDouble(String s, Double defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Formats the given number of bytes into a human-readable string.
     *
     * @param size The number of bytes.
     * @return The formatted string.
     */
    public static String formatBytes(long size) {
        if (size <= 0) {
            return callSite8(indexMaskI & nullCountJ, seedLowA);
        }

        int loopFactor = (int) (Math.log10(size) / log10Base);                   // Y = log(base)

        double factor = powersOfBase[loopFactor];                 // V = base^Y

        return decimalFormat.format(size / factor) + callSite9(keyPartL, seedM) + driverNameIndex[loopFactor];
    }

    /**
     * Parses the given string as a long.
     *
     * @param s            The string to parse.
     * @param defaultValue The value to return if the string is invalid.
     * @return The parsed long, or defaultValue if the string is invalid.
     */
    public static Long parseLong(String s, Long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static double ratio(long x, long y) {
        return (x * maskH) / y;
    }

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long value = key ^ 0x62L ^ 0xbf8b7c1ebe53a3e8L;

        if (zeroIndex[index] == null) {
            Cipher c;
            SecretKeyFactory skf;

            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConnectionTexts.decode("", (byte) 83, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (value >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (value << j * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

            byte[] ivBytes = new byte[8];
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(desKeySpec), iv);
            byte[] encodedBytes = Base64.getDecoder().decode(encodedStrings[index]);
            zeroIndex[index] = new String(c.doFinal(encodedBytes), StandardCharsets.UTF_8);
        }

        return zeroIndex[index];
    }

    public static boolean containsChar(char c) {
        return callSite10(zeroCodeA4 & zeroB, encodedStrings2).indexOf(c) > charIndexThreshold ? (cachedLinks & 1) != 0 : (keyLowPart & 1) != 0;
    }

    /**
     * Parses the given string as a short.
     *
     * @param s            The string to parse.
     * @param defaultValue The value to return if the string is invalid.
     * @return The parsed short, or defaultValue if the string is invalid.
     */
    public static Short parseShort(String s, Short defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Short.valueOf(s);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    // Fills the table of encoded strings; only the first pass of the loop runs
    private static void initStrings() {
        try {
            decodedCache = 1487901811467863314L;
            long key = decodedCache ^ 0xbf8b7c1ebe53a3e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = CredentialTexts.decode("",
                                (byte) 43, 65);
                        encodedStrings[1] = PoolTexts.decode("",
                                (byte) 43, 65);
                        encodedStrings[2] = ChannelTexts.decodeText("",
                                (byte) 43, 66);
                        encodedStrings[3] = MessageTexts.decode("",
                                (byte) 43, 65);
                        encodedStrings[4] = CommandTexts.decodeString("",
                                (byte) 43, 67);
                        encodedStrings[5] = PacketTexts.unpack("",
                                (byte) 43, 68);
                        encodedStrings[6] = HandshakeTexts.decodeText("",
                                (byte) 43, 66);
                        encodedStrings[7] = CaptchaTexts.decodeString("",
                                (byte) 43, 67);
                        encodedStrings[8] = FilterTexts.decodeString("",
                                (byte) 43, 67);
                        encodedStrings[9] = ConnectionTexts.decode("",
                                (byte) 43, 65);
                        encodedStrings[10] = QueueTexts.restore("",
                                (byte) 43, 70);
                        break;
                    case 1:
                        encodedStrings[0] = SessionTexts.decodeString("",
                                (byte) 43, 67);
                        encodedStrings[1] = ProfileTexts.decodeText("",
                                (byte) 43, 66);
                        encodedStrings[2] = DescriptorStrings.resolve("",
                                (byte) 43, 69);
                        encodedStrings[3] = StorageTexts.resolve("",
                                (byte) 43, 69);
                        encodedStrings[4] = TaskTexts.decodeText("",
                                (byte) 43, 66);
                        encodedStrings[5] = FilterTexts.decode("",
                                (byte) 43, 65);
                        encodedStrings[6] = CaptchaTexts.unpack("",
                                (byte) 43, 68);
                        encodedStrings[7] = CacheTexts.decode("",
                                (byte) 43, 65);
                        encodedStrings[8] = ProfileTexts.resolve("",
                                (byte) 43, 69);
                        encodedStrings[9] = StorageTexts.restore("",
                                (byte) 43, 70);
                        encodedStrings[10] = EventTexts.unpack("",
                                (byte) 43, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ServerTexts.decodeText("",
                                (byte) 43, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ProxyTexts.decodeText("",
                                (byte) 43, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite0(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(0);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(0, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static MethodHandle bootstrapHandle() {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(1);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(MemoryFormatter.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException ex) {
                    linkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(1, null, ex);
                }
            }
            return (MethodHandle) linkage.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
            return java.lang.invoke.MethodType.methodType(Object.class, types);
        }

        private static MethodType callSiteType() {
            Class<?>[] types = {int.class, long.class};
            return java.lang.invoke.MethodType.methodType(String.class, types);
        }

        private static String callSite1(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(2);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(2, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite2(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(3);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(3, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite3(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(4);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(4, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite4(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(5);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(5, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite5(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(6);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(6, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite6(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(7);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(7, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite7(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(8);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(8, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite8(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(9);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(9, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite9(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(10);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(10, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

        private static String callSite10(int arg, long seed) {
            CallLinkage linkage = CallLinkage.CALL_SITES.get(11);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(11, null, ex);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, seed);
            } catch (Throwable ex) {
                throw CallLinkage.pass(ex);
            }
        }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> CALL_SITES = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError failure;

        CallLinkage(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        static CallLinkage keep(int index, Object value, LinkageError failure) {
            CALL_SITES.compareAndSet(index, null, new CallLinkage(value, failure));
            return CALL_SITES.get(index);
        }

        Object get() {
            if (failure != null) {
                throw failure;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

}
