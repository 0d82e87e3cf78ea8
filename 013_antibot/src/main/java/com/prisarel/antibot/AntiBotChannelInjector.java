/*
 * Replaces the proxy's network channel initializer with a ChannelInitializerWrapper and adds a
 * TrafficCountHandler to each channel handed to onChannel. install() walks from the ProxyServer
 * through a reflectively found class, field and methods to the current ChannelInitializer, then
 * passes a wrapper around it back through a setter found by reflection. Every name and message
 * these steps use comes from a 19-entry table of Base64 DES ciphertext. The static initializer
 * fills that table, and a() decrypts and caches one entry on demand. The decodeSite methods reach
 * a() through MutableCallSites that they link once and keep in CallSiteLinkage.cells, so the
 * static initializer must finish before any of them runs.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * Both ChannelInjector hooks that do work are here: install() swaps the initializer and
 * onChannel() edits the pipeline of one channel, while start() has an empty body.
 */
public class AntiBotChannelInjector implements ChannelInjector {
    /**
     * The int statics in this block end up as small table indices (0 to 18) or array sizes once
     * the static initializer runs. The long statics are usually XORed in pairs to form the key
     * selector that a decodeSite method forwards to a().
     */
    private static long longKeyAr;
    private static int lookupIdBj;
    private static int cacheSizeAu;
    /**
     * Holds Base64 ciphertext, one entry per table index. It is sized by stringCount (19) and
     * filled by initStringTable() before any decodeSite call can read it.
     */
    private static String[] encryptedStrings;
    private static int zeroMask = Integer.reverse(0);
    private static long longKeyAz;
    private static int allBitsMaskAk;
    private static int stringCount;
    private static int sizeBe;
    private static int shiftMaskBb;
    private static int zeroIndexAi;
    private static long longKeyP;
    private static int minusOneAq;
    private static int maskAw;
    private static long longKeyBg;
    /**
     * The plugin object that install() reads its configuration, command manager, settings and
     * captcha from when it builds the wrapper.
     */
    private final AntiBotPlugin settings;
    private static int minusOneAn;
    private static long longKeyAc;
    private static long encryptKeyC;
    private static int lengthI;
    private static long longKeyD;
    /**
     * Plaintext cache that runs parallel to encryptedStrings. It is sized by negativeBh, and
     * Integer.reverse(0xC8000000) gives 0x13, which is 19. A null slot means the entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long longKeyZ;
    private static int minIntAs;
    private static long longKeyBo;
    private static long longKeyAo;
    private static int highBitsV;
    private static long longKeyBa;
    private static int bitMaskS;
    private static int allOnesW;
    private static int zeroAa;
    private static long longKeyX;
    private static int bitMaskQ;
    private static int minIntF;
    private static int zeroAv;
    private static int negativeBh;
    /**
     * The proxy whose instance field install() reads reflectively to reach the channel initializer
     * holder.
     */
    private final ProxyServer proxy;
    private static int shiftN;
    private static int bitMaskAb;
    private static int bitMaskK;
    private static long longKeyBf;
    private static long longKeyBc;
    private static long longKeyH;
    private static long longKeyAd;
    private static long longKeyM;
    private static int maskAj;
    private static int shiftAe;
    private static long longKeyR;
    private static long longKeyAf;
    private static long longKeyBl;
    private static int zeroJ;
    private static final String ownerLabel;
    private static int maskAp;
    private static int zeroAh;
    private static int zeroU;
    private static long longKeyAg;
    private static long longKeyO;
    private static int zeroAt;
    private static long longKeyG;
    private static long longKeyB2 = Long.reverse(-6093558312016263786L);
    private static long longKeyT;
    private static long longKeyBd;
    private static final String lookupLabel;
    private static int zeroE;
    private static long longKeyBn;
    private static int shiftAy;
    private static int shiftY;
    private static long longKeyL;
    private static long maskAx;
    private static long longKeyBk;
    private static int maskBm;
    private static long longKeyAl;
    private static int maskAm;

    static {
        // Each int here is either an Integer.reverse or a rotate right written as (x >>> k | x <<
        // -k), where Java uses only k mod 32. For example, shiftN rotates 96 right by 101 mod 32 =
        // 5, which gives 3. Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, which gives
        // 1. The site indices that result run from 0 to 18.
        longKeyD = Long.reverse(-5188146770730811392L);
        zeroE = Integer.reverse(0);
        minIntF = Integer.reverse(Integer.MIN_VALUE);
        longKeyG = Long.reverse(-6093558312016263786L);
        longKeyH = Long.reverse(-5188146770730811392L);
        // Worked example: 193 mod 32 = 1, so 2 rotated right by one bit gives lengthI = 1. The &
        // ~0 has no effect on the value.
        lengthI = (2 >>> 193 | 2 << -193) & ~0;
        zeroJ = (0 >>> 40 | 0 << -40) & ~0;
        bitMaskK = Integer.reverse(1073741824);
        longKeyL = Long.reverse(-6093558312016263786L);
        longKeyM = Long.reverse(-5188146770730811392L);
        shiftN = (96 >>> 101 | 96 << -101) & ~0;
        longKeyO = Long.reverse(-6093558312016263786L);
        longKeyP = Long.reverse(-5188146770730811392L);
        bitMaskQ = Integer.reverse(536870912);
        longKeyR = Long.reverse(1400431467928241558L);
        bitMaskS = 1342177280 >>> 124 | 1342177280 << -124;
        longKeyT = Long.reverse(1400431467928241558L);
        zeroU = 0 >>> 232 | 0 << ~232 + 1;
        highBitsV = Integer.reverse(1610612736);
        allOnesW = Integer.reverse(-1);
        longKeyX = Long.reverse(1400431467928241558L);
        shiftY = 448 >>> 38 | 448 << ~38 + 1;
        longKeyZ = Long.reverse(1400431467928241558L);
        zeroAa = Integer.reverse(0);
        bitMaskAb = (32768 >>> 12 | 32768 << -12) & ~0;
        longKeyAc = Long.reverse(-6093558312016263786L);
        longKeyAd = Long.reverse(-5188146770730811392L);
        shiftAe = 576 >>> 198 | 576 << -198;
        longKeyAf = Long.reverse(-6093558312016263786L);
        longKeyAg = Long.reverse(-5188146770730811392L);
        zeroAh = Integer.reverse(0);
        zeroIndexAi = Integer.reverse(0);
        maskAj = (5120 >>> 169 | 5120 << ~169 + 1) & ~0;
        allBitsMaskAk = -1 >>> 177 | -1 << ~177 + 1;
        longKeyAl = Long.reverse(1400431467928241558L);
        maskAm = (1441792 >>> 49 | 1441792 << ~49 + 1) & ~0;
        minusOneAn = Integer.reverse(-1);
        longKeyAo = Long.reverse(1400431467928241558L);
        maskAp = Integer.reverse(805306368);
        minusOneAq = Integer.reverse(-1);
        longKeyAr = Long.reverse(1400431467928241558L);
        minIntAs = Integer.reverse(Integer.MIN_VALUE);
        zeroAt = (0 >>> 169 | 0 << ~169 + 1) & ~0;
        cacheSizeAu = Integer.reverse(Integer.MIN_VALUE);
        zeroAv = (0 >>> 213 | 0 << ~213 + 1) & ~0;
        maskAw = (26624 >>> 139 | 26624 << -139) & ~0;
        maskAx = Long.reverse(1400431467928241558L);
        shiftAy = 1835008 >>> 113 | 1835008 << ~113 + 1;
        longKeyAz = Long.reverse(-6093558312016263786L);
        longKeyBa = Long.reverse(-5188146770730811392L);
        shiftMaskBb = 3840 >>> 8 | 3840 << -8;
        longKeyBc = Long.reverse(-6093558312016263786L);
        longKeyBd = Long.reverse(-5188146770730811392L);
        sizeBe = 134217728 >>> 23 | 134217728 << -23;
        longKeyBf = Long.reverse(-6093558312016263786L);
        longKeyBg = Long.reverse(-5188146770730811392L);
        // Integer.reverse of 0xC8000000 gives 19, so this value matches stringCount for the size
        // of the cache array.
        negativeBh = Integer.reverse(-939524096);
        stringCount = 19 >>> 0 | 19 << -0;
        lookupIdBj = (4352 >>> 40 | 4352 << ~40 + 1) & ~0;
        longKeyBk = Long.reverse(-6093558312016263786L);
        longKeyBl = Long.reverse(-5188146770730811392L);
        maskBm = (18 >>> 0 | 18 << -0) & ~0;
        longKeyBn = Long.reverse(-6093558312016263786L);
        longKeyBo = Long.reverse(-5188146770730811392L);
        // Both arrays must exist before initStringTable() writes into encryptedStrings and before
        // a() checks decryptedStrings. Moving these lines after the call would throw a
        // NullPointerException during class initialization.
        decryptedStrings = new String[negativeBh];
        encryptedStrings = new String[stringCount];
        // Must run before the two label fields below, because they decrypt entries 17 and 18 of
        // the table through a().
        initStringTable();
        // lookupIdBj is 4352 rotated right by 8 (40 mod 32), which is 17. The key selector is the
        // XOR of longKeyBk and longKeyBl.
        lookupLabel = decodeSite0(lookupIdBj, longKeyBk ^ longKeyBl);
        ownerLabel = decodeSite1(maskBm, longKeyBn ^ longKeyBo);
    }

    /**
     * Only stores the plugin and the proxy. All reflective work waits until install() is called.
     */
    public AntiBotChannelInjector(AntiBotPlugin antibot, ProxyServer proxyServer) {
        this.settings = antibot;
        this.proxy = proxyServer;
    }

    // Resolved by name ("a") from bootstrapCallSite; decrypts and caches one table entry.
    private static String a(int index, long keySelector) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The selector is whitened with two constants, and the 64 bits of n are then split into
        // the eight DES key bytes below. Different selectors therefore give different keys for
        // different table entries.
        long n = keySelector ^ 0x1DL ^ 0xD60D586DB1A0F0A9L;
        // Decrypts only on the first request for an index and returns the cached plaintext
        // afterwards. The check-then-write is not synchronized, so two threads may both decrypt
        // the same entry, and the later write replaces the earlier one.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory is rethrown unchecked, so callers
                // of a() see a RuntimeException rather than a NoSuchAlgorithmException.
                throw new RuntimeException(StringDecoderD.decodeF("", (byte) 45, 70));
            }
            // Builds the key big-endian: mask[0] is the top byte of n and mask[i] is byte i
            // counted from the top. For n = 0x0102030405060708 the bytes would be 1, 2, …, 8.
            byte[] mask = new byte[8];
            mask[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                mask[i] = (byte)(n << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight bytes long, one DES block.
            cipher.init(2, factory.generateSecret(new DESKeySpec(mask)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded and then decrypted, and the result is read as
            // UTF-8. Corrupt text surfaces as IllegalArgumentException from Base64, or as
            // BadPaddingException or IllegalBlockSizeException from doFinal.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void install() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Step 1 of the walk: look up the class named by table entry 0, passing an empty candidate
        // array (zeroE is 0). A null result aborts with an IllegalArgumentException whose text is
        // entry 1.
        Class<?> channelInitializerClass = ReflectionProbe.findFirstClass(decodeSite2(zeroMask, longKeyB2 ^ longKeyD), new String[zeroE]);
        if (channelInitializerClass == null) {
            throw new IllegalArgumentException(decodeSite3(minIntF, longKeyG ^ longKeyH));
        }
        // lengthI is 1 and zeroJ is 0, so the candidate list holds exactly one field name, entry
        // 2.
        String[] fieldNames = new String[lengthI];
        fieldNames[zeroJ] = decodeSite4(bitMaskK, longKeyL ^ longKeyM);
        Field beeField = ReflectionHelper.findField(channelInitializerClass, fieldNames);
        if (beeField == null) {
            // The error message joins entry 3, the class found above and entry 4. The selector for
            // entry 4 is longKeyR alone rather than an XOR of two keys.
            throw new IllegalArgumentException(decodeSite5(shiftN, AntiBotChannelInjector.longKeyO ^ longKeyP) + channelInitializerClass + decodeSite6(bitMaskQ, longKeyR));
        }
        // Reads the field from the proxy instance. Field.get throws IllegalArgumentException if
        // the proxy is not an instance of the class that declares the field.
        Object beeInstance = beeField.get(this.proxy);
        // zeroU is 0, so this looks for a method with no parameters, named by entry 5, on the
        // runtime class of the field's value.
        Method getChannelInitializerMethod = ReflectionHelper.findMethod(beeInstance.getClass(), decodeSite7(AntiBotChannelInjector.bitMaskS, longKeyT), new Class[zeroU]);
        if (getChannelInitializerMethod == null) {
            throw new IllegalArgumentException(decodeSite8(highBitsV & allOnesW, longKeyX) + beeInstance.getClass() + decodeSite9(shiftY, longKeyZ));
        }
        // Calls that no-argument method on the field's value. Its result is the holder object that
        // the last two steps read the initializer from and write the wrapper back to.
        Object channelInitializer = ReflectionHelper.invokeSafelyOn(getChannelInitializerMethod, beeInstance, new Object[zeroAa]);
        if (channelInitializer == null) {
            throw new IllegalArgumentException(decodeSite10(bitMaskAb, longKeyAc ^ longKeyAd));
        }
        // Gets the current initializer through the holder's public no-argument method named by
        // entry 9. Class.getMethod finds public methods only and throws NoSuchMethodException if
        // none has that name.
        ChannelInitializer<Channel> original = (ChannelInitializer<Channel>) ReflectionHelper.invokeSafelyOn(channelInitializer.getClass().getMethod(decodeSite11(shiftAe, longKeyAf ^ longKeyAg), new Class[zeroAh]), channelInitializer, new Object[zeroIndexAi]);
        if (original == null) {
            throw new IllegalArgumentException(decodeSite12(maskAj & allBitsMaskAk, longKeyAl));
        }
        // Logs entry 11. If any step up to here fails, an exception ends install() before the
        // initializer is replaced.
        Logger2.log(decodeSite13(maskAm & minusOneAn, longKeyAo));
        // minIntAs is 1 and zeroAt is 0, so the setter is looked up with exactly one
        // ChannelInitializer parameter.
        Class<?>[] parameterTypes = new Class<?>[minIntAs];
        parameterTypes[zeroAt] = ChannelInitializer.class;
        Method adminChannelInitializerMethod = channelInitializer.getClass().getMethod(decodeSite14(maskAp & minusOneAq, longKeyAr), parameterTypes);
        Object[] replacement = new Object[cacheSizeAu];
        // The wrapper receives the original initializer, entries 13 and 14, and five objects from
        // the plugin. Wrapping rather than discarding the original keeps it available inside the
        // wrapper.
        replacement[zeroAv] = new ChannelInitializerWrapper(original, decodeSite15(maskAw, maskAx), decodeSite16(shiftAy, longKeyAz ^ longKeyBa), this.settings.getConfig2(), this.settings.getCommandManagerImpl(), this.settings.getSettings(), this.settings.getSettings2(), this.settings.getCaptcha());
        // Replaces the initializer: the one-element argument array becomes the single
        // ChannelInitializer argument of the setter named by entry 12.
        adminChannelInitializerMethod.invoke(channelInitializer, replacement);
    }

    /**
     * Fills encryptedStrings and wraps any failure with sneakyThrow, so the checked crypto
     * exceptions can escape the static initializer unchecked, which then fails with
     * ExceptionInInitializerError.
     */
    private static void initStringTable() {
        try {
            encryptKeyC = 7611686211877009109L;
            // Uses the same key derivation as a(), but starts from a fixed seed instead of a
            // per-site selector.
            long n = encryptKeyC ^ 0xD60D586DB1A0F0A9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] mask = new byte[8];
            mask[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                mask[i] = (byte)(n << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(mask)), new IvParameterSpec(new byte[8]));
            int max = 1;
            for (int i2 = 0; i2 < max; ++i2) {
                switch (i2) {
                    case 0: {
                        // Case 0 writes all 19 slots, 0 through 18, which is the full range of
                        // indices the decodeSite callers use.
                        encryptedStrings[0] = StringDecoderC.decodeE("", (byte) 39, 69);
                        encryptedStrings[1] = StringDecoderB2.decodeD("", (byte) 39, 68);
                        encryptedStrings[2] = StringDecoderF.decodeD("", (byte) 39, 68);
                        encryptedStrings[3] = StringDecoderA.decodeE("", (byte) 39, 69);
                        encryptedStrings[4] = StringDecoderC2.decodeD("", (byte) 39, 68);
                        encryptedStrings[5] = StringDecoderJ.decodeA("", (byte) 39, 65);
                        encryptedStrings[6] = CipherErrors.decodeC("", (byte) 39, 67);
                        encryptedStrings[7] = DescriptorDecoder.decodeD("", (byte) 39, 68);
                        encryptedStrings[8] = StringDecryptorH.decodeC("", (byte) 39, 67);
                        encryptedStrings[9] = DescriptorDecoder.decodeD("", (byte) 39, 68);
                        encryptedStrings[10] = StringDecoderA3.decodeF("", (byte) 39, 70);
                        encryptedStrings[11] = StringDecoderH2.decodeC("", (byte) 39, 67);
                        encryptedStrings[12] = CaseTextDecoderC.decodeE("", (byte) 39, 69);
                        encryptedStrings[13] = StringDecoder11.decodeA("", (byte) 39, 65);
                        encryptedStrings[14] = StringDecoderA3.decodeE("", (byte) 39, 69);
                        encryptedStrings[15] = CipherErrors.decodeA("", (byte) 39, 65);
                        encryptedStrings[16] = StringDecoderB4.decodeB("", (byte) 39, 66);
                        encryptedStrings[17] = StringDecoderE2.decodeC("", (byte) 39, 67);
                        encryptedStrings[18] = StringDecoderH.decodeA("", (byte) 39, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecryptorH.decodeC("", (byte) 39, 67);
                        encryptedStrings[1] = StringDecoder11.decodeC("", (byte) 39, 67);
                        encryptedStrings[2] = CaseTextDecoderC.decodeD("", (byte) 39, 68);
                        encryptedStrings[3] = StringDecoderEpsilon.decodeF("", (byte) 39, 70);
                        encryptedStrings[4] = StringDecoderG.decodeA("", (byte) 39, 65);
                        encryptedStrings[5] = StringDecoderI.decodeC("", (byte) 39, 67);
                        encryptedStrings[6] = StringDecoderA.decodeE("", (byte) 39, 69);
                        encryptedStrings[7] = StringDecoderG.decodeD("", (byte) 39, 68);
                        encryptedStrings[8] = StringDecoderA.decodeF("", (byte) 39, 70);
                        encryptedStrings[9] = StringDecoderB3.decodeC("", (byte) 39, 67);
                        encryptedStrings[10] = StringDecoder11.decodeD("", (byte) 39, 68);
                        encryptedStrings[11] = StringDecoderA.decodeD("", (byte) 39, 68);
                        encryptedStrings[12] = CaseTextDecoderC.decodeA("", (byte) 39, 65);
                        encryptedStrings[13] = StringDecoderA.decodeE("", (byte) 39, 69);
                        encryptedStrings[14] = StringDecoderA.decodeF("", (byte) 39, 70);
                        encryptedStrings[15] = StringDecoderG.decodeC("", (byte) 39, 67);
                        encryptedStrings[16] = StringDecoderC.decodeF("", (byte) 39, 70);
                        encryptedStrings[17] = StringDecoderG.decodeF("", (byte) 39, 70);
                        encryptedStrings[18] = StringDecoderJ.decodeC("", (byte) 39, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB2.decodeF("", (byte) 39, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderH.decodeB("", (byte) 39, 66);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unchanged rather than wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void start() {
    }

    /**
     * Linkage bootstrap used by every decodeSite site. It returns a MutableCallSite whose target
     * is the static table decrypter, adapted with asType to the requested call type, which is
     * (int, long)String.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String dynamicName, MethodType callType) {
        try {
            // The descriptor string is decoded and resolved against this class's loader, so
            // findStatic can match the exact parameter and return types of the target method.
            return new MutableCallSite(caller.findStatic(AntiBotChannelInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decodeB("", (byte) 13, 66), AntiBotChannelInjector.class.getClassLoader())).asType(callType));
        }
        catch (Exception e) {
            // A failure to find or adapt the target is reported with the requested name and call
            // type and keeps the original exception as its cause.
            throw new RuntimeException(StringDecoderEpsilon.decodeC("", (byte) 13, 67) + dynamicName + StringDecryptorH.decodeB("", (byte) 13, 66) + callType.toString(), e);
        }
    }

    @Override
    public void onChannel(Channel ch, SessionGuard sessionGuard) {
        // Inserts the counting handler after the pipeline entry named by table entry 15 and gives
        // it the name in entry 16. Netty's addAfter throws NoSuchElementException if the base name
        // is absent and IllegalArgumentException if the new name is already taken.
        ch.pipeline().addAfter(decodeSite17(shiftMaskBb, longKeyBc ^ longKeyBd), decodeSite18(sizeBe, longKeyBf ^ longKeyBg), new TrafficCountHandler(sessionGuard));
    }

    /**
     * Because of generic erasure, the cast to T is unchecked and the original Throwable is thrown
     * as-is. Declaring a RuntimeException return type lets callers write throw sneakyThrow(e) so
     * that the compiler treats the branch as terminating.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable arg) throws T {
        throw (T)arg;
    }

    /**
     * Returns table entry siteId for the static label fields. On its first call it links a call
     * site and keeps it in cell 0. Later calls reuse that site, or rethrow the LinkageError stored
     * when linking failed.
     */
    private static String decodeSite0(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(0);
        if (siteLink == null) {
            try {
                // Asks the bootstrap for a site of type (int, long)String. CallSiteLinkage.site
                // rejects a site whose target type differs, so the invokeExact below is always
                // called with a matching type.
                siteLink = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                // Stores the failure in cell 0 so that every later call fails the same way instead
                // of retrying the link.
                siteLink = CallSiteLinkage.keep(0, null, siteFailure);
            }
        }
        try {
            // invokeExact needs the exact static signature (int, long)String. That is why the
            // result is cast to String here and the arguments stay primitive. Any checked
            // exception from a() reaches the caller unwrapped through pass().
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    /**
     * Finds the bootstrap method handle once and keeps it in cell 1, which all decodeSite methods
     * share. The lookup asks for a static method of this class whose type is built by
     * bootstrapType(), the same shape that bootstrapCallSite declares.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(1);
        if (siteLink == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                // MethodHandles.lookup() here has this class's full private access, which
                // findStatic needs because the bootstrap method is private.
                siteLink = CallSiteLinkage.keep(1, caller.findStatic(AntiBotChannelInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException siteFailure) {
                // Reflective failures are converted into the matching LinkageError so that they
                // can be kept and rethrown as unchecked errors.
                siteLink = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(siteFailure));
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(1, null, siteFailure);
            }
        }
        // Throws the stored error if the lookup failed, so every decodeSite link attempt fails
        // with the same error.
        return (MethodHandle) siteLink.get();
    }

    /**
     * The bootstrap shape (Lookup, String, MethodType)Object, which matches bootstrapCallSite's
     * parameter list.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The call type of every decodeSite site, (int, long)String. It must equal the target type
     * that CallSiteLinkage.site checks, or linking fails with WrongMethodTypeException.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Used by the static initializer for ownerLabel with index 18 (maskBm). Its site is kept in
     * cell 2. From here on, decodeSiteK keeps its site in cell K + 1, because cell 1 holds the
     * bootstrap handle.
     */
    private static String decodeSite1(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(2);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(2, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    /**
     * install() calls this first, with index 0 (zeroMask), to get the class name to search for.
     * Its site is kept in cell 3.
     */
    private static String decodeSite2(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(3);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(3, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite3(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(4);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(4, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite4(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(5);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(5, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite5(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(6);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(6, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite6(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(7);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(7, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    /**
     * install() passes index 5 (0x50000000 rotated right by 28) to name the no-argument method on
     * the field's value. Its site is kept in cell 8.
     */
    private static String decodeSite7(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(8);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(8, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite8(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(9);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(9, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite9(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(10);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(10, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite10(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(11);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(11, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite11(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(12);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(12, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite12(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(13);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(13, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite13(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(14);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(14, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    /**
     * install() passes index 12 (the reverse of 0x30000000) to name the setter that takes the
     * wrapper. Its site is kept in cell 15.
     */
    private static String decodeSite14(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(15);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(15, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite15(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(16);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(16, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite16(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(17);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(17, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    private static String decodeSite17(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(18);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(18, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    /**
     * onChannel passes index 16 (2^27 rotated right by 23), the handler name, on every call. After
     * the first call only the cached site and the decryptedStrings cache are used. Its site is
     * kept in cell 19, the last of the 20 cells.
     */
    private static String decodeSite18(int siteId, long siteSalt) {
        CallSiteLinkage siteLink = CallSiteLinkage.cells.get(19);
        if (siteLink == null) {
            try {
                siteLink = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError siteFailure) {
                siteLink = CallSiteLinkage.keep(19, null, siteFailure);
            }
        }
        try {
            return (String) ((CallSite) siteLink.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable siteFailure) {
            throw CallSiteLinkage.pass(siteFailure);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from a failed attempt. Failed links are
     * remembered in the same way as successful ones, so a broken site fails fast on every later
     * call.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 is decodeSite0, cell 1 the shared bootstrap handle and cells 2 to 19 are
         * decodeSite1 to decodeSite18. That is 20 cells in all.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(20);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first linkage written to an index. Returning the stored
         * cell, rather than the new object, means threads that race to link the same site all use
         * one result.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on each call, so callers never receive a null value from
         * a failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks two things: the result must be a
         * CallSite, and its target type must equal arguments[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as-is.
         * Otherwise IncompatibleClassChangeError is the default, and IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching …Error.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(error.getMessage());
            }
            // Chains the underlying cause when there is one and the reflective exception itself
            // when there is not, so the replacement error always has a cause.
            replacement.initCause(error.getCause() == null ? error : error.getCause());
            return replacement;
        }

        /**
         * The same erasure trick as sneakyThrow. It lets the decodeSite catch blocks rethrow any
         * Throwable from invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}
