/*
 * Bukkit listener that forwards player quit, join, command and chat events to the session handler
 * reached through the injected services, and cancels or answers the messages that handler flags.
 * Each handler first resolves the player's BotSession from the session manager, then calls the
 * matching handle method. Log and kick texts come from static helpers that link a call site to the
 * cached decrypt method a() on first use. The Linkage cells hold each linked result or failure so
 * later calls reuse it, and the static initializer fills the encoded table before any decrypt can
 * run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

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

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@RequiredArgsConstructor
public class PlayerEventListener implements Module {

    /**
     * Supplies the session manager and the getDataFolder2 handler that every event method goes
     * through.
     */
    private final AntiBotPlugin services;
    private final AntibotBukkit plugin;

    /**
     * LOWEST priority makes this run before quit listeners registered at higher priorities.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        services.getDataFolder2().handleQuit(services.getSessionManager().getSession(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Any exception from the join handling is logged and the player is kicked, so a player
        // whose session setup failed does not stay connected.
        try {
            services.getDataFolder2().handleJoin(services.getSessionManager().getSession(player));
        } catch (Exception e) {
            // The key argument mixes two static fields with XOR, and the object array passed as
            // the third argument is sized by bootstrapIndexE.
            Logger2.logError(linkDecryptA(bootstrapKeyA, bootstrapKeyB ^ bootstrapSeedA), e,
                    new Object[bootstrapIndexE]);
            player.kickPlayer(linkDecryptB(kickMessageId, fallbackKickSeed));
        }

    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // LOW priority runs after LOWEST handlers; a command another listener already cancelled is
        // never passed to handleMessage.
        if (event.isCancelled()) return;
        BotSession session = services.getSessionManager().getSession(event.getPlayer());

        // The third argument is true only when commandCheckFlag is nonzero; what it changes is
        // decided inside handleMessage.
        BotChatResult result = services.getDataFolder2().handleMessage(session, event.getMessage(),
                commandCheckFlag != 0);
        // A null result leaves the event untouched; a non-null result sets cancellation from
        // commandCancelFlag and may carry a reply for the player.
        if (result != null) {
            event.setCancelled(commandCancelFlag != 0);
            String reply = result.getReply();
            if (reply != null) session.sendMessage(reply);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent usually fires off the main server thread, so getSession and
        // handleMessage can be reached concurrently with the main-thread handlers above.
        if (event.isCancelled()) return;
        BotSession session = services.getSessionManager().getSession(event.getPlayer());

        // Same flow as the command handler, but the check argument comes from asyncChatCheckFlag
        // and cancellation from chatCancelFlag.
        BotChatResult result = services.getDataFolder2().handleMessage(session, event.getMessage(),
                asyncChatCheckFlag != 0);
        if (result != null) {
            event.setCancelled(chatCancelFlag != 0);
            String reply = result.getReply();
            if (reply != null) session.sendMessage(reply);
        }
    }

    // ===
    // Messages
    // ===

    private static int encryptedStringCount = (8 >>> 98 | 8 << -98) & ~0;
    /**
     * Java masks int shift distances to their low five bits, so negative and over-large distances
     * in these constant expressions wrap around instead of shifting everything out. This value
     * sizes the decrypted-string cache, while encryptedStringCount sizes the encoded table.
     */
    private static int encryptedStringLength = Integer.reverse(1073741824);
    private static String[] decryptedStrings = new String[encryptedStringLength];
    private static String[] fileNames = new String[encryptedStringCount];
    /**
     * Base key; initEncryptedStrings XORs it with the same mask that a() applies to its timestamp
     * argument.
     */
    private static long cipherKey = -3962739672505744860L;

    // Decrypts and caches the string at the given index; looked up by name from the call site bootstrap.
    private static String a(int index, long timestamp) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is the timestamp argument XOR 33 XOR a fixed mask, so the caller's
        // timestamp decides the DES key.
        long obtainedKey = timestamp ^ 33 ^ 0xBD82ED2470969B6CL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            byte[] key;
            byte[] iv;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                key = new byte[8];
                iv = new byte[8];
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.decode("", (byte) 73, 68));
            }
            // The 64-bit key is split big-endian into the eight DES key bytes: byte i is taken by
            // shifting left 8*i bits and then right 56. For a key of 0x0102030405060708, key[0] is
            // 0x01 and key[7] is 0x08.
            key[0] = (byte) (obtainedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (obtainedKey << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8; an index past
            // either array throws ArrayIndexOutOfBoundsException, and bad ciphertext throws the
            // declared checked exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(fileNames[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static {
        // Runs once at class load, so fileNames is filled before any event handler can reach a().
        initEncryptedStrings();

    }

    private static void initEncryptedStrings() {
        long obfuscatedKey = cipherKey ^ 0xBD82ED2470969B6CL;

        Cipher cipher;
        SecretKeyFactory factory;
        byte[] key;
        byte[] iv;

        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            key = new byte[8];
            iv = new byte[8];
            key[0] = (byte) (obfuscatedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (obfuscatedKey << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
        } catch (Throwable ex) {
            // Any failure while building the cipher is rethrown unchanged, which makes class
            // initialization fail.
            throw rethrow(ex);
        }

        // The loop runs with i equal to 0, whose case fills entries 0 and 1 of the table.
        for (int i = 0, step = 1; i < step; i++) {
            switch (i) {
                case 1:
                    fileNames[0] = StringDecoderF2.decode("", (byte) 99, 66);
                    fileNames[1] = StringDecoderH.decode("", (byte) 99, 70);
                    break;
                case 2:
                    fileNames[0] = StringDecoderA.decode("", (byte) 99, 70);
                    break;
                case 4:
                    fileNames[0] = StringDecoder112.decode("", (byte) 99, 68);
                    break;
                case 0:
                    fileNames[0] = StringDecoderB.decode("", (byte) 99, 67);
                    fileNames[1] = StringDecoder11.decode("", (byte) 99, 67);
                    break;
            }
        }

    }

    /**
     * Casting to the erased type parameter lets a checked Throwable leave without a throws clause;
     * the RuntimeException return type only lets callers write throw rethrow(ex), and the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap for the string call sites: binds them to the decrypt method "a".
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the type the call site requests and
            // wrapped in a MutableCallSite; its descriptor is resolved with this class's loader,
            // and any lookup failure becomes a RuntimeException naming the site and its type.
            return new MutableCallSite(caller.findStatic(
                    PlayerEventListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderE.decode("", (byte) 102, 69),
                            PlayerEventListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderF.decode("", (byte) 102, 66)
                            + name
                            + StringDecoderE.decode("", (byte) 102, 69)
                            + type.toString(),
                    e);
        }

    }

    private static int bootstrapKeyA = 0 >>> -168 | 0 << -168;
    private static long bootstrapSeedA = Long.reverse(-8935141660703064064L);

    private static int bootstrapIndexE = Integer.reverse(0);
    private static long fallbackKickSeed = Long.reverse(-6899145920103743341L);
    private static int kickMessageId = 32768 >>> 111 | 32768 << -111;

    // Links the call site in cell 0 on first use and invokes it.
    private static String linkDecryptA(int key, long timestamp) {
        // Cell 0 holds the linked call site or the linkage error; a cached error is thrown again
        // on every later call instead of retrying the link.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType()), null);
            } catch (LinkageError bootError) {
                linked = Linkage.keep(0, null, bootError);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String; the String cast sets that
            // return type, and Linkage.site has already checked that the target matches
            // decryptType. Exceptions from the target pass through unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, timestamp);
        } catch (Throwable bootError) {
            throw Linkage.pass(bootError);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by both decrypt links, looked up as a static
        // method of this class with the (Lookup, String, MethodType) to Object shape that
        // createCallSite has.
        Linkage linked = Linkage.cells.get(1);
        if (linked != null) {
            return (MethodHandle) linked.get();
        }
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    PlayerEventListener.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException bootError) {
            // Reflective failures are turned into the matching LinkageError so they can be cached
            // and rethrown from get().
            linked = Linkage.keep(1, null, Linkage.failure(bootError));
        } catch (LinkageError bootError) {
            linked = Linkage.keep(1, null, bootError);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] values = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, values);
    }

    private static MethodType decryptType() {
        Class<?>[] values = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, values);
    }

    private static int chatCancelFlag = 1073741824 >>> 126 | 1073741824 << -126;
    private static long bootstrapKeyB = Long.reverse(2612456492902744211L);

    private static int commandCheckFlag = 262144 >>> -14 | 262144 << -242;

    // Links the call site in cell 2 on first use and invokes it.
    private static String linkDecryptB(int key, long timestamp) {
        // Same pattern as linkDecryptA, kept in its own cell 2 so each site is linked once and
        // independently.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType()), null);
            } catch (LinkageError bootError) {
                linked = Linkage.keep(2, null, bootError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, timestamp);
        } catch (Throwable bootError) {
            throw Linkage.pass(bootError);
        }
    }

    private static int commandCancelFlag = 16 >>> 100 | 16 << -100;

    private static int asyncChatCheckFlag = 0 >>> 80 | 0 << -80;

    private static final class Linkage {
        /**
         * One slot per link: 0 and 2 for the two decrypt call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so threads racing to link the same
            // cell all get the same value or error back.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A stored error is thrown each time, so a failed link fails the same way on every
            // call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // arguments[2] is the requested MethodType; a result that is not a CallSite, or
                // whose target type differs, is rejected. Errors pass through as they are, and any
                // other Throwable is wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((MethodType) ((CallSite) made).getTarget().type()).equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error bootError) {
                throw bootError;
            } catch (Throwable bootError) {
                throw new BootstrapMethodError(bootError);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters with Lookup first; its result
                // then goes through identity for the class in arguments[2], which casts it to that
                // class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bootError) {
                throw bootError;
            } catch (Throwable bootError) {
                throw new BootstrapMethodError(bootError);
            }
        }

        static LinkageError failure(ReflectiveOperationException bootError) {
            LinkageError linkError;
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (bootError.getCause() instanceof LinkageError) {
                return (LinkageError)bootError.getCause();
            }
            linkError = new IncompatibleClassChangeError(bootError.getMessage());
            if (bootError instanceof IllegalAccessException) {
                linkError = new IllegalAccessError(bootError.getMessage());
            }
            if (bootError instanceof NoSuchMethodException) {
                linkError = new NoSuchMethodError(bootError.getMessage());
            }
            if (bootError instanceof NoSuchFieldException) {
                linkError = new NoSuchFieldError(bootError.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            linkError.initCause(bootError.getCause() == null ? bootError : bootError.getCause());
            return linkError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to let Throwables from invokeExact
         * escape the linking methods.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
