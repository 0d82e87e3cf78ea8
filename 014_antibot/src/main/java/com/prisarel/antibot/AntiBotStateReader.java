/*
 * Reads the Netty version on the class path once, during class loading, and turns it into a small
 * int array that isEnabled and isBlocked compare slot by slot against thresholds set in the static
 * initializer. The strings this needs (version fallbacks, the split separator, log text) come from
 * six private call sites that take an int and a long and return a String. Each site is linked
 * lazily through the bootstrap method c and cached in its own CallSiteLinkage cell. Separately,
 * initStrings fills the encrypted cache that a decodes into a plaintext memo with a DES key
 * derived from its seed. The static initializer also picks the ByteBufAllocator returned by
 * getAllocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every member of this class is static, and the state they read is fixed during class
 * initialization.
 */
public class AntiBotStateReader {

    /**
     * Set in initStrings and XORed with a constant there to form the eight DES key bytes.
     */
    private static long cipherSeed;
    /**
     * Assigned exactly once in the static block, either from detection or from a call-site
     * fallback string.
     */
    private static final String version;
    private static long seedMu;
    private static int encodedCount;
    private static int stringCount;
    /**
     * Base64 ciphertexts written by initStrings and read by a at the same index as decryptedCache;
     * its length comes from encodedCount.
     */
    private static String[] encryptedCache;
    private static long seedUpsilon;
    /**
     * Memo of decoded strings, where null means the index has not been decoded yet; an index
     * passed to a must be below the length of both this array and encryptedCache.
     */
    private static String[] decryptedCache;
    private static int idxMu;
    private static int idxNu;
    private static int idxXi;
    private static int idxOmicron;
    private static int idxAlpha;
    private static int idxBeta;
    private static int idxGamma;
    private static int idxDelta;
    /**
     * Length of the array built for the special version match in loadState; idxStatus, idxLevel
     * and idxFlag must all be below it.
     */
    private static int arrayLenShort = Integer.reverse(-1073741824);
    private static int idxRho;
    private static int idxSigma;
    /**
     * The form x >>> n | x << ~n + 1 rotates x right by n, since ~n + 1 equals -n and int shifts
     * use only the low five bits of the distance; rotating zero by any distance still gives zero.
     */
    private static int idxStatus = 0 >>> 241 | 0 << ~241 + 1;
    private static int idxLevel;
    private static int idxFlag;
    private static int idxPi;
    private static int idxScore;
    private static int lengthMin;
    private static int idxTau;
    private static int defaultFlagD;
    private static int scoreBlockedFlag;
    private static int alphaBlockedFlag;
    private static int betaBlockedFlag;
    private static int thresholdScore;
    private static int thresholdAlpha;
    private static int thresholdBeta;
    private static int valueGamma;
    private static int thresholdDelta;
    private static int deltaBlockedFlag;
    private static int valueStatus;
    private static int valueLevel;
    private static int valueFlag;
    private static int emptyArgCount;
    private static int defaultFlagB;
    private static int idxEpsilon;
    private static int thresholdEpsilon;
    private static int idxZeta;
    private static int thresholdZeta;
    private static int idxEta;
    private static int thresholdEta;
    private static int defaultFlagC;
    private static int fallbackVersionKey;
    private static long fallbackSeedA;
    private static long fallbackSeedB;
    private static int fallbackKeyA;
    private static long fallbackSeedC;
    private static int fallbackArgCount;
    private static int fallbackMaskA;
    private static int fallbackMaskB;
    private static long fallbackSeedD;
    /**
     * context and encryptedStrings are the key and seed that loadState passes to callSite3.
     */
    private static int context = Integer.reverse(0);
    private static int arrayLenDefault;
    private static int defaultFlagE;
    private static long encryptedStrings = Long.reverse(1030580753003325309L);
    private static final ByteBufAllocator allocator;

    static {
        // Each value is set either by a bit reversal (Integer.reverse or Long.reverse) or by a
        // right rotation; for example 8 >>> 35 | 8 << -35 rotates by 35 mod 32 = 3 and gives 1,
        // and the trailing & ~0 on some lines leaves the value unchanged.
        valueStatus = Integer.reverse(536870912);
        idxLevel = 4194304 >>> 54 | 4194304 << ~54 + 1;
        valueLevel = 0 >>> 5 | 0 << ~5 + 1;
        idxFlag = Integer.reverse(1073741824);
        valueFlag = Integer.reverse(0);
        idxMu = 4 >>> 34 | 4 << ~34 + 1;
        seedMu = Long.reverse(1030580753003325309L);
        lengthMin = 3145728 >>> 148 | 3145728 << ~148 + 1;
        idxNu = 0 >>> 69 | 0 << -69;
        idxXi = Integer.reverse(Integer.MIN_VALUE);
        idxOmicron = Integer.reverse(1073741824);
        arrayLenDefault = 25165824 >>> 151 | 25165824 << ~151 + 1;
        idxPi = Integer.reverse(0);
        idxRho = 32 >>> 229 | 32 << ~229 + 1;
        idxSigma = Integer.reverse(1073741824);
        idxTau = Integer.reverse(1073741824);
        seedUpsilon = Long.reverse(1030580753003325309L);
        emptyArgCount = (0 >>> 68 | 0 << -68) & ~0;
        defaultFlagD = 0 >>> 74 | 0 << -74;
        idxScore = 0 >>> 23 | 0 << ~23 + 1;
        thresholdScore = 4 >>> 0 | 4 << ~0 + 1;
        scoreBlockedFlag = Integer.reverse(0);
        idxAlpha = Integer.reverse(0);
        thresholdAlpha = Integer.reverse(536870912);
        alphaBlockedFlag = Integer.reverse(Integer.MIN_VALUE);
        idxBeta = 134217728 >>> 59 | 134217728 << -59;
        thresholdBeta = (512 >>> 73 | 512 << -73) & ~0;
        betaBlockedFlag = Integer.reverse(Integer.MIN_VALUE);
        idxGamma = 536870912 >>> 125 | 536870912 << ~125 + 1;
        valueGamma = Integer.reverse(Integer.MIN_VALUE);
        idxDelta = Integer.reverse(1073741824);
        thresholdDelta = 822083584 >>> 120 | 822083584 << -120;
        deltaBlockedFlag = (1048576 >>> 20 | 1048576 << -20) & ~0;
        defaultFlagE = Integer.reverse(0);
        idxEpsilon = Integer.reverse(0);
        thresholdEpsilon = (256 >>> 230 | 256 << ~230 + 1) & ~0;
        idxZeta = Integer.reverse(Integer.MIN_VALUE);
        thresholdZeta = (32768 >>> 175 | 32768 << ~175 + 1) & ~0;
        idxEta = Integer.reverse(1073741824);
        thresholdEta = (8960 >>> 200 | 8960 << -200) & ~0;
        defaultFlagB = (262144 >>> 18 | 262144 << -18) & ~0;
        defaultFlagC = Integer.reverse(0);
        stringCount = (6 >>> 32 | 6 << ~32 + 1) & ~0;
        encodedCount = Integer.reverse(1610612736);
        fallbackVersionKey = Integer.reverse(-1073741824);
        fallbackSeedA = Long.reverse(-5454602710410188931L);
        fallbackSeedB = Long.reverse(-5044031582654955520L);
        fallbackKeyA = 32 >>> 3 | 32 << ~3 + 1;
        fallbackSeedC = Long.reverse(1030580753003325309L);
        fallbackArgCount = (0 >>> 41 | 0 << ~41 + 1) & ~0;
        fallbackMaskA = 2621440 >>> 147 | 2621440 << -147;
        fallbackMaskB = Integer.reverse(-1);
        fallbackSeedD = Long.reverse(1030580753003325309L);
        // Both caches must exist before initStrings runs, because it writes straight into
        // encryptedCache.
        decryptedCache = new String[stringCount];
        encryptedCache = new String[encodedCount];
        initStrings();

        // Detect the Netty version on the class path, falling back to a fixed value when it is missing
        String detected;
        try {
            // Version.identify reports the Netty artifacts visible to the given class loader; when
            // several are found, the first value the iterator yields supplies the version.
            Map<String, Version> versions = Version.identify(Version.class.getClassLoader());
            // An empty map takes the callSite0 string, whose seed is the XOR of two stored seeds.
            detected = !versions.isEmpty()
                    ? versions.values().iterator().next().artifactVersion()
                    : callSite0(fallbackVersionKey, fallbackSeedA ^ fallbackSeedB);
        } catch (NoClassDefFoundError e) {
            // Reached when Netty's Version class cannot be loaded; the warning is logged with an
            // argument array of length fallbackArgCount, and a different fallback string is then
            // used.
            Logger2.warn(callSite1(fallbackKeyA, fallbackSeedC), new Object[fallbackArgCount]);
            detected = callSite2(fallbackMaskA & fallbackMaskB, fallbackSeedD);
        }
        version = detected;

        ByteBufAllocator found;
        try {
            // Reading DEFAULT raises NoSuchFieldError when the linked Netty lacks that field; the
            // fallback asks a throwaway unpooled buffer for its allocator and releases the buffer
            // so it is not leaked.
            found = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            ByteBuf buf = Unpooled.buffer();
            found = buf.alloc();
            buf.release();
        }
        allocator = found;
    }

    /**
     * The three tests run in order, and the first one that fails returns the low bit of
     * defaultFlagC, as does a null state; only a state that passes all three returns the low bit
     * of defaultFlagB. The slots idxEpsilon, idxZeta and idxEta must fit whichever array length
     * loadState produced, or indexing throws.
     */
    public static boolean isEnabled() {
        int[] state = loadState();
        if (state == null) {
            return (defaultFlagC & 1) != 0;
        }
        // An exact-match test, unlike the two upper bounds after it, which reject values equal to
        // their threshold.
        if (state[idxEpsilon] != thresholdEpsilon) {
            return (defaultFlagC & 1) != 0;
        }
        if (state[idxZeta] >= thresholdZeta) {
            return (defaultFlagC & 1) != 0;
        }
        if (state[idxEta] >= thresholdEta) {
            return (defaultFlagC & 1) != 0;
        }
        return (defaultFlagB & 1) != 0;
    }

    /**
     * The first test that matches decides the answer, so order matters: a state above
     * thresholdScore returns scoreBlockedFlag without the alpha, beta, gamma or delta slots being
     * looked at. A null state answers with defaultFlagD.
     */
    public static boolean isBlocked() {
        int[] state = loadState();
        if (state == null) {
            return defaultFlagD != 0;
        }
        // The comparison is strict, so a value equal to thresholdScore falls through to the next
        // test.
        if (state[idxScore] > thresholdScore) {
            return scoreBlockedFlag != 0;
        }
        if (state[idxAlpha] < thresholdAlpha) {
            return alphaBlockedFlag != 0;
        }
        if (state[idxBeta] < thresholdBeta) {
            return betaBlockedFlag != 0;
        }
        // A gamma mismatch and the final fall-through both answer with the low bit of
        // defaultFlagE.
        if (state[idxGamma] != valueGamma) {
            return (defaultFlagE & 1) != 0;
        }
        if (state[idxDelta] < thresholdDelta) {
            return (deltaBlockedFlag & 1) != 0;
        }

        // Reached only when all five tests above fail to match.
        return (defaultFlagE & 1) != 0;
    }

    // Splits the detected version into three numeric parts; null when it cannot be parsed
    public static @Nullable int[] loadState() {
        if (version != null) {
            // When the version equals the callSite3 string, parsing is skipped and a fixed array
            // with three preset slots is returned. Each call allocates a new array, so callers may
            // change what they get.
            if (callSite3(context, encryptedStrings).equals(version)) {
                int[] state = new int[arrayLenShort];
                state[idxStatus] = valueStatus;
                state[idxLevel] = valueLevel;
                state[idxFlag] = valueFlag;
                return state;
            }

            // String.split treats the callSite4 separator as a regular expression and drops
            // trailing empty strings, which lowers the part count checked next.
            String[] split = version.split(callSite4(idxMu, seedMu));
            // A version with fewer than lengthMin parts returns null without logging.
            if (split.length >= lengthMin) {
                // parseInt yields a boxed Integer that is treated as absent when null; unboxing
                // into the array happens only after all three are checked, so a failed part cannot
                // cause a NullPointerException.
                Integer v1 = ByteSizeUtils.parseInt(split[idxNu]);
                Integer v2 = ByteSizeUtils.parseInt(split[idxXi]);
                Integer v3 = ByteSizeUtils.parseInt(split[idxOmicron]);
                if (v1 != null && v2 != null && v3 != null) {
                    int[] state = new int[arrayLenDefault];
                    state[idxPi] = v1;
                    state[idxRho] = v2;
                    state[idxSigma] = v3;
                    return state;
                } else {
                    // The message is the callSite5 string followed by the raw version; control
                    // then falls through to return null.
                    Logger2.error(callSite5(idxTau, seedUpsilon) + version, new Object[emptyArgCount]);
                }
            }
        }
        // null covers three cases: no version, too few parts, or a part that does not parse.
        return null;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Builds a DES decryption cipher from cipherSeed and then fills encryptedCache. This runs
     * inside the static initializer, so anything thrown here, rethrown unchanged, fails class
     * initialization.
     */
    private static void initStrings() {
        try {
            cipherSeed = -4691491938587987411L;
            long key = cipherSeed ^ 0x3308d6ca097edbdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (53 + 16),
                    (byte) (50 + 33), (byte) (14 + 33), (byte) (55 + 12), (byte) (41 + 25), (byte) (21 + 46),
                    (byte) (44 + 3), (byte) (2 + 78), (byte) (58 + 17), (byte) (32 + 35), (byte) (27 + 56),
                    (byte) (51 + 2), (byte) (42 + 38), (byte) (20 + 77), (byte) (69 + 31), 100, (byte) (51 + 54), 110,
                    (byte) (53 + 50)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (38 + 45)},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit key into bytes from most to least significant: b[0] takes the top
            // byte, and b[i] shifts byte i into the top position before >>> 56. For example, key
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] b = new byte[8];
            b[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, one DES block; DESKeySpec uses the eight bytes built
            // above as the key.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    // This case writes slots 0 through 5, so encryptedCache must have at least six
                    // entries.
                    case 0:
                        encryptedCache[0] = TextDecoder.decode("\u014c\u0136\u016d\u0157\u0179\u0152\u014e\u017d\u0181\u017b\u0168\u014d",
                                (byte) 67, 65);
                        encryptedCache[1] = CharDecoder.restore("\u0570\u0538\u0575\u0553\u054a\u0566\u0558\u056e\u0579\u054c\u0562\u0547",
                                (byte) 67, 70);
                        encryptedCache[2] = LiteralDecoder.decode("\u0176\u013f\u017e\u0150\u0153\u013a\u0152\u0186\u0177\u015b\u0145\u015f\u0184\u0148\u017b\u014a\u0180\u0167\u0148\u0161\u0150\u017b\u015d\u016f\u0156\u0155\u016b\u0182\u0162\u0177\u0159\u018c",
                                (byte) 67, 65);
                        encryptedCache[3] = LiteralDecoder.unscramble("\u04f5\u04b3\u04e6\u04e6\u04c7\u04c7\u04b3\u04f6\u04c7\u04d0\u04ef\u04c6",
                                (byte) 67, 68);
                        encryptedCache[4] = SymbolDecoder.restore("\u054d\u0549\u0571\u0554\u0578\u0546\u0579\u0580\u053e\u0569\u0539\u053f\u0584\u0544\u055d\u056f\u0586\u0583\u057f\u0574\u058c\u057e\u055c\u057d\u058a\u0580\u054f\u0580\u0588\u0590\u0581\u056d\u056b\u0578\u056f\u0558\u0587\u058a\u0572\u0589\u0576\u057c\u0598\u0591\u0579\u0560\u05a0\u0566\u0597\u05a3\u059c\u056b\u0579\u0585\u0597\u0587\u0580\u056d\u05b3\u0581\u05a3\u05b6\u0571\u058f\u0587\u05b4\u0586\u0585\u056e\u0595\u057c\u05b6\u05aa\u05b2\u058a\u0575\u057b\u0583\u0578\u0581\u059c\u05a7\u05a4\u05a4\u059e\u05a5\u0592\u0593",
                                (byte) 67, 70);
                        encryptedCache[5] = TokenDecoder.reveal("\u0546\u0530\u0567\u0551\u0573\u054c\u0548\u0577\u057b\u0575\u0562\u0547",
                                (byte) 67, 69);
                        break;
                    case 1:
                        encryptedCache[0] = ValueDecoder.restore("\u0566\u0567\u0538\u0578\u0577\u056f\u0573\u0574\u0553\u0576\u055d\u0563\u0544\u054f\u0587\u056f\u0551\u0546\u0583\u0569\u054a\u058b\u0552\u0553",
                                (byte) 67, 70);
                        encryptedCache[1] = KeyDecoder.decode("\u0174\u0180\u017b\u0150\u0138\u017b\u0159\u015f\u0143\u013d\u0164\u014d",
                                (byte) 67, 65);
                        encryptedCache[2] = ConstantDecoder.reveal("\u0570\u0539\u0578\u054a\u054d\u0534\u054c\u0580\u0571\u0555\u053f\u0559\u057e\u0542\u0575\u0544\u057a\u0561\u0542\u055b\u054a\u0578\u057f\u054f\u056d\u0582\u054e\u057e\u0594\u0554\u054f\u0567\u0594\u058b\u0590\u0575\u059b\u0570\u0573\u0591\u0574\u0576\u0559\u0567",
                                (byte) 67, 69);
                        encryptedCache[3] = LabelDecoder.unmask("\u04d8\u04c4\u04f4\u04f0\u04f4\u04ed\u04b4\u04df\u04c8\u04f1\u04ff\u04dc\u04f7\u04d6\u0504\u04d8\u04b9\u04fe\u04d2\u04e3\u04eb\u04fa\u04d1\u04d2",
                                (byte) 67, 67);
                        encryptedCache[4] = PhraseDecoder.decode("\u0153\u014f\u0177\u015a\u017e\u014c\u017f\u0186\u0144\u016f\u013f\u0145\u018a\u014a\u0163\u0175\u018c\u0189\u0185\u017a\u0192\u0184\u0162\u0183\u0190\u0186\u0155\u0186\u018e\u0196\u0187\u0173\u0171\u017e\u0175\u015e\u018d\u0190\u0178\u018f\u017c\u0182\u019e\u0197\u017f\u0166\u01a6\u016c\u019d\u01a9\u01a2\u0171\u017f\u018b\u019d\u018d\u0186\u0173\u01b9\u0187\u01a9\u01bc\u0177\u0195\u018d\u01ba\u018c\u018b\u0174\u019b\u0182\u01bc\u01b0\u01b8\u0190\u01bd\u0197\u01c1\u01a4\u01ce\u018c\u019d\u019b\u01a0\u01bc\u019b\u0198\u0199",
                                (byte) 67, 65);
                        encryptedCache[5] = EntryDecoder.unscramble("\u04cd\u04f8\u04d8\u04ba\u04b7\u04e7\u04b8\u04c6\u04d7\u04bb\u04d0\u04ce\u04dc\u04fb\u04f4\u04d3\u04be\u04e4\u04d1\u04d8\u04e4\u04e4\u04d1\u04d2",
                                (byte) 67, 68);
                        break;
                    case 2:
                        encryptedCache[0] = SymbolDecoder.unscramble("\u04d6\u04b1\u04c4\u04f4\u04f8\u04b7\u04de\u04d9\u04f7\u04ca\u04d2\u04fa\u04db\u04e4\u04f6\u04f3\u0507\u0500\u04e7\u04f8\u04c6\u04fa\u04d1\u04d2",
                                (byte) 67, 68);
                        break;
                    case 4:
                        encryptedCache[0] = CharDecoder.restore("\u0545\u0574\u0542\u0538\u054e\u0575\u053d\u054f\u0537\u0539\u053a\u055b\u0572\u0540\u0541\u0583\u0586\u0555\u0566\u0584\u0579\u0555\u0552\u0553",
                                (byte) 67, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked exceptions leave without wrapping. Declaring a
     * RuntimeException return lets callers write throw rethrow(t) so the compiler sees the path
     * end, although the method itself only throws.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Caches one link outcome per cell. callSite0 through callSite5 use cells 0, 2, 3, 4, 5 and 6,
     * and cell 1 holds the bootstrap handle. Each entry holds either the linked object or the
     * LinkageError that linking raised.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first finished link be stored; a thread that loses
         * the race drops its own result and returns the stored one. All callers therefore see a
         * single outcome, and a stored failure is permanent.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error instance on every call, so a cell that failed to link
         * fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Callers pass Lookup, name and MethodType, so arguments[2] is the expected type and a
         * site whose target differs is rejected. The ClassCastException and
         * WrongMethodTypeException thrown here are not Errors, so the second catch wraps them in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType targetType = ((CallSite) made).getTarget().type();
                if (!targetType.equals(arguments[2])) {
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
         * The bootstrap must take at least two parameters with Lookup first. Its result passes
         * through an identity handle for the class in arguments[2], and invoke converts it to that
         * type; a result of the wrong type becomes a ClassCastException wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception maps to the matching
         * LinkageError subclass, and the three exception types are unrelated, so at most one
         * override applies; anything else becomes IncompatibleClassChangeError. The new error's
         * cause is the underlying cause when there is one, else the reflective exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves c exactly by name and bootstrapType and stores it in cell 1. A
     * ReflectiveOperationException is converted by failure, and the result is cached whether
     * linking worked or failed.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle =
                        MethodHandles.lookup().findStatic(AntiBotStateReader.class, "c", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameter and return types exactly, because findStatic does no conversion.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Links on first use through the bootstrap handle and stores the site in cell 5. c uses the
     * name argument only in its error message. invokeExact needs the (int, long) arguments and the
     * String cast to match the target exactly, which holds because site checked the target against
     * siteType.
     */
    private static String callSite4(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object site =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType());
                linked = CallSiteLinkage.keep(5, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by all six call sites; it must agree with the argument and cast types at each
     * invokeExact.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Stored in cell 6. callSite2 passes the same site name but keeps its own cell, so the two
     * sites never share a CallSite object.
     */
    private static String callSite5(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object site =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType());
                linked = CallSiteLinkage.keep(6, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4; callSite0 passes the same name string yet links separately into cell 0.
     */
    private static String callSite3(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object site =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType());
                linked = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Reads and fills cell 3 with the same link-once, then invoke, sequence as the other sites.
     */
    private static String callSite2(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object site =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType());
                linked = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 2 holds this site; it shares its name string with callSite4.
     */
    private static String callSite1(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object site =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType());
                linked = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 0; used by the static initializer when no Netty version is found.
     */
    private static String callSite0(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object site =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType());
                linked = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Returns the allocator fixed during class initialization, either DEFAULT or the one taken
     * from a released unpooled buffer.
     */
    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    /**
     * The seed matters only on the first call for an index; later calls return the memo whatever
     * seed they pass. A failure to create the cipher or key factory becomes a RuntimeException,
     * while failures in key generation, init and doFinal propagate as the declared checked
     * exceptions.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two fixed constants, then split into bytes
        // exactly as in initStrings.
        long key = seed ^ 0x5dL ^ 0x3308d6ca097edbdL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (51 + 18), (byte) (19 + 64),
                        (byte) (23 + 24), (byte) (25 + 42), (byte) (41 + 25), (byte) (41 + 26), (byte) (11 + 36),
                        (byte) (69 + 11), (byte) (71 + 4), (byte) (56 + 11), 83, (byte) (45 + 8), (byte) (72 + 8),
                        (byte) (73 + 24), (byte) (55 + 45), (byte) (73 + 27), (byte) (42 + 63), (byte) (45 + 65),
                        (byte) (17 + 86)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (29 + 39), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.unscramble("\u0505\u0512\u0511\u04d4\u0514\u0510\u050b\u0514\u051f\u050e\u04db\u050e\u051c\u0523\u0519\u0513\u0521\u0527\u04e3\u0850\u086d\u0868\u0872\u0881\u0862\u0872\u087a\u0874", (byte) 79, 68));
            }
            byte[] b = new byte[8];
            b[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and decodes the plaintext as
            // UTF-8 before memoizing it.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedCache[index])), StandardCharsets.UTF_8);
        }
        return  decryptedCache[index];
    }

    /**
     * Bootstrap for every call site: it resolves a static method of this class from a name and
     * descriptor built at run time, with descriptor types resolved by this class's loader. asType
     * adapts it to the requested type, and the MutableCallSite then has exactly that type, as site
     * requires. Any Exception becomes a RuntimeException whose message includes the name and type.
     */
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle findStatic = caller.findStatic(AntiBotStateReader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoder.decrypt("\u016f\u0191\u0193\u0173\u0197\u01b6\u01ae\u01c4\u01b0\u017f\u01bd\u01b3\u01c1\u01bb\u0184\u01a9\u01cb\u01ca\u01c2\u01c8\u01c2\u0197", (byte) 100, 66), AntiBotStateReader.class.getClassLoader()));
            CallSite callSite = new MutableCallSite(findStatic.asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decrypt("\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u04f5\u0512\u050d\u0517\u0526\u0507\u0517\u051f\u0519\u019d", (byte) 100, 66) + name + PhraseDecoder.decode("\u0181", (byte) 100, 65) + type.toString(), e);
        }
    }
}
