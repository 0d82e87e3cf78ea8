/*
 * Finds, once when the class loads, the server classes, fields and methods needed to hand a packet
 * object to a Bukkit player, and keeps them in static fields for sendPacket. The static
 * initializer first fills the stored texts, then gets each candidate name from a helper that links
 * a call site once and routes to the string decryption method. It then walks a chain: player
 * class, handle getter, handle type, a field of a value type, an optional nested field, and a
 * one-argument void method. A class or member that cannot be found is left null, and sendPacket
 * checks for that before use. ensureLoaded exists only to force this initialisation.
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

public class ClassResolver {
    /**
     * Each int index below, paired with a long key, feeds one name helper in the static
     * initializer. Where a key has a matching mask, the two are XORed before the call. Where an
     * index has a mask, the two are ANDed.
     */
    private static long playerNameKey;
    private static int missingValueFieldIndex;
    private static long parameterFirstKey;
    public static final Method soundMethod;
    private static int valueTypeNameIndex;
    private static long valueFirstKey;
    private static long parameterSecondKey;
    private static int gameNameIndex;
    private static long errorSuffixKeyMask;
    private static int parameterFirstIndexMask;
    private static long getterNameKey;
    private static int playerNameIndex;
    @Nullable
    public static final Field targetValueField;
    @Nullable
    public static final Class<?> valueClass;
    private static long missingFieldKeyMask;
    private static int errorSuffixIndex;
    private static int soundNameIndex;
    private static long missingFieldKey;
    private static long soundNameKey;
    private static long valueSecondKey;
    private static int nullPacketIndex;
    private static long errorPrefixKey;
    @Nullable
    public static final Class<?> targetClass;
    private static long errorPrefixKeyMask;
    private static int packetNameIndex;
    private static int targetFirstIndex;
    @Nullable
    public static Field valueField;
    private static long targetFirstKey;
    private static long cipherSeed;
    private static long valueTypeNameKeyMask;
    @Nullable
    public static final Method playerGetter;
    private static long valueTypeNameKey;
    private static int targetSecondIndex;
    private static int valueSecondIndex;
    private static int parameterFirstIndex;
    @Nullable
    public static final Class<?> playerClass;
    private static int errorNameIndex;
    private static long targetThirdKey;
    @Nullable
    public static final Method sendPacketMethod;
    private static int playerNameIndexMask;
    private static int baseFirstIndexMask;
    @Nullable
    public static final Class<?> gameClass;
    private static long missingValueFieldKey;
    private static long errorSuffixKey;
    private static long errorNameKey;
    private static long packetNameKey;
    private static long targetThirdKeyMask;
    @Nullable
    public static final Class<?> baseClass;
    private static long errorNameKeyMask;
    private static long valueFirstKeyMask;
    /**
     * Integer.reverse(0) is 0. Together with the values set in the static block, the 21 indexes
     * are the distinct numbers 0 to 20, one for each slot of decodedStrings and cipherTexts.
     */
    private static int errorPrefixIndex = Integer.reverse(0);
    private static String[] decodedStrings;
    private static int missingFieldIndex;
    private static long nullPacketKeyMask;
    private static long targetSecondKey;
    private static int baseSecondIndex;
    private static String[] cipherTexts;
    private static long nullPacketKey;
    private static int targetSecondIndexMask;
    private static long packetNameKeyMask;
    private static long baseSecondKey;
    private static int parameterSecondIndex;
    private static int targetThirdIndex;
    private static long getterNameKeyMask;
    private static long gameNameKey;
    private static int baseFirstIndex;
    private static int valueFirstIndex;
    private static long gameNameKeyMask;
    private static long baseFirstKey;
    private static int getterNameIndex;

    static {
        errorPrefixKey = Long.reverse(-4530613678569728337L);
        errorPrefixKeyMask = Long.reverse(-7349874591868649472L);
        // Integer.reverse moves bit 31 of MIN_VALUE to bit 0, giving index 1.
        errorNameIndex = Integer.reverse(Integer.MIN_VALUE);
        errorNameKey = Long.reverse(-4530613678569728337L);
        errorNameKeyMask = Long.reverse(-7349874591868649472L);
        // This is a rotate right by 8, because int shift distances are taken mod 32: 40 becomes 8
        // and -40 becomes 24. 512 >>> 8 is 2, and 512 << 24 overflows to 0, so the index is 2. The
        // other shift pairs below work the same way.
        errorSuffixIndex = 512 >>> 40 | 512 << ~40 + 1;
        errorSuffixKey = Long.reverse(-4530613678569728337L);
        errorSuffixKeyMask = Long.reverse(-7349874591868649472L);
        // 167 mod 32 is 7, so this rotates 384 right by 7 and gives 3. The left part, 384 << 25,
        // overflows to 0.
        nullPacketIndex = 384 >>> 167 | 384 << -167;
        nullPacketKey = Long.reverse(-4530613678569728337L);
        nullPacketKeyMask = Long.reverse(-7349874591868649472L);
        missingFieldIndex = Integer.reverse(536870912);
        missingFieldKey = Long.reverse(-4530613678569728337L);
        missingFieldKeyMask = Long.reverse(-7349874591868649472L);
        missingValueFieldIndex = 671088640 >>> 91 | 671088640 << ~91 + 1;
        missingValueFieldKey = Long.reverse(6566255803271173807L);
        valueTypeNameIndex = Integer.reverse(1610612736);
        valueTypeNameKey = Long.reverse(-4530613678569728337L);
        valueTypeNameKeyMask = Long.reverse(-7349874591868649472L);
        baseFirstIndex = 917504 >>> 209 | 917504 << ~209 + 1;
        // Integer.reverse(-1) is -1, so this mask leaves baseFirstIndex (7) unchanged when ANDed.
        // The other index masks below are also all ones.
        baseFirstIndexMask = Integer.reverse(-1);
        baseFirstKey = Long.reverse(6566255803271173807L);
        baseSecondIndex = (1048576 >>> 17 | 1048576 << -17) & ~0;
        baseSecondKey = Long.reverse(6566255803271173807L);
        gameNameIndex = (36864 >>> 140 | 36864 << -140) & ~0;
        gameNameKey = Long.reverse(-4530613678569728337L);
        gameNameKeyMask = Long.reverse(-7349874591868649472L);
        playerNameIndex = (81920 >>> 109 | 81920 << -109) & ~0;
        playerNameIndexMask = Integer.reverse(-1);
        playerNameKey = Long.reverse(6566255803271173807L);
        // Both shift distances are 0 mod 32, so the value stays 11.
        getterNameIndex = 11 >>> 64 | 11 << ~64 + 1;
        getterNameKey = Long.reverse(-4530613678569728337L);
        getterNameKeyMask = Long.reverse(-7349874591868649472L);
        targetFirstIndex = Integer.reverse(805306368);
        targetFirstKey = Long.reverse(6566255803271173807L);
        targetSecondIndex = Integer.reverse(-1342177280);
        targetSecondIndexMask = Integer.reverse(-1);
        targetSecondKey = Long.reverse(6566255803271173807L);
        targetThirdIndex = (448 >>> 229 | 448 << ~229 + 1) & ~0;
        targetThirdKey = Long.reverse(-4530613678569728337L);
        targetThirdKeyMask = Long.reverse(-7349874591868649472L);
        valueFirstIndex = 30720 >>> 139 | 30720 << ~139 + 1;
        valueFirstKey = Long.reverse(-4530613678569728337L);
        valueFirstKeyMask = Long.reverse(-7349874591868649472L);
        valueSecondIndex = Integer.reverse(134217728);
        valueSecondKey = Long.reverse(6566255803271173807L);
        packetNameIndex = Integer.reverse(-2013265920);
        packetNameKey = Long.reverse(-4530613678569728337L);
        packetNameKeyMask = Long.reverse(-7349874591868649472L);
        parameterFirstIndex = (18432 >>> 234 | 18432 << -234) & ~0;
        // Rotating -1 by any distance still gives -1, so this mask is all ones as well.
        parameterFirstIndexMask = -1 >>> 220 | -1 << ~220 + 1;
        parameterFirstKey = Long.reverse(6566255803271173807L);
        parameterSecondIndex = Integer.reverse(-939524096);
        parameterSecondKey = Long.reverse(6566255803271173807L);
        soundNameIndex = Integer.reverse(671088640);
        soundNameKey = Long.reverse(6566255803271173807L);
        // Sized 21 to match the index range 0 to 20. Both arrays must exist before the first name
        // helper runs, because the decryption method reads cipherTexts and writes decodedStrings.
        decodedStrings = new String[21];
        cipherTexts = new String[21];
        // Must run before any name helper below. Those helpers end in the decryption method, which
        // decodes cipherTexts[index].
        initCipherTexts();

        // Two candidate names are tried in order. baseFirstIndex is ANDed with an all-ones mask,
        // so index 7 is passed unchanged.
        baseClass = resolveClass(
                baseClassName(baseFirstIndex & baseFirstIndexMask, baseFirstKey),
                baseClassSecondName(baseSecondIndex, baseSecondKey));

        // The key and its mask are XORed here, so the helper receives the combined key rather than
        // either stored field.
        gameClass = resolveClass(gameClassName(gameNameIndex, gameNameKey ^ gameNameKeyMask));

        playerClass = resolveClass(playerClassName(playerNameIndex & playerNameIndexMask, playerNameKey));

        // Looks for a no-argument method on the player class, under a name the helper supplies. It
        // stays null when the player class was not found, and getPlayerHandle and sendPacket
        // depend on that null.
        playerGetter = playerClass != null ? ReflectionInvoker
                .findMethodNamed(playerClass, playerGetterName(getterNameIndex, getterNameKey ^ getterNameKeyMask),
                        new Class[0]) : null;

        // The three names are tried first. The lambda runs only if none of them resolves, and then
        // uses the getter's return type, or null when there is no getter.
        targetClass = resolveClass(() -> playerGetter != null ? playerGetter.getReturnType()
                : null,
                targetClassName(targetFirstIndex, targetFirstKey),
                targetClassSecondName(targetSecondIndex & targetSecondIndexMask, targetSecondKey),
                targetClassThirdName(targetThirdIndex, targetThirdKey ^ targetThirdKeyMask));

        // If neither name resolves, the fallback takes the first declared field of targetClass
        // whose type's simple name contains a decoded fragment. "First" means first in whatever
        // order getDeclaredFields returns. The result is null when nothing matches or targetClass
        // is missing.
        valueClass = resolveClass(
                () -> targetClass != null
                        ? Arrays.stream(targetClass.getDeclaredFields()).map(Field::getType)
                                .filter(type -> type.getSimpleName().contains(
                                        valueTypeNamePart(valueTypeNameIndex, valueTypeNameKey ^ valueTypeNameKeyMask)))
                                .findFirst().orElse(null)
                        : null,
                valueClassName(valueFirstIndex, valueFirstKey ^ valueFirstKeyMask),
                valueClassSecondName(valueSecondIndex, valueSecondKey));

        // Looks for a field of type valueClass inside targetClass, passing 0. It is only attempted
        // when both classes are known, and sendPacket refuses to run while it is null.
        targetValueField = targetClass != null && valueClass != null
                ? ReflectionInvoker.findFieldByType(targetClass, valueClass, 0) : null;

        Class<?> packetClass;
        // When the setting is present, the chain goes one step deeper: a further class is resolved
        // and located as a field inside valueClass. Otherwise the send method is looked up on
        // valueClass itself and valueField stays null. sendPacket rereads the same setting to
        // choose between these shapes.
        if (PluginSettings.get().has(PluginSettings.gameClass) && valueClass != null) {
            packetClass = resolveClass(packetClassName(packetNameIndex, packetNameKey ^ packetNameKeyMask));
            valueField = ReflectionInvoker.findFieldByType(valueClass, packetClass, 0);
        } else {
            packetClass = valueClass;
            valueField = null;
        }
        // This is the parameter type the send method must accept.
        Class<?> parameterClass = resolveClass(
                parameterClassName(parameterFirstIndex & parameterFirstIndexMask, parameterFirstKey),
                parameterClassSecondName(parameterSecondIndex, parameterSecondKey));
        // Looks for a method on packetClass that returns void and takes exactly one parameterClass
        // argument, passing null for the name. It stays null if either class is missing.
        sendPacketMethod = parameterClass != null && packetClass != null
                ? ReflectionInvoker.findMethod(packetClass, null,
                        void.class,
                        new Class[]{parameterClass}) : null;

        // Looks for a method on Bukkit's Sound taking one String. No null guard is needed because
        // Sound is always on the classpath.
        soundMethod = ReflectionInvoker.findMethodNamed(Sound.class,
                soundMethodName(soundNameIndex, soundNameKey),
                new Class[]{String.class});
    }

    /**
     * Resolves the first class that can be found using the candidate class names.
     *
     * @param names candidate class names
     * @return the first matching class, or {@code null} if none can be found
     */
    @Nullable
    public static Class<?> resolveClass(String... names) {
        // This rewrites the caller's array in place. As a result, the Callable overload later
        // reports names[0] with placeholders already replaced.
        for (int i = 0; i < names.length; ++i) {
            names[i] = Placeholders.replacePlaceholders(names[i]);
        }

        for (String name : names) {
            try {
                // Placeholders are replaced a second time before lookup, so text produced by the
                // first pass is also expanded.
                Class<?> clazz = ClassFinder.findClass(Placeholders.replacePlaceholders(name), new String[0]);
                if (clazz != null) {
                    return clazz;
                }
            } catch (Throwable throwable) {
                // Any failure, including an Error, is logged and the next candidate is tried. An
                // empty array or all misses fall through to null.
                AppLogger.log(throwable);
            }
        }
        return null;
    }

    /**
     * Decrypts and caches the string at {@code index}. Looked up by name in {@link #createCallSite}.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The stored key is combined with two constants before use. The 8 key bytes below are
        // taken from this derived value, not from the seed argument.
        long key = seed ^ 0x59L ^ 0x33f6f8b55c27860cL;

        // Each slot is decrypted at most once and then served from decodedStrings. Two threads
        // racing here may both decrypt, but they store the same text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to create the cipher or key factory is turned into an unchecked
                // exception, so callers do not have to handle the lookup errors.
                throw new RuntimeException(TextCache.reveal("", (byte) 39, 70));
            }

            byte[] keyData = new byte[8];

            // Lays the long out in big-endian order. For i = 1, key << 8 drops the top byte and
            // >>> 56 keeps what was the second byte. The same pattern yields bytes 3 to 8 for i =
            // 2 to 7.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted, and the result is read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Resolves a class from multiple sources.
     *
     * @param fallbackSource {@code callable} returning a class
     * @param names candidate class names
     * @return the resolved class, or {@code null} if none can be found
     */
    public static Class<?> resolveClass(Callable<Class<?>> fallbackSource, String... names) {
        // Names always win. The fallback is consulted only when every name misses.
        Class<?> clazz = resolveClass(names);
        if (clazz != null) {
            return clazz;
        }

        try {
            // A null returned by the fallback is passed back as is, so callers still get null
            // rather than an exception.
            return fallbackSource.call();
        } catch (Exception exception) {
            // Only exceptions from the fallback get here. The message joins three decoded parts
            // with the first candidate name when there is one.
            throw new RuntimeException(resolveErrorPrefix(errorPrefixIndex, errorPrefixKey ^ errorPrefixKeyMask)
                    + (names.length > 0
                    ? resolveErrorNamePrefix(errorNameIndex, errorNameKey ^ errorNameKeyMask) + names[0]
                    : Integer.valueOf(0))
                    + resolveErrorSuffix(errorSuffixIndex, errorSuffixKey ^ errorSuffixKeyMask), exception);
        }
    }

    /**
     * Gets the handle of a Bukkit player through the player getter.
     *
     * @param player the player
     * @return player handle, or {@code null} if the getter was not found
     */
    @Nullable
    public static Object getPlayerHandle(Player player) {
        // The getter is called on the Bukkit player with no arguments. When no getter was found,
        // null is returned and sendPacket stops quietly.
        return playerGetter != null ? ReflectionInvoker.invokeChecked(playerGetter, player, new Object[0])
                : null;
    }

    /**
     * Finds a static method of this class by a one-byte name and a descriptor built from stored
     * text. It adapts that method to the requested type and wraps it in a MutableCallSite. Any
     * failure becomes an unchecked exception that names the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClassResolver.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextManifest.unpack("", (byte) 60, 66),
                            ClassResolver.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextCatalog.decode("", (byte) 60, 65) + name
                    + TextDirectory.reveal("", (byte) 60, 70) + type.toString(), e);
        }
    }

    /**
     * Passes a packet to the player's handle through the resolved fields and method.
     */
    public static void sendPacket(Player player, Object packet) throws IllegalAccessException {
        // The checks run in this order: a null packet first, then the missing top-level field,
        // then the nested field. A caller therefore sees the earliest unmet precondition.
        if (packet == null) {
            throw new IllegalArgumentException(nullPacketMessage(nullPacketIndex, nullPacketKey ^ nullPacketKeyMask));
        }
        if (targetValueField == null) {
            throw new IllegalArgumentException(
                    missingFieldMessage(missingFieldIndex, missingFieldKey ^ missingFieldKeyMask));
        }
        // The setting is read at call time, so it must agree with the branch the static
        // initializer took. Otherwise the nested field may be null or the wrong object may receive
        // the call.
        boolean nested = PluginSettings.get().has(PluginSettings.gameClass);
        if (nested && valueField == null) {
            throw new IllegalArgumentException(missingValueFieldMessage(missingValueFieldIndex, missingValueFieldKey));
        }
        Object handle = getPlayerHandle(player);
        // A player whose handle cannot be obtained is skipped without error.
        if (handle == null) {
            return;
        }
        // Reads the value-typed field from the player's handle. An IllegalAccessException here
        // propagates to the caller, as declared.
        Object value = targetValueField.get(handle);
        if (nested) {
            // In the nested shape, the object found inside the value is the one that receives the
            // send call.
            Object nestedValue = valueField.get(value);
            Method method = sendPacketMethod;
            Object[] arguments = new Object[]{packet};
            // Calls the one-argument void method with the packet as its only argument.
            ReflectionInvoker.invokeChecked(method, nestedValue, arguments);
        } else {
            Method method = sendPacketMethod;
            Object[] arguments = new Object[]{packet};
            // In the flat shape, the value read from the handle receives the send call directly.
            ReflectionInvoker.invokeChecked(method, value, arguments);
        }
    }

    /**
     * Fills all 21 cipherTexts slots during class initialisation. It also stores cipherSeed and
     * prepares a decrypting cipher from a key derived from that seed, in the same byte layout the
     * decryption method uses.
     */
    private static void initCipherTexts() {
        try {
            cipherSeed = -762574773155789693L;
            // Only one constant is XORed in here, while the decryption method also XORs in 0x59.
            long key = cipherSeed ^ 0x33f6f8b55c27860cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // With passes fixed at 1, the loop runs once with pass 0. The case 0 assignments are
            // therefore the ones that fill slots 0 to 20.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        cipherTexts[0] = TextPool.reveal("", (byte) 111, 70);
                        cipherTexts[1] = TextBank.restore("", (byte) 111, 68);
                        cipherTexts[2] = TextStore.reveal("", (byte) 111, 70);
                        cipherTexts[3] = TextPool.unmask("", (byte) 111, 67);
                        cipherTexts[4] = TextVault.reveal("", (byte) 111, 70);
                        cipherTexts[5] = TextBank.expand("", (byte) 111, 69);
                        cipherTexts[6] = TextLedger.reveal("", (byte) 111, 70);
                        cipherTexts[7] = TextArchive.restore("", (byte) 111, 68);
                        cipherTexts[8] = TextPool.unmask("", (byte) 111, 67);
                        cipherTexts[9] = TextRegistry.restore("", (byte) 111, 68);
                        cipherTexts[10] = TextCatalog.expand("", (byte) 111, 69);
                        cipherTexts[11] = TextRegistry.decode("", (byte) 111, 65);
                        cipherTexts[12] = TextRegistry.unpack("", (byte) 111, 66);
                        cipherTexts[13] = TextDepot.reveal("", (byte) 111, 70);
                        cipherTexts[14] = TextPool.unmask("", (byte) 111, 67);
                        cipherTexts[15] = TextReserve.reveal("", (byte) 111, 70);
                        cipherTexts[16] = TextCache.unpack("", (byte) 111, 66);
                        cipherTexts[17] = TextRegistry.unpack("", (byte) 111, 66);
                        cipherTexts[18] = TextIndex.restore("", (byte) 111, 68);
                        cipherTexts[19] = TextArchive.decode("", (byte) 111, 65);
                        cipherTexts[20] = TextVault.expand("", (byte) 111, 69);
                        break;
                    case 1:
                        cipherTexts[0] = TextReserve.restore("", (byte) 111, 68);
                        cipherTexts[1] = TextLibrary.unmask("", (byte) 111, 67);
                        cipherTexts[2] = TextDirectory.unmask("", (byte) 111, 67);
                        cipherTexts[3] = TextBank.restore("", (byte) 111, 68);
                        cipherTexts[4] = TextReserve.restore("", (byte) 111, 68);
                        cipherTexts[5] = TextIndex.restore("", (byte) 111, 68);
                        cipherTexts[6] = TextRecord.decode("", (byte) 111, 65);
                        cipherTexts[7] = TextManifest.restore("", (byte) 111, 68);
                        cipherTexts[8] = TextDepot.reveal("", (byte) 111, 70);
                        cipherTexts[9] = TextIndex.unpack("", (byte) 111, 66);
                        cipherTexts[10] = TextArchive.unmask("", (byte) 111, 67);
                        cipherTexts[11] = TextStore.decode("", (byte) 111, 65);
                        cipherTexts[12] = TextLibrary.expand("", (byte) 111, 69);
                        cipherTexts[13] = TextCatalog.reveal("", (byte) 111, 70);
                        cipherTexts[14] = TextArchive.restore("", (byte) 111, 68);
                        cipherTexts[15] = TextRepository.reveal("", (byte) 111, 70);
                        cipherTexts[16] = TextArchive.reveal("", (byte) 111, 70);
                        cipherTexts[17] = TextRepository.unmask("", (byte) 111, 67);
                        cipherTexts[18] = TextVault.decode("", (byte) 111, 65);
                        cipherTexts[19] = TextCollection.unpack("", (byte) 111, 66);
                        cipherTexts[20] = TextDictionary.expand("", (byte) 111, 69);
                        break;
                    case 2:
                        cipherTexts[0] = TextGlossary.expand("", (byte) 111, 69);
                        break;
                    case 4:
                        cipherTexts[0] = TextArchive.unpack("", (byte) 111, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown without being wrapped. Because this runs inside the static
            // initializer, a failure here makes loading the class fail.
            throw rethrow(thrown);
        }
    }

    /**
     * Empty; calling it triggers the static initialisation of this class.
     */
    public static void ensureLoaded() {}

    /**
     * Generic erasure removes the cast, so a checked Throwable leaves this method without being
     * declared. The RuntimeException return type lets callers write throw rethrow(x), but the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each of the following methods links its call site once through the bootstrap handle and then invokes it.

    private static String baseClassName(int index, long key) {
        // Cell 0 belongs to this helper. A null cell means no call site has been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // MethodHandles.lookup() is this class's own lookup, so the bootstrap can reach
                // private static members. The call site must have the (int, long)String type that
                // site checks.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell too. Every later call then rethrows the
                // same error instead of relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature. The parameter types and the
            // String cast keep this call matching decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, leaves unchanged through
            // Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by every name helper. It is a static method of
     * this class with the (Lookup, String, MethodType)Object shape, which is the shape
     * createCallSite has.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ClassResolver.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection errors are turned into the matching LinkageError, so that every
                // cached failure is a LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Either returns the cached handle or rethrows the cached error.
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list (Lookup, String, MethodType) is the order in which site passes its
     * arguments to the bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every name helper's call site must have exactly this type, which is checked in site against
     * arguments[2].
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String baseClassSecondName(int index, long key) {
        // Cell 2. This helper supplies the second candidate name for baseClass and links the same
        // way as baseClassName.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String gameClassName(int index, long key) {
        // Cell 3. Its result is the only candidate name for gameClass.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String playerClassName(int index, long key) {
        // Cell 4. This helper names the player class that the handle getter is looked up on.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String playerGetterName(int index, long key) {
        // Cell 5. This helper gives the getter's method name, decoded with the XORed key.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String targetClassName(int index, long key) {
        // Cell 6. This helper gives the first of three candidate names for targetClass.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String targetClassSecondName(int index, long key) {
        // Cell 7. This helper gives the second candidate for targetClass. Its index arrives
        // already ANDed with an all-ones mask.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String targetClassThirdName(int index, long key) {
        // Cell 8. This helper gives the third candidate for targetClass.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String valueTypeNamePart(int index, long key) {
        // Cell 9. It returns the fragment that the valueClass fallback searches for in field type
        // simple names.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String valueClassName(int index, long key) {
        // Cell 10. This helper gives the first candidate name for valueClass.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String valueClassSecondName(int index, long key) {
        // Cell 11. This helper gives the second candidate name for valueClass.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String packetClassName(int index, long key) {
        // Cell 12. This helper is reached only when the nested setting is on and valueClass was
        // found.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parameterClassName(int index, long key) {
        // Cell 13. This helper gives the first candidate for the send method's parameter type.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parameterClassSecondName(int index, long key) {
        // Cell 14. This helper gives the second candidate for that parameter type.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String soundMethodName(int index, long key) {
        // Cell 15. This helper names the Sound method that takes one String.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveErrorPrefix(int index, long key) {
        // Cell 16. This helper gives the leading part of the fallback failure message, using index
        // 0.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveErrorNamePrefix(int index, long key) {
        // Cell 17. This helper gives the text placed before the first candidate name in that
        // message.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveErrorSuffix(int index, long key) {
        // Cell 18. This helper gives the closing part of the fallback failure message.
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullPacketMessage(int index, long key) {
        // Cell 19. This helper gives the message for a null packet in sendPacket.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingFieldMessage(int index, long key) {
        // Cell 20. This helper gives the message used when targetValueField is missing.
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingValueFieldMessage(int index, long key) {
        // Cell 21. This helper gives the message used when the nested field is missing. Its key is
        // passed without a mask.
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so that each cell is
     * resolved at most once and keeps a single result.
     */
    private static final class Linkage {
        /**
         * There are 22 cells. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 21 hold one
         * call site for each of the 21 name helpers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell. When threads race, each one returns
         * whichever Linkage was stored first, not necessarily its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every access, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals the requested type; otherwise linking fails.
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

        /**
         * Checks that the bootstrap has at least two parameters and takes a Lookup first, then
         * invokes it. The result is passed through an identity handle of the class in
         * arguments[2], which checks or converts it to that type.
         */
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
         * If the reflective exception already wraps a LinkageError, that error is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Later checks override earlier ones. For example, a NoSuchMethodException becomes a
            // NoSuchMethodError, and types not listed stay an IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This is the same unchecked rethrow as rethrow, used by the name helpers to pass any
         * throwable from invokeExact through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
