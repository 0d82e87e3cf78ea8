package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class SoundReflectionBridge {

    // Keys passed to the string call sites
    private static final long MIXED_SITE_KEY = Long.reverse(3560662517130088528L) ^ Long.reverse(-8070450532247928832L);
    private static final long PLAIN_SITE_KEY = Long.reverse(-6815631024331534256L);

    private static long keySeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    @Nullable
    public static final Class<?> soundClass;
    @Nullable
    public static final Class<?> playerClass;
    @Nullable
    public static final Class<?> craftPlayerClass;
    @Nullable
    public static final Class<?> playerHandleClass;
    @Nullable
    public static final Class<?> fieldTypeClass;
    @Nullable
    public static final Method playerHandleMethod;
    @Nullable
    public static final Method soundSetterMethod;
    public static final Method soundMethod;
    @Nullable
    public static Field soundFieldHandle;
    @Nullable
    public static final Field playerFieldHandle;

    static {
        decryptedStrings = new String[21];
        encryptedStrings = new String[21];
        loadEncryptedStrings();
        soundClass = loadFirstClass(stringSite0(7, MIXED_SITE_KEY), stringSite1(8, PLAIN_SITE_KEY));
        playerClass = loadFirstClass(stringSite2(9, PLAIN_SITE_KEY));
        craftPlayerClass = loadFirstClass(stringSite3(10, MIXED_SITE_KEY));
        playerHandleMethod = craftPlayerClass != null ? ReflectionUtil.findMethod(craftPlayerClass, stringSite4(11, PLAIN_SITE_KEY), new Class<?>[0]) : null;
        playerHandleClass = loadClassOrFallback(() -> playerHandleMethod != null ? playerHandleMethod.getReturnType() : null, stringSite5(12, MIXED_SITE_KEY), stringSite6(13, PLAIN_SITE_KEY), stringSite7(14, MIXED_SITE_KEY));
        fieldTypeClass = loadClassOrFallback(() -> playerHandleClass != null ? Arrays.stream(playerHandleClass.getDeclaredFields()).map(Field::getType).filter(type -> ((Class<?>)type).getSimpleName().contains(stringSite8(6, MIXED_SITE_KEY))).findFirst().orElse(null) : null, stringSite9(15, MIXED_SITE_KEY), stringSite10(16, PLAIN_SITE_KEY));
        playerFieldHandle = playerHandleClass != null && fieldTypeClass != null ? ReflectionUtil.findFieldByTypeAndIndex(playerHandleClass, fieldTypeClass, 0) : null;
        Class<?> playerFieldClass = fieldTypeClass;
        if (ServerVersion.current().isAtLeast(ServerVersion.NESTED_CONNECTION) && fieldTypeClass != null) {
            Class<?> soundEntityClass = loadFirstClass(stringSite11(17, PLAIN_SITE_KEY));
            soundFieldHandle = ReflectionUtil.findFieldByTypeAndIndex(fieldTypeClass, soundEntityClass, 0);
            playerFieldClass = soundEntityClass;
        } else {
            soundFieldHandle = null;
        }
        Class<?> soundArgClass = loadFirstClass(stringSite12(18, MIXED_SITE_KEY), stringSite13(19, MIXED_SITE_KEY));
        soundSetterMethod = soundArgClass != null && playerFieldClass != null ? ReflectionUtil.findMethodByNameAndType(playerFieldClass, null, Void.TYPE, new Class<?>[]{soundArgClass}) : null;
        soundMethod = ReflectionUtil.findMethod(Sound.class, stringSite14(20, PLAIN_SITE_KEY), new Class<?>[]{String.class});
    }

    @Nullable
    public static Class<?> loadFirstClass(String ... classNames) {
        for (int i = 0; i < classNames.length; ++i) {
            classNames[i] = StringDecoder.replacePlaceholders(classNames[i]);
        }
        for (String className : classNames) {
            try {
                Class<?> candidate = ArgumentMatcher.findClass(StringDecoder.replacePlaceholders(className), new String[0]);
                if (candidate == null) continue;
                return candidate;
            }
            catch (Throwable throwable) {
                Logger2.error(throwable);
            }
        }
        return null;
    }

    public static Class<?> loadClassOrFallback(Callable<Class<?>> fallback, String ... classNames) {
        Class<?> resolved = SoundReflectionBridge.loadFirstClass(classNames);
        if (resolved != null) {
            return resolved;
        }
        try {
            return fallback.call();
        }
        catch (Exception exception) {
            throw new RuntimeException(stringSite15(0, PLAIN_SITE_KEY) + (classNames.length > 0 ? stringSite16(1, MIXED_SITE_KEY) + classNames[0] : Integer.valueOf(0)) + stringSite17(2, MIXED_SITE_KEY), exception);
        }
    }

    public static void injectSound(Player player, Object value) throws IllegalAccessException {
        if (value == null) {
            throw new IllegalArgumentException(stringSite18(3, PLAIN_SITE_KEY));
        }
        if (playerFieldHandle == null) {
            throw new IllegalArgumentException(stringSite19(4, MIXED_SITE_KEY));
        }
        if (soundFieldHandle == null) {
            throw new IllegalArgumentException(stringSite20(5, PLAIN_SITE_KEY));
        }
        Object playerHandle = SoundReflectionBridge.getPlayerHandle(player);
        if (playerHandle == null) {
            return;
        }
        Object nmsPlayer = playerFieldHandle.get(playerHandle);
        if (ServerVersion.current().isAtLeast(ServerVersion.NESTED_CONNECTION)) {
            Object entity = soundFieldHandle.get(nmsPlayer);
            ReflectionUtil.invokeSafely(soundSetterMethod, entity, new Object[]{value});
        } else {
            ReflectionUtil.invokeSafely(soundSetterMethod, nmsPlayer, new Object[]{value});
        }
    }

    public static void noop() {
    }

    @Nullable
    public static Object getPlayerHandle(Player player) {
        return playerHandleMethod != null ? ReflectionUtil.invokeSafely(playerHandleMethod, player, new Object[0]) : null;
    }

    // Bootstrap for the string call sites; links them to the static decryption method
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            MethodHandle callTarget = lookup.findStatic(SoundReflectionBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(AlphaFragments.second("", (byte)116, 66), SoundReflectionBridge.class.getClassLoader()));
            return new MutableCallSite(callTarget.asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(BetaFragments.sixth("", (byte)116, 70) + name + GammaFragments.sixth("", (byte)116, 70) + methodType.toString(), exception);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = 723506471957976716L;
            long key = keySeed ^ 0x54c0858a0dc859f3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = DeltaFragments.second("", (byte)93, 66);
                        encryptedStrings[1] = DeltaFragments.fifth("", (byte)93, 69);
                        encryptedStrings[2] = EpsilonFragments.fourth("", (byte)93, 68);
                        encryptedStrings[3] = ZetaFragments.third("", (byte)93, 67);
                        encryptedStrings[4] = EtaFragments.second("", (byte)93, 66);
                        encryptedStrings[5] = ThetaFragments.third("", (byte)93, 67);
                        encryptedStrings[6] = IotaFragments.sixth("", (byte)93, 70);
                        encryptedStrings[7] = KappaFragments.fourth("", (byte)93, 68);
                        encryptedStrings[8] = LambdaFragments.first("", (byte)93, 65);
                        encryptedStrings[9] = MuFragments.fourth("", (byte)93, 68);
                        encryptedStrings[10] = IotaFragments.fifth("", (byte)93, 69);
                        encryptedStrings[11] = NuFragments.second("", (byte)93, 66);
                        encryptedStrings[12] = LambdaFragments.second("", (byte)93, 66);
                        encryptedStrings[13] = XiFragments.fifth("", (byte)93, 69);
                        encryptedStrings[14] = OmicronFragments.second("", (byte)93, 66);
                        encryptedStrings[15] = XiFragments.third("", (byte)93, 67);
                        encryptedStrings[16] = IotaFragments.third("", (byte)93, 67);
                        encryptedStrings[17] = IotaFragments.second("", (byte)93, 66);
                        encryptedStrings[18] = PiFragments.sixth("", (byte)93, 70);
                        encryptedStrings[19] = RhoFragments.second("", (byte)93, 66);
                        encryptedStrings[20] = SigmaFragments.third("", (byte)93, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = LambdaFragments.third("", (byte)93, 67);
                        encryptedStrings[1] = OmicronFragments.first("", (byte)93, 65);
                        encryptedStrings[2] = TauFragments.sixth("", (byte)93, 70);
                        encryptedStrings[3] = UpsilonFragments.third("", (byte)93, 67);
                        encryptedStrings[4] = IotaFragments.fourth("", (byte)93, 68);
                        encryptedStrings[5] = KappaFragments.fourth("", (byte)93, 68);
                        encryptedStrings[6] = PhiFragments.fourth("", (byte)93, 68);
                        encryptedStrings[7] = OmicronFragments.first("", (byte)93, 65);
                        encryptedStrings[8] = AlphaFragments.first("", (byte)93, 65);
                        encryptedStrings[9] = XiFragments.sixth("", (byte)93, 70);
                        encryptedStrings[10] = ZetaFragments.fifth("", (byte)93, 69);
                        encryptedStrings[11] = PiFragments.third("", (byte)93, 67);
                        encryptedStrings[12] = ChiFragments.second("", (byte)93, 66);
                        encryptedStrings[13] = ThetaFragments.third("", (byte)93, 67);
                        encryptedStrings[14] = AlphaFragments.fifth("", (byte)93, 69);
                        encryptedStrings[15] = GammaFragments.fourth("", (byte)93, 68);
                        encryptedStrings[16] = KappaFragments.fourth("", (byte)93, 68);
                        encryptedStrings[17] = GammaFragments.second("", (byte)93, 66);
                        encryptedStrings[18] = AlphaFragments.first("", (byte)93, 65);
                        encryptedStrings[19] = PsiFragments.fourth("", (byte)93, 68);
                        encryptedStrings[20] = OmegaFragments.third("", (byte)93, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = DigammaFragments.second("", (byte)93, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = PiFragments.third("", (byte)93, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Looked up by name from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 9L ^ 0x54c0858a0dc859f3L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(BetaFragments.fourth("", (byte)80, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SoundReflectionBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite6(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite7(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite8(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite9(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite10(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite11(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite12(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite13(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite14(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite15(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite16(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite17(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite18(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite19(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String stringSite20(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
