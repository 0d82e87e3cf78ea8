/*
 * Hooks Bukkit join, quit, chat and command events and forwards each to the event bus held by the
 * shared ConnectionEvent context, using the PlayerHandle that the context's player registry
 * returns for the Bukkit player. Chat and command text goes through checkMessage: a non-null
 * result can cancel the event, and any replacement text is sent back to the player raw. A join
 * registers the player with the bus, and if that throws, the listener logs an error and kicks the
 * player; a quit removes the player. The log and kick texts are built at runtime by DES-decrypting
 * stored Base64 strings, cached per index, through method-handle call sites whose linkage is kept
 * in a three-slot atomic array.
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

/**
 * Holds no per-player state itself; every check and registration is delegated to the context's
 * event bus, so this listener only adapts Bukkit events to that bus.
 */
public class AntibotListener implements AntiBotListener3 {
    /**
     * The index and key pair that decryptCallSiteA receives on a failed join; the two longs are
     * XORed together before use, so only their combination acts as the seed.
     */
    private static int errorMessageIndex = 0;
    private static long errorKeyA = Long.reverse(3633907098776142719L);
    private static long errorKeyB = Long.reverse(-8935141660703064064L);
    /**
     * The same arrangement for the kick message, passed to decryptCallSiteB.
     */
    private static int kickMessageIndex = 1;
    private static long kickKeyA = Long.reverse(3633907098776142719L);
    private static long kickKeyB = Long.reverse(-8935141660703064064L);
    /**
     * Zero means false when handed to checkMessage as its third argument for chat; chatCancelOnBot
     * decides whether a flagged chat is cancelled.
     */
    private static int chatCheckEnabled = 0;
    private static int chatCancelOnBot = 1;
    /**
     * The matching pair for commands; nonzero is read as true.
     */
    private static int commandCheckEnabled = 1;
    private static int commandCancelOnBot = 1;
    /**
     * Size of the decrypted-string cache; slots start null and are filled on first request by id.
     */
    private static int decryptedStringCount = 2;
    private static int encryptedStringCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long stringKey;
    private final ConnectionEvent context;
    private final AntibotBukkit plugin;

    /**
     * Stores the shared context and the plugin instance; nothing is registered here, so
     * registering with Bukkit is left to the caller.
     */
    public AntibotListener(ConnectionEvent context, AntibotBukkit plugin) {
        this.context = context;
        this.plugin = plugin;
    }
    
    /**
     * Builds a MutableCallSite whose target is a static method of this class, looked up by name
     * and descriptor and then adapted with asType to the requested type. Any lookup or adaptation
     * failure is rethrown as a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(AntibotListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.reveal("", (byte) 87, 68), AntibotListener.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(Cipher7.reveal("", (byte) 87, 68) + name + ChannelTextDecoder.decode("", (byte) 87, 65) + type.toString(), e);
        }
    }

    static {
        // The encrypted array is sized here before initStrings fills it, so the array writes there
        // need this step to run first.
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }
    
    private static void initStrings() {
        // The stored key is XORed with a fixed mask, and the result supplies the eight DES key
        // bytes.
        stringKey = -89708522302048692L;
        long key = stringKey ^ 0x4D09D8D12348DB53L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The exception is rethrown unchanged through sneakyThrow, so a missing algorithm
            // fails class initialisation.
            throw sneakyThrow(e);
        }
        // Splits the 64-bit key big-endian: shifting left by i*8 and then unsigned right by 56
        // leaves byte i from the top, so 0x0102030405060708 gives bytes 01 through 08.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        DESKeySpec keySpec;
        try {
            keySpec = new DESKeySpec(keyBytes);
        } catch (InvalidKeyException e) {
            throw sneakyThrow(e);
        }
        try {
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so decryption matches
            // only data encrypted with that same zero IV.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
        } catch (InvalidKeyException e) {
            throw sneakyThrow(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw sneakyThrow(e);
        } catch (InvalidKeySpecException e) {
            throw sneakyThrow(e);
        }
        // Each case writes fixed slots of encryptedStrings, so the array must already hold at
        // least as many slots as the case writes.
        for (int i = 0; i < 1; ++i) {
            switch (i) {
                case 0: {
                    encryptedStrings[0] = ProtocolTextDecoder.unscramble("", (byte) 33, 69);
                    encryptedStrings[1] = ProtocolStrings.unscramble("", (byte) 33, 69);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = Cipher16.decipher("", (byte) 33, 67);
                    encryptedStrings[1] = Cipher13.decode("", (byte) 33, 65);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = Cipher1.decipher("", (byte) 33, 67);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = Cipher20.unmask("", (byte) 33, 66);
                    break;
                }
            }
        }
    }
    
    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is folded with two constants; the same seed always yields the same
        // key, so a given id always decrypts the same way.
        long key = seed ^ 0x21L ^ 0x4D09D8D12348DB53L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Decryption runs only on the first request for an id, and later calls return the cached
        // string; a null slot is the only sign that an id is not yet decrypted.
        if (decryptedStrings[id] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelTextDecoder.unmask("", (byte) 93, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it with DES, and reads the plaintext as
            // UTF-8.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }
    
    /**
     * LOW priority runs before most other handlers; an event that is already cancelled is skipped,
     * so a cancelled command is never checked or answered.
     */
    @EventHandler(priority=EventPriority.LOW)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }
        PlayerHandle playerHandle = this.context.getPlayers().getHandle(event.getPlayer());
        String message = event.getMessage();
        // The bus decides whether the command is flagged; a null result means it passes untouched.
        ChatCheckResult result = this.context.getEventBus().checkMessage(playerHandle, message, commandCheckEnabled != 0);
        if (result != null) {
            // When the cancel flag is zero, the command is still flagged and answered but goes
            // through.
            event.setCancelled(commandCancelOnBot != 0);
            String reply = result.getReplacement();
            if (reply != null) {
                playerHandle.sendRaw(reply);
            }
        }
    }
    
    /**
     * Removes the player at LOWEST priority, so the bus forgets the handle before later quit
     * handlers run.
     */
    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        PlayerHandle playerHandle = this.context.getPlayers().getHandle(event.getPlayer());
        this.context.getEventBus().removePlayer(playerHandle);
    }
    
    /**
     * AsyncPlayerChatEvent can fire off the main server thread, so the bus calls made here can run
     * at the same time as the other handlers.
     */
    @EventHandler(priority=EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) {
            return;
        }
        PlayerHandle playerHandle = this.context.getPlayers().getHandle(event.getPlayer());
        String message = event.getMessage();
        // Uses the chat flag rather than the command flag; otherwise this follows onPlayerCommand
        // step for step.
        ChatCheckResult result = this.context.getEventBus().checkMessage(playerHandle, message, chatCheckEnabled != 0);
        if (result != null) {
            event.setCancelled(chatCancelOnBot != 0);
            String reply = result.getReplacement();
            if (reply != null) {
                playerHandle.sendRaw(reply);
            }
        }
    }
    
    /**
     * Registers the player at LOWEST priority so the bus knows the handle before higher-priority
     * join handlers run.
     */
    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            this.context.getEventBus().addPlayer(this.context.getPlayers().getHandle(player));
        } catch (Exception e) {
            // On any failure while adding the player, the error is logged with a decrypted message
            // and the player is removed from the server with a decrypted kick reason.
            ActionLog.logError(decryptCallSiteA(errorMessageIndex, errorKeyA ^ errorKeyB), e);
            player.kickPlayer(decryptCallSiteB(kickMessageIndex, kickKeyA ^ kickKeyB));
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked exception escapes without a throws
     * clause; the RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Resolves the string decryption through a lazily bootstrapped call site.
    private static String decryptCallSiteA(int p0, long p1) {
        // Slot 0 of CallLinkage.cells caches this call site; a linkage error is cached as well, so
        // a failed bootstrap fails again the same way on every later call.
        int CallLinkage_p = 0;
        Object result = null;
        CallLinkage linkage = (CallLinkage) CallLinkage.cells.get(CallLinkage_p);
        if (linkage == null) {
            try {
                Object[] CallLinkage_args = { MethodHandles.lookup(), "", decryptType() };
                linkage = CallLinkage.keep(CallLinkage_p, CallLinkage.site(bootstrapHandle(), CallLinkage_args), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(CallLinkage_p, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallLinkage.site has already checked against decryptType.
            result = (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable CallLinkage_t) {
            // Anything thrown by the decryption, including checked exceptions, leaves unchanged
            // through pass.
            throw CallLinkage.pass(CallLinkage_t);
        }
        return (String) result;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, resolved once and shared by both decrypting call
        // sites.
        int CallLinkage_p = 1;
        CallLinkage linkage = (CallLinkage) CallLinkage.cells.get(CallLinkage_p);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(AntibotListener.class, "", bootstrapType());
                linkage = CallLinkage.keep(CallLinkage_p, bootstrap, null);
            } catch (ReflectiveOperationException reflectiveError) {
                // Reflective failures are turned into LinkageErrors so they can be cached and
                // rethrown like any other linkage failure.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(CallLinkage_p, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the standard invokedynamic bootstrap shape of (Lookup, String, MethodType) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        Class<?>[] args = { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    /**
     * The same scheme as decryptCallSiteA, but its call site is cached in slot 2, so the two
     * callers link independently.
     */
    private static String decryptCallSiteB(int p0, long p1) {
        int CallLinkage_p = 2;
        Object result = null;
        CallLinkage linkage = (CallLinkage) CallLinkage.cells.get(CallLinkage_p);
        if (linkage == null) {
            try {
                Object[] CallLinkage_args = { MethodHandles.lookup(), "", decryptType() };
                linkage = CallLinkage.keep(CallLinkage_p, CallLinkage.site(bootstrapHandle(), CallLinkage_args), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(CallLinkage_p, null, error);
            }
        }
        try {
            result = (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable CallLinkage_t) {
            throw CallLinkage.pass(CallLinkage_t);
        }
        return (String) result;
    }

    /**
     * A write-once cell holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallLinkage {
        /**
         * Three slots, indexed 0 to 2: the A call site, the bootstrap handle and the B call site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; a racing thread gets the stored winner
            // back, so every caller uses the same linkage.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return (CallLinkage) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every access instead of linking again.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals the requested
         * MethodType in args[2]; Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object[] args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then converts
         * its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object[] args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default and the later checks
            // overriding it.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                converted = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(exception.getMessage());
            }
            converted.initCause(exception.getCause() == null ? exception : exception.getCause());
            return converted;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, kept inside this helper for the call-site
         * methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
