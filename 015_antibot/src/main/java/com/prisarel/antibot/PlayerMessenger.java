/*
 * Adapts a Bukkit Player for sending text and owns a per-player BukkitTaskScheduler. send accepts
 * a legacy-formatted String, an Adventure Component or a BungeeCord BaseComponent, and rejects
 * anything else with an IllegalArgumentException. The text of that message comes from siteStringA
 * and siteStringB. These link a MutableCallSite on first use through bootstrap, and its target
 * decrypts one Base64 entry of encryptedStrings with a DES key and caches the plaintext in
 * decryptCache. The static initializer must first set the key fields and sizes and then run
 * initStringTable, which fills encryptedStrings. Linkage stores each link result, value or error,
 * in one of three cells so it is resolved only once.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class PlayerMessenger extends PlayerAdapter {

    private static long cipherKeyA;
    private static long cipherKeyB;
    private final BukkitTaskScheduler sessionData;
    private static String[] encryptedStrings;
    private static int keyShift;
    private static int flagA;
    private static int maskB;
    private static long cipherKeyC;
    private static long cipherSeed;
    private static String[] decryptCache;
    private static int cacheSize;
    private static int tableSize;
    private static int colorEnabled = (512 >>> 41 | 512 << -41) & ~0;

    static {
        flagA = Integer.reverse(0);
        maskB = -1 >>> 193 | -1 << -193;
        cipherKeyB = Long.reverse(7230630019274356603L);
        keyShift = 256 >>> 232 | 256 << -232;
        cipherKeyC = Long.reverse(-5595621719476816005L);
        cipherKeyA = Long.reverse(-3026418949592973312L);
        cacheSize = 16 >>> 3 | 16 << ~3 + 1;
        tableSize = (268435456 >>> 123 | 268435456 << ~123 + 1) & ~0;
        decryptCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        initStringTable();
    }

    @Override
    public BukkitTaskScheduler getSessionData() {
        return sessionData;
    }

    PlayerMessenger(AbstractBukkitBootstrap loader, Player player, Server server) {
        super(loader, player, server);
        // A new scheduler is built for each messenger from the loader's loader and this player,
        // and getSessionData returns it.
        this.sessionData = new BukkitTaskScheduler(loader.getLoader(), player);
    }

    @Override
    public void send(Object obj) {
        if (obj instanceof String) {
            String rawText = (String) obj;
            // colorEnabled is turned into the boolean flag passed to the legacy-text deserializer.
            player.sendMessage(LegacyTextUtil.deserialize(rawText, colorEnabled != 0));
        } else if (obj instanceof Component) {
            player.sendMessage((Component) obj);
        } else {
            // A null obj fails all three instanceof tests and reaches obj.getClass(), so it ends
            // in a NullPointerException.
            if (!(obj instanceof BaseComponent)) {
                // The message joins two decrypted strings with the rejected object and its
                // canonical class name.
                throw new IllegalArgumentException(siteStringA(flagA & maskB, cipherKeyB) + obj
                        + siteStringB(keyShift, cipherKeyC ^ cipherKeyA) + obj.getClass().getCanonicalName());
            }
            player.spigot().sendMessage((BaseComponent) obj);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one table entry.
    private static String a(int messageId, long seedKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed constants to give the 64-bit value whose bytes become
        // the DES key.
        long keySeed = seedKey ^ 0x6bL ^ 0xe3aae1b043486ce4L;
        // Each messageId is decrypted only on its first request, and later calls return the cached
        // string; the id must be a valid index into both decryptCache and encryptedStrings.
        if (decryptCache[messageId] == null) {
            Cipher decipher;
            SecretKeyFactory keyFactory;
            try {
                decipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception validationError) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoder11.decodeA("", (byte) 60, 65));
            }
            // The key bytes are big-endian: for keySeed 0x0102030405060708 the loop yields 01, 02
            // through 08, since shifting left by idx*8 and then right by 56 isolates byte idx.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (int) (keySeed << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            decipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before it is cached.
            decryptCache[messageId] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[messageId])),
                    StandardCharsets.UTF_8);
        }
        return decryptCache[messageId];
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * The parameters match bootstrapType. The found method is adapted with asType to the requested
     * type, and any failure is rethrown with the site name and type in its message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PlayerMessenger.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder11.decodeA("", (byte) 99, 65),
                            PlayerMessenger.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MethodDescriptorParser.decodeF("", (byte) 99, 70) + name
                    + MethodDescriptorParser.decodeA("", (byte) 99, 65) + type.toString(), e);
        }
    }

    /**
     * Runs from the static initializer after encryptedStrings is allocated. The key bytes are
     * derived in the same way as in a.
     */
    private static void initStringTable() {
        try {
            cipherSeed = -2382975302300460467L;
            long seedKey = cipherSeed ^ 0xe3aae1b043486ce4L;
            Cipher decipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seedKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (seedKey << shift * 8 >>> 56);
            }
            decipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With symbolCount 1 the loop runs once, for i = 0, which stores table entries 0 and
            // 1.
            int symbolCount = 1;
            for (int i = 0; i < symbolCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder16.decodeC("", (byte) 29, 67);
                        encryptedStrings[1] = StringDecoder10.decodeC("", (byte) 29, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder22.decodeD("", (byte) 29, 68);
                        encryptedStrings[1] = StringDecoder14.decodeE("", (byte) 29, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder19.decodeB("", (byte) 29, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.decodeF("", (byte) 29, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable unlock) {
            // Any throwable escapes unwrapped and stops class initialization, so later uses of the
            // class fail.
            throw rethrow(unlock);
        }
    }

    /**
     * The cast to the erased type parameter lets checked exceptions be thrown without being
     * declared, and the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this call site. A linking error is stored too, and Linkage.get rethrows it on
     * every later call.
     */
    private static String siteStringA(int nameKey, long subKey) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which is why the result is cast
            // to String and the arguments stay int and long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nameKey, subKey);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. A reflective failure is converted by Linkage.failure
     * into the matching LinkageError and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerMessenger.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like siteStringA but uses cell 2, so the two strings link separately.
     */
    private static String siteStringB(int code, long datum) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, datum);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    // Lazily resolved call sites, one cached result (value or error) per cell.
    private static final class Linkage {
        /**
         * Slot 0 holds the siteStringA call site, slot 1 the bootstrap handle and slot 2 the
         * siteStringB call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces null, so when threads race the first stored result wins
            // and every caller gets that same result back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * MethodType. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
         * through an identity handle of the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                le = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(ex.getMessage());
            }
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * Uses the same erased-cast trick as rethrow so that throwables from the call site escape
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
