/*
 * Rate-limits requests per byte-indexed category with a fixed-window counter and checks addresses
 * against two optional AddressFilter instances. All state is static and shared by every caller.
 * The static initializer computes the numeric settings, sizes the arrays and fills the encoded
 * string table. refreshState reads the BotPunisher settings and creates, updates or tears down the
 * filters, so the address checks reflect settings only after it has run. Log text comes from
 * decode0 to decode5: each lazily links a MutableCallSite built by bootstrap to the decrypting
 * method a, caches the link in CallSiteLinkage.cells, then invokes it with an int and a long.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotGuard2 {
    private static int opCodeAg;
    private static int maskE;
    private static int lengthMask;
    private static long maskC;
    private static int maskF;
    private static long seedO;
    private static int valueAr;
    /**
     * Lazily filled cache of decrypted strings, indexed like encodedStrings. A non-null slot
     * short-circuits a().
     */
    private static String[] stringCache;
    private static int limitT;
    public static final byte opCodeR;
    private static int slotAm;
    private static int maskK;
    private static long seedI;
    private static int allowFlag;
    private static long seedD;
    private static int zeroSlot;
    private static int maskAw;
    /**
     * Filter consulted by isListedAddress. It is null whenever strictFlag is off or the
     * listed-address setting is empty.
     */
    private static AddressFilter listTracker;
    private static int defaultThreshold;
    private static int denyResult;
    private static int arraySizeAk;
    private static int maskH;
    private static int flagSize;
    private static int byteMaskJ;
    private static boolean strictMode;
    private static int blockBitX;
    private static int encodedCount;
    /**
     * Set by initStrings before its key bytes are derived from it.
     */
    private static long stringKey;
    private static int arraySizeAy;
    private static int slotAz;
    private static int bufferIndexA;
    private static int slotAn;
    private static boolean strictFlag;
    private static int slotBa;
    private static int maskL;
    private static long seedN;
    /**
     * Base64 ciphertexts that a() decrypts by index. They are filled by initStrings during class
     * initialization.
     */
    private static String[] encodedStrings;
    private static int slotAq;
    private static int maskQ;
    private static long seedV;
    private static int zeroMask;
    /**
     * Per-category hit counters indexed by the byte passed to allowRequest, alongside joinLimits
     * and lastWindowStarts.
     */
    private static final AtomicInteger[] joinCounters;
    private static long seedJ;
    private static int blockBitY;
    private static int lengthAh;
    public static final byte opCodeS;
    /**
     * Window length in milliseconds that allowRequest compares against the time since a category's
     * window start.
     */
    private static long windowMs;
    private static long seedU;
    private static boolean attackActive;
    /**
     * Per-category window start times in epoch milliseconds. They start at 0, so the first call
     * for a category always finds the window elapsed.
     */
    private static final long[] lastWindowStarts;
    private static int slotBc;
    private static int limitBits;
    public static final byte prefixOp;
    private static long seedHigh;
    private static boolean notifyFlag;
    private static int threshold;
    private static int allowBitW;
    private static int maskP;
    private static int windowBits;
    private static int denyFlag;
    private static int suffixOp;
    private static int arraySizeAp;
    /**
     * Per-category counter thresholds. A counter whose pre-increment value reaches its limit
     * restarts its window.
     */
    private static final int[] joinLimits;
    private static int maskS;
    private static int sizeAe;
    private static int twoSlot;
    private static int blockBitZ;
    /**
     * Filter consulted by isAddressBlocked. It exists only while attackActive is on and the
     * address-list setting is non-empty.
     */
    private static AddressFilter addressTracker;
    private static boolean guardEnabled;
    private static int threeSlot;
    private static long seedLow;
    private static int resetValue;
    private static boolean rateLimited;
    private static int slotAt;

    public static boolean isStrictMode() {
        return strictFlag;
    }

    /**
     * Only the low bit of blockBitX or allowBitW is read. The blockBitX branch is taken only when
     * a tracker exists and does not block the address, so a null tracker always yields allowBitW's
     * bit.
     */
    public static boolean isAddressBlocked(InetAddress inetAddress) {
        return addressTracker != null && !addressTracker.isBlocked(inetAddress) ? (blockBitX & 0x01) != 0 : (allowBitW & 0x01) != 0;
    }

    public static boolean isGuardEnabled() {
        return guardEnabled;
    }

    // Kept as "a": the call-site bootstrap looks this method up by that name.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2;
        byte[] byArray;
        SecretKeyFactory secretKeyFactory;
        Cipher cipher;
        block10: {
            block9: {
                l2 = (l ^ 0x1BL) ^ 0xA2C0C6CB390ADAADL;
                if (stringCache[n] != null) break block9;
                try {
                    cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                    secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                    break block10;
                }
                catch (Exception exception) {
                    // Any lookup failure for the cipher or key factory becomes an unchecked
                    // RuntimeException, so callers see no checked exception here.
                    throw new RuntimeException(MessageDecoderH.decode("", (byte) 4, 68));
                }
            }
            return stringCache[n];
        }
        byArray = new byte[8];
        byArray[0] = (byte) (l2 >>> 56);
        // Byte i takes bits 63-8i down to 56-8i. For a key 0x0102030405060708, the bytes come out
        // 01, 02, ..., 08.
        for (int i = 1; i < 8; ++i) {
            byArray[i] = (byte) (l2 << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
        AntiBotGuard2.stringCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        return stringCache[n];
    }

    public static boolean isRateLimited() {
        return rateLimited;
    }

    public static boolean isNotifyEnabled() {
        return notifyFlag;
    }

    /**
     * Runs once from the static initializer, which must first have allocated encodedStrings
     * because this method writes into it.
     */
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        AntiBotGuard2.stringKey = -4232685151700828804L;
        long l = AntiBotGuard2.stringKey ^ 0xA2C0C6CB390ADAADL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] byArray = new byte[8];
        byArray[0] = (byte)(l >>> 56);
        for (int i = 1; i < 8; ++i) {
            byArray[i] = (byte)(l << i * 8 >>> 56);
        }
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
        // With n at 1, the loop body runs once with i equal to 0.
        int n = 1;
        for (int i = 0; i < n; ++i) {
            switch (i) {
                case 0: {
                    encodedStrings[0] = ErrorMessages.decode("", (byte)103, 68);
                    encodedStrings[1] = StringDecoderC.resolve("", (byte)103, 65);
                    encodedStrings[2] = ErrorMessages.unscramble("", (byte)103, 70);
                    encodedStrings[3] = Decoder6.unpack("", (byte)103, 66);
                    encodedStrings[4] = StringDecoderD2.unscramble("", (byte)103, 70);
                    encodedStrings[5] = DescriptorDecoder.unmask("", (byte)103, 69);
                    continue; 
                }
                case 1: {
                    encodedStrings[0] = StringDecoderA2.decode("", (byte)103, 68);
                    encodedStrings[1] = StringDecoderDelta.unscramble("", (byte)103, 70);
                    encodedStrings[2] = StringDecoderB2.unpack("", (byte)103, 66);
                    encodedStrings[3] = StringDecoderE.decode("", (byte)103, 68);
                    encodedStrings[4] = StringDecoderJ2.decode("", (byte)103, 68);
                    encodedStrings[5] = StringDecoderB2.unpack("", (byte)103, 66);
                    continue; 
                }
                case 2: {
                    encodedStrings[0] = StringDecoder12.unscramble("", (byte)103, 70);
                    continue; 
                }
                case 4: {
                    encodedStrings[0] = StringDecoderB.resolve("", (byte)103, 65);
                    continue; 
                }
            }
        }
    }

    /**
     * The byte b indexes lastWindowStarts, joinCounters and joinLimits alike, so it must be a
     * valid slot in all three. With the guard disabled, or while the current window is still open,
     * the result is denyFlag's truth value. Once windowMs has elapsed, each call bumps the counter
     * and returns denyResult's truth value. Example: with a limit of 3 and a counter at 3,
     * getAndIncrement returns 3, which is not below 3. The window start moves to now and the
     * counter resets, so later calls inside the new window return denyFlag again.
     */
    public static boolean allowRequest(byte b) {
        if (guardEnabled) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastWindowStarts[b] >= windowMs) {
                // Compares the value before the increment, so the reset happens on the call after
                // the counter has reached the limit.
                if (joinCounters[b].getAndIncrement() >= joinLimits[b]) {
                    lastWindowStarts[b] = currentTimeMillis;
                    joinCounters[b].set(resetValue);
                }
                return denyResult != 0;
            }
        }
        return denyFlag != 0;
    }

    public static boolean isListedAddress(InetAddress inetAddress) {
        // A tracker that exists and blocks the address yields blockBitY's low bit. A null tracker
        // or an address it does not block yields blockBitZ's low bit.
        return listTracker != null && listTracker.isBlocked(inetAddress) ? (blockBitY & 0x01) != 0 : (blockBitZ & 0x01) != 0;
    }

    /**
     * Must run before the address checks can consult any filter. bl only matters for logging:
     * together with a DEFAULT build option it suppresses the missing-class message.
     */
    public static void refreshState(AntiBotPlugin antiBotPlugin, boolean bl) {
        guardEnabled = Logger2.isEnabled();
        rateLimited = BotPunisher.RATE_LIMITED.asBoolean();
        strictMode = BotPunisher.STRICT_MODE.asBoolean();
        threshold = BotPunisher.THRESHOLD.asInt();
        // A negative configured threshold falls back to the value computed in the static
        // initializer.
        if (threshold < 0) {
            threshold = defaultThreshold;
        }
        // The decoded name is needed both for the class-presence check and for the log message
        // built from it.
        String string = decode0(zeroMask & (int) maskC, seedD);
        attackActive = BotPunisher.ATTACK_ACTIVE.asBoolean();
        notifyFlag = BotPunisher.NOTIFY.asBoolean();
        List list;
        // The attackActive override happens before the tracker block below, so a missing class
        // changes which branch that block takes.
        if (attackActive && !ReflectionUtils2.isClassPresent(string, new String[maskE])) {
            if (antiBotPlugin.getBuild().getOption() != BuildOptions.DEFAULT || !bl) {
                Logger2.log(decode1(maskF, seedHigh) + string + decode2(maskH, seedI ^ seedJ));
            }
            attackActive = maskK != 0;
        }
        if (attackActive) {
            list = BotPunisher.ADDRESS_LIST.asList(new Object[maskL]);
            if (list.isEmpty()) {
                Logger2.log(decode3(lengthMask, seedN ^ seedO));
                Logger2.log(decode4(maskP & maskQ, seedLow));
                // The old tracker's refresh is stopped before the reference is dropped, so no
                // orphaned filter keeps refreshing.
                if (addressTracker != null) {
                    addressTracker.stopRefresh();
                }
                addressTracker = null;
            } else {
                // An existing tracker is reused and only fed the new list, so a refresh does not
                // replace the filter object.
                if (addressTracker == null) {
                    addressTracker = new AddressFilter(antiBotPlugin);
                }
                addressTracker.update(list);
            }
        } else {
            if (addressTracker != null) {
                addressTracker.stopRefresh();
            }
            addressTracker = null;
        }
        strictFlag = BotPunisher.STRICT_FLAG.asBoolean();
        // Mirrors the addressTracker handling, governed by strictFlag and the listed-address
        // setting.
        if (strictFlag) {
            list = BotPunisher.LISTED_ADDRESSES.asList(new Object[maskS]);
            if (list.isEmpty()) {
                Logger2.log(decode5(limitT, seedU ^ seedV));
                if (listTracker != null) {
                    listTracker.stopRefresh();
                }
                listTracker = null;
            } else {
                if (listTracker == null) {
                    listTracker = new AddressFilter(antiBotPlugin);
                }
                listTracker.update(list);
            }
        } else {
            if (listTracker != null) {
                listTracker.stopRefresh();
            }
            listTracker = null;
        }
    }

    /**
     * Acts as the call-site bootstrap. It finds a static method of this class whose descriptor
     * comes from a decoded string, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. Any failure is rethrown unchecked with the requested name and type in the
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotGuard2.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptor7.resolve("", (byte)111, 65), AntiBotGuard2.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(Decoder6.decode("", (byte)111, 68) + string + StringDecoder12.resolve("", (byte)111, 65) + methodType.toString(), exception);
        }
    }

    /**
     * Uses cell 0. On first use it links a call site through bootstrapHandle with decodeType. A
     * LinkageError is cached in the cell too, so every later call rethrows the same error instead
     * of retrying. The (int, long) arguments go to the target through invokeExact, which needs the
     * exact (int, long)String type that site() has already checked. decode1 through decode5 follow
     * the same steps with cells 2 to 6.
     */
    private static String decode0(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(AntiBotGuard2.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable itself, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle of a static method of this class with bootstrapType's signature.
     * Reflective failures become the matching LinkageError via failure, so the cached error
     * resembles what JVM linkage would throw.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotGuard2.class, "", AntiBotGuard2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Lookup, name and type, matching the parameters of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * (int, long)String, the shape shared by a and decode0 to decode5.
     */
    private static MethodType decodeType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decode1(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(AntiBotGuard2.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decode2(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(AntiBotGuard2.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decode3(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(AntiBotGuard2.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decode4(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(AntiBotGuard2.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decode5(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(AntiBotGuard2.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static {
        // Each value below comes from Integer.reverse or Long.reverse, or from a rotate right
        // written as x >>> k | x << -k, where Java masks the shift distance to its low five bits
        // for int.
        AntiBotGuard2.defaultThreshold = Integer.reverse(1024);
        AntiBotGuard2.zeroMask = Integer.reverse(0);
        AntiBotGuard2.maskC = Integer.reverse(-1);
        AntiBotGuard2.seedD = Long.reverse(-1820382796106022237L);
        AntiBotGuard2.maskE = 0 >>> 139 | 0 << -139;
        AntiBotGuard2.maskF = Integer.reverse(Integer.MIN_VALUE);
        AntiBotGuard2.seedHigh = Long.reverse(-1820382796106022237L);
        AntiBotGuard2.maskH = 128 >>> 230 | 128 << -230;
        AntiBotGuard2.seedI = Long.reverse(4520685479231636131L);
        AntiBotGuard2.seedJ = Long.reverse(-2882303761517117440L);
        AntiBotGuard2.maskK = Integer.reverse(0);
        AntiBotGuard2.maskL = 0 >>> 96 | 0 << -96;
        AntiBotGuard2.lengthMask = 25165824 >>> 23 | 25165824 << -23;
        AntiBotGuard2.seedN = Long.reverse(4520685479231636131L);
        AntiBotGuard2.seedO = Long.reverse(-2882303761517117440L);
        AntiBotGuard2.maskP = Integer.reverse(536870912);
        AntiBotGuard2.maskQ = Integer.reverse(-1);
        AntiBotGuard2.seedLow = Long.reverse(-1820382796106022237L);
        AntiBotGuard2.maskS = (0 >>> 126 | 0 << -126) & -1;
        AntiBotGuard2.limitT = (2621440 >>> 147 | 2621440 << -147) & -1;
        AntiBotGuard2.seedU = Long.reverse(4520685479231636131L);
        AntiBotGuard2.seedV = Long.reverse(-2882303761517117440L);
        AntiBotGuard2.allowBitW = Integer.reverse(Integer.MIN_VALUE);
        AntiBotGuard2.blockBitX = Integer.reverse(0);
        AntiBotGuard2.blockBitY = 67108864 >>> 154 | 67108864 << -154;
        AntiBotGuard2.blockBitZ = Integer.reverse(0);
        AntiBotGuard2.windowMs = Long.reverse(684547143360315392L);
        AntiBotGuard2.resetValue = Integer.reverse(0);
        AntiBotGuard2.denyResult = 32 >>> 165 | 32 << ~165 + 1;
        AntiBotGuard2.denyFlag = (0 >>> 175 | 0 << ~175 + 1) & -1;
        AntiBotGuard2.sizeAe = Integer.reverse(1610612736);
        AntiBotGuard2.encodedCount = Integer.reverse(1610612736);
        AntiBotGuard2.opCodeAg = Integer.reverse(1073741824);
        AntiBotGuard2.lengthAh = (524288 >>> 51 | 524288 << -51) & -1;
        AntiBotGuard2.flagSize = (196608 >>> 208 | 196608 << ~208 + 1) & -1;
        AntiBotGuard2.byteMaskJ = 0 >>> 89 | 0 << -89;
        AntiBotGuard2.arraySizeAk = Integer.reverse(536870912);
        AntiBotGuard2.zeroSlot = (0 >>> 7 | 0 << ~7 + 1) & -1;
        AntiBotGuard2.slotAm = (128 >>> 167 | 128 << -167) & -1;
        AntiBotGuard2.slotAn = Integer.reverse(1073741824);
        AntiBotGuard2.bufferIndexA = 201326592 >>> 90 | 201326592 << ~90 + 1;
        AntiBotGuard2.arraySizeAp = Integer.reverse(536870912);
        AntiBotGuard2.slotAq = Integer.reverse(0);
        AntiBotGuard2.valueAr = Integer.reverse(536870912);
        AntiBotGuard2.twoSlot = Integer.reverse(Integer.MIN_VALUE);
        AntiBotGuard2.slotAt = Integer.reverse(1073741824);
        AntiBotGuard2.threeSlot = Integer.reverse(1073741824);
        AntiBotGuard2.windowBits = Integer.reverse(1073741824);
        AntiBotGuard2.maskAw = Integer.reverse(-1073741824);
        AntiBotGuard2.allowFlag = (67108864 >>> 90 | 67108864 << -90) & -1;
        AntiBotGuard2.arraySizeAy = Integer.reverse(536870912);
        AntiBotGuard2.slotAz = (0 >>> 121 | 0 << -121) & -1;
        AntiBotGuard2.slotBa = (8388608 >>> 23 | 8388608 << ~23 + 1) & -1;
        AntiBotGuard2.limitBits = Integer.reverse(1073741824);
        AntiBotGuard2.slotBc = (6291456 >>> 213 | 6291456 << ~213 + 1) & -1;
        // Both string arrays must exist before initStrings runs, since it writes into
        // encodedStrings and a() reads both.
        AntiBotGuard2.stringCache = new String[sizeAe];
        AntiBotGuard2.encodedStrings = new String[encodedCount];
        try {
            AntiBotGuard2.initStrings();
        } catch (GeneralSecurityException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        // The byte casts keep only the low eight bits of each computed int.
        opCodeR = (byte)opCodeAg;
        suffixOp = (byte)lengthAh;
        opCodeS = (byte)flagSize;
        prefixOp = (byte)byteMaskJ;
        // Each slot filled here needs a matching joinLimits and lastWindowStarts entry for
        // allowRequest to use it. Any unfilled counter slot stays null.
        AtomicInteger[] atomicIntegerArray = new AtomicInteger[arraySizeAk];
        atomicIntegerArray[zeroSlot] = new AtomicInteger();
        atomicIntegerArray[slotAm] = new AtomicInteger();
        atomicIntegerArray[slotAn] = new AtomicInteger();
        atomicIntegerArray[bufferIndexA] = new AtomicInteger();
        joinCounters = atomicIntegerArray;
        int[] nArray = new int[arraySizeAp];
        nArray[slotAq] = valueAr;
        nArray[twoSlot] = slotAt;
        nArray[threeSlot] = windowBits;
        nArray[maskAw] = allowFlag;
        joinLimits = nArray;
        long[] lArray = new long[arraySizeAy];
        lArray[slotAz] = 0L;
        lArray[slotBa] = 0L;
        lArray[limitBits] = 0L;
        lArray[slotBc] = 0L;
        lastWindowStarts = lArray;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a result is computed
     * once and a failure repeats identically. Cell 1 holds the bootstrap handle, and cells 0 and 2
     * to 6 hold the call sites of decode0 through decode5.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first writer win. Racing threads all read back that one
            // stored entry, so they share one call site.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on every use, so a failed link never yields a null value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Applies the checks the JVM makes on an invokedynamic bootstrap result. The result must
         * be a CallSite, and its target type must equal the MethodType passed as the third
         * argument. Errors propagate as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle taking at least two parameters with Lookup first. It invokes the
         * handle, then passes the result through an identity handle for the Class given as the
         * third argument, which casts it to that type or fails.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would raise. A LinkageError
         * cause is returned directly. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * The unchecked cast to T lets a checked throwable escape without a throws clause at the
         * call sites. The RuntimeException return type lets callers write throw pass(t), although
         * the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
