/*
 * Resolves, once at class load, the reflective members needed to go from a Bukkit Player to an
 * object and call a void method on it with a given sound object. The static initializer first
 * fills a table of encrypted strings. It then gets each class or member name through a stringSite
 * method, whose lazily linked call site routes to a method that decrypts and caches one table
 * entry. findClassByName finds classes from candidate names, and resolveClassWithFallback derives
 * a class from already resolved members when no name loads. invokeOnPlayer then follows
 * getHandleMethod, handleField and, on newer servers, nestedField, and invokes handleMethod.
 */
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

/**
 * All members are static. The public Class, Field and Method fields stay null when their lookup
 * fails, so readers must allow for null. Touching any member, or calling ensureInitialized, runs
 * the whole lookup sequence once.
 */
public class ReflectiveSoundHandler {

    /**
     * Length of the candidate name array for playerClass; playerClassNameSlot and
     * playerClassAltNameSlot choose its entries.
     */
    private static int playerClassNameCount;
    private static int containerClassNameIndex;
    private static int fieldTypeFilterIndexMask;
    private static int playerClassAltNameSlot;
    private static long fieldTypeSecondKey;
    /**
     * First class that loads among the player class name candidates, or null when none does.
     */
    @Nullable
    public static final Class<?> playerClass;
    /**
     * Length of soundMethod's parameter type array; soundLookupParameterSlot is where String.class
     * goes.
     */
    private static int soundLookupParameterCount;
    private static int firstNameSlot;
    private static int lookupStartIndex;
    private static int handleClassThirdIndex;
    private static long nmsClassNameKey;
    private static long handleClassSecondMask;
    private static long playerClassAltNameMask;
    private static int fieldTypeSecondIndex;
    /**
     * Length of the parameter type array searched for handleMethod; handleMethodParameterSlot
     * receives the parameter class.
     */
    private static int handleMethodParameterCount;
    private static int playerClassNameIndex;
    private static int containerClassNameSlot;
    /**
     * First class that loads among the entity class name candidates, or null.
     */
    @Nullable
    public static final Class<?> entityClass;
    private static long parameterClassNameKey;
    private static long handleClassThirdKey;
    private static long handleClassNameMask;
    /**
     * Length of the extra, all-null name array handed to ClassChecker.findClass for every
     * candidate.
     */
    private static int extraNameCount;
    private static int resolveErrorSuffixIndex;
    private static long containerClassNameKey;
    /**
     * Length of decryptedStrings; every index passed to the decrypting method must be below both
     * this and encryptedTableSize.
     */
    private static int decryptedCacheSize;
    private static int fieldTypeSecondSlot;
    private static int soundLookupParameterSlot;
    private static int normalizeStartIndex;
    private static int nmsClassNameSlot;
    private static int handleClassSecondSlot;
    private static int parameterClassSecondIndex;
    private static int missingHandleFieldMessageIndex;
    /**
     * Assigned in fillStringTable and mixed into the key bits there; any other value yields a
     * different DES key.
     */
    private static long keySeed;
    /**
     * Base64 ciphertexts written by fillStringTable and read by index in the decrypting method.
     */
    private static String[] encryptedStrings;
    /**
     * Type of the object held by handleField. It comes from names, else from the first declared
     * field type of handleClass whose simple name contains a decrypted substring.
     */
    @Nullable
    public static final Class<?> fieldTypeClass;
    private static int nmsClassNameIndex;
    private static long missingNestedFieldMessageKey;
    private static int entityClassNameCount;
    /**
     * Class that owns handleField. It comes from names, or failing those from the return type of
     * getHandleMethod.
     */
    @Nullable
    public static final Class<?> handleClass;
    private static long resolveErrorNameKey;
    private static long resolveErrorSuffixKey;
    private static long soundLookupNameKey;
    /**
     * Length of the argument array for handleMethod on servers below ServerVersion.minVersion;
     * directArgumentSlot holds the sound object.
     */
    private static int directArgumentCount;
    /**
     * Length of the all-null argument array passed when invoking getHandleMethod on a player.
     */
    private static int getHandleArgumentCount;
    private static long soundLookupNameMask;
    private static int handleClassNameCount;
    private static long resolveErrorPrefixMask;
    private static long fieldTypeFilterKey;
    private static int fieldTypeNameIndex;
    /**
     * Void method invoked with the sound object. Its owner is the container class on servers at or
     * above minVersion, and fieldTypeClass otherwise.
     */
    @Nullable
    public static final Method handleMethod;
    private static int directArgumentSlot;
    private static int missingNestedFieldMessageIndex;
    private static long fieldTypeNameKey;
    private static int handleClassNameIndex;
    /**
     * Index handed to ReflectionUtil.findFieldByIndex when locating handleField.
     */
    private static int handleFieldOrdinal;
    private static long fieldTypeSecondMask;
    /**
     * Not final. The static initializer sets it only on servers at or above
     * ServerVersion.minVersion with fieldTypeClass known, and null otherwise.
     */
    @Nullable
    public static Field nestedField;
    private static int handleMethodParameterSlot;
    private static int containerClassNameCount;
    /**
     * Table index for the error message prefix in resolveClassWithFallback; its key argument is
     * resolveErrorPrefixKey XOR resolveErrorPrefixMask.
     */
    private static int resolveErrorPrefixIndex = Integer.reverse(0);
    private static long entityClassNameKey;
    private static int resolveErrorNameIndex;
    /**
     * Per-index cache of decrypted text; a null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int playerClassNameSlot;
    private static int soundLookupNameIndex;
    private static int entityClassNameIndex;
    private static int parameterClassNameIndex;
    private static long playerClassNameMask;
    private static long handleClassSecondKey;
    private static long handleClassThirdMask;
    private static long missingNestedFieldMessageMask;
    private static int fieldTypeFilterIndex;
    /**
     * Class searched for getHandleMethod; when it is null, getHandleMethod is null too.
     */
    @Nullable
    public static final Class<?> nmsClass;
    private static int fieldTypeNameCount;
    private static long handleClassNameKey;
    private static long resolveErrorPrefixKey = Long.reverse(766051015131942L);
    private static int parameterClassNameSlot;
    private static int fieldTypeNameSlot;
    private static int resolveErrorNameIndexMask;
    private static long missingHandleFieldMessageMask;
    private static long resolveErrorSuffixMask;
    private static long nullArgumentMessageKey;
    private static int playerClassAltNameIndex;
    private static int handleClassSecondIndex;
    private static long playerClassNameKey;
    private static int handleClassThirdSlot;
    private static int nestedArgumentSlot;
    private static int getHandleNameIndex;
    /**
     * Method of Bukkit's Sound found by a decrypted name, with String as its parameter type at
     * soundLookupParameterSlot.
     */
    public static final Method soundMethod;
    private static int containerClassNameIndexMask;
    private static int handleClassNameSlot;
    private static int nmsClassNameIndexMask;
    private static int nullArgumentMessageIndexMask;
    private static long getHandleNameKey;
    private static int parameterClassSecondSlot;
    private static long parameterClassSecondMask;
    private static int nmsClassNameCount;
    private static int parameterClassNameIndexMask;
    private static int parameterClassNameCount;
    /**
     * Length of encryptedStrings. The first pass of fillStringTable writes indices 0 through 20,
     * so it must be at least 21 or class initialization fails.
     */
    private static int encryptedTableSize;
    private static int entityClassNameIndexMask;
    /**
     * Field of handleClass whose type is fieldTypeClass; null when either class is missing.
     */
    @Nullable
    public static final Field handleField;
    private static int nullArgumentMessageIndex;
    /**
     * Length of the argument array for handleMethod on servers at or above minVersion;
     * nestedArgumentSlot holds the sound object.
     */
    private static int nestedArgumentCount;
    /**
     * Method of nmsClass found by a decrypted name with getHandleParameterCount null parameter
     * types, invoked on a Player to obtain its handle.
     */
    @Nullable
    public static final Method getHandleMethod;
    /**
     * Put into the resolve error message in place of a name when resolveClassWithFallback receives
     * an empty names array.
     */
    private static int noNameValue;
    private static long parameterClassSecondKey;
    /**
     * Index handed to ReflectionUtil.findFieldByIndex when locating nestedField.
     */
    private static int nestedFieldOrdinal;
    private static long missingHandleFieldMessageKey;
    private static int entityClassNameSlot;
    private static long getHandleNameMask;
    private static long playerClassAltNameKey;
    private static int getHandleParameterCount;

    static {
        // The field initializers declared above, such as resolveErrorPrefixKey, have already run,
        // since Java runs static initializers in source order. Every index, key and mask must be
        // set before the first stringSite call reads it. Many key and mask pairs are XORed at the
        // call, so each site receives one combined long.
        resolveErrorPrefixMask = Long.reverse(-1873497444986126336L);
        resolveErrorNameIndex = Integer.reverse(Integer.MIN_VALUE);
        resolveErrorNameIndexMask = (-1 >>> 85 | -1 << -85) & ~0;
        resolveErrorNameKey = Long.reverse(-1872731393970994394L);
        firstNameSlot = Integer.reverse(0);
        noNameValue = (0 >>> 39 | 0 << -39) & ~0;
        resolveErrorSuffixIndex = 1048576 >>> 51 | 1048576 << ~51 + 1;
        resolveErrorSuffixKey = Long.reverse(766051015131942L);
        resolveErrorSuffixMask = Long.reverse(-1873497444986126336L);
        normalizeStartIndex = 0 >>> 148 | 0 << ~148 + 1;
        lookupStartIndex = Integer.reverse(0);
        extraNameCount = Integer.reverse(0);
        getHandleArgumentCount = Integer.reverse(0);
        nullArgumentMessageIndex = (1572864 >>> 51 | 1572864 << ~51 + 1) & ~0;
        nullArgumentMessageIndexMask = Integer.reverse(-1);
        nullArgumentMessageKey = Long.reverse(-1872731393970994394L);
        missingHandleFieldMessageIndex = Integer.reverse(536870912);
        missingHandleFieldMessageKey = Long.reverse(766051015131942L);
        missingHandleFieldMessageMask = Long.reverse(-1873497444986126336L);
        missingNestedFieldMessageIndex = Integer.reverse(-1610612736);
        missingNestedFieldMessageKey = Long.reverse(766051015131942L);
        missingNestedFieldMessageMask = Long.reverse(-1873497444986126336L);
        nestedArgumentCount = 128 >>> 135 | 128 << -135;
        nestedArgumentSlot = Integer.reverse(0);
        directArgumentCount = (524288 >>> 211 | 524288 << -211) & ~0;
        directArgumentSlot = Integer.reverse(0);
        fieldTypeFilterIndex = Integer.reverse(1610612736);
        fieldTypeFilterIndexMask = Integer.reverse(-1);
        fieldTypeFilterKey = Long.reverse(-1872731393970994394L);
        decryptedCacheSize = Integer.reverse(-1476395008);
        encryptedTableSize = (344064 >>> 142 | 344064 << -142) & ~0;
        playerClassNameCount = Integer.reverse(1073741824);
        playerClassNameSlot = 0 >>> 215 | 0 << -215;
        playerClassNameIndex = Integer.reverse(-536870912);
        playerClassNameKey = Long.reverse(766051015131942L);
        playerClassNameMask = Long.reverse(-1873497444986126336L);
        playerClassAltNameSlot = 16777216 >>> 120 | 16777216 << ~120 + 1;
        playerClassAltNameIndex = 4 >>> 63 | 4 << ~63 + 1;
        playerClassAltNameKey = Long.reverse(766051015131942L);
        playerClassAltNameMask = Long.reverse(-1873497444986126336L);
        entityClassNameCount = Integer.reverse(Integer.MIN_VALUE);
        entityClassNameSlot = 0 >>> 91 | 0 << -91;
        entityClassNameIndex = Integer.reverse(-1879048192);
        entityClassNameIndexMask = (-1 >>> 91 | -1 << -91) & ~0;
        entityClassNameKey = Long.reverse(-1872731393970994394L);
        nmsClassNameCount = 131072 >>> 113 | 131072 << ~113 + 1;
        nmsClassNameSlot = (0 >>> 253 | 0 << -253) & ~0;
        nmsClassNameIndex = 1280 >>> 231 | 1280 << ~231 + 1;
        nmsClassNameIndexMask = Integer.reverse(-1);
        nmsClassNameKey = Long.reverse(-1872731393970994394L);
        getHandleNameIndex = (5767168 >>> 19 | 5767168 << -19) & ~0;
        getHandleNameKey = Long.reverse(766051015131942L);
        getHandleNameMask = Long.reverse(-1873497444986126336L);
        getHandleParameterCount = Integer.reverse(0);
        handleClassNameCount = Integer.reverse(-1073741824);
        handleClassNameSlot = (0 >>> 179 | 0 << -179) & ~0;
        handleClassNameIndex = (12288 >>> 138 | 12288 << -138) & ~0;
        handleClassNameKey = Long.reverse(766051015131942L);
        handleClassNameMask = Long.reverse(-1873497444986126336L);
        handleClassSecondSlot = (67108864 >>> 250 | 67108864 << -250) & ~0;
        handleClassSecondIndex = 425984 >>> 15 | 425984 << ~15 + 1;
        handleClassSecondKey = Long.reverse(766051015131942L);
        handleClassSecondMask = Long.reverse(-1873497444986126336L);
        handleClassThirdSlot = 16777216 >>> 55 | 16777216 << -55;
        handleClassThirdIndex = 917504 >>> 240 | 917504 << ~240 + 1;
        handleClassThirdKey = Long.reverse(766051015131942L);
        handleClassThirdMask = Long.reverse(-1873497444986126336L);
        fieldTypeNameCount = (16 >>> 227 | 16 << ~227 + 1) & ~0;
        fieldTypeNameSlot = 0 >>> 247 | 0 << -247;
        fieldTypeNameIndex = (15360 >>> 74 | 15360 << -74) & ~0;
        fieldTypeNameKey = Long.reverse(-1872731393970994394L);
        fieldTypeSecondSlot = 32 >>> 165 | 32 << -165;
        fieldTypeSecondIndex = Integer.reverse(134217728);
        fieldTypeSecondKey = Long.reverse(766051015131942L);
        fieldTypeSecondMask = Long.reverse(-1873497444986126336L);
        handleFieldOrdinal = Integer.reverse(0);
        containerClassNameCount = 536870912 >>> 29 | 536870912 << -29;
        containerClassNameSlot = (0 >>> 135 | 0 << -135) & ~0;
        containerClassNameIndex = (17 >>> 160 | 17 << ~160 + 1) & ~0;
        containerClassNameIndexMask = (-1 >>> 230 | -1 << ~230 + 1) & ~0;
        containerClassNameKey = Long.reverse(-1872731393970994394L);
        nestedFieldOrdinal = (0 >>> 111 | 0 << -111) & ~0;
        parameterClassNameCount = (4194304 >>> 117 | 4194304 << -117) & ~0;
        parameterClassNameSlot = (0 >>> 215 | 0 << -215) & ~0;
        parameterClassNameIndex = Integer.reverse(1207959552);
        parameterClassNameIndexMask = -1 >>> 5 | -1 << -5;
        parameterClassNameKey = Long.reverse(-1872731393970994394L);
        parameterClassSecondSlot = 1073741824 >>> 254 | 1073741824 << ~254 + 1;
        parameterClassSecondIndex = Integer.reverse(-939524096);
        parameterClassSecondKey = Long.reverse(766051015131942L);
        parameterClassSecondMask = Long.reverse(-1873497444986126336L);
        handleMethodParameterCount = 8388608 >>> 151 | 8388608 << -151;
        handleMethodParameterSlot = Integer.reverse(0);
        soundLookupNameIndex = (163840 >>> 141 | 163840 << -141) & ~0;
        soundLookupNameKey = Long.reverse(766051015131942L);
        soundLookupNameMask = Long.reverse(-1873497444986126336L);
        soundLookupParameterCount = Integer.reverse(Integer.MIN_VALUE);
        soundLookupParameterSlot = (0 >>> 28 | 0 << ~28 + 1) & ~0;

        // Both tables must exist before fillStringTable writes into encryptedStrings and before
        // any stringSite call reads either table.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];

        // Must precede every stringSite call below: decrypting a still-null table entry would
        // throw in Base64 decoding.
        fillStringTable();

        // Candidates are tried in array order, so the slot order decides which name wins when more
        // than one class loads.
        String[] playerClassNames = new String[playerClassNameCount];
        playerClassNames[playerClassNameSlot] = stringSite0(playerClassNameIndex, playerClassNameKey ^ playerClassNameMask);
        playerClassNames[playerClassAltNameSlot] = stringSite1(playerClassAltNameIndex, playerClassAltNameKey ^ playerClassAltNameMask);
        playerClass = findClassByName(playerClassNames);

        String[] entityClassNames = new String[entityClassNameCount];
        entityClassNames[entityClassNameSlot] = stringSite2(entityClassNameIndex & entityClassNameIndexMask, entityClassNameKey);
        entityClass = findClassByName(entityClassNames);

        String[] nmsClassNames = new String[nmsClassNameCount];
        nmsClassNames[nmsClassNameSlot] = stringSite3(nmsClassNameIndex & nmsClassNameIndexMask, nmsClassNameKey);
        nmsClass = findClassByName(nmsClassNames);

        // Guarded by nmsClass, so the lookup is skipped and getHandleMethod is null when that
        // class is missing.
        getHandleMethod = nmsClass != null ? ReflectionUtil.findMethod(nmsClass,
                stringSite4(getHandleNameIndex, getHandleNameKey ^ getHandleNameMask), new Class[getHandleParameterCount]) : null;

        // The lambda reads getHandleMethod when it is called, not when it is created. It is called
        // only inside resolveClassWithFallback below, after getHandleMethod has been assigned.
        Callable<Class<?>> handleClassFallback = () -> getHandleMethod != null ? getHandleMethod.getReturnType() : null;
        String[] handleClassNames = new String[handleClassNameCount];
        handleClassNames[handleClassNameSlot] = stringSite5(handleClassNameIndex, handleClassNameKey ^ handleClassNameMask);
        handleClassNames[handleClassSecondSlot] = stringSite6(handleClassSecondIndex, handleClassSecondKey ^ handleClassSecondMask);
        handleClassNames[handleClassThirdSlot] = stringSite7(handleClassThirdIndex, handleClassThirdKey ^ handleClassThirdMask);
        // Gives null rather than an exception when no name loads and getHandleMethod is null,
        // because the fallback then returns null.
        handleClass = resolveClassWithFallback(handleClassFallback, handleClassNames);

        // Scans handleClass's declared field types in declaration order and keeps the first whose
        // simple name contains the decrypted substring. The substring is requested once per field
        // examined, but only the first request decrypts; the rest hit the cache.
        Callable<Class<?>> fieldTypeFallback = () -> handleClass != null
                ? Arrays.stream(handleClass.getDeclaredFields())
                        .map(Field::getType)
                        .filter(f -> f.getSimpleName().contains(stringSite8(fieldTypeFilterIndex & fieldTypeFilterIndexMask, fieldTypeFilterKey)))
                        .findFirst().orElse(null)
                : null;
        String[] fieldTypeNames = new String[fieldTypeNameCount];
        fieldTypeNames[fieldTypeNameSlot] = stringSite9(fieldTypeNameIndex, fieldTypeNameKey);
        fieldTypeNames[fieldTypeSecondSlot] = stringSite10(fieldTypeSecondIndex, fieldTypeSecondKey ^ fieldTypeSecondMask);
        fieldTypeClass = resolveClassWithFallback(fieldTypeFallback, fieldTypeNames);

        // Both classes must be known. Otherwise handleField is null and every invokeOnPlayer call
        // throws at its handleField check.
        handleField = handleClass != null && fieldTypeClass != null
                ? ReflectionUtil.findFieldByIndex(handleClass, fieldTypeClass, handleFieldOrdinal) : null;

        // Class that will be searched for handleMethod, chosen below by server version.
        Class<?> methodOwner;
        // On servers at or above minVersion, the value of handleField holds a further object,
        // reached through nestedField, whose class owns the method.
        if (ServerVersion.getCurrent().isAtLeast(ServerVersion.minVersion) && fieldTypeClass != null)
        {
            String[] containerClassNames = new String[containerClassNameCount];
            containerClassNames[containerClassNameSlot] = stringSite11(containerClassNameIndex & containerClassNameIndexMask, containerClassNameKey);
            // If no container name loads, this is null. methodOwner then becomes null, so
            // handleMethod is set to null below.
            Class<?> containerHandleClass = findClassByName(containerClassNames);
            nestedField = ReflectionUtil.findFieldByIndex(fieldTypeClass, containerHandleClass, nestedFieldOrdinal);
            methodOwner = containerHandleClass;
        } else
        {
            nestedField = null;
            methodOwner = fieldTypeClass;
        }

        // Parameter type that handleMethod must accept; the sound object given to invokeOnPlayer
        // is passed in that position.
        String[] parameterClassNames = new String[parameterClassNameCount];
        parameterClassNames[parameterClassNameSlot] = stringSite12(parameterClassNameIndex & parameterClassNameIndexMask, parameterClassNameKey);
        parameterClassNames[parameterClassSecondSlot] = stringSite13(parameterClassSecondIndex, parameterClassSecondKey ^ parameterClassSecondMask);
        Class<?> parameterClass = findClassByName(parameterClassNames);
        Method method;
        if (parameterClass != null && methodOwner != null) {
            Class<?>[] parameterTypes = new Class[handleMethodParameterCount];
            parameterTypes[handleMethodParameterSlot] = parameterClass;
            // Found by signature rather than by a decrypted name: a void return type and the
            // parameter type array built above.
            method = ReflectionUtil.findMethodBySignature(methodOwner, null, void.class, parameterTypes);
        } else {
            method = null;
        }
        handleMethod = method;

        // Sound is a compile-time dependency, so unlike the lookups above, this one is not guarded
        // by a null check on its owner.
        Class<?>[] soundParameterTypes = new Class[soundLookupParameterCount];
        soundParameterTypes[soundLookupParameterSlot] = String.class;
        soundMethod = ReflectionUtil.findMethod(Sound.class,
                stringSite14(soundLookupNameIndex, soundLookupNameKey ^ soundLookupNameMask), soundParameterTypes);
    }

    /**
     * Returns null when getHandleMethod was not found. Otherwise returns what
     * ReflectionUtil.invokeQuietly gives for the player, with an argument array of
     * getHandleArgumentCount nulls.
     */
    @Nullable
    public static Object getPlayerHandle(Player player) {
        return getHandleMethod != null
                ? ReflectionUtil.invokeQuietly(getHandleMethod, player, new Object[getHandleArgumentCount]) : null;
    }

    /**
     * Tries the names first and calls the fallback only when none loads, so a name match always
     * takes priority over derivation from other members. The result may be null when the fallback
     * returns null. An exception from the fallback is rethrown as a RuntimeException that wraps
     * it.
     */
    public static Class<?> resolveClassWithFallback(Callable<Class<?>> fallback, String... names) {
        Class<?> clazz = findClassByName(names);
        if (clazz != null) {
            return clazz;
        }

        try {
            return fallback.call();
        } catch (Exception e) {
            // The message joins a decrypted prefix, then either a decrypted separator plus the
            // first name or noNameValue for an empty array, then a decrypted suffix. The first
            // name already has its placeholders replaced, because findClassByName rewrites the
            // array in place.
            throw new RuntimeException(stringSite15(resolveErrorPrefixIndex, resolveErrorPrefixKey ^ resolveErrorPrefixMask)
                    + (names.length > 0
                    ? stringSite16(resolveErrorNameIndex & resolveErrorNameIndexMask, resolveErrorNameKey) + names[firstNameSlot]
                    : Integer.valueOf(noNameValue))
                    + stringSite17(resolveErrorSuffixIndex, resolveErrorSuffixKey ^ resolveErrorSuffixMask), e);
        }
    }

    /**
     * Builds a DES key from keySeed, sets up a decrypting cipher, then fills encryptedStrings from
     * the decoder classes. Any Throwable, checked or not, escapes unchanged through rethrow.
     * During class initialization, a non-Error then surfaces as ExceptionInInitializerError.
     */
    private static void fillStringTable() {
        try {
            keySeed = 7260019633097097216L;
            long keyBits = keySeed ^ 0x163d6b5b1c390346L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] secretKey = new byte[8];
            // Splits keyBits into 8 bytes, most significant first: byte i is (keyBits << 8*i) >>>
            // 56. For example, 0x0102030405060708L gives the bytes 01 through 08.
            secretKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                secretKey[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // DESKeySpec takes the first 8 bytes of secretKey as the key; the IV is 8 zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each array position here is the index a string site later decrypts, so
                        // moving a line changes which text that site receives.
                        encryptedStrings[0] = AmberDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[1] = AzureDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[2] = BronzeDecoder.restore("", (byte) 32, 68);
                        encryptedStrings[3] = CobaltDecoder.unscramble("", (byte) 32, 66);
                        encryptedStrings[4] = CopperDecoder.unscramble("", (byte) 32, 66);
                        encryptedStrings[5] = CrimsonDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[6] = EmeraldDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[7] = GarnetDecoder.restore("", (byte) 32, 68);
                        encryptedStrings[8] = HazelDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[9] = IndigoDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[10] = IvoryDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[11] = JadeDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[12] = LavenderDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[13] = LilacDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[14] = MagentaDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[15] = BronzeDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[16] = EmeraldDecoder.restore("", (byte) 32, 68);
                        encryptedStrings[17] = DescriptorDecoder2.restore("", (byte) 32, 68);
                        encryptedStrings[18] = MaroonDecoder.unscramble("", (byte) 32, 66);
                        encryptedStrings[19] = DescriptorDecoder.restore("", (byte) 32, 68);
                        encryptedStrings[20] = OchreDecoder.unmask("", (byte) 32, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = OliveDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[1] = PearlDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[2] = RubyDecoder.recover("", (byte) 32, 69);
                        encryptedStrings[3] = GarnetDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[4] = CopperDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[5] = EmeraldDecoder.restore("", (byte) 32, 68);
                        encryptedStrings[6] = SaffronDecoder.unscramble("", (byte) 32, 66);
                        encryptedStrings[7] = RubyDecoder.recover("", (byte) 32, 69);
                        encryptedStrings[8] = AzureDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[9] = EmeraldDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[10] = MagentaDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[11] = CobaltDecoder.recover("", (byte) 32, 69);
                        encryptedStrings[12] = ScarletDecoder.unwrap("", (byte) 32, 70);
                        encryptedStrings[13] = IvoryDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[14] = EmeraldDecoder.recover("", (byte) 32, 69);
                        encryptedStrings[15] = BronzeDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[16] = PearlDecoder.reveal("", (byte) 32, 67);
                        encryptedStrings[17] = MagentaDecoder.unmask("", (byte) 32, 65);
                        encryptedStrings[18] = SilverDecoder.recover("", (byte) 32, 69);
                        encryptedStrings[19] = AmberDecoder.unscramble("", (byte) 32, 66);
                        encryptedStrings[20] = JadeDecoder.reveal("", (byte) 32, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TealDecoder.reveal("", (byte) 32, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = CopperDecoder.unwrap("", (byte) 32, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Checks preconditions in a fixed order: null sound, then handleField, then nestedField, each
     * failing as an IllegalArgumentException with a decrypted message. It then returns quietly if
     * there is no player handle. Otherwise it reads handleField from the handle and invokes
     * handleMethod with the sound, going through nestedField first on servers at or above
     * minVersion.
     */
    public static void invokeOnPlayer(Player player, Object nmsSound) throws IllegalAccessException {
        if (nmsSound == null) {
            throw new IllegalArgumentException(stringSite18(nullArgumentMessageIndex & nullArgumentMessageIndexMask, nullArgumentMessageKey));
        }
        if (handleField == null) {
            throw new IllegalArgumentException(stringSite19(missingHandleFieldMessageIndex, missingHandleFieldMessageKey ^ missingHandleFieldMessageMask));
        }
        if (nestedField == null) {
            throw new IllegalArgumentException(stringSite20(missingNestedFieldMessageIndex, missingNestedFieldMessageKey ^ missingNestedFieldMessageMask));
        }

        // A missing getHandleMethod appears here as a null handle, so the call does nothing
        // instead of failing.
        Object playerHandle = getPlayerHandle(player);
        if (playerHandle == null) {
            return;
        }

        // Field.get throws IllegalAccessException when the field is not accessible, which is why
        // the method declares that exception.
        Object container = handleField.get(playerHandle);
        // Tests the version again on each call rather than testing nestedField, so the branch
        // taken must match the one the static initializer took when it chose handleMethod's owner.
        if (ServerVersion.getCurrent().isAtLeast(ServerVersion.minVersion)) {
            Object nestedContainer = nestedField.get(container);
            // The array length and slot come from nestedArgumentCount and nestedArgumentSlot and
            // must fit handleMethod's parameter list.
            Object[] arguments = new Object[nestedArgumentCount];
            arguments[nestedArgumentSlot] = nmsSound;
            ReflectionUtil.invokeQuietly(handleMethod, nestedContainer, arguments);
        } else {
            // Same shape as above with the direct count and slot, but invoked on the container
            // object itself.
            Object[] arguments = new Object[directArgumentCount];
            arguments[directArgumentSlot] = nmsSound;
            ReflectionUtil.invokeQuietly(handleMethod, container, arguments);
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long len) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument carries key material: XORed with two constants, it forms the DES key
        // bits. Each call site's combined key therefore has to match the key its table entry was
        // encrypted with.
        long keyBits = len ^ 0x67L ^ 0x163d6b5b1c390346L;
        // The cache is keyed by index only. After the first call for an index, later calls return
        // the cached text without using the cipher, even when a different long is passed.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try
            {
                // A new cipher and key factory are created for each uncached index. Failure to get
                // either becomes a RuntimeException with a decoder-produced message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e)
            {
                throw new RuntimeException(LilacDecoder.unwrap("", (byte) 108, 70));
            }
            byte[] secretKey = new byte[8];
            // Same most-significant-first byte split as in fillStringTable.
            secretKey[0] = (byte) (keyBits >>> 56);
            for (int j = 1; j < secretKey.length; j++) {
                secretKey[j] = (byte) (keyBits << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. The
            // checked exceptions this method declares come from this step and from the cipher init
            // above.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Calling this only forces the static initializer to run.
    public static void ensureInitialized() {}

    /**
     * Rewrites every entry of names in place through PlaceholderReplacer, so the caller's array
     * holds the replaced names afterwards. It then tries each name in order with
     * ClassChecker.findClass. The first non-null class is returned, and null is returned when none
     * loads, including for an empty array.
     */
    @Nullable
    public static Class<?> findClassByName(String... names) {
        for (int i = normalizeStartIndex; i < names.length; i++) {
            names[i] = PlaceholderReplacer.replacePlaceholders(names[i]);
        }
        int length = names.length;
        for (int i = lookupStartIndex; i < length; i++) {
            String name = names[i];
            try {
                // Placeholders are replaced once more on the already rewritten name. ClassChecker
                // also receives an array of extraNameCount nulls.
                Class<?> clz = ClassChecker.findClass(PlaceholderReplacer.replacePlaceholders(name), new String[extraNameCount]);
                if (clz != null) {
                    return clz;
                }
            } catch (Throwable e) {
                // Catching Throwable means even a linkage error from one candidate is only
                // printed, and the search moves on to the next name.
                e.printStackTrace();
            }
        }
        return null;
    }

    // Links a string call site to the decrypting method looked up by name.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found method to the requested type, so its signature must convert to
        // (int, long)String for the string sites. A MutableCallSite is used, which permits its
        // target to be replaced later.
        try {
            return new MutableCallSite(lookup.findStatic(ReflectiveSoundHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.decode("", (byte) 37, 69), ReflectiveSoundHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type conversion failure becomes a RuntimeException that includes the
            // requested name and type.
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 37, 67) + name + EmeraldDecoder.recover("", (byte) 37, 69) + type.toString(), e);
        }
    }

    /**
     * Throws t unchanged without declaring checked exceptions: T is erased, so the cast does
     * nothing at run time. The RuntimeException return type only lets callers write throw
     * rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Lazily links, in LinkageCell slot 0, a call site of type (int, long)String built through the
     * bootstrap handle, then invokes its target with the index and key. A linkage failure is
     * cached as well, so every later call rethrows the same error. invokeExact needs the exact
     * static type, which the String cast and the int and long arguments supply.
     */
    private static String stringSite0(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // Nothing is cached at this level; the text is cached per table index inside the
            // decrypting method.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            // pass rethrows whatever the target threw, checked or not, unchanged.
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class with bootstrapType's signature,
     * which every string site uses to build its call site. Reflective failures are converted by
     * failure into a LinkageError and cached, so later calls throw that same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveSoundHandler.class, "", ReflectiveSoundHandler.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the same parameter list as bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int, long)String; LinkageCell.site checks each built call site's target against this type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same as stringSite0 but in slot 2. Slot 1 belongs to bootstrapHandle, so for N of 1 or more,
     * stringSiteN uses slot N+1, and stringSite20 takes the last slot, 21.
     */
    private static String stringSite1(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 3; supplies the entity class name.
     */
    private static String stringSite2(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 4; supplies the name of the class searched for getHandleMethod.
     */
    private static String stringSite3(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 5; supplies the method name for getHandleMethod.
     */
    private static String stringSite4(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 6; supplies the first handle class name candidate.
     */
    private static String stringSite5(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite6(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite7(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 9; called once per field type examined by the field-type fallback.
     */
    private static String stringSite8(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite9(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite10(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 12; supplies the container class name, used only on servers at or above minVersion.
     */
    private static String stringSite11(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite12(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite13(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 15; supplies the Sound method name.
     */
    private static String stringSite14(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 16; supplies the message prefix for resolveClassWithFallback errors.
     */
    private static String stringSite15(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite16(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite17(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 19; supplies the invokeOnPlayer message for a null sound object.
     */
    private static String stringSite18(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String stringSite19(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 21, the last cell; supplies the invokeOnPlayer message for a missing nestedField.
     */
    private static String stringSite20(int site, long desc) {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21, LinkageCell.site(ReflectiveSoundHandler.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveSoundHandler.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, desc);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError that linking raised. cells
     * has 22 slots: one for bootstrapHandle and one for each of the 21 string sites.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored for an index. A thread that loses the race
            // discards its own cell and returns the winner's, so all callers share one result.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2], the requested MethodType. Errors pass through unchanged, and any
         * other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first being Lookup, and
         * treats args[2] as the expected Class. The bootstrap's result goes through
         * MethodHandles.identity of that class, so a result of the wrong type fails the
         * conversion. Non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expected = (Class<?>)args[2];
                return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError for the matching exception type. For example, a NoSuchMethodException
         * without a cause yields a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow, used by every string site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
