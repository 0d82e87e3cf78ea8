/*
 * Resolves server classes, methods and fields by reflection once, during class initialization, and
 * uses them to send a sound object through a player's connection. The static initializer first
 * fills the encoded string table, then builds candidate class names through the decryptSite
 * methods and resolves them with findClass or resolveClass. From the results it derives getHandle,
 * the entity field, the connection field, the send method and a Sound method. sendSound then walks
 * player to handle, handle to entity object, and on VERSION_9 and later to the connection, before
 * invoking the send method. Each decryptSite method links its call site once and keeps it in a
 * shared LinkageCell slot.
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
 * Every public handle below is assigned once in the static initializer. If a step there throws,
 * class initialization fails, and each later use of the class fails with NoClassDefFoundError.
 */
public class SoundInvoker {
    /**
     * Except constant081, which is set at its declaration, the constantNNN fields get their values
     * in the static initializer from Integer.reverse, Long.reverse or a bit rotation. They then
     * serve as array sizes, array indices, AND masks and decryptSite arguments.
     */
    private static long constant001;
    /**
     * Field of versionProbeClass whose type is entityHandleType, found by Reflection.findField
     * with constant015 (0) as its third argument. It is null when either class failed to resolve,
     * and sendSound refuses to run while it is null.
     */
    @Nullable
    public static final Field entityHandleField;
    private static long constant003;
    private static int constant015;
    private static long constant005;
    private static long constant113;
    private static int constant007;
    private static int constant008;
    private static int constant115;
    private static int constant010;
    private static long constant011;
    private static long constant012;
    private static long constant013;
    private static int constant116;
    /**
     * Set at the start of initStrings and XORed there with a fixed mask to form the 64-bit value
     * whose bytes become that cipher's key.
     */
    private static long keySeed;
    private static int constant016;
    private static int constant017;
    private static long constant018;
    private static int constant019;
    private static long constant020;
    private static int constant021;
    private static int constant022;
    private static long constant112;
    /**
     * Resolved from three candidate names, or else from the return type of getHandleMethod.
     * entityHandleField is looked up on this class, and its declared field types drive the
     * fallback for entityHandleType.
     */
    @Nullable
    public static final Class<?> versionProbeClass;
    /**
     * Table of Base64 text with 23 slots (constant078), filled by initStrings. a reads entry index
     * from it the first time that index is requested.
     */
    private static String[] encodedStrings;
    private static int constant025;
    private static int constant026;
    private static int constant027;
    private static long constant028;
    private static long constant114;
    private static int constant030;
    private static int constant031;
    private static long constant032;
    private static long constant033;
    private static int constant034;
    private static int constant035;
    private static long constant036;
    private static long constant037;
    private static long constant038;
    /**
     * Cache parallel to encodedStrings and of the same size. A null slot means that index has not
     * been decoded yet; a filled slot is returned as it is on later calls.
     */
    private static String[] decodedStrings;
    private static int constant039;
    private static int constant040;
    private static int constant041;
    private static int constant042;
    private static int constant043;
    private static int constant044;
    private static long constant045;
    private static int constant046;
    private static int constant047;
    private static long constant048;
    private static int constant049;
    private static long constant050;
    private static int constant051;
    private static int constant052;
    private static int constant053;
    private static int constant054;
    private static long constant055;
    private static long constant056;
    private static int constant057;
    private static int constant058;
    private static long constant059;
    private static long constant060;
    private static int constant061;
    private static long constant062;
    private static int constant063;
    /**
     * Class on which getHandleMethod is searched. It is resolved from one candidate name and is
     * null if that name cannot be loaded, which also leaves getHandleMethod null.
     */
    @Nullable
    public static final Class<?> craftPlayerClass;
    private static long constant006;
    private static long constant065;
    private static long constant066;
    private static int constant067;
    private static int constant068;
    private static long constant069;
    private static int constant070;
    private static int constant071;
    private static int constant072;
    /**
     * Not final because the static initializer assigns it in both branches of the version check.
     * From VERSION_9 on it is a field of entityHandleType whose type is the resolved connection
     * class; otherwise it is null.
     */
    @Nullable
    public static Field connectionField;
    private static long constant073;
    private static long constant074;
    private static int constant075;
    /**
     * Void method of packetReceiverClass that takes one argument of the resolved packet class;
     * sendSound invokes it with the sound as that argument. It is null if either class is missing.
     */
    @Nullable
    public static final Method sendPacketMethod;
    private static int constant076;
    private static int constant077;
    private static int constant078;
    private static long constant079;
    private static int constant080;
    /**
     * Integer.reverse(0) is 0. This value is the index argument for the first message fragment
     * built in resolveClass.
     */
    private static int constant081 = Integer.reverse(0);
    private static int constant082;
    private static int constant083;
    private static long constant084;
    private static long constant085;
    /**
     * Method of the Bukkit Sound class taking a single String, with its name from decryptSite16.
     * The parameter array has one slot because constant007 is Integer.reverse(Integer.MIN_VALUE),
     * which is 1.
     */
    public static final Method soundMethod;
    private static int constant111;
    private static int constant086;
    private static int constant088;
    private static int constant089;
    private static int constant090;
    /**
     * Resolved from three candidate names, or else as the first declared field type of
     * versionProbeClass whose simple name contains a fragment from decryptSite8. Before VERSION_9
     * it is the receiver class for the packet method; from VERSION_9 on it is the owner of
     * connectionField.
     */
    @Nullable
    public static final Class<?> entityHandleType;
    /**
     * Resolved by findClass from one candidate name at startup; null when that name does not load.
     */
    @Nullable
    public static final Class<?> connectionClass;
    private static int constant091;
    private static int constant092;
    /**
     * No-argument method of craftPlayerClass. getHandle calls it on a Player, and its return type
     * is the fallback for versionProbeClass.
     */
    @Nullable
    public static final Method getHandleMethod;
    private static int constant093;
    private static int constant110;
    private static int constant095;
    private static int constant096;
    private static int constant097;
    private static int constant117;
    private static int constant100;
    /**
     * Resolved by findClass from two candidate names; null when neither loads.
     */
    @Nullable
    public static final Class<?> entityHandleClass;
    private static int constant098;
    private static int constant014;
    private static int constant102;
    private static int constant103;
    private static int constant029;
    private static long constant105;
    private static int constant106;
    private static int constant107;
    private static long constant108;
    private static int constant109;

    static {
        // Long.reverse and Integer.reverse mirror the bit order; for example,
        // Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(1073741824) is 2. The long
        // results reach the decryptSite calls either XORed in pairs or as they are.
        constant073 = Long.reverse(6225574031898414327L);
        constant037 = Long.reverse(-5332261958806667264L);
        constant080 = Integer.reverse(Integer.MIN_VALUE);
        constant055 = Long.reverse(6225574031898414327L);
        constant085 = Long.reverse(-5332261958806667264L);
        // The form (x >>> n | x << (-n & 31)) is a right rotation of x by n mod 32, because int
        // shifts use only the low five bits of the count, and & -1 changes nothing. Rotating 0
        // always gives 0, and rotating -1 always gives -1.
        constant026 = (0 >>> 87 | 0 << (-87 & 31)) & -1;
        constant088 = (0 >>> 205 | 0 << (-205 & 31)) & -1;
        // Worked example: 218 & 31 is 26, so 134217728 (2 to the 27th) shifted right by 26 gives
        // 2. The left shift by 6 (-218 & 31) overflows to 0, so constant093 is 2.
        constant093 = (134217728 >>> 218 | 134217728 << (-218 & 31)) & -1;
        constant011 = Long.reverse(6225574031898414327L);
        constant066 = Long.reverse(-5332261958806667264L);
        constant076 = Integer.reverse(0);
        constant082 = 0 >>> 12 | 0 << (-12 & 31);
        constant025 = 0 >>> 234 | 0 << (-234 & 31);
        constant043 = Integer.reverse(0);
        constant051 = Integer.reverse(-1073741824);
        constant048 = Long.reverse(-2277222064577082121L);
        constant110 = Integer.reverse(536870912);
        // constant068 is -1, so constant110 & constant068 in sendSound equals constant110. The
        // same holds for constant106, constant034, constant021, constant053, constant014 and
        // constant116, which are all -1 and are used as AND masks.
        constant068 = (-1 >>> 138 | -1 << (-138 & 31)) & -1;
        constant050 = Long.reverse(-2277222064577082121L);
        constant040 = Integer.reverse(-1610612736);
        constant062 = Long.reverse(6225574031898414327L);
        constant003 = Long.reverse(-5332261958806667264L);
        constant067 = Integer.reverse(Integer.MIN_VALUE);
        constant103 = (0 >>> 147 | 0 << (-147 & 31)) & -1;
        constant017 = Integer.reverse(Integer.MIN_VALUE);
        constant046 = (0 >>> 31 | 0 << (-31 & 31)) & -1;
        constant022 = (-1073741824 >>> 221 | -1073741824 << (-221 & 31)) & -1;
        constant021 = Integer.reverse(-1);
        constant074 = Long.reverse(-2277222064577082121L);
        constant052 = Integer.reverse(-402653184);
        constant078 = Integer.reverse(-402653184);
        constant096 = Integer.reverse(1073741824);
        constant016 = Integer.reverse(0);
        constant042 = Integer.reverse(-536870912);
        constant105 = Long.reverse(6225574031898414327L);
        constant069 = Long.reverse(-5332261958806667264L);
        // 94 & 31 is 30, so 1073741824 shifted right by 30 gives 1, while the left shift by 2
        // overflows to 0. entityHandleSites below therefore uses indices 0 (constant016) and 1 in
        // an array of size 2 (constant096).
        constant086 = (1073741824 >>> 94 | 1073741824 << (-94 & 31)) & -1;
        constant057 = Integer.reverse(268435456);
        constant065 = Long.reverse(-2277222064577082121L);
        constant075 = (32 >>> 101 | 32 << (-101 & 31)) & -1;
        constant095 = (0 >>> 226 | 0 << (-226 & 31)) & -1;
        constant063 = (294912 >>> 47 | 294912 << (-47 & 31)) & -1;
        constant038 = Long.reverse(6225574031898414327L);
        constant012 = Long.reverse(-5332261958806667264L);
        constant061 = Integer.reverse(Integer.MIN_VALUE);
        constant109 = (0 >>> 183 | 0 << (-183 & 31)) & -1;
        constant083 = (-1610612736 >>> 252 | -1610612736 << (-252 & 31)) & -1;
        constant106 = (-1 >>> 138 | -1 << (-138 & 31)) & -1;
        constant084 = Long.reverse(-2277222064577082121L);
        constant019 = Integer.reverse(-805306368);
        constant079 = Long.reverse(6225574031898414327L);
        constant001 = Long.reverse(-5332261958806667264L);
        constant092 = (0 >>> 161 | 0 << (-161 & 31)) & -1;
        constant072 = Integer.reverse(-1073741824);
        constant077 = Integer.reverse(0);
        // A rotation by 0 leaves 12 unchanged, because -0 & 31 is also 0.
        constant054 = 12 >>> 0 | 12 << (-0 & 31);
        constant033 = Long.reverse(6225574031898414327L);
        constant056 = Long.reverse(-5332261958806667264L);
        constant111 = Integer.reverse(Integer.MIN_VALUE);
        constant047 = 13312 >>> 234 | 13312 << (-234 & 31);
        constant059 = Long.reverse(6225574031898414327L);
        constant013 = Long.reverse(-5332261958806667264L);
        constant010 = (131072 >>> 48 | 131072 << (-48 & 31)) & -1;
        constant039 = Integer.reverse(1879048192);
        constant034 = (-1 >>> 133 | -1 << (-133 & 31)) & -1;
        constant045 = Long.reverse(-2277222064577082121L);
        constant071 = (402653184 >>> 59 | 402653184 << (-59 & 31)) & -1;
        constant031 = Integer.reverse(0);
        constant089 = Integer.reverse(-268435456);
        constant053 = Integer.reverse(-1);
        constant028 = Long.reverse(-2277222064577082121L);
        constant107 = (67108864 >>> 90 | 67108864 << (-90 & 31)) & -1;
        constant070 = Integer.reverse(134217728);
        constant112 = Long.reverse(-2277222064577082121L);
        // Integer.MIN_VALUE rotated right by 30 is 2, the third index of entityHandleTypeSites.
        // constant107 (67108864 rotated right by 26) is 1, and constant031 is 0.
        constant091 = (Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << (-30 & 31)) & -1;
        constant035 = (285212672 >>> 88 | 285212672 << (-88 & 31)) & -1;
        constant014 = Integer.reverse(-1);
        constant113 = Long.reverse(-2277222064577082121L);
        constant015 = Integer.reverse(0);
        constant049 = Integer.reverse(1073741824);
        constant100 = 0 >>> 228 | 0 << (-228 & 31);
        constant029 = Integer.reverse(1207959552);
        constant108 = Long.reverse(6225574031898414327L);
        constant060 = Long.reverse(-5332261958806667264L);
        constant027 = Integer.reverse(Integer.MIN_VALUE);
        constant044 = Integer.reverse(-939524096);
        constant005 = Long.reverse(6225574031898414327L);
        constant006 = Long.reverse(-5332261958806667264L);
        constant097 = Integer.reverse(0);
        constant098 = Integer.reverse(1073741824);
        constant008 = (0 >>> 171 | 0 << (-171 & 31)) & -1;
        constant030 = (327680 >>> 46 | 327680 << (-46 & 31)) & -1;
        constant036 = Long.reverse(6225574031898414327L);
        constant114 = Long.reverse(-5332261958806667264L);
        constant115 = Integer.reverse(Integer.MIN_VALUE);
        constant102 = (1342177281 >>> 252 | 1342177281 << (-252 & 31)) & -1;
        constant116 = Integer.reverse(-1);
        constant032 = Long.reverse(-2277222064577082121L);
        // 74 & 31 is 10, so 1024 shifted right gives 1 and the left shift by 22 overflows to 0.
        // The parameter array for the packet method therefore has exactly one slot.
        constant058 = 1024 >>> 74 | 1024 << (-74 & 31);
        constant041 = Integer.reverse(0);
        constant117 = Integer.reverse(1744830464);
        constant018 = Long.reverse(6225574031898414327L);
        constant020 = Long.reverse(-5332261958806667264L);
        constant007 = Integer.reverse(Integer.MIN_VALUE);
        constant090 = Integer.reverse(0);

        // Both tables get 23 slots: -402653184 has bits 31, 30, 29 and 27 set, and Integer.reverse
        // moves them to bits 0, 1, 2 and 4, giving 1 + 2 + 4 + 16. They must exist before
        // initStrings writes into encodedStrings.
        decodedStrings = new String[constant052];
        encodedStrings = new String[constant078];

        // Fills encodedStrings before any candidate name is built below; a reads that table
        // whenever a slot of decodedStrings is still empty.
        initStrings();

        // findClass tries the two candidate names in order and the first that loads wins. A null
        // result leaves entityHandleClass null instead of stopping startup.
        String[] entityHandleSites = new String[constant096];
        entityHandleSites[constant016] = decryptSite0(constant042, constant105 ^ constant069);
        entityHandleSites[constant086] = decryptSite1(constant057, constant065);
        entityHandleClass = findClass(entityHandleSites);

        // connectionSites has one slot: 101 & 31 is 5, and 32 shifted right by 5 is 1.
        String[] connectionSites = new String[constant075];
        connectionSites[constant095] = decryptSite2(constant063, constant038 ^ constant012);
        connectionClass = findClass(connectionSites);

        String[] craftPlayerSites = new String[constant061];
        // constant083 & constant106 equals constant083, because constant106 is -1.
        craftPlayerSites[constant109] = decryptSite3(constant083 & constant106, constant084);
        craftPlayerClass = findClass(craftPlayerSites);

        // The lookup runs only when craftPlayerClass resolved. constant092 is 0, so the parameter
        // array is empty and the search is for a no-argument method.
        getHandleMethod = (craftPlayerClass != null)
            ? Reflection.findMethod(craftPlayerClass, decryptSite4(constant019, constant079 ^ constant001), new Class[constant092])
            : null;

        // Falls back to the return type of getHandle when no name matches
        Callable<Class<?>> versionProbeCallable = () -> getHandleMethod != null ? getHandleMethod.getReturnType() : null;
        // Three slots: Integer.reverse(-1073741824) moves bits 31 and 30 to bits 0 and 1, giving
        // 3. The indices are 0, 1 and 2; constant010 is 131072 rotated right by 16.
        String[] versionProbeSites = new String[constant072];
        versionProbeSites[constant077] = decryptSite5(constant054, constant033 ^ constant056);
        versionProbeSites[constant111] = decryptSite6(constant047, constant059 ^ constant013);
        versionProbeSites[constant010] = decryptSite7(constant039 & constant034, constant045);
        // resolveClass calls the lambda only when none of the three names loads. getHandleMethod
        // must already be assigned at this point, because the lambda reads it.
        versionProbeClass = resolveClass(versionProbeCallable, versionProbeSites);

        // Falls back to the first declared field type whose simple name matches
        Callable<Class<?>> entityHandleCallable = () -> versionProbeClass != null ? Arrays.stream(versionProbeClass.getDeclaredFields())
                .map(Field::getType)
                .filter(type -> type.getSimpleName().contains(decryptSite8(constant022 & constant021, constant074)))
                .findFirst().orElse(null) : null;
        // The fallback lambda reads versionProbeClass, so this resolution must come after the one
        // above. Stream order follows getDeclaredFields, whose element order the JDK does not
        // specify, so with several matching field types the chosen one is not fixed.
        String[] entityHandleTypeSites = new String[constant071];
        entityHandleTypeSites[constant031] = decryptSite9(constant089 & constant053, constant028);
        entityHandleTypeSites[constant107] = decryptSite10(constant070, constant112);
        entityHandleTypeSites[constant091] = decryptSite11(constant035 & constant014, constant113);
        // If no name loads and the lambda finds nothing, resolveClass returns null here instead of
        // throwing; it throws only when the lambda itself throws.
        entityHandleType = resolveClass(entityHandleCallable, entityHandleTypeSites);

        // constant015 is 0. The guard means findField runs only when both the owner class and the
        // field type are known.
        entityHandleField = versionProbeClass != null && entityHandleType != null
            ? Reflection.findField(versionProbeClass, entityHandleType, constant015)
            : null;

        // packetReceiverClass is the class searched for the send method: the connection type from
        // VERSION_9 on, otherwise the entity type itself. This matches the receiver that sendSound
        // passes in each branch.
        Class<?> packetReceiverClass;
        // Also requires entityHandleType, because connectionField is looked up as a field of that
        // class; without it the else branch runs even on newer versions.
        if (ServerVersion.getCurrent().isAtLeast(ServerVersion.VERSION_9) && entityHandleType != null) {
            String[] connectionTypeSites = new String[constant049];
            connectionTypeSites[constant100] = decryptSite12(constant029, constant108 ^ constant060);
            connectionTypeSites[constant027] = decryptSite13(constant044, constant005 ^ constant006);
            Class<?> connectionType = findClass(connectionTypeSites);
            // constant097 is 0, the same third argument used for entityHandleField.
            connectionField = Reflection.findField(entityHandleType, connectionType, constant097);
            packetReceiverClass = connectionType;
        } else {
            connectionField = null;
            packetReceiverClass = entityHandleType;
        }

        // Two candidate names for the packet class; constant008 is 0 and constant115 is 1.
        String[] packetSites = new String[constant098];
        packetSites[constant008] = decryptSite14(constant030, constant036 ^ constant114);
        packetSites[constant115] = decryptSite15(constant102 & constant116, constant032);
        Class<?> packetClass = findClass(packetSites);
        Method method;
        if (packetClass != null && packetReceiverClass != null) {
            // The send method is matched by a void return type and a single parameter of
            // packetClass, with null as the second argument to findMethodByReturnType.
            Class<?> returnType = void.class;
            Class<?>[] parameterTypes = new Class[constant058];
            parameterTypes[constant041] = packetClass;
            method = Reflection.findMethodByReturnType(packetReceiverClass, null, returnType, parameterTypes);
        } else {
            method = null;
        }
        // Assigned through a local variable so that the final field is written exactly once on
        // either path, as Java requires for a static final.
        sendPacketMethod = method;

        // Looked up on the Bukkit Sound class, so this lookup does not depend on any of the server
        // classes resolved above.
        Class<?> soundClass = Sound.class;
        String soundMethodName = decryptSite16(constant117, constant018 ^ constant020);
        Class<?>[] soundParameterTypes = new Class[constant007];
        soundParameterTypes[constant090] = String.class;
        soundMethod = Reflection.findMethod(soundClass, soundMethodName, soundParameterTypes);
    }

    /**
     * Tries the named classes through findClass first and returns the first hit. Only when all of
     * them fail does it call linkCallback, whose result, including null, is returned as it is. An
     * exception from the callback is wrapped in a RuntimeException whose message joins fragments
     * from decryptSite17 to decryptSite19 with the first candidate name, or with constant088 (0)
     * when no names were given.
     */
    public static Class<?> resolveClass(Callable<Class<?>> linkCallback, String... classNames) {
        Class<?> toReturn;
        if ((toReturn = findClass(classNames)) != null) {
            return toReturn;
        }

        // catch (Exception) takes both checked and unchecked exceptions from call(), while Errors
        // pass through unwrapped.
        try {
            return linkCallback.call();
        } catch (Exception e) {
            throw new RuntimeException(decryptSite17(constant081, constant073 ^ constant037) + (classNames.length > 0 ? decryptSite18(constant080, constant055 ^ constant085) + classNames[constant026] : constant088) + decryptSite19(constant093, constant011 ^ constant066), e);
        }
    }

    public static void noOp() {

    }

    /**
     * Returns the first class that ClassLookup.forNameAny resolves to a non-null value, or null
     * when the array is empty or every name fails. A Throwable from one lookup is logged through
     * ConsoleLogger and the loop moves on, so a broken candidate does not stop later ones.
     */
    @Nullable
    public static Class<?> findClass(String... names) {
        // Rewrites the caller's array in place with NameMapper.replacePlaceholders; constant076 is
        // 0, so every entry is covered. Callers see the rewritten names afterward, not the
        // original placeholders.
        for (int i = constant076; i < names.length; i++) {
            names[i] = NameMapper.replacePlaceholders(names[i]);
        }

        for (String name : names) {
            try {
                // Each name passes through replacePlaceholders once more before lookup.
                // constant025 is 0, so forNameAny receives an empty String array as its second
                // argument.
                Class<?> result = ClassLookup.forNameAny(NameMapper.replacePlaceholders(name), new String[constant025]);
                if (result != null) {
                    return result;
                }
            } catch (Throwable th) {
                ConsoleLogger.logError(th);
            }
        }
        return null;
    }

    /**
     * Sends sound through the player's connection using the handles resolved at startup. It throws
     * IllegalArgumentException when sound is null or when entityHandleField or connectionField was
     * not resolved, checked in that order before any reflection runs. It returns without sending
     * when getHandle yields null, and IllegalAccessException from the field reads reaches the
     * caller.
     */
    public static void sendSound(Player player, Object sound) throws IllegalAccessException {
        if (sound == null) {
            throw new IllegalArgumentException(decryptSite20(constant051, constant048));
        }
        if (entityHandleField == null) {
            throw new IllegalArgumentException(decryptSite21(constant110 & constant068, constant050));
        }
        if (connectionField == null) {
            throw new IllegalArgumentException(decryptSite22(constant040, constant062 ^ constant003));
        }

        Object handle = getHandle(player);
        if (handle == null) {
            return;
        }

        // Field.get reads the field on handle. The value is the receiver for the send before
        // VERSION_9, and the owner of connectionField from VERSION_9 on.
        Object entityPlayer = entityHandleField.get(handle);
        // Same version test as in the static initializer, so the branch taken here matches the
        // class that sendPacketMethod was found on.
        if (ServerVersion.getCurrent().isAtLeast(ServerVersion.VERSION_9)) {
            Object connection = connectionField.get(entityPlayer);

            // The sound is wrapped in a one-element array as the method's single argument; its
            // type is not checked against the packet class here.
            Reflection.invokeSafely(sendPacketMethod, connection, new Object[] { sound });
        } else {
            Reflection.invokeSafely(sendPacketMethod, entityPlayer, new Object[] { sound });
        }
    }

    /**
     * Fills encodedStrings from the codec calls and first initializes a cipher in decrypt mode
     * with a key built from keySeed. Any Throwable, checked or not, is rethrown unchanged through
     * sneakyThrow. Because this runs from the static initializer, a non-Error throwable surfaces
     * to the first user of the class as ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            keySeed = -1210962047245375894L;
            long k = keySeed ^ 0xbc73fb5248ab225fL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // keyBytes holds k in big-endian order: byte 0 is the top eight bits, and k << (i * 8)
            // >>> 56 brings byte i to the top and then down. For k = 0x0102030405060708 the array
            // is 1 through 8.
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            // DESKeySpec reads the first eight bytes of keyBytes, and the IV is a new eight-byte
            // array.
            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1 only round 0 executes, so the case 0 assignments are the ones
            // that fill the 23 slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = AmberCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[1] = AzureCodec.restore("", (byte) 10, 70);
                        encodedStrings[2] = BeigeCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[3] = CobaltCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[4] = CoralCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[5] = CrimsonCodec.unpack("", (byte) 10, 69);
                        encodedStrings[6] = EbonyCodec.decode("", (byte) 10, 65);
                        encodedStrings[7] = GoldCodec.unpack("", (byte) 10, 69);
                        encodedStrings[8] = IndigoCodec.restore("", (byte) 10, 70);
                        encodedStrings[9] = AmberCodec.decode("", (byte) 10, 65);
                        encodedStrings[10] = IvoryCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[11] = JadeCodec.unmask("", (byte) 10, 67);
                        encodedStrings[12] = KhakiCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[13] = IvoryCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[14] = CrimsonCodec.restore("", (byte) 10, 70);
                        encodedStrings[15] = LilacCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[16] = EbonyCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[17] = MaroonCodec.unmask("", (byte) 10, 67);
                        encodedStrings[18] = CobaltCodec.restore("", (byte) 10, 70);
                        encodedStrings[19] = NavyCodec.unpack("", (byte) 10, 69);
                        encodedStrings[20] = OliveCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[21] = JadeCodec.unmask("", (byte) 10, 67);
                        encodedStrings[22] = CrimsonCodec.unmask("", (byte) 10, 67);
                        break;
                    case 1:
                        encodedStrings[0] = PearlCodec.decode("", (byte) 10, 65);
                        encodedStrings[1] = RubyCodec.unscramble("", (byte) 10, 68);
                        encodedStrings[2] = IndigoCodec.decode("", (byte) 10, 65);
                        encodedStrings[3] = SableCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[4] = GoldCodec.restore("", (byte) 10, 70);
                        encodedStrings[5] = CoralCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[6] = SilverCodec.unscramble("", (byte) 10, 68);
                        encodedStrings[7] = AzureCodec.unmask("", (byte) 10, 67);
                        encodedStrings[8] = TealCodec.restore("", (byte) 10, 70);
                        encodedStrings[9] = RubyCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[10] = LilacCodec.decrypt("", (byte) 10, 66);
                        encodedStrings[11] = CoralCodec.unmask("", (byte) 10, 67);
                        encodedStrings[12] = KhakiCodec.unpack("", (byte) 10, 69);
                        encodedStrings[13] = RubyCodec.decode("", (byte) 10, 65);
                        encodedStrings[14] = UmberCodec.unscramble("", (byte) 10, 68);
                        encodedStrings[15] = UmberCodec.unscramble("", (byte) 10, 68);
                        encodedStrings[16] = LilacCodec.unpack("", (byte) 10, 69);
                        encodedStrings[17] = PearlCodec.unpack("", (byte) 10, 69);
                        encodedStrings[18] = VioletCodec.unmask("", (byte) 10, 67);
                        encodedStrings[19] = TealCodec.unpack("", (byte) 10, 69);
                        encodedStrings[20] = WhiteCodec.restore("", (byte) 10, 70);
                        encodedStrings[21] = CrimsonCodec.unmask("", (byte) 10, 67);
                        encodedStrings[22] = YellowCodec.unpack("", (byte) 10, 69);
                        break;
                    case 2:
                        encodedStrings[0] = MaroonCodec.unmask("", (byte) 10, 67);
                        break;
                    case 4:
                        encodedStrings[0] = SableCodec.unmask("", (byte) 10, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * Invokes getHandleMethod on player with no arguments (constant043 is 0) through
     * Reflection.invokeSafely, or returns null when the method was not found at startup. sendSound
     * treats a null result as nothing to send.
     */
    @Nullable
    public static Object getHandle(Player player) {
        return getHandleMethod != null ? Reflection.invokeSafely(getHandleMethod, player, new Object[constant043]) : null;
    }

    // Bootstrap that binds every string call site to the decryption method
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        // Looks up a static method of this class by a name built from a byte array and a
        // descriptor from SilverCodec, then adapts it with asType to the type the call site
        // requests. It wraps the result in a MutableCallSite, whose target stays replaceable.
        // Lookup failures become a RuntimeException that names the call-site name and type.
        try {
            return new MutableCallSite(caller.findStatic(SoundInvoker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SilverCodec.unpack("", (byte) 27, 69), SoundInvoker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(SableCodec.decrypt("", (byte) 27, 66) + name + EbonyCodec.unmask("", (byte) 27, 67) + type.toString(), e);
        }
    }

    /**
     * Returns the text for index, decoding it on the first request and caching it in
     * decodedStrings. The key comes from seed XORed with two fixed masks, so the first caller for
     * an index must pass the matching seed. Once a slot is cached, later calls return it whatever
     * seed they pass. Failure to obtain the cipher or key factory becomes a RuntimeException;
     * decode failures leave as the declared checked exceptions.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = seed ^ 0x6DL ^ 0xbc73fb5248ab225fL;
        if (decodedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LilacCodec.decode("", (byte) 100, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            // Same big-endian split as in initStrings. i * 8 binds tighter than the shifts, so
            // each step is (k << i*8) >>> 56.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding, decryption and UTF-8 reading must all succeed before the slot is
            // written. A failure therefore leaves the slot null, and the next call for that index
            // tries again.
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws thrown as the type T. The cast is erased at run time, so a checked exception leaves
     * without a throws clause. The RuntimeException return type lets callers write throw
     * sneakyThrow(t) so the compiler sees that branch end; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses LinkageCell slot 0. On the first call it links a call site through bootstrapHandle with
     * the (int, long) -> String type from siteType. If linking fails, it records the LinkageError
     * in the slot instead. It then calls the site's target with p0 and p1, and anything thrown is
     * rethrown unchanged through LinkageCell.pass.
     */
    private static String decryptSite0(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // Once a failure is stored, linked.get() rethrows that same LinkageError on every
            // call, so a broken link is never retried. invokeExact is valid here only because
            // LinkageCell.site checked that the target type equals siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches, in LinkageCell slot 1, a handle to a static method of this class with the
     * bootstrapType shape, and every decryptSite method shares it. Reflective lookup failures are
     * converted to a matching LinkageError by failure and stored, so later calls rethrow them from
     * get.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(SoundInvoker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, the same parameter shape that createCallSite
     * declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String. LinkageCell.site compares each linked target's type against this, and
     * the invokeExact calls in the decryptSite methods depend on that match.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and invocation as decryptSite0, using slot 2. decryptSite1 through
     * decryptSite22 use slots 2 through 23, and slot 1 belongs to bootstrapHandle, so no two sites
     * share an index in the 24-slot table.
     */
    private static String decryptSite1(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies the single candidate name for connectionClass.
     */
    private static String decryptSite2(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the single candidate name for craftPlayerClass.
     */
    private static String decryptSite3(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies the name under which getHandleMethod is searched.
     */
    private static String decryptSite4(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite5(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite6(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite7(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the fragment matched against simple names of field types. It runs once for
     * each field the stream examines, and each call after the first reuses the cached site.
     */
    private static String decryptSite8(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite9(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite10(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite11(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 13; supplies the first connection-type candidate, which is requested only on VERSION_9
     * and later.
     */
    private static String decryptSite12(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite13(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite14(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite15(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 17; supplies the name of soundMethod.
     */
    private static String decryptSite16(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 18; builds the first part of the resolveClass error message, so it is linked only if a
     * fallback callback throws.
     */
    private static String decryptSite17(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite18(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite19(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 21; the message for a null sound in sendSound, linked only when that check fails.
     */
    private static String decryptSite20(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite21(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 23, the last slot in the table; the message sendSound uses when connectionField is
     * null.
     */
    private static String decryptSite22(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Holds one call-site result: either a linked value or the LinkageError that linking produced.
     * cells is the shared 24-slot table indexed by site number, and a slot, once set, is never
     * replaced.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(24);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only while the slot is still null, and the slot is
         * read again afterward. When two threads link the same site at once, both end up with
         * whichever cell was stored first, and the other thread's result is dropped.
         */
        static LinkageCell keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new LinkageCell(value, error));
            return cells.get(site);
        }

        /**
         * Rethrows the stored LinkageError if linking failed, otherwise returns the linked value.
         * Each keep call in this file passes null for one of the two.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with args in the order lookup, name, type, then requires a
         * CallSite whose target type equals args[2], the requested MethodType. Errors pass
         * through. Any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, a LinkageError
         * subclass, so the decryptSite methods can catch and store it.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first, invokes it, and passes
         * the result through MethodHandles.identity for the class in args[2]. That converts the
         * result to that type or fails with a ClassCastException, which is then wrapped like other
         * non-Error failures.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective exception into a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and any other type
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // initCause succeeds because each error was just created with a message-only
            // constructor, which leaves its cause unset. The original cause is attached, or the
            // exception itself when it has no cause.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so whatever a call-site target throws reaches
         * the decryptSite caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
