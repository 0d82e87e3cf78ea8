/*
 * Finds, once, the server-internal classes, methods and fields needed to hand a raw packet object
 * to a Bukkit Player, then exposes sendPacket to do that hand-off. Each lookup key comes from a
 * per-call-site string helper and is tried in order by findFirstClass; findClass adds a structural
 * fallback when no key resolves. At send time, data flows from the player to a handle via
 * getHandleMethod, then to a connection via connectionField, then on 1.13+ to a nested object via
 * packetField, and finally into sendMethod. The string helpers share reflectionLinks,
 * decodedStrings and cachedStrings. decodedStrings must be filled before the first helper runs,
 * which is why decodeStrings is the first step of the static block.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * All state is static and is set during class initialization, so a lookup that fails leaves its
 * field null for the life of the class rather than being retried.
 */
public class PlayerReflection {

    /**
     * Plaintext results of a(), one slot per index 0..22. A null slot means that index has not
     * been computed yet.
     */
    private static String[] cachedStrings;
    /**
     * Base64 inputs that a() reads by index. Each slot is written by decodeStrings before any
     * helper call.
     */
    private static String[] decodedStrings;
    /**
     * Written at the start of decodeStrings, where it is XORed with a constant to form the key for
     * that method.
     */
    private static long decodedCache;

    /**
     * Void method on methodOwner whose single parameter is packetType. It is chosen by signature
     * rather than by name, and stays null when either class is missing.
     */
    @Nullable
    public static final Method sendMethod;

    /**
     * The class on which getHandleMethod is looked up; getNmsPlayer calls that method on a Player.
     */
    @Nullable
    public static final Class<?> packetClass;

    /**
     * No-argument method found on packetClass. Its return type also serves as the fallback for
     * playerClass.
     */
    @Nullable
    public static final Method getHandleMethod;

    /**
     * Type of the handle object. connectionField is a field of this class, and the targetClass
     * fallback scans its declared fields.
     */
    @Nullable
    public static final Class<?> playerClass;

    /**
     * First class that resolves from its single key, or null.
     */
    @Nullable
    public static final Class<?> connectionClass;

    /**
     * Type of the connection held by the handle, found by key or by scanning playerClass field
     * types.
     */
    @Nullable
    public static final Class<?> targetClass;

    /**
     * On 1.13+ this is the first field of targetClass typed networkClass; otherwise it is null.
     * sendPacket refuses to run while it is null.
     */
    @Nullable
    public static Field packetField;

    /**
     * First field (index 0) of playerClass whose type is targetClass. It is null if either class
     * is missing.
     */
    @Nullable
    public static final Field connectionField;

    /**
     * First class that resolves from two candidate keys, or null.
     */
    @Nullable
    public static final Class<?> encodedStrings;

    public static final Method soundConstructor;

    static {
        // Both arrays must exist before decodeStrings fills decodedStrings, and decodeStrings must
        // finish before any stringSite call, because a() reads decodedStrings[index].
        cachedStrings = new String[23];
        decodedStrings = new String[23];
        decodeStrings();

        String[] encodedNames = new String[2];
        // The first argument of each helper is the slot index a() decrypts and caches (7 here).
        // The two seed expressions that recur throughout are constant long arithmetic.
        encodedNames[0] = stringSite0(7, Long.reverse(3536709705888356696L));
        encodedNames[1] = stringSite1(8, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        // Keys are tried in array order, and the first class found wins.
        encodedStrings = findFirstClass(encodedNames);
        String[] connectionNames = new String[1];
        connectionNames[0] = stringSite2(9, Long.reverse(3536709705888356696L));
        connectionClass = findFirstClass(connectionNames);
        String[] packetNames = new String[1];
        packetNames[0] = stringSite3(10, Long.reverse(3536709705888356696L));
        packetClass = findFirstClass(packetNames);
        // Skipped when packetClass is missing, so getNmsPlayer then returns null for every player.
        getHandleMethod = packetClass != null
                ? ReflectionHelper.methodAccessible(packetClass, stringSite4(11, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L)), new Class[]{})
                : null;
        // Runs only when none of playerNames resolves. It derives the handle type from what the
        // handle method returns.
        Callable<Class<?>> playerSearch = () -> getHandleMethod != null ? getHandleMethod.getReturnType() : null;
        String[] playerNames = new String[3];
        playerNames[0] = stringSite5(12, Long.reverse(3536709705888356696L));
        playerNames[1] = stringSite6(13, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        playerNames[2] = stringSite7(14, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        playerClass = findClass(playerSearch, playerNames);
        // Scans playerClass's declared fields in reflection order and returns the first field type
        // whose simple name contains the key text. It returns null when nothing matches or
        // playerClass is missing.
        Callable<Class<?>> connectionSearch = () -> playerClass != null ? Arrays.stream(playerClass.getDeclaredFields())
                .map(Field::getType)
                .filter(cls -> cls.getSimpleName().contains(stringSite8(6, Long.reverse(3536709705888356696L)))).findFirst().orElse(null) : null;
        String[] targetNames = new String[3];
        targetNames[0] = stringSite9(15, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        targetNames[1] = stringSite10(16, Long.reverse(3536709705888356696L));
        targetNames[2] = stringSite11(17, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        targetClass = findClass(connectionSearch, targetNames);
        // Index 0 selects the first field of that type, so a second field of the same type is
        // never chosen.
        connectionField = playerClass != null && targetClass != null
                ? ReflectionHelper.fieldAccessible(playerClass, targetClass, 0)
                : null;

        Class<?> methodOwner;
        // From 1.13 the connection holds a nested object, so sendMethod is looked up on that
        // nested class instead of on targetClass. sendPacket repeats this version test and must
        // take the same branch.
        if (MinecraftVersion.current().isAtLeast(MinecraftVersion.V1_13) && targetClass != null) {
            String[] versionedNames = new String[2];
            versionedNames[0] = stringSite12(18, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
            versionedNames[1] = stringSite13(19, Long.reverse(3536709705888356696L));
            Class<?> networkClass = findFirstClass(versionedNames);
            // Stores the hop from connection to nested object that sendPacket follows on 1.13+.
            packetField = ReflectionHelper.fieldAccessible(targetClass, networkClass, 0);
            methodOwner = networkClass;
        } else {
            packetField = null;
            methodOwner = targetClass;
        }
        String[] packetTypeNames = new String[2];
        packetTypeNames[0] = stringSite14(20, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        packetTypeNames[1] = stringSite15(21, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L));
        Class<?> packetType = findFirstClass(packetTypeNames);
        // Passes no name, a void return type and exactly one parameter of packetType to
        // ReflectionHelper.
        sendMethod = packetType != null && methodOwner != null
                ? ReflectionHelper.methodByReturnType(methodOwner, null, void.class, new Class[]{packetType})
                : null;
        soundConstructor = ReflectionHelper.methodAccessible(Sound.class,
                stringSite16(22, Long.reverse(3536709705888356696L)), new Class[]{String.class});
    }

    /**
     * Empty on purpose: calling any static method forces class initialization, which runs the
     * static block above.
     */
    public static void init() {}

    /**
     * Returns the first class the keys resolve to; otherwise it returns whatever the fallback
     * returns, which may be null. Because findFirstClass rewrites keys in place, keys[0] in the
     * error message is the already-resolved form. With an empty keys array, the middle of the
     * message becomes the number 0.
     */
    public static Class<?> findClass(Callable<Class<?>> fallback, String... keys) {
        Class<?> found = findFirstClass(keys);
        if (found != null) {
            return found;
        }
        try {
            return fallback.call();
        } catch (Exception e) {
            throw new RuntimeException(
                    stringSite17(0, Long.reverse(3536709705888356696L))
                    + (keys.length > 0 ? stringSite18(1, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L))
                    + keys[0] : Integer.valueOf(0))
                    + stringSite19(2, Long.reverse(1230866696674662744L) ^ Long.reverse(2305843009213693952L)), e);
        }
    }

    @Nullable
    public static Object getNmsPlayer(Player player) {
        // Invokes the handle accessor on the Bukkit player with no arguments. It returns null when
        // the accessor was never found.
        return getHandleMethod != null ? ReflectionHelper.invokeMethod(getHandleMethod, player, new Object[]{}) : null;
    }

    /**
     * Builds a MutableCallSite around a static method of this class, named by the byte array,
     * whose type is parsed from a descriptor. asType then adapts it to the type requested by the
     * caller. Any failure is rethrown with the requested name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerReflection.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextRecord.unwrap("", (byte) 36, 69),
                            PlayerReflection.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextFrame.unmask("", (byte) 36, 66) + name
                    + TextBatch.unscramble("", (byte) 36, 67) + type.toString(), e);
        }
    }

    /**
     * Guards run in a fixed order: a null packet, then a missing connectionField, then a missing
     * packetField each throw IllegalArgumentException. A player with no handle is silently skipped
     * rather than reported.
     */
    public static void sendPacket(Player player, Object packet) throws IllegalAccessException {
        if (packet == null) {
            throw new IllegalArgumentException(stringSite20(3, Long.reverse(3536709705888356696L)));
        } else if (connectionField == null) {
            throw new IllegalArgumentException(stringSite21(4, Long.reverse(3536709705888356696L)));
        } else if (packetField == null) {
            throw new IllegalArgumentException(stringSite22(5, Long.reverse(3536709705888356696L)));
        } else {
            Object handle = getNmsPlayer(player);
            if (handle == null) {
                return;
            }
            // Field.get can throw IllegalAccessException, which is why the method declares it.
            Object connection = connectionField.get(handle);
            // The version is checked on every call. This branch sends through the nested object
            // because sendMethod was looked up on its class in the static block.
            if (MinecraftVersion.current().isAtLeast(MinecraftVersion.V1_13)) {
                Object target = packetField.get(connection);
                ReflectionHelper.invokeMethod(sendMethod, target, new Object[]{packet});
            } else {
                // On older versions the connection object itself owns sendMethod.
                ReflectionHelper.invokeMethod(sendMethod, connection, new Object[]{packet});
            }

        }
    }

    @Nullable
    public static Class<?> findFirstClass(String... keys) {
        // Overwrites the caller's array with the resolved names, so callers that read keys
        // afterwards see the resolved forms.
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ClassNameResolver.resolve(keys[i]);
        }

        // Any Throwable from one lookup is logged and the next name is tried. An empty array, or
        // one where no name resolves, yields null.
        for (String name : keys) {
            try {
                Class<?> found = ReflectionUtils.findClass(ClassNameResolver.resolve(name), new String[0]);
                if (found != null) {
                    return found;
                }
            } catch (Throwable e) {
                Logger2.log(e);
            }
        }

        return null;
    }

    /**
     * Builds a DES decrypting cipher the same way a() does, then fills decodedStrings with the
     * values a() will Base64-decode and decrypt.
     */
    private static void decodeStrings() {
        try {
            decodedCache = 1917236828169513096L;
            // The same XOR constant appears in a(), where it is combined with the seed.
            long key = decodedCache ^ 0xec00a0ab0cc8f14dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into 8 bytes, most significant first; the trailing >>> 0 has no
            // effect. For key 0x0102030405060708, byte 0 is 0x01, and byte 3 is 0x04 because the
            // key is shifted left 24 bits and then right 56.
            keyBytes[0] = (byte) (key >>> 56 >>> 0);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56 >>> 0);
            }

            // DESKeySpec reads the first 8 bytes of the array, which is exactly its length here.
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero 8-byte IV matches the DES block size of 8 bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int start = 0x0;
            int end = 1;
            for (int index = start; index < end; index++) {
                switch (index) {
                    // Fills all 23 slots, 0 to 22, one for each index a() can be asked for.
                    case 0: {
                        decodedStrings[0] = TextVault.unwrap("", (byte) 109, 69);
                        decodedStrings[1] = TextPool.decode("", (byte) 109, 65);
                        decodedStrings[2] = TextStore.decode("", (byte) 109, 65);
                        decodedStrings[3] = TextBank.unpack("", (byte) 109, 70);
                        decodedStrings[4] = TextCache.unwrap("", (byte) 109, 69);
                        decodedStrings[5] = TextBank.unmask("", (byte) 109, 66);
                        decodedStrings[6] = TextArchive.unshift("", (byte) 109, 68);
                        decodedStrings[7] = TextLedger.unpack("", (byte) 109, 70);
                        decodedStrings[8] = TextRegistry.unmask("", (byte) 109, 66);
                        decodedStrings[9] = TextPool.unscramble("", (byte) 109, 67);
                        decodedStrings[10] = TextBank.unmask("", (byte) 109, 66);
                        decodedStrings[11] = TextDepot.unmask("", (byte) 109, 66);
                        decodedStrings[12] = TextReserve.unmask("", (byte) 109, 66);
                        decodedStrings[13] = TextStore.unshift("", (byte) 109, 68);
                        decodedStrings[14] = TextLibrary.unpack("", (byte) 109, 70);
                        decodedStrings[15] = TextCatalog.decode("", (byte) 109, 65);
                        decodedStrings[16] = TextIndex.unshift("", (byte) 109, 68);
                        decodedStrings[17] = TextIndex.unpack("", (byte) 109, 70);
                        decodedStrings[18] = TextShelf.unscramble("", (byte) 109, 67);
                        decodedStrings[19] = TextRegistry.decode("", (byte) 109, 65);
                        decodedStrings[20] = TextRecord.decode("", (byte) 109, 65);
                        decodedStrings[21] = TextStack.decode("", (byte) 109, 65);
                        decodedStrings[22] = TextBundle.unmask("", (byte) 109, 66);
                        break;
                    }
                    case 1: {
                        decodedStrings[0] = TextStore.unpack("", (byte) 109, 70);
                        decodedStrings[1] = TextCatalog.decode("", (byte) 109, 65);
                        decodedStrings[2] = TextLibrary.unshift("", (byte) 109, 68);
                        decodedStrings[3] = TextCollection.unmask("", (byte) 109, 66);
                        decodedStrings[4] = TextTable.unmask("", (byte) 109, 66);
                        decodedStrings[5] = TextIndex.unscramble("", (byte) 109, 67);
                        decodedStrings[6] = TextCatalog.unpack("", (byte) 109, 70);
                        decodedStrings[7] = TextIndex.unshift("", (byte) 109, 68);
                        decodedStrings[8] = TextVolume.unwrap("", (byte) 109, 69);
                        decodedStrings[9] = TextSheet.unshift("", (byte) 109, 68);
                        decodedStrings[10] = TextBlock.unshift("", (byte) 109, 68);
                        decodedStrings[11] = TextPool.unscramble("", (byte) 109, 67);
                        decodedStrings[12] = TextPool.unmask("", (byte) 109, 66);
                        decodedStrings[13] = TextSegment.unwrap("", (byte) 109, 69);
                        decodedStrings[14] = TextStore.unshift("", (byte) 109, 68);
                        decodedStrings[15] = TextLedger.unscramble("", (byte) 109, 67);
                        decodedStrings[16] = TextChunk.unmask("", (byte) 109, 66);
                        decodedStrings[17] = TextBatch.unshift("", (byte) 109, 68);
                        decodedStrings[18] = TextSlice.unwrap("", (byte) 109, 69);
                        decodedStrings[19] = TextArchive.decode("", (byte) 109, 65);
                        decodedStrings[20] = TextCollection.unscramble("", (byte) 109, 67);
                        decodedStrings[21] = TextVault.unmask("", (byte) 109, 66);
                        decodedStrings[22] = TextBlock.unmask("", (byte) 109, 66);
                        break;
                    }
                    case 2: {
                        decodedStrings[0] = TextBundle.decode("", (byte) 109, 65);
                        break;
                    }
                    case 4: {
                        decodedStrings[0] = TextTable.unpack("", (byte) 109, 70);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            // Rethrows the original Throwable unwrapped, including checked exceptions. The leading
            // throw keyword only satisfies the compiler's flow rules.
            throw sneakyThrow(e);
        }
    }

    // Resolved by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed. The result is cached only by index, so the first seed
        // used for an index decides what every later call with that index returns.
        long key = seed ^ 4L ^ 0xec00a0ab0cc8f14dL;
        // Unsynchronized check-then-set: two threads may both compute a slot, and the later write
        // replaces the earlier one.
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextArchive.unpack("", (byte) 102, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same byte split as in decodeStrings: byte i holds bits 63-8i down to 56-8i of the
            // key.
            keyBytes[0] = (byte) (key >>> 56 >>> 0);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56 >>> 0);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            String encoded = decodedStrings[index];
            // The stored text is Base64-decoded to ciphertext, and doFinal then removes padding. A
            // malformed input throws here and leaves the slot null.
            byte[] cipherText = Base64.getDecoder().decode(encoded);
            byte[] plain = cipher.doFinal(cipherText);
            cachedStrings[index] = new String(plain, StandardCharsets.UTF_8);
        }

        return cachedStrings[index];
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable escapes without being
     * declared. The return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    // BOOTSTRAP-BEGIN
    private static final AtomicReferenceArray<CallLinkage> reflectionLinks = new AtomicReferenceArray<>(24);

    /**
     * Holds either a linked object or the LinkageError that linking raised. A failure is therefore
     * recorded once and rethrown on every later use instead of being retried.
     */
    private static final class CallLinkage {
        final Object site;
        final LinkageError error;
        CallLinkage(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }
        /**
         * compareAndSet only fills an empty slot. A thread that loses a race gets the winner's
         * entry back from get, so all threads share one linkage per slot.
         */
        static CallLinkage keep(int index, Object site, LinkageError error) {
            reflectionLinks.compareAndSet(index, null, new CallLinkage(site, error));
            return reflectionLinks.get(index);
        }
        /**
         * Rethrows the same stored error instance each time, or returns the linked object.
         */
        Object get() {
            if (error != null) throw error;
            return site;
        }
        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals args[2], the requested type. Errors pass through; any other Throwable is
         * wrapped in BootstrapMethodError, as the JVM does for invokedynamic linkage.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                BootstrapMethodError error = new BootstrapMethodError(t);
                throw error;
            }
        }
        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. It then passes
         * the bootstrap's result through an identity handle of the class in args[2], which casts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> constantType = (Class<?>) args[2];
                return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                BootstrapMethodError error = new BootstrapMethodError(t);
                throw error;
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the
         * matching exception type. The cause is set to the underlying cause, or to ex when there
         * is none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) linkageError = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(ex.getMessage());
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }
        /**
         * Same unchecked-rethrow technique as sneakyThrow, used to surface whatever invokeExact
         * threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Looked up once and then shared by every string helper. A lookup failure is stored, so
        // every later call rethrows it.
        CallLinkage existing = reflectionLinks.get(1);
        if (existing == null) {
            try {
                // Requested type is (Lookup, String, MethodType) returning Object, the shape of
                // bootstrap above.
                existing = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                    PlayerReflection.class,
                    "",
                    java.lang.invoke.MethodType.methodType(java.lang.Object.class, MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class)), null);
            } catch (ReflectiveOperationException e) {
                existing = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                existing = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) existing.get();
    }
    private static java.lang.invoke.MethodType stringSiteType() {
        // Must match a(int, long) returning String exactly, since the helpers call the target with
        // invokeExact.
        return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * The first call links slot 0 through bootstrapHandle and site; every later call reuses the
     * stored call site. Anything the target throws is rethrown unwrapped by pass.
     */
    private static String stringSite0(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(0);
        // A LinkageError from linking is stored in the slot, so this helper keeps failing the same
        // way on later calls.
        if (existing == null) try { existing = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(0, null, e); }
        // invokeExact requires the call-site types to be exactly (int, long) returning String, and
        // the String cast is part of that match.
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    /**
     * Uses slot 2 because slot 1 holds the bootstrap handle; from here on, helper N uses slot N +
     * 1.
     */
    private static String stringSite1(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(2);
        if (existing == null) try { existing = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(2, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite2(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(3);
        if (existing == null) try { existing = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(3, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite3(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(4);
        if (existing == null) try { existing = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(4, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite4(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(5);
        if (existing == null) try { existing = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(5, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite5(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(6);
        if (existing == null) try { existing = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(6, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite6(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(7);
        if (existing == null) try { existing = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(7, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite7(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(8);
        if (existing == null) try { existing = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(8, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite8(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(9);
        if (existing == null) try { existing = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(9, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite9(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(10);
        if (existing == null) try { existing = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(10, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite10(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(11);
        if (existing == null) try { existing = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(11, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite11(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(12);
        if (existing == null) try { existing = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(12, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite12(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(13);
        if (existing == null) try { existing = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(13, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite13(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(14);
        if (existing == null) try { existing = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(14, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite14(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(15);
        if (existing == null) try { existing = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(15, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite15(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(16);
        if (existing == null) try { existing = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(16, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite16(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(17);
        if (existing == null) try { existing = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(17, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite17(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(18);
        if (existing == null) try { existing = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(18, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite18(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(19);
        if (existing == null) try { existing = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(19, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite19(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(20);
        if (existing == null) try { existing = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(20, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite20(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(21);
        if (existing == null) try { existing = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(21, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    private static String stringSite21(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(22);
        if (existing == null) try { existing = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(22, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    /**
     * Last helper, using slot 23, the highest of the 24 slots in reflectionLinks.
     */
    private static String stringSite22(int mask, long seed) {
        CallLinkage existing = reflectionLinks.get(23);
        if (existing == null) try { existing = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { existing = CallLinkage.keep(23, null, e); }
        try { return (String) ((CallSite) existing.get()).getTarget().invokeExact(mask, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    // BOOTSTRAP-END
}
