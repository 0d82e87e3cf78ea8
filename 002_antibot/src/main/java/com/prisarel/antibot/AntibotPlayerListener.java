/*
 * Bukkit listener that sends each chat message and command through the antibot check, cancels the
 * ones it flags, and registers or drops a player's session on join and quit. When a join fails, it
 * logs an error and kicks the player. The texts for that log entry and kick come from
 * encodedStrings, which static initialisation fills before any handler runs. Each text is
 * decrypted on first use by a, cached in decodedStrings, and reached through method-handle call
 * sites that CallSiteLinkage links once per slot and keeps.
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

public class AntibotPlayerListener implements AntiBotListener {

    /**
     * Cache index of the join-failure log text; Integer.reverse(0) is 0.
     */
    private static int siteIndex = Integer.reverse(0);
    /**
     * siteKeyA and siteKeyB are only used XORed together, as the key passed with siteIndex.
     */
    private static long siteKeyA = Long.reverse(-6807277366586126243L);
    private static long siteKeyB = Long.reverse(-7782220156096217088L);
    /**
     * Integer.reverse(0) gives 0, so the join-failure log call gets an empty argument array.
     */
    private static int argumentCount = Integer.reverse(0);
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1, the cache slot of
     * the kick text.
     */
    private static int kickMessageIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long siteKeyC = Long.reverse(-6807277366586126243L);
    private static long siteKeyD = Long.reverse(-7782220156096217088L);
    /**
     * Evaluates to 0, so chat messages are checked with the boolean argument false.
     */
    private static int chatCheckFlag = Integer.reverse(0);
    /**
     * Shift counts are taken mod 32: 4096 >>> 12 is 1, and 4096 << 20 overflows to 0, so the flag
     * is 1 and flagged chat is cancelled.
     */
    private static int chatCancelFlag = (4096 >>> 44) | (4096 << (~44 + 1));
    /**
     * 187 mod 32 is 27, so 2^27 >>> 27 gives 1, and the left shift by 5 overflows to 0; commands
     * are therefore checked with true.
     */
    private static int commandCheckFlag = (134217728 >>> 187) | (134217728 << (-187));
    private static int commandCancelFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Integer.reverse(2^30) is 2, so the decoded cache has two slots, indices 0 and 1.
     */
    private static int stringCacheSize = Integer.reverse(1073741824);
    /**
     * 1024 >>> 9 is 2, the left shift by 23 overflows to 0, and & ~0 changes nothing, so there are
     * two encoded slots to match the decoded cache.
     */
    private static int encodedCacheSize = ((1024 >>> 169) | (1024 << (~169 + 1))) & ~0;
    private static long stringKey;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private final AntiBotPlugin services;
    private final AntibotBukkit plugin;

    static {
        // Both arrays must exist before initStrings writes into encodedStrings, hence this order.
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
    }

    public AntibotPlayerListener(AntiBotPlugin services, AntibotBukkit plugin) {
        this.services = services;
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        // The handler is not declared with ignoreCancelled, so a message cancelled by an earlier
        // handler is skipped here by hand.
        if (event.isCancelled()) return;

        LoginSession session = services.getSessionProvider().createSession(event.getPlayer());
        // A non-null result means the message was flagged; a null result lets the event pass
        // untouched.
        NullableText textComponent = services.getLogger().check(session, event.getMessage(), chatCheckFlag != 0);
        if (textComponent != null) {
            // chatCancelFlag is 1, so this always cancels a flagged message.
            event.setCancelled(chatCancelFlag != 0);

            String text = textComponent.getText();
            // A flagged result may carry no text, in which case the message is cancelled without
            // any reply to the player.
            if (text != null) {
                session.sendMessage4(text);
            }
        }
    }

    // Bootstrap for the dynamic string call sites; links them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callType) {
        // Looks up a static method of this class whose descriptor CommandTextDecoder supplies,
        // adapts it to the requested callType with asType, and wraps it in a MutableCallSite.
        try {
            MethodHandle target = lookup.findStatic(
                    AntibotPlayerListener.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            CommandTextDecoder.decodeC("", (byte) 51, 67),
                            AntibotPlayerListener.class.getClassLoader()));
            return new MutableCallSite(target.asType(callType));
        } catch (Exception exception) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // call type added to the message.
            throw new RuntimeException(
                    StringDecoderC.decodeE("", (byte) 51, 69) + name
                            + Base64TextDecoder.decodeB("", (byte) 51, 66) + callType.toString(),
                    exception);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // LOWEST priority runs before other listeners, so the session is removed ahead of them.
        services.getLogger().remove(services.getSessionProvider().createSession(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            // Any exception from registering the session leads to a logged error and a kick, so a
            // player whose join could not be recorded does not stay online.
            services.getLogger().join(services.getSessionProvider().createSession(player));
        } catch (Exception exception) {
            AppLogger.logError(
                    linkDecode(siteIndex, siteKeyA ^ siteKeyB),
                    exception,
                    new Object[argumentCount]);
            // The kick reason is slot 1 of the string cache, the log text above is slot 0.
            player.kickPlayer(linkKick(kickMessageIndex, siteKeyC ^ siteKeyD));
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) return;

        LoginSession session = services.getSessionProvider().createSession(event.getPlayer());
        // Same flow as onChat, except that commands are checked with true instead of false.
        NullableText textComponent = services.getLogger().check(session, event.getMessage(), commandCheckFlag != 0);
        if (textComponent != null) {
            // commandCancelFlag is 1, so a flagged command is always cancelled.
            event.setCancelled(commandCancelFlag != 0);

            String text = textComponent.getText();
            if (text != null) {
                session.sendMessage4(text);
            }
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int chunkIndex, long key)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {
        // The caller's key is mixed with two fixed values to form the cipher key, so call sites
        // pass only the pre-mixed value.
        long resolvedKey = key ^ 41L ^ 0xfde5cdf28b8fc07eL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text. Indices must be 0 or 1, the size of both arrays.
        if (decodedStrings[chunkIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(Base64TextDecoder.decodeC("", (byte) 117, 67));
            }

            // Splits the long big-endian into eight key bytes; for example 0x0102030405060708
            // becomes the bytes 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((resolvedKey) >>> 56);
            for (int index = 1; index < 8; ++index) {
                // Shifting left first drops the bytes above the wanted one, and >>> 56 then brings
                // that byte to the bottom without sign fill.
                keyBytes[index] = (byte) ((resolvedKey << (index * 8)) >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(
                            new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Entries in encodedStrings are Base64 text; they are decoded to bytes, decrypted, and
            // read back as UTF-8.
            decodedStrings[chunkIndex] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[chunkIndex])), StandardCharsets.UTF_8);
        }

        return decodedStrings[chunkIndex];
    }

    private static void initStrings() {
        try {
            // Fixed seed for the class-wide key; it is XORed with the same constant that a also
            // uses.
            stringKey = -5040714713855565435L;
            long resolvedKey = stringKey ^ 0xfde5cdf28b8fc07eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((resolvedKey) >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((resolvedKey << (index * 8)) >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With a limit of 1 the loop makes a single pass with index 0, so case 0 fills both
            // encoded slots.
            int limit = 1;
            for (int index = 0; index < limit; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.decodeA("", (byte) 78, 65);
                        encodedStrings[1] = StringDecoderC.decodeE("", (byte) 78, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decodeF("", (byte) 78, 70);
                        encodedStrings[1] = StringDecoderN.decodeE("", (byte) 78, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderH.decodeF("", (byte) 78, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageTextDecoder.decodeE("", (byte) 78, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, so a checked exception here leaves the
            // static initialiser as it was thrown.
            throw rethrow(t);
        }
    }

    // Lazily linked call sites and method handles, cached per slot.
    private static final class CallSiteLinkage {
        /**
         * Three slots: 0 holds the log-text call site, 1 the bootstrap handle, 2 the kick-text
         * call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot, so threads that race all use
         * the same linkage or the same error.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A failed link is stored as its error, so every later use throws that same error again
         * rather than retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be lookup, name and type; the site is accepted only if it is a CallSite whose
         * target type equals args[2], otherwise it is wrapped as BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters, and passes
         * its result through an identity handle of class args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise the default IncompatibleClassChangeError
         * is replaced by the more specific error matching the reflective exception type.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            // The cause points at the underlying failure when there is one, and otherwise at the
            // reflective exception itself.
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Because of erasure the cast is unchecked, so any throwable, checked ones included, is
         * thrown without being declared; the RuntimeException return type lets callers write
         * throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkDecode(int index, long key) {
        // Links slot 0 on first call using the shared bootstrap handle from slot 1 and the (int,
        // long) String type.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long) String, which holds
            // because site checked the target type against decodeType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                AntibotPlayerListener.class, "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed, so callers never get a null handle.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decodeType() {
        Class<?>[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    private static String linkKick(int index, long key) {
        // Same steps as linkDecode, but the call site is kept apart in slot 2, even though both
        // are built from the same bootstrap handle.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
