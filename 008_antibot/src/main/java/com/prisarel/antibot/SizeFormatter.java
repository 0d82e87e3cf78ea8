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
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SizeFormatter {

    private static int  intValue1;
    private static int  shiftH;
    private static int  intValue2;
    private static long longValue1;
    private static int  intValue3;
    private static long longValue2;
    private static int  intValue4, intValue5;
    private static int  intValue6;
    private static int  intValue7;
    private static long longValue3;
    private static long longValue4;
    private static long longValue5;
    private static long longValue6;

    private static double doubleValue1;
    private static long   longValue7;
    private static int    intValue8;
    private static long   longValue8;

    private static long   longValue9;
    private static int    intValue9;
    private static long   longValue10;
    private static long   longValue11;
    private static int    intValue10;
    private static int    intValue11;
    private static int    intValue12;
    private static int    intValue13;
    private static long   longValue12;
    private static int    intValue14, intValue15;
    private static int    intValue16, intValue17;
    private static int    intValue18, intValue19;
    private static int    intValue20;
    private static long   longValue13;
    private static int    intValue21, intValue22;
    private static long   longValue14, longValue15;
    private static int    intValue23;
    private static long   longValue16;
    private static long   longValue17;
    private static int    intValue24;
    private static long   longValue18, longValue19;
    private static int    intValue25, intValue26;

    private static long   longValue20, longValue21;
    private static double doubleValue2;
    private static int    intValue27;
    private static long   longValue22;
    private static int    intValue28;

    private static Locale unitNames;
    private static long longValue23, longValue24, longValue25, longValue26;
    private static int  intValue29;
    private static long longValue27;
    private static String prefix;
    private static DecimalFormat formatLocale;
    private static int  intValue30;
    private static long longValue28;
    private static int  intValue31;

    private static int  intValue32;
    private static long longValue29;
    private static long longValue30, longValue31;
    private static long longValue32, longValue33;
    private static long longValue34, longValue35;
    private static long longValue36, longValue37;
    private static long longValue38;

    private static double doubleValue3;
    private static int    intValue33;

    private static String[] unitPowers;
    private static long  longValue39;
    private static String[] units;

    private static long  longValue40;
    private static int   intValue34, intValue35;
    private static int   intValue36;

    // Seeds the shared decoder state, then builds the number format, unit table and locale
    static {
        StringDecoder7.aliasSeedA = Integer.reverse(0);
        
        StringDecoder7.seedLongA = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongJ = Long.reverse(8646911284551352320L);
        StringDecoder7.unitOffset = 4 >>> 130 | 4 << -130;
        
        StringDecoder7.seedLongS = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongV = Long.reverse(8646911284551352320L);
        StringDecoder7.hashSeedHigh = Integer.reverse(1073741824);
        
        StringDecoder7.seedLongB = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongAJ = Long.reverse(8646911284551352320L);
        StringDecoder7.codeOffsetC = (12582912 >>> 118 | 12582912 << ~118 + '\001') & -1;
        
        StringDecoder7.seedLongAD = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskG = 4096 >>> 106 | 4096 << -106;
        
        StringDecoder7.seedLongAL = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongR = Long.reverse(8646911284551352320L);
        StringDecoder7.codeMaskI = Integer.reverse(-1610612736);
        
        StringDecoder7.seedLongP = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongZ = Long.reverse(8646911284551352320L);
        StringDecoder7.codeMaskS = 25165824 >>> 214 | 25165824 << -214;
        
        StringDecoder7.codeMaskD = Integer.reverse(-1);
        
        StringDecoder7.seedLongG = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskB = 28672 >>> 236 | 28672 << -236;
        
        StringDecoder7.seedLongC = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongX = Long.reverse(8646911284551352320L);
        StringDecoder7.codeOffsetL = Integer.reverse(268435456);
        
        StringDecoder7.seedLongAF = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeOffsetH = Integer.reverse(-1879048192);
        
        StringDecoder7.codeMaskU = Integer.reverse(-1);
        
        StringDecoder7.seedLongW = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskV = 163840 >>> 206 | 163840 << -206;
        
        StringDecoder7.codeMaskA = -1 >>> 227 | -1 << -227;
        
        StringDecoder7.seedLongT = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskH = 1441792 >>> 209 | 1441792 << -209;
        
        StringDecoder7.seedLongAN = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongK = Long.reverse(8646911284551352320L);
        StringDecoder7.codeMaskW = (1536 >>> 39 | 1536 << ~39 + '\001') & -1;
        
        StringDecoder7.codeMaskP = -1 >>> 192 | -1 << -192;
        
        StringDecoder7.seedLongO = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskN = (3328 >>> 40 | 3328 << -40) & -1;
        
        StringDecoder7.seedLongAI = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongAA = Long.reverse(8646911284551352320L);
        StringDecoder7.codeMaskT = (-2147483645 >>> 254 | -2147483645 << -254) & -1;
        
        StringDecoder7.seedLongQ = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongAE = Long.reverse(8646911284551352320L);
        StringDecoder7.codeMaskQ = Integer.reverse(-268435456);
        
        StringDecoder7.codeMaskF = Integer.reverse(-1);
        
        StringDecoder7.seedLongH = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeOffsetA = (65536 >>> 140 | 65536 << ~140 + '\001') & -1;
        
        StringDecoder7.codeSeedC = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskR = Integer.reverse(-2013265920);
        
        StringDecoder7.seedLongN = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongD = Long.reverse(8646911284551352320L);
        StringDecoder7.tableSizeA = Integer.reverse(-671088640);
        
        StringDecoder7.tableSizeB = 1610612739 >>> 221 | 1610612739 << ~221 + '\001';
        StringDecoder7.codeOffsetD = Integer.reverse(1207959552);
        
        StringDecoder7.codeMaskK = Integer.reverse(-1);
        
        StringDecoder7.seedLongAM = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeOffsetG = Integer.reverse(-939524096);
        
        StringDecoder7.codeSeedD = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongAG = Long.reverse(8646911284551352320L);
        StringDecoder7.codeOffsetE = 20 >>> 130 | 20 << ~130 + '\001';
        
        StringDecoder7.zeroIndex = 0 >>> 176 | 0 << ~176 + '\001';
        
        StringDecoder7.codeMaskM = 10 >>> 223 | 10 << ~223 + '\001';
        StringDecoder7.codeMaskO = (-1 >>> 169 | -1 << -169) & -1;
        
        StringDecoder7.seedLongF = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeOffsetJ = Integer.reverse(Integer.MIN_VALUE);
        
        StringDecoder7.codeMaskL = 2688 >>> 167 | 2688 << -167;
        StringDecoder7.codeMaskJ = (-1 >>> 109 | -1 << ~109 + '\001') & -1;
        
        StringDecoder7.seedLongM = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeOffsetN = Integer.reverse(1073741824);
        
        StringDecoder7.codeOffsetK = Integer.reverse(1744830464);
        
        StringDecoder7.seedLongL = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongAH = Long.reverse(8646911284551352320L);
        StringDecoder7.codeOffsetF = (6 >>> 97 | 6 << ~97 + '\001') & -1;
        
        StringDecoder7.codeOffsetM = Integer.reverse(-402653184);
        
        StringDecoder7.seedLongAC = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongU = Long.reverse(8646911284551352320L);
        StringDecoder7.codeOffsetB = Integer.reverse(536870912);
        
        StringDecoder7.codeOffsetI = Integer.reverse(402653184);
        
        StringDecoder7.seedLongI = Long.reverse(-8562254948979858310L);
        StringDecoder7.seedLongE = Long.reverse(8646911284551352320L);
        
        StringDecoder7.logBase = Double.longBitsToDouble(Long.reverse(2306L));
        
        StringDecoder7.codeMaskC = (100 >>> 98 | 100 << ~98 + '\001') & -1;
        
        StringDecoder7.seedLongAK = Long.reverse(-1068265169035352966L);
        StringDecoder7.codeMaskE = (13312 >>> 73 | 13312 << ~73 + '\001') & -1;
        
        StringDecoder7.seedLongY = Long.reverse(-8562254948979858310L);
        StringDecoder7.codeSeedB = Long.reverse(8646911284551352320L);
        
        StringDecoder7.loopStart = 0 >>> 74 | 0 << ~74 + '\001';
        StringDecoder7.powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        
        StringDecoder7.decodedStrings = new String[StringDecoder7.tableSizeA];
        
        StringDecoder7.encryptedStrings = new String[StringDecoder7.tableSizeB];
        
        StringDecoder7.initStrings();
        
        StringDecoder7.decodedConstant = decodeSite0(StringDecoder7.codeOffsetD & StringDecoder7.codeMaskK, StringDecoder7.seedLongAM);
        
        StringDecoder7.sizeFormat = new DecimalFormat(decodeSite1(StringDecoder7.codeOffsetG, StringDecoder7.codeSeedD ^ StringDecoder7.seedLongAG));
        
        String[] symbols = new String[StringDecoder7.codeOffsetE];
        symbols[StringDecoder7.zeroIndex] = decodeSite2(StringDecoder7.codeMaskM & StringDecoder7.codeMaskO, StringDecoder7.seedLongF);
        symbols[StringDecoder7.codeOffsetJ] = decodeSite3(StringDecoder7.codeMaskL & StringDecoder7.codeMaskJ, StringDecoder7.seedLongM);
        symbols[StringDecoder7.codeOffsetN] = decodeSite4(StringDecoder7.codeOffsetK, StringDecoder7.seedLongL ^ StringDecoder7.seedLongAH);
        symbols[StringDecoder7.codeOffsetF] = decodeSite5(StringDecoder7.codeOffsetM, StringDecoder7.seedLongAC ^ StringDecoder7.seedLongU);
        symbols[StringDecoder7.codeOffsetB] = decodeSite6(StringDecoder7.codeOffsetI, StringDecoder7.seedLongI ^ StringDecoder7.seedLongE);
        StringDecoder7.unitSymbols = symbols;
        
        StringDecoder7.log10Base = Math.log10(StringDecoder7.logBase);
        
        StringDecoder7.defaultLocale = new Locale(decodeSite7(StringDecoder7.codeMaskC, StringDecoder7.seedLongAK), decodeSite8(StringDecoder7.codeMaskE, StringDecoder7.seedLongY ^ StringDecoder7.codeSeedB));
        
        StringDecoder7.powersOfBase = new double[StringDecoder7.unitSymbols.length];
        
        for (int index = StringDecoder7.loopStart; index < StringDecoder7.powersOfBase.length; index++) {
            StringDecoder7.powersOfBase[index] = Math.pow((StringDecoder7.powerBase), index);
        }
    }

    public static PacketFactory createFormatter(long days, boolean coloredDuration) {
        return new PacketFactory(days, coloredDuration ? StringDecoder7.defaultLocale : Locale.getDefault());
    }

    public static String format(PacketFactory timeFormat) {
        return timeFormat.getDayFormat()
                + decodeSite9(StringDecoder7.codeOffsetA, StringDecoder7.codeSeedC)
                + timeFormat.getTimeFormat()
                + decodeSite10(StringDecoder7.codeMaskR, StringDecoder7.seedLongN ^ StringDecoder7.seedLongD)
                + timeFormat.getDateFormat();
    }

    public static String formatDetailed(PacketFactory timeFormat, boolean format) {
        return format
                ? timeFormat.getHourFormat()
                 + decodeSite11(StringDecoder7.codeMaskW & StringDecoder7.codeMaskP, StringDecoder7.seedLongO)
                 + timeFormat.getMinuteFormat()
                 + decodeSite12(StringDecoder7.codeMaskN, StringDecoder7.seedLongAI ^ StringDecoder7.seedLongAA)
                 + timeFormat.getSecondFormat()
                : timeFormat.getMinuteFormat()
                 + decodeSite13(StringDecoder7.codeMaskT, StringDecoder7.seedLongQ ^ StringDecoder7.seedLongAE)
                 + timeFormat.getHourFormat()
                 + decodeSite14(StringDecoder7.codeMaskQ & StringDecoder7.codeMaskF, StringDecoder7.seedLongH)
                 + timeFormat.getSecondFormat();
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(
                            StringDecoder7.class, 
                            new String(new byte[]{(byte) (97)}, StandardCharsets.UTF_8), 
                            MethodType.fromMethodDescriptorString(StringDecoderB2.B("", (byte) (111), 66), StringDecoder7.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderN.E("", (byte) (111), 69) + name + StringDecoderE.F("", (byte) (111), 70) + type.toString(), exception);
        }
    }

    public static String formatSize(long value) {
        if (value <= 0) {
            return decodeSite15(StringDecoder7.aliasSeedA, StringDecoder7.seedLongA ^ StringDecoder7.seedLongJ);
        }
        int order = (int) (Math.log10(value) / StringDecoder7.log10Base);
        double val = value / StringDecoder7.powersOfBase[order];
        return StringDecoder7.sizeFormat.format(val) + decodeSite16(StringDecoder7.unitOffset, StringDecoder7.seedLongS ^ StringDecoder7.seedLongV) + StringDecoder7.unitSymbols[order];
    }

    private static void initUnitNames() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        StringDecoder7.seedLongAB = 6784001693056185489L;
        long keyLong = StringDecoder7.seedLongAB ^ 0x22e94a28e93c4074L;
            //decoder init
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)); 
            byte[] key = new byte[8];
            key[0] = (byte) (keyLong >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (keyLong << 8 * j >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            IvParameterSpec spec = new IvParameterSpec(new byte[8]); 
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        StringDecoder7.encryptedStrings[0] = StringDecoder2.D("", (byte) (65), 68);
                        StringDecoder7.encryptedStrings[1] = ErrorMessages.C("", (byte) (65), 67);
                        StringDecoder7.encryptedStrings[2] = StringDecoderA2.B("", (byte) (65), 66);
                        StringDecoder7.encryptedStrings[3] = StringDecoderD.D("", (byte) (65), 68);
                        StringDecoder7.encryptedStrings[4] = StringDecoderJ.A("", (byte) (65), 65);
                        StringDecoder7.encryptedStrings[5] = StringDecoderB2.D("", (byte) (65), 68);
                        StringDecoder7.encryptedStrings[6] = ErrorMessages.B("", (byte) (65), 66);
                        StringDecoder7.encryptedStrings[7] = StringDecoderN.A("", (byte) (65), 65);
                        StringDecoder7.encryptedStrings[8] = StringDecoderJ.E("", (byte) (65), 69);
                        StringDecoder7.encryptedStrings[9] = StringDecoderJ2.B("", (byte) (65), 66);
                        StringDecoder7.encryptedStrings[10] = DecoderZeta.A("", (byte) (65), 65);
                        StringDecoder7.encryptedStrings[11] = StringDecoderE.C("", (byte) (65), 67);
                        StringDecoder7.encryptedStrings[12] = StringDecoderF2.D("", (byte) (65), 68);
                        StringDecoder7.encryptedStrings[13] = StringDecoderN2.B("", (byte) (65), 66);
                        StringDecoder7.encryptedStrings[14] = StringDecoderJ.B("", (byte) (65), 66);
                        StringDecoder7.encryptedStrings[15] = StringDecryptor8.A("", (byte) (65), 65);
                        StringDecoder7.encryptedStrings[16] = StringCipherF.B("", (byte) (65), 66);
                        StringDecoder7.encryptedStrings[17] = StringDecoder12.D("", (byte) (65), 68);
                        StringDecoder7.encryptedStrings[18] = StringDecoderFive.C("", (byte) (65), 67);
                        StringDecoder7.encryptedStrings[19] = StringDecoderC.E("", (byte) (65), 69);
                        StringDecoder7.encryptedStrings[20] = StringDecoderJ.A("", (byte) (65), 65);
                        StringDecoder7.encryptedStrings[21] = StringDecoderD2.C("", (byte) (65), 67);
                        StringDecoder7.encryptedStrings[22] = ErrorMessages.E("", (byte) (65), 69);
                        StringDecoder7.encryptedStrings[23] = StringDecoderD2.A("", (byte) (65), 65);
                        StringDecoder7.encryptedStrings[24] = StringDecoderD.C("", (byte) (65), 67);
                        StringDecoder7.encryptedStrings[25] = ErrorMessages.E("", (byte) (65), 69);
                        StringDecoder7.encryptedStrings[26] = DescriptorDecoder.D("", (byte) (65), 68);
                        break;
                    case 4:
                        StringDecoder7.encryptedStrings[0] = StringDecoderF2.C("", (byte)(65), 67);
                        break;
                    case 1:
                        StringDecoder7.encryptedStrings[0] = ErrorMessages.E("", (byte)(65), 69);
                        StringDecoder7.encryptedStrings[1] = DescriptorDecoder.F("", (byte)(65), 70);
                        StringDecoder7.encryptedStrings[2] = StringDecoderE.A("", (byte)(65), 65);
                        StringDecoder7.encryptedStrings[3] = StringDecoderF3.B("", (byte)(65), 66);
                        StringDecoder7.encryptedStrings[4] = StringDecoderD.D("", (byte)(65), 68);
                        StringDecoder7.encryptedStrings[5] = StringDecoderDelta.D("", (byte)(65), 68);
                        StringDecoder7.encryptedStrings[6] = StringDecoderC.C("", (byte)(65), 67);
                        StringDecoder7.encryptedStrings[7] = StringDecoderD2.E("", (byte)(65), 69);
                        StringDecoder7.encryptedStrings[8] = StringDecoderB.A("", (byte)(65), 65);
                        StringDecoder7.encryptedStrings[9] = StringDecoderB2.C("", (byte)(65), 67);
                        StringDecoder7.encryptedStrings[10] = StringDecoderA2.F("", (byte)(65), 70);
                        StringDecoder7.encryptedStrings[11] = StringDecoderJ.C("", (byte)(65), 67);
                        StringDecoder7.encryptedStrings[12] = DescriptorDecoder.D("", (byte)(65), 68);
                        StringDecoder7.encryptedStrings[13] = StringDecoderA2.A("", (byte)(65), 65);
                        StringDecoder7.encryptedStrings[14] = StringDecoderFive.B("", (byte)(65), 66);
                        StringDecoder7.encryptedStrings[15] = StringDecoderF2.C("", (byte)(65), 67);
                        StringDecoder7.encryptedStrings[16] = DescriptorDecoder.B("", (byte)(65), 66);
                        StringDecoder7.encryptedStrings[17] = DecoderZeta.F("", (byte)(65), 70);
                        StringDecoder7.encryptedStrings[18] = DecoderZeta.F("", (byte)(65), 70);
                        StringDecoder7.encryptedStrings[19] = StringDecoderFive.D("", (byte)(65), 68);
                        StringDecoder7.encryptedStrings[20] = StringDecoderB2.E("", (byte)(65), 69);
                        StringDecoder7.encryptedStrings[21] = StringDecoderB3.A("", (byte)(65), 65);
                        StringDecoder7.encryptedStrings[22] = StringDecoder2.F("", (byte)(65), 70);
                        StringDecoder7.encryptedStrings[23] = StringDecoderF.B("", (byte)(65), 66);
                        StringDecoder7.encryptedStrings[24] = StringDecoderF.A("", (byte)(65), 65);
                        StringDecoder7.encryptedStrings[25] = StringDecoderJ.E("", (byte)(65), 69);
                        StringDecoder7.encryptedStrings[26] = StringDecoderD2.C("", (byte)(65), 67);
                        break;
                    case 2:
                        StringDecoder7.encryptedStrings[0] = StringDecoder2.F("", (byte)(65), 70);
                        break;
                }
            }
    }

    private static String decodeSite0(int code, long seed) {
        // Linking call site
        Linkage keepcode = Linkage.cells.get(0);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(0, Linkage.site(
                    bootstrapHandle(), // Method handle to the bootstrap method
                    MethodHandles.lookup(), // Lookup
                    "", // Method name
                    decodeType() // Method type
                ), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(0, null, keepcodeRethrow);
            }
        }
        // Get target method and invoke it
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            // Rethrows the original throwable unchanged
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage keepcode = Linkage.cells.get(1);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(
                    1, // Cache cell index
                    MethodHandles.lookup().findStatic( // Lookup
                        StringDecoder7.class, // Owner class
                        "", // Method name
                        bootstrapType() // Method type
                    ), null);
            } catch (ReflectiveOperationException keepcodeRethrow) {
                keepcode = Linkage.keep(1, null, Linkage.failure(keepcodeRethrow));
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(1, null, keepcodeRethrow);
            }
        }
        return (MethodHandle) keepcode.get();
    }

    private static MethodType bootstrapType() {
        Class[] paramTypes = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType decodeType() {
        Class[] paramTypes = new Class[]{
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, paramTypes);
    }

    private static String decodeSite1(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(2);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(2, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite2(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(3);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(3, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite3(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(4);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(4, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite4(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(5);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(5, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite5(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(6);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(6, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite6(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(7);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(7, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite7(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(8);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(8, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite8(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(9);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(9, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite9(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(10);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(10, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite10(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(11);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(11, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite11(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(12);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(12, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite12(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(13);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(13, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite13(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(14);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(14, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite14(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(15);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(15, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite15(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(16);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(16, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static String decodeSite16(int code, long seed) {
        Linkage keepcode = Linkage.cells.get(17);
        if (keepcode == null) {
            try {
                keepcode = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError keepcodeRethrow) {
                keepcode = Linkage.keep(17, null, keepcodeRethrow);
            }
        }
        try {
            return (String) ((CallSite) keepcode.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable keepcodeRethrow) {
            throw Linkage.pass(keepcodeRethrow);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object invoke = bootstrap.invokeWithArguments(args);
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)invoke).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return (CallSite)invoke;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException keepcodeRethrow) {
            if (keepcodeRethrow.getCause() instanceof LinkageError) {
                return (LinkageError)keepcodeRethrow.getCause();
            } else {
                LinkageError exception = new IncompatibleClassChangeError(keepcodeRethrow.getMessage());
                if (keepcodeRethrow instanceof IllegalAccessException) {
                    exception = new IllegalAccessError(keepcodeRethrow.getMessage());
                }

                if (keepcodeRethrow instanceof NoSuchMethodException) {
                    exception = new NoSuchMethodError(keepcodeRethrow.getMessage());
                }

                if (keepcodeRethrow instanceof NoSuchFieldException) {
                    exception = new NoSuchFieldError(keepcodeRethrow.getMessage());
                }

                exception.initCause(keepcodeRethrow.getCause() == null ? keepcodeRethrow : keepcodeRethrow.getCause());
                return (LinkageError)exception;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable keepcodeRethrow) throws T {
            throw (T)keepcodeRethrow;
        }
    }

}
