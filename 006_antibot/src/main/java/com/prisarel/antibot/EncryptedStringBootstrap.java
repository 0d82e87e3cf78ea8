/*
 * Decrypts string constants on demand through lazily linked call sites and uses them to build and
 * send a token request. The static initializer derives slot indices, array sizes and key longs,
 * fills encryptedStrings, then links the first call site. Each stringSiteN method links its own
 * MutableCallSite once through a shared bootstrap handle; the target decrypts one table entry with
 * a DESKeySpec key built from the passed long and caches it in decryptedStrings. createToken
 * assembles 14-slot argument arrays that interleave decrypted fragments with caller values, and
 * posts the formatted body to a decrypted path. Linkage keeps, per cell, either the linked object
 * or the error raised while linking, so later calls on that cell see the same outcome.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringBootstrap {
    /**
     * Assigned last in the static initializer through call site 0 with index slotCc & maskCd,
     * which works out to 18 & -1 = 18.
     */
    private static final String callSiteKey;
    /**
     * XORed with keyLongD to form the key argument for the first request path; Long.reverse
     * mirrors all 64 bits, so the stored value is not the literal.
     */
    private static long stringKeySeed = Long.reverse(-1101253656773716808L);
    /**
     * Integer.reverse(0) is 0, so the first request path is table entry 0.
     */
    private static int decodeIndex = Integer.reverse(0);
    private static long keyLongD;
    private static long keyLongS;
    /**
     * Set inside loadEncryptedStrings, where it is XORed with the same 64-bit mask that a uses.
     */
    private static long cipherKey;
    /**
     * Plain-text cache indexed like encryptedStrings; a null entry means not yet decrypted, and a
     * fills it on first use.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, filled by loadEncryptedStrings before any call site runs; the static
     * initializer sizes it to 19.
     */
    private static String[] encryptedStrings;

    // Looked up by the name "a" from bootstrap; decrypts and caches the string at the given index.
    private static String a(int stringIndex, long keySeed) throws
            InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The two constants fold into one mask, since their low bytes cancel (0x7c ^ 0x7c = 0), so
        // the key is keySeed XOR 0x5c04ea2df4420000; changing either constant changes every
        // derived key, and the stored ciphertexts no longer decrypt.
        long keyLong = keySeed ^ 0x7cL ^ 0x5c04ea2df442007cL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // value. An index outside 0 to 18 throws ArrayIndexOutOfBoundsException here.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either engine surfaces as an unchecked RuntimeException rather
                // than one of the declared crypto exceptions.
                throw new RuntimeException(CipherStringsTwo.F("", (byte) 125, 70));
            }
            // Splits the key long into 8 bytes, most significant first: byte i is the long shifted
            // left by 8*i and then right by 56. For keyLong 0x0102030405060708 the array becomes
            // 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV array is 8 bytes, the DES block size that
            // DESKeySpec implies.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result; a wrong key can show up here as BadPaddingException.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    // Bootstrap method that links each string call site to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Resolves the static decrypting method by name and by a descriptor read from another
            // class, adapts it with asType to the type the call site asked for, and wraps it in a
            // MutableCallSite; asType throws if the two types cannot be converted.
            return new MutableCallSite(lookup.findStatic(EncryptedStringBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderNine.D("", (byte) 100, 68), EncryptedStringBootstrap.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original failure as cause.
            throw new RuntimeException(CipherStringsTen.A("", (byte) 100, 65) + string + CipherStringsTwo.F("", (byte) 100, 70) + methodType.toString(), e);
        }
    }

    // Sends the request; on a failing result it is sent once more with the shared server info.
    public static TokenHolder2 createToken(String capacity, String licenseKey, ClientInfo clientInfo, ServerInfo serverInfo, PlayerInfo plUsername, String serverName) {
        // Fetched once, so both the first request and any second request go through the same
        // request object.
        HttpRequestData currentRequest = HttpRequestData.current();

        // decodeIndex is 0, so the path is entry 0 decrypted with the key stringKeySeed ^
        // keyLongD.
        String uriPath = stringSite1(decodeIndex, stringKeySeed ^ keyLongD);
        // arrayLengthE works out to 14: shift counts are taken mod 32, so 7340032 (7 << 20) >>> 19
        // gives 14, while << 13 pushes every set bit past bit 31 and leaves 0, and the OR is 14.
        Object[] args = new Object[arrayLengthE];
        // Slots alternate between decrypted text pieces and caller values: slotF is 0, and slotI,
        // slotM and slotP follow as 1, 2 and 3, so serverName lands at index 3 after three text
        // pieces. Reordering any slot changes the body the server receives.
        args[slotF] = stringSite2(slotG, keyLongH);
        args[slotI] = stringSite3(maskJ & maskK, keyLongL);
        args[slotM] = stringSite4(slotN, keyLongO);
        args[slotP] = serverName;
        args[slotQ] = stringSite5(slotR, keyLongS ^ keyLongT);
        // clientInfo, serverInfo and plUsername must be non-null, or reading their fields throws
        // NullPointerException.
        args[slotU] = clientInfo.version;
        args[slotV] = stringSite6(slotW, keyLongX);
        args[slotY] = serverInfo.name;
        args[slotZ] = stringSite7(slotAa, keyLongAb ^ keyLongAc);
        args[slotAd] = capacity;
        args[slotAe] = stringSite8(maskAf, keyLongAg ^ keyLongAh);
        args[slotAi] = licenseKey;
        args[slotAj] = stringSite9(maskAk & maskAl, keyLongAm);
        // slotAn is Integer.reverse(0xB0000000), which sets bits 0, 2 and 3, giving 13, the last
        // index of the 14-slot array.
        args[slotAn] = plUsername.name;
        // MessageFormatter.format turns the array into the request body; the response body is kept
        // as the token text and is also parsed for the result code.
        String nonce = currentRequest.send(uriPath, MessageFormatter.format(args)).body();
        // The result code comes from the response body alone; no status of the exchange is
        // consulted here.
        ResultCode columnCount = ResultCode.fromResponse(nonce);
        // Only UNAVAILABLE and FAILED trigger the second request; any other code, SUCCESS
        // included, returns the first response as it is.
        if (columnCount != ResultCode.SUCCESS
                && (columnCount == ResultCode.UNAVAILABLE || columnCount == ResultCode.FAILED)) {
            // slotAo is 144 rotated right by 164 mod 32 = 4, giving 9, so the second request goes
            // to the path in entry 9.
            String seed = stringSite10(slotAo, keyLongAp ^ keyLongAq);
            // slotAr is Integer.reverse(0x70000000), which sets bits 1, 2 and 3, giving 14, so the
            // second body has the same shape as the first.
            Object[] argsTwo = new Object[slotAr];
            argsTwo[slotAs] = stringSite11(slotAt, keyLongAu);
            argsTwo[slotAv] = stringSite12(slotAw, keyLongAx ^ keyLongAy);
            argsTwo[slotAz] = stringSite13(slotBa, keyLongBb);
            argsTwo[slotBc] = serverName;
            argsTwo[slotBd] = stringSite14(slotBe, keyLongBf);
            argsTwo[slotBg] = clientInfo.version;
            argsTwo[slotBh] = stringSite15(slotBi, keyLongBj ^ keyLongBk);
            argsTwo[slotBl] = ServerInfo.instance.name;
            argsTwo[slotBm] = stringSite16(maskBn & maskBo, keyLongBp);
            argsTwo[slotBq] = capacity;
            argsTwo[slotBr] = stringSite17(slotBs, keyLongBt);
            argsTwo[slotBu] = licenseKey;
            argsTwo[slotBv] = stringSite18(slotBw, keyLongBx ^ keyLongBy);
            argsTwo[slotBz] = plUsername.name;
            // Overwrites nonce and, on the next line, the code, so the returned holder reflects
            // the last request made.
            nonce = currentRequest.send(seed, MessageFormatter.format(argsTwo)).body();
            columnCount = ResultCode.fromResponse(nonce);
        }
        // Pairs the final code with the raw body; after a second request the caller gets that
        // request's code, not the first one.
        return new TokenHolder2(columnCount, nonce);
    }

    /**
     * Length of the first argument array, 14 once the static initializer has run.
     */
    private static int arrayLengthE;

    private static int slotF;

    private static int slotG;

    private static long keyLongH;

    private static int slotI;

    private static int maskJ;

    private static int maskK;

    private static long keyLongL;

    private static int slotM;

    private static int slotN;

    private static long keyLongO;

    private static int slotP;

    private static int slotQ;

    private static int slotR;

    private static long keyLongT;

    private static int slotU;

    private static int slotV;

    private static int slotW;

    private static long keyLongX;

    private static int slotY;

    private static int slotZ;

    private static int slotAa;

    private static long keyLongAb;

    private static long keyLongAc;

    private static int slotAd;

    private static int slotAe;

    private static int maskAf;

    private static long keyLongAg;

    private static long keyLongAh;

    private static int slotAi;

    private static int slotAj;

    private static int maskAk;

    private static int maskAl;

    private static long keyLongAm;

    private static int slotAn;

    private static int slotAr;

    private static int slotAo;

    private static long keyLongAp;

    private static long keyLongAq;

    private static int slotAs;

    private static int slotAt;

    private static long keyLongAu;

    private static int slotAv;

    private static int slotAw;

    private static long keyLongAx;

    private static long keyLongAy;

    private static int slotAz;

    private static int slotBa;

    private static long keyLongBb;

    private static int slotBc;

    private static int slotBd;

    private static int slotBe;

    private static long keyLongBf;

    private static int slotBg;

    private static int slotBh;

    private static int slotBi;

    private static long keyLongBj;

    private static long keyLongBk;

    private static int slotBl;

    private static int slotBm;

    private static int maskBn;

    private static int maskBo;

    private static long keyLongBp;

    private static int slotBq;

    private static int slotBr;

    private static int slotBs;

    private static long keyLongBt;

    private static int slotBu;

    private static int slotBv;

    private static int slotBw;

    private static long keyLongBx;

    private static long keyLongBy;

    private static int slotBz;

    /**
     * Size of decryptedStrings: 4980736 (19 << 18) rotated right by 242 mod 32 = 18 gives 19.
     */
    private static int arrayLengthCa;

    /**
     * Size of encryptedStrings: Integer.reverse(0xC8000000) sets bits 0, 1 and 4, giving 19, which
     * must equal arrayLengthCa because both tables share indices.
     */
    private static int arrayLengthCb;

    private static int slotCc;

    private static int maskCd;

    private static long keyLongCe;

    static {
        // Constants are set first; the only ordering need comes at the end, where the arrays must
        // be allocated and filled before stringSite0 runs.
        keyLongD = Long.reverse(4467570830351532032L);
        // x >>> n | x << ~n + 1 is a 32-bit rotate right by n mod 32, because ~n + 1 equals -n;
        // the forms written with -n below are the same rotate.
        arrayLengthE = 7340032 >>> 51 | 7340032 << ~51 + 1;
        slotF = Integer.reverse(0);
        slotG = Integer.reverse(Integer.MIN_VALUE);
        keyLongH = Long.reverse(-3551211854063266632L);
        slotI = Integer.reverse(Integer.MIN_VALUE);
        // & ~0 ANDs with all ones and leaves the value unchanged. maskJ rotates 4194304 (1 << 22)
        // right by 245 mod 32 = 21, giving 2, and maskK is -1, so stringSite3 receives index 2.
        maskJ = (4194304 >>> 245 | 4194304 << ~245 + 1) & ~0;
        maskK = Integer.reverse(-1);
        keyLongL = Long.reverse(-3551211854063266632L);
        slotM = 33554432 >>> 184 | 33554432 << ~184 + 1;
        slotN = Integer.reverse(-1073741824);
        keyLongO = Long.reverse(-3551211854063266632L);
        slotP = (393216 >>> 209 | 393216 << -209) & ~0;
        slotQ = (8388608 >>> 149 | 8388608 << ~149 + 1) & ~0;
        slotR = Integer.reverse(536870912);
        keyLongS = Long.reverse(-1101253656773716808L);
        keyLongT = Long.reverse(4467570830351532032L);
        slotU = (2560 >>> 41 | 2560 << -41) & ~0;
        slotV = -2147483647 >>> 158 | -2147483647 << ~158 + 1;
        slotW = (167772160 >>> 57 | 167772160 << -57) & ~0;
        keyLongX = Long.reverse(-3551211854063266632L);
        slotY = 57344 >>> 173 | 57344 << -173;
        slotZ = (16 >>> 33 | 16 << ~33 + 1) & ~0;
        slotAa = Integer.reverse(1610612736);
        keyLongAb = Long.reverse(-1101253656773716808L);
        keyLongAc = Long.reverse(4467570830351532032L);
        slotAd = Integer.reverse(-1879048192);
        slotAe = (80 >>> 99 | 80 << ~99 + 1) & ~0;
        maskAf = (-2147483645 >>> 95 | -2147483645 << ~95 + 1) & ~0;
        keyLongAg = Long.reverse(-1101253656773716808L);
        keyLongAh = Long.reverse(4467570830351532032L);
        slotAi = (176 >>> 68 | 176 << ~68 + 1) & ~0;
        slotAj = Integer.reverse(805306368);
        maskAk = Integer.reverse(268435456);
        maskAl = Integer.reverse(-1);
        keyLongAm = Long.reverse(-3551211854063266632L);
        slotAn = Integer.reverse(-1342177280);
        slotAo = (144 >>> 164 | 144 << ~164 + 1) & ~0;
        keyLongAp = Long.reverse(-1101253656773716808L);
        keyLongAq = Long.reverse(4467570830351532032L);
        slotAr = Integer.reverse(1879048192);
        slotAs = 0 >>> 98 | 0 << -98;
        slotAt = Integer.reverse(1342177280);
        keyLongAu = Long.reverse(-3551211854063266632L);
        slotAv = Integer.reverse(Integer.MIN_VALUE);
        slotAw = Integer.reverse(-805306368);
        keyLongAx = Long.reverse(-1101253656773716808L);
        keyLongAy = Long.reverse(4467570830351532032L);
        slotAz = (134217728 >>> 58 | 134217728 << -58) & ~0;
        slotBa = (98304 >>> 45 | 98304 << -45) & ~0;
        keyLongBb = Long.reverse(-3551211854063266632L);
        slotBc = 25165824 >>> 23 | 25165824 << ~23 + 1;
        slotBd = Integer.reverse(536870912);
        slotBe = 872415232 >>> 250 | 872415232 << ~250 + 1;
        keyLongBf = Long.reverse(-3551211854063266632L);
        slotBg = 5120 >>> 202 | 5120 << -202;
        slotBh = Integer.reverse(1610612736);
        slotBi = (29360128 >>> 149 | 29360128 << ~149 + 1) & ~0;
        keyLongBj = Long.reverse(-1101253656773716808L);
        keyLongBk = Long.reverse(4467570830351532032L);
        slotBl = (29360128 >>> 246 | 29360128 << -246) & ~0;
        slotBm = (8192 >>> 10 | 8192 << -10) & ~0;
        maskBn = Integer.reverse(-268435456);
        maskBo = (-1 >>> 149 | -1 << -149) & ~0;
        keyLongBp = Long.reverse(-3551211854063266632L);
        slotBq = (1179648 >>> 145 | 1179648 << -145) & ~0;
        slotBr = Integer.reverse(1342177280);
        slotBs = (8388608 >>> 147 | 8388608 << ~147 + 1) & ~0;
        keyLongBt = Long.reverse(-3551211854063266632L);
        slotBu = Integer.reverse(-805306368);
        slotBv = Integer.reverse(805306368);
        slotBw = Integer.reverse(-2013265920);
        keyLongBx = Long.reverse(-1101253656773716808L);
        keyLongBy = Long.reverse(4467570830351532032L);
        slotBz = (-805306368 >>> 156 | -805306368 << -156) & ~0;
        arrayLengthCa = 4980736 >>> 242 | 4980736 << ~242 + 1;
        arrayLengthCb = Integer.reverse(-939524096);
        slotCc = (2359296 >>> 17 | 2359296 << ~17 + 1) & ~0;
        maskCd = Integer.reverse(-1);
        keyLongCe = Long.reverse(-3551211854063266632L);
        // Both tables must exist before loadEncryptedStrings writes into encryptedStrings and
        // before any call reaches a.
        decryptedStrings = new String[arrayLengthCa];
        encryptedStrings = new String[arrayLengthCb];
        // An exception escaping here makes class initialization fail with
        // ExceptionInInitializerError, leaving the class unusable.
        loadEncryptedStrings();
        // Runs last because it decrypts through a, which reads both tables.
        callSiteKey = stringSite0(slotCc & maskCd, keyLongCe);
    }

    /**
     * Writes Base64 ciphertexts into encryptedStrings at fixed indices, each taken from a static
     * call on another class with the byte argument 39, after preparing a cipher from cipherKey
     * with the same byte split that a uses.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherKey = 2101182261045095695L;
            long keyLong = cipherKey ^ 0x5c04ea2df442007cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int batchCount = 1;
            for (int batch = 0; batch < batchCount; batch++) {
                switch (batch) {
                    case 0:
                        // Indices 0 to 18 fill the whole 19-entry table, matching the indices the
                        // call sites pass to a.
                        encryptedStrings[0] = CipherStringsFour.B("", (byte) 39, 66);
                        encryptedStrings[1] = DecoderEight.A("", (byte) 39, 65);
                        encryptedStrings[2] = CipherStringsSeven.A("", (byte) 39, 65);
                        encryptedStrings[3] = DecoderSeven.F("", (byte) 39, 70);
                        encryptedStrings[4] = EncodedStrings05.D("", (byte) 39, 68);
                        encryptedStrings[5] = DescriptorDecoder.E("", (byte) 39, 69);
                        encryptedStrings[6] = DecoderFour.A("", (byte) 39, 65);
                        encryptedStrings[7] = DecoderEight.C("", (byte) 39, 67);
                        encryptedStrings[8] = DecoderFour.E("", (byte) 39, 69);
                        encryptedStrings[9] = CipherStringsEight.D("", (byte) 39, 68);
                        encryptedStrings[10] = DescriptorDecoder.E("", (byte) 39, 69);
                        encryptedStrings[11] = EncodedStrings04.C("", (byte) 39, 67);
                        encryptedStrings[12] = CipherStringsEight.E("", (byte) 39, 69);
                        encryptedStrings[13] = EncodedStrings10.C("", (byte) 39, 67);
                        encryptedStrings[14] = EncodedStrings05.D("", (byte) 39, 68);
                        encryptedStrings[15] = CipherStringsFour.B("", (byte) 39, 66);
                        encryptedStrings[16] = CipherStringsTwo.E("", (byte) 39, 69);
                        encryptedStrings[17] = DecoderOne.C("", (byte) 39, 67);
                        encryptedStrings[18] = DecoderTwo.B("", (byte) 39, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.C("", (byte) 39, 67);
                        encryptedStrings[1] = DecoderTwo.A("", (byte) 39, 65);
                        encryptedStrings[2] = EncodedStrings12.F("", (byte) 39, 70);
                        encryptedStrings[3] = DecoderSeven.B("", (byte) 39, 66);
                        encryptedStrings[4] = DecoderNine.C("", (byte) 39, 67);
                        encryptedStrings[5] = DecoderSeven.D("", (byte) 39, 68);
                        encryptedStrings[6] = DecoderSix.F("", (byte) 39, 70);
                        encryptedStrings[7] = CipherStringsSeven.C("", (byte) 39, 67);
                        encryptedStrings[8] = DecoderTen.F("", (byte) 39, 70);
                        encryptedStrings[9] = MessageStringsH.A("", (byte) 39, 65);
                        encryptedStrings[10] = DecoderTwo.D("", (byte) 39, 68);
                        encryptedStrings[11] = DecoderTen.A("", (byte) 39, 65);
                        encryptedStrings[12] = DecoderSix.F("", (byte) 39, 70);
                        encryptedStrings[13] = CipherStringsFive.F("", (byte) 39, 70);
                        encryptedStrings[14] = DecoderTwo.A("", (byte) 39, 65);
                        encryptedStrings[15] = BootstrapMessageText.D("", (byte) 39, 68);
                        encryptedStrings[16] = CipherStringsFive.E("", (byte) 39, 69);
                        encryptedStrings[17] = EncodedStrings04.F("", (byte) 39, 70);
                        encryptedStrings[18] = CipherStringsFive.F("", (byte) 39, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.F("", (byte) 39, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageStringsJ.F("", (byte) 39, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable as itself, checked or not, instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so any Throwable is thrown as itself while callers see only
     * RuntimeException; the method never returns, and its return type lets callers write throw
     * rethrow(x) so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Call site in cell 0. The String cast and the (int, long) arguments fix the symbolic type
     * that invokeExact checks, and a mismatch with the target type would throw
     * WrongMethodTypeException.
     */
    private static String stringSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        // An empty cell means first use. Racing threads may both link, but keep lets only the
        // first result stick, so all threads share one call site.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored rather than thrown directly, so this call and every
                // later one rethrow it from get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Exceptions from the target, including the checked crypto exceptions declared by a,
            // pass through unchanged and undeclared.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by every string call site; findStatic resolves a
     * static method of this class with the (Lookup, String, MethodType) -> Object shape.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EncryptedStringBootstrap.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a matching LinkageError, so the cached
                // outcome always has a single error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if resolution failed.
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic matches the full type, so this must equal the bootstrap method's declared
     * signature exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape every string call site must have; Linkage.site rejects a call site whose target type
     * differs.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0 with cell 2. Cells 2 to 19 belong to stringSite1 through
     * stringSite18 in order, so another site would need more than the 20 cells allocated.
     */
    private static String stringSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies slot 0 of the first request body.
     */
    private static String stringSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the path for the second request.
     */
    private static String stringSite10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite13(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite14(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite15(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite16(int p0, long p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite17(int p0, long p1) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19, the last cell the array holds; supplies the final text piece of the second body.
     */
    private static String stringSite18(int p0, long p1) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * One slot per linked item: 0 for stringSite0, 1 for the bootstrap handle, and 2 to 19 for
         * stringSite1 to stringSite18.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        /**
         * get throws error when it is set and otherwise returns value, so a cell carries either a
         * usable result or its failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty cell, so the first stored outcome wins;
         * returning the cell's content rather than the new object makes the losers of a race adopt
         * the winner's result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, invokes the bootstrap, and
         * passes its result through identity for the class in arguments[2]; invoke adapts the
         * result to that class and throws ClassCastException when it does not fit, which is then
         * wrapped.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError. A NoSuchMethodException with no cause, for example,
         * becomes a NoSuchMethodError caused by that exception.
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
            // The cause is the original cause when present and otherwise the exception itself, so
            // the root failure stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer class: throws the argument as itself and never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
