/*
 * Resolves Bukkit server members by reflection, with fallbacks when a lookup fails, and runs tasks
 * through an injected BukkitBootstrap scheduler. The static initializer first fills the string
 * tables. It then resolves an online-players method, a configuration getter and a boolean field,
 * keeping null where a lookup fails so that later calls take a fallback path. Member names and
 * error messages come from decodeString0 to decodeString13: each binds a call site through
 * CallSiteCache on first use and invokes its target with (int, long), while the private method a
 * decrypts and caches strings by index. setScheduler must run before runSync, runAsync, applySync,
 * applyAsync, or a kickPlayerAsync call made off the primary thread.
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
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All members are static; apart from scheduler and the lazily filled decryptedStrings entries,
 * every field is set once during class initialization.
 */
public class BukkitCompat {

    /**
     * Getter found on the class loaded by name in the static initializer; null when the class or
     * method lookup fails, which makes checkConfigFlags return its fallback.
     */
    private static final Method configGetter;
    private static int playersErrorIndex;
    private static int asyncConsumerFlag;
    private static int configArgCount;
    private static long uuidPrefixSeedA;
    private static long playersMethodSeed;
    /**
     * Server method whose result is the receiver for configGetter; it is looked up before
     * configGetter in the same try block, so it may be non-null while configGetter is null.
     */
    private static final Method serverMethod;
    private static int compatEnabledFlag;
    /**
     * Reflective online-players method; stays null when the direct getOnlinePlayers call in the
     * static initializer succeeds, and getOnlinePlayers2 then uses the direct call.
     */
    private static final Method onlinePlayersMethod;
    private static int onlinePlayersArgCount;
    private static long configGetterSeedA;
    private static long unsupportedSeed;
    private static int playersMethodMask;
    private static int configClassIndex;
    private static long serverMethodSeed;
    private static int unsupportedMask;
    /**
     * Rotating zero by any distance gives zero, so applySync passes false to withDebug.
     */
    private static int syncConsumerFlag = 0 >>> 191 | 0 << -191;
    private static int secondOptionIndex;
    private static int lookupFoundFlag;
    private static long configErrorSeed;
    private static int optionsDisabledFlag;
    private static int firstOptionIndex;
    private static int unsupportedFallback;
    private static int serverArgCount;
    private static int fieldNameIndex;
    /**
     * Set inside initEncryptedStrings and XORed there with a constant to form the 64-bit value
     * whose bytes become the DES key.
     */
    private static long keySeed;
    private static long lookupNameSeed;
    private static int lookupMissingFlag;
    private static int unsupportedIndex;
    private static int playersParamCount;
    private static long fieldClassSeed;
    private static int lookupNameIndex;
    private static long secondOptionSeedB;
    private static long fieldNameSeedB;
    private static int decryptedCount;
    private static long playersErrorSeed;
    /**
     * Plaintext cache indexed like encryptedStrings; an entry stays null until a decrypts it,
     * after which it is reused.
     */
    private static String[] decryptedStrings;
    private static int configErrorIndex;
    private static long configClassSeedB;
    /**
     * Base64 ciphertext per index, filled by initEncryptedStrings; a reads it only when the
     * matching decryptedStrings slot is still null.
     */
    private static String[] encryptedStrings;
    private static int serverMethodIndex;
    private static int lookupNameMask;
    private static long configClassSeedA;
    private static long secondOptionSeedA;
    private static int lookupParamCount;
    private static int serverMethodMask;
    private static long enabledErrorSeedA;
    private static int fieldClassIndex;
    /**
     * Injected by setScheduler and null until then, so the run and apply helpers throw
     * NullPointerException if called first.
     */
    private static BukkitBootstrap scheduler;
    private static int configErrorMask;
    /**
     * Integer.reverse(0) is 0, so runSync passes false to withDebug, while runAsync passes true.
     */
    private static int syncFlag = Integer.reverse(0);
    private static long enabledErrorSeedB;
    private static int missingConfigFallback;
    private static long configGetterSeedB;
    /**
     * Public field read with getBoolean(null), so it must be static; null when the class or field
     * cannot be found, in which case isEnabled reports false.
     */
    private static final Field enabledField;
    private static int serverParamCount;
    /**
     * True exactly when ReflectionUtil2.findMethod returned non-null for the decoded name on
     * Bukkit; fixed at class load.
     */
    private static final boolean namedMethodPresent;
    private static int optionsEnabledFlag;
    private static long firstOptionSeed;
    private static long uuidPrefixSeedB;
    private static long fieldNameSeedA;
    private static int configGetterIndex;
    private static int asyncFlag;
    private static int enabledErrorIndex;
    private static int disabledFlag;
    private static int playersMethodIndex;
    private static int fieldClassMask;
    private static int uuidPrefixIndex;
    private static int configGetterParamCount;
    private static int encryptedCount;
    private static int firstOptionMask;

    static {
        // Integer.reverse moves the sign bit of Integer.MIN_VALUE to bit 0, giving 1, so
        // applyAsync passes true to withDebug.
        asyncConsumerFlag = Integer.reverse(Integer.MIN_VALUE);
        // x >>> n | x << -n rotates x right by n mod 32; here 142 mod 32 is 14 and 16384 is 2^14,
        // so asyncFlag is 1, and & ~0 leaves it unchanged.
        asyncFlag = (16384 >>> 142 | 16384 << -142) & ~0;
        onlinePlayersArgCount = (0 >>> 164 | 0 << -164) & ~0;
        playersErrorIndex = Integer.reverse(0);
        playersErrorSeed = Long.reverse(-7747736714517598943L);
        uuidPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        uuidPrefixSeedA = Long.reverse(1331520134261320993L);
        uuidPrefixSeedB = Long.reverse(-8791026472627208192L);
        // 32768 is 2^15 and 239 mod 32 is 15, so this is 1; with disabledFlag at 0 below,
        // isEnabled mirrors the field value.
        compatEnabledFlag = (32768 >>> 239 | 32768 << -239) & ~0;
        // ~226 + 1 equals -226 in two's complement, so this is the same rotation form, applied to
        // zero.
        disabledFlag = (0 >>> 226 | 0 << ~226 + 1) & ~0;
        enabledErrorIndex = 16777216 >>> 215 | 16777216 << -215;
        // Seeds are kept in pairs and XORed where they are used, so only the combined value
        // reaches the decoder; Long.reverse reverses the bit order of the literal.
        enabledErrorSeedA = Long.reverse(1331520134261320993L);
        enabledErrorSeedB = Long.reverse(-8791026472627208192L);
        serverArgCount = Integer.reverse(0);
        configArgCount = 0 >>> 16 | 0 << -16;
        firstOptionIndex = Integer.reverse(-1073741824);
        // Rotating -1 (all ones) by any distance yields -1, so masking an index with it leaves the
        // index unchanged.
        firstOptionMask = -1 >>> 231 | -1 << -231;
        firstOptionSeed = Long.reverse(-7747736714517598943L);
        secondOptionIndex = Integer.reverse(536870912);
        secondOptionSeedA = Long.reverse(1331520134261320993L);
        secondOptionSeedB = Long.reverse(-8791026472627208192L);
        // 4194304 is 2^22 and 214 mod 32 is 22, so this is 1, and checkConfigFlags returns true
        // unless both options are false.
        optionsEnabledFlag = (4194304 >>> 214 | 4194304 << -214) & ~0;
        optionsDisabledFlag = Integer.reverse(0);
        unsupportedFallback = 0 >>> 123 | 0 << ~123 + 1;
        configErrorIndex = (1073741825 >>> 126 | 1073741825 << ~126 + 1) & ~0;
        configErrorMask = Integer.reverse(-1);
        configErrorSeed = Long.reverse(-7747736714517598943L);
        missingConfigFallback = (0 >>> 230 | 0 << -230) & ~0;
        // 234881024 is 14 * 2^24 and 216 mod 32 is 24, so the rotation yields 14, the size of the
        // plaintext cache.
        decryptedCount = 234881024 >>> 216 | 234881024 << -216;
        // 3584 is 14 * 2^8 and 104 mod 32 is 8, so this is also 14, matching the slots 0 to 13
        // that initEncryptedStrings fills.
        encryptedCount = 3584 >>> 104 | 3584 << -104;
        lookupNameIndex = (6144 >>> 170 | 6144 << ~170 + 1) & ~0;
        lookupNameMask = -1 >>> 34 | -1 << -34;
        lookupNameSeed = Long.reverse(-7747736714517598943L);
        lookupParamCount = 0 >>> 64 | 0 << ~64 + 1;
        lookupFoundFlag = Integer.reverse(Integer.MIN_VALUE);
        lookupMissingFlag = 0 >>> 217 | 0 << -217;
        playersMethodIndex = Integer.reverse(-536870912);
        playersMethodMask = (-1 >>> 247 | -1 << ~247 + 1) & ~0;
        playersMethodSeed = Long.reverse(-7747736714517598943L);
        playersParamCount = (0 >>> 185 | 0 << ~185 + 1) & ~0;
        unsupportedIndex = (1024 >>> 135 | 1024 << ~135 + 1) & ~0;
        unsupportedMask = -1 >>> 86 | -1 << ~86 + 1;
        unsupportedSeed = Long.reverse(-7747736714517598943L);
        configClassIndex = Integer.reverse(-1879048192);
        configClassSeedA = Long.reverse(1331520134261320993L);
        configClassSeedB = Long.reverse(-8791026472627208192L);
        serverMethodIndex = Integer.reverse(1342177280);
        serverMethodMask = (-1 >>> 236 | -1 << ~236 + 1) & ~0;
        serverMethodSeed = Long.reverse(-7747736714517598943L);
        serverParamCount = (0 >>> 232 | 0 << ~232 + 1) & ~0;
        configGetterIndex = (1408 >>> 135 | 1408 << -135) & ~0;
        configGetterSeedA = Long.reverse(1331520134261320993L);
        configGetterSeedB = Long.reverse(-8791026472627208192L);
        configGetterParamCount = Integer.reverse(0);
        fieldClassIndex = 49152 >>> 108 | 49152 << -108;
        fieldClassMask = Integer.reverse(-1);
        fieldClassSeed = Long.reverse(-7747736714517598943L);
        fieldNameIndex = (13312 >>> 106 | 13312 << -106) & ~0;
        fieldNameSeedA = Long.reverse(1331520134261320993L);
        fieldNameSeedB = Long.reverse(-8791026472627208192L);
        // Both arrays must exist before initEncryptedStrings fills them and before any
        // decodeString call, because decryption indexes into both.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before the lookups below, which call decodeString helpers that depend on
        // encryptedStrings being filled.
        initEncryptedStrings();

        // An empty Class array (lookupParamCount is 0) asks for a no-argument method;
        // lookupFoundFlag is 1 and lookupMissingFlag is 0, so the result is simply whether the
        // method was found.
        namedMethodPresent = ReflectionUtil2.findMethod(Bukkit.class,
                decodeString0(lookupNameIndex & lookupNameMask, lookupNameSeed), new Class<?>[lookupParamCount])
                != null ? (lookupFoundFlag & 1) != 0 : (lookupMissingFlag & 1) != 0;

        Method onlinePlayersMethod0 = null;
        // A successful direct call leaves onlinePlayersMethod0 null, which later selects the
        // direct path in getOnlinePlayers2.
        try {
            // falls back to a reflective lookup when the direct call fails
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable ignored) {
            try {
                onlinePlayersMethod0 = Server.class.getMethod(decodeString1(playersMethodIndex & playersMethodMask,
                        playersMethodSeed), new Class<?>[playersParamCount]);
            } catch (Throwable ex) {
                // If both paths fail, the exception is thrown from the static initializer, so the
                // class fails to load and later uses get NoClassDefFoundError.
                throw new UnsupportedOperationException(decodeString2(unsupportedIndex & unsupportedMask,
                        unsupportedSeed), ex);
            }
        }

        onlinePlayersMethod = onlinePlayersMethod0;

        Method configGetter0 = null;
        Method serverMethod0 = null;
        // All three lookups share one try block, so a failure leaves the later members null while
        // earlier ones keep their values; ReflectiveOperationException covers both
        // ClassNotFoundException and NoSuchMethodException.
        try {
            // The seeds combine as configClassSeedA ^ configClassSeedB before decoding, and the
            // index is used without a mask.
            Class<?> configClass = Class.forName(decodeString3(configClassIndex, configClassSeedA ^ configClassSeedB));
            serverMethod0 = Server.class.getMethod(decodeString4(serverMethodIndex & serverMethodMask,
                    serverMethodSeed), new Class<?>[serverParamCount]);
            configGetter0 = configClass.getMethod(decodeString5(configGetterIndex, configGetterSeedA ^ configGetterSeedB),
                    new Class<?>[configGetterParamCount]);
        } catch (ReflectiveOperationException ignored) {
        }

        serverMethod = serverMethod0;
        configGetter = configGetter0;

        Field enabledField0;
        try {
            // getField finds only public fields, inherited ones included; a missing class or field
            // leaves enabledField null rather than failing class loading.
            enabledField0 = Class.forName(decodeString7(fieldClassIndex & fieldClassMask, fieldClassSeed))
                    .getField(decodeString6(fieldNameIndex, fieldNameSeedA ^ fieldNameSeedB));
        } catch (ReflectiveOperationException ex) {
            enabledField0 = null;
        }

        enabledField = enabledField0;
    }

    /**
     * Hands the task to the injected scheduler with withDebug(false) and does not check the
     * current thread.
     */
    public static void runSync(Runnable task) {
        scheduler.withDebug(syncFlag != 0).execute(task);
    }

    /**
     * Same as runSync, except that asyncFlag is 1, so withDebug receives true.
     */
    public static void runAsync(Runnable task) {
        scheduler.withDebug(asyncFlag != 0).execute(task);
    }

    /**
     * Returns false without reflection when the field was not resolved, and turns an access
     * failure into a RuntimeException with a decoded message.
     */
    public static boolean isEnabled() {
        try {
            // compatEnabledFlag & 1 is 1 and disabledFlag & 1 is 0, so the ternary reduces to the
            // field's value.
            return enabledField != null && enabledField.getBoolean(null) ? (compatEnabledFlag & 1) != 0 : (disabledFlag & 1) != 0;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(decodeString8(enabledErrorIndex,
                    enabledErrorSeedA ^ enabledErrorSeedB), ex);
        }
    }

    /**
     * Builds a name-based (version 3, MD5) UUID from a decoded prefix followed by the name in
     * UTF-8; the same name always gives the same UUID, and names that differ only in case give
     * different UUIDs.
     */
    public static UUID offlineUuid(String playerName) {
        return UUID.nameUUIDFromBytes((decodeString9(uuidPrefixIndex, uuidPrefixSeedA ^ uuidPrefixSeedB) + playerName).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the direct API when the static initializer found it working; otherwise it invokes the
     * reflective method with no arguments (onlinePlayersArgCount is 0), casts the result to
     * Player[] and wraps it with WrappedSet.of.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }

        try {
            return WrappedSet.of((Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(),
                    (Object[]) new Object[onlinePlayersArgCount]));
        } catch (ReflectiveOperationException ex) {
            // playersErrorIndex is 0, so the message comes from slot 0 of the string table.
            throw new RuntimeException(decodeString10(playersErrorIndex, playersErrorSeed), ex);
        }
    }

    /**
     * Returns false when either reflective member is missing, because missingConfigFallback is 0.
     */
    public static boolean checkConfigFlags() {
        if (serverMethod == null || configGetter == null) {
            return missingConfigFallback != 0;
        }

        try {
            // Invoked with an empty argument array, so both reflective methods must take no
            // parameters, matching the empty Class arrays used to look them up.
            Object configHolder = serverMethod.invoke(Bukkit.getServer(),
                    (Object[]) new Object[serverArgCount]);
            YamlConfiguration config = (YamlConfiguration) configGetter.invoke(configHolder,
                    (Object[]) new Object[configArgCount]);
            // If both options are false the result is optionsDisabledFlag & 1, which is 0, so the
            // method returns true when either option is set; a getter result that is not a
            // YamlConfiguration throws ClassCastException, which is not caught here.
            return !config.getBoolean(decodeString11(firstOptionIndex & firstOptionMask, firstOptionSeed))
                    && !config.getBoolean(decodeString12(secondOptionIndex, secondOptionSeedA ^ secondOptionSeedB))
                    ? (optionsDisabledFlag & 1) != 0 : (optionsEnabledFlag & 1) != 0;
        } catch (ReflectiveOperationException ex) {
            // Method.invoke wraps exceptions from the target in InvocationTargetException, so
            // getCause exposes the target's UnsupportedOperationException; that case returns
            // false, since unsupportedFallback is 0.
            if (ex.getCause() instanceof UnsupportedOperationException) {
                return unsupportedFallback != 0;
            } else {
                throw new RuntimeException(decodeString13(configErrorIndex & configErrorMask,
                        configErrorSeed), ex);
            }
        }
    }

    //indy callsite initializer
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String callName, MethodType dynamicInvoker) {

        // Looks up a static method of this class by a name built from a byte array and a
        // descriptor from StringDecoderA, then adapts it with asType to the requested type; a
        // MutableCallSite allows its target to be replaced later.
        try {
            MethodHandle mh = lookup.findStatic(BukkitCompat.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.reveal("",
                            (byte) 11, 69), BukkitCompat.class.getClassLoader()));
            return new MutableCallSite(mh.asType(dynamicInvoker));
        } catch (Exception ex) {
            // A lookup failure is rethrown as a RuntimeException whose message includes the
            // requested call name and type between pieces of decoded text.
            throw new RuntimeException(StringDecoderH.unmask("",
                    (byte) 11, 68) + callName + ErrorStringDecoder.decode("", (byte) 11, 65)
                    + dynamicInvoker.toString(), ex);
        }
    }

    /**
     * Like runSync, but passes a ScheduledTask3 consumer to executeWithTask; syncConsumerFlag is
     * 0, so withDebug receives false.
     */
    public static void applySync(Consumer<ScheduledTask3> consumer) {
        scheduler.withDebug(syncConsumerFlag != 0).executeWithTask(consumer);
    }

    /**
     * Builds a DES decryption cipher from keySeed, then fills encryptedStrings slots 0 to 13 from
     * the decoder helpers; any throwable escapes through rethrow, which during class
     * initialization makes BukkitCompat fail to load.
     */
    private static void initEncryptedStrings() {
        Cipher df;
        SecretKeyFactory skf;
        try {
            keySeed = -8884274234839179704L;
            long n = keySeed ^ 0xeec453f1b29def31L;
            df = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBuffer = new byte[8];
            // Writes n big-endian, with byte i equal to (n << 8i) >>> 56, so n =
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBuffer[0] = (byte) (n >>> 8 * 7);
            for (int i = 1; i < 8; i++) {
                keyBuffer[i] = (byte) ((n << i * 8) >>> 8 * 7);
            }
            // DESKeySpec takes the first eight bytes of the buffer as the DES key.
            DESKeySpec ks = new DESKeySpec(keyBuffer);
            Key key = skf.generateSecret(ks);
            AlgorithmParameterSpec ps = new IvParameterSpec(new byte[8]);
            df.init(Cipher.DECRYPT_MODE, key, ps);

            for (int i = 0, loopMax = 1; i < loopMax; i++) {
                switch (i) {
                    case 0:
                        // Each slot gets the result of a decoder helper called with an empty
                        // string, a byte and an int; the decrypting method a later Base64-decodes
                        // and decrypts the stored text.
                        encryptedStrings[0] = ArrayStringDecoder.restore("",
                                (byte) 69, 70);
                        encryptedStrings[1] = StringDecoderD.reveal("",
                                (byte) 69, 69);
                        encryptedStrings[2] = StringDecoderD3.unmask("",
                                (byte) 69, 68);
                        encryptedStrings[3] = StringDecoderE2.reveal("",
                                (byte) 69, 69);
                        encryptedStrings[4] = BlockDecryptor.decrypt("",
                                (byte) 69, 67);
                        encryptedStrings[5] = StringDecoderF2.decrypt("",
                                (byte) 69, 67);
                        encryptedStrings[6] = StringDecoderTwo.reveal("",
                                (byte) 69, 69);
                        encryptedStrings[7] = StringDecoderE3.decrypt("",
                                (byte) 69, 67);
                        encryptedStrings[8] = StringDecoderC.unscramble("",
                                (byte) 69, 66);
                        encryptedStrings[9] = StringDecoderA.decode("",
                                (byte) 69, 65);
                        encryptedStrings[10] = StringDecoderK.restore("",
                                (byte) 69, 70);
                        encryptedStrings[11] = StringDecoderF2.decrypt("",
                                (byte) 69, 67);
                        encryptedStrings[12] = StringDecoderF2.unmask("",
                                (byte) 69, 68);
                        encryptedStrings[13] = BlockDecoder.reveal("",
                                (byte) 69, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC2.decrypt("",
                                (byte) 69, 67);
                        encryptedStrings[1] = StringDecoderC2.decode("",
                                (byte) 69, 65);
                        encryptedStrings[2] = StringDecoderE2.unscramble("",
                                (byte) 69, 66);
                        encryptedStrings[3] = StringDecoderH.decode("",
                                (byte) 69, 65);
                        encryptedStrings[4] = StringDecoderF2.unmask("",
                                (byte) 69, 68);
                        encryptedStrings[5] = StringDecoderK.restore("",
                                (byte) 69, 70);
                        encryptedStrings[6] = BaseDecryptorC.reveal("",
                                (byte) 69, 69);
                        encryptedStrings[7] = StringDecoderA3.decode("",
                                (byte) 69, 65);
                        encryptedStrings[8] = StringDecoderE2.unscramble("",
                                (byte) 69, 66);
                        encryptedStrings[9] = StringDecoder1.reveal("",
                                (byte) 69, 69);
                        encryptedStrings[10] = ConfigTextDecoder.reveal("",
                                (byte) 69, 69);
                        encryptedStrings[11] = StringDecoderE2.restore("",
                                (byte) 69, 70);
                        encryptedStrings[12] = ConfigTextDecoder.unmask("",
                                (byte) 69, 68);
                        encryptedStrings[13] = BaseDecryptorC.reveal("",
                                (byte) 69, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorStringDecoder.restore("",
                                (byte) 69, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD3.reveal("",
                                (byte) 69, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // rethrow throws the original throwable unchanged; the throw keyword only lets this
            // call end the catch block, because rethrow never returns.
            throw rethrow(ex);
        }
    }

    // looked up by name from bootstrapCallSite
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed argument, XORed with two constants, and is split into
        // bytes the same way as in initEncryptedStrings.
        long n1 = seed ^ 0x61L ^ 0xeec453f1b29def31L;

        // A cached entry is returned as is, even if a later call passes a different seed for the
        // same index.
        if (decryptedStrings[index] == null) {
            Cipher df;
            SecretKeyFactory skf;
            try {
                df = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing algorithm is reported as a RuntimeException with a decoded message and
                // without the original exception as its cause.
                throw new RuntimeException(StringDecoderA3.decrypt("",
                        (byte) 17, 67));
            }
            byte[] keyBuffer = new byte[8];
            // Same big-endian split as in initEncryptedStrings, applied to n1.
            keyBuffer[0] = (byte) (n1 >>> 8 * 7);
            for (int i = 1; i < 8; i++) {
                keyBuffer[i] = (byte) ((n1 << i * 8) >>> 8 * 7);
            }
            DESKeySpec ks = new DESKeySpec(keyBuffer);
            Key key = skf.generateSecret(ks);
            AlgorithmParameterSpec ps = new IvParameterSpec(new byte[8]);
            df.init(Cipher.DECRYPT_MODE, key, ps);
            // Base64 decoding runs first, then DES decryption; a wrong key or bad padding surfaces
            // as the BadPaddingException this method declares.
            decryptedStrings[index] = new String(df.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Plain static write with no synchronization; the helpers read whatever instance was stored
     * last.
     */
    public static void setScheduler(BukkitBootstrap o) {
        scheduler = o;
    }

    /**
     * asyncConsumerFlag is 1, so withDebug receives true.
     */
    public static void applyAsync(Consumer<ScheduledTask3> consumer) {
        scheduler.withDebug(asyncConsumerFlag != 0).executeWithTask(consumer);
    }

    /**
     * The value is fixed when the class loads and is never refreshed afterwards.
     */
    public static boolean hasNamedMethod() {
        return namedMethodPresent;
    }

    /**
     * The online check happens once, on the calling thread; a player who leaves before the
     * scheduled task runs is still passed to kickPlayer, and the future completes only after
     * kickPlayer returns.
     */
    public static CompletableFuture<Void> kickPlayerAsync(Player player, String msg) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!player.isOnline()) {
            future.complete(null);
        } else {
            // On the primary thread the kick and the completion happen before the method returns,
            // so the returned future is already done.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(msg);
                future.complete(null);
            } else {
                runSync(() -> {
                    player.kickPlayer(msg);
                    future.complete(null);
                });
            }
        }
        return future;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Write-once holder for each slot, storing either a resolved object or the LinkageError from
     * resolving it; slot 1 holds the bootstrap handle, and slots 0 and 2 to 14 hold the call sites
     * of decodeString0 to decodeString13.
     */
    private static final class CallSiteCache {
        /**
         * Shared by all threads; AtomicReferenceArray gives atomic updates and visibility for each
         * slot without locks.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError err) {
            value = object;
            error = err;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first entry wins
         * and every caller receives that entry from the get that follows.
         */
        static CallSiteCache keep(int i, Object object, LinkageError err) {
            cells.compareAndSet(i, null, new CallSiteCache(object, err));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on each call, so a slot that failed once never retries
         * resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        //check if the callsite obtained is of the desired method type
        static Object site(MethodHandle mh, Object... args) {

            // Runs the bootstrap handle with (lookup, name, type) and accepts the result only if
            // it is a CallSite whose target type equals args[2], so that later invokeExact calls
            // with (int, long) returning String match exactly.
            try {
                Object o = mh.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return o;
            } catch (Error err) {
                // Errors keep their type; any other throwable, including the two exceptions thrown
                // above, is wrapped in BootstrapMethodError.
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {

            try {
                // Requires a handle with at least two parameters, the first of which is Lookup, as
                // a bootstrap method has.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // args[2] is the requested Class; passing the result through the identity handle
                // of that type casts it, so a mismatched value fails and becomes a
                // BootstrapMethodError.
                Class<?> expectedType = (Class<?>) args[2];
                MethodHandle identity = MethodHandles.identity(expectedType);
                return identity.invoke(mh.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: the cause itself if it already is one,
         * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the
         * exception type, or IncompatibleClassChangeError for any other type.
         */
        static LinkageError failure(ReflectiveOperationException roe) {

            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                err = new IllegalAccessError(roe.getMessage());
            }

            if (roe instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(roe.getMessage());
            }

            if (roe instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(roe.getMessage());
            }

            // The cause points at the original cause when there is one and otherwise at roe, so
            // the trace of the reflective failure is kept.
            err.initCause(roe.getCause() == null ? roe : roe.getCause());
            return err;
        }

        /**
         * Same throw-as-is helper as rethrow, used by the decodeString methods so that exceptions
         * from invokeExact leave with their original type.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    /**
     * Resolves the static method of this class with type (Lookup, String, MethodType)Object and
     * caches it in slot 1; a lookup failure is converted by failure and cached, so every later
     * call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
                MethodType boots = MethodType.methodType(Object.class, p);
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BukkitCompat.class, "", boots), null);
            } catch (ReflectiveOperationException roe) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(roe));
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(1, null, le);
            }
        }

        return (MethodHandle) cache.get();
    }

    /**
     * The (int, long)String type that site checks each call site's target against and that the
     * invokeExact calls in the decodeString methods rely on.
     */
    private static MethodType stringType() {
        Class<?>[] p = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, p);
    }

    /**
     * The first call binds a call site into slot 0 and later calls reuse it; the (String) cast and
     * the int and long arguments must stay exactly as written, because invokeExact requires them
     * to match the target's (int, long)String type.
     */
    private static String decodeString0(int key, long seed) {
        final int _cellIndex = 0;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        // Only LinkageError is caught here; site already wraps every non-Error throwable in
        // BootstrapMethodError, which is a LinkageError, so that failure is cached too.
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme as decodeString0, using slot 2, since slot 1 belongs to the bootstrap handle;
     * supplies the reflective online-players method name.
     */
    private static String decodeString1(int key, long seed) {
        final int _cellIndex = 2;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 3; supplies the message of the UnsupportedOperationException thrown when no
     * online-players method can be found.
     */
    private static String decodeString2(int key, long seed) {
        final int _cellIndex = 3;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 4; supplies the class name passed to Class.forName for the configuration lookup.
     */
    private static String decodeString3(int key, long seed) {
        final int _cellIndex = 4;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 5; supplies the name of the Server method that returns the configuration holder.
     */
    private static String decodeString4(int key, long seed) {
        final int _cellIndex = 5;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 6; supplies the name of the getter invoked on that holder.
     */
    private static String decodeString5(int key, long seed) {
        final int _cellIndex = 6;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 7; supplies the name of the public field read by isEnabled.
     */
    private static String decodeString6(int key, long seed) {
        final int _cellIndex = 7;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 8; supplies the name of the class that declares that field.
     */
    private static String decodeString7(int key, long seed) {
        final int _cellIndex = 8;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 9; supplies the message used when reading the field fails.
     */
    private static String decodeString8(int key, long seed) {
        final int _cellIndex = 9;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 10; supplies the prefix joined to the player name in offlineUuid, so changing it
     * changes every generated UUID.
     */
    private static String decodeString9(int key, long seed) {
        final int _cellIndex = 10;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 11; supplies the message used when the reflective online-players call fails.
     */
    private static String decodeString10(int key, long seed) {
        final int _cellIndex = 11;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 12; supplies the key of the first boolean option read by checkConfigFlags.
     */
    private static String decodeString11(int key, long seed) {
        final int _cellIndex = 12;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 13; supplies the key of the second boolean option read by checkConfigFlags.
     */
    private static String decodeString12(int key, long seed) {
        final int _cellIndex = 13;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 14, the last of the fifteen cells; supplies the message for configuration failures
     * other than UnsupportedOperationException.
     */
    private static String decodeString13(int key, long seed) {
        final int _cellIndex = 14;
        CallSiteCache callSiteCache = CallSiteCache.cells.get(_cellIndex);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(_cellIndex, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError le) {
                callSiteCache = CallSiteCache.keep(_cellIndex, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

}
