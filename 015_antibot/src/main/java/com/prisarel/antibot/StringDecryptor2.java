/*
 * Keeps fourteen strings as encrypted Base64 text and decrypts them on demand, then uses them to
 * build three BotRule objects that resolve and matches hand to a ClassLoaderHost. The static
 * initializer allocates the string tables, fills the encoded one through initStrings, and then
 * fetches every string through a stringSite method. Each stringSite method lazily links a call
 * site through a bootstrap method handle and invokes it with an index and a key; the call site's
 * type is (int, long) to String, the same shape as a, which decrypts by index and caches in
 * decoded. Each link, or each link failure, is stored once per slot in Linkage.cells, so later
 * calls reuse the first outcome. The order in the initializer matters: both tables must exist and
 * be filled before any stringSite call.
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

public class StringDecryptor2 {

    private static long keyPartA;
    private static long keyPartB;
    private static int sizeAs;
    /**
     * The three BotRule instances built in the static initializer; resolve and matches share this
     * one array.
     */
    private static final PluginDataFile[] callSites;
    private static final String label;
    private static long secretHi;
    private static long secretLo;
    private static int slotV;
    private static long keyPartC;
    private static long cipherKey;
    private static long keyPartD;
    private static int sizeAp;
    private static long seedD;
    private static int flagU;
    private static int slotAk;
    private static int maskY;
    private static long keyPartE;
    private static int intE;
    /**
     * Base64 cipher text by string index, written by initStrings and read by a on a cache miss.
     */
    private static String[] encoded;
    private static long keyPartS;
    private static int maskAa;
    private static long keyPartAb;
    public static final String marker;
    /**
     * Integer.reverse moves bits 28 to 30 down to bits 3 to 1, giving 14, the size of decoded;
     * lengthB gives the same 14 for encoded.
     */
    private static int lengthA = Integer.reverse(1879048192);
    private static int slotAl;
    private static long keyPartAv;
    private static int slotW;
    private static int sizeAm;
    private static long seedN;
    private static long keyPartZ;
    private static long seedF;
    private static long keyPartAo;
    private static long keyPartAn;
    /**
     * Per-index cache of decrypted strings; null means the entry has not been decrypted yet.
     */
    private static String[] decoded;
    private static int sizeAu;
    private static int slotJ;
    private static long seedC;
    private static int flagT;
    private static long keyPartAr;
    private static int flagAj;
    private static int flagAy;
    private static int sizeM;
    private static int flagAi;
    private static int indexI;
    private static int sizeAd;
    private static int slotAz;
    private static int lengthB = Integer.reverse(1879048192);
    private static int maskAe;
    private static int maskX;
    private static int sizeR;
    private static long keyPartAc;
    private static int sizeO;
    private static int flagAx;
    private static int indexXor;
    private static int maskK;
    /**
     * Evaluates to 0, the index used for marker.
     */
    private static int offsetC2 = 0 >>> 13 | 0 << -13;
    private static long keyPartP;
    private static int sizeAg;

    static {
        // After bit reversal and rotation, the int fields below evaluate to the indices 0 to 13,
        // passed in order to stringSite0 through stringSite13. For example, 1536 >>> 41 shifts by
        // 9 (the distance mod 32) and gives 3, while 1536 << -41 shifts by 23 and overflows to 0,
        // so sizeM is 3.
        seedD = Long.reverse(-4275329875359981853L);
        intE = Integer.reverse(Integer.MIN_VALUE);
        seedF = Long.reverse(7974461111087767267L);
        secretHi = Long.reverse(-6196953087261802496L);
        indexXor = Integer.reverse(-1073741824);
        indexI = Integer.reverse(0);
        slotJ = Integer.reverse(1073741824);
        // Rotating -1 leaves -1, so slotJ & maskK is just slotJ, which is 2; maskY and maskAe act
        // the same way on their partners.
        maskK = -1 >>> 145 | -1 << -145;
        cipherKey = Long.reverse(-4275329875359981853L);
        sizeM = 1536 >>> 41 | 1536 << -41;
        seedN = Long.reverse(-4275329875359981853L);
        sizeO = Integer.reverse(536870912);
        keyPartP = Long.reverse(7974461111087767267L);
        secretLo = Long.reverse(-6196953087261802496L);
        sizeR = (163840 >>> 47 | 163840 << -47) & ~0;
        keyPartS = Long.reverse(-4275329875359981853L);
        flagT = Integer.reverse(0);
        flagU = Integer.reverse(0);
        slotV = Integer.reverse(0);
        slotW = Integer.reverse(Integer.MIN_VALUE);
        maskX = Integer.reverse(1610612736);
        maskY = Integer.reverse(-1);
        keyPartZ = Long.reverse(-4275329875359981853L);
        maskAa = Integer.reverse(-536870912);
        keyPartAb = Long.reverse(7974461111087767267L);
        keyPartAc = Long.reverse(-6196953087261802496L);
        sizeAd = 32768 >>> 12 | 32768 << -12;
        maskAe = -1 >>> 8 | -1 << -8;
        keyPartA = Long.reverse(-4275329875359981853L);
        sizeAg = Integer.reverse(-1879048192);
        keyPartD = Long.reverse(-4275329875359981853L);
        flagAi = Integer.reverse(0);
        flagAj = 0 >>> 8 | 0 << -8;
        slotAk = (0 >>> 253 | 0 << ~253 + 1) & ~0;
        slotAl = Integer.reverse(1073741824);
        sizeAm = Integer.reverse(1342177280);
        keyPartAn = Long.reverse(7974461111087767267L);
        keyPartAo = Long.reverse(-6196953087261802496L);
        sizeAp = (738197504 >>> 122 | 738197504 << -122) & ~0;
        keyPartC = Long.reverse(7974461111087767267L);
        keyPartAr = Long.reverse(-6196953087261802496L);
        sizeAs = Integer.reverse(805306368);
        keyPartE = Long.reverse(-4275329875359981853L);
        sizeAu = Integer.reverse(-1342177280);
        keyPartAv = Long.reverse(7974461111087767267L);
        keyPartB = Long.reverse(-6196953087261802496L);
        flagAx = Integer.reverse(0);
        flagAy = (0 >>> 106 | 0 << -106) & ~0;
        slotAz = 0 >>> 246 | 0 << -246;
        // Both arrays must exist before initStrings writes encoded and before any string site
        // reads decoded.
        decoded = new String[lengthA];
        encoded = new String[lengthB];
        // Must run before the first stringSite call, because a reads encoded[index] when it
        // decrypts.
        initStrings();
        marker = stringSite0(offsetC2, seedD);
        label = stringSite1(intE, seedF ^ secretHi);
        // indexXor evaluates to 3, and indexI, slotW and slotAl evaluate to 0, 1 and 2, so each
        // slot is filled exactly once.
        final PluginDataFile[] rules = new PluginDataFile[indexXor];
        rules[indexI] = new BotRule(stringSite2(slotJ & maskK,
                cipherKey), stringSite3(sizeM, seedN), stringSite4(sizeO,
                        keyPartP ^ secretLo), stringSite5(sizeR, keyPartS), flagT != 0, flagU != 0, new ObfuscatedText2[slotV]);
        rules[slotW] = new BotRule(stringSite6(maskX & maskY,
                keyPartZ), stringSite7(maskAa, keyPartAb ^ keyPartAc), stringSite8(sizeAd & maskAe,
                        keyPartA), stringSite9(sizeAg, keyPartD), flagAi != 0, flagAj != 0, new ObfuscatedText2[slotAk]);
        rules[slotAl] = new BotRule(stringSite10(sizeAm, keyPartAn ^ keyPartAo), stringSite11(sizeAp,
                keyPartC ^ keyPartAr), stringSite12(sizeAs, keyPartE), stringSite13(sizeAu, keyPartAv ^ keyPartB), flagAx != 0, flagAy != 0, new ObfuscatedText2[slotAz]);
        // Assigned only after all three rules exist, so the final field never sees a partly filled
        // array.
        callSites = rules;
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" from bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the DES key material, so different
        // keys at the call sites give different keys. It is computed before the cache check but
        // used only on a miss.
        final long seed = key ^ 0x55L ^ 0x1DD1DB67D684C0E2L;
        // A hit returns the cached instance, so repeated calls for one index do no cipher work.
        if (decoded[index] != null) {
            return decoded[index];
        }
        Cipher cipher = null;
        SecretKeyFactory skf = null;

        try {
            cipher = Cipher.getInstance(new String(new byte[] {
            }, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failing to obtain the cipher or key factory becomes an unchecked exception with a
            // decoded message.
            throw new RuntimeException(StringDecoderG.decodeC("", (byte) 34, 67));
        }
        // Splits the seed into eight big-endian bytes: shifting left by 8*i and then right by 56
        // isolates the i-th byte from the top, so 0x0102030405060708 becomes 01, 02, ... 08.
        byte[] bArray = new byte[8];
        bArray[0] = (byte) (seed >>> 56);
        for (int i = 1; i < 8; i++) {
            bArray[i] = (byte) (seed << 8 * i >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same key and input
        // always give the same output.
        cipher.init(2, skf.generateSecret(new DESKeySpec(bArray)), new IvParameterSpec(new byte[8]));
        // The text is Base64-decoded, decrypted and read as UTF-8. If decryption throws, the
        // exception propagates as declared and nothing is cached for that index.
        decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        return decoded[index];
    }

    /**
     * Wraps a handle to the static method a, whose type is parsed from a decoded descriptor with
     * this class's loader, in a MutableCallSite adapted by asType to the requested type. Any
     * failure becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String inType, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor2.class, new String(new byte[] { 97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringTableG.decodeA("", (byte) 111, 65),
                    StringDecryptor2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.decodeF("", (byte) 111, 70) + inType + StringDecoder16.decodeC("", (byte) 111, 67) + methodType.toString(), e);
        }
    }

    /**
     * Hands the shared rules array to host.createLoader and returns whatever that produces.
     */
    public static ParallelURLClassLoader resolve(ClassLoaderHost host) {
        return host.createLoader(callSites);
    }

    /**
     * Delegates the check to host.matches over the same shared rules array.
     */
    public static boolean matches(ClassLoaderHost host) {
        return host.matches(callSites);
    }

    /**
     * Fills encoded with the Base64 text that a later decrypts by index; the case 0 entries cover
     * indices 0 to 13, which match the fourteen slots.
     */
    private static void initStrings() {
        try {
            seedC = -4073029145135721098L;
            final long key = seedC ^ 0x1DD1DB67D684C0E2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] b = new byte[8];
            b[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                case 0:
                    encoded[0] = StringDecoderG.decodeA("", (byte) 1, 65);
                    encoded[1] = StringDecoder2.decodeD("", (byte) 1, 68);
                    encoded[2] = StringDecoderA2.decodeC("", (byte) 1, 67);
                    encoded[3] = StringDecoderF.decodeE("", (byte) 1, 69);
                    encoded[4] = StringDecoder2.decodeD("", (byte) 1, 68);
                    encoded[5] = StringDecoderD.decodeB("", (byte) 1, 66);
                    encoded[6] = StringDecoder4.decodeE("", (byte) 1, 69);
                    encoded[7] = StringDecoderA2.decodeC("", (byte) 1, 67);
                    encoded[8] = StringDecoderH.decodeE("", (byte) 1, 69);
                    encoded[9] = StringDecoderC.decodeA("", (byte) 1, 65);
                    encoded[10] = StringDecoderI.decodeD("", (byte) 1, 68);
                    encoded[11] = KeyStringDecoder.decodeA("", (byte) 1, 65);
                    encoded[12] = ErrorStrings.decodeF("", (byte) 1, 70);
                    encoded[13] = ErrorStrings.decodeA("", (byte) 1, 65);
                    break;
                case 1:
                    encoded[0] = StringDecoderK.decodeB("", (byte) 1, 66);
                    encoded[1] = StringCipherH.decodeA("", (byte) 1, 65);
                    encoded[2] = TextDecoder.decodeF("", (byte) 1, 70);
                    encoded[3] = StringDecoderEight.decodeB("", (byte) 1, 66);
                    encoded[4] = StringDecoderI.decodeF("", (byte) 1, 70);
                    encoded[5] = StringDecoderA.decodeB("", (byte) 1, 66);
                    encoded[6] = StringDecoderC2.decodeE("", (byte) 1, 69);
                    encoded[7] = StringDecoderL.decodeF("", (byte) 1, 70);
                    encoded[8] = StringDecoderD.decodeD("", (byte) 1, 68);
                    encoded[9] = StringCipherH.decodeC("", (byte) 1, 67);
                    encoded[10] = KeyStringDecoder.decodeB("", (byte) 1, 66);
                    encoded[11] = StringDecoderE.decodeE("", (byte) 1, 69);
                    encoded[12] = StringDecoder16.decodeC("", (byte) 1, 67);
                    encoded[13] = StringDecoder19.decodeE("", (byte) 1, 69);
                    break;
                case 2:
                    encoded[0] = StringDecoderG.decodeC("", (byte) 1, 67);
                    break;
                case 4:
                    encoded[0] = StringDecoderB3.decodeE("", (byte) 1, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Throws the original Throwable unwrapped. During class initialization a non-Error
            // therefore surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows t unchanged: T is inferred as RuntimeException at the call site, so checked
     * exceptions need no declaration. The RuntimeException return type only lets callers write
     * throw rethrow(...); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on first use, then invokes its target with (i, l) and returns the string.
     */
    private static String stringSite0(int i, long l) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                // The bootstrap gets the lookup, an empty name and the (int, long) to String type;
                // Linkage.site rejects any result that is not a CallSite of exactly that type.
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // The LinkageError is stored, so every later call rethrows it from get instead of
                // trying to link again.
                link = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which site
            // checked at link time.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            // Passes the throwable on unchanged, so exceptions from decryption reach the caller
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of bootstrapType's shape once and caches it in cell 1. A reflective
     * failure is first converted to the matching LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor2.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape of the bootstrap methods in this
     * class.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The call-site type (int, long) to String; site compares each linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same pattern as stringSite0 but using cell 2, because cell 1 holds the bootstrap handle.
     * From here on, stringSiteN uses cell N+1.
     */
    private static String stringSite1(int i, long l) {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite2(int i, long l) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite3(int i, long l) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite4(int i, long l) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite5(int i, long l) {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite6(int i, long l) {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite7(int i, long l) {
        Linkage link = Linkage.cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite8(int i, long l) {
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite9(int i, long l) {
        Linkage link = Linkage.cells.get(10);
        if (link == null) {
            try {
                link = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite10(int i, long l) {
        Linkage link = Linkage.cells.get(11);
        if (link == null) {
            try {
                link = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite11(int i, long l) {
        Linkage link = Linkage.cells.get(12);
        if (link == null) {
            try {
                link = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite12(int i, long l) {
        Linkage link = Linkage.cells.get(13);
        if (link == null) {
            try {
                link = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 14, the last of the fifteen cells.
     */
    private static String stringSite13(int i, long l) {
        Linkage link = Linkage.cells.get(14);
        if (link == null) {
            try {
                link = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable record of one link attempt: either the linked value or the LinkageError it
     * produced.
     */
    private static final class Linkage {

        /**
         * Fifteen slots: cell 0 and cells 2 to 14 hold the fourteen string sites, and cell 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first writer win a race; rereading the slot makes
         * losing threads use the winner's value, so every thread sees one outcome per cell.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails every caller the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects args as lookup, name and type, so args[2] is the type the target must equal. An
         * Error passes through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) value;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IncompatibleClassChangeError is the default, and the later checks replace it,
         * so NoSuchMethodException becomes NoSuchMethodError with the same message. The cause is
         * set to the exception's own cause if it has one, otherwise to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same trick as rethrow: throws the throwable unchanged behind a RuntimeException return
         * type so that callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
