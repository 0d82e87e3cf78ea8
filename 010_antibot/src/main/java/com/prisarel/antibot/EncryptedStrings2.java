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

public class EncryptedStrings2 {

    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static long decryptKey;
    private static final ProfileSettings[] siteTable;

    private static int stringCount = (56 >>> 98 | 56 << ~98 + 1) & ~0;
    private static int encryptedCount = Integer.reverse(1879048192);
    private static int keyMaskA = Integer.reverse(0);
    private static int maskK = Integer.reverse(Integer.MIN_VALUE);
    private static int sizeA = Integer.reverse(-1073741824);
    private static int maskE = Integer.reverse(536870912);
    private static int indexB = Integer.MIN_VALUE >>> 94 | Integer.MIN_VALUE << ~94 + 1;
    private static int maskA = Integer.reverse(-1879048192);
    private static int maskF = (2048 >>> 168 | 2048 << ~168 + 1) & ~0;
    private static int maskI = Integer.reverse(-1);
    private static int flagA = (0 >>> 15 | 0 << ~15 + 1) & ~0;
    private static int maskD = (-1 >>> 125 | -1 << ~125 + 1) & ~0;
    private static int maskM = (-2147483645 >>> 95 | -2147483645 << ~95 + 1) & ~0;
    private static int indexA = Integer.reverse(0);
    private static int flagD = (0 >>> 53 | 0 << -53) & ~0;
    private static int maskJ = Integer.reverse(1610612736);
    private static int indexC = (0 >>> 179 | 0 << -179) & ~0;
    private static int maskC = (5 >>> 192 | 5 << ~192 + 1) & ~0;
    private static int maskG = Integer.reverse(-805306368);
    private static int indexF = Integer.reverse(805306368);
    private static int indexE = (512 >>> 232 | 512 << -232) & ~0;
    private static int indexD = Integer.reverse(-1342177280);
    private static int maskL = Integer.reverse(1342177280);
    private static int indexG = (2097152 >>> 149 | 2097152 << ~149 + 1) & ~0;
    private static int indexI = (0 >>> 249 | 0 << ~249 + 1) & ~0;
    private static int maskH = (-1 >>> 133 | -1 << -133) & ~0;
    private static int indexH = 0 >>> 22 | 0 << -22;
    private static int maskB = (402653184 >>> 219 | 402653184 << ~219 + 1) & ~0;
    private static int flagF = Integer.reverse(0);
    private static int flagB = (0 >>> 20 | 0 << -20) & ~0;
    private static int flagE = (0 >>> 165 | 0 << ~165 + 1) & ~0;
    private static int flagC = (0 >>> 94 | 0 << ~94 + 1) & ~0;
    private static long keyHigh = Long.reverse(-736037492026355514L);
    private static long keyLow = Long.reverse(2882303761517117440L);
    private static long keyC = Long.reverse(-2465419748936625978L);
    private static long keyD = Long.reverse(-2465419748936625978L);
    private static long keyE = Long.reverse(-2465419748936625978L);
    private static long keyG = Long.reverse(-736037492026355514L);
    private static long keyJ = Long.reverse(2882303761517117440L);
    private static long keyI = Long.reverse(-2465419748936625978L);
    private static long keyF = Long.reverse(-2465419748936625978L);
    private static long seedD = Long.reverse(-736037492026355514L);
    private static long seedB = Long.reverse(2882303761517117440L);
    private static long seedH = Long.reverse(-736037492026355514L);
    private static long seedM = Long.reverse(2882303761517117440L);
    private static long seedL = Long.reverse(-736037492026355514L);
    private static long seedK = Long.reverse(2882303761517117440L);
    private static long seedC = Long.reverse(-736037492026355514L);
    private static long seedF = Long.reverse(2882303761517117440L);
    private static long seedG = Long.reverse(-736037492026355514L);
    private static long seedE = Long.reverse(2882303761517117440L);
    private static long seedJ = Long.reverse(-736037492026355514L);
    private static long seedI = Long.reverse(2882303761517117440L);
    private static long keyH = Long.reverse(-2465419748936625978L);
    private static int seedA = Integer.reverse(-1);

    private static final String decodedLabelA;

    public static final String decodedLabelB;

    static {
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        try {
            decryptKey = 7136629118594487215L;
            long mixedKey = decryptKey ^ 0x541dd202b5eec5a1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first round runs; the other cases are never reached
            for (int s = 0, e = 1; s < e; s++) {
                switch (s) {
                    case 0:
                        encryptedStrings[0] = DebugTextDecoder.C("", (byte) 49, 67);
                        encryptedStrings[1] = BootstrapErrorPrefix.B("", (byte) 49, 66);
                        encryptedStrings[2] = ReflectionNames.B("", (byte) 49, 66);
                        encryptedStrings[3] = CipherErrorMessages.C("", (byte) 49, 67);
                        encryptedStrings[4] = HintStringDecoder.A("", (byte) 49, 65);
                        encryptedStrings[5] = StringDecoder10.E("", (byte) 49, 69);
                        encryptedStrings[6] = StringDecoderQ.C("", (byte) 49, 67);
                        encryptedStrings[7] = StringDecoderQ.C("", (byte) 49, 67);
                        encryptedStrings[8] = HintStringDecoder.C("", (byte) 49, 67);
                        encryptedStrings[9] = StringDecoder06.D("", (byte) 49, 68);
                        encryptedStrings[10] = ByteStringDecoder.F("", (byte) 49, 70);
                        encryptedStrings[11] = LookupMessages.F("", (byte) 49, 70);
                        encryptedStrings[12] = FailureTextDecoder.B("", (byte) 49, 66);
                        encryptedStrings[13] = FieldNameStrings.E("", (byte) 49, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder06.E("", (byte) 49, 69);
                        encryptedStrings[1] = StringDecoder10.B("", (byte) 49, 66);
                        encryptedStrings[2] = LookupMessages.F("", (byte) 49, 70);
                        encryptedStrings[3] = LookupMessages.C("", (byte) 49, 67);
                        encryptedStrings[4] = DetailMessageDecoder.D("", (byte) 49, 68);
                        encryptedStrings[5] = StringDecoder06.D("", (byte) 49, 68);
                        encryptedStrings[6] = ErrorStringDecoder.D("", (byte) 49, 68);
                        encryptedStrings[7] = StringDecoder10.E("", (byte) 49, 69);
                        encryptedStrings[8] = DetailMessageDecoder.A("", (byte) 49, 65);
                        encryptedStrings[9] = ByteStringDecoder.C("", (byte) 49, 67);
                        encryptedStrings[10] = StringDecoder06.A("", (byte) 49, 65);
                        encryptedStrings[11] = DetailMessageDecoder.F("", (byte) 49, 70);
                        encryptedStrings[12] = FieldNameStrings.D("", (byte) 49, 68);
                        encryptedStrings[13] = DescriptorDecoder2.F("", (byte) 49, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = CaptchaLogStringDecoder.A("", (byte) 49, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.D("", (byte) 49, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
        decodedLabelA = stringSite0(keyMaskA & maskD, keyC);
        decodedLabelB = stringSite1(maskK, keyHigh ^ keyLow);
        siteTable = new ProfileSettings[sizeA];
        siteTable[indexC] = new ConnectionProfile(stringSite2(indexE, keyD),
                stringSite3(maskB & seedA, keyE),
                stringSite4(maskE, keyG ^ keyJ),
                stringSite5(maskC & maskI, keyI),
                flagB != 0,
                flagF != 0,
                new TaggedString[indexH]);
        siteTable[indexG] = new ConnectionProfile(stringSite6(maskJ, seedJ ^ seedI),
                stringSite7(maskM & maskH, keyH),
                stringSite8(maskF, seedD ^ seedB),
                stringSite9(maskA, seedH ^ seedM),
                flagD != 0,
                flagC != 0,
                new TaggedString[indexA]);
        siteTable[indexB] = new ConnectionProfile(stringSite10(maskL, seedL ^ seedK),
                stringSite11(maskG, seedC ^ seedF),
                stringSite12(indexF, keyF),
                stringSite13(indexD, seedG ^ seedE),
                flagA != 0,
                flagE != 0,
                new TaggedString[indexI]);
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 20 ^ 0x541dd202b5eec5a1L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.D("", (byte) 87, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the string call sites; binds them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup caller, String callName, MethodType callType) {
        try {
            return new MutableCallSite(caller.findStatic(EncryptedStrings2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DebugTextDecoder.A("", (byte) 0, 65), EncryptedStrings2.class.getClassLoader())).asType(callType));
        } catch (Exception e) {
            throw new RuntimeException(ConfigStringDecoder.D("", (byte) 0, 68) + callName + CaptchaLogStringDecoder.E("", (byte) 0, 69) + callType.toString(), e);
        }
    }

    public static ParallelUrlClassLoader createClassLoader(ClassLoaderProvider owner) {
        return owner.createClassLoader(siteTable);
    }

    public static boolean matchesProfiles(ClassLoaderProvider owner) {
        return owner.matchesProfiles(siteTable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String stringSite0(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object handle = CallSiteLinker.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings2.class, "", EncryptedStrings2.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                handle = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                handle = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) ((CallSiteLinker) handle).get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String stringSite1(int key, long seed) {
        Object callSite = CallSiteLinker.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(2, null, e);
            }
        }
        CallSite s;
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite2(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite3(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite4(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite5(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite6(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite7(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite8(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite9(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite10(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite11(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(12);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite12(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(13);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(13, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite13(int key, long seed) {
        CallSite s;
        Object callSite = CallSiteLinker.cells.get(14);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings2.stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinker.keep(14, null, e);
            }
        }
        try {
            s = (CallSite) ((CallSiteLinker) callSite).get();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
        try {
            return (String) s.getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle boot, Object ... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object ... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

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
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        @SuppressWarnings(value={"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
