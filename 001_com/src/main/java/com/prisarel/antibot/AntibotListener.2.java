/*
 * Listens for Bukkit chat, command, join and quit events and routes each player through the
 * captcha store held by the injected services. Chat messages and commands go to check, and a
 * non-null outcome may cancel the event and send its text to the player; join and quit are
 * forwarded to handleJoin and handleQuit. The kick and log text used when a join fails comes from
 * a static table of Base64 strings. That table is decrypted lazily through a MutableCallSite that
 * targets a static method of this class, and the linked call sites and the bootstrap handle are
 * cached in a three-slot atomic array. The static initializer has to run first, sizing both string
 * tables before filling the encrypted one.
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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AntibotListener implements PluginListener {

    private final AntiBotPlugin services;
    private final AntibotBukkit plugin;

    public AntibotListener(AntiBotPlugin services, AntibotBukkit plugin) {
        this.services = services;
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        // An event already cancelled by an earlier, lower-priority listener is left alone, so the
        // captcha store never sees it.
        if (event.isCancelled()) return;
        PlayerHandle playerHandle = services.getPlayers().get(event.getPlayer());
        // With the static initializer, chatCheck is 0 (0 shifted either way stays 0), so check
        // always receives false for chat.
        TextValue outcome = services.getCaptchaStore().check(playerHandle, event.getMessage(), chatCheck != 0);
        if (outcome != null) {
            // chatCancel is Integer.reverse(Integer.MIN_VALUE), which moves bit 31 to bit 0 and
            // gives 1, so any non-null outcome cancels the chat message.
            event.setCancelled(chatCancel != 0);
            String cooldownMessage = outcome.getText();
            // An outcome can carry no text; in that case the event may still be cancelled but
            // nothing is sent.
            if (cooldownMessage != null) {
                playerHandle.sendMessage(cooldownMessage);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only Exception is caught, so an Error thrown by handleJoin propagates to the server's
        // event dispatch without a kick.
        try {
            services.getCaptchaStore().handleJoin(services.getPlayers().get(player));
        } catch (Exception t) {
            // decryptMask is -1 (-1 >>> 21 gives the low 11 bits and -1 << 11 gives the rest,
            // since shift distances are taken mod 32), so the index passed here equals
            // decryptIndex, which is 0.
            Logger2.error(decryptFirst(decryptIndex & decryptMask, decryptSeed), t);
            // kickIndex is 1, so the kick text is the second slot of the string table, decrypted
            // through call-site cell 2.
            player.kickPlayer(decryptSecond(kickIndex, kickSeed));
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) return;
        PlayerHandle playerHandle = services.getPlayers().get(event.getPlayer());
        // Unlike chat, commandCheck is 1, so check receives true here, and commandCancel is also
        // 1.
        TextValue outcome = services.getCaptchaStore().check(playerHandle, event.getMessage(), commandCheck != 0);
        if (outcome != null) {
            event.setCancelled(commandCancel != 0);
            String cooldownMessage = outcome.getText();
            if (cooldownMessage != null) {
                playerHandle.sendMessage(cooldownMessage);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quit is forwarded unconditionally, with no cancelled check, because PlayerQuitEvent
        // cannot be cancelled.
        services.getCaptchaStore().handleQuit(services.getPlayers().get(event.getPlayer()));
    }

    /**
     * Lazily filled plaintext cache, indexed the same way as encryptedStrings; a null slot means
     * not yet decrypted.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext, filled once by initializeEncryptedStrings during class initialization.
     */
    private static String[] encryptedStrings;
    private static int decryptedCacheSize;
    private static int encryptedCacheSize;
    private static int decryptIndex;
    private static long cipherSeed;
    private static long decryptSeed;
    private static int decryptMask;
    private static int kickIndex;
    private static long kickSeed;
    private static int chatCheck;
    private static int chatCancel;
    private static int commandCheck;
    private static int commandCancel;

    static {
        decryptIndex = 0 >>> 151 | 0 << -151;
        decryptMask = -1 >>> 117 | -1 << -117;
        decryptSeed = Long.reverse(2021137272197512444L);
        kickIndex = Integer.reverse(Integer.MIN_VALUE);
        kickSeed = Long.reverse(2021137272197512444L);
        chatCheck = 0 >>> 43 | 0 << ~43 + 1;
        chatCancel = Integer.reverse(Integer.MIN_VALUE);
        commandCheck = Integer.reverse(Integer.MIN_VALUE);
        commandCancel = Integer.reverse(Integer.MIN_VALUE);
        // Integer.reverse moves bit 30 to bit 1, so both table sizes are 2, matching the two slots
        // that initializeEncryptedStrings writes.
        decryptedCacheSize = Integer.reverse(0x40000000);
        encryptedCacheSize = Integer.reverse(0x40000000);
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        // Must follow the array allocation above, because it stores into encryptedStrings.
        initializeEncryptedStrings();
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it, so a failed link is
     * remembered and rethrown on every later call instead of being retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the call site for decryptFirst, cell 1 the bootstrap MethodHandle, and cell
         * 2 the call site for decryptSecond.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(
                int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer install a linkage; a thread that loses the
            // race reads back and returns the winner's entry, so all callers share one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type in that order, so arguments[2] is the MethodType the
         * returned call site's target must match exactly.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects bootstrap handles that take fewer than two parameters or do not take a
                // Lookup first, before invoking anything.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                                != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through identity on the class in arguments[2]
                // casts it to that class, failing if the types do not match.
                return MethodHandles.identity((Class<?>)arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError subtype; each later if
         * overrides the IncompatibleClassChangeError default, and a cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(
                    cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Generic erasure lets a checked throwable escape without being declared; the
         * RuntimeException return type only lets callers write throw so the compiler sees the path
         * ending.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(
                Throwable cause) throws T {
            throw (T)cause;
        }
    }

    private static String decryptFirst(int string, long alg) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.link(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) returning String, which is
            // why the call is cast to String and takes exactly these argument types.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(
                    string, alg);
        } catch (Throwable cause) {
            throw CallSiteLinkage.sneakyThrow(cause);
        }
    }

    private static String decryptSecond(int string, long alg) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(2, CallSiteLinkage.link(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(
                    string, alg);
        } catch (Throwable cause) {
            throw CallSiteLinkage.sneakyThrow(cause);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The handle is resolved once; later calls read cell 1, or rethrow the cached
                // error if resolution failed.
                linkage = CallSiteLinkage.store(1,
                        MethodHandles.lookup().findStatic(
                                AntibotListener.class, "",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.store(1, null,
                        CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class,
                MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class,
                new Class<?>[]{int.class, long.class});
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name,
            MethodType type) {
        try {
            // The found method is adapted with asType to the requested type, and the result is
            // wrapped in a MutableCallSite whose target link then checks against that type.
            return new MutableCallSite(lookup.findStatic(
                    AntibotListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            CipherStrings.decode("", (byte)117, 67), AntibotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DetailText.decipher("", (byte)117, 69) + name
                    + MessageBundleFour.decode("", (byte)117, 67) + type.toString(), e);
        }
    }

    // Looked up reflectively by the name "a"; decrypts and caches one string of the table.
    private static String a(int string, long alg)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                    InvalidKeySpecException, BadPaddingException,
                    IllegalBlockSizeException {
        // Both XORs turn the caller's long into the 64-bit value whose bytes form the DES key.
        alg ^= 103L;
        alg ^= 0xfa831c9306663892L;
        if (decryptedStrings[string] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(EncodedTextO.decode("", (byte)113, 67));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte 0 is the top byte, and byte i is alg shifted
            // left by 8*i with its top 8 bits kept, so 0x0102030405060708 yields 01, 02 through
            // 08.
            keyBytes[0] = (byte)(alg >>> 56);
            for (int i = 1; i < keyBytes.length; i++)
                keyBytes[i] = (byte)(alg << i * 8 >>> 56);
            // The IV is all zero bytes, so the key alone decides the plaintext of each slot.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted, and read as UTF-8; the result is cached
            // so each slot is decrypted at most once per cache fill.
            decryptedStrings[string] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encryptedStrings[string])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[string];
    }

    private static void initializeEncryptedStrings() {
        try {
            cipherSeed = 4557156837780172895L;
            long alg = cipherSeed;
            alg ^= 0xfa831c9306663892L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(alg >>> 56);
            for (int i = 1; i < keyBytes.length; i++)
                keyBytes[i] = (byte)(alg << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // strings is 1, so the loop runs only with i = 0, and case 0 fills both table slots.
            for (int i = 0, strings = 1; i < strings; i++)
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DescriptorStrings.unpack("", (byte)37, 65);
                        encryptedStrings[1] = EncodedTextF.unscramble("", (byte)37, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorStrings.decode("", (byte)37, 67);
                        encryptedStrings[1] = EncodedTextF.unwrap("", (byte)37, 66);
                        break;
                    case 2: encryptedStrings[0] = CaptionText.decipher("", (byte)37, 69); break;
                case 4: encryptedStrings[0] = ErrorText.decipher("", (byte)37, 69); break;
                default: break;
                }
        } catch (Throwable thrown) {
            // Routes any failure, checked or not, out of the static initializer unwrapped, where
            // the JVM turns it into an initialization error for the class.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
