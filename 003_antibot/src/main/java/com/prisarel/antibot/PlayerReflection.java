/*
 * Looks up, once, when the class is initialized, the server classes, fields and methods needed to
 * reach a player's server-side object and set one value on it, and keeps the results in static
 * fields. Each class and member name it searches for is stored as Base64 ciphertext and turned
 * into text on first use by the private method a. Each decryptSiteN wrapper reaches a through its
 * own lazily linked MutableCallSite, cached in CallSiteLinkage.cells. The static block must run in
 * order: sizes and seeds first, then both string tables, then the lookups, because later lookups
 * fall back on earlier results. setPlayerValue then walks getHandle, entityField and, on newer
 * servers, valueField before calling valueSetter.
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

public class PlayerReflection {

    // Indices, seeds and masks feeding the encrypted string lookups.
    private static long playerNameSeed;
    private static int craftPlayerNamesSize;
    private static int soundParamSlot;
    private static long keySeed;
    private static int handleFirstNameIndex;
    private static int entityFieldOrdinal;
    private static int valueTypeNamesSize;
    /**
     * Reversing the bits of zero gives zero, so this is cache index 0. It is passed for the first
     * part of the message resolveClass builds when its fallback throws.
     */
    private static int resolveErrorIndex = Integer.reverse(0);
    /**
     * Base64 ciphertexts, one per cache slot. The array is sized by encryptedCount and filled by
     * loadEncryptedStrings before any decryptSite call reads it through a.
     */
    private static String[] encryptedStrings;
    private static int nestedFirstNameIndex;
    private static long resolveErrorSuffixMask;
    private static int getHandleParamCount;
    private static int soundParamCount;
    private static int playerNameIndex;
    private static int nestedSecondSlot;
    private static long entitySecondNameSeed;
    private static long handleSecondNameSeed;
    private static long missingNestedMask;
    private static int handleFirstSlot;
    private static long resolveErrorNameSeed;
    private static long entityFirstNameMask;
    private static int valueFieldOrdinal;
    private static int entitySecondSlot;
    private static long nestedSecondNameSeed;
    private static int handleThirdNameIndex;
    private static long handleThirdNameSeed;
    private static int setterParamCount;
    private static int handleSecondNameIndexMask;
    private static int nestedNamesSize;
    private static long fieldTypeFirstNameMask;
    private static int nestedSecondNameIndex;
    private static long entityFirstNameSeed;
    private static int handleSecondSlot;
    private static long nestedFirstNameSeed;
    private static int decryptedCacheSize;
    private static long valueTypeSecondNameMask;
    private static int resolveErrorSuffixIndex;
    private static long fieldTypeFilterMask;

    /**
     * Null when neither of its two candidate names loads. It is not read again within this class
     * after setup.
     */
    @Nullable
    public static final Class<?> entityClass;

    private static long handleFirstNameSeed;
    private static int fieldTypeFilterIndex;
    private static int handleSecondNameIndex;
    private static int directArgsSize;
    private static int nullValueIndex;

    @Nullable
    public static final Field entityField;

    private static int normalizeStart;
    private static int noOptionsValue;
    /**
     * Plaintext cache parallel to encryptedStrings. A null slot means not yet decrypted, so a slot
     * already filled is returned by a without running the cipher again.
     */
    private static String[] decryptedStrings;
    private static int craftPlayerNameSlot;
    private static int getHandleArgsSize;

    @Nullable
    public static final Method valueSetter;

    private static int nestedArgIndex;
    private static int fieldTypeFirstSlot;
    private static int handleThirdSlot;
    private static int fieldTypeSecondNameIndex;
    private static int entitySecondNameIndex;
    private static int loaderArgsSize;
    private static int handleNamesSize;
    private static long valueTypeFirstNameSeed;
    private static long soundMethodNameMask;
    private static int nestedArgsSize;
    private static int fieldTypeNamesSize;
    private static int nestedFirstSlot;

    @Nullable
    public static final Class<?> handleFieldType;

    private static long missingFieldSeed;
    private static int valueTypeFirstSlot;
    private static long fieldTypeSecondNameSeed;
    private static long nestedSecondNameMask;
    private static long handleFirstNameMask;
    private static long soundMethodNameSeed;
    private static long resolveErrorSuffixSeed;
    private static long valueTypeFirstNameMask;
    private static int fieldTypeFirstNameIndex;
    private static long nullValueMask;
    private static int entitySecondNameIndexMask;
    private static long missingNestedSeed;
    private static int directArgIndex;
    private static int valueTypeSecondSlot;
    private static int missingFieldIndexMask;
    private static int missingFieldIndex;
    private static int entityFirstNameIndex;

    @Nullable
    public static final Class<?> playerClass;

    private static int missingNestedIndex;
    private static long handleThirdNameMask;
    private static int getHandleNameIndex;
    private static int lookupStart;
    private static long nullValueSeed;
    private static long fieldTypeThirdNameSeed;
    private static int playerNamesSize;
    private static long craftPlayerNameSeed;
    private static int craftPlayerNameIndexMask;

    @Nullable
    public static final Class<?> handleClass;

    private static int entityFirstSlot;

    @Nullable
    public static Field valueField;

    private static int craftPlayerNameIndex;
    private static int resolveErrorNameIndex;
    private static int fieldTypeThirdSlot;
    private static int valueTypeFirstNameIndex;
    private static int playerNameSlot;
    private static int soundMethodNameIndex;
    private static int fieldTypeSecondSlot;
    private static int encryptedCount;
    private static long valueTypeSecondNameSeed;
    private static long fieldTypeFirstNameSeed;
    private static int firstOptionIndex;

    /**
     * A method of Sound taking one String parameter. It has no null guard here, so it holds
     * whatever ReflectionUtil.getMethod returns.
     */
    public static final Method soundLookupMethod;

    @Nullable
    public static final Method getHandleMethod;

    private static int fieldTypeThirdNameIndex;
    private static long fieldTypeFilterSeed;
    /**
     * Gets the same value as resolveErrorNameSeed. It is passed unmasked along with
     * resolveErrorIndex.
     */
    private static long resolveErrorSeed = Long.reverse(2249054841937573185L);
    private static int setterParamSlot;
    private static long getHandleNameSeed;
    private static int entityNamesSize;
    private static int valueTypeSecondNameIndex;

    @Nullable
    public static final Class<?> craftPlayerClass;

    /**
     * Stores, per numbered cell, either a linked object or the LinkageError raised while linking
     * it. A failed link is therefore thrown again, unchanged, on later calls instead of being
     * retried. Cell 1 holds the bootstrap MethodHandle, and cells 0 and 2 to 23 each hold the
     * CallSite of one decryptSite method.
     */
    private static final class CallSiteLinkage {

        /**
         * 24 cells: one for the bootstrap handle and 23 for the string call sites. A cell stays
         * null until its first use.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Keeps the first result stored for a cell and ignores later ones. compareAndSet succeeds
         * only on a null cell, and the read after it returns whichever result won. Two threads
         * linking the same cell at once therefore end up using the same object.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored LinkageError if linking failed. Otherwise it returns the linked value,
         * which is a CallSite or a MethodHandle depending on the cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target has exactly the requested type, arguments[2]. This is what lets
         * the later invokeExact calls pass (int, long) and get a String back. Errors pass through
         * unchanged. Any other throwable, including the ClassCastException or
         * WrongMethodTypeException raised by these checks, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective exception into a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError. The recorded cause is the original
         * cause if there is one, else the exception itself.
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

        /**
         * Throws any throwable, checked or not, without declaring it: the cast to T is unchecked
         * and erased, so the compiler accepts it. The RuntimeException return type only exists so
         * callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // These expressions are bit rotations, because Java uses only the low five bits of an int
        // shift count. Here 1024 >>> 202 shifts by 10 and gives 1, while 1024 << -202 shifts by 22
        // and overflows to 0, so the result is 1. The & ~0 keeps every bit and changes nothing.
        resolveErrorNameIndex = (1024 >>> 202 | 1024 << -202) & ~0;
        resolveErrorNameSeed = Long.reverse(2249054841937573185L);
        // Integer.reverse(0) is 0, so the error message in resolveClass uses options[0].
        firstOptionIndex = Integer.reverse(0);
        // Zero for any shift count, so the error message carries a 0 in the name position when
        // options is empty.
        noOptionsValue = 0 >>> 214 | 0 << ~214 + 1;
        resolveErrorSuffixIndex = Integer.reverse(1073741824);
        resolveErrorSuffixSeed = Long.reverse(-2650861552641526463L);
        resolveErrorSuffixMask = Long.reverse(-4323455642275676160L);
        // normalizeStart, lookupStart and loaderArgsSize all come to 0. findClass therefore scans
        // from the first name and hands loadFirstClass an empty array.
        normalizeStart = Integer.reverse(0);
        lookupStart = Integer.reverse(0);
        loaderArgsSize = Integer.reverse(0);
        // 0, so getHandle is invoked with an empty argument array.
        getHandleArgsSize = (0 >>> 181 | 0 << ~181 + 1) & ~0;
        nullValueIndex = Integer.reverse(-1073741824);
        nullValueSeed = Long.reverse(-2650861552641526463L);
        nullValueMask = Long.reverse(-4323455642275676160L);
        missingFieldIndex = Integer.reverse(536870912);
        missingFieldIndexMask = Integer.reverse(-1);
        missingFieldSeed = Long.reverse(2249054841937573185L);
        missingNestedIndex = 671088640 >>> 91 | 671088640 << ~91 + 1;
        missingNestedSeed = Long.reverse(-2650861552641526463L);
        missingNestedMask = Long.reverse(-4323455642275676160L);
        // Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, which gives 1. The
        // setter call gets a one-element argument array with the value at index 0.
        nestedArgsSize = Integer.reverse(Integer.MIN_VALUE);
        nestedArgIndex = (0 >>> 233 | 0 << -233) & ~0;
        directArgsSize = Integer.reverse(Integer.MIN_VALUE);
        directArgIndex = Integer.reverse(0);
        fieldTypeFilterIndex = Integer.reverse(1610612736);
        fieldTypeFilterSeed = Long.reverse(-2650861552641526463L);
        fieldTypeFilterMask = Long.reverse(-4323455642275676160L);
        // 368 >>> 4 is 23, and 368 << 28 pushes all its set bits out, so the cache has 23 slots.
        // encryptedCount works out the same way, since 192937984 >>> 23 is 23, which keeps both
        // arrays parallel.
        decryptedCacheSize = 368 >>> 4 | 368 << ~4 + 1;
        encryptedCount = 192937984 >>> 151 | 192937984 << ~151 + 1;
        // 2^27 rotated right by 26 gives 2, the length of the entity name array. Its two slots are
        // 0 and Integer.reverse(Integer.MIN_VALUE), which is 1.
        entityNamesSize = 134217728 >>> 154 | 134217728 << ~154 + 1;
        entityFirstSlot = 0 >>> 98 | 0 << -98;
        entityFirstNameIndex = Integer.reverse(-536870912);
        entityFirstNameSeed = Long.reverse(-2650861552641526463L);
        entityFirstNameMask = Long.reverse(-4323455642275676160L);
        entitySecondSlot = Integer.reverse(Integer.MIN_VALUE);
        entitySecondNameIndex = Integer.reverse(268435456);
        entitySecondNameIndexMask = Integer.reverse(-1);
        entitySecondNameSeed = Long.reverse(2249054841937573185L);
        // One player name, stored in slot 0.
        playerNamesSize = Integer.reverse(Integer.MIN_VALUE);
        playerNameSlot = Integer.reverse(0);
        playerNameIndex = Integer.reverse(-1879048192);
        playerNameSeed = Long.reverse(2249054841937573185L);
        // 2^22 >>> 22 gives 1 and the left shift by 10 overflows to 0, so there is one candidate
        // name.
        craftPlayerNamesSize = 4194304 >>> 150 | 4194304 << ~150 + 1;
        craftPlayerNameSlot = Integer.reverse(0);
        craftPlayerNameIndex = -2147483646 >>> 30 | -2147483646 << -30;
        // Integer.reverse(-1) is -1, so ANDing the index with it leaves the index unchanged.
        craftPlayerNameIndexMask = Integer.reverse(-1);
        craftPlayerNameSeed = Long.reverse(2249054841937573185L);
        getHandleNameIndex = Integer.reverse(-805306368);
        getHandleNameSeed = Long.reverse(2249054841937573185L);
        // 0, so getMethod receives an empty parameter array and matches the overload with no
        // parameters.
        getHandleParamCount = 0 >>> 195 | 0 << -195;
        // 25165824 >>> 23 is 3, giving three handle names. Their slots are 0, 1 (2^17 >>> 17) and
        // 2 (Integer.reverse(2^30)).
        handleNamesSize = (25165824 >>> 215 | 25165824 << ~215 + 1) & ~0;
        handleFirstSlot = Integer.reverse(0);
        handleFirstNameIndex = 6291456 >>> 211 | 6291456 << ~211 + 1;
        handleFirstNameSeed = Long.reverse(-2650861552641526463L);
        handleFirstNameMask = Long.reverse(-4323455642275676160L);
        handleSecondSlot = (131072 >>> 145 | 131072 << ~145 + 1) & ~0;
        handleSecondNameIndex = Integer.reverse(-1342177280);
        handleSecondNameIndexMask = -1 >>> 147 | -1 << -147;
        handleSecondNameSeed = Long.reverse(2249054841937573185L);
        handleThirdSlot = Integer.reverse(1073741824);
        handleThirdNameIndex = Integer.reverse(1879048192);
        handleThirdNameSeed = Long.reverse(-2650861552641526463L);
        handleThirdNameMask = Long.reverse(-4323455642275676160L);
        // 24576 >>> 13 is 3. Field type names also fill slots 0, 1 and 2, since Integer.MIN_VALUE
        // >>> 31 is 1.
        fieldTypeNamesSize = (24576 >>> 173 | 24576 << -173) & ~0;
        fieldTypeFirstSlot = 0 >>> 137 | 0 << -137;
        fieldTypeFirstNameIndex = Integer.reverse(-268435456);
        fieldTypeFirstNameSeed = Long.reverse(-2650861552641526463L);
        fieldTypeFirstNameMask = Long.reverse(-4323455642275676160L);
        fieldTypeSecondSlot = Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223;
        fieldTypeSecondNameIndex = 4194304 >>> 146 | 4194304 << ~146 + 1;
        fieldTypeSecondNameSeed = Long.reverse(2249054841937573185L);
        fieldTypeThirdSlot = Integer.reverse(1073741824);
        fieldTypeThirdNameIndex = (557056 >>> 143 | 557056 << -143) & ~0;
        fieldTypeThirdNameSeed = Long.reverse(2249054841937573185L);
        // 0, so getFieldByType is asked for the first field of the matching type.
        entityFieldOrdinal = Integer.reverse(0);
        // Two nested names and two value type names, in slots 0 and 1.
        nestedNamesSize = Integer.reverse(1073741824);
        nestedFirstSlot = Integer.reverse(0);
        nestedFirstNameIndex = (1179648 >>> 112 | 1179648 << -112) & ~0;
        nestedFirstNameSeed = Long.reverse(2249054841937573185L);
        nestedSecondSlot = Integer.reverse(Integer.MIN_VALUE);
        nestedSecondNameIndex = Integer.reverse(-939524096);
        nestedSecondNameSeed = Long.reverse(-2650861552641526463L);
        nestedSecondNameMask = Long.reverse(-4323455642275676160L);
        valueFieldOrdinal = 0 >>> 11 | 0 << ~11 + 1;
        valueTypeNamesSize = Integer.reverse(1073741824);
        valueTypeFirstSlot = Integer.reverse(0);
        valueTypeFirstNameIndex = Integer.reverse(671088640);
        valueTypeFirstNameSeed = Long.reverse(-2650861552641526463L);
        valueTypeFirstNameMask = Long.reverse(-4323455642275676160L);
        valueTypeSecondSlot = Integer.reverse(Integer.MIN_VALUE);
        valueTypeSecondNameIndex = 5376 >>> 168 | 5376 << ~168 + 1;
        valueTypeSecondNameSeed = Long.reverse(-2650861552641526463L);
        valueTypeSecondNameMask = Long.reverse(-4323455642275676160L);
        // One setter parameter, in slot 0.
        setterParamCount = Integer.reverse(Integer.MIN_VALUE);
        setterParamSlot = Integer.reverse(0);
        soundMethodNameIndex = Integer.reverse(1744830464);
        soundMethodNameSeed = Long.reverse(-2650861552641526463L);
        soundMethodNameMask = Long.reverse(-4323455642275676160L);
        // 2 >>> 1 is 1, and 2 << -1 shifts by 31, which pushes the only set bit out. The sound
        // method is therefore looked up with one String parameter.
        soundParamCount = (2 >>> 1 | 2 << -1) & ~0;
        soundParamSlot = Integer.reverse(0);
        // Both tables must exist before loadEncryptedStrings writes into encryptedStrings and
        // before the first decryptSite call reads either of them.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
        String[] entityNames = new String[entityNamesSize];
        // Each candidate name is decrypted through its own call site. A seed XORed with its mask,
        // or an index ANDed with -1, forms the (index, seed) pair that a expects.
        entityNames[entityFirstSlot] = decryptSite0(entityFirstNameIndex, entityFirstNameSeed ^ entityFirstNameMask);
        entityNames[entitySecondSlot] = decryptSite1(entitySecondNameIndex & entitySecondNameIndexMask, entitySecondNameSeed);
        // findClass tries the names in array order and returns the first class that loads, or
        // null.
        entityClass = findClass(entityNames);
        String[] playerNames = new String[playerNamesSize];
        playerNames[playerNameSlot] = decryptSite2(playerNameIndex, playerNameSeed);
        playerClass = findClass(playerNames);
        String[] craftPlayerNames = new String[craftPlayerNamesSize];
        craftPlayerNames[craftPlayerNameSlot] = decryptSite3(craftPlayerNameIndex & craftPlayerNameIndexMask, craftPlayerNameSeed);
        craftPlayerClass = findClass(craftPlayerNames);
        // getHandle is searched for only when craftPlayerClass resolved. Otherwise the handle
        // fallback below has nothing to return.
        getHandleMethod = craftPlayerClass != null
                ? ReflectionUtil.getMethod(craftPlayerClass, decryptSite4(getHandleNameIndex, getHandleNameSeed), new Class[getHandleParamCount])
                : null;
        // Falls back to the return type of getHandle when no name matches.
        Callable handleFallback = () -> getHandleMethod != null ? getHandleMethod.getReturnType() : null;
        // Three candidate names for the handle class, in slots 0 to 2.
        String[] handleNames = new String[handleNamesSize];
        handleNames[handleFirstSlot] = decryptSite5(handleFirstNameIndex, handleFirstNameSeed ^ handleFirstNameMask);
        handleNames[handleSecondSlot] = decryptSite6(handleSecondNameIndex & handleSecondNameIndexMask, handleSecondNameSeed);
        handleNames[handleThirdSlot] = decryptSite7(handleThirdNameIndex, handleThirdNameSeed ^ handleThirdNameMask);
        // resolveClass tries the names first and calls the fallback only if none loads.
        // getHandleMethod is already assigned at this point, which is why it is computed before
        // this line.
        handleClass = resolveClass(handleFallback, handleNames);
        // Falls back to the first declared field type of the handle class whose simple name matches.
        Callable fieldTypeFallback = () -> handleClass != null
                ? (Class) Arrays.stream(handleClass.getDeclaredFields()).map(Field::getType)
                .filter(type -> type.getSimpleName().contains(decryptSite8(fieldTypeFilterIndex, fieldTypeFilterSeed ^ fieldTypeFilterMask))).findFirst().orElse(null) : null;
        // Three candidate names for the handle's field type. If none loads, the fallback above
        // scans handleClass.
        String[] fieldTypeNames = new String[fieldTypeNamesSize];
        fieldTypeNames[fieldTypeFirstSlot] = decryptSite9(fieldTypeFirstNameIndex, fieldTypeFirstNameSeed ^ fieldTypeFirstNameMask);
        fieldTypeNames[fieldTypeSecondSlot] = decryptSite10(fieldTypeSecondNameIndex, fieldTypeSecondNameSeed);
        fieldTypeNames[fieldTypeThirdSlot] = decryptSite11(fieldTypeThirdNameIndex, fieldTypeThirdNameSeed);
        // The filter string is decrypted only if the fallback runs. It is then requested once per
        // declared field examined, and served from the cache after the first request.
        handleFieldType = resolveClass(fieldTypeFallback, fieldTypeNames);
        // Needs both the owning class and the field type. A null in either leaves entityField
        // null, and setPlayerValue then throws.
        entityField = handleClass != null && handleFieldType != null
                ? ReflectionUtil.getFieldByType(handleClass, handleFieldType, entityFieldOrdinal) : null;
        Class holderClass;
        // On servers at or above NESTED_FIELD_VERSION the value sits one level deeper. valueField
        // links handleFieldType to the nested type, and the setter is looked up on that nested
        // type. On older servers the setter is looked up on handleFieldType itself.
        if (ServerVersion.getCurrent().isAtLeast(ServerVersion.NESTED_FIELD_VERSION)
                && handleFieldType != null) {
            String[] nestedNames = new String[nestedNamesSize];
            nestedNames[nestedFirstSlot] = decryptSite12(nestedFirstNameIndex, nestedFirstNameSeed);
            nestedNames[nestedSecondSlot] = decryptSite13(nestedSecondNameIndex, nestedSecondNameSeed ^ nestedSecondNameMask);
            // May be null when neither nested name loads. The result is still passed on to
            // getFieldByType and becomes the holder class.
            Class nestedType = findClass(nestedNames);
            valueField = ReflectionUtil.getFieldByType(handleFieldType, nestedType, valueFieldOrdinal);
            holderClass = nestedType;
        } else {
            valueField = null;
            holderClass = handleFieldType;
        }
        String[] valueTypeNames = new String[valueTypeNamesSize];
        valueTypeNames[valueTypeFirstSlot] = decryptSite14(valueTypeFirstNameIndex, valueTypeFirstNameSeed ^ valueTypeFirstNameMask);
        valueTypeNames[valueTypeSecondSlot] = decryptSite15(valueTypeSecondNameIndex, valueTypeSecondNameSeed ^ valueTypeSecondNameMask);
        // The parameter type the setter must accept, resolved from two candidate names.
        Class valueType = findClass(valueTypeNames);
        Method method;
        // The setter search needs both the argument type and the class to search in. Without
        // either, valueSetter stays null.
        if (valueType != null && holderClass != null) {
            Class returnType = void.class;
            Class[] setterParams = new Class[setterParamCount];
            setterParams[setterParamSlot] = valueType;
            // The name argument is null here. The search is described by a void return type and a
            // single valueType parameter.
            method = ReflectionUtil.findMethod(holderClass, null, returnType, setterParams);
        } else {
            method = null;
        }
        // Assigned once through the local variable, so the final field gets exactly one value on
        // each path.
        valueSetter = method;
        Class soundClass = Sound.class;
        // The method name is decrypted the same way as the class names, then searched for on Sound
        // with one String parameter.
        String soundMethodName = decryptSite16(soundMethodNameIndex, soundMethodNameSeed ^ soundMethodNameMask);
        Class[] soundParams = new Class[soundParamCount];
        soundParams[soundParamSlot] = String.class;
        soundLookupMethod = ReflectionUtil.getMethod(soundClass, soundMethodName, soundParams);
    }

    // Fills the table of encrypted strings.
    private static void loadEncryptedStrings() {
        try {
            // keySeed is a static field set here. Its XOR with the constant gives the 64 bits of
            // key material.
            keySeed = -9030297320708870949L;
            long key = keySeed ^ 0x5cd18f162aa23c14L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the key into eight bytes, most significant first: byte i is (key << 8*i) >>>
            // 56. For key 0x0102030405060708, the bytes are 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so the loop runs once with round 0. The case 0 branch fills slots 0
            // through 22, which matches encryptedCount of 23.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot receives the text a decoder method returns for its byte and
                        // int arguments. Slot numbers line up with the cache indices later passed
                        // to a.
                        encryptedStrings[0] = EtaMuDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[1] = BetaSigmaDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[2] = MuNuDecoder.decodeThird("",
                                (byte) 67, 67);
                        encryptedStrings[3] = PsiGammaDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[4] = OmicronBetaDecoder.decodeThird("",
                                (byte) 67, 67);
                        encryptedStrings[5] = DeltaOmegaDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[6] = SigmaGammaDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[7] = GammaPhiDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[8] = XiPiDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[9] = LambdaPhiDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[10] = ChiBetaDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[11] = ChiBetaDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[12] = XiPsiDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[13] = BetaSigmaDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[14] = GammaPhiDecoder.decodeFourth("",
                                (byte) 67, 68);
                        encryptedStrings[15] = XiPiDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[16] = KappaOmegaDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[17] = PsiSigmaDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[18] = GammaPhiDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[19] = XiPiDecoder.decodeThird("",
                                (byte) 67, 67);
                        encryptedStrings[20] = GammaSigmaDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[21] = LambdaPhiDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[22] = DeltaTauDecoder.decodeFifth("",
                                (byte) 67, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ChiBetaDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[1] = EpsilonUpsilonDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[2] = PsiGammaDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[3] = MuNuDecoder.decodeFourth("",
                                (byte) 67, 68);
                        encryptedStrings[4] = DeltaEtaDecoder.decodeThird("",
                                (byte) 67, 67);
                        encryptedStrings[5] = PsiGammaDecoder.decodeFirst("",
                                (byte) 67, 65);
                        encryptedStrings[6] = GammaSigmaDecoder.decodeFirst("",
                                (byte) 67, 65);
                        encryptedStrings[7] = DeltaTauDecoder.decodeFourth("",
                                (byte) 67, 68);
                        encryptedStrings[8] = AlphaXiDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[9] = SigmaGammaDecoder.decodeFirst("",
                                (byte) 67, 65);
                        encryptedStrings[10] = PsiGammaDecoder.decodeThird("",
                                (byte) 67, 67);
                        encryptedStrings[11] = PsiGammaDecoder.decodeFifth("",
                                (byte) 67, 69);
                        encryptedStrings[12] = GammaOmicronDecoder.decodeThird("",
                                (byte) 67, 67);
                        encryptedStrings[13] = UpsilonOmicronDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[14] = GammaOmicronDecoder.decodeFourth("",
                                (byte) 67, 68);
                        encryptedStrings[15] = GammaOmicronDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[16] = XiPsiDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[17] = LambdaPhiDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[18] = LambdaPhiDecoder.decodeSixth("",
                                (byte) 67, 70);
                        encryptedStrings[19] = SigmaGammaDecoder.decodeFourth("",
                                (byte) 67, 68);
                        encryptedStrings[20] = GammaOmicronDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[21] = ZetaPhiDecoder.decodeSecond("",
                                (byte) 67, 66);
                        encryptedStrings[22] = PsiSigmaDecoder.decodeSecond("",
                                (byte) 67, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = PsiGammaDecoder.decodeSixth("",
                                (byte) 67, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = GammaPhiDecoder.decodeFirst("",
                                (byte) 67, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through sneakyThrow unchanged. Since this runs
            // inside the static initializer, the class then fails to initialize.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches one string; looked up by the name "a" from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Differs from the key in loadEncryptedStrings by an extra XOR with 0x23 and by the seed
        // the caller passes. Each string therefore depends on the right (index, seed) pair.
        long key = seed ^ 0x23L ^ 0x5cd18f162aa23c14L;
        // Only an empty cache slot triggers decryption. The index must lie in 0 to 22, or the
        // array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new cipher and key factory are created on every cache miss, not shared between
                // calls.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(XiPsiDecoder.decodeThird("",
                        (byte) 36, 67));
            }
            // Same most-significant-first byte split as in loadEncryptedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the resulting bytes as
            // UTF-8 before caching them.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Sets object on the player's server-side holder through valueSetter. A null object, or a
     * missing entityField or valueField, is rejected with IllegalArgumentException before the
     * player is touched. The version test below matches the one the static block used to pick
     * where valueSetter was looked up, so the setter is invoked on the same kind of object it was
     * found on.
     */
    public static void setPlayerValue(Player player, Object object)
            throws IllegalAccessException {
        if (object == null) {
            throw new IllegalArgumentException(decryptSite17(nullValueIndex, nullValueSeed ^ nullValueMask));
        }

        if (entityField == null) {
            throw new IllegalArgumentException(decryptSite18(missingFieldIndex & missingFieldIndexMask, missingFieldSeed));
        }

        if (valueField == null) {
            throw new IllegalArgumentException(decryptSite19(missingNestedIndex, missingNestedSeed ^ missingNestedMask));
        }

        // A null handle ends the call quietly instead of raising an error.
        Object nmsPlayer = getPlayerHandle(player);
        if (nmsPlayer == null) {
            return;
        }

        // Reads the handle's field. An IllegalAccessException here propagates to the caller, as
        // the signature declares.
        Object playerField = entityField.get(nmsPlayer);
        // On newer servers one more field read reaches the nested object that owns the setter.
        if (ServerVersion.getCurrent().isAtLeast(ServerVersion.NESTED_FIELD_VERSION)) {
            Object localeObject = valueField.get(playerField);
            // One-element array (nestedArgsSize is 1) with the value at index 0.
            Object[] arguments = new Object[nestedArgsSize];
            arguments[nestedArgIndex] = object;
            ReflectionUtil.invoke(valueSetter, localeObject, arguments);
        } else {
            // Same one-element layout as the nested branch, since directArgsSize is also 1.
            Object[] arguments = new Object[directArgsSize];
            arguments[directArgIndex] = object;
            ReflectionUtil.invoke(valueSetter, playerField, arguments);
        }
    }

    /**
     * Calls getHandle on the player with an empty argument array. It returns null without calling
     * anything when getHandleMethod was not found.
     */
    @Nullable
    public static Object getPlayerHandle(Player player) {
        return getHandleMethod != null ? ReflectionUtil.invoke(getHandleMethod, player, new Object[getHandleArgsSize]) : null;
    }

    /**
     * Returns the first class in options that loads. Only when none does is the fallback called,
     * and its result, which may be null, is returned as it is. A fallback that throws is wrapped
     * in a RuntimeException whose message joins three decrypted parts with options[0]. findClass
     * has already rewritten that entry in place.
     */
    public static Class<?> resolveClass(Callable<Class<?>> fallback, String... options) {
        Class cl = findClass(options);
        if (cl != null) {
            return cl;
        }

        try {
            return fallback.call();
        } catch (Exception ex) {
            throw new RuntimeException(decryptSite20(resolveErrorIndex, resolveErrorSeed)
                    + (options.length > 0 ? decryptSite21(resolveErrorNameIndex, resolveErrorNameSeed) + options[firstOptionIndex] : Integer.valueOf(noOptionsValue))
                    + decryptSite22(resolveErrorSuffixIndex, resolveErrorSuffixSeed ^ resolveErrorSuffixMask), ex);
        }
    }

    /**
     * Bootstrap for the string call sites. It links a MutableCallSite to the static method a,
     * resolved with a method type parsed from a descriptor string under this class's loader, and
     * then adapted by asType to the requested site type. Its (Lookup, String, MethodType) to
     * Object shape matches bootstrapType. Any lookup failure becomes a RuntimeException naming the
     * requested method and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerReflection.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChiBetaDecoder.decodeSecond("",
                    (byte) 123, 66), PlayerReflection.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(PhiUpsilonDecoder.decodeFifth("",
                    (byte) 123, 69) + methodName
                    + GammaSigmaDecoder.decodeSixth("", (byte) 123, 70)
                    + methodType.toString(), exception);
        }
    }

    /**
     * Rewrites every entry of classNames in place with PlaceholderDecoder.resolvePlaceholders, so
     * the caller's array changes. It then tries each entry in order with
     * ReflectionHelper.loadFirstClass and returns the first non-null class. A throwable for one
     * name is logged through Logger2 and the next name is tried. An empty array, or no match,
     * gives null.
     */
    @Nullable
    public static Class<?> findClass(String... classNames) {
        for (int i = normalizeStart; i < classNames.length; i++) {
            classNames[i] = PlaceholderDecoder.resolvePlaceholders(classNames[i]);
        }
        String[] stringArray = classNames;
        int count = stringArray.length;
        for (int n = lookupStart; n < count; n++) {
            String string = stringArray[n];
            try {
                Class aClass;
                if ((aClass = ReflectionHelper.loadFirstClass(PlaceholderDecoder.resolvePlaceholders(string),
                        new String[loaderArgsSize])) == null) {
                    continue;
                }
                return aClass;
            } catch (Throwable throwable) {
                Logger2.log(throwable);
            }
        }
        return null;
    }

    /**
     * Has an empty body. A call to it still triggers the static initializer if the class has not
     * been initialized yet.
     */
    public static void doNothing() {
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, used by loadEncryptedStrings so that checked
     * cipher exceptions need no declaration.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, links cell 0 by running the bootstrap with the site type (int, long) to
     * String. Later calls reuse the stored CallSite, or throw the stored LinkageError again.
     * invokeExact needs the int and long arguments and the String cast to match that type exactly,
     * and a throwable from the target is passed through unchanged. This site yields the first
     * entity class name.
     */
    private static String decryptSite0(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // Two threads may both find the cell empty and link it. keep stores only the first result,
        // and both use that one.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds, once, the static method of this class whose type is bootstrapType, and caches it in
     * cell 1. A ReflectiveOperationException is turned into the matching LinkageError by failure,
     * so every later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerReflection.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape of bootstrapStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String: the index and seed that a takes. Every decryptSite target must
     * have exactly this type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; yields the second entity class name, with its index ANDed with -1.
     */
    private static String decryptSite1(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; yields the single player class name.
     */
    private static String decryptSite2(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; yields the single name tried for craftPlayerClass.
     */
    private static String decryptSite3(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; yields the name of the method searched for on craftPlayerClass.
     */
    private static String decryptSite4(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; yields the first of three handle class names.
     */
    private static String decryptSite5(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; yields the second handle class name.
     */
    private static String decryptSite6(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; yields the third handle class name.
     */
    private static String decryptSite7(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; yields the text that the field type fallback looks for within each field type's
     * simple name. It is called only if that fallback runs.
     */
    private static String decryptSite8(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; yields the first field type name.
     */
    private static String decryptSite9(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; yields the second field type name.
     */
    private static String decryptSite10(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; yields the third field type name.
     */
    private static String decryptSite11(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; yields the first nested type name, needed only on newer servers.
     */
    private static String decryptSite12(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; yields the second nested type name.
     */
    private static String decryptSite13(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; yields the first value type name.
     */
    private static String decryptSite14(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; yields the second value type name.
     */
    private static String decryptSite15(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; yields the method name looked up on Sound.
     */
    private static String decryptSite16(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; yields the message for a null value passed to setPlayerValue.
     */
    private static String decryptSite17(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; yields the message for a missing entityField.
     */
    private static String decryptSite18(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; yields the message for a missing valueField.
     */
    private static String decryptSite19(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; yields the opening text of resolveClass's error message.
     */
    private static String decryptSite20(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; yields the text placed before options[0] in resolveClass's error message.
     */
    private static String decryptSite21(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; yields the closing text of resolveClass's error message, and it is the last cell of
     * the 24.
     */
    private static String decryptSite22(int siteIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

}
