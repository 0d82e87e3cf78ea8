package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class CacheMasks {
    private static int decodedCache = Integer.reverse(0);
    private static long decodedCacheSize;
    private static long encryptedCount;
    private final DeferredFileUpdater config;
    private final File cacheDir;
    private CacheStore cache;
    private static long colorCodeB;
    private static int bootstrap;
    private static long keyBaseA;
    private static long seedE2;
    private static int flagMaskA;
    private static int markerSeedA;
    private static long sizeH;
    private static int indexI;
    private static long keyBaseC;
    private static long keyBaseD;
    private static int limitL;
    private static int markerB;
    private static long errorCodeA;
    private static int cacheMaskO;
    private static int errorMaskA;
    private static int markerSeedC;
    private static long errorCodeB;
    private static int cacheMaskS;
    private static long errorMaskB;
    private static long maxStringLength;
    private static int codeV;
    private static long errorSaltC;
    private static long codeX;
    private static int resultStartIndex;
    private static long seedZ;
    private static int maskB;
    private static int maskAb;
    private static long seedAc;
    private static long tableD;
    private static int seedE;
    private static long limitF;
    private static int seedAg;
    private static int seedAh;
    private static int decryptedCount;
    private static int maskAl;
    private static int limitAm;
    private static long seedAn;
    private static long seedAo;
    private static int cacheMaskAp;
    private static int flagAq;
    private static long seedAr;
    private static long seedAs;
    private static int linkOptionCount;
    private static int flagAu;
    private static long seedAv;
    private static long seedAw;
    private static int limitAx;
    private static int maskAy;
    private static int maskAz;
    private static long seedBa;
    private static int flagBb;
    private static int count;
    private static long seedBd;
    private static long seedBe;
    private static int flagBf;
    private static int countBg;
    private static int sizeBh;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKeySeed;
    public CacheMasks(AntiBotPlatform<?> platform) {
        try {
            this.cacheDir = FileResourceUtils.getCodeLocation(LoaderBootstrap.class);
        }
        catch (Exception exception) {
            throw new RuntimeException(CacheMasks.stringSite0(CacheMasks.decodedCache, CacheMasks.colorCodeB), exception);
        }
        this.config = new DeferredFileUpdater(platform);
        File file = platform.getDataFolder();
        if (!file.exists() && !file.mkdirs()) {
            ErrorLogger.log(CacheMasks.stringSite1(CacheMasks.bootstrap, CacheMasks.keyBaseA ^ CacheMasks.seedE2), new Object[CacheMasks.flagMaskA]);
            return;
        }
        File file2 = new File(file, CacheMasks.stringSite2(CacheMasks.markerSeedA, CacheMasks.sizeH));
        if (!file2.exists() && !file2.mkdirs()) {
            ErrorLogger.log(CacheMasks.stringSite3(CacheMasks.indexI, CacheMasks.keyBaseC ^ CacheMasks.keyBaseD), new Object[CacheMasks.limitL]);
            return;
        }
        String string = platform.getName();
        File file3 = new File(file2, string.toLowerCase(Locale.ENGLISH) + CacheMasks.stringSite4(CacheMasks.markerB, CacheMasks.errorCodeA));
        this.cache = new CacheStore(string, file3);
        int n = CacheMasks.cacheMaskO;
        if (this.cache.contains(CacheMasks.stringSite5(CacheMasks.errorMaskA & CacheMasks.markerSeedC, CacheMasks.errorCodeB))) {
            this.cache.put(CacheMasks.stringSite6(CacheMasks.cacheMaskS, CacheMasks.errorMaskB ^ CacheMasks.maxStringLength), this.cache.get(CacheMasks.stringSite7(CacheMasks.codeV, CacheMasks.errorSaltC ^ CacheMasks.codeX)));
            this.cache.remove(CacheMasks.stringSite8(CacheMasks.resultStartIndex, CacheMasks.seedZ));
            n = CacheMasks.maskB;
        }
        if (this.cache.contains(CacheMasks.stringSite9(CacheMasks.maskAb, CacheMasks.seedAc ^ CacheMasks.tableD))) {
            this.cache.put(CacheMasks.stringSite10(CacheMasks.seedE, CacheMasks.limitF), this.cache.get(CacheMasks.stringSite11(CacheMasks.seedAg & CacheMasks.seedAh, CacheMasks.decodedCacheSize)));
            this.cache.remove(CacheMasks.stringSite12(CacheMasks.decryptedCount, CacheMasks.encryptedCount));
            n = CacheMasks.maskAl;
        }
        String string2 = this.cache.getString(CacheMasks.stringSite13(CacheMasks.limitAm, CacheMasks.seedAn ^ CacheMasks.seedAo));
        if (string2 != null) {
            int n2 = CacheMasks.cacheMaskAp;
            switch (string2.hashCode()) {
                case -224813765: {
                    if (!string2.equals(CacheMasks.stringSite15(CacheMasks.flagAu, CacheMasks.seedAv ^ CacheMasks.seedAw))) break;
                    n2 = CacheMasks.limitAx;
                    break;
                }
                case -892499141: {
                    if (!string2.equals(CacheMasks.stringSite14(CacheMasks.flagAq, CacheMasks.seedAr ^ CacheMasks.seedAs))) break;
                    n2 = CacheMasks.linkOptionCount;
                }
            }
            switch (n2) {
                case 0: {
                    this.cache.putByte(CacheMasks.stringSite16(CacheMasks.maskAy & CacheMasks.maskAz, CacheMasks.seedBa), (byte)BotState.PRIMARY.ordinal());
                    n = CacheMasks.flagBb;
                    break;
                }
                case 1: {
                    this.cache.putByte(CacheMasks.stringSite17(CacheMasks.count, CacheMasks.seedBd ^ CacheMasks.seedBe), (byte)BotState.SECONDARY.ordinal());
                    n = CacheMasks.flagBf;
                }
            }
        }
        if (n != 0) {
            this.cache.save();
        }
    }

    @Generated
    public CacheStore getCache() {
        return this.cache;
    }

    @Generated
    public File getCacheDir() {
        return this.cacheDir;
    }

    // Looked up by name from bootstrapCallSite, so the name must stay "a".
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 30L ^ 0x19981555493FAE34L;
        if (decryptedStrings[n] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ConstantDecoder.decodeSecond("", (byte) 113, 66));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            CacheMasks.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CacheMasks.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decodeFifth("", (byte) 43, 69), CacheMasks.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoder2.decodeThird("", (byte) 43, 67) + string + StringDecoderG.decodeFirst("", (byte) 43, 65) + methodType.toString(), exception);
        }
    }

    @Generated
    public DeferredFileUpdater getConfig() {
        return this.config;
    }

    static {
        colorCodeB = Long.reverse(-1720473887357673599L);
        bootstrap = 131072 >>> 241 | 131072 << -241;
        keyBaseA = Long.reverse(-8061542162695331967L);
        seedE2 = Long.reverse(8646911284551352320L);
        flagMaskA = (0 >>> 211 | 0 << -211) & ~0;
        markerSeedA = Integer.reverse(1073741824);
        sizeH = Long.reverse(-1720473887357673599L);
        indexI = Integer.reverse(-1073741824);
        keyBaseC = Long.reverse(-8061542162695331967L);
        keyBaseD = Long.reverse(8646911284551352320L);
        limitL = 0 >>> 125 | 0 << -125;
        markerB = 8 >>> 1 | 8 << -1;
        errorCodeA = Long.reverse(-1720473887357673599L);
        cacheMaskO = Integer.reverse(0);
        errorMaskA = Integer.reverse(-1610612736);
        markerSeedC = -1 >>> 157 | -1 << ~157 + 1;
        errorCodeB = Long.reverse(-1720473887357673599L);
        cacheMaskS = 24576 >>> 44 | 24576 << -44;
        errorMaskB = Long.reverse(-8061542162695331967L);
        maxStringLength = Long.reverse(8646911284551352320L);
        codeV = -536870912 >>> 253 | -536870912 << ~253 + 1;
        errorSaltC = Long.reverse(-8061542162695331967L);
        codeX = Long.reverse(8646911284551352320L);
        resultStartIndex = Integer.reverse(268435456);
        seedZ = Long.reverse(-1720473887357673599L);
        maskB = (8 >>> 67 | 8 << -67) & ~0;
        maskAb = Integer.reverse(-1879048192);
        seedAc = Long.reverse(-8061542162695331967L);
        tableD = Long.reverse(8646911284551352320L);
        seedE = Integer.reverse(1342177280);
        limitF = Long.reverse(-1720473887357673599L);
        seedAg = Integer.reverse(-805306368);
        seedAh = (-1 >>> 191 | -1 << -191) & ~0;
        decodedCacheSize = Long.reverse(-1720473887357673599L);
        decryptedCount = 24576 >>> 43 | 24576 << -43;
        encryptedCount = Long.reverse(-1720473887357673599L);
        maskAl = (4 >>> 130 | 4 << -130) & ~0;
        limitAm = (212992 >>> 46 | 212992 << -46) & ~0;
        seedAn = Long.reverse(-8061542162695331967L);
        seedAo = Long.reverse(8646911284551352320L);
        cacheMaskAp = Integer.reverse(-1);
        flagAq = Integer.reverse(1879048192);
        seedAr = Long.reverse(-8061542162695331967L);
        seedAs = Long.reverse(8646911284551352320L);
        linkOptionCount = Integer.reverse(0);
        flagAu = Integer.reverse(-268435456);
        seedAv = Long.reverse(-8061542162695331967L);
        seedAw = Long.reverse(8646911284551352320L);
        limitAx = 32768 >>> 47 | 32768 << ~47 + 1;
        maskAy = Integer.MIN_VALUE >>> 251 | Integer.MIN_VALUE << ~251 + 1;
        maskAz = (-1 >>> 64 | -1 << ~64 + 1) & ~0;
        seedBa = Long.reverse(-1720473887357673599L);
        flagBb = Integer.reverse(Integer.MIN_VALUE);
        count = 1073741828 >>> 30 | 1073741828 << ~30 + 1;
        seedBd = Long.reverse(-8061542162695331967L);
        seedBe = Long.reverse(8646911284551352320L);
        flagBf = Integer.reverse(Integer.MIN_VALUE);
        countBg = (1179648 >>> 80 | 1179648 << ~80 + 1) & ~0;
        sizeBh = 536870913 >>> 28 | 536870913 << -28;
        decryptedStrings = new String[countBg];
        encryptedStrings = new String[sizeBh];
        CacheMasks.initStrings();
    }

    // Prepares the cipher and fills the encrypted string table.
    private static void initStrings() {
        try {
            CacheMasks.cipherKeySeed = -9080473635689990135L;
            long key = CacheMasks.cipherKeySeed ^ 0x19981555493FAE34L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        CacheMasks.encryptedStrings[0] = StringDecoderG.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[1] = StringSourceAlpha.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[2] = StringSourceBravo.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[3] = StringSourceAlpha.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[4] = StringSourceDelta.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[5] = StringSourceEcho.decodeFourth("", (byte) 2, 68);
                        CacheMasks.encryptedStrings[6] = StringSourceFoxtrot.decodeFifth("", (byte) 2, 69);
                        CacheMasks.encryptedStrings[7] = StringDecoder2.decodeSecond("", (byte) 2, 66);
                        CacheMasks.encryptedStrings[8] = StringSourceGolf.decodeFourth("", (byte) 2, 68);
                        CacheMasks.encryptedStrings[9] = StringSourceHotel.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[10] = StringSourceDelta.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[11] = StringSourceIndia.decodeSixth("", (byte) 2, 70);
                        CacheMasks.encryptedStrings[12] = StringSourceDelta.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[13] = StringSourceKilo.decodeSixth("", (byte) 2, 70);
                        CacheMasks.encryptedStrings[14] = ConstantDecoder.decodeFourth("", (byte) 2, 68);
                        CacheMasks.encryptedStrings[15] = StringSourceLima.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[16] = StringSourceNovember.decodeSecond("", (byte) 2, 66);
                        CacheMasks.encryptedStrings[17] = StringSourceNovember.decodeFifth("", (byte) 2, 69);
                        break;
                    }
                    case 1: {
                        CacheMasks.encryptedStrings[0] = StringSourcePapa.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[1] = StringSourceQuebec.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[2] = StringDecoderG.decodeSecond("", (byte) 2, 66);
                        CacheMasks.encryptedStrings[3] = StringSourceSierra.decodeFourth("", (byte) 2, 68);
                        CacheMasks.encryptedStrings[4] = StringSourceQuebec.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[5] = StringSourceTango.decodeSecond("", (byte) 2, 66);
                        CacheMasks.encryptedStrings[6] = StringSourceSierra.decodeSecond("", (byte) 2, 66);
                        CacheMasks.encryptedStrings[7] = StringSourceLima.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[8] = StringDecoderC.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[9] = StringSourceUniform.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[10] = StringSourceWhiskey.decodeFirst("", (byte) 2, 65);
                        CacheMasks.encryptedStrings[11] = StringSourceFoxtrot.decodeThird("", (byte) 2, 67);
                        CacheMasks.encryptedStrings[12] = StringSourceSierra.decodeFourth("", (byte) 2, 68);
                        CacheMasks.encryptedStrings[13] = StringDecoderC.decodeFifth("", (byte) 2, 69);
                        CacheMasks.encryptedStrings[14] = StringSourceXray.decodeFifth("", (byte) 2, 69);
                        CacheMasks.encryptedStrings[15] = StringSourceQuebec.decodeSixth("", (byte) 2, 70);
                        CacheMasks.encryptedStrings[16] = StringSourceEcho.decodeFifth("", (byte) 2, 69);
                        CacheMasks.encryptedStrings[17] = StringSourceYankee.decodeFirst("", (byte) 2, 65);
                        break;
                    }
                    case 2: {
                        CacheMasks.encryptedStrings[0] = StringSourceZulu.decodeFourth("", (byte) 2, 68);
                        break;
                    }
                    case 4: {
                        CacheMasks.encryptedStrings[0] = StringSourceLima.decodeFirst("", (byte) 2, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw CacheMasks.rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(0); if (link == null) { try { link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(0, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static MethodHandle bootstrapHandle() { CallSiteLinkage link = CallSiteLinkage.cells.get(1); if (link == null) { try { link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CacheMasks.class, "", bootstrapType()), null); } catch (ReflectiveOperationException reflectiveError) { link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveError)); } catch (LinkageError error) { link = CallSiteLinkage.keep(1, null, error); } } return (MethodHandle) link.get(); }
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
    private static MethodType stringSiteType() { return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }
    private static String stringSite1(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(2); if (link == null) { try { link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(2, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite2(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(3); if (link == null) { try { link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(3, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite3(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(4); if (link == null) { try { link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(4, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite4(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(5); if (link == null) { try { link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(5, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite5(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(6); if (link == null) { try { link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(6, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite6(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(7); if (link == null) { try { link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(7, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite7(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(8); if (link == null) { try { link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(8, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite8(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(9); if (link == null) { try { link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(9, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite9(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(10); if (link == null) { try { link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(10, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite10(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(11); if (link == null) { try { link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(11, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite11(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(12); if (link == null) { try { link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(12, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite12(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(13); if (link == null) { try { link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(13, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite13(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(14); if (link == null) { try { link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(14, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite14(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(15); if (link == null) { try { link = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(15, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite15(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(16); if (link == null) { try { link = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(16, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite16(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(17); if (link == null) { try { link = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(17, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
    private static String stringSite17(int index, long key) { CallSiteLinkage link = CallSiteLinkage.cells.get(18); if (link == null) { try { link = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError initError) { link = CallSiteLinkage.keep(18, null, initError); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new CallSiteLinkage(value, error)); return cells.get(index); }
        Object get() { if (this.error != null) { throw this.error; } return this.value; }
        static Object site(MethodHandle bootstrap, Object... args) { try { Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return site; } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError((Throwable) throwable); } }
        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError((Throwable) throwable); } }
        static LinkageError failure(ReflectiveOperationException exception) { if (exception.getCause() instanceof LinkageError) { return (LinkageError) exception.getCause(); } LinkageError error = new IncompatibleClassChangeError(exception.getMessage()); if (exception instanceof IllegalAccessException) { error = new IllegalAccessError(exception.getMessage()); } if (exception instanceof NoSuchMethodException) { error = new NoSuchMethodError(exception.getMessage()); } if (exception instanceof NoSuchFieldException) { error = new NoSuchFieldError(exception.getMessage()); } error.initCause(exception.getCause() == null ? exception : (Throwable) exception.getCause()); return error; }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
