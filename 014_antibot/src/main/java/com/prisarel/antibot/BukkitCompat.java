/*
 * Provides Bukkit server compatibility helpers. At class load it checks whether certain methods,
 * classes and a static field exist, and exposes the results through isPaperServer, isFoliaServer
 * and isBungeecordEnabled, along with player listing, offline UUID derivation, kicking and task
 * dispatch through an injected AntiBotLoader. The member and class names used in those checks, two
 * configuration keys, the UUID prefix and most error messages come from decryptSiteN helpers. Each
 * helper lazily links a MutableCallSite, cached in CallSiteCache, whose target is a(int, long); a
 * Base64-decodes and DES-decrypts one entry of encryptedStrings and caches it in decryptedCache.
 * The static initializer must compute the indexes and seeds, size both arrays and run initStrings
 * before its own decryptSite calls, and setScheduler must be called before any run method.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Every member is static. The final fields are fixed by the static initializer, while scheduler
 * and the contents of decryptedCache change later.
 */
public class BukkitCompat {

    /**
     * True when ReflectionUtils.findMethod found the looked-up no-argument method on Bukkit during
     * class initialization.
     */
    private static final boolean paperServer;
    /**
     * Null when the direct getOnlinePlayers() probe succeeded at class load; otherwise holds the
     * reflectively found Server method whose result getOnlinePlayers2 casts to Player[].
     */
    private static final Method getOnlinePlayersMethod;
    /**
     * Either this or getConfigurationMethod may be null if reflection failed, so
     * isBungeecordEnabled checks both before using them.
     */
    private static final Method getServerMethod;
    private static final Method getConfigurationMethod;
    /**
     * Static boolean field read by isFoliaServer; it is null when its class or the field was not
     * found.
     */
    private static final Field foliaField;
    /**
     * Injected by setScheduler. The four run methods dereference it, so they throw
     * NullPointerException until it is set.
     */
    private static AntiBotLoader scheduler;
    /**
     * Assigned in initStrings and XORed there with a constant; the bytes of the result form that
     * method's DES key.
     */
    private static long desKeySeed;
    private static int siteTypeIndexA;
    private static int emptyClassCount;
    private static int paperFlagOn;
    private static int paperFlagOff;
    private static int throwSiteIndex;
    private static long throwSeed;
    private static int classSiteIndex;
    private static long classSeedA;
    private static long classSeedB;
    private static int methodNameSiteIndex;
    private static int methodNameMask;
    private static long methodNameSeed;
    private static int emptyClassArrayCount;
    private static int classPairIndex;
    private static long classPairSeedA;
    private static long classPairSeedB;
    private static int emptyParamCountB;
    private static int noSchedulerDefault;
    private static int stringCountPrimary;
    /**
     * Ciphertext table filled by initStrings. Its 14 slots, indexed 0 to 13, match the indexes the
     * decryptSite callers pass to a.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintexts filled on demand by a(int, long); a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static long siteSeedC;
    private static long siteSeedD;
    private static long methodSeedA;
    private static long methodSeedB;
    private static int emptyParamCount;
    private static int getOnlinePlayersSite;
    private static long getOnlinePlayersSeed;
    private static long offlineUuidSeedA;
    private static long offlineUuidSeedB;
    private static int foliaFlagOn;
    private static int foliaFlagOff;
    private static int foliaSiteIndex;
    private static long foliaSeed;
    private static int noServerArgs;
    private static int noConfigArgs;
    private static long bungeeSeedA;
    private static long bungeeSeedB;
    private static long bungeeSeedC;
    private static long bungeeSeedD;
    private static int bungeeFalseFlag;
    private static int bungeeTrueFlag;
    private static int bungeeDefaultFlag;
    private static int bungeeErrorSiteIndex;
    private static long sitePairSeedA;
    private static long sitePairSeedB;
    private static int stringCountSecondary;
    private static int methodSiteIndexA;
    private static int offlineUuidSiteIndex;
    private static int bungeeSiteIndexB;
    private static int fieldSiteIndex;
    private static long fieldSeed;
    private static int fieldNameIndex;
    private static long fieldNameSeedA;
    private static long fieldNameSeedB;
    private static int bungeeSiteIndex;
    /**
     * Integer.reverse(0) is 0, so runSync(Consumer) passes false to setActive.
     */
    private static int syncFlag = Integer.reverse(0);
    /**
     * Zero stays zero under any shift, so this flag is 0 as well.
     */
    private static int syncRunnableFlag = 0 >>> 232 | 0 << -232;
    private static int asyncRunnableFlag;
    private static int noArgsCount;
    private static int asyncConsumerFlag;

    static {
        // Integer.reverse moves the single bit of 0x80000000 to bit 0 and gives 1, so
        // runAsync(Consumer) passes true.
        asyncConsumerFlag = Integer.reverse(-2147483648);
        // The pattern x >>> n | x << -n, with ~n + 1 equal to -n, rotates x right by n mod 32.
        // Here 2^25 rotated by 57 mod 32 = 25 gives 1, and & ~0 keeps every bit.
        asyncRunnableFlag = (33554432 >>> 57 | 33554432 << ~57 + 1) & ~0;
        noArgsCount = (0 >>> 136 | 0 << ~136 + 1) & ~0;
        // A rotated zero is 0, so getOnlinePlayers2 takes its error message from string table
        // entry 0.
        getOnlinePlayersSite = 0 >>> 39 | 0 << ~39 + 1;
        // These Long.reverse seeds are handed on to a(int, long); paired seeds are XORed together
        // at the call, not here.
        getOnlinePlayersSeed = Long.reverse(-3426748675659833788L);
        // Reversing 0x80000000 gives 1, so offlineUuid uses table entry 1 as its prefix.
        offlineUuidSiteIndex = Integer.reverse(-2147483648);
        offlineUuidSeedA = Long.reverse(-2562057547204698556L);
        offlineUuidSeedB = Long.reverse(864691128455135232L);
        // 16 is bit 4 and 132 mod 32 is 4, so the rotation gives 1, while foliaFlagOff below is 0.
        foliaFlagOn = (16 >>> 132 | 16 << ~132 + 1) & ~0;
        foliaFlagOff = (0 >>> 150 | 0 << ~150 + 1) & ~0;
        foliaSiteIndex = 1024 >>> 9 | 1024 << -9;
        foliaSeed = Long.reverse(-3426748675659833788L);
        noServerArgs = (0 >>> 236 | 0 << ~236 + 1) & ~0;
        noConfigArgs = 0 >>> 165 | 0 << -165;
        // 96 rotated right by 165 mod 32 = 5 gives 3; bungeeSiteIndexB below reverses bit 29 to
        // bit 2, giving 4.
        bungeeSiteIndex = (96 >>> 165 | 96 << -165) & ~0;
        bungeeSeedA = Long.reverse(-2562057547204698556L);
        bungeeSeedB = Long.reverse(864691128455135232L);
        bungeeSiteIndexB = Integer.reverse(536870912);
        bungeeSeedC = Long.reverse(-2562057547204698556L);
        bungeeSeedD = Long.reverse(864691128455135232L);
        bungeeFalseFlag = Integer.reverse(-2147483648);
        bungeeTrueFlag = 0 >>> 71 | 0 << -71;
        bungeeDefaultFlag = Integer.reverse(0);
        // Reversing 0xA0000000 sets bits 0 and 2, giving 5.
        bungeeErrorSiteIndex = Integer.reverse(-1610612736);
        sitePairSeedA = Long.reverse(-2562057547204698556L);
        sitePairSeedB = Long.reverse(864691128455135232L);
        // This default is 0, so isBungeecordEnabled returns false when either reflective method is
        // missing.
        noSchedulerDefault = 0 >>> 16 | 0 << -16;
        // Reversing 0x70000000 sets bits 1 to 3, giving 14, and the same value sizes both string
        // arrays.
        stringCountPrimary = Integer.reverse(1879048192);
        stringCountSecondary = Integer.reverse(1879048192);
        // Reversing 0x60000000 sets bits 1 and 2, giving index 6 for the Paper probe's method
        // name.
        siteTypeIndexA = Integer.reverse(1610612736);
        siteSeedC = Long.reverse(-2562057547204698556L);
        siteSeedD = Long.reverse(864691128455135232L);
        emptyClassCount = 0 >>> 230 | 0 << -230;
        // 2048 is bit 11 and 139 mod 32 is 11, so the rotation gives 1 and paperServer reduces to
        // whether findMethod returned non-null.
        paperFlagOn = (2048 >>> 139 | 2048 << ~139 + 1) & ~0;
        paperFlagOff = Integer.reverse(0);
        // Reversing 0xE0000000 gives 7; throwSiteIndex below is 2^24 rotated right by 21, which
        // gives 8.
        methodSiteIndexA = Integer.reverse(-536870912);
        methodSeedA = Long.reverse(-2562057547204698556L);
        methodSeedB = Long.reverse(864691128455135232L);
        emptyParamCount = Integer.reverse(0);
        throwSiteIndex = (16777216 >>> 53 | 16777216 << ~53 + 1) & ~0;
        throwSeed = Long.reverse(-3426748675659833788L);
        // Reversing 0x90000000 sets bits 0 and 3, giving 9.
        classSiteIndex = Integer.reverse(-1879048192);
        classSeedA = Long.reverse(-2562057547204698556L);
        classSeedB = Long.reverse(864691128455135232L);
        methodNameSiteIndex = Integer.reverse(1342177280);
        // Rotating -1 leaves every bit set, so methodNameSiteIndex & methodNameMask is just
        // methodNameSiteIndex, which is 10.
        methodNameMask = (-1 >>> 253 | -1 << ~253 + 1) & ~0;
        methodNameSeed = Long.reverse(-3426748675659833788L);
        emptyClassArrayCount = 0 >>> 185 | 0 << ~185 + 1;
        // 0x60000001 rotated right by 29, the same as left by 3, gives 0x8 | 0x3 = 11.
        classPairIndex = 1610612737 >>> 221 | 1610612737 << -221;
        classPairSeedA = Long.reverse(-2562057547204698556L);
        classPairSeedB = Long.reverse(864691128455135232L);
        emptyParamCountB = Integer.reverse(0);
        // 0x0C000000 rotated right by 24 gives 12, and fieldNameIndex below is 0x1A00 rotated
        // right by 9, which gives 13.
        fieldSiteIndex = 201326592 >>> 216 | 201326592 << ~216 + 1;
        fieldSeed = Long.reverse(-3426748675659833788L);
        fieldNameIndex = (6656 >>> 233 | 6656 << ~233 + 1) & ~0;
        fieldNameSeedA = Long.reverse(-2562057547204698556L);
        fieldNameSeedB = Long.reverse(864691128455135232L);
        // Both arrays must exist before initStrings writes into encryptedStrings, and before the
        // decryptSite calls below reach a().
        decryptedCache = new String[stringCountPrimary];
        encryptedStrings = new String[stringCountSecondary];
        initStrings();
        // A zero-length Class array makes findMethod look for a method with no parameters.
        paperServer = ReflectionUtils.findMethod(Bukkit.class, decryptSite0(siteTypeIndexA, siteSeedC ^ siteSeedD), new Class[emptyClassCount]) != null 
                ? (paperFlagOn & 1) != 0 
                : (paperFlagOff & 1) != 0;
        Method getOnlinePlayers = null;
        try {
            // This direct call is only a probe. If it throws anything at all, the method is looked
            // up reflectively on Server instead.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable t) {
            try {
                getOnlinePlayers = Server.class.getMethod(decryptSite1(methodSiteIndexA, methodSeedA ^ methodSeedB), new Class[emptyParamCount]);
            } catch (Throwable e) {
                // If both ways fail, class initialization fails, and later uses of BukkitCompat
                // get NoClassDefFoundError.
                throw new UnsupportedOperationException(decryptSite2(throwSiteIndex, throwSeed), e);
            }
        }
        getOnlinePlayersMethod = getOnlinePlayers;
        Method getServer = null;
        Method getConfig = null;
        try {
            // All three lookups share one try block. If one fails, the lookups after it stay null,
            // so getServer may be set while getConfig is not.
            Class<?> serverClass = Class.forName(decryptSite3(classSiteIndex, classSeedA ^ classSeedB));
            getServer = Server.class.getMethod(decryptSite4(methodNameSiteIndex & methodNameMask, methodNameSeed), new Class[emptyClassArrayCount]);
            getConfig = serverClass.getMethod(decryptSite5(classPairIndex, classPairSeedA ^ classPairSeedB), new Class[emptyParamCountB]);
        } catch (ReflectiveOperationException ignored) {
        }
        getServerMethod = getServer;
        getConfigurationMethod = getConfig;
        Field folia;
        try {
            Class<?> regionizedServerClass = Class.forName(decryptSite7(fieldSiteIndex, fieldSeed));
            // getField sees only public fields; isFoliaServer reads this one as static through
            // getBoolean(null).
            folia = regionizedServerClass.getField(decryptSite6(fieldNameIndex, fieldNameSeedA ^ fieldNameSeedB));
        } catch (ReflectiveOperationException ignored) {
            folia = null;
        }
        foliaField = folia;
    }

    public static void runSync(Consumer<ConnectionSession> consumer) {
        // The task runs on whatever setActive returns. Both runSync overloads pass false, because
        // syncFlag and syncRunnableFlag are 0, and both runAsync overloads pass true.
        scheduler.setActive(syncFlag != 0).run(consumer);
    }

    public static void runSync(Runnable runnable) {
        scheduler.setActive(syncRunnableFlag != 0).run(runnable);
    }

    public static void runAsync(Consumer<ConnectionSession> consumer) {
        scheduler.setActive(asyncConsumerFlag != 0).run(consumer);
    }

    public static void runAsync(Runnable runnable) {
        scheduler.setActive(asyncRunnableFlag != 0).run(runnable);
    }

    /**
     * Returns the server's own collection when the probe succeeded at class load. Otherwise it
     * invokes the reflective method with no arguments, casts the result to Player[] and wraps it
     * with ReadOnlySet.wrap.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (getOnlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        } else {
            try {
                Player[] players = (Player[]) getOnlinePlayersMethod.invoke(Bukkit.getServer(), new Object[noArgsCount]);
                return ReadOnlySet.wrap(players);
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside the invoked method arrives as
                // InvocationTargetException, which is a ReflectiveOperationException, so it is
                // also rethrown here with table entry 0 as the message.
                throw new RuntimeException(decryptSite13(getOnlinePlayersSite, getOnlinePlayersSeed), e);
            }
        }
    }

    public static boolean isFoliaServer() {
        try {
            // Short-circuit evaluation skips getBoolean when foliaField is null, which yields
            // false. Since foliaFlagOn is 1 and foliaFlagOff is 0, the result equals the field's
            // value.
            return foliaField != null && foliaField.getBoolean(null) ? (foliaFlagOn & 1) != 0 : (foliaFlagOff & 1) != 0;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decryptSite9(foliaSiteIndex, foliaSeed), e);
        }
    }

    public static boolean isPaperServer() {
        return paperServer;
    }

    public static boolean isBungeecordEnabled() {
        // bungeeTrueFlag is 0 and bungeeFalseFlag is 1, so the method returns false only when both
        // configuration booleans are false. For example, if key 3 is false and key 4 is true, the
        // condition is false and (1 & 1) != 0 gives true.
        if (getServerMethod == null || getConfigurationMethod == null) {
            return noSchedulerDefault != 0;
        } else {
            try {
                // noServerArgs and noConfigArgs are both 0, so both invocations pass no arguments;
                // the second result is cast to YamlConfiguration.
                Object spigotServer = getServerMethod.invoke(Bukkit.getServer(), new Object[noServerArgs]);
                YamlConfiguration screamingBungee = (YamlConfiguration) getConfigurationMethod.invoke(spigotServer, new Object[noConfigArgs]);
                return !screamingBungee.getBoolean(decryptSite10(bungeeSiteIndex, bungeeSeedA ^ bungeeSeedB)) 
                    && !screamingBungee.getBoolean(decryptSite11(bungeeSiteIndexB, bungeeSeedC ^ bungeeSeedD)) 
                    ? (bungeeTrueFlag & 1) != 0 
                    : (bungeeFalseFlag & 1) != 0;
            } catch (ReflectiveOperationException e) {
                // An UnsupportedOperationException thrown inside either invoked method arrives
                // wrapped, and that case returns bungeeDefaultFlag, which is 0, so false. Every
                // other failure is rethrown with table entry 5 as the message.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return bungeeDefaultFlag != 0;
                }
                throw new RuntimeException(decryptSite12(bungeeErrorSiteIndex, sitePairSeedA ^ sitePairSeedB), e);
            }
        }
    }

    /**
     * Builds a name-based MD5 (version 3) UUID from the UTF-8 bytes of the prefix in table entry 1
     * followed by the nickname. The same nickname always gives the same UUID, and nicknames
     * differing only in case give different ones.
     */
    public static UUID offlineUuid(String nickname) {
        return UUID.nameUUIDFromBytes((decryptSite8(offlineUuidSiteIndex, offlineUuidSeedA ^ offlineUuidSeedB) + nickname).getBytes(StandardCharsets.UTF_8));
    }

    public static CompletableFuture<Void> kickPlayerSafely(Player p, String reason) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // A player who is not online gets an already completed future and is not kicked.
        if (!p.isOnline()) {
            future.complete(null);
            return future;
        }
        // kickPlayer is called directly only on the primary thread. From any other thread it goes
        // through runSync(Runnable), and the future completes only once that task has run.
        boolean sync = Bukkit.getServer().isPrimaryThread();
        if (!sync) {
            runSync(() -> {
                p.kickPlayer(reason);
                future.complete(null);
            });
        } else {
            p.kickPlayer(reason);
            future.complete(null);
        }
        return future;
    }

    /**
     * Replaces the backend used by the four run methods; the argument is stored without a null
     * check.
     */
    public static void setScheduler(AntiBotLoader backend) {
        scheduler = backend;
    }

    // Fills the encrypted string table; entries are decrypted lazily by a(int, long).
    private static void initStrings() {
        desKeySeed = 2484442370464910907L;
        // The key's byte 0 is the top 8 bits of seed, and byte i is the top 8 bits of seed shifted
        // left by 8i. These are the big-endian bytes of seed, so 0x0102030405060708 gives the key
        // {1, 2, ..., 8}.
        long seed = desKeySeed ^ 0x6ac4a6869c58dd19L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            // The IV is eight zero bytes, the same as in a.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            for (int stage = 0; stage < 1; ++stage) {
                switch (stage) {
                    case 0: {
                        // Each slot is produced by a static helper of another class, called with a
                        // string, a byte and an int. Slots 0 to 13 are the indexes the decryptSite
                        // callers pass to a.
                        encryptedStrings[0] = StringDecoder9.unpack("", (byte)113, 68);
                        encryptedStrings[1] = ByteStringTool.unpack("", (byte)113, 68);
                        encryptedStrings[2] = ByteStringTool.decrypt("", (byte)113, 66);
                        encryptedStrings[3] = LogCodec.decode("", (byte)113, 69);
                        encryptedStrings[4] = StringDecoder103.decrypt("", (byte)113, 66);
                        encryptedStrings[5] = StringDecoder3.decode("", (byte)113, 65);
                        encryptedStrings[6] = StringDecoder104.decode("", (byte)113, 70);
                        encryptedStrings[7] = StringDecoder102.decode("", (byte)113, 69);
                        encryptedStrings[8] = ErrorMessages.decode("", (byte)113, 65);
                        encryptedStrings[9] = StringDecoder.decode("", (byte)113, 69);
                        encryptedStrings[10] = ByteStringTool.decode("", (byte)113, 65);
                        encryptedStrings[11] = StringDecoder102.decode("", (byte)113, 69);
                        encryptedStrings[12] = StringDecoder03.decode("", (byte)113, 65);
                        encryptedStrings[13] = StringDecoder9.unmask("", (byte)113, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderL.decode("", (byte)113, 66);
                        encryptedStrings[1] = StringDecoder03.unmask("", (byte)113, 67);
                        encryptedStrings[2] = StringDecoderJ.decode("", (byte)113, 66);
                        encryptedStrings[3] = ErrorMessages.unpack("", (byte)113, 68);
                        encryptedStrings[4] = MessageCodec.decode("", (byte)113, 65);
                        encryptedStrings[5] = StringDecoder21.decode("", (byte)113, 65);
                        encryptedStrings[6] = StringDecoder15.decrypt("", (byte)113, 66);
                        encryptedStrings[7] = CipherMessages.decode("", (byte)113, 70);
                        encryptedStrings[8] = StringDecoder15.restore("", (byte)113, 70);
                        encryptedStrings[9] = StringDecoderJ.decode("", (byte)113, 66);
                        encryptedStrings[10] = StringDecoder09.decode("", (byte)113, 65);
                        encryptedStrings[11] = StringDecoder8.decode("", (byte)113, 69);
                        encryptedStrings[12] = StringDecoder103.unpack("", (byte)113, 68);
                        encryptedStrings[13] = StringDecoder01.decode("", (byte)113, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = Descriptor.decode("", (byte)113, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = TextDecoder.decode("", (byte)113, 65);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any throwable leaves unchanged through rethrow. A non-Error then fails the static
            // initializer with ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased, so throw (T) x throws x itself, checked or not, without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(...), but the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * On first use, cell 0 is linked by invoking bootstrapHandle with a lookup, a name string and
     * stringSiteType(); later calls reuse the stored CallSite. invokeExact needs (int, long)
     * returning String to match the target exactly, which CallSiteCache.site checks at link time.
     * Exceptions from a, including its checked crypto exceptions, leave unchanged through pass.
     */
    private static String decryptSite0(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle that all fourteen decryptSite helpers pass to CallSiteCache.site: a
     * static method of this class found by name with bootstrapType. A lookup failure is converted
     * by failure and stored, so every later call rethrows the same error from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BukkitCompat.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape of bootstrap below.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the shape of a and of every decryptSite helper; the linked
     * site's target must have exactly this type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decryptSite0, but on cell 3; it supplies the initializer's failure message
     * from index 8.
     */
    private static String decryptSite2(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 5; it supplies the Server method name at index 10.
     */
    private static String decryptSite4(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 12; it supplies the second configuration key at index 4.
     */
    private static String decryptSite11(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 13; it supplies isBungeecordEnabled's error message at index 5.
     */
    private static String decryptSite12(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 10; it supplies isFoliaServer's error message at index 2.
     */
    private static String decryptSite9(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 2; it supplies the reflective player-list method name at index 7.
     */
    private static String decryptSite1(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 4; it supplies the class name at index 9 that is passed to Class.forName.
     */
    private static String decryptSite3(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 6; it supplies the method name at index 11 that is looked up on that
     * class.
     */
    private static String decryptSite5(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 7; it supplies the field name at index 13.
     */
    private static String decryptSite6(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 8; it supplies the class name at index 12 that holds that field.
     */
    private static String decryptSite7(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 9; it supplies the offlineUuid prefix at index 1.
     */
    private static String decryptSite8(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 11; it supplies the first configuration key at index 3.
     */
    private static String decryptSite10(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps on cell 14; it supplies getOnlinePlayers2's error message at index 0.
     */
    private static String decryptSite13(int index, long seed) {
        CallSiteCache cell = CallSiteCache.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }
    
    // One lazily linked cell per call site; a linkage failure is stored and rethrown on every use.
    private static final class CallSiteCache {
        /**
         * 15 slots: 0 and 2 to 14 for the fourteen decryptSite helpers, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps whichever cell was stored first. If two threads link at once,
            // both go on with the same stored cell, and the other result is dropped.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            // A stored failure is rethrown on every call, so a site that failed to link is never
            // retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle h, Object... args) {
            // Runs the handle with the given arguments and requires a CallSite whose target type
            // equals args[2], the requested MethodType. Errors pass through unchanged, and any
            // other throwable becomes BootstrapMethodError.
            try { Object r = h.invokeWithArguments(args); if (!(r instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return r; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle h, Object... args) {
            // Requires a handle with at least two parameters, the first a Lookup. It invokes the
            // handle and passes the value through an identity handle for the class in args[2],
            // which casts the value to that type.
            try { if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Returns the cause itself when it is a LinkageError. Otherwise it maps
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
            // matching Error, and anything else to IncompatibleClassChangeError, chaining the
            // original cause, or e when there is none.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError x = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage()); x.initCause(e.getCause() == null ? e : e.getCause()); return x;
        }

        /**
         * The same erased-cast throw as rethrow: t leaves unchanged while the caller writes throw
         * pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Returns a MutableCallSite whose target is the static method named by byte 97, with a
     * descriptor from ByteStringTool.unmask, adapted by asType to the requested type. Any failure,
     * including a failed lookup or adaptation, becomes a RuntimeException whose message includes
     * bsmName and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String bsmName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BukkitCompat.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringTool.unmask("", (byte)67, 67), BukkitCompat.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessages.decode("", (byte)67, 65) + bsmName + StringDecoder06.decode("", (byte)67, 67) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with 48 and with the same constant used in initStrings; the
        // big-endian bytes of the result form the DES key, built as there.
        long skey = 48L ^ seed ^ 0x6ac4a6869c58dd19L;
        // The seed matters only on the first call for an index; once the slot is filled, any seed
        // returns the stored plaintext.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException without the original exception as its cause.
                throw new RuntimeException(StringDecoder103.unmask("", (byte) 5, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (skey >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (skey << i * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The stored ciphertext is Base64-decoded, DES-decrypted with a zero IV and read as
            // UTF-8. BadPaddingException or IllegalBlockSizeException from doFinal propagate as
            // declared.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }
    
}
