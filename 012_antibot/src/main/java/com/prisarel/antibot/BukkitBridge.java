/*
 * Wraps Bukkit server access used by the anti-bot code. It schedules tasks through a
 * PluginBootstrap dispatcher, kicks players on the primary thread, derives name-based UUIDs and
 * lists online players. It also reads two boolean config keys and a public static boolean field,
 * all located by reflection. Reflected names, config keys, the UUID prefix and error texts sit as
 * Base64 ciphertexts in a 14-slot table, and each private accessor reaches the decrypting method a
 * through a call site linked lazily in CallSiteLinkage. The static initializer must run its steps
 * in order: set constants, allocate both tables, fill the ciphertexts, then resolve every
 * reflective handle.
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

public class BukkitBridge {

    private static int configErrorIndex;
    private static int asyncConsumerFlag;
    private static int flagClassIndex;
    private static int playersArgCount;
    private static int bukkitMethodFoundResult;
    /**
     * Public field found at class init from the class in slot 12 and the field name in slot 13;
     * null when either lookup fails, which makes isFlagEnabled return false.
     */
    private static final Field flagField;
    private static int flagNameIndex;
    private static long secondaryKeySeed;
    /**
     * Ciphertext per slot, filled by initStrings; slot i must hold the text that the accessor
     * whose caller passes index i expects.
     */
    private static String[] encrypted;
    private static long holderClassSeed;
    private static int bukkitMethodMissingResult;
    private static long holderMethodSeed;
    private static int asyncRunnableFlag;
    private static int unsupportedResult;
    /**
     * Null until setDispatcher runs; every run method dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private static PluginBootstrap dispatcher;
    private static int flagClassIndexMask;
    private static int configErrorIndexMask;
    private static long flagErrorSeed;
    private static long legacyPlayersErrorSeed;
    private static int legacyPlayersErrorIndexMask;
    /**
     * Assigned inside initStrings and XORed with a constant to form the key that initStrings
     * prepares.
     */
    private static long stringKey;
    private static int configMethodIndex;
    private static int holderArgCount;
    /**
     * Integer.reverse(0) is 0, so runSyncWith passes false to setDebug; the async counterparts are
     * Integer.reverse(Integer.MIN_VALUE) = 1 and pass true.
     */
    private static int syncConsumerFlag = Integer.reverse(0);
    private static int holderMethodParamCount;
    private static long bukkitMethodSeed;
    private static int bukkitMethodIndex;
    private static int holderClassIndex;
    private static int uuidPrefixIndex;
    private static int configArgCount;
    /**
     * Plaintext cache parallel to encrypted; a null entry means that slot has not been decrypted
     * yet.
     */
    private static String[] decrypted;
    private static int holderClassIndexMask;
    private static int legacyPlayersIndex;
    private static long legacyPlayersSeedMask;
    private static long uuidPrefixSeedMask;
    private static int decryptedCount;
    private static long configErrorSeed;
    /**
     * No-argument Server method named by slot 10; it can be non-null while configMethod is null,
     * because the init lookups stop at the first failure.
     */
    private static final Method holderMethod;
    private static int flagTrueResult;
    private static long flagClassSeed;
    private static int flagErrorIndex;
    private static long holderMethodSeedMask;
    private static int configMethodParamCount;
    private static int bukkitMethodParamCount;
    private static int configMethodIndexMask;
    private static int primaryKeyIndex;
    private static int bothDisabledResult;
    /**
     * Both shifts of 0 give 0, so runSync passes false to setDebug.
     */
    private static int syncRunnableFlag = (0 >>> 88 | 0 << ~88 + 1) & ~0;
    private static int encryptedCount;
    private static long configMethodSeed;
    /**
     * Fixed once at class init from whether Bukkit declares the no-argument method named by slot
     * 6.
     */
    private static final boolean asyncSchedulerPresent;
    private static long uuidPrefixSeed;
    private static long legacyPlayersSeed;
    private static int flagNameIndexMask;
    private static int holderMethodIndex;
    private static int legacyPlayersParamCount;
    private static int anyEnabledResult;
    private static int playersErrorIndex;
    /**
     * Non-null only when the direct getOnlinePlayers call failed at class init and the no-argument
     * Server method named by slot 7 was found instead.
     */
    private static final Method legacyPlayersMethod;
    private static final Method configMethod;
    private static int secondaryKeyIndex;
    private static int playersErrorIndexMask;
    private static long playersErrorSeed;
    private static int flagFalseResult;
    private static long primaryKeySeed;
    private static long flagNameSeed;
    private static int secondaryKeyIndexMask;
    private static long primaryKeySeedMask;
    private static int legacyPlayersErrorIndex;
    private static int missingMethodsResult;

    /**
     * Passes false (syncRunnableFlag is 0) to setDebug, then hands the task to the object that
     * call returns.
     */
    public static void runSync(Runnable task) {
        dispatcher.setDebug(syncRunnableFlag != 0).execute(task);
    }

    public static boolean isBotProtectionEnabled() {
        // Either handle missing means the config cannot be read; missingMethodsResult is 0, so the
        // answer is false.
        if (holderMethod == null || configMethod == null) {
            return 0 != missingMethodsResult;
        }

        try {
            // holderArgCount is 0, giving the empty argument array a no-argument method needs.
            Object serverConfig = holderMethod.invoke(Bukkit.getServer(), new Object[holderArgCount]);
            YamlConfiguration config = (YamlConfiguration) configMethod.invoke(serverConfig, new Object[configArgCount]);

            // Keys come from slots 3 and 4, and a missing key reads as false. The || skips the
            // second key when the first is true. anyEnabledResult is 262144 = 2^18 rotated right
            // by 242 & 31 = 18, which is 1, so either key true returns true.
            if (config.getBoolean(primaryKey(primaryKeyIndex, primaryKeySeed ^ primaryKeySeedMask)) || config.getBoolean(secondaryKey(secondaryKeyIndex & secondaryKeyIndexMask, secondaryKeySeed))) {
                return 0 != (anyEnabledResult & 1);
            }
        } catch (ReflectiveOperationException e) {
            // Method.invoke wraps what the target threw as the cause of an
            // InvocationTargetException; unsupportedResult is 0, so that case reports false
            // instead of failing.
            if (e.getCause() instanceof UnsupportedOperationException) {
                return 0 != unsupportedResult;
            }

            // configErrorIndex is 1342177280 (bits 28 and 30) rotated right by 124 & 31 = 28,
            // giving 5; the mask is -1, so the message comes from slot 5.
            throw new RuntimeException(configErrorMessage(configErrorIndex & configErrorIndexMask, configErrorSeed), e);
        }

        // Reached when both keys read false; bothDisabledResult is 0, so the result is false.
        return 0 != (bothDisabledResult & 1);
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed the caller passes is mixed with two constants, so the key depends on the seed
        // paired with each slot; a different seed yields a different key.
        long key = seed ^ 0x4fL ^ 0x1fd47da5665a8faL;
        // The check is not synchronized, so threads calling at the same time can each decrypt the
        // slot, and each stores its own result.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the engines becomes a RuntimeException, and the original
                // exception is not attached as its cause.
                throw new RuntimeException(DescriptorDecoder2.read("", (byte) 117, 67));
            }

            // Lays the long out big-endian: byte 0 takes bits 56 to 63, and for each later j,
            // shifting left by j*8 moves byte j to the top before >>>56 brings it down; j = 1
            // takes bits 48 to 55.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8. Crypto failures are
            // checked exceptions here, but callers receive them unchecked, because the accessors
            // rethrow them through CallSiteLinkage.pass.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    public static boolean hasAsyncScheduler() {
        return asyncSchedulerPresent;
    }

    /**
     * Passes true (asyncRunnableFlag is 1) to setDebug before executing the task.
     */
    public static void runAsync(Runnable task) {
        dispatcher.setDebug(asyncRunnableFlag != 0).execute(task);
    }

    public static void setDispatcher(PluginBootstrap dispatcher) {
        // Replaces any earlier dispatcher without a check; later run calls use the new one.
        BukkitBridge.dispatcher = dispatcher;
    }

    public static CompletableFuture<Void> kickPlayer(Player player, String message) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // An offline player gets an already completed future and is not kicked.
        if (!player.isOnline()) {
            done.complete(null);
        } else if (Bukkit.getServer().isPrimaryThread()) {
            player.kickPlayer(message);
            done.complete(null);
        } else {
            // Off the primary thread, the kick and the completion run together in a task passed to
            // runSync, so the future completes only when the dispatcher runs that task.
            runSync(() -> {
                player.kickPlayer(message);
                done.complete(null);
            });
        }
        return done;
    }

    /**
     * Runs once from the static initializer, after encrypted is allocated and before any accessor
     * is used; a Throwable raised here propagates out of the static initializer, so class
     * initialization fails.
     */
    private static void initStrings() {
        Cipher cipher = null;
        SecretKeyFactory keyFactory = null;
        {
            try {
                stringKey = -8635584062892551945L;
                long key = stringKey ^ 0x1fd47da5665a8faL;
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                // Same big-endian byte layout as in a.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }

                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // With a bound of 1 the body runs once with i = 0, and case 0 writes slots 0 to
                // 13, matching the 14 entries encryptedCount allocates.
                for (int i = 0; i < 1; ++i) {
                    switch (i) {
                        case 0:
                            encrypted[0] = ConstantDecoder.resolve("", (byte) 124, 65);

                            encrypted[1] = ChatStringsB.read("", (byte) 124, 67);

                            encrypted[2] = StringDecoderC2.read("", (byte) 124, 67);

                            encrypted[3] = StringDecoder42.read("", (byte) 124, 67);

                            encrypted[4] = StringDecoder06.extract("", (byte) 124, 70);

                            encrypted[5] = ConstantDecoder.resolve("", (byte) 124, 65);

                            encrypted[6] = ByteStringDecoder2.extract("", (byte) 124, 70);

                            encrypted[7] = StringDecoderB2.extract("", (byte) 124, 70);

                            encrypted[8] = StringDecoderJ.load("", (byte) 124, 68);

                            encrypted[9] = DescriptorDecryptor.extract("", (byte) 124, 70);

                            encrypted[10] = ByteStringDecoder2.read("", (byte) 124, 67);

                            encrypted[11] = StringDecoderA2.fetch("", (byte) 124, 66);

                            encrypted[12] = StringDecoderH.extract("", (byte) 124, 70);

                            encrypted[13] = StringDecoderH.read("", (byte) 124, 67);

                            break;

                        case 1:
                            encrypted[0] = DescriptorDecoder.read("", (byte) 124, 67);

                            encrypted[1] = StringDecoderB3.load("", (byte) 124, 68);

                            encrypted[2] = StringDecoderA2.resolve("", (byte) 124, 65);

                            encrypted[3] = StringDecoderH.extract("", (byte) 124, 70);

                            encrypted[4] = StringDecoderJ.obtain("", (byte) 124, 69);

                            encrypted[5] = StringDecoderA4.load("", (byte) 124, 68);

                            encrypted[6] = ByteStringDecoder.fetch("", (byte) 124, 66);

                            encrypted[7] = StringDecoderF.extract("", (byte) 124, 70);

                            encrypted[8] = DescriptorDecryptor.load("", (byte) 124, 68);

                            encrypted[9] = ByteStringDecoder.load("", (byte) 124, 68);

                            encrypted[10] = ChatStringsB.fetch("", (byte) 124, 66);

                            encrypted[11] = DescriptorDecryptor.load("", (byte) 124, 68);

                            encrypted[12] = MenuTextDecoder.fetch("", (byte) 124, 66);

                            encrypted[13] = StringDecoder06.read("", (byte) 124, 67);

                            break;

                        case 2:
                            encrypted[0] = ConstantDecoder.resolve("", (byte) 124, 65);

                            break;


                        case 4:
                            encrypted[0] = StringDecoderC2.resolve("", (byte) 124, 65);

                            break;

                    }

                }

            } catch (Throwable thrown) {
                // rethrowUnchecked throws the original Throwable unchanged, even a checked one,
                // without wrapping it.
                throw rethrowUnchecked(thrown);
            }
        }
    }

    public static boolean isFlagEnabled() {
        try {
            // getBoolean(null) reads a static field. flagTrueResult is
            // Integer.reverse(Integer.MIN_VALUE) = 1, so a true field returns true.
            if (null != flagField && flagField.getBoolean(null)) {
                return 0 != (flagTrueResult & 1);
            }

            // flagFalseResult is 0, so a missing field or a false field returns false.
            return 0 != (flagFalseResult & 1);
        } catch (ReflectiveOperationException e) {
            // flagErrorIndex is 262144 = 2^18 rotated right by 81 & 31 = 17, which is 2, so the
            // message comes from slot 2.
            throw new RuntimeException(flagErrorMessage(flagErrorIndex, flagErrorSeed), e);
        }
    }

    public static Collection<? extends Player> getOnlinePlayers2() {
        // With no legacy method, the modern collection API from the server is used directly.
        if (legacyPlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        } else {
            try {
                // playersArgCount is 0; the legacy method returns an array, which is cast to
                // Player[] and handed to WrappedSet.of to fit the Collection return type.
                return WrappedSet.of((Player[]) legacyPlayersMethod.invoke(Bukkit.getServer(), new Object[playersArgCount]));
            } catch (ReflectiveOperationException e) {
                // playersErrorIndex is Integer.reverse(0) = 0 and the mask is -1, so the message
                // comes from slot 0.
                throw new RuntimeException(playersErrorMessage(playersErrorIndex & playersErrorIndexMask, playersErrorSeed), e);
            }
        }
    }

    // Bootstrap that binds a string call site to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor comes from a decoder, and asType adapts the found handle to the
            // requested call-site type, which the accessors give as (int, long) returning String.
            // CallSiteLinkage.site then checks that the returned site's target has exactly that
            // type.
            return new MutableCallSite(lookup.findStatic(BukkitBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.obtain("", (byte) 89, 69), BukkitBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, with the lookup failure
            // attached as the cause.
            throw new RuntimeException(StringDecoderJ.resolve("", (byte) 89, 65) + name + StringDecoderD.extract("", (byte) 89, 70) + type.toString(), e);
        }
    }

    public static void runAsyncWith(Consumer<Scheduler> task) {
        // Passes true (asyncConsumerFlag is 1) to setDebug, choosing the Consumer form of execute.
        dispatcher.setDebug(asyncConsumerFlag != 0).execute(task);
    }

    public static UUID uuidFromName(String name) {
        // The prefix is slot 1: uuidPrefixIndex is 1048576 = 2^20 rotated right by 52 & 31 = 20,
        // giving 1. nameUUIDFromBytes builds a version 3, MD5-based UUID, so the same name always
        // yields the same UUID; a null name is concatenated as the text "null".
        return UUID.nameUUIDFromBytes((uuidPrefix(uuidPrefixIndex, uuidPrefixSeed ^ uuidPrefixSeedMask) + name).getBytes(StandardCharsets.UTF_8));
    }

    public static void runSyncWith(Consumer<Scheduler> task) {
        // Passes false (syncConsumerFlag is 0) to setDebug, choosing the Consumer form of execute.
        dispatcher.setDebug(syncConsumerFlag != 0).execute(task);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable passes through unchanged; the RuntimeException
        // return type lets callers write throw rethrowUnchecked(...) so the compiler sees the
        // branch end.
        throw (T) thrown;
    }

    private static String bukkitMethodName(int flag, long value) {
        // Cell 0; the first call links a call site through bootstrapHandle, and keep makes sure
        // racing threads share one linkage.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String to match the site
            // type exactly; the only caller passes slot 6 (805306368, bits 28 and 29, rotated
            // right by 27 gives 6).
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            // Any Throwable from linking or decryption is rethrown unchanged through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap MethodHandle rather than a call site; all fourteen accessors
        // share it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BukkitBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A failed lookup is converted to a matching LinkageError and stored, so every
                // later call rethrows that same error from get.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap: a Lookup, a String and a MethodType, returning
        // Object.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The (int, long) returning String type that every accessor links and invokes with
        // invokeExact.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String legacyPlayersMethodName(int flag, long value) {
        // Cell 2; the static initializer passes slot 7, since -1073741823 is 0xC0000001, and
        // rotating it right by 30 gives 7.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String legacyPlayersErrorMessage(int flag, long value) {
        // Cell 3; the caller passes slot 8, since Integer.reverse of 268435456 (2^28) moves bit 28
        // to bit 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String holderClassName(int flag, long value) {
        // Cell 4; the caller passes slot 9, since 576 has bits 6 and 9, and rotating it right by
        // 134 & 31 = 6 gives 9.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String holderMethodName(int flag, long value) {
        // Cell 5; the caller passes slot 10, since reversing 1342177280 moves bits 28 and 30 to
        // bits 3 and 1.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String configMethodName(int flag, long value) {
        // Cell 6; the caller passes slot 11, since reversing -805306368 (bits 31, 30, 28) gives
        // bits 0, 1 and 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String flagFieldName(int flag, long value) {
        // Cell 7; the caller passes slot 13, since 26 rotated right by 225 & 31 = 1 gives 13.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String flagClassName(int flag, long value) {
        // Cell 8; the caller passes slot 12, since reversing 805306368 moves bits 28 and 29 to
        // bits 3 and 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String primaryKey(int flag, long value) {
        // Cell 9; isBotProtectionEnabled passes slot 3, since 12 rotated right by 130 & 31 = 2
        // gives 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String secondaryKey(int flag, long value) {
        // Cell 10; isBotProtectionEnabled passes slot 4, since 16384 = 2^14 rotated right by 108 &
        // 31 = 12 gives 4.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String configErrorMessage(int flag, long value) {
        // Cell 11; used for the message when reading the config reflectively fails.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String flagErrorMessage(int flag, long value) {
        // Cell 12; used for the message when the flag field cannot be read.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String playersErrorMessage(int flag, long value) {
        // Cell 13; used for the message when the legacy player-list call fails.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String uuidPrefix(int flag, long value) {
        // Cell 14; supplies the prefix that uuidFromName prepends to the name.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(flag, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is remembered and rethrown.
    private static final class CallSiteLinkage {
        /**
         * Fifteen cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 14 each hold one
         * accessor's call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);

        /**
         * The linked object, either a CallSite or a MethodHandle; null when linking failed.
         */
        final Object value;

        /**
         * The linking failure; when set, get throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell, so when threads race, each
            // returns the first stored entry and the losers' results are dropped.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType, in the order the
                // bootstrap takes them.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // A call site whose target type differs from the requested type in args[2] is
                // rejected, so invokeExact in the accessors cannot see a mismatched shape.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; the bootstrap result then
                // passes through an identity handle of the class in args[2], which converts it to
                // that type or throws.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // An existing LinkageError cause is returned as it is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default; an access, method or field exception
            // replaces it with the matching error type.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error keeps the deepest available cause: the wrapped cause when one exists,
            // otherwise the exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased-cast rethrow as rethrowUnchecked, used by the accessors for anything
            // their call site throws.
            throw (T) throwable;
        }
    }

    static {
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, so the async paths
        // pass true.
        asyncConsumerFlag = Integer.reverse(Integer.MIN_VALUE);
        asyncRunnableFlag = Integer.reverse(Integer.MIN_VALUE);
        // Every argument and parameter count rotates 0 and stays 0, giving empty argument arrays
        // and no-parameter method lookups.
        playersArgCount = 0 >>> 165 | 0 << -165;
        playersErrorIndex = Integer.reverse(0);
        playersErrorIndexMask = (-1 >>> 172 | -1 << -172) & ~0;
        playersErrorSeed = Long.reverse(2092980797295039505L);
        uuidPrefixIndex = 1048576 >>> 52 | 1048576 << -52;
        uuidPrefixSeed = Long.reverse(-1221668528449645551L);
        uuidPrefixSeedMask = Long.reverse(-1008806316530991104L);
        flagTrueResult = Integer.reverse(Integer.MIN_VALUE);
        flagFalseResult = 0 >>> 30 | 0 << -30;
        flagErrorIndex = 262144 >>> 81 | 262144 << -81;
        flagErrorSeed = Long.reverse(2092980797295039505L);
        holderArgCount = (0 >>> 106 | 0 << ~106 + 1) & ~0;
        configArgCount = Integer.reverse(0);
        primaryKeyIndex = (12 >>> 130 | 12 << ~130 + 1) & ~0;
        primaryKeySeed = Long.reverse(-1221668528449645551L);
        primaryKeySeedMask = Long.reverse(-1008806316530991104L);
        secondaryKeyIndex = 16384 >>> 108 | 16384 << ~108 + 1;
        secondaryKeyIndexMask = -1 >>> 146 | -1 << ~146 + 1;
        secondaryKeySeed = Long.reverse(2092980797295039505L);
        anyEnabledResult = (262144 >>> 242 | 262144 << -242) & ~0;
        bothDisabledResult = (0 >>> 80 | 0 << ~80 + 1) & ~0;
        unsupportedResult = 0 >>> 174 | 0 << ~174 + 1;
        configErrorIndex = 1342177280 >>> 124 | 1342177280 << ~124 + 1;
        configErrorIndexMask = -1 >>> 102 | -1 << ~102 + 1;
        configErrorSeed = Long.reverse(2092980797295039505L);
        missingMethodsResult = Integer.reverse(0);
        // 14336 is 14 × 2^10 and the shift 42 & 31 = 10 gives 14, while the left shift overflows
        // to 0; encryptedCount is 14 × 2^13 shifted right by 237 & 31 = 13, also 14.
        decryptedCount = 14336 >>> 42 | 14336 << ~42 + 1;
        encryptedCount = 114688 >>> 237 | 114688 << -237;
        bukkitMethodIndex = 805306368 >>> 155 | 805306368 << -155;
        bukkitMethodSeed = Long.reverse(2092980797295039505L);
        bukkitMethodParamCount = 0 >>> 1 | 0 << -1;
        bukkitMethodFoundResult = 1024 >>> 106 | 1024 << -106;
        bukkitMethodMissingResult = (0 >>> 75 | 0 << -75) & ~0;
        legacyPlayersIndex = (-1073741823 >>> 158 | -1073741823 << -158) & ~0;
        legacyPlayersSeed = Long.reverse(-1221668528449645551L);
        legacyPlayersSeedMask = Long.reverse(-1008806316530991104L);
        legacyPlayersParamCount = 0 >>> 170 | 0 << -170;
        legacyPlayersErrorIndex = Integer.reverse(268435456);
        legacyPlayersErrorIndexMask = Integer.reverse(-1);
        legacyPlayersErrorSeed = Long.reverse(2092980797295039505L);
        holderClassIndex = 576 >>> 134 | 576 << -134;
        holderClassIndexMask = -1 >>> 38 | -1 << ~38 + 1;
        holderClassSeed = Long.reverse(2092980797295039505L);
        holderMethodIndex = Integer.reverse(1342177280);
        holderMethodSeed = Long.reverse(-1221668528449645551L);
        holderMethodSeedMask = Long.reverse(-1008806316530991104L);
        holderMethodParamCount = 0 >>> 216 | 0 << ~216 + 1;
        configMethodIndex = Integer.reverse(-805306368);
        configMethodIndexMask = Integer.reverse(-1);
        configMethodSeed = Long.reverse(2092980797295039505L);
        configMethodParamCount = Integer.reverse(0);
        flagClassIndex = Integer.reverse(805306368);
        flagClassIndexMask = (-1 >>> 97 | -1 << ~97 + 1) & ~0;
        flagClassSeed = Long.reverse(2092980797295039505L);
        flagNameIndex = 26 >>> 225 | 26 << -225;
        flagNameIndexMask = Integer.reverse(-1);
        flagNameSeed = Long.reverse(2092980797295039505L);

        // Both tables must exist before initStrings writes ciphertexts and before any accessor
        // reaches a.
        decrypted = new String[decryptedCount];

        encrypted = new String[encryptedCount];

        // Must run before the first reflective lookup below, because every name comes from the
        // table filled here.
        initStrings();

        // bukkitMethodFoundResult rotates 1024 = 2^10 right by 10, giving 1, and
        // bukkitMethodMissingResult is 0, so the flag is true exactly when findMethod returns
        // non-null.
        asyncSchedulerPresent = ReflectionHelper.findMethod(Bukkit.class, bukkitMethodName(bukkitMethodIndex, bukkitMethodSeed), new Class[bukkitMethodParamCount]) != null ? (bukkitMethodFoundResult & 1) != 0 : (bukkitMethodMissingResult & 1) != 0;
        Method method = null;

        try {
            // A probe only: any Throwable from calling the modern API switches to the legacy
            // lookup.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable e) {
            try {
                method = Server.class.getMethod(legacyPlayersMethodName(legacyPlayersIndex, legacyPlayersSeed ^ legacyPlayersSeedMask), new Class[legacyPlayersParamCount]);
            } catch (Throwable e1) {
                // If the legacy method is also missing, this exception leaves the static
                // initializer, so the class fails to initialize and every later use fails.
                throw new UnsupportedOperationException(legacyPlayersErrorMessage(legacyPlayersErrorIndex & legacyPlayersErrorIndexMask, legacyPlayersErrorSeed), e1);
            }
        }

        legacyPlayersMethod = method;
        Method m1 = null;
        Method m2 = null;

        try {
            // Class first, then the Server method, then the config method; the first failure skips
            // the remaining lookups, but handles already found are kept.
            Class<?> serverConfig = Class.forName(holderClassName(holderClassIndex & holderClassIndexMask, holderClassSeed));
            m1 = Server.class.getMethod(holderMethodName(holderMethodIndex, holderMethodSeed ^ holderMethodSeedMask), new Class[holderMethodParamCount]);
            m2 = serverConfig.getMethod(configMethodName(configMethodIndex & configMethodIndexMask, configMethodSeed), new Class[configMethodParamCount]);
        } catch (ReflectiveOperationException ignored) {
        }

        holderMethod = m1;
        configMethod = m2;
        Field field = null;

        try {
            // getField finds only public fields; a missing class or field leaves field null.
            Class<?> flagOwner = Class.forName(flagClassName(flagClassIndex & flagClassIndexMask, flagClassSeed));
            field = flagOwner.getField(flagFieldName(flagNameIndex & flagNameIndexMask, flagNameSeed));
        } catch (ReflectiveOperationException ignored) {
        }

        flagField = field;
    }
}
