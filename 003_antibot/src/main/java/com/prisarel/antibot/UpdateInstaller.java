/*
 * Verifies and installs a downloaded plugin jar at JVM shutdown, and also runs the background
 * download that produces that jar. deleteOldFile downloads to a fixed file under the data folder
 * on an executor obtained from the context, guarded by the shared running flag. installUpdate
 * returns early if that flag is set; otherwise it checks the download's digest against the
 * expected value from UpdateInfo and registers a shutdown hook that renames the download to a
 * computed jar name and deletes the current jar. Every log text, path part and command word comes
 * from a decodeSiteN method, which links a per-slot call site through bootstrap to the caching
 * decryptor a, whose ciphertext table initStrings fills during class initialisation.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates a constructor that takes only context, because running is already initialised
 * and skipVerify is not final. Every other piece of state besides these instance fields is static
 * and shared by all instances.
 */
@RequiredArgsConstructor
public class UpdateInstaller {
    /**
     * Each numX constant is computed once at class initialisation and used as a string-table
     * index, an array size or index, a timeout, or a flag compared with != 0. Integer.reverse
     * mirrors the bit order, so reverse(Integer.MIN_VALUE) is 1 and reverse(0) is 0. numA is
     * therefore 1, and getAndSet(numA != 0) in deleteOldFile sets the flag to true.
     */
    private static int numA = Integer.reverse(Integer.MIN_VALUE);
    private static int numB2 = Integer.reverse(Integer.MIN_VALUE);
    private static int numC2 = Integer.reverse(Integer.MIN_VALUE);
    private static int numD2 = Integer.reverse(0);
    /**
     * Seed fields are usually paired with a neighbour and XORed at the call site (for example
     * seedE ^ seedF) to form the long passed to a decodeSiteN method. Some, such as seedI, are
     * passed alone. None is reassigned anywhere in this class.
     */
    private static long seedE = Long.reverse(2116743843400853484L);
    private static long seedF = Long.reverse(-6341068275337658368L);
    private static int numG = Integer.reverse(0);
    private static int numH = Integer.reverse(Integer.MIN_VALUE);
    private static long seedI = Long.reverse(-5377245936543651860L);
    /**
     * Java masks int shift distances to their low five bits. So (x >>> n) | (x << -n), and the
     * same form with ~n + 1 (which equals -n), rotates x right by n mod 32, and a trailing & ~0
     * changes nothing. Here 152 mod 32 is 24: 33554432 is 2^25, which shifted right by 24 gives 2,
     * while the left shift by 8 pushes the bit out, so numJ is 2.
     */
    private static int numJ = (33554432 >>> 152) | (33554432 << -152);
    private static long seedK = Long.reverse(2116743843400853484L);
    private static long seedL = Long.reverse(-6341068275337658368L);
    private static int numM = (805306368 >>> 188) | (805306368 << ~188 + 1);
    private static long seedN = Long.reverse(2116743843400853484L);
    private static long seedO = Long.reverse(-6341068275337658368L);
    private static int numP = (0 >>> 199) | (0 << -199);
    private static int numQ = ((1 >>> 94) | (1 << ~94 + 1)) & ~0;
    private static long seedR = Long.reverse(2116743843400853484L);
    private static long seedS = Long.reverse(-6341068275337658368L);
    private static int numT = ((0 >>> 153) | (0 << -153)) & ~0;
    private static int numU = Integer.reverse(-1610612736);
    private static long seedV = Long.reverse(2116743843400853484L);
    private static long seedW = Long.reverse(-6341068275337658368L);
    private static int numX = ((805306368 >>> 155) | (805306368 << ~155 + 1)) & ~0;
    private static long seedY = Long.reverse(2116743843400853484L);
    private static long seedZ = Long.reverse(-6341068275337658368L);
    private static int numAa = ((896 >>> 39) | (896 << ~39 + 1)) & ~0;
    private static long seedAb = Long.reverse(2116743843400853484L);
    private static long seedAc = Long.reverse(-6341068275337658368L);
    private static int numAd2 = ((0 >>> 161) | (0 << ~161 + 1)) & ~0;
    private static int numAe = ((131072 >>> 174) | (131072 << ~174 + 1)) & ~0;
    private static long seedAf = Long.reverse(2116743843400853484L);
    private static long seedAg = Long.reverse(-6341068275337658368L);
    private static int numAh = Integer.reverse(-1879048192);
    private static long seedAi = Long.reverse(2116743843400853484L);
    private static long seedAj = Long.reverse(-6341068275337658368L);
    private static int numAk = ((163840 >>> 46) | (163840 << -46)) & ~0;
    private static long seedAl = Long.reverse(2116743843400853484L);
    private static long seedAm = Long.reverse(-6341068275337658368L);
    private static int numAn = Integer.reverse(-805306368);
    private static long seedAo = Long.reverse(2116743843400853484L);
    private static long seedAp = Long.reverse(-6341068275337658368L);
    private static int numAq = Integer.reverse(805306368);
    private static long seedAr = Long.reverse(-5377245936543651860L);
    private static int numAs = Integer.reverse(-1342177280);
    private static long seedAt = Long.reverse(2116743843400853484L);
    private static long seedAu = Long.reverse(-6341068275337658368L);
    private static int numAv = (28 >>> 129) | (28 << -129);
    private static long seedAw = Long.reverse(2116743843400853484L);
    private static long seedAx = Long.reverse(-6341068275337658368L);
    private static int numAy = ((1006632960 >>> 218) | (1006632960 << ~218 + 1)) & ~0;
    private static int numAz = ((-1 >>> 41) | (-1 << ~41 + 1)) & ~0;
    private static long seedBa = Long.reverse(-5377245936543651860L);
    private static int numBb = Integer.reverse(Integer.MIN_VALUE);
    private static int numBc = (268435456 >>> 120) | (268435456 << -120);
    private static long seedBd = Long.reverse(2116743843400853484L);
    private static long seedBe = Long.reverse(-6341068275337658368L);
    private static int numBf = (1088 >>> 70) | (1088 << -70);
    private static int numBg = (-1 >>> 20) | (-1 << -20);
    private static long seedBh = Long.reverse(-5377245936543651860L);
    private static int numBi = Integer.reverse(1207959552);
    private static long seedBj = Long.reverse(2116743843400853484L);
    private static long seedBk = Long.reverse(-6341068275337658368L);
    private static int numBl = (-1744830464 >>> 91) | (-1744830464 << ~91 + 1);
    private static long seedBm = Long.reverse(2116743843400853484L);
    private static long seedBn = Long.reverse(-6341068275337658368L);
    private static int numBo = Integer.reverse(671088640);
    private static long seedBp = Long.reverse(2116743843400853484L);
    private static long seedBq = Long.reverse(-6341068275337658368L);
    private static int numBr = Integer.reverse(-1476395008);
    private static long seedBs = Long.reverse(2116743843400853484L);
    private static long seedBt = Long.reverse(-6341068275337658368L);
    private static int numBu = Integer.reverse(0);
    private static int numBv = Integer.reverse(Integer.MIN_VALUE);
    private static int numBw = Integer.reverse(1744830464);
    private static long seedBx = Long.reverse(2116743843400853484L);
    private static long seedBy = Long.reverse(-6341068275337658368L);
    private static int numBz = Integer.reverse(-402653184);
    private static long seedCa = Long.reverse(-5377245936543651860L);
    private static int numCb = Integer.reverse(1073741824);
    private static int numCc = (0 >>> 164) | (0 << ~164 + 1);
    private static int numCd = Integer.reverse(402653184);
    private static long seedCe = Long.reverse(2116743843400853484L);
    private static long seedCf = Long.reverse(-6341068275337658368L);
    private static int numCg = ((1024 >>> 138) | (1024 << ~138 + 1)) & ~0;
    private static int numCh = (52428800 >>> 85) | (52428800 << ~85 + 1);
    private static long seedCi = Long.reverse(2116743843400853484L);
    private static long seedCj = Long.reverse(-6341068275337658368L);
    private static int numCk = (524288 >>> 210) | (524288 << -210);
    private static int numCl = Integer.reverse(0);
    private static int numCm = Integer.reverse(1476395008);
    private static long seedCn = Long.reverse(-5377245936543651860L);
    private static int numCo = Integer.reverse(Integer.MIN_VALUE);
    private static int numCp = Integer.reverse(-671088640);
    private static long seedCq = Long.reverse(-5377245936543651860L);
    private static int numCr = (3670016 >>> 17) | (3670016 << -17);
    private static long seedCs = Long.reverse(2116743843400853484L);
    private static long seedCt = Long.reverse(-6341068275337658368L);
    private static int numCu = (-1451229181 >>> 213) | (-1451229181 << -213);
    private static int numCv = (960000 >>> 133) | (960000 << -133);
    private static int numCw = Integer.reverse(-1207959552);
    private static long seedCx = Long.reverse(2116743843400853484L);
    private static long seedCy = Long.reverse(-6341068275337658368L);
    private static int numCz = (125829120 >>> 86) | (125829120 << -86);
    private static int numDa = ((-1 >>> 84) | (-1 << ~84 + 1)) & ~0;
    private static long seedDb = Long.reverse(-5377245936543651860L);
    private static int numDc = Integer.reverse(-134217728);
    private static long seedDd = Long.reverse(2116743843400853484L);
    private static long seedDe = Long.reverse(-6341068275337658368L);
    private static int numDf = (0 >>> 186) | (0 << -186);
    private static int numDg = Integer.reverse(0);
    private static int numDi = ((134217728 >>> 112) | (134217728 << -112)) & ~0;
    private static int numDj = (256 >>> 3) | (256 << -3);
    private static long seedDk = Long.reverse(-5377245936543651860L);
    private static int numDl = Integer.reverse(-2080374784);
    private static int numDm = Integer.reverse(-1);
    private static long seedDn = Long.reverse(-5377245936543651860L);
    private static int numDo = ((1073741828 >>> 29) | (1073741828 << -29)) & ~0;
    private static int numDp = ((-1 >>> 208) | (-1 << ~208 + 1)) & ~0;
    private static long seedDq = Long.reverse(-5377245936543651860L);
    private static int numDr = (0 >>> 86) | (0 << -86);
    private static int numDs = ((0 >>> 46) | (0 << -46)) & ~0;
    private static int numDu = Integer.reverse(-1006632960);
    private static long seedDv = Long.reverse(2116743843400853484L);
    private static long seedDw = Long.reverse(-6341068275337658368L);
    private static int numDx = Integer.reverse(603979776);
    private static long seedDy = Long.reverse(2116743843400853484L);
    private static long seedDz = Long.reverse(-6341068275337658368L);
    private static int numEa = Integer.reverse(-1543503872);
    private static long seedEb = Long.reverse(2116743843400853484L);
    private static long seedEc = Long.reverse(-6341068275337658368L);
    private static int numEd = Integer.reverse(0);
    private static int numEe = (-2147483639 >>> 190) | (-2147483639 << ~190 + 1);
    private static long seedEf = Long.reverse(2116743843400853484L);
    private static long seedEg = Long.reverse(-6341068275337658368L);
    private static int numEh = (327155712 >>> 183) | (327155712 << -183);
    private static long seedEi = Long.reverse(2116743843400853484L);
    private static long seedEj = Long.reverse(-6341068275337658368L);
    private static int numEk = Integer.reverse(0);
    private static int numEl = Integer.reverse(Integer.MIN_VALUE);
    private static int numEm = Integer.reverse(0);
    private static int numEn = (10240 >>> 72) | (10240 << -72);
    private static long seedEo = Long.reverse(2116743843400853484L);
    private static long seedEp = Long.reverse(-6341068275337658368L);
    private static int numEq = Integer.reverse(0);
    private static int numEr = ((20992 >>> 201) | (20992 << -201)) & ~0;
    private static long seedEs = Long.reverse(-5377245936543651860L);
    private static int numEt = (0 >>> 90) | (0 << -90);
    private static int numEu = ((0 >>> 121) | (0 << ~121 + 1)) & ~0;
    /**
     * Shared by both public methods. deleteOldFile sets it for the whole life of a download and
     * clears it in its finally block. installUpdate only reads it, so an install that starts while
     * a download is writing the file backs off.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Supplies the plugin name, data folder, configuration, current jar file, version and the
     * executor used for downloads; it is the only constructor argument.
     */
    private final PluginFacade<?> context;
    /**
     * Initialised from numBv, which is reverse(Integer.MIN_VALUE) = 1, so it starts true. While it
     * stays true, installUpdate skips the UpdateInfo.isEnabled() check; a caller must set it to
     * false to enforce that check.
     */
    @Getter
    @Setter
    private boolean skipVerify = numBv != 0;

    /**
     * Lazily filled cache of decrypted texts, indexed like encryptedStrings; a null entry means
     * that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by initStrings. Method a reads entry stringIndex, so every index
     * that a decodeSite call resolves must be set here before that call.
     */
    private static String[] encryptedStrings;
    /**
     * Integer.reverse(0x54000000) moves bits 30, 28 and 26 to bits 1, 3 and 5, giving 2 + 8 + 32 =
     * 42 cache slots.
     */
    private static int decryptedCount = Integer.reverse(1409286144);
    /**
     * 22020096 has bits 24, 22 and 20 set. Rotating right by 211 mod 32 = 19 lands them on bits 5,
     * 3 and 1, so this is also 42, matching indices 0 to 41 written by initStrings.
     */
    private static int numEy = (22020096 >>> 211) | (22020096 << ~211 + 1);
    /**
     * Assigned at the start of initStrings and XORed there with a fixed constant to derive that
     * method's key material.
     */
    private static long seedC;

    static {
        // Static initialisers run in textual order, so decryptedCount and numEy already hold 42
        // when these arrays are created. Both tables therefore exist before any decodeSite call
        // can run.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[numEy];
        // Runs once during class initialisation. Any failure inside escapes unchecked and makes
        // the class fail to initialise.
        initStrings();
    }

    private static void initStrings() {
        try {
            seedC = 4027597137699407544L;
            // Key material for the cipher set up below. Method a applies the same XOR constant
            // after an extra XOR with 21, so both derive their DES key bytes from a seed in the
            // same way.
            long decryptionSeed = seedC ^ 0x644212b075046111L;
            Cipher sCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Big-endian split of the 64-bit seed into the eight bytes a DES key needs. Byte 0 is
            // the top eight bits; for i ≥ 1, shifting left by 8*i and then unsigned right by 56
            // isolates byte i. A seed of 0x0102030405060708 yields the key bytes 01, 02, …, 08 in
            // that order.
            byte[] sKeyBuffer = new byte[8];
            sKeyBuffer[0] = (byte) (decryptionSeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                sKeyBuffer[i] = (byte) (decryptionSeed << i * 8 >>> 56);
            }
            DESKeySpec sKeySpec = new DESKeySpec(sKeyBuffer);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching the DES
            // block size.
            sCipher.init(2, sSecretKeyFactory.generateSecret(sKeySpec), new IvParameterSpec(new byte[8]));
            // The loop makes a single pass with i2 = 0, so the case 0 branch is what fills entries
            // 0 to 41.
            for (int i2 = 0; i2 < 1; ++i2) {
                switch (i2) {
                    case 0: {
                        // Each entry comes from a static decoder method in another class, called
                        // with an empty first argument, the byte 30 and a small int. The returned
                        // text is stored as it is and decrypted later, on demand, by a.
                        encryptedStrings[0] = StringDecoderA.F("", (byte) 30, 70);
                        encryptedStrings[1] = StringDecoderG.C("", (byte) 30, 67);
                        encryptedStrings[2] = ExceptionMessageDecoder.E("", (byte) 30, 69);
                        encryptedStrings[3] = StringDecoderB.A("", (byte) 30, 65);
                        encryptedStrings[4] = StringDecoderB2.F("", (byte) 30, 70);
                        encryptedStrings[5] = ConfigTextLookup.F("", (byte) 30, 70);
                        encryptedStrings[6] = StringDecoder3.A("", (byte) 30, 65);
                        encryptedStrings[7] = StringDecoderD.A("", (byte) 30, 65);
                        encryptedStrings[8] = CommandStrings.D("", (byte) 30, 68);
                        encryptedStrings[9] = StringDecoderD.D("", (byte) 30, 68);
                        encryptedStrings[10] = StringDecoderB.A("", (byte) 30, 65);
                        encryptedStrings[11] = StringDecoderG.C("", (byte) 30, 67);
                        encryptedStrings[12] = StringDecoderB2.E("", (byte) 30, 69);
                        encryptedStrings[13] = StringDecoderB4.C("", (byte) 30, 67);
                        encryptedStrings[14] = StringDecoder7.B("", (byte) 30, 66);
                        encryptedStrings[15] = StringDecoderK.D("", (byte) 30, 68);
                        encryptedStrings[16] = StringDecoderA.E("", (byte) 30, 69);
                        encryptedStrings[17] = StringDecoderA.C("", (byte) 30, 67);
                        encryptedStrings[18] = StringDecoder22.C("", (byte) 30, 67);
                        encryptedStrings[19] = StringDecoderB.D("", (byte) 30, 68);
                        encryptedStrings[20] = StringDecoder11.B("", (byte) 30, 66);
                        encryptedStrings[21] = StringDecoder6.B("", (byte) 30, 66);
                        encryptedStrings[22] = StringDecoderB6.A("", (byte) 30, 65);
                        encryptedStrings[23] = StringDecoderC3.D("", (byte) 30, 68);
                        encryptedStrings[24] = StringDecoderA.D("", (byte) 30, 68);
                        encryptedStrings[25] = ExceptionMessageDecoder.E("", (byte) 30, 69);
                        encryptedStrings[26] = ExceptionMessageDecoder.F("", (byte) 30, 70);
                        encryptedStrings[27] = StringDecoderK.C("", (byte) 30, 67);
                        encryptedStrings[28] = StringDecoder6.A("", (byte) 30, 65);
                        encryptedStrings[29] = StringDecoderB6.C("", (byte) 30, 67);
                        encryptedStrings[30] = StringDecoderI.C("", (byte) 30, 67);
                        encryptedStrings[31] = StringDecoderB2.F("", (byte) 30, 70);
                        encryptedStrings[32] = StringDecoderG2.A("", (byte) 30, 65);
                        encryptedStrings[33] = ConnectionLimiter.A("", (byte) 30, 65);
                        encryptedStrings[34] = StringDecoderB6.C("", (byte) 30, 67);
                        encryptedStrings[35] = ConnectionLimiter.A("", (byte) 30, 65);
                        encryptedStrings[36] = StringDecoderB.A("", (byte) 30, 65);
                        encryptedStrings[37] = StringDecoderA2.D("", (byte) 30, 68);
                        encryptedStrings[38] = StringDecoderD.C("", (byte) 30, 67);
                        encryptedStrings[39] = StringDecoderA.C("", (byte) 30, 67);
                        encryptedStrings[40] = DescriptorDecoder.B("", (byte) 30, 66);
                        encryptedStrings[41] = ExceptionMessageDecoder.A("", (byte) 30, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderC2.B("", (byte) 30, 66);
                        encryptedStrings[1] = StringDecoderC.D("", (byte) 30, 68);
                        encryptedStrings[2] = StringDecoderC2.A("", (byte) 30, 65);
                        encryptedStrings[3] = StringDecoderC3.B("", (byte) 30, 66);
                        encryptedStrings[4] = StringDecoderA.D("", (byte) 30, 68);
                        encryptedStrings[5] = StringDecoderK.E("", (byte) 30, 69);
                        encryptedStrings[6] = StringDecoderB.D("", (byte) 30, 68);
                        encryptedStrings[7] = ConfigTextLookup.E("", (byte) 30, 69);
                        encryptedStrings[8] = StringDecoderB6.B("", (byte) 30, 66);
                        encryptedStrings[9] = StringDecoderI.B("", (byte) 30, 66);
                        encryptedStrings[10] = StringDecoder22.A("", (byte) 30, 65);
                        encryptedStrings[11] = ExceptionMessageDecoder.C("", (byte) 30, 67);
                        encryptedStrings[12] = StringDecoderI2.E("", (byte) 30, 69);
                        encryptedStrings[13] = StringDecoder1.F("", (byte) 30, 70);
                        encryptedStrings[14] = StringDecoderC2.A("", (byte) 30, 65);
                        encryptedStrings[15] = StringDecoderG2.E("", (byte) 30, 69);
                        encryptedStrings[16] = StringDecoderB5.A("", (byte) 30, 65);
                        encryptedStrings[17] = CommandStrings.A("", (byte) 30, 65);
                        encryptedStrings[18] = StringDecoderB.B("", (byte) 30, 66);
                        encryptedStrings[19] = StringDecoder6.C("", (byte) 30, 67);
                        encryptedStrings[20] = StringDecoder1.C("", (byte) 30, 67);
                        encryptedStrings[21] = StringDecoder7.D("", (byte) 30, 68);
                        encryptedStrings[22] = StringDecoder8.D("", (byte) 30, 68);
                        encryptedStrings[23] = StringDecoderG.B("", (byte) 30, 66);
                        encryptedStrings[24] = StringDecoder3.D("", (byte) 30, 68);
                        encryptedStrings[25] = StringDecoderA.C("", (byte) 30, 67);
                        encryptedStrings[26] = StringDecoder3.B("", (byte) 30, 66);
                        encryptedStrings[27] = StringDecoderG.D("", (byte) 30, 68);
                        encryptedStrings[28] = StringDecoder1.D("", (byte) 30, 68);
                        encryptedStrings[29] = StringDecoderC3.F("", (byte) 30, 70);
                        encryptedStrings[30] = StringDecoderC2.C("", (byte) 30, 67);
                        encryptedStrings[31] = StringDecoderK.D("", (byte) 30, 68);
                        encryptedStrings[32] = StringDecoderC2.B("", (byte) 30, 66);
                        encryptedStrings[33] = StringDecoder6.D("", (byte) 30, 68);
                        encryptedStrings[34] = StringDecoderD.C("", (byte) 30, 67);
                        encryptedStrings[35] = StringDecoderB5.A("", (byte) 30, 65);
                        encryptedStrings[36] = StringDecoder8.F("", (byte) 30, 70);
                        encryptedStrings[37] = StringDecoderB2.D("", (byte) 30, 68);
                        encryptedStrings[38] = StringDecoderB2.E("", (byte) 30, 69);
                        encryptedStrings[39] = StringDecoderA.C("", (byte) 30, 67);
                        encryptedStrings[40] = StringDecoder6.C("", (byte) 30, 67);
                        encryptedStrings[41] = StringDecoder3.C("", (byte) 30, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB4.B("", (byte) 30, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder6.F("", (byte) 30, 70);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrowUnchecked throws the original throwable itself, so a checked exception from
            // the cipher setup leaves unchanged; the throw keyword here only satisfies the
            // compiler.
            throw rethrowUnchecked(throwable);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap method.
    private static String a(int stringIndex, long decryptionSeed2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with 21 and with the initStrings constant before becoming key
        // material, so callers pass a seed, not a key. On a cache hit the seed is ignored
        // entirely: a later call with a different seed for the same index still returns the first
        // decryption.
        decryptionSeed2 = decryptionSeed2 ^ 21L ^ 0x644212b075046111L;
        // Check-then-store without locking. Two threads that miss together both decrypt, and the
        // later write to the slot wins.
        if (decryptedStrings[stringIndex] == null) {
            Cipher sCipher;
            SecretKeyFactory sSecretKeyFactory;
            try {
                sCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception sException) {
                // A failure to create the cipher or key factory is replaced by a RuntimeException
                // with a decoded message, and the original exception is not attached.
                throw new RuntimeException(StringDecoderK.A("", (byte) 36, 65));
            }
            // Same big-endian split as in initStrings: key byte i holds bits 63-8i down to 56-8i
            // of the adjusted seed.
            byte[] sKeyBuffer = new byte[8];
            sKeyBuffer[0] = (byte) (decryptionSeed2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                sKeyBuffer[i] = (byte) (decryptionSeed2 << i * 8 >>> 56);
            }
            DESKeySpec sKeySpec = new DESKeySpec(sKeyBuffer);
            sCipher.init(2, sSecretKeyFactory.generateSecret(sKeySpec), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // A padding or block-size failure in doFinal propagates as one of the declared
            // exceptions and leaves the cache entry null, so the next call tries again.
            decryptedStrings[stringIndex] = new String(sCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    /**
     * T is inferred as RuntimeException at the call site, and the cast is unchecked and erased, so
     * the throwable, checked or not, is thrown without wrapping. The RuntimeException return type
     * lets callers write throw rethrowUnchecked(t), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable sThrowable) throws T {
        throw (T) sThrowable;
    }

    /**
     * Runs its checks in a fixed order and returns at the first that fails: no download in
     * progress, downloaded file present, expected digest known, update enabled unless skipVerify
     * is set, digest computable and equal. Only then does it pick the old and new jar files, clean
     * stale files and register the shutdown hook. The jar swap itself waits for JVM shutdown; only
     * deleteStaleFiles acts immediately.
     */
    public void installUpdate() {
        // Only read, never set here. A download started after this check is not blocked by it.
        if (running.get()) {
            // numG is reverse(0) = 0, so the argument array is empty. Every Logger2 call in this
            // class passes such a zero-length array and builds its text by concatenation.
            Logger2.info(decodeSite0(numD2, seedE ^ seedF), new Object[numG]);
            return;
        }

        // The plugin name is the common prefix of the downloaded file's name and of the new jar
        // name built below.
        String sPluginName = context.getName2();
        // Built from the data folder, a decoded path part and the plugin name plus a decoded
        // suffix. This is the same shape deleteOldFile uses for its download target, so the two
        // match only while their decoded parts agree.
        File sDownloadedFile = new File(context.getDataFolder() + File.separator + decodeSite1(numH, seedI), sPluginName + decodeSite2(numJ, seedK ^ seedL));
        // No downloaded file means there is nothing to install, and the method returns without
        // logging.
        if (!sDownloadedFile.exists()) {
            return;
        }

        // The loader's watcher() supplies the update metadata used below: expected digest, enabled
        // flag, target name and message.
        BotCheckLoader sBotCheckLoader = context.getConfig3();
        UpdateInfo sUpdateInfo = sBotCheckLoader.watcher();
        String sExpectedSha256 = sUpdateInfo.getOptionalString();
        // Without an expected digest no comparison is possible, so the method returns silently.
        if (sExpectedSha256 == null) {
            return;
        }

        // With skipVerify at its initial true, this check is bypassed, and a disabled update still
        // goes on to the digest comparison.
        if (!skipVerify && !sUpdateInfo.isEnabled()) {
            Logger2.info(decodeSite3(numM, seedN ^ seedO), new Object[numP]);
            return;
        }

        String sCurrentSha256;
        try {
            // Hashing reads the whole downloaded file. An I/O or digest error is logged together
            // with the exception and ends the install attempt.
            sCurrentSha256 = DigestHasher.DEFAULT.hash(sDownloadedFile);
        } catch (Exception e) {
            Logger2.error(decodeSite4(numQ, seedR ^ seedS), e, new Object[numT]);
            return;
        }
        // String equality is exact, so a digest that differs only in letter case counts as a
        // mismatch. Both values are logged, and the downloaded file is left where it is.
        if (!sCurrentSha256.equals(sExpectedSha256)) {
            Logger2.info(decodeSite5(numU, seedV ^ seedW) + sCurrentSha256 + decodeSite6(numX, seedY ^ seedZ) + sExpectedSha256 + decodeSite7(numAa, seedAb ^ seedAc), new Object[numAd2]);
            return;
        }

        File sOldJar;
        // The parent of the plugin's data file is the folder the new jar is written into and the
        // folder that stale-file cleanup scans.
        File sAntibotJar = context.getDataFile().getParentFile();
        // The jar the plugin was loaded from is the file the shutdown hook deletes once the new
        // jar is in place.
        sOldJar = context.getListeners2().getFile();
        // When the current jar sits in a folder with one particular decoded name, and a file of
        // the same name exists in the target folder, that copy is treated as the old jar instead.
        if (decodeSite8(numAe, seedAf ^ seedAg).equals(sOldJar.getParentFile().getName())) {
            File newAntibotInFolder = new File(sAntibotJar, sOldJar.getName());
            if (newAntibotInFolder.exists()) {
                sOldJar = newAntibotInFolder;
            }
        }

        // delete old files that we not need
        ResourceCleaner.deleteStaleFiles(context, sAntibotJar);

        File sNewJar;
        // The target name from UpdateInfo becomes part of the new file name and is repeated in the
        // final log line.
        String sTargetName = sUpdateInfo.getCachedString();
        // The new name is the plugin name, a decoded separator, the target name and a decoded
        // ending.
        String sNewJarName = sPluginName + decodeSite9(numAh, seedAi ^ seedAj) + sTargetName + decodeSite10(numAk, seedAl ^ seedAm);
        // If the computed name equals the running jar's name, the hook would rename the download
        // onto the old jar and then delete it. An alternative separator and ending avoid that
        // clash.
        if (sOldJar.getName().equals(sNewJarName)) {
            sNewJarName = sPluginName + decodeSite11(numAn, seedAo ^ seedAp) + sTargetName + decodeSite12(numAq, seedAr);
        }
        sNewJar = new File(sAntibotJar, sNewJarName);

        // sOldJar is reassigned above, so the lambda cannot capture it. This effectively final
        // copy is what the hook deletes and passes to the external commands.
        File sAutoDeleteFile = sOldJar;
        // The system property is read now, not inside the hook. It is lowercased with
        // Locale.ENGLISH so that the contains test does not depend on the default locale's case
        // rules.
        boolean sPropertyMatches = System.getProperty(decodeSite14(numAs, seedAt ^ seedAu)).toLowerCase(Locale.ENGLISH).contains(decodeSite13(numAv, seedAw ^ seedAx));

        // Body of the shutdown hook. It runs once, while the JVM shuts down, and works only on the
        // files and flag captured at registration.
        Thread sAutoDeleteThread = new Thread(() -> {
            // The download may have been removed between registration and shutdown. Without it
            // there is nothing to move, and the old jar is kept.
            if (!sDownloadedFile.exists()) {
                return;
            }

            // File.renameTo can fail when the destination exists on some platforms, so any file at
            // the target name is removed first; the result of that delete is not checked.
            if (sNewJar.exists()) {
                // prevent duplicate files
                //noinspection ResultOfMethodCallIgnored
                sNewJar.delete();
            }

            // rename our downloaded file
            if (!sDownloadedFile.renameTo(sNewJar)) {
                // A failed rename ends the hook with an exception naming both paths before the old
                // jar is touched, so the running version stays in place.
                throw new RuntimeException(decodeSite15(numBw, seedBx ^ seedBy) + sDownloadedFile + decodeSite16(numBz, seedCa) + sNewJar);
            }

            // delete old jar file
            sAutoDeleteFile.delete();

            // Only when the property matched are two external commands also aimed at the old jar's
            // absolute path, after the in-process delete above has already been attempted.
            if (sPropertyMatches) {
                String sJarAbsolutePath = sAutoDeleteFile.getAbsolutePath();
                try {
                    // numCb is reverse(2^30) = 2 and numCc is 0, while numCg rotates 1024 right by
                    // 138 mod 32 = 10 to give 1. This is therefore a two-element argument array: a
                    // decoded program word, then a decoded prefix joined to the path.
                    String[] sFirstCommand = new String[numCb];
                    sFirstCommand[numCc] = decodeSite17(numCd, seedCe ^ seedCf);
                    sFirstCommand[numCg] = decodeSite18(numCh, seedCi ^ seedCj) + sJarAbsolutePath;
                    // Runtime.exec starts the process and returns without waiting for it, so the
                    // second command may start before the first finishes.
                    Runtime.getRuntime().exec(sFirstCommand);

                    // numCk rotates 2^19 right by 210 mod 32 = 18 to give 2, with indices numCl =
                    // 0 and numCo = 1. This is the same two-element layout as the first command.
                    String[] sSecondCommand = new String[numCk];
                    sSecondCommand[numCl] = decodeSite19(numCm, seedCn);
                    sSecondCommand[numCo] = decodeSite20(numCp, seedCq) + sJarAbsolutePath;
                    Runtime.getRuntime().exec(sSecondCommand);
                } catch (IOException ex) {
                    // An I/O error starting either process becomes a RuntimeException carrying the
                    // old jar's path. If the first command fails, the second is never started.
                    throw new RuntimeException(decodeSite21(numCr, seedCs ^ seedCt) + sJarAbsolutePath, ex);
                }
            }
        }, sPluginName + decodeSite22(numAy & numAz, seedBa));

        // numBb is 1, so the hook thread is marked as a daemon before it is registered.
        sAutoDeleteThread.setDaemon(numBb != 0);
        try {
            // Registration is what delays the swap until shutdown. The JVM rejects new hooks with
            // IllegalStateException once shutdown has begun.
            Runtime.getRuntime().addShutdownHook(sAutoDeleteThread);
        } catch (IllegalStateException e) {
            // Only an IllegalStateException whose message equals one decoded text is treated as
            // expected; the method then returns without the final log line. Any other
            // IllegalStateException is rethrown to the caller.
            if (decodeSite23(numBc, seedBd ^ seedBe).equals(e.getMessage())) {
                return;
            }
            throw e;
        }

        // Reaching this point means the hook is registered. The current version, descriptor,
        // target name and update message are logged together to announce the pending install.
        String sDescriptor = sBotCheckLoader.getDescriptor();
        Logger2.info(decodeSite24(numBf & numBg, seedBh) + context.getVersion() + decodeSite25(numBi, seedBj ^ seedBk) + sDescriptor + decodeSite26(numBl, seedBm ^ seedBn) + sTargetName + decodeSite27(numBo, seedBp ^ seedBq) + sUpdateInfo.getMessage() + decodeSite28(numBr, seedBs ^ seedBt), new Object[numBu]);
    }

    /**
     * Returns at once; the work runs on the executor returned by context.setEnabled(true). The
     * callback receives true when a download finished or one was already running. It receives
     * false when the previous file could not be deleted, the download reported inactive, or an
     * exception occurred.
     */
    public void deleteOldFile(@Nullable Consumer<Boolean> done) {
        // getAndSet makes the test and the claim one atomic step, so two concurrent callers cannot
        // both start a download. The caller that loses is told true at once, without waiting for
        // the running download.
        if (running.getAndSet(numA != 0)) {
            if (done != null) {
                done.accept(numB2 != 0);
            }
            return;
        }

        // numC2 is 1, so setEnabled(true) is called and the returned object's execute runs the
        // task. The finally block below clears the flag on every path out of the task, early
        // returns included.
        context.setEnabled(numC2 != 0).execute(() -> {
            try {
                // Started before the downloader is built and the old file is deleted, so the
                // logged time covers that setup as well as the transfer.
                StopWatch sStopWatch = new StopWatch();

                Downloader sDownloader = Downloader.create();
                // numCv rotates 960000 right by 133 mod 32 = 5 bits. Since 960000 is 30000 × 32,
                // no bits wrap around, and the read timeout is 30000.
                sDownloader.setConnectTimeout(numCu);
                sDownloader.setReadTimeout(numCv);

                // Same shape as the downloaded-file path in installUpdate: the data folder, a
                // decoded path part, then the plugin name with a decoded suffix.
                File parentFolder = new File(context.getDataFolder() + File.separator + decodeSite29(numCw, seedCx ^ seedCy));
                File file = new File(parentFolder, context.getName2() + decodeSite30(numCz & numDa, seedDb));
                // A leftover file is removed first so that the download starts from nothing. If
                // removal fails, the task gives up rather than writing over the old file.
                if (file.exists() && !file.delete()) {
                    Logger2.error(decodeSite31(numDc, seedDd ^ seedDe), new Object[numDf]);
                    if (done != null) {
                        done.accept(numDg != 0);
                    }
                    return;
                }

                // The source handed to the downloader is watcher().getLabel() from the current
                // config. numDi rotates 2^27 right by 112 mod 32 = 16, giving 2048.
                EncodedStringHolder sResultStatus = sDownloader.download(context.getConfig3().watcher().getLabel(), file, numDi);
                // An inactive result is logged with its level and timestamp, and the callback gets
                // false. The target file is not removed here; the next call deletes it first.
                if (!sResultStatus.isActive()) {
                    Logger2.warn(decodeSite32(numDj, seedDk) + sResultStatus.getLevel() + decodeSite33(numDl & numDm, seedDn) + sResultStatus.getTimestamp() + decodeSite34(numDo & numDp, seedDq), new Object[numDr]);
                    if (done != null) {
                        done.accept(numDs != 0);
                    }
                    return;
                }

                // Read once, so both log variants below report the same elapsed value.
                long elapsedMillis = sStopWatch.elapsedMillis();
                try {
                    // The fresh file's digest is logged for comparison with the expected value. If
                    // hashing throws, the fallback line logs only the time, and the download still
                    // counts as a success.
                    Logger2.info(decodeSite35(numDu, seedDv ^ seedDw) + elapsedMillis + decodeSite36(numDx, seedDy ^ seedDz) + DigestHasher.DEFAULT.hash(file) + decodeSite37(numEa, seedEb ^ seedEc), new Object[numEd]);
                } catch (Exception e) {
                    Logger2.info(decodeSite38(numEe, seedEf ^ seedEg) + elapsedMillis + decodeSite39(numEh, seedEi ^ seedEj), new Object[numEk]);
                }
                // The callback runs while running is still true, because the finally block comes
                // after it. A call to deleteOldFile from inside the callback is answered true at
                // once, without a new download.
                if (done != null) {
                    done.accept(numEl != 0);
                }
            } catch (Exception e) {
                // Any exception from setup, download or logging ends up here. Two warnings are
                // logged, the second naming the plugin, and the callback gets false.
                Logger2.warn(decodeSite40(numEn, seedEo ^ seedEp), new Object[numEq]);
                Logger2.warn(decodeSite41(numEr, seedEs) + context.getName2(), new Object[numEt]);
                if (done != null) {
                    done.accept(numEu != 0);
                }
            } finally {
                // numEm is 0, so the flag goes back to false on success, early return and failure
                // alike. This lets the next deleteOldFile or installUpdate proceed.
                running.set(numEm != 0);
            }
        });
    }

    /**
     * Starts a download with no callback, so its outcome is visible only in the log.
     */
    public void start() {
        deleteOldFile(null);
    }

    /**
     * Builds the call site for each decodeSite slot. It finds this class's static decryptor,
     * adapts the handle with asType to the requested type, (int, long) to String, and wraps it in
     * a MutableCallSite. The name bytes and descriptor text used in the lookup must stay in step
     * with a's name and signature.
     */
    private static Object bootstrap(MethodHandles.Lookup sLookup, String sMethodName, MethodType sMethodType) {
        try {
            Class<?> sClass = UpdateInstaller.class;
            MethodHandle sHandle = sLookup.findStatic(sClass, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigTextLookup.F("", (byte) 109, 70), sClass.getClassLoader()));
            // asType throws WrongMethodTypeException if the found method cannot be adapted, and
            // the catch below handles it like any other failure.
            return new MutableCallSite(sHandle.asType(sMethodType));
        } catch (Exception sException) {
            // The failure message joins decoded texts with the requested name and method type, and
            // the original exception is kept as the cause.
            throw new RuntimeException(StringDecoderB5.C("", (byte) 109, 67) + sMethodName + StringDecoder6.C("", (byte) 109, 67) + sMethodType.toString(), sException);
        }
    }

    /**
     * Slot 0, used when installUpdate finds a download in progress. Each decodeSite method links
     * its own call site on first use and caches it, or the LinkageError it raised, in
     * CallSiteLinker.cells. Later calls skip linking, and a link failure is rethrown each time
     * instead of being retried.
     */
    private static String decodeSite0(int i, long l) {
        Object sCallSite = null;
        // Unsynchronised read. If two threads both see null, both link, but keep stores only the
        // first cell, and both threads return that cell.
        CallSiteLinker sLinker = CallSiteLinker.cells.get(0);
        if (sLinker == null) {
            try {
                // bootstrapHandle resolves the bootstrap method through slot 1. site then calls it
                // with this class's lookup, an empty name and the (int, long) to String type, and
                // checks the result.
                sCallSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType());
                sLinker = CallSiteLinker.keep(0, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                // Only LinkageError is caught here. site turns other Throwables into
                // BootstrapMethodError, which is a LinkageError, so those are cached too. Other
                // Errors pass through without being cached.
                sLinker = CallSiteLinker.keep(0, null, sLinkageError);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly. The (String)
            // cast and the int and long arguments provide that, and site has already checked that
            // the target's type equals decodeSiteType.
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable sThrowable) {
            // pass rethrows unchanged, so the checked exceptions a declares, such as
            // BadPaddingException, leave this method without wrapping.
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all 42 decode sites. Once a result is stored,
     * the reflective lookup is not repeated.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker sLinker = CallSiteLinker.cells.get(1);
        if (sLinker == null) {
            try {
                Class<?> sCallerClass = UpdateInstaller.class;
                // Looks up a static method of this class whose signature is the bootstrap shape
                // from bootstrapType.
                MethodHandle sHandle = MethodHandles.lookup().findStatic(sCallerClass, "", UpdateInstaller.bootstrapType());
                sLinker = CallSiteLinker.keep(1, sHandle, null);
            } catch (ReflectiveOperationException sReflectiveException) {
                // failure converts the reflective exception into a matching LinkageError, so it
                // can be cached and replayed like the LinkageError case below.
                sLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(sReflectiveException));
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(1, null, sLinkageError);
            }
        }
        // Throws the cached error if the lookup failed; otherwise returns the handle.
        return (MethodHandle)sLinker.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object: the shape bootstrap declares and that site
     * invokes with three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] sParams = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, sParams);
    }

    /**
     * The type every decode call site must have; site compares the bootstrap result's target type
     * against it.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] sParameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, sParameterTypes);
    }

    /**
     * Slot 2: the path part after the data folder for the downloaded file in installUpdate.
     * Linking and invocation work exactly as in decodeSite0.
     */
    private static String decodeSite1(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(2);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(2, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(2, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 3: the suffix appended to the plugin name to name the downloaded file in installUpdate.
     */
    private static String decodeSite2(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(3);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(3, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(3, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 4: the log text used when the update is disabled and skipVerify is false.
     */
    private static String decodeSite3(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(4);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(4, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(4, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 5: the error text logged when the downloaded file cannot be hashed.
     */
    private static String decodeSite4(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(5);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(5, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(5, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 6: the start of the digest-mismatch line, placed before the computed digest.
     */
    private static String decodeSite5(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(6);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(6, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(6, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 7: the separator between the computed and expected digests in the mismatch line.
     */
    private static String decodeSite6(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(7);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(7, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(7, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 8: the ending of the mismatch line.
     */
    private static String decodeSite7(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(8);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(8, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(8, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 9: the folder name that makes installUpdate look for a same-named jar in the target
     * folder.
     */
    private static String decodeSite8(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(9);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(9, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(9, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 10: the separator between the plugin name and the target name in the new jar name.
     */
    private static String decodeSite9(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(10);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(10, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(10, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 11: the ending of the new jar name.
     */
    private static String decodeSite10(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(11);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(11, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(11, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 12: the alternative separator used when the first name equals the running jar's name.
     */
    private static String decodeSite11(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(12);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(12, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(12, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 13: the alternative ending for that case. Unlike most sites, it receives a single seed,
     * seedAr, without an XOR partner.
     */
    private static String decodeSite12(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(13);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(13, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(13, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 14: the token searched for in the lowercased system property value.
     */
    private static String decodeSite13(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(14);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(14, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(14, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 15: the key of the system property read in installUpdate.
     */
    private static String decodeSite14(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(15);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(15, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(15, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 16: the text before the source path in the rename-failure message.
     */
    private static String decodeSite15(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(16);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(16, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(16, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 17: the text between the source and destination paths in that message.
     */
    private static String decodeSite16(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(17);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(17, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(17, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 18: the first element of the first external command.
     */
    private static String decodeSite17(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(18);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(18, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(18, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 19: the prefix joined to the old jar's path as the second element of the first command.
     */
    private static String decodeSite18(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(19);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(19, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(19, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 20: the first element of the second external command.
     */
    private static String decodeSite19(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(20);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(20, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(20, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 21: the prefix joined to the path in the second command.
     */
    private static String decodeSite20(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(21);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(21, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(21, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 22: the message prefix used when starting either command throws IOException.
     */
    private static String decodeSite21(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(22);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(22, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(22, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 23: the suffix of the shutdown hook thread's name, appended to the plugin name.
     */
    private static String decodeSite22(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(23);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(23, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(23, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 24: the IllegalStateException message that installUpdate treats as expected.
     */
    private static String decodeSite23(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(24);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(24, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(24, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 25: the opening of the final install log line, before the version.
     */
    private static String decodeSite24(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(25);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(25, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(25, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 26: the text between the version and the descriptor in that line.
     */
    private static String decodeSite25(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(26);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(26, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(26, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 27: the text between the descriptor and the target name.
     */
    private static String decodeSite26(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(27);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(27, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(27, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 28: the text between the target name and the update message.
     */
    private static String decodeSite27(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(28);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(28, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(28, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 29: the ending after the update message.
     */
    private static String decodeSite28(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(29);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(29, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(29, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 30: the path part after the data folder where deleteOldFile writes its download.
     */
    private static String decodeSite29(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(30);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(30, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(30, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 31: the suffix appended to the plugin name for that download file.
     */
    private static String decodeSite30(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(31);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(31, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(31, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 32: the error text logged when the previous download cannot be deleted.
     */
    private static String decodeSite31(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(32);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(32, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(32, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 33: the opening of the inactive-download warning, before the result's level.
     */
    private static String decodeSite32(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(33);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(33, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(33, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 34: the text between the level and the timestamp in that warning.
     */
    private static String decodeSite33(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(34);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(34, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(34, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 35: the ending of that warning.
     */
    private static String decodeSite34(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(35);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(35, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(35, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 36: the opening of the success line, before the elapsed time.
     */
    private static String decodeSite35(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(36);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(36, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(36, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 37: the text between the elapsed time and the digest.
     */
    private static String decodeSite36(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(37);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(37, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(37, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 38: the ending of the success line.
     */
    private static String decodeSite37(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(38);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(38, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(38, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 39: the opening of the fallback success line used when hashing fails.
     */
    private static String decodeSite38(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(39);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(39, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(39, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 40: the ending of that fallback line.
     */
    private static String decodeSite39(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(40);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(40, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(40, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 41: the first warning logged after an exception in the download task.
     */
    private static String decodeSite40(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(41);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(41, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(41, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * Slot 42, the last of the 43 cells: the prefix of the second warning, which is followed by
     * the plugin name.
     */
    private static String decodeSite41(int index, long seed) {
        Object sCallSite = null;
        CallSiteLinker sLinker = CallSiteLinker.cells.get(42);
        if (sLinker == null) {
            try {
                sCallSite = CallSiteLinker.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.decodeSiteType());
                sLinker = CallSiteLinker.keep(42, sCallSite, null);
            } catch (LinkageError sLinkageError) {
                sLinker = CallSiteLinker.keep(42, null, sLinkageError);
            }
        }
        try {
            return (String)((CallSite)sLinker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable sThrowable) {
            throw CallSiteLinker.pass(sThrowable);
        }
    }

    /**
     * One immutable cell per linking slot, holding either the linked value or the LinkageError
     * raised while linking it; get replays that error on every use.
     */
    private static final class CallSiteLinker {
        /**
         * 43 slots: 0 and 2 to 42 for decodeSite0 to decodeSite41, and 1 for the bootstrap handle.
         * Entries are written once and never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(43);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so among racing threads the first cell
         * wins. Returning cells.get(slot) rather than the new cell makes every thread use that
         * winner, even a thread whose own attempt succeeded where the winner recorded an error.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * The error takes precedence. Every keep call in this class passes exactly one of value
         * and error as non-null, so a null value appears only together with an error.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the given arguments and checks that the result is a
         * CallSite whose target type equals args[2], the requested type. A failed check throws
         * ClassCastException or WrongMethodTypeException, which the catch below wraps.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Variant for constant values. It requires a handle with at least two parameters whose
         * first is a Lookup, invokes it with args, and passes the result through an identity
         * handle of the class in args[2]. invoke's asType rules then cast or unbox the result to
         * that type.
         */
        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError subtype. Access, method and field failures
         * each get their own Error type, anything else becomes IncompatibleClassChangeError, and
         * an existing LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked: T is inferred as RuntimeException, the
         * throwable leaves unchanged, and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
