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

import lombok.Generated;

public class FaultRecord {
    private final Throwable cause;

    @Generated
    public Throwable getCause() {
        return this.cause;
    }

    private static int zeroMask = Integer.reverse(0);

    private final int level;

    @Generated
    public int getLevel() {
        return this.level;
    }

    private final boolean flag;

    @Generated
    public boolean isFlag() {
        return this.flag;
    }

    @Override
    @Generated
    public String toString() {
        return decodeSite0(zeroMask & maskA, keyD) + this.isFlag() + decodeSite1(valueE, keyF ^ keyG) + this.getLevel() + decodeSite2(maskH & maskI, keyJ) + this.getTimestamp() + decodeSite3(maskK & maskL, keyM) + this.getCause() + decodeSite4(valueN, keyO ^ keyP);
    }

    private final long timestamp;

    @Generated
    public long getTimestamp() {
        return this.timestamp;
    }

    private static int maskA;
    private static long keyD;
    private static int valueE;
    private static long keyF;
    private static long keyG;
    private static int maskH;
    private static int maskI;
    private static long keyJ;
    private static int maskK;
    private static int maskL;
    private static long keyM;
    private static int valueN;
    private static long keyO;
    private static long keyP;
    private static int arraySize;
    private static int cacheSize;

    private static long seedC;

    private static String[] decodedStrings;

    private static String[] encodedStrings;

    @Generated
    public FaultRecord(final boolean flag, final int level, final long timestamp, final Throwable cause) {
        this.flag = flag;
        this.level = level;
        this.timestamp = timestamp;
        this.cause = cause;
    }

    public FaultRecord(final boolean flag, final int level, final long timestamp) {
        this(flag, level, timestamp, null);
    }

    // Decrypts the string at the given index once and caches the result
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
    {
        long key = seed ^ 0xcL ^ 0xa1d4ddd0cef441fbL;
        if (decodedStrings[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory factory;
            try
            {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (18 + 51), (byte) (78 + 5),
                        (byte) (38 + 9), (byte) (48 + 19), (byte) (14 + 52), (byte) (37 + 30), (byte) (42 + 5),
                        (byte) (66 + 14), (byte) (7 + 68), (byte) (2 + 65), (byte) (61 + 22), 53, (byte) (43 + 37), 97,
                        (byte) (78 + 22), (byte) (99 + 1), (byte) (87 + 18), (byte) (19 + 91), (byte) (67 + 36)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (64 + 19)},
                        StandardCharsets.UTF_8));
            }
            catch (final Exception e)
            {
                throw new RuntimeException(CString.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u0858\u083b\u0856\u0856\u0862\u084f\u0845\u085d\u0833\u0846",
                        (byte) 69, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            seedC = -6087941226387832112L;  // 基础种子
            long key = seedC ^ 0xa1d4ddd0cef441fbL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (13 + 56),
                    (byte) (61 + 22), 47, (byte) (32 + 35), (byte) (29 + 37), (byte) (54 + 13), (byte) (35 + 12), 80,
                    (byte) (29 + 46), (byte) (53 + 14), (byte) (31 + 52), (byte) (25 + 28), (byte) (8 + 72),
                    (byte) (56 + 41), (byte) (39 + 61), (byte) (23 + 77), (byte) (9 + 96), (byte) (92 + 18),
                    (byte) (70 + 33)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (32 + 36), 69, 83},
                    StandardCharsets.UTF_8));

            byte[] key_bytes = new byte[8];
            key_bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                key_bytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key_bytes)), new IvParameterSpec(new byte[8]));

            // only the first pass runs; the later cases are never reached
            int count = 1;
            for (int step = 0; step < count; step++)
            {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = GenKey.decryptString("\u0499\u0492\u0475\u046f\u0464\u048d\u0462\u0496\u04a2\u0463\u04a9\u0475\u049b\u0469\u04a5\u048f\u0481\u04ae\u04af\u04a9\u0494\u0467\u0497\u0489\u04ad\u0485\u0470\u04b6\u0494\u04bc\u04b5\u04a8",
                                (byte) 38, 68);
                        encodedStrings[1] = Client.decode("\u013b\u00fc\u0123\u0135\u0108\u014a\u0125\u0116\u0145\u0125\u0121\u0147\u013e\u0128\u0112\u0129\u0133\u011e\u0147\u0121\u0128\u0147\u011e\u011f",
                                (byte) 38, 65);
                        encodedStrings[2] = TextCipher.decode("\u045d\u047a\u045e\u046c\u0484\u045d\u0458\u0467\u0464\u049d\u0496\u0463\u0465\u0487\u0476\u049d\u048b\u0471\u0485\u049c\u0486\u0496\u049f\u04b4\u0472\u04a4\u0479\u0493\u04ba\u048f\u04bc\u047c",
                                (byte) 38, 67);
                        encodedStrings[3] = CharShift.decode("\u0548\u054d\u0518\u0533\u0528\u053f\u0518\u052f\u0541\u0545\u0537\u0541\u0536\u0528\u0526\u053f\u054b\u0544\u0542\u052e\u0539\u056e\u0535\u0536",
                                (byte) 38, 70);
                        encodedStrings[4] = KeyedText.decode("\u048e\u0498\u0490\u049d\u0463\u0492\u046e\u0480\u0468\u0479\u0465\u046f",
                                (byte) 38, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringMask.decode("\u0554\u054d\u0530\u052a\u051f\u0548\u051d\u0551\u055d\u051e\u0564\u0530\u0556\u0524\u0560\u054a\u053c\u0569\u056a\u0564\u054f\u052b\u055f\u0566\u0530\u0553\u052e\u0573\u0548\u054b\u0574\u0569\u054b\u0557\u053a\u057b\u056c\u0560\u0537\u054c\u053a\u0552\u057f\u054a",
                                (byte) 38, 69);
                        encodedStrings[1] = ShiftedText.decode("\u0497\u0458\u047f\u0491\u0464\u04a6\u0481\u0472\u04a1\u0481\u047c\u0476\u0466\u04ae\u0499\u048e\u04af\u04a7\u0490\u047b\u04a0\u048c\u0495\u04a2\u046a\u04a1\u0498\u04ac\u0489\u0498\u0496\u0489",
                                (byte) 38, 67);
                        encodedStrings[2] = CodedText.decode("\u0101\u011e\u0102\u0110\u0128\u0101\u00fc\u010b\u0108\u0141\u013a\u0107\u0109\u012b\u011a\u0141\u012f\u0115\u0129\u0140\u012a\u0136\u011a\u0159\u011c\u014b\u013a\u0148\u0120\u0161\u0136\u0143",
                                (byte) 38, 65);
                        encodedStrings[3] = Client.decode("\u0131\u0136\u0101\u011c\u0111\u0128\u0101\u0118\u012a\u012e\u0120\u013d\u012b\u0128\u014f\u0153\u014e\u0155\u010d\u012c\u0139\u0131\u011e\u011f",
                                (byte) 38, 65);
                        encodedStrings[4] = MaskedText.decode("\u052d\u054c\u053a\u0531\u0560\u0539\u0557\u0560\u051f\u0561\u0535\u052a",
                                (byte) 38, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = XorText.decode("\u0143\u0146\u0122\u0125\u0117\u0120\u0132\u0102\u0124\u013d\u011d\u0117\u0125\u010e\u0142\u0131\u0133\u0111\u010d\u010f\u0152\u0157\u011e\u011f",
                                (byte) 38, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ScrambledText.decode("\u011b\u0126\u0135\u0107\u0114\u013d\u0148\u011b\u0136\u0145\u010c\u014c\u0110\u0120\u0110\u0110\u0141\u0142\u014e\u014b\u0124\u0147\u011e\u011f",
                                (byte) 38, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (final Throwable t)
        {
            throw rethrow(t);
        }
    }

    static
    {
        {
            maskA = ((-1 >>> 177) | (-1 << -177)) & ~0;
            keyD = Long.reverse(4269779536219128277L);
            valueE = (131072 >>> 145) | (131072 << ((~145) + 1));
            keyF = Long.reverse(811015022398587349L);
            keyG = Long.reverse(3458764513820540928L);
            maskH = Integer.reverse(1073741824);
            maskI = Integer.reverse(-1);
            keyJ = Long.reverse(4269779536219128277L);
            maskK = Integer.reverse(-1073741824);
            maskL = ((-1 >>> 235) | (-1 << -235)) & ~0;
            keyM = Long.reverse(4269779536219128277L);
            valueN = Integer.reverse(536870912);
            keyO = Long.reverse(811015022398587349L);
            keyP = Long.reverse(3458764513820540928L);
            arraySize = Integer.reverse(-1610612736);
            cacheSize = ((-2147483646 >>> 223) | (-2147483646 << -223)) & ~0;
            decodedStrings = new String[arraySize];
            encodedStrings = new String[cacheSize];
            initStrings();
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
    {
        throw (T) t;
    }

    // Bootstrap method: links each call site to a(int, long)
    private static Object c(final MethodHandles.Lookup lookupObj, final String targetName, final MethodType methodType)
    {
        try
        {
            return new MutableCallSite(lookupObj.findStatic(FaultRecord.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CString.decode("\u04a3\u04c5\u04c7\u04a7\u04cb\u04ea\u04e2\u04f8\u04e4\u04b3\u04f1\u04e7\u04f5\u04ef\u04b8\u04dd\u04ff\u04fe\u04f6\u04fc\u04f6\u04cb",
                    (byte) 66, 68), FaultRecord.class.getClassLoader())).asType(methodType));
        }
        catch (final Exception classLoader)
        {
            throw new RuntimeException(MaskedString.decode("\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u04d7\u04ba\u04d5\u04d5\u04e1\u04ce\u04c4\u04dc\u04b2\u04c5\u015a",
                    (byte) 66, 65) + targetName + PackedText.decode("\u013d", (byte) 66, 65) + methodType.toString(), classLoader);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        Object klassAux0Obj = CallSiteCache.cells.get(1);
        if (klassAux0Obj == null)
        {
            try {
                klassAux0Obj = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FaultRecord.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException klassAux0Obj2)
            {
                klassAux0Obj = CallSiteCache.keep(1, null, CallSiteCache.failure(klassAux0Obj2));
            }
            catch (LinkageError klassAux0Obj2)
            {
                klassAux0Obj = CallSiteCache.keep(1, null, klassAux0Obj2);
            }
        }
        return (MethodHandle) ((CallSiteCache) klassAux0Obj).get();
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        });
    }

    private static MethodType decryptType()
    {
        return MethodType.methodType(String.class, new Class[]{
                Integer.TYPE, Long.TYPE,
        });
    }

    private static String decodeSite0(final int n, final long n2)
    {
        Object returnVoid = CallSiteCache.cells.get(0);
        if (returnVoid == null)
        {
            try
            {
                returnVoid = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            }
            catch (LinkageError returnVoid2)
            {
                returnVoid = CallSiteCache.keep(0, null, returnVoid2);
            }
        }
        try
        {
            return (String) ((CallSite) ((CallSiteCache) returnVoid).get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable returnVoid3)
        {
            throw CallSiteCache.pass(returnVoid3);
        }
    }

    private static String decodeSite1(final int n, final long n2)
    {
        Object returnVoid = CallSiteCache.cells.get(2);
        if (returnVoid == null)
        {
            try
            {
                returnVoid = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            }
            catch (LinkageError returnVoid2)
            {
                returnVoid = CallSiteCache.keep(2, null, returnVoid2);
            }
        }
        try
        {
            return (String) ((CallSite) ((CallSiteCache) returnVoid).get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable returnVoid3)
        {
            throw CallSiteCache.pass(returnVoid3);
        }
    }

    private static String decodeSite2(final int n, final long n2)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            }
            catch (LinkageError ex)
            {
                callSiteCache = CallSiteCache.keep(3, null, ex);
            }
        }
        try
        {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable ex2)
        {
            throw CallSiteCache.pass(ex2);
        }
    }

    private static String decodeSite3(final int n, final long n2)
    {
        Object returnVoid = CallSiteCache.cells.get(4);
        if (returnVoid == null)
        {
            try
            {
                returnVoid = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            }
            catch (LinkageError returnVoidcache)
            {
                returnVoid = CallSiteCache.keep(4, null, returnVoidcache);
            }
        }
        try
        {
            return (String) ((CallSite) ((CallSiteCache) returnVoid).get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable returnVoid3)
        {
            throw CallSiteCache.pass(returnVoid3);
        }
    }

    private static String decodeSite4(final int n, final long n2)
    {
        Object returnVoid = CallSiteCache.cells.get(5);
        if (returnVoid == null)
        {
            try
            {
                returnVoid = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            }
            catch (LinkageError returnVoidcache)
            {
                returnVoid = CallSiteCache.keep(5, null, returnVoidcache);
            }
        }
        try
        {
            return (String) ((CallSite) ((CallSiteCache) returnVoid).get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable returnVoid3)
        {
            throw CallSiteCache.pass(returnVoid3);
        }
    }

    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int i, final Object value, final LinkageError error)
        {
            CallSiteCache.cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(i);
        }

        Object get()
        {
            if (this.error != null)
            {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array)
        {
            try
            {
                Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(array[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array)
        {
            try
            {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            Object error;
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            else {
                error = new IncompatibleClassChangeError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            ((LinkageError) error).initCause((ex.getCause() == null) ? ex : ex.getCause());
            return (LinkageError) error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T
        {
            throw (T) t;
        }

        static
        {
            cells = new AtomicReferenceArray<>(6);
        }
    }
}
