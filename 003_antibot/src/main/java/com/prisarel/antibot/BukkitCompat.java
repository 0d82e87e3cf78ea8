/*
 * Adapts Bukkit server access at run time: the static initializer probes the running server by
 * reflection for an online-player getter, a server configuration accessor and a static boolean
 * field, and the public methods then use what was found or fall back to defaults. Class, method,
 * option and message names come from private accessors that each link a cached call site leading
 * to a(int, long), which decrypts Base64 text stored by loadEncryptedStrings and caches the result
 * per index. The initializer therefore fills the string arrays before any lookup runs. Kicks and
 * tasks go through the plugin that setScheduler stores, so that must happen before any run method
 * is used.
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

public class BukkitCompat {
    // Seeds passed to the string accessors together with the string index
    private static final long PRIMARY_SEED = Long.reverse(-1485751987961487673L) ^ Long.reverse(864691128455135232L);
    private static final long SECONDARY_SEED = Long.reverse(-1773982364113199417L);

    /**
     * Per-index cache of plain strings filled lazily by a(int, long); a null slot means that index
     * has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text per index, set once in loadEncryptedStrings; both arrays hold 14 slots,
     * so valid string indexes are 0 to 13.
     */
    private static String[] encryptedStrings;
    private static long cipherSeed;

    /**
     * True only if ReflectionHelper.findMethod found the named Bukkit method with no parameters
     * when the class loaded.
     */
    private static final boolean asyncSupported;
    /**
     * Stays null when the direct getOnlinePlayers call succeeded at load time; otherwise holds a
     * Server method found by name whose result getOnlinePlayers2 casts to Player[].
     */
    private static final Method getOnlinePlayersMethod;
    private static final Method getServerMethod;
    /**
     * getServerMethod can be set while this stays null if the second lookup fails, which is why
     * isServerOptionEnabled checks both.
     */
    private static final Method configGetter;
    /**
     * Null when the holder class or its public field is missing, in which case readBooleanFlag
     * reports false.
     */
    private static final Field sharedField;

    /**
     * Null until setScheduler is called; every run method dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private static AntiBotPlugin2 scheduler;

    static {
        // The arrays must exist and be filled before the first accessor call on the next lines,
        // because a(int, long) reads encryptedStrings[index] directly.
        decryptedStrings = new String[14];
        encryptedStrings = new String[14];
        loadEncryptedStrings();

        asyncSupported = ReflectionHelper.findMethod(Bukkit.class, bukkitMethodName(6, PRIMARY_SEED), new Class[0]) != null;

        Method onlineGetter = null;
        try {
            // The returned collection is discarded; only whether the call throws matters, and
            // catching Throwable also covers linkage errors raised by the call itself.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable e) {
            try {
                onlineGetter = Server.class.getMethod(serverMethodName(7, SECONDARY_SEED), new Class[0]);
            } catch (Throwable e1) {
                // Thrown from the static initializer, so class initialization fails with
                // ExceptionInInitializerError and any later use of the class fails as well.
                throw new UnsupportedOperationException(unsupportedMessage(8, SECONDARY_SEED), e1);
            }
        }
        getOnlinePlayersMethod = onlineGetter;

        Method serverGetter = null;
        Method configMethod = null;
        try {
            // The first missing class or method ends the block; lookups already done keep their
            // results and the rest stay null.
            Class<?> configHolder = Class.forName(configClassName(9, PRIMARY_SEED));
            serverGetter = Server.class.getMethod(serverAccessorName(10, PRIMARY_SEED), new Class[0]);
            configMethod = configHolder.getMethod(configGetterName(11, PRIMARY_SEED), new Class[0]);
        } catch (ReflectiveOperationException ignored) {
        }
        getServerMethod = serverGetter;
        configGetter = configMethod;

        Field shared;
        try {
            Class<?> holder = Class.forName(flagClassName(12, PRIMARY_SEED));
            // getField only finds public fields, including inherited ones.
            shared = holder.getField(flagFieldName(13, PRIMARY_SEED));
        } catch (ReflectiveOperationException ignored) {
            shared = null;
        }
        sharedField = shared;
    }

    /**
     * Returns the live server collection when the direct call worked at load time; otherwise
     * invokes the reflective getter and wraps the returned array with WrappedSet.of.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (getOnlinePlayersMethod == null) return Bukkit.getServer().getOnlinePlayers();

        try {
            return WrappedSet.of((Player[]) getOnlinePlayersMethod.invoke(Bukkit.getServer()));
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are wrapped here; a ClassCastException from an unexpected
            // return type propagates unchanged.
            throw new RuntimeException(onlinePlayersError(0, PRIMARY_SEED), e);
        }
    }

    public static boolean readBooleanFlag() {
        try {
            // The null check short-circuits, so a missing field yields false without touching
            // reflection; getBoolean(null) reads the field as static.
            return sharedField != null && sharedField.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(flagError(2, SECONDARY_SEED), e);
        }
    }

    /**
     * The returned future completes once the kick has happened, or at once if the player is
     * already offline, so callers can chain work after the kick.
     */
    public static CompletableFuture<Void> kickPlayerSafely(Player player, String reason) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!player.isOnline()) {
            future.complete(null);
        } else if (Bukkit.getServer().isPrimaryThread()) {
            player.kickPlayer(reason);
            future.complete(null);
        } else {
            runSyncTask(() -> {
                player.kickPlayer(reason);
                future.complete(null);
            });
        }
        return future;
    }

    public static void setScheduler(AntiBotPlugin2 plugin) {
        scheduler = plugin;
    }

    /**
     * Passes true to setEnabled before running the task; runSyncTask passes false.
     */
    public static void runAsyncTask(Runnable runnable) {
        scheduler.setEnabled(true).run(runnable);
    }

    /**
     * Passes false to setEnabled before handing the consumer on; runSyncConsumer passes true.
     */
    public static void runAsyncConsumer(Consumer<ProxySession> consumer) {
        scheduler.setEnabled(false).runWith(consumer);
    }

    public static void runSyncConsumer(Consumer<ProxySession> consumer) {
        scheduler.setEnabled(true).runWith(consumer);
    }

    /**
     * kickPlayerSafely relies on this path when it is called off the primary thread.
     */
    public static void runSyncTask(Runnable runnable) {
        scheduler.setEnabled(false).run(runnable);
    }

    public static boolean supportsAsync() {
        return asyncSupported;
    }

    /**
     * UUID.nameUUIDFromBytes hashes the UTF-8 bytes of the decrypted prefix followed by the name
     * into a type 3 UUID, so the same name always maps to the same UUID and names differing only
     * in case map to different ones.
     */
    public static UUID nameToOfflineUuid(String name) {
        return UUID.nameUUIDFromBytes((uuidPrefix(1, PRIMARY_SEED) + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks up a static method of this class with the one-byte name and a descriptor decoded by
     * DescriptorDecoder, then binds it into a MutableCallSite of the requested type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle fallback = lookup.findStatic(BukkitCompat.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8), // "a"
                MethodType.fromMethodDescriptorString(DescriptorDecoder.restore("", (byte) 105, 70), BukkitCompat.class.getClassLoader()));
            // asType adapts the found handle to the caller's type; an incompatible type throws
            // WrongMethodTypeException, which the catch below turns into a RuntimeException naming
            // the site and type.
            return new MutableCallSite(fallback.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.unmask("", (byte) 105, 68) + name + BootstrapDetails.unmask("", (byte) 105, 68) + type.toString(), e);
        }
    }

    /**
     * Sets cipherSeed, derives an 8-byte key and initializes a cipher, then fills every slot of
     * encryptedStrings; any failure escapes unchecked through sneakyThrow.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherSeed = -2055439500721420585L;
            // The key is a fixed XOR of cipherSeed with a constant, so it is the same on every
            // run.
            long key = cipherSeed ^ 0xf113450132d26a18L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i bytes and then right by 56 bits keeps byte i counted from the
                // most significant end, so a key of 0x0102030405060708 gives bytes 01 to 08 in
                // order.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        // Slots 0 to 13 receive the Base64 text that a(int, long) later decodes
                        // and decrypts for the matching index.
                        encryptedStrings[0] = StringDecoder.reveal("", (byte) 89, 69);
                        encryptedStrings[1] = KeyedTextDecoder.decrypt("", (byte) 89, 66);
                        encryptedStrings[2] = KeyedTextDecoder.reveal("", (byte) 89, 69);
                        encryptedStrings[3] = StringDecoder7.unmask("", (byte) 89, 68);
                        encryptedStrings[4] = EncodedStringDecoder.unscramble("", (byte) 89, 67);
                        encryptedStrings[5] = KeyedTextDecoder.unmask("", (byte) 89, 68);
                        encryptedStrings[6] = MethodTypeDecoder.reveal("", (byte) 89, 69);
                        encryptedStrings[7] = StringDecoder.restore("", (byte) 89, 70);
                        encryptedStrings[8] = CipherTextDecoder.restore("", (byte) 89, 70);
                        encryptedStrings[9] = MethodTypeDecoder.decrypt("", (byte) 89, 66);
                        encryptedStrings[10] = MethodTypeDecoder.decode("", (byte) 89, 65);
                        encryptedStrings[11] = ReflectionUtil.unscramble("", (byte) 89, 67);
                        encryptedStrings[12] = MessageSender.decode("", (byte) 89, 65);
                        encryptedStrings[13] = AddressFilter.unscramble("", (byte) 89, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ReflectionUtil.unscramble("", (byte) 89, 67);
                        encryptedStrings[1] = StringDecoder.unscramble("", (byte) 89, 67);
                        encryptedStrings[2] = ConnectionLimiter.decode("", (byte) 89, 65);
                        encryptedStrings[3] = MethodTypeDecoder.reveal("", (byte) 89, 69);
                        encryptedStrings[4] = ChannelStringsF.decode("", (byte) 89, 65);
                        encryptedStrings[5] = ChannelStringsG.restore("", (byte) 89, 70);
                        encryptedStrings[6] = ChannelStringsD.decrypt("", (byte) 89, 66);
                        encryptedStrings[7] = ChannelStringsH.unmask("", (byte) 89, 68);
                        encryptedStrings[8] = AddressFilter.unscramble("", (byte) 89, 67);
                        encryptedStrings[9] = ChannelStringsF.restore("", (byte) 89, 70);
                        encryptedStrings[10] = ChannelStringsA.unmask("", (byte) 89, 68);
                        encryptedStrings[11] = StringDecoder7.decrypt("", (byte) 89, 66);
                        encryptedStrings[12] = ChannelStringsG.restore("", (byte) 89, 70);
                        encryptedStrings[13] = StringDecoder.decode("", (byte) 89, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 89, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.unmask("", (byte) 89, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping; during static initialization this
            // makes class loading fail.
            throw sneakyThrow(thrown);
        }
    }

    // Resolved by name through bootstrapCallSite; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with two constants, so the key depends on the seed; the bytes
        // are laid out the same way as in loadEncryptedStrings.
        long key = seed ^ 0x30L ^ 0xf113450132d26a18L;
        // The cache is keyed only by index: once a slot is filled, later calls return it whatever
        // seed they pass. Two threads filling the same slot at once both decrypt the same text and
        // store equal strings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A cipher or key factory that cannot be created becomes a RuntimeException with a
                // decrypted message and no cause.
                throw new RuntimeException(CipherMessages.decrypt("",
                        (byte) 30, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; an index
            // outside 0 to 13 throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fetches the holder object from the server, asks it for its YamlConfiguration and returns
     * true if either named boolean option is true; if either reflective lookup failed at load time
     * it returns false.
     */
    public static boolean isServerOptionEnabled() {
        if (getServerMethod != null && configGetter != null) {
            try {
                Object holder = getServerMethod.invoke(Bukkit.getServer());
                YamlConfiguration configuration = (YamlConfiguration) configGetter.invoke(holder);
                // Bukkit's getBoolean returns false for a missing path, so an absent option counts
                // as disabled.
                return configuration.getBoolean(firstOptionName(3, SECONDARY_SEED))
                        || configuration.getBoolean(secondOptionName(4, SECONDARY_SEED));
            } catch (ReflectiveOperationException e) {
                // An InvocationTargetException whose cause is UnsupportedOperationException means
                // the holder refused the call, so that case counts as disabled rather than as an
                // error.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return false;
                }
                throw new RuntimeException(configError(5, PRIMARY_SEED), e);
            }
        }
        return false;
    }

    /**
     * The unchecked generic cast is erased, so any checked throwable leaves without being
     * declared; the RuntimeException return type lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each accessor below links a cached call site bound to a(int, long) and returns the decrypted string
    private static String bukkitMethodName(int index, long seed) {
        // Each accessor owns one cell of CallSiteCache.cells, here 0; the first call builds the
        // call site and later calls reuse it, while the string index chosen by the caller selects
        // the text.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // keep stores through compareAndSet, so if two threads race, both continue with
                // whichever entry reached the cell first.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows the same error instead
                // of retrying.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type (int, long)String to match the target exactly, which
            // the String cast and primitive arguments ensure; boxed arguments would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String serverMethodName(int index, long seed) {
        // Uses cell 2; cell 1 is taken by the bootstrap handle. The static initializer asks for
        // string index 7.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String unsupportedMessage(int index, long seed) {
        // Cell 3; only the initializer's failure path asks for string index 8.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String configClassName(int index, long seed) {
        // Cell 4; string index 9 names the class loaded for the configuration lookup.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String serverAccessorName(int index, long seed) {
        // Cell 5; string index 10 names the Server method that returns the configuration holder.
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String configGetterName(int index, long seed) {
        // Cell 6; string index 11 names the holder's configuration getter.
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String flagFieldName(int index, long seed) {
        // Cell 7; string index 13 names the public static field read by readBooleanFlag.
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String flagClassName(int index, long seed) {
        // Cell 8; string index 12 names the class that declares that field.
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String onlinePlayersError(int index, long seed) {
        // Cell 9; string index 0 is the message used when the reflective player lookup fails.
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String flagError(int index, long seed) {
        // Cell 10; string index 2 is the message for a failed field read.
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String uuidPrefix(int index, long seed) {
        // Cell 11; string index 1 is the prefix hashed with player names in nameToOfflineUuid.
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String firstOptionName(int index, long seed) {
        // Cells 12 and 13 serve the two option paths, string indexes 3 and 4, that
        // isServerOptionEnabled checks.
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String secondOptionName(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String configError(int index, long seed) {
        // Cell 14, the last of the 15 cells, serves string index 5, the configuration error
        // message.
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, one entry per cell;
     * entries never change once stored.
     */
    private static final class CallSiteCache {
        /**
         * Cells 0 and 2 to 14 hold the accessors' call sites and cell 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Returns the cell's current content rather than the new entry, so a thread that loses
            // the race gets the winner's entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is thrown again on every access.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2], the requested type.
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
         * Maps a reflective exception to the matching linkage error: an existing LinkageError
         * cause is returned as is; IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error types, and anything else becomes
         * IncompatibleClassChangeError.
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
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Matches the signature of a(int, long), which is the type each accessor's invokeExact
     * expects.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle shared by all accessors, or the error met
        // while finding it.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BukkitCompat.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is first turned into the matching LinkageError so it
                // can be cached and rethrown like any other link failure.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches the parameters and return type of bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
}
