/*
 * Resolves a chain of classes, methods and fields by name through reflection, once, in the static
 * initializer, and then uses them to call one method on an object reached from a Bukkit player.
 * Candidate names come from the linkedString helpers. Each helper links a call site on first use
 * through the handle from bootstrapHandle and calls it with an index and a key. Method a decrypts
 * and caches entry index of encryptedStrings, which loadEncryptedStrings must fill first.
 * findClass and findClassOrFallback turn the names into classes, and MethodLookup finds the
 * members. applyPlayerAction then walks player, getter result, state field and the optional data
 * field, and invokes the action method with the caller's object.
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
 * Holds only static state. Every resolved handle below is fixed once the static initializer
 * finishes, except playerDataField, which is not final.
 */
public class AntiBotReflection {

    /**
     * Class loaded from the single candidate in stateNames, or null when that name does not load.
     */
    @Nullable
    public static final Class<?> stateClass;
    /**
     * Class loaded from two candidate names tried in slot order, 0 then 1. It is null when neither
     * loads.
     */
    @Nullable
    public static final Class<?> itemClass;
    /**
     * Owner of playerGetterMethod. When this is null the getter lookup is skipped and
     * playerGetterMethod is null too.
     */
    @Nullable
    public static final Class<?> handlerClass;
    /**
     * Loaded from three candidate names. When none of them loads, it falls back to the return type
     * of playerGetterMethod, or to null if the getter is missing.
     */
    @Nullable
    public static final Class<?> playerFieldClass;
    /**
     * Loaded from two candidate names. Otherwise it is the type of the first declared field of
     * playerFieldClass whose simple name contains the decoded hint string.
     */
    @Nullable
    public static final Class<?> playerClass;
    /**
     * A void method taking one actionParamClass argument, found on actionOwner. It stays null when
     * actionParamClass or actionOwner is null.
     */
    @Nullable
    public static final Method playerActionMethod;
    /**
     * Found on org.bukkit.Sound by a decoded name, with a single String parameter.
     */
    public static final Method soundValueOfMethod;
    /**
     * A no-argument method on handlerClass. invokePlayerMethod calls it with the Player as
     * receiver.
     */
    @Nullable
    public static final Method playerGetterMethod;
    /**
     * Read from playerFieldClass for a field of type playerClass at position 0. It is null when
     * either class is unresolved.
     */
    @Nullable
    public static final Field playerStateField;
    /**
     * Set only when the nested-data flag is on at class initialization. Otherwise it is null.
     */
    @Nullable
    public static Field playerDataField;

    /**
     * First index of the in-place placeholder pass in findClass. It is 0, so every slot is
     * rewritten.
     */
    private static int resolveStart;
    private static int fieldClassLastNameIndex;
    /**
     * Fields ending in Key are passed to the linkedString calls as the key. When a matching Salt
     * field exists, the two are XORed before the call.
     */
    private static long actionParamAltNameKey;
    private static long lookupErrorNameKey;
    /**
     * Fields ending in Slot are positions inside the candidate-name and argument arrays the static
     * initializer builds.
     */
    private static int stateNameSlot;
    private static long stateNameKey;
    /**
     * Length of the extra-package array passed to ReflectionUtils.findClass. It is 0, so an empty
     * array is always sent.
     */
    private static int extraPackagesSize;
    private static long fieldClassLastNameSalt;
    private static int handlerNamesSize;
    private static int valueOfParamsSize;
    private static int lookupErrorNameSlot;
    private static long lookupErrorSuffixKey;
    /**
     * Fields ending in Index pick one of the 21 entries, 0 to 20, of encryptedStrings and
     * decodedStrings.
     */
    private static int soundMethodNameIndex;
    private static long cipherKeyC;
    private static int encryptedStringsSize;
    private static long dataClassNameKey;
    private static int actionParamAltNameSlot;
    private static long nullObjectMessageSalt;
    private static long lookupErrorPrefixKey;
    /**
     * Fields ending in Mask are all -1, so index & mask returns the index unchanged.
     */
    private static int lookupErrorSuffixMask;
    private static long playerTypeHintSalt;
    private static int fieldClassAltNameSlot;
    private static int actionParamNameIndex;
    private static int actionParamAltNameMask;
    private static int getterParamsSize;
    private static int fieldClassLastNameSlot;
    private static long fieldClassNameKey;
    private static long stateNameSalt;
    private static long handlerNameKey;
    private static int stateNameIndex;
    private static int itemAltNameSlot;
    private static long playerNameKey;
    private static int fieldClassAltNameIndex;
    private static int playerNameIndex;
    private static int directActionArgsSize;
    private static long missingStateFieldMessageKey;
    private static int itemAltNameIndex;
    private static int nestedActionArgsSize;
    private static int playerNameSlot;
    private static int actionParamNamesSize;
    private static int dataClassNameIndex;
    private static int getterArgsSize;
    private static int nullObjectMessageIndex;
    private static int valueOfParamSlot;
    private static int fieldClassNameIndex;
    private static long itemAltNameKey;
    private static int dataClassNamesSize;
    private static int nestedActionArgSlot;
    private static int itemNameIndex;
    private static long getterNameSalt;
    private static long soundMethodNameSalt;
    private static int playerAltNameMask;
    private static int lookupErrorNameIndex;
    private static int itemAltNameMask;
    private static int fieldClassNamesSize;
    private static long itemNameKey;
    /**
     * Cache filled lazily by a. A null entry means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long fieldClassAltNameKey;
    private static int handlerNameIndex;
    private static int itemNamesSize;
    private static int lookupErrorSuffixIndex;
    private static int actionParamNameSlot;
    private static long soundMethodNameKey;
    private static int fieldClassAltNameMask;
    private static int dataClassNameSlot;
    private static int playerAltNameIndex;
    private static long playerAltNameKey;
    private static int decodedStringsSize;
    private static int itemNameMask;
    private static long nullObjectMessageKey;
    private static int getterNameIndex;
    /**
     * Value 0, appended to the lookup error message when findClassOrFallback got no names.
     */
    private static int missingNameValue;
    private static long fieldClassLastNameKey;
    private static int stateNamesSize;
    private static int itemNameSlot;
    private static long missingDataFieldMessageSalt;
    /**
     * Base64 text that a decrypts. loadEncryptedStrings must fill it before any linkedString call
     * runs.
     */
    private static String[] encryptedStrings;
    private static int playerAltNameSlot;
    /**
     * The only constant set at its declaration. Integer.reverse(0) is 0, so it selects entry 0.
     */
    private static int lookupErrorPrefixIndex = Integer.reverse(0);
    private static int directActionArgSlot;
    private static long getterNameKey;
    private static int handlerNameSlot;
    private static int actionParamAltNameIndex;
    private static int missingDataFieldMessageIndex;
    private static int playerNamesSize;
    private static int playerTypeHintIndex;
    private static int missingStateFieldMessageIndex;
    /**
     * Position argument for MethodLookup.findField when reading playerStateField. It is 0.
     */
    private static int playerStateFieldPosition;
    private static long actionParamNameKey;
    private static long playerTypeHintKey;
    private static int actionParamsSize;
    private static long missingDataFieldMessageKey;
    private static long fieldClassNameSalt;
    private static int missingStateFieldMessageMask;
    private static int fieldClassNameSlot;
    private static int actionParamSlot;
    private static int classNameStart;
    /**
     * Position argument for the nested data field lookup. It is 0.
     */
    private static int playerDataFieldPosition;

    static {
        // Each constant below is a fixed bit reversal or a right rotation written as x >>> n | x
        // << -n, where ~n + 1 equals -n and & ~0 changes nothing. For example, 256 rotated right
        // by 200 uses 200 mod 32 = 8 and gives index 1.
        lookupErrorPrefixKey = Long.reverse(2155538929903136142L);
        lookupErrorNameIndex = (256 >>> 200 | 256 << ~200 + 1) & ~0;
        lookupErrorNameKey = Long.reverse(2155538929903136142L);
        lookupErrorNameSlot = (0 >>> 50 | 0 << -50) & ~0;
        // Zero rotated any distance stays 0.
        missingNameValue = 0 >>> 4 | 0 << ~4 + 1;
        lookupErrorSuffixIndex = (2 >>> 96 | 2 << -96) & ~0;
        // Integer.reverse(-1) is -1, an all-ones mask.
        lookupErrorSuffixMask = Integer.reverse(-1);
        lookupErrorSuffixKey = Long.reverse(2155538929903136142L);
        resolveStart = (0 >>> 60 | 0 << -60) & ~0;
        classNameStart = Integer.reverse(0);
        extraPackagesSize = (0 >>> 152 | 0 << ~152 + 1) & ~0;
        getterArgsSize = 0 >>> 130 | 0 << ~130 + 1;
        // 49152 is 3 << 14, and 206 mod 32 is 14, so the rotation gives index 3.
        nullObjectMessageIndex = (49152 >>> 206 | 49152 << -206) & ~0;
        nullObjectMessageKey = Long.reverse(4173151562965118350L);
        nullObjectMessageSalt = Long.reverse(2594073385365405696L);
        // 536870912 is 1 << 29, and reversing moves bit 29 to bit 2, giving 4.
        missingStateFieldMessageIndex = Integer.reverse(536870912);
        missingStateFieldMessageMask = -1 >>> 233 | -1 << ~233 + 1;
        missingStateFieldMessageKey = Long.reverse(2155538929903136142L);
        // -1610612736 has bits 31 and 29 set. Reversed, they become bits 0 and 2, giving 5.
        missingDataFieldMessageIndex = Integer.reverse(-1610612736);
        missingDataFieldMessageKey = Long.reverse(4173151562965118350L);
        missingDataFieldMessageSalt = Long.reverse(2594073385365405696L);
        // 2 rotated right by 193, where 193 mod 32 = 1, gives 1. The nested call therefore passes
        // exactly one argument.
        nestedActionArgsSize = 2 >>> 193 | 2 << ~193 + 1;
        nestedActionArgSlot = 0 >>> 47 | 0 << -47;
        directActionArgsSize = 2 >>> 161 | 2 << -161;
        directActionArgSlot = Integer.reverse(0);
        // Bits 30 and 29 reverse to bits 2 and 1, giving 6.
        playerTypeHintIndex = Integer.reverse(1610612736);
        playerTypeHintKey = Long.reverse(4173151562965118350L);
        playerTypeHintSalt = Long.reverse(2594073385365405696L);
        // -1476395008 has bits 31, 29 and 27 set. Reversed, they become bits 0, 2 and 4, giving 21
        // for both arrays. That matches entries 0 to 20, so a new string index needs both sizes
        // raised.
        decodedStringsSize = Integer.reverse(-1476395008);
        encryptedStringsSize = Integer.reverse(-1476395008);
        // Bit 30 reversed to bit 1 gives 2 candidate item names.
        itemNamesSize = Integer.reverse(1073741824);
        itemNameSlot = 0 >>> 252 | 0 << -252;
        // 56 rotated right by 3, since 163 mod 32 = 3, gives 7.
        itemNameIndex = 56 >>> 163 | 56 << ~163 + 1;
        itemNameMask = -1 >>> 255 | -1 << -255;
        itemNameKey = Long.reverse(2155538929903136142L);
        // 128 rotated right by 7 gives slot 1.
        itemAltNameSlot = (128 >>> 39 | 128 << ~39 + 1) & ~0;
        // 65536 rotated right by 13 gives 8.
        itemAltNameIndex = 65536 >>> 45 | 65536 << -45;
        itemAltNameMask = (-1 >>> 95 | -1 << -95) & ~0;
        itemAltNameKey = Long.reverse(2155538929903136142L);
        // 8192 is 1 << 13, and 109 mod 32 is 13, giving a single candidate.
        stateNamesSize = 8192 >>> 109 | 8192 << -109;
        stateNameSlot = Integer.reverse(0);
        // 1207959552 is 9 << 27, and 187 mod 32 is 27, giving 9.
        stateNameIndex = 1207959552 >>> 187 | 1207959552 << -187;
        stateNameKey = Long.reverse(4173151562965118350L);
        stateNameSalt = Long.reverse(2594073385365405696L);
        // 2 rotated right by 1 gives a single candidate.
        handlerNamesSize = 2 >>> 225 | 2 << -225;
        handlerNameSlot = 0 >>> 227 | 0 << -227;
        // Bits 30 and 28 reverse to bits 1 and 3, giving 10.
        handlerNameIndex = Integer.reverse(1342177280);
        handlerNameKey = Long.reverse(2155538929903136142L);
        // Bits 31, 30 and 28 reverse to bits 0, 1 and 3, giving 11.
        getterNameIndex = Integer.reverse(-805306368);
        getterNameKey = Long.reverse(4173151562965118350L);
        getterNameSalt = Long.reverse(2594073385365405696L);
        // A size of 0 makes an empty parameter array, so the getter must take no arguments.
        getterParamsSize = Integer.reverse(0);
        // 393216 is 3 << 17, and 209 mod 32 is 17, giving three candidates in slots 0, 1 and 2.
        fieldClassNamesSize = 393216 >>> 209 | 393216 << -209;
        fieldClassNameSlot = Integer.reverse(0);
        // Bits 29 and 28 reverse to bits 2 and 3, giving 12.
        fieldClassNameIndex = Integer.reverse(805306368);
        fieldClassNameKey = Long.reverse(4173151562965118350L);
        fieldClassNameSalt = Long.reverse(2594073385365405696L);
        fieldClassAltNameSlot = Integer.reverse(Integer.MIN_VALUE);
        // 1744830464 is 13 << 27, rotated right by 27, giving 13.
        fieldClassAltNameIndex = 1744830464 >>> 219 | 1744830464 << ~219 + 1;
        fieldClassAltNameMask = Integer.reverse(-1);
        fieldClassAltNameKey = Long.reverse(2155538929903136142L);
        // Bit 30 reversed to bit 1 gives slot 2.
        fieldClassLastNameSlot = Integer.reverse(1073741824);
        // 29360128 is 14 << 21, and 245 mod 32 is 21, giving 14.
        fieldClassLastNameIndex = (29360128 >>> 245 | 29360128 << -245) & ~0;
        fieldClassLastNameKey = Long.reverse(4173151562965118350L);
        fieldClassLastNameSalt = Long.reverse(2594073385365405696L);
        // 262144 is 2 << 17, rotated right by 17, giving 2 candidates.
        playerNamesSize = (262144 >>> 209 | 262144 << -209) & ~0;
        playerNameSlot = 0 >>> 246 | 0 << -246;
        // 503316480 is 15 << 25, and 121 mod 32 is 25, giving 15.
        playerNameIndex = (503316480 >>> 121 | 503316480 << ~121 + 1) & ~0;
        playerNameKey = Long.reverse(2155538929903136142L);
        playerAltNameSlot = Integer.reverse(Integer.MIN_VALUE);
        // Integer.MIN_VALUE rotated right by 27 gives 16.
        playerAltNameIndex = Integer.MIN_VALUE >>> 155 | Integer.MIN_VALUE << -155;
        playerAltNameMask = -1 >>> 131 | -1 << -131;
        playerAltNameKey = Long.reverse(2155538929903136142L);
        playerStateFieldPosition = 0 >>> 77 | 0 << ~77 + 1;
        // 512 rotated right by 9, since 137 mod 32 = 9, gives 1.
        dataClassNamesSize = (512 >>> 137 | 512 << ~137 + 1) & ~0;
        dataClassNameSlot = (0 >>> 3 | 0 << ~3 + 1) & ~0;
        // 71303168 is 17 << 22, and 150 mod 32 is 22, giving 17.
        dataClassNameIndex = (71303168 >>> 150 | 71303168 << ~150 + 1) & ~0;
        dataClassNameKey = Long.reverse(2155538929903136142L);
        playerDataFieldPosition = Integer.reverse(0);
        // 32 rotated right by 4 gives 2 candidates.
        actionParamNamesSize = (32 >>> 228 | 32 << ~228 + 1) & ~0;
        actionParamNameSlot = (0 >>> 50 | 0 << -50) & ~0;
        // 9 << 27 rotated right by 26 gives 18.
        actionParamNameIndex = (1207959552 >>> 186 | 1207959552 << -186) & ~0;
        actionParamNameKey = Long.reverse(2155538929903136142L);
        // 1 << 24 rotated right by 24 gives slot 1.
        actionParamAltNameSlot = (16777216 >>> 120 | 16777216 << -120) & ~0;
        // 622592 is 19 << 15, and 239 mod 32 is 15, giving 19.
        actionParamAltNameIndex = (622592 >>> 239 | 622592 << ~239 + 1) & ~0;
        actionParamAltNameMask = (-1 >>> 164 | -1 << -164) & ~0;
        actionParamAltNameKey = Long.reverse(2155538929903136142L);
        // 1 << 26 rotated right by 26 gives a one-parameter signature.
        actionParamsSize = (67108864 >>> 122 | 67108864 << -122) & ~0;
        actionParamSlot = Integer.reverse(0);
        // Bits 29 and 27 reverse to bits 2 and 4, giving 20, the last entry.
        soundMethodNameIndex = Integer.reverse(671088640);
        soundMethodNameKey = Long.reverse(4173151562965118350L);
        soundMethodNameSalt = Long.reverse(2594073385365405696L);
        valueOfParamsSize = Integer.reverse(Integer.MIN_VALUE);
        valueOfParamSlot = 0 >>> 26 | 0 << ~26 + 1;
        // Both arrays must exist before loadEncryptedStrings fills one and a reads the other.
        // Moving these lines below any linkedString call would fail on a null array.
        decodedStrings = new String[decodedStringsSize];
        encryptedStrings = new String[encryptedStringsSize];
        loadEncryptedStrings();
        String[] itemNames = new String[itemNamesSize];
        // Each candidate array gets one decoded name per slot. The -1 mask leaves index 7
        // unchanged.
        itemNames[itemNameSlot] = linkedString0(itemNameIndex & itemNameMask, itemNameKey);
        itemNames[itemAltNameSlot] = linkedString1(itemAltNameIndex & itemAltNameMask, itemAltNameKey);
        // findClass rewrites itemNames in place with placeholder-resolved text before trying each
        // name.
        itemClass = AntiBotReflection.findClass(itemNames);
        String[] stateNames = new String[stateNamesSize];
        // The key is XORed with its salt here. Other sites pass the key unchanged.
        stateNames[stateNameSlot] = linkedString2(stateNameIndex, stateNameKey ^ stateNameSalt);
        stateClass = AntiBotReflection.findClass(stateNames);
        String[] handlerNames = new String[handlerNamesSize];
        handlerNames[handlerNameSlot] = linkedString3(handlerNameIndex, handlerNameKey);
        handlerClass = AntiBotReflection.findClass(handlerNames);
        // The lookup runs only when handlerClass loaded, with an empty parameter array.
        playerGetterMethod = handlerClass != null ? MethodLookup.findMethod(handlerClass, linkedString4(getterNameIndex, getterNameKey ^ getterNameSalt), new Class[getterParamsSize]) : null;
        // This fallback reads playerGetterMethod, which is already assigned at this point. It runs
        // only if no name in fieldClassNames loads.
        Callable callable = () -> playerGetterMethod != null ? ((Method)playerGetterMethod).getReturnType() : null;
        String[] fieldClassNames = new String[fieldClassNamesSize];
        fieldClassNames[fieldClassNameSlot] = linkedString5(fieldClassNameIndex, fieldClassNameKey ^ fieldClassNameSalt);
        fieldClassNames[fieldClassAltNameSlot] = linkedString6(fieldClassAltNameIndex & fieldClassAltNameMask, fieldClassAltNameKey);
        fieldClassNames[fieldClassLastNameSlot] = linkedString7(fieldClassLastNameIndex, fieldClassLastNameKey ^ fieldClassLastNameSalt);
        // Two names come after slot 0, so up to three class loads happen before the fallback is
        // asked.
        playerFieldClass = AntiBotReflection.findClassOrFallback(callable, fieldClassNames);
        // This fallback depends on playerFieldClass, assigned just above. It calls linkedString8
        // for each field checked, and the cache in a makes later calls cheap. A class with no
        // matching field type yields null.
        Callable fieldTypeSearch = () -> playerFieldClass != null ? Arrays.stream(playerFieldClass.getDeclaredFields()).map(Field::getType).filter(type -> type.getSimpleName().contains(linkedString8(playerTypeHintIndex, playerTypeHintKey ^ playerTypeHintSalt))).findFirst().orElse(null) : null;
        String[] playerNames = new String[playerNamesSize];
        playerNames[playerNameSlot] = linkedString9(playerNameIndex, playerNameKey);
        playerNames[playerAltNameSlot] = linkedString10(playerAltNameIndex & playerAltNameMask, playerAltNameKey);
        // When both the names and the field-type search fail, playerClass is null. That nulls
        // playerStateField and playerActionMethod below.
        playerClass = AntiBotReflection.findClassOrFallback(fieldTypeSearch, playerNames);
        playerStateField = playerFieldClass != null && playerClass != null ? MethodLookup.findField(playerFieldClass, playerClass, playerStateFieldPosition) : null;
        // The action method is looked up on playerClass unless the nested branch replaces the
        // owner.
        Class actionOwner = playerClass;
        // The flag is read here once, at class initialization. applyPlayerAction reads it again on
        // every call, so both reads need the same value for the owner and the field to match.
        if (ConfigHolder.getInstance().isEnabled(ConfigHolder.NESTED_DATA) && playerClass != null) {
            String[] dataClassNames = new String[dataClassNamesSize];
            dataClassNames[dataClassNameSlot] = linkedString11(dataClassNameIndex, dataClassNameKey);
            // dataClass can be null. That makes actionOwner null, so playerActionMethod stays
            // null.
            Class dataClass = AntiBotReflection.findClass(dataClassNames);
            actionOwner = dataClass;
            // Looks for a field of type dataClass inside playerClass, at position 0.
            playerDataField = MethodLookup.findField(playerClass, dataClass, playerDataFieldPosition);
        } else {
            playerDataField = null;
        }
        String[] actionParamNames = new String[actionParamNamesSize];
        actionParamNames[actionParamNameSlot] = linkedString12(actionParamNameIndex, actionParamNameKey);
        actionParamNames[actionParamAltNameSlot] = linkedString13(actionParamAltNameIndex & actionParamAltNameMask, actionParamAltNameKey);
        // Two candidate names are tried in order, 18 and then 19.
        Class actionParamClass = AntiBotReflection.findClass(actionParamNames);
        Method method = null;
        // Both classes are needed. Otherwise playerActionMethod is null.
        if (actionParamClass != null && actionOwner != null) {
            Class returnType = Void.TYPE;
            Class[] parameterTypes = new Class[actionParamsSize];
            parameterTypes[actionParamSlot] = actionParamClass;
            // Searches actionOwner for a method returning void with exactly one parameter of
            // actionParamClass. The null argument is passed to MethodLookup as it is.
            method = MethodLookup.findMethodReturning(actionOwner, null, returnType, parameterTypes);
        }
        playerActionMethod = method;
        Class soundClass = Sound.class;
        // The name is decoded from entry 20, with its key XORed with its salt.
        String methodName = linkedString14(soundMethodNameIndex, soundMethodNameKey ^ soundMethodNameSalt);
        Class[] valueOfParams = new Class[valueOfParamsSize];
        valueOfParams[valueOfParamSlot] = String.class;
        // Looks for a method on Sound taking one String.
        soundValueOfMethod = MethodLookup.findMethod(soundClass, methodName, valueOfParams);
    }

    /**
     * Rewrites every slot of classNames in place with its placeholder-resolved text, then tries
     * the names in order. It returns the first class ReflectionUtils finds. Any Throwable from one
     * name is printed and the next name is tried. An empty array, or no match, returns null.
     */
    @Nullable
    public static Class<?> findClass(String ... classNames) {
        for (int index = resolveStart; index < classNames.length; index++) {
            // The caller's array is changed here, so its slots hold resolved names after the call.
            classNames[index] = PlaceholderResolver.resolvePlaceholders(classNames[index]);
        }
        String[] candidates = classNames;
        int length = candidates.length;
        for (int index = classNameStart; index < length; index++) {
            String className = candidates[index];
            try {
                Class found;
                // The name is passed through resolvePlaceholders a second time, and a null result
                // moves on to the next candidate.
                if ((found = ReflectionUtils.findClass(PlaceholderResolver.resolvePlaceholders(className), new String[extraPackagesSize])) == null) {
                    continue;
                }
                return found;
            }
            catch (Throwable throwable) {
                // The stack trace is printed and the loop goes on, so one bad candidate does not
                // stop the search.
                throwable.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the first class that loads from classNames. Otherwise it returns whatever the
     * callable yields, which may be null without an error. Only an exception thrown by the
     * callable becomes a RuntimeException.
     */
    public static Class<?> findClassOrFallback(Callable<Class<?>> callable, String ... classNames) {
        Class found = AntiBotReflection.findClass(classNames);
        if (found != null) {
            return found;
        }
        try {
            return callable.call();
        }
        catch (Exception exception) {
            // The message is joined from decoded entries 0, 1 and 2. With names present, it
            // includes classNames[0], already placeholder-resolved by findClass. With none, it
            // appends missingNameValue, 0.
            throw new RuntimeException(linkedString18(lookupErrorPrefixIndex, lookupErrorPrefixKey) + (classNames.length > 0 ? linkedString19(lookupErrorNameIndex, lookupErrorNameKey) + classNames[lookupErrorNameSlot] : Integer.valueOf(missingNameValue)) + linkedString20(lookupErrorSuffixIndex & lookupErrorSuffixMask, lookupErrorSuffixKey), (Throwable)exception);
        }
    }

    /**
     * Needs a non-null object and resolved reflective fields. It reaches the handle through the
     * getter, reads the state field from it, and invokes playerActionMethod with the object as the
     * only argument. Field reads may throw IllegalAccessException.
     */
    public static void applyPlayerAction(Player player, Object object) throws IllegalAccessException {
        // Each rejection uses a decoded message: entry 3, 4 or 5.
        if (object == null) {
            throw new IllegalArgumentException(linkedString15(nullObjectMessageIndex, nullObjectMessageKey ^ nullObjectMessageSalt));
        }
        if (playerStateField == null) {
            throw new IllegalArgumentException(linkedString16(missingStateFieldMessageIndex & missingStateFieldMessageMask, missingStateFieldMessageKey));
        }
        if (playerDataField == null) {
            throw new IllegalArgumentException(linkedString17(missingDataFieldMessageIndex, missingDataFieldMessageKey ^ missingDataFieldMessageSalt));
        }
        // A missing getter, or a getter that yields null, ends the call quietly without invoking
        // anything.
        Object handle = AntiBotReflection.invokePlayerMethod(player);
        if (handle == null) {
            return;
        }
        // Reads the state object from the handle, whose type comes from playerFieldClass.
        Object state = playerStateField.get(handle);
        // With the flag on, the action goes to the object held in playerDataField. Otherwise it
        // goes to the state object itself.
        if (ConfigHolder.getInstance().isEnabled(ConfigHolder.NESTED_DATA)) {
            Object data = playerDataField.get(state);
            Method actionMethod = playerActionMethod;
            Object[] arguments = new Object[nestedActionArgsSize];
            arguments[nestedActionArgSlot] = object;
            // The result of tryInvoke is discarded, and the method returns nothing.
            MethodLookup.tryInvoke(actionMethod, data, arguments);
        } else {
            Method actionMethod = playerActionMethod;
            Object[] arguments = new Object[directActionArgsSize];
            arguments[directActionArgSlot] = object;
            // Same single-argument call, but on state, the owner chosen when the flag was off at
            // initialization.
            MethodLookup.tryInvoke(actionMethod, state, arguments);
        }
    }

    /**
     * Returns null when no getter was resolved. Otherwise it returns whatever tryInvoke gives for
     * the zero-argument call on player.
     */
    @Nullable
    public static Object invokePlayerMethod(Player player) {
        return playerGetterMethod != null ? MethodLookup.tryInvoke(playerGetterMethod, player, new Object[getterArgsSize]) : null;
    }

    /**
     * Fills encryptedStrings with 21 entries before any name is decoded. Any Throwable is rethrown
     * unchanged through sneakyThrow.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherKeyC = 8194130327078197148L;
            // The fixed key value is XORed with a constant. a XORs with the same constant.
            long keyBits = cipherKeyC ^ 0xBC4D66751052D9F2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Splits keyBits into 8 big-endian bytes. Byte i is (keyBits << 8i) >>> 56. For
            // example, 0x0102030405060708 gives bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(keyBits >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte)(int)(keyBits << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key goes through DESKeySpec and the factory.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, only round 0 runs, so case 0 fills entries 0 to 20.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each entry comes from a helper in another class, given a literal, a byte
                        // and a number. Entry positions must match the Index values in the static
                        // initializer.
                        encryptedStrings[0] = CipherSource.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[1] = ShiftDecoder.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[2] = TextUnmasker.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[3] = StringUnmasker.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[4] = MaskedText.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[5] = XorText.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[6] = StringUnmasker.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[7] = ByteShifter.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[8] = CharShifter.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[9] = KeyedText.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[10] = PooledText.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[11] = TextUnmasker.decodeZeta("", (byte) 47, 70);
                        encryptedStrings[12] = TextPool.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[13] = PooledText.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[14] = PooledText.decodeZeta("", (byte) 47, 70);
                        encryptedStrings[15] = StringUnmasker.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[16] = StringPool.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[17] = LiteralStore.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[18] = LiteralPool.decodeZeta("", (byte) 47, 70);
                        encryptedStrings[19] = CharShifter.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[20] = PooledText.decodeAlpha("", (byte) 47, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ConstantText.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[1] = ConstantStore.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[2] = TextUnmasker.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[3] = HiddenText.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[4] = TextPool.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[5] = CipherSource.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[6] = LiteralStore.decodeZeta("", (byte) 47, 70);
                        encryptedStrings[7] = HiddenString.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[8] = ObscuredText.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[9] = ObscuredString.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[10] = HiddenText.decodeEpsilon("", (byte) 47, 69);
                        encryptedStrings[11] = SealedText.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[12] = SealedString.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[13] = ByteShifter.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[14] = EncodedText.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[15] = XorText.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[16] = ConstantText.decodeDelta("", (byte) 47, 68);
                        encryptedStrings[17] = TextPool.decodeAlpha("", (byte) 47, 65);
                        encryptedStrings[18] = SealedText.decodeGamma("", (byte) 47, 67);
                        encryptedStrings[19] = EncodedString.decodeBeta("", (byte) 47, 66);
                        encryptedStrings[20] = LiteralStore.decodeAlpha("", (byte) 47, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ScrambledText.decodeEpsilon("", (byte) 47, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TextUnmasker.decodeGamma("", (byte) 47, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Because this runs from the static initializer, a non-Error throwable reaches the
            // first user of the class as ExceptionInInitializerError, and the class cannot be used
            // after that.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) returning Object. It looks up static
     * method a, converts it to the requested type with asType, and wraps it in a MutableCallSite.
     * The name argument is used only in the error message.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotReflection.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ObscuredString.decodeEpsilon("", (byte) 40, 69), AntiBotReflection.class.getClassLoader()));
            // asType fails when a's (int, long) to String signature cannot be adapted to the
            // requested type.
            return new MutableCallSite(target.asType(methodType));
        }
        catch (Exception exception) {
            // The message holds the requested name and type, so a failed link can be traced.
            throw new RuntimeException(MaskedText.decodeEpsilon("", (byte) 40, 69) + string + ScrambledString.decodeGamma("", (byte) 40, 67) + methodType.toString(), (Throwable)exception);
        }
    }

    // Looked up by name from bootstrapCall, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the key with 36 and the same constant used in loadEncryptedStrings. On the
        // first call for an index, it Base64-decodes and decrypts that entry into decodedStrings.
        // Later calls return the cached string whatever key they pass.
        long keyBits = key ^ 36L ^ 0xBC4D66751052D9F2L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A failure to create either engine becomes a RuntimeException with decoded text.
                throw new RuntimeException(EncodedText.decodeZeta("", (byte) 112, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(keyBits >>> 56);
            int position = 1;
            while (true) {
                if (position >= 8) {
                    // All 8 key bytes, filled big-endian as in loadEncryptedStrings, must be set
                    // before the cipher is initialized.
                    cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    // A wrong key or damaged text makes doFinal throw BadPaddingException or
                    // IllegalBlockSizeException. In that case nothing is cached and the next call
                    // tries again.
                    decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
                    break;
                }
                keyBytes[position] = (byte)(int)(keyBits << position * 8 >>> 56);
                ++position;
            }
        }
        return decodedStrings[index];
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without a throws clause.
     * The RuntimeException return type only lets callers write throw sneakyThrow(...), since the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches the bootstrap method handle in cell 1 and shares it across every linkedString helper.
     * A lookup failure is stored as a LinkageError and rethrown by every later call, with no
     * retry.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(1));
        if (callSiteCache == null) {
            try {
                // The static method is looked up by its exact name and by the bootstrapType
                // signature.
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotReflection.class, "", AntiBotReflection.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // The reflective exception is mapped to the matching LinkageError subclass before
                // it is cached.
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        // get throws the stored error instead of returning when the lookup failed.
        return (MethodHandle)callSiteCache.get();
    }

    /**
     * Builds (MethodHandles.Lookup, String, MethodType) returning Object, the shape of a call-site
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long) returning String. site checks the linked target against this type, and
     * invokeExact calls must match it exactly.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Has no body. A call still runs the static initializer first if the class is not yet
     * initialized.
     */
    public static void noOp() {
    }

    /**
     * Serves the first item name, index 7. Cell 0 holds its linked call site, created on the first
     * call and reused after that.
     */
    private static String linkedString0(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(0));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) returning String.
            // Changing the argument types or the String cast makes it throw
            // WrongMethodTypeException.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // pass rethrows the Throwable unchanged, checked exceptions from a included.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the second item name, index 8, using cell 2, because cell 1 holds the bootstrap
     * handle.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(2));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the state class name, index 9, linked in cell 3.
     */
    private static String linkedString2(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(3));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the handler class name, index 10, linked in cell 4.
     */
    private static String linkedString3(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(4));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the getter method name, index 11, linked in cell 5.
     */
    private static String linkedString4(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(5));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the first field-class name, index 12, linked in cell 6.
     */
    private static String linkedString5(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(6));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the second field-class name, index 13, linked in cell 7.
     */
    private static String linkedString6(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(7));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the third field-class name, index 14, linked in cell 8.
     */
    private static String linkedString7(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(8));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the type hint used by fieldTypeSearch, index 6, linked in cell 9. It can run many
     * times during one search.
     */
    private static String linkedString8(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(9));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(9, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the first player class name, index 15, linked in cell 10.
     */
    private static String linkedString9(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(10));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(10, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the second player class name, index 16, linked in cell 11.
     */
    private static String linkedString10(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(11));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(11, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the nested data class name, index 17, linked in cell 12. It runs only when the nested
     * flag is on.
     */
    private static String linkedString11(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(12));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(12, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the first action parameter class name, index 18, linked in cell 13.
     */
    private static String linkedString12(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(13));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(13, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the second action parameter class name, index 19, linked in cell 14.
     */
    private static String linkedString13(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(14));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(14, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the Sound method name, index 20, linked in cell 15.
     */
    private static String linkedString14(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(15));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(15, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the null-object message, index 3, linked in cell 16. It runs only when
     * applyPlayerAction gets a null object.
     */
    private static String linkedString15(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(16));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(16, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the missing state field message, index 4, linked in cell 17.
     */
    private static String linkedString16(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(17));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(17, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the missing data field message, index 5, linked in cell 18.
     */
    private static String linkedString17(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(18));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(18, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the lookup error prefix, index 0, linked in cell 19. It is used only when a
     * findClassOrFallback callable throws.
     */
    private static String linkedString18(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(19));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(19, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the text that comes before the first class name in the lookup error, index 1, linked
     * in cell 20.
     */
    private static String linkedString19(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(20));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(20, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Serves the lookup error suffix, index 2, linked in cell 21, the last of the 22 cells.
     */
    private static String linkedString20(int index, long key) {
        CallSiteCache callSiteCache = (CallSiteCache)((CallSiteCache)CallSiteCache.cells.get(21));
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(21, CallSiteCache.site(AntiBotReflection.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotReflection.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Holds one link result per cell: either a value or the LinkageError raised while producing
     * it. Cells are write-once, so every caller shares the first stored outcome.
     */
    private static final class CallSiteCache {
        /**
         * 22 cells cover cell 0, the bootstrap handle in cell 1, and cells 2 to 21 for
         * linkedString1 to linkedString20.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race, the first store
         * wins. Reading the cell back gives every caller that same entry, even one whose own
         * result was dropped.
         */
        static CallSiteCache keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallSiteCache(object, linkageError));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle and checks that the result is a CallSite. It also checks that
         * the target type equals arguments[2], the MethodType passed in. Errors pass through
         * unchanged, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments is (lookup, name, type), so index 2 is the expected type. A mismatch
                // throws WrongMethodTypeException.
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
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
         * Requires a handle with at least two parameters and a Lookup first. It then invokes the
         * handle and passes the result through identity for the class in arguments[2], which casts
         * or converts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, with
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is set to the original's cause when there is one, otherwise to the
            // exception itself, so the root failure stays reachable.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked-cast trick as sneakyThrow, rethrowing the Throwable as it is
         * from the linkedString helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
