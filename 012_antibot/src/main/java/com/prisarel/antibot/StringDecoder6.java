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

public class StringDecoder6 {

    private static long ruleThreeThirdKey;
    private static int ruleOneFlag;
    private static int ruleOneFirstIndex;
    private static int decodedStringCount = 28672 >>> 75 | 28672 << -75;
    private static int ruleThreeFlag;
    private static final String TITLE;
    private static int ruleOneSecondIndex;
    private static long ruleThreeThirdKeyMask;
    private static long ruleTwoFourthKey;
    private static int ruleTwoSecondIndex;
    private static String[] encodedStrings;
    private static int encodedStringCount = (939524096 >>> 122 | 939524096 << -122) & -1;
    private static int ruleTwoFlag;
    private static long ruleThreeSecondKeyMask;
    private static int ruleTwoSecondMask;
    private static int titleIndex = 0 >>> 225 | 0 << -225;
    private static final ServerInfo2[] ruleTable;
    private static int ruleCount;
    private static int ruleThreeSegmentCount;
    public static final String NAME;
    private static long ruleOneThirdKeyMask;
    private static long ruleTwoFirstKeyMask;
    private static long ruleTwoThirdKeyMask;
    private static int ruleThreeFourthIndex;
    private static int ruleThreeSlot;
    private static long ruleTwoSecondKey;
    private static long ruleTwoThirdKey;
    private static int ruleTwoThirdIndex;
    private static long ruleTwoFirstKey;
    private static int ruleOneFourthIndex;
    private static int nameIndex;
    private static long nameKeyMask;
    private static long ruleThreeFirstKey;
    private static int ruleThreeFirstIndex;
    private static int ruleThreeSecondIndex;
    private static long titleKey;
    private static long ruleThreeSecondKey;
    private static long ruleThreeFourthKey;
    private static long ruleOneFirstKey;
    // Cache filled lazily by a(int, long)
    private static String[] decodedStrings;
    private static int ruleOneSlot;
    private static long cipherSeed;
    private static long nameKey;
    private static int ruleThreeThirdIndex;
    private static int ruleTwoSlot;
    private static int ruleOneThirdIndex;
    private static int ruleTwoFourthIndex;
    private static long ruleOneFourthKey;
    private static long ruleOneSecondKey;
    private static int titleMask = Integer.reverse(-1);
    private static long ruleTwoFourthKeyMask;
    private static int ruleOneSecondMask;
    private static int ruleTwoFirstIndex;
    private static long ruleOneThirdKey;
    private static int ruleOneSegmentCount;
    private static int ruleTwoSegmentCount;
    private static long ruleThreeFourthKeyMask;

    static {
        titleKey = Long.reverse(-1930229972543879358L);
        nameIndex = Integer.reverse(Integer.MIN_VALUE);
        nameKey = Long.reverse(-4380188169833429182L);
        nameKeyMask = Long.reverse(2738188573441261568L);
        ruleCount = 48 >>> 4 | 48 << -4;
        ruleOneSlot = ((0 >>> 59 | 0 << -59)) & -1;
        ruleOneFirstIndex = Integer.reverse(1073741824);
        ruleOneFirstKey = Long.reverse(-1930229972543879358L);
        ruleOneSecondIndex = ((786432 >>> 242 | 786432 << -242)) & -1;
        ruleOneSecondMask = -1 >>> 130 | -1 << -130;
        ruleOneSecondKey = Long.reverse(-1930229972543879358L);
        ruleOneThirdIndex = Integer.reverse(536870912);
        ruleOneThirdKey = Long.reverse(-4380188169833429182L);
        ruleOneThirdKeyMask = Long.reverse(2738188573441261568L);
        ruleOneFourthIndex = Integer.reverse(-1610612736);
        ruleOneFourthKey = Long.reverse(-1930229972543879358L);

        ruleOneFlag = 0 >>> 199 | 0 << -199;
        ruleOneSegmentCount = Integer.reverse(0);

        ruleTwoSlot = 1024 >>> 74 | 1024 << -74;
        ruleTwoFirstIndex = Integer.reverse(1610612736);

        ruleTwoFirstKey = Long.reverse(-4380188169833429182L);
        ruleTwoFirstKeyMask = Long.reverse(2738188573441261568L);
        ruleTwoSecondIndex = Integer.reverse(-536870912);
        ruleTwoSecondMask = -1 >>> 145 | -1 << -145;
        ruleTwoSecondKey = Long.reverse(-1930229972543879358L);
        ruleTwoThirdIndex = Integer.reverse(268435456);

        ruleTwoThirdKey = Long.reverse(-4380188169833429182L);
        ruleTwoThirdKeyMask = Long.reverse(2738188573441261568L);
        ruleTwoFourthIndex = 288 >>> 69 | 288 << -69;
        ruleTwoFourthKey = Long.reverse(-4380188169833429182L);
        ruleTwoFourthKeyMask = Long.reverse(2738188573441261568L);
        ruleTwoFlag = Integer.reverse(0);
        ruleTwoSegmentCount = Integer.reverse(0);
        ruleThreeSlot = Integer.reverse(1073741824);
        ruleThreeFirstIndex = Integer.reverse(1342177280);
        ruleThreeFirstKey = Long.reverse(-1930229972543879358L);

        ruleThreeSecondIndex = ((2816 >>> 168 | 2816 << -168)) & -1;
        ruleThreeSecondKey = Long.reverse(-4380188169833429182L);
        ruleThreeSecondKeyMask = Long.reverse(2738188573441261568L);
        ruleThreeThirdIndex = Integer.reverse(805306368);
        ruleThreeThirdKey = Long.reverse(-4380188169833429182L);
        ruleThreeThirdKeyMask = Long.reverse(2738188573441261568L);
        ruleThreeFourthIndex = Integer.reverse(-1342177280);
        ruleThreeFourthKey = Long.reverse(-4380188169833429182L);
        ruleThreeFourthKeyMask = Long.reverse(2738188573441261568L);
        ruleThreeFlag = Integer.reverse(0);
        ruleThreeSegmentCount = 0 >>> 17 | 0 << -17;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        loadEncodedStrings();
        TITLE = decodeTitle(titleIndex & titleMask, titleKey);
        NAME = decodeName(nameIndex, nameKey ^ nameKeyMask);
        final ServerInfo2[] servers = new ServerInfo2[ruleCount];
        servers[ruleOneSlot] = new ProtectedEntry(decodeRuleOneFirst(ruleOneFirstIndex, ruleOneFirstKey), decodeRuleOneSecond(ruleOneSecondIndex & ruleOneSecondMask, ruleOneSecondKey), decodeRuleOneThird(ruleOneThirdIndex, ruleOneThirdKey ^ ruleOneThirdKeyMask), decodeRuleOneFourth(ruleOneFourthIndex, ruleOneFourthKey), ruleOneFlag != 0, new TextSegments[ruleOneSegmentCount]);
        servers[ruleTwoSlot] = new ProtectedEntry(decodeRuleTwoFirst(ruleTwoFirstIndex, ruleTwoFirstKey ^ ruleTwoFirstKeyMask), decodeRuleTwoSecond(ruleTwoSecondIndex & ruleTwoSecondMask, ruleTwoSecondKey), decodeRuleTwoThird(ruleTwoThirdIndex, ruleTwoThirdKey ^ ruleTwoThirdKeyMask), decodeRuleTwoFourth(ruleTwoFourthIndex, ruleTwoFourthKey ^ ruleTwoFourthKeyMask), ruleTwoFlag != 0, new TextSegments[ruleTwoSegmentCount]);
        servers[ruleThreeSlot] = new ProtectedEntry(decodeRuleThreeFirst(ruleThreeFirstIndex, ruleThreeFirstKey), decodeRuleThreeSecond(ruleThreeSecondIndex, ruleThreeSecondKey ^ ruleThreeSecondKeyMask), decodeRuleThreeThird(ruleThreeThirdIndex, ruleThreeThirdKey ^ ruleThreeThirdKeyMask), decodeRuleThreeFourth(ruleThreeFourthIndex, ruleThreeFourthKey ^ ruleThreeFourthKeyMask), ruleThreeFlag != 0, new TextSegments[ruleThreeSegmentCount]);
        ruleTable = servers;
    }

    // Looked up by name from bootstrap, so the name must stay "a"
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long derivedKey = seed ^ 0x64L ^ 0x8d4985ee806f5c9aL;

        if (decodedStrings[index] != null) {
            return decodedStrings[index];
        }

        final Cipher cipher;
        final SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC.unscramble("", (byte) 19, 69));
        }

        final byte[] key = new byte[8];
        key[0] = (byte) (derivedKey >>> 56);
        for (int i = 1; i < 8; i++) {
            key[i] = (byte) (derivedKey << i * 8 >>> 56);
        }
        final IvParameterSpec iv = new IvParameterSpec(new byte[8]);

        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), iv);
        decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return decodedStrings[index];
    }

    // Binds a call site to the decoder method a(int, long)
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder6.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.restore("", (byte) 87, 70), StringDecoder6.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherF.decrypt("", (byte) 87, 66) + name + ByteStringDecoder2.restore("", (byte) 87, 70) + type.toString(), e);
        }
    }

    public static boolean matchesContext(final ClassLoaderFactory classLoaderFactory) {
        return classLoaderFactory.matches(ruleTable);
    }

    public static PluginClassLoader resolveRules(final ClassLoaderFactory classLoaderFactory) {
        return classLoaderFactory.load(ruleTable);
    }

    private static void loadEncodedStrings() {
        try {
            cipherSeed = 4819887240447421635L;
            final long seed = cipherSeed ^ 0x8d4985ee806f5c9aL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), iv);
            final int passes = 1;
            for (int opcode = 0; opcode < passes; opcode++) {
                switch (opcode) {
                    case 0:
                        encodedStrings[0] = StringDecoderC.restore("", (byte) 7, 70);
                        encodedStrings[1] = StringDecoderC2.decrypt("", (byte) 7, 66);
                        encodedStrings[2] = StringTableDecoder.restore("", (byte) 7, 70);
                        encodedStrings[3] = StringDecoderJ.decipher("", (byte) 7, 67);
                        encodedStrings[4] = StringDecoderB3.unscramble("", (byte) 7, 69);
                        encodedStrings[5] = StringDecoderC.unscramble("", (byte) 7, 69);
                        encodedStrings[6] = StringDecoder.decipher("", (byte) 7, 67);
                        encodedStrings[7] = ByteStringDecoder2.restore("", (byte) 7, 70);
                        encodedStrings[8] = StringDecoderH.decrypt("", (byte) 7, 66);
                        encodedStrings[9] = StringDecoderE.restore("", (byte) 7, 70);
                        encodedStrings[10] = StringDecoder2.unscramble("", (byte) 7, 69);
                        encodedStrings[11] = StringDecoderD.unmask("", (byte) 7, 68);
                        encodedStrings[12] = StringCipherF.unmask("", (byte) 7, 68);
                        encodedStrings[13] = DescriptorDecoder2.decode("", (byte) 7, 65);
                        break;

                    case 1:
                        encodedStrings[0] = StringDecoderG.unscramble("", (byte) 7, 69);
                        encodedStrings[1] = ChatStringsB.decrypt("", (byte) 7, 66);
                        encodedStrings[2] = StringDecoderA3.unmask("", (byte) 7, 68);
                        encodedStrings[3] = StringDecoderG.restore("", (byte) 7, 70);
                        encodedStrings[4] = StringDecoderC.unscramble("", (byte) 7, 69);
                        encodedStrings[5] = StringDecoderC.restore("", (byte) 7, 70);
                        encodedStrings[6] = ChatStringsB.unmask("", (byte) 7, 68);
                        encodedStrings[7] = StringDecoderJ.decrypt("", (byte) 7, 66);
                        encodedStrings[8] = ErrorMessageDecoder.unmask("", (byte) 7, 68);
                        encodedStrings[9] = StringDecoderJ.restore("", (byte) 7, 70);
                        encodedStrings[10] = ChatStringsB.unmask("", (byte) 7, 68);
                        encodedStrings[11] = StringDecoderA4.restore("", (byte) 7, 70);
                        encodedStrings[12] = StringDecoderB2.decrypt("", (byte) 7, 66);
                        encodedStrings[13] = StringDecoder2.restore("", (byte) 7, 70);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecryptorL.restore("", (byte) 7, 70);
                        break;

                    case 4:
                        encodedStrings[0] = ByteStringDecoder.unscramble("", (byte) 7, 69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Emulated invokedynamic call sites; each links once through bootstrap and caches the result
    private static String decodeTitle(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringDecoder6.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeName(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleOneFirst(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleOneSecond(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleOneThird(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleOneFourth(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleTwoFirst(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleTwoSecond(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleTwoThird(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleTwoFourth(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleThreeFirst(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleThreeSecond(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleThreeThird(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeRuleThreeFourth(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Holds each linked call site or bootstrap handle, or the error from linking it
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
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

        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
