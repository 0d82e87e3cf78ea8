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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder7 {

    private static final long SEED_KEY = 0x22e94a28e93c4074L;
    // Keys handed to the string call sites together with the string index
    private static final long PLAIN_SITE_KEY = Long.reverse(-1068265169035352966L);
    private static final long MIXED_SITE_KEY = Long.reverse(-8562254948979858310L) ^ Long.reverse(8646911284551352320L);
    private static final double UNIT_BASE = 1024.0;

    static final String bytesUnit;
    static final String[] unitSymbols;
    static final Locale defaultLocale;
    static final double log10Base;
    static final DecimalFormat sizeFormat;
    static final double[] unitPowers;
    static String[] encryptedStrings;
    static String[] decodedStrings;
    static long seedLongAB;

    static {
        decodedStrings = new String[27];
        encryptedStrings = new String[27];
        initStrings();
        bytesUnit = linkString0(18, PLAIN_SITE_KEY);
        sizeFormat = new DecimalFormat(linkString1(19, MIXED_SITE_KEY));
        String[] symbols = new String[5];
        symbols[0] = linkString2(20, PLAIN_SITE_KEY);
        symbols[1] = linkString3(21, PLAIN_SITE_KEY);
        symbols[2] = linkString4(22, MIXED_SITE_KEY);
        symbols[3] = linkString5(23, MIXED_SITE_KEY);
        symbols[4] = linkString6(24, MIXED_SITE_KEY);
        unitSymbols = symbols;
        log10Base = Math.log10(UNIT_BASE);
        defaultLocale = new Locale(linkString7(25, PLAIN_SITE_KEY), linkString8(26, MIXED_SITE_KEY));
        unitPowers = new double[unitSymbols.length];
        for (int i = 0; i < unitPowers.length; i++) {
            unitPowers[i] = Math.pow(UNIT_BASE, i);
        }
    }

    public static PacketFactory createFormatter(long value, boolean useSource) {
        Locale locale = useSource ? defaultLocale : Locale.getDefault();
        return new PacketFactory(value, locale);
    }

    public static String describeSize(PacketFactory formatter) {
        return formatter.getDayFormat() + linkString9(16, PLAIN_SITE_KEY) + formatter.getTimeFormat() + linkString10(17, MIXED_SITE_KEY) + formatter.getDateFormat();
    }

    /**
     * Joins the hour, minute and second parts of the formatter; {@code detailed} decides
     * whether the hour or the minute part comes first.
     */
    public static String formatUnits(PacketFactory formatter, boolean detailed) {
        return detailed
            ? formatter.getHourFormat() + linkString11(12, PLAIN_SITE_KEY) + formatter.getMinuteFormat() + linkString12(13, MIXED_SITE_KEY) + formatter.getSecondFormat()
            : formatter.getMinuteFormat() + linkString13(14, MIXED_SITE_KEY) + formatter.getHourFormat() + linkString14(15, PLAIN_SITE_KEY) + formatter.getSecondFormat();
    }

    /**
     * Formats a PacketFactory as a detailed string.
     * @param formatter PacketFactory to format
     * @param detailed Whether the hour part comes before the minute part
     * @return Formatted PacketFactory string
     */
    public static String formatDetailed(PacketFactory formatter, boolean detailed) {
        return detailed
            ? formatter.getHourFormat() + linkString15(2, MIXED_SITE_KEY) + formatter.getMinuteFormat() + linkString16(3, PLAIN_SITE_KEY) + formatter.getSecondFormat() + linkString17(4, MIXED_SITE_KEY) + formatter.getDayFormat() + linkString18(5, MIXED_SITE_KEY) + formatter.getTimeFormat() + linkString19(6, PLAIN_SITE_KEY) + formatter.getDateFormat()
            : formatter.getMinuteFormat() + linkString20(7, MIXED_SITE_KEY) + formatter.getHourFormat() + linkString21(8, PLAIN_SITE_KEY) + formatter.getSecondFormat() + linkString22(9, PLAIN_SITE_KEY) + formatter.getDayFormat() + linkString23(10, PLAIN_SITE_KEY) + formatter.getTimeFormat() + linkString24(11, MIXED_SITE_KEY) + formatter.getDateFormat();
    }

    /**
     * Creates a formatter for the value and formats it with {@link #formatDetailed}.
     *
     * @param value The value to format
     * @param paused Selects the locale and the part order
     */
    public static String formatSize(long value, boolean paused) {
        PacketFactory fmtr = createFormatter(value, paused);
        return formatDetailed(fmtr, paused);
    }

    static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // binds the call site to the string decryption method a(int, long)
            MutableCallSite site = new MutableCallSite(lookup.findStatic(StringDecoder7.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder11.F("", (byte)18, 70), StringDecoder7.class.getClassLoader())).asType(methodType));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException(Decoder14.F("", (byte)18, 70) + methodName + CipherMessageDecoder.B("", (byte)18, 66) + methodType.toString(), exception);
        }
    }

    public static String formatByteCount(long value) {
        if (value <= 0L) {
            return linkString25(0, MIXED_SITE_KEY);
        }
        int index = (int)(Math.log10(value) / log10Base);
        double scaled = (double)value / unitPowers[index];
        return sizeFormat.format(scaled) + linkString26(1, MIXED_SITE_KEY) + unitSymbols[index];
    }

    static void initStrings() {
        try {
            seedLongAB = 6784001693056185489L;
            long key2 = seedLongAB ^ SEED_KEY;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key2 >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key2 << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            byte[] zeroIv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(zeroIv);
            cipher.init(2, secretKey, ivSpec);
            i = 0;
            int passes = 1;
            while (i < passes) {
                switch (i) {
                    case 0: {
                        StringDecoder7.encryptedStrings[0] = CipherMessageDecoder.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[1] = MessageDecoderE.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[2] = Decoder10.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[3] = StringDecoder1.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[4] = CipherMessageDecoder.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[5] = ErrorStrings.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[6] = Decoder4.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[7] = CipherFailureFactory.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[8] = Decoder14.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[9] = EncodedStringSource.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[10] = ConfigStrings.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[11] = ErrorStrings.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[12] = Decoder6.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[13] = ErrorStrings.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[14] = Decoder10.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[15] = BitDecoder.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[16] = MessageDecoderF.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[17] = Decoder12.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[18] = EncodedStringSource.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[19] = ChainDecoder.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[20] = CodeDecoder.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[21] = Decoder6.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[22] = DescriptorDecoder.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[23] = ChainDecoder.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[24] = Decryptor.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[25] = EncodedStringSource.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[26] = CountDecoder.F("", (byte)111, 70);
                        break;
                    }
                    case 1: {
                        StringDecoder7.encryptedStrings[0] = MessageDecoderH.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[1] = Decoder4.A("", (byte)111, 65);
                        StringDecoder7.encryptedStrings[2] = ExceptionStrings.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[3] = CountDecoder.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[4] = CountDecoder.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[5] = StringDecoder1.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[6] = Decoder11.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[7] = DescriptorDecoder.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[8] = DecryptorA.A("", (byte)111, 65);
                        StringDecoder7.encryptedStrings[9] = Decoder6.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[10] = CipherFailureFactory.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[11] = Decoder3.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[12] = Decryptor.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[13] = CipherMessageDecoder.B("", (byte)111, 66);
                        StringDecoder7.encryptedStrings[14] = ChatStrings.C("", (byte)111, 67);
                        StringDecoder7.encryptedStrings[15] = Decoder8.A("", (byte)111, 65);
                        StringDecoder7.encryptedStrings[16] = Decoder2.A("", (byte)111, 65);
                        StringDecoder7.encryptedStrings[17] = StringDecoder1.A("", (byte)111, 65);
                        StringDecoder7.encryptedStrings[18] = Decryptor.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[19] = ChainDecoder.F("", (byte)111, 70);
                        StringDecoder7.encryptedStrings[20] = CodeDecoder.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[21] = Decoder15.A("", (byte)111, 65);
                        StringDecoder7.encryptedStrings[22] = MessageDecoderH.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[23] = Decoder10.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[24] = StringDecoder1.E("", (byte)111, 69);
                        StringDecoder7.encryptedStrings[25] = Decoder2.D("", (byte)111, 68);
                        StringDecoder7.encryptedStrings[26] = MessageDecoderH.F("", (byte)111, 70);
                        break;
                    }
                    case 2: {
                        StringDecoder7.encryptedStrings[0] = MessageDecoderH.B("", (byte)111, 66);
                        break;
                    }
                    case 4: {
                        StringDecoder7.encryptedStrings[0] = Decoder2.D("", (byte)111, 68);
                        break;
                    }
                    default:
                        break;
                }
                ++i;
            }
        } catch (Throwable throwable) {
            throw throwUnchecked(throwable);
        }
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long adjustedKey = key ^ 0x1eL ^ SEED_KEY;
        if (decodedStrings[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory keyFactory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CodeDecoder.A("", (byte)86, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (adjustedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (adjustedKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            decryptCipher.init(2, secretKey, ivSpec);
            byte[] cachedString = decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decodedStrings[index] = new String(cachedString, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkString0(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(0);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(0, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(0, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell$holder = CallSiteCell.cells.get(1);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder7.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionException) {
                cell$holder = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectionException));
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(1, null, linkError);
            }
        }
        return (MethodHandle) cell$holder.get();
    }

    private static MethodType bootstrapType() {
        Class<?> classa = MethodHandles.Lookup.class;
        Class<?> classb = String.class;
        Class<?> classc = MethodType.class;
        return MethodType.methodType(Object.class, (Class<?>[])new Class[]{classa, classb, classc});
    }

    private static MethodType stringSiteType() {
        Class<?> classa = Integer.TYPE;
        Class<?> classb = Long.TYPE;
        return MethodType.methodType(String.class, (Class<?>[])new Class[]{classa, classb});
    }

    private static String linkString1(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(2);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(2, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(2, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString2(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(3);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(3, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(3, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString3(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(4);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(4, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(4, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString4(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(5);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(5, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(5, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString5(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(6);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(6, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(6, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString6(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(7);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(7, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(7, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString7(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(8);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(8, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(8, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString8(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(9);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(9, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(9, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString9(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(10);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(10, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(10, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString10(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(11);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(11, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(11, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString11(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(12);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(12, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(12, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString12(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(13);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(13, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(13, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString13(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(14);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(14, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(14, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString14(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(15);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(15, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(15, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString15(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(16);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(16, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(16, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString16(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(17);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(17, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(17, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString17(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(18);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(18, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(18, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString18(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(19);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(19, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(19, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString19(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(20);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(20, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(20, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString20(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(21);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(21, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(21, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString21(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(22);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(22, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(22, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString22(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(23);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(23, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(23, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString23(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(24);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(24, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(24, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString24(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(25);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(25, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(25, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString25(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(26);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(26, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(26, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static String linkString26(int cellIndex, long poolIndex) {
        CallSiteCell cell$holder = CallSiteCell.cells.get(27);
        if (cell$holder == null) {
            try {
                cell$holder = CallSiteCell.keep(27, CallSiteCell.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkError) {
                cell$holder = CallSiteCell.keep(27, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) cell$holder.get()).getTarget().invokeExact(cellIndex, poolIndex);
        } catch (Throwable throwable) {
            throw CallSiteCell.rethrow(throwable);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(28);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cellIndex, Object value, LinkageError error) {
            cells.compareAndSet(cellIndex, null, new CallSiteCell(value, error));
            return cells.get(cellIndex);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object callSite(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError)reflection.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(reflection.getMessage());
            }
            linkage.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
