/*
 * Resolves server-internal classes, fields and methods by reflection while the class initializes,
 * then uses them to hand a caller-supplied packet to a Bukkit player's connection. Each name comes
 * from a string table, read through a lazily linked call site whose target decrypts and caches one
 * entry. findClassByName tries the candidates in order, and findClassWithFallback derives a type
 * from members already resolved. playSound goes from player to handle via getHandleMethod, to
 * connection via clientField, on newer servers to an inner object via handleField, then invokes
 * sendMethod. The table must be filled before any name is read.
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
 * Resolves, by reflection, the player's connection and the method that sends a packet through it,
 * plus a {@link Sound} method that takes a name.
 */
public class PlayerSoundReflector {
    private static int craftPlayerNamesLength;
    private static int missingNamePlaceholder;
    private static long site3Key;
    private static int site20Index;
    private static long site8Key;
    private static long site10Key;
    private static int site8Index;
    private static int handleFieldIndex;
    private static long site21Key;
    private static int site6Index;
    /**
     * Method of Sound taking one String, looked up under a name read from the table; it needs no
     * server class, so it is resolved whatever happened to the lookups before it.
     */
    public static final Method soundByNameMethod;
    /**
     * Cache of decrypted entries, indexed like encodedStrings; a null slot means the entry has not
     * been decrypted yet, and a() fills it on first use.
     */
    private static String[] decodedStrings;
    private static int getHandleArgumentCount;
    private static int site11Index;
    private static int innerConnectionNamesFirst;
    private static int encodedStringCount;
    /**
     * Base64 text of each table entry, written once by initEncodedStrings; a() decodes and
     * decrypts entry i into decodedStrings[i].
     */
    private static String[] encodedStrings;
    private static long site22Key;
    private static long site19KeyMask;
    private static long site20KeyMask;
    private static int site16Index;
    /**
     * Resolved from the two playerNames candidates in order; null when neither loads.
     */
    @Nullable
    public static final Class<?> playerClass;
    private static int handleNamesFirst;
    private static int playerNamesFirst;
    private static int site7Index;
    private static int site9Index;
    private static long site16Key;
    private static long site11Key;
    private static int sendPacketArgument;
    private static int site3IndexMask;
    private static int site13Index;
    private static int connectionNamesSecond;
    private static int entityNamesFirst;
    private static int packetNamesLength;
    private static int getHandleParameterCount;
    private static int lookupExtraCount;
    private static int handleNamesSecond;
    private static int sendParameterCount;
    private static long site7Key;
    private static int legacySendPacketArgument;
    private static long site0Key;
    private static int handleNamesLength;
    private static int connectionNamesLength;
    private static int soundLookupNameParameter;
    private static int connectionNamesFirst;
    private static long site15KeyMask;
    private static int clientFieldIndex;
    private static int site22IndexMask;
    private static int site11IndexMask;
    private static long site12Key;
    private static long site18Key;
    private static long site21KeyMask;
    private static int playerNamesSecond;
    /**
     * Field of connectionClass whose type is the inner connection class; assigned only on servers
     * at least NESTED_CONNECTION that have a connectionClass, otherwise null, and playSound throws
     * IllegalArgumentException while it is null.
     */
    @Nullable
    public static Field handleField;
    private static long site12KeyMask;
    private static long site19Key;
    /**
     * Resolved from the single entityNames candidate; null if it does not load.
     */
    @Nullable
    public static final Class<?> entityClass;
    private static long site14KeyMask;
    /**
     * Type of the object getPlayerHandle returns: tried by name first, then taken from
     * getHandleMethod's return type.
     */
    @Nullable
    public static final Class<?> handleClass;
    /**
     * Single candidate name; when it does not load, getHandleMethod is null as well.
     */
    @Nullable
    public static final Class<?> craftPlayerClass;
    private static long site20Key;
    private static int decodedStringCount;
    private static int site12Index;
    private static int firstNameIndex;
    private static int site5Index;
    /**
     * Connection type held by the handle: tried by name first, then found among handleClass's
     * field types.
     */
    @Nullable
    public static final Class<?> connectionClass;
    private static int playerNamesLength;
    private static int placeholderStartIndex;
    private static int site18IndexMask;
    /**
     * Void method with exactly one parameter of the packet type, declared on the inner connection
     * class on newer servers or on connectionClass otherwise; null when the packet type or that
     * target is missing.
     */
    @Nullable
    public static final Method sendMethod;
    private static int handleNamesThird;
    /**
     * Initialized at its declaration, so it is already set when the static block runs; 0 rotated
     * by any distance stays 0.
     */
    private static int site17Index = 0 >>> 102 | 0 << ~102 + 1;
    private static int site2Index;
    private static int packetNamesFirst;
    private static int craftPlayerNamesFirst;
    private static long site15Key;
    private static int lookupStartIndex;
    private static int site3Index;
    private static long site1KeyMask;
    private static int site0Index;
    private static long site17Key = Long.reverse(-5223643543540920967L);
    private static int soundLookupParameterCount;
    private static int packetNamesSecond;
    private static int site4Index;
    private static int sendPacketParameter;
    private static int sendArgumentCount;
    /**
     * No-argument method of craftPlayerClass under a name from the table; getPlayerHandle invokes
     * it on the Bukkit player.
     */
    @Nullable
    public static final Method getHandleMethod;
    private static int entityNamesLength;
    private static int innerConnectionNamesLength;
    private static int site10Index;
    private static int innerConnectionNamesSecond;
    /**
     * Written only by initEncodedStrings, which XORs it with the same 64-bit constant that a()
     * folds into every site key.
     */
    private static long tableKey;
    private static long site5Key;
    private static long site6KeyMask;
    private static long site13KeyMask;
    private static int site0IndexMask;
    private static long site14Key;
    private static long site2Key;
    private static long site4Key;
    private static long site6Key;
    /**
     * Field of handleClass typed as connectionClass; playSound reads the player's connection
     * through it and throws while it is null.
     */
    @Nullable
    public static final Field clientField;
    private static int site14Index;
    private static int site1Index;
    private static int site15Index;
    private static int site18Index = Integer.reverse(Integer.MIN_VALUE);
    private static int site4IndexMask;
    private static int site21Index;
    private static int site19Index;
    private static long site13Key;
    private static int connectionNamesThird;
    private static int site22Index;
    private static long site8KeyMask;
    private static long site1Key;
    private static long site9Key;
    private static int legacySendArgumentCount;

    static {
        // Each `x >>> n | x << -n` form (with `~n + 1` equal to -n) rotates x right by n modulo
        // 32, and `& ~0` keeps every bit, so these lines only produce int constants; every
        // ...IndexMask comes out as -1, so `index & mask` passes the index through unchanged,
        // while each ...KeyMask is XORed into its key.
        site18IndexMask = (-1 >>> 141 | -1 << -141) & ~0;
        site18Key = Long.reverse(-5223643543540920967L);
        // Integer.reverse(0) is 0: findClassWithFallback quotes names[0] in its error message, or
        // the number 0 when no names were given.
        firstNameIndex = Integer.reverse(0);
        missingNamePlaceholder = Integer.reverse(0);
        site19Index = 2097152 >>> 148 | 2097152 << -148;
        site19Key = Long.reverse(-5079528355465065095L);
        site19KeyMask = Long.reverse(1008806316530991104L);
        placeholderStartIndex = 0 >>> 251 | 0 << ~251 + 1;
        lookupStartIndex = 0 >>> 18 | 0 << -18;
        lookupExtraCount = Integer.reverse(0);
        getHandleArgumentCount = Integer.reverse(0);
        site20Index = Integer.reverse(-1073741824);
        site20Key = Long.reverse(-5079528355465065095L);
        site20KeyMask = Long.reverse(1008806316530991104L);
        site21Index = Integer.reverse(536870912);
        site21Key = Long.reverse(-5079528355465065095L);
        site21KeyMask = Long.reverse(1008806316530991104L);
        site22Index = Integer.reverse(-1610612736);
        site22IndexMask = Integer.reverse(-1);
        site22Key = Long.reverse(-5223643543540920967L);
        sendArgumentCount = Integer.reverse(Integer.MIN_VALUE);
        sendPacketArgument = (0 >>> 55 | 0 << -55) & ~0;
        legacySendArgumentCount = Integer.reverse(Integer.MIN_VALUE);
        legacySendPacketArgument = (0 >>> 220 | 0 << -220) & ~0;
        site8Index = Integer.reverse(1610612736);
        site8Key = Long.reverse(-5079528355465065095L);
        site8KeyMask = Long.reverse(1008806316530991104L);
        // -402653184 is 0xE8000000, whose bit reversal is 0x17 = 23; both tables get 23 slots,
        // matching entries 0 through 22 written by initEncodedStrings.
        decodedStringCount = Integer.reverse(-402653184);
        encodedStringCount = Integer.reverse(-402653184);
        // Worked example: 268435456 is 2^28, and rotated right by 27 it becomes 2, so playerNames
        // has two slots, filled at playerNamesFirst (0) and playerNamesSecond
        // (Integer.reverse(Integer.MIN_VALUE), which is 1).
        playerNamesLength = 268435456 >>> 27 | 268435456 << ~27 + 1;
        playerNamesFirst = (0 >>> 2 | 0 << -2) & ~0;
        site0Index = 234881024 >>> 153 | 234881024 << -153;
        site0IndexMask = Integer.reverse(-1);
        site0Key = Long.reverse(-5223643543540920967L);
        playerNamesSecond = Integer.reverse(Integer.MIN_VALUE);
        site1Index = 256 >>> 165 | 256 << -165;
        site1Key = Long.reverse(-5079528355465065095L);
        site1KeyMask = Long.reverse(1008806316530991104L);
        entityNamesLength = (128 >>> 103 | 128 << -103) & ~0;
        entityNamesFirst = (0 >>> 162 | 0 << -162) & ~0;
        site2Index = Integer.reverse(-1879048192);
        site2Key = Long.reverse(-5223643543540920967L);
        craftPlayerNamesLength = 256 >>> 72 | 256 << -72;
        craftPlayerNamesFirst = 0 >>> 206 | 0 << -206;
        site3Index = 5120 >>> 201 | 5120 << -201;
        site3IndexMask = -1 >>> 255 | -1 << -255;
        site3Key = Long.reverse(-5223643543540920967L);
        site4Index = Integer.reverse(-805306368);
        site4IndexMask = -1 >>> 29 | -1 << -29;
        site4Key = Long.reverse(-5223643543540920967L);
        // Zero parameter types, so getHandleMethod is looked up as a no-argument method;
        // getHandleArgumentCount is likewise 0 when it is called.
        getHandleParameterCount = Integer.reverse(0);
        handleNamesLength = (12288 >>> 108 | 12288 << ~108 + 1) & ~0;
        handleNamesFirst = Integer.reverse(0);
        site5Index = Integer.reverse(805306368);
        site5Key = Long.reverse(-5223643543540920967L);
        handleNamesSecond = Integer.reverse(Integer.MIN_VALUE);
        site6Index = 13 >>> 192 | 13 << -192;
        site6Key = Long.reverse(-5079528355465065095L);
        site6KeyMask = Long.reverse(1008806316530991104L);
        handleNamesThird = 2048 >>> 74 | 2048 << ~74 + 1;
        site7Index = (28 >>> 225 | 28 << -225) & ~0;
        site7Key = Long.reverse(-5223643543540920967L);
        connectionNamesLength = (192 >>> 166 | 192 << ~166 + 1) & ~0;
        connectionNamesFirst = Integer.reverse(0);
        site9Index = (480 >>> 165 | 480 << ~165 + 1) & ~0;
        site9Key = Long.reverse(-5223643543540920967L);
        connectionNamesSecond = Integer.reverse(Integer.MIN_VALUE);
        site10Index = Integer.reverse(134217728);
        site10Key = Long.reverse(-5223643543540920967L);
        connectionNamesThird = 1073741824 >>> 29 | 1073741824 << ~29 + 1;
        site11Index = (69632 >>> 12 | 69632 << ~12 + 1) & ~0;
        site11IndexMask = Integer.reverse(-1);
        site11Key = Long.reverse(-5223643543540920967L);
        clientFieldIndex = 0 >>> 203 | 0 << ~203 + 1;
        innerConnectionNamesLength = Integer.reverse(1073741824);
        innerConnectionNamesFirst = Integer.reverse(0);
        site12Index = Integer.reverse(1207959552);
        site12Key = Long.reverse(-5079528355465065095L);
        site12KeyMask = Long.reverse(1008806316530991104L);
        innerConnectionNamesSecond = Integer.reverse(Integer.MIN_VALUE);
        site13Index = (4864 >>> 136 | 4864 << ~136 + 1) & ~0;
        site13Key = Long.reverse(-5079528355465065095L);
        site13KeyMask = Long.reverse(1008806316530991104L);
        handleFieldIndex = (0 >>> 151 | 0 << ~151 + 1) & ~0;
        packetNamesLength = (1073741824 >>> 61 | 1073741824 << -61) & ~0;
        packetNamesFirst = 0 >>> 190 | 0 << -190;
        site14Index = Integer.reverse(671088640);
        site14Key = Long.reverse(-5079528355465065095L);
        site14KeyMask = Long.reverse(1008806316530991104L);
        packetNamesSecond = 8 >>> 131 | 8 << ~131 + 1;
        site15Index = Integer.reverse(-1476395008);
        site15Key = Long.reverse(-5079528355465065095L);
        site15KeyMask = Long.reverse(1008806316530991104L);
        // 196 mod 32 is 4, so 16 rotated right by 196 is 1: sendMethod is sought with exactly one
        // parameter, the packet type at slot sendPacketParameter (0); sendArgumentCount and
        // legacySendArgumentCount are both 1 to match.
        sendParameterCount = (16 >>> 196 | 16 << -196) & ~0;
        sendPacketParameter = Integer.reverse(0);
        site16Index = Integer.reverse(1744830464);
        site16Key = Long.reverse(-5223643543540920967L);
        soundLookupParameterCount = Integer.reverse(Integer.MIN_VALUE);
        soundLookupNameParameter = Integer.reverse(0);
        // Both arrays must exist, and encodedStrings must be filled, before the first decodeSite
        // call below, since the call-site target reads encodedStrings[index] and caches into
        // decodedStrings[index]; moving these lines later fails the first name lookup with a
        // NullPointerException.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
        String[] playerNames = new String[playerNamesLength];
        // Each decodeSiteN(index, key) returns the table entry at that index; sites with a KeyMask
        // pass key XOR mask, and either value changes the DES key that a() derives.
        playerNames[playerNamesFirst] = decodeSite0(site0Index & site0IndexMask, site0Key);
        playerNames[playerNamesSecond] = decodeSite1(site1Index, site1Key ^ site1KeyMask);
        // Candidates are tried in array order and the first one that loads wins.
        playerClass = findClassByName(playerNames);
        String[] entityNames = new String[entityNamesLength];
        entityNames[entityNamesFirst] = decodeSite2(site2Index, site2Key);
        entityClass = findClassByName(entityNames);
        String[] craftPlayerNames = new String[craftPlayerNamesLength];
        craftPlayerNames[craftPlayerNamesFirst] = decodeSite3(site3Index & site3IndexMask, site3Key);
        craftPlayerClass = findClassByName(craftPlayerNames);
        // Looked up only when craftPlayerClass loaded; otherwise getHandleMethod is null and
        // getPlayerHandle returns null for every player.
        getHandleMethod = craftPlayerClass != null
                ? ReflectionHelper.findMethod(craftPlayerClass, decodeSite4(site4Index & site4IndexMask, site4Key),
                new Class[getHandleParameterCount]) : null;
        // Not run here: findClassWithFallback calls it only when no handleNames entry loads, by
        // which point getHandleMethod has been assigned, so the handle type falls back to that
        // method's return type.
        Callable<Class<?>> handleTypeLookup = () -> getHandleMethod != null ? getHandleMethod.getReturnType() : null;
        String[] handleNames = new String[handleNamesLength];
        handleNames[handleNamesFirst] = decodeSite5(site5Index, site5Key);
        handleNames[handleNamesSecond] = decodeSite6(site6Index, site6Key ^ site6KeyMask);
        handleNames[handleNamesThird] = decodeSite7(site7Index, site7Key);
        // All three candidate names are tried first; the return-type fallback applies only if
        // every one of them fails.
        handleClass = findClassWithFallback(handleTypeLookup, handleNames);
        // Fallback for the connection type: the type of the first declared field of handleClass
        // whose simple name contains the decoded fragment. getDeclaredFields returns fields in no
        // guaranteed order, so with several matches the winner depends on that order; the fragment
        // is decrypted only once even though decodeSite8 runs per field.
        Callable<Class<?>> connectionTypeLookup = () -> handleClass != null
                ? (Class<?>) Arrays.stream(handleClass.getDeclaredFields()).map(Field::getType)
                .filter(type -> type.getSimpleName().contains(decodeSite8(site8Index, site8Key ^ site8KeyMask)))
                .findFirst().orElse(null) : null;
        String[] connectionNames = new String[connectionNamesLength];
        connectionNames[connectionNamesFirst] = decodeSite9(site9Index, site9Key);
        connectionNames[connectionNamesSecond] = decodeSite10(site10Index, site10Key);
        connectionNames[connectionNamesThird] = decodeSite11(site11Index & site11IndexMask, site11Key);
        connectionClass = findClassWithFallback(connectionTypeLookup, connectionNames);
        // Needs both types; the field of handleClass typed as connectionClass is looked up with
        // clientFieldIndex (0) as its index argument.
        clientField = handleClass != null && connectionClass != null
                ? ReflectionHelper.findFieldByType(handleClass, connectionClass, clientFieldIndex) : null;
        Class<?> sendTarget;
        // On servers at least NESTED_CONNECTION the packet goes through an object held by the
        // connection, so that inner type becomes the send target and handleField records where to
        // read it; on older servers, or without a connectionClass, the connection itself is the
        // target.
        if (ServerVersion.current().isAtLeast(ServerVersion.NESTED_CONNECTION) && connectionClass != null) {
            String[] innerConnectionNames = new String[innerConnectionNamesLength];
            innerConnectionNames[innerConnectionNamesFirst] = decodeSite12(site12Index, site12Key ^ site12KeyMask);
            innerConnectionNames[innerConnectionNamesSecond] = decodeSite13(site13Index, site13Key ^ site13KeyMask);
            Class<?> innerConnectionClass = findClassByName(innerConnectionNames);
            handleField = ReflectionHelper.findFieldByType(connectionClass, innerConnectionClass, handleFieldIndex);
            sendTarget = innerConnectionClass;
        } else {
            handleField = null;
            sendTarget = connectionClass;
        }
        String[] packetNames = new String[packetNamesLength];
        packetNames[packetNamesFirst] = decodeSite14(site14Index, site14Key ^ site14KeyMask);
        packetNames[packetNamesSecond] = decodeSite15(site15Index, site15Key ^ site15KeyMask);
        Class<?> packetClass = findClassByName(packetNames);
        Method method;
        // sendMethod is matched on the target by return type void and parameter list alone,
        // passing null as the name argument; if either class is missing it stays null.
        if (packetClass != null && sendTarget != null) {
            Class<?> returnType = void.class;
            Class<?>[] parameterTypes = new Class[sendParameterCount];
            parameterTypes[sendPacketParameter] = packetClass;
            method = ReflectionHelper.findMethodMatching(sendTarget, null, returnType, parameterTypes);
        } else {
            method = null;
        }
        sendMethod = method;
        Class<?> soundClass = Sound.class;
        String soundLookupName = decodeSite16(site16Index, site16Key);
        Class<?>[] soundParameterTypes = new Class[soundLookupParameterCount];
        soundParameterTypes[soundLookupNameParameter] = String.class;
        // soundLookupParameterCount is 1 and soundLookupNameParameter is 0, so the lookup is for a
        // single String parameter.
        soundByNameMethod = ReflectionHelper.findMethod(soundClass, soundLookupName, soundParameterTypes);
    }

    /**
     * Returns the first candidate that loads; only if none does is the callable asked, and its
     * result, null included, is returned as is. An exception from the callable becomes a
     * RuntimeException whose message joins three table strings around names[0], or around 0 when
     * names is empty, and keeps the exception as its cause.
     */
    public static Class<?> findClassWithFallback(Callable<Class<?>> callable, String... names) {
        Class<?> clazz = findClassByName(names);
        if (clazz != null) {
            return clazz;
        }
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(decodeSite17(site17Index, site17Key) + (names.length > 0
                    ? decodeSite18(site18Index & site18IndexMask, site18Key) + names[firstNameIndex]
                    : Integer.valueOf(missingNamePlaceholder))
                    + decodeSite19(site19Index, site19Key ^ site19KeyMask), e);
        }
    }

    /**
     * Has no body; invoking any static method triggers class initialization, so calling it runs
     * the static initializer and every lookup before the first playSound.
     */
    public static void warmUp() {}

    /**
     * Fills the encrypted string table; only the first pass of the switch is reached.
     */
    private static void initEncodedStrings() {
        try {
            tableKey = -7011858801728454243L;
            long derivedKey = tableKey ^ 0xac7dcc2cfa63c4a4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (derivedKey << shift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passCount = 1;
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0:
                        // Slots 0 through 22 are filled, all 23 that encodedStringCount allocates,
                        // so each index a decodeSite call passes must fall in that range.
                        encodedStrings[0] = StringCipherA2.C("",
                                (byte) 10, 67);
                        encodedStrings[1] = StringCipherG.B("",
                                (byte) 10, 66);
                        encodedStrings[2] = StringCipherC.C("",
                                (byte) 10, 67);
                        encodedStrings[3] = StringDecryptorL.E("",
                                (byte) 10, 69);
                        encodedStrings[4] = OperationCodeDecoder2.A("",
                                (byte) 10, 65);
                        encodedStrings[5] = StringCipherB3.C("",
                                (byte) 10, 67);
                        encodedStrings[6] = StringDecryptorD.D("",
                                (byte) 10, 68);
                        encodedStrings[7] = StringCipherG2.C("",
                                (byte) 10, 67);
                        encodedStrings[8] = StringCipherI.F("",
                                (byte) 10, 70);
                        encodedStrings[9] = StringCipherB.E("",
                                (byte) 10, 69);
                        encodedStrings[10] = StringCipherD.A("",
                                (byte) 10, 65);
                        encodedStrings[11] = StringDecryptorD.C("",
                                (byte) 10, 67);
                        encodedStrings[12] = StringCipherC2.A("",
                                (byte) 10, 65);
                        encodedStrings[13] = StringDecryptorK.B("",
                                (byte) 10, 66);
                        encodedStrings[14] = OperationCodeDecoder2.F("",
                                (byte) 10, 70);
                        encodedStrings[15] = StringCipherB.F("",
                                (byte) 10, 70);
                        encodedStrings[16] = OperationCodeDecoder2.B("",
                                (byte) 10, 66);
                        encodedStrings[17] = StringCipherC.A("",
                                (byte) 10, 65);
                        encodedStrings[18] = MethodDescriptorDecoder.A("",
                                (byte) 10, 65);
                        encodedStrings[19] = ErrorTextDecoder.F("",
                                (byte) 10, 70);
                        encodedStrings[20] = StringCipherD.B("",
                                (byte) 10, 66);
                        encodedStrings[21] = MessageCipher.E("",
                                (byte) 10, 69);
                        encodedStrings[22] = StringCipherI.A("",
                                (byte) 10, 65);
                        break;
                    case 1:
                        encodedStrings[0] = TableStringDecoder.A("",
                                (byte) 10, 65);
                        encodedStrings[1] = StringDecryptorL.F("",
                                (byte) 10, 70);
                        encodedStrings[2] = TableStringCipher.B("",
                                (byte) 10, 66);
                        encodedStrings[3] = SecondaryStringDecoder.B("",
                                (byte) 10, 66);
                        encodedStrings[4] = StringDecryptorL.E("",
                                (byte) 10, 69);
                        encodedStrings[5] = StringCipherB.C("",
                                (byte) 10, 67);
                        encodedStrings[6] = ErrorTextDecoder.B("",
                                (byte) 10, 66);
                        encodedStrings[7] = StringCipherC.A("",
                                (byte) 10, 65);
                        encodedStrings[8] = TableStringCipher.C("",
                                (byte) 10, 67);
                        encodedStrings[9] = SecondaryStringCipher.C("",
                                (byte) 10, 67);
                        encodedStrings[10] = BootstrapStringDecoder.D("",
                                (byte) 10, 68);
                        encodedStrings[11] = StringCipherC2.F("",
                                (byte) 10, 70);
                        encodedStrings[12] = MethodDescriptorDecoder.C("",
                                (byte) 10, 67);
                        encodedStrings[13] = ReserveStringDecoder.C("",
                                (byte) 10, 67);
                        encodedStrings[14] = ReserveStringCipher.E("",
                                (byte) 10, 69);
                        encodedStrings[15] = AuxiliaryStringDecoder.D("",
                                (byte) 10, 68);
                        encodedStrings[16] = StringCipherA2.D("",
                                (byte) 10, 68);
                        encodedStrings[17] = StringCipherC2.C("",
                                (byte) 10, 67);
                        encodedStrings[18] = StringDecryptorL.C("",
                                (byte) 10, 67);
                        encodedStrings[19] = StringCipherC2.A("",
                                (byte) 10, 65);
                        encodedStrings[20] = StringCipherD.D("",
                                (byte) 10, 68);
                        encodedStrings[21] = AuxiliaryStringCipher.E("",
                                (byte) 10, 69);
                        encodedStrings[22] = StringCipherI.C("",
                                (byte) 10, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ExtraStringDecoder.D("",
                                (byte) 10, 68);
                        break;
                    case 4:
                        encodedStrings[0] = MethodDescriptorDecoder.D("",
                                (byte) 10, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping, checked ones included; because
            // this runs inside the static initializer, a failure that is not an Error reaches
            // callers as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Calls getHandleMethod on the Bukkit player with an argument array of length
     * getHandleArgumentCount (0); returns null instead when that method was not resolved, which
     * playSound treats as nothing to send.
     */
    @Nullable
    public static Object getPlayerHandle(Player player) {
        return getHandleMethod != null
                ? ReflectionHelper.invokeInstance(getHandleMethod, player, new Object[getHandleArgumentCount]) : null;
    }

    /**
     * Replaces placeholders in every entry in place, so the caller's array is modified, then tries
     * each entry in order through ReflectionUtil.findClass and returns the first non-null class. A
     * lookup that throws is logged and the next candidate is tried; an empty array or no match
     * gives null.
     */
    @Nullable
    public static Class<?> findClassByName(String... names) {
        for (int index = PlayerSoundReflector.placeholderStartIndex; index < names.length; index++) {
            names[index] = ServerPlaceholders.replacePlaceholders(names[index]);
        }
        String[] candidates = names;
        int length = candidates.length;
        for (int index = PlayerSoundReflector.lookupStartIndex; index < length; index++) {
            String name = candidates[index];
            try {
                Class<?> clazz;
                // Placeholder replacement runs again on the already replaced text; the extra-name
                // array passed has lookupExtraCount (0) slots.
                if ((clazz = ReflectionUtil.findClass(ServerPlaceholders.replacePlaceholders(name),
                        new String[lookupExtraCount])) == null) {
                    continue;
                }
                return clazz;
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
        return null;
    }

    /**
     * Bootstrap for the decode call sites: looks up a static method of this class by name and
     * descriptor, adapts it with asType to the type the site asks for, here (int, long) to String,
     * and wraps it in a MutableCallSite. The name argument appears only in the failure message,
     * which also quotes the requested type; any lookup or adaptation failure becomes a
     * RuntimeException with the original as cause.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerSoundReflector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapStringDecoder.C("",
                    (byte) 119, 67), PlayerSoundReflector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCipher.B("",
                    (byte) 119, 66) + name + StringCipherI.E("", (byte) 119, 69) + type.toString(),
                    e);
        }
    }

    /**
     * Decrypts and caches a string table entry; bootstrap() finds this method by its name.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x70 and a fixed 64-bit constant; the result is used only
        // when the entry is not cached yet.
        long derivedKey = key ^ 0x70L ^ 0xac7dcc2cfa63c4a4L;
        // Cached entries are returned without touching the cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A provider failure is replaced by a RuntimeException with a fixed message and no
                // cause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapStringDecoder.A("",
                        (byte) 113, 65));
            }
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into 8 bytes, byte i taking bits 63-8i down to
            // 56-8i: for 0x0102030405060708 the array is {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (derivedKey << shift * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the key
            // factory, with an 8-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted in one doFinal and read as UTF-8; doFinal's
            // BadPaddingException and IllegalBlockSizeException are declared here and pass up
            // through the call site unchanged.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Checks the packet, clientField and handleField in that order, throwing
     * IllegalArgumentException with a table message for the first that is null; a player whose
     * handle cannot be obtained is skipped silently. IllegalAccessException from the field reads
     * propagates to the caller.
     */
    public static void playSound(Player player, Object packet) throws IllegalAccessException {
        if (packet == null) {
            throw new IllegalArgumentException(decodeSite20(site20Index, site20Key ^ site20KeyMask));
        }
        if (clientField == null) {
            throw new IllegalArgumentException(decodeSite21(site21Index, site21Key ^ site21KeyMask));
        }
        if (handleField == null) {
            throw new IllegalArgumentException(decodeSite22(site22Index & site22IndexMask, site22Key));
        }
        Object entityPlayer = getPlayerHandle(player);
        if (entityPlayer == null) {
            return;
        }
        // The connection is read from the handle through clientField; on newer servers the packet
        // is sent to the object handleField reads from that connection, otherwise to the
        // connection itself.
        Object playerConnection = clientField.get(entityPlayer);
        if (ServerVersion.current().isAtLeast(ServerVersion.NESTED_CONNECTION)) {
            Object innerConnection = handleField.get(playerConnection);
            Method method = PlayerSoundReflector.sendMethod;
            // One-element argument array with the packet at slot 0, matching the single parameter
            // sendMethod was matched with.
            Object[] arguments = new Object[sendArgumentCount];
            arguments[sendPacketArgument] = packet;
            ReflectionHelper.invokeInstance(method, innerConnection, arguments);
        } else {
            Method method = PlayerSoundReflector.sendMethod;
            Object[] arguments = new Object[legacySendArgumentCount];
            arguments[legacySendPacketArgument] = packet;
            ReflectionHelper.invokeInstance(method, playerConnection, arguments);
        }
    }

    /**
     * Throws its argument unchanged; the cast to T is erased, so checked exceptions leave without
     * being declared, and the RuntimeException return type only lets callers write `throw
     * rethrow(x)` so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the table entry at index through call-site cell 0. On first use it links a call site
     * through the bootstrap handle, typed (int, long) to String, and stores it, or the
     * LinkageError that linking raised, so later calls reuse the site or rethrow that same error.
     * invokeExact needs the exact (int, long)String type, which the String cast and the int and
     * long arguments supply.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    /**
     * Cell 1 holds the handle of a static method of this class with bootstrapType's signature,
     * shared by all decode sites; a reflective failure is turned into the matching LinkageError
     * and stored, so every site fails the same way afterwards.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerSoundReflector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature the bootstrap handle must have: the lookup, a name and the requested call-site
     * type, returning Object so that site() can check it is a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decode call site is linked with and checked against in site(); it must agree
     * with the (String) cast and the (int, long) arguments of invokeExact.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decodeSite0, but in cell 2, since cell 1 holds the bootstrap handle;
     * decodeSiteN uses cell N + 1 for N from 1 to 22, up to cell 23 of the 24.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

    private static String decodeSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Called only while findClassWithFallback builds its error message, so this site and those of
     * decodeSite18 and decodeSite19 are linked only after a fallback fails.
     */
    private static String decodeSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * decodeSite20 to decodeSite22 supply playSound's precondition messages and are linked only
     * when one of those checks fails.
     */
    private static String decodeSite20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds each linked call site, or the linkage error it produced, in its own cell.
     */
    private static final class CallSiteLinkage {
        /**
         * 24 cells: 0 for decodeSite0, 1 for the bootstrap handle, 2 to 23 for decodeSite1 to
         * decodeSite22; an empty cell means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Installs the result only if the cell is still empty and returns what the cell holds, so
         * when threads race, all of them continue with the first stored value and later results
         * are dropped.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored linkage error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target has exactly arguments[2], the requested type. A wrong result,
         * through ClassCastException or WrongMethodTypeException, and any other non-Error
         * throwable are wrapped in BootstrapMethodError, which the decodeSite methods catch as a
         * LinkageError and store; Errors pass through unchanged.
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
         * Maps a reflective lookup exception to a LinkageError: a LinkageError cause is reused as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, so failures from a call-site target
         * keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
